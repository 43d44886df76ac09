/*
 * Runs a navigation-drawer home screen. The drawer holds a login or username entry, a home entry,
 * an invitations entry with a badge, a categories heading, and then one entry per category fetched
 * from the server. Picking an entry swaps a fragment into the content frame. At first start the
 * activity fetches categories and tries to restore a stored session id. Network callbacks hand
 * their results to the hdl handler, which rebuilds the menu, selects an entry or opens a board
 * named by the launching intent. User.current, the categories list and menuIndexOffset are shared
 * with the nested dialogs and fragments, which reach them through getActivity().
 */
package com.cylavio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user, categories, selection and invitation count survive recreation only through
 * onSaveInstanceState and onRestoreInstanceState, because onCreate skips the network loads when a
 * bundle is present.
 */
public class HomeActivity2 extends Activity {

    /**
     * Shared with the nested dialog fragments, which show it before each request and dismiss it in
     * the response callback. It is not cancelable, so it stays up until a response arrives.
     */
    ProgressDialog progDialog;
    /**
     * The parameters named savedInstanceState in the methods below shadow this static field, so
     * those methods read their own argument and not this field.
     */
    static Bundle savedInstanceState;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Rebuilt by createMenu, with each index matching a drawer list position; selectItem indexes
	 * it to take the title of the chosen entry.
	 */
	private DrawerItem[] menu;

	private ArrayList<Category> categories = null;
	/**
	 * With the four fixed entries, the first category sits at position 4, so drawer position 6
	 * maps to categories.get(2).
	 */
	int menuIndexOffset = 0; //offset at first category entry
	/**
	 * Stays -1 until an entry is shown; recoverSession replaces -1 with 1 so a restored session
	 * opens on the home entry.
	 */
	int selectedMenuIndex = -1;

	/**
	 * True only when onCreate receives a saved bundle, that is, when the activity is recreated.
	 */
	boolean needReload = false;

	/**
	 * Filled from the session data and shown as the badge on the invitations entry. It is saved
	 * and restored across recreation.
	 */
	int invitationCount = 0;

	/**
	 * The board a push notification names, until it is opened.
	 */
	int pushedBoardId = 0;

	/**
	 * Codes that hdl switches on; the network callbacks send them instead of touching views
	 * themselves.
	 */
	static final int MsgType_RefreshMenu = 1;
	static final int MsgType_LoggedIn = 2;
	static final int MsgType_SelectItem = 3;
	static final int MsgType_OpenPushedBoard = 4;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
	 * main thread, so handleMessage may update views whichever thread sent the message.
	 */
	Handler hdl = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HomeActivity2.MsgType_RefreshMenu:
				refreshMenu();
				break;

			// Stores the session id so that recoverSession can restore it on the next cold start.
			// It then rebuilds the menu so the first entry shows the username, and opens the home
			// entry.
			case HomeActivity2.MsgType_LoggedIn:
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeActivity2.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("session_id", User.current.getSessionId());
				editor.commit();

				refreshMenu();
				selectItem(1); // TopListsFragment
				break;
			// arg1 carries the drawer position to show.
			case HomeActivity2.MsgType_SelectItem:
				selectItem(msg.arg1);
				break;
			case HomeActivity2.MsgType_OpenPushedBoard:
				openPushedBoard();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The first entry depends on User.current: with no user, or a guest whose id is below zero, it
	 * reads as the login label, and otherwise as the username. menuIndexOffset is recorded after
	 * the four fixed entries, before any category is appended. With categories still null, the
	 * menu holds only the fixed entries.
	 */
	private DrawerItem[] createMenu() {
		Vector<DrawerItem> tmp = new Vector<DrawerItem>();
		if (User.current==null || User.current.getUserId() < 0) {
			tmp.add(new DrawerItem( getResources().getString(R.string.login) ));
		}
		else {
			tmp.add(new DrawerItem( User.current.getUsername() ));
		}

		tmp.add(new DrawerItem( getResources().getString(R.string.home) ));
		tmp.add(new DrawerItem( getResources().getString(R.string.invited), invitationCount));
		tmp.add(new DrawerItem( getResources().getString(R.string.categories_menu) ));

		menuIndexOffset = tmp.size();
		if (categories != null) {
			for(Category cat: categories) {
				tmp.add(new DrawerItem(cat.name));
			}
		}

		return tmp.toArray(new DrawerItem[tmp.size()]);
	}

