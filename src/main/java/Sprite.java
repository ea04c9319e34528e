import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pictures of one archive entry: PNG sheets (one per palette, or one for all), frames cut from
 * them, animations made of frames, and the bitmap font whose glyphs are frames.
 */
public class Sprite {

    // Range of the text that the next parseText(text, true) or drawText covers; -1 means all.
    public static int clipStart = -1;
    public static int clipEnd = -1;
    // Width parseText measured last.
    public static int lineWidth;

    // Flip flags (bit 0 mirrors x, bit 1 mirrors y) as MIDP transforms.
    private static final int[] TRANS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };
    /**
     * Shared by all sprites: place fills it and drawTile reads it straight away, so drawing must
     * stay on one thread.
     */
    private static final int[] box = new int[4];

    // Number of palettes, and the one to draw with.
    public int paletteCount;
    public int palette;
    // The entry's bytes, which hold the PNG sheets; dropped once the sheets are built.
    public byte[] sheetData;
    private Image[] sheets;
    // Offset in sheetData and length of each PNG.
    private int[] sheetAt;
    // Per frame: place in the sheet, size, and offset of its top-left from the draw point.
    private short[] frameX, frameY, widths, offX, offY;
    // A font's frame 0 (the space) gives the glyph height.
    public short[] heights;
    // 5 bytes per animation frame (see load); animation a starts at record animStart[a].
    public byte[] frameData;
    public int[] animStart;
    // Font: glyph frame per character code, gap between lines, extra advance per character.
    public byte[] charMap;
    public int lineSpacing;
    public int letterSpacing;
    // Set on the level's object sprites (GameCanvas.activeSprites); nothing reads them.
    public boolean enabled, locked;

    /**
     * Entry layout, big-endian, from offset:
     *   u8 palette count (at least 1), u8 sheet count S (palette p uses sheet p % S),
     *   S x { s32 length, PNG bytes },
     *   u16 frame count, per frame 6 x s16: sheet x, sheet y, width, height, offset x, offset y
     *   (of the frame's top-left from the draw point),
     *   u16 animation count, per animation u8 its frame count,
     *   per animation frame, animations in order, 5 bytes: u8 frame, u8 duration in ticks,
     *   s8 dx, s8 dy (added to the draw point), u8 flags (bit 0 mirror x, bit 1 mirror y,
     *   0x10 event A, 0x20 event B).
     * In a font, frame c - 32 is the glyph of character c (charMap) and frame 0, the space, sets
     * the glyph height. Texts break lines with CR; LF is the soft break wrapText writes.
     */
    public void load(byte[] data, int offset) {
        sheetData = data;
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            paletteCount = in.readUnsignedByte();
            int n = in.readUnsignedByte();
            sheets = new Image[n];
            // Pairs of {offset in data, length} per sheet.
            sheetAt = new int[n * 2];
            for (int i = 0; i < n * 2; i += 2) {
                sheetAt[i + 1] = in.readInt();
                // The stream ends at data.length, so this is the absolute offset of the PNG:
                // length 1000 with 900 bytes left gives 100.
                sheetAt[i] = data.length - in.available();
                in.skipBytes(sheetAt[i + 1]);
            }
            n = in.readUnsignedShort();
            frameX = new short[n];
            frameY = new short[n];
            widths = new short[n];
            heights = new short[n];
            offX = new short[n];
            offY = new short[n];
            for (int i = 0; i < n; i++) {
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                widths[i] = in.readShort();
                heights[i] = in.readShort();
                offX[i] = in.readShort();
                offY[i] = in.readShort();
            }
            n = in.readUnsignedShort();
            // Running sums with one extra entry, so getFrameCount can read animStart[anim + 1].
            // Counts 3 and 2 give {0, 3, 5}.
            animStart = new int[n + 1];
            for (int i = 0; i < n; i++) {
                animStart[i + 1] = animStart[i] + in.readUnsignedByte();
            }
            frameData = new byte[animStart[n] * 5];
            in.readFully(frameData);
        } catch (IOException e) {
        }
    }

    /**
     * Builds the image of the sheet palette paletteIndex uses, once. The callers pass 0, -1, -1 after it;
     * those select nothing here.
     */
    public void buildSheet(int paletteIndex, int a, int b, int c) {
        // Palette p uses sheet p % S; with S = 1, every palette shares a single sheet.
        paletteIndex %= sheets.length;
        if (sheets[paletteIndex] == null) {
            // release drops both arrays, so no sheet can be built or drawn after it until load
            // runs again.
            sheets[paletteIndex] = Image.createImage(sheetData, sheetAt[paletteIndex * 2], sheetAt[paletteIndex * 2 + 1]);
        }
    }

    public void release() {
        sheets = null;
        sheetData = null;
    }

    // Draws frame tile with its top-left at x,y, flipped in place.
    public void drawTile(Graphics g, int tile, int x, int y, int flags) {
        buildSheet(palette, 0, -1, -1);
        g.drawRegion(sheets[palette % sheets.length], frameX[tile], frameY[tile], widths[tile],
                heights[tile], TRANS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a frame at the point x+hx, y+hy, mirrored about it by flags.
    public void paint(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        place(box, frame, x + hx, y + hy, flags);
        drawTile(g, frame, box[0], box[1], flags);
    }

    // Draws frame aframe of animation anim: the record's frame, moved by its dx,dy and also
    // flipped by its flags.
    public void paintFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx,
            int hy) {
        int record = (animStart[anim] + aframe) * 5;
        // & binds before ^, so only the record's flip bits are toggled into flags; the event bits
        // 0x10 and 0x20 never reach paint. An object mirrored in x drawing a mirrored record comes
        // out unmirrored.
        paint(g, frameData[record] & 0xFF, x + shift(record + 2, flags & 1), y + shift(record + 3, flags & 2),
                flags ^ frameData[record + 4] & 3, hx, hy);
    }

    // Corners {left, top, right, bottom} of a frame as paint draws it, in 8.8 fixed point.
    public void getAnimationBounds(int[] out, int frame, int x, int y, int flags, int hx, int hy) {
        place(out, frame, x + hx, y + hy, flags);
        for (int i = 0; i < 4; i++) {
            // Example: a right edge at 50 becomes 12800.
            out[i] <<= 8;
        }
    }

    // The same for an animation frame as paintFrame draws it.
    public void getFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags, int hx,
            int hy) {
        int record = (animStart[anim] + aframe) * 5;
        getAnimationBounds(out, frameData[record] & 0xFF, x + shift(record + 2, flags & 1),
                y + shift(record + 3, flags & 2), flags ^ frameData[record + 4] & 3, hx, hy);
    }

    public int getFrameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    public int getFrameDuration(int anim, int aframe) {
        return frameData[(animStart[anim] + aframe) * 5 + 1] & 0xFF;
    }

    private void place(int[] out, int frame, int x, int y, int flags) {
        // Example: point 100, offX 4, width 10: unmirrored the frame spans 104 to 114; mirrored it
        // spans 86 to 96, the same distance on the other side of the point.
        out[0] = (flags & 1) != 0 ? x - offX[frame] - widths[frame] : x + offX[frame];
        out[1] = (flags & 2) != 0 ? y - offY[frame] - heights[frame] : y + offY[frame];
        out[2] = out[0] + widths[frame];
        out[3] = out[1] + heights[frame];
    }

    // The record's dx or dy at i, negated when mirrored.
    private int shift(int i, int mirrored) {
        // The byte is read signed: 0xFE gives -2, or 2 when mirrored.
        return mirrored != 0 ? -frameData[i] : frameData[i];
    }

    /**
     * Runs the control byte after a '^': '1'/'0' turn the pressed palette on/off, '3'/'2' the
     * special one. Running it again changes nothing, so callers may replay a text's controls.
     */
    public void runControl(byte code) {
        // '0' to '3' are 0x30 to 0x33: bit 1 selects the style and bit 0 turns it on or off.
        if ((code & 2) != 0) {
            GameCanvas.setSpecialStyle(this, (code & 1) != 0);
        } else {
            GameCanvas.setPressedStyle(this, (code & 1) != 0);
        }
    }

    // Measures text[clipStart..clipEnd) when clip is set, else all of it, into lineWidth. Its
    // controls are run.
    public void parseText(byte[] text, boolean clip) {
        // Here clipEnd is exclusive, whereas measureText takes an inclusive end.
        lineWidth = clip ? scan(null, text, clipStart, clipEnd, 0, 0)
                : scan(null, text, 0, text.length, 0, 0);
    }

    // Width of text[start..end], or of all of it when start is -1. The flags are always false.
    public int measureText(byte[] text, int start, int end, boolean a, boolean b) {
        // end is inclusive: start 2 and end 4 measure three bytes.
        return start < 0 ? width(text, 0, text.length) : width(text, start, end + 1);
    }

    public int measureWidth(byte[] text, int start, int end) {
        return measureText(text, start, end, false, false);
    }

    // Draws text[clipStart..clipEnd) (an end of -1 is the text's own) as one line at the MIDP
    // anchor; BOTTOM and VCENTER use the glyph height.
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int i = clipStart < 0 ? 0 : clipStart;
        int end = clipEnd < 0 ? text.length : clipEnd;
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            // width restores palette and spacing, so the draw below starts from the same style the
            // measuring did.
            int w = width(text, i, end);
            x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[0];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= heights[0] >> 1;
        }
        scan(g, text, i, end, x, y);
    }

    /**
     * Wraps text in place to maxWidth: the space before a word that would overflow becomes LF,
     * after the LFs of an earlier wrap have become spaces again. CR is a hard break. Returns the
     * line count.
     */
    public int wrapText(byte[] text, int maxWidth) {
        int savedPalette = palette, savedOffset = letterSpacing;
        int lines = 1, w = 0, space = -1, afterSpace = 0;
        for (int i = 0; i < text.length; i++) {
            int c = text[i] & 0xFF;
            if (c == 10) {
                // LFs from an earlier wrap turn back into spaces first, so a wrap to a new width
                // starts fresh.
                text[i] = 32;
                c = 32;
            }
            if (c == 13) {
                lines++;
                w = 0;
                space = -1;
            } else if (c == '^') {
                // A '^' must be followed by its control byte; as the last byte, it reads past the
                // end.
                runControl(text[++i]);
            } else {
                w += widths[charMap[c] & 0xFF] + letterSpacing;
                if (c == 32) {
                    space = i;
                    afterSpace = w;
                } else if (w - letterSpacing > maxWidth && space >= 0) {
                    text[space] = 10;
                    lines++;
                    // What is left is the width of the word carried to the new line: w 70 and
                    // afterSpace 40 give 30.
                    w -= afterSpace;
                    space = -1;
                }
            }
        }
        // The controls run while wrapping changed the style; it is put back here.
        palette = savedPalette;
        letterSpacing = savedOffset;
        return lines;
    }

    // Width of text[start..end), leaving the palette and spacing as they were.
    private int width(byte[] text, int start, int end) {
        int savedPalette = palette, savedOffset = letterSpacing;
        int w = scan(null, text, start, end, 0, 0);
        palette = savedPalette;
        letterSpacing = savedOffset;
        return w;
    }

    // Runs text[i..end) and its controls, drawing the glyphs at x,y when g is set. Returns the
    // width without the spacing after the last glyph.
    private int scan(Graphics g, byte[] text, int i, int end, int x, int y) {
        int w = 0, gap = 0;
        for (; i < end; i++) {
            int c = text[i] & 0xFF;
            if (c == '^') {
                runControl(text[++i]);
            } else {
                c = charMap[c] & 0xFF;
                if (g != null) {
                    paint(g, c, x + w, y, 0, 0, 0);
                }
                // gap holds the last spacing added, so the return drops it; empty text gives 0.
                w += widths[c] + (gap = letterSpacing);
            }
        }
        return w - gap;
    }
}
