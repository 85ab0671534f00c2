/*
 * Runs five stages (stageIndex 0 to 4) and the messages between them. show(phase, text) starts a
 * label that tick slides across the screen. When the label leaves the screen, nextPhase hands over
 * to advanceStage. After the intro (phase 0) the race clock starts, a result (phase 1) leads to
 * the next stage or the end, and a failure (phase 2) restarts the stage. checkResult uses
 * checkTrigger to detect and score a stage's goal, and evaluate to detect time-outs, crash limits
 * and rival failures. draw also marks the target tile with a pulsing square.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    /**
     * Screen x where labels start sliding; begin sets it to two thirds of the screen width.
     */
    int horizonX;
    /**
     * Chooses slide direction for getSlideX and isOffScreen.
     */
    boolean racing;
    String message;
    Image image;
    long startTime;
    long lastTickTime;
    int stageScore;
    int bonus;
    int penalty;
    int totalScore;
    long elapsed;
    long totalTime;
    /**
     * Pixels the label has slid so far; each slide step adds 4.
     */
    int slideOffset;
    /**
     * Width of message in its font, or -1 when none is shown.
     */
    int messageWidth;
    boolean messageVisible;
    /**
     * 0 intro, 1 result, 2 failure, 4 short notice, 5 after the last result, 6 after a message
     * ends; -1 before the first show.
     */
    private byte phase;
    byte stageIndex;
    /**
     * Where the marker sits in the target tile: 0 lower half, 1 upper half, 2 right half, 4 left
     * half.
     */
    byte stageType;
    /**
     * Variant index into the stage tables and routes; -1 until chosen.
     */
    byte carIndex;
    GameCanvas game;
    /**
     * Top-left of the target tile in world coordinates.
     */
    public int targetX;
    public int targetY;
    /**
     * Side of the marker square; it grows by 1 per 100 ms and wraps.
     */
    private int animOffset;
    private long tickRemainder;
    /**
     * One row per stage of latched goal flags; only stage 1 uses both columns, one per leg.
     */
    private boolean[][] flags;
    /**
     * Set when a failure was reported so evaluate is not consulted again until the stage restarts
     * or advances.
     */
    boolean waiting;

    public Stage() {
        this.horizonX = 0;
        this.messageWidth = -1;
        this.phase = -1;
        this.stageIndex = 0;
        this.stageType = 0;
        this.carIndex = -1;
        this.game = GameCanvas.getInstance();
        this.flags = new boolean[5][2];
    }

    /**
     * Intro, failure and notice share the banner, the result screen loads its own image, and other
     * phases have none.
     */
    private final Image loadImage(byte type) {
        switch (type) {
            case 0:
            case 2:
            case 4:
                return GameData.getBannerImage();
            case 1:
                return GameData.loadImage("/x.png");
            default:
                return null;
        }
    }

    private final String getText(byte type) {
        switch (type) {
            case 0:
                return GameData.titles[0];
            case 1:
                return GameData.titles[1];
            case 2:
                return GameData.titles[2];
            default:
                return null;
        }
    }

    final void draw(Graphics g) {
        // Converts the target to screen coordinates and centres the square in the part of the tile
        // chosen by stageType. Example: tileWidth 24, animOffset 6, type 1 shifts x by (24-6)/2 =
        // 9.
        int targetScreenX = targetX - game.world.viewX;
        int targetScreenY = targetY - game.world.viewY;
        switch (stageType) {
            case 0:
                targetScreenY = targetScreenY + (GameData.tileHeight / 2) + (((GameData.tileHeight / 2) - animOffset) / 2);
                targetScreenX = targetScreenX + ((GameData.tileWidth - animOffset) / 2);
                break;
            case 1:
                targetScreenY = targetScreenY + (((GameData.tileHeight / 2) - animOffset) / 2);
                targetScreenX = targetScreenX + ((GameData.tileWidth - animOffset) / 2);
                break;
            case 2:
                targetScreenX = targetScreenX + (GameData.tileWidth / 2) + (((GameData.tileWidth / 2) - animOffset) / 2);
                targetScreenY = targetScreenY + ((GameData.tileHeight - animOffset) / 2);
                break;
            case 4:
                targetScreenX = targetScreenX + (((GameData.tileWidth / 2) - animOffset) / 2);
                targetScreenY = targetScreenY + ((GameData.tileHeight - animOffset) / 2);
                break;
        }
        if (targetScreenX <= game.screenWidth || targetScreenY <= game.screenHeight) {
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(0x11cfff);
            g.drawRect(targetScreenX, targetScreenY, animOffset, animOffset);
        }
        if (!messageVisible) {
            return;
        }
        switch (phase) {
            case 0:
                drawLogo(g, (byte) 10);
                drawLabel(g, (byte) 1, (byte) BitmapFont.fontHeight(1), getSlideX());
                drawCentered(g, GameData.stageMessages[stageIndex]);
                drawBanner(g, (byte) 10);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                // Result screen: black background, centred image, then logos and label while it
                // slides, then the time, penalty and bonus lines.
                if (image != null) {
                    int imgY = (game.screenHeight - image.getHeight()) / 2;
                    int imgX = (game.screenWidth - image.getWidth()) / 2;
                    GameData.drawImageAt(g, image, imgX, imgY, 0, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, game.screenWidth, game.screenHeight);
                }
                if (!isOffScreen()) {
                    drawLogo(g, (byte) 10);
                    drawLogo(g, (byte) 20);
                    drawLabel(g, (byte) 2, (byte) (20 - ((20 - BitmapFont.fontHeight(2)) / 2)), getSlideX());
                }
                drawTimer(g);
                break;
            case 2:
                drawLogo(g, (byte) 10);
                drawLabel(g, (byte) 1, (byte) BitmapFont.fontHeight(1), getSlideX());
                drawCentered(g, GameData.strings[19]);
                drawBanner(g, (byte) 10);
                break;
            default:
                drawLogo(g, (byte) 20);
                drawLabel(g, (byte) 1, (byte) 18, getSlideX());
                drawBanner(g, (byte) 20);
                break;
        }
    }

    /**
     * When racing, the label moves left from horizonX; otherwise its right edge starts at horizonX
     * and it moves right.
     */
    private final int getSlideX() {
        if (racing) {
            return horizonX - slideOffset;
        }
        return (horizonX + slideOffset) - messageWidth;
    }

    private final void drawTimer(Graphics g) {
        int fh = BitmapFont.fontHeight(1);
        int y = 1;
        // Milliseconds to minutes and seconds, e.g. 125000 gives 2 and 5.
        int sec = (int) ((elapsed / 1000) % 60);
        int min = (int) (elapsed / 60000);
        BitmapFont.drawString(g, new StringBuffer().append(GameData.strings[20]).append(" : ").append(min).append(" ").append(GameData.strings[22]).append(" : ").append(sec).append(" ").append(GameData.strings[23]).toString(), 1, y, (byte) 1);
        int y2 = y + (fh + 1);
        BitmapFont.drawString(g, new StringBuffer().append(GameData.strings[21]).append(" : ").append(penalty).toString(), 1, y2, (byte) 1);
        int y3 = y2 + (fh + 1);
        BitmapFont.drawString(g, new StringBuffer().append(GameData.strings[6]).append(" : ").append(bonus).toString(), 1, y3, (byte) 1);
    }

    private final void drawLabel(Graphics g, byte anchor, byte offsetY, int x) {
        if (message != null) {
            int ty = game.screenHeight - offsetY;
            BitmapFont.drawString(g, message, x, ty, anchor);
        }
    }

    private final void drawBanner(Graphics g, byte offsetY) {
        if (image != null) {
            int iy = (game.screenHeight - offsetY) - image.getHeight();
            GameData.drawImageAt(g, image, 0, iy, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void drawLogo(Graphics g, byte offsetY) {
        if (GameData.logoImage != null) {
            g.drawImage(GameData.logoImage, 0, game.screenHeight - offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void drawCentered(Graphics g, String text) {
        if (text != null) {
            int tw = BitmapFont.measureString(text, (byte) 2);
            int th = BitmapFont.fontHeight(2);
            int tx = (game.screenWidth - tw) / 2;
            int ty = (game.screenHeight - th) / 2;
            BitmapFont.drawString(g, text, tx, ty, (byte) 2);
        }
    }

    public final void tick(long delta) {
        // The marker runs in 100 ms frames with the remainder carried; delta 250 from zero gives 2
        // frames and keeps 50.
        int frames = (int) (delta + tickRemainder) / 100;
        tickRemainder = tickRemainder + (delta - (frames * 100));
        if (frames == 0) {
            return;
        }
        animOffset += frames;
        switch (stageType) {
            case 0:
            case 1:
                // Wraps once past a third of the tile; with tileHeight 24 it counts to 8 and
                // resets on reaching 9.
                if (animOffset > GameData.tileHeight / 3) {
                    animOffset = 0;
                    break;
                }
                break;
            case 2:
            case 4:
                if (animOffset > GameData.tileWidth / 3) {
                    animOffset = 0;
                    break;
                }
                break;
        }
        // One 4-pixel step per call once more than 50 ms of playTime has passed. Off screen, every
        // phase except the result screen ends here, and phase 1 needs a separate nextPhase call.
        if (messageVisible && game.playTime - lastTickTime > 50) {
            slideOffset += 4;
            lastTickTime = game.playTime;
            if (isOffScreen() && phase != 1) {
                nextPhase();
            }
        }
    }

    private final boolean isOffScreen() {
        if (racing) {
            // Example: horizonX 160 and width 60 leave the screen once slideOffset reaches 224
            // (160 - 224 + 60 = -4).
            if ((horizonX - slideOffset) + messageWidth < 0) {
                return true;
            }
        } else if (horizonX + slideOffset - messageWidth > game.screenWidth) {
            return true;
        }
        return false;
    }

    public final void show(byte phase, String text) {
        // Clearing first restarts the slide at 0 for the new text.
        clearMessage();
        this.phase = phase;
        if (this.phase == 1) {
            GameData.prepareLevel();
            BeldaLio.getInstance().soundManager.playSub();
        }
        message = text;
        image = loadImage(this.phase);
        if (this.phase == 1) {
            // The result label is drawn in font 2, so its width is measured in that font too.
            messageWidth = BitmapFont.measureString(message, (byte) 2);
        } else {
            messageWidth = BitmapFont.measureString(message, (byte) 1);
        }
        messageVisible = true;
    }

    final void nextPhase() {
        // Stops the sound that show started for the result screen.
        BeldaLio.getInstance().soundManager.stopSub();
        clearMessage();
        advanceStage();
    }

    private final void clearMessage() {
        image = null;
        message = null;
        slideOffset = 0;
        messageWidth = -1;
        messageVisible = false;
    }

    private final void advanceStage() {
        switch (phase) {
            case 0:
                // The race clock starts when the intro has slid away: startTime takes game.elapsed
                // at that moment.
                startTime = game.elapsed;
                game.setState((byte) 2);
                phase = 6;
                return;
            case 1:
                // After stage 4's result the game enters state 6 and phase 5, which isFinished
                // reports.
                if (stageIndex == 4) {
                    game.setState((byte) 6);
                    phase = 5;
                    return;
                }
                waiting = false;
                stageIndex = (byte) (stageIndex + 1);
                startStage();
                return;
            case 2:
                // Retry: clears this stage's goal flags and waiting and reloads the same stage;
                // loadTrack(false) keeps carIndex.
                flags[stageIndex][0] = false;
                flags[stageIndex][1] = false;
                waiting = false;
                restartStage();
                loadTrack(false);
                loadStageData();
                game.setState((byte) 0);
                return;
            default:
                // Notices and other phases just return to phase 6.
                phase = 6;
                return;
        }
    }

    private final void startStage() {
        bonus = 0;
        elapsed = 0;
        penalty = 0;
        switch (stageIndex) {
            // Case 0 falls through to case 1, so the first stage also clears the totals; both pick
            // a variant with nextRandom(3) and hide the rival.
            case 0:
                stageScore = 0;
                totalTime = 0;
                totalScore = 0;
            case 1:
                carIndex = (byte) GameData.nextRandom(3);
                resetCarFlags();
                break;
            case 2:
                setupRival();
                break;
            case 3:
                // Stage 3 keeps the rival settings from stage 2 and only picks a new route; stage
                // 4 also raises the rival to speeds 10..15.
                loadTrack(true);
                break;
            case 4:
                loadTrack(true);
                game.world.rival.minSpeed = 10;
                game.world.rival.maxSpeed = 15;
                break;
        }
        // restartStage shows the intro and loadStageData reads the carIndex chosen above.
        GameData.loadLevel(stageIndex);
        restartStage();
        loadStageData();
        game.setState((byte) 0);
    }

    private final void resetCarFlags() {
        game.world.rival.visible = false;
        game.world.rival.active = false;
    }

    private final void loadStageData() {
        switch (stageIndex) {
            case 0:
            case 1:
                // Stages 0 and 1 take the target cell from per-stage tables; later stages aim at
                // the last point of the chosen route using stageType row 2, with pathX's length
                // indexing both arrays.
                stageType = GameData.stageTypes[stageIndex][carIndex];
                targetX = GameData.stageXCells[stageIndex][carIndex] * GameData.tileWidth;
                targetY = GameData.stageYCells[stageIndex][carIndex] * GameData.tileHeight;
                return;
            case 2:
                stageType = GameData.stageTypes[2][carIndex];
                targetX = GameData.pathX[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileWidth;
                targetY = GameData.pathY[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileHeight;
                return;
            case 3:
                stageType = GameData.stageTypes[2][carIndex];
                targetX = GameData.pathX[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileWidth;
                targetY = GameData.pathY[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileHeight;
                return;
            case 4:
                stageType = GameData.stageTypes[2][carIndex];
                targetX = GameData.pathX[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileWidth;
                targetY = GameData.pathY[carIndex][GameData.pathX[carIndex].length - 1] * GameData.tileHeight;
                return;
            default:
                return;
        }
    }

    private final void restartStage() {
        game.car.hitRival = false;
        game.resetCar();
        // Sets the game clock back to startTime, the value recorded when the previous intro ended.
        game.elapsed = startTime;
        show((byte) 0, getText((byte) 0));
    }

    public final boolean isFinished() {
        if (phase == 5) {
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        // True while an intro, result or failure message is current.
        if (phase == 0 || phase == 1 || phase == 2) {
            return true;
        }
        return false;
    }

    public final void checkResult() {
        if (checkTrigger()) {
            // Stage time adds to totalTime, and each crash costs 5 points, which accumulate in
            // totalScore.
            elapsed = game.elapsed - startTime;
            totalTime += elapsed;
            penalty = game.car.crashCount * 5;
            totalScore += penalty;
            bonus = -penalty;
            // Within half the limit the bonus is 100 minus penalty; otherwise it is 200 times the
            // unused fraction minus penalty, which also gives 100 at exactly half. Example: limit
            // 60000, elapsed 45000, 3 crashes gives 50 - 15 = 35; past the limit it goes negative
            // and is clamped to 0.
            if (elapsed <= GameData.timeLimits[BeldaLio.trafficLevel][stageIndex] / 2) {
                bonus += 100;
            } else {
                int limit = GameData.timeLimits[BeldaLio.trafficLevel][stageIndex];
                bonus = (int) (bonus + ((200 * (limit - elapsed)) / limit));
            }
            if (bonus < 0) {
                bonus = 0;
            }
            stageScore += bonus;
            show((byte) 1, getText((byte) 1));
            return;
        }
        // Failures are checked only while none is pending.
        if (!waiting) {
            byte result;
            if ((result = evaluate()) != 0) {
                switch (result) {
                    case 1:
                        show((byte) 2, getText((byte) 2));
                        break;
                    case 2:
                        show((byte) 2, GameData.strings[24]);
                        break;
                    case 3:
                        show((byte) 2, GameData.strings[25]);
                        break;
                    case 4:
                        show((byte) 2, GameData.strings[26]);
                        break;
                }
            }
        }
    }

    private final byte evaluate() {
        long now = game.elapsed - startTime;
        int limit = GameData.timeLimits[BeldaLio.trafficLevel][stageIndex];
        // Reaching the crash limit takes priority over every stage rule.
        if (game.car.crashCount >= GameData.crashLimits[BeldaLio.trafficLevel]) {
            return 4;
        }
        switch (stageIndex) {
            case 0:
                if (now > limit) {
                    waiting = true;
                    return 1;
                }
                break;
            case 1:
                if (now > limit) {
                    waiting = true;
                    return 1;
                }
                break;
            case 2:
                // Stage 2 fails if the car strays past the tolerance on either axis (2), touches
                // the rival (3), or time runs out or the rival finishes with the car more than 92
                // away on an axis (1).
                int dx = Math.abs(game.car.posX - game.world.rival.posX);
                int dy = Math.abs(game.car.posY - game.world.rival.posY);
                if (dx > GameData.tolerances[BeldaLio.trafficLevel] || dy > GameData.tolerances[BeldaLio.trafficLevel]) {
                    waiting = true;
                    return 2;
                } else if (game.car.hitRival) {
                    return 3;
                } else if (now > limit || (game.world.rival.finished && (dx > 92 || dy > 92))) {
                    waiting = true;
                    return 1;
                }
                break;
            case 3:
                // Stages 3 and 4 fail when time runs out or the rival finishes.
                if (now > limit || game.world.rival.finished || (game.world.rival.finished && (Math.abs(game.car.posX - game.world.rival.posX) > 92 || Math.abs(game.car.posY - game.world.rival.posY) > 92))) {
                    waiting = true;
                    return 1;
                }
                break;
            case 4:
                if (now > limit || game.world.rival.finished) {
                    waiting = true;
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * Each stage's goal flag latches, so a success is reported only once.
     */
    private final boolean checkTrigger() {
        Car car = game.car;
        RivalCar rival = game.world.rival;
        int cx = car.posX;
        int cy = car.posY;
        int px = rival.posX;
        int py = rival.posY;
        switch (stageIndex) {
            case 0:
                if (flags[0][0]) {
                    return false;
                }
                flags[0][0] = isInRect();
                return flags[0][0];
            case 1:
                if (flags[1][0] && flags[stageIndex][1]) {
                    return false;
                }
                // Stage 1 has two legs: reaching the first target shows a notice and moves the
                // marker to the right half of the tile at column 4, row 25; reaching that tile
                // completes the stage.
                if (!flags[1][0]) {
                    flags[1][0] = isInRect();
                    if (flags[1][0]) {
                        show((byte) 4, GameData.strings[27]);
                        stageType = (byte) 2;
                        targetX = 4 * GameData.tileWidth;
                        targetY = 25 * GameData.tileHeight;
                    }
                    return false;
                } else if (!flags[stageIndex][1]) {
                    flags[1][1] = isInRect();
                    return flags[1][1];
                }
                break;
            case 2:
                if (flags[2][0]) {
                    return false;
                }
                // Stage 2 is won when the rival finishes with the car within 92 on both axes and
                // without having touched it.
                flags[2][0] = rival.finished && Math.abs(cx - px) <= 92 && Math.abs(cy - py) <= 92 && !car.hitRival;
                return flags[2][0];
            case 3:
                if (flags[3][0]) {
                    return false;
                }
                // Stage 3 needs the target tile while more than 92 from the rival on both axes.
                flags[3][0] = isInRect() && Math.abs(cx - px) > 92 && Math.abs(cy - py) > 92;
                return flags[3][0];
            case 4:
                if (flags[4][0]) {
                    return false;
                }
                // Stage 4 needs the target tile before the rival finishes.
                flags[4][0] = isInRect() && !rival.finished;
                return flags[4][0];
        }
        return false;
    }

    private final boolean isInRect() {
        int cx = game.car.posX;
        int cy = game.car.posY;
        // Strict interior only: with targetX 96 and tileWidth 24, cx must be 97 to 119.
        if (cx <= targetX || cy <= targetY || cx >= targetX + GameData.tileWidth || cy >= targetY + GameData.tileHeight) {
            return false;
        }
        return true;
    }

    private final void loadTrack(boolean randomize) {
        byte[] pathX = null;
        byte[] pathY = null;
        // A random route index from nextRandom(5) is stored in carIndex, which then also selects
        // the stage tables; without randomize both arrays stay null.
        if (randomize) {
            carIndex = (byte) GameData.nextRandom(5);
            pathX = GameData.pathX[carIndex];
            pathY = GameData.pathY[carIndex];
        }
        // Routes are loaded into the world only for the rival stages, 2 and above.
        if (stageIndex > 1) {
            game.world.loadRoute(pathX, pathY);
        }
    }

    private final void setupRival() {
        RivalCar rival = game.world.rival;
        // The rival chases at speeds 7..12 and becomes visible and active before its route is
        // chosen.
        rival.minSpeed = 7;
        rival.maxSpeed = 12;
        rival.chasing = true;
        rival.visible = true;
        rival.active = true;
        loadTrack(true);
    }

    public final void begin() {
        if (stageIndex > 1) {
            setupRival();
        }
        startStage();
        // Goal flags for every stage are cleared after startStage, which does not read them.
        for (int i = 0; i < flags.length; i++) {
            for (int j = 0; j < 2; j++) {
                flags[i][j] = false;
            }
        }
        racing = true;
        if (racing) {
            horizonX = (BeldaLio.getInstance().getGame().screenWidth * 2) / 3;
        } else {
            horizonX = BeldaLio.getInstance().getGame().screenWidth / 3;
        }
        // Showing the intro again restarts its slide from the new horizonX.
        show((byte) 0, getText((byte) 0));
    }
}
