package gowb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Onde procurar o .jar do jogo, e onde guardar a cópia dele. */
final class Localizador {
    private Localizador() {
    }

    /** Pasta onde mora o gowb.jar. */
    static Path appDir() {
        try {
            Path jar = Path.of(Main.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // From a class directory this is the directory itself, and from a jar it is the jar's
            // folder. Any failure falls back to the working directory.
            return Files.isDirectory(jar) ? jar : jar.getParent();
        } catch (Exception e) {
            return Path.of("").toAbsolutePath();
        }
    }

    static Path pastaJogo() {
        return appDir().resolve("jogo");
    }

    /** O primeiro .jar válido achado. Null se não houver nenhum. */
    static GameJar encontrar() {
        String home = System.getProperty("user.home");
        // The search order is jogo/, then the app folder, then home subfolders. The first jar that
        // passes problema wins.
        List<Path> pastas = new ArrayList<>(List.of(pastaJogo(), appDir()));
        for (String[] rel : new String[][] {
                {"Emulation", "roms", "j2me"}, {"Downloads"}, {"Desktop"},
                {"Área de Trabalho"}}) {
            try {
                // A folder name that this file system cannot represent is skipped.
                pastas.add(Path.of(home, rel));
            } catch (InvalidPathException ignorado) {
            }
        }
        for (Path pasta : pastas) {
            for (Path jar : jars(pasta)) {
                GameJar gj = abrir(jar);
                if (gj != null && gj.problema() == null) return gj;
            }
        }
        return null;
    }

    private static List<Path> jars(Path dir) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (var s = Files.list(dir)) {
            // gowb.jar is skipped, and names are sorted so the choice is repeatable.
            s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .filter(p -> !p.getFileName().toString().equals("gowb.jar"))
                    .sorted()
                    .forEach(out::add);
        } catch (IOException ignorado) {
        }
        return out;
    }

    /** O .jar de um caminho (pasta: o primeiro .jar válido dentro dela). */
    static GameJar abrir(Path p) {
        if (Files.isDirectory(p)) {
            for (Path jar : jars(p)) {
                GameJar g = abrir(jar);
                if (g != null && g.problema() == null) return g;
            }
            return null;
        }
        try {
            if (Files.size(p) > 16 << 20) return null; // acima de 16 MiB é ignorado
            return new GameJar(p);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Guarda uma cópia na pasta {@code jogo/} e devolve o jar de lá. */
    static GameJar guardar(GameJar fonte) throws IOException {
        Path destino = pastaJogo().resolve("God of War Betrayal.jar");
        // The stored copy itself is returned as is, so it is never copied over itself.
        if (fonte.path.toAbsolutePath().equals(destino.toAbsolutePath())) {
            return fonte;
        }
        Files.createDirectories(pastaJogo());
        Files.copy(fonte.path, destino, StandardCopyOption.REPLACE_EXISTING);
        // The jar is reopened from the copy, so its path points into jogo/.
        return new GameJar(destino);
    }
}
