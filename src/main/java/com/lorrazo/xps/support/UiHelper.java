/*
 * Shared UI helper built on XUIUtil that turns XException codes into user messages and opens local
 * files by MIME type. It also builds views from UI template ids and supplies skin-driven default
 * icons and click effects. obtain creates one instance and registers it as the inherited
 * mInstance. The icon methods load the noIcon/noIconBig skin names lazily. resetClickEffect clears
 * those names so the next icon request reads the skin again. scaleViews rescales fixed layout
 * sizes through a whole view tree.
 */
package com.lorrazo.xps.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XClickEffect;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public final class UiHelper extends XUIUtil {
	/**
	 * Lazily created by obtain with no synchronization, so the first call must not race with
	 * another thread.
	 */
	private static UiHelper _m = null;
	
	/**
	 * null means "not loaded yet"; loadIconNames turns a missing value into "" so the skin is not
	 * queried again.
	 */
	private String noIcon = null;
	private String noIconBig = null;
	
	private UiHelper() {
	}

	public static UiHelper obtain(){
		if(null == _m){
			_m = new UiHelper();
			// The instance is also stored in the inherited mInstance, so getInstance on the base
			// type returns this subclass.
			mInstance = _m;
			UiHelper.getInstance();
		}
		return _m;
	}
	
	public final static void showError(Context ctx, XException ex){
		android.widget.Toast.makeText(ctx, buildErrorMessage(ctx, ex), android.widget.Toast.LENGTH_LONG).show();
	}
	
	public final static String buildErrorMessage(Context ctx, XException ex){
		if(null == ex){
			return null;
		}
		
        StringBuilder msg = new StringBuilder(256);
        // For this one code the localized errorNotice text comes first, then the hex code, then
        // the exception message on its own line. For other codes the message comes first.
        if(73728 == ex.Code){
        	msg.append(ctx.getResources().getString(R.string.errorNotice));
        	msg.append(" (Code=0x");
        	msg.append(Integer.toHexString(ex.Code));
        	msg.append(")\n");
        	msg.append(ex.getMessage());
        }
        else{
        	String message = ex.getMessage();
	    	// A fixed English fallback is used only when the exception carries no message. For
	    	// example, code 65540 with a null message yields "Invaild url!(Code=0x10004)".
	    	// Unlisted codes give an empty text, so only "(Code=0x...)" remains.
	    	if(null == message){
	    		switch(ex.Code){
	    		case 65537:
	    			message = "Invaild xml or data!";
	    			break;
	    		case 65539:
	    		case 65543:
	    			message = "Unauthorized!";
	    			break;
	    		case 65540:
	    			message = "Invaild url!";
	    			break;
	    		case 65542:
	    			message = "Unzip failed!";
	    			break;
	    		case 65544:
	    			message = "Unknown!";
	    			break;
	    		case 65545:
	    			message = "File access error!";
	    			break;
	    		case 69632:
	    			message = "Server error!";
	    			break;
	    		case 69834:
	    			message = "Invaild auth!";
	    			break;
	    		default:
	    			message = "";
	    		}
	    	}
	    	
	    	msg.append(message);
	    	msg.append("(Code=0x");
	    	msg.append(Integer.toHexString(ex.Code));
	    	msg.append(')');
        }
    	
    	return msg.toString();
	}
	
	/**
	 *  按照指定MIME类型打开本地文件
	 */
	public static boolean openFile(String filePath, BaseActivity activity) {
 		// Requires a dot after the first character. The extension keeps its leading dot and is
 		// lowercased, so "/sdcard/a.PDF" looks up ".pdf".
 		if(null != filePath && filePath.indexOf('.') > 0){
	 		try{
		 		String ext = filePath.substring(filePath.lastIndexOf("."));
		 		ext = ext.toLowerCase(Locale.getDefault());
		 		String type = XFileType.getInstance().getMimeType(ext);
 				Intent intent = new Intent(Intent.ACTION_VIEW);
 				intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
 				activity.startActivity(intent);
	 			
	 			return true;
	 		}
	 		catch(Exception e){
	 			Toast.makeText(activity, "\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd\u00fb\ufffd\u0430\ufffd\u05f0\ufffd\udabe\udeb8\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\u04e6\ufffd\ufffd.", Toast.LENGTH_LONG).show();
	 		}
 		}
 		return false;
	}
	
	/** 静态函数，通过UI模板id，判断模板是否可用 */
	public static boolean hasUiTemplate(String tid, String rootlabel){
		// A template counts as usable only when the id is non-empty and the config resolves it to
		// a file path.
		return  (null != tid) && (tid.length() > 0) 
		&& (null != XPSService.getInstance().getConfig().getUiTemplateFilePath(tid, rootlabel, 3));
	}
	
	/**
	 * 静态函数，通过UI模板id，生成并返回UI
	 */
	public static View inflateTemplate(LayoutInflater lih, String tid, String rootlabel, ViewGroup parent){
		View v = null;

		if((null != tid) && (tid.length() > 0)){
			String uiPath = XPSService.getInstance().getConfig().getUiTemplateFilePath(tid, rootlabel, 3);
			if(null != uiPath){
				// The layout is chosen from the resolved path: "banner." or "cell." must appear
				// after position 0. Two specific cell ids get their own layouts. A path containing
				// neither leaves v null.
				if(uiPath.indexOf("banner.") > 0)
					v = lih.inflate(R.layout.templateBanner, parent, false);
				else if(uiPath.indexOf("cell.") > 0){
					if(tid.equals("05c76e73-1f00"))	//! 特例
						v = lih.inflate(R.layout.templateCell1f00, parent, false);
					else if(tid.equals("05c76e73-2b00"))	//! 特例
						v = lih.inflate(R.layout.templateCell2b00, parent, false);
					else
						v = lih.inflate(R.layout.templateCell, parent, false);
				}
			}
			else{
				ByteArrayOutputStream bs = new ByteArrayOutputStream(20480);
				byte[] bi = null;
				if(null != uiPath){
					FileInputStream fs = null;
					try{
						fs = new FileInputStream(uiPath);
						byte[] bb = new byte[4096];
						int rd = 0;
						while((rd = fs.read(bb)) > 0){
							bs.write(bb, 0, rd);
						}
						
						bs.flush();
						
						bi = bs.toByteArray();
						bs.close();
						
					}
					catch(Exception e){
						XLog.getLog().error("Invaild template ui: " + uiPath, e);
					}
					finally{
						try{
							if(null != fs)
								fs.close();
						}
						catch(IOException e){}
					}
				}
				if(null != bi){
					try{
						XLog.getLog().debug("template ui size: " + bi.length);
						
						// 通过反射调用，根据模板生成UI
						Class<?> xmlBlockClass = Class.forName("android.content.res.XmlBlock");
						java.lang.reflect.Constructor<?> xmlBlockCtor = xmlBlockClass.getConstructor(new Class[]{byte[].class});
						Object block = xmlBlockCtor.newInstance(new Object[]{bi});
						java.lang.reflect.Method newParseMethod = xmlBlockClass.getMethod("newParser");
						XmlPullParser parser = (XmlPullParser)newParseMethod.invoke(block);
						
						return lih.inflate(parser, parent, false);
					}
					catch(Exception e){
						XLog.getLog().error("Invaild template ui: " + uiPath, e);
					}
				}
			}
		}
		
		return v;
	}
	
	/** 覆盖继承 */
	@Override
	public final Bitmap getDefaultIconBitmap(int iconSize){
		// The skin names are read on first use only. Sizes 2 and 3 take the big icon and every
		// other size takes the small one.
		if(null == noIcon){
			loadIconNames();
		}
		
		String si = null;
		switch(iconSize){
		case 2:
		case 3:
			si = noIconBig;
			break;
		default:
			si = noIcon;
		}
		
		Bitmap bmp = null;
		if(null != si && si.length() > 0)
			bmp = XBitmapPool.getInstance().getBitmap(si, 0, true);
		
		// Falls back to the bundled defaultIcon when the skin names no icon or the pool has no
		// bitmap. The result is still null if that resource is not a BitmapDrawable.
		if(null == bmp){
			Drawable defaultIcon = mRes.getDrawable(R.drawable.defaultIcon);
			if(defaultIcon instanceof BitmapDrawable){
				bmp = ((BitmapDrawable)defaultIcon).getBitmap();
			}
		}
		return bmp;			
	}
	
	/**
	 * Follows the same icon choice as getDefaultIconBitmap. When the resource is not a
	 * BitmapDrawable, it is applied by resource id instead, so the view always gets an image.
	 */
	public final void applyIcon(ImageView iv, int iconSize){
		if(null != iv){
			if(null == noIcon){
				loadIconNames();
			}
			
			String si = null;
			switch(iconSize){
			case 2:
			case 3:
				si = noIconBig;
				break;
			default:
				si = noIcon;
			}
			
			Bitmap bmp = null;
			if(null != si && si.length() > 0)
				bmp = XBitmapPool.getInstance().getBitmap(si, 0, true);
			
			if(null != bmp){
				iv.setImageBitmap(bmp);
			}
			else{
				Drawable defaultIcon = iv.getResources().getDrawable(R.drawable.defaultIcon);
				if(defaultIcon instanceof BitmapDrawable){
					iv.setImageBitmap(((BitmapDrawable)defaultIcon).getBitmap());
				}
				else{
					iv.setImageResource(R.drawable.defaultIcon);
				}
			}
		}
	}

	public final Drawable getDefaultIconDrawable() {
		if(null == noIcon){
			loadIconNames();
		}
		
		Bitmap bmp = null;
		// Always uses the big icon name, whatever size the caller needs.
		String si = noIconBig;
		if(null != si && si.length() > 0)
			bmp = XBitmapPool.getInstance().getBitmap(si, 0, true);
		
		return null != bmp ? new BitmapDrawable(bmp) : mRes.getDrawable(R.drawable.defaultIcon);
	}

	/**
	 * Empty strings mark "loaded but absent", which keeps the null-check callers from reloading on
	 * every call.
	 */
	private void loadIconNames(){
		XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		if(null != skin){
			noIcon = skin.getString("noIcon");
			noIconBig = skin.getString("noIconBig");
		}
		if(null == noIcon)
			noIcon = "";
		if(null == noIconBig)
			noIconBig = "";
	}
	
	public final void resetClickEffect() {
		// Resetting the cached names makes the next icon call re-read the skin, so a skin change
		// also updates default icons.
		noIcon = null;
		noIconBig = null;
		
		XClickEffect ck = null;
		XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		if(null != skin){
			Bitmap bmp = skin.getBitmap("iconClickMask");
			if(null != bmp){
				ck = new XClickEffect();
				ck.setPressedMask(new BitmapDrawable(mRes, bmp));
			}
		}
		
		// Without a skin mask bitmap, the pressed state falls back to the solid clickMask color.
		if(null == ck){
			ck = new XClickEffect();
			ck.setPressedMask(new ColorDrawable(mRes.getColor(R.color.clickMask)));
		}
		
		super.setDefaultClickEffect(ck);
	}
	
	public final void scaleViews(ViewGroup contentView, float scaleX, float scaleY){
		int di, dcnt = contentView.getChildCount();
		View vi;
		ViewGroup.LayoutParams lps;
		int vw, vh;
		
		for(di = 0; di < dcnt; di++){
			vi = contentView.getChildAt(di);
			
			lps = vi.getLayoutParams();
			
			vw = lps.width;
			vh = lps.height;
			// Only positive pixel sizes are scaled, so MATCH_PARENT and WRAP_CONTENT (negative
			// constants) and 0 stay as they are. A zero factor leaves the size unchanged. The
			// product is truncated, so a width of 101 with scaleX 0.75 becomes 75.
			if(vw > 0 && 0 != scaleX)
				vw = (int) (vw * scaleX);
			if(vh > 0 && 0 != scaleY)
				vh = (int) (vh * scaleY);
			
			lps.width = vw;
			lps.height = vh;
			
			// Recurses depth-first so every nested child is resized. The params are changed in
			// place and no new layout is requested here.
			if(vi instanceof ViewGroup)
				scaleViews((ViewGroup)vi, scaleX, scaleY);
		}
	}

}
