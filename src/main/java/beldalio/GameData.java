/*
 * Holds the game's shared static data: the texts, which loadTexts reads from a resource; the
 * pictures, some loaded on demand and cached; the fixed city map; the stage tables; and small
 * helpers. The static block fills cosTable and sinTable first and then builds offsets from them,
 * so offsets rely on that order. The loaders are separate calls. setScreenSize must run before
 * initGraphics, and loadTiles before loadLevel, which divides by tileImages.length. The stage
 * tables are indexed first by traffic level (0 to 2) and then by stage or target.
 */
package beldalio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's data: texts, pictures, the city map, the stage tables
 * and the small helpers the other classes share.
 */
public final class GameData {

    // ---- Geometry (pixels) ----
    public static final int tileWidth = 24, tileHeight = 24;
    /**
     * Half of a tile. The rival test expects a turned rival's cross-axis coordinate, taken modulo
     * this value, to equal laneOffsetX.
     */
    public static final int halfCellWidth = 12, halfCellHeight = 12;
    public static final int marginX = 12, marginY = 12;
    public static final int laneOffsetX = 6, laneOffsetY = 6;
    public static final int insetX = 12, insetY = 12;
    public static final int spawnOffsetX = 6, spawnOffsetY = 6;

    // ---- Texts ----
    public static final String[] strings = {
        "NO SCORES YET", "BELDA LIO", "OPTIONS", "HIGH SCORES", "ABOUT", "MORE GAMES", "SCORE",
        "NEW GAME", "CONTINUE", "EXIT", "MUSIC", "CRASH TONE", "VIBRATION", "TRAFFIC", "ON", "OFF",
        "LIGHT", "NORMAL", "HEAVY", "TRY AGAIN", "TIME", "PENALTY", "MIN", "SEC", "YOU LOST HIM!",
        "YOU HIT HIM!", "TOO MANY CRASHES!", "NOW DRIVE BACK HOME!", "BACK", "LOADING", "YES", "NO"
    };
    /**
     * Filled by loadTexts from the six sections of the text file, in order. A section the file
     * does not contain leaves its array null.
     */
    public static String[] titles, stageMessages, effectNames, aboutLines, moreGamesLines, resumeLines;

    // ---- Pictures ----
    public static Image logoImage, shadowImage;
    /**
     * These are reached through getters that load them on first use. freeImages sets them back to
     * null, so the next getter call loads them again.
     */
    private static Image buttonImage, highlightImage, bannerImage;
    private static SpriteSheet arrows;
    /**
     * Set by setScreenSize. initGraphics uses only the width.
     */
    private static int screenWidth, screenHeight;

    // ---- Vehicles: 0 the player, 1-2 traffic, 3 the rival; length and breadth ----
    // (lane centres are 12 px apart and drift 2 px at turns: a breadth of 6 lets cars pass)
    public static final SpriteSheet[] carSheets = new SpriteSheet[4];
    /**
     * The length along the heading (16) and the breadth (6). They give the sprite frame boxes in
     * loadSprites. The static block takes the corner offsets of every car from car 0's sizes.
     */
    public static final byte[] carWidths = { 16, 16, 16, 16 };
    public static final byte[] carHeights = { 6, 6, 6, 6 };
    public static final byte[] spawnTypes = { 0, 1, 2 };

    // ---- Tables: headings in degrees, 0 east, 90 north ----
    public static final byte[] cosTable = new byte[360];
    /**
     * Each entry is 100 times the sine or cosine, rounded, so it lies between -100 and 100 and
     * fits a byte. Screen y grows downward, so code that moves along a heading subtracts the sine
     * term from y.
     */
    public static final byte[] sinTable = new byte[360];
    /**
     * Six points of the car, each an x row followed by a y row: front-left, front-right,
     * rear-left, rear-right, front centre and rear centre. Column i is heading i*45. For example,
     * heading 90 (north) gives front-left x = (8*0 - 3*100)/100 = -3 and y = (-8*100 - 0)/100 =
     * -8.
     */
    public static final byte[][] offsets = new byte[12][8];

    /**
     * One generator shared by every nextRandom call.
     */
    private static final Random random = new Random();

