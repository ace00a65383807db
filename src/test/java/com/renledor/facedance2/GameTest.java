/*
 * Plays whole rounds of FaceDanceActivity under Robolectric, on the device that AppTest prepares.
 * startGame builds the activity for a song from GamePlayData and calls surfaceCreated by hand,
 * which starts the preview and the recording. frames feeds preview frames, and the detector
 * answers each with whatever face setFacesInFront set last; lock holds a neutral face until the
 * scene locks on. Emojis are the children of frame_texture after the first SCENE_VIEWS. A test
 * matches one by moving it to a height and showing the face that poseFor gives for its image.
 */
package com.renledor.facedance2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;
import com.google.gson.Gson;
import com.renledor.facedance2.activity.FaceDanceActivity;
import com.renledor.facedance2.activity.FinishActivity;
import com.renledor.facedance2.activity.HomeActivity;
import com.renledor.facedance2.common.AudioUtils;
import com.renledor.facedance2.facedance.cached.LiveUtils;
import com.renledor.facedance2.facedance.cached.RealmScore;
import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 360 by 640 dp screen keeps the frame's width, and every zone height derived from it, the same
 * from run to run.
 */
@Config(qualifiers = "w360dp-h640dp")
public class GameTest extends AppTest {
    /** The scene's fixed header above the match zone. */
    private static final int HEADER = 200;
    /** The views the scene adds at face lock, before any emoji. */
    private static final int SCENE_VIEWS = 8;

    /**
     * Set by startGame, which every test except soundsPlayedTogetherEachPlay calls first.
     */
    private ActivityController<FaceDanceActivity> game;

