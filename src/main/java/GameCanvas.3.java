import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// MIDP game canvas: sprite slots and scripts.
public final class GameCanvas extends Canvas implements Runnable
{
	// Main thread
	public static Thread gameThread;

	public static Graphics screenGraphics;

	public static int frameDelta = 0;

	public static boolean isRunning = true;

	public static int sceneIndex;

	public static int[] eventData;

	public static int[] stateData;

	public static int elementCount;

	public static int[] layoutData;

	public static int cursorX;

	public static int cursorY;

	public static int cursorWidth;

	public static int cursorHeight;

	public static boolean keyUpdate;

	public static byte[] saveData;

	public static int clipX;

	public static int clipY;

	public static int clipWidth;

	public static boolean soundEnabled = false;

	public static int scale;

	public static int originX;

	public static int originY;

	public static int animTick;

	public static int activeSlot;

	public static int scriptIndex;

	public static int[] frameBounds;

	public static int layoutMode;

	public static int[][] tileMap;

	public static int waitTimer;

	public static Actor[][] actorGrid;

	public static byte currentLevel = 0;

	public static short flagBits;

	public static int cycleCount;

	public static int activeCount;

	public static short[] indexBuffer = new short[64];

	public static Sprite[] cacheSlots = new Sprite[64];

	public static byte[] slotKind = new byte[64];

	public static short[] slotX = new short[64];

	public static short[] slotY = new short[64];

	public static byte[] slotAnim = new byte[64];

	public static byte[] slotFrame = new byte[64];

	public static byte[] slotParamA = new byte[64];

	public static short[] slotOffsetX = new short[64];

	public static short[] slotOffsetY = new short[64];

	public static short[] slotVelX = new short[64];

	public static short[] slotVelY = new short[64];

	public static short[] slotAccX = new short[64];

	public static short[] slotAccY = new short[64];

	public static byte[] commandFlags = new byte[64];

	public static byte[] slotLayer = new byte[64];

	public static byte[] spriteAlpha = new byte[64];

	public static int[] tmpPoint = new int[4];

	public static byte[][][] scriptData;

	public static short[] scriptIds;

	public static short[] scriptWait;

	public static int[][] scriptOffsets;

	public static byte[][] scriptRepeat;

	public static boolean debugLog = false;

	public static boolean bossSpawned = false;

	public static int activeLink = -1;

	public static int nextActionArg = -1;

	public static int[][] scriptResume;

	public static byte[][] cardNames;

	public static boolean skipMode;

	public static int[][] scriptFrames;

	public static int activeScript = -1;

	public static boolean loopingFlag = false;

	/**
	 * First pass: the index does not advance after removeSlot(i), and activeCount is re-read every
	 * pass, so the loop depends on removeSlot changing position i or the count. Second pass: a
	 * flag of -1 ticks every slot; any other value ticks only slots whose slotParamA equals it.
	 */
	private static void purgeFlagged(int flag) {
		int i = 0;
		while (i < activeCount) {
			int idx = indexBuffer[i];
			if ((commandFlags[idx] & 0x10) != 0)
				removeSlot(i);
			else
				i++;
		}
		for (i = 0; i < activeCount; i++) {
			int idx = indexBuffer[i];
			if ((flag == -1) || (flag == slotParamA[idx]))
				tickSlot(idx);
		}
	}

