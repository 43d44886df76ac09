package com.cylavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 17: the web home loads the server's page and its script bridge opens a board.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHomeTest {

	@Test
	public void webHomeLoadsThePageAndItsBridgeOpensTheBoard() throws Exception {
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
		bridge.setSession("{\"session_id\":\"7_abc\"}");
		bridge.switchBoard(12, 7, 1);

		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(GaldeLinActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(12L, board.getExtras().getLong("board_id"));
		assertEquals(7L, board.getExtras().getLong("owner_id"));
		assertTrue(board.getExtras().getBoolean("drawable"));
		assertEquals("7_abc", board.getStringExtra("session_id"));
	}
}
