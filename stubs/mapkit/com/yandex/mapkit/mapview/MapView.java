// Stand-in for the Yandex MapKit map renderer: a blank view that turns a tap into a place on its Map.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;

public class MapView extends View {
    private final Map map = new Map();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return map;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /** A linear projection around the camera target: 256 pixels span 360 degrees at zoom 0. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CameraPosition camera = map.getCameraPosition();
            double degreesPerPixel = 360 / (256 * Math.pow(2, camera.getZoom()));
            map.tap(new Point(
                    camera.getTarget().getLatitude() - (event.getY() - getHeight() / 2f) * degreesPerPixel,
                    camera.getTarget().getLongitude() + (event.getX() - getWidth() / 2f) * degreesPerPixel));
        }
        return true;
    }
}
