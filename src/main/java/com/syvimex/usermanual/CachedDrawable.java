package com.syvimex.usermanual;

import android.graphics.drawable.Drawable;

/**
 * Store image.
 */
class CachedDrawable {
    /**
     * Drawable instance.
     */
    Drawable drawable = null;
}
