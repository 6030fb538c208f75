/*
 * Shows a channel's child channels as grouped sections in a ListView, with an optional header
 * banner and an ad view. onCreate builds the header from the "banner" view, picking the bar type
 * from the view's tag, and sets up the GroupBarCell adapter. onStart opens the channel data only
 * if it isn't open yet. dataDidFinish then rebuilds the adapter from each child channel and its
 * own children, and passes on to the base class.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.GroupBarCell;
import com.lorrazo.xps.bar.BaseBar;
import com.lorrazo.xps.bar.FocusBanner;
import com.lorrazo.xps.bar.SimpleHeaderBar;
import com.lorrazo.xps.base.BaseActivity;

import java.util.List;

/**
 * Implements AdListener so the created ad banner can be shown once loaded.
 */
public class GroupListActivity extends BaseActivity implements AdListener
{
    
    /** 列表view */
    protected ListView listView;
    
    /** 适配器 */
    protected GroupBarCell adapter;

    /**
     * Set only when the banner view's tag is FocusNewsBar or SimpleHeader, compared ignoring case;
     * otherwise it stays null and no header is added.
     */
    protected BaseBar    headerBar;
    
    private AdBanner adManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getImpl() != null)
        {
            setContentView(R.layout.activity_group_list);
            mImpl.initWindow();
            showNavbar();
            
            XPSChannel channel = (XPSChannel)getData(); 
            listView = (ListView)findViewById(R.id.list_view);
            listView.setOnItemClickListener(itemClickListener);
            
            View view = mImpl.createView("banner", listView);
            if (view != null)
            {
                String tagString = null;
                Object tag = view.getTag();
                if (tag != null)
                    tagString = tag.toString();
                
                if (tagString != null)
                {
                    if ("FocusNewsBar".equalsIgnoreCase(tagString))
                    {
                        headerBar = new FocusBanner();
                    }
                    else if ("SimpleHeader".equalsIgnoreCase(tagString))
                    {
                        headerBar = new SimpleHeaderBar();
                    }
                }
                
                if (headerBar != null)
                    headerBar.attach(getImpl(), view, listView);
                
                if (headerBar != null)
                {
                    headerBar.applySettings(channel.uiParams, channel.getSkin("HeaderViewProperty"));
                    
                    // A GONE header is attached to the bar but not added to the list. A
                    // SimpleHeaderBar binds the channel at once, while a FocusBanner binds the
                    // banner channel in dataDidFinish.
                    if (View.GONE != view.getVisibility())
                    {
                        listView.addHeaderView(view);
                        
                        if (headerBar instanceof SimpleHeaderBar)
                           headerBar.bindData(channel);
                    }
                }
            }
    
            XUiSkin skin = channel.getSkin();
            if (skin != null)
                skin = skin.getContainer("ListProperty");
    
            adapter = new GroupBarCell(this, channel.uiParams, skin);
            if (mImpl.isLayoutAvailable("cell"))
                adapter.setTemplate(channel.uiTemplate, "cell");   
            // The adapter gets one item type per child of the channel, counted when the adapter is
            // created.
            adapter.setItemTypeCount(channel.getChildCount());
            listView.setAdapter(adapter);  
            
            // A skinned list drops its dividers and may take a background from listBackground.
            if (skin != null)
            {
                listView.setDividerHeight(0);
                XUiSkin background = skin.getContainer("listBackground");
                if (background != null)
                    background.setBackground(listView);
            }
            
            if (adManager == null)
            {
                adManager = getImpl().createAdView(channel);
                if (adManager != null)
                    adManager.setListener((AdListener)this);
            }
        }
        
        
    }
    
    @Override  
    protected void onStart()     
    {        
        super.onStart();           
        // An already opened channel is not bound again here; only the first open loads data.
        if (!getData().isOpened())            
        {                    
            setUpdateIndicator(true);                 
            openData();            
        }        
    } 
    
    @Override    
    protected void onPause()    
    {        
        super.onPause();   
        if (adManager != null)
            adManager.dismiss();
        
    }
    
    @Override
    public void dataDidFinish(int error) 
    {
        XPSChannel channel = (XPSChannel)getData();
        if (headerBar instanceof FocusBanner)
            headerBar.bindData(channel.getBannerChannel());
        List<? extends IXData> childs = channel.getChilds();
        // Only XPSChannel children become groups, each with its own children; other entries are
        // skipped. An exception while adding is logged, and the list is still refreshed with
        // whatever was added.
        if (childs.size() <= 0)
        {
            adapter.clearData(false);
            adapter.notifyDataSetChanged();
        }
        else
        {
            try
            {
                adapter.clearData(false);
                
                for (IXData data : childs)
                {
                    if (data instanceof XPSChannel)
                    {
                        XPSChannel child = (XPSChannel)data;
                        adapter.addChannel(child, child.getChilds());
                    }
                }
            }
            catch (Exception e)
            {
                XLog.getLog().error("ComboListView showlist error: ", e);
            }
            adapter.notifyDataSetChanged();
        }
        
        // The base class runs last, after the adapter holds the new data.
        super.dataDidFinish(error);
    }    
    
    /** adpter点击监听事件 */
    AdapterView.OnItemClickListener itemClickListener = new GroupListItemClickListener(this);


    /**
     * Shows the loaded banner and clears adManager's listener, so this activity receives no
     * further load callbacks from it.
     */
    @Override
    public final void onAdLoaded(AdSource adSource)    
    {        
        ((AdBanner)adSource).show(this);   
        adManager.setListener(null);
    }
}
