package com.cylavio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A colour swatch of the pen dialog. The selected one gets a black and white frame, which shows
 * on any colour. setSelected already redraws the view.
 */
public class ImageButton_Color extends ImageButton {

	public ImageButton_Color(Context context) {
		super(context);
	}

	public ImageButton_Color(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButton_Color(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	int color;

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(color);
		canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		super.onDraw(canvas);
		if (isSelected()) {
			float w = 3 * getResources().getDisplayMetrics().density;
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(w);
			p.setColor(Color.BLACK);
			canvas.drawRect(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2, p);
			p.setColor(Color.WHITE);
			canvas.drawRect(w * 3 / 2, w * 3 / 2, getWidth() - w * 3 / 2, getHeight() - w * 3 / 2, p);
		}
	}
}
