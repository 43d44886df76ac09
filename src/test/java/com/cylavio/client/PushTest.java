/*
 * Covers push: a GCM message produces notification 0 whose saved intent reopens HomeActivity2, and
 * that screen starts GaldeLinActivity for the board in the message once per tap. The board opens
 * with a user already in memory, after a cold start where the saved session must be restored
 * first, and for the latest of two messages. A second test runs the token registration service
 * directly and checks, through a local broadcast, the preferences and the stub server, that the
 * token reached the server.
 */
package com.cylavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galdelin.client.R;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 15 and 16: the push message's notification opens the board; the registration service
 * hands the token to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushMessageNotificationOpensTheBoard() throws Exception {
		// Both tests need the stub server and a registered user as the current one.
		StubServer.ensureStarted();
		User.current = StubServer.register();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.putExtra("from", "1234");
		gcm.putExtra("message", "Nice drawing!");
		// The board id is sent as a string, as the message's extras carry text.
		gcm.putExtra("board_id", "42");
		// startCommand hands the RECEIVE intent to the listener service as the system would.
		Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);

		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with id 0.
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull(n);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("Nice drawing!", shadowOf(n).getContentText().toString());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity2.class.getName(), tap.getComponent().getClassName());
		// Starting HomeActivity2 with the notification's intent should start the board screen at
		// once, since a user is in memory.
		ActivityController<HomeActivity2> home = Robolectric.buildActivity(HomeActivity2.class, tap).setup();
		Intent board = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(GaldeLinActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(42L, board.getLongExtra("board_id", 0));
		assertEquals(User.current.getSessionId(), board.getStringExtra("session_id"));
		// After recreation no second board screen is started.
		home.recreate(); // turning the screen opens the board no second time
		assertNull(shadowOf(home.get()).getNextStartedActivity());

		// A cold start: no user in memory; the board opens once the saved session is restored.
		String session = User.current.getSessionId();
		// The session is stored where the home screen looks for it at start.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("session_id", session).commit();
		User.current = null;
		HomeActivity2 cold;
		// setup runs while this thread holds the server object's monitor, so any server work that
		// locks the same object waits until setup returns.
		synchronized (StubServer.server) { // the session is restored after the screen is up
			cold = Robolectric.buildActivity(HomeActivity2.class, tap).setup().get();
		}
		// The board screen starts only after the session is restored, so it is polled for.
		StubServer.waitFor(() -> shadowOf(cold).peekNextStartedActivity() != null);
		board = shadowOf(cold).getNextStartedActivity();
		assertEquals(42L, board.getLongExtra("board_id", 0));
		assertEquals(session, board.getStringExtra("session_id"));

		// A second message, for another board, before the first is tapped: its tap opens that board.
		gcm.putExtra("board_id", "43");
		// Posting again under id 0 replaces the first notification.
		Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);
		tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		// The new saved intent carries the board as the int extra to_board_id, now 43.
		assertEquals(43, tap.getIntExtra("to_board_id", 0));
	}

	/**
	 * The service's work is run synchronously by calling onHandleIntent directly.
	 */
	@Test
	public void registrationSendsTheTokenToTheServer() throws Exception {
		StubServer.ensureStarted();
		User.current = StubServer.register();
		Context context = RuntimeEnvironment.getApplication();
		final AtomicBoolean complete = new AtomicBoolean();
		// The service reports completion by a local broadcast; the flag lets waitFor see it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				complete.set(true);
			}
		}, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

		Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().get()
				.onHandleIntent(new Intent());

		StubServer.waitFor(() -> complete.get());
		// The service also records in the preferences that the token was sent.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
		// Gets the token for the app's sender id, to compare with what the server stored for this
		// user.
		String token = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_defaultSenderId), "GCM", null);
		assertEquals(token, StubServer.server.pushTokenOf(User.current.getUserId()));
	}
}
