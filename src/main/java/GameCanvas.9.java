import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Widget state lives in widgets[layer] as 8 shorts per widget, and dirtyWidgets[layer] keeps one
 * bit per widget index. Java masks an int shift count to 5 bits, so widget 32 shares a bit with
 * widget 0.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int frameCounter = 0;
    public static int gameState;
    public static int gameSubState;
    public static byte[][][] textBanks;
    public static Sprite[] panels = new Sprite[2];
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static boolean fullRepaint;
    public static byte currentMenu;
    public static int[] menuValues;
    public static Sprite[] extraSprites;
    public static int[][] layoutTable;
    public static short[][][][] animationData;
    public static int scrollPosition;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static Graphics backBuffer;
    public static byte[] textBuffer;
    public static int loadProgress;
    public static int screenId;
    public static Sprite activePanel;
    public static short mapAnimationId = -1;
    public static long lastTime;
    public static Sprite[] actors2;
    public static int[] cacheKeys;
    public static byte cacheSlot;
    public static short[] valueTable;
    public static int mapFrame;
    public static int cameraX;
    public static int cameraY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int textOffset;
    public static int[] clipRect;
    public static Sprite[] buttons;
    public static Sprite[] cachedSprites;
    public static short listArrowUp;
    public static short listArrowDown;
    public static short textArrowUp;
    public static short textArrowDown;
    public static short menuArrowUp;
    public static short menuArrowDown;
    public static short[][] textOffsets;
    //cada widget ocupa 8 shorts: tipo, valor, flags, x, y, ancho, alto, padre
    public static short[][] widgets;
    public static int widgetOffsetX;
    public static int widgetOffsetY;
    public static int[] layerRepaint;
    public static int[] dirtyWidgets;
    public static int[] listCount;
    public static int[] listOffset;
    public static int[] listTop;
    public static int[] listBottom;
    public static byte activeList;
    public static byte textScrollLine;
    public static byte textHiddenLines;
    public static int marqueeTimer;
    public static int cursorX;
    public static int cursorY;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static short[][] mapEntries;
    public static byte progressTotal;
    public static byte progressStep;
    public static boolean blinkPaused;
    public static short buttonAnimationId;
    public static boolean compactMenu;
    public static boolean menuHidden;

    //marca como sucio el primer widget de la capa con ese tipo
    private static void markWidgetOfType(int layer, int type) {
        int length = widgets[layer].length;
        int index = 0;
        // Only the first widget of that type is marked, even if others match.
        for (int offset = 0; offset < length; offset += 8) {
            if (widgets[layer][offset + 0] == type) {
                dirtyWidgets[layer] |= 1 << index;
                return;
            }
            index++;
        }
    }

    private static void setWidgetValue(int layer, int widget, int value) {
        int offset = widget * 8 + 1;
        // Writing the same value does not mark the widget dirty.
        if (widgets[layer][offset] != value) {
            widgets[layer][offset] = (short) value;
            // 0x2000 marks the widget as changed, so its next paint uses its full bounds as the
            // clip.
            changeWidgetFlags(layer, widget, 8192, 0);
        }
    }

    private static int getWidgetValue(int layer, int widget) {
        return widgets[layer][widget * 8 + 1];
    }

    private static void setWidgetType(int layer, int widget, int type) {
        int offset = widget * 8 + 0;
        if (widgets[layer][offset] != type) {
            widgets[layer][offset] = (short) type;
            changeWidgetFlags(layer, widget, 8192, 0);
        }
    }

    private static void changeWidgetFlags(int layer, int widget, int setMask, int clearMask) {
        int offset = widget * 8 + 2;
        dirtyWidgets[layer] |= 1 << widget;
        // The clear runs before the set, so a bit in both masks ends up set.
        widgets[layer][offset] &= ~(short) clearMask;
        widgets[layer][offset] |= (short) setMask;
    }

    private static boolean hasWidgetFlag(int layer, int widget, int flag) {
        // Returns true if any bit of flag is set.
        if ((widgets[layer][widget * 8 + 2] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void setWidgetBounds(int layer, int widget, int x, int y, int width, int height) {
        int offset = widget * 8;
        dirtyWidgets[layer] |= 1 << widget;
        widgets[layer][offset + 3] = (short) x;
        widgets[layer][offset + 4] = (short) y;
        widgets[layer][offset + 5] = (short) width;
        widgets[layer][offset + 6] = (short) height;
    }

    private static void loadWidgetBounds(int layer, int widget) {
        int offset = widget * 8;
        clipRect[0] = widgets[layer][offset + 3];
        clipRect[1] = widgets[layer][offset + 4];
        clipRect[2] = widgets[layer][offset + 5];
        clipRect[3] = widgets[layer][offset + 6];
    }

    private static void clearWidgetFlags(int layer, int widget, int mask) {
        widgets[layer][widget * 8 + 2] &= ~(short) mask;
    }

    //el flag 0x1000 oculta el widget
    private static void showWidget(int layer, int widget) {
        int offset = widget * 8 + 2;
        // The widget is marked dirty only when its visibility actually changes.
        if ((widgets[layer][offset] & 0x1000) == 4096) {
            dirtyWidgets[layer] |= 1 << widget;
            widgets[layer][offset] &= ~0x1000;
        }
    }

    private static void hideWidget(int layer, int widget) {
        int offset = widget * 8 + 2;
        if ((widgets[layer][offset] & 0x1000) != 4096) {
            dirtyWidgets[layer] |= 1 << widget;
            widgets[layer][offset] |= 0x1000;
        }
    }

    private static boolean isWidgetVisible(int layer, int widget) {
        if ((widgets[layer][widget * 8 + 2] & 0x1000) == 4096) {
            return false;
        }
        return true;
    }

    private static void paintLayer(int layer, int offsetX, int offsetY) {
        boolean clipped = false;
        widgetOffsetX = offsetX;
        widgetOffsetY = offsetY;
        if ((layerRepaint[layer] & 1) == 1) {
            // Bit 1 repaints every widget over the full 240x320 screen. Bit 2 (cursor region) and
            // bit 4 (clipRect region) are checked only when the higher-priority bits are not set.
            backBuffer.setClip(0, 0, 240, 320);
            dirtyWidgets[layer] |= 0xffffffff;
            fullRepaint = true;
        } else if ((layerRepaint[layer] & 2) == 2) {
            //zona entre la posicion anterior y la actual del cursor
            int clipX = Math.min(prevCursorX, cursorX) - cameraX + (viewWidth >> 1) + viewOffsetX - (cursorWidth >> 1);
            int clipY = Math.min(prevCursorY, cursorY) - cameraY + (viewHeight >> 1) + viewOffsetY;
            // Example: prevCursorX 100, cursorX 120 and cursorWidth 16 give a width of 20 + 16 =
            // 36. The area covers both cursor positions.
            int clipWidth = Math.abs(prevCursorX - cursorX) + cursorWidth;
            int clipHeight = Math.abs(prevCursorY - cursorY) + cursorHeight;
            backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
            clipped = true;
            dirtyWidgets[layer] |= 0xffffffff;
        } else if ((layerRepaint[layer] & 4) == 4) {
            backBuffer.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            clipped = true;
            dirtyWidgets[layer] |= 0xffffffff;
        }
        paintDirtyWidgets(layer, clipped);
        // Repaint requests are single use. They are cleared even for widgets that were skipped.
        layerRepaint[layer] = 0;
    }

    private static Sprite resolveFrame(int panelIndex, int frameValue) {
        Sprite panel = null;

        if (panelIndex == 16) {
            panel = buttons[6];
        } else if (panelIndex == 17) {
            panel = cachedSprites[1];
        } else if (panelIndex == 20) {
            panel = buttons[3];
        } else if (panelIndex == 21) {
            panel = buttons[4];
        } else if (panelIndex == 23) {
            panel = cachedSprites[4];
        } else if (panelIndex == 22) {
            panel = buttons[6];
        } else if (panelIndex == 24) {
            panel = cachedSprites[5];
        } else if (panelIndex == 25) {
            panel = cachedSprites[6];
        } else if (panelIndex == 19) {
            panel = buttons[0];
        } else if (panelIndex == 18) {
            panel = buttons[1];
        } else if (panelIndex == 26) {
            panel = cachedSprites[7];
        } else if (panelIndex == 27) {
            panel = buttons[12];
        } else if (panelIndex == 29) {
            panel = buttons[2];
        } else if (panelIndex == 28) {
            int mapIndex = frameValue;

            if (frameValue != -1) {
                short mapId = mapEntries[mapIndex][2];

                if (hasKey(mapId)) {
                    activePanel = findByKey(mapId);
                } else {
                    cacheKeys[cacheSlot] = -235;

                    if (actors2[cacheSlot] != null) {
                        actors2[cacheSlot].release();
                    }
                    actors2[cacheSlot] = null;
                    // The old sprite is released and dropped before createSprite, so its memory
                    // can be reclaimed before the new one loads.
                    System.gc();
                    cacheKeys[cacheSlot] = mapId;
                    actors2[cacheSlot] = createSprite(mapId, 0, false, false);
                    activePanel = actors2[cacheSlot];
                    // cacheSlot only changes after a new sprite is created. A cache hit just
                    // points activePanel at the stored sprite.
                    cacheSlot = (byte) ((cacheSlot + 2) % 1);
                }
            }
            panel = activePanel;
        }

        return panel;
    }

    private static void paintWidget(int layer, int widget, boolean clipToCurrent) {
        int offset = widget * 8;
        short type = widgets[layer][offset + 0];
        short value = widgets[layer][offset + 1];
        short x = widgets[layer][offset + 3];
        short y = widgets[layer][offset + 4];
        short width = widgets[layer][offset + 5];
        short height = widgets[layer][offset + 6];
        short flags = widgets[layer][offset + 2];
        short parent = widgets[layer][offset + 7];
        short drawX = (short) (x + widgetOffsetX);
        short drawY = (short) (y + widgetOffsetY);
        // Widgets that changed, blink or scroll get their own full bounds as the clip, ignoring
        // the layer clip.
        if (clipToCurrent && (flags & 0x2000) != 8192 && (flags & 0x4000) != 16384 && (flags & 0x8000) != 32768) {
            //recorto el widget (con 2px de margen) al clip actual
            int clipX = backBuffer.getClipX();
            int clipY = backBuffer.getClipY();
            int clipWidth = backBuffer.getClipWidth();
            int clipHeight = backBuffer.getClipHeight();
            int left = clamp(drawX - 2, clipX, clipX + clipWidth);
            int top = clamp(drawY - 2, clipY, clipY + clipHeight);
            int clippedWidth = clamp(drawX + width + 2, clipX, clipX + clipWidth) - left;
            int clippedHeight = clamp(drawY + height + 2, clipY, clipY + clipHeight) - top;
            if (clippedWidth <= 0 || clippedHeight <= 0) {
                return;
            }
            backBuffer.setClip(left, top, clippedWidth, clippedHeight);
        } else {
            backBuffer.setClip(drawX, drawY, width, height);
        }
        if (skipWidget(layer, widget, parent, flags)) {
            return;
        }
        switch (type) {
            case 0:
                drawTextById(value, drawX, drawY, width, height, flags);
                break;
            case 1:
                if (value >= 0) {
                    if (drawMarqueeText(getText(value), drawX, drawY, width, height, flags, 0)) {
                        // This only changes the local copy. Its effect is to keep the widget dirty
                        // after this paint.
                        flags |= 0x8000;
                    } else {
                        flags &= ~0x8000;
                    }
                }
                break;
            case 2:
                formatNumber(value, textBuffer, 2, '\0');
                drawText(textBuffer, drawX, drawY, width, height, flags, 0);
                break;
            case 3:
                formatNumber(value, textBuffer, 1, ',');
                drawText(textBuffer, drawX, drawY, width, height, flags, 0);
                break;
            case 4:
                drawFrameBox(drawX, drawY, width, height, flags);
                break;
            case 5:
                drawFramedBox(drawX, drawY, width, height, -1, -1, false, 0, -2236963);
                break;
            case 6: {
                //la lista solo muestra flechas si no entra completa
                boolean scrollable = !(listTop[activeList] == 0 && listBottom[activeList] + 1 == listCount[activeList]);
                boolean canScrollUp = scrollable && listOffset[activeList] > 0;
                boolean canScrollDown = scrollable && listBottom[activeList] + 1 < listCount[activeList];
                drawBarFrame(drawX, drawY, height, canScrollUp, canScrollDown, listArrowUp, listArrowDown);
                break;
            }
            case 7: {
                if (menuHidden) {
                    break;
                }
                if (screenId != 3 && !compactMenu) {
                    if (listCount[activeList] < 4) {
                        // The frame shrinks by 20 for each missing row. Example: with 2 entries it
                        // is height - 40.
                        drawBarFrame(drawX, drawY, height - (4 - listCount[activeList]) * 20, true, true, menuArrowUp, menuArrowDown);
                        break;
                    }
                    drawBarFrame(drawX, drawY, height, true, true, menuArrowUp, menuArrowDown);
                    break;
                }
                // Screen 3 and the compact menu use 3 rows instead of 4.
                if (listCount[activeList] < 3) {
                    drawBarFrame(drawX, drawY, height - (3 - listCount[activeList]) * 20, true, true, menuArrowUp, menuArrowDown);
                    break;
                }
                drawBarFrame(drawX, drawY, height, true, true, menuArrowUp, menuArrowDown);
                break;
            }
            case 8:
                if (value != -1) {
                    byte[] text = getText(value);
                    // The right 11 px are kept for the scroll bar. textHiddenLines records how
                    // many lines did not fit.
                    byte totalLines = (byte) panels[flags & 3].getFrameCategory(text, width - 11);
                    byte shownLines = (byte) drawText(text, drawX, drawY + 4, width - 11, height, flags, textScrollLine);
                    textHiddenLines = (byte) (totalLines - shownLines);
                    boolean canScrollUp = textScrollLine > 0;
                    boolean canScrollDown = textScrollLine + shownLines < totalLines;
                    drawBarFrame(drawX + width - 11, drawY, height, canScrollUp, canScrollDown, textArrowUp, textArrowDown);
                }
                break;
            case 9:
                drawGauge(drawX, drawY, width, height, value, flags);
                break;
            case 10:
                drawOption(drawX, drawY, width, height, value, flags, false, false);
                break;
            case 11:
                drawOption(drawX, drawY, width, height, value, flags, true, false);
                break;
            case 12:
                drawOption(drawX, drawY, width, height, value, flags, false, true);
                break;
            case 13:
                drawOption(drawX, drawY, width, height, value, flags, true, true);
                break;
            case 14:
                drawIcon(drawX, drawY, width, value);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                drawAlignedSprite(resolveFrame(type, -1), value, drawX, drawY, width, height, flags);
                break;
            case 27: {
                Sprite sprite;
                if ((sprite = resolveFrame(type, -1)) != null) {
                    //frame proporcional al progreso
                    int frames = sprite.getTotalFrames(value);
                    // progressTotal must not be 0. Example: with 10 frames and a total of 4, step
                    // 1 gives 2*10/4 = 5, and step 3 gives 10, which is capped to 9.
                    int frame = (progressStep + 1) * frames / progressTotal;
                    if (frame >= frames) {
                        frame = frames - 1;
                    }
                    loadFrameBounds(sprite, value, frame);
                    backBuffer.setClip(drawX, drawY, width, height);
                    sprite.paintFrame(backBuffer, value, frame, drawX, drawY, 0, 0, 0);
                }
                break;
            }
            case 28: {
                Sprite sprite;
                // Only one map animation runs at a time. It starts only while mapAnimationId is
                // -1.
                if ((sprite = resolveFrame(type, value)) != null && mapAnimationId == -1) {
                    int frame = mapFrame <= -1 ? 0 : mapFrame;
                    loadFrameBounds(sprite, frame, 0);
                    // The frame is placed above and to the left of the widget's origin, using the
                    // size left in clipRect.
                    int left = drawX - clipRect[2];
                    int top = drawY - clipRect[3];
                    int frameWidth = clipRect[2];
                    int frameHeight = clipRect[3];
                    backBuffer.setClip(left, top, frameWidth, frameHeight);
                    mapAnimationId = startAnimation(sprite, 0, left, top, frame, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 29: {
                Sprite sprite;
                // Here flags is passed as the frame index, not as style bits.
                if ((sprite = resolveFrame(type, flags)) != null && buttonAnimationId == -1) {
                    loadFrameBounds(sprite, flags, 0);
                    int frameWidth = clipRect[2];
                    int frameHeight = clipRect[3];
                    backBuffer.setClip(drawX, drawY, frameWidth, frameHeight);
                    buttonAnimationId = startAnimation(sprite, 0, drawX, drawY, flags, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 30:
                drawHighlight(drawX, drawY, width, height, flags);
                break;
            default:
                break;
        }
        // The dirty bit and 0x2000 are cleared only after drawing, so a widget skipped by the
        // early return stays dirty.
        dirtyWidgets[layer] &= ~(1 << widget);
        clearWidgetFlags(layer, widget, 8192);
        //los widgets que parpadean o se animan quedan sucios
        if ((flags & 0x4000) == 16384 || (flags & 0x8000) == 32768) {
            dirtyWidgets[layer] |= 1 << widget;
        }
    }

    //repinta los widgets sucios o cuyo padre esta sucio
    private static void paintDirtyWidgets(int layer, boolean clipped) {
        int length = widgets[layer].length;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clipped) {
            clipX = backBuffer.getClipX();
            clipY = backBuffer.getClipY();
            clipWidth = backBuffer.getClipWidth();
            clipHeight = backBuffer.getClipHeight();
        }
        int index = 0;
        // Each widget is tested against its own dirty bit and then its parent's. A parent of -1
        // means the widget has no parent.
        for (int offset = 0; offset < length; offset += 8) {
            if ((dirtyWidgets[layer] & 1 << index) == 1 << index
                    || widgets[layer][offset + 7] != -1 && (dirtyWidgets[layer] & 1 << widgets[layer][offset + 7]) == 1 << widgets[layer][offset + 7]) {
                if (clipped) {
                    // paintWidget narrows the clip for each widget, so the layer clip is put back
                    // before the next one.
                    backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                paintWidget(layer, index, clipped);
            }
            index++;
        }
    }

    private static boolean skipWidget(int layer, int widget, int parent, int flags) {
        // The parent is painted first, clipped to this widget's area, so the child always draws
        // over it.
        if (parent >= 0) {
            paintWidget(layer, parent, true);
        }
        if ((flags & 0x1000) != 0) {
            dirtyWidgets[layer] &= ~(1 << widget);
            return true;
        }
        if ((flags & 0x4000) != 0) {
            // On layer 11, blinking is frozen in the visible state while blinkPaused is set.
            if (layer == 11 && blinkPaused) {
                return false;
            }
            //parpadeo
            if (frameCounter % 12 > 6) {
                return true;
            }
        }
        return false;
    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int style) {
        if (textId < 0) {
            return 0;
        }
        return drawText(getText((short) textId), x, y, width, height, style, 0);
    }

    private static int drawText(byte[] text, int x, int y, int width, int height, int style, int firstLine) {
        if (text == null) {
            return 0;
        }
        int previousX = backBuffer.getClipX();
        int previousY = backBuffer.getClipY();
        int previousW = backBuffer.getClipWidth();
        int previousH = backBuffer.getClipHeight();
        // The clip grows 3 px above and below so glyphs that stick out are not cut.
        backBuffer.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        int spriteIndex = style & 3;
        boolean wrapAround = false;
        int horizontalAnchor;
        // 0x000 is left, 0x100 is right, 0x300 is marquee and 0x200 is centre. The anchors are the
        // MIDP Graphics LEFT, RIGHT and HCENTER values.
        switch (style & 0x300) {
            case 0:
                horizontalAnchor = 4;
                break;
            case 256:
                horizontalAnchor = 8;
                x = x + width;
                break;
            case 768: {
                //texto en marquee
                horizontalAnchor = 4;
                textWidth = panels[spriteIndex].getTextWidth(text, -1, -1, false, false);
                // There is a 20 px gap between copies. Example: textWidth 100 and marqueeTimer 900
                // give scroll 90. With width 60 > 100 - 90 + 20 = 30, a second copy is drawn at x
                // + 120.
                int scroll = marqueeTimer / 10 % (textWidth + 20);
                x -= scroll;
                wrapAround = width > textWidth - scroll + 20;
                break;
            }
            default:
                horizontalAnchor = 1;
                x = x + (width >> 1);
                break;
        }
        int anchor;
        // 0x000 is top, 0x400 is bottom, and any other value is vertically centred.
        switch (style & 0xc00) {
            case 0:
                anchor = horizontalAnchor | 0x10;
                break;
            case 1024:
                anchor = horizontalAnchor | 0x20;
                y = y + height;
                break;
            default:
                anchor = horizontalAnchor | 2;
                y = y + (height >> 1);
                break;
        }
        int repeatCount = 1;
        applyTextStyle(panels[spriteIndex], style & 0x3c);
        setTextRange(0, text.length);
        // With bit 0x40 set, text can wrap to as many lines as getFrameCategory reports. Otherwise
        // it is a single line.
        if ((style & 0x40) == 64) {
            repeatCount = (byte) panels[spriteIndex].getFrameCategory(text, width);
        }
        //reduzco las lineas hasta que entren en el alto
        for (; repeatCount * ((panels[spriteIndex].fontInfo[0] & 0xff) + panels[spriteIndex].lineSpacing) - panels[spriteIndex].lineSpacing > height; repeatCount--) {}
        // textOffset is saved and put back, so callers see no change after drawing.
        int savedOffset = textOffset;
        drawTextBlock(panels[spriteIndex], backBuffer, text, x, y, anchor, firstLine, repeatCount, repeatCount);
        if (wrapAround) {
            setTextRange(0, text.length);
            drawTextBlock(panels[spriteIndex], backBuffer, text, x + textWidth + 20, y, anchor, firstLine, repeatCount, repeatCount);
        }
        textOffset = savedOffset;
        backBuffer.setClip(previousX, previousY, previousW, previousH);
        // Returns the number of lines drawn, which case 8 uses to work out scrolling.
        return repeatCount;
    }

    /**
     * Sets up the same style and range as drawText but draws nothing. It returns the wrapped line
     * count and restores the clip.
     */
    private static int measureFrame(byte[] data, int x, int y, int width, int height, int style) {
        if (data == null) {
            return 0;
        } else {
            int previousX = backBuffer.getClipX();
            int previousY = backBuffer.getClipY();
            int previousW = backBuffer.getClipWidth();
            int previousH = backBuffer.getClipHeight();
            backBuffer.setClip(x, y - 3, width, height + 6);
            int spriteIndex = style & 3;

            if ((style & 0x300) == 768) {
                panels[spriteIndex].getTextWidth(data, -1, -1, false, false);
            }
            byte repeatCount = 1;
            applyTextStyle(panels[spriteIndex], style & 0x3c);
            setTextRange(0, data.length);

            if ((style & 0x40) == 64) {
                repeatCount = (byte) panels[spriteIndex].getFrameCategory(data, width);
            }
            backBuffer.setClip(previousX, previousY, previousW, previousH);

            return repeatCount;
        }
    }
}
