/*
 * Implements the MIDP Player interface for MIDI data with Java Sound: realize parses the bytes,
 * prefetch opens a sequencer wired to the shared synthesizer through VolumeReceiver, and start and
 * stop drive it and notify listeners. The synthesizer belongs to the whole process and is opened
 * once in synthReceiver, possibly early through preparar, with an optional external soundfont
 * replacing its default instruments. State moves UNREALIZED, REALIZED, PREFETCHED, STARTED and
 * back down, each step calling the earlier ones; after CLOSED, realize throws and with it prefetch
 * and start. Silent is a no-op player for other formats.
 */
package gowb;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;

/**
 * Player MIDI tocado pelo sintetizador do Java, aberto com latencia baixa e,
 * quando houver, com os instrumentos de uma soundfont externa.
 */
public class MidiPlayer implements Player {

    /**
     * Shared by every player; stays null when audio is off or opening failed.
     */
    private static Synthesizer synth;
    static volatile Soundbank banco;
    /**
     * Only one attempt per process; a failed open is not retried.
     */
    private static boolean synthTried;

    /** Abre o sintetizador em segundo plano, antes do primeiro som. */
    static void preparar() {
        Thread t = new Thread(MidiPlayer::synthReceiver, "audio-preparo");
        // Daemon, so preparing audio never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Latencia pedida ao sintetizador, em microssegundos. */
    private static final long LATENCIA_US = 40_000;

    /**
     * Synchronized so the preparar thread and a first prefetch cannot both open the synthesizer;
     * each call returns a new Receiver from it, or null meaning silence.
     */
    static synchronized Receiver synthReceiver() {
        if (!Platform.audio) return null;
        if (!synthTried) {
            synthTried = true;
            try {
                long t0 = System.nanoTime();
                Synthesizer s = MidiSystem.getSynthesizer();
                abre(s);
                // Only a regular file is used; the default bank's instruments are unloaded before
                // the soundfont's are loaded.
                if (Platform.soundfont != null && java.nio.file.Files.isRegularFile(Platform.soundfont)) {
                    Soundbank sf = MidiSystem.getSoundbank(Platform.soundfont.toFile());
                    banco = sf;
                    s.unloadAllInstruments(s.getDefaultSoundbank());
                    s.loadAllInstruments(sf);
                }
                // Assigned only after opening and loading succeed, so an exception leaves synth
                // null.
                synth = s;
                System.out.printf("[audio] sintetizador pronto em %d ms "
                        + "(latência %d ms, banco: %s)%n",
                        (System.nanoTime() - t0) / 1_000_000,
                        s.getLatency() / 1000,
                        banco == null ? "interno do Java" : Platform.soundfont.getFileName());
            } catch (Exception e) {
                System.err.println("[audio] sem sintetizador: " + e);
            }
        }
        try {
            return synth == null ? null : synth.getReceiver();
        } catch (Exception e) {
            return null;
        }
    }

    /** Abre com latencia minima quando o JDK oferece controle de buffer. */
    static void abre(Synthesizer s) throws Exception {
        // The internal AudioSynthesizer accepts open properties: 40 ms latency and 48 kHz, 16-bit,
        // stereo, signed, little-endian. If that open fails it falls back to a plain open.
        if (s instanceof com.sun.media.sound.AudioSynthesizer aud) {
            var props = new java.util.HashMap<String, Object>();
            props.put("latency", LATENCIA_US);
            props.put("format", new javax.sound.sampled.AudioFormat(48000, 16, 2, true, false));
            try {
                aud.open(null, props);
                return;
            } catch (Exception e) {
                System.err.println("[audio] latência baixa indisponível: " + e);
            }
        }
        s.open();
    }

    /**
     * Logging is on when the variable exists, whatever its value.
     */
    private static final boolean LOG =
            System.getenv("GOWB_AUDIO_LOG") != null;
    private static final long T0 = System.nanoTime();
    private static int proximoId;
    private final int id = proximoId++;

    private void log(String acao) {
        if (LOG) System.out.printf("[audio %6d ms] #%d %s%n",
                (System.nanoTime() - T0) / 1_000_000, id, acao);
    }

    private final byte[] data;
    private final java.util.List<PlayerListener>
            listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Volatile because getState reads and writes it without the lock.
     */
    private volatile int state = UNREALIZED;
    private javax.sound.midi.Sequence seq;
    private javax.sound.midi.Sequencer sequencer;
    private Receiver out;
    /**
     * MIDP count of total plays; negative means forever and 0 is rejected by setLoopCount.
     */
    private int loops = 1;
    private int volume = 100;
    private boolean muted;

    public MidiPlayer(byte[] data) {
        this.data = data;
    }

    @Override
    public synchronized void realize() throws javax.microedition.media.MediaException {
        if (state == CLOSED) throw new IllegalStateException();
        if (state >= REALIZED) return;
        try {
            seq = MidiSystem.getSequence(new java.io.ByteArrayInputStream(data));
            // Only effects shorter than 3 seconds get Realce, and only when enhanced effects are
            // on.
            if (Platform.efeitosRealcados
                    && seq.getMicrosecondLength() < 3_000_000)
                Realce.aplica(seq);
        } catch (Exception e) {
            // A parse failure leaves the state UNREALIZED.
            throw new javax.microedition.media.MediaException("MIDI inválido: " + e);
        }
        state = REALIZED;
    }

    @Override
    public synchronized void prefetch() throws javax.microedition.media.MediaException {
        realize();
        if (state >= PREFETCHED) return;
        try {
            // getSequencer(false) returns a sequencer not tied to the default synthesizer; it is
            // wired by hand to VolumeReceiver. With no receiver it plays to nothing.
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(seq);
            out = synthReceiver();
            if (out != null) sequencer.getTransmitter().setReceiver(new VolumeReceiver());
            // Fim da sequencia so' chega como meta evento MIDI; convertemos.
            sequencer.addMetaEventListener(this::meta);
        } catch (Exception e) {
            throw new javax.microedition.media.MediaException("sequenciador: " + e);
        }
        state = PREFETCHED;
    }

    private void meta(javax.sound.midi.MetaMessage m) {
        if (m.getType() != 0x2F) return; // End Of Track
        synchronized (this) {
            // Ignored unless playing and the sequencer has stopped running; fire is called after
            // the lock is released.
            if (state != STARTED || sequencer == null || sequencer.isRunning()) return;
            state = PREFETCHED;
        }
        fire(PlayerListener.END_OF_MEDIA, getMediaTime());
    }

    @Override
    public synchronized void start() throws javax.microedition.media.MediaException {
        prefetch();
        if (state == STARTED) return;
        // MIDP counts total plays while Java counts repeats: setLoopCount(3) gives 2 and a
        // negative count loops continuously.
        sequencer.setLoopCount(loops < 0 ? javax.sound.midi.Sequencer.LOOP_CONTINUOUSLY : loops - 1);
        // Rewinds only when the last play reached the end; a stopped player resumes where it
        // stopped.
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) sequencer.setTickPosition(0);
        sequencer.start();
        state = STARTED;
        log("start (" + data.length + " bytes, " + (getDuration() / 1000) + " ms, loops " + loops + ")");
        fire(PlayerListener.STARTED, getMediaTime());
    }

