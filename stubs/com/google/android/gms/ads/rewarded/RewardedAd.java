/*
 * Stand-in for the rewarded-ad service's SDK, which no reachable registry serves. It shows nothing
 * and asks no server: a load always succeeds; a show of a loaded ad opens it, earns one reward item
 * and closes it, and the ad is then spent until it is loaded again.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    /**
     * The error code given to onRewardedAdFailedToShow when the ad was not loaded.
     */
    public static final int ERROR_CODE_NOT_READY = 1;

    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        loaded = true;
        callback.onRewardedAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY);
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
