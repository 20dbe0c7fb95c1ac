// Stand-in for the Yandex MapKit map renderer: the picture of a placemark, which it does not draw.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider();
    }
}
