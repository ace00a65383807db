/*
 * Stand-in for the rewarded-ad service's SDK, which no reachable registry serves: told when a
 * RewardedAd has loaded.
 */
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }
}
