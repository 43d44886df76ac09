/*
 * Collects a user name and four permission checkboxes, then posts a set_permission request for the
 * board given by setBoard, using User.current's session. The request runs on its own thread. A
 * reply without an "error" key becomes a Permission that goes back to the UI thread. setBoard must
 * be called before OK is pressed, since the request reads board.id. I/O and JSON failures are only
 * printed, and the dialog then stays open with nothing reported.
 */
package com.cylavio.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a user, named by user name, rights on the board. The permission the server accepted is
 * handed to the listener before the dialog closes.
 */
public class AddUserPermissionDialogFragment extends DialogFragment {
	/**
	 * Must be set through setBoard before OK is pressed; only its id is used.
	 */
	Board board;
	/**
	 * May stay null; the dialog still closes after a successful reply.
	 */
	OnAddedPermissionListener listener;

	public interface OnAddedPermissionListener {
		void onAddedPermission(Permission perm);
	}

	void setBoard(Board board) {
		this.board = board;
	}

	void setOnAddedPermissionListener(OnAddedPermissionListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.add_user_permission);
		final View rootView = inflater.inflate(R.layout.add_user_permission_dialog, container, false);
		rootView.findViewById(R.id.button_addUserPermissionOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				final String username = ((EditText) rootView.findViewById(R.id.editText_addUserPermissionUsername))
						.getText().toString();
				// An empty name shows a notice and sends nothing, so the dialog stays open for
				// another try.
				if (username.isEmpty()) {
					Dialogs.ShowNotice(activity, getString(R.string.add_user_desc));
					return;
				}
				// Each checked box ORs in its own bit. For example, read and replay checked give
				// Permission_Read | Permission_Play, and no box checked sends 0.
				int permission = 0;
				permission |= ((CheckBox) rootView.findViewById(R.id.checkBox_permRead)).isChecked() ? Permission.Permission_Read : 0;
				permission |= ((CheckBox) rootView.findViewById(R.id.checkBox_permWrite)).isChecked() ? Permission.Permission_Write : 0;
				permission |= ((CheckBox) rootView.findViewById(R.id.checkBox_permReplay)).isChecked() ? Permission.Permission_Play : 0;
				permission |= ((CheckBox) rootView.findViewById(R.id.checkBox_permExport)).isChecked() ? Permission.Permission_Export : 0;
				// The name is URL-encoded so characters such as '&' or '+' cannot split or change
				// the form body. The board id and session id are inserted as they are.
				String prms = String.format("controller=board&action=set_permission&board_id=%d&username=%s&permission=%d&_sessionid=%s",
						board.id, HomeActivity2.urlEncode(username), permission, User.current.getSessionId());
				HTTP.request(prms, new HTTP.OnConnectedListener() {
					// The listener keeps its own copy of the bits, set through setPermission as it
					// is built. The outer local is changed by the |= lines, so the inner class
					// could not read it directly.
					int permission;
					HTTP.OnConnectedListener setPermission(int permission) {
						this.permission = permission;
						return this;
					}
					@Override
					public void processStream(InputStream in) {
						try {
							String resp = HTTP.getInputContent(in);
							Log.d("GaldeLinActivaty", resp);
							JSONObject jo = new JSONObject(resp);
							// An "error" key means the server refused; its text is shown as a
							// warning, and the dialog stays open.
							if (jo.has("error")) {
								Dialogs.showWarningOnUIThread(activity, jo.getString("error"));
							} else {
								// The new Permission takes the user_id from the reply and the name
								// as typed, with no session id for that user.
								final Permission perm = new Permission(new User(jo.getLong("user_id"), username, null), permission);
								// The listener call and dismiss are posted to the UI thread,
								// because processStream runs on the request thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onAddedPermission(perm);
										}
										dismiss();
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.setPermission(permission));
			}
		});
		return rootView;
	}
}
