/*
 * ImageButton with a transparent background and lowered opacity on a 0 to 255 scale.
 */
package com.cylavio.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButton_Alpha extends ImageButton {

	public ImageButton_Alpha(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(0);
		setAlpha(60);
	}

	public ImageButton_Alpha(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0);
		// The layout-inflated constructor uses 200, while the other two use 60.
		setAlpha(200);
	}

	public ImageButton_Alpha(Context context) {
		super(context);
		setBackgroundColor(0);
		setAlpha(60);
	}

}
