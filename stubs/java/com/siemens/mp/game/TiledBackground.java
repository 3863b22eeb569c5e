/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls: a background of 8x8 tiles (8 bytes each) laid out by a map. A map value
 * (unsigned) 0 is transparent, 1 white, 2 black, and n >= 3 is tile n - 3 drawn through its mask.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class TiledBackground extends GraphicObject {

    private final byte[] tilePixels;
    private final byte[] tileMasks;
    private final byte[] map;
    private final int widthInTiles;
    private final int heightInTiles;
    private int mapX;
    private int mapY;

    public TiledBackground(byte[] tilePixels, byte[] tileMasks, byte[] map, int widthInTiles,
                           int heightInTiles) {
        this.tilePixels = tilePixels;
        this.tileMasks = tileMasks;
        this.map = map;
        this.widthInTiles = widthInTiles;
        this.heightInTiles = heightInTiles;
    }

    /**
     * Sets the map pixel shown at the image's top-left corner.
     */
    public void setPositionInMap(int x, int y) {
        mapX = x;
        mapY = y;
    }

    /**
     * Covers the image from the map position; x and y do not move a background.
     */
    void paint(Graphics g, int x, int y, int imageWidth, int imageHeight) {
        for (int row = mapY >> 3; row <= (mapY + imageHeight - 1) >> 3; ++row) {
            for (int col = mapX >> 3; col <= (mapX + imageWidth - 1) >> 3; ++col) {
                if (row < 0 || row >= heightInTiles || col < 0 || col >= widthInTiles) {
                    continue;
                }
                int value = map[row * widthInTiles + col] & 0xFF;
                int left = col * 8 - mapX;
                int top = row * 8 - mapY;
                if (value == 1 || value == 2) {
                    g.setColor(value == 1 ? 0xFFFFFF : 0);
                    g.fillRect(left, top, 8, 8);
                } else if (value >= 3) {
                    drawBits(g, tilePixels, (value - 3) * 8, tileMasks, (value - 3) * 8,
                             left, top, 8, 8);
                }
            }
        }
    }
}
