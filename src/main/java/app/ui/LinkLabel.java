/*
 * A text link that captures the graphics context's font style, size and colour when it is built.
 * It later repaints its text with them and highlights it when focused.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LinkLabel {
    public String text;
    public int color;
    public int fontSize;
    public int fontStyle = 0;

    public LinkLabel(Graphics g, String text) {
        // Capturing the state here keeps later Graphics changes from altering the link's look.
        fontStyle = g.getFont().getStyle();
        this.text = text;
        color = g.getColor();
        fontSize = g.getFont().getSize();
    }

    public void paint(Graphics g, int x, int y, boolean focused) {
        g
                .setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle,
                        fontSize));
        // Focus draws a light-blue box the size of the text with a dotted outline and sets the
        // shared soft key caption.
        if (focused) {
            g.setColor(0xd5e3fa);
            g.fillRect(x, y, g.getFont().stringWidth(text), g
                    .getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x, y, g.getFont().stringWidth(text), g
                    .getFont().getHeight());
            ChatSession.softKeyLabel = "Open link";
            // Restores the solid stroke so later drawing isn't dotted.
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
