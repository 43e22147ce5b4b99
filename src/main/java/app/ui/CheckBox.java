/*
 * Paints a checkbox as a 12 by 12 icon chosen by focus and checked state; the label is not drawn
 * here.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class CheckBox {
    public String label;
    public boolean checked = false;

    public CheckBox(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public void paint(Graphics g, int x, int y, boolean focused) {
        if (focused) {
            // Icons 3 and 4 are the focused unchecked and checked images; 1 and 2 are the
            // unfocused ones.
            g.drawRGB(MainScreen.getIconPixels(checked ? 4 : 3), 0, 12, x, y + 1, 12, 12,
                    true);
        } else {
            g.drawRGB(MainScreen.getIconPixels(checked ? 2 : 1), 0, 12, x, y + 1, 12, 12,
                    true);
        }
    }
}
