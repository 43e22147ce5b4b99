/*
 * Draws a push button whose width follows its label: a black frame, a row-by-row gradient fill, a
 * selection frame when selected, and then the label text. Selecting a button also sets the shared
 * soft-key label.
 */
package app.network;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button {
  public boolean selected = false;
  public String label;

  public Button(String label) {
    this.label = label;
  }

  public void paint(Graphics g, int startX, int startY, int endX, int endY, boolean selected) {
    g.setColor(0, 0, 0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // The endX passed in is ignored and replaced: the width is the label's pixel width plus 10, so
    // a 40-pixel label gives endX = startX + 50.
    endX = startX + g.getFont().stringWidth(this.label) + 10;

    DeviceUtil.drawFrame(g, startX, endX, startY, endY);

    // vertical gradient fill inside the frame
    int i;
    // One line per row from startY+2 to endY-2. Each row's color comes from the two RGB triples,
    // using the row's place between startY+1 and endY-1.
    for (i = startY + 2; i <= endY - 2; i++) {
      int[] color = Colors.gradientColors(255, 255, 255, 188, 212, 246, i, startY + 1, endY - 1);
      g.setColor(color[0], color[1], color[2]);
      g.drawLine(startX + 1, i, endX - 1, i);
    }

    if (selected) {
      DeviceUtil.drawSelectedFrame(g, startX, endX, startY, endY);
      // Painting a selected button changes the global soft-key text, so whichever item paints as
      // selected decides that label.
      ChatSession.softKeyLabel = "Go!";
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    g.drawString(this.label, startX + 6, startY + 1, Graphics.LEFT | Graphics.TOP);
  }
}
