/*
 * Point values for five rating grades, spaced by 10 from OK at 10 up to PERFECT at 50.
 */
package com.renledor.facedance2.facedance.data;

public class ScoreData {
    public static final int PERFECT = 50;
    public static final int EXCELLENT = 40;
    public static final int GREAT = 30;
    public static final int COOL = 20;
    public static final int OK = 10;
}
