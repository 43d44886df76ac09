/*
 * A dialog with a text field that passes the typed text to a listener when the connect button is
 * pressed, then closes. The cancel button cancels it instead. Every constructor runs init, so the
 * layout and both button handlers are set whatever theme or cancel options are given.
 */
package com.cylavio.client;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.galdelin.client.R;

public class ServerDialog extends Dialog {
	private OnConnectListener onConnectListener;

	public ServerDialog(Context context) {
		super(context);
		init();
	}

	public ServerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}
	
	public ServerDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	void init() {
		setContentView(R.layout.server_dialog);
		
		View btnConnect = findViewById(R.id.button_Revert);
		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText tv = (EditText) findViewById(R.id.editText_name);
				Editable txt = tv.getText();
				// A listener must be set through setOnConnectListener before this button is
				// pressed.
				onConnectListener.OnConnect(txt.toString());
				dismiss();
			}
		});
		
		View btnCancel = findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, unlike dismiss, also fires any cancel listener passed to the
				// constructor.
				cancel();
			}
		});
		
	}

	public OnConnectListener getOnConnectListener() {
		return this.onConnectListener;
	}

	public void setOnConnectListener(OnConnectListener onConnectListener) {
		this.onConnectListener = onConnectListener;
	}

	public interface OnConnectListener {
		public void OnConnect(String name);
	}
}
