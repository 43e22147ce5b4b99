/*
 * Holds one labelled text entry and paints it as a framed single-line box. When masked, the box
 * shows one asterisk per character instead of the text. A null title falls back to the label.
 * While a field is painted as selected, its title is written to AppState.currentTitle.
 */
package app.roster;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InputField {
	public String label = null;
	public String text = null;
	public boolean masked = false;

	public String title;

	public InputField(String label, String text, String title, boolean masked) {
		this.label = label;

		this.text = text;

		if(title != null)
			this.title = title;
		else
			this.title = label;

		this.masked = masked;
	}

	public void paint(Graphics g, int left, int top, int right, int bottom, boolean selected) {
		Utils.drawFrame(g, left, right, top, bottom);

		if(selected) {
			Utils.drawFocus(g, left, right, top, bottom);

			if(title != null)
				AppState.currentTitle = title;
		}

		g.setColor(0, 0, 0);

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		String item = "";

		if(masked) {
			for(int i = 0; i < text.length(); i++) {
				item += "*";
			}
		} else {
			item = text;
		}

		g.setColor(0, 0, 0);

		// The shown text is truncated to the box width less 10 pixels and drawn 2 pixels in from
		// the left edge.
		g.drawString(ChatCanvas.truncString(item, right - left - 10, g), left + 2, top + 1, Graphics.LEFT | Graphics.TOP);
	}
}
