/*
 * Stand-in for the Siemens phones' built-in game API (com.siemens.mp.game), written from the
 * game's calls: an ordered list of sprites and backgrounds, drawn in the order added.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {

    private final Vector objects = new Vector();

    public void addObject(GraphicObject object) {
        objects.addElement(object);
    }

    public void deleteObject(GraphicObject object) {
        objects.removeElement(object);
    }

    /**
     * A background covers the image from its map position; a sprite's current frame is drawn at
     * its position plus (x, y).
     */
    public void paint(Image image, int x, int y) {
        Graphics g = image.getGraphics();
        for (int i = 0; i < objects.size(); ++i) {
            ((GraphicObject)objects.elementAt(i)).paint(g, x, y, image.getWidth(), image.getHeight());
        }
    }
}
