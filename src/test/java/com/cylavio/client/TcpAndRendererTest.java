package com.cylavio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 39 and 40: TcpClient posts what a TCP server sends to the board's handler; PaintRenderer
 * draws its line.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpAndRendererTest {

	/** Serves the lines to one connection, then closes it. */
	static ServerSocket serve(final String lines) throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = ss.accept();
					OutputStream out = s.getOutputStream();
					out.write(lines.getBytes());
					out.close();
					s.close();
				} catch (Exception e) {
				}
			}
		}).start();
		return ss;
	}

	@Test
	public void tcpLinesReachTheBoardHandlerAndWaitForShapeReadsOne() throws Exception {
		Shape shape = CoreModelTest.sampleShape();
		String shapeLine = "SHAPE " + Base64.encodeToString(shape.toByteArray(), Base64.NO_WRAP) + "\n";
		String vpLine = "VIEWPORT " + Base64.encodeToString(new ViewPort(1, 2, 3, 4).toByteArray(), Base64.NO_WRAP) + "\n";
		Intent intent = new Intent().putExtra("board_id", 1L).putExtra("owner_id", 1L).putExtra("session_id", "1_a");
		GaldeLinActivity activity = Robolectric.buildActivity(GaldeLinActivity.class, intent).create().get();
		final List<Object> got = new ArrayList<Object>();
		activity.hdl = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.obj);
			}
		};

		// A shape whose eraser is an image stroke, a type with no class here: that stroke is skipped.
		byte[] image = shape.toByteArray();
		image[image.length - 5 - shape.getLines().get(1).toByteArray().length] = Stroke.Type_Image;
		String imageLine = "SHAPE " + Base64.encodeToString(image, Base64.NO_WRAP) + "\n";

		ServerSocket ss = serve(imageLine + shapeLine + "OTHER x\n" + vpLine + "CLEAR\n");
		TcpClient client = new TcpClient("127.0.0.1", ss.getLocalPort(), activity);
		assertTrue(client.isConnected());
		client.start();
		client.join(5000);
		StubServer.waitFor(() -> got.size() == 4);
		assertEquals(1, ((Shape) got.get(0)).getLines().size());
		assertArrayEquals(shape.toByteArray(), ((Shape) got.get(1)).toByteArray());
		assertEquals(4f, ((ViewPort) got.get(2)).getRange().getY(), 0f);
		assertEquals("CLEAR", got.get(3));
		ss.close();

		ss = serve(shapeLine);
		client = new TcpClient("127.0.0.1", ss.getLocalPort(), activity);
		assertArrayEquals(shape.toByteArray(), client.waitForShape().toByteArray());
		assertNull(client.waitForShape());
		ss.close();
	}

	@Test
	public void paintRendererDrawsItsLineAsATriangleStrip() {
		final List<String> calls = new ArrayList<String>();
		final float[][] vertices = new float[1][], colors = new float[1][];
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("glVertexPointer")) {
							FloatBuffer fb = (FloatBuffer) args[3];
							vertices[0] = new float[fb.remaining()];
							fb.duplicate().get(vertices[0]);
						}
						if (m.getName().equals("glColorPointer")) {
							FloatBuffer fb = (FloatBuffer) args[3];
							colors[0] = new float[fb.remaining()];
							fb.duplicate().get(colors[0]);
						}
						calls.add(m.getName() + (m.getName().equals("glDrawArrays") ? " " + args[0] + " " + args[2] : ""));
						return null;
					}
				});
		PaintRenderer renderer = new PaintRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 200, 100);
		calls.clear();
		renderer.onDrawFrame(gl);
		assertTrue(calls.contains("glDrawArrays " + GL10.GL_TRIANGLE_STRIP + " 6"));
		// Two vertices for each of the points (-1,-1), (0,1) and (1,-1), offset by the pen width.
		assertEquals(18, vertices[0].length);
		assertEquals(-1f, (vertices[0][0] + vertices[0][3]) / 2, 1e-5f);
		assertEquals(0f, (vertices[0][6] + vertices[0][9]) / 2, 1e-5f);
		assertEquals(1f, (vertices[0][12] + vertices[0][15]) / 2, 1e-5f);
		assertEquals(-1f, (vertices[0][13] + vertices[0][16]) / 2, 1e-5f);
		// The first pair sits across the first segment (1, 2), half the pen size 0.2 from its point.
		float dx = vertices[0][3] + 1, dy = vertices[0][4] + 1;
		assertEquals(0f, dx + 2 * dy, 1e-5f);
		assertEquals(0.1f, (float) Math.hypot(dx, dy), 1e-5f);
		// Every vertex in the pen's colour 0x12c, alpha 1.
		assertEquals(24, colors[0].length);
		for (int v = 0; v < 24; v += 4)
			assertArrayEquals(new float[] { 0f, 1 / 255f, 0x2c / 255f, 1f }, Arrays.copyOfRange(colors[0], v, v + 4), 1e-6f);

		// A vertical segment from (1,-1) up to (1,0), then a repeated point: finite vertices, the
		// pair at (1,-1) half the pen size to each side along x.
		renderer.line.addPoint(new Point(1, 0));
		renderer.line.addPoint(new Point(1, 0));
		renderer.line.createBuffer(new ViewPort());
		renderer.onDrawFrame(gl);
		assertEquals(30, vertices[0].length);
		for (float f : vertices[0])
			assertFalse(Float.isNaN(f));
		assertEquals(0.2f, vertices[0][12] - vertices[0][15], 1e-5f);
		assertEquals(-1f, vertices[0][16], 1e-5f);
	}
}
