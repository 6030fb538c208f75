/*
 * Copies a checkbox's state onto the tag of its parent view. When the button's tag holds a list of
 * items, the parent gets item 1's Value if checked and item 0's if not; otherwise the parent gets
 * the plain Boolean.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.CompoundButton;

import com.lorrazo.xlib.data.XItem;

import java.util.List;

final class FormCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final FormActivity activity;
    
    FormCheckChangeListener(FormActivity a) {
        this.activity = a;
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        View v = (View)buttonView.getParent();
        if (buttonView.getTag() != null) {
            @SuppressWarnings("unchecked")
            List<XItem> itms = (List<XItem>)buttonView.getTag();
            v.setTag(itms.get(isChecked ? 1 : 0).Value);
        }
        else
            v.setTag(isChecked);
    }
}
