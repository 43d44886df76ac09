/*
 * A ListView that loads boards from the server and shows them through BoardAdapter. refresh posts
 * the given parameters on a request thread and turns the JSON array into Board objects. When
 * ownedOnly is set, it drops boards whose user_id is not User.current's. The kept list goes
 * through hdl back to the view's thread, where it replaces the adapter's items. Each row shows
 * name, owner, id, views and rating, plus a cached or freshly downloaded thumbnail. Accept and
 * reject buttons appear only when their listeners are set.
 */
package com.cylavio.client;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.client.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of boards loaded from the server. A tap on a row opens that board, so the list must sit
 * in a HomeActivity2.
 */
public class BoardList extends ListView {
	/**
	 * Created in init, so every constructor leaves the list with its adapter attached.
	 */
	BoardAdapter adapter;
	/**
	 * False by default, so refresh keeps every board the server returns.
	 */
	boolean ownedOnly = false;
	/**
	 * Built on the thread that creates the view, so the loaded rows are put into the adapter there.
	 */
	Handler hdl = new Handler();

	public BoardList(Context context) {
		super(context);
		init();
	}

	public BoardList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BoardList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor ends here, whether the view comes from code or from a layout. The tap
	 * handler casts getContext(), so a list built with any other context throws on its first tap.
	 */
	private void init() {
		adapter = new BoardAdapter(getContext(), R.layout.board_list_item);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((HomeActivity2) getContext()).switchToBoard(adapter.getItem(position));
			}
		});
	}

	/**
	 * When set, refresh keeps only the boards owned by User.current.
	 */
	public void setOwnedOnly(boolean ownedOnly) {
		this.ownedOnly = ownedOnly;
	}

	/**
	 * Loads the board rows with the given request parameters and replaces the list's contents.
	 */
	public void refresh(String params) {
		// The listener runs on the request thread, so reading and parsing happen there; only the
		// adapter change is handed back through hdl.
		HTTP.request(params, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				try {
					String resp = HTTP.getInputContent(in);
					Log.d("GaldeLinActivaty", resp);
					JSONArray ja = new JSONArray(resp);
					final ArrayList<Board> boards = new ArrayList<Board>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						// A missing key or wrong type throws JSONException. That ends the whole
						// refresh, and the list keeps its old rows.
						Board board = new Board(jo.getLong("id"), jo.getString("name"), jo.getLong("user_id"),
								jo.getString("owner_name"), jo.getInt("viewed"), (float) jo.getDouble("rating"));
						board.description = jo.getString("description");
						board.modify_ts = jo.getInt("modify_ts");
						board.default_permission = jo.getInt("default_permission");
						// With ownedOnly set and nobody signed in, every board is skipped, so the
						// list ends up empty.
						if (ownedOnly && (User.current == null || board.user_id != User.current.getUserId())) {
							continue;
						}
						boards.add(board);
					}
					// Clear and addAll run together on hdl's thread, so the adapter is only
					// changed there. An empty array from the server empties the list.
					hdl.post(new Runnable() {
						@Override
						public void run() {
							adapter.clear();
							adapter.addAll(boards);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Binds one Board per row. The optional accept and reject listeners receive the id of the
	 * row's board.
	 */
	public static class BoardAdapter extends ArrayAdapter<Board> {
		int resource;
		OnAcceptInvitationListener acceptListener;
		OnRejectInvitationListener rejectListener;

		public interface OnAcceptInvitationListener {
			void OnAcceptButtonClicked(View btn, long board_id);
		}

		public interface OnRejectInvitationListener {
			void OnRejectButtonClicked(View btn, long board_id);
		}

		public BoardAdapter(Context context, int resource) {
			super(context, resource);
			this.resource = resource;
		}

		public void setAcceptListener(OnAcceptInvitationListener listener) {
			acceptListener = listener;
		}

		public void setRejectListener(OnRejectInvitationListener listener) {
			rejectListener = listener;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. Every field below is set again, thumbnail
			// included, so nothing from its previous board stays.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			}
			final Board board = getItem(position);
			((TextView) convertView.findViewById(R.id.textView_title)).setText(board.name);
			((TextView) convertView.findViewById(R.id.textView_author)).setText(board.ownerName);
			((TextView) convertView.findViewById(R.id.textView_boardId)).setText("#" + board.id);
			((TextView) convertView.findViewById(R.id.textView_viewed)).setText(
					String.format(Locale.US, "%d views, rating %.1f", board.viewed, board.rating));

			ImageButton btnAccept = (ImageButton) convertView.findViewById(R.id.imageButton_accept);
			ImageButton btnReject = (ImageButton) convertView.findViewById(R.id.imageButton_reject);
			// A GONE button cannot be tapped, so its click handler only runs when the listener it
			// calls has been set.
			btnAccept.setVisibility(acceptListener != null ? View.VISIBLE : View.GONE);
			btnReject.setVisibility(rejectListener != null ? View.VISIBLE : View.GONE);
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptListener.OnAcceptButtonClicked(v, board.id);
				}
			});
			btnReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rejectListener.OnRejectButtonClicked(v, board.id);
				}
			});

			// The image view remembers which board it shows, so a thumbnail that arrives after the
			// row was reused for another board is not put there.
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_thumbnail);
			imageView.setTag(board.id);
			// Cleared first so a reused row does not keep showing the previous board's picture
			// while the new one loads.
			imageView.setImageDrawable(null);
			ThumbnailDownloader downloader = new ThumbnailDownloader(getContext(), board.id);
			File thumbnail = new File(getContext().getFilesDir(), String.format("%d.thumbnail.png", board.id));
			// The file on disk is used only when the downloader's stored timestamp equals the
			// board's modify_ts and the file exists. For example, a board edited since its last
			// download arrives with a different modify_ts, so its picture is fetched again.
			if (downloader.getModifyTimestamp() == board.modify_ts && thumbnail.exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getAbsolutePath()));
			} else {
				// The board's timestamp is stored before the download starts.
				downloader.setModifyTimestamp(board.modify_ts);
				downloader.download(new ThumbnailDownloader.OnThumbnailDownloadedListener() {
					@Override
					public void onDownloaded(Context cxt, final String filePath, final long board_id) {
						// The bitmap is set through post, so it lands on the view's thread
						// whatever thread the downloader calls back on.
						imageView.post(new Runnable() {
							@Override
							public void run() {
								// setTag boxed board.id as a Long and board_id is boxed the same
								// way, so equals compares the two ids by value.
								if (imageView.getTag().equals(board_id)) {
									imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
								}
							}
						});
					}
				});
			}
			return convertView;
		}
	}
}
