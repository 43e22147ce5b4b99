package app.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picks a picture from the phone's storage. It browses the file system roots and folders
 * (JSR-75) and lists the .jpg, .jpeg and .png files; choosing a file reads it into data and shows
 * it. state 0 is choosing; any other state shows the chosen picture with status.
 */
public class FilePicker implements Runnable {

    /** 0 while choosing, 1 once a file was chosen (data, or status if it could not be read). */
    public int state = 0;
    /** The chosen picture's bytes. */
    public byte[] data = null;
    /** Text shown with the chosen picture. */
    public String status = "Processing...";
    /** Where pictures come from: 0 = storage. */
    public int mode = 0;

    private ChatCanvas screen;
    /** URL of the folder listed ("file:///c/photos/"), or null while the roots are listed. */
    private String folder = null;
    /** Names shown: roots, ".." for the parent, folders (ending in "/"), then pictures. */
    private Vector entries = new Vector();
    private int selected = 0;
    private int firstShown = 0;
    /**
     * This is 5 until the first paint sets it from the screen height; left and right step by this
     * many rows.
     */
    private int rowsShown = 5;
    /** True while the worker lists a folder or reads a file. */
    private boolean busy = false;
    /** Shown instead of the list when it is empty or could not be read. */
    private String message = null;
    /** The chosen picture scaled to fit the screen. */
    private Image preview = null;

    /** What the worker does next: 1 list the roots, 2 list a folder, 3 read a file. */
    private int job = 0;
    private String jobUrl = null;

    public FilePicker(ChatCanvas screen) {
        this.screen = screen;
    }

    /** Starts browsing at the storage roots. */
    public void start() {
        runJob(1, null);
    }

    /**
     * Acts on the selected entry: enters a root or folder, goes up for "..", or reads the chosen
     * picture into data and shows it (state 1).
     */
    public void choose() {
        String name;
        synchronized (this) {
            // Ignored while a job runs or a picture is shown, so repeated key presses cannot start
            // a second worker.
            if (busy || state != 0) {
                return;
            }
            // Continue on a message only dismisses it and does not act on the entry under it.
            if (message != null) {
                message = null;
                screen.repaint();
                return;
            }
            if (selected < 0 || selected >= entries.size()) {
                return;
            }
            name = (String) entries.elementAt(selected);
        }

        if (name.equals("..")) {
            // Going up from a top-level folder (whose parent is null) lists the roots again.
            runJob(parentOf(folder) == null ? 1 : 2, parentOf(folder));
        } else if (name.endsWith("/")) {
            runJob(2, (folder == null ? "file:///" : folder) + name);
        } else {
            synchronized (this) {
                // state changes before the read starts, so paint shows the picture screen with
                // "Processing..." at once. readFile also checks state to see whether the list came
                // back in the meantime.
                state = 1;
                data = null;
                preview = null;
                status = "Processing...";
            }
            runJob(3, folder + name);
        }
        screen.repaint();
    }

    /** Selects the previous entry. */
    public void up() {
        moveBy(-1);
    }

    /** Selects the next entry. */
    public void down() {
        moveBy(1);
    }

    /** Goes one screenful up the list. */
    public void left() {
        moveBy(-rowsShown);
    }

    /** Goes one screenful down the list. */
    public void right() {
        moveBy(rowsShown);
    }

    /**
     * Synchronized so the worker cannot replace entries between the size check and the clamp.
     */
    private synchronized void moveBy(int step) {
        if (state != 0 || busy) {
            return;
        }
        // A key press first dismisses a message shown in place of the list.
        if (message != null) {
            message = null;
            return;
        }
        if (entries.size() == 0) {
            return;
        }
        // Clamped to the list: with 12 entries, selected 10 and a step of 5 stops at 11.
        selected += step;
        if (selected < 0) {
            selected = 0;
        }
        if (selected >= entries.size()) {
            selected = entries.size() - 1;
        }
    }

