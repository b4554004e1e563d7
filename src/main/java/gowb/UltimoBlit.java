package gowb;

import javax.microedition.lcdui.Image;

/**
 * Ultima regiao de imagem desenhada: a imagem de origem, o recorte nela e o destino, com um contador
 * de blits.
 */
public final class UltimoBlit {
    private UltimoBlit() {}

    /**
     * Counts every call and is never reset here; the other fields keep only the latest call.
     */
    public static int contador;
    public static Image src;
    public static int sx, sy, x, y, w, h;

    /** Anota um blit e conta mais um. */
    public static void anota(Image imagem, int sxRegion, int syRegion, int xDraw, int yDraw, int cw, int ch) {
        contador++;
        src = imagem;
        sx = sxRegion;
        sy = syRegion;
        x = xDraw;
        y = yDraw;
        w = cw;
        h = ch;
    }
}
