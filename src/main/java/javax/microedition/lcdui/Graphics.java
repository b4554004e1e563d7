/*
 * Draws into the ARGB int array of a mutable Image, keeping a translation (tx, ty) and a clip
 * rectangle stored in absolute buffer coordinates as half-open bounds cx0..cx1 by cy0..cy1. Each
 * public primitive adds the translation to its coordinates and then writes only pixels inside the
 * clip, either one at a time through plot and plotRel or as spans through fillRect, drawRGB and
 * blit. Outlines, triangles and rectangles reduce to fillRect, text and copied areas reduce to
 * drawRGB, and images and regions go through blit, which applies one of eight orientation codes
 * and optional alpha blending. The current color is kept with an opaque alpha byte by both
 * setColor methods.
 */
package javax.microedition.lcdui;

import gowb.UltimoBlit;

import java.util.Arrays;

/** Contexto gráfico sobre um {@link Image}: primitivas 2D e desenho de imagens/texto. */
public class Graphics {

    /**
     * Anchor flags are bit masks combined with OR; the horizontal tests check HCENTER before
     * RIGHT, so with neither set the point is treated as the left edge.
     */
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    public static final int SOLID = 0;
    public static final int DOTTED = 1;

    /**
     * The image's own pixel array, so drawing changes the Image itself; bw and bh are its width
     * and height, and a pixel sits at index y * bw + x.
     */
    private final int[] buf;
    private final int bw;
    private final int bh;
    /**
     * Translation added to every coordinate a caller passes in; the clip getters subtract it back
     * out.
     */
    private int tx;
    private int ty;
    /**
     * Clip in absolute buffer space, cx0 and cy0 inclusive, cx1 and cy1 exclusive, kept inside the
     * buffer with cx1 >= cx0 and cy1 >= cy0.
     */
    private int cx0;
    private int cy0;
    private int cx1;
    private int cy1;
    private int color = 0xFF000000;
    private int stroke = SOLID;
    private Font font = Font.getDefaultFont();
    private static final int TRANS_NONE = 0;

    Graphics(Image image) {
        this.buf = image.pixels;
        this.bw = image.w;
        this.bh = image.h;
        // The initial clip covers the whole buffer.
        this.cx1 = bw;
        this.cy1 = bh;
    }

    public void translate(int dx, int dy) {
        tx += dx;
        ty += dy;
    }

    public int getTranslateX() {
        return tx;
    }

    public int getTranslateY() {
        return ty;
    }

    public int getColor() {
        // The alpha byte is masked off, so callers get plain 0xRRGGBB.
        return color & 0xFFFFFF;
    }

    public int getRedComponent() {
        return (color >> 16) & 0xFF;
    }

    public int getGreenComponent() {
        return (color >> 8) & 0xFF;
    }

    public int getBlueComponent() {
        return color & 0xFF;
    }

    public int getGrayScale() {
        // Unweighted mean of the three channels; for example red 255, green 0, blue 0 gives 85.
        return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
    }

    public void setColor(int red, int green, int blue) {
        // ORing the three values gives a negative result when any of them is negative, so one test
        // catches every negative input.
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException();
        }
        color = 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public void setColor(int rgb) {
        // Bits above 0xFFFFFF in rgb are dropped rather than used as alpha.
        color = 0xFF000000 | (rgb & 0xFFFFFF);
    }

    public void setGrayScale(int gray) {
        setColor(gray, gray, gray);
    }

    public int getDisplayColor(int rgb) {
        return rgb & 0xFFFFFF;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font == null ? Font.getDefaultFont() : font;
    }

    public int getStrokeStyle() {
        return stroke;
    }

    public void setStrokeStyle(int style) {
        this.stroke = style;
    }

    public int getClipX() {
        // The clip is stored in absolute coordinates, so the translation is subtracted to report
        // it in the caller's current space.
        return cx0 - tx;
    }

    public int getClipY() {
        return cy0 - ty;
    }

    public int getClipWidth() {
        return cx1 - cx0;
    }

    public int getClipHeight() {
        return cy1 - cy0;
    }

