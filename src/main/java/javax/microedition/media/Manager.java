package javax.microedition.media;

import gowb.MidiPlayer;

import java.io.IOException;
import java.io.InputStream;

/** Áudio: MIDI via gowb; outros formatos viram um player silencioso e {@code playTone} não toca nada. */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    public static final String MIDI_DEVICE_LOCATOR = "device://midi";

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[]{"audio/midi", "audio/x-midi", "audio/mid"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException();
        // The stream is read to the end before the type is checked, so it is consumed even when a
        // silent player is returned.
        byte[] midi = stream.readAllBytes();
        // A null type counts as MIDI, and so does any type containing "mid", such as
        // "audio/x-midi".
        if (type == null || type.contains("mid")) {
            return new MidiPlayer(midi);
        }
        // outros formatos: player silencioso.
        return new MidiPlayer.Silent(type);
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Every locator fails, including the two device locators.
        throw new MediaException("sem suporte: " + locator);
    }

    /** No-op: nenhum tom é tocado. */
    public static void playTone(int note, int duration, int volume) {}
}
