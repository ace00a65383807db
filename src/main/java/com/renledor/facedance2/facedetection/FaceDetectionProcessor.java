/*
 * Runs camera images through a detector set up in the constructor. Each result redraws the overlay
 * with the camera frame and is passed on to an optional OnDetectFace listener. A frame with at
 * least one face goes to onSuccess, while a frame with no faces and a detector error both go to
 * onFail. stop closes the detector.
 */
package com.renledor.facedance2.facedetection;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renledor.facedance2.R;
import com.renledor.facedance2.activity.VisionProcessorBase;
import com.renledor.facedance2.common.CameraImageGraphic;
import com.renledor.facedance2.common.FrameMetadata;
import com.renledor.facedance2.common.GraphicOverlay;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.io.IOException;
import java.util.List;

/** Detects faces in camera frames and reports the result to a listener. */
public class FaceDetectionProcessor extends VisionProcessorBase<List<FirebaseVisionFace>> {

    private static final String TAG = "FaceDetectionProcessor";

    /**
     * Configured for all classifications, which give smile and eye-open probabilities, and all
     * landmarks, so callers can derive pose flags from each face.
     */
    private final FirebaseVisionFaceDetector detector;

    private final Bitmap overlayBitmap;

    /**
     * May stay null; the overlay is still redrawn on each result, but nothing is reported.
     */
    private OnDetectFace mListener;

    public FaceDetectionProcessor(Resources resources) {
        FirebaseVisionFaceDetectorOptions options =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                        .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                        .build();

        detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
        overlayBitmap = BitmapFactory.decodeResource(resources, R.drawable.clown_nose);
    }

    public void setOnFaceDetect(OnDetectFace listener) {
        mListener = listener;
    }

    @Override
    public void stop() {
        try {
            // A failure to close is only logged, so stop never throws.
            detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Face Detector: " + e);
        }
    }

    @Override
    protected Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        return detector.detectInImage(image);
    }

    @Override
    protected void onSuccess(
            @Nullable Bitmap originalCameraImage,
            @NonNull List<FirebaseVisionFace> faces,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay) {
        // The overlay is cleared first so graphics from the previous frame do not stay on screen.
        // Only the current camera image is drawn back.
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // postInvalidate asks for a redraw from any thread, not only the UI thread.
        graphicOverlay.postInvalidate();
        if (mListener != null) {
            // An empty face list is reported as onFail, the same callback used for detector
            // errors, so listeners cannot tell the two apart.
            if (faces.size() > 0) {
                mListener.onSuccess(faces);
            } else {
                mListener.onFail();
            }
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        // The error is logged and the listener is told through the same onFail used when no face
        // is found.
        Log.e(TAG, "Face detection failed " + e);
        if (mListener != null) {
            mListener.onFail();
        }
    }

    /**
     * onSuccess always receives a non-empty list from this class; onFail carries no detail.
     */
    public interface OnDetectFace {
        public void onSuccess(List<FirebaseVisionFace> listFace);
        public void onFail();
    }
}
