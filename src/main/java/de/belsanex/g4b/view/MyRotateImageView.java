package de.belsanex.g4b.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyRotateImageView extends ImageView {

	// read by the vibration threads
	private volatile float rotationAngle = 0.0f;
	private volatile boolean hasBeenMoved = false;
	private final Context context;

	public MyRotateImageView(Context context) {
		super(context);
		this.context = context;
	}

	public MyRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyRotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A new thread is started on each draw. Nothing vibrates until rotate() has been called
		// once, and since the angle never exceeds ±41° the last band always matches once moved.
		new Thread() {
			@Override
			public void run() {
				// vibrate
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				// heavy vibration at 0.0 degree
				if (rotationAngle < 5.0f && rotationAngle > -5.0f
						&& hasBeenMoved) {
					vibrator.vibrate(50);
				}
				// heavy vibration between 15.0 and -15.0 degree
				else if (rotationAngle < 15.0f && rotationAngle > -15.0f
						&& hasBeenMoved) {
					vibrator.vibrate(30);
				}
				// middle vibration between 30.0 and -30.0 degree
				else if (rotationAngle < 30.0f && rotationAngle > -30.0f
						&& hasBeenMoved) {
					vibrator.vibrate(15);
				}
				// light vibration
				else if (rotationAngle < 45.0f && rotationAngle > -45.0f
						&& hasBeenMoved) {
					vibrator.vibrate(5);
				}
			}
		}.start();

		// The canvas is rotated about the view's centre before super.onDraw so that the image is
		// drawn rotated.
		canvas.rotate(rotationAngle, this.getWidth() / 2, this.getHeight() / 2);
		super.onDraw(canvas);
	}

	public void rotate(float degree) {
		// The angle is mapped once here and bounded to ±41°, so rotate(90) gives about 28.9 and a
		// redraw keeps it.
		rotationAngle = (float) (41.0 * Math.sin(degree / 115.0f));
		this.invalidate();
		hasBeenMoved = true;
	}
}
