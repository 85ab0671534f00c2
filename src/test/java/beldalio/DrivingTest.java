package beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DrivingTest {

    @Test
    public void keysTurnAccelerateAndBrakeTheCarWhichTheCameraFollowsAndWallsStop() {
        Emulator.start();
        GameCanvas game = Emulator.newRace();
        Emulator.skipIntro();
        Car car = game.car;
        int startX = car.posX;
        // A new race starts facing west.
        assertEquals(180, car.angle);

        // left/right and 4/6 turn by 45 degrees
        Emulator.press(Canvas.LEFT);
        // Left adds 45 degrees, as 90 is north.
        assertEquals(225, car.angle);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.RIGHT);
        assertEquals(135, car.angle);
        Emulator.key(Canvas.KEY_NUM4);
        assertEquals(180, car.angle);
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.key(Canvas.KEY_NUM4);
        assertEquals(180, car.angle);

        // turns wrap round east: right of 0 is 315, left of 315 is 0
        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        assertEquals(315, car.angle);
        Emulator.press(Canvas.LEFT);
        assertEquals(0, car.angle);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Canvas.LEFT);
        }
        assertEquals(180, car.angle);

        // up (or 2) drives west, the camera with it; the timer counts down
        Emulator.hold(Canvas.UP, "the car to move", 5000, () -> car.posX < startX - 10);
        Emulator.waitFor("the camera", 2000, () -> game.cameraX == car.posX && game.cameraY == car.posY);
        String left = new String(game.timeText);
        // The time reads mm:ss counting down, so it must lie between 00:50 and 00:59 here.
        assertTrue(left, left.compareTo("00:5") >= 0 && left.compareTo("01") < 0);

        // the wall west of the corner stops the car and counts a crash
        Emulator.hold(Canvas.UP, "a crash", 5000, () -> car.crashCount == 1);
        Emulator.waitFor("the car to stop", 3000, () -> car.velocity == 0);
        // The wall pushes the car back, so it stops on a road tile.
        assertTrue(GameData.isRoad(GameData.tileMap[car.posY / GameData.tileHeight][car.posX / GameData.tileWidth]));
        int stopX = car.posX;

        // down (or 8) brakes, then backs the car up
        Emulator.hold(Canvas.DOWN, "reversing", 5000, () -> car.posX > stopX + 5);
        // Negative velocity means reversing.
        assertTrue(car.velocity < 0);
        int speed = car.velocity;
        Emulator.holdKey(Canvas.KEY_NUM2, "accelerating with 2", 3000, () -> car.velocity > speed);
        assertEquals(1, car.crashCount);
    }
}
