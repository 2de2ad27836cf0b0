/*
 * Drives the app's activities in Robolectric from a plain main method. main hands its arguments to
 * the single JUnit method through a system property. start turns them into an intent and builds
 * that activity. It then repeats settle, show and following the next started activity, for up to
 * four screens. show prints the view tree through the recursive print and writes the screenshot.
 */
package de.belsanex.g4b.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.belsanex.g4b.config.Config;
import de.belsanex.haptimap.bearing.pojo.BPOI;

/**
 * Starts the app in its host, Robolectric, outside the tests: builds the activity that an intent
 * resolves to through the manifest, lets it load, prints its view tree (and an open dialog) with texts
 * and ids, writes a PNG screenshot to target/, and follows the activities that it starts.
 * <p>
 * Arguments: none for the app's start (LoginScreenActivity); the simple name of another launcher
 * entry (ListRoutenActivity, TabHostPoiList, SettingsActivity); or "bearing LAT LON DESCRIPTION" for the
 * bearing library's entry as a calling app starts it. Not a test: surefire doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Bounds the chain of followed activities, so screens that start one another in a loop stop
	 * after four.
	 */
	private static final int MAX_SCREENS = 4;

	public static void main(String[] args) {
		// JUnitCore passes no arguments to a test, so they travel as one space-joined property.
		System.setProperty("g4b.start", String.join(" ", args));
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The limit of 4 keeps the rest as one description: "bearing 1.5 2.5 a b" gives bearing,
		// 1.5, 2.5 and "a b". With no arguments, the split gives one empty string.
		String[] args = System.getProperty("g4b.start", "").trim().split("\\s+", 4);
		Activity activity = build(intentFor(args));
		for (int screen = 0; screen < MAX_SCREENS && activity != null; screen++) {
			settle();
			show(activity);
			// The first intent this activity started that has not been taken yet; if there is
			// none, the loop ends.
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null : build(next);
		}
	}

	private static Intent intentFor(String[] args) {
		Context context = RuntimeEnvironment.getApplication();
		if (args[0].equals("bearing")) {
			// Missing coordinates end the run with an exception, while a missing description
			// becomes empty.
			BPOI destination = new BPOI(Double.parseDouble(args[1]), Double.parseDouble(args[2]),
					args.length > 3 ? args[3] : "");
			return new Intent(Config.START_HAPTIMAP).putExtra("destination", destination);
		}
		String name = args[0].isEmpty() ? "LoginScreenActivity" : args[0];
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo entry : entries) {
			// Matching on "." plus the simple name finds the entry in any package, and the first
			// match wins.
			if (entry.activityInfo.name.endsWith("." + name)) {
				return launcher.setClassName(context, entry.activityInfo.name);
			}
		}
		throw new IllegalArgumentException("no launcher entry " + name);
	}

	private static Activity build(Intent intent) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
		// The intent resolves to nothing in the manifest, so following stops there.
		if (target == null) {
			System.out.println("== started outside the app: " + intent);
			return null;
		}
		Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
		System.out.println("== " + type.getName() + " (" + intent + ")");
		// setup() takes the activity through create, start, resume and making it visible, so its
		// views are attached before printing.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper while the loader threads work. */
	private static void settle() throws InterruptedException {
		// Waits g4b.settle ms, 3000 by default, idling the main looper about every 50 ms so that
		// results posted by background threads get handled; 3000 ms gives about 60 rounds.
		long end = System.currentTimeMillis() + Long.getLong("g4b.settle", 3000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		// The target folder must exist, as FileOutputStream doesn't create it. Each run overwrites
		// the earlier PNG of the same activity.
		File file = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
		// At least 1 by 1, since a bitmap can't have zero width or height, as with a view that got
		// no layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- screenshot " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A gone view is skipped together with all its children.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Views with no id (View.NO_ID is -1) get no mark.
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				// An id with no resource entry name, such as one made at runtime, is shown in hex
				// instead.
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getContentDescription() != null) {
			line.append(" [").append(view.getContentDescription()).append(']');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
