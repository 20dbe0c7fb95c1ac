// Stand-in for the Yandex MapKit map renderer: a placemark's style, which it does not draw.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    public IconStyle setFlat(boolean flat) {
        return this;
    }

    public IconStyle setRotationType(RotationType rotationType) {
        return this;
    }

    public IconStyle setScale(float scale) {
        return this;
    }

    public IconStyle setAnchor(PointF anchor) {
        return this;
    }
}
