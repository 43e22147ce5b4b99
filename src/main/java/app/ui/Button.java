/*
 * Draws a push button: a frame sized to the label, a vertical white-to-blue gradient fill, and the
 * label text, plus a focus outline when pressed.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button {
    public String label;
    public boolean pressed = false;

    public Button(String label) {
        this.label = label;
    }

    public void paint(Graphics g, int x, int y, int width, int bottom,
                      boolean pressed) {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The width is the label's pixel width plus 10, so text drawn at x + 6 leaves 6 pixels on
        // the left and 4 on the right.
        int buttonWidth = g.getFont().stringWidth(label) + 10;
        Utils.drawButtonFrame(g, x, x + buttonWidth, y, bottom);
        // Rows y + 2 through bottom - 2 stay inside the frame and are shaded between y + 1 and
        // bottom - 1.
        for (int i = y + 2; i <= bottom - 2; i++) {
            int[] rgb = RosterView.gradient(255, 255, 255, 188, 212, 246, i,
                    y + 1, bottom - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x + 1, i, x + buttonWidth - 1, i);
        }
        // The pressed argument, not the field, decides the focus look; it also sets the shared
        // soft key caption.
        if (pressed) {
            Utils.drawButtonFocus(g, x, x + buttonWidth, y, bottom);
            ChatSession.softKeyLabel = "Go!";
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(label, x + 6, y + 1, Graphics.LEFT
                | Graphics.TOP);
    }
}
