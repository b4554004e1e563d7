/*
 * Parses command-line options into static settings on Platform, Trilha and this class, finds the
 * game jar, then either hands it to the window or runs it headless. In headless mode it installs a
 * per-frame listener that polls watched values, replays a scripted key timeline, writes chosen
 * frames as PNG files and stops at a frame limit, then starts the game and parks the main thread.
 * iniciar loads the MIDlet through the game's class loader, loads a translation and registers a
 * shutdown hook that calls encerrar so the game can save. The shared midlet field lets iniciar
 * start the game at most once, and encerrar destroys it at most once.
 */
package gowb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.midlet.MIDlet;

/** Ponto de entrada: descobre o jogo, monta o loader e sobe a janela. */
public final class Main {
    private Main() {}

    /**
     * Any value other than "en" makes iniciar try to load a translation for it.
     */
    static String idioma = "pt-BR";
    /**
     * Set only by --fps, alongside the frame period it computes.
     */
    static boolean fpsFixo;
    /** Largura do jogo automatica, a menos que --largura diga outra. */
    static boolean larguraAuto = true;
    /** MIDlet do jogo, para poder salvar ao fechar. */
    static volatile MIDlet midlet;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        boolean headless = false;
        long framesLimite = 0, dumpEvery = 0;
        Set<Long> dumpAt = new HashSet<>();
        Path dumpDir = Path.of("frames");
        Path input = null;
        Path jogoManual = null;
        List<String> watch = new ArrayList<>();
        // Defaults built from the app directory; --save and --soundfont replace them because
        // options are parsed after this.
        Platform.saveDir = Localizador.appDir().resolve("save");
        Platform.soundfont = Localizador.appDir().resolve("sons")
                .resolve("GeneralUser-GS.sf2");
        // Each option that takes a value reads args[++i], so a trailing option with no value
        // throws ArrayIndexOutOfBoundsException. Unknown options go to Window.option, whose return
        // value is added to i as the count of extra arguments it consumed.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // A blank value is ignored, which leaves automatic discovery in place.
                case "--jogo" -> { String v = args[++i]; if (!v.isBlank()) jogoManual = Path.of(v); }
                case "--idioma" -> idioma = args[++i];
                case "--watch" -> watch.add(args[++i]);
                case "--headless" -> headless = true;
                case "--frames" -> framesLimite = Long.parseLong(args[++i]);
                case "--dump" -> dumpDir = Path.of(args[++i]);
                case "--dump-every" -> dumpEvery = Long.parseLong(args[++i]);
                case "--dump-at" -> {
                    // "10, 20,300" becomes frames 10, 20 and 300; each piece is trimmed before
                    // parsing.
                    for (String t : args[++i].split(",")) dumpAt.add(Long.parseLong(t.trim()));
                }
                case "--input" -> input = Path.of(args[++i]);
                case "--mute" -> Platform.audio = false;
                case "--largura" -> {
                    String v = args[++i];
                    // "auto" keeps the automatic width; any other value must parse as an int and
                    // also becomes the current width.
                    if (!v.equals("auto")) {
                        larguraAuto = false;
                        Platform.larguraJogo = Integer.parseInt(v);
                        Platform.width = Platform.larguraJogo;
                    }
                }
                case "--efeitos" -> Platform.efeitosRealcados = !args[++i].equals("original");
                case "--sem-musica-fases" -> Trilha.ligada = false;
                // Percent to the 0..127 MIDI range: 50 gives 50*127/100 = 63, 150 gives 190 which
                // is clamped to 127, and negatives clamp to 0.
                case "--volume-musica" -> Trilha.volume = Math.max(0,
                        Math.min(127, Integer.parseInt(args[++i]) * 127 / 100));
                case "--save" -> Platform.saveDir = Path.of(args[++i]);
                case "--frame-ms" -> Platform.frameMs = Integer.parseInt(args[++i]);
                case "--fps" -> {
                    // Frames per second to milliseconds per frame with integer division: 60 gives
                    // 16 and 30 gives 33. Above 1000 fps the result is 0, which is raised to 1; 0
                    // fps throws ArithmeticException.
                    Platform.frameMs = Math.max(1, 1000 / Integer.parseInt(args[++i]));
                    fpsFixo = true;
                }
                case "--soundfont" -> {
                    String v = args[++i];
                    // "nenhuma" means no external soundfont, so MidiPlayer keeps the default
                    // instruments.
                    Platform.soundfont = v.equals("nenhuma") ? null : Path.of(v);
                }
                default -> i += Window.option(args, i);
            }
        }

        // An explicit path wins over the search; the result can be null.
        GameJar jogo = jogoManual != null
                ? Localizador.abrir(jogoManual) : Localizador.encontrar();

        // In window mode the window handles everything from here, including a null jogo.
        if (!headless) {
            Window.run(jogo);
            return;
        }
        if (jogo == null) {
            System.err.println("jogo não encontrado: use --jogo arquivo.jar");
            System.exit(2);
        }

        // Audio off, a virtual clock and synchronous keys make a headless run repeat the same
        // frames for the same script.
        if (headless) {
            Platform.audio = false;
            Platform.virtualClock = true;    // tempo logico: quadros nao dependem de CPU
            Platform.syncKeys = true;
            // Each event is {frame, 1 for down or 0 for up, key code}.
            List<long[]> script = input == null ? List.of() : readScript(input);
            Files.createDirectories(dumpDir);
            // Copied into effectively final locals so the lambda below can capture them.
            long limite = framesLimite, every = dumpEvery;
            Path dd = dumpDir;
            var watcher = new Watch(watch);
            // Runs once per presented frame, in this order: watch polling, key events for this
            // frame, optional dump, then the frame-limit check.
            Platform.listener = (px, w, h, frame) -> {
                if (!watcher.isEmpty()) watcher.poll(frame);
                for (long[] ev : script) {
                    // The whole script is scanned every frame; events on the same frame fire in
                    // file order.
                    if (ev[0] == frame) Platform.key((int) ev[2], ev[1] == 1);
                }
                // With every = 100 this dumps frames 0, 100, 200 and so on, plus every frame in
                // dumpAt; names are zero-padded, so frame 42 becomes f00042.png.
                if ((every > 0 && frame % every == 0) || dumpAt.contains(frame)) {
                    dump(px, w, h, dd.resolve(String.format("f%05d.png", frame)));
                }
                // A limit of 0 means no limit.
                if (limite > 0 && frame >= limite) Platform.exit();
            };
        }

        // A null result means the game was started.
        String erro = iniciar(jogo);
        if (erro != null) {
            System.err.println(erro);
            System.exit(2);
        }
        // Joining the current thread never returns, so main stays blocked and the process ends
        // only when something calls exit.
        Thread.currentThread().join();
    }

    /** Protege contra dois gatilhos de fechamento acontecendo ao mesmo tempo. */
    private static final AtomicBoolean encerrado = new AtomicBoolean();

    /** Encerra o jogo chamando MIDlet.destroy(), dando chance de salvar em disco. */
    static void encerrar() {
        // Read the volatile field once so the null check and the call use the same instance.
        MIDlet m = midlet;
        // Nothing to do before a game exists. compareAndSet lets exactly one caller through when
        // the window and the shutdown hook close at the same time; later calls return.
        if (m == null || !encerrado.compareAndSet(false, true)) return;
        try {
            MIDlet.callDestroy(m);
        } catch (RuntimeException e) {
            System.out.println("[aviso] o jogo fechou antes de terminar de carregar: " + e);
        }
    }

    /** Cria o jogo e devolve uma explicacao curta em caso de falha. */
    static synchronized String iniciar(GameJar jogo) {
        // Because the method is synchronized, a second call after a successful start returns here
        // as success.
        if (midlet != null) return null; // ja rodando
        String problema = jogo.problema();
        if (problema != null) return problema;
        // An unknown jar hash only warns; the game is still started.
        if (!jogo.conhecido()) {
            System.out.println("[aviso] jar diferente do testado (sha256 "
                    + jogo.sha256 + "); tentando assim mesmo");
        }
        // Opens the synthesizer on a background thread so the first sound does not wait for it.
        if (Platform.audio) MidiPlayer.preparar();
        var loader = new GameLoader(jogo);
        // Published to Hooks before the translation loads and before the MIDlet class is loaded
        // through this loader.
        Hooks.loader = loader;
        if (!idioma.equals("en")) { // ingles e' o texto original
            try {
                // A translation is applied only when the text hash matches the tested texts;
                // otherwise the game stays in English.
                if (!jogo.sha256Textos().equals(GameJar.SHA256_TEXTOS)) {
                    System.out.println("[aviso] textos diferentes da versão testada: jogo fica em inglês");
                } else if (!Hooks.carregaTraducao(idioma)) {
                    System.out.println("[aviso] sem tradução para " + idioma);
                }
            } catch (IOException e) {
                System.out.println("[aviso] tradução com erro: " + e);
            }
        }
        try {
            String midletClass = jogo.midletClass();
            // Falls back to "GOWMIDlet" when the jar names no MIDlet class; the class needs an
            // accessible no-argument constructor.
            MIDlet app = (MIDlet) loader.loadClass(midletClass != null
                    ? midletClass : "GOWMIDlet")
                    .getDeclaredConstructor().newInstance();
            midlet = app;
            // Exit only pauses the game; destroy, which lets it save, goes through encerrar.
            Platform.onExit = () -> MIDlet.callPause(app);
            // Ao sair do processo, encerra o jogo para que ele salve.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // The flag is set before encerrar so other code can tell the process is shutting
                // down.
                Platform.desligando = true;
                encerrar();
            }, "salvar-ao-sair"));
            // startApp runs on the events executor, not on this thread. iniciar has already
            // returned null by then, so a failure there is printed and ends the run instead of
            // being reported to the caller.
            Platform.events.execute(() -> {
                try {
                    MIDlet.callStart(app);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Platform.exit();
                }
            });
            System.out.println("[jogo] " + jogo.path
                    + (jogo.conhecido() ? " (versão testada)" : ""));
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return "não foi possível iniciar o jogo: " + t;
        }
    }

    /** Linhas: "<quadro> down|up|tap <tecla>". #comentário e linhas vazias sao ignorados. */
    static List<long[]> readScript(Path path) throws IOException {
        // "120 tap 5" gives {120,1,5} and {123,0,5}. Text after # is stripped; a line with too few
        // fields throws ArrayIndexOutOfBoundsException and a bad number throws
        // NumberFormatException.
        List<long[]> out = new ArrayList<>();
        for (String linha : Files.readAllLines(path)) {
            String s = linha.replaceAll("#.*", "").trim();
            if (s.isEmpty()) continue;
            String[] p = s.split("\\s+");
            long frame = Long.parseLong(p[0]);
            int key = Integer.parseInt(p[2]);
            switch (p[1]) {
                case "down" -> out.add(new long[] {frame, 1, key});
                case "up" -> out.add(new long[] {frame, 0, key});
                case "tap" -> {
                    out.add(new long[] {frame, 1, key});
                    // A tap releases the key three frames after pressing it.
                    out.add(new long[] {frame + 3, 0, key});
                }
                default -> throw new IOException("ação desconhecida: " + s);
            }
        }
        return out;
    }

    /**
     * px holds packed RGB pixels row by row, w*h of them; the alpha byte is ignored by
     * TYPE_INT_RGB. A write error is printed and the run goes on.
     */
    static void dump(int[] px, int w, int h, Path out) {
        try {
            var img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            javax.imageio.ImageIO.write(img, "png", out.toFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
