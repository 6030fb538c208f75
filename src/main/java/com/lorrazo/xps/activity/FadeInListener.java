/*
 * Animation callbacks that show the reader's controls: the seek bar is made visible as the fade-in
 * starts, so the animation plays on it, and the page label only after the animation ends.
 */
package com.lorrazo.xps.activity;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

final class FadeInListener implements Animation.AnimationListener {
    final PdfReader reader;

    FadeInListener(PdfReader reader) {
        this.reader = reader;
    }

    public final void onAnimationEnd(Animation animation) {
        reader.pageLabel.setVisibility(RelativeLayout.VISIBLE);
    }

    public final void onAnimationRepeat(Animation animation) {}

    public final void onAnimationStart(Animation animation) {
        reader.seekBar.setVisibility(RelativeLayout.VISIBLE);
    }

}
