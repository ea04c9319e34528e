import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static AppHost midlet;
    public static GameCanvas instance;
    public static int frameDelta = 0;
    public static int currentState;
    public static int[] stateParents;
    public static int[] stateDataOffsets;
    public static byte[] stateData;
    public static int dataOffset;
    public static byte[][][] packedTables;
    public static int[] stateArgs;
    public static SpriteSheet[] fonts = new SpriteSheet[2];
    public static int tickCount;
    public static int scrollBase;
    public static int pendingCommand;
    public static boolean dataLoaded;
    public static byte fontStyle;
    public static int keyMask;
    public static int lastKey;
    public static byte[] scratchBytes = new byte[16];
    public static boolean musicInterrupted = false;
    public static int inputState;
    public static int[] palette;
    public static int[] selectionStack;
    public static int[][] layerRects;
    public static int timerBase;
    public static int updateCount;
    public static Graphics graphics;
    public static int viewHeight;
    public static boolean transitionPending;
    public static int viewWidth;
    public static boolean fullRedraw;
    public static boolean hudEnabled;
    public static boolean hudVisible;
    public static int cursorX;
    public static int cursorY;
    public static SpriteSheet activeFont;
    public static byte textAlign;
    public static short[] textBuffer;
    public static int textLength;
    public static int textCursor;
    public static int textMargin;
    public static int layoutFlags;
    public static int layoutWidth;
    public static int layoutHeight;
    public static byte layoutMode;
    public static int nextState;
    public static int previousState;
    public static boolean paused;
    public static int dialogAreaX;
    public static int dialogAreaY;
    public static int dialogAreaWidth;
    public static int dialogAreaHeight;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static boolean exitRequested;
    public static int[] frameBounds;
    public static int redrawFlags;
    public static SpriteSheet[] iconSheets;
    public static SpriteSheet[] spriteSheets;
    public static short[][] menuValues;
    public static byte helpTopic;
    public static byte helpPage;
    public static short[][] textIndex;
    public static short[][] itemAttributes;
    public static int[] stateLayer;
    public static int[] layerFlags;
    public static short[][] menuItems;
    public static int[] menuEnd;
    public static int[] menuSelection;
    public static int[] menuStart;
    public static byte activeMenu;
    public static byte helpLine;
    public static int scrollSpeed;
    public static int scrollPos;
    public static int scrollPosFixed;
    public static int scrollMin;
    public static int scrollMax;
    public static int scrollLimit;
    public static int scrollStep;
    public static int hoverItem;
    public static short[][] helpPages;
    public static ResourceSet[] resourceSets;
    public static byte resourceIndex = 0;
    public static short optionFlags;
    public static int menuMode;
    public static boolean inMainMenu;
    public static boolean introSoundPending;
    public static boolean resumeMusicOnClose;
    public static short[] dialogTemplate;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIcon;
    public static short dialogExtraIcon;
    public static short[][] menuEntries;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogTargetHeight;
    public static boolean chainDialog = false;
    public static int chainTarget = -1;

    // phase: 0 enter, 1 leave, 2 update, 3 paint, 5 layout
    private static void mainMenuHandler(int state, int phase) {
        if (phase == 2) {
            if (isKeyPressed(4352)) {
                if (selectMenuItem(menuSelection[activeMenu] + 1, true)) {
                    setLayerMode(8, 7);
                    layerFlags[8] |= 4;
                    return;
                }
            } else if (isKeyPressed(1028)) {
                if (selectMenuItem(menuSelection[activeMenu] - 1, true)) {
                    setLayerMode(8, 7);
                    layerFlags[8] |= 4;
                    return;
                }
            } else if (isKeyPressed(393248)) {
                Sound.play(116);
                int entry;
                if ((entry = selectedEntry(0)) != -1) {
                    // Same packing as the dialog menu, with menu 0 in the high half. & binds
                    // before |, so the entry offset is masked first.
                    int ref = 0 | entry * 4 & 0xffff;
                    performAction(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    return;
                }
            }
        } else {
            if (phase == 3) {
                // The top bit of a parent entry is masked off before comparing it with state 8.
                if ((stateParents[currentState] & 0x7fffffff) != 8) {
                    layoutMenu(0, 2565, 0);
                }
                layerFlags[stateLayer[state]] |= 1;
                activeMenu = 0;
                drawLayer(stateLayer[state], 0, 0);
                return;
            }
            if (phase == 0) {
                prepareState(8);
                if (!Flags.extraMode) {
                    setItemStyle(8, 8, 4096, -1);
                    setItemBounds(8, 8, -1, -1, 0, 0);
                    // Each entry is 4 shorts, and its first short holds 1 or 4. Offsets 0, 8 and
                    // 16 are the first, third and fifth entries.
                    menuEntries[0][8] = 1;
                } else {
                    menuEntries[0][8] = 4;
                }
                // The fifth entry's value depends on all three menuValues rows starting with zero.
                if (menuValues[0][0] == 0 && menuValues[1][0] == 0 && menuValues[2][0] == 0) {
                    menuEntries[0][16] = 1;
                } else {
                    menuEntries[0][16] = 4;
                }
                if (shouldHideFirstEntry()) {
                    menuEntries[0][0] = 4;
                } else {
                    menuEntries[0][0] = 1;
                }
                layoutMenu(0, 2565, 0);
                hudEnabled = false;
                hudVisible = false;
                setKeyMask(9, 262194);
                setKeyMask(9, 458979);
                inMainMenu = true;
                introSoundPending = true;
                dataOffset = stateDataOffsets[currentState];
                // The int read advances dataOffset by 4, so later reads continue after it.
                int mode = readInt(stateData, dataOffset);
                dataOffset += 4;
                menuMode = 3;
                setKeyMask(mode == 1 ? 45 : 10, -1);
                pushState(6);
                applyFontStyle(fonts[0], 0);
                fontStyle = (byte) fonts[0].style;
                return;
            }
            if (phase == 1) {
                unloadState(4);
                unloadState(7);
                inMainMenu = false;
                Sound.stop();
                Sound.load(102);
                applyFontStyle(fonts[0], 0);
                applyFontStyle(fonts[1], 4);
                hudEnabled = true;
                hudVisible = true;
                return;
            }
            if (phase == 5) {
                invalidate(0, 0, 240, 320);
                layoutMenu(0, 2565, 0);
                clearKeys();
                // The intro sound plays once per entry into the menu. Enter sets the flag and the
                // first layout clears it.
                if (inMainMenu && introSoundPending) {
                    introSoundPending = false;
                    Sound.play(102);
                }
            }
        }
    }

    private static void creditsHandler(int state, int phase) {
        if (phase == 2) {
            if (!isKeyPressed(65536) && !checkTimer(9)) {
                if (isKeyHeld(1028)) {
                    // The per-second change is scaled by elapsed milliseconds, e.g. 3328 * 50 /
                    // 1000 = 166 at frameDelta 50.
                    scrollSpeed = clamp(scrollSpeed - (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    scrollSpeed = clamp(scrollSpeed + (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (scrollSpeed < 512) {
                    scrollSpeed = clamp(scrollSpeed + (int) (3840L * frameDelta / 1000L), -8448, 512);
                } else if (scrollSpeed > 512) {
                    scrollSpeed = clamp(scrollSpeed - (int) (3840L * frameDelta / 1000L), 512, 8448);
                }
            } else if (Flags.extraMode && exitRequested) {
                gotoState(25, 0, false);
            } else {
                performAction(39, 1);
            }
            // scrollPosFixed is 8.8 fixed point. The resting speed 512 moves 2 px per update, and
            // the clamp at 8448 caps it at 33 px.
            scrollPosFixed += scrollSpeed;
            scrollPos = scrollPosFixed >> 8;
            // wrap around at either end of the text
            if (scrollPos < scrollMin) {
                scrollPos = scrollMax;
                scrollPosFixed = scrollPos << 8;
            } else if (scrollPos > scrollMax) {
                scrollPos = scrollMin;
                scrollPosFixed = scrollPos << 8;
            }
            updateLayers(state);
            updateAnimations(-1, 0);
            if (exitRequested) {
                setCommands(23, 0);
                return;
            }
        } else {
            if (phase == 3) {
                byte[] text = getText(11520);
                int lineHeight = 7 + fonts[0].lineGap;
                // Below zero the text top sits -scrollPos pixels under the window. Otherwise it
                // starts partway into the first line, e.g. line height 9 and scrollPos 20 give top
                // 41 and first line 2.
                int top = scrollPos < 0 ? -scrollPos + 43 : 43 - scrollPos % lineHeight;
                int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
                // One extra line covers the partial line at the bottom edge.
                int visibleLines = 216 / lineHeight + 1;
                drawBackground(state, 15);
                drawLayer(stateLayer[state], 0, 0);
                graphics.setClip(0, 43, 240, 216);
                setTextRange(0, text.length);
                drawTextLines(fonts[0], graphics, text, 120, top, 17, firstLine, visibleLines, visibleLines);
                return;
            }
            if (phase == 0) {
                prepareState(9);
                loadStrings(6, -1);
                byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                byte[] text = getText(11520);
                // put the version over the "X." placeholder and end the line after it
                int pos = 0;
                while (pos < text.length) {
                    if (text[pos] != 88 || text[pos + 1] != 46) {
                        pos++;
                        continue;
                    }
                    // The line break goes in before the copy moves pos on. It lands right after
                    // the version, which overwrites the placeholder and the bytes after it, so the
                    // text length never changes.
                    text[pos + version.length] = 13;
                    for (int n = 0; n < version.length; n++) {
                        text[pos++] = version[n];
                    }
                    break;
                }
                int lineHeight = 7 + fonts[0].lineGap;
                int lineCount = 0;
                for (byte value : text) {
                    // Every CR and every LF counts as one line, so scrollMax grows with each of
                    // them.
                    if (value == 10 || value == 13) {
                        lineCount++;
                    }
                }
                // Starting at -216, the window height, puts the text just below the window. The
                // last line has fully left before wrapping at scrollMax.
                scrollPos = -216;
                scrollPosFixed = scrollPos << 8;
                scrollSpeed = 512;
                scrollMin = -216;
                scrollMax = (lineCount + 1) * lineHeight;
                checkTimer(9);
                return;
            }
            if (phase == 1) {
                unloadStrings(45);
                exitRequested = false;
                return;
            }
            if (phase == 5) {
                invalidate(0, 43, 240, 216);
                setBackdrop(resourceSets[resourceIndex].value(4), resourceSets[resourceIndex].value(5));
                hudEnabled = false;
                hudVisible = false;
            }
        }
    }

    // each dialog takes 14 shorts on the stack, copied from the template
    private static void pushDialog(int title, int message, int iconSheet, int iconFrame) {
        System.arraycopy(dialogTemplate, 0, dialogStack, dialogDepth * 14, 14);
        if (title != -1) {
            dialogStack[dialogDepth * 14 + 0] = (short) title;
        }
        if (message != -1) {
            dialogStack[dialogDepth * 14 + 1] = (short) message;
        }
        if (iconSheet != -1) {
            dialogStack[dialogDepth * 14 + 2] = (short) iconSheet;
        }
        if (iconFrame != -1) {
            dialogStack[dialogDepth * 14 + 3] = (short) iconFrame;
        }
        if (dialogAreaY + 39 != -1) {
            dialogStack[dialogDepth * 14 + 8] = (short) (dialogAreaY + 39);
        }
        pushState(11);
    }

    private static int measureDialogHeight(int width, int title, int message, int iconSheet, int iconFrame, int menu) {
        int iconHeight = 0;
        int titleHeight = 0;
        int messageHeight = 0;
        int innerWidth = width - 6 - 6;
        if (iconFrame >= 0) {
            measureFrame(spriteSheets[iconSheet & 0x7f], iconFrame, 0);
            int remaining = innerWidth - (frameBounds[2] + 2);
            // Frame 12 of sheet 6 sets the minimum icon column width. A narrower icon still
            // reserves this width.
            measureFrame(spriteSheets[6], 12, 0);
            int iconWidth = frameBounds[2];
            // frameBounds is a shared output buffer overwritten by every measureFrame, so the icon
            // is measured again after the frame 12 reference.
            measureFrame(spriteSheets[iconSheet & 0x7f], iconFrame, 0);
            if (frameBounds[2] >= iconWidth) {
                iconWidth = frameBounds[2];
            }
            innerWidth = remaining - (iconWidth + 2);
            iconHeight = frameBounds[3];
        }
        if (title >= 0) {
            applyFontStyle(fonts[0], 20);
            int lines = fonts[0].countLines(getText((short) title), innerWidth);
            // Lines times glyph height, kept to 0..255 by the mask, plus 6 padding, plus a gap
            // between lines. E.g. 2 lines of height 7 with gap 2 give 22.
            titleHeight = ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineGap;
        }
        if (message >= 0) {
            applyFontStyle(fonts[0], 0);
            int lines = fonts[0].countLines(getText((short) message), innerWidth);
            messageHeight = ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineGap;
        }
        int height;
        // The icon sits beside the text, so the taller of the two sets the height.
        if (iconHeight > titleHeight + messageHeight) {
            height = iconHeight;
        } else {
            height = titleHeight + messageHeight;
        }
        if (menu > -1) {
            height += 8;
            // The low two bits of the style slot pick the menu font. This reads the top dialog, so
            // depth must already be raised.
            int fontIndex = dialogStack[(dialogDepth - 1) * 14 + 6] & 3;
            for (int item = menuStart[activeMenu]; item < menuEnd[activeMenu]; item++) {
                int lines = fonts[fontIndex].countLines(getText(menuItems[activeMenu][item]), width);
                int itemHeight = (lines * fonts[fontIndex].heights[0] & 0xff)
                        + (lines - 1) * fonts[fontIndex].lineGap;
                if (item < menuEnd[activeMenu] - 1) {
                    itemHeight += 8;
                }
                // Items that would push past the height limit in slot 10 are left out of the
                // measure.
                if (height + itemHeight > dialogStack[(dialogDepth - 1) * 14 + 10]) {
                    break;
                }
                height += itemHeight;
            }
        }
        // 18 is the 9 px top and bottom padding that drawDialog removes again.
        height += 18;
        return clamp(height, 0, height);
    }

    // grows the dialog towards its target size; true while still moving
    private static boolean animateDialog() {
        // Only one stage moves per call, in order: x one pixel at a time, then width, then height.
        // Input waits until all three reach their targets.
        short targetX = dialogStack[(dialogDepth - 1) * 14 + 7];
        int targetWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
        if (dialogX < targetX) {
            dialogX = clamp(dialogX + 1, 0, targetX);
            return true;
        }
        if (dialogWidth < targetWidth) {
            // Width is 8.8 fixed point and grows by about 862/256 (3.37) times its target per
            // second. E.g. a 200 px target grows by 673 px/s, about 34 px at frameDelta 50, so it
            // opens in roughly 0.3 s.
            dialogWidth = clamp(dialogWidth + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameDelta / 1000L), 0, targetWidth);
            return true;
        }
        if (dialogHeight < dialogTargetHeight) {
            int step = (int) ((long) dialogTargetHeight * 862 >> 8) >> 8;
            dialogHeight = clamp(dialogHeight + (int) ((long) (step << 8) * frameDelta / 1000L), 0, dialogTargetHeight);
            return true;
        }
        return false;
    }

    private static void drawDialog(int x, int y, int width, int height, int style, int iconSheet, int title, int message, int iconFrame, int menu) {
        // The frame repaints while the dialog grows, but the content only draws at full height.
        // Clearing bit 8 afterwards stops a still dialog from repainting.
        if ((redrawFlags & 8) == 8 || dialogHeight < dialogTargetHeight) {
            int iconBottom = 0;
            int iconRemaining = 0;
            drawFrame(x, y, width, height, -1, -1, false, paletteColor(785), paletteColor(3985));
            if (dialogHeight >= dialogTargetHeight) {
                int left = x + 6;
                int innerWidth = width - 6 - 6;
                int top = y + 9;
                int innerHeight = height - 9 - 9;
                if (iconFrame > -1) {
                    measureFrame(spriteSheets[6], 12, 0);
                    int iconWidth = frameBounds[2];
                    int iconHeight = frameBounds[3];
                    setSpriteVisible(dialogIcon, true);
                    int iconX = left;
                    int iconY = top + (innerHeight >> 1) - (iconHeight >> 1);
                    measureFrame(spriteSheets[iconSheet & 0x7f], iconFrame, 0);
                    if (frameBounds[2] < iconWidth) {
                        iconX += iconWidth - frameBounds[2] >> 1;
                    } else {
                        iconWidth = frameBounds[2];
                    }
                    if (frameBounds[3] < iconHeight) {
                        iconY = top + (innerHeight - frameBounds[3] >> 1);
                    }
                    setSpritePosition(dialogIcon, iconX, iconY);
                    left += iconWidth + 2;
                    innerWidth -= iconWidth + 2;
                    // If the icon reaches below the text, the menu starts under the icon instead.
                    iconBottom = top + (iconHeight + 6);
                    iconRemaining = innerHeight - (iconHeight + 6);
                }
                if (title > -1) {
                    int textStyle = 596;
                    // A title with no message and no menu gets the other text style.
                    if (message < 0 && menu < 0) {
                        textStyle = 2644;
                    }
                    int lines = drawWrappedText(title, left, top, innerWidth, innerHeight, textStyle);
                    top = top + ((lines * fonts[textStyle & 3].heights[0] & 0xff) + 6)
                            + (lines - 1) * fonts[textStyle & 3].lineGap;
                    innerHeight = innerHeight - ((lines * fonts[textStyle & 3].heights[0] & 0xff) + 6)
                            - (lines - 1) * fonts[textStyle & 3].lineGap;
                }
                if (message > -1) {
                    int lines = drawWrappedText(message, left, top, innerWidth, innerHeight, 576);
                    top = top + ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineGap;
                    innerHeight = innerHeight - ((lines * fonts[0].heights[0] & 0xff) + 6)
                            - (lines - 1) * fonts[0].lineGap;
                }
                if (menu > -1) {
                    if (iconFrame > -1 && iconBottom > top) {
                        top = iconBottom;
                        innerHeight = iconRemaining;
                    }
                    drawMenuItems(left, top, innerWidth, innerHeight, style);
                }
                redrawFlags &= ~8;
            }
        }
    }

    // phase: 0 enter, 1 leave, 2 update, 3 paint, 4 suspend, 5 layout
    private static void dialogHandler(int state, int phase) {
        if (phase == 2) {
            tickDialog();
            if (!animateDialog()) {
                if (isKeyPressed(393248)) {
                    short menu;
                    // Menu slot -1 means there is no menu, so confirm just closes the dialog.
                    if ((menu = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                        int entry;
                        if ((entry = selectedEntry(menu)) != -1) {
                            // The entry reference packs the menu index into the high 16 bits and
                            // entry * 4 into the low 16 bits, since each entry is 4 shorts.
                            // Offsets +2 and +3 hold the action and its argument, e.g. menu 1,
                            // entry 3 gives 0x1000C.
                            int ref = menu << 16 | entry * 4 & 0xffff;
                            if (performAction(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                                return;
                            }
                        }
                        // If the action did not end the dialog, the content is repainted.
                        redrawFlags |= 8;
                        return;
                    }
                    popState();
                    if (chainDialog) {
                        switchState(17);
                    }
                    return;
                }
                if (isKeyPressed(4352)) {
                    selectMenuItem(menuSelection[activeMenu] + 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
                if (isKeyPressed(1028)) {
                    selectMenuItem(menuSelection[activeMenu] - 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
            }
        } else if (phase == 3) {
            prepareDialogDraw();
            if (hudVisible) {
                drawLayer(10, 0, 0);
                drawHud();
            }
            // In the main menu the background repaints only while the dialog grows; elsewhere it
            // repaints every frame.
            if (inMainMenu && dialogHeight < dialogTargetHeight || !inMainMenu) {
                redrawFlags |= 0xf;
            }
            if ((redrawFlags & 0xf) == 15) {
                drawBackground(state, 15);
                redrawFlags |= 8;
                // Flag bit 2 dims the dialog area behind the dialog.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 2) == 2) {
                    dimArea(0, dialogAreaX, dialogAreaY, dialogAreaWidth, dialogAreaHeight, 2);
                }
            }
            drawLayers(graphics, 0);
            // Dialogs use menu slot 1; the main menu uses slot 0.
            activeMenu = 1;
            drawDialog(dialogX, dialogY, dialogWidth >> 8, dialogHeight >> 8, dialogStack[(dialogDepth - 1) * 14 + 6],
                    dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 0],
                    dialogStack[(dialogDepth - 1) * 14 + 1], dialogStack[(dialogDepth - 1) * 14 + 3],
                    dialogStack[(dialogDepth - 1) * 14 + 11]);
            // Flag bit 1 draws layer 15 just under the finished dialog.
            if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) == 1 && dialogHeight >= dialogTargetHeight) {
                layerFlags[15] |= 1;
                drawLayer(15, 205, dialogY + (dialogHeight >> 8) + 2);
                return;
            }
        } else if (phase == 0) {
            // Depth rises here rather than in pushDialog, so the template copied at slot
            // dialogDepth becomes the top entry read at (dialogDepth - 1) * 14. Depth is capped at
            // 16.
            dialogDepth = clamp(dialogDepth + 1, 0, 16);
            dialogHeight = -1;
            dialogWidth = -1;
            if (pendingStateChange()) {
                queueState(8, 0);
                return;
            }
        } else {
            if (phase == 1) {
                // Music resumes only when resumeMusicOnClose is set and the closing dialog uses
                // menu 1.
                if (resumeMusicOnClose && dialogStack[(dialogDepth - 1) * 14 + 11] == 1) {
                    if (chainTarget == -1) {
                        chainDialog = false;
                    }
                    resumeMusicOnClose = false;
                    Sound.stop();
                    Sound.playMusic(resourceSets[resourceIndex].value(12), -1);
                    musicInterrupted = false;
                }
                // Icon sprites are released on leave and on suspend. Layout creates the icon
                // again, so each layout pairs with one release.
                if (dialogIcon != -1) {
                    detachSprite(dialogIcon);
                    releaseSprite(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogExtraIcon != -1) {
                    detachSprite(dialogExtraIcon);
                    releaseSprite(dialogExtraIcon);
                    dialogExtraIcon = -1;
                }
                dialogDepth = clamp(dialogDepth - 1, 0, 16);
                dialogHeight = -1;
                dialogWidth = -1;
                return;
            }
            if (phase == 5) {
                activeMenu = 1;
                short menu;
                if ((menu = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                    layoutMenu(menu, dialogStack[(dialogDepth - 1) * 14 + 5], 1);
                }
                dialogTargetHeight = measureDialogHeight(dialogStack[(dialogDepth - 1) * 14 + 9],
                        dialogStack[(dialogDepth - 1) * 14 + 0], dialogStack[(dialogDepth - 1) * 14 + 1],
                        dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 3],
                        dialogStack[(dialogDepth - 1) * 14 + 11]);
                // centre the dialog in its area
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 4) == 4) {
                    // Centring uses the pixel target height, so this must precede the fixed-point
                    // shift.
                    dialogStack[(dialogDepth - 1) * 14 + 7] = (short) (dialogAreaX + (dialogAreaWidth >> 1)
                            - (dialogStack[(dialogDepth - 1) * 14 + 9] >> 1));
                    dialogStack[(dialogDepth - 1) * 14 + 8] = (short) (dialogAreaY + (dialogAreaHeight >> 1)
                            - (dialogTargetHeight >> 1));
                }
                // The height is converted to 8.8 fixed point only after centring, which needs it
                // in pixels.
                dialogTargetHeight <<= 8;
                dialogX = dialogStack[(dialogDepth - 1) * 14 + 7];
                dialogY = dialogStack[(dialogDepth - 1) * 14 + 8];
                // Enter and leave reset width and height to -1. So a new dialog starts at 6144 (24
                // px square) and grows, while a later layout of an open dialog snaps it to full
                // size.
                if (dialogWidth != -1 && dialogHeight != -1) {
                    dialogWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
                    dialogHeight = dialogTargetHeight;
                } else {
                    dialogWidth = 6144;
                    dialogHeight = 6144;
                }
                clearKeys();
                clearCommands();
                clearSelection();
                setCommands(dialogStack[(dialogDepth - 1) * 14 + 12], dialogStack[(dialogDepth - 1) * 14 + 13]);
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) != 1) {
                    setItemText(10, 7, 5894);
                    hoverItem = -1;
                }
                if (dialogStack[(dialogDepth - 1) * 14 + 3] > -1) {
                    dialogIcon = createSprite(spriteSheets[dialogStack[(dialogDepth - 1) * 14 + 2] & 0x7f], 0, 0, 0,
                            dialogStack[(dialogDepth - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0);
                    // Hidden until drawDialog places it once the dialog is full size.
                    setSpriteVisible(dialogIcon, false);
                    return;
                }
            } else if (phase == 4) {
                if (dialogIcon != -1) {
                    detachSprite(dialogIcon);
                    releaseSprite(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogExtraIcon != -1) {
                    detachSprite(dialogExtraIcon);
                    releaseSprite(dialogExtraIcon);
                    dialogExtraIcon = -1;
                }
                if (menuItems[activeMenu][0] == 4356) {
                    menuSelection[activeMenu] = 0;
                }
            }
        }
    }

    private static void openHelp(int titleText, int topic) {
        findElement(20, -1).style = 3;
        setItemText(24, 6, titleText);
        helpTopic = (byte) topic;
        helpLine = 0;
        resetMenu(24, 0, 0);
        gotoState(24, 0, false);
    }

    private static void layoutHelpPage() {
        setItemStyle(24, 1, resumeMusicOnClose ? 1 : 3265, -1);
        // Each help page is 4 shorts: item 8's attribute (-1 hides item 8), item 8's text, item
        // 9's text and item 10's text.
        int base = helpPage * 4;
        setItemText(24, 9, helpPages[helpTopic][base + 2]);
        setItemText(24, 10, helpPages[helpTopic][base + 3]);
        if (helpPages[helpTopic][base + 0] > -1) {
            itemAttributes[24][64] = helpPages[helpTopic][base + 0];
            setItemText(24, 8, helpPages[helpTopic][base + 1]);
            showItem(24, 8);
        } else {
            hideItem(24, 8);
        }
        setItemBounds(24, 9, 0, 167, 240, 15);
        addLine(7, 169, 224, 169, 1);
    }

    private static void refreshSoundOptions() {
        // Item 12 follows Sound.enabled. Items 13, 14 and 15 follow bits 4, 8 and 2 of
        // optionFlags.
        setItemText(23, 12, Sound.enabled ? 4361 : 4356);
        setItemText(23, 13, (optionFlags & 4) == 4 ? 4361 : 4356);
        setItemText(23, 14, (optionFlags & 8) == 8 ? 4361 : 4356);
        setItemText(23, 15, (optionFlags & 2) == 2 ? 4361 : 4356);
        resetMenu(23, 0, 0);
        gotoState(23, 0, false);
    }
}
