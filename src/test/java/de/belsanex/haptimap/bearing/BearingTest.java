package de.belsanex.haptimap.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound bearing's tick rate. */
public class BearingTest {

	@Test
	public void ticksFasterTheCloserThePhonePointsToTheDestination() {
		assertTrue(GeigerSoundActivity.tickInterval(0) < GeigerSoundActivity.tickInterval(10));
		assertTrue(GeigerSoundActivity.tickInterval(10) < GeigerSoundActivity.tickInterval(90));
		assertTrue(GeigerSoundActivity.tickInterval(90) < GeigerSoundActivity.tickInterval(180));
	}

	@Test
	public void leftAndRightTickAlike() {
		assertEquals(GeigerSoundActivity.tickInterval(45), GeigerSoundActivity.tickInterval(-45));
		assertEquals(GeigerSoundActivity.tickInterval(180), GeigerSoundActivity.tickInterval(-180));
	}
}
