/*
 * Tests Main.readScript on a key script with comments and blank lines, and a tap expanding to a
 * press and a release.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path pasta;

    @Test
    void roteiroDeTeclas() throws Exception {
        Path s = Files.writeString(pasta.resolve("s.txt"), "# menu\n\n120 tap 5 # pula\n 20  down -1\n25 up -1\n");
        List<long[]> ev = Main.readScript(s);
        assertEquals(4, ev.size());
        assertArrayEquals(new long[] {120, 1, 5}, ev.get(0));
        // Each event is {time, 1 for down or 0 for up, key}. A tap at 120 adds the release at 123
        // with the same key.
        assertArrayEquals(new long[] {123, 0, 5}, ev.get(1));
        assertArrayEquals(new long[] {20, 1, -1}, ev.get(2));
        assertArrayEquals(new long[] {25, 0, -1}, ev.get(3));
        // An unknown verb makes readScript throw IOException.
        Files.writeString(s, "3 salta 5\n");
        assertThrows(IOException.class, () -> Main.readScript(s));
    }
}
