/*
 * Wraps a single AWT SansSerif plain 12 font as the device default. Its metrics are taken once, at
 * construction, from a throwaway 1x1 image. The package-private render draws a string into an ARGB
 * image sized by those same metrics and returns the pixels, so width, height and baseline always
 * agree.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Fonte do aparelho, desenhada com o AWT. */
public final class Font {
    private static final Font PADRAO = new Font(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));

    private final java.awt.Font awt;
    private final FontMetrics metricas;

    private Font(java.awt.Font awt) {
        this.awt = awt;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metricas = g.getFontMetrics(awt);
        g.dispose();
    }

    public static Font getDefaultFont() {
        return PADRAO;
    }

    public int stringWidth(String str) {
        return metricas.stringWidth(str);
    }

    public int getHeight() {
        return metricas.getHeight();
    }

    public int getBaselinePosition() {
        return metricas.getAscent();
    }

    /** Pixels ARGB do texto na cor dada, {@link #stringWidth} por {@link #getHeight}, linha a linha. */
    int[] render(String text, int rgb) {
        int w = stringWidth(text), h = getHeight();
        // An empty string has width 0, so this returns an empty array instead of asking
        // BufferedImage for a zero-size image, which it rejects.
        if (w <= 0 || h <= 0) {
            return new int[0];
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(awt);
        // The alpha byte of rgb is dropped, so the text is drawn opaque while untouched pixels
        // stay fully transparent.
        g.setColor(new Color(rgb & 0xFFFFFF));
        g.drawString(text, 0, getBaselinePosition());
        g.dispose();
        return img.getRGB(0, 0, w, h, null, 0, w);
    }
}
