import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen canvas base: the screen size and the centred 128-pixel panel offsets that the game
 * screen records, the shared font, and image helpers used by the screen, menus and sprites.
 */
public abstract class BaseCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int flipX = Sprite.TRANS_MIRROR;
    public static final int flipY = Sprite.TRANS_MIRROR_ROT180;
    public static final int flipXY = Sprite.TRANS_ROT180;

    /** Draws the image by its top-left corner. */
    public static final void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole image by its top-left corner with a Sprite transform (0 for none). */
    public static final void drawImageTransformed(Graphics g, Image image, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Blends a rectangle of one ARGB colour over the screen; the last argument is not read. */
    public static final void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h, boolean unused) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Cuts an image into w x h frames, row by row. last is the index of the last frame to keep,
     * or -1 for every frame.
     */
    public static final Image[] sliceFrames(Image image, int w, int h, int last) {
        int cols = image.getWidth() / w;
        int count = cols * (image.getHeight() / h);
        if (last >= 0 && last + 1 < count) {
            count = last + 1;
        }
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = Image.createImage(image, i % cols * w, i / cols * h, w, h, Sprite.TRANS_NONE);
        }
        return frames;
    }
}
