package com.cylavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.JavascriptInterface;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 17: the web home, a launcher entry, loads the server's page and its script bridge opens a
 * board, which loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHomeTest {

	@Test
	public void webHomeLoadsThePageAndItsBridgeOpensTheBoard() throws Exception {
		StubServer.ensureStarted();
		User owner = StubServer.register();
		long id = BoardActivityTest.createBoard(owner, 1);
		BoardActivityTest.stroke(BoardActivityTest.open(owner, id, owner.userId), 50, 50);
		BoardActivityTest.waitRecords(owner, id, owner.userId + " SHAPE;");
		User.current = null; // the web home starts a new process

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String entries = "";
		for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0))
			entries += ri.activityInfo.name + ";";
		assertTrue(entries, entries.contains(HomeActivity.class.getName() + ";") && entries.contains(HomeActivity2.class.getName()));

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
		assertEquals(HomeActivity.serverURL, shadowOf(activity.homeView).getLastLoadedUrl());
		assertTrue(HomeActivity.serverURL.startsWith("http://" + GaldeLinActivity.hostName + "/"));

		// A link the page follows stays in the view.
		String next = HomeActivity.serverURL + "?page=2";
		assertTrue(shadowOf(activity.homeView).getWebViewClient().shouldOverrideUrlLoading(activity.homeView, next));
		assertEquals(next, shadowOf(activity.homeView).getLastLoadedUrl());

		WebAppInterface bridge = (WebAppInterface) shadowOf(activity.homeView).getJavascriptInterface("Android");
		// A WebView lets the page reach only methods marked for scripts.
		for (String name : new String[] { "showToast", "setSession", "switchBoard" }) {
			for (java.lang.reflect.Method m : WebAppInterface.class.getMethods()) {
				if (m.getName().equals(name))
					assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
			}
		}
		bridge.showToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// No script runs here: the page's own calls are made with what it passes.
		String page = new String(new URL(HomeActivity.serverURL).openStream().readAllBytes(), "UTF-8");
		bridge.setSession(page.replaceAll("(?s).*Android\\.setSession\\('([^']*)'\\).*", "$1"));
		assertTrue(User.current.getUserId() < 0);
		assertEquals(User.current.getSessionId(), activity.session_id);
		assertTrue(page.contains("Android.switchBoard(" + id + "," + owner.userId + ",0)"));
		bridge.switchBoard((int) id, (int) owner.userId, 0);

		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(GaldeLinActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(id, board.getExtras().getLong("board_id"));
		assertEquals(owner.userId, board.getExtras().getLong("owner_id"));
		assertFalse(board.getExtras().getBoolean("drawable"));
		assertEquals(activity.session_id, board.getStringExtra("session_id"));
		GaldeLinActivity a = Robolectric.buildActivity(GaldeLinActivity.class, board).setup().get();
		StubServer.waitFor(() -> a.board != null && !a.firstLoad && !BoardActivityTest.loading(a).isShowing());
		assertEquals(owner.userId, BoardActivityTest.shapes(a).get(0).owner_id);
	}
}
