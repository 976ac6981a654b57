/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the
 * members this game calls. Pixels in format 4444 are converted to and from the host's
 * ARGB; manipulations (rotations and flips) are not done, so any but 0 is refused.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    private static void checkPlain(int manipulation, int format) {
        // Nokia's class accepts other formats; here they throw.
        if (manipulation != 0 || format != 4444) {
            throw new IllegalArgumentException("manipulation " + manipulation + ", format " + format);
        }
    }

    /**
     * The host's drawRGB does not clip, so the pixels are drawn through an RGB image.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        checkPlain(manipulation, format);
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = alpha << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        checkPlain(manipulation, 4444);
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * The host hides the class of its Graphics, so the image behind it is reached through
     * that class's public getImage().
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        checkPlain(0, format);
        Image image;
        try {
            image = (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
        } catch (Exception e) {
            // Unlike Nokia's class, reading fails when no image backs this Graphics.
            throw new IllegalStateException("no image behind this Graphics");
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
            }
        }
    }
}
