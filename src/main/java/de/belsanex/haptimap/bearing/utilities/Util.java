/*
 * Folds a relative bearing of 0..360 into a signed one: 270 becomes -90, while 180 and anything
 * below it stay unchanged.
 */
package de.belsanex.haptimap.bearing.utilities;

public class Util {
	
	public static final int HALF_CIRCLE = 180;
	public static final int FULL_CIRCLE = 360;
	
	public static int signedDirection(int relDirection) {
		if (relDirection > HALF_CIRCLE) {
			return relDirection - FULL_CIRCLE;
		} else {
			return relDirection;
		}
	}
}
