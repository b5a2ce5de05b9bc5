/*
 * Callback that delivers a decoded bitmap along with its path and name.
 */
package com.syvimex.usermanual;

import android.graphics.Bitmap;

public interface PictureLoadListener {

    public void onPictureReady(String path,String name, Bitmap bitmap);

}
