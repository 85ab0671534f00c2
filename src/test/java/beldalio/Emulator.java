package beldalio;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Runs the real MIDlet in MicroEmulator's headless mode and plays it as a person would. */
public final class Emulator {

    /** Starts the MIDlet and waits for the main menu, as a player sees it after the splash. */
    public static BeldaLio start() {
        // The system class loader lets the test reach the game's static state directly; memory
        // record stores keep runs from sharing saved data.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "beldalio.BeldaLio" });
        waitFor("the main menu", 20000, () -> current() instanceof menu.MenuCanvas);
        return BeldaLio.getInstance();
    }

    /** Starts the MIDlet again on the same phone (same record stores), as a player does after EXIT. */
    public static BeldaLio restart() throws Exception {
        BeldaLio old = BeldaLio.getInstance();
        // MicroEmulator's singleton is private, so reflection reaches it to relaunch the MIDlet.
        Field field = Common.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((Common) field.get(null)).initMIDlet(true);
        // A new instance is awaited because the old one may still show its menu.
        waitFor("the main menu again", 20000, () -> BeldaLio.getInstance() != old && current() instanceof menu.MenuCanvas);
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
        // Key codes vary by device, so the canvas maps the game action.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Returns only after the event thread has handled the key, so later checks see its effect.
        settle();
    }

    /** Waits until the host's event thread has handled what was sent before. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after all queued events, so the latch opens once they are done.
        display().getDisplay().callSerially(done::countDown);
        try {
            // Gives up silently after 2 seconds.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Holds a key down while the condition is false. */
    public static void hold(int gameAction, String what, long timeoutMs, BooleanSupplier done) {
        holdKey(((Canvas) current()).getKeyCode(gameAction), what, timeoutMs, done);
    }

    /** Holds a phone key (Canvas.KEY_NUM2...) down while the condition is false. */
    public static void holdKey(int keyCode, String what, long timeoutMs, BooleanSupplier done) {
        display().keyPressed(keyCode);
        try {
            waitFor(what, timeoutMs, done);
        } finally {
            // Released even when the wait fails, so no key stays held for later tests.
            display().keyReleased(keyCode);
        }
    }

    public static void command(Command c) {
        display().commandAction(c, current());
        settle();
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms; fail throws, which ends the loop.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static GameCanvas game() {
        return BeldaLio.getInstance().getGame();
    }

    public static Stage stage() {
        return game().stage;
    }

    public static byte stageIndex() {
        return stage().stageIndex;
    }

    public static int stageScore() {
        return stage().stageScore;
    }

    public static long totalTime() {
        return stage().totalTime;
    }

    /** Chooses NEW GAME, the main menu's first item, and waits for the race. */
    public static GameCanvas newRace() {
        press(Canvas.FIRE);
        waitFor("the race", 5000, () -> current() instanceof GameCanvas);
        return game();
    }

    /** Waits until the stage shows the given message in full, as a player sees it before pressing a key. */
    public static void waitForMessage(String text) {
        waitFor("the message " + text, 5000, () -> text.equals(stage().message) && stage().messageVisible);
    }

    /** Skips the stage's intro message with a key, as a player does, and waits for the race. */
    public static void skipIntro() {
        // Waiting for the intro first keeps the key from arriving before the stage listens.
        waitFor("the stage intro", 5000, () -> game().state == 0 && stage().isActive() && stage().messageVisible);
        key(Canvas.KEY_NUM5);
        waitFor("the race", 5000, () -> game().state == 2 && !stage().isActive());
    }

    /** Places the car, standing, on the middle of the stage's target tile; the game loop finds it there. */
    public static void placeOnTarget() {
        Car car = game().car;
        car.velocity = 0;
        // targetX and targetY are the tile's top-left corner; half a tile more centres the car.
        car.posX = stage().targetX + GameData.tileWidth / 2;
        car.posY = stage().targetY + GameData.tileHeight / 2;
    }

    /** Plays stages 0 and 1 to their summaries and starts stage 2. */
    public static void playFirstTwoStages() {
        for (int stage = 0; stage < 2; stage++) {
            skipIntro();
            placeOnTarget();
            // Stage 1 asks for a drive back home after the mark, with the target moved to the home
            // tile.
            if (stage == 1) {
                waitForMessage(GameData.strings[27]);
                placeOnTarget();
            }
            waitForMessage(GameData.titles[1]);
            key(Canvas.KEY_NUM5);
        }
        waitFor("stage 2", 5000, () -> stageIndex() == 2);
    }

    /**
     * Records what the game asks of the host's sound and vibration, as "main.start", "sub.stop",
     * "vibrate": the music players are replaced by recorders, the device by one that notes vibrate.
     */
    public static void recordSound(List<String> log) {
        SoundPlayer sound = BeldaLio.getInstance().soundManager;
        sound.mainPlayer = recorder(Player.class, "main.", log, null);
        sound.subPlayer = recorder(Player.class, "sub.", log, null);
        DeviceFactory.setDevice(recorder(Device.class, "", log, DeviceFactory.getDevice()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String prefix, List<String> log, Object real) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String name = method.getName();
            // With no real object every call is logged; with one only vibrate is, and the rest go
            // through to it.
            if (real == null || name.equals("vibrate")) {
                log.add(prefix + name);
                Class<?> result = method.getReturnType();
                // Neutral results: 0 for numbers, true for booleans, null for void and objects.
                return result == int.class ? Integer.valueOf(0) : result == long.class ? Long.valueOf(0) : result == boolean.class ? Boolean.TRUE : null;
            }
            return method.invoke(real, args);
        });
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
