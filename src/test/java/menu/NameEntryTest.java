package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import beldalio.BeldaLio;
import beldalio.Emulator;

public class NameEntryTest {

    private static BeldaLio midlet;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
    }

    /** The end of a race: the name entry page takes the score, keys edit the name, fire saves it. */
    private static MenuCanvas gameOver(long score, int[] keys) {
        // The score is shown as the first item of the name entry page.
        midlet.showGameOver(score);
        MenuCanvas menu = Menus.menu();
        assertEquals(MenuController.STATE_NAME_ENTRY, menu.controller.state);
        assertEquals("" + score, menu.controller.menuList.items[0].label);
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        Emulator.press(Canvas.FIRE);
        menu = Menus.menu();
        assertEquals(MenuController.STATE_HIGH_SCORES, menu.controller.state);
        return menu;
    }

    @Test
    public void theNameEntryPageSavesTheScoreUnderTheNameAndShowsTheHighScores() {
        // down: next letter, right: next place, up: previous letter (a wraps to z), left: back a place
        int[] keys = { Canvas.DOWN, Canvas.RIGHT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.UP };
        MenuCanvas menu = gameOver(120, keys);
        // The high scores page and the stored list agree.
        assertArrayEquals(new String[] { "1. byc : 120" }, Menus.labels(menu));
        assertArrayEquals(new String[] { "1. byc : 120" }, midlet.getHighScoreLines());

        // the next entry starts from the last name and place: down changes that letter
        menu = gameOver(80, new int[] { Canvas.DOWN });
        assertArrayEquals(new String[] { "1. bzc : 80", "2. byc : 120" }, Menus.labels(menu));
    }
}
