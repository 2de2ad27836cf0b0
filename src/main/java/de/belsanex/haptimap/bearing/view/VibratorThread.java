/*
 * Runs a loop that, every two seconds, turns the latest degree set through setDegree into a
 * one-shot vibration pattern. The side on which the longer pulse falls tells left from right, and
 * three even pulses mean the target is roughly behind.
 */
package de.belsanex.haptimap.bearing.view;

import android.os.Vibrator;

import de.belsanex.haptimap.bearing.utilities.Util;

public class VibratorThread extends Thread {
	private static final int PAUSE = 250;
	private static final int NORMAL_PULSE = 100;
	private static final int DO_NOT_REPEAT = -1;
	private static final int MAX_SLEEP_TIME = 2000;
	private final Vibrator vibrator;
	// written by the UI thread while this thread runs
	public volatile boolean isRunning = true;
	private volatile int degree;
	
	public VibratorThread(Vibrator vibrator) {
		this.vibrator = vibrator;
	}
	
	@Override
	public void run() {
		try {
			// The interrupt handler sits outside the loop, so an interrupt ends the thread even
			// while isRunning is true.
			while(isRunning) {
				// blocking call
				Thread.sleep(MAX_SLEEP_TIME);
				
				encodeDirection(degree);
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int encodeDirection(int direction) throws InterruptedException {
		int signedDirection = Util.signedDirection(direction);
		int unsignedDirection = Math.abs(signedDirection);
		boolean right = signedDirection >= 0;
		int length = determinePulseLength(unsignedDirection);
		int frontCorridor = getFrontCorridorSize();
		
		// With a corridor of 45, any unsigned direction above 135 counts as behind; for example
		// 150 gives three normal pulses.
		if (unsignedDirection > Util.HALF_CIRCLE - frontCorridor) {
			long[] pattern = {0, NORMAL_PULSE, PAUSE, NORMAL_PULSE, PAUSE, NORMAL_PULSE};
			return vibrate(pattern);
		} else if (right) {
			// Android patterns alternate off and on times, starting with a delay, so 30 degrees
			// plays 100 ms, pauses 250 ms, then plays 100 ms; 60 degrees ends with 400 ms instead.
			long[] pattern = {0, NORMAL_PULSE, PAUSE, length};
			return vibrate(pattern);
		} else {
			// 300 degrees folds to -60, so the 400 ms pulse comes first to mark the left side.
			long[] pattern = {0, length, PAUSE, NORMAL_PULSE};
			return vibrate(pattern);
		}
	}
	
	protected void encodeInsufficientGpsAccuracy() throws InterruptedException {
		long[] pattern = {0, 50};
		vibrate(pattern);
	}
	
	private int vibrate(long[] pattern) throws InterruptedException {
		vibrator.vibrate(pattern, DO_NOT_REPEAT);
		return 0;
	}
	
	private int determinePulseLength(int unsignedDirection) {
		int frontCorridor = getFrontCorridorSize();
		return unsignedDirection > frontCorridor ? 4 * NORMAL_PULSE : NORMAL_PULSE;
	}
	
	private int getFrontCorridorSize() {
		// degree (not radiant)
		return 45;
	}
	
	public void setDegree(int degree){
		this.degree = degree;
	}
	
	public int getDegree(){
		return degree;
	}
	
}
