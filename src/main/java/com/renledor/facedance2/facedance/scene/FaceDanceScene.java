/*
 * Runs one round of a face-matching rhythm game on an Android activity. Face-detection callbacks
 * first fill a lock-on progress bar. When it reaches 100, the overlay is hidden, the match frame
 * and effect images are built in the texture frame, and the song's player is created. Once the
 * song is prepared, two self-rescheduling handler loops run: one spawns emoji images at the
 * bottom, the other lifts them every 100 ms and retunes speed, spawn interval and crazy time from
 * the song's timed metadata. Later detections are matched against emojis in the upper area and
 * graded by the emoji's height against the frame, while crazy time instead rewards each change of
 * pose. When the song completes, the score becomes stars, which are cached and passed with the
 * score to the finish screen.
 */
package com.renledor.facedance2.facedance.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledor.facedance2.R;
import com.renledor.facedance2.activity.FinishActivity;
import com.renledor.facedance2.common.AnimationUtils;
import com.renledor.facedance2.common.AudioUtils;
import com.renledor.facedance2.facedance.cached.RealmScore;
import com.renledor.facedance2.facedance.cached.Score;
import com.renledor.facedance2.facedance.customView.DetectFaceView;
import com.renledor.facedance2.facedance.data.AudioData;
import com.renledor.facedance2.facedance.data.AudioMeta;
import com.renledor.facedance2.facedance.data.GamePlayData;
import com.renledor.facedance2.facedance.data.ScoreData;
import com.renledor.facedance2.facedance.model.FaceEmoji;
import com.renledor.facedance2.facedance.model.FaceEmojiTexture;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.presenter.DetectFaceViewProcessor;
import com.renledor.facedance2.facedetection.FaceDetectionProcessor;
import com.renledor.facedance2.facedetection.FacePoseLandmarkPosition;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Face Dance game scene
 */
public class FaceDanceScene implements FaceDetectionProcessor.OnDetectFace {

    /**
     * Must be an AppCompatActivity: it is cast to one to read the display size and to finish the
     * screen at the end.
     */
    private Context mContext;
    private DetectFaceView detectFaceView;
    private LinearLayout lnlDetectFace;
    private DetectFaceViewProcessor faceViewProcessor;
    /**
     * Set to this scene in initial(), so callers can hand it to the face detector as its callback.
     */
    public FaceDetectionProcessor.OnDetectFace onDetectFace;
    /**
     * Reused for every detected frame; it is cleared and refilled before each match test.
     */
    private FacePoseLandmarkPosition facePoseLandmarkPosition;
    /**
     * Pose from the previous frame during crazy time; created on the first crazy-time frame and
     * replaced after each comparison.
     */
    FacePoseLandmarkPosition oldFacePoseLandmarkPosition;
    private AudioUtils audioUtils;
    private TextView txtScore;


    private int screenWidth;
    private int screenHeight;
    private int beatBoardCornerWidth;
    /**
     * Vertical offset in pixels below the header; the match band and the lower edge of the test
     * area are measured from it.
     */
    private int TOP_HEADER_HEIGHT;
    /**
     * Side of each square emoji image, screen width / 3.5, so 308 px on a 1080 px wide screen.
     */
    private int emojiWidth;


    /**
     * Pool of emoji views, grown to 20 and then recycled. An entry marked as matched is free for
     * reuse, whether it was hit or left the top.
     */
    private List<FaceEmojiTexture> mLstFaceEmojiTexture;
    /**
     * Emoji kinds that spawns pick from at random.
     */
    private List<FaceEmoji> mLstFaceEmoji;
    private ImageView imgCrazy;
    private AudioMeta audioMeta;
    private ImageView imgScore;
    private ImageView imgBg1, imgBg2, imgBg3;


