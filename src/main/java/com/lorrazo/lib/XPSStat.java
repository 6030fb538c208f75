/*
 * Extends the statistics agent with foreground tracking and event helpers. Pause and resume calls
 * keep a count of resumed screens, and a return after a long enough time in the background sends a
 * local ACTION_TO_FOREGROUND broadcast. Data events are keyed by the object's hashCode, so
 * onDataEnd must receive the same object that was passed to onDataBegin.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.stat.StatAgent;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XException;

public class XPSStat extends StatAgent {

    static int resumeCount = 0;
    static long backgroundSince = 0;
    static int backgroundTimeoutMs = 60*1000; //one minute

    public static void onAppBegin(Context context) {
        StatAgent.onAppBegin(context);
        resumeCount = 0;
        backgroundSince = 0;
    }

    public static void onPause(Context context) {
        StatAgent.onPause(context);
        resumeCount--;
        // When the count reaches 0, the app is treated as backgrounded from this moment.
        if(resumeCount<=0) backgroundSince = System.currentTimeMillis();
    }

    public static void onResume(Context context) {
        StatAgent.onResume(context);
        resumeCount++;
        final long curTime = System.currentTimeMillis();

        // The broadcast fires only on the first resume after a background spell longer than the
        // timeout. For example, with 60000 ms, pausing at time 0 and resuming at 90000 sends it;
        // resuming at 30000 does not.
        if(1 == resumeCount && backgroundSince > 0 && (curTime-backgroundSince)>backgroundTimeoutMs)
        {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(Res.ACTION_TO_FOREGROUND);
            bm.sendBroadcast(intent);
        }
    }

    public static void onDataBegin(IXData xData){
        String type = xData.getDataType();

        StatAgent.getStat(XPSService.getInstance().getContext()).startEvent(xData.hashCode(), type, xData.getGuid(), xData.getParentGuid());
    }

    public static void onDataEnd(IXData xData){
        StatAgent.getStat(XPSService.getInstance().getContext()).endEvent(xData.hashCode());
    }

    public static void onDataAllEnd(){
        StatAgent.getStat(XPSService.getInstance().getContext()).endAllEvents();
    }

    public static void onError(XException e){
        if(null != e)
            StatAgent.statError(XPSService.getInstance().getContext(), e.Code, e.toString());
    }

    public static void setBackgroundTimeout(int secs) {
        // A value of 0 or less falls back to 60 seconds, and values from 1 to 9 are raised to 10,
        // so 5 gives 10000 ms.
        if(secs<=0) secs = 60;
        else if(secs<10) secs = 10;
        backgroundTimeoutMs = secs * 1000;
    }
}
