import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu and page logic for the game screen, all held in static fields. The current state is
 * stateIds[stateTop]. Parameters for a state are written as bytes into stateData from
 * stateDataStart of its slot, before that state is pushed.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread thread;
    public static int tickCount = 0;
    public static int stateTop;
    public static int[] stateIds;
    public static int[] stateDataStart;
    public static byte[] stateData;
    public static int dataCursor;
    public static int[] stateParams;
    public static Sprite[] textSprites = new Sprite[2];
    public static int offsetX;
    public static int offsetY;
    public static int areaWidth;
    public static int areaHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorLimit;
    public static boolean settingsApplied = false;
    public static Graphics graphics;
    public static Sprite[] spritePool;
    public static int[] rowStarts;
    public static int[] rowEnds;
    public static int[] rowSizes;
    public static int timer;
    public static int delay;
    public static int speed;
    public static boolean paused;
    public static boolean extrasEnabled;
    public static int resultCode;
    public static int resultValue;
    public static int selectedIndex;
    public static boolean actionPending;
    public static Sprite cursorSprite;
    public static long savedTime;
    public static short[] entryIds;
    public static short[] entryValues;
    public static int minValue;
    public static int maxValue;
    public static int stepValue;
    public static int countValue;
    public static boolean refreshEnabled;
    public static int phase;
    public static int subPhase;
    public static int posX;
    public static int posY;
    public static int frame;
    public static int frameDelay;
    public static int currentPage;
    public static int pageX;
    public static int pageY;
    public static int selectedItem;
    public static int previousPage;
    public static int[] layoutMetrics;
    public static int dirtyFlags;
    public static int extraFlags;
    public static short[] settings;
    public static short[] optionStates;
    public static short[][] tables;
    public static boolean optionOneAvailable;
    public static boolean optionTwoAvailable;
    public static byte menuSelection;
    public static short headerSpriteId;
    public static short footerSpriteId;
    public static short[][] textTables;
    public static short[][] menuTables;
    public static int[] stateActors;
    public static short nestingDepth;
    public static int[] tableFlags;
    public static int animTime;
    public static short[][] itemIds;
    public static short[][] itemParams;
    public static short[][] itemTypes;
    public static int[] itemCounts;
    public static int[] selectedItems;
    public static int[] scrollTops;
    public static int[] visibleBottoms;
    public static byte activeMenu;
    public static short highlightSprite;
    public static int messageX;
    public static int messageY;
    public static boolean returnToSelection;
    public static short pendingSetting;
    public static int pointerX;
    public static int pointerY;
    public static short[] slotRecords;
    public static Actor[][] objectLists;
    public static Actor[][] eventLists;
    public static byte sceneIndex = 0;
    public static short optionFlags;
    public static int elapsedTime;
    public static boolean linkActive;
    public static int linkState;
    public static boolean hostMode;
    public static boolean soundToggled;
    public static boolean menuRebuilt;
    public static short[] dialogTemplates;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short[][] menuDefinitions;
    /**
     * Indexed by sprite id, so ids passed to placeMarkers as the second sprite must be below 64.
     */
    public static byte[] spriteFrames = new byte[64];
    public static boolean needsRestore = false;

    /**
     * Moves the active menu's selection toward target and scrolls to keep it visible. Returns true
     * only if the selected index changed. An empty menu is left alone and returns false.
     */
    private static boolean moveSelection(int target, boolean wrapAround) {
        if (itemCounts[activeMenu] == 0) {
            return false;
        }
        boolean changed = false;
        // The top bit of the state id is masked off before comparing. In state 3 the selection may
        // pass the current item only while visibleBottoms + 1 is below the item count; otherwise
        // the upper bound is the current selection.
        int index = (stateIds[stateTop] & 0x7fffffff) == 3
                ? clamp(target, 0, visibleBottoms[activeMenu] + 1 < itemCounts[activeMenu]
                        ? itemCounts[activeMenu] - 1 : selectedItems[activeMenu])
                : clamp(target, 0, itemCounts[activeMenu] - 1);
        // Wrapping replaces the clamped index entirely. For example, with 5 items, target -1
        // becomes 4 and target 5 becomes 0.
        if (wrapAround) {
            index = wrap(target, 0, itemCounts[activeMenu] - 1);
        }
        int previous = selectedItems[activeMenu];
        // Type is the definition flags word stored by buildMenu, so only items whose flags equal
        // exactly 2 are skipped here.
        if (itemTypes[activeMenu][index] == 2) {
            // skip over items of type 2 in the direction of the move
            int step = target - previous;
            // Stepping restarts from target, not from the wrapped or clamped index, and repeats
            // the same step until a non-type-2 item is reached.
            selectedItems[activeMenu] = wrapAround
                    ? wrap(target + step, 0, itemCounts[activeMenu] - 1)
                    : clamp(target + step, 0, itemCounts[activeMenu] - 1);
            while (itemTypes[activeMenu][selectedItems[activeMenu]] == 2) {
                int current = selectedItems[activeMenu];
                selectedItems[activeMenu] = wrapAround
                        ? wrap(current + step, 0, itemCounts[activeMenu] - 1)
                        : clamp(current + step, 0, itemCounts[activeMenu] - 1);
            }
        } else {
            selectedItems[activeMenu] = index;
        }
        // Listeners are told only about a real change. Menu 1 marks dirty bit 8; other menus send
        // events 4, 30 and 6 to the state's actor, in that order, when it has one.
        if (previous != selectedItems[activeMenu]) {
            if (activeMenu == 1) {
                dirtyFlags |= 8;
            } else if (stateActors[stateTop] != -1) {
                notifyActor(stateActors[stateTop], 4);
                notifyActor(stateActors[stateTop], 30);
                notifyActor(stateActors[stateTop], 6);
            }
            // The highlight belongs to the old selection. It is released, removed and reset to -1,
            // which means no highlight.
            if (highlightSprite != -1) {
                releaseSprite(highlightSprite);
                removeSprite(highlightSprite);
                highlightSprite = -1;
            }
            changed = true;
        }
        // In state 3 the selected item is always the top row.
        if ((stateIds[stateTop] & 0x7fffffff) == 3) {
            scrollTops[activeMenu] = selectedItems[activeMenu];
        } else if (selectedItems[activeMenu] < scrollTops[activeMenu]) {
            scrollTops[activeMenu] = selectedItems[activeMenu];
        } else {
            if (selectedItems[activeMenu] <= visibleBottoms[activeMenu]) {
                return changed;
            }
            // Scrolls down just enough that the selection becomes the last visible row, keeping
            // the window size. With top 2, bottom 6 and selection 8, the new top is 8 - (6 - 2) =
            // 4. visibleBottoms is not updated here.
            scrollTops[activeMenu] = selectedItems[activeMenu] - (visibleBottoms[activeMenu] - scrollTops[activeMenu]);
        }
        return changed;
    }

    /**
     * Type 4 is the same value a definition gets for a plain shown entry.
     */
    private static void addDefaultItem(int id, int param, int menu) {
        addItem(id, param, 4, menu);
    }

    /**
     * Appends at itemCounts[menu] with no bound check, so the per-menu arrays must already be
     * large enough. Id, param and type are cut to short.
     */
    private static void addItem(int id, int param, int type, int menu) {
        itemIds[menu][itemCounts[menu]] = (short) id;
        itemParams[menu][itemCounts[menu]] = (short) param;
        itemTypes[menu][itemCounts[menu]] = (short) type;
        itemCounts[menu]++;
    }

    /**
     * Positions two marker sprites, the first at y and the second at the bottom edge, y + height -
     * layoutMetrics[3]. A marker whose flag is false is deactivated without being moved.
     */
    private static void placeMarkers(int x, int y, int height, boolean showFirst, boolean showSecond,
            short firstSprite, short secondSprite) {
        // While nested, the markers keep whatever position and visibility they had.
        if (nestingDepth > 0) {
            return;
        }
        if (showFirst) {
            moveSprite(firstSprite, x, y);
        }
        setActive(firstSprite, showFirst);
        if (showSecond) {
            Sprite sprite = getSprite(secondSprite);
            // The frame is set from spriteFrames before the sprite is moved.
            setSpriteFrame(sprite, spriteFrames[secondSprite], 0);
            moveSprite(secondSprite, x, y + height - layoutMetrics[3]);
        }
        setActive(secondSprite, showSecond);
    }

    /**
     * Rebuilds a menu from menuDefinitions[menuId]. Selection, scroll top and visible bottom all
     * restart at 0.
     */
    private static void buildMenu(int menuId, int param, int menu) {
        clearMenu(menu);
        selectedItems[menu] = 0;
        scrollTops[menu] = 0;
        visibleBottoms[menu] = 0;
        if (menuId == 2) {
            // Menu 2 opens on menuSelection at top level, but on settings[16] when nested.
            selectedItems[menu] = nestingDepth == 0 ? (int) menuSelection : (int) settings[16];
        }
        // each definition entry holds four shorts: flags, item id, action, action parameter
        for (int i = 0; i < menuDefinitions[menuId].length / 4; i++) {
            // Packs the definition id into the high 16 bits and the entry offset into the low 16.
            // For example, menu 2 entry 3 gives 0x2000C.
            int ref = menuId << 16 | i * 4 & 0xffff;
            short flags = menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0];
            // Flag bit 1 hides the entry, so flags set to 1 by handleAction drop that entry from
            // the next build.
            if ((flags & 1) != 1) {
                short id = menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1];
                int itemParam;
                if ((flags & 2) != 2) {
                    itemParam = param;
                } else {
                    // Clears param bits 0x3C and sets 0x10. For example, 0x003F becomes 0x0013.
                    itemParam = param & 0xffc3 | 0x10;
                }
                addItem(id, itemParam, flags, menu);
            }
        }
    }

    /**
     * Returns the definition index whose id matches the active menu's selected item, but only when
     * its flags carry 4 or 8. Only the first entry with a matching id is looked at; any other
     * flags give -1.
     */
    private static int findActionIndex(int menuId) {
        for (int i = 0; i < menuDefinitions[menuId].length / 4; i++) {
            int ref = menuId << 16 | i * 4 & 0xffff;
            if (menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1] != itemIds[activeMenu][selectedItems[activeMenu]]) {
                continue;
            }
            if ((menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 4) == 4
                    || (menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 8) == 8) {
                return i;
            }
            if ((menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 0x10) == 16) {
                return -1;
            }
            if ((menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 2) == 2) {
                return -1;
            }
            break;
        }
        return -1;
    }

    /**
     * Runs one menu action. Param bit 0x1000 runs action as an event id instead of the switch.
     * Returns true when the current state was closed.
     */
    private static boolean handleAction(int action, int param) {
        if ((param & 0x1000) == 4096) {
            runEvent(action);
        } else {
            switch (action) {
                case 1:
                    previousPage = currentPage;
                    selectedItem = 0;
                    openPage(1, 0);
                    break;
                case 2:
                    // Entries 0 to 2 of definition 2 become 8 or 4 from optionStates. Entry 2
                    // becomes type 2, which the selection skips, unless option bit 0x100 is set.
                    for (int i = 0; i < 3; i++) {
                        int ref = 0x20000 | i * 4 & 0xffff;
                        if (i == 2 && (optionFlags & 0x100) != 256) {
                            menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] = 2;
                        } else {
                            menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] = (short) (optionStates[i] == 1 ? 8 : 4);
                        }
                    }
                    refreshOptions();
                    break;
                case 3: {
                    int index;
                    if ((index = findActionIndex(2)) != -1) {
                        int ref = 0x20000 | index * 4 & 0xffff;
                        // Dispatches the matched entry's own action and parameter, fields 2 and 3,
                        // recursively.
                        handleAction(menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                menuDefinitions[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    }
                    break;
                }
                case 4:
                    // Each dialog template is 14 shorts, so offset 84 is template 6. It is copied
                    // into the slot for the current depth before state 11 is pushed.
                    System.arraycopy(dialogTemplates, 84, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 5:
                    System.arraycopy(dialogTemplates, 56, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 6:
                    System.arraycopy(dialogTemplates, 42, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 7:
                    // Keeps only the low 12 bits. Without a confirmation, the same param goes
                    // straight to action 42.
                    pendingSetting = (short) (param & 0xfff);
                    if (needsConfirmation()) {
                        System.arraycopy(dialogTemplates, 112, dialogStack, dialogDepth * 14, 14);
                        pushState(11);
                        break;
                    }
                    handleAction(42, param);
                    break;
                case 8:
                    System.arraycopy(dialogTemplates, 70, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 9:
                    resetMenus();
                    clearEntry(11, 7);
                    clearEntry(11, 8);
                    clearEntry(11, 11);
                    clearEntry(11, 12);
                    selectedItem = -1;
                    postEvent(39, -1);
                    postEvent(50, -1);
                    // Pages 7 and 8 fall back to 5, pages 15 to 17 fall back to 6, and page 0
                    // falls back to 1, before the page is reopened.
                    if (currentPage == 7 || currentPage == 8) {
                        currentPage = 5;
                    }
                    if (currentPage == 15 || currentPage == 16 || currentPage == 17) {
                        currentPage = 6;
                    }
                    if (currentPage == 0) {
                        currentPage = 1;
                    }
                    openPage(1, currentPage);
                    break;
                case 10:
                    flushState();
                    thread = null;
                    break;
                case 12:
                    SoundManager.stop();
                    // Offsets 4, 8 and 12 are the flags of menu 1 entries 1, 2 and 3. The value 1
                    // hides an entry and 4 shows it, for the next build of that menu.
                    menuDefinitions[1][8] = 1;
                    menuDefinitions[1][12] = 1;
                    menuDefinitions[1][4] = 4;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (isGameInProgress()) {
                        needsRestore = true;
                    }
                    menuRebuilt = true;
                    pushState(11);
                    break;
                case 13:
                    openAbout();
                    break;
                case 14:
                    System.arraycopy(dialogTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 15:
                    closeTopState();
                    showMessage(3845, 0);
                    break;
                case 16:
                    closeTopState();
                    showMessage(4360, 1);
                    break;
                case 17:
                    closeTopState();
                    System.arraycopy(dialogTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushState(11);
                    break;
                case 18:
                    resetCursor();
                    openPage(1, param & 0xfff);
                    break;
                case 19:
                    setActive(9, true);
                    break;
                case 20:
                    // State 3 reads its data from the slot above the top: three ints (3, 0, -1)
                    // and a zero byte, 13 bytes in all. It must be written before pushState.
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 3);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, -1);
                    dataCursor += 4;
                    stateData[dataCursor++] = 0;
                    pushState(3);
                    break;
                case 21:
                    SoundManager.stop();
                    // Entries 2 and 3 show only when their option is available and extras are
                    // enabled.
                    if (optionOneAvailable && extrasEnabled) {
                        menuDefinitions[1][8] = 4;
                    } else {
                        menuDefinitions[1][8] = 1;
                    }
                    if (optionTwoAvailable && extrasEnabled) {
                        menuDefinitions[1][12] = 4;
                    } else {
                        menuDefinitions[1][12] = 1;
                    }
                    menuDefinitions[1][4] = 1;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (isGameInProgress()) {
                        needsRestore = true;
                    }
                    menuRebuilt = true;
                    pushState(11);
                    settingsApplied = true;
                    break;
                case 22:
                    SoundManager.stop();
                    menuDefinitions[1][8] = 1;
                    menuDefinitions[1][12] = 1;
                    menuDefinitions[1][4] = 1;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (isGameInProgress()) {
                        needsRestore = true;
                    }
                    menuRebuilt = true;
                    pushState(11);
                    settingsApplied = true;
                    break;
                case 23:
                    startNewGame();
                    break;
                case 24:
                    continueGame();
                    break;
                case 29:
                    // Rows 12 to 15 of table 23 are 8 shorts apart, and field 1 is read, so 97 is
                    // 12 * 8 + 1. 4361 is the value action 30 writes when a row is switched on.
                    SoundManager.enabled = menuTables[23][97] == 4361;
                    optionFlags = (short) (menuTables[23][105] == 4361 ? optionFlags | 4 : optionFlags & ~4);
                    optionFlags = (short) (menuTables[23][113] == 4361 ? optionFlags | 8 : optionFlags & ~8);
                    optionFlags = (short) (menuTables[23][121] == 4361 ? optionFlags | 2 : optionFlags & ~2);
                    applySettings(1);
                    flushState();
                    closeTopState();
                    // Returns directly because the state is already closed, so the 0x2000 check
                    // below cannot close a second one.
                    return true;
                case 30: {
                    int row = 12 + menuSelection;
                    // The row toggles between 4361 and 4356. Table 23 is flagged as changed before
                    // the write.
                    boolean enable = menuTables[23][row * 8 + 1] != 4361;
                    tableFlags[23] |= 1;
                    setTableValue(23, row, enable ? 4361 : 4356);
                    // Only row 12 takes effect at once. The other rows are read back when action
                    // 29 applies them.
                    if (row == 12) {
                        boolean soundOn;
                        if (enable) {
                            soundToggled = true;
                            soundOn = true;
                        } else {
                            SoundManager.stop();
                            soundOn = false;
                        }
                        SoundManager.enabled = soundOn;
                    }
                    // The sound plays after the toggle, so switching sound off stays silent.
                    if (SoundManager.enabled) {
                        SoundManager.play(116);
                    }
                    break;
                }
                case 32:
                    postAction(273);
                    break;
                case 33:
                    linkActive = false;
                    linkState = 0;
                    setLinkEnabled(false);
                    break;
                case 34:
                    postAction(276);
                    break;
                case 35:
                    // The top state is closed first, so stateTop + 1 names the slot just freed,
                    // and the new state's data goes there.
                    closeTopState();
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 7);
                    dataCursor += 4;
                    pushState(15);
                    break;
                case 36:
                    // hostMode is set before startLink runs, and linkState is set to 2 after it.
                    hostMode = (param & 0xfff) == 1;
                    startLink();
                    linkState = 2;
                    break;
                case 37:
                    savedTime = elapsedTime;
                    break;
                case 38:
                    closeTopState();
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 8);
                    dataCursor += 4;
                    pushState(16);
                    break;
                case 39:
                    if (param == 0) {
                        resetCursor();
                    }
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    setActive(8, true);
                    break;
                case 40:
                    unloadScene();
                    clearMenus();
                    flushState();
                    openScreen(6659, -1, 134, -1);
                    break;
                case 41:
                    if (refreshEnabled) {
                        refreshScreen();
                    }
                    break;
                case 42:
                    settings[16] = pendingSetting;
                    applyDifficulty();
                    // Setting 2 clears option bits 4, 8 and 2, the same bits action 29 maps from
                    // table rows 13 to 15. Any other setting sets all three.
                    if (settings[16] == 2) {
                        optionFlags &= ~4;
                        optionFlags &= ~8;
                        optionFlags &= ~2;
                    } else {
                        optionFlags |= 4;
                        optionFlags |= 8;
                        optionFlags |= 2;
                    }
                    resetMenus();
                    selectedItem = -1;
                    clearEntry(11, 7);
                    clearEntry(11, 8);
                    clearEntry(11, 11);
                    clearEntry(11, 12);
                    postEvent(39, -1);
                    postEvent(15, -1);
                    rebuildLevel();
                    openPage(1, 9);
                    break;
                case 43:
                    // Checks field 11 of the topmost dialog record, and only when at least one
                    // dialog is open.
                    if (dialogDepth > 0 && dialogStack[(dialogDepth - 1) * 14 + 11] == 5 && needsRestore) {
                        postAction(17);
                    }
                    // Adding 0x2000 makes the close below run for this action.
                    param |= 0x2000;
                    break;
                case 47: {
                    setMode(3, 0);
                    setActive(headerSpriteId, false);
                    setActive(footerSpriteId, false);
                    if (needsRestore) {
                        postAction(17);
                    }
                    // The state is closed before the entry's event runs. A negative kind means
                    // there is no event.
                    closeTopState();
                    short event;
                    if ((event = eventLists[sceneIndex][entryIds[selectedIndex]].getKind(3)) >= 0) {
                        runEvent(event);
                    }
                    resultCode = 2;
                    resumeGame();
                    break;
                }
                case 48:
                    if (needsRestore) {
                        postAction(17);
                    }
                    closeTopState();
                    resultCode = 0;
                    break;
                case 49:
                    setMode(4, 0);
                    setActive(headerSpriteId, false);
                    setActive(footerSpriteId, false);
                    actionPending = true;
                    break;
                case 50:
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, -1);
                    dataCursor += 4;
                    stateData[dataCursor++] = 0;
                    pushState(3);
                    break;
                case 51:
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 1);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, -1);
                    dataCursor += 4;
                    stateData[dataCursor++] = 0;
                    pushState(3);
                    break;
                case 52:
                    dataCursor = stateDataStart[stateTop + 1];
                    writeInt(stateData, dataCursor, 2);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, 0);
                    dataCursor += 4;
                    writeInt(stateData, dataCursor, -1);
                    dataCursor += 4;
                    stateData[dataCursor++] = 0;
                    pushState(3);
                    break;
                case 53:
                    param |= 0x2000;
                    break;
                default:
                    break;
            }
        }
        // 0x2000 asks to close the current state once the action is done
        if ((param & 0x2000) == 8192) {
            closeTopState();
            return true;
        }
        return false;
    }

    /**
     * Mode -1 reopens selectedItem, 0 pushes value as a state, 1 replaces the page state, 2 opens
     * a sub-state, 3 returns, and 4 posts action 276.
     */
    private static void openPage(int mode, int value) {
        switch (mode) {
            case -1:
                openPage(1, selectedItem);
                return;
            case 0:
                pushState(value);
                return;
            case 1: {
                // currentPage is compared as it was before the switch; this method does not update
                // it.
                if (currentPage == 1) {
                    SoundManager.play(116);
                }
                int stateType = 2;
                // Two states are popped before the page number is written into the next slot.
                // Pages 15 to 17 use state type 5 instead of 2.
                popStates(2);
                dataCursor = stateDataStart[stateTop + 1];
                writeInt(stateData, dataCursor, value);
                dataCursor += 4;
                if (value == 15 || value == 16 || value == 17) {
                    stateType = 5;
                }
                replaceState(stateType);
                return;
            }
            case 2:
                dataCursor = stateDataStart[stateTop + 1];
                writeInt(stateData, dataCursor, value);
                dataCursor += 4;
                // The value is written even when no sub-state follows; only 3, 7 and 8 push one.
                switch (value) {
                    case 3:
                        pushState(17);
                        return;
                    case 7:
                        pushState(15);
                        return;
                    case 8:
                        pushState(16);
                        return;
                    default:
                        return;
                }
            case 3:
                openPage(1, returnToSelection ? selectedItem : 1);
                return;
            case 4:
                postAction(276);
                return;
            default:
                return;
        }
    }

    private static void updateCounterLabel() {
        byte[] text = getText(5377);
        // last character shows the count as an ASCII digit
        text[text.length - 1] = (byte) (48 + getRemainingCount());
        textSprites[0].setData(text, false);
    }

    /**
     * Returns the first selectable object after from, wrapping to the lowest one, or -1 if none.
     * An object is selectable when kind 5 is not 4, 6, 7 or 8 and flag 2 of getFlags(6) is set. A
     * from of -1 yields the first selectable object.
     */
    private static int nextSelectable(int from) {
        int first = -1;
        int length = objectLists[sceneIndex].length;
        for (int i = 0; i < length; i++) {
            if (objectLists[sceneIndex][i].getKind(5) != 4 && objectLists[sceneIndex][i].getKind(5) != 6
                    && objectLists[sceneIndex][i].getKind(5) != 7 && objectLists[sceneIndex][i].getKind(5) != 8
                    && (objectLists[sceneIndex][i].getFlags(6) & 2) == 2) {
                if (i > from) {
                    return i;
                }
                if (first == -1) {
                    first = i;
                }
            }
        }
        return first;
    }

    /**
     * Mirror of nextSelectable: the last selectable object before from, wrapping to the highest
     * one.
     */
    private static int previousSelectable(int from) {
        int last = -1;
        int length = objectLists[sceneIndex].length;
        for (int i = length - 1; i >= 0; i--) {
            if (objectLists[sceneIndex][i].getKind(5) != 4 && objectLists[sceneIndex][i].getKind(5) != 6
                    && objectLists[sceneIndex][i].getKind(5) != 7 && objectLists[sceneIndex][i].getKind(5) != 8
                    && (objectLists[sceneIndex][i].getFlags(6) & 2) == 2) {
                if (i < from) {
                    return i;
                }
                if (last == -1) {
                    last = i;
                }
            }
        }
        return last;
    }

    private static void focusSelectedObject() {
        int target = -1;
        if (selectedItem != -1) {
            // Slot records are 8 shorts. Field 7 holds an actor id, where -1 means none, and field
            // 0 must be at least 1 for the slot to count.
            int base = selectedItem * 8;
            short actorId;
            if ((actorId = slotRecords[base + 7]) != -1 && slotRecords[base + 0] >= 1) {
                Actor actor = Actor.findActor(actorId);
                target = (short) Actor.getSlotIndex(actor.getFlags(1));
            }
        }
        if (target == -1) {
            // With no usable slot, target is still -1 here, so this picks the first selectable
            // object.
            target = nextSelectable(target);
        }
        if (target <= -1) {
            return;
        }
        selectObject(target);
        moveCursor(pointerX, pointerY);
    }
}