    @Test
    public void faceLockRaisesOnFacesLowersWithoutAndStartsTheSongAtOneHundred() throws Exception {
        startGame(0);
        // Twelve face frames followed by two without a face leave the lock unfinished: the face
        // view is yellow and the scene has added nothing.
        FirebaseVisionFaceDetector.setFacesInFront(face(0, 1, 1, 0, 0, false));
        frames(12);
        FirebaseVisionFaceDetector.setFacesInFront();
        frames(2);
        assertEquals("#f1c40f", field(find(R.id.detect_face_view), "mFaceColorStatus"));
        assertEquals(View.VISIBLE, find(R.id.lnl_detect_face).getVisibility());
        assertEquals(0, frame().getChildCount());

        FirebaseVisionFaceDetector.setFacesInFront(face(0, 1, 1, 0, 0, false));
        // Nine more face frames turn the view green without finishing the lock; the tenth ends it
        // and hides both lock views.
        frames(9);
        assertEquals("#2ecc71", field(find(R.id.detect_face_view), "mFaceColorStatus"));
        assertEquals(View.VISIBLE, find(R.id.lnl_detect_face).getVisibility());
        frames(1);
        assertEquals(View.GONE, find(R.id.lnl_detect_face).getVisibility());
        assertEquals(View.GONE, find(R.id.detect_face_view).getVisibility());
        // The scene's views and the song appear 50 ms after the lock. The song at place 0 is
        // hiphop_is_perfect, and its player is the last one created.
        advance(50);
        assertTrue(frame().getChildCount() > SCENE_VIEWS);
        assertEquals(R.raw.hiphop_is_perfect, lastSound());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void emojisRiseAndAMatchingFaceScoresByWhereTheEmojiStands() throws Exception {
        startGame(0);
        lock();
        // For a frame 360 wide: zoneBottom = 360 - 120 + 200 = 440, zoneTop = 440 - 120 = 320, and
        // emojiSize = (int) 102.86 = 102.
        int width = frame().getWidth();
        int zoneBottom = width - width / 3 + HEADER;
        int zoneTop = zoneBottom - width / 3;
        int emojiSize = (int) (width / 3.5f);

        ImageView emoji = newestEmoji();
        float y = emoji.getY();
        // Emojis move up, so their y shrinks over a second.
        advance(1000);
        assertTrue(emoji.getY() < y);

        // Each new emoji is matched as it comes, far above the zone last; positions allow one
        // 100 ms step.
        int[][] grades = {
                {zoneBottom - emojiSize + 10, 40, R.mipmap.excellence, R.raw.excellent},
                {zoneTop + 10, 50, R.mipmap.perfect, R.raw.perfect_3},
                {zoneTop - 2, 30, R.mipmap.great, R.raw.perfect_1},
                {zoneTop - emojiSize / 2, 20, R.mipmap.cool, R.raw.perfect_1},
                {100, 10, R.mipmap.ok, R.raw.sound_bad}};
        // With width 360 the heights are 348, 330, 318, 269 and 100, and the running score goes
        // 40, 90, 120, 140, 150.
        int score = 0;
        for (int i = 0; i < grades.length; i++) {
            // The first emoji is the one added at lock; each later one is waited for.
            if (i > 0) {
                emoji = newEmoji();
            }
            match(emoji, grades[i][0]);
            score += grades[i][1];
            assertEquals(String.valueOf(score), text(R.id.txt_score));
            assertEquals(grades[i][2], imageOf(scoreImage()));
            assertEquals(grades[i][3], lastSound());
            // A matched emoji is hidden.
            assertEquals(View.GONE, emoji.getVisibility());
            // Each graded hit but OK shows its background; it fades out before the next hit.
            ImageView background = (ImageView) frame().getChildAt(5);
            assertEquals(i < 4, background.getVisibility() == View.VISIBLE && imageOf(background) != 0);
            // The paused choreographer runs no animation, so the test steps the fade itself from
            // its start to 1000 ms.
            background.getAnimation().getTransformation(0, new Transformation());
            background.getAnimation().getTransformation(1000, new Transformation());
        }
    }

    @Test
    public void soundsPlayedTogetherEachPlay() {
        // Each playAudio call makes its own MediaPlayer, so two calls give two players that play
        // at the same time.
        AudioUtils audioUtils = new AudioUtils();
        audioUtils.playAudio(RuntimeEnvironment.getApplication(), R.raw.perfect_3);
        audioUtils.playAudio(RuntimeEnvironment.getApplication(), R.raw.sound_clap_when_end_song);
        advance(50);
        assertEquals(2, players.size());
        for (MediaPlayer player : players) {
            assertTrue(player.isPlaying());
        }
        // Each is released once it has played.
        advance(SONG_MS);
        // Every sound reports SONG_MS as its length, so after that time each has played and
        // reached END.
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void crazyTimeClearsTheEmojisAndScoresEveryChangeOfPose() throws Exception {
        startGame(0);
        lock();
        // By 16 s after the lock, crazy time has begun: the emoji taken at 4 s is hidden and the
        // crazy face is shown.
        advance(4000);
        ImageView emoji = newestEmoji();
        advance(12000);
        assertEquals(View.GONE, emoji.getVisibility());
        assertTrue(showsImage(R.mipmap.crazy_face));
        FirebaseVisionFace smile = face(0, 1, 1, 0.9f, 0, false);
        FirebaseVisionFace left = face(-40, 1, 1, 0, 0, false);
        FirebaseVisionFace[] poses = {smile, left, left, smile};
        // The first pose scores nothing. Changing to another pose adds 5 and holding the same pose
        // adds nothing, so smile gives 0, left 5, left again 5 and smile 10.
        int[] scores = {0, 5, 5, 10};
        for (int i = 0; i < poses.length; i++) {
            FirebaseVisionFaceDetector.setFacesInFront(poses[i]);
            frames(1);
            assertEquals(String.valueOf(scores[i]), text(R.id.txt_score));
        }
        // Ten seconds later, crazy time is over.
        advance(10000);
        assertFalse(showsImage(R.mipmap.crazy_face));
    }

    @Test
    public void aUsedEmojiTakenAgainRisesFromTheBottom() {
        // A 100 s song does not end while the loop below waits.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        startGame(3);
        lock();
        // Waits, 100 ms at a time, until twenty emojis exist beyond the scene views.
        while (frame().getChildCount() < SCENE_VIEWS + 20) {
            advance(100);
        }
        // The pool is full: the first emojis, gone or put away in crazy time, come back in turn.
        int height = frame().getHeight();
        // reused grows only inside the loop, which runs until four reappearances have been seen.
        for (int reused = 0; reused < 4; ) {
            // Visibility is taken before a 100 ms step; a child hidden before the step and visible
            // after it has been taken again.
            boolean[] shown = new boolean[frame().getChildCount()];
            for (int i = SCENE_VIEWS; i < shown.length; i++) {
                shown[i] = frame().getChildAt(i).getVisibility() == View.VISIBLE;
            }
            advance(100);
            for (int i = SCENE_VIEWS; i < shown.length; i++) {
                if (!shown[i] && frame().getChildAt(i).getVisibility() == View.VISIBLE) {
                    // A reused emoji starts within 30 px of the frame's bottom.
                    assertTrue(frame().getChildAt(i).getY() > height - 30);
                    reused++;
                }
            }
        }
    }

    @Test
    public void leavingTheScreenPausesTheSongAndEmojisUntilItComesBack() throws Exception {
        startGame(0);
        lock();
        MediaPlayer song = players.get(players.size() - 1);
        ImageView emoji = newestEmoji();
        // pause and then stop, as when the screen is left.
        game.pause().stop();
        float y = emoji.getY();
        int emojis = frame().getChildCount();
        // For 5 s nothing moves or spawns, and the song stays paused.
        advance(5000);
        assertFalse(song.isPlaying());
        assertEquals(y, emoji.getY(), 0);
        assertEquals(emojis, frame().getChildCount());

        // restart and then resume bring back the song, the movement and the spawning.
        game.restart().resume();
        assertTrue(song.isPlaying());
        advance(5000);
        assertTrue(emoji.getY() < y);
        assertTrue(frame().getChildCount() > emojis);

        // Leaving for good releases the song and ends the spawn and movement loops.
        Object scene = field(game.get(), "scene");
        // Destroy leaves the song's player at END and both of the scene's handlers with nothing
        // queued.
        game.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
        assertFalse(((Handler) field(scene, "handler")).hasMessagesOrCallbacks());
        assertFalse(((Handler) field(scene, "handlerEmojiMove")).hasMessagesOrCallbacks());
    }

    @Test
    public void theDanceIsRecordedFromTheCameraUntilTheScreenEnds() throws Exception {
        // No lock is needed, because recording begins when startGame creates the preview surface.
        startGame(1);
        MediaRecorder recorder = (MediaRecorder) field(game.get(), "mediaRecorder");
        ShadowMediaRecorder recording = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        // The recorder uses the game's own camera and writes to pathRecording, inside the app's
        // files directory.
        assertEquals(field(game.get(), "camera"), recording.getCamera());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recording.getVideoSource());
        String path = recording.getOutputPath();
        assertEquals(field(game.get(), "pathRecording"), path);
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));

