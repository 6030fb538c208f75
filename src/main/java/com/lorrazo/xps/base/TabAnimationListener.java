/*
 * Restores a tab view after its animation: when the animation ends, the view receives the layout
 * parameters given at construction and its animation is cleared. Start and repeat events are
 * ignored.
 */
package com.lorrazo.xps.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 *标签动画的监听器<br>
 *动画结束时为视图设置布局参数并清除动画，然后重绘标签栏
 *
 */
final class TabAnimationListener implements Animation.AnimationListener {
	/**
	 * 所属的{@link BaseTabActivity}
	 */
	final BaseTabActivity host;
	/**
	 * 执行动画的视图
	 */
	final View view;
	/**
	 * 动画结束后应用的布局参数
	 */
	final ViewGroup.MarginLayoutParams params;
	
	
	TabAnimationListener(BaseTabActivity host, View view, ViewGroup.MarginLayoutParams params) {
		this.host = host;
		this.view = view;
		this.params = params;
	}
	
	@Override
	public final void onAnimationStart(Animation anim) {
	}

	@Override
	public final void onAnimationRepeat(Animation anim) {
	}

	@Override
	public final void onAnimationEnd(Animation anim) {
		// The host's tab widget is invalidated both before and after the view's parameters change
		// and its animation is cleared.
		host.getTabWidget().invalidate();
		view.setLayoutParams(params);
		view.clearAnimation();
		host.getTabWidget().invalidate();
	}
}
