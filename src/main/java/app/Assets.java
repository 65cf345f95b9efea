package app;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Key flags, images and the board's point spacing. */
final class Assets {
    /** LEFT or 4 / RIGHT or 6: the cursor's file. */
    static boolean keyLeftDown, keyRightDown;
    /** UP or 2 / DOWN or 8: the cursor's rank. */
    static boolean keyUpDown, keyDownDown;
    static boolean keyFireDown, keyAltLeftDown, keyAltRightDown;
    static final boolean[] digitKeysDown = new boolean[10];
    /** Size of the image loadImage answered last. */
    static int imageWidth, imageHeight;
    /** Spacing of the board's points across; ranks lie lineHeightOffset + 1 apart, as paintBoard's marks do. */
    static final int lineHeight = 24, lineHeightOffset = 25;
    private static final Hashtable images = new Hashtable();

    /** Loads /NAME.png once. */
    static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                throw new RuntimeException(name + ": " + e);
            }
            images.put(name, image);
        }
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        return image;
    }

    static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
