/*
 * Paints link text with the font style, size and color taken from the Graphics when the label was
 * built. When selected, it first fills a light-blue box the size of the text, outlines it in black
 * with a dotted stroke (reset to solid afterwards) and sets the soft key to "Open link".
 */
package app.roster;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LinkLabel{

 public String text;
 public int color;
 public int style = 0;
 public int size;

 public LinkLabel(Graphics g, String text){
  style = g.getFont().getStyle();
  this.text = text;
  color = g.getColor();
  size = g.getFont().getSize();
 }

 public void paint(Graphics g, int x, int y, boolean selected){

  g.setFont(Font.getFont(64, style, size));

  if(selected){

   g.setColor(0xd5e3fa);

   g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
   
   g.setColor(0, 0, 0);

   g.setStrokeStyle(1);
   g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());

   AppState.softKeyLabel = "Open link";
   
   g.setStrokeStyle(0);

  }

  g.setColor(color);
  
  g.drawString(text, x, y, 20);

 }

}
