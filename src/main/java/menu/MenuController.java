package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import beldalio.BitmapFont;
import beldalio.GameData;
import beldalio.BeldaLio;

public final class MenuController {

	// Shown when there are no high score lines
	private static final String defaultLabel = GameData.strings[0];
	
	// Header title of each state
	static String[] labels = new String[]
	{
		GameData.strings[1],
		GameData.strings[2],
		GameData.strings[3],
		GameData.strings[4],
		GameData.strings[5],
		GameData.strings[6],
		GameData.strings[7]
	};
  	
  	// Individual items for each state
  	static String[][] subLabels = new String[][]
  	{
		// Main menu
  		new String[] 
  		{
  			GameData.strings[7],
  			GameData.strings[8],
  			GameData.strings[2],
  			GameData.strings[3],
  			GameData.strings[4],
  			GameData.strings[5],
  			GameData.strings[9]
  		},
  		
  		// Options menu
  		new String[]
		{
  			GameData.strings[10],
  			GameData.strings[11],
  			GameData.strings[12],
  			GameData.strings[13]
		},
		
		new String[]
  		{
  		},
		
		GameData.aboutLines,
		GameData.moreGamesLines,
		
		new String[]
  		{
  		},
		
		GameData.resumeLines
	};
	
	protected MenuItem panel;
	
	MenuList menuList;
	
	// Pre-allocated set of menu items for each menu state. Nice side effect is that we can 
	// generate them in advance, offscreen, so they aren't noticable when drawn in the menu
	static MenuItem[][] itemsByState = new MenuItem[7][];
	
	// Main menu state constants
	static final byte STATE_MAIN						=	0,
					  STATE_OPTIONS						=	1,
					  STATE_HIGH_SCORES					=	2,
					  STATE_ABOUT						=	3,
					  STATE_MORE_GAMES					=	4,
					  STATE_NAME_ENTRY					=	5,
					  STATE_RESUME_GAME					=	6;
					  
	
	byte state = STATE_MAIN; 
	byte previousState = STATE_MAIN;
	
	/**
	 * transitioning is true from changeState/goBack until the outgoing slide ends. busy covers the
	 * whole of animate.
	 */
	boolean transitioning = false;
	boolean busy = false;
	
	// Previously visited states, used when going back
	private byte[] stateHistory = new byte[]{ -1, -1, -1, -1, -1 };
	protected byte stackTop = 0;
	
	// Link to canvas instance for some low-level functions
	private MenuCanvas canvas;
	
	protected void refreshPanel()
	{
		if (panel == null)
		{
			// Created once with the header bounds. After that only its text changes.
			panel = new CenteredLabel( labels[state]);
			panel.setBounds( 0, 0, canvas.getWidth(), menuList.getHeaderHeight());
		}
		else
			panel.label = labels[state];
	}
	
	public MenuController(MenuCanvas canvas)
	{
		super();
		this.canvas = canvas;
		menuList = new MenuList(canvas);
	}
	
	// The user made a selection in the menu
	protected void handleSelect()
	{
		switch (state)
		{
			case STATE_MAIN:
			{
				switch (menuList.selected)
				{
					case 0:			// New game
					{
						// Coming from a running game, ask first
						if (canvas.fromGame)
						{
							changeState(STATE_RESUME_GAME);
						}
						else
							BeldaLio.getInstance().newGame();
						break;
					}
					
					case 1:			// Leave the menu
						canvas.leaveMenu();
						break;
						
					case 2:			// Options
						changeState(STATE_OPTIONS);
						break;
						
					case 3:			// High scores
						changeState(STATE_HIGH_SCORES);
						break;
						
					case 4:
						changeState(STATE_ABOUT);
						break;
						
					case 5:
						changeState(STATE_MORE_GAMES);
						break;
						
					case 6:			// Exit
						BeldaLio.getInstance().exitGame();
						break;
	
					case 7:
						changeState(STATE_NAME_ENTRY);
						break;
				}
				
				break;
			}
			
			// Fire on options is handled in keyAction, so nothing happens here.
			case STATE_OPTIONS:
				break;
				
			// On text pages, fire acts as back.
			default:
			{
				goBack();
				break;
			}
		}
	}
	
