/*
 * Shows the result that the game screen sends in its intent: the song as JSON, the stars, the
 * score and the recording's path. The video button passes that path on to
 * ViewRecordDetailsActivity under the same "pathRecording" key, and the home button goes back to
 * HomeActivity.
 */
package com.renledor.facedance2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledor.facedance2.R;
import com.renledor.facedance2.facedance.model.Song;

/**
 * Result of a song: its name, stars and score, with the way to the recorded video and back home.
 */
public class FinishActivity extends BaseActivity {

    public static final String EXTRA_STAR = "star";
    public static final String EXTRA_SCORE = "score";
    public static final String EXTRA_SONG = "song";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.activity_finish);

        Intent intent = getIntent();
        Song song = new Gson().fromJson(intent.getStringExtra(EXTRA_SONG), Song.class);
        // A missing star or score extra counts as 0.
        int star = intent.getIntExtra(EXTRA_STAR, 0);
        // Final so the click listener below can capture it. It is null when the extra is absent,
        // and it is passed on unchanged.
        final String pathRecording = intent.getStringExtra("pathRecording");

        TextView txtSongName = findViewById(R.id.txt_song_name);
        txtSongName.setText(song.getName());
        TextView txtScore = findViewById(R.id.txt_score);
        txtScore.setText(String.valueOf(intent.getIntExtra(EXTRA_SCORE, 0)));

        // As on the home list: a star of n fills the first n images.
        int[] starIds = {R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5};
        // A star of 0 or less leaves all five images unfilled, and 5 or more fills them all.
        for (int i = 0; i < starIds.length; i++) {
            ImageView imgStar = findViewById(starIds[i]);
            imgStar.setImageResource(star > i ? R.mipmap.home_star : R.mipmap.home_unstar);
        }

        findViewById(R.id.btn_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screen reads the path under the same key this screen received it with.
                Intent video = new Intent(FinishActivity.this, ViewRecordDetailsActivity.class);
                video.putExtra("pathRecording", pathRecording);
                startActivity(video);
            }
        });

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FinishActivity.this, HomeActivity.class));
                // finish removes this screen, so going back from home does not return to it.
                finish();
            }
        });
    }
}
