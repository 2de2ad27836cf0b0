/*
 * Turns JSON objects from the server into route and POI objects. A route or POI is first built
 * with list-level fields (createRouteForList, createPOIForList) and later filled in place with
 * details (createRouteWithDetails, createPOIWithDetails), which descend into nested arrays for
 * images, categories, media, addresses, persons, contacts and the responsible authority. Nested
 * single objects are taken from the first element of their JSON array, and an empty array yields a
 * default-constructed object. Every scalar is read through getValueFromResult, which turns a
 * missing key or a null value into a caller-chosen default, while nested arrays are required and
 * their absence aborts the parse with JSONException.
 */
package de.belsanex.g4b.util;

import android.util.Log;

import de.belsanex.g4b.pojo.Address;
import de.belsanex.g4b.pojo.Category;
import de.belsanex.g4b.pojo.Contact;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.pojo.MediaType;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Person;
import de.belsanex.g4b.pojo.ResponsibleAuthority;
import de.belsanex.g4b.pojo.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static and keep nothing between calls.
 */
public class JSONProcessor {

	/**
	 * Fills the given route in place and returns the same instance; the JSON must contain the
	 * arrays "pois", "images" and "categories", otherwise getJSONArray throws JSONException. Keys
	 * differ from setters: "difficulty" feeds requirement, "directions" approach, and
	 * "courseDescription" descriptionRunning.
	 */
	public static Route createRouteWithDetails(JSONObject jsonObject,
			Route route) throws JSONException {

		String requirement = getValueFromResult("difficulty", jsonObject, null);
		String description = getValueFromResult("description", jsonObject, null);
		String signageText = getValueFromResult("signageText", jsonObject,
				null);
		String signagePicture = getValueFromResult("signagePicture",
				jsonObject, null);
		String approach = getValueFromResult("directions", jsonObject, null);
		String descriptionRunning = getValueFromResult("courseDescription",
				jsonObject, null);

		// POIs
		ArrayList<POI> pois = new ArrayList<POI>();
		JSONObject jsonObjectButPOI;

		JSONArray jsonArrayOfPOIs = jsonObject.getJSONArray("pois");
		for (int i = 0; i < jsonArrayOfPOIs.length(); i++) {
			jsonObjectButPOI = jsonArrayOfPOIs.getJSONObject(i);
			// Each POI gets only its list-level fields and is linked back to this route; its
			// details are not parsed here.
			POI poi = createPOIForList(jsonObjectButPOI, route);
			pois.add(poi);
		}

		// Images
		ArrayList<Image> images = createImages(jsonObject);
		// Images are replaced before categories are parsed, so a JSONException from "categories"
		// leaves the route with new images but its old text fields, POIs and categories.
		route.getImages().clear();
		route.setImages(images);

		// Categories
		ArrayList<Category> categories = new ArrayList<Category>();
		JSONObject jsonObjectButCategory;

		JSONArray jsonArrayOfCategories = jsonObject.getJSONArray("categories");
		for (int i = 0; i < jsonArrayOfCategories.length(); i++) {
			jsonObjectButCategory = jsonArrayOfCategories.getJSONObject(i);
			Category category = createCategory(jsonObjectButCategory);
			categories.add(category);
		}

		route.setRequirement(requirement);
		route.setDescription(description);
		route.setSignageText(signageText);
		route.setSignagePicture(signagePicture);
		route.setApproach(approach);
		route.setDescriptionRunning(descriptionRunning);
		route.setPois(pois);
		route.setCategories(categories);

		return route;
	}

	/**
	 * The "responsibleauthority" array must exist; only its first entry is used, and an empty
	 * array gives an empty ResponsibleAuthority. That entry must itself hold "person" and
	 * "address" arrays.
	 */
	private static ResponsibleAuthority createResponsibleAuthority(
			JSONObject jsonPOIObject) throws JSONException {
		JSONObject responsibleAuthorityAsJSONObject;
		JSONArray jsonArrayOfResponsibleAuthorities = jsonPOIObject
				.getJSONArray("responsibleauthority");
		ResponsibleAuthority responsibleAuthority = new ResponsibleAuthority();
		if (jsonArrayOfResponsibleAuthorities != null
				&& jsonArrayOfResponsibleAuthorities.length() > 0
				&& jsonArrayOfResponsibleAuthorities.length() != 0) {
			responsibleAuthorityAsJSONObject = jsonArrayOfResponsibleAuthorities
					.getJSONObject(0);
			if (responsibleAuthorityAsJSONObject != null) {
				String name = getValueFromResult("name",
						responsibleAuthorityAsJSONObject, null);
				String email = getValueFromResult("email",
						responsibleAuthorityAsJSONObject, null);
				String link = getValueFromResult("link",
						responsibleAuthorityAsJSONObject, null);
				String url = getValueFromResult("url",
						responsibleAuthorityAsJSONObject, null);
				String phone = getValueFromResult("phone",
						responsibleAuthorityAsJSONObject, null);

				Person person = createPerson(responsibleAuthorityAsJSONObject);
				Address address = createAddress(responsibleAuthorityAsJSONObject);

				responsibleAuthority = new ResponsibleAuthority(name, email,
						link, url, phone, person, address);
			}
		}
		return responsibleAuthority;
	}

