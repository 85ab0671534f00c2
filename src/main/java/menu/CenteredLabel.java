/*
 * Draws a caption in font 2, centered both ways within its bounds; update does nothing.
 */
package menu;

import javax.microedition.lcdui.Graphics;

import beldalio.BitmapFont;

public final class CenteredLabel extends MenuItem {

	public CenteredLabel( String caption)
	{
		super(caption);
	}
	
	public void update(long ms)
	{
		
	}
	
	public void paint( Graphics g)
	{
		// For example, width 120 with a 60-pixel caption gives x+30.
		int centerX = x + (width - BitmapFont.measureString( label, (byte) 2)) / 2;
		int centerY = y + (height - BitmapFont.fontHeight( 2)) / 2;
		
		BitmapFont.drawString( g, label, centerX, centerY, (byte) 2);
	}
}
