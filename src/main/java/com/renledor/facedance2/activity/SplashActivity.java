/*
 * Shows a pulsing logo for three seconds and then hands over to LoadingActivity, finishing itself
 * so it drops out of the back stack. The hand-over is a single delayed post, cleared if the screen
 * is destroyed first.
 */
package com.renledor.facedance2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.renledor.facedance2.R;
import com.renledor.facedance2.common.AnimationUtils;

public class SplashActivity extends BaseActivity {

    private ImageView imgLogo;

    /**
     * Holds the pending move on, which Back cancels with the screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.activity_splash);
        imgLogo = findViewById(R.id.imgLogo);
        AnimationUtils.animationZoomOut(imgLogo, 1.0f, 1.05f, 1.0f, 1.05f,2000);
        intentToHome();
    }

    private void intentToHome() {
        // The hand-over is posted once, 3000 ms ahead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, LoadingActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every pending post here stops a splash that was left early from still opening
        // LoadingActivity.
        handler.removeCallbacksAndMessages(null);
    }
}
