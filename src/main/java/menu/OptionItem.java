/*
 * Draws an options-menu row as its title followed by the current value of the setting its kind
 * selects. The value is read from the BeldaLio instance or its static traffic level. drawLabel
 * picks the value text and style, and drawValue centers title and value together within the item's
 * bounds.
 */
package menu;

import javax.microedition.lcdui.Graphics;

import beldalio.BitmapFont;
import beldalio.GameData;
import beldalio.BeldaLio;

public final class OptionItem extends MenuItem {

	/**
	 * The leading char joins with the String, so each suffix is text (space, colon, space, then a
	 * GameData string), not a numeric sum.
	 */
	static final String labelOn = ' ' + ":" + ' ' + GameData.strings[14];
	static final String labelOff = ' ' + ":" + ' ' + GameData.strings[15];
	static final String labelModeA = ' ' + ":" + ' ' + GameData.strings[16];
	static final String labelModeB = ' ' + ":" + ' ' + GameData.strings[17];
	static final String labelModeC = ' ' + ":" + ' ' + GameData.strings[18];
	
	// Kind of option item -> determines value for draw
	byte kind;
	
	public OptionItem( String title, byte kind)
	{
		super(title);
		this.kind = kind;
	}
	
	protected final void drawLabel(Graphics g)
	{
		int labelWidth = BitmapFont.measureString( label, (byte) 0);
		int y = this.y + (height - BitmapFont.fontHeight( 0)) / 2;
		
		// Only the active row is shifted by animOffset and drawn with color 0; inactive rows get
		// offset 0 and color 1.
		byte pixelOffset = animOffset;
		if (!active)
			pixelOffset = 0;
		
		byte color = 0;
		if (!active)
			color = 1;
		
		// A kind outside 0 to 3, or a traffic level outside 0 to 2, draws nothing at all, not even
		// the title.
		switch (kind)
		{
			case 0:
			{
				if (BeldaLio.getInstance().isSoundEnabled())
					drawValue( labelOn, labelWidth, g, pixelOffset, y, color);
				else
					drawValue( labelOff, labelWidth, g, pixelOffset, y, color);
				
				break;
			}
		
			case 1:
			{
				if (BeldaLio.getInstance().isCrashToneEnabled())
					drawValue( labelOn, labelWidth, g, pixelOffset, y, color);
				else
					drawValue( labelOff, labelWidth, g, pixelOffset, y, color);
				
				break;
			}
			
			case 2:
			{
				if (BeldaLio.getInstance().isVibrationEnabled())
					drawValue( labelOn, labelWidth, g, pixelOffset, y, color);
				else
					drawValue( labelOff, labelWidth, g, pixelOffset, y, color);
				
				break;
			}
			
			case 3:
			{
				switch (BeldaLio.trafficLevel)
				{
					case 0:
						drawValue( labelModeA, labelWidth, g, pixelOffset, y, color);
						break;
						
					case 1:
						drawValue( labelModeB, labelWidth, g, pixelOffset, y, color);
						break;
	
					case 2:
						drawValue( labelModeC, labelWidth, g, pixelOffset, y, color);
						break;
				}
			
				break;
			}
		}
	}
	
	private final void drawValue( String value, int labelWidth, Graphics g, int pixelOffset, int y, byte color)
	{
		// Title and value are centered as one run. For example, width 100, title 50 and value 30
		// give x+10, with the value starting at x+60.
		final int valueWidth = labelWidth + BitmapFont.measureString( value, (byte) 0);
		final int x = this.x + (width - valueWidth) / 2;
		
		BitmapFont.drawString( g, label, x + pixelOffset, y, color);
		BitmapFont.drawString( g, value, x + BitmapFont.measureString( label, (byte) 0) + pixelOffset, y, color);
	}
}
