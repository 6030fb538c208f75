/*
 * Shows a weather page for a city id taken from the launching intent. onCreate builds a
 * WeatherDataProcess with the week forecast enabled and calls loadData, which wraps it in a
 * channel and opens that channel with this activity passed along. When dataDidFinish runs and an
 * update time is known, it fills the weather panel with current conditions, a background picked
 * from the weather text and an icon chosen by the hour. It then rebuilds five forecast rows for
 * the following days.
 */
package com.lorrazo.xps.activity.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.weather.WeatherDataProcess;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 天气预报页面Activity
 *
 */
public class WeatherActivity extends BaseActivity {
	/**
	 * Created by the first loadData call and reused afterwards, so later loads reopen the same
	 * channel.
	 */
	XPSChannel channel = null;
	
	/**
	 * Source of every weather value shown; built once in onCreate before the first load.
	 */
	private WeatherDataProcess dataSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(null == getImpl()) return;
		
		setTitle(R.string.weatherTitle);
		setContentView(R.layout.weather);
		
		showNavbar();
		getNavBar().setTitle(getTitle());

		View weatherView = findViewById(R.id.weatherPanel);
		weatherView.setOnClickListener(new WeatherRefreshClickListener(this));

		final Intent intent = getIntent();
		// Null when the intent carries no w_cityid extra; it is passed to WeatherDataProcess as
		// is.
		String cityId = intent.getStringExtra("w_cityid");
		
		dataSource = new WeatherDataProcess(this, cityId);
		dataSource.enableWeekForecast();
		loadData(false);
	}
	
	@Override
	public void dataDidFinish(final int nThread) {
		super.dataDidFinish(nThread);
		
		final Date updateTime = dataSource.getUpdateTime();
		// Without an update time the page is left unchanged.
		if(updateTime != null) {
			final View weatherView = findViewById(R.id.weatherPanel);
			
			int weatherIcon = R.drawable.weatherBackground;
			
			String value = dataSource.getWeatherValue("w_weather");
			String weathers = getResources().getString(R.string.weatherKeywords);
			// The first four characters of the weatherKeywords string are tested in order and the
			// first found in the weather text wins; the first two both pick Kind1, and with no
			// match or no text the default background stays.
			if(null != value) {
				if(value.indexOf(weathers.charAt(0)) >= 0) {
					weatherIcon = R.drawable.weatherBackgroundKind1;
				} else if(value.indexOf(weathers.charAt(1)) >= 0){
					weatherIcon = R.drawable.weatherBackgroundKind1;
				} else if(value.indexOf(weathers.charAt(2)) >= 0){
					weatherIcon = R.drawable.weatherBackgroundKind2;
				} else if(value.indexOf(weathers.charAt(3)) >= 0){
					weatherIcon = R.drawable.weatherBackgroundKind3;
				}				
			}
			
			weatherView.setBackgroundResource(weatherIcon);
			
			TextView text = (TextView)weatherView.findViewById(R.id.weatherTemp);
			text.setText(dataSource.getWeatherValue("w_temp"));
			
			text = (TextView)weatherView.findViewById(R.id.weatherCity);
			text.setText(dataSource.getWeatherValue("w_city"));
			
			text = (TextView)weatherView.findViewById(R.id.weatherSubtitle);
			text.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm", 
					Locale.getDefault()).format(updateTime));
			
			text = (TextView)weatherView.findViewById(R.id.weatherDescription);
			text.setText(dataSource.getWeatherValue("w_week/wind1"));
			
			text = (TextView)weatherView.findViewById(R.id.weatherExtra);
			text.setText(dataSource.getWeatherValue("w_temp_l") + "~" +dataSource.getWeatherValue("w_temp_h"));
			
			text = (TextView)weatherView.findViewById(R.id.weatherCondition);
			text.setText(dataSource.getWeatherValue("w_weather"));
			
			String weatherPart = null;
			// Hours 8 through 18 use w_icon1 and all other hours w_icon2; e.g. at 19:00 the second
			// icon is shown.
			final int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if(nHour > 7 && nHour < 19) {
				weatherPart = dataSource.getWeatherValue("w_icon1");
			}else {
				weatherPart = dataSource.getWeatherValue("w_icon2");
			}
			if(weatherPart != null) {
				ImageView weatherImg = (ImageView)weatherView.findViewById(R.id.weatherIcon);
				weatherImg.setImageBitmap(XBitmapPool.getInstance().getBitmap(weatherPart));
			}
			
			LinearLayout container = (LinearLayout)findViewById(R.id.contentLayout);
			// Starting from an empty container keeps repeated callbacks from adding duplicate
			// forecast rows.
			container.removeAllViews();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(updateTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", 
					Locale.getDefault());
			
			XAttributeSet weekProps = dataSource.getWeatherProps().getSubset("w_week");
			// Five rows, for i from 2 to 6, read temp2 to temp6 and weather2 to weather6; the
			// calendar moves one day ahead before each row, so an update on day D labels rows D+1
			// to D+5, and the i = 6 row gets the closing background.
			for(int i = 2; i <= 6; ++i) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
				
				View row = getLayoutInflater().inflate(R.layout.weatherForecastRow, container, false);
				container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
						UiHelper.obtain().dipToPx(52)));
				
				text = (TextView)row.findViewById(R.id.forecastDate);
				text.setText(dateFormat.format(cal.getTime()));
				
				text = (TextView)row.findViewById(R.id.forecastTemp);
				text.setText(weekProps.getString("temp" + i));
				
				text = (TextView)row.findViewById(R.id.forecastWeather);
				text.setText(weekProps.getString("weather" + i));
				
				if(6 == i) {
					row.setBackgroundResource(R.drawable.forecastRowLast);
				}else {
					row.setBackgroundResource(R.drawable.forecastRow);
				}
			}
			
		}
	}
			
	/**
	 * 读取天气
	 * @param refresh true：强制刷新
	 */
	final void loadData(boolean refresh) {		
		// The indicator turns on before the channel opens; the channel is opened with 3 when
		// refresh is true and 1 otherwise.
		setUpdateIndicator(true);
		if(null == channel) {
			channel = new XPSChannel(-1);
			channel.setDataProcess(dataSource);
		}
		channel.open(refresh ? 3 : 1, this);
	}
}
