/*
 * A Dialog that only passes its context to the base constructor.
 */
package com.cylavio.client;

import android.app.Dialog;
import android.content.Context;

public class ViewerListDlg extends Dialog {

	public ViewerListDlg(Context context) {
		super(context);
	}

}
