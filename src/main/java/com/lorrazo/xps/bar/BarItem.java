/*
 * Holds the icon, title, visibility, order and click handler of one bar entry; an entry starts
 * with order 0 and is visible.
 */
package com.lorrazo.xps.bar;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class BarItem {
    public BarItem() {
    }

    int order = 0;
    boolean visible = true;
    Drawable icon;
    CharSequence title;
    int titleResId;
    View.OnClickListener clickListener;
}
