/*
 * Tests the Player returned by Manager with Platform.audio off. It covers state changes through
 * realize, start and the end of media, the listener event order, loop counts, volume clamping, and
 * the silent player for non-MIDI content. The MIDI data is built in memory with javax.sound.midi,
 * and sequencia is reused by RealceTest.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** O Player do Manager sem sintetizador: ciclo de vida, fim da mídia, repetições e o player mudo. */
class MidiPlayerTest {
    @BeforeAll
    static void semSom() {
        // Platform.audio is static, so setting it once before all tests keeps every player in this
        // class without a synthesizer.
        Platform.audio = false;
    }

    /** MIDI de uma faixa com as notas dadas no canal e programa dados, 120 ticks (125 ms) cada. */
    static Sequence sequencia(int canal, int programa, int... notas) throws Exception {
        // At 480 ticks per quarter note and the MIDI default of 120 bpm, a quarter note lasts 500
        // ms, so 120 ticks is 125 ms.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, canal, programa, 0), 0));
        long tick = 0;
        for (int n : notas) {
            // Each note starts where the previous one ended, so n notes span n*120 ticks, after
            // the program change at tick 0.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, canal, n, 90), tick));
            tick += 120;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, canal, n, 0), tick));
        }
        return seq;
    }

    static byte[] bytes(Sequence seq) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file, the single-track format.
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    private static Player player() throws Exception {
        // Two notes of 120 ticks each: 240 ticks, about 250 ms.
        return Manager.createPlayer(new ByteArrayInputStream(bytes(sequencia(0, 0, 60, 64))), "audio/midi");
    }

    @Test
    void cicloDeVidaEFimDaMidiaSemSintetizador() throws Exception {
        Player p = player();
        List<String> eventos = new CopyOnWriteArrayList<>();
        CountDownLatch fim = new CountDownLatch(1);
        p.addPlayerListener((pl, ev, dado) -> {
            eventos.add(ev);
            if (ev.equals(PlayerListener.END_OF_MEDIA)) fim.countDown();
        });
        assertEquals(Player.UNREALIZED, p.getState());
        assertEquals(Player.TIME_UNKNOWN, p.getDuration());
        p.realize();
        assertEquals(Player.REALIZED, p.getState());
        // Duration is in microseconds, so two 125 ms notes give about 250,000, and the range
        // allows slack.
        assertTrue(p.getDuration() > 200_000 && p.getDuration() < 400_000, "" + p.getDuration());
        p.start();
        assertEquals(Player.STARTED, p.getState());
        // END_OF_MEDIA arrives on another thread, hence the latch and the copy-on-write list.
        assertTrue(fim.await(5, TimeUnit.SECONDS), "sem END_OF_MEDIA: " + eventos);
        // After the end of media the player settles in PREFETCHED, not REALIZED.
        assertEquals(Player.PREFETCHED, p.getState());
        p.close();
        // No stopped event appears at the end of media, only started, endOfMedia and closed, in
        // that order.
        assertEquals(List.of(PlayerListener.STARTED, PlayerListener.END_OF_MEDIA, PlayerListener.CLOSED), eventos);
        assertThrows(IllegalStateException.class, p::realize);
    }

    @Test
    void contagemDeRepeticoesIncluiAPrimeira() throws Exception {
        Player p = player();
        // Zero loops is rejected, while 3 means three plays in all, counting the first.
        assertThrows(IllegalArgumentException.class, () -> p.setLoopCount(0));
        p.setLoopCount(3);
        CountDownLatch fim = new CountDownLatch(1);
        p.addPlayerListener((pl, ev, dado) -> {
            if (ev.equals(PlayerListener.END_OF_MEDIA)) fim.countDown();
        });
        p.realize();
        long inicio = System.nanoTime();
        p.start();
        assertTrue(fim.await(5, TimeUnit.SECONDS));
        long ms = (System.nanoTime() - inicio) / 1_000_000;
        // Three plays of about 250 ms need at least about 750 ms; /1000 turns microseconds into
        // milliseconds, with 50 ms of slack.
        assertTrue(ms >= 3 * p.getDuration() / 1000 - 50, "tocou só " + ms + " ms");
        p.close();
    }

    @Test
    void volumeEOutrosFormatos() throws Exception {
        Player p = player();
        VolumeControl v = (VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl");
        // Levels are clamped to 0..100, and setLevel returns the level actually set.
        assertEquals(100, v.setLevel(150));
        assertEquals(0, v.setLevel(-3));
        assertNull(p.getControl("ToneControl"));
        // Empty data with a null content type still gives a MidiPlayer.
        assertInstanceOf(MidiPlayer.class, Manager.createPlayer(new ByteArrayInputStream(new byte[0]), null));

        // WAV content gets the Silent player. It fires no listener events, and start leaves it
        // PREFETCHED.
        Player mudo = Manager.createPlayer(new ByteArrayInputStream(new byte[] {1, 2}), "audio/x-wav");
        assertInstanceOf(MidiPlayer.Silent.class, mudo);
        mudo.addPlayerListener((pl, ev, dado) -> {
            throw new AssertionError("o player mudo não avisa nada: " + ev);
        });
        mudo.start();
        assertEquals(Player.PREFETCHED, mudo.getState());
        mudo.close();
        assertEquals(Player.CLOSED, mudo.getState());
        // The tone device locator is not supported and throws MediaException.
        assertThrows(javax.microedition.media.MediaException.class, () -> Manager.createPlayer("device://tone"));
    }
}
