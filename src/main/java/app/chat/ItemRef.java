/*
 * Wraps one Message, ChatRoom or String, or nothing, and reports which through getKind, so callers
 * can check the kind before calling the matching cast accessor. The kind comes from the runtime
 * type of the held object and is not stored separately.
 */
package app.chat;

public class ItemRef
{
    public static final int GROUP = 0;
    
    public static final int CONTACT = 1;
    
    public static final int NULL = 3;
    
    public static final int STRING = 4;
    
    private Object target;
    
    public ItemRef(Message contact)
    {
        this.target = contact;
    }
    
    public ItemRef(ChatRoom group)
    {
        this.target = group;
    }
    
    public ItemRef(String text)
    {
        // Copies the text into a new String; a null text throws NullPointerException here.
        this.target = new String(text);
    }
    
    public ItemRef()
    {
    }
    
    public int getKind()
    {
        // Null is tested first, so an empty ref reports NULL rather than falling through to
        // STRING. No kind uses the value 2.
        if (this.target == null)
            return NULL;
        else if (this.target instanceof Message)
            return CONTACT;
        else if (this.target instanceof ChatRoom)
            return GROUP;
        else
            return STRING;
    }
    
    public Message asContact()
    {
        // Throws ClassCastException when the ref holds a ChatRoom or String, and returns null for
        // an empty ref.
        return (Message)this.target;
    }
    
    public ChatRoom asGroup()
    {
        return (ChatRoom)this.target;
    }
}
