/*
 * Checks that Trilha.maiorMidi returns the longest of several MIDI files laid back to back after a
 * leading byte. It must step over a fake header that announces tracks the data doesn't hold, and
 * return null for null input or input with no MIDI.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TrilhaTest {
    @Test
    void maiorMidiDaListaIgnorandoCabecalhoFalso() throws Exception {
        byte[] curto = MidiPlayerTest.bytes(MidiPlayerTest.sequencia(0, 0, 60));
        byte[] longo = MidiPlayerTest.bytes(MidiPlayerTest.sequencia(0, 0, 60, 62, 64, 65, 67));
        ByteArrayOutputStream lista = new ByteArrayOutputStream();
        lista.write(3);
        lista.write(curto);
        lista.write("MThd\0\0\0\6\0\0\0\7lixo".getBytes("ISO-8859-1"));   // 7 faixas que não existem
        lista.write(longo);
        lista.write(curto);
        // The short file appears twice and the long one once, so the test expects the long file's
        // exact bytes, and the fake header between them must not count as a MIDI.
        assertArrayEquals(longo, Trilha.maiorMidi(lista.toByteArray()));
        assertNull(Trilha.maiorMidi(null));
        assertNull(Trilha.maiorMidi(new byte[] {1, 2, 3}));
    }
}
