/*
 * Abstract base for drawable strokes, each carrying a Pen and able to render itself and convert to
 * and from bytes; createByType turns a stored type byte into an empty instance that fromByteArray
 * then fills.
 */
package com.cylavio.client;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Stroke {
	public static final int Type_Line=1;
	public static final int Type_Eraser = 2;
	public static final int Type_Component = 3;
	public static final int Type_Image = 4;
	
	Pen pen =new Pen();
	
	public Pen getPen() {
		return pen;
	}

	public void setPen(Pen pen) {
		this.pen = new Pen(pen);
	}

	abstract void render(RenderShape shape, ViewPort vp,Paint paint,Canvas canvas,int bgcolor);
	abstract void fromByteArray(byte[] bytes) throws ParseException;
	abstract byte[] toByteArray();
	public abstract byte getType();
	
	/**
	 * Only codes 1 to 3 are mapped; any other byte, Type_Image included, returns null.
	 */
	public static Stroke createByType(byte b){
		Stroke stroke=null;
		switch(b){
		case Stroke.Type_Line:
			stroke=new Line();
			break;
		case Stroke.Type_Eraser:
			stroke=new Eraser();
			break;
		case Stroke.Type_Component:
			stroke=new Component();
			break;
		}
		return stroke;
	}
	
	
}
