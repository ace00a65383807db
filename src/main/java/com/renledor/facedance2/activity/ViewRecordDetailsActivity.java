/*
 * Plays back a recorded dance video from a file path given by the launching intent, starting it as
 * soon as it is prepared. It lets the user share the file through a chooser or close the screen.
 * The path read in onCreate is used both for playback and for the shared content URI.
 */
package com.renledor.facedance2.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.renledor.facedance2.R;

import java.io.File;

public class ViewRecordDetailsActivity extends BaseActivity {

    private VideoView mVideoView;
    private Button btnShare;
    private Button btnHome;
    private String path;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // The path must be read before setupVideo and any share click use it.
        initialIntent();
        initialView();
        setupVideo();
    }

    private void initialView() {
        mVideoView = findViewById(R.id.video_record);
        btnShare = findViewById(R.id.btn_share);
        btnHome = findViewById(R.id.btn_home);

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewRecordDetailsActivity.this.finish();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo();
            }
        });
    }

    private void initialIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Expects extras carrying the file path under "pathRecording"; getExtras returns null when
        // the intent carries none.
        path = extras.getString("pathRecording");
    }

    private void setupVideo() {
        mVideoView.setVideoPath(path);
        // Playback starts as soon as the video is ready, with no tap needed.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
            }
        });
    }

    private void shareVideo() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");

        // FileProvider gives a URI only if this authority matches a provider declared in the
        // manifest and the file lies under that provider's configured paths; otherwise it throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                this,
                "com.renledor.facedance2",
                new File(path));
        // The read grant lets the app picked in the chooser open the content URI without storage
        // permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // createChooser shows the picker every time, even if a default sharing app is set.
        startActivity(Intent.createChooser(share, "Share your dance"));
    }
}
