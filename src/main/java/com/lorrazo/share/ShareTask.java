/*
 * Runs a share on a background thread for ShareActivity. send returns 1 when the share completed
 * here and null otherwise, storing any XException in error; onPostExecute, back on the UI thread,
 * passes an error to handleError or shows a success toast and finishes. A null result without an
 * error leaves the screen open so ShareActivity.onResume can settle an external share.
 */
package com.lorrazo.share;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;

final class ShareTask extends AsyncTask  {

	final ShareActivity activity;
	
	/**
	 * Cleared at the start of each send, written on the worker thread and read in onPostExecute.
	 */
	XException error = null;
	
	ShareTask(ShareActivity activity){
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		 return this.send( (ShareActivity[]) params );
	}

	@Override
	protected final void onPostExecute(Object result) {
		// send yields only Integer 1 or null, so this cast holds.
		Integer ret = (Integer) result;
		super.onPostExecute(result);
		 
		// 发送成功则关闭自身
		if(this.error!=null){ 
			this.activity.handleError( this.error );
		}else if(ret!=null && 1 == ret.intValue()){
			// 返回值为1代表执行成功
			Toast.makeText(this.activity, this.activity.getResources().getString(R.string.shareSuccess), Toast.LENGTH_LONG).show();
			this.activity.finish();
		}
	}

	/**
	 * 对参数中的ShareActivity所在的分享按钮点击之后的分享流程进行处理
	 * @param params
	 * @return 分享成功返回1，未完成或出错返回null
	 */
	private Integer send(ShareActivity... params) {
		 Integer ret = null;
		 try{ 
			this.error = null;
			// 发送
			ShareActivity si = params[0];
			// Forward mode posts first and reposts when the option is checked; comment mode below
			// does the reverse. If the first call throws, the second is skipped.
			if(R.string.share_forward == si.mode){
				// 发表文章
				final View vcontent = si.findViewById(R.id.content);
				EditText txtContent = (EditText) vcontent.findViewById(R.id.contentText); 
				CheckBox shareCb = (CheckBox)vcontent.findViewById(R.id.optionCheck);
				String content = txtContent.getText().toString();
				
				XPSArticle note = (XPSArticle) si.getShareData();
				ShareService wbService = ShareManager.createAuthHandler( note.extProps.getString("service"), si );
				wbService.post( note.getGuid(), content ); 
				if ( shareCb.isChecked() ){
					wbService.repost( note.getGuid(), content ); 
				}  
			}else if(R.string.share_comment == si.mode){
				// 转发文章
				final View vcontent = si.findViewById(R.id.content);
				EditText txtContent = (EditText) vcontent.findViewById(R.id.contentText); 
				CheckBox shareCb = (CheckBox)vcontent.findViewById(R.id.optionCheck);
				String content = txtContent.getText().toString();
				
				XPSArticle note = (XPSArticle) si.getShareData();
				ShareService wbService = ShareManager.createAuthHandler( note.extProps.getString("service"), si );
				wbService.repost( note.getGuid(), content ); 
				if (shareCb.isChecked() ){
					wbService.post( note.getGuid(), content ); 
				}  
			}else{
				final View vcontent = si.findViewById(R.id.content);
				EditText txtContent = (EditText) vcontent.findViewById(R.id.contentText);
				si.provider.setText( txtContent.getText().toString() );
				// false means the share completes outside the app; returning null here with no
				// error makes onPostExecute do nothing.
				if(!si.provider.submit()){
					// 分享流程未在此完成时先不结束分享界面，
					// 记录开始时间并保存当前的分享状态，返回后在onResume中处理
					si.startTime = System.currentTimeMillis();
					ShareManager.defaultHandler = si.provider;
					return ret;
				}
			}
			 
			// Reached only when no call threw and submit did not return false.
			ret = 1;
		}catch(XException e){
			this.error = e;
		}
		return ret;
	}

	@Override
	protected final void onPreExecute() {		 
		super.onPreExecute();
	}
}
