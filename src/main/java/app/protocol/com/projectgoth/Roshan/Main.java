package app.protocol.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.dispatch.CleanupDispatcher;
import app.protocol.ChatCanvas;

/**
 * The protocol MIDlet: shows the main canvas, and holds the connection settings that the canvas
 * writes and the transport reads.
 */
public class Main extends MIDlet {
    public static final int HTTP_MODE = 1;
    public static final int TCP_MODE = 2;
    public static int connectionMode = HTTP_MODE;
    public static String clientTag;

    private ChatCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            clientTag = getAppProperty("MIDlet-Version");
            canvas = new ChatCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * The exit, by the user's Exit or by the host: the package's static state goes back as it was
     * before the MIDlet ran, so that the MIDlet started again in the same VM starts clean.
     */
    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < 12; i++) {
            CleanupDispatcher.dispatchCleanup(15245, 0, i);
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cleanup() {
        connectionMode = HTTP_MODE;
        clientTag = null;
    }
}
