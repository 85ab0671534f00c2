/*
 * Checks the first start: the splash leads to the main menu with its seven items in order, and the
 * loading step has filled GameData with five stage messages, a shadow image as wide as the screen,
 * an image in car sheet 3 and a font whose style 1 is 11 pixels high.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import beldalio.Emulator;
import beldalio.GameData;

public class StartTest {

    @Test
    public void splashLoadsTheGameAndShowsTheMainMenu() {
        Emulator.start();
        MenuCanvas menu = (MenuCanvas) Emulator.current();
        // The items stay null until loading has built them, so they are awaited for up to 5
        // seconds.
        Emulator.waitFor("the menu items", 5000, () -> menu.controller.menuList.items != null);

        assertEquals(MenuController.STATE_MAIN, menu.controller.state);
        MenuItem[] items = menu.controller.menuList.items;
        String[] expected = { "NEW GAME", "CONTINUE", "OPTIONS", "HIGH SCORES", "ABOUT", "MORE GAMES", "EXIT" };
        assertEquals(expected.length, items.length);
        for (int i = 0; i < items.length; i++) {
            assertEquals(expected[i], items[i].label);
        }
        // what the loading step read and built
        assertEquals(5, GameData.stageMessages.length);
        // The shadow image is built to the canvas width.
        assertEquals(menu.getWidth(), GameData.shadowImage.getWidth());
        assertNotNull(GameData.carSheets[3].image);
        assertEquals(11, beldalio.BitmapFont.fontHeight(1));
    }
}
