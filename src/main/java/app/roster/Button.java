/*
 * Paints a push button: a bordered box sized to its label and filled with a vertical gradient one
 * row at a time. When the button is selected, it also draws a selection frame and sets the soft
 * key to "Go!". The label is drawn last so it sits on top.
 */
package app.roster;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button{

 public String label;

 public boolean pressed = false;

 public Button(String label){
  this.label = label;
 }

 public void paint(Graphics g, int left, int top, int right, int bottom, boolean selected){

  // Drawing background
  g.setColor(0, 0, 0);
  g.setFont(Font.getFont(64, 0, 8));

  // The box is the label width plus 10 pixels, which leaves padding on both sides of the text
  // drawn at left + 6.
  int frameRight = left + g.getFont().stringWidth(label) + 10;

  Utils.drawBorder(g, left, frameRight, top, bottom);

  for(int i=top+2; i<=bottom-2; i++){

   int[] rgb = Colors.gradient(255, 255, 255, 188, 212, 246, i, top + 1, bottom - 1);

   g.setColor(rgb[0], rgb[1], rgb[2]);
   
   g.drawLine(left + 1, i, frameRight - 1, i);

  }

  if(selected){

   Utils.drawSelection(g, left, frameRight, top, bottom);

   AppState.softKeyLabel = "Go!";

  }

  g.setFont(Font.getFont(64, 0, 8));
  g.setColor(0, 0, 0);
  g.drawString(label, left + 6, top + 1, 20);

 }

}
