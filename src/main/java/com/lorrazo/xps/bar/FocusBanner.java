/*
 * Photo-pager banner that shows a channel's children, or an article's media, as swipeable pages
 * with a dot indicator, a title and an optional link icon. attach builds the pager and indicator,
 * applySettings sizes and styles them from UI parameters and skin, and bindData supplies the
 * pages. BannerPageListener handles page changes and taps by reading the fields here. The
 * auto-scroll timer is posted on the banner's view by showPages and re-posted after every page
 * change while more than one page is shown.
 */
package com.lorrazo.xps.bar;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xlib.ui.widget.XViewPager;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.XpsDataBind;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.support.UiHelper;

import java.util.List;

public final class FocusBanner extends BaseBar {
    XPhotoPager pager;
    PageIndicator indicator;
    XpsDataBind dataBind;
    ActivityDelegate activity;

    /**
     * Upper bound passed to setDatas; applySettings can override it from pageMaxCount.
     */
    int maxCount = 8;
    XPSChannel channel = null;
    View placeholder = null;
    /**
     * Delay in seconds between automatic page changes; zero or less turns auto scrolling off.
     */
    int autoScrollSeconds = 5;
    Runnable autoScrollTask = new AutoScrollTask(this);

    @Override
    public final void attach(ActivityDelegate host, View controls, View containerHint) {
        super.attach(host, controls, containerHint);

        activity = host;

        indicator = (PageIndicator) controls.findViewById(R.id.pageIndicator);
        indicator.setType(2);
        indicator.setBackgroundColor(0xFFFFFFFF);

        pager = new XPhotoPager(controls, R.id.photoPager);
        pager.setPagerListener(pageListener);
        pager.setPageIndicator(indicator);
        pager.setScaleType(ImageView.ScaleType.MATRIX);
        placeholder = controls.findViewById(R.id.linkIcon);
        if (placeholder != null) {
            // Stays hidden until BannerPageListener finds a link on the current page.
            placeholder.setVisibility(View.INVISIBLE);
            ((ImageView) placeholder)
                    .setImageResource(R.drawable.linkIcon);
        }
        pager.setEmptyText(host.getActivity().getResources().getString(R.string.pagerEmpty));
        pager.showEmptyView(true);
        pager.setPageViewId(R.id.icon);

        // When the hint view has no parent, the enclosing container is taken from the controls'
        // parent, or from that parent's ScrollView parent if there is one.
        View col = containerHint;
        if (containerHint.getParent() == null) {
            col = (View) controls.getParent();
            if (col.getParent() != null && col.getParent() instanceof ScrollView) {
                col = (View) col.getParent();
            }
        }
        if (col instanceof ListView || col instanceof ScrollView) {
            View viewPager = controls.findViewById(R.id.photoPager);
            if (viewPager instanceof XViewPager) {
                XViewPager xpvp = (XViewPager) viewPager;
                // A ListView or ScrollView container is passed to the XViewPager so the pager
                // knows it sits inside a scrolling parent.
                xpvp.setInScrollContainer((ViewGroup) col);
            }
        }
    }

