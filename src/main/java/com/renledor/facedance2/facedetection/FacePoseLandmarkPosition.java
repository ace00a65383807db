/*
 * Turns one ML Kit face detection result into eight pose flags and compares two sets of those
 * flags. detectAllFaceLandMark runs five detectors, and each one writes its own fields, which the
 * getters and isSamePose then read. The face-side and mouth-side flags change only when a
 * threshold is crossed. The mouth detectors return early when a landmark is missing. So flags can
 * keep values from an earlier face until clear() resets them.
 */
package com.renledor.facedance2.facedetection;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;

/**
 * Input FirebaseVisionFace object
 * Detect face pose:
 *  - is eye close / open
 *  - is face left / right side
 *  - is mouth left / right side
 *  - is open mouth
 *  - is smiling
 */
public class FacePoseLandmarkPosition {

    private boolean isLeftEyeOpen;
    private boolean isRightEyeOpen;
    private boolean isFaceLeftSide;
    private boolean isFaceRightSide;
    private boolean isMouthLeftSide;
    private boolean isMouthRightSide;
    private boolean isMouthOpen;
    private boolean isSmiling;

    /**
     * A null face leaves every flag as it was, so callers reading the getters afterwards see the
     * previous result.
     */
    public void detectAllFaceLandMark(FirebaseVisionFace face) {
        if(face != null) {
            detectFaceSide(face);
            detectEyes(face);
            detectMouthSide(face);
            detectMouth(face);
            detectSmiling(face);
        }
    }

    /**
     * Call this before reusing the instance for a new face, because the side and mouth flags
     * otherwise carry over.
     */
    public void clear() {
        isLeftEyeOpen = false;
        isRightEyeOpen = false;
        isFaceLeftSide = false;
        isFaceRightSide = false;
        isMouthLeftSide = false;
        isMouthRightSide = false;
        isMouthOpen = false;
        isSmiling = false;
    }

    /**
     * An angle of -40 marks the right side and 40 marks the left side. Any angle from -36 to 36
     * inclusive sets neither flag, so both keep their earlier values.
     */
    private void detectFaceSide(FirebaseVisionFace face) {
        if(face.getHeadEulerAngleY() < -36) {
            isFaceLeftSide = false;
            isFaceRightSide = true;
        } else if(face.getHeadEulerAngleY() > 36) {
            isFaceLeftSide = true;
            isFaceRightSide = false;
        }
    }

    /**
     * A probability of exactly 0.5 counts as open.
     */
    private void detectEyes(FirebaseVisionFace face) {
        isLeftEyeOpen = face.getLeftEyeOpenProbability() >= 0.5;
        isRightEyeOpen = face.getRightEyeOpenProbability() >= 0.5;
    }

    /**
     * Without a bottom-lip landmark, both mouth-side flags stay unchanged.
     */
    private void detectMouthSide(FirebaseVisionFace face) {
        FirebaseVisionFaceLandmark mouth = face.getLandmark(FirebaseVisionFaceLandmark.MOUTH_BOTTOM);
        if(mouth == null) {
            return;
        }
        FirebaseVisionPoint mouthPosition = mouth.getPosition();
        // The offset is the box centre X minus the lip X. With centre 200, a lip at 185 gives 15,
        // which means right side. A lip at 216 gives -16, which means left side. Offsets between
        // -15 and 13, exclusive, change nothing.
        if(face.getBoundingBox().centerX() - mouthPosition.getX() >= 13) {
            isMouthLeftSide = false;
            isMouthRightSide = true;
        } else if(face.getBoundingBox().centerX() - mouthPosition.getX() <= -15) {
            isMouthLeftSide = true;
            isMouthRightSide = false;
        }
    }

    private void detectMouth(FirebaseVisionFace face) {

        FirebaseVisionFaceLandmark mouth = face.getLandmark(FirebaseVisionFaceLandmark.MOUTH_BOTTOM);
        FirebaseVisionFaceLandmark rightMouth = face.getLandmark(FirebaseVisionFaceLandmark.MOUTH_RIGHT);
        FirebaseVisionFaceLandmark leftMouth = face.getLandmark(FirebaseVisionFaceLandmark.MOUTH_LEFT);
        // If any of the three landmarks is missing, isMouthOpen keeps its previous value.
        if(mouth == null || rightMouth == null || leftMouth == null) {
            return;
        }

        FirebaseVisionPoint mouthPoint = mouth.getPosition();
        FirebaseVisionPoint rightMouthPoint = rightMouth.getPosition();
        FirebaseVisionPoint leftMouthPoint = leftMouth.getPosition();

        // Width 50 and height 15 give 0.30, which counts as open. The width is the distance between
        // the corners, whichever side of the image the face's right corner lies on. A zero width
        // makes the float ratio infinite or NaN, and NaN never compares greater, so it reads as
        // closed.
        float mouthWidth = Math.abs(rightMouthPoint.getX() - leftMouthPoint.getX());
        // Image Y grows downward, so this is how far the bottom lip sits below the left corner. If
        // the lip sits above the corner, the value is negative and the mouth reads as closed.
        float mouthDistance = mouthPoint.getY() - leftMouthPoint.getY();

        // mouth counts as open when its height is large relative to its width
        isMouthOpen = mouthDistance/mouthWidth > 0.28;
    }

    private void detectSmiling(FirebaseVisionFace face) {
        // A probability of exactly 0.5 counts as smiling.
        isSmiling = face.getSmilingProbability() >= 0.5;
    }

    /**
     * Each getter returns the value from the last detection or clear, not a fresh reading.
     */
    public boolean isLeftEyeOpen() {
        return isLeftEyeOpen;
    }

    public boolean isRightEyeOpen() {
        return isRightEyeOpen;
    }

    public boolean isFaceLeftSide() {
        return isFaceLeftSide;
    }

    public boolean isFaceRightSide() {
        return isFaceRightSide;
    }

    public boolean isMouthLeftSide() {
        return isMouthLeftSide;
    }

    public boolean isMouthRightSide() {
        return isMouthRightSide;
    }

    public boolean isMouthOpen() {
        return isMouthOpen;
    }

    public boolean isSmiling() {
        return isSmiling;
    }

    /**
     * Returns true only when all eight flags match. A null argument throws NullPointerException at
     * the first field access.
     */
    public boolean isSamePose(FacePoseLandmarkPosition fp) {
        if(isLeftEyeOpen != fp.isLeftEyeOpen) {
            return false;
        }
        if(isRightEyeOpen != fp.isRightEyeOpen) {
            return false;
        }
        if(isFaceLeftSide != fp.isFaceLeftSide) {
            return false;
        }
        if(isFaceRightSide != fp.isFaceRightSide) {
            return false;
        }
        if(isMouthLeftSide != fp.isMouthLeftSide) {
            return false;
        }
        if(isMouthRightSide != fp.isMouthRightSide) {
            return false;
        }
        if(isMouthOpen != fp.isMouthOpen) {
            return false;
        }
        if(isSmiling != fp.isSmiling) {
            return false;
        }
        return true;
    }

}
