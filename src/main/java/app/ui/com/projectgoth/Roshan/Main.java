package app.ui.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.dispatch.CleanupDispatcher;
import app.ui.MainScreen;

/**
 * The ui MIDlet: shows the main canvas, and holds the connection settings that the canvas writes
 * and the transport reads.
 */
public class Main extends MIDlet {
    public static final int MODE_HTTP = 1;
    public static final int MODE_TCP = 2;
    public static int connectionMode = MODE_HTTP;
    public static String clientVersion;

    private MainScreen screen;

    protected void startApp() {
        if (screen == null) {
            clientVersion = getAppProperty("MIDlet-Version");
            screen = new MainScreen(this);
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
            CleanupDispatcher.dispatchCleanup(15245, 1, i);
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cleanup() {
        connectionMode = MODE_HTTP;
        clientVersion = null;
    }
}