	private void changeState( byte newState)
	{
		// Don't do anything if we're already transitioning
		if (busy)
			return;
		
		// Animate the transition to the next page
		previousState = state;
		transitioning = true;
		state = newState;
		
		// Hide all labels outside the drawn region 
		MenuItem[] items = getItems(state);
		for (int i=0; i<items.length; i++)
		{
			final MenuItem item = items[i];
			
			// Set label as being hidden
			item.x = canvas.getWidth() + 1;
		}
		
		// High scores view/ resume game should be scrolled all the time
		menuList.setItems(items);
		// Must come after setItems, which resets scrolling to false.
		menuList.scrolling = (newState == STATE_HIGH_SCORES || newState == STATE_MORE_GAMES || newState == STATE_ABOUT || newState == STATE_RESUME_GAME);
		
		// Remember the state for going back
		pushState(newState);
		
		// Update key bindings that depend on the current state
		canvas.updateCommands();
	}
	
	protected void goBack()
	{
		// Don't do anything if we're already transitioning
		if (busy)
			return;
		
		// Back button does nothing on the main menu
		if (state > 0)
		{
			// Animate the transition to the next page
			previousState = state;
			transitioning = true;
			
			// Read from the state history to get the previous state
			state = popState();
			// An empty slot holds -1, which falls back to the main menu.
			if (state == -1)
				state = STATE_MAIN;
			
			// Hide all labels outside the drawn region 
			MenuItem[] items = getItems(state);
			for (int i=0; i<items.length; i++)
			{
				final MenuItem item = items[i];
				
				// Set label as being hidden
				item.x = canvas.getWidth() + 1;
			}
			
			// High scores view/ resume game should be scrolled all the time
			menuList.setItems(items);
			menuList.scrolling = (state == STATE_HIGH_SCORES || state == STATE_MORE_GAMES || state == STATE_ABOUT || state == STATE_RESUME_GAME);
			
			// Update key bindings that depend on the current state
			canvas.updateCommands();
		}
	}

	protected void animate( long ms) throws InterruptedException
	{
		// The whole transition runs synchronously on the menu thread. Each slideItem call repaints
		// and sleeps one frame, and busy blocks input and further state changes meanwhile.
		busy = true;
		
		resetItems(itemsByState[previousState]);
		// Slides until the last item's right edge is at or left of 0. The state needs at least one
		// item.
		while (itemsByState[previousState][itemsByState[previousState].length-1].x + itemsByState[previousState][itemsByState[previousState].length-1].width > 0)
			slideItem( previousState, false);
		
		transitioning = false;
				
		// The header text switches between the outgoing and incoming slides and restarts from the
		// right edge.
		panel.label = labels[state];
		panel.x = canvas.getWidth();
		
		resetItems(itemsByState[state]);
		// The incoming items slide until the last one reaches its baseX.
		while (itemsByState[state][itemsByState[state].length-1].x > itemsByState[state][itemsByState[state].length-1].baseX)
			slideItem( state, true);

		panel.x = 0;
		
		busy = false;
	}
	
	// Render one frame of animation
	private void slideItem( byte state, boolean enter)
	{
		try
		{
			// Frame timing shares lastTime and elapsed with the canvas loop.
			canvas.updateTime();
			slideItems( canvas.elapsed, state, enter);
			canvas.repaint();
			canvas.sleepFrame();
		}
		catch (InterruptedException ire)
		{
			// Interrupted while waiting for the next frame
			ire.printStackTrace();
			// Only this frame is abandoned. The loops in animate keep calling until their end
			// condition holds.
			return;
		}
	}
	
	// Tell each menu item to slide along based on time
	private void slideItems( long ms, byte state, boolean enter)
	{
		panel.slideBy( ms, enter, 0);
		
		MenuItem[] items = itemsByState[state];
		for (int i=0; i<items.length; i++)
		{
			final MenuItem item = items[i];
			item.slideBy( ms, enter, i);
		}
	}
	
	final void updateItems( long ms)
	{
		if (itemsByState[state] != null)
		{
			for (int i=0; i<itemsByState[state].length; i++)
			{
				final MenuItem item = itemsByState[state][i];
				item.update( ms);
			}
		}
	}
	
	// Reset all timers in the set of items so they can be animated in exactly the
	// same way (and not at different places in their timeline)
	private void resetItems( MenuItem[] items)
	{
		for (int i=0; i<items.length; i++)
		{
			final MenuItem item = items[i];
			item.animTimer = 0;
		}
	}
	
	private void pushState( byte state)
	{
		if (stackTop < 0)
			stackTop = 0;
		
		stateHistory[stackTop++] = state;
	}
	
	private byte popState()
	{
		if (stackTop < 0)
			stackTop = 0;
		
		return stateHistory[stackTop--];
	}
	
