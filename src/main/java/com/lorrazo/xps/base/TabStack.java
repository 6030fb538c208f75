/*
 * Keeps a per-tab navigation stack: each entry stores the title and Intent of an activity that was
 * pushed, and the tab's content Intent follows the top entry. launchIntent starts a child activity
 * inside the owning ActivityGroup and shows its window in the tab content area. pop destroys the
 * top activity and restarts the one beneath it. Child activities are identified by the tab tag
 * plus a stack index. Stacks can be nested through parent and position, which isRootTab and
 * getRootActivityGroup walk upward.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.lorrazo.xps.activity.TopTabActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分标签导航堆栈
 * <p>
 * 注意：不要出现并发操作，实现时已忽略多线程操作时的安全性。
 */
public final class TabStack implements Serializable {
	private TabHost.TabSpec tabSpec;
	private ActivityGroup activityGroup = null;
	private String tag;
	/**
	 * Stays -1 until setPosition is called, and isRootTab treats any nonzero value as "not root".
	 */
	private int position = -1;	//当前在父导航中的位置。位置为0，表示还在根部
	private TabStack parent;
	
	/**
	 * Ordered bottom to top; the last element is the entry currently shown.
	 */
	private ArrayList<TabStackEntry> entries;
	
	/**
	 * 构造主导航堆栈。要有TabSpec和包含Activity
	 */
	public TabStack(TabHost.TabSpec tabSpec, ActivityGroup activityGroup) {
		this.tabSpec = tabSpec;
		this.tag = tabSpec.getTag();
		this.activityGroup = activityGroup;		
		entries = new ArrayList<TabStackEntry>(4);
	}
	
	public final void setPosition(int p){
		this.position = p;
	}
	
	public final boolean isRootTab(){
		TabStack p = this;
		// Climbs while every level reports position 0 and returns true only on reaching a stack
		// with no parent. The default -1, or any nonzero position along the chain, gives false.
		while(p.position == 0){
			if(null == p.parent)
				return true;
			
			p = p.parent;
		}
		return false;
	}
	
	public final void setParent(TabStack p){
		this.parent = p;
	}

	/**
	 * 获取当前堆栈的大小
	 */
	public final int getStackSize() {
		return entries.size();
	}
	
	/**
	 * 入栈，压入activity，和当时的Intent
	 * */
	public final void push(Activity v) {
		// Snapshots the activity's title and launch Intent, so setTopTitle later changes only the
		// stored copy of the title.
		String barTitle = v.getTitle().toString();
		Intent intent = v.getIntent();

		TabStackEntry ent = new TabStackEntry(this);
		ent.title = barTitle;
		ent.intent = intent;
		
		entries.add(ent);
		
		if (tabSpec != null) {
			Intent itx = v.getIntent();
			// Clears FLAG_ACTIVITY_CLEAR_TOP on the Intent itself before it becomes the tab
			// content, so the flag is also gone from the activity's own Intent object.
			itx.setFlags(itx.getFlags() & (~Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabSpec.setContent(itx);
		}
	}
	
	public final void setTopTitle(String barTitle){
		if(entries.size() > 0){
			entries.get(entries.size() - 1).title = barTitle;
		}
	}
	
	/**
	 * 获取栈中上一个activity的标题。
	 */
	public final String getPreviousTitle(){
		int idx = entries.size() - 2;
		if(idx >= 0 && idx < entries.size())
			return entries.get(idx).title;
		else
			return null;
	}
	
	/**
	 * 获取栈中最后一个Intent
	 */
	public final Intent getTopIntent(){
		int idx = entries.size() - 1;
		if(idx >= 0 && idx < entries.size())
			return entries.get(idx).intent;
		else
			return null;
	}
	
	public final ActivityGroup getActivityGroup(){
		return activityGroup;
	}
	
	/**
	 * Follows parent links to the outermost stack and returns that stack's group, or this stack's
	 * own group when there is no parent.
	 */
	public final ActivityGroup getRootActivityGroup(){
		ActivityGroup a = activityGroup;
		TabStack pr = parent;
		while(null != pr){
			a = pr.activityGroup;
			pr = pr.parent;
		}
		return a;
	}
	
	/**
	 * 出栈上一个activity。
	 * 从显示出来的view中移除，同时调用LocalActivityManager的方法，终止该Activity的运行
	 */
	public final void pop() {
		int pos = this.entries.size();

		if (pos > 0) {
			// The tab content is then re-pointed at the new top entry (old index pos - 2), with
			// CLEAR_TOP removed in the same way as in push.
			entries.remove(pos - 1);
			if(tabSpec != null && pos > 1){
				//更改下一个view(隐藏)到堆栈中				
				Intent itx = entries.get(pos - 2).intent;
				itx.setFlags(itx.getFlags() & (~Intent.FLAG_ACTIVITY_CLEAR_TOP));
				tabSpec.setContent(itx);
			}
		}
		
		Activity current = this.activityGroup.getCurrentActivity();
		if(current instanceof BaseActivity){
			((BaseActivity)current).mImpl.clearDataHash();
		}
		
		// After the removal the size equals the popped entry's old index. For example, with 3
		// entries the pop destroys tag+"2" and then restarts tag+"1". The steps from here run even
		// when the stack was already empty.
		String activityTag = tag + this.entries.size();
		
		this.activityGroup.getLocalActivityManager().destroyActivity(activityTag, true);
		
		Intent intent = getTopIntent();
		String vtag = tag;
		// When one entry remains, the bare tag is used with no index suffix.
		if(this.entries.size() > 1){
			vtag += (this.entries.size() - 1);
		}
		Window v = this.activityGroup.getLocalActivityManager().startActivity(vtag, intent);
		View decorView = v.getDecorView();
		// The restarted window replaces everything in the tab content frame. Without that frame,
		// it becomes the whole content of the group.
		FrameLayout content = (FrameLayout) this.activityGroup.findViewById(android.R.id.tabcontent);
		if (content != null) {
			content.removeAllViews();
			decorView.setFocusable(true);
			content.addView(decorView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			
			this.activityGroup.getWindow().getDecorView().invalidate();
		} else {
			// 假设直接调用activityGroup
			this.activityGroup.setContentView(decorView);
		}
	}
	
	/**
	 * 打开下一个activity，并同时入栈
	 */
	public final void launchIntent(Intent intent) {
		// Under the top-level tab activity this is a normal start with no local window. The
		// "x_parent_navbar" extra is dropped first, and this stack is not attached.
		if(activityGroup instanceof TopTabActivity){
			intent.removeExtra("x_parent_navbar");
			activityGroup.startActivity(intent);
		}
		else{
			// 必须要在LocalActivityManager.startActivity()之前调用，才能
			// 在onResume中收到
			intent.putExtra("x_navpath", this);
			// The tag suffix is the current size, so with 2 entries the new activity runs as
			// tag+"2". This is the same tag pop destroys once that entry has been pushed and
			// popped again.
			String activityTag = tag + this.entries.size();
			
			Window v = this.activityGroup.getLocalActivityManager().startActivity(activityTag, intent);
			View decorView = v.getDecorView();
			FrameLayout content = (FrameLayout) this.activityGroup.findViewById(android.R.id.tabcontent);
			if (content != null) {
				content.removeAllViews();
				decorView.setFocusable(true);
				content.addView(decorView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				
				this.activityGroup.getWindow().getDecorView().invalidate();
			} else {
				// 假设直接调用activityGroup
				this.activityGroup.setContentView(decorView);
			}
		}
	}
}
