/*
 * Button whose background is filled with the current pen color behind its image; setPen redraws at
 * once so the swatch follows pen changes.
 */
package com.cylavio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButton_Transparent extends ImageButton {

	public ImageButton_Transparent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageButton_Transparent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButton_Transparent(Context context) {
		super(context);
	}

	Pen pen;
	
	public void setPen(Pen p) {
		pen = p;
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if ( pen != null ) {
			// Filling before super.onDraw keeps the button's image on top of the color.
			canvas.drawColor(pen.getColor());
		}
		super.onDraw(canvas);
	}
}
