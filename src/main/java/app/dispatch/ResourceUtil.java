package app.dispatch;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources shared by the five clients: images from the suite jar, record stores, the log stream,
 * and the first look at every command. The two trailing numbers of loadImage and openStore are
 * the callers' own (-115 and the package's number) and take no part here.
 */
public class ResourceUtil {
    /**
     * This is static, so assigning another stream redirects the log for every caller.
     */
    public static PrintStream out = System.out;

    public static Image loadImage(String path, int key, int owner) throws IOException {
        // The path is resolved inside the suite jar; an image that is not found throws
        // IOException.
        return Image.createImage(path);
    }

    public static RecordStore openStore(String name, boolean create, int key, int owner)
            throws RecordStoreException {
        // When create is false and the store is missing, RecordStoreNotFoundException is thrown.
        return RecordStore.openRecordStore(name, create);
    }

    /** Returns whether the command was taken here; no command is, so each canvas handles its own. */
    public static boolean handleCommand(BaseCanvas canvas, Command command, Displayable displayable) {
        return false;
    }
}
