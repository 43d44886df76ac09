/*
 * Keeps an ordered list of points drawn with one Pen and moves it between three forms: a
 * length-prefixed byte array for storage or transfer, a path drawn on an Android Canvas, and
 * OpenGL vertex and colour buffers. Serialization, canvas drawing and buffer building all read the
 * same point deque in insertion order. The GL form takes two steps: createBuffer fills the buffers
 * from the current points, and renderGL then draws them as a triangle strip. Points added after
 * createBuffer are not in the buffers until it runs again.
 */
package com.cylavio.client;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

import javax.microedition.khronos.opengles.GL10;

public class Line extends Stroke {
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer colorBuffer = null;
	private float[] vertexList = {
			-1,-1, 0,
			1, -1, 0,
			0, 1, 0,
			1, 1, 0,
			
	};
	private short[] indexList = {
			0,1,2
	};
	private float[] colorList = {
			1.0f, 0f, 0f, 1.0f,
			1f, 1f, 0f, 1.0f,
			0f, 1f, 0f, 1.0f,
			0f, 1f, 0f, 1.0f,
	};
	/**
	 * Points in insertion order, unbounded. Every reader walks it from the first point added to
	 * the last.
	 */
	private Deque<Point> pl = new LinkedBlockingDeque<Point>(); 
	public Line() {
	}
	/**
	 * Adds the collection's points in its iteration order and keeps the given pen object itself.
	 */
	public Line(Collection<Point> pc, Pen pen) {
		Iterator<Point> it = pc.iterator();
		while (it.hasNext()) {
			pl.add(it.next());
		}
		this.pen = pen;
	}
	@Override
	public byte getType() {
		return Type_Line;
	}
	public void addPoint(Point p) {
		pl.add(p);
	}
	/**
	 * Returns the live deque, so changes made through it change this line.
	 */
	public Deque<Point> getPoints() {
		return pl;
	}
	public void clear() {
		pl.clear();
	}
	@Override
	byte[] toByteArray() { 
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			byte[] bpen = pen.toByteArray();
			dos.writeInt(bpen.length);
			dos.write(bpen);
			dos.writeInt(pl.size());
			Iterator<Point> it = pl.iterator();
			while(it.hasNext()) {
				byte[] bpt = it.next().toByteArray();
				dos.writeInt(bpt.length);
				dos.write(bpt);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bos.toByteArray();
	}
	@Override
	void fromByteArray(byte[] bytes) throws ParseException {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);	
		DataInputStream dis = new DataInputStream(is);
	
		try {
			int szpen = dis.readInt();
			// The length is checked against the remaining bytes before allocating, so a negative
			// or oversized prefix fails here instead of creating a huge array.
			if (szpen < 0 || szpen > dis.available())
				throw new ParseException("network error");
			byte[] bpen = new byte[szpen];
			int bread = dis.read(bpen);
			if (bread != szpen)
				throw new ParseException("network error");
			pen.fromByteArray(bpen);
			int szpl = dis.readInt();
			// The old points are cleared only after the pen has parsed. A failure later in the
			// loop leaves only the points read so far.
			pl.clear();
			for (int i = 0; i < szpl; i++) {
				int szp = dis.readInt();
				if (szp < 0 || szp > dis.available())
					throw new ParseException("network error");
				byte[] bp = new byte[szp];
				if (dis.read(bp) != szp)
					throw new ParseException("network error");
				Point p = new Point();
				p.fromByteArray(bp);
				pl.add(p);
				
			}
			
		} catch (IOException e) {
			throw new ParseException(e);
		}
		
	}
	@Override
	void render(RenderShape sp, ViewPort viewPort, Paint paint, Canvas c, int bgcolor) {
		paint.setColor(pen.getColor());
		_renderOnly(sp, viewPort, paint, c);
	}
	/**
	 * Maps world points to pixels as (coord*scale + pos - center) / range * size/2 + size/2, so
	 * the range is the half-extent that is visible. Example: center 0, range 10, width 1000 and x
	 * 5 give 5/10*500 + 500 = 750.
	 */
	protected void _renderOnly(RenderShape sp, ViewPort viewPort, Paint paint,
			Canvas c) {
		float x0, y0;
		float w, h;
		float w0, h0;
		w = c.getWidth();
		h = c.getHeight();
		x0 = viewPort.getCenter().getX();
		y0 = viewPort.getCenter().getY();
		
		w0 = viewPort.getRange().getX();
		h0 = viewPort.getRange().getY();
		Point pos = sp.position;
		Point scale = sp.scale; 

		// Pen size in world units converted to pixels. Pen 0.005 at width 1000 and range 10 gives
		// 0.5, which is raised to 1. The negated test also turns NaN into 1.
		float pensize = pen.getSize() * w / viewPort.getRange().getX();
		if (!(pensize > 1))
			pensize = 1;
		paint.setStrokeWidth(pensize);
		
		Iterator<Point> ip =pl.iterator();
		boolean isFirst = true;
		float lx=-1, ly=-1;
		int i = 0;
		float xr, yr;
		Path path = new Path();
		while (ip.hasNext()) {
			Point p = ip.next();
			xr = (p.getX() * scale.x + pos.x - x0) / w0 * w / 2 + w / 2;
			yr = (p.getY() * scale.y + pos.y - y0) / h0 * h / 2 + h / 2;
			// The first point starts the path. Middle points add a quadratic segment with the
			// previous mapped point as control, and the last point adds a straight line. A single
			// point only moves the path and draws nothing.
			if (isFirst) {
				path.moveTo(xr, yr);
			} else {
				if (ip.hasNext()) {
					path.quadTo(lx, ly, xr, yr);
				} else {
					path.lineTo(xr, yr);
					paint.setStyle(Paint.Style.FILL);
					double angle = Math.atan(-(xr - lx) / (yr - ly));
					angle = 180 * angle / Math.PI;
				}
			}
			lx = xr;
			ly = yr;
			isFirst = false;
			i++;
		}
		// The style is set after the loop, so the path is stroked whatever was set for the last
		// point.
		paint.setStyle(Paint.Style.STROKE);
		c.drawPath(path, paint);

		
	}
	
