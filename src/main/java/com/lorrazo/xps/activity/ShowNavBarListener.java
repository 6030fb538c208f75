/*
 * On click, shows the reader's nav bar titled with the reader's title. It hides the title
 * container and the share icon, and sets the nav bar's right button to navBarIcon with null as its
 * first argument.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.R;

final class ShowNavBarListener implements View.OnClickListener {

    final PdfReader reader;

    ShowNavBarListener(PdfReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onClick(View v) {
        this.reader.getNavBar().setBarVisibility(View.VISIBLE);
        this.reader.getNavBar().setTitle(this.reader.getTitle());
        this.reader.titleContainer.setVisibility(View.GONE);
        this.reader.shareImageView.setVisibility(View.GONE);
        this.reader.getNavBar().setRightButton(null,R.drawable.navBarIcon);
    }
}
