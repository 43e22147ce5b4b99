/*
 * Holds one labelled text value and draws it inside a box. A password pair is shown as one
 * asterisk per character. Drawing a selected pair highlights its box and publishes its title to
 * ChatSession.currentTitle.
 */
package app.network;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//hold label value pairs
public class Pair {
	public String label;
	public String value;
	public String title;
	public boolean password;
	
	public Pair(String label, String value, String title, boolean password) {
		this.label = label;
		this.value = value;
		
		// When no title is given, the label serves as the title.
		if (title != null) {
			this.title = title;
		}
		else
		{
			this.title = label;
		}
		
		this.password = password;
	}
	
	public void paint(Graphics g, int x, int y, int endX, int endY, boolean selected) {
	        DeviceUtil.drawBox(g, x, endX, y, endY);
	        if (selected) {
	            DeviceUtil.drawHighlight(g, x, endX, y, endY);
	            
	            //set helper binding
	            if (title != null) ChatSession.currentTitle = title;
	        }
		
		    g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			String		text = "";
			// A four-character password value paints as four asterisks.
			if (password) for (int i = 0; i < value.length(); i++) text+="*"; else text = value;
			
			g.setColor(0x000000);
			// The text is cut to the box width less 10 pixels and drawn 2 pixels in from the left
			// edge.
			g.drawString(ChatCanvas.truncate(text, endX-x-10, g), x+2, y+1, Graphics.LEFT|Graphics.TOP);
	}
}
