/*
 * Checks the high-score rules: showGameOver sets a score and addHighScore files it under a name.
 * Lower scores rank first, at most ten are kept, and a name already in the list keeps only its
 * lowest score.
 */
package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import beldalio.BeldaLio;
import beldalio.Emulator;

public class HighScoreRulesTest {

    private static BeldaLio midlet;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
    }

    @Test
    public void addHighScoreKeepsTenInAscendingOrderAndOneEntryPerName() {
        for (int i = 0; i < 12; i++) {
            // As 7 and 12 share no factor, (i * 7) % 12 gives each of 0 to 11 once, so the scores
            // are 1000 to 1110, e.g. p1 gets 1070.
            midlet.showGameOver(1000 + 10 * ((i * 7) % 12));
            midlet.addHighScore("p" + i);
        }
        // The ten lowest, 1000 to 1090; p10 (1100) and p5 (1110) fall off the end.
        String[] kept = { "p0", "p7", "p2", "p9", "p4", "p11", "p6", "p1", "p8", "p3" };
        String[] lines = midlet.getHighScoreLines();
        assertEquals(kept.length, lines.length);
        for (int i = 0; i < kept.length; i++) {
            assertEquals(i + 1 + ". " + kept[i] + " : " + (1000 + 10 * i), lines[i]);
        }

        // a name already listed: a higher score is dropped, a lower one moves the entry
        midlet.showGameOver(2000);
        midlet.addHighScore("p0");
        assertArrayEquals(lines, midlet.getHighScoreLines());
        // p3 had 1090; at 1055 it moves between p11 (1050) and p6 (1060), and p8 (1080) becomes
        // tenth.
        midlet.showGameOver(1055);
        midlet.addHighScore("p3");
        lines = midlet.getHighScoreLines();
        assertEquals(kept.length, lines.length);
        assertEquals("6. p11 : 1050", lines[5]);
        assertEquals("7. p3 : 1055", lines[6]);
        assertEquals("10. p8 : 1080", lines[9]);
    }
}
