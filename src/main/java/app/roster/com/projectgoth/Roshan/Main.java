package app.roster.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.dispatch.CleanupDispatcher;
import app.roster.ChatCanvas;

/**
 * The roster MIDlet: shows the main canvas, and holds the connection setting that the canvas
 * writes and the transport reads.
 */
public class Main extends MIDlet {
    public static final int HTTP = 1;
    public static final int TCP = 2;
    public static int connectionType = HTTP;
    public static String version;

    private ChatCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            version = getAppProperty("MIDlet-Version");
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
            CleanupDispatcher.dispatchCleanup(15245, 3, i);
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cleanup() {
        connectionType = HTTP;
        version = null;
    }
}
