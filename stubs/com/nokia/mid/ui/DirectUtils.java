// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0: no registry serves the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Makes mutable images and gives pixel access to a Graphics.
 */
public class DirectUtils {

    private static final int FLIP_HORIZONTAL = 0x2000;

    /**
     * A mutable image holding the image decoded from the PNG bytes.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /**
     * A mutable image filled with the colour.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Pixels(graphics);
    }

    private static class Pixels implements DirectGraphics {

        private final Graphics graphics;

        Pixels(Graphics graphics) {
            this.graphics = graphics;
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            int[] argb = new int[width * height];
            image().getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0x0F00)
                            | (c >>> 8 & 0x00F0) | (c >>> 4 & 0x000F));
                }
            }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            int left = Math.max(x, graphics.getClipX());
            int top = Math.max(y, graphics.getClipY());
            int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
            int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
            if (left >= right || top >= bottom) {
                return;
            }
            int w = right - left;
            int[] argb = new int[w * (bottom - top)];
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    int srcCol = col - x;
                    if ((manipulation & FLIP_HORIZONTAL) != 0) {
                        srcCol = width - 1 - srcCol;
                    }
                    int p = pixels[offset + (row - y) * scanlength + srcCol];
                    argb[(row - top) * w + col - left] = (p & 0xF000) * 0x11000 | (p & 0x0F00) * 0x1100
                            | (p & 0x00F0) * 0x110 | (p & 0x000F) * 0x11;
                }
            }
            graphics.drawRGB(argb, 0, w, left, top, w, bottom - top, transparency);
        }

        /**
         * The mutable image this Graphics draws on. MicroEmulator's Graphics of a mutable image has getImage();
         * it is called by reflection, as the MIDlet's class loader may hold its own copy of that interface.
         */
        private Image image() {
            try {
                return (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
            } catch (Exception e) {
                throw new IllegalArgumentException("no image behind this Graphics");
            }
        }

    }

}
