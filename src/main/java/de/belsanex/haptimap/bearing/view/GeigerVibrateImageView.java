/*
 * Shows an image rotated by the latest angle and, once create has started a polling thread, turns
 * that angle into vibration pulses. rotate writes the angle and sets hasBeenMoved; the polling
 * thread checks that flag every 200 ms and launches a short thread that picks a pulse length from
 * the angle. In Geiger mode the stored angle is first remapped so a heading near zero yields the
 * longest pulse. stopThread clears isActive, interrupts and joins, after which create must be
 * called again.
 */
package de.belsanex.haptimap.bearing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GeigerVibrateImageView extends ImageView implements RotatorImage {

	// the angle and the flags are read by the vibration threads
	private volatile float rotationAngle = 0;
	private Thread vibrationThread;
	/**
	 * Stays false until the first rotate, so no pulses are sent before any angle has arrived;
	 * stopThread resets it.
	 */
	private volatile boolean hasBeenMoved = false;
	/**
	 * Set through isGeiger(boolean); when it is false the raw degree is compared with the pulse
	 * bands directly.
	 */
	private boolean isGeiger = false;
	private volatile boolean isActive = true;
	private final Context context;
	
	public GeigerVibrateImageView(Context context) {
		super(context);
		this.context = context;
	}

	public GeigerVibrateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public GeigerVibrateImageView(Context context, AttributeSet attrs, int defStyle, MediaPlayer geigerSound){
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * createThread has to run before start, because it is what assigns vibrationThread.
	 */
	public void create(){
		createThread();	
		isActive = true;
		this.vibrationThread.start();
	}
	
	public void stopThread(){
		try {
			isActive = false;
			// The interrupt cuts the 200 ms sleep short, so join does not have to wait out the
			// interval.
			vibrationThread.interrupt();
			vibrationThread.join();
			vibrationThread = null;
			hasBeenMoved = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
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
		canvas.rotate(rotationAngle, getWidth()/2, getHeight()/2);
		       
		super.onDraw(canvas);
	}
	
	@Override
	public void rotate(float degree) {
		this.rotationAngle = degree;
		if(isGeiger) {
			// Geiger mode: 0 gives 58 and 90 gives about -7; the vibration thread reads this angle.
			rotationAngle = -(float) (92 * Math.sin((Math.abs(rotationAngle) / 115.0f)));
			// For example 45 degrees gives 92 * sin(0.391), about 35.1, so the angle becomes about
			// 22.9 and falls in the 40 ms band.
			rotationAngle = rotationAngle + 58;
		}
		invalidate();
		hasBeenMoved = true;
		// This does not restart a thread that has already left its loop; only create does that.
		isActive = true;
	}
	
	public void isGeiger(boolean isGeiger){
		this.isGeiger = isGeiger;
	}
	
	public void createThread(){
		vibrationThread = new Thread(){
			private Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			
			// While active, checks the moved flag and then sleeps 200 ms; an interrupt is printed
			// and the loop re-tests isActive.
			public void run(){
				while(isActive){
					try {
						if(hasBeenMoved){
							doAction();
						}
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Each call starts a separate thread that rereads rotationAngle and hasBeenMoved, so
			// values changed since the poll are the ones that count.
			public void doAction(){
				// First match wins, so the bands are 35..58 at 200 ms, 30..35 at 65, down to 0..15
				// at 25; 0 or less gives none.
				new Thread(){
					public void run(){
						if(rotationAngle > 35 && rotationAngle <= 58 && hasBeenMoved){
							vibrator.vibrate(200);
						}else if(rotationAngle > 30 && rotationAngle < 58 && hasBeenMoved){
							vibrator.vibrate(65);
						}else if(rotationAngle > 25 && rotationAngle < 58 && hasBeenMoved){
							vibrator.vibrate(55);
						}else if(rotationAngle > 20 && rotationAngle < 58 && hasBeenMoved){
							vibrator.vibrate(40);
						}else if(rotationAngle > 15 && rotationAngle < 58 && hasBeenMoved){
							vibrator.vibrate(30);
						}else if(rotationAngle > 0 && rotationAngle < 58 && hasBeenMoved){
							vibrator.vibrate(25);
						}
					}
				}.start();
			}
		};
		
	}
	
}
