/*
 * Captures the font style, size and colour in use on a Graphics when built, then draws its text
 * with them, optionally boxed as the chosen link.
 */
package app.protocol;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LinkText {
	public String text;
	public int style;
	public int color;
	public int size;

	public LinkText(Graphics graphics, String label) {
		style = 0;
		style = graphics.getFont().getStyle();
		text = label;
		color = graphics.getColor();
		size = graphics.getFont().getSize();
	}

	/**
	 * Highlighting fills a box sized to the text, outlines it with a dotted stroke, then restores
	 * the solid stroke. It also sets LoginSession.softKeyLabel as a side effect. The text is drawn
	 * anchored top-left.
	 */
	public void paint(Graphics graphics, int x, int y, boolean highlighted) {
		graphics.setFont(Font.getFont(64, style, size));
		if (highlighted) {
			graphics.setColor(14017530);
			graphics.fillRect(x, y, graphics.getFont().stringWidth(text), graphics.getFont().getHeight());
			graphics.setColor(0, 0, 0);
			graphics.setStrokeStyle(1);
			graphics.drawRect(x, y, graphics.getFont().stringWidth(text), graphics.getFont().getHeight());
			LoginSession.softKeyLabel = "Open link";
			graphics.setStrokeStyle(0);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}
}
