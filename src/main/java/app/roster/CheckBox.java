/*
 * Draws a check box as a 12×12 icon from the canvas cache, picked by its checked and selected
 * states.
 */
package app.roster;

import javax.microedition.lcdui.Graphics;

public class CheckBox {
 public String label = null;
 public boolean checked = false;

 public CheckBox(String label, boolean checked){
  this.label = label;
  this.checked = checked;
 }

 public void paint(Graphics g, int x, int y, boolean selected){

  int id;

  if(selected){

   // Icon ids: 1 unchecked, 2 checked, and 3 and 4 for the same two states when selected.
   id = checked ? 4 : 3;

  }else{

   id = checked ? 2 : 1;

  }

  g.drawRGB(ChatCanvas.getCachedIcon(id), 0, 12, x, y + 1, 12, 12, true);

 }

}
