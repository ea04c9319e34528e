import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so there is only one game at a time and every method
 * reads and writes the same values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static boolean running = true;
    public static int frameCounter = 0;
    public static boolean running2 = true;
    public static int sceneIndex;
    public static int[] dataOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[][][] chunkCache;
    public static byte[][][] tileData;
    public static byte[] tileData2;
    public static Sprite[] panels = new Sprite[2];
    public static int cursorX3;
    public static int cursorY3;
    public static int scrollX;
    public static int tileSize;
    public static byte[] keyBuffer = new byte[16];
    public static boolean[] flagSet = new boolean[16];
    public static boolean soundEnabled = false;
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static int applyLayers;
    public static int boardY;
    public static int[] levelHeights;
    public static Sprite[] actors;
    public static int[] spriteIds;
    public static int[][] iconTable;
    public static int[] nextLinks;
    public static int[] prevLinks;
    public static short[][][][] animData;
    public static int[] sectionOffsets;
    public static int[] pieceXs;
    public static int cameraOffsetX;
    public static int scrollY;
    public static int cursor;
    public static int animPhase2;
    public static int phase;
    public static int animIndex;
    public static Sprite activePanel;
    public static Sprite activeMenu;
    public static short activeItem = -1;
    public static int hudX;
    public static int clipRight;
    public static int gridTop;
    public static int itemCount;
    public static int gridX;
    public static int optionIndex;
    public static int alignment;
    public static int rightBound;
    public static int anchorX;
    public static int animPhase;
    public static int focusX;
    public static int keyCode;
    public static int blinkFrame;
    public static int blinkNext;
    public static int blinkTimer;
    public static int blinkDuration;
    public static int counterState;
    public static int animTick2;
    public static int counterRate;
    public static int bestScore;
    public static int currentLevel;
    public static int activeSlot;
    public static int lives;
    public static int[][] roomGrid;
    public static int bonus2;
    public static int moveX;
    public static int lastAction;
    public static Sprite[] buttons;
    public static Sprite[] cachedSprites;
    public static Sprite bgSprite;
    public static short[] stringOffsets;
    public static byte cursorSlot;
    public static byte menuSubIndex;
    public static short edgeLeft;
    public static short edgeTop;
    public static short barWidth;
    public static short barHeight;
    public static short blockAId;
    public static short blockBId;
    public static short blockCId;
    public static short blockDId;
    public static short bgmTrack;
    public static short bgmAlt;
    public static short blockEId;
    public static short blockFId;
    public static short[][] frameData;
    public static int[] commandList;
    public static int[] dirtyFlags2;
    public static int dragOffset;
    public static int scrollPosX;
    public static int lastWidth;
    public static int bonusValue;
    public static int encounterRate;
    public static int[] rowIndex;
    public static int pinX;
    public static int listLength;
    public static int flipCount;
    public static int baseX;
    public static int[][] tileMap;
    public static int filterType;
    public static int lastFilterType;
    public static int soundId;
    public static int dialogIndex;
    public static int dragTarget;
    public static int boardLeft;
    public static int boardTop;
    public static int cursorX2;
    public static int cursorY2;
    public static boolean isDragging;
    public static boolean menuOnRight;
    public static int cursorRow;
    public static int pendingMove;
    public static int scrollStart;
    public static int scrollFrames;
    public static boolean isIdle;
    public static short cursorHandle;
    public static short pageHandle;
    public static short[] cellData;
    public static short[][] itemTable;
    public static short[] animTable3;
    public static short[][] rowMasks;
    public static short[][] rowLayouts;
    public static short[][] mapDefs;
    public static short[] entityParams;
    public static Actor[][] actorGrid;
    public static Actor[] activeActors;
    public static byte currentLevel3 = 0;
    public static short flagBits2;
    public static byte[] commandIds;
    public static int[] commandArgs;
    public static byte commandCount;
    public static byte frameIndex;
    public static int commandMode;
    public static boolean gameOver = false;
    public static boolean pendingDialog;
    public static short[] sectionSizes;
    public static int[] unitTotals;
    public static byte[][] cardNames;



    // Handles one phase of the command sequence; mode 2 runs the next queued command, mode 3 draws the loading screen.
    private static void runPhase(int index, int mode) {
        if (mode == 2) {
            byte change = commandIds[frameIndex];
            int arg = commandArgs[frameIndex];
            switch (change) {
                case 0:
                    applyLayers = 264;
                    boardY = 216;
                    spriteSheet = Image.createImage(applyLayers, boardY);
                    bufferGraphics = spriteSheet.getGraphics();
                    break;
                case 1:
                    blockEId = createTemporaryItem(3);
                    blockFId = createTemporaryItem(1);
                    blockCId = createTemporaryItem(14);
                    blockDId = createTemporaryItem(15);
                    bgmTrack = createTemporaryItem(16);
                    bgmAlt = createTemporaryItem(17);
                    blockAId = createTemporaryItem(2);
                    blockBId = createTemporaryItem(0);
                    edgeTop = createTemporaryItem(8);
                    edgeLeft = createTemporaryItem(7);
                    barHeight = createTemporaryItem(21);
                    barWidth = createTemporaryItem(20);
                    break;
                case 2:
                    loadChunk(arg);
                    break;
                case 3:
                    loadMenuSprites();
                    break;
                case 4:
                    lastFilterType = filterType;
                    filterType = 0;
                    resetClipRect();
                    // bonus2 is 19 when bit 3 (value 8) of flagBits2 is set, and 3 otherwise.
                    bonus2 = (flagBits2 & 8) == 8 ? 19 : 3;
                    break;
                case 5:
                    // arg packs the button slot in the high 16 bits and the sprite id in the low
                    // 16 bits; arg 327775 gives slot 5 and id 95.
                    int i = arg >> 16;
                    int i2 = arg & 65535;
                    if (i == 2 || i == 1 || i == 0) {
                        // Only slots 0 to 2 are created with the third argument true.
                        buttons[i] = createSprite(i2, -1, true, false);
                        break;
                    } else {
                        buttons[i] = createSprite(i2, -1, false, false);
                        break;
                    }
                case 6:
                    SoundPlayer.stop();
                    loadBitmaps();
                    break;
                case 7:
                    loadChunkTable();
                    break;
                case 8:
                    loadMainTables();
                    break;
                case 9:
                    cachedSprites[arg >> 16] = createSprite(arg & 65535, 0, true, false);
                    break;
                case 10:
                    if (pendingDialog) {
                        if (hasStateFlag(262176)) {
                            popState();
                            return;
                        }
                        return;
                    }
                    // On the first pass with item 13 current, items 12 and 11 resume, 13 is
                    // suspended and pendingDialog is set; later passes only wait for the state
                    // flag before popping.
                    if (commandList[index] == 13) {
                        resumeItem(13, 12);
                        resumeItem(13, 11);
                        suspendItem(13, 13);
                        pendingDialog = true;
                        running2 = true;
                        return;
                    } else {
                        popState();
                        return;
                    }
                case 12:
                    loadAllSections();
                    break;
                case 13:
                    sectionSizes = readShortArray(new DataInputStream(new ByteArrayInputStream(readEntry(59))), 1);
                    // unitTotals and cardNames must already be filled by cases 47 and 22, and
                    // sectionSizes must have at least 11 plus unitTotals.length entries.
                    for (int i9 = 0; i9 < unitTotals.length; i9++) {
                        sectionSizes[11 + i9] = (short) (unitTotals[i9] + cardNames[i9].length);
                    }
                    break;
                case 14:
                    resetSaveData();
                    break;
                case 15:
                    saveSaveData();
                    loadSaveData();
                    break;
                case 16:
                    // Clears bit 0 of flagBits2, since -2 is ~1.
                    flagBits2 = (short) (flagBits2 & (-2));
                    saveAllSections();
                    loadSaveData();
                    break;
                case 17:
                    Actor.reset();
                    saveSection(2);
                    loadState();
                    saveState();
                    buildVisibleList();
                    fillShorts(stringOffsets, -1);
                    break;
                case 18:
                    if (activeActors[currentLevel3].get(12) != -1) {
                        SoundPlayer.play(activeActors[currentLevel3].get(12));
                        soundEnabled = true;
                        break;
                    }
                    break;
                case 19:
                    buildSpriteList();
                    break;
                case 20:
                    if (activeSlot == 7) {
                        int i12 = dialogIndex * 12;
                        // cellData uses twelve values per dialog entry; the high byte of the
                        // second value selects the itemTable row, and column 13 of that row is the
                        // kind.
                        short kind = itemTable[cellData[i12 + 1] >> 8][13];
                        switch (kind) {
                            case 0:
                                activeActors[currentLevel3].set(3, 0);
                                activeActors[currentLevel3].setAttr(5, 71);
                                activeActors[currentLevel3].frame = (short) 76;
                                break;
                            case 1:
                            case 2:
                                activeActors[currentLevel3].set(3, 0);
                                activeActors[currentLevel3].setAttr(5, 73);
                                activeActors[currentLevel3].frame = (short) 87;
                                break;
                            case 3:
                                activeActors[currentLevel3].set(3, 0);
                                activeActors[currentLevel3].setAttr(5, 75);
                                activeActors[currentLevel3].frame = (short) 94;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 10:
                                // Kinds 4 and 10 map to sub-index 0, 5 to 1, 7 to 2, 8 to 3 and 6
                                // to 4; all of them share attribute 72 and frame 84.
                                int i13 = 0;
                                if (kind == 5) {
                                    i13 = 1;
                                } else if (kind == 7) {
                                    i13 = 2;
                                } else if (kind == 8) {
                                    i13 = 3;
                                } else if (kind == 6) {
                                    i13 = 4;
                                }
                                activeActors[currentLevel3].set(3, i13);
                                activeActors[currentLevel3].setAttr(5, 72);
                                activeActors[currentLevel3].frame = (short) 84;
                                break;
                            case 9:
                                activeActors[currentLevel3].set(3, 0);
                                activeActors[currentLevel3].setAttr(5, 74);
                                activeActors[currentLevel3].frame = (short) 90;
                                break;
                            default:
                                break;
                        }
                    }
                    // When activeSlot is not 7, the actor is placed with the attribute and frame
                    // it already holds.
                    placeActor(activeActors[currentLevel3].getAttr(5), activeActors[currentLevel3].frame, activeActors[currentLevel3].get(1), activeActors[currentLevel3].get(2), activeActors[currentLevel3].get(3));
                    break;
                case 21:
                    // The eight-slot arrays are allocated only once; arg picks the slot, and
                    // cameraOffsetX is left at arg + 1.
                    if (actors == null) {
                        actors = new Sprite[8];
                        animData = new short[8][][][];
                        nextLinks = new int[8];
                        prevLinks = new int[8];
                        pieceXs = new int[8];
                        sectionOffsets = new int[8];
                        cameraOffsetX = 0;
                    }
                    cameraOffsetX = arg;
                    actors[cameraOffsetX] = createSprite(spriteIds[cameraOffsetX], -1, false, false);
                    actors[cameraOffsetX].layer = 0;
                    nextLinks[cameraOffsetX] = 24;
                    prevLinks[cameraOffsetX] = 24;
                    // Column 16 of the icon row holds how many of its leading values are passed
                    // on.
                    int[] animData2 = new int[iconTable[cameraOffsetX][16]];
                    for (int i15 = 0; i15 < animData2.length; i15++) {
                        animData2[i15] = iconTable[cameraOffsetX][i15];
                    }
                    loadIntArray(animData2, 0);
                    cameraOffsetX++;
                    break;
                case 22:
                    byte[] readEntry2 = readEntry(54);
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry2));
                    short[] animData22 = readShortArray(dataInputStream, 8);
                    animTable3 = animData22;
                    short[][] animData23 = readShortTable(dataInputStream, 1);
                    rowMasks = animData23;
                    short[][] animData24 = readShortTable(dataInputStream, 1);
                    rowLayouts = animData24;
                    // animTable3 holds records of eight shorts; field 4 of each record names the
                    // entry whose first byte gives that card's name length.
                    cardNames = new byte[animTable3.length / 8][];
                    int i16 = 0;
                    int i17 = 0;
                    int i18 = 0;
                    for (int i19 = 0; i19 < animTable3.length / 8; i19++) {
                        byte[] readEntry3 = readEntry(animTable3[(i19 * 8) + 4]);
                        // The length byte is read signed, so this works only for lengths up to
                        // 127.
                        cardNames[i19] = new byte[readEntry3[0]];
                    }
                    break;
                case 24:
                    loadLevelTable(arg, 24);
                    break;
                case 25:
                    loadLevelTable(arg, 25);
                    break;
                case 26:
                    loadLevelTable(arg, 26);
                    break;
                case 27:
                    loadLevelTable(arg, 27);
                    break;
                case 28:
                    loadLevelTable(arg, 28);
                    break;
                case 29:
                    loadLevelTable(arg, 29);
                    break;
                case 30:
                    loadLevelTable(arg, 30);
                    break;
                case 31:
                    compactActiveEntries();
                    break;
                case 32:
                    currentLevel3 = (byte) arg;
                    break;
                case 33:
                    // These use the packing that case 9 reads: 393314 is slot 6 with sprite id 98,
                    // and 327775 is slot 5 with id 95.
                    queueCommand(9, 393314);
                    queueCommand(9, 327775);
                    break;
                case 34:
                    loadEffectTable();
                    break;
                case 35:
                    loadTileIndex(arg);
                    // lives copies activeSlot as it stands after loadTileIndex.
                    lives = activeSlot;
                    break;
                case 36:
                    loadSection2(arg);
                    break;
                case 37:
                    loadSpriteTables();
                    break;
                case 38:
                    loadSlotTable();
                    break;
                case 39:
                    if (commandMode != 4) {
                        setCurrentRecord(13);
                        setCursorIndex(-1, 0);
                        pickRandomOption();
                        if (activeSlot != -1) {
                            // Parameter 10 takes field 2 of the active slot's record, or -1 when
                            // no slot is active; in command mode 4 nothing is changed.
                            setParamA(13, 10, animTable3[(activeSlot * 8) + 2]);
                            break;
                        }
                        setParamA(13, 10, -1);
                    }
                    break;
                case 40:
                    loadChunks(arg, -1);
                    break;
                case 41:
                    // An arg of -1 means the command loads nothing.
                    if (arg != -1) {
                        loadChunks(5, arg);
                        break;
                    } else {
                        break;
                    }
                case 42:
                    if (arg != -1) {
                        loadChunks(0, arg);
                        break;
                    } else {
                        break;
                    }
                case 44:
                    switchState(18);
                    return;
                case 45:
                    cursorSlot = (byte) 0;
                    menuSubIndex = (byte) 0;
                    popState();
                    // Stores 7 as a big-endian int at the start of the next scene's data, then
                    // moves dataPos past it.
                    dataPos = dataOffsets[sceneIndex + 1];
                    writeIntBE(levelData, dataPos, 7);
                    dataPos += 4;
                    pushState(10);
                    SoundPlayer.playSound(102);
                    return;
                case 46:
                    unloadChunk(arg);
                    break;
                case 47:
                    int length = animTable3.length / 8;
                    int i26 = 0;
                    int i27 = 0;
                    unitTotals = new int[length];
                    for (int i28 = 0; i28 < length; i28++) {
                        short s = animTable3[(i28 * 8) + 3];
                        unitTotals[i28] = countEntries(s);
                    }
                    break;
                case 48:
                    loadChunks(7, -1);
                    break;
                case 49:
                    loadLinkTable();
                    break;
                case 50:
                    // Runs once per game over, because gameOver is cleared after field 1 of the
                    // active record is reset and saved.
                    if (gameOver && animTable3 != null && activeSlot >= 0) {
                        SoundPlayer.stopAll();
                        SoundPlayer.playSound(115);
                        animTable3[(activeSlot * 8) + 1] = 0;
                        saveSection(6);
                        gameOver = false;
                        break;
                    }
                    break;
                case 51:
                    resetSlots();
                    break;
                case 52:
                    drawTileMap(tileMap, -1, -1);
                    break;
                default:
                    break;
            }
            // Only item 13 gets bits 32 and 16 set in its dirty flags after a command.
            if (commandList[index] != -1 && commandList[index] == 13) {
                dirtyFlags2[commandList[index]] |= 32;
                dirtyFlags2[commandList[index]] |= 16;
            }
            // frameIndex advances only for commands that reach this point; cases 10, 44 and 45
            // return early, so case 10 runs again on the next call until popState ends it, and 44
            // and 45 leave the index unchanged.
            frameIndex++;
            return;
        }
        if (mode == 3) {
            if (commandList[index] != -1) {
                applyClip(commandList[index], 0, 0);
                return;
            }
            if (commandMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                if (panels[1] != null) {
                    if (bgSprite != null) {
                        // The background sprite is released before the loading panel is drawn and
                        // is not rebuilt here.
                        markHidden(bgSprite, 0);
                        bgSprite.release();
                        bgSprite = null;
                    }
                    // Anchor 3 is HCENTER | VCENTER, which centers the panel on a 240 x 320
                    // screen.
                    panels[1].draw(screenGraphics, getBitmap(5379), 120, 160, 3);
                    screenGraphics.setColor(-38400);
                    // The progress bar is centered on x = 120 and is 2 * frameIndex wide; with 40
                    // commands and frameIndex 10 it fills x 110 to 130 inside an outline from 80
                    // to 160.
                    screenGraphics.fillRect(120 - frameIndex, 291, frameIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(120 - commandCount, 291, commandCount << 1, 3);
                    return;
                }
                return;
            }
            if (commandMode == 2) {
                drawImage(5379, 0, 250, 235, 7, 2304);
                return;
            }
            return;
        }
        if (mode == 0) {
            // Mode 0 restarts the queue from the first command; the item changes that follow apply
            // only in command modes other than 0 and 2.
            frameIndex = (byte) 0;
            if (commandMode == 0 || commandMode == 2) {
                return;
            }
            suspendItem(13, 11);
            suspendItem(13, 12);
            resumeItem(13, 5);
            resumeItem(13, 4);
            resumeItem(13, 13);
            resumeItem(13, 3);
            return;
        }
        if (mode == 1) {
            optionIndex = -1;
            // commandCount is also the width of the progress outline, so it is cleared together
            // with the selected option.
            commandCount = (byte) 0;
            if (commandMode == 4) {
                return;
            }
            return;
        }
        if (mode == 5) {
            resetLayers();
            setSlots(-1, -1);
            setCursorIndex(-1, 0);
            pendingDialog = false;
            running2 = false;
            return;
        }
        if (mode == 4) {
            // The active item's slot is shown, then hidden, and the handle is cleared so it is not
            // released twice.
            if (activeItem != -1) {
                if (activeItem != -1) {
                    showSlot(activeItem);
                    hideSlot(activeItem);
                    activeItem = (short) -1;
                }
                activeItem = (short) -1;
            }
            running2 = true;
        }
    }

    private static void pickRandomOption() {
        // The starting row is frameCounter % 5, so only rows 0 to 4 can start the search.
        int i = frameCounter % 5;
        int i2 = 0;
        // Rows with three or fewer values hold no pairs and are skipped; the search gives up after
        // more than mapDefs.length steps and leaves every parameter unchanged.
        while (mapDefs[i].length <= 3) {
            // Adding mapDefs.length before the modulo keeps the result non-negative; the net
            // effect is i + 1, wrapping to 0 after the last row.
            i = ((i + mapDefs.length) + 1) % mapDefs.length;
            i2++;
            if (i2 > mapDefs.length) {
                return;
            }
        }
        setParamA(13, 7, mapDefs[i][0]);
        setParamA(13, 8, mapDefs[i][1]);
        setParamA(13, 3, i);
        // Values from index 3 on are pairs, and frameCounter picks one pair; with 9 values there
        // are (9 - 3) / 2 = 3 pairs, so frameCounter 7 gives pair 1 at index 5.
        int length = 3 + ((frameCounter % ((mapDefs[i].length - 3) / 2)) * 2);
        setParamA(13, 9, mapDefs[i][length + 1]);
        optionIndex = mapDefs[i][length + 0];
    }

    // Sizes the chunk cache from the entry counts stored at the start of the eight chunk index streams.
    private static void loadChunkTable() {
        chunkCache = (byte[][][]) null;
        int i = 0;
        try {
            // The cache is sized as the sum of the entry counts of all eight streams; if a stream
            // fails, the sum stops at what was read so far.
            for (int i2 = 0; i2 < 8; i2++) {
                DataInputStream openChunk = openChunk(0 + i2);
                i += openChunk.readInt();
                openChunk.close();
            }
        } catch (Exception e) {
        }
        chunkCache = new byte[i][][];
    }

    private static void loadChunks(int index, int value) {
        loadChunk(index);
        int i = 0;
        // Chunks of one group are stored contiguously in tileData2, starting at the first position
        // holding the group index; if none holds it, i ends at tileData2.length.
        while (i < tileData2.length && tileData2[i] != index) {
            i++;
        }
        // A non-negative value is an absolute chunk index, not an offset from i.
        if (value >= 0) {
            readChunk(value);
        } else {
            for (int i2 = 0; i2 < tileData[index].length; i2++) {
                readChunk(i + i2);
            }
        }
        // The group is unloaded right after its chunks are read; readChunk keeps the data in
        // chunkCache on its own.
        unloadChunk(index);
    }

    // Reads and caches the entries of one chunk; a length byte of 255 is followed by a 16-bit length.
    private static byte[][] readChunk(int index) {
        int i = index;
        if (chunkCache[index] == null) {
            try {
                DataInputStream openEntry = openEntry(i);
                byte[][] bArr2 = new byte[openEntry.readUnsignedByte()][];
                for (int i2 = 0; i2 < bArr2.length; i2++) {
                    int readUnsignedByte = openEntry.readUnsignedByte();
                    // The escape value 255 means a two-byte length follows, so an entry holding
                    // 300 bytes is written as FF 01 2C.
                    if (readUnsignedByte == 255) {
                        readUnsignedByte = openEntry.readUnsignedShort();
                    }
                    bArr2[i2] = new byte[readUnsignedByte];
                    openEntry.readFully(bArr2[i2]);
                }
                // The cache entry is stored only once every entry is read; after a read error it
                // stays null and null is returned, so the next call tries again.
                chunkCache[index] = bArr2;
                openEntry.close();
            } catch (Exception e) {
            }
        }
        return chunkCache[index];
    }


    // Places the cursor sprite beside the board, on the side chosen by menuOnRight.
    private static void resetBoard() {
        if (cursorHandle != -1) {
            showSlot(cursorHandle);
            hideSlot(cursorHandle);
            cursorHandle = -1;
        }
        // Rows are 36 pixels tall; the cursor sits at boardLeft + 33 on the right side or
        // boardLeft + 3 on the left, and boardTop + 36 * flipCount + 98 down.
        cursorX2 = boardLeft + 0 + 36 - 3;
        cursorY2 = boardTop + flipCount * 36 + 87 + 11;
        int i = 2;
        if (!menuOnRight) {
            cursorX2 = boardLeft + 0 + 3;
            i = 3;
        }
        cursorHandle = addSpriteFull(buttons[4], 0, cursorX2, cursorY2, i, 0, 2, false, false, -1, -1, 0, 0);
        setSpriteLayer(cursorHandle, 2);
    }

    private static void startScene(int index) {
        moveX = index;
        lastAction = moveX;
        isDragging = false;
        scrollFrames = 0;
        setSlotLoop(cursorHandle, true);
        if (pageHandle != -1) {
            showSlot(pageHandle);
            hideSlot(pageHandle);
            pageHandle = -1;
        }
        // The wrapped index stays in 0 to pinX - 1, so pinX must be at least 1; the value used is
        // field 3 of the chosen six-value entry.
        setParamA(10, 7, entityParams[rowIndex[wrapIndex(lastAction + cursorRow, 0, pinX - 1)] + 3]);
        dragTarget = -1;
    }

    // Moves the cursor by whole rows inside the visible list, otherwise scrolls the list to the next entry.
    private static void moveCursor(int step) {
        if (isIdle) {
            return;
        }
        // The visible band runs strictly between boardTop + 13 and boardTop + 13 + listLength *
        // 36; with boardTop 0 and listLength 4, a target y of 13 or 157 scrolls the list instead.
        if (cursorY2 + (step * 36) <= boardTop + 13 || cursorY2 + (step * 36) >= boardTop + 13 + (listLength * 36)) {
            pendingMove = 0;
            lastAction = wrapIndex(moveX + step, 0, pinX - 1);
            isDragging = true;
        } else {
            // The cursor moves half a row, 18 pixels per step, on this call, and pendingMove keeps
            // the step.
            cursorY2 += (step * 36) / 2;
            pendingMove = step;
            isDragging = false;
            setSlotPosition(cursorHandle, cursorX2, cursorY2);
        }
        dragOffset = -3;
        scrollFrames = 0;
        scrollStart = 0;
        if (lastAction != moveX && isDragging) {
            int i9 = 0;
            int i10 = 0;
            // The next entry slides in at the bottom of the list, offset 195 + 36 * (flipCount +
            // baseX) + 4; the previous one enters at offset 4.
            if (lastAction == wrapIndex(moveX + 1, 0, pinX - 1)) {
                i9 = 195 + (flipCount * 36) + (baseX * 36) + 4;
                i10 = 1;
            } else {
                i9 = 4;
                i10 = 0;
            }
            addSpriteFull(buttons[4], 0, boardLeft + 13, boardTop + i9, i10, 0, 1, false, false, -1, -1, 0, 0);
            setSpriteLayer(cursorHandle, 2);
        }
    }

    // Collects the offsets of the six-value entries whose first value has bit 0 set.
    private static void buildVisibleList() {
        pinX = 0;
        for (int i = 0; i < entityParams.length / 6; i++) {
            int i2 = i * 6;
            if ((entityParams[i2 + 0] & 1) == 1) {
                // rowIndex stores offsets into entityParams (multiples of 6), not entry numbers,
                // and must have room for every flagged entry.
                rowIndex[pinX] = i2;
                pinX++;
            }
        }
    }
}