	private static void drawLayer(int layer, boolean clip) {
		for (int i = 0; i < activeCount; i++) {
			int idx = indexBuffer[i];
			if (slotParamA[idx] != layer)
				continue;
			Sprite sp = cacheSlots[idx];
			if ((sp == null) || ((commandFlags[idx] & 0x8) != 0)) {
				// Hidden, sprite-less or unflagged slots get a zero box, so no stale bounds from
				// an earlier frame remain.
				slotVelX[idx] = slotVelY[idx] = slotAccX[idx] = slotAccY[idx] = 0;
				continue;
			}
			if ((commandFlags[idx] & 0x40) == 0) {
				slotVelX[idx] = slotVelY[idx] = slotAccX[idx] = slotAccY[idx] = 0;
				continue;
			}
			int origKind = sp.kind;
			// The Sprite may be shared by several slots, so this slot's kind is swapped in only
			// for this draw and then put back.
			sp.kind = slotKind[idx];
			if (clip)
				setClipRect(screenGraphics, spriteAlpha[idx]);
			sp.draw(screenGraphics, slotAnim[idx], slotFrame[idx], slotX[idx], slotY[idx], slotLayer[idx], 0, 0);
			if (sp.kind != origKind)
				sp.kind = origKind;
			slotOffsetX[idx] = slotX[idx];
			slotOffsetY[idx] = slotY[idx];
			sp.measure(tmpPoint, slotAnim[idx], slotFrame[idx], 0, 0, 0, 0, 0);
			// After drawing, slotVelX/Y hold the frame box's top-left on screen and slotAccX/Y its
			// width and height. The tmpPoint values carry 8 fractional bits, so 2560 becomes 10
			// pixels.
			slotVelX[idx] = (short)(slotX[idx] + (tmpPoint[0] >> 8));
			slotVelY[idx] = (short)(slotY[idx] + (tmpPoint[1] >> 8));
			// Subtraction binds before the shift, so this is (right - left) >> 8. For example,
			// 5632 - 512 gives a width of 20.
			slotAccX[idx] = (short)(tmpPoint[2] - tmpPoint[0] >> 8);
			slotAccY[idx] = (short)(tmpPoint[3] - tmpPoint[1] >> 8);
		}
	}

	/**
	 * Returns the slot index, not the list position, or -1 if nothing matches. A param of -1
	 * matches any animation.
	 */
	private static short findSprite(Sprite id, int param) {
		for (int i = 0; i < activeCount; i++) {
			short idx = indexBuffer[i];
			if ((cacheSlots[idx] == id) && ((slotAnim[idx] == param) || (param == -1)))
				return idx;
		}
		return -1;
	}

	/**
	 * Sets bit 0x8, which drawLayer treats as hidden.
	 */
	private static void markHidden(Sprite id, int param) {
		for (int i = 0; i < activeCount; i++) {
			int idx = indexBuffer[i];
			if ((cacheSlots[idx] == id) && ((slotAnim[idx] == param) || (param == -1)))
				commandFlags[idx] = (byte)(commandFlags[idx] | 0x8);
		}
	}

	private static void setSpriteLayer(short idx, int param) {
		if (idx < 0)
			return;
		spriteAlpha[idx] = (byte)param;
	}

