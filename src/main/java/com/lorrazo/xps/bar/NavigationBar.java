/*
 * Runs the top navigation bar of a page shown in an activity or in a dialog. attach(TabStack)
 * finds or inflates the bar view, caches its child widgets and styles them from the global skin.
 * applyPageState then sets the title, back or left button, logo, right button and refresh button
 * for the current page. Bars can form a chain through parentBar: most setters walk to the root
 * bar, which owns the visible widgets, while a child bar keeps only its own BarItem and flags.
 * attach(TabStack) must run first, because it creates navState, which applySettings,
 * applyPageState and the right-button setters all write into.
 */
package com.lorrazo.xps.bar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XBitmapDrawable;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.base.BaseTabActivity;
import com.lorrazo.xps.base.TabStack;
import com.lorrazo.xps.support.UiHelper;
import com.lorrazo.xps.support.XWIntegration;

/**
 * Design Class:NavigationBar.
 * 轻应用页面顶部导航栏对象
 */
public final class NavigationBar extends BaseBar {
    /** activity */
    Activity      activity;
    /** 弹出对话框 */
    Dialog        dialog       = null;
    /** title text view */
    TextView      titleView;
    /** left button(back) */
    Button        backButton;
    /** 刷新 */
    Button        refreshButton;
    /** right button(check) */
    Button        rightButton;
    /** 下方内容条 */
    View          contentBar;
    /** home button */
    Button        homeButton;
    /** 父导航条 */
    NavigationBar parentBar    = null;

    /** home标签 */
    String        homeLabel    = null;

    /** 右侧按钮State */
    BarItem       navState;

    /**
     * left button mode 0:back 1:logo 2:setting button 3: info about
     * 4:setting & main page
     */
    int           iconMode     = 0;
    /** 刷新可见 */
    boolean       refreshVisible   = true;
    /** logo可见 */
    boolean       logoVisible  = false;
    /** logo 图标 */
    ImageView     logoView;
    /** 页面stack */
    TabStack      pageStack;
    /** 忙状态计数 */
    int           busyDepth    = 0;
    /** 导航条阴影 */
    View          shadowContainer = null;
    /** 页面样式 */
    XUiSkin       skin;
    /** 应用页面 */
    ActivityDelegate  page;

    /**
     * Set by the page constructor when the page data carries one fixed GUID. It forces the
     * built-in logo in applySettings and makes applyPageState show the logo even when there is a
     * back title.
     */
    boolean isMainPage = false;

    /**
     * 构造函数(弹出对话框)
     * @param dialog Dialog
     */
    public NavigationBar(Dialog dialog) {
        // A dialog bar keeps page and activity null, so attach(TabStack) looks for the bar view
        // inside the dialog, and applySettings skips every branch that tests for a page.
        this.dialog = dialog;
    }

    /**
     * 构造函数
     * @param page application page
     */
    public NavigationBar(ActivityDelegate page) {
        // The activity comes from the page, and attach(TabStack) does all of its view and intent
        // lookups through it.
        this.page       = page;
        this.activity   = page.getActivity();
        
        // Only a page whose data GUID equals this fixed string is treated as the main page. Any
        // other GUID, or missing data, leaves isMainPage false.
        if (null != this.page && null != page.getData()
                && "062d050c-6500".equals(page.getData().getGuid())) {
            this.isMainPage = true;
        }        
    }

    /**
     * <pre>
     * Description:setting visibility and set dependant view
     * visibility seperately.
     * </pre>
     * 
     * @param visibility visibility
     */
    @Override
    public final void setBarVisibility(int visibility) {
        // The shadow strip sits in its own container, added on top of the content rather than
        // inside the bar view, so it has to be toggled separately. It stays null when the skin
        // gives no shadow colour.
        super.setBarVisibility(visibility);

        if (null != shadowContainer) {
            shadowContainer.setVisibility(visibility);
        }
    }

    /** 应用基础信息 */
    @Override
    public final void attach(ActivityDelegate page, View view, View contentView) {
        // Caches each child widget of the bar; an id missing from the layout leaves its field
        // null, and later methods check for that. The view tag is set to this bar so that a child
        // page's attach(TabStack) can read it back as its parentBar.
        this.view = view;

        /* page title */
        titleView = (TextView) view.findViewById(R.id.navTitle);

        /* call on Back control */
        backButton = (Button) view.findViewById(R.id.navBack);

        /* refresh button */
        refreshButton = (Button) view.findViewById(R.id.navRefresh);

        /* logo view */
        logoView             = (ImageView) view.findViewById(R.id.navLogo);

        /* 右按钮 */
        rightButton = (Button) view.findViewById(R.id.navRight);
        
        /* 下方内容条 */
        contentBar = view.findViewById(R.id.navBusy);
        /* home标签按钮 */
        homeButton = (Button) view.findViewById(R.id.navHome);

        /* 导航条View设定标签(供子对话框回溯查找) */
        view.setTag(this);
    }

