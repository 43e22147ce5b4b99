/*
 * A vector of items plus a count this class never updates.
 */
package app.ui;

import java.util.Vector;

public class ItemList {
    public Vector items = new Vector(1);
    public int count = 0;
}
