/*
 * Fetches weather for one city and keeps it as a single JSON property set, saved in private shared
 * preferences so a new instance starts from the last result. The constructor loads that cache, and
 * optional GPS and network locating (startLocation, stopLocation, the listener and the timeout
 * task) can supply a Location. processData then resolves a city id from the location, an IP lookup
 * or an empty-name fallback. It downloads today's, current and optionally week data plus two
 * icons, merges every JSON reply into the same set through parseWeather, and writes the set back
 * with its update time.
 */
package com.lorrazo.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherDataProcess implements IXDataProcess {
    /**
     * Name of the private preferences file holding the cached JSON under "info" and its time under
     * "updatetime".
     */
    static String PREFS_NAME = "weathercn";
    /**
     * Day plus AM/PM marker, so the same day formats differently before and after noon and cached
     * data counts as current only within the same half day.
     */
    static String DATE_PATTERN = "yyyy-MM-dd a";
    /**
     * Static, so it applies to every instance; when true, processData asks an IP lookup service
     * for a city id if no other source gave one.
     */
    public static boolean ipLookupEnabled = false;
    private Context context;
    private String cityId = null; // Configured city id or resolved city id
    /**
     * Used as-is as a prefix, with the URL-encoded city name appended, in lookupCityId.
     */
    private String cityIdUrl = null; // cityid json url prefix
    /**
     * Package-private; processData reverse-geocodes it only while cityId is still null.
     */
    Location location;    
    XPSDataListener dataListener = null;
    /**
     * Set true when a processData run finishes with a city id; hasPendingLocation reports a fix
     * only while this is false.
     */
    private boolean locationUsed = false;
    /**
     * True from the location requests in startLocation until stopLocation; stopLocation removes
     * updates only while it is set.
     */
    boolean locating = false;
    /**
     * View the timeout task was posted on, kept so stopLocation can remove that callback again.
     */
    private View timeoutView = null;
    private boolean cityFallbackEnabled = false; // Look up city id with an empty city name if no city found
    private boolean weekForecastEnabled = false; // Get week forecast
    private JsonPropSet weatherProps = null; // Weather information
    private long updateTime = 0L; // Weather update time
    private String dateStamp = null; // Weather data date stamp in DATE_PATTERN format
    /**
     * Listener and timeout runnable both hold this instance; they go to the LocationManager and to
     * the view's message queue respectively.
     */
    LocationListener locationListener = new WeatherLocationListener(this);
    Runnable timeoutTask = new LocationTimeoutTask(this);

    /**
     * Loads the cached weather from preferences; a malformed cached JSON string is dropped
     * silently, leaving weatherProps null.
     */
    public WeatherDataProcess(Context ctx, String cityInfo) {
        this.context = ctx; 
        // A cityInfo of up to 2 chars, or null, sets neither field, so the city must then come
        // from location, IP or fallback.
        if (cityInfo != null && cityInfo.length() > 2) {
            // A ':' after the first character, as in a scheme like "http:", marks a URL prefix;
            // anything else is a fixed city id.
            if (cityInfo.indexOf(':') > 0)
                cityIdUrl = cityInfo;
            else
                cityId = cityInfo;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        updateTime = pref.getLong("updatetime", 0L);
        String info = pref.getString("info", null);
        if (info != null) {
            try {
                weatherProps = new JsonPropSet(new JSONObject(info));
            } catch (JSONException e) {
            }
        }
        // A cache for a different configured city is discarded and updateTime reset, so
        // getUpdateTime returns null; with only a URL prefix the cache is kept whatever city it
        // holds.
        if (weatherProps != null && cityId != null) {
            if (!cityId.equals(weatherProps.getString("w_cityid"))) {
                weatherProps = null;
                updateTime = 0L;
            }
        }
    }

    public final String getCityId() {
        return cityId;
    }

    public final Date getUpdateTime() {
        // A stored time of 0 means never updated and maps to null.
        return (updateTime > 0L ? new Date(updateTime) : null);
    }

    public final XAttributeSet getWeatherProps() {
        return weatherProps;
    }

    public final String getWeatherValue(String key) {
        // Null before any data exists; otherwise the value stored under keys such as the w_ names
        // set in parseWeather.
        return (weatherProps == null ? null : weatherProps.getString(key));
    }

    /**
     * Only raises the flag; it takes effect in the next processData run and in isTodayCached.
     */
    public final void enableWeekForecast() {
        weekForecastEnabled = true;
    }

    public final void enableCityFallback() {
        cityFallbackEnabled = true;
    }

    public final boolean isCityFallbackEnabled() {
        return cityFallbackEnabled;
    }

    public final boolean hasPendingLocation() {
        // True when a fix exists that no processData run has consumed yet.
        return (location != null && !locationUsed);
    }

    public final boolean isLocating() {
        return locating;   
    }

    /**
     * Compares the stored w_dataflag with the current half-day stamp; with week forecast on, the
     * stamp read with the key w_week/w_dataflag must match as well. Example: data fetched in the
     * morning is no longer current after noon.
     */
    public final boolean isTodayCached() {
        boolean cached = false;
        if (weatherProps != null && weatherProps.hasAttribute("w_dataflag")) {
            // Locale.US keeps the AM/PM markers independent of the device language, so stored and
            // current stamps compare equal.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            String today = dateFormat.format(new Date());
            cached = today.equals(weatherProps.getString("w_dataflag"));
            if (cached && weekForecastEnabled) {
                cached = (today.equals(weatherProps.getString("w_week/w_dataflag")));
            }
        }
        return cached;
    }

    @Override
    public final void stop() {
    }

    @Override
    public final int getDataProcessFlag(XPSData itemData) {
        return 0;
    }

    @Override
    public final boolean needUpdate() {
        // Needs an update when the cache is not current or when the x_weathercn marker is absent
        // from the service's temporary attributes; processData and startLocation both set that
        // marker.
        if (!isTodayCached())
            return true;
        return !XPSService.getInstance().getTmpAttributes().hasAttribute("x_weathercn");
    }

    @Override
    public final boolean processData(XPSData itemData, XPSDataThread privateThread) throws XException {
        boolean result = false;
        // One connection and one params object serve every request in this run.
        XHttpParams params = new XHttpParams();
        XConnection conn = new XConnection();
        conn.setHttpParams(params);
        // Use location to get city
        if (cityId == null && location != null)
            cityId = geocodeCity(conn, location);
        // Use IP address to get city
        if (cityId == null && ipLookupEnabled) {
            String ipcityid = null;
            byte[] bytes = conn.doGet("http://61.4.185.48:81/g/", null);
            if (bytes != null && conn.result == 0) {
                String info = new String(bytes);
                // Takes the text after "id=" up to the next ';', e.g. "x;id=ABC;y" gives "ABC"; a
                // reply lacking "id=" past its start leaves ipcityid null and fails the run.
                int index = info.indexOf("id=");
                if (index > 0) {
                    ipcityid = info.substring(index + 3);
                    index = ipcityid.indexOf(';');
                    if (index > 0)
                        ipcityid = ipcityid.substring(0, index);
                }
            }
            if (ipcityid == null)
                throw new XException(65540, "Get weather city failed!");
            // Ids without the expected prefix are replaced by a fixed default id.
            cityId = (ipcityid.startsWith("10128") ? ipcityid : "101280101");
        }
        // Look up the city id with an empty city name if no city found
        if (cityId == null && cityFallbackEnabled) {
            // Any failure of the fallback is ignored, so the run then just returns false.
            try {
                cityId = lookupCityId(conn, "");
            } catch (Exception e) {
            }
        }
        if (cityId != null) {
            // The first run without a cache starts from an empty set; every parse result goes into
            // this one set.
            if (weatherProps == null)
                weatherProps = new JsonPropSet(new JSONObject());
            StringBuilder buffer = new StringBuilder(128);
            // imgfile is this item's cache path; icon files are named by appending "1" or "2" and
            // the icon's relative URL to it.
            String cacheFdr = XDataUtil.getDataCacheFdr(itemData);
            buffer.append(cacheFdr);
            buffer.append(XDataUtil.getDataCacheFileName(itemData));
            String imgfile = buffer.toString();
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            dateStamp = dateFormat.format(new Date());
            // Bit 0x40 of the item's update flag skips the cache and refetches everything.
            boolean forceUpdate = (0x40 == (itemData.getUpdateFlag() & 0x40));
            JsonPropSet props = weatherProps;
            // Cached today data is reused only when not forced, for the same city, with current
            // stamps and, with week forecast on, an existing w_week entry. Example: same city,
            // morning stamp, now afternoon, so today's data, icons and week are fetched again.
            boolean todayCached = (!forceUpdate && props.hasAttribute("w_cityid"));
            if (todayCached)
                todayCached = cityId.equals(props.getString("w_cityid"));
            if (todayCached)
                todayCached = isTodayCached();
            if (todayCached && weekForecastEnabled)
                todayCached = props.hasAttribute("w_week");
            byte[] bytes;
            // weatherUrl may rewrite the host onto the configured url-weather base.
            final String todayUrlHead = weatherUrl("http://www.weather.com.cn/data/cityinfo/");
            buffer = new StringBuilder(256);
            // A today reply carries neither temp nor date_y, so parseWeather stores it through its
            // summary branch.
            if (!todayCached) {
                // Get today info
                buffer.append(todayUrlHead);
                buffer.append(cityId).append(".html");
                bytes = conn.doGet(buffer.toString(), null);
                if (bytes != null && conn.result == 0) {
                    if (!parseWeather(cityId, bytes, props)) {
                        throw new XException(65540, "Get today weather failed!");
                    }
                }
            }
            // Current conditions are fetched on every run, even with today cached; the reply
            // carries temp and only updates w_temp.
            final String nowUrlHead = weatherUrl("http://www.weather.com.cn/data/sk/");
            buffer.delete(0, buffer.length());
            buffer.append(nowUrlHead);
            buffer.append(cityId).append(".html");
            bytes = conn.doGet(buffer.toString(), null);
            if (bytes != null && conn.result == 0) {
                if (!parseWeather(cityId, bytes, props)) {
                    throw new XException(65540, "Get now weather failed!");
                }
            }
            final String iconUrlHead = weatherUrl("http://m.weather.com.cn/img/");
            // Icons follow only a fresh today fetch, because the summary branch of parseWeather
            // clears w_icon1 and w_icon2 and sets new icon URLs.
            if (!todayCached) {
                String iconurl = props.getString("w_icon1_url");
                String imgurl;
                String iconfile;
                if (iconurl != null) {
                    iconfile = imgfile + "1" + iconurl;
                    // The icon name comes from the server reply, so a name whose path resolves
                    // outside the cache folder is not downloaded.
                    if (isInsideFolder(cacheFdr, iconfile)) {
                        imgurl = iconUrlHead + iconurl;
                        // A failed download leaves w_icon1 null, as parseWeather cleared it.
                        if (conn.downloadFile(imgurl, iconfile))
                            props.setAttribute("w_icon1", iconfile);
                    }
                }
                iconurl = props.getString("w_icon2_url");
                if (iconurl != null) {
                    iconfile = imgfile + "2" + iconurl;
                    if (isInsideFolder(cacheFdr, iconfile)) {
                        imgurl = iconUrlHead + iconurl;
                        if (conn.downloadFile(imgurl, iconfile))
                            props.setAttribute("w_icon2", iconfile);
                    }
                }
            }
            // The week forecast uses the same todayCached result as the other fetches, and its
            // reply is recognised by its date_y key.
            if (weekForecastEnabled && !todayCached) {
                // Get week forecast
                buffer.delete(0, buffer.length());
                final String weekUrlHead = weatherUrl("http://m.weather.com.cn/data/");
                buffer.delete(0, buffer.length());
                buffer.append(weekUrlHead).append(cityId).append(".html");
                bytes = conn.doGet(buffer.toString(), null);
                if (bytes != null && conn.result == 0) {
                    if (!parseWeather(cityId, bytes, props)) {
                        throw new XException(65540, "Get week weather failed!");
                    }
                }
            }
            // Reached after all fetches; values from any GET that returned nothing stay as they
            // were and are persisted that way.
            updateTime = System.currentTimeMillis();
            locationUsed = true;
            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("info", weatherProps.toJsonString());
            editor.putLong("updatetime", updateTime);
            // commit writes synchronously, so the cache is on disk before the done marker is set.
            editor.commit();
            // Mark data done!
            XPSService.getInstance().getTmpAttributes().setAttribute("x_weathercn", "true");
            result = true;
        }
        return result;
    }

    // url-weather, when set, stands for the weather hosts: http://host/path -> <url-weather>/host/path
    private static String weatherUrl(String url) {
        String base = XPSService.getInstance().getConfig().getStrConfig("url-weather");
        return (base != null && base.length() > 0) ? base + url.substring(6) : url;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; a null folder
     * resolves to the working directory, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder == null ? "" : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps a sibling such as /cache2 from passing as inside
            // /cache.
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks its branch by keys: temp means current conditions, date_y a week forecast, anything
     * else the today summary. A missing key or parse error returns false, and attributes set
     * before the error stay in props.
     */
    private boolean parseWeather(String areaid, byte[] bytes, JsonPropSet props) {
        boolean result = false;
        try {
            String info = new String(bytes, "UTF-8");
            JSONObject json = new JSONObject(info);
            JSONObject obj = json.getJSONObject("weatherinfo");
            if (obj.has("temp")) {
                String temp = obj.getString("temp");
                props.setAttribute("w_temp", temp + "°");
            } else if (obj.has("date_y")) {
                // Get week forecast
                Iterator<?> iter = obj.keys();
                // Each week value containing the Celsius sign gets it replaced by a plain degree
                // sign; the object is then stored whole under w_week with its own stamp.
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    String value = obj.getString(key);
                    if (value != null && value.indexOf(8451) >= 0)
                        obj.put(key, value.replace('\u2103', '°'));
                }
                obj.put("w_dataflag", dateStamp);
                props.setAttribute("w_week", obj);
            } else {
                // Records the city id and name, which processData and the constructor compare
                // against to validate the cache.
                props.setAttribute("w_cityid", areaid);
                props.setAttribute("w_city", obj.get("city"));
                String temp = obj.getString("temp1").replace('\u2103', '°');
                props.setAttribute("w_temp_h", temp);
                temp = obj.getString("temp2").replace('\u2103', '°');
                props.setAttribute("w_temp_l", temp);
                props.setAttribute("w_weather", obj.get("weather"));
                // Every 'd' and 'n' in an icon name becomes 'a', so day and night names map to one
                // file, e.g. "d1.gif" becomes "a1.gif"; an empty name is stored as null.
                temp = obj.getString("img1");
                if (temp != null && temp.length() > 0)
                    temp = temp.replace('d', 'a').replace('n', 'a');
                else
                    temp = null;
                props.setAttribute("w_icon1_url", temp);
                temp = obj.getString("img2");
                if (temp != null && temp.length() > 0)
                    temp = temp.replace('d', 'a').replace('n', 'a');
                else
                    temp = null;
                props.setAttribute("w_icon2_url", temp);
                // Old icon paths are cleared so an icon for earlier weather cannot survive a
                // failed download.
                props.setAttribute("w_icon1", null);
                props.setAttribute("w_icon2", null);
                props.setAttribute("w_dataflag", dateStamp);
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sets the done marker first, so needUpdate turns false once locating starts. Returns true
     * only when GPS is enabled and both requests were made; any exception, such as a missing
     * location permission, is logged and gives false.
     */
    public final boolean startLocation(XPSDataListener listener, View view) {
        XPSService.getInstance().getTmpAttributes().setAttribute("x_weathercn", "true");
        dataListener = listener;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean result = false;
            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (view != null) {
                    timeoutView = view;
                    // Lets the timeout task run after 30 seconds if no fix stops locating first.
                    view.postDelayed(timeoutTask, 30000L);
                }
                locating = true;
                // GPS and network providers report to the same listener, 200 ms minimum interval
                // and no minimum distance, so whichever fixes first can be used.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    200L, 0.0f, locationListener);
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    200L, 0.0f, locationListener);
                result = true;
            }
            return result;
        } catch (Throwable t) {
            XLog.getLog().error("WeatherCN startLocation error:", t);
        }
        return false;
    }

    /**
     * Cancels a pending timeout, then removes updates only while locating; with timeout true and
     * no fix, the listener gets a failure carrying the localized timeout message.
     */
    public final void stopLocation(boolean timeout) {
        if (timeoutView != null) {
            timeoutView.removeCallbacks(timeoutTask);
            timeoutView = null;
        }
        if (locating) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(locationListener);
            locating = false;
            if (timeout && location == null && dataListener != null) {
                dataListener.dataDidFail(new XException(65538,
                    context.getResources().getString(R.string.locationTimeout)));
            }
        }
    }

    /**
     * Returns the long_name of the first address component typed locality, scanning results and
     * components in order, then resolves that name to an id through lookupCityId.
     */
    private String geocodeCity(XConnection conn, Location location) throws XException {
        String cityname = null;
        // Decimal point is required in the latlng parameter
        Locale locale = Locale.US;
        final String format = "http://maps.google.com/maps/api/geocode/json?language=zh-CN&sensor=true&latlng=%f,%f";
        // With Locale.US, %f writes 39.9 as 39.900000 even on a device whose locale uses a decimal
        // comma.
        String url = String.format(locale, weatherUrl(format), location.getLatitude(),
           location.getLongitude());
        byte[] bytes = conn.doGet(url, null);
        if (bytes != null && bytes.length > 0) {
            try {
                String json = new String(bytes, "UTF-8");
                JSONObject obj = new JSONObject(json);
                if (obj.has("results")) {
                    JSONArray objs = obj.getJSONArray("results");
                    for (int i = 0; i < objs.length(); i++) {
                        obj = objs.getJSONObject(i);
                        if (obj.has("address_components")) {
                            JSONArray array = obj.getJSONArray("address_components");
                            for (int k = 0; k < array.length(); k++) {
                                obj = array.getJSONObject(k);
                                if (obj.has("types")) {
                                    JSONArray types = obj.getJSONArray("types");
                                    int n = 0;
                                    while (n < types.length()) {
                                        // Only the first matching type is needed; the outer loops
                                        // stop once cityname is set.
                                        if ("locality".equals(types.getString(n))) {
                                            cityname = obj.getString("long_name");
                                            break;
                                        }
                                        n++;
                                    }
                                }
                                if (cityname != null)
                                    break;
                            }
                        }
                        if (cityname != null)
                            break;
                    }
                }
            } catch (Exception e) {
                XLog.getLog().error("WeatherCN geocode json error: ", e);
                throw new XException(65540, "Get city failed!");
            }
        } else {
            // For an empty reply a connection error code is passed through, otherwise a generic
            // failure is thrown.
            if (conn.result != 0)
                throw new XException(conn.result, conn.message);
            throw new XException(65540, "Get city failed!");
        }
        if (cityname == null) // no city at the place: fail rather than locate again and again
            throw new XException(65540, "Get city failed!");
        return lookupCityId(conn, cityname);
    }

    /**
     * A null name returns null without a request; an empty name is sent unencoded, so the request
     * goes to the bare prefix.
     */
    private String lookupCityId(XConnection conn, String cityname) throws XException {
        String cityid = null;
        if (cityname != null) {
            // Use city name to get cityid
            try {
                if (cityname.length() > 0)
                    cityname = URLEncoder.encode(cityname, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
            }
            byte[] bytes = conn.doGet(cityIdUrl + cityname, null);
            if (bytes != null && bytes.length > 0) {
                try {
                    String json = new String(bytes, "UTF-8");
                    JSONObject obj = new JSONObject(json);
                    // getString throws when the reply has no cityid, which becomes a failure here.
                    cityid = obj.getString("cityid");
                } catch (Exception e) {
                    XLog.getLog().error("WeatherCN cityid json error: ", e);
                    throw new XException(65540, "Get cityid failed!");
                }
            } else {
                if (conn.result != 0)
                    throw new XException(conn.result, conn.message);
                throw new XException(65540, "Get cityid failed!");
            }
        }
        return cityid;
    }
}
