/*
 * Stores and reads per-song best scores in Realm. insertScore keeps only the highest score per
 * song id, and getScores returns detached copies of every stored record. Each call opens its own
 * Realm from getConfig and closes it before returning.
 */
package com.renledor.facedance2.facedance.cached;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmScore extends BaseRealm {
    public static void insertScore(Score score) {
        Realm realm = Realm.getInstance(getConfig());
        RealmQuery<Score> scoreRealmQuery = realm.where(Score.class);
        scoreRealmQuery.equalTo("songId", score.getSongId());
        Score oldScore = scoreRealmQuery.findFirst();
        if (oldScore != null) {
            // Only a strictly higher score replaces the stored one: with 3 stored, a new 5 is
            // written, while a new 3 or 2 causes no write.
            if (oldScore.getScore() < score.getScore()) {
                realm.beginTransaction();
                // Because songId is the primary key, this overwrites the existing row for the song
                // instead of adding a second one.
                realm.copyToRealmOrUpdate(score);
                realm.commitTransaction();
            }
        } else {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(score);
            realm.commitTransaction();
        }
        realm.close();
    }


    public static List<Score> getScores() {
        Realm realm = Realm.getInstance(getConfig());
        RealmQuery<Score> query = realm.where(Score.class);
        RealmResults<Score> realmResults = query.findAll();
        if (realmResults != null) {
            // Returns unmanaged copies, so callers can read and change them without a transaction
            // and after the Realm is closed.
            List<Score> scores = realm.copyFromRealm(realmResults);
            realm.close();
            return scores;
        }
        realm.close();
        return new ArrayList<>();
    }
}
