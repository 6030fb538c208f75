/*
 * Caches decoded bitmaps by file path behind soft references held in a map, through a single
 * shared instance. getBitmap checks the map and decodes through loadFile on a miss. When the map
 * has reached maxSize, it first drains up to three references the collector has cleared from the
 * reference queue, removing their keys. Bitmaps requested as pinned are also held strongly in
 * pinnedBitmaps, so their soft references are not cleared until clear() empties that list.
 * Separate helpers build scaled and reflected bitmaps without touching the cache.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bitmap缓存池
 */
public class XBitmapPool {
	/**
	 * The shared instance, created lazily by the first getInstance call.
	 */
	protected static XBitmapPool instance=null;
	
	/**
	 * maxSize is static, so setMax affects the limit for every caller. A value of 0 or less turns
	 * caching off except for pinned requests.
	 */
	private static int maxSize=32;
	
	private HashMap<String, PoolEntry> cache=null;
	/**
	 * Strong references that keep pinned bitmaps reachable, so their soft entries survive memory
	 * pressure.
	 */
	private ArrayList<Bitmap> pinnedBitmaps;
	
	/**
	 * The collector enqueues cleared PoolEntry objects here, and freePool drains them.
	 */
	private ReferenceQueue<Bitmap> queue;
	
	protected XBitmapPool(){
		cache=new HashMap<String,PoolEntry>(32);
		queue=new ReferenceQueue<Bitmap>();
		pinnedBitmaps=new ArrayList<Bitmap>(8);
	}
	
	/**
	 * 获取唯一Bitmap缓冲池实例
	 * @return
	 */
	public static XBitmapPool getInstance(){
		if(instance==null){
			instance=new XBitmapPool();
		}
		return instance;
	}
	
	public void setMax(int max){
		maxSize=max;
	}
	
	/**
	 * 清除内存缓存
	 */
	public void clear(boolean freeBmp){
		if(cache!=null){
			XLog.getLog().debug("XBitmapPool.clear... "+freeBmp);
			// The pinned list is dropped first so those bitmaps are no longer held strongly. The
			// queue is then drained, live bitmaps are optionally recycled, and finally the map is
			// emptied. With freeBmp true, bitmaps that callers still hold become recycled and
			// unusable.
			pinnedBitmaps.clear();
			freePool(true);
			
			if(freeBmp){
				Iterator<PoolEntry> iter=cache.values().iterator();
				PoolEntry entry=null;
				while(iter.hasNext()){
					entry=(PoolEntry)iter.next();
					Bitmap bmp=entry.get();
					if((bmp!=null)&&(!bmp.isRecycled())){
						bmp.recycle();
					}
				}
			}
			
			cache.clear();
			System.gc();
			XLog.getLog().debug("XBitmapPool.clear OK.");
		}
	}
	
	private PoolEntry cacheBitmap(String name, int position){
		// The file name doubles as the map key and the entry path, which lets freePool remove the
		// entry by key. When decoding yields nothing, no entry is stored and null is returned.
		Bitmap bmp=loadFile(name);
		PoolEntry entry=null;
		if(bmp!=null){
			entry=new PoolEntry(this, bmp, queue, name);
			cache.put(name, entry);
			XLog.getLog().debug("XBitmapPool cache bitmpa "+bmp.toString()
					+" from "+name);
		}
		return entry;
	}
	
	/**
	 * 释放引用队列中已失效的Bitmap
	 * @param all
	 * 			true:释放队列中所有图像
	 *          false：最多释放3个图像
	 */
	private void freePool(boolean all){
		// A maxFree of 0 means no limit, so all=true empties the queue. With all=false the loop
		// stops after three; for example, five queued entries leave two for the next call.
		int maxFree=all ? 0 : 3;
		XLog.getLog().debug("XBitmapPool.freePool... "+maxFree);
		int freeCount=0;
		PoolEntry entry;
		while((entry = (PoolEntry)queue.poll())!=null){
			cache.remove(entry.path);
			
			Bitmap b=entry.get();
			if((b!=null)&&(!b.isRecycled())){
				b.recycle();
			}
			
			freeCount++;
			if((maxFree>0)&&(freeCount>=maxFree)){
				break;
			}
		}
		XLog.getLog().debug("XBitmapPool.freePool OK. "+freeCount);
	}
	
	private Bitmap loadFile(String name) {
        Bitmap bmp=null;
        if(name!=null){
        	// Empty names and names ending in ":..." are not read from disk and give null.
        	if((name.length()>0)&&(!name.endsWith(":..."))){
        		int tryCount=0;
            	// Up to three attempts are made, and a retry happens only after an
            	// OutOfMemoryError, each one following a GC and freeing up to three queued
            	// entries. A missing file or a successful decode ends the loop after one pass; for
            	// a missing file, bmp stays null.
            	while(tryCount<3){
            		try{
            			if(new File(name).exists()){
            				bmp=BitmapFactory.decodeFile(name);
            			}
            			break;
            		} 
            		catch (OutOfMemoryError e) {
            			System.gc();
            			freePool(false);
            			tryCount++;
                    } 
            		catch(Throwable e){
            			XLog.getLog().error("XBitmapPool load image file error: ", e);
            			break;
            		}
            	}
        	}
        }
        return bmp;
    }

