/*
 * Plays stages 2 to 4 through the emulator. It moves the player's car relative to the rival to
 * bring about each outcome: losing him, hitting him, and following him to his destination. Stages
 * 3 and 4 are then won by placing the car on the target. The run ends by checking that the final
 * score reaches the name entry page. One block pauses the MIDlet and drives the rival by hand to
 * test how he turns at a corner.
 */
package beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RivalStagesTest {

    /** Puts the car the given distance behind the rival, facing its way. */
    private static void behindRival(Car car, RivalCar rival, int distance, int speed) {
        // The sine term is added because screen y grows downward. For a rival heading 180 (cos
        // -100, sin 0), the car lands distance pixels east of him, which is behind a westbound
        // car. A negative distance puts the car ahead.
        car.angle = rival.angle;
        car.velocity = speed;
        car.posX = rival.posX - distance * GameData.cosTable[rival.angle] / 100;
        car.posY = rival.posY + distance * GameData.sinTable[rival.angle] / 100;
    }

    private static void failsAndRestarts(String reason) {
        Emulator.waitForMessage(reason);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitForMessage(GameData.titles[0]);
        assertEquals(2, Emulator.stageIndex());
        Emulator.skipIntro();
    }

    @Test
    public void theRivalStagesFailOnLosingOrHittingHimAndEndOnTheNameEntryPage() throws Exception {
        BeldaLio midlet = Emulator.start();
        GameCanvas game = Emulator.newRace();
        Emulator.playFirstTwoStages();
        Emulator.skipIntro();
        RivalCar rival = game.world.rival;
        Stage stage = Emulator.stage();
        assertTrue(rival.active && rival.visible && rival.chasing);
        int last = rival.tileX.length - 1;
        assertEquals(rival.tileX[last] * GameData.tileWidth, stage.targetX);
        assertEquals(rival.tileY[last] * GameData.tileHeight, stage.targetY);

        // held up by the car just before his first corner, he turns there only once he stands on it
        midlet.pauseApp();
        long frame = game.lastTime;
        // Waits for lastTime to change once after pauseApp before the rival is advanced by hand.
        Emulator.waitFor("the paused game loop", 2000, () -> game.lastTime != frame);
        int heading = rival.angle;
        // Each tick first puts the car 12 pixels ahead of him, so advance(200) is held up, then
        // 100 pixels behind for a step of 20. The loop ends when his heading changes, and gives up
        // after 500 ticks.
        for (int tick = 0; rival.angle == heading; tick++) {
            assertTrue("the rival reaches his corner", tick < 500);
            behindRival(game.car, rival, -12, 0);
            rival.advance(200);
            behindRival(game.car, rival, 100, 0);
            rival.advance(20);
        }
        // For an east or west heading, the cross-axis coordinate is posY, and after the turn posY
        // % 12 must be 6.
        assertEquals(GameData.laneOffsetX, (rival.angle % 180 == 0 ? rival.posY : rival.posX) % GameData.halfCellWidth);
        midlet.startApp();

        // stage 2: too far behind him, then into his back
        game.car.posX = 16 * GameData.tileWidth + GameData.tileWidth / 2;
        // Puts the car on the crossing at column 16, row 19, for the check that the stage reports
        // the rival lost.
        game.car.posY = 19 * GameData.tileHeight + GameData.tileHeight / 2;
        failsAndRestarts(GameData.strings[24]);
        // Full speed, 20 pixels behind him, drives into his back.
        behindRival(game.car, rival, 20, game.car.maxSpeed);
        failsAndRestarts(GameData.strings[25]);

        // following him close to his destination wins it
        int score = stage.stageScore;
        // Keeps the car 30 pixels behind until he finishes, then waits for the summary title.
        Emulator.waitFor("the rival's arrival", 60000, () -> {
            if (!rival.finished) {
                behindRival(game.car, rival, 30, 0);
            }
            return GameData.titles[1].equals(stage.message);
        });
        Emulator.waitForMessage(GameData.titles[1]);
        assertTrue(stage.stageScore > score);
        Emulator.key(Canvas.KEY_NUM5);

        // stages 3 and 4: there before him; in 4 he is faster
        for (int index = 3; index <= 4; index++) {
            Emulator.waitFor("the next stage", 5000, () -> stage.stageIndex > 2 && GameData.titles[0].equals(stage.message));
            assertEquals(index, stage.stageIndex);
            Emulator.skipIntro();
            // The rival's minimum speed is 7 in stage 3 and 10 in stage 4.
            assertEquals(index == 4 ? 10 : 7, rival.minSpeed);
            Emulator.placeOnTarget();
            Emulator.waitForMessage(GameData.titles[1]);
            Emulator.key(Canvas.KEY_NUM5);
        }

        // the end of the race: the score goes to the name entry page
        int total = stage.stageScore;
        Emulator.waitFor("the name entry page", 5000, () -> Emulator.current() instanceof menu.MenuCanvas);
        // After the race the MIDlet no longer holds a game, and the score text equals stage 4's
        // running stageScore.
        assertNull(midlet.getGame());
        assertEquals("" + total, midlet.getScoreText());
    }
}
