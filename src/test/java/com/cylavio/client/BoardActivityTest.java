/*
 * Drives GaldeLinActivity under Robolectric against StubServer. Each test registers users, creates
 * a board through the API and opens it as the home screen does. It then acts through touches,
 * clicks, menus and dialogs. Two activities open on the same board stand for two devices, so a
 * change by one is checked in the server's stored records and in the other's view, polled with
 * StubServer.waitFor. Helpers read private state by reflection and idle the main looper after
 * clicks, so posted UI work runs before each assertion.
 */
package com.cylavio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galdelin.client.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The board screen: GaldeLinActivity, its view and dialogs, against the stub server, opened the
 * way the home screen opens a board.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

	/**
	 * Runs before every test, so the server is up before any activity or helper sends a request.
	 */
	@Before
	public void start() throws Exception {
		StubServer.ensureStarted();
	}

	/**
	 * Sends one form request and parses the reply as a JSON object; a reply that is not an object
	 * throws.
	 */
	static JSONObject api(String params) throws Exception {
		return new JSONObject(StubServer.call(params));
	}

	/**
	 * The board is named "Board " plus the owner's name, with description "About", which job18 and
	 * job31 check. defaultPermission becomes the rights everyone else gets.
	 */
	static long createBoard(User owner, int defaultPermission) throws Exception {
		return api("controller=board&action=create&name=Board+" + owner.username + "&description=About&permission="
				+ defaultPermission + "&_sessionid=" + owner.sessionId).getLong("id");
	}

	/**
	 * Posts straight to serverURL rather than through StubServer.call, because get_board_data and
	 * get_thumbnail answer with raw bytes, not text.
	 */
	static byte[] post(String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GaldeLinActivity.serverURL).openConnection();
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(params.getBytes("UTF-8"));
		os.close();
		return c.getInputStream().readAllBytes();
	}

	/** The board's stored records as "<user_id> <CMD>", read through get_board_data. */
	static String records(User u, long id) throws Exception {
		// Each record is an int length followed by that many bytes. ISO-8859-1 maps every byte to
		// one char, so binary stroke data cannot break the decoding.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				post("controller=board&action=get_board_data&id=" + id + "&_sessionid=" + u.sessionId)));
		StringBuilder sb = new StringBuilder();
		// available() on a byte array stream counts the bytes left, so the loop ends with the
		// reply. An empty board gives "".
		while (in.available() > 0) {
			byte[] r = new byte[in.readInt()];
			in.readFully(r);
			// The record is split into at most four fields and fields 0 and 2 are kept. For
			// example, a record whose first and third fields are 12 and SHAPE adds "12 SHAPE;".
			String[] f = new String(r, "ISO-8859-1").split(" ", 4);
			sb.append(f[0]).append(' ').append(f[2]).append(';');
		}
		return sb.toString();
	}

	/** Opens the board as HomeActivity2.switchToBoard does and waits for the join to finish. */
	static ActivityController<GaldeLinActivity> open(User user, long boardId, long ownerId, boolean drawable)
			throws Exception {
		// The activity is built with this user as User.current, as it is after signing in.
		User.current = user;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GaldeLinActivity.class);
		intent.putExtra("board_id", boardId);
		intent.putExtra("owner_id", ownerId);
		intent.putExtra("drawable", drawable);
		intent.putExtra("session_id", user.sessionId);
		// setup() takes the activity through create, start, resume and visible before the wait
		// below.
		ActivityController<GaldeLinActivity> c = Robolectric.buildActivity(GaldeLinActivity.class, intent).setup();
		final GaldeLinActivity a = c.get();
		final MyImageView view = (MyImageView) a.myImageView;
		// A local board (id 0) is ready once the bitmap exists. A server board also needs the join
		// reply, the first load finished, no render thread running and the loading dialog closed.
		StubServer.waitFor(() -> view.getBitmap() != null && (boardId == 0 || a.board != null && !a.firstLoad
				&& view.renderThread == null && !loading(a).isShowing()));
		return c;
	}

	static GaldeLinActivity open(User user, long boardId, long ownerId) throws Exception {
		// As on the home screen, drawable is true only when the user owns the board.
		return open(user, boardId, ownerId, ownerId == user.userId).get();
	}

	/** Draws a stroke with one finger from (x, y) in steps of 20 pixels. */
	static void stroke(GaldeLinActivity a, float x, float y) {
		View v = (View) a.myImageView;
		long t = SystemClock.uptimeMillis();
		// Down at (x, y), then four moves 10 ms apart, each 20 px further on both axes, then up at
		// (x+80, y+80). For example, a stroke from (50, 50) ends at (130, 130).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 20, y + i * 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 80, y + 80, 0));
	}

	/** A private field the screen keeps its state in. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static List<RenderShape> shapes(GaldeLinActivity a) throws Exception {
		// The view's rendered shapes, one per stroke drawn or received; tests count them and read
		// their owner ids.
		return field(a.myImageView, "shapes");
	}

	static ProgressDialog loading(GaldeLinActivity a) throws Exception {
		return field(a, "loadingProgDialog");
	}

	/**
	 * Joins each shape's owner id with ';' in list order. For example, shapes by users 4 and 7
	 * give "4;7;".
	 */
	static String owners(GaldeLinActivity a) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (RenderShape rs : shapes(a))
			sb.append(rs.owner_id).append(';');
		return sb.toString();
	}

	static void waitRecords(User u, long id, String expected) throws Exception {
		// Polls until the stored records read exactly as expected; "" means the board holds no
		// records.
		StubServer.waitFor(() -> records(u, id).equals(expected));
	}

	static void click(GaldeLinActivity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String chat(GaldeLinActivity a) {
		return ((TextView) a.findViewById(R.id.textView_title)).getText().toString();
	}

	/** Picks an entry of the board's "more" menu and returns the dialog fragment's view it opens. */
	static View menu(GaldeLinActivity a, int item, String tag) {
		click(a, R.id.imageButton_more);
		MenuItem mi = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item);
		// Fails at once if this user is not offered the item, before its action is tried.
		assertTrue(mi.isVisible());
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		// The fragment transaction runs now so findFragmentByTag can find the dialog. A null tag
		// is for items that open no fragment.
		a.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return tag == null ? null : a.getFragmentManager().findFragmentByTag(tag).getView();
	}

	static void ok(AlertDialog d) {
		// Presses the positive button, then runs the work it posted.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String notice() {
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the latest alert's message, where Dialogs puts notices and warnings; it throws if
		// no alert has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static User guest() throws Exception {
		// An anonymous login returns a guest's id, name and session.
		JSONObject jo = api("controller=login&action=anonymous");
		return new User(jo.getLong("user_id"), jo.getString("username"), jo.getString("session_id"));
	}

	/**
	 * The owner draws two strokes and chats "hi". A viewer who then joins gets the board's name
	 * and owner, read-only rights from default 1, both shapes, and a view range fitted to them.
	 * The viewer also gets a progress bar at datasize, the earlier chat line and a member list of
	 * two.
	 */
	@Test
	public void job18JoinLoadsInfoRightsFittedDrawingCommentsAndViewers() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		stroke(a, 50, 50);
		stroke(a, 50, 250);
		// The trailing newline makes the chat box send the line, as job28 shows.
		type(a.getWindow().getDecorView(), R.id.editText_name, "hi\n");
		waitRecords(owner, id, owner.userId + " SHAPE;" + owner.userId + " SHAPE;");

		GaldeLinActivity b = open(viewer, id, owner.userId);
		assertEquals("Board " + owner.username, b.board.name);
		assertEquals(owner.username, b.board.ownerName);
		assertEquals(1, b.getPermission());
		assertFalse(b.drawable);
		assertEquals(2, shapes(b).size());
		assertTrue(b.myImageView.getViewPort().getRange().getX() >= 1.2f);
		assertTrue(b.board.datasize > 0);
		// The progress bar ends at the board's datasize, so the whole download was counted.
		assertEquals(b.board.datasize, loading(b).getProgress());
		StubServer.waitFor(() -> chat(b).contains(owner.username + " said: hi") && b.memberList.size() == 2);
		// A viewer without the write bit gets a system line about it in the chat.
		assertTrue(chat(b).contains("System said: You don't have write permisson"));
	}

	/**
	 * The owner's stroke shows locally at once, is stored as one SHAPE record, and reaches the
	 * viewer with the owner's id and identical stroke bytes.
	 */
	@Test
	public void job19FingerStrokeReachesServerAndOtherViewer() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		stroke(a, 60, 60);
		assertEquals(1, shapes(a).size());
		waitRecords(owner, id, owner.userId + " SHAPE;");
		StubServer.waitFor(() -> shapes(b).size() == 1);
		assertEquals(owner.userId, shapes(b).get(0).owner_id);
		// Comparing the serialized bytes checks that the stroke crossed the network unchanged.
		assertArrayEquals(shapes(a).get(0).getLines().get(0).toByteArray(), shapes(b).get(0).getLines().get(0).toByteArray());
	}

	/**
	 * The fourth swatch turns both the pen and its preview red, and width 50 sizes the pen from
	 * the view range. The colour picker opened from the preview sets a black background, which is
	 * stored as BGCOLOR and reaches the viewer. The viewer, without write rights, gets a toast
	 * instead of a picker.
	 */
	@Test
	public void job21PenDialogColoursWidthAndBackgroundSentToAll() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		click(a, R.id.imageButtonPen);
		Dialog pen = a.pendlg;
		assertTrue(pen.isShowing());
		pen.findViewById(R.id.imageButtonColor4).performClick();
		assertEquals(0xffff0000, a.myImageView.getPen().getColor());
		assertEquals(0xffff0000, ((DrawView) pen.findViewById(R.id.drawViewPen)).pen.getColor());
		assertEquals(0xff000080, ((ImageButton_Color) pen.findViewById(R.id.imageButtonColor15)).getColor());
		((SeekBar) pen.findViewById(R.id.seekBarPenWidth)).setProgress(50);
		// The width slider is a fraction of the visible width: progress 50 gives 0.05 times
		// range.x. For example, a range of 10 units gives a pen of 0.5.
		assertEquals(0.05f * a.myImageView.getViewPort().getRange().getX(), a.myImageView.getPen().getSize(), 1e-6f);
		pen.findViewById(R.id.drawViewPen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		long t = SystemClock.uptimeMillis();
		// The touch lies far below the picker's square, and the test expects black from it once OK
		// is pressed.
		square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5000, 0));
		ok(picker);
		assertEquals(0xff000000, a.myImageView.getBgColor());
		waitRecords(owner, id, owner.userId + " BGCOLOR;");
		StubServer.waitFor(() -> b.myImageView.getBgColor() == 0xff000000);

		click(b, R.id.imageButtonPen);
		b.pendlg.findViewById(R.id.drawViewPen).performClick();
		assertEquals("You don't have permission in this board.", ShadowToast.getTextOfLatestToast());
		// The latest alert is still the owner's picker, so none was opened for the viewer.
		assertEquals(picker, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Setting the transparency slider to 128 puts 128 in the alpha byte of the pen colour. The
	 * eraser slider sizes the eraser the way the width slider sizes the pen, and the next stroke
	 * is stored as an Eraser.
	 */
	@Test
	public void job22TransparencyAndEraserSliders() throws Exception {
		User owner = StubServer.register();
		GaldeLinActivity a = open(owner, createBoard(owner, 1), owner.userId);
		SeekBar transparent = (SeekBar) a.findViewById(R.id.seekBar_Transparent);
		click(a, R.id.imageButtonTransparent);
		assertEquals(View.VISIBLE, transparent.getVisibility());
		transparent.setProgress(128);
		// The unsigned shift by 24 leaves only the top byte, the alpha channel.
		assertEquals(128, a.myImageView.getPen().getColor() >>> 24);
		click(a, R.id.imageButtonEraser);
		click(a, R.id.imageButtonEraser);
		SeekBar eraser = (SeekBar) a.findViewById(R.id.seekBar_Eraser);
		assertEquals(View.VISIBLE, eraser.getVisibility());
		eraser.setProgress(50);
		assertEquals(0.05f * a.myImageView.getViewPort().getRange().getX(), a.myImageView.getEraser().getSize(), 1e-6f);
		stroke(a, 60, 60);
		assertTrue(shapes(a).get(0).getLines().get(0) instanceof Eraser);
	}

	/**
	 * Two fingers moving apart zoom in and move the centre. Lifting afterwards must not leave a
	 * stroke behind.
	 */
	@Test
	public void job23TwoFingerZoomAndPanChangeTheViewport() throws Exception {
		User owner = StubServer.register();
		GaldeLinActivity a = open(owner, createBoard(owner, 1), owner.userId);
		View v = (View) a.myImageView;
		ViewPort vp = a.myImageView.getViewPort();
		float range = vp.getRange().getX(), cx = vp.getCenter().getX();
		v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 140));
		v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 60, 100, 180));
		v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20, 100, 220));
		// The finger gap grows from 40 px on the first event to 200 px on the last, five times
		// wider, and the range is expected to shrink by the same factor.
		assertEquals(range / 5, vp.getRange().getX(), 1e-4f);
		assertNotEquals(cx, vp.getCenter().getX());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 100, 0));
		assertTrue(shapes(a).isEmpty());
	}

	/**
	 * Builds a two-pointer event with pointer ids 0 and 1, both at height y, one at x and one at
	 * x2.
	 */
	static MotionEvent twoFingers(int action, float x, float y, float x2) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = x;
		c[0].y = y;
		c[1].x = x2;
		c[1].y = y;
		long t = SystemClock.uptimeMillis();
		// The long form of obtain is used because the short one only makes single-pointer events.
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * With default 3 both users can draw. The owner's undo removes only the owner's latest stroke
	 * and keeps the viewer's, and the server and the viewer drop that same stroke.
	 */
	@Test
	public void job24UndoOfMyLastStrokeSentToAll() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 3);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		stroke(a, 50, 50);
		StubServer.waitFor(() -> shapes(b).size() == 1);
		stroke(b, 50, 150);
		waitRecords(owner, id, owner.userId + " SHAPE;" + viewer.userId + " SHAPE;");
		stroke(a, 50, 250);
		StubServer.waitFor(() -> shapes(b).size() == 3 && shapes(a).size() == 3);
		click(a, R.id.ImageButton_Undo);
		// Shapes by owner, viewer, owner leave owner, viewer after the undo.
		String left = owner.userId + ";" + viewer.userId + ";";
		assertEquals(left, owners(a));
		waitRecords(owner, id, owner.userId + " SHAPE;" + viewer.userId + " SHAPE;");
		StubServer.waitFor(() -> owners(b).equals(left));
	}

	/**
	 * A non-owner's clear is refused with a toast. The owner's clear, once confirmed, empties the
	 * local board, the stored records and the viewer's board.
	 */
	@Test
	public void job25ClearByOwnerSentToAllOthersGetToast() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 3);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		stroke(a, 50, 50);
		StubServer.waitFor(() -> shapes(b).size() == 1);
		click(b, R.id.imageButtonClear);
		assertEquals("Only board owner can clear whole board", ShadowToast.getTextOfLatestToast());
		click(a, R.id.imageButtonClear);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shapes(a).isEmpty());
		waitRecords(owner, id, "");
		StubServer.waitFor(() -> shapes(b).isEmpty());
	}

	/**
	 * With default 7 the viewer may replay three stored strokes and one drawn in this session.
	 * Play, then pause at cursor 1 naming the owner as the one drawing. Then seek to 2, play on to
	 * cursor 4 naming the viewer, and stop, which hides the seek bar and keeps the cursor.
	 */
	@Test
	public void job26ReplayPlayPauseStopSpeedSeekAndDrawer() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 7);
		GaldeLinActivity a = open(owner, id, owner.userId);
		stroke(a, 50, 50);
		stroke(a, 50, 250);
		stroke(a, 150, 50);
		waitRecords(owner, id, owner.userId + " SHAPE;" + owner.userId + " SHAPE;" + owner.userId + " SHAPE;");
		GaldeLinActivity b = open(viewer, id, owner.userId);
		stroke(b, 150, 250); // drawn in this session
		((Spinner) b.findViewById(R.id.spinner_Speed)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		// The fifth speed entry is expected to set playSpeed to 250, within 2.
		assertEquals(250, ((MyImageView) b.myImageView).playSpeed, 2);
		// Waits until the owner's name is known, so the "Drawing:" line can show it.
		StubServer.waitFor(() -> owner.username.equals(b.userMap.getUsername(owner.userId)));
		click(b, R.id.imageButton_Play);
		assertEquals(View.VISIBLE, b.findViewById(R.id.seekBar_Playing).getVisibility());
		StubServer.waitFor(() -> b.myImageView.getCursor() == 1);
		click(b, R.id.imageButton_Play);
		assertFalse(b.myImageView.isPlaying());
		assertEquals(1, b.myImageView.getCursor());
		assertEquals(1, ((SeekBar) b.findViewById(R.id.seekBar_Playing)).getProgress());
		assertEquals("Drawing: " + owner.username, ((TextView) b.findViewById(R.id.textView_drawing)).getText().toString());
		SeekBar seek = (SeekBar) b.findViewById(R.id.seekBar_Playing);
		seek.setProgress(2);
		// setProgress alone does not seek, so the stop-tracking callback is called by hand, as the
		// end of a drag would call it.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(2, b.myImageView.getCursor());
		click(b, R.id.imageButton_Play);
		// Cursor 4 is the three stored strokes plus the one drawn in this session.
		StubServer.waitFor(() -> b.myImageView.getCursor() == 4);
		assertEquals("Drawing: " + viewer.username, ((TextView) b.findViewById(R.id.textView_drawing)).getText().toString());
		click(b, R.id.imageButton_Stop);
		assertEquals(View.GONE, seek.getVisibility());
		assertFalse(b.myImageView.isPlaying());
		assertEquals(4, b.myImageView.getCursor());
	}

	/**
	 * The owner seeks to the first of two strokes and reverts. After the success toast, one shape
	 * remains locally and one record on the server. A viewer's revert is refused with not_owner.
	 */
	@Test
	public void job27RevertToReplayPositionByOwnerOnly() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 5);
		GaldeLinActivity a = open(owner, id, owner.userId);
		stroke(a, 50, 50);
		stroke(a, 50, 250);
		waitRecords(owner, id, owner.userId + " SHAPE;" + owner.userId + " SHAPE;");
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekBar_Playing);
		seek.setProgress(1);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		click(a, R.id.button_Revert);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		StubServer.waitFor(() -> "Revert Successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shapes(a).size());
		assertEquals(owner.userId + " SHAPE;", records(owner, id));

		GaldeLinActivity b = open(viewer, id, owner.userId);
		click(b, R.id.button_Revert);
		assertEquals(b.getString(R.string.not_owner), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The newline ending the text sends "hello" and empties the box. The owner sees it as "You
	 * said", the viewer sees it under the owner's name, and it is stored as a comment.
	 */
	@Test
	public void job28ChatLineEndingInNewlineIsSent() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		EditText edit = (EditText) a.findViewById(R.id.editText_name);
		edit.setText("hel");
		// The text arrives in two edits, so the newline comes in a later change, as typing would
		// bring it.
		edit.append("lo\n");
		assertEquals("", edit.getText().toString());
		assertTrue(chat(a).contains("You said: hello\n"));
		StubServer.waitFor(() -> chat(b).contains(owner.username + " said: hello\n"));
		assertEquals("[{\"user_name\":\"" + owner.username + "\",\"message\":\"hello\"}]",
				StubServer.call("controller=comment&action=get_comments&board_id=" + id + "&_sessionid=" + owner.sessionId));
	}

	/**
	 * The viewers dialog lists both members. A third user joining shows up after refreshViewers
	 * while the dialog is open, and the three names match the users.
	 */
	@Test
	public void job29ViewersDialogListsAllAndRefreshesWhileOpen() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register(), third = StubServer.register();
		long id = createBoard(owner, 1);
		open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		StubServer.waitFor(() -> b.memberList.size() == 2);
		click(b, R.id.ImageButton_Viewer);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_Viewer);
		assertEquals(2, list.getCount());
		open(third, id, owner.userId);
		// Waits until the server lists the third user, so the refresh has a new name to fetch.
		StubServer.waitFor(() -> StubServer.call("controller=board&action=get_viewers&id=" + id + "&_sessionid="
				+ owner.sessionId).contains(third.username));
		b.refreshViewers(); // the minute's refresh
		StubServer.waitFor(() -> list.getCount() == 3);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 3; i++)
			names.add(list.getItemAtPosition(i).toString());
		assertEquals(new HashSet<String>(Arrays.asList(owner.username, viewer.username, third.username)), names);
	}

	/**
	 * The invite dialog rejects an empty name, reports an unknown one and invites a known user
	 * with write checked. Once that user accepts, their rights on the board are 3. By email, an
	 * address with '+' still reaches the new account's invited list.
	 */
	@Test
	public void job30InviteByNameOrEmailWithRights() throws Exception {
		User owner = StubServer.register(), friend = StubServer.register();
		String other = "p" + friend.username, email = other + "+boards@example.org"; // a '+' as many addresses have
		// The email is URL-encoded here, so its '+' reaches the server rather than turning into a
		// space.
		String session = api("controller=login&action=register&username=" + other + "&email="
				+ HomeActivity2.urlEncode(email) + "&password=password1").getString("session_id");
		long id = createBoard(owner, 0);
		GaldeLinActivity a = open(owner, id, owner.userId);
		View dlg = menu(a, R.id.menuItem_invite, "invite");
		dlg.findViewById(R.id.button_inviteOK).performClick();
		assertEquals("TextBox cannot be empty!", notice());
		type(dlg, R.id.editText_inviteUsername, "nobody" + owner.username);
		dlg.findViewById(R.id.button_inviteOK).performClick();
		StubServer.waitFor(() -> notice().equals("No such user."));
		type(dlg, R.id.editText_inviteUsername, friend.username);
		((CheckBox) dlg.findViewById(R.id.checkBox_inviteWrite)).setChecked(true);
		dlg.findViewById(R.id.button_inviteOK).performClick();
		StubServer.waitFor(() -> notice().equals("User Invited!"));
		api("controller=board&action=accept_invitation&board_id=" + id + "&_sessionid=" + friend.sessionId);
		assertEquals(3, api("controller=board&action=join&id=" + id + "&_sessionid=" + friend.sessionId).getInt("permission"));

		dlg = menu(a, R.id.menuItem_invite, "invite");
		((Spinner) dlg.findViewById(R.id.spinner_inviteType)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.editText_inviteEmail).getVisibility());
		type(dlg, R.id.editText_inviteEmail, email);
		dlg.findViewById(R.id.button_inviteOK).performClick();
		// Passes once the invited list for the new account holds this board's id.
		StubServer.waitFor(() -> StubServer.call("controller=board&action=get_invited&_sessionid=" + session)
				.contains("\"id\":" + id + ","));
	}

	/**
	 * With default 5 and the viewer's own 9, the read, write, replay and export boxes read 1010
	 * for everyone and 1001 for the viewer.
	 */
	@Test
	public void job31BoardInfoDialog() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 5);
		api("controller=board&action=set_permission&board_id=" + id + "&user_id=" + viewer.userId + "&permission=9&_sessionid=" + owner.sessionId);
		View dlg = menu(open(viewer, id, owner.userId), R.id.menuItem_boardInfo, "board_info");
		assertEquals("Board " + owner.username, ((TextView) dlg.findViewById(R.id.textView_infoBoardName)).getText().toString());
		assertEquals("About", ((TextView) dlg.findViewById(R.id.textView_infoDescription)).getText().toString());
		assertEquals(owner.username, ((TextView) dlg.findViewById(R.id.textView_owner)).getText().toString());
		assertEquals("1010", checks(dlg, R.id.checkBox_infoPubRead, R.id.checkBox_infoPubWrite, R.id.checkBox_infoPubReplay, R.id.checkBox_infoPubExport));
		assertEquals("1001", checks(dlg, R.id.checkBox_infoMyRead, R.id.checkBox_infoMyWrite, R.id.checkBox_infoMyReplay, R.id.checkBox_infoMyExport));
	}

	/**
	 * One character per box in the order given: "1" for checked, "0" for unchecked.
	 */
	static String checks(View root, int... ids) {
		String s = "";
		for (int id : ids)
			s += ((CheckBox) root.findViewById(id)).isChecked() ? "1" : "0";
		return s;
	}

	/**
	 * Default 1 shows as 1000, and ticking replay makes it 5 in the activity and on the server.
	 * The member's row shows 3 as 1100, and ticking export makes it 11. Adding a user with read
	 * and replay stores 5 and adds a second row. A dialog closed before its list arrives must not
	 * crash anything.
	 */
	@Test
	public void job32PermissionsDialogDefaultsPerUserAndAddUser() throws Exception {
		User owner = StubServer.register(), member = StubServer.register(), added = StubServer.register();
		long id = createBoard(owner, 1);
		String perms = "controller=board&action=get_permissions&board_id=" + id + "&_sessionid=" + owner.sessionId;
		api("controller=board&action=set_permission&board_id=" + id + "&user_id=" + member.userId + "&permission=3&_sessionid=" + owner.sessionId);
		GaldeLinActivity a = open(owner, id, owner.userId);
		View dlg = menu(a, R.id.menuItem_permissions, "permissions");
		assertEquals("1000", checks(dlg, R.id.checkBox_permOthersRead, R.id.checkBox_permOthersWrite, R.id.checkBox_permOthersReplay, R.id.checkBox_permOthersExport));
		dlg.findViewById(R.id.checkBox_permOthersReplay).performClick();
		StubServer.waitFor(() -> a.board.default_permission == 5);
		assertEquals(5, api("controller=board&action=join&id=" + id + "&_sessionid=" + member.sessionId).getInt("default_permission"));

		ListView list = (ListView) dlg.findViewById(R.id.listView_permission);
		// Waits for the rows fetched from the server to be laid out; only the member has rights of
		// their own, so there is one row.
		StubServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals(member.username, ((TextView) row.findViewById(R.id.textView_permUsername)).getText().toString());
		assertEquals("1100", checks(row, R.id.checkBox_permRead, R.id.checkBox_permWrite, R.id.checkBox_permReplay, R.id.checkBox_permExport));
		row.findViewById(R.id.checkBox_permExport).performClick();
		// 3 with the export bit added gives the 11 the server should now hold.
		StubServer.waitFor(() -> StubServer.call(perms).contains("\"permission\":11"));

		dlg.findViewById(R.id.button_addUser).performClick();
		a.getFragmentManager().executePendingTransactions();
		View add = a.getFragmentManager().findFragmentByTag("add_user_permission").getView();
		type(add, R.id.editText_addUserPermissionUsername, added.username);
		((CheckBox) add.findViewById(R.id.checkBox_permRead)).setChecked(true);
		((CheckBox) add.findViewById(R.id.checkBox_permReplay)).setChecked(true);
		add.findViewById(R.id.button_addUserPermissionOK).performClick();
		StubServer.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(added.username, ((Permission) list.getAdapter().getItem(1)).user.username);
		// Read and replay together give 5, the same mask that board default 5 shows as 1010 in
		// job31.
		assertTrue(StubServer.call(perms).contains("{\"user_id\":" + added.userId + ",\"username\":\"" + added.username + "\",\"permission\":5}"));

		// Closed before its list arrives: the late list breaks nothing, on any thread.
		AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		// A crash on a background thread would not fail the test by itself, so the default handler
		// records it for the final assert.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		synchronized (StubServer.server) { // the list is sent once the dialog is closed
			menu(a, R.id.menuItem_permissions, null);
			((DialogFragment) a.getFragmentManager().findFragmentByTag("permissions")).dismiss();
			a.getFragmentManager().executePendingTransactions();
		}
		// The pause lets the held-back reply reach the closed dialog, and idling runs any UI work
		// it posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(null, crash.get());
	}

	/** Exports through the export and folder dialogs; returns the path of the file asked for. */
	static File export(GaldeLinActivity a, int size, String w, String h, String name) throws Exception {
		View dlg = menu(a, R.id.menuItem_export, "export");
		RadioGroup rg = (RadioGroup) dlg.findViewById(R.id.radioGroup_resolution);
		// Ten listed sizes plus a last button, index 10, for a custom size read from the width and
		// height boxes.
		assertEquals(11, rg.getChildCount());
		((RadioButton) rg.getChildAt(size)).setChecked(true);
		type(dlg, R.id.editText_width, w);
		type(dlg, R.id.editText_height, h);
		dlg.findViewById(R.id.button_exportOK).performClick();
		a.getFragmentManager().executePendingTransactions();
		View files = a.getFragmentManager().findFragmentByTag("file_dialog").getView();
		// The file dialog's name box also has the id editText_width.
		type(files, R.id.editText_width, name);
		files.findViewById(R.id.button_fileDialog_OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder shown in the dialog, plus the name and ".png", gives the file the picture is
		// expected in.
		return new File(((TextView) files.findViewById(R.id.textView_filePath)).getText() + "/" + name + ".png");
	}

	/**
	 * A listed size saves the picture and reports its path, and the same name again asks about
	 * overwriting. A custom size with only a width is refused and writes nothing; with both sizes
	 * it saves. A viewer on default 1 has no export right and gets a toast.
	 */
	@Test
	public void job33ExportAtListedAndCustomSize() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		File listed = export(a, 1, "", "", "listed" + owner.username);
		StubServer.waitFor(() -> listed.exists() && notice().equals("Picture saved to " + listed.getPath()));
		export(a, 1, "", "", "listed" + owner.username);
		assertEquals(a.getString(R.string.file_overwrite_desc), notice());

		File custom = export(a, 10, "200", "", "custom" + owner.username);
		assertEquals("Please fill both width and height editbox.", notice());
		assertFalse(custom.exists());
		export(a, 10, "200", "100", "custom" + owner.username);
		StubServer.waitFor(() -> custom.exists());

		click(open(viewer, id, owner.userId), R.id.imageButton_more);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuItem_export, 0);
		assertEquals(a.getString(R.string.no_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job34RateShowsMyRatingAndSendsNewOne() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		String rating = "controller=board&action=get_my_board_rating&board_id=" + id + "&_sessionid=" + viewer.sessionId;
		api("controller=board&action=rate_board&board_id=" + id + "&rating=3&_sessionid=" + viewer.sessionId);
		View dlg = menu(open(viewer, id, owner.userId), R.id.menuItem_rate, "rating");
		RatingBar bar = (RatingBar) dlg.findViewById(R.id.ratingBar_board);
		StubServer.waitFor(() -> bar.getRating() == 3f);
		Locale locale = Locale.getDefault();
		// Under this locale 4.5 formats as "4,5", so the stored 4.5 shows the rating is sent
		// independently of the locale.
		Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4.5f, true);
		Locale.setDefault(locale);
		StubServer.waitFor(() -> "Board Rated!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4.5, api(rating).getJSONObject("result").getDouble("rating"), 0);

		click(open(owner, id, owner.userId), R.id.imageButton_more);
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuItem_rate).isVisible());
	}

	/**
	 * Share starts a chooser around an ACTION_SEND whose picture file is not empty. Full screen
	 * hides the toolbar layout and a second press shows it again, and home finishes the activity.
	 */
	@Test
	public void job35ShareFullScreenAndHome() throws Exception {
		User owner = StubServer.register();
		GaldeLinActivity a = open(owner, createBoard(owner, 1), owner.userId);
		click(a, R.id.ImageButton_Share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(picture.getPath()).length() > 0);
		click(a, R.id.imageButtonFullscreen);
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout1).getVisibility());
		click(a, R.id.imageButtonFullscreen);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout1).getVisibility());
		click(a, R.id.imageButton_Home);
		assertTrue(a.isFinishing());
	}

	/**
	 * Pausing and stopping right after a stroke still stores it, uploads a thumbnail and leaves
	 * the viewer list empty. The swatch colours are saved to colors.cfg, and a later open restores
	 * the changed swatch.
	 */
	@Test
	public void job36LeavingUploadsThumbnailSendsLeaveAndSavesColours() throws Exception {
		User owner = StubServer.register();
		long id = createBoard(owner, 1);
		String viewers = "controller=board&action=get_viewers&id=" + id + "&_sessionid=" + owner.sessionId;
		String thumbnail = "controller=board&action=get_thumbnail&board_id=" + id;
		ActivityController<GaldeLinActivity> c = open(owner, id, owner.userId, true);
		GaldeLinActivity a = c.get();
		StubServer.waitFor(() -> StubServer.call(viewers).contains(owner.username));
		click(a, R.id.imageButtonPen);
		((ImageButton_Color) a.pendlg.findViewById(R.id.imageButtonColor16)).setColor(0xff123456);
		stroke(a, 50, 50);
		c.pause().stop(); // at once, while the stroke is still being sent
		waitRecords(owner, id, owner.userId + " SHAPE;");
		StubServer.waitFor(() -> post(thumbnail).length > 1 && StubServer.call(viewers).equals("{}"));
		// 64 bytes hold the 16 swatch colours at 4 bytes each.
		assertEquals(64, a.getFileStreamPath("colors.cfg").length());

		GaldeLinActivity b = open(owner, id, owner.userId);
		click(b, R.id.imageButtonPen);
		assertEquals(0xff123456, ((ImageButton_Color) b.pendlg.findViewById(R.id.imageButtonColor16)).getColor());
		((int[]) field(b, "basicColors"))[15] = 0xff000000;
	}

	@Test
	public void job37KickByOwnerSendsTheOtherHome() throws Exception {
		User owner = StubServer.register(), viewer = StubServer.register();
		long id = createBoard(owner, 1);
		GaldeLinActivity a = open(owner, id, owner.userId);
		GaldeLinActivity b = open(viewer, id, owner.userId);
		// Waits until one side sees both members, so the viewer is on the board before the kick.
		StubServer.waitFor(() -> a.memberList.size() == 2 || b.memberList.size() == 2);
		a.sendData("KICK", Long.toString(viewer.userId).getBytes());
		StubServer.waitFor(() -> b.isFinishing());
		assertFalse(a.isFinishing());
	}

	/**
	 * A guest on local board 0 draws without the server. The chat warns that nothing is kept,
	 * revert is disabled, and the stroke queues nothing to send. The background picker still
	 * opens.
	 */
	@Test
	public void job38GuestLocalBoardDrawsWithoutServer() throws Exception {
		User guest = guest();
		ActivityController<GaldeLinActivity> c = open(guest, 0, guest.userId, true);
		GaldeLinActivity a = c.get();
		assertTrue(chat(a).contains("won't be keep in cloud"));
		assertFalse(a.findViewById(R.id.button_Revert).isEnabled());
		stroke(a, 50, 50);
		assertEquals(1, shapes(a).size());
		assertTrue(a.udpClient.sendQueue.isEmpty());
		click(a, R.id.imageButtonPen);
		a.pendlg.findViewById(R.id.drawViewPen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * The owner gets 15 and draws. A member's own 9 replaces the default 3, so the member cannot
	 * draw or undo. Another user gets the default 3 and draws. A guest gets 1 and can neither
	 * replay nor draw.
	 */
	@Test
	public void rightsByOwnerOwnDefaultAndGuest() throws Exception {
		User owner = StubServer.register(), member = StubServer.register(), other = StubServer.register();
		long id = createBoard(owner, 3);
		api("controller=board&action=set_permission&board_id=" + id + "&user_id=" + member.userId + "&permission=9&_sessionid=" + owner.sessionId);
		GaldeLinActivity a = open(owner, id, owner.userId);
		assertEquals(15, a.getPermission());
		assertTrue(a.drawable);
		GaldeLinActivity m = open(member, id, owner.userId);
		assertEquals(9, m.getPermission());
		assertFalse(m.drawable);
		click(m, R.id.ImageButton_Undo);
		assertEquals(m.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
		GaldeLinActivity o = open(other, id, owner.userId);
		assertEquals(3, o.getPermission());
		assertTrue(o.drawable);
		User guest = guest();
		GaldeLinActivity g = open(guest, id, owner.userId);
		// The guest gets 1 although the board's default is 3.
		assertEquals(1, g.getPermission());
		assertFalse(g.drawable);
		click(g, R.id.imageButton_Play);
		assertEquals(g.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
		stroke(g, 50, 50);
		assertTrue(shapes(g).isEmpty());
	}
}
