/*
 * Tests that Realce.aplica raises low notes by whole octaves to a minimum set by the channel's
 * program. It also checks that channel 9 stays unchanged and that each NOTE_OFF moves with its
 * NOTE_ON.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;

class RealceTest {
    /**
     * Collects the NOTE_ON pitches of the first track, in track order.
     */
    private static List<Integer> notasLigadas(Sequence seq) {
        List<Integer> notas = new ArrayList<>();
        Track t = seq.getTracks()[0];
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).getMessage() instanceof ShortMessage m && m.getCommand() == ShortMessage.NOTE_ON) {
                notas.add(m.getData1());
            }
        }
        return notas;
    }

    @Test
    void notasGravesSobemAteOMinimoDoPrograma() throws Exception {
        // Programa 79 (tonal): mínimo 48. Programa 0: 36. Programa 47 (percussão): 24.
        Sequence tonal = MidiPlayerTest.sequencia(0, 79, 30, 50);
        Sequence piano = MidiPlayerTest.sequencia(1, 0, 30, 126);
        Sequence timbales = MidiPlayerTest.sequencia(2, 47, 20);
        Sequence bateria = MidiPlayerTest.sequencia(9, 0, 30);
        for (Sequence s : new Sequence[] {tonal, piano, timbales, bateria}) Realce.aplica(s);
        // Note 30 under program 79 goes to 54, not 48: 30+12=42 is still below 48, so a second
        // octave gives 54. Note 50 is already above the minimum and stays.
        assertEquals(List.of(54, 50), notasLigadas(tonal));
        assertEquals(List.of(42, 126), notasLigadas(piano));
        assertEquals(List.of(32), notasLigadas(timbales));
        // Channel 9 is the General MIDI drum channel, and its notes are left as they are.
        assertEquals(List.of(30), notasLigadas(bateria));
        // O NOTE_OFF sobe junto e continua casando com o NOTE_ON.
        ShortMessage off = (ShortMessage) tonal.getTracks()[0].get(2).getMessage();
        assertEquals(ShortMessage.NOTE_OFF, off.getCommand());
        assertEquals(54, off.getData1());
    }
}
