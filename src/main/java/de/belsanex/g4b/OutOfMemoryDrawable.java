/*
 * A minimal Drawable that fills the whole canvas black, reports itself opaque and ignores alpha
 * and colour filters.
 */
package de.belsanex.g4b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class OutOfMemoryDrawable extends Drawable {

	public OutOfMemoryDrawable() {
		// A one-pixel rectangle gives it nonzero bounds from construction.
		setBounds(new Rect(0, 0, 1, 1));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

}
