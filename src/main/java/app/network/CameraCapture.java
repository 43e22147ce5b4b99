package app.network;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a photo with the phone's camera. The constructor opens the camera and puts its viewfinder
 * in ChatCanvas.cameraForm; start() takes the picture as JPEG, at the size chosen in Camera
 * Settings, into data, and paint shows it on the canvas until it is sent or dropped.
 * captureState: 0 viewfinder, 1 taking the picture, 2 picture in data, 3 failed.
 */
public class CameraCapture implements Runnable {

    /** 0 viewfinder, 1 capturing, 2 picture taken (data set), 3 capture failed. */
    public int state = 0;
    /** The JPEG picture, once captureState is 2. */
    public byte[] data = null;

    private ChatCanvas screen;
    /**
     * player and videoControl are read and cleared under this object's lock, so a capture sees
     * null once stop has run.
     */
    private Player player = null;
    private VideoControl videoControl = null;
    /** The picture scaled to fit the screen. */
    private Image preview = null;
    /** Text shown under the picture. */
    private String status = "Taking picture...";

    /**
     * Opens the camera and shows its viewfinder in the canvas's camera form. Throws when the phone
     * has no camera the application can use.
     */
    public CameraCapture(ChatCanvas screen) throws Exception {
        this.screen = screen;
        try {
            player = Manager.createPlayer("capture://video");

            if (player == null) {
                throw new MediaException("No camera");
            }

            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");

            if (videoControl == null) {
                throw new MediaException("No video control");
            }

            // With USE_GUI_PRIMITIVE and null, this returns an LCDUI Item that can go into a Form.
            Item viewfinder = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

            // With the small camera option, the preview is drawn at 120x160, as in calibration.
            if (ChatCanvas.cameraResolution == 1) {
                videoControl.setDisplaySize(120, 160);
            }

            screen.cameraForm.append(viewfinder);

            player.start();
        } catch (Exception e) {
            // Releases the camera before rethrowing, so that a later attempt can open it.
            stop();

            throw e;
        }
    }

    /**
     * Takes the picture on a thread of its own; captureState turns 2 (or 3 on failure) and the
     * canvas is repainted.
     */
    public void start() {
        new Thread(this).start();
    }

    /** Takes the snapshot, then closes the camera. */
    public void run() {
        VideoControl control;
        synchronized (this) {
            // Copied under the lock because stop may clear the field from another thread.
            control = videoControl;
        }
        try {
            if (control == null) {
                throw new MediaException("Camera closed");
            }

            // For example, this gives "encoding=jpeg&width=240&height=320", or just
            // "encoding=jpeg" for the default.
            byte[] picture = control.getSnapshot(new StringBuffer("encoding=jpeg")
                    .append(chosenSize()).toString());

            preview = FilePicker.makeThumbnail(picture, screen.getWidth() - 8, FilePicker.previewHeight(screen));

            // The size is rounded up to whole KB: 1500 bytes shows 2 KB, 1024 shows 1 KB.
            status = new StringBuffer("Photo taken (").append((picture.length + 1023) / 1024)
                    .append(" KB). Press Continue to send it.").toString();

            // data is set before state turns 2.
            data = picture;

            state = 2;
        } catch (Throwable e) {
            data = null;

            status = "Unable to take a picture. " + e.toString();

            state = 3;
        }

        // The picture is kept in data; the camera is not needed any more.
        stop();

        screen.repaint();
    }

    /**
     * Returns the "&width=..&height=.." part for the size chosen in Camera Settings, or "" for the
     * camera default. A size that calibration recorded as unusable falls back to the default.
     */
    private static String chosenSize() {
        int option = ChatCanvas.readSetting(8);

        // An option outside 1 to 8, or one recorded as 0, uses the camera default.
        if (option < 1 || option > 8 || ChatCanvas.readResolution(option) == 0) {
            return "";
        }

        // Options 1 to 4 are portrait and 5 to 8 the same sizes in landscape; default is only
        // reached by option 8.
        switch (option) {
        case 1:
            return "&width=120&height=160";
        case 2:
            return "&width=240&height=320";
        case 3:
            return "&width=288&height=352";
        case 4:
            return "&width=480&height=640";
        case 5:
            return "&width=160&height=120";
        case 6:
            return "&width=320&height=240";
        case 7:
            return "&width=352&height=288";
        default:
            return "&width=640&height=480";
        }
    }

    /** Draws the picture being taken or taken, with its status, over the whole canvas. */
    public void paint(Graphics g) {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The title bar is the font height plus 6 pixels.
        int titleHeight = font.getHeight() + 6;

        g.setClip(0, 0, width, height);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        FilePicker.drawTitle(g, "Camera", width, titleHeight);

        Image shown = preview;

        if (state == 2 && shown != null) {
            // Centers the picture in the preview area below the title; an area 200 high and an
            // image 150 high give an offset of 25.
            g.drawImage(shown, width / 2, titleHeight + 4 + (FilePicker.previewHeight(screen) - shown.getHeight()) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }

        g.setFont(font);
        g.setColor(0, 0, 0);
        // The text starts three lines plus 4 pixels above the bottom; while capturing (state 1) it
        // is fixed.
        FilePicker.drawWrapped(g, state == 1 ? "Taking picture..." : status, 4,
                height - (3 * font.getHeight() + 4), width - 8);
    }

    /** Stops and closes the camera. Safe to call more than once. */
    public void stop() {
        Player closing;
        synchronized (this) {
            // Taking and clearing the fields under the lock means a second call finds null and
            // does nothing.
            closing = player;
            player = null;
            videoControl = null;
        }
        if (closing != null) {
            try {
                // stop() may throw on a player that never started; close() must run regardless.
                closing.stop();
            } catch (Exception e) {
            }
            // close releases the camera for other players.
            closing.close();
        }
    }

    /** CameraCapture keeps no static state; nothing to reset. */
    public static void cleanup() {
    }
}
