package com.renledor.facedance2.common;

import android.graphics.Bitmap;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

/**
 * An interface to process the images with different vision detectors and custom image models.
 */
public interface VisionImageProcessor {

    /**
     * Takes raw frame bytes described by frameMetadata; detection results are drawn onto
     * graphicOverlay.
     */
    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException;

    void process(Bitmap bitmap, GraphicOverlay graphicOverlay);

    void stop();
}
