/*
 * Checks the pause paths of a race: the menu command sets game.state to 4 and shows the menu
 * marked fromGame, and CONTINUE returns to the same canvas with state 2. NEW GAME during a race
 * opens a confirmation page: No resumes the race as it was, Yes starts stage 0 again with state 0
 * and the car on the start tile. The host's pauseApp and startApp set states 4 and 2 as well.
 */
package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import beldalio.BeldaLio;
import beldalio.Emulator;
import beldalio.GameCanvas;
import beldalio.GameData;

public class PauseTest {

    private static MenuCanvas pause(GameCanvas game) {
        Emulator.command(game.menuCommand);
        assertEquals(4, game.state);
        MenuCanvas menu = Menus.menu();
        assertTrue(menu.fromGame);
        assertEquals(MenuController.STATE_MAIN, menu.controller.state);
        return menu;
    }

    @Test
    public void theMenuCommandPausesTheRaceAndTheMenuResumesItOrStartsANewOne() throws Exception {
        BeldaLio midlet = Emulator.start();
        Menus.choose(0);
        Emulator.skipIntro();
        GameCanvas game = midlet.getGame();
        assertSame(game, Emulator.current());

        pause(game);
        Menus.choose(1);
        Emulator.waitFor("the race again", 5000, () -> Emulator.current() == game && game.state == 2);

        // NEW GAME during a race asks first; No goes back to the paused race
        game.car.posX += GameData.tileWidth;
        int movedX = game.car.posX;
        MenuCanvas menu = pause(game);
        Menus.choose(0);
        menu = Menus.menu();
        assertEquals(MenuController.STATE_RESUME_GAME, menu.controller.state);
        assertArrayEquals(GameData.resumeLines, Menus.labels(menu));
        Emulator.command(menu.cmdNo);
        Emulator.waitFor("the race again", 5000, () -> Emulator.current() == game && game.state == 2);
        assertEquals(movedX, game.car.posX);

        // Yes starts a new race at stage 0, from the start tile
        pause(game);
        Menus.choose(0);
        Emulator.command(Menus.menu().cmdYes);
        Emulator.waitFor("a new race", 5000, () -> Emulator.current() == game && game.state == 0);
        assertEquals(0, Emulator.stageIndex());
        // The centre of tile column 4, e.g. 4 * 24 + 12 = 108 with 24-pixel tiles.
        assertEquals(GameData.tileWidth * 4 + GameData.tileWidth / 2, game.car.posX);

        // the host pauses and resumes it too
        Emulator.skipIntro();
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertEquals(4, game.state);
        host.startApp();
        assertEquals(2, game.state);
    }
}
