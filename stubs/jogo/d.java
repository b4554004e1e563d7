/*
 * Substituto do jogo (stand-in): o glifo da fonte bitmap do jogo, uma celula da imagem /fonte.png.
 * Codigo nosso, escrito a partir do que o gowb espera do jogo.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class d {
    /** Altura de uma paleta (uma copia da fonte numa cor) na imagem. */
    static final int PALETA = 60;

    private final Image fonte;
    private final int sx, sy;
    public final int w, h;

    d(Image fonte, int sx, int sy, int w, int h) {
        this.fonte = fonte;
        this.sx = sx;
        this.sy = sy;
        this.w = w;
        this.h = h;
    }

    /** Desenha a celula do glifo na cor (paleta) dada. */
    public void a(Graphics g, int cor, int x, int y) {
        g.drawRegion(fonte, sx, sy + cor * PALETA, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
