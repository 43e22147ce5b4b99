package app.roster;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button{

 public String label;

 public boolean pressed = false;

 public Button(String label){
  this.label = label;
 }

 public void paint(Graphics g, int x, int sy, int sw, int sh, boolean selected){

  // Drawing background
  g.setColor(0, 0, 0);
  g.setFont(Font.getFont(64, 0, 8));

  // The width is the label text plus 5 pixels of padding on each side.
  int sx2 = x + g.getFont().stringWidth(label) + 10;

  Utils.drawBorder(g, x, sx2, sy, sh);

  // Fills the inside row by row with a gradient from white to light blue, leaving a two-pixel
  // margin at the top and bottom.
  for(int i=sy+2; i<=sh-2; i++){

   int[] rgb = Colors.gradient(255, 255, 255, 188, 212, 246, i, sy + 1, sh - 1);

   g.setColor(rgb[0], rgb[1], rgb[2]);
   
   g.drawLine(x + 1, i, sx2 - 1, i);

  }

  if(selected){

   Utils.drawSelection(g, x, sx2, sy, sh);

   AppState.softKeyLabel = "Go!";

  }

  g.setFont(Font.getFont(64, 0, 8));
  g.setColor(0, 0, 0);
  g.drawString(label, x + 6, sy + 1, 20);

 }

}
