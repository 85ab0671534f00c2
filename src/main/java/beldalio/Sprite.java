/*
 * Holds state shared by moving objects: position, heading in degrees, speed and limits, list links
 * and flags. Collision is point-based. hitsFront and hitsRear place three points from
 * GameData.offsets around this sprite for its heading, and overlaps tests each point against the
 * other sprite's footprint. That footprint is a centred box for axis headings and a rotated corner
 * test for diagonal ones.
 */
package beldalio;

public abstract class Sprite {
    public int posX;
    public int posY;
    public byte width;
    public byte height;
    public int angle;
    public int velocity;
    protected int throttle;
    public int maxSpeed;
    public int minSpeed;
    /**
     * List links; Car walks the pool through prev.
     */
    public Sprite prev;
    public Sprite next;
    public PlayField world;
    public boolean active;
    public boolean visible;
    /**
     * Leftover milliseconds carried between updates.
     */
    protected int timeRemainder;

    public Sprite(PlayField playField) {
        this.world = playField;
    }

    public boolean hitTest(int x, int y, int w, int h) {
        return false;
    }

    public void onAcquire() {
    }

    public void onReset() {
    }

    /**
     * angle/45 picks the column; rows 4/5, 6/7 and 10/11 give the three points here, while
     * hitsRear uses rows 0/1, 2/3 and 8/9.
     */
    public final boolean hitsFront(Sprite other) {
        int index = (angle / 45) % 8;
        byte[][] offsets = GameData.offsets;
        if (overlaps(posX + offsets[4][index], posY + offsets[5][index], other) || overlaps(posX + offsets[6][index], posY + offsets[7][index], other) || overlaps(posX + offsets[10][index], posY + offsets[11][index], other)) {
            return true;
        }
        return false;
    }

    public final boolean hitsRear(Sprite other) {
        int index = (angle / 45) % 8;
        byte[][] offsets = GameData.offsets;
        if (overlaps(posX + offsets[0][index], posY + offsets[1][index], other) || overlaps(posX + offsets[2][index], posY + offsets[3][index], other) || overlaps(posX + offsets[8][index], posY + offsets[9][index], other)) {
            return true;
        }
        return false;
    }

    public final boolean overlaps(int x, int y, Sprite other) {
        int index = (other.angle / 45) % 8;
        byte[][] offsets = GameData.offsets;
        // Even indexes are the axis headings; at 90 and 270 degrees width and height swap, and the
        // box is centred on the other sprite's position.
        if (index % 2 == 0) {
            if (index == 2 || index == 6) {
                return GameData.rectOverlap(x, y, other.posX - (other.height / 2), other.posY - (other.width / 2), other.height, other.width);
            }
            return GameData.rectOverlap(x, y, other.posX - (other.width / 2), other.posY - (other.height / 2), other.width, other.height);
        }
        // Diagonal sprite: the point is inside when the corners, rotated by 45 degrees, lie in all four quadrants around it.
        int negNeg = 0;
        int negPos = 0;
        int posNeg = 0;
        int posPos = 0;
        int remaining = 4;
        int corner = 6;
        // Corners come from row pairs 6, 4, 2 and 0 in that order, each rotated 45 degrees using
        // the table entries at 45 and divided by 100; a value of exactly 0 counts as positive.
        while (remaining != 0) {
            int dbx = (other.posX + offsets[corner][index]) - x;
            int dby = (other.posY + offsets[corner + 1][index]) - y;
            int ndx = ((GameData.cosTable[45] * dbx) + (GameData.sinTable[45] * dby)) / 100;
            int ndy = ((GameData.sinTable[45] * dbx) - (GameData.cosTable[45] * dby)) / 100;
            if (ndx < 0) {
                if (ndy < 0) {
                    negNeg = 1;
                } else {
                    negPos = 1;
                }
            } else if (ndy < 0) {
                posNeg = 1;
            } else {
                posPos = 1;
            }
            remaining--;
            corner = (remaining - 1) * 2;
        }
        if (negNeg == 0 || negPos == 0 || posNeg == 0 || posPos == 0) {
            return false;
        }
        return true;
    }

    /**
     * Only exactly 0 or 180 returns height; every other angle, diagonals included, returns width.
     */
    public int getAngleWidth() {
        switch (angle) {
            case 0:
            case 180:
                return this.height;
            default:
                return this.width;
        }
    }

    public int getAngleHeight() {
        switch (angle) {
            case 0:
            case 180:
                return this.width;
            default:
                return this.height;
        }
    }
}
