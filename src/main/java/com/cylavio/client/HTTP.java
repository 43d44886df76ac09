package com.cylavio.client;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Requests to the board server at GaldeLinActivity.serverURL. Each request runs on its own
 * ReqThread, which hands the response body to the listener on that same thread.
 */
public class HTTP {
	private static final String LOG_TAG = "HTTP";

	public interface OnConnectedListener {
		void processStream(InputStream in);
	}

	/**
	 * Sends the form parameters, already in "a=1&b=2" form, as a POST body.
	 */
	public static ReqThread request(String params, OnConnectedListener listener) {
		ReqThread t = new ReqThread(params.getBytes(), "application/x-www-form-urlencoded", listener);
		t.start();
		return t;
	}

	/**
	 * Posts multipart/form-data: each parameter as a field, then the bytes as a file in the named
	 * field.
	 */
	public static ReqThread upload(Map<String, String> params, String field, String fileName, byte[] data,
			OnConnectedListener listener) {
		String boundary = "----" + UUID.randomUUID().toString();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				bos.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
						boundary, e.getKey(), e.getValue()).getBytes("UTF-8"));
			}
			bos.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n", boundary, field, fileName).getBytes("UTF-8"));
			bos.write(data);
			bos.write(String.format("\r\n--%s--\r\n", boundary).getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ReqThread t = new ReqThread(bos.toByteArray(), "multipart/form-data; boundary=" + boundary, listener);
		t.start();
		return t;
	}

	public static String getInputContent(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) != -1) {
			bos.write(buf, 0, count);
		}
		return bos.toString("UTF-8");
	}

	/**
	 * A Looper is prepared on this thread so a listener may raise a Toast from it. After cancel()
	 * the listener is not called.
	 */
	public static class ReqThread extends Thread {
		byte[] body;
		String contentType;
		OnConnectedListener listener;
		volatile boolean cancelled = false;

		ReqThread(byte[] body, String contentType, OnConnectedListener listener) {
			this.body = body;
			this.contentType = contentType;
			this.listener = listener;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			Looper.prepare();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(GaldeLinActivity.serverURL).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
				InputStream in = conn.getInputStream();
				if (!cancelled) {
					listener.processStream(in);
				}
				in.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.toString());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
