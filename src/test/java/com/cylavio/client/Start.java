package com.cylavio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.galdelin.client.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, which plays the host: runs the stub server, launches
 * HomeActivity2 as the launcher does, runs the service it starts, waits for the network, writes a
 * screenshot to target/home.png and prints the title and the drawer's entries. Not part of the
 * test run:
 * mvn test -Dtest=Start
 * With -Dstart.activity=HomeActivity it launches the web home's launcher entry instead, prints
 * the URL its view loaded and writes target/web_home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer.ensureStarted();
		String name = System.getProperty("start.activity", "HomeActivity2");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.galdelin.client", "com.cylavio.client." + name);
		if (name.equals("HomeActivity")) {
			ActivityController<HomeActivity> web = Robolectric.buildActivity(HomeActivity.class, launch).create();
			System.out.println("Loaded: " + web.get().homeView.getUrl());
			screenshot(web.start().postCreate(null).resume().visible().get(), "target/web_home.png");
			return;
		}
		final HomeActivity2 activity = Robolectric.buildActivity(HomeActivity2.class, launch).setup().get();
		final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		StubServer.waitFor(() -> drawer.getAdapter().getCount() > 4 && activity.getFragmentManager()
				.findFragmentById(R.id.content_frame) != null);
		// The host runs the service the activity started: the push registration.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		StubServer.waitFor(() -> prefs.contains(QuickstartPreferences.SENT_TOKEN_TO_SERVER));
		Thread.sleep(1000);
		StubServer.waitFor(() -> true);
		screenshot(activity, "target/home.png");

		System.out.println("Title: " + activity.getActionBar().getTitle());
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			System.out.println("Drawer: " + ((HomeActivity2.DrawerItem) drawer.getAdapter().getItem(i)).text);
		}
		System.out.println("Push token sent: " + prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
	}

	static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File(path);
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