	/**
	 * 加载图像(不缓存)
	 * @param name
	 * 		图像名称
	 * @return
	 */
	public Bitmap loadBitmap(String name){
		return loadFile(name);
	}
	
	/**
	 * 根据名称获取Bitmap对象
	 * @param name
	 * 		图像名称
	 * @return
	 */
	public Bitmap getBitmap(String name){
		return getBitmap(name, 0, false);
	}
	
	/**
	 * 根据名称获取Bitmap对象
	 * @param name
	 * 		图像名称
	 * @param pinned
	 * 		是否固定图像
	 * @return
	 */
	public Bitmap getBitmap(String name, boolean pinned){
		return getBitmap(name, 0, pinned);
	}

	/**
	 * 根据名称获取Bitmap对象
	 * @param name
	 * 		图像名称
	 * @param position
	 * 		图像位置
	 * @param pinned
	 * 		是否固定图像, 不受缓冲池控用影响
	 * @return
	 */
	public Bitmap getBitmap(String name, int position, boolean pinned){
		Bitmap b=null;
		
		// A null or empty name returns null without touching the cache.
		if((name!=null)&&(name.length()>0)){
			PoolEntry entry = cache.get(name);
			if(entry==null){
				// With caching off, only pinned requests are stored. Other requests are decoded
				// directly and skip both the map and the pinned list.
				if(maxSize<=0){
					if(pinned){
						entry=cacheBitmap(name, position);
					} else {
						b=loadFile(name);
						return b;
					}
				}
				else if(cache.size() < maxSize){
					entry=cacheBitmap(name, position);
				} else {
					// When the map is full, cleared entries are drained first, but the new entry
					// is added even if nothing was freed, so the map can grow past maxSize.
					freePool(false);
					entry=cacheBitmap(name, position);
				}
			}
			
			if(entry!=null){
				if(pinned && (!entry.pinned)){
					// The contains check keeps each bitmap in the pinned list only once.
					if(!pinnedBitmaps.contains(entry.get())){
						pinnedBitmaps.add(entry.get());	
					}
				}
				b=entry.get();
				// A cleared or recycled bitmap marks a stale entry, so it is removed and the
				// lookup is repeated to reload from file. If the file then fails to decode, the
				// repeat caches nothing and returns null.
				if((b==null)||b.isRecycled()){
					//remove null reference
					cache.remove(entry.path);
					b=getBitmap(name, position, pinned);
				} 
			}
		}
		
		return b;
	}
	
	/**
	 * 批量加载IXData数据项图像
	 * @param datas
	 */
	public void loadDatasIcon(List<IXData> datas){
		// The results are discarded; the call only fills the cache, unpinned, with each item's
		// icon for later getBitmap calls.
		for(IXData d:datas){
			getBitmap(XDataUtil.getDataIcon(d));
		}
	}
	
	/**
	 * 图像更新后移除对应缓存
	 * @param path
	 */
	public void onImageUpdated(String path){
		// Only the map entry is dropped, without recycling, so views still showing the old bitmap
		// keep working. The next getBitmap decodes the updated file.
		cache.remove(path);
	}
	
	/**
	 * Draws src into a new bitmap of the requested size with filtering and dithering. x and y are
	 * scaled independently, so the aspect ratio is not kept: 200x100 into 100x100 gives sx 0.5 and
	 * sy 1.0. Returns null if the target bitmap cannot be created.
	 */
	public Bitmap createScaledBitmap(Bitmap src, int dstWidth , int dstHeight, Bitmap.Config config) {
    	Bitmap result = null;

		try {
			result = Bitmap.createBitmap(dstWidth, dstHeight, config);
			Canvas canvas = new Canvas(result);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
			Paint photoPaint = new Paint();
			photoPaint.setDither(true);
			Matrix m = new Matrix();
			m.postScale((float)dstWidth/src.getWidth(), (float)dstHeight/src.getHeight());
			canvas.drawBitmap(src, m, photoPaint);
		} catch (Throwable e) {
			XLog.getLog().error("XBitmapPool createScaledBitmap error: ", e);
		}
    
		return result;
	}
	
