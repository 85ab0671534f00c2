/*
 * Draws and measures text with three bitmap fonts. Each font is a single image strip, and a
 * per-font table of x offsets marks where each glyph starts. loadFonts must run first, because it
 * fills the image and height arrays that drawing and fontHeight read. Measuring and drawing use
 * the same rule: a space advances 4 pixels, and any other character is mapped by charIndex to a
 * glyph slot whose width is the gap between that slot's offset and the next one. Drawing clips to
 * one glyph at a time and shifts the whole strip so that glyph lands at the pen position.
 */
package beldalio;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    // Glyph x offsets in each font image; a glyph's width is the difference of neighbouring entries
    private static short[][] charWidths = {
        {0, 10, 21, 32, 43, 54, 65, 76, 87, 90, 101, 112, 123, 134, 145, 156, 167, 178, 189, 200, 
        211, 222, 233, 244, 255, 266, 277, 288, 293, 304, 315, 326, 337, 348, 359, 370, 381, 384, 
        387, 398, 409, 420, 431, 433}, 
        
        {0, 10, 21, 32, 43, 54, 65, 76, 87, 90, 101, 112, 123, 134, 145, 156, 167, 178, 189, 200, 
        211, 222, 233, 244, 255, 266, 277, 288, 293, 304, 315, 326, 337, 348, 359, 370, 381, 384, 
        387, 398, 409, 420, 431, 433}, 
        
        {0, 14, 29, 45, 60, 73, 85, 99, 116, 125, 138, 153, 165, 184, 199, 215, 229, 244, 260, 273, 
        288, 302, 317, 338, 351, 366, 379, 393, 407, 421, 436, 451, 466, 480, 494, 509, 525, 533, 
        541, 553, 567, 578, 593, 600}};

    private static String[] fontPaths = {"/font1.png", "/font2.png", "/bigfont.png"};
    private static Image[] fontImages = new Image[3];
    private static int[] fontHeights = new int[3];

    public static final int measureChars(final char[] chars, final byte fontIndex) {
        return measureChars(chars, fontIndex, 0, chars.length);
    }

    /**
     * Sums glyph widths over chars[offset .. offset+len). Example in font 0: "HI 1" gives H (slot
     * 7) 87-76=11, I (slot 8) 90-87=3, space 4 and '1' (slot 27) 293-288=5, for a total of 23.
     */
    public static final int measureChars(final char[] chars, final byte fontIndex, final int offset, final int len) {
        int length = chars.length;
        // The range check runs before any width is summed, so a request past the end yields no
        // partial result.
        if (offset + len > length) throw new IllegalArgumentException("from + length > " + length);
        short[] wTable = charWidths[fontIndex];
        int width = 0;
        for (int i = offset; i < offset + len; ++i) {
            if (chars[i] == ' ') width += 4;
            else {
                int idx = charIndex(chars[i]);
                width += wTable[idx + 1] - wTable[idx];
            }
        }
        return width;
    }

    public static final int measureString(final String text, final byte fontIndex) {
        return measureString(text, fontIndex, 0, text.length());
    }

    /**
     * Same width rule as measureChars, reading the characters from a String instead of an array.
     */
    public static final int measureString(final String text, final byte fontIndex, final int offset, final int len) {
        int length = text.length();
        if (offset + len > length) throw new IllegalArgumentException("from + length > " + length);
        short[] wTable = charWidths[fontIndex];
        int width = 0;
        for (int i = offset; i < offset + len; ++i) {
            char current;
            if ((current = text.charAt(i)) == ' ') width += 4;
            else {
                int idx = charIndex(current);
                width += wTable[idx + 1] - wTable[idx];
            }
        }
        return width;
    }

    /**
     * Stays 0 before loadFonts runs and for a font whose image failed to load.
     */
    public static final int fontHeight(final int fontIndex) {
        return fontHeights[fontIndex];
    }

    /**
     * Draws left to right from (x, y), with y as the top of the glyphs. Each glyph sets the clip
     * to its own cell, so the Graphics clip is left at the last glyph's rectangle and callers must
     * reset it before other drawing.
     */
    public static final void drawString(final Graphics g, final String text, final int x, final int y, final byte fontIndex) {
        short[] wTable = charWidths[fontIndex];
        Image img = fontImages[fontIndex];
        int pos = x;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            char current;
            if ((current = text.charAt(i)) == ' ') pos += 4;
            else {
                int idx = charIndex(current);
                int w = wTable[idx + 1] - wTable[idx];
                g.setClip(pos, y, w, fontHeights[fontIndex]);
                // Shifting the strip left by the glyph's offset puts that glyph's pixels exactly
                // at pos, and the clip hides the rest of the strip.
                g.drawImage(img, pos - wTable[idx], y, Graphics.LEFT | Graphics.TOP);
                pos += w;
            }
        }
    }

    /**
     * Same drawing as drawString, for chars[offset .. offset+len) with no range check.
     */
    public static final void drawChars(final Graphics g, final char[] chars, final int offset, final int len, final int x, final int y, final byte fontIndex) {
        short[] wTable = charWidths[fontIndex];
        Image img = fontImages[fontIndex];
        int pos = x;
        for (int i = offset; i < offset + len; ++i) {
            if (chars[i] == ' ') pos += 4;
            else {
                int idx = charIndex(chars[i]);
                int w = wTable[idx + 1] - wTable[idx];
                g.setClip(pos, y, w, fontHeights[fontIndex]);
                g.drawImage(img, pos - wTable[idx], y, Graphics.LEFT | Graphics.TOP);
                pos += w;
            }
        }
    }

    // Glyphs: A-Z (0-25), 0-9 (26-35), punctuation (36-42)
    public static final int charIndex(char ch) {
        if (ch >= 'a' && ch <= 'z') return ch - 'a';  // lower case -> glyphs A-Z
        if (ch >= 'A' && ch <= 'Z') return ch - 'A';  // upper case -> glyphs A-Z
        // Digits follow the 26 letters, so '0' is slot 26 and '9' is slot 35.
        if (ch >= '0' && ch <= '9') return 26 + (ch - '0');
        switch (ch) {
            case ':': return 36;
            case '.': return 37;
            case '-': return 38;
            case '+': return 39;
            case '*': return 40;
            case '?': return 41;
            case '!': return 42;
            default: return 0; // unknown -> 'A'
        }
    }

    /**
     * On IOException the slot keeps a null image and a height of 0, and no error reaches the
     * caller.
     */
    private static final void loadFont(int index) {
        try {
            fontImages[index] = Image.createImage(fontPaths[index]);
            fontHeights[index] = fontImages[index].getHeight();
        } catch (IOException e) {}
    }

    /**
     * Loads the three fonts in index order, then requests a garbage collection.
     */
    public static final void loadFonts() {
        loadFont(0);
        loadFont(1);
        loadFont(2);
        
        System.gc();
    }
}
