package de.belsanex.g4b;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.belsanex.g4b.dialog.TalkBackTest;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.ExceptionYesNo;
import de.belsanex.g4b.pojo.User;
import de.belsanex.g4b.preferences.LoginProvider;

/**
 * This class represents the login screen for the user.
 */
public class LoginScreenActivity extends Activity {

	private SharedPreferences sharedPreferences;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same private "loginData" preferences back both the stored-login check and the save
		// after a correct login.
		sharedPreferences = getSharedPreferences("loginData",MODE_PRIVATE);

		/*
		 * Check in which state the user is. If he is already logged in jump
		 * right to the main activity. If not, present the login screen.
		 */
		if (LoginProvider.getInstance(sharedPreferences).retrievePreferencesAndCheck()) {
			/*
			 * If all login values are set and everything is ok then an intent
			 * is set to the MainActivty.
			 */
			Intent intent = new Intent(this, TourGuideOSMActivity.class);
			// The login screen is skipped here, and no layout is set before moving on; this
			// activity finishes, so back does not return to an empty screen.
			startActivity(intent);
			finish();

		} else {
			/*
			 * At this point the user is not logged in yet. Therefore it will be
			 * shown a login screen.
			 */
			setContentView(R.layout.login_screen);
			// Offers a screen reader if none is active.
			new TalkBackTest(this);

			final EditText usernameEditField = (EditText) findViewById(R.id.login_usernameEditField);
			final EditText passwordEditField = (EditText) findViewById(R.id.login_passwordEditField);

			final Button loginButton = (Button) findViewById(R.id.login_SubmitButton);
			final Button registryButton = (Button) findViewById(R.id.login_registerSubmitButton);

			/*
			 * Will handle the click on the login button.
			 */
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String usedUsername = usernameEditField.getText()
							.toString();
					final String usedPassword = passwordEditField.getText()
							.toString();

					User user = new User(usedUsername, usedPassword);

					// Both fields must be non-empty before the credentials are checked; otherwise
					// an input-error dialog is created.
					if (usedUsername.length() > 0 && usedPassword.length() > 0) {
						// If the user has written Username and password...
						if (LoginProvider.getInstance(sharedPreferences).isLoginCorrect(user)) {
							// Preferences are saved only after a correct login, so the next start
							// skips this screen.
							LoginProvider.getInstance(sharedPreferences).savePreferences(user);

							Intent intent = new Intent(LoginScreenActivity.this,
									TourGuideOSMActivity.class);
							// This activity is not finished and remains beneath the next screen.
							startActivity(intent);
						} else {
							new ExceptionYesNo(
									LoginScreenActivity.this,
									getString(R.string.login_screen_fail_login_title),
									getString(R.string.login_screen_fail_login_message),
									getString(R.string.login_screen_fail_login_yes),
									getString(R.string.login_screen_fail_login_no));

						}
					} else {

						new ExceptionSimple(
								LoginScreenActivity.this,
								getString(R.string.login_screen_fail_input_title),
								getString(R.string.login_screen_fail_input_message),
								getString(R.string.login_screen_fail_input_ok), false);

					}
				}
			});
			
			registryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent registryIntent = new Intent(LoginScreenActivity.this, RegistryActivity.class);
					// Registration opens on top of this screen, which stays underneath.
					startActivity(registryIntent);
					
				}
			});

		}

	}

}
