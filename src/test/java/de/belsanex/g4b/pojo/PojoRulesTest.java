/*
 * Unit checks of rules the pojo classes and geographic helpers keep, without any screen. Bearings
 * are taken from the origin to small offsets, so each quadrant and the wrap around north give
 * whole degrees. Contact and ResponsibleAuthority must render identical text from the same values,
 * even though their constructors take the person and the address in opposite order. JSONProcessor
 * is fed details in which images and media lack a URL, and the Utilities trigonometry is checked
 * against values that can be worked by hand.
 */
package de.belsanex.g4b.pojo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import de.belsanex.g4b.util.GeoUtililties;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules carried by the pojos and geographic helpers: bearings, the contact text shown on the
 * POI description tab, equality in hash sets, the images and media a POI's details keep, and the two
 * Utilities results.
 */
@RunWith(RobolectricTestRunner.class)
public class PojoRulesTest {

	/**
	 * The expected lines run in this order: name, the person's title and names on one line, role,
	 * the person's email, street with number, postcode with city, phone, email, link label, then
	 * link. The person's null field and empty address add no line.
	 */
	private static final String FULL_TEXT = "Stadt Paderborn\nDr. Anna Schmidt\nLeiterin\n"
			+ "a.schmidt@paderborn.de\nAm Abdinghof 11\n33098 Paderborn\n05251 880\n"
			+ "info@paderborn.de\nWebseite\nhttp://www.paderborn.de";

	private static Location location(double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	private static int bearingFromOrigin(double lat, double lon) {
		// From 0,0 the small offsets give whole-degree results; for example, 0.01 north and 0.01
		// east gives 45.
		return GeoUtililties.calculateBearing(location(0, 0), location(lat, lon));
	}

	@Test
	public void bearingIsClockwiseFromNorthInEachQuadrant() {
		assertEquals(0, bearingFromOrigin(0.01, 0));
		assertEquals(45, bearingFromOrigin(0.01, 0.01));
		assertEquals(90, bearingFromOrigin(0, 0.01));
		assertEquals(135, bearingFromOrigin(-0.01, 0.01));
		assertEquals(180, bearingFromOrigin(-0.01, 0));
		assertEquals(225, bearingFromOrigin(-0.01, -0.01));
		assertEquals(270, bearingFromOrigin(0, -0.01));
		assertEquals(315, bearingFromOrigin(0.01, -0.01));
	}

	@Test
	public void bearingWrapsAcrossNorthWithin0To359() {
		// atan(0.001 / 0.1) is about 0.57 degrees, which rounds to 1. The mirrored -0.57 reads
		// 359.
		assertEquals(1, bearingFromOrigin(0.1, 0.001));
		assertEquals(359, bearingFromOrigin(0.1, -0.001));
		// -0.06° rounds to 360, which must read 0
		assertEquals(0, bearingFromOrigin(0.1, -0.0001));
	}

	@Test
	public void contactTextListsFilledFieldsOnePerLine() {
		Address address = new Address("33098", "Paderborn", "Am Abdinghof", "11");
		Person person = new Person("Dr.", "Anna", "Schmidt", "Leiterin", null, "a.schmidt@paderborn.de",
				new Address());
		assertEquals(FULL_TEXT, new Contact("Stadt Paderborn", "info@paderborn.de", "Webseite",
				"http://www.paderborn.de", "05251 880", address, person).toString());
		assertEquals(FULL_TEXT, new ResponsibleAuthority("Stadt Paderborn", "info@paderborn.de",
				"Webseite", "http://www.paderborn.de", "05251 880", person, address).toString());
	}

	@Test
	public void contactTextIsEmptyWhenNothingIsFilled() {
		// With every field left empty, the text comes out empty, with no stray newlines.
		assertEquals("", new Contact().toString());
		assertEquals("", new ResponsibleAuthority().toString());
		// A single space counts as not filled, and so do empty nested addresses and persons.
		assertEquals("", new Contact(null, "", " ", null, null, new Address(), new Person()).toString());
		assertEquals("", new ResponsibleAuthority(null, null, null, "", null, new Person(null, " ",
				null, null, null, null, new Address("", null, null, null)), new Address()).toString());
	}

	@Test
	public void poisWithOneUidAreOneInAHashSet() {
		// Both POIs have uid 7 but different names, so a set of size 1 shows that equality and
		// hashing do not depend on the name.
		HashSet<POI> pois = new HashSet<POI>(Arrays.asList(
				new POI("Dom", "", 51.57, 8.10, new ArrayList<Image>(), null, null, 7, (Route) null),
				new POI("Dom, neu geladen", "", 51.57, 8.10, new ArrayList<Image>(), null, null, 7, (Route) null)));
		assertEquals(1, pois.size());
	}

	@Test
	public void imagesAndMediaWithoutAnAddressAreSkipped_theRestOfThePoiIsRead() throws JSONException {
		POI poi = new POI("Dom", "", 51.57, 8.10, new ArrayList<Image>(), null, null, 7, (Route) null);
		// The first image has no imageurl and the only media entry has a null mediaurl. Both are
		// dropped, while the opening hours are still read.
		JSONProcessor.createPOIWithDetails(new JSONObject("{\"openingHours\":\"Täglich\",\"address\":[],"
				+ "\"responsibleauthority\":[],\"contact\":[],\"attributes\":[],"
				+ "\"images\":[{\"description\":\"ohne Adresse\"},{\"description\":\"Turm\",\"imageurl\":\"http://x/p7.jpg\"}],"
				+ "\"media\":[{\"name\":\"ohne Adresse\",\"mediaurl\":null,\"mediaType\":{\"name\":\"audio\"}}]}"), poi);
		assertEquals(1, poi.getImages().size());
		assertEquals("Turm", poi.getImages().get(0).getDescription());
		assertEquals(0, poi.getMedia().size());
		assertEquals("Täglich", poi.getOpeningHours());
	}

	@Test
	public void calculateLengthDividesHeightByTangent() {
		// calculateLength(h, a) is h / tan(a): 10 / tan 45 = 10, and 10 / tan 30 = 10 * sqrt 3,
		// about 17.32.
		assertEquals(10, Utilities.calculateLength(10, 45), 1e-9);
		assertEquals(10 * Math.sqrt(3), Utilities.calculateLength(10, 30), 1e-9);
	}

	@Test
	public void calculateCoordinatesByGoesEastForBearingNinety() {
		// On the equator one degree of longitude is about 111.19 km. That distance due east (π/2
		// radians) is expected to land near longitude 1 with the latitude unchanged.
		Location east = Utilities.calculateCoordinatesBy(location(0, 0), Math.toRadians(90), 111.19);
		assertEquals(0, east.getLatitude(), 1e-6);
		assertEquals(1, east.getLongitude(), 1e-3);
	}
}
