/*
 * A Line stroke that erases by redrawing its points in the board's background color, reporting
 * Type_Eraser so it can be told apart from plain lines.
 */
package com.cylavio.client;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Collection;

public class Eraser extends Line {

	public Eraser() {
		super();
	}
	
	public Eraser(Collection<Point> pc, Pen pen) {
		super(pc, pen);
	}

	@Override
	public byte getType() { return Type_Eraser; }
	
	@Override
	void render(RenderShape rs, ViewPort vp, Paint paint, Canvas c, int bgcolor) {
		// The stroke paints over pixels with the background color rather than clearing them.
		paint.setColor(bgcolor);
		_renderOnly(rs, vp, paint, c);
	}

}
