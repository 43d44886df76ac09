/*
 * Holds a drawing pen's ARGB colour, size and brush number and serializes them as 12 big-endian
 * bytes in the order int colour, float size, int brush. fromByteArray reads them back in the same
 * order. The copy constructor copies colour and size only, so the copy's brush is the default 0.
 */
package com.cylavio.client;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Pen {
	private int color = 0xffffffff;
	private float size = 0.001f;
	private int brush = 0;
	public Pen() {
		
	}
	public Pen(int color, float size) {
		setColor(color);
		setSize(size);
	}
	public Pen(Pen pen) {
		color = pen.color;
		size = pen.size;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public void setAlpha(int alpha) { // replaces the top byte of the ARGB color
		// Example: colour 0xFF336699 with alpha 0x80 gives 0x80336699.
		color = (color & 0xFFFFFF) | (alpha << 24);
		Log.d("Pen", String.format("alpha=%x %x", alpha, color));
	}
	public float getSize() {
		return size;
	}
	public void setSize(float size) {
		this.size = size;
	}
	public int getBrush() {
		return brush;
	}
	public void setBrush(int brush) {
		this.brush = brush;
	}
	byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(color);
			dos.writeFloat(size);
			dos.writeInt(brush);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bos.toByteArray();
	}
	/**
	 * On short input the IOException is only logged, and fields already read keep their new
	 * values. With 8 bytes, colour and size change and brush keeps its old value.
	 */
	void fromByteArray(byte[] bytes) {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);	
		DataInputStream dis = new DataInputStream(is);
	
		try {
			color = dis.readInt();
			size = dis.readFloat();
			brush = dis.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
