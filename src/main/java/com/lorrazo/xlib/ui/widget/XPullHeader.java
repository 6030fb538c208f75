/*
 * Builds and drives the header of a pull-to-refresh view. create inflates the layout, keeps its
 * child views, measures it once and builds the two arrow rotations, and it must run before any
 * other method because they all use those fields. The header is hidden by a negative top padding
 * equal to its measured height, and pull and checkPull turn a drag distance into that padding.
 * setState switches the visible children, the arrow animation and the title text among the four
 * state codes and then records the new state, so the arrow rotation chosen for PULL_TO_REFRESH
 * depends on the state before the call.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;

import java.util.Date;

/**
 * 可下拉刷新的抬头View<br><br>
 * 
 */
public class XPullHeader
{
	/**
	 * State codes kept in state and passed to setState; a new header starts in DONE.
	 */
	public static final int DONE = 4;
	public static final int PULL_TO_REFRESH = 2;
	public static final int REFRESHING = 3;
	public static final int RELEASE_TO_REFRESH = 1;

	public XPullHeader()
	{
	}

	/**
	 * 创建抬头导航栏绘制资源
	 * @param context
	 * @return
	 */
	public View create(Context context)
	{
		if (null == context) {
			return new View(context);
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(Res.layout.pull_refresh, null);

		arrowView = (ImageView) rootView.findViewById(Res.id.ivArrow);
		progressBar = (ProgressBar) rootView.findViewById(Res.id.pbLoading);
		titleView = (TextView) rootView.findViewById(Res.id.tvTitle);
		dateView = (TextView) rootView.findViewById(Res.id.tvDate);

		
		// The layout's initial date text becomes the String.format pattern used by setLastDate,
		// and the view stays empty until a date is set.
		dateFormat = dateView.getText().toString();
		dateView.setText(null);

		// Measuring before the view is attached lets getHeight read a measured height before any
		// layout pass.
		measureRootView();

		initAnimations();

		return rootView;
	}

	public View getView()
	{
		return this.rootView;
	}


	/**
	 * 抬头栏高度
	 * @return
	 */
	public int getHeight()
	{
		// The height is read once and cached; a measured height of 0 is not kept, so it is read
		// again on the next call.
		if (0 == this.cachedHeight) {
			this.cachedHeight = this.rootView.getMeasuredHeight();
		}

		return this.cachedHeight;
	}

	/**
	 * 抬头栏宽度
	 * @return
	 */
	public int getWidth()
	{
		if (0 == this.cachedWidth) {
			this.cachedWidth = this.rootView.getMeasuredWidth();
		}

		return this.cachedWidth;
	}


	
	/**
	 * 下拉刷新的响应, 拉动抬头栏span像素值
	 * @param span
	 * @param invalid
	 */
	public void pull(int span, boolean invalid)
	{
		// Padding starts at minus the header height (fully hidden) and rises by span pixels; for
		// example, height 80 and span 30 give -50, span 80 gives 0 (fully shown), and a span of 0
		// or less keeps -80.
		int paddingTop = this.getHeight() * -1;
		if (span > 0) {
			float times = 1.0f;
			paddingTop += (int) (span / times);
		}

		// Padding is only set when it changes, so repeated moves with the same span do not
		// relayout or redraw.
		if (this.rootView.getPaddingTop() != paddingTop) {
			this.rootView.setPadding(0, paddingTop, 0, 0);
			if (invalid) {
				this.rootView.invalidate();
				if (this.rootView.getParent() != null) {
					((View) this.rootView.getParent()).invalidate();
				}
			}
		}
	}
	
	/**
	 * 检测拉动的距离是否足够刷新
	 * @param span
	 * @return 1足够刷新, 0不够刷新, -1拉回到复位位置
	 */
	public int checkPull(int span)
	{
		int paddingTop = this.getHeight() * -1;
		if (span > 0) {
			float times = 1.0f;
			paddingTop += (int) (span / times);
		}
		// Adds the header's current top within its parent; for example, with height 80 and top 0,
		// span 100 gives 20 and returns 1, span 40 gives -40 and returns 0, and span 0 gives -80
		// and returns -1.
		paddingTop += this.rootView.getTop();
		if (paddingTop >= 0) {
			return 1;
		}
		else if (paddingTop <= -this.getHeight()) {
			return -1;
		}
		return 0;
	}
	

	/**
	 * 设置抬头栏更新时间
	 * @param date
	 */
	public void setLastDate(Date date)
	{
		String v = null;
		// A missing or empty pattern from the layout falls back to a default with one %s slot.
		if (this.dateFormat == null || this.dateFormat.length() <= 0) {
			this.dateFormat = "Last: %s";
		}

		// date is dereferenced here, so it must be non-null.
		v = date.toLocaleString();

		this.dateView.setText(String.format(this.dateFormat, new Object[] { v }));
	}

	/**
	 * 完成刷新时设置最后更新时间
	 * @param date
	 */
	public void onRefreshComplete(Date date)
	{
		// A null date keeps the date already shown; the state still goes to DONE, which hides the
		// header again.
		if (date != null) {
			this.setLastDate(date);
		}

		setState(DONE);
		this.rootView.invalidate();
	}

	/**
	 * 返回当前刷新结点的状态
	 * @return
	 */
	public int getState()
	{
		return this.state;
	}

	/**
	 * 设置当前刷新状态
	 * @param state
	 */
	public void setState(int state)
	{
		// An unknown code changes no view but is still stored as state below.
		switch (state) {
		case RELEASE_TO_REFRESH:
			this.arrowView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
			this.titleView.setVisibility(View.VISIBLE);
			this.dateView.setVisibility(View.VISIBLE);

			this.arrowView.clearAnimation();
			// The arrow turns to -180 degrees and fillAfter keeps it there while a release would
			// start a refresh.
			this.arrowView.startAnimation(this.pullAnimation);

			this.titleView.setText(Res.string.text_pull_refresh_release);
			break;

		case PULL_TO_REFRESH:
			this.progressBar.setVisibility(View.GONE);
			this.titleView.setVisibility(View.VISIBLE);
			this.dateView.setVisibility(View.VISIBLE);
			this.arrowView.setVisibility(View.VISIBLE);

			// The arrow turns back only when the previous state was RELEASE_TO_REFRESH, so a
			// repeated PULL_TO_REFRESH does not replay the rotation.
			if (RELEASE_TO_REFRESH == this.state) {
				this.arrowView.clearAnimation();
				this.arrowView.startAnimation(this.refreshAnimation);
			}

			this.titleView.setText(Res.string.text_pull_refresh);
			break;

		case REFRESHING:
			// Zero top padding shows the whole header while refreshing, whatever the drag distance
			// was.
			this.rootView.setPadding(0, 0, 0, 0);

			this.progressBar.setVisibility(View.VISIBLE);
			this.arrowView.clearAnimation();
			this.arrowView.setVisibility(View.GONE);
			this.dateView.setVisibility(View.VISIBLE);

			this.titleView.setText(Res.string.text_pull_refreshing);
			break;

		case DONE:
			this.progressBar.setVisibility(View.GONE);
			this.arrowView.clearAnimation();
			this.dateView.setVisibility(View.VISIBLE);

			this.titleView.setText(Res.string.text_pull_refresh);

			// Sets the padding back to minus the height, hiding the header and redrawing it and
			// its parent.
			this.pull(0, true);
			break;

		default:
			break;
		}

		// Stored after the switch so the PULL_TO_REFRESH case can still see the previous state.
		this.state = state;
	}

	public void setSkin(XUiSkin skin)
	{
		if (skin != null) {
			if (skin.hasAttribute("pullViewBackgroundColor")) {
				this.rootView.setBackgroundColor(skin.getColor("pullViewBackgroundColor"));
			}
			if (skin.hasAttribute("pullViewBackgroundColor")) {
				this.rootView.setBackgroundColor(skin.getColor("pullViewBackgroundColor"));
			}

			// One title color is applied to both text views.
			if (skin.hasAttribute("pullViewTitleColor")) {
				int color = skin.getColor("pullViewTitleColor");
				this.titleView.setTextColor(color);
				this.dateView.setTextColor(color);
			}
			skin.setFontShadow(this.titleView, "pullViewTitle");
			skin.setFontShadow(this.dateView, "pullViewTitle");
		}
	}

	// 私有变量
	private ImageView arrowView;
	private RotateAnimation pullAnimation;
	private RotateAnimation refreshAnimation;
	private TextView dateView;
	private ProgressBar progressBar;
	private TextView titleView;

	
	/**
	 * Null until create runs.
	 */
	View rootView = null;

	/**
	 * Zero means not measured yet; see getHeight and getWidth.
	 */
	private int cachedHeight = 0;
	private int cachedWidth = 0;
	/**
	 * Starting in DONE means the first PULL_TO_REFRESH does not run the return rotation.
	 */
	private int state = DONE;

	private String dateFormat = null;


	// 私有方法
	private void initAnimations()
	{
		// 向下旋转
		pullAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// Both rotations pivot on the arrow's centre, run for 250 ms at constant speed and keep
		// their end angle.
		pullAnimation.setInterpolator(new LinearInterpolator());
		pullAnimation.setDuration(250);
		pullAnimation.setFillAfter(true);

		// 向上旋转
		refreshAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshAnimation.setDuration(250);
		refreshAnimation.setFillAfter(true);
	}

	private void measureRootView()
	{
		ViewGroup.LayoutParams lp = this.rootView.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A spec of 0 is UNSPECIFIED with size 0, so a fixed width is measured exactly, while
		// FILL_PARENT or WRAP_CONTENT leaves the width free.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		// Only a fixed positive height is measured exactly; a height of 0 or the negative match or
		// wrap constants let the content choose its height.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		}
		else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}

		this.rootView.measure(childWidthSpec, childHeightSpec);
	}
}
