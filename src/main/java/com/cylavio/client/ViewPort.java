/*
 * Holds a view's center and range as Points and converts them to bytes: each point is written as
 * an int length followed by its own bytes, center first. fromByteArray fills the existing points
 * in place instead of replacing them.
 */
package com.cylavio.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ViewPort {
	Point center;
	Point range;
	
	
	public ViewPort(){
		center=new Point(0,0);
		range=new Point(1,1);
	}
	protected ViewPort clone() throws CloneNotSupportedException{
		// Copies both points, unlike the Point-taking constructor, which stores the given objects.
		return new ViewPort(center.clone(),range.clone());
	}
	public ViewPort(Point center,Point range){
		this.center =center;
		this.range =range;
		
	}
	public ViewPort(float cx,float cy,float dx,float dy){
		center =new Point(cx,cy);
		range =new Point(dx,dy);
	}
	public Point getCenter() {
		return center;
	}

	public void setCenter(Point center) {
		this.center = center;
	}

	public Point getRange() {
		return range;
	}

	public void setRange(Point range) {
		this.range = range;
	}

	public byte[] toByteArray(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			byte[] tmp;
			
			tmp =center.toByteArray();
			// If each point gives 8 bytes, the array is 4+8+4+8 = 24 bytes.
			dos.writeInt(tmp.length);
			dos.write(tmp);
			
			tmp =range.toByteArray();
			dos.writeInt(tmp.length);
			dos.write(tmp);

			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	public void fromByteArray(byte[] bytes) throws ParseException{
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		DataInputStream dis= new DataInputStream(is);
		
		try {
			int size;
			byte[] buf;
			
			size = dis.readInt();
			// Rejects a negative length or one longer than the bytes left before allocating the
			// buffer; the IOException becomes a ParseException below.
			checkSize(size, dis);
			buf = new byte[size];
			dis.read(buf);
			center.fromByteArray(buf);
			
			size = dis.readInt();
			checkSize(size, dis);
			buf = new byte[size];
			dis.read(buf);
			range.fromByteArray(buf);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ParseException(e);
		}
	}

	private static void checkSize(int size, DataInputStream dis) throws IOException {
		if (size < 0 || size > dis.available()) {
			throw new IOException("invalid block length: " + size);
		}
	}
}
