/*
 * A surface view that feeds all its touch events to a GestureDetector and passes each single tap
 * it recognises to the registered listeners.
 */
package de.belsanex.g4b.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * SurfaceView that tells its listeners of every tap on it.
 */
public class TappableSurfaceView extends SurfaceView {
	private final ArrayList<TapListener> listeners = new ArrayList<TapListener>();
	private final GestureDetector gestureDetector;

	/** Told of a tap on the view. */
	public interface TapListener {
		public void onTap(MotionEvent event);
	}

	public TappableSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Listeners are told in the order they were added, and one added twice is
						// told twice. A listener must not add or remove listeners from inside
						// onTap, because the list is being iterated.
						for (TapListener listener : listeners) {
							listener.onTap(e);
						}
						return true;
					}
				});
	}

	/** Takes every touch, so the detector sees whole gestures. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void addTapListener(TapListener listener) {
		listeners.add(listener);
	}

	public void removeTapListener(TapListener listener) {
		// Removes one occurrence; a listener that was never added is ignored.
		listeners.remove(listener);
	}
}
