/*
 * Draws a push button whose width follows its label: a frame, a white-to-light-blue fill drawn one
 * row at a time, a focus frame when selected, and then the label text. A selected button also sets
 * the shared ChatSession.softkeyLabel to "Go!", so the item painted last decides what the soft key
 * shows.
 */
package app.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ButtonItem
{
    public String label;
    
    public boolean pressed = false;
    
    public ButtonItem(String label)
    {
        this.label = label;
    }
    
    public void paint(Graphics g, int left, int top, int width, int bottom,
                      boolean selected)
    {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
                               Font.SIZE_SMALL));
        // The button is the label's pixel width plus 10, which leaves room for the 6-pixel text
        // inset on the left. For example, a label 40 pixels wide gives a 50-pixel button spanning
        // left to left+50.
        int buttonSize = g.getFont().stringWidth(this.label) + 10;
        Device.drawButtonFrame(g, left, left + buttonSize, top, bottom);
        // The fill stops two pixels inside the frame at the top and bottom. Each row gets its own
        // colour from Colors.gradientColor, which is given the row and the range top+1 to bottom-1
        // between the white and blue end colours.
        for (int i = top + 2; i <= bottom - 2; i++)
        {
            int[] gc = Colors.gradientColor(0xFF, 0xFF, 0xFF, 0xBC, 0xD4, 0xF6, i, top + 1, bottom - 1);
            g.setColor(gc[0], gc[1], gc[2]);
            g.drawLine(left + 1, i, left + buttonSize - 1, i);
        }
        if (selected)
        {
            Device.drawFocusFrame(g, left, left + buttonSize, top, bottom);
            ChatSession.softkeyLabel = "Go!";
        }       
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
                Font.SIZE_SMALL));
        // The gradient loop leaves the last row colour set, so black is set again before the label
        // is drawn.
        g.setColor(0, 0, 0);
        g.drawString(this.label, left + 6, top + 1, Graphics.LEFT | Graphics.TOP);
    }
}
