/*
 * Stand-in for the Google Maps Android API, which needs Google Play services on a device:
 * only the members this app calls, under their real names.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on the map; removing it takes it off the map's list of circles.
 */
public final class Circle {
    private final List<Circle> circles;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options, List<Circle> circles) {
        this.circles = circles;
        // Keeps only the centre and radius; the real circle also keeps the stroke and fill colours
        // and the stroke width.
        this.center = options.center;
        this.radius = options.radius;
        circles.add(this);
    }

    public void remove() {
        circles.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
