import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static boolean active = true;
    public static boolean visible = true;
    public static int scriptIndex;
    public static int[] scriptOffsets;
    public static byte[] scriptData;
    public static int scriptPos;
    public static int[] scratchValues;
    public static Sprite[] fonts = new Sprite[2];
    public static int frameCount;
    public static int tickCount;
    public static int keyStates;
    public static int keyEvents;
    public static boolean paused;
    public static int timer;
    public static int delay;
    public static int menuIndex;
    public static int menuCount;
    public static int loadStep = 0;
    public static String[] texts = new String[16];
    public static boolean musicRestartPending = false;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static int loadProgress;
    public static int loadTotal;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static Sprite[] tileSets;
    public static short[][][] tileMaps;
    public static int[] mapColumns;
    public static int[] mapRows;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static Graphics backGraphics;
    public static int blinkTimer;
    public static boolean dialogOpen;
    public static int selection;
    public static boolean messageShowing;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static Sprite cursorSprite;
    public static short[] pathX;
    public static short[] pathY;
    public static int animFrame;
    public static int animTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int scrollSpeed;
    public static byte[] saveData;
    public static int saveSlot;
    public static int loadSlot;
    public static boolean filterActive;
    public static boolean returnToMenu;
    public static boolean soundOn;
    public static boolean tooltipHidden;
    public static short[] pendingEventIds;
    public static short[] pendingEventArgs;
    public static boolean dragging;
    public static int scrollStep;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int worldWidth;
    public static int worldHeight;
    public static int scrollMin;
    public static int scrollMax;
    public static boolean sceneReady;
    public static int dragIndex;
    public static int hoverIndex;
    public static int zoom = 1;
    public static int selectedItem;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int room;
    public static int previousRoom;
    public static int lastRoom;
    public static int returnRoom;
    public static int[] hoverRect;
    public static int[][] actionSlots;
    public static int toolbarMode;
    public static Sprite[] iconSprites;
    public static int itemCount;
    public static short[] options;
    public static short[][] dialogLines;
    public static boolean walking;
    public static short[] labelInfo;
    public static boolean labelVisible;
    public static byte difficulty;
    public static short[][] textOffsets;
    public static int[] itemIcons;
    public static short modalCount;
    public static int cursorFrame;
    public static int[] sequencePositions;
    public static byte sequenceIndex;
    public static int selectedObject;
    public static int mode;
    public static int subMode;
    public static int previousMode;
    public static int previousSubMode;
    public static String tooltip;
    public static int tooltipStyle;
    public static int listCount;
    public static int[] listItems;
    public static int itemPage;
    public static int pendingMode;
    public static int pendingTarget;
    public static int sceneFlags;
    public static int exitTarget;
    public static short[] playerState;
    public static short[] objectTable;
    public static short[][] objectDefs;
    public static short[][] roomObjects;
    public static short[] roomTable;
    public static Entity[][] sceneEntities;
    public static Entity[][] sceneObjects;
    public static Entity[] sceneConfigs;
    public static byte chapter = 0;
    public static short displayFlags;
    public static boolean inOverview;
    public static short[] codeInput;
    public static short[] codeSolutions;
    public static short[] codeDigitEntities;
    public static short[] codeButtonEntities;
    public static int codeButton;
    public static int codeLength;
    public static int codeSuccessEvent;
    public static int codeRetryEvent;
    public static int codeHintEvent;
    public static int codeHintInterval;
    public static int codeAttempts;
    public static boolean codeAccepting;
    public static boolean codePuzzleActive;
    public static boolean refreshOverview;

    // Code-lock scene: phase 0 loads, 1 leaves, 2 updates, 3 draws, 4 suspends, 5 enters
    private static void handleCodePuzzleState(int phase) {
        if (phase == 2) {
            updateTimers();
            updateCursor();
            processInput();
            // Key 16, or a pointer press (65536) outside the view, leaves the scene unless Entity
            // flag 16 is set.
            if (!pollKey(16) && (!pollPointer(65536) || pointerInView())) {
                if (codePuzzleActive && (pollKey(16) || pollPointer(65536) && pointerInView())) {
                    handleCodeInput();
                    // The puzzle can end itself by clearing Entity flag 16 while handling input.
                    if (!Entity.hasFlag(16)) {
                        exitScene();
                        return;
                    }
                } else if (pollPointer(262176)) {
                    handlePointerTap();
                }
            } else if (!Entity.hasFlag(16)) {
                exitScene();
                return;
            }
            // Skipped whenever the scene was exited above.
            updateScene();
            return;
        }
        if (phase == 3) {
            if (codePuzzleActive && codeAccepting) {
                // Cleared before the check so a correct code stops further evaluation; only the
                // retry and failure branches set it again.
                codeAccepting = false;
                // Two codes are checked at once: codeSolutions[0..3] is the accepted code and
                // codeSolutions[4..7] is a second code that only counts as a retry.
                int firstMatch = 1;
                int secondMatch = 1;
                for (int digit = 0; digit < 4; digit++) {
                    // An empty digit (-1) shows frame 10, any entered digit shows its own value,
                    // so digit entities need frames 0 to 10.
                    sceneEntities[chapter][codeDigitEntities[digit]].set(5, codeInput[digit] == -1 ? 10 : 0 + codeInput[digit]);
                    if (codeInput[digit] != codeSolutions[digit]) {
                        firstMatch = 0;
                    }
                    if (codeInput[digit] != codeSolutions[4 + digit]) {
                        secondMatch = 0;
                    }
                }
                // A full code was entered: reset the input and react to the result
                if (codeLength >= 4) {
                    for (int digit = 0; digit < 4; digit++) {
                        codeInput[digit] = -1;
                    }
                    codeLength = 0;
                    int event;
                    if (firstMatch != 0) {
                        event = codeSuccessEvent;
                    } else if (secondMatch != 0) {
                        codeAccepting = true;
                        event = codeRetryEvent;
                    } else {
                        codeAttempts++;
                        codeAccepting = true;
                        // Only codes matching neither solution count as attempts, and every
                        // codeHintInterval-th one fires the hint instead of the retry event.
                        // codeHintInterval must be nonzero or the modulo throws.
                        if (codeAttempts % codeHintInterval == 0) {
                            event = codeHintEvent;
                        } else {
                            event = codeRetryEvent;
                        }
                    }
                    triggerEvent(event);
                }
            }
            clearScreen(backGraphics, 1);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The y of 43 matches the top of the view.
            backGraphics.drawImage(backgroundImage, 0, 43, 20);
            drawMode(subMode);
            drawToolbar(toolbarMode, subMode, true, 0);
            if (options[16] != 2 && (displayFlags & 8) == 8) {
                drawOverlay();
            }
            drawMessages();
            if (messageShowing) {
                drawMessage(10, 0, 0);
                drawMessageBox();
                return;
            }
        } else {
            if (phase == 0) {
                // The script entry for this scene starts with a 4-byte mode number that becomes
                // mode, subMode and pendingMode.
                scriptPos = scriptOffsets[scriptIndex];
                previousMode = mode;
                mode = readInt(scriptData, scriptPos);
                scriptPos += 4;
                previousSubMode = subMode;
                subMode = mode;
                pendingMode = mode;
                return;
            }
            if (phase == 1) {
                actionSlots[2][0] = -1;
                actionSlots[2][1] = -1;
                actionSlots[2][2] = -1;
                actionSlots[2][4] = -1;
                actionSlots[2][3] = -1;
                scrollMin = 0;
                scrollMax = -1;
                previousMode = mode;
                mode = 0;
                previousSubMode = subMode;
                subMode = 0;
                pendingMode = -1;
                pendingTarget = -1;
                if (codePuzzleActive) {
                    // Keeps only the top four flag bits (0xf000) and replaces the rest. For
                    // example sceneFlags 0x1234 with a slot value of 0x0056 gives 0x1056. This
                    // must run before codePuzzleActive is cleared.
                    sceneFlags = actionSlots[1][4] | sceneFlags & 0xf000;
                }
                codePuzzleActive = false;
                Object pending = null;
                for (int i = 0; i < sceneObjects[chapter].length; i++) {
                    Entity object;
                    (object = sceneObjects[chapter][i]).state = 0;
                    object.target = null;
                }
                if (returnToMenu) {
                    selectedObject = -1;
                    openMenu();
                    return;
                }
            } else {
                if (phase == 5) {
                    // The play area is 240x216 at y 43, so it ends at y 259 on the 240x320 screen.
                    setView(0, 43, 240, 216);
                    worldWidth = viewWidth;
                    worldHeight = viewHeight;
                    scrollMin = 0;
                    scrollMax = worldWidth;
                    // For example 240x216 puts the camera at (60, 162), a quarter across and three
                    // quarters down.
                    setCamera(viewWidth >> 2, viewHeight - (viewHeight >> 2));
                    clampCamera();
                    selectedObject = -1;
                    if (codePuzzleActive) {
                        short button;
                        // The button picked by codeButton becomes the selected object, so the
                        // cursor starts on it.
                        selectedObject = button = (short) Entity.slotOf(sceneEntities[chapter][codeButtonEntities[codeButton]].get(1));
                        selectObject(selectedObject);
                        showCursor(101);
                    }
                    setPointer(5891, 5, sceneConfigs[chapter].getParam(8), sceneConfigs[chapter].getParam(9));
                    setScrollLimits(3, 0);
                    setScrollOffset(0, 0);
                    enterState(2);
                    return;
                }
                if (phase == 4) {
                    leaveState(2);
                    if (options[16] != 2 && (displayFlags & 8) == 8) {
                        drawOverlay();
                    }
                }
            }
        }
    }

    private static void leaveRoom() {
        // Parameter 12 is the room's sound id, and -1 means the room has none.
        if (sceneConfigs[chapter].getParam(12) != -1) {
            SoundPlayer.unload(sceneConfigs[chapter].getParam(12));
        }
        clearItems();
        clearDialogs();
        clearAnimations();
        resetObjects();
    }

    // Sets the view rectangle and copies it to the clip rectangle
    private static void setView(int x, int y, int width, int height) {
        // After this call the clip rectangle equals the view until something changes it.
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    private static boolean checkOpenedObjects(boolean updateFlags, boolean runEvents) {
        for (int i = 0; i < 62; i++) {
            // Each object record is 12 shorts. Word 0 holds the flags and word 1 the definition
            // index in its high byte. Only objects 4 to 65 are scanned. Bits 0x200 and 0x8
            // together select definition field 5, and bits 0x200 and 0x10 select field 7. The
            // first branch wins if both match.
            if ((objectTable[(i + 3 + 1) * 12 + 0] & 0x208) == 520) {
                if (updateFlags) {
                    setObjectFlags(i + 3 + 1, 264);
                }
                if (runEvents) {
                    int definition = objectTable[(i + 3 + 1) * 12 + 1] >> 8;
                    short event;
                    if ((event = objectDefs[definition][5]) != -1 && !isEventDone((int) event)) {
                        runEvent(event);
                        // At most one event runs per call, so the caller learns whether it handed
                        // control to an event.
                        return true;
                    }
                }
            } else if ((objectTable[(i + 3 + 1) * 12 + 0] & 0x210) == 528) {
                if (updateFlags) {
                    setObjectFlags(i + 3 + 1, 516);
                }
                if (runEvents) {
                    int definition = objectTable[(i + 3 + 1) * 12 + 1] >> 8;
                    short event;
                    if ((event = objectDefs[definition][7]) != -1 && !isEventDone((int) event)) {
                        runEvent(event);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void resetSceneObjects() {
        for (int i = 0; i < sceneObjects[chapter].length; i++) {
            setObjectState(sceneObjects[chapter][i].slot, 6, sceneObjects[chapter][i].get(1));
        }
    }

    // Room scene: phase 0 loads, 1 leaves, 2 updates, 3 draws, 4 suspends, 5 enters
    private static void handleRoomState(int phase) {
        if (phase == 2) {
            updateTimers();
            updateCursor();
            processInput();
            if (pollPointer(262176)) {
                runScript(23, 0);
            }
            updateScene();
            if (room == 1) {
                updateSpecialRoom();
                return;
            }
        } else if (phase == 3) {
            drawRoom();
            if (options[16] != 2 && (displayFlags & 8) == 8) {
                drawOverlay();
            }
            if (labelVisible) {
                int textWidth;
                // The label box is 8 pixels of padding on each side of the text. For example, text
                // 50 wide gives a box 66 wide.
                int boxWidth = (textWidth = fonts[0].textWidth(getText(labelInfo[2]), -1, -1, false, false)) + 8 + 8;
                short[] labels;
                int index;
                short x;
                // Keep the label box inside the screen
                if (labelInfo[0] + boxWidth > 240) {
                    labels = labelInfo;
                    index = 0;
                    x = (short) (240 - boxWidth);
                    labels[index] = x;
                } else if (labelInfo[0] < 0) {
                    labels = labelInfo;
                    index = 0;
                    x = 0;
                    labels[index] = x;
                }
                drawPanel(labelInfo[0], labelInfo[1], boxWidth, 19, -1, -1, false, 0, -2236963);
                drawTextById(labelInfo[2], labelInfo[0], labelInfo[1], boxWidth, 19, 2560);
            }
            drawMessages();
            if (messageShowing) {
                drawMessage(10, 0, 0);
                drawMessageBox();
            }
            // The tooltip is hidden while sceneFlags bit 0x1000 is set or any modal is open.
            if (!tooltipHidden && tooltip != null && (sceneFlags & 0x1000) != 4096 && modalCount == 0) {
                setTextColor(tooltipStyle);
                // A 120-wide tooltip is centred over the hover rectangle and kept within [1,
                // viewWidth - 121]. For example, a rectangle at x 200 and 40 wide gives 160, which
                // is clamped to 119 in a 240-wide view.
                int tipX = clamp(hoverRect[0] + (hoverRect[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                int tipY = hoverRect[1] - 15;
                // The clip is widened to the whole screen because the tooltip sits 15 pixels above
                // the hovered item and may fall outside the view.
                screenGraphics.setClip(0, 0, 240, 320);
                drawPanel(tipX, tipY, 120, 15, -1, -1, false, 0, -2236963);
                // getBytes uses the platform default encoding.
                drawText(tooltip.getBytes(), tipX, tipY, 120, 15, 2560, 0);
                return;
            }
        } else {
            if (phase == 0) {
                scriptPos = scriptOffsets[scriptIndex];
                room = readInt(scriptData, scriptPos);
                scriptPos += 4;
                loadRoom(2);
                initRoomObjects();
                // Toolbar 19 is used when display flag 8 is set, otherwise toolbar 3.
                toolbarMode = (displayFlags & 8) == 8 ? 19 : 3;
                // Room 6 is drawn by switchOverview. Entering it again while already there skips
                // the reload, and leaving it for another room runs leaveRoom first.
                if (inOverview && room == 6) {
                    switchOverview(room, false);
                } else {
                    if (inOverview) {
                        leaveRoom();
                        inOverview = false;
                    }
                    loadRoomGraphics(room, true);
                    inOverview = room == 6;
                }
                if (room == 0) {
                    clearFlag(16);
                    enableFeature(7);
                }
                enableFeature(6);
                scrollMin = 0;
                scrollMax = -1;
                selectedObject = -1;
                sceneReady = false;
                filterActive = false;
                return;
            }
            if (phase == 1) {
                actionSlots[1][0] = -1;
                actionSlots[1][1] = -1;
                actionSlots[1][2] = -1;
                actionSlots[1][4] = -1;
                actionSlots[1][3] = -1;
                closeDialogs();
                lastRoom = room;
                selectedItem = -1;
                pollKey(13);
                hoverIndex = -1;
                pollKey(12);
                // Leaving room 0 with a return room set redirects to that room. lastRoom keeps the
                // room actually left, and the previousRoom checks below use the new value.
                if (room == 0 && returnRoom != -1) {
                    room = returnRoom;
                }
                // Re-entering the same room rebuilds its objects from scratch.
                if (previousRoom == room) {
                    unloadRoomObjects();
                    initRoomObjects();
                }
                // Coming from the overview only unloads the room sound, because leaveRoom already
                // ran when the overview was entered.
                if (previousRoom == 6) {
                    if (sceneConfigs[chapter].getParam(12) != -1) {
                        SoundPlayer.unload(sceneConfigs[chapter].getParam(12));
                    }
                } else {
                    leaveRoom();
                }
                clearPath();
                clearHover();
                resetPointer();
                moveObjects(10, 4, 3);
                moveObjects(10, 3, 4);
                // roomTable holds 8 shorts per room. Entry 5 holds the ambience id in its high
                // byte, and -1 means none.
                int roomBase = room * 8;
                short ambience;
                if ((ambience = roomTable[roomBase + 5]) != -1) {
                    startRoomAmbience(ambience >> 8);
                }
                sceneReady = false;
                labelVisible = false;
                dragging = false;
                walking = false;
                setCursorMode(1);
                // Fire the events that were queued while in the room
                for (int i = 0; i < 25; i++) {
                    if (pendingEventIds[i] != -1 && pendingEventArgs[i] != -1) {
                        fireEvent(pendingEventIds[i], pendingEventArgs[i], 16384);
                        pendingEventIds[i] = -1;
                        pendingEventArgs[i] = -1;
                    }
                }
            } else if (phase == 5) {
                setView(0, 43, 240, 216);
                // A tiled room's world size is columns times tile size, so 30 columns of 16 pixels
                // give 480. Rooms without tiles use the view size.
                if (tileSets[chapter] != null && tileMaps[chapter] != null) {
                    worldWidth = mapColumns[chapter] * tileWidths[chapter];
                    worldHeight = mapRows[chapter] * tileHeights[chapter];
                    buildTileLayer();
                } else {
                    worldWidth = viewWidth;
                    worldHeight = viewHeight;
                }
                // A scrollMax of -1 means no range has been set yet. Loading and leaving set it to
                // -1, so the full world width is used only on a fresh entry.
                if (scrollMax == -1) {
                    scrollMin = 0;
                    scrollMax = worldWidth;
                }
                // The player is placed only on the first entry after loading, or when
                // playerState[0] reports a value above 12. Returning from a suspend keeps the old
                // position.
                if (!sceneReady || stateValue(playerState[0]) > 12) {
                    placePlayer();
                    placeCompanion();
                    setCamera(sceneConfigs[chapter].getParam(4), sceneConfigs[chapter].getParam(5));
                    sceneFlags = sceneConfigs[chapter].getParam(6) | sceneFlags & 0xf000;
                    if ((sceneFlags & 0x800) == 2048) {
                        setupIcon(iconSprites[2], 0, 10, 2, 0);
                        setupIcon(iconSprites[2], 1, 11, 2, 0);
                    }
                }
                clampCamera();
                setCursorStyle(sceneConfigs[chapter].getParam(7), 4);
                hideObject(11, 13);
                hideObject(11, 14);
                int pointerImage = 5891;
                // The bounds checks come first because selectedObject may be -1 or belong to
                // another chapter. exitTarget survives only when the selected object has parameter
                // 5 equal to 14.
                if (sceneObjects[chapter] != null && selectedObject != -1 && selectedObject < sceneObjects[chapter].length && sceneObjects[chapter][selectedObject].getParam(5) == 14) {
                    pointerImage = 11860;
                } else {
                    exitTarget = -1;
                }
                setPointer(pointerImage, 5, sceneConfigs[chapter].getParam(8), sceneConfigs[chapter].getParam(9));
                initRoomScript(room);
                initWalkAreas();
                setScrollLimits(sceneConfigs[chapter].getParam(10), sceneConfigs[chapter].getParam(11));
                setScrollOffset(0, 0);
                // Room 1 swaps in pointer 5890 and cursor style 3 between openPassage and
                // closePassage.
                if (room == 1) {
                    openPassage();
                    setPointer(5890, 5, sceneConfigs[chapter].getParam(8), sceneConfigs[chapter].getParam(9));
                    closePassage();
                    setCursorStyle(sceneConfigs[chapter].getParam(7), 3);
                } else if (room == 5) {
                    // Room 5 runs a pending open or close event, then always places the player
                    // again and resets sceneFlags, even when the scene was already set up.
                    checkOpenedObjects(false, true);
                    placePlayer();
                    placeCompanion();
                    sceneFlags = sceneConfigs[chapter].getParam(6) | sceneFlags & 0xf000;
                } else if (room == 6 && refreshOverview) {
                    resetSceneObjects();
                }
                enterState(1);
                selectedObject = -1;
                previousMode = mode;
                mode = 4;
                previousSubMode = subMode;
                subMode = 0;
                sceneReady = true;
                // The restart flag stays set until a room with a sound id is entered.
                if (musicRestartPending && sceneConfigs[chapter].getParam(12) != -1) {
                    SoundPlayer.stop();
                    SoundPlayer.play(sceneConfigs[chapter].getParam(12), -1);
                    musicRestartPending = false;
                    return;
                }
            } else if (phase == 4) {
                leaveState(1);
                if (options[16] != 2 && (displayFlags & 8) == 8) {
                    drawOverlay();
                }
            }
        }
    }

    // Returns the room whose object list holds the given object, or -1
    private static int findRoomOfObject(int objectId) {
        for (int i = 0; i < roomObjects.length; i++) {
            for (int j = 0; j < roomObjects[i].length; j++) {
                // roomObjects stores ids offset by 4. The first room that lists the object wins.
                if (objectId == roomObjects[i][j] - 4) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static short getObjectKind(int object) {
        short entry;
        // A definition word of -1 marks an empty object.
        if ((entry = objectTable[object * 12 + 1]) != -1) {
            return objectDefs[entry >> 8][1];
        }
        return -1;
    }

    private static boolean hasSlot(int definition, int slot) {
        // Definitions are pairs of shorts. A slot is present when the low byte of its first short
        // is 1, and its second short holds its icon.
        if ((objectDefs[definition][slot * 2 + 0] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    // Fills listItems with the objects in [from, to) that match the mask and kind
    private static void collectObjects(int mask, int kind, int from, int to) {
        int objectMask = mask;
        int objectKind = kind;
        listCount = 0;
        // listItems is reallocated on every call, sized to the object count, and from and to must
        // lie within that count.
        listItems = new int[objectTable.length / 12];
        if (listItems.length >= to && listItems.length >= from) {
            for (int index = from; index < to; index++) {
                int base = index * 12;
                int[] target;
                if (objectMask == 0) {
                    if (!filterActive) {
                        // With mask 0, an object counts when flag 4 or 8 is set. While
                        // filterActive is on, word 2 must also equal 1. With a nonzero mask, every
                        // mask bit must be set, and a kind of -1 accepts any definition field 9.
                        if ((0xff & objectTable[base + 0] & 4) != 4 && (0xff & objectTable[base + 0] & 8) != 8) {
                            continue;
                        }
                        target = listItems;
                    } else {
                        if ((0xff & objectTable[base + 0] & 4) != 4 && (0xff & objectTable[base + 0] & 8) != 8 || objectTable[base + 2] != 1) {
                            continue;
                        }
                        target = listItems;
                    }
                } else {
                    if ((objectTable[base + 0] & objectMask) != objectMask || objectKind != -1 && objectKind != objectDefs[objectTable[base + 1] >> 8][9]) {
                        continue;
                    }
                    target = listItems;
                }
                target[listCount++] = (byte) index;
            }
        }
    }

    // Counts the objects in [from, to) that match the mask and kind
    private static int countObjects(int mask, int kind, int from, int to) {
        int count = 0;
        int objectMask = mask;
        int objectKind = kind;
        // Also resets listCount, so a count invalidates the last collected list.
        listCount = 0;
        if (objectTable.length / 12 >= to && objectTable.length / 12 >= from) {
            for (int index = from; index < to; index++) {
                int base = index * 12;
                if (objectMask == 0) {
                    if (!filterActive) {
                        if ((0xff & objectTable[base + 0] & 4) != 4 && (0xff & objectTable[base + 0] & 8) != 8) {
                            continue;
                        }
                        count++;
                        continue;
                    }
                    if ((0xff & objectTable[base + 0] & 4) != 4 && (0xff & objectTable[base + 0] & 8) != 8 || objectTable[base + 2] != 1) {
                        continue;
                    }
                } else if ((objectTable[base + 0] & objectMask) != objectMask || objectKind != -1 && objectKind != objectDefs[objectTable[base + 1] >> 8][9]) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    private static void collectObjectsInGroup(int group, int mask, int kind) {
        int groupMask;
        int groupKind;
        int from;
        int to;
        // Group 0 is object 2, group 1 is objects 67 to 69, and group 2 is objects 4 to 65. Any
        // other group leaves listItems untouched.
        switch (group) {
            case 0:
                groupMask = mask;
                groupKind = kind;
                from = 2;
                to = 3;
                break;
            case 1:
                groupMask = mask;
                groupKind = kind;
                from = 67;
                to = 70;
                break;
            case 2:
                groupMask = mask;
                groupKind = kind;
                from = 4;
                to = 66;
                break;
            default:
                return;
        }
        collectObjects(groupMask, groupKind, from, to);
    }

    private static int countObjectsInGroup(int group, int mask, int kind) {
        switch (group) {
            case 0:
                return countObjects(mask, kind, 2, 3);
            case 1:
                return countObjects(mask, kind, 67, 70);
            case 2:
                return countObjects(mask, kind, 4, 66);
            default:
                return 0;
        }
    }

    private static void drawObjectSlots(int definition, int iconIndex) {
        drawIcon(itemIcons[iconIndex], pageOffset(itemPage), 2, 65535);
        int last;
        // Only slots 7 and above are scanned, from last to first. Slots 0 to 6 hold other
        // definition fields.
        for (int slot = last = objectDefs[definition].length / 2 - 1; slot >= 7; slot--) {
            if (hasSlot(definition, slot)) {
                drawSlotIcon(objectDefs[definition][slot * 2 + 1], 72, 0);
            }
        }
        // A negative sequence position is shown as step 0.
        showSequenceStep(sequencePositions[sequenceIndex] < 0 ? 0 : sequencePositions[sequenceIndex], false);
    }

    private static int countSlots(int definition) {
        int count = 0;
        int last;
        for (int slot = last = objectDefs[definition].length / 2 - 1; slot >= 7; slot--) {
            if (hasSlot(definition, slot)) {
                count++;
            }
        }
        return count;
    }
}
