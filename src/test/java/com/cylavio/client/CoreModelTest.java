/*
 * Checks that shapes, lines, erasers, components, viewports and points survive a byte round trip,
 * and that short or corrupt length prefixes raise ParseException. It also checks the manager flag
 * on User and runs HTTP against the stub server. The HTTP test chains its steps: registering
 * yields the session, the session creates the board, and the board id directs the thumbnail upload
 * and read-back.
 */
package com.cylavio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The byte forms the board data travels in, the manager rule, and HTTP's form and multipart
 * requests against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreModelTest {

	/**
	 * Holds one pen line of two points plus an eraser appended straight to the lines list, so a
	 * single list mixes entry types.
	 */
	static Shape sampleShape() {
		Shape shape = new Shape();
		shape.setPosition(new Point(0.25f, -0.5f));
		shape.setScale(2f, 2f);
		Line line = new Line();
		line.setPen(new Pen(0xff123456, 0.01f));
		line.addPoint(new Point(0.1f, 0.2f));
		line.addPoint(new Point(-0.3f, 0.4f));
		shape.addLine(line);
		Eraser eraser = new Eraser();
		eraser.addPoint(new Point(1f, 1f));
		shape.lines.add(eraser);
		return shape;
	}

	@Test
	public void shapeWithLineEraserAndComponentRoundTrips() throws Exception {
		Shape shape = sampleShape();
		Component group = new Component();
		group.shape = sampleShape();
		// The nested component makes three entries, in the order line, eraser, component, which
		// the checks below rely on.
		shape.lines.add(group);

		Shape copy = new Shape();
		copy.fromByteArray(shape.toByteArray());
		// Equal re-encoded bytes show that decoding dropped nothing, before the field-by-field
		// checks.
		assertArrayEquals(shape.toByteArray(), copy.toByteArray());
		assertEquals(0.25f, copy.getPosition().x, 0f);
		assertEquals(-0.5f, copy.getPosition().y, 0f);
		assertEquals(3, copy.getLines().size());
		Line line = (Line) copy.getLines().get(0);
		assertEquals(0xff123456, line.getPen().getColor());
		assertEquals(-0.3f, line.getPoints().getLast().getX(), 0f);
		assertTrue(copy.getLines().get(1) instanceof Eraser);
		// The nested shape keeps its own two entries, the line and the eraser.
		assertEquals(2, ((Component) copy.getLines().get(2)).shape.getLines().size());
	}

	@Test
	public void viewPortRoundTripsAndRejectsCorruptLengths() throws Exception {
		ViewPort vp = new ViewPort(0.5f, -1f, 2f, 1.5f);
		ViewPort copy = new ViewPort();
		copy.fromByteArray(vp.toByteArray());
		assertEquals(0.5f, copy.getCenter().getX(), 0f);
		assertEquals(1.5f, copy.getRange().getY(), 0f);

		byte[] bad = vp.toByteArray();
		// Lengths are written as big-endian ints, as in the helper below, so index 3 is the lowest
		// byte of the first prefix.
		bad[3] = 100; // center length larger than the rest
		try {
			copy.fromByteArray(bad);
			fail();
		} catch (ParseException e) {
		}
	}

	@Test
	public void pointAndLineRejectShortOrCorruptInput() throws Exception {
		Point p = new Point(1f, 2f);
		try {
			// Three bytes cannot hold even one float.
			p.fromByteArray(new byte[] { 0, 0, 0 });
			fail();
		} catch (ParseException e) {
		}
		// After the failed parse the point still reports its earlier y.
		assertEquals(2f, p.getY(), 0f);

		Line line = new Line();
		line.addPoint(new Point(0.1f, 0.2f));
		byte[] bytes = line.toByteArray();
		bytes[3] = 127; // pen length beyond the data
		try {
			new Line().fromByteArray(bytes);
			fail();
		} catch (ParseException e) {
		}

		try {
			new Shape().fromByteArray(shortPositionShape());
			fail();
		} catch (ParseException e) {
		}
	}

	/** A shape whose position is only 4 bytes, half a point. */
	static byte[] shortPositionShape() throws Exception {
		// Position length 4 with one float, then a length-8 block of two floats and a final zero
		// int; only the first prefix is short.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(4);
		dos.writeFloat(1f);
		dos.writeInt(8);
		dos.writeFloat(1f);
		dos.writeFloat(1f);
		dos.writeInt(0);
		return bos.toByteArray();
	}

	@Test
	public void managerBitOfAccountPermissions() {
		// Only the flagged account counts as manager; permissions 0 and the three-argument
		// constructor do not.
		assertTrue(new User(1, "a", "1_x", "a@b", true, User.Permission_Manager).isManager());
		assertFalse(new User(1, "a", "1_x", "a@b", true, 0).isManager());
		assertFalse(new User(1, "a", "1_x").isManager());
	}

	@Test
	public void formRequestAndMultipartUploadReachTheServer() throws Exception {
		StubServer.ensureStarted();
		// A nanosecond suffix gives each run its own username on the shared stub server.
		String name = "core" + System.nanoTime() % 100000;
		JSONObject user = new JSONObject(StubServer.call("controller=login&action=register&username=" + name
				+ "&email=" + name + "@x.org&password=password1"));
		String session = user.getString("session_id");
		// The session id has the same user-id-and-underscore form as the "1_x" used above.
		assertTrue(session.startsWith(user.getLong("user_id") + "_"));
		JSONObject board = new JSONObject(StubServer.call("controller=board&action=create&name=b&description=d&permission=1&category=1&_sessionid=" + session));
		long id = board.getLong("id");

		// The high bytes, the zero and the CR LF would be altered by any text or line-ending
		// handling of the multipart body, failing the final comparison.
		final byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xfe, '\r', '\n' };
		HashMap<String, String> prms = new HashMap<String, String>();
		prms.put("controller", "board");
		prms.put("action", "upload_thumbnail");
		prms.put("_sessionid", session);
		prms.put("board_id", Long.toString(id));
		// join waits for the upload, so the thumbnail exists before it is requested; its response
		// is ignored.
		HTTP.upload(prms, "upload", Long.toString(id), png, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
			}
		}).join();

		// The reply is read on another thread; the reference carries the bytes back, and it stays
		// null if copying throws, which fails the comparison.
		final AtomicReference<byte[]> got = new AtomicReference<byte[]>();
		HTTP.request("controller=board&action=get_thumbnail&board_id=" + id, new HTTP.OnConnectedListener() {
			@Override
			public void processStream(InputStream in) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ThumbnailDownloader.copyStream(in, bos);
					got.set(bos.toByteArray());
				} catch (Exception e) {
				}
			}
		}).join();
		assertArrayEquals(png, got.get());
	}
}
