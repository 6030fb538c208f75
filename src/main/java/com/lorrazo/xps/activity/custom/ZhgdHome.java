/*
 * Extends the squares home page with an optional weather panel and a background image that slides
 * sideways. onCreate picks weather or settings mode from the channel's UI parameters, sizes the
 * icon pager, loads a logo, picks a background at random and sets its first position with
 * scrollBackground(0). While resumed, an accelerometer listener is registered, and later
 * scrollBackground calls shift the image within its overflow. In weather mode, dataDidFinish,
 * dataDidFail and the retry listener share weatherData, moving between location, city fallback and
 * refresh before filling the panel.
 */
package com.lorrazo.xps.activity.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.weather.WeatherDataProcess;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.SquaresActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 带天气信息和随重力滚动背景图的首页
 * 
 */
public class ZhgdHome extends SquaresActivity {
	
	/**
	 * Stays null unless showWeatherOrSetting ends in "_a"; the weather methods return early while
	 * it is null, and WeatherRetryClickListener reads it directly.
	 */
	WeatherDataProcess weatherData;
	
	private ImageView backgroundView;
	
	/**
	 * overflowWidth is how much wider the scaled background is than the screen, imageScale the
	 * factor that stretches a short image to the screen height, and offsetX/offsetY its current
	 * shift; scrollBackground(0) sets them all and later calls update offsetX.
	 */
	private float overflowWidth = 0;
	private float scrollFactor = 0;
	private float offsetX = 0, offsetY = 0;
	private float imageScale = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the layout id is already set while the base activity
		// is created.
		mActivityLayoutId = R.layout.zhgdHome;
		super.onCreate(savedInstanceState);

		if (getImpl() == null || getData() == null) return;
		
		XPSChannel channel = (XPSChannel)getData();
		
		View view = findViewById(R.id.weatherPanel);
		if(null != channel.uiParams) {
			String showWeatherOrSetting = channel.uiParams.getString("showWeatherOrSetting");
			
			// Weather mode hides the settings button and turns the weather icon into a retry
			// button; otherwise the weather views are hidden and the settings button is wired up.
			if(null != showWeatherOrSetting 
					&& showWeatherOrSetting.endsWith("_a")) {
				
				weatherData = new WeatherDataProcess(this, 
						channel.uiParams.getString("showWeatherOrSetting_values/cityId"));
				
				channel.setDataProcess(weatherData);
				
				view.findViewById(R.id.settingsButton).setVisibility(View.GONE);
				
				ImageView imgView = (ImageView)view.findViewById(R.id.weatherIcon);
				imgView.setImageResource(R.drawable.weatherRetry);
				imgView.setOnClickListener(new WeatherRetryClickListener(this));

			} else {
				view.findViewById(R.id.weatherProgress).setVisibility(View.GONE);
				view.findViewById(R.id.weatherInfo).setVisibility(View.GONE);
				view.findViewById(R.id.weatherIcon).setVisibility(View.GONE);
				view.findViewById(R.id.settingsButton)
						.setOnClickListener(new SettingsClickListener(this));
			}
		}
		
		backgroundView = (ImageView)findViewById(R.id.backgroundImage);
		backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
		
		squareAdapter.setItemLayout(R.layout.zhgdSquareItem);
		
		if(null != channel.uiParams) {
			//按图标行数和间距设置ViewPager区域的边距和高度
			int itemRectHeight = (gridLayoutInfo.cellHeight + gridLayoutInfo.spacing)*gridLayoutInfo.iconRow - gridLayoutInfo.spacing;
			int itemRectMargin = channel.uiParams.getDipToPx(this, "iconLayout_values/itemRectMargin", 0);
			
			ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)viewPager.getLayoutParams();
			params.setMargins(0, itemRectMargin, 0, itemRectMargin);
			viewPager.setLayoutParams(params);
			
			View wrapper = (View)viewPager.getParent();
			params = (ViewGroup.MarginLayoutParams)wrapper.getLayoutParams();
			params.height = itemRectHeight + itemRectMargin*2;
			wrapper.setLayoutParams(params);
			
