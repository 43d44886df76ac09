/*
 * Adds a cached bounding box of a shape's line points, kept in the shape's own coordinates. The
 * in-view tests check that box against a viewport or rectangle after applying scale and position.
 * calcRanges builds the box once, and it stays fixed until resetRange clears it.
 */
package com.cylavio.client;

import android.util.Pair;

public class RenderShape extends Shape {
	/**
	 * first holds the smallest x and y, second the largest.
	 */
	public Pair<Point, Point> range;
	private boolean bHasRange = false;
	private boolean bAddedFirstPoint = false;
	
	public RenderShape() {
		super();
		range = new Pair<Point, Point>(new Point(), new Point());
	}
	
	public RenderShape(Shape sp) {
		super();
		// shares sp's position, scale and lines objects rather than copying them
		this.owner_id = sp.owner_id;
		this.position = sp.position;
		this.scale = sp.scale;
		this.lines = sp.lines;
		// Bounds are not computed here; calcRanges must run before the in-view tests mean
		// anything.
		range = new Pair<Point, Point>(new Point(), new Point());
	}
	
	private void calcRange(Point p) {
		if (bHasRange) return;
		if (bAddedFirstPoint) {
			if (p.x > range.second.x) {
				range.second.x = p.x;				
			}
			if (p.x < range.first.x) {
				range.first.x = p.x;
			}
			if (p.y > range.second.y) {
				range.second.y = p.y;
			}
			if (p.y < range.first.y) {
				range.first.y = p.y;
			}
		} else {
			// The first point sets both corners, so the box starts with zero size around it.
			range.first.x = range.second.x = p.x;
			range.first.y = range.second.y = p.y;
			bAddedFirstPoint = true;
		}
	}
	
	public void calcRanges() {
		for (Stroke s: lines) {
			if (s instanceof Line) {
				Line l = (Line)s;
				for (Point p : l.getPoints()) {
					calcRange(p);
				}
			}
		}
		bHasRange = true;
	}
	
	public boolean hasRange() {return bHasRange;}
	
	public void resetRange() {
		range.first.x = range.second.x = range.first.y = range.second.y = 0f;		
		bHasRange = false;
		bAddedFirstPoint = false;
	}
	
	/**
	 * Maps the box to world space as local * scale + position and returns false only when it lies
	 * wholly past one viewport edge. For example, x 0..10 with scale 2 and position 5 gives 5..25;
	 * a viewport centred at 30 with range 4 spans 26..34, so the shape is out.
	 */
	public boolean isInViewport(ViewPort vp) {
		Point vp0 = new Point(vp.getCenter().x - vp.getRange().x, vp.getCenter().y - vp.getRange().y);
		Point vp1 = new Point(vp.getCenter().x + vp.getRange().x, vp.getCenter().y + vp.getRange().y);
		if (range.second.x * this.scale.x + position.x < vp0.x
				|| range.first.x * this.scale.x + position.x > vp1.x
				|| range.first.y * this.scale.y + position.y > vp1.y
				|| range.second.y * this.scale.y + position.y < vp0.y) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same test, with rect read as left, top, right and bottom.
	 */
	public boolean isInRect(float[] rect) {
		if (range.second.x * this.scale.x + position.x < rect[0]
				|| range.first.x * this.scale.x + position.x > rect[2]
				|| range.first.y * this.scale.y + position.y > rect[3]
				|| range.second.y * this.scale.y + position.y < rect[1]) {
			return false;
		}
		return true;
	}
}
