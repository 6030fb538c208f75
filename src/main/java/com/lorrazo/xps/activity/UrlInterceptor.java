package com.lorrazo.xps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.pay.PayActivity;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;
import com.lorrazo.xps.support.XWIntegration;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL拦截处理
 */
public final class UrlInterceptor {
    /**
     * 上下文环境
     */
    Activity activity = null;

    /**
     * 当前数据
     */
    XPSData xpsData = null;

    /**
     * 日历ID
     */
    int calendarId = 1;

    /**
     * @param activity 上下文环境
     *                 <p/>
     *                 初始化
     */
    public UrlInterceptor(Activity activity) {
        this.activity = activity;
    }

    /**
     * <p/>
     * 功能：拦截URL进行OPEN操作<br>
     * 作用：拦截URL地址列表，进而判断打开的指定客户端<br>
     * <p/>
     * 主要包括拦截的协议：open:,openAppLink:,openAppXW:,openBrowser:,scsearch:,download:,
     * mailto:,tel:,csms:,opensms:,settitle:,openalipay:,xps:
     * 遇到时,分别再跳转对应系统功能
     *
     * @param url     链接地址
     * @param xpsData 数据类
     * @return 是否处理了
     */
    public final boolean handleUrl(String url, XPSData xpsData) {
        // Null or shorter than five characters is reported as not handled; for example "tel:"
        // alone has four characters and returns false before any parsing.
        XLog.getLog().debug("WebUtil execute: " + url);
        boolean ret = false;
        if (url == null || url.length() < 5) {
            return ret;
        }

        // Replaced on every call that passes the length check, even with null, so later branches
        // and openLink only see this call's data.
        this.xpsData = xpsData;
        URI uri = null;
        String scheme = null;
        try {
            // URI.create throws for text that is not a valid URI, such as text with spaces. The
            // fallback then takes the text before the first colon as the scheme and leaves uri
            // null. With no colon after index 0, scheme stays null, no branch matches, and false
            // is returned.
            uri = URI.create(url);
            scheme = uri.getScheme();
        } catch (Exception e) {
            XLog.getLog().debug(e.toString());
            int pos1 = url.indexOf(':');
            if (pos1 > 0) {
                scheme = url.substring(0, pos1);
            }
        }

        if ("open".equalsIgnoreCase(scheme)) {
            this.openLink(url.substring(5));
            ret = true;

        } else if ("openAppLink".equalsIgnoreCase(scheme)) {
            // "openAppLink:" is 12 characters and "openAppXW:" is 10; the flag decides whether the
            // resolved app intent is started directly or through XWIntegration.
            this.openAppLink(url.substring(12), false);
            ret = true;

        } else if ("openAppXW".equalsIgnoreCase(scheme)) {
            this.openAppLink(url.substring(10), true);
            ret = true;

        } else if ("openBrowser".equalsIgnoreCase(scheme)) {
            // "openBrowser:" is 12 characters; the rest is handed to ACTION_VIEW so the system
            // chooses which app shows it.
            String urlAddress = url.substring(12);

            /*再使用系统的行为*/
            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
            activity.startActivity(actionIntent);
            ret = true;

        } else if ("scsearch".equalsIgnoreCase(scheme)) {
            // "scsearch:" is 9 characters; the keyword is still URL-encoded here.
            String keyword = url.substring(9);
            XPSBookcase bookcase = new XPSBookcase();
            // When no bookcase is stored for area 6, one is set up in code. Its title is the
            // current data's title, or else the keyword as it stood before decoding.
            if (!bookcase.loadByArea(6)) {
                bookcase.uiType = 1;
                bookcase.sourceType = 12;
                bookcase.area = 6;
                if (this.xpsData == null) {
                    bookcase.title = keyword;
                } else {
                    bookcase.title = this.xpsData.getTitle();
                }
                try {
                    bookcase.uiParams = new JsonPropSet(new JSONObject("{\"titleLineCount\":2,\"descLineCount\":1,\"dateLineCount\":1}"));
                } catch (JSONException je) {
                }
            }
            try {
                // Decoding happens after the title was set; URLDecoder also turns '+' into a
                // space, so "a+b%20c" becomes "a b c".
                keyword = URLDecoder.decode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            bookcase.setSearchKeyword(keyword);
            XPSDataIntent intent = new XPSDataIntent(this.activity, bookcase);
            this.activity.startActivity(intent);
            ret = true;

        } else if ("download".equalsIgnoreCase(scheme)) {
            // The whole URL, including the "download:" prefix, is the key for the existing-book
            // lookup and is also what setUrl stores below, so both must use the same form.
            XPSBook book = XPSBook.isExists(url);
            if (book != null) {
                // A flag of 2 restarts the existing book's download with true; any other flag only
                // reports that the download exists.
                if (2 == book.downloadFlag) {
                    book.download(true);
                    this.showToast(R.string.downloadStarted, Toast.LENGTH_SHORT);
                } else {
                    this.showToast(R.string.downloadExists, Toast.LENGTH_SHORT);
                }

            } else {
                book = new XPSBook();
                if (this.xpsData != null) {
                    book.title = this.xpsData.getTitle();
                    // Data type id 2 is cast to XPSArticle to copy its author, so that id must
                    // always belong to an XPSArticle instance.
                    if (2 == this.xpsData.getDataTypeId()) {
                        book.author = ((XPSArticle) this.xpsData).author;
                    }
                    book.setIcon(this.xpsData.getIcon());

                } else {
                    if (this.activity.getTitle() != null) {
                        book.title = this.activity.getTitle().toString();
                    }
                }
                book.setUrl(url);
                book.download(false);
                this.showToast(R.string.downloadStarted, Toast.LENGTH_SHORT);
            }
            ret = true;

        } else if ("mailto".equalsIgnoreCase(scheme)) {
            // "mailto:" is 7 characters; the address is neither decoded nor split, so any
            // "?subject=..." part stays inside the recipient string.
            String mailAddress = url.substring(7);

            Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
            mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailAddress});
            mailIntent.setType("message/rfc822");

            Intent mailPicker = Intent.createChooser(mailIntent, "Mail");
            activity.startActivity(mailPicker);

            ret = true;

        } else if ("tel".equalsIgnoreCase(scheme)) {
            // "tel:" is 4 characters; the number is wrapped again in a tel: URI, and ACTION_DIAL
            // only fills the dialer without placing the call.
            String phone = url.substring(4);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            this.activity.startActivity(intent);
            ret = true;

        } else if ("csms".equalsIgnoreCase(scheme)) {
            // "csms:" (5 characters) sends directly after confirmation, while "opensms:" (8
            // characters) below only opens the composer.
            this.sendSms(url.substring(5));
            ret = true;

        } else if ("opensms".equalsIgnoreCase(scheme)) {
            this.openSmsComposer(url.substring(8));
            ret = true;

        } else if ("settitle".equalsIgnoreCase(scheme)) {
            // "settitle:" is 9 characters; the next step casts the activity to WebActivity, so
            // this scheme only works when the interceptor was built with one.
            String headerText = url.substring(9);
            try {
                headerText = URLDecoder.decode(headerText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            ((WebActivity) this.activity).getNavBar().setTitle(headerText);
            ret = true;

        } else if ("openalipay".equalsIgnoreCase(scheme)) {
            // "openalipay:" is 11 characters. For example
            // "openalipay:tradeno=42&subject=Book&fee=1.00" starts PayActivity with three extras.
            // When the text has no '=' after its first character, map is null and the trade-number
            // toast is shown.
            HashMap<String, String> map = parseQueryParams(url.substring(11), "&");
            Intent payIntent = new Intent(this.activity, PayActivity.class);
            // tradeno, subject and fee are checked in that order, each non-empty. The first one
            // missing shows its own toast, and the remaining ones are not examined.
            String value = map == null ? null : map.get("tradeno");
            if (value != null && value.length() > 0) {
                payIntent.putExtra("pay_trade_no", value);
                value = map.get("subject");
                if (value != null && value.length() > 0) {
                    payIntent.putExtra("pay_subject", value);
                    value = map.get("fee");
                    if (value != null && value.length() > 0) {
                        payIntent.putExtra("pay_total_fee", value);
                        value = map.get("body");
                        // body and notifyurl are optional and are passed even when empty.
                        if (value != null) {
                            payIntent.putExtra("pay_body", value);
                        }

                        value = map.get("notifyurl");
                        if (value != null) {
                            payIntent.putExtra("pay_notify_url", value);
                        }
                        // Request code 1 returns the payment result to this activity's
                        // onActivityResult.
                        this.activity.startActivityForResult(payIntent, 1);

                    } else {
                        this.showToast(R.string.payFeeMissing, Toast.LENGTH_LONG);
                    }

                } else {
                    this.showToast(R.string.paySubjectMissing, Toast.LENGTH_LONG);
                }

            } else {
                this.showToast(R.string.payTradeNoMissing, Toast.LENGTH_LONG);
            }
            ret = true;

        } else if ("xps".equalsIgnoreCase(scheme)) {
            String action = uri == null ? null : uri.getHost();
            if (action == null) {
                return true;
            }

            HashMap<String, String> values = null;
            // The raw query is split on '&' before decoding each value, so an encoded "%26" inside
            // a value stays part of that value.
            String params = uri.getRawQuery();
            if (params != null && params.length() > 0) {
                StringTokenizer st = new StringTokenizer(params, "&");
                values = new HashMap<String, String>(st.countTokens());

                while (st.hasMoreTokens()) {
                    params = st.nextToken();
                    int pos = params.indexOf('=');
                    // Tokens without '=' or starting with '=' are dropped, a repeated key keeps
                    // its last value, and keys keep their case, unlike parseQueryParams.
                    if (pos > 0) {
                        try {
                            values.put(params.substring(0, pos), URLDecoder.decode(params.substring(pos + 1), "UTF-8"));

                        } catch (UnsupportedEncodingException e) {
                            XLog.getLog().error("xps url decode param error:", e);
                        }
                    }
                }
            }

            if ("opennative".equalsIgnoreCase(action)) {
                // Exactly two parameters are required, so any extra parameter makes this action do
                // nothing; a non-numeric type stops silently.
                if (values != null && 2 == values.size()) {
                    int type;
                    try {
                        type = Integer.parseInt((String) values.get("type"));
                    } catch (NumberFormatException e) {
                        return true;
                    }
                    String guid = (String) values.get("guid");
                    XPSData data = XPSService.getInstance().getData(type, guid);
                    if (data != null) {
                        XPSDataIntent xpsIntent = new XPSDataIntent(activity, data);
                        xpsIntent.launchForResult(activity, 1);
                    }
                }

            } else if ("addtoCalendar".equalsIgnoreCase(action)) {
                // Only the parameter count is checked, not which keys are present, so title may be
                // null.
                if (values != null && values.size() >= 3) {
                    ContentValues event = new ContentValues();
                    event.put("calendar_id", calendarId);
                    event.put("title", (String) values.get("title"));
                    if (values.containsKey("desc")) {
                        event.put("description", (String) values.get("desc"));
                    }
                    if (values.containsKey("location")) {
                        event.put("eventLocation", (String) values.get("location"));
                    }

                    // Both times default to now, so a missing or unparseable start or end gives
                    // that bound the current time. Parsing follows the pattern below in the
                    // device's default time zone.
                    long startTime = System.currentTimeMillis(), endTime = System.currentTimeMillis();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String timeValue = (String) values.get("start");
                    if (timeValue != null && timeValue.length() > 0) {
                        try {
                            startTime = sdf.parse(timeValue).getTime();
                        } catch (ParseException pe) {
                            XLog.getLog().error("addtoCalendar starttime error:", pe);
                        }
                    }
                    timeValue = (String) values.get("end");
                    if (timeValue != null && timeValue.length() > 0) {
                        try {
                            endTime = sdf.parse(timeValue).getTime();
                        } catch (ParseException pe) {
                            XLog.getLog().error("addtoCalendar endtime error:", pe);
                        }
                    }
                    event.put("dtstart", startTime);
                    event.put("dtend", endTime);

                    Uri cv = (Build.VERSION.SDK_INT >= 8) ?//2.2及以后版本用新的URI
                            Uri.parse("content://com.android.calendar/events") : Uri.parse("content://calendar/events");
                    try {
                        // Any insert failure is only logged and no toast is shown; the event
                        // always targets calendarId, which starts at 1.
                        activity.getContentResolver().insert(cv, event);
                        this.showToast(R.string.calendarAdded, Toast.LENGTH_SHORT);
                    } catch (Throwable e) {
                        XLog.getLog().error("addtoCalendar error:", e);
                    }
                }

            }

            // Every xps host, known or not, is reported as handled.
            ret = true;
        }

        // False is returned only for input that is too short or has an unrecognised or missing
        // scheme.
        return ret;
    }


    /**
     * 打开链接
     *
     * @param url 链接地址
     */
    private void openLink(String url) {
        /*android格式的链接*/
        if (url != null && url.indexOf('|') > 0) {
            StringTokenizer st = new StringTokenizer(url, "|");
            while (st.hasMoreTokens()) {
                String linkToken = st.nextToken();
                if (linkToken.toLowerCase(Locale.getDefault()).startsWith("android=")) {
                    url = linkToken.substring(8);
                    break;
                }
            }
        }

        // Only URLs with a dot after index 0 are checked as media; everything else is wrapped in a
        // channel with uiType 8 whose link is the URL.
        if (url.lastIndexOf('.') > 0 && XPSMedia.isMedia(url)) {     //媒体资源,启动媒体播放器
            XPSMedia media = new XPSMedia();
            media.setUrl(url);

            XPSDataIntent intent = new XPSDataIntent(activity, media);
            activity.startActivityForResult(intent, 0);

        } else {
            XPSChannel channel = new XPSChannel();
            channel.uiType = 8;
            if (this.xpsData != null) {
                channel.title = this.xpsData.getTitle();
            } else {
                if (this.activity.getTitle() != null) {
                    channel.title = this.activity.getTitle().toString();
                }
            }
            channel.link = url;

            XPSDataIntent intent = new XPSDataIntent(activity, channel);
            intent.launchForResult(activity, 0);
        }
    }

    /**
     * 启动短信输入窗口
     *
     * @param smsUrl 短信地址
     */
    private void openSmsComposer(String smsUrl) {
        HashMap<String, String> keyValues = null;
        if (smsUrl != null && smsUrl.length() > 0) {
            // Only the text after the first '?', if any, is parsed, so
            // "opensms:?number=123&body=hi" gives number 123 and body hi.
            int pos = smsUrl.indexOf('?');
            if (pos >= 0) {
                smsUrl = smsUrl.substring(pos + 1);
            }
            keyValues = parseQueryParams(smsUrl, "&");
        }

        // With no number the plain "sms:" URI opens the composer without a recipient.
        String smsUri = "sms:";
        if (keyValues != null && keyValues.containsKey("number")) {
            smsUri += (String) keyValues.get("number");
        }
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsUri));
        if (keyValues != null && keyValues.containsKey("body")) {
            sendIntent.putExtra("sms_body", (String) keyValues.get("body"));
        }
        this.activity.startActivity(sendIntent);
    }

    /**
     * 发送SMS信息
     *
     * @param smsUrl 短信地址
     */
    private void sendSms(String smsUrl) {
        HashMap<String, String> keyValues = null;
        if (smsUrl != null && smsUrl.length() > 0) {
            int pos = smsUrl.indexOf('?');
            if (pos >= 0) {
                smsUrl = smsUrl.substring(pos + 1);
            }
            keyValues = parseQueryParams(smsUrl, "&");
        }
        // keyValues is null for empty input or input lacking '=' after its first character, which
        // is reported as a send failure.
        if (keyValues == null) {
            Toast.makeText(this.activity, R.string.smsSendFailed, Toast.LENGTH_LONG).show();
            return;
        }
        final String phoneNumber = keyValues.get("number");
        final String messageText = keyValues.get("body");

        TelephonyManager telephonyManager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Sending requires a ready SIM; otherwise the failure toast is shown and no dialog
        // appears.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            Toast.makeText(this.activity, R.string.smsSendFailed, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Nothing is sent until the user confirms a dialog showing the number and the text.
        builder.setMessage(phoneNumber + "\n" + messageText);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // divideMessage splits long text into parts that are each sent separately,
                    // with no sent or delivery callbacks; any exception becomes a failure toast
                    // that includes its message.
                    List<String> messages = smsManager.divideMessage(messageText);
                    for (String message : messages) {
                        smsManager.sendTextMessage(phoneNumber, null, message, null, null);
                    }

                    Toast.makeText(activity, R.string.smsSent, Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    String sFailed = activity.getResources().getString(
                            R.string.smsSendFailed);
                    sFailed = sFailed + "\n" + e.getMessage();

                    Toast.makeText(activity, sFailed, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * 显示toast信息
     *
     * @param msgId    信息ID
     * @param duration 显示时长
     */
    private void showToast(int msgId, int duration) {
        Toast.makeText(this.activity, msgId, duration).show();
    }

    /**
     * 打开app链接
     *
     * @param linkUrl      链接地址
     * @param bUseWellcome 是否通过XW打开
     */
    private void openAppLink(String linkUrl, boolean bUseWellcome) {
        HashMap<String, String> keyValues = new HashMap<String, String>(4);
        // The link is split on '|' into key=value pairs with lowercased keys and undecoded values.
        // Splitting only happens when '|' appears after index 0, so a single "androidurl=x" gives
        // an empty map and nothing happens.
        if (linkUrl.indexOf('|') > 0) {
            StringTokenizer st = new StringTokenizer(linkUrl, "|");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int pos = token.indexOf('=');
                if (pos > 0) {
                    // The key ends at the first '=', so "params=a=1" stores the value "a=1".
                    keyValues.put(token.substring(0, pos).toLowerCase(Locale.getDefault()), token.substring(pos + 1));
                }
            }
        }
        if (keyValues.size() <= 0) {
            return;
        }

        String targetUrl = keyValues.get("androidurl");
        String defaultUrl = keyValues.get("androidlink");
        String params = keyValues.get("params");
        if (params != null && targetUrl != null) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(targetUrl);
            if (targetUrl.indexOf('?') > 0) {
                sb.append('&');
            } else {
                sb.append('?');
            }
            sb.append(params);
            targetUrl = sb.toString();
        }

        Intent intent = UiHelper.obtain().getOpenAppIntent(this.activity, targetUrl, defaultUrl, null);
        if (intent != null) {
            try {
                // The x_call_outer extra is set on both launch paths; any error while launching is
                // only logged.
                intent.putExtra("x_call_outer", true);

                if (bUseWellcome) {
                    XWIntegration xw = new XWIntegration();
                    xw.launchExternal(this.activity, intent);

                } else {
                    intent.putExtra("x_call_outer", true);
                    this.activity.startActivity(intent);
                }
            } catch (Throwable e) {
                XLog.getLog().error("openAppLink error: ", e);
            }

        } else if (bUseWellcome) {
            XPSService xps = XPSService.getInstance();
            XUiSkin skin = xps.getConfig().getUiSkin("Global/CommonProperty");
            if (skin != null && skin.hasAttribute("urlScheme")) {
                String mgrUrl = keyValues.get("androidmgr");
                if (mgrUrl == null || mgrUrl.length() <= 0) {
                    String scheme = skin.getString("urlScheme");
                    mgrUrl = keyValues.get("androidurl");
                    if (mgrUrl != null && mgrUrl.length() > 0) {
                        int pos = mgrUrl.indexOf('?');
                        if (pos > 0) {
                            mgrUrl = mgrUrl.substring(0, pos);
                        }

                        if (scheme.indexOf('?') > 0) {
                            scheme += "&acttype=downapk&downapkid=" + mgrUrl;
                        } else {
                            scheme += "?acttype=downapk&downapkid=" + mgrUrl;
                        }
                        mgrUrl = scheme;

                    } else {
                        return;
                    }
                }

                // defaultUrl is replaced by the skin's urlToOpen, so the androidlink value from
                // the link no longer applies here.
                defaultUrl = skin.getString("urlToOpen");
                intent = UiHelper.obtain().getOpenAppIntent(this.activity, mgrUrl, null, null);
                if (intent != null) {
                    XWIntegration xw = new XWIntegration();
                    xw.launchExternal(this.activity, intent);

                } else if (defaultUrl != null && defaultUrl.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setMessage(skin.getString("openUrlTip"));
                    builder.setPositiveButton(R.string.confirm, new UrlOpenDialogListener(this));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * 分割URL
     *
     * @param allParams  参数列表
     * @param splitToken 分割字符
     * @return 分割完的MAP
     */
    private static HashMap<String, String> parseQueryParams(String allParams, String splitToken) {
        HashMap<String, String> keyValues = null;
        // Returns null when there is no '=' after index 0; a map can still come back empty, e.g.
        // "a&=b" passes this check but neither token is kept.
        if (allParams != null && allParams.indexOf('=') > 0) {
            // StringTokenizer treats every character of splitToken as a separate delimiter and
            // skips empty tokens.
            StringTokenizer st = new StringTokenizer(allParams, splitToken);
            if (st.countTokens() > 0) {
                keyValues = new HashMap<String, String>(st.countTokens());
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int pos = token.indexOf('=');
                    if (pos > 0) {
                        String value = token.substring(pos + 1);
                        try {
                            value = URLDecoder.decode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        // Keys are lowercased in the default locale and values URL-decoded; a
                        // repeated key keeps its last value.
                        keyValues.put(token.substring(0, pos).toLowerCase(Locale.getDefault()), value);
                    }
                }
            }
        }

        return keyValues;
    }

}
