/*
 * Lets the user rate the current board. On creation it asks the server for the user's existing
 * rating and shows it, and a change the user makes on the star bar sends the new rating. A
 * progress dialog covers each request, and a successful rating closes the dialog and shows a
 * toast. The Handler applies the loaded rating and shows the progress dialog on the thread that
 * built the fragment.
 */
package com.cylavio.client;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDialogFragment extends DialogFragment {
	View rootView;
	/**
	 * Sets the fetched rating on the bar; msg.obj is a boxed Float.
	 */
	private static final int Msg_UpdateRate = 1;
	/**
	 * Shows the progress dialog.
	 */
	private static final int Msg_ShowProgressDialog = 2;
	/**
	 * Set in onCreateView; it supplies board_id, session_id and progDialog for every request.
	 */
	GaldeLinActivity activity;
	
	Handler hdl = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_UpdateRate:
				RatingBar rb = (RatingBar) rootView.findViewById(R.id.ratingBar_board);
				rb.setRating((Float)msg.obj);
				break;
			case Msg_ShowProgressDialog:
				((GaldeLinActivity)getActivity()).progDialog.show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.rate);
		activity = (GaldeLinActivity) getActivity();
		rootView = inflater.inflate(R.layout.rate_dialog, container, false);
		RatingBar rb = (RatingBar) rootView.findViewById(R.id.ratingBar_board);

		// The progress dialog is shown through the Handler with a 1 ms delay, so it runs on a
		// later pass of the message loop, after onCreateView returns.
		Message msg = new Message();
		msg.what = Msg_ShowProgressDialog;
		hdl.sendMessageDelayed(msg, 1);
		String sUrl = String.format("controller=board&action=get_my_board_rating&board_id=%d&_sessionid=%s", activity.board_id, activity.session_id);
		HTTP.request(sUrl, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				activity.progDialog.dismiss();
				try {
					String resp = HTTP.getInputContent(in);
					Log.d("GaldeLinActivaty", resp);
					JSONObject jo = new JSONObject(resp);
					// An error is shown as a warning; otherwise a result stored as JSON null,
					// which getString reads back as the text "null", leaves the bar unset.
					if (jo.has("error")) {
						Dialogs.showWarningOnUIThread(getActivity(), jo.getString("error"));
					} else if (jo.has("result") && !jo.getString("result").equals("null")) {
						JSONObject jor = jo.getJSONObject("result");
						Message msg = new Message();
						msg.what = Msg_UpdateRate;
						// The double is narrowed to float and boxed to match the (Float) cast in
						// the Handler.
						msg.obj = (float)jor.getDouble("rating");
						hdl.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Ignores changes made in code, such as the Handler setting the loaded rating, so
				// only the user's touch sends a rating.
				if (fromUser) {
					Log.d("GaldeLinActivaty", "rating: "+rating);
					// %f writes six decimals with a point in any locale, so 3.5 is sent as "3.500000".
					String sUrl = String.format(Locale.US, "controller=board&action=rate_board&board_id=%d&rating=%f&_sessionid=%s", activity.board_id, rating, activity.session_id);
					activity.progDialog.show();
					HTTP.request(sUrl, new HTTP.OnConnectedListener() {
						@Override
						public void processStream(InputStream in) {
							activity.progDialog.dismiss();
							try {
								String resp = HTTP.getInputContent(in);
								JSONObject jo = new JSONObject(resp);
								if (jo.has("error")) {
									Dialogs.showWarningOnUIThread(getActivity(), jo.getString("error"));
								} else {
									// On success the dialog is closed and the toast is posted to
									// the UI thread.
									dismiss();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, "Board Rated!", Toast.LENGTH_LONG).show();
										}
									});
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
		return rootView;
	}
}
