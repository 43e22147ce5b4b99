package app.network;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//hold key value pairs
public class Pair {
	public String label;
	public String value;
	public String key;
	public boolean password;
	
	public Pair(String label, String value, String key, boolean pw) {
		this.label = label;
		this.value = value;
		
		// When no key is given, the label serves as the key.
		if (key != null) {
			this.key = key;
		}
		else
		{
			this.key = label;
		}
		
		password = pw;
	}
	
	public void paint(Graphics g, int x, int y, int w, int h, boolean isSel) {
	        DeviceUtil.drawBox(g, x, w, y, h);
	        if (isSel) {
	            DeviceUtil.drawHighlight(g, x, w, y, h);
	            
	            //set helper binding
	            if (key != null) ChatSession.currentTitle = key;
	        }
		
		    g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			String		s = "";
			// A password is masked with one '*' per character. value must be non-null.
			if (password) for (int i = 0; i < value.length(); i++) s+="*"; else s = value;
			
			g.setColor(0x000000);
			String		rs = ChatCanvas.truncate(s, w-x-10, g);
			g.drawString(rs, x+2, y+1, Graphics.LEFT|Graphics.TOP);
	}
}
