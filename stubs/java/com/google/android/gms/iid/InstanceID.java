// Stand-in for Google Play services' instance id (not served by any registry here): the push
// token is a random one made on the device and kept in the app's SharedPreferences, so it stays
// the same across calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	Context context;

	InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
