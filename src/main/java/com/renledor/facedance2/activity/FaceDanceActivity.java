/*
 * Runs one round of the game for the song passed in as JSON under "songstr". onCreate builds the
 * scene and the face-detection processor, then startCamera opens the camera once camera and
 * microphone are granted. Preview and recording begin only in surfaceCreated, when the preview
 * surface exists. Each preview frame goes through onPreviewFrame to the processor, and its face
 * results reach the scene through the scene's onDetectFace listener. Lifecycle calls are passed on
 * to the scene; onDestroy then stops the processor, ends the recording and releases the camera, in
 * that order.
 */
package com.renledor.facedance2.activity;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.ml.common.FirebaseMLException;
import com.google.gson.Gson;
import com.renledor.facedance2.R;
import com.renledor.facedance2.common.FrameMetadata;
import com.renledor.facedance2.common.GraphicOverlay;
import com.renledor.facedance2.common.VisionImageProcessor;
import com.renledor.facedance2.facedance.customView.DetectFaceView;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.scene.FaceDanceScene;
import com.renledor.facedance2.facedetection.FaceDetectionProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Game screen: the front camera's frames go to the face detector, whose results drive the
 * FaceDanceScene, while the camera video of the dance is recorded to the app's own storage.
 */
public class FaceDanceActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "FaceDanceActivity";

    private FaceDanceScene scene;
    private VisionImageProcessor processor;
    private GraphicOverlay graphicOverlay;
    private Camera camera;
    private int cameraOrientation;
    private FrameMetadata frameMetadata;
    private MediaRecorder mediaRecorder;
    private String pathRecording;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.activity_face_dance);

        // Gson returns null for a missing extra, so the song must be present before getSource
        // below is reached.
        Song song = new Gson().fromJson(getIntent().getStringExtra("songstr"), Song.class);
        File folder = new File(getFilesDir(), "videos");
        folder.mkdirs();
        // The timestamp keeps each round's file apart, as videos/<source>_<millis>.mp4 under the
        // app's files directory; mkdirs does nothing when the folder already exists.
        pathRecording = new File(folder, song.getSource() + "_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

        graphicOverlay = findViewById(R.id.graphic_overlay);
        DetectFaceView detectFaceView = findViewById(R.id.detect_face_view);
        LinearLayout lnlDetectFace = findViewById(R.id.lnl_detect_face);
        TextView txtScore = findViewById(R.id.txt_score);
        FrameLayout frameTexture = findViewById(R.id.frame_texture);

        // The scene receives the same path that the recorder writes to below.
        scene = new FaceDanceScene(this, song, pathRecording);
        scene.setDetectFaceView(detectFaceView, lnlDetectFace, txtScore);
        scene.setFrameTexture(frameTexture);

        FaceDetectionProcessor faceDetectionProcessor = new FaceDetectionProcessor(getResources());
        // The detector's face results are handed to the scene through this listener.
        faceDetectionProcessor.setOnFaceDetect(scene.onDetectFace);
        processor = faceDetectionProcessor;

        // Without both permissions, the camera waits for onRequestPermissionsResult.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            getRuntimePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check stops a later answer from opening the camera a second time; while any
        // permission is refused, nothing starts.
        if (camera == null && allPermissionsGranted()) {
            startCamera();
        }
    }

    /**
     * Opens the front camera (the first camera when there is none) and waits for the preview
     * surface before showing frames and recording.
     */
    private void startCamera() {
        // Stays 0 when no camera faces front, so the first camera is used.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // Read again for the chosen id, because when the loop finds no front camera, info still
        // holds the last camera's data.
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);
        cameraOrientation = info.orientation;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Rotation is in quarter turns, so a sensor orientation of 270 gives 3. Width and height
        // are the preview size, which is the size of every frame that onPreviewFrame gets.
        frameMetadata = new FrameMetadata(size.width, size.height, info.orientation / 90, info.facing);
        // The screen stays in portrait; the front camera's preview is mirrored.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        // frameMetadata is already set when the first frame can arrive.
        camera.setPreviewCallback(this);
        SurfaceView preview = findViewById(R.id.camera_preview);
        // Setting the preview display, starting the preview and starting the recording all wait
        // for surfaceCreated.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure here is only logged, and startPreview still runs.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Camera preview failed", e);
        }
        camera.startPreview();
        // Keeps a second recorder from starting if the surface is created again.
        if (mediaRecorder == null) {
            startRecording(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Records the camera, with the microphone, to pathRecording until the screen ends.
     */
    private void startRecording(SurfaceHolder holder) {
        // MediaRecorder can use the camera only after it is unlocked; the recorder also draws on
        // the same preview surface.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder needs its sources before the output format, and its encoders and size
        // after it; calling these out of order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The video has the preview's size. The orientation hint of the sensor orientation (for
        // example 270) lets players turn the video upright.
        mediaRecorder.setVideoSize(frameMetadata.getWidth(), frameMetadata.getHeight());
        mediaRecorder.setOrientationHint(cameraOrientation);
        mediaRecorder.setOutputFile(pathRecording);
        mediaRecorder.setPreviewDisplay(holder.getSurface());
        try {
            // A failed prepare leaves mediaRecorder set, so surfaceCreated does not try again and
            // onDestroy still releases it.
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            Log.e(TAG, "Recording failed to start", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The preview array is wrapped, not copied. A detection error is logged and that frame
            // is dropped.
            processor.process(ByteBuffer.wrap(data), frameMetadata, graphicOverlay);
        } catch (FirebaseMLException e) {
            Log.e(TAG, "Face detection failed", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scene.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scene pauses its song and emoji loops with the screen and picks them up again in
        // onResume.
        scene.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        scene.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scene.onDestroy();
        // processor.stop always runs. The recorder and camera are released only if they were
        // created, which never happens while permissions are refused.
        processor.stop();
        if (mediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no data was recorded; catching it lets
                // release still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Nothing was recorded", e);
            }
            mediaRecorder.release();
        }
        if (camera != null) {
            // Clearing the callback first keeps frames from reaching the stopped processor while
            // the camera shuts down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }
}
