/*
 * Checks that EXIT during a race writes the race to the record store and that CONTINUE after a
 * restart brings it back. With nothing saved, CONTINUE stays on the main menu and creates no game.
 * The test then finishes stage 0, leaves from the in-race menu during stage 1, reads record 1 of
 * "gameState" as a byte stage, a long total time and an int score, restarts and continues.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import beldalio.BeldaLio;
import beldalio.Emulator;
import beldalio.GameCanvas;
import beldalio.GameData;

public class ExitContinueTest {

    @Test
    public void exitSavesTheRaceAndContinueResumesItAtTheNextStart() throws Exception {
        BeldaLio midlet = Emulator.start();

        // nothing saved: CONTINUE leaves the menu as it is
        Menus.choose(1);
        MenuCanvas menu = Menus.menu();
        assertSame(menu, Emulator.current());
        assertEquals(MenuController.STATE_MAIN, menu.controller.state);
        // No GameCanvas exists yet, showing CONTINUE started nothing.
        assertNull(midlet.getGame());

        // finish stage 0, then leave during stage 1
        Menus.choose(0);
        Emulator.skipIntro();
        // Reaching the target ends stage 0; FIRE on the next stage's title moves on.
        Emulator.placeOnTarget();
        Emulator.waitForMessage(GameData.titles[1]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("stage 1", 5000, () -> Emulator.stageIndex() == 1);
        byte stage = Emulator.stageIndex();
        long time = Emulator.totalTime();
        int score = Emulator.stageScore();
        // A non-zero time keeps the later equality checks from passing on an empty state.
        assertTrue(time > 0);

        GameCanvas game = midlet.getGame();
        Emulator.command(game.menuCommand);
        // Item 6 is EXIT.
        Menus.choose(6);
        Emulator.waitFor("the race to stop", 5000, () -> !game.running);

        // With false, openRecordStore fails if the store does not exist, so the exit must have
        // created it.
        RecordStore store = RecordStore.openRecordStore("gameState", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The reads must follow the write order: stage byte, then time long, then score int.
        assertEquals(stage, saved.readByte());
        assertEquals(time, saved.readLong());
        assertEquals(score, saved.readInt());

        // A new MIDlet, so the values below can only come from the record store.
        midlet = Emulator.restart();
        Menus.choose(1);
        Emulator.waitFor("the saved race", 5000, () -> Emulator.current() instanceof GameCanvas);
        assertEquals(stage, Emulator.stageIndex());
        assertEquals(time, Emulator.totalTime());
        assertEquals(score, Emulator.stageScore());
        Emulator.skipIntro();
    }
}
