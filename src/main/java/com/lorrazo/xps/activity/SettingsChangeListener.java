/*
 * Handles taps on the reader settings option buttons. The parent's tag names the group (size,
 * color or background), the tapped button's position sets that group's index on the activity, and
 * the group's buttons are then refreshed. All three indices are saved to preferences.
 */
package com.lorrazo.xps.activity;

import android.content.SharedPreferences;
import android.view.View;

import com.lorrazo.xps.R;

final class SettingsChangeListener implements View.OnClickListener {
    
    final BookSettingActivity activity;
    
    SettingsChangeListener(BookSettingActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        
        View parent = (View)v.getParent();
        Object tag = parent.getTag();
        
        int[] ids = {R.id.optionFirst, R.id.optionSecond, R.id.optionThird, R.id.optionFourth};
        if("size".equals(tag)) {
            // Only the first three ids count for size, so a tap on the fourth button leaves
            // sizeIndex unchanged; any unmatched id keeps the previous index.
            int length = 3;
            for(int i = 0; i < length; i++) {
                if(id == ids[i]) {
                    activity.sizeIndex = i;
                    break;
                }
            }
            activity.updateSizeButtons(parent, ids, activity.sizeIndex);
        }
        else if("color".equals(tag)) {
            int length = 4;
            for(int i = 0; i < length; i++) {
                if(id == ids[i]) {
                    activity.colorIndex = i;
                    break;
                }
            }
            activity.updateColorButtons(parent, ids, activity.colorIndex);
        }
        else if("bg".equals(tag)) {
            int length = 4;
            for(int i = 0; i < length; i++) {
                if(id == ids[i]) {
                    activity.bgIndex = i;
                    break;
                }
            }
            activity.updateBgButtons(parent, ids, activity.bgIndex);
        }
        
        // All three values are written on every tap, even when the tag matched no group. For
        // example, tapping optionSecond in the color group saves text_color as 1.
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putInt("text_size", activity.sizeIndex);
        editor.putInt("text_color", activity.colorIndex);
        editor.putInt("bg", activity.bgIndex);
        editor.commit();
    }
}
