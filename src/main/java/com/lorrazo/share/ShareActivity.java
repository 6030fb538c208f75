/*
 * Screen where the user writes or confirms a share. The string-resource id in EXTRA_UID both
 * titles the screen and picks the mode: share_forward and share_comment edit text for an article's
 * service with a 140-character counter and an extra post or repost option, while any other id
 * builds a ShareProvider from intent extras and shows its text read-only. Sending runs ShareTask;
 * when a provider's submit finishes outside the app, ShareTask records startTime and
 * ShareManager.defaultHandler, and onResume settles the outcome.
 */
package com.lorrazo.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import java.util.HashMap;

/**
 * 分享的辅助Activity
 */
public class ShareActivity extends BaseActivity implements ShareCallback{

	/**
	 * Holds the EXTRA_UID resource id; ShareTask compares it with share_forward and share_comment
	 * to choose how to send.
	 */
	int mode = 0;
	// 当前使用的分享应用
	ShareProvider provider = null;
	// 标识Activity是否已经被销毁
	private boolean destroyed = false; 
	// 字符计数
	TextView counter = null;
	// 开始执行带有回调的第三方分享动作的时间
	long startTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning here leaves provider null, which onResume checks before use.
		if(getImpl()==null){
			return;
		}
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 设置界面显示
		this.setContentView(R.layout.share);
		// 取得分享类型
		int id = getIntent().getIntExtra(Intent.EXTRA_UID, 0);
		// 设置Activity标题
		this.setTitle(id);
		// 显示工具栏
		this.showNavbar();
		this.getNavBar().setTitle( this.getTitle() );
		this.mode = id;
		
		final View vcontent = this.findViewById(R.id.content);
		EditText txtContent = (EditText) vcontent.findViewById(R.id.contentText);

