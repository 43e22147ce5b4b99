/*
 * Holds a form field's label, text and display title, and paints it as a boxed single line. When
 * selected, it highlights the box and publishes its title to ChatSession.currentTitle.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextField {
    
    public String label;
    public String text;
    public boolean masked;
    public String title;
    
    public TextField(String label,String text,String title, boolean masked) {
        this.label=label;
        this.text=text;

        // A null title falls back to the label, so title is null only when both are.
        if (title!=null) this.title=title;
        else this.title=label;

        this.masked=masked;
    }
    
    public void paint(Graphics g,int x, int y, int width, int height,boolean selected) {
    
        Utils.drawFieldBox(g,x,width,y,height);
        
        if (selected) {
            Utils.drawFieldHighlight(g,x,width,y,height);
            if (title!=null) {
                ChatSession.currentTitle=title; //ensure title set 
            }
        }
            
        g.setColor(0,0,0);    
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        String shown="";
        
        // Masked text is shown as one asterisk per character, so its length stays visible.
        if (masked) {
            for(int i=0;i<text.length();i++) {
                shown+="*";
                   
            }    
        } else {
            shown=text;    
        }

        g.setColor(0,0,0);

        g.drawString(MainScreen.truncateText(shown,width-x-10,g),x+2,y+1,Graphics.LEFT|Graphics.TOP);
        
    }    
}
