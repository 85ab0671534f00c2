package beldalio;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode and plays it as a person would. */
public final class Emulator {

    /** Starts the MIDlet and waits for the main menu, as a player sees it after the splash. */
    public static BeldaLio start() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "beldalio.BeldaLio" });
        waitFor("the main menu", 20000, () -> current() instanceof menu.MenuCanvas);
        return BeldaLio.getInstance();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(BeldaLio.getInstance()).getDisplayAccess();
    }

    public static Displayable current() {
        return BeldaLio.getInstance() == null ? null : display().getCurrent();
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE...) on the shown canvas. */
    public static void press(int gameAction) {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        pause(60);
    }

    /** Holds a key down while the condition is false. */
    public static void hold(int gameAction, String what, long timeoutMs, BooleanSupplier done) {
        int keyCode = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(keyCode);
        try {
            waitFor(what, timeoutMs, done);
        } finally {
            display().keyReleased(keyCode);
        }
    }

    public static void command(Command c) {
        display().commandAction(c, current());
        pause(60);
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
