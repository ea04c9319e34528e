import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Graphics screenGraphics;
    public static long prevTime = 0L;
    public static int scriptIndex;
    public static int[] stateFlags;
    public static int[] scriptOffsets;
    public static byte[] scriptData;
    public static int scriptPos;
    public static GameSprite[] textSprites = new GameSprite[2];
    public static int tickCount;
    public static int heldKeys;
    public static int pressedKeys;
    public static boolean commandsChanged;
    public static byte loadStage;
    public static int paintX;
    public static int paintY;
    public static int paintWidth;
    public static int paintHeight;
    public static boolean skipRequested;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int clipX;
    public static int clipY;
    public static int[] palette;
    public static int[] keyCodes;
    public static int clipWidth;
    public static int clipHeight;
    public static int fillColor;
    public static Graphics currentGraphics;
    public static int selectedItem;
    public static boolean paused;
    public static int timerCount;
    public static boolean overlayActive;
    public static int dialogResult;
    public static boolean running;
    public static int pendingChoice;
    public static int currentEntry;
    public static boolean choiceRequested;
    public static long dialogStartTime;
    public static GameSprite portraitSprite;
    public static short portraitHandle = -1;
    public static short[] entryIds;
    public static GameSprite[] spriteCache;
    public static int[] spriteCacheIds;
    public static byte spriteCacheSlot;
    public static short[] textQueue;
    public static int textQueueSize;
    public static int textQueuePos;
    public static int tailX;
    public static int tailY;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textOffsetX;
    public static int textInset;
    public static int lineIndex;
    public static byte pageIndex;
    public static byte[] pageLines;
    public static int lineCount;
    public static int portraitFrame;
    public static int portraitId;
    public static int alignment;
    public static boolean hasChoices;
    public static boolean centerOnSpeaker;
    public static short upArrowHandle;
    public static short downArrowHandle;
    public static boolean choicesShown;
    public static boolean choiceUnanswered;
    public static short[] musicIds;
    public static int scrollX;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    public static int boxOffsetX;
    public static int boxOffsetY;
    public static boolean textReady;
    public static int inputMode;
    public static int redrawFlags;
    public static int pendingAction;
    public static GameSprite[] uiSprites;
    public static short[][] animFrames;
    public static short choiceLeftHandle;
    public static short choiceRightHandle;
    public static short currentTextId;
    public static short[][] commandSets;
    public static int[] stateLayers;
    public static int[] layerFlags;
    public static int[] choiceValues;
    public static byte choiceIndex;
    public static int activeCommandSet;
    public static short moreHandle;
    public static int layoutCount;
    public static int fixedLayout;
    public static int focusedActor;
    public static int focusIndex;
    public static short[] eventFlags;
    public static short[][] portraitTable;
    public static Actor[][] sceneActors;
    public static Actor[][] sceneAreas;
    public static Actor[][] sceneEntries;
    public static Actor[] sceneInfo;
    public static byte sceneIndex = 0;
    public static boolean scrollPending;
    public static short[][] choiceTargets;
    public static boolean forceChoices;
    public static boolean dialogOpen;
    public static boolean soundOn = false;

    /**
     * Writes five 4-byte ints (20 bytes) into the slot after the current script entry, with the
     * fourth always 225, then signals event 0.
     */
    private static void postCommand(int type, int id, int param, int value) {
        scriptPos = scriptOffsets[scriptIndex + 1];
        writeInt(scriptData, scriptPos, type);
        scriptPos += 4;
        writeInt(scriptData, scriptPos, id);
        scriptPos += 4;
        writeInt(scriptData, scriptPos, param);
        scriptPos += 4;
        writeInt(scriptData, scriptPos, 225);
        scriptPos += 4;
        writeInt(scriptData, scriptPos, value);
        scriptPos += 4;
        sendEvent(0);
    }

    private static void enqueueText(int textId) {
        // Appending also moves the read position to the end, so currentText returns the id just
        // added.
        textQueue[textQueueSize++] = (short) textId;
        textQueuePos = textQueueSize;
    }

    private static short currentText() {
        // Needs textQueuePos of at least 1.
        return textQueue[textQueuePos - 1];
    }

    private static int portraitY(int portrait) {
        // Fallback height for portraits outside 0 to 6.
        int portraitHeight = 126;
        int value;
        switch (portrait) {
            case 0:
                value = 126;
                portraitHeight = value;
                break;
            case 1:
                value = 134;
                portraitHeight = value;
                break;
            case 2:
                value = 127;
                portraitHeight = value;
                break;
            case 3:
                value = 127;
                portraitHeight = value;
                break;
            case 4:
                value = 124;
                portraitHeight = value;
                break;
            case 5:
                value = 130;
                portraitHeight = value;
                break;
            case 6:
                value = 125;
                portraitHeight = value;
                break;
            default:
                break;
        }
        // A fixed layout anchors the portrait bottom at y 259 instead of the view bottom. Portrait
        // 1 then starts at 259 - 134 = 125.
        if (fixedLayout != -1) {
            return 259 - portraitHeight;
        }
        return viewY + viewHeight - portraitHeight;
    }

    private static int portraitWidth(int portrait) {
        switch (portrait) {
            case 0:
                return 93;
            case 1:
                return 95;
            case 2:
                return 142;
            case 3:
                return 128;
            case 4:
                return 97;
            case 5:
                return 121;
            case 6:
                return 112;
            default:
                return 93;
        }
    }

    /**
     * Moves lineIndex on by the current page only when lines remain past it. On the last page it
     * returns false and leaves the offset alone.
     */
    private static boolean nextPage() {
        if (lineIndex + pageLines[pageIndex] < lineCount) {
            lineIndex += pageLines[pageIndex];
            return true;
        }
        return false;
    }

    private static boolean hasNextPage() {
        if (lineIndex + pageLines[pageIndex] < lineCount) {
            return true;
        }
        return false;
    }

    private static void layoutText(boolean withDelay) {
        if (withDelay) {
            startDelay(60);
        }
        currentTextId = currentText();
        byte[] text = loadText(currentTextId);
        resetTextSprite(textSprites[0], 0);
        fitTextSprite(textSprites[0], 0);
        // The wrap width leaves 36 px plus the inset inside the box.
        lineCount = textSprites[0].wrapText(text, boxWidth - textInset - 36);
        // The box is a fixed 48 px tall and sits directly above the tail point.
        boxHeight = 48;
        boxY = tailY - boxHeight;
        int lines;
        // Worked splits: 6 lines give pages of 3 and 3, and 5 lines give 3 and 3 with the last
        // page short. 7 lines give 3, 2 and 2, 4 lines give 2 and 2, and 1 line gives a single
        // page of 3. Zero lines make no pages and leave pageLines as it was.
        int evenPages = (lines = lineCount) % 3 == 0 ? 1 : 0;
        int pageCount = lines / 3 + (evenPages != 0 ? 0 : 1);
        pageIndex = 0;
        int linesBefore = 0;
        // pages hold three lines; a single leftover line is shared with the page before
        for (int page = 0; page < pageCount; page++) {
            pageLines[page] = 3;
            if (page == pageCount - 1 && lines % 3 == 1 && page > 0) {
                pageLines[page] = (byte) (lines % 3 + 1);
                pageLines[page - 1] = 2;
            }
            // Counts whole pages that start before lineIndex, so pageIndex lands on the page that
            // begins at the current line offset.
            if (linesBefore < lineIndex) {
                linesBefore += pageLines[page];
                pageIndex++;
            }
        }
        setCommands(selectedItem >= 0 ? 10 : 8, 0);
        short handle;
        // With no earlier page and no queue position to step to, the up arrow is removed.
        // Otherwise each arrow is created once and kept.
        if (lineIndex == 0 && textQueuePos >= textQueueSize) {
            if (upArrowHandle != -1) {
                stopAnimation(upArrowHandle);
                removeAnimation(upArrowHandle);
                upArrowHandle = -1;
            }
            if (hasNextPage()) {
                if (downArrowHandle == -1) {
                    handle = addAnimation(uiSprites[6], 0, 0, 0, 11, 0, 2, false, false, -1, -1, 0, 0);
                    downArrowHandle = handle;
                }
            } else if (downArrowHandle != -1) {
                stopAnimation(downArrowHandle);
                removeAnimation(downArrowHandle);
                handle = -1;
                downArrowHandle = handle;
            }
        } else {
            if (upArrowHandle == -1) {
                upArrowHandle = addAnimation(uiSprites[6], 0, 0, 0, 13, 0, 2, false, false, -1, -1, 0, 0);
            }
            if (hasNextPage()) {
                if (downArrowHandle == -1) {
                    handle = addAnimation(uiSprites[6], 0, 0, 0, 11, 0, 2, false, false, -1, -1, 0, 0);
                    downArrowHandle = handle;
                }
            } else if (downArrowHandle != -1) {
                stopAnimation(downArrowHandle);
                removeAnimation(downArrowHandle);
                handle = -1;
                downArrowHandle = handle;
            }
        }
        // Sets all four low redraw bits. Phase 3 redraws the box and portrait only when all four
        // are set.
        redrawFlags |= 0xf;
    }

    private static void clearTextQueue() {
        textQueueSize = 0;
        textQueuePos = 0;
    }

    /**
     * Phase 0 opens from the script record, 1 tears down, 2 handles input and 3 paints. Phase 4
     * hides the overlays and 5 shows them again and relays the text.
     */
    private static void updateDialog(int slot, int phase) {
        if (phase == 2) {
            updateInput();
            if (hasChoices) {
                // Choices show only on the last page and only once the text has finished drawing.
                choicesShown = !hasNextPage() && textReady;
                // the entry's bit in the event flags marks the choice as already answered
                if ((eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) == 0 && choicesShown && (commandSets[4][1] != 5 || activeCommandSet != 5)) {
                    commandSets[4][1] = 5;
                    commandsChanged = true;
                    setCommands(commandSets[stateLayers[scriptIndex]][0], commandSets[stateLayers[scriptIndex]][1]);
                }
                // Writes a 13-byte reply (ints 2, 0 and -1, then a byte 1) into the next script
                // slot before signalling event 3.
                if (choiceRequested) {
                    choiceRequested = false;
                    scriptPos = scriptOffsets[scriptIndex + 1];
                    writeInt(scriptData, scriptPos, 2);
                    scriptPos += 4;
                    writeInt(scriptData, scriptPos, 0);
                    scriptPos += 4;
                    writeInt(scriptData, scriptPos, -1);
                    scriptPos += 4;
                    scriptData[scriptPos++] = 1;
                    sendEvent(3);
                    dialogResult = 3;
                }
            }
            boolean delayed;
            // On the last page, confirm advances plain dialogs. A dialog with choices advances
            // only once the entry's answered bit is set, and then runs the entry's event when
            // attribute 4 is non-negative. Otherwise confirm turns the page.
            if (isKeyPressed(262176) && (textReady || skipRequested)) {
                if (choicesShown || !nextPage()) {
                    if (!hasChoices) {
                        if (soundOn) {
                            playSound(17);
                        }
                        advanceScript();
                    } else if ((eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) != 0) {
                        if (soundOn) {
                            playSound(17);
                        }
                        advanceScript();
                        short eventId;
                        if ((eventId = sceneEntries[sceneIndex][entryIds[currentEntry]].getAttribute(4)) >= 0) {
                            runEvent(eventId);
                        }
                        dialogResult = 0;
                    }
                } else {
                    delayed = true;
                    layoutText(delayed);
                }
            } else if (isKeyPressed(2064) && (lineIndex != 0 || textQueuePos < textQueueSize) && textReady) {
                if (lineIndex != 0) {
                    int previous = pageIndex > 0 ? pageIndex - 1 : 0;
                    lineIndex -= pageLines[previous];
                } else if (textQueuePos < textQueueSize) {
                    lineIndex = 0;
                    textQueuePos++;
                }
                delayed = true;
                layoutText(delayed);
            } else if (isKeyPressed(8256) && textReady && nextPage()) {
                delayed = true;
                layoutText(delayed);
            }
            if (hasChoices) {
                if ((eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) == 0 && choicesShown) {
                    updateLayer(4, 0);
                    if (isLayerIdle() && textReady) {
                        if (isKeyPressed(4352)) {
                            if (selectChoice(choiceValues[choiceIndex] + 1, true)) {
                                resetLayer(4, 0);
                                layerFlags[4] |= 4;
                            }
                        } else if (isKeyPressed(1028)) {
                            if (selectChoice(choiceValues[choiceIndex] - 1, true)) {
                                resetLayer(4, 0);
                                layerFlags[4] |= 4;
                            }
                        } else {
                            int touched;
                            // Touching a choice hides both choice markers and jumps straight to
                            // that choice's target.
                            if (isKeyPressed(393248) && (touched = touchedChoice(15)) != -1) {
                                setAnimationVisible(choiceLeftHandle, false);
                                setAnimationVisible(choiceRightHandle, false);
                                setLayerState(stateLayers[scriptIndex], 1);
                                // Packs row 15 into the high half and touched * 4 into the low
                                // half, so the jump reads choiceTargets[15][touched * 4 + 2] and
                                // [touched * 4 + 3]. Each choice spans four entries, so touched 1
                                // reads columns 6 and 7.
                                int target = 0xf0000 | touched * 4 & 0xffff;
                                jumpTo(choiceTargets[(target & ~0xffff) >> 16][(target & 0xffff) + 2],
                                        choiceTargets[(target & ~0xffff) >> 16][(target & 0xffff) + 3]);
                            }
                        }
                    }
                } else {
                    setLayerState(4, 0);
                    setAnimationVisible(choiceLeftHandle, false);
                    setAnimationVisible(choiceRightHandle, false);
                }
                if (pendingChoice >= 0) {
                    if (soundOn) {
                        playSound(17);
                    }
                    advanceScript();
                }
            }
            redrawFlags |= 0xf;
            updateAnimations();
            updateCamera();
            return;
        }
        if (phase == 3) {
            paintScene();
            if (overlayActive) {
                drawLayer(10, 0, 0);
                flushLayers();
            }
            // Cleared before drawText so it reflects only this frame's draw.
            textReady = false;
            if ((redrawFlags & 0xf) == 15) {
                if (portraitHandle != -1) {
                    // The portrait shows only when the low 31 bits of this state's flags are all
                    // zero.
                    setAnimationVisible(portraitHandle, (stateFlags[scriptIndex] & 0x7fffffff) == 0);
                }
                beginPaint(slot, 15);
                resetGraphics(currentGraphics, 0);
                // The tail takes the box offset only when both tail coordinates are set, since -1
                // means no tail.
                drawBox(boxX + boxOffsetX, boxY + boxOffsetY, boxWidth, boxHeight, tailX + (tailX != -1 && tailY != -1 ? boxOffsetX : 0), tailY + (tailX != -1 && tailY != -1 ? boxOffsetY : 0), alignment == 0, 0,
                        -2236963);
                moveAnimation(upArrowHandle, boxX + boxOffsetX + 10, boxY + boxOffsetY + (boxHeight >> 1));
                moveAnimation(downArrowHandle, boxX + boxOffsetX + boxWidth - 10, boxY + boxOffsetY + (boxHeight >> 1));
                if (portraitSprite != null) {
                    int portraitX = 0;
                    int portraitTop = portraitY(portraitId);
                    int x;
                    // Left alignment puts the portrait x at its width, right alignment at 240
                    // minus it, and centring at half the remainder. Portrait 2 centred starts at
                    // (240 - 142) / 2 = 49.
                    switch (alignment) {
                        case 0:
                            x = 0 + portraitWidth(portraitId);
                            portraitX = x;
                            break;
                        case 16:
                            x = 240 - portraitWidth(portraitId);
                            portraitX = x;
                            break;
                        case 32:
                            x = (240 - portraitWidth(portraitId)) / 2;
                            portraitX = x;
                            break;
                        default:
                            break;
                    }
                    // Created once per dialog. Phase 0 resets the handle to -1 so that a new
                    // portrait is added.
                    if (portraitHandle == -1) {
                        portraitHandle = addAnimation(portraitSprite, 0, portraitX, portraitTop, portraitFrame >= 0 ? portraitFrame : 0, 0, 3, false, false, -1, -1, 0, alignment == 0 ? 1 : 0);
                    }
                }
            }
            resetGraphics(currentGraphics, 0);
            textReady = drawText(boxX + boxOffsetX + textOffsetX, boxY + boxOffsetY, boxHeight, lineIndex, pageLines[pageIndex]);
            if ((hasChoices && choicesShown || forceChoices) && (eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) == 0) {
                int layer;
                int layerY;
                if (alignment == 0) {
                    layer = 4;
                    layerY = 0;
                } else {
                    layer = 4;
                    // For alignments other than left, the choice layer is drawn 114 px higher.
                    layerY = -114;
                }
                drawLayer(layer, layerY, 0);
                layerFlags[4] |= 1;
            }
            // The more marker sits 11 px above the box bottom and 15 px in from its right edge.
            int moreY = boxY + boxOffsetY + boxHeight - 9 - 2;
            int moreX = boxX + boxOffsetX + boxWidth - 15;
            short handle;
            // It appears on the last page only after the text is drawn and no choice is still
            // unanswered. It is removed if a later page appears.
            if (!hasNextPage() && moreHandle == -1 && (!hasChoices || !choiceUnanswered) && textReady) {
                handle = addAnimation(uiSprites[2], 0, moreX, moreY, 12, 0, 2, false, false, -1, -1, 0, 0);
                moreHandle = handle;
            } else if (!hasNextPage() && moreHandle != -1) {
                moveAnimation(moreHandle, moreX, moreY);
            } else if (hasNextPage() && moreHandle != -1 && moreHandle != -1) {
                stopAnimation(moreHandle);
                removeAnimation(moreHandle);
                handle = -1;
                moreHandle = handle;
            }
            // Arrow visibility follows textReady only while the top bit of this slot's flags is
            // set.
            if ((stateFlags[slot] & 0x80000000) != 0) {
                if (downArrowHandle != -1) {
                    short arrow;
                    boolean visible;
                    if (textReady && !isAnimationVisible(downArrowHandle)) {
                        arrow = downArrowHandle;
                        visible = true;
                        setAnimationVisible(arrow, visible);
                    } else if (!textReady) {
                        arrow = downArrowHandle;
                        visible = false;
                        setAnimationVisible(arrow, visible);
                    }
                }
                if (upArrowHandle != -1) {
                    if (textReady && !isAnimationVisible(upArrowHandle)) {
                        setAnimationVisible(upArrowHandle, true);
                        return;
                    }
                    if (!textReady) {
                        setAnimationVisible(upArrowHandle, false);
                        return;
                    }
                }
            }
        } else {
            if (phase == 0) {
                // The record holds five 4-byte ints in this order: text id, style, portrait id,
                // box width, portrait frame.
                scriptPos = scriptOffsets[scriptIndex];
                int textId = readInt(scriptData, scriptPos);
                scriptPos += 4;
                int style = readInt(scriptData, scriptPos);
                scriptPos += 4;
                portraitId = readInt(scriptData, scriptPos);
                scriptPos += 4;
                boxWidth = readInt(scriptData, scriptPos);
                scriptPos += 4;
                portraitFrame = readInt(scriptData, scriptPos);
                scriptPos += 4;
                // Centres the box on the 240 px width. The subtraction binds before the shift, so
                // a box 200 wide gets boxX 20.
                boxX = 240 - boxWidth >> 1;
                // Bits 4 to 7 of the style give the alignment (0, 16 or 32 below), and bit 8 marks
                // a dialog with choices.
                alignment = style & 0xf0;
                hasChoices = (style & 0x100) == 256;
                // The answered bit for entry id n is bit n % 16 of word flagBlock() * 12 + 7 + n /
                // 16. Id 35 reads word 9 of the block, bit 3. Each flag block spans 12 shorts.
                choiceUnanswered = (style & 0x100) == 256 && (eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) == 0;
                enqueueText(textId);
                if (hasChoices || forceChoices) {
                    choicesShown = false;
                    choiceIndex = 0;
                    resetChoices(4);
                    setAnimationVisible(choiceLeftHandle, false);
                    setAnimationVisible(choiceRightHandle, false);
                    commandSets[4][1] = 0;
                    updateLayer(4, 1);
                }
                if (hasChoices) {
                    dialogStartTime = System.currentTimeMillis();
                }
                portraitSprite = null;
                int portrait;
                if ((portrait = portraitId) != -1) {
                    short spriteId;
                    if (isSpriteLoaded((int) (spriteId = portraitTable[portrait][2]))) {
                        portraitSprite = getLoadedSprite(spriteId);
                    } else {
                        // Releases the cached sprite and collects garbage before loading, so the
                        // old and new portrait are not held at once.
                        spriteCacheIds[spriteCacheSlot] = -235;
                        if (spriteCache[spriteCacheSlot] != null) {
                            spriteCache[spriteCacheSlot].release();
                        }
                        spriteCache[spriteCacheSlot] = null;
                        System.gc();
                        spriteCacheIds[spriteCacheSlot] = spriteId;
                        spriteCache[spriteCacheSlot] = loadSprite(spriteId, 0, false, false);
                        portraitSprite = spriteCache[spriteCacheSlot];
                        // This always yields 0, so only the first cache slot is ever used.
                        spriteCacheSlot = (byte) ((spriteCacheSlot + 2) % 1);
                    }
                    if (centerOnSpeaker) {
                        int shift;
                        // Portraits 4 and above move the camera centre 60 px right of the view
                        // middle.
                        centerCamera((shift = portrait >= 4 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                    }
                }
                portraitHandle = -1;
                lineIndex = 0;
                textOffsetX = 0;
                textInset = 0;
                pageIndex = 0;
                pageLines[0] = 3;
                int tail;
                // Without a portrait there is no tail. Otherwise it points at x 80, 160 or 120 for
                // left, right or centre.
                if (portrait == -1) {
                    tail = -1;
                    tailX = tail;
                } else {
                    switch (alignment) {
                        case 0:
                            tail = 80;
                            tailX = tail;
                            break;
                        case 16:
                            tail = 160;
                            tailX = tail;
                            break;
                        case 32:
                            tail = 120;
                            tailX = tail;
                            break;
                        default:
                            break;
                    }
                }
                // Always uses portrait 0's height, so every box sits at the same y. With a fixed
                // layout, tailY is 259 - 126 - 24 = 109 and the box top is 61.
                tailY = portraitY(0) - 24;
                showSprite(textSprites[1], false);
                showSprite(textSprites[0], false);
                enableSprite(textSprites[1], false);
                enableSprite(textSprites[0], false);
                upArrowHandle = -1;
                downArrowHandle = -1;
                // Reset so that the first layout in phase 5 applies the delay.
                layoutCount = 0;
                return;
            }
            if (phase == 1) {
                // Removes every animation the dialog created and empties the queue. Handles return
                // to -1 so the next dialog creates fresh ones.
                if (portraitHandle != -1 && portraitHandle != -1) {
                    stopAnimation(portraitHandle);
                    removeAnimation(portraitHandle);
                    portraitHandle = -1;
                }
                commandSets[4][1] = 5;
                portraitSprite = null;
                portraitFrame = -1;
                portraitId = -1;
                choicesShown = false;
                clearTextQueue();
                if (upArrowHandle != -1) {
                    stopAnimation(upArrowHandle);
                    removeAnimation(upArrowHandle);
                    upArrowHandle = -1;
                }
                if (downArrowHandle != -1) {
                    stopAnimation(downArrowHandle);
                    removeAnimation(downArrowHandle);
                    downArrowHandle = -1;
                }
                if (moreHandle != -1) {
                    stopAnimation(moreHandle);
                    removeAnimation(moreHandle);
                    moreHandle = -1;
                }
                dialogOpen = false;
                return;
            }
            if (phase == 5) {
                if (hasChoices || forceChoices) {
                    setBackground(sceneInfo[sceneIndex].getAttribute(7), 4);
                    configureLayer(5380, 5, sceneInfo[sceneIndex].getAttribute(8), sceneInfo[sceneIndex].getAttribute(9));
                    setLayerStyle(15, 2568, 0);
                }
                refreshScene();
                // Only the first layout after opening waits. Later re-shows lay out at once.
                layoutText(layoutCount++ == 0);
                // Overrides the set chosen in layoutText: 10 with an item selected, 9 in input
                // mode 1, else 8.
                setCommands(selectedItem >= 0 ? 10 : inputMode == 1 ? 9 : 8, 0);
                updateHud();
                updateOverlay();
                if (portraitHandle != -1) {
                    setAnimationVisible(portraitHandle, true);
                }
                if (downArrowHandle != -1) {
                    setAnimationVisible(downArrowHandle, true);
                }
                if (upArrowHandle != -1) {
                    setAnimationVisible(upArrowHandle, true);
                }
                if (moreHandle != -1) {
                    setAnimationVisible(moreHandle, true);
                }
                if (hasChoices && (eventFlags[flagBlock() * 12 + 7 + entryIds[currentEntry] / 16] & 1 << entryIds[currentEntry] % 16) == 0 && choicesShown) {
                    if (choiceLeftHandle != -1) {
                        setAnimationVisible(choiceLeftHandle, true);
                    }
                    if (choiceRightHandle != -1) {
                        setAnimationVisible(choiceRightHandle, true);
                    }
                }
                initCursor(10, 7, -1);
                focusIndex = -1;
                return;
            }
            if (phase == 4) {
                // Hides the overlays but keeps their handles, so phase 5 can show them again.
                if (portraitHandle != -1) {
                    setAnimationVisible(portraitHandle, false);
                }
                if (downArrowHandle != -1) {
                    setAnimationVisible(downArrowHandle, false);
                }
                if (upArrowHandle != -1) {
                    setAnimationVisible(upArrowHandle, false);
                }
                if (moreHandle != -1) {
                    setAnimationVisible(moreHandle, false);
                }
                if (choiceLeftHandle != -1) {
                    setAnimationVisible(choiceLeftHandle, false);
                }
                if (choiceRightHandle != -1) {
                    setAnimationVisible(choiceRightHandle, false);
                }
                textReady = false;
            }
        }
    }

    /**
     * Scrolls only without a fixed layout. It finds the first actor whose attribute 5 matches and
     * that has a link, captures its image at a temporary scroll centred on it, and tints it from
     * the linked actor. It then restores the scroll. The attribute is posted with event 1 in every
     * case.
     */
    private static void scrollToActor(int attribute, int effect) {
        if (fixedLayout == -1) {
            int index = 0;
            while (index < sceneActors[sceneIndex].length) {
                Actor actor;
                if ((actor = sceneActors[sceneIndex][index]) == null || actor.getAttribute(5) != attribute || actor.linkedIndex == -1) {
                    index++;
                    continue;
                }
                // The temporary scroll is never below half the view width, and clampCamera may
                // limit it further.
                int targetX = actor.getValue(2) < viewWidth >> 1 ? viewWidth >> 1 : (int) actor.getValue(2);
                int savedScrollX = scrollX;
                scrollX = targetX;
                clampCamera();
                updateVisibility(-1);
                // With actor x 300, scroll 300, view width 240 and viewX 0, the actor's screen x
                // is 120.
                int screenX = actor.getValue(2) - scrollX + (viewWidth >> 1) + viewX;
                short tileId = actor.getAttribute(3);
                actor.image = captureImage(screenX, actor.getValue(3), tileId, actor.getAttribute(4), backBuffer);
                short linkedTileId = sceneActors[sceneIndex][actor.linkedIndex].getAttribute(3);
                short linkedFrame = sceneActors[sceneIndex][actor.linkedIndex].getAttribute(4);
                actor.image = tintImage(actor.image, actor.image.getWidth(), actor.image.getHeight(), linkedTileId, linkedFrame);
                actor.flags |= 1;
                focusedActor = index;
                scrollX = savedScrollX;
                break;
            }
            clampCamera();
            updateVisibility(-1);
            fadeView(effect, viewX, 0, viewWidth, viewHeight, 2);
        }
        scriptPos = scriptOffsets[scriptIndex + 1];
        writeInt(scriptData, scriptPos, attribute);
        scriptPos += 4;
        sendEvent(1);
        scrollPending = false;
    }

    /**
     * Outlines only the first area with this id, drawing on the back buffer inset 1 px on each
     * side. Drawing then returns to the screen graphics.
     */
    private static void outlineArea(int areaId) {
        currentGraphics = backGraphics;
        currentGraphics.setColor(-2);
        for (int index = 0; index < sceneAreas[sceneIndex].length; index++) {
            if (sceneAreas[sceneIndex][index].getAttribute(2) == areaId) {
                currentGraphics.drawRect(sceneAreas[sceneIndex][index].getValue(2) + 1, sceneAreas[sceneIndex][index].getValue(3) + 1, sceneAreas[sceneIndex][index].getAttribute(0) - 2,
                        sceneAreas[sceneIndex][index].getAttribute(1) - 2);
                break;
            }
        }
        currentGraphics = screenGraphics;
    }
}
