/*
 * Draws a menu label in font 1, centered vertically in its bounds and placed horizontally by its
 * alignment byte.
 */
package menu;

import javax.microedition.lcdui.Graphics;

import beldalio.BitmapFont;

public final class AlignedLabel extends MenuItem {

	// Horizontal alignment: 2 centers the text, 3 aligns it to the right
	byte align = 0;
	
	public AlignedLabel( String caption, byte alignment)
	{
		super(caption);
		align = alignment;
	}
	
	public void update(long ms) { };
	public void paint( Graphics g)
	{
		if (!visible)
			return;
		
		int posX = x;
		// Other alignment values leave the text at x. For example, with width 100 and text 40,
		// centering gives x+30 and right alignment gives x+60.
		if (align == 2)
			posX = x + (width - BitmapFont.measureString( label, (byte) 1)) / 2;
		else if (align == 3)
			posX = x + (width - BitmapFont.measureString( label, (byte) 1));
		
		BitmapFont.drawString( g, label, posX, y+(height-BitmapFont.fontHeight( 1))/2, (byte) 1);
	}
}