    static {
        for (int d = 0; d < 360; d++) {
            // Adding 0.5 and flooring rounds half up. At 45 degrees, 70.71 becomes 71. At 90
            // degrees the cosine is a tiny positive number and becomes 0. At 180 degrees, -99.5
            // floors to -100.
            cosTable[d] = (byte) Math.floor(100 * Math.cos(Math.toRadians(d)) + 0.5);
            sinTable[d] = (byte) Math.floor(100 * Math.sin(Math.toRadians(d)) + 0.5);
        }
        // With car 0's sizes, along is 8 and across is 6/2 = 3, after integer division.
        int along = carWidths[0] / 2, across = carHeights[0] / 2;
        for (int i = 0; i < 8; i++) {
            setOffset(0, i, along, across);
            setOffset(2, i, along, -across);
            setOffset(4, i, -along, across);
            setOffset(6, i, -along, -across);
            setOffset(8, i, along, 0);
            setOffset(10, i, -along, 0);
        }
    }

    // a point 'along' ahead of the centre and 'across' to its left, in screen coordinates
    private static void setOffset(int row, int i, int along, int across) {
        // Java's integer division truncates toward zero. At 45 degrees (c = s = 71), row 0 gets x
        // = (568 - 213)/100 = 3 and y = (-568 - 213)/100 = -7.
        int c = cosTable[i * 45], s = sinTable[i * 45];
        offsets[row][i] = (byte) ((along * c - across * s) / 100);
        offsets[row + 1][i] = (byte) ((-along * s - across * c) / 100);
    }

