package app.network.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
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
        // startApp runs again after a pause; the canvas and version are set only the first time.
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
     * before the MIDlet ran, so that the MIDlet started again in the same VM starts clean. The canvas
     * leaves the display first: the cleanups run on the display's thread once it shows a blank
     * screen, so that no paint of the canvas reads the state they put back. The display's thread
     * must not call it, as it waits for that thread.
     */
    protected void destroyApp(boolean unconditional) {
        Display display = Display.getDisplay(this);
        display.setCurrent(new Form(""));
        Runnable cleanups = new Runnable() {
            // Synchronized so that notify holds the monitor that destroyApp waits on.
            public synchronized void run() {
                // Dispatches a cleanup for each i from 0 to 11.
                for (int i = 0; i < 12; i++) {
                    CleanupDispatcher.dispatchCleanup(15245, 4, i);
                }
                notify();
            }
        };
        // callSerially is called inside the lock: run needs the same monitor, so its notify cannot
        // come before wait starts.
        synchronized (cleanups) {
            display.callSerially(cleanups);
            try {
                cleanups.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /** The user's Exit, from any thread, the display's own too: destroyApp runs on a thread of its own. */
    public void exit() {
        new Thread() {
            public void run() {
                destroyApp(true);
                // Reached only after destroyApp has returned, so the cleanups are done before the
                // MIDlet reports itself destroyed.
                notifyDestroyed();
            }
        }.start();
    }

    public static void cleanup() {
        // The values put back match the field initialisers.
        connectionType = HTTP;
        clientVersion = null;
    }
}
