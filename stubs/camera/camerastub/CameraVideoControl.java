/*
 * Stand-in for the phone's camera under MicroEmulator: the VideoControl of the stand-in camera.
 * Snapshots are real JPEG (or PNG) pictures of the generated scene, made with java.awt and
 * javax.imageio. Plain Java, never part of the suite jar.
 */
package camerastub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * Viewfinder and snapshots of the stand-in camera. The sensor is 640x480 (landscape): a snapshot
 * wider than 640 or taller than 480 fails with a MediaException, as on a phone whose camera cannot
 * give that size.
 */
public final class CameraVideoControl implements VideoControl {

    /** Sensor size. */
    public static final int SENSOR_WIDTH = 640;
    public static final int SENSOR_HEIGHT = 480;

    /** Size of a snapshot that names no size. */
    public static final int DEFAULT_WIDTH = 320;
    public static final int DEFAULT_HEIGHT = 240;

    /** Viewfinder size until setDisplaySize. */
    private static final int DISPLAY_WIDTH = 160;
    private static final int DISPLAY_HEIGHT = 120;

    private final CameraPlayer player;
    private Viewfinder viewfinder = null;
    private Thread preview = null;

    CameraVideoControl(CameraPlayer player) {
        this.player = player;
    }

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (viewfinder != null) {
            throw new IllegalStateException("display mode already set");
        }
        // Only USE_GUI_PRIMITIVE is accepted, so USE_DIRECT_VIDEO, which MMAPI defines for drawing
        // the video on a Canvas, gets IllegalArgumentException here.
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("the stand-in camera supports USE_GUI_PRIMITIVE only");
        }
        if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
            throw new IllegalArgumentException("unsupported GUI primitive " + arg);
        }
        viewfinder = new Viewfinder(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        if (player.getState() == CameraPlayer.STARTED) {
            startPreview();
        }
        return viewfinder;
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        if (viewfinder == null) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad display size " + width + "x" + height);
        }
        viewfinder.setSize(width, height);
    }

    /**
     * No permission is checked here, while MMAPI's getSnapshot may throw SecurityException, and
     * the picture is drawn from Scene at the current time rather than taken from a camera.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        synchronized (this) {
            if (player.getState() == CameraPlayer.CLOSED) {
                throw new IllegalStateException("player is closed");
            }
            if (viewfinder == null) {
                throw new IllegalStateException("initDisplayMode has not been called");
            }
        }

        String encoding = "jpeg";
        int width = -1;
        int height = -1;
        if (imageType != null && imageType.length() > 0) {
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                if (params[i].length() == 0) {
                    continue;
                }
                int eq = params[i].indexOf('=');
                if (eq < 0) {
                    throw new MediaException("bad image type parameter " + params[i]);
                }
                String key = params[i].substring(0, eq).trim();
                String value = params[i].substring(eq + 1).trim();
                if (key.equals("encoding")) {
                    encoding = value.toLowerCase();
                } else if (key.equals("width")) {
                    width = number(value);
                } else if (key.equals("height")) {
                    height = number(value);
                }
            }
        }

        String format;
        if (encoding.equals("jpeg") || encoding.equals("jpg") || encoding.equals("image/jpeg")) {
            format = "jpg";
        } else if (encoding.equals("png") || encoding.equals("image/png")) {
            format = "png";
        } else {
            throw new MediaException("unsupported encoding " + encoding);
        }

        // A missing size is the default; one missing side follows the sensor's 4:3.
        if (width < 0 && height < 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        } else if (width < 0) {
            width = height * SENSOR_WIDTH / SENSOR_HEIGHT;
        } else if (height < 0) {
            height = width * SENSOR_HEIGHT / SENSOR_WIDTH;
        }
        if (width <= 0 || height <= 0) {
            throw new MediaException("bad snapshot size " + width + "x" + height);
        }
        if (width > SENSOR_WIDTH || height > SENSOR_HEIGHT) {
            throw new MediaException("snapshot size " + width + "x" + height
                    + " exceeds the " + SENSOR_WIDTH + "x" + SENSOR_HEIGHT + " sensor");
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        try {
            Scene.draw(new Scene.Painter() {
                public void setColor(int rgb) {
                    g.setColor(new java.awt.Color(rgb));
                }

                public void fillRect(int x, int y, int w, int h) {
                    g.fillRect(x, y, w, h);
                }

                public void fillOval(int x, int y, int w, int h) {
                    g.fillOval(x, y, w, h);
                }

                public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                    g.fillPolygon(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3);
                }
            }, width, height, System.currentTimeMillis());
        } finally {
            g.dispose();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, format, out)) {
                throw new MediaException("no " + format + " writer");
            }
        } catch (IOException e) {
            throw new MediaException("encoding failed: " + e);
        }
        return out.toByteArray();
    }

    private static int number(String value) throws MediaException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MediaException("bad number " + value);
        }
    }

    /** Called by the player when it starts: the viewfinder moves. */
    synchronized void startPreview() {
        if (viewfinder == null || preview != null) {
            return;
        }
        final Viewfinder shown = viewfinder;
        shown.setLive(true);
        preview = new Thread("camera viewfinder") {
            public void run() {
                while (true) {
                    synchronized (CameraVideoControl.this) {
                        if (preview != this) {
                            return;
                        }
                    }
                    shown.tick();
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        preview.setDaemon(true);
        preview.start();
    }

    /** Called by the player when it stops or closes: the viewfinder freezes. */
    synchronized void stopPreview() {
        if (preview != null) {
            preview.interrupt();
            preview = null;
        }
        if (viewfinder != null) {
            viewfinder.setLive(false);
        }
    }
}
