import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter = 0;
    public static int sceneIndex;
    public static int[] flags;
    public static int dataPos;
    public static byte[][][] tileData;
    public static Sprite[] panels = new Sprite[2];
    public static int cursorX3;
    public static boolean needsRedraw;
    public static byte currentLevel2;
    public static int[] columnCounts;
    public static int[] heightTable;
    public static int[][] iconTable;
    public static int cameraOffsetX;
    public static Graphics backBuffer;
    public static boolean buttonHeld;
    public static int animPhase2;
    public static boolean dirty2;
    public static boolean isPaused;
    public static int phase;
    public static int bonus;
    public static short activeItem = -1;
    public static short[] animTable;
    public static int clipTop;
    public static int layoutCount;
    public static int bankIndex;
    public static int scrollPos;
    public static int scrollStart;
    public static int counterState;
    public static int animTick2;
    public static int bestScore;
    public static int currentLevel;
    public static int[] cameraPos2;
    public static int dirtyMask;
    public static Sprite[] buttons;
    public static short backgroundId;
    public static short[][] frameData;
    public static int[] commandList;
    public static int[] dirtyFlags;
    public static int hintIndex;
    public static short[] itemInfo;
    public static short[][] rowStates;
    public static short[][] slotIcons;
    public static short[][] ruleTable;
    public static int[] maxCounts;
    public static int[] columnIndices;
    public static int[] countA;
    public static int[] countB;
    public static byte activeSlot3;
    public static int layoutMode;
    public static int lastKeyCode;
    public static int roundIndex;
    public static short flagBits2;
    public static boolean[] blinkFlags;
    public static boolean anyFlag;

    /**
     * Draws text within a box. Style bits: 0-1 pick the font (only 0 and 1 exist, since panels
     * holds two), 0x3c picks the sprite frame, 0x40 turns on wrapping, 0x300 sets horizontal and
     * 0xc00 vertical alignment. Returns true only when counterState was active.
     */
    private static boolean drawCompressed(byte[] text, int x, int y, int width, int height, int style, int color) {
        if (text == null) {
            return false;
        }
        int clipX = backBuffer.getClipX();
        int clipY = backBuffer.getClipY();
        int clipWidth = backBuffer.getClipWidth();
        int clipHeight = backBuffer.getClipHeight();
        // The clip reaches 3 px above and below the box so glyph parts outside the nominal line
        // height are not cut off. The caller's clip is restored before returning.
        backBuffer.setClip(x, y - 3, width, height + 6);
        int fontIndex = style & 3;
        boolean scrolled = false;
        // horizontal alignment bits
        int hAnchor;
        switch (style & 0x300) {
            case 0:
                hAnchor = Graphics.LEFT;
                break;
            // 0x200 and 0x300 both center horizontally.
            case 256:
                hAnchor = Graphics.RIGHT;
                x += width;
                break;
            default:
                hAnchor = Graphics.HCENTER;
                x += width >> 1;
                break;
        }
        // vertical alignment bits
        int anchor;
        switch (style & 0xc00) {
            case 0:
                anchor = hAnchor | Graphics.TOP;
                break;
            // 0x800 and 0xc00 both center vertically.
            case 1024:
                anchor = hAnchor | Graphics.BOTTOM;
                y += height;
                break;
            default:
                anchor = hAnchor | Graphics.VCENTER;
                y += height >> 1;
                break;
        }
        int lines = 1;
        setSpriteFrame(panels[fontIndex], style & 0x3c);
        int clamped = clampCounter(text.length);
        if (counterState != -1) {
            setScrollOrigin(0, clamped);
            scrolled = true;
        } else {
            setScrollOrigin(0, text.length);
        }
        if ((style & 0x40) == 64) {
            lines = (byte) panels[fontIndex].countLines(text, width);
        }
        // drop lines until the text block fits into the box height
        while (lines * ((panels[fontIndex].metrics[0] & 0xff) + panels[fontIndex].lineSpacing) - panels[fontIndex].lineSpacing > height) {
            lines--;
        }
        // drawWrappedText may advance animTick2, so it is put back to keep static text from moving
        // the shared animation tick.
        int savedTick = animTick2;
        drawWrappedText(panels[fontIndex], backBuffer, text, x, y, anchor, color, lines, lines);
        animTick2 = savedTick;
        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
        return scrolled;
    }

    /**
     * Draws the decoration for one list entry. bounds is in and out: only [0] (x) and [2] (width)
     * are written back, narrowed to leave room for an icon. Returns the style to use for the entry
     * text. Both list drawers pass the shared cameraPos2 as bounds.
     */
    private static int drawSlotEntry(int type, int[] bounds, int style, int index) {
        boolean selected = index == columnIndices[activeSlot3];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        if (height <= 0) {
            return 0;
        }
        // Unselected rule-8 entries get their label icon drawn here. Selected ones get it inside
        // the switch, after the highlight, so it sits on top.
        if (!selected && (type == 8 || type == 16) && ruleTable[activeSlot3][index] == 8) {
            drawIconLabel(x, y, width, height, panels[0], rowStates[activeSlot3][index], false);
        }
        switch (type) {
            case 0:
                return style;
            case 1:
                // The icon is skipped when the row is shorter than the font.
                if ((panels[style & 3].metrics[0] & 0xff) > height) {
                    break;
                }
                buttons[6].paint(backBuffer, 19, x, y, 0, 0, 0);
                x += 21;
                width -= 21;
                break;
            case 2:
            case 4:
                if ((panels[style & 3].metrics[0] & 0xff) > height) {
                    break;
                }
                buttons[6].paint(backBuffer, 4, x, y, 0, 0, 0);
                x += 14;
                width -= 14;
                break;
            case 8:
                if (selected) {
                    drawGradient(x, y + (height >> 1) - 7 + 1, width, 15, 3811, 3954, true, true);
                    if (ruleTable[activeSlot3][index] == 8) {
                        drawIconLabel(x, y, width, height, panels[1], rowStates[activeSlot3][index], true);
                    }
                    style = 2581;
                }
                break;
            case 16:
                if (selected) {
                    if ((flags[sceneIndex] & 0x7fffffff) == 8) {
                        byte[] text = getBitmap(rowStates[activeSlot3][index]);
                        drawGradient(0, y + (height >> 1) - 7 + 1, 240, 15, toArgbColor(3811), toArgbColor(3954), false, true);
                        drawFrame(text, x, y, width, height, 2581, 0);
                        if (ruleTable[activeSlot3][index] == 8) {
                            drawIconLabel(x, y, width, height, panels[1], rowStates[activeSlot3][index], true);
                        }
                    }
                    style = 2581;
                }
                break;
            case 256: {
                panels[1].textOffset = 0;
                byte[] text = getBitmap(rowStates[activeSlot3][index]);
                panels[1].setText(text, false);
                int color;
                if (selected && !anyFlag) {
                    // Blinking uses a 12-frame cycle. A selected entry shows 3821 on frames 0..6,
                    // and an unselected one shows 4053 on frames 7..11, so the two blink in
                    // opposite phase.
                    if (commandList[sceneIndex] == 4 && blinkFlags[index] && frameCounter % 12 <= 6) {
                        color = 3821;
                    } else {
                        color = 4053;
                    }
                } else if (commandList[sceneIndex] == 4 && blinkFlags[index]) {
                    if (frameCounter % 12 > 6) {
                        color = 4053;
                    } else {
                        color = 3821;
                    }
                } else {
                    color = 3821;
                }
                backBuffer.setColor(toArgbColor(color));
                backBuffer.fillRoundRect(x + 2, y + (height >> 1) - 9 + 1, width - 4, 16, 4, 4);
                backBuffer.setColor(0);
                backBuffer.drawRoundRect(x + 2, y + (height >> 1) - 9 + 1, width - 4, 16, 4, 4);
                break;
            }
            case 512: {
                panels[1].textOffset = 0;
                byte[] text = getBitmap(rowStates[activeSlot3][index]);
                panels[1].setText(text, false);
                int arrowOffset = (Sprite.lastWidth >> 1) + 6;
                if (selected) {
                    drawStyledRect(x, y + (height >> 1) - 7, width, 15, 3811, 1);
                    buttons[6].paint(backBuffer, 0, x + (width >> 1) + arrowOffset, y + (height >> 1) - 5, 0, 0, 0);
                    buttons[6].paint(backBuffer, 0, x + (width >> 1) - arrowOffset, y + (height >> 1) - 5, 1, 0, 0);
                    style = 2577;
                    break;
                }
                drawStyledRect(x, y + (height >> 1) - 7, width, 15, 3954, 1);
                break;
            }
            case 1024: {
                // The left inset is 1.5 times the row height, e.g. height 12 gives 18 px for the
                // border shape. The reversed list uses the same inset for its text.
                int inset = height + height / 2;
                int boxX = x + inset;
                int boxWidth = width - inset;
                int shapeX = x + inset;
                style = 2568;
                int fillColor = toArgbColor(2729);
                int lineColor = toArgbColor(0);
                if (selected) {
                    fillColor = toArgbColor(3821);
                    lineColor = toArgbColor(0);
                }
                if (ruleTable[activeSlot3][index] == 16) {
                    style = 2576;
                    fillColor = toArgbColor(2729);
                    lineColor = toArgbColor(0);
                }
                drawBorderShape(backBuffer, shapeX, y + height, height, 3, lineColor, fillColor, true);
                // The clip is left set to the box on return.
                backBuffer.setClip(boxX, y, boxWidth, height);
                backBuffer.setColor(fillColor);
                backBuffer.fillRect(boxX, y, boxWidth, height);
                backBuffer.setColor(lineColor);
                backBuffer.drawRect(boxX - 1, y, boxWidth, height);
                break;
            }
            default:
                break;
        }
        bounds[0] = x;
        bounds[2] = width;
        return style;
    }

    /**
     * setText is called for its effect on Sprite.lastWidth. The icon is placed 6 px right of the
     * centered text's right edge.
     */
    private static void drawIconLabel(int x, int y, int width, int height, Sprite font, int textId, boolean selected) {
        font.textOffset = 0;
        font.setText(getBitmap(textId), false);
        int offset = (Sprite.lastWidth >> 1) + 6;
        drawAlignedSprite(resolveFrame(22, -1), 22, x + (width >> 1) + offset, y + (height >> 1) - 7, 12, 15, 0);
    }

    /**
     * align 0x100/0x200 put the frame at the right edge or center horizontally, and 0x400/0x800 at
     * the bottom or center vertically. The frame's width and height are read from cameraPos2[2]
     * and [3] after projectPoint. A negative frame draws nothing.
     */
    private static void drawAlignedSprite(Sprite image, int frame, int x, int y, int width, int height, int align) {
        if (image == null) {
            return;
        }
        if (frame >= 0) {
            projectPoint(image, -1, frame);
            if ((align & 0x100) == 256) {
                x += width - cameraPos2[2];
            } else if ((align & 0x200) == 512) {
                x += (width - cameraPos2[2]) >> 1;
            }
            if ((align & 0x400) == 1024) {
                y += height - cameraPos2[3];
            } else if ((align & 0x800) == 2048) {
                y += (height - cameraPos2[3]) >> 1;
            }
            image.paint(backBuffer, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawFramedBox(int x, int y, int w, int h, int ix, int iy, boolean scroll, int fillColor, int strokeColor) {
        backBuffer.setColor(strokeColor);
        // The stroke is a fill 1 px larger on every side under the main fill, which leaves a 1 px
        // rounded border.
        backBuffer.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
        backBuffer.setColor(fillColor);
        backBuffer.fillRoundRect(x, y, w, h, 8, 8);
        // The icon is drawn only when both coordinates are given. Frame 5 is used when scroll is
        // set, else frame 6.
        if (ix != -1 && iy != -1) {
            int frame = scroll ? 5 : 6;
            buttons[6].paint(backBuffer, frame, ix, iy, 0, 0, 0);
        }
    }

    /**
     * Returns true when there is no banner or once bestScore has reached a nonzero currentLevel.
     * In that case the counter is stopped.
     */
    private static boolean drawBanner(int x, int y, int height, int color, int lineCount) {
        if (backgroundId < 0) {
            return true;
        }
        setSpriteFrame(panels[0], 0);
        updateBarValue(panels[0], 0);
        byte[] data = getBitmap(backgroundId);
        int clamped = clampCounter(data.length);
        setScrollOrigin(animTick2, clamped);
        // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, matching the y at the vertical middle of
        // the box.
        drawWrappedText(panels[0], backBuffer, data, x + 18, y + (height >> 1), 6, color, lineCount, 3);
        if (currentLevel != 0 && bestScore != 0 && bestScore >= currentLevel) {
            stopCounter();
            return true;
        }
        return false;
    }

    /**
     * Draws rows from countA up to maxCounts for the active slot. Afterwards countB holds the last
     * row that fit completely. Types 32 and 64 draw nothing.
     */
    private static void drawEntryList(int x, int y, int width, int height, int type) {
        if (!ImageBank.fullScreen && type == 16) {
            y += 15;
        }
        if (maxCounts[activeSlot3] <= 0) {
            return;
        }
        if (type != 32 && type != 64) {
            y += 4;
            height -= 4;
            int rowY = y;
            if (type == 16) {
                rowY += 2;
                updateFlags(8, 8, 4096, -1);
            }
            for (int i = countA[activeSlot3]; i < maxCounts[activeSlot3]; i++) {
                int rowX = x;
                int rowWidth = width;
                int rowHeight = height - (rowY - y);
                short entryStyle = slotIcons[activeSlot3][i];
                // Rows with style bit 0x800 are capped at 9 px high.
                if ((entryStyle & 0x800) == 2048 && 9 < rowHeight) {
                    rowHeight = 9;
                }
                cameraPos2[0] = rowX;
                cameraPos2[1] = rowY;
                cameraPos2[2] = rowWidth;
                cameraPos2[3] = rowHeight;
                int style = drawSlotEntry(type, cameraPos2, entryStyle, i);
                int textX = cameraPos2[0];
                int textWidth = cameraPos2[2];
                if ((style & 0x800) == 2048 && 9 < rowHeight) {
                    rowHeight = 9;
                }
                byte[] text = getBitmap(rowStates[activeSlot3][i]);
                int lines = drawFrame(text, textX, rowY, textWidth, rowHeight, style, 0);
                countB[activeSlot3] = i;
                int totalLines = measureFrameHeight(text, textX, rowY, textWidth, rowHeight, style);
                // stop at the first entry that does not fit completely
                if (lines == 0 || totalLines != lines) {
                    countB[activeSlot3]--;
                    return;
                }
                if (rowStates[activeSlot3][i] == 3843 && (flagBits2 & 0x40) == 64) {
                    int textW = panels[style & 3].measureWidth(text, 0, text.length - 1);
                    updateFlags(8, 8, 16384, -1);
                    // The 120 assumes the text is centered on a 240-wide screen. The extra element
                    // goes 2 px past its right edge.
                    setBounds(8, 8, 120 + (textW >> 1) + 2, rowY, 31, 11);
                }
                // The advance uses the font of entry 0 for every row: lines times glyph height
                // plus 5 px between lines. With a 12 px font and 2 lines this is 29, before the
                // gap below.
                rowY = rowY + (panels[slotIcons[activeSlot3][0] & 3].metrics[0] & 0xff) * lines + 5 * (lines - 1);
                if (type == 256) {
                    // Types 256 and 512 draw 16 px boxes, so they need a larger gap than the
                    // default 8.
                    rowY += 11;
                } else if (type == 512) {
                    rowY += 11;
                } else {
                    rowY += 8;
                }
            }
        }
    }

    /**
     * Lays out overlapping tabs from right to left. Each tab is 4/3 of an equal share, and each
     * step left is 2/3 of a tab. With width 240 and 3 tabs: share 80, tab 106, first tab at x+134,
     * step 70.
     */
    private static void drawEntryListReversed(int x, int y, int width, int height, int type) {
        if (maxCounts[activeSlot3] > 0 && type != 32 && type != 64) {
            int count = maxCounts[activeSlot3];
            int slotWidth = width / count;
            int extra = slotWidth / 3;
            int tabWidth = slotWidth + extra;
            int rowY = y;
            int tabX = x + width - tabWidth;
            for (int i = count - 1; i >= 0; i--) {
                int rowWidth = tabWidth;
                int rowHeight = height - (rowY - y);
                short entryStyle = slotIcons[activeSlot3][i];
                cameraPos2[0] = tabX;
                cameraPos2[1] = rowY;
                cameraPos2[2] = rowWidth;
                cameraPos2[3] = rowHeight;
                int style = drawSlotEntry(type, cameraPos2, entryStyle, i);
                int textX = cameraPos2[0] + (cameraPos2[3] + (cameraPos2[3] >> 1));
                int textWidth = cameraPos2[2] - (cameraPos2[3] + (cameraPos2[3] >> 1));
                byte[] text = getBitmap(rowStates[activeSlot3][i]);
                int lines = drawFrame(text, textX, rowY + 1, textWidth, rowHeight, style, 0);
                countB[activeSlot3] = i;
                byte totalLines = (byte) panels[style & 3].countLines(text, textWidth);
                if (lines == 0 || totalLines != lines) {
                    countB[activeSlot3]--;
                    break;
                }
                tabX -= tabWidth / 3 * 2;
            }
            // redraw the focused tab on top of the others
            int focusY = y;
            int focusX = x + width - tabWidth;
            for (int i = count - 1; i >= columnIndices[activeSlot3]; i--) {
                if (i == columnIndices[activeSlot3]) {
                    int rowWidth = tabWidth;
                    int rowHeight = height - (focusY - y);
                    short entryStyle = slotIcons[activeSlot3][i];
                    cameraPos2[0] = focusX;
                    cameraPos2[1] = focusY;
                    cameraPos2[2] = rowWidth;
                    cameraPos2[3] = rowHeight;
                    int style = drawSlotEntry(type, cameraPos2, entryStyle, i);
                    int textX = cameraPos2[0] + (cameraPos2[3] + (cameraPos2[3] >> 1));
                    int textWidth = cameraPos2[2] - (cameraPos2[3] + (cameraPos2[3] >> 1));
                    byte[] text = getBitmap(rowStates[activeSlot3][i]);
                    int lines = drawFrame(text, textX, focusY + 1, textWidth, rowHeight, style, 0);
                    countB[activeSlot3] = i;
                    byte totalLines = (byte) panels[style & 3].countLines(text, textWidth);
                    if (lines == 0 || totalLines != lines) {
                        countB[activeSlot3]--;
                        return;
                    }
                }
                focusX -= tabWidth / 3 * 2;
            }
        }
    }

    private static void drawStyledRect(int x, int y, int width, int height, int color, int mode) {
        // A negative color means nothing is drawn.
        if (color < 0) {
            return;
        }
        Graphics graphics = backBuffer;
        int argb = toArgbColor(color);
        graphics.setColor(argb);
        switch (mode & 0xf) {
            case 1:
                graphics.fillRect(x, y, width, height);
                return;
            case 2:
                // MIDP outlines cover width+1 pixels, so the size is reduced to match the filled
                // variants.
                graphics.drawRect(x, y, width - 1, height - 1);
                return;
            case 4:
                graphics.drawRoundRect(x, y, width - 2, height - 2, 2, 2);
                return;
            case 8:
                graphics.fillRoundRect(x, y, width, height, 2, 2);
                return;
            case 12:
                drawRoundedFrame(argb, x, y, width, height, 2, graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Colors are 12-bit values expanded by toArgbColor. When mirrored, the color changes up to the
     * midpoint and then runs back toward fromColor. Because the step is still based on the full
     * length, the midpoint only reaches about halfway to toColor. A zero length along the chosen
     * axis divides by zero.
     */
    private static void drawGradient(int x, int y, int width, int height, int fromColor, int toColor, boolean mirrored, boolean horizontal) {
        int start;
        int end;
        int turn;
        int length;
        if (horizontal) {
            start = x;
            end = x + width;
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }
        int from = toArgbColor(fromColor);
        int to = toArgbColor(toColor);
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from >> 0 & 0xff;
        // per-step deltas in 1/128 units
        int stepRed = ((to >> 16 & 0xff) - red << 7) / length;
        int stepGreen = ((to >> 8 & 0xff) - green << 7) / length;
        int stepBlue = ((to >> 0 & 0xff) - blue << 7) / length;
        int r = red << 7;
        int g = green << 7;
        int b = blue << 7;
        for (int pos = start; pos < end; pos++) {
            // The step flips once, on the first position past the turn. The turn is then moved to
            // the end so it never flips again.
            if (pos > turn) {
                turn = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            backBuffer.setColor(0xff000000 | r >> 7 << 16 | g >> 7 << 8 | b >> 7);
            if (horizontal) {
                backBuffer.fillRect(pos, y, 1, height);
            } else {
                backBuffer.fillRect(x, pos, width, 1);
            }
            r += stepRed;
            g += stepGreen;
            b += stepBlue;
        }
    }

    // expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB
    private static int toArgbColor(int color) {
        // Worked example: 0xABC spreads to 0xABABC, and the shift and masks then give 0xAABBCC.
        // Only inputs 0..0xFFF expand cleanly, and the alpha byte stays 0.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    /**
     * Draws count icons spaced a tenth of width apart, so more than 10 run past width. Frame 0 is
     * used for the first roundIndex icons, frame 1 for the rest.
     */
    private static void drawProgressBar(int x, int y, int width, int count) {
        Sprite icons = resolveFrame(17, -1);
        int iconY = y;
        int iconX = x;
        int step = width / 10;
        for (int i = 0; i < count; i++) {
            icons.paint(backBuffer, i < roundIndex / 1 ? 0 : 1, iconX, iconY, 0, 0, 0);
            iconX += step;
        }
    }

    /**
     * itemInfo holds 3 shorts per item: banner id, command, sound selector. Passing -1 for both
     * clears the banners. A -1 for just one of them indexes itemInfo at -3.
     */
    private static void setSlots(int layout, int key) {
        layoutMode = layout;
        lastKeyCode = key;
        short layoutId;
        short keyId;
        if (layout == -1 && key == -1) {
            layoutId = -1;
            keyId = -1;
        } else {
            layoutId = itemInfo[layoutMode * 3 + 0];
            keyId = itemInfo[lastKeyCode * 3 + 0];
        }
        setBanners(layoutId, keyId);
        needsRedraw = true;
    }

    private static void setHint(int hint, int palette) {
        hintIndex = hint;
        // A negative hint keeps the palette unchanged, and drawCursorHint then skips drawing.
        if (hintIndex >= 0) {
            buttons[5].palette = palette;
        }
    }

    private static void playSelectedItem() {
        int item = -1;
        // State flag 65536 takes precedence over 131072.
        if (hasStateFlag(65536) && layoutMode != -1) {
            item = layoutMode;
        } else if (hasStateFlag(131072) && lastKeyCode != -1) {
            item = lastKeyCode;
        }
        if (item != -1) {
            handleCommand2(itemInfo[item * 3 + 1], 0);
            // Selector 0 plays sound 117 and 1 plays sound 116. Any other value plays nothing.
            if (itemInfo[item * 3 + 2] == 0) {
                SoundPlayer.playSound(117);
            }
            if (itemInfo[item * 3 + 2] == 1) {
                SoundPlayer.playSound(116);
            }
        }
    }

    private static void drawCursorHint() {
        if (needsRedraw && hintIndex >= 0 && (layoutMode != -1 || lastKeyCode != -1)) {
            backBuffer.setClip(0, 308, 240, 12);
            buttons[5].paint(backBuffer, hintIndex, 0, 308, 0, 0, 0);
        }
    }

    private static void resetLayout(int level) {
        activateRecord(level);
        if (dirty2) {
            dirtyFlags[11] |= 1;
        }
        if (isPaused) {
            dirtyFlags[10] |= 1;
        }
        // All four low dirty bits are set so every region is redrawn after the record switch.
        dirtyMask |= 0xf;
        needsRedraw = true;
    }

    private static void clearLane(int lane) {
        // Each lane has 64 slots. They are reset to no text, style 0 and rule 4.
        for (int i = 0; i < 64; i++) {
            rowStates[lane][i] = -1;
            slotIcons[lane][i] = 0;
            ruleTable[lane][i] = 4;
        }
        maxCounts[lane] = 0;
        if (commandList[sceneIndex] != -1) {
            markSlotByValue(commandList[sceneIndex], 4);
            markSlotByValue(commandList[sceneIndex], 30);
            markSlotByValue(commandList[sceneIndex], 6);
        }
    }
}
