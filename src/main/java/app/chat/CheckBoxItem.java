/*
 * Stores a label and an on/off state, and draws the state as one of four 12x12 icon bitmaps from
 * MainCanvas. The bitmap is chosen by checked state and highlight. The label is not drawn here;
 * FormRequest sends it as the field name.
 */
package app.chat;

import javax.microedition.lcdui.Graphics;

public class CheckBoxItem
{
    public String label;
    
    public boolean checked;
    
    public CheckBoxItem(String label, boolean checked)
    {
        this.checked = false;
        this.label = label;
        this.checked = checked;
    }
    
    public void paint(Graphics g, int left, int top, boolean highlighted)
    {
        // Highlighted boxes use icon 4 when checked and 3 when not; plain boxes use 2 or 1. The
        // bitmap is drawn one pixel below top with alpha processing on.
        if (highlighted)
            g.drawRGB(MainCanvas.getIconPixels(this.checked ? 4 : 3),
                      0,
                      12,
                      left,
                      top + 1,
                      12,
                      12,
                      true);
        else
            g.drawRGB(MainCanvas.getIconPixels(this.checked ? 2 : 1),
                      0,
                      12,
                      left,
                      top + 1,
                      12,
                      12,
                      true);
    }
    
}
