/*
 * Shows the login screen and wires its buttons: anonymous try-now login, name and password login,
 * and the registration and forgot-password dialogs. Each login clears User.current and sends an
 * HTTP request. On a complete JSON reply it sets a new User and posts MsgType_LoggedIn to the host
 * activity's handler. Server errors appear as a warning dialog run on the UI thread. The host
 * activity must be a HomeActivity2, because it is cast to that type throughout.
 */
package com.cylavio.client;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    public static final String ARG_MENU_POSITION = "planet_number";

    public LoginFragment() {
            // Empty constructor required for fragment subclasses
    }

    /**
     * getArguments() is dereferenced, so the fragment must be created with an arguments bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.login, container, false);
            getArguments().getInt(ARG_MENU_POSITION);
            HomeActivity2 homeActivity = (HomeActivity2)getActivity();
            // When the current user has a negative id, the try-now button and title are hidden and
            // the notice is shown. Otherwise the layout's own visibility stands.
            if (User.current != null && User.current.getUserId() < 0) {
            	rootView.findViewById(R.id.button_tryNow).setVisibility(View.GONE);
            	rootView.findViewById(R.id.textView_title).setVisibility(View.GONE);
            	rootView.findViewById(R.id.textView_notice).setVisibility(View.VISIBLE);
            }
            	// The listener is attached even when the button is hidden.
            	rootView.findViewById(R.id.button_tryNow)
            			.setOnClickListener(onTryNowClicked);
            rootView.findViewById(R.id.button_ok)
        			.setOnClickListener(onLoginClicked);
            rootView.findViewById(R.id.button_register)
    			.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removing an existing dialog with the same tag keeps two copies from
						// stacking. addToBackStack lets Back undo the transaction.
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction ft = fragmentManager.beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag("registration");
						if (prev != null)
					        ft.remove(prev);
					    ft.addToBackStack(null);
						new HomeActivity2.RegistrationDialogFragment().show(ft, "registration");
						
					}});
            rootView.findViewById(R.id.button_forgotPassword)
			.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction ft = fragmentManager.beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag("forgot_password");
						if (prev != null)
					        ft.remove(prev);
					    ft.addToBackStack(null);
						new HomeActivity2.ForgotPasswordDialogFragment().show(ft, "forgot_password");
						
					}});
            return rootView;
    }
    /**
     * User.current is cleared before the request, so it is only set again when a complete response
     * arrives. Success posts MsgType_LoggedIn to the handler. The activity must be a HomeActivity2.
     */
    public static void tryNow(final Activity activity) {
    	User.current = null;
		// If session_id, user_id or username is missing, getString or getLong throws
		// JSONException. The error is logged, User.current stays null and no message is posted.
		HTTP.request("controller=login&action=anonymous", new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				try {
					String rep = HTTP.getInputContent(in);
					JSONObject data = new JSONObject(rep);
					String sessionId = data.getString("session_id");
					Long userId = data.getLong("user_id");
					String username = data.getString("username");
					if (sessionId != null && userId != null && username != null) {
						User.current = new User(userId, username, sessionId);
						Message msg = new Message();
						msg.what = HomeActivity2.MsgType_LoggedIn;
						((HomeActivity2)activity).hdl.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
    View.OnClickListener onTryNowClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tryNow(getActivity());
			
		}
    };
    View.OnClickListener onLoginClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User.current = null;
			// The name field fills username and the description field fills pwd, URL-encoded as
			// registration does.
			String prms = String.format("controller=login&action=login&username=%s&pwd=%s",
				HomeActivity2.urlEncode(((EditText) getView().findViewById(R.id.editText_name)).getText().toString()),
				HomeActivity2.urlEncode(((EditText) getView().findViewById(R.id.editText_description)).getText().toString()));
			((HomeActivity2)getActivity()).progDialog.show();
			// The progress dialog is dismissed as soon as the response stream arrives, before it
			// is parsed, so a parse failure still closes it.
			HTTP.request(prms, new HTTP.OnConnectedListener() {

				@Override
				public void processStream(InputStream in) {
					((HomeActivity2)getActivity()).progDialog.dismiss();
					ParseLoginResponse((HomeActivity2)getActivity(), in);
					
				}
				
			});			
		}
    };
    /**
     * Returns false when the reply has an "error" key, which shows that text as a warning, or when
     * reading or JSON parsing fails. Returns true once all required keys are read. email_confirmed
     * counts as true only when it equals exactly 1. invitation_count is optional and updates the
     * activity only when present. Example: {"error":"bad password"} shows the warning and returns
     * false, leaving User.current null.
     */
    static boolean ParseLoginResponse(HomeActivity2 activity, InputStream in) {
		try {
			final JSONObject data;
			String rep = HTTP.getInputContent(in);
			data = new JSONObject(rep);
			if (data.has("error")) {
				// The Runnable keeps the activity in its own field through setActivity, which
				// returns the Runnable itself so it can be passed inline. The final data object is
				// captured for reading the message.
				activity.runOnUiThread(new Runnable() {
					Activity activity;
					Runnable setActivity(Activity activity) {
						this.activity = activity;
						return this;
					}
					@Override
					public void run() {
						try {
							Dialogs.ShowWarning(activity, data.getString("error"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	
				}.setActivity(activity));
				return false;
			}
			String sessionId = data.getString("session_id");
			Long userId = data.getLong("user_id");
			String username = data.getString("username");
			String email = data.getString("email");
			boolean emailConfirmed = data.getInt("email_confirmed") == 1;
			int permissions = data.getInt("permissions");
			if (sessionId != null && userId != null && username != null && email != null) {
				User.current = new User(userId, username, sessionId, email, emailConfirmed, permissions);
				if (data.has("invitation_count"))
					activity.invitationCount = data.getInt("invitation_count");
				Message msg = new Message();
				msg.what = HomeActivity2.MsgType_LoggedIn;
				activity.hdl.sendMessage(msg);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }
}