	/**
	 * Same first-entry rule for "person"; the person entry must carry its own "address" array.
	 */
	private static Person createPerson(JSONObject responsibleAuthorityAsJSONObject)
			throws JSONException {
		JSONObject personAsJSONObject;
		JSONArray jsonArrayOfPersons = responsibleAuthorityAsJSONObject
				.getJSONArray("person");
		Person person = new Person();
		if (jsonArrayOfPersons != null && jsonArrayOfPersons.length() > 0) {
			personAsJSONObject = jsonArrayOfPersons.getJSONObject(0);
			if (personAsJSONObject != null) {
				String title = getValueFromResult("title",
						personAsJSONObject, null);
				String firstname = getValueFromResult("firstname",
						personAsJSONObject, null);
				String name = getValueFromResult("name", personAsJSONObject,
						null);
				String job = getValueFromResult("job", personAsJSONObject,
						null);
				String other = getValueFromResult("other",
						personAsJSONObject, null);
				String email = getValueFromResult("email",
						personAsJSONObject, null);

				Address address = createAddress(personAsJSONObject);

				person = new Person(title, firstname, name, job, other, email,
						address);
			}
		}
		return person;
	}

	/**
	 * Shared by POIs, contacts, persons and authorities; only the first "address" entry is read,
	 * each field null when missing.
	 */
	private static Address createAddress(JSONObject jsonObject)
			throws JSONException {
		JSONObject jsonObjectAddress;
		JSONArray jsonArrayOfAddresses = jsonObject
				.getJSONArray("address");
		Address address = new Address();
		if (jsonArrayOfAddresses != null && jsonArrayOfAddresses.length() > 0
				&& jsonArrayOfAddresses.getJSONObject(0) != null) {
			jsonObjectAddress = jsonArrayOfAddresses.getJSONObject(0);

			String postalCode = getValueFromResult("postalCode",
					jsonObjectAddress, null);
			String city = getValueFromResult("city", jsonObjectAddress,
					null);
			String street = getValueFromResult("street",
					jsonObjectAddress, null);
			String houseNumber = getValueFromResult("houseNumber",
					jsonObjectAddress, null);

			address = new Address(postalCode, city, street, houseNumber);
		}
		return address;
	}

	/**
	 * Completes a POI built by createPOIForList in place; "detaileddescription" feeds
	 * longDescription and "url" linkurl. The JSON must hold "images", "address",
	 * "responsibleauthority", "contact", "attributes" and "media"; a missing one throws part way,
	 * leaving the earlier setters applied.
	 */
	public static void createPOIWithDetails(JSONObject jsonPOIObject, POI poi)
			throws JSONException {

		String longDescription = getValueFromResult("detaileddescription",
				jsonPOIObject, null);
		poi.setLongDescription(longDescription);

		String link = getValueFromResult("link", jsonPOIObject, null);
		poi.setLink(link);

		String linkurl = getValueFromResult("url", jsonPOIObject, null);
		poi.setLinkurl(linkurl);

		String choice = getValueFromResult("choice", jsonPOIObject, null);
		poi.setChoice(choice);

		ArrayList<Image> images = createImages(jsonPOIObject);
		poi.getImages().clear();
		poi.setImages(images);

		String openingHours = getValueFromResult("openingHours", jsonPOIObject,
				null);
		poi.setOpeningHours(openingHours);

		Address address = createAddress(jsonPOIObject);
		poi.setAddress(address);

		ResponsibleAuthority responsibleAuthority = createResponsibleAuthority(jsonPOIObject);
		poi.setResponsibleAuthority(responsibleAuthority);

		Contact contact = createContact(jsonPOIObject);
		poi.setContact(contact);

		ArrayList<String> attributes = createAttributes(jsonPOIObject);
		poi.setAttributes(attributes);

		ArrayList<Media> media = createMedia(jsonPOIObject);
		poi.getMedia().clear();
		// Each medium gets this POI as parent before the new list replaces the old one.
		for (Media m : media) {
			m.setParent(poi);
		}
		poi.setMedia(media);
	}

