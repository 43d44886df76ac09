/*
 * Holds a drawable shape as a position, a scale and a list of strokes, and turns it into bytes and
 * back. The byte form is a length-prefixed position, then a length-prefixed scale, then a stroke
 * count. For each stroke it then holds a type byte, a length and the stroke's bytes. fromByteArray
 * reads the same order and replaces the current strokes.
 */
package com.cylavio.client;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class Shape {
	public long owner_id;
	protected Point position = new Point();
	protected Point scale = new Point(1f, 1f);
	/**
	 * getLines returns this vector itself, so callers and any RenderShape built from this shape
	 * see the same list.
	 */
	protected Vector<Stroke> lines = new Vector<Stroke>();
	public void addLine(Line l) {
		lines.add(l);
	}
	
	public Point getPosition() {return position;}
	/**
	 * Copies the coordinates into the existing point rather than keeping the argument, so objects
	 * sharing this point see the change.
	 */
	public void setPosition(Point position) {
		this.position.x = position.x;
		this.position.y = position.y;
	}
	public void setScale(float x, float y) {
		scale.x = x;
		scale.y = y;
	}
	public Vector<Stroke> getLines() {
		return lines;
	}
	
	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// DataOutputStream writes ints big-endian in four bytes each; a shape with one stroke of n
		// bytes ends with count 1 followed by 1 + 4 + n bytes.
		DataOutputStream dos = new DataOutputStream(bos);
		Log.d("GaldeLinActivaty", "position:"+position.x+","+position.y+"  "+Float.SIZE);
		try {
			byte[] bpos = position.toByteArray();
			dos.writeInt(bpos.length);
			dos.write(bpos);
			byte [] bscale = this.scale.toByteArray();
			dos.writeInt(bscale.length);
			dos.write(bscale);
			dos.writeInt(lines.size());
			Iterator<Stroke> it = lines.iterator();
			while (it.hasNext()) {
				Stroke sk = it.next();
                dos.writeByte(sk.getType());
				byte lsk[] = sk.toByteArray();
				dos.writeInt(lsk.length);
				dos.write(lsk);
			}
		} catch (IOException e) {
			// An IOException is only printed, and the bytes written so far are still returned.
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * Reverses toByteArray. Every length is checked against the remaining bytes before allocating,
	 * so negative or oversized lengths throw ParseException, and so does a truncated read, which
	 * leaves the shape partly updated.
	 */
	public void fromByteArray(byte[] bytes) throws ParseException {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(is);
		try {
			int szpos = dis.readInt();
			if (szpos < 0 || szpos > dis.available()) {
				throw new ParseException("Parse position failed");
			}
			byte buf[] = new byte[szpos];
			int bread = dis.read(buf);
			if (bread != szpos) {
				throw new ParseException("Parse position failed");
			}
			position.fromByteArray(buf);
			int szscale = dis.readInt();
			if (szscale < 0 || szscale > dis.available()) {
				throw new ParseException("Parse scale failed");
			}
			buf = new byte[szscale];
			int breadScale = dis.read(buf);

			if (breadScale != szscale) {
				throw new ParseException("Parse scale failed");
			}
			scale.fromByteArray(buf);
			int szpl = dis.readInt();
			// Existing strokes are dropped before parsing, so a failure inside the loop leaves
			// only the strokes read so far.
			this.lines.clear();
			byte stype;
			Stroke sk;
			for (int i=0; i<szpl; i++) {
				// each stroke: type byte, length, then its bytes
                stype = dis.readByte();
                sk = Stroke.createByType(stype);
				int szl = dis.readInt();
				if (szl < 0 || szl > dis.available()) {
					throw new ParseException(String.format("Parse points failed szpl = %d, i=%d", szpl, i));
				}
				byte bl[] = new byte[szl];
				if (dis.read(bl, 0, szl) < szl) {
					throw new ParseException(String.format("Parse points failed szpl = %d, i=%d", szpl, i));
				}
				// A type without a class here, such as an image, is skipped; its bytes are read.
				if (sk == null)
					continue;
				sk.fromByteArray(bl);
				lines.add(sk);
			}
			
		} catch (IOException e) {
			throw new ParseException(e);
		}
	}
}
