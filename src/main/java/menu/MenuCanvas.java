package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import beldalio.GameData;
import beldalio.BeldaLio;

// Main menu canvas
public final class MenuCanvas extends Canvas implements Runnable, CommandListener {

	// Indicates that we return to the game from this menu or not
	boolean fromGame;
	
	// Keeps the menu thread running
	protected volatile boolean running = true; 
	
	// The painting thread; one that an earlier start left behind stops
	private volatile Thread thread;
	
	MenuController controller = new MenuController(this);
	
	protected long lastTime;
	public long elapsed;
	
	Image logo;
	
	// System keys
	Command cmdBack, cmdYes, cmdNo;
	
	public MenuCanvas()
	{
		super();
	}
	
	// Restart the menu and jump to the specified state
	public final void start(boolean entry, byte state)
	{
		// Flag indicates that we started from an active game (and will return to game)
		fromGame = entry;
		
		// Allow animation to be visible once more :D
		running = true;
		
		// Set default state
		controller.setState(state);
		
		// Add the option commands
		if (cmdBack == null)
		{
			// The commands are created only once and never added here. updateCommands adds or
			// removes them for each state.
			cmdBack = new Command( GameData.strings[28], Command.BACK, 0);
			setCommandListener( this);
		}
		
		// Add the option commands
		if (cmdYes == null)
		{
			cmdYes = new Command( GameData.strings[30], Command.OK, 0);
			setCommandListener( this);
		}
		
		// Add the option commands
		if (cmdNo == null)
		{
			cmdNo = new Command( GameData.strings[31], Command.CANCEL, 0);
			setCommandListener( this);
		}
				
		// Start the painting thread
		thread = new Thread(this);
		// Each start creates a new thread. The loop in run exits once thread refers to a different
		// one, so a thread left over from an earlier start ends after its current frame.
		thread.start();
		
		if (logo == null)
			logo = GameData.loadImage("/mbk.png");
	}
		
	public void stop()
	{
		// Stop the menu from consuming cpu
		running = false;
		
		// Let's get ride of these, shall we?
		GameData.freeImages();
		// paint skips a null logo, and start reloads it only when it is null.
		logo = null;
		
		System.gc();
	}
	
	public void paint( Graphics g)
	{
		// Clear the background of anything to avoid artifacts of previous screens
		g.setColor( 0x34536A);
		g.fillRect( 0, 0, getWidth(), getHeight());
		
		// Draw the logo
		if (logo != null)
			g.drawImage( logo, (getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		
		controller.paint(g);
	}

	public void keyPressed( int keyCode)
	{
		// Let the controller handle the game action
		int command = getGameAction(keyCode);
		// Passes both the game action and the raw key code. Keys without a game action arrive with
		// command 0.
		controller.keyAction( command, keyCode);
	}
	
	public void handleOption( int index)
	{
		// Toggle the setting corresponding to this item
		BeldaLio midlet = BeldaLio.getInstance();
		
		switch (index)
		{
			case 0:
				midlet.setSoundEnabled(!midlet.isSoundEnabled());
				break;

			case 1:
				midlet.setCrashToneEnabled(!midlet.isCrashToneEnabled());
				break;

			case 2:
				midlet.setVibrationEnabled(!midlet.isVibrationEnabled());
				break;
				
			case 3:
			{
				// Cycle through the three traffic levels
				byte mode = BeldaLio.trafficLevel;
				// Cycles 0 -> 1 -> 2 -> 0. Any other value is passed back unchanged.
				if (mode == 0)
					mode = 1; 
				else if (mode == 1)
					mode = 2;
				else if (mode == 2)
					mode = 0;
				
				BeldaLio.setTrafficLevel( mode);
			}
		}
		
		// Runs after every call, including an index that changes nothing.
		midlet.saveSettings();
	}
	
	// Leaves the menu
	protected void leaveMenu()
	{
		// If we came from the game directly, stop the menu first
		if (fromGame)
		{
			// Images are freed before startGame runs.
			stop();
			BeldaLio.getInstance().startGame();
		}
		
		// or show the game canvas
		else
		{
			BeldaLio.getInstance().continueGame();
		}
	}
	
	// The infamous animation thread
	public void run()
	{
		try
		{
			{
				lastTime = System.currentTimeMillis();
				
				while (running && thread == Thread.currentThread())
				{
					updateTime();
					
					// Advance the animations of the current view
					controller.update( elapsed);
					
					// Update display
					repaint();
					// Blocks until the pending paint has finished, so the next update never
					// overlaps a paint.
					serviceRepaints();
						
					// Sleep exactly one frame
					sleepFrame();
				}
			}
		}
		
		// If we got killed, don't bother knowing the reason here. It happens when
		// the user closes the game
		catch (Exception e)
		{
		}
	}
	
	protected void updateTime()
	{
		elapsed = (System.currentTimeMillis() - lastTime);
		lastTime = System.currentTimeMillis();
	}
	
	// Sleep for the rest of a 50 ms frame
	public void sleepFrame() throws InterruptedException
	{
		long d = (System.currentTimeMillis() - lastTime);
		
		// Example: a frame that took 20 ms sleeps 30 ms. A frame that took 45 ms or more only
		// yields.
		if (50 - d > 5)
		{
			d = 50 - d;
			if (d > 0)
				Thread.sleep(d);
			else
				Thread.sleep(5);
		}
		else
			Thread.yield();
	}

	public void commandAction( Command command, Displayable displayable)
	{
		// Returning to menu view from various places
		if (command == cmdBack)
			controller.goBack();
		
		// Start a new game
		else if (command == cmdYes)
			BeldaLio.getInstance().newGame();
		
		// Leave the menu
		else if (command == cmdNo)
			leaveMenu();
	}
	
	// Updates the commands for the current menu state
	public void updateCommands()
	{
		// Main menu shows no commands, resume shows yes/no, and every other state shows back.
		switch (controller.state)
		{
			case MenuController.STATE_MAIN:
				removeCommand(cmdYes);
				removeCommand(cmdNo);
				removeCommand(cmdBack);
				break;
				
			case MenuController.STATE_RESUME_GAME:
				removeCommand(cmdBack);
				addCommand(cmdYes);
				addCommand(cmdNo);
				break;
				
			// Return to previous state
			default:
				
				// Show return command
				addCommand(cmdBack);
				removeCommand(cmdNo);
				removeCommand(cmdYes);
				break;
		}
	}
}
