import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * handleState and handleKey2 branch on the same codes: 2 runs the per-frame logic, 3 draws, 0 and
 * 5 set up, and 1 and 4 end by clearing roundActive.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static boolean running = true;
    public static int frameCounter = 0;
    public static long lastFrameTime = 0L;
    public static boolean running2 = true;
    public static int sceneIndex;
    public static int[] flags;
    public static int[] dataOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[] tileData2;
    public static int cursorX3;
    public static int cursorY3;
    public static int computeCursor;
    public static int scrollX;
    public static boolean needsRedraw;
    public static int clipY2;
    public static int clipWidth;
    public static int cameraY2;
    public static byte[] keyBuffer = new byte[16];
    public static boolean soundEnabled = false;
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    public static int viewLeft;
    public static int boardY;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static short[][][] mapLayers;
    public static int[] columnCounts;
    public static int[] levelHeights;
    public static int[] heightTable;
    public static int scrollX2;
    public static int scrollY;
    public static Graphics backBuffer;
    public static byte[] compressedData;
    public static boolean buttonHeld;
    public static int animPhase2;
    public static boolean dirty2;
    public static boolean isPaused;
    public static int phase;
    public static int cameraY3;
    public static int animIndex;
    public static int clipRight;
    public static int optionIndex;
    public static int bgY;
    public static boolean gameOver2;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int anchorY;
    public static int anchorX;
    public static int animPhase;
    public static int cursorMaxY;
    public static boolean roundActive;
    public static int actionCount;
    public static int comboCount;
    public static boolean hasMusic;
    public static int animTick2;
    public static boolean hasFocus;
    public static int activeSlot;
    public static int hitCount;
    public static boolean needsRedraw2;
    public static int[] cameraPos2;
    public static Sprite[] activeSprites;
    public static Sprite[] buttons;
    public static boolean optionFlag;
    public static short[] progress;
    public static short[] prices;
    public static short[][] frameData;
    public static int[] commandList;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int hoverIndex2;
    public static int bonusTimer;
    public static int[][] tileMap;
    public static int filterType;
    public static int filterParam;
    public static int lastFilterType;
    public static int modeParam;
    public static int modeCounter;
    public static int boardMode;
    public static int dialogIndex;
    public static int flagBits;
    public static short[] cellFlags;
    public static short[] cellData;
    public static short[][] itemTable;
    public static short[][] layerTable;
    public static Actor[][] actorGrid;
    public static Actor[][] cardGrid;
    public static Actor[] activeActors;
    public static byte currentLevel3 = 0;
    public static boolean boardReady;
    public static boolean isLoading;
    public static int pendingSlot2;
    public static int nextState;
    public static int revealedCount;
    public static int[] slotCards;
    public static int[] slotPositions;
    public static int drawCounter;
    public static int scoreAccumulator;
    public static int[] pairBuffer;
    public static boolean allMatched;
    public static boolean timerPhase;
    public static boolean timerEnabled;
    public static boolean mismatchFlag;
    public static boolean introShown;
    public static int timerColor;
    public static int timerTicks;
    public static byte livesLeft;
    public static byte triesLeft;
    public static int[] hintList;
    public static short[] partyData;
    public static short[] loadBuffer;
    public static int bufferIndex;
    public static int currentMenuId = -1;
    public static boolean bossSpawned = false;

    private static void handleState(int state) {
        if (state == 2) {
            if (isSpriteFlagged(cellFlags[0])) {
                setSlotLoop(cellFlags[0], false);
            }
            if (!hasStateFlag(65536) && !dispatchEvent(20)) {
                if (hasStateFlag(262176)) {
                    handleCommand2(23, 0);
                }
                if (dispatchEvent(4)) {
                    dirtyFlags[6] |= 1;
                    setParamA(11, 4, 7689);
                    setParamB(11, 4, 0);
                    if (currentMenuId != 7689) {
                        currentMenuId = 7689;
                    }
                }
                // nextState 0 starts the game on the first update and 1 finishes setup on the
                // next. After that, -1 leaves only the per-frame work.
                if (nextState == 0) {
                    boardReady = true;
                    startNewGame();
                    nextState = 1;
                    resetRoundState();
                } else if (nextState == 1) {
                    hoverIndex2 = 0;
                    // flagBits keeps its bits in 0xf000 and ORs in the level's param 6. For
                    // example, 0x3005 with param 0x0020 gives 0x3020.
                    flagBits = activeActors[currentLevel3].getParam(6) | flagBits & 0xf000;
                    nextState = -1;
                } else if (nextState == 4) {
                    // Copies 14 shorts from partyData[28] into record bufferIndex of loadBuffer;
                    // bufferIndex 2 fills loadBuffer[28..41]. Then state 11 takes over.
                    System.arraycopy(partyData, 28, loadBuffer, bufferIndex * 14, 14);
                    pushState(11);
                    return;
                }
                if (nextState != 5) {
                    // When the timer has expired and no load is pending, nextState 4 makes the
                    // next update store the record and leave.
                    if (!tickTimer() && !isLoading) {
                        SoundPlayer.playEffect(109);
                        setRowData(6915, -1, 134, -1);
                        nextState = 4;
                    } else {
                        dirtyFlags[11] |= 1;
                        dirtyFlags[6] |= 1;
                    }
                }
                updateInput();
                updateCursor();
                updateSelection();
                updateScripts();
                return;
            }
            finishRound(triesLeft <= 0);
            saveState();
            saveSaveData();
            queueSceneSimple(hitCount, false);
            removeCommand(51);
            switchState(6);
            return;
        }
        if (state == 3) {
            updateHeldState();
            if (isPaused) {
                applyClip(10, 0, 0);
                drawParticles();
            }
            applyClip(6, 0, 18);
            if (activeSlot == 8 && livesLeft > 0) {
                int changed = 0;
                Object placeholder = null;
                // The scan stops at the first actor with typeId 73 or more instead of skipping it,
                // so actors after it are never checked.
                for (int k = 0; k < cardGrid[currentLevel3].length && cardGrid[currentLevel3][k].typeId < 73; k++) {
                    Actor actor;
                    if ((actor = cardGrid[currentLevel3][k]).getAttribute(6) != 0 && actor.getAttribute(5) == 0 && actor.counter >= actor.getLength() - 1) {
                        actor.setAttribute(5, 3);
                        actor.setFlag(5, 2);
                        actor.advance();
                        changed = 1;
                    }
                }
                // livesLeft drops once per frame in which any actor changed, not once per actor.
                if (changed != 0) {
                    livesLeft--;
                }
            }
            paintObjects(0);
            if (hintList != null) {
                screenGraphics.setClip(0, 34, 240, 25);
                activeSprites[actorGrid[currentLevel3][75].spriteIndex].drawSprite(screenGraphics, 0, 0, 34, 0, 0, 0);
                // Hints are centred 16 px apart on a 240-wide strip; 3 hints start at (240 - 48) /
                // 2 = 96.
                int x = 240 - hintList.length * 16 >> 1;
                for (int k = 0; k < hintList.length; k++) {
                    Sprite sprite;
                    Graphics target;
                    int frame;
                    if (hintList[k] == -1) {
                        sprite = activeSprites[actorGrid[currentLevel3][76].spriteIndex];
                        target = screenGraphics;
                        frame = 11;
                    } else {
                        // frameIndex is set on the shared sprite and stays at the last hint's
                        // value after the loop.
                        activeSprites[actorGrid[currentLevel3][76].spriteIndex].frameIndex = hintList[k];
                        sprite = activeSprites[actorGrid[currentLevel3][76].spriteIndex];
                        target = screenGraphics;
                        frame = 12;
                    }
                    sprite.drawSprite(target, frame, x, 40, 0, 0, 0);
                    x += 16;
                }
            }
        } else {
            if (state == 0) {
                setBounds(6, 0, 0, 0, 240, 16);
                setBounds(6, 1, 30, 4, 180, 9);
                if (activeActors[currentLevel3].getParam(12) != -1) {
                    SoundPlayer.playMusic(activeActors[currentLevel3].getParam(12));
                }
                // hitCount keeps the previous slot so that state 1 can restore it.
                hitCount = activeSlot;
                // The scene data starts with a 4-byte big-endian slot id; dataPos is left just
                // past it.
                dataPos = dataOffsets[sceneIndex];
                activeSlot = readIntBE(levelData, dataPos);
                dataPos += 4;
                setCurrentRecord(activeSlot, false);
                pushState(6);
                animPhase = 0;
                cursorMaxY = -1;
                boardReady = false;
                // dialogIndex counts the four leading records too, so subtracting 4 gives the cell
                // index used by the (i + 4) * 12 addressing.
                pendingSlot2 = dialogIndex - 4;
                hoverIndex2 = -1;
                nextState = 0;
                dirty2 = true;
                return;
            }
            if (state == 1) {
                if (activeActors[currentLevel3].getParam(12) != -1) {
                    SoundPlayer.playMusic(activeActors[currentLevel3].getParam(12));
                }
                animPhase = 0;
                cursorMaxY = -1;
                // Like state 4, this falls through to clearing roundActive.
                activeSlot = hitCount;
            } else {
                if (state == 5) {
                    clampCamera();
                    setViewport(0, 43, 240, 216);
                    // -1 marks the cursor as not yet anchored; states 0 and 1 set it.
                    if (cursorMaxY == -1) {
                        animPhase = 0;
                        cursorMaxY = anchorY;
                    }
                    resetSlots2();
                    initSlots();
                    setCameraTarget(activeActors[currentLevel3].getParam(4), activeActors[currentLevel3].getParam(5));
                    flagBits = activeActors[currentLevel3].getParam(6) | flagBits & 0xf000;
                    applyLayers();
                    resumeItem(11, 13);
                    resumeItem(11, 14);
                    setParamA(11, 14, -1);
                    setParamA(11, 4, activeActors[currentLevel3].getParam(7));
                    setParamB(11, 4, 0);
                    if (currentMenuId != activeActors[currentLevel3].getParam(7)) {
                        currentMenuId = activeActors[currentLevel3].getParam(7);
                    }
                    dirtyFlags[11] |= 1;
                    updateMenuPanel(6919, 5, activeActors[currentLevel3].getParam(8), activeActors[currentLevel3].getParam(9));
                    setSlots(activeActors[currentLevel3].getParam(10), activeActors[currentLevel3].getParam(11));
                    setCursorIndex(0, 0);
                    viewWidth = 240;
                    anchorY = viewWidth;
                    animPhase = 0;
                    cursorMaxY = 240;
                    dirtyFlags[6] |= 1;
                    // soundEnabled is cleared once the level track starts, so only the first entry
                    // with it set restarts music.
                    if (soundEnabled && activeActors[currentLevel3].getParam(12) != -1) {
                        SoundPlayer.stopAll();
                        SoundPlayer.playTrack(activeActors[currentLevel3].getParam(12), -1);
                        soundEnabled = false;
                        return;
                    }
                    return;
                }
                if (state != 4) {
                    return;
                }
            }
            roundActive = false;
        }
    }

    // Compares one cell of the left half with its twin in the right half and marks the result.
    private static int calcProgress(int index) {
        int total = columnCounts[currentLevel3] * levelHeights[currentLevel3];
        // Indexes past the last left-half cell return -1, which checkMatch reads as the end of
        // scoring.
        if (index >= total) {
            return -1;
        }
        int matches = 0;
        int color = -38400;
        int col = index % columnCounts[currentLevel3];
        int row = (index - col) / columnCounts[currentLevel3];
        // The twin sits columnCounts further along the same row, so every row needs at least twice
        // columnCounts entries.
        if (mapLayers[currentLevel3][row][col] == mapLayers[currentLevel3][row][col + columnCounts[currentLevel3]]) {
            matches++;
            color = -16711936;
        }
        fillStripesOn(color, (columnCounts[currentLevel3] + col) * tileWidths[currentLevel3], row * tileWidths[currentLevel3], tileWidths[currentLevel3], tileHeights[currentLevel3], 2, bufferGraphics);
        int percent;
        // matches is 0 or 1, so each in-range call yields 0 or 100/total rounded down. With total
        // 16 a full match sums to 16 * 6 = 96, which just reaches the threshold in checkMatch.
        // With total 25 each match gives 4, so 24 of 25 also reach 96.
        return percent = matches * 100 / total;
    }

    private static int countMatchingCells(int value) {
        int count = 0;
        if (boardMode == 1) {
            for (int i = 0; i < 62; i++) {
                // Records 0..3 are skipped: cell i starts at short (i + 4) * 12, so cell 0 starts
                // at 48. Its item id is the high byte of the record's second short.
                int pos = (i + 3 + 1) * 12;
                // Mode 1 counts cells whose first short has bits 0x1 and 0x2 clear and 0x400 set.
                // Mode 2 needs both 0x400 and 0x2 set (0x402 = 1026). Any other mode counts
                // nothing.
                if (itemTable[cellData[pos + 1] >> 8][13] == value && (0xff & cellData[pos + 0] & 2) != 2 && (0xff & cellData[pos + 0] & 1) != 1
                        && (0xff00 & cellData[pos + 0] & 0x400) == 1024) {
                    count++;
                }
            }
        } else if (boardMode == 2) {
            for (int i = 0; i < 62; i++) {
                int pos = (i + 3 + 1) * 12;
                if (itemTable[cellData[pos + 1] >> 8][13] == value && (cellData[pos + 0] & 0x402) == 1026) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean containsCell(int cell, int group) {
        // A group of -1 matches no cell.
        if (group > -1) {
            for (int i = 0; i < layerTable[group].length; i++) {
                // layerTable holds record numbers, which run 4 ahead of cell indices.
                if (layerTable[group][i] - 4 == cell) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsSlot(int slot, int count) {
        for (int i = 0; i < count; i++) {
            if (slot == slotPositions[i]) {
                return true;
            }
        }
        return false;
    }

    private static void setupLevelSlots() {
        int pos = (pendingSlot2 + 3 + 1) * 12;
        int groupIndex = findGroupIndex(pendingSlot2);
        // The extra entry is for the pending cell, which the loop below takes even when its flags
        // fail the test.
        int count = countMatchingCells(itemTable[cellData[pos + 1] >> 8][13]) + 1;
        short value = itemTable[cellData[pos + 1] >> 8][13];
        int total = getSlotCount(findSlot(activeActors[currentLevel3].spriteIndex));
        int offset;
        // Cells in the pending cell's group all share sprite offset. Other cells take sprites from
        // next upward, wrapping to 0. A total of 0 makes this modulo throw.
        int next = (offset = frameCounter % total) + 1;
        slotCards = new int[count];
        slotPositions = new int[count];
        int n = 0;
        int cell = 48;
        if (boardMode == 1) {
            for (int i = 0; i < 62; i++) {
                if (itemTable[cellData[cell + 1] >> 8][13] == value && ((0xff & cellData[cell + 0] & 1) != 1 && (0xff & cellData[cell + 0] & 2) != 2
                        && (0xff00 & cellData[cell + 0] & 0x400) == 1024 || i == pendingSlot2)) {
                    slotCards[n] = i;
                    int[] arr;
                    int idx;
                    short base;
                    int add;
                    if (groupIndex != -1) {
                        if (!containsCell(i, groupIndex)) {
                            if (next == offset) {
                                next++;
                            }
                            if (next >= total) {
                                next = 0;
                            }
                            slotPositions[n++] = activeActors[currentLevel3].spriteIndex + next;
                            next++;
                        } else {
                            arr = slotPositions;
                            idx = n;
                            n++;
                            base = activeActors[currentLevel3].spriteIndex;
                            add = offset;
                            arr[idx] = base + add;
                        }
                    } else {
                        // With no group, every cell gets a sprite not yet used among the first n
                        // slots. This loop ends only while the sprite range still has an unused
                        // one.
                        do {
                            if (++next >= total) {
                                next = 0;
                            }
                        } while (containsSlot(activeActors[currentLevel3].spriteIndex + next, n));
                        arr = slotPositions;
                        idx = n;
                        n++;
                        base = activeActors[currentLevel3].spriteIndex;
                        add = next;
                        arr[idx] = base + add;
                    }
                }
                cell += 12;
            }
        } else if (boardMode == 2) {
            if (groupIndex == 4) {
                // In mode 2, group 4 pins the shared sprite to 3, while next was already derived
                // from the original offset.
                offset = 3;
            }
            for (int i = 0; i < 62; i++) {
                if (itemTable[cellData[cell + 1] >> 8][13] == value && ((cellData[cell + 0] & 0x402) == 1026 || pendingSlot2 == i)) {
                    slotCards[n] = i;
                    if (containsCell(i, groupIndex)) {
                        slotPositions[n++] = activeActors[currentLevel3].spriteIndex + offset;
                    } else {
                        if (next == offset) {
                            next++;
                        }
                        if (next >= total) {
                            next = 0;
                        }
                        slotPositions[n++] = activeActors[currentLevel3].spriteIndex + next;
                        next++;
                    }
                }
                cell += 12;
            }
        }
        shuffleSlots();
        revealedCount = 1;
    }

    private static void shuffleSlots() {
        int last = slotCards.length - 1;
        // At step i the range is length - 1 - i, so i + r never passes length - 2 and the swap
        // stays in bounds. With one card the loop does not run, which also avoids a modulo by
        // zero.
        for (int i = 0; i < slotCards.length - 1; i++) {
            long now;
            int r = (int) ((now = System.currentTimeMillis()) % last);
            int tmpCard = slotCards[i];
            int tmpPos = slotPositions[i];
            slotCards[i] = slotCards[i + r];
            slotPositions[i] = slotPositions[i + r];
            slotCards[i + r] = tmpCard;
            slotPositions[i + r] = tmpPos;
            last--;
        }
        // The pending cell must sit at index 0, because revealPair always pairs slot 0 with slot
        // revealedCount.
        moveSlotToFront(pendingSlot2);
        int range;
        // Avoid the first two slots sharing the same sprite.
        if ((range = slotCards.length - 1) > 1 && slotPositions[0] == slotPositions[1]) {
            // This needs at least 3 cards. With 5 cards, range becomes 3 and r falls in 1..3, so
            // slot 1 swaps with one of slots 2..4. The slot swapped in is not rechecked.
            range--;
            long now;
            int r = (int) ((now = System.currentTimeMillis()) % range) + 1;
            int tmpCard = slotCards[1];
            int tmpPos = slotPositions[1];
            slotCards[1] = slotCards[1 + r];
            slotPositions[1] = slotPositions[1 + r];
            slotCards[1 + r] = tmpCard;
            slotPositions[1 + r] = tmpPos;
        }
    }

    private static void moveSlotToFront(int value) {
        for (int i = 0; i < slotCards.length; i++) {
            if (slotCards[i] == value) {
                int tmpCard = slotCards[0];
                int tmpPos = slotPositions[0];
                slotCards[0] = slotCards[i];
                slotCards[i] = tmpCard;
                slotPositions[0] = slotPositions[i];
                slotPositions[i] = tmpPos;
                return;
            }
        }
    }

    private static void revealPair(int index) {
        pairBuffer[0] = slotPositions[0];
        pairBuffer[1] = slotPositions[revealedCount];
        setPairState(pairBuffer, 0, true);
        clampCamera();
        setParamA(commandList[index], 2, itemTable[cellData[(slotCards[revealedCount] + 3 + 1) * 12 + 1] >> 8][1]);
        setParamA(commandList[index], 1, itemTable[cellData[(pendingSlot2 + 3 + 1) * 12 + 1] >> 8][1]);
    }

    private static void resetTimer(boolean enabled) {
        timerPhase = false;
        timerEnabled = enabled;
        // Starting at -1 makes the first counted tick 0.
        timerTicks = -1;
    }

    private static void updateTimer() {
        if (timerEnabled) {
            timerPhase = !timerPhase;
            // Ticks advance on every second call. From a reset the count reaches 3 on the seventh
            // call, which stops the timer.
            if (timerPhase) {
                timerTicks++;
                if (timerTicks == 3) {
                    resetTimer(false);
                    // The first expiry starts the board. A later one stores partyData[14..27] in
                    // the load buffer and switches to state 11.
                    if (!boardReady) {
                        boardReady = true;
                        introShown = false;
                        lastFilterType = filterType;
                        filterType = 4;
                        startTimer(5000, 120);
                        setBounds(6, 0, 0, 0, 0, 0);
                        setBounds(6, 1, 60, 2, 120, 7);
                        isLoading = false;
                        if (bossSpawned) {
                            clampCamera();
                            return;
                        }
                    } else {
                        System.arraycopy(partyData, 14, loadBuffer, bufferIndex * 14, 14);
                        pushState(11);
                    }
                    return;
                }
            }
            timerColor = timerTicks == 0 ? 0 : timerTicks == 1 ? -3346706 : -13421773;
        }
    }

    private static void drawTimer() {
        if (timerEnabled) {
            fillStripesOn(timerColor, timerPhase ? 0 : tileWidths[currentLevel3] << 2, timerTicks, tileWidths[currentLevel3] << 2, tileHeights[currentLevel3] << 2, 3, bufferGraphics);
        }
    }

    /**
     * slotCards is dropped before setupLevelSlots rebuilds it. That call leaves revealedCount at
     * 1, so the first pair is slots 0 and 1.
     */
    private static void startLevel(int index) {
        allMatched = false;
        mismatchFlag = false;
        slotCards = null;
        drawCounter = 0;
        scoreAccumulator = 0;
        setupLevelSlots();
        revealPair(index);
        setParamA(commandList[index], 2, itemTable[cellData[(slotCards[revealedCount] + 3 + 1) * 12 + 1] >> 8][1]);
        setParamA(commandList[index], 1, itemTable[cellData[(pendingSlot2 + 3 + 1) * 12 + 1] >> 8][1]);
        startTimer(5000, 120);
        setBounds(6, 0, 0, 0, 0, 0);
        setBounds(6, 1, 60, 2, 120, 7);
        isLoading = false;
        handleCommand2(37, 0);
    }

    private static void drawRemaining() {
        int y = 110;
        backBuffer.setClip(0, 0, 240, 320);
        // One marker is drawn per card not yet revealed, 6 px apart from x 110 on row 238. For
        // example, 5 cards with 2 revealed give markers at x 110, 116 and 122.
        for (int i = 0; i < slotCards.length - revealedCount; i++) {
            buttons[6].drawSprite(backBuffer, 9, y, 238, 0, 0, 0);
            y += 6;
        }
    }

    private static void checkMatch() {
        int progressValue;
        // Each call scores one cell and advances drawCounter. A full check takes total + 1 calls:
        // one per cell, plus the call that gets -1 and decides.
        if ((progressValue = calcProgress(drawCounter++)) != -1) {
            scoreAccumulator += progressValue;
            return;
        }
        boolean matched;
        // allMatched only becomes true here and is cleared in startLevel, so once set it holds for
        // the rest of the level.
        if (matched = scoreAccumulator >= 96) {
            allMatched = true;
        }
        // The round is lost whenever the computed outcome differs from mismatchFlag. So a full
        // match while mismatchFlag is false also takes this branch.
        if (matched != mismatchFlag) {
            setRowData(6913, -1, 134, -1);
            setRowData(6925, -1, 134, -1);
            nextState = 4;
            SoundPlayer.playEffect(109);
            return;
        }
        if (allMatched) {
            setRowData(6917, -1, 134, -1);
            setRowData(6921, -1, 134, -1);
            SoundPlayer.playEffect(108);
            flushPending(true, 520);
            return;
        }
        // With cards left, nextState 3 makes the next update reveal the following card against the
        // pending one.
        if (revealedCount < slotCards.length - 1) {
            setRowData(6921, -1, 134, -1);
            nextState = 3;
            return;
        }
        setRowData(6924, -1, 134, -1);
        setRowData(6921, -1, 134, -1);
        SoundPlayer.playEffect(108);
        flushPending(true, 528);
    }

    private static void handleKey2(int key, int type) {
        if (type == 2) {
            if (hasStateFlag(65536) || dispatchEvent(20)) {
                // countOutcome runs only when the round is left with cards still unrevealed.
                if (revealedCount < slotCards.length - 1) {
                    countOutcome(allMatched);
                }
                saveState();
                saveSaveData();
                queueSceneSimple(hitCount, false);
                removeCommand(51);
                switchState(6);
                return;
            }
            if (hasStateFlag(393248)) {
                handleCommand2(37, 0);
            }
            switch (nextState) {
                case 0:
                    startLevel(key);
                    nextState = -1;
                    resetTimer(false);
                    break;
                case 2:
                    setSlots(activeActors[currentLevel3].getParam(10), 0);
                    // The match is scored only while the scroll position differs from the board
                    // position in tiles.
                    if (scrollX2 != -viewLeft / tileWidths[currentLevel3] || scrollY != -boardY / tileHeights[currentLevel3]) {
                        checkMatch();
                    }
                    return;
                case 3:
                    revealedCount++;
                    revealPair(key);
                    dirtyFlags2[commandList[key]] |= 8;
                    dirtyFlags2[commandList[key]] |= 4;
                    startTimer(5000, 120);
                    setBounds(6, 0, 0, 0, 0, 0);
                    setBounds(6, 1, 60, 2, 120, 7);
                    resetRoundState();
                    isLoading = false;
                    scoreAccumulator = 0;
                    drawCounter = 0;
                    nextState = -1;
                    break;
                case 4:
                    System.arraycopy(partyData, 28, loadBuffer, bufferIndex * 14, 14);
                    pushState(11);
                    return;
                default:
                    break;
            }
            // isLoading makes the countdown start only once per expiry; it is cleared when a card
            // or level starts.
            if (!tickTimer() && !isLoading) {
                resetTimer(true);
                isLoading = true;
            } else {
                dirtyFlags[5] |= 1;
            }
            updateInput();
            updateCursor();
            updateTimer();
            updateSelection();
            updateScripts();
            // type 0 zeroes frameData[5], so this sets it once on the first update after entry.
            if (frameData[5][0] == 0) {
                frameData[5][0] = 2;
                frameData[5][1] = 15;
                return;
            }
        } else {
            if (type == 3) {
                updateHeldState();
                if (isPaused) {
                    applyClip(10, 0, 0);
                    drawParticles();
                }
                renderMap(true);
                drawTimer();
                applyClip(commandList[key], 0, 0);
                drawRemaining();
                loadBounds(6, 0);
                setBounds(6, 0, cameraPos2[0], cameraPos2[1], cameraPos2[2], cameraPos2[3]);
                applyClip(6, 0, 223);
                int xStart = 12;
                // count slices of the sprite sheet are drawn side by side.
                int count = heightTable[currentLevel3] / columnCounts[currentLevel3];
                int cellW = columnCounts[currentLevel3] * tileWidths[currentLevel3];
                int cellH = levelHeights[currentLevel3] * tileHeights[currentLevel3];
                int clipX0 = 12;
                for (int i = 0; i < count; i++) {
                    backBuffer.setClip(clipX0, 110, cellW, cellH);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    backBuffer.drawImage(spriteSheet, xStart, 110, 20);
                    // The image origin moves 24 px per slice while the clip moves 24 + cellW, so
                    // each window shows the next cellW-wide slice of the image. With cellW 40, the
                    // second window spans x 76..116 and shows image columns 40..80.
                    clipX0 = (xStart += 24) + cellW;
                }
                paintObjects(0);
                return;
            }
            if (type == 0) {
                if (activeActors[currentLevel3].getParam(12) != -1) {
                    SoundPlayer.playMusic(activeActors[currentLevel3].getParam(12));
                }
                hitCount = activeSlot;
                dataPos = dataOffsets[sceneIndex];
                activeSlot = readIntBE(levelData, dataPos);
                dataPos += 4;
                introShown = true;
                queueCommand(2, 12);
                setCurrentRecord(activeSlot, false);
                unloadChunk(5);
                removeCommand(51);
                pushState(6);
                animPhase = 0;
                cursorMaxY = -1;
                boardReady = false;
                pendingSlot2 = dialogIndex - 4;
                int dummy = 0;
                hoverIndex2 = -1;
                nextState = 0;
                // Clearing frameData[5] lets the first update after entry set it to 2 and 15.
                frameData[5][0] = 0;
                frameData[5][1] = 0;
                return;
            }
            if (type == 1) {
                if (activeActors[currentLevel3].getParam(12) != -1) {
                    SoundPlayer.playMusic(activeActors[currentLevel3].getParam(12));
                }
                setPosition(12);
                animPhase = 0;
                cursorMaxY = -1;
                // Like type 4, this falls through to clearing roundActive.
                activeSlot = hitCount;
            } else {
                if (type == 5) {
                    if (!introShown) {
                        introShown = true;
                    }
                    setViewport(0, 43, 240, 216);
                    if (cursorMaxY == -1) {
                        animPhase = 0;
                        cursorMaxY = anchorY;
                    }
                    resetSlots2();
                    initSlots();
                    setCameraTarget(activeActors[currentLevel3].getParam(4), activeActors[currentLevel3].getParam(5));
                    flagBits = activeActors[currentLevel3].getParam(6) | flagBits & 0xf000;
                    applyLayers();
                    resumeItem(11, 13);
                    resumeItem(11, 14);
                    setParamA(11, 14, -1);
                    setParamA(11, 4, activeActors[currentLevel3].getParam(7));
                    setParamB(11, 4, 0);
                    if (currentMenuId != activeActors[currentLevel3].getParam(7)) {
                        currentMenuId = activeActors[currentLevel3].getParam(7);
                    }
                    dirtyFlags[11] |= 1;
                    updateMenuPanel(6919, 5, activeActors[currentLevel3].getParam(8), activeActors[currentLevel3].getParam(9));
                    setSlots(activeActors[currentLevel3].getParam(10), activeActors[currentLevel3].getParam(11));
                    setCursorIndex(0, 0);
                    centerCamera();
                    dirtyFlags[6] |= 1;
                    clampCamera();
                    if (soundEnabled && activeActors[currentLevel3].getParam(12) != -1) {
                        SoundPlayer.stopAll();
                        SoundPlayer.playTrack(activeActors[currentLevel3].getParam(12), -1);
                        soundEnabled = false;
                    }
                    loadTileMap(tileMap, -1, -1);
                    return;
                }
                if (type != 4) {
                    return;
                }
            }
            roundActive = false;
        }
    }
}
