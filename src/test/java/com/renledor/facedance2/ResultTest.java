/*
 * Opens FinishActivity with the extras the game sends when a song ends and checks the result
 * screen: song name, score and stars. It follows the result's buttons to the video screen and to
 * home, then checks that the video screen plays the recording and that sharing hands it to a
 * chooser through the app's FileProvider. startVideo reaches the video screen by the same path a
 * player takes, through the result's video button.
 */
package com.renledor.facedance2;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.renledor.facedance2.activity.FinishActivity;
import com.renledor.facedance2.activity.HomeActivity;
import com.renledor.facedance2.activity.ViewRecordDetailsActivity;
import com.renledor.facedance2.facedance.cached.LiveUtils;
import com.renledor.facedance2.facedance.data.GamePlayData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultTest extends AppTest {
    /**
     * The recording lies under videos in the app's files directory; the shared content URI below
     * maps to this same file.
     */
    private final String recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "videos/workout_1.mp4").getPath();

    @Test
    public void resultShowsTheSongStarsAndScoreAndLeadsToTheVideoOrHome() {
        FinishActivity result = startResult();
        assertEquals("Workout", ((TextView) result.findViewById(R.id.txt_song_name)).getText().toString());
        assertEquals("1250", ((TextView) result.findViewById(R.id.txt_score)).getText().toString());
        int[] stars = {R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5};
        // Three stars fill the first three images and leave the last two empty.
        for (int i = 0; i < stars.length; i++) {
            assertEquals(i < 3 ? R.mipmap.home_star : R.mipmap.home_unstar, imageOf((ImageView) result.findViewById(stars[i])));
        }

        result.findViewById(R.id.btn_video).performClick();
        ViewRecordDetailsActivity video = next(result, ViewRecordDetailsActivity.class);
        // The video screen gets the recording path under the same "pathRecording" extra the result
        // received.
        assertEquals(recording, video.getIntent().getStringExtra("pathRecording"));

        // Marks first use as done so home opens in its usual state rather than with the first-use
        // dialog.
        LiveUtils.setFirstTimeUse(result, true);
        result.findViewById(R.id.btn_home).performClick();
        next(result, HomeActivity.class);
        assertTrue(result.isFinishing());
    }

    @Test
    public void videoPlaysTheRecordingAndHomeGoesBack() {
        ViewRecordDetailsActivity video = startVideo();
        assertEquals(recording, shadowOf((VideoView) video.findViewById(R.id.video_record)).getVideoPath());
        video.findViewById(R.id.btn_home).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void shareSendsTheRecordingThroughTheAppsFileProvider() {
        ViewRecordDetailsActivity video = startVideo();
        video.findViewById(R.id.btn_share).performClick();
        // Taken, not peeked, because only the chooser started by sharing is checked.
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your dance", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // files/videos/workout_1.mp4 is exposed as the videos path under the provider authority
        // com.renledor.facedance2.
        assertEquals(Uri.parse("content://com.renledor.facedance2/videos/workout_1.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the app picked in the chooser open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Opens the result as the game does at the end of a song. */
    private FinishActivity startResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class)
                .putExtra(FinishActivity.EXTRA_STAR, 3)
                .putExtra(FinishActivity.EXTRA_SCORE, 1250)
                .putExtra("pathRecording", recording)
                .putExtra(FinishActivity.EXTRA_SONG, new Gson().toJson(GamePlayData.loadSongs().get(1).getSong()));
        return Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
    }

    private ViewRecordDetailsActivity startVideo() {
        FinishActivity result = startResult();
        result.findViewById(R.id.btn_video).performClick();
        return next(result, ViewRecordDetailsActivity.class);
    }
}
