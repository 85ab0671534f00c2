/*
 * Menu item for editing a fixed-length lowercase word one letter at a time, with arrows drawn
 * above and below the letter under the cursor. The array passed in is edited in place, and getText
 * returns its contents as a new String.
 */
package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import beldalio.BitmapFont;
import beldalio.GameData;
import beldalio.SpriteSheet;

public final class TextEditItem
extends MenuItem {

    char[] chars;
    byte   cursor;

    public TextEditItem(char[] text) {
        super();
        chars = text;
    }

    public final void onKey(int keyCode) {

        switch (keyCode) {
            // Keys are matched against the Canvas game-action constants. Letters wrap, so stepping
            // back from 'a' gives 'z' and forward from 'z' gives 'a', while the cursor stops at
            // both ends.
            case Canvas.UP: // previous letter
                if (chars[cursor] - 1 < 'a') chars[cursor] = 'z';
                else chars[cursor] --;
                break;

            case Canvas.LEFT: // cursor left
                cursor = (byte)((cursor - 1) < 0 ? 0 : (cursor - 1));
                break;

            case Canvas.RIGHT: // cursor right
                cursor = (byte)((cursor + 1) > (chars.length - 1) ?
                                (chars.length - 1) : (cursor + 1));
                break;

            case Canvas.DOWN: // next letter
                if (chars[cursor] + 1 > 'z') chars[cursor] = 'a';
                else chars[cursor] ++;
                break;
        }
    }

    public final void paint(Graphics g) {

        int x = this.x + ((this.width - BitmapFont.
                           measureChars(chars, (byte) 2)) / 2),
            y = this.y + ((this.height - BitmapFont.fontHeight(2)) / 2),
            cx = x;

        // cx is the left edge of the letter under the cursor, found by measuring the letters
        // before it.
        if (cursor > 0) cx += BitmapFont.
            measureChars(chars, (byte) 2, 0, cursor);

        SpriteSheet fontArrow = GameData.getArrows();

        // draw scroll arrows
        final int uy = y - 7 - 1,
                  dy = y + BitmapFont.fontHeight(2) + 1;
        final int w = g.getClipWidth(),
                  h = g.getClipHeight();
        fontArrow.draw(g, 0, cx, uy);
        // The clip is reset to the size read before the first arrow was drawn.
        g.setClip(0, 0, w, h);

        // draw char
        BitmapFont.drawChars(g, this.chars, 0, this.chars.length,
                             x, y, (byte) 2);

        fontArrow.draw(g, 1, cx, dy);
    }

    /**
     * Left empty, so this item does not sway like other active items.
     */
    public final void update(long time) {
    }

    public final String getText() {
        return new String(chars);
    }
}
