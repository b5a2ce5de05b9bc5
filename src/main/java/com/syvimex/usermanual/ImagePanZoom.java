/*
 * Shows a bitmap in an ImageView and lets the user pan it with one finger, zoom it with two, and
 * swipe sideways to step through pages named in PositionNames.positionNames. The constructor fits
 * and centres the bitmap and installs a touch listener. That listener rebuilds the shared matrix
 * on each move from savedMatrix, a copy taken when a finger goes down. A long horizontal drag
 * while not zoomed in wraps pageIndex, loads the new bitmap, notifies the listener and fits the
 * new page again. After each touch event centerBitmap pulls the image back to the centre or flush
 * to an edge.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.oha.happydoit.R;

import acupuncture.image.ImageListView;
import acupuncture.image.PositionNames;

import java.io.IOException;
import java.io.InputStream;

public class ImagePanZoom {
	public interface ImageChangeListener{
		public void onPageChanged(String sNameDel);
	}
	/**
	 * Receives the asset name of the new page on every swipe page change. It is called without a
	 * null check, so setListener must be called before such a swipe.
	 */
	ImageChangeListener listener;
	
	
	
	private Bitmap bitmap;
	private ImageView imageView;
	private DisplayMetrics metrics;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Index into PositionNames.positionNames of the page shown. Each swipe moves it by one and
	 * wraps at both ends.
	 */
	private int pageIndex = 0;
	/**
	 * Zoom relative to the fitted size, changed only by pinching. previousScale holds its value
	 * from the last first-finger down, and each pinch ratio multiplies that value.
	 */
	private float scale = 1.0f;
	float offsetX, offsetY;
	private float previousScale;
	/**
	 * 0 is idle, 1 is a one-finger drag and 2 is a pinch. ACTION_MOVE acts on the mode set by the
	 * last down or up event.
	 */
	private int touchMode = 0;
	private PointF lastTouch = new PointF();
	private PointF midPoint =new PointF();  
	/**
	 * Finger spacing when the second finger landed. The pinch zoom is the current spacing divided
	 * by this value.
	 */
	private float startDistance = 1.0f;
	Context context;
	/**
	 * Fit-to-screen ratio from fitToView. The pinch floor rebuilds the matrix at half of this
	 * ratio.
	 */
	private float fitScale;
	public ImagePanZoom(
			Context  context,
		DisplayMetrics metrics,
			ImageView imageView, 
			Bitmap bitmap,
			int iIndex) {
		this.metrics  = metrics;
		this.imageView = imageView;
		this.bitmap = bitmap; 
		this.pageIndex = iIndex;
		this.context = context;
		
		 // With no bitmap, no touch listener is attached and the matrix stays identity.
		 if (bitmap == null) {
			  return;
		 }
		 Log.d("test",String.format("picture: x %d", bitmap.getWidth()) );
		 Log.d("test",String.format("picture: y %d", bitmap.getHeight()));
		 attachTouchListener();  
		 // Fit comes before recenter because recenter measures the bitmap through the already
		 // scaled matrix.
		 fitToView();
		 recenter();
		 imageView.setImageMatrix(matrix);
	}
	 public void setListener(ImageChangeListener listener){
		 this.listener = listener;
	 }
	/**
	 * Returns null when the asset cannot be opened; the IOException is only printed.
	 */
	private  InputStream openAsset(String sToOpen){
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open
					( "Acupuncture/img/del/"+sToOpen+".png" );
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
    /**
     * Replaces bitmap with the decoded asset named by PositionNames.positionNames[drawableId]. The
     * buffer is sized from available() and filled by a single read. On an IOException before
     * decoding, the previous bitmap stays.
     */
    void loadBitmap(int drawableId) { 
         context.getResources(); 
         InputStream is = null;
		try{
			is = openAsset(PositionNames.positionNames[drawableId]);
			int size = is.available();
			byte[] btImg = new byte[size];
			is.read(btImg);
			bitmap = BitmapFactory.decodeByteArray(btImg, 0, size);    
		 }catch (IOException e){
		      Log.e("test", "write file", e);
		 }finally {
		      	if (is != null) {
		      		try {
		      			is.close();
		      		} catch (IOException e) {
		      		} 
		      	}
		 } 
    }
	public void attachTouchListener() {
		imageView.setOnTouchListener(new View.OnTouchListener() {
            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("TENS",String.format ("(scaleFactor,scaleFactorPre)=(%f,%f)",
						scale, previousScale));  
				switch (event.getAction() & MotionEvent.ACTION_MASK) { 
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					break;
				case MotionEvent.ACTION_DOWN:
					// Snapshot the matrix and scale so each MOVE rebuilds from this state rather
					// than adding up deltas from every event.
					savedMatrix.set(matrix);
					previousScale = scale;
					lastTouch.set(event.getX(), event.getY());
					touchMode = 1;
					break;

				case MotionEvent.ACTION_UP:
					touchMode = 0;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					startDistance = spacing(event);
					// Pinch mode starts only when the fingers are more than 10 px apart, so
					// entering it needs a divisor above 10.
					if (spacing(event) > 10f) {
						savedMatrix.set(matrix);
						midpoint(midPoint, event);
						touchMode = 2;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - lastTouch.x,
								event.getY() - lastTouch.y);
						Log.d("test",String.format(
								"event.getX(%f)getY(%f)prev.x(%f)y(%f)",
								event.getX(),
								event.getY(),
								lastTouch.x,
								lastTouch.y));
						// Swipes are checked only while not zoomed in. fDist > 0 means the finger
						// moved left, which goes to the next page. Example: width 1080, finger
						// moving from x=900 to x=300 gives fDist 600 > 540, so pageIndex rises by
						// one.
						if(previousScale <= 1.0f){
							float fDist = lastTouch.x - event.getX();
							   // a horizontal swipe over half the screen width changes the page
							   if(Math.abs(fDist)> metrics.widthPixels*1/2){
								   if(fDist > 0){
									   pageIndex++;
								   }else{
									   pageIndex--;
								   }
								   // Moving the reference point means the same drag must travel
								   // another half width before it changes the page again.
								   lastTouch.set(event.getX(), event.getY());
								   if(pageIndex < 0){
									   pageIndex = PositionNames.positionNames.length-1;
								   }else if(pageIndex >= PositionNames.positionNames.length){
									   pageIndex = 0;
								   }
								   listener.onPageChanged(PositionNames.positionNames[pageIndex]+".png");

								    // ImageListView.loadBitmap is tried first. On IOException this
								    // class's own asset reader loadBitmap is used instead.
								    try{
							           bitmap = ImageListView.loadBitmap(context, pageIndex);
								    }catch (IOException e){
								    	e.printStackTrace();
								         loadBitmap(pageIndex); 
								     }
								   // pageIndex and the listener have already moved on here, but
								   // the view keeps its old image and matrix.
								   if(bitmap == null){
									   return true;
								   }
								   if(fDist > 0){
									   imageView.startAnimation(AnimationUtils.loadAnimation(
											context, R.anim.slide_out_left));  
									   imageView.setImageBitmap(bitmap);  
									   imageView.startAnimation(AnimationUtils.loadAnimation(
											context, R.anim.slide_in_right));  
								   }else{
									   imageView.startAnimation(AnimationUtils.loadAnimation(
												context, android.R.anim.slide_out_right));  
									   imageView.setImageBitmap(bitmap);  
									   imageView.startAnimation(AnimationUtils.loadAnimation(
											context, android.R.anim.slide_in_left));  
								   }
								   // The matrix is reset before fitting because fitToView
								   // post-multiplies into the existing matrix. savedMatrix and
								   // both scale fields are then reset so the next gesture starts
								   // from the fitted page.
								   matrix.reset();
								   attachTouchListener();  
								   fitToView();
								   recenter();
								   savedMatrix.set(matrix);
								   
								   imageView.setImageMatrix(matrix);
								   scale = previousScale = 1.0f;
								   return true;
							   }
							}
					} else if (touchMode == 2) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// Example: fingers start 200 px apart and move to 300, so tScale is
							// 1.5 and, with previousScale 1, scale becomes 1.5. Closing to 80 px
							// gives 0.4, which is at or below the floor, so scale is clamped to
							// 0.5.
							float tScale = (newDist / startDistance);
							scale = previousScale * tScale;
							if (scale > 0.5f) {
								matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
							} else {
								scale = 0.5f;
								// setScale replaces the whole matrix, dropping any pan, and shows
								// the image at half its fitted size.
								matrix.setScale(0.5f*fitScale, 0.5f*fitScale, midPoint.x, midPoint.y);
							}

						}
					}
					break;
				}
				// recenter runs after the matrix is handed to the view. Its correction goes into
				// the stored matrix and appears on the next setImageMatrix call.
				imageView.setImageMatrix(matrix);
				recenter();
				return true;
			}
		    
		}); 
	}

	/** Determine the space between the first two fingers */
	public float spacing(MotionEvent event) {
		// The event must hold at least two pointers; only pointers 0 and 1 are used.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	/** Move center of bitmap to the center of a view */
	public void recenter()
	{
	  centerBitmap(true, true);
	}

	/**
	 * On each axis, an image smaller than the screen is centred. A larger one is shifted so no gap
	 * shows at an edge. Example: screen height 1920, image height 1000, top 100 gives deltaY = 460 −
	 * 100 = 360.
	 */
	public void centerBitmap(boolean bCenterX,  boolean bCenterY) {
		// Gets the bitmap's on-screen bounds by mapping its full rectangle through a copy of the
		// current matrix.
		final Matrix tMatrix = new Matrix();
		tMatrix.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(),
				bitmap.getHeight());
		tMatrix.mapRect(rect);
		
		float deltaY = 0.0f;
		float deltaX = 0.0f;
		float height = rect.height();
		float width = rect.width();
		if(bCenterY){
			if (height < metrics.heightPixels) {
				deltaY = (metrics.heightPixels - height) / 2- rect.top;
				Log.d("test","vertical: height < screenHeight");
			} else if (rect.top > 0) {
				deltaY = -rect.top;
				Log.d("test","vertical: (rect.top > 0)");
			} else if (rect.bottom < metrics.heightPixels) {
				deltaY = imageView.getHeight()  - rect.bottom;
				Log.d("test","vertical: rect.bottom < screenHeight");
			}
		}
		if(bCenterX){
			if (width < metrics.widthPixels) {
				deltaX = (metrics.widthPixels - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < metrics.widthPixels ) {
				deltaX = metrics.widthPixels  - rect.right;
			}
		}
		matrix.postTranslate(deltaX, deltaY);
	}

	/** Calculate the mid point of the first two fingers */
	public void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);

	}

	/** Fit a bitmap to a view */
	public void fitToView() {
		  // Example: screen 1080x1920 and bitmap 2160x3000 give scaleX 0.5 and scaleY 0.64, so
		  // fitScale is 0.5 and the whole image fits. An image smaller than the screen on both
		  // axes gets a fixed 1.5 instead, though fitScale still keeps its ratio.
		  if(bitmap == null){
			  return;
		  }
	  final float scaleX = (float) metrics.widthPixels / (float) bitmap.getWidth();
	  final float scaleY = (float) metrics.heightPixels / (float) bitmap.getHeight();
	  fitScale =  Math.min(scaleX, scaleY);
	  offsetX *= fitScale;
	  offsetY *= fitScale;
	  if(fitScale <= 1.0){
		  matrix.postScale(fitScale, fitScale);
	  }else{
		  float fScale =1.5f;
		  matrix.postScale(fScale, fScale);
	  }
	}

}
