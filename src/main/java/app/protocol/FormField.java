/*
 * Holds a single text field's value and draws it inside a field box, hiding its characters when
 * masked. While focused, it also draws a focus border and publishes its title as
 * LoginSession.currentTitle.
 */
package app.protocol;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormField
{

	public String label;
	public String value;
	public boolean masked;
	public String title;

	public FormField( String label, String value, String title, boolean masked )
	{
		this.label = label;
		this.value = value;
		// A null title falls back to the label, so the label becomes the title shown on focus.
		if( title != null )
		{
			this.title = title;
		}
		else
		{
			this.title = label;
		}
		this.masked = masked;
	}

	// dont show labels here
	public void paint( Graphics g, int x, int y, int right, int bottom, boolean focused )
	{
		Utils.drawFieldBackground( g, x, right, y, bottom );
		if( focused )
		{
			Utils.drawFocusBorder( g, x, right, y, bottom );

			if( title != null )
				LoginSession.currentTitle = title;
		}

		g.setColor( 0, 0, 0 );
		Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( f );
		String shown = "";
		if( masked )
		{
			// Draws one asterisk per character, so "abc" shows as "***"; value must be non-null
			// here.
			for( int i=0; i<value.length(); i++)
				shown += "*";
		}
		else
			shown = value;

		g.setColor( 0, 0, 0 );
		g.drawString( ChatCanvas.truncateText( shown, right-x-10, g ), x+2, y+1, Graphics.LEFT|Graphics.TOP );
	}

}
