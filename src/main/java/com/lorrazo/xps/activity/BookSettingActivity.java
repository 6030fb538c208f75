package com.lorrazo.xps.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.LayoutIds;
import com.lorrazo.xps.ResColor;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;

public class BookSettingActivity extends BaseActivity {
	public static int[] fontSizes = {
		 16,
		 20,
		 24
	};
	
	public static int[] textColors = {
		ResColor.textFirst,
		ResColor.textSecond,
		ResColor.textThird,
		ResColor.textFourth
	};
	
	public static int[] backgrounds = {
		 ResColor.pageFirst,
		 ResColor.pageSecond,
		 DrawableIds.paperBackground,
		 ResColor.pageFourth
	};

	int sizeIndex = 1;
	int colorIndex = 0;
	int bgIndex = 0;

	SharedPreferences prefs = null;

	public static SharedPreferences obtainSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("bookreader",
				Context.MODE_PRIVATE);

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

		this.setContentView(LayoutIds.bookSetting);
		showNavbar();
		this.getNavBar().setTitle(this.getResources().getString(StringIds.settingsTitle));

		prefs = BookSettingActivity.obtainSettings(this);

		sizeIndex = prefs.getInt("text_size", 0);
		colorIndex = prefs.getInt("text_color", 0);
		bgIndex = prefs.getInt("bg", 0);

		View container = this.findViewById(ViewIds.contentRoot);

		View sizeOptions = container.findViewWithTag("size");
		View colorOptions = container.findViewWithTag("color");
		View bgOptions = container.findViewWithTag("bg");

		final int[] subIds = {ViewIds.optionFirst,
                ViewIds.optionSecond,
                ViewIds.optionThird,
				ViewIds.optionFourth};

		updateSizeButtons(sizeOptions, subIds, sizeIndex);
		updateColorButtons(colorOptions, subIds, colorIndex);
		updateBgButtons(bgOptions, subIds, bgIndex);
	}

	

	View.OnClickListener clickListener = new SettingsChangeListener(this);

	final void updateSizeButtons(View sizeOptions, int[] subIds, int index) {
		final int count = fontSizes.length;

		for (int i = 0; i < count; i++) {
			boolean b = i == index;

			View v = sizeOptions.findViewById(subIds[i]);
			v.setOnClickListener(clickListener);

			switch (i) {
			case 0:
				v.setBackgroundResource(b ? DrawableIds.sizeSmallSelected : DrawableIds.sizeSmall);
				break;
			case 1:
				v.setBackgroundResource(b ? DrawableIds.sizeMediumSelected : DrawableIds.sizeMedium);
				break;
			default:
				v.setBackgroundResource(b ? DrawableIds.sizeLargeSelected : DrawableIds.sizeLarge);
				break;
			}
		}
	}

	final void updateColorButtons(View colorOptions, int[] subIds, int index) {
		for (int i = 0; i < 4; i++) {
			boolean b = index == i;

			View v = colorOptions.findViewById(subIds[i]);
			v.setOnClickListener(clickListener);

			switch (i) {
			case 0:
				v.setBackgroundResource(b ? DrawableIds.colorFirstSelected : DrawableIds.colorFirst);
				break;
			case 1:
				v.setBackgroundResource(b ? DrawableIds.swatchSecondSelected : DrawableIds.swatchSecond);
				break;
			case 2:
				v.setBackgroundResource(b ? DrawableIds.colorThirdSelected : DrawableIds.colorThird);
				break;
			default:
				v.setBackgroundResource(b ? DrawableIds.colorFourthSelected : DrawableIds.colorFourth);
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
				v.setBackgroundResource(b ? DrawableIds.bgFirstSelected : DrawableIds.bgFirst);
				break;
			case 1:
				v.setBackgroundResource(b ? DrawableIds.swatchSecondSelected : DrawableIds.swatchSecond);
				break;
			case 2:
				v.setBackgroundResource(b ? DrawableIds.bgThirdSelected : DrawableIds.bgThird);
				break;
			default:
				v.setBackgroundResource(b ? DrawableIds.bgFourthSelected : DrawableIds.bgFourth);
				break;
			}
		}
	}

}
