/*
 * Overlay for picking a screen region to save. It shades everything outside a crop rectangle,
 * draws square handles on its four corners, and lets touches drag one corner or the whole
 * rectangle. saveBitmap then copies the matching area of the anchor view's drawing cache into a
 * PNG file. The crop is reset to the view bounds inset by one handle size whenever the view
 * becomes visible or changes size.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.support.UiHelper;

import java.io.FileOutputStream;

public final class ScreenshotView extends View {

    final PdfReader reader;

    public ScreenshotView(PdfReader reader, Context context,View anchorView){
        super(context);
        this.reader = reader;
        this.anchorView = anchorView;

        dragPoint = new Point();
        cropRect = new Rect();
        // The crop is inset by one handle size so handles centred on its corners stay inside the
        // view.
        handleSize = UiHelper.obtain().dipToPx(32);
        handleRect = new Rect(0,0,handleSize,handleSize);

        handlePaint = new Paint();
        handlePaint.setColor(0xFF888888);
        handlePaint.setStyle(Paint.Style.FILL);

        shadePaint = new Paint();
        // Shade is the handle grey at alpha 128 of 255, so content outside the crop shows through
        // dimmed.
        shadePaint.setColor(Color.argb(128,
                Color.red(0xFF888888),
                Color.green(0xFF888888),
                Color.blue(0xFF888888)));
        handlePaint.setStyle(Paint.Style.FILL);
    }

    private Paint handlePaint;
    private Paint shadePaint;

    public final void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE){
            // Before the first layout the size is zero, so the rect stays degenerate until
            // onSizeChanged sets it.
            cropRect.set(handleSize,handleSize,getWidth()-handleSize, getHeight()-handleSize);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // E.g. 1080x1920 with handleSize 96 gives a crop from (96,96) to (984,1824).
        cropRect.set(handleSize,handleSize,w-handleSize,h-handleSize);
    }

    private View anchorView;
    /**
     * Crop area in this view's coordinates; saveBitmap reads the same coordinates from the anchor
     * view's cache.
     */
    private Rect cropRect;
    private int handleSize;
    /**
     * Scratch rect shared by onDraw and onTouchEvent; it is moved to each corner before every use.
     */
    private Rect handleRect;
    @Override
    protected final void onDraw(Canvas canvas) {

        Rect coverRect = new Rect(0, 0, getWidth(), getHeight());
        canvas.save();
        // The DIFFERENCE clip leaves only the area outside the crop drawable, so the full-size
        // shade dims just that border and the crop stays clear.
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        super.onDraw(canvas);
        canvas.drawRect(coverRect, shadePaint);
        canvas.restore();
        // Each handle is centred on its corner, e.g. size 96 at corner (96,96) covers 48 to 144 on
        // both axes.
        int radi = handleSize/2;
        handleRect.offsetTo(cropRect.left-radi,cropRect.top-radi);
        canvas.drawRect(handleRect, handlePaint);
        handleRect.offsetTo(cropRect.right-radi,cropRect.top-radi);
        canvas.drawRect(handleRect, handlePaint);
        handleRect.offsetTo(cropRect.left-radi,cropRect.bottom-radi);
        canvas.drawRect(handleRect, handlePaint);
        handleRect.offsetTo(cropRect.right-radi,cropRect.bottom-radi);
        canvas.drawRect(handleRect, handlePaint);
    }

    private Point dragPoint;
    /**
     * 0 is no drag, 1 to 4 are the top-left, top-right, bottom-left and bottom-right corners, and
     * 5 moves the whole rectangle.
     */
    private int dragHandle = 0;
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch(event.getAction()){
            // Corners are tested in a fixed order and the first hit wins, so where handles overlap
            // on a small crop the top-left takes priority; the body is tested only after every
            // corner misses.
            case MotionEvent.ACTION_DOWN:
                dragHandle = 0;
                int radi = handleSize/2;
                handleRect.offsetTo(cropRect.left-radi,cropRect.top-radi);
                if(handleRect.contains(x,y)){
                    dragHandle = 1;
                    // For a corner, dragPoint starts at the corner itself rather than the touch,
                    // so the first move puts the corner right under the finger.
                    dragPoint.set(cropRect.left, cropRect.top);
                    break;
                }
                handleRect.offsetTo(cropRect.right-radi,cropRect.top-radi);
                if(handleRect.contains(x,y)){
                    dragHandle = 2;
                    dragPoint.set(cropRect.right, cropRect.top);
                    break;
                }
                handleRect.offsetTo(cropRect.left-radi,cropRect.bottom-radi);
                if(handleRect.contains(x,y)){
                    dragHandle = 3;
                    dragPoint.set(cropRect.left, cropRect.bottom);
                    break;
                }
                handleRect.offsetTo(cropRect.right-radi,cropRect.bottom-radi);
                if(handleRect.contains(x,y)){
                    dragHandle = 4;
                    dragPoint.set(cropRect.right, cropRect.bottom);
                    break;
                }
                if(cropRect.contains(x,y)){
                    dragHandle = 5;
                    // For the body, the touch point is the reference, so the rectangle follows the
                    // finger without jumping.
                    dragPoint.set(x,y);
                }
                break;
            case MotionEvent.ACTION_UP:
                dragHandle = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if(dragHandle != 0){
                    // A touch within 8dp of an edge is pulled onto that edge, so the crop can
                    // reach the very border.
                    int border = UiHelper.obtain().dipToPx(8);
                    //贴边
                    if(x < border)
                        x = 0;
                    else if(x + border>getWidth())
                        x = getWidth();
                    if(y < border)
                        y = 0;
                    else if(y + border>getHeight())
                        y = getHeight();

                    // Deltas are taken against the previous point, which is updated after each
                    // move, so motion adds up step by step.
                    int dx = x - dragPoint.x;
                    int dy = y - dragPoint.y;
                    if(5 == dragHandle){
                        cropRect.offset(dx,dy);
                    }
                    else if(1 == dragHandle){
                        cropRect.left+=dx;
                        cropRect.top+=dy;
                    }
                    else if(2 == dragHandle){
                        cropRect.right+=dx;
                        cropRect.top+=dy;
                    }
                    else if(3 == dragHandle){
                        cropRect.left+=dx;
                        cropRect.bottom+=dy;
                    }
                    else if(4 == dragHandle){
                        cropRect.right+=dx;
                        cropRect.bottom+=dy;
                    }
                    dragPoint.set(x,y);
                    // When the width or height falls to zero or below, one pixel is added on the
                    // right or bottom.
                    if(cropRect.width()<=0){
                        cropRect.right++;
                    }
                    if(cropRect.height()<=0){
                        cropRect.bottom++;
                    }
                    invalidate();
                }
                break;
        }
        // Every event is consumed, so the later moves and the up keep arriving at this view.
        return  true;
    }

    /**
     * Returns true once the file is written, or false after logging any exception.
     */
    public final boolean saveBitmap(String destpath){
        boolean result = true;
        try{
            if(cropRect.width()<=0){
                cropRect.right++;
            }
            if(cropRect.height()<=0){
                cropRect.bottom++;
            }
            // createBitmap throws for sizes of zero or below, which is why one pixel is added just
            // above.
            Bitmap bkbitmap = Bitmap.createBitmap(cropRect.width(),cropRect.height(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bkbitmap);
            // The drawing cache lets getDrawingCache render the anchor into a bitmap; it is
            // switched off again after the file is written.
            anchorView.setDrawingCacheEnabled(true);
            Bitmap anchorbm = anchorView.getDrawingCache();
            // With no cache, the new bitmap is saved as it is, fully transparent.
            if(null != anchorbm){
                //因为是画到同一尺寸图上，不是实际屏幕上。所以不能直接使用cropRect
                Rect src = new Rect(cropRect);
                Rect dst = new Rect(0,0,src.width(),src.height());
                canvas.drawBitmap(anchorbm,src,dst,new Paint(Paint.DITHER_FLAG));
            }
            FileOutputStream bkOut = new FileOutputStream(destpath);
            // PNG is lossless, so the quality value 90 does not change the output.
            bkbitmap.compress(Bitmap.CompressFormat.PNG, 90, bkOut);
            bkOut.flush();
            bkOut.close();
            if(null != bkbitmap){
                if(!bkbitmap.isRecycled()){
                    bkbitmap.recycle();
                }
            }
            anchorView.setDrawingCacheEnabled(false);
        }
        catch(Exception e){
            XLog.getLog().error("ScreenshotView.saveBitmap error: ", e);
            result = false;
        }
        return  result;
    }

}
