/*
 * Describes one target face pose as an id, an int value passed to the constructor, and eight
 * boolean flags. DetectFaceViewProcessor.matchFace treats each flag set to true as a requirement
 * the detected face must meet, and each false flag as no requirement.
 */
package com.renledor.facedance2.facedance.model;

public class FaceEmoji {
    private String id;
    private int sourcePath;
    /**
     * When true, matchFace requires the left eye open and the right eye closed. isRightEyeOpen
     * works the same way in mirror, so setting both flags gives a pose that never matches.
     */
    private boolean isLeftEyeOpen;
    private boolean isRightEyeOpen;
    private boolean isFaceLeftSide;
    private boolean isFaceRightSide;
    private boolean isMouthLeftSide;
    private boolean isMouthRightSide;
    private boolean isMouthOpen;
    private boolean isSmiling;

    /**
     * All flags start false, so the pose must be set flag by flag through the setters before it
     * asks for anything.
     */
    public FaceEmoji(String id, int sourcePath) {
        this.id = id;
        this.sourcePath = sourcePath;
    }

    /**
     * Leaves id null, the int at 0 and every flag false. Such an emoji matches any face, because
     * matchFace then counts zero requirements and zero matches.
     */
    public FaceEmoji() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(int sourcePath) {
        this.sourcePath = sourcePath;
    }

    public boolean isLeftEyeOpen() {
        return isLeftEyeOpen;
    }

    public void setLeftEyeOpen(boolean leftEyeOpen) {
        isLeftEyeOpen = leftEyeOpen;
    }

    public boolean isRightEyeOpen() {
        return isRightEyeOpen;
    }

    public void setRightEyeOpen(boolean rightEyeOpen) {
        isRightEyeOpen = rightEyeOpen;
    }

    public boolean isFaceLeftSide() {
        return isFaceLeftSide;
    }

    public void setFaceLeftSide(boolean faceLeftSide) {
        isFaceLeftSide = faceLeftSide;
    }

    public boolean isFaceRightSide() {
        return isFaceRightSide;
    }

    public void setFaceRightSide(boolean faceRightSide) {
        isFaceRightSide = faceRightSide;
    }

    public boolean isMouthLeftSide() {
        return isMouthLeftSide;
    }

    public void setMouthLeftSide(boolean mouthLeftSide) {
        isMouthLeftSide = mouthLeftSide;
    }

    public boolean isMouthRightSide() {
        return isMouthRightSide;
    }

    public void setMouthRightSide(boolean mouthRightSide) {
        isMouthRightSide = mouthRightSide;
    }

    public boolean isMouthOpen() {
        return isMouthOpen;
    }

    public void setMouthOpen(boolean mouthOpen) {
        isMouthOpen = mouthOpen;
    }

    public boolean isSmiling() {
        return isSmiling;
    }

    public void setSmiling(boolean smiling) {
        isSmiling = smiling;
    }
}
