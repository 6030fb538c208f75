/*
 * Builds and drives a search bar whose behaviour is fixed by the mode given to createView.
 * createView inflates the bar, stores the host delegate and wires the input's search action, the
 * search button and, by mode, a focus or clear listener to helper listener objects. performSearch
 * hides the soft keyboard and then handles the text by mode: it filters through the callback,
 * opens a search data activity, or passes the text to the callback. applySettings reads the
 * inflated `view`, so it must run after createView.
 */
package com.lorrazo.xps.bar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.info.XPSBookcase;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.base.ActivityDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**搜索栏实现类。
 */
public final class SearchBar extends BaseBar {
    /**搜索栏模式：1 本地过滤，2 网络搜索，3 交由回调处理**/
    int mode;
    /**上下文引用**/
    ActivityDelegate host;

    /**此类栏专用：文本输入框实例**/
    EditText editText;
    /**此类栏专用：检索按钮实例**/
    Button searchButton;
    /**此类栏专用：清除按钮实例**/
    Button clearButton;
    
    boolean submitted = false;
    
    /**回调对象**/
    BarCallback listener;

    /**
     * The base settings are applied first. Then the skin's "searchBarBackground" container, if
     * any, paints the background view; a null skin or a missing container leaves the background
     * unchanged.
     */
    @Override
    public final void applySettings(XAttributeSet props, XUiSkin uiSkin) {
    	super.applySettings(props, uiSkin);
        if (uiSkin != null) {
            uiSkin = uiSkin.getContainer("searchBarBackground");
            if (uiSkin != null) {
                uiSkin.setBackground(this.view.findViewById(R.id.searchBarBackground));
            }
        }
    }
    
    /**创建搜索栏视图
     * @param proxy 代理
     * @param mode 搜索栏模式
     * @return 搜索栏视图
     */    
    public final View createView(ActivityDelegate proxy, int mode) {
        this.host = proxy;
        this.mode = mode;

        Activity activity = proxy.getActivity();
        // If the activity layout holds the stub, the bar is inflated in place. Otherwise a
        // detached view is inflated, and the caller must attach the returned view itself.
        ViewStub stub = (ViewStub)activity.findViewById(R.id.searchBarStub);
        if (stub != null)
        	view = stub.inflate();
        else
        	view = activity.getLayoutInflater().inflate(R.layout.searchBar, null);
        
    	editText = (EditText)view.findViewById(R.id.searchInput);
    	// The keyboard shows a search action key, and the editor listener receives that action.
    	editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    	editText.setOnEditorActionListener(new SearchEditorListener(this));
        searchButton = (Button)view.findViewById(R.id.searchButton);
    	// Mode 2 gets a hint and a focus listener, and mode 1 looks up the clear button. Other
    	// modes get neither, so clearButton stays null for them.
    	if (2 == mode) {
            editText.setHint(R.string.searchHint);
        	editText.setOnFocusChangeListener(new SearchFocusListener(this));
    	} else if (1 == mode) {
            clearButton = (Button)view.findViewById(R.id.clearButton);
            // A clear button hidden with GONE in the layout is treated as absent, so performSearch
            // never toggles it.
            if (clearButton != null && View.GONE == clearButton.getVisibility()) clearButton = null;
            if (clearButton != null) clearButton.setOnClickListener(new ClearClickListener(this));
    	}
        searchButton.setOnClickListener(new BarClickListener(this));
    	
    	return view;
    }
    
    /**设置回调侦听
     * @param listener 回调侦听
     */    
    public final void setListener(BarCallback listener) {
        this.listener = listener;
    }

    /**设置编辑区文字
     * @param value 文字
     */    
    public final void setText(CharSequence value) {
        if (this.editText != null) this.editText.setText(value);
    }

    /**收起软键盘，并按模式处理输入的文字*/
    final void performSearch() {
    	// The window token comes from the focused view, or from the decor view when nothing has
    	// focus. Without a host, the keyboard is left as it is.
    	if (host != null) {
        	Activity activity = host.getActivity();
    	   	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	if (imm.isActive()) {
        	    View view = activity.getCurrentFocus();
        	    if (null == view) view = activity.getWindow().peekDecorView();
        	    if (null != view) {
                   imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    	        
        	    }
        	}
    	}

        // In mode 1, empty text becomes null. Null shows the search button and hides the clear
        // button, and non-empty text does the reverse. INVISIBLE keeps each button's layout space.
        // The callback then receives the value, which may be null.
        if (1 == mode) {
            String value = this.editText.getText().toString();
            if (value != null && value.length() <= 0) value = null;
            if (value == null) {
                if (this.clearButton != null) this.clearButton.setVisibility(View.INVISIBLE);
                if (this.searchButton != null) this.searchButton.setVisibility(View.VISIBLE);
            } else {
                if (this.clearButton != null) this.clearButton.setVisibility(View.VISIBLE);
                if (this.searchButton != null) this.searchButton.setVisibility(View.INVISIBLE);
            }
            if (listener != null) listener.onItemSelected(value);
        } else if (2 == mode) {
            String value = this.editText.getText().toString();
            // In mode 2, non-empty text either opens a bookcase activity when no listener is set
            // or goes to onItemChanged. Empty text shows a toast instead.
            if (value != null && value.length() > 0) {
            	if (null == this.listener) {
                    XPSBookcase xbk = new XPSBookcase();
                    // When loadByArea returns true, the loaded bookcase is used as is. Otherwise
                    // it gets fixed fields, the keyword as its title, and UI params from a JSON
                    // literal; a parse failure is swallowed and leaves uiParams unset.
                    boolean directLaunch = xbk.loadByArea(6);
                    if (!directLaunch) {
                        xbk.uiType = 1;
                        xbk.sourceType = 12;
                        xbk.area = 6;
                        xbk.title = value;
                        try {
							xbk.uiParams = new JsonPropSet(new JSONObject("{\"titleLineCount\":2,\"descLineCount\":1,\"dateLineCount\":1}"));
						} catch (JSONException e) {
						}
                    }
                    // The keyword is set in both branches, so a loaded bookcase also searches for
                    // the typed text.
                    xbk.setSearchKeyword(value);
                    
                    XPSDataIntent intent = new XPSDataIntent(this.host.getActivity(), xbk);
                    this.host.getActivity().startActivity(intent);       
            	} else {
            		this.listener.onItemChanged(value);
            	}
            } else {
            	host.showToastRes(R.string.searchKeywordRequired);
                this.editText.setFocusable(true);
            }
        } else if (3 == mode) {
            // In mode 3, the text is passed on with no button changes, and empty text becomes
            // null.
            String value = this.editText.getText().toString();
            if (value != null && value.length() <= 0) value = null;
            if (listener != null) listener.onItemChanged(value);        	
        }
    }
}
