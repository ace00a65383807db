/*
 * Realm model for one saved result; songId is the primary key, so each song holds at most one
 * score row.
 */
package com.renledor.facedance2.facedance.cached;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Score extends RealmObject {
    @PrimaryKey
    private String songId;
    private int score;

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
