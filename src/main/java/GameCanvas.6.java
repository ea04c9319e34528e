import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Graphics gg;
    public static int frameDelta = 0;
    public static int sceneIndex;
    public static int[] flags;
    public static byte[][][] tileData;
    public static Sprite[] panels = new Sprite[2];
    public static int cursorX3;
    public static int cursorY3;
    public static boolean needsRedraw;
    public static byte currentLevel2;
    public static int clipX;
    public static int clipY2;
    public static int clipWidth;
    public static int mapIndex;
    public static boolean restartPending;
    public static String[] labels = new String[16];
    public static boolean[] flagSet = new boolean[16];
    public static Graphics bufferGraphics;
    public static int applyLayers;
    public static int boardY;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static short[][][] mapLayers;
    public static int[] columnCounts;
    public static int[] levelHeights;
    public static int[] heightTable;
    public static int cameraOffsetX;
    public static int scrollX2;
    public static int scrollY;
    public static Graphics backBuffer;
    public static int bonus;
    public static Sprite activePanel;
    public static Sprite[] actors2;
    public static int clipTop;
    public static int layoutCount;
    public static int hudX;
    public static int colWidth;
    public static int clipRight;
    public static int gridTop;
    public static int itemCount;
    public static int hoverIndex;
    public static int bankIndex;
    public static int cameraX;
    public static int cameraY;
    public static short[] dpad;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipY;
    public static int clipH;
    public static int focusX;
    public static int focusY;
    public static int pendingSlot;
    public static int keyCode;
    public static int blinkFrame;
    public static int blinkNext;
    public static int blinkTimer;
    public static int blinkDuration;
    public static int blinkCount = 1;
    public static int actionCount;
    public static int comboCount;
    public static int cursorX;
    public static boolean hasMusic;
    public static int[] particleFrames;
    public static int[] particleParams;
    public static int textStart;
    public static int textEnd;
    public static int counterValue;
    public static int activeWeapon;
    public static int counterState;
    public static int animTick2;
    public static int counterRate;
    public static int bestScore;
    public static int currentLevel;
    public static int activeSlot;
    public static int dirtyMask;
    public static int bonus2;
    public static Sprite[] buttons;
    public static int[] commandList;
    public static short eventDepth;
    public static int[] dirtyFlags;
    public static int dragOffset;
    public static int encounterRate;
    public static boolean autoTarget;
    public static int filterType;
    public static int overlayMode;
    public static boolean fastForward;
    public static short[] barValuesA;
    public static short[] barValuesB;
    public static short[] cellData;
    public static short[][] itemTable;
    public static short[] animTable3;
    public static short[] entityParams;
    public static Actor[][] activeCells;
    public static byte currentLevel3 = 0;
    public static short flagBits2;
    public static boolean soundOn;
    public static boolean fromSettings;
    public static short[] partyData;
    public static short[] loadBuffer;
    public static int bufferIndex;
    public static boolean mapDirty;
    public static int[] lineBreakBuffer = new int[200];
    
    /**
     * Every flag is one-shot and is cleared after handling, even when its condition fails.
     */
    private static void processPendingFlags() {
        if (flagSet[10]) {
            if (activeSlot == 1) {
                for (int i = 0; i < animTable3.length / 8; ++i) {
                    animTable3[i * 8 + 0] = 2;
                }
                for (int i = 0; i < activeCells[currentLevel3].length; ++i) {
                    Actor actor;
                    setItemState((actor = activeCells[currentLevel3][i]).itemId, 6, actor.get(1));
                }
                refreshSelection();
            }
            flagSet[10] = false;
        }
        if (flagSet[11]) {
            if (soundOn) {
                flagBits2 |= 256;
            }
            flagSet[11] = false;
        }
        if (flagSet[12]) {
            for (int i = 0; i < entityParams.length / 6; ++i) {
                final int offset;
                setLowByte(offset = i * 6, 1);
            }
            buildVisibleList();
            flagSet[12] = false;
            saveSection(7);
        }
        if (flagSet[15]) {
            restartPending = true;
            flagSet[15] = false;
        }
        if (flagSet[13]) {
            if (activeSlot == 7 || activeSlot == 8) {
                flushPending(true, 520);
            }
            flagSet[13] = false;
        }
        if (flagSet[6]) {
            for (int cell = 2; cell < cellData.length / 12; ++cell) {
                final int offset = cell * 12;
                final short value = cellData[offset + 0];
                // Only cells 4 to 65 whose low byte has neither bit 4 nor bit 2 change. A high
                // byte of 0x04 is kept with the low byte set to 4. Any other cell becomes 516,
                // which is high byte 2 and low byte 4.
                if (cell > 3 && cell < 66 && (0xFF & value & 4) != 4 && (0xFF & value & 2) != 2) {
                    if ((0xFF00 & value) != 1024) {
                        cellData[offset + 0] = 516;
                    }
                    else {
                        cellData[offset + 0] = (short)(0x4 | (0xFF00 & value));
                    }
                }
            }
            flagSet[6] = false;
            saveSection(8);
            saveSection(9);
        }
        if (flagSet[7]) {
            for (int cell = 2; cell < cellData.length / 12; ++cell) {
                final int offset = cell * 12;
                if (cell > 66 && cell < 70) {
                    cellData[offset + 0] = 4;
                }
            }
            mapDirty = true;
            flagSet[7] = false;
            saveSection(8);
            saveSection(9);
        }
        if (flagSet[8]) {
            for (int cell = 0; cell < cellData.length / 12; ++cell) {
                final int item;
                // The item index is the sign-extended high byte of word 1, and -1 means no item.
                if ((item = cellData[cell * 12 + 1] >> 8) != -1) {
                    for (short entry = 6; entry < itemTable[item].length / 2; ++entry) {
                        final int pos;
                        // From entry 6 on, only the low byte is replaced with 1. The high byte is
                        // kept.
                        itemTable[item][(pos = entry * 2) + 0] &= 0xFFFFFF00;
                        itemTable[item][pos + 0] |= 0x1;
                    }
                }
            }
            flagSet[8] = false;
            saveSection(8);
            saveSection(9);
        }
        if (flagSet[14]) {
            // Copies 14 shorts from partyData offset 140 into slot bufferIndex of loadBuffer.
            System.arraycopy(partyData, 140, loadBuffer, bufferIndex * 14, 14);
            pushState(11);
            flagSet[14] = false;
        }
    }
    
    /**
     * frame -1 sets up every frame. Without keepImage the image is dropped once the frames are set
     * up. When initFrames is false, both flags are ignored.
     */
    private static Sprite createSprite(final int entry, final int frame, final boolean initFrames, final boolean keepImage) {
        final Sprite sprite = new Sprite();
        sprite.load(readEntry(entry), 0);
        if (initFrames) {
            if (frame == -1) {
                for (int i = 0; i < sprite.frameCount; ++i) {
                    sprite.setFrame(i, 0, -1, -1);
                }
            }
            else {
                sprite.setFrame(frame, 0, -1, -1);
            }
            if (!keepImage) {
                sprite.image = null;
            }
        }
        return sprite;
    }
    
    public static void setSpriteFrame(final Sprite sprite, final int value) {
        if (sprite != null) {
            final int frame;
            // The frame is value / 4, clamped to the last frame. For example, 9 gives frame 2.
            if ((frame = value >> 2) < sprite.frameCount) {
                sprite.frameIndex = frame;
            }
            else {
                sprite.frameIndex = sprite.frameCount - 1;
            }
            updateBarValue(sprite, value);
        }
    }
    
    private static void updateBarValue(final Sprite sprite, final int value) {
        if (sprite != null) {
            int frameIndex;
            if ((frameIndex = value >> 2) >= sprite.frameCount) {
                frameIndex = sprite.frameCount - 1;
            }
            // Only panels[0] and panels[1] have offset tables. Any other sprite keeps its xOffset.
            if (sprite == panels[0]) {
                sprite.xOffset = barValuesA[frameIndex];
            }
            else {
                if (sprite != panels[1]) {
                    return;
                }
                sprite.xOffset = barValuesB[frameIndex];
            }
        }
    }
    
    private static void applyEvent(final int event, final int mask) {
        dirtyMask |= mask;
        ++eventDepth;
        final int index;
        // Events are numbered from 1. 0 or below only sets and then clears the mask. The top bit
        // of the flags word is masked off before use.
        if ((index = event - 1) >= 0) {
            if (commandList[index] != -1) {
                dirtyFlags[commandList[index]] |= 0x1;
            }
            runCommand(flags[index] & Integer.MAX_VALUE, index, 3);
        }
        --eventDepth;
        // The mask is cleared on every exit, including from nested calls.
        GameCanvas.dirtyMask = 0;
    }
    
    private static void drawCursor() {
        // Does nothing when clipH is 0 or less.
        if (clipH > 0) {
            setClipRect(backBuffer, 1);
            paintObjects(0);
        }
    }
    
    private static void updateEntities() {
        final int length = activeCells[GameCanvas.currentLevel3].length;
        Random random = null;
        int phase = 0;
        for (int i = 0; i < length; ++i) {
            final int index = i;
            // Filter 0 also accepts kind 14. In get(5), -1 means no marker and a positive value is
            // the marker slot plus one.
            if ((activeCells[GameCanvas.currentLevel3][index].get(6) & 0x2) != 0x0 && (GameCanvas.filterType != 0 ? GameCanvas.activeCells[GameCanvas.currentLevel3][index].getValue(5) == GameCanvas.filterType : GameCanvas.activeCells[GameCanvas.currentLevel3][index].getValue(5) == GameCanvas.filterType || GameCanvas.activeCells[GameCanvas.currentLevel3][index].getValue(5) == 14)) {
                if (autoTarget) {
                    if (activeCells[GameCanvas.currentLevel3][index].get(5) == -1) {
                        // The generator is created only once a marker is actually needed.
                        if (random == null) {
                            random = new Random(System.currentTimeMillis());
                        }
                        final Sprite sprite;
                        activeCells[GameCanvas.currentLevel3][index].set(5, addSpriteFull(sprite = buttons[11], 0, activeCells[GameCanvas.currentLevel3][index].get(2) + activeCells[GameCanvas.currentLevel3][index].getValue(3) / 2 - activeCells[GameCanvas.currentLevel3][index].getPivot(), activeCells[GameCanvas.currentLevel3][index].get(3) + activeCells[GameCanvas.currentLevel3][index].getValue(4) / 2 - GameCanvas.originY + (GameCanvas.viewHeight >> 1) + GameCanvas.offsetY, 2, 0, 2, false, false, -1, -1, 0, 0) + 1);
                        setSlotAnim((short)(activeCells[GameCanvas.currentLevel3][index].get(5) - 1), 2, phase);
                        // stagger the start frame of the next marker by a random step
                        final int nextInt = random.nextInt();
                        final int divisor = ((nextInt < 0) ? -nextInt : nextInt) % 3 + 1;
                        final int frames = sprite.getValue(2);
                        // The divisor is 1 to 3. With 12 frames and a divisor of 3, the phase
                        // moves by 4.
                        phase = (phase + (frames / divisor + frames)) % frames;
                    }
                    else if (activeCells[GameCanvas.currentLevel3][index].get(5) > 0) {
                        setSlotPosition((short)(activeCells[GameCanvas.currentLevel3][index].get(5) - 1), activeCells[GameCanvas.currentLevel3][index].get(2) + activeCells[GameCanvas.currentLevel3][index].getValue(3) / 2 - activeCells[GameCanvas.currentLevel3][index].getPivot(), activeCells[GameCanvas.currentLevel3][index].get(3) + activeCells[GameCanvas.currentLevel3][index].getValue(4) / 2 - GameCanvas.originY + (GameCanvas.viewHeight >> 1) + GameCanvas.offsetY);
                    }
                }
                else if (activeCells[GameCanvas.currentLevel3][index].get(5) > 0) {
                    // Removes the marker and marks the entity as having none.
                    showSlot((short)(activeCells[GameCanvas.currentLevel3][index].get(5) - 1));
                    hideSlot((short)(activeCells[GameCanvas.currentLevel3][index].get(5) - 1));
                    activeCells[GameCanvas.currentLevel3][index].set(5, -1);
                }
            }
        }
    }
    
    /**
     * Works out the tile at the top left of the view and compares it with the previous one in
     * scrollX2 and scrollY. fromX..toX and fromY..toY become the columns and rows that came into
     * view.
     */
    public static void renderMap(final boolean incremental) {
        final int x = (GameCanvas.originX + GameCanvas.focusX - (GameCanvas.viewWidth >> 1)) / tileWidths[GameCanvas.currentLevel3];
        final int y = (GameCanvas.originY + GameCanvas.focusY - (GameCanvas.viewHeight >> 1)) / tileHeights[GameCanvas.currentLevel3];
        final int x2 = x;
        final int y2 = y;
        final int spanX = GameCanvas.applyLayers / tileWidths[GameCanvas.currentLevel3];
        final int spanY = GameCanvas.boardY / tileHeights[GameCanvas.currentLevel3];
        int fromX = x2;
        int toX = x2;
        int fromY = y2;
        int toY = y2;
        if (GameCanvas.scrollX2 < x2) {
            // A jump bigger than one screen is cut to a single screen of tiles. With spanX 10,
            // moving from column 0 to 25 gives fromX 10 and toX 35, which is cut back to 25..35.
            if ((fromX = GameCanvas.scrollX2 + spanX) < (toX = x2 + spanX) - spanX) {
                fromX = toX - spanX;
            }
            // heightTable is the column limit here and levelHeights the row limit, so new ranges
            // never leave the map.
            if (toX > heightTable[GameCanvas.currentLevel3]) {
                toX = heightTable[GameCanvas.currentLevel3];
            }
        }
        else if (x2 < GameCanvas.scrollX2) {
            if ((toX = GameCanvas.scrollX2) > (fromX = x2) + spanX) {
                toX = fromX + spanX;
            }
            if (fromX < 0) {
                fromX = 0;
            }
        }
        if (GameCanvas.scrollY < y2) {
            if ((fromY = GameCanvas.scrollY + spanY) < (toY = y2 + spanY) - spanY) {
                fromY = toY - spanY;
            }
            if (toY > levelHeights[GameCanvas.currentLevel3]) {
                toY = levelHeights[GameCanvas.currentLevel3];
            }
        }
        else if (y2 < GameCanvas.scrollY) {
            if ((toY = GameCanvas.scrollY) > (fromY = y2) + spanY) {
                toY = fromY + spanY;
            }
            if (fromY < 0) {
                fromY = 0;
            }
        }
        // The scroll position is stored before drawing, so a second call with the same camera
        // finds nothing new to draw.
        GameCanvas.scrollX2 = x2;
        GameCanvas.scrollY = y2;
        if (incremental) {
            // redraw only the columns and rows that scrolled into view
            if (fromX < toX) {
                int rowEnd = fromY;
                if (fromY > levelHeights[GameCanvas.currentLevel3]) {
                    rowEnd = levelHeights[GameCanvas.currentLevel3];
                }
                int rowStart = y2;
                if (y2 < 0) {
                    rowStart = 0;
                }
                for (int row = rowStart; row < rowEnd; ++row) {
                    drawRowRange(fromX, toX, row);
                }
            }
            if (fromY < toY) {
                int colEnd;
                if ((colEnd = x2 + spanX) > heightTable[GameCanvas.currentLevel3]) {
                    colEnd = heightTable[GameCanvas.currentLevel3];
                }
                for (int row = fromY; row < toY; ++row) {
                    drawRowRange(x2, colEnd, row);
                }
            }
            if (fromX < toX) {
                int rowEnd;
                if ((rowEnd = y2 + spanY) > levelHeights[GameCanvas.currentLevel3]) {
                    rowEnd = levelHeights[GameCanvas.currentLevel3];
                }
                int rowStart = toY;
                if (toY < 0) {
                    rowStart = 0;
                }
                for (int row = rowStart; row < rowEnd; ++row) {
                    drawRowRange(fromX, toX, row);
                }
            }
        }
        else {
            // Negative pixel offset of the first tile inside its cell. It keeps the drawing
            // aligned when the origin is not a multiple of the tile size.
            int drawX = -((GameCanvas.originX - (GameCanvas.viewWidth >> 1)) % tileWidths[GameCanvas.currentLevel3]);
            final int startY = -((GameCanvas.originY - (GameCanvas.viewHeight >> 1)) % tileHeights[GameCanvas.currentLevel3]);
            for (int col = fromX; col < toX; ++col) {
                int drawY = startY;
                for (int row = fromY; row < toY; ++row) {
                    final short tile = mapLayers[GameCanvas.currentLevel3][row][col];
                    drawTile(tile, drawX, drawY);
                    drawY += tileHeights[GameCanvas.currentLevel3];
                }
                drawX += tileWidths[GameCanvas.currentLevel3];
            }
        }
    }
    
    private static void updateTimers() {
        updateShake();
        updateBlink();
        updateParticles();
        if (!fromSettings) {
            // Grows by 6 per tick and wraps to 0 above 1,000,000. It stays put while fromSettings
            // is set.
            dragOffset += 6;
            if (dragOffset > 1000000) {
                dragOffset = 0;
            }
        }
    }
    
    /**
     * Index 3 and 4 store the change from the current size to the target, so the box animates from
     * wherever it is now. Colour and position apply at once, and the step counter restarts at 0.
     */
    private static void setParticle(final int slot, final int stepsX, final int stepsY, final int x, final int y, final int width, final int height, final int color, final int option) {
        final int offset = slot * 6;
        particleParams[offset + 0] = stepsX;
        particleParams[offset + 1] = stepsY;
        particleParams[offset + 2] = 0;
        particleParams[offset + 3] = width - particleFrames[offset + 3];
        particleParams[offset + 4] = height - particleFrames[offset + 4];
        particleParams[offset + 5] = option;
        particleFrames[offset + 0] = color;
        particleFrames[offset + 1] = x;
        particleFrames[offset + 2] = y;
    }
    
    /**
     * Advances the two size transitions, six ints per slot. Index 2 is the step counter, 3 and 4
     * hold the total width and height change, and 666 in index 3 marks a finished slot that is
     * skipped from then on.
     */
    private static void updateParticles() {
        // 666 marks a finished transition
        for (int i = 0, slot = 0; i < 12; i += 6, ++slot) {
            if (particleParams[i + 3] != 666) {
                final int step = particleParams[i + 2];
                final int stepsX = particleParams[i + 0];
                final int stepsY = particleParams[i + 1];
                if (step < stepsX) {
                    // The total change is split evenly over the steps, and the remainder is added
                    // on the last step so the sum is exact. For example, a change of 10 over 3
                    // steps adds 3, 3 and then 3+1. Zero steps never reach the division because
                    // step < 0 is false.
                    particleFrames[i + 3] += particleParams[i + 3] / stepsX;
                    if (step + 1 == stepsX) {
                        particleFrames[i + 3] += particleParams[i + 3] % stepsX;
                    }
                }
                if (step < stepsY) {
                    particleFrames[i + 4] += particleParams[i + 4] / stepsY;
                    if (step + 1 == stepsY) {
                        particleFrames[i + 4] += particleParams[i + 4] % stepsY;
                    }
                    // A shrinking height sets dirty flags 10 and 11 while it runs.
                    if (particleParams[i + 4] < 0) {
                        dirtyFlags[11] |= 1;
                        dirtyFlags[10] |= 1;
                    }
                }
                if (step >= stepsY && step >= stepsY) {
                    // Finishing posts event 7 for slot 0 or 8 for slot 1, with bit 0x100 set, then
                    // parks the slot on 666.
                    queueEvent((7 + slot) | 0x100);
                    particleParams[i + 3] = 666;
                }
                ++particleParams[i + 2];
            }
        }
    }
    
    private static void drawParticles() {
        if (!hasMusic) {
            return;
        }
        for (int i = 0; i < 12; i += 6) {
            // Zero-size boxes are skipped, and slot 1 is hidden while the scene command is 24.
            if (particleFrames[i + 3] != 0 && particleFrames[i + 4] != 0 && (i != 6 || GameCanvas.commandList[GameCanvas.sceneIndex] != 24)) {
                GameCanvas.gg.setColor(particleFrames[i + 0]);
                int x = particleFrames[i + 1];
                int y = particleFrames[i + 2];
                int width = particleFrames[i + 3];
                int height = particleFrames[i + 4];
                // A negative size grows the box left or up from its anchor.
                if (width < 0) {
                    width = -width;
                    x -= width;
                }
                if (height < 0) {
                    height = -height;
                    y -= height;
                }
                GameCanvas.gg.setClip(x, y, width, height);
                GameCanvas.gg.fillRect(x, y, width, height);
                if (particleParams[i + 3] == 666) {
                    // A finished box also draws its image inset 9 pixels at the left and 8 at the
                    // right.
                    drawImage(dpad[i / 6], x + 9, y, width - 8 - 9, height, 2112);
                }
                // Keeps repainting while a box is visible.
                needsRedraw = true;
            }
        }
    }
    
    private static void startShake(final int duration) {
        GameCanvas.pendingSlot = 0;
        // The duration is scaled by 30/12, so 12 becomes 30. Any duration of 1 or more gives a
        // keyCode above zero, which the divisions in updateShake need.
        GameCanvas.keyCode = duration * 30 / 12;
        dispatchEvent(12);
    }
    
    /**
     * The end check runs before the update, so the last frame drawn has pendingSlot equal to
     * keyCode and an offset of 0. The next call then clears the shake and posts event 268.
     */
    private static void updateShake() {
        if (GameCanvas.pendingSlot > GameCanvas.keyCode) {
            GameCanvas.pendingSlot = -1;
            GameCanvas.focusX = 0;
            GameCanvas.focusY = 0;
            queueEvent(268);
        }
        if (GameCanvas.pendingSlot >= 0) {
            final int phase;
            // The sign flips every 30/12 ticks while the amplitude falls linearly from 3 pixels in
            // x and 2 in y. With keyCode 30 and pendingSlot 10, x is 20*3/30 = 2.
            final int signX = (phase = GameCanvas.pendingSlot * 12 / 30) % 2 == 0 ? 1 : -1;
            GameCanvas.focusX = signX * ((GameCanvas.keyCode - GameCanvas.pendingSlot) * 3 / GameCanvas.keyCode);
            final int signY = phase % 2 == 0 ? 1 : -1;
            GameCanvas.focusY = signY * ((GameCanvas.keyCode - GameCanvas.pendingSlot) * 2 / GameCanvas.keyCode);
            ++GameCanvas.pendingSlot;
        }
    }
    
    private static void startPulse(final int duration, final int period) {
        GameCanvas.actionCount = 0;
        GameCanvas.comboCount = duration * 30 / 12;
        GameCanvas.cursorX = period * 30 / 12;
        dispatchEvent(13);
    }
    
    public static void updatePulse() {
        if (GameCanvas.actionCount > GameCanvas.comboCount) {
            GameCanvas.actionCount = -1;
            queueEvent(269);
        }
        if (GameCanvas.actionCount >= 0) {
            // Fills the view for cursorX ticks, then leaves it for cursorX ticks, repeating.
            // cursorX has to be above zero for this modulo.
            if (GameCanvas.actionCount % (GameCanvas.cursorX << 1) < GameCanvas.cursorX) {
                setClipRect(backBuffer, 1);
                GameCanvas.gg.setColor(-2);
                GameCanvas.gg.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            // Fast forward holds the pulse on its current tick.
            if (!GameCanvas.fastForward) {
                ++GameCanvas.actionCount;
            }
        }
    }
    
    private static void startBlink(final int duration, final int count) {
        GameCanvas.blinkTimer = 0;
        GameCanvas.blinkDuration = duration * 30 / 12;
        GameCanvas.blinkCount = count;
        dispatchEvent(18);
    }
    
    private static void resetBlink() {
        GameCanvas.blinkTimer = -1;
        GameCanvas.blinkFrame = 0;
        GameCanvas.blinkNext = 0;
        GameCanvas.blinkCount = 1;
        queueEvent(274);
    }
    
    private static void updateBlink() {
        if (GameCanvas.blinkTimer > GameCanvas.blinkDuration) {
            resetBlink();
        }
        if (GameCanvas.blinkTimer >= 0) {
            final int phase;
            // blinkFrame cycles through 0..blinkCount and blinkNext through 0..blinkCount-1.
            // blinkCount must not be 0, and resetBlink puts it back to 1.
            GameCanvas.blinkFrame = (phase = GameCanvas.blinkTimer * 12 / 30) % (GameCanvas.blinkCount + 1);
            GameCanvas.blinkNext = (phase + 1) % GameCanvas.blinkCount;
            ++GameCanvas.blinkTimer;
        }
    }
    
    private static void resetCounter(final int rate) {
        GameCanvas.counterState = 0;
        GameCanvas.counterValue = 0;
        GameCanvas.activeWeapon = 0;
        GameCanvas.animTick2 = 0;
        // Rates below 1 become 1. The rate is then held with 8 fraction bits.
        GameCanvas.counterRate = (rate > 0 ? rate : 1) << 8;
    }
    
    /**
     * A stopped counter, state -1, reports the limit. Reaching the limit stops it.
     */
    private static int clampCounter(final int limit) {
        if (GameCanvas.counterState == -1) {
            return limit;
        }
        if (GameCanvas.counterValue >= limit) {
            stopCounter();
            return limit;
        }
        return GameCanvas.counterValue;
    }
    
    private static void stopCounter() {
        GameCanvas.counterState = -1;
    }
    
    private static void tickCounter() {
        // State -1 stops both the increment and the advance.
        if (GameCanvas.counterState >= 0) {
            ++GameCanvas.counterState;
        }
        if (GameCanvas.counterState >= 1) {
            // fixed point with 8 fractional bits
            GameCanvas.activeWeapon += GameCanvas.counterRate * GameCanvas.frameDelta / 1000;
            GameCanvas.counterValue = GameCanvas.activeWeapon >> 8;
            GameCanvas.counterState = 0;
        }
    }
    
    private static void renderAll() {
        backBuffer = bufferGraphics;
        clampCamera();
        renderMap(false);
    }
    
    private static void renderOverlay(final int layer) {
        backBuffer = bufferGraphics;
        final int savedClipY = GameCanvas.clipY;
        setViewport(GameCanvas.offsetX, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // Layer -1 means use bonus2. The viewport is moved to y 0 for painting and restored to the
        // saved clipY afterwards.
        paintMatchingObjects((layer == -1) ? GameCanvas.bonus2 : layer, GameCanvas.overlayMode, layer != -1, -savedClipY);
        setViewport(GameCanvas.offsetX, savedClipY, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }
    
    private static void fillStripes(final int color, final int x, final int y, final int width, final int height, final int step) {
        fillStripesOn(color, x, y, width, height, step, backBuffer);
    }
    
    public static void fillStripesOn(final int color, int x, int y, final int width, final int height, final int step, final Graphics graphics) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        final int right = x + width;
        final int bottom = y + height;
        // One line every step pixels. step has to be above zero or this loop never ends. The clip
        // set above is left in place.
        while (y < bottom) {
            graphics.drawLine(x, y, right, y);
            y += step;
        }
    }
    
    public static final void setScrollOrigin(final int start, final int end) {
        textStart = start;
        textEnd = end;
    }
    
    /**
     * Each '^' consumes the byte after it as a control for the sprite. The end is clamped to the
     * array length.
     */
    private static void parseControls(final Sprite sprite, final byte[] array, final int start, int end) {
        if (end > array.length) end = array.length;
        for (int i = start; i < end; ++i) {
            // '^' is followed by a control byte
            if ((array[i] & 0xFF) == 94) sprite.addChar((byte) (array[++i] & 0xFF));
        }
    }
    
    /**
     * Splits text at each LF or CR byte, so CR LF yields an empty line between them.
     * lineBreakBuffer holds 200 entries, one of which is always the end marker, so at most 199
     * break bytes fit. Returns the total line count.
     */
    public static final int drawWrappedText(final Sprite sprite, final Graphics graphics, final byte[] text, final int x, int y, final int anchor, final int firstLine, int lineCount, int layoutLines) {
        int lines = 0;
        final int length = text.length;
        final int[] breaks = lineBreakBuffer;
        for (int i = 0; i < length; ++i) {
            final byte ch;
            if ((ch = text[i]) == 10 || ch == 13) {
                breaks[lines++] = i;
            }
        }
        breaks[lines++] = length;
        // -1 for lineCount or layoutLines means all lines.
        if (lineCount == -1) {
            lineCount = lines;
        }
        if (layoutLines == -1) {
            layoutLines = lines;
        }
        final int lineHeight = sprite.spacing + (sprite.charWidths[0] & 0xFF);
        // 0x20 and 0x2 are the MIDP BOTTOM and VCENTER anchor bits. The block is lifted by its
        // full height or half of it, measured in layoutLines, not in the lines actually drawn.
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (layoutLines - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (layoutLines - 1) >> 1;
        }
        ImageBank.maxWidth = 0;
        ImageBank.blockHeight = sprite.spacing * (layoutLines - 1) + (sprite.charWidths[0] & 0xFF) * layoutLines;
        int lastLine;
        if ((lastLine = firstLine + lineCount) > lines) {
            lastLine = lines;
        }
        // textStart and textEnd from setScrollOrigin are relative to the first shown line. They
        // are made absolute here, and textEnd is moved back after the loop.
        if (firstLine > 0) {
            textStart += breaks[firstLine - 1] + 1;
            textEnd += breaks[firstLine - 1] + 1;
            if (textEnd >= text.length) {
                textEnd = text.length;
            }
        }
        // If the range ends right after a '^', one more byte is taken so a control byte is never
        // split from its marker.
        if (textEnd > 0 && textEnd < text.length && (text[textEnd - 1] & 0xFF) == 94) {
            ++textEnd;
        }
        bestScore = 0;
        currentLevel = ((lastLine > 0) ? (breaks[lastLine - 1] - 1 - ((firstLine > 0) ? (breaks[firstLine - 1] + 2) : 1)) : (textEnd - 1));
        for (int line = firstLine; line < lastLine; ++line) {
            int lineX = x;
            final int lineStart = (line > 0) ? (breaks[line - 1] + 1) : 0;
            int lineEnd = breaks[line];
            if (textEnd != -1 && textEnd < lineEnd) {
                lineEnd = textEnd;
            }
            if (lineStart > textEnd) {
                break;
            }
            if (textStart <= lineEnd) {
                int drawFrom;
                if (textStart > lineStart) {
                    // Replays every control byte before the line so the style state matches where
                    // drawing starts.
                    parseControls(sprite, text, 0, lineStart);
                    Sprite.clipStart = lineStart;
                    Sprite.clipEnd = textStart;
                    sprite.parseText(text, true);
                    lineX = x + Sprite.lineWidth;
                    if (ImageBank.maxWidth < Sprite.lineWidth) {
                        ImageBank.maxWidth = Sprite.lineWidth;
                    }
                    if (Sprite.lineWidth > 0) {
                        lineX += sprite.xOffset;
                    }
                    drawFrom = textStart;
                }
                else {
                    parseControls(sprite, text, 0, lineStart + 1);
                    drawFrom = lineStart;
                }
                Sprite.clipStart = drawFrom;
                Sprite.clipEnd = lineEnd;
                sprite.drawText(graphics, text, lineX, y, anchor);
                bestScore += Sprite.clipEnd - Sprite.clipStart;
            }
            y += lineHeight;
        }
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        if (firstLine > 0) {
            textEnd -= breaks[firstLine - 1] + 1;
        }
        animTick2 = 0;
        // Both are reset to -1 so the next call draws the whole text unless setScrollOrigin is
        // called again.
        textStart = -1;
        textEnd = -1;
        turnSprite(sprite, false);
        holdSpriteFacing(sprite, false);
        return lines;
    }
}
