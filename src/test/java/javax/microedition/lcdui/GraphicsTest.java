/*
 * Each test draws through getGraphics into a fresh Image and reads the result back as ARGB ints
 * through px. Every drawing call is judged only by the exact pixel values it leaves behind.
 */
package javax.microedition.lcdui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Recorte, âncoras, transformações, transparência e texto do Graphics. */
class GraphicsTest {
    /**
     * Expected values are full ARGB. A new createImage reads back as BRANCO, and setColor(0)
     * paints PRETO, so drawing forces alpha to 0xFF.
     */
    private static final int BRANCO = 0xFFFFFFFF, PRETO = 0xFF000000;

    /**
     * The backing array is row-major, so in a 10-wide image (3,3) is index 33.
     */
    private static int px(Image img, int x, int y) {
        return img.pixels[y * img.w + x];
    }

    @Test
    void recorteETranslacaoLimitamOPreenchimento() {
        Image img = Image.createImage(10, 10);
        Graphics g = img.getGraphics();
        g.translate(2, 2);
        g.setClip(0, 0, 3, 3);
        g.clipRect(1, 1, 10, 10);   // só encolhe: fica 1..2 em coordenadas relativas
        g.setColor(0);
        g.fillRect(-5, -5, 20, 20);
        // The translation moves the relative clip 1..2 to absolute 3..4. So (2,2) and (5,5) stay
        // white, and (3,3) and (4,4) turn black, even though the fill covers the whole image.
        assertEquals(BRANCO, px(img, 2, 2));
        assertEquals(PRETO, px(img, 3, 3));
        assertEquals(PRETO, px(img, 4, 4));
        assertEquals(BRANCO, px(img, 5, 5));
        // The clip getters report coordinates relative to the translation: x 1, width 2, not the
        // absolute 3.
        assertEquals(1, g.getClipX());
        assertEquals(2, g.getClipWidth());
    }

    @Test
    void ancorasETransformacoesDoDrawRegion() {
        // Fonte 2x1: vermelho, verde.
        Image fonte = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF00FF00}, 2, 1, false);
        Image img = Image.createImage(6, 6);
        Graphics g = img.getGraphics();
        // RIGHT|BOTTOM at (4,4) with a 2x1 region puts the top-left corner at (4-2, 4-1) = (2,3).
        // So red lands at (2,3) and green at (3,3).
        g.drawRegion(fonte, 0, 0, 2, 1, 0, 4, 4, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(0xFFFF0000, px(img, 2, 3));
        assertEquals(0xFF00FF00, px(img, 3, 3));
        // Rotação de 90 graus (5): a região fica 1x2, de cima para baixo vermelho, verde.
        g.drawRegion(fonte, 0, 0, 2, 1, 5, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xFFFF0000, px(img, 0, 0));
        assertEquals(0xFF00FF00, px(img, 0, 1));
        // The pixel right of (0,0) stays white, which shows the rotated region is only one column
        // wide.
        assertEquals(BRANCO, px(img, 1, 0));
        // Espelhada (2) e centrada: verde, vermelho em torno de x = 3.
        g.drawRegion(fonte, 0, 0, 2, 1, 2, 3, 5, Graphics.HCENTER | Graphics.TOP);
        assertEquals(0xFF00FF00, px(img, 2, 5));
        assertEquals(0xFFFF0000, px(img, 3, 5));
    }

    @Test
    void transparenciaPulaMisturaOuCobre() {
        Image fonte = Image.createRGBImage(new int[] {0x00FF0000, 0x80FF0000, 0xFFFF0000}, 3, 1, true);
        Image img = Image.createImage(3, 1);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 3, 1);
        g.drawImage(fonte, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(PRETO, px(img, 0, 0));
        // Alpha 0 leaves the black untouched and full alpha copies the red. Half alpha mixes red
        // over black to red 0x80, and the destination stays opaque.
        assertEquals(0xFF800000, px(img, 1, 0));
        assertEquals(0xFFFF0000, px(img, 2, 0));
    }

    @Test
    void textoDesenhadoPelaFonteNaCorENaAncora() {
        Font f = Font.getDefaultFont();
        Image img = Image.createImage(100, 40);
        Graphics g = img.getGraphics();
        g.setColor(0x0000FF);
        g.drawString("Ola", 50, 30, Graphics.HCENTER | Graphics.BASELINE);
        // The text's box starts half its width left of the anchor and one baseline height above
        // it: x0 = 50 - w/2, y0 = 30 - baseline.
        int w = f.stringWidth("Ola"), x0 = 50 - w / 2, y0 = 30 - f.getBaselinePosition();
        int azuis = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                int p = px(img, x, y);
                if (p == BRANCO) continue;
                // Pixels of other shades, such as smoothed edges, are allowed, but nothing painted
                // may fall outside the box.
                assertTrue(x >= x0 && x < x0 + w && y >= y0 && y < y0 + f.getHeight(), "fora do texto: " + x + "," + y);
                if (p == 0xFF0000FF) azuis++;
            }
        }
        // Requiring more than five exactly blue pixels shows the glyphs really use the colour set
        // by setColor.
        assertTrue(azuis > 5);
    }
}
