/*
 * Turns remote video frames into NV21 byte arrays and hands them to a listener. renderFrame posts
 * each frame to the main looper thread, where an EGL context is set up on first use. Texture
 * frames are read back to I420 bytes through the GPU, and byte-plane frames are copied directly;
 * both end in i420ToYuvImage. The listener must be set before the first frame arrives, and the GL
 * objects created on that thread are released there by finalize.
 */
package com.renledor.camera;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twilio.video.I420Frame;
import com.twilio.video.VideoRenderer;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.YuvConverter;

public class MyVideoRenderer implements VideoRenderer {
    public final String TAG = "JavaTwilioVideoRenderer";

    Object eglBaseProvider = null;
    EglBase myEgl = null;
    /**
     * Created lazily by the first renderFrame and bound to the main looper, so all GL setup,
     * conversion and cleanup run on that one thread.
     */
    private Handler renderFrameHandler = null;
    private EGLDisplay dpy;
    private EGLSurface surf;
    private EGLContext ctx;

    EglRenderer eglRenderer;
    YuvConverter yuvConverter = null;

    public MyVideoRenderer(){

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Cleanup is posted rather than run here because the EGL context was made current on the
        // main looper thread, and GL objects must be released on that thread; with no handler no
        // frame was ever rendered, so there is nothing to release.
        if (renderFrameHandler != null) {
            renderFrameHandler.post(new Runnable() {
                @Override
                public void run() {
                    CleanUpOpenGLESIfNeeded();
                }
            });
        }
    }

    interface Listener {
        void onNewFrame(byte[] imgData, int width, int height, int rotationDegree);
    }

