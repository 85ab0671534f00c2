/*
 * Moves the player's car. update turns elapsed time into 30 ms steps and runs either normal
 * driving under the GameCanvas key flags (state 1) or an uncontrolled skid after a crash (state
 * 2). Each step, advance computes a tentative sub-position move and a probe point ahead of the
 * car. isOffTrack and findCollision then test that move, and posX/posY change only when the move
 * passes. A crash bounces, stops or spins the car, plays sound and vibration, and above speed 10
 * raises crashCount, which Stage turns into penalties.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;

public final class Car extends Sprite {

    public SpriteSheet frames;
    private int turnRadius;
    /**
     * Counter running 0, 1, 2 that is shared by skidding (turn every third update) and coasting
     * (slow down every third call).
     */
    private byte turnPhase;
    private GameCanvas game;
    /**
     * Movement not yet applied to posX/posY, in thousandths, carried between steps so that small
     * speeds still add up to whole moves.
     */
    private int subX;
    private int subY;
    /**
     * Tentative offsets from advance; they are committed only when the move is accepted.
     */
    private int newX;
    private int newY;
    /**
     * Probe point and its tile cell, written by advance and read by isOffTrack.
     */
    private int nextX;
    private int nextY;
    private int cellRow;
    private int cellCol;
    /**
     * Heading the car keeps travelling along during a skid while angle spins.
     */
    int lastAngle;
    public byte state;
    /**
     * Milliseconds since the last effect message was shown.
     */
    private int effectTimer;
    /**
     * Object found by the last findCollision, read by updateDriving to compare headings.
     */
    private Sprite target;
    /**
     * Set when findCollision hits the rival; nothing in this class clears it.
     */
    public boolean hitRival;
    public byte crashCount;

    public Car(PlayField world, int carType) {
        super(world);
        state = 1;
        crashCount = 0;
        initFromTable(carType);
    }

    private final void initFromTable(int carType) {
        frames = GameData.carSheets[carType];
        width = GameData.carWidths[carType];
        height = GameData.carHeights[carType];
        game = GameCanvas.getInstance();
        maxSpeed = 30;
        minSpeed = -10;
        // Probe distance from the car's position, e.g. a width of 16 gives 11.
        turnRadius = (width / 2) + 3;
    }

    final void update(long delta) {
        effectTimer = (int) (effectTimer + delta);

        // Only whole 30 ms steps are simulated, and the leftover carries over; delta 70 with no
        // remainder gives 2 steps and keeps 10 ms.
        int steps = (int) (delta + timeRemainder) / 30;
        timeRemainder = (int) (timeRemainder + (delta - (steps * 30)));
        if (steps <= 0) {
            return;
        }
        switch (state) {
            case 1:
                updateDriving(steps);
                return;
            case 2:
                updateTurning(steps);
                break;
        }
    }

    /**
     * Each skid update slows by 1 and moves along lastAngle rather than the spinning angle;
     * hitting the edge or an object ends the skid at once.
     */
    private final void updateTurning(int steps) {
        if (velocity > 0) {
            velocity -= 1;
        }
        advance(steps, lastAngle);
        if (isOffTrack() || findCollision()) {
            if (velocity > 10) {
                BeldaLio.getInstance().soundManager.playTone();
                BeldaLio.getInstance().soundManager.vibrate(game);
            }
            velocity = 0;
            throttle = 0;
            state = 1;
            turnPhase = 0;
        } else {
            // Whole thousandths become position and the rest stays as sub-position, e.g. newX 1400
            // adds 1 to posX and keeps 400.
            posX += newX / 1000;
            posY += newY / 1000;
            subX = newX % 1000;
            subY = newY % 1000;
        }
        // While speed remains, the car turns 45 degrees every third update; at speed 0 control
        // returns to driving.
        if (velocity > 0) {
            if (turnPhase == 2) {
                angle = (angle + 45) % 360;
                turnPhase = 0;
                return;
            }
            turnPhase += 1;
            return;
        }
        state = 1;
        turnPhase = 0;
    }

    private final void updateDriving(int steps) {
        handleInput();
        advance(steps, angle);
        // Off the road, a car heading along an axis bounces back at half speed (20 becomes -10). A
        // diagonal car stops at speed 15 or less, which includes any reverse speed. Up to 20 it
        // creeps at speed 2 after turning 90 degrees, and above 20 it starts a skid.
        if (isOffTrack()) {
            if (velocity > 10) {
                BeldaLio.getInstance().soundManager.playTone();
                BeldaLio.getInstance().soundManager.vibrate(game);
                playEffect(1);
                crashCount += 1;
            }
            if (angle % 90 == 0) {
                velocity = -velocity / 2;
                return;
            }
            if (velocity <= 15) {
                velocity = 0;
                throttle = 0;
                return;
            }
            if (velocity <= 20) {
                velocity = 2;
                throttle = 0;
                angle = (angle + 90) % 360;
                return;
            }
            state = 2;
            angle = (angle + 90) % 360;
            lastAngle = angle;
            turnPhase = 0;
            return;
        }
        if (findCollision()) {
            if (velocity > 10) {
                BeldaLio.getInstance().soundManager.playTone();
                playEffect(1);
                BeldaLio.getInstance().soundManager.vibrate(game);
                crashCount += 1;
            }
            // Same-direction or head-on hits bounce this car at half speed and give the other
            // object 1 more speed; side hits stop the car at 15 or less, otherwise start a skid
            // turned 45 degrees.
            if (target.angle == angle || target.angle == (angle + 180) % 360) {
                velocity = -velocity / 2;
                target.velocity += 1;
                return;
            }
            if (velocity <= 15) {
                velocity = 0;
                throttle = 0;
                return;
            }
            state = 2;
            angle = (angle + 45) % 360;
            lastAngle = angle;
            turnPhase = 0;
            return;
        }
        // No obstacle, so the move is committed.
        posX += newX / 1000;
        posY += newY / 1000;
        subX = newX % 1000;
        subY = newY % 1000;
    }

    private final void handleInput() {
        if (game.accelerating) {
            throttle = 1;
        } else if (game.braking) {
            throttle = -1;
        } else {
            // Coasting: forward speed drops by 1 every third call, and reverse speed rises by 1
            // every call.
            throttle = 0;
            if (velocity > 0) {
                if (turnPhase == 2) {
                    velocity -= 1;
                    turnPhase = 0;
                } else {
                    turnPhase += 1;
                }
            } else if (velocity < 0) {
                velocity += 1;
            }
        }
        // Throttle changes speed by 1 per call, kept within minSpeed..maxSpeed (-10..30 from
        // initFromTable).
        if (throttle != 0) {
            velocity += throttle;
            if (velocity > maxSpeed) {
                velocity = maxSpeed;
            } else if (velocity < minSpeed) {
                velocity = minSpeed;
            }
        }
        if (velocity == 0) {
            playEffect(0);
        }
    }

    /**
     * Computes without applying: the move is sub-position plus velocity times the table value
     * times steps. The sine term is subtracted, so a positive sine moves up the screen. The probe
     * lies turnRadius along the heading, or behind when reversing, is added to the pending move,
     * scaled down and turned into a tile cell.
     */
    private final void advance(int steps, int angle) {
        byte dx = GameData.cosTable[angle % 360];
        byte dy = GameData.sinTable[angle % 360];

        newX = subX + (velocity * dx * steps);
        newY = subY - (velocity * dy * steps);

        nextX = turnRadius * dx;
        nextY = -turnRadius * dy;

        if (velocity < 0) {
            nextX = -nextX;
            nextY = -nextY;
        }
        nextX = ((nextX + newX / 10) / 100) + posX;
        nextY = ((nextY + newY / 10) / 100) + posY;

        cellRow = nextY / GameData.tileHeight;
        cellCol = nextX / GameData.tileWidth;
    }

    /**
     * A tile value of 0 or less at the probe cell counts as off the road.
     */
    private final boolean isOffTrack() {
        if (GameData.tileMap[cellRow][cellCol] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Walks the pool from usedHead along prev links and skips paused or hidden movers. Reversing
     * tests hitsFront points, and any other speed, 0 included, tests hitsRear. The first hit is
     * kept in target, and the rival is checked only after the pool.
     */
    private final boolean findCollision() {
        target = null;
        for (Mover obj = (Mover) world.spritePool.usedHead; obj != null; obj = (Mover) obj.prev) {
            if (!obj.paused && obj.visible) {
                if (velocity < 0) {
                    if (hitsFront(obj)) {
                        target = obj;
                        return true;
                    }
                } else if (hitsRear(obj)) {
                    target = obj;
                    return true;
                }
            }
        }
        Sprite rival = world.rival;
        if (rival.active && rival.visible) {
            if (velocity < 0) {
                if (hitsFront(rival)) {
                    hitRival = true;
                    target = rival;
                    return true;
                }
                return false;
            }
            if (hitsRear(rival)) {
                hitRival = true;
                target = rival;
                return true;
            }
        }
        return false;
    }

    /**
     * Only a stationary car is pushed: forward by a random amount when both face the same way,
     * backward when they face opposite ways, otherwise to a random speed, then clamped.
     */
    public final void collideWith(Sprite other) {
        playEffect(GameData.nextRandom(3) + 2);
        if (velocity == 0) {
            if (other.angle == angle) {
                velocity += GameData.nextRandom(5);
                if (velocity > maxSpeed) {
                    velocity = maxSpeed;
                }
            } else if (other.angle == (angle + 180) % 360) {
                velocity -= GameData.nextRandom(5);
                if (velocity < minSpeed) {
                    velocity = minSpeed;
                }
            } else {
                velocity = GameData.nextRandom(5);
            }
            BeldaLio.getInstance().soundManager.vibrate(game);
        }
    }

    // Shows an effect message at most once every ten seconds.
    private final void playEffect(int effect) {
        if (effectTimer > 10000) {
            game.stage.show((byte) 4, GameData.effectNames[effect]);
            effectTimer = 0;
        }
    }

    /**
     * angle/45 picks one of eight frames, one per 45-degree heading.
     */
    final void draw(Graphics g) {
        int i = angle / 45;
        int frame = i % 8;
        frames.draw(g, frame, posX, posY);
    }
}
