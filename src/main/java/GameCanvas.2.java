import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Graphics screenGraphics;
	public static boolean running = true;
	public static int frameCounter = 0;
	public static int frameAccumulator = 0;
	public static int frameDelta = 0;
	public static long lastFrameTime = 0L;
	public static int sceneIndex;
	// Scene stack; the top bit of an entry marks a scene that has been resumed.
	public static int[] sceneStack;
	public static int[] sceneParamStack;
	public static int sceneParam;
	public static Sprite[] panels = new Sprite[2];
	public static int cursorX;
	public static int cursorX3;
	public static int cursorY3;
	public static int computeCursor;
	public static int scrollX;
	public static boolean needsRedraw;
	public static byte softkeyPalette;
	public static byte[] leftSoftkey;
	public static byte[] rightSoftkey;
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipWidth;
	public static int savedClipHeight;
	public static int savedColor;
	public static int fpsTime = 0;
	public static String[] labels = new String[16];
	public static byte[] keyBuffer = new byte[16];
	public static byte[][] chunks = new byte[16][];
	public static boolean[] flagSet = new boolean[16];
	public static String[] labelTexts = new String[16];
	public static boolean musicPending = false;
	public static Graphics currentGraphics;
	public static int activeItem;
	public static boolean overlayVisible;
	public static int menuTimer;
	public static int menuSelection;
	public static int menuTop;
	public static int menuItemCount;
	public static int listScroll;
	public static int textPage;
	public static int textPageCount;
	public static int dialogSelection;
	public static int dialogResult;
	public static int optionSelection;
	public static int optionCount;
	public static int helpPage;
	public static int helpPageCount;
	public static int transitionTimer;
	public static int transitionTarget;
	public static boolean inputLocked;
	public static int scoreIndex;
	public static int scoreCount;
	public static int shopSelection;
	public static int resultTimer;
	public static int creditsOffset;
	public static int creditsHeight;
	public static int[] settings;
	public static int loadingStep;
	public static int gameResult;
	public static Sprite[] sprites;
	public static short blockAId;
	public static short blockDId;
	public static short blockCId;
	public static short blockBId;
	public static short blockFId;
	public static short blockEId;
	public static short barWidth;
	public static short barHeight;
	public static short edgeTop;
	public static short edgeLeft;
	public static short[][] frameData;
	public static int[] sceneResults;
	public static int refreshFrames;
	public static int resumeDelay;
	public static boolean soundWasPlaying;
	public static int[] timers;
	public static int[] savedTimers;
	public static byte timerIndex;
	public static short pendingAnim;
	public static boolean keyRepeating;
	public static int keyRepeatTimer;
	public static int bonusCounter;
	public static LevelData[] levels;
	public static byte currentLevel = 0;
	public static boolean delayedResume;
	public static boolean muted;
	public long lastPaintTime;
	public static int activeAnimCount;
	public static short[] indexBuffer = new short[64];
	public static Sprite[] cacheSlots = new Sprite[64];
	public static byte[] slotKind = new byte[64];
	public static short[] slotX = new short[64];
	public static short[] slotY = new short[64];
	public static byte[] slotAnim = new byte[64];
	public static byte[] slotFrame = new byte[64];
	public static byte[] slotFrameTimer = new byte[64];
	public static byte[] slotParamA = new byte[64];
	public static byte[] slotLoopMode = new byte[64];
	public static short[] slotOffsetX = new short[64];
	public static short[] slotOffsetY = new short[64];
	public static short[] slotVelX = new short[64];
	public static short[] slotVelY = new short[64];
	public static short[] slotAccX = new short[64];
	public static short[] slotAccY = new short[64];
	public static byte[] slotNextAnim = new byte[64];
	public static byte[] slotNextMode = new byte[64];
	public static short[] slotEvent = new short[64];
	public static short[] slotEventA = new short[64];
	public static short[] slotEventB = new short[64];
	// Animation slot flags: 4 holds the frame, 8 marks the end, 0x20 marks a change, 0x40 shows the slot.
	public static byte[] commandFlags = new byte[64];
	public static byte[] slotLayer = new byte[64];

	/**
	 * Draws the game surface and runs one update of the current scene.
	 * 
	 * The method records the frame delta, updates and paints the scene on top of
	 * the stack and draws the debug labels.
	 * 
	 * @param gfx current graphics context
	 */
	public final void paint(final Graphics gfx) {
		// A long gap between two paints is handled like the canvas being hidden and shown again
		long now = System.currentTimeMillis();
		long delta = now - lastPaintTime;
		if (delta > 2500L && lastPaintTime != 0L) {
			hideNotify();
			showNotify();
		}

		lastPaintTime = now;

		if (running) {
			return;
		}
		frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
		lastFrameTime = now;
		cursorX = computeCursor;
		cursorX3 = cursorY3;
		computeCursor = (scrollX = 0);
		updateTimers();
		screenGraphics = null;
		processState(sceneIndex, 2);
		screenGraphics = gfx;
		processState(sceneIndex, 3);
		drawLabels();
		frameAccumulator += frameDelta;

		if (frameAccumulator > 83) {
			frameAccumulator -= 83;
			frameCounter++;
		} else if (frameAccumulator < 0) {
			frameAccumulator = 0;
		}
	}

	private static void setSoftkeys(int firstId, int secondId) {
		byte[] firstText = (short) firstId != -1 ? getText((short) firstId) : null;
		byte[] secondText = (short) secondId != -1 ? getText((short) secondId) : null;
		if (leftSoftkey != firstText || rightSoftkey != secondText) {
			needsRedraw = true;
		}
		leftSoftkey = secondText;
		rightSoftkey = firstText;
	}

	private static void registerDebugOption(int index, byte[] keys, String name) {
		labels[index] = name;
		chunks[index] = keys;
	}

	private static void initDebug() {
		registerDebugOption(0, new byte[]{}, "Fps Counter");
		registerDebugOption(1, new byte[]{}, "Free memory");
		registerDebugOption(2, new byte[]{}, "Total memory");
		fpsTime = 0;
		initDebugOptions();
	}

	private static void updateDebugStats() {
		updateDebugOptions();
		if ((frameCounter & 7) != 0) {
			return;
		}
		if (flagSet[0]) {
			fpsTime += frameDelta;
			int fps = 80000 / fpsTime;
			labelTexts[0] = new StringBuffer().append("FPS : ").append(fps / 10).append(".").append(fps % 10).toString();
			fpsTime = 0;
		}
		if (flagSet[1]) {
			System.gc();
			long freeMemory = Runtime.getRuntime().freeMemory();
			labelTexts[1] = new StringBuffer().append("").append(freeMemory / 1024L).append(".")
					.append(freeMemory % 1024L).toString();
		}
		if (flagSet[2]) {
			long totalMemory = Runtime.getRuntime().totalMemory();
			labelTexts[2] = new StringBuffer().append("").append(totalMemory / 1024L).append(".")
					.append(totalMemory % 1024L).toString();
		}
	}

	// Steps through each option's key sequence and toggles the option when it is complete.
	private static void checkDebugKeys() {
		for (int i = 0; i < 16; i++) {
			if (chunks[i] != null) {
				int key = 1 << chunks[i][keyBuffer[i]];
				if (isKeyPressed(key)) {
					keyBuffer[i]++;
					if (keyBuffer[i] >= chunks[i].length) {
						flagSet[i] = !flagSet[i];
						keyBuffer[i] = 0;
						if (!flagSet[i]) {
							labelTexts[i] = null;
						}
					}
				} else if (isAnyKeyPressed()) {
					keyBuffer[i] = 0;
				}
			}
		}
	}

	private static void updateTimers() {
		checkDebugKeys();
		updateDebugStats();
	}

	private static void drawLabels() {
		saveClip();
		Font font = screenGraphics.getFont();
		int lineHeight = font.getHeight() + 2;
		int y = 0;
		for (int i = 0; i < 16; i++) {
			if (labelTexts[i] != null) {
				int width = font.stringWidth(labelTexts[i]) + 2;
				screenGraphics.setClip(0, y, width, lineHeight);
				screenGraphics.setColor(-2);
				screenGraphics.fillRect(0, y, width, lineHeight);
				screenGraphics.setColor(0);
				screenGraphics.drawString(labelTexts[i], 1, y, 20);
				y += lineHeight;
			}
		}
		screenGraphics.setColor(savedColor);
		screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private static void saveClip() {
		savedClipX = screenGraphics.getClipX();
		savedClipY = screenGraphics.getClipY();
		savedClipWidth = screenGraphics.getClipWidth();
		savedClipHeight = screenGraphics.getClipHeight();
		savedColor = screenGraphics.getColor();
	}

	private static int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	private static int getUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	private static int readShortBE(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	private static int readShortLE(byte[] data, int offset) {
		return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
	}

	private static int readIntBE(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
				+ (data[offset + 3] & 0xff);
	}

	private static int readIntLE(byte[] data, int offset) {
		return ((data[offset + 3] & 0xff) << 24) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8)
				+ (data[offset] & 0xff);
	}

	private static int writeIntBE(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24 & 0xff);
		data[offset + 1] = (byte) (value >> 16 & 0xff);
		data[offset + 2] = (byte) (value >> 8 & 0xff);
		data[offset + 3] = (byte) (value & 0xff);
		return offset + 4;
	}

	private static int writeShortBE(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 8 & 0xff);
		data[offset + 1] = (byte) (value & 0xff);
		return offset + 2;
	}

	private static int writeShortLE(byte[] data, int offset, int value) {
		data[offset] = (byte) (value & 0xff);
		data[offset + 1] = (byte) (value >> 8 & 0xff);
		return offset + 2;
	}

	private static void readShorts(short[] values, int offset, DataInputStream stream, int count) {
		try {
			for (int i = 0; i < count; i++) {
				values[offset + i] = stream.readShort();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static short[] readShortArray(DataInputStream stream, int width) {
		try {
			short[] values = new short[stream.readInt() * width];
			readShorts(values, 0, stream, values.length);
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	private static void pushScene(int scene) {
		if (sceneIndex >= 0 && (sceneStack[sceneIndex] & 0x80000000) != 0) {
			sceneStack[sceneIndex] &= 0x7fffffff;
			processState(sceneIndex, 4);
		}
		sceneStack[++sceneIndex] = scene;
		sceneParamStack[sceneIndex + 1] = sceneParam;
		processState(sceneIndex, 0);
	}

	private static void popScene() {
		if ((sceneStack[sceneIndex] & 0x80000000) != 0) {
			sceneStack[sceneIndex] &= 0x7fffffff;
			processState(sceneIndex, 4);
		}
		processState(sceneIndex, 1);
		sceneStack[sceneIndex--] = -1;
		sceneParam = sceneParamStack[sceneIndex + 1];
	}

	private static void replaceScene(int scene, boolean clearStack) {
		if (sceneIndex >= 0) {
			popScene();
		}
		if (clearStack) {
			while (sceneIndex >= 0) {
				popScene();
			}
		}
		pushScene(scene);
	}

	private static void replaceScene(int scene) {
		replaceScene(scene, false);
	}

	private static void popToScene(int scene) {
		while (sceneIndex > 0 && (sceneStack[sceneIndex] & 0x7fffffff) != scene) {
			popScene();
		}
	}

	private static void dispatchScene(int scene, int index, int phase) {
		switch (scene) {
			case 0:
				handleIntroScene(index, phase);
				return;
			case 1:
				handleMainMenuScene(phase);
				return;
			case 2:
				handleSubMenuScene(phase);
				return;
			case 3:
				handleLoadingScene(index, phase);
				return;
			case 4:
				handleGameplayScene(phase);
				return;
			case 5:
				handleMapScene(index, phase);
				return;
			case 6:
				handleConfirmScene(index, phase);
				return;
			case 7:
				handleOptionsScene(index, phase);
				return;
			case 8:
				handleHelpScene(index, phase);
				return;
			case 9:
				handleAboutScene(phase);
				return;
			case 10:
				handleTransitionScene(index, phase);
				break;
			case 11:
				handleHighScoreScene(index, phase);
				return;
			case 13:
				handleMessageScene(index, phase);
				return;
			case 14:
				handleLanguageScene(phase);
				return;
			case 15:
				handleShopScene(index, phase);
				return;
			case 16:
				handleStatsScene(phase);
				return;
			case 17:
				handleResultScene(phase);
				return;
			case 18:
				handleCreditsScene(phase);
				return;
			default:
				break;
		}
	}

	/**
	 * Runs one phase of the scene at the given stack index: 0 enter, 1 exit,
	 * 2 update, 3 paint, 4 suspend, 5 resume, 6 hide, 7 show.
	 */
	public static void processState(int index, int phase) {
		currentGraphics = screenGraphics;
		if (phase == 3 && (sceneStack[sceneIndex] & 0x80000000) == 0) {
			return;
		}
		if (phase == 2 && (sceneStack[sceneIndex] & 0x80000000) == 0) {
			sceneStack[sceneIndex] |= 0x80000000;
			processState(index, 5);
		}
		if ((phase == 0 || phase == 4)
				&& ((sceneStack[sceneIndex] & 0x7fffffff) == 1 || (sceneStack[sceneIndex] & 0x7fffffff) == 2)
				|| isKeyPressed(393248)) {
			keyRepeatTimer = 0;
			keyRepeating = false;
		}
		dispatchScene(sceneStack[sceneIndex] & 0x7fffffff, index, phase);
		switch (phase) {
			case 1:
				sceneResults[index] = -1;
				break;
			case 2:
				updateEffects();
				updateOverlay();
				if (!muted) {
					updateAmbient(-1);
				}
				if (refreshFrames > 0) {
					refreshFrames--;
					refreshScene(index);
				}
				if (resumeDelay > 0) {
					resumeDelay -= Math.min(frameDelta, 75);
					if (resumeDelay <= 0 && soundWasPlaying) {
						SoundManager.playSound(102);
						soundWasPlaying = false;
						return;
					}
				}
				break;
			case 3:
				{
					drawEffects();
					drawOverlay();
					int layer = 2;
					while (layer > 0) {
						layer--;
						drawLayer(layer, true);
					}
					if (needsRedraw) {
						screenGraphics.setClip(0, 308, 240, 12);
						if (leftSoftkey != null) {
							panels[0].palette = softkeyPalette;
							panels[0].drawText(screenGraphics, leftSoftkey, 1, 319, 36);
						}
						if (rightSoftkey != null) {
							panels[0].palette = softkeyPalette;
							panels[0].drawText(screenGraphics, rightSoftkey, 239, 319, 40);
						}
						needsRedraw = false;
						return;
					}
					break;
				}
			case 4:
				savedTimers[timerIndex] = timers[timerIndex];
				clearInput();
				setAnimVisible(edgeTop, false);
				setAnimVisible(edgeLeft, false);
				setAnimVisible(blockFId, false);
				setAnimVisible(blockEId, false);
				setAnimVisible(barWidth, false);
				setAnimVisible(barHeight, false);
				setAnimVisible(blockAId, false);
				setAnimVisible(blockDId, false);
				setAnimVisible(blockCId, false);
				setAnimVisible(blockBId, false);
				if (pendingAnim != -1) {
					finishAnim(pendingAnim);
					resumeAnim(pendingAnim);
					pendingAnim = -1;
					return;
				}
				break;
			case 5:
				refreshScene(index);
				clearInput();
				return;
			case 6:
				if (!soundWasPlaying) {
					soundWasPlaying = SoundManager.isPlaying(102);
				}
				processState(index, 4);
				SoundManager.stopAll();
				SoundManager.freeResources();
				return;
			case 7:
				{
					processState(index, 5);
					timers[timerIndex] = savedTimers[timerIndex];
					if ((sceneStack[sceneIndex] & 0x7fffffff) != 3 && (sceneStack[sceneIndex] & 0x7fffffff) != 6
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 11 && (sceneStack[sceneIndex] & 0x7fffffff) != 10
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 7 && (sceneStack[sceneIndex] & 0x7fffffff) != 1
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 14 && (sceneStack[sceneIndex] & 0x7fffffff) != 8
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 18 && (sceneStack[sceneIndex] & 0x7fffffff) != 9
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 13 && settings[5] != 2) {
						if (activeItem != -1) {
							openPopup(12, 0);
						} else if (gameResult == 1) {
							openPopup(22, 0);
						} else if (gameResult != -1) {
							openPopup(21, 0);
						}
					}
					if (delayedResume) {
						resumeDelay = 1000;
					} else if ((sceneStack[sceneIndex] & 0x7fffffff) != 6 && !muted && levels != null
							&& currentLevel < levels.length && levels[currentLevel] != null
							&& levels[currentLevel].getProperty(12) != -1) {
						SoundManager.stopAll();
						SoundManager.playMusic(levels[currentLevel].getProperty(12), -1);
						musicPending = false;
					}
					refreshFrames = 4;
					if ((sceneStack[sceneIndex] & 0x7fffffff) == 10) {
						processState(index, 2);
						processState(index, 3);
						return;
					}
					break;
				}
			default:
				break;
		}
	}

	private static short allocAnim(Sprite sprite, int kind, int x, int y, int anim, int paramA, int loopMode,
			boolean flagA, boolean flagB, int nextAnim, int nextMode, int event, int layer) {
		if (activeAnimCount >= 64) {
			return -1;
		}
		short slot = indexBuffer[activeAnimCount];
		activeAnimCount++;
		slotOffsetX[slot] = 0;
		slotOffsetY[slot] = 0;
		slotVelX[slot] = 0;
		slotVelY[slot] = 0;
		slotAccX[slot] = 0;
		slotAccY[slot] = 0;
		slotEventA[slot] = 0;
		slotEventB[slot] = 0;
		commandFlags[slot] = 0;
		slotLayer[slot] = 0;
		initAnim(slot, sprite, kind, x, y, anim, paramA, loopMode, flagA, flagB, nextAnim, nextMode, event, layer);
		return slot;
	}

	private static short allocAnim(Sprite sprite, int kind, int x, int y, int anim, int paramA, int loopMode,
			boolean flagA) {
		return allocAnim(sprite, kind, x, y, anim, paramA, loopMode, flagA, false, -1, -1, 0, 0);
	}

	private static void initAnim(short slot, Sprite sprite, int kind, int x, int y, int anim, int paramA, int loopMode,
			boolean flagA, boolean flagB, int nextAnim, int nextMode, int event, int layer) {
		if (slot < 0) {
			return;
		}
		cacheSlots[slot] = sprite;
		slotKind[slot] = (byte) kind;
		slotX[slot] = (short) x;
		slotY[slot] = (short) y;
		slotLayer[slot] = (byte) layer;
		setAnim(slot, anim, 0);
		slotParamA[slot] = (byte) paramA;
		slotLoopMode[slot] = (byte) loopMode;
		commandFlags[slot] |= flagA ? 1 : 0;
		commandFlags[slot] |= flagB ? 2 : 0;
		commandFlags[slot] |= 0x40;
		slotNextAnim[slot] = (byte) nextAnim;
		slotNextMode[slot] = (byte) nextMode;
		slotEvent[slot] = (short) event;
		setAnimVisible(slot, false);
	}

	private static void setAnimVisible(short slot, boolean visible) {
		if (slot < 0) {
			return;
		}
		if (visible) {
			commandFlags[slot] |= 0x40;
		} else {
			commandFlags[slot] &= ~0x40;
		}
		commandFlags[slot] |= 0x20;
	}

	private static void setAnim(short slot, int anim, int frame) {
		if (slot < 0) {
			return;
		}
		slotAnim[slot] = (byte) anim;
		slotFrame[slot] = (byte) frame;
		slotFrameTimer[slot] = 0;
		if (cacheSlots[slot] != null) {
			slotFrameTimer[slot] = (byte) cacheSlots[slot].getFrameDuration(anim, frame);
		}
		commandFlags[slot] |= 0x20;
	}

	private static void finishAnim(short slot) {
		if (slot < 0) {
			return;
		}
		commandFlags[slot] |= 8;
	}

	private static void resumeAnim(short slot) {
		if (slot < 0) {
			return;
		}
		commandFlags[slot] &= ~4;
	}

	private static void setAnimPosition(short slot, int x, int y) {
		if (slot < 0) {
			return;
		}
		slotX[slot] = (short) x;
		slotY[slot] = (short) y;
	}

	private static void freeAnim(int index) {
		if (activeAnimCount > 0) {
			activeAnimCount--;
			short slot = indexBuffer[index];
			indexBuffer[index] = indexBuffer[activeAnimCount];
			indexBuffer[activeAnimCount] = slot;
			cacheSlots[slot] = null;
		}
	}

	// Advances the animation in the slot by one tick and fires its frame events.
	private static void updateAnim(int slot) {
		if (slot < 0) {
			return;
		}
		int index = slot;
		if ((commandFlags[index] & 4) == 0) {
			boolean finished = (commandFlags[index] & 8) != 0;
			if (finished) {
				commandFlags[index] |= 0x10;
			}
			Sprite sprite = cacheSlots[index];
			if (sprite != null && !finished) {
				int steps = 1;
				while (steps > 0) {
					byte timer = --slotFrameTimer[index];
					if (timer <= 0) {
						int frame = slotFrame[index] + 1;
						byte anim = slotAnim[index];
						int frameCount = sprite.getFrameCount(anim);
						commandFlags[index] |= 0x20;
						if (frame >= frameCount) {
							switch (slotLoopMode[index]) {
								case 1:
									if (slotNextAnim[index] != -1) {
										byte nextAnim = slotAnim[index] = slotNextAnim[index];
										slotLoopMode[index] = slotNextMode[index];
										slotNextAnim[index] = -1;
										frame = 0;
										slotFrameTimer[index] = (byte) sprite.getFrameDuration(nextAnim, 0);
										break;
									}
									commandFlags[index] |= 8;
									triggerEvent(slotEvent[index]);
									break;
								case 2:
									frame = 0;
									slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, 0);
									triggerEvent(slotEvent[index]);
									break;
								case 3:
									frame = frameCount - 1;
									slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, frame);
									commandFlags[index] |= 4;
									triggerEvent(slotEvent[index]);
									break;
								default:
									break;
							}
							slotFrame[index] = (byte) frame;
						} else {
							byte frameFlags = sprite.frameData[(sprite.animStart[anim] + frame) * 5 + 4];
							if ((frameFlags & 0x10) != 0) {
								triggerEvent(slotEventA[index]);
							}
							if ((frameFlags & 0x20) != 0) {
								triggerEvent(slotEventB[index]);
							}
							slotFrame[index] = (byte) frame;
							slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, frame);
						}
					}
					if (--steps > 0 && (commandFlags[index] & 0xc) != 0) {
						break;
					}
				}
			}
		}
	}
}
