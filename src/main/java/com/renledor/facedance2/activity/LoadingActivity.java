/*
 * Shows a pulsing logo for three seconds, then opens HomeActivity and finishes itself, so Back
 * from home does not return here. The delayed start is the only pending work, and it is dropped if
 * the screen is destroyed first.
 */
package com.renledor.facedance2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.renledor.facedance2.R;
import com.renledor.facedance2.common.AnimationUtils;

public class LoadingActivity extends BaseActivity {

    private FrameLayout frgIcon;

    /**
     * Holds the pending move on, which Back cancels with the screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.activity_loading);

        initialView();
        intentToHome();
    }

    private void initialView() {
        frgIcon = findViewById(R.id.fm_logo);
        AnimationUtils.animationZoomOut(frgIcon, 1.0f, 1.05f, 1.0f, 1.05f, 1000);
    }

    private void intentToHome() {
        // The start of HomeActivity is posted 3000 ms ahead on this screen's own handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoadingActivity.this, HomeActivity.class);
                startActivity(intent);
                LoadingActivity.this.finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null clears every pending runnable, so a screen destroyed within the three
        // seconds never opens home.
        handler.removeCallbacksAndMessages(null);
    }
}
