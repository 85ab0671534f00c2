package menu;

import static org.junit.Assert.assertTrue;

import beldalio.Emulator;

import javax.microedition.lcdui.Canvas;

/** Plays the menu: waits for its page transitions and moves its highlight. */
final class Menus {

    /**
     * Waits for a menu canvas to become current and for its transition to finish.
     */
    static MenuCanvas menu() {
        Emulator.waitFor("the menu", 10000, () -> Emulator.current() instanceof MenuCanvas);
        MenuCanvas menu = (MenuCanvas) Emulator.current();
        idle(menu);
        return menu;
    }

    /** Waits until the page transition has finished and keys are taken again. */
    static void idle(MenuCanvas menu) {
        Emulator.waitFor("the menu transition", 10000, () -> !menu.controller.transitioning && !menu.controller.busy);
    }

    /** Moves the highlight to the item and presses fire. */
    static void choose(int index) {
        MenuCanvas menu = menu();
        // Each press moves the highlight one step; ten presses reach any of the seven items, so
        // more means a key is ignored.
        for (int presses = 0; menu.controller.menuList.selected != index; presses++) {
            assertTrue("the highlight does not move", presses < 10);
            Emulator.press(menu.controller.menuList.selected < index ? Canvas.DOWN : Canvas.UP);
        }
        // Returns without waiting for the transition that fire starts; callers wait through menu()
        // or idle().
        Emulator.press(Canvas.FIRE);
    }

    static String[] labels(MenuCanvas menu) {
        MenuItem[] items = menu.controller.menuList.items;
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = items[i].label;
        }
        return labels;
    }
}
