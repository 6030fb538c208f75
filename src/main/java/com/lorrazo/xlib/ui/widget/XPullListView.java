package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Date;

/**
 * 可以拉动刷新的ListView控件<br>
 * 
 * 在ListView抬头部, 添加更新时间提示栏<br>
 * 调用XPullListView.createPullRefresh(), 并实现函数回调即开始拉动刷新动作
 * 
 * 
 * <pre>
 * 重用说明:
 * 	1. 在onCreate()调用createPullRefresh*()创建下拉抬头视图
 * 	2. 在onCreate()调用setOnRefreshListener()设置下拉动作处理事件
 * 	3. 拉动抬头栏, 刷新数据时, 可调用onRefreshComplete()完成刷新操作, 设置刷新时间
 * 	4. 其他可下拉刷新的ListView, GridView, LinearLayout可参考XPullListView将XPullRefresh做成类变量, 实现触控事件接口
 * </pre>
 */
public class XPullListView extends ListView
{
	/**
	 * 构造XPullListView
	 * 
	 * @param context 至少带一个参数为context的函数（必须指定）
	 */
	public XPullListView(Context context)
	{
		super(context);
	}
	
	/**
	 * 构造XPullListView（xml中的控件添加）
	 * 
	 * @param context 
	 * @param attrs  布局属性
	 */
	public XPullListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * 构造XPullListView（xml中的控件添加, 并支持指定风格）
	 * 
	 * @param context 
	 * @param attrs	布局属性
	 * @param defStyle 默认风格
	 */
	public XPullListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * 返回拉动抬头栏的风格类
	 * 
	 * @return 抬头栏风格类XPullHeader
	 * @see XPullHeader
	 */
	public XPullHeader getHeader()
	{
		return this.header;
	}
	
	/**
	 * 创建拉动刷新功能, 将刷新的抬头栏作为第一个子视图添加到ListView
	 */
	public void createPullRefresh() {
		this.header = new XPullHeader();
		this.addHeaderView(this.header.create(this.getContext()));
		this.header.setState(XPullHeader.DONE);

		this.refresh = new XPullRefresh(this, this.header);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (this.refresh != null && this.refresh.onTouchEvent(event)) {
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * 设置拉动事件监听处理回调
	 * @param listener 拉动事件监听
	 */
	public void setOnRefreshListener(XPullRefresh.OnRefreshListener listener) {
		this.refresh.setOnRefreshListener(listener);
	}


	/**
	 * 设置上次刷新时间
	 * @param lastDate
	 * @see XPullHeader
	 */
	public void setLastDate(Date lastDate) {
		this.header.setLastDate(lastDate);
	}
	
	/**
	 * 完成刷新操作, 将刷新栏回缩到复位位置
	 * @param date 完成时间, 可以输入null值
	 * @see XPullHeader
	 */
	public void onRefreshComplete(Date date)
	{
		if (null == date) {
			date = new Date();
		}
		this.header.onRefreshComplete(date);
	}

	// 私有变量
	private XPullRefresh refresh;
	private XPullHeader header;
}
