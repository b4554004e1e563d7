/*
 * Reads a game jar fully into memory once, hashes the whole file, and stores every non-directory
 * entry's bytes by name along with the main manifest attributes. The other methods only query that
 * stored state. midletClass and icone parse the MIDlet-1 and MIDlet-Icon attributes. problema
 * checks that required entries exist, and conhecido and sha256Textos compare SHA-256 hashes
 * against fixed constants.
 */
package gowb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/** O .jar do jogo, aberto na memória. */
final class GameJar {
    final Path path;
    final Map<String, byte[]> entries = new HashMap<>();
    final Attributes manifest;
    final String sha256;

    GameJar(Path path) throws IOException {
        this.path = path;
        byte[] bytes = Files.readAllBytes(path);
        this.sha256 = sha256(bytes);
        Manifest mf;
        try (JarInputStream jin = new JarInputStream(new ByteArrayInputStream(bytes))) {
            // JarInputStream only recognises the manifest when it sits at the start of the
            // archive; otherwise getManifest returns null and the manifest shows up as an ordinary
            // entry.
            mf = jin.getManifest();
            ZipEntry e;
            while ((e = jin.getNextEntry()) != null) {
                // If an entry name repeats, the later bytes replace the earlier ones.
                if (!e.isDirectory()) entries.put(e.getName(), jin.readAllBytes());
            }
        }
        // Without a manifest an empty Attributes is used, so lookups return null instead of
        // failing.
        manifest = mf != null ? mf.getMainAttributes() : new Attributes();
    }

    /** MIDlet-1 = nome, ícone, classe. */
    String midletClass() {
        String m1 = manifest.getValue("MIDlet-1");
        if (m1 == null) return null;
        String[] p = m1.split(",");
        // "Name, /icon.png, Main" yields "Main"; with fewer than three comma fields the result is
        // null.
        return p.length >= 3 ? p[2].trim() : null;
    }

    /**
     * Bytes do ícone do MIDlet (MIDlet-Icon ou, na falta dele, o segundo campo
     * de MIDlet-1), ou null se não houver.
     */
    byte[] icone() {
        Attributes mf = manifest;
        byte[] bytes = entries.get("META-INF/MANIFEST.MF");
        // When neither attribute was found but the manifest bytes ended up as a plain entry, those
        // bytes are parsed instead.
        if (mf.getValue("MIDlet-Icon") == null && mf.getValue("MIDlet-1") == null
                && bytes != null) {
            try {
                mf = new Manifest(new ByteArrayInputStream(bytes)).getMainAttributes();
            } catch (IOException e) {
                return null;
            }
        }
        String ref = mf.getValue("MIDlet-Icon");
        if (ref == null || ref.isBlank()) {
            String m1 = mf.getValue("MIDlet-1");
            String[] p = m1 == null ? new String[0] : m1.split(",");
            ref = p.length >= 2 ? p[1] : null;
        }
        if (ref == null) return null;
        ref = ref.trim();
        while (ref.startsWith("/")) ref = ref.substring(1);
        return ref.isEmpty() ? null : entries.get(ref);
    }

    /** Null se servir; senão o motivo. */
    String problema() {
        // Checks run in order, and the first missing entry decides the message.
        if (!entries.containsKey("GOWMIDlet.class")) {
            return "este .jar não é o God of War: Betrayal";
        }
        for (String req : new String[]
                {"a.class", "c.class", "d.class", "RP10"}) {
            if (!entries.containsKey(req)) {
                return "versão do God of War: Betrayal não suportada (falta " + req + ")";
            }
        }
        return null;
    }

    static final String SHA256_CONHECIDO =
            "dce20b0b40e00f151f38f73ac788ac04174807add1974b398379fdbd19265366";

    boolean conhecido() {
        return SHA256_CONHECIDO.equals(sha256);
    }

    /** SHA-256 conhecido dos textos (RP10) do .jar. */
    static final String SHA256_TEXTOS =
            "2a91aa1ef94bb1e8adb4b4b3f86c0d15dbc656891d31ebc412566dc8bfc6e84c";

    String sha256Textos() {
        byte[] rp = entries.get("RP10");
        // Without that entry the empty string is returned, which never equals the expected hash.
        return rp == null ? "" : sha256(rp);
    }

    static String sha256(byte[] b) {
        try {
            // Yields 64 lowercase hex characters; checked digest errors are rethrown unchecked.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
