import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A MIDP canvas holding a tile grid and two offscreen images. paintTiles paints the edge strips
 * into one of them, stamps the other on top, and hands the result to the screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public int counter;
    /**
     * Receives the finished frame, top-left at (0, 12). It must be set before paintTiles runs.
     */
    public static Graphics screenGraphics;

    /**
     * Shown on screen when animating is false, and copied into bufferGraphics when it is true.
     */
    private Image boardImage = null;
    public static Graphics boardGraphics = null;
    /**
     * Chooses which two edge strips are redrawn: 1 is top and right, 2 is left and bottom, 3 is
     * top and left, 4 is right and bottom. Any other value, including the default 0, redraws no
     * strip. The frame is then the black fill plus the copied image.
     */
    private byte phase;
    private Image backImage;
    private Graphics bufferGraphics;
    /**
     * Picks the target for this frame. When true, tiles go into bufferGraphics, boardImage is
     * copied in and backImage goes to the screen. When false, tiles go into boardGraphics,
     * backImage is copied in and boardImage goes to the screen. Both images are used on either
     * path, so neither may be null.
     */
    private boolean animating;

    /**
     * Used as the x position at which the previous image is copied over the new frame. Together
     * with overlayY it fixes how far that copy is shifted.
     */
    public static int frameCount;
    public static int overlayY;
    /**
     * All four bounds are recomputed at the start of every paintTiles call from offsetX and
     * offsetY2, so any value set beforehand is overwritten.
     */
    public static int clipRight;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipTop;
    /**
     * Added to each cell position to get its buffer position. Changing it between calls moves the
     * whole grid and the visibility window together.
     */
    public static int offsetX;
    public static int offsetY2;
    /**
     * Indexed by the occupancy value of a cell. Each entry that is reached must be non-null, since
     * drawImage is called on it directly.
     */
    public Image[] tileImages;

    /**
     * Per-cell index into tileImages. For every cell that passes the visibility test and has a
     * height from 1 to 5, this value must lie in 0..tileImages.length - 1. A negative byte or a
     * too-large index throws ArrayIndexOutOfBoundsException partway through the frame.
     */
    private byte[][] occupancy;
    /**
     * Stack height per cell, read as a signed byte. A value of 1 draws one copy resting at the
     * cell position. A value n from 2 to 5 draws n - 1 copies at 6 px steps starting 6 px up; for
     * example, 4 puts copies at drawY - 6, - 12 and - 18. Zero, negative values and anything above
     * 5 draw nothing, because the switch has no default.
     */
    private byte[][] costs;
    /**
     * Buffer-independent x of each cell's bottom-left anchor, indexed [row][column]. It must hold
     * at least gridRows rows of columnCount entries each, as must cellY, costs and occupancy.
     */
    private int[][] cellX;
    private int[][] cellY;
    /**
     * Byte-sized, so the largest grid is 127 by 127. Because of that limit, the byte loop counters
     * can reach their bound without wrapping.
     */
    public byte columnCount;
    public byte gridRows;

    private byte frameDelay;

    /**
     * paintTiles resets these counters before every loop, so values left by other code do not
     * matter. When the loops finish, loopIndex equals gridRows.
     */
    public byte loopIndex;
    public byte innerIndex;

    /**
     * Buffer position of the current cell's bottom-left corner, written only for cells that pass
     * the visibility test. After paintTiles it holds the last such cell.
     */
    public int drawX;
    public int drawY;

    // Redraws the two screen-edge strips chosen by the phase into the active buffer,
    // stacking each visible tile image by its height, then copies the buffers forward.
    private void paintTiles() {
        // The window is kept in cell coordinates, before offsetX and offsetY2 are added. In buffer
        // terms, a cell is drawn only if drawX lies strictly between -40 and 240 and drawY
        // strictly between 6 and 332. The 40 px on the left lets a tile anchored left of the
        // buffer still reach into view. The 12 px below the 320 px bottom lets a tile whose base
        // is off the bottom still show its upper part, since tiles hang upward from their anchor.
        // Example: offsetX = 10 and offsetY2 = 0 give clipLeft = -50 and clipRight = 230, so cellX
        // must lie in -49..229.
        clipLeft = -40 - offsetX;
        clipTop = 6 - offsetY2;
        clipRight = 240 - offsetX;
        clipBottom = 332 - offsetY2;
        if (animating) {
            // Fill black before any strip is drawn. Cells with no drawable height, and any area
            // the copied image does not reach, then end up black rather than holding an older
            // frame. The fill obeys whatever clip is current; this method always ends with a full
            // clip, so the fill covers all 240x320 unless other code changes the clip in between.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            // Each case redraws two strips of the buffer. Top and bottom strips are 10 px tall and
            // full width; left and right strips are 20 px wide and full height.
            switch (phase) {
                case 1: {
                    // Only rows 0..9 of the buffer can change here. The loop still visits every
                    // cell and relies on the clip to discard whatever falls outside the strip.
                    bufferGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            // Cells are visited row by row, then column by column, so a later cell
                            // paints over an earlier one where they overlap. Keep this order if
                            // the loops are rewritten. The bounds are strict, so a cell lying
                            // exactly on clipLeft, clipRight, clipTop or clipBottom is skipped.
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT (32 + 4),
                                        // so (drawX, drawY) is the tile's bottom-left corner. That
                                        // is why extra copies move up by subtracting from drawY.
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        // A height of 2 draws a single copy lifted 6 px, not two
                                        // copies. Heights from 2 to 5 draw one copy fewer than the
                                        // height, each 6 px above the last.
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        // Copies are drawn lowest first, so each higher copy
                                        // paints over the one below it. Reversing the order would
                                        // let a lower copy show through on top.
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        // Height 5 is the tallest case. The top copy rests 24 px
                                        // above drawY, at drawY - 24.
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // Second strip, x 220..239. Every cell is visited again because only the clip
                    // has changed, not the visibility test.
                    bufferGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 2: {
                    // Phase 2 starts with the left strip, x 0..19.
                    bufferGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip covers y 310..319 across the full width.
                    bufferGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 3: {
                    // Phase 3 starts with the top strip, y 0..9.
                    bufferGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The left strip, x 0..19, is painted after the top one, so the tiles in their
                    // shared corner are drawn twice.
                    bufferGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 4: {
                    // Phase 4 starts with the right strip, x 220..239.
                    bufferGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip, y 310..319, is painted after the right one; their corner
                    // is drawn twice.
                    bufferGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        bufferGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
            }

            // The clip must go back to the full 240x320 before the copy. Otherwise the copied
            // image would be cut down to the last strip set above. This also leaves the full clip
            // in place for the next call's black fill.
            bufferGraphics.setClip(0, 0, 240, 320);
            // Copy boardImage with its top-left corner at (frameCount, overlayY); anchor 0 counts
            // as TOP|LEFT. Wherever this copy paints, it covers both the black fill and the
            // freshly drawn strips. So the strips stay visible only where the shifted copy leaves
            // them uncovered, and the phase has to match the direction of that shift.
            bufferGraphics.drawImage(boardImage, frameCount, overlayY, 0);
            // Show the frame 12 px below the top of the screen, anchored top-left.
            screenGraphics.drawImage(backImage, 0, 12, 0);
        } else {
            // Same clearing rule as the animating branch. Here the fill goes into boardGraphics,
            // which must not be null when animating is false.
            boardGraphics.setColor(0);
            boardGraphics.fillRect(0, 0, 240, 320);
            switch (phase) {
                case 1: {
                    // The top strip, y 0..9, into boardGraphics.
                    boardGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The right strip, x 220..239, is visited over the whole grid again, with only
                    // the clip narrowed.
                    boardGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 2: {
                    // Phase 2 here matches phase 2 above, starting with the left strip.
                    boardGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip, y 310..319.
                    boardGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 3: {
                    // Phase 3 again begins with the top strip.
                    boardGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }

                        loopIndex++;
                    }
                    // The left strip comes after the top one, so the shared corner is repainted.
                    boardGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 4: {
                    // Phase 4 again begins with the right strip.
                    boardGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip comes last, so the shared corner with the right strip is
                    // repainted.
                    boardGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + offsetX;
                                drawY = cellY[loopIndex][innerIndex] + offsetY2;
                                switch (costs[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY, 36);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 6, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 12, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 18, 36);
                                        boardGraphics.drawImage(tileImages[occupancy[loopIndex][innerIndex]], drawX, drawY - 24, 36);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
            }
            // Reset the clip to full size before the copy for the same reason as in the animating
            // branch. Without it, backImage would only land inside the second strip.
            boardGraphics.setClip(0, 0, 240, 320);
            // This mirrors the copy in the animating branch with the two images swapped. Here
            // backImage is stamped at (frameCount, overlayY) over the strips drawn into
            // boardGraphics, and only the part of the strips it leaves uncovered keeps the new
            // tiles.
            boardGraphics.drawImage(backImage, frameCount, overlayY, 0);
            // Show boardImage 12 px down, anchored top-left.
            screenGraphics.drawImage(boardImage, 0, 12, 0);
        }
    }
}
