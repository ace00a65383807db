/*
 * Holds a face-detection progress score and turns it into a status colour. It also decides whether
 * a detected face pose satisfies every flag a FaceEmoji asks for. The two parts share no state.
 */
package com.renledor.facedance2.facedance.presenter;

import com.renledor.facedance2.facedance.model.FaceEmoji;
import com.renledor.facedance2.facedetection.FacePoseLandmarkPosition;

public class DetectFaceViewProcessor {

    /**
     * Kept within 0 to 100 by setProgressFace.
     */
    private int progressFace = 0;

    private String COLOR_NO_DETECT = "#FF0000";
    private String COLOR_DETECTING = "#f1c40f";
    private String COLOR_DETECTED = "#2ecc71";

    public int getProgressFace() {
        return progressFace;
    }

    /**
     * Values outside 0 to 100 are dropped and the previous score is kept, so -5 or 101 leaves
     * progressFace unchanged.
     */
    public void setProgressFace(int progressFace) {
        if (progressFace >= 0 && progressFace <= 100) {
            this.progressFace = progressFace;
        }
    }

    /**
     * Thresholds: 24 gives red, 25 through 69 give yellow, and 70 or more give green.
     */
    public String getFaceStatusColor() {
        if (this.progressFace < 25) {
            return COLOR_NO_DETECT;
        }
        if (this.progressFace >= 25 && this.progressFace < 70) {
            return COLOR_DETECTING;
        }
        if (this.progressFace >= 70) {
            return COLOR_DETECTED;
        }
        return COLOR_NO_DETECT;
    }

    /**
     * Checks the emoji's flags in a fixed order and returns false at the first requested property
     * the landmark pose lacks. For example, an emoji asking for mouth open and smiling, checked
     * against an open but not smiling mouth, passes the mouth check and then fails on the smile.
     * Flags the emoji leaves false are never checked against the face.
     */
    public boolean matchFace(FacePoseLandmarkPosition positionLandmark, FaceEmoji emoji) {
        int countPropRequest = 0;
        int countPropMatch = 0;
        if (emoji.isFaceLeftSide()) {
            countPropRequest++;
            if (positionLandmark.isFaceLeftSide()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isFaceRightSide()) {
            countPropRequest++;
            if (positionLandmark.isFaceRightSide()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isLeftEyeOpen()) {
            countPropRequest++;
            // An eye flag means a wink: the named eye must be open and the other closed. A face
            // with both eyes open fails this check.
            if (positionLandmark.isLeftEyeOpen() && !positionLandmark.isRightEyeOpen()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isRightEyeOpen()) {
            countPropRequest++;
            if (!positionLandmark.isLeftEyeOpen() && positionLandmark.isRightEyeOpen()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isMouthLeftSide()) {
            countPropRequest++;
            if (positionLandmark.isMouthLeftSide()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isMouthRightSide()) {
            countPropRequest++;
            if (positionLandmark.isMouthRightSide()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isMouthOpen()) {
            countPropRequest++;
            if (positionLandmark.isMouthOpen()) {
                countPropMatch++;
            } else {
                return false;
            }
        }
        if (emoji.isSmiling()) {
            countPropRequest++;
            if (positionLandmark.isSmiling()) {
                countPropMatch++;
            } else {
                return false;
            }
        }

        // Every unmet requirement has already returned false, so the two counts are equal whenever
        // execution gets here.
        return countPropRequest == countPropMatch;
    }
}
