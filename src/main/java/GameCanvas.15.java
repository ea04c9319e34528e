import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics screenGraphics;
   public static int frameCounter = 0;
   public static boolean running2 = true;
   public static int sceneIndex;
   public static int[] dataOffsets;
   public static byte[] levelData;
   public static int dataPos;
   public static int loadedCount;
   public static int rowCount;
   public static int scrollX;
   public static boolean needsRedraw;
   public static int clipWidth;
   public static int cameraY2;
   public static int tileSize;
   public static int pendingAction = 0;
   public static boolean soundEnabled = false;
   public static Graphics bufferGraphics;
   public static int spawnCount;
   public static int[] tileWidths;
   public static int[] tileHeights;
   public static Sprite[] frames;
   public static short[][][] mapLayers;
   public static int[] columnCounts;
   public static int[] levelHeights;
   public static int[] spriteIds;
   public static int[][] iconTable;
   public static int[] pieceXs;
   public static int scrollY;
   public static Graphics backBuffer;
   public static int cursor;
   public static boolean buttonHeld;
   public static int animPhase2;
   public static boolean dirty2;
   public static boolean isPaused;
   public static int phase;
   public static boolean hasMoreSteps;
   public static int cameraY3;
   public static int cameraTick;
   public static int animIndex;
   public static int bonus;
   public static boolean fastMode;
   public static long lastSwitchMillis;
   public static Sprite activeMenu;
   public static short[] animTable;
   public static short[] itemAttributes;
   public static int[] cacheKeys;
   public static int clipTop;
   public static int layoutCount;
   public static int colWidth;
   public static int clipRight;
   public static int optionIndex;
   public static int bgY;
   public static int alignment;
   public static boolean debugOn;
   public static boolean busy;
   public static short[] eventXs;
   public static short[] eventYs;
   public static int viewWidth;
   public static int viewHeight;
   public static int anchorY;
   public static int anchorX;
   public static int animPhase;
   public static int cursorMaxY;
   public static int pendingSlot;
   public static int actionCount;
   public static boolean hasMusic;
   public static int animTick2;
   public static boolean hasFocus;
   public static int activeSlot;
   public static int lives;
   public static int hitCount;
   public static Sprite[] buttons;
   public static Sprite[] cachedSprites;
   public static short[] flags2;
   public static short[][] layerData;
   public static short bgmTrack;
   public static short bgmAlt;
   public static short backgroundId;
   public static int[] commandList;
   public static int camOffsetY;
   public static int[] dirtyFlags;
   public static int alertTicks;
   public static int loadStage;
   public static int[] columnIndices;
   public static int[] countA;
   public static int[] countB;
   public static byte activeSlot3;
   public static int dragOffset;
   public static int reservedD;
   public static int hoverIndex2;
   public static int[][] tileMap;
   public static int filterType;
   public static int filterParam;
   public static int lastFilterType;
   public static int lastFilterParam;
   public static short[] cellData;
   public static short[] animTable3;
   public static short[][] mapDefs;
   public static Actor[][] cellTable;
   public static Actor[] activeActors;
   public static byte currentLevel3 = 0;
   public static byte[] commandIds;
   public static int[] commandArgs;
   public static byte commandCount;
   public static int commandMode;
   public static boolean[] blinkFlags;
   public static boolean anyFlag;
   /**
    * -1 means no menu id is held.
    */
   public static int currentMenuId = -1;
   /**
    * Until this is true, the update step never places actors.
    */
   public static boolean bossSpawned = false;

   // Scene handler: event 0 enters, 1 leaves, 2 updates, 3 paints, 4 and 5 refresh the scene.
   private static void handleTalkScene(int slot, int event) {
      if (event == 2) {
         pollInput();
         // hasMoreSteps is set on enter and cleared after one placement, so actors are placed at
         // most once per visit, and only once bossSpawned is true.
         if (hasMoreSteps && bossSpawned) {
            placeActors(activeActors[currentLevel3].getValue(10), activeActors[currentLevel3].getValue(11));
            hasMoreSteps = false;
         }
         // The phase machine advances only when no action or slot is pending and nothing is busy.
         // Actors and effects below still update every tick.
         if (actionCount < 0 && pendingSlot < 0 && !busy) {
            // cameraY3 still holds the previous phase here. The timestamp is taken only on a
            // switch into phase 0 or 1, not on every update spent in them.
            if (phase != cameraY3 && (phase == 0 || phase == 1)) {
               lastSwitchMillis = System.currentTimeMillis();
            }
            cameraY3 = phase;
            switch (phase) {
               case 0:
                  showPanel(3, 0);
                  showPanel(commandList[sceneIndex], 1);
                  if (canAcceptInput()) {
                     int target;
                     if (isKeyPressed(4352)) {
                        target = columnIndices[activeSlot3] + 1;
                        moveCursorTo(target, true);
                     } else if (isKeyPressed(1028)) {
                        target = columnIndices[activeSlot3] - 1;
                        moveCursorTo(target, true);
                     }
                     if (isKeyPressed(393248)) {
                        hidePanel(3, 0);
                        hidePanel(3, 1);
                        setActive(bgmTrack, false);
                        setActive(bgmAlt, false);
                        animIndex = columnIndices[activeSlot3];
                        phase = 1;
                        refreshList();
                        resetGrid(tileMap, -1, -1);
                     }
                  }
                  break;
               case 1:
                  {
                     short entryId;
                     Actor entry;
                     // If the entry's value 5 is -1, the choice list is skipped. Phase 2 then runs
                     // with bonus 0, so it reads itemAttributes[0].
                     if ((entry = Actor.lookup(entryId = cellTable[currentLevel3][animTable[animIndex]].getValue(2))).getValue(5) == -1) {
                        hidePanel(3, 0);
                        setActive(bgmTrack, false);
                        setActive(bgmAlt, false);
                        bonus = 0;
                        short messageId;
                        if ((messageId = entry.getValue(0)) > 0) {
                           showMessage(messageId);
                        }
                        phase = 2;
                        resetGrid(tileMap, -1, -1);
                        break;
                     }
                     showPanel(3, 0);
                     showPanel(commandList[sceneIndex], 1);
                     setIcon(11, 4, cellTable[currentLevel3][animTable[animIndex]].getValue(0));
                     setIconState(11, 4, 0);
                     if (currentMenuId != cellTable[currentLevel3][animTable[animIndex]].getValue(0)) {
                        currentMenuId = cellTable[currentLevel3][animTable[animIndex]].getValue(0);
                     }
                     if (canAcceptInput()) {
                        int target;
                        if (isKeyPressed(4352)) {
                           target = columnIndices[activeSlot3] + 1;
                           moveCursorTo(target, true);
                        } else if (isKeyPressed(1028)) {
                           target = columnIndices[activeSlot3] - 1;
                           moveCursorTo(target, true);
                        }
                        if (isKeyPressed(393248)) {
                           hidePanel(3, 0);
                           setActive(bgmTrack, false);
                           setActive(bgmAlt, false);
                           setIcon(11, 4, -1);
                           setIconState(11, 4, 0);
                           if (currentMenuId != -1) {
                              currentMenuId = -1;
                           }
                           // bonus holds the chosen column, and phase 2 resolves it through
                           // itemAttributes[bonus].
                           bonus = columnIndices[activeSlot3];
                           short messageId;
                           if ((messageId = Actor.lookup(itemAttributes[bonus]).getValue(0)) > 0) {
                              showMessage(messageId);
                           }
                           phase = 2;
                           resetGrid(tileMap, -1, -1);
                        }
                     }
                     break;
                  }
               case 2:
                  {
                     Actor choice = Actor.lookup(itemAttributes[bonus]);
                     // only while the speaker's flag bit for this entry is still clear
                     if (Actor.lookup(cellTable[currentLevel3][animTable[animIndex]].getValue(2)).getValue(5) != -1
                           && (cellData[getSpeakerId() * 12 + 7 + animTable[animIndex] / 16] & 1 << animTable[animIndex] % 16) == 0) {
                        recordChoiceResult(choice.getValue(3) == 1);
                     }
                     int nextPhase;
                     // Value 3 equal to 1 marks the right choice and leads to the answer phase.
                     // Any other value shows a reply and returns to phase 0.
                     if (choice.getValue(3) == 1) {
                        short messageId;
                        if ((messageId = choice.getValue(1)) > 0) {
                           showMessage(messageId);
                        }
                        nextPhase = 3;
                     } else {
                        // textId stays 0 for any speaker other than 67, 68 or 69. The offset
                        // frameCounter % 5 is 0 to 4 only while frameCounter is non-negative.
                        int textId = 0;
                        int baseText;
                        // one of five reply lines per speaker
                        switch (getSpeakerId()) {
                           case 67:
                              baseText = 10757;
                              textId = baseText + frameCounter % 5;
                              break;
                           case 68:
                              baseText = 11013;
                              textId = baseText + frameCounter % 5;
                              break;
                           case 69:
                              baseText = 10501;
                              textId = baseText + frameCounter % 5;
                              break;
                           default:
                              break;
                        }
                        showDialog(textId, 16, getSpeakerIndex(), choice.getValue(4));
                        nextPhase = 0;
                     }
                     phase = nextPhase;
                     resetGrid(tileMap, -1, -1);
                     break;
                  }
               case 3:
                  {
                     // A cameraTick of -1 means no answer is held. The result is recorded only
                     // when an answer exists and the entry's flag bit is still clear.
                     boolean answered = matchesAnswer(cameraTick, animTable[animIndex]);
                     if (cameraTick != -1 && (cellData[getSpeakerId() * 12 + 7 + animTable[animIndex] / 16] & 1 << animTable[animIndex] % 16) == 0) {
                        recordAnswerResult(answered);
                     }
                     if (answered) {
                        setFlag(getSpeakerId(), animTable[animIndex], 1);
                        short messageId;
                        // Zero counts as a valid message id here, while the other message ids are
                        // shown only when above zero.
                        if ((messageId = cellTable[currentLevel3][animTable[animIndex]].getValue(4)) >= 0) {
                           showMessage(messageId);
                        }
                        phase = 0;
                        refreshList();
                     } else {
                        int textId = 0;
                        int baseText;
                        switch (getSpeakerId()) {
                           case 67:
                              baseText = 10752;
                              textId = baseText + frameCounter % 5;
                              break;
                           case 68:
                              baseText = 11008;
                              textId = baseText + frameCounter % 5;
                              break;
                           case 69:
                              baseText = 10496;
                              textId = baseText + frameCounter % 5;
                              break;
                           default:
                              break;
                        }
                        showDialog(textId, 16, getSpeakerIndex(), 0);
                        phase = 2;
                     }
                     // cameraTick is cleared whichever branch ran, so each answer is judged once.
                     cameraTick = -1;
                     resetGrid(tileMap, -1, -1);
                     break;
                  }
               case 4:
                  hidePanel(3, 0);
                  setActive(bgmTrack, false);
                  setActive(bgmAlt, false);
                  break;
               default:
                  break;
            }
         }
         updateActors();
         updateEffects();
         return;
      }
      if (event == 3) {
         // Paint picks the column set the next update reads. Slot 3 holds the choice cursor in
         // phases 0 and 1, and slot 0 is used otherwise. Update therefore relies on a paint having
         // run after each phase change.
         activeSlot3 = phase != 0 && phase != 1 ? (byte) 0 : (byte) 3;
         clearScreen();
         short frame = 0;
         if (phase == 1) {
            frame = Actor.lookup(itemAttributes[columnIndices[activeSlot3]]).getValue(4);
         }
         if ((phase == 0 || phase == 1) && commandList[sceneIndex] == 3) {
            // The portrait is bottom-aligned on y 240. Its frame comes from the highlighted item
            // in phase 1 and is 0 in phase 0.
            activeMenu.draw(backBuffer, phase == 1 ? (int) frame : 0, 240 - portraitHeight(getSpeakerIndex()), portraitOffset(getSpeakerIndex()), 0, 0, 0);
         }
         dirtyFlags[3] |= 1;
         drawLayer(commandList[slot], 0, 0);
         drawOverlay();
         // While paused, the pause layer and menu are drawn last and painting stops there.
         if (isPaused) {
            drawLayer(10, 0, 0);
            drawPauseMenu();
            return;
         }
      } else {
         if (event == 0) {
            resetPanel(3);
            clearPanel(3);
            columnIndices[3] = 0;
            countA[3] = 0;
            countB[3] = 0;
            setActive(bgmTrack, false);
            setActive(bgmAlt, false);
            hidePanel(commandList[sceneIndex], 1);
            dataPos = dataOffsets[sceneIndex];
            // The scene's data starts with a 4-byte int, which becomes the active slot. dataPos is
            // left just past it.
            cursor = readInt(levelData, dataPos);
            dataPos += 4;
            activeSlot = cursor;
            queueTransitionCommands(activeSlot, true);
            // animTable3 has 8 shorts per scene. Field 5 >> 8 keeps its high byte with sign, so
            // 0x1234 gives 0x12.
            int base = activeSlot * 8;
            queueCommand(41, animTable3[base + 5] >> 8);
            queueCommand(41, 44);
            loadAssetGroup(6);
            backgroundId = 5380;
            hasMoreSteps = true;
            phase = 0;
            cameraTick = -1;
            animIndex = -1;
            // The menu sprite is loaded once per visit. Leaving sets it back to null.
            if (activeMenu == null) {
               short spriteId;
               activeMenu = loadSprite(spriteId = mapDefs[getSpeakerIndex()][2], 0, true, false);
            }
            animPhase2 &= ~1;
            buttonHeld = true;
            debugOn = true;
            return;
         }
         if (event == 1) {
            cancelCommand(44);
            int step = 0;
            cursor = -1;
            cameraTick = -1;
            animIndex = -1;
            activeMenu = null;
            // The slot is committed only when it matches lives.
            if (lives == activeSlot) {
               commitSlot();
               refreshSlots();
            }
            if (activeActors[currentLevel3].getValue(12) != -1) {
               SoundPlayer.stop(activeActors[currentLevel3].getValue(12));
            }
            dirty2 = true;
            isPaused = true;
            actionCount = -1;
            releaseSlot(13);
            pendingSlot = -1;
            releaseSlot(12);
            if (anyFlag) {
               anyFlag = false;
               for (int i = 0; i < blinkFlags.length; i++) {
                  blinkFlags[i] = false;
               }
            }
            buttonHeld = true;
            debugOn = false;
            setTransition(1);
            hasMoreSteps = false;
            return;
         }
         if (event == 5) {
            // cursorMaxY is set to -1 first so that, if buildMapLayers leaves it unset, it falls
            // back to anchorY.
            animPhase = 0;
            cursorMaxY = -1;
            setViewRect(0, 43, 240, 216);
            if (frames[currentLevel3] != null && mapLayers[currentLevel3] != null) {
               // Here anchorY is the column count times the tile width, so 30 columns of 16 give
               // 480.
               anchorY = columnCounts[currentLevel3] * tileWidths[currentLevel3];
               anchorX = levelHeights[currentLevel3] * tileHeights[currentLevel3];
               buildMapLayers();
            } else {
               anchorY = viewWidth;
               anchorX = viewHeight;
            }
            if (cursorMaxY == -1) {
               animPhase = 0;
               cursorMaxY = anchorY;
            }
            dirty2 = true;
            isPaused = true;
            setActive(bgmTrack, false);
            setActive(bgmAlt, false);
            hidePanel(commandList[sceneIndex], 1);
            // buttonHeld is set on enter and on leave, so the camera is recentred only on the
            // first refresh after either.
            if (buttonHeld) {
               buttonHeld = false;
               setCameraTarget(activeActors[currentLevel3].getValue(4), activeActors[currentLevel3].getValue(5));
               centerCamera();
            }
            showActorSprite(activeActors[currentLevel3].getValue(7), 4);
            hidePanel(11, 13);
            hidePanel(11, 14);
            showSlot(activeSlot);
            updateHud();
            placeActors(activeActors[currentLevel3].getValue(10), activeActors[currentLevel3].getValue(11));
            placeSprite(5380, 5, activeActors[currentLevel3].getValue(8), activeActors[currentLevel3].getValue(9));
            scrollTo(0, 0);
            if (phase == 0 || phase == 4) {
               refreshList();
            }
            hoverIndex2 = -1;
            // The previous filter is saved before filter 4 with parameter 0 is forced.
            lastFilterType = filterType;
            filterType = 4;
            lastFilterParam = filterParam;
            filterParam = 0;
            // soundEnabled is cleared after starting the track, so later refreshes do not restart
            // it.
            if (soundEnabled && activeActors[currentLevel3].getValue(12) != -1) {
               SoundPlayer.stopAll();
               SoundPlayer.play(activeActors[currentLevel3].getValue(12), -1);
               soundEnabled = false;
               return;
            }
         } else if (event == 4) {
            setActive(bgmTrack, false);
            setActive(bgmAlt, false);
            hidePanel(commandList[sceneIndex], 1);
         }
      }
   }

   // Appends a command and its argument to the pending command queue.
   private static void queueCommand(int commandId, int argument) {
      // There is no capacity check. Writing past commandIds or commandArgs throws. commandCount is
      // a byte, so it wraps to negative after 127.
      commandIds[commandCount] = (byte) commandId;
      commandArgs[commandCount] = argument;
      commandCount++;
   }

   // Removes the first queued command with the given id, shifting the rest down.
   private static void removeCommand(int commandId) {
      // Only the first match is removed. If the id is absent, nothing changes. The old last entry
      // stays past commandCount.
      for (int i = 0; i < commandCount; i++) {
         if (commandIds[i] == commandId) {
            for (int j = i + 1; j < commandCount; j++) {
               commandIds[j - 1] = commandIds[j];
               commandArgs[j - 1] = commandArgs[j];
            }
            commandCount--;
            return;
         }
      }
   }

   private static void queueOverlayCommands() {
      queueCommand(22, -1);
      queueCommand(50, -1);
      queueCommand(37, -1);
      queueCommand(38, -1);
      queueCommand(34, -1);
      queueCommand(49, -1);
   }

   private static void queueIntroCommands() {
      queueCommand(7, -1);
      queueCommand(40, 1);
      queueCommand(40, 2);
      queueCommand(40, 3);
      queueCommand(40, 4);
      queueCommand(2, 10);
      queueCommand(3, -1);
      queueCommand(0, -1);
      queueCommand(8, -1);
      queueOverlayCommands();
      queueCommand(47, -1);
      queueCommand(13, -1);
      queueCommand(14, -1);
      queueCommand(12, -1);
      // Entry 49 is read as a short array, and each id becomes one command 5 in array order.
      byte[] data = readEntry(49);
      DataInputStream stream;
      short[] ids = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
      // index in the high half, id in the low half
      for (int i = 0; i < ids.length; i++) {
         // The mask keeps a negative id from sign-extending into the index half. Index 2 with id
         // 0x0105 queues 0x00020105.
         queueCommand(5, i << 16 | ids[i] & 0xffff);
      }
      queueCommand(46, 10);
      queueCommand(4, -1);
      queueCommand(1, -1);
      queueCommand(48, -1);
      queueCommand(6, -1);
      queueCommand(44, -1);
      commandMode = 0;
   }

   // Gives a slot a single frame; entry 16 of the row holds the frame count.
   private static void setSingleFrame(int slot, int spriteId, int frame) {
      // Each iconTable row has 17 ints: frames in 0 to 15 and the frame count in 16.
      spriteIds[slot] = spriteId;
      iconTable[slot][0] = frame;
      for (int i = 1; i < 16; i++) {
         iconTable[slot][i] = -1;
      }
      iconTable[slot][16] = 1;
   }

   // Gives a slot count consecutive frames starting at firstFrame.
   private static void setFrameRange(int slot, int spriteId, int firstFrame, int count) {
      spriteIds[slot] = spriteId;
      for (int i = 0; i < 16; i++) {
         // Frames past 16 are dropped, but the count is stored as given. For example, (76, 8)
         // fills frames 76 to 83 with count 8.
         iconTable[slot][i] = i < count ? firstFrame + i : -1;
      }
      iconTable[slot][16] = count;
   }

   private static int findSlotWithFrame(int frame) {
      // Only 8 slots are searched. Passing -1 finds the first slot with an unused entry.
      for (int slot = 0; slot < 8; slot++) {
         for (int i = 0; i < 16; i++) {
            if (iconTable[slot][i] == frame) {
               return slot;
            }
         }
      }
      return -1;
   }

   private static int getFrameCount(int slot) {
      return iconTable[slot][16];
   }

   private static void queueSceneFiveCommands() {
      queueCommand(9, 393314);
      queueCommand(9, 327775);
      // The tables are created once, on first use, with 8 slots of 17.
      if (iconTable == null) {
         iconTable = new int[8][17];
         spriteIds = new int[8];
      }
      setFrameRange(0, 71, 76, 8);
      setFrameRange(1, 72, 84, 3);
      setFrameRange(2, 73, 87, 3);
      setFrameRange(3, 74, 90, 4);
      setFrameRange(4, 75, 94, 1);
      setSingleFrame(5, 175, 187);
      setSingleFrame(6, 169, 180);
      queueCommand(21, 0);
      queueCommand(21, 1);
      queueCommand(21, 2);
      queueCommand(21, 3);
      queueCommand(21, 4);
      queueCommand(21, 5);
      // Each group is selected with 32 and filled by commands 24 to 31 with one value, then closed
      // with 20.
      queueCommand(32, 2);
      short first = animTable3[67];
      queueCommand(24, first);
      queueCommand(25, first);
      queueCommand(26, first);
      queueCommand(27, first);
      queueCommand(28, first);
      queueCommand(29, first);
      queueCommand(30, first);
      queueCommand(31, first);
      queueCommand(20, -1);
      queueCommand(32, 1);
      short second = animTable3[59];
      queueCommand(24, second);
      queueCommand(25, second);
      queueCommand(26, second);
      queueCommand(27, second);
      queueCommand(28, second);
      queueCommand(29, second);
      queueCommand(30, second);
      queueCommand(31, second);
      queueCommand(20, -1);
   }

   private static void queueSceneSixCommands() {
      if (iconTable == null) {
         iconTable = new int[8][17];
         spriteIds = new int[8];
      }
      setSingleFrame(0, 175, 187);
      setSingleFrame(1, 171, 183);
      queueCommand(21, 0);
      queueCommand(21, 1);
      // Groups are queued from 3 down to 1. Group i + 1 takes field 3 of scene row 15 + i, so i =
      // 2 reads animTable3[139].
      for (int i = 2; i >= 0; i--) {
         queueCommand(32, i + 1);
         short value = animTable3[(15 + i) * 8 + 3];
         queueCommand(24, value);
         queueCommand(25, value);
         queueCommand(26, value);
         queueCommand(27, value);
         queueCommand(28, value);
         queueCommand(29, value);
         queueCommand(30, value);
         queueCommand(31, value);
         queueCommand(20, -1);
      }
   }

   private static void queueSceneCommands(int sceneId, boolean extraStep) {
      int base = sceneId * 8;
      short first = animTable3[base + 3];
      short second = animTable3[base + 4];
      if (hitCount > -1) {
         queueCommand(39, -1);
      }
      queueCommand(50, -1);
      queueCommand(2, 20);
      if (sceneId == 5) {
         queueSceneFiveCommands();
      }
      if (sceneId == 6) {
         queueSceneSixCommands();
      }
      // Group 0 for the scene itself comes after any scene 5 or 6 groups.
      queueCommand(32, 0);
      queueCommand(24, first);
      queueCommand(25, first);
      queueCommand(26, first);
      queueCommand(27, first);
      queueCommand(28, first);
      queueCommand(29, first);
      queueCommand(30, first);
      queueCommand(31, first);
      queueCommand(20, -1);
      queueCommand(35, second);
      queueCommand(46, 20);
      queueCommand(42, animTable3[base + 5] >> 8);
      queueCommand(19, -1);
      if (extraStep) {
         queueCommand(16, -1);
      }
      queueCommand(17, -1);
      queueCommand(51, -1);
      queueCommand(18, -1);
      queueCommand(52, -1);
      queueCommand(10, -1);
      commandMode = 1;
   }

   private static void queueTransitionCommands(int sceneId, boolean extraStep) {
      int base = sceneId * 8;
      short value = animTable3[base + 4];
      queueCommand(39, -1);
      int command;
      int group;
      // Scenes 15 to 17 map to groups 1 to 3, matching the rows read for scene 6. Scene 8 maps to
      // group 2, and every other scene to group 1.
      if (sceneId >= 15 && sceneId <= 17) {
         command = 32;
         group = sceneId - 15 + 1;
      } else {
         command = 32;
         group = sceneId == 8 ? 2 : 1;
      }
      queueCommand(command, group);
      queueCommand(35, value);
      queueCommand(46, 20);
      queueCommand(42, animTable3[base + 5] >> 8);
      // Here 20 closes the sequence after 42, and no commands 24 to 31 are queued.
      queueCommand(20, -1);
      if (extraStep) {
         queueCommand(16, -1);
      }
      queueCommand(17, -1);
      queueCommand(51, -1);
      queueCommand(18, -1);
      queueCommand(52, -1);
      queueCommand(10, -1);
      commandMode = 4;
   }

   private static void queueSimpleTransitionCommands(int sceneId, boolean extraStep) {
      int base = sceneId * 8;
      short value = animTable3[base + 4];
      queueCommand(39, -1);
      // This always uses group 0 and queues no closing 20.
      queueCommand(32, 0);
      queueCommand(35, value);
      queueCommand(46, 20);
      queueCommand(42, animTable3[base + 5] >> 8);
      if (extraStep) {
         queueCommand(16, -1);
      }
      queueCommand(17, -1);
      queueCommand(51, -1);
      queueCommand(18, -1);
      queueCommand(52, -1);
      queueCommand(10, -1);
      commandMode = 4;
   }

   private static void releaseCachedSprite(int index) {
      if (cachedSprites[index] != null) {
         cachedSprites[index].release();
      }
      // The slot is nulled even when already empty, so a second call does nothing.
      cachedSprites[index] = null;
   }
}
