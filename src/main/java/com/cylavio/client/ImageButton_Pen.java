/*
 * Button that previews the pen by drawing a stroke across its middle at the width the pen has on
 * the board. Both setPen and setPaintViewPort must be called before the preview shows, and neither
 * setter redraws.
 */
package com.cylavio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButton_Pen extends ImageButton {

	public ImageButton_Pen(Context context) {
		super(context);
	}
	
	public ImageButton_Pen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageButton_Pen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	Pen pen;
	ViewPort viewport;
	float boardWidth;
	
	public void setPen(Pen pen) { this.pen = pen; }
	public void setPaintViewPort(ViewPort vp, float w) { viewport = vp; boardWidth = w;}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if ( pen == null || viewport == null ) { super.onDraw(canvas); return; }
		Paint p = new Paint();
		// For example, size 3 on a 600-pixel board with an x range of 300 gives a 6-pixel stroke.
		float pensize = pen.getSize()*boardWidth / viewport.getRange().getX();
		p.setColor(pen.getColor());
		// Widths under one pixel are raised to 1 so the stroke stays visible.
		p.setStrokeWidth(pensize > 1 ? pensize : 1);
		
		canvas.drawLine(10, getHeight()/2, getWidth() - 20, getHeight()/2, p);		
		super.onDraw(canvas);
	} 
}
