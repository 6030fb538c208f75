/*
 * Opens the tapped cover-flow item: the activity's data is cast to a channel, and the clicked
 * position picks the child that XPSDataIntent builds an intent for.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;

final class CoverFlowClickListener implements AdapterView.OnItemClickListener {
    
    final CoverFlowActivity activity;
    
    CoverFlowClickListener(CoverFlowActivity a) {
        activity = a;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        XPSChannel channel = (XPSChannel)activity.getData();
        XPSDataIntent intent = XPSDataIntent.fromChild(activity, channel, position);
        // fromChild can return null, and then the click does nothing.
        if(intent != null) {
            intent.launch(activity);
        }
    }
}
