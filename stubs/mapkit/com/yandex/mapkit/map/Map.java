// Stand-in for the Yandex MapKit map renderer: keeps the camera, the placemarks and the listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0, 0, 0);
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<InputListener> inputListeners = new ArrayList<>();

    /** The camera moves at once; the stand-in calls no callback. */
    public void move(CameraPosition position, Animation animation, Object cameraCallback) {
        cameraPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    /** A tap at this place reaches every listener. */
    public void tap(Point point) {
        for (InputListener listener : new ArrayList<>(inputListeners)) {
            listener.onMapTap(this, point);
        }
    }
}
