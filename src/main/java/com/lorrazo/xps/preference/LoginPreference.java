/*
 * A settings preference that shows either a login form or a logged-in user panel, built from field
 * descriptions in the form held by UserLoginProcess. onBindView creates the login process and
 * calls refreshForm, which picks the panel by whether a user token exists; when the form is not
 * ready it hides the login panel, sets formRequested and opens the form, and dataDidFinish later
 * redraws. Login runs through UserLoginProcess, whose success callback starts a config sync that
 * also ends in dataDidFinish. The formRequested flag, shared by refreshForm and the data
 * callbacks, tells a finished form load apart from a finished config sync.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.UserLoginProcess;
import com.lorrazo.lib.UserLoginProcess.Callback;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.SettingActivity;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginPreference extends XPreference implements Callback, XPSDataListener {
	private View rootView = null;
	SettingActivity activity = null;
	private UserLoginProcess loginProcess = null;
	/**
	 * True while a form load started by refreshForm is pending; dataDidFinish and dataDidFail
	 * clear it.
	 */
	private boolean formRequested = false;
	/**
	 * Selected user type, kept across redraws and used to pick per-type fields such as "register_"
	 * + userType.
	 */
	String userType = null;
	
	private View.OnClickListener linkListener = new ChannelClickListener(this);
	CompoundButton.OnCheckedChangeListener radioListener = new RadioCheckedListener(this);
	
	public LoginPreference(Context context) {
		super(context, null);
	}
	
	public LoginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		// Must come before refreshForm, which reads its form; each bind gets a fresh process.
		this.loginProcess = new UserLoginProcess(this);
		this.rootView = view;
		super.onBindView(view);
		
		refreshForm(false);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		// Assumes the host is a SettingActivity; the login, logout and callback methods all call
		// through this field.
		activity = (SettingActivity)getContext();
		return LayoutInflater.from(getContext()).inflate(R.layout.loginPreference, null);
	}
	
	/**
	 * rememberLogin true keeps the typed user name (used after a failed login); false reloads the
	 * stored name.
	 */
	final void refreshForm(boolean rememberLogin) {
		XPSService sdk = XPSService.getInstance();
		String usr = sdk.getConfig().getUserToken();
		XPSForm form = loginProcess.getForm();
		XPSFormField userTypeOption = form.findFieldByName("user_type");
		if(userTypeOption != null){
			// On the first pass the type comes from the field's value or its first option; later
			// passes push the remembered type back into the field. Without a user_type field the
			// type is cleared.
			if(userType == null){
				userType = userTypeOption.getValue();
				if(userType == null)
					userType = userTypeOption.getOptionList().get(0).Value;
			}else{
				userTypeOption.setValue(userType);
			}
		}else
			userType = null;
		
		// A null or empty token means logged out, so the login panel is shown.
		if(usr == null || usr.length() <= 0){
			View frmLogin = rootView.findViewById(R.id.loginPanel);
			frmLogin.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.userPanel).setVisibility(View.GONE);
			
			// && binds before ||, so the child count and needUpdate check form one alternative;
			// while a load is pending the form is drawn as is, otherwise an unready form is
			// fetched first.
			if(formRequested || form == null || form.getChilds().size() >= 2 && !form.needUpdate()){
				Button btnLogin = (Button)rootView.findViewById(R.id.loginButton);
				btnLogin.setText(R.string.login);
				btnLogin.setOnClickListener(new LoginClickListener(this));
				
				EditText edit = (EditText)rootView.findViewById(R.id.userName);
				if(!rememberLogin)edit.setText(sdk.getConfig().getUserName());
				
				XPSFormField field = form.findFieldByName("username");
				if(field != null){
					((TextView)frmLogin.findViewById(R.id.userNameLabel)).setText(field.title);
					edit.setHint(field.desc);
				}

				EditText edit2 = (EditText)rootView.findViewById(R.id.password);
				field = form.findFieldByName("password");
				if(field != null){
					((TextView)frmLogin.findViewById(R.id.passwordLabel)).setText(field.title);
					edit2.setHint(field.desc);
				}
				edit2.setText("");
				edit2.setOnEditorActionListener(new EditorActionListener(this));

				if(userType != null){
					userTypeOption = form.findFieldByName("user_type");
					LinearLayout grp = (LinearLayout)frmLogin.findViewById(R.id.userTypePanel);
					grp.setVisibility(View.VISIBLE);
					LinearLayout optiongrp = (LinearLayout)grp.findViewById(R.id.userTypeOptions);
					((TextView)optiongrp.findViewById(R.id.userTypeLabel)).setText(userTypeOption.getTitle());

					// Fewer than two children is taken to mean the option view has not been added
					// yet, so later redraws don't add a second set.
					if(optiongrp.getChildCount() < 2){//layout the options
						Context context = getContext();
						List<XItem> options = userTypeOption.getOptionList();
						View optionView = null;
						// param picks the layout: 0 or less gives a horizontal RadioGroup, 1 a
						// vertical one, and above 1 a table with param buttons per row.
						if(userTypeOption.param <= 1){
							RadioGroup radios = (RadioGroup)(optionView = new RadioGroup(context));
							RadioGroup.LayoutParams lpRadio = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lpRadio.weight = 1;
							if(1 == userTypeOption.param)
								radios.setOrientation(RadioGroup.VERTICAL);
							else
								radios.setOrientation(RadioGroup.HORIZONTAL);
							
							for(int i = 0; i < options.size(); i ++){
								RadioButton rb = new RadioButton(context);
								XItem si = options.get(i);
								rb.setText(si.Name);
								rb.setTag(si.Value);
								rb.setTextColor(Color.BLACK);
								rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								radios.addView(rb, lpRadio);
								// The first button is always checked, then a later match is
								// checked too; the RadioGroup unchecks the earlier one, so the
								// match wins. The listener is attached after setChecked, so these
								// initial checks don't reach radioListener.
								if(i == 0 || userTypeOption.getValue() != null && userTypeOption.getValue().equals(rb.getTag())){
									rb.setChecked(true);
								}
								rb.setOnCheckedChangeListener(radioListener);
							}
						}else{
							// Buttons in separate table rows share no RadioGroup, so each is also
							// gathered in radioList, stored as the table's tag.
							TableLayout radios = (TableLayout)(optionView = new TableLayout(context));
							radios.setOrientation(RadioGroup.VERTICAL);
							ArrayList<RadioButton> radioList = new ArrayList<RadioButton>();
							radios.setTag(radioList);
							TableRow row = null;
							int count = 0;
							LinearLayout.LayoutParams lpRadio = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lpRadio.weight = 1;
							for(int i = 0; i < options.size(); i ++){
								if(count == 0){
									row = new TableRow(context);
									radios.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								}
								
								// With param 3 and seven options, new rows start at i = 0, 3 and
								// 6, giving rows of 3, 3 and 1.
								count ++;
								if(count == userTypeOption.param){
									count = 0;
								}
								
								RadioButton rb = new RadioButton(context);
								XItem si = options.get(i);
								rb.setText(si.Name);
								rb.setTag(si.Value);
								rb.setTextColor(Color.BLACK);
								rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								row.addView(rb, lpRadio);//this is the difference between radio group
								// Unlike the RadioGroup case, the first button is checked only
								// when there is no value, since nothing would uncheck it later.
								if(userTypeOption.getValue() == null && i == 0 || userTypeOption.getValue() != null && userTypeOption.getValue().equals(rb.getTag())){
									rb.setChecked(true);
								}
								radioList.add(rb);
								rb.setOnCheckedChangeListener(radioListener);
							}
						}
						
						optiongrp.addView(optionView);
					}
				}
		
				Button btnBar = (Button)frmLogin.findViewById(R.id.registerButton);
				field = form.findFieldByName("register");
				// The generic field wins; otherwise the per-type one is tried, e.g. type "2" looks
				// up "register_2". The button tag holds the field value for linkListener.
				if(field == null && userType != null)
					field = form.findFieldByName("register_" + userType);
				if(field != null){
					btnBar.setVisibility(View.VISIBLE);
					btnBar.setText(field.getTitle());
					btnBar.setTag(field.getValue());
					btnBar.setOnClickListener(linkListener);
				}else{
					btnBar.setVisibility(View.GONE);
				}
				btnBar = (Button)frmLogin.findViewById(R.id.forgetPasswordButton);
				field = form.findFieldByName("forgetpwd");
				if(field == null && userType != null)
					field = form.findFieldByName("forgetpwd_" + userType);
				if(field != null){
					btnBar.setVisibility(View.VISIBLE);
					btnBar.setText(field.getTitle());
					btnBar.setTag(field.getValue());
					btnBar.setOnClickListener(linkListener);
				}else{
					btnBar.setVisibility(View.GONE);
				}
			}else{
				// Form not ready: hide the panel, mark the request and open the form;
				// dataDidFinish redraws once it arrives.
				frmLogin.setVisibility(View.GONE);
				formRequested = true;
				form.open(3, this);
				
			}
		}else{
			// Restores the type saved by doLogin, so the changepwd lookup uses the type chosen at
			// login.
			userType = sdk.getConfig().getStrConfig("login_user_type");
			View frmLogin = rootView.findViewById(R.id.userPanel);
			rootView.findViewById(R.id.loginPanel).setVisibility(View.GONE);
			frmLogin.setVisibility(View.VISIBLE);
			TextView txtUsr = (TextView)frmLogin.findViewById(R.id.userName);
			txtUsr.setText(XPSService.getInstance().getConfig().getUserName());

			XPSFormField field = form.findFieldByName("username");
			if(field != null){
				((TextView)frmLogin.findViewById(R.id.userNameLabel)).setText(field.title);
			}

			Button logout = (Button)frmLogin.findViewById(R.id.logoutButton);
			logout.setOnClickListener(new LogoutClickListener(this));
			
			Button regBar = (Button)frmLogin.findViewById(R.id.changePasswordButton);
			field = form.findFieldByName("changepwd");
			if(field == null && userType != null)
				field = form.findFieldByName("changepwd_" + userType);
			if(field != null){
				regBar.setVisibility(View.VISIBLE);
				regBar.setText(field.getTitle());
				regBar.setTag(field.getValue());
				regBar.setOnClickListener(linkListener);
			}else{
				regBar.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Requires a non-empty user name; an empty password is passed on as is.
	 */
	protected final void doLogin(){
		EditText edit = (EditText)rootView.findViewById(R.id.userName);
		String username = edit.getText().toString();
		if(username != null && username.length() > 0){
			edit = (EditText)rootView.findViewById(R.id.password);
			String password = edit.getText().toString();
			CheckBox check = (CheckBox)rootView.findViewById(R.id.rememberLogin);
			
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Saved before logging in so the logged-in panel can read the type back.
			XPSService.getInstance().getConfig().setConfig("login_user_type", userType); // keep the user type
			activity.applyTitle(activity.getResources().getString(R.string.loggingIn));
			loginProcess.login(username, password, check.isChecked());
		}else{
			Resources res = activity.getResources();
			String errmsg = String.format(res.getString(R.string.inputRequired), res.getString(R.string.userName));
			Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
			edit.requestFocus();
		}
	}
	
	/**
	 * onLoginComplete is called right away; the sync started here reports to this object through
	 * dataDidFinish or dataDidFail.
	 */
	protected final void doLogout(){
		activity.applyTitle(activity.getResources().getString(R.string.loggingOut));
		XPSService.getInstance().userLogout(true);
		XPSService.getInstance().syncConfig(3, this);
		activity.onLoginComplete();
	}

	///login process callback:
	@Override
	public void onLoingSuccess() {
		// Redraws into the user panel, then syncs config; that sync ends in dataDidFinish's second
		// branch, which removes the progress dialog and calls onLoginComplete.
		refreshForm(false);
		XPSService.getInstance().syncConfig(3, this);
	}

	@Override
	public void onLoginFailed(XException e) {
		// The dialog is removed only when no form load is pending.
		if(!this.formRequested)
			activity.removeDialog(90003);
		// One specific error code gets a fixed message; every other error is shown by UiHelper.
		if(69834 == e.Code)
			Toast.makeText(getContext(), R.string.loginRequestFailed, Toast.LENGTH_LONG).show();
		else
			UiHelper.obtain().showError(getContext(), e);
		// Passing true keeps the typed user name, while refreshForm clears the password.
		refreshForm(true);
	}
	
	//form delegate:
	@Override
	public void dataDidFinish(int requestId) {
		// Redraws before clearing the flag: with formRequested still true the draw condition
		// passes, so refreshForm draws the form instead of opening it again.
		if(formRequested){
			refreshForm(false);
			formRequested = false;
		} else {
			// Non-form completion, i.e. the config sync after login or logout: drop the dialog,
			// redraw and notify the activity.
			activity.removeDialog(90003);
			refreshForm(false);
			activity.onLoginComplete();
		}
	}

	@Override
	public void dataDidFail(XException e) {
		// Any failed load or sync logs the user out, then reports and redraws through
		// onLoginFailed while formRequested still holds, so the form is drawn rather than
		// requested again.
		XPSService.getInstance().userLogout(false);
		onLoginFailed(e);
		if(formRequested)
			formRequested = false;
	}
}
