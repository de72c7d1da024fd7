package com.elvalio.itelmobiledialer.signalling;

import java.util.Arrays;

/**
 * Stands in for the device's audio (microphone and earpiece), which this host does not have: each
 * capture is 20 ms of silence in PCMU (0xFF bytes) and what is played is dropped. On a device,
 * AudioRecord and AudioTrack with a G.711 coder take its place. The gain panel's levels scale what
 * is played (in) and captured (out).
 */
class AudioDevice {

    /** Levels of the gain panel, 0 to 4 times the sound; 1 leaves it as it is. */
    private volatile int inGain = 1;
    private volatile int outGain = 1;

    /** "in N" or "out N". */
    void setGain(String level) {
        int gain = Integer.parseInt(level.substring(level.indexOf(' ') + 1));
        if (level.startsWith("in")) {
            inGain = gain;
        } else {
            outGain = gain;
        }
    }

    /** One 20 ms frame of 8 kHz audio. */
    byte[] capture() {
        byte[] frame = new byte[160];
        Arrays.fill(frame, (byte) 0xFF);
        scale(frame, 0, frame.length, outGain);
        return frame;
    }

    void play(byte[] data, int offset, int length) {
        scale(data, offset, length, inGain);
    }

    /** Multiplies each PCMU (G.711 mu-law) sample by gain, clipped at the loudest. */
    private static void scale(byte[] data, int offset, int length, int gain) {
        for (int i = offset; i < offset + length; i++) {
            int code = ~data[i] & 0xFF;
            int sample = Math.min(((((code & 0x0F) << 3) + 0x84 << (code >> 4 & 7)) - 0x84) * gain, 32635) + 0x84;
            int exponent = 7;
            while (exponent > 0 && (sample & 0x80 << exponent) == 0) {
                exponent--;
            }
            data[i] = (byte) ~(code & 0x80 | exponent << 4 | sample >> exponent + 3 & 0x0F);
        }
    }
}
