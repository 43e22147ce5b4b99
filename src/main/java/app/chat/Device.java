package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers: page base URLs, device capabilities, string replacement, text wrapping and the
 * frames of buttons and input fields. The frame helpers take (g, x1, x2, y1, y2): left and right
 * edge, then top and bottom edge, all inclusive.
 */
public class Device {

    /**
     * Returns the base URL of a page: everything up to and including the last '/' of its path,
     * without query or fragment. For example "http://host/dir/page?x" gives "http://host/dir/"
     * and "http://host" gives "http://host/". Null stays null.
     */
    public static String getBaseUrl(String url) {
        // Null in, null out; every other input gets a base that ends in '/'.
        if (url == null) {
            return null;
        }
        String base = url;
        int cut = base.indexOf('?');
        if (cut != -1) {
            base = base.substring(0, cut);
        }
        cut = base.indexOf('#');
        if (cut != -1) {
            base = base.substring(0, cut);
        }
        // The path starts at the first '/' after "scheme://host".
        int hostStart = base.indexOf("://");
        // Searching for the path after "://" keeps the slashes of "//" from being taken as the
        // path; with no scheme the search starts at 0.
        hostStart = hostStart == -1 ? 0 : hostStart + 3;
        int pathStart = base.indexOf('/', hostStart);
        if (pathStart == -1) {
            return base + "/";
        }
        return base.substring(0, base.lastIndexOf('/') + 1);
    }

    /** True when the device reports video capture or snapshot encodings (MMAPI properties). */
    public static boolean isCameraAvailable() {
        String capture = System.getProperty("supports.video.capture");
        // The property is compared ignoring case, so "TRUE" also counts.
        if (capture != null && capture.toLowerCase().equals("true")) {
            return true;
        }
        String encodings = System.getProperty("video.snapshot.encodings");
        return encodings != null && encodings.trim().length() > 0;
    }

    /** True when the device has the JSR-75 FileConnection API. */
    public static boolean isStorageAvailable() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** Replaces every occurrence of from in text with to. */
    public static String replaceAll(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        // The search goes on after the replaced match and never reads the replacement, so
        // replacing "a" by "aa" ends, and "aaa" with from "aa" changes only the first pair.
        while ((found = text.indexOf(from, start)) != -1) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        result.append(text.substring(start));
        return result.toString();
    }

    /**
     * Encodes text for a form's query or post data: its UTF-8 bytes, each letter, digit and
     * "-_.*" kept and every other byte written as %XX (a space as %20). Null is written as "null".
     */
    public static String urlEncode(String text) {
        byte[] bytes;
        try {
            bytes = String.valueOf(text).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = String.valueOf(text).getBytes();
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed; without the mask a byte such as 0xC3 would give a negative b
            // and a bad index into the hex digits.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1) {
                result.append((char) b);
            } else {
                // Each byte becomes two hex digits: 0xC3 0xA9 is written "%C3%A9".
                result.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return result.toString();
    }

    /**
     * Splits text into lines no wider than width in the given font. Lines break at '\n', then at
     * spaces; a word wider than the line is cut. Null text gives no lines.
     */
    public static Vector wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        // A width below 1 is raised to 1; every line still takes at least one character.
        if (width < 1) {
            width = 1;
        }
        int start = 0;
        // "<=" makes text ending in '\n' give a final empty line, and makes "" give one empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (font.stringWidth(paragraph) > width) {
                // At least one character goes on each line, even one wider than width, so the loop
                // always moves on.
                int fit = 1;
                while (fit < paragraph.length() && font.stringWidth(paragraph.substring(0, fit + 1)) <= width) {
                    fit++;
                }
                // The space may sit at index fit, just after the part that fits. A space at index
                // 0 is ignored and the word is cut at fit instead.
                int space = paragraph.lastIndexOf(' ', fit);
                int breakAt = space > 0 ? space : fit;
                lines.addElement(paragraph.substring(0, breakAt));
                // The space at the break is dropped; a cut word keeps all its characters.
                paragraph = paragraph.substring(space > 0 ? breakAt + 1 : breakAt);
            }
            lines.addElement(paragraph);
            start = end + 1;
        }
        return lines;
    }

    /** Draws a button's outline with a white inside. */
    public static void drawButtonFrame(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(255, 255, 255);
        // The outline covers x1..x2, so the fill covers only x1+1..x2-1 inside it.
        g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
        g.setColor(51, 85, 153);
        g.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 4, 4);
    }

    /** Marks a button as focused: a darker outline and an inner orange ring. */
    public static void drawFocusFrame(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(0, 0, 102);
        g.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 4, 4);
        g.setColor(255, 153, 0);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
    }

    /** Draws an input field: white box with a grey, inset-looking border. */
    public static void drawField(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(255, 255, 255);
        // fillRect covers x1..x2-1; the border lines below then cover the inclusive edges x1 and
        // x2.
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(128, 128, 128);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(200, 200, 200);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
    }

    /** Marks an input field as focused with a blue border. */
    public static void drawFocus(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(51, 85, 153);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        // The second rectangle is one pixel outside the box, giving a two-pixel border that
        // reaches past x1..x2.
        g.drawRect(x1 - 1, y1 - 1, x2 - x1 + 2, y2 - y1 + 2);
    }

    /** Device keeps no static state, so there is nothing to reset. */
    public static void cleanup() {
    }
}
