/*
 * Turns a key index from a dial pad into a short DTMF tone played on the DTMF audio stream.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the key tones of the dial pads: 0-9 for the digits, 10 for '*' and 11 for '#'.
 */
public class DtmfPlayer {

    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};

    private static final int TONE_LENGTH_MS = 150;

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

    /**
     * tone indexes TONES, so it must lie in 0 to 11; each call reuses the one generator this
     * player holds.
     */
    public void playTone(int tone) {
        toneGenerator.startTone(TONES[tone], TONE_LENGTH_MS);
    }
}