			super.setupLayout(2, 
					channel.uiParams, null);

		}
		
		ImageView headerLogo = (ImageView)view.findViewById(R.id.headerLogo);
		// The logo is replaced only when the global skin has a showOrHideLogo container with a
		// logoImage that loads.
		XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		if(skin != null) skin = skin.getContainer("showOrHideLogo");
		if(skin != null && skin.hasAttribute("logoImage")) {
			Bitmap logo = skin.getBitmap("logoImage");
			if(logo != null) headerLogo.setImageBitmap(logo);
		}
		
		skin = channel.getSkin();
		if(skin != null) {
			ArrayList<String> backImages = new ArrayList<String>(5);
			
			// Keys pageBackground1 to pageBackground5 are gathered, skipping empty ones; with
			// several, Math.random() times the count truncates to an index, e.g. 0.7 * 3 gives
			// image 2.
			for(int i=1; i<=5; i++) {
				String backgroundKey = skin.getString("pageBackground" + i);
				if(null != backgroundKey && backgroundKey.length() > 0) {
					backImages.add(backgroundKey);
				}				
			}
			
			if(backImages.size() > 0) {
				if(backImages.size() > 1) {
					int nBack = (int)(Math.random() * backImages.size());
					backgroundView.setImageBitmap(XBitmapPool.getInstance()
							.getBitmap(backImages.get(nBack)));
				} else {
					backgroundView.setImageBitmap(XBitmapPool.getInstance()
							.getBitmap(backImages.get(0)));
				}
			}
			
			if(skin.hasAttribute("stockBackgroundColor")) {
				view = findViewById(R.id.stockPanel);
				view.setBackgroundColor(skin.getColor("stockBackgroundColor"));
			}

			if(skin.hasAttribute("backIcon")) {
				setTitle("@home:" + skin.getString("backIcon"));
			}
		}
		
		//初始化背景图的位置和缩放
		scrollBackground(0);
		
		// With nThread 1 the weather part of dataDidFinish returns at once, so only the base class
		// handling runs here.
		dataDidFinish(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(manager != null) {
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Registered in onResume and removed in onPause, so tilt events arrive only while the
			// page is in the foreground.
			manager.registerListener(sensorListener,
					sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	@Override
	protected void onPause() {
		SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(manager != null) {
			manager.unregisterListener(sensorListener);
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(null != weatherData) {
			// Stops any location lookup still running when the page is no longer visible.
			weatherData.stopLocation(false);
		}
	}
	
	@Override
	public void dataDidFinish(final int nThread) {
		super.dataDidFinish(nThread);
		
		// Only completions reported for thread 0 drive the weather logic.
		if(null == weatherData || 0 != nThread) return;
		
		if(weatherData.hasPendingLocation()) {
			refreshData(null);
		}else {
			// Location starts only when an update is due, no city id is set, no lookup is running
			// and the fallback is not yet on; if it starts, the method returns and waits for the
			// next callback.
			if(weatherData.needUpdate() 
					&& null == weatherData.getCityId() 
					&& !weatherData.isLocating()
					&& !weatherData.isCityFallbackEnabled()) {
				
				if( weatherData.startLocation(this, findViewById(R.id.weatherPanel))) {
					setUpdateIndicator(true);
					return;
				}
				Toast.makeText(this, R.string.locationFailed, Toast.LENGTH_LONG).show();
				// When location fails but today's weather is cached, the code falls through and
				// shows the cached data instead of refreshing.
				if(!weatherData.isTodayCached()) {
					weatherData.enableCityFallback();
					refreshData(null);
					return;
				}
			}
			View weatherView = findViewById(R.id.weatherPanel);
			if(null == weatherView) return;
			
			XAttributeSet weather = weatherData.getWeatherProps();
			// The panel is filled only when the props contain a city name.
			if(weather != null && weather.hasAttribute("w_city")) {
				TextView text = (TextView)weatherView.findViewById(R.id.weatherTemp);
				text.setText(weather.getString("w_temp"));
				
				text = (TextView)weatherView.findViewById(R.id.weatherCity);
				text.setText(weather.getString("w_city"));
				
				text = (TextView)weatherView.findViewById(R.id.weatherSubtitle);
				text.setText(new StringBuilder(16).
						append(weather.getString("w_temp_l")).append('~')
						.append(weather.getString("w_temp_h")));
				
				text = (TextView)weatherView.findViewById(R.id.weatherDescription);
				text.setText(weather.getString("w_weather"));
				
				text = (TextView)weatherView.findViewById(R.id.weatherExtra);
				Date updateTime = weatherData.getUpdateTime();
				if(updateTime != null) {
					// E.g. an update at 14:05 on the third of March shows as 03/03/14:05.
					text.setText(new SimpleDateFormat("MM/dd/HH:mm", Locale.US).format(updateTime));
				} else text.setText("");
				
				String imgName = null;
				int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				if(nHour > 7 && nHour < 19) {
					imgName = weather.getString("w_icon1");
				}else {
					imgName = weather.getString("w_icon2");
				}
				
				if(imgName != null) {
					ImageView imgView = (ImageView)weatherView.findViewById(R.id.weatherIcon);
					imgView.setImageBitmap(XBitmapPool.getInstance().getBitmap(imgName));
				}
				
			}
		}		
	}
	
	@Override
	public void dataDidFail(XException exception) {
		super.dataDidFail(exception);
		
		if(null == weatherData) return;
		
		// Only this exception code switches to the city fallback and refreshes; other failures
		// leave the weather state as it is.
		if(65538 == exception.Code) {
			weatherData.enableCityFallback();
			refreshData(null);
		}
	}
		
	@Override
	public void setUpdateIndicator(final boolean isLoading) {
		super.setUpdateIndicator(isLoading);
		
		if(null == weatherData) return;
		
		View weatherView = findViewById(R.id.weatherPanel);
		if(null == weatherView) return;
		
		View imgView = weatherView.findViewById(R.id.weatherIcon);
		imgView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		
		// When loading ends while location is still running, the progress view keeps its current
		// visibility.
		if(!isLoading && weatherData.isLocating()) {
			return;
		}
		
		imgView = weatherView.findViewById(R.id.weatherProgress);
		imgView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
	
	SensorEventListener sensorListener = new ZhgdSensorListener(this);
	
	void scrollBackground(final int rubbleX) {
		// Call with 0 first to set up scale and offsets; after that, non-zero calls move the image
		// only when overflowWidth is non-zero, so a missing image ignores tilt.
		if(0 != overflowWidth || 0 == rubbleX) {
			Matrix matrix = new Matrix(backgroundView.getImageMatrix());
			
			if(0 == rubbleX) {
				if(null == backgroundView.getDrawable()) {
					overflowWidth = 0;
				} else {					
					// E.g. a 1500x1200 image on a 1080x1920 screen gets scale 1.6, overflow 2400 -
					// 1080 = 1320, offsetX -660 and offsetY (1920 - 1920) / 2 = 0.
					if(backgroundView.getDrawable().getIntrinsicHeight() 
							< XDevice.getInstance().getScreenHeight()) {
						imageScale = XDevice.getInstance().getScreenHeight() *1f 
								/ backgroundView.getDrawable().getIntrinsicHeight();
					}else {
						imageScale = 1;
					}
					
					scrollFactor = 1;
					overflowWidth = backgroundView.getDrawable().getIntrinsicWidth() 
							* imageScale - XDevice.getInstance().getScreenWidth();
				
					offsetX = -overflowWidth / 2;
					offsetY = 0;
					offsetY = (XDevice.getInstance().getScreenHeight()
							- backgroundView.getDrawable().getIntrinsicHeight() 
							* imageScale) / 2;
					if(offsetY > 0) offsetY = 0;
					
					matrix.setTranslate(offsetX, offsetY);
					
					if(imageScale > 1) {
						matrix.postScale(imageScale, imageScale);
					}
				}
			} else if(rubbleX > 1) {
				offsetX -= rubbleX * scrollFactor;
				if(offsetX < -overflowWidth) offsetX = -overflowWidth;
				
				if(imageScale > 1) {
					// Dividing by imageScale before postScale makes the on-screen shift equal to
					// offsetX and offsetY.
					matrix.setTranslate(offsetX / imageScale, offsetY / imageScale);
					matrix.postScale(imageScale, imageScale);
				}else {
					matrix.setTranslate(offsetX, offsetY);
				}
				backgroundView.invalidate();
			} else if(rubbleX < -1){
				offsetX -= rubbleX * scrollFactor;
				if(offsetX > 0) offsetX = 0;
				
				if(imageScale > 1) {
					matrix.setTranslate(offsetX / imageScale, offsetY / imageScale);
					matrix.postScale(imageScale, imageScale);
				}else {
					matrix.setTranslate(offsetX, offsetY);
				}
				backgroundView.invalidate();
			}
			backgroundView.setImageMatrix(matrix);
		}
	}
}
