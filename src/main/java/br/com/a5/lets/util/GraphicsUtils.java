package br.com.a5.lets.util;

import android.graphics.Bitmap;

public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    /**
     * Size in bytes, the unit of VolleyRequestFacade's image cache.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
