import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Graphics canvasGraphics;
	public static boolean running = true;
	public static int delta = 0;
	public static boolean running2 = true;
	public static int sceneIndex;
	public static int[] sceneValues;
	public static int[] dataOffsets;
	public static byte[] levelData;
	public static int dataPos;
	public static int[] scheduleValues;
	public static Sprite[] menuSprites = new Sprite[2];
	public static int screenMode;
	public static int timerValue;
	public static int loopCounter;
	public static boolean paused;
	public static int keyCode;
	public static int keyState;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int scrollOffset;
	public static int[] rowValues;
	public static int tileX;
	public static int tileY;
	public static Graphics panelGraphics;
	public static int cursor;
	public static boolean actionPending;
	public static boolean overlayActive;
	public static int listMode;
	public static int cursorRow;
	public static int selectedItem;
	public static int listCursor;
	public static int cursorColumn;
	public static boolean timerActive;
	public static long lastSwitchMillis;
	public static Sprite overlaySprite;
	public static Sprite cursorSprite;
	public static short[] listEntries;
	public static short[] itemAttributes;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int chunkIndex;
	public static int messageId;
	public static int messageCount;
	public static int menuPage;
	public static boolean selectionMode;
	public static boolean noticePending;
	public static boolean busy;
	public static short[] tileBuffer;
	public static short[] backBuffer;
	public static boolean blinkOn;
	public static int hudX;
	public static int hudY;
	public static int inputX;
	public static int inputY;
	public static int fireCount;
	public static int chunkCount;
	public static boolean rowsDirty;
	public static int[] bounds;
	public static int dirtyFlags;
	public static int event;
	public static Sprite[] sprites;
	public static Sprite splashSprite;
	public static int pageIndex;
	public static boolean pendingTransition;
	public static short[] linkTable;
	public static short[][] cellTable;
	public static byte typeFlag;
	public static short leftSpriteId;
	public static short rightSpriteId;
	public static short[][] panelStates;
	public static int[] panelIds;
	public static int listCount;
	public static int[] panelFlags;
	public static int stepCount;
	public static int resultCode;
	public static int startupCount;
	public static short[][] ruleTable;
	public static int[] maxCounts;
	public static int[] laneCursor;
	public static int[] laneScroll;
	public static int[] laneStart;
	public static byte activeSlot3;
	public static int chunkTableSize;
	public static int[][] tileMap;
	public static int itemCount;
	public static int[] itemIds;
	public static int selectedSlot;
	public static int panelType;
	public static int actionType;
	public static int panelKind;
	public static boolean allLocked;
	public static boolean actionConfirmed;
	public static boolean submenuOpen;
	public static Sprite previewSprite;
	public static short FrameID;
	public static int selectedItemId;
	public static int pendingHint;
	public static short[] itemData;
	public static short[][] itemDefs;
	public static Actor[][] actorTable;
	public static byte actorSet = 0;
	public static byte state;
	public static short[][] rowBounds;
	public static int spriteCount;
	public static short[] spriteOrder = new short[64];
	public static Sprite[] spriteSlots = new Sprite[64];
	public static boolean eventsEnabled = false;

	private static void drawSelectedItem(int paramInt1, int paramInt2)
	{
		previewSprite = null;
		FrameID = 0;
		selectedSlot = -1;
		clearLane(0);
		laneCursor[0] = 0;
		laneScroll[0] = 0;
		laneStart[0] = 0;

		activeSlot3 = 0;
		clearLane(2);
		laneCursor[2] = 0;
		laneScroll[2] = 0;
		laneStart[2] = 0;

		drawFrame(panelIds[paramInt2], getRowHeight(panelType), 2, 65535);

		if (itemCount > 0)
		{
			selectedSlot = wrapIndex(paramInt1, 0, itemCount - 1);
			loadBounds(panelIds[paramInt2], getBorderWidth(panelType));

			if (itemCount > 1)
			{
				// Vertical centring of a 15-high block: with bounds[3] = 45 it starts 15 below the
				// top. This is done only when there is more than one item.
				moveBlock(bounds[0] + 9, bounds[1] + (bounds[3] - 15) / 2, bounds[0] + bounds[2] - 9, bounds[1] + (bounds[3] - 15) / 2, 2);
			}

			int k = itemIds[selectedSlot];
			int m = k * 12;
			// The high byte of record word 1 indexes itemDefs.
			int n = itemData[(m + 1)] >> 8;
			int panel = panelIds[paramInt2];

			switch (panelType)
			{
				case 0:
				{
					setText(panel, 5, itemDefs[n][1]);
					break;
				}
				case 1:
				{
					moveBlock2(itemDefs[n][3], 72, 0);
					moveBlock2(itemDefs[n][5], 72, 0);
					moveBlock2(itemDefs[n][7], 72, 0);
					// Item 67 maps to sprite 128, item 69 to sprite 130.
					previewSprite = createSprite(128 + (k - 67), 0, false, false);
					FrameID = 4;
					setText(panel, 8, itemDefs[n][1]);
					break;
				}
				case 2:
				{
					selectedItemId = itemIds[selectedSlot];
					short s = itemDefs[n][11];

					if (s != -1)
					{
						previewSprite = createSprite(131, 0, false, false);
						FrameID = s;
					}
					setText(panel, 8, itemDefs[n][1]);
					setText(panel, 3, selectedSlot + 1);
					setText(panel, 5, itemCount);
					break;
				}
				default:
					break;
			}

			loadLevelRegion(n, paramInt2);

			if (actionType != -1)
			{
				switch (actionType)
				{
					case 0:
						setPanelState(6);
						setText(10, 7, 5394);
						pendingHint = -1;
						break;
					case 1:
						// State 6 only when at least one cell matches, otherwise 5.
						setPanelState(countMatchingCells(itemDefs[itemData[(itemIds[selectedSlot] * 12 + 1)] >> 8][13]) > 0 ? 6 : 5);
						setText(10, 7, 5393);
						pendingHint = -1;
						break;
					case 2:
						setPanelState(6);
						setText(10, 7, 5396);
						pendingHint = -1;
						break;
					case 3:
						setPanelState(6);
						setText(10, 7, 5395);
						pendingHint = -1;
						break;
					default:
						break;
				}

			}
			panelFlags[panelIds[paramInt2]] |= 1;
			dirtyFlags |= 15;
		}
	}
	private static int getBorderWidth(int paramInt)
	{
		return 2;
	}
	private static int getRowHeight(int paramInt)
	{
		// Type 0 uses a row height of 6, every other type 9.
		return paramInt == 0 ? 6 : 9;
	}
	private static void layoutPanel(int paramInt1, int paramInt2)
	{
		int k = panelIds[paramInt2];
		switch (paramInt1)
		{
			case 1:
				suspendItem(k, 3);
				suspendItem(k, 4);
				suspendItem(k, 5);
				setText(k, 11, 2712);
				setBounds(k, 11, 6, 160, 68, 80);
				setBounds(k, 9, 79, 165, 147, 66);
				break;
			case 2:
				resumeItem(k, 3);
				resumeItem(k, 4);
				resumeItem(k, 5);
				setBounds(k, 11, 6, 164, 43, 43);
				setBounds(k, 9, 54, 165, 172, 66);
				break;
			case 0:
			default:
				break;
		}
	}
	private static void drawCursorSprite(int paramInt)
	{
		if ((previewSprite != null) && (selectedSlot != -1))
		{
			loadBounds(panelIds[paramInt], 11);
			int n = bounds[0] + 0;
			int i1 = bounds[1] + 0;
			int i2 = bounds[2] - 0;
			int i3 = bounds[3] - 0;

			panelGraphics.setClip(0 + n, 0 + i1, i2, i3);
			if (panelType != 1)
			{
				projectPoint(previewSprite, -1, FrameID);
				// centre the sprite inside the original bounds
				n += (i2 - bounds[2]) / 2;
				i1 += (i3 - bounds[3]) / 2;
			}
			previewSprite.paint(panelGraphics, FrameID, n, i1, 0, 0, 0);
		}
	}
	private static void handleKey(int paramInt1, int paramInt2)
	{
		if (paramInt2 == 2) {
			if (panelType != 3) {
				if (hasStateFlag(8256)) {
					drawSelectedItem(selectedSlot + 1, paramInt1);
				} else if (hasStateFlag(2064)) {
					drawSelectedItem(selectedSlot - 1, paramInt1);
				} else if (hasStateFlag(4352)) {
					seekCell(laneCursor[activeSlot3] + 1, false);
					dirtyFlags |= 15;
				} else if (hasStateFlag(1028)) {
					seekCell(laneCursor[activeSlot3] - 1, false);
					dirtyFlags |= 15;
				} else if ((hasStateFlag(81920) && maxCounts[2] > 0) || itemCount <= 0) {
					popState();
				} else if ((hasStateFlag(65536)) && maxCounts[2] == 0) {
					popState();
				} else if (!selectionMode) {
					if (actionType != -1) {
						// A confirmation only sets actionConfirmed; the pop and submenu happen on
						// the next key event handled here.
						if (actionConfirmed) {
							actionConfirmed = false;
							popState();
							switch (actionType) {
								case 1:
								case 2:
									openSubmenu(2, 7);
									break;
								case 3:
									openSubmenu(2, 8);
									break;
								default:
									break;
							}
						}
						if (hasStateFlag(393248)) {
							int m = itemIds[selectedSlot] * 12;
							// Same test as the panel state chosen in drawSelectedItem, so an
							// action with no matching cells shows a message instead of running.
							if (actionType == 1 && countMatchingCells(itemDefs[itemData[m + 1] >> 8][13]) <= 0) {
								showMessage(2410, 0, 3, 0);
							} else {
								short s = itemDefs[itemData[m + 1] >> 8][3];
								if (s != -1) {
									runScript(s);
								}
								actionConfirmed = true;
							}
						}
					}
				} else if (hasStateFlag(262176)) {
					selectedItem = itemIds[selectedSlot];
					popState();
				}
			} else if (hasStateFlag(8256) && !allLocked)
			{
				int i = laneCursor[activeSlot3];
				int k;
				// skip cells marked 16 while moving forward
				do
				{
					k = laneCursor[activeSlot3];
					seekCell(laneCursor[activeSlot3] + 1, true);
				} while ((laneCursor[activeSlot3] < maxCounts[activeSlot3]) && (k != laneCursor[activeSlot3]) && (ruleTable[activeSlot3][laneCursor[activeSlot3]] == 16));
				// If the walk ran off the end or stalled, the cursor goes back to where it
				// started, so a lane with only 16-cells ahead does not move; only a real move
				// marks the panel dirty.
				if ((laneCursor[activeSlot3] >= maxCounts[activeSlot3]) || (k == laneCursor[activeSlot3])) {laneCursor[activeSlot3] = i;} else {dirtyFlags |= 15;}
			}
			else if (hasStateFlag(2064) && !allLocked)
			{
				int i = laneCursor[activeSlot3];
				int k;
				// skip cells marked 16 while moving back
				do
				{
					k = laneCursor[activeSlot3];
					seekCell(laneCursor[activeSlot3] - 1, true);
				} while ((laneCursor[activeSlot3] >= 0) && (k != laneCursor[activeSlot3]) && (ruleTable[activeSlot3][laneCursor[activeSlot3]] == 16));
				// Same restore rule as the forward walk: running past 0 or not moving keeps the
				// original cell.
				if ((laneCursor[activeSlot3] < 0) || (k == laneCursor[activeSlot3])) {laneCursor[activeSlot3] = i;} else {dirtyFlags |= 15;}
			}
			else if (hasStateFlag(393248) && !allLocked)
			{
				int row;
				if ((row = getSelectedRow(14)) != -1) {
					// & binds tighter than |, so this is 0xe0000 | (row*4): the high half selects
					// table 14 and the low half is the row's offset. For row 1, key is 0xe0004 and
					// the action reads rowBounds[14][6] and [14][7].
					int key = 0xe0000 | row * 4 & 0xffff;
					applyRowAction(rowBounds[(key & ~0xffff) >> 16][(key & 0xffff) + 2], rowBounds[(key & ~0xffff) >> 16][(key & 0xffff) + 3]);
				}
			}
			else if (hasStateFlag(81920))
			{
				popState();
			}
			updateCursor();
			updateMenu();
		} else if (paramInt2 == 0) {
			resetInput();
			// The scene header is three 4-byte ints and one byte, 13 bytes read in this order; the
			// reads must match the stored layout.
			dataPos = dataOffsets[sceneIndex];
			panelType = readInt(levelData, dataPos);
			dataPos += 4;
			panelKind = readInt(levelData, dataPos);
			dataPos += 4;
			actionType = readInt(levelData, dataPos);
			dataPos += 4;
			byte flag = (byte) readByte(levelData, dataPos);
			dataPos += 1;

			allLocked = false;
			if (panelType != 3) {
				setMode(panelType == 0 ? 0 : 1);
				layoutPanel(panelType, paramInt1);
			} else {
				submenuOpen = true;
				if (canSchedule()) {
					queueSceneLoad(8, 0);
				}
				setMode(2);
				int n = countByType(0, 0, -1);
				if (n > 0) {
					collectIndicesByType(0, 0, -1);
					int k = itemData[(itemIds[0] * 12 + 1)] >> 8;
					int i1 = countFlaggedTiles(k);
					if (i1 > 0) {
						rowBounds[14][0] = 4;
					} else {
						rowBounds[14][0] = 16;
					}
				}else {
					rowBounds[14][0] = 16;
				}
				if (countByType(1, 0, -1) > 0) {
					rowBounds[14][4] = 4;
				} else {
					rowBounds[14][4] = 16;
				}
				if (countByType(2, 0, -1) > 0) {
					rowBounds[14][8] = 4;
				} else {
					rowBounds[14][8] = 16;
				}

				// With all three rows marked 16, the move and confirm branches above are skipped
				// and only the 81920 check can act.
				allLocked = (rowBounds[14][0] == 16) && (rowBounds[14][4] == 16) && (rowBounds[14][8] == 16);
			}
			selectedSlot = 0;
			actionConfirmed = false;
			if ((flag == 0 || actionType == -1) && panelType != 3) {
				panelStates[panelIds[paramInt1]][1] = 0;
			}
		} else if (paramInt2 == 1) {
			// panelType is checked here before it is forced to 3 further down.
			if (panelType == 3) {
				submenuOpen = false;
				if (eventsEnabled) {
					queueEvent(17);
				}
				clearLane(2);
				laneCursor[2] = 0;
				laneScroll[2] = 0;
				laneStart[2] = 0;
			}
			itemCount = 0;
			itemIds = null;
			previewSprite = null;
			overlayActive = true;
			if (panelType != 3) {
				dirtyFlags |= 15;
				panelType = 3;
			}
			panelStates[panelIds[paramInt1]][1] = 5;
		} else if (paramInt2 == 5) {
			overlayActive = false;
			if (panelType != 3) {
				overlayActive = true;
				hidePanelB();
				hidePanelC();
				dirtyFlags |= 15;

				collectIndicesByType(panelType, panelKind, actionType);

				loadBounds(panelIds[paramInt1], 2);
				if (itemCount > 1) {
					moveBlock(bounds[0] + 9, bounds[1] + (bounds[3] - 15) / 2, bounds[0] + bounds[2] - 9, bounds[1] + (bounds[3] - 15) / 2, 2);
				}
				if (!running) {
					drawSelectedItem(selectedSlot, paramInt1);
				}
			} else {
				overlayActive = true;
				hidePanelB();
				hidePanelC();
				setText(10, 7, 5898);
				pendingHint = -1;
				activeSlot3 = 2;
				queueTimedCommand(14, 2565, 2);
			}
			refreshLayers();
			if ((noticePending) && (!submenuOpen)) {
				overlayActive = true;
				setText(10, 7, 5894);
				pendingHint = -1;
			}
		} else if ((paramInt2 == 3) &&
				((dirtyFlags & 0xF) == 15)) {
			resetLayout(paramInt1);

			if ((panelType == 3) || (actionType != -1) || (panelKind == 32))
			{
				applyEvent(paramInt1, 15);
			}
			activeSlot3 = ((byte)(panelType == 3 ? 2 : 0));
			handleFireReleased();
			if (overlayActive) {
				applyClip(10, 0, 0);
				drawParticles();
			}
			applyClip(panelIds[paramInt1], 0, 0);
			if (panelType != 3) {
				drawCursorSprite(paramInt1);
			}
		}
	}

	private static void onTick(int paramInt)
	{
		if (paramInt == 2) {
			if (event < 0) {
				event = 0;
			}
			event += delta;
			if (pageIndex == 0) {
				// Any value other than 0 or 1 is pinned to -100, so after two ticks state becomes
				// -99 and stays negative. state < 0 then means the warm-up ticks are done.
				if ((state != 1) && (state != 0)) {
					state = -100;
				}
				state += 1;
				if (!pendingTransition) {
					pendingTransition = needsRedraw(4);
				}
				// Three conditions: at least 3000 of accumulated delta, a redraw request, and the
				// warm-up ticks finished.
				if ((event >= 3000) && (pendingTransition) && (state < 0)) {

					// The old splash is hidden and its reference dropped before System.gc(), so
					// both images are not held at once.
					markHidden(splashSprite, 0);
					splashSprite = null;
					System.gc();
					splashSprite = createSprite(48, 0, true, false);
					projectPoint(splashSprite, 0, 0);
					// Centres on the 240x320 screen: a 100-wide sprite gets x = 70.
					addSpriteFull(splashSprite, 0, 120 - (bounds[2] >> 1), 160 - (bounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);

					state = 0;
					event = 0;
					pageIndex = 1;
					pendingTransition = false;
					return;
				}
			}
			else if (pageIndex == 1)
			{
				// One loading step per tick in this order; after step 2 the default pins state
				// negative, which allows the page switch.
				switch (state)
				{
					case 0:
						loadMenuSprites();
						break;
					case 1:
						loadChunkTable();
						break;
					case 2:
						loadChunks(2, 21);
						break;
					default:
						state = -100;
				}

				state += 1;
				if (!pendingTransition) {
					pendingTransition = needsRedraw(4);
				}
				if ((event >= 3000) && (pendingTransition) && (state < 0))
				{
					markHidden(splashSprite, 0);
					splashSprite = null;
					System.gc();

					state = 0;
					event = 0;
					pageIndex = 2;
					pendingTransition = false;
					return;
				}
			}
			else if (pageIndex == 2) {
				if (event >= 3000) {
					spriteSlots[0] = null;
					spriteSlots[1] = null;
					System.gc();
					queueStartupCommands();
					switchState(6);
					return;
				}
			}
		} else if (paramInt == 3) {
			int j = 0;
			if (pageIndex == 1) {
				j = -2;
			} else if (pageIndex == 2) {
				j = 0;
			}

			// setColor uses the low 24 bits, so -2 gives RGB 0xFFFFFE.
			canvasGraphics.setColor(j);
			canvasGraphics.setClip(0, 0, 240, 320);
			canvasGraphics.fillRect(0, 0, 240, 320);
			if (pageIndex == 2) {
				drawImage(5398, 0, 0, 240, 320, 2624);
			}
		} else if (paramInt == 0) {
			spriteCount = 0;
			short m = 0;
			// Resets the draw order to the identity 0..63 and empties every slot.
			while (m < 64) {
				spriteOrder[m] = m;
				spriteSlots[m] = null;
				m++;
			}

			loadChunk(8);

			splashSprite = createSprite(47, 0, true, false);
			projectPoint(splashSprite, 0, 0);
			addSpriteFull(splashSprite, 0, 120 - (bounds[2] >> 1), 160 - (bounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);
			state = 0;
			event = 0;
			pageIndex = 0;
			pendingTransition = false;
		} else {
			if (paramInt == 1) {
				unloadChunk(8);
				menuSprites[1] = null;
				System.gc();
				return;
			}
			if ((paramInt == 5) &&
					(splashSprite != null)) {
				turnSprite(findSprite(splashSprite, 0), true);
			}
		}
	}

	private static void toggleFlag(int paramInt1, int paramInt2, int paramInt3)
	{
		int eventId = -1;
		boolean bool = false;
		// bit paramInt2 of the item's flag words starting at offset 2
		if (paramInt3 == 1) {
			// The item record is 12 shorts; bit b sits in word 2 + b/16 with mask 1 << (b%16). For
			// item 3 and bit 20 that is itemData[39], mask 0x10. Bits 0-79 stay within words 2-6.
			bool = (itemData[(paramInt1 * 12 + 2 + paramInt2 / 16)] & 1 << paramInt2 % 16) != 0;
			itemData[(paramInt1 * 12 + 2 + paramInt2 / 16)] |= (short)(1 << paramInt2 % 16);
			if (bool) {
				eventId = encodeCellEvent(5, paramInt3, paramInt1 << 8 | paramInt2);
			}
		} else {
			bool = (itemData[(paramInt1 * 12 + 2 + paramInt2 / 16)] & 1 << paramInt2 % 16) == 0;
			// XOR with 0xFFFFFFFF inverts the mask, so only bit b is cleared; the cast keeps the
			// low 16 bits.
			itemData[(paramInt1 * 12 + 2 + paramInt2 / 16)] = (short)(itemData[(paramInt1 * 12 + 2 + paramInt2 / 16)] & (1 << paramInt2 % 16 ^ 0xFFFFFFFF));
			if (bool) {
				eventId = encodeCellEvent(5, paramInt3, paramInt1 << 8 | paramInt2);
			}
		}
		refreshTileMap(tileMap, eventId, -1);
		if ((listMode == 0) || (listMode == 4)) {
			rebuildList();
		}
		if (!hasActiveScript()) {
			saveSection(8);
		}
	}
	private static void setFlagBit(int paramInt1, int paramInt2, int paramInt3)
	{
		// bit paramInt2 of the item's flag words starting at offset 7
		if (paramInt3 == 1) {
			// Second flag block, words 7-11 of the same 12-short record; bits 0-79 fit without
			// reaching the next record.
			itemData[(paramInt1 * 12 + 7 + paramInt2 / 16)] |= (short)(1 << paramInt2 % 16);
		} else {
			itemData[(paramInt1 * 12 + 7 + paramInt2 / 16)] = (short)(itemData[(paramInt1 * 12 + 7 + paramInt2 / 16)] & (1 << paramInt2 % 16 ^ 0xFFFFFFFF));
		}
		refreshTileMap(tileMap, -1, -1);

		if ((listMode == 0) || (listMode == 4)) {
			rebuildList();
		}
		if (!hasActiveScript()) {
			saveSection(8);
		}
	}

	/**
	 * Equals cursor + 52; cursor 15 gives item record 67.
	 */
	private static int getCursorX() { return cursor - 15 + 67; }

	private static int getCursorY() { return cursor - 15 + 4; }

	private static boolean hasLink(int paramInt1, int paramInt2) {
		short s1;
		// A first link of -1 means an empty chain, which counts as a match.
		if ((s1 = actorTable[actorSet][paramInt2].attribute(1)) == -1) {
			return true;
		}
		while (s1 != -1) {
			if (paramInt1 == Actor.byIndex(s1).attribute(0)) {
				return true;
			}
			s1 = Actor.byIndex(s1).attribute(1);
		}

		return false;
	}

	private static void rebuildList()
	{
		clearLane(3);
		laneCursor[3] = 0;
		laneScroll[3] = 0;
		laneStart[3] = 0;
		int i = 0;

		if (listMode == 1)
		{
			// follow the chain of linked actors
			short s1;
			// Linked mode fills itemAttributes by following attribute(5) until -1, then returns so
			// the flag scan below does not run.
			Actor localActor = Actor.byIndex(s1 = actorTable[actorSet][listEntries[listCursor]].attribute(2));
			moveBlock2(localActor.attribute(2), 2568, 3);

			itemAttributes[(i++)] = s1;
			for (;;)
			{
				if (localActor.attribute(5) == -1) {
					return;
				}
				localActor = Actor.byIndex(s1 = localActor.attribute(5));
				moveBlock2(localActor.attribute(2), 2568, 3);

				itemAttributes[(i++)] = s1;
			}
		}

		// Walking from the highest index down leaves listEntries in descending actor order. Only
		// actors whose offset-2 flag bit is set and whose attribute(2) is non-zero are listed.
		for (int j = actorTable[actorSet].length - 1; j >= 0; j--) {
			if ((itemData[(getCursorX() * 12 + 2 + j / 16)] & 1 << j % 16) != 0) {
				int k = actorTable[actorSet][j].attribute(2);
				if (k != 0) {
					int m = j;

					// The offset-7 flag bit picks between the two text styles.
					int n = (itemData[(getCursorX() * 12 + 7 + j / 16)] & 1 << j % 16) != 0 ? 2576 : 2568;

					moveBlock2(actorTable[actorSet][j].attribute(0), n, 3);

					listEntries[(i++)] = ((short)m);
				}
			}
		}
	}

	private static boolean isTimeElapsed() {
		// True once 500 ms have passed since lastSwitchMillis.
		return System.currentTimeMillis() - lastSwitchMillis >= 500L;
	}

	private static void resetState()
	{
		listMode = 0;
		panelFlags[3] |= 1;
	}

	private static void enterBattle()
	{
		listMode = 4;
		suspendItem(3, 0);
		turnSprite(leftSpriteId, false);
		turnSprite(rightSpriteId, false);
		panelFlags[3] |= 1;
	}
}
