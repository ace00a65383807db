package com.renledor.facedance2.facedance.model;

/**
 * One playable song, read by Gson from the list in GamePlayData.loadSongs. source names the raw
 * audio (and its "_meta" segments), imgSource the mipmap of its art.
 */
public class Song {
    private String name;
    private String author;
    private String duration;
    private String source;
    private String imgSource;

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getDuration() {
        return duration;
    }

    public String getSource() {
        return source;
    }

    public String getImgSource() {
        return imgSource;
    }
}
