/*
 * Shows one picture with pan and zoom, pages through pictures, and switches between a base image
 * and its _1 variant. onCreate takes the starting bitmap, name and page from the oMassageApp cache
 * and hands them to an ImagePanZoom controller. The controller's page changes rewrite imageName
 * and select the variant button. The segmented group edits imageName and reloads through
 * loadBitmap, which reads the named PNG from the assets folder Acupuncture/img/del. The forward
 * button loads the next page through ImageListView and falls back to loadBitmap on IOException;
 * the back button finishes the activity.
 */
package com.syvimex.usermanual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import acupuncture.image.ImageListView;
import acupuncture.image.PositionNames;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.oha.happydoit.R;
import com.syvimex.home.oMassageApp;

import java.io.IOException;
import java.io.InputStream;

public class PictureDisplay extends Activity implements CompoundButton.OnCheckedChangeListener,RadioGroup.OnCheckedChangeListener{

    private Bitmap bitmap;
    private ImageView pictureView;
    private DisplayMetrics metrics;
    ImageView forwardButton;
    ImageView backButton;
    private SegmentedRadioGroup segmentGroup;

    /**
     * 1 selects the _1 variant and 0 the base image; the value is passed to
     * ImageListView.loadBitmapVariant when paging forward.
     */
    public int displayMode =1;
    private   int pageIndex=0;
    /**
     * Asset file name including .png. onCreate seeds it from the app cache, and onCheckedChanged
     * and the page listener rewrite it.
     */
    String  imageName="";

    /**
     * Resolves fileName plus .png under Acupuncture/img/del; if the asset cannot be opened, it
     * prints the stack trace and returns null.
     */
    private InputStream openAsset(String fileName){
        InputStream stream = null;
        try {
            stream =  getResources().getAssets().open("Acupuncture/img/del/"+ fileName + ".png");

        } catch (IOException e) {
            // uh oh, something went wrong
            e.printStackTrace();
        }

        return  stream;
    }
    /**
     * Reads the image named by imageName into bitmap, or the fixed default when the name is null
     * or empty; index is never read. On IOException bitmap keeps its previous value, and the
     * stream is closed either way.
     */
    void loadBitmap(int index){

        InputStream stream = null;
        if(imageName ==null || imageName.equals("")) {
            stream =  openAsset("omassage_body01");
        } else {
            // The lowercase name is stored back into imageName, so later suffix edits work on it.
            imageName = imageName.toLowerCase();
        }
        try {
            segmentGroup.setVisibility(View.VISIBLE);

           if (stream == null) {
               stream  = getResources().getAssets().open("Acupuncture/img/del/"+ imageName);
           }
            // Reads the whole asset in one read sized by available() and decodes the bytes; if
            // decoding fails, the null result replaces bitmap.
            int     size  = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);

            //将文件内容从缓冲中解码成图片
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (IOException e) {
            // uh oh, something went wrong
           Log.e("test", "write file", e);
        }
        finally {
             if(null!= stream) {
                 try {
                     stream.close();
                 } catch (IOException e) {
                    
                 }
             }
        }

    }
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
   
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switch between the base image and its "_1" variant
        if(group==segmentGroup) {
            switch (checkedId) {
                case R.id.button_three:
                    displayMode = 0;


                    // Strips .png, then the last two characters: abc_1.png becomes abc_1, then
                    // abc.png. imageName must contain .png, because indexOf returns -1 otherwise
                    // and substring throws.
                    imageName = imageName.substring(0,imageName.indexOf(".png"));
                    imageName = imageName.substring(0,imageName.length()-2)+".png";

                    break;
                case R.id.button_one:
                    displayMode = 1;
                    // abc.png becomes abc, then abc_1.png.
                    imageName = imageName.substring(0,imageName.indexOf(".png"));
                    imageName =imageName +"_1.png";
                    break;

                default:
                    return;
            }

            // The index argument is ignored, so the reload follows imageName only.
            loadBitmap(0);
            pictureView.setImageBitmap(bitmap);

        }

    }
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  

        setContentView(R.layout.picture_display);



        metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
  
         pictureView   =(ImageView)findViewById(R.id.image_view);
  
         forwardButton =(ImageView)findViewById(R.id.ivPageForward);
         backButton    =(ImageView)findViewById(R.id.ivPageBackward);
        segmentGroup =(SegmentedRadioGroup )findViewById(R.id.segment_pic);
        segmentGroup.setOnCheckedChangeListener(this);
        forwardButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                 // Wraps past the end: with 10 names, index 9 becomes 10 and then 0.
                 pageIndex++;
                if(pageIndex<0){
					 pageIndex= PositionNames.positionNames.length-1;
				 }
				 else if(pageIndex>=PositionNames.positionNames.length){
					 pageIndex=0;
				 }  
				 try{

					 // The fallback in the catch reads the picture named by imageName, not the one
					 // for pageIndex.
					 bitmap = ImageListView.loadBitmapVariant(PictureDisplay.this,pageIndex,displayMode);
                }catch(IOException e){
					 e.printStackTrace();
					 loadBitmap(pageIndex);

				}
                pictureView.setImageBitmap(bitmap);
        	}
        });
        backButton.setOnClickListener(new View.OnClickListener() {
  
        	@Override
        	public void onClick(View v) {
                 pageIndex--;
                 if(pageIndex<0){
					 pageIndex= PositionNames.positionNames.length-1;

				 }
				 else if(pageIndex>=PositionNames.positionNames.length){
					 pageIndex=0;
				 }
				 try{
                      bitmap =  ImageListView.loadBitmap(PictureDisplay.this,pageIndex);

					 }catch(IOException e){
					 	e.printStackTrace();
						 loadBitmap(pageIndex);
				}
				 pictureView.setImageBitmap(bitmap);
        	}
        });
  
         // The app object holds the bitmap, the name without extension and the page index of the
         // picture to show; the extension is appended here.
         bitmap = ((oMassageApp)getApplication()).getCachedBitmap();
        imageName  = ((oMassageApp)getApplication()).getCachedText() + ".png";
         pageIndex    = ((oMassageApp)getApplication()).cachedValue;
  
         pictureView.setImageBitmap(bitmap);

         // Built after the cached bitmap and index are read, so the controller starts from the
         // same picture and page.
         controller = new ImagePanZoom(this, metrics, pictureView, bitmap,pageIndex);
        controller.setListener(new ImagePanZoom.ImageChangeListener() {
              @Override
            public void onPageChanged(String imgName) {
                imageName =imgName;
                   // This runs after imageName is replaced, so any check-change handling it
                   // triggers sees the new name.
                   segmentGroup.check(R.id.button_one);
            }
        });
        // the back button finally just closes the activity
        backButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(final View v) {  
                finish();  
            }  
  
        });
        // Integer math: with heightPixels 1920, the bottom edge becomes 1920*3/5 = 1152 px.
        pictureView.setBottom( metrics.heightPixels * 3/5);
    }
    /**
     * Pan/zoom controller for pictureView, created in onCreate.
     */
    ImagePanZoom controller;
     
    
  
}
