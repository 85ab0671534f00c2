/*
 * Checks the main menu: UP and DOWN move the highlight and the items' active flags, FIRE on items
 * 2 to 5 opens the options, high scores, about and more games pages, and Back returns to the main
 * page. All tests share one emulator started in @BeforeClass, so each one must end back on the
 * main page for the next. The helpers open and back wait for page transitions and check the state
 * reached.
 */
package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import beldalio.Emulator;
import beldalio.GameData;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    /**
     * Chooses a main-menu item and asserts the page state it opens.
     */
    private static MenuCanvas open(int item, byte state) {
        Menus.choose(item);
        MenuCanvas menu = Menus.menu();
        assertEquals(state, menu.controller.state);
        return menu;
    }

    /**
     * Back is sent as a command, and the state is read only once the transition has ended.
     */
    private static void back(MenuCanvas menu) {
        Emulator.command(menu.cmdBack);
        Menus.idle(menu);
        assertEquals(MenuController.STATE_MAIN, menu.controller.state);
    }

    @Test
    public void upAndDownMoveTheHighlightAndFireOpensEachPageThatBackLeaves() {
        MenuCanvas menu = Menus.menu();
        MenuItem[] items = menu.controller.menuList.items;
        Emulator.press(Canvas.DOWN);
        assertEquals(1, menu.controller.menuList.selected);
        assertTrue(items[1].active);
        assertFalse(items[0].active);
        // The second UP at the top leaves the highlight on item 0.
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.UP);
        assertEquals(0, menu.controller.menuList.selected);
        assertTrue(items[0].active);

        assertEquals(GameData.strings[10], Menus.labels(open(2, MenuController.STATE_OPTIONS))[0]);
        // The panel label follows the page: strings[2] for options, strings[3] for high scores and
        // strings[1] back on the main page.
        assertEquals(GameData.strings[2], menu.controller.panel.label);
        back(menu);
        open(3, MenuController.STATE_HIGH_SCORES);
        assertEquals(GameData.strings[3], menu.controller.panel.label);
        back(menu);
        open(4, MenuController.STATE_ABOUT);
        back(menu);
        open(5, MenuController.STATE_MORE_GAMES);
        back(menu);
        assertEquals(GameData.strings[1], menu.controller.panel.label);
    }

    @Test
    public void fireOnATextPageReturnsToTheMenuHoweverOftenItIsOpened() {
        // Opened four times in a row to show FIRE leaves the about page every time.
        for (int i = 0; i < 4; i++) {
            MenuCanvas menu = open(4, MenuController.STATE_ABOUT);
            Emulator.press(Canvas.FIRE);
            Menus.idle(menu);
            assertEquals(MenuController.STATE_MAIN, menu.controller.state);
        }
        // Ends by opening and leaving the options page, proving the menu still switches pages
        // after the repeats.
        back(open(2, MenuController.STATE_OPTIONS));
    }

    @Test
    public void highScoresWithNoneSavedShowTheEmptyLine() {
        // With no score saved, the page holds the single line strings[0].
        MenuCanvas menu = open(3, MenuController.STATE_HIGH_SCORES);
        assertArrayEquals(new String[] { GameData.strings[0] }, Menus.labels(menu));
        back(menu);
    }

    @Test
    public void aboutAndMoreGamesShowTheirLinesAndScroll() {
        String[][] pages = { GameData.aboutLines, GameData.moreGamesLines };
        for (int page = 0; page < pages.length; page++) {
            // Items 4 and 5 open the about and more games pages, whose states are STATE_ABOUT and
            // the state after it.
            MenuCanvas menu = open(4 + page, (byte) (MenuController.STATE_ABOUT + page));
            MenuList list = menu.controller.menuList;
            assertArrayEquals(pages[page], Menus.labels(menu));
            assertEquals(0, list.firstVisible);
            // The item after lastVisible is hidden, so the page is longer than the screen and can
            // scroll.
            assertFalse(list.items[list.lastVisible + 1].visible);

            // One DOWN scrolls one line: the first item goes out of sight.
            Emulator.press(Canvas.DOWN);
            assertEquals(1, list.firstVisible);
            assertFalse(list.items[0].visible);
            assertTrue(list.items[list.lastVisible].visible);
            while (list.lastVisible < list.items.length - 1) {
                Emulator.press(Canvas.DOWN);
            }
            assertTrue(list.items[list.items.length - 1].visible);

            Emulator.press(Canvas.UP);
            int first = list.firstVisible;
            // The second UP scrolls back by exactly one line.
            Emulator.press(Canvas.UP);
            assertEquals(first - 1, list.firstVisible);
            assertTrue(list.items[list.firstVisible].visible);
            back(menu);
        }
    }
}
