/*
 * A selectable menu line that draws a centered label and, when active, highlights it and sways it
 * sideways. It can also move left until it reaches the x given to setBounds. Both update (the
 * sway) and slideBy (the movement) run on elapsed milliseconds supplied by the caller, and both
 * share animTimer.
 */
package menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import beldalio.BitmapFont;
import beldalio.GameData;

public class MenuItem {

    /**
     * Item is active.
     */

    boolean active = false,

            /**
             * Item is visible.
             */

            visible = true,

            /**
             * Item has label
             */

            hasLabel;

    int     x, y,
        width, height;

    String  label;

    long    timeAccumulator;

    int     baseX;

    // animation data
    short   animTimer;
    /**
     * Horizontal sway of the active item, stepping between 0 and 5 pixels.
     */
    byte    animOffset = 0,
            animDirection = -1;

    // constructor
    public MenuItem() {
    }

    // constructor with string
    public MenuItem(String string) {
        label = string;
        hasLabel = true;
    }

    public void paint(Graphics g) {

        if (!visible) {
            return;
        }

        if (hasLabel) {
            if (active) {

                // draw the selection highlight
                Image img;
                if ((img = GameData.getHighlightImage()) != null) {
                    final int x = this.x + ((this.width - img.getWidth()) / 2),
                              y = this.y + ((this.height - img.getHeight()) / 2);
                    g.drawImage(img, x + animOffset, y,
                                Graphics.LEFT|Graphics.TOP);

                } else {
                    // Without a highlight image, a 90-pixel box is drawn instead: its black
                    // outline sits one pixel down and right, so it shows only along the right and
                    // bottom edges of the blue fill.
                    final int w = 88 + 2,
                              h = BitmapFont.fontHeight(1) + 2,
                              x = this.x + ((this.width - w) / 2),
                              y = this.y + ((this.height - h) / 2) - 1;

                    g.setColor(0x000000);
                    g.drawRect(x + animOffset + 1, y + 1, w, h);

                    g.setColor(0x11cfff);
                    g.fillRect(x + animOffset, y, w + 1, h + 1);
                }
            }
        }

        drawLabel(g);
    }

    protected void drawLabel(Graphics g) {

        final int x = this.x + ((this.width - BitmapFont.
                           measureString(label, (byte) 0)) / 2),
            y = this.y + ((this.height - BitmapFont.
                    fontHeight(0)) / 2);

        // Both states are centered on the width measured in font 0; the active label uses font 0
        // and sways, while the inactive one uses font 1.
        if (!active) {
            BitmapFont.drawString(g, label, x, y, (byte) 1);
        } else {
            BitmapFont.drawString(g, label, x + animOffset, y,
                                  (byte) 0);
        }
    }

    /**
     * Sets the bounding rectangle for <code>MenuItem</code> object.
     */

    public final void setBounds(int x, int y, int width, int height) {
        baseX = this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void onKey(int keyCode) {
    }

    // animation
    public void update(long delta) {

        if (!visible) return;

        // Each time more than 30 ms have built up, the offset moves one pixel and reverses at 0
        // and 5, going 1, 2 … 5, then 4 … 0, and so on; any leftover time is dropped.
        if (active) {

            // move the active item back and forth
            if (animTimer > 30) {

                // toggle between the left and right sides
                if (animOffset == 5 || animOffset == 0) animDirection = (byte)-animDirection;
                animOffset += animDirection;
                animTimer = 0;

                return;

            } else animTimer += (short)delta;
        }
    }

    /**
     * animTimer first counts a delay of time × 20 ms before the slide begins, for example 5 gives
     * 100 ms; update also uses this timer, so sway and slide share it.
     */
    public final void slideBy(long delta, boolean left, int time) {

        // hang around for specified number of frames before
        // initializing the slide motion

        if (animTimer >= time * 20) {

            // Moves 10 pixels for each whole 20 ms and carries the remainder: a delta of 45 gives
            // two steps (20 pixels) and keeps 5 ms for the next call.
            final int mul = (int)(delta + timeAccumulator) / 20;
            timeAccumulator += delta - (mul * 20);

            x -= 10 * mul;

            // one-time slide
            if (left && x < baseX) {
                // Only when left is true is the item stopped at its resting x; otherwise it keeps
                // moving.
                x = baseX;
                return;
            }
        } else {
            animTimer += (short)delta;
        }
    }
}