	/**
	 * Reads both buffers as client arrays and disables the arrays afterwards so later draws do not
	 * pick them up.
	 */
	void renderGL(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// Two vertices per point, matching createBuffer. The buffers stay null until
		// createBuffer has run with at least two points.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, pl.size()*2);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
	}
	/**
	 * Builds a strip in world coordinates, two vertices per point offset on either side of the
	 * segment that starts at that point. The vertices (x+k*m, y-m) and (x-k*m, y+m) lie
	 * perpendicular to the direction (1, k) at distance pensize/2. With fewer than two points the
	 * buffers are left as they were.
	 */
	void createBuffer(ViewPort viewPort) {
		Iterator<Point> ip = pl.iterator();
		if (pl.size() >= 2) {
			float pensize = pen.getSize();
			Point p1 = null, p2 = null;
			// Each point holds 2 vertices × 3 floats × 4 bytes. For 3 points that is 3 × 24 = 72
			// bytes.
			ByteBuffer vbb = ByteBuffer.allocateDirect(pl.size() * 3 * (Float.SIZE / 8) * 2);
			// Direct buffers in native byte order are what the GL pointer calls expect.
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			
			// Colour takes 2 vertices × 4 floats × 4 bytes, which is 32 bytes per point.
			ByteBuffer cbb = ByteBuffer.allocateDirect(pl.size() * 4 * (Float.SIZE / 8) * 2);
			cbb.order(ByteOrder.nativeOrder());
			colorBuffer = cbb.asFloatBuffer();
			float m = 0, n = 0;
		
			// The first pass takes two points and later passes slide the pair by one. The loop
			// runs size−1 times and the final putVertices adds the last point, which fills both
			// buffers exactly.
			while (ip.hasNext()) {
				
				if (p1 == null)
					p1 = ip.next();
				if (p2 == null)
					p2 = ip.next();
				else {
					p1 = p2;
					p2 = ip.next();
				}
				// offset both edge vertices perpendicular to the segment by half the pen size
				float k = (p2.y - p1.y) / (p2.x - p1.x);
				// k is the segment slope. Example: pensize 0.2 and k 0 give m 0.1 and n 0. A vertical
				// segment (k infinite) gives m 0 and n half the pen size; a repeated point (k NaN)
				// keeps the offset before it.
				if (!Float.isNaN(k)) {
					m = (float)(pensize / 2 / (Math.sqrt(1 + k * k))); 
					n = Float.isInfinite(k) ? -Math.signum(k) * pensize / 2 : -k * m;
				}
				putVertices(p1, m, n);
			}
			// The last point takes the offset of the last segment.
			putVertices(p2, m, n);
			// Rewinds both buffers so GL reads them from the first vertex.
			vertexBuffer.position(0);
			colorBuffer.position(0);
		}
	}
	/** Puts the two edge vertices of point p, each in the pen's colour as red, green, blue in 0..1 and alpha 1. */
	private void putVertices(Point p, float m, float n) {
		int c = pen.getColor();
		vertexBuffer.put(new float[] { p.x - n, p.y - m, -0.1f, p.x + n, p.y + m, -0.1f });
		for (int v = 0; v < 2; v++)
			colorBuffer.put(new float[] { Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, 1f });
	}
}
