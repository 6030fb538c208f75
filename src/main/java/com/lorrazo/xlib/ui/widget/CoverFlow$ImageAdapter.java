package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;

import java.util.ArrayList;
import java.util.List;

public class CoverFlow$ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> imageUrls;
	
	private int shadowRadius = 0;
	private int shadowOffset = 0;

	int imageWidth = 0;
	int viewHeight = 0;
	int imageHeight = 0;

	public CoverFlow$ImageAdapter(Context c) {
		context = c;		
		
		setImageSize(XUIUtil.getInstance().dipToPx(160), XUIUtil.getInstance().dipToPx(182));		
	}
	
	public void setImageSize(int width,int height){
		imageWidth = width;
		imageHeight = height;
		this.viewHeight = height * 3/2;
	}	
	
	public void setShadow(int radius, int offset){
		shadowOffset = offset;
		shadowRadius = radius;
	}

	public void setDatas(List<? extends IXData> items){
		if(imageUrls!= null){
			imageUrls.clear();
		}
		
		if(items != null && items.size() > 0){
			if(imageUrls == null){
				imageUrls = new ArrayList<String>( items.size());
			}
			
			for (IXData data : items) {
				IXDataItem item = (IXDataItem) data;
				String icon = item.getIcon();
				if(icon != null && icon.length() > 0){
					imageUrls.add(icon);
				}else{
					imageUrls.add("");
				}
			}
		}					
	}	
	
	public int getCount() {
		return imageUrls == null ? 0 : imageUrls.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		if (convertView != null && convertView instanceof ImageView) {
			XImageView imageView = (XImageView)convertView;
			
			imageView.setImageDrawable(createItemDrawable(position));		
			imageView.setScaleTypeTopCrop(imageWidth, viewHeight);
		}
		else {
			XImageView imageView = new XImageView(context);
			convertView = (View)imageView;		
			
			int height = parent.getHeight();
			if(height > 1 && height < viewHeight)
			{
				imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, height));
			}else{
				imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, viewHeight));
			}
						
			imageView.setImageDrawable(createItemDrawable(position));
			imageView.setScaleTypeTopCrop(imageWidth, viewHeight);	
			if(this.shadowRadius != 0){
				imageView.getDrawEffect().setShadow(shadowRadius, shadowOffset, 0);
			}
		}	

		return convertView;
	}
	
	BitmapDrawable createItemDrawable(int position){
		String imageUrl = this.imageUrls.get(position);
		
		BitmapDrawable drawable = null;
		Bitmap temp = XBitmapPool.getInstance().getBitmap(imageUrl);
		
		if (temp == null) 
		{
			temp = XUIUtil.getInstance().getDefaultIconBitmap(3);			
		}
			
		if (temp !=null) {	
				temp = XBitmapPool.getInstance().createReflectionImage(temp, imageWidth, imageHeight, 1, 0);
				drawable = new BitmapDrawable(context.getResources(), temp);
				drawable.setAntiAlias(true);
		}		
		
		return drawable;
	}

}
