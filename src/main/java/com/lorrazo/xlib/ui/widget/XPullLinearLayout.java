/*
 * Vertical LinearLayout that passes its touch events to an XPullRefresh object and hosts an
 * XPullHeader as one of its children. init runs from both constructors, sets the orientation and
 * creates the XPullRefresh. createPullRefresh or createPullRefreshIn then inserts the header,
 * hides it and links both the header and this layout to the XPullRefresh. header stays null until
 * one of those two methods runs, so getHeader, setLastDate and onRefreshComplete rely on that
 * order.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Date;

/**
 * 可以拉动刷新的抬头View<br><br>
 * 
 * Layout将拉动刷新逻辑分解了出来，只管理内容区域的布局和基础操作事件监听
 * 拉动刷新事件有XPullRefresh/XPullHeader处理
 * 
 * <pre>
 * 重用说明:
 * 	1. 在onCreate()调用createPullRefresh()创建下拉抬头视图
 * 	2. 在onCreate()调用setOnRefreshListener()设置下拉动作处理事件
 * 	3. 拉动抬头栏, 刷新数据时, 可调用onRefreshComplete()完成刷新操作, 设置刷新时间
 * 	4. 其他可下拉刷新的ListView, GridView, LinearLayout可参考XPullListView将XPullRefresh对象做成成员变量, 实现触控事件接口
 * </pre>
 */
public class XPullLinearLayout extends LinearLayout
{
	/**
	 * 构造XPullLinearLayout（xml中的控件添加）
	 * 
	 * @param context 父布局Context
	 * @param attrs  布局属性
	 */
	public XPullLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}
	
	/**
	 * 构造XPullLinearLayout
	 * 
	 * @param context 父布局Context
	 */
	public XPullLinearLayout(Context context)
	{
		super(context);
		this.init();
	}

	/**
	 * 返回下拉刷新的抬头栏接口
	 * 
	 * @return 抬头栏接口
	 * @see XPullHeader
	 */
	public XPullHeader getHeader()
	{
		return this.header;
	}

	/**
	 * 创建下拉刷新功能，将刷新的抬头栏作为第一个子视图添加到Layout(index=0)
	 */
	public void createPullRefresh()
	{
		this.addHeader(this.getContext(), 0);
	}

	/**
	 * 创建下拉刷新功能，将刷新的抬头栏作为指定子视图索引addIndex添加到Layout
	 * @param addIndex
	 */
	public void createPullRefreshIn(int addIndex)
	{
		this.addHeader(this.getContext(), addIndex);
	}

	/**
	 * 设置拉动事件监听
	 * @param listener
	 */
	public void setOnRefreshListener(XPullRefresh.OnRefreshListener listener)
	{
		// The XPullRefresh is created in init, so the listener can be set before the header is
		// added.
		this.refresh.setOnRefreshListener(listener);
	}


	/**
	 * 设置上次刷新时间
	 * @param lastDate
	 * @see XPullHeader
	 */
	public void setLastDate(Date lastDate)
	{
		this.header.setLastDate(lastDate);
	}
	
	/**
	 * 完成刷新操作, 将刷新栏回缩到复位位置
	 * @param date 完成时间, 可以输入null值
	 */
	public void onRefreshComplete(Date date)
	{
		// Unlike XPullHeader.onRefreshComplete, a null date is replaced by the current time, so a
		// date is always set here.
		if (null == date) {
			date = new Date();
		}
		this.header.setLastDate(date);

		// DONE resets the header padding and hides the header again.
		this.header.setState(XPullHeader.DONE);
		this.invalidate();
	}
	

	// 私有变量
	private XPullRefresh refresh;
	private XPullHeader header;

	// 私有方法
	private void init()
	{
		this.setOrientation(LinearLayout.VERTICAL);
		this.refresh = new XPullRefresh();
	}

	private void addHeader(Context context, int addIndex)
	{
		this.header = new XPullHeader();
		// create inflates and measures the header before it is inserted, so pull can use its
		// height.
		this.addView(this.header.create(context), addIndex);
		// Hides the header through negative padding without a redraw; setState(DONE) then sets the
		// idle views and text.
		this.header.pull(0, false);
		this.header.setState(XPullHeader.DONE);

		this.refresh.setHeader(this.header);
		this.refresh.setContentView(this);
	}

	/**
	 * 触屏按下事件
	 * @return 是否已处理
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// XPullRefresh alone decides whether to intercept, without the LinearLayout default.
		return this.refresh.onInterceptTouchEvent(ev);
	}
	
	/**
	 * 触屏事件
	 * @return 是否已处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Events that XPullRefresh does not consume go to the standard LinearLayout handling.
		if (this.refresh.onTouchEvent(event)) {
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		int count = this.getChildCount();
		// With exactly two children, the second child follows the layout's height when it is
		// MATCH_PARENT or equal to the old height; for example, a change from 800 to 600 resizes
		// an 800-high child to 600.
		if (2 == count) {
			View v = this.getChildAt(1);
			android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) v.getLayoutParams();
			if (LayoutParams.MATCH_PARENT == lp.height || lp.height == oldh) {
				lp.height = h;
				v.setLayoutParams(lp);
			}
		}
	}

}
