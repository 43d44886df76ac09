package com.cylavio.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import boardserver.BoardServer;

/**
 * Starts the stub board server once for the JVM, on the ports the surefire settings point the app
 * at, and waits for the app's network work.
 */
public class StubServer {
	static BoardServer server;

	static synchronized void ensureStarted() throws Exception {
		if (server != null)
			return;
		String host = System.getProperty("server.host");
		BoardServer s = new BoardServer(System.getProperty("server.ip"),
				Integer.parseInt(host.substring(host.indexOf(':') + 1)), 8192);
		try {
			s.start();
		} catch (BindException e) {
			// Already started by a test class loaded in another sandbox.
		}
		server = s;
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * One HTTP call through the app's own HTTP class, waited for; returns the body.
	 */
	static String call(String params) throws Exception {
		final AtomicReference<String> resp = new AtomicReference<String>();
		HTTP.request(params, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				try {
					resp.set(HTTP.getInputContent(in));
				} catch (Exception e) {
					resp.set(e.toString());
				}
			}
		}).join();
		return resp.get();
	}

	/**
	 * Registers a new account with a unique name and returns it as the app would hold it.
	 */
	static User register() throws Exception {
		String name = "u" + System.nanoTime() % 10000000;
		JSONObject jo = new JSONObject(call("controller=login&action=register&username=" + name
				+ "&email=" + name + "@example.org&password=password1"));
		return new User(jo.getLong("user_id"), name, jo.getString("session_id"), name + "@example.org", false, 0);
	}
}
