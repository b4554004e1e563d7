/*
 * Loads the game jar at Filho.JOGO through GameLoader once for the class. It then calls methods t
 * and e, declared on c, reflectively on a new instance of a. This checks translated text lookup by
 * id and accents drawn over the base letter.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Os hooks do Patcher no substituto do jogo carregado pelo GameLoader: textos e acentos. */
class HooksTest {
    @TempDir
    static Path save;

    static Object jogo;
    static Class<?> motor;

    @BeforeAll
    static void carrega() throws Exception {
        // Platform.saveDir and Hooks.loader are static, so they are set before any game class is
        // instantiated and stay shared by every test here.
        Platform.saveDir = save;
        GameLoader loader = new GameLoader(new GameJar(Path.of(Filho.JOGO)));
        Hooks.loader = loader;
        jogo = loader.loadClass("a").getConstructor().newInstance();
        motor = loader.loadClass("c");
    }

    private static Object chama(String nome, Class<?>[] tipos, Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on c itself, and setAccessible lets
        // private ones be invoked on the instance of a.
        Method m = motor.getDeclaredMethod(nome, tipos);
        m.setAccessible(true);
        return m.invoke(jogo, args);
    }

    private static String texto(int id) throws Exception {
        return (String) chama("t", new Class<?>[] {int.class}, id);
    }

    @Test
    void traducaoPorIdNaFrenteDaTabelaDoJogo() throws Exception {
        // Before any translation is loaded the game's own text comes back. Loading an unknown name
        // returns false, while loading teste replaces ids 3 and 7 and leaves id 1 untouched.
        assertEquals("Welcome to the café", texto(3));
        assertFalse(Hooks.carregaTraducao("nenhuma"));
        assertTrue(Hooks.carregaTraducao("teste"));
        assertEquals("Bem-vindo ao café", texto(3));
        assertEquals("A|B\nC\\", texto(7));
        assertEquals("PRESS ENTER", texto(1));   // sem tradução (tipo 1): o texto do jogo
    }

    /** Pixels que mudam entre escrever a letra sem e com acento, como "x,y=cor". */
    private static List<String> acento(char base, char acentuada) throws Exception {
        // Draws the plain letter, then the accented one, each on a fresh 30x40 black image at
        // (10,10). It lists every pixel that differs as x,y=hex ARGB taken from the accented
        // image.
        int[][] telas = new int[2][];
        for (int i = 0; i < 2; i++) {
            Image img = Image.createImage(30, 40);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 30, 40);
            chama("e", new Class<?>[] {Graphics.class, char[].class, int.class, int.class, int.class, int.class,
                int.class}, g, new char[] {i == 0 ? base : acentuada}, 0, 1, 10, 10, 0);
            telas[i] = new int[30 * 40];
            img.getRGB(telas[i], 0, 30, 0, 0, 30, 40);
        }
        List<String> diferentes = new ArrayList<>();
        for (int p = 0; p < telas[0].length; p++) {
            // p % 30 and p / 30 turn the row-major index back into x and y; for example, index 224
            // is 14,7.
            if (telas[0][p] != telas[1][p]) diferentes.add(p % 30 + "," + p / 30 + "=" + Integer.toHexString(telas[1][p]));
        }
        return diferentes;
    }

    @Test
    void acentosDesenhadosSobreALetraBaseDaFonteDoJogo() throws Exception {
        // Glifo 8x10 em (10,10): o agudo fica duas e três linhas acima, a cedilha logo abaixo, na cor
        // mais clara do glifo.
        assertEquals(List.of("14,7=ffffffff", "15,7=ffffffff", "13,8=ffffffff", "14,8=ffffffff"), acento('e', 'é'));
        assertEquals(List.of("13,20=ffffffff", "14,21=ffffffff", "12,22=ffffffff", "13,22=ffffffff"), acento('c', 'ç'));
        // Drawing the same letter twice must give identical pixels, so the comparison itself
        // reports no spurious differences.
        assertEquals(List.of(), acento('k', 'k'));
    }
}
