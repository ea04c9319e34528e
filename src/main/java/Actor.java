import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A level object (target, sprite object, the level object, areas, chain nodes...), loaded from
// one level record. Header values 0-6 are getAttr, the rest of the record getParam.
public final class Actor {
    // class-level flags; flag 16 keeps the code lock and the overlay open
    public static int globalFlags;

    public short[] values;
    public short[] params;
    // position in GameCanvas.levelObjects of its level
    public short slot;
    public short kind;
    // kind 3: index into GameCanvas.activeSprites once the level's sprites are built; the level
    // object: its tile map id
    public short spriteIndex;
    // targets: index in GameCanvas.targets of the target whose id is param 11, else -1
    public short linkedIndex = -1;
    // bit 0: image holds the captured area (scaled to the linked target's size)
    public int flags;
    public Image image;
    public boolean alternate;
    // frame of the animation in value 5, and the ticks spent on it
    public int animFrame;
    private int animTicks;

    /**
     * Returns the first object in the active level whose id (value 1) matches, or null; empty
     * slots are skipped.
     */
    public static Actor find(int id) {
        Actor[] list = GameCanvas.levelObjects[GameCanvas.activeLevel];
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].values[1] == id) {
                return list[i];
            }
        }
        return null;
    }

    // next sprite object after prev (the first if prev is null) drawn on layer group
    public static Actor find(Actor prev, int group) {
        Actor[] list = GameCanvas.levelObjects[GameCanvas.activeLevel];
        // Resumes after prev's slot, so feeding each result back in visits every sprite object of
        // the group once, in slot order; this relies on slot being the object's index in
        // levelObjects.
        for (int i = prev == null ? 0 : prev.slot + 1; i < list.length; i++) {
            if (list[i] != null && list[i].kind == 3 && list[i].params[4] == group) {
                return list[i];
            }
        }
        return null;
    }

    // index in the level's target list of the object with that id, or -1
    public static int slotOf(int id) {
        Actor[] list = GameCanvas.targets[GameCanvas.activeLevel];
        for (int i = 0; i < list.length; i++) {
            // Read without a null check: every entry of the level's target list must be set.
            if (list[i].values[1] == id) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasFlag(int mask) {
        return (globalFlags & mask) != 0;
    }

    public static void reset() {
        globalFlags = 0;
    }

    public void init(int paramCount) {
        values = new short[7];
        params = new short[paramCount];
    }

    /**
     * Reads the record at offset: a length byte n (read signed, so n < 128), then n 16-bit values,
     * each high byte first; the next record starts at offset + 1 + 2n. Values 0-6 are the header: 0 type id (record typeId of
     * GameCanvas.offsetTable/entryTable), 1 object id, 2 x, 3 y, 4 draw mask, 5 animation (the
     * level object: its tile sheet id; targets: -1, no marker), 6 state (0 hidden, bit 2
     * selectable; the saved byte).
     * Values 7 to n-1 are params 0 to n-8; targets need at least 12 (param 11: linked id, -1 none).
     * The type's entryTable record gives the image id (the level object: tile map id), kind and
     * flip flags. Called by loadObjects with GameCanvas.dragStartY at the object's slot.
     */
    public void load(byte[] data, int offset) {
        int n = data[offset++];
        values = new short[7];
        // n must be at least 7, or the params array gets a negative size and this throws.
        params = new short[n - 7];
        for (int i = 0; i < n; i++, offset += 2) {
            // Example: bytes 0x01 0x2C give 300, and bytes 0xFF 0xFE give -2.
            short v = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
            if (i < 7) {
                values[i] = v;
            } else {
                params[i - 7] = v;
            }
        }
        slot = (short) GameCanvas.dragStartY;
        // typeValue reads values[0], so the header must be filled in before this line.
        kind = (short) typeValue(2);
        spriteIndex = (short) typeValue(0);
        // A reused Actor keeps no link or animation from the record it held before.
        linkedIndex = -1;
        animFrame = animTicks = 0;
        if (isTarget()) {
            // targets load in one pass, already stored in targets: link this one and the
            // earlier ones both ways
            Actor[] list = GameCanvas.targets[GameCanvas.activeLevel];
            int k = 0;
            // This object must already be in the list, or the loop runs past its end and throws.
            while (list[k] != this) {
                k++;
            }
            // Later targets set their own link, and this one's, when they load, so after the pass
            // every pair is linked both ways; if two earlier targets share an id, the later one
            // wins.
            for (int i = 0; i < k; i++) {
                if (list[i].params[11] == values[1]) {
                    list[i].linkedIndex = (short) k;
                }
                if (params[11] == list[i].values[1]) {
                    linkedIndex = (short) i;
                }
            }
        }
    }

    // one byte per object in the save buffer: the state
    public int save(int pos) {
        // Only the low 8 bits of the state are kept, and the byte is read back sign-extended: a
        // state of 200 comes back as -56.
        GameCanvas.saveBuffer[pos] = (byte) values[6];
        return pos + 1;
    }

    // 66 marks a byte never written
    public int load(int pos) {
        // A state that is exactly 66 cannot be told apart from an unwritten byte, so it is never
        // restored.
        if (GameCanvas.saveBuffer[pos] != 66) {
            values[6] = GameCanvas.saveBuffer[pos];
        }
        return pos + 1;
    }

    public short getAttr(int i) {
        return values[i];
    }

    public void setAttr(int i, int v) {
        values[i] = (short) v;
    }

    public short getParam(int i) {
        return params[i];
    }

    public void setParam(int i, int v) {
        params[i] = (short) v;
    }

    // value k of the type's entryTable record
    private int typeValue(int k) {
        // offsetTable maps a type id to the start of that type's record in entryTable.
        return GameCanvas.entryTable[GameCanvas.offsetTable[values[0]] + k];
    }

    public boolean hasImage() {
        // Reads the type's image id, not spriteIndex, which for kind 3 is replaced by an
        // activeSprites index.
        return kind == 3 && typeValue(0) != 0;
    }

    // targets: params 3 and 4 are width and height
    public boolean isTarget() {
        return kind == 1 || kind == 2;
    }

    public boolean isVisible() {
        return values[6] != 0;
    }

    public void setLinked(int index) {
        linkedIndex = (short) index;
    }

    // world x at the left edge of the screen
    public int getViewLeft() {
        // Example: cameraCenterX 300, viewWidth 240 and viewX 0 give 180.
        return GameCanvas.cameraCenterX - (GameCanvas.viewWidth >> 1) - GameCanvas.viewX;
    }

    // frames in the animation of value 5
    public int getLength() {
        return GameCanvas.activeSprites[spriteIndex].getFrameCount(values[5]);
    }

    // restarts the animation after value 5 or its play mode (param 5) changed
    public void refresh() {
        animFrame = animTicks = 0;
    }

    // Draws at the object's screen position, dy pixels lower. Sprite objects step their animation:
    // play mode 2 loops, the others stop on the last frame.
    public void draw(Graphics g, int dy) {
        if (!isVisible()) {
            return;
        }
        // a captured image shows at its linked target's place
        Actor at = (flags & 1) != 0 ? GameCanvas.targets[GameCanvas.activeLevel][linkedIndex] : this;
        int x = at.values[2] - getViewLeft();
        // This is the same transform as x: world minus camera centre, plus half the view, plus the
        // view's offset.
        int y = at.values[3] - GameCanvas.cameraCenterY + (GameCanvas.viewHeight >> 1) + GameCanvas.viewY + dy;
        if (hasImage()) {
            Sprite sprite = GameCanvas.activeSprites[spriteIndex];
            int last = getLength() - 1;
            // Clamped so that an animation changed in value 5 without refresh never reads past its
            // frames.
            if (animFrame > last) {
                animFrame = last;
            }
            // param 3 is the object's palette (a card's face); the sprite is shared, so it is
            // swapped in for this draw only, as drawAnimLayer does for its slots
            int shared = sprite.palette;
            sprite.palette = params[3];
            sprite.paintFrame(g, values[5], animFrame, x, y, typeValue(3), 0, 0);
            sprite.palette = shared;
            // Ticks count draws, so a hidden object's animation stands still, and a duration of 0
            // or 1 advances on every draw.
            if (++animTicks >= sprite.getFrameDuration(values[5], animFrame)) {
                animTicks = 0;
                // Example: with last 3, the frames run 0, 1, 2, 3, then back to 0 in mode 2; in
                // any other mode they stay on 3.
                animFrame = animFrame < last ? animFrame + 1 : params[5] == 2 ? 0 : last;
            }
        } else if ((flags & 1) != 0) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
