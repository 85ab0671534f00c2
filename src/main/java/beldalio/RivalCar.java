/*
 * Drives a computer car along a route of tile coordinates. setRoute supplies the route, loadTrack
 * takes the start heading and position from the first two tiles, and advance moves the car in
 * fixed 20 ms ticks along its heading until a per-segment limit coordinate. On the following tick
 * it turns onto the next segment. Movement uses trig table values with sub-pixel remainders kept
 * in thousandths. A move is dropped when it would hit the player car or an active pooled mover,
 * and finished is set when the route runs out.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;

/**
 * A rival car that drives itself through a list of tile waypoints.
 * With 'chasing' set it speeds up while close to its target car and
 * slows back down otherwise.
 */
public final class RivalCar extends Sprite {

	public SpriteSheet frames;

	public boolean chasing = false;
	public int speed;
	/**
	 * Set by setRoute before loadTrack. It needs at least two tiles, because loadTrack reads index
	 * 1.
	 */
	public byte[] tileX, tileY;
	public int  pathLength;

	/**
	 * Index of the tile the car is driving toward.
	 */
	private int  pathIndex;
	/**
	 * Set when a move reaches the limit, so that the next tick performs the turn.
	 */
	private boolean atCorner = false;
	/**
	 * The x or y coordinate, depending on the heading's axis, at which the current segment ends.
	 */
	private int  limit;
	private int  fracX, fracY;

	private long blinkTimer = 0;
	private boolean blinkOn;

	/**
	 * The player car. It is used for chasing and for collision checks, so it must be set before
	 * advance runs.
	 */
	Car target;

	public boolean finished;

	public RivalCar ( PlayField field ) {
		super (field);
	}

	/**
	 * Heading 0 moves toward larger x, 180 toward smaller x, 90 toward smaller y and 270 toward
	 * larger y. Opposite headings start in different lanes. Example: with marginY 8, heading 0
	 * sits at a y offset of 12 and heading 180 at 4.
	 */
	public final void loadTrack ( int carType ) {
		finished = false;
		pathLength = tileX.length;
		frames     = GameData.carSheets  [carType];
		width      = GameData.carWidths[carType];
		height     = GameData.carHeights[carType];
		speed = minSpeed;

		// set up position depending on direction
		if (tileX[0] == tileX[1]) {
			if (tileY[0] > tileY[1]) {
				angle = 90;
			} else {
				angle = 270;
			}
		} else {
			if (tileX[0] > tileX[1]) {
				angle = 180;
			} else {
				angle = 0;
			}
		}
		pathIndex = 1;
		switch (angle) {
			case 0:
				posX = tileX[0]*GameData.tileWidth + GameData.marginX;
				posY = tileY[0]*GameData.tileHeight + 3*(GameData.marginY/2);
				break;
			case 90:
				posX = tileX[0]*GameData.tileWidth + 3*(GameData.marginX/2);
				posY = tileY[0]*GameData.tileHeight + GameData.marginY;
				break;
			case 180:
				posX = tileX[0]*GameData.tileWidth + GameData.marginX;
				posY = tileY[0]*GameData.tileHeight + GameData.marginY/2;
				break;
			case 270:
				posX = tileX[0]*GameData.tileWidth + GameData.marginX/2;
				posY = tileY[0]*GameData.tileHeight + GameData.marginY;
				break;
		}
		updateLimit();
	}

	final void advance ( long elapsed ) {
		int frameSteps;
		boolean reachedLimit;
		// logic at fixed intervals
		frameSteps = (int)(elapsed + timeRemainder) / 20;
		timeRemainder = (int)(timeRemainder + (elapsed - frameSteps*20));
		if (frameSteps <= 0) return;

		// FX
		blinkTimer += frameSteps*20;
		if (blinkTimer > 300) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}

		// no more moves?
		if (pathIndex == pathLength) return;

		// are we at a corner?
		if (atCorner) {
			// The tick after reaching a limit moves on to the next tile. At the route end it sets
			// finished and stops. Otherwise it takes the heading of the segment just entered and
			// computes that segment's limit.
			atCorner = false;
			pathIndex++;
			if (pathIndex == pathLength) {
				finished = true;
				return;
			} else {

				// turn and update destination limits
				angle = headingAt(pathIndex-1);
				updateLimit();
			}
		}

		// is the player close enough, in which case
		// we shall chase after him!
		if (chasing) {
			// Within two tiles on both axes, the speed rises by one per tick up to maxSpeed.
			// Otherwise it falls by one per tick to minSpeed.
			if (Math.abs(posX-target.posX) < 2*GameData.tileWidth &&
				Math.abs(posY-target.posY) < 2*GameData.tileHeight) {
				if (speed < maxSpeed)
					speed ++;
			} else {
				if (speed > minSpeed)
					speed --;
			}
		}

