// Stand-in for the Yandex MapKit map renderer.
package com.yandex.mapkit.map;

public enum RotationType { NO_ROTATION }
