/*
 * Draws its image turned about the view centre by the most recent angle from rotate, and can
 * optionally drive a VibratorThread with the same angle. rotate stores the angle, hands an integer
 * copy to the thread when one exists, and invalidates so the next onDraw applies it. The pivot
 * comes from onLayout, so a layout pass must happen before the rotation is centred correctly.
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

/**
 * Intended to be used to show a compass.
 *
 */
public class CompassImageView extends ImageView implements RotatorImage {

	private Rect bounds;
	private Rect compassNeedleBounds;
	private Rect compassBackgroundBounds;
	private Paint textPaint;
	private Point compassNeedlePivotPoint;
	/**
	 * Degrees used by onDraw; writing it directly skips both the vibration update and the redraw.
	 */
	public float degree = 0;
	private final Context context;
	private Vibrator vibrator;
	/**
	 * Stays null until createVibratorThread is called, and rotate checks for that before
	 * forwarding.
	 */
	public VibratorThread vibratorThread;

	public CompassImageView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public CompassImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public CompassImageView(Context context, AttributeSet attrs, int defStyle){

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
	 * The system vibrator is fetched from the stored context, and the thread is started before
	 * being returned; calling this again replaces the stored reference with a fresh running
	 * thread.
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
		// Nothing is recomputed unless the layout bounds changed.
		if(changed && this.bounds != null){
			this.bounds.set(left, top, right, bottom);
			int width = right - left;
			int height = bottom - top;
			this.compassBackgroundBounds.set(0, 0, width, height);
			int widthNeedleBounds = width / 20;
			int heightNeedleBounds = 20; //pixels where compass's arrow ends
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
		       
		// Rotating first is what makes the superclass paint the image in turned coordinates.
		super.onDraw(canvas);
	}

	@Override
	public void rotate(float degree) {
		this.degree = degree;	

		if(vibratorThread != null) {
			// Fractional degrees are dropped, so -12.7 becomes -12.
			vibratorThread.setDegree((int) degree);
		}
		invalidate();	
	}
	
}