    @Override
    public final void applySettings(XAttributeSet uiParams, XUiSkin skin) {
        super.applySettings(uiParams, skin);

        if (uiParams != null) {
            maxCount = uiParams.getInt("pageMaxCount", maxCount);

            if (indicator != null) {
                int alignment = uiParams.getInt("pageControlAlignment", -1);
                // Alignment 0 centers the dots, 1 aligns them left, 2 right; any other value,
                // including the -1 default, leaves the gravity unchanged.
                if (alignment == 0) {
                    indicator.setGravity(Gravity.CENTER);
                } else if (1 == alignment) {
                    indicator.setGravity(Gravity.LEFT);
                } else if (2 == alignment) {
                    indicator.setGravity(Gravity.RIGHT);
                }
            }

            String ratio = null;
            if (uiParams.hasAttribute("focusImagesAspectRatio")) {
                ratio = uiParams.getString("focusImagesAspectRatio");
            } else if (uiParams.hasAttribute("bannerratio")) {
                ratio = uiParams.getString("bannerratio");
            }
            // the ratio is written as width_height
            if (ratio != null && ratio.indexOf('_') > 0) {
                // Removes every character that is neither a digit nor an underscore, so w16_h9
                // becomes 16_9, giving wPortion 16 and hPortion 9.
                ratio = ratio.replaceAll("[\\D&&[^_]]", "");
                int sep = ratio.indexOf('_');
                int hPortion = Integer.parseInt(ratio.substring(sep + 1));
                int wPortion = Integer.parseInt(ratio.substring(0, sep));
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int stretchMode = uiParams.getInt("focusStretchMode", 0);
                // Stretching applies only when the height scale exceeds the width scale; otherwise
                // the height follows the real screen width.
                if (stretchMode > 0
                        && UiHelper.obtain().getHeightScale() > UiHelper.obtain().getWidthScale()) {
                    // Uses the standard design width scaled by the height factor; the integer
                    // division happens before the float multiplication.
                    lp.height = (int) ((int)UiHelper.obtain().getScreenStandardWidth() * hPortion / wPortion * UiHelper.obtain().getHeightScalePx());
                    if (stretchMode > 1) {
                        int h2 = UiHelper.obtain().dipToPx(69);
                        // Stretch mode 2 or higher adds 0.9 of the extra height scale applied to
                        // 69 dp, then a share of the remaining screen height weighted by the
                        // difference between the two scales.
                        lp.height = (int) (lp.height + (UiHelper.obtain().getHeightScale() - 1) * h2 * 0.9);
                        float deltaY = (UiHelper.obtain().getHeightScale() - UiHelper.obtain().getWidthScale());
                        if (deltaY > 0) {
                            lp.height = (int) ((float) (deltaY
                                    * ((XDevice.getInstance().getScreenHeight() - lp.height - h2) / UiHelper.obtain().getHeightScale() * 0.9)) + lp.height);
                        }
                    }
                } else {
                    // For example, a 1080 px wide screen with 16_9 gives 1080 * 9 / 16 = 607 px
                    // after integer division.
                    lp.height = XDevice.getInstance().getScreenWidth() * hPortion / wPortion;
                }
                view.setLayoutParams(lp);

                if (lp.height < UiHelper.obtain().dipToPx(60)) {
                    // Banners shorter than 60 dp get no empty-state view.
                    pager.showEmptyView(false);
                }
            }

            TextView txtTitle = (TextView) view.findViewById(R.id.title);
            if (txtTitle != null) {
                if (uiParams.hasAttribute("focusTitleFontSize")) {
                    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            uiParams.getInt("focusTitleFontSize"));
                }
            }

            int lrMargin = uiParams.getInt("focusLeftRightMargin");
            if (lrMargin > 0) {
                lrMargin = UiHelper.obtain().dipToPx(lrMargin);
                view.setPadding(lrMargin, view.getPaddingTop(), lrMargin, view.getPaddingBottom());
            }
            // Whenever uiParams is present, auto scrolling is set only by the autoScroll value and
            // defaults to 0, replacing the initial 5 seconds.
            autoScrollSeconds = uiParams.getInt("autoScroll", 0);
        }
        if (skin != null) {
            TextView txtTitle = (TextView) view.findViewById(R.id.title);
            if (txtTitle != null) {
                if (skin.hasAttribute("focusNewsTitleViewBackgroundColor")) {
                    txtTitle.setBackgroundColor(skin
                            .getColor("focusNewsTitleViewBackgroundColor"));
                }
                skin.setFont(txtTitle, "focusNewsTitle", false);
            }
            if (indicator != null) {
                XUiSkin ds0 = skin
                        .getContainer("dotBackgroundNormal");
                XUiSkin ds1 = skin
                        .getContainer("dotBackgroundSelected");
                indicator.setDotBackground(ds0, ds1);
            }
        }
        if (autoScrollSeconds > 0) {
            // Hands the task and the banner's view to the host via addPendingRunnable whenever
            // auto scrolling is enabled.
            activity.addPendingRunnable(getView(), autoScrollTask);
        }
    }

    @Override
    public final void bindData(XPSData data) {
        // A new binder is built on every call and given to the pager, so attributes from an
        // earlier channel do not carry over.
        dataBind = new XpsDataBind();
        dataBind.setPlaceholderIcon(3);

        if (data != null && data instanceof XPSChannel) {
            // channel is replaced only when data is an XPSChannel.
            channel = (XPSChannel) data;
        }

        if (channel != null) {
            dataBind.readAttributes(channel.uiParams);
            if (indicator != null && channel.uiParams != null) {
                indicator.setType(channel.uiParams.getInt("pageControlType", 0));
            }
        }

        pager.setDataBind(dataBind);

        if (channel == null) {
            if (data != null && data instanceof XPSArticle) {
                XPSArticle article = (XPSArticle) data;
                showPages(article.getMedias(2));
            }
        } else {
            showPages(channel.getChilds());
        }
    }

    XPhotoPager.PagerListener pageListener = new BannerPageListener(this);

    private void showPages(List<? extends IXData> channels) {
        // Clears any queued auto scroll so that replacing the pages never leaves two timers
        // running.
        getView().removeCallbacks(autoScrollTask);

        int count = channels == null ? 0 : channels.size();
        // With one page or none, the dots are hidden and scroll-over is turned off.
        if (count > 1) {
            indicator.setVisibility(View.VISIBLE);
            pager.setUseScrollOver(true);
        } else {
            indicator.setVisibility(View.INVISIBLE);
            pager.setUseScrollOver(false);
        }

        // From here the count returned by setDatas, which was given maxCount, decides the empty
        // text and whether the timer starts.
        count = pager.setDatas(channels, maxCount);
        pager.setEmptyText(count > 0 ? null : "");

        if (count > 1 && autoScrollSeconds > 0) {
            getView().postDelayed(autoScrollTask, autoScrollSeconds * 1000);
        }
    }
}
