/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): a point in
 * image coordinates.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {
    private final float x;
    private final float y;

    public FirebaseVisionPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
