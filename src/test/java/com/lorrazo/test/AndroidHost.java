package com.lorrazo.test;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's behaviour for the host where Robolectric's differs (robolectric.properties names these shadows).
 * Robolectric's shadows of TabHost, TabSpec, TabActivity and ActivityGroup keep tabs in a list and start no tab
 * content: with no @Implementation, the real code runs. LocalActivityManager, which the real code then uses,
 * starts its embedded activities through the system; here it starts them as Robolectric starts activities, with
 * their parent set, as Android embeds them. Activity.removeDialog dismisses the dialog, as on Android.
 */
public final class AndroidHost {
	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
		@Implementation
		protected void removeDialog(int id) {
			// The dialog is looked up before super, which forgets the id.
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		LocalActivityManager real;
		/**
		 * Keeps one controller per embedded id; currentId is the one shown.
		 */
		final HashMap<String, ActivityController<? extends Activity>> activities = new HashMap<>();
		String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> current = activities.get(currentId);
			// The old activity is paused only when switching to another id.
			if (current != null && !id.equals(currentId)) {
				current.pause();
			}
			ActivityController<? extends Activity> controller = activities.get(id);
			// filterEquals ignores extras. An intent that differs only in extras reuses the
			// activity, while another target or CLEAR_TOP rebuilds it.
			if (controller != null && (!intent.filterEquals(controller.getIntent())
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				destroyActivity(id, true);
				controller = null;
			}
			if (controller == null) {
				controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent);
				// With the manager's parent as mParent, getParent() returns the host, which
				// Host.next relies on to find the starter.
				ReflectionHelpers.setField(controller.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				ReflectionHelpers.setField(controller.get(), "mEmbeddedID", id);
				// Resume is left to the step below, so an activity kept under the current id is
				// not resumed twice.
				controller.create().start().postCreate(null);
				activities.put(id, controller);
			}
			// A rebuild under the current id still resumes, because destroyActivity cleared
			// currentId.
			if (!id.equals(currentId)) {
				controller.resume();
			}
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> controller = activities.remove(id);
			// An unknown id returns null and changes nothing.
			if (controller == null) {
				return null;
			}
			// Clearing the current id makes the next start of any id resume its activity.
			if (id.equals(currentId)) {
				currentId = null;
			}
			controller.pause().stop().destroy();
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = activities.get(id);
			return controller == null ? null : controller.get();
		}
	}
}
