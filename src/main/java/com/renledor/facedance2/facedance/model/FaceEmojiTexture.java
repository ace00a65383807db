/*
 * Pairs a FaceEmoji with its on-screen ImageView, a position and a matched state. Marking it
 * matched hides the view.
 */
package com.renledor.facedance2.facedance.model;

import android.view.View;
import android.widget.ImageView;

public class FaceEmojiTexture {
    /**
     * x and y are only stored here; nothing in this class moves the ImageView to them.
     */
    private float x;
    private float y;
    private FaceEmoji emoji;
    private ImageView imageView;
    private boolean isMatch;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public FaceEmoji getEmoji() {
        return emoji;
    }

    public void setEmoji(FaceEmoji emoji) {
        this.emoji = emoji;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public boolean isMatch() {
        return isMatch;
    }

    /**
     * Visibility is set only when the view is already attached. A view set later keeps its own
     * visibility until setMatch is called again.
     */
    public void setMatch(boolean match) {
        isMatch = match;
        if (this.imageView != null) {
            this.imageView.setVisibility(isMatch ? View.GONE : View.VISIBLE);
        }
    }
}
