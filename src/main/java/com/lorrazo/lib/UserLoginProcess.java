/*
 * Logs in through a two-step listener exchange: login or reLogin sets loginPending and opens the
 * login form, the first successful dataDidFinish fills the form fields and posts it, and the next
 * success applies the credentials to the config and notifies the callback. A failure at either
 * step clears the pending flag and reports the exception.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XException;

/**
 * 用户登录过程，本类用于完成，登录过程，支持自动登录
 */
public class UserLoginProcess implements XPSDataListener {
    
	/**
	 * 登录表单对象
	 */
	private XPSForm loginForm;
	
	/**
	 * Tells dataDidFinish whether the form-open step or the form-post step just finished.
	 */
	private boolean loginPending=false;
	
	private String userName;
	private String password;
	private boolean autoLogin;
	
	private Callback callback;
	public interface Callback
	{
		/**
		 * 登录成功
		 */
		public void onLoingSuccess();
		
		/**
		 * 登录失败
		 */
		public void onLoginFailed(XException excp);
	}
	
	
	public UserLoginProcess(Callback callback)
	{
		// The form is resolved before the callback is stored; it falls back to a default form when
		// none is configured.
		loadLoginForm();
		this.callback=callback;
	}
	
	public XPSForm getForm()
	{
		return loginForm;
	}
	
	/**
	 * 提交登录表单登录
	 * @param userName 用户名
	 * @param password 密码
	 * @param autoLogin 是否支持自动登录,true,保存密码，false不保存
	 */
	public void login(String userName,String password,boolean autoLogin)
	{
		this.autoLogin=autoLogin;
		this.userName=userName;
		
		// A null password is stored as an empty string.
		if(password==null)
		{
			this.password="";
		}
		else
		{
			this.password=password;
		}
		
		loginPending=true;
		loginForm.open(1,this);
	}
	
	/**
	 * 重新登录
	 */
	public void reLogin()
	{
		// Reuses the credentials from the last login call; before any login they are null and
		// autoLogin is false.
		loginPending=true;
		loginForm.open(1,this);
	}
	
	
	
	/**
	 * 加载登录表单
	 */
	private void loadLoginForm()
	{
		XPSService service=XPSService.getInstance();
		String loginDataId=service.getConfig().getLoginForm();
		if(loginDataId!=null)
		{
			loginForm=service.getForm(loginDataId);
		}
		
		if(loginForm==null)
		{//未找到配置的登录表单时使用默认表单
			// Fallback form with guid "loginform" when no configured form id or form is found.
			loginForm=new XPSForm(null);
			loginForm.guid="loginform";
		}
	}
	
	@Override
	public void dataDidFinish(int result) {
		// A nonzero result is ignored here; neither callback method is called.
		if(result==0)
		{//返回成功
			XPSService  service=XPSService.getInstance();
			XPSConfig config=service.getConfig();
			if(loginPending)
			{//打开登陆表单成功
				loginPending=false;
				// Fields are copied into a new array before being iterated.
				XDataArray<IXData> childs=new XDataArray<IXData>(2);
				childs.addAllData(loginForm.getChilds());
				for(IXData o:childs)
				{
					XPSFormField field=(XPSFormField)o;
					if(field.name!=null&&field.name.length()>0)
					{
						// Names match case-insensitively; any other field reads config key
						// "login_" plus its name, e.g. "domain" reads "login_domain", and keeps
						// its value when that key is null.
						if("username".equalsIgnoreCase(field.name))
						{//用户名，密码字段
							field.setValue(userName);
						}
						else if("password".equalsIgnoreCase(field.name))
						{
							field.setValue(password);
						}
						else//其它字段在config使用login_name保存
						{
							String value=config.getStrConfig("login_"+field.name);
							if(value!=null)
							{
								field.setValue(value);
							}
						}
					}
				}//end for
				//开始提交 登陆表单
				service.postForm(loginForm, this);
			}
			else
			{//登录成功
				  //使用户名和密码生效
				config.setUserName(userName);
				// The user name is saved either way, but the password only when autoLogin is true.
				if(autoLogin)
				   config.setUserPass(password);
				config.setAutoLogin(autoLogin);
				
				if(callback!=null)
					callback.onLoingSuccess();
			}
		}
	}//end method 

	@Override
	public void dataDidFail(XException xpsException) {
		loginPending=false;
		if(callback!=null)
		{
			callback.onLoginFailed(xpsException);
		}
	}
	
	
	
}
