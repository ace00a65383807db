/*
 * Bridges a Unity game to Weibo login by attaching a fragment with no UI to Unity's current
 * activity. start stores the configuration on a new static Instance and commits it. The fragment's
 * onCreate then installs the SDK with that configuration, sets up WBAgent statistics, creates the
 * SsoHandler and restores any saved token. Login needs onCreate to have run first, because
 * ssoHandler is null until then. onActivityResult hands results to the SsoHandler, and
 * SelfWbAuthListener keeps the token returned by the web login and saves it when it is valid.
 */
package com.renledor.plugin;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.statistic.WBAgent;
import com.unity3d.player.UnityPlayer;

public class WeiboPlugin extends Fragment {
    static String TAG = "WeiboPluginAndroidJava";
    static String gameObjectName;
    /**
     * Each call to start replaces this with a new fragment and adds it under the same TAG.
     */
    public static WeiboPlugin Instance;

    String appKey;
    String redirectUrl;
    String scope;

    SsoHandler ssoHandler;
    
    public static void start(String gameObjectName, String APP_KEY, String REDIRECT_URL, String SCOPE) {
        WeiboPlugin.gameObjectName = gameObjectName;
        WeiboPlugin.Instance = new WeiboPlugin();
        // These fields must be set before the transaction below, because onCreate reads them to
        // build the AuthInfo and WBAgent key.
        WeiboPlugin.Instance.appKey = APP_KEY;
        WeiboPlugin.Instance.redirectUrl = REDIRECT_URL;
        WeiboPlugin.Instance.scope = SCOPE;


        // commit() only schedules the transaction, so onCreate, and with it ssoHandler, exists
        // only once the activity's fragment manager has run it.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps ssoHandler and mAccessToken across activity configuration
        // changes instead of recreating them.
        setRetainInstance(true);

        // The SDK is installed before the SsoHandler below is created from the same activity.
        WbSdk.install(getActivity(), new AuthInfo(getActivity(), appKey, redirectUrl, scope));

        // WBAgent
        WBAgent.setDebugMode(true, false);
        WBAgent.setAppKey(appKey);
        WBAgent.setChannel("weibo");
        WBAgent.openActivityDurationTrack(false);

        // setUploadInterval
        try {
            WBAgent.setUploadInterval(91000L);  
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        ssoHandler = new SsoHandler(getActivity());
        // Restoring the saved token lets Login skip authorization while the stored session is
        // still valid.
        mAccessToken = AccessTokenKeeper.readAccessToken(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        WBAgent.onPageStart("WeiboPlugin");
        WBAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        WBAgent.onPageEnd("WeiboPlugin");
        WBAgent.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // WBAgent
        WBAgent.onKillProcess();
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        
        // Results can arrive before onCreate has created the handler, so the null check avoids a
        // crash.
        if (ssoHandler != null) { 
            ssoHandler.authorizeCallBack(requestCode, resultCode, data); 
        } 
    }

    private Oauth2AccessToken mAccessToken;
    public void Login() {
        // A token is reused only while isSessionValid holds; a null or expired token falls through
        // to a new web login.
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            Log.d(TAG, "Already Loged In");
        }
        else {
            Log.d(TAG, "Not Loged In");

            // Here is #1: login only goes through the web view
            Log.d(TAG, "Because Technical Issue, we can only login using WebView (find #1 in code for more detail, hope that you can find another solution :3)");            
            // The outcome arrives through SelfWbAuthListener, not as a return value.
            ssoHandler.authorizeWeb(new SelfWbAuthListener());
        }
    }    

    private class SelfWbAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            Log.d(TAG, "Login Callback");
            // The token is kept even when invalid, so the next Login sees an invalid session and
            // authorizes again.
            mAccessToken = token;

            if (mAccessToken.isSessionValid()) {
                Log.d(TAG, "Valid Token");

                // Only a valid token is written, and onCreate reads it back on a later start.
                AccessTokenKeeper.writeAccessToken(UnityPlayer.currentActivity, mAccessToken);
            }
            else {
                Log.d(TAG, "Invalid Token");
            }
        }

        @Override
        public void cancel() {
            Log.w(TAG, "User Canceled Login");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            Log.w(TAG, "Login Failed [" + errorMessage.getErrorCode() + "]: " + errorMessage.getErrorMessage());
        }
    }
}
