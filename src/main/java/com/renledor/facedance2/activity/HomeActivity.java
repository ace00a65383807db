/*
 * Runs the song-picking home screen: a song list, a spinning disc that previews the selected song
 * and pulses on high beats, and a life counter that gates play. The song data loaded in onCreate
 * is shared in place with the adapter, whose row and play clicks drive the preview and the
 * dialogs. Playing costs one life and hands the chosen song, as JSON, to FaceDanceActivity. Lives
 * come from a first-use grant of three, from rewarded ads, and from a daily deadline that is
 * checked once a second. Three handlers run self-repeating loops for rotation, reward pulse and
 * deadline.
 */
package com.renledor.facedance2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledor.facedance2.R;
import com.renledor.facedance2.adapter.SongAdapter;
import com.renledor.facedance2.common.AnimationUtils;
import com.renledor.facedance2.common.BeatDetectorByFrequency;
import com.renledor.facedance2.facedance.cached.LiveUtils;
import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.model.SongScore;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    private ImageView imgArtSong;
    private ImageView imgViewDisc;
    private FrameLayout frameDisc;
    private MediaPlayer mediaPlayer;
    /**
     * Set only when onPause pauses a playing preview, so onResume restarts what this screen paused
     * and not a song that ended or never started.
     */
    private boolean isPause;
    /**
     * Replaced each time the prepared player starts; the lifecycle methods pause, resume and
     * release whichever detector is current.
     */
    private BeatDetectorByFrequency beatDetectorByFrequency;
    /**
     * The same list instance is given to the adapter; selection flags are changed on it in place
     * and then handed back through setNotificationData.
     */
    private List<SongScore> mSongScoreList;
    private RecyclerView mRecyclerView;
    private SongAdapter mAdapter;
    private LinearLayout lnlReward;
    private TextView txtLive;
    private TextView txtStar;

    /**
     * One handler per loop (rotation, reward pulse, deadline countdown); each loop posts its own
     * next step on its handler.
     */
    private final Handler handlerRotate = new Handler();
    private final Handler handlerScale = new Handler();
    private final Handler handlerTimeReward = new Handler();

    /**
     * Disc rotation in degrees, kept in 0..359 by rotate.
     */
    private int discAngle = 0;
    /**
     * Epoch milliseconds of the next daily reward check, read from LiveUtils and re-read whenever
     * a new deadline is stored.
     */
    private long timeCachedReward = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.activity_home);

        // initialView comes after this call; renderDiscView, called inside it, sizes the disc from
        // screenWidth.
        getSizeDevice();
        initialView();
        initialRewardAds();
        // Must precede initialBeatDetect and setupSongAdapter, which both read mSongScoreList.
        loadSongData();
        timeCachedReward = LiveUtils.getTimeRewardOneDay(this);

        // Without the permissions no preview starts and the life label is not filled in;
        // onRequestPermissionsResult runs this same branch once the user answers.
        if (allPermissionsGranted()) {
            initialBeatDetect("none");
            // While the stored first-use flag is unset, the grant popup runs and starts the
            // countdown itself; otherwise the saved lives are shown and the countdown starts here.
            if (!LiveUtils.isFirstUse(this)) {
                showRewardPopup();
            } else {
                txtLive.setText(String.valueOf(LiveUtils.getLive(this)));
                handlerTimeReward();
            }

        } else {
            getRuntimePermissions();
        }
        // These three run whether or not the permissions are granted.
        rotate();
        renderReward();
        setupSongAdapter();
    }

    private void initialView() {
        imgArtSong = findViewById(R.id.img_art_song);
        imgViewDisc = findViewById(R.id.imgView_disc);
        frameDisc = findViewById(R.id.frame_disc);
        lnlReward = findViewById(R.id.lnl_reward);
        mRecyclerView = findViewById(R.id.my_recycler_view);
        txtLive = findViewById(R.id.txt_live);
        txtStar = findViewById(R.id.txtStar);

        // The list's own size does not depend on its contents, so adapter changes do not force
        // RecyclerView to re-measure itself.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        renderDiscView();
        lnlReward.setOnClickListener(this);
    }

    private void renderDiscView() {
        // The disc is a square as wide as the screen, and the art is half that width and centred
        // on it. A 1080-pixel width gives a 1080 by 1080 disc and 540 by 540 art. The width is
        // cast before halving, so 1081 also gives 540.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) screenWidth, (int) screenWidth);
        imgViewDisc.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParamsImg = new FrameLayout.LayoutParams((int) screenWidth / 2, (int) screenWidth / 2);
        layoutParamsImg.gravity = Gravity.CENTER;
        imgArtSong.setLayoutParams(layoutParamsImg);
    }

    private void renderReward() {
        // Plays the pulse on the reward button, then reposts itself on handlerScale every 5000 ms
        // until onDestroy clears it.
        AnimationUtils.animationZoomOutReward(lnlReward);
        handlerScale.postDelayed(new Runnable() {
            @Override
            public void run() {
                renderReward();
            }
        }, 5000L);
    }

    private void loadSongData() {
        mSongScoreList = GamePlayData.loadSongs();
        // The first song starts selected, which matches the "none" preview; an empty list would
        // throw here.
        mSongScoreList.get(0).setSelected(true);
        int totalStar = 0;
        // Stars are the sum of all song scores: scores 3, 2 and 0 show 5.
        for (SongScore songScore : mSongScoreList) {
            totalStar += songScore.getScore();
        }
        txtStar.setText(String.valueOf(totalStar));
    }

    private void setupSongAdapter() {
        mAdapter = new SongAdapter(this, mSongScoreList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new SongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                handlerItemClick(position);
            }
        });
        mAdapter.setOnPlayClickListener(new SongAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(int position) {
                // With at least one life the confirm dialog opens; at zero lives the rewarded-ad
                // offer opens instead.
                if (LiveUtils.getLive(HomeActivity.this) > 0) {
                    showChargePopup(position);
                } else {
                    showTakeVideoRewardPopup();
                }
            }
        });
    }

    private void handlerItemClick(int position) {

        Song song = mSongScoreList.get(position).getSong();
        // Switching rows swaps the art and restarts the preview with that song's raw resource.
        imgArtSong.setImageResource(getIdIdentify(song.getImgSource()));
        initialBeatDetect(song.getSource());

        // Every flag is cleared before one is set, so exactly one row ends up selected.
        for (int i = 0; i < mSongScoreList.size(); i++) {
            mSongScoreList.get(i).setSelected(false);
        }

        mSongScoreList.get(position).setSelected(true);
        mAdapter.setNotificationData(mSongScoreList);
    }

    private void handlerPlayClick(int position) {

        SongScore songScore = mSongScoreList.get(position);
        // A locked song costs no life and launches nothing.
        if (!songScore.isUnblock()) {
            return;
        }
        // The life is spent and saved before the game starts; with 1 life the stored count becomes
        // 0.
        LiveUtils.setLive(HomeActivity.this, LiveUtils.getLive(HomeActivity.this) - 1);
        Song song = songScore.getSong();
        Gson gson = new Gson();
        // The whole Song travels as JSON under "songstr", so the receiving screen must parse the
        // same shape.
        String jsonString = gson.toJson(song);
        Intent intent = new Intent(HomeActivity.this, FaceDanceActivity.class);
        intent.putExtra("songstr", jsonString);
        startActivity(intent);
        // Home finishes, so leaving the game does not return to this instance.
        finish();
    }

    private int getIdIdentify(String keyName) {
        // Resolves a drawable name to its id in the app's mipmap resources; getIdentifier returns
        // 0 when no such name exists.
        return getResources().getIdentifier(keyName, "mipmap", getPackageName());
    }

    /**
     * Resolves a raw song resource by name and replaces the preview player with a new one for it.
     */
    private void initialBeatDetect(String sourceSong) {

        // "none" selects the first song of the list
        int idRawSong = sourceSong == "none" ?
                getResources().getIdentifier(mSongScoreList.get(0).getSong().getSource(), "raw", getPackageName()) :
                getResources().getIdentifier(sourceSong, "raw", getPackageName());
        // The old player, playing, paused, played to its end or stopped, is stopped and released
        // before the new one is created.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        // MediaPlayer.create both builds and prepares the player, and returns null when the
        // resource cannot be opened.
        mediaPlayer = MediaPlayer.create(this, idRawSong);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {

                // Starting and linking happen together, so the detector reads the player that is
                // actually playing.
                mp.start();
                beatDetectorByFrequency = new BeatDetectorByFrequency();
                beatDetectorByFrequency.link(mp);
                beatDetectorByFrequency.setOnBeatDetectedListener(new BeatDetectorByFrequency.OnBeatDetectedListener() {
                    @Override
                    public void onBeatDetectedLow() {

                    }

                    @Override
                    public void onBeatDetectedMid() {

                    }

                    // Only high-band beats pulse the disc frame; low and mid beats are ignored.
                    @Override
                    public void onBeatDetectedHigh() {
                        AnimationUtils.animationZoomOut(frameDisc);
                    }
                });
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The detector is released when the song ends; a new one is made only in
                // onPrepared.
                beatDetectorByFrequency.release();
            }
        });
    }

    private void rotate() {

        // One degree every 100 ms is ten degrees a second, so a full turn takes 36 seconds. At 359
        // the next step reaches 360 and is reset to 0.
        discAngle += 1;
        if (discAngle >= 360) {
            discAngle = 0;
        }
        frameDisc.setRotation(discAngle);
        handlerRotate.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotate();
            }
        }, 100L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a player this screen paused is restarted, together with its detector.
        if (mediaPlayer != null && isPause) {
            mediaPlayer.start();
            isPause = false;
            beatDetectorByFrequency.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPause = true;
            mediaPlayer.pause();
            beatDetectorByFrequency.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            beatDetectorByFrequency.release();
        }
    }

    /**
     * The disc, reward-pulse and countdown loops end with the screen, and the preview is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerRotate.removeCallbacksAndMessages(null);
        handlerScale.removeCallbacksAndMessages(null);
        handlerTimeReward.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Checks the actual permission state rather than grantResults, then repeats the startup
        // branch from onCreate. A denial leaves the screen with no preview and no life count.
        if (allPermissionsGranted()) {
            initialBeatDetect("none");
            if (!LiveUtils.isFirstUse(this)) {
                showRewardPopup();
            } else {
                txtLive.setText(String.valueOf(LiveUtils.getLive(this)));
                handlerTimeReward();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handlerClickReward() {
        handlerGetFreeLive();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lnl_reward) {
            handlerClickReward();
        }
    }

    private void showRewardPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_first_reward);
        // Touches outside the dialog do not dismiss it, so the grant is taken through the OK
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnOke = dialog.findViewById(R.id.btn_ok);
        btnOke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting sets the first-use flag and replaces the lives with 3 rather than
                // adding to them. It then sets the next check for this time tomorrow and restarts
                // the countdown.
                LiveUtils.setFirstTimeUse(HomeActivity.this, true);
                LiveUtils.setLive(HomeActivity.this, 3);
                txtLive.setText(String.valueOf(LiveUtils.getLive(HomeActivity.this)));
                AnimationUtils.animationZoomOutReward(txtLive);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                LiveUtils.setTimeRewardOneDay(HomeActivity.this, calendar.getTimeInMillis());
                timeCachedReward = LiveUtils.getTimeRewardOneDay(HomeActivity.this);
                handlerTimeReward();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showChargePopup(final int position) {

        final SongScore songScore = mSongScoreList.get(position);
        Song song = songScore.getSong();
        // A locked song opens no dialog at all.
        if (!songScore.isUnblock()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_charge);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtSongName = dialog.findViewById(R.id.txt_song_name);
        txtSongName.setText(song.getName());

        Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play runs before the dismiss; for an unlocked song handlerPlayClick also
                // finishes this activity.
                handlerPlayClick(position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showTakeVideoRewardPopup() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_end_rewards);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Same path as the reward button: a life is added only if an ad is loaded and is
               // watched through to its reward.
               handlerGetFreeLive();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setLiveReward() {
        // Adds one life per earned reward and saves it first, so the label shows the stored value.
        LiveUtils.setLive(HomeActivity.this, LiveUtils.getLive(HomeActivity.this) + 1);
        txtLive.setText(String.valueOf(LiveUtils.getLive(HomeActivity.this)));
        AnimationUtils.animationZoomOutReward(txtLive);
    }

    private void handlerGetFreeLive() {
        // When no ad is loaded, this does nothing and no life is given.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    // A rewarded ad can be shown only once, so closing it loads the next one.
                    initialRewardAds();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    setLiveReward();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                }
            };
            rewardedAd.show(HomeActivity.this, adCallback);
        }
    }

    private void handlerTimeReward() {

        // The value is positive while the deadline is ahead: a deadline 1500 ms away gives 1500
        // and one more check a second later. Once the deadline passes, the value turns negative.
        long difference = timeCachedReward - new Date().getTime();
        if (difference < 0) {
            // At zero lives, the grant popup resets the lives to 3 and sets a new deadline.
            // Otherwise only the deadline moves one day on, and no lives are added.
            if (LiveUtils.getLive(this) == 0) {
                showRewardPopup();
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                LiveUtils.setTimeRewardOneDay(this, calendar.getTimeInMillis());
                timeCachedReward = LiveUtils.getTimeRewardOneDay(this);
            }
            // Past the deadline the loop stops; it restarts only when handlerTimeReward is called
            // again, as the grant popup does.
            return;
        }

        // Checks again once a second on handlerTimeReward until the deadline passes.
        handlerTimeReward.postDelayed(new Runnable() {
            @Override
            public void run() {
                handlerTimeReward();
            }
        }, 1000L);
    }
}
