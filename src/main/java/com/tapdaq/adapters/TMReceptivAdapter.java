/*
 * Connects the MediabrixAPI SDK to the TMAdapter interface for two advert types: 2 for video and 3
 * for rewarded video. initialise creates the single AdListener and registers it with the SDK. Each
 * load or show resumes the SDK with the current activity, passes the advert and Tapdaq listener to
 * AdListener.setData, and then asks the SDK for the matching zone id. SDK callbacks are sent on to
 * TapdaqAdEventHandler on the UI thread. onAdReady and onAdClosed set and clear the two ready
 * flags that decide whether showVideo and showRewardedVideo do anything.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.launch.TMReward;

/**
 * One AdListener serves every load and show, so callbacks go to whatever advert and listener the
 * latest setData call stored, except onAdReady, which goes to those of the zone the SDK names.
 */
public class TMReceptivAdapter extends TMAdapter {
    
    /**
     * Set by onAdReady for the zone the SDK names and cleared by onAdClosed, chosen by the type of
     * the advert currently held by the listener.
     */
    private boolean mIsVideoReady;
    /**
     * The rewarded counterpart of mIsVideoReady, read by isRewardInterstitialReady and
     * showRewardedVideo.
     */
    private boolean mIsRewardedVideoReady = false;
    
    /**
     * Created only in initialise when both the base URL and app id exist; the load and show
     * methods call setData on it, so they need that path to have run.
     */
    private AdListener mAdListener;

    @Override
    public String getAdapterVersion() {
        return "5.10.0";
    }

    @Override
    public String getName() {
        return "Receptiv";
    }

    @Override
    public int getID() {
        return 11;
    }

    @Override
    public void initialise(Activity activity) {
        super.initialise(activity);
        if (activity != null) {
            // If either value is missing the SDK is never initialised and mAdListener stays null.
            if (getBaseUrl(activity) != null && getAppId(activity) != null) {
                MediabrixAPI.setDebug(TLog.isDebugEnabled());
                MediabrixAPI.getInstance().onResume(activity);

                mAdListener = new AdListener(activity);

                MediabrixAPI.getInstance().initialize(activity, getBaseUrl(activity), getAppId(activity), mAdListener);
            }
        }
    }

