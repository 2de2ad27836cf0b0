/*
 * Shows an image rotated about its centre by the last angle passed to rotate. It can also start a
 * VibratorThread that gets the same angle as an integer, so the direction is felt as vibration
 * pulses. Callers push angles through rotate, which stores each one, forwards it to the thread if
 * there is one, and invalidates so onDraw repaints. onLayout computes the pivot that onDraw uses,
 * so correct drawing relies on a layout pass having set it first.
 */
package de.belsanex.haptimap.bearing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassArrowSoundImageView extends ImageView implements RotatorImage{

	private Rect bounds;
	private Rect compassNeedleBounds;
	private Rect compassBackgroundBounds;
	private Paint textPaint;
	private Point compassNeedlePivotPoint;
	/**
	 * Canvas rotation in degrees; the field is public, but only a change made through rotate also
	 * reaches the vibration thread.
	 */
	public float degree = 0;
	private final Context context;
	private Vibrator vibrator;
	/**
	 * Null until createVibratorThread runs; while it is null, rotate only redraws.
	 */
	public VibratorThread vibratorThread;

	public CompassArrowSoundImageView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public CompassArrowSoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public CompassArrowSoundImageView(Context context, AttributeSet attrs, int defStyle){

		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	private void init(Context context){
		this.bounds = new Rect();
		this.compassNeedleBounds = new Rect();
		this.compassBackgroundBounds = new Rect();
		this.compassNeedlePivotPoint = new Point();

		// Compass
		int textColor = Color.parseColor("#222222");
		int textSize = 20;
		this.textPaint = new Paint();
		this.textPaint.setColor(textColor);
		this.textPaint.setTextSize(textSize);
	}

	/**
	 * Each call builds, starts and returns a new thread and stores it as the one rotate feeds;
	 * stopping it, by clearing isRunning or interrupting it, is left to the caller.
	 */
	public VibratorThread createVibratorThread(){
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.vibratorThread = new VibratorThread(vibrator);
		this.vibratorThread.isRunning = true;
		this.vibratorThread.start();
		return this.vibratorThread;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		// Geometry is recomputed only when the view's bounds actually changed.
		if(changed && this.bounds != null){
			this.bounds.set(left, top, right, bottom);
			int width = right - left;
			int height = bottom - top;
			this.compassBackgroundBounds.set(0, 0, width, height);
			int widthNeedleBounds = width / 20;
			int heightNeedleBounds = 20; // pixels of where arrow ends
			// For a 400 by 600 view the needle box is (180, 20, 220, 580) and the pivot is (200,
			// 300).
			compassNeedleBounds.set(width/2 - widthNeedleBounds,
					heightNeedleBounds, 
					width/2 + widthNeedleBounds, height-20);
			compassNeedlePivotPoint.set(width/2, height/2);
			invalidate();
		}
	}
	
	/*
	 * ========================================================
	  RotatorImage
	 * ========================================================
	 */

	@Override
	protected void onDraw(Canvas canvas){
		//rotate the Canvas so we are always up to display where north is located
		canvas.rotate(this.degree, compassNeedlePivotPoint.x, compassNeedlePivotPoint.y);
			       
		// The rotation is applied before the superclass draws, so the image itself appears turned;
		// drawing first would leave it upright.
		super.onDraw(canvas);
	}

	@Override
	public void rotate(float degree) {
		this.degree = degree;	

		if(vibratorThread != null) {
			// The cast truncates toward zero, so 89.9 is sent as 89.
			vibratorThread.setDegree((int) degree);
		}
		invalidate();	
	}
}
