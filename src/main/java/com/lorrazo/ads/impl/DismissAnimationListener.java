/*
 * Links an Animation to an AdDialog: when the animation ends it calls dismissNow, so a closing
 * animation can play out before the dialog goes away. Start and repeat events are ignored.
 */
package com.lorrazo.ads.impl;

import android.view.animation.Animation;

/**
 * 对话框关闭动画结束后关闭对话框.
 */
final class DismissAnimationListener implements Animation.AnimationListener {
	final AdDialog dialog;

	DismissAnimationListener(AdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		dialog.dismissNow();
	}
}
