/*
 * Drives the matrix of an ImageView for drag, pinch and button zoom, and lays out marker buttons
 * over point coordinates so they follow the picture as it moves and scales. The constructor copies
 * the points, registers the listeners and queues postLayout. After layout, postLayout scales the
 * image and the points to fit with scaleToFit, stores that fitted matrix in baseMatrix, and
 * centers the image. Every gesture or zoom changes imageMatrix and then calls applyMatrix.
 * applyMatrix calls centerImage, which clamps or centers the image and repositions the markers by
 * the ratio of the current size to the fitted size. setImage returns to baseMatrix with all points
 * placed on one anchor, and resetView restores the original points and repeats the layout.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

public class ZoomPanController {
    private Bitmap bitmap;
    private ImageView imageView;
    private DisplayMetrics displayMetrics;
    /**
     * imageMatrix is the matrix currently shown, savedMatrix is a snapshot taken at the start of a
     * gesture, and baseMatrix is the fitted matrix that setImage returns to.
     */
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix baseMatrix = new Matrix();
    /**
     * When false, centerImage hides the markers and returns before placing them.
     */
    private boolean initialized = true;
    /**
     * Cumulative pinch scale, copied to savedScale at touch down and floored at 0.5 during a
     * pinch.
     */
    private float currentScale = 1.0f;
    private float savedScale;
    private float fitScale;
    /**
     * 0 means no gesture, 1 means a one-finger drag and 2 means a two-finger pinch.
     */
    private int touchMode = 0;
    private PointF lastTouch = new PointF();
    private PointF midPoint = new PointF();
    private float startSpacing = 1.0f;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private Button[] markerButtons = new Button[5];
    /**
     * Size of the mapped bitmap captured by the first centerImage after a reset. It serves as the
     * denominator of the zoom ratios used for the markers.
     */
    int baseWidth = 0;
    int baseHeight = 0;
    /**
     * Base marker size, set to 50 by scaleToFit. Scaled by the zoom ratio, it gives each marker's
     * width and height, and half of it centers the marker on its point.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Copy of the first point. The pair (0,0) is treated as "no point", and the markers are then
     * hidden.
     */
    float anchorX=0, anchorY=0;
    /**
     * Unscaled copy of the points that resetView restores before scaleToFit scales them again.
     */
    float[][]originalPoints;
    ListView listView;
    RelativeLayout container;
    Context context;

    float[][] points;

    public ZoomPanController(Context context, DisplayMetrics dm, ImageView imageView, Bitmap bitmap,
                             ImageButton zoomInButton, ImageButton zoomOutButton,
                             Button[] markerButtons, ListView listView, float[][] apoints ,RelativeLayout container) {
        displayMetrics = dm;
        this.imageView = imageView;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.bitmap = bitmap;
        this.markerButtons = markerButtons;
        this.listView = listView;
        this.container = container;
        this.context = context;

        // clone() copies only the outer array, so the rows of points are the caller's rows, and
        // later scaling writes into them.
        points = apoints.clone();
        originalPoints = points.clone();
        // originalPoints has a fixed five rows, so points must not hold more than five.
        // markerButtons needs at least as many entries as points.
        originalPoints = new float[5][2];
        for(int i=0;i<points.length;i++) {
            originalPoints[i][0] = points[i][0];
            originalPoints[i][1] = points[i][1];
        }
        anchorX= 481.0f;
        anchorY = 801.0f;
        anchorX= 759.0f;
        anchorY = 818.0f;
        anchorX = points[0][0];
        anchorY = points[0][1];
        // The image stays hidden until postLayout has scaled, centered and sized it.
        imageView.setVisibility(View.INVISIBLE);
        setPointsVisibility(View.INVISIBLE);
        setListeners();
        setMarkersVisibility(View.INVISIBLE);
        if (anchorX==0 && anchorY==0){
            setPointsVisibility(View.INVISIBLE);
        }else {
            setPointsVisibility(View.VISIBLE);
        }

        postLayout();
    }

    /**
     * Covers every marker button, whereas setPointsVisibility covers only as many as there are
     * points.
     */
    void setMarkersVisibility(int visibility){
        for(int i=0;i<markerButtons.length;i++){
            markerButtons[i].setVisibility(visibility);
        }
    }

    /**
     * The matrices are cleared and the points restored before postLayout runs. Otherwise
     * scaleToFit would multiply already scaled values; for example, a fitScale of 0.5 applied
     * twice yields 0.25.
     */
    public void resetView(ImageView imageView, Bitmap bitmap, Button[] markerButtons) {
        if (AppConfig.verboseLogging) {
            Log.d("point view", "point view:ResetView");
        }
        this.bitmap = bitmap;
        this.markerButtons = markerButtons;
        imageMatrix.reset();
        savedMatrix.reset();
        baseMatrix.reset();
        this.imageView = imageView;
        baseWidth = 0;
        baseHeight = 0;
        if (AppConfig.verboseLogging) {
            Log.d("test", "ResetView 1 mnPointsArray[n][0]=" + points[0][0] + ";mnPointsArray[n][1]=" + points[0][1]);
        }

        for(int i=0;i<points.length;i++){
            points[i][0] = originalPoints[i][0] ;
            points[i][1] = originalPoints[i][1] ;

        }
        anchorX = points[0][0] ;
        anchorY = points[0][1] ;

        if (AppConfig.verboseLogging) {
            Log.d("test","ResetView 2 mnPointsArray[n][0]="+points[0][0]+";mnPointsArray[n][1]="+points[0][1]);
        }

        postLayout();
    }

    void setPointsVisibility(int visibility){
        for(int i=0;i<points.length;i++)
            markerButtons[i].setVisibility(visibility);
    }
    /**
     * The nested posts run the work on the UI thread after the container's and then the image
     * view's pending messages, when their sizes are known.
     */
    public void postLayout() {
        container.post(new Runnable() {
            @Override
            public void run() {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        displayMetrics = context.getResources().getDisplayMetrics();
                        if (AppConfig.verboseLogging) {
                            Log.d("point view", "point view:2 dm.heightPixels" + displayMetrics.heightPixels + ";dm.widthPixels" + displayMetrics.widthPixels);
                        }
                        scaleToFit();
                        // Centering runs twice because centerImage places the markers using the
                        // bounds from before its own translation. The second pass sees the
                        // centered bounds, computes a zero shift and places the markers correctly.
                        applyMatrix();
                        imageView.setImageMatrix(imageMatrix);
                        applyMatrix();
                        imageView.setImageMatrix(imageMatrix);
                        if (AppConfig.verboseLogging) {
                            Log.d("point view", "point view:2 dm.heightPixels" + displayMetrics.heightPixels + ";dm.widthPixels" + displayMetrics.widthPixels);
                        }

                         // The context must be a Home activity; otherwise this cast throws.
                         int heightActionBar = ((Home)(context)).getActionBarHeight();

                        // Splits the height left below the action bar: three fifths go to the
                        // image and two fifths minus 10 go to the list. For example, 1920 px with
                        // a 168 px bar gives h=1752, an image height of 1051 and a list height of
                        // 690.
                        int h = displayMetrics.heightPixels - heightActionBar;
                        imageView.setBottom(displayMetrics.heightPixels * 3 / 5);
                        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                        lp.height = h * 3 / 5;
                        lp = listView.getLayoutParams();
                        lp.height = h * 2 / 5 -10;

                        if (AppConfig.verboseLogging) {
                            Log.d("point view", "point view:2 mListView.getHeight" + listView.getHeight() + "imageView.getHeight" + imageView.getHeight());
                        }
                        imageView.setVisibility(View.VISIBLE);
                            setPointsVisibility(anchorX==0 && anchorY == 0? View.INVISIBLE: View.VISIBLE);
                    }
                });

            }
        });
    }

    /**
     * Fits the bitmap, or a 2000 by 2000 area when it is null, and puts every point on one anchor
     * scaled from the unscaled start coordinates. For example, a 1080x1920 screen and a 1000x1500
     * bitmap give factorX 1.08 and factorY (1152-20)/1500 ≈ 0.755, so fitScale ≈ 0.755. A start
     * point of (400,600) then becomes an anchor at about (302,453).
     */
    public void setImage(Bitmap bitmap, float startX, float startY){


        if (startX==0 && startY==0){
            setPointsVisibility(View.INVISIBLE);
        } else {
            setPointsVisibility(View.VISIBLE);
        }
        int nWidth = 2000;
        int nHeight = 2000;
        if (bitmap==null)
        {
        }else {
            nWidth = bitmap.getWidth();
            nHeight = bitmap.getHeight();
        }
        this.bitmap = bitmap;
        initialized = true;

        displayMetrics = context.getResources().getDisplayMetrics();
        float factorX = 0 ;
        float factorY = 0 ;
        factorX = displayMetrics.widthPixels / (float)nWidth ;
        factorY = (displayMetrics.heightPixels*3/5-20) / (float)nHeight ;
        fitScale = Math.min(factorX, factorY);
        anchorX = startX*fitScale;
        anchorY = startY*fitScale;

        for(int i=0;i<points.length;i++){
            points[i][0] = anchorX ;
            points[i][1] = anchorY;

        }

        // This copies the fitted base matrix into imageMatrix, discarding any zoom and pan.
        imageMatrix.set(baseMatrix);
        // Same two-pass centering as in postLayout, so the markers land on the centered image.
        applyMatrix();
        imageView.setImageMatrix(imageMatrix);
        applyMatrix();
        imageView.setImageMatrix(imageMatrix);
        if (AppConfig.verboseLogging) {
            Log.d("point view", "point view:2 dm.heightPixels" + displayMetrics.heightPixels + ";dm.widthPixels" + displayMetrics.widthPixels);
        }

        int heightActionBar = ((Home)(context)).getActionBarHeight();
        int h = displayMetrics.heightPixels - heightActionBar;
        imageView.setBottom(displayMetrics.heightPixels * 3 / 5);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = h * 3 / 5;
        lp = listView.getLayoutParams();
        lp.height = h * 2 / 5 -10;



    }

    /**
     * Distance between the first two pointers; the event must carry at least two pointers.
     */
    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }
    public void applyMatrix() {

        centerImage(true, true);
    }

    /**
     * Scales about the origin, so callers re-center afterwards. One zoomIn followed by one zoomOut
     * leaves a factor of 0.99, not 1.
     */
    public void zoomIn() {
        imageMatrix.postScale(1.1f, 1.1f);
    }

    public void zoomOut() {
        imageMatrix.postScale(0.9f, 0.9f);
    }
    /**
     * Maps the bitmap bounds through imageMatrix and shifts each axis independently. If the image
     * is smaller than the area, it is centered; otherwise any gap at the leading edge and then any
     * gap at the trailing edge is closed. The vertical area is three fifths of the screen height,
     * and the horizontal area is the full width. For example, with a width of 1080, a mapped width
     * of 800 at left 0 shifts by 140. A width of 1500 at left 50 shifts by -50, and a width of
     * 1500 at left -600 (right edge 900) shifts by 180.
     */
    public void centerImage(boolean horizontalCenter, boolean verticalCenter) {
        int nWidth = 2000;
        int nHeight = 2000;
        if (bitmap==null)
        {
        }else {
            nWidth = bitmap.getWidth();
            nHeight = bitmap.getHeight();
        }
        if (AppConfig.verboseLogging) {
            Log.d("test", "center nWidth=" + nWidth + ";nHeight=" + nHeight);
        }


        Matrix matrix = new Matrix();

        matrix.set(imageMatrix);

        RectF rect = new RectF(0, 0, nWidth, nHeight);
        matrix.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        if (verticalCenter) {
            int screenHeight = displayMetrics.heightPixels*3/5;
            if (height < screenHeight) {
                deltaY = (screenHeight - height) / 2 - rect.top;
                if (AppConfig.verboseLogging) {
                    Log.d("test", String.format("center vertical: height < screenHeight" + "%f:%d:%f:%f", deltaY, screenHeight, height, rect.top));
                }
            } else if (rect.top > 0) {
                deltaY = -rect.top;
                if (AppConfig.verboseLogging) {
                    Log.d("test", String.format("center vertical: (rect.top > 0)" + "%f", rect.top));
                }
            } else if (rect.bottom < screenHeight) {
                deltaY = screenHeight - rect.bottom;
                if (AppConfig.verboseLogging) {
                    Log.d("test", "center vertical: rect.bottom < screenHeight");
                }
            }
        }


        if (horizontalCenter) {
            float screenWidth =  displayMetrics.widthPixels;
            if (width < screenWidth) {
                deltaX = (screenWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < screenWidth) {
                deltaX = screenWidth - rect.right;
            }
        }
        if (AppConfig.verboseLogging) {
            Log.d("test", "center 1 deltaX=" + deltaX + ";deltaY=" + deltaY);
        }


        imageMatrix.postTranslate(deltaX, deltaY);
        if (AppConfig.verboseLogging) {
            Log.d("test", "center 2 deltaX=" + deltaX + ";deltaY=" + deltaY);
        }


        // Only the first centering after a reset records the size, so later ratios measure zoom
        // relative to the fitted image. The translation does not change the size, so measuring
        // before it is valid.
        if (baseHeight==0 && baseWidth==0){
            baseHeight = (int)height;
            baseWidth = (int)width;
        }

        if (!initialized) {
            setPointsVisibility(View.INVISIBLE);
            for(int i=0;i<points.length;i++) {
                markerButtons[i].setBottom(displayMetrics.heightPixels);
                markerButtons[i].setTop(displayMetrics.heightPixels + offsetY);
            }
            return;
        }
        // Current size over fitted size; for example, after one zoomIn both ratios are 1.1.
        float yation = height/baseHeight;
        float xation = width/baseWidth;
        if (AppConfig.verboseLogging) {
            Log.d("test", "center 3 fYration=" + yation + ";fXration=" + xation);
        }
        if (AppConfig.verboseLogging) {
            Log.d("test", "center 4 height=" + height + ";width=" + width);
        }



        // Marker size follows the zoom; for example, 50 at ratio 1.1 gives 55.
        int yOffset = (int)(offsetY*yation);
        int xOffset = (int)(offsetX*xation);
        // rect still holds the bounds from before the translation applied above.
        placePoints(rect.top, rect.left, yation, xation, yOffset, xOffset);
    }

    public void computeMidPoint(PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    /**
     * fitScale is the smaller of the width ratio and the ratio of three fifths of the height minus
     * 20 to the bitmap height. The scale is post-multiplied onto the current imageMatrix, and the
     * points and anchor are scaled in place, which is why resetView clears and restores them
     * first.
     */
    public void scaleToFit() {
        int nWidth = 2000;
        int nHeight = 2000;
        if (bitmap==null)
        {
        }else {
            nWidth = bitmap.getWidth();
            nHeight = bitmap.getHeight();
        }
        fitScale = Math.min(
                (float) displayMetrics.widthPixels / nWidth,
                (float)(displayMetrics.heightPixels*3/5 -10*2)/ nHeight);

        anchorX = anchorX*fitScale;
        anchorY = anchorY*fitScale;

        for(int i=0;i<points.length;i++){
            points[i][0] = points[i][0]*fitScale ;
            points[i][1] = points[i][1]*fitScale ;

        }



        int side = fitScale < 1 ? -1 : (fitScale == 1 ? 0 : 1);
        imageMatrix.postScale(fitScale, fitScale);
        // baseMatrix keeps a separate copy of the fitted matrix.
        baseMatrix = new Matrix(imageMatrix);
        offsetX=offsetY=50;
    }

    /**
     * Each marker's top-left corner is the point scaled by the zoom ratio, plus the image origin,
     * minus half the marker size. It is shown only when an anchor exists, its bottom is at or
     * above the list's top and its right edge is within the screen width. For example, a point at
     * (300,450) with ratio 1, left 140, top 0 and size 50 gives l=415 and t=425.
     */
    void placePoints(float top, float left, float yation, float xation, int yOffset, int xOffset){

        for(int i=0;i<points.length;i++) {


            if (AppConfig.verboseLogging) {
                Log.d("test", "center mnPointsArray[n][0]=" + points[i][0] + ";mnPointsArray[n][1]=" + points[i][1]);
            }

            int l = (int)(points[i][0]*xation+left-xOffset/2);
            int t = (int)(points[i][1]*yation+top-yOffset/2);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = l;
            lp.topMargin = t;
            lp.width = xOffset;
            lp.height = yOffset;
            if(!(anchorX==0 && anchorY==0) && listView.getTop() >= t+yOffset && displayMetrics.widthPixels >=l+xOffset)
                markerButtons[i].setVisibility( View.VISIBLE);
            else
                markerButtons[i].setVisibility(  View.INVISIBLE);
            markerButtons[i].setLayoutParams(lp);
        }

    }
    public void setListeners(){
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
                applyMatrix();
                imageView.setImageMatrix(imageMatrix);
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
                applyMatrix();
                imageView.setImageMatrix(imageMatrix);
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    // Snapshots the matrix and the scale so a drag is measured from where it
                    // began.
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(imageMatrix);
                        savedScale = currentScale;
                        lastTouch.set(event.getX(), event.getY());
                        touchMode = 1;
                        break;

                    // A pinch starts only if the fingers are more than 10 px apart; otherwise the
                    // mode stays as it was.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startSpacing = spacing(event);
                        if (spacing(event) > 10f) {
                            savedMatrix.set(imageMatrix);
                            computeMidPoint(midPoint, event);
                            touchMode = 2;
                        }
                        break;

                    // Lifting any finger ends the gesture, and a remaining finger does not drag
                    // until the next touch down.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // Restarting from the snapshot and translating by the total
                            // displacement since touch down keeps each move from adding to the
                            // previous ones.
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postTranslate(
                                    event.getX() - lastTouch.x,
                                    event.getY() - lastTouch.y);
                            int side = savedScale < 1 ? -1 : (savedScale == 1 ? 0 : 1);
                        } else if (touchMode == 2) {
                            float endSpacing = spacing(event);
                            if (endSpacing > 10f) {
                                imageMatrix.set(savedMatrix);
                                // The scale is relative to the finger spacing at the start of the
                                // pinch and pivots on the midpoint. Below 0.5 the whole matrix is
                                // replaced by fitScale times 0.5, which drops any translation. For
                                // example, savedScale 1 with the spacing shrinking from 200 to 80
                                // gives 0.4, which is clamped to 0.5.
                                float scale = endSpacing / startSpacing;
                                currentScale = savedScale * scale;
                                if (currentScale > 0.5f) {
                                    imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                } else {
                                    currentScale = 0.5f;
                                    imageMatrix.setScale(fitScale * currentScale, fitScale * currentScale, midPoint.x, midPoint.y);
                                }
                            }
                        }
                        break;
                }
                // Every event, including down and up, re-centers the image and repositions the
                // markers, and returning true consumes the event.
                applyMatrix();
                imageView.setImageMatrix(imageMatrix);
                return true;
            }
        });
    }
}
