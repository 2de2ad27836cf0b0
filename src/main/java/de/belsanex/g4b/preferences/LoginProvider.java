/*
 * Stores the user's login in the given SharedPreferences and checks whether a usable login is
 * stored there. Saving writes the username and a salted PBKDF2 hash of the password on a
 * background thread. Reading returns both values, with "default" standing in for a missing key.
 * The check accepts any stored pair except the default pair. The single instance keeps the
 * preferences passed on its first creation.
 */
package de.belsanex.g4b.preferences;

import android.content.SharedPreferences;
import android.util.Base64;

import de.belsanex.g4b.pojo.User;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Diese Klasse verwaltet die SharePreferences des Benutzers.
 */
public class LoginProvider
{
	//=======================================
	//           Properties
	//=======================================
	private static LoginProvider loginProvider = null;
	/**
	 * Set once by the constructor; retrievePreferences checks it for null and then returns a User
	 * with two null fields.
	 */
	private SharedPreferences sharedPreferences = null;

	//=======================================
	//            Constructor
	//=======================================
	public LoginProvider(SharedPreferences sps)
	{
		sharedPreferences = sps;
	}

	//=======================================
	//          Akzessor Methoden
	//=======================================
	/**
	 * Singleton Methode um das LoginProvider Objekt zu erzeugen bzw. zurueckzugeben.
	 * @return
	 * 		LoginProvider Objekt.
	 */
	public static LoginProvider getInstance(SharedPreferences sps)
	{
		// Only the SharedPreferences of the first call are kept; later calls return the same
		// object and ignore their argument.
		if (loginProvider == null)
		{
			loginProvider = new LoginProvider(sps);
		} // end if
		return loginProvider;
	} // end getInstance

	//=======================================
	//           Andere Methoden
	//=======================================
	/**
	 * Speichert die uebergebenen User-Daten in den Settings des Smartphones; vom Passwort nur einen
	 * gesalzenen Hash.
	 * @param user
	 * 		User-Objekt mit anmeldedaten des Benutzers.
	 */
	public void savePreferences(final User user)
	{
		// The caller returns before anything is written, so a retrievePreferences call made
		// straight after may still see the old values; commit blocks only this worker thread.
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("username", user.getUsername());
				// The stored password is the "salt:hash" string from hash, so retrievePreferences
				// later returns that string and never the plain password.
				editor.putString("password", hash(user.getPassword()));
				editor.commit();		
			} // end run
		}).start();
	} // end savePreferences

	/**
	 * PBKDF2 mit zufaelligem Salz, gespeichert als "Salz:Hash" in Base64.
	 */
	private static String hash(String password) {
		try {
			// A fresh 16-byte salt on every call means saving the same password twice stores two
			// different strings.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// 10000 iterations and a 256-bit key give 32 bytes; Base64 turns the 16-byte salt into
			// 24 characters and the hash into 44, so the stored value is 24 + 1 + 44 = 69
			// characters.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// When this runs inside the save thread, the exception ends that thread before commit,
			// so nothing is stored.
			throw new IllegalStateException(e);
		}
	} // end hash

	/**
	 * Die Methode ruft die SPs aus retrievePreferences() ab und validiert die Daten.
	 * @return true, wenn die gespeicherten Anmeldedaten gueltig sind.
	 */
	public boolean retrievePreferencesAndCheck()
	{
		// The password in this User is the stored hash string, so the check only tests that values
		// are present and not the default pair.
		User user = retrievePreferences();
		return isLoginCorrect(user);
	} // end retrievePreferencesAndCheck

	/**
	 * Die Methode laedt die StandardEinstellungen und prueft hinsichtlich aktueller Einstellungen
	 * welche Einstellungen verwendet werden sollen.
	 * @return aktuelle SharedPreferences als User Objekt.
	 */
	public User retrievePreferences()
	{		
		String username = null;
		String password = null;

		if (sharedPreferences != null)
		{
			// "default" is returned for a missing key; isLoginCorrect treats the pair
			// "default"/"default" as not logged in.
			username = sharedPreferences.getString("username", "default");
			password = sharedPreferences.getString("password", "default");			
		} // end if
		return new User(username, password);
	} // end retrievePreferences

	/**
	 * Loescht alle gespeicherten Preferences (User-Einstellungen)
	 */
	public void deletePreferences()
	{
		// clear removes every key in this preferences file, not just username and password, and
		// commit runs on the calling thread.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	} // end deletePreferences

	/**
	 * Prueft die Anmeldedaten: Name und Passwort muessen gesetzt sein und duerfen nicht der
	 * Platzhalter "default" sein, den retrievePreferences() liefert, wenn nichts gespeichert ist.
	 * @return true, wenn die Anmeldedaten gueltig sind.
	 */
	public boolean isLoginCorrect(User user)
	{
		// Only the pair in which both fields are "default" is rejected; for example, username
		// "default" with a stored hash string passes, while two null fields fail.
		return user.getUsername() != null && user.getPassword() != null
				&& !("default".equals(user.getUsername()) && "default".equals(user.getPassword()));
	}
	
} // end class
