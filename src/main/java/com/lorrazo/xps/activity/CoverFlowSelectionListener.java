/*
 * Fills the cover flow's text views when an item is selected: the selected entry's title is always
 * set, and for channel entries their summary as well.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xps.R;

final class CoverFlowSelectionListener implements AdapterView.OnItemSelectedListener {
    
    final CoverFlowActivity activity;
    
    CoverFlowSelectionListener(CoverFlowActivity a) {
        activity = a;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A null list or a position outside 0 to size-1 is ignored, and both views keep their
        // current text.
        if(activity.items != null && position >= 0 && position < activity.items.size()) {
            XPSData data = (XPSData)activity.items.get(position);
            
            TextView txtView = (TextView)activity.findViewById(R.id.aS);
            if(txtView != null) {
                txtView.setText(data.getTitle());
            }
            // The same variable is reused for the second view; for entries of any other type its
            // text is left as it was.
            txtView = (TextView)activity.findViewById(R.id.aR);
            // data type 1 is a channel
            if(txtView != null && 1 == data.getDataTypeId()) {
                txtView.setText(((XPSChannel)data).summary);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterview) {
        
    }
}
