/*
 * Shows one picture per entry of PositionNames.positionNames inside an inflated panel, with a
 * segmented control that switches between two picture variants and forward and back buttons that
 * step through the entries. The constructor inflates the layout and wires the controls. show()
 * attaches the panel to a parent, loads the bitmap for the given position and builds an
 * ImagePanZoom over it, and hide() detaches the panel again. pageIndex, picStyle, currentBitmap
 * and currentName are shared by every handler. The page buttons and segment changes reload
 * currentBitmap for pageIndex and picStyle, and reloadBitmap falls back to the bundled asset named
 * by currentName.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import acupuncture.image.ImageListView;
import acupuncture.image.PositionNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PicturePagerView implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener{

    private View rootView;

    private ViewGroup parent;
    private LayoutInflater inflater;
    private ImageView pictureView;
    private SegmentedRadioGroup segmentGroup;
    Context context;
    ImageView pageForwardView;
    ImageView pageBackwardView;
    /**
     * In show(), 1 decodes the cached "_1" file and 0 decodes the bundled asset PNG. The same
     * value is passed as the variant argument to ImageListView.loadBitmapVariant by the page
     * buttons.
     */
    public int picStyle = 1;// 1 for the first segment, 0 for the third
    /**
     * Index into PositionNames.positionNames; the page buttons wrap it so it stays within 0 to
     * length-1.
     */
    private int pageIndex = 0;
    /**
     * Guards hide() so removeView is only called after show() has added the panel.
     */
    public boolean attached = false;
    /**
     * File name including its extension, e.g. for an entry N with picStyle 1 it becomes "N_1.png".
     * reloadBitmap uses it as the asset name, and the ImagePanZoom page-change callback overwrites
     * it.
     */
    String currentName="";
    ImagePanZoom loader;
    private Bitmap currentBitmap;
    private DisplayMetrics metrics ;

    /**
     * The layout is inflated with no parent, so rootView stays detached until show() adds it.
     * initViews must run after the inflate because it looks up its views inside rootView.
     */
    public PicturePagerView(Context context ){
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.picture_display, null);
         metrics = this.context.getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        float density = metrics.density;
        initViews();
    }

    /**
     * Opens "Acupuncture/img/del/<name>.png" from the assets. On IOException it prints the trace
     * and returns null, so callers have to check the result.
     */
    private InputStream openAsset(String name)
    {
        InputStream inputStream = null;
        try
        {
            inputStream = context.getResources().getAssets().open("Acupuncture/img/del/" + name + ".png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return inputStream;
    }


    /**
     * Adds rootView to the parent, decodes the bitmap for the position according to picStyle,
     * displays it and builds a new ImagePanZoom for it. position must be a valid index into
     * PositionNames.positionNames, otherwise the array lookup throws.
     */
    public void show(ViewGroup parent, int position) {
        this.parent = parent;
        attached = true;
        this.parent.addView(rootView);
        pageIndex = position;
        InputStream inputStream = null;

        String posName =  PositionNames.positionNames[position];
        if(picStyle == 1)
        {
            posName = posName + "_1";
            if (AppConfig.verboseLogging) {
                Log.d("test", "select bitmap name: " + posName);
            }
            File bm = new File(ImageListView.getCacheFilePath(context, posName));
            if (AppConfig.verboseLogging) {
                Log.d("test", "select bitmap name: " + bm.getPath());
            }
            // decodeFile returns null when the cached file is missing or cannot be decoded, and
            // that null is then displayed and handed to ImagePanZoom.
            currentBitmap = BitmapFactory.decodeFile(bm.getPath());
        }
        else
        {
            try {
                inputStream = context.getResources().getAssets().open("Acupuncture/img/del/" + posName+".png");

                // The buffer is sized from available() and filled by a single read, then the whole
                // buffer is decoded.
                int nLen = inputStream.available();
                byte[] buffer = new byte[nLen];
                inputStream.read(buffer);

                currentBitmap = BitmapFactory.decodeByteArray(buffer, 0, nLen);
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        currentName = posName+".png";
        pictureView.setImageBitmap(currentBitmap);

        // A fresh ImagePanZoom is built on every show() call. Its page-change callback resets the
        // segment to the default button and records the new picture name.
        loader = new  ImagePanZoom( context, metrics, pictureView, currentBitmap,pageIndex);
        loader.setListener(new ImagePanZoom.ImageChangeListener() {
                               @Override
                               public void onPageChanged(String name) {

                                   // RadioGroup.check only notifies the listener when the checked
                                   // id actually changes, and in that case onCheckedChanged
                                   // reloads the bitmap for pageIndex.
                                   segmentGroup.check(AppPreferences.forYm? R.id.button_three : R.id.button_one );
                                   currentName = name;
                               }
                           }
        );

        // Places the picture's bottom edge at three fifths of the screen height; for example, 1920
        // px gives 1152.
        pictureView.setBottom(metrics.heightPixels*3/5);


    }


    public void hide(){
        if(attached)
        {
            parent.removeView(rootView);
            attached = false;
        }

    }

    /**
     * Called once from the constructor. It looks up the child views and attaches the page and
     * segment listeners.
     */
    protected void initViews() {
        pictureView  = (ImageView) rootView.findViewById(R.id.image_view);
        segmentGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_pic);
        pageForwardView = (ImageView) rootView.findViewById(R.id.ivPageForward);
        pageBackwardView = (ImageView) rootView.findViewById(R.id.ivPageBackward);

        pageForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps forward: at the last index, length-1 plus one equals length, which resets
                // pageIndex to 0.
                pageIndex++;
                if (pageIndex < 0) {
                    pageIndex = PositionNames.positionNames.length - 1;
                } else if (pageIndex >= PositionNames.positionNames.length) {
                    pageIndex = 0;
                }
                try {
                    currentBitmap = ImageListView.loadBitmapVariant(context, pageIndex, picStyle);

                } catch (IOException e) {
                    e.printStackTrace();
                    // currentName is not changed by the page buttons, so this fallback decodes the
                    // picture named by the last show() call or page-change callback.
                    reloadBitmap(pageIndex);
                }
                pictureView.setImageBitmap(currentBitmap);
            }
        });


        pageBackwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps backward: from 0 the index drops to -1 and becomes length-1.
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = PositionNames.positionNames.length - 1;
                } else if (pageIndex >= PositionNames.positionNames.length) {
                    pageIndex = 0;
                }
                try {
                    currentBitmap = ImageListView.loadBitmapVariant(context, pageIndex, picStyle);
                } catch (IOException e) {
                    e.printStackTrace();
                    reloadBitmap(pageIndex);
                }
                pictureView.setImageBitmap(currentBitmap);
            }
        });

        segmentGroup.setOnCheckedChangeListener(this);
        segmentGroup.check(AppPreferences.forYm? R.id.button_three : R.id.button_one );

        // When forYm is set, the default is button_three (picStyle 0) and the control is hidden,
        // so the user cannot switch variants.
        if(AppPreferences.forYm)
            segmentGroup.setVisibility(View.INVISIBLE);

    }

    /**
     * Decodes a bundled asset into currentBitmap. A non-empty currentName is lowercased and opened
     * as "Acupuncture/img/del/<currentName>" with no extension added, because the name already
     * carries ".png". An empty name uses a fixed asset through openAsset instead. This method also
     * makes the segment control visible.
     */
    void reloadBitmap(int index){



        InputStream inputStream = null;
        if (currentName!=null && !currentName.equals("")){
            currentName = currentName.toLowerCase();
        }else {
            inputStream = openAsset("omassage_body01");
        }
        try {
            segmentGroup.setVisibility(View.VISIBLE);
            if (inputStream == null) {
                inputStream = context.getResources().getAssets().open("Acupuncture/img/del/" + currentName);
            }

            int nLen = inputStream.available();
            byte[] buffer = new byte[nLen];
            inputStream.read(buffer);

            currentBitmap = BitmapFactory.decodeByteArray(buffer, 0, nLen);
        } catch (IOException e) {
            Log.e("test", "write file", e);
        }finally {
            if (inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }}}

    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == segmentGroup) {
            if (checkedId == R.id.button_one) {
                picStyle = 1;
                try {
                    currentBitmap = ImageListView.loadBitmapVariant(context, pageIndex, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (checkedId == R.id.button_three) {
                picStyle = 0;
                try {
                    currentBitmap = ImageListView.loadBitmapVariant(context, pageIndex, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            pictureView.setImageBitmap(currentBitmap);
        }
    }


    @Override
    public  void  onCheckedChanged(CompoundButton buttonView, boolean isChecked){

    }
}
