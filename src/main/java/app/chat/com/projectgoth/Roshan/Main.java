package app.chat.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.dispatch.CleanupDispatcher;
import app.chat.MainCanvas;

/**
 * The chat MIDlet: shows the main canvas, and holds the connection settings that the canvas writes
 * and the transport reads.
 */
public class Main extends MIDlet {
    public static final int connectionHttp = 1;
    public static final int connectionTcp = 2;
    public static int connectionType = connectionHttp;
    public static String clientId;

    private MainCanvas screen;

    protected void startApp() {
        if (screen == null) {
            clientId = getAppProperty("MIDlet-Version");
            screen = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    /**
     * The exit, by the user's Exit or by the host: the package's static state goes back as it was
     * before the MIDlet ran, so that the MIDlet started again in the same VM starts clean.
     */
    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < 12; i++) {
            CleanupDispatcher.dispatchCleanup(15245, 2, i);
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cleanup() {
        connectionType = connectionHttp;
        clientId = null;
    }
}
