/*
 * Draws a 12×12 checkbox image picked from the checked and selected flags.
 */
package app.network;

import javax.microedition.lcdui.Graphics;

public class CheckIcon {
  public boolean checked = false;
  public String label;

  public CheckIcon(String label, boolean checked) {
    this.label = label;
    this.checked = checked;
  }

  public void paint(Graphics g, int x, int y, boolean selected) {
    // Image 1 or 2 is used when not selected and 3 or 4 when selected; the higher of each pair is
    // used when checked, so selected and checked gives 4.
    if (selected)
      g.drawRGB(ChatCanvas.getImage(checked ? 4 : 3), 0, 12, x, y + 1, 12, 12, true);
    else
      g.drawRGB(ChatCanvas.getImage(checked ? 2 : 1), 0, 12, x, y + 1, 12, 12, true);
  }
}
