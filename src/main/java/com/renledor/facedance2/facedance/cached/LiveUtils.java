/*
 * Keeps three values in the private "data" SharedPreferences file: an int under the NS-L key, a
 * first-use flag and a long reward time, each with its own setter and getter. Getters fall back to
 * 0 or false when a key was never written. Setters use apply(), which updates the in-memory values
 * at once and writes to disk in the background, so a getter called right after a setter already
 * sees the new value.
 */
package com.renledor.facedance2.facedance.cached;

import android.content.Context;
import android.content.SharedPreferences;

public class LiveUtils {
    /**
     * The key strings are stored as written, so renaming one makes earlier saved values
     * unreachable.
     */
    private static final String LIVE = "NS-L";
    private static final String TIME_REWARD = "time_reward";

    public static void setLive(Context mContext, int live){
        SharedPreferences preferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LIVE, live);
        editor.apply();
    }

    public static int getLive(Context mContext){
        SharedPreferences preferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        if (preferences != null){
            return preferences.getInt(LIVE, 0);
        }
        return 0;
    }

    public static void setFirstTimeUse(Context mContext, boolean isFirstTime){
        SharedPreferences preferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first", isFirstTime);
        editor.apply();
    }

    /**
     * Returns false until setFirstTimeUse(true) has been called at least once, so a fresh install
     * reads as not first use.
     */
    public static boolean isFirstUse(Context mContext){
        SharedPreferences preferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        if (preferences != null){
            return preferences.getBoolean("first", false);
        }
        return false;
    }

    /**
     * Returned exactly as stored by setTimeRewardOneDay, or 0 if never set; no unit conversion
     * happens here.
     */
    public static long getTimeRewardOneDay(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        long timeReward = 0;
        if (sharedPreferences != null){
            timeReward = sharedPreferences.getLong(TIME_REWARD, 0);
        }
        return timeReward;
    }

    public static void setTimeRewardOneDay(Context context, long value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(TIME_REWARD, value);
        editor.apply();
    }
}
