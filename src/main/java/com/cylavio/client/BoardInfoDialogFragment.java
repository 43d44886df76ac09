/*
 * Fills the board info layout from the Board given by setBoard and the mask given by
 * setMyPermission, after setting the dialog title. Name, description and owner go into text views.
 * Each of the two rows of four checkboxes shows one bit of a permission mask: the board's rights
 * for everyone, then the caller's own.
 */
package com.cylavio.client;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdelin.client.R;

/**
 * Shows a board's name, description, owner, its rights for everyone and my own rights.
 * setBoard must be called before the dialog is shown.
 */
public class BoardInfoDialogFragment extends DialogFragment {
	Board board;
	/**
	 * A permission bit mask. It stays 0 if setMyPermission is never called, which leaves every box
	 * in the "my" row unchecked.
	 */
	int myPermission;

	void setBoard(Board board) {
		this.board = board;
	}

	void setMyPermission(int permission) {
		myPermission = permission;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.board_info);
		View rootView = inflater.inflate(R.layout.board_info_dialog, container, false);
		((TextView) rootView.findViewById(R.id.textView_infoBoardName)).setText(board.name);
		((TextView) rootView.findViewById(R.id.textView_infoDescription)).setText(board.description);
		((TextView) rootView.findViewById(R.id.textView_owner)).setText(board.ownerName);

		// A box is checked when its bit is set in the mask. For example, a default of
		// Permission_Read | Permission_Play checks read and replay and leaves write and export
		// clear. Bits outside the four are ignored.
		int pub = board.default_permission;
		((CheckBox) rootView.findViewById(R.id.checkBox_infoPubRead)).setChecked((pub & Permission.Permission_Read) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoPubWrite)).setChecked((pub & Permission.Permission_Write) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoPubReplay)).setChecked((pub & Permission.Permission_Play) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoPubExport)).setChecked((pub & Permission.Permission_Export) > 0);

		((CheckBox) rootView.findViewById(R.id.checkBox_infoMyRead)).setChecked((myPermission & Permission.Permission_Read) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoMyWrite)).setChecked((myPermission & Permission.Permission_Write) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoMyReplay)).setChecked((myPermission & Permission.Permission_Play) > 0);
		((CheckBox) rootView.findViewById(R.id.checkBox_infoMyExport)).setChecked((myPermission & Permission.Permission_Export) > 0);
		return rootView;
	}
}
