/*
 * Holds timing settings for a song segment: start and end times kept in seconds but returned in
 * milliseconds, a flag read from the JSON key is_crazy, and a mode whose setter fills in two
 * derived timings. Gson sets fields directly rather than through setters, so the derived timings
 * are applied only when setMode itself is called.
 */
package com.renledor.facedance2.facedance.data;

import com.google.gson.annotations.SerializedName;

public class AudioData {
    public static final int SLOW = 0;
    public static final int MEDIUM = 1;
    public static final int FAST = 2;
    public static final int SUPER_FAST = 3;
    private int starTime;
    private int endTime;
    @SerializedName("is_crazy")
    private boolean isCrazyTime;
    private int timeToEndScreen;
    private int timeToGenerateEmoji;
    private int mode;


    /**
     * Stored 12 is returned as 12000.
     */
    public int getStarTime() {
        return starTime * 1000;
    }

    public void setStarTime(int starTime) {
        this.starTime = starTime;
    }

    public int getEndTime() {
        return endTime * 1000;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public boolean isCrazyTime() {
        return isCrazyTime;
    }

    public void setCrazyTime(boolean crazyTime) {
        isCrazyTime = crazyTime;
    }

    public int getTimeToEndScreen() {
        return timeToEndScreen;
    }

    public void setTimeToEndScreen(int timeToEndScreen) {
        this.timeToEndScreen = timeToEndScreen;
    }

    public int getTimeToGenerateEmoji() {
        return timeToGenerateEmoji;
    }

    public void setTimeToGenerateEmoji(int timeToGenerateEmoji) {
        this.timeToGenerateEmoji = timeToGenerateEmoji;
    }

    public int getMode() {
        return mode;
    }

    /**
     * SLOW gives 90 and 4000, MEDIUM 60 and 2500, FAST 50 and 2500, SUPER_FAST 30 and 1000; any
     * other value leaves both timings unchanged. This overwrites values set earlier by the two
     * timing setters, so call setMode first when overriding them.
     */
    public void setMode(int mode) {
        this.mode = mode;

        if (mode == SLOW) {
            timeToEndScreen = 90;
            timeToGenerateEmoji = 4000;
        }
        if (mode == MEDIUM) {
            timeToEndScreen = 60;
            timeToGenerateEmoji = 2500;
        }
        if (mode == FAST) {
            timeToEndScreen = 50;
            timeToGenerateEmoji = 2500;
        }
        if (mode == SUPER_FAST) {
            timeToEndScreen = 30;
            timeToGenerateEmoji = 1000;
        }
    }
}
