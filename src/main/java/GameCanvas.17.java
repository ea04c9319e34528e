import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static int frameCounter = 0;
    public static int sceneIndex;
    public static int[] sceneTable;
    public static int[] dataOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[][][] imageTables;
    public static byte[] resourceData;
    public static int[] paletteColors;
    public static int gameState;
    public static int nextGameState;
    public static int stateTimer;
    public static int subState;
    public static boolean paused;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeyCode;
    public static int tickCount = 0;
    public static byte[] channelFlags = new byte[16];
    public static byte[][] channelData = new byte[16][];
    public static boolean soundEnabled = false;
    public static Image backImage;
    public static Graphics bufferGraphics;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static Graphics backBuffer;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean needsRedraw;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static Sprite cursorSprite;
    public static Sprite fontSprite;
    public static short[] textData;
    public static int textIndex;
    public static int textLength;
    public static int messageId;
    public static int messageTimer;
    public static int messageState;
    public static boolean selectionOpen;
    public static short[] itemIds;
    public static short[] itemTypes;
    public static short[] itemSubtypes;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int anchorY;
    public static int anchorX;
    public static int animPhase;
    public static int cursorMaxY;
    public static int hintId;
    public static int[] bounds;
    public static int bonus2;
    public static int selectedIndex;
    public static int targetIndex;
    public static Sprite[] buttons;
    public static short dialogState;
    public static int[] dirtyFlags;
    public static int[] layerFlags;
    public static int listStart;
    public static int[] listEntries;
    public static int listSize;
    public static int visibleRows;
    public static int rowOffsetTop;
    public static int rowOffsetBottom;
    public static int linkedCard;
    public static int filterType;
    public static int filterMode;
    public static int savedFilterType;
    public static int savedFilterMode;
    public static int targetGroup;
    public static int targetCard;
    public static int boardX;
    public static int boardY;
    public static int flagBits;
    public static int revealHeight;
    public static int highlightTimer;
    public static short[] cellFlags;
    public static int listX;
    public static int listY;
    public static int listCursorX;
    public static int listCursorY;
    public static boolean scrolling;
    public static boolean labelOnLeft;
    public static int cursorRow;
    public static int pendingScroll;
    public static int scrollStep;
    public static int scrollOffset;
    public static int confirmTimer;
    public static boolean confirming;
    public static short listCursorSlot;
    public static short carriedSlot;
    public static int failCount;
    public static short[] listData;
    public static Actor[][] activeActors;
    public static Actor[][] cardGrid;
    public static Actor[] levelActors;
    public static byte levelIndex = 0;
    public static short optionFlags;
    public static Sprite overlaySprite;
    public static int overlayMode;
    public static int revealExtent;
    public static boolean tracking;
    public static boolean expanding;
    public static boolean expanded;
    public static boolean exitOnAction;
    public static boolean actionPressed;
    public static int idleTicks;
    public static int topOffset;
    public static int bottomOffset;
    public static int pendingScript;
    public static int lastItemHint = -1;
    public static byte[] slotFlags = new byte[64];

    // Item list selector; event 0 enters, 1 leaves, 2 updates, 3 paints, 4 hides, 5 shows.
    private static void handleListSelector(int layer, int event) {
        if (event == 2) {
            setLayerFrame(11, 4, listData[listEntries[wrapIndex(targetIndex + cursorRow, 0, listSize - 1)] + 2]);
            setLayerState(11, 4, 0);
            if (lastItemHint != listData[listEntries[wrapIndex(targetIndex + cursorRow, 0, listSize - 1)] + 2]) {
                lastItemHint = listData[listEntries[wrapIndex(targetIndex + cursorRow, 0, listSize - 1)] + 2];
            }
            if (pendingScroll != 0) {
                // Only cursorRow is clamped. listCursorY moves 18 pixels per unit of
                // pendingScroll.
                cursorRow = clamp(cursorRow + pendingScroll, -2 - rowOffsetTop, 2 + rowOffsetBottom);
                listCursorY += pendingScroll * 36 / 2;
                setSlotPosition(listCursorSlot, listCursorX, listCursorY);
                setLayerFrame(10, 7, listData[listEntries[wrapIndex(targetIndex + cursorRow, 0, listSize - 1)] + 3]);
                highlightTimer = -1;
                pendingScroll = 0;
            }
            if (dispatchEvent(4)) {
                triggerEvent(8);
            }
            if (confirming) {
                confirmTimer++;
            }
            if (targetIndex != selectedIndex && scrolling) {
                scrollStep++;
                if (scrollStep > 10) {
                    selectIndex(targetIndex);
                } else {
                    // eased step, fastest halfway through the scroll
                    int step = (72 * (5 - Math.abs(5 - scrollStep)) << 8) / 50 >> 8;
                    // At scrollStep 10 the factor 5 - |5 - 10| is 0, so the step would be 0.
                    // Forcing 1 keeps the last animation frame moving.
                    if (step == 0) {
                        step = 1;
                    }
                    // Over scrollStep 1 to 10 the steps are 1, 2, 4, 5, 7, 5, 4, 2, 1, 1, which
                    // add up to 32 rather than the 36-pixel row height. On step 11 selectIndex is
                    // called instead, so it takes over the final position.
                    scrollOffset += step;
                }
            } else if (hasStateFlag(4352)) {
                scrollSelection(1);
            } else if (hasStateFlag(1028)) {
                scrollSelection(-1);
            } else {
                if (hasStateFlag(65536) || dispatchEvent(9)) {
                    popState();
                    return;
                }
                // Confirming only starts the timer. The item is checked once confirmTimer passes
                // 15, which is 16 further updates that reach this branch.
                if (hasStateFlag(393248)) {
                    confirming = true;
                }
                if (confirmTimer > 15) {
                    triggerEvent(7);
                    int entry = listEntries[wrapIndex(selectedIndex + cursorRow, 0, listSize - 1)];
                    int itemId = currentItemId();
                    short chosen = listData[entry + 4];
                    // recordHit gets both outcomes before the match is acted on.
                    recordHit(chosen == itemId);
                    if (chosen == itemId) {
                        if (linkedCard != -1) {
                            runScript(cardGrid[levelIndex][linkedCard].getAttribute(8));
                        }
                        // Returning here skips updateTargets for this frame, as do the pops above.
                        changeState(265);
                        failCount = 0;
                        return;
                    }
                    confirming = false;
                    confirmTimer = 0;
                    // The first miss shows message 10250. Later misses pick 10251 to 10254 from
                    // frameCounter % 4 + 1 until a match resets failCount.
                    int messageKey = 10250;
                    if (failCount != 0) {
                        messageKey = 10250 + (frameCounter % 4 + 1);
                    }
                    showMessage(messageKey, 0, -1, -1);
                    failCount++;
                }
            }
            updateTargets();
            return;
        }
        if (event == 3) {
            layerFlags[11] |= 0x10;
            paintBackground(layer, 0);
            int rows = visibleRows;
            // The top row shows the entry 2 + rowOffsetTop before selectedIndex. Every list index
            // wraps over 0..listSize-1.
            int firstEntry = wrapIndex(selectedIndex - 2 - rowOffsetTop, 0, listSize - 1);
            int shift = 0;
            boolean animating = targetIndex != selectedIndex && scrolling;
            // While the scroll animates, one extra row is drawn. A forward scroll (target is
            // selectedIndex + 1) slides the rows up by scrollOffset. A backward scroll starts one
            // entry earlier and shifts by scrollOffset - 36, so at offset 0 the extra row sits
            // just above the clip.
            if (animating) {
                rows++;
                if (targetIndex == wrapIndex(selectedIndex + 1, 0, listSize - 1)) {
                    shift = -scrollOffset;
                } else {
                    firstEntry = wrapIndex(selectedIndex - 2 - rowOffsetTop - 1, 0, listSize - 1);
                    shift = scrollOffset - 36;
                }
            }
            // selectedRow runs 0..visibleRows-1 for every clamped cursorRow. Adding it to
            // firstEntry gives selectedIndex + cursorRow, the same entry the label and the confirm
            // step read.
            int selectedRow = cursorRow + 2 + rowOffsetTop;
            int x = listX + 3;
            int y = listY + 15;
            screenGraphics.setClip(listX + 0, listY + 15, 36, 36 * visibleRows);
            int itemId = currentItemId();
            for (int row = 0; row < rows; row++) {
                int entry = listEntries[wrapIndex(firstEntry + row, 0, listSize - 1)];
                short itemIcon = listData[entry + 4];
                // && binds tighter than || and ?: binds loosest. Palette 2 is used when the icon
                // is the current item during 2 of every 12 frames with option bit 4 set, or on the
                // selected row while confirming. Otherwise the selected row gets 0 and the rest
                // get 1.
                buttons[3].palette = itemIcon == currentItemId() && frameCounter % 12 < 2 && (optionFlags & 4) == 4
                        || confirming && row == selectedRow ? 2
                        : row == selectedRow ? 0 : 1;
                buttons[3].drawFrame(screenGraphics, 8, x, y + shift, 0, 0, 0);
                buttons[3].drawFrame(screenGraphics, itemIcon, x, y + shift, 0, 0, 0);
                // Widened clip covering the 15-pixel caps above and below the rows.
                screenGraphics.setClip(listX + 0, listY, 36, 15 + visibleRows * 36 + 15);
                if (carriedSlot != -1 && itemIcon == itemId) {
                    if (row == 0 && animating || row == rows && !animating) {
                        if (carriedSlot != -1) {
                            releaseSlot(carriedSlot);
                            hideSlot(carriedSlot);
                            carriedSlot = -1;
                        }
                    } else {
                        setSlotPosition(carriedSlot, listX + 9, y + shift + 9);
                    }
                }
                y += 36;
            }
            for (int row = 0; row < visibleRows; row++) {
                if (row == 0) {
                    // Frame 0 is the top cap, frame 9 the bottom cap below the last row, and frame
                    // 2 the body of each row.
                    buttons[4].drawFrame(screenGraphics, 0, listX, listY, 0, 0, 0);
                }
                if (row == visibleRows - 1) {
                    buttons[4].drawFrame(screenGraphics, 9, listX, listY + 15 + visibleRows * 36, 0, 0, 0);
                }
                buttons[4].drawFrame(screenGraphics, 2, listX, listY + 15 + row * 36, 0, 0, 0);
            }
            if (dialogState == 0) {
                // The label lies outside the list column, so the clip is reset to the full 240 by
                // 320 screen.
                screenGraphics.setClip(0, 0, 240, 320);
                if (labelOnLeft) {
                    drawPanel(listX - 100 - 10, listY + 15 + selectedRow * 36 + 10, 100, 15, -1, -1, false, 0, -2236963);
                    drawText(listData[listEntries[wrapIndex(selectedIndex + cursorRow, 0, listSize - 1)] + 1],
                            listX - 100 - 10, listY + 15 + selectedRow * 36 + 10, 100, 15, 2560);
                    return;
                }
                drawPanel(listX + 36 + 10, listY + 15 + selectedRow * 36 + 10, 100, 15, -1, -1, false, 0, -2236963);
                drawText(listData[listEntries[wrapIndex(selectedIndex + cursorRow, 0, listSize - 1)] + 1],
                        listX + 36 + 10, listY + 15 + selectedRow * 36 + 10, 100, 15, 2560);
                return;
            }
        } else {
            if (event == 0) {
                Sound.play(122);
                setInputMode(12);
                setLayerBlend(11, 4, 768, 768);
                onTick(1057);
                // Board coordinates become screen coordinates: subtract the origin, add half the
                // view, then add the view offset.
                int x = boardX - originX + (viewWidth >> 1) + offsetX;
                int y = boardY - originY + (viewHeight >> 1) + offsetY;
                visibleRows = clamp(listSize, 1, 5);
                // Java division truncates toward zero, so the offsets come out as: 5 rows gives
                // top 0, bottom 0; 4 gives 0, -1; 3 gives -1, -1; 2 gives -1, -2; 1 gives -2, -2.
                // This keeps the cursorRow range in the clamp above with exactly visibleRows
                // positions, e.g. -2..1 for 4 rows.
                rowOffsetTop = (5 - visibleRows) / -2;
                rowOffsetBottom = (6 - visibleRows) / -2;
                int height = 15 + visibleRows * 36 + 15;
                // The list goes 11 pixels right of the point when the column plus 42 more still
                // fits in 240. Otherwise it moves 47 left, which is the column width plus 11.
                if (x + 11 + 36 + 42 < 240) {
                    x += 11;
                } else {
                    x -= 47;
                }
                // On the right half of the screen the label is drawn to the left of the list
                // instead.
                if (x > 120) {
                    labelOnLeft = true;
                } else {
                    labelOnLeft = false;
                    // The label is 100 wide and sits 10 past the 36-pixel column. If it would pass
                    // the 240-pixel screen edge, x is pulled back, e.g. x = 110 becomes 93.
                    if (x + 36 + 10 + 100 > 240) {
                        x -= x + 36 + 11 + 100 - 240;
                    }
                }
                // The list's top edge is kept between 43 and 259 - height. With at most 5 rows the
                // height is at most 15 + 180 + 15 = 210, so the range (43..49 at worst) is never
                // empty.
                int top = clamp(y - (height >> 1), 43, 259 - height);
                listX = x;
                listY = top;
                confirming = false;
                confirmTimer = 0;
                targetIndex = selectedIndex;
                refreshList();
                hidePanelC();
                dirtyFlags[10] |= 1;
                return;
            }
            if (event == 1) {
                if (listCursorSlot != -1) {
                    releaseSlot(listCursorSlot);
                    hideSlot(listCursorSlot);
                    listCursorSlot = -1;
                }
                setLayerBlend(11, 4, 512, 768);
                closePanel();
                setItemFlag(10, 6, 16384);
                // Only the first 10/6 entry among the 25 item slots is cleared.
                for (int index = 0; index < 25; index++) {
                    if (itemTypes[index] == 10 && itemSubtypes[index] == 6) {
                        itemTypes[index] = -1;
                        itemSubtypes[index] = -1;
                        break;
                    }
                }
                cursorRow = 0;
                return;
            }
            if (event == 5) {
                resetPanel();
                showCard(cardGrid[levelIndex][linkedCard].getAttribute(10), 4);
                spawnEffect(5891, 5, levelActors[levelIndex].getAttribute(8), levelActors[levelIndex].getAttribute(9));
                triggerEvent(8);
                activateItem(10, 6);
                if (targetIndex == selectedIndex || !scrolling) {
                    selectIndex(selectedIndex);
                }
                setSlotVisible(listCursorSlot, true);
                restorePanel();
                hidePanelC();
                dirtyFlags[10] |= 1;
                return;
            }
            if (event == 4) {
                setSlotVisible(listCursorSlot, false);
                if (carriedSlot != -1) {
                    releaseSlot(carriedSlot);
                    hideSlot(carriedSlot);
                    carriedSlot = -1;
                }
            }
        }
    }

    private static void addMenuItem(int slot, int sequence, int mode, int flags) {
        setSlotActor(overlaySprite, slot, sequence, mode, flags);
        setSlotLayer(cellFlags[slot], 1);
    }

    private static boolean openSelected() {
        if (targetGroup != -1) {
            setParamB(bonus2, savedFilterMode, true, 0);
            return true;
        }
        return false;
    }

    // Overlay panel; event 0 enters, 1 leaves, 2 updates, 3 paints, 4 hides, 5 shows.
    private static void onStateEvent(int event) {
        if (event == 2) {
            if (tracking) {
                trackCursor();
                int extent = overlayMode == 4 ? boardY - getTopEdge() : boardX - getLeftEdge();
                // revealExtent only grows while tracking. Entering resets it to 0.
                if (extent > revealExtent) {
                    revealExtent = extent;
                }
            }
            updateInput();
            if (dispatchEvent(4)) {
                int sequence = 1;
                if (overlayMode == 4) {
                    sequence = 1;
                }
                if (overlayMode == 3) {
                    sequence = 0;
                    actionPressed = false;
                }
                if (overlayMode == 1) {
                    sequence = 1;
                }
                tracking = true;
                addMenuItem(0, sequence, 2, 0);
            }
            if (expanded && overlayMode == 4) {
                addMenuItem(0, 2, 2, 0);
                addMenuItem(1, 3, 2, 0);
                setSlotPosition(cellFlags[0], boardX, boardY - originY + (viewHeight >> 1) + offsetY + topOffset);
                setSlotPosition(cellFlags[1], boardX, boardY - originY + (viewHeight >> 1) + offsetY + bottomOffset);
            }
            if (!expanded && (dispatchEvent(3) || expanding)) {
                if (!expanding) {
                    topOffset = 0;
                    bottomOffset = 0;
                    addMenuItem(0, 2, 2, 0);
                    addMenuItem(1, 3, 2, 0);
                    expanding = true;
                    // The low four bits of flagBits are replaced with 1, leaving the other bits
                    // untouched.
                    flagBits &= ~0xf;
                    flagBits |= 1;
                } else {
                    // both halves slide apart until they reach their limits
                    int moving = 2;
                    // The top half stops 10 pixels above the view's top and the bottom half 70
                    // pixels above the view's bottom, both relative to boardY. Each moves 6 pixels
                    // per update.
                    int minTop = offsetY - 10 - boardY;
                    int maxBottom = offsetY + viewHeight - 70 - boardY;
                    if (topOffset - 6 > minTop) {
                        topOffset = topOffset - 6;
                    } else {
                        moving--;
                        topOffset = minTop;
                    }
                    if (bottomOffset + 6 < maxBottom) {
                        bottomOffset = bottomOffset + 6;
                    } else {
                        moving--;
                        bottomOffset = maxBottom;
                    }
                    setSlotPosition(cellFlags[0], boardX, boardY - originY + (viewHeight >> 1) + offsetY + topOffset);
                    setSlotPosition(cellFlags[1], boardX, boardY - originY + (viewHeight >> 1) + offsetY + bottomOffset);
                    // Expansion finishes only when both halves have reached their limits and a
                    // script is pending. Until then expanding stays true and the halves are held
                    // at their limits.
                    if (moving <= 0 && pendingScript > -1) {
                        runScript(pendingScript);
                        pendingScript = -1;
                        expanding = false;
                        expanded = true;
                    }
                }
            }
            updateReveal();
            // Actor.hasFlag(16) keeps the overlay open whatever the other tests say. Otherwise it
            // closes on event 15, on flag 65536 unless canSchedule allows staying, or on an action
            // flag when exitOnAction is set.
            if (!dispatchEvent(15) && (!hasStateFlag(65536) || canSchedule())
                    && (!exitOnAction || !hasStateFlag(262176)) || Actor.hasFlag(16)) {
                if (overlayMode == 3) {
                    if (hasStateFlag(262176)) {
                        actionPressed = true;
                        idleTicks = 0;
                        addMenuItem(0, 2, 3, 260);
                    }
                    if (!actionPressed) {
                        if (soundOn()) {
                            // With sound on, sequence 1 is started once, exactly when idleTicks
                            // reaches 25. With sound off, an idle count above 25 switches back to
                            // sequence 0 and the count restarts.
                            if (idleTicks == 25) {
                                addMenuItem(0, 1, 2, 0);
                            }
                            idleTicks = idleTicks + 1;
                        } else {
                            if (idleTicks > 25) {
                                addMenuItem(0, 0, 2, 0);
                            }
                            idleTicks = 0;
                        }
                    }
                }
                updateTargets();
                return;
            }
            // Mode 1 pops two states when it closes, the other modes one.
            if (overlayMode == 1) {
                popState();
            }
            popState();
            topOffset = 0;
            bottomOffset = 0;
            return;
        }
        if (event == 3) {
            prepareFrame();
            if (needsRedraw) {
                drawLayer(10, 0, 0);
                flushLayer();
            }
            setClipRect(backBuffer, 2);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The back image starts 43 pixels down, the
            // same offset added to area[1] and subtracted from offsetY below.
            backBuffer.drawImage(backImage, 0, 43, 20);
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            // Mode 4 reveals from the top down, and every other mode reveals from the left across.
            if (overlayMode == 4) {
                clipX = offsetX;
                clipY = offsetY;
                clipWidth = viewWidth;
                clipHeight = revealExtent;
            } else {
                clipX = offsetX;
                clipY = offsetY;
                clipWidth = revealExtent;
                clipHeight = viewHeight;
            }
            setViewClip(clipX, clipY, clipWidth, clipHeight);
            if (targetGroup != -1) {
                setViewClip(offsetX, offsetY, viewWidth, viewHeight);
                setClipRect(backBuffer, 2);
                drawSelection(savedFilterMode);
                openSelected();
            }
            if (overlayMode == 4) {
                // The hex and decimal masks are the same bit. While it is set and the panel is not
                // expanded, the view clip is empty.
                if ((flagBits & 0x1000) == 4096 && !expanded) {
                    setViewClip(0, 0, 0, 0);
                } else {
                    setViewClip(offsetX, clamp(boardY - (revealHeight >> 1) - getTopEdge() + offsetY + topOffset, offsetY, offsetY + viewHeight),
                            viewWidth, revealHeight - topOffset + bottomOffset);
                    // Stripes fill the view above and below the revealed band, inset 10 pixels
                    // from the top and bottom of the view.
                    fillStripes(-16744320, offsetX, offsetY + 10, viewWidth, boardY - getTopEdge() - (revealHeight >> 1), 2);
                    fillStripes(-16744320, offsetX, offsetY + (boardY - getTopEdge()) + (revealHeight >> 1), viewWidth,
                            viewHeight - 10 - (boardY - getTopEdge()) - (revealHeight >> 1), 2);
                    backBuffer.setClip(offsetX, boardY - (revealHeight >> 1) - getTopEdge() + offsetY + topOffset, viewWidth,
                            revealHeight - topOffset + bottomOffset);
                    drawStyledRect(offsetX, boardY - (revealHeight >> 1) - getTopEdge() + offsetY + topOffset, viewWidth,
                            revealHeight - topOffset + bottomOffset, 0, 1);
                }
            }
            updateBlink(0);
            return;
        }
        if (event == 0) {
            overlaySprite = null;
            revealExtent = 0;
            tracking = false;
            expanded = false;
            exitOnAction = false;
            // The first two bytes of the scene's level data give the overlay mode, and dataPos is
            // left just past them.
            dataPos = dataOffsets[sceneIndex];
            short mode = (short) readShort(levelData, dataPos);
            dataPos += 2;
            if (targetGroup != -1) {
                Actor actor = Actor.find((Actor) null, targetGroup);
                int[] area = new int[4];
                boolean found = false;
                if (targetCard == -1) {
                    // union of the bounds of every visible actor in the group
                    for (; actor != null; actor = Actor.find(actor, targetGroup)) {
                        if (actor.isActive() && actor.isVisible()) {
                            drawImage(actor.spriteId, actor.getValue(5), 0);
                            if (!found) {
                                area[0] = actor.getValue(2);
                                area[1] = actor.getValue(3);
                                // Positions take the smallest value seen, while width and height
                                // take the largest bounds value seen.
                                area[2] = bounds[2];
                                area[3] = bounds[3];
                            } else {
                                if (area[0] > actor.getValue(2)) {
                                    area[0] = actor.getValue(2);
                                }
                                if (area[1] > actor.getValue(3)) {
                                    area[1] = actor.getValue(3);
                                }
                                if (area[2] < bounds[2]) {
                                    area[2] = bounds[2];
                                }
                                if (area[3] < bounds[3]) {
                                    area[3] = bounds[3];
                                }
                            }
                            found = true;
                        }
                    }
                } else {
                    int linked;
                    if (targetCard != -1 && (linked = cardGrid[levelIndex][targetCard].linkIndex) != -1) {
                        Actor card = cardGrid[levelIndex][linked];
                        area[0] = card.getValue(2);
                        area[1] = card.getValue(3);
                        area[2] = card.getAttribute(3);
                        area[3] = card.getAttribute(4);
                        found = true;
                        // Card flag 2 is set here for mode 10 and cleared on leave.
                        if (mode == 10) {
                            cardGrid[levelIndex][targetCard].flags |= 2;
                        }
                    }
                }
                area[0] += 0;
                area[1] += 43;
                if (found) {
                    // Mode 7 pads the viewport by 10 pixels above and below.
                    if (mode == 7) {
                        setViewport(area[0], area[1] - 10, area[2], area[3] + 20);
                    } else {
                        setViewport(area[0], area[1], area[2], area[3]);
                    }
                }
            } else {
                renderAll();
                renderOverlay(-1);
            }
            drawRemaining(4);
            drawRemaining(15);
            resumeItem(10, 6);
            // Scene mode 6 maps to overlay mode 2, 10 to 3, 1 to 1, and anything else to 4. Each
            // saves filterType and filterMode first, and leave restores them only when targetGroup
            // is set.
            if (mode == 6) {
                overlaySprite = buttons[8];
                overlayMode = 2;
                fillStripesOn(-12320666, offsetX, offsetY - 43, viewWidth, viewHeight, 2, bufferGraphics);
                // bonus2 is 19 when option bit 8 is set, otherwise 3.
                bonus2 = (optionFlags & 8) == 8 ? 19 : 3;
                savedFilterType = filterType;
                filterType = 2;
                savedFilterMode = filterMode;
                filterMode = 2;
                setSpriteSequence(overlaySprite, -1, 5);
                Sound.play(123);
            } else if (mode == 10) {
                overlaySprite = buttons[9];
                overlayMode = 3;
                bonus2 = (optionFlags & 8) == 8 ? 19 : 3;
                savedFilterType = filterType;
                filterType = 13;
                savedFilterMode = filterMode;
                filterMode = 13;
                tracking = true;
                actionPressed = false;
                idleTicks = 0;
                setSpriteSequence(overlaySprite, -1, 13);
            } else {
                if (mode == 1) {
                    overlaySprite = buttons[7];
                    overlayMode = 1;
                    bonus2 = (optionFlags & 8) == 8 ? 19 : 3;
                    savedFilterType = filterType;
                    filterType = 1;
                    savedFilterMode = filterMode;
                    filterMode = 1;
                } else {
                    overlaySprite = buttons[10];
                    overlayMode = 4;
                    bonus2 = (optionFlags & 8) == 8 ? 19 : 3;
                    savedFilterType = filterType;
                    filterType = 3;
                    savedFilterMode = filterMode;
                    filterMode = 3;
                    pendingScript = -1;
                }
                setSpriteSequence(overlaySprite, -1, 0);
                Sound.play(123);
            }
            updateNavigation();
            clearSelection();
            allocateSlots(2, cellFlags.length, false);
            int x;
            int y;
            if (overlayMode == 4) {
                x = getLeftEdge() - 0;
                y = offsetY - 43 + 13 + (bounds[3] >> 1);
            } else if (overlayMode == 3) {
                x = getLeftEdge() + (viewWidth - bounds[2] >> 1);
                y = offsetY - 43 + (viewHeight - bounds[3] >> 1);
            } else {
                x = getLeftEdge() + (bounds[2] >> 1);
                y = offsetY - 43;
            }
            setCursorPos(x, y);
            setSize(bounds[2], bounds[3]);
            // Mode 3 starts its first menu item with mode 2 and no flags. The others use mode 1
            // with flags 260.
            if (overlayMode == 3) {
                addMenuItem(0, 0, 2, 0);
                return;
            }
            addMenuItem(0, 0, 1, 260);
            return;
        }
        if (event == 1) {
            int linked;
            if (targetCard != -1 && (linked = cardGrid[levelIndex][targetCard].linkIndex) != -1) {
                cardGrid[levelIndex][targetCard].flags &= ~2;
            }
            if (targetGroup != -1 && overlayMode == 2) {
                for (int index = 0; index < activeActors[levelIndex].length; index++) {
                    Actor actor = activeActors[levelIndex][index];
                    if (actor.getAttribute(4) == targetGroup) {
                        actor.setLinked(0);
                    }
                }
            }
            overlaySprite = null;
            tracking = false;
            overlayMode = 0;
            animPhase = 0;
            cursorMaxY = -1;
            updateNavigation();
            clearSelection();
            clearLayout();
            if (targetGroup != -1) {
                filterType = savedFilterType;
                filterMode = savedFilterMode;
            } else {
                bonus2 = (optionFlags & 8) == 8 ? 19 : 3;
                savedFilterType = filterType;
                filterType = 0;
            }
            resetPanelState();
            topOffset = 0;
            bottomOffset = 0;
            expanding = false;
            tracking = false;
            overlayMode = 0;
            return;
        }
        if (event == 5) {
            int maxY;
            if (overlayMode == 4) {
                animPhase = -10;
                maxY = anchorY;
            } else if (overlayMode == 3) {
                animPhase = -10;
                maxY = anchorY;
            } else {
                animPhase = getLeftEdge();
                maxY = getLeftEdge() + viewWidth;
            }
            cursorMaxY = maxY;
            onTick(overlayMode == 1 ? 1634 : overlayMode == 4 ? 1639 : overlayMode == 3 ? 1634 : 1638);
            resetPanel();
            if (expanded && overlayMode == 4) {
                flagBits &= ~0xf;
                flagBits |= 1;
            }
            hidePanelB();
            hidePanelC();
            resumeItem(10, 6);
            releaseSlots(3, 0);
            hideSlot(cellFlags[0]);
            return;
        }
        if (event == 4) {
            closePanel();
            // A negative cellFlags[0] means there is no slot to mark.
            if (cellFlags[0] >= 0) {
                slotFlags[cellFlags[0]] |= 4;
            }
        }
    }
}
