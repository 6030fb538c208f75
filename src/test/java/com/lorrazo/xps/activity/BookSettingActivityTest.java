package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookSettingActivityTest {

	@Test
	public void chosenSettingsAreKeptAndTheReaderAppliesThem() throws Exception {
		BookReader reader = BookReaderTest.openEpub(true);
		reader.getNavBar().getRightButton().performClick();
		// Opening the settings hides the bottom bar.
		assertEquals(View.GONE, reader.bottomBar.getVisibility());
		// Peeked, not taken, so Host.next can still start the settings screen and the request can
		// be answered below.
		Intent request = shadowOf(reader).peekNextStartedActivityForResult().intent;
		reader.onPause(); // the settings screen covers the reader
		BookSettingActivity settings = (BookSettingActivity) Host.next(reader);

		View root = settings.findViewById(R.id.contentRoot);
		root.findViewWithTag("size").findViewById(R.id.optionThird).performClick();
		root.findViewWithTag("color").findViewById(R.id.optionSecond).performClick();
		root.findViewWithTag("bg").findViewById(R.id.optionFourth).performClick();
		SharedPreferences prefs = BookSettingActivity.obtainSettings(settings);
		// Options are stored as zero-based indices: third is 2, second is 1, fourth is 3.
		assertEquals(2, prefs.getInt("text_size", -1));
		assertEquals(1, prefs.getInt("text_color", -1));
		assertEquals(3, prefs.getInt("bg", -1));

		// A cancelled result still makes the reader apply the stored settings, since they are
		// saved when picked.
		shadowOf(reader).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(reader.getResources().getColor(R.color.textSecond), reader.contentView.getCurrentTextColor());
		// Size index 2 is 24 sp, scaled to pixels as getTextSize reports.
		assertEquals(24 * reader.getResources().getDisplayMetrics().scaledDensity, reader.contentView.getTextSize(), 0.1);
		assertEquals(reader.getResources().getColor(R.color.pageFourth), ((ColorDrawable) reader.contentView.getBackground()).getColor());

		// A fresh reader reads the same stored settings.
		BookReader again = BookReaderTest.openEpub(false);
		assertEquals(24 * again.getResources().getDisplayMetrics().scaledDensity, again.contentView.getTextSize(), 0.1);
		assertEquals(again.getResources().getColor(R.color.textSecond), again.contentView.getCurrentTextColor());
	}
}
