/*
 * Counterpart of the fade-in callbacks: the page label is hidden as soon as the fade-out starts,
 * while the seek bar stays visible until the animation ends so the fade can play on it.
 */
package com.lorrazo.xps.activity;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

final class FadeOutListener implements Animation.AnimationListener {
    final PdfReader reader;

    FadeOutListener(PdfReader reader) {
        this.reader = reader;
    }

    public final void onAnimationEnd(Animation animation) {
        reader.seekBar.setVisibility(RelativeLayout.INVISIBLE);
    }

    public final void onAnimationRepeat(Animation animation) {}

    public final void onAnimationStart(Animation animation) {
        reader.pageLabel.setVisibility(RelativeLayout.INVISIBLE);
    }

}
