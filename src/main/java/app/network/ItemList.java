/*
 * Mutable list of items with a current index.
 */
package app.network;

import java.util.Vector;

public class ItemList {
  public Vector items = new Vector(1);
  public int index = 0;
}
