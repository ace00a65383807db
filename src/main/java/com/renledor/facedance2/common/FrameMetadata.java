package com.renledor.facedance2.common;

/**
 * Describes one camera frame: its size, how far it is turned (0 to 3 quarter turns) and which
 * camera took it (Camera.CameraInfo.CAMERA_FACING_*).
 */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;
    private final int cameraFacing;

    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }
}