    public void setClip(int x, int y, int width, int height) {
        // Replaces the clip instead of intersecting it. Example: with translation (10, 0) on a
        // 64x48 buffer, setClip(-20, 5, 50, 100) gives ax -10, cx0 0, cx1 min(40, 64) = 40, cy0 5,
        // cy1 min(105, 48) = 48.
        int ax = x + tx;
        int ay = y + ty;
        cx0 = Math.max(ax, 0);
        cy0 = Math.max(ay, 0);
        // Negative sizes count as zero, and the checks below turn a rectangle lying off the buffer
        // into an empty clip rather than an inverted one.
        cx1 = Math.min(ax + Math.max(width, 0), bw);
        cy1 = Math.min(ay + Math.max(height, 0), bh);
        if (cx1 < cx0) {
            cx1 = cx0;
        }
        if (cy1 < cy0) {
            cy1 = cy0;
        }
    }

    public void clipRect(int x, int y, int width, int height) {
        int ax = x + tx;
        int ay = y + ty;
        // Intersects with the current clip, so the clip can only shrink; it needs no fresh buffer
        // limit because the current bounds are already inside the buffer.
        cx0 = Math.max(cx0, ax);
        cy0 = Math.max(cy0, ay);
        cx1 = Math.min(cx1, ax + Math.max(width, 0));
        cy1 = Math.min(cy1, ay + Math.max(height, 0));
        if (cx1 < cx0) {
            cx1 = cx0;
        }
        if (cy1 < cy0) {
            cy1 = cy0;
        }
    }

    /** Escrita direta no buffer, já no espaço absoluto (coordenadas + translação feitas pelo chamador). */
    private void plot(int x, int y) {
        // Takes absolute coordinates; since the clip lies inside the buffer, this test also keeps
        // the index within buf.
        if (x >= cx0 && x < cx1 && y >= cy0 && y < cy1) {
            buf[y * bw + x] = color;
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int x0 = x + tx;
        int y0 = y + ty;
        // Intersect the translated rectangle with the clip, then fill each remaining row as one
        // contiguous span of buf.
        int left = Math.max(x0, cx0);
        int top = Math.max(y0, cy0);
        int right = Math.min(x0 + width, cx1);
        int bottom = Math.min(y0 + height, cy1);
        if (left >= right || top >= bottom) {
            return;
        }
        for (int row = top; row < bottom; row++) {
            Arrays.fill(buf, row * bw + left, row * bw + right, color);
        }
    }

    public void drawRect(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        // A zero width or height draws a single line of (width+1) by (height+1) pixels; for
        // example drawRect(0, 0, 5, 0) fills 6x1.
        if (width == 0 || height == 0) {
            fillRect(x, y, width + 1, height + 1);
            return;
        }
        // The outline covers (width+1) by (height+1) pixels: full top and bottom rows, then side
        // columns of height-1 between them so the corners are drawn only once.
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y + 1, 1, height - 1);
        fillRect(x + width, y + 1, 1, height - 1);
    }

    public void drawLine(int x0, int y0, int x1, int y1) {
        int sx0 = x0 + tx;
        int sy0 = y0 + ty;
        int sx1 = x1 + tx;
        int sy1 = y1 + ty;
        // Integer Bresenham with one combined error term, dx positive and dy negative; each step
        // moves x, y or both depending on 2e, and both endpoints are plotted.
        int dx = Math.abs(sx1 - sx0);
        int dy = -Math.abs(sy1 - sy0);
        int stepX = (sx0 < sx1) ? 1 : -1;
        int stepY = (sy0 < sy1) ? 1 : -1;
        int e = dx + dy;
        while (true) {
            plot(sx0, sy0);
            // The exit test comes after plot so the final point is drawn; each axis steps toward
            // its endpoint, so the loop reaches it.
            if (sx0 == sx1 && sy0 == sy1) {
                break;
            }
            int e2 = 2 * e;
            if (e2 >= dy) { e += dy; sx0 += stepX; }
            if (e2 <= dx) { e += dx; sy0 += stepY; }
        }
    }

