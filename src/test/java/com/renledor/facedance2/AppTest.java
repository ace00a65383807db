package com.renledor.facedance2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run the app on: camera and microphone granted, a front camera, songs that
 * play for SONG_MS, no face before the camera and no saved score.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final int SONG_MS = 30000;

    /** Every MediaPlayer the app creates, in order. */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        // Endless view animations (the song-name marquee, the match zone) would otherwise keep
        // the looper busy forever: frames now wait for the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        FirebaseVisionFaceDetector.setFacesInFront();
        // The Realm stand-in keeps its store for the life of the process; each test starts empty.
        ((Map<?, ?>) field(io.realm.Realm.class, null, "STORES")).clear();
    }

    /** Runs the clock on, in steps short enough for the app's 100 ms loops. */
    protected static void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(Math.min(50, millis - t), TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The resource that an image view shows, or 0. */
    protected static int imageOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean cleared = drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null;
        return cleared ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The source resource of the last MediaPlayer that the app created from one, or 0. */
    protected int lastSound() {
        for (int i = players.size() - 1; i >= 0; i--) {
            int resId = shadowOf(players.get(i)).getSourceResId();
            if (resId != 0) {
                return resId;
            }
        }
        return 0;
    }

    /** A private field of the app, for what the app keeps to itself (its camera, its player). */
    protected static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
