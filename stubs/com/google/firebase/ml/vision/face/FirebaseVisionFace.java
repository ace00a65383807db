/*
 * Stand-in for the face-detection SDK (a model that no reachable registry serves): a face as the
 * detector reports it. The stand-in detector cannot see, so a run or a test builds the faces it
 * reports, pose and all.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

public class FirebaseVisionFace {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float leftEyeOpenProbability;
    private final float rightEyeOpenProbability;
    private final float smilingProbability;
    private final List<FirebaseVisionFaceLandmark> landmarks;

    public FirebaseVisionFace(Rect boundingBox, float headEulerAngleY, float leftEyeOpenProbability,
                              float rightEyeOpenProbability, float smilingProbability,
                              FirebaseVisionFaceLandmark... landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
        this.landmarks = Arrays.asList(landmarks);
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public float getSmilingProbability() {
        return smilingProbability;
    }

    /**
     * The landmark of that type, or null when the face has none.
     */
    public FirebaseVisionFaceLandmark getLandmark(int landmarkType) {
        for (FirebaseVisionFaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }
}
