/*
 * Keeps MIDP-style images as a row-major ARGB int array with a width and height. They can be made
 * blank and mutable, decoded through ImageIO from bytes, streams or named resources, copied,
 * cropped and transformed, or built from caller ARGB data. Only mutable images hand out a
 * Graphics, which draws straight into the same pixels array. Immutable images scan their pixels
 * once when built to set alpha, which Graphics uses to choose between an opaque copy and blending.
 */
package javax.microedition.lcdui;

import gowb.Platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Imagem MIDP sobre um buffer ARGB; {@link #getGraphics} é válido só para as mutáveis. */
public class Image {

    final int w;
    final int h;
    /**
     * Row-major, a pixel at index y * w + x, shared with any Graphics made from this image.
     */
    final int[] pixels;
    final boolean mutable;
    final boolean alpha;

    private Image(int w, int h, int[] pixels, boolean mutable) {
        this.w = w;
        this.h = h;
        this.pixels = pixels;
        this.mutable = mutable;
        // Mutable images always get alpha false, so drawing them copies opaque pixels; immutable
        // ones get true if any pixel's alpha byte is not 255.
        boolean hasAlpha = false;
        if (!mutable) {
            for (int argb : pixels) {
                if (argb >>> 24 != 255) {
                    hasAlpha = true;
                    break;
                }
            }
        }
        this.alpha = hasAlpha;
    }

    /** Imagem mutável, preenchida de branco, sobre a qual é possível desenhar. */
    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        int[] px = new int[width * height];
        // Starts as opaque white.
        Arrays.fill(px, 0xFFFFFFFF);
        return new Image(width, height, px, true);
    }

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        try {
            return decode(new ByteArrayInputStream(imageData, imageOffset, imageLength));
        } catch (IOException e) {
            // Decode failures on in-memory data become IllegalArgumentException, while the stream
            // and resource versions pass the IOException on.
            throw new IllegalArgumentException(e);
        }
    }

    public static Image createImage(String name) throws IOException {
        InputStream stream = Platform.resource(name);
        // A resource that Platform.resource cannot supply is reported as an IOException.
        if (stream == null) {
            throw new IOException("recurso não encontrado: " + name);
        }
        try (InputStream in = stream) {
            return decode(stream);
        }
    }

    public static Image createImage(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }
        return decode(stream);
    }

    /** Cópia imutável da imagem passada; se já for imutável, devolve a mesma instância. */
    public static Image createImage(Image image) {
        if (!image.mutable) {
            return image;
        }
        // Clones the pixels so later drawing on the mutable source does not change the copy.
        return new Image(image.w, image.h, image.pixels.clone(), false);
    }

    /** Recorte transformado da região (x,y,largura,altura) da imagem fonte. */
    public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
        // transformações 4..7 trocam largura e altura
        boolean swapped = transform >= 4;
        int dw = swapped ? height : width;
        int dh = swapped ? width : height;
        // Renders the region through Graphics into a zero-filled scratch image, then wraps the
        // same array as immutable, which scans it for alpha; cells nothing was drawn on stay 0, so
        // they are fully transparent.
        Image buffer = new Image(dw, dh, new int[dw * dh], true);
        new Graphics(buffer).drawRegion(image, x, y, width, height, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
        return new Image(dw, dh, buffer.pixels, false);
    }

    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        // copyOf pads with zeros when rgb is shorter than width*height and drops the rest when it
        // is longer.
        int[] copy = Arrays.copyOf(rgb, width * height);
        if (!processAlpha) {
            for (int idx = 0; idx < copy.length; idx++) {
                copy[idx] |= 0xFF000000;
            }
        }
        return new Image(width, height, copy, false);
    }

    private static Image decode(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        // ImageIO.read returns null when no installed reader recognizes the data.
        if (image == null) {
            throw new IOException("imagem inválida");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // getRGB returns default sRGB ARGB in rows of width, the same layout as pixels.
        return new Image(width, height, image.getRGB(0, 0, width, height, null, 0, width), false);
    }

    public Graphics getGraphics() {
        if (!mutable) {
            throw new IllegalStateException();
        }
        return new Graphics(this);
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public boolean isMutable() {
        return mutable;
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                       int width, int height) {
        for (int row = 0; row < height; row++) {
            // Copies width pixels of row y+row starting at column x into rgbData at offset + row *
            // scanlength.
            System.arraycopy(pixels, (y + row) * w + x, rgbData, offset + row * scanlength, width);
        }
    }
}
