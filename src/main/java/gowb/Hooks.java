package gowb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;

/** Os métodos injetados no jogo, vistos do lado do jogo. */
public final class Hooks {
    private Hooks() {
    }

    /** Loader do jogo em execução. */
    static GameLoader loader;

    /** Recurso do .jar do jogo primeiro; senão o que a classe dada achar. */
    public static InputStream resource(Class<?> cls, String name) {
        // The game jar wins. With no loader set, this goes straight to the class's own lookup.
        InputStream s = loader != null ? loader.resource(name) : null;
        return s != null ? s : cls.getResourceAsStream(name);
    }

    /** Textos traduzidos, por id. */
    private static volatile Map<Integer, String> traducao;

    static boolean carregaTraducao(String nome) throws IOException {
        var in = Hooks.class.getResourceAsStream("/traducao/" + nome + ".txt");
        if (in == null) return false;
        Map<Integer, String> m = new HashMap<>();
        try (var r = new BufferedReader(new InputStreamReader(
                in, StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (l.isBlank() || l.startsWith("#")) continue;
                // Lines are kind|id|text, split into at most three fields so the text may contain
                // |. Only kind 0 is kept, and a non-numeric id throws.
                String[] p = l.split("\\|", 3);
                if (p.length >= 3 && p[0].equals("0")) {
                    m.put(Integer.parseInt(p[1]), desescapa(p[2]));
                }
            }
        }
        // The map is filled completely before it is published through the volatile field, so
        // readers never see it half built.
        traducao = m;
        return true;
    }

    /** No arquivo, \ é escape: \n quebra a linha, \x vira x, \ no fim fica. */
    private static String desescapa(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: "a\nb" becomes two lines, "\|" becomes "|", and a lone final backslash is
            // kept.
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                sb.append(d == 'n' ? '\n' : d);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Tradução do id, ou null. */
    public static String texto(int id) {
        Map<Integer, String> m = traducao;
        return m == null ? null : m.get(id);
    }

    /**
     * Devolve a letra base do caractere para a fonte do jogo e guarda o
     * acentuado; {@link #desenhaGlifo} desenha o acento depois.
     */
    private static char acentoPendente;

    public static char glifo(char c) {
        char base = Acentos.base(c);
        // Zero means no mark is pending. The next desenhaGlifo consumes it, so glifo must run just
        // before it.
        acentoPendente = base != c ? c : 0;
        return base;
    }

    /** Método de desenho de glifo (Graphics, int, int, int) por classe. */
    private static final Map<Class<?>, MethodHandle>
            DESENHO = new HashMap<>();
    private static Field estado;

    /** Estado do jogo (a.p). <0 se não deu pra ler. */
    static int estado() {
        try {
            if (estado == null) {
                if (loader == null) return -1;
                // a.p is found once and cached. If it is missing, every call searches again and
                // returns -1.
                for (Field f : loader.loadClass("a").getDeclaredFields()) {
                    if (f.getName().equals("p") && f.getType() == int.class
                            && Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        estado = f;
                    }
                }
                if (estado == null) return -1;
            }
            return estado.getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Desenha o glifo e, se veio letra acentuada e algo foi de fato
     * desenhado, o acento por cima.
     */
    public static void desenhaGlifo(Object fonte, Graphics g, int c, int x, int y) {
        char ac = acentoPendente;
        // The pending mark is cleared before drawing, so it never lands on a later glyph, even if
        // drawing throws.
        acentoPendente = 0;
        int marca = UltimoBlit.contador;
        try {
            desenho(fonte.getClass()).invoke(fonte, g, c, x, y);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        // A changed blit counter means the glyph drew something. Otherwise UltimoBlit would still
        // describe an older glyph.
        if (ac != 0 && UltimoBlit.contador != marca) Acentos.desenha(g, ac);
    }

    private static synchronized MethodHandle desenho(Class<?> cls)
            throws ReflectiveOperationException {
        MethodHandle h = DESENHO.get(cls);
        if (h != null) return h;
        Class<?>[] args = {Graphics.class,
            int.class, int.class, int.class};
        // The first public void (Graphics,int,int,int) method found is used, and it is cached per
        // class.
        for (Method m : cls.getMethods()) {
            if (m.getReturnType() == void.class
                    && Arrays.equals(m.getParameterTypes(), args)) {
                h = MethodHandles.publicLookup().unreflect(m);
                DESENHO.put(cls, h);
                return h;
            }
        }
        throw new NoSuchMethodException(cls + ".(Graphics,int,int,int)");
    }

}
