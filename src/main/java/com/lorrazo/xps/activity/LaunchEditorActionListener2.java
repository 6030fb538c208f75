package com.lorrazo.xps.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.xps.R;

final class LaunchEditorActionListener2 implements TextView.OnEditorActionListener {
    final Launch launch;

    LaunchEditorActionListener2(Launch launch) {
        this.launch = launch;
    }

    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        if (2 == i || i == 0) {
            View view = launch.findViewById(R.id.submit_button);
            launch.clickListener.onClick(view);
        }
        return false;
    }
}