    /**
     * Becomes true once lock-on progress reaches 100. From then on, detections go to matching and
     * the lock-on bar is no longer touched.
     */
    private boolean isDetectedFace;
    /**
     * Set when the song completes; it stops generateEmoji from rescheduling itself.
     */
    private boolean isFinish;
    /**
     * Copied from the current metadata segment by setupConfig; it switches spawning and scoring to
     * crazy mode.
     */
    private boolean isCrazyTime;
    /**
     * Whether the crazy images are shown, so that entering and leaving crazy time each run their
     * setup once.
     */
    private boolean isSetupCrazyTime;
    /**
     * Number of 100 ms movement ticks an emoji takes to cross the screen height; 90 until metadata
     * sets it.
     */
    private int timeToEndScreen;
    /**
     * Delay in ms between spawn calls; 4000 until metadata sets it.
     */
    private int timeToGenerateTexture;
    private int totalScore;
    private boolean isPause;

    /**
     * Song length in ms. It is five minutes until onPrepared replaces it with the player's
     * duration.
     */
    private int duration;
    /**
     * Counts down by 100 per unpaused movement tick; duration - timeRemain is the elapsed time
     * used to pick the metadata segment.
     */
    private int timeRemain;
    private FrameLayout mFrameTexture;
    private MediaPlayer mediaPlayer;

    /**
     * Drives the spawn loop.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the 100 ms movement loop; both handlers are cleared in onDestroy.
     */
    private final Handler handlerEmojiMove = new Handler();

    private String mPathRecording;

    private Song mSong;
    /**
     * Number of spawns, which is the base of the maximum score in handlerComplete.
     */
    private int totalEmojiGenerate;


    public FaceDanceScene(Context mContext, Song song, String pathRecording) {
        this.mContext = mContext;
        TOP_HEADER_HEIGHT = 200;
        timeToEndScreen = 90;
        timeToGenerateTexture = 4000;

        duration = 5 * 60 * 1000;
        timeRemain = duration;
        mSong = song;
        mPathRecording = pathRecording;

        // Order matters here. mSong is set above because initial() loads metadata named after it,
        // and the screen size is read first because initial() derives sizes from screenWidth.
        getSizeDevice();
        initial();
    }

    private void initial() {
        loadAudioMeta();
        mLstFaceEmoji = GamePlayData.loadEmojiData();
        mLstFaceEmojiTexture = new ArrayList<>();
        faceViewProcessor = new DetectFaceViewProcessor();
        facePoseLandmarkPosition = new FacePoseLandmarkPosition();
        audioUtils = new AudioUtils();
        onDetectFace = this;

        // With a 1080 px wide screen, the corners are 108 px and the emojis 308 px.
        beatBoardCornerWidth = screenWidth / 10;
        emojiWidth = (int) (screenWidth / 3.5f);
    }