	public void paint( Graphics g)
	{
		// Draw static header
		panel.paint(g);
				
		// During the outgoing slide the old page's items are painted.
		byte currentState = ((transitioning) ? previousState : state);
				
		// Run items for the current page
		for (int i=0; i<itemsByState[currentState].length; i++)
		{
			MenuItem item = itemsByState[currentState][i];
			
			// The clip is reset before each item, so one item's clip cannot cut off the next.
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			item.paint(g);
		}
		
		// Draw the scroll arrows
		if (!busy)
		{
			// No scroll arrows during an animation or on the name entry page.
			if (state != STATE_NAME_ENTRY)
			{
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				menuList.paint(g);
			}
		}
	}
	
	public void keyAction(int command, int keyCode)
	{
		// Ignore all key input while transitioning
		if (busy)
			return;
		
		switch (state)
		{
			case STATE_OPTIONS:
				if (state == STATE_OPTIONS && command == Canvas.FIRE)
				{
					canvas.handleOption( menuList.selected);
				}
				else
					menuList.moveSelection(command);
				break;
				
			case STATE_NAME_ENTRY:
			{
				// Navigation keys go to the text field
				if (isNavKey( command))
					itemsByState[STATE_NAME_ENTRY][1].onKey(command); 
				
				// else -> client pressed fire
				else
				{
					final TextEditItem textItem = (TextEditItem)itemsByState[STATE_NAME_ENTRY][1];
					// The score is added before changeState, so the rebuilt high score page
					// includes it.
					BeldaLio.getInstance().addHighScore( textItem.getText());
					
					changeState( STATE_HIGH_SCORES);
				}
				
				break;
			}
			
			default:
				if (command == Canvas.FIRE)
					handleSelect();
				else
					menuList.moveSelection(command);
				break;
		}
	}
	
	private boolean isNavKey( int command)
	{
		if (command == Canvas.DOWN || command == Canvas.UP || (command == Canvas.RIGHT) || (command == Canvas.LEFT))
			return true;
		else
			return false;
	}
	
	final void setState( byte newState)
	{
		// Jumps straight to the state with no animation and forgets all history.
		clearStateHistory();
		
		this.state = newState;
		
		// Reset the state history
		stackTop = 0;
		
		// Update the header title
		refreshPanel();
		
		// Fetch the set of items used for this state
		MenuItem[] items = getItems(state);
		
		// Main menu items get their bounds recomputed on every entry.
		if (this.state == STATE_MAIN)
		{
			for (int i=0; i<items.length; i++)
			{
				layoutItem(items[i]);
			}
		}
		
		// Tell our menu list which options to display
		menuList.setItems(items);
	}
	
	// Clear the state history
	private void clearStateHistory()
	{
		for (int i=0; i<stateHistory.length; i++)
		{
			stateHistory[i] = -1;
		}
	}
	
	public void update( long ms) throws InterruptedException
	{
		// Transitioning handles its own updates as the fake panels are not part
		// of the menu structure
		if (transitioning)
			animate(ms);
				
		// Updates all items in the current view
		else
			updateItems(ms);
	}
	
	protected MenuItem[] getItems(byte state)
	{
		// High score items are always updated so we make sure they can be changed
		if (state == STATE_HIGH_SCORES)
			return createTextItems( state, canvas.getWidth(), BitmapFont.fontHeight( 1) + 4);
		
		if (itemsByState[state] == null)
		{
			// Name entry: a label above a text field
			if (state == STATE_NAME_ENTRY)
			{
				// Built once. Later calls only redo the bounds and refresh the score text.
				char[] initials = {'a','a','a'};
				
				int yOffset = 0;								// Currently we start out at the top
				int headerHeight = menuList.getHeaderHeight();
				int width = canvas.getWidth();
				int height = canvas.getHeight() - menuList.getHeaderHeight();
				
				MenuItem label = createLabel( 0, headerHeight+yOffset, width, height/2, BeldaLio.getInstance().getScoreText(), (byte) 2);
				TextEditItem textItem = new TextEditItem( initials);
				textItem.setBounds( 0, headerHeight+yOffset+height/2, width, height/2);
				
				final MenuItem[] items = { label, textItem };
				itemsByState[state] = items; 
				return items;
			}
			else
				return createItems(state); 
		}
		else if (state == STATE_NAME_ENTRY)
		{
			final int xPos = 0;
			
			int yOffset = 0;								// Currently we start out at the top
			int headerHeight = menuList.getHeaderHeight();
			int width = canvas.getWidth();
			int height = canvas.getHeight() - menuList.getHeaderHeight();
			
			itemsByState[state][0].setBounds( xPos, headerHeight+yOffset, width, height/2);
			itemsByState[state][1].setBounds( xPos, headerHeight+yOffset+height/2, width, height/2);
			itemsByState[state][0].label = BeldaLio.getInstance().getScoreText();
		}
		
		return itemsByState[state];
	}
	