    /** Returns the URL of the folder above url, or null when url is a root (or null). */
    private static String parentOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url.substring("file:///".length(), url.length() - 1);
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        return "file:///" + path.substring(0, slash + 1);
    }

    private synchronized void runJob(int what, String url) {
        // Only one worker runs at a time. A request made while busy is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        job = what;
        jobUrl = url;
        // The worker reads job and jobUrl under the same lock, so it sees the values set just
        // above.
        new Thread(this).start();
    }

    /** Worker: lists the roots or a folder, or reads the chosen file. */
    public void run() {
        int what;
        String url;
        synchronized (this) {
            what = job;
            url = jobUrl;
        }
        // busy is cleared in finally, so even a job that ends abnormally lets the next key press
        // through.
        try {
            if (what == 3) {
                readFile(url);
            } else {
                listFolder(what == 1 ? null : url);
            }
        } finally {
            synchronized (this) {
                busy = false;
            }
            screen.repaint();
        }
    }

    private void listFolder(String url) {
        Vector folders = new Vector();
        Vector pictures = new Vector();
        String error = null;
        FileConnection connection = null;
        try {
            if (url == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    // Roots get a trailing '/' so that choose() enters them as folders.
                    insertSorted(folders, root.endsWith("/") ? root : root + "/");
                }
            } else {
                connection = (FileConnection) Connector.open(url, Connector.READ);
                Enumeration names = connection.list();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.endsWith("/")) {
                        insertSorted(folders, name);
                    } else if (isPicture(name)) {
                        insertSorted(pictures, name);
                    }
                }
            }
        } catch (Throwable e) {
            // Catches Throwable, so a refused permission or an Error also ends as a message
            // instead of killing the worker.
            error = "Unable to open " + (url == null ? "storage" : url.substring("file:///".length()))
                    + ". " + e.toString();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }

        synchronized (this) {
            if (error != null) {
                // The list shown stays as it was; the error covers it until the next key press.
                message = error;
                return;
            }
            Vector shown = new Vector();
            if (url != null) {
                // ".." comes first in every folder; the root list has none.
                shown.addElement("..");
            }
            for (int i = 0; i < folders.size(); i++) {
                shown.addElement(folders.elementAt(i));
            }
            for (int i = 0; i < pictures.size(); i++) {
                shown.addElement(pictures.elementAt(i));
            }
            // All of these change together under the lock, so paint never shows the new entries
            // under the old folder.
            folder = url;
            entries = shown;
            selected = 0;
            firstShown = 0;
            // An empty folder gets no message; paint shows "No pictures here" below its ".."
            // entry.
            message = (url == null && shown.size() == 0) ? "No storage found" : null;
        }
    }

    private void readFile(String url) {
        FileConnection connection = null;
        InputStream in = null;
        byte[] bytes = null;
        Image picture = null;
        String error = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reading stops at end of stream, and also on a read that returns 0 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
            // Scaled to the screen width less 8 and to the height left between the title and the
            // status lines.
            picture = makeThumbnail(bytes, screen.getWidth() - 8, previewHeight(screen));
            if (picture == null) {
                error = "This file is not a picture the phone can show.";
                // Bytes the phone cannot decode are dropped, so data stays null for them.
                bytes = null;
            }
        } catch (Throwable e) {
            error = "Unable to read the file. " + e.toString();
            bytes = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }

        synchronized (this) {
            // Back may have returned to the list while the file was read.
            if (state == 0) {
                return;
            }
            String name = url.substring(url.lastIndexOf('/') + 1);
            if (bytes != null) {
                preview = picture;
                data = bytes;
                // KB rounds up: 1 byte gives 1 KB, 2048 bytes give 2 KB, and 2049 bytes give 3 KB.
                status = new StringBuffer(name).append(" (").append((bytes.length + 1023) / 1024)
                        .append(" KB). Press Continue to send it.").toString();
            } else {
                status = name + ": " + error;
            }
        }
    }

    private static boolean isPicture(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static void insertSorted(Vector list, String name) {
        String key = name.toLowerCase();
        int i = list.size();
        // Inserts from the end and ignores case, so "A.png" sorts before "b.jpg". Names that
        // compare equal keep the order in which they were listed.
        while (i > 0 && ((String) list.elementAt(i - 1)).toLowerCase().compareTo(key) > 0) {
            i--;
        }
        list.insertElementAt(name, i);
    }

    /** Room left on the screen for the picture between the title and the status lines. */
    static int previewHeight(ChatCanvas screen) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The screen height less the title strip (fh+6) and three status lines (3·fh+8). With fh =
        // 15 that is height − 21 − 53.
        return screen.getHeight() - (font.getHeight() + 6) - (3 * font.getHeight() + 8);
    }

    /** Draws the list being browsed, or the chosen picture with its status, over the whole canvas. */
    public void paint(Graphics g) {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int titleHeight = font.getHeight() + 6;

        g.setClip(0, 0, width, height);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        synchronized (this) {
            if (state != 0) {
                drawTitle(g, "Send Photo", width, titleHeight);
                if (preview != null) {
                    // The picture is centred in the space left between the title and the status
                    // lines.
                    g.drawImage(preview, width / 2,
                            titleHeight + 4 + (previewHeight(screen) - preview.getHeight()) / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                g.setFont(font);
                g.setColor(0, 0, 0);
                // The status takes the last three lines of the screen.
                drawWrapped(g, status, 4, height - (3 * font.getHeight() + 4), width - 8);
                return;
            }

            drawTitle(g, folder == null ? "Storage" : folder.substring("file:///".length()), width, titleHeight);

            g.setFont(font);
            int y = titleHeight + 2;
            if (busy) {
                g.setColor(0, 0, 0);
                drawWrapped(g, "Processing...", 4, y + 2, width - 8);
                return;
            }
            if (message != null) {
                g.setColor(0, 0, 0);
                drawWrapped(g, message, 4, y + 2, width - 8);
                return;
            }
            // The list holds nothing but ".." (or no roots at all), and the text is put below the
            // ".." row.
            if (entries.size() == (folder == null ? 0 : 1)) {
                g.setColor(0, 0, 0);
                g.drawString("No pictures here", 4, y + 2 + (folder == null ? 0 : font.getHeight() + 4),
                        Graphics.LEFT | Graphics.TOP);
            }

            int rowHeight = font.getHeight() + 4;
            // Recomputed on every paint, so left and right page by what fits on the screen; it is
            // never below 1.
            rowsShown = Math.max(1, (height - y) / rowHeight);
            // Moves the visible window only as far as needed to keep the selected row on screen.
            if (selected < firstShown) {
                firstShown = selected;
            }
            if (selected >= firstShown + rowsShown) {
                firstShown = selected - rowsShown + 1;
            }

            for (int i = firstShown; i < entries.size() && i < firstShown + rowsShown; i++) {
                String name = (String) entries.elementAt(i);
                int rowY = y + (i - firstShown) * rowHeight;
                if (i == selected) {
                    g.setColor(142, 179, 231);
                    g.fillRect(2, rowY, width - 4, rowHeight);
                    g.setColor(51, 85, 153);
                    g.drawRect(2, rowY, width - 5, rowHeight - 1);
                }
                drawGlyph(g, name, 6, rowY + 2, rowHeight - 4);
                g.setColor(0, 0, 0);
                String label = name.equals("..") ? "[Up]"
                        : (name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
                g.drawString(ChatCanvas.truncate(label, width - 12 - rowHeight - 4, g),
                        10 + rowHeight, rowY + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** A small folder, arrow or picture sign in front of an entry. */
    private static void drawGlyph(Graphics g, String name, int x, int y, int size) {
        if (name.equals("..")) {
            g.setColor(51, 85, 153);
            g.fillTriangle(x + size / 2, y, x, y + size - 1, x + size - 1, y + size - 1);
        } else if (name.endsWith("/")) {
            g.setColor(230, 190, 60);
            g.fillRect(x, y + size / 4, size, size - size / 4);
            g.fillRect(x, y + size / 8, size / 2, size / 4);
            g.setColor(150, 110, 20);
            g.drawRect(x, y + size / 4, size - 1, size - size / 4 - 1);
        } else {
            g.setColor(120, 170, 230);
            g.fillRect(x, y, size, size);
            g.setColor(60, 150, 60);
            g.fillTriangle(x, y + size - 1, x + size / 2, y + size / 3, x + size - 1, y + size - 1);
            g.setColor(80, 80, 80);
            g.drawRect(x, y, size - 1, size - 1);
        }
    }

    /** Draws a title strip across the top, in the colours of the contact list frame. */
    static void drawTitle(Graphics g, String title, int width, int height) {
        g.setColor(142, 179, 231);
        g.fillRect(0, 0, width, height);
        g.setColor(51, 85, 153);
        g.drawLine(0, height - 1, width, height - 1);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(ChatCanvas.truncate(title, width - 8, g), 4, 3, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws text from (x, y) broken into lines at spaces to fit width; returns the y below it. */
    static int drawWrapped(Graphics g, String text, int x, int y, int width) {
        if (text == null) {
            return y;
        }
        Font font = g.getFont();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int fit = start;
            while (end < text.length()) {
                // Grows the line one word at a time and stops before the word that would make it
                // too wide.
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = text.length();
                }
                if (font.stringWidth(text.substring(start, next)) > width) {
                    break;
                }
                fit = next;
                end = next;
            }
            // A word longer than the line is cut to what fits.
            if (fit == start) {
                fit = start + 1;
                while (fit < text.length() && font.stringWidth(text.substring(start, fit + 1)) <= width) {
                    fit++;
                }
            }
            g.drawString(text.substring(start, fit), x, y, Graphics.LEFT | Graphics.TOP);
            y += font.getHeight();
            // Spaces at the break are skipped, so the next line never starts with them.
            start = fit;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return y;
    }

    /**
     * Decodes a picture and scales it down (keeping its shape) to fit maxWidth x maxHeight.
     * Returns null when the bytes are not a picture the phone can decode.
     */
    static Image makeThumbnail(byte[] bytes, int maxWidth, int maxHeight) {
        Image image;
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Throwable e) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // A picture that already fits, or a bound below 1, is returned unscaled.
        if (maxWidth < 1 || maxHeight < 1 || (w <= maxWidth && h <= maxHeight)) {
            return image;
        }
        int tw = maxWidth;
        // Fits the width first, then the height if the picture is still too tall. For example,
        // 640x480 into 232x200 gives 232x174, which fits.
        int th = h * maxWidth / w;
        if (th > maxHeight) {
            th = maxHeight;
            tw = w * maxHeight / h;
        }
        if (tw < 1) {
            tw = 1;
        }
        if (th < 1) {
            th = 1;
        }
        // Nearest-neighbour scaling that reads one source row at a time, so only one row of w
        // pixels is held besides the output. With h = 480 and th = 174, output row 100 reads
        // source row 275.
        int[] row = new int[w];
        int[] scaled = new int[tw * th];
        for (int y = 0; y < th; y++) {
            image.getRGB(row, 0, w, 0, y * h / th, w, 1);
            for (int x = 0; x < tw; x++) {
                scaled[y * tw + x] = row[x * w / tw];
            }
        }
        // Passing false drops alpha, so transparent parts of a PNG come out opaque.
        return Image.createRGBImage(scaled, tw, th, false);
    }

    /** FilePicker keeps no static state; nothing to reset. */
    public static void cleanup() {
    }
}
