/*
 * Moves one pooled car sprite along a tile road map in fixed 20 ms steps. It picks turns at
 * junctions, waits at red lights and undoes any step that would hit another car. update is the
 * per-frame entry: it turns elapsed time into at most two steps and checks the light on the
 * current tile. It then calls chooseDirection once per newly entered tile zone and advances the
 * position with a sub-pixel carry. isBlocked, hitTest and overlaps share one box rule built from
 * the sprite's centre and its angle-dependent size. onAcquire must run before a reused car moves,
 * because onReset clears the position, the heading and the zone memory that gates direction
 * choice. draw picks an animation frame from the current and previous heading.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;

public final class Mover extends Sprite {
    /**
     * Leftover movement in thousandths of a pixel, carried between steps so that slow speeds still
     * add up to whole pixels.
     */
    private int subX;
    private int subY;
    /**
     * Heading for which the in-between turn frame has already been shown, so that frame appears
     * only once per turn.
     */
    private int lastDrawDirection = -1;

    /**
     * Returns the car to an unplaced, stopped state: -1 positions and heading mean not yet placed,
     * and paused keeps update and draw idle until onAcquire.
     */
    public final void onReset() {
        posX = -1;
        posY = -1;
        velocity = (minSpeed + maxSpeed) / 2;
        subX = 0;
        subY = 0;
        angle = -1;
        prevDirection = -1;
        paused = true;
        visible = true;

        // Clearing the zone memory makes the next moving update treat the car's position as a new
        // zone, so chooseDirection runs there.
        lastCol = -1;
        lastRow = -1;
        lastZone = -1;
    }

    /**
     * Size and animation come from the GameData tables indexed by id. Speed starts midway between
     * 7 and 15, which is 11.
     */
    public Mover(PlayField parent, int id) {
        super(parent);
        minSpeed = 7;
        maxSpeed = 15;
        velocity = (minSpeed + maxSpeed) / 2;
        angle = -1;
        animation = GameData.carSheets[id];
        width = GameData.carWidths[id];
        height = GameData.carHeights[id];
    }
    // ---- Movement state ----
    public int prevDirection = -1;
    public boolean paused = true;
    public SpriteSheet animation;

    /**
     * Tile column, row and zone where chooseDirection last ran. update compares against them so a
     * car decides once per zone, not on every step.
     */
    private int lastCol = -1;
    private int lastRow = -1;
    private int lastZone = -1;

    // ---- Main tick ----
    final void update(long dt) {
        // The cast applies to the sum before the division, so the step count is the number of
        // whole 20 ms slices in elapsed plus carried time. Example: dt 45 with 10 carried gives 2
        // steps and a new remainder of 15.
        int ticks = (int) (dt + timeRemainder) / 20;
        // Kept so a blocked step can hand its time back for the next call.
        int leaveTime = timeRemainder;

        timeRemainder = (int) (timeRemainder + (dt - ticks * 20));
        if (ticks <= 0)
            return;
        // The remainder was already set from the unclamped count, so time beyond two steps is
        // dropped, not carried. This bounds how far the car moves after a long frame.
        if (ticks > 2)
            ticks = 2;
        visible = false; // not drawn while the position is being updated
        int col = posX / GameData.tileWidth;
        int row = posY / GameData.tileHeight;
        int zone = this.zoneAt(posX, posY);
        byte cell = GameData.tileMap[row][col];
        byte typ = (byte) (cell & 31);
        // ---- Traffic lights: wait before a red light ----
        if (GameData.isRoad(cell) && (cell & 32) == 32) {
            if (world.northSouthRed) {
                int rowEdge = row * GameData.tileHeight + GameData.halfCellHeight;
                // The car is held only when its heading is the one paired with its tile type and
                // it is on the stated side of the tile's midline; from the other side it moves on.
                // The elapsed time already went into timeRemainder, so waiting steps are not
                // carried over.
                if (typ == 8 && angle == 90 && posY > rowEdge || typ == 9 && angle == 270 && posY < rowEdge) {
                    visible = true;
                    return;
                }
            } else {
                int colEdge = col * GameData.tileWidth + GameData.halfCellWidth;
                if (typ == 10 && angle == 0 && posX < colEdge || typ == 11 && angle == 180 && posX > colEdge) {
                    visible = true;
                    return;
                }
            }
        }
        // A paused car, or one with no heading (-1), does not move but still becomes visible at
        // the end.
        if (!paused && angle != -1) {
            // ---- Movement with sub-pixel tracking ----
            int savedAngle = angle; // save for revert
            int savedPrevDirection = prevDirection;
            int savedCol = lastCol, savedRow = lastRow, savedZone = lastZone;

            // Direction is chosen only on entering a new tile or zone, and only when the position
            // is within 2 pixels of the lane offsets inside its half-tile. The car therefore turns
            // on its lane line, and each zone is decided once.
            if ((lastCol != col || lastRow != row || lastZone != zone)
                    && GameData.laneOffsetY - 2 <= posY % GameData.halfCellHeight
                    && posY % GameData.halfCellHeight <= GameData.laneOffsetY + 2
                    && GameData.laneOffsetX - 2 <= posX % GameData.halfCellWidth
                    && posX % GameData.halfCellWidth <= GameData.laneOffsetX + 2) {
                chooseDirection();
                lastCol = col;
                lastRow = row;
                lastZone = zone;
            }
            // Crossings (cell 1) and the tiles beside them (types 8 to 11, with or without the
            // light bit) brake by 2 per call while above minSpeed. Elsewhere speed rises by 1 per
            // call up to maxSpeed.
            if (cell == 1 || typ == 8 || typ == 9 || typ == 10 || typ == 11) {
                if (velocity > minSpeed) velocity -= 2;
            } else if (velocity < maxSpeed)  velocity++;
            // ---- Move with sub-pixel accumulation ----
            int ox = posX; 
            int oy = posY;
            int newSubX = subX + velocity * GameData.cosTable[angle] * ticks;
            int newSubY = subY + velocity * -GameData.sinTable[angle] * ticks;
            
            // Integer division moves whole pixels, and the remainder is kept below. For example,
            // newSubX 2350 moves 2 pixels and carries 350, while -2350 moves -2 and carries -350,
            // because Java division truncates toward zero.
            posX += newSubX/1000;
            posY += newSubY/1000;

            // On a block the whole step is undone: position, heading, zone memory and time
            // remainder go back, so the same time is retried next call. Speed drops to minSpeed,
            // and subX and subY keep their old values.
            if (isBlocked()) {
                angle = savedAngle;
                prevDirection = savedPrevDirection;
                posX = ox;
                posY = oy;
                timeRemainder = leaveTime;
                lastCol = savedCol;
                lastRow = savedRow;
                lastZone = savedZone;
                velocity = minSpeed;
            } else {
                subX = newSubX % 1000;
                subY = newSubY % 1000;
            }
        }
        visible = true;
    }

    /**
     * Returns the quadrant of the tile that holds (px, py): 1 for low x and low y, 2 for high x
     * and low y, 3 for low x and high y, 4 for high x and high y, split at the half-cell sizes.
     */
    private final int zoneAt(int px, int py) {
        int x = px % GameData.tileWidth;
        int y = py % GameData.tileHeight;
        if (0 <= x && x < GameData.halfCellWidth) {
            return 0 <= y && y < GameData.halfCellHeight ? 1 : 3;
        }
        return 0 <= y && y < GameData.halfCellHeight ? 2 : 4;
    }

    // ---- Junction logic: choose the next direction ----
    // prevDirection receives the direction held before the choice
    // (not on the early return at plain road tiles).
    private final void chooseDirection() {
        // curDir is saved before any change, so prevDirection ends as the heading held before this
        // call. This holds even for non-road tiles, where nothing else happens.
        int col1 = posX / GameData.tileWidth;
        int row1 = posY / GameData.tileHeight;
        int curDir = angle;
        byte cell = GameData.tileMap[row1][col1];
        if (GameData.isRoad(cell)) {
            int zone = zoneAt(posX, posY);
            // Fixed direction tiles
            if (cell == 3) {
                if (angle != 270) angle = 270;
            } else if (cell == 4) {
                if (angle != 90) angle = 90;
            } else if (cell == 6) {
                if (angle != 180) angle = 180;
            } else if (cell == 7) {
                if (angle != 0) angle = 0;
            } else if (cell == 2) {
                // On tile 2, a car arriving with a horizontal heading is set to 270 in the low-x
                // half (zones 1 and 3) or to 90 in the high-x half (zones 2 and 4).
                if (prevDirection != 270 && prevDirection != 90) {
                    if (zone != 1 && zone != 3) {
                        if ((zone == 2 || zone == 4) && angle != 90) {
                            angle = 90;
                        }
                    } else if (angle != 270) {
                        angle = 270;
                    }
                } else if (zone != 1 && zone != 3) {
                    if ((zone == 2 || zone == 4) && (GameData.tileMap[row1][col1 + 1] & 31) == 11) {
                        byte farEast = GameData.tileMap[row1][col1 + 2];
                        byte ft = (byte) (farEast & 31);
                        if ((farEast == 7 || zone == 4 && (farEast == 5 || ft == 10 || farEast == 1)) && GameData.nextRandom(2) == 1) {
                            angle = 0;
                        }
                    }
                } else if ((GameData.tileMap[row1][col1 - 1] & 31) == 10) {
                    byte farWest = GameData.tileMap[row1][col1 - 2];
                    byte ft = (byte) (farWest & 31);
                    if ((farWest == 6 || zone == 1 && (farWest == 5 || ft == 11 || farWest == 1)) && GameData.nextRandom(2) == 1) {
                        angle = 180;
                    }
                }
            } else if (cell == 5) {
                if (prevDirection != 180 && prevDirection != 0) {
                    if (zone != 1 && zone != 2) {
                        if ((zone == 3 || zone == 4) && angle != 0) {
                            angle = 0;
                        }
                    } else if (angle != 180) {
                        angle = 180;
                    }
                } else if (zone != 1 && zone != 2) {
                    if ((zone == 3 || zone == 4) && (GameData.tileMap[row1 + 1][col1] & 31) == 8) {
                        byte farBelow = GameData.tileMap[row1 + 2][col1];
                        byte ft = (byte) (farBelow & 31);
                        if ((farBelow == 3 || zone == 3 && (farBelow == 2 || ft == 9 || farBelow == 1)) && GameData.nextRandom(2) == 1) {
                            angle = 270;
                        }
                    }
                } else if ((GameData.tileMap[row1 - 1][col1] & 31) == 9) {
                    byte farAbove = GameData.tileMap[row1 - 2][col1];
                    byte ft = (byte) (farAbove & 31);
                    if ((farAbove == 4 || zone == 2 && (farAbove == 2 || ft == 8 || farAbove == 1)) && GameData.nextRandom(2) == 1) {
                        angle = 90;
                    }
                }
            } else if ((cell & 31) == 11 || (cell & 31) == 10 || (cell & 31) == 9 || (cell & 31) == 8) {
                // ---- Tiles beside a crossing: no turn ----
            
            } else if (cell == 1) {
                
                // Only a car that kept its heading through the last choice may turn here, so a car
                // that just turned on this crossing goes straight on.
                if ( angle != prevDirection) return;
                // ---- Crossing: random turn ----
                if (prevDirection == 90) {
                    byte beyondTile = GameData.tileMap[row1 + 1][col1];
                    byte southCell = GameData.tileMap[row1 - 1][col1];
                    if (GameData.isRoad(beyondTile)) {
                        int bt = beyondTile & 31;
                        if (bt == 8) {
                            if ((GameData.nextRandom(2)) == 0) {
                                angle = 90;
                            } else {
                                if (southCell == 1) {
                                    angle = 0;
                                } else {
                                    if (zone == 1 || zone == 2) {
                                        angle = 180;
                                    } else {
                                        angle = 0;
                                    }
                                }
                            }
                        } else if (beyondTile == 1) {
                            if ((GameData.nextRandom(2)) == 0) {
                                angle = 90;
                            } else {
                                angle = 180;
                            }
                        }
                    }
                } else if (prevDirection == 270) {
                    byte beyondTile = GameData.tileMap[row1 - 1][col1];
                    byte southCell = GameData.tileMap[row1 + 1][col1];
                    if (GameData.isRoad(beyondTile)) {
                        int tBt = beyondTile & 31;
                        if (tBt == 9) {
                            if ((GameData.nextRandom(2) == 0)) {
                                angle = 270;
                            } else {
                                if (southCell == 1) {
                                    angle = 180;
                                } else {
                                    angle = (zone == 1 || zone == 2) ? 180 : 0;
                                }
                            }
                        } else if (beyondTile == 1) {
                            if ((GameData.nextRandom(2) == 0)) {
                                angle = 270;
                            } else {
                                angle = 0;
                            }
                        }
                    }
                } else if (prevDirection == 180) {
                    byte beyondTile = GameData.tileMap[row1][col1 + 1];
                    byte behindCell = GameData.tileMap[row1][col1 - 1];
                    if (GameData.isRoad(beyondTile)) {
                        int tBt = beyondTile & 31;
                        if (tBt == 11) {
                            if ((GameData.nextRandom(2)) == 0) {
                                angle = 180;
                            } else {
                                if (behindCell == 1) {
                                    angle = 90;
                                } else {
                                    angle = (zone == 2 || zone == 4) ? 90 : 270;
                                }
                            }
                        } else if (beyondTile == 1) {
                            if ((GameData.nextRandom(2)) == 0) {
                                angle = 180;
                            } else {
                                angle = 270;
                            }
                        }
                    }
                } else if (prevDirection == 0) {
                    byte beyondTile = GameData.tileMap[row1][col1 - 1];
                    byte behindCell = GameData.tileMap[row1][col1 + 1];
                    if (GameData.isRoad(beyondTile)) {
                        int tBt = beyondTile & 31;
                        if (tBt == 10) {
                            if (GameData.nextRandom(2) == 0) {
                                angle = 0;
                            } else {
                                if (behindCell == 1) {
                                    angle = 270;
                                } else {
                                    angle = (zone == 1 || zone == 3) ? 270 : 90;
                                }
                            }
                        } else if (beyondTile == 1) {
                            if (GameData.nextRandom(2) == 0) {
                                angle = 0;
                            } else {
                                angle = 90;
                            }
                        }
                    }
                }
                // ---- Corner tiles: turn depending on the zone ----
            } else if (cell == 15) {
                if (zone == 2) {
                    angle = 90;
                } else if (zone == 3) {
                    angle = 0;
                }
            } else if (cell == 14) {
                if (zone == 1) {
                    angle = 180;
                } else if (zone == 4) {
                    angle = 90;
                }
            } else if (cell == 12) {
                if (zone == 1) {
                    angle = 270;
                } else if (zone == 4) {
                    angle = 0;
                }
            } else if (cell == 13) {
                if (zone == 2) {
                    angle = 180;
                } else if (zone == 3) {
                    angle = 270;
                }
            }
        }
        prevDirection = curDir;
    }

    // ---- Draw ----
    final void draw(Graphics g) {
        if (!paused && angle != -1 && visible) {
            // Headings 0, 90, 180 and 270 map to frames 0, 2, 4 and 6.
            int frame = angle / 45;
            // On the first draw after a turn, the odd frame between the old and new heading is
            // used; for example, 90 to 180 gives (180+90)/90 = 3. lastDrawDirection then blocks
            // that frame until the heading changes again.
            if (prevDirection != angle && lastDrawDirection != angle) {
                frame = (angle + prevDirection) / 90;
                lastDrawDirection = angle;
            }

            
            // posX and posY are the sprite's centre, so the frame is drawn around them.
            animation.drawCentered(g, frame, posX, posY);
        }
    }

    /**
     * Entry for a car taken from the pool: everything is reset and only the pause is lifted.
     * Position and heading stay -1 until set elsewhere, and while angle is -1 update does not move
     * the car.
     */
    public final void onAcquire() {
        onReset();
        paused = false;
    }

    // ---- Collision check for the current step ----
    private final boolean isBlocked() {
        // The box is centred on the car, with half of each angle-dependent size taken off either
        // side.
        int angleWidth = getAngleWidth();
        int angleHeight = getAngleHeight();
        int objWidth = width;
        int objHeight = height;
        int collY = posY - angleWidth / 2;
        int collX = posX - angleHeight / 2;

        // Check player collision
        if (hitsRear(world.car)) {
            world.car.collideWith(this);
            return true;
        }
        if (world.rival.active && world.rival.visible && hitsRear(world.rival)) {
            return true;
        }
        // Check the other sprites in the list
        Sprite head = world.spritePool.usedHead;
        Sprite hit;
        if ((hit = head) == null) {
            return false;
        }
        do {
            if (this != hit) {
                // Each heading probes a 1-pixel-thick strip just outside the box on one side, such
                // as collX - 1 for 180 or collY + width + 1 for 270. Any other angle probes
                // nothing, so pooled sprites block only these four headings.
                switch (angle) {
                    case 90:
                        if (hit.hitTest(collX, collY - 1, objHeight, 1)) return true;
                        break;
                    case 180:
                        if (hit.hitTest(collX - 1, collY, 1, objHeight)) return true;
                        break;
                    case 0:
                        if (hit.hitTest(collX + objWidth + 1, collY, 1, objHeight)) return true;
                        break;
                    case 270:
                        if (hit.hitTest(collX, collY + objWidth + 1, objHeight, 1)) return true;
                        break;
                }
            }
        } while ((hit = hit.prev) != null);
        return false;
    }

    /**
     * Bounds are inclusive (>= and <=), so boxes that only share an edge count as a hit.
     */
    public final boolean hitTest(int px, int py, int pw, int ph) {
        int angleWidth = getAngleWidth();
        int angleHeight = getAngleHeight();
        int collY = posY - angleWidth / 2;
        int collX = posX - angleHeight / 2;
        return collY + angleWidth >= py && collY <= py + ph && collX + angleHeight >= px && collX <= px + pw;
    }

    /**
     * Builds a's box with the same centre-based rule used for this car, then tests it through
     * hitTest.
     */
    public final boolean overlaps(Sprite a) {
        int aw = a.getAngleWidth();
        int ah = a.getAngleHeight();
        int px = a.posX - ah / 2;
        int py = a.posY - aw / 2;
        return this.hitTest(px, py, ah, aw);
    }
}
