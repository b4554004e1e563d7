/*
 * Draws accent marks pixel by pixel over a plain letter that was just blitted. base maps an
 * accented character to its plain letter. desenha reads the screen rectangle and source position
 * of the latest blit from UltimoBlit and picks a colour taken from that glyph's own pixels. It
 * then draws the mark chosen for the character and restores the previous colour. It must run right
 * after the glyph's blit, because UltimoBlit only describes the latest one.
 */
package gowb;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acentos desenhados à mão, pixel a pixel, sobre a letra base que a fonte
 * bitmap do jogo acabou de desenhar.
 */
final class Acentos {
    private Acentos() {
    }

    /**
     * COM, SEM and TIPO are parallel: index i gives the accented character, its plain letter and
     * its mark kind, so all three must keep the same length and order; e.g. 'ç' is index 12,
     * giving 'c' and ','.
     */
    private static final String COM = "áàâãéêíóôõúüçÁÀÂÃÉÊÍÓÔÕÚÜÇ";
    private static final String SEM = "aaaaeeiooouucAAAAEEIOOOUUC";
    private static final String TIPO = "´`^~´^´´^~´:,´`^~´^´´^~´:,";

    /** Letra base de um caractere acentuado (o próprio, se não for acentuado). */
    static char base(char c) {
        // indexOf gives -1 for characters not in COM, so they come back unchanged.
        int i = COM.indexOf(c);
        return i < 0 ? c : SEM.charAt(i);
    }

    /** Cor já calculada por imagem e posição do glifo nela. */
    private static final Map<Image, Map<Long, Integer>> CORES = new HashMap<>();

    /**
     * Cor do acento: o pixel opaco mais claro das duas primeiras linhas com
     * pixels opacos do último glifo desenhado (branco se não houver nenhum).
     */
    private static int cor() {
        Image src = UltimoBlit.src;
        // The origin is clamped to zero and the size clipped to the image, so a glyph hanging off
        // the edge leaves w or h at zero or below and falls back to white.
        int x = Math.max(UltimoBlit.sx, 0), y = Math.max(UltimoBlit.sy, 0);
        int w = Math.min(UltimoBlit.w, src.getWidth() - x);
        int h = Math.min(UltimoBlit.h, src.getHeight() - y);
        // x goes in the high 32 bits and y in the low ones. y is non-negative after the clamp, so
        // it cannot sign-extend into x's half.
        long chave = ((long) x << 32) | y;
        // computeIfAbsent creates the inner map here, which lets the later CORES.get(src).put rely
        // on it existing.
        Integer c = CORES.computeIfAbsent(src, s -> new HashMap<>())
                .get(chave);
        if (c != null) return c;
        int melhor = 0xFFFFFF;
        if (w > 0 && h > 0) {
            int[] pixels = new int[w * h];
            src.getRGB(pixels, 0, w, x, y, w, h);
            int linhas = 0;
            int maisClara = -1;
            for (int j = 0; j < h && linhas < 2; j++) {
                boolean opaco = false;
                for (int i = 0; i < w; i++) {
                    int p = pixels[j * w + i];
                    // Pixels with alpha below 128 count as transparent.
                    if (p >>> 24 < 128) continue;
                    opaco = true;
                    // Brightness is the plain RGB sum, 0 to 765. Since maisClara starts at -1,
                    // even a black opaque pixel is taken. Given gray 0x808080 (sum 384) and yellow
                    // 0xFFFF00 (sum 510), yellow wins.
                    int brilho = ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255);
                    if (brilho > maisClara) {
                        maisClara = brilho;
                        melhor = p & 0xFFFFFF;
                    }
                }
                if (opaco) linhas++;
            }
        }
        CORES.get(src).put(chave, melhor);
        return melhor;
    }

    static void desenha(Graphics g, char original) {
        int i = COM.indexOf(original);
        if (i < 0) return;
        int topo = UltimoBlit.y, baixo = UltimoBlit.y + UltimoBlit.h;
        // Centre rounded down: width 7 gives x+3, width 6 gives x+2.
        int cx = UltimoBlit.x + (UltimoBlit.w - 1) / 2;
        int cor = g.getColor();
        g.setColor(cor());
        // Marks above the letter sit two and three rows above its top. The default case, reached
        // only by ',', draws a cedilla starting on the row just below the glyph.
        switch (TIPO.charAt(i)) {
            case '´' -> {
                px(g, cx, topo - 2);
                px(g, cx + 1, topo - 2);
                px(g, cx + 1, topo - 3);
                px(g, cx + 2, topo - 3);
            }
            case '`' -> {
                px(g, cx, topo - 2);
                px(g, cx - 1, topo - 2);
                px(g, cx - 1, topo - 3);
                px(g, cx - 2, topo - 3);
            }
            case '^' -> {
                px(g, cx - 2, topo - 2);
                px(g, cx - 1, topo - 3);
                px(g, cx, topo - 3);
                px(g, cx + 1, topo - 2);
            }
            case '~' -> {
                px(g, cx - 2, topo - 2);
                px(g, cx - 1, topo - 3);
                px(g, cx, topo - 3);
                px(g, cx + 1, topo - 2);
                px(g, cx + 2, topo - 2);
                px(g, cx + 3, topo - 3);
            }
            case ':' -> {
                px(g, cx - 2, topo - 2);
                px(g, cx + 2, topo - 2);
            }
            default -> {
                px(g, cx, baixo);
                px(g, cx + 1, baixo + 1);
                px(g, cx, baixo + 2);
                px(g, cx - 1, baixo + 2);
            }
        }
        g.setColor(cor);
    }

    private static void px(Graphics g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }
}
