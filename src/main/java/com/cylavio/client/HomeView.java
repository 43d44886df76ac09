/*
 * WebView that routes page navigation through MyWebViewClient and exposes a WebAppInterface to
 * page scripts under the name Android.
 */
package com.cylavio.client;

import android.content.Context;
import android.webkit.WebView;

public class HomeView extends WebView {

	public HomeView(Context context) {
		super(context);
		this.setWebViewClient(new MyWebViewClient(context));
		this.addJavascriptInterface(new WebAppInterface(context), "Android");

	}

}
