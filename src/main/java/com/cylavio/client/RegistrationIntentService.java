package com.cylavio.client;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Gets this device's push token and sends it to the server for the current session. Whether the
 * server took it is kept under SENT_TOKEN_TO_SERVER, and REGISTRATION_COMPLETE is broadcast at
 * the end either way.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	/**
	 * Set by the request's listener on the request thread and read after join().
	 */
	volatile boolean sent = false;

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
			Log.i(TAG, "GCM Registration Token: " + token);

			String session_id = User.current != null ? User.current.getSessionId()
					: sharedPreferences.getString("session_id", "");
			sent = false;
			HTTP.ReqThread t = HTTP.request(String.format("controller=login&action=set_push_token&token=%s&_sessionid=%s",
					URLEncoder.encode(token, "UTF-8"), session_id), new HTTP.OnConnectedListener() {
				@Override
				public void processStream(InputStream in) {
					try {
						String resp = HTTP.getInputContent(in);
						Log.d(TAG, resp);
						sent = resp.trim().equals("true");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			t.join();
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).commit();
		} catch (IOException e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).commit();
		} catch (InterruptedException e) {
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).commit();
		}
		Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
