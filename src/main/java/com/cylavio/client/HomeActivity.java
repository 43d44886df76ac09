/*
 * Activity that shows the server's main page in a HomeView with JavaScript on and single-window
 * mode. switchToBoard opens GaldeLinActivity with the board, owner, drawable flag and current
 * session id, and every resume asks the page to run its refreshPage function.
 */
package com.cylavio.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

public class HomeActivity extends Activity  {
	public String session_id;
	HomeView homeView;
	
	/**
	 * Static, so the latest saved bundle is shared by all instances of this activity.
	 */
	static Bundle savedInstanceState;
	/**
	 * Built once at class load from GaldeLinActivity's static host and path.
	 */
	static String serverURL = "http://" + GaldeLinActivity.hostName + "/" + GaldeLinActivity.serverPath + "/main.php";
	@Override
    public void onCreate(Bundle _savedInstanceState) {
		savedInstanceState = _savedInstanceState;
		super.onCreate(savedInstanceState);
		
		// set main view
		homeView = new HomeView(this);
		if ( homeView == null ) {
			System.out.print("Error to create HomeView");
			finish();
			return;
		}
		WebSettings webSettings = homeView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		
		homeView.loadUrl(serverURL);
		
		setContentView(homeView);
	}
	
	public void switchToBoard(int board_id, int owner_id, int drawable) {
		Intent intent = new Intent(this, GaldeLinActivity.class);
		Bundle b = new Bundle();
		// The int ids are stored as longs, so the receiver must read them with getLong.
		b.putLong("board_id", board_id);
		b.putLong("owner_id", owner_id);
		// Any nonzero value means the board can be drawn on.
		b.putBoolean("drawable", drawable != 0);
		b.putString("session_id", session_id);
		intent.putExtras(b);
		
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		homeView.loadUrl("javascript:refreshPage()");
		super.onResume();
	}
}
