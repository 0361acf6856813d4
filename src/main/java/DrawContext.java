import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper over a Graphics target; text and images are drawn through the
 * owning canvas.
 */
public final class DrawContext {

    /**
     * Must be set by the owner before any draw call; no method here assigns it.
     */
    Graphics graphics;
    private MainCanvas game = null;
    int fontId = -1;
    private Image cachedImage = null;
    int offsetX;
    int offsetY;
    int regionW;
    int regionH;

    private DrawContext() {
    }

    public DrawContext(MainCanvas parent) {
        game = parent;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final void drawText(String string, int x, int y, int anchor) {
        // The anchor argument is ignored; text always goes to the canvas at its top left.
        game.drawText(this, this.fontId, string, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Skips silently when the canvas has no image for this index.
     */
    public final void drawSprite(int fileIndex, int x, int y, int anchor) {
        Image image;
        if ((image = game.getImage(fileIndex)) != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }
}