    /***
     * Reads the width and height of the screen.
     */
    private void getSizeDevice() {
        Display display = ((AppCompatActivity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Must be called before the first detection callback, because setupDetectFaceView redraws
     * detectFaceView on every call before lock-on.
     */
    public void setDetectFaceView(DetectFaceView detectFaceView, LinearLayout lnlDetectFace, TextView txtScore) {
        this.detectFaceView = detectFaceView;
        this.lnlDetectFace = lnlDetectFace;
        this.txtScore = txtScore;
    }

    /**
     * The frame receives every view this scene builds: match band, grade and crazy images,
     * background effects and emojis.
     */
    public void setFrameTexture(FrameLayout mFrameTexture) {
        this.mFrameTexture = mFrameTexture;
    }

    /***
     * @param isPlus handle progressBar
     */
    private void setupDetectFaceView(boolean isPlus) {
        //setup draw progress Bar detect face
        int progressRate = isPlus ? 5 : -5;

        // Progress moves by 5 per callback, up on a detected face and down on a miss, and only
        // while the stored value lies within 0..100; 20 hits in a row from 0 reach 100.
        int progressFace = faceViewProcessor.getProgressFace();
        if (progressFace >= 0 && progressFace <= 100) {
            progressFace += progressRate;
        }

        // Reaching exactly 100 locks the face once. The overlay is hidden, the frame and effect
        // views are built, and then the player is created, which starts the game when prepared.
        if (!isDetectedFace && progressFace == 100) {
            isDetectedFace = true;
            detectFaceView.setVisibility(View.GONE);
            lnlDetectFace.setVisibility(View.GONE);
            generateMatchBoundFrame();
            generateBackgroundEffect();
            initialMediaPlayer();
        }
        faceViewProcessor.setProgressFace(progressFace);
        detectFaceView.reDrawFaceStatus(faceViewProcessor.getFaceStatusColor());
    }

    /***
     * generate corner file setup mBoundFrame in beginning
     */
    private void generateMatchBoundFrame() {
        //setup corner beat board
        List<ImageView> lstBeatBoard = new ArrayList<>();
        ImageView beatBoard;
        for (int i = 0; i < 4; i++) {
            beatBoard = new ImageView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(beatBoardCornerWidth, beatBoardCornerWidth);
            beatBoard.setLayoutParams(layoutParams);
            beatBoard.setImageResource(R.mipmap.gui_beatboard);

            if (i == 0) {
                beatBoard.setX(0);
                beatBoard.setY(TOP_HEADER_HEIGHT);
                beatBoard.setRotation(90f);
            } else if (i == 1) {
                beatBoard.setY(TOP_HEADER_HEIGHT);
                beatBoard.setX(screenWidth - beatBoardCornerWidth);
                beatBoard.setRotation(180f);
            } else if (i == 2) {
                beatBoard.setY(screenWidth + TOP_HEADER_HEIGHT);
            } else if (i == 3) {
                beatBoard.setX(screenWidth - beatBoardCornerWidth);
                beatBoard.setY(screenWidth + TOP_HEADER_HEIGHT);
                beatBoard.setRotation(-90f);
            }

            lstBeatBoard.add(beatBoard);
        }

        //config match bound frame
        int y1Match = screenWidth - screenWidth / 3 + TOP_HEADER_HEIGHT;
        int y2Match = y1Match + beatBoardCornerWidth;
        int yTopMatch = y2Match - (screenWidth / 3) - beatBoardCornerWidth;

        // create corner beat
        //   _
        //  |
        ImageView beatBoardTopLeft = new ImageView(mContext);
        // Top corner of the match band, at yTopMatch on the left edge, tinted yellow.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(beatBoardCornerWidth, beatBoardCornerWidth);
        beatBoardTopLeft.setLayoutParams(layoutParams);
        beatBoardTopLeft.setImageResource(R.mipmap.gui_beatboard);
        mFrameTexture.addView(beatBoardTopLeft);
        beatBoardTopLeft.setY(yTopMatch);
        beatBoardTopLeft.setRotation(90f);
        beatBoardTopLeft.setColorFilter(Color.YELLOW);

        //create corner beat
        // -
        //  |
        ImageView beatBoardBottomLeft = new ImageView(mContext);
        // Bottom corner of the band, at y1Match on the right edge, turned the other way.
        layoutParams = new LinearLayout.LayoutParams(beatBoardCornerWidth, beatBoardCornerWidth);
        beatBoardBottomLeft.setLayoutParams(layoutParams);
        beatBoardBottomLeft.setImageResource(R.mipmap.gui_beatboard);
        mFrameTexture.addView(beatBoardBottomLeft);
        beatBoardBottomLeft.setY(y1Match);
        beatBoardBottomLeft.setColorFilter(Color.YELLOW);
        beatBoardBottomLeft.setX(screenWidth - beatBoardCornerWidth);
        beatBoardBottomLeft.setRotation(-90f);

        //create match bound frame
        View matchBound = new View(mContext);
        // Translucent yellow band spanning the full width, y1Match - yTopMatch tall (360 px in the
        // example). It is shifted down by half a corner, to 614 px.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(screenWidth, y1Match - yTopMatch);
        matchBound.setLayoutParams(layoutParams1);
        matchBound.setBackgroundColor(Color.parseColor("#0DFFFF00"));
        matchBound.setY(yTopMatch + beatBoardCornerWidth / 2);
        mFrameTexture.addView(matchBound);
        AnimationUtils.animationFadeInFadeOut(matchBound);

        //create score img (ex: Perfect)
        imgScore = new ImageView(mContext);
        // Grade image, half the screen wide and centred at x = w/2 - w/4, which is 270 px on a
        // 1080 px screen.
        LinearLayout.LayoutParams layoutParamsScore = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        imgScore.setLayoutParams(layoutParamsScore);

        mFrameTexture.addView(imgScore);
        imgScore.setY(TOP_HEADER_HEIGHT / 2);
        imgScore.setX(screenWidth / 2 - (screenWidth / 2) / 2);
        imgScore.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        //define imgCrazy
        imgCrazy = new ImageView(mContext);
        // Crazy-time image, the same size and position as the grade image. It is added after it,
        // so it draws on top.
        LinearLayout.LayoutParams layoutParamsCrazy = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        imgCrazy.setLayoutParams(layoutParamsCrazy);

        mFrameTexture.addView(imgCrazy);
        imgCrazy.setY(TOP_HEADER_HEIGHT / 2);
        imgCrazy.setX(screenWidth / 2 - (screenWidth / 2) / 2);
        imgCrazy.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Adds three centred square images of widths w/2.5, w/2 and w/1.5 (432, 540 and 720 px at 1080
     * wide) with no Y set, so they sit at the frame's top. They stay empty until a grade or crazy
     * time fills them. Because the largest is added last, it draws over the others and over the
     * match band.
     */
    private void generateBackgroundEffect() {
        //background
        imgBg1 = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenWidth / 2.5)
                , (int) (screenWidth / 2.5));
        imgBg1.setLayoutParams(layoutParams);
        imgBg1.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBg1.setX(screenWidth / 2 - (screenWidth / 2.5f) / 2);
        mFrameTexture.addView(imgBg1);

        imgBg2 = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(screenWidth / 2
                , screenWidth / 2);
        imgBg2.setLayoutParams(layoutParams1);
        imgBg2.setX(screenWidth / 2 - (screenWidth / 2) / 2);
        imgBg2.setScaleType(ImageView.ScaleType.FIT_XY);
        mFrameTexture.addView(imgBg2);

        imgBg3 = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (screenWidth / 1.5)
                , (int) (screenWidth / 1.5));
        imgBg3.setLayoutParams(layoutParams2);
        imgBg3.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBg3.setX(screenWidth / 2 - (screenWidth / 1.5f) / 2);
        mFrameTexture.addView(imgBg3);

    }

    /**
     * Clears any grade shown and fills in the crazy face and the three backgrounds. generateEmoji
     * calls this once when crazy time begins and clears these images itself when crazy time ends.
     */
    private void setupCrazyTime() {
        imgScore.setImageBitmap(null);
        imgCrazy.setImageResource(R.mipmap.crazy_face);

        imgBg1.setImageResource(R.mipmap.crazy_bg_1);
        imgBg2.setImageResource(R.mipmap.crazy_bg_2);
        imgBg3.setImageResource(R.mipmap.crazy_bg_3);
    }

    /**
     * Movement loop, one tick per 100 ms. Each unpaused tick takes 100 ms off timeRemain and lifts
     * every live emoji by screenHeight / timeToEndScreen, integer-divided. At 1920 px high and 90
     * ticks that is 21 px, so the trip from bottom to top takes 92 ticks, about 9.2 s. Paused
     * ticks still reschedule; the loop stops for good once timeRemain reaches 0.
     */
    private void startFaceTextureHandler() {
        if (!isPause) {
            if (timeRemain > 0) {
                timeRemain -= 100;
                for (int i = 0; i < mLstFaceEmojiTexture.size(); i++) {
                    if (!mLstFaceEmojiTexture.get(i).isMatch()) {
                        float y = mLstFaceEmojiTexture.get(i).getImageView().getY();
                        // A live emoji already at y <= 0 is sent back to the bottom without being
                        // marked.
                        if (y > 0) {
                            y -= screenHeight / timeToEndScreen;
                        } else {
                            y = screenHeight;
                        }
                        mLstFaceEmojiTexture.get(i).getImageView().setY(y);

                        // An emoji that crosses the top is a miss. It is parked at screenHeight
                        // and marked, so it is neither scored nor moved and can be reused.
                        if (y <= 0) {
                            mLstFaceEmojiTexture.get(i).getImageView().setY(screenHeight);
                            mLstFaceEmojiTexture.get(i).setMatch(true);
                        }
                    }
                }
            }
        }

        if (timeRemain <= 0) {
            return;
        }

        // Metadata is read on every tick, so speed, spawn interval and crazy time follow the
        // song's position.
        setupConfig();

        handlerEmojiMove.postDelayed(new Runnable() {
            @Override
            public void run() {
                startFaceTextureHandler();
            }
        }, 100);

    }

    /**
     * Takes the first metadata segment whose inclusive start..end range in ms contains the elapsed
     * time, and copies its ticks-to-cross, spawn interval and crazy flag. For example, 30000 ms
     * elapsed picks a segment spanning 25000..40000. If no segment matches, the previous values
     * stay.
     */
    private void setupConfig() {
        int currentTime = duration - timeRemain;
        for (AudioData audioData : audioMeta.getAudioDataList()) {
            if (audioData.getStarTime() <= currentTime && currentTime <= audioData.getEndTime()) {
                audioData.setMode(audioData.getMode());
                timeToEndScreen = audioData.getTimeToEndScreen();
                timeToGenerateTexture = audioData.getTimeToGenerateEmoji();
                isCrazyTime = audioData.isCrazyTime();
                break;
            }
        }
    }

    /**
     * Spawn loop: each call spawns one emoji or handles a crazy-time change, then reschedules
     * itself after timeToGenerateTexture ms unless the song has finished. The delay is read when
     * posting, so a new interval from setupConfig applies from the next call.
     */
    private void generateEmoji() {
        int emojiGenerator = new Random().nextInt(mLstFaceEmoji.size());
        // Picks one of four columns: x = column × emojiWidth, with the last column pulled left by
        // a third of an emoji. At 308 px wide, x is 0, 308, 616 or 924 - 102 = 822.
        int indexX = new Random().nextInt(4);

        int x = indexX * emojiWidth;
        if (indexX == 3) {
            x -= emojiWidth / 3;
        }
        // Entering crazy time parks every live emoji at the bottom as matched and shows the crazy
        // images, once. No emoji spawns while the flag stays set, though the loop keeps
        // rescheduling.
        if (isCrazyTime) {
            if (!isSetupCrazyTime) {
                for (int i = 0; i < mLstFaceEmojiTexture.size(); i++) {
                    if (!mLstFaceEmojiTexture.get(i).isMatch()) {
                        mLstFaceEmojiTexture.get(i).setMatch(true);
                        mLstFaceEmojiTexture.get(i).getImageView().setY(screenHeight);
                    }
                }
                setupCrazyTime();
            }
            this.isSetupCrazyTime = true;
        } else {

            // Leaving crazy time clears all five effect images once.
            if (this.isSetupCrazyTime) {
                imgCrazy.setImageBitmap(null);
                imgScore.setImageBitmap(null);
                imgBg1.setImageBitmap(null);
                imgBg2.setImageBitmap(null);
                imgBg3.setImageBitmap(null);
                this.isSetupCrazyTime = false;
            }

            // While paused, nothing is spawned or counted, but the loop still reschedules.
            if (!isPause) {
                // At 20 views the pool stops growing: the first entry marked as matched gets the
                // new emoji and restarts at the bottom of the chosen column. If every entry is
                // live, nothing is reused, yet the spawn is still counted below.
                if (mLstFaceEmojiTexture.size() >= 20) {
                    // reuse an emoji view that has already been matched
                    for (int i = 0; i < mLstFaceEmojiTexture.size(); i++) {
                        if (mLstFaceEmojiTexture.get(i).isMatch()) {
                            FaceEmoji emoji = mLstFaceEmoji.get(emojiGenerator);
                            mLstFaceEmojiTexture.get(i).getImageView().setImageResource(emoji.getSourcePath());
                            mLstFaceEmojiTexture.get(i).setMatch(false);
                            mLstFaceEmojiTexture.get(i).setEmoji(emoji);
                            mLstFaceEmojiTexture.get(i).getImageView().setX(x);
                            mLstFaceEmojiTexture.get(i).getImageView().setY(screenHeight);
                            break;
                        }
                    }
                } else {
                    // Below 20 views, a new emojiWidth-square view is created at the bottom of the
                    // column, added to the frame and appended to the pool.
                    FaceEmoji emoji = mLstFaceEmoji.get(emojiGenerator);
                    FaceEmojiTexture emojiTexture = new FaceEmojiTexture();

                    ImageView newImageView = new ImageView(mContext);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(emojiWidth, emojiWidth);
                    newImageView.setLayoutParams(layoutParams);
                    emojiTexture.setX(x);
                    emojiTexture.setY(screenHeight);
                    newImageView.setX(x);
                    newImageView.setY(screenHeight);
                    newImageView.setImageResource(emoji.getSourcePath());


                    emojiTexture.setImageView(newImageView);
                    emojiTexture.setMatch(false);
                    emojiTexture.setEmoji(emoji);

                    mFrameTexture.addView(newImageView);

                    mLstFaceEmojiTexture.add(emojiTexture);
                }
                // Counts each spawn made while not paused; handlerComplete uses it for the maximum
                // possible score.
                totalEmojiGenerate++;
                Log.e("total", String.valueOf(totalEmojiGenerate));
            }
        }
        if (!isFinish) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateEmoji();
                }
            }, timeToGenerateTexture);
        }
    }

    /**
     * Fades the image out and clears it when the animation ends, so the next image set on it shows.
     *
     * @param view image to fade out
     */
    private void fadeOutAndHideImage(final ImageView view) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setImageBitmap(null);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(fadeOut);
    }


    /**
     * Handles each detection after lock-on. Outside crazy time, every live emoji whose top is
     * above screenWidth + TOP_HEADER_HEIGHT (1280 px at 1080 wide) is tested against the face. A
     * match is graded by checkScore at its current Y, then marked and parked below the screen.
     * Several emojis can match in one frame, and each is scored.
     */
    private void checkMatchFace(FirebaseVisionFace face) {
        facePoseLandmarkPosition.clear();
        facePoseLandmarkPosition.detectAllFaceLandMark(face);

        if (!isCrazyTime) {
            for (int i = 0; i < mLstFaceEmojiTexture.size(); i++) {
                if (!mLstFaceEmojiTexture.get(i).isMatch()
                        && mLstFaceEmojiTexture.get(i).getImageView().getY() < screenWidth + TOP_HEADER_HEIGHT) {
                    FaceEmoji faceEmoji = mLstFaceEmojiTexture.get(i).getEmoji();
                    boolean checkMatch = faceViewProcessor.matchFace(facePoseLandmarkPosition, faceEmoji);
                    if (checkMatch) {
                        mLstFaceEmojiTexture.get(i).setMatch(checkMatch);
                        //check score
                        checkScore(mLstFaceEmojiTexture.get(i).getImageView().getY());

                        //hide image
                        mLstFaceEmojiTexture.get(i).getImageView().setY(screenHeight);
                    }
                }
            }
        } else {
            // In crazy time only movement counts. The first frame stores a baseline pose; each
            // later frame is compared with the previous one, replaces it, and adds 5 points when
            // the pose differs.
            if (oldFacePoseLandmarkPosition == null) {
                oldFacePoseLandmarkPosition = new FacePoseLandmarkPosition();
                oldFacePoseLandmarkPosition.detectAllFaceLandMark(face);
            } else {
                boolean isSamePose = oldFacePoseLandmarkPosition.isSamePose(facePoseLandmarkPosition);
                oldFacePoseLandmarkPosition.clear();
                oldFacePoseLandmarkPosition.detectAllFaceLandMark(face);
                if (!isSamePose) {
                    totalScore += 5;
                    txtScore.setText(String.valueOf(totalScore));
                }
            }
        }
    }

    /***
     * @param emojiY Current position Y of emoji when match
     */
    private void checkScore(float emojiY) {
        // Same band geometry as generateMatchBoundFrame: at 1080 px wide, yTopMatch = 560, y1Match
        // = 920 and y2Match = 1028, with an emoji 308 px tall whose third is 102 px.
        int y1Match = screenWidth - screenWidth / 3 + TOP_HEADER_HEIGHT;
        int y2Match = y1Match + beatBoardCornerWidth;
        int yTopMatch = y2Match - (screenWidth / 3) - beatBoardCornerWidth;

        int objYHeight = emojiWidth;

        int emojiBottomY = (int) emojiY + objYHeight;

        // Branches are tried in order and the first true one wins. With the example numbers,
        // Perfect is 560 < Y < 612, where the emoji lies wholly between yTopMatch and y1Match, and
        // Excellent is 612 ≤ Y < 720.
        if (yTopMatch < emojiY && emojiBottomY < y2Match - beatBoardCornerWidth) {
            Log.e("Perfect", "Perfect");
            imgScore.setImageResource(R.mipmap.perfect);
            audioUtils.playAudio(mContext, R.raw.perfect_3);
            imgBg1.setImageResource(R.mipmap.crazy_bg_1);
            imgBg2.setImageResource(R.mipmap.crazy_bg_2);
            imgBg3.setImageResource(R.mipmap.crazy_bg_3);
            totalScore += ScoreData.PERFECT;
        } else if (yTopMatch < emojiY  && emojiBottomY < y2Match) {
            Log.e("Excellent", "Excellent");
            imgScore.setImageResource(R.mipmap.excellence);
            audioUtils.playAudio(mContext, R.raw.excellent);

            imgBg1.setImageResource(R.mipmap.bg_excellent_1);
            imgBg2.setImageResource(R.mipmap.bg_excellent_2);
            imgBg3.setImageResource(R.mipmap.bg_excellent_3);

            totalScore += ScoreData.EXCELLENT;

        }  else if (yTopMatch > emojiY && yTopMatch < objYHeight / 3 + emojiY && emojiBottomY > yTopMatch ||
                emojiBottomY > y2Match && emojiBottomY - objYHeight / 3 < y2Match) {
            Log.e("Great", "Great");
            audioUtils.playAudio(mContext, R.raw.perfect_1);

            imgScore.setImageResource(R.mipmap.great);

            //setup background
            imgBg1.setImageResource(R.mipmap.bg_great_1);
            imgBg2.setImageResource(R.mipmap.bg_great_2);
            imgBg3.setImageResource(R.mipmap.bg_great_3);

            totalScore += ScoreData.GREAT;

        } else if (yTopMatch > emojiY + objYHeight / 3 && yTopMatch < emojiBottomY - objYHeight / 3) {
            Log.e("Cool", "Cool");
            imgScore.setImageResource(R.mipmap.cool);
            audioUtils.playAudio(mContext, R.raw.perfect_1);

            //setup background
            imgBg1.setImageResource(R.mipmap.bg_cool_1);
            imgBg2.setImageResource(R.mipmap.bg_cool_2);
            imgBg3.setImageResource(R.mipmap.bg_cool_3);

            totalScore += ScoreData.COOL;

        } else if (emojiY + objYHeight / 3 < y2Match && emojiBottomY - objYHeight / 3 > y2Match) {
            Log.e("Cool Bottom", "Cool Bottom");
            imgScore.setImageResource(R.mipmap.cool);
            audioUtils.playAudio(mContext, R.raw.perfect_1);

            imgBg1.setImageResource(R.mipmap.bg_cool_1);
            imgBg2.setImageResource(R.mipmap.bg_cool_2);
            imgBg3.setImageResource(R.mipmap.bg_cool_3);

            totalScore += ScoreData.COOL;

        } else {
            Log.e("OK", "OK");
            imgScore.setImageResource(R.mipmap.ok);
            audioUtils.playAudio(mContext, R.raw.sound_bad);

            totalScore += ScoreData.OK;
        }

        // Outside crazy time each hit's effect is temporary: the backgrounds fade out and are
        // cleared, and the grade image clears after 1.5 s. In crazy time they stay shown.
        if (!isCrazyTime) {
            fadeOutAndHideImage(imgBg1);
            fadeOutAndHideImage(imgBg2);
            fadeOutAndHideImage(imgBg3);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgScore.setImageBitmap(null);
                }
            }, 1500);
        }
        txtScore.setText(String.valueOf(totalScore));
    }

    /**
     * Before lock-on, each detection raises the progress. After it, only the first face in the
     * list is matched, so the list must hold at least one face.
     */
    @Override
    public void onSuccess(List<FirebaseVisionFace> faces) {
        if (!isDetectedFace) {
            setupDetectFaceView(true);
        } else {
            checkMatchFace(faces.get(0));
        }
    }

    /**
     * The song is a raw resource named by the song's source. On prepare, playback starts, the
     * player's length resets duration and timeRemain, and both loops begin, with the spawn loop
     * placing its first emoji at once. Completion hands over to handlerComplete.
     */
    private void initialMediaPlayer() {
        int resId = mContext.getResources().getIdentifier(mSong.getSource(),
                "raw", mContext.getPackageName());
        mediaPlayer = MediaPlayer.create(mContext, resId);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();

                duration = mediaPlayer.getDuration();
                timeRemain = duration;
                generateEmoji();
                startFaceTextureHandler();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handlerComplete();
            }
        });
    }


    /**
     * A miss lowers the progress only before lock-on; after that it is ignored.
     */
    @Override
    public void onFail() {
        if (!isDetectedFace) {
            setupDetectFaceView(false);
        }
    }

    /**
     * isFinish stops the spawn loop, and the movement loop ends on its own when timeRemain runs
     * out. The result is computed 8 s after the clap starts.
     */
    private void handlerComplete() {
        //play victory audio
        audioUtils.playAudio(mContext, R.raw.sound_clap_when_end_song);
        isFinish = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //calculate star
                int star;

                // Stars come from the share of the maximum, spawns × PERFECT: at least 50% gives
                // 5, 40% gives 4, 30% gives 3, 20% gives 2, and anything lower gives 1. A maximum
                // of 1000 and a score of 450 gives 4. With no spawns the maximum is 0, so any
                // score gives 5. Crazy-time points also count toward the score.
                double maxScore = totalEmojiGenerate * ScoreData.PERFECT;
                if (maxScore * (0.5) <= totalScore) {
                    star = 5;
                } else if (maxScore * (0.4) <= totalScore) {
                    star = 4;
                } else if (maxScore * (0.3) <= totalScore) {
                    star = 3;
                } else if (maxScore * (0.2) <= totalScore) {
                    star = 2;
                } else {
                    star = 1;
                }

                //cache star of user
                Score score = new Score();
                score.setScore(star);
                score.setSongId(mSong.getSource());
                RealmScore.insertScore(score);

                //next to finish activity
                Intent intent = new Intent(mContext, FinishActivity.class);
                intent.putExtra(FinishActivity.EXTRA_STAR, star);
                intent.putExtra(FinishActivity.EXTRA_SCORE, totalScore);
                intent.putExtra("pathRecording", mPathRecording);
                intent.putExtra(FinishActivity.EXTRA_SONG, new Gson().toJson(mSong));
                mContext.startActivity(intent);

                ((AppCompatActivity) mContext).finish();
            }
        }, 8000);
    }

    /**
     * Reads the raw resource named source + "_meta" with one read sized by available() and parses
     * it as JSON into AudioMeta. Any exception, such as a missing resource, is swallowed and
     * audioMeta stays null.
     */
    private void loadAudioMeta() {
        try {
            int resId = mContext.getResources().getIdentifier(mSong.getSource() + "_meta",
                    "raw", mContext.getPackageName());
            InputStream inputStream = mContext.getResources().openRawResource(resId);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer);
            Gson gson = new Gson();
            audioMeta = gson.fromJson(json, AudioMeta.class);
        } catch (Exception ignore) {

        }
    }

    /**
     * onPause and onResume call the same toggle: onPause pauses a playing track, and onResume
     * restarts it only if it was paused by checkMedia.
     */
    public void onPause() {
        checkMedia();
    }

    public void onResume() {
        checkMedia();
    }

    /**
     * The screen is gone: the spawn and movement loops end and the song's player is released.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handlerEmojiMove.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Only pauses: onPause has paused the track already, and a stopped screen must not restart it.
     */
    public void onStop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            checkMedia();
        }
    }

    /**
     * Acts as a toggle for pause and resume: a playing track is paused, and a track is restarted
     * only if this method paused it. Nothing happens before the face is locked or the
     * player exists. isPause also freezes emoji spawning and movement.
     */
    private void checkMedia() {
        if (mediaPlayer != null && isDetectedFace) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPause = true;
            } else if (isPause) {
                isPause = false;
                mediaPlayer.start();
            }
        }
    }
}