    Listener listener;
    @Override
    public void renderFrame(final I420Frame i420Frame) {
        if (renderFrameHandler == null) {
            renderFrameHandler = new Handler(Looper.getMainLooper());
        }

        renderFrameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Must run before conversion, because yuvConverter is only created inside this
                // setup.
                SetupOpenGLESIfNeeded();

                YuvImage yuvImage = null;
                // Create YuvImage
                if (i420Frame.yuvPlanes == null) {
                    // A frame with no byte planes is a texture frame, so it goes through the GPU
                    // readback path.
                    yuvImage = i420BitmapToYuvImage(i420Frame);
                }
                else {
                    yuvImage = i420ToYuvImage(i420Frame.yuvPlanes,
                            i420Frame.yuvStrides,
                            i420Frame.width,
                            i420Frame.height);
                }

                // A null image means the texture path rejected the frame size; the frame is still
                // released below.
                if (yuvImage != null) {
                    listener.onNewFrame(yuvImage.getYuvData(), i420Frame.width, i420Frame.height, i420Frame.rotationDegree);
                }
                else {
                    Log.w(TAG, "Failed to convert remote frame");
                }

                // Release I420Frame.
                i420Frame.release();
            }
        });
    }

    private void SetupOpenGLESIfNeeded()
    {
        // myEgl doubles as the "already set up" flag, so the context, surface and converter are
        // created once per renderer.
        if (myEgl == null) {
            eglBaseProvider = EglBaseProviderReflectionUtils.getEglBaseProvider(this);
            EglBase.Context rootEglBaseContext = EglBaseProviderReflectionUtils.getRootEglBaseContext(eglBaseProvider);

            myEgl = EglBase14.create(rootEglBaseContext);
            // The small offscreen surface only lets the context be made current without a window;
            // converted pixels come back through a ByteBuffer, not this surface.
            myEgl.createPbufferSurface(640, 480);
            myEgl.makeCurrent();

            yuvConverter = new YuvConverter();
        }
    }

    private void CleanUpOpenGLESIfNeeded()
    {
        if (myEgl != null) {
            // Release render resources
            yuvConverter.release();
            myEgl.releaseSurface();
            myEgl.release();
            // Release reference
            EglBaseProviderReflectionUtils.relaseEglBaseProvider(eglBaseProvider, MyVideoRenderer.this);
        }
    }

    private YuvImage i420BitmapToYuvImage(I420Frame i420Frame) {
        int width = i420Frame.width;
        int height = i420Frame.height;

        YuvImage yuvImage = null;

        // Widths that are not a multiple of 8 are rejected here and return null, which renderFrame
        // logs as a failed conversion.
        if (width % 8 != 0) {
            Log.e(TAG, "Invalid Remote Frame Size: Frame width must be a multiply of 8");
        }
        else {

            // Convert texture to I420
            int I420Stride = width;
            // Holds the Y plane followed by height/2 rows, each one stride wide, holding a U
            // half-row then a V half-row; for 640x480 that is 640*480*3/2 = 460800 bytes.
            ByteBuffer I420ByteBuffer = ByteBuffer.allocateDirect(I420Stride * height * 3/2);

            float frameAspectRatio = (float) width / (float) height;
            float[] rotatedSamplingMatrix = RendererCommon.rotateTextureMatrix(i420Frame.samplingMatrix, 0);
            // Frame and display aspect ratios are equal and rotation is 0, so the texture matrix
            // is effectively just the frame's sampling matrix, with no crop or mirror.
            float[] layoutMatrix = RendererCommon.getLayoutMatrix(false, frameAspectRatio, (float) width /height);
            float[] texMatrix = RendererCommon.multiplyMatrices(rotatedSamplingMatrix, layoutMatrix);

            yuvConverter.convert(I420ByteBuffer,
                    width,
                    height,
                    I420Stride,
                    i420Frame.textureId,
                    texMatrix);

            byte[] myI420Bytes = I420ByteBuffer.array();

            int offset = I420ByteBuffer.arrayOffset();

            ByteBuffer[] yuvPlanes_nv12 = new ByteBuffer[3];
            yuvPlanes_nv12[0] = ByteBuffer.allocateDirect(width * height);
            yuvPlanes_nv12[1] = ByteBuffer.allocateDirect(width * height / 4);
            yuvPlanes_nv12[2] = ByteBuffer.allocateDirect(width * height / 4);

            int[] yuvStrides = new int[3];
            yuvStrides[0] = width;
            // For the even widths that pass the check above these equal width/2, e.g. 320 for 640,
            // so i420ToYuvImage takes its bulk-copy branch.
            yuvStrides[1] = (width + 1) / 2;
            yuvStrides[2] = (width + 1) / 2;

            yuvPlanes_nv12[0].put(myI420Bytes, offset, width * height);
            // U and V rows sit side by side, each half a stride wide
            for (int yuy = height; yuy < height * 3/2; yuy++)
            {
                // Takes the left half of each chroma row; for 640x480 that is 240 rows of 320
                // bytes, 76800 bytes, matching the plane size allocated above.
                yuvPlanes_nv12[1].put(myI420Bytes, offset + (yuy) * I420Stride, I420Stride / 2);
            }
            for (int yuy = height; yuy < height * 3/2; yuy++)
            {
                yuvPlanes_nv12[2].put(myI420Bytes, offset + (yuy) * I420Stride + I420Stride / 2, I420Stride / 2);
            }

            // Create YuvImage
            yuvImage = i420ToYuvImage(yuvPlanes_nv12,
                    yuvStrides,
                    width,
                    height);

        }
        return yuvImage;
    }

    private YuvImage i420ToYuvImage(ByteBuffer[] yuvPlanes, int[] yuvStrides, int width, int height) {
        YuvImage yuvImage = null;

        // Any padded stride, e.g. a Y stride of 656 for a 640-wide frame, sends the frame to the
        // per-byte copy that skips the padding.
        if (yuvStrides[0] != width) {
            yuvImage = fastI420ToYuvImage(yuvPlanes, yuvStrides, width, height);
        }
        else if (yuvStrides[1] != width/2) {
            yuvImage = fastI420ToYuvImage(yuvPlanes, yuvStrides, width, height);
        }
        else if (yuvStrides[2] != width/2) {
            yuvImage = fastI420ToYuvImage(yuvPlanes, yuvStrides, width, height);
        }
        else {
            byte[] bytes = new byte[yuvStrides[0] * height +
                    yuvStrides[1] * height / 2 +
                    yuvStrides[2] * height / 2];
            ByteBuffer tmp = ByteBuffer.wrap(bytes, 0, width * height);
            copyPlane(yuvPlanes[0], tmp);

            // One scratch buffer is reused for both chroma planes; copyPlane rewinds it after each
            // copy, so the second plane overwrites the first.
            byte[] tmpbytes = new byte[width/2*height/2];
            tmp = ByteBuffer.wrap(tmpbytes, 0, width/2*height/2);
            copyPlane(yuvPlanes[1], tmp);

            for (int row = 0; row < height/2; row ++)
            {
                for (int col = 0; col < width/2; col ++)
                {
                    // Bytes from plane 1 go to even offsets after the Y plane and plane 2 to odd
                    // offsets, so each output chroma row is width bytes of interleaved pairs.
                    bytes[width*height + row*width + col*2] = tmpbytes[row*width/2 + col];
                }
            }

            copyPlane(yuvPlanes[2], tmp);
            for (int row = 0; row < height/2; row ++)
            {
                for (int col = 0; col < width/2; col ++)
                {
                    bytes[width*height + row*width + col*2 + 1] = tmpbytes[row*width/2 + col];
                }
            }

            yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
        }

        return yuvImage;
    }

    private YuvImage fastI420ToYuvImage(ByteBuffer[] yuvPlanes, int[] yuvStrides, int width, int height) {
        // Output is tightly packed: width*height luma bytes, then width*height/2 interleaved
        // chroma bytes.
        byte[] bytes = new byte[width * height * 3/2];

        int dst_i = 0;
        for (int y = 0; y < height; y ++) {
            for (int x = 0; x < width; x ++) {
                // Indexing by stride rather than width skips any row padding; absolute get leaves
                // the source buffer positions untouched.
                int src_i = y * yuvStrides[0] + x;
                bytes[dst_i] = yuvPlanes[0].get(src_i);
                dst_i ++;
            }
        }

        for (int y = 0; y < height/2; y ++) {
            for (int x = 0; x < width/2; x ++) {
                bytes[dst_i] = yuvPlanes[1].get(y * yuvStrides[1] + x);
                dst_i ++;
                bytes[dst_i] = yuvPlanes[2].get(y * yuvStrides[2] + x);
                dst_i ++;
            }
        }

        return new YuvImage(bytes, ImageFormat.NV21, width, height, null);
    }

    private void copyPlane(ByteBuffer src, ByteBuffer dst) {
        // Rewinding the source copies the whole plane regardless of earlier reads; its capacity
        // must fit in dst's remaining space, or put throws BufferOverflowException.
        src.position(0).limit(src.capacity());
        dst.put(src);
        // Rewinding dst lets the caller read it from the start or reuse it for the next plane.
        dst.position(0).limit(dst.capacity());
    }

}
