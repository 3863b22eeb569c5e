/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls: a sprite whose frames stand one below the other in its pixel and mask data.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class Sprite extends GraphicObject {

    private final byte[] pixels;
    private final int pixelOffset;
    private final byte[] mask;
    private final int maskOffset;
    private final int width;
    private final int height;
    private int frame;
    private int x;
    private int y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask,
                  int maskOffset, int frameCount) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void paint(Graphics g, int x, int y, int imageWidth, int imageHeight) {
        int frameBytes = ((width - 1) / 8 + 1) * height;
        drawBits(g, pixels, pixelOffset + frame * frameBytes, mask, maskOffset + frame * frameBytes,
                 this.x + x, this.y + y, width, height);
    }
}
