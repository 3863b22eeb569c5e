/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls: an image that takes packed 1-bit pixel rows (see GraphicObject).
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {

    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Writes width x height packed pixels at (x, y).
     */
    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        GraphicObject.drawBits(image.getGraphics(), pixels, 0, null, 0, x, y, width, height);
    }
}
