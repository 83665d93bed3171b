/*
 * Builds display names for MIDI playback choices from app resources: one formatted label per
 * channel and a fixed string array of instruments.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * Names offered for MIDI playback: the 16 channels and the 128 General MIDI instruments.
 */
public final class MidiDevices {

    private static final int CHANNEL_COUNT = 16;

    private MidiDevices() {}

    public static String[] getChannelNames(Resources resources) {
        String[] names = new String[CHANNEL_COUNT];
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            // Labels are 1-based, so index 0 shows channel 1 and index 15 shows channel 16.
            names[i] = resources.getString(R.string.utils_midi_channel, i + 1);
        }
        return names;
    }

    public static String[] getInstrumentNames(Resources resources) {
        return resources.getStringArray(R.array.utils_midi_instruments);
    }
}
