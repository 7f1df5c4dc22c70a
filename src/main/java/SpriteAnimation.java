/*
 * Loads an animation description from a resource and draws its frames from one sprite sheet. The
 * data lists sheet rectangles, then sequences whose frames are sets of parts, each placing a
 * rectangle at an offset; load also works out each frame's size and its movement since the
 * previous frame. setSequence must run before advance, isLastFrame or paint, which all index by
 * the current sequence and frame. When animating is set, advance adds each frame's movement to
 * offsetX and offsetY.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private short[] frameRects;         // rectangles of sprite sheet (4 fields are used for packed rectangles: x, y, w, h)
    private byte[][][] frameParts;      // [frame sequence id][frame id][parts]
    private byte[][] frameOffsets;      // per frame: movement deltas (dx, dy) and bounding size (w, h)
    /**
     * Both indices stay -1 until setSequence, so earlier calls to advance, isLastFrame or paint
     * fail on the array index.
     */
    private int sequenceIndex = -1;
    private int frameIndex = -1;
    private Image sheet;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean animating = false;
    public boolean looping = true;
    public int savedX = 0;
    public int savedY = 0;
    
    /**
     * Any failure opening or reading the resource is swallowed, leaving null the arrays that were
     * not yet built.
     */
    public SpriteAnimation(Image image, String path) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + path);
            
            this.load(image, resourceAsStream);
            resourceAsStream.close();
        } catch (Exception ex) {}
    }
    
    private void load(Image image, InputStream stream) throws Exception {
        this.sheet = image;
        try {
            // reading rectangles of sprite sheet
            int count = stream.read();
            this.frameRects = new short[count * 4];
            
            for (int r = 0; r < count; ++r) {
                // The first byte of each rectangle record is skipped; read returns 0 to 255, so x,
                // y, w and h are unsigned.
                stream.read();
                this.frameRects[r * 4] = (short) stream.read();
                this.frameRects[r * 4 + 1] = (short) stream.read();
                this.frameRects[r * 4 + 2] = (short) stream.read();
                this.frameRects[r * 4 + 3] = (short) stream.read();
            }
            
            // reading frame sequences and the parts of their frames
            count = stream.read();
            this.frameParts = new byte[count][][];
            this.frameOffsets = new byte[count][];
            int frameCount = 0;
            int partCount = 0;
            
            for (int seq = 0; seq < this.frameParts.length; ++seq) {
                frameCount = stream.read();
                this.frameParts[seq] = new byte[frameCount][];
                this.frameOffsets[seq] = new byte[frameCount * 4];
                for (int p = 0; p < this.frameParts[seq].length; ++p) {
                    partCount = stream.read();
                    // The frame's own position, stored absolute here and turned into a delta
                    // below.
                    this.frameOffsets[seq][p * 4] = (byte) stream.read();
                    this.frameOffsets[seq][p * 4 + 1] = (byte) stream.read();
                    // Width and height start at 0 and grow to the furthest right and bottom edge
                    // of any part; for example, a part at x 10 using a 20-wide rectangle makes the
                    // width at least 30.
                    this.frameOffsets[seq][p * 4 + 2] = (byte) 0;
                    this.frameOffsets[seq][p * 4 + 3] = (byte) 0;
                    this.frameParts[seq][p] = new byte[partCount * 4];
                    for (int k = 0; k < partCount; ++k) {
                        this.frameParts[seq][p][k * 4] = (byte) stream.read();
                        this.frameParts[seq][p][k * 4 + 1] = (byte) stream.read();
                        this.frameParts[seq][p][k * 4 + 2] = (byte) stream.read();
                        this.frameParts[seq][p][k * 4 + 3] = (byte) stream.read();
                        if (this.frameParts[seq][p][k * 4 + 3] == 4) this.frameParts[seq][p][k * 4 + 3] = 2;
                        if (this.frameParts[seq][p][k * 4 + 1] + this.frameRects[this.frameParts[seq][p][k * 4] * 4 + 2] > this.frameOffsets[seq][p * 4 + 2]) this.frameOffsets[seq][p * 4 + 2] = (byte) (this.frameParts[seq][p][k * 4 + 1] + this.frameRects[this.frameParts[seq][p][k * 4] * 4 + 2]);
                        if (this.frameParts[seq][p][k * 4 + 2] + this.frameRects[this.frameParts[seq][p][k * 4] * 4 + 3] > this.frameOffsets[seq][p * 4 + 3]) this.frameOffsets[seq][p * 4 + 3] = (byte) (this.frameParts[seq][p][k * 4 + 2] + this.frameRects[this.frameParts[seq][p][k * 4] * 4 + 3]);
                    }
                }
                
                // turn absolute frame positions into deltas from the previous frame
                for (int p = this.frameOffsets[seq].length / 4 - 1; p > 0; --p) {
                    // The loop runs from the last frame down, so each subtraction still sees the
                    // previous frame's absolute value; positions 0, 5, 12 become 0, 5, 7.
                    this.frameOffsets[seq][p * 4] -= this.frameOffsets[seq][(p - 1) * 4];
                    this.frameOffsets[seq][p * 4 + 1] -= this.frameOffsets[seq][(p - 1) * 4 + 1];
                }
                
                // Frame 0 never moves, so restarting a sequence adds no shift.
                this.frameOffsets[seq][0] = (byte) 0;
                this.frameOffsets[seq][1] = (byte) 0;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * A valid index restarts at frame -1 so the advance below lands on frame 0, and saves the
     * current offset as the loop origin; an invalid index just advances the current sequence.
     */
    public final void setSequence(int index) {
        if (index >= 0 && index < this.frameParts.length) {
            this.sequenceIndex = index;
            this.frameIndex = -1;
            this.savedX = this.offsetX;
            this.savedY = this.offsetY;
        }
        advance();
    }
    
    public final void advance() {
        ++this.frameIndex;
        this.frameIndex %= this.frameParts[this.sequenceIndex].length;
        if (this.animating) {
            // Adding 176 (or 208) before the remainder keeps the result non-negative for small
            // negative deltas: offsetX 3 with delta -5 gives 174.
            this.offsetX = (this.offsetX + this.frameOffsets[this.sequenceIndex][this.frameIndex * 4] + 176) % 176;
            this.offsetY = (this.offsetY + this.frameOffsets[this.sequenceIndex][this.frameIndex * 4 + 1] + 208) % 208;
            // With looping on, wrapping to frame 0 puts the offset back at its saved origin, so
            // repeated cycles do not drift.
            if (this.frameIndex == 0 && this.looping) {
                this.offsetX = this.savedX;
                this.offsetY = this.savedY;
            }  
        }
    }
    
    public final boolean isLastFrame() {
        if (this.frameIndex == this.frameParts[this.sequenceIndex].length - 1) return true;
        return false;
    }
    
    /**
     * Jumps to frame 0 without moving the offset or restoring the saved origin.
     */
    public final void reset() {
        this.frameIndex = 0;
    }
    
    // flags follow the Graphics anchor bits (BOTTOM, RIGHT, HCENTER, VCENTER)
    public final void paint(Graphics graphics, int x, int y, int flags) {
        // Example: with HCENTER, a 30-wide frame drawn at x 100 starts at 85.
        if ((flags & 0x20) != 0x0) y -= this.frameOffsets[this.sequenceIndex][this.frameIndex * 4 + 3];
        if ((flags & 0x8) != 0x0) x -= this.frameOffsets[this.sequenceIndex][this.frameIndex * 4 + 2];
        if ((flags & 0x1) != 0x0) x -= this.frameOffsets[this.sequenceIndex][this.frameIndex * 4 + 2] / 2;
        if ((flags & 0x2) != 0x0) y -= this.frameOffsets[this.sequenceIndex][this.frameIndex * 4 + 3] / 2;
        for (int p = 0; p < this.frameParts[this.sequenceIndex][this.frameIndex].length / 4; ++p) {
            try {
                // Clips to the part's rectangle at its place, then draws the whole sheet shifted
                // by the rectangle's sheet position so only that rectangle shows: rectangle (40,
                // 16, 8, 8), part at (3, 2), x 100 and y 50 give clip (103, 52, 8, 8) and sheet at
                // (63, 36).
                graphics.setClip(x + this.frameParts[this.sequenceIndex][this.frameIndex][p * 4 + 1], y + this.frameParts[this.sequenceIndex][this.frameIndex][p * 4 + 2], this.frameRects[this.frameParts[this.sequenceIndex][this.frameIndex][p * 4] * 4 + 2], this.frameRects[this.frameParts[this.sequenceIndex][this.frameIndex][p * 4] * 4 + 3]);
                graphics.drawImage(this.sheet, x + this.frameParts[this.sequenceIndex][this.frameIndex][p * 4 + 1] - this.frameRects[this.frameParts[this.sequenceIndex][this.frameIndex][p * 4] * 4], y + this.frameParts[this.sequenceIndex][this.frameIndex][p * 4 + 2] - this.frameRects[this.frameParts[this.sequenceIndex][this.frameIndex][p * 4] * 4 + 1], 0);
            } catch (Exception ex) {}
        }
        // Leaves the full 240 by 320 clip set, replacing whatever clip the caller had.
        graphics.setClip(0, 0, 240, 320);
    }
}
