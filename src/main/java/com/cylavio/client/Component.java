package com.cylavio.client;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A stroke of type 3: a group of strokes kept as a Shape, with its own position and scale inside
 * the shape that holds it. Its bytes are the inner shape's bytes.
 */
public class Component extends Stroke {
	Shape shape = new Shape();

	@Override
	public byte getType() {
		return Type_Component;
	}

	@Override
	byte[] toByteArray() {
		return shape.toByteArray();
	}

	@Override
	void fromByteArray(byte[] bytes) throws ParseException {
		shape.fromByteArray(bytes);
	}

	/**
	 * The inner strokes are drawn through a RenderShape that places the group inside the outer
	 * shape: inner position times outer scale plus outer position.
	 */
	@Override
	void render(RenderShape sp, ViewPort vp, Paint paint, Canvas canvas, int bgcolor) {
		RenderShape inner = new RenderShape(shape);
		inner.position = new Point(shape.position.x * sp.scale.x + sp.position.x,
				shape.position.y * sp.scale.y + sp.position.y);
		inner.scale = new Point(shape.scale.x * sp.scale.x, shape.scale.y * sp.scale.y);
		for (Stroke sk : shape.getLines()) {
			sk.render(inner, vp, paint, canvas, bgcolor);
		}
	}
}
