/*
 * Dialog for choosing a save location: it starts at pathStr, or at external storage if that path
 * is missing, lists readable subdirectories plus a parent entry, and reloads the list when a
 * directory is tapped. OK joins the typed filename to the directory being shown and hands the full
 * path to the pick listener. currentPath always holds the directory on screen, and loadFileList
 * needs rootView and fileListView, so it runs only after onCreateView has inflated the layout.
 * Callers set the path, title and listener before showing the dialog.
 */
package com.cylavio.client;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.client.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileDialogFragment extends DialogFragment {
	/**
	 * List entry that maps to the parent of currentPath rather than a child.
	 */
	private static final String PARENT_DIR = "..";
	private String[] fileList;
	private File currentPath;
	private boolean selectDirectoryOption;
	/**
	 * The listing filter compares this against lowercased names, so it only matches when it is
	 * lowercase.
	 */
	private String fileEndsWith;
	ListView fileListView;
	String title;
	
	String pathStr = "";
	public void setPath(String path) {
		pathStr = path;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(title);
		
		File path = new File(pathStr);
		
		rootView = inflater.inflate(R.layout.file_dialog, container, false);
		
		// Falling back also rewrites pathStr, so reopening the dialog starts from the directory
		// actually shown.
		if (!path.exists()) {
			path = Environment.getExternalStorageDirectory();
			pathStr = path.getAbsolutePath();
		}
		
		////// Load File list listView 
		fileListView = (ListView)rootView.findViewById(R.id.listView_fileList);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes fileList, the same array given to the adapter, so rows and
				// names line up.
				String fileChosen = fileList[position];
				File chosenFile = getChosenFile(fileChosen);
				// Tapping a plain file does nothing; only directories navigate.
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);
				}
			}
		});

		rootView.findViewById(R.id.button_fileDialog_OK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String filename = ((EditText)rootView.findViewById(R.id.editText_width)).getText().toString();
				if (filename.length() == 0) {
					Dialogs.ShowNotice(getActivity(), getActivity().getResources().getString(R.string.filename_empty));
				}
				else {
					if (pickListener != null) {
						// For example, a currentPath of /sdcard/Docs and the name a.png give
						// /sdcard/Docs/a.png.
						pickListener.OnPickFile(currentPath.getAbsolutePath() + File.separator + filename);
					}
					// Dismissal happens only for a non-empty name; an empty name shows a notice
					// and keeps the dialog open.
					FileDialogFragment.this.dismiss();
				}
			}
		});

		loadFileList(path);
		
		return rootView;

	}
	
	private File getChosenFile(String fileChosen) {
		// The ".." entry is only listed when a parent exists, so this does not return null for a
		// listed entry.
		if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
		else return new File(currentPath, fileChosen);
	}
	
	private void loadFileList(File path) {
		this.currentPath = path;
		((TextView)rootView.findViewById(R.id.textView_filePath)).setText(path.getAbsolutePath());

		List<String> names = new ArrayList<String>();
		// A path that does not exist produces an empty list with no parent entry.
		if (path.exists()) {
			if (path.getParentFile() != null) names.add(PARENT_DIR);
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					if (!sel.canRead()) return false;
					// Unreadable entries are dropped; in directory mode only directories pass,
					// otherwise names with the suffix and all directories pass.
					if (selectDirectoryOption) return sel.isDirectory();
					else {
						boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
						return  endsWith || sel.isDirectory();
					}
				}
			};
			File[] files = path.listFiles(filter);
			// listFiles returns null when the directory cannot be read
			if (files != null) {
				for (File file : files) {
					// Only directories are added, so plain files that passed the filter still do
					// not appear.
					if (file.isDirectory()) {
						names.add(file.getName());
					}
				}
			}
		}
		// String order puts ".." ahead of names starting with letters or digits.
		Collections.sort(names);
		fileList = names.toArray(new String[]{});

		fileListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.text_list_item, fileList));
	}

	public void setTitle(String title) {
		this.title = title;
		// The dialog exists only once shown; before that, onCreateView applies the stored title.
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}
	}
	
	public interface OnPickFileListener {
		public void OnPickFile(String filePath);
	}
	OnPickFileListener pickListener;
	public void setOnPickFileListener(OnPickFileListener listener) {
		pickListener = listener;
	}
	
	View rootView;
}
