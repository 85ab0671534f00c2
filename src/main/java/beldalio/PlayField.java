/*
 * Runs and draws one screen-sized view of a tile map. Each update advances the traffic-light
 * timer, the player car, the rival and every pooled traffic Mover, returns Movers that have left
 * the view to the ObjectPool, then may spawn a new one just outside one edge of the view. paint
 * draws the visible tiles, then shifts the Graphics origin to world coordinates for the car, the
 * rival, the Movers and the light bars. Active Movers are found by walking the pool's used list
 * from usedHead along prev links. paintTiles records light-flagged cells that paintTrafficLights
 * reads later in the same paint, and setCar must run before update, paint or loadRoute, since they
 * use car or rival.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayField {

	/**
	 * View size in pixels; cellsWide and cellsHigh are derived from it once, in the constructor.
	 */
	public int viewWidth, viewHeight;
	/**
	 * World pixel position of the view's top-left corner, set through setOffset and used to clip,
	 * translate and place spawns.
	 */
	public int viewX, viewY;
	
	public Car car;
	RivalCar rival;
	ObjectPool spritePool; //pool of sprites
	/**
	 * Milliseconds since northSouthRed last flipped; update resets it to zero on each flip.
	 */
	private long lightTimer;
	
	/**
	 * Indices into GameData.tileState that paintTiles negated during one pass, so their sign can
	 * be restored afterwards; one pass must draw no more than 20 toggle tiles.
	 */
	short[] flashedTiles = new short[20]; //only 20 flashed tiles per paint allowed
	
	/**
	 * Per-side time of the last successful spawn, compared with spawnIntervalMs so each edge
	 * spawns at most once per interval.
	 */
	private long lastSpawnBottom=-1, lastSpawnTop=-1, lastSpawnRight=-1, lastSpawnLeft=-1;
	
	/**
	 * Whole tiles across and down the view, truncated; e.g. a width of 176 with 16-pixel tiles
	 * gives 11.
	 */
	int cellsWide=-1, cellsHigh=-1;
	public static int spawnIntervalMs=2000; //how often the game attempts to spawn another car per side
	
	protected PlayField(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		cellsWide = width/GameData.tileWidth;
		cellsHigh = height/GameData.tileHeight;
		// The pool holds exactly these ten Movers, so no more than ten traffic sprites can be
		// active at once; each gets a random spawn type offset by one.
		Mover[] localSprites = new Mover[10];
		
		for (int i=0;i<localSprites.length;i++)
		{
			localSprites[i] = new Mover(this,1+GameData.nextRandom(GameData.spawnTypes.length-1));
		}
		spritePool = new ObjectPool(localSprites);
		// All four sides start their interval now, so nothing spawns until spawnIntervalMs has
		// passed after construction.
		lastSpawnBottom = System.currentTimeMillis();
		lastSpawnTop = lastSpawnBottom;
		lastSpawnRight = lastSpawnBottom;
		lastSpawnLeft = lastSpawnBottom;
	}	
		
	protected final void update(long deltaMilliseconds) {
		try
		{
			// The flip happens on the first call after the timer exceeds 5000; e.g. 4990 plus a
			// delta of 30 gives 5020, the next call flips and resets to 0, and that call's delta
			// is not counted.
			if (lightTimer > 5000)
	        {
	        	northSouthRed = !northSouthRed;
	        	lightTimer = 0;
	        }
	        else
	        {
	        	lightTimer += deltaMilliseconds;
	        }
			car.update(deltaMilliseconds);
	        if (rival.active) rival.advance(deltaMilliseconds);
	        // The used list runs from the earliest acquired Mover through prev links to the
	        // latest, so this visits every active Mover.
	        Mover currentSprite = (Mover)spritePool.usedHead;
	        while (currentSprite != null)
	        {
	            currentSprite.update(deltaMilliseconds);
	            // A Mover whose bounds no longer touch the view rectangle goes back to the pool.
	            if (!currentSprite.hitTest(viewX,viewY,viewWidth,viewHeight))
	            {
	                Mover deadSprite = currentSprite;
	                // The successor must be read before release, because release rewrites the
	                // sprite's prev and next links to put it on the free list.
	                currentSprite = (Mover)currentSprite.prev;
	                spritePool.release(deadSprite);
	            }
	            else currentSprite = (Mover)currentSprite.prev;
	        }
	        // hasCapacity caps active Movers at trafficLevel*3+4 and at the pool size; e.g. a
	        // traffic level of 1 allows 7 of the 10.
	        if (spritePool.hasCapacity()) spawnTraffic();
		}
		catch (Exception exc)
		{exc.printStackTrace();}
	}

	protected final void paint(Graphics screen) {
		try
		{
			// Runs first in view-relative coordinates (it translates on its own) and fills
			// markedX/markedY for paintTrafficLights below.
			paintTiles(screen,viewX,viewY,viewWidth,viewHeight);
			// From here on, sprites and light bars are drawn at world pixel coordinates; the
			// translate back at the end restores the caller's origin.
			screen.translate(-viewX,-viewY);
	        car.draw(screen);
	        if (rival.active) rival.render(screen);
	        Mover currentSprite = (Mover)spritePool.usedHead;
	        while (currentSprite != null)
	        {
	        	// Paused or hidden Movers stay in the used list but are not drawn.
	        	if (!currentSprite.paused && currentSprite.visible)
	            {
	        	  currentSprite.draw(screen);
	            }
	        	currentSprite = (Mover)currentSprite.prev;
	        }
	        paintTrafficLights(screen);
	        screen.translate(viewX,viewY);
		}
		catch (Exception exc)
		{exc.printStackTrace();}
	}
	
	/**
	 * Column and row of every light-flagged cell (bit 0x20) seen by the last paintTiles call; at
	 * most 16 fit, and markedCount says how many are valid.
	 */
	private int[] markedX = new int[16];
	private int[] markedY = new int[16];
	private byte markedCount = 0;
	
	/**
	 * Draws every map cell overlapping the rectangle at x,y of size w,h, inclusive on both ends;
	 * e.g. x=40, w=176 with 16-pixel tiles gives columns 2 to 14, since right is one past the tile
	 * holding x+w, capped at the last map column.
	 */
	public final void paintTiles(Graphics g, int x, int y, int w, int h)
	{
		int left = x/GameData.tileWidth;
		left = (left < 0)?0:(left>=GameData.mapCols-1)?GameData.mapCols-1:left; //clamped
	    
	    int top = y/GameData.tileHeight;
	    top = (top < 0)?0:(top>=GameData.mapRows-1)?GameData.mapRows-1:top;
	    
	    int right = (x+w)/GameData.tileWidth+1;
	    right = (right>=GameData.mapCols)?GameData.mapCols-1:right;
	    
	    int bottom = (y+h)/GameData.tileHeight+1;
	    bottom = (bottom>=GameData.mapRows)?GameData.mapRows-1:bottom;
	    
		byte[] rowCache;
		byte currentTile;
		short curCol, curRow;
		Image dataImg;
		byte flashedCount = 0;
		markedCount = 0;
		
		// Shifting by -x,-y lets tiles be drawn at their world pixel positions while landing
		// relative to the view.
		g.translate(-x,-y);
		for (curRow=(short)top; curRow <= bottom; curRow++)
		{
			rowCache = GameData.tileMap[curRow];
			for (curCol=(short)left; curCol <= right; curCol++)
			{
				currentTile = rowCache[curCol]; 
				// Positive values index the tile sheet from 1; clearing bit 0x20 gives the plain
				// tile, e.g. 41 becomes 9 and draws sheet frame 8.
				if (currentTile > 0) 
				{
					//paint a static tile onscreen (values below 0 are toggle tiles):
					byte painttile = currentTile;
					if ((painttile & 0x20) != 0)
					{
						painttile -= 32;
					}
					GameData.tileSheet.draw(g,painttile-1,curCol*GameData.tileWidth,curRow*GameData.tileHeight);
				}
				else if (currentTile < 0)
				{
					//paint a toggle tile:
					short localIndex = (short)Math.abs(currentTile);					
					// Toggle tiles in rows from splitRow down use a second range of the toggle
					// tables, shifted by splitOffset.
					if (curRow >= GameData.splitRow)
					{
						localIndex += GameData.splitOffset;
					}
					// A positive state selects the image to draw; the image is placed at the
					// toggle entry's own tileCols/tileRows position, not at the current cell, and
					// clipped to the image size.
					if (GameData.tileState[localIndex] > 0)
					{
						dataImg = GameData.tileImages[GameData.tileState[localIndex]];
						g.setClip(GameData.tileCols[localIndex]*GameData.tileWidth,
							GameData.tileRows[localIndex]*GameData.tileHeight,
							dataImg.getWidth(),
							dataImg.getHeight());
						g.drawImage(dataImg,GameData.tileCols[localIndex]*GameData.tileWidth,
							GameData.tileRows[localIndex]*GameData.tileHeight,Graphics.LEFT | Graphics.TOP);
						//negate so the same toggle tile is drawn only once per paint
						GameData.tileState[localIndex] = (byte)-GameData.tileState[localIndex];
						flashedTiles[flashedCount++] = localIndex;
					}
				}
				// Light cells are still drawn as ordinary tiles above; their bars and lamps are
				// added later by paintTrafficLights.
				if (currentTile > 0 && (currentTile & 0x20) != 0)
				{
					markedX[markedCount] = curCol;
					markedY[markedCount] = curRow;
					markedCount++;
				}
			}
		}
		g.translate(x,y);
		
		//restore the sign of any tiles that were drawn
		for (int i=0;i<flashedCount;i++)
		{
			// Making the states positive again lets the next paint draw these toggle tiles once
			// more.
			GameData.tileState[flashedTiles[i]] = (byte)Math.abs(GameData.tileState[flashedTiles[i]]);
		}
	}
	
	/**
	 * Each recorded cell value minus 32 gives 8 to 11, which picks how its bar and lamps are laid
	 * out; other values draw nothing. Runs after the world translate, so the clip is the view in
	 * world pixels.
	 */
	private final void paintTrafficLights(Graphics g)
	{
		int x2=0, y2=0, i2=0, j2=0, k2=0, l2=0;
		byte mark;
		
		g.setClip(viewX,viewY,viewWidth,viewHeight);
		for (byte k=0;k<markedCount;k++)
		{
			mark = (byte)(GameData.tileMap[markedY[k]][markedX[k]]-32);
			x2 = markedX[k]*GameData.tileWidth;
			y2 = markedY[k]*GameData.tileHeight;
			switch (mark)
			{
				case 8: //bar runs to the left
				{
					int half = GameData.tileWidth/2;
					int leftstart;
					// Counts positive cells leftwards starting with the light cell itself, e.g.
					// two positive cells to its left then a zero gives 3 and a 48-pixel bar with
					// 16-pixel tiles; it relies on a non-positive cell before the map edge.
					for (leftstart = 0; GameData.tileMap[markedY[k]][markedX[k]-leftstart] > 0; leftstart++) {}
					int wleft = leftstart*GameData.tileWidth;
					g.setColor(0,0,0);
					g.fillRect(x2-wleft+GameData.tileWidth-4,y2+5,wleft+8,2);
					int lampX = x2+half-4;
					int lampY = y2+2+5;
					// Black 8x16 housing; in this layout the red lamp sits on top and the green
					// one below, while case 9 swaps them.
					g.fillRect(lampX,lampY,8,16);
					drawRedLamp(g,lampX,lampY,8,false);
					drawGreenLamp(g,lampX,lampY+8,8,false);
					break;
				}
				case 9: //bar runs to the right
				{
					int half = GameData.tileWidth/2;
					int rightstart;
					// Same count as case 8 but moving right, so the bar extends right from the
					// light cell.
					for (rightstart = 0; GameData.tileMap[markedY[k]][markedX[k]+rightstart] > 0; rightstart++) {}
					int wright = rightstart*GameData.tileWidth;
					g.setColor(0,0,0);
					g.fillRect(x2-4,y2+GameData.tileHeight-2-5,wright+8,2);
					int lampX = x2+half-4;
					int lampY = y2+GameData.tileHeight-16-2-5;
					g.fillRect(lampX,lampY,8,16);
					drawRedLamp(g,lampX,lampY+8,8,false);
					drawGreenLamp(g,lampX,lampY,8,false);
					break;
				}
				case 10: //bar runs upward
				{
					int half = GameData.tileHeight/2;
					int upstart;
					// Counts upwards through positive cells; cases 10 and 11 use a 16x8 housing
					// with the lamps side by side.
					for (upstart = 0; GameData.tileMap[markedY[k]-upstart][markedX[k]] > 0; upstart++) {}
					int hup = upstart*GameData.tileHeight;
					g.setColor(0,0,0);
					g.fillRect(x2-5-2+GameData.tileWidth,y2-4-hup+GameData.tileHeight,2,hup+8);
					int lampX = x2+GameData.tileWidth-2-5-16;
					int lampY = y2+GameData.tileHeight-half-4;
					g.fillRect(lampX,lampY,16,8);
					drawRedLamp(g,lampX+8,lampY,8,true);
					drawGreenLamp(g,lampX,lampY,8,true);
					break;
				}
				case 11: //bar runs downward
				{
					int half = GameData.tileHeight/2;
					int downstart;
					for (downstart = 0; GameData.tileMap[markedY[k]+downstart][markedX[k]] > 0; downstart++) {}
					int hdown = downstart*GameData.tileHeight;
					g.setColor(0,0,0);
					g.fillRect(x2+5,y2-4,2,hdown+8);
					int lampX = x2+2+5;
					int lampY = y2+half-4;
					g.fillRect(lampX,lampY,16,8);
					drawRedLamp(g,lampX,lampY,8,true);
					drawGreenLamp(g,lampX+8,lampY,8,true);
					break;
				}
				default:
					break;
			}
		}	
	}
	
	/**
	 * Draws a lit lamp full size in bright red, or an unlit one in darker red shrunk by one pixel
	 * on each side; e.g. s=8 unlit fills a 6-pixel circle at x+1,y+1.
	 */
	private final void drawRedLamp(Graphics g, int x, int y, int s, boolean isVert)
	{
		int twostart, rsize;
		if (isVert) //true if left/right tile (traffic looks sideways)
		{
			// With northSouthRed set, red is lit for the non-vertical layouts (cases 8 and 9) and
			// dim for the vertical ones; drawGreenLamp mirrors this, so each housing shows exactly
			// one lit lamp.
			if (northSouthRed)
			{
				g.setColor(0xbb0000);
				twostart = 1;
				rsize = s-2;
			}
			else
			{
				g.setColor(0xff0000);
				twostart = 0;
				rsize = s;
			}
		}
		else //up/down tile
		{
			if (northSouthRed)
			{
				g.setColor(0xff0000);
				twostart = 0;
				rsize = s;
			}
			else
			{
				g.setColor(0xbb0000);
				twostart = 1;
				rsize = s-2;
			}
		}
		g.fillArc(x+twostart,y+twostart,rsize,rsize,0,360);
	}
	
	private final void drawGreenLamp(Graphics g, int x, int y, int s, boolean isVert)
	{
		int twostart, rsize;
		if (isVert) //true if left/right tile (traffic looks sideways)
		{
			if (northSouthRed)
			{
				g.setColor(0x00ff00);
				twostart = 0;
				rsize = s;					
			}
			else
			{
				g.setColor(0x00aa00);
				twostart = 1;
				rsize = s-2;
			}
		}
		else
		{
			if (northSouthRed)
			{
				g.setColor(0x00aa00);
				twostart = 1;
				rsize = s-2;
			}
			else
			{
				g.setColor(0x00ff00);
				twostart = 0;
				rsize = s;
			}
		}
		g.fillArc(x+twostart,y+twostart,rsize,rsize,0,360);
	}	
	
	public final void setOffset(int x, int y)
	{
		viewX = x;
		viewY = y;
	}
	
	/**
	 * rival must already exist from setCar; the route is replaced only when both arrays are given,
	 * but loadTrack(3) runs either way.
	 */
	public final void loadRoute(byte[] routeX, byte[] routeY)
	{
		if ((routeX != null && routeY != null))
		{
			rival.setRoute(routeX,routeY);
		}
		rival.loadTrack(3);
	}
	
	/**
	 * Flipped by update about every five seconds and read by both lamp painters.
	 */
	public boolean northSouthRed;
	
	/**
	 * Each call creates a fresh RivalCar aimed at the new car, dropping any route loaded for the
	 * old rival.
	 */
	public final void setCar(Car playerCar)
	{
		car = playerCar;
		rival = new RivalCar(this);
		rival.target = car;
	}
	
	/**
	 * A newly acquired sprite is already in the used list, so it is skipped by identity; the rival
	 * counts only while active and visible.
	 */
	private final boolean overlapsOthers (Mover sprite)
	{
		Mover currently = (Mover)spritePool.usedHead;
		while (currently != null)
		{
			if (currently != sprite)
			{
				if (currently.overlaps(sprite))
					return true;
			}
			currently = (Mover)currently.prev;
		}
		if (rival.active &&
	    	rival.visible &&
	    	sprite.overlaps(rival))
			return true;
		return false;
	}
	
	//spawn a sprite along one of 4 sides of the view
	public final void spawnTraffic()
	{
		// Picks one random side per call; if that side spawned within spawnIntervalMs the call
		// returns without trying another side. It scans the row or column along that edge for the
		// first spawnable cell that passes its lane test and a coin flip, then places the sprite
		// half its size outside the view.
		if (spritePool.hasCapacity())
		{
			int left = viewX/GameData.tileWidth;
		    int top = viewY/GameData.tileHeight;
			long spawnNow = System.currentTimeMillis();
			// 0 is top, 1 bottom, 2 left, 3 right.
			int rand = GameData.nextRandom(4);
			switch (rand)
			{
				case 0:
				{
					//do top
					if (spawnNow-lastSpawnTop < spawnIntervalMs) return;
					// These bounds keep the neighbour reads below (row top-1, columns left+tries-1
					// and +1) inside the map.
					if ((top-1) >= 0 &&
						(left-1) >= 0 &&
						(left+cellsWide+1) <= GameData.tileMap[0].length)
					{	
						byte filled;
						byte filledReal;
						//rotationOK: the lane calls for the first heading, reverseOK: for the second
						boolean rotationOK, reverseOK;
						
						for (int tries = 0; (left+tries) < GameData.tileMap[0].length &&
							          tries < cellsWide; tries++)
						{
							filled = GameData.tileMap[top][left+tries];
							if (GameData.isSpawnable(filled))
							{
								// Low five bits drop the light flag, e.g. 0x28 becomes 8.
								filledReal = (byte)(filled & 0x1f);
								// True for value 3 itself, or for an 8 or 9 cell whose neighbour,
								// right or in the row above or below, matches; reverseOK tests the
								// same way with value 4 and the left neighbour.
								rotationOK =
									(filled == 3 ||
									(filledReal == 9 && (GameData.tileMap[top][(left+tries)+1] & 0x1f) == 9) ||
									(filledReal == 8 && (GameData.tileMap[top][(left+tries)+1] & 0x1f) == 8) ||
									(filledReal == 9 && GameData.tileMap[top-1][left+tries] == 3) ||
									(filledReal == 8 && GameData.tileMap[top+1][left+tries] == 3));
								reverseOK =
									(filled == 4 ||
									(filledReal == 9 && (GameData.tileMap[top][(left+tries)-1] & 0x1f) == 9) ||
									(filledReal == 8 && (GameData.tileMap[top][(left+tries)-1] & 0x1f) == 8) ||
									(filledReal == 9 && GameData.tileMap[top-1][left+tries] == 4) ||
									(filledReal == 8 && GameData.tileMap[top+1][left+tries] == 4));
								// A cell needs one of the lane tests or the value 2, and then
								// nextRandom(2) must also return 1, so a qualifying cell may still
								// be passed over.
								if (!(rotationOK || reverseOK || filled == 2) || GameData.nextRandom(2) != 1) continue;
								// hasCapacity above already required activeCount below capacity,
								// the same count acquire checks before handing out a sprite.
								Mover seedSprite = (Mover)spritePool.acquire();
								seedSprite.paused = false;
								if (rotationOK)
								{
									seedSprite.angle = 270;
									// Adding insetX times nextRandom(2) places the sprite at the
									// cell edge or at the inset offset.
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX*GameData.nextRandom(2);
								}
								else if (reverseOK)
								{
									seedSprite.angle = 90;
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX*GameData.nextRandom(2);
								}
								else if (GameData.nextRandom(2) == 1)
								{
									seedSprite.angle = 270;
									seedSprite.posX = (left+tries)*GameData.tileWidth;
								}
								else
								{
									seedSprite.angle = 90;
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX;
								}
								seedSprite.posY = viewY;
								// heights is indexed by angle/45, e.g. 270 gives index 6;
								// subtracting half the height starts the sprite above the top
								// edge.
								seedSprite.posY += -seedSprite.animation.heights[seedSprite.angle/45]/2;
								seedSprite.posX += GameData.spawnOffsetX;
								seedSprite.prevDirection = seedSprite.angle;
								// On overlap the sprite goes straight back, the scan stops, and
								// lastSpawnTop is left alone so the next update can try again.
								if (overlapsOthers(seedSprite))
								{
									spritePool.release(seedSprite);
									break;
								}
								lastSpawnTop = spawnNow;
								break; //break out, we found our slot
							}
						}
					}
					break;
				}
				case 1:
				{
					//do bottom
					if (spawnNow-lastSpawnBottom < spawnIntervalMs) return;
					// Requires rows top+cellsHigh-1 to top+cellsHigh+1 and the columns on either
					// side to lie inside the map.
					if ((top+cellsHigh+2) <= GameData.tileMap.length &&
						(left-1) >= 0 &&
						(left+cellsWide+1) <= GameData.tileMap[0].length)
					{
						byte filled;
						byte filledReal;
						boolean rotationOK, reverseOK;
							
						for (int tries = 0; (left+tries) < GameData.tileMap[0].length &&
							          tries < cellsWide; tries++)
						{
							// top+cellsHigh is the first row at or below the view's bottom edge,
							// since cellsHigh is truncated.
							filled = GameData.tileMap[(top+cellsHigh)][left+tries];
							filledReal = (byte)(filled & 0x1f);
							if (GameData.isSpawnable(filled))
							{
								// Mirror of the top case: value 4 means heading 90 from this side
								// and value 3 means 270.
								rotationOK =
									(filled == 4 ||
									(filledReal == 9 && GameData.tileMap[(top+cellsHigh-1)][left+tries] == 4) ||
									(filledReal == 8 && GameData.tileMap[(top+cellsHigh+1)][left+tries] == 4) ||
									(filledReal == 9 && (GameData.tileMap[(top+cellsHigh-1)][(left+tries)-1] & 0x1f) == 9) ||
									(filledReal == 8 && (GameData.tileMap[(top+cellsHigh+1)][(left+tries)-1] & 0x1f) == 8));
								reverseOK =
									(filled == 3 ||
									(filledReal == 9 && GameData.tileMap[(top+cellsHigh-1)][left+tries] == 3) ||
									(filledReal == 8 && GameData.tileMap[(top+cellsHigh+1)][left+tries] == 3) ||
									(filledReal == 9 && (GameData.tileMap[(top+cellsHigh)][(left+tries)+1] & 0x1f) == 9) ||
									(filledReal == 8 && (GameData.tileMap[(top+cellsHigh)][(left+tries)+1] & 0x1f) == 8));
								if (!(rotationOK || reverseOK || filled == 2) || GameData.nextRandom(2) != 1) continue;
								Mover seedSprite = (Mover)spritePool.acquire();
								seedSprite.paused = false;
								if (rotationOK)
								{
									seedSprite.angle = 90;
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX*GameData.nextRandom(2);
								}
								else if (reverseOK)
								{
									seedSprite.angle = 270;
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX*GameData.nextRandom(2);
								}
								else if (GameData.nextRandom(2) == 1)
								{
									seedSprite.angle = 90;
									seedSprite.posX = (left+tries)*GameData.tileWidth+GameData.insetX;
								}
								else
								{
									seedSprite.angle = 270;
									seedSprite.posX = (left+tries)*GameData.tileWidth;
								}
								seedSprite.posY = viewY+(viewHeight);
								// Adding half the height starts the sprite below the view's bottom
								// edge.
								seedSprite.posY += seedSprite.animation.heights[seedSprite.angle/45]/2;
								seedSprite.posX += GameData.spawnOffsetX;
								seedSprite.prevDirection = seedSprite.angle;
								if (overlapsOthers(seedSprite))
								{
									spritePool.release(seedSprite);
									break;
								}
								lastSpawnBottom = spawnNow;
								break;
							}
						}
					}
					break;
				}
				case 2:
				{
					//do left
					if (spawnNow-lastSpawnLeft < spawnIntervalMs) return;
					// Keeps the reads of column left-1 and rows top+tries-1 and +1 inside the map.
					if ((left-1) >= 0 &&
						(top-1) >= 0 &&
						(top+cellsHigh+1) <= GameData.tileMap.length)
					{
						byte filled;
						byte filledReal;
						boolean rotationOK, reverseOK;
						for (int tries = 0; (top+tries) < GameData.tileMap.length &&
							          tries < cellsHigh; tries++)
						{
							filled = GameData.tileMap[(top+tries)][left];
							filledReal = (byte)(filled & 0x1f);
							if (GameData.isSpawnable(filled))
							{
								// Value 7 leads to heading 0 and value 6 to 180; 10 and 11 cells
								// qualify through their neighbours.
								rotationOK =
									(filled == 7 ||
									(filledReal == 11 && GameData.tileMap[(top+tries)][left+1] == 7) ||
									(filledReal == 10 && GameData.tileMap[(top+tries)][left-1] == 7) ||
									(filledReal == 11 && (GameData.tileMap[(top+tries-1)][left] & 0x1f) == 11) ||
									(filledReal == 10 && (GameData.tileMap[(top+tries-1)][left] & 0x1f) == 10));
								reverseOK =
									(filled == 6 ||
									(filledReal == 11 && GameData.tileMap[(top+tries)][left+1] == 6) ||
									(filledReal == 10 && GameData.tileMap[(top+tries)][left-1] == 6) ||
									(filledReal == 11 && (GameData.tileMap[(top+tries+1)][left] & 0x1f) == 11) ||
									(filledReal == 10 && (GameData.tileMap[(top+tries+1)][left] & 0x1f) == 10));
								// Unlike top and bottom, the lane-free value checked here is 5.
								if (!(rotationOK || filled == 5 || reverseOK) || GameData.nextRandom(2) != 1) continue;
								Mover seedSprite = (Mover)spritePool.acquire();
								seedSprite.paused = false;
								if (rotationOK)
								{
									seedSprite.angle = 0;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY*GameData.nextRandom(2);
								}
								else if (reverseOK)
								{
									seedSprite.angle = 180;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY*GameData.nextRandom(2);
								}
								else if (GameData.nextRandom(2) == 1)
								{
									seedSprite.angle = 0;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY;
								}
								else
								{
									seedSprite.angle = 180;
									seedSprite.posY = (top+tries)*GameData.tileHeight;
								}
								seedSprite.posX = viewX;
								// widths[0] or widths[4] by heading; subtracting half the width
								// starts the sprite left of the view.
								seedSprite.posX += -seedSprite.animation.widths[seedSprite.angle/45]/2;
								seedSprite.posY += GameData.spawnOffsetY;
								seedSprite.prevDirection = seedSprite.angle;
								if (overlapsOthers(seedSprite))
								{
									spritePool.release(seedSprite);
									break;
								}
								lastSpawnLeft = spawnNow;
								break;
							}
						}
					}
					break;
				}
				case 3:
				{
					//do right
					if (spawnNow-lastSpawnRight < spawnIntervalMs) return;
					// The view must not touch the top map row, and its right column and bottom
					// must stay inside the map for the neighbour reads.
					if ((left+cellsWide+1) <= GameData.tileMap[0].length &&
						(top-1) >= 0 &&
						(top+cellsHigh+1) <= GameData.tileMap.length)
					{
						byte filled;
						byte filledReal;
						boolean rotationOK, reverseOK;
						for (int tries = 0; (top+tries) < GameData.tileMap.length &&
							          tries < cellsHigh; tries++)
						{
							// left+cellsWide is the first column at or right of the view's right
							// edge.
							filled = GameData.tileMap[(top+tries)][left+cellsWide];
							filledReal = (byte)(filled & 0x1f);
							if (GameData.isSpawnable(filled))
							{
								// Mirror of the left case: 6 leads to heading 180 and 7 to heading
								// 0.
								rotationOK =
									(filled == 6 ||
									(filledReal == 11 && (GameData.tileMap[(top+tries)+1][left+cellsWide] & 0x1f) == 11) ||
									(filledReal == 10 && (GameData.tileMap[(top+tries)+1][left+cellsWide] & 0x1f) == 10) ||
									(filledReal == 11 && GameData.tileMap[(top+tries)][left+cellsWide+1] == 6) ||
									(filledReal == 10 && GameData.tileMap[(top+tries)][left+cellsWide-1] == 6));
								reverseOK =
									(filled == 7 ||
									(filledReal == 11 && (GameData.tileMap[(top+tries-1)][left+cellsWide+1] & 0x1f) == 11) ||
									(filledReal == 10 && (GameData.tileMap[(top+tries-1)][left+cellsWide-1] & 0x1f) == 10) ||
									(filledReal == 11 && GameData.tileMap[(top+tries)][left+cellsWide+1] == 7) ||
									(filledReal == 10 && GameData.tileMap[(top+tries)][left+cellsWide-1] == 7));
								if (!(rotationOK || reverseOK || filled == 5) || GameData.nextRandom(2) != 1) continue;
								Mover seedSprite = (Mover)spritePool.acquire();
								seedSprite.paused = false;
								if (rotationOK)
								{
									seedSprite.angle = 180;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY*GameData.nextRandom(2);
								}
								else if (reverseOK)
								{
									seedSprite.angle = 0;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY*GameData.nextRandom(2);
								}
								else if (GameData.nextRandom(2) == 1)
								{
									seedSprite.angle = 180;
									seedSprite.posY = (top+tries)*GameData.tileHeight;
								}
								else
								{
									seedSprite.angle = 0;
									seedSprite.posY = (top+tries)*GameData.tileHeight+GameData.insetY;
								}
								seedSprite.posX = viewX+viewWidth;
								// Adding half the width starts the sprite right of the view.
								seedSprite.posX += seedSprite.animation.widths[seedSprite.angle/45]/2;
								seedSprite.posY += GameData.spawnOffsetY;
								seedSprite.prevDirection = seedSprite.angle;
								if (overlapsOthers(seedSprite))
								{
									spritePool.release(seedSprite);
									break;
								}
								lastSpawnRight = spawnNow;
								break;
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