	/**
	 * Flattens the "attributes" array of objects into one list of their values, dropping the keys;
	 * e.g. [{"a":"x","b":"y"},{"c":"z"}] yields three strings, and getString turns a number such
	 * as 3 into "3".
	 */
	private static ArrayList<String> createAttributes(JSONObject jsonPOIObject)
			throws JSONException {
		JSONArray jsonAttributes = jsonPOIObject.getJSONArray("attributes");
		ArrayList<String> attributes = new ArrayList<String>();
		if (jsonAttributes != null) {
			for (int i = 0; i < jsonAttributes.length(); i++) {
				JSONObject attribute = jsonAttributes.getJSONObject(i);
				@SuppressWarnings("unchecked")
				Iterator<String> keys = attribute.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String attributevalue = attribute.getString(key);
					attributes.add(attributevalue);
				}
			}
		} else {
			return attributes;
		}
		return attributes;
	}

	/**
	 * The JSON must hold "images" and "categories", and "uid" must be an integer: a missing or
	 * null uid becomes "default", which parseInt rejects with NumberFormatException.
	 */
	public static POI createPOIForList(JSONObject jsonPOIObject, Route route)
			throws JSONException {
		ArrayList<Category> categories = new ArrayList<Category>();
		ArrayList<Image> images = new ArrayList<Image>();
		String name = getValueFromResult("name", jsonPOIObject, null);
		String description = getValueFromResult("description", jsonPOIObject,
				null);
		// A missing or null coordinate becomes 0.0; a non-numeric one throws
		// NumberFormatException.
		double lat = Double.parseDouble(getValueFromResult("latitude",
				jsonPOIObject, "0.0"));
		double lon = Double.parseDouble(getValueFromResult("longitude",
				jsonPOIObject, "0.0"));
		// get throws when "images" is absent; a non-array value such as a string or JSON null
		// leaves the image list empty.
		Object object = jsonPOIObject.get("images");
		JSONArray imagesInJSON=null;
		if (object != null) {
			if(object instanceof JSONArray){
				imagesInJSON = jsonPOIObject
						.getJSONArray("images");
			}
			if (imagesInJSON != null) {
				for (int i = 0; i < imagesInJSON.length(); i++) {
					JSONObject imageInJSON = imagesInJSON.getJSONObject(i);
					// Unlike createImages, no filename check applies here, so every entry becomes
					// an Image.
					Image image = createImage(imageInJSON);
					images.add(image);
				}
			}
		}

		JSONArray categoriesInJSON = jsonPOIObject
				.getJSONArray("categories");
		if (categoriesInJSON.length() > 0) {
			for (int i = 0; i < categoriesInJSON.length(); i++) {
				JSONObject category = categoriesInJSON.getJSONObject(i);
				categories.add(JSONProcessor.createCategory(category));
			}
		}

		String icon = getValueFromResult("icon", jsonPOIObject, null);
		int uid = Integer.parseInt(getValueFromResult("uid", jsonPOIObject,
				"default"));
		return new POI(name, description, lat, lon, images, categories, icon,
				uid, route);
	}

	private static Image createImage(JSONObject imageInJSON)
			throws JSONException {
		String imageDescription = getValueFromResult("description",
				imageInJSON, null);
		String imageURL = getValueFromResult("imageurl", imageInJSON,
				null);
		return new Image(imageURL, imageDescription);
	}

	/**
	 * Takes the first "contact" entry, and an empty array gives an empty Contact; the entry must
	 * hold "address" and "person" arrays.
	 */
	private static Contact createContact(JSONObject jsonPOIObject)
			throws JSONException {
		JSONObject contactAsJSON;
		JSONArray jsonArrayOfContacts = jsonPOIObject
				.getJSONArray("contact");
		Contact contact = new Contact();
		if (jsonArrayOfContacts != null && jsonArrayOfContacts.length() > 0) {
			contactAsJSON = jsonArrayOfContacts.getJSONObject(0);
			if (contactAsJSON != null) {
				String name = getValueFromResult("name", contactAsJSON,
						null);
				String email = getValueFromResult("email", contactAsJSON,
						null);
				String link = getValueFromResult("link", contactAsJSON,
						null);
				String url = getValueFromResult("url", contactAsJSON,
						null);
				String phone = getValueFromResult("phone", contactAsJSON,
						null);

				Address address = JSONProcessor
						.createAddress(contactAsJSON);
				Person person = JSONProcessor.createPerson(contactAsJSON);

				contact = new Contact(name, email, link, url, phone, address,
						person);
			}
		}
		return contact;
	}

	private static ArrayList<Image> createImages(JSONObject jsonObject)
			throws JSONException {
		// The "images" array is required; a missing "imageurl" becomes "", whose file name is
		// empty, so the rule below drops that entry.
		JSONArray imagesInJSON = jsonObject.getJSONArray("images");
		ArrayList<Image> images = new ArrayList<Image>();
		JSONObject image;
		if (imagesInJSON != null) {
			for (int i = 0; i < imagesInJSON.length(); i++) {
				image = imagesInJSON.getJSONObject(i);
				String imageDescription = getValueFromResult("description",
						image, null);
				String imageURL = getValueFromResult("imageurl", image,
						"");
				String fileName = new File(imageURL).getName();
				// Keeps an image only when the last path segment is non-blank and contains a dot:
				// ".../pic.jpg" is kept, while ".../upload/" (name "upload") or no URL is skipped.
				if (fileName != null && fileName.trim().length() != 0
						&& fileName.contains(".")) {
					images.add(new Image(imageURL, imageDescription));
				} else {
					Log.d("JSONProcessor",
							"ignoring suspect filename " + fileName);
				}
			}
		} else {
			return images;
		}
		return images;
	}

	/**
	 * The uid must be an integer: a missing or null uid becomes "" and parseInt throws
	 * NumberFormatException; a missing name becomes "".
	 */
	private static Category createCategory(JSONObject category)
			throws JSONException {
		String name = getValueFromResult("name", category, "");
		int uid = Integer.parseInt(getValueFromResult("uid", category, ""));
		return new Category(name, uid);
	}

	/**
	 * Missing uid and name become the string "default", length and gpxurl null; the Route
	 * constructor takes name first and uid last.
	 */
	public static Route createRouteForList(JSONObject jsonObject)
			throws JSONException {
		String uid = getValueFromResult("uid", jsonObject, "default");
		String name = getValueFromResult("name", jsonObject, "default");
		String length = getValueFromResult("length", jsonObject, null);
		String gpxurl = getValueFromResult("gpxurl", jsonObject, null);
		return new Route(name, length, gpxurl, uid);
	}

	private static ArrayList<Media> createMedia(JSONObject jsonPOIObject)
			throws JSONException {
		JSONArray mediaInJSON = jsonPOIObject.getJSONArray("media");
		ArrayList<Media> medias = new ArrayList<Media>();
		JSONObject media;
		JSONObject mediaTypeInJSON;
		if (mediaInJSON != null) {
			for (int i = 0; i < mediaInJSON.length(); i++) {
				media = mediaInJSON.getJSONObject(i);

				String name = getValueFromResult("name", media, null);
				String mediumDescription = getValueFromResult("description",
						media, null);
				String mediumURL = getValueFromResult("mediaurl", media, "");
				// Every medium needs a "mediaType" object, or getJSONObject throws; its name,
				// description and extension form the MediaType.
				mediaTypeInJSON = media.getJSONObject("mediaType");
				String mediaTypeName = getValueFromResult("name",
						mediaTypeInJSON, null);
				String mediaDescription = getValueFromResult("description",
						mediaTypeInJSON, null);
				String mediaExtension = getValueFromResult("extension",
						mediaTypeInJSON, null);
				MediaType mediaType = new MediaType(mediaTypeName,
						mediaDescription, mediaExtension);

				String fileName = new File(mediumURL).getName();
				// Same filename rule as in createImages, so a medium without a URL is skipped.
				if (fileName != null && fileName.trim().length() != 0
						&& fileName.contains(".")) {
					Media mediaObject = new Media(name, mediumDescription,
							mediumURL, mediaType);
					medias.add(mediaObject);
				} else {
					Log.d("JSONProcessor", "ignoring suspect filename "
							+ fileName);
				}
			}
		} else {
			return medias;
		}
		return medias;
	}

	/**
	 * Returns the value as a string, or missingValueIndicator when the key is absent or the value
	 * reads as "null". getString coerces, so {"uid":42} yields "42", and JSON null and the literal
	 * string "null" both map to the default; e.g. {"icon":null} with default null yields null.
	 */
	private static String getValueFromResult(final String key,
			final JSONObject jsonObject, String missingValueIndicator)
			throws JSONException {

		String result = missingValueIndicator;

		if (jsonObject.has(key)) {
			result = jsonObject.getString(key);
			if (result.equals("null")) {
				result = missingValueIndicator;
			}
		}
		return result;
	}
}
