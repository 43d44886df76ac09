/*
 * Turns each incoming GCM message into a system notification titled "New Comment" that shows the
 * payload's message text. Tapping the notification opens HomeActivity2 with the payload's board id
 * as the "to_board_id" extra. The sender is logged, and topic messages reach the same notification
 * path as any other.
 */
package com.cylavio.client;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.galdelin.client.R;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        	
        }
        sendNotification(data);
    }
    private void sendNotification(Bundle data) {
    	String message = data.getString("message");
		// board_id must be present and numeric. A missing or non-numeric value makes parseInt
		// throw NumberFormatException.
		int boardId = Integer.parseInt(data.getString("board_id"));
        Intent intent = new Intent(this, HomeActivity2.class);
        // CLEAR_TOP reuses a HomeActivity2 already in the task and finishes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("to_board_id", boardId);
        // With a fixed request code, FLAG_UPDATE_CURRENT makes each new notification replace the
        // extras of the pending intent. FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("New Comment")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new notification replaces the one shown before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
