/*
 * Custom view that draws a background image scaled to 4/3 of the canvas width and centered
 * horizontally, then overlays a second image tinted with a single color. reDrawFaceStatus replaces
 * the tint and requests a redraw, but only after the first onDraw has stored a canvas, so calls
 * made before the view is first drawn are dropped. Both bitmaps are decoded once in every
 * constructor.
 */
package com.renledor.facedance2.facedance.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.renledor.facedance2.R;

public class DetectFaceView extends View {
    private Bitmap backgroundBitmap;
    private Bitmap faceStatusBitmap;
    public static final String NO_FACE_DETECTED = "NO_FACE_DETECTED";
    public static final String FACE_DETECTED_PROGRESS = "FACE_DETECTED_PROGRESS";
    public static final String FACE_DETECTED = "FACE_DETECTED";
    /**
     * Tint used until reDrawFaceStatus changes it; onDraw passes it to Color.parseColor, so it
     * must stay a color string like this one.
     */
    private String mFaceColorStatus = "#ff0000";
    private float mScaleFactor;
    private Canvas mCanvas;


    public DetectFaceView(Context context) {
        super(context);
        initial();
    }

    public DetectFaceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public DetectFaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }

    public DetectFaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initial();
    }

    private void initial() {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_detect_face);
        faceStatusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_face_status);
    }

    /**
     * The argument becomes the tint string parsed in onDraw; invalidate only schedules onDraw, it
     * does not draw immediately.
     */
    public void reDrawFaceStatus(String status) {
        if (mCanvas != null) {
            this.mFaceColorStatus = status;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stored canvas serves only as the signal that a draw has happened.
        this.mCanvas = canvas;
        int screenWidth = canvas.getWidth();
        // Integer division: a 1080 px wide canvas gives 1080 + 360 = 1440.
        float bgWidth = screenWidth + screenWidth / 3;
        // One factor scales both axes, so the aspect ratio is kept; a 720 px wide bitmap on that
        // canvas gives 2.0.
        mScaleFactor = bgWidth / backgroundBitmap.getWidth();
        
        // With the numbers above the rectangle runs from -180 to 1440 - 180 = 1260, so 180 px hang
        // off each side and the image stays centered.
        canvas.drawBitmap(backgroundBitmap, null,
                new Rect(-(canvas.getWidth() / 3) / 2,
                        0,
                        (int) (backgroundBitmap.getWidth() * mScaleFactor) - (canvas.getWidth() / 3) / 2,
                        (int) (backgroundBitmap.getHeight() * mScaleFactor)), null);

        Paint paint = new Paint();
        // SRC_IN keeps each overlay pixel's alpha but replaces its color, so the overlay shape
        // shows in the solid status color.
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(mFaceColorStatus), PorterDuff.Mode.SRC_IN));

        // Same rectangle as the background except the left edge sits 4 px further left, making the
        // overlay slightly wider.
        canvas.drawBitmap(faceStatusBitmap, null,
                new Rect(-((canvas.getWidth() / 3) / 2 + 4),
                        0,
                        (int) (backgroundBitmap.getWidth() * mScaleFactor) - (canvas.getWidth() / 3) / 2,
                        (int) (backgroundBitmap.getHeight() * mScaleFactor)), paint);
    }
}
