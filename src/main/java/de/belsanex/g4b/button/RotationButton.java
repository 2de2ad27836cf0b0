/*
 * Keeps one angle and, each time rotate() sets it, redraws the button's image turned about the
 * view's centre.
 */
package de.belsanex.g4b.button;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import de.belsanex.g4b.listener.IRotatorImage;

/**
 * Image button whose arrow is drawn turned by the last rotate() angle; the background stays.
 */
public class RotationButton extends ImageButton implements IRotatorImage {
	/**
	 * An absolute angle in degrees, replaced on each call rather than added to; 0 draws the image
	 * unturned.
	 */
	private float degree = 0;

	public RotationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// onDraw draws only the image; the background was drawn before, unturned.
		canvas.rotate(degree, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}

	/** Turns the arrow clockwise by rotate degrees from pointing up. */
	@Override
	public void rotate(float rotate) {
		this.degree = rotate;
		// Schedules onDraw, which reads degree.
		invalidate();
	}
}