	/**
	 * Replaces the whole adapter, so it also picks up a changed user, category list or invitation
	 * count. It touches the list view, so background callbacks reach it through hdl.
	 */
	void refreshMenu() {
		menu = createMenu();
		mDrawerList.setAdapter( new DrawerAdapter(this, R.layout.drawer_list_item, menu));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        needReload = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        // Both titles start as the activity label. The setTitle call below then changes only
        // mTitle, so the drawer shows the label while open and "Home" while closed.
        mTitle = mDrawerTitle = getTitle();
        setContentView(R.layout.home);

        setTitle("Home");

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// menu is assigned here, before any selectItem call can index it for a title.
		mDrawerList.setAdapter( new DrawerAdapter(this, R.layout.drawer_list_item, menu = createMenu()));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Switches the action bar title between the drawer title and mTitle. invalidateOptionsMenu
		// makes the action bar items be rebuilt for each state.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		//init process dialog
		progDialog = new ProgressDialog(this);
		progDialog.setTitle("Process");
		progDialog.setMessage("Loading Data...");
		progDialog.setCancelable(false);

		// init Login
		if(savedInstanceState==null){
			loadCategories();
			recoverSession();
		}

		// Start the registration service only when Play Services are available.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
    }

	/**
	 * Expects a JSON array of objects with "id" and "name". The list is assigned only after every
	 * element is parsed, so a malformed reply leaves categories as it was (null at first). In that
	 * case the create-board action keeps showing its wait notice. The menu refresh goes through
	 * hdl because views must be touched on the main thread.
	 */
	private void loadCategories() {
		HTTP.request("controller=board&action=get_categories", new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				try {
					String resp = HTTP.getInputContent(in);
					JSONArray ja = new JSONArray(resp);
					ArrayList<Category> tmp = new ArrayList<Category>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						tmp.add(new Category(jo.getInt("id"), jo.getString("name")));
					}
					categories = tmp;
					Message msg = new Message();
					msg.what = MsgType_RefreshMenu;
					hdl.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Position 0 is the account entry, 1 the home lists, 2 invitations, and 3 the categories
	 * heading, which creates no fragment, so tapping it changes nothing. Position 4 and above
	 * shows a category's boards. Without User.current, every position is forced to 0 and
	 * LoginFragment.tryNow runs instead of a fragment swap. A guest gets the login form, and a
	 * registered user gets their account page.
	 */
	private void selectItem(int position) {
		if (User.current == null) position = 0;
		Fragment fragment = null;
		switch(position) {
		case 0:
			if (User.current == null) {
				LoginFragment.tryNow(this);
			}
			else {
				if (User.current.getUserId() < 0) {
					fragment = new LoginFragment();
				}
				else {
					fragment = new UserInfoFragment();
				}
			}
			break;
		case 1:
			fragment = new TopListsFragment();
			break;
			case 2:
				fragment = new InvitationFragment();
				break;
			case 3:
				break;
		default:
			fragment = new BoardListFragment();
			break;
		}

		// The drawer check, title, close and selectedMenuIndex change only when a fragment was
		// built, so the heading and the no-user path keep the previous selection.
		if (fragment != null) {
			Bundle args = new Bundle();
			args.putInt(BoardListFragment.ARG_MENU_POSITION, position);
			fragment.setArguments(args);

			FragmentManager fragmentManager = getFragmentManager();

			// Selections also arrive from hdl messages that can run after the state was saved. A
			// plain commit would throw IllegalStateException there; this variant accepts that the
			// swap may be lost on a later restore.
			fragmentManager.beginTransaction()
			.replace(R.id.content_frame, fragment)
			.commitAllowingStateLoss();

			mDrawerList.setItemChecked(position, true);
			// Takes the title from the drawer text, so position must lie inside the current menu
			// array.
			setTitle( menu[position].text);
			mDrawerLayout.closeDrawer(mDrawerList);

			selectedMenuIndex = position;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
		// An absent or zero "to_board_id" means no board is opened, and so does a recreation, which
		// opened it before. Without User.current yet (a cold start), it opens once recoverSession
		// has restored the saved session.
		pushedBoardId = savedInstanceState == null ? getIntent().getIntExtra("to_board_id", 0) : 0;
		if (User.current != null)
			openPushedBoard();
	}

	/**
	 * Builds a minimal board holding only the id and the current user as owner, so User.current
	 * must be set whenever pushedBoardId is positive. Resetting the id before switching means a
	 * second OpenPushedBoard message, such as the one recoverSession sends, opens nothing.
	 */
	void openPushedBoard() {
		if (pushedBoardId > 0) {
			Board bd = new Board();
			bd.id = pushedBoardId;
			bd.user_id = User.current.getUserId();
			bd.ownerName = User.current.getUsername();
			pushedBoardId = 0;
			switchToBoard(bd);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	/**
	 * Keeps mTitle in step so the drawer toggle restores this title when the drawer closes.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}


	/**
	 * The drawable flag is true only when the board's owner id equals the current user's id; for
	 * example, owner 12 and user 12 give true. Requires a non-null User.current for both that
	 * check and the session id.
	 */
	public void switchToBoard(Board board) {
		Intent intent = new Intent(this, GaldeLinActivity.class);
		Bundle b = new Bundle();
		b.putLong("board_id", board.id);
		b.putLong("owner_id", board.user_id);
		b.putBoolean("drawable", board.user_id == User.current.getUserId());
		b.putString("session_id", User.current.getSessionId());
		intent.putExtras(b);
		this.startActivity(intent);
	}


    /**
     * With no stored id, it shows the login entry at once. Otherwise it asks the server for the
     * session data. A literal "null" reply means the session is gone: the stored id is removed and
     * the user is cleared. A JSON reply rebuilds User.current, and three messages are then queued
     * in order. hdl handles them in that order, so the menu shows the username before selectItem
     * sets the title, and a pushed board opens after the home entry.
     */
    protected void recoverSession() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String session_id = sharedPref.getString("session_id", null);
        if (session_id!=null) {
            HTTP.request("controller=login&action=get_session_data&_sessionid=" + session_id, new HTTP.OnConnectedListener() {
                @Override
                public void processStream(InputStream in) {
                    try {
                        String resp = HTTP.getInputContent(in);
                        if (resp.equals("null")) {
                            Message msg = new Message();
                            msg.what = HomeActivity2.MsgType_SelectItem;
                            msg.arg1 = 0;
                            hdl.sendMessage(msg);

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeActivity2.this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.remove("session_id");
                            editor.commit();

                            // Session already expired
                            User.current = null;
                        } else {
                            JSONObject jo = new JSONObject(resp);
                            // "email", "email_confirmed" and "permissions" are optional. Absent
                            // values give a null email, an unconfirmed email and permissions 0;
                            // the email counts as confirmed only when the value is exactly 1.
                            User.current = new User(
                                    jo.getLong("user_id"),
							jo.getString("username"),
							jo.getString("session_id"),
							jo.has("email") ? jo.getString("email") : null,
							jo.has("email_confirmed") ? jo.getInt("email_confirmed") == 1 : false,
							jo.has("permissions") ? jo.getInt("permissions") : 0);
					// Set before the RefreshMenu message is sent, so the rebuilt menu already
					// carries the badge.
					if (jo.has("invitation_count"))
						invitationCount = jo.getInt("invitation_count");
                            Message refreshMsg = new Message();
                            refreshMsg.what = HomeActivity2.MsgType_RefreshMenu;
                            hdl.sendMessage(refreshMsg);

                            // A selection restored from a saved state is kept; only the initial -1
                            // becomes the home entry.
                            if (selectedMenuIndex == -1) selectedMenuIndex = 1;
                            Message msg = new Message();
                            msg.what = HomeActivity2.MsgType_SelectItem;
                            msg.arg1 = selectedMenuIndex;
                            hdl.sendMessage(msg);
                            hdl.sendEmptyMessage(HomeActivity2.MsgType_OpenPushedBoard);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            selectItem(0);
        }
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	selectItem(position);
        }
    }

    /**
     * The drawer toggle sees the item first and consumes the home button. Creating a board depends
     * on the account: with no user, a notice is shown. A guest is asked to confirm and then opens
     * board id 0 as its owner. A registered user gets the creation dialog, but only once
     * categories are loaded.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The toggle handled the tap; ret stays true to mark the item as consumed.
		if (mDrawerToggle.onOptionsItemSelected(item)){
		}
		else {
	        switch (item.getItemId()) {
	        case R.id.action_createBoard:
	        	if (User.current == null) {
	        		Dialogs.ShowNotice(this, getResources().getString(R.string.no_account));
	        	}
	        	else if (User.current.getUserId() < 0) {
		        	new AlertDialog.Builder(this)
		    		.setTitle(getResources().getString(R.string.notice))
		    		.setMessage(getResources().getString(R.string.create_guest_board_desc))
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Board bd = new Board();
							bd.id = 0;
							bd.user_id = User.current.getUserId();
							bd.ownerName = User.current.getUsername();
							switchToBoard(bd);
						}
					})
		    		.show();
	        	}
	        	else {
		        	// The creation dialog fills its spinner from categories and indexes the list
		        	// for the request, so it cannot work before they load.
		        	if (categories == null) {
		        		Dialogs.ShowNotice(this, getResources().getString(R.string.wait_for_categories));
		        	}
		        	else {
			            FragmentManager fragmentManager = getFragmentManager();
			            FragmentTransaction ft = fragmentManager.beginTransaction();
			        	// Removing any dialog still registered under the same tag keeps a repeated
			        	// tap from stacking two copies.
			        	Fragment prev = getFragmentManager().findFragmentByTag("board_cration");
			            if (prev != null) {
			                ft.remove(prev);
			            }
			            // With the transaction on the back stack, the back key pops it and so
			            // dismisses the dialog.
			            ft.addToBackStack(null);
			        	new HomeActivity2.BoardCreationFragment().show(ft, "board_cration");
		        	}
	        	}
	        	break;

	        case R.id.action_about:
	            FragmentManager fragmentManager = getFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();
	        	Fragment prev = getFragmentManager().findFragmentByTag("about");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
	        	new AboutDialogFragment().show(ft, "about");
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	        }

		}
		return ret;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	/**
	 * Save Instance State Here
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("user", User.current);
        outState.putSerializable("categories", categories);
        outState.putInt("selectedMenuIndex", selectedMenuIndex);
        outState.putInt("invitationCount", invitationCount);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState!=null) {
        	if (savedInstanceState.containsKey("user"))
        		User.current = (User) savedInstanceState.getSerializable("user");
            if(savedInstanceState.containsKey("categories"))
                categories = (ArrayList<Category>) savedInstanceState.getSerializable("categories");
            invitationCount = savedInstanceState.getInt("invitationCount", invitationCount);
        }
        if(savedInstanceState.containsKey("selectedMenuIndex")){
            selectedMenuIndex = savedInstanceState.getInt("selectedMenuIndex");
            refreshMenu();
            selectItem(selectedMenuIndex);
        }
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Recycles convertView when given one. Because of that, the badge must be hidden explicitly
	 * for items without a count; otherwise a reused row would keep another item's number. A count
	 * of 3 shows "3", and 0 or less hides the badge.
	 */
	static class DrawerAdapter extends ArrayAdapter<DrawerItem> {

		public DrawerAdapter(Context context, int resource, DrawerItem[] objects) {
			super(context, resource, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.drawer_list_item, parent, false);
			}
			DrawerItem di = getItem(position);
			TextView menuItem = (TextView)v.findViewById(R.id.textView_drawerItemText);
			TextView badgeView = (TextView)v.findViewById(R.id.textView_badgeCount);
			menuItem.setText(di.text);
			if (di.badgeCount > 0) {
				badgeView.setText(String.format("%d", di.badgeCount));
				badgeView.setVisibility(View.VISIBLE);
			}
			else {
				badgeView.setVisibility(View.GONE);
			}
			return v;
		}

	}

    /**
     * One drawer row: its text and an optional badge count, where 0 means no badge.
     */
    static class DrawerItem {
    	int badgeCount = 0;
    	String text;
    	public DrawerItem(String text){
    		this.text = text;
    		this.badgeCount = 0;
    	}
    	public DrawerItem(String text, int badgeCount){
    		this.text = text;
    		this.badgeCount = badgeCount;
    	}
    }

	/**
	 * A form that creates a board on the server and opens it. The write box can change only while
	 * the read box is checked, and OK is enabled only while the name has non-blank text. On
	 * success it builds a Board from the returned id and switches to it; an "error" reply is shown
	 * as a warning.
	 */
	public static class BoardCreationFragment extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			getDialog().setTitle(R.string.action_createBoard);
			final View rootView = inflater.inflate(R.layout.create_board, container, false);
			CheckBox cbRead = (CheckBox)rootView.findViewById(R.id.checkBox_createRead);
			final CheckBox cbWrite = (CheckBox)rootView.findViewById(R.id.checkBox_createWrite);

			//set enabled flag of cbWrite
			cbRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					cbWrite.setEnabled(isChecked);
				}
			});

	        EditText et = (EditText) rootView.findViewById(R.id.editText_name);
	        et.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					// Trimming makes a name of only spaces, such as "   ", count as empty.
					rootView.findViewById(R.id.button_ok).setEnabled(s.toString().trim().length() > 0);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	        });

	        final Spinner sp = (Spinner)rootView.findViewById(R.id.spinner_category);
	        // ArrayAdapter shows each Category through its toString(). Because the adapter wraps
	        // the host's own categories list, a spinner position indexes that list directly when
	        // the request is built.
	        sp.setAdapter(new ArrayAdapter<Category>(getActivity(), R.layout.text_list_item,
	        		((HomeActivity2)getActivity()).categories));
			rootView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					BoardCreationFragment.this.dismiss();
				}
			});

			rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final Editable name = ((EditText)v.getRootView().findViewById(R.id.editText_name)).getText();
					Editable desc = ((EditText)v.getRootView().findViewById(R.id.editText_description)).getText();
                    // permission bit flags: 1 read, 2 write, 4 replay, 8 export
                    int permission = 0;
                    permission |= ((CheckBox)v.getRootView().findViewById(R.id.checkBox_createRead)).isChecked() ? Permission.Permission_Read : 0;
                    permission |= ((CheckBox)v.getRootView().findViewById(R.id.checkBox_createWrite)).isChecked() ? Permission.Permission_Write : 0;
                    permission |= ((CheckBox)v.getRootView().findViewById(R.id.checkBox_createReplay)).isChecked() ? Permission.Permission_Play : 0;
                    permission |= ((CheckBox)v.getRootView().findViewById(R.id.checkBox_createExport)).isChecked() ? Permission.Permission_Export : 0;
                    // Name and description are URL-encoded, while the permission is the OR of the
                    // checked flags. For example, read plus export gives 1 | 8 = 9.
                    String prms = String.format("controller=board&action=create&name=%s&description=%s&permission=%d&category=%d&_sessionid=%s",
	                		urlEncode(name.toString()), urlEncode(desc.toString()),
						permission,
	                		((HomeActivity2)(BoardCreationFragment.this.getActivity())).categories.get(
	                				((Spinner)v.getRootView().findViewById(R.id.spinner_category)).getSelectedItemPosition()).id,
	                		User.current.getSessionId());
                    ((HomeActivity2)getActivity()).progDialog.show();
	                	// The progress dialog is dismissed as soon as any response arrives, before
	                	// the reply is parsed.
	                	HTTP.request(prms, new HTTP.OnConnectedListener(){
						@Override
						public void processStream(InputStream in) {
							((HomeActivity2)getActivity()).progDialog.dismiss();
							try {
								String resp = HTTP.getInputContent(in);
								JSONObject jo = new JSONObject(resp);
								// An "id" in the reply marks success. "default_permission" is
								// optional and only overrides the board's value when present.
								if (jo.has("id")) {
									Board bd = new Board(jo.getLong("id"), name.toString(), User.current.getUserId(), User.current.getUsername(),
											0, 0);
									if (jo.has("default_permission"))
										bd.default_permission = jo.getInt("default_permission");
                                    ((HomeActivity2)getActivity()).switchToBoard(bd);
                                    BoardCreationFragment.this.dismiss();
								}
								else {
									// A reply with neither "id" nor "error" shows nothing and
									// leaves the dialog open.
									if (jo.has("error")) {
										final String errorStr = jo.getString("error");
                                        // runOnUiThread runs the warning on the main thread,
                                        // whichever thread processStream is called on.
                                        BoardCreationFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
                                                Dialogs.ShowWarning(BoardCreationFragment.this.getActivity(), errorStr);
											}
										});
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
	                });
				}
			});
			return rootView;
		}
	}

	/**
	 * Sends a password reset request for an email address. Addresses shorter than three characters
	 * are rejected locally; "ab" fails and "a@b" passes. A literal "true" reply shows a success
	 * notice and closes the dialog. Any other reply is parsed as JSON, and its "error" text is
	 * shown as a warning.
	 */
	public static class ForgotPasswordDialogFragment extends DialogFragment {

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        getDialog().setTitle(R.string.forgot_password_title);
			final View rootView = inflater.inflate(R.layout.forgot_password, container, false);
			rootView.findViewById(R.id.button_resetPassword).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String email = ((EditText)v.getRootView().findViewById(R.id.editText_emailForReset))
							.getText().toString();
					if (email.length() < 3) {
                        Dialogs.ShowNotice(ForgotPasswordDialogFragment.this.getActivity(), ForgotPasswordDialogFragment.this.getActivity().getResources().getString(R.string.email_validate_error));
					}
					else {
						((HomeActivity2)getActivity()).progDialog.show();
						String prms = String.format("controller=login&action=forgot_password&email=%s",
								urlEncode(email));
						HTTP.request(prms, new HTTP.OnConnectedListener(){
							@Override
							public void processStream(InputStream in) {
								((HomeActivity2)getActivity()).progDialog.dismiss();
								try {
									String resp = HTTP.getInputContent(in);
									if (resp.equals("true")) {
                                        ForgotPasswordDialogFragment.this.getActivity().runOnUiThread(new Runnable() {
					            		    // setActivity stores the activity when the Runnable is
					            		    // posted, so run() still has it after the fragment is
					            		    // dismissed and getActivity() would give null.
					            		    Runnable setActivity(Activity activity) {
					            			this.activity = activity;
					            			return this;
					            		}

											@Override
											public void run() {
												Dialogs.ShowNotice(activity, activity.getResources().getString(R.string.reset_success));
											}
					            		    Activity activity;
					            		}.setActivity(ForgotPasswordDialogFragment.this.getActivity()));
                                        ForgotPasswordDialogFragment.this.dismiss();
									}
									else {
										final JSONObject jo = new JSONObject(resp);
										if (jo.has("error")) {
                                            ForgotPasswordDialogFragment.this.getActivity().runOnUiThread(new Runnable() {
												Runnable setActivity(Activity activity) {
							            			this.activity = activity;
							            			return this;
							            		}

												@Override
												public void run() {
													try {
														Dialogs.ShowWarning(activity, jo.getString("error"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												Activity activity;
                                            }.setActivity(ForgotPasswordDialogFragment.this.getActivity()));
										}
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

	/**
	 * Checks the form in a fixed order: username of 4 to 12 characters, password of at least 8,
	 * matching confirmation, then an email of at least 3 characters. Only the first failure is
	 * shown; for example, "bob" fails the username check before the password is examined. All
	 * three values are URL-encoded into the request.
	 */
	public static class RegistrationDialogFragment extends DialogFragment {

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        getDialog().setTitle(R.string.registration);
			final View rootView = inflater.inflate(R.layout.registration, container, false);
			rootView.findViewById(R.id.button_doRegister).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String username = ((EditText)v.getRootView().findViewById(R.id.editText_username))
							.getText().toString();
					String email = ((EditText)v.getRootView().findViewById(R.id.editText_email))
							.getText().toString();
					String password = ((EditText)v.getRootView().findViewById(R.id.editText_password))
							.getText().toString();
					String confirm_password = ((EditText)v.getRootView().findViewById(R.id.editText_confirmPassword))
							.getText().toString();
					if (username.length() < 4 || username.length() > 12) {
                        Dialogs.ShowNotice(RegistrationDialogFragment.this.getActivity(), RegistrationDialogFragment.this.getActivity().getResources().getString(R.string.username_length_error));
					}
					else if (password.length() < 8) {
                        Dialogs.ShowNotice(RegistrationDialogFragment.this.getActivity(), RegistrationDialogFragment.this.getActivity().getResources().getString(R.string.password_length_error));
					}
					else if (!password.equals(confirm_password)) {
                        Dialogs.ShowNotice(RegistrationDialogFragment.this.getActivity(), RegistrationDialogFragment.this.getActivity().getResources().getString(R.string.password_mismatch));
					}
					else if (email.length() < 3) {
                        Dialogs.ShowNotice(RegistrationDialogFragment.this.getActivity(), RegistrationDialogFragment.this.getActivity().getResources().getString(R.string.email_validate_error));
					}
					else {
						String prms = String.format("controller=login&action=register&username=%s&email=%s&password=%s",
								urlEncode(username), urlEncode(email), urlEncode(password));
						((HomeActivity2)getActivity()).progDialog.show();
						HTTP.request(prms, new HTTP.OnConnectedListener(){
							@Override
							public void processStream(InputStream in) {
								// The activity is read once, while the fragment is still attached,
								// and passed on to the Runnable.
								final HomeActivity2 activity = (HomeActivity2) getActivity();
                                activity.progDialog.dismiss();
								// LoginFragment.ParseLoginResponse consumes the reply. Only a true
								// result shows the success notice and closes the dialog; otherwise
								// the dialog stays open.
								if (LoginFragment.ParseLoginResponse(activity, in))
                                    activity.runOnUiThread(new Runnable() {
										Runnable setActivity(HomeActivity2 activity) {
					            			this.activity = activity;
					            			return this;
					            		}
										@Override
										public void run() {
											Dialogs.ShowNotice(activity, activity.getResources().getString(R.string.register_success));
                                            RegistrationDialogFragment.this.dismiss();
										}
					            		HomeActivity2 activity;
									}.setActivity(activity));
							}
						});
					}
				}
			});
			return rootView;
	    }
	}

	/**
	 * Shows the signed-in user's own boards and email address; an unconfirmed email gets the "(Not
	 * activated)" suffix. selectItem builds this fragment only for a non-null, non-guest user,
	 * which the email line relies on. Logout clears the local session without waiting for the
	 * server, then rebuilds the menu and selects entry 0. With no user left, that entry starts
	 * LoginFragment.tryNow.
	 */
	public static class UserInfoFragment extends Fragment {
		/**
		 * Holds the same string as BoardListFragment.ARG_MENU_POSITION, which selectItem uses to
		 * write the position, so both constants read the same argument.
		 */
		public static final String ARG_MENU_POSITION = "planet_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.user_info, container, false);
			BoardList bl = (BoardList)rootView.findViewById(R.id.boardList_myBoards);
			String strUrl = String.format("controller=board&action=my_board&_sessionid=%s",
					User.current != null ? User.current.getSessionId() : "");
			// Restricts the list to boards the user owns.
			bl.setOwnedOnly(true);
			bl.refresh(strUrl);

			TextView tv = (TextView)rootView.findViewById(R.id.textView_email);
			tv.setText(User.current.getEmailAddress() + (User.current.isEmailConfirmed() ? "" : "(Not activated)"));

			rootView.findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (User.current != null) {
						// The reply is ignored; local logout does not depend on it.
						HTTP.request("controller=login&action=logout&_sessionid=" + User.current.getSessionId(),
								new HTTP.OnConnectedListener() {
							@Override
							public void processStream(InputStream in) {
							}
						});

						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.remove("session_id");
						editor.commit();

						User.current = null;
						((HomeActivity2)getActivity()).refreshMenu();
						((HomeActivity2)getActivity()).selectItem(0);
					}
				}
			});
			return rootView;
		}
	}

	/**
	 * Lists up to 100 public boards of one category, ordered by "viewing". The category index is
	 * the drawer position minus menuIndexOffset; for example, position 5 with offset 4 gives
	 * categories.get(1). When categories are not loaded or the index is past the end, no request
	 * is made and the list stays empty.
	 */
	public static class BoardListFragment extends Fragment {
		public static final String ARG_MENU_POSITION = "planet_number";

		public BoardListFragment() {
			// Empty constructor required for fragment subclasses
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.board_list, container, false);
			BoardList bl = (BoardList)rootView.findViewById(R.id.boardList_SingleList);
			int i = getArguments().getInt(ARG_MENU_POSITION);
			HomeActivity2 activity = ((HomeActivity2)getActivity());

			if (activity.categories != null && activity.categories.size() > i - activity.menuIndexOffset) {
	            String strUrl = String.format("controller=board&action=public_board&category=%d" +
						"&orderby=viewing&limit=%d&_sessionid=%s",
	            		activity.categories.get(i - activity.menuIndexOffset).id,
						100,
	            		User.current != null ? User.current.getSessionId() : "");
				bl.refresh(strUrl);
			}
			return rootView;
		}
	}

	/**
	 * Shows three public lists of up to 100 boards each, ordered by "rating", "viewing" and
	 * "viewed". The header views between neighbouring lists act as drag handles that resize the
	 * lists on either side.
	 */
	public static class TopListsFragment extends Fragment {
		public static final String ARG_MENU_POSITION = "planet_number";

		public TopListsFragment() {
			// Empty constructor required for fragment subclasses
		}

		View rootView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.top_boards, container, false);

			BoardList blRating = (BoardList)rootView.findViewById(R.id.boardList_rating);
            String strUrlRating = String.format("controller=board&action=public_board&orderby=rating&limit=%d&_sessionid=%s",
            	100,
                User.current != null ? User.current.getSessionId() : "");
			blRating.refresh(strUrlRating);

			BoardList bl = (BoardList)rootView.findViewById(R.id.boardList_LastModified);
            String strUrl = String.format("controller=board&action=public_board&orderby=viewing&limit=%d&_sessionid=%s",
            	100,
                User.current != null ? User.current.getSessionId() : "");
			bl.refresh(strUrl);

			BoardList bl2 = (BoardList)rootView.findViewById(R.id.boardList_topViewed);
            String strUrlViewed = String.format("controller=board&action=public_board&orderby=viewed&limit=%d&_sessionid=%s",
            	100,
                User.current != null ? User.current.getSessionId() : "");
			bl2.refresh(strUrlViewed);

			// This handle sits between the rating list above and the "viewing" list below.
			rootView.findViewById(R.id.textView_latestModified).setOnTouchListener(
					new OnMidViewTouchListener(
							rootView.findViewById(R.id.textView_latestModified),
							blRating,
							bl
							));
			// This handle sits between the "viewing" list above and the "viewed" list below.
			rootView.findViewById(R.id.textView_topViewed).setOnTouchListener(
					new OnMidViewTouchListener(
							rootView.findViewById(R.id.textView_topViewed),
							bl, bl2
					));

			return rootView;
		}

		/**
		 * Turns vertical drags on a handle into layout weight moved between the views above and
		 * below it. Both views must carry LinearLayout.LayoutParams for the casts in onTouch.
		 * Returning true for every event, including ACTION_DOWN, keeps the following move events
		 * coming to this listener.
		 */
		static class OnMidViewTouchListener implements View.OnTouchListener {
			/**
			 * The raw screen Y of the last applied position; it is reset to -1 when the finger
			 * lifts.
			 */
			float y;
			View prevView;
			View nextView;
			View thisView;
			OnMidViewTouchListener(View thisView, View prevView, View nextView) {
				this.prevView = prevView;
				this.nextView = nextView;
				this.thisView = thisView;
			}
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					y = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// The drag is scaled by the height of the handle's parent.
					float parentHeight = ((View)v.getParent()).getHeight();
					{
						LinearLayout.LayoutParams nextParams = (LinearLayout.LayoutParams)nextView.getLayoutParams();
						LinearLayout.LayoutParams prevParams = (LinearLayout.LayoutParams)prevView.getLayoutParams();
						// The drag distance is scaled by half the parent height and moved from one
						// list's weight to the other's, so their sum stays constant. With a 1000px
						// parent and a 100px move down, prevView gains 0.05 and nextView loses 0.05.
						float moved = (event.getRawY()-y) / parentHeight / 2;
						// A move that would push either weight below zero changes nothing and
						// leaves y at the old position.
						if (nextParams.weight - moved < 0F || prevParams.weight + moved < 0f)
							break;
						nextParams.weight -= moved;
						prevParams.weight += moved;
						nextView.setLayoutParams(nextParams);
						prevView.setLayoutParams(prevParams);
						y = event.getRawY();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Marks that no drag is in progress; the next ACTION_DOWN sets a fresh start
					// point.
					y = -1;
					break;
				}
				return true;
			}
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error returns false and
	 * keeps the activity running, while an unresolvable one is logged and finishes the activity.
	 * In both cases the registration service is not started.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!apiAvailability.isUserResolvableError(resultCode)) {
				Log.i(LOG_TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	protected static final String LOG_TAG = "HomeActivity2";

	/**
	 * Encodes a form value as UTF-8; for example, "a b&c" becomes "a+b%26c". UTF-8 is always
	 * supported on the Java platform, so the checked exception is turned into an unchecked one.
	 */
	static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