    // ---- The map: 0 off road, negative a scenery block's id, 1 crossing, 2 and 5 two-way
    // north-south and east-west, 3 and 4 one-way south and north, 6 and 7 one-way west and east,
    // 8-11 the tile south, north, west and east of a crossing (+32: with a traffic light),
    // 12-15 corners joining south-east, south-west, north-west and north-east ----
    public static final int mapRows = 29, mapCols = 24;
    /**
     * Indexed [row][col]. Every road tile lies at least two tiles inside the border, so lookups
     * one tile away from a road stay inside the array. Values 40 to 43 are codes 8 to 11 plus the
     * light flag 32.
     */
    public static final byte[][] tileMap = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 12, 5, 5, 5, 5, 13, 0, 0, 0, 0, 0, 0, 0, 0, 12, 5, 5, 5, 5, 13, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, -1, -1, 0, 2, 0, 0, 0, -2, -2, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, -1, -1, 0, 2, 0, 0, 0, -2, -2, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 41, 0, 0, 0, 0, 0, 0, 0, 0, 41, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 15, 5, 5, 5, 42, 1, 43, 5, 5, 5, 5, 5, 5, 42, 1, 43, 5, 5, 5, 14, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, -3, -3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, -3, -3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, -3, -3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, -3, -3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 41, 0, 0, 0, 0, 0, 0, 0, 0, 41, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 12, 5, 5, 5, 42, 1, 43, 5, 5, 5, 5, 5, 5, 42, 1, 43, 5, 5, 5, 13, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, -1, -1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, -2, -2, 0, 2, 0, 0},
        {0, 0, 2, 0, -1, -1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, -2, -2, 0, 2, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0},
        {0, 0, 15, 5, 5, 5, 5, 14, 0, 0, 0, 0, 0, 0, 0, 0, 15, 5, 5, 5, 5, 14, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };
    /**
     * Built by loadTiles: 15 frames of 24 by 24 pixels in a single row.
     */
    public static SpriteSheet tileSheet;

    // Scenery blocks: ids 1-3 above splitRow, 4-6 below
    public static final int splitRow = 14, splitOffset = 3;
    /**
     * Indexed by block id. Entry 0 is not a block. The map stores -1 to -3 in both halves, and
     * below splitRow the id is the map value plus splitOffset. For example, the -1 at column 4,
     * row 21 is block 4, whose entry here is column 4, row 21.
     */
    public static final byte[] tileCols = { 0, 4, 11, 11, 4, 18, 11 };
    public static final byte[] tileRows = { 0, 4, 4, 12, 21, 21, 15 };
    /**
     * One byte per block id. loadLevel sets it and prepareLevel clears it to 0.
     */
    public static final byte[] tileState = new byte[7];
    /**
     * Index 0 is null and 1 to 2 are scene pictures. Its length, 3, is the modulus in loadLevel.
     */
    public static Image[] tileImages;

    // ---- Stages: per traffic level (rows) and stage (columns) ----
    public static final int[][] timeLimits = {
        { 60000, 100000, 90000, 90000, 90000 },
        { 50000, 85000, 75000, 75000, 75000 },
        { 40000, 70000, 60000, 60000, 60000 }
    };
    // Per traffic level: the crashes that end a stage, and how far (px) the rival may get away on stage 2
    public static final byte[] crashLimits = { 8, 6, 4 };
    /**
     * MapTest also uses the heavy-traffic value, 120, to require that each rival route starts
     * within that many pixels of the home tile on both axes.
     */
    public static final int[] tolerances = { 192, 144, 120 };

    // Target tiles of stages 0 and 1, three each
    public static final byte[][] stageXCells = { { 7, 12, 2 }, { 16, 12, 19 } };
    /**
     * Paired with stageXCells by index. Stage 0's first target is column 7, row 21, a north-south
     * road tile.
     */
    public static final byte[][] stageYCells = { { 21, 19, 21 }, { 4, 8, 25 } };

    // The rival's routes (stages 2-4): the last point is the destination, far enough
    // on both axes from the start that stage 3 can be won by arriving first
    public static final byte[][] pathX = {
        { 2, 2, 7, 7, 12 }, { 2, 2, 16, 16, 19 }, { 6, 7, 7, 16, 16 }, { 6, 7, 7, 21, 21 }, { 6, 7, 7, 16, 16, 19 }
    };
    /**
     * Route r's point i is the tile (pathX[r][i], pathY[r][i]). Each leg runs straight along one
     * axis.
     */
    public static final byte[][] pathY = {
        { 25, 19, 19, 8, 8 }, { 25, 19, 19, 2, 2 }, { 25, 25, 19, 19, 14 }, { 25, 25, 8, 8, 4 }, { 25, 25, 19, 19, 8, 8 }
    };

    // Marked half of the target tile: 0 lower, 1 upper, 2 right, 4 left
    public static final byte[][] stageTypes = { { 2, 0, 2 }, { 2, 0, 0 }, { 0, 0, 2, 2, 0 } };

    // ---- Loading ----

    // Sections of /texts.txt, each ended by a blank line
    public static void loadTexts() {
        // Six slots. A section the file never reaches stays null.
        String[][] sections = new String[6][];
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int section = 0;
        try {
            // The text is decoded as UTF-8. Because of the '\r' check below, CRLF line ends read
            // the same as LF.
            Reader in = new InputStreamReader(GameData.class.getResourceAsStream("/texts.txt"), "UTF-8");
            // The final pass, with c equal to -1, flushes the last line and the last section even
            // when the file does not end with a newline.
            for (int c = 0; c != -1;) {
                c = in.read();
                if (c == '\r') {
                    continue;
                }
                if (c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                // A non-empty line is stored. At end of file, control falls through so the same
                // pass also closes the last section. For "A\nB\n\nC", the blank line closes
                // section 0 as {A, B}, and the end of file closes section 1 as {C}.
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    if (c != -1) {
                        continue;
                    }
                }
                // Reached on a blank line or at end of file. Consecutive blank lines start no
                // empty section, because lines must hold something. Sections past the sixth are
                // dropped.
                if (lines.size() > 0 && section < sections.length) {
                    sections[section] = new String[lines.size()];
                    lines.copyInto(sections[section++]);
                    lines.removeAllElements();
                }
            }
            in.close();
        } catch (IOException e) {
            // On a read error, the sections filled so far are still assigned below, and the rest
            // stay null.
            e.printStackTrace();
        }
        titles = sections[0];
        stageMessages = sections[1];
        effectNames = sections[2];
        aboutLines = sections[3];
        moreGamesLines = sections[4];
        resumeLines = sections[5];
    }

    public static void loadImages() {
        // Warms the three lazy caches now rather than on their first use.
        getButtonImage();
        getHighlightImage();
        getArrows();
    }

    public static void loadSprites() {
        for (int i = 0; i < carSheets.length; i++) {
            // frames side by side, each the box of the car turned to heading f*45
            int[] xs = new int[8], ys = new int[8], ws = new int[8], hs = new int[8];
            // Each frame starts where the previous one ended: x is 0, 16, 31, 37 and so on. ys
            // stays all zero because the frames share one row.
            for (int f = 0, x = 0; f < 8; x += ws[f++]) {
                int c = Math.abs(cosTable[f * 45]), s = Math.abs(sinTable[f * 45]);
                xs[f] = x;
                // The box of a length-by-breadth rectangle turned by the heading. For the 16 by 6
                // cars, frame 0 is 16 by 6, frame 1 (45 degrees) is 1562/100 = 15 by 15, and frame
                // 2 is 6 by 16.
                ws[f] = (carWidths[i] * c + carHeights[i] * s) / 100;
                hs[f] = (carWidths[i] * s + carHeights[i] * c) / 100;
            }
            carSheets[i] = new SpriteSheet();
            carSheets[i].setFrames(loadImage("/car" + i + ".png"), 8, null, xs, ys, ws, hs);
        }
    }

    public static void loadTiles() {
        tileSheet = new SpriteSheet();
        // Tile codes index these frames once the light flag is masked off.
        tileSheet.layoutGrid(loadImage("/tiles.png"), 15, null, 0, 0, 15, 1, tileWidth, tileHeight);
        tileImages = new Image[] { null, loadImage("/scene1.png"), loadImage("/scene2.png") };
    }

    public static void loadBackgrounds() {
        logoImage = loadImage("/logo.png");
        bannerImage = loadImage("/banner.png");
    }

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // The strip under the HUD
    public static void initGraphics() {
        // Needs setScreenSize first. A width of 0 makes Image.createImage throw
        // IllegalArgumentException.
        shadowImage = Image.createImage(screenWidth, 10);
        Graphics g = shadowImage.getGraphics();
        g.setColor(0x202020);
        g.fillRect(0, 0, screenWidth, 10);
    }

    public static Image loadImage(String path) {
        try {
            // A picture that cannot be read gives null. A lazy getter then tries again on its next
            // call, because its field stays null.
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static Image getButtonImage() {
        if (buttonImage == null) {
            buttonImage = loadImage("/button.png");
        }
        return buttonImage;
    }

    public static Image getHighlightImage() {
        if (highlightImage == null) {
            highlightImage = loadImage("/highlight.png");
        }
        return highlightImage;
    }

    // Two 7x7 frames: 0 up, 1 down
    public static SpriteSheet getArrows() {
        if (arrows == null) {
            arrows = new SpriteSheet();
            arrows.layoutGrid(loadImage("/arrows.png"), 2, null, 0, 0, 2, 1, 7, 7);
        }
        return arrows;
    }

    public static void freeImages() {
        buttonImage = null;
        highlightImage = null;
        arrows = null;
    }

    public static Image getBannerImage() {
        return bannerImage;
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int transform, int anchor) {
        // Draws the whole image, so the transform and anchor apply to the full picture.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // ---- Scenery ----

    public static void loadLevel(int stage) {
        for (int id = 1; id < tileState.length; id++) {
            // Id 0 is left as it is. With three scene images, stage 0 gives ids 1 to 6 the values
            // 1, 2, 0, 1, 2, 0, and each later stage shifts them by one.
            tileState[id] = (byte) ((id + stage) % tileImages.length);
        }
    }

    public static void prepareLevel() {
        // Unlike loadLevel, this also clears id 0.
        for (int id = 0; id < tileState.length; id++) {
            tileState[id] = 0;
        }
    }

    // ---- Helpers ----

    public static boolean rectOverlap(int x, int y, int rx, int ry, int rw, int rh) {
        // The range is half-open: a point at x = rx + rw or y = ry + rh is outside.
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    public static int sqrt(int n) {
        // The cast truncates, so sqrt(15) is 3.
        return (int) Math.sqrt(n);
    }

    public static int nextRandom(int n) {
        // Gives 0 to n-1. Random.nextInt throws IllegalArgumentException when n is not positive.
        return random.nextInt(n);
    }

    public static boolean isRoad(byte tile) {
        // Code 0 (off road) and the negative scenery ids are not road.
        return tile > 0;
    }

    // a straight road piece, with or without a light
    public static boolean isSpawnable(byte tile) {
        // The mask drops the light flag, so 41 counts as 9. Crossings (1) and corners (12 to 15)
        // fall outside 2 to 11. The tile > 0 test is needed because negative values can mask into
        // range: -30 & 31 is 2.
        int code = tile & 31;
        return tile > 0 && code >= 2 && code <= 11;
    }
}
