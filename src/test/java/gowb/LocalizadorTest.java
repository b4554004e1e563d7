/*
 * Tests where Localizador looks for the game jar, with user.home pointed at a temp folder. It also
 * tests guardar, which copies a jar into the folder given by pastaJogo.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Onde o jogo é procurado, e a cópia que um .jar arrastado para a janela deixa em jogo/. */
class LocalizadorTest {
    @TempDir
    Path casa;

    @Test
    void procuraNasPastasDeCasaEPulaJarQueNaoServe() throws Exception {
        String antes = System.getProperty("user.home");
        // user.home is JVM-wide, so it is restored in finally and does not leak into other tests.
        System.setProperty("user.home", casa.toString());
        try {
            assertNull(Localizador.encontrar());
            Path downloads = Files.createDirectories(casa.resolve("Downloads"));
            // Both the broken jar and the one named gowb.jar are passed over, so abrir on
            // Downloads finds nothing until b.jar is added.
            Files.writeString(downloads.resolve("a-quebrado.jar"), "não é jar");
            Files.copy(Path.of(Filho.JOGO), downloads.resolve("gowb.jar"));
            assertNull(Localizador.abrir(downloads));   // gowb.jar é o programa, não o jogo
            Files.copy(Path.of(Filho.JOGO), downloads.resolve("b.jar"));
            Path roms = Files.createDirectories(casa.resolve("Emulation/roms/j2me"));
            Files.copy(Path.of(Filho.JOGO), roms.resolve("z.jar"));
            // With jars in both Downloads and Emulation/roms/j2me, encontrar returns the one in
            // the roms folder.
            assertEquals(roms.resolve("z.jar"), Localizador.encontrar().path);
            assertEquals(downloads.resolve("b.jar"), Localizador.abrir(downloads).path);
            assertNull(Localizador.abrir(casa.resolve("nada.jar")));
        } finally {
            System.setProperty("user.home", antes);
        }
    }

    @Test
    void guardarCopiaParaAPastaJogoQueVemPrimeiro() throws Exception {
        // This uses the real pastaJogo, not a temp folder, so finally deletes the copy and then
        // the folder, which is only removed if empty.
        Path destino = Localizador.pastaJogo().resolve("God of War Betrayal.jar");
        try {
            GameJar guardado = Localizador.guardar(Localizador.abrir(Path.of(Filho.JOGO)));
            assertEquals(destino, guardado.path);
            assertEquals(guardado.sha256, new GameJar(Path.of(Filho.JOGO)).sha256);
            assertEquals(destino, Localizador.encontrar().path);
            // Guarding a jar that already sits at the destination returns an equal GameJar without
            // copying it again.
            assertEquals(guardado, Localizador.guardar(guardado));   // já está lá: não copia
        } finally {
            Files.deleteIfExists(destino);
            Files.deleteIfExists(Localizador.pastaJogo());
        }
    }
}
