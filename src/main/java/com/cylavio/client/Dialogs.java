package com.cylavio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.galdelin.client.R;

/**
 * Alerts with one OK button, titled warning or notice.
 */
public class Dialogs {

	public static void ShowWarning(Activity activity, String message) {
		show(activity, R.string.warning, message);
	}

	public static void ShowNotice(Context context, String message) {
		show(context, R.string.notice, message);
	}

	/**
	 * For callers on a network thread: the warning is shown from the activity's UI thread.
	 */
	public static void showWarningOnUIThread(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShowWarning(activity, message);
			}
		});
	}

	private static void show(Context context, int title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(title))
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
}
