/*
 * Drives HomeActivity2 in Robolectric against the shared stub server, registering users and
 * creating boards over its HTTP API and then working the drawer, pages, dialogs and menu as a user
 * would. Each test resets User.current and starts the screen through start(), which can preload a
 * saved session id and waits until the drawer holds its fixed entries plus categories and a page
 * is attached. The helpers lay the window out at a fixed 320x470 so list rows and header positions
 * exist. Because the app answers on other threads, checks poll with waitFor rather than assert
 * once.
 */
package com.cylavio.client;

import static com.cylavio.client.StubServer.call;
import static com.cylavio.client.StubServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdelin.client.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen (HomeActivity2, its pages and dialogs) against the stub server, driven through
 * the drawer, the buttons and the fields.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/** A 1x1 PNG, and a 2x2 one. */
	static final byte[] PNG1 = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
	/**
	 * Different bytes from PNG1, so a changed thumbnail on disk shows that a new download replaced
	 * the old file.
	 */
	static final byte[] PNG2 = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEklEQVR42mP8z8AARAwMjDAGACwBA/9IB8FSAAAAAElFTkSuQmCC", 0);

	/**
	 * Kept so tests can pause, save, stop and destroy the same activity instance they started.
	 */
	ActivityController<HomeActivity2> controller;
	HomeActivity2 activity;

	/**
	 * Every test needs the server running; ensureStarted lets all tests share one instance.
	 */
	@Before
	public void setUp() throws Exception {
		// The server persists across tests, which is why names come from newName() rather than
		// fixed strings.
		StubServer.ensureStarted();
		// User.current is static, so without this a user left over from an earlier test in the
		// same JVM would still be logged in.
		User.current = null; // a new process
	}

	/**
	 * The name is "h" plus 1 to 8 digits from nanoTime modulo 100000000, so it is 2 to 9
	 * characters long and unlikely to collide with a user from an earlier test.
	 */
	static String newName() {
		return "h" + System.nanoTime() % 100000000;
	}

	/** Registers through the HTTP API; returns {session_id, user_id, username, email, ...}. */
	static JSONObject register(String name) throws Exception {
		return new JSONObject(call("controller=login&action=register&username=" + name + "&email=" + name
				+ "@x.org&password=password1"));
	}

	/**
	 * Returns the "id" field of the create answer. Tests pass permission and category as raw
	 * numbers and judge their effect only by which lists the board later appears in.
	 */
	static long createBoard(JSONObject owner, String name, int permission, int category) throws Exception {
		return new JSONObject(call("controller=board&action=create&name=" + name + "&description=d&permission="
				+ permission + "&category=" + category + "&_sessionid=" + owner.getString("session_id"))).getLong("id");
	}

	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty in every
	 * test.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the home screen with the session a previous run stored (or none) and waits for its page. */
	HomeActivity2 start(String session) throws Exception {
		// With null nothing is written, so the app finds no saved session and starts as a guest.
		if (session != null)
			prefs().edit().putString("session_id", session).commit();
		// setup() runs create, start, resume and makes the activity visible, so the drawer and
		// first page are built before waiting.
		controller = Robolectric.buildActivity(HomeActivity2.class).setup();
		activity = controller.get();
		// More than four entries means the four fixed ones and at least one category from the
		// server; the page check covers the fragment that is added once the user is known.
		waitFor(() -> drawer().getCount() > 4 && page() != null);
		return activity;
	}

	/**
	 * The drawer id from the layout is cast to ListView; every drawer helper goes through this.
	 */
	ListView drawer() {
		return (ListView) activity.findViewById(R.id.left_drawer);
	}

	/**
	 * Entries are HomeActivity2.DrawerItem objects, and the visible label is their text field.
	 */
	String drawerText(int position) {
		return ((HomeActivity2.DrawerItem) drawer().getItemAtPosition(position)).text;
	}

	/**
	 * The current page is whichever fragment occupies the content frame, so it changes after each
	 * drawer tap.
	 */
	Fragment page() {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Measures and lays out the whole window at exactly 320x470, so list rows get created as child
	 * views and getTop and getHeight give real values.
	 */
	void layout() {
		View root = activity.getWindow().getDecorView();
		// Both measure specs are EXACTLY so every test sees the same sizes and the drag weights in
		// the home page test stay predictable.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 470);
	}

	/** The row of the list at that position, brought on screen. */
	View row(ListView list, int position) {
		// setSelection scrolls the list so the row becomes a visible child, which getChildAt
		// needs.
		list.setSelection(position);
		layout();
		// Children are numbered from the first visible row, so for position 7 with first visible
		// position 5 the child index is 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of a list (the drawer or a board list). */
	void tap(ListView list, int position) {
		// The row view, position and item id are passed as a real tap would pass them.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		// Applies the fragment change the tap queued, so page() returns the new page straight
		// away.
		activity.getFragmentManager().executePendingTransactions();
	}

	/**
	 * Every item is cast to Board, so this only suits board lists; -1 means the board is not
	 * listed yet, which callers poll on.
	 */
	int positionOf(ListView list, long boardId) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Board) list.getItemAtPosition(i)).id == boardId)
				return i;
		return -1;
	}

	/**
	 * Looks inside the current page's view, so it must be called after the page for that list is
	 * shown.
	 */
	ListView list(int id) {
		return (ListView) page().getView().findViewById(id);
	}

	/**
	 * A DialogFragment shown with show() is only findable by tag after pending transactions run.
	 */
	View dialog(String tag) {
		activity.getFragmentManager().executePendingTransactions();
		// Returns the dialog window's decor view so fields inside the dialog can be found by id.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/**
	 * Casts to EditText, so the id must name an edit field.
	 */
	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Reads a TextView's text as a plain String for assertEquals.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Resolves the app's string resources so expected messages follow the app's own wording.
	 */
	String string(int id) {
		return activity.getResources().getString(id);
	}

	/** Waits for the latest alert to be titled and say the message. */
	void expectAlert(int title, String message) throws Exception {
		// Polls instead of asserting once because alerts appear after server answers that arrive
		// on other threads; only a showing alert with both title and message matching ends the
		// wait.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && string(title).equals(shadowOf(d).getTitle().toString())
					&& message.equals(shadowOf(d).getMessage().toString());
		});
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each started screen can be checked
	 * once.
	 */
	void expectBoard(long boardId, long ownerId, boolean drawable, String session) {
		Intent i = shadowOf(activity).getNextStartedActivity();
		// Only the class name of the component is compared, not the package.
		assertEquals(GaldeLinActivity.class.getName(), i.getComponent().getClassName());
		// Each default (-1, 0, !drawable) differs from any expected value, so a missing extra
		// fails instead of matching by accident.
		assertEquals(boardId, i.getLongExtra("board_id", -1));
		assertEquals(ownerId, i.getLongExtra("owner_id", 0));
		// With a default of !drawable, an absent extra can never equal the expected value.
		assertEquals(drawable, i.getBooleanExtra("drawable", !drawable));
		assertEquals(session, i.getStringExtra("session_id"));
	}

	/**
	 * The drawer should hold four fixed entries followed by the server's categories in server
	 * order.
	 */
	@Test
	public void drawerListsLoginHomeInvitedAndTheServersCategories() throws Exception {
		// Starting without a saved session leaves the first entry reading "Log in", which is a
		// guest's label.
		start(null);
		JSONArray categories = new JSONArray(call("controller=board&action=get_categories"));
		// With, say, 3 categories the drawer should hold 7 entries.
		assertEquals(4 + categories.length(), drawer().getCount());
		assertEquals("Log in", drawerText(0));
		assertEquals("Home", drawerText(1));
		assertEquals("Invited", drawerText(2));
		assertEquals("Categories", drawerText(3));
		for (int i = 0; i < categories.length(); i++)
			assertEquals(categories.getJSONObject(i).getString("name"), drawerText(4 + i));
		// A guest has no invitations, so the Invited row's badge stays hidden.
		assertEquals(View.GONE, row(drawer(), 2).findViewById(R.id.textView_badgeCount).getVisibility());
	}

	/**
	 * A guest gets a negative user id and its session id is saved; Try now swaps in a new guest
	 * session.
	 */
	@Test
	public void withoutSavedSessionAGuestStartsAndTryNowStartsAnother() throws Exception {
		start(null);
		assertTrue(User.current.getUserId() < 0);
		String first = User.current.getSessionId();
		assertEquals(first, prefs().getString("session_id", null));
		assertTrue(page() instanceof HomeActivity2.TopListsFragment);
		assertEquals("Home", activity.getActionBar().getTitle());

		// For a guest, position 0 opens the login page rather than the user page.
		tap(drawer(), 0);
		View login = page().getView();
		assertTrue(page() instanceof LoginFragment);
		// A guest is told so; the button is hidden for a guest, who has tried already.
		assertEquals(View.VISIBLE, login.findViewById(R.id.textView_notice).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.button_tryNow).getVisibility());
		// performClick calls the listener even on a view that is GONE, so the handler is still
		// exercised.
		login.findViewById(R.id.button_tryNow).performClick();
		// A new guest session is recognised by a session id that differs from the first one.
		waitFor(() -> User.current != null && !User.current.getSessionId().equals(first));
		assertTrue(User.current.getUserId() < 0);
		// The new session must also be written to the preferences and the home page shown again.
		waitFor(() -> User.current.getSessionId().equals(prefs().getString("session_id", null))
				&& page() instanceof HomeActivity2.TopListsFragment);
	}

	/**
	 * The password holds "+" and "&", so a login only succeeds if the app encodes it for the
	 * request.
	 */
	@Test
	public void loginShowsTheServersErrorThenLogsIn() throws Exception {
		String name = newName();
		// URL-encoding at registration stores the password exactly as "secret+pass&1".
		long id = new JSONObject(call("controller=login&action=register&username=" + name + "&email=" + name
				+ "@x.org&password=" + URLEncoder.encode("secret+pass&1", "UTF-8"))).getLong("user_id");
		start(null);
		tap(drawer(), 0);
		View login = page().getView();
		type(login, R.id.editText_name, name);
		// "secret pass" is what an unencoded "secret+pass" would become after form decoding, and
		// the server rejects it.
		type(login, R.id.editText_description, "secret pass");
		login.findViewById(R.id.button_ok).performClick();
		expectAlert(R.string.warning, "Wrong password.");
		// A failed login leaves no user behind.
		assertNull(User.current);

		type(login, R.id.editText_description, "secret+pass&1");
		login.findViewById(R.id.button_ok).performClick();
		// After login the first drawer entry shows the user name and the home page returns.
		waitFor(() -> name.equals(drawerText(0)) && page() instanceof HomeActivity2.TopListsFragment);
		assertEquals(id, User.current.getUserId());
		assertEquals(User.current.getSessionId(), prefs().getString("session_id", null));
		// The progress dialog shown while logging in must be dismissed once the login finishes.
		assertFalse(activity.progDialog.isShowing());
	}

	/**
	 * Each step fixes one more field and expects the message for the next check that fails, ending
	 * with success.
	 */
	@Test
	public void registrationShowsTheFirstFailingCheckThenLogsIn() throws Exception {
		start(null);
		tap(drawer(), 0);
		page().getView().findViewById(R.id.button_register).performClick();
		View form = dialog("registration");
		String name = newName();
		// Row 1 fails on a 3-letter name and row 2 on a 13-letter name although its other fields
		// are valid; the remaining rows fail on a 7-character password, then mismatching
		// confirmation, then the e-mail "ab".
		String[][] steps = { // name, password, confirmation, e-mail -> notice
				{ "abc", "short", "other", "x", string(R.string.username_length_error) },
				{ "abcdefghijklm", "password1", "password1", "a@b.c", string(R.string.username_length_error) },
				{ name, "passwor", "passwor", "x", string(R.string.password_length_error) },
				{ name, "password1", "password2", "x", string(R.string.password_mismatch) },
				{ name, "password1", "password1", "ab", string(R.string.email_validate_error) },
				{ name, "password1", "password1", name + "@x.org", string(R.string.register_success) } };
		// The same dialog is reused across steps, so a failing check must leave the form open.
		for (String[] s : steps) {
			type(form, R.id.editText_username, s[0]);
			type(form, R.id.editText_password, s[1]);
			type(form, R.id.editText_confirmPassword, s[2]);
			type(form, R.id.editText_email, s[3]);
			form.findViewById(R.id.button_doRegister).performClick();
			expectAlert(R.string.notice, s[4]);
		}
		// A successful registration also logs the user in, which changes the first drawer entry.
		waitFor(() -> name.equals(drawerText(0)));
		assertEquals(name + "@x.org", User.current.getEmailAddress());
		assertEquals(User.current.getSessionId(), prefs().getString("session_id", null));
		// Success closes the registration dialog.
		assertNull(activity.getFragmentManager().findFragmentByTag("registration"));
	}

	/**
	 * The address is checked locally first; the server then either finds no account or accepts the
	 * reset.
	 */
	@Test
	public void forgotPasswordChecksTheAddressAndReportsTheAnswer() throws Exception {
		String name = newName();
		register(name);
		start(null);
		tap(drawer(), 0);
		page().getView().findViewById(R.id.button_forgotPassword).performClick();
		View form = dialog("forgot_password");
		type(form, R.id.editText_emailForReset, "ab");
		form.findViewById(R.id.button_resetPassword).performClick();
		expectAlert(R.string.notice, string(R.string.email_validate_error));
		type(form, R.id.editText_emailForReset, "nobody@x.org");
		form.findViewById(R.id.button_resetPassword).performClick();
		// This message is the server's own answer, shown unchanged as a warning.
		expectAlert(R.string.warning, "No account has this e-mail address.");
		type(form, R.id.editText_emailForReset, name + "@x.org");
		form.findViewById(R.id.button_resetPassword).performClick();
		expectAlert(R.string.notice, string(R.string.reset_success));
		// A successful reset closes the dialog.
		assertNull(activity.getFragmentManager().findFragmentByTag("forgot_password"));
	}

	/**
	 * A stored session id is used to restore the user; one the server no longer knows is replaced
	 * by a guest session.
	 */
	@Test
	public void savedSessionIsResumedAndAnExpiredOneIsDropped() throws Exception {
		String name = newName();
		JSONObject me = register(name);
		start(me.getString("session_id"));
		assertEquals(name, drawerText(0));
		assertEquals(me.getLong("user_id"), User.current.getUserId());
		assertEquals(name + "@x.org", User.current.getEmailAddress());
		assertTrue(page() instanceof HomeActivity2.TopListsFragment);
		// Destroying the controller makes the later start() build a fresh activity.
		controller.pause().stop().destroy();

		User.current = null;
		// "1_expired" names no session on the server, so restoring it fails.
		start("1_expired");
		// The expired id is dropped; with no user the login entry starts a guest.
		waitFor(() -> User.current != null && User.current.getUserId() < 0);
		// The guest's new session id overwrites the expired one in the preferences.
		waitFor(() -> User.current.getSessionId().equals(prefs().getString("session_id", null)));
		assertEquals("Log in", drawerText(0));
	}

	/**
	 * The board created here must show in all three home lists; dragging the middle header moves
	 * weight between the lists above and below it.
	 */
	@Test
	public void homePageFillsItsThreeListsAndHeadersMoveWeight() throws Exception {
		// Permission 1 and category 1 are the values that get this board into the home lists.
		long board = createBoard(register(newName()), "top", 1, 1);
		start(null);
		ListView[] lists = { list(R.id.boardList_rating), list(R.id.boardList_LastModified), list(R.id.boardList_topViewed) };
		// Each list loads on its own, so each is waited for separately.
		for (ListView l : lists)
			waitFor(() -> positionOf(l, board) >= 0);

		// Layout is needed for the parent's height and the header's top, which the drag maths
		// uses.
		layout();
		View header = page().getView().findViewById(R.id.textView_latestModified);
		// The parent's height is the scale for weight changes; a drag of a fixed number of pixels
		// moves less weight in a taller parent.
		float height = ((View) header.getParent()).getHeight();
		int top = header.getTop();
		long t = SystemClock.uptimeMillis();
		// Touch events go to the header directly, from y=200 to y=250, a 50-pixel move.
		header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 250, 0));
		float above = ((LinearLayout.LayoutParams) lists[0].getLayoutParams()).weight;
		float below = ((LinearLayout.LayoutParams) lists[1].getLayoutParams()).weight;
		// The expected change is 25/height; for a height of 250 the upper list goes from 1 to 1.1
		// and the lower one to 0.9, so their sum stays 2.
		assertEquals(1 + 25 / height, above, 1e-4);
		assertEquals(1 - 25 / height, below, 1e-4);
		layout();
		// After a new layout the header sits lower than before.
		assertTrue(header.getTop() > top); // the header follows the finger
		// A drag that would take a list below nothing is not applied.
		header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 250 + 4 * height, 0));
		// The weights stay where the previous move left them.
		assertEquals(above, ((LinearLayout.LayoutParams) lists[0].getLayoutParams()).weight, 1e-4);
		// The third list, below neither side of this header, keeps its weight of 1.
		assertEquals(1f, ((LinearLayout.LayoutParams) lists[2].getLayoutParams()).weight, 0f);
	}

	/**
	 * A category page lists only that category's boards, and opening another user's board asks for
	 * a view without drawing.
	 */
	@Test
	public void categoryPageShowsThatCategorysBoardsAndOpensOthersReadOnly() throws Exception {
		JSONObject owner = register(newName());
		long landscape = createBoard(owner, "land", 1, 2);
		long animals = createBoard(owner, "animal", 1, 1);
		JSONObject me = register(newName());
		start(me.getString("session_id"));
		// Position 5 is the second category, since categories start at position 4; the board
		// created with category 2 is expected there.
		tap(drawer(), 5);
		assertEquals("Landscape", activity.getActionBar().getTitle());
		ListView list = list(R.id.boardList_SingleList);
		waitFor(() -> positionOf(list, landscape) >= 0);
		// The category-1 board must not appear in this list.
		assertEquals(-1, positionOf(list, animals));

		tap(list, positionOf(list, landscape));
		// drawable false because the viewer is not the owner; the owner's id and the viewer's
		// session travel in the intent.
		expectBoard(landscape, owner.getLong("user_id"), false, me.getString("session_id"));
	}

	/**
	 * The user page shows the e-mail with its activation state and only the user's own boards;
	 * logging out ends the server session and starts a guest.
	 */
	@Test
	public void myPageShowsMyBoardsAndEmailAndLogsOut() throws Exception {
		// Another user's board exists so that listing it by mistake would show as a second row.
		createBoard(register(newName()), "other", 1, 1);
		String name = newName();
		JSONObject me = register(name);
		long mine = createBoard(me, "mine", 1, 1);
		start(me.getString("session_id"));
		tap(drawer(), 0);
		assertTrue(page() instanceof HomeActivity2.UserInfoFragment);
		// A newly registered account is not activated, and the page appends that to the address.
		assertEquals(name + "@x.org(Not activated)", text(page().getView(), R.id.textView_email));
		ListView list = list(R.id.boardList_myBoards);
		waitFor(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		assertEquals(mine, ((Board) list.getItemAtPosition(0)).id);

		page().getView().findViewById(R.id.button_logout).performClick();
		// Logging out clears the saved session at once, before any server answer.
		assertNull(prefs().getString("session_id", null));
		// The server answers "null" for session data once the session is gone.
		waitFor(() -> "null".equals(call("controller=login&action=get_session_data&_sessionid=" + me.getString("session_id"))));
		// No user: a guest session starts and its home page is shown.
		waitFor(() -> User.current != null && page() instanceof HomeActivity2.TopListsFragment);
		assertTrue(User.current.getUserId() < 0);
		assertEquals("Log in", drawerText(0));
	}

	/**
	 * Two invitations raise the Invited badge to 2; accepting grants the invited permission and
	 * rejecting removes the invitation.
	 */
	@Test
	public void invitedPageAcceptsAndRejects() throws Exception {
		JSONObject owner = register(newName());
		// Both boards use permission 0, unlike the boards listed on public pages.
		long accepted = createBoard(owner, "inv1", 0, 1);
		long rejected = createBoard(owner, "inv2", 0, 1);
		String name = newName();
		JSONObject me = register(name);
		String session = me.getString("session_id");
		// Each board invites the new user with permission 3.
		for (long b : new long[] { accepted, rejected })
			call("controller=board&action=invite&board_id=" + b + "&username=" + name + "&permission=3&_sessionid="
					+ owner.getString("session_id"));
		start(session);
		// The badge count is checked after start() has waited for the drawer, so the invitation
		// count has loaded.
		View badge = row(drawer(), 2).findViewById(R.id.textView_badgeCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", ((TextView) badge).getText().toString());

		tap(drawer(), 2);
		ListView list = list(R.id.boardList_invitation);
		waitFor(() -> list.getCount() == 2);
		View row = row(list, positionOf(list, accepted));
		row.findViewById(R.id.imageButton_accept).performClick();
		// Both buttons hide right after the tap, before the server has answered.
		assertEquals(View.GONE, row.findViewById(R.id.imageButton_accept).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.imageButton_reject).getVisibility());
		// Joining the board reports the permission now held, 3, once the acceptance has reached
		// the server.
		waitFor(() -> call("controller=board&action=join&id=" + accepted + "&_sessionid=" + session).contains("\"permission\":3"));

		row = row(list, positionOf(list, rejected));
		row.findViewById(R.id.imageButton_reject).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.imageButton_accept).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.imageButton_reject).getVisibility());
		// Once the rejection has reached the server no invitations remain.
		waitFor(() -> "[]".equals(call("controller=board&action=get_invited&_sessionid=" + session)));
		// Joining the rejected board fails, so rejecting grants no permission.
		assertTrue(call("controller=board&action=join&id=" + rejected + "&_sessionid=" + session).contains("error"));
	}

	/**
	 * A board row shows title, author, id and counts; its thumbnail is saved as
	 * <board>.thumbnail.png with the board's modify_ts in <board>.ts and downloaded again only
	 * when modify_ts grows.
	 */
	@Test
	public void boardRowShowsItsThumbnailCachedByModifyTimeAndOpensTheBoard() throws Exception {
		String name = newName();
		JSONObject me = register(name);
		String session = me.getString("session_id");
		long board = createBoard(me, "thumbs", 0, 1);
		uploadThumbnail(session, board, PNG1);
		start(session);
		tap(drawer(), 0);
		ListView list = list(R.id.boardList_myBoards);
		waitFor(() -> list.getCount() == 1);
		View row = row(list, 0);
		assertEquals("thumbs", text(row, R.id.textView_title));
		assertEquals(name, text(row, R.id.textView_author));
		assertEquals("#" + board, text(row, R.id.textView_boardId));
		// A new board has no views and a rating of 0.0, shown in this format.
		assertEquals("0 views, rating 0.0", text(row, R.id.textView_viewed));
		File png = new File(activity.getFilesDir(), board + ".thumbnail.png");
		// The image view gets a drawable only after the download, so the file is read after this
		// wait.
		waitFor(() -> ((ImageView) row.findViewById(R.id.imageView_thumbnail)).getDrawable() != null);
		assertArrayEquals(PNG1, Files.readAllBytes(png.toPath()));
		int ts = ((Board) list.getItemAtPosition(0)).modify_ts;
		// The timestamp file records the modify_ts of the listed board, which is how a later
		// listing decides whether the picture is current.
		assertEquals(ts, storedTimestamp(board));

		// Same modify_ts: the stored picture is shown at once; a newer one is downloaded.
		tap(drawer(), 0);
		ListView again = list(R.id.boardList_myBoards);
		waitFor(() -> again.getCount() == 1);
		// With modify_ts unchanged the stored picture is shown without waiting.
		assertNotNull(((ImageView) row(again, 0).findViewById(R.id.imageView_thumbnail)).getDrawable());
		// A new upload changes the board's modify_ts on the server.
		uploadThumbnail(session, board, PNG2);
		tap(drawer(), 0);
		// The app writes the new timestamp once the newer picture has been downloaded; the bytes
		// must then be PNG2.
		waitFor(() -> storedTimestamp(board) > ts);
		assertArrayEquals(PNG2, Files.readAllBytes(png.toPath()));

		tap(list(R.id.boardList_myBoards), 0);
		// The owner opens their own board with drawable true.
		expectBoard(board, me.getLong("user_id"), true, session);
	}

	/**
	 * Sends the picture through the app's own HTTP upload code; the progress callback is ignored.
	 */
	static void uploadThumbnail(String session, long board, byte[] png) throws Exception {
		HashMap<String, String> prms = new HashMap<String, String>();
		prms.put("controller", "board");
		prms.put("action", "upload_thumbnail");
		prms.put("_sessionid", session);
		prms.put("board_id", Long.toString(board));
		// join() waits for the upload to finish, so the next step sees the new picture on the
		// server.
		HTTP.upload(prms, "upload", Long.toString(board), png, in -> {}).join();
	}

	/**
	 * Reads the stored modify_ts; DataInputStream reads the first four bytes as a big-endian int.
	 */
	int storedTimestamp(long board) throws Exception {
		File ts = new File(activity.getFilesDir(), board + ".ts");
		// A file shorter than four bytes can't hold an int, so it counts as 0, which is also below
		// any real timestamp.
		if (ts.length() < 4)
			return 0; // none, or being written
		try (DataInputStream in = new DataInputStream(new FileInputStream(ts))) {
			return in.readInt();
		}
	}

	/**
	 * The create form sends name, description, two option boxes and a category, then opens the new
	 * board.
	 */
	@Test
	public void createBoardSendsTheFormAndOpensTheNewBoard() throws Exception {
		JSONObject me = register(newName());
		start(me.getString("session_id"));
		shadowOf(activity).clickMenuItem(R.id.action_createBoard);
		// The dialog is looked up by the tag the activity gives it, spelled as it is.
		View form = dialog("board_cration");
		// Five digits from nanoTime keep the name unique across runs.
		String name = "new" + System.nanoTime() % 100000;
		type(form, R.id.editText_name, name);
		// "a & b" holds an ampersand, which survives only if the form data is encoded.
		type(form, R.id.editText_description, "a & b");
		form.findViewById(R.id.checkBox_createReplay).performClick();
		form.findViewById(R.id.checkBox_createExport).performClick();
		((Spinner) form.findViewById(R.id.spinner_category)).setSelection(1);
		form.findViewById(R.id.button_ok).performClick();
		// peekNextStartedActivity leaves the intent in place so expectBoard can still take it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent i = shadowOf(activity).peekNextStartedActivity();
		long id = i.getLongExtra("board_id", 0);
		expectBoard(id, me.getLong("user_id"), true, me.getString("session_id"));
		// The new board is looked up in the public list for category 2.
		JSONArray rows = new JSONArray(call("controller=board&action=public_board&category=2"));
		JSONObject row = null;
		for (int n = 0; n < rows.length(); n++)
			if (rows.getJSONObject(n).getLong("id") == id)
				row = rows.getJSONObject(n);
		// If no row matched, row is null and this line fails the test.
		assertEquals(name, row.getString("name"));
		assertEquals("a & b", row.getString("description"));
		// The expected default permission is 1 | 8, that is 9, after both option boxes were
		// ticked.
		assertEquals(1 | 8, row.getInt("default_permission"));
	}

	/**
	 * Covers a guest creating a board, no user at all, and categories that never arrived.
	 */
	@Test
	public void createBoardForGuestNoUserAndMissingCategories() throws Exception {
		start(null);
		shadowOf(activity).clickMenuItem(R.id.action_createBoard);
		expectAlert(R.string.notice, string(R.string.create_guest_board_desc));
		// Confirming the notice opens board 0 with the guest's id and session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		expectBoard(0, User.current.getUserId(), true, User.current.getSessionId());

		User.current = null;
		// With no current user the menu item only shows a notice.
		shadowOf(activity).clickMenuItem(R.id.action_createBoard);
		expectAlert(R.string.notice, string(R.string.no_account));
		controller.pause().stop().destroy();

		// The server cannot be reached while the screen starts: no categories arrive.
		String url = GaldeLinActivity.serverURL;
		// Port 1 on the server's host refuses the connection, so the new screen gets no
		// categories.
		GaldeLinActivity.serverURL = "http://" + System.getProperty("server.ip") + ":1/embedded/index.php";
		try {
			activity = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		} finally {
			// The URL is put back in finally, so later tests and the rest of this test reach the
			// server again.
			GaldeLinActivity.serverURL = url;
		}
		JSONObject me = register(newName());
		// A logged-in user is set directly, since this screen never loaded one.
		User.current = new User(me.getLong("user_id"), me.getString("username"), me.getString("session_id"));
		shadowOf(activity).clickMenuItem(R.id.action_createBoard);
		expectAlert(R.string.notice, string(R.string.wait_for_categories));
		// Runs any pending transactions, so a dialog that had been shown would be findable.
		activity.getFragmentManager().executePendingTransactions();
		// Without categories the create form is never shown.
		assertNull(activity.getFragmentManager().findFragmentByTag("board_cration"));
	}

	@Test
	public void aboutShowsVersionCopyrightAndEmail() throws Exception {
		start(null);
		shadowOf(activity).clickMenuItem(R.id.action_about);
		View about = dialog("about");
		assertEquals("Version 1.0", text(about, R.id.textView_version));
		assertEquals(string(R.string.copyright), text(about, R.id.textView1));
		assertEquals(string(R.string.author_email), text(about, R.id.textView3));
	}

	/**
	 * After the activity is destroyed and rebuilt from its saved state, the user, drawer contents,
	 * badge and page return.
	 */
	@Test
	public void recreatedActivityKeepsUserCategoriesAndPage() throws Exception {
		String name = newName();
		JSONObject me = register(name), owner = register(newName());
		// One invitation makes the Invited badge 1, which must survive recreation.
		call("controller=board&action=invite&board_id=" + createBoard(owner, "inv", 0, 1) + "&username=" + name
				+ "&permission=3&_sessionid=" + owner.getString("session_id"));
		start(me.getString("session_id"));
		// Position 6 is the third category, expected to be "People".
		tap(drawer(), 6);
		User user = User.current;
		Bundle saved = new Bundle();
		// The saved state goes into this bundle before the activity is destroyed, as the system
		// does on recreation.
		controller.pause().saveInstanceState(saved).stop().destroy();

		// Clearing the static user shows that the session comes back from the saved state.
		User.current = null; // the process was ended meanwhile
		// setup(saved) hands the bundle to onCreate and the later restore calls.
		controller = Robolectric.buildActivity(HomeActivity2.class).setup(saved);
		activity = controller.get();
		assertEquals(user.getSessionId(), User.current.getSessionId());
		assertEquals(name, drawerText(0));
		assertEquals("People", drawerText(6));
		assertEquals(1, ((HomeActivity2.DrawerItem) drawer().getItemAtPosition(2)).badgeCount);
		assertEquals("People", activity.getActionBar().getTitle());
		assertTrue(page() instanceof HomeActivity2.BoardListFragment);
		// The page argument records the drawer position that chose it.
		assertEquals(6, page().getArguments().getInt(HomeActivity2.BoardListFragment.ARG_MENU_POSITION));
	}
}
