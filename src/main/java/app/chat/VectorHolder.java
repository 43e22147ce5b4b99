/*
 * Pairs a Vector with an int named first, which starts at 0.
 */
package app.chat;

import java.util.Vector;

public class VectorHolder
{
    public Vector items;
    
    public int first;
    
    public VectorHolder()
    {
        this.items = new Vector(1);
        this.first = 0;
    }
}
