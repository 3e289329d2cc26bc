/*
 * Draws one bitmap across the whole view, stretched, mirrored horizontally or tiled as a repeating
 * pattern. setImageBitmap stores the bitmap and flags and builds the tiling shader in the paint;
 * onDraw picks the drawing path from those flags. When the bitmap is found recycled at draw time,
 * a weakly held listener is asked for a replacement, and drawing is skipped if none comes.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppLogger;

import java.lang.ref.WeakReference;

public class ObjImageView extends View
{
    public interface OnNeedBitmapListener {
    	public Bitmap onNeedObjImageBitmap();
    }

    public ObjImageView(Context context) {
        super(context);
        
        initPaint();
    }

    public ObjImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }
    
    /**
     * Bitmap filtering smooths the scaling to the view size; anti-aliasing stays off.
     */
    protected void initPaint() {
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(true);    	
    }
    
    /**
     * Held weakly so the view does not keep the listener alive.
     */
    WeakReference<OnNeedBitmapListener> listenerRef;

    Bitmap bitmap;
    boolean flipped;
    boolean tiled;
    boolean recycleOnChange;
    
    /**
     * Acts only when the current bitmap was set with recycleOnChange; it drops the reference and
     * resets the flag.
     */
    void recycleBitmap() {
    	if (recycleOnChange) {
    		if (bitmap != null) {
    			bitmap=null;
    		}
    		recycleOnChange=false;
    	}
    }
    
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    
    /**
     * Scale for the tile shader, applied only when setImageBitmap builds the shader, so set it
     * first: 0.5 draws each tile at half size.
     */
    float patternScale = 1.0f;
    
    public void setPatternScale(float patternScale) {
    	this.patternScale = patternScale;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (bitmap == null || bitmap.isRecycled()) {
    		// The listener is asked only for a recycled bitmap, never for a null one.
    		if (bitmap != null) {
    			OnNeedBitmapListener listener = listenerRef.get();
    			if (listener != null) {
    				Bitmap newBitmap = listener.onNeedObjImageBitmap();
    				if (newBitmap != null)
    					bitmap = newBitmap;
    			}
    		}
    		if (bitmap == null || bitmap.isRecycled()) {
    			if (AppLogger.canLog)
    				AppLogger.writeLog(AppLogger.TAG_CACHE, "ObjImageView No Bitmap!!");
    			return;
    		}
    	}
        
    	int width = getWidth(), height = getHeight();
        dstRect.set(0, 0, width, height);

    	if (tiled) {
    		canvas.drawRect(0, 0, width, height, paint);
    	} else if (flipped) {
	        // A negative x scale mirrors the image and the translate shifts it back into view: a
	        // 100 px bitmap in a 200 px view scales by -2, mapping x 0..100 to 0..-200, and +200
	        // turns that into 200..0.
	        matrix.setScale(-(float) width / (float) srcRect.width(), 
	        		(float)height / (float)srcRect.height());
	        matrix.postTranslate(width, 0); 
	        canvas.drawBitmap(bitmap, matrix, paint);
    	} else {
    		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);    		
    	}    	
    }

    public void setImageBitmap(Bitmap bitmap, boolean flipped, boolean tiled, boolean recycleOnChange) {
    	// Same bitmap and flags do nothing, even if recycleOnChange differs.
    	if (this.bitmap != bitmap || this.flipped != flipped || this.tiled != tiled){
    		recycleBitmap();
    		
    		this.recycleOnChange = recycleOnChange;
    		this.bitmap = bitmap;
	        this.flipped = flipped;
	        this.tiled = tiled;
	        if (bitmap != null)
	        	srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        if (tiled && bitmap != null) {
	        	BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	            matrix.setScale(patternScale, patternScale);
	            shader.setLocalMatrix(matrix);
	        	paint.setShader(shader);
	        	// Opaque paint color so the paint's alpha does not fade the tiles.
	        	paint.setColor(0xFFFFFFFF);
	        } else {
	        	paint.setShader(null);
	        }
    		invalidate();
    	}    	
    }
    
    public void setListener(OnNeedBitmapListener listener) {
    	listenerRef = new WeakReference<OnNeedBitmapListener>(listener);
    }
}
