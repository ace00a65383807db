/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): one named point
 * of a face.
 */
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

public class FirebaseVisionFaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int MOUTH_LEFT = 1;
    public static final int MOUTH_RIGHT = 2;

    private final int landmarkType;
    private final FirebaseVisionPoint position;

    public FirebaseVisionFaceLandmark(int landmarkType, FirebaseVisionPoint position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public FirebaseVisionPoint getPosition() {
        return position;
    }
}
