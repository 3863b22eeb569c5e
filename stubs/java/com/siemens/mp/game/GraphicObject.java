/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls. GraphicObject is the common base of Sprite and TiledBackground, so that
 * GraphicObjectManager takes either.
 *
 * Pixel data is 1 bit a pixel, rows packed most significant bit first, each row padded to whole
 * bytes. A set bit is black and a clear bit white; in a mask a set bit is opaque and a clear bit
 * lets what is below show.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicObject {

    /**
     * Draws the object into an image of the given size, shifted by (x, y).
     */
    abstract void paint(Graphics g, int x, int y, int imageWidth, int imageHeight);

    /**
     * Draws width x height packed pixels from data at offset to (x, y), through mask at
     * maskOffset unless mask is null. Runs of equal pixels on a row are drawn as one rectangle.
     */
    static void drawBits(Graphics g, byte[] data, int offset, byte[] mask, int maskOffset,
                         int x, int y, int width, int height) {
        int rowBytes = (width - 1) / 8 + 1;
        for (int row = 0; row < height; ++row) {
            int runStart = 0;
            int runColor = -1;
            for (int col = 0; col <= width; ++col) {
                int color = -1;
                if (col < width) {
                    int index = row * rowBytes + (col >> 3);
                    int bit = 0x80 >> (col & 7);
                    if (mask == null || (mask[maskOffset + index] & bit) != 0) {
                        color = (data[offset + index] & bit) != 0 ? 0 : 0xFFFFFF;
                    }
                }
                if (color != runColor) {
                    if (runColor != -1) {
                        g.setColor(runColor);
                        g.fillRect(x + runStart, y + row, col - runStart, 1);
                    }
                    runStart = col;
                    runColor = color;
                }
            }
        }
    }
}
