/*
 * Captures the font style, size and colour in effect on a Graphics when a link is created, and
 * later redraws the text with them in the proportional face. When highlighted it first draws a
 * light blue box with a dotted outline behind the text. It also sets ChatSession's soft-key label
 * to "Open link".
 */
package app.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LinkText
{
    public String text;
    
    public int color;

    public int fontSize;
    
    public int style = 0;
    
    public LinkText(Graphics g, String text)
    {
        // The look is taken from g at construction time, so later changes to g do not affect the
        // link. The font face is not captured; paint always uses the proportional face.
        Font f = g.getFont();
        this.style = f.getStyle();
        this.text = text;
        this.color = g.getColor();
        this.fontSize = g.getFont().getSize();
    }
    
    public void paint(Graphics g, int xPos, int yPos, boolean highlight)
    {
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, this.style, this.fontSize));
        if (highlight)
        {
            g.setColor(0xD5E3FA);
            // The box is exactly the text's pixel width and the font height, so it matches the
            // string drawn at the same origin.
            g.fillRect(xPos, 
                       yPos,
                       g.getFont().stringWidth(text),
                       g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(xPos, 
                       yPos,
                       g.getFont().stringWidth(text),
                       g.getFont().getHeight());
            ChatSession.softkeyLabel = "Open link";
            // Solid stroke is restored so later drawing on the shared Graphics is not dotted.
            g.setStrokeStyle(Graphics.SOLID);
        }
        
        g.setColor(this.color);
        g.drawString(this.text, xPos, yPos, Graphics.LEFT | Graphics.TOP);
    }
    
}
