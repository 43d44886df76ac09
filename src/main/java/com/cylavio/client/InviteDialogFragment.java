/*
 * Dialog for inviting someone to the current board by username or by email address. The spinner
 * decides which text field is shown and which one is sent; OK builds a permission bitmask from the
 * checkboxes, rejects empty input, and sends an invite request using the board and session ids of
 * the hosting activity, which must be a GaldeLinActivity. A true result shows a notice and closes
 * the dialog, while an error field in the reply shows a warning and leaves it open.
 */
package com.cylavio.client;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.invite_title);
		View rootView = inflater.inflate(R.layout.invite_dialog, container, false);
		// Hidden at start to match spinner position 0, which is username.
		rootView.findViewById(R.id.editText_inviteEmail).setVisibility(View.GONE);
		Spinner spinner = (Spinner)rootView.findViewById(R.id.spinner_inviteType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 selects username; any other position selects email.
				if ( position == 0 ) {
					view.getRootView().findViewById(R.id.editText_inviteUsername).setVisibility(View.VISIBLE);
					view.getRootView().findViewById(R.id.editText_inviteEmail).setVisibility(View.GONE);
				}
				else {
					view.getRootView().findViewById(R.id.editText_inviteUsername).setVisibility(View.GONE);
					view.getRootView().findViewById(R.id.editText_inviteEmail).setVisibility(View.VISIBLE);
				}
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rootView.findViewById(R.id.button_inviteOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final GaldeLinActivity activity = (GaldeLinActivity)getActivity();
				final View rootView = v.getRootView();
				final Spinner spinner = (Spinner)rootView.findViewById(R.id.spinner_inviteType);
				int permission = 0;
				// Read permission is always granted; checked boxes add bits, e.g. write and export
				// give Read|Write|Export.
				permission |= Permission.Permission_Read;	// now draw decided as default
				permission |= ((CheckBox)(rootView.findViewById(R.id.checkBox_inviteWrite))).isChecked() ? Permission.Permission_Write : 0;
				permission |= ((CheckBox)(rootView.findViewById(R.id.checkBox_inviteReplay))).isChecked() ? Permission.Permission_Play : 0;
				permission |= ((CheckBox)(rootView.findViewById(R.id.checkBox_inviteExport))).isChecked() ? Permission.Permission_Export : 0;
				// Reads the field that matches the current spinner selection.
				String str = ((EditText)v.getRootView().findViewById( spinner.getSelectedItemPosition() == 0 ? 
						R.id.editText_inviteUsername : R.id.editText_inviteEmail)).getText().toString();
				// Empty input is rejected here, before any request is sent.
				if ( str.isEmpty() ) {
					Dialogs.ShowNotice(activity, "TextBox cannot be empty!");
					return;
				}
				// submit
				String prms = String.format("controller=board&action=invite&board_id=%d&%s=%s&permission=%d&_sessionid=%s", 
						activity.board_id, 
						spinner.getSelectedItemPosition() == 0 ? "username" : "email_address",
						HomeActivity2.urlEncode(((EditText)v.getRootView().findViewById( spinner.getSelectedItemPosition() == 0 ? 
								R.id.editText_inviteUsername : R.id.editText_inviteEmail)).getText().toString()),
								permission,
						activity.session_id);
				// The query names the field username or email_address to match the spinner and
				// URL-encodes the typed value.
				HTTP.request(prms, new HTTP.OnConnectedListener() {
					@Override
					public void processStream(InputStream strm) {
						try {
							String result = HTTP.getInputContent(strm);
							Log.d("GaldeLinActivaty", result);
							JSONObject json = new JSONObject(result);
							// Success needs a result field that is true; a reply with neither
							// result nor error is ignored silently.
							if ( json.has("result") && json.getBoolean("result") ) {
								// UI work is posted through runOnUiThread so it runs on the main
								// thread whichever thread delivers the reply.
								activity.runOnUiThread( new Runnable() {
									@Override
									public void run() {
										Dialogs.ShowNotice(activity, "User Invited!");
										dismiss();
									}								
								});
							}
							else if ( json.has("error") ) {
								activity.runOnUiThread( new Runnable() {
									// setError returns this so the Runnable can carry the message
									// inline; the string is read from the JSON before posting.
									Runnable setError(String err) { error = err; return this; }
									String error;
									@Override
									public void run() {
										Dialogs.ShowWarning(activity, error);
									}
								}.setError(json.getString("error")));
							}
						} catch (IOException e) {
							// Read and parse failures are only printed, and the dialog stays open.
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				});
			}
			
		});
		
		return rootView;
	}

}
