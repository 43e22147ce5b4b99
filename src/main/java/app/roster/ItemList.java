/*
 * Holds a list of items and a current index that starts at 0.
 */
package app.roster;

import java.util.Vector;

public class ItemList {

 public Vector items;
 public int index;

 public ItemList(){
  items = new Vector(1);
  index = 0;
 }

}
