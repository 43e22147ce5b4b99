/*
 * Stores a checkbox label and state, and paints one of four 12-by-12 icons from ChatCanvas.
 */
package app.protocol;

import javax.microedition.lcdui.Graphics;

public class ToggleItem {
	public String label;
	public boolean selected;

	public ToggleItem(String text, boolean checked) {
		selected = false;
		label = text;
		selected = checked;
	}

	public void paint(Graphics graphics, int x, int y, boolean focused) {
		if (focused) {
			// Focused items use icons 3 and 4 and unfocused ones 1 and 2; the higher number of
			// each pair means selected.
			int[] pixels = ChatCanvas.getIconPixels(selected ? 4 : 3);
			graphics.drawRGB(pixels, 0, 12, x, y + 1, 12, 12, true);
		} else {
			int[] pixels = ChatCanvas.getIconPixels(selected ? 2 : 1);
			graphics.drawRGB(pixels, 0, 12, x, y + 1, 12, 12, true);
		}
	}
}
