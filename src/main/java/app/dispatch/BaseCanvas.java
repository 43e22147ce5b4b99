package app.dispatch;

import javax.microedition.lcdui.Canvas;

/**
 * Base of the five main canvases. MIDP delivers key presses to keyPressed; they are handed to the
 * canvas's own handler, handleKey.
 */
public abstract class BaseCanvas extends Canvas {

    protected void keyPressed(int keyCode) {
        // Only presses reach handleKey; repeats and releases are not passed on.
        handleKey(keyCode);
    }

    public abstract void handleKey(int keyCode);
}
