/*
 * Checks the traffic in a running race: where vehicles come in, that they keep to road tiles and
 * their lane, that they stop at red lights, turn at corners and push the player's car, and how the
 * traffic level caps the pool. One race is started for the whole class, so every test drives the
 * same game and finds whatever traffic the earlier tests left. Each test parks the player's car on
 * a tile, which moves the view there, then watches the pool's vehicles or puts one in with
 * sendMover. Active vehicles are walked from usedHead through prev, and a paused mover counts as
 * released.
 */
package beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class TrafficTest {

    private static GameCanvas game;

    @BeforeClass
    public static void race() {
        Emulator.start();
        game = Emulator.newRace();
        Emulator.skipIntro();
    }

    /** Puts the standing car on the middle of a tile, facing the heading. */
    private static void parkCar(int col, int row, int angle) {
        // Zero velocity keeps the car on the tile it is placed on.
        game.car.velocity = 0;
        game.car.angle = angle;
        // The centre of the tile, e.g. column 7 with 24-pixel tiles gives 7 * 24 + 12 = 180.
        game.car.posX = col * GameData.tileWidth + GameData.tileWidth / 2;
        game.car.posY = row * GameData.tileHeight + GameData.tileHeight / 2;
        // The camera has caught up once the view's left edge lies centerX to the left of the car.
        Emulator.waitFor("the camera", 2000, () -> game.world.viewX == game.car.posX - game.centerX);
    }

    /** Sends a vehicle from the pool, as spawnTraffic does, while the host has the race paused. */
    private static Mover sendMover(int angle, int x, int y) {
        MIDletAccess host = MIDletBridge.getMIDletAccess(BeldaLio.getInstance());
        // Pausing the host first stops the game loop from moving a mover whose fields are only
        // partly set; startApp lets it run again.
        host.pauseApp();
        Mover mover = (Mover) game.world.spritePool.acquire();
        // Unpausing marks the mover as driving; the tests treat a paused mover as back in the
        // pool.
        mover.paused = false;
        mover.angle = angle;
        mover.prevDirection = angle;
        mover.posX = x;
        mover.posY = y;
        try {
            host.startApp();
        } catch (Exception e) {
            // startApp throws a checked exception, so it is rethrown unchecked to fail the test.
            throw new AssertionError(e);
        }
        return mover;
    }

    private static boolean inLane(Mover m) {
        int x = m.posX % GameData.tileWidth, y = m.posY % GameData.tileHeight;
        // The lane is a fixed offset into the tile for each heading: x 6 for 270, x 18 for 90, y 6
        // for 180, otherwise y 18, e.g. a northbound mover at x 7 * 24 + 18 has offset 18 and lane
        // 0.
        int lane = m.angle == 270 ? x - 6 : m.angle == 90 ? x - 18 : m.angle == 180 ? y - 6 : y - 18;
        return Math.abs(lane) <= 2;
    }

    @Test
    public void trafficComesInAtTheViewsEdgesKeepsToItsLaneAndLeavesThePool() {
        parkCar(7, 13, 90);
        PlayField world = game.world;
        Set<Mover> seen = new HashSet<>();
        Set<Mover> released = new HashSet<>();
        // A failing assert in the lambda fails the test at once; otherwise it polls until two
        // vehicles have been seen and then released, for at most 30 seconds.
        Emulator.waitFor("traffic to come and go", 30000, () -> {
            for (Mover m = (Mover) world.spritePool.usedHead; m != null; m = (Mover) m.prev) {
                if (m.paused) {
                    continue;
                }
                byte tile = GameData.tileMap[m.posY / GameData.tileHeight][m.posX / GameData.tileWidth];
                assertTrue("on the road", GameData.isRoad(tile));
                assertTrue("in its lane: " + m.posX + "," + m.posY + " heading " + m.angle, inLane(m));
                // Only on the first sighting: it must be within 20 pixels of a view edge, on a
                // spawnable tile.
                if (seen.add(m)) {
                    int edge = Math.min(Math.min(m.posX - world.viewX, world.viewX + world.viewWidth - m.posX),
                                        Math.min(m.posY - world.viewY, world.viewY + world.viewHeight - m.posY));
                    assertTrue("came in at an edge: " + edge, edge < 20);
                    assertTrue(GameData.isSpawnable(tile));
                }
            }
            for (Mover m : seen) {
                if (m.paused) {
                    released.add(m);
                }
            }
            return released.size() >= 2;
        });
    }

    @Test
    public void trafficWaitsAtRedLightsAndGoesOnAtGreen() {
        parkCar(7, 10, 90);
        PlayField world = game.world;
        // a northbound car stands on the lower half of the light tile
        Emulator.waitFor("a new north/south red", 12000, () -> !world.northSouthRed);
        Emulator.waitFor("a new north/south red", 12000, () -> world.northSouthRed);
        // Offset 18 is the northbound lane; y 236 is in the lower part of tile row 9.
        Mover north = sendMover(90, 7 * 24 + 18, 9 * 24 + 20);
        Emulator.waitFor("green", 12000, () -> {
            // While the light is red the car must not move; once it turns green the check compares
            // posY with itself.
            assertEquals(world.northSouthRed ? 9 * 24 + 20 : north.posY, north.posY);
            return !world.northSouthRed;
        });
        // Crossed once it is above row 9 (y below 216) or already back in the pool.
        Emulator.waitFor("the car to cross", 5000, () -> north.paused || north.posY < 9 * 24);

        // east/west red: an eastbound car stands on the left half of its light tile
        Mover east = sendMover(0, 6 * 24 + 4, 8 * 24 + 18);
        Emulator.waitFor("east/west green", 12000, () -> {
            // North/south green means east/west red, so x must stay at 148 until north/south turns
            // red.
            assertEquals(world.northSouthRed ? east.posX : 6 * 24 + 4, east.posX);
            return world.northSouthRed;
        });
        Emulator.waitFor("the car to cross", 5000, () -> east.paused || east.posX > 7 * 24);
    }

    @Test
    public void trafficTurnsAtCornersAndPushesTheCarItRunsInto() {
        parkCar(4, 25, 180);
        Mover corner = sendMover(180, 3 * 24 + 12, 25 * 24 + 6);
        Emulator.waitFor("the turn north", 5000, () -> corner.angle == 90);
        assertTrue(inLane(corner));
        // A westbound mover from column 3 that turns north ends up in column 2.
        assertEquals(2, corner.posX / GameData.tileWidth);
        Emulator.waitFor("leaving the view", 10000, () -> corner.paused);

        int x = game.car.posX;
        // A second westbound mover starts two columns east of the car in its row, so driving on it
        // meets the car and pushes it west.
        sendMover(180, 6 * 24 + 12, 25 * 24 + 6);
        Emulator.waitFor("the push", 10000, () -> game.car.posX < x);
    }

    @Test
    public void theTrafficLevelSetsHowManyVehiclesMayDrive() {
        Mover[] movers = new Mover[10];
        for (int i = 0; i < movers.length; i++) {
            movers[i] = new Mover(game.world, 1);
        }
        // trafficLevel is static, so it is put back in finally for the tests that follow.
        byte level = BeldaLio.trafficLevel;
        try {
            for (byte l = 0; l < 3; l++) {
                BeldaLio.trafficLevel = l;
                // A fresh pool for each level; its capacity is counted by acquiring until
                // hasCapacity says no.
                ObjectPool pool = new ObjectPool(movers);
                int count = 0;
                while (pool.hasCapacity()) {
                    pool.acquire();
                    count++;
                }
                // Levels 0, 1 and 2 allow 4, 7 and 10 vehicles; at level 2 all ten are used.
                assertEquals(4 + 3 * l, count);
            }
        } finally {
            BeldaLio.trafficLevel = level;
        }
    }
}