		// have we finished the segment?
		reachedLimit = false;
		int newX, newY;
		int stepX, stepY;
		// The sum is in thousandths of a pixel. The sine is negated because screen y grows
		// downward, so heading 90 moves up.
		stepX = fracX + speed*GameData.cosTable[angle]*frameSteps;
		stepY = fracY + speed*-GameData.sinTable[angle]*frameSteps;
		newX = posX + stepX / 1000;
		newY = posY + stepY / 1000;
		// The position is clamped to the segment limit on the heading's axis.
		switch (angle) {

			case 0:
				if (newX > limit) {
					reachedLimit = true;
					newX = limit;
				}
				break;

			case 180:
				if (newX < limit) {
					reachedLimit = true;
					newX = limit;
				}
				break;

			case 90:
				if (newY < limit) {
					reachedLimit = true;
					newY = limit;
				}
				break;

			case 270:
				if (newY > limit) {
					reachedLimit = true;
					newY = limit;
				}
				break;
		}

		// collision detection
		if (!checkCollision()) {
			// The position and fractions are committed only when nothing is hit. A blocked car
			// stays put and tries again on the next tick.
			if (reachedLimit) atCorner = true;
			posX = newX;
			posY = newY;
			fracX = stepX % 1000;
			fracY = stepY % 1000;
		}

	}

	/**
	 * The limit lies in tile pathIndex. It is centred by the margin when the route goes straight
	 * on or ends, and otherwise it is shifted into the lane of the turn. Example: heading 0
	 * followed by 90 gives tileX*tileWidth + 3*(marginX/2), which is the x lane loadTrack uses for
	 * heading 90.
	 */
	private final void updateLimit () {
		int nextAngle = headingAt(pathIndex);
		switch (angle) {

			case 0:
			case 180:
				if (nextAngle == 0 ||
					nextAngle == 180 ||
					nextAngle == -1 ||
					pathIndex >= pathLength-1) {
					limit = tileX[pathIndex]*GameData.tileWidth + GameData.marginX;
				} else {
					if (nextAngle == 90) {
						limit = tileX[pathIndex]*GameData.tileWidth + 3*(GameData.marginX/2);
					} else
					if (nextAngle == 270) {
						limit = tileX[pathIndex]*GameData.tileWidth + GameData.marginX/2;
					}
				}
				break;

			case 90:
			case 270:
				if (nextAngle == 90 ||
					nextAngle == 270 ||
					nextAngle == -1 ||
					pathIndex >= pathLength-1) {
					limit = tileY[pathIndex]*GameData.tileHeight + GameData.marginY;
				} else {
					if (nextAngle == 0) {
						limit = tileY[pathIndex]*GameData.tileHeight + 3*(GameData.marginY/2);
					} else
					if (nextAngle == 180) {
						limit = tileY[pathIndex]*GameData.tileHeight + GameData.marginY/2;
					}
				}
				break;

		}
	}

	/**
	 * Returns the heading from tile i to tile i+1, or -1 when i is the last tile or beyond it.
	 * Equal x counts as vertical movement.
	 */
	private final int headingAt ( int i ) {
		int h;
		if (i >= pathLength-1) return -1;
		if (tileX[i] == tileX[i+1]) {
			if (tileY[i] > tileY[i+1]) {
				h = 90;
			} else {
				h = 270;
			}
		} else {
			if (tileX[i] > tileX[i+1]) {
				h = 180;
			} else {
				h = 0;
			}
		}
		return h;
	}


	/**
	 * Sheet frame angle/45 matches the heading. While blinking, it outlines the car with four
	 * lines between corner offsets from GameData.offsets, clipped to a 100-pixel box around the
	 * car.
	 */
	final void render ( Graphics g ) {
		frames.draw(g, angle/45, posX, posY);
		if (blinkOn) {
			int a = (angle/45)%8;
			byte[][] o = GameData.offsets;
			g.setClip(posX-50, posY-50, 100, 100);
			g.setColor(0x11cfff);
			g.drawLine(posX+o[0][a], posY+o[1][a], posX+o[2][a], posY+o[3][a]);
			g.drawLine(posX+o[4][a], posY+o[5][a], posX+o[6][a], posY+o[7][a]);
			g.drawLine(posX+o[0][a], posY+o[1][a], posX+o[4][a], posY+o[5][a]);
			g.drawLine(posX+o[2][a], posY+o[3][a], posX+o[6][a], posY+o[7][a]);
		}
	}

	public final void setRoute ( byte[] x, byte[] y ) {
		tileX = x;
		tileY = y;
	}

	/**
	 * The player car is checked first and is told about the hit through world.car.collideWith.
	 * After that, the pool is walked from usedHead along prev, skipping paused or invisible
	 * movers.
	 */
	private final boolean checkCollision () {
		if (hitsRear(target)) {
			world.car.collideWith(this);
			return true;
		}
		Mover a = (Mover)world.spritePool.usedHead;
		while (a != null) {
			if (!a.paused && a.visible) {
				if (hitsRear(a)) return true;
			}
			a = (Mover)a.prev;
		}
		return false;
	}

	/**
	 * On headings 0 and 180 width and height swap places.
	 */
	public final int getAngleWidth () {
		switch (angle) {
			case 0:
			case 180:
				return height;
			default:
				return width;
		}
	}

	public final int getAngleHeight () {
		switch (angle) {
			case 0:
			case 180:
				return width;
			default:
				return height;
		}
	}

}
