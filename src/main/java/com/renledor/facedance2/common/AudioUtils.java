package com.renledor.facedance2.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioUtils {

    MediaPlayer mediaPlayer;

    public void playAudio(Context context, int resId) {
        mediaPlayer = MediaPlayer.create(context, resId);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts mp, not the field, so a playAudio call that follows at once does not take
                // this sound's place.
                mp.start();
            }
        });
        // Each sound lets its player go once played, whatever player the field holds by then.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

    }
}