	private static void parseSpriteData(byte[] block) {
		if (block.length <= 0)
			return;
		activeScript = -1;
		int p = 0;
		// The script count and object count are signed bytes, so each must be 0 to 127.
		int count = block[(p++)];
		scriptData = new byte[count][][];
		scriptIds = new short[count];
		scriptOffsets = new int[count][];
		scriptFrames = new int[count][];
		scriptResume = new int[count][];
		scriptRepeat = new byte[count][];
		for (int i = 0; i < count; i++) {
			// IDs are 16-bit little-endian: bytes 0x34, 0x12 give 0x1234.
			scriptIds[i] = ((short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8)));
			p += 2;
			int objects = block[(p++)];
			p += 2;
			scriptData[i] = new byte[objects][];
			scriptOffsets[i] = new int[objects];
			scriptFrames[i] = new int[objects];
			scriptResume[i] = new int[objects];
			scriptRepeat[i] = new byte[objects];
			for (int o = 0; o < objects; o++) {
				int start = p;
				int actor = block[(p++)];
				scriptRepeat[i][o] = block[(p++)];
				// Only type-2 objects carry an actor ID. updateScripts later resolves it with
				// Actor.find.
				if (actor == 2) {
					int actorID = (block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8);
					scriptFrames[i][o] = actorID;
					p += 2;
				}
				int cmdCount = (short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8));
				p += 2;
				int labelPos = p;
				for (int o2 = 0; o2 < cmdCount; o2++) {
					// Each group starts with a 2-byte duration (maxtime in updateScripts) and a
					// 1-byte command count.
					p += 2;
					int frameCount = block[(p++)];
					for (int o3 = 0; o3 < frameCount; o3++) {
						int cmd = (short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8));
						p += 2;
						// Opcodes from 100 upward take their operand length from commandLengths.
						if (cmd >= 100) {
							p += mapCommand(cmd);
							continue;
						}
						switch (cmd)
						{
						case 11:
						case 12:
						case 21:
						case 31:
						case 41:
							p += 2;
							p += 2;
							break;
						case 13:
							p++;
							p += 2;
							p += 2;
							break;
						case 32:
						case 22:
						case 42:
							p++;
							break;
						case 23:
						case 24:
						case 43:
						case 44:
							p += 4;
							break;
						case 34:
						case 35:
						case 36:
							// Shift binds after +, so 34, 35 and 36 skip 4, 6 and 8 bytes: 1 to 3
							// shorts plus 2 extra bytes.
							p += ((cmd - 34) % 3 + 1 << 1) + 2;
							break;
						case 37:
						case 38:
						case 39:
							// 37, 38 and 39 skip 2, 4 and 6 bytes. These widths must stay in step
							// with the operand reads in updateScripts.
							p += (cmd - 34) % 3 + 1 << 1;
							break;
						default:
							break;
						}
					}
				}
				int datlen = p - start;
				// The 2 extra bytes hold the relative command start, so resetScripts can rewind
				// the object later.
				scriptData[i][o] = new byte[datlen + 2];
				scriptOffsets[i][o] = (labelPos - start);
				System.arraycopy(block, start, scriptData[i][o], 0, datlen);
				// the command start offset is appended as two trailing bytes
				scriptData[i][o][datlen] = ((byte)(scriptOffsets[i][o] & 0xFF));
				scriptData[i][o][(datlen + 1)] = ((byte)(scriptOffsets[i][o] >> 8 & 0xFF));
			}
		}
		scriptWait = new short[count];
		resetScripts();
	}

	private static void computeScriptOffsets(int script) {
		byte[][] data = scriptData[script];
		for (int i = 0; i < data.length; i++) {
			byte[] code = data[i];
			scriptOffsets[script][i] = ((code[(code.length - 2)] & 0xFF) + (code[(code.length - 1)] << 8 & 0xFF));
		}
	}

	/**
	 * scriptWait: -1 is idle, 0 or more is a running tick count, and -2 marks a completed script.
	 */
	private static void resetScripts() {
		debugLog = false;
		loopingFlag = false;
		for (int i = 0; i < scriptWait.length; i++)
			scriptWait[i] = -1;
		for (int i = 0; i < scriptIds.length; i++) {
			byte[][] data = scriptData[i];
			for (int o = 0; o < data.length; o++) {
				byte[] code = data[o];
				scriptOffsets[i][o] = ((code[(code.length - 2)] & 0xFF) + (code[(code.length - 1)] << 8 & 0xFF));
			}
		}
		activeLink = -1;
		bossSpawned = false;
		skipMode = false;
	}

	/**
	 * loopingFlag is set again on every pass because finishScript and completeScript can clear it.
	 */
	private static void runPendingScripts() {
		loopingFlag = true;
		while (hasActiveScript()) {
			loopingFlag = true;
			updateScripts();
		}
		flushScripts();
	}

	private static void finishScript(int id) {
		if (id < 0)
			return;
		scriptIndex = activeSlot;
		scriptWait[id] = 0;
		loopingFlag = false;
	}

	private static boolean advanceQueue() {
		if (!hasActiveScript() && (activeScript >= 0)) {
			computeScriptOffsets(activeScript);
			boolean p = loopingFlag;
			finishScript(activeScript);
			activeScript = -1;
			if (p)
				runPendingScripts();
			return true;
		}
		updateNavigation(tileMap, -1, -1);
		return false;
	}

	/**
	 * Marks the script as done for scriptIndex. Opcode 152 reads this mark to skip sections. The
	 * save step runs only when the current level has an actor grid, with activeSlot swapped in
	 * temporarily.
	 */
	private static void completeScript(int script) {
		cardNames[scriptIndex][script] = 1;
		scriptWait[script] = -2;
		if (activeScript == -1)
			loopingFlag = false;
		clearQueue();
		if ((actorGrid == null) || (actorGrid[currentLevel] == null))
			return;
		int old = activeSlot;
		activeSlot = scriptIndex;
		saveState();
		if (cycleCount != 1)
			saveSaveData();
		activeSlot = old;
	}

	private static int indexOfScript(int id) {
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptIds[i] == id)
				return i;
		return -1;
	}

	private static boolean hasActiveScript() {
		if (scriptWait == null)
			return false;
		for (int i = 0; i < scriptWait.length; i++)
			if (scriptWait[i] >= 0)
				return true;
		return false;
	}

	private static boolean isScriptActive(int script) {
		if (script <= -1)
			return false;
		if ((scriptWait == null) || (script >= scriptWait.length) || (scriptWait[script] < 0))
			return false;
		return true;
	}

	private static boolean canSchedule() {
		if (debugLog)
			return false;
		return hasActiveScript();
	}

	private static void clearQueue() {
		activeLink = -1;
		nextActionArg = -1;
		if (activeLink != -1)
			return;
		debugLog = false;
	}

	private static void flushScripts() {
		if (scriptData == null)
			return;
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptWait[i] >= 0)
				completeScript(i);
	}

	/**
	 * Returns null when no scripts are loaded or no object has commands left. Otherwise the result
	 * has cmdCount + 2 entries, and the unused tail stays zero.
	 */
	private static int[] loadFrames(int scriptIndex) {
		if (scriptIds == null)
			return null;
		byte[][] data = scriptData[scriptIndex];
		int[] result = null;
		for (int i = 0; i < data.length; i++) {
			byte[] code = data[i];
			if (scriptOffsets[scriptIndex][i] < code.length - 2) {
				int p = scriptOffsets[scriptIndex][i];
				p += 2;
				int cmdCount = code[(p++)];
				int current = 0;
				if ((scriptResume[scriptIndex][i] & 0xFFFF) != 0) {
					current = scriptResume[scriptIndex][i] & 0xFFFF;
					p = (scriptResume[scriptIndex][i] & 0xFFFF0000) >> 16;
					scriptResume[scriptIndex][i] = 0;
				}
				int index = 0;
				result = new int[cmdCount + 2];
				for (int cmd = current; cmd < cmdCount; cmd++) {
					int gid = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
					p += 2;
					if ((gid == 141) || (gid == 142) || (gid == 143) || (gid == 144) || (gid == 145) || (gid == 146)) {
						int spriteIndex = 1;
						int x = (short)readUShortLE(code, p);
						p += 2;
						int y = (short)readUShortLE(code, p);
						p += 2;
						// 142 reads a third short into y and keeps only the low 8 bits of x. 144
						// and 145 combine y << 8 with the following short.
						if (gid == 142) {
							spriteIndex = 2;
							y |= (short)readUShortLE(code, p);
							p += 2;
							x &= 255;
						} else if (gid == 143) {
							spriteIndex = 4;
						} else if (gid == 146) {
							spriteIndex = 7;
						} else if ((gid == 144) || (gid == 145)) {
							spriteIndex = gid == 144 ? 5 : 6;
							int more = (short)readUShortLE(code, p);
							p += 2;
							y = (short)(y << 8 | more);
						}
						result[(index++)] = packEntry(spriteIndex, x, y);
					}
				}
			}
		}
		return result;
	}

	private static void updateScripts() {
		if (scriptIds == null)
			return;
		if (activeLink != -1)
			handleCommand(activeLink, nextActionArg);
		if (debugLog)
			return;

		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptWait[i] >= 0) {
				int run = 1;
				byte[][] data = scriptData[i];
				// tclock is this tick's count before the increment.
				int tclock = scriptWait[i]++;
				for (int o = 0; o < data.length; o++) {
					Actor actor = null;
					byte[] code = data[o];
					if (scriptOffsets[i][o] < code.length - 2) {
						int typ = code[0];
						if (typ == 2)
							actor = Actor.find(scriptFrames[i][o]);
						int p = scriptOffsets[i][o];
						int targetx = 0;
						int targety = 0;
						int maxclock = -1;
						int maxtime = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
						// Durations are scaled by 30/12, so 24 becomes 60 ticks.
						maxtime = (short)(maxtime * 30 / 12);
						p += 2;
						int cmdCount = code[(p++)];
						int current = 0;
						if ((scriptResume[i][o] & 0xFFFF) != 0) {
							current = scriptResume[i][o] & 0xFFFF;
							p = (scriptResume[i][o] & 0xFFFF0000) >> 16;
							scriptResume[i][o] = 0;
						}
						for (int cmd = current; cmd < cmdCount; cmd++) {
							int gid = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
							p += 2;
							if (gid >= 100) {
								// Opcode 152 opens a skipped section when not looping and either
								// the script is already completed for this slot or flag bit 0x2 is
								// clear. Opcode 153 closes it.
								if ((!loopingFlag) && (gid == 152) && ((cardNames[activeSlot][i] == 1) || ((flagBits & 0x2) != 2)))
									skipMode = true;

								if ((!loopingFlag) && (gid == 153) && (skipMode))
									skipMode = false;

								if (skipMode)
									p += mapCommand(gid);
								else {
									p += executeOp(gid, code, p, tclock, maxtime);
									// An op that leaves an action pending pauses the script
									// mid-group. The decrement undoes this tick's increment.
									// Example: pausing after command 3 at byte 40 stores (40 <<
									// 16) | 4.
									if ((debugLog) && (cmd + 1 != cmdCount) && (!loopingFlag)) {
										// low 16 bits: next command, high 16 bits: read position
										scriptResume[i][o] = cmd + 1 & 0xFFFF | (short)p << 16;
										scriptWait[i] -= 1;
										return;
									}
								}
							} else if (skipMode) {
								switch (gid)
								{
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									p += 2;
									p += 2;
									break;
								case 13:
									p += 2;
									p += 2;
									break;
								case 32:
								case 22:
								case 42:
									p++;
									break;
								case 24:
								case 44:
									p += 4;
									break;
								case 23:
								case 43:
									p += 4;
									break;
								default:
									break;
								}
							} else {
								switch (gid)
								{
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
								{
									int x = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									int y = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									if (x == -1)
										x = actor != null ? actor.get(2) : originX;
									if (y == -1)
										y = actor != null ? actor.get(3) : originY;
									// Targets are taken only while the group's time has not run
									// out. Opcode 11 adds a fixed 120, 108 offset.
									if (tclock <= maxtime) {
										targetx = x;
										targety = y;
										if (gid == 11) {
											targetx += 120;
											targety += 108;
										}
										maxclock = maxtime;
									}
									// Repeat objects do not jump here; the interpolation below
									// moves them step by step.
									if (scriptRepeat[i][o] == 1)
										continue;
									if (typ == 1)
										updateCamera(targetx, targety);
									else {
										actor.set(2, targetx);
										actor.set(3, targety);
									}
									continue;
								}
								case 13:
								{
									int gid2 = (short)(code[(p++)] & 0xFF);
									int ox2 = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									int oy2 = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									if (tclock <= maxtime) {
										Actor target2 = Actor.find(scriptFrames[i][gid2]);
										if (target2 != null) {
											int curx2 = target2.get(2);
											int cury2 = target2.get(3);
											targetx = curx2 + ox2;
											targety = cury2 + oy2;
											if (target2.hasPos()) {
												setSlotAnim(target2.sprite, target2.get(5), 0);
												targetx += frameBounds[2] >> 1;
												targety += frameBounds[3] >> 1;
											} else if (target2.hasOffset()) {
												targetx += target2.offset(3) >> 1;
												targety += target2.offset(4) >> 1;
											}
											setPosition(targetx, targety);
											maxclock = maxtime;
										}
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (maxtime <= tclock) {
										int z = code[p];
										if (actor != null)
											actor.set(5, z);
									}
									p++;
									continue;
								case 23:
								case 43:
									p += 4;
									continue;
								case 24:
								case 44:
									p += 4;
									continue;
								case 34:
								case 35:
								case 36:
									p += 2;
									break;
								case 37:
								case 38:
								case 39:
									break;
								default:
									continue;
								}
								int args = 0;
								if ((args = (gid - 34) % 3 + 1) >= 1)
									p += 2;
								if (args >= 2)
									p += 2;
								if (args >= 3) {
									p += 2;
								}
							}
						}
						// Once the group's duration has elapsed, the read position moves past it.
						// Until then the same group is re-read each tick.
						if ((maxtime == tclock) || (maxtime < tclock))
							scriptOffsets[i][o] = p;
						// run stays 1 only if every object has reached its trailing offset bytes
						// and no action is pending.
						if ((scriptOffsets[i][o] < code.length - 2) || (debugLog))
							run = 0;
						if ((maxclock >= 0) && (scriptRepeat[i][o] == 1)) {
							if (typ == 1) {
								// The divisor is at least 1, because maxclock is set only when
								// tclock <= maxtime. Example: 30 px left with maxclock 10 and
								// tclock 7 moves 30 / 4 = 7 px.
								int offx = (targetx - originX) / (maxclock - tclock + 1);
								int offy = (targety - originY) / (maxclock - tclock + 1);
								originX += offx;
								originY += offy;
								updateCamera(originX, originY);
							} else if (actor != null) {
								int offx = (targetx - actor.get(2)) / (maxclock - tclock + 1);
								int offy = (targety - actor.get(3)) / (maxclock - tclock + 1);
								actor.set(2, actor.get(2) + offx);
								actor.set(3, actor.get(3) + offy);
							}
						}
					}
				}
				if (run != 0) {
					completeScript(i);
					computeScriptOffsets(i);
					advanceQueue();
				}
			}
		}
	}

	/**
	 * Action 7 is ignored. When a script is running and not already waiting, debugLog is set so
	 * updateScripts pauses until the action clears.
	 */
	private static void queueAction(int action, int type) {
		if (action == 7)
			return;
		if (canSchedule())
			debugLog = true;
		activeLink = action;
		nextActionArg = type;
	}

	private static int mapCommand(int command) {
		// The commandLengths table is indexed from opcode 100.
		return commandLengths[(command - 100)];
	}

	private static void handleCommand(int old, int next) {
		int event = -1;
		switch (old)
		{
		case 1:
			event = 17;
			if (findEvent(event) >= 0)
				setSlots(layoutMode, 0);
			else
				setSlots(layoutMode, 14);
			break;
		case 2:
			event = 13;
			break;
		case 3:
			event = 10;
			break;
		case 4:
			// The first call starts the timer at 0. Later calls add frameDelta until the total
			// reaches next.
			if (waitTimer == -1)
				waitTimer = 0;
			else {
				waitTimer += frameDelta;
				if (waitTimer >= next) {
					waitTimer = -1;
					clearQueue();
				}
			}
			break;
		case 5:
			event = 12;
			break;
		case 6:
			event = 5;
			break;
		case 7:
			clearQueue();
			break;
		case 8:
			event = 17;
			break;
		case 9:
			event = 7;
			break;
		case 0:
			if (isSoundEnabled())
				clearQueue();
			break;
		default:
			break;
		}
		// The queue is cleared only when dispatchEvent reports success. Actions with no event
		// clear it only while looping.
		if (event != -1) {
			if (loopingFlag)
				queueEvent(event);
			if (!dispatchEvent(event))
				return;
		} else if (!loopingFlag) {
			return;
		}
		clearQueue();
	}

}
