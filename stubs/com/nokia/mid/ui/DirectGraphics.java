// Stand-in for Nokia's UI API (com.nokia.mid.ui), written on MIDP 2.0: no registry serves the real one.
package com.nokia.mid.ui;

/**
 * Pixel access to a Graphics. The only pixel format is 4444 (4 bits each of alpha, red, green, blue);
 * the only manipulation is 0x2000, a horizontal flip.
 */
public interface DirectGraphics {

    /**
     * Reads the pixels of a region of the image behind the Graphics.
     */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    /**
     * Draws pixels at (x, y), within the Graphics' clip.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

}
