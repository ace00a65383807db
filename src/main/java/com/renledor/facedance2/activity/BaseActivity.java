package com.renledor.facedance2.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by every screen: full screen, the screen size, the runtime permissions that the music
 * (the beat detector's Visualizer) and the game (camera, recording) need, and the rewarded ad.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUESTS = 1;
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";

    protected float screenWidth;
    protected float screenHeight;
    protected RewardedAd rewardedAd;

    protected void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void getSizeDevice() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    protected boolean allPermissionsGranted() {
        return missingPermissions().isEmpty();
    }

    /**
     * Asks for the permissions not granted yet; the answer comes to onRequestPermissionsResult.
     */
    protected void getRuntimePermissions() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Creates a new rewarded ad and loads it; a shown ad is spent, so this runs again after each.
     */
    protected void initialRewardAds() {
        rewardedAd = new RewardedAd(this, REWARDED_AD_UNIT_ID);
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback());
    }
}
