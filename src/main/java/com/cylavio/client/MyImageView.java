/*
 * Implements a drawing board view that stores freehand strokes as shapes in board coordinates,
 * paints them into a backing bitmap shown as the view's image, and can replay them one by one. A
 * single finger builds a temporary shape that is drawn live over a snapshot of the bitmap; lifting
 * the finger appends the shape, serializes it and hands it to the send listener. Two fingers pan
 * and zoom the viewport with a scaled bitmap preview, and lifting them triggers a full re-render.
 * Full renders run on a background RenderThread that paints a copy of the shape list into a new
 * bitmap and posts it to the handler, which swaps it in. Playback uses a Timer whose ticks go
 * through the same handler and draw one shape per tick up to playerCursor.
 */
package com.cylavio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galdelin.client.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class MyImageView extends ImageView implements IBoardView{
	private static final int INVALID_POINTER_ID = -1;
	private List<RenderShape> shapes = new LinkedList<RenderShape>();
	/**
	 * Number of shapes to show during playback or scrubbing; -1 means no cursor has been set, and
	 * render code then draws every shape.
	 */
	private int playerCursor = -1;
	int playSpeed = 500;
	Timer timer = new Timer();
	SeekBar seekBar;
	boolean _isPlaying = false;
	private RenderShape tmpShape;
	private Path tmpPath;
	private Pen pen = new Pen();
	private Pen eraser = new Pen();
	int bgcolor = Color.GRAY;
	private ViewPort viewPort = new ViewPort();
	Bitmap bmp, tmpBmp;
	private static String LOG_TAG = "IMAGE_VIEW";
	private boolean drawMode = false;
    private boolean enableDrawMode = true;
    /**
     * Pinch state: the finger distance and viewport center and range captured on the first
     * two-finger move, used to scale the preview bitmap relative to that start.
     */
    float firstDistance;
    float firstvpx,firstvpy,firstrx,firstry;
    /**
     * Center and distance from the previous two-finger move, both normalized by view width; a
     * non-null lastCenter marks a pinch in progress.
     */
    Point lastCenter;
    float lastDistance;
	boolean needDraw = false;
	OnSendDataListener onDrawShapeListener;
	private static int MSGTYPE_PLAY = 1, MSGTYPE_REFRESHBMP = 2, MSGTYPE_FITIMAGE = 3;
	private GaldeLinActivity context;
	String session_id;
	int board_id = -1;
	private OnStopListener onStopListener;
	OnChangeDrawerListener onChangeDrawerListener;
	/**
	 * Static, so every instance shares the last reported drawer during playback.
	 */
	static long drawer_id = 0;
	boolean drawable = true;
	boolean erasing = false;
	RenderThread renderThread;
	
	public abstract static class OnStopListener {
		public abstract void onStop();
	}

    public MyImageView(Context context) {
        super(context);
        this.init(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }
    
    /**
     * Computes the shape's bounds before storing it so later viewport and rect culling can use
     * them, then lets the seek bar follow the new length.
     */
    public void addShape(RenderShape sp){
    	shapes.add(sp);
    	sp.calcRanges();
    	adjustSeekBar();
    }
    
    /**
     * The cursor follows the end only if it was unset or sat at the old maximum. For example, with
     * max 5 and cursor 5, adding a shape gives max 6 and cursor 6; a cursor scrubbed back to 3
     * stays at 3.
     */
    private void adjustSeekBar() {
        if(seekBar != null){
        	int oldmax = seekBar.getMax();
        	seekBar.setMax(shapes.size());
        	if(this.playerCursor == -1 || this.playerCursor == oldmax){
        		this.playerCursor = seekBar.getMax();
        		seekBar.setProgress(this.playerCursor);
        	}
        }
    }

	/**
	 * Wraps a plain shape without computing ranges or touching the seek bar.
	 */
	public void addShape(Shape sp) {
		shapes.add(new RenderShape(sp));
	}
	
	/**
	 * Walks backwards from the newest shape and removes only the latest one owned by ownerId;
	 * earlier shapes of that owner stay. Callers batching several undos can pass noRefresh and
	 * render once afterwards.
	 */
	public void undo(long ownerId, boolean noRefresh){
		ListIterator<RenderShape> li = shapes.listIterator(shapes.size());
	    while(li.hasPrevious()) {
	        RenderShape rs = li.previous();
	        if(rs.owner_id == ownerId){
	        	li.remove();
	        	adjustSeekBar();
	        	break;
	        }
	    }
	    if(noRefresh == false)
	    	renderAll();
	    context.contentChanged = true;
	}

	/**
	 * Shows the progress indicator and starts a new full render; any running render is only
	 * flagged to cancel, so it stops at its next shape check and never replaces the bitmap.
	 */
	public void renderAll() {
		if(context != null)
			context.findViewById(R.id.progressBar_RenderAll).setVisibility(View.VISIBLE);
		if(renderThread != null)
			renderThread.cancel = true;
		renderThread = new RenderThread();
		renderThread.start();
	}
	
	/**
	 * Redraws every shape that intersects the given board rectangle directly onto the current
	 * bitmap, on the calling thread, without clearing it first.
	 */
	public void renderRect(float[] rect){
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint();
		Log.d(LOG_TAG,String.format("%f %f %f %f",rect[0],rect[1],rect[2],rect[3]));
		for(RenderShape sp : shapes){
			drawShape(sp, viewPort, c, paint, rect);
		}
	}
	
	/**
	 * Paints one shape on top of the current bitmap with the current viewport; used for
	 * incremental drawing during playback and after a render.
	 */
	public void drawShape(RenderShape sp){
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint();
		drawShape(sp, viewPort, c, paint, null);
	}
	
	/**
	 * Because && binds tighter than ||, the test reads: no range, or (rect absent or hit) and
	 * inside the viewport. Each stroke renders itself and receives bgcolor, which erasers paint
	 * with.
	 */
	public void drawShape(RenderShape sp, ViewPort vp, Canvas c, Paint paint, float[] rect){
		// Shapes without a range are always drawn; others only if they hit the rect and the viewport
		if(!sp.hasRange() || (rect == null || sp.isInRect(rect)) && sp.isInViewport(vp)){
			for(Stroke sk : sp.getLines()) {
				sk.render(sp, vp, paint, c, bgcolor);
			}
		}
	}
	
	/**
	 * Before the bitmap exists the viewport is only stored. Afterwards range.y is rederived from
	 * the view's aspect, for example range.x 2 on a 1000x500 view gives range.y 1, the pen button
	 * preview is rescaled and the board is re-rendered.
	 */
	public synchronized void setViewPort(ViewPort vp){
		viewPort = vp;
		if(bmp != null){
			viewPort.getRange().setY(viewPort.getRange().getX() * getHeight() / getWidth());
			ImageButton_Pen pen_btn = (ImageButton_Pen) context.findViewById(R.id.imageButtonPen);
			pen_btn.setPaintViewPort(viewPort, getWidth());
			ImageButton_Eraser era_btn = (ImageButton_Eraser) context.findViewById(R.id.imageButtonEraser);
			if(era_btn != null){
				era_btn.setPaintViewPort(viewPort, getWidth());
			}
			renderAll();
		}
	}
	
    /**
     * The long-click listener always consumes the event.
     */
    private void init(Context context) {
    	// Only an exact GaldeLinActivity is accepted; any other context leaves this.context null.
    	if(context.getClass() == GaldeLinActivity.class)
			this.context = (GaldeLinActivity)context;
    	setOnLongClickListener(mLongClickListener);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Keeps the horizontal board range and recomputes the vertical one for the new aspect, so
    	// zoom is preserved on resize.
    	float vw = viewPort.getRange().getX();
		viewPort.setRange(new Point(vw, h * vw / w));
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The backing bitmap is created only on the first size change; later sizes keep the
    	// original bitmap.
    	if(bmp == null){
    		Log.d(LOG_TAG,String.format("w=%d h=%d",w,h));
    		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		if(this.context != null){
    			ImageButton_Pen pen_btn = (ImageButton_Pen) context.findViewById(R.id.imageButtonPen);
    			if(pen_btn != null)
    				pen_btn.setPaintViewPort(viewPort, getWidth());
    			ImageButton_Eraser era_btn = (ImageButton_Eraser) context.findViewById(R.id.imageButtonEraser);
    			if(era_btn != null)
    				era_btn.setPaintViewPort(viewPort, getWidth());
    		}
        	setImageBitmap(bmp);
    		Canvas c = new Canvas(bmp);
    		c.drawColor(bgcolor);
    		renderAll();
    	}
    }

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
    };
    boolean justRefreshed = false;

    float lastx = -1, lasty = -1;
	/**
	 * Returns the superclass result after handling, so the view's own click and long-click
	 * handling still sees every event.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
    		lastx = event.getX();
    		lasty = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        	Log.d(LOG_TAG,"point count = " + event.getPointerCount());
    		// Drawing stays disabled after a pinch until a gesture ends with one pointer.
    		if(event.getPointerCount() == 1)
    			enableDrawMode = true;
        	// End of a pinch: clears the pinch state, rescales the pen and eraser previews to the
        	// new zoom and replaces the stretched preview with a real render.
        	if(lastCenter != null){
        		lastCenter = null;
            	lastDistance = -1;
            	if(context != null){
        			ImageButton_Pen pen_btn = (ImageButton_Pen) context.findViewById(R.id.imageButtonPen);
        			if(pen_btn != null){
	        			pen_btn.setPaintViewPort(viewPort, getWidth());
	        			pen_btn.invalidate();
        			}
	    			ImageButton_Eraser era_btn = (ImageButton_Eraser) context.findViewById(R.id.imageButtonEraser);
	    			if(era_btn != null){
	    				era_btn.setPaintViewPort(viewPort, getWidth());
	    				era_btn.invalidate();
	    			}
            	}
            	renderAll();
        	}
        	// Finishes the stroke before the temporaries are dropped, because finalizeDraw reads
        	// tmpShape.
        	if(drawMode){
	        	drawMode = false;
	        	finalizeDraw();
	        	tmpShape = null;
	        	tmpPath = null;
	        	tmpBmp = null;
	    		lastx = -1;
	    		lasty = -1;
        	}
        	break;
        case MotionEvent.ACTION_MOVE:
        	if(event.getPointerCount()==1 && enableDrawMode && drawable){
            	Line tmpLine;
        		// First move of a stroke: snapshots the bitmap so each later move can repaint the
        		// whole path over a clean copy. The shape is placed at the viewport center and
        		// scaled by range.x, so its points are stored in view-relative units.
        		if (tmpShape == null) {
        			tmpShape = new RenderShape();
        			tmpBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        			tmpShape.owner_id = context.userId();
        			tmpShape.setPosition(viewPort.center);
        			tmpShape.setScale(viewPort.range.x, viewPort.range.x);
        			if(erasing)
        				tmpLine = new Eraser();
        			else
	        			tmpLine = new Line();
        			tmpLine.setPen(erasing ? eraser : pen);
        			tmpShape.addLine(tmpLine);
        		} else {
        			// Relies on the first line of tmpShape being the Line or Eraser created on the
        			// first move.
        			tmpLine = (Line) tmpShape.lines.firstElement();
        		}
        		float x = event.getX();
        		float y = event.getY();
        		float w = getWidth();
        	    float h = getHeight();
        	    float cx = viewPort.getCenter().getX();
        	    float cy = viewPort.getCenter().getY();
        	    float w0 = viewPort.getRange().getX();
        	    float h0 = viewPort.getRange().getY();
       			// The first point comes from the ACTION_DOWN position. Points are normalized to
       			// -1..1 across the width; y uses h0/w0 so both axes share the width scale, e.g.
       			// w=1000, x=750 gives 0.5.
       			if(!drawMode){
       				drawMode = true;
        	    	Point curp = new Point(2*(lastx-w/2)/w, 2*(lasty-h/2)/h * h0/w0);
           			tmpLine.addPoint(curp);
       			}else if((Math.abs(x-lastx) > 200) || (Math.abs(y-lasty) > 200)){
       				// Long jump to other location
       				// Discard the stroke drawn so far
       				if(event.getHistoricalX(0) - lastx > 200){
       					tmpLine.clear();
	       				lastx = x;
	       				lasty = y;
	       				return true;
       				}
       			}
       			// dis is a squared pixel distance, so 50 means moves shorter than about 7 pixels
       			// are ignored and lastx/lasty keep the older point.
       			float maxdis = 50;
       			float dis = (x-lastx)*(x-lastx) + (y-lasty)*(y-lasty);
       			if(dis < maxdis)
       				return true;
       			
        		Canvas c = new Canvas(bmp);
        		Paint paint = new Paint();
        		// Converts the pen size from board units to pixels using the zoom, e.g. size 0.01,
        		// width 1000, range.x 1 gives 10 px; halving range.x gives 20 px. Widths below 1
        		// are clamped to 1.
        		float pensize = (erasing ? eraser:pen).getSize() * this.getWidth() / viewPort.getRange().getX(); 
        		if(pensize > 1)
        			paint.setStrokeWidth(pensize);
        		else
        			paint.setStrokeWidth(1);
	            paint.setAntiAlias(true);
	            paint.setStyle(Paint.Style.STROKE);
        	    
       			float hlastx = lastx;
       			float hlasty = lasty;
       			// For faster moves (squared distance over 100) the batched historical samples are
       			// added too, each one only if it lies far enough from the previously accepted
       			// point, so quick strokes keep their curve.
       			if(dis > 2 * maxdis){
					for(int i=0;i<event.getHistorySize();i++){
						float hx = event.getHistoricalX(i);
						float hy = event.getHistoricalY(i);
						float hdis = (hx-hlastx)*(hx-hlastx) + (hy-hlasty)*(hy-hlasty);
						if(hdis > maxdis){
		       	    		if(tmpPath == null){
		       	    			tmpPath = new Path();
		       	    			tmpPath.moveTo(hlastx, hlasty);
		       	    		}
		       	    		tmpPath.quadTo(hlastx, hlasty, hx, hy);
		       	            invalidate();
		        	    	Point curp = new Point(2*(hx-w/2)/w, 2*(hy-h/2)/h * h0/w0);
		        			tmpLine.addPoint(curp);
							hlastx = hx;
							hlasty = hy;
						}
					}
       			}
       			if(tmpPath == null){
       				tmpPath = new Path();
	    			tmpPath.moveTo(hlastx, hlasty);
       			}
				tmpPath.quadTo(hlastx, hlasty, x, y);
         		invalidate();
           		Point curp = new Point(2*(x-w/2)/w, 2*(y-h/2)/h * h0/w0);
    			tmpLine.addPoint(curp);
    			lastx = x;
        		lasty = y;
        		// Repaints background, snapshot and the whole path, so the preview never stacks
        		// anti-aliased edges from earlier moves.
        		c.drawColor(bgcolor);
        		c.drawBitmap(tmpBmp, 0, 0, paint);
        		paint.setColor(erasing ? bgcolor : pen.getColor());
        		c.drawPath(tmpPath, paint);
        	}else if(event.getPointerCount()==2){
	        	enableDrawMode = false;
	        	if(drawMode){
		        	drawMode = false;
		        	tmpShape = null;
		        	tmpPath = null;
		    		lastx = -1;
		    		lasty = -1;
	        	}
        		if(renderThread != null){
        			renderThread.cancel = true;
        			renderThread = null;
        		}
	        	MotionEvent.PointerCoords coord1 = new MotionEvent.PointerCoords(),coord2 = new MotionEvent.PointerCoords();
	        	event.getPointerCoords(0, coord1);
	        	event.getPointerCoords(1, coord2);
	            final float w = getWidth();
	    	    final float h = getHeight();
	    	    // Pinch center and finger distance are normalized by the view width on both axes,
	    	    // matching how board coordinates are scaled.
	    	    final float centerx = ((coord1.x+coord2.x)/2-w/2)/w*2;
	    	    final float centery = ((coord1.y+coord2.y)/2-h/2)/w*2;
	    	    final float dist = (float) (Math.sqrt((coord2.x-coord1.x) * (coord2.x-coord1.x) +
	    	    		(coord2.y-coord1.y) * (coord2.y-coord1.y)) / w);
	    	    // Each move zooms about the pinch center and pans by its shift. For example,
	    	    // fingers spreading from 0.2 to 0.4 of the width divide both ranges by 2, and the
	    	    // center moves so the board point under the fingers stays put.
	    	    if(lastCenter != null){
		    		float x = centerx - lastCenter.x;
		    		float xleft = x * viewPort.range.x;
		    		float xcenter = centerx * viewPort.range.x;
		    		float xshrink = xcenter * (1.0f - lastDistance / dist);
		    		viewPort.center.x -= (xleft - xshrink);
		    		float y = centery - lastCenter.y;
		    		float yleft = y * viewPort.range.x;
		    		float ycenter = centery * viewPort.range.x;
		    		float yshrink = ycenter * (1.0f - lastDistance / dist);
		    		viewPort.center.y -= (yleft - yshrink);
		    		viewPort.range.x /= (dist/lastDistance);
		    		viewPort.range.y /= (dist/lastDistance);
		    		// Preview only: the snapshot from the pinch start is scaled about the view
		    		// center by the total zoom so far and shifted by the viewport movement since
		    		// the start, until lifting the fingers renders properly.
		    		Canvas c = new Canvas(bmp);
		    		c.drawColor(bgcolor);
		    		Paint paint = new Paint();
		    		Matrix mx = new Matrix();
		    		mx.setTranslate(-w/2, -h/2);
		    		mx.postScale(dist/firstDistance, dist/firstDistance);
		    		mx.postTranslate(w/2,h/2);
		    		mx.postTranslate(-(viewPort.center.x-firstvpx)/viewPort.range.x * w/2, -(viewPort.center.y-firstvpy)/viewPort.range.y * h/2);
		    		c.drawBitmap(tmpBmp,mx,paint);
	            	invalidate();
	    	    }else{
	    	    	// First two-finger move only records the starting state; the viewport changes
	    	    	// from the second move on.
	    	    	tmpBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		    	    firstDistance = dist;
		    	    firstvpx = viewPort.center.x;
		    	    firstvpy = viewPort.center.y;
		    	    firstrx = viewPort.range.x;
		    	    firstry = viewPort.range.y;
	    	    }
	    	    lastCenter = new Point(centerx,centery);
	    	    lastDistance = dist;
        	}
            break;
        }
        return super.onTouchEvent(event);
    }

	/**
	 * Maps a view x pixel to board x: normalize to -1..1 across the width, scale by range.x,
	 * offset by the center.
	 */
	private float toBoardX(float x){
        float w = this.getWidth();
        return (x-w/2)/w * 2 * viewPort.range.x + viewPort.center.x;
	}

	/**
	 * Divides by width, not height, so vertical board distance has the same scale as horizontal.
	 */
	private float toBoardY(float y){
        float w = this.getWidth();
        float h = this.getHeight();
        return (y-h/2)/w * 2 * viewPort.range.x + viewPort.center.y;
	}
	
	/**
	 * Appends the finished stroke and sends its serialized bytes together with the activity's
	 * session and board ids; content is marked changed only when a listener is set.
	 */
	private void finalizeDraw(){
		addShape(tmpShape);
		if(onDrawShapeListener != null){
			onDrawShapeListener.OnSendData(context.session_id, context.board_id, "SHAPE", tmpShape.toByteArray());
			context.contentChanged = true;
		}
	}
    
    @Override
    protected void onDraw(Canvas canvas){
    	super.onDraw(canvas);
    }
    
    public void setOnDrawShapeListener(OnSendDataListener onDrawShapeListener){
    	this.onDrawShapeListener = onDrawShapeListener;
    }

	@Override
	public void clear() {
		shapes.clear();
		viewPort.center.x = viewPort.center.y = 0;
		viewPort.range.x = 1;
		float h = this.getHeight();
		float w = this.getWidth();
		viewPort.range.y = h / w;
		if(bmp != null){
			Canvas c = new Canvas(bmp);
			c.drawColor(bgcolor);
	    	this.invalidate();
		}
		context.contentChanged = true;
	}
	
	@Override
	public void clearShapes(){
		shapes.clear();
	}

	@Override
	public Pen getPen() {
		return this.pen ;
	}

	@Override
	public void setPen(Pen pen) {
		this.pen = pen;
		ImageButton_Pen pen_btn = (ImageButton_Pen) context.findViewById(R.id.imageButtonPen);
		ImageButton_Transparent trans_btn = (ImageButton_Transparent) context.findViewById(R.id.imageButtonTransparent);
		pen_btn.setPen(pen);
		trans_btn.setPen(pen);
	}
	
	@Override
	public void setEraser(Pen eraser) {
		this.eraser = eraser;
		ImageButton_Eraser era_btn = (ImageButton_Eraser) context.findViewById(R.id.imageButtonEraser);
		if(era_btn != null)
			era_btn.setPen(eraser);
	}
	
	@Override
	public Pen getEraser() {
		return this.eraser ;
	}
	
	
	@Override
	public ViewPort getViewPort() {
		return this.viewPort;
	}

	@Override
	public int getBgColor() {
		return this.bgcolor;
	}

	@Override
	public void setBgColor(int bgcolor) {
		this.bgcolor = bgcolor;
		eraser.setColor(bgcolor);
		ImageButton_Eraser era_btn = (ImageButton_Eraser) context.findViewById(R.id.imageButtonEraser);
		if(era_btn != null)
			era_btn.setPen(eraser);
	}

	/**
	 * Layout: bgcolor as an int, then the pen and the viewport each as a length-prefixed block,
	 * then the shape count and each shape as a length-prefixed block. Returns null if writing
	 * fails.
	 */
	public byte[] getBoardData() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
    	try{
    		dos.writeInt(bgcolor);
    		byte[] buf = pen.toByteArray();
    		dos.writeInt(buf.length);
    		dos.write(buf);
    		buf = viewPort.toByteArray();
    		dos.writeInt(buf.length);
    		dos.write(buf);
    		dos.writeInt(shapes.size());
    		for(Shape sp : shapes){
	    		buf = sp.toByteArray();
	    		dos.writeInt(buf.length);
	    		dos.write(buf);
    		}
    	} catch (IOException e) {
			e.printStackTrace();
	    	return null;
		}
    	return bos.toByteArray();
	}
    
    /**
     * Builds a viewport that fits every shape's transformed bounds, always at least the square
     * -1..1, with 20% margin, then widens one axis to match w/h.
     */
    ViewPort calcRange(int w, int h){
    	Point topLeft = new Point(-1,-1), bottomRight = new Point(1,1);
		for(RenderShape rs : shapes){
			float tlx = rs.range.first.x *  rs.scale.x + rs.position.x;
			float tly = rs.range.first.y *  rs.scale.y + rs.position.y;
			float brx = rs.range.second.x *  rs.scale.x + rs.position.x;
			float bry = rs.range.second.y *  rs.scale.y + rs.position.y;
			if(topLeft.x > tlx)
				topLeft.x = tlx;
			if(topLeft.y > tly)
				topLeft.y = tly;
			if(bottomRight.x < brx)
				bottomRight.x = brx;
			if(bottomRight.y < bry)
				bottomRight.y = bry;
		}
		ViewPort newvp = new ViewPort();
		newvp.center.x = (topLeft.x+bottomRight.x) / 2;
		newvp.center.y = (topLeft.y+bottomRight.y) / 2;
		newvp.range.x = (bottomRight.x - topLeft.x) / 2 * 1.2f;
		newvp.range.y = (bottomRight.y - topLeft.y) / 2 * 1.2f;
		// Example: shapes spanning x -1..3 and y -1..1 give center (1,0) and ranges 2.4 and 1.2;
		// with w=1000, h=500 the ratio 0.5 is not above 0.5, so range.y becomes 2.4*0.5=1.2.
		if(newvp.range.y/newvp.range.x > (float) h/w)
			newvp.range.x = newvp.range.y * w / h;
		else
			newvp.range.y = newvp.range.x * h / w;
		return newvp;
    }
    
	@Override
	public void fitImage() {
		Log.i(LOG_TAG, "shapes size = " + shapes.size());
		setViewPort(calcRange(this.getWidth(),this.getHeight()));
	}

	/**
	 * Paints a copy of the shape list into a new bitmap off the UI thread, either for the view or,
	 * after setExport, at a given size to a PNG file.
	 */
	class RenderThread extends Thread {
		/**
		 * Set from the UI thread to make the loops stop at the next shape; a cancelled view render
		 * never installs its bitmap.
		 */
		boolean cancel = false;
		boolean isExport = false;
		int exportWidth,exportHeight;
		String exportPath;
		ViewPort exportViewPort;
		// Taken on the UI thread that starts the render, which is where shapes change.
		List<RenderShape> shapes = new ArrayList<RenderShape>(MyImageView.this.shapes);
		
		/**
		 * Must be called before start, since run reads these fields to choose the bitmap size and
		 * viewport.
		 */
		void setExport(int exportWidth, int exportHeight, String exportPath, ViewPort exportViewPort){
			this.isExport = true;
			this.exportWidth = exportWidth;
			this.exportHeight = exportHeight;
			this.exportPath = exportPath;
			this.exportViewPort = exportViewPort;
		}
		
		@Override
		public void run() {
			Log.d(LOG_TAG,"Render Thread Started!");
			Bitmap tmp;
			try {
				tmp = Bitmap.createBitmap(isExport ? this.exportWidth : getWidth(), isExport ? this.exportHeight : getHeight(),
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run(){
						Dialogs.ShowWarning((Activity) getContext(), 
								getContext().getResources().getString(R.string.outofmemory_desc));
					}
				});
				return;
			}
			Canvas c = new Canvas(tmp);
			Paint paint = new Paint();
			c.drawColor(bgcolor);
			int shapeCount = 0;
			// Without a cursor every copied shape is drawn; otherwise only the first playerCursor
			// shapes, with the cursor first clamped to the copy's length.
			if(playerCursor == -1){
				for (RenderShape sp : shapes) {
					if(cancel){
						return;
					}
					drawShape(sp, isExport ? this.exportViewPort : viewPort, c, paint, null);
					++shapeCount;
				}
			} else {
				if(MyImageView.this.playerCursor > shapes.size())
					MyImageView.this.playerCursor = shapes.size();
				for (int i = 0; i < MyImageView.this.playerCursor; ++i) {
					if(cancel || shapes.size() <= i){
						return;
					}
					drawShape(shapes.get(i), isExport ? this.exportViewPort : viewPort, c, paint, null);
					++shapeCount;
				}
			}
			// The export bitmap is written at full PNG quality and a notice is shown on the UI
			// thread; the view's own bitmap is left alone.
			if(isExport){
				OutputStream out;
				try {
					out = new FileOutputStream(this.exportPath);
					tmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run(){
							Dialogs.ShowNotice((Activity) getContext(),
									String.format(getContext().getResources().getString(
											R.string.export_success_desc),RenderThread.this.exportPath));
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (!cancel) {
				// arg1 carries how many shapes were painted so the handler can draw the ones added
				// after the copy was taken.
				bmp = tmp;
				Message msg = new Message();
				msg.what = MSGTYPE_REFRESHBMP;
				msg.arg1 = shapeCount;
				handler.sendMessage(msg);
			}
			Log.d(LOG_TAG,"Render Thread End!");
			// Clears the shared reference only if no newer render has replaced this one.
			if (renderThread == this)
				renderThread = null;
		}
		@Override
		public synchronized void start() {
			Log.d(LOG_TAG,"Calling Render Thread Start!");
			super.start();
		}
	}
	
	/**
	 * Each tick only posts a message, so playback drawing happens on the handler's thread, not the
	 * Timer thread.
	 */
	class PlayTask extends TimerTask {

		@Override
		public void run() {
            Message message = new Message();
            message.what = MSGTYPE_PLAY;
            handler.sendMessage(message);
		}
    }
	/**
	 * The view is held weakly; each message type drives one step of playback, render completion or
	 * fitting.
	 */
	Handler handler = new Handler() {
		WeakReference<MyImageView> myImageView;
		Handler setView(MyImageView view){
			this.myImageView = new WeakReference<MyImageView>(view);
			return this;
		}
		@Override
		public void handleMessage(Message msg) {
			// One playback step: advance the cursor, draw that single shape on top of the bitmap
			// and report a change of drawer. Once the cursor passes the end it is clamped,
			// playback stops and the stop listener is told.
			if(msg.what == MSGTYPE_PLAY && myImageView.get() != null && myImageView.get()._isPlaying){
				++myImageView.get().playerCursor;
				if(MyImageView.this.seekBar != null)
					MyImageView.this.seekBar.setProgress(MyImageView.this.playerCursor);
				if(myImageView.get().playerCursor  <= shapes.size()){
					RenderShape rs = shapes.get(myImageView.get().playerCursor - 1);
					myImageView.get().drawShape(rs);
					myImageView.get().invalidate();
					if(onChangeDrawerListener != null && drawer_id != rs.owner_id){
						drawer_id = rs.owner_id;
						onChangeDrawerListener.OnChangeDrawer(rs.owner_id);
					}
				}else{
					myImageView.get().playerCursor = shapes.size();
					// finished
					myImageView.get()._isPlaying = false;
					myImageView.get().timer.cancel();
					if(onStopListener != null)
						onStopListener.onStop();
				}
			}else if(msg.what == MSGTYPE_REFRESHBMP){
				MyImageView.this.setImageBitmap(bmp);
				context.findViewById(R.id.progressBar_RenderAll).setVisibility(View.INVISIBLE);
				if(playerCursor == -1 || playerCursor == shapes.size()){
					for(int i = msg.arg1;i < shapes.size(); ++i){
						drawShape(shapes.get(i));
					}
				}
				if(tmpShape != null)
					drawShape(tmpShape);
				myImageView.get().invalidate();
				justRefreshed = true;
			}else if(msg.what == MSGTYPE_FITIMAGE){
				MyImageView.this.fitImage();
			}
			super.handleMessage(msg);
		}
	}.setView(this);
	
	@Override
	public void play() {
		this._isPlaying = true;
		if(this.playerCursor == -1 || this.playerCursor == shapes.size()){
			this.playerCursor = 0;
			if(seekBar != null)
				seekBar.setProgress(0);
		}
		this.renderAll();
		timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new PlayTask(), playSpeed, playSpeed);
	}
	
	@Override
	public void stop(boolean noRender) {
		this._isPlaying = false;
		timer.cancel();
		playerCursor = shapes.size();
		if(seekBar != null){
			seekBar.setMax(shapes.size());
			seekBar.setProgress(seekBar.getMax());
		}
		if(onStopListener != null)
			onStopListener.onStop();
		if(!noRender)
			renderAll();
	}

	@Override
	public void pause() {
		this._isPlaying = false;
		timer.cancel();
		if(onStopListener != null)
			onStopListener.onStop();
	}

	@Override
	public boolean isPlaying() {
		return this._isPlaying;
	}
	
	@Override
	public void setSpeed(int ms){
		this.playSpeed = ms;
		if(_isPlaying){
			timer.cancel();
			timer = new Timer();
			timer.scheduleAtFixedRate(new PlayTask(), playSpeed, playSpeed);
		}
	}

	@Override
	public void setSeekBar(SeekBar seekBar){
		this.seekBar = seekBar;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				playerCursor = seekBar.getProgress();
				renderAll();
			}
		});
	}

	@Override
	public void setStopListener(OnStopListener listener) {
		onStopListener = listener;
	}

	@Override
	public void revert(int cursor) {
		shapes = shapes.subList(0, cursor);
		adjustSeekBar();
		context.contentChanged = true;
	}

	@Override
	public int getCursor() {
		return playerCursor;
	}

	@Override
	public void exportImage(final int width, final int height, final String path) {
		Log.d(LOG_TAG, String.format("%dx%d, %s", width, height, path));
		File file = new File(path);
		if(file.exists()){
			new AlertDialog.Builder(getContext())
			.setTitle(getResources().getString(R.string.warning))
			.setMessage(getResources().getString(R.string.file_overwrite_desc))
			.setPositiveButton(android.R.string.yes, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_exportImage(width, height, path);
				}
			})
			.setNegativeButton(android.R.string.no, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {
			_exportImage(width, height, path);
		}
	}
	
	/**
	 * Exports a clone of the current viewport so the view's own one is unchanged. One axis is
	 * widened to the export aspect, e.g. ranges 1 and 0.5 exported at 1000x1000 give range.y 1, so
	 * the whole visible area stays inside the image.
	 */
	private void _exportImage(int width, int height, String path){
		try {
			ViewPort vp = this.viewPort.clone();
			if(vp.range.y/vp.range.x > (float) height/width)
				vp.range.x = vp.range.y * width / height;
			else
				vp.range.y = vp.range.x * height / width;
			RenderThread exportThread = new RenderThread();
			exportThread.setExport(width,height,path, vp);
			exportThread.start();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Bitmap createThumbnails() {
		Bitmap thumbnail = null;
		if(renderThread != null && renderThread.isAlive()){
			Log.d(LOG_TAG,"Skip thumbnail because renderThread is still alive");
			return thumbnail;
		}
	    int bmpw = 512, bmph = 512;
		Bitmap tmp;
		try {
			tmp = Bitmap.createBitmap(bmpw, bmph,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run(){
					Dialogs.ShowWarning((Activity) getContext(), 
							getContext().getResources().getString(R.string.outofmemory_desc));
				}
			});
			return thumbnail;
		}
		ViewPort vp = calcRange(bmpw,bmph);
		Canvas c = new Canvas(tmp);
		Paint paint = new Paint();
		c.drawColor(bgcolor);
		for(RenderShape sp : shapes){
			drawShape(sp, vp, c, paint, null);
		}
		thumbnail = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas tc = new Canvas(thumbnail);
		Paint thumbPaint = new Paint();
		tc.drawBitmap(tmp, new Rect(0,0,tmp.getWidth(),tmp.getHeight()),
				new Rect(0,0,thumbnail.getWidth(),thumbnail.getHeight()), thumbPaint);
		OutputStream tn;
		try {
			tn = new FileOutputStream("/storage/sdcard0/aa.png");
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, tn);
			tn.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return thumbnail;
	}

	@Override
	public Bitmap getBitmap() {
		return this.bmp;
	}
	
	@Override
	public void setOnChangeDrawerListener(OnChangeDrawerListener listener) {
		onChangeDrawerListener = listener;
	}

	@Override
	public void setDrawable(boolean drawable) {
		this.drawable = drawable;
	}

	@Override
	public void setErasing(boolean erasing) {
		this.erasing = erasing;
	}

	@Override
	public void cancelRenderThread() {
		if(renderThread != null)
			renderThread.cancel = true;
	}
}
