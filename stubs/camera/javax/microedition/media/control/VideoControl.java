/*
 * Stand-in for the phone's camera under MicroEmulator: the MMAPI VideoControl interface, which
 * MicroEmulator 2.0.4 does not provide. Only the members the client calls are declared. Plain Java,
 * compiled against MicroEmulator and put before it on the class path; never part of the suite jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Controls the display of video and takes snapshots from a camera player.
 */
public interface VideoControl extends Control {

    /** initDisplayMode mode: the video is shown in a GUI primitive (an lcdui Item). */
    int USE_GUI_PRIMITIVE = 0;

    /** initDisplayMode mode: the video is drawn directly on a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Sets how the video is shown. With USE_GUI_PRIMITIVE and a null or "javax.microedition.lcdui.Item"
     * argument, returns the lcdui Item that shows the video.
     */
    Object initDisplayMode(int mode, Object arg);

    /** Resizes the shown video (the viewfinder) to width x height pixels. */
    void setDisplaySize(int width, int height) throws MediaException;

    /**
     * Takes a picture and returns it encoded as imageType asks, e.g.
     * "encoding=jpeg&amp;width=320&amp;height=240" (null = the default encoding and size).
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
