/*
 * Stand-in for the phone's camera under MicroEmulator: replaces MicroEmulator 2.0.4's
 * javax.microedition.media.Manager, whose createPlayer(String) always returns null. Put this
 * class BEFORE the MicroEmulator jar on the class path (run and test time only, never in the suite
 * jar). "capture://video" gives a stand-in camera (camerastub.CameraPlayer) with a 640x480 sensor;
 * everything else behaves as MicroEmulator's own Manager: sampled audio and MIDI players from an
 * InputStream, tones through MicroEmulator's PC tone generator, null for other locators.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import camerastub.CameraPlayer;

/**
 * Entry point to the media players.
 */
public final class Manager {

    /** Locator of the tone device. */
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /** MicroEmulator's tone generator, used by playTone. */
    private static final PCTone pcTone = new PCTone();

    public Manager() {
    }

    /** Content types supported for a protocol: none are listed (as in MicroEmulator). */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** Protocols supported for a content type: "capture" when asked for all (the camera). */
    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null) {
            return new String[] { "capture" };
        }
        return new String[0];
    }

    /**
     * Creates a player for a locator. "capture://video" opens the stand-in camera; any other
     * locator gives null, as MicroEmulator does.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.equals("capture://video")) {
            Player player = new CameraPlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // MMAPI's Manager throws MediaException for a locator it cannot play; this stub returns
        // null instead.
        return null;
    }

    /**
     * Creates a player for a stream: audio/x-wav, audio/basic and audio/mpeg go to MicroEmulator's
     * sampled audio player, audio/midi to its MIDI player; other types give null.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null type throws NullPointerException here, while MMAPI lets the implementation work
        // out the content type from the data.
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** Plays a tone (note, duration in ms, volume) on MicroEmulator's tone generator. */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
