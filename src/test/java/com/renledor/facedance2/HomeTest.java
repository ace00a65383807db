/*
 * Drives the splash, loading and home screens through Robolectric and checks what a player sees
 * and can do on home: the song list with best stars and unlock hints, the preview with its turning
 * and pulsing disc, the lives grant and reward button, and the dialog that spends a life to open
 * the game. Each test first stores scores or lives, then builds HomeActivity through startHome,
 * because home reads that state while it is set up. The row, stars, colour and text helpers turn
 * what the adapter and views show into plain values for the assertions.
 */
package com.renledor.facedance2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledor.facedance2.activity.FaceDanceActivity;
import com.renledor.facedance2.activity.HomeActivity;
import com.renledor.facedance2.activity.LoadingActivity;
import com.renledor.facedance2.activity.SplashActivity;
import com.renledor.facedance2.adapter.SongAdapter;
import com.renledor.facedance2.facedance.cached.LiveUtils;
import com.renledor.facedance2.facedance.cached.RealmScore;
import com.renledor.facedance2.facedance.cached.Score;
import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.model.SongScore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    /**
     * One hour in milliseconds, 3,600,000; it is also the tolerance when a deadline a day ahead is
     * checked against the current clock.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /** A calendar day ahead is 23 to 25 hours where clocks change. */
    private static final long DAY = 24 * HOUR;

    /**
     * The home built by the latest startHome call; tests that open home twice destroy the first
     * before replacing it.
     */
    private ActivityController<HomeActivity> home;

    @Test
    public void launchOpensLoadingThenHomeThreeSecondsApart() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The logo animation is already attached once splash has been set up.
        assertNotNull(splash.findViewById(R.id.imgLogo).getAnimation());
        // At 2.9 seconds splash has started nothing yet; the next 100 ms reach the three-second
        // mark at which loading is started.
        advance(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        advance(100);
        LoadingActivity loading = next(splash, LoadingActivity.class);
        assertTrue(splash.isFinishing());
        // Loading waits the same three seconds before opening home.
        advance(3000);
        next(loading, HomeActivity.class);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void songListShowsEachSongWithItsBestStarsAndWhatUnlocksIt() {
        // Two scores for one song: only the best, 3, shows on its row, and the home total is 3 + 2
        // = 5, not 3 + 2 + 2 = 7.
        save("hiphop_is_perfect", 3);
        save("hiphop_is_perfect", 2);
        save("workout", 2);
        startHome(true, 3);

        // Sixteen rows, whatever scores are stored.
        assertEquals(16, list().getAdapter().getItemCount());
        assertEquals("5", text(home.get(), R.id.txtStar));
        SongAdapter.ViewHolder first = row(0);
        assertEquals("1", first.txtIndex.getText().toString());
        assertEquals("Hiphop Is Perfect", first.txtViewSongName.getText().toString());
        assertEquals("Artist One", first.txtViewSongAuthor.getText().toString());
        assertEquals("0:55", first.txtDuration.getText().toString());
        assertEquals(3, stars(first));
        // The selected row, the first one on opening, uses alpha D9; unselected rows use 99.
        assertEquals(Color.parseColor("#D94a69bd"), colour(first.lnlRoot));
        // 5 stars unlock the second song (4 needed), not the third (8 needed).
        assertEquals("", row(1).txtUnlock.getText().toString());
        assertEquals(2, stars(row(1)));
        assertEquals(Color.parseColor("#994a69bd"), colour(row(1).lnlRoot));
        assertEquals("8 STAR TO UNLOCK", row(2).txtUnlock.getText().toString());
        // The play button of a locked song is grey.
        assertEquals(Color.parseColor("#7f8c8d"), colour(row(2).btnPlay));
    }

    @Test
    public void unlockCountsTheStarsOfEachSongAndThoseBeforeIt() {
        // Four stars on the second song unlock the first two songs, but 4 is short of the 8 the
        // third needs.
        save("workout", 4);
        List<SongScore> songs = GamePlayData.loadSongs();
        assertTrue(songs.get(0).isUnblock());
        assertTrue(songs.get(1).isUnblock());
        assertFalse(songs.get(2).isUnblock());
        // The third song's own stars count toward its unlock: 4 + 3 = 7, still short of 8.
        save("powerful_rock", 3);
        songs = GamePlayData.loadSongs();
        assertFalse(songs.get(2).isUnblock());
        // One star on the first song makes 1 + 4 + 3 = 8, enough for the third song but not the
        // fourth.
        save("hiphop_is_perfect", 1);
        songs = GamePlayData.loadSongs();
        assertTrue(songs.get(2).isUnblock());
        assertFalse(songs.get(3).isUnblock());
    }

    @Test
    public void previewPlaysTheTappedSongTurnsTheDiscAndPulsesOnHighBeats() throws Exception {
        startHome(true, 3);
        // Gives the preview time to start; the newest entry in players is the player for the song
        // now shown.
        advance(100);
        MediaPlayer firstSong = players.get(players.size() - 1);
        assertEquals(R.raw.hiphop_is_perfect, shadowOf(firstSong).getSourceResId());
        assertTrue(firstSong.isPlaying());
        View disc = home.get().findViewById(R.id.frame_disc);
        float angle = disc.getRotation();
        // The disc turns 10 degrees for each second of play.
        advance(1000);
        assertEquals(angle + 10, disc.getRotation(), 0.01);

        // Tapping a row selects it: its art and highlight move to it and the old preview player is
        // released (state END).
        row(2).lnlRoot.performClick();
        advance(100);
        assertEquals(R.mipmap.song_powerfulrock, imageOf((ImageView) home.get().findViewById(R.id.img_art_song)));
        assertEquals(Color.parseColor("#994a69bd"), colour(row(0).lnlRoot));
        assertEquals(Color.parseColor("#D94a69bd"), colour(row(2).lnlRoot));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstSong).getState());
        MediaPlayer preview = players.get(players.size() - 1);
        assertEquals(R.raw.powerful_rock, shadowOf(preview).getSourceResId());
        assertTrue(preview.isPlaying());

        // Reaches the Visualizer held by the activity's beat detector through its fields, so
        // captures can be fed to it.
        Visualizer visualizer = (Visualizer) field(field(home.get(), "beatDetectorByFrequency"), "visualizer");
        ShadowVisualizer beats = Shadow.extract(visualizer);
        final int[] loudFromHz = {0};
        beats.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                // The Visualizer reports its sampling rate in millihertz, so this is 44.1 kHz.
                return 44100000;
            }

            @Override
            public int getFft(byte[] fft) {
                // Bytes 2k and 2k+1 are the real and imaginary parts of bin k, whose frequency is
                // k * 44100 / fft.length Hz; bins from loudFromHz up get level 100, the rest 3.
                for (int k = 1; k < fft.length / 2; k++) {
                    byte level = (byte) (loudFromHz[0] > 0 && k * 44100 / fft.length >= loudFromHz[0] ? 100 : 3);
                    fft[2 * k] = level;
                    fft[2 * k + 1] = level;
                }
                return 0;
            }
        });
        // Twenty quiet captures build a steady history, and the disc stays still.
        for (int i = 0; i < 20; i++) {
            beats.triggerDataCapture();
        }
        assertNull(disc.getAnimation());
        // Makes bins at or above 3000 Hz loud; with a 1024-byte capture that starts at bin 70, as
        // 70 * 44100 / 1024 = 3014.
        loudFromHz[0] = 3000;
        beats.triggerDataCapture();
        // A sudden rise in high bins counts as a beat and starts the disc pulse.
        assertNotNull(disc.getAnimation());

        // Pausing home pauses the preview and resuming plays it again.
        home.pause();
        assertFalse(preview.isPlaying());
        home.resume();
        assertTrue(preview.isPlaying());

        // A preview that has played to its end is released when another song is tapped.
        advance(SONG_MS);
        row(0).lnlRoot.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        // Leaving home stops the disc.
        home.pause().stop().destroy();
        angle = disc.getRotation();
        advance(1000);
        // Once home is destroyed the rotation must not move at all, hence the zero tolerance.
        assertEquals(angle, disc.getRotation(), 0);
    }

    @Test
    public void firstUseGivesThreeLivesAndTheRewardButtonAddsOne() {
        // No first use is stored, so home opens with the first-use dialog.
        startHome(false, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("3", text(home.get(), R.id.txt_live));
        // Confirming the dialog sets the next grant about a day ahead; the hour of tolerance
        // covers clock changes and test run time.
        assertEquals(System.currentTimeMillis() + DAY, LiveUtils.getTimeRewardOneDay(home.get()), HOUR);

        // Each tap on the reward button adds one life: 3 becomes 4, then 5.
        home.get().findViewById(R.id.lnl_reward).performClick();
        assertEquals("4", text(home.get(), R.id.txt_live));
        // The ad was spent and loaded anew, so the button works again.
        home.get().findViewById(R.id.lnl_reward).performClick();
        assertEquals(5, LiveUtils.getLive(home.get()));
    }

    @Test
    public void dueGrantShowsTheDialogWithoutLivesAndOnlyMovesTheDeadlineWithLives() {
        // A grant deadline one second in the past.
        LiveUtils.setTimeRewardOneDay(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 1000);
        // With 2 lives a due grant shows no dialog and leaves the lives as they are, only pushing
        // the deadline a day ahead.
        startHome(true, 2);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, LiveUtils.getLive(home.get()));
        assertEquals(System.currentTimeMillis() + DAY, LiveUtils.getTimeRewardOneDay(home.get()), HOUR);
        home.pause().stop().destroy();

        LiveUtils.setTimeRewardOneDay(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 1000);
        // With no lives the due grant shows the dialog, and confirming it sets 3 lives.
        startHome(true, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("3", text(home.get(), R.id.txt_live));
    }

    @Test
    public void playAsksToSpendALifeThenOpensTheGameWithTheSong() {
        startHome(true, 2);
        row(0).btnPlay.performClick();
        Dialog charge = ShadowDialog.getLatestDialog();
        assertEquals("Hiphop Is Perfect", text(charge.findViewById(R.id.txt_song_name)));
        // Declining closes the dialog and keeps both lives.
        charge.findViewById(R.id.btn_no).performClick();
        assertFalse(charge.isShowing());
        assertEquals(2, LiveUtils.getLive(home.get()));

        row(0).btnPlay.performClick();
        // Accepting spends one life, 2 becomes 1, and starts the game.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(1, LiveUtils.getLive(home.get()));
        // Peeked rather than taken, so the started intent is still there for next to check.
        String songJson = shadowOf(home.get()).peekNextStartedActivity().getStringExtra("songstr");
        next(home.get(), FaceDanceActivity.class);
        // The game gets the chosen song as Gson JSON under "songstr".
        assertEquals("hiphop_is_perfect", new Gson().fromJson(songJson, Song.class).getSource());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void lockedSongDoesNothingAndWithoutLivesAVideoGivesOne() {
        startHome(true, 1);
        // The second song is locked with no stored stars, so tapping play opens no dialog.
        row(1).btnPlay.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // With zero lives play opens the no-lives dialog, which has a yes button but no song name.
        LiveUtils.setLive(home.get(), 0);
        row(0).btnPlay.performClick();
        Dialog noLives = ShadowDialog.getLatestDialog();
        assertNotNull(noLives.findViewById(R.id.btn_yes));
        assertNull(noLives.findViewById(R.id.txt_song_name));
        // Watching the video gives one life and does not start the game.
        noLives.findViewById(R.id.btn_yes).performClick();
        assertEquals("1", text(home.get(), R.id.txt_live));
        assertNull(shadowOf(home.get()).peekNextStartedActivity());
    }

    /** Opens home as LoadingActivity does, after a first use (or not) with these lives. */
    private void startHome(boolean firstUseDone, int lives) {
        // Without firstUseDone nothing is stored, so home treats the launch as a first use.
        if (firstUseDone) {
            LiveUtils.setFirstTimeUse(RuntimeEnvironment.getApplication(), true);
            LiveUtils.setLive(RuntimeEnvironment.getApplication(), lives);
            // A deadline a day ahead is written only when none is stored (0), so a past deadline a
            // test set beforehand is kept.
            if (LiveUtils.getTimeRewardOneDay(RuntimeEnvironment.getApplication()) == 0) {
                LiveUtils.setTimeRewardOneDay(RuntimeEnvironment.getApplication(), System.currentTimeMillis() + DAY);
            }
        }
        // Clears earlier dialogs so getLatestDialog returns null unless this home shows one.
        ShadowDialog.reset();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private static void save(String songId, int star) {
        Score score = new Score();
        score.setSongId(songId);
        score.setScore(star);
        RealmScore.insertScore(score);
    }

    private RecyclerView list() {
        return home.get().findViewById(R.id.my_recycler_view);
    }

    /** The row that the list shows for this position. */
    private SongAdapter.ViewHolder row(int position) {
        SongAdapter adapter = (SongAdapter) list().getAdapter();
        // Binds a fresh holder for the position, so any row can be checked whether or not the list
        // has laid it out.
        SongAdapter.ViewHolder holder = adapter.createViewHolder(list(), 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static int stars(SongAdapter.ViewHolder row) {
        int filled = 0;
        for (ImageView star : new ImageView[]{row.imgStar1, row.imgStar2, row.imgStar3, row.imgStar4, row.imgStar5}) {
            // A star counts as filled only when it shows the home_star image.
            filled += imageOf(star) == R.mipmap.home_star ? 1 : 0;
        }
        return filled;
    }

    private static int colour(View view) {
        // The view's background must be a GradientDrawable with a colour, or the cast fails.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static String text(HomeActivity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
