/*
 * Describes frames cut from one image as parallel arrays of source offset and size, indexed by
 * frame id. A frame is drawn by clipping to its size and shifting the whole image. layoutRow and
 * layoutGrid compute those arrays for the two layouts and pass them to setFrames, which must run
 * before either draw method.
 */
package beldalio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public Image image;
    public int[] xOffsets;
    public int[] yOffsets;
    public int[] widths;
    public int[] heights;

    /**
     * Stores the given arrays themselves, not copies, so later changes to them show up in drawing.
     */
    public final void setFrames(Image img, int totalFrames, int[] indices, int[] xList, int[] yList, int[] frameWidths, int[] frameHeights) {
        image = img;
        xOffsets = xList;
        yOffsets = yList;
        widths = frameWidths;
        heights = frameHeights;
    }

    // Row layout: frames placed side by side, per-frame widths.
    // `h` = uniform height.
    public final void layoutRow(Image img, int count, int[] indexMap, int x0, int y0, int[] widthArr, int h) {
        int[] xs = new int[widthArr.length];
        int[] ys = new int[widthArr.length];
        int[] hs = new int[widthArr.length];
        int offset = 0;
        // Each frame starts where the previous one ends; for example, x0 5 with widths {10, 12, 8}
        // gives x offsets 5, 15 and 27.
        for (int i = 0; i < widthArr.length; i++) {
            xs[i] = x0 + offset;
            ys[i] = y0;
            hs[i] = h;
            offset += widthArr[i];
        }
        setFrames(img, count, indexMap, xs, ys, widthArr, hs);
    }

    // Grid layout: cols x rows frames.
    // `w`, `h` = uniform dimensions.
    public final void layoutGrid(Image img, int count, int[] indexMap, int x0, int y0, int cols, int rows, int w, int h) {
        int[] xs = new int[cols * rows];
        int[] ys = new int[cols * rows];
        int[] ws = new int[cols * rows];
        int[] hs = new int[cols * rows];
        int idx = 0;
        // Frames are numbered row by row, so id = row * cols + col; with 4 columns, row 1, column
        // 2 is id 6.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                xs[idx] = x0 + col * w;
                ys[idx] = y0 + row * h;
                ws[idx] = w;
                hs[idx] = h;
                idx++;
            }
        }
        setFrames(img, count, indexMap, xs, ys, ws, hs);
    }

    public final void draw(Graphics g, int id, int x, int y) {
        // Clip exactly to this frame's pixels
        g.setClip(x, y, widths[id], heights[id]);
        // Shifting by the frame's source offset puts its top-left corner at (x, y), and the clip
        // stays set afterwards.
        g.drawImage(image, x - xOffsets[id], y - yOffsets[id], Graphics.LEFT | Graphics.TOP);
    }

    public final void drawCentered(Graphics g, int id, int x, int y) {
        // Here (x, y) is the frame's centre, with half sizes computed by integer division.
        g.setClip(x - widths[id] / 2, y - heights[id] / 2, widths[id], heights[id]);
        g.drawImage(image, x - xOffsets[id] - widths[id] / 2, y - yOffsets[id] - heights[id] / 2, Graphics.LEFT | Graphics.TOP);
    }


}