    /**
     * <pre>
     * Description:apply settings
     * </pre>
     * 
     * @param param  parameter set
     * @param skin   ui skin
     */
    @Override
    public final void applySettings(XAttributeSet param, XUiSkin skin) {
        // Skin attributes are applied in a fixed order: shadow, background, inherited colour,
        // title font, logo, refresh icon, setting-button placement, then home button. The order
        // matters because the logo step can set iconMode to 1 before the setting step raises it to
        // 4.
        super.applySettings(param, skin);

        // Kept so that updateBackButton and updateRightButton can load the setting and return
        // icons later.
        this.skin = skin;

        if (null != skin) {
            View barView = view.findViewById(R.id.navBackground);
            
            // A zero colour means the skin has no shadow, so no extra container or view is
            // created.
            int colorShadow = skin.getColor("navigationBarShadowColor");
            if (0 != colorShadow) {
                ShadowView shadowView = null;
                if (null != dialog) {
                    // The container is added as extra content over the dialog's layout,
                    // wrap-content high, so the shadow view overlays the page below the bar.
                    LinearLayout shadowContainer2 = new LinearLayout(dialog.getContext());
                    dialog.addContentView(shadowContainer2, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    shadowView = new ShadowView(dialog.getContext());
                    shadowContainer2.addView(shadowView);
                    shadowContainer = shadowContainer2;
                } else {
                    // Same as the dialog case, but added over the activity's content view.
                    LinearLayout rootView = new LinearLayout(activity);
                    activity.addContentView(rootView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    shadowView = new ShadowView(activity);
                    rootView.addView(shadowView);
                    shadowContainer = rootView;
                }
                

                shadowView.setShadowColor(colorShadow);
                // The cast holds because LinearLayout.addView without params gives the child
                // LinearLayout.LayoutParams, which extend MarginLayoutParams.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) shadowView
                        .getLayoutParams();
                lp.width = ViewGroup.LayoutParams.FILL_PARENT;
                lp.height = XUIUtil.getInstance().dipToPx(4);
                // The shadow is 4dp high and pushed down by the bar's layout height. FILL_PARENT
                // (-1) and WRAP_CONTENT (-2) are not pixel sizes, so for them or for 0 the
                // navBackground height is used instead.
                lp.topMargin = getView().getLayoutParams().height;
                if (0 >= lp.topMargin) {
                    lp.topMargin = barView.getLayoutParams().height;
                }
            }            

            // The skin background is set on navBackground. If the result is an XBitmapDrawable, it
            // is kept so that an inherited colour can be painted behind the bitmap rather than
            // replacing it.
            XUiSkin container = skin.getContainer("navigationBarBackground");
            XBitmapDrawable bd = null;
            if (null != container) {
                container.setBackground(barView);
                if (null != barView.getBackground()
                        && barView.getBackground() instanceof XBitmapDrawable) {
                    bd = (XBitmapDrawable) barView.getBackground();
                }
            }
            
            // 设置背景色
            Intent intent = null;
            // A calling page can pass its options as the x_inherit_option extra. Only
            // navigationBarBackgroundColor is read from them, and 0 means no inherited colour.
            XAttributeSet inherit = null;
            if (null != page) {
                intent  = page.getActivity().getIntent();
                inherit = (XAttributeSet) intent.getSerializableExtra("x_inherit_option");
            }
            if (null != inherit) {
                // 继承的导航栏背景色
                int bgColor = inherit.getColor("navigationBarBackgroundColor", 0);
                if (0 != bgColor) {
                    // Up to call depth 2 (1 when the extra is absent), the colour goes into the
                    // bitmap drawable, so the skin image stays. Deeper pages, or a background that
                    // is not an XBitmapDrawable, get a plain colour that replaces the whole
                    // background.
                    if (   null != bd
                        && intent.getIntExtra("x_call_depth", 1) <= 2) {
                        bd.setBgColor(bgColor);
                    } else {
                        barView.setBackgroundColor(bgColor);
                    }
                }
            }

            // Navigation Title font
            int defaultFontColor = 0;
            if (null != titleView) {
                // Without the showOrHideNavigationTitle container the title is hidden. With it,
                // the title font is applied and its colour becomes the text colour for the back,
                // refresh and right buttons.
                XUiSkin notContainer = skin.getContainer("showOrHideNavigationTitle");
                if (null != notContainer) {
                    notContainer.setFont(titleView, "navigationTitle", false);
                    defaultFontColor = notContainer.getColor("navigationTitleColor");
                } else {
                    // 标题隐藏
                    titleView.setVisibility(View.GONE);
                }
            }
            // 设置其它的button的字体颜色
            if (0 != defaultFontColor) {
                // A zero colour means the skin gave none, so the buttons keep the colours from
                // their layout.
                if (null != backButton) {
                    backButton.setTextColor(defaultFontColor);
                }
                if (null != refreshButton) {
                    refreshButton.setTextColor(defaultFontColor);
                }
                if (null != rightButton) {
                    rightButton.setTextColor(defaultFontColor);
                }
            }
            // logo view
            if (isMainPage) {
                // The main page always shows the built-in logo and ignores the skin's logo
                // settings.
                logoVisible = true;
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageResource(R.drawable.mainPageLogo);                
            } else {
                XUiSkin logoContainer = skin.getContainer("showOrHideLogo");
                // The skin logo is used only for pages in the tab chain, and only when the skin
                // defines logoImage. Otherwise the logo view is hidden and dropped.
                if (null != page && page.isInTabChain() && logoView != null
                        && null != logoContainer && logoContainer.hasAttribute("logoImage")) {
                    /* display logo image
                     * 1:left 3:center
                     */
                    int nPlace = logoContainer.getInt("logoPlace", 0);
                    // logoPlace 1 sets iconMode 1, which updateBackButton turns into hiding the
                    // back button and showing the logo. 3 marks the logo visible so that
                    // updateLogo moves it before the title. Any other value, including the default
                    // 0, removes it.
                    if (1 == nPlace) {
                        //1:left
                        iconMode = 1;
                        // 图片
                        Bitmap icon = logoContainer.getBitmap("logoImage");
                        if (null != icon) {
                            logoView.setImageBitmap(icon);
                        }
                    } else if (3 == nPlace) {
                        // 3:center
                        logoVisible = true;
                        // 图片
                        Bitmap icon = logoContainer.getBitmap("logoImage");
                        if (null != icon) {
                            logoView.setImageBitmap(icon);
                        }
                    } else {
                        // 默认不显示
                        logoView.setVisibility(View.GONE);
                        // With logoView null, updateLogo does nothing until setLogoResource looks
                        // the view up again.
                        logoView = null;
                    }
                } else {
                    if (null != logoView) {
                        // 隐藏logo显示
                        logoView.setVisibility(View.GONE);
                        logoView = null;
                    }
                }
            }

            /* refresh icon */
            XUiSkin rContainer = skin.getContainer("showOrHideRefresh");
            // refreshVisible records only whether the skin allows a refresh button. applyPageState
            // combines it with page.canRefreshData() before showing the button.
            if (null != rContainer && null != rContainer.getString("refreshIcon")) {
                refreshVisible = true;

                // The icon is loaded through the shared bitmap pool, and the built-in drawable is
                // used when the bitmap cannot be loaded.
                Bitmap rIcon = XBitmapPool.getInstance().getBitmap(
                        rContainer.getString("refreshIcon"), 1, true);
                if (null != rIcon) {
                    refreshButton.setBackgroundDrawable(new BitmapDrawable(rIcon));
                } else {
                    refreshButton.setBackgroundResource(R.drawable.refreshDefault);
                }
            } else {
                refreshVisible = false;
            }            
            

            // 设置
            if (null != page && page.isHomeData() && skin.hasAttribute("settingIcon")) {
                // settingButtonPlace 1 puts the setting button on the right through navState.order
                // 2. Place 2 puts it on the left: iconMode becomes 4 when a left logo is already
                // set (mode 1), or 2 otherwise. Any other value changes nothing.
                int nPlace = skin.getInt("settingButtonPlace", 0);
                if (1 == nPlace) {
                    // 右侧
                    navState.order = 2;
                } else if (2 == nPlace) {
                    // 左侧
                    if (1 == iconMode) {
                        // 显示logo，和主页的设置一起显示
                        iconMode = 4;
                    } else {
                        iconMode = 2;
                    }
                }
            }

            // 设置home按钮
            if (null != homeButton) {
            	// The home button is shown only for home-data pages whose skin has the
            	// showOrHideHome container, with an icon whose name depends on the context.
            	Bitmap iconBitmap = null;
                
                // 显示home按钮
                XUiSkin hContainer = skin.getContainer("showOrHideHome");                
                if (null != page 
                    && page.isHomeData() 
                    && null != hContainer) {

                    /* 获取home按钮图标 */
                    new XWIntegration();
                    iconBitmap = hContainer.getBitmap(XWIntegration.getHomeIconName(homeButton.getContext()));
                    
                    // 设置监听
                    homeButton.setOnClickListener(new InstallTipClickListener(this));
                }


                // Without an icon the button is hidden and the field is cleared, so applyPageState
                // skips it later.
                if (null == iconBitmap) {
                    // 隐藏home按钮
                    homeButton.setVisibility(View.GONE);
                    homeButton = null;
                } else {
                    homeButton.setVisibility(View.VISIBLE);
                    homeButton.setBackgroundDrawable(new BitmapDrawable(iconBitmap));
                }
            }
        }
    }
    
    /**
    * 初始化导航栏（页面） 
    * @param stack page stack
    * @return boolean
    */
    public final boolean attach(TabStack stack) {
        // Created before any skin or page state is applied, because applySettings and the
        // right-button setters write into navState.
        navState = new BarItem();

        View barView = null;
        // The result is false when no bar view can be found, and also in the parent-bar case,
        // where this bar has no widgets of its own.
        boolean bResult = true;
        
        if (null != dialog) {
            // 弹出对话框
            barView = dialog.findViewById(R.id.navigationBar);
            // The bar may already be inflated. Otherwise its stub is inflated and the id forced to
            // navigationBar, so the next lookup finds the view instead of reaching the consumed
            // stub.
            if (null == barView) {
                ViewStub viewStub = (ViewStub) dialog.findViewById(R.id.navigationBarStub);
                if (null != viewStub) {
                    barView = viewStub.inflate();
                    if (R.id.navigationBar != barView.getId()) {
                        barView.setId(R.id.navigationBar);
                    }
                }                
            }

            if (null != barView) {
                // 加载导航条
                attach(page, barView, null);
    
                // 导航条样式渲染
                if (null == XPSService.getInstance()) {
                    XLog.getLog().error("XPSService null");
                } else if (null == XPSService.getInstance().getConfig()) {
                    XLog.getLog().error("XPSService null");
                } else {
                    // The global skin is applied when the service and its config exist. When
                    // either is missing, the error is only logged and the bar stays unstyled but
                    // attached.
                    applySettings(null, XPSService.getInstance().getConfig().getUiSkin(
                            "Global/CommonProperty"));
                }
    
                // 返回
                updateBackButton(dialog.getContext().getResources().getString(R.string.backTitle));
                // Dialogs never offer refresh, whatever the skin says, and always get a text back
                // button with the backTitle string.
                setRefreshVisibility(View.GONE);
            } else {
                bResult = false;
            }
        } else if (activity.getIntent().getBooleanExtra(
                               "x_parent_navbar", false)) {
            // 使用上级导航条            
            barView = activity.findViewById(R.id.navigationBar);
            // With x_parent_navbar set, this activity's own bar is hidden and the enclosing
            // activity group's bar is used instead.
            if (null != barView) {
                barView.setVisibility(View.GONE);                
            }
            
            if (null != stack) {
                barView = stack.getActivityGroup().findViewById(R.id.navigationBar);
                // The group's bar view carries its NavigationBar as its tag, set in attach. If the
                // tag is missing, a BaseTabActivity group is asked for its bar directly.
                if (null != barView && null != barView.getTag()) {
                    parentBar = (NavigationBar) barView.getTag();
                } else {
                    ActivityGroup ag = stack.getActivityGroup();
                    if (ag instanceof BaseTabActivity) {
                        parentBar = ((BaseTabActivity) ag).getNavBar();
                    }
                }
                // 首页显示时
                if (null != parentBar && stack.isRootTab()) {
                    // On the root tab the child takes the parent's right-button order, for example
                    // 2 for the setting button. applyPageState draws the parent's button from the
                    // child's navState, so order 0 would hide it.
                    navState.order = parentBar.navState.order;
                }
            }
            
            // The parent-bar case always returns false, even when a parentBar was found.
            bResult = false;
        } else {
            barView = activity.findViewById(R.id.navigationBar);
            if (null == barView) {
                ViewStub viewStub = (ViewStub) activity.findViewById(R.id.navigationBarStub);
                if (null != viewStub) {
                    barView = viewStub.inflate();
                    if (R.id.navigationBar != barView.getId()) {
                        barView.setId(R.id.navigationBar);
                    }
                }                
            }

            // pageStack is stored only for bars that own their view. A child bar's applyPageState
            // reads it from the root bar to choose a back title.
            if (null != barView) {
                // 加载导航条
                this.pageStack = stack;
                attach(page, barView, null);
    
                // 导航条样式渲染
                if (null == XPSService.getInstance()) {
                    XLog.getLog().error("XPSService null");
                } else if (null == XPSService.getInstance().getConfig()) {
                    XLog.getLog().error("XPSService null");
                } else {
                    applySettings(null, XPSService.getInstance().getConfig().getUiSkin(
                            "Global/CommonProperty"));
                }
            } else {
                bResult = false;
            }
            
        }

        return bResult;
    }

    /**
     * <pre>
     * Description:application page state
     * </pre>
     * 
     * @param stack  page stack
     * @param data   application data
     */
    public final void applyPageState(TabStack stack, XPSData data) {
        // 父导航栏有页面管理，子导航栏，只扮演页面的继承元素
        if (null != parentBar) {
            
            // Child bar: every visible change goes to the root of the chain, which owns the
            // widgets. This bar only supplies its navState and refreshVisible.
            NavigationBar cNavBar = parentBar;
            NavigationBar nav     = this;
            
            // Refresh permission comes from this bar's page, not from the root's page.
            boolean canRefresh    = page.canRefreshData();
            
            while (null != cNavBar.parentBar) {
                
                cNavBar = cNavBar.parentBar;
            }
            
            // 显示数据名称
            if (null != data && null != cNavBar.titleView) {
                cNavBar.titleView.setText(data.getTitle());
            }

            if (null != stack) {
                // Back title order: this stack's previous title when it holds more than one page,
                // then the root's own pageStack, then the tab-chain left button, then the caller
                // title from the intent.
                if (stack.getStackSize() > 1) {
                    cNavBar.updateBackButton(stack.getPreviousTitle());
                } else if (null != cNavBar.pageStack && cNavBar.pageStack.getStackSize() > 1) {
                    cNavBar.updateBackButton(cNavBar.pageStack.getPreviousTitle());
                } else {
                    if (cNavBar.page.isInTabChain()) {
                        // TAB菜单的首页，还原当前TAB菜单状态
                        int cMode = cNavBar.iconMode;
                        if (4 == cMode) {
                            if (stack.isRootTab()) {
                                cNavBar.iconMode = 2;
                            } else {
                                cNavBar.iconMode = 1;
                            }
                        } else if (2 == cMode && !stack.isRootTab()) {
                            cNavBar.iconMode = 0;
                        }
    
                        cNavBar.updateBackButton((String) null);
                        cNavBar.iconMode = cMode;
                    } else {
                        // 使用调用方传入的标题
                        cNavBar.updateBackButton(cNavBar.activity
                                .getIntent().getStringExtra("x_call_title"));
                    }
                }
            } else {
                String caller = null;
                try {
                    // Without a stack the caller title comes from the intent extras. getExtras()
                    // returns null when there are none, and the resulting exception leaves caller
                    // null, which means no back title.
                    caller = cNavBar.activity.getIntent().getExtras().getString("x_call_title");
                } catch (Exception e) {
                }

                cNavBar.updateBackButton(caller);
            }
            // 更新右按钮状态
            cNavBar.updateRightButton(navState);

            // 更新刷新按钮状态
            boolean bRefresh = (cNavBar.refreshVisible && nav.refreshVisible && canRefresh);
            cNavBar.setRefreshVisibility(bRefresh ? View.VISIBLE : View.GONE);

            /* 设定当前app刷新按钮监听器 */
            if (bRefresh) {
                cNavBar.setRefreshListener(new DelegateClickListener(cNavBar));
            }

            // The home button is shown only while the stack is on its root tab.
            if (null != cNavBar.homeButton) {
                if (stack.isRootTab()) {
                    cNavBar.homeButton.setVisibility(View.VISIBLE);
                } else {
                    cNavBar.homeButton.setVisibility(View.GONE);
                }
            }

        } else {
            // A null titleView means no bar view was bound here, for example in the parent-bar
            // case when no parent was found, so nothing is updated.
            if (titleView == null) {
                XLog.getLog().debug("NavBar no view!");
                return;
            }
            if (null != data) {
                titleView.setText(data.getTitle());
            }

            String caller = null;

            // caller stays null, and the left button then follows iconMode, when the page has its
            // own previous page. Otherwise it is the intent's x_call_title when there is no stack,
            // or the stack's previous title when it holds more than one page, with "" used for a
            // null title. A non-null "" still gives an empty text back button.
            if (!page.hasPreviousPage()) {
                if (stack == null) {
                    caller = "";
                    try {
                        caller = activity.getIntent().getExtras().getString(
                                "x_call_title");
                    } catch (Exception e) {
                    }
                } else {
                    if (stack.getStackSize() > 1) {
                        caller = stack.getPreviousTitle();
                        if (null == caller) {
                            caller = "";
                        }
                    }
                }
            }

            // 更改后退按钮状态
            updateBackButton(caller);

            // The logo shows on the main page, or when there is no back title and the logo was
            // marked visible. The 0 passed is View.VISIBLE.
            if (this.isMainPage || (null == caller && this.logoVisible)) {
                /*
                 * 主页面或无返回标题时显示logo
                 */
                updateLogo(0);
            }

            // 更新右按钮状态
            updateRightButton(navState);

            // 更新刷新按钮状态
            boolean bRefresh = (refreshVisible && page.canRefreshData());
            // Unlike the child branch, only the skin flag and the page decide here.
            setRefreshVisibility(bRefresh ? View.VISIBLE : View.GONE);

            /* 设定当前app刷新按钮监听器 */
            if (bRefresh) {
                // The listener is bound to this bar.
                setRefreshListener(new ForwardClickListener(this));
            }

            /*
             * 首页回调时，标题分两行显示
             */
            if (null != caller && caller.startsWith("@home:")) {
                // A caller title starting with @home: moves the title into the navTitleTwoLine
                // container as a two-line, 18sp bold title. updateRightButton moves it back to
                // navTitleBar when it shows the right button.
                titleView.setSingleLine(false);
                titleView.setLines(2);
                titleView.setLineSpacing(0f, 0.92f);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setEllipsize(null);
                titleView.getPaint().setFakeBoldText(true);

                ((ViewGroup) titleView.getParent()).removeViewInLayout(titleView);
                ViewGroup titleContainer = (ViewGroup) view.findViewById(R.id.navTitleTwoLine);
                LinearLayout.LayoutParams lPara =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT);
                // The title view was detached from its old parent just before this, because
                // addView throws for a view that still has a parent.
                titleContainer.addView(titleView, 0, lPara);
                titleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * <pre>
     * Description:set right button title and background resource
     * </pre>
     * 
     * @param title   button title
     * @param iconId  background resource id, 0 for the default text button
     */
    public final void setRightButton(String title, int iconId) {
        // A non-zero iconId or a non-empty title makes a custom button (order 5), and a title with
        // no icon gets the text-button background. Both empty gives order 0, which hides the
        // button. For example, ("Done", 0) yields titleResId textButtonBg and order 5, so the
        // button is sized to its text.
        navState.titleResId = iconId;
        navState.title = title;
        if (0 != iconId || (null != title && 0 < title.length())) {
            if (0 == iconId) {
                navState.titleResId = R.drawable.textButtonBg;
            }
            navState.order      = 5;
        } else {
            navState.order = 0;
        }
        // A child bar's state is drawn on its direct parent, not on the root of the chain.
        if (null != parentBar) {
            parentBar.updateRightButton(navState);
        } else {
            updateRightButton(navState);
        }
    }

    /**
     * <pre>
     * Description:set right button click listener
     * </pre>
     * 
     * @param listener  click listener
     * @return true: success, false: fail
     */
    public final boolean setRightButtonListener(View.OnClickListener listener) {
        boolean bResult = true;

        // 注册到当前及所有上级导航条
        NavigationBar cNavBar = this;
        // The listener is stored in every navState up the chain, so whichever bar later redraws
        // from its own state keeps it. Only the root's button gets it directly, and the result is
        // false when the root has no right button.
        while (true) {
            cNavBar.navState.clickListener = listener;
            if (null == cNavBar.parentBar) {
                break;
            }
            cNavBar = cNavBar.parentBar;
        }
        
        if (null == cNavBar.rightButton) {
            bResult = false;
        } else {
            cNavBar.rightButton.setOnClickListener(listener);
        }

        return bResult;
    }
    
    /**
     * <pre>
     * Description:set right button item icon
     * </pre>
     * 
     * @param icon  drawable icon
     */
    public final void setRightButtonIcon(Drawable icon) {
        // Clearing titleResId makes updateRightButton use the icon as the background and size the
        // button to 32dp instead of to its text.
        navState.icon       = icon;
        navState.titleResId = 0;
        if (null != icon) {
            navState.order      = 5;
        } else {
            navState.order = 0;
        }
        if (null != parentBar) {
            parentBar.updateRightButton(navState);
        } else {
            updateRightButton(navState);
        }        
    }

    /**
     * <pre>
     * Description:change right button state
     * </pre>
     * 
     * @param visible   enabled
     */
    public final void setRightButtonEnabled(boolean visible) {
        // This flag drives the enabled state, not visibility: updateRightButton passes it to
        // setButtonEnabled.
        navState.visible = visible;
        if (null != parentBar) {
            parentBar.updateRightButton(navState);
        } else {        
            updateRightButton(navState);
        }
    }

    /**
     * <pre>
     * Description:get right button
     * </pre>
     * 
     * @return Button
     *          the right button
     */
    public final Button getRightButton() {
        // 非根导航条，切换至根导航条进行操作
        NavigationBar cNavBar = this;
        
        // Child bars have no widgets of their own, so the root's button is returned.
        while (null != cNavBar.parentBar) {
            cNavBar = cNavBar.parentBar;
        }

        return cNavBar.rightButton;
    }

    /**
     * <pre>
     * Description:set refresh button click listener
     * </pre>
     * 
     * @param listener  the click listener
     * @return true: refresh button exists
     *          false: no refresh button
     */
    public final boolean setRefreshListener(View.OnClickListener listener) {
        boolean bResult = false;

        // 子导航条允许切换刷新控制按钮设定
        NavigationBar cNavBar = this;
        // Every child bar on the way up gets refreshVisible from whether a listener is given; the
        // root's own flag is not changed. A null listener hides the root's button. The result is
        // true only when the root has a refresh button.
        while (null != cNavBar.parentBar) {
            cNavBar.refreshVisible = (null != listener);
            cNavBar = cNavBar.parentBar;
        }
        
        if (null != cNavBar.refreshButton) {
        	if (null == listener) {
                cNavBar.setRefreshVisibility(View.GONE);
            } else {
            	cNavBar.setRefreshVisibility(View.VISIBLE);
                cNavBar.refreshButton.setOnClickListener(listener);
            }

            bResult = true;
        }

        return bResult;
    }

    /**
     * <pre>
     * Description:whether the refresh button is enabled
     * </pre>
     * 
     * @return refresh enabled
     */
    public final boolean isRefreshVisible() {
        // 非根导航条，切换至根导航条进行操作
        NavigationBar cNavBar = this;
        
        // Reports the root's flag, which only applySettings sets.
        while (null != cNavBar.parentBar) {
            cNavBar = cNavBar.parentBar;
        }
        return cNavBar.refreshVisible;
    }

    /**
     * <pre>
     * Description:set back button visibility
     * </pre>
     * 
     * @param visibility  visibility
     */
    public final void setBackButtonVisibility(int visibility) {

        // 非根导航条，切换至根导航条进行操作
        NavigationBar cNavBar = this;
        // Acts on the root bar, which owns the back button. A root without one ignores the call.
        while (null != cNavBar.parentBar) {
            cNavBar = cNavBar.parentBar;
        }
        
        if (null != cNavBar.backButton) {
            cNavBar.backButton.setVisibility(visibility);
        }
    }

    /** 返回按钮是否显示 */
    public final boolean hasLeftButton() {
        // The left button counts only when the root has one and it is VISIBLE, not INVISIBLE or
        // GONE.
        NavigationBar cNavBar = rootBar();
        return null != cNavBar.backButton && View.VISIBLE == cNavBar.backButton.getVisibility();
    }

    /** 设置返回按钮监听器, null时恢复为回退 */
    public final void setBackListener(View.OnClickListener listener) {
        // A null listener restores the default back action, bound to the root bar.
        NavigationBar cNavBar = rootBar();
        if (null != cNavBar.backButton) {
            cNavBar.backButton.setOnClickListener(null != listener ? listener : new BackActionListener(cNavBar));
        }
    }

    /** 设置返回按钮图标 */
    public final void setBackIcon(Drawable icon) {
        // The text is cleared so that only the drawable shows. The button's width is left as it
        // is.
        NavigationBar cNavBar = rootBar();
        if (null != cNavBar.backButton) {
            cNavBar.backButton.setText(null);
            cNavBar.backButton.setBackgroundDrawable(icon);
        }
    }

    /**
     * Like the other back-button setters, this acts on the root bar and does nothing when the root
     * has no back button.
     */
    public final void setBackEnabled(boolean enabled) {
        NavigationBar cNavBar = rootBar();
        if (null != cNavBar.backButton) {
            cNavBar.backButton.setEnabled(enabled);
        }
    }

    /** 导航条没有标签按钮 */
    public final void setTabListener(View.OnClickListener listener) {
    }

    /** 导航条背景 */
    public final void setCustomBackground(int resId) {
        // Requires the root bar's view to contain navBackground.
        rootBar().view.findViewById(R.id.navBackground).setBackgroundResource(resId);
    }

    /**
     * Follows parentBar links up to the bar with no parent, and returns this when there is none.
     */
    private NavigationBar rootBar() {
        NavigationBar cNavBar = this;
        while (null != cNavBar.parentBar) {
            cNavBar = cNavBar.parentBar;
        }
        return cNavBar;
    }

    /***
     * 设置忙状态
     * @param isbusy
     */
    public final void setBusy(boolean isbusy) {
        // Shorthand for a busy change that ignores the refresh-button condition.
        setBusyState(isbusy, false);
    }

    /**
     * <pre>
     * Description:change busy state
     * </pre>
     * 
     * @param isBusy  busy flag
     * @param bRefreshOnlyCare  refresh only button care
     * 
     */
    public final void setBusyState(boolean isBusy, boolean bRefreshOnlyCare) {
        // 子导航条向上转接
        NavigationBar cNavBar = this;
        
        // Each bar on the chain counts its own busyDepth. Going busy, the walk stops at the first
        // bar whose depth rises above 1. Going idle, it stops at a bar still above 0, or at one
        // that would drop below 0 (clamped to 0). For example, two setBusy(true) calls on a root
        // give depth 2 and one indicator; the first setBusy(false) leaves depth 1 and returns, and
        // the second hides it.
        while (true) {
            if (isBusy) {
                cNavBar.busyDepth++;
                if (cNavBar.busyDepth > 1) {
                    return;
                }
            } else {
                cNavBar.busyDepth--;
                if (cNavBar.busyDepth < 0) {
                    cNavBar.busyDepth = 0;
                    return;
                } else if (cNavBar.busyDepth > 0) {
                    return;
                }
            }

            if (null == cNavBar.parentBar) {
                break;
            }
            
            cNavBar = cNavBar.parentBar;
        }

        if (null == cNavBar.contentBar) {
            return;
        }
        // With bRefreshOnlyCare, the view change is skipped when the root shows no refresh button,
        // although the depths above have already changed.
        if (bRefreshOnlyCare && !cNavBar.refreshVisible) {
            return;
        }

        
        // Going busy turns each non-GONE sibling of the busy bar INVISIBLE, so it keeps its space,
        // and then shows the busy bar. Going idle makes every INVISIBLE sibling VISIBLE again and
        // removes the busy bar. GONE siblings are never touched.
        ViewGroup parent = (ViewGroup) cNavBar.contentBar.getParent();

        if (isBusy) {
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (View.GONE != parent.getChildAt(i).getVisibility()) {
                    parent.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
            cNavBar.contentBar.setVisibility(View.VISIBLE);

            // The right button is switched between INVISIBLE and VISIBLE on its own too, and is
            // left alone when it is GONE.
            if (cNavBar.rightButton != null
                    && View.GONE != cNavBar.rightButton.getVisibility()) {
                cNavBar.rightButton.setVisibility(View.INVISIBLE);
            }
        } else {
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (View.INVISIBLE == parent.getChildAt(i).getVisibility()) {
                    parent.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            cNavBar.contentBar.setVisibility(View.GONE);

            if (cNavBar.rightButton != null
                    && View.INVISIBLE == cNavBar.rightButton.getVisibility()) {
                cNavBar.rightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /***
     * 是否显示忙状态
     * @return
     */
    public final boolean isBusy() {
        // 非根导航条，切换至根导航条进行操作
        NavigationBar cNavBar = this;
        
        while (null != cNavBar.parentBar) {
            cNavBar = cNavBar.parentBar;
        }
        
        // Busy state is read from the root, the only bar whose depth reaches the views.
        return (cNavBar.busyDepth > 0) ? true : false;
    }

    /***
     * 设置标题
     * @param text
     * @return
     */
    public final boolean setTitle(CharSequence text) {
        // Acts on this bar's own title view, so a child bar, which never binds widgets, returns
        // false.
        boolean bResult = true;
        if (titleView == null) {
            bResult = false;
        } else {
            titleView.setText(text);
        }

        return bResult;
    }

    /**
     * <pre>
     * Description:get navigation bar title
     * </pre>
     * 
     * @return String
     *          navigation bar title
     */
    public final String getTitle() {
    	// Without a title view, a dialog bar reports "" and an activity bar reports the activity
    	// title.
    	CharSequence text = null;
    	
        if (null == titleView) {
            if (null != dialog) {
                text = "";
            } else {
                text = activity.getTitle();
            }
        } else {
            text = titleView.getText();
        }
        
        return null != text ? text.toString() : null;
    }

    /** 用户自定义内容区域(提示窗等) */
	public final FrameLayout getExtraContainer() {
	    // Requires navExtraContainer to be a FrameLayout in this bar's view. Every call makes it
	    // visible again.
	    FrameLayout container = (FrameLayout) view.findViewById(R.id.navExtraContainer);
	    
	    container.setVisibility(View.VISIBLE);
	    
        return container;
	}
	
    /***
     * 设置logo的图片资源id
     * 
     * @param resId
     */
    public final void setLogoResource(int resId) {
        // The view is looked up again because applySettings may have dropped it. logoVisible makes
        // updateLogo move it in front of the title.
        logoVisible = true;
        if (null == logoView) {
            logoView = (ImageView) view.findViewById(R.id.navLogo);
        }

        updateLogo(View.VISIBLE);
        logoView.setImageResource(resId);
    }
    
    /***
     * 更新刷新按钮状态
     * @param visibility
     */
    private void setRefreshVisibility(int visibility) {
        // Does nothing when the bar has no refresh button.
        if (refreshButton != null) {
            if (View.VISIBLE == visibility) {
                // Showing refresh while the busy bar is visible turns the busy bar INVISIBLE.
                // Hiding refresh leaves the busy bar as it is.
                if (null != contentBar && View.VISIBLE == contentBar.getVisibility()) {
                    // 显示刷新，异步数据加载中时
                    contentBar.setVisibility(View.INVISIBLE);
                }
            }
            refreshButton.setVisibility(visibility);
        }
    }

    private void updateBackButton(String backTitle) {
        // A null title means there is no page to go back to, so the left button follows iconMode:
        // 1 shows the logo only, 2 the setting button, 3 an info button, and anything else hides
        // it. Mode 4 becomes 2 for home data and 1 otherwise.
        if (backTitle == null) {
            // mode
            int bMode = iconMode;
            if (4 == bMode) {
                bMode = page.isHomeData() ? 2 : 1;
            }

            if (1 == bMode) {
                // 回调按钮隐藏
                backButton.setVisibility(View.GONE);
                // logo label
                updateLogo(0);

            } else if (2 == bMode) {
                // 首页使用leftBar按钮，放置设置按钮
                if (!this.logoVisible) {
                    // The logo is hidden unless a centred logo was requested through logoVisible.
                    updateLogo(View.GONE);
                }
                // 回调
                backButton.setVisibility(View.VISIBLE);

                // setting
                Bitmap icon = null;
                // The skin's setting icon is used when it can be loaded; otherwise the built-in
                // setting drawable is used.
                if (null != skin && skin.hasAttribute("settingIcon")) {
                    icon = XBitmapPool.getInstance().getBitmap(
                            skin.getString("settingIcon"), 1, true);
                }

                if (null != icon) {
                    backButton.setBackgroundDrawable(new BitmapDrawable(icon));
                } else {
                    backButton.setBackgroundResource(R.drawable.settingDefault);
                }
                
                // 设置界面监听
                backButton.setOnClickListener(new OpenSettingsListener(this));
            } else if (3 == iconMode) {
                // 显示info
                backButton.setVisibility(View.VISIBLE);
                // The info mode uses the letter i as its label and opens the about view on click.
                backButton.setText("i");
                if (!this.logoVisible) {
                    updateLogo(View.GONE);
                }
                backButton.setOnClickListener(new OpenAboutListener(this));

            } else {
                backButton.setVisibility(View.GONE);
            }
        } else {
            // Back
            backButton.setVisibility(View.VISIBLE);

            // Icon order: a bitmap named after an @home: prefix, then the skin's returnIcon, then
            // the built-in home or text backgrounds.
            Bitmap backIcon = null;

            /* 是否为首页回调 */
            if (backTitle.startsWith("@home:")) {
                // substring(6) removes the six characters of @home:, so @home:icon.png loads
                // icon.png from the pool.
                backIcon = XBitmapPool.getInstance().getBitmap(backTitle.substring(6),
                        1, true);
            }

            /* 使用皮肤的返回图标 */
            if (null == backIcon && null != skin && skin.hasAttribute("returnIcon")) {
                backIcon = XBitmapPool.getInstance().getBitmap(
                        skin.getString("returnIcon"), 1, true);
            }

            if (null != backIcon) {
                backButton.setText(null);
                backButton.setBackgroundDrawable(new BitmapDrawable(backIcon));
                // A non-square icon widens the button to keep its aspect ratio. For example,
                // height 40 with a 60x30 icon gives a width of 80.
                if (backIcon.getWidth() != backIcon.getHeight()) {
                    ViewGroup.LayoutParams lp = backButton.getLayoutParams();
                    lp.width = (int) (lp.height * (1.0 * backIcon.getWidth() / backIcon
                            .getHeight()));
                    backButton.setLayoutParams(lp);
                }
            } else if ("@home".equals(backTitle)) {
                // Only the exact title @home, with no colon, gets the built-in home background
                // with no text.
                backButton.setBackgroundResource(R.drawable.homeBackBg);
                backButton.setText(null);
            } else {
                // 文字返回按钮
                backButton.setBackgroundResource(R.drawable.backTextBg);
                backButton.setText(backTitle);
                // The text button pads 12dp on the left and 6dp on the right and wraps its width
                // around the title.
                int padding = UiHelper.obtain().dipToPx(backButton.getContext(), 6);
                backButton.setPadding(padding * 2, 0, padding, 0);
                ViewGroup.LayoutParams lp = backButton.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                backButton.setLayoutParams(lp);
            }
            // logo label
            if (!this.logoVisible) {
                // The logo is hidden unless it was marked visible. The click listener that follows
                // sends the back action to this bar.
                updateLogo(View.GONE);
            }

            // 回返事件
            backButton.setOnClickListener(new BackActionListener(this));

        }
    }

    /**
     * order 0 hides the button. Order 2 shows the setting button, order 5 shows the custom button
     * from item, and any other positive order only updates text, enabled state and size. A
     * negative order is also hidden.
     */
    private void updateRightButton(BarItem item) {
        // 设置按钮显示
        if (rightButton != null) {
            // 有关注任何按钮，皆有效化其显示
            int visibility = (0 == item.order) ? View.GONE : View.VISIBLE;

            // 可见
            if (View.VISIBLE == visibility && item.order > 0) {
                if (2 == item.order) {
                    rightButton.setOnClickListener(new OpenSettingsChannelListener(this));
                    // setting
                    Bitmap settingBitmap = null;
                    if (null != skin && skin.hasAttribute("settingIcon")) {
                        settingBitmap = XBitmapPool.getInstance().getBitmap(
                                skin.getString("settingIcon"), 1, true);
                    }
                    if (null != settingBitmap) {
                        rightButton.setBackgroundDrawable(new BitmapDrawable(settingBitmap));
                    } else {
                        rightButton.setBackgroundResource(R.drawable.settingDefault);
                    }
                } else if (5 == item.order) {
                    /* 自定义按钮 */
                    rightButton.setOnClickListener(item.clickListener);
                    rightButton.setText(item.title);
                    if (0 != item.titleResId) {
                        rightButton.setBackgroundResource(item.titleResId);
                    } else {
                        rightButton.setBackgroundDrawable(item.icon);
                    }
                }
                // The title is applied for every positive order, including the setting button.
                rightButton.setText(item.title);

                // setButtonEnabled is called only when the enabled state actually changes.
                if (item.visible != rightButton.isEnabled()) {
                    UiHelper.obtain().setButtonEnabled(rightButton, item.visible);
                }

                // A text-button background makes the width wrap the text, with at least 3dp
                // padding on each side. Any other background fixes the width at 32dp with no
                // padding. Each switch happens only when the width mode actually changes.
                if (R.drawable.textButtonBg == item.titleResId
                        || R.drawable.textButtonAltBg == item.titleResId) {
                    //使用Text来作为标识图标ID
                    //此时按钮大小由内容变更，变更为 matchContent
                    ViewGroup.LayoutParams lp = rightButton.getLayoutParams();
                    if (ViewGroup.LayoutParams.WRAP_CONTENT != lp.width) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        int padding = UiHelper.obtain().dipToPx(rightButton.getContext(), 3);
                        if (rightButton.getPaddingLeft() < padding) {
                            /* 不能平均小于padding */
                            rightButton.setPadding(padding, 0, padding, 0);
                            rightButton.setLayoutParams(lp);
                        }
                        
                    }
                } else {
                    //使用图标ID来作为标识图标
                    //此时按钮大小为图标大小，不管文字大小
                    ViewGroup.LayoutParams lp = rightButton.getLayoutParams();
                    if (ViewGroup.LayoutParams.WRAP_CONTENT == lp.width) {
                        lp.width = UiHelper.obtain().dipToPx(rightButton.getContext(), 32);
                        rightButton.setPadding(0, 0, 0, 0);
                        rightButton.setLayoutParams(lp);
                    }
                }

                /*
                 * 还原title放置位置
                 */
                ViewGroup cParent = (ViewGroup) titleView.getParent();
                ViewGroup aParent = (ViewGroup) view.findViewById(R.id.navTitleTwoLine);

                // If applyPageState moved the title into the two-line container, showing the right
                // button puts it back in navTitleBar as a single 20sp line and hides the two-line
                // container.
                if (cParent == aParent) {
                    titleView.setSingleLine(true);
                    titleView.setLines(1);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                    cParent.removeViewInLayout(titleView);
                    cParent.setVisibility(View.GONE);

                    ViewGroup titleContainer = (ViewGroup) view.findViewById(R.id.navTitleBar);
                    LinearLayout.LayoutParams lPara =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.FILL_PARENT);
                    titleContainer.addView(titleView, 0, lPara);
                }
            } else if (View.VISIBLE == visibility) {
                visibility = View.GONE;
            }

            rightButton.setVisibility(visibility);
        }
    }    
    
    /***
     * 更新logo
     * @param visibility
     */
    private void updateLogo(int visibility) {
        // Callers pass View.VISIBLE (0) or View.GONE. The call does nothing after applySettings
        // has dropped the logo view.
        if (null != logoView) {
            logoView.setVisibility(visibility);

            if (logoView.getVisibility() == View.VISIBLE) {
                // A visible logo marked logoVisible is moved once into the title's parent at index
                // 0, centred with a 2dp right margin. Later calls find it there already and leave
                // it.
                if (this.logoVisible && logoView.getParent()!=titleView.getParent()) {
                    // 将logo移至标题前方
                    ((ViewGroup) logoView.getParent())
                            .removeViewInLayout(logoView);

                    ViewGroup cParent = (ViewGroup) titleView.getParent();

                    // 添加之title之前
                    LinearLayout.LayoutParams lPara = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    lPara.gravity = Gravity.CENTER;
                    lPara.rightMargin = UiHelper.obtain().dipToPx(2);

                    cParent.addView(logoView, 0, lPara);
                }

                // 是否有logo点击设置
                String title = activity.getResources().getString(R.string.logoLink);

                // A non-empty logoLink string resource makes the logo clickable. The string is
                // kept in homeLabel for the click listener.
                if (title != null && title.length() > 0) {
                    homeLabel = title;
                    logoView.setOnClickListener(new OpenDataListener(this));
                }
            }
        }
    }
}
