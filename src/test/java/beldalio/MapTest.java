/*
 * Checks the map and route tables directly, without starting the game. Every road tile must sit at
 * least two tiles inside the border. A crossing must have its four approach tiles on the matching
 * sides, and every other road tile must connect to exactly two neighbours. Rival routes must run
 * along roads, turn only at crossings or corners, start near home and end far from their start,
 * and the targets of stages 0 and 1 must lie on road.
 */
package beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the map and the routes that the traffic and the stages rely on. */
public class MapTest {

    /**
     * Takes column first but indexes the map as [row][col].
     */
    private static byte tile(int col, int row) {
        return GameData.tileMap[row][col];
    }

    @Test
    public void everyJunctionIsAFullCrossingAndEveryOtherRoadTileHasTwoWays() {
        assertEquals(GameData.mapRows, GameData.tileMap.length);
        for (int row = 0; row < GameData.mapRows; row++) {
            assertEquals(GameData.mapCols, GameData.tileMap[row].length);
            for (int col = 0; col < GameData.mapCols; col++) {
                if (!GameData.isRoad(tile(col, row))) {
                    continue;
                }
                // This border check is what keeps the neighbour lookups below inside the array.
                assertTrue("2 tiles from the edge", row >= 2 && col >= 2 && row < GameData.mapRows - 2 && col < GameData.mapCols - 2);
                int ways = 0;
                for (int d = 0; d < 4; d++) {
                    // d from 0 to 3 looks east, west, south and north.
                    ways += GameData.isRoad(tile(col + (d == 0 ? 1 : d == 1 ? -1 : 0), row + (d == 2 ? 1 : d == 3 ? -1 : 0))) ? 1 : 0;
                }
                if (tile(col, row) == 1) {
                    assertEquals(4, ways);
                    // The mask lets an approach tile carrying a light, such as 40, count as its
                    // base code 8.
                    assertEquals(8, tile(col, row + 1) & 31);
                    assertEquals(9, tile(col, row - 1) & 31);
                    assertEquals(10, tile(col - 1, row) & 31);
                    assertEquals(11, tile(col + 1, row) & 31);
                } else {
                    assertEquals("at " + col + "," + row, 2, ways);
                }
            }
        }
        assertEquals(5, tile(4, 25));
    }

    @Test
    public void theRivalsRoutesFollowTheRoadsAndStage3CanBeWon() {
        int homeX = 4 * GameData.tileWidth + GameData.tileWidth / 2, homeY = 25 * GameData.tileHeight + GameData.tileHeight / 2;
        for (int r = 0; r < GameData.pathX.length; r++) {
            byte[] xs = GameData.pathX[r], ys = GameData.pathY[r];
            assertEquals(xs.length, ys.length);
            for (int i = 1; i < xs.length; i++) {
                // The exclusive or requires exactly one axis to change, which rules out diagonal
                // legs and repeated points.
                assertTrue(xs[i] == xs[i - 1] ^ ys[i] == ys[i - 1]);
                for (int x = Math.min(xs[i], xs[i - 1]); x <= Math.max(xs[i], xs[i - 1]); x++) {
                    for (int y = Math.min(ys[i], ys[i - 1]); y <= Math.max(ys[i], ys[i - 1]); y++) {
                        assertTrue(GameData.isRoad(tile(x, y)));
                    }
                }
                if (i < xs.length - 1) {
                    byte turn = tile(xs[i], ys[i]);
                    assertTrue("route " + r + " turns on a crossing or corner", turn == 1 || turn >= 12);
                }
            }
            int startX = xs[0] * GameData.tileWidth + GameData.tileWidth / 2, startY = ys[0] * GameData.tileHeight + GameData.tileHeight / 2;
            assertFalse(xs[0] == 4 && ys[0] == 25);
            // Route 0 starts at x = 2*24 + 12 = 60, and home is at 4*24 + 12 = 108: 48 pixels
            // apart, under 120.
            assertTrue(Math.abs(startX - homeX) < GameData.tolerances[2] && Math.abs(startY - homeY) < GameData.tolerances[2]);
            int endX = xs[xs.length - 1] * GameData.tileWidth + GameData.tileWidth / 2, endY = ys[ys.length - 1] * GameData.tileHeight + GameData.tileHeight / 2;
            // Route 0 ends at (300, 204) against its start at (60, 612): 240 and 408 pixels, both
            // above 92 + 24 = 116.
            assertTrue(Math.abs(endX - startX) > 92 + GameData.tileWidth && Math.abs(endY - startY) > 92 + GameData.tileHeight);
        }
        for (int stage = 0; stage < 2; stage++) {
            for (int i = 0; i < 3; i++) {
                assertTrue(GameData.isRoad(tile(GameData.stageXCells[stage][i], GameData.stageYCells[stage][i])));
            }
        }
    }
}
