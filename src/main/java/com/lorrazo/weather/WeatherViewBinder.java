/*
 * Fills a weather widget inside a FrameLayout from a WeatherDataProcess's cached values:
 * temperature range, weather text and a day or night icon picked by the current hour. The view is
 * inflated once and reused, so calling createView again refreshes it.
 */
package com.lorrazo.weather;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xps.R;

import java.util.Calendar;

public final class WeatherViewBinder {
    WeatherDataProcess weather;
    
    public WeatherViewBinder(WeatherDataProcess process) {
        weather = process;
    }
    
    /**
     * Reuses the parent's first child as the weather view when one exists.
     */
    public final View createView(Activity activity, FrameLayout parent) {
        View view;
        if (parent.getChildCount() > 0)
            view = parent.getChildAt(0);
        else {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.weatherView, parent, false);
            parent.addView(view, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        TextView textv = (TextView)view.findViewById(R.id.weatherTemp);
        // Shown as low~high, e.g. w_temp_l "12°" and w_temp_h "20°" give "12°~20°"; no low value
        // clears the text.
        String range = weather.getWeatherValue("w_temp_l");
        if (range != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(range).append("~");
            range = weather.getWeatherValue("w_temp_h");
            sb.append(range);
            textv.setText(sb.toString());
        } else {
            textv.setText("");
        }
        textv = (TextView)view.findViewById(R.id.weatherText);
        range = weather.getWeatherValue("w_weather");
        textv.setText(range == null ? "" : range);
        
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String icon;
        // Hours 8 through 18 show icon 1 and all other hours icon 2, e.g. 19:00 shows icon 2.
        if (hour > 7 && hour < 19)
            icon = weather.getWeatherValue("w_icon1");
        else
            icon = weather.getWeatherValue("w_icon2");
        // Without an icon path the ImageView keeps whatever it showed before.
        if (icon != null) {
            ImageView iconv = (ImageView)view.findViewById(R.id.weatherIcon);
            iconv.setImageBitmap(XBitmapPool.getInstance().getBitmap(icon));
        }
        return view;
    }
}
