package gowb;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Realça a sequência MIDI: notas abaixo de um minimo por programa sobem
 * de oitava em oitava (fora do canal de percussao 9).
 */
public final class Realce {
    private Realce() {
    }

    private static final int[] TONAIS = {76, 77, 78, 79, 90, 97, 108, 115, 119};
    private static final int[] PERCUSSAO = {47, 116, 117, 118};

    /** Sobe as notas graves uma oitava por vez ate o minimo do programa
     * do canal, desde que nao passem de 127. */
    public static void aplica(Sequence sequencia) {
        // Rewrites the sequence's messages in place.
        for (Track faixa : sequencia.getTracks()) {
            // Programs are tracked per track, so a PROGRAM_CHANGE in one track does not affect
            // another. A channel with no change counts as program 0, minimum 36.
            int[] programa = new int[16];
            for (int i = 0; i < faixa.size(); i++) {
                if (!(faixa.get(i).getMessage() instanceof ShortMessage msg)) {
                    continue;
                }
                int canal = msg.getChannel();
                int cmd = msg.getCommand();
                if (cmd == ShortMessage.PROGRAM_CHANGE) {
                    programa[canal] = msg.getData1();
                } else if (canal != 9
                        && (cmd == ShortMessage.NOTE_ON
                                || cmd == ShortMessage.NOTE_OFF)) {
                    // NOTE_ON and NOTE_OFF get the same shift, so an off still matches its on
                    // while the program is unchanged.
                    int nota = msg.getData1();
                    int minimo = minimo(programa[canal]);
                    // Example: program 79 (in TONAIS), note 30 → 42 → 54.
                    while (nota < minimo) {
                        nota += 12;
                    }
                    if (nota != msg.getData1() && nota <= 127) {
                        try {
                            msg.setMessage(cmd, canal, nota, msg.getData2());
                        } catch (InvalidMidiDataException ignorada) {
                            // mantem a nota original
                        }
                    }
                }
            }
        }
    }

    /** Nota minima para o programa: 48 para TONAIS, 24 para PERCUSSAO,
     * 36 para os demais. */
    private static int minimo(int programa) {
        for (int tonal : TONAIS) {
            if (tonal == programa) {
                return 48;
            }
        }
        for (int grave : PERCUSSAO) {
            if (grave == programa) {
                return 24;
            }
        }
        return 36;
    }
}
