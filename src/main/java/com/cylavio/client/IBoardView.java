/*
 * Contract for a drawing board view: it holds shapes and renders them through a viewport, replays
 * drawing history with speed, seek bar, cursor and stop callbacks, undoes by owner, keeps a pen,
 * eraser and background color, and exports or thumbnails its bitmap. Listeners are told when the
 * active drawer changes and when shape data should be sent out.
 */
package com.cylavio.client;

import android.graphics.Bitmap;
import android.widget.SeekBar;

public interface IBoardView {

	void revert(int cursor);
	
	public abstract void clear();
	public abstract void clearShapes();
	
	/**
	 * Add one Shape to board
	 */
	public abstract void addShape(Shape s);
	public abstract void addShape(RenderShape rs);
	public abstract void drawShape(RenderShape rs);
	
	public abstract void setOnChangeDrawerListener(
			OnChangeDrawerListener listener);
	/**
	 * Receives the id of the drawer who is now active.
	 */
	interface OnChangeDrawerListener {
		public void OnChangeDrawer(long drawerId);
	}

	void setPen(Pen pen);
	void setEraser(Pen eraser);
	void setBgColor(int color);
	void invalidate();

	public void setViewPort(ViewPort vp);
	public ViewPort getViewPort();

	void renderAll();
	public abstract void setSpeed(int speed);
	public abstract void setSeekBar(SeekBar seekBar);

	public abstract void setStopListener(MyImageView.OnStopListener stopListener);

	public abstract void play();
	public abstract void pause();
	public abstract void cancelRenderThread();
	
	public boolean isPlaying();
	public abstract void stop(boolean noRender);
	public abstract Pen getPen();
	public abstract Pen getEraser();
	public abstract Bitmap getBitmap();
	public abstract int getCursor();
	/**
	 * Takes the owner whose shape is undone and a flag to skip the redraw.
	 */
	public abstract void undo(long ownerId, boolean noRefresh);
	public abstract void setDrawable(boolean drawable);
	public void fitImage();
	public void exportImage(int width, int height, String path);
	public int getWidth();
	public Bitmap createThumbnails();
	void setErasing(boolean erasing);
	
	public int getBgColor();
	
	void setOnDrawShapeListener(OnSendDataListener listener);
	
	/**
	 * Receives the session id, board id, a command name and its raw byte payload.
	 */
	interface OnSendDataListener {
	     void OnSendData(String session_id, int board_id, String cmd, byte[] data);
	}
}