	/**
	 * 创建倒影图像
	 * @param originalImage
	 * @param width
	 * @param height
	 * @param reflectionGap
     * @param border
	 * @return
	 */
	public Bitmap createReflectionImage(Bitmap originalImage, int width, int height, 
			int reflectionGap, int border) {
        try{
        	int offset = 0;
        	// A nonzero border is used as a color. It reserves a 6dp margin on the left and right
        	// and a single margin off the height, shrinking the target area.
        	if(border != 0){
        		offset = XUIUtil.getInstance().dipToPx(6);
        		width = width - 2 * offset;
        		height = height - offset;
        	}
        	
        	int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();
            float scale = 1;
            // The image is scaled only when it exceeds the target in both dimensions, and the
            // larger ratio is taken. For example, 400x300 into 200x200 gives 0.5 and 0.667, so
            // scale is 0.667.
            if(originalWidth > width && originalHeight > height){
            	scale = 1.0f * width / originalWidth;
                float scale2 = 1.0f * height / originalHeight;
                if(scale < scale2){
                	scale = scale2;
                }
            }
            Matrix matrix = new Matrix();
	        // Create a Matrix for flipping and scaling
            
            matrix.preScale(1, -1);
            // Mirrors the image vertically, then scales the reflection to 3/4 of the scaled image
            // height.
            matrix.postScale(scale, 3 * scale / 4);
            // Create a Bitmap with the flip matrix applied to it
            Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
                   0, originalWidth, originalHeight, matrix, false);	
	       
            int compositeWidth = (int)(originalWidth * scale) + offset * 2;
            // The composite reserves only half the scaled height below the image: 300*3/2 = 450,
            // times 0.667 = 300, which is the 200 for the image plus 100. The bottom of the
            // 3/4-height reflection therefore falls outside the composite.
            int compositeHeight = (int)(originalHeight * 3 / 2 * scale) + reflectionGap + offset * 2;
	        // Create a new Bitmap that will hold the original image
	        // plus a little gap plus the reflection
	        Bitmap composite=Bitmap.createBitmap(compositeWidth, 
	        		compositeHeight, Bitmap.Config.ARGB_8888);
	        
	        // Create a new Canvas with the bitmap that's big enough for
	        // the image plus gap plus reflection
	        Canvas canvas = new Canvas(composite);
            
	        Paint paint=new Paint();
	        paint.setStyle(Paint.Style.FILL);
            if(border != 0)
            {
            	canvas.save();
	            Rect outerRect=new Rect(offset, offset, compositeWidth - offset, compositeHeight - offset);
	            paint.setColor(border);
	            // The DIFFERENCE clip keeps the frame rectangle itself unpainted, so only its
	            // shadow shows around the image area.
	            canvas.clipRect(outerRect, Region.Op.DIFFERENCE);
	            paint.setShadowLayer(offset, 0, 0, border);
	            canvas.drawRect(outerRect , paint);
	            canvas.restore();
	            // The shadow is removed so that later fills with this paint are drawn flat.
	            paint.setShadowLayer(0,0, 0, 0);
            }
 
            if(1.0 != scale)
            {
  	            paint.setDither(true);
	            Matrix m = new Matrix();
            	m.postScale(scale, scale);
                m.postTranslate(offset, offset);
	            canvas.drawBitmap(originalImage, m, paint);
            }
            else
            {
                canvas.drawBitmap(originalImage, offset, offset, null);
            }
            
            // xOffset is the y of the image's bottom edge, and xBegin is the y where the
            // reflection starts after the gap.
            float xOffset = offset + originalHeight * scale,
            	  xBegin = xOffset + reflectionGap;
            
            paint.setColor(0xFF888888);
            canvas.drawRect(offset, xOffset, compositeWidth - offset * 2, xBegin , paint);
      	        
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, offset, xBegin, null);
	        
	        // Create a shader that is a linear gradient that covers the reflection
	        Paint paintShader = new Paint();
	        // DST_IN with a gradient running from alpha 0xA0 to 0x30 scales the existing pixels'
	        // alpha, fading the reflection toward the bottom.
	        LinearGradient shader = new LinearGradient(0, xBegin, 0, compositeHeight,
	                0xA0ffffff, 0x30ffffff, Shader.TileMode.CLAMP);
	        // Set the paint to use this shader (linear gradient)
	        paintShader.setShader(shader);
	        // Set the Transfer mode to be porter duff and destination in
	        paintShader.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        // Draw a rectangle using the paint with our linear gradient
	        canvas.drawRect(offset/3, xBegin, compositeWidth - offset/3, 
		    		        compositeHeight, paintShader); 
	        // The flipped intermediate bitmap is no longer needed once it has been drawn into the
	        // composite.
	        if(!reflectionImage.isRecycled()){
	        	reflectionImage.recycle();
	        }
	        return composite;
        }catch(Throwable e){
	        	// Any failure, including running out of memory, is logged and yields null.
	        	XLog.getLog().error("DoReflection error:", e);
	        }
        return null;
    }
}