    @Override
    public synchronized void stop() {
        if (state != STARTED) return;
        sequencer.stop();
        // Stopping the sequencer can leave notes sounding; controller 123 on all 16 channels
        // silences them.
        allNotesOff();
        state = PREFETCHED;
        log("stop em " + (getMediaTime() / 1000) + " ms");
        fire(PlayerListener.STOPPED, getMediaTime());
    }

    private void allNotesOff() {
        if (out == null) return;
        try {
            for (int c = 0; c < 16; c++) {
                // A timestamp of -1 means send at once.
                out.send(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE,
                        c, 123 /* All Notes Off */, 0), -1);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public synchronized void deallocate() {
        if (state == STARTED) stop();
        // Returns to REALIZED but keeps the parsed sequence, so a later prefetch does not parse
        // again. The receiver goes back to the synthesizer; the next prefetch takes a new one.
        if (state == PREFETCHED) {
            sequencer.close();
            sequencer = null;
            if (out != null) out.close();
            out = null;
            state = REALIZED;
        }
    }

    @Override
    public synchronized void close() {
        if (state == CLOSED) return;
        deallocate();
        state = CLOSED;
        fire(PlayerListener.CLOSED, null);
    }

    @Override
    public synchronized long setMediaTime(long us) throws javax.microedition.media.MediaException {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
        // After deallocate the sequencer is gone, so it is prefetched again before seeking.
        if (sequencer == null) prefetch();
        // Negative times clamp to 0; the returned value is the position the sequencer actually
        // took.
        sequencer.setMicrosecondPosition(Math.max(0, us));
        return sequencer.getMicrosecondPosition();
    }

    @Override
    public synchronized long getMediaTime() {
        return sequencer == null ? 0 : sequencer.getMicrosecondPosition();
    }

    @Override
    public int getState() {
        // O sequenciador acaba por conta propria (fim da sequencia); refletimos isso.
        javax.sound.midi.Sequencer s = sequencer;
        // Detects a natural end lazily and drops to PREFETCHED; no END_OF_MEDIA is fired here.
        if (state == STARTED && s != null && !s.isRunning()) state = PREFETCHED;
        return state;
    }

    @Override
    public long getDuration() {
        return seq == null ? TIME_UNKNOWN : seq.getMicrosecondLength();
    }

    @Override
    public String getContentType() {
        return "audio/midi";
    }

    @Override
    public synchronized void setLoopCount(int count) {
        // 0 is rejected; -1 and any other negative mean loop forever in start.
        if (count == 0) throw new IllegalArgumentException();
        loops = count;
    }

    @Override
    public void addPlayerListener(PlayerListener l) {
        if (l != null) listeners.add(l);
    }

    @Override
    public void removePlayerListener(PlayerListener l) {
        listeners.remove(l);
    }

    private void fire(String evento, Object dado) {
        // The CopyOnWriteArrayList lets a listener remove itself while being notified. From start,
        // stop and close the listeners run while this player's lock is held.
        for (var l : listeners) l.playerUpdate(this, evento, dado);
    }

    @Override
    public javax.microedition.media.Control getControl(String tipo) {
        // Matches any name ending in VolumeControl, such as a fully qualified one.
        return tipo != null && tipo.endsWith("VolumeControl") ? volumeControl : null;
    }

    @Override
    public javax.microedition.media.Control[] getControls() {
        return new javax.microedition.media.Control[] {volumeControl};
    }

    private final javax.microedition.media.control.VolumeControl volumeControl =
            new javax.microedition.media.control.VolumeControl() {
        @Override public void setMute(boolean mute) { muted = mute; }
        @Override public boolean isMuted() { return muted; }
        @Override public int setLevel(int nivel) {
            // Clamped to 0..100 and the stored value returned.
            volume = Math.max(0, Math.min(100, nivel));
            return volume;
        }
        @Override public int getLevel() { return volume; }
    };

    /**
     * Aplica o volume do jogo na velocidade da nota (Note On velocity 0 equivale
     * a Note Off e nao pode ser escalada).
     */
    private final class VolumeReceiver implements Receiver {
        @Override
        public void send(javax.sound.midi.MidiMessage m, long t) {
            Receiver r = out;
            if (r == null) return;
            // Only Note On with velocity above 0 is changed; other messages, including velocity-0
            // Note On, pass through so notes still end while muted.
            if (m instanceof javax.sound.midi.ShortMessage sm
                    && sm.getCommand() == javax.sound.midi.ShortMessage.NOTE_ON
                    && sm.getData2() > 0) {
                if (muted) return;
                if (volume < 100) {
                    try {
                        m = new javax.sound.midi.ShortMessage(
                                javax.sound.midi.ShortMessage.NOTE_ON, sm.getChannel(),
                                sm.getData1(),
                                Math.max(1, sm.getData2() * volume / 100));
                    } catch (Exception ignored) {
                    }
                }
            }
            r.send(m, t);
        }

        @Override
        public void close() {
        }
    }

    /** Player que nao toca nada, para formatos que aqui ficam sem som. */
    public static final class Silent implements Player {
        private final String type;
        private int state = UNREALIZED;
        public Silent(String type) { this.type = type; }
        @Override public void realize() { if (state < REALIZED) state = REALIZED; }
        @Override public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
        /**
         * Drops straight to PREFETCHED, so it never reports STARTED and fires no events.
         */
        @Override public void start() { state = PREFETCHED; }
        @Override public void stop() { }
        @Override public void deallocate() { if (state > REALIZED) state = REALIZED; }
        @Override public void close() { state = CLOSED; }
        @Override public long setMediaTime(long us) { return 0; }
        @Override public long getMediaTime() { return 0; }
        @Override public int getState() { return state; }
        @Override public long getDuration() { return TIME_UNKNOWN; }
        @Override public String getContentType() { return type; }
        @Override public void setLoopCount(int count) { }
        @Override public void addPlayerListener(PlayerListener l) { }
        @Override public void removePlayerListener(PlayerListener l) { }
        @Override public javax.microedition.media.Control getControl(String c) { return null; }
        @Override public javax.microedition.media.Control[] getControls() {
            return new javax.microedition.media.Control[0];
        }
    }
}
