package com.elvalio.itelmobiledialer.signalling;

import java.util.Arrays;

/**
 * Stands in for the device's audio (microphone and earpiece), which this host does not have: each
 * capture is 20 ms of silence in PCMU (0xFF bytes) and what is played is dropped. On a device,
 * AudioRecord and AudioTrack with a G.711 coder take its place.
 */
class AudioDevice {

    /** One 20 ms frame of 8 kHz audio. */
    byte[] capture() {
        byte[] frame = new byte[160];
        Arrays.fill(frame, (byte) 0xFF);
        return frame;
    }

    void play(byte[] data, int offset, int length) {
    }
}
