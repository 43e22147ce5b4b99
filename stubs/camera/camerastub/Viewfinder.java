/*
 * Stand-in for the phone's camera under MicroEmulator: the viewfinder Item that
 * VideoControl.initDisplayMode(USE_GUI_PRIMITIVE, null) returns. Plain Java, never part of the
 * suite jar.
 */
package camerastub;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * A Form item that shows what the stand-in camera sees, moving while the player runs.
 */
final class Viewfinder extends CustomItem {

    private int width;
    private int height;
    private volatile boolean live = false;
    private volatile long frozenAt = System.currentTimeMillis();

    Viewfinder(int width, int height) {
        super(null);
        this.width = width;
        this.height = height;
    }

    /** Changes the shown size; the Form lays the item out again. */
    void setSize(int w, int h) {
        width = w;
        height = h;
        invalidate();
    }

    /** Starts or stops the moving picture. */
    void setLive(boolean on) {
        if (!on) {
            frozenAt = System.currentTimeMillis();
        }
        live = on;
        repaint();
    }

    /** Asks for the next frame. */
    void tick() {
        repaint();
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getMinContentHeight() {
        return height;
    }

    protected int getPrefContentWidth(int h) {
        return width;
    }

    protected int getPrefContentHeight(int w) {
        return height;
    }

    protected void paint(final Graphics g, int w, int h) {
        long t = live ? System.currentTimeMillis() : frozenAt;
        Scene.draw(new Scene.Painter() {
            public void setColor(int rgb) {
                g.setColor(rgb);
            }

            public void fillRect(int x, int y, int rw, int rh) {
                g.fillRect(x, y, rw, rh);
            }

            public void fillOval(int x, int y, int ow, int oh) {
                g.fillArc(x, y, ow, oh, 0, 360);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        }, w, h, t);
        if (!live) {
            g.setColor(0x000000);
            g.drawRect(0, 0, w - 1, h - 1);
        }
    }
}
