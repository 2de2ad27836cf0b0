/*
 * Registers a new user from a form with a username field and a password field. A click checks that
 * both fields are non-empty. If one is empty, it shows an alert; otherwise registerNewUser runs on
 * a new background thread. That method sends both values in an HTTP PUT with Apache HttpClient, as
 * a URL-encoded UTF-8 form. It picks a success or failure message from the status code and posts a
 * toast with that message back on the UI thread.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import de.belsanex.g4b.config.Config;

public class RegistryActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registry_screen);
		
		final EditText usernameEditField = (EditText)findViewById(R.id.registry_usernameEditField);
		final EditText passwordEditField = (EditText)findViewById(R.id.registry_passwordEditField);
		Button button = (Button)findViewById(R.id.registry_Button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String username = usernameEditField.getText().toString();
				final String password = passwordEditField.getText().toString();
				
				// Only length is tested, so input made of spaces counts as filled in.
				if ((username.length() > 0) && (password.length() > 0)){
					// the request runs beside the screen's thread, which it would block
					new Thread(new Runnable() {
						public void run() {
							registerNewUser(username,password);
						}
					}).start();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegistryActivity.this);
					builder.setTitle(getString(R.string.registry_activity_fail_input_title));
					builder.setMessage(getString(R.string.registry_activity_fail_input_message));
					// The dialog cannot be cancelled, so it closes only through the OK button.
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					    public void onClick(DialogInterface dialog, int which) {
					         dialog.cancel();
					    }
					});
					builder.create();
					builder.show();
				}
			}
		}); 

	}
	
	private void registerNewUser(String username, String password){
		String url = "http://localhost:61133/g4b/users/test";
		HttpPut httpPut = new HttpPut(url);
		// anything but a 200 is told as a failure
		String answer = "User konnte nicht eingetragen werden";
		
		// Both exception types are only printed; the failure message set above then stands, so the
		// user still gets a toast.
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// The form keys are taken from Config.KEY_USERNAME and Config.KEY_PASSWORD.
			form.add(new BasicNameValuePair(Config.KEY_USERNAME, username));
			form.add(new BasicNameValuePair(Config.KEY_PASSWORD, password));
			httpPut.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				answer = "User erfolgreich eingetragen";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// Being in finally, the abort runs on every path, after a response as well as after an
			// exception.
			httpPut.abort();
		}
		// Copied into a final local because the anonymous Runnable can capture only final
		// variables.
		final String text = answer;
		// Toasts have to be shown from the UI thread, so the result is posted there from the
		// worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
