/*
 * Shows and edits who may do what on one board: four checkboxes hold the default permission bits,
 * and a list holds each user's own bits. When the view is created, the per-user list is fetched
 * from the server. Each checkbox click sends the complete bit set for that row, or for the
 * default, in one request. A child dialog adds users, and its result reaches the list through a
 * Handler, so the adapter is edited on the thread that built this fragment. setBoard must be
 * called before the view is created, because onCreateView reads the board at once.
 */
package com.cylavio.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionDialogFragment extends DialogFragment {
	/**
	 * Board whose permissions are shown; its id goes into every request and its default_permission
	 * seeds the default checkboxes.
	 */
	Board board;
	View rootView;
	/**
	 * Replaced by the adapter built from the server reply once that arrives; the Handler edits
	 * whichever instance this field holds at the time.
	 */
	PermissionAdapter adapter;
	/**
	 * Message code for a permission coming back from the add-user dialog.
	 */
	private static final int Add_Permission = 1;
	
	/**
	 * Built with the no-argument constructor, so it runs messages on the looper of the thread that
	 * creates the fragment; the add-user callback posts here so adapter edits happen on that
	 * thread.
	 */
	Handler hdl = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Add_Permission:
				Permission newPerm = (Permission) msg.obj;
				boolean found = false;
				for (int i=0; i<adapter.getCount(); i++) {
					Permission perm = adapter.getItem(i);
					// Users are matched by id, so adding a user who is already listed updates that
					// row's bits instead of making a second row.
					if (perm.user.userId == newPerm.user.userId) {
						perm.permission = newPerm.permission;
						found = true;
						break;
					}
				}
				if (!found) {
					adapter.add(newPerm);
				}
				// add already notifies, but the in-place update above changes an item the adapter
				// cannot see change by itself.
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Must be called before the fragment's view is created.
	 */
	void setBoard(Board board) {
		this.board = board;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.permissions_title);
		rootView = inflater.inflate(R.layout.permission_dialog, container, false);
		adapter = new PermissionAdapter(getActivity(), R.layout.permission_list_item);
	    // The default checkboxes start from the board's stored default before any click.
	    renderPermission(board.default_permission);
	    final CheckBox cbOthersRead = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersRead);
		final CheckBox cbOthersWrite = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersWrite);
		final CheckBox cbOthersReplay = (CheckBox)rootView.findViewById(R.id.checkBox_permOthersReplay);
		final CheckBox cbOthersExport = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersExport);
		
		// Shared by the four default checkboxes: each click rebuilds the bit set from all four, so
		// one request always carries the whole default; with Read and Export checked it sends
		// Permission_Read | Permission_Export.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				int permission = 0;
				if (cbOthersRead.isChecked()) {
					permission |= Permission.Permission_Read;
				}
				if (cbOthersWrite.isChecked()) {
					permission |= Permission.Permission_Write;
				}
				if (cbOthersReplay.isChecked()) {
					permission |= Permission.Permission_Play;
				}
				if (cbOthersExport.isChecked()) {
					permission |= Permission.Permission_Export;
				}
				String strUrl =String.format("controller=board&action=set_default_permission&board_id=%d&permission=%d&_sessionid=%s", 
						board.id, 
						permission,
						User.current.getSessionId());

				((GaldeLinActivity)getActivity()).progDialog.show();
				// The bit set reaches the listener through setPermission because the local is
				// reassigned above, so the anonymous class cannot capture it directly.
				HTTP.request(strUrl, new HTTP.OnConnectedListener() {
					int permission;
					HTTP.OnConnectedListener setPermission(int permission) {
						this.permission = permission;
						return this;
					}
					@Override
					public void processStream(InputStream in) {
						((GaldeLinActivity)getActivity()).progDialog.dismiss();
						try {
							String resp = HTTP.getInputContent(in);
							JSONObject jo = new JSONObject(resp);
							// On a server error the checkboxes are reset from
							// board.default_permission, undoing the click, and the message is
							// shown; both steps touch views, so they run on the UI thread.
							if (jo.has("error")) {
								getActivity().runOnUiThread(new Runnable() {
									String error;
									Runnable setError(String error) {
										this.error = error;
										return this;
									}
									
									@Override
									public void run() {
										renderPermission(board.default_permission);
										Dialogs.ShowWarning(getActivity(), error);
									}
								}.setError(jo.getString("error")));
							} else {
								((GaldeLinActivity)getActivity()).board.default_permission = permission;
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}				
				}.setPermission(permission));
			}
		};
		cbOthersRead.setOnClickListener(clickListener);
		cbOthersWrite.setOnClickListener(clickListener);
		cbOthersReplay.setOnClickListener(clickListener);
		cbOthersExport.setOnClickListener(clickListener);
	    
		// Loads the per-user permissions; the reply is a JSON array of objects with user_id,
		// username and permission.
		HTTP.request(String.format("controller=board&action=get_permissions&board_id=%d&_sessionid=%s", board.id, User.current.getSessionId()), new HTTP.OnConnectedListener() {

			@Override
			public void processStream(InputStream in) {
				try {
					String resp = HTTP.getInputContent(in);
					Log.d("GaldeLinActivaty", resp);
					JSONArray ja = new JSONArray(resp);
					// Nothing to show once the dialog is gone.
					Activity activity = getActivity();
					if (activity == null)
						return;
					// A fresh adapter is filled first and attached only afterwards, so the
					// ListView is never bound to a half-filled list.
					adapter = new PermissionAdapter(activity, R.layout.permission_list_item);
					for (int i=0; i< ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						Permission perm = new Permission();
						perm.user = new User();
						perm.user.userId = jo.getLong("user_id");
						perm.user.username = jo.getString("username");
						perm.permission = jo.getInt("permission");
						adapter.add(perm);
					}
					
					// setAdapter pins this exact adapter instance into the Runnable, and run only
					// attaches it on the UI thread.
					activity.runOnUiThread(new Runnable() {
						PermissionAdapter adapter;
						Runnable setAdapter(PermissionAdapter adapter) {
							this.adapter = adapter;
							return this;
						}
						@Override
						public void run() {
							ListView lv = (ListView) rootView.findViewById(R.id.listView_permission);
							lv.setAdapter(adapter);
						}
					}.setAdapter(adapter));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		});
		
		View btnAddUser = rootView.findViewById(R.id.button_addUser);
		// Any earlier dialog with the same tag is removed in the same transaction before the new
		// one is shown. The transaction also goes on the back stack, so Back closes it.
		btnAddUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        FragmentManager fragmentManager = getFragmentManager();
		        FragmentTransaction ft = fragmentManager.beginTransaction();
		        Fragment prev = getFragmentManager().findFragmentByTag("add_user_permission");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        AddUserPermissionDialogFragment newFragment = new AddUserPermissionDialogFragment();
		        newFragment.setBoard(board);
		        // The added permission is forwarded as a message rather than applied here, so only
		        // the Handler changes the adapter.
		        newFragment.setOnAddedPermissionListener(new AddUserPermissionDialogFragment.OnAddedPermissionListener() {
					public void onAddedPermission(Permission perm) {
						Message msg = new Message();
						msg.what = Add_Permission;
						msg.obj = perm;
						hdl.sendMessage(msg);
					}
				});
		        newFragment.show(ft, "add_user_permission");
			}
		});

		return rootView;
	}
	
	/**
	 * Called on creation and again to undo a refused change; rootView must already be inflated.
	 */
	void renderPermission(int permission) {
		// set the checkboxes from the permission bits
		final CheckBox cbOthersRead = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersRead);
		final CheckBox cbOthersWrite = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersWrite);
		final CheckBox cbOthersReplay = (CheckBox)rootView.findViewById(R.id.checkBox_permOthersReplay);
		final CheckBox cbOthersExport = (CheckBox) rootView.findViewById(R.id.checkBox_permOthersExport);
		cbOthersRead.setChecked((permission&Permission.Permission_Read)>0);
		cbOthersWrite.setChecked((permission&Permission.Permission_Write)>0);
		cbOthersReplay.setChecked((permission&Permission.Permission_Play)>0);
		cbOthersExport.setChecked((permission&Permission.Permission_Export)>0);
	}
	
	/**
	 * One row per user: the username and four checkboxes for that user's bits. A click on a row
	 * sends that row's full bit set and, on success, stores it in the row's Permission.
	 */
	static class PermissionAdapter extends ArrayAdapter<Permission> {

		public PermissionAdapter(Context context, int resource) {
			super(context, resource);
		}

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			  if (convertView == null) {
			    // inflate the list item layout
			    LayoutInflater inflater = (LayoutInflater) 
			      getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = inflater.inflate(R.layout.permission_list_item, parent, false);
			  }
			  
			  // The position is kept in the tag so the click listener can find this row's
			  // Permission even after the view is reused for another position.
			  convertView.setTag(Integer.valueOf(position));
			  
			  TextView tv = (TextView) convertView.findViewById(R.id.textView_permUsername);
			  tv.setText(getItem(position).user.getUsername());
			  
			  int permission = getItem(position).permission;
			  CheckBox cbRead = (CheckBox)convertView.findViewById(R.id.checkBox_permRead);
			  CheckBox cbWrite = (CheckBox)convertView.findViewById(R.id.checkBox_permWrite);
			  CheckBox cbReplay = (CheckBox)convertView.findViewById(R.id.checkBox_permReplay);
			  CheckBox cbExport = (CheckBox)convertView.findViewById(R.id.checkBox_permExport);
			  cbRead.setChecked((permission&Permission.Permission_Read)>0);
			  cbWrite.setChecked((permission&Permission.Permission_Write)>0);
			  cbReplay.setChecked((permission&Permission.Permission_Play)>0);
			  cbExport.setChecked((permission&Permission.Permission_Export)>0);
			  
			  // A new listener is made on each getView, and it reads the row's checkboxes and tag
			  // at click time, so recycled views still send the right row.
			  View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Climbs two levels from the clicked checkbox to the row view that holds the
					// tag, so this relies on the checkboxes sitting exactly two levels below the
					// row root.
					View convertView = (View)v.getParent().getParent();
					// The row's context must be a GaldeLinActivity for this cast to succeed.
					final GaldeLinActivity activity = (GaldeLinActivity)v.getContext();
					CheckBox cbRead = (CheckBox) convertView.findViewById(R.id.checkBox_permRead);
					CheckBox cbWrite = (CheckBox) convertView.findViewById(R.id.checkBox_permWrite);
					CheckBox cbReplay = (CheckBox)convertView.findViewById(R.id.checkBox_permReplay);
					CheckBox cbExport = (CheckBox) convertView.findViewById(R.id.checkBox_permExport);
					int permission = 0;
					if (cbRead.isChecked()) {
						permission |= Permission.Permission_Read;
					}
					if (cbWrite.isChecked()) {
						permission |= Permission.Permission_Write;
					}
					if (cbReplay.isChecked()) {
						permission |= Permission.Permission_Play;
					}
					if (cbExport.isChecked()) {
						permission |= Permission.Permission_Export;
					}
					String strUrl =String.format("controller=board&action=set_permission&board_id=%d&user_id=%d&permission=%d&_sessionid=%s", 
							activity.board.id, 
							getItem(((Integer)convertView.getTag()).intValue()).user.userId,
							permission,
							User.current.sessionId);
					
					activity.progDialog.show();
					// The Permission is looked up before the request, so the reply updates the
					// item that this click belonged to.
					final Permission perm = getItem(((Integer)convertView.getTag()).intValue());
					HTTP.request(strUrl, new HTTP.OnConnectedListener() {
						int permission;
						HTTP.OnConnectedListener setPermission(int permission) {
							this.permission = permission;
							return this;
						}
						@Override
						public void processStream(InputStream in) {
							activity.progDialog.dismiss();
							try {
								String resp = HTTP.getInputContent(in);
								Log.d("GaldeLinActivaty", resp);
								JSONObject jo = new JSONObject(resp);
								// On error the item keeps its old bits and the warning is shown on
								// the UI thread; the checkbox stays as clicked until the row is
								// bound again.
								if (jo.has("error")) {
									Dialogs.showWarningOnUIThread((Activity)getContext(), jo.getString("error"));
								} else {
									// Stores the bits that were sent, not a value taken from the
									// reply.
									perm.permission = permission;
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}				
					}.setPermission(permission));
				}
			};
			cbRead.setOnClickListener(clickListener);
			cbWrite.setOnClickListener(clickListener);
			cbReplay.setOnClickListener(clickListener);
			cbExport.setOnClickListener(clickListener);
			  
			  return convertView;
		 }		
	}
}
