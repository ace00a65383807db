/*
 * Builds the fixed game content: a list of face-pose targets and the song list with saved best
 * scores and lock state. loadSongs parses an embedded JSON array into Song objects, reads all
 * stored scores through RealmScore, matches them by the song's source and unlocks each song from
 * the running total of scores so far. The order of songs in the JSON therefore sets the unlock
 * order.
 */
package com.renledor.facedance2.facedance.data;

import com.renledor.facedance2.R;
import com.renledor.facedance2.facedance.cached.RealmScore;
import com.renledor.facedance2.facedance.cached.Score;
import com.renledor.facedance2.facedance.model.FaceEmoji;
import com.renledor.facedance2.facedance.model.Song;
import com.renledor.facedance2.facedance.model.SongScore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GamePlayData {
    /**
     * Points each later song adds to the required running total: the song at index i needs at
     * least i * 4.
     */
    public static final int SCORE_STAR = 4;

    public static List<FaceEmoji> loadEmojiData() {
        List<FaceEmoji> emojis = new ArrayList<>();

        // Ids run "0" to "10" in list order, so a list index matches the id, and only the flags
        // set after each constructor are turned on for that entry.
        FaceEmoji emoji1 = new FaceEmoji("0", R.mipmap.face_closerighteye);
        emoji1.setRightEyeOpen(true);
        emoji1.setMouthOpen(true);
        emojis.add(emoji1);

        FaceEmoji emoji2 = new FaceEmoji("1", R.mipmap.face_closelefteye);
        emoji2.setLeftEyeOpen(true);
        emoji2.setMouthOpen(true);
        emojis.add(emoji2);

        FaceEmoji emoji3 = new FaceEmoji("2", R.mipmap.face_left);
        emoji3.setFaceRightSide(true);
        emojis.add(emoji3);

        FaceEmoji emoji4 = new FaceEmoji("3", R.mipmap.face_right);
        emoji4.setFaceLeftSide(true);
        emojis.add(emoji4);

        FaceEmoji emoji5 = new FaceEmoji("4", R.mipmap.face_mouthtoleft);
        emoji5.setMouthLeftSide(true);
        emojis.add(emoji5);

        // Some pairs, such as ids 4 and 5, 6 and 7, and 9 and 10, set the same flag and differ
        // only in their image.
        FaceEmoji emoji6 = new FaceEmoji("5", R.mipmap.face_mouthtoleft1);
        emoji6.setMouthLeftSide(true);
        emojis.add(emoji6);

        FaceEmoji emoji7 = new FaceEmoji("6", R.mipmap.face_mouthtoright);
        emoji7.setMouthRightSide(true);
        emojis.add(emoji7);

        FaceEmoji emoji8 = new FaceEmoji("7", R.mipmap.face_mouthtoright1);
        emoji8.setMouthRightSide(true);
        emojis.add(emoji8);

        FaceEmoji emoji9 = new FaceEmoji("8", R.mipmap.face_openmouth);
        emoji9.setMouthOpen(true);
        emojis.add(emoji9);

        FaceEmoji emoji10 = new FaceEmoji("9", R.mipmap.face_smile1);
        emoji10.setSmiling(true);
        emojis.add(emoji10);

        FaceEmoji emoji11 = new FaceEmoji("10", R.mipmap.face_smile2);
        emoji11.setSmiling(true);
        emojis.add(emoji11);
        return emojis;
    }

    public static List<SongScore> loadSongs() {
        // Each object's source value doubles as the key compared against Score.songId, so it must
        // match what was saved through insertScore.
        String jsonData = "[{\"name\":\"Hiphop Is Perfect\",\"author\":\"Artist One\",\"duration\":\"0:55\",\"source\":\"hiphop_is_perfect\",\"imgSource\":\"song_hiphopisperfect\"},{\"name\":\"Workout\",\"author\":\"Artist Two\",\"duration\":\"1:38\",\"source\":\"workout\",\"imgSource\":\"song_workout\"},{\"name\":\"Powerful Rock\",\"author\":\"ArtistThree\",\"duration\":\"1:04\",\"source\":\"powerful_rock\",\"imgSource\":\"song_powerfulrock\"},{\"name\":\"Really Powerful\",\"author\":\"Artist Four\",\"duration\":\"1:43\",\"source\":\"really_powerful\",\"imgSource\":\"song_reallypowerful\"},{\"name\":\"Gangsta Hiphop 808\",\"author\":\"artistfive\",\"duration\":\"1:39\",\"source\":\"gangsta_hiphop808\",\"imgSource\":\"song_gangstahiphop808\"},{\"name\":\"This is Dubstep\",\"author\":\"Artist Two\",\"duration\":\"1:56\",\"source\":\"this_is_dubstep\",\"imgSource\":\"song_thedubsteps\"},{\"name\":\"Epic HipHop\",\"author\":\"Artist Two\",\"duration\":\"1:45\",\"source\":\"epic_hiphop\",\"imgSource\":\"song_epichiphop\"},{\"name\":\"In Future Bass\",\"author\":\"ArtistSix\",\"duration\":\"1:46\",\"source\":\"in_future_bass\",\"imgSource\":\"song_in_future_bass\"},{\"name\":\"HipHop Drift\",\"author\":\"Artist Two\",\"duration\":\"1:40\",\"source\":\"hiphop_drift\",\"imgSource\":\"song_hiphopdrift\"},{\"name\":\"Dubstep Evolution\",\"author\":\"Artist Two\",\"duration\":\"1:49\",\"source\":\"dubstep_evolution\",\"imgSource\":\"song_dubstep_evolution\"},{\"name\":\"EDM no.2\",\"author\":\"Artist Two\",\"duration\":\"1:36\",\"source\":\"edm_no2\",\"imgSource\":\"song_edm_no2\"},{\"name\":\"8 bit Dubstep Motivation\",\"author\":\"ArtistSeven1\",\"duration\":\"1:36\",\"source\":\"eight_bitdubstep\",\"imgSource\":\"song_eight_bitdubstep\"},{\"name\":\"EDM no.1\",\"author\":\"Artist Eight\",\"duration\":\"1:48\",\"source\":\"edm_no1\",\"imgSource\":\"song_edm_no_1\"},{\"name\":\"Hard & Energetic\",\"author\":\"Artist Three\",\"duration\":\"0:58\",\"source\":\"hard_energetic\",\"imgSource\":\"song_hard_energetic\"},{\"name\":\"Inspired Eletronic\",\"author\":\"Artist Three\",\"duration\":\"1:21\",\"source\":\"inspired_eletronic\",\"imgSource\":\"song_inspired_eletronic\"},{\"name\":\"Modern Uplifting\",\"author\":\"ArtistNine\",\"duration\":\"1:15\",\"source\":\"modern_uplifting\",\"imgSource\":\"song_modern_uplifting\"}]";
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Song> type, which plain
        // List.class would lose to erasure.
        List<Song> songs = gson.fromJson(jsonData, new TypeToken<List<Song>>() {
        }.getType());

        List<SongScore> songScores = new ArrayList<>();
        // Running sum of saved scores for all songs up to and including the current one.
        int countStar = 0;
        List<Score> scores = RealmScore.getScores();
        for (int i = 0; i < songs.size(); i++) {
            SongScore songScore = new SongScore();
            songScore.setSong(songs.get(i));
            // Linear scan; the first matching score is used, and a song with no saved score keeps
            // the SongScore default and adds nothing.
            for (Score score : scores) {
                if (score.getSongId().equals(songs.get(i).getSource())) {
                    songScore.setScore(score.getScore());
                    // The score is added before the unlock check, so a song's own saved score also
                    // counts toward its own threshold.
                    countStar += score.getScore();
                    break;
                }
            }
            // The first song is always unlocked, even with no saved scores.
            if (i == 0) {
                songScore.setUnblock(true);
            } else {
                // Example: scores 3 and 2 for the first two songs give a total of 5 at i = 1, and
                // 5 >= 4 unlocks it; at i = 2 the unplayed third song leaves 5 < 8, so it stays
                // locked.
                if (countStar >= i * SCORE_STAR) {
                    songScore.setUnblock(true);
                } else {
                    songScore.setUnblock(false);
                }
            }
            songScores.add(songScore);
        }
        return songScores;
    }
}
