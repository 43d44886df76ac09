/*
 * Connects a TCP socket in the constructor and reads newline-terminated text commands from it.
 * Each SHAPE or VIEWPORT line carries a Base64 payload that is parsed and posted to the activity's
 * handler as the message object, and CLEAR is posted as the plain string. run loops until the
 * stream ends, while waitForShape reads a single line synchronously for one shape. Both readers
 * share the same reader, so running them at once would split the lines between them. sendString
 * writes raw bytes under the object's lock.
 */
package com.cylavio.client;

import android.os.Message;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpClient extends Thread {
	Socket socket;
	BufferedReader input;
	DataOutputStream output;
	/**
	 * Weak so this thread does not keep a finished activity alive; posts are dropped once it has
	 * been collected.
	 */
	private final WeakReference<GaldeLinActivity> activityReference;
			
	public boolean isConnected(){
		return (socket!=null);
	}
	
	/**
	 * Connects at once, blocking the calling thread; on failure the error is only printed and
	 * socket or input stays null, so run returns immediately.
	 */
	public TcpClient(String host,int port,GaldeLinActivity activity) {
		activityReference = new WeakReference<GaldeLinActivity>(activity);
		try {
			socket = new Socket(host, port);
			//inputストリームの方が届いた shape のストリームが流れてくる
			input = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			//shapeを送るときは outputに対してbytesWrite
			output = new DataOutputStream(socket.getOutputStream());

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	synchronized public void sendString(String str) throws IOException{
		output.writeBytes(str);
	}
	
	

	@Override
	public void run() {
		if (socket == null)
			return;
		if (input == null)
			return;
		try {
			while (true) {
				String str = input.readLine();
				if (str==null){
					break;
				}
				if (str.startsWith("SHAPE")) {
					// The payload starts one character after the tag, so "SHAPE xyz" decodes
					// "xyz".
					byte[] bytes = Base64.decode(str.substring("SHAPE".length() + 1), Base64.NO_WRAP);
					
					Shape shape = new Shape();
					try {
						shape.fromByteArray(bytes);
						Message msg = new Message();
						msg.obj = shape;
						GaldeLinActivity activity = activityReference.get();
						if (activity != null) {
							activity.hdl.sendMessage(msg);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// 次のshapeを読みに行く
				} else if (str.startsWith("VIEWPORT")) {
					byte[] bytes = Base64.decode(str.substring("VIEWPORT".length() + 1), Base64.NO_WRAP);
					ViewPort vp = new ViewPort();
					try {
						vp.fromByteArray(bytes);
						Message msg = new Message();
						msg.obj = vp;
						GaldeLinActivity activity = activityReference.get();
						if (activity != null) {
							activity.hdl.sendMessage(msg);
						}
					} catch (ParseException e) {
					}

					// 次のshapeを読みに行く
				} else if (str.startsWith("CLEAR")) {
					Message msg = new Message();
					msg.obj = "CLEAR";
					GaldeLinActivity activity = activityReference.get();
					if (activity != null) {
						activity.hdl.sendMessage(msg);
					}

					// 次のshapeを読みに行く
				}

			}
			// Reached when readLine returns null at end of stream; all three are closed so the
			// socket is released.
			input.close();
			output.close();
			socket.close();
			


		} catch (IOException e) {
			try {
				input.close();
				output.close();
				socket.close();

			} catch (IOException e1) {

				e1.printStackTrace();
			}
		}

	}
	
	/**
	 * Returns null when not connected, at end of stream (after closing), on a read error, for a
	 * line that is not SHAPE, or when parsing fails.
	 */
	Shape waitForShape(){
		if (socket == null)
			return null;
		if (input == null)
			return null;
		try {
			try {
				String str = input.readLine();
				if (str==null){
					input.close();
					output.close();
					socket.close();
					return null;
				}
				if (str.startsWith("SHAPE")) {
					byte[] bytes = Base64.decode(str.substring("SHAPE".length() + 1), Base64.NO_WRAP);
					Shape shape = new Shape();
					try {
						shape.fromByteArray(bytes);
						return shape;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					
				} 

			} catch (IOException e) {
				input.close();
				output.close();
				socket.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

}
