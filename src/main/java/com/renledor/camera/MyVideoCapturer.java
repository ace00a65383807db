package com.renledor.camera;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twilio.video.VideoCapturer;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoFrame;
import com.twilio.video.VideoPixelFormat;

import java.util.ArrayList;
import java.util.List;

public class MyVideoCapturer implements VideoCapturer, UnityMainActivity.CameraFrameListener {
    public final String TAG = "JavaTwilioVideoCapturer";
    UnityMainActivity mainActivityReference;
    public boolean should_send_frame = true;

    public MyVideoCapturer(UnityMainActivity mainActivityReference){
        this.mainActivityReference = mainActivityReference;
        mainActivityReference.SetFrameGrabListener(this);
    }

    /**
     * Offers one format built from the activity's current camera size at 30 fps, tagged NV21. The
     * size is read on each call, so it must be set before the SDK asks.
     */
    @Override
    public List<VideoFormat> getSupportedFormats() {
        Log.d(TAG, "getSupportedFormats");
        VideoDimensions dim = new VideoDimensions(mainActivityReference.camera_frame_width, mainActivityReference.camera_frame_height);
        VideoFormat format = new VideoFormat(dim, 30, VideoPixelFormat.NV21);
        List<VideoFormat> supportedFormats = new ArrayList<>();
        supportedFormats.add(format);
        return supportedFormats;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    Handler mainHandler = new Handler(Looper.getMainLooper());
    Listener listener = null;
    @Override
    public void startCapture(VideoFormat captureFormat, Listener capturerListener) {
        Log.d(TAG, "startCapture");
        listener = capturerListener;
        // Reports success at once. Frames arrive only through onNewFrameGrabbed, never from a
        // capture loop here.
        listener.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        Log.d(TAG, "stopCapture");
        listener = null;
    }

    /**
     * One-shot gate: a camera frame is forwarded only while should_send_frame is set, and then the
     * flag clears, so each sendFrame yields one frame. Frames that arrive before startCapture or
     * after stopCapture are dropped.
     */
    @Override
    public void onNewFrameGrabbed(byte[] frame_buffer, int frame_width, int frame_height, long timestamp)
    {
        if (listener != null && should_send_frame == true) {
            VideoDimensions dim = new VideoDimensions(frame_width, frame_height);
            VideoFrame frame = new VideoFrame(frame_buffer,
                    dim,
                    VideoFrame.RotationAngle.ROTATION_270,
                    timestamp);
            listener.onFrameCaptured(frame);
            should_send_frame = false;
        }
    }

    /**
     * Skips the gate and sends with no rotation, unlike camera frames at 270. The listener must
     * already be set by startCapture and not cleared by stopCapture.
     */
    public void sendCustomFrame(byte[] frame_buffer, int frame_width, int frame_height, long timestamp)
    {
        VideoDimensions dim = new VideoDimensions(frame_width, frame_height);
        VideoFrame frame = new VideoFrame(frame_buffer,
                dim,
                VideoFrame.RotationAngle.ROTATION_0,
                timestamp);
        listener.onFrameCaptured(frame);
    }
}
