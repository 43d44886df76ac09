/*
 * Runs one shared drawing board screen. It joins the board over HTTP, builds the board's
 * permissions, and replays the stored drawing records into the board view. It also exchanges live
 * shapes, chat, undo, clear, viewport and background-colour commands with other viewers over a UDP
 * client. Network callbacks run off the UI thread and hand their results to the `hdl` handler or
 * to `runOnUiThread`, which then change the board view and the chat text. `onStart` re-reads the
 * intent, joins and connects. `onStop` stops playback, cancels pending requests, saves the
 * palette, sends LEAVE and cancels the viewer-refresh timer.
 */
package com.cylavio.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galdelin.client.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

@SuppressLint("ShowToast")
public class GaldeLinActivity extends Activity {
	/**
	 * `what` code for loader messages that carry a byte count in `arg1`. Messages built with `new
	 * Message()` keep `what` at 0, so the handler treats them as command or object messages
	 * instead.
	 */
	static  final int MSG_UPDATEPROGRESS = 1;
	private static final int COLOR_DIALOG = 1;
	private static final int SERVER_DIALOG = 2;
	private static final int PEN_DIALOG = 3;
	private static final int VIEWER_DIALOG = 4;
	protected static final String LOG_TAG = "GaldeLinActivaty";
	/**
	 * Server host and IP can be overridden through system properties; otherwise the built-in
	 * defaults are used.
	 */
	static String hostName = System.getProperty("server.host", "203.0.113.10");
	static String hostIP = System.getProperty("server.ip", "203.0.113.10");
	static String serverPath = "embedded";
	/**
	 * Composed once when the class is initialised, so a later change to `hostName` or `serverPath`
	 * does not update it.
	 */
	static String serverURL = "http://" + hostName + "/" + serverPath + "/index.php";
	/**
	 * Address the UDP client connects to; the server dialog replaces it with the address the user
	 * types.
	 */
	String serverip = hostIP;

	/**
	 * -1 until the intent extras are read; `onStart` skips joining and connecting while it is
	 * still -1. A value of 0 marks a board that is not stored in the cloud, and ids above 0 are
	 * joined and synced.
	 */
	int board_id = -1;
	/**
	 * Board owner's user id from the intent; 0 means the board has no owner, and then any user may
	 * clear it.
	 */
	long owner_id = 0;
	boolean recording = false;
	/**
	 * When false, viewports received from other users are ignored, so each user keeps their own
	 * pan and zoom.
	 */
	boolean forceSync = false;
	/**
	 * Whether this user may draw; `join` recomputes it from the board's permission mask.
	 */
	boolean drawable = true;
	/**
	 * Set in `onStop` and cleared in `onStart`, so late network callbacks can tell that the screen
	 * has gone.
	 */
	boolean activityStopped = false;
	int selected_user_id = 0;
	Board board;
	byte[] lastlinedata;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Collects user ids seen on the board so their names can be fetched for the drawer label.
	 */
	UserMap userMap = new UserMap();

	public UdpClient udpClient;
	AudioChat chat;
	/**
	 * Backing list of the viewer dialog's adapter; `refreshViewers` rebuilds it in place so the
	 * adapter keeps seeing the same list.
	 */
	ArrayList<Member> memberList = new ArrayList<Member>();

	/**
	 * Session token sent with every request. Its text before the first underscore is the numeric
	 * user id.
	 */
	String session_id;
	
	public static final String PREFS_NAME="GaldeLin";

	/**
	 * Parses the user id from the session token. For example, "42_abc" splits into "42" and "abc"
	 * and gives 42. A token with no underscore, or a null token, gives 0, and a non-numeric first
	 * part throws NumberFormatException.
	 */
	public long userId() {
		long userid = 0;
		if (session_id != null) {
			String[] parts = session_id.split("_", 2);
			if (parts.length >= 2) {
				userid = Integer.parseInt(parts[0]);
			}
		}

		return userid;
	}

	/**
	 * Compares the owner id from the intent with the id parsed from the session. A board with no
	 * owner (0) and a token that yields 0 therefore also count as owned.
	 */
	public boolean isOwner() {
		return owner_id == userId();
	}