		this.counter = (TextView) vcontent.findViewById(R.id.counter);
		if(R.string.share_forward == id){
			// 发表文章
			// 取得绑定信息
			int type = ShareManager.getChannelId( ((XPSArticle)super.getData()).extProps.getString( "service" ) );
			// The provider is looked up from the article's "service" property; attach makes this
			// activity its listener only if none was set.
			this.provider = ShareManager.createHandler(type); 
			this.provider.attach(this);
			
			// 显示字符计数
			counter.setVisibility(View.VISIBLE);
			// The counter starts at 140; the same text field then gets a CharLimitFilter bound to
			// this activity.
			counter.setText(String.valueOf(140));
			
			// 支持同时转发
			CheckBox chkBox = (CheckBox) vcontent.findViewById(R.id.optionCheck); 
    		chkBox.setText(R.string.alsoRepost);
    		chkBox.setVisibility( View.VISIBLE ); 
    		
			txtContent.setFilters( new InputFilter[]{new CharLimitFilter(this)} );
		}else if(R.string.share_comment == id){ 
			// 转发文章
			// 取得绑定信息
			int type = ShareManager.getChannelId( ((XPSArticle)super.getData()).extProps.getString( "service" ) );
			this.provider = ShareManager.createHandler(type); 
			this.provider.attach(this);
			
			// 显示字符计数
			counter.setVisibility(View.VISIBLE);
			counter.setText(String.valueOf(140));
			
			// 支持同时发表
			CheckBox chkBox = (CheckBox) vcontent.findViewById(R.id.optionCheck); 
    		chkBox.setText(R.string.alsoPost);
    		chkBox.setVisibility( View.VISIBLE ); 
    		
			txtContent.setFilters( new InputFilter[]{new CharLimitFilter(this)} );
		}else{ 
			// 分享非文章
			this.provider = ShareManager.createHandler(id); 
			this.provider.attach(this);
			
			// 初始化分享数据
			this.provider.setTitle( this.getIntent().getStringExtra(Intent.EXTRA_TITLE) );
			this.provider.setText( this.getIntent().getStringExtra(Intent.EXTRA_TEXT) );
			this.provider.setTemplate( this.getIntent().getStringExtra(Intent.EXTRA_TEMPLATE) );
			// The cast assumes EXTRA_STREAM holds a HashMap; any other Serializable type throws
			// ClassCastException here, while a missing extra passes null.
			this.provider.setExtras( (HashMap<String, String>)this.getIntent().getSerializableExtra(Intent.EXTRA_STREAM) );
			this.provider.setIconResource( this.getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) );
			this.provider.setIconPath( this.getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_ICON) );
			
			// 显示分享内容
			txtContent.setText( this.provider.getText() );
			// 内容不能编辑
			txtContent.setFocusable(false);
			
			// 显示标题
			EditText txtTitle = (EditText) this.findViewById(R.id.titleText);
			// The title row appears only for shareWithTitle with a non-null title, and clearing
			// the key listener makes it read-only.
			if(this.provider.getTitle()!=null && R.string.shareWithTitle == id){
				txtTitle.setVisibility( View.VISIBLE );
				txtTitle.setText( this.provider.getTitle() ); 
				txtTitle.setKeyListener( null ); 
			}
			
			// 显示分享动作
			if(this.provider.getLabelResId()!=0){  
				 CheckBox chkBox = (CheckBox) vcontent.findViewById(R.id.optionCheck); 
	    		 chkBox.setText(this.provider.getLabelResId());
	    		 chkBox.setVisibility( View.VISIBLE );
				 chkBox.setOnCheckedChangeListener(new ShareCheckListener(this));   
			}
			
			// 显示分享的图标
			if(this.provider.getIconResource()!=null){
				ImageView ivIcon = (ImageView) vcontent.findViewById(R.id.iconImage);
	    		ivIcon.setVisibility(View.VISIBLE); 
	    		ivIcon.setImageBitmap( XBitmapPool.getInstance().loadBitmap(this.provider.getIconResource()) );
			}
		}
		
		// 设置回调监听
		this.provider.setListener(this);
		
		// 设置点击后分享动作
		View btnSend = this.findViewById(R.id.sendButton); 
		btnSend.setOnClickListener( this.clickListener );
		
		// 延迟获取焦点
		btnSend.postDelayed(new FocusRunnable(this), 50);
	}

	View.OnClickListener clickListener = new ShareClickListener(this);
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.destroyed = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.provider.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// Clearing defaultHandler keeps a later ShareActivity's onResume from treating this
		// provider as a pending share.
		ShareManager.defaultHandler = null;
		this.destroyed = true;
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs only while this provider awaits an external result. An error with code 0 or 65538
		// finishes the screen and any other code is shown; with no error, returning within 5000 ms
		// reports 65539, e.g. coming back after 3 s gives t = 3000, while 7 s gives 65544.
		if(this.provider!=null && ShareManager.defaultHandler == this.provider){
    		XException e = this.provider.getError();
    		if(e!=null){
    			if(e.Code!=0 && 65538!=e.Code){
    				this.showError( e );
    			}else{
    				this.finish();
    			}
    		}else if(this.startTime>0 ){
    			long t = System.currentTimeMillis() - this.startTime;
    			if( t<5000L ){
    				this.handleError( new XException(65539, this.getResources().getString(R.string.shareInterrupted)));
    			}else{
    				this.handleError(new XException(65544, this.getResources().getString(R.string.shareResultUnknown)));
    			}
    			
    		}
    		// Reset so the same share is not judged again on the next resume.
    		this.startTime = 0;
    	}
	}

	public final void onSubmit(){   
		// Starts ShareTask like the send button, but without marking the nav bar busy or disabling
		// the button.
		new ShareTask(this).execute(new ShareActivity[]{this});  
	}
	
	public final void onDone(){
		this.finish();
	}
	
	public final void onError(XException e){
		this.showError(e);
		this.getNavBar().setBusy(false);
		this.findViewById(R.id.sendButton).setEnabled(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.provider!=null){
		}
	}

	/**
	 * 统一的错误处理
	 * 错误码为65543时提示用户重试，其它错误按正常的提示方式呈现
	 */
	final void handleError(XException e){
		// On this path the nav bar stays busy and the send button stays disabled while the
		// provider prompts.
		if(65543==e.Code){
			this.provider.promptRetry();
		}else{ 
			this.showError( e ); 
			this.getNavBar().setBusy(false);
			this.findViewById(R.id.sendButton).setEnabled(true);
		}
	}
	
	/**
	 * 显示错误信息，Activity已销毁时不提示
	 */
	private void showError(XException e){
		if(this.destroyed)return;
		// Code 65546 gets a fixed toast rather than the error's own message.
		if(65546 == e.Code){
			Toast.makeText(this, this.getResources().getString(R.string.shareErrorToast), Toast.LENGTH_LONG).show();
		}else{
			// 其它错误直接提示给用户
			UiHelper.obtain();
			UiHelper.showError(this, e);
		}
	}

	// 供分享任务取得当前文章数据
	final XPSData getShareData(){
		return super.getData();
	}
}