    /** Ignora os arcos dos cantos: desenha o retângulo cheio. */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fillRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // The arc sizes are ignored here too, and the plain rectangle outline is drawn.
        drawRect(x, y, width, height);
    }

    public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        // Scanline fill in caller coordinates: for each row from the lowest to the highest vertex,
        // collect where the edges spanning that row cross it and fill from the smallest x to the
        // largest with a one-pixel-high fillRect, which applies translation and clip.
        int minY = Math.min(y0, Math.min(y1, y2));
        int maxY = Math.max(y0, Math.max(y1, y2));
        for (int y = minY; y <= maxY; y++) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int[][] edges = {{x0, y0, x1, y1}, {x1, y1, x2, y2}, {x2, y2, x0, y0}};
            for (int[] edge : edges) {
                int ya = edge[1];
                int yb = edge[3];
                if (y < Math.min(ya, yb) || y > Math.max(ya, yb)) {
                    continue;
                }
                // Integer division truncates toward zero; for example edge (0,0)-(10,4) at y 1
                // gives 0 + 10*1/4 = 2. A horizontal edge adds both of its endpoints, so a flat
                // side is filled along its whole length.
                int xAt = ya == yb ? edge[0] : edge[0] + (edge[2] - edge[0]) * (y - ya) / (yb - ya);
                if (ya == yb) {
                    minX = Math.min(minX, Math.min(edge[0], edge[2]));
                    maxX = Math.max(maxX, Math.max(edge[0], edge[2]));
                } else {
                    minX = Math.min(minX, xAt);
                    maxX = Math.max(maxX, xAt);
                }
            }
            // minX stays above maxX only when no edge spans the row, and then the row is skipped.
            if (minX <= maxX) {
                fillRect(minX, y, maxX - minX + 1, 1);
            }
        }
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // For each pixel cell of the bounding box, the cell centre is tested against the ellipse
        // and then against the arc's angle range.
        if (width <= 0 || height <= 0) {
            return;
        }
        double rx = width / 2.0;
        double ry = height / 2.0;
        for (int row = 0; row < height; row++) {
            // Coordinates are normalised to -1..1 around the centre, so px*px + py*py <= 1 means
            // inside the ellipse.
            double py = (row + 0.5 - ry) / ry;
            for (int col = 0; col < width; col++) {
                double px = (col + 0.5 - rx) / rx;
                if (px * px + py * py > 1.0) {
                    continue;
                }
                // py is negated because rows grow downward, so angles run counterclockwise with 0
                // pointing right and 90 pointing up.
                double a = Math.toDegrees(Math.atan2(-py, px));
                if (inArc(a, startAngle, arcAngle)) {
                    plotRel(x + col, y + row);
                }
            }
        }
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (width < 0 || height < 0) {
            return;
        }
        double rx = width / 2.0;
        double ry = height / 2.0;
        double cx = x + rx;
        double cy = y + ry;
        // Samples points along the arc instead of stepping pixel by pixel: at least 16 segments,
        // or 2*(width+height) for larger ovals; for example 40x20 gives 120 segments and 121
        // plotted points.
        int steps = Math.max(16, (width + height) * 2);
        for (int i = 0; i <= steps; i++) {
            // Uses the same angle convention as fillArc; the sine is subtracted so positive angles
            // move up.
            double a = Math.toRadians(startAngle + (double) arcAngle * i / steps);
            plotRel((int) Math.round(cx + rx * Math.cos(a)), (int) Math.round(cy - ry * Math.sin(a)));
        }
    }

    private static boolean inArc(double angle, int start, int arc) {
        // A sweep of 360 degrees or more in either direction covers every angle.
        if (Math.abs(arc) >= 360) {
            return true;
        }
        // The double modulo maps the offset from start into 0..360 even when it is negative; for
        // example angle -30 with start 300 gives (-330 % 360 + 360) % 360 = 30.
        double rel = ((angle - start) % 360 + 360) % 360;
        // A negative arc sweeps clockwise, so the offset must fall within its size below 360; arc
        // -90 accepts rel from 270 up to 360.
        return arc >= 0 ? rel <= arc : rel >= arc + 360;
    }

    private void plotRel(int x, int y) {
        plot(x + tx, y + ty);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        if (image == null) {
            throw new NullPointerException();
        }
        // The anchor moves the top-left corner; TOP, LEFT and BASELINE leave it unchanged, and
        // VCENTER is tested before BOTTOM.
        if ((anchor & HCENTER) != 0) {
            x -= image.w / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= image.w;
        }
        if ((anchor & VCENTER) != 0) {
            y -= image.h / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= image.h;
        }
        // Draws the whole image with no transform, blending only if the image was marked as having
        // non-opaque pixels.
        blit(image.pixels, image.w, 0, 0, image.w, image.h, TRANS_NONE, x, y, image.alpha);
    }

    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height,
                           int transform, int x, int y, int anchor) {
        if (src == null) {
            throw new NullPointerException();
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // transformações 4..7 trocam largura e altura
        boolean swapped = transform >= 4;
        // The anchor uses the transformed size; for example a 10x20 region with transform 5 and
        // anchor RIGHT shifts x by 20.
        int dw = swapped ? height : width;
        int dh = swapped ? width : height;
        if ((anchor & HCENTER) != 0) {
            x -= dw / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= dw;
        }
        if ((anchor & VCENTER) != 0) {
            y -= dh / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= dh;
        }
        // Gets the region's source offset, its final anchored top-left and its drawn size before
        // the pixels are copied.
        UltimoBlit.anota(src, xSrc, ySrc, x, y, dw, dh);
        blit(src.pixels, src.w, xSrc, ySrc, width, height, transform, x, y, src.alpha);
    }

    /**
     * Blit genérico: copia o recorte (srcX, srcY, srcWidth, srcHeight) da matriz-fonte de largura
     * {@code srcW}, transformado por {@code transform}, na posição (x, y).
     */
    private void blit(int[] src, int srcW, int srcX, int srcY, int srcWidth, int srcHeight,
                      int transform, int x, int y, boolean alpha) {
        // The source height comes from the array length, so src must hold whole rows of srcW.
        int srcH = src.length / srcW;
        boolean swapped = transform >= 4;
        int tw = swapped ? srcHeight : srcWidth;
        int th = swapped ? srcWidth : srcHeight;
        int dx0 = x + tx;
        int dy0 = y + ty;
        // Visits only the destination cells inside both the transformed rectangle and the clip, in
        // coordinates relative to (dx0, dy0), which keeps every write inside buf.
        int startX = Math.max(0, cx0 - dx0);
        int startY = Math.max(0, cy0 - dy0);
        int endX = Math.min(tw, cx1 - dx0);
        int endY = Math.min(th, cy1 - dy0);
        for (int row = startY; row < endY; row++) {
            int rowOff = (dy0 + row) * bw + dx0;
            for (int col = startX; col < endX; col++) {
                int sx;
                int sy;
                // Maps each destination cell back to a source cell: 0 is identity, 1 flips
                // vertically, 2 horizontally, 3 both, and 4 to 7 swap row and column with the same
                // flips; for example with transform 2 and srcWidth 8, col 0 reads sx 7.
                switch (transform) {
                    case 0: sx = col; sy = row; break;
                    case 1: sx = col; sy = srcHeight - 1 - row; break;
                    case 2: sx = srcWidth - 1 - col; sy = row; break;
                    case 3:
                        sx = srcWidth - 1 - col; sy = srcHeight - 1 - row; break;
                    case 4: sx = row; sy = col; break;
                    case 5: sx = row; sy = srcHeight - 1 - col; break;
                    case 6: sx = srcWidth - 1 - row; sy = col; break;
                    default:
                        sx = srcWidth - 1 - row; sy = srcHeight - 1 - col; break;
                }
                int srcXAbs = srcX + sx;
                int srcYAbs = srcY + sy;
                // Source cells outside the source array are skipped, which leaves the destination
                // pixel unchanged.
                if (srcXAbs < 0 || srcYAbs < 0 || srcXAbs >= srcW || srcYAbs >= srcH) {
                    continue;
                }
                int argb = src[srcYAbs * srcW + srcXAbs];
                if (!alpha) {
                    // Images without alpha are copied with their alpha byte forced to 0xFF.
                    buf[rowOff + col] = argb | 0xFF000000;
                } else {
                    int a = argb >>> 24;
                    // A fully transparent pixel leaves the destination alone, and a fully opaque
                    // one overwrites it without blending.
                    if (a == 0) {
                        continue;
                    }
                    buf[rowOff + col] = a == 255 ? argb : blend(buf[rowOff + col], argb, a);
                }
            }
        }
    }

    private static int blend(int dst, int src, int a) {
        // Mixes each channel linearly with weight a/255 and always gives an opaque result; for
        // example a 128, source red 255, destination red 0 gives 255*128/255 = 128.
        int inv = 255 - a;
        int r = (((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * inv) / 255;
        int g = (((src >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * inv) / 255;
        int b = ((src & 0xFF) * a + (dst & 0xFF) * inv) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                        int width, int height, boolean processAlpha) {
        if (rgbData == null) {
            throw new NullPointerException();
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int x0 = x + tx;
        int y0 = y + ty;
        // Each pixel is tested against the clip; rows and columns outside it are skipped, but the
        // source index below still depends only on row, col, offset and scanlength.
        for (int row = 0; row < height; row++) {
            int dy = y0 + row;
            if (dy < cy0 || dy >= cy1) {
                continue;
            }
            for (int col = 0; col < width; col++) {
                int dx = x0 + col;
                if (dx < cx0 || dx >= cx1) {
                    continue;
                }
                int argb = rgbData[offset + row * scanlength + col];
                int idx = dy * bw + dx;
                // Without processAlpha the alpha byte is forced to 0xFF; with it, the same skip,
                // copy or blend rules as blit apply.
                if (!processAlpha) {
                    buf[idx] = argb | 0xFF000000;
                } else {
                    int a = argb >>> 24;
                    if (a != 0) {
                        buf[idx] = a == 255 ? argb : blend(buf[idx], argb, a);
                    }
                }
            }
        }
    }

    public void copyArea(int x, int y, int width, int height, int dstX, int dstY, int anchor) {
        // The area is copied into a temporary array first, so an overlapping destination never
        // reads pixels already overwritten; only the buffer bounds limit this read, not the clip,
        // and cells outside the buffer stay 0.
        int[] area = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sx = x + tx + col;
                int sy = y + ty + row;
                if (sx >= 0 && sy >= 0 && sx < bw && sy < bh) {
                    area[row * width + col] = buf[sy * bw + sx];
                }
            }
        }
        if ((anchor & HCENTER) != 0) {
            dstX -= width / 2;
        } else if ((anchor & RIGHT) != 0) {
            dstX -= width;
        }
        if ((anchor & VCENTER) != 0) {
            dstY -= height / 2;
        } else if ((anchor & BOTTOM) != 0) {
            dstY -= height;
        }
        // The copy is drawn opaque, and drawRGB applies translation and clip.
        drawRGB(area, 0, width, dstX, dstY, width, height, false);
    }

    public void drawString(String str, int x, int y, int anchor) {
        drawText(str, x, y, anchor);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        // substring throws StringIndexOutOfBoundsException when offset or len fall outside str.
        drawText(str.substring(offset, offset + len), x, y, anchor);
    }

    public void drawChar(char ch, int x, int y, int anchor) {
        drawText(String.valueOf(ch), x, y, anchor);
    }

    public void drawChars(char[] ch, int offset, int length, int x, int y, int anchor) {
        drawText(new String(ch, offset, length), x, y, anchor);
    }

    private void drawText(String text, int x, int y, int anchor) {
        if (text.isEmpty()) {
            return;
        }
        // Anchor 0 is treated as TOP | LEFT.
        if (anchor == 0) {
            anchor = TOP | LEFT;
        }
        int stringWidth = font.stringWidth(text);
        int height = font.getHeight();
        if ((anchor & HCENTER) != 0) {
            x -= stringWidth / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= stringWidth;
        }
        // BASELINE is tested before BOTTOM, and VCENTER is not handled, so it behaves like TOP.
        if ((anchor & BASELINE) != 0) {
            y -= font.getBaselinePosition();
        } else if ((anchor & BOTTOM) != 0) {
            y -= height;
        }
        // drawRGB reads the rendered pixels as height rows of stringWidth pixels and blends them
        // with alpha, and an empty array means there is nothing to draw.
        int[] pixels = font.render(text, color);
        if (pixels.length == 0) {
            return;
        }
        drawRGB(pixels, 0, stringWidth, x, y, stringWidth, height, true);
    }
}
