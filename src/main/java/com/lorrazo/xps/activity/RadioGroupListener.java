/*
 * Makes the buttons inside a table act as one radio group: when one is checked, every other
 * checked button in the group is unchecked. The group is the list of buttons stored as the tag of
 * the nearest TableLayout ancestor.
 */
package com.lorrazo.xps.activity;

import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;

final class RadioGroupListener implements CompoundButton.OnCheckedChangeListener {
    
    final FormActivity activity;
    
    RadioGroupListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking a button fires this listener again with isChecked false, and this guard makes
        // those calls do nothing.
        if(isChecked) {
            ArrayList<CompoundButton> group = null;
            ViewParent parent = buttonView.getParent();
            // the enclosing TableLayout holds the buttons of the group as its tag
            while(parent != null) {
                if(parent instanceof TableLayout) {
                    group = (ArrayList<CompoundButton>)((TableLayout)parent).getTag();
                    break;
                }
                parent = parent.getParent();
            }
            // With no TableLayout ancestor, or a null tag, the group is null and no other button
            // changes.
            if(group != null) {
                Iterator<CompoundButton> it = group.iterator();
                while(it.hasNext()) {
                    CompoundButton bt = it.next();
                    if(bt.isChecked() && bt != buttonView) {
                        bt.setChecked(false);
                    }
                }
            }
        }
    }
}
