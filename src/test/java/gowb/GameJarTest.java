/*
 * Tests GameJar against small jars built on the fly in a temp folder. It checks which missing
 * entry is reported as the reason a jar is refused, and how the MIDlet class and icon are read
 * from the manifest attributes.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameJarTest {
    @TempDir
    Path pasta;

    /** Um .jar com o manifesto (chave, valor, ...) e as entradas dadas. */
    static Path jar(Path arquivo, String[] manifesto, Map<String, byte[]> entradas) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // manifesto holds alternating key and value pairs, so an odd length would read past its
        // end.
        for (int i = 0; i < manifesto.length; i += 2) mf.getMainAttributes().putValue(manifesto[i], manifesto[i + 1]);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(arquivo), mf)) {
            for (var e : entradas.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return arquivo;
    }

    /**
     * Every entry holds this one byte, so the text hash must equal sha256(X) whichever entry it
     * covers.
     */
    static final byte[] X = {1};

    @Test
    void versaoRecusadaDizOQueFalta() throws Exception {
        // A jar without GOWMIDlet.class is refused as not the game at all. Once that entry is
        // present but d.class is left out, the message becomes the unsupported-version one and
        // names d.class.
        GameJar outro = new GameJar(jar(pasta.resolve("o.jar"), new String[0], Map.of("a.class", X)));
        assertEquals("este .jar não é o God of War: Betrayal", outro.problema());
        GameJar semFonte = new GameJar(jar(pasta.resolve("s.jar"), new String[0],
                Map.of("GOWMIDlet.class", X, "a.class", X, "c.class", X, "RP10", X)));
        assertEquals("versão do God of War: Betrayal não suportada (falta d.class)", semFonte.problema());
        GameJar completo = new GameJar(jar(pasta.resolve("c.jar"), new String[0],
                Map.of("GOWMIDlet.class", X, "a.class", X, "c.class", X, "d.class", X, "RP10", X)));
        // With all five entries there is no problem, yet conhecido() is still false for this
        // content.
        assertNull(completo.problema());
        assertFalse(completo.conhecido());
        assertEquals(GameJar.sha256(X), completo.sha256Textos());
    }

    @Test
    void classeEIconeDoManifesto() throws Exception {
        byte[] icone = {9, 9}, outro = {7};
        // The MIDlet-1 value is split on commas and trimmed. The third field becomes the class,
        // and the second field, without its leading slash, becomes the icon entry img/i.png.
        GameJar j = new GameJar(jar(pasta.resolve("m.jar"), new String[] {"MIDlet-1", "Jogo, /img/i.png , Principal"},
                Map.of("img/i.png", icone, "o.png", outro)));
        assertEquals("Principal", j.midletClass());
        assertArrayEquals(icone, j.icone());
        // A MIDlet-Icon attribute wins over the icon given in MIDlet-1.
        GameJar comIcone = new GameJar(jar(pasta.resolve("n.jar"),
                new String[] {"MIDlet-1", "Jogo, /img/i.png, Principal", "MIDlet-Icon", "/o.png"},
                Map.of("img/i.png", icone, "o.png", outro)));
        assertArrayEquals(outro, comIcone.icone());
        // A MIDlet-1 value holding only a name yields null for both class and icon instead of
        // failing.
        GameJar sem = new GameJar(jar(pasta.resolve("v.jar"), new String[] {"MIDlet-1", "Jogo"}, Map.of()));
        assertNull(sem.midletClass());
        assertNull(sem.icone());
    }
}
