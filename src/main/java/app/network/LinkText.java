package app.network;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Link text that remembers the font style, size and color in effect when it was created and paints
 * with them later.
 */
public class LinkText {
  public String text;
  public int style = 0;
  public int color;
  public int fontSize;

  /**
   * Captures the current Graphics state so the link keeps its look however the state changes
   * before it is painted.
   */
  public LinkText(Graphics g, String s) {
    this.style = g.getFont().getStyle();
    this.text = s;
    this.color = g.getColor();
    this.fontSize = g.getFont().getSize();
  }

  public void paint(Graphics g, int x, int y, boolean selected) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, style, fontSize));
    // When selected, the link gets a light fill and a dotted box the size of its text, and the
    // shared soft-key label is set.
    if (selected) {
      g.setColor(0xd5e3fa);
      g.fillRect(x, y, g.getFont().stringWidth(this.text), g.getFont().getHeight());
      g.setColor(0, 0, 0);
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawRect(x, y, g.getFont().stringWidth(this.text), g.getFont().getHeight());
      ChatSession.softKeyLabel = "Open link";

      // Resets the stroke so later drawing is not dotted.
      g.setStrokeStyle(Graphics.SOLID);
    }
    g.setColor(color);
    g.drawString(this.text, x, y, Graphics.LEFT | Graphics.TOP);
  }
}
