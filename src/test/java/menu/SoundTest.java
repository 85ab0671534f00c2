package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import beldalio.BeldaLio;
import beldalio.Emulator;
import beldalio.GameCanvas;
import beldalio.GameData;

/**
 * This machine has no audio line: the host's players are replaced by recorders, and the crash
 * tone shows as the host's tone generator failing to open a line on standard error.
 */
public class SoundTest {

    private final List<String> log = new Vector<>();
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /**
     * The crash tone shows as a stack trace on standard error that names the host's tone method.
     */
    private boolean toneTried() {
        return errors.toString().contains("PCTone.play");
    }

    /** Drives west from the start tile into the wall until the crash counts. */
    private void crash(GameCanvas game) {
        int crashes = game.car.crashCount;
        game.resetCar();
        // The count is put back after resetCar so that the wait looks for a rise above the count
        // before this crash.
        game.car.crashCount = (byte) crashes;
        Emulator.hold(Canvas.UP, "a crash", 10000, () -> game.car.crashCount > crashes);
    }

    private void toSummary(String[] expected) {
        log.clear();
        Emulator.placeOnTarget();
        // Stage 1 needs a second placement, after message strings[27], before the summary.
        if (Emulator.stageIndex() == 1) {
            Emulator.waitForMessage(GameData.strings[27]);
            Emulator.placeOnTarget();
        }
        Emulator.waitForMessage(GameData.titles[1]);
        Emulator.key(Canvas.KEY_NUM5);
        // The log is cleared first, so only sounds from reaching the target up to the key press
        // are compared.
        assertEquals(Arrays.asList(expected), log);
    }

    @Test
    public void musicJingleToneAndVibrationFollowTheOptions() throws Exception {
        BeldaLio midlet = Emulator.start();
        Emulator.recordSound(log);
        PrintStream err = System.err;
        // Standard error is copied into the buffer and still passed on to the real stream;
        // autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
        try {
            // the music option stops and starts the menu music
            Menus.choose(2);
            Menus.menu();
            Emulator.press(Canvas.FIRE);
            // Two fires turn the music off and on again: stop, then start.
            Emulator.press(Canvas.FIRE);
            assertEquals(Arrays.asList("main.stop", "main.start"), log);
            Emulator.command(Menus.menu().cmdBack);
            Menus.choose(0);
            GameCanvas game = midlet.getGame();
            Emulator.skipIntro();

            // crash tone and vibration off: a crash makes neither
            log.clear();
            crash(game);
            assertFalse(log.contains("vibrate"));
            assertFalse(toneTried());
            // With music on, the summary plays the sub tune and stops it.
            toSummary(new String[] { "sub.start", "sub.stop" });
            Emulator.skipIntro();

            // the menu during a race plays its music; then music off, crash tone and vibration on
            log.clear();
            Emulator.command(game.menuCommand);
            Menus.menu();
            assertTrue(log.contains("main.start"));
            Menus.choose(2);
            Menus.menu();
            // Fire then down on each of the first three options: music off, crash tone on,
            // vibration on.
            for (int option = 0; option < 3; option++) {
                Emulator.press(Canvas.FIRE);
                Emulator.press(Canvas.DOWN);
            }
            Emulator.command(Menus.menu().cmdBack);
            log.clear();
            Menus.choose(1);
            Emulator.waitFor("the race", 5000, () -> Emulator.current() == game && game.state == 2);
            // With music off, resuming the race does not start the menu music.
            assertFalse(log.contains("main.start"));

            crash(game);
            assertTrue(log.contains("vibrate"));
            Emulator.waitFor("the crash tone", 2000, this::toneTried);
            // With music off only the stop is logged.
            toSummary(new String[] { "sub.stop" });
        } finally {
            // Standard error is put back even when an assertion fails.
            System.setErr(err);
        }
    }
}
