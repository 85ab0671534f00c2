/*
 * Checks the options page: FIRE on the first three items toggles sound, crash tone and vibration,
 * and on the fourth steps the traffic level through 1, 2 and 0. On a first start sound is on and
 * the other two are off; after a restart the three switches come back as last set.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import beldalio.BeldaLio;
import beldalio.Emulator;

public class OptionsTest {

    @Test
    public void fireTogglesEachOptionAndTheFirstThreeComeBackAtTheNextStart() throws Exception {
        BeldaLio midlet = Emulator.start();
        assertTrue(midlet.isSoundEnabled());
        assertFalse(midlet.isCrashToneEnabled());
        assertFalse(midlet.isVibrationEnabled());

        Menus.choose(2);
        // Waits for the options page to finish its transition before keys are pressed.
        Menus.menu();
        Emulator.press(Canvas.FIRE);
        assertFalse(midlet.isSoundEnabled());
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertTrue(midlet.isCrashToneEnabled());
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertTrue(midlet.isVibrationEnabled());
        Emulator.press(Canvas.DOWN);
        // Each FIRE steps the level by one, wrapping from 2 to 0.
        byte[] levels = { 1, 2, 0 };
        for (int i = 0; i < levels.length; i++) {
            Emulator.press(Canvas.FIRE);
            assertEquals(levels[i], BeldaLio.trafficLevel);
        }
        // Back to vibration, switched off again so the restart must show it off.
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        assertFalse(midlet.isVibrationEnabled());

        midlet = Emulator.restart();
        assertFalse(midlet.isSoundEnabled());
        assertTrue(midlet.isCrashToneEnabled());
        assertFalse(midlet.isVibrationEnabled());
    }
}
