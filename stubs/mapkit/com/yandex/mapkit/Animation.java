// Stand-in for the Yandex MapKit map renderer: the camera moves at once, whatever the animation.
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH }

    public Animation(Type type, float duration) {
    }
}
