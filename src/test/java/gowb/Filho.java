package gowb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Roda gowb.Main num processo filho, como o usuário roda, com a pasta pessoal dada. */
final class Filho {
    private Filho() {
    }

    /** O substituto do jogo que o build monta. */
    static final String JOGO = Path.of("target", "jogo-substituto.jar").toAbsolutePath().toString();

    record Saida(int codigo, String texto) {
    }

    static ProcessBuilder processo(Path casa, String... args) {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.desktop/com.sun.media.sound=ALL-UNNAMED",
                "-Duser.home=" + casa, "-cp", System.getProperty("java.class.path"), "gowb.Main"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(casa.toFile()).redirectErrorStream(true);
        pb.environment().put("HOME", casa.toString());
        return pb;
    }

    /** Roda até o fim (no máximo um minuto). */
    static Saida roda(Path casa, String... args) throws Exception {
        Process p = processo(casa, args).start();
        String texto = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), texto);
        return new Saida(p.exitValue(), texto);
    }
}
