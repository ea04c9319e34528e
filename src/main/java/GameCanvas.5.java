import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
  public static boolean running = true;
  public static int frameCounter = 0;
  public static int frameDelta = 0;
  public static long lastFrameTime = 0L;
  public static int sceneIndex;
  public static int[] flags;
  public static int[] counters;
  public static Sprite[] panels = new Sprite[2];
  public static int cursorX3;
  public static int cursorY3;
  public static int cameraY2;
  public static int tileSize;
  public static boolean checkCell;
  public static int pendingAction = 0;
  public static int[] nextLinks;
  public static int[] prevLinks;
  public static int scrollX2;
  public static int scrollY;
  public static int cursor;
  public static int animPhase2;
  public static int phase;
  public static int cameraY3;
  public static int cameraTick;
  public static int animIndex;
  public static long startTime;
  public static short[] cardValues;
  public static short heldItem;
  public static boolean busy;
  public static int cameraX;
  public static int originY;
  public static int cameraFixedX;
  public static int cameraFixedY;
  public static int offsetX;
  public static int offsetY;
  public static int viewWidth;
  public static int viewHeight;
  public static int animPhase;
  public static int cursorMaxY;
  public static int activeWeapon;
  public static int activeSlot;
  public static int[] cameraPos2;
  public static Sprite[] buttons;
  public static boolean canGoLeft;
  public static boolean canGoRight;
  public static int[] dirtyFlags;
  public static int loadStage;
  public static int hoverIndex2;
  public static int slideX;
  public static int slideY;
  public static int baseX2;
  public static int baseY;
  public static int curPxX;
  public static int curPxY;
  public static int lastPointerY;
  public static int pointerX;
  public static int pointerY;
  public static int healthA;
  public static int healthB;
  public static int flagBits;
  public static int itemWidth;
  public static int contentHeight;
  public static int boxWidth;
  public static int boxHeight;
  public static int savedSlot;
  public static int dragTarget;
  public static short[] cellFlags;
  public static Actor[][] actorGrid;
  public static Actor[][] activeCells;
  public static byte currentLevel3 = 0;
  public static int cycleCount;
  public static boolean isScrolling;
  public static byte columnCount;
  public static byte cursorCol;
  public static short[] answerBuffer;
  public static short[] cellOrder;
  public static int messageX;
  public static int messageY;
  public static boolean puzzleChanged;
  public static boolean debugLog = false;
  public static int activeLink = -1;

  private static void updateInput() {
    switch (flagBits & 0xF) {
      case 3:
        int newIndex = hoverIndex2;
        if (hasStateFlag(activeSlot == 1 ? 8256 : 9284)) {
          newIndex = findNextSelectable(hoverIndex2);
          checkStageClear();
        } else if (hasStateFlag(activeSlot == 1 ? 2064 : 6416)) {
          newIndex = findPrevSelectable(hoverIndex2);
          checkStageClear();
        }

        if (newIndex != -1)
          refreshSelection(newIndex);
        break;
      case 4:
        newIndex = hoverIndex2;
        if (hasStateFlag(1028)) {
          newIndex = wrapIndex(hoverIndex2, cursorCol, columnCount, 0, -1);
        } else if (hasStateFlag(4352)) {
          newIndex = wrapIndex(hoverIndex2, cursorCol, columnCount, 0, 1);
        } else if (hasStateFlag(2064)) {
          newIndex = wrapIndex(hoverIndex2, cursorCol, columnCount, -1, 0);
        } else if (hasStateFlag(8256)) {
          newIndex = wrapIndex(hoverIndex2, cursorCol, columnCount, 1, 0);
        }

        if (newIndex != -1) {
          hoverIndex2 = newIndex;
          refreshSelection(hoverIndex2);
        }
        break;
      case 5:
        // 3x4 keypad: digits 1-9, then 0 at position 10
        newIndex = hoverIndex2;
        int oldCursor = messageX;

        int col = messageX % 3;
        int row = messageX / 3;

        if (hasStateFlag(0x40020) && (messageX < 9 || messageX == 10)) {
          answerBuffer[messageY] = (short) (messageX == 10 ? 0 : messageX + 1);
          messageY++;
          puzzleChanged = true;
        } else {
          if (hasStateFlag(2064)) {
            col = (col - 1 + 3) % 3;
          } else if (hasStateFlag(8256)) {
            col = (col + 1) % 3;
          } else if (hasStateFlag(1028)) {
            row = (row - 1 + 4) % 4;
          } else if (hasStateFlag(4352)) {
            row = (row + 1) % 4;
          }
        }

        messageX = col + row * 3;

        if (oldCursor != messageX) {
          short maskedV = actorGrid[currentLevel3][cellOrder[messageX]].valueA(1);
          int iv = Actor.cellIndex(maskedV);
          newIndex = (short) iv;
        }

        if (newIndex != -1) {
          hoverIndex2 = newIndex;
          refreshSelection(hoverIndex2);
        }
        break;
      case 2:
        slideX = accelerate(slideX, 8776, 2194, 512, 1792);
        pointerX += (slideX >> 8);
        slideY = accelerate(slideY, 4992, 1038, 512, 1792);
        pointerY += (slideY >> 8);
        break;
      case 6:
        slideX = accelerate(slideX, 8256, 2064, 127, 1280);
        pointerX += (slideX >> 8);
        break;
      case 7:
        slideY = accelerate(slideY, 4352, 1028, 127, 1280);
        pointerY += (slideY >> 8);
        break;
    }
    switch (flagBits & 0x300) {
      case 0x0000:
        updateCursorPos(pointerX, pointerY);
        break;
      case 0x100:
        int step, dir, target;
        if (baseX2 != pointerX) {
          step = (int) ((long) (healthA << 8) * frameDelta / 1000L);
          target = pointerX << 8;
          dir = curPxX < target ? step : -step;
          int remaining = Math.abs(target - curPxX);
          dir = clamp(dir, -remaining, remaining);
          curPxX += dir;
          baseX2 = curPxX >> 8;
        }
        if (baseY != pointerY) {
          step = (int) ((long) (healthB << 8) * frameDelta / 1000L);
          target = pointerY << 8;
          dir = curPxY < target ? step : -step;
          int remaining = Math.abs(target - curPxY);
          dir = clamp(dir, -remaining, remaining);
          curPxY += dir;
          baseY = curPxY >> 8;
        }
        break;
      case 0x200:
        int maxY;
        int offsetAdjust;
        if (cycleCount == 4) {
          offsetAdjust = offsetY - 43 + 13 + 18;
          maxY = offsetY - 43 + viewHeight - 7 - 18;
        } else if (cycleCount == 3) {
          pointerX = clamp(pointerX, offsetX - 18, offsetX + viewWidth - itemWidth + 18);
          offsetAdjust = offsetY - 43 + (contentHeight >> 1) - 15 - 17;
          maxY = offsetY - 43 + viewHeight - (contentHeight >> 1) - 15 + 17;
        } else {
          pointerX = clamp(pointerX, animPhase + (boxWidth >> 1), cursorMaxY - (boxWidth >> 1));
          offsetAdjust = offsetY - 43;
          maxY = offsetY - 43 + viewHeight - boxHeight;
        }
        pointerY = clamp(pointerY, offsetAdjust, maxY);
        updateCursorPos(pointerX, pointerY);
        break;
      case 0x300:
        pointerX = clamp(pointerX,
                         cameraX - (viewWidth >> 1) + (boxWidth >> 1),
                         cameraX + (viewWidth >> 1) - (boxWidth >> 1));
        updateCursorPos(pointerX, pointerY);
        break;
    }
    if (busy && !canSchedule() && baseY == pointerY && baseX2 == pointerX
        && activeLink == -1) {
      debugLog = false;
    }

    switch (flagBits & 0xF0) {
      case 0x20:
        updateCamera(baseX2, baseY);
        break;
      case 0x30:
        int dxCam = baseX2 - cameraX;
        int dyCam = baseY - originY;
        int sx = slideX >> 8;
        int sy = slideY >> 8;
        if (dxCam < 0) {
          dxCam -= 60;
          if (dxCam < -(viewWidth >> 1) && sx < 0) {
            updateCamera(cameraX + sx, originY);
          }
        } else {
          dxCam += 60;
          if (dxCam > viewWidth >> 1 && sx > 0) {
            updateCamera(cameraX + sx, originY);
          }
        }
        if (dyCam < 0) {
          dyCam -= 50;
          if (dyCam < -(viewHeight >> 1) && sy < 0) {
            updateCamera(cameraX, originY + sy);
          }
        } else {
          dyCam += 50;
          if (dyCam > viewHeight >> 1 && sy > 0) {
            updateCamera(cameraX, originY + sy);
          }
        }
        break;
      case 0x40:
        if (cameraX != baseX2) {
          int step = (int) ((0x9000L) * frameDelta / 1000L);
          int target = baseX2 << 8;
          int dir = cameraFixedX < target ? step : -step;
          int remaining = Math.abs(target - cameraFixedX);
          dir = clamp(dir, -remaining, remaining);
          cameraFixedX += dir;
          cameraX = cameraFixedX >> 8;
        }
        if (originY != baseY) {
          int step = (int) ((0x9000L) * frameDelta / 1000L);
          int target = baseY << 8;
          int dir = cameraFixedY < target ? step : -step;
          int remaining = Math.abs(target - cameraFixedY);
          dir = clamp(dir, -remaining, remaining);
          cameraFixedY += dir;
          originY = cameraFixedY >> 8;
        }
        updateCamera(cameraX, originY);
        break;
    }
    if ((flagBits & 0x1000) != 4096) {
      updateTargets();
      updateNavigation();
    }
  }

  private static void updateTargets() {
    int offsetA = 0, offsetB = 0;
    short stateA = -1;
    short stateB = -1;

    if (hoverIndex2 != -1) {
      stateA = activeCells[currentLevel3][hoverIndex2].valueA(6);
      stateB = activeCells[currentLevel3][hoverIndex2].valueB(5);

      if ((stateA & 2) == 2 && (flags[sceneIndex] & 0x7FFFFFFF) != 14) {
        computeHitBox(hoverIndex2);

        int boxWidth = cameraPos2[2];
        int boxHeight = cameraPos2[3];
        int baseX = cameraPos2[0];
        int baseY = cameraPos2[1];
        if (boxWidth < viewWidth || boxHeight < viewHeight) {
          if (!areSlotsLoaded(2, cellFlags.length)) {
            setSlotRange(2, cellFlags.length, true);
          }

          offsetB = clamp(baseY, offsetY, offsetY + viewHeight);
          offsetA = baseX;
          setSlotPosition(cellFlags[2], offsetA, offsetB);
          setSlotPosition(cellFlags[4], offsetA + boxWidth - 7, offsetB);
          if (offsetB == offsetY) {
            // top edge was clipped: keep only the visible height
            boxHeight -= offsetY - cameraPos2[1];
          }
          offsetB = clamp(offsetB + boxHeight - 7, offsetY, offsetY + viewHeight);
          setSlotPosition(cellFlags[3], offsetA, offsetB);
          setSlotPosition(cellFlags[5], offsetA + boxWidth - 7, offsetB);

          if ((flagBits & 0x800) == 2048) {
            offsetB = cameraPos2[1];
            setSlotActor(buttons[2], 0, 10, 2, 0);
            setSlotActor(buttons[2], 1, 11, 2, 0);
            setSlotRange(0, 2, true);
            setSlotPosition(cellFlags[0], baseX - 11, offsetB + ((boxHeight - 15) >> 1));
            setSlotPosition(cellFlags[1], baseX + boxWidth + 11, offsetB + ((boxHeight - 15) >> 1));
            return;
          }
        } else {
          setSlotRange(2, cellFlags.length, false);
        }
      }
    } else {
      if (areSlotsLoaded(2, cellFlags.length)) {
        setSlotRange(2, cellFlags.length, false);
      }
    }

    if ((flagBits & 0x400) == 1024) {
      if (!areSlotsLoaded(0, 2)) {
        setSlotRange(0, 2, true);
      }

      if ((stateA == -1 || (stateA & 2) != 2) && loadStage == -1) {
        if (getSprite(cellFlags[0]) == buttons[2] && (getSpriteFlags(cellFlags[0]) == 2
                                                      || getSpriteFlags(cellFlags[0]) == 13)) {
          setSlotActor(buttons[2], 0, 0, 2, 0);
        }
      } else if (getSprite(cellFlags[0]) == buttons[2] && getSpriteFlags(cellFlags[0]) == 0) {
        setSlotActor(buttons[2], 0, stateB == 14 ? 13 : 2, 2, 0);
      }

      boxHeight = boxWidth = 0;
      measureFrame(getSprite(cellFlags[0]), getSpriteFlags(cellFlags[0]), 0);
      boxWidth = cameraPos2[2];
      boxHeight = cameraPos2[3];
      updateSlotPositions();
    } else {
      if (areSlotsLoaded(0, 2)) {
        setSlotRange(0, 2, false);
      }
    }
  }

  private static void clearSelection() {
    loadStage = -1;
    refreshHud();
  }

  private static void updateNavigation () {
    if (isScrolling) return;

    int screenX = baseX2 - cameraX + (viewWidth >> 1) + offsetX;
    int screenY = baseY - originY + (viewHeight >> 1) + offsetY;
    if ((lastPointerY - originY + (viewHeight >> 1) + offsetY + boxHeight) >= 259) {
      dirtyFlags[10] |= 1;
    }
    if (screenY < 259 && (flagBits != 1890 || screenY + boxHeight < 259)) {
      if (flagBits == 1890 && screenY < 227) { // 0x762
        setSlotActor(buttons[2], 0, 0, 2, 0);
        clearSelection();
        setParamA(10, 7, 0x1703);
        dragTarget = -1;
        suspendItem(10, 6);
        setParamA(10, 4, 3);
        setParamA(10, 3, 4);
        updateCursorPos(baseX2, baseY + 32);
        dirtyFlags[10] |= 1;
        return;
      }

      if (flagBits != 2115) {
        if (getSprite(cellFlags[0]) == buttons[2] && getSpriteFlags(cellFlags[0]) == 4) {
          if (getParamA(10, 7) == 0x2E12) return;
          savedSlot = getParamA(10, 7);
          setParamA(10, 7, 0x2E12);
        } else {
          if (getParamA(10, 7) != 0x2E12) return;
          setParamA(10, 7, savedSlot);
        }
        dragTarget = -1;
      }
      return;
    }

    if (flagBits != 1890 && flagBits != 68) {
      updateCursorPos(baseX2, baseY - 32);
      screenX = baseX2 - cameraX + (viewWidth >> 1) + offsetX;
      screenY = baseY - originY + (viewHeight >> 1) + offsetY;
      setMode(1890);
      setParamA(10, 7, -1);
      dragTarget = -1;
      updateFlags(10, 5, 8192, 0);
    }

    if (canGoLeft && screenX >= 15 && screenX <= 56
        && (screenY + boxHeight) >= 264 && (screenY + boxHeight) <= 303
        && loadStage != 6) {
      setSlotActor(buttons[2], 0, 3, 2, 0);
      loadStage = 6;
      setParamA(10, 7, 0x1E12);
      dragTarget = -1;
      resumeItem(10, 6);
      setParamA(10, 4, 9);
    } else if (canGoRight && screenX >= 186 && screenX <= 227
               && (screenY + boxHeight) >= 264 && (screenY + boxHeight) <= 303
               && loadStage != 20) {
      setSlotActor(buttons[2], 0, 3, 2, 0);
      loadStage = 20;
      setParamA(10, 7, 0x1700);
      dragTarget = -1;

      resumeItem(10, 6);
      setParamA(10, 3, 10);
    } else {
      loadStage = -1;
      if (getSprite(cellFlags[0]) == buttons[2]) {
        if (getSpriteFlags(cellFlags[0]) != 5) {
          setParamA(10, 7, -1);
          dragTarget = -1;
          setSlotActor(buttons[2], 0, 1, 2, 0);
        } else {
          setParamA(10, 7, 0x2E12);
          dragTarget = -1;
        }
      } else {
        setParamA(10, 7, -1);
      }
      updateFlags(10, 5, 8192, 0);
      suspendItem(10, 6);
      setParamA(10, 4, 3);
      setParamA(10, 3, 4);
    }
    dirtyFlags[10] |= 2;
  }

  private static void resetSlots2() {
    if (cellFlags[0] != -1) {
      showSlot(cellFlags[0]);
      hideSlot(cellFlags[0]);
      cellFlags[0] = -1;
    }

    if (cellFlags[1] != -1) {
      showSlot(cellFlags[1]);
      hideSlot(cellFlags[1]);
      cellFlags[1] = -1;
    }

    setSlotActor(buttons[2], 0, 0, 2, 0);
    cellFlags[1] = addSpriteBasic((Sprite) null, 0, 0, 0, 0, 0, 0, true);
    setSlotLoop(cellFlags[0], false);
    setSlotLoop(cellFlags[1], false);
    boxHeight = boxWidth = 0;
  }

  private static void initSlots() {
    int maskedActor = 6;
    for (int i = 2; i < cellFlags.length; i++) {
      setSlotActor(buttons[2], i, maskedActor++, 2, 0);
      setSlotLoop(cellFlags[i], false);
    }
  }

  private static boolean areSlotsLoaded(int a, int b) {
    for (int i = a; i < b; i++) {
      if (!isSpriteFlagged(cellFlags[i])) {
        return false;
      }
    }
    return true;
  }

  private static void setSlotRange(int a, int b, boolean loop) {
    for (int i = a; i < b; i++) {
      setSlotLoop(cellFlags[i], loop);
    }
  }

  private static void updateSlotIcon(int slot, Sprite sprite, int icon) {
    int currentIcon = getSpriteFlags(cellFlags[slot]);
    if (currentIcon != icon) {
      int screenX = baseX2 - cameraX + (viewWidth >> 1) + offsetX;
      int screenY = baseY - originY + (viewHeight >> 1) + offsetY;
      initSlot(cellFlags[slot], sprite, 0, screenX, screenY, icon, 0, 1,
               false, false, currentIcon, 2, 260, 0);
    }
  }

  private static void setSlotActor(Sprite sprite, int slot, int actor, int a, int b) {
    if (cellFlags[slot] != -1 && getSprite(cellFlags[slot]) == sprite
        && getSpriteFlags(cellFlags[slot]) == actor) {
      return;
    }
    if (cellFlags[slot] != -1) {
      showSlot(cellFlags[slot]);
      hideSlot(cellFlags[slot]);
      cellFlags[slot] = -1;
    }
    int screenX = baseX2 - cameraX + (viewWidth >> 1) + offsetX;
    int screenY = baseY - originY + (viewHeight >> 1) + offsetY;
    cellFlags[slot] = addSprite(sprite, 0, screenX, screenY, actor, 0, a,
                                false, false, -1, -1, b, 0);
  }

  private static void updateSlotPositions() {
    int maskedX = baseX2 - cameraX + (viewWidth >> 1) + offsetX;
    int maskedMaskedY = baseY - originY + (viewHeight >> 1) + offsetY;
    setSlotPosition(cellFlags[0], maskedX, maskedMaskedY);
    setSlotPosition(cellFlags[1], maskedX, maskedMaskedY);
  }

  private static void computeHitBox(int index) {
    int widthB = activeCells[currentLevel3][index].offsetWidth();
    cameraPos2[0] = activeCells[currentLevel3][index].valueA(2) - widthB;
    cameraPos2[1] = activeCells[currentLevel3][index].valueA(3) - originY + (viewHeight >> 1) + offsetY;
    cameraPos2[2] = activeCells[currentLevel3][index].valueB(3);

    // enforce a minimum box size of 10, keeping it centered
    if (cameraPos2[2] < 10) {
      cameraPos2[0] -= 10 - cameraPos2[2] >> 1;
      cameraPos2[2] = 10;
    }

    cameraPos2[3] = activeCells[currentLevel3][index].valueB(4);
    if (cameraPos2[3] < 10) {
      cameraPos2[1] -= 10 - cameraPos2[3] >> 1;
      cameraPos2[3] = 10;
    }
  }

  private static byte[] copyBytes(byte[] data) {
    for (int i = 0; i < data.length; i++) {
      byte b = data[i];
      data[i] = b;
    }
    return data;
  }

  private static void applyCheatFlags() {
    setLabel(10, copyBytes(new byte[] {}), "All Chapters To State IsActive");
    setLabel(12, copyBytes(new byte[] {}), "All Tools To State IsActive");
    setLabel(15, copyBytes(new byte[] {}), "Fast dialog skip Enable");
    checkCell = false;
    setLabel(11, copyBytes(new byte[] {}), "All Difficulties Are Unlocked");
    setLabel(13, copyBytes(new byte[] {}), "WinMinigame");
    setLabel(6, copyBytes(new byte[] {}), "All Evidences To State IsFound");
    setLabel(7, copyBytes(new byte[] {}), "All Suspects To State IsFound");
    setLabel(8, copyBytes(new byte[] {}), "All Info to State IsFound");
    setLabel(14, copyBytes(new byte[] {}), "ChooseMainObjective");
  }

}
