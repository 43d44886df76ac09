package com.cylavio.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A point in board units. The wire form is 8 bytes, big-endian: x, then y.
 */
public class Point {
	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public Point clone() {
		return new Point(x, y);
	}

	byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeFloat(x);
			dos.writeFloat(y);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * Short input raises ParseException and leaves the point unchanged.
	 */
	void fromByteArray(byte[] bytes) throws ParseException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			float nx = dis.readFloat();
			float ny = dis.readFloat();
			x = nx;
			y = ny;
		} catch (IOException e) {
			throw new ParseException(e);
		}
	}
}
