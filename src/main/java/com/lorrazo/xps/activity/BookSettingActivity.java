/*
 * Holds the style tables the reader uses and a screen for choosing among them. Preferences
 * "text_size", "text_color" and "bg" in the "bookreader" file are indices into fontSizes,
 * textColors and backgrounds. obtainSettings writes defaults when too few entries are stored.
 * onCreate reads the three indices, finds each option group by its view tag and marks the selected
 * button in that group. Every option button gets SettingsChangeListener.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;

public class BookSettingActivity extends BaseActivity {
	/**
	 * Values are used as sp sizes by BookReader; the length of 3 bounds the size index.
	 */
	public static int[] fontSizes = {
		 16,
		 20,
		 24
	};
	
	public static int[] textColors = {
		R.color.textFirst,
		R.color.textSecond,
		R.color.textThird,
		R.color.textFourth
	};
	
	/**
	 * Mixes colour and drawable resources; both work through setBackgroundResource.
	 */
	public static int[] backgrounds = {
		 R.color.pageFirst,
		 R.color.pageSecond,
		 R.drawable.paperBackground,
		 R.color.pageFourth
	};

	int sizeIndex = 1;
	int colorIndex = 0;
	int bgIndex = 0;

	SharedPreferences prefs = null;

	public static SharedPreferences obtainSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("bookreader",
				Context.MODE_PRIVATE);

		// With fewer than three stored entries, all three defaults are written again, replacing
		// any existing ones: if only "bg" is stored as 2, it goes back to 0. commit writes them
		// before the method returns.
		if (settings.getAll().size() < 3) {
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("text_size", 1);
			editor.putInt("text_color", 0);
			editor.putInt("bg", 0);

			editor.commit();
		}

		return settings;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.setContentView(R.layout.bookSetting);
		showNavbar();
		this.getNavBar().setTitle(this.getResources().getString(R.string.settingsTitle));

		prefs = BookSettingActivity.obtainSettings(this);

		sizeIndex = prefs.getInt("text_size", 0);
		colorIndex = prefs.getInt("text_color", 0);
		bgIndex = prefs.getInt("bg", 0);

		View container = this.findViewById(R.id.contentRoot);

		// Each option group is found by its tag inside the content root.
		View sizeOptions = container.findViewWithTag("size");
		View colorOptions = container.findViewWithTag("color");
		View bgOptions = container.findViewWithTag("bg");

		// One set of child ids serves all three groups; the size group uses only the first three.
		final int[] subIds = {R.id.optionFirst,
                R.id.optionSecond,
                R.id.optionThird,
				R.id.optionFourth};

		updateSizeButtons(sizeOptions, subIds, sizeIndex);
		updateColorButtons(colorOptions, subIds, colorIndex);
		updateBgButtons(bgOptions, subIds, bgIndex);
	}

	

	/**
	 * One listener is shared by every option button in all three groups.
	 */
	View.OnClickListener clickListener = new SettingsChangeListener(this);

	final void updateSizeButtons(View sizeOptions, int[] subIds, int index) {
		final int count = fontSizes.length;

		// Loops fontSizes.length (3) times, so a fourth size button gets neither a listener nor a
		// background.
		for (int i = 0; i < count; i++) {
			boolean b = i == index;

			View v = sizeOptions.findViewById(subIds[i]);
			v.setOnClickListener(clickListener);

			switch (i) {
			case 0:
				v.setBackgroundResource(b ? R.drawable.sizeSmallSelected : R.drawable.sizeSmall);
				break;
			case 1:
				v.setBackgroundResource(b ? R.drawable.sizeMediumSelected : R.drawable.sizeMedium);
				break;
			default:
				v.setBackgroundResource(b ? R.drawable.sizeLargeSelected : R.drawable.sizeLarge);
				break;
			}
		}
	}

	final void updateColorButtons(View colorOptions, int[] subIds, int index) {
		// A fixed 4 matches the four entries of textColors and backgrounds.
		for (int i = 0; i < 4; i++) {
			boolean b = index == i;

			View v = colorOptions.findViewById(subIds[i]);
			v.setOnClickListener(clickListener);

			switch (i) {
			case 0:
				v.setBackgroundResource(b ? R.drawable.colorFirstSelected : R.drawable.colorFirst);
				break;
			case 1:
				// The second colour option and the second background option use the same swatch
				// drawables.
				v.setBackgroundResource(b ? R.drawable.swatchSecondSelected : R.drawable.swatchSecond);
				break;
			case 2:
				v.setBackgroundResource(b ? R.drawable.colorThirdSelected : R.drawable.colorThird);
				break;
			default:
				v.setBackgroundResource(b ? R.drawable.colorFourthSelected : R.drawable.colorFourth);
				break;
			}
		}
	}

	final void updateBgButtons(View bgOptions, int[] subIds, int index) {
		for (int i = 0; i < 4; i++) {
			boolean b = index == i;

			View v = bgOptions.findViewById(subIds[i]);
			v.setOnClickListener(clickListener);

			switch (i) {
			case 0:
				v.setBackgroundResource(b ? R.drawable.bgFirstSelected : R.drawable.bgFirst);
				break;
			case 1:
				v.setBackgroundResource(b ? R.drawable.swatchSecondSelected : R.drawable.swatchSecond);
				break;
			case 2:
				v.setBackgroundResource(b ? R.drawable.bgThirdSelected : R.drawable.bgThird);
				break;
			default:
				v.setBackgroundResource(b ? R.drawable.bgFourthSelected : R.drawable.bgFourth);
				break;
			}
		}
	}

}
