/*
 * Robolectric shadows, registered through their @Implements targets, that let the real tab and
 * activity-group classes run. ParentActivity changes one thing: getParent() falls back to the
 * framework's own parent field. RealActivityGroup and RealTabActivity inherit that fallback, while
 * the TabHost and TabSpec shadows declare no @Implementation methods, so every call reaches the
 * framework code. NoSandboxAuthority answers a single static check.
 */
package de.belsanex.g4b.start;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

/**
 * Host shadows (listed in robolectric.properties) that let the real TabHost and LocalActivityManager run
 * in Robolectric: Robolectric's own shadows of these classes are fakes that never create a tab's activity.
 */
public class HostShadows {

	/** Activity: getParent() falls back to the real parent that LocalActivityManager sets. */
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// Robolectric's own record of the parent wins, and the framework field is read only
			// when that record is null.
			Activity parent = super.getParent();
			if (parent != null) {
				return parent;
			}
			try {
				// Reads the private field off the real activity this shadow wraps; a missing field
				// or refused access gives null, the same as having no parent.
				Field field = Activity.class.getDeclaredField("mParent");
				field.setAccessible(true);
				return (Activity) field.get(realActivity);
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
	}

	/** Pass-through: the real ActivityGroup runs. */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	/** Pass-through: the real TabActivity runs. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** Pass-through: the real TabHost runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Pass-through: the real TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** API 35 passes Robolectric's null system context here when an activity is launched inside another. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSandboxAuthority {
		/**
		 * Answers false for every intent without reading either argument, so a null context cannot
		 * fail this check.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
