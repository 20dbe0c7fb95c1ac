// Stand-in for the Yandex MapKit map renderer: keeps the placemarks' places, draws none.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection {
    private final List<Point> placemarks = new ArrayList<>();

    public void clear() {
        placemarks.clear();
    }

    public void addPlacemark(Point point, ImageProvider image, IconStyle style) {
        placemarks.add(point);
    }

    public List<Point> getPlacemarks() {
        return placemarks;
    }
}