    @Override
    public boolean isInitialised(Context context) {
        // Checks configuration and that both SDK activities are available, independently of
        // whether initialise actually ran.
        return getAppId(context) != null && getBaseUrl(context) != null && isActivityAvailable(context, AdViewActivity.class) && isActivityAvailable(context, ClickOutActivity.class) ;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isVideoInterstitialReady(Activity activity) {
        // Returns the cached flag without asking the SDK, so it reflects only the latest onAdReady
        // or onAdClosed.
        return mIsVideoReady;
    }

    @Override
    public boolean isRewardInterstitialReady(Activity activity) {
        return mIsRewardedVideoReady;
    }

    @Override
    public void loadVideo(Activity activity, String shared_id, String placement, TMAdListenerBase listener) {
        // The advert is built before the zone check, so with no video id nothing is loaded and
        // setData is not called.
        TapdaqAd advert = new TapdaqAd(shared_id, 2, placement, getName(), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, listener);
        if (getVideoId(activity) != null) {
            MediabrixAPI.getInstance().onResume(activity);
            // setData must come before load, so callbacks fired by this load find this advert and
            // listener.
            mAdListener.setData(activity, advert, listener);
            MediabrixAPI.getInstance().load(activity, getVideoId(activity));
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, String shared_id, String placement, TMAdListenerBase listener) {
        TapdaqAd advert = new TapdaqAd(shared_id, 3, placement, getName(), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, listener);
        if (getRewardedVideoId(activity) != null) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, listener);
            MediabrixAPI.getInstance().load(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void showVideo(Activity activity, String placement, TMAdListenerBase listener) {
        // A show builds a new advert from the shared id stored for this type and placement, with
        // no timeout attached.
        TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(2, placement)), 2, placement, getName(), isPublisherKeys(), getVersionID(activity));
        // When the flag is false the call does nothing and the listener is not notified.
        if (mIsVideoReady) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, listener);
            // Shows the same zone id that loadVideo loaded.
            MediabrixAPI.getInstance().show(activity, getVideoId(activity));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, String placement, TMRewardAdListenerBase listener) {
        TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(3, placement)), 3, placement, getName(), isPublisherKeys(), getVersionID(activity));
        if (mIsRewardedVideoReady) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, listener);
            // The rewarded listener stored here is what onAdRewardConfirmation later checks for
            // with instanceof.
            MediabrixAPI.getInstance().show(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Pause and resume are passed through so the SDK tracks the host activity's lifecycle.
        MediabrixAPI.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        MediabrixAPI.getInstance().onPause(context);
    }
    

    /**
     * Holds both the latest advert and listener and a per-type copy, so later callbacks can reach
     * the right Tapdaq listener.
     */
    private class AdListener implements IAdEventsListener {        
        private Activity mActivity;
        private TapdaqAd mAdvert;
        private TMAdListenerBase mAdListener;
        // Indexed by advert type (2 or 3), so a pending load of each type keeps its own data.
        private final TapdaqAd[] mAdverts = new TapdaqAd[4];
        /**
         * Filled in parallel with mAdverts by setData and read only by onAdReady.
         */
        private final TMAdListenerBase[] mAdListeners = new TMAdListenerBase[4];

        AdListener(Activity activity)  {
            mActivity = activity;
        }

        /**
         * advert.getType() is used as an array index, so it must be below 4; this class only
         * passes 2 or 3.
         */
        void setData(Activity activity, TapdaqAd advert, TMAdListenerBase adListener) {
            mActivity = activity;
            mAdvert = advert;
            mAdListener = adListener;
            mAdverts[advert.getType()] = advert;
            mAdListeners[advert.getType()] = adListener;
        }

        /**
         * Only the latest-call fields are cleared; the per-type arrays keep their entries, so
         * onAdReady can still find an advert after a close or failure.
         */
        void destroy() {
            mActivity = null;
            mAdListener = null;
            mAdvert = null;
        }

        @Override
        public void onStarted(String s) {
            TLog.debug("onStarted: " + s);            
            // Moves the adapter to INITIATED only if it was still waiting for initialisation, then
            // drops the held references.
            if (isWaitingState()) {
                setState(mActivity, ADAPTER_STATUS.INITIATED);
            }
            destroy();
        }

        @Override
        public void onAdRewardConfirmation(String s) {
            TLog.debug("onAdRewardConfirmation: " + s);
            if (mActivity != null) {
                // The reward is looked up by the placement of the advert from the latest setData,
                // not by the zone in s.
                final TMReward reward = getReward(mAdvert.getPlacementTag());
                // Only a rewarded listener can receive the reward, so other listeners get no
                // callback.
                if (mAdListener instanceof TMRewardAdListenerBase) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TapdaqAdEventHandler.OnRewardVerified(mActivity, mAdvert, reward, true, (TMRewardAdListenerBase)mAdListener);
                        }
                    });
                }
            }
        }

        @Override
        public void onAdClosed(String s) {
            TLog.debug("onAdClosed: " + s);
            // The flag cleared depends on the advert last passed to setData, so closing a video
            // leaves the rewarded flag as it was.
            switch (mAdvert.getType()) {
                case 2:
                    mIsVideoReady = false;
                    break;
                case 3:
                    mIsRewardedVideoReady = false;
                    break;
            }
            if (mActivity != null) {
                // The activity, advert and listener are copied to locals because destroy() below
                // nulls them, possibly before the runnable runs on the UI thread.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TapdaqAdEventHandler.OnDidClose(activity, advert, listener);
                    }
                });
            }
            destroy();
        }

        @Override
        public void onAdReady(String s) {
            TLog.debug("onAdReady: " + s);
            // Both loads can be pending, so the zone the SDK names picks the advert and listener.
            final int type = s.equals(getVideoId(mActivity)) ? 2 : 3;
            final TapdaqAd advert = mAdverts[type];
            final TMAdListenerBase listener = mAdListeners[type];
            // setData stores each advert at the index of its own type, so this type equals the
            // slot chosen above.
            switch (advert.getType()) {
                case 2:
                    mIsVideoReady = true;
                    break;
                case 3:
                    mIsRewardedVideoReady = true;
                    break;
            }
            // The ready flag is set even when no activity is held; only the load callback needs
            // it.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TapdaqAdEventHandler.OnDidLoad(mActivity, advert, listener);
                    }
                });
            }
        }

        @Override
        public void onAdUnavailable(String s) {
            TLog.debug("onAdUnavailable: " + s);
            // The failure is wrapped as a TMAdError with code 0 and the SDK's zone string as its
            // message.
            final TMAdError error = new TMAdError(0, s);
            if (mActivity != null) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
                    }
                });
            }
            // References are cleared after a failed load; the per-type arrays still hold their
            // entries.
            destroy();
        }

        @Override
        public void onAdShown(String s) {
            TLog.debug("onAdShown: " + s);
            // Display and click events go to the advert and listener from the latest setData,
            // normally the one that called show.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TapdaqAdEventHandler.OnDidDisplay(mActivity, mAdvert, mAdListener);
                    }
                });
            }
        }

        @Override
        public void onAdClicked(String s) {
            TLog.debug("onAdClicked: " + s);
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TapdaqAdEventHandler.OnDidClick(mActivity, mAdvert, mAdListener);
                    }
                });
            }
        }
    }    
}
