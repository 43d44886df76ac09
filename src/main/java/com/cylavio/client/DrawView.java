/*
 * Preview panel that fills itself with a background color, draws a horizontal stroke across its
 * vertical middle in the pen's color, and writes a fixed hint near the top left. The owner
 * supplies the pen, pen size, view range and background through setters, and none of them calls
 * invalidate, so the caller must trigger a redraw after changing them.
 */
package com.cylavio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View {

	public DrawView(Context context) {
		super(context);
		init();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		setDrawingCacheEnabled(true);
		buildDrawingCache();
	}

	Pen pen;
	float pensize;
	float viewrange;
	int bgcolor;
	public void setPen(Pen p) {
		pen = p;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		
		Paint paint = new Paint();
		if ( pen != null ) paint.setColor(pen.getColor());
		paint.setStrokeWidth(pensize > 1 ? pensize : 1);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		c.drawColor(bgcolor);
		
		// The stroke width is the pen size divided by the view range, e.g. size 6 over range 3
		// gives a 2-pixel line.
		paint.setStrokeWidth(pensize/viewrange);
		c.drawLine(0, getHeight()/2f, getWidth(), getHeight()/2f, paint);
		
		paint.setTextSize(18);
		c.drawText("click to change background", 10 , 20, paint);
		
		super.onDraw(c);
	}
	public void setPensize(float size) {
		pensize = size;
	}
	public void setViewrange(float range) {
		viewrange = range;
	}
	public void setBgcolor(int bgcolor) {
		this.bgcolor = bgcolor;
	}

}
