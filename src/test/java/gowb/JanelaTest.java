/*
 * Runs gowb.Main windowed in a child process whose home is a temp folder. A daemon thread copies
 * the child's merged output into a shared buffer, and espera polls that buffer for log lines
 * before each step. Keys are sent with xdotool to the focused window. Results are checked with
 * screen captures of the 720x960 area at the origin, then through the save and raw sound files
 * left in the home. GOWB_TEST_WINDOW is set to 0,0, the corner those captures read.
 */
package gowb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A rodada em janela pelo Main, num processo filho. Precisa de uma tela (xvfb-run) e do xdotool; o
 * stubs/asoundrc faz as vezes da placa de som.
 */
class JanelaTest {
    @TempDir
    Path casa;

    private Process processo;
    /**
     * StringBuffer is synchronized, so the reader thread can append while the test thread searches
     * and clears it.
     */
    private final StringBuffer saida = new StringBuffer();

    @AfterEach
    void fecha() {
        // Kills a child still running when a test ends or fails early.
        if (processo != null) processo.destroyForcibly();
    }

    private void abre(String... args) throws Exception {
        // Copied into the home before start, since the child's HOME and user.home point there.
        Files.copy(Path.of("stubs", "asoundrc"), casa.resolve(".asoundrc"), StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder pb = Filho.processo(casa, args);
        pb.environment().put("GOWB_TEST_WINDOW", "0,0");
        pb.environment().put("GOWB_AUDIO_LOG", "1");
        processo = pb.start();
        Thread leitor = new Thread(() -> {
            try (var in = processo.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) saida.append(new String(b, 0, n, UTF_8));
            } catch (Exception e) {
                // o processo acabou
            }
        });
        // Daemon, so a reader still blocked on the child's output cannot keep the test JVM alive.
        leitor.setDaemon(true);
        leitor.start();
        espera("[tela] janela");
    }

    private void espera(String trecho) throws InterruptedException {
        // Polls every 100 ms for up to 300 tries, about 30 seconds, then fails and shows the
        // output so far.
        for (int i = 0; i < 300 && saida.indexOf(trecho) < 0; i++) Thread.sleep(100);
        if (saida.indexOf(trecho) < 0) fail("sem \"" + trecho + "\" em:\n" + saida);
    }

    private static void xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // inheritIO sends xdotool's own messages to the test output, and a nonzero exit fails the
        // test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Segura a tecla por um instante, como uma pessoa. */
    private static void tecla(String nome) throws Exception {
        xdotool("keydown", nome);
        Thread.sleep(300);
        xdotool("keyup", nome);
    }

    /** Quantos pixels da janela (no canto 0,0) estão perto da cor dada. */
    private static int pixels(int cor) throws Exception {
        BufferedImage tela = new Robot().createScreenCapture(new Rectangle(0, 0, 720, 960));
        int n = 0;
        for (int y = 0; y < tela.getHeight(); y++) {
            for (int x = 0; x < tela.getWidth(); x++) {
                int p = tela.getRGB(x, y), d = 0;
                // Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and
                // 16), ignoring alpha. For example, 0x421111 against 0x401010 gives 1+1+2=4, which
                // is under 24, so that pixel counts.
                for (int s = 0; s < 24; s += 8) d += Math.abs((p >> s & 255) - (cor >> s & 255));
                if (d < 24) n++;
            }
        }
        return n;
    }

    @Test
    void oJogoRodaNaJanelaComTeclasSomTrilhaESaveAoFechar() throws Exception {
        abre("--windowed", "--jogo", Filho.JOGO, "--save", "save");
        assertTrue(saida.indexOf("[tela] ícone da janela: o do .jar do jogo") >= 0, saida.toString());
        espera("[audio] sintetizador pronto");
        Thread.sleep(500);
        // More than 100,000 of the 691,200 captured pixels must be near the game's background
        // colour.
        assertTrue(pixels(0x401010) > 100_000, "o fundo do jogo não está na janela");
        // The --sync flags make xdotool wait until the window exists and has focus before any key
        // is sent.
        xdotool("search", "--sync", "--name", "God of War", "windowfocus", "--sync");
        tecla("Return");
        espera("[trilha] tema das fases pronto");
        tecla("x");
        espera("#0 start");
        Thread.sleep(500);
        // destroy asks for a normal termination rather than a forced kill, and the save file
        // checked next must exist afterwards.
        processo.destroy();
        assertTrue(processo.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.size(casa.resolve("save/pontos.rms")) > 0);
        byte[] som = Files.readAllBytes(casa.resolve("som.raw"));
        int tocado = 0;
        // Counts nonzero bytes; more than 1000 shows that som.raw received sound, not only
        // silence.
        for (byte b : som) if (b != 0) tocado++;
        assertTrue(tocado > 1000, "som.raw em silêncio");
    }

    @Test
    void semJogoAJanelaMostraAMensagemEOMotivoDaRecusa() throws Exception {
        // An empty folder as --jogo gives no game. The message title colour must appear, and the
        // red reason colour must not.
        Path vazia = Files.createDirectory(casa.resolve("vazia"));
        abre("--windowed", "--jogo", vazia.toString());
        Thread.sleep(1000);
        assertTrue(pixels(0xE05010) > 500, "sem o título da mensagem");
        assertEquals(0, pixels(0xFF7070), "erro sem motivo");
        processo.destroy();
        processo.waitFor(30, TimeUnit.SECONDS);

        Path recusado = Files.writeString(casa.resolve("outro.jar"), "não é jar");
        // Clears the first run's output so that espera in the second abre cannot match the earlier
        // [tela] janela line.
        saida.setLength(0);
        abre("--windowed", "--jogo", recusado.toString());
        Thread.sleep(1000);
        assertTrue(pixels(0xFF7070) > 50, "sem o motivo da recusa");
    }
}
