/*
 * Adapts camera frames and bitmaps for a Firebase ML Vision detector. Both process methods build a
 * FirebaseVisionImage and meet in detectInVisionImage. That method starts the subclass's
 * detectInImage task and routes its outcome to the subclass's onSuccess or onFailure. The original
 * bitmap, the frame metadata and the overlay pass through unchanged.
 */
package com.renledor.facedance2.activity;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.renledor.facedance2.common.FrameMetadata;
import com.renledor.facedance2.common.GraphicOverlay;
import com.renledor.facedance2.common.VisionImageProcessor;

import java.nio.ByteBuffer;

/**
 * Runs a detector on camera frames or bitmaps and hands each result, on the main thread, to
 * onSuccess or the error to onFailure.
 *
 * @param <T> what the detector finds
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    /**
     * data is an NV21 frame of the size and rotation that frameMetadata gives.
     */
    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // The rotation is already in quarter turns, the form that FirebaseVisionImageMetadata's
        // rotation constants take, so a frame from a camera at 270 degrees passes 3.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setRotation(frameMetadata.getRotation())
                .build();
        // A camera frame has no bitmap, so originalCameraImage reaches onSuccess as null.
        detectInVisionImage(null, FirebaseVisionImage.fromByteBuffer(data, metadata), frameMetadata, graphicOverlay);
    }

    @Override
    public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        // Only this path passes the image itself on; it has no frame metadata, so that argument is
        // null.
        detectInVisionImage(bitmap, FirebaseVisionImage.fromBitmap(bitmap), null, graphicOverlay);
    }

    private void detectInVisionImage(final Bitmap originalCameraImage, FirebaseVisionImage image,
                                     final FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        // Each call starts its own task; nothing here waits for an earlier frame's detection or
        // drops it.
        detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        VisionProcessorBase.this.onSuccess(originalCameraImage, results, metadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        VisionProcessorBase.this.onFailure(e);
                    }
                });
    }

    /**
     * Subclasses return the detector's task for one image; the task's result is T.
     */
    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onSuccess(
            @Nullable Bitmap originalCameraImage,
            @NonNull T results,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);
}
