/*
 * Full-screen first-run guide that pages through drawables named guide_0, guide_1 and so on. show
 * finds them, builds a pager with a dot indicator and returns whether any were found. A tap on the
 * last page calls the listener's onFinish, or hides the guide itself when no listener was given.
 */
package com.lorrazo.xps.bar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;

public final class GuideView extends RelativeLayout implements
        XPhotoPager.PagerListener {
    public GuideView(final Context context) {
        super(context);
    }

    public final boolean show(final GuideListener l) {
        Resources resources = getResources();
        String pkg = getContext().getPackageName();
        ArrayList<Integer> list = new ArrayList<Integer>(8);
        // 1.查找资源
        int res;
        // Stops at the first index whose drawable is missing, since getIdentifier returns 0 for
        // it; with guide_0 to guide_2 present the list holds three ids.
        for (int i = 0; i >= 0; ++i) {
            res = resources.getIdentifier("guide_" + i, "drawable", pkg);
            if (res == 0) {
                break;
            }
            list.add(res);
        }

        // Index of the last page, used to recognise a tap on it; with no images it is -1, which no
        // page position matches.
        this.lastPosition = list.size() - 1;

        if (list.size() > 0) {
            listener = l;
            // 2.放置容器

            ViewPager viewPager = new ViewPager(getContext());
            viewPager.setId(R.id.photoPager);
            addView(viewPager,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            PageIndicator pageCtrl = new PageIndicator(getContext());
            pageCtrl.setId(R.id.pageIndicator);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, UiHelper.obtain().dipToPx(10));
            // The 10 dp indicator sits one indicator height above the bottom edge.
            lp.bottomMargin = lp.height;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addView(pageCtrl, lp);
            pageCtrl.setType(2);

            pageCtrl.setColors(0xFF888888, 0xFFFFFFFF, 0xFFFFFFFF);

            setVisibility(View.VISIBLE);
            pager = new XPhotoPager(this, R.id.photoPager);
            pager.setUseScrollOver(false);
            pager.setPageIndicator(pageCtrl);
            pager.setPagerListener(this);
            pager.setScaleType(ImageView.ScaleType.CENTER_CROP);

            pager.setResIds(list, 0);
            return true;
        }
        return false;
    }

    /**
     * Only valid after show returned true, because pager is assigned there; it removes the pages,
     * hides the view and clears the pager.
     */
    public final void reset() {
        removeAllViewsInLayout();
        setVisibility(View.GONE);
        pager.clear();
    }

    private int lastPosition = 0;
    private GuideListener listener;
    private XPhotoPager pager;

    @Override
    public void onPageChanged(int position, IXDataItem data) {

    }

    @Override
    public void onClickPage(int position, IXDataItem data) {
        // Taps on any page except the last are ignored.
        if (lastPosition == position) {
            if (listener != null) {
                listener.onFinish();
            } else {
                reset();
            }
        }
    }
}