        // After destroy, the recorder ends in the released state.
        game.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
    }

    @Test
    public void theEndClapsThenSavesTheStarsAndOpensTheResult() throws Exception {
        startGame(0);
        lock();
        // The song is SONG_MS long. At its end only the clap plays, and no screen opens yet.
        advance(SONG_MS);
        assertEquals(R.raw.sound_clap_when_end_song, lastSound());
        assertNull(shadowOf(game.get()).peekNextStartedActivity());
        // The result opens within the next 8 s.
        advance(8000);
        Intent result = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), result.getComponent().getClassName());
        // A round with no hits still ends with one star and a score of 0. The result also carries
        // the recording's path and the song as JSON.
        assertEquals(1, result.getIntExtra(FinishActivity.EXTRA_STAR, 0));
        assertEquals(0, result.getIntExtra(FinishActivity.EXTRA_SCORE, -1));
        assertEquals(field(game.get(), "pathRecording"), result.getStringExtra("pathRecording"));
        assertEquals("Hiphop Is Perfect", new Gson().fromJson(result.getStringExtra(FinishActivity.EXTRA_SONG), Song.class).getName());
        // The game finishes itself when it opens the result.
        assertTrue(game.get().isFinishing());
        // The stars are saved: the first saved score is 1.
        assertEquals(1, RealmScore.getScores().get(0).getScore());

        LiveUtils.setFirstTimeUse(game.get(), true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home shows the saved stars in txtStar.
        assertEquals("1", ((TextView) home.findViewById(R.id.txtStar)).getText().toString());
    }

    @Test
    public void starsCountTheScoreAgainstEveryEmojiGradedPerfect() throws Exception {
        startGame(0);
        lock();
        int width = frame().getWidth();
        // Ten below the zone's top, the height graded perfect in the grades test; that is 330 for
        // a frame 360 wide.
        int perfect = width - width / 3 + HEADER - width / 3 + 10;
        // Every 100 ms, each visible emoji below that line is moved up to it and shown its face,
        // so each emoji is graded perfect once; 300 steps cover the song.
        for (int t = 0; t < SONG_MS; t += 100) {
            for (int i = SCENE_VIEWS; i < frame().getChildCount(); i++) {
                ImageView emoji = (ImageView) frame().getChildAt(i);
                if (emoji.getVisibility() == View.VISIBLE && emoji.getY() > perfect) {
                    emoji.setY(perfect);
                    FirebaseVisionFaceDetector.setFacesInFront(poseFor(imageOf(emoji)));
                    frames(1);
                }
            }
            advance(100);
        }
        advance(8000);
        // Play where every emoji is perfect earns 5 stars.
        assertEquals(5, shadowOf(game.get()).getNextStartedActivity().getIntExtra(FinishActivity.EXTRA_STAR, 0));
    }

    /** Opens the game as home's Yes does, with the song at this place in the list. */
    private void startGame(int song) {
        // The position is a place in GamePlayData.loadSongs' list. The song goes in as JSON under
        // "songstr", the key that the game reads.
        Song chosen = GamePlayData.loadSongs().get(song).getSong();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDanceActivity.class)
                .putExtra("songstr", new Gson().toJson(chosen));
        // setup runs create, start and resume. Permissions are already granted, so startCamera has
        // run.
        game = Robolectric.buildActivity(FaceDanceActivity.class, intent).setup();
        // Robolectric creates no surface, so the test calls surfaceCreated on every registered
        // callback, which starts the preview and the recording.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) find(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        advance(100);
        // Robolectric draws no frame; the face-lock view draws once, as on the screen.
        find(R.id.detect_face_view).draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
    }

    private void lock() {
        FirebaseVisionFaceDetector.setFacesInFront(face(0, 1, 1, 0, 0, false));
        // Twenty neutral face frames, then 50 ms for the scene to add its views and start the
        // song, as in the face-lock test.
        frames(20);
        advance(50);
    }

    /** Camera frames, each followed by the time the detector's answer takes to arrive. */
    private void frames(int count) {
        try {
            Camera camera = (Camera) field(game.get(), "camera");
            for (int i = 0; i < count; i++) {
                // The answer is the face set with setFacesInFront, so each frame is just 16 zero
                // bytes.
                shadowOf(camera).invokePreviewCallback(new byte[16]);
                // 33 ms per frame is about 30 frames a second.
                ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // Reflection errors become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the clock until the scene adds an emoji. */
    private ImageView newEmoji() {
        int count = frame().getChildCount();
        // Waits without limit, in 100 ms steps, for the child count to grow.
        while (frame().getChildCount() == count) {
            advance(100);
        }
        return newestEmoji();
    }

    /** Puts the emoji at this height and makes its face. */
    private void match(ImageView emoji, int y) {
        // The emoji's height at the time the detector answers decides the grade.
        emoji.setY(y);
        FirebaseVisionFaceDetector.setFacesInFront(poseFor(imageOf(emoji)));
        frames(1);
    }

    private ImageView newestEmoji() {
        // Emojis are added after the scene views, so the last child is the newest.
        return (ImageView) frame().getChildAt(frame().getChildCount() - 1);
    }

    private ImageView scoreImage() {
        // Child 3 among the scene's views shows the grade image.
        return (ImageView) frame().getChildAt(3);
    }

    private boolean showsImage(int resId) {
        // Scans scene views and emojis alike.
        for (int i = 0; i < frame().getChildCount(); i++) {
            View child = frame().getChildAt(i);
            if (child instanceof ImageView && imageOf((ImageView) child) == resId) {
                return true;
            }
        }
        return false;
    }

    /** The face a player makes for the emoji with this image. */
    private static FirebaseVisionFace poseFor(int emojiImage) {
        // face_closerighteye gives leftEyeOpen 0 and face_closelefteye gives rightEyeOpen 0, and
        // both poses also open the mouth.
        if (emojiImage == R.mipmap.face_closerighteye) {
            return face(0, 0, 1, 0, 0, true);
        } else if (emojiImage == R.mipmap.face_closelefteye) {
            return face(0, 1, 0, 0, 0, true);
        } else if (emojiImage == R.mipmap.face_left) {
            return face(-40, 1, 1, 0, 0, false);
        } else if (emojiImage == R.mipmap.face_right) {
            return face(40, 1, 1, 0, 0, false);
        } else if (emojiImage == R.mipmap.face_mouthtoleft || emojiImage == R.mipmap.face_mouthtoleft1) {
            return face(0, 1, 1, 0, 20, false);
        } else if (emojiImage == R.mipmap.face_mouthtoright || emojiImage == R.mipmap.face_mouthtoright1) {
            return face(0, 1, 1, 0, -20, false);
        } else if (emojiImage == R.mipmap.face_openmouth) {
            return face(0, 1, 1, 0, 0, true);
        }
        // Any image not listed above must be a smile; for any other image, the assertion fails the
        // test.
        assertTrue(emojiImage == R.mipmap.face_smile1 || emojiImage == R.mipmap.face_smile2);
        return face(0, 1, 1, 0.9f, 0, false);
    }

    /**
     * A face centred at x 200, its mouth 60 wide, moved sideways by mouthShift, open or not; as the
     * camera sees it, the face's right corner of the mouth at the smaller x.
     */
    static FirebaseVisionFace face(float headAngleY, float leftEyeOpen, float rightEyeOpen, float smiling,
                                   float mouthShift, boolean mouthOpen) {
        // The box from 100 to 300 puts the centre at 200, and the corners at 170 and 230 give the
        // 60. With mouthShift 20 the bottom lies at x 220, toward MOUTH_LEFT at 230. An open mouth
        // puts the bottom 30 below the corners' y of 250 instead of 10.
        return new FirebaseVisionFace(new Rect(100, 100, 300, 300), headAngleY, leftEyeOpen, rightEyeOpen, smiling,
                new FirebaseVisionFaceLandmark(FirebaseVisionFaceLandmark.MOUTH_BOTTOM,
                        new FirebaseVisionPoint(200 + mouthShift, mouthOpen ? 280 : 260)),
                new FirebaseVisionFaceLandmark(FirebaseVisionFaceLandmark.MOUTH_LEFT, new FirebaseVisionPoint(230, 250)),
                new FirebaseVisionFaceLandmark(FirebaseVisionFaceLandmark.MOUTH_RIGHT, new FirebaseVisionPoint(170, 250)));
    }

    private FrameLayout frame() {
        // frame_texture holds the scene's views first and the emojis after them.
        return find(R.id.frame_texture);
    }

    private <T extends View> T find(int id) {
        return game.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }
}