	/**
	 * Asks for confirmation, then asks the server to revert the board to the playback cursor's
	 * position. The board view is rolled back only after the server answers "true".
	 */
	private void confirmRevert() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.revert_title)
				.setMessage(R.string.revert_desc)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Button btn = (Button)findViewById(R.id.button_Revert);
						// The button stays disabled until the reply arrives, which stops repeated
						// revert requests.
						btn.setEnabled(false);
						// Taken before the request is sent, so the local revert uses the same
						// position the server was given.
						final int pos = myImageView.getCursor();
						String prms = String.format("controller=board&action=revert&id=%d&_sessionid=%s&cursor=%d",
								board_id, session_id, pos);
						HTTP.request(prms, new HTTP.OnConnectedListener() {
							@Override
							public void processStream(InputStream in) {
								BufferedReader r = new BufferedReader(new InputStreamReader(in));
								StringBuilder total = new StringBuilder();
								String line;
								try {
									while ((line = r.readLine()) != null) {
										total.append(line);
									}
									final String rep = total.toString();
									// The reply text is handed to the runnable through `setRep`,
									// which stores it in a field and returns the runnable itself.
									runOnUiThread(new Runnable() {
										String rep;

										Runnable setRep(String rep) {
											this.rep = rep;
											return this;
										}

										@Override
										public void run() {
											btn.setEnabled(true);
											try {
												// Any reply other than "true" is parsed as a JSON
												// object. An "error" key is shown to the user; a
												// reply that is not JSON only prints a stack trace.
												if (rep.equals("true")) {
													myImageView.revert(pos);
													Toast.makeText(GaldeLinActivity.this, "Revert Successfully!",Toast.LENGTH_SHORT).show();
												}
												else {
													viewerJson = new JSONObject(rep);
													if (viewerJson != null
															&& viewerJson.has("error")) {
														Toast.makeText(GaldeLinActivity.this,
																viewerJson.getString("error"), Toast.LENGTH_SHORT).show();
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}.setRep(rep));

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	protected void appendTextChat(TextChatMsg tcm) {
		appendTextChat(tcm.sender, tcm.message);
	}

	/**
	 * Adds a "sender said: message" line to the chat text view and scrolls it to the bottom.
	 */
	private void appendTextChat(String sender, String message) {
		TextView tv = (TextView) findViewById(R.id.textView_title);
		tv.append(sender + " said: " + message + "\n");

		final ScrollView sv = (ScrollView) findViewById(R.id.nonFocusingScrollView1);
		// The scroll is posted so that it runs after the view has laid out the new text; scrolling
		// right away would stop short of the last line.
		sv.post(new Runnable() {
			public void run() {
				sv.getHeight();
				sv.fullScroll(sv.FOCUS_DOWN);
			}
		});
	}

	private View.OnClickListener mConnectListener = new View.OnClickListener() {

		public void onClick(View v) {
			EditText et = (EditText) findViewById(R.id.editText_name);
			et.getText();
			dismissDialog(SERVER_DIALOG);
		}

	};

	/**
	 * Id of the toolbar button last chosen as the tool. A second tap on the same tool opens that
	 * tool's extra control.
	 */
	int activeTool = R.id.imageButtonPen;

	private View.OnClickListener mToolbarListener = new View.OnClickListener() {

		// Clears the local board after confirmation. CLEAR is broadcast only for boards that have
		// an owner.
		private void confirmClearBoard() {
			new AlertDialog.Builder(GaldeLinActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.clear_board_title).setMessage(R.string.clear_board_desc)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MyImageView iv = (MyImageView) findViewById(R.id.boardView);
							iv.clear();
							if (owner_id > 0) {
								sendData("CLEAR", null, 0, 0);
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}

		@SuppressLint({ "NewApi", "InlinedApi" })
		public void onClick(View v) {

			// Toggles the toolbar layout and always hides both slider bars, so no bar is left
			// floating over the board.
			if (v.getId() == R.id.imageButtonFullscreen) {
				View layout = findViewById(R.id.linearLayout1);
				layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				findViewById(R.id.seekBar_Eraser).setVisibility(View.GONE);
				findViewById(R.id.seekBar_Transparent).setVisibility(View.GONE);

			} else if (v.getId() == R.id.imageButton_Play) {
				// Playback needs the play bit of `getPermission`, which reads `board` and so
				// relies on `join` having filled it in.
				if ((getPermission() & Permission.Permission_Play) == 0) {
					Toast.makeText(GaldeLinActivity.this, R.string.no_permission, Toast.LENGTH_LONG).show();
					return;
				}
				// The same button starts playback, or pauses it while it is running. The board
				// view's stop listener turns the icon back to "play".
				if (!myImageView.isPlaying()) {
					// Names of drawers not yet known, mine among them, are fetched for the label
					userMap.add(userId());
					userMap.syncWithServer();
					myImageView.play();
					findViewById(R.id.seekBar_Playing).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_drawing).setVisibility(View.VISIBLE);
					((ImageButton) v).setImageResource(R.drawable.pause_button);
				} else {
					myImageView.pause();
				}

			} else if (v.getId() == R.id.imageButton_Stop) {
				findViewById(R.id.seekBar_Playing).setVisibility(View.GONE);
				findViewById(R.id.textView_drawing).setVisibility(View.GONE);
				myImageView.stop(false);
			} else if (v.getId() == R.id.button_Revert) {
				// Only the board's creator or a manager may revert. With no board loaded, the
				// check is skipped.
				if (board != null) {
					if (User.current.userId != board.user_id && !User.current.isManager()) {
						Toast.makeText(GaldeLinActivity.this, R.string.not_owner, Toast.LENGTH_LONG).show();
						return;
					}
				}
				confirmRevert();
			} else if (v.getId() == R.id.imageButtonPen) {
				v.setAlpha(0.9f);
				findViewById(R.id.imageButtonEraser).setAlpha(0.5f);
				findViewById(R.id.seekBar_Eraser).setVisibility(View.GONE);
				// The first tap only switches from the eraser to the pen; a tap while the pen is
				// already active opens the pen style dialog.
				if (activeTool == R.id.imageButtonPen) {
					showDialog(PEN_DIALOG);
				}
				activeTool = R.id.imageButtonPen;
				myImageView.setErasing(false);
			} else if (v.getId() == R.id.imageButtonEraser) {
				// Likewise, the eraser size bar is toggled only on a second tap while the eraser
				// is already active.
				if (activeTool == R.id.imageButtonEraser) {
					SeekBar sb = ((SeekBar) findViewById(R.id.seekBar_Eraser));
					if (sb.getVisibility() == View.VISIBLE) {
						sb.setVisibility(View.GONE);
					} else {
						sb.setVisibility(View.VISIBLE);
					}
				}
				v.setAlpha(0.9f);
				myImageView.setErasing(true);
				findViewById(R.id.imageButtonPen).setAlpha(0.5f);
				activeTool = R.id.imageButtonEraser;
			} else if (v.getId() == R.id.imageButtonClear) {

				// A board with owner id 0 can be cleared by anyone; otherwise only the owner can
				// clear it.
				if (owner_id != 0) {
					if (owner_id != userId()) {
						Toast.makeText(GaldeLinActivity.this, "Only board owner can clear whole board",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				confirmClearBoard();
			} else if (v.getId() == R.id.ImageButton_Viewer) {
				showDialog(VIEWER_DIALOG);

			} else if (v.getId() == R.id.imageButton_more) {
				showPopup(v);
			} else if (v.getId() == R.id.imageButtonTransparent) {
				SeekBar sb = ((SeekBar) findViewById(R.id.seekBar_Transparent));
				if (sb.getVisibility() == View.VISIBLE) {
					sb.setVisibility(View.GONE);
				} else {
					sb.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Handles messages posted by the network listeners and the loader thread.
	 */
	public Handler hdl = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// Loader progress is given in bytes read so far, against the maximum set from the
			// board's data size.
			if (msg.what == MSG_UPDATEPROGRESS) {
				loadingProgDialog.setProgress(msg.arg1);
			} else {
				// Messages are sent to a branch by the exact class of `obj`. A subclass of these
				// types would match no branch.
				if (msg.obj.getClass() == Shape.class) {
					RenderShape rs = new RenderShape((Shape) msg.obj);

					myImageView.addShape(rs);
					// During bulk loading, shapes are only added to the board and not drawn one by
					// one. FITIMAGE later turns this off and fits the whole image.
					if (!noRefreshOnShape) {
						myImageView.drawShape(rs);
						myImageView.invalidate();

					}

				} else if (msg.obj.getClass() == ViewPort.class) {
					if (forceSync) {
						myImageView.setViewPort((ViewPort) msg.obj);
						myImageView.invalidate();
					}
				} else if (msg.obj.getClass() == TextChatMsg.class) {
					appendTextChat((TextChatMsg) msg.obj);
				} else if (msg.obj.getClass() == String.class) {
					// Commands are matched by identity against string literals. These match the
					// literals the listeners and loader post, because equal literals are the same
					// interned object.
					if (msg.obj == "CLEAR") {
						myImageView.clear();
						myImageView.invalidate();
					} else if (msg.obj == "INVALIDATE") {
						myImageView.renderAll();
					} else if (msg.obj == "UNDO") {
						// `arg1` holds the id of the user whose stroke is undone. The refresh flag
						// is passed on so that undos during loading do not redraw.
						myImageView.undo(msg.arg1, noRefreshOnShape);
					} else if (msg.obj == "FITIMAGE") {
						// Sent once the first load finishes: it re-enables per-shape drawing and
						// fits the view to the image.
						noRefreshOnShape = false;
						myImageView.fitImage();
					} else if (msg.obj == "BGCOLOR") {
						myImageView.setBgColor(msg.arg1);
						if (!noRefreshOnShape) {
							myImageView.renderAll();
						}
					} else if (msg.obj == "PLAY") {
						myImageView.play();
					}
				}
			}
		};
	};

	private ProgressDialog loadingProgDialog;
	/**
	 * Cancelling a loading dialog stops any running board-data download and closes the screen.
	 */
	DialogInterface.OnCancelListener onCancelDownloadListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (loadingThread != null) {
				loadingThread.cancel();
				loadingThread = null;
			}
			finish();
		}
	};
	/**
	 * The board view. All drawing state, including pen, eraser, viewport, shapes and playback,
	 * lives behind this interface.
	 */
	IBoardView myImageView;
	ProgressDialog progDialog;
	/**
	 * Last parsed viewer or revert reply.
	 */
	JSONObject viewerJson;
	/** The viewer dialog's list, which lives in that dialog's window. */
	ListView viewerList;
	
	/**
	 * Reads the board id, owner and session from the extras, then wires the toolbar, chat input,
	 * sliders and board view. Joining and connecting happen later, in `onStart`.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();

		// The id arrives as a long and is narrowed to an int.
		board_id = (int) b.getLong("board_id");
		owner_id = b.getLong("owner_id");
		session_id = b.getString("session_id");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		
		AdView mAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		
		// Saved colours must be loaded before the default pen is built from `basicColors[0]`
		// further down.
		loadColors();

		findViewById(R.id.imageButtonFullscreen).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButtonPen).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButtonTransparent).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButtonEraser).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButtonClear).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButton_Play).setOnClickListener(mToolbarListener);
		findViewById(R.id.imageButton_Stop).setOnClickListener(mToolbarListener);
		findViewById(R.id.button_Revert).setOnClickListener(mToolbarListener);
		
		// Boards with id 0 are not kept on the server, so reverting them has no meaning.
		if(board_id == 0)
			findViewById(R.id.button_Revert).setEnabled(false);

		findViewById(R.id.imageButton_more).setOnClickListener(mToolbarListener);

		findViewById(R.id.imageButton_Home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backHome();
			}
		});

		findViewById(R.id.ImageButton_Speaker).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		findViewById(R.id.ImageButton_Mic).setEnabled(false);
		findViewById(R.id.textView_drawing).setVisibility(View.GONE);

		findViewById(R.id.ImageButton_Mic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(shareIntent, "Yeah!"));

			}
		});

		// Writes the current bitmap to the app's files as a PNG, then offers it to other apps
		// through a send chooser.
		findViewById(R.id.ImageButton_Share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String filename = "share.png";

				try {
					// The file is opened world-readable so that the receiving app can read it
					// through the plain file Uri.
					FileOutputStream out = openFileOutput(filename, MODE_WORLD_READABLE);
					myImageView.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();

					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out my Painting!");
					shareIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									"Hay Buddy,\nI just draw some interesting stuff. Please take a look!\n\nCreated with Realtime Paint. \nOn Google Play at https://play.google.com/store/apps/details?id=com.galdelin.client \nOn Kindle at http://www.amazon.com/gp/mas/dl/android?p=com.galdelin.client");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileStreamPath(filename)));
					shareIntent.setType("image/jpeg");
					startActivity(Intent.createChooser(shareIntent, "Share to ..."));
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});

		// Undo needs the write bit. It rolls back this user's own last stroke and broadcasts UNDO
		// with no payload, so receivers use the sender's id.
		findViewById(R.id.ImageButton_Undo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((getPermission() & Permission.Permission_Write) == 0) {
					Toast.makeText(GaldeLinActivity.this, R.string.no_permission, Toast.LENGTH_LONG).show();
					return;
				}
				myImageView.undo(userId(), false);
				sendData("UNDO", null);
			}
		});

		((Spinner) findViewById(R.id.spinner_Speed))
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Integer division happens before the multiply. For example, item id 3
						// gives 1000 / 8 = 125, then 125 * 4 = 500; item id 0 gives 4000.
						myImageView.setSpeed(1000 / (int) Math.pow(2, id) * 4);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		((Spinner) findViewById(R.id.spinner_Speed)).setSelection(3);

		findViewById(R.id.ImageButton_Viewer).setOnClickListener(mToolbarListener);

		final EditText edit = (EditText) findViewById(R.id.editText_name);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A trailing newline sends the typed line as a chat message
				if (s.length() > 0) {
					if (s.charAt(s.length() - 1) == '\n') {
						String msg = s.subSequence(0, s.length() - 1).toString();
						sendData("TEXT", msg.getBytes());
						appendTextChat(new TextChatMsg("You", msg));
						// The watcher is detached while the field is cleared; otherwise
						// `setText("")` would call `afterTextChanged` again from inside itself.
						edit.removeTextChangedListener(this);
						edit.setText("");
						edit.addTextChangedListener(this);

					}
				}
			}

		};

		edit.addTextChangedListener(watcher);

		progDialog = new ProgressDialog(this);
		progDialog.setTitle("Process");
		progDialog.setMessage("Loading Data...");
		progDialog.setCancelable(false);

		myImageView = (IBoardView) findViewById(R.id.boardView);
		myImageView.setSeekBar((SeekBar) findViewById(R.id.seekBar_Playing));
		findViewById(R.id.seekBar_Playing).setVisibility(View.GONE);
		myImageView.setViewPort(new ViewPort());
		// Turns the play button back to its play icon whenever playback stops.
		myImageView.setStopListener(new MyImageView.OnStopListener() {

			@Override
			public void onStop() {
				((ImageButton) findViewById(R.id.imageButton_Play)).setImageResource(R.drawable.play_button);
			}
		});

		SeekBar sb = (SeekBar) findViewById(R.id.seekBar_Eraser);
		// With a maximum of 100, the eraser size fraction below reaches at most 0.1 of the
		// viewport's horizontal range.
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// For example, progress 50 gives 0.05, so the eraser is 5% of the visible range
				// wide.
				float sizeFraction = progress / 1000.0f;
				myImageView.getEraser().setSize(sizeFraction * myImageView.getViewPort().getRange().getX());
				findViewById(R.id.imageButtonEraser).invalidate();
			}
		});

		SeekBar sbTransparent = (SeekBar) findViewById(R.id.seekBar_Transparent);
		// Starts at 255, fully opaque. The pen dialog shifts this value into the top byte of the
		// pen colour.
		sbTransparent.setMax(255);
		sbTransparent.setProgress(255);
		sbTransparent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				myImageView.getPen().setAlpha(progress);
				findViewById(R.id.imageButtonPen).invalidate();
				findViewById(R.id.imageButtonTransparent).invalidate();
			}
		});

		// Send locally drawn shapes to the server
		myImageView.setDrawable(drawable);
		myImageView.setOnDrawShapeListener(new IBoardView.OnSendDataListener() {
			@Override
			public void OnSendData(String session_id, int board_id, String cmd, byte[] data) {
				// Locally drawn data is sent only while a UDP client is connected. `sendData` then
				// also requires a stored board.
				if (udpClient != null) {
					sendData(cmd, data, 0, data.length);
				}
			}
		});

		// The default pen uses the first palette colour with size 0.02. The eraser pen paints in
		// the board's background colour.
		myImageView.setPen(new Pen(basicColors[0], 0.02f));
		myImageView.setEraser(new Pen(myImageView.getBgColor(), 0.02f));

		// Only stored boards show who is drawing during playback, using names that `userMap` has
		// fetched.
		if (board_id > 0) {
			myImageView.setOnChangeDrawerListener(new IBoardView.OnChangeDrawerListener() {
				@Override
				public void OnChangeDrawer(long user_id) {
					TextView tv = (TextView) findViewById(R.id.textView_drawing);
					tv.setText(getResources().getString(R.string.drawer)+userMap.getUsername(user_id));
				}
			});
		}
	}

	/**
	 * Builds a per-board name, for example "myboard_7" for board 7.
	 */
	private String getBoardFilename() {
		return String.format("myboard_%d", board_id);
	}

	/**
	 * Opens the UDP client on port 8192. If it cannot connect, the client is dropped and the
	 * server dialog asks for another address. If it connects, it is started and then the command
	 * listeners are registered.
	 */
	private  void connectServer(String ip) {
		udpClient = new UdpBoardClient(ip, 8192, this);
		
		if (!udpClient.isConnected()) {
			Toast.makeText(getApplicationContext(), "Cannot connect to server.", Toast.LENGTH_SHORT).show();
			udpClient = null;
			showDialog(SERVER_DIALOG);
		} else {
			udpClient.start();
			addAllListener();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	@TargetApi(14) public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    setMenuStats(menu);
	    return true;
	}
	
	/**
	 * Owners get 0xF, all four low permission bits. Others get the board's own permission, or its
	 * default when that is -1. `board` must already be set by `join`.
	 */
	int getPermission() {
		return (isOwner()) ? 0xF : ((board.permission == -1) ? board.default_permission : board.permission);
	}
	
	/**
	 * Each dialog case follows one pattern: remove any fragment with the same tag, add the
	 * transaction to the back stack, then show a new fragment. Invite and board info need a stored
	 * board, permissions and rating need a registered user, and export needs the export bit.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menuItem_invite:
	        	if (board_id == 0) {
    				Toast.makeText(GaldeLinActivity.this, getResources().getString(R.string.require_register), Toast.LENGTH_LONG).show();    			
	        		break;
	        	}
	        	
	        	// Removing the earlier fragment first keeps two invite dialogs from stacking up.
	        	FragmentManager fragmentManager = getFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();
	            Fragment prev = getFragmentManager().findFragmentByTag("invite");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);

	            // create and show the dialog.
	            DialogFragment newFragment = new InviteDialogFragment();
	            newFragment.show(ft, "invite");
	            break;
	        case R.id.menuItem_boardInfo:
	        	if (board_id == 0) {
    				Toast.makeText(GaldeLinActivity.this, getResources().getString(R.string.require_register), Toast.LENGTH_LONG).show();    			
	        		break;
	        	}
	        	
	        	fragmentManager = getFragmentManager();
	            ft = fragmentManager.beginTransaction();
	            prev = getFragmentManager().findFragmentByTag("board_info");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);

	            BoardInfoDialogFragment infoFragment = new BoardInfoDialogFragment();
	            infoFragment.setBoard(board);
	            infoFragment.setMyPermission(getPermission());
	            // create and show the dialog.
	            infoFragment.show(ft, "board_info");
	            break;
	        case R.id.menuItem_permissions:
        		// A user id of 0 or less is treated as not registered.
        		if (User.current.userId <= 0) {
    				Toast.makeText(GaldeLinActivity.this, getResources().getString(R.string.require_register), Toast.LENGTH_LONG).show();    			
	        		break;
        		}
	            
	        	fragmentManager = getFragmentManager();
	            ft = fragmentManager.beginTransaction();
	            prev = getFragmentManager().findFragmentByTag("permissions");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);

	            // create and show the dialog.
	            PermissionDialogFragment permissionFragment = new PermissionDialogFragment();
	            permissionFragment.setBoard(board);
	            permissionFragment.show(ft, "permissions");
	            break;
	        case R.id.menuItem_export:
	        	if ((getPermission() & Permission.Permission_Export) == 0) {
    				Toast.makeText(GaldeLinActivity.this, R.string.no_export, Toast.LENGTH_LONG).show();    			
	        		break;
	        	}
	        	fragmentManager = getFragmentManager();
	            ft = fragmentManager.beginTransaction();
	            prev = getFragmentManager().findFragmentByTag("export");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
	            
	            ExportDialogFragment exportFragment = new ExportDialogFragment();
	            exportFragment.setMyImageView(myImageView);
	            // create and show the dialog.
	            exportFragment.show(ft, "export");
	            break;
	        case R.id.menuItem_rate:
	        	if (User.current.userId <= 0) {
    				Toast.makeText(GaldeLinActivity.this, getResources().getString(R.string.require_register), Toast.LENGTH_LONG).show();    			
	        		break;
	        	}
	            
	        	fragmentManager = getFragmentManager();
	            ft = fragmentManager.beginTransaction();
	            prev = getFragmentManager().findFragmentByTag("rating");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
	            RateDialogFragment rateFragment = new RateDialogFragment();
	            rateFragment.show(ft, "rating");
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	        
	    }
	    return true;
	   }
	
	/**
	 * Permissions are hidden unless the user owns the board or is a manager. Invite is shown only
	 * to the owner, and rating only to users who are not the owner.
	 */
	public void setMenuStats(Menu menu) {
		if ((owner_id != userId()) && !User.current.isManager())
			menu.findItem(R.id.menuItem_permissions).setVisible(false);
    	// This check compares against `User.current.userId`, while the one above uses the id
    	// parsed from the session.
    	if (owner_id != User.current.userId)
			menu.findItem(R.id.menuItem_invite).setVisible(false);
    	else
    		menu.findItem(R.id.menuItem_rate).setVisible(false);
	}
	/**
	 * Shows the same menu as a popup anchored to the "more" button, with the same visibility
	 * rules.
	 */
	public void showPopup(View v) {
	    PopupMenu popup = new PopupMenu(this, v);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.main_menu, popup.getMenu());
	    
	    setMenuStats(popup.getMenu());

	    
	    popup.show();
	    // Popup choices go through `onOptionsItemSelected`, so both menus act the same.
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
	    });
	}

	/**
	 * Lets the user pick an export size and a file name, then asks the board view to render the
	 * image at that size.
	 */
	public static class ExportDialogFragment extends DialogFragment {

		public static final String ARG_PLANET_NUMBER = "planet_number";
		IBoardView imageView;
		/**
		 * Five landscape sizes followed by the same five sizes turned to portrait, giving ten
		 * presets in all.
		 */
		final int [][] resolution= { 
				{ 1280, 1024 }, 
				{ 1920, 1080 },
				{ 3840, 2160 },
				{ 7680, 4320 },
				{ 15360, 8640 },
				{ 1024, 1280 }, 
				{ 1080, 1920 },
				{ 2160, 3840 },
				{ 4320, 7680 },
				{ 8640, 15360 },
		};
		
		public void setMyImageView(IBoardView myImageView) {
			imageView = myImageView;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			final View rootView = inflater.inflate(R.layout.export_dialog, container, false);
			getDialog().setTitle(R.string.export);
			
			RadioGroup rg = (RadioGroup)rootView.findViewById(R.id.radioGroup_resolution);

			// Buttons are inserted at positions 0 to 9, ahead of any children the layout already
			// holds. A checked index past 9 therefore means a layout-defined option.
			for (int i = 0; i < resolution.length; i++) {
			    RadioButton rb = new RadioButton(getActivity()); // dynamically creating RadioButton and adding to RadioGroup.
			    rb.setText(String.format("%dx%d", resolution[i][0], resolution[i][1]));
			    RadioGroup.LayoutParams loPrms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			    rg.addView(rb, i, loPrms);
			}
			
			((RadioButton) rg.getChildAt(0)).setChecked(true);

			rootView.findViewById(R.id.button_exportOK).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioGroup rg = (RadioGroup)v.getRootView().findViewById(R.id.radioGroup_resolution);
					final Activity activity = getActivity();
					// Converts the checked button id into its position in the group, which is what
					// the preset lookup needs.
					final int index = rg.indexOfChild(v.getRootView().findViewById(rg.getCheckedRadioButtonId()));
					
		            FragmentManager fragmentManager = getFragmentManager();
		            FragmentTransaction ft = fragmentManager.beginTransaction();
		            Fragment prev = getFragmentManager().findFragmentByTag("file_dialog");
		            if (prev != null) {
		                ft.remove(prev);
		            }
		            ft.addToBackStack(null);
		            
		            // create and show the dialog.
		            FileDialogFragment newFragment = new FileDialogFragment();
		            newFragment.setTitle("Save");
		            newFragment.setOnPickFileListener(new FileDialogFragment.OnPickFileListener() {
						
						@Override
						public void OnPickFile(String filename) {
							// Any name not ending in "png" gets ".png" added. For example, "art"
							// becomes "art.png".
							if (!filename.toLowerCase().endsWith("png"))
								filename = filename + ".png";
							
							int w,h;
							// Positions past the preset list use the custom width and height fields
							if (index >= resolution.length) {
								String sw = ((EditText)rootView.getRootView().findViewById(R.id.editText_width)).getText().toString();
								String sh = ((EditText)rootView.getRootView().findViewById(R.id.editText_height)).getText().toString();
								if (sw.length() == 0 || sh.length() == 0) {
									Dialogs.ShowNotice(activity, "Please fill both width and height editbox.");								
									return;
								}
								// Only empty fields are refused. Text that is not a number throws
								// NumberFormatException here.
								w = Integer.parseInt(sw);
								h= Integer.parseInt(sh);
							} else {
								w = resolution[index][0];
								h = resolution[index][1];
							}
							// The listener captured `rootView` and `index`, so the export still
							// works after this dialog has been dismissed.
							imageView.exportImage(w, h, filename);						}
					});
		            newFragment.show(fragmentManager, "file_dialog");
		            
					// Dismissed right after the file dialog is shown, so only the file dialog
					// stays on screen.
					dismiss();
				}
			});

			rootView.findViewById(R.id.button_exportCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return rootView;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.draw_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		return super.onContextItemSelected(item);

	}

	/**
	 * Builds each managed dialog the first time `showDialog` asks for its id. The activity then
	 * reuses the same dialog object on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case PEN_DIALOG: {
			// Kept in a field because the colour buttons in this dialog are read again in `onStop`
			// to save the palette.
			pendlg = new Dialog(this);
			pendlg.setContentView(R.layout.pen_dialog);
			pendlg.setTitle("Pen Style");

			SeekBar sbw = (SeekBar) pendlg.findViewById(R.id.seekBarPenWidth);
			// The transparency bar belongs to the activity's layout, not to this dialog, so it is
			// looked up on the activity.
			final SeekBar sba = (SeekBar) findViewById(R.id.seekBar_Transparent);

			for (int i = 0; i < colorBtnIds.length; i++) {
				ImageButton_Color colorbtn = (ImageButton_Color) pendlg.findViewById(colorBtnIds[i]);
				colorbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DrawView dv = (DrawView) pendlg.findViewById(R.id.drawViewPen);
						ImageButton_Color curBtn = (ImageButton_Color) v;
						// A new Pen is built from the current one and then handed to the board, so
						// a change never half-applies to the pen in use.
						Pen pen = new Pen(myImageView.getPen());
						// Keep the alpha chosen on the transparency bar
						int a = sba.getProgress() << 24;
						int color = curBtn.getColor();
						// Keeps the button's RGB and replaces its alpha. For example, bar value
						// 128 shifted left by 24 sets the top byte to 0x80, half transparent.
						color = 0xffffff & color | a;
						pen.setColor(color);
						dv.setPen(pen);
						float pensize = pen.getSize() * myImageView.getWidth();
						dv.setPensize(pensize);
						dv.setViewrange(myImageView.getViewPort().getRange().getX());
						dv.invalidate();
						myImageView.setPen(pen);
						// Moves the selection mark from the previously chosen button to this one,
						// and records it for the width slider.
						if (v.getId() != lastSelectedColorBtn) {
							curBtn.setSelected(true);
							((ImageButton_Color) pendlg.findViewById(lastSelectedColorBtn)).setSelected(false);
							lastSelectedColorBtn = v.getId();
						}
					}
				});
				// Each of the 16 buttons takes the palette entry at the same index, so the two
				// arrays must stay the same length.
				colorbtn.setColor(basicColors[i]);
			}

			ImageButton_Color firstBtn = (ImageButton_Color) pendlg.findViewById(colorBtnIds[0]);
			firstBtn.setSelected(true);

			final DrawView dv = (DrawView) pendlg.findViewById(R.id.drawViewPen);
			dv.setBackgroundColor(myImageView.getBgColor());
			// Tapping the preview opens a colour picker for the board background.
			dv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Users without draw rights may not change the background.
					if (!drawable) {
						Toast.makeText(GaldeLinActivity.this, "You don't have permission in this board.",
								Toast.LENGTH_SHORT).show();
						return;
					}
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(GaldeLinActivity.this, myImageView.getBgColor(),
							new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onOk(AmbilWarnaDialog dialog, int color) {
									dv.setBgcolor(color);
									dv.invalidate();
									myImageView.setBgColor(color);
									myImageView.setViewPort(myImageView.getViewPort());
									// The colour is sent as four big-endian bytes. The BGCOLOR
									// listener reads them back with `getInt`.
									ByteBuffer buf = ByteBuffer.allocate(4);
									buf.putInt(color);
									sendData("BGCOLOR", buf.array());
								}

								@Override
								public void onCancel(AmbilWarnaDialog dialog) {
								}
							});
					dialog.show();
				}
			});

			ViewPort vp = myImageView.getViewPort();
			// This is the inverse of the slider mapping below: progress = size * 1000 / range. For
			// example, size 0.02 with a range of 1 gives 20.
			sbw.setProgress((int) (myImageView.getPen().getSize() * 1000.0f / vp.getRange().getX()));
			myImageView.getPen().getColor();
			dv.setPen(myImageView.getPen());
			dv.setPensize(myImageView.getPen().getSize() * myImageView.getWidth());
			dv.setViewrange(myImageView.getViewPort().getRange().getX());
			dv.setBgcolor(myImageView.getBgColor());

			SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					DrawView dv = (DrawView) pendlg.findViewById(R.id.drawViewPen);
					Pen pen = new Pen(myImageView.getPen());
					SeekBar sbw = (SeekBar) pendlg.findViewById(R.id.seekBarPenWidth);
					ViewPort vp = myImageView.getViewPort();
					// Maps progress back to a pen size in board units. For example, 20 / 1000 *
					// range 1 = 0.02.
					pen.setSize(sbw.getProgress() / 1000.0f * vp.getRange().getX());
					int a = sba.getProgress() << 24;
					ImageButton_Color lastBtn = (ImageButton_Color) pendlg.findViewById(lastSelectedColorBtn);
					int color = lastBtn.getColor();
					color = 0xffffff & color | a;
					pen.setColor(color);
					dv.setPen(pen);
					float pensize = pen.getSize() * myImageView.getWidth();
					dv.setPensize(pensize);
					dv.setViewrange(myImageView.getViewPort().getRange().getX());
					dv.invalidate();
					myImageView.setPen(pen);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			};
			sbw.setOnSeekBarChangeListener(onSeekBarChange);

			// Refreshes the preview each time the dialog opens, because the pen may have changed
			// since the dialog was built.
			pendlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					DrawView dv = (DrawView) pendlg.findViewById(R.id.drawViewPen);
					dv.setPen(myImageView.getPen());
					// The preview's pixel size comes from the board's width. A board not yet laid
					// out has width 0, so the dialog is cancelled instead.
					if (myImageView.getWidth() == 0) {
						dialog.cancel();
						return;
					}
					float pensize = myImageView.getPen().getSize() * myImageView.getWidth();
					dv.setPensize(pensize);
					dv.setViewrange(myImageView.getViewPort().getRange().getX());
					dv.invalidate();
				}
			});

			result = pendlg;
		} break;
		// Lists three colour names and only shows a toast for the one picked.
		case COLOR_DIALOG:
			final CharSequence[] items = { "Red", "Green", "Blue" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick a color");
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				}
			});
			result = builder.create();

			break;
		// Asks for a server address, then stores it and tries to connect again.
		case SERVER_DIALOG: {
			ServerDialog dlg = new ServerDialog(this);
			dlg.setTitle("Connect to Server");

			dlg.setOnConnectListener(new ServerDialog.OnConnectListener() {

				@Override
				public void OnConnect(String ip) {
					serverip = ip;
					Toast.makeText(getApplicationContext(), ip, Toast.LENGTH_SHORT).show();

					connectServer(ip);
				}
			});

			result = dlg;
		} break;
		case VIEWER_DIALOG: {
			// Lists current viewers. Its menu handler sends KICK with the selected user's id as
			// decimal text.
			Dialog dlg = new Dialog(this) {
				@Override
				public boolean onMenuItemSelected(int featureId, MenuItem item) {
					switch (item.getItemId()) {
					case R.id.kick: {
						sendData("KICK", Integer.toString(selected_user_id).getBytes());
					}
						break;
					}
					return super.onContextItemSelected(item);
				}
			};
			dlg.setContentView(R.layout.viewer_list);

			ListView lv = viewerList = (ListView) dlg.findViewById(R.id.listView_Viewer);

			// The adapter is bound to `memberList` itself, so `refreshViewers` only has to notify
			// it after rebuilding the list.
			ArrayAdapter<Member> adapter = new ArrayAdapter<Member>(this, android.R.layout.simple_list_item_1,
					memberList);

			lv.setAdapter(adapter);

			// Long-click is turned off after registering for a context menu, so a long press does
			// not open the menu.
			registerForContextMenu(lv);
			lv.setLongClickable(false);
			dlg.setTitle("Viewers");

			result = dlg;
		} break;

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;

	}

	/**
	 * Runs on every return to the screen. It re-reads the extras, which `onNewIntent` may have
	 * replaced, resets the chat and shapes, and joins and connects when the board id is set.
	 */
	@Override
	protected void onStart() {
		activityStopped = false;

		Bundle b = getIntent().getExtras();

		board_id = (int) b.getLong("board_id");
		owner_id = b.getLong("owner_id");
		// `drawable` is read only here, so a new intent can change it before `join` recomputes it.
		drawable = b.getBoolean("drawable");
		session_id = b.getString("session_id");
		
		clearAll();

		// Board 0 also connects to the server, but `join` and `sendData` act only on ids above 0.
		if (board_id != -1) {
			join();
			connectServer(serverip);
		}

		super.onStart();
	}
	
	/**
	 * Releases everything `onStart` set up. Playback and rendering are stopped, pending HTTP
	 * requests are cancelled, the palette is saved, and the UDP session is left.
	 */
	@Override
	protected void onStop() {
		activityStopped = true;
		
		// 64 bytes hold the 16 palette colours at four bytes each. `loadColors` reads the same
		// layout.
		ByteBuffer buff = ByteBuffer.allocate(64);
		myImageView.stop(true);
		myImageView.cancelRenderThread();

		if (loadingProgDialog != null)
			loadingProgDialog.dismiss();
		
		if (joinThread != null) {
			joinThread.cancel();
		}
		if (loadingThread != null) {
			loadingThread.cancel();
		}
		// The palette is saved only once the pen dialog has been built, because the colours are
		// read from its buttons.
		if (pendlg != null) {
			for (int i = 0 ;i < colorBtnIds.length; i++) {
				ImageButton_Color colorBtn = (ImageButton_Color)pendlg.findViewById(colorBtnIds[i]);
				buff.putInt(colorBtn.getColor());
			}
			
			FileOutputStream fos;
			try {
				fos = openFileOutput("colors.cfg", MODE_PRIVATE);
				fos.write(buff.array());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (board_id > 0) {
			if (contentChanged)
				uploadThumbnail();
			// LEAVE and the client shutdown run on a new thread, which keeps the network work off
			// the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (udpClient == null)
						return;
					try {
						udpClient.sendString(session_id, board_id, -1, "LEAVE");
					} catch (IOException e) {
						e.printStackTrace();
					}
					udpClient.stopAll();
				}
			}).start();
		}

		// Stops the one-minute viewer refresh started by `initBoardFromRemote`.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onStop();

	}

	Timer timer = null;
	/**
	 * True until the first board download finishes. Only that first load fits the image to the
	 * view.
	 */
	boolean firstLoad = true;
	/**
	 * While true, incoming shapes are stored without drawing; it is set during the initial
	 * download.
	 */
	boolean noRefreshOnShape = false;
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {

		// Pausing playback here keeps the board from animating while the screen is hidden.
		myImageView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pen-dialog colour buttons, in the same order as `basicColors`.
	 */
	private static int[] colorBtnIds = { R.id.imageButtonColor1, R.id.imageButtonColor2, R.id.imageButtonColor3,
			R.id.imageButtonColor4, R.id.imageButtonColor5, R.id.imageButtonColor6, R.id.imageButtonColor7,
			R.id.imageButtonColor8, R.id.imageButtonColor9, R.id.imageButtonColor10, R.id.imageButtonColor11,
			R.id.imageButtonColor12, R.id.imageButtonColor13, R.id.imageButtonColor14, R.id.imageButtonColor15,
			R.id.imageButtonColor16 };
	/**
	 * Sixteen ARGB palette entries. The array is static, so saved colours loaded by one instance
	 * are seen by later ones.
	 */
	private static int basicColors[] = { 0xffffffff,
			0xffffff00,
			0xffff00ff,
			0xffff0000,
			0xffc0c0c0,
			0xff808080,
			0xff808000,
			0xff800080,
			0xff800000,
			0xff00ffff,
			0xff00ff00,
			0xff008080,
			0xff008000,
			0xff0000ff,
			0xff000080,
			0xff000000
	};
	Dialog pendlg;
	/**
	 * Id of the colour button currently marked as selected; the width slider takes its colour from
	 * this button.
	 */
	int lastSelectedColorBtn = R.id.imageButtonColor1;
	boolean contentChanged = false;

	/**
	 * Shows a loading dialog. A maximum of -1 keeps the default spinner style, and any other value
	 * switches to a horizontal bar with that maximum.
	 */
	static ProgressDialog showProgressDialog(Context context, DialogInterface.OnCancelListener listener, int max) {
		ProgressDialog progDialog = new ProgressDialog(context);
		progDialog.setTitle("Process");
		progDialog.setMessage("Loading Data...");
		if (max != -1) {
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setMax(max);
		}
		progDialog.setCanceledOnTouchOutside(false);
		if (listener != null)
			progDialog.setOnCancelListener(listener);

		progDialog.show();

		return progDialog;
	}
	
	HTTP.ReqThread joinThread;
	/**
	 * Requests the board's details and this user's permission, builds `board` and `drawable`, and
	 * then starts the data download on the UI thread. An error reply is shown and the screen is
	 * closed.
	 */
	public void join() {
		if (board_id > 0) {
			String prms = String.format("controller=board&action=join&id=%d&_sessionid=%s", board_id, session_id);

			joinThread =HTTP.request(prms, new HTTP.OnConnectedListener() {
				@Override
				public void processStream(InputStream in) {
					// Cleared as soon as the reply arrives, so `onStop` only cancels a join that
					// is still pending.
					joinThread = null;
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder total = new StringBuilder();
					String line;
					try {
						while ((line = r.readLine()) != null) {
							total.append(line);
						}
						JSONObject jo = new JSONObject(total.toString());

						if (jo != null && jo.has("error")) {
							final String error = jo.getString("error");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(GaldeLinActivity.this, error, Toast.LENGTH_SHORT).show();
									finish();
								}
							});
							return;
						} else {
							// The fields read with `getX` must be present in the reply; a missing
							// one throws JSONException, which is only logged.
							board = new Board();

							board.id = jo.getLong("id");
							board.name = jo.getString("name");
							board.user_id = jo.getLong("user_id");
							board.modify_ts = jo.getInt("modify_ts");
							board.ownerName = jo.getString("owner_name");
							board.description = jo.getString("description");
							board.default_permission = jo.getInt("default_permission");
							// Without a "permission" key, the board keeps its own default for this
							// field. `getPermission` falls back to `default_permission` only when
							// it is -1.
							if (jo.has("permission"))
								board.permission = jo.getInt("permission");
							if (jo.has("datasize"))
								board.datasize = jo.getInt("datasize");
							// The write flag of the permission mask is the draw right
							if (userId() < 0) {
								// A negative user id gets the board default without the write bit.
								drawable = false;
								board.permission = board.default_permission & ~Permission.Permission_Write;
							} else if (userId() == board.user_id) {
								drawable = true;
							} else {
								drawable = (((board.permission != -1) ? board.permission : board.default_permission) & Permission.Permission_Write) > 0;
							}
							// This is called on the network thread, before any UI-thread work
							// below.
							myImageView.setDrawable(drawable);

							if (!drawable) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										appendTextChat("System", "You don't have write permisson on this board.");		
									}
								});
							}

							// The download is started from the UI thread because it dismisses and
							// shows dialogs.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initBoardFromRemote();
								}
							});
						}

					} catch (IOException e) {
						Log.e(LOG_TAG, e.toString());
					} catch (JSONException e) {
						Log.e(LOG_TAG, e.toString());
					}
				}
			});
			// Shown right after the request is started; `initBoardFromRemote` or a cancel later
			// dismisses it.
			loadingProgDialog = showProgressDialog(this, onCancelDownloadListener, -1);
		}

	}

	/**
	 * Sends only for stored boards with a live client. A null payload is queued with length 0.
	 */
	public void sendData(String cmd, byte[] data) {
		if (board_id > 0 && udpClient != null)
			udpClient.queueData(session_id, board_id, cmd, data, 0, data != null ? data.length : 0);
	}

	public void sendData(String cmd, byte[] data, int offset, int length) {
		if (board_id > 0 && udpClient != null) {
			udpClient.queueData(session_id, board_id, cmd, data, offset, length);
		}
	}
	
	
	HTTP.ReqThread loadingThread;


	/**
	 * Replaces the board's shapes with the stored records, streamed from the server and fed
	 * through the UDP client's command handling. It then loads comments and starts the viewer
	 * refresh timer.
	 */
	private void initBoardFromRemote() {
		
		// The join reply may arrive after `onStop`, and then nothing is started.
		if (activityStopped) {
			return;
		}
		
		noRefreshOnShape = true;

		myImageView.clearShapes();
		loadingProgDialog.dismiss();
		
		// The bar's maximum is the board's data size, which the loop measures in bytes, prefixes
		// included.
		loadingProgDialog = showProgressDialog(this, onCancelDownloadListener,board.datasize);
		
		String urlParameters = String.format("controller=board&action=get_board_data&id=%d&_sessionid=%s", board_id,
				session_id);

		loadingThread =HTTP.request(urlParameters, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				int total = 0;
				DataInputStream dis = new DataInputStream(in);
				try {
					// Records are a length prefix followed by the payload; a bad length ends the stream
					do {
						int size = dis.readInt();
						// Lengths outside 0 to 12800 end the loop quietly, the same as the end of
						// the stream.
						if (size >= 0 && size<=12800) {
							// Counts the four-byte length prefix, so that `total` matches the byte
							// size the server reports.
							total += 4;
							int count = 0;
							byte[] pureData = new byte[size];
							// `read` may return fewer bytes than asked for, so it is repeated
							// until the record is complete. For example, a 300-byte record read as
							// 200 and then 100.
							while (count < size) {
								int read = dis.read(pureData, count, size-count);
								if (read < 0)
									throw new EOFException();
								count += read;
							}

							total += count;
							
							Message msg = new Message();
							msg.what = MSG_UPDATEPROGRESS;
							msg.arg1 = total;
							hdl.sendMessage(msg);
							// Each record is replayed as though it came in over UDP. With no
							// client, the record is read and then dropped.
							if (udpClient != null)
								udpClient.executeData(pureData);
						}
						else
							break;					} while (true);
					// Reached only when a bad length ends the loop. When `readInt` hits the end of
					// the stream, the EOFException branch is taken instead.
					loadingThread = null;
				} catch (EOFException e) {
					Log.i(LOG_TAG, "Image data loaded.");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Fetches the names of every drawer the replayed shapes added to `userMap`.
				userMap.syncWithServer();

				Message msg = new Message();
				msg.obj = (firstLoad) ? "FITIMAGE" : "INVALIDATE";
				hdl.sendMessage(msg);
				if (!activityStopped && loadingProgDialog != null)
					loadingProgDialog.dismiss();
				// Later loads send INVALIDATE and keep the user's current view instead of fitting
				// it again.
				firstLoad = false;
				
			}
		}

		);

		initComments();

		// First viewer refresh after 500 ms, then one every 60000 ms (one minute), on the timer's
		// own thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshViewers();
			}
		}, 500, 60000);
	}

	/**
	 * Pings over UDP, then fetches the viewer list. The reply is a JSON object keyed by user id,
	 * each entry holding a "name".
	 */
	void refreshViewers() {
		try {
			// Runs on the timer thread, so this socket send stays off the UI thread.
			if (udpClient != null)
				udpClient.sendString(session_id, board_id, -1, "PING");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String prms = String.format("controller=board&action=get_viewers&id=%d&_sessionid=%s", board_id, session_id);

		HTTP.request(prms, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					final String rep = total.toString();
					runOnUiThread(new Runnable() {
						String rep;

						Runnable setRep(String rep) {
							this.rep = rep;
							return this;
						}

						@Override
						public void run() {
							try {
								viewerJson = new JSONObject(rep);
								if (viewerJson != null && viewerJson.has("error")) {
									Toast.makeText(GaldeLinActivity.this, viewerJson.getString("error"),
											Toast.LENGTH_SHORT).show();
								} else {
									// Cleared and refilled on the UI thread, where the adapter
									// reads the same list.
									memberList.clear();
									Iterator<String> i = viewerJson.keys();
									while (i.hasNext()) {
										String key = i.next();
										// Keys must be numeric strings; any other key throws
										// NumberFormatException here.
										memberList.add(new Member(Integer.parseInt(key),
												viewerJson.getJSONObject(key).getString("name"), ""));
										// The viewer list exists only after the viewer dialog has
										// been built once. Before that, there is nothing to
										// notify.
										ListView lv = viewerList;
										if (lv != null) {
											@SuppressWarnings("unchecked")
											ArrayAdapter<Member> adapter = (ArrayAdapter<Member>) lv.getAdapter();
											adapter.notifyDataSetChanged();
										}

									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}.setRep(rep));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches the board's saved comments as a JSON array of `user_name` and `message` objects.
	 * Each one is shown as a chat line.
	 */
	void initComments() {
		String prms = String.format("controller=comment&action=get_comments&board_id=%d&_sessionid=%s", board_id,
				session_id);
		HTTP.request(prms, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					final String rep = total.toString();
					runOnUiThread(new Runnable() {
						String rep;

						Runnable setRep(String rep) {
							this.rep = rep;
							return this;
						}

						@Override
						public void run() {
							try {
								JSONArray comments = new JSONArray(rep);
								for (int i = 0; i < comments.length(); i++) {
									JSONObject comment = comments.getJSONObject(i);
									Message msg = new Message();
									msg.obj = new TextChatMsg(comment.getString("user_name"), comment.getString("message"));
									// Posted through the handler in array order, so the comments
									// appear oldest first if the server returns them in that
									// order.
									hdl.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}.setRep(rep));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	void backHome() {
		finish();
	}

	/**
	 * Registers one handler per UDP command. Each handler runs off the UI thread and forwards its
	 * result through `hdl`. KICK, VIEWPORT and BGCOLOR use `plainFormatter` for outgoing data,
	 * while SHAPE and TEXT read their incoming payload through `unzip`.
	 */
	void addAllListener() {
		udpClient.addDataListener("KICK", new UdpClient.DataListener() {

			@Override
			void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				try {
					// The payload is the kicked user's id as text. Only the matching user leaves
					// the board.
					if (userId() == Integer.parseInt(scan(in)))
						backHome();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void formatData(ByteArrayOutputStream bOut, byte[] data, int offset, int length) throws IOException {
				plainFormatter(bOut, data, offset, length);
			}

		});
		udpClient.addDataListener("SHAPE", new UdpClient.DataListener() {
			@Override
			void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				// Shapes for any other board id are ignored. The sender becomes the shape's owner,
				// and that id is added so its name can be fetched.
				if (board_id == GaldeLinActivity.this.board_id) {
					Shape shape = new Shape();
					shape.owner_id = user_id;
					userMap.add(user_id);
					try {
						shape.fromByteArray(unzip(in));
						Message msg = new Message();
						msg.obj = shape;
						hdl.sendMessage(msg);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		udpClient.addDataListener("VIEWPORT", new UdpClient.DataListener() {
			@Override
			void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				// Parse errors are dropped silently. The handler applies the viewport only when
				// `forceSync` is on.
				ViewPort vp = new ViewPort();

				try {
					vp.fromByteArray(readAll(in));
					Message msg = new Message();
					msg.obj = vp;
					hdl.sendMessage(msg);
				} catch (ParseException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void formatData(ByteArrayOutputStream bOut, byte[] data, int offset, int length) throws IOException {
				plainFormatter(bOut, data, offset, length);
			}

		});
		udpClient.addDataListener("CLEAR", new UdpClient.DataListener() {

			@Override
			void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				Message msg = new Message();
				msg.obj = "CLEAR";
				hdl.sendMessage(msg);
			}
		});
		udpClient.addDataListener("TEXT", new UdpClient.DataListener() {

			@Override
			public void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				Message msg = new Message();
				try {
					// The stream holds the sender's name first and then the compressed message,
					// and the reads must follow that order.
					msg.obj = new TextChatMsg(new String(scan(in)), new String(unzip(in)));
					hdl.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		udpClient.addDataListener("UNDO", new UdpClient.DataListener() {

			@Override
			public void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				Message msg = new Message();
				msg.obj = "UNDO";
				// The sender's id picks whose last stroke the handler removes.
				msg.arg1 = user_id;
				hdl.sendMessage(msg);
			}
		});
		udpClient.addDataListener("BGCOLOR", new UdpClient.DataListener() {

			@Override
			public void OnReceiveData(int user_id, int board_id, String cmd, InputStream in) {
				try {
					// Reads the four big-endian bytes written by the pen dialog's background
					// picker. The rewind moves the position back to the start so that `getInt`
					// reads them.
					ByteBuffer buf = ByteBuffer.allocate(4);
					buf.put(readAll(in));
					buf.rewind();
					
					Message msg = new Message();
					msg.obj = "BGCOLOR";
					msg.arg1 = buf.getInt();
					hdl.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void formatData(ByteArrayOutputStream bOut, byte[] data, int offset, int length) throws IOException {
				plainFormatter(bOut, data, offset, length);
			}

		});
	}

	/**
	 * Restores the palette saved by `onStop`. A missing file keeps the built-in colours.
	 */
	void loadColors() {
		FileInputStream in;
		ByteBuffer buff = ByteBuffer.allocate(64);

		try {
			in = openFileInput("colors.cfg");
			if (in != null) {
				// A file shorter than 64 bytes leaves the rest of the buffer at zero, so the
				// colours it does not cover are read as 0.
				in.read(buff.array(), 0, buff.capacity());
				in.close();
				buff.rewind();
				for (int i = 0; i < basicColors.length; i++) {
					basicColors[i] = buff.getInt();
				}
			}
		} catch (FileNotFoundException e) {
			// no saved colors yet, keep the defaults
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the new intent so the next `onStart` reads the new board, owner and session from it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Resets the chat, shapes and viewer list before a board is joined. Unstored boards get a
	 * notice that their content stays only on the device.
	 */
	void clearAll() {
		((TextView) (findViewById(R.id.textView_title))).setText("");
		if (board_id == 0)
			appendTextChat("System", "The content of this board won't be keep in cloud. You have to register to take advantage of cloud feature.");
		myImageView.clearShapes();
		memberList.clear();
	}
	
	/**
	 * Renders a thumbnail off the UI thread and uploads it as PNG in an "upload" field named after
	 * the board id. It then stops the UDP client.
	 */
	public void uploadThumbnail() {
	    new Thread(new Runnable() {
	        public void run() {
	            // a potentially  time consuming task
	        	Bitmap bmp = myImageView.createThumbnails();
	        	if (bmp != null) {
	        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        		// PNG is lossless, so the quality value of 100 does not change the output.
	        		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
	        		
					HashMap<String,String> prms = new HashMap<String,String>();
					prms.put("controller", "board");
					prms.put("action", "upload_thumbnail");
					prms.put("_sessionid", session_id);
					prms.put("board_id", Integer.valueOf(board_id).toString());
					HTTP.upload(prms,"upload",String.format("%d",board_id),bos.toByteArray(), 
							new HTTP.OnConnectedListener() {
							@Override
							public void processStream(InputStream in) {
								try {
									HTTP.getInputContent(in);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					);
					// Runs on this background thread after the upload call has been made.
					if (udpClient != null)
						udpClient.stopAll();
	        	}
	        }
	    }).start();
	}

}
