/*
 * Runs gowb.Main headless in child processes with the game jar at Filho.JOGO. It checks the frame
 * dumps, scripted keys, watched fields, a save carried into the next run, and the width, speed and
 * language options. It also checks exit code 2 when no usable game is found.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rodada --headless pelo Main, com o substituto do jogo. */
class SemJanelaTest {
    @TempDir
    Path casa;

    /**
     * Game background colour, compared with the alpha byte masked off.
     */
    private static final int FUNDO = 0x401010;

    @Test
    void gravaQuadrosSegueORoteiroEOSaveVoltaNaProximaRodada() throws Exception {
        // Taps key -6 at 10 and key -5, FIRE in Canvas.getGameAction, at 30.
        Files.writeString(casa.resolve("roteiro.txt"), "# começa e atira\n10 tap -6\n30 tap -5\n");
        // Over 60 frames, --dump-every 20 plus --dump-at 45 give exactly frames 20, 40, 45 and 60,
        // checked by file name and by a count of four files.
        var r = Filho.roda(casa, "--headless", "--jogo", Filho.JOGO, "--save", "save", "--frames", "60",
                "--dump", "quadros", "--dump-every", "20", "--dump-at", "45", "--input", "roteiro.txt",
                "--watch", "a.p", "--watch", "a.pontos");
        assertEquals(0, r.codigo(), r.texto());
        // Watched fields show up in the output as lines of the form quadro N: name = value.
        assertTrue(r.texto().contains("quadro 1: p = 0"), r.texto());
        assertTrue(r.texto().contains("quadro 14: p = 100"), r.texto());
        for (String f : new String[] {"f00020", "f00040", "f00045", "f00060"}) {
            BufferedImage img = ImageIO.read(casa.resolve("quadros").resolve(f + ".png").toFile());
            assertEquals(240, img.getWidth());
            assertEquals(320, img.getHeight());
        }
        assertEquals(4, Files.list(casa.resolve("quadros")).count());
        int pontos = ultimo(r.texto(), "pontos");
        assertTrue(pontos >= 11, r.texto());   // um segundo jogando e um tiro

        // Same save folder as the first run, so the first quadro must show the last pontos value
        // printed there.
        var volta = Filho.roda(casa, "--headless", "--jogo", Filho.JOGO, "--save", "save", "--frames", "2",
                "--dump", "quadros", "--watch", "a.pontos");
        assertTrue(volta.texto().contains("quadro 1: pontos = " + pontos), volta.texto());
    }

    @Test
    void larguraVelocidadeEIdiomaChegamAoJogo() throws Exception {
        var padrao = Filho.roda(casa, "--headless", "--jogo", Filho.JOGO, "--save", "save", "--frames", "60",
                "--dump", "padrao", "--dump-at", "3", "--watch", "a.segundos", "--watch", "a.som");
        var outra = Filho.roda(casa, "--headless", "--jogo", Filho.JOGO, "--save", "save", "--frames", "60",
                "--dump", "outra", "--dump-at", "3", "--watch", "a.segundos", "--watch", "a.som",
                "--largura", "320", "--fps", "50", "--idioma", "en");
        BufferedImage estreita = ImageIO.read(casa.resolve("padrao/f00003.png").toFile());
        BufferedImage larga = ImageIO.read(casa.resolve("outra/f00003.png").toFile());
        assertEquals(240, estreita.getWidth());
        // Columns 239 and 319 are the right edges, so the background must fill the whole chosen
        // width.
        assertEquals(FUNDO, estreita.getRGB(239, 300) & 0xFFFFFF);
        assertEquals(320, larga.getWidth());
        assertEquals(FUNDO, larga.getRGB(319, 300) & 0xFFFFFF);
        // 40 ms por quadro: um segundo de jogo a cada 25 quadros; a 50 fps, a cada 50.
        assertTrue(padrao.texto().contains("quadro 26: segundos = 1"), padrao.texto());
        assertTrue(outra.texto().contains("quadro 51: segundos = 1"), outra.texto());
        // Without --idioma the game shows SOUND LIGADO; with en it shows SOUND ON.
        assertTrue(padrao.texto().contains("som = SOUND LIGADO"), padrao.texto());
        assertTrue(outra.texto().contains("som = SOUND ON"), outra.texto());
    }

    @Test
    void semJogoOuComJarRecusadoSaiComCodigo2() throws Exception {
        Path vazia = Files.createDirectory(casa.resolve("vazia"));
        var nada = Filho.roda(casa, "--headless", "--jogo", vazia.toString());
        // Both cases end with exit code 2 and the reason in the output.
        assertEquals(2, nada.codigo());
        assertTrue(nada.texto().contains("jogo não encontrado"), nada.texto());

        var semMidlet = Filho.roda(casa, "--headless", "--jogo", semEntrada("GOWMIDlet.class").toString());
        assertEquals(2, semMidlet.codigo());
        assertTrue(semMidlet.texto().contains("este .jar não é o God of War: Betrayal"), semMidlet.texto());
        // The refused jar produces no [jogo] line at all.
        assertFalse(semMidlet.texto().contains("[jogo]"), semMidlet.texto());
    }

    /** Cópia do substituto sem a entrada dada. */
    private Path semEntrada(String nome) throws Exception {
        Path saida = casa.resolve("sem-" + nome + ".jar");
        try (JarFile jar = new JarFile(Filho.JOGO);
                JarOutputStream out = new JarOutputStream(Files.newOutputStream(saida), jar.getManifest())) {
            for (var e : java.util.Collections.list(jar.entries())) {
                // META-INF entries are skipped because JarOutputStream already writes the manifest
                // it was given, and copying them would add a duplicate entry.
                if (e.getName().equals(nome) || e.getName().startsWith("META-INF/")) continue;
                out.putNextEntry(new ZipEntry(e.getName()));
                jar.getInputStream(e).transferTo(out);
            }
        }
        return saida;
    }

    private static int ultimo(String texto, String campo) {
        // Keeps the last match, or -1 if the field never appears; for example, pontos = 5 then
        // pontos = 12 gives 12.
        Matcher m = Pattern.compile(campo + " = (\\d+)").matcher(texto);
        int v = -1;
        while (m.find()) v = Integer.parseInt(m.group(1));
        return v;
    }
}
