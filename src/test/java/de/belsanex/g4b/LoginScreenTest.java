/*
 * Tests LoginScreenActivity as the launcher opens it. Each test starts from TestSupport.freshApp()
 * and builds the activity with a launcher intent. Every new form brings the screen-reader offer,
 * which answerTalkBack confirms by its message and answers before the form is used. submit() fills
 * a name and a password field and clicks a button; it serves both the login form and the
 * registration, which openRegistry builds from the intent the register button starts.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (LoginScreenActivity): the login form with its checks, the screen-reader offer,
 * and the registration that its register button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private Context context;

	@Before
	public void setUp() {
		// Called before the application is read, so each test begins from the state freshApp sets
		// up.
		TestSupport.freshApp();
		context = RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does. */
	private Activity start() {
		// ACTION_MAIN with CATEGORY_LAUNCHER, so the activity receives the same intent as at a
		// real start.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context, LoginScreenActivity.class.getName());
		return Robolectric.buildActivity(LoginScreenActivity.class, launcher).setup().get();
	}

	/** Answers the screen-reader offer that comes with the form. */
	private void answerTalkBack(Activity activity, int button) {
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the message first, so the click goes to the offer and not to some other dialog
		// that happens to be the latest.
		assertEquals(context.getString(R.string.talkback_want_to_use), shadowOf(offer).getMessage());
		offer.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void submit(Activity activity, int nameField, int passwordField, int button, String name,
			String password) {
		((EditText) activity.findViewById(nameField)).setText(name);
		((EditText) activity.findViewById(passwordField)).setText(password);
		activity.findViewById(button).performClick();
	}

	private void login(Activity activity, String name, String password) {
		submit(activity, R.id.login_usernameEditField, R.id.login_passwordEditField, R.id.login_SubmitButton,
				name, password);
	}

	private String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void loginOpensTheMapAndALaterStartSkipsTheForm() {
		Activity form = start();
		answerTalkBack(form, AlertDialog.BUTTON_NEGATIVE);
		login(form, "wanderer", "geheim");
		assertEquals(TourGuideOSMActivity.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		SharedPreferences login = context.getSharedPreferences(Config.PREFERENCES_LOGIN_DATA, Context.MODE_PRIVATE);
		// The name may be stored after the click returns, so this polls up to 100 rounds of
		// TestSupport.settle(20) before the check.
		for (int i = 0; i < 100 && login.getString("username", null) == null; i++) {
			TestSupport.settle(20);
		}
		assertEquals("wanderer", login.getString("username", null));
		String stored = login.getString("password", null);
		assertFalse("only a salted hash of the password is kept: " + stored, stored.contains("geheim"));

		// A second start with the same stored login must skip the form, forward to the map and
		// finish itself.
		Activity later = start();
		assertNull(later.findViewById(R.id.login_SubmitButton));
		assertEquals(TourGuideOSMActivity.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		assertTrue("back doesn't come to the empty screen", later.isFinishing());
	}

	@Test
	public void formRefusesAnEmptyFieldAndTheStoredPlaceholder() {
		Activity form = start();
		answerTalkBack(form, AlertDialog.BUTTON_NEGATIVE);

		login(form, "wanderer", "");
		assertEquals(context.getString(R.string.login_screen_fail_input_title), latestDialogTitle());
		login(form, "", "geheim");
		assertEquals(context.getString(R.string.login_screen_fail_input_title), latestDialogTitle());

		// "default" is what retrievePreferences gives when nothing is stored
		login(form, "default", "default");
		assertEquals(context.getString(R.string.login_screen_fail_login_title), latestDialogTitle());
		// Closes the failure dialog and drains the looper, so the checks below see the state after
		// the user acknowledged it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Nothing was started and the form is still visible, so a refused login leaves the user on
		// the form.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.login_SubmitButton).isShown());
	}

	@Test
	public void screenReaderOfferStoresTheAnswer() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		Activity first = start();
		answerTalkBack(first, AlertDialog.BUTTON_POSITIVE);
		// The default passed here is false, so the check passes only if true was actually written.
		assertTrue(settings.getBoolean(Config.TALKBACKACTIVE, false));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());

		Activity second = start();
		answerTalkBack(second, AlertDialog.BUTTON_NEGATIVE);
		// The default passed here is true, so a missing key would fail this check; it proves false
		// was written.
		assertFalse(settings.getBoolean(Config.TALKBACKACTIVE, true));
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	/** Opens the registration from the form's register button. */
	private Activity openRegistry() {
		Activity form = start();
		answerTalkBack(form, AlertDialog.BUTTON_NEGATIVE);
		form.findViewById(R.id.login_registerSubmitButton).performClick();
		// The intent the register button started is passed to the registration as it is, so
		// RegistryActivity receives exactly what the form sent.
		Intent intent = shadowOf(form).getNextStartedActivity();
		return Robolectric.buildActivity(RegistryActivity.class, intent).setup().get();
	}

	private void register(Activity registry, String name, String password) {
		submit(registry, R.id.registry_usernameEditField, R.id.registry_passwordEditField, R.id.registry_Button,
				name, password);
	}

	@Test
	public void registrationReachesTheUserService() {
		// a new name each run: the user service may be another JVM's that has seen earlier runs
		String name = "neuling" + System.currentTimeMillis();
		register(openRegistry(), name, "passwort");
		assertNull("the click returns before the answer", ShadowToast.getTextOfLatestToast());
		// Waits until the toast text appears, which shows the service's answer came back after the
		// click.
		TestSupport.await(() -> "User erfolgreich eingetragen".equals(ShadowToast.getTextOfLatestToast()));
		// Checks the server side as well, so a toast shown without a stored user would still fail.
		assertTrue(StubServers.isRegistered(name));
	}

	@Test
	public void registrationRefusesAnEmptyField() {
		register(openRegistry(), "leer", "");
		// An empty password is refused locally: the input dialog is shown, the name never reaches
		// the stub server and no toast appears.
		assertEquals(context.getString(R.string.registry_activity_fail_input_title), latestDialogTitle());
		assertFalse(StubServers.isRegistered("leer"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
