package com.renledor.facedance2.facedance.model;

/**
 * A song as the home list shows it: its best stars, whether its row is selected and whether it is
 * unlocked.
 */
public class SongScore {
    private Song song;
    private int score;
    private boolean selected;
    private boolean unblock;

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isUnblock() {
        return unblock;
    }

    public void setUnblock(boolean unblock) {
        this.unblock = unblock;
    }
}
