import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static int frameDelta = 0;
    public static long lastFrameTime = 0L;
    public static boolean running = true;
    public static int sceneIndex;
    public static int[] intParams;
    public static int screenState;
    public static byte[] tileData2;
    public static Sprite[] panels = new Sprite[2];
    public static int gameState;
    public static int subState;
    public static int frameCount;
    public static byte currentLevel2;
    public static int levelIndex;
    public static int pauseState = 0;
    public static byte[][] chunks = new byte[16][];
    public static String[] labelTexts = new String[16];
    public static boolean soundEnabled = false;
    public static Image spriteSheet;
    public static Graphics backBuffer;
    public static int clipX;
    public static int clipY;
    public static int[] colorTable;
    public static short[][][] frameSets;
    public static int textX;
    public static int textY;
    public static Graphics bufferGraphics;
    public static byte[] compressedData;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean hasSave;
    public static boolean hudActive;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static long startTime;
    public static short[] attributeTable;
    public static Sprite[] effectSprites;
    public static int selectedRow;
    public static int selectedColumn;
    public static boolean gameRestarting;
    public static short[] dpad;
    public static int offsetX;
    public static int offsetY;
    public static int blinkCount;
    public static int blinkDuration;
    public static int blinkTimer;
    public static int blinkFrame;
    public static int blinkNext;
    public static int bonus;
    public static int contentWidth;
    public static int itemHeight;
    public static int cursor;
    public static int comboCount;
    public static int actionCount;
    public static int stepSize = 1;
    public static int cycleIndex;
    public static int defaultCommand;
    public static int commandPos;
    public static int activeSlot;
    public static int[] cameraPos2;
    public static Sprite[] activeSprites;
    public static int moveX;
    public static int lastAction;
    public static Sprite[] buttons;
    public static short[] flags2;
    public static boolean viewportSet;
    public static byte defaultAction;
    public static short[][] frameData;
    public static short[][] animTable2;
    public static int[] commandList;
    public static short eventDepth;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int selectedRecord;
    public static short[] itemInfo;
    public static int layoutMode;
    public static int lastKeyCode;
    public static int hoverIndex2;
    public static boolean autoTarget;
    public static int bonusTimer;
    public static int[][] tileMap;
    public static int filterType;
    public static int lastFilterType;
    public static String pendingMessage;
    public static int soundId;
    public static int baseX2;
    public static int baseY;
    public static int healthA;
    public static int healthB;
    public static int flagBits;
    public static int itemWidth;
    public static int contentHeight;
    public static int extraOffsetY;
    public static int dragTarget;
    public static short[] cellData;
    public static short[][] itemTable;
    public static short[][] layerTable;
    public static short[] animTable3;
    public static short[][] mapDefs;
    public static short[] entityParams;
    public static short[][] animFrames;
    public static short[][] pendingTiles;
    public static Actor[][] actorGrid;
    public static Actor[][] cardGrid;
    public static Actor[][] activeCells;
    public static Actor[][] cellTable2;
    public static Actor[] activeActors;
    public static byte currentLevel3 = 0;
    public static int cycleCount;
    public static boolean isScrolling;
    public static boolean isSliding;
    public static boolean isExpanded;
    public static boolean isSelecting;
    public static int pendingIndex;
    public static int exitX;
    public static int exitY;
    public static int timerMax;
    public static int pendingSlot2;
    public static short[] partyData;
    public static short[][] rowBounds;
    public static boolean[] blinkFlags;
    public static int currentMenuId = -1;
    public static boolean bossSpawned = false;
    public static int activeScript = -1;
    public static boolean loopingFlag = false;

    //This function tallys frequencies
    private static void tallyFrequencies(int[] counts, byte[] data) {
        // Each record is one count byte followed by count two-byte parameters. The item id is the
        // first parameter, so pos is not moved past it separately.
        int pos = 0;
        while (pos < data.length) {
            byte paramCount = (byte) readUnsignedByte2(data, pos++);
            short itemId = (short) readUnsignedShort(data, pos);
            // Each record adds one to the bucket chosen through itemIndex and countIndex, so
            // counts must cover every bucket value.
            counts[countIndex[itemIndex[itemId] + 2]]++;

            //Each parameter uses 2 bytes
            pos += 2 * paramCount;
        }
    }

    //Release Actors
    private static void clearLayers() {
        for (int i = 0; i < 4; ++i) {
            activeActors[i] = null;
            actorGrid[i] = null;
            cardGrid[i] = null;
            activeCells[i] = null;
        }
    }

    //Generate sprites from the pending tiles
    private static void buildSpriteList() {
        int spritesCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (pendingTiles[i] != null)
                spritesCount += pendingTiles[i].length;
        }
        // With no pending tiles, activeSprites and all layers are left exactly as they were.
        if (spritesCount < 1)
            return;
        else {
            activeSprites = new Sprite[spritesCount];
            int offset = 0;
            for (int i = 0; i < 4; ++i) {
                if (pendingTiles[i] != null) {
                    int tileCount = pendingTiles[i].length;
                    if (tileCount < 1)
                        continue;
                    short tileDataIndex = pendingTiles[i][0];
                    byte tileId = tileData2[tileDataIndex];
                    if (3 <= offset + tileCount) {
                        loadChunk(tileId);
                    }

                    // Every sprite takes param 3 of the current layer's active actor as its frame,
                    // and starts disabled and locked.
                    for (int j = 0; j < tileCount; ++j) {
                        short tileData = pendingTiles[i][j];
                        //create tile image data and set sprite.
                        activeSprites[j + offset] = createSprite(tileData, activeActors[currentLevel3].getParam(3), false, false);
                        activeSprites[j + offset].enabled = false;
                        activeSprites[j + offset].locked = true;
                        activeSprites[j + offset].frame = activeActors[currentLevel3].getParam(3);
                    }

                    if (3 <= tileCount) {
                        unloadChunk(tileId);
                    }
                    // cardGrid[i] must be non-null whenever the layer has pending tiles.
                    int cardGridLength = cardGrid[i].length;

                    // Shift the table offsets by the sprites already placed
                    for (int j = 0; j < cardGridLength; ++j) {
                        Actor act = cardGrid[i][j];
                        short tableOffset = (short) (act.tableOffset + offset);
                        act.tableOffset = tableOffset;
                    }
                    offset += tileCount;
                    // Clearing the layer makes a second call skip it, so offsets are never shifted
                    // twice. Layers with an empty array are skipped above and keep their array.
                    pendingTiles[i] = null;
                }
            }

        }
    }

    //Release Sprites
    private static void releaseSprites() {
        if (activeSprites != null) {
            // Every slot is filled by buildSpriteList, so each entry is released without a null
            // check.
            for (int i = 0; i < activeSprites.length; ++i)
                activeSprites[i].release();
            activeSprites = null;
        }

        releaseSprite(6);
        releaseSprite(5);
    }

    private static void loadTileIndex(int idx) {
        byte[] tileData = readEntry(idx);

        parseSpriteData(tileData);

        if (cellTable2[currentLevel3] != null) {
            tileMap = new int[cellTable2[currentLevel3].length][];
            int mapIdx = 0;
            while (mapIdx < cellTable2[currentLevel3].length) {
                tileMap[mapIdx] = loadFrames(indexOfScript(cellTable2[currentLevel3][mapIdx].getParam(7)));
                // loadFrames must return at least two entries, because the last two are
                // overwritten below.
                int end = tileMap[mapIdx].length - 2;
                //The last two slots hold the cell index and its param 8
                tileMap[mapIdx][end+0] = mapIdx;
                tileMap[mapIdx][end+1] = cellTable2[currentLevel3][mapIdx].getParam(8);
                ++mapIdx;
            }
        }
    }

    //Set tileMap as null
    private static void clearTileIndex() {
        tileMap = (int[][]) null;
    }

    //Loading item, cell and layer tables
    private static void loadSpriteTables() {
        byte[] data = readEntry(55);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        itemTable = readShortTable(stream, 2);
        cellData = readShortArray(stream, 12);
        // The third table is read only to advance the stream; the read order must match the layout
        // of entry 55.
        readShortTable(stream, 1);
        layerTable = readShortTable(stream, 1);
    }

    private static void loadSlotTable() {
        byte[] data = readEntry(56);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // entityParams is read as rows of 6 shorts; selectedItemValue reads field 4 of a row.
        entityParams = readShortArray(stream, 6);
        moveX = 0;
        lastAction = 0;
    }

    private static void loadLinkTable() {
        byte[] data = readEntry(58);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // Any exception is discarded, and mapDefs keeps its previous value.
        try {
            mapDefs = readShortTable(stream, 1);
        } catch (Exception e) {
        }
    }

    private static void loadSection2(int idx) {
        byte[] data = readEntry(idx);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        readShortArray(stream, 4);
        readShortTable(stream, 1);
    }

    private static void loadMainTables() {
        byte[] data = readEntry(53);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // The read order must match the layout of entry 53.
        frameData = readShortTable(stream, 3);
        animTable2 = readShortTable(stream, 8);
        partyData = readShortArray(stream, 14);
        rowBounds = readShortTable(stream, 4);
        itemInfo = readShortArray(stream, 3);
        // The blink flags start as three false entries on every load.
        blinkFlags = new boolean[3];
    }

    private static void loadEffectTable() {
        byte[] data = readEntry(57);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        animFrames = readShortTable(stream, 4);
        moveX = 0;
        lastAction = 0;
    }

    //Restart the level when a restart is pending
    private static void restartGame() {
        // The flag is cleared first, so one pending restart is handled exactly once. Both health
        // values restart at 7.
        if (gameRestarting) {
            gameRestarting = false;
            reloadLevel();
            resetViewport(1);
            healthA = 7;
            healthB = 7;
            hasSave = true;
            dirtyFlags[11] |= 1;
            dirtyFlags[10] |= 1;
        }
    }

    private static void setupViewport(int a1, int a1b, int a3) {
        viewportSet = true;
        if (a1 != 1)
            a1 = (30 * a1) / 12;

        setParticle(0, 1, a1, 0, 0, 240, a1b, 0, a3);
        setParticle(1, 1, a1, 0, 320, 240, -61, 0, a3);

        // All dpad entries are reset to -1.
        for (int i = 0; i < dpad.length; i++)
            dpad[i] = -1;

        setSpriteFrame(panels[0], 0);
        // currentLevel2 is read back from the panel after frame 0 is set, so it follows whatever
        // frame the panel ends up on.
        currentLevel2 = (byte) panels[0].frame;
    }

    private static void resetViewport(int a1) {
        viewportSet = false;
        if (a1 != 1)
            a1 = 30 * a1 / 12;

        setParticle(0, 1, a1, 0, 0, 240, 0, 0, 0);
        setParticle(1, 1, a1, 0, 320, 240, 0, 0, 0);
        setSpriteFrame(panels[0], 0);
        currentLevel2 = (byte) panels[0].frame;
    }

    private static boolean updateRecordField(int a1, int val) {
        // animTable3 records are 8 shorts wide; only field 0 is compared and written. The return
        // value tells whether it changed.
        int at = a1 << 3;
        if (val != animTable3[at + 0]) {
            animTable3[at + 0] = (short) val;
            return true;
        }
        return false;
    }

    private static boolean setLowByte(int at, int val) {
        short old = entityParams[at + 0];
        // Clears the low 8 bits and ORs in val, so val is expected to be 0 to 255. The result
        // compares the old whole entry with val.
        entityParams[at + 0] &= ~0xFF;
        entityParams[at + 0] |= val;
        if (old != val)
            return true;
        return false;
    }

    public static void setItemAttribute(int a1, int a2, int a3) {
        // The tile entry is set to -1 only when attr 6 actually changes.
        if (actorGrid[currentLevel3][a1].getAttr(6) != a2) {
            actorGrid[currentLevel3][a1].setAttr(6, a2);
            int idx = mapIndex(4, a2, a3);
            setTile(tileMap, idx, -1);
        }
    }

    private static void setItemField(int a1, int a2) {
        actorGrid[currentLevel3][a1].setParam(5, a2);
    }

    private static void raiseTileLevel(int idx, int a2) {
        // idx packs the row in its upper bits and the column in its low 8 bits. 259 means row 1,
        // column 3. Each column takes two shorts, and the level is the low byte of the first.
        int quot = idx >> 8;
        int mod = idx & 0xFF;

        int tableEntry = itemTable[quot][mod * 2 + 0] & 0xFF;

        // The level is only ever raised; an equal or lower a2 changes nothing. a2 is ORed into the
        // low byte, so it must fit in 0 to 255.
        if (tableEntry < a2) {
            itemTable[quot][mod * 2 + 0] &= ~0xFF;
            itemTable[quot][mod * 2 + 0] |= a2;
            int index = mapIndex(2, a2, idx);
            setTile(tileMap, index, -1);

            int row = quot << 8;
            // Row 0 and columns 0 to 5 update the tile but give no sound or notification. row
            // equals 256 only for row 1.
            if (mod <= 5 || row == 0) {
                return;
            }

            if (a2 == 1) {
                if (row == 256) {
                    SoundPlayer.play(118);

                    if (!loopingFlag)
                        setRowData(10245, itemTable[quot][mod * 2 + 1], 134, 10);

                    if (hudActive && !viewportSet && !gameRestarting && !isActive(11, 13)) {
                        addSpriteFull(buttons[6], 0, 170, 20, 10, 0, 1, false, false, -1, -1, 0, 0);
                    }
                } else {
                    if (!loopingFlag) {
                        SoundPlayer.play(118);
                        setRowData(10243, itemTable[quot][mod * 2 + 1], 134, 12);
                    }
                }
                layoutMenuItems();
                return;
            }

            if (a2 == 2) {
                if (row == 256) {
                    layoutMenuItems();
                    if (!loopingFlag)
                        setRowData(10248, itemTable[quot][mod * 2 + 1], 134, 10);
                }
            }
        }
    }

    private static void setItemState(int a1, int a2, int a3) {
        // The tile entry is set to -1 only when attr 6 actually changes.
        if (actorGrid[currentLevel3][a1].getAttr(6) != a2) {
            actorGrid[currentLevel3][a1].setAttr(6, a2);
            int idx = mapIndex(4, a2, a3);
            setTile(tileMap, idx, -1);
        }
    }

    //Finds the cell under the pointer that matches the current filter
    private static void updateSelection() {
        if (activeCells[currentLevel3] == null) {
            return;
        } else {
            if (!gameRestarting) {
                if ((flagBits & 0xFF & 15) != 1 || activeSlot == 15 || activeSlot == 16 || activeSlot == 17) {
                    if (filterType != 13 || isSelecting) {
                        int prevHover = hoverIndex2;
                        hoverIndex2 = -1;
                        int activeCellsLength = activeCells[currentLevel3].length;
                        int collisionCount = 0;
                        int slotBase = activeSlot << 3;
                        boolean bossDetected = false;
                        // The bonus timer accumulates only until autoTarget is set. This method
                        // never clears autoTarget.
                        if (!autoTarget)
                            bonusTimer += frameDelta;

                        int bonusLimit;
                        if (flags2[16] == 0)
                            bonusLimit = 10000;
                        else
                            bonusLimit = 20000;
                        if (bonusTimer >= bonusLimit)
                            autoTarget = true;

                        for (int idx = 0; idx < activeCellsLength; ++idx) {

                            boolean collisionDetected = false;
                            short param5 = activeCells[currentLevel3][idx].getParam(5);

                            // Only cells with bit 1 of attr 6 take part. Filter 0 also accepts
                            // type 14 cells.
                            if ((activeCells[currentLevel3][idx].getAttr(6) & 2) != 0) {
                                if (filterType != 0) {
                                    if (activeCells[currentLevel3][idx].getParam(5) != filterType)
                                        continue;
                                } else if (activeCells[currentLevel3][idx].getParam(5) != filterType && activeCells[currentLevel3][idx].getParam(5) != 14) {
                                    continue;
                                }

                                int x = baseX2;
                                int y = baseY;

                                if (activeCells[currentLevel3][idx].getParam(5) == 9 || activeCells[currentLevel3][idx].getParam(5) == 10 || activeCells[currentLevel3][idx].getParam(5) == 11) {
                                    x = baseX2;
                                } else
                                if (activeCells[currentLevel3][idx].getParam(5) == 13) {
                                    int offX = offsetX - 0;
                                    x = offX - getLeftEdge() + baseX2 + (itemWidth >> 1);
                                    int offY = offsetY - 19;
                                    y = offY - getTopEdge() + baseY - (contentHeight >> 1);
                                } else
                                if (activeCells[currentLevel3][idx].getParam(5) == 3 || activeCells[currentLevel3][idx].getParam(5) == 1) {
                                    int offX = offsetX - 0;
                                    x = baseX2 - getLeftEdge() + offX;
                                    if (activeCells[currentLevel3][idx].getParam(5) == 3) {
                                        x += itemWidth >> 1;
                                        y -= contentHeight >> 1;
                                    }
                                } else {
                                    int posX = activeCells[currentLevel3][idx].getPosX();
                                    int cut = getLeftEdge();
                                    int offX = baseX2 + (posX - cut);
                                    x = offX;
                                }

                                // Type 4 cells are counted in order, and only the one whose
                                // ordinal equals animTable3 field 0 of the active slot minus 1
                                // matches. If field 0 is 3, the second type 4 cell matches.
                                // Setting the count to 1000 stops later cells from matching, and
                                // bossSpawned keeps this from happening again.
                                if (param5 == 4) {
                                    if (4 == filterType && animTable3[0 + slotBase] > 1 && !bossSpawned && animTable3[0 + slotBase] - 1 > 0) {
                                        ++collisionCount;
                                        if (collisionCount == animTable3[0 + slotBase] - 1) {
                                            collisionCount = 1000;
                                            collisionDetected = true;
                                            bossDetected = true;
                                            bossSpawned = true;
                                        }
                                    }
                                } else {
                                    // Types 6 to 8 match on type alone, with no position test.
                                    if (param5 == 6 || param5 == 7 || param5 == 8) {
                                        if (param5 == filterType || param5 == 14 && filterType == 0) {
                                            collisionDetected = true;
                                        }
                                    } else if (itemWidth != 0 || contentHeight != 0) {
                                        collisionDetected = intersects(x - (itemWidth >> 1), y, itemWidth, contentHeight, activeCells[currentLevel3][idx].getAttr(2), activeCells[currentLevel3][idx].getAttr(3), activeCells[currentLevel3][idx].getParam(3), activeCells[currentLevel3][idx].getParam(4));
                                    } else {
                                        if (flagBits == 1890) {
                                            y = extraOffsetY + y;
                                        }

                                        collisionDetected = containsPoint(x, y, activeCells[currentLevel3][idx].getAttr(2), activeCells[currentLevel3][idx].getAttr(3), activeCells[currentLevel3][idx].getParam(3), activeCells[currentLevel3][idx].getParam(4));
                                    }
                                }

                                // The first cell that matches wins. With cycleCount 1 the cell
                                // also needs a linked actor (param 11) whose attr 6 is 0.
                                if (collisionDetected && (param5 == filterType || param5 == 14 && filterType == 0)) {
                                    if (cycleCount == 1) {
                                        if (activeCells[currentLevel3][idx].getParam(11) > -1 && Actor.findActor(activeCells[currentLevel3][idx].getParam(11)).getAttr(6) == 0) {
                                            hoverIndex2 = idx;
                                            break;
                                        }
                                    } else {
                                        hoverIndex2 = idx;
                                        break;
                                    }
                                }
                            }
                        }

                        // Filters 4, 6, 7 and 8 last for one pass only; they fall back to 0 and
                        // are remembered in lastFilterType.
                        if (4 == filterType || 6 == filterType || 7 == filterType || 8 == filterType) {
                            lastFilterType = filterType;
                            filterType = 0;
                        }

                        short param9;
                        if (hoverIndex2 != -1) {
                            param9 = activeCells[currentLevel3][hoverIndex2].getParam(9);
                            // Panel and message updates run only when the hovered cell changes.
                            if (prevHover != hoverIndex2) {
                                setParamA(11, 4, param9);
                                setParamB(11, 4, 0);
                                if (currentMenuId != param9) {
                                    currentMenuId = param9;
                                }

                                // Maps a match with actorGrid entries 6, 7, 8 or 9 to keys 0, 3, 2
                                // and 1; keyIdx stays -1 when nothing matches.
                                if (activeSlot == 5 && activeCells[currentLevel3][hoverIndex2].getAttr(1) != actorGrid[currentLevel3][10].getAttr(1)) {
                                    int keyIdx = -1;
                                    if (activeCells[currentLevel3][hoverIndex2].getAttr(1) == actorGrid[currentLevel3][6].getAttr(1)) {
                                        keyIdx = 0;
                                    } else if (activeCells[currentLevel3][hoverIndex2].getAttr(1) == actorGrid[currentLevel3][7].getAttr(1)) {
                                        keyIdx = 3;
                                    } else if (activeCells[currentLevel3][hoverIndex2].getAttr(1) == actorGrid[currentLevel3][8].getAttr(1)) {
                                        keyIdx = 2;
                                    } else if (activeCells[currentLevel3][hoverIndex2].getAttr(1) == actorGrid[currentLevel3][9].getAttr(1)) {
                                        keyIdx = 1;
                                    }

                                    pendingMessage = new StringBuffer().append(new String(getBitmap(5392))).append(": ").append(countByType(2, 516, keyIdx)).toString();
                                    soundId = hoverIndex2;
                                } else {
                                    pendingMessage = null;
                                }

                                if (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11) {
                                    if (filterType == 9 || filterType == 10 || filterType == 11) {
                                        short param10 = activeCells[currentLevel3][hoverIndex2].getParam(10);
                                        if (param10 != -1 && param9 == -1) {
                                            setParamA(10, 7, param10);
                                        } else {
                                            setParamA(10, 7, 5891);
                                        }
                                    } else if (activeCells[currentLevel3][hoverIndex2].getParam(5) == 14) {
                                        short param10 = activeCells[currentLevel3][hoverIndex2].getParam(10);
                                        // dragTarget saves the previous value of param A (10, 7)
                                        // so it can be restored when the hover leaves a type 14
                                        // cell; -1 means nothing is saved.
                                        if (param10 != -1 && dragTarget == -1) {
                                            dragTarget = getParamA(10, 7);
                                            setParamA(10, 7, param10);
                                        }
                                    } else if (dragTarget != -1) {
                                        setParamA(10, 7, dragTarget);
                                        dragTarget = -1;
                                    }

                                    setPanelState(6);

                                    if (activeSlot == 1) {
                                        checkStageClear();
                                        setParamA(11, 4, param9);
                                        setParamB(11, 4, 1);
                                        if (currentMenuId != param9) {
                                            resetCounter(8);
                                            currentMenuId = param9;
                                        }
                                    }
                                }

                                if (filterType == 3 && !isSliding && !isExpanded && isScrolling) {
                                    queueEvent(3);
                                    pendingIndex = activeCells[currentLevel3][hoverIndex2].getParam(7);
                                }

                                if (filterType != 3 || !isSliding && !isScrolling) {
                                    toggleItemLink(activeCells[currentLevel3][hoverIndex2].getParam(7));
                                }

                                // The boss match does not stay hovered; the previous hover is put
                                // back.
                                if (bossDetected) {
                                    hoverIndex2 = prevHover;
                                    return;
                                }
                            }
                        } else {
                            pendingMessage = null;
                            if (prevHover != -1 && (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11)) {
                                setPanelState(5);
                            }

                            if (!isIdle()) {
                                setParamA(11, 4, -1);
                                setParamB(11, 4, 0);
                                if (currentMenuId != -1) {
                                    currentMenuId = -1;
                                }

                                suspendItem(10, 6);
                            }
                        }
                    }
                }
            }
        }
    }

    //Returns selected item value
    private static int selectedItemValue() {
        short result = -1;
        // Returns -1 when nothing is hovered or the hovered cell has no slot (param 8 is -1).
        // Otherwise it returns field 4 of the entityParams row named by param 6.
        if (hoverIndex2 != -1) {
            short slotIdx = activeCells[currentLevel3][hoverIndex2].getParam(8);
            if (slotIdx != -1) {
                short param6 = activeCells[currentLevel3][hoverIndex2].getParam(6);
                int offset = param6 * 6;
                result = entityParams[4 + offset];
            }
        }
        return result;
    }

    //Recompute tile cost
    private static int setTileCost(int slotIndex, int cost) {
        // cellData rows are 12 shorts; field 0 holds the cost. The old cost is returned so the
        // caller can compare it.
        int offset = slotIndex * 12;
        short oldValue = cellData[offset + 0];
        cellData[offset + 0] = (short) cost;

        // A sound plays whenever bit value 4 is set in the new cost, even if the cost has not
        // changed.
        if ((0xFF & cost & 4) == 4)
            SoundPlayer.play(118);

        int tileCost = mapIndex(1, cost, slotIndex);
        setTile(tileMap, tileCost, -1);
        return oldValue;
    }

    private static boolean triggerTileEvent(int slotIdx, int oldCost, int newCost) {
        boolean hasNotification = false;
        // A change counts only if the low byte differs and the old low byte was not 16.
        boolean costChanged = ((0xFF & oldCost) != (0xFF & newCost) && (0xFF & oldCost) != 16);
        short tileAttr = getTileAttribute(slotIdx);
        // Only slots 67 to 69 and 4 to 65 can notify; slot 66 and slots 0 to 3 never do.
        if (slotIdx > 66 && slotIdx < 70) {
            if (costChanged && (4 & (0xFF & newCost)) == 4 && !loopingFlag) {
                hasNotification = true;
                setRowData(10246, tileAttr, 134, 19);
            }
        } else if (slotIdx > 3 && slotIdx < 66) {
            if (costChanged) {
                // Bits 4, 8 and 32 are tested in that order, and only the first one set produces a
                // notification.
                if ((4 & (0xFF & newCost)) == 4) {
                    // The tier comes from the high byte of field 1 of the slot's cellData row.
                    int tier = cellData[slotIdx * 12 + 1] >> 8;
                    short itemCount = itemTable[tier][11];
                    if (!loopingFlag) {
                        hasNotification = true;
                        setRowData(10242, tileAttr, 141, itemCount);
                    }
                    if (hudActive && !viewportSet && !gameRestarting && activeSlot != 5) {
                        addSpriteFull(buttons[6], 0, 5, 20, 9, 0, 1, false, false, -1, -1, 0, 0);
                        countUnlockedRows(activeSlot);
                    }
                } else if ((8 & (0xFF & newCost)) == 8 && !loopingFlag) {
                    hasNotification = true;
                    setRowData(10249, tileAttr, 134, 6);
                } else if ((32 & (0xFF & newCost)) == 32 && !loopingFlag) {
                    hasNotification = true;
                    setRowData(10240, tileAttr, 134, 6);
                }
            }
        }
        return hasNotification;
    }

    public static void toggleItemLink(int slotIdx) {
        // -1 means no link and is ignored.
        if (slotIdx != -1) {
            // While a script is active and no script is stored, the first inactive script is
            // stored. Otherwise the linked script is finished, and the stored one is cleared when
            // it matches.
            if (hasActiveScript() && activeScript == -1) {
                int scriptIdx = indexOfScript(slotIdx);
                if (!isScriptActive(scriptIdx)) {
                    activeScript = indexOfScript(slotIdx);
                }
            } else {
                if (activeScript == -1 || activeScript != indexOfScript(slotIdx)) {
                    finishScript(indexOfScript(slotIdx));
                } else {
                    finishScript(activeScript);
                    activeScript = -1;
                }
            }
        }
    }

    private static void startTimer(int a1, int a2) {
        exitY = a2;
        // Cuts the duration by 10 percent per step of flags2[16]. For example, 5000 with
        // flags2[16] = 2 becomes 5000 − 1000 = 4000.
        timerMax = a1 - (a1 * flags2[16] * 10) / 100;
        startTime = 0;
        updateTimerSlice(0);
    }

    private static void resetTimer() {
        startTime = 0;
        dirtyFlags2[6] |= 1;
    }

    private static boolean tickTimer() {
        startTime += frameDelta;
        // Elapsed time as a fraction of timerMax in 1/256 units: startTime·65536/timerMax, then
        // shifted down by 8. With timerMax 4000 and startTime 1000 this gives 64, so the slice
        // becomes 192. timerMax must not be zero.
        int fraction = (int) (((startTime << 8) << 16) / ((timerMax << 8)) >> 8);

        // Once elapsed time reaches timerMax the slice is left at its last value and the caller
        // gets false.
        if (fraction >= 256)
            return false;

        updateTimerSlice(256 - fraction);
        return true;
    }

    private static void updateTimerSlice(int a1) {
        loadBounds(6, 1);
        // Scales exitY by a1/256 with two 8-bit shifts. For example, exitY 200 and a1 192 give
        // 51200·192 >> 8 = 38400, then >> 8 = 150.
        exitX = (int) ((long) (exitY << 8) * a1 >> 8);
        exitX = exitX >> 8;
        dirtyFlags2[6] |= 1;
        // Only the third bound value changes; the others are passed on from cameraPos2.
        setBounds(6, 1, cameraPos2[0], cameraPos2[1], exitX, cameraPos2[3]);
    }

    private static void flushPending(boolean a1, int a2) {
        if (pendingSlot2 > -1 && a2 != -1) {
            // Pending slot numbers exclude the first four cell rows, hence the +4.
            setTileCost(pendingSlot2 + 4, a2);
        }
        if (a1)
            queueEvent(276);
    }

    private static void setCurrentRecord(int a1) {
        // -1 is ignored, and nothing happens before frameData is loaded.
        if (frameData != null && a1 != -1) {
            commandList[sceneIndex] = a1;
            activateRecord(sceneIndex);
        }
    }

    private static void activateRecord(int a1) {
        // -1 in commandList means the scene has no record.
        if (commandList[a1] != -1) {
            int idx = commandList[a1];
            dirtyFlags[idx] |= 1;

            // Slots are set only when no event is being processed.
            if (eventDepth == 0)
                setSlots(frameData[commandList[a1]][0], frameData[commandList[a1]][1]);

            if (selectedRecord > -1 || layoutMode != 0 || lastKeyCode != 0)
                setCursorIndex(0, frameData[commandList[a1]][2]);
        }
    }

}
