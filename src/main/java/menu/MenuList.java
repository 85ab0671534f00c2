package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import beldalio.BitmapFont;
import beldalio.GameData;
import beldalio.SpriteSheet;

public final class MenuList {

	// If items don't all fit on the screen at the same time, only some will be displayed
	// and the list will scroll vertically
	protected int firstVisible, lastVisible;
	
	protected int selected;
	protected int previousSelected;
	
	protected MenuItem[] items;
	
	int height, width;
	boolean scrolling;
	
	public MenuList( MenuCanvas canvas)
	{
		super();
		width = canvas.getWidth();
		height = canvas.getHeight();
	}
	
	protected int getHeaderHeight()
	{
		return BitmapFont.fontHeight( 2) + 4;
	}
	
	protected int getSpacing()
	{
		return 9;
	}
	
	protected int getFooterHeight()
	{
		return 9;
	}
	
	/**
	 * Sets only y and visible. x is left to the items and animations.
	 */
	protected void layoutItems()
	{
		// Sum their fixed heights up to get the total one
		int totalHeight = 0;
		for (int i=0; i<items.length; i++)
		{
			totalHeight += items[i].height;
		}
		
		// Find out the height available for menu items
		final int availableHeight = height - getHeaderHeight() - getSpacing() - getFooterHeight();
		
		final int topMargin = getHeaderHeight() + getSpacing();
		
		// Not enough room for all items -> scrolling will be applied
		if (totalHeight > availableHeight)
		{
			boolean relayout = false;
			
			// Space left around the visible items
			final int freeBottom = getFooterHeight();
			final int freeTop = topMargin;
			// By the definitions above this works out to 0, so placement starts at topMargin.
			final int freeSpace = height - freeTop - availableHeight - freeBottom;
			
			// The first item was selected? -> top of list
			if (selected == 0)
			{
				firstVisible = 0;
				final int yPos = topMargin + freeSpace/2;
				
				int i=firstVisible;
				for (int y=topMargin + freeSpace/2; (i<items.length && y + items[i].height <= yPos+availableHeight); y+=items[i].height, i++)
				{
					items[i].y = y;
					items[i].visible = true;
				}
				
				lastVisible = i-1;
				relayout = true;
			}
			
			// Top item was selected -> scroll up
			else if (selected == firstVisible-1)
			{
				firstVisible--;
				final int yPos = topMargin + freeSpace/2;
				
				int i=firstVisible;
				for (int y=topMargin + freeSpace/2; (i<items.length && y + items[i].height <= yPos+availableHeight); y+=items[i].height, i++)
				{
					items[i].y = y;
					items[i].visible = true;
				}
				
				lastVisible = i-1;
				relayout = true;
			}
			
			// Bottom item was selected -> scroll down
			else if (selected == lastVisible+1)
			{
				lastVisible++;
				final int yPos = topMargin + freeSpace/2;
				
				// Puts the last item's bottom at the bottom of the available area. Example:
				// topMargin 25 and available 174 give 25+87+87-h.
				int y = topMargin + (height - topMargin - getFooterHeight())/2 + availableHeight/2 - items[lastVisible].height;
				
				int i=lastVisible;
				
				// Scan the list backwards to draw items starting at the bottom in case of scrolling
				for (; (y>=yPos && i>0); y-=items[i].height, i--)
				{
					items[i].y = y;
					items[i].visible = true;
				}
				
				// Record the new cursor positions..
				firstVisible = i+1;
				
				// Vertically align
				final int step = items[firstVisible].y - yPos;
				
				for (int j=firstVisible; j<=lastVisible; j++)
				{
					items[j].y -= step;
				}
				
				relayout = true;
			}
			
			// Run through the items and show/hide depending on position
			if (relayout)
			{
				for (int k=0; k<firstVisible; k++)
				{
					final MenuItem item = items[k];
					item.visible = false;
				}
			
				for (int k=lastVisible+1; k<items.length; k++)
				{
					final MenuItem item = items[k];
					item.visible = false;
				}
			}
		}
		
		// Center the complete list
		else
		{
			// Centered in the space below topMargin. The footer is not subtracted here.
			int y = topMargin + (height - topMargin - totalHeight)/2;
			
			for (int i=0; i<items.length; i++)
			{
				final MenuItem item = items[i];
				
				// Run to next item
				item.visible = true;
				item.y = y;
				y += items[i].height;
			}
		}
	}
	
	// Change the index of the selected menu item
	public void moveSelection(int command)
	{
		// Regular behaviour
		if (!scrolling)
		{
			previousSelected = selected;
			
			// Clamped to the list ends. Commands other than UP and DOWN leave the selection
			// unchanged.
			if (command == Canvas.DOWN)
				selected = ((selected + 1 < items.length - 1) ? selected + 1 : items.length - 1);
			else if (command == Canvas.UP)
				selected = ((selected - 1 < 0) ? 0 : selected - 1);
			
			// Update the highlighted item
			if (previousSelected != selected)
			{
				items[previousSelected].active = false;
				items[selected].active = true;
			}
		}
		
		// Scrolling behaviour
		else
		{
			// Text pages have no highlight. The selection jumps to just past the visible edge,
			// which makes layoutItems scroll by one item.
			if (command == Canvas.DOWN)
			{
				// Should we be at the end?
				if (selected < lastVisible)
					selected = lastVisible; 
				
				selected = ((selected + 1 < items.length - 1) ? selected + 1 : items.length - 1);
			}
			else if (command == Canvas.UP)
			{
				// Should we be at the start?
				if (selected > firstVisible)
					selected = firstVisible; 
				
				selected = ((selected - 1 < 0) ? 0 : selected - 1);
			}
		}
		
		// Now apply the list layout
		layoutItems();
	}
	
	public void setItems(MenuItem[] items)
	{
		scrolling = false;
		
		// Reset the selection and the visible range
		this.items = items;
		// The first item starts active and all others inactive.
		selected = firstVisible = lastVisible = previousSelected = 0;
		
		// Prepare the new menu items
		for (int i=0; i<this.items.length; i++)
		{
			final MenuItem item = this.items[i];
			item.visible = true;
			
			if (i > 0)
				item.active = false;
			else
				item.active = true;
		}
		
		// Now place the items by applying a default layout
		layoutItems();
	}
	
	public void paint( Graphics g)
	{
		// If some items were hidden above, show small arrow to indicate it
		if (firstVisible > 0)
		{
			final SpriteSheet sprite = GameData.getArrows();
			// Frame 0 is the up arrow and frame 1 the down arrow, each centered as a 7-pixel-wide
			// frame.
			int y = getHeaderHeight() + (getSpacing() - 7) / 2;
			sprite.draw( g, 0, (width - 7) / 2, y);
		}
		
		// Same for lower part
		if (lastVisible != 0 && lastVisible != items.length - 1 && lastVisible - firstVisible < items.length)
		{
			final SpriteSheet sprite = GameData.getArrows();
			int y = height - (getFooterHeight() - (getFooterHeight() - 7) / 2);
			sprite.draw( g, 1, (width - 7) / 2, y);
		}
	}
}
