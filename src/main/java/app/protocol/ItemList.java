/*
 * Pairs a Vector of items with a separate count that starts at zero.
 */
package app.protocol;

import java.util.Vector;

public class ItemList {
	public Vector items;
	public int count;

	public ItemList() {
		items = new Vector(1);
		count = 0;
	}
}
