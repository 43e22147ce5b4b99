/*
 * Holds a name, a value and two ints named start and end, all set by the constructor and read
 * through public fields.
 */
package app.chat;

public class TagInfo
{
    public int start;
    
    public int end;
    
    public String name;
    
    public String value;
    
    public TagInfo(int start, int end, String name, String value)
    {
        this.start = start;
        this.end = end;
        this.name = name;
        this.value = value;
    }
}
