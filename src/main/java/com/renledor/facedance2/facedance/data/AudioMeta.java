package com.renledor.facedance2.facedance.data;

import java.util.List;

/**
 * The segments of one song, read by Gson from res/raw/&lt;source&gt;_meta.json.
 */
public class AudioMeta {
    private List<AudioData> audioDataList;

    public List<AudioData> getAudioDataList() {
        return audioDataList;
    }
}
