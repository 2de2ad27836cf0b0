/*
 * An empty tab activity: it only runs the default creation and sets no layout.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.os.Bundle;

public class RouteDetailMediaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
