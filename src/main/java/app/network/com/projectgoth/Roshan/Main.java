package app.network.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.dispatch.CleanupDispatcher;
import app.network.ChatCanvas;

/**
 * The network MIDlet: shows the main canvas, and holds the connection setting that the canvas's
 * Connection Type screen writes and the transport reads.
 */
public class Main extends MIDlet {
    public static final int HTTP = 1;
    public static final int TCP = 2;
    public static int connectionType = HTTP;
    public static String clientVersion;

    private ChatCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            clientVersion = getAppProperty("MIDlet-Version");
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
            CleanupDispatcher.dispatchCleanup(15245, 4, i);
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cleanup() {
        connectionType = HTTP;
        clientVersion = null;
    }
}
