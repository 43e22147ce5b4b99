package app.chat;

public class ItemRef
{
    public static final int WEP = 0;
    
    public static final int THEME = 1;
    
    public static final int NULL = 3;
    
    public static final int STRING = 4;
    
    private Object target;
    
    public ItemRef(Message webElement)
    {
        this.target = webElement;
    }
    
    public ItemRef(ChatRoom menu)
    {
        this.target = menu;
    }
    
    public ItemRef(String location)
    {
        this.target = new String(location);
    }
    
    public ItemRef()
    {
    }
    
    public int getKind()
    {
        if (this.target == null)
            return NULL;
        else if (this.target instanceof Message)
            return THEME;
        else if (this.target instanceof ChatRoom)
            return WEP;
        else
            return STRING;
    }
    
    public Message getWidget()
    {
        return (Message)this.target;
    }
    
    public ChatRoom getMenu()
    {
        return (ChatRoom)this.target;
    }
}