	// This method generates a set of menu items, depending on the current
	// screen state
	private MenuItem[] createItems(byte state)
	{
		// Requires at least one label, since items[0] is marked active. States with empty
		// subLabels never reach this.
		final String[] labels = subLabels[state];
		MenuItem[] items = new MenuItem[ labels.length];
		
		for (byte i=0; i<labels.length; i++)
		{
			items[i] = createItem( state, i);
		}
		
		// The item should be highlighted
		items[0].active = true;
		
		// Cache the items for this state
		itemsByState[state] = items;
		
		return items;
	}
	
	private MenuItem[] createTextItems(byte state, int width, int height)
	{
		// Fetch the high score lines
		final String[] labels = BeldaLio.getInstance().getHighScoreLines();
		
		// Null or empty: one centered default line.
		if (labels == null || labels.length == 0)
		{
			final AlignedLabel[] items = new AlignedLabel[1];
			items[0] = new AlignedLabel( defaultLabel, (byte) 2);
			items[0].setBounds( 0, 0, width, height);
			
			// Cache the items for this state
			itemsByState[state] = items;
		
			return items;
		}

		// Compute the maximum width
		int maxWidth = 0;
		
		for (int i=0; i<labels.length; i++)
		{
			final String label = labels[i];
			final int w = BitmapFont.measureString( label, (byte) 1);
			maxWidth = ((maxWidth > w) ? maxWidth : w);
		}
		
		final AlignedLabel[] items = new AlignedLabel[ labels.length];
		
		for (int i=0; i<labels.length; i++)
		{
			items[i] = new AlignedLabel( labels[i], (byte) 1);
			// y is left at 0. MenuList.layoutItems assigns it.
			items[i].setBounds( (canvas.getWidth() - maxWidth)/2, 0, width, height);
		}
		
		// Cache the items for this state
		itemsByState[state] = items;
		return items;
	}
	
	private MenuItem createItem( byte state, byte index)
	{
		// Text pages are simple labels with no styling
		if (state == STATE_ABOUT || state == STATE_MORE_GAMES || state == STATE_RESUME_GAME)
			return createLabel( 0, 0, canvas.getWidth(), BitmapFont.fontHeight( 1) + 2, subLabels[state][index], (byte) 1);
		
		else if (state == STATE_OPTIONS)
		{
			final Image image = GameData.getButtonImage();
			int width = 0, height = 0;
			int itemX = 0;
			
			// Without the button image, items span the full width with a font-based height.
			if (image != null)
			{
				width = image.getWidth();
				height = image.getHeight() + 2; 
				itemX = (canvas.getWidth() - image.getWidth()) / 2;
			}
			else
			{
				width = canvas.getWidth();
				height = BitmapFont.fontHeight( 1) + 6; 
			}
			
			// The index doubles as the option kind: 0 sound, 1 crash tone, 2 vibration, 3 traffic.
			// This matches handleOption.
			final OptionItem item = new OptionItem( subLabels[state][index], index);
			item.setBounds( itemX, 0, width, height);
			return item;
		}
		else
		{
			final MenuItem item = new MenuItem( subLabels[state][index]);
			layoutItem(item);
			return item;
		}
	}
	
	private final void layoutItem( MenuItem item)
	{
		final Image image = GameData.getButtonImage();
		int width = 0, height = 0;
		int itemX = 0;
		
		if (image != null)
		{
			width = image.getWidth();
			height = image.getHeight() + 2; 
			itemX = (canvas.getWidth() - image.getWidth()) / 2;
		}
		else
		{
			width = canvas.getWidth();
			height = BitmapFont.fontHeight( 1) + 6; 
		}
		
		item.setBounds( itemX, 0, width, height);
	}

	private static final MenuItem createLabel( int x, int y, int width, int height, String text, byte alignment)
	{
		AlignedLabel label = new AlignedLabel( text, alignment);
		label.setBounds( x, y, width, height);
		return label;
	}
}
