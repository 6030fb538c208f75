package com.lorrazo.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, the host's part: starts the stand-in server, runs Launch under Robolectric, follows each Activity the
 * app starts and prints what each screen shows, down to the home screen and its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host.start();
		Activity activity = Robolectric.buildActivity(Launch.class).setup().get();
		print(activity);
		// At most ten screens, so screens that keep leading to one another cannot run for ever.
		for (int screens = 0; screens < 10; screens++) {
			Activity current = activity;
			// Waits until the screen has moved on: it finishes, starts another activity, shows a
			// guide, or shows the group form.
			Host.await(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null
					|| Host.guide(current) != null || current.findViewById(R.id.group_form) != null
					&& current.findViewById(R.id.group_form).getVisibility() == View.VISIBLE);
			// The wait above only peeks, which leaves the started intent for this call to take.
			// Taking it stops the next round from seeing it again.
			Intent next = shadowOf(activity).getNextStartedActivity();
			View groupForm = activity.findViewById(R.id.group_form);
			// The group form is filled and submitted on the same activity, and the loop then waits
			// on it again.
			if (next == null && groupForm != null && groupForm.getVisibility() == View.VISIBLE) {
				System.out.println("(group form: demo)");
				((EditText) groupForm.findViewById(R.id.name_input)).setText("demo");
				groupForm.findViewById(R.id.submit_button).performClick();
				continue;
			} else if (next == null && Host.guide(activity) != null) {
				System.out.println("(guide)");
				Host.finishGuide(activity);
				continue;
			} else if (next == null) {
				// Nothing was started and there is nothing to fill, so the run ends on this
				// screen.
				break;
			}
			activity = Host.launch(next);
			print(activity);
			// print has already shown the group's current tab, so the run stops at the group.
			if (activity instanceof ActivityGroup) {
				break;
			}
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		System.out.println(sb);
		if (activity instanceof ActivityGroup) {
			ActivityGroup group = (ActivityGroup) activity;
			if (group.getCurrentActivity() != null) {
				print(group.getCurrentActivity());
			}
		}
	}

	/** The visible texts of the view tree. */
	static void texts(View view, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
