/*
 * Stand-in for the rewarded-ad service's SDK, which no reachable registry serves: the reward that
 * the user earned by watching a RewardedAd.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
