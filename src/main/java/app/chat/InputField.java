package app.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class is used to hold data and the current state of a Form field
 */
public class InputField {
    public String label;
    public String value;//The value entered by user
    public boolean masked; //whether or not to mask it
    public String caption;//the text to show in the caption bar

    /**
     * Constructor - initializes the field
     *
     * @param label The label of the field
     * @param value The initial value of the field
     * @param caption The caption text; the label is used when null
     * @param masked Whether to mask the value as asterisks (true=mask)
     * 
     */
    public InputField(String label,String value,String caption, boolean masked){
        this.label = label;
        this.value = value;
        // Without a caption, the label text is shown in the caption bar.
        if(caption!=null)
           this.caption = caption;
        else this.caption = label;
        this.masked = masked;
    }

    /**
     * Draws the field
     */
    public void paint(Graphics g,int x,int y,int width,int height,boolean focused){
         Device.drawField(g,x,width,y,height);
              if(focused){
                   Device.drawFocus(g,x,width,y,height);
                 if(this.caption!=null){
                       // Only the focused field sets the shared caption text, so the caption
                       // follows focus.
                       ChatSession.captionText = caption;
                   }
              }
              g.setColor(0, 0, 0);
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
              String drawn = "";
              // Masking draws one asterisk per character, so the length still shows; value must
              // not be null.
              if(this.masked){
                  for(int i=0;i<this.value.length();i++)drawn += "*";
              }
              else drawn = this.value;

              g.setColor(0, 0, 0);
              // The text is cut to the field width, less x and ten pixels of margin.
              g.drawString(MainCanvas.truncateText(drawn,width-x-10,g),x+2,y+1,Graphics.LEFT|Graphics.TOP);
    }


}
