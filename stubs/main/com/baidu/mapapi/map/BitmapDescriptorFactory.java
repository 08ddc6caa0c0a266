// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. Resources are read
// through the context given to SDKInitializer.initialize, as in the real SDK.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.BMapManager;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    /**
     * A bitmap resource is decoded; any other drawable (a shape, a layer list) is drawn at its
     * intrinsic size. A drawable without one gives a descriptor with no bitmap.
     */
    public static BitmapDescriptor fromResource(int resId) {
        Resources resources = BMapManager.getContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap == null) {
            Drawable drawable = resources.getDrawable(resId);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
            }
        }
        return new BitmapDescriptor(bitmap);
    }
}
