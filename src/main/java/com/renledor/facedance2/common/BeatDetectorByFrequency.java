package com.renledor.facedance2.common;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

/**
 * Finds beats in what a MediaPlayer plays. A Visualizer on the player's audio session hands over
 * FFT frames; in each frame the energy of a low, a mid and a high band is compared with that band's
 * average over the last HISTORY frames, and a band whose energy passes THRESHOLD times its average
 * fires its beat.
 */
public class BeatDetectorByFrequency {

    private static final int CAPTURE_SIZE = 1024;
    /**
     * About one second of frames at the usual maximum capture rate of 20 a second.
     */
    private static final int HISTORY = 20;
    private static final float THRESHOLD = 1.5f;

    private final Band low = new Band(60, 250);
    private final Band mid = new Band(250, 2000);
    private final Band high = new Band(2000, 6000);

    private Visualizer visualizer;
    private OnBeatDetectedListener listener;

    public void link(MediaPlayer player) {
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                onFft(fft, samplingRate);
            }
        }, Visualizer.getMaxCaptureRate(), false, true);
        visualizer.setEnabled(true);
    }

    public void setOnBeatDetectedListener(OnBeatDetectedListener listener) {
        this.listener = listener;
    }

    public void pause() {
        visualizer.setEnabled(false);
    }

    public void resume() {
        visualizer.setEnabled(true);
    }

    public void release() {
        visualizer.release();
    }

    /**
     * fft holds the real parts of bin 0 and of the last bin, then the real and imaginary part of
     * each bin between; bin k lies at k * samplingRate / fft.length, the rate given in mHz.
     */
    private void onFft(byte[] fft, int samplingRate) {
        float hzPerBin = samplingRate / 1000f / fft.length;
        boolean lowBeat = low.isBeat(fft, hzPerBin);
        boolean midBeat = mid.isBeat(fft, hzPerBin);
        boolean highBeat = high.isBeat(fft, hzPerBin);
        if (listener == null) {
            return;
        }
        if (lowBeat) {
            listener.onBeatDetectedLow();
        }
        if (midBeat) {
            listener.onBeatDetectedMid();
        }
        if (highBeat) {
            listener.onBeatDetectedHigh();
        }
    }

    /**
     * One frequency band and the energies of its last HISTORY frames.
     */
    private static class Band {
        private final float fromHz;
        private final float toHz;
        private final float[] history = new float[HISTORY];
        private int count;

        Band(float fromHz, float toHz) {
            this.fromHz = fromHz;
            this.toHz = toHz;
        }

        /**
         * Adds this frame's energy to the history; a beat needs a full history to compare with.
         */
        boolean isBeat(byte[] fft, float hzPerBin) {
            float energy = 0;
            for (int k = 1; k < fft.length / 2; k++) {
                float hz = k * hzPerBin;
                if (hz >= fromHz && hz < toHz) {
                    energy += fft[2 * k] * fft[2 * k] + fft[2 * k + 1] * fft[2 * k + 1];
                }
            }
            float sum = 0;
            for (float past : history) {
                sum += past;
            }
            boolean beat = count >= HISTORY && energy > THRESHOLD * sum / HISTORY;
            history[count % HISTORY] = energy;
            count++;
            return beat;
        }
    }

    public interface OnBeatDetectedListener {
        void onBeatDetectedLow();

        void onBeatDetectedMid();

        void onBeatDetectedHigh();
    }
}
