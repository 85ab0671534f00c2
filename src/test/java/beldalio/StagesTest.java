package beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StagesTest {

    private static void restartsTheStage(GameCanvas game, int stage) {
        assertTrue(Emulator.stage().isActive());
        // A key on a failure message restarts the same stage with a cleared crash count.
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitForMessage(GameData.titles[0]);
        assertEquals(stage, Emulator.stageIndex());
        assertEquals(0, game.car.crashCount);
        // Back to the centre of the home column, 108 px.
        assertEquals(GameData.tileWidth * 4 + GameData.tileWidth / 2, game.car.posX);
        Emulator.skipIntro();
    }

    @Test
    public void stageZeroAndOneFailWithTheirReasonAndSucceedAtTheirTargets() {
        Emulator.start();
        GameCanvas game = Emulator.newRace();
        Emulator.waitForMessage(GameData.titles[0]);
        assertEquals(0, Emulator.stageIndex());
        Emulator.skipIntro();

        // out of time: the race clock passes the level's limit
        game.elapsed += GameData.timeLimits[BeldaLio.trafficLevel][0];
        Emulator.waitForMessage(GameData.titles[2]);
        restartsTheStage(game, 0);

        // too many crashes: the last one allowed is a real one, into the wall west of the start
        game.car.crashCount = (byte) (GameData.crashLimits[BeldaLio.trafficLevel] - 1);
        Emulator.hold(Canvas.UP, "a crash", 10000, () -> GameData.strings[26].equals(Emulator.stage().message));
        Emulator.waitForMessage(GameData.strings[26]);
        restartsTheStage(game, 0);

        // the target reached fast and clean: summary with no penalty and the full bonus
        Emulator.placeOnTarget();
        Emulator.waitForMessage(GameData.titles[1]);
        Stage stage = Emulator.stage();
        assertTrue(stage.isActive());
        assertEquals(0, stage.penalty);
        // With no penalty the score is the full bonus of 100.
        assertEquals(100, stage.bonus);
        assertEquals(100, stage.stageScore);
        assertEquals(stage.elapsed, stage.totalTime);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitForMessage(GameData.titles[0]);
        assertEquals(1, Emulator.stageIndex());
        Emulator.skipIntro();

        // stage 1: the mark, then back home to the start tile
        Emulator.placeOnTarget();
        Emulator.waitForMessage(GameData.strings[27]);
        // After the mark the target becomes the home tile: 96, 600 px.
        assertEquals(4 * GameData.tileWidth, stage.targetX);
        assertEquals(25 * GameData.tileHeight, stage.targetY);
        assertTrue(!stage.isActive() && game.state == 2);
        Emulator.placeOnTarget();
        Emulator.waitForMessage(GameData.titles[1]);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitFor("stage 2", 5000, () -> Emulator.stageIndex() == 2);
        assertTrue(game.world.rival.active && game.world.rival.visible);
    }
}
