/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): what the
 * detector is asked to find. The stand-in detector reports the faces put before it as they are.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public static final int ALL_LANDMARKS = 2;
    public static final int ALL_CLASSIFICATIONS = 2;

    private FirebaseVisionFaceDetectorOptions() {
    }

    public static class Builder {
        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions();
        }
    }
}
