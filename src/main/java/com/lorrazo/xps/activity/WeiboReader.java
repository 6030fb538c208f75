/*
 * Shows one post from a channel, picked by the "x_index" extra, with an account header, the status
 * text, media icons and a list of either comments or forwards below. onCreate binds the header
 * from data already in memory, and onStart opens the post with this activity as listener and data
 * processor. processData fetches the counts once and the list for the selected tab through a
 * ShareService and keeps them in fields; dataDidFinish then copies them into the views. Refresh
 * clears those fields before reopening, so the next pass fetches everything again, and onStop
 * closes the post.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.share.ShareActivity;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareService;
import com.lorrazo.share.model.ShareData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ArticleListAdapter;
import com.lorrazo.xps.adapter.XpsDataBind;
import com.lorrazo.xps.support.LinkSpan;
import com.lorrazo.xps.support.UiHelper;

import java.util.List;

public class WeiboReader extends BaseReader implements IXDataProcess {
    /**
     * The list header detached from the layout in onCreate; every later lookup of the account,
     * status, media and tab views goes through it, so it must be set before bindMedia,
     * resizeTabIndicator or dataDidFinish run.
     */
    View headerView = null;
    ArticleListAdapter adapter;
    /**
     * Lists fetched in processData, one per tab; null means not fetched yet or a zero count, and
     * refresh resets both to null.
     */
    List<IXData> forwardList = null, commentList = null;
    /**
     * Holds the resource id of the active tab button (R.id.comment or R.id.forward), not a
     * position; processData and dataDidFinish compare against it to pick a list.
     */
    int selectedTab = 0;
    /**
     * True once counts were fetched, or once no share service exists, so processData asks for
     * counts at most once per load; onCreate and refresh clear it.
     */
    boolean countsLoaded = false;
    /**
     * One listener shared by the forward and comment buttons, given this activity.
     */
    View.OnClickListener clickListener = new WeiboReaderClickListener(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an implementation from the base class no content view is set and all binding is
        // skipped.
        if (super.getImpl() == null) {
            return; // error
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.weibo_reader);
        
        showNavbar();
        
        this.getNavBar().setTabListener(null);

        ListView lv = (ListView)findViewById(R.id.list);
        // The header is taken out of its parent and re-added as a ListView header so it scrolls
        // with the items; -1 makes it fill the list width and -2 wraps its height.
        View v = findViewById(R.id.header);
        if (v != null) {
            ((ViewGroup)v.getParent()).removeViewInLayout(v);
            v.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            lv.addHeaderView(v);
            headerView = v;            
        }
        
        // The adapter starts with no items; dataDidFinish supplies the comment or forward list
        // later.
        adapter = new ArticleListAdapter(this, null, null, lv);
        adapter.setItemLayout(R.layout.weibo_list_item);
        
        lv.setAdapter(adapter);
        
        this.initToolbar(new XUiSkin(null));
        
        XPSChannel data = (XPSChannel)this.getData();        
        // An index outside the channel's children skips all header binding below.
        currentIndex = getIntent().getExtras().getInt("x_index");
        if (currentIndex >= 0 && currentIndex < data.getChilds().size()) {
            countsLoaded = false;
            currentData = (XPSData)data.getChilds().get(currentIndex);
            currentData.setDataProcess(this);
            
            XPSChannel channel = (XPSChannel)this.getData();
            XpsDataBind db = new XpsDataBind();
            // bind the account data
            View view = headerView.findViewById(R.id.account);
            db.setIconShowMode(3);
            // The account avatar and name come from the channel's innerProps loaded into a
            // ShareData, not from the post.
            ShareData ad = new ShareData();
            ad.loadProps(channel.innerProps);
            db.setData(ad);
            db.bindTo((ImageView)view.findViewById(R.id.icon));
            db.bindTo((TextView)view.findViewById(R.id.title));
            
            if (currentData != null) {
                view = headerView.findViewById(R.id.status);
                db.setData(currentData);
                TextView tv;
                tv = (TextView)view.findViewById(R.id.title);
                db.bindTo(tv);
                LinkSpan.applyLinkSpans(tv);
                db.bindTo((TextView)view.findViewById(R.id.date));
                tv = (TextView)view.findViewById(R.id.source);
                XAttributeSet ps = currentData.extProps;
                // The source view is optional in the layout; the forward and comment buttons are
                // not checked for null.
                if (tv != null)
                    tv.setText(ps.getString("source"));
                // Each button label is the string resource followed by the count from extProps, so
                // a label L with forward_count 12 shows L12; dataDidFinish rebuilds both labels
                // the same way.
                tv = (Button)view.findViewById(R.id.forward);
                tv.setText(R.string.forward_label);
                tv.setText(tv.getText().toString() + ps.getInt("forward_count"));
                tv.setOnClickListener(clickListener);
                tv = (Button)view.findViewById(R.id.comment);
                tv.setText(R.string.comment_label);
                tv.setText(tv.getText().toString() + ps.getInt("comment_count"));
                tv.setOnClickListener(clickListener);
                
                // The comment tab starts selected, so the first processData pass fetches comments
                // and the indicator gets the comment width.
                selectedTab = R.id.comment;
                this.resizeTabIndicator(selectedTab);
                
                // show the summary
                View sv = headerView.findViewById(R.id.summary);
                if (sv != null) {
                    // The cast assumes the child is an XPSArticle; a null or empty summary hides
                    // the summary block.
                    String summary = ((XPSArticle)currentData).summary;
                    if (summary != null && summary.length() > 0) {
                        sv.setVisibility(View.VISIBLE);
                        TextView stv = (TextView)sv.findViewById(R.id.summary_text);
                        stv.setText(summary);
                        LinkSpan.applyLinkSpans(stv);
                    }
                    else
                        sv.setVisibility(View.GONE);
                    
                    // Media icons are bound here only when the layout has a summary view, with
                    // initIcon true; dataDidFinish binds them again with false.
                    this.bindMedia(db, true);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        if (this.currentData != null) {
            // The update indicator is shown before the post is opened with this activity as
            // listener.
            this.setUpdateIndicator(true);
            this.currentData.open(0, this);
        }
    }

    @Override
    protected void onStop() {
        // Closes the post opened in onStart before the base class stops.
        if (this.currentData != null)
            this.currentData.close();
        
        super.onStop();
    }
    
    @Override
    public void dataDidFinish(int status) {
        // A non-zero status skips every view update and goes straight to the base class.
        if (status != 0) {
            super.dataDidFinish(status);
            return;
        }
        
        this.bindMedia(new XpsDataBind(), false);
        
        // update the counts
        View view = headerView.findViewById(R.id.status);
        XAttributeSet ps = this.currentData.extProps;
        TextView tv;
        tv = (Button)view.findViewById(R.id.forward);
        tv.setText(R.string.forward_label);
        tv.setText(tv.getText().toString() + ps.getInt("forward_count"));
        tv = (Button)view.findViewById(R.id.comment);
        tv.setText(R.string.comment_label);
        tv.setText(tv.getText().toString() + ps.getInt("comment_count"));
        
        // The list matching the selected tab is handed over as is, which may be null when its
        // count was zero.
        this.adapter.setItems(R.id.comment == this.selectedTab ? this.commentList : this.forwardList);
        this.adapter.notifyDataSetChanged();
        
        super.dataDidFinish(status);
    }

    @Override
    final void onViewClick(View view) {        
        // With no post, or while the navbar is busy, every click goes to the base handler.
        if (this.currentData == null || this.getNavBar().isBusy()) {
            super.onViewClick(view);
            return;
        }
        
        if (R.id.comment == view.getId()) {
            // Comment and forward both open ShareActivity for result with request code 1 and
            // differ only in the string resource id put under EXTRA_UID.
            XPSDataIntent intent = new XPSDataIntent(this, this.currentData);
            intent.setClass(this, ShareActivity.class);
            intent.putExtra(Intent.EXTRA_UID, R.string.share_comment); // comment
            intent.launchForResult(this, 1);
        }
        else if (R.id.forward == view.getId()) {
            XPSDataIntent intent = new XPSDataIntent(this, this.currentData);
            intent.setClass(this, ShareActivity.class);
            intent.putExtra(Intent.EXTRA_UID, R.string.share_forward); // forward
            intent.launchForResult(this, 1);
        }
        else if (R.id.refresh == view.getId()) {
            // reload
            this.setUpdateIndicator(true);
            // Dropping both lists and the counts flag makes the next processData fetch everything
            // again; the post is reopened with argument 3 rather than the 0 used in onStart.
            this.countsLoaded = false;
            this.commentList = this.forwardList = null;
            this.currentData.open(3, this);
        }
        else
            super.onViewClick(view);
    }

    /**
     * Looks up the media array from getMedias(3) and binds the icons of the entries with guid
     * "this" and "source" to the host and source image views, passing initIcon on to bindIconUrl.
     * A view missing from the layout is skipped; a missing array or entry hides its view.
     */
    private void bindMedia (XpsDataBind db, boolean initIcon) {
        @SuppressWarnings("unchecked")
        XDataArray<XPSMedia> ma = (XDataArray<XPSMedia>)this.currentData.getMedias(3);
        ImageView iv;
        XPSMedia media;
        // host
        iv = (ImageView)this.headerView.findViewById(R.id.host_image);
        if (iv != null) {
            media = ma != null ? ma.findByGuid("this") : null;
            if (media != null)
                db.bindIconUrl(iv, media.getIcon(), initIcon);
            else
                iv.setVisibility(View.GONE);
        }
        // source
        iv = (ImageView)this.headerView.findViewById(R.id.source_image);
        if (iv != null) {
            media = ma != null ? ma.findByGuid("source") : null;
            if (media != null)
                db.bindIconUrl(iv, media.getIcon(), initIcon);
            else
                iv.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets the width of the first child of the tab indicator to 20dp for the forward tab and 90dp
     * for any other id, converted to pixels by UiHelper.
     */
    void resizeTabIndicator(int id) {
        ViewGroup vg = (ViewGroup)headerView.findViewById(R.id.tab_indicator);
        View indicator = vg.getChildAt(0);
        
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        if (R.id.forward == id)
            lp.width = UiHelper.obtain().dipToPx(20);
        else
            lp.width = UiHelper.obtain().dipToPx(90);

        // Setting the params back is what makes the changed width get laid out again.
        indicator.setLayoutParams(lp);
    }

    @Override
    public int getDataProcessFlag(XPSData data) {
        return 1;
    }

    /**
     * Fetches what the post screen needs through the auth handler built from the channel link: the
     * forward and comment counts once per load, written into extProps as strings, then the list
     * for the selected tab if it is still null. With no handler it only marks counts as loaded. It
     * always returns false.
     */
    @Override
    public boolean processData(XPSData data, XPSDataThread thread)
            throws XException {
        XPSChannel channel = (XPSChannel)this.getData();
        ShareService ws = ShareManager.createAuthHandler(channel.link, this);
        if (null == ws)
            this.countsLoaded = true;
        else {
            if (!this.countsLoaded) {
                // counts[0] is the forward count and counts[1] the comment count; a null result
                // keeps the old values yet still marks counts as loaded until the next refresh.
                int[] counts = ws.getCounts(data.guid);
                if (null != counts) {
                    data.extProps.setAttribute("forward_count", String.valueOf(counts[0]));
                    data.extProps.setAttribute("comment_count", String.valueOf(counts[1]));
                }
                this.countsLoaded = true;
            }
            // fetch items
            if (R.id.comment == this.selectedTab) {
                // A list already fetched is kept until refresh; a zero count skips the request and
                // leaves it null. Both requests pass the post guid and its "root-id" property.
                if (this.commentList == null) {
                    if (data.extProps.getInt("comment_count") > 0)
                        this.commentList = ws.listGroups(data.guid, data.extProps.getString("root-id"));
                    else
                        this.commentList = null;
                }
            }
            else {
                if (this.forwardList == null) {
                    if (data.extProps.getInt("forward_count") > 0)
                        this.forwardList = ws.listFriends(data.guid, data.extProps.getString("root-id"));
                    else
                        this.forwardList = null;
                }
            }
        }
        return false;
    }

    /**
     * Has no work to cancel.
     */
    @Override
    public void stop() {
    }

    @Override
    public boolean needUpdate() {
        return true;
    }
}
