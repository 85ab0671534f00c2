/*
 * Runs the driving game on a MIDP canvas. One background thread measures each frame's duration,
 * advances the stage and world according to the byte state code, moves the camera, repaints and
 * waits so each frame takes about 50 ms. Key events arrive on the UI thread and change the shared
 * car angle and the accelerating and braking flags that the world update reads. The Menu command
 * pauses the game and hands control to the midlet. Every setState call restarts the frame clock,
 * so the time spent before a state change is not counted in the next frame.
 */
package beldalio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is the core of the game.
 * It manages the backdrop, sprites, handles user key input,
 * and runs the main game loop in a separate thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by the constructor and returned by getInstance. A later construction replaces it.
     */
    private static GameCanvas instance;

    private BeldaLio midlet;
    public  Car    car;

    public PlayField world;
    private Image buffer;
    private Graphics buffG;

    public int screenWidth, screenHeight;
    public int centerX, centerY;

    public int cameraX = 0, cameraY = 0;
    /**
     * deltaL collects deltaScroll*frameTime between frames. Outside state 2, each 100 units become
     * one pixel of camera movement.
     */
    private int deltaScroll = 20, deltaL;

    /**
     * Volatile because stopGame can clear it from another thread while run checks it on every
     * pass.
     */
    public volatile boolean running;
    public byte state;
    public byte lastState;

    /**
     * elapsed counts only the milliseconds in which the world was updated and is compared with the
     * stage time limit. playTime also grows while a stage message is showing.
     */
    public long elapsed;
    public long playTime;
    /**
     * A mm:ss countdown that run rewrites in place on each live frame and drawHud draws as five
     * characters.
     */
    public char[] timeText = { '0','0',':','0','0' };
    public int leftKey, rightKey, goKey, stopKey;
    public boolean accelerating;
    public boolean braking;
    /**
     * Flips after each 250 ms or more of live play. It drives the blinking timer and the blinking
     * crash meter.
     */
    public boolean flashOn;
    public long flashTimer;

    public Command menuCommand;
    Stage stage;
    protected long lastTime;
    public long frameTime;

    private Thread gameThread;

    /**
     * Starts in state 7, which the loop treats as idle and only sleeps through, until another
     * state is set. The centre point is later used to put the camera position in the middle of the
     * screen.
     */
    public GameCanvas ( BeldaLio midlet ) {
        instance = this;
        this.midlet = midlet;
        running = true;
        setState((byte) 7);
        screenWidth  = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth/2;
        centerY = screenHeight/2;
        menuCommand = new Command( "Menu", Command.SCREEN, 1 );
        addCommand(menuCommand);
        setCommandListener(this);
        stage = new Stage();
        initWorld();
    }

    /**
     * The thread is created only once, so a repeat call resets the timer and the stage without
     * starting a second loop. Resetting lastTime keeps earlier time out of the first frame.
     */
    final void startGame () {

        if (gameThread == null) {
            gameThread = new Thread(this);
                gameThread.start();
        }
        elapsed = 0;

        stage.begin();
        lastTime = System.currentTimeMillis();
    }

    /**
     * The back buffer is allocated only when the canvas is not double buffered, which is the only
     * case in which paint uses it. The car starts at the centre of tile column 4, row 25, facing
     * 180. With 16-pixel tiles that is posX 64+8=72 and posY 400+8=408. resetCar repeats these
     * same values.
     */
    private final void initWorld () {
        try {

            // get a backbuffer
            if (!isDoubleBuffered()) {
                buffer = Image.createImage(screenWidth, screenHeight);
                buffG = buffer.getGraphics();
            }

            // create the play field
            world = new PlayField(screenWidth, screenHeight);

            // create the player car
            car = new Car(world, 0);
            car.posX  = GameData.tileWidth*4 + GameData.tileWidth/2;
            car.posY  = GameData.tileHeight*25+ GameData.tileHeight/2;
            car.angle = 180;

            world.setCar(car);

        } catch (Exception e) { }
    }

    public static final GameCanvas getInstance ( ) {
        return instance;
    }

    /**
     * Main loop of the game
     */
    public final void run () {
        try {

            System.gc();

            // repeat until terminate flag set
            while (running) {

                // update sprites, move etc. at fixed intervals
                frameTime = System.currentTimeMillis() - lastTime;
                // lastTime marks the start of this frame, and limitFrameRate measures the frame's
                // work from it.
                lastTime  = System.currentTimeMillis();

                switch (state) {
                    // Switching to state 3 first makes the next pass idle, so showGameOver runs
                    // once for each game over.
                    case 6:
                        setState((byte) 3);
                        midlet.showGameOver(stage.stageScore);
                        break;

                    case 2:
                        stage.tick(frameTime);
                                        playTime += frameTime;
                        // The stage ticks on every live frame. The world, the clock and the
                        // flashing advance only while no stage message is active.
                        if (!stage.isActive()) {

                            // move the player around, adjust camera...
                            world.update(frameTime);
                            elapsed += frameTime;
                            flashTimer += frameTime;
                            if (flashTimer > 250) {
                                flashTimer = 0;
                                flashOn = !flashOn;
                            }
                            // Example: with 95,000 ms left, seconds = 95 % 60 = 35 and minutes =
                            // 1, so timeText becomes "01:35".
                            long timeLeft = GameData.timeLimits[BeldaLio.trafficLevel][stage.stageIndex]-elapsed;
                            int seconds = (int)(timeLeft/1000 % 60);
                            int minutes = (int)(timeLeft/60000);
                            timeText[4] = (char)('0'+seconds%10);
                            timeText[3] = (char)('0'+seconds/10);
                            timeText[1] = (char)('0'+minutes%10);
                            timeText[0] = (char)('0'+minutes/10);
                            stage.checkResult();
                        }
                        break;
                }

                // In any state other than 0 and 2 the loop skips the camera and painting and
                // sleeps 100 ms. Resetting lastTime keeps that idle time out of the next
                // frameTime.
                if (state != 0 && state != 2) {
                    try {
                        Thread.sleep(100);
                        lastTime = System.currentTimeMillis();
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                if (state == 0) {
                    playTime += frameTime;
                    stage.tick(frameTime);
                }

                // move the camera according to frame speed
                if (state == 2) {
                    // During live play the camera locks onto the car.
                    setCamera(car.posX, car.posY);
                } else {
                    // In other states the camera glides toward the car at
                    // deltaScroll*frameTime/100 pixels per axis. Example: deltaScroll 20 and
                    // frameTime 50 add 1000, which gives a 10-pixel step, and the remainder below
                    // 100 carries over to the next frame.
                    deltaL += (int)(deltaScroll*frameTime);
                    int scrollDelta;
                    if ((scrollDelta = deltaL/100) > 0) {
                        if (cameraX < car.posX) cameraX += scrollDelta;
                        if (cameraX > car.posX) cameraX -= scrollDelta;
                        if (cameraY < car.posY) cameraY += scrollDelta;
                        if (cameraY > car.posY) cameraY -= scrollDelta;
                        deltaL += -scrollDelta*100;
                    }
                }

                // serviceRepaints waits for paint to finish, so drawing never overlaps the next
                // update.
                repaint();
                serviceRepaints();
                // cap the frame rate
                limitFrameRate();
            }
        } catch (Exception e) { }
    }

    public final void limitFrameRate () throws InterruptedException {
        long elapsedSinceStart = System.currentTimeMillis()-lastTime;
        // The target is 50 ms from lastTime. If more than 5 ms remain, the thread sleeps for the
        // rest. Example: 30 ms of work leads to a 20 ms sleep. Otherwise it only yields.
        if (50-elapsedSinceStart > 5) {
            if (50-elapsedSinceStart > 0) {
                Thread.sleep(50-elapsedSinceStart);
            } else {
                Thread.sleep(5);
            }
        } else {
            Thread.yield();
        }
    }

    /**
     * Draws the contents of the canvas
     */
    private final void paintFrame ( Graphics g ) {

        // draw the scene unless the stage has finished
        if (!stage.isFinished()) {

            // background canvas colour
            g.setColor(0x000000);
            // Clears the screen to black before the world is drawn over it.
            g.fillRect(0, 0, screenWidth, screenHeight);

            // move backdrop to centre on the camera
            world.setOffset(cameraX-centerX, cameraY-centerY);

        // world, sprites
        world.paint(g);

        // heads-up display
        g.setClip(0, 0, screenWidth, screenHeight);
        // The HUD is drawn only in state 2 and only while no stage message is showing.
        if (!stage.isActive()) {
            switch (state) {
                case 2:
                    drawHud(g);
                    break;
            }
        }
        }

        // The stage draws its own content even after it has finished.
        stage.draw(g);

    }

    private final void drawHud ( Graphics g ) {
                g.setClip(0, 0, screenWidth, screenHeight);
        // An optional shadow strip under the bottom 10 pixels. The yellow speed bar is as many
        // pixels wide as the absolute velocity.
        if (GameData.shadowImage != null) g.drawImage(GameData.shadowImage, 0, screenHeight-10, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xfacb1f);
                
        // speed bar
        g.fillRect(2, screenHeight-8, Math.abs(car.velocity), 5);

        // timer
        boolean flagUp = (elapsed+10000 <= GameData.timeLimits[BeldaLio.trafficLevel][stage.stageIndex]) || flashOn;
        // The timer shows steadily until 10 seconds remain, and from then on only while flashOn is
        // set, so it blinks.
        if (flagUp) {
            BitmapFont.drawChars(g, timeText, 0, 5, screenWidth-45, screenHeight-8, (byte) 1);
        }

        // draw target arrow
        g.setClip(0, 0, screenWidth, screenHeight);
                drawTargetArrow(g, screenWidth-15, 15);
       
        // crash meter
        int crashSize; 
		boolean visible = true;
		// The meter is green below half the crash tolerance, yellow below two thirds, and red and
		// blinking beyond that. Example: with tolerance 6 and 3 crashes, 3 < 4 gives yellow and a
		// width of 20-60/6=10.
		byte crashTolerance = GameData.crashLimits[BeldaLio.trafficLevel];
		if (car.crashCount < crashTolerance/2)
			g.setColor(0x00ff00);
		else if (car.crashCount < 2*crashTolerance/3)
			g.setColor(0xfacb1f);
		else {
			g.setColor(0xff0000);
			visible = flashOn;
		}
		if (visible) {
			crashSize = 20 - 20*car.crashCount/crashTolerance;
			g.fillRect(35, screenHeight-8, crashSize, 5); 
		}
    }

    /**
     * Builds a direction vector scaled to 100 toward the rival on stage 2, or toward the stage
     * target otherwise. It then derives pixel offsets from it: 12 pixels ahead for the tip, 8 to
     * each side for the head and 4 for the neck. Example: a target straight to the right puts the
     * tip at (12,0) and the head corners at (0,-8) and (0,8).
     */
    private final void drawTargetArrow ( Graphics g, int cx, int cy ) {
		int carX, carY, destX, destY;
		carX = car.posX; carY = car.posY;

		// on stage 2 the arrow points at the rival
		if (stage.stageIndex == 2) {
			destX = world.rival.posX; destY = world.rival.posY;
		} else {
			destX = stage.targetX; destY = stage.targetY;
		}
        int distance = GameData.sqrt((destX-carX)*(destX-carX) + (destY-carY)*(destY-carY));
        // Avoids division by zero when the car sits exactly on the target.
        if (distance == 0) distance = 1;

        int unitX = (destX-carX)*100/distance, unitY = (destY-carY)*100/distance;
        int base     = unitX*4, height      = unitY*4;
        int baseHalf = base*2/100,  heightHalf  = height*2/100;
        int baseQuart= base*3/100,  heightQuart = height*3/100;
        int baseAA   = base/100,    heightAA    = height/100;

        g.setColor(0xff0000);
        // The translation is undone at the end so later drawing is not offset.
        g.translate(cx, cy);
        // head
        g.drawLine(baseQuart,  heightQuart,  heightHalf, -baseHalf);
        g.drawLine(baseQuart,  heightQuart, -heightHalf,  baseHalf);
        // neck
        g.drawLine(heightHalf, -baseHalf,  heightAA,-baseAA);
        g.drawLine(-heightHalf, baseHalf, -heightAA,  baseAA);
        // gills
        g.drawLine(-baseHalf+heightAA, -heightHalf-baseAA, heightAA, -baseAA);
        g.drawLine(-baseHalf-heightAA, -heightHalf+baseAA,-heightAA,  baseAA);
        // body
        g.drawLine(-baseHalf+heightAA, -heightHalf-baseAA,-baseHalf-heightAA, -heightHalf+baseAA);
        g.translate(-cx, -cy);
    }

    /**
     * Without platform double buffering the frame is drawn off-screen and then copied in one go.
     */
    protected final void paint ( Graphics g ) {
        if (!isDoubleBuffered()) {
            paintFrame(buffG);
            g.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
        } else {
            paintFrame(g);
        }
    }

    /**
     * handle keypress events
     */
    protected final void keyPressed ( int key ) {
        
        // skip the stage message
        if (stage.isActive ()) {
            // While a stage message shows, any key advances the message and does nothing else.
            stage.nextPhase();
            return;
        }
        
        // Steering and pedals react only in state 2 with car state 1.
        if (state != 2 || car.state != 1) {
            return;
        }

            // turn left       
            int gameAction = getGameAction(key);
            // Each press turns 45 degrees and wraps 360 back to 0. Turning cuts forward speed to
            // two thirds, for example 9 to 6, and leaves reverse speed unchanged.
            if (gameAction == Canvas.LEFT || key == leftKey) {
                car.angle = car.angle+45;
                if (car.angle >= 360) {
                    car.angle = 0;
                }
		        // turning slows the car
		        if (car.velocity > 0) car.velocity = car.velocity*2/3;
            }
            
            // turn right
            if (gameAction == Canvas.RIGHT || key == rightKey) {
                car.angle = car.angle-45;
                if (car.angle < 0) {
                    car.angle = 315;
                }
		        // turning slows the car
		        if (car.velocity > 0) car.velocity = car.velocity*2/3;
            }

        // accelerate / brake
        if (gameAction == Canvas.UP || key == goKey) {
            // The flags stay set until the matching key is released.
            accelerating = true;
        }
        if (gameAction == Canvas.DOWN || key == stopKey) {
            braking = true;
        }

    }

    /**
     * handle key release event 
     */
    protected final void keyReleased ( int key ) {
        
        // ignore keys while a stage message shows
        if (stage.isActive ()) {
            return;
        }
        
        // A release is dropped only when the state is not 2 and the car state is not 1 as well.
        if (state != 2) {
            if (car.state != 1) {
                return;
            }
        }

        int gameAction = getGameAction(key);
        
        // accelerate / brake
        if (gameAction == Canvas.UP || key == goKey) {
            accelerating = false;
        }
        if (gameAction == Canvas.DOWN || key == stopKey) {
            braking = false;
        }
        
    }

    /**
     * Start a new race
     */
    public final void restartRace () {
        // Snapping the camera to the car means the state-0 glide starts from the car. Reloading
        // the key codes picks up the current mappings.
        setState((byte) 0);
        elapsed = 0;
        setCamera(car.posX, car.posY);
        loadKeyCodes();
    }

    /**
     * Set camera position directly
     */
    private final void setCamera ( int x, int y ) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Pause the game
     */
    public final void pauseGame () {

        // lastState is saved before switching to 4 so that resumeGame can return to it.
        BeldaLio.getInstance().soundManager.stopAll();
        lastState = state;
        setState((byte) 4);

    }

    /**
     * Resume a paused game
     */
    public final void resumeGame () {

        // Resuming does anything only from the paused state.
        if (state != 4) return;
        setState(lastState);
        loadKeyCodes();

    }

    public final void commandAction(Command c, Displayable s) {
        if (c == menuCommand) {
            pauseGame();
            midlet.showMenu((byte) 0);
        }
    }

    /**
     * set machine state to given value
     */
    public final void setState ( byte newState ) {

        // Resetting lastTime restarts frame timing with each state change.
        state = newState;

        lastTime = System.currentTimeMillis();

    }

    /**
     * translate key values as user mappings
     */
    public final void loadKeyCodes () {
        
        // Turns the user's digit choices into key codes, which the key handlers compare against
        // raw key values.
        leftKey  = BeldaLio.digitChar(midlet.leftKeyDigit);
        rightKey = BeldaLio.digitChar(midlet.rightKeyDigit);
        goKey    = BeldaLio.digitChar(midlet.goKeyDigit);
        stopKey  = BeldaLio.digitChar(midlet.stopKeyDigit);
        
    }

    /**
     * The same start pose as initWorld, and it also clears the velocity and the crash count.
     */
    public final void resetCar () {
        car.posX  = GameData.tileWidth*4 + GameData.tileWidth/2;
        car.posY  = GameData.tileHeight*25+ GameData.tileHeight/2;
        car.angle = 180;
        car.velocity = 0;
        car.crashCount = 0;
    }

    public final void stopGame () {
        // The loop ends at its next check. gameThread stays set, so a later startGame does not
        // start a new loop.
        running = false;
    }

}
