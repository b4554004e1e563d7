package gowb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;

/**
 * Toca o tema das fases: o maior MIDI embutido na lista RP1 do jar. Toca enquanto o estado do jogo
 * for >= 100, fora dos estados 102, 105 e 107, e so se o som do jogo estiver ligado.
 */
final class Trilha {
    private Trilha() {}

    /** Liga ou desliga a trilha. */
    static boolean ligada = true;

    /** Volume mestre enviado ao sintetizador por SysEx GM. */
    static int volume = 72;

    // preparo, partida e parada correm fora do fio do jogo
    private static final ExecutorService fila = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "trilha");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Both are touched only from tasks on the fila thread, so they need no locking.
     */
    private static Sequencer sequencer;
    private static boolean tentou;

    /** Ultimo estado pedido a fila. */
    private static volatile boolean tocando;

    /** Campo iy do objeto em GOWMIDlet.a: o som do jogo ligado; acessado por reflexao. */
    private static Field somLigado;

    /** Acerta a trilha com o estado deste quadro; o trabalho caro vai para a fila, a tela segue. */
    static void atualiza() {
        if (!ligada || !Platform.audio || Hooks.loader == null) return;
        boolean deveTocar = deveTocar();
        // tocando flips before the task runs, so each change of state queues one task and steady
        // frames queue none.
        if (deveTocar == tocando) return;
        tocando = deveTocar;
        fila.execute(() -> aplica(deveTocar));
    }

    private static boolean deveTocar() {
        int estado = Hooks.estado();
        // >= 100 e a sessao; 102, 105 e 107 seguem mudos
        return estado >= 100 && estado != 102 && estado != 105 && estado != 107 && somDoJogo();
    }

    /**
     * Le o som ligado do jogo. Sem o objeto do jogo, conta como desligado; falha de acesso da o som
     * ligado.
     */
    private static boolean somDoJogo() {
        try {
            if (somLigado == null) {
                Object jogo = jogo();
                if (jogo == null) return false;
                // The field is found once and cached, but the game object is read again on every
                // call.
                somLigado = jogo.getClass().getField("iy");
            }
            Object jogo = jogo();
            return jogo != null && somLigado.getBoolean(jogo);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true;
        }
    }

    private static Object jogo() throws ReflectiveOperationException {
        return Hooks.loader.loadClass("GOWMIDlet").getField("a").get(null);
    }

    private static void aplica(boolean tocar) {
        try {
            if (tocar) {
                // On failure tocando still holds the request, so nothing retries until the wanted
                // state changes.
                if (!prepara()) return;
                sequencer.start();
            } else if (sequencer != null && sequencer.isRunning()) {
                sequencer.stop();
            }
        } catch (Exception e) {
            System.err.println("[trilha] " + e);
        }
    }

    private static boolean prepara() throws Exception {
        if (sequencer != null) return true;
        if (tentou) return false; // uma falha nao repete no quadro seguinte
        // Set before any work, so an exception later in preparation also blocks every later
        // attempt.
        tentou = true;

        byte[] midi = maiorMidi(Hooks.loader.jar.entries.get("RP1"));
        if (midi == null) {
            System.err.println("[trilha] tema não encontrado no jogo");
            return false;
        }

        MidiPlayer.synthReceiver();
        Synthesizer synth = MidiSystem.getSynthesizer();
        MidiPlayer.abre(synth);
        if (MidiPlayer.banco != null) {
            synth.unloadAllInstruments(synth.getDefaultSoundbank());
            synth.loadAllInstruments(MidiPlayer.banco);
        }
        // SysEx GM de volume mestre (LSB 0, MSB = volume)
        byte[] volumeMestre = {(byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, 0x00, (byte) volume, (byte) 0xF7};
        // SysEx data bytes carry 7 bits, so volumes 0 to 127 fit. Timestamp -1 sends at once,
        // before the sequencer is wired, so the volume is set before the first note.
        synth.getReceiver().send(new SysexMessage(volumeMestre, volumeMestre.length), -1);
        Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(midi));
        // false leaves it unconnected to the default synthesizer, so its events reach only synth.
        Sequencer player = MidiSystem.getSequencer(false);
        player.open();
        player.setSequence(sequence);
        player.getTransmitter().setReceiver(synth.getReceiver());
        // -1: repete sem fim
        player.setLoopCount(-1);
        sequencer = player;
        System.out.printf("[trilha] tema das fases pronto (%.0f s, volume %d)%n",
                sequence.getMicrosecondLength() / 1e6, volume);
        return true;
    }

    /**
     * Procura os SMF embutidos na lista, mede cada um pelos cabecalhos das faixas e devolve uma copia
     * do maior.
     */
    static byte[] maiorMidi(byte[] lista) throws IOException {
        if (lista == null) return null;
        byte[] melhor = null;
        // Only positions with at least 15 bytes left are tried, enough for a 14-byte MThd chunk.
        for (int pos = 0; pos + 14 < lista.length; pos++) {
            if (lista[pos] != 'M' || lista[pos + 1] != 'T' || lista[pos + 2] != 'h' || lista[pos + 3] != 'd') continue;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(lista, pos, lista.length - pos));
                in.skipBytes(4); // MThd
                int tamanho = in.readInt();
                in.skipBytes(2); // formato
                int faixas = in.readUnsignedShort();
                in.skipBytes(tamanho - 4); // divisao e o resto do cabecalho
                // Counts whole chunks: header length 6 plus one 100-byte track gives 8+6 + 8+100 =
                // 122 bytes.
                int total = 8 + tamanho;
                for (int f = 0; f < faixas; f++) {
                    in.skipBytes(4); // MTrk
                    int corpo = in.readInt();
                    in.skipBytes(corpo);
                    total += 8 + corpo;
                }
                // Strictly greater, so among equal sizes the first one found wins.
                if (melhor == null || total > melhor.length) {
                    melhor = Arrays.copyOfRange(lista, pos, pos + total);
                }
            } catch (IOException ignorada) {
                /* cabecalho falso: segue a varredura */
            }
        }
        return melhor;
    }
}
