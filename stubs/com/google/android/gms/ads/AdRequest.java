/*
 * Stand-in for the rewarded-ad service's SDK, which no reachable registry serves: a request for an
 * ad, which the stand-in RewardedAd loads without asking any server.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
