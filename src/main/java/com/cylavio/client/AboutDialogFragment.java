/*
 * Builds the about dialog from the about layout, sets its title, and fills the version line with
 * the versionName that the package manager holds for this app's own package.
 */
package com.cylavio.client;

import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelin.client.R;

/**
 * Shows the app version; the copyright and author lines come from the layout.
 */
public class AboutDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.action_about);
		View rootView = inflater.inflate(R.layout.about, container, false);
		TextView tvVersion = (TextView) rootView.findViewById(R.id.textView_version);
		try {
			String versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			tvVersion.setText("Version " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return rootView;
	}
}
