import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's main canvas and loop. The whole game lives in its static state and methods: the
// scene stack, scripts, rooms, menus and dialogs, minigames, drawing, data packs and the save.
public final class GameCanvas extends Canvas implements Runnable {
	public static AppHost midlet;
	public static GameCanvas instance;
	// Main thread
	public static Thread gameThread;
	public static Graphics screenGraphics;
	/**
	 * appPaused starts true, so run() skips every frame until AppHost.startApp sets it false.
	 */
	public static boolean appPaused = true;
	public static int frameCounter = 0;
	public static int frameCounterMillis = 0;
	public static int frameDelta = 0;
	public static long lastFrameTime = 0L;
	public static boolean limitFrameRate = true;

	public static int sceneIndex;
	// Scene stack; the top bit of an entry marks a scene that has been resumed.
	public static int[] sceneStack;
	public static int[] sceneDataOffsets;
	public static byte[] sceneData;
	public static int sceneDataPos;
	public static byte[][][] chunkCache;
	public static byte[][][] loadedChunks;
	public static byte[] entryChunks;
	public static int[] entryIndicesInChunk;
	public static Sprite[] fonts = new Sprite[2];
	public static byte[][][] resourceTables;
	public static int frameNewKeys;
	public static int frameHeldKeys;
	public static int heldKeys;
	public static int[] stateData;
	public static Sprite[] sprites;
	public static int newKeys;
	public static int releasedKeys;
	public static int frameDelay;
	public static boolean softkeyBarDirty;
	public static byte softkeyPalette;
	public static byte[] leftSoftkeyLabel;
	public static byte[] rightSoftkeyLabel;

	public static int screenClipX;
	public static int screenClipY;
	public static int screenClipWidth;
	public static int screenClipHeight;
	public static int screenColor;
	public static boolean fastDialogSkip;
	public static int fpsMillis = 0;

	public static String[] debugOptionNames = new String[16];
	public static byte[] debugKeyProgress = new byte[16];

	public static byte[][] debugKeySequences = new byte[16][];
	public static boolean[] debugOptionOn = new boolean[16];
	public static String[] labelTexts = new String[16];

	public static boolean restartMusic = false;

	public static Image scrollBuffer;
	public static Graphics scrollBufferGraphics;
	public static int scrollBufferWidth;
	public static int scrollBufferHeight;
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static Sprite[] tileSheets;
	public static short[][][] mapLayers;
	public static int[] columnCounts;
	public static int[] levelHeights;
	public static int[] levelWidths;
	public static Sprite[] blockSheets;
	public static int[] blockSheetIds;
	public static int[][] blockEntryIds;
	public static int[] blockTileWidths;
	public static int[] blockTileHeights;
	public static short[][][][] blockTiles;
	public static int[] blockColumns;
	public static int[] blockRows;
	public static Sprite currentSprite;
	public static short[] shortBuffer;
	public static int blockSheetSlot;
	public static int scrollTileX;
	public static int scrollTileY;
	public static Graphics targetGraphics;
	public static byte[] numberText;
	public static int talkScene;
	public static boolean pendingRecenter;
	public static byte mode;
	public static int animPhase2;

	public static boolean hasSave;
	public static boolean topHudEnabled;
	public static boolean bottomHudEnabled;
	public static int talkPhase;
	public static boolean pendingSoftkeys;
	public static int previousTalkPhase;
	public static int presentedItem;
	public static int topicListIndex;
	public static int answerIndex;
	public static boolean presentRequested;
	public static long lastSwitchMillis;
	public static Sprite overlaySprite;
	public static Sprite portraitSprite;
	public static Sprite talkPortrait;

	public static short portraitHandle = -1;

	public static long timerElapsed;
	public static short[] topicList;
	public static short[] answerList;
	public static Sprite[] cacheSprites;

	public static int[] cacheKeys;
	public static byte cacheSlot;

	public static short[] textQueue;
	public static int textQueueLength;
	public static int textQueuePos;
	public static int dialogTailX;
	public static int dialogTailY;
	public static int dialogBoxX;
	public static int dialogBoxY;
	public static int dialogBoxWidth;
	public static int dialogBoxHeight;

	public static int textOffsetX;
	public static int wrapMargin;
	public static int pageStartLine;
	public static byte pageIndex;
	public static byte[] pageLineCounts;
	public static int textLineCount;
	public static int portraitFrame;
	public static int portraitIndex;
	public static int alignment;
	public static boolean choiceMode;
	public static boolean talkActive;
	public static short prevPageMarkerId;
	public static short nextPageMarkerId;
	public static boolean textComplete;
	public static boolean choicePending;
	public static boolean busy;
	public static short[] effectBoxTextIds;

	public static short[] blinkingWidgetLayers;
	public static short[] blinkingWidgetIndices;

	public static boolean dialogOpen;
	public static int cameraCenterX;
	public static int cameraCenterY;
	public static int cameraFixedX;
	public static int cameraFixedY;
	public static int viewX;

	public static int viewY;

	public static int viewWidth;

	public static int viewHeight;

	public static int viewClipX;

	public static int viewClipY;

	public static int viewClipWidth;

	public static int viewClipHeight;

	public static int worldWidth;

	public static int worldHeight;

	public static int scrollMinX;

	public static int scrollMaxX;

	public static boolean cursorVisible;

	public static int shakeX;
	public static int shakeY;

	public static int shakeTick;

	public static int shakeDuration;

	public static int blinkFrame;

	public static int blinkNext;

	public static int blinkTimer;

	public static int blinkDuration;

	public static int blinkCount = 1;
	public static int pulseTick;
	public static int pulseDuration;
	public static int pulsePeriod;
	public static boolean effectBoxesEnabled;
	public static int[] effectBoxes;
	public static int[] effectBoxSteps;
	public static int charRangeStart;
	public static int charRangeEnd;

	public static int counterValue;
	public static int counterFixed;
	public static int counterState;
	public static int revealStart;
	public static int counterRate;
	public static int drawnCharCount;

	public static int totalCharCount;
	public static int counterMax;

	public static boolean hasFocus;
	public static int roomIndex;
	public static int loadedRoom;
	public static int exitedRoom;

	public static int returnRoom;
	public static boolean needsRedraw2;
	public static int savedRoom;

	public static int[] sharedBounds;

	public static int[][] savedViewStates;
	public static int dirtyMask;
	public static int splashTimer;
	public static Sprite[] activeSprites;
	public static short[] clipRect;
	public static int objectDrawMask;
	public static int listPosition;

	public static int listTargetPosition;
	public static Sprite[] uiSprites;
	public static Sprite[] cachedSprites;
	public static Sprite splashSprite;

	public static int splashStage;
	public static boolean splashAnimDone;
	public static short[] scoreStats;
	public static short[] progress;
	public static short[] caseScores;
	public static short[][] bestScores;
	public static boolean leftButtonActive;
	public static boolean rightButtonActive;
	public static boolean canGoUp;

	public static short[] roomLabel;
	public static short[] cameraPos;
	public static boolean roomLabelShown;

	public static byte helpTopic;
	public static byte cursorSlot;
	public static byte menuSubIndex;
	public static short leftButtonId;
	public static short rightButtonId;
	public static short scrollMarkerFirstId;
	public static short scrollMarkerSecondId;
	public static short listMarkerFirstId;
	public static short listMarkerSecondId;
	public static short choiceMarkerFirstId;
	public static short choiceMarkerSecondId;
	public static short blockCId;
	public static short blockDId;

	public static short talkMarkerFirstId;
	public static short talkMarkerSecondId;
	public static short blockEId;
	public static short blockFId;
	public static short dialogTextId;
	public static short[][] layerSoftkeys;
	//cada widget ocupa 8 shorts: tipo, valor, flags, x, y, ancho, alto, padre
	public static short[][] layerWidgets;
	public static int[] sceneLayers;
	public static short eventDepth;

	public static int paintOffsetX;
	public static int paintOffsetY;
	public static int[] dirtyFlags;
	public static int[] widgetDirtyBits;
	public static int hintIndex;
	public static short[] softkeyTable;

	public static int animTick;

	public static int alertTicks;

	public static boolean soundQueued;
	public static int hoveredButtonAction;

	public static short[][] menuItemIds;
	public static short[][] menuItemStyles;
	public static short[][] menuItemTypes;
	public static int[] menuItemCounts;
	public static int[] menuSelections;
	public static int[] menuScrollTops;
	public static int[] menuVisibleBottoms;

	public static int[] savedMenuSelections;
	public static byte activeMenuIndex;
	public static short selectionHighlightId;
	public static byte textScrollLine;
	public static byte textScrollMax;
	public static int dragOffset;
	public static int creditsScrollY;
	public static int creditsScrollFixed;
	public static int creditsScrollMin;
	public static int creditsScrollMax;
	public static int encounterRate;
	public static int rightSoftKey;
	public static int leftSoftKey;
	public static int[] listedToolOffsets;
	public static int listedToolCount;
	public static int toolListRows;
	public static int toolListTopOffset;

	public static int toolListBottomOffset;
	public static short endMarkerId;
	public static int hoverTarget;
	// The speech box's layouts since it opened (its own count: the room's hoverTarget must survive
	// the box).
	public static int textLayouts;
	public static boolean hintMarkersShown;
	public static int hintMarkerTimer;
	public static int[][] triggerConditions;
	public static int filterType;
	public static int filterValue;
	public static int lastFilterType;

	public static int lastFilterValue;
	public static int filterSlot;
	public static String tooltipText;
	public static int tooltipTarget;
	public static int panelItemCount;
	public static int[] panelItems;
	public static int selectedItem;

	public static int panelGroup;
	public static int panelAction;
	public static int panelMask;

	public static boolean blocked;
	public static int scoreCountStep;
	public static boolean useConfirmed;
	public static boolean groupsMenuOpen;
	public static boolean fastForward;
	public static short pendingDifficulty;
	public static Sprite panelItemSprite;
	public static short panelItemFrame;
	public static int selectedCaseObject;
	public static int activeSlot2;
	public static int focusedIndex;

	public static int cursorVelocityX;
	public static int cursorVelocityY;
	public static int cursorPosX;
	public static int cursorPosY;
	public static int cursorFixedX;
	public static int cursorFixedY;
	public static int prevCursorX;
	public static int prevCursorY;
	public static int cursorTargetX;
	public static int cursorTargetY;
	public static int cursorGlideSpeedX;
	public static int cursorGlideSpeedY;
	public static int cursorState;
	public static int savedCursorState;

	public static int overlayCursorWidth;
	public static int overlayCursorHeight;
	public static int cursorWidth;
	public static int cursorHeight;
	public static int savedBarLabel;
	public static int savedHoverLabel;
	public static short[] cursorHandles;
	public static int toolListLeft;
	public static int toolListTop;
	public static int toolCursorX;

	public static int toolCursorY;

	public static boolean toolListScrolling;
	public static boolean menuOnRight;
	public static int cursorRow;

	public static int pendingMove;
	public static int toolListScrollStep;
	public static int toolListScrollOffset;
	public static int toolConfirmTicks;
	public static boolean toolConfirmed;
	public static short toolCursorHandle;
	public static short pageHandle;
	public static int wrongToolCount;
	public static byte[] fontCharMap;
	public static int savedAnimation;
	public static short[] firstFontSpacing;
	public static short[] secondFontSpacing;
	public static short[] caseObjects;
	public static short[][] itemTable;
	public static short[][] caseObjectLists;
	public static short[] sceneTable;
	public static short[][] rowMasks;
	public static short[][] rowLayouts;
	public static short[][] loadingTips;
	public static short[] toolRows;
	public static short[][] helpPages;
	public static short[][] levelImageIds;
	public static Actor[][] levelObjects;
	public static Actor[][] spriteObjects;
	public static Actor[][] targets;
	public static Actor[][] areas;
	public static Actor[][] topics;
	public static Actor[][] triggers;
	public static Actor[][] groupTableG;
	public static Actor[][] groupTableH;
	public static Actor[] levelSettings;

	public static byte activeLevel = 0;
	public static short savedFlags;
	public static Sprite overlayCursorSprite;
	public static int overlayMode;
	public static int dragStartY;
	public static boolean isScrolling;

	public static boolean isSliding;
	public static boolean isExpanded;
	public static boolean isBlocked;
	public static boolean isSelecting;
	public static int selectTicks;

	public static int topHalfOffset;
	public static int bottomHalfOffset;
	public static int pendingScript;
	public static byte[] commandIds;
	public static int[] commandArgs;
	public static byte commandCount;

	public static byte commandIndex;
	public static int commandMode;
	public static int activeCount2;
	public static int entryCursor;
	public static boolean topBarBlinkFrozen;
	public static boolean gameOver = false;
	public static boolean waitingForKey;
	public static int timerBarWidth;
	public static int timerBarMaxWidth;
	public static int timerMax;
	public static boolean boardReady;
	public static boolean timeoutHandled;
	public static int minigameEvidence;
	public static int nextState;

	public static int revealedCount;
	public static int matchCount;
	public static int[] compareEvidence;
	public static int[] compareMapIds;
	public static int scoredCells;
	public static int scoreAccumulator;
	public static int[] pairMapIds;
	public static boolean matchFound;
	public static boolean timerPhase;
	public static boolean timerEnabled;
	public static boolean matchClaimed;
	public static boolean introShown;
	public static int timerColor;
	public static int timerTicks;
	public static byte boardRows;
	public static byte boardColumns;
	public static int firstFlipped;
	public static byte turnBacksPending;
	public static byte cardsLeft;
	public static int[] hintList;
	public static byte matchStreak;
	public static byte missStreak;
	public static short[] answerBuffer;
	public static short[] digits;
	public static short[] digitSlots;
	public static short[] keypadSlots;
	public static int keypadCursor;
	public static int answerLength;
	public static int codeSuccessEvent;
	public static int codeRetryEvent;
	public static int codeHintEvent;

	public static int codeHintInterval;
	public static int codeMissCount;
	public static boolean codeEntryChanged;
	public static boolean codeLockArmed;
	public static boolean recordsFromMenu;
	public static boolean musicOn;
	public static boolean fromSettings;
	public static short[] dialogTemplates;
	public static short[] dialogStack;
	public static int dialogDepth;
	public static short iconAnimId;
	public static short pendingEffect;
	public static short[][] menuEntries;

	public static boolean[] blinkFlags;
	public static boolean anyFlag;
	public static boolean exitRequested;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogTargetHeight;
	public static short[] sectionSizes;
	public static byte[] saveBuffer;
	public static int[] roomObjectCounts;
	/**
	 * lastTick is the only instance field; everything else is static and keeps its value across
	 * GameCanvas instances in the same VM, so the constructor must reset whatever a new canvas
	 * relies on.
	 */
	public long lastTick;
	/**
	 * -1 means no label id is held.
	 */
	public static int shownLabelId = -1;
	public static int usedSlotCount;
	/**
	 * slotSprite and the slot arrays below all have length 64. Changing one size without the
	 * others leaves a slot index valid in one array and out of range in another.
	 */
	public static short[] slotOrder = new short[64];
	public static Sprite[] slotSprite = new Sprite[64];
	/**
	 * Indexed by slot id, so ids passed to placeMarkers as the second sprite must be below 64.
	 */
	public static byte[] slotPalette = new byte[64];
	public static short[] slotX = new short[64];
	public static short[] slotY = new short[64];
	public static byte[] slotAnim = new byte[64];
	public static byte[] slotFrame = new byte[64];
	public static byte[] slotFrameTimer = new byte[64];
	public static byte[] slotDrawLayer = new byte[64];
	public static byte[] slotLoopMode = new byte[64];
	public static short[] slotDrawnX = new short[64];
	public static short[] slotDrawnY = new short[64];
	public static short[] slotBoxX = new short[64];
	public static short[] slotBoxY = new short[64];
	public static short[] slotBoxWidth = new short[64];
	public static short[] slotBoxHeight = new short[64];
	public static byte[] slotNextAnim = new byte[64];
	public static byte[] slotNextMode = new byte[64];
	public static short[] slotEvent = new short[64];
	public static short[] slotEventA = new short[64];
	public static short[] slotEventB = new short[64];
	// Animation slot flags: 4 holds the frame, 8 marks the end, 0x20 marks a change, 0x40 shows the slot.
	public static byte[] slotFlags = new byte[64];
	public static byte[] slotFlip = new byte[64];
	public static byte[] slotClipMode = new byte[64];

	public static int[] frameBounds = new int[4];

	/**
	 * Read as records of four ints. Record i starts at offsetTable[i].
	 */
	public static final int[] entryTable = {185, 173, 4, 0, 186, 174, 4, 0, 178, 168, 4, 0, 184, 172, 4, 0, 187, 175, 4, 0,
			183, 171, 4, 0, 182, 170, 4, 0, 180, 169, 4, 0, 189, 176, 4, 0, 0, 0, 2, 0, 0, 0, 1, 0, 153, 0, 3, 0, 155,
			0, 3, 0, 0, 0, 7, 0, 157, 0, 3, 0, 160, 0, 3, 0, 154, 0, 3, 0, 157, 0, 3, 1, 158, 0, 3, 0, 151, 0, 3, 0,
			163, 0, 3, 0, 128, 0, 3, 0, 129, 0, 3, 0, 130, 0, 3, 0, 149, 0, 3, 0, 150, 0, 3, 0, 70, 0, 3, 0, 161, 0, 3,
			0, 99, 0, 3, 0, 100, 0, 3, 0, 101, 0, 3, 0, 0, 0, 8, 0, 96, 0, 3, 0, 97, 0, 3, 0, 0, 0, 3, 0, 0, 0, 5, 0,
			147, 0, 3, 0, 138, 0, 3, 0, 145, 0, 3, 0, 190, 177, 4, 0, 140, 0, 3, 0, 179, 168, 4, 0, 0, 0, 9, 0, 146, 0,
			3, 0, 139, 0, 3, 1, 152, 0, 3, 0, 144, 0, 3, 0, 156, 0, 3, 0, 159, 0, 3, 1, 129, 0, 3, 1, 162, 0, 3, 0, 167,
			0, 3, 0, 165, 0, 3, 1, 181, 174, 4, 0, 143, 0, 3, 0, 0, 0, 3, 0, 188, 168, 4, 0, 166, 0, 3, 0, 164, 0, 3, 0,
			141, 0, 3, 2, 136, 0, 3, 2, 142, 0, 3, 0, 148, 0, 3, 0, 137, 0, 3, 1};

	/**
	 * offsetTable[i] is always 4 * i, the start of record i in entryTable. For example, index 3
	 * gives 12, the record {184, 172, 4, 0}.
	 */
	public static final int[] offsetTable = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72,
			76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 152, 156, 160, 164,
			168, 172, 176, 180, 184, 188, 192, 196, 200, 204, 208, 212, 216, 220, 224, 228, 232, 236, 240, 244, 248, 252};

	public static byte[][][] scriptData;
	public static short[] scriptIds;
	public static short[] scriptWait;
	public static int[][] scriptOffsets;
	public static byte[][] scriptSmoothMove;
	public static boolean scriptsWaiting = false;
	/**
	 * Until this is true, the talk scene's update step never sets the soft keys.
	 */
	public static boolean entryCellMatched = false;
	public static int queuedAction = -1;
	public static int queuedActionArg = -1;
	public static int[][] scriptResume;
	public static byte[][] scriptDoneFlags;
	public static boolean skipMode;
	public static int[][] scriptActorIds;

	public static int queuedScript = -1;
	public static boolean loopingFlag = false;

	public static int[] opArgSizes = {
		4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 0, 4, 2, 4, 0, 4, 10, 0, 0, 2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0, 0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 0
	};
	public static int[] eventQueue = new int[20];
	public static int eventCount;

	public static boolean mapDirty;
	public static int[] lineBreakBuffer = new int[200];

	/**
	 * Fills a triangle one horizontal line per row, top to bottom, with both end rows drawn.
	 * Vertices are first reordered so y1 <= y2 <= y3. If all three y values are equal, neither
	 * loop runs and nothing is drawn. Example: (0,0), (10,10), (0,20) draws row 5 from x=5 to x=0
	 * and row 15 from x=5 to x=0.
	 */
	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int t;
		// Moves the topmost vertex into slot 1. On a tie, vertex 2 is taken before vertex 3.
		if (y2 <= y1 && y2 <= y3) {
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		} else if (y3 <= y1 && y3 <= y2) {
			t = x1;
			x1 = x3;
			x3 = t;
			t = y1;
			y1 = y3;
			y3 = t;
		}
		// Orders the remaining two vertices so that y2 <= y3.
		if (y3 < y2) {
			t = x2;
			x2 = x3;
			x3 = t;
			t = y2;
			y2 = y3;
			y3 = t;
		}

		int yEnd, yStart;
		// The 1-3 edge spans the full height. It supplies one end of every row in both halves.
		int dx13 = x3 - x1;
		int dy13 = y3 - y1;
		yStart = y1;
        // The upper half runs between edge 1-2 and edge 1-3. Dividing by dy13 is safe here because
        // y3 >= y2 > y1. Integer division truncates, so x positions round toward zero.
        if (y2 > y1) {
            for (yEnd = (y2 - y1); yStart <= y2; yStart++) {
                g.drawLine(x1 + (x2 - x1) * (yStart - y1) / yEnd, yStart, x1 + dx13 * (yStart - y1) / dy13, yStart);
            }
        }

		// The lower half runs between edge 2-3 and edge 1-3. yStart carries over from the upper
		// loop, which leaves it at y2 + 1, so row y2 is not drawn twice. If y1 == y2, yStart is
		// still y1 and this loop starts at y2. dy13 is non-zero here because y3 > y2 >= y1.
		if (y3 > y2) {
			yEnd = (y3 - y2);
			while (yStart <= y3) {
				g.drawLine(x2 + (x3 - x2) * (yStart - y2) / yEnd, yStart, x1 + dx13 * (yStart - y1) / dy13, yStart);
				yStart++;
			}
		}
	}

	/**
	 * Linear scan over cacheKeys. Returns true on the first equal key.
	 */
	private static boolean hasCachedSprite(int id) {
		for (int i = 0; i < cacheKeys.length; i++) {
			if (id == cacheKeys[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * cacheKeys and cacheSprites are parallel: the sprite for cacheKeys[i] is cacheSprites[i]. cacheSprites must
	 * be at least as long as cacheKeys. Returns the first match, or null when no key matches.
	 */
	private static Sprite findCachedSprite(int id) {
		for (int i = 0; i < cacheKeys.length; i++) {
			if (id == cacheKeys[i]) {
				return cacheSprites[i];
			}
		}
		return null;
	}

	public GameCanvas() {
		setFullScreenMode(true);
		// instance is assigned before the calls at the end of the constructor, so those calls can
		// already reach this canvas through it.
		instance = this;
		sceneStack = new int[16];
		sceneDataOffsets = new int[16];
		sceneData = new byte[256];
		sceneIndex = -1;
		sceneDataPos = 0;

		roomIndex = -1;
		returnRoom = -1;

		needsRedraw2 = false;
		// Copies the reference screenGraphics holds at this moment. If screenGraphics is assigned
		// later, targetGraphics does not follow.
		targetGraphics = screenGraphics;
		frameCounterMillis = 0;

		ImageBank.loadStrings();
		numberText = new byte[8];
		hasSave = true;
		topHudEnabled = true;
		bottomHudEnabled = true;
		leftButtonId = -1;
		rightButtonId = -1;
		topicList = new short[64];
		answerList = new short[64];
		textQueue = new short[12];
		pageLineCounts = new byte[12];
		shakeTick = -1;
		pulseTick = -1;
		pulseDuration = -1;
		pulsePeriod = -1;
		charRangeStart = -1;
		charRangeEnd = -1;
		hasFocus = false;
		effectBoxesEnabled = true;
		effectBoxes = new int[12];
		effectBoxSteps = new int[12];
		sharedBounds = new int[4];
		savedViewStates = new int[3][5];
		levelSettings = new Actor[4];
		for (int i = 0; i < 4; i++) {
			levelSettings[i] = new Actor();
			levelSettings[i].init(13);
		}
		clipRect = new short[4];
		listPosition = 0;
		listTargetPosition = 0;
		uiSprites = new Sprite[14];
		cachedSprites = new Sprite[8];
		roomLabel = new short[3];
		cameraPos = new short[3];
		roomLabelShown = false;
		// Both cache arrays start with length 1 and must stay the same length for findCachedSprite
		// to index cacheSprites safely.
		cacheSprites = new Sprite[1];
		cacheKeys = new int[1];
		cacheSlot = 0;
		fillShorts(roomLabel, -1);
		scrollMarkerFirstId = -1;
		scrollMarkerSecondId = -1;
		choiceMarkerFirstId = -1;
		choiceMarkerSecondId = -1;
		blockEId = -1;
		blockFId = -1;
		blockCId = -1;
		blockDId = -1;
		talkMarkerFirstId = -1;
		talkMarkerSecondId = -1;
		talkScene = -1;
		exitRequested = false;
		tooltipText = null;
		scoreStats = new short[17];
		pendingDifficulty = 0;

		progress = new short[3];
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
		}
		caseScores = new short[4];
		for (int i = 0; i < 4; i++) {
			caseScores[i] = 0;
		}

		bestScores = new short[3][4];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				bestScores[i][j] = 0;
			}
		}
		cursorHandles = new short[6];
		for (int i = 0; i < cursorHandles.length; i++) {
			cursorHandles[i] = -1;
		}
		cursorPosX = 0;
		cursorPosY = 0;
		animTick = -1;
		alertTicks = 0;
		savedHoverLabel = -1;
		recordsFromMenu = false;
		musicOn = false;
		fromSettings = false;

		sceneLayers = new int[16];
		for (int i = 0; i < sceneLayers.length; i++) {
			sceneLayers[i] = -1;
		}
		eventDepth = 0;
		dirtyFlags = new int[27];

		widgetDirtyBits = new int[27];
		hintIndex = -1;
		clearSelection();
		menuItemIds = new short[4][64];
		menuItemStyles = new short[4][64];
		menuItemTypes = new short[4][64];
		menuItemCounts = new int[4];
		menuSelections = new int[4];
		menuScrollTops = new int[4];
		menuVisibleBottoms = new int[4];
		savedMenuSelections = new int[4];
		activeMenuIndex = 0;
		selectionHighlightId = -1;
		rightSoftKey = -1;
		leftSoftKey = -1;
		listedToolOffsets = new int[13];
		hoverTarget = -1;
		filterSlot = -1;
		panelGroup = -1;
		selectedCaseObject = -1;
		useConfirmed = false;
		fastForward = false;
		activeSlot2 = -1;
		focusedIndex = -1;
		savedCursorState = -1;
		cursorGlideSpeedX = 7;
		cursorGlideSpeedY = 7;
		endMarkerId = -1;
		toolCursorHandle = -1;
		pageHandle = -1;
		wrongToolCount = 0;
		overlayMode = 0;
		commandIds = new byte[60];
		commandArgs = new int[60];
		topBarBlinkFrozen = false;
		pairMapIds = new int[2];
		matchCount = 0;
		compareEvidence = null;
		compareMapIds = null;
		scoredCells = 0;
		scoreAccumulator = 0;
		boardRows = 4;
		boardColumns = 6;
		firstFlipped = -1;
		cardsLeft = 0;
		turnBacksPending = 0;
		answerBuffer = new short[4];
		digits = new short[8];
		digitSlots = new short[4];
		keypadSlots = new short[12];
		// The compound operators narrow back to short. The OR sets all 16 bits (-1), and the AND
		// then clears bit 8. The result is 0xFEFF, which is -257 as a short.
		savedFlags |= 0xffff;
		savedFlags &= ~0x100;
		dialogStack = new short[224];
		dialogDepth = 0;
		iconAnimId = -1;
		pendingEffect = -1;
		firstFontSpacing = new short[25];
		firstFontSpacing[0] = 0;
		firstFontSpacing[1] = 1;
		firstFontSpacing[2] = 0;
		firstFontSpacing[3] = 1;
		firstFontSpacing[4] = 0;
		firstFontSpacing[5] = 1;
		secondFontSpacing = new short[25];
		secondFontSpacing[0] = 0;
		secondFontSpacing[1] = -1;
		secondFontSpacing[2] = -1;
		secondFontSpacing[3] = -1;
		secondFontSpacing[4] = 0;
		secondFontSpacing[5] = -1;
		secondFontSpacing[6] = -1;
		effectBoxTextIds = new short[2];
		blinkingWidgetLayers = new short[25];
		blinkingWidgetIndices = new short[25];
		for (int i = 0; i < 25; i++) {
			blinkingWidgetLayers[i] = -1;
			blinkingWidgetIndices[i] = -1;
		}

		// These three calls come after every field above has its starting value. Moving them
		// earlier could have them see Java defaults instead.
		loadIndex();
		pushScene(4);
		initDebug();
	}

	/**
	 * midlet must be assigned before the canvas is first shown or hidden, because both callbacks
	 * dereference it without a check. Key state is reset before the midlet is told about the
	 * change.
	 */
	public final synchronized void showNotify() {
		resetKeys();

		midlet.startApp();
	}

	public final void hideNotify() {
		resetKeys();

		midlet.pauseApp();
	}

	public final void run() {
		lastFrameTime = System.currentTimeMillis();

		long dt;
		// The loop stops when gameThread becomes null, either set by other code or by the exit
		// check below.
		while (gameThread != null) {
			// Yielding on every pass lets other threads run while frames are being skipped.
			Thread.yield();
			// Skip the frame while halted, or when the frame interval has not yet passed
			if (appPaused || limitFrameRate && (dt = System.currentTimeMillis() - lastFrameTime) >= 0L && dt < 33L) {

				// && binds tighter than ||, so this reads as appPaused || (limitFrameRate && 0 <= dt <
				// 33). While appPaused is true, every frame is skipped regardless of time. If
				// limitFrameRate is false, frames are never throttled. A negative dt, from a clock that
				// moved backwards, draws a frame. For example, dt = 20 skips and dt = 33 draws,
				// giving at most about 30 frames per second.
				continue;
			}

			repaint();
			serviceRepaints();

			// serviceRepaints blocks until paint returns, so an exit request raised while painting
			// is seen on the same pass.
			if (ImageBank.exitRequest != null) {
				gameThread = null;
				break;
			}
		}
		// Runs on every loop exit, whether gameThread was cleared here or elsewhere.
		midlet.destroyApp(true);
	}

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
		long delta = now - lastTick;
		if (delta > 2500L && lastTick != 0L) {
			hideNotify();
			showNotify();
		}

		lastTick = now;

		if (appPaused) {
			return;
		}
		frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
		lastFrameTime = now;
		frameNewKeys = newKeys;
		frameHeldKeys = heldKeys;
		newKeys = (releasedKeys = 0);
		updateDebug();
		screenGraphics = null;
		processState(sceneIndex, 2);
		screenGraphics = gfx;
		processState(sceneIndex, 3);
		drawLabels();
		frameCounterMillis += frameDelta;

		if (frameCounterMillis > 83) {
			frameCounterMillis -= 83;
			frameCounter++;
		} else if (frameCounterMillis < 0) {
			frameCounterMillis = 0;
		}
	}

	private static void setSoftkeys(int firstId, int secondId) {
		byte[] firstText = (short) firstId != -1 ? getText((short) firstId) : null;
		byte[] secondText = (short) secondId != -1 ? getText((short) secondId) : null;
		if (leftSoftkeyLabel != secondText || rightSoftkeyLabel != firstText) {
			softkeyBarDirty = true;
		}
		leftSoftkeyLabel = secondText;
		rightSoftkeyLabel = firstText;
	}

	// The key sequences are empty in this build: an empty one registers no keys, so checkDebugKeys
	// (which reads its first key) skips the option and nothing can switch it on.
	private static void registerDebugOption(int index, byte[] keys, String name) {
		debugOptionNames[index] = name;
		debugKeySequences[index] = keys.length > 0 ? keys : null;
	}

	private static void initDebug() {
		registerDebugOption(0, new byte[]{}, "Fps Counter");
		registerDebugOption(1, new byte[]{}, "Free memory");
		registerDebugOption(2, new byte[]{}, "Total memory");
		fpsMillis = 0;
		registerCheatOptions();
	}

	private static void updateDebugStats() {
		applyCheatOptions();
		if ((frameCounter & 7) != 0) {
			return;
		}
		if (debugOptionOn[0]) {
			fpsMillis += frameDelta;
			int fps = 80000 / fpsMillis;
			labelTexts[0] = new StringBuffer().append("FPS : ").append(fps / 10).append(".").append(fps % 10).toString();
			fpsMillis = 0;
		}
		if (debugOptionOn[1]) {
			System.gc();
			long freeMemory = Runtime.getRuntime().freeMemory();
			labelTexts[1] = new StringBuffer().append("").append(freeMemory / 1024L).append(".")
					.append(freeMemory % 1024L).toString();
		}
		if (debugOptionOn[2]) {
			long totalMemory = Runtime.getRuntime().totalMemory();
			labelTexts[2] = new StringBuffer().append("").append(totalMemory / 1024L).append(".")
					.append(totalMemory % 1024L).toString();
		}
	}

	// Steps through each option's key sequence and toggles the option when it is complete.
	private static void checkDebugKeys() {
		for (int i = 0; i < 16; i++) {
			if (debugKeySequences[i] != null) {
				int key = 1 << debugKeySequences[i][debugKeyProgress[i]];
				if (isKeyPressed(key)) {
					debugKeyProgress[i]++;
					if (debugKeyProgress[i] >= debugKeySequences[i].length) {
						debugOptionOn[i] = !debugOptionOn[i];
						debugKeyProgress[i] = 0;
						if (!debugOptionOn[i]) {
							labelTexts[i] = null;
						}
					}
				} else if (isAnyKeyPressed()) {
					debugKeyProgress[i] = 0;
				}
			}
		}
	}

	private static void updateDebug() {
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
		screenGraphics.setColor(screenColor);
		screenGraphics.setClip(screenClipX, screenClipY, screenClipWidth, screenClipHeight);
	}

	private static void saveClip() {
		screenClipX = screenGraphics.getClipX();
		screenClipY = screenGraphics.getClipY();
		screenClipWidth = screenGraphics.getClipWidth();
		screenClipHeight = screenGraphics.getClipHeight();
		screenColor = screenGraphics.getColor();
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
		sceneDataOffsets[sceneIndex + 1] = sceneDataPos;
		processState(sceneIndex, 0);
	}

	private static void popScene() {
		if ((sceneStack[sceneIndex] & 0x80000000) != 0) {
			sceneStack[sceneIndex] &= 0x7fffffff;
			processState(sceneIndex, 4);
		}
		processState(sceneIndex, 1);
		sceneStack[sceneIndex--] = -1;
		sceneDataPos = sceneDataOffsets[sceneIndex + 1];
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

	/**
	 * Pending events: effects, animation slots, menus and scripts post an id, and the code waiting
	 * for it takes it with takeEvent. An effect posts its id with 0x100 added (shake 12 as 268),
	 * which counts as the same event. An id already pending is not posted twice.
	 */
	private static void queueEvent(int event) {
		if (findEvent(event) < 0 && eventCount < eventQueue.length) {
			eventQueue[eventCount++] = event;
		}
	}

	// Index of pending event n (or 0x100 | n), or -1.
	private static int findEvent(int event) {
		for (int i = 0; i < eventCount; i++) {
			if ((eventQueue[i] | 0x100) == (event | 0x100)) {
				return i;
			}
		}
		return -1;
	}

	// Takes pending event n (or 0x100 | n) off the queue. As a statement it drops a stale one.
	private static boolean takeEvent(int event) {
		int i = findEvent(event);
		if (i < 0) {
			return false;
		}
		System.arraycopy(eventQueue, i + 1, eventQueue, i, --eventCount - i);
		return true;
	}

	private static void dispatchScene(int scene, int index, int phase) {
		switch (scene) {
			case 0:
				handleSpeechBoxState(index, phase);
				return;
			case 1:
				handleCodePuzzleState(phase);
				return;
			case 2:
				handleRoomState(phase);
				return;
			case 3:
				handleItemPanelState(index, phase);
				return;
			case 4:
				handleSplashState(phase);
				return;
			case 5:
				handleTalkScene(index, phase);
				return;
			case 6:
				handleLoaderState(index, phase);
				return;
			case 7:
				creditsHandler(index, phase);
				return;
			case 8:
				mainMenuHandler(index, phase);
				return;
			case 9:
				handleInfoPanelState(phase);
				return;
			case 10:
				handlePageState(index, phase);
				break;
			case 11:
				dialogHandler(index, phase);
				return;
			case 13:
				handleListSelector(index, phase);
				return;
			case 14:
				handleOverlayState(phase);
				return;
			case 15:
				handleCompareState(index, phase);
				return;
			case 16:
				handleMemoryState(phase);
				return;
			case 17:
				handlePanningViewState(phase);
				return;
			case 18:
				handleSoundPromptState(phase);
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
		targetGraphics = screenGraphics;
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
			hintMarkerTimer = 0;
			hintMarkersShown = false;
		}
		dispatchScene(sceneStack[sceneIndex] & 0x7fffffff, index, phase);
		switch (phase) {
			case 1:
				sceneLayers[index] = -1;
				break;
			case 2:
				updateEffects();
				tickCounter();
				if (!isSliding) {
					updateAnims(-1);
				}
				if (paintOffsetX > 0) {
					paintOffsetX--;
					resetLayout(index);
				}
				if (paintOffsetY > 0) {
					paintOffsetY -= Math.min(frameDelta, 75);
					if (paintOffsetY <= 0 && soundQueued) {
						SoundPlayer.play(102);
						soundQueued = false;
						return;
					}
				}
				break;
			case 3:
				{
					updatePulse();
					drawSoftkeyHint();
					int layer = 2;
					while (layer > 0) {
						layer--;
						drawAnimLayer(layer, true);
					}
					if (softkeyBarDirty) {
						screenGraphics.setClip(0, 308, 240, 12);
						if (leftSoftkeyLabel != null) {
							fonts[0].palette = softkeyPalette;
							fonts[0].drawText(screenGraphics, leftSoftkeyLabel, 1, 319, 36);
						}
						if (rightSoftkeyLabel != null) {
							fonts[0].palette = softkeyPalette;
							fonts[0].drawText(screenGraphics, rightSoftkeyLabel, 239, 319, 40);
						}
						softkeyBarDirty = false;
						return;
					}
					break;
				}
			case 4:
				// The active list's selection is kept aside (in savedMenuSelections) for a show to put back after
				// the layout rebuilt the list.
				savedMenuSelections[activeMenuIndex] = menuSelections[activeMenuIndex];
				resetKeys();
				setAnimVisible(blockEId, false);
				setAnimVisible(blockFId, false);
				setAnimVisible(choiceMarkerFirstId, false);
				setAnimVisible(choiceMarkerSecondId, false);
				setAnimVisible(blockCId, false);
				setAnimVisible(blockDId, false);
				setAnimVisible(scrollMarkerFirstId, false);
				setAnimVisible(scrollMarkerSecondId, false);
				setAnimVisible(listMarkerFirstId, false);
				setAnimVisible(listMarkerSecondId, false);
				if (selectionHighlightId != -1) {
					finishAnim(selectionHighlightId);
					resumeAnim(selectionHighlightId);
					selectionHighlightId = -1;
					return;
				}
				break;
			case 5:
				resetLayout(index);
				resetKeys();
				return;
			case 6:
				if (!soundQueued) {
					soundQueued = SoundPlayer.isPlaying(102);
				}
				processState(index, 4);
				SoundPlayer.stopAll();
				SoundPlayer.freeResources();
				return;
			case 7:
				{
					processState(index, 5);
					menuSelections[activeMenuIndex] = savedMenuSelections[activeMenuIndex];
					if ((sceneStack[sceneIndex] & 0x7fffffff) != 3 && (sceneStack[sceneIndex] & 0x7fffffff) != 6
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 11 && (sceneStack[sceneIndex] & 0x7fffffff) != 10
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 7 && (sceneStack[sceneIndex] & 0x7fffffff) != 1
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 14 && (sceneStack[sceneIndex] & 0x7fffffff) != 8
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 18 && (sceneStack[sceneIndex] & 0x7fffffff) != 9
							&& (sceneStack[sceneIndex] & 0x7fffffff) != 13 && effectBoxes[5] != 2) {
						if (talkScene != -1) {
							handleAction(12, 0);
						} else if (counterValue == 1) {
							handleAction(22, 0);
						} else if (counterValue != -1) {
							handleAction(21, 0);
						}
					}
					if (isScrolling) {
						paintOffsetY = 1000;
					} else if ((sceneStack[sceneIndex] & 0x7fffffff) != 6 && !isSliding && levelSettings != null
							&& activeLevel < levelSettings.length && levelSettings[activeLevel] != null
							&& levelSettings[activeLevel].getParam(12) != -1) {
						SoundPlayer.stopAll();
						SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
						restartMusic = false;
					}
					paintOffsetX = 4;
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
		if (usedSlotCount >= 64) {
			return -1;
		}
		short slot = slotOrder[usedSlotCount];
		usedSlotCount++;
		slotDrawnX[slot] = 0;
		slotDrawnY[slot] = 0;
		slotBoxX[slot] = 0;
		slotBoxY[slot] = 0;
		slotBoxWidth[slot] = 0;
		slotBoxHeight[slot] = 0;
		slotEventA[slot] = 0;
		slotEventB[slot] = 0;
		slotFlags[slot] = 0;
		slotFlip[slot] = 0;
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
		slotSprite[slot] = sprite;
		slotPalette[slot] = (byte) kind;
		slotX[slot] = (short) x;
		slotY[slot] = (short) y;
		slotFlip[slot] = (byte) layer;
		setAnim(slot, anim, 0);
		slotDrawLayer[slot] = (byte) paramA;
		slotLoopMode[slot] = (byte) loopMode;
		slotFlags[slot] |= flagA ? 1 : 0;
		slotFlags[slot] |= flagB ? 2 : 0;
		slotFlags[slot] |= 0x40;
		slotNextAnim[slot] = (byte) nextAnim;
		slotNextMode[slot] = (byte) nextMode;
		slotEvent[slot] = (short) event;
		setAnimVisible(slot, true);
	}

	private static void setAnimVisible(short slot, boolean visible) {
		if (slot < 0) {
			return;
		}
		if (visible) {
			slotFlags[slot] |= 0x40;
		} else {
			slotFlags[slot] &= ~0x40;
		}
		slotFlags[slot] |= 0x20;
	}

	private static void setAnim(short slot, int anim, int frame) {
		if (slot < 0) {
			return;
		}
		slotAnim[slot] = (byte) anim;
		slotFrame[slot] = (byte) frame;
		slotFrameTimer[slot] = 0;
		if (slotSprite[slot] != null) {
			slotFrameTimer[slot] = (byte) slotSprite[slot].getFrameDuration(anim, frame);
		}
		slotFlags[slot] |= 0x20;
	}

	private static void finishAnim(short slot) {
		if (slot < 0) {
			return;
		}
		slotFlags[slot] |= 8;
	}

	private static void resumeAnim(short slot) {
		if (slot < 0) {
			return;
		}
		slotFlags[slot] &= ~4;
	}

	private static void setAnimPosition(short slot, int x, int y) {
		if (slot < 0) {
			return;
		}
		slotX[slot] = (short) x;
		slotY[slot] = (short) y;
	}

	// The sprite a slot plays, or null for no slot (-1).
	private static Sprite getSprite(short slot) {
		return slot < 0 ? null : slotSprite[slot];
	}

	// The animation a slot plays, or -1 for no slot.
	private static int getAnim(short slot) {
		return slot < 0 ? -1 : slotAnim[slot];
	}

	// The 0x40 bit setAnimVisible sets; false for no slot.
	private static boolean isAnimationVisible(short slot) {
		return slot >= 0 && (slotFlags[slot] & 0x40) != 0;
	}

	private static void freeAnim(int index) {
		if (usedSlotCount > 0) {
			usedSlotCount--;
			short slot = slotOrder[index];
			slotOrder[index] = slotOrder[usedSlotCount];
			slotOrder[usedSlotCount] = slot;
			slotSprite[slot] = null;
		}
	}

	// Advances the animation in the slot by one tick and fires its frame events.
	private static void updateAnim(int slot) {
		if (slot < 0) {
			return;
		}
		int index = slot;
		if ((slotFlags[index] & 4) == 0) {
			boolean finished = (slotFlags[index] & 8) != 0;
			if (finished) {
				slotFlags[index] |= 0x10;
			}
			Sprite sprite = slotSprite[index];
			if (sprite != null && !finished) {
				int steps = 1;
				while (steps > 0) {
					byte timer = --slotFrameTimer[index];
					if (timer <= 0) {
						int frame = slotFrame[index] + 1;
						byte anim = slotAnim[index];
						int frameCount = sprite.getFrameCount(anim);
						slotFlags[index] |= 0x20;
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
									slotFlags[index] |= 8;
									queueEvent(slotEvent[index]);
									break;
								case 2:
									frame = 0;
									slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, 0);
									queueEvent(slotEvent[index]);
									break;
								case 3:
									frame = frameCount - 1;
									slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, frame);
									slotFlags[index] |= 4;
									queueEvent(slotEvent[index]);
									break;
								default:
									break;
							}
							slotFrame[index] = (byte) frame;
						} else {
							byte frameFlags = sprite.frameData[(sprite.animStart[anim] + frame) * 5 + 4];
							if ((frameFlags & 0x10) != 0) {
								queueEvent(slotEventA[index]);
							}
							if ((frameFlags & 0x20) != 0) {
								queueEvent(slotEventB[index]);
							}
							slotFrame[index] = (byte) frame;
							slotFrameTimer[index] = (byte) sprite.getFrameDuration(anim, frame);
						}
					}
					if (--steps > 0 && (slotFlags[index] & 0xc) != 0) {
						break;
					}
				}
			}
		}
	}

	// MIDP game canvas: sprite slots and scripts.

	/**
	 * First pass: the index does not advance after freeAnim(i), and usedSlotCount is re-read every
	 * pass, so the loop depends on freeAnim changing position i or the count. Second pass: a
	 * flag of -1 ticks every slot; any other value ticks only slots whose slotDrawLayer equals it.
	 */
	private static void updateAnims(int flag) {
		int i = 0;
		while (i < usedSlotCount) {
			int idx = slotOrder[i];
			if ((slotFlags[idx] & 0x10) != 0)
				freeAnim(i);
			else
				i++;
		}
		for (i = 0; i < usedSlotCount; i++) {
			int idx = slotOrder[i];
			if ((flag == -1) || (flag == slotDrawLayer[idx]))
				updateAnim(idx);
		}
	}

	/**
	 * leaveRoom: ends the room's cursor slots and the hint markers on its targets (getAttr(5) holds
	 * the marker slot + 1), which would otherwise go on being drawn over the next scene. The next
	 * room's resume makes new ones. A talk scene's group may have no targets.
	 */
	private static void clearAnimations() {
		for (int i = 0; i < cursorHandles.length; i++) {
			if (cursorHandles[i] != -1) {
				finishAnim(cursorHandles[i]);
				resumeAnim(cursorHandles[i]);
				cursorHandles[i] = -1;
			}
		}
		if (targets[activeLevel] != null) {
			clearHintMarkers();
		}
	}

	private static void drawAnimLayer(int layer, boolean clip) {
		for (int i = 0; i < usedSlotCount; i++) {
			int idx = slotOrder[i];
			if (slotDrawLayer[idx] != layer)
				continue;
			Sprite sp = slotSprite[idx];
			if ((sp == null) || ((slotFlags[idx] & 0x8) != 0)) {
				// Hidden, sprite-less or unflagged slots get a zero box, so no stale bounds from
				// an earlier frame remain.
				slotBoxX[idx] = slotBoxY[idx] = slotBoxWidth[idx] = slotBoxHeight[idx] = 0;
				continue;
			}
			if ((slotFlags[idx] & 0x40) == 0) {
				slotBoxX[idx] = slotBoxY[idx] = slotBoxWidth[idx] = slotBoxHeight[idx] = 0;
				continue;
			}
			int origKind = sp.palette;
			// The Sprite may be shared by several slots, so this slot's slotPalette is swapped in as the
			// palette only for this draw and then put back.
			sp.palette = slotPalette[idx];
			if (clip)
				setClipRect(screenGraphics, slotClipMode[idx]);
			sp.paintFrame(screenGraphics, slotAnim[idx], slotFrame[idx], slotX[idx], slotY[idx], slotFlip[idx], 0, 0);
			if (sp.palette != origKind)
				sp.palette = origKind;
			slotDrawnX[idx] = slotX[idx];
			slotDrawnY[idx] = slotY[idx];
			sp.getFrameBounds(frameBounds, slotAnim[idx], slotFrame[idx], 0, 0, 0, 0, 0);
			// After drawing, slotBoxX/Y hold the frame box's top-left on screen and slotBoxWidth/Height its
			// width and height. The frameBounds values carry 8 fractional bits, so 2560 becomes 10
			// pixels.
			slotBoxX[idx] = (short)(slotX[idx] + (frameBounds[0] >> 8));
			slotBoxY[idx] = (short)(slotY[idx] + (frameBounds[1] >> 8));
			// Subtraction binds before the shift, so this is (right - left) >> 8. For example,
			// 5632 - 512 gives a width of 20.
			slotBoxWidth[idx] = (short)(frameBounds[2] - frameBounds[0] >> 8);
			slotBoxHeight[idx] = (short)(frameBounds[3] - frameBounds[1] >> 8);
		}
	}

	/**
	 * Returns the slot index, not the list position, or -1 if nothing matches. An anim of -1
	 * matches any animation.
	 */
	private static short findAnim(Sprite sprite, int anim) {
		for (int i = 0; i < usedSlotCount; i++) {
			short idx = slotOrder[i];
			if ((slotSprite[idx] == sprite) && ((slotAnim[idx] == anim) || (anim == -1)))
				return idx;
		}
		return -1;
	}

	/**
	 * Sets bit 0x8, which drawAnimLayer treats as hidden.
	 */
	private static void finishSpriteAnims(Sprite sprite, int anim) {
		for (int i = 0; i < usedSlotCount; i++) {
			int idx = slotOrder[i];
			if ((slotSprite[idx] == sprite) && ((slotAnim[idx] == anim) || (anim == -1)))
				slotFlags[idx] = (byte)(slotFlags[idx] | 0x8);
		}
	}

	private static void setAnimClipMode(short idx, int clipMode) {
		if (idx < 0)
			return;
		slotClipMode[idx] = (byte)clipMode;
	}

	private static void parseScripts(byte[] block) {
		if (block.length <= 0)
			return;
		queuedScript = -1;
		int p = 0;
		// The script count and object count are signed bytes, so each must be 0 to 127.
		int count = block[(p++)];
		scriptData = new byte[count][][];
		scriptIds = new short[count];
		scriptOffsets = new int[count][];
		scriptActorIds = new int[count][];
		scriptResume = new int[count][];
		scriptSmoothMove = new byte[count][];
		for (int i = 0; i < count; i++) {
			// IDs are 16-bit little-endian: bytes 0x34, 0x12 give 0x1234.
			scriptIds[i] = ((short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8)));
			p += 2;
			int objects = block[(p++)];
			p += 2;
			scriptData[i] = new byte[objects][];
			scriptOffsets[i] = new int[objects];
			scriptActorIds[i] = new int[objects];
			scriptResume[i] = new int[objects];
			scriptSmoothMove[i] = new byte[objects];
			for (int o = 0; o < objects; o++) {
				int start = p;
				int objectType = block[(p++)];
				scriptSmoothMove[i][o] = block[(p++)];
				// Only type-2 objects carry an actor ID. updateScripts later resolves it with
				// Actor.find.
				if (objectType == 2) {
					int actorID = (block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8);
					scriptActorIds[i][o] = actorID;
					p += 2;
				}
				int groups = (short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8));
				p += 2;
				int labelPos = p;
				for (int group = 0; group < groups; group++) {
					// Each group starts with a 2-byte duration (maxtime in updateScripts) and a
					// 1-byte command count.
					p += 2;
					int commands = block[(p++)];
					for (int command = 0; command < commands; command++) {
						int cmd = (short)((block[p] & 0xFF) + ((block[(p + 1)] & 0xFF) << 8));
						p += 2;
						// Opcodes from 100 upward take their operand length from opArgSizes.
						if (cmd >= 100) {
							p += getOpSize(cmd);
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
				int dataLength = p - start;
				// The 2 extra bytes hold the relative command start, so resetScripts can rewind
				// the object later.
				scriptData[i][o] = new byte[dataLength + 2];
				scriptOffsets[i][o] = (labelPos - start);
				System.arraycopy(block, start, scriptData[i][o], 0, dataLength);
				// the command start offset is appended as two trailing bytes
				scriptData[i][o][dataLength] = ((byte)(scriptOffsets[i][o] & 0xFF));
				scriptData[i][o][(dataLength + 1)] = ((byte)(scriptOffsets[i][o] >> 8 & 0xFF));
			}
		}
		scriptWait = new short[count];
		resetScripts();
	}

	private static void rewindScript(int script) {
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
		scriptsWaiting = false;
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
		queuedAction = -1;
		entryCellMatched = false;
		skipMode = false;
	}

	/**
	 * loopingFlag is set again on every pass because startScript and completeScript can clear it.
	 */
	private static void runPendingScripts() {
		loopingFlag = true;
		while (hasActiveScript()) {
			loopingFlag = true;
			updateScripts();
		}
		flushScripts();
	}

	private static void startScript(int id) {
		if (id < 0)
			return;
		loadedRoom = roomIndex;
		scriptWait[id] = 0;
		loopingFlag = false;
	}

	private static boolean startQueuedScript() {
		if (!hasActiveScript() && (queuedScript >= 0)) {
			rewindScript(queuedScript);
			boolean p = loopingFlag;
			startScript(queuedScript);
			queuedScript = -1;
			if (p)
				runPendingScripts();
			return true;
		}
		fireTriggers(triggerConditions, -1, -1);
		return false;
	}

	/**
	 * Marks the script as done for loadedRoom. Opcode 152 reads this mark to skip sections. The
	 * save step runs only when the current level has levelObjects, with roomIndex swapped in
	 * temporarily.
	 */
	private static void completeScript(int script) {
		scriptDoneFlags[loadedRoom][script] = 1;
		scriptWait[script] = -2;
		if (queuedScript == -1)
			loopingFlag = false;
		endScriptWait();
		if ((levelObjects == null) || (levelObjects[activeLevel] == null))
			return;
		int old = roomIndex;
		roomIndex = loadedRoom;
		saveState();
		if (overlayMode != 1)
			saveSaveData();
		roomIndex = old;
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

	/**
	 * True once the room's script with this id has run to its end, by the mark completeScript
	 * leaves (the one opcode 152 reads).
	 */
	private static boolean isEventDone(int id) {
		int script = indexOfScript(id);
		return script >= 0 && scriptDoneFlags[roomIndex][script] == 1;
	}

	/**
	 * Room resume: starts the room's own script. Its id is field 6 of the room's 8-short record,
	 * the one field no other code reads; -1 (no script) is ignored by runScript.
	 */
	private static void initRoomScript(int room) {
		runScript(sceneTable[room * 8 + 6]);
	}

	private static boolean canSchedule() {
		if (scriptsWaiting)
			return false;
		return hasActiveScript();
	}

	private static void endScriptWait() {
		queuedAction = -1;
		queuedActionArg = -1;
		if (queuedAction != -1)
			return;
		scriptsWaiting = false;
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
	private static int[] readTriggerConditions(int scriptIndex) {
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
					int opcode = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
					p += 2;
					if ((opcode == 141) || (opcode == 142) || (opcode == 143) || (opcode == 144) || (opcode == 145) || (opcode == 146)) {
						int conditionType = 1;
						int x = (short)readShortLE(code, p);
						p += 2;
						int y = (short)readShortLE(code, p);
						p += 2;
						// 142 reads a third short into y and keeps only the low 8 bits of x. 144
						// and 145 combine y << 8 with the following short.
						if (opcode == 142) {
							conditionType = 2;
							y |= (short)readShortLE(code, p);
							p += 2;
							x &= 255;
						} else if (opcode == 143) {
							conditionType = 4;
						} else if (opcode == 146) {
							conditionType = 7;
						} else if ((opcode == 144) || (opcode == 145)) {
							conditionType = opcode == 144 ? 5 : 6;
							int more = (short)readShortLE(code, p);
							p += 2;
							y = (short)(y << 8 | more);
						}
						result[(index++)] = packCondition(conditionType, x, y);
					} else if (opcode >= 100) {
						p += getOpSize(opcode);
					} else {
						// The other ops' operands, as parseScripts skips them.
						switch (opcode)
						{
						case 11:
						case 12:
						case 21:
						case 31:
						case 41:
						case 23:
						case 24:
						case 43:
						case 44:
							p += 4;
							break;
						case 13:
							p += 5;
							break;
						case 32:
						case 22:
						case 42:
							p++;
							break;
						case 34:
						case 35:
						case 36:
							p += 2;
						case 37:
						case 38:
						case 39:
							p += (opcode - 34) % 3 + 1 << 1;
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return result;
	}

	private static void updateScripts() {
		if (scriptIds == null)
			return;
		if (queuedAction != -1)
			checkScriptWait(queuedAction, queuedActionArg);
		if (scriptsWaiting)
			return;

		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptWait[i] >= 0) {
				int finished = 1;
				byte[][] data = scriptData[i];
				// tclock is this tick's count before the increment.
				int tclock = scriptWait[i]++;
				for (int o = 0; o < data.length; o++) {
					Actor actor = null;
					byte[] code = data[o];
					if (scriptOffsets[i][o] < code.length - 2) {
						int objectType = code[0];
						if (objectType == 2)
							actor = Actor.find(scriptActorIds[i][o]);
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
							int opcode = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
							p += 2;
							if (opcode >= 100) {
								// Opcode 152 opens a skipped section when not looping and either
								// the script is already completed for this room or flag bit 0x2 is
								// clear. Opcode 153 closes it.
								if ((!loopingFlag) && (opcode == 152) && ((scriptDoneFlags[roomIndex][i] == 1) || ((savedFlags & 0x2) != 2)))
									skipMode = true;

								if ((!loopingFlag) && (opcode == 153) && (skipMode))
									skipMode = false;

								if (skipMode)
									p += getOpSize(opcode);
								else {
									p += executeOp(opcode, code, p, tclock, maxtime);
									// An op that leaves an action pending pauses the script
									// mid-group. The decrement undoes this tick's increment.
									// Example: pausing after command 3 at byte 40 stores (40 <<
									// 16) | 4.
									if ((scriptsWaiting) && (cmd + 1 != cmdCount) && (!loopingFlag)) {
										// low 16 bits: next command, high 16 bits: read position
										scriptResume[i][o] = cmd + 1 & 0xFFFF | (short)p << 16;
										scriptWait[i] -= 1;
										return;
									}
								}
							} else if (skipMode) {
								switch (opcode)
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
								case 24:
								case 44:
									p += 4;
									break;
								case 23:
								case 43:
									p += 4;
									break;
								case 34:
								case 35:
								case 36:
									p += 2;
								case 37:
								case 38:
								case 39:
									p += (opcode - 34) % 3 + 1 << 1;
									break;
								default:
									break;
								}
							} else {
								switch (opcode)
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
										x = actor != null ? actor.getAttr(2) : cameraCenterX;
									if (y == -1)
										y = actor != null ? actor.getAttr(3) : cameraCenterY;
									// Targets are taken only while the group's time has not run
									// out. Opcode 11 adds a fixed 120, 108 offset.
									if (tclock <= maxtime) {
										targetx = x;
										targety = y;
										if (opcode == 11) {
											targetx += 120;
											targety += 108;
										}
										maxclock = maxtime;
									}
									// Smooth-move objects do not jump here; the interpolation below
									// moves them step by step.
									if (scriptSmoothMove[i][o] == 1)
										continue;
									if (objectType == 1)
										updateCamera(targetx, targety);
									else if (actor != null) {
										actor.setAttr(2, targetx);
										actor.setAttr(3, targety);
									}
									continue;
								}
								case 13:
								{
									int objectIndex = (short)(code[(p++)] & 0xFF);
									int dx = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									int dy = (short)((code[p] & 0xFF) + ((code[(p + 1)] & 0xFF) << 8));
									p += 2;
									if (tclock <= maxtime) {
										Actor target = Actor.find(scriptActorIds[i][objectIndex]);
										if (target != null) {
											int currentX = target.getAttr(2);
											int currentY = target.getAttr(3);
											targetx = currentX + dx;
											targety = currentY + dy;
											if (target.hasImage()) {
												measureSpriteFrame(activeSprites[target.spriteIndex], target.getAttr(5), 0);
												targetx += sharedBounds[2] >> 1;
												targety += sharedBounds[3] >> 1;
											} else if (target.isTarget()) {
												targetx += target.getParam(3) >> 1;
												targety += target.getParam(4) >> 1;
											}
											moveCursorTo(targetx, targety);
											maxclock = maxtime;
										}
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (maxtime <= tclock) {
										int anim = code[p];
										if (actor != null)
											actor.setAttr(5, anim);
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
								if ((args = (opcode - 34) % 3 + 1) >= 1)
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
						// finished stays 1 only if every object has reached its trailing offset bytes
						// and no action is pending.
						if ((scriptOffsets[i][o] < code.length - 2) || (scriptsWaiting))
							finished = 0;
						if ((maxclock >= 0) && (scriptSmoothMove[i][o] == 1)) {
							if (objectType == 1) {
								// The divisor is at least 1, because maxclock is set only when
								// tclock <= maxtime. Example: 30 px left with maxclock 10 and
								// tclock 7 moves 30 / 4 = 7 px.
								int offx = (targetx - cameraCenterX) / (maxclock - tclock + 1);
								int offy = (targety - cameraCenterY) / (maxclock - tclock + 1);
								cameraCenterX += offx;
								cameraCenterY += offy;
								updateCamera(cameraCenterX, cameraCenterY);
							} else if (actor != null) {
								int offx = (targetx - actor.getAttr(2)) / (maxclock - tclock + 1);
								int offy = (targety - actor.getAttr(3)) / (maxclock - tclock + 1);
								actor.setAttr(2, actor.getAttr(2) + offx);
								actor.setAttr(3, actor.getAttr(3) + offy);
							}
						}
					}
				}
				if (finished != 0) {
					completeScript(i);
					rewindScript(i);
					startQueuedScript();
				}
			}
		}
	}

	/**
	 * Action 7 is ignored. When a script is running and not already waiting, scriptsWaiting is set so
	 * updateScripts pauses until the action clears.
	 */
	private static void startScriptWait(int action, int argument) {
		if (action == 7)
			return;
		if (canSchedule())
			scriptsWaiting = true;
		queuedAction = action;
		queuedActionArg = argument;
	}

	private static int getOpSize(int command) {
		// The opArgSizes table is indexed from opcode 100.
		return opArgSizes[(command - 100)];
	}

	/**
	 * Runs script op 100-162 at code[p] and returns its operand bytes (opArgSizes). Operands are
	 * 16-bit little-endian, one per int parameter of the method called. An op acts once, on the
	 * tick its group's time is up (as ops 22/32/42 do); before that it is only stepped over.
	 *
	 * 159 takes setAnimatedBox's 9 ints, 138 openSpeechBox's 4 (the text box scripts open). The 6-byte
	 * ops take the 3-int setters that fire triggers (setProgressFlag, setFlagBit, setItemState) and
	 * startLetterbox, the letterbox whose end (event 7) wait 9 waits for, as waits 5 and 2 wait for
	 * the ends of startShake and startPulse. setObjectFlags with notifyObjectFlags, and raiseItemLevel,
	 * fire conditions 1 and 2. 123 opens state 14, whose mode only writeShortBE writes. 141-146 are
	 * trigger conditions (read by readTriggerConditions) and 152/153 mark skipped sections: like the ops
	 * without a case, they do nothing here. 109 is openPage(mode, value), whose sub-state page 3
	 * (the panning view) nothing else opens; 130 arms the code lock that the next close-up (107)
	 * shows; 162 ends a case (computeResults: its score and rating, page 19).
	 */
	private static int executeOp(int op, byte[] code, int p, int tclock, int maxtime) {
		int size = getOpSize(op);
		if (tclock < maxtime)
			return size;
		int a = size < 2 ? 0 : (short)readShortLE(code, p);
		int b = size < 4 ? 0 : (short)readShortLE(code, p + 2);
		int c = size < 6 ? 0 : (short)readShortLE(code, p + 4);
		switch (op)
		{
		case 100:
			startScriptWait(a, b);
			break;
		case 101:
			notifyObjectFlags(a, setObjectFlags(a, b), b);
			break;
		case 102:
			setProgressFlag(a, b, c);
			break;
		case 103:
			raiseItemLevel(a, b);
			break;
		case 104:
			setItemField(a, b);
			break;
		case 105:
			startPulse(a, b);
			break;
		case 106:
			startBlink(a, b);
			break;
		case 107:
			openCloseUp(a, b);
			break;
		case 108:
			handleAction(a, b);
			break;
		case 109:
			openPage(a, b);
			break;
		case 111:
			startShake(a);
			break;
		case 113:
			queueEvent(a);
			break;
		case 114:
			setFlagBit(a, b, c);
			break;
		case 115:
			runScript(a);
			break;
		case 116:
			SoundPlayer.play(a);
			break;
		case 117:
			endLetterbox(a);
			break;
		case 118:
			outlineArea(a);
			break;
		case 120:
			hideCursor();
			break;
		case 121:
			showCursor();
			break;
		case 123:
			sceneDataPos = sceneDataOffsets[sceneIndex + 1];
			writeShortBE(sceneData, sceneDataPos, a);
			sceneDataPos += 2;
			pushScene(14);
			break;
		case 125:
			createLeftButtonEffect();
			break;
		case 128:
			removeLeftButton();
			break;
		case 129:
			createRightButtonEffect();
			break;
		case 130:
			armCodeLock(Actor.find(a).params);
			break;
		case 135:
			removeRightButton();
			break;
		case 136:
			setItemState(a, b, c);
			break;
		case 138:
			openSpeechBox(a, b, c, (short)readShortLE(code, p + 6));
			break;
		case 155:
			startLetterbox(a, b, c);
			break;
		case 159:
			setAnimatedBox(a, b, c, (short)readShortLE(code, p + 6), (short)readShortLE(code, p + 8),
					(short)readShortLE(code, p + 10), (short)readShortLE(code, p + 12),
					(short)readShortLE(code, p + 14), (short)readShortLE(code, p + 16));
			break;
		case 162:
			computeResults();
			break;
		default:
			break;
		}
		return size;
	}

	private static void checkScriptWait(int action, int argument) {
		int event = -1;
		switch (action)
		{
		case 1:
			event = 17;
			if (findEvent(event) >= 0)
				setSoftkeyRecords(rightSoftKey, 0);
			else
				setSoftkeyRecords(rightSoftKey, 14);
			break;
		case 2:
			event = 13;
			break;
		case 3:
			event = 10;
			break;
		case 4:
			// The first call starts the timer at 0. Later calls add frameDelta until the total
			// reaches argument.
			if (filterType == -1)
				filterType = 0;
			else {
				filterType += frameDelta;
				if (filterType >= argument) {
					filterType = -1;
					endScriptWait();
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
			endScriptWait();
			break;
		case 8:
			event = 17;
			break;
		case 9:
			event = 7;
			break;
		case 0:
			if (isWaitedSoundDone())
				endScriptWait();
			break;
		default:
			break;
		}
		// The queue is cleared only when takeEvent reports success. Actions with no event
		// clear it only while looping.
		if (event != -1) {
			if (loopingFlag)
				queueEvent(event);
			if (!takeEvent(event))
				return;
		} else if (!loopingFlag) {
			return;
		}
		endScriptWait();
	}

	/**
	 * Wait 0 ends by this: once the sound the script waits for (startScriptWait's argument) has ended,
	 * or at once with sound off.
	 */
	private static boolean isWaitedSoundDone() {
		return !SoundPlayer.enabled || !SoundPlayer.isPlaying(queuedActionArg);
	}

    private static void drawLayerColumns(int from, int to, int row) {
        for (int column = from; column < to; column++) {
            short tile = mapLayers[activeLevel][row][column];
            drawTile(tile, column * tileWidths[activeLevel] % scrollBufferWidth, row * tileHeights[activeLevel] % scrollBufferHeight);
        }
    }

    private static void drawTile(int tile, int x, int y) {
        Graphics graphics = scrollBufferGraphics;
        int drawX = x;
        graphics.setClip(drawX, y, 24, 24);
        if (tile != -1) {
            // low 14 bits hold the tile index, the top two bits its transform
            tileSheets[activeLevel].drawTile(graphics, tile & 0x3fff, drawX, y, (tile & 0xc000) >> 14);
        }
    }

    public static void drawBackground(int x, int y, int width, int height) {
        int drawY = -(cameraCenterY + shakeY - (viewHeight >> 1)) % scrollBufferHeight + viewY;
        int drawX = -(cameraCenterX + shakeX - 120) % scrollBufferWidth;
        int clipY = clamp(y, GameCanvas.viewClipY, GameCanvas.viewClipY + viewHeight - height);
        targetGraphics.setClip(x, clipY, width, height);
        targetGraphics.drawImage(scrollBuffer, drawX, drawY, 20);
        targetGraphics.drawImage(scrollBuffer, drawX + scrollBufferWidth, drawY, 20);
    }

    private static void buildLayerFromBlocks(int[] ids, int start, boolean allocate) {
        levelWidths[activeLevel] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                // replace the block id with its index in the cached sheet
                for (int k = 0; k < blockEntryIds[blockSheetSlot][16]; k++) {
                    if (blockEntryIds[blockSheetSlot][k] == ids[i]) {
                        ids[i] = k;
                        levelWidths[activeLevel] += blockColumns[blockSheetSlot];
                        end++;
                        break;
                    }
                }
            }
        }
        if (allocate) {
            if (mapLayers[activeLevel] != null) {
                mapLayers[activeLevel] = null;
            }
            mapLayers[activeLevel] = new short[blockRows[blockSheetSlot]][levelWidths[activeLevel]];
        }
        int column = start * blockColumns[blockSheetSlot];
        for (int i = start; i < end; i++) {
            if (ids[i] != -1) {
                int block = ids[i];
                for (int row = 0; row < blockRows[blockSheetSlot]; row++) {
                    for (int k = 0; k < blockColumns[blockSheetSlot]; k++) {
                        mapLayers[activeLevel][row][column + k] = blockTiles[blockSheetSlot][block][row][k];
                    }
                }
                tileWidths[activeLevel] = blockTileWidths[blockSheetSlot];
                tileHeights[activeLevel] = blockTileHeights[blockSheetSlot];
                columnCounts[activeLevel] = blockColumns[blockSheetSlot];
                levelHeights[activeLevel] = blockRows[blockSheetSlot];
                column += columnCounts[activeLevel];
            }
        }
    }

    private static boolean selectTileSheet(int sheetId, int palette) {
        boolean cached = false;
        Sprite sheet = null;
        if (blockSheetIds != null) {
            for (int i = 0; i < blockSheetIds.length; i++) {
                if (blockSheets[i] != null && blockSheetIds[i] == sheetId) {
                    sheet = blockSheets[i];
                    blockSheetSlot = i;
                    cached = true;
                    break;
                }
            }
        }
        if (sheet == null) {
            if (tileSheets[activeLevel] != null) {
                tileSheets[activeLevel].palette = palette;
                return false;
            }
            sheet = createSprite(sheetId, -1, false, false);
        }
        tileSheets[activeLevel] = sheet;
        tileSheets[activeLevel].palette = palette;
        return cached;
    }

    private static void loadLayerFromFiles(int[] ids, int start, boolean allocate) {
        if (mapLayers[activeLevel] != null) {
            return;
        }
        int oldWidth = levelWidths[activeLevel];
        levelWidths[activeLevel] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                end++;
            }
        }
        byte[][] raw = new byte[end][];
        try {
            for (int i = start; i < end; i++) {
                DataInputStream stream = openEntry(ids[i]);
                columnCounts[activeLevel] = stream.readByte();
                levelHeights[activeLevel] = stream.readByte();
                stream.readInt();
                raw[i] = null;
                raw[i] = new byte[columnCounts[activeLevel] * levelHeights[activeLevel] * 2];
                stream.readFully(raw[i]);
                stream.close();
                levelWidths[activeLevel] += columnCounts[activeLevel];
            }
        } catch (Exception e) {}
        if (allocate) {
            mapLayers[activeLevel] = new short[levelHeights[activeLevel]][levelWidths[activeLevel]];
        } else {
            levelWidths[activeLevel] = oldWidth;
        }
        int column = start * columnCounts[activeLevel];
        for (int i = start; i < end; i++) {
            int offset = 0;
            for (int row = 0; row < levelHeights[activeLevel]; row++) {
                for (int k = column; k < column + columnCounts[activeLevel]; k++) {
                    short tile = (short) readShortBE(raw[i], offset);
                    offset += 2;
                    mapLayers[activeLevel][row][k] = tile;
                }
            }
            column += columnCounts[activeLevel];
        }
    }

    private static void loadBlocks(int[] ids, int start) {
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                end++;
            }
        }
        byte[][] raw = new byte[end][];
        try {
            for (int i = start; i < end; i++) {
                DataInputStream stream = openEntry(ids[i]);
                blockColumns[blockSheetSlot] = stream.readByte();
                blockRows[blockSheetSlot] = stream.readByte();
                stream.readInt();
                raw[i] = null;
                raw[i] = new byte[blockColumns[blockSheetSlot] * blockRows[blockSheetSlot] * 2];
                stream.readFully(raw[i]);
                stream.close();
            }
        } catch (Exception e) {}
        if (blockTiles[blockSheetSlot] != null) {
            blockTiles[blockSheetSlot] = null;
        }
        blockTiles[blockSheetSlot] = new short[end][blockRows[blockSheetSlot]][blockColumns[blockSheetSlot]];
        int unused = 0;
        for (int i = start; i < end; i++) {
            int offset = 0;
            for (int row = 0; row < blockRows[blockSheetSlot]; row++) {
                for (int k = 0; k < 0 + blockColumns[blockSheetSlot]; k++) {
                    short tile = (short) readShortBE(raw[i], offset);
                    offset += 2;
                    blockTiles[blockSheetSlot][i][row][k] = tile;
                }
            }
        }
    }

    private static void setupLayer(int sheetId, int fileId, int tileWidth, int tileHeight, int palette) {
        if (tileSheets == null) {
            tileSheets = new Sprite[4];
            mapLayers = new short[4][][];
            tileWidths = new int[4];
            tileHeights = new int[4];
            levelHeights = new int[4];
            columnCounts = new int[4];
            levelWidths = new int[4];
        }
        int[] ids = new int[2];
        ids[0] = fileId;
        ids[1] = -1;
        tileWidths[activeLevel] = tileWidth;
        tileHeights[activeLevel] = tileHeight;
        if (sheetId != -1 && fileId != -1) {
            if (selectTileSheet(sheetId, palette)) {
                buildLayerFromBlocks(ids, 0, true);
            } else {
                loadLayerFromFiles(ids, 0, true);
            }
            renderAll();
            return;
        }
        clearLayers();
    }

    private static void clearLayers() {
        for (int i = 0; i < mapLayers.length; i++) {
            columnCounts[i] = 0;
            levelHeights[i] = 0;
            if (tileSheets[i] != null) {
                tileSheets[i].release();
                tileSheets[i] = null;
            }
            mapLayers[i] = null;
            tileWidths[i] = 0;
            tileHeights[i] = 0;
            activeLevel = 0;
        }
        if (blockSheets != null) {
            for (int i = 0; i < blockSheets.length; i++) {
                blockSheets[i] = null;
                blockTiles[i] = null;
                blockTileWidths[i] = 0;
                blockTileHeights[i] = 0;
                blockColumns[i] = 0;
                blockRows[i] = 0;
                blockSheetSlot = 0;
            }
        }
    }

    private static int getUnitValue(int unit) {
        return caseObjects[unit * 12 + 0];
    }

    private static int getItemLevel(int key) {
        int table = key >> 8;
        int index = key & 0xff;
        int offset = index * 2 + 0;
        return itemTable[table][offset] & 0xff;
    }

    // Bit b of unit u's first flag block, as condition type 5 reads it and setProgressFlag writes it.
    private static boolean hasProgressFlag(int unit, int bit) {
        return (caseObjects[unit * 12 + 2 + bit / 16] & 1 << bit % 16) != 0;
    }

    private static int capValue(int value, int limit) {
        if (limit == 32) {
            if (value == 32) {
                return 32;
            }
        } else if (limit == 8) {
            if (value >= 8) {
                return 8;
            }
        } else if (limit == 4 && value >= 4) {
            return 4;
        }
        return value;
    }

    // condition layout: type in the top 4 bits, expected value in the next 12, argument in the low 16
    private static boolean checkCondition(int condition) {
        int type = (condition & 0xf0000000) >> 28;
        int expected = (condition & 0xfff0000) >> 16;
        int argument = (condition & 0xffff) >> 0;
        int actual = -1;
        switch (type) {
            case 1:
                actual = capValue(getUnitValue(argument), expected);
                break;
            case 2:
                actual = getItemLevel(argument);
                break;
            case 3:
                if ((savedFlags & expected) == expected) {
                    return true;
                }
                return false;
            case 4:
                {
                    Actor object;
                    if ((object = Actor.find(argument)) != null) {
                        actual = object.getAttr(6);
                        break;
                    }
                    actual = -1;
                    break;
                }
            case 5:
            case 6:
                {
                    int unit = argument >> 8;
                    int bit = argument & 0xff;
                    if (type == 5) {
                        actual = (caseObjects[unit * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                        break;
                    }
                    actual = (caseObjects[unit * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                    break;
                }
            case 7:
                if (argument > 0) {
                    if (expected == talkScene && argument == topicList[topicListIndex]) {
                        return true;
                    }
                    return false;
                }
                if (expected == talkScene) {
                    return true;
                }
                return false;
            default:
                break;
        }
        if (actual == expected) {
            return true;
        }
        return false;
    }

    private static int packCondition(int type, int expected, int argument) {
        return type << 28 & 0xf0000000 | expected << 16 & 0xfff0000 | argument << 0 & 0xffff;
    }

    private static void fireTriggers(int[][] list, int condition, int only) {
        if (list == null) {
            return;
        }
        int length = list.length;
        int matched = condition == -1 ? 1 : 0;
        int first = 0;
        int last = length - 1;
        if (only >= 0) {
            first = only;
            last = only;
        }
        for (int i = first; i <= last; i++) {
            // each entry ends with the trigger index and the event id
            int conditionCount = list[i].length - 2;
            int tail = conditionCount;
            int passed = 1;
            if (triggers[activeLevel][list[i][tail + 0]].isVisible()) {
                for (int k = 0; k < conditionCount; k++) {
                    if (!checkCondition(list[i][k])) {
                        passed = 0;
                        break;
                    }
                    if ((condition & 0xf000ffff) == (list[i][k] & 0xf000ffff)) {
                        matched = 1;
                    }
                }
            } else {
                passed = 0;
            }
            if (passed != 0 && matched != 0 && !hasActiveScript()) {
                int eventId = list[i][tail + 1];
                runScript(eventId);
            }
        }
    }

    private static void setCursorState(int state) {
        savedCursorState = cursorState;
        cursorState = state | cursorState & 0xf000;
    }

    private static void restoreCursorState() {
        if (savedCursorState != -1) {
            cursorState = savedCursorState | cursorState & 0xf000;
            savedCursorState = -1;
        }
    }

    // List resume: a dialog shown over the list puts the saved cursor state back (clearSelection),
    // so the list's state 1057 is set again.
    private static void restorePanel() {
        if (savedCursorState == -1) {
            setCursorState(1057);
        }
    }

    private static void hideCursor() {
        if (!choiceMode) {
            for (int i = 0; i < cursorHandles.length; i++) {
                setAnimVisible(cursorHandles[i], false);
            }
            cursorState |= 0x1000;
        }
    }

    private static void showCursor() {
        if (!choiceMode && !talkActive) {
            for (int i = 0; i <= 1; i++) {
                updateSlotPositions();
                setAnimVisible(cursorHandles[i], true);
            }
            cursorState &= ~0x1000;
        }
    }

    private static void resetCursor() {
        cursorState = levelSettings[activeLevel].getParam(6);
        overlayCursorWidth = 0;
        overlayCursorHeight = 0;
    }

    private static void setCursorShift(int shiftX, int shiftY) {
        overlayCursorWidth = shiftX;
        overlayCursorHeight = shiftY;
    }

    private static void moveCursorTo(int x, int y) {
        setCursorTarget(x, y);
        prevCursorX = cursorPosX;
        prevCursorY = cursorPosY;
        cursorPosX = cursorTargetX;
        cursorPosY = cursorTargetY;
        cursorFixedX = cursorPosX << 8;
        cursorFixedY = cursorPosY << 8;
    }

    private static void setCursorTarget(int x, int y) {
        cursorTargetX = clamp(x, scrollMinX + (cursorWidth >> 1), scrollMaxX - (cursorWidth >> 1));
        cursorTargetY = clamp(y, viewY - 43, viewY - 43 + viewHeight - cursorHeight + 49);
    }

    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        updateCamera(cursorPosX, cursorPosY);
        cursorVelocityX = 0;
        cursorVelocityY = 0;
        overlayCursorWidth = 0;
        overlayCursorHeight = 0;
        cursorWidth = 0;
        cursorHeight = 0;
    }

    private static void moveCursorToPoint(int point) {
        cursorTargetX = targets[activeLevel][point].getAttr(2) + (targets[activeLevel][point].getParam(3) >> 1);
        cursorTargetY = targets[activeLevel][point].getAttr(3) + (targets[activeLevel][point].getParam(4) >> 1);
        if (roomIndex == 1) {
            closePopupIfOpen();
            setWidgetValue(11, 4, targets[activeLevel][point].getParam(9));
            setWidgetType(11, 4, 1);
            if (shownLabelId == targets[activeLevel][point].getParam(9)) {
                return;
            }
            resetCounter(8);
        } else {
            setWidgetValue(11, 4, targets[activeLevel][point].getParam(9));
            setWidgetType(11, 4, 0);
            if (shownLabelId == targets[activeLevel][point].getParam(9)) {
                return;
            }
        }
        shownLabelId = targets[activeLevel][point].getParam(9);
    }

    private static boolean isCursorIdle() {
        if (isCursorAtTarget()) {
            return true;
        }
        return false;
    }

    private static boolean isCursorAtTarget() {
        if (cursorPosX == cursorTargetX && cursorPosY == cursorTargetY && cursorVelocityX == 0 && cursorVelocityY == 0) {
            return true;
        }
        return false;
    }

  private static void updateCursor() {
    switch (cursorState & 0xF) {
      case 3:
        int newIndex = hoverTarget;
        if (isKeyPressed(roomIndex == 1 ? 8256 : 9284)) {
          newIndex = nextSelectable(hoverTarget);
          closePopupIfOpen();
        } else if (isKeyPressed(roomIndex == 1 ? 2064 : 6416)) {
          newIndex = previousSelectable(hoverTarget);
          closePopupIfOpen();
        }

        if (newIndex != -1)
          moveCursorToPoint(newIndex);
        break;
      case 4:
        newIndex = hoverTarget;
        if (isKeyPressed(1028)) {
          newIndex = wrapGridIndex(hoverTarget, boardColumns, boardRows, 0, -1);
        } else if (isKeyPressed(4352)) {
          newIndex = wrapGridIndex(hoverTarget, boardColumns, boardRows, 0, 1);
        } else if (isKeyPressed(2064)) {
          newIndex = wrapGridIndex(hoverTarget, boardColumns, boardRows, -1, 0);
        } else if (isKeyPressed(8256)) {
          newIndex = wrapGridIndex(hoverTarget, boardColumns, boardRows, 1, 0);
        }

        if (newIndex != -1) {
          hoverTarget = newIndex;
          moveCursorToPoint(hoverTarget);
        }
        break;
      case 5:
        // 3x4 keypad: digits 1-9, then 0 at position 10
        newIndex = hoverTarget;
        int oldCursor = keypadCursor;

        int col = keypadCursor % 3;
        int row = keypadCursor / 3;

        if (isKeyPressed(0x40020) && (keypadCursor < 9 || keypadCursor == 10)) {
          answerBuffer[answerLength] = (short) (keypadCursor == 10 ? 0 : keypadCursor + 1);
          answerLength++;
          codeEntryChanged = true;
        } else {
          if (isKeyPressed(2064)) {
            col = (col - 1 + 3) % 3;
          } else if (isKeyPressed(8256)) {
            col = (col + 1) % 3;
          } else if (isKeyPressed(1028)) {
            row = (row - 1 + 4) % 4;
          } else if (isKeyPressed(4352)) {
            row = (row + 1) % 4;
          }
        }

        keypadCursor = col + row * 3;

        if (oldCursor != keypadCursor) {
          newIndex = (short) Actor.slotOf(levelObjects[activeLevel][keypadSlots[keypadCursor]].getAttr(1));
        }

        if (newIndex != -1) {
          hoverTarget = newIndex;
          moveCursorToPoint(hoverTarget);
        }
        break;
      case 2:
        cursorVelocityX = clampScroll(cursorVelocityX, 8776, 2194, 512, 1792);
        cursorTargetX += (cursorVelocityX >> 8);
        cursorVelocityY = clampScroll(cursorVelocityY, 4992, 1038, 512, 1792);
        cursorTargetY += (cursorVelocityY >> 8);
        break;
      case 6:
        cursorVelocityX = clampScroll(cursorVelocityX, 8256, 2064, 127, 1280);
        cursorTargetX += (cursorVelocityX >> 8);
        break;
      case 7:
        cursorVelocityY = clampScroll(cursorVelocityY, 4352, 1028, 127, 1280);
        cursorTargetY += (cursorVelocityY >> 8);
        break;
    }
    switch (cursorState & 0x300) {
      case 0x0000:
        moveCursorTo(cursorTargetX, cursorTargetY);
        break;
      case 0x100:
        int step, dir, target;
        if (cursorPosX != cursorTargetX) {
          step = (int) ((long) (cursorGlideSpeedX << 8) * frameDelta / 1000L);
          target = cursorTargetX << 8;
          dir = cursorFixedX < target ? step : -step;
          int remaining = Math.abs(target - cursorFixedX);
          dir = clamp(dir, -remaining, remaining);
          cursorFixedX += dir;
          cursorPosX = cursorFixedX >> 8;
        }
        if (cursorPosY != cursorTargetY) {
          step = (int) ((long) (cursorGlideSpeedY << 8) * frameDelta / 1000L);
          target = cursorTargetY << 8;
          dir = cursorFixedY < target ? step : -step;
          int remaining = Math.abs(target - cursorFixedY);
          dir = clamp(dir, -remaining, remaining);
          cursorFixedY += dir;
          cursorPosY = cursorFixedY >> 8;
        }
        break;
      case 0x200:
        int maxY;
        int offsetAdjust;
        if (overlayMode == 4) {
          offsetAdjust = viewY - 43 + 13 + 18;
          maxY = viewY - 43 + viewHeight - 7 - 18;
        } else if (overlayMode == 3) {
          cursorTargetX = clamp(cursorTargetX, viewX - 18, viewX + viewWidth - overlayCursorWidth + 18);
          offsetAdjust = viewY - 43 + (overlayCursorHeight >> 1) - 15 - 17;
          maxY = viewY - 43 + viewHeight - (overlayCursorHeight >> 1) - 15 + 17;
        } else {
          cursorTargetX = clamp(cursorTargetX, scrollMinX + (cursorWidth >> 1), scrollMaxX - (cursorWidth >> 1));
          offsetAdjust = viewY - 43;
          maxY = viewY - 43 + viewHeight - cursorHeight;
        }
        cursorTargetY = clamp(cursorTargetY, offsetAdjust, maxY);
        moveCursorTo(cursorTargetX, cursorTargetY);
        break;
      case 0x300:
        cursorTargetX = clamp(cursorTargetX,
                         cameraCenterX - (viewWidth >> 1) + (cursorWidth >> 1),
                         cameraCenterX + (viewWidth >> 1) - (cursorWidth >> 1));
        moveCursorTo(cursorTargetX, cursorTargetY);
        break;
    }
    if (busy && !canSchedule() && cursorPosY == cursorTargetY && cursorPosX == cursorTargetX
        && queuedAction == -1) {
      scriptsWaiting = false;
    }

    switch (cursorState & 0xF0) {
      case 0x20:
        updateCamera(cursorPosX, cursorPosY);
        break;
      case 0x30:
        int dxCam = cursorPosX - cameraCenterX;
        int dyCam = cursorPosY - cameraCenterY;
        int sx = cursorVelocityX >> 8;
        int sy = cursorVelocityY >> 8;
        if (dxCam < 0) {
          dxCam -= 60;
          if (dxCam < -(viewWidth >> 1) && sx < 0) {
            updateCamera(cameraCenterX + sx, cameraCenterY);
          }
        } else {
          dxCam += 60;
          if (dxCam > viewWidth >> 1 && sx > 0) {
            updateCamera(cameraCenterX + sx, cameraCenterY);
          }
        }
        if (dyCam < 0) {
          dyCam -= 50;
          if (dyCam < -(viewHeight >> 1) && sy < 0) {
            updateCamera(cameraCenterX, cameraCenterY + sy);
          }
        } else {
          dyCam += 50;
          if (dyCam > viewHeight >> 1 && sy > 0) {
            updateCamera(cameraCenterX, cameraCenterY + sy);
          }
        }
        break;
      case 0x40:
        if (cameraCenterX != cursorPosX) {
          int step = (int) ((0x9000L) * frameDelta / 1000L);
          int target = cursorPosX << 8;
          int dir = cameraFixedX < target ? step : -step;
          int remaining = Math.abs(target - cameraFixedX);
          dir = clamp(dir, -remaining, remaining);
          cameraFixedX += dir;
          cameraCenterX = cameraFixedX >> 8;
        }
        if (cameraCenterY != cursorPosY) {
          int step = (int) ((0x9000L) * frameDelta / 1000L);
          int target = cursorPosY << 8;
          int dir = cameraFixedY < target ? step : -step;
          int remaining = Math.abs(target - cameraFixedY);
          dir = clamp(dir, -remaining, remaining);
          cameraFixedY += dir;
          cameraCenterY = cameraFixedY >> 8;
        }
        updateCamera(cameraCenterX, cameraCenterY);
        break;
    }
    if ((cursorState & 0x1000) != 0x1000) {
      updateTargets();
      updateNavigation();
    }
  }

  private static void updateTargets() {
    int offsetA = 0, offsetB = 0;
    short stateA = -1;
    short stateB = -1;

    if (hoverTarget != -1) {
      stateA = targets[activeLevel][hoverTarget].getAttr(6);
      stateB = targets[activeLevel][hoverTarget].getParam(5);

      if ((stateA & 2) == 2 && (sceneStack[sceneIndex] & 0x7FFFFFFF) != 14) {
        computeHitBox(hoverTarget);

        int boxWidth = sharedBounds[2];
        int boxHeight = sharedBounds[3];
        int baseX = sharedBounds[0];
        int baseY = sharedBounds[1];
        if (boxWidth < viewWidth || boxHeight < viewHeight) {
          if (!areCursorSlotsVisible(2, cursorHandles.length)) {
            setCursorSlotsVisible(2, cursorHandles.length, true);
          }

          offsetB = clamp(baseY, viewY, viewY + viewHeight);
          offsetA = baseX;
          setAnimPosition(cursorHandles[2], offsetA, offsetB);
          setAnimPosition(cursorHandles[4], offsetA + boxWidth - 7, offsetB);
          if (offsetB == viewY) {
            // top edge was clipped: keep only the visible height
            boxHeight -= viewY - sharedBounds[1];
          }
          offsetB = clamp(offsetB + boxHeight - 7, viewY, viewY + viewHeight);
          setAnimPosition(cursorHandles[3], offsetA, offsetB);
          setAnimPosition(cursorHandles[5], offsetA + boxWidth - 7, offsetB);

          if ((cursorState & 0x800) == 0x800) {
            offsetB = sharedBounds[1];
            setCursorAnim(uiSprites[2], 0, 10, 2, 0);
            setCursorAnim(uiSprites[2], 1, 11, 2, 0);
            setCursorSlotsVisible(0, 2, true);
            setAnimPosition(cursorHandles[0], baseX - 11, offsetB + ((boxHeight - 15) >> 1));
            setAnimPosition(cursorHandles[1], baseX + boxWidth + 11, offsetB + ((boxHeight - 15) >> 1));
            return;
          }
        } else {
          setCursorSlotsVisible(2, cursorHandles.length, false);
        }
      }
    } else {
      if (areCursorSlotsVisible(2, cursorHandles.length)) {
        setCursorSlotsVisible(2, cursorHandles.length, false);
      }
    }

    if ((cursorState & 0x400) == 0x400) {
      if (!areCursorSlotsVisible(0, 2)) {
        setCursorSlotsVisible(0, 2, true);
      }

      if ((stateA == -1 || (stateA & 2) != 2) && hoveredButtonAction == -1) {
        if (getSprite(cursorHandles[0]) == uiSprites[2] && (getAnim(cursorHandles[0]) == 2
                                                      || getAnim(cursorHandles[0]) == 13)) {
          setCursorAnim(uiSprites[2], 0, 0, 2, 0);
        }
      } else if (getSprite(cursorHandles[0]) == uiSprites[2] && getAnim(cursorHandles[0]) == 0) {
        setCursorAnim(uiSprites[2], 0, stateB == 14 ? 13 : 2, 2, 0);
      }

      cursorHeight = cursorWidth = 0;
      measureSpriteFrame(getSprite(cursorHandles[0]), getAnim(cursorHandles[0]), 0);
      cursorWidth = sharedBounds[2];
      cursorHeight = sharedBounds[3];
      updateSlotPositions();
    } else {
      if (areCursorSlotsVisible(0, 2)) {
        setCursorSlotsVisible(0, 2, false);
      }
    }
  }

  private static void clearSelection() {
    hoveredButtonAction = -1;
    restoreCursorState();
  }

  // Room leave: no hover, tooltip or saved label stays for the next room's objects.
  private static void clearHover() {
    hoverTarget = -1;
    tooltipText = null;
    savedHoverLabel = -1;
  }

  private static void updateNavigation () {
    if (isScrolling) return;

    int screenX = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
    int screenY = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
    if ((prevCursorY - cameraCenterY + (viewHeight >> 1) + viewY + cursorHeight) >= 259) {
      dirtyFlags[10] |= 1;
    }
    if (screenY < 259 && (cursorState != 1890 || screenY + cursorHeight < 259)) {
      if (cursorState == 1890 && screenY < 227) { // 0x762
        setCursorAnim(uiSprites[2], 0, 0, 2, 0);
        clearSelection();
        setWidgetValue(10, 7, 0x1703);
        savedHoverLabel = -1;
        hideWidget(10, 6);
        setWidgetValue(10, 4, 3);
        setWidgetValue(10, 3, 4);
        moveCursorTo(cursorPosX, cursorPosY + 32);
        dirtyFlags[10] |= 1;
        return;
      }

      if (cursorState != 2115) {
        if (getSprite(cursorHandles[0]) == uiSprites[2] && getAnim(cursorHandles[0]) == 4) {
          if (getWidgetValue(10, 7) == 0x2E12) return;
          savedBarLabel = getWidgetValue(10, 7);
          setWidgetValue(10, 7, 0x2E12);
        } else {
          if (getWidgetValue(10, 7) != 0x2E12) return;
          setWidgetValue(10, 7, savedBarLabel);
        }
        savedHoverLabel = -1;
      }
      return;
    }

    if (cursorState != 1890 && cursorState != 68) {
      moveCursorTo(cursorPosX, cursorPosY - 32);
      screenX = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
      screenY = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
      setCursorState(1890);
      setWidgetValue(10, 7, -1);
      savedHoverLabel = -1;
      changeWidgetFlags(10, 5, 8192, 0);
    }

    if (leftButtonActive && screenX >= 15 && screenX <= 56
        && (screenY + cursorHeight) >= 264 && (screenY + cursorHeight) <= 303
        && hoveredButtonAction != 6) {
      setCursorAnim(uiSprites[2], 0, 3, 2, 0);
      hoveredButtonAction = 6;
      setWidgetValue(10, 7, 0x1E12);
      savedHoverLabel = -1;
      showWidget(10, 6);
      setWidgetValue(10, 4, 9);
    } else if (rightButtonActive && screenX >= 186 && screenX <= 227
               && (screenY + cursorHeight) >= 264 && (screenY + cursorHeight) <= 303
               && hoveredButtonAction != 20) {
      setCursorAnim(uiSprites[2], 0, 3, 2, 0);
      hoveredButtonAction = 20;
      setWidgetValue(10, 7, 0x1700);
      savedHoverLabel = -1;

      showWidget(10, 6);
      setWidgetValue(10, 3, 10);
    } else {
      hoveredButtonAction = -1;
      if (getSprite(cursorHandles[0]) == uiSprites[2]) {
        if (getAnim(cursorHandles[0]) != 5) {
          setWidgetValue(10, 7, -1);
          savedHoverLabel = -1;
          setCursorAnim(uiSprites[2], 0, 1, 2, 0);
        } else {
          setWidgetValue(10, 7, 0x2E12);
          savedHoverLabel = -1;
        }
      } else {
        setWidgetValue(10, 7, -1);
      }
      changeWidgetFlags(10, 5, 8192, 0);
      hideWidget(10, 6);
      setWidgetValue(10, 4, 3);
      setWidgetValue(10, 3, 4);
    }
    dirtyFlags[10] |= 2;
  }

  private static void resetCursorSlots() {
    if (cursorHandles[0] != -1) {
      finishAnim(cursorHandles[0]);
      resumeAnim(cursorHandles[0]);
      cursorHandles[0] = -1;
    }

    if (cursorHandles[1] != -1) {
      finishAnim(cursorHandles[1]);
      resumeAnim(cursorHandles[1]);
      cursorHandles[1] = -1;
    }

    setCursorAnim(uiSprites[2], 0, 0, 2, 0);
    cursorHandles[1] = allocAnim(null, 0, 0, 0, 0, 0, 0, true);
    setAnimVisible(cursorHandles[0], false);
    setAnimVisible(cursorHandles[1], false);
    cursorHeight = cursorWidth = 0;
  }

  private static void initHoverCorners() {
    int anim = 6;
    for (int i = 2; i < cursorHandles.length; i++) {
      setCursorAnim(uiSprites[2], i, anim++, 2, 0);
      setAnimVisible(cursorHandles[i], false);
    }
  }

  private static boolean areCursorSlotsVisible(int from, int to) {
    for (int i = from; i < to; i++) {
      if (!isAnimationVisible(cursorHandles[i])) {
        return false;
      }
    }
    return true;
  }

  private static void setCursorSlotsVisible(int from, int to, boolean visible) {
    for (int i = from; i < to; i++) {
      setAnimVisible(cursorHandles[i], visible);
    }
  }

  private static void updateSlotIcon(int slot, Sprite sprite, int icon) {
    int currentIcon = getAnim(cursorHandles[slot]);
    if (currentIcon != icon) {
      int screenX = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
      int screenY = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
      initAnim(cursorHandles[slot], sprite, 0, screenX, screenY, icon, 0, 1,
               false, false, currentIcon, 2, 260, 0);
    }
  }

  private static void setCursorAnim(Sprite sprite, int slot, int anim, int loopMode, int event) {
    if (cursorHandles[slot] != -1 && getSprite(cursorHandles[slot]) == sprite
        && getAnim(cursorHandles[slot]) == anim) {
      return;
    }
    if (cursorHandles[slot] != -1) {
      finishAnim(cursorHandles[slot]);
      resumeAnim(cursorHandles[slot]);
      cursorHandles[slot] = -1;
    }
    int screenX = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
    int screenY = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
    cursorHandles[slot] = allocAnim(sprite, 0, screenX, screenY, anim, 0, loopMode,
                                false, false, -1, -1, event, 0);
  }

  private static void updateSlotPositions() {
    int screenX = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
    int screenY = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
    setAnimPosition(cursorHandles[0], screenX, screenY);
    setAnimPosition(cursorHandles[1], screenX, screenY);
  }

  private static void computeHitBox(int index) {
    int screenLeft = targets[activeLevel][index].getViewLeft();
    sharedBounds[0] = targets[activeLevel][index].getAttr(2) - screenLeft;
    sharedBounds[1] = targets[activeLevel][index].getAttr(3) - cameraCenterY + (viewHeight >> 1) + viewY;
    sharedBounds[2] = targets[activeLevel][index].getParam(3);

    // enforce a minimum box size of 10, keeping it centered
    if (sharedBounds[2] < 10) {
      sharedBounds[0] -= 10 - sharedBounds[2] >> 1;
      sharedBounds[2] = 10;
    }

    sharedBounds[3] = targets[activeLevel][index].getParam(4);
    if (sharedBounds[3] < 10) {
      sharedBounds[1] -= 10 - sharedBounds[3] >> 1;
      sharedBounds[3] = 10;
    }
  }

  private static byte[] copyBytes(byte[] data) {
    for (int i = 0; i < data.length; i++) {
      byte b = data[i];
      data[i] = b;
    }
    return data;
  }

  private static void registerCheatOptions() {
    registerDebugOption(10, copyBytes(new byte[] {}), "All Chapters To State IsActive");
    registerDebugOption(12, copyBytes(new byte[] {}), "All Tools To State IsActive");
    registerDebugOption(15, copyBytes(new byte[] {}), "Fast dialog skip Enable");
    fastDialogSkip = false;
    registerDebugOption(11, copyBytes(new byte[] {}), "All Difficulties Are Unlocked");
    registerDebugOption(13, copyBytes(new byte[] {}), "WinMinigame");
    registerDebugOption(6, copyBytes(new byte[] {}), "All Evidences To State IsFound");
    registerDebugOption(7, copyBytes(new byte[] {}), "All Suspects To State IsFound");
    registerDebugOption(8, copyBytes(new byte[] {}), "All Info to State IsFound");
    registerDebugOption(14, copyBytes(new byte[] {}), "ChooseMainObjective");
  }

    /**
     * Every flag is one-shot and is cleared after handling, even when its condition fails.
     */
    private static void applyCheatOptions() {
        if (debugOptionOn[10]) {
            if (roomIndex == 1) {
                for (int i = 0; i < sceneTable.length / 8; ++i) {
                    sceneTable[i * 8 + 0] = 2;
                }
                for (int i = 0; i < targets[activeLevel].length; ++i) {
                    Actor actor;
                    setItemState((actor = targets[activeLevel][i]).slot, 6, actor.getAttr(1));
                }
                focusSelectedObject();
            }
            debugOptionOn[10] = false;
        }
        if (debugOptionOn[11]) {
            if (recordsFromMenu) {
                savedFlags |= 256;
            }
            debugOptionOn[11] = false;
        }
        if (debugOptionOn[12]) {
            for (int i = 0; i < toolRows.length / 6; ++i) {
                final int offset;
                setToolFlags(offset = i * 6, 1);
            }
            buildToolList();
            debugOptionOn[12] = false;
            saveSection(7);
        }
        if (debugOptionOn[15]) {
            fastDialogSkip = true;
            debugOptionOn[15] = false;
        }
        if (debugOptionOn[13]) {
            if (roomIndex == 7 || roomIndex == 8) {
                completeMinigame(true, 520);
            }
            debugOptionOn[13] = false;
        }
        if (debugOptionOn[6]) {
            for (int cell = 2; cell < caseObjects.length / 12; ++cell) {
                final int offset = cell * 12;
                final short value = caseObjects[offset + 0];
                // Only cells 4 to 65 whose low byte has neither bit 4 nor bit 2 change. A high
                // byte of 0x04 is kept with the low byte set to 4. Any other cell becomes 516,
                // which is high byte 2 and low byte 4.
                if (cell > 3 && cell < 66 && (0xFF & value & 4) != 4 && (0xFF & value & 2) != 2) {
                    if ((0xFF00 & value) != 1024) {
                        caseObjects[offset + 0] = 516;
                    }
                    else {
                        caseObjects[offset + 0] = (short)(0x4 | (0xFF00 & value));
                    }
                }
            }
            debugOptionOn[6] = false;
            saveSection(8);
            saveSection(9);
        }
        if (debugOptionOn[7]) {
            for (int cell = 2; cell < caseObjects.length / 12; ++cell) {
                final int offset = cell * 12;
                if (cell > 66 && cell < 70) {
                    caseObjects[offset + 0] = 4;
                }
            }
            mapDirty = true;
            debugOptionOn[7] = false;
            saveSection(8);
            saveSection(9);
        }
        if (debugOptionOn[8]) {
            for (int cell = 0; cell < caseObjects.length / 12; ++cell) {
                final int item;
                // The item index is the sign-extended high byte of word 1, and -1 means no item.
                if ((item = caseObjects[cell * 12 + 1] >> 8) != -1) {
                    for (short entry = 6; entry < itemTable[item].length / 2; ++entry) {
                        final int pos;
                        // From entry 6 on, only the low byte is replaced with 1. The high byte is
                        // kept.
                        itemTable[item][(pos = entry * 2) + 0] &= 0xFFFFFF00;
                        itemTable[item][pos + 0] |= 0x1;
                    }
                }
            }
            debugOptionOn[8] = false;
            saveSection(8);
            saveSection(9);
        }
        if (debugOptionOn[14]) {
            // Copies 14 shorts from dialogTemplates offset 140 into slot dialogDepth of dialogStack.
            System.arraycopy(dialogTemplates, 140, dialogStack, dialogDepth * 14, 14);
            pushScene(11);
            debugOptionOn[14] = false;
        }
    }

    /**
     * frame -1 builds the sheet of every palette. Without keepImage the image is dropped once the
     * sheets are built. When initFrames is false, both flags are ignored.
     */
    private static Sprite createSprite(final int entry, final int frame, final boolean initFrames, final boolean keepImage) {
        final Sprite sprite = new Sprite();
        sprite.load(readEntry(entry), 0);
        if (initFrames) {
            if (frame == -1) {
                for (int i = 0; i < sprite.paletteCount; ++i) {
                    sprite.buildSheet(i, 0, -1, -1);
                }
            }
            else {
                sprite.buildSheet(frame, 0, -1, -1);
            }
            if (!keepImage) {
                sprite.sheetData = null;
            }
        }
        return sprite;
    }

    public static void setFontStyle(final Sprite sprite, final int value) {
        if (sprite != null) {
            final int frame;
            // The palette is value / 4, clamped to the last palette. For example, 9 gives palette 2.
            if ((frame = value >> 2) < sprite.paletteCount) {
                sprite.palette = frame;
            }
            else {
                sprite.palette = sprite.paletteCount - 1;
            }
            setFontSpacing(sprite, value);
        }
    }

    private static void setFontSpacing(final Sprite sprite, final int value) {
        if (sprite != null) {
            int frameIndex;
            if ((frameIndex = value >> 2) >= sprite.paletteCount) {
                frameIndex = sprite.paletteCount - 1;
            }
            // Only fonts[0] and fonts[1] have spacing tables. Any other sprite keeps its letterSpacing.
            if (sprite == fonts[0]) {
                sprite.letterSpacing = firstFontSpacing[frameIndex];
            }
            else {
                if (sprite != fonts[1]) {
                    return;
                }
                sprite.letterSpacing = secondFontSpacing[frameIndex];
            }
        }
    }

    private static void paintStateBelow(final int event, final int mask) {
        dirtyMask |= mask;
        ++eventDepth;
        final int index;
        // event is the caller's stack index; the state below it is painted. 0 or below only sets
        // and then clears the mask. The top bit of the sceneStack entry is masked off before use.
        if ((index = event - 1) >= 0) {
            if (sceneLayers[index] != -1) {
                dirtyFlags[sceneLayers[index]] |= 0x1;
            }
            dispatchScene(sceneStack[index] & Integer.MAX_VALUE, index, 3);
        }
        --eventDepth;
        // The mask is cleared on every exit, including from nested calls.
        GameCanvas.dirtyMask = 0;
    }

    private static void drawViewObjects() {
        // Does nothing when viewClipHeight is 0 or less.
        if (viewClipHeight > 0) {
            setClipRect(targetGraphics, 1);
            drawFilteredObjects(0);
        }
    }

    private static void updateHintMarkers() {
        final int length = targets[GameCanvas.activeLevel].length;
        Random random = null;
        int phase = 0;
        for (int i = 0; i < length; ++i) {
            final int index = i;
            // Filter 0 also accepts kind 14. In getAttr(5), -1 means no marker and a positive value
            // is the marker slot plus one.
            if ((targets[GameCanvas.activeLevel][index].getAttr(6) & 0x2) != 0x0 && (GameCanvas.filterType != 0 ? GameCanvas.targets[GameCanvas.activeLevel][index].getParam(5) == GameCanvas.filterType : GameCanvas.targets[GameCanvas.activeLevel][index].getParam(5) == GameCanvas.filterType || GameCanvas.targets[GameCanvas.activeLevel][index].getParam(5) == 14)) {
                if (hintMarkersShown) {
                    if (targets[GameCanvas.activeLevel][index].getAttr(5) == -1) {
                        // The generator is created only once a marker is actually needed.
                        if (random == null) {
                            random = new Random(System.currentTimeMillis());
                        }
                        final Sprite sprite;
                        targets[GameCanvas.activeLevel][index].setAttr(5, allocAnim(sprite = uiSprites[11], 0, targets[GameCanvas.activeLevel][index].getAttr(2) + targets[GameCanvas.activeLevel][index].getParam(3) / 2 - targets[GameCanvas.activeLevel][index].getViewLeft(), targets[GameCanvas.activeLevel][index].getAttr(3) + targets[GameCanvas.activeLevel][index].getParam(4) / 2 - GameCanvas.cameraCenterY + (GameCanvas.viewHeight >> 1) + GameCanvas.viewY, 2, 0, 2, false, false, -1, -1, 0, 0) + 1);
                        setAnim((short)(targets[GameCanvas.activeLevel][index].getAttr(5) - 1), 2, phase);
                        // stagger the start frame of the next marker by a random step
                        final int randomValue = random.nextInt();
                        final int divisor = ((randomValue < 0) ? -randomValue : randomValue) % 3 + 1;
                        final int frames = sprite.getFrameCount(2);
                        // The divisor is 1 to 3. With 12 frames and a divisor of 3, the phase
                        // moves by 4.
                        phase = (phase + (frames / divisor + frames)) % frames;
                    }
                    else if (targets[GameCanvas.activeLevel][index].getAttr(5) > 0) {
                        setAnimPosition((short)(targets[GameCanvas.activeLevel][index].getAttr(5) - 1), targets[GameCanvas.activeLevel][index].getAttr(2) + targets[GameCanvas.activeLevel][index].getParam(3) / 2 - targets[GameCanvas.activeLevel][index].getViewLeft(), targets[GameCanvas.activeLevel][index].getAttr(3) + targets[GameCanvas.activeLevel][index].getParam(4) / 2 - GameCanvas.cameraCenterY + (GameCanvas.viewHeight >> 1) + GameCanvas.viewY);
                    }
                }
                else if (targets[GameCanvas.activeLevel][index].getAttr(5) > 0) {
                    // Removes the marker and marks the entity as having none.
                    finishAnim((short)(targets[GameCanvas.activeLevel][index].getAttr(5) - 1));
                    resumeAnim((short)(targets[GameCanvas.activeLevel][index].getAttr(5) - 1));
                    targets[GameCanvas.activeLevel][index].setAttr(5, -1);
                }
            }
        }
    }

    /**
     * Works out the tile at the top left of the view and compares it with the previous one in
     * scrollTileX and scrollTileY. fromX..toX and fromY..toY become the columns and rows that came into
     * view.
     */
    public static void renderMap(final boolean incremental) {
        final int x = (GameCanvas.cameraCenterX + GameCanvas.shakeX - (GameCanvas.viewWidth >> 1)) / tileWidths[GameCanvas.activeLevel];
        final int y = (GameCanvas.cameraCenterY + GameCanvas.shakeY - (GameCanvas.viewHeight >> 1)) / tileHeights[GameCanvas.activeLevel];
        final int leftColumn = x;
        final int topRow = y;
        final int spanX = GameCanvas.scrollBufferWidth / tileWidths[GameCanvas.activeLevel];
        final int spanY = GameCanvas.scrollBufferHeight / tileHeights[GameCanvas.activeLevel];
        int fromX = leftColumn;
        int toX = leftColumn;
        int fromY = topRow;
        int toY = topRow;
        if (GameCanvas.scrollTileX < leftColumn) {
            // A jump bigger than one screen is cut to a single screen of tiles. With spanX 10,
            // moving from column 0 to 25 gives fromX 10 and toX 35, which is cut back to 25..35.
            if ((fromX = GameCanvas.scrollTileX + spanX) < (toX = leftColumn + spanX) - spanX) {
                fromX = toX - spanX;
            }
            // levelWidths is the column limit here and levelHeights the row limit, so new ranges
            // never leave the map.
            if (toX > levelWidths[GameCanvas.activeLevel]) {
                toX = levelWidths[GameCanvas.activeLevel];
            }
        }
        else if (leftColumn < GameCanvas.scrollTileX) {
            if ((toX = GameCanvas.scrollTileX) > (fromX = leftColumn) + spanX) {
                toX = fromX + spanX;
            }
            if (fromX < 0) {
                fromX = 0;
            }
        }
        if (GameCanvas.scrollTileY < topRow) {
            if ((fromY = GameCanvas.scrollTileY + spanY) < (toY = topRow + spanY) - spanY) {
                fromY = toY - spanY;
            }
            if (toY > levelHeights[GameCanvas.activeLevel]) {
                toY = levelHeights[GameCanvas.activeLevel];
            }
        }
        else if (topRow < GameCanvas.scrollTileY) {
            if ((toY = GameCanvas.scrollTileY) > (fromY = topRow) + spanY) {
                toY = fromY + spanY;
            }
            if (fromY < 0) {
                fromY = 0;
            }
        }
        // The scroll position is stored before drawing, so a second call with the same camera
        // finds nothing new to draw.
        GameCanvas.scrollTileX = leftColumn;
        GameCanvas.scrollTileY = topRow;
        if (incremental) {
            // redraw only the columns and rows that scrolled into view
            if (fromX < toX) {
                int rowEnd = fromY;
                if (fromY > levelHeights[GameCanvas.activeLevel]) {
                    rowEnd = levelHeights[GameCanvas.activeLevel];
                }
                int rowStart = topRow;
                if (topRow < 0) {
                    rowStart = 0;
                }
                for (int row = rowStart; row < rowEnd; ++row) {
                    drawLayerColumns(fromX, toX, row);
                }
            }
            if (fromY < toY) {
                int colEnd;
                if ((colEnd = leftColumn + spanX) > levelWidths[GameCanvas.activeLevel]) {
                    colEnd = levelWidths[GameCanvas.activeLevel];
                }
                for (int row = fromY; row < toY; ++row) {
                    drawLayerColumns(leftColumn, colEnd, row);
                }
            }
            if (fromX < toX) {
                int rowEnd;
                if ((rowEnd = topRow + spanY) > levelHeights[GameCanvas.activeLevel]) {
                    rowEnd = levelHeights[GameCanvas.activeLevel];
                }
                int rowStart = toY;
                if (toY < 0) {
                    rowStart = 0;
                }
                for (int row = rowStart; row < rowEnd; ++row) {
                    drawLayerColumns(fromX, toX, row);
                }
            }
        }
        else {
            // Negative pixel offset of the first tile inside its cell. It keeps the drawing
            // aligned when the origin is not a multiple of the tile size.
            int drawX = -((GameCanvas.cameraCenterX - (GameCanvas.viewWidth >> 1)) % tileWidths[GameCanvas.activeLevel]);
            final int startY = -((GameCanvas.cameraCenterY - (GameCanvas.viewHeight >> 1)) % tileHeights[GameCanvas.activeLevel]);
            for (int col = fromX; col < toX; ++col) {
                int drawY = startY;
                for (int row = fromY; row < toY; ++row) {
                    final short tile = mapLayers[GameCanvas.activeLevel][row][col];
                    drawTile(tile, drawX, drawY);
                    drawY += tileHeights[GameCanvas.activeLevel];
                }
                drawX += tileWidths[GameCanvas.activeLevel];
            }
        }
    }

    private static void updateEffects() {
        updateShake();
        updateBlink();
        updateAnimatedBoxes();
        if (!fromSettings) {
            // Grows by 6 per tick and wraps to 0 above 1,000,000. It stays put while fromSettings
            // is set.
            dragOffset += 6;
            if (dragOffset > 1000000) {
                dragOffset = 0;
            }
        }
    }

    /**
     * Index 3 and 4 store the change from the current size to the target, so the box animates from
     * wherever it is now. Colour and position apply at once, and the step counter restarts at 0.
     */
    private static void setAnimatedBox(final int slot, final int stepsX, final int stepsY, final int x, final int y, final int width, final int height, final int color, final int option) {
        final int offset = slot * 6;
        effectBoxSteps[offset + 0] = stepsX;
        effectBoxSteps[offset + 1] = stepsY;
        effectBoxSteps[offset + 2] = 0;
        effectBoxSteps[offset + 3] = width - effectBoxes[offset + 3];
        effectBoxSteps[offset + 4] = height - effectBoxes[offset + 4];
        effectBoxSteps[offset + 5] = option;
        effectBoxes[offset + 0] = color;
        effectBoxes[offset + 1] = x;
        effectBoxes[offset + 2] = y;
    }

    /**
     * Advances the two size transitions, six ints per slot. Index 2 is the step counter, 3 and 4
     * hold the total width and height change, and 666 in index 3 marks a finished slot that is
     * skipped from then on.
     */
    private static void updateAnimatedBoxes() {
        // 666 marks a finished transition
        for (int i = 0, slot = 0; i < 12; i += 6, ++slot) {
            if (effectBoxSteps[i + 3] != 666) {
                final int step = effectBoxSteps[i + 2];
                final int stepsX = effectBoxSteps[i + 0];
                final int stepsY = effectBoxSteps[i + 1];
                if (step < stepsX) {
                    // The total change is split evenly over the steps, and the remainder is added
                    // on the last step so the sum is exact. For example, a change of 10 over 3
                    // steps adds 3, 3 and then 3+1. Zero steps never reach the division because
                    // step < 0 is false.
                    effectBoxes[i + 3] += effectBoxSteps[i + 3] / stepsX;
                    if (step + 1 == stepsX) {
                        effectBoxes[i + 3] += effectBoxSteps[i + 3] % stepsX;
                    }
                }
                if (step < stepsY) {
                    effectBoxes[i + 4] += effectBoxSteps[i + 4] / stepsY;
                    if (step + 1 == stepsY) {
                        effectBoxes[i + 4] += effectBoxSteps[i + 4] % stepsY;
                    }
                    // A shrinking height sets dirty flags 10 and 11 while it runs.
                    if (effectBoxSteps[i + 4] < 0) {
                        dirtyFlags[11] |= 1;
                        dirtyFlags[10] |= 1;
                    }
                }
                if (step >= stepsX && step >= stepsY) {
                    // Finishing posts event 7 for slot 0 or 8 for slot 1, with bit 0x100 set, then
                    // parks the slot on 666.
                    queueEvent((7 + slot) | 0x100);
                    effectBoxSteps[i + 3] = 666;
                }
                ++effectBoxSteps[i + 2];
            }
        }
    }

    private static void drawAnimatedBoxes() {
        if (!effectBoxesEnabled) {
            return;
        }
        for (int i = 0; i < 12; i += 6) {
            // Zero-size boxes are skipped, and slot 1 is hidden while the scene's layer is 24.
            if (effectBoxes[i + 3] != 0 && effectBoxes[i + 4] != 0 && (i != 6 || GameCanvas.sceneLayers[GameCanvas.sceneIndex] != 24)) {
                GameCanvas.screenGraphics.setColor(effectBoxes[i + 0]);
                int x = effectBoxes[i + 1];
                int y = effectBoxes[i + 2];
                int width = effectBoxes[i + 3];
                int height = effectBoxes[i + 4];
                // A negative size grows the box left or up from its anchor.
                if (width < 0) {
                    width = -width;
                    x -= width;
                }
                if (height < 0) {
                    height = -height;
                    y -= height;
                }
                GameCanvas.screenGraphics.setClip(x, y, width, height);
                GameCanvas.screenGraphics.fillRect(x, y, width, height);
                if (effectBoxSteps[i + 3] == 666) {
                    // A finished box also draws its text inset 9 pixels at the left and 8 at the
                    // right.
                    drawTextById(effectBoxTextIds[i / 6], x + 9, y, width - 8 - 9, height, 2112);
                }
                // Keeps the soft key bar repainting while a box is visible.
                softkeyBarDirty = true;
            }
        }
    }

    private static void startShake(final int duration) {
        GameCanvas.shakeTick = 0;
        // The duration is scaled by 30/12, so 12 becomes 30. Any duration of 1 or more gives a
        // shakeDuration above zero, which the divisions in updateShake need.
        GameCanvas.shakeDuration = duration * 30 / 12;
        takeEvent(12);
    }

    /**
     * The end check runs before the update, so the last frame drawn has shakeTick equal to
     * shakeDuration and an offset of 0. The next call then clears the shake and posts event 268.
     */
    private static void updateShake() {
        if (GameCanvas.shakeTick > GameCanvas.shakeDuration) {
            GameCanvas.shakeTick = -1;
            GameCanvas.shakeX = 0;
            GameCanvas.shakeY = 0;
            queueEvent(268);
        }
        if (GameCanvas.shakeTick >= 0) {
            final int phase;
            // The sign flips every 30/12 ticks while the amplitude falls linearly from 3 pixels in
            // x and 2 in y. With shakeDuration 30 and shakeTick 10, x is 20*3/30 = 2.
            final int signX = (phase = GameCanvas.shakeTick * 12 / 30) % 2 == 0 ? 1 : -1;
            GameCanvas.shakeX = signX * ((GameCanvas.shakeDuration - GameCanvas.shakeTick) * 3 / GameCanvas.shakeDuration);
            final int signY = phase % 2 == 0 ? 1 : -1;
            GameCanvas.shakeY = signY * ((GameCanvas.shakeDuration - GameCanvas.shakeTick) * 2 / GameCanvas.shakeDuration);
            ++GameCanvas.shakeTick;
        }
    }

    private static void startPulse(final int duration, final int period) {
        GameCanvas.pulseTick = 0;
        GameCanvas.pulseDuration = duration * 30 / 12;
        GameCanvas.pulsePeriod = period * 30 / 12;
        takeEvent(13);
    }

    public static void updatePulse() {
        if (GameCanvas.pulseTick > GameCanvas.pulseDuration) {
            GameCanvas.pulseTick = -1;
            queueEvent(269);
        }
        if (GameCanvas.pulseTick >= 0) {
            // Fills the view for pulsePeriod ticks, then leaves it for pulsePeriod ticks, repeating.
            // pulsePeriod has to be above zero for this modulo.
            if (GameCanvas.pulseTick % (GameCanvas.pulsePeriod << 1) < GameCanvas.pulsePeriod) {
                setClipRect(targetGraphics, 1);
                GameCanvas.screenGraphics.setColor(-2);
                GameCanvas.screenGraphics.fillRect(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            // Fast forward holds the pulse on its current tick.
            if (!GameCanvas.fastForward) {
                ++GameCanvas.pulseTick;
            }
        }
    }

    private static void startBlink(final int duration, final int count) {
        GameCanvas.blinkTimer = 0;
        GameCanvas.blinkDuration = duration * 30 / 12;
        GameCanvas.blinkCount = count;
        takeEvent(18);
    }

    private static void resetBlink() {
        GameCanvas.blinkTimer = -1;
        GameCanvas.blinkFrame = 0;
        GameCanvas.blinkNext = 0;
        GameCanvas.blinkCount = 1;
        queueEvent(274);
    }

    private static void updateBlink() {
        if (GameCanvas.blinkTimer > GameCanvas.blinkDuration) {
            resetBlink();
        }
        if (GameCanvas.blinkTimer >= 0) {
            final int phase;
            // blinkFrame cycles through 0..blinkCount and blinkNext through 0..blinkCount-1.
            // blinkCount must not be 0, and resetBlink puts it back to 1.
            GameCanvas.blinkFrame = (phase = GameCanvas.blinkTimer * 12 / 30) % (GameCanvas.blinkCount + 1);
            GameCanvas.blinkNext = (phase + 1) % GameCanvas.blinkCount;
            ++GameCanvas.blinkTimer;
        }
    }

    private static void resetCounter(final int rate) {
        GameCanvas.counterState = 0;
        GameCanvas.counterValue = 0;
        GameCanvas.counterFixed = 0;
        GameCanvas.revealStart = 0;
        // Rates below 1 become 1. The rate is then held with 8 fraction bits.
        GameCanvas.counterRate = (rate > 0 ? rate : 1) << 8;
    }

    /**
     * A stopped counter, state -1, reports the limit. Reaching the limit stops it.
     */
    private static int clampCounter(final int limit) {
        if (GameCanvas.counterState == -1) {
            return limit;
        }
        if (GameCanvas.counterValue >= limit) {
            stopCounter();
            return limit;
        }
        return GameCanvas.counterValue;
    }

    private static void stopCounter() {
        GameCanvas.counterState = -1;
    }

    private static void tickCounter() {
        // State -1 stops both the increment and the advance.
        if (GameCanvas.counterState >= 0) {
            ++GameCanvas.counterState;
        }
        if (GameCanvas.counterState >= 1) {
            // fixed point with 8 fractional bits
            GameCanvas.counterFixed += GameCanvas.counterRate * GameCanvas.frameDelta / 1000;
            GameCanvas.counterValue = GameCanvas.counterFixed >> 8;
            GameCanvas.counterState = 0;
        }
    }

    private static void renderAll() {
        targetGraphics = scrollBufferGraphics;
        clampCamera();
        renderMap(false);
    }

    // Draws every tile in view into the scroll buffer: with the stored scroll position a screen
    // before the map, renderMap takes all the visible columns and rows as new.
    private static void buildTileLayer() {
        scrollTileX = -scrollBufferWidth / tileWidths[activeLevel];
        scrollTileY = -scrollBufferHeight / tileHeights[activeLevel];
        renderAll();
    }

    // Draws the scene at the current camera into the scroll buffer: the tiles, then the objects of
    // the layer (-1: the current filter).
    private static void renderScene(int layer) {
        renderAll();
        renderObjects(layer);
    }

    private static void renderObjects(final int layer) {
        targetGraphics = scrollBufferGraphics;
        final int savedClipY = GameCanvas.viewClipY;
        setView(GameCanvas.viewX, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // Layer -1 means use objectDrawMask. The viewport is moved to y 0 for painting and restored to the
        // saved viewClipY afterwards.
        drawObjects((layer == -1) ? GameCanvas.objectDrawMask : layer, GameCanvas.filterValue, layer != -1, -savedClipY);
        setView(GameCanvas.viewX, savedClipY, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }

    // Talk paint: the room picture in the scroll buffer fills the view.
    private static void drawScrollBuffer() {
        setClipRect(targetGraphics, 1);
        targetGraphics.drawImage(scrollBuffer, 0, 43, 20);
    }

    private static void fillStripes(final int color, final int x, final int y, final int width, final int height, final int step) {
        fillStripesOn(color, x, y, width, height, step, targetGraphics);
    }

    public static void fillStripesOn(final int color, int x, int y, final int width, final int height, final int step, final Graphics graphics) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        final int right = x + width;
        final int bottom = y + height;
        // One line every step pixels. step has to be above zero or this loop never ends. The clip
        // set above is left in place.
        while (y < bottom) {
            graphics.drawLine(x, y, right, y);
            y += step;
        }
    }

    public static final void setTextRange(final int start, final int end) {
        charRangeStart = start;
        charRangeEnd = end;
    }

    /**
     * Each '^' consumes the byte after it as a control for the sprite. The end is clamped to the
     * array length.
     */
    private static void parseControls(final Sprite sprite, final byte[] text, final int start, int end) {
        if (end > text.length) end = text.length;
        for (int i = start; i < end; ++i) {
            // '^' is followed by a control byte
            if ((text[i] & 0xFF) == 94) sprite.runControl((byte) (text[++i] & 0xFF));
        }
    }

    /**
     * Splits text at each LF or CR byte, so CR LF yields an empty line between them.
     * lineBreakBuffer holds 200 entries, one of which is always the end marker, so at most 199
     * break bytes fit. Returns the total line count.
     */
    public static final int drawWrappedText(final Sprite sprite, final Graphics graphics, final byte[] text, final int x, int y, final int anchor, final int firstLine, int lineCount, int layoutLines) {
        int lines = 0;
        final int length = text.length;
        final int[] breaks = lineBreakBuffer;
        for (int i = 0; i < length; ++i) {
            final byte ch;
            if ((ch = text[i]) == 10 || ch == 13) {
                breaks[lines++] = i;
            }
        }
        breaks[lines++] = length;
        // -1 for lineCount or layoutLines means all lines.
        if (lineCount == -1) {
            lineCount = lines;
        }
        if (layoutLines == -1) {
            layoutLines = lines;
        }
        final int lineHeight = sprite.lineSpacing + (sprite.heights[0] & 0xFF);
        // 0x20 and 0x2 are the MIDP BOTTOM and VCENTER anchor bits. The block is lifted by its
        // full height or half of it, measured in layoutLines, not in the lines actually drawn.
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (layoutLines - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (layoutLines - 1) >> 1;
        }
        ImageBank.maxWidth = 0;
        ImageBank.blockHeight = sprite.lineSpacing * (layoutLines - 1) + (sprite.heights[0] & 0xFF) * layoutLines;
        int lastLine;
        if ((lastLine = firstLine + lineCount) > lines) {
            lastLine = lines;
        }
        // charRangeStart and charRangeEnd from setTextRange are relative to the first shown line. They
        // are made absolute here, and charRangeEnd is moved back after the loop.
        if (firstLine > 0) {
            charRangeStart += breaks[firstLine - 1] + 1;
            charRangeEnd += breaks[firstLine - 1] + 1;
            if (charRangeEnd >= text.length) {
                charRangeEnd = text.length;
            }
        }
        // If the range ends right after a '^', one more byte is taken so a control byte is never
        // split from its marker.
        if (charRangeEnd > 0 && charRangeEnd < text.length && (text[charRangeEnd - 1] & 0xFF) == 94) {
            ++charRangeEnd;
        }
        drawnCharCount = 0;
        totalCharCount = ((lastLine > 0) ? (breaks[lastLine - 1] - 1 - ((firstLine > 0) ? (breaks[firstLine - 1] + 2) : 1)) : (charRangeEnd - 1));
        for (int line = firstLine; line < lastLine; ++line) {
            int lineX = x;
            final int lineStart = (line > 0) ? (breaks[line - 1] + 1) : 0;
            int lineEnd = breaks[line];
            if (charRangeEnd != -1 && charRangeEnd < lineEnd) {
                lineEnd = charRangeEnd;
            }
            if (charRangeEnd != -1 && lineStart > charRangeEnd) {
                break;
            }
            if (charRangeStart <= lineEnd) {
                int drawFrom;
                if (charRangeStart > lineStart) {
                    // Replays every control byte before the line so the style state matches where
                    // drawing starts.
                    parseControls(sprite, text, 0, lineStart);
                    Sprite.clipStart = lineStart;
                    Sprite.clipEnd = charRangeStart;
                    sprite.parseText(text, true);
                    lineX = x + Sprite.lineWidth;
                    if (ImageBank.maxWidth < Sprite.lineWidth) {
                        ImageBank.maxWidth = Sprite.lineWidth;
                    }
                    if (Sprite.lineWidth > 0) {
                        lineX += sprite.letterSpacing;
                    }
                    drawFrom = charRangeStart;
                }
                else {
                    parseControls(sprite, text, 0, lineStart + 1);
                    drawFrom = lineStart;
                }
                Sprite.clipStart = drawFrom;
                Sprite.clipEnd = lineEnd;
                sprite.drawText(graphics, text, lineX, y, anchor);
                drawnCharCount += Sprite.clipEnd - Sprite.clipStart;
            }
            y += lineHeight;
        }
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        if (firstLine > 0) {
            charRangeEnd -= breaks[firstLine - 1] + 1;
        }
        revealStart = 0;
        // Both are reset to -1 so the next call draws the whole text unless setTextRange is
        // called again.
        charRangeStart = -1;
        charRangeEnd = -1;
        setPressedStyle(sprite, false);
        setSpecialStyle(sprite, false);
        return lines;
    }

    public static void setPressedStyle(Sprite sprite, boolean pressed) {
        if (sprite != null) {
            // Animation ids are palette * 4. Pressing maps 0 to 4 and 8 to 12, and releasing
            // reverses that. Any other set falls back to 4 or 0.
            int current = sprite.palette << 2;
            int index = 0;
            int animation;
            if (pressed) {
                switch (current) {
                    case 0:
                        animation = 4;
                        break;
                    case 8:
                        animation = 12;
                        break;
                    default:
                        animation = 4;
                        break;
                }
            } else {
                switch (current) {
                    case 4:
                        animation = 0;
                        break;
                    case 12:
                        animation = 8;
                        break;
                    default:
                        animation = 0;
                        break;
                }
            }
            setFontStyle(sprite, animation);
        }
    }

    public static void setSpecialStyle(Sprite sprite, boolean enable) {
        if (sprite != null) {
            int current = sprite.palette << 2;
            int index = 0;
            int animation;
            if (enable) {
                // remember the animation to return to afterwards
                if (current != 20) {
                    savedAnimation = current;
                }
                animation = 20;
            } else {
                animation = savedAnimation;
            }
            setFontStyle(sprite, animation);
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int size, int direction, int outlineColor, int fillColor, boolean clipped) {
        graphics.setClip(0, 0, 240, 320);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        // Direction 0 points up, 1 right, 2 down, and any other value left. The screen is assumed
        // to be 240 x 320.
        switch (direction) {
            case 0:
                x1 = x - size;
                y1 = y;
                x2 = x;
                y2 = y - size;
                x3 = x + size;
                y3 = y;
                break;
            case 1:
                x1 = x;
                y1 = y - size;
                x2 = x + size;
                y2 = y;
                x3 = x;
                y3 = y + size;
                break;
            case 2:
                x1 = x + size;
                y1 = y;
                x2 = x;
                y2 = y + size;
                x3 = x - size;
                y3 = y;
                break;
            default:
                x1 = x;
                y1 = y + size;
                x2 = x - size;
                y2 = y;
                x3 = x;
                y3 = y - size;
                break;
        }
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (clipped) {
            switch (direction) {
                case 0:
                    clipX = x - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 320;
                    break;
                case 1:
                    clipX = 0;
                    clipY = y - size + 1;
                    clipWidth = 240;
                    clipHeight = size;
                    break;
                case 2:
                    clipX = x - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 320;
                    break;
                default:
                    clipX = 0;
                    clipY = y - size + 1;
                    clipWidth = 240;
                    clipHeight = size;
                    break;
            }
        } else {
            clipX = 0;
            clipY = 0;
            clipWidth = 240;
            clipHeight = 320;
        }
        // The clip is left set on return, so callers must restore their own.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(outlineColor);
        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        // shrink the triangle to draw the inner fill
        switch (direction) {
            case 0:
                x1 += 2;
                y1--;
                y2++;
                x3 -= 2;
                y3--;
                break;
            case 1:
                x1++;
                y1 += 2;
                x2--;
                x3++;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1++;
                y2--;
                x3 += 2;
                y3++;
                break;
            default:
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                break;
        }
        graphics.setColor(fillColor);
        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        // Directions 1 and 3 are clipped to their top half, ending on row y. This line redraws the
        // outline along that cut edge, which the fill would otherwise leave open.
        if (clipped && (direction == 1 || direction > 2)) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x2, y2, x1, y2);
        }
    }

    private static Image cropImage(int x, int y, int width, int height, Image source) {
        Image cropped;
        (cropped = Image.createImage(width, height)).getGraphics().drawRegion(source, x, y, width, height, 0, 0, 0, 0);
        return cropped;
    }

    private static Image scaleImage(Image source, int sourceWidth, int sourceHeight, int width, int height) {
        if (sourceWidth == width && sourceHeight == height) {
            return source;
        }
        Image scaled;
        Graphics graphics = (scaled = Image.createImage(width, height)).getGraphics();
        // copy pixel by pixel through a 1x1 clip
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Nearest-neighbour scale, one drawImage per destination pixel. The source is
                // shifted so that pixel column * sourceWidth / width lands on column. Example: 10
                // wide to 20 wide, column 5 takes source pixel 2, drawn at x = 3.
                graphics.setClip(column, row, 1, 1);
                graphics.drawImage(source, column - column * sourceWidth / width, row - row * sourceHeight / height, 20);
            }
        }
        // Returns an immutable copy. When the size already matches, the source itself is returned,
        // not a copy.
        return Image.createImage(scaled);
    }

    private static int getCameraX() {
        // Example: cameraCenterX 0, shakeX 300 and viewWidth 240 give 180, which centres the focus.
        return cameraCenterX + shakeX - (viewWidth >> 1);
    }

    private static int getCameraY() {
        return cameraCenterY + shakeY - (viewHeight >> 1);
    }

    // Centres the view on world point (x, y), kept inside the world.
    private static void updateCamera(int x, int y) {
        cameraCenterX = x;
        cameraCenterY = y;
        clampCamera();
        // The 8.8 copies stepped by camera easing (cursorState 0x40) follow every other move.
        if (cameraFixedX >> 8 != cameraCenterX) {
            cameraFixedX = cameraCenterX << 8;
        }
        if (cameraFixedY >> 8 != cameraCenterY) {
            cameraFixedY = cameraCenterY << 8;
        }
    }

    private static void centerCamera() {
        updateCamera(cursorPosX, cursorPosY);
    }

    // Keeps the view within scrollMinX..scrollMaxX across and 0..worldHeight down. A range smaller
    // than the view, or scrollMaxX still -1, leaves the view at the left or top edge.
    private static void clampCamera() {
        cameraCenterX = Math.max(Math.min(cameraCenterX, scrollMaxX - (viewWidth >> 1)),
                scrollMinX + (viewWidth >> 1));
        cameraCenterY = Math.max(Math.min(cameraCenterY, worldHeight - (viewHeight >> 1)), viewHeight >> 1);
    }

    private static void resetClipRect() {
        // Index 2 and 3 hold width and height, so this covers rows 43 to 258. clipRect needs at
        // least 4 entries.
        clipRect[0] = 0;
        clipRect[1] = 43;
        clipRect[2] = 240;
        clipRect[3] = 216;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipRect[0] = (short) x;
        clipRect[1] = (short) y;
        clipRect[2] = (short) width;
        clipRect[3] = (short) height;
    }

    // Clip modes: 0 the whole 240x320 screen, 1 the view, 2 clipRect.
    private static void setClipRect(Graphics graphics, int mode) {
        switch (mode) {
            case 1:
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                break;
            case 2:
                graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                break;
            default:
                graphics.setClip(0, 0, 240, 320);
                break;
        }
    }

    private static void drawFilteredObjects(int frame) {
        drawObjects(objectDrawMask, filterValue, true, frame);
    }

    private static void drawObjects(int mask, int layer, boolean includeSpecial, int frame) {
        for (int index = 0; index < levelObjects[activeLevel].length; index++) {
            // Kinds 1 and 2 match property 5 against the layer, and layer 0 also accepts 14. Kind
            // 3 matches property 4. Kind 4 draws only on layer 0 when includeSpecial is set. Every
            // other kind draws on every layer. Objects draw in array order.
            if (levelObjects[activeLevel][index] != null && (mask == -1 || (levelObjects[activeLevel][index].getAttr(4) & mask) != 0) && (levelObjects[activeLevel][index].kind != 1
                    && levelObjects[activeLevel][index].kind != 2
                    ? levelObjects[activeLevel][index].kind == 3 ? levelObjects[activeLevel][index].getParam(4) == layer : levelObjects[activeLevel][index].kind != 4 || 0 == layer && includeSpecial
                    : layer != 0 ? levelObjects[activeLevel][index].getParam(5) == layer : levelObjects[activeLevel][index].getParam(5) == layer || levelObjects[activeLevel][index].getParam(5) == 14)) {
                levelObjects[activeLevel][index].draw(targetGraphics, frame);
            }
        }
    }

    private static void initFontSprites() {
        if (fontCharMap == null) {
            buildCharMap();
        }
        // Sprites are created once but get their style reset on every call. Both fonts share
        // one fontCharMap.
        if (fonts[0] == null) {
            fonts[0] = createSprite(51, -1, false, true);
            fonts[0].charMap = fontCharMap;
        }
        setFontStyle(fonts[0], 0);
        setFontSpacing(fonts[0], 0);
        if (fonts[1] == null) {
            fonts[1] = createSprite(52, -1, false, true);
            fonts[1].charMap = fontCharMap;
        }
        fonts[1].lineSpacing = 5;
        setFontStyle(fonts[1], 4);
        setFontSpacing(fonts[1], 4);
        fonts[0].lineSpacing = 5;
    }

    // maps character codes to glyph frames: control codes to 0, the rest shifted down by 32
    private static void buildCharMap() {
        fontCharMap = new byte[256];
        int index = 0;
        for (int code = 0; code < 32; code++) {
            fontCharMap[code] = 0;
        }
        // Codes from 160 up give values 128 to 223, which a byte stores as negative, so readers
        // must mask with 0xff. Space shares frame 0 with the control codes.
        for (int code = 32; code < 256; code++) {
            fontCharMap[code] = (byte) (code - 32);
        }
    }

    private static void updateItemCounter(int list) {
        int pending = 0;
        int total = caseObjectLists[list].length;
        for (int index = 0; index < total; index++) {
            if ((0xff & getEntryFlags(caseObjectLists[list][index]) & 1) != 1) {
                pending++;
            }
        }
        setWidgetValue(11, 6, pending);
        setWidgetValue(11, 8, total);
        // Element 5 is set only when items are pending; otherwise it keeps its earlier value.
        if (pending > 0) {
            setWidgetValue(11, 5, 11);
        }
        // Rooms 5 and 6 hide the counter.
        if (roomIndex != 5 && roomIndex != 6) {
            for (int element = 5; element <= 8; element++) {
                showWidget(11, element);
            }
        } else {
            for (int element = 5; element <= 8; element++) {
                hideWidget(11, element);
            }
        }
    }

    private static int getSolvedCaseCount() {
        // Higher flags win. A set flag f gives f - 7, so flag 11 gives 4 and flag 6 gives -1. With
        // no flag set the result is 0, the same as with flag 7.
        for (int flag = 11; flag > 5; flag--) {
            if (hasProgressFlag(0, flag)) {
                flag -= 6;
                return flag - 1;
            }
        }
        return 0;
    }

    private static void updateCaseCounter() {
        int tier;
        // After +1 the tier is 0 to 5, capped to 4, so caseObjectLists needs entries 0 to 4.
        if ((tier = getSolvedCaseCount() + 1) > 4) {
            tier = 4;
        }
        int finished = 0;
        int started = 0;
        int length = caseObjectLists[tier].length;
        for (int index = 0; index < length; index++) {
            if (getEntryStatus(caseObjectLists[tier][index]) == 1) {
                started++;
            } else if (getEntryStatus(caseObjectLists[tier][index]) == 2) {
                finished++;
            }
        }
        setWidgetValue(11, 10, finished);
        // Counts every entry with status 1 or 2.
        setWidgetValue(11, 12, started + finished);
        // Element 9 is set only when something is finished; otherwise it keeps its earlier value.
        if (finished > 0) {
            setWidgetValue(11, 9, 15);
        }
        for (int element = 9; element <= 12; element++) {
            showWidget(11, element);
        }
    }

    // Flag word of object record id (12 shorts a record); its low byte holds the flags.
    private static int getEntryFlags(int id) {
        return caseObjects[id * 12 + 0];
    }

    // High byte of an object record's flag word: 1 started, 2 finished.
    private static int getEntryStatus(int id) {
        return caseObjects[id * 12 + 0] >> 8 & 0xff;
    }

    private static void useHoveredTarget() {
        if (!hasSave) {
            return;
        }
        if (hoverTarget != -1) {
            setTargetIcon(7);
            int target = hoverTarget;
            short state;
            // toolRows has 6 shorts per state. Bit 0 of the first short makes the target open
            // the tool list (state 13) instead of starting its event.
            if ((state = targets[activeLevel][target].getParam(6)) != -1 && (toolRows[state * 6 + 0] & 1) == 1) {
                setWidgetValue(11, 4, targets[activeLevel][target].getParam(10));
                setWidgetType(11, 4, 0);
                if (shownLabelId != targets[activeLevel][target].getParam(10)) {
                    shownLabelId = targets[activeLevel][target].getParam(10);
                }
                listPosition = 0;
                listTargetPosition = 0;
                pushScene(13);
                return;
            }
            runScript(targets[activeLevel][target].getParam(8));
            return;
        }
        // A pending action in this scene fires once, then is cleared.
        if (cursorState == 1890 && hoveredButtonAction != -1) {
            handleAction(hoveredButtonAction, 0);
            hoveredButtonAction = -1;
            return;
        }
        int actor;
        Sprite sprite;
        int animation;
        // && binds tighter than ||, so states 13, 2 and 4 pick animation 4 whatever sprite the
        // player uses. State 0 picks it only with uiSprites[2].
        if (getSprite(cursorHandles[0]) == uiSprites[2] && getAnim(cursorHandles[0]) == 0 || getAnim(cursorHandles[0]) == 13 || getAnim(cursorHandles[0]) == 2 || getAnim(cursorHandles[0]) == 4) {
            actor = 0;
            sprite = uiSprites[2];
            animation = 4;
        } else {
            actor = 0;
            sprite = uiSprites[2];
            animation = 5;
        }
        updateSlotIcon(actor, sprite, animation);
    }

    private static void showTargetElements() {
        showWidget(10, 5);
        showWidget(10, 7);
        showWidget(10, 6);
    }

    private static void showLeftButton() {
        showWidget(10, 1);
        showWidget(10, 4);
        leftButtonActive = true;
        setAnimVisible(leftButtonId, true);
    }

    private static void showRightButton() {
        showWidget(10, 2);
        showWidget(10, 3);
        rightButtonActive = true;
        setAnimVisible(rightButtonId, true);
    }

    private static void hideTargetElements() {
        hideWidget(10, 5);
        hideWidget(10, 7);
        hideWidget(10, 6);
    }

    private static void hideLeftButton() {
        hideWidget(10, 1);
        hideWidget(10, 4);
        leftButtonActive = false;
        setAnimVisible(leftButtonId, false);
    }

    private static void hideRightButton() {
        hideWidget(10, 2);
        hideWidget(10, 3);
        rightButtonActive = false;
        setAnimVisible(rightButtonId, false);
    }

    private static void createLeftButtonEffect() {
        changeWidgetFlags(10, 4, 32768, 0);
        // Free any previous effect first, so each button owns at most one.
        if (leftButtonId != -1) {
            finishAnim(leftButtonId);
            resumeAnim(leftButtonId);
            leftButtonId = -1;
        }
        leftButtonId = allocAnim(uiSprites[0], 0, 15, 264, 0, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void createRightButtonEffect() {
        changeWidgetFlags(10, 3, 32768, 0);
        if (rightButtonId != -1) {
            finishAnim(rightButtonId);
            resumeAnim(rightButtonId);
            rightButtonId = -1;
        }
        rightButtonId = allocAnim(uiSprites[0], 0, 186, 264, 1, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void removeLeftButton() {
        if (leftButtonId != -1) {
            finishAnim(leftButtonId);
            resumeAnim(leftButtonId);
            leftButtonId = -1;
        }
        clearWidgetFlags(10, 1, 16384);
        // Only the first matching entry in the 25-slot blinking list is cleared. -1 marks a free slot.
        for (int index = 0; index < 25; index++) {
            if (blinkingWidgetLayers[index] == 10 && blinkingWidgetIndices[index] == 1) {
                blinkingWidgetLayers[index] = -1;
                blinkingWidgetIndices[index] = -1;
                break;
            }
        }
        clearWidgetFlags(10, 4, 32768);
    }

    private static void removeRightButton() {
        if (rightButtonId != -1) {
            finishAnim(rightButtonId);
            resumeAnim(rightButtonId);
            rightButtonId = -1;
        }
        clearWidgetFlags(10, 2, 16384);
        for (int index = 0; index < 25; index++) {
            if (blinkingWidgetLayers[index] == 10 && blinkingWidgetIndices[index] == 2) {
                blinkingWidgetLayers[index] = -1;
                blinkingWidgetIndices[index] = -1;
                break;
            }
        }
        clearWidgetFlags(10, 3, 32768);
    }

    private static short spawnHudEffect(int frame) {
        short effect;
        // The effect starts hidden; the caller must make it visible.
        setAnimVisible(effect = allocAnim(uiSprites[6], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0, 0), false);
        return effect;
    }

    private static void placeMarkers(int fromX, int fromY, int toX, int toY, int type) {
        short endMarker;
        switch (type) {
            case 0:
                setAnimPosition(choiceMarkerFirstId, fromX + 4, fromY);
                setAnimPosition(choiceMarkerSecondId, toX + 4, toY);
                setAnimVisible(choiceMarkerFirstId, true);
                endMarker = choiceMarkerSecondId;
                break;
            case 1:
                setAnimPosition(scrollMarkerFirstId, fromX + 4, fromY);
                setAnimPosition(scrollMarkerSecondId, toX + 4, toY);
                setAnimVisible(scrollMarkerFirstId, true);
                endMarker = scrollMarkerSecondId;
                break;
            case 2:
                setAnimPosition(listMarkerFirstId, fromX + 4, fromY);
                setAnimPosition(listMarkerSecondId, toX + 4, toY);
                setAnimVisible(listMarkerFirstId, true);
                endMarker = listMarkerSecondId;
                break;
            // Types outside 0 to 2 leave every marker untouched.
            default:
                return;
        }
        setAnimVisible(endMarker, true);
    }

    private static void setTargetIcon(int icon) {
        setWidgetValue(10, 5, icon);
        int x;
        // Icons 6 and 7 put element 7 at x 0, and other icons at x 24.
        if (icon != 7 && icon != 6) {
            x = 24;
        } else {
            x = 0;
        }
        changeWidgetFlags(10, 7, x, 60);
    }

    private static void updateItemDetails() {
        if (roomIndex != 5 && roomIndex != 6) {
            showWidget(11, 7);
            showWidget(11, 8);
            return;
        }
        hideWidget(11, 7);
        hideWidget(11, 8);
    }

    private static void showTargetInfo(int targetId, int value) {
        setWidgetValue(11, 3, value);
        setWidgetValue(11, 4, targetId);
        setWidgetType(11, 4, 0);
        if (shownLabelId != targetId) {
            shownLabelId = targetId;
        }
        // Bit 0 of the panel's dirty flags has the whole layer repainted.
        dirtyFlags[11] |= 1;
    }

    private static void setupActionPanel(int target, int icon, int leftButton, int rightButton) {
        setTargetIcon(icon);
        setWidgetValue(10, 7, target);
        if (target != -1) {
            showTargetElements();
        } else {
            hideTargetElements();
        }
        if (leftButton == 1) {
            showLeftButton();
        } else {
            hideLeftButton();
        }
        if (rightButton == 1) {
            showRightButton();
        } else {
            hideRightButton();
        }
        // Element 6 always ends hidden, even though showTargetElements just showed it.
        hideWidget(10, 6);
    }

    private static void handleBarButtons() {
        if (!hasSave) {
            return;
        }
        int action;
        // The right button is checked first, so when both keys are down only action 20 fires. A
        // key counts only while its button is shown.
        if (rightButtonActive && isKeyPressed(16384)) {
            action = 20;
            handleAction(action, 0);
        } else if (leftButtonActive && isKeyPressed(32768)) {
            action = 6;
            handleAction(action, 0);
        }
        // Cleared whenever controls are enabled, even if neither key matched.
        hoveredButtonAction = -1;
    }

    private static void closePopupIfOpen() {
        if (topHudEnabled) {
            resetElement(11, 0, 0);
            restoreCursorState();
        }
    }

    // Puts a HUD element back to value, without blink or animation, and repaints its layer.
    private static void resetElement(int layer, int element, int value) {
        setWidgetValue(layer, element, value);
        clearWidgetFlags(layer, element, 0xc000);
        dirtyFlags[layer] |= 1;
    }

    // each record is a count byte followed by that many 16-bit values
    private static int countRecords(int resource) {
        byte[] data = readEntry(resource);
        int count = 0;
        byte length;
        // A length is read as a signed byte, so it must stay below 128. Example: bytes 2, four
        // data bytes, then 0 make two records, of 5 bytes and 1 byte.
        for (int position = 0; position < data.length; position += length << 1) {
            length = (byte) readUnsignedByte(data, position++);
            count++;
        }
        return count;
    }

    private static void loadObjects(int resource, int category) {
        byte[] data = readEntry(resource);
        int[] counts;
        tallyFrequencies(counts = new int[10], data);
        dragStartY = 0;
        for (int type = 0; type < 10; type++) {
            dragStartY += counts[type];
        }
        if (levelObjects == null) {
            levelObjects = new Actor[4][];
            spriteObjects = new Actor[4][];
            targets = new Actor[4][];
            areas = new Actor[4][];
            topics = new Actor[4][];
            triggers = new Actor[4][];
            groupTableG = new Actor[4][];
            groupTableH = new Actor[4][];
            levelImageIds = new short[4][];
        }
        // The level array is sized from the first call only, and dragStartY restarts at 0 each
        // pass. Every record lands in the slot matching its position in the data, so the category
        // passes for one level fill different slots of the same array.
        if (levelObjects[activeLevel] == null) {
            overlayMode = 0;
            levelObjects[activeLevel] = new Actor[dragStartY];
        }
        if (category == 24) {
            spriteObjects[activeLevel] = new Actor[counts[3]];
        }
        if (category == 25) {
            targets[activeLevel] = new Actor[counts[1] + counts[2]];
        }
        if (category == 26) {
            areas[activeLevel] = new Actor[counts[6]];
        }
        if (category == 27) {
            topics[activeLevel] = new Actor[counts[7]];
        }
        if (category == 28) {
            triggers[activeLevel] = new Actor[counts[8]];
        }
        if (category == 29) {
            groupTableG[activeLevel] = new Actor[counts[5]];
        }
        if (category == 30) {
            groupTableH[activeLevel] = new Actor[counts[9]];
        }
        dragStartY = 0;
        for (int type = 0; type < 10; type++) {
            counts[type] = 0;
        }
        int position = 0;
        while (true) {
            int offset = position;
            if (position >= data.length) {
                return;
            }
            byte length = (byte) readUnsignedByte(data, offset++);
            short typeId = (short) readShortBE(data, offset);
            int type = entryTable[offsetTable[typeId] + 2];
            // Step back so load receives the record from its length byte; the next record starts 2
            // * length + 1 bytes later, as in countRecords.
            offset--;
            switch (category) {
                case 24:
                    {
                        if (type == 4) {
                            // a single type 4 object per level, shared by every entry
                            if (levelSettings[activeLevel] != null) {
                                levelObjects[activeLevel][dragStartY] = levelSettings[activeLevel];
                            } else {
                                levelObjects[activeLevel][dragStartY] = new Actor();
                                levelSettings[activeLevel] = levelObjects[activeLevel][dragStartY];
                            }
                            Actor object = levelSettings[activeLevel];
                            object.load(data, offset);
                            dragStartY++;
                            if (object.hasImage()) {
                                overlayMode++;
                            }
                            break;
                        }
                        addObject(offset, spriteObjects[activeLevel], 3, type, counts, data);
                        break;
                    }
                case 25:
                    if (addObject(offset, targets[activeLevel], 1, type, counts, data)) {
                        // The target group holds both type 1 and type 2 records, counted under
                        // index 1. The alternate flag tells them apart.
                        levelObjects[activeLevel][dragStartY - 1].alternate = type == 2;
                    }
                    break;
                case 26:
                    addObject(offset, areas[activeLevel], 6, type, counts, data);
                    break;
                case 27:
                    addObject(offset, topics[activeLevel], 7, type, counts, data);
                    break;
                case 28:
                    addObject(offset, triggers[activeLevel], 8, type, counts, data);
                    break;
                case 29:
                    addObject(offset, groupTableG[activeLevel], 5, type, counts, data);
                    break;
                case 30:
                    addObject(offset, groupTableH[activeLevel], 9, type, counts, data);
                    break;
                default:
                    break;
            }
            position = offset + ((length << 1) + 1);
        }
    }

    /**
     * Returns true only when an object was created. A record that belongs to another group still
     * advances dragStartY so that slot positions stay aligned with record positions.
     */
    private static boolean addObject(int offset, Actor[] group, int groupType, int type, int[] counts, byte[] data) {
        // type 2 objects are stored in the type 1 group
        if (groupType != type) {
            if (groupType != 1) {
                dragStartY++;
                return false;
            }
            if (type != 2) {
                dragStartY++;
                return false;
            }
        }
        levelObjects[activeLevel][dragStartY] = new Actor();
        group[counts[groupType]] = levelObjects[activeLevel][dragStartY];
        Actor object = group[counts[groupType]];
        object.load(data, offset);
        counts[groupType]++;
        dragStartY++;
        if (object.hasImage()) {
            overlayMode++;
        }
        return true;
    }

    // replaces each object's image id with an index into the level's list of distinct ids
    private static void compactImageIds() {
        short[] uniqueIds = new short[overlayMode];
        overlayMode = 0;
        // Must run once per load: a second pass would treat the indices already written as ids.
        // Example: image ids 40, 12, 40 become 0, 1, 0, and levelImageIds for the level becomes {40,
        // 12}. overlayMode must be at least the number of objects with an image, which loadObjects
        // ensures.
        for (int index = 0; index < levelObjects[activeLevel].length; index++) {
            Actor object;
            if (levelObjects[activeLevel][index] != null && (object = levelObjects[activeLevel][index]).hasImage()) {
                int slot;
                for (slot = 0; slot < overlayMode && uniqueIds[slot] != object.spriteIndex; slot++) {}
                if (slot < overlayMode) {
                    object.spriteIndex = (short) slot;
                } else {
                    uniqueIds[overlayMode] = object.spriteIndex;
                    object.spriteIndex = (short) overlayMode;
                    overlayMode++;
                }
            }
        }
        levelImageIds[activeLevel] = new short[overlayMode];
        System.arraycopy(uniqueIds, 0, levelImageIds[activeLevel], 0, overlayMode);
    }

    //This function tallys frequencies
    private static void tallyFrequencies(int[] counts, byte[] data) {
        // Each record is one count byte followed by count two-byte parameters. The item id is the
        // first parameter, so pos is not moved past it separately.
        int pos = 0;
        while (pos < data.length) {
            byte paramCount = (byte) getUnsignedByte(data, pos++);
            short itemId = (short) readShortBE(data, pos);
            // Each record adds one to the bucket chosen through offsetTable and entryTable, so
            // counts must cover every bucket value.
            counts[entryTable[offsetTable[itemId] + 2]]++;

            //Each parameter uses 2 bytes
            pos += 2 * paramCount;
        }
    }

    //Release Actors
    private static void clearObjectLayers() {
        for (int i = 0; i < 4; ++i) {
            levelSettings[i] = null;
            levelObjects[i] = null;
            spriteObjects[i] = null;
            targets[i] = null;
        }
    }

    //Generate sprites from the levels' image ids
    private static void buildSpriteList() {
        int spritesCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (levelImageIds[i] != null)
                spritesCount += levelImageIds[i].length;
        }
        // With no image ids, activeSprites and all levels are left exactly as they were.
        if (spritesCount < 1)
            return;
        else {
            activeSprites = new Sprite[spritesCount];
            int offset = 0;
            for (int i = 0; i < 4; ++i) {
                if (levelImageIds[i] != null) {
                    int tileCount = levelImageIds[i].length;
                    if (tileCount < 1)
                        continue;
                    short firstEntry = levelImageIds[i][0];
                    byte chunk = entryChunks[firstEntry];
                    if (3 <= offset + tileCount) {
                        loadChunk(chunk);
                    }

                    // Every sprite takes param 3 of the active level's settings object as its frame,
                    // and starts disabled and locked.
                    for (int j = 0; j < tileCount; ++j) {
                        short entry = levelImageIds[i][j];
                        //create tile image data and set sprite.
                        activeSprites[j + offset] = createSprite(entry, levelSettings[activeLevel].getParam(3), false, false);
                        activeSprites[j + offset].enabled = false;
                        activeSprites[j + offset].locked = true;
                        activeSprites[j + offset].palette = levelSettings[activeLevel].getParam(3);
                    }

                    if (3 <= offset + tileCount) {
                        unloadChunk(chunk);
                    }
                    // spriteObjects[i] must be non-null whenever the level has image ids.
                    int cardGridLength = spriteObjects[i].length;

                    // Shift the table offsets by the sprites already placed
                    for (int j = 0; j < cardGridLength; ++j) {
                        Actor actor = spriteObjects[i][j];
                        actor.spriteIndex = (short) (actor.spriteIndex + offset);
                    }
                    offset += tileCount;
                    // Clearing the level's ids makes a second call skip it, so offsets are never shifted
                    // twice. Levels with an empty array are skipped above and keep their array.
                    levelImageIds[i] = null;
                }
            }

        }
    }

    //Release Sprites
    private static void releaseSprites() {
        if (activeSprites != null) {
            // Every slot is filled by buildSpriteList, so each entry is released without a null
            // check.
            for (int i = 0; i < activeSprites.length; ++i)
                activeSprites[i].release();
            activeSprites = null;
        }

        releaseCachedSprite(6);
        releaseCachedSprite(5);
    }

    private static void loadRoomScripts(int idx) {
        byte[] scriptBlock = readEntry(idx);

        parseScripts(scriptBlock);

        if (triggers[activeLevel] != null) {
            triggerConditions = new int[triggers[activeLevel].length][];
            int mapIdx = 0;
            while (mapIdx < triggers[activeLevel].length) {
                triggerConditions[mapIdx] = readTriggerConditions(indexOfScript(triggers[activeLevel][mapIdx].getParam(7)));
                // readTriggerConditions must return at least two entries, because the last two are
                // overwritten below.
                int end = triggerConditions[mapIdx].length - 2;
                //The last two slots hold the trigger index and its param 8
                triggerConditions[mapIdx][end+0] = mapIdx;
                triggerConditions[mapIdx][end+1] = triggers[activeLevel][mapIdx].getParam(8);
                ++mapIdx;
            }
        }
    }

    //Set triggerConditions as null
    private static void clearTriggers() {
        triggerConditions = null;
    }

    //Loading item, case object and case object list tables
    private static void loadItemTables() {
        byte[] data = readEntry(55);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        itemTable = readShortTable(stream, 2);
        caseObjects = readShortArray(stream, 12);
        // The third table is read only to advance the stream; the read order must match the layout
        // of entry 55.
        readShortTable(stream, 1);
        caseObjectLists = readShortTable(stream, 1);
    }

    private static void loadToolTable() {
        byte[] data = readEntry(56);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // toolRows is read as rows of 6 shorts; getWantedTool reads field 4 of a row.
        toolRows = readShortArray(stream, 6);
        listPosition = 0;
        listTargetPosition = 0;
    }

    private static void loadTipTable() {
        byte[] data = readEntry(58);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // Any exception is discarded, and loadingTips keeps its previous value.
        try {
            loadingTips = readShortTable(stream, 1);
        } catch (Exception e) {
        }
    }

    private static void readUnusedTables(int idx) {
        byte[] data = readEntry(idx);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        readShortArray(stream, 4);
        readShortTable(stream, 1);
    }

    private static void loadMainTables() {
        byte[] data = readEntry(53);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // The read order must match the layout of entry 53.
        layerSoftkeys = readShortTable(stream, 3);
        layerWidgets = readShortTable(stream, 8);
        dialogTemplates = readShortArray(stream, 14);
        menuEntries = readShortTable(stream, 4);
        softkeyTable = readShortArray(stream, 3);
        // The blink flags start as three false entries on every load.
        blinkFlags = new boolean[3];
    }

    private static void loadHelpTable() {
        byte[] data = readEntry(57);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        helpPages = readShortTable(stream, 4);
        listPosition = 0;
        listTargetPosition = 0;
    }

    //End the dialog choice when choice mode is on
    private static void endDialogChoice() {
        // The flag is cleared first, so one choice is ended exactly once. Both cursor glide
        // speeds restart at 7.
        if (choiceMode) {
            choiceMode = false;
            showCursor();
            endLetterbox(1);
            cursorGlideSpeedX = 7;
            cursorGlideSpeedY = 7;
            hasSave = true;
            dirtyFlags[11] |= 1;
            dirtyFlags[10] |= 1;
        }
    }

    private static void startLetterbox(int duration, int topHeight, int option) {
        leftButtonActive = true;
        if (duration != 1)
            duration = (30 * duration) / 12;

        setAnimatedBox(0, 1, duration, 0, 0, 240, topHeight, 0, option);
        setAnimatedBox(1, 1, duration, 0, 320, 240, -61, 0, option);

        // All effectBoxTextIds entries are reset to -1.
        for (int i = 0; i < effectBoxTextIds.length; i++)
            effectBoxTextIds[i] = -1;

        setFontStyle(fonts[0], 0);
        // softkeyPalette is read back from fonts[0] after style 0 is set, so it follows whatever
        // palette the font ends up on.
        softkeyPalette = (byte) fonts[0].palette;
    }

    private static void endLetterbox(int duration) {
        leftButtonActive = false;
        if (duration != 1)
            duration = 30 * duration / 12;

        setAnimatedBox(0, 1, duration, 0, 0, 240, 0, 0, 0);
        setAnimatedBox(1, 1, duration, 0, 320, 240, 0, 0, 0);
        setFontStyle(fonts[0], 0);
        softkeyPalette = (byte) fonts[0].palette;
    }

    private static boolean setSceneState(int scene, int val) {
        // sceneTable records are 8 shorts wide; only field 0 is compared and written. The return
        // value tells whether it changed.
        int at = scene << 3;
        if (val != sceneTable[at + 0]) {
            sceneTable[at + 0] = (short) val;
            return true;
        }
        return false;
    }

    private static boolean setToolFlags(int at, int val) {
        short old = toolRows[at + 0];
        // Clears the low 8 bits and ORs in val, so val is expected to be 0 to 255. The result
        // compares the old whole entry with val.
        toolRows[at + 0] &= ~0xFF;
        toolRows[at + 0] |= val;
        if (old != val)
            return true;
        return false;
    }

    public static void setItemAttribute(int slot, int state, int objectId) {
        // Triggers are fired only when attr 6 actually changes.
        if (levelObjects[activeLevel][slot].getAttr(6) != state) {
            levelObjects[activeLevel][slot].setAttr(6, state);
            int idx = packCondition(4, state, objectId);
            fireTriggers(triggerConditions, idx, -1);
        }
    }

    private static void setItemField(int slot, int playMode) {
        levelObjects[activeLevel][slot].setParam(5, playMode);
    }

    private static void raiseItemLevel(int idx, int level) {
        // idx packs the row in its upper bits and the column in its low 8 bits. 259 means row 1,
        // column 3. Each column takes two shorts, and the level is the low byte of the first.
        int quot = idx >> 8;
        int mod = idx & 0xFF;

        int tableEntry = itemTable[quot][mod * 2 + 0] & 0xFF;

        // The level is only ever raised; an equal or lower level changes nothing. level is ORed into the
        // low byte, so it must fit in 0 to 255.
        if (tableEntry < level) {
            itemTable[quot][mod * 2 + 0] &= ~0xFF;
            itemTable[quot][mod * 2 + 0] |= level;
            int index = packCondition(2, level, idx);
            fireTriggers(triggerConditions, index, -1);

            int row = quot << 8;
            // Row 0 and columns 0 to 5 update the item but give no sound or notification. row
            // equals 256 only for row 1.
            if (mod <= 5 || row == 0) {
                return;
            }

            if (level == 1) {
                if (row == 256) {
                    SoundPlayer.play(118);

                    if (!loopingFlag)
                        pushDialog(10245, itemTable[quot][mod * 2 + 1], 134, 10);

                    if (topHudEnabled && !leftButtonActive && !choiceMode && !isWidgetVisible(11, 13)) {
                        allocAnim(uiSprites[6], 0, 170, 20, 10, 0, 1, false, false, -1, -1, 0, 0);
                    }
                } else {
                    if (!loopingFlag) {
                        SoundPlayer.play(118);
                        pushDialog(10243, itemTable[quot][mod * 2 + 1], 134, 12);
                    }
                }
                updateCaseCounter();
                return;
            }

            if (level == 2) {
                if (row == 256) {
                    updateCaseCounter();
                    if (!loopingFlag)
                        pushDialog(10248, itemTable[quot][mod * 2 + 1], 134, 10);
                }
            }
        }
    }

    private static void setItemState(int slot, int state, int objectId) {
        // Triggers are fired only when attr 6 actually changes.
        if (levelObjects[activeLevel][slot].getAttr(6) != state) {
            levelObjects[activeLevel][slot].setAttr(6, state);
            int idx = packCondition(4, state, objectId);
            fireTriggers(triggerConditions, idx, -1);
        }
    }

    //Finds the target under the pointer that matches the current filter
    private static void updateSelection() {
        if (targets[activeLevel] == null) {
            return;
        } else {
            if (!choiceMode) {
                if ((cursorState & 0xFF & 15) != 1 || roomIndex == 15 || roomIndex == 16 || roomIndex == 17) {
                    if (filterType != 13 || isSelecting) {
                        int prevHover = hoverTarget;
                        hoverTarget = -1;
                        int activeCellsLength = targets[activeLevel].length;
                        int collisionCount = 0;
                        int slotBase = roomIndex << 3;
                        boolean bossDetected = false;
                        // The hint marker timer accumulates only until hintMarkersShown is set. This method
                        // never clears hintMarkersShown.
                        if (!hintMarkersShown)
                            hintMarkerTimer += frameDelta;

                        int bonusLimit;
                        if (scoreStats[16] == 0)
                            bonusLimit = 10000;
                        else
                            bonusLimit = 20000;
                        if (hintMarkerTimer >= bonusLimit)
                            hintMarkersShown = true;

                        for (int idx = 0; idx < activeCellsLength; ++idx) {

                            boolean collisionDetected = false;
                            short filter = targets[activeLevel][idx].getParam(5);

                            // Only targets with bit 1 of attr 6 take part. Filter 0 also accepts
                            // type 14 targets.
                            if ((targets[activeLevel][idx].getAttr(6) & 2) != 0) {
                                if (filterType != 0) {
                                    if (targets[activeLevel][idx].getParam(5) != filterType)
                                        continue;
                                } else if (targets[activeLevel][idx].getParam(5) != filterType && targets[activeLevel][idx].getParam(5) != 14) {
                                    continue;
                                }

                                int x = cursorPosX;
                                int y = cursorPosY;

                                if (targets[activeLevel][idx].getParam(5) == 9 || targets[activeLevel][idx].getParam(5) == 10 || targets[activeLevel][idx].getParam(5) == 11) {
                                    x = cursorPosX;
                                } else
                                if (targets[activeLevel][idx].getParam(5) == 13) {
                                    int offX = viewX - 0;
                                    x = offX - getCameraX() + cursorPosX + (overlayCursorWidth >> 1);
                                    int offY = viewY - 19;
                                    y = offY - getCameraY() + cursorPosY - (overlayCursorHeight >> 1);
                                } else
                                if (targets[activeLevel][idx].getParam(5) == 3 || targets[activeLevel][idx].getParam(5) == 1) {
                                    int offX = viewX - 0;
                                    x = cursorPosX - getCameraX() + offX;
                                    if (targets[activeLevel][idx].getParam(5) == 3) {
                                        x += overlayCursorWidth >> 1;
                                        y -= overlayCursorHeight >> 1;
                                    }
                                } else {
                                    int posX = targets[activeLevel][idx].getViewLeft();
                                    int cut = getCameraX();
                                    int offX = cursorPosX + (posX - cut);
                                    x = offX;
                                }

                                // Type 4 targets are counted in order, and only the one whose
                                // ordinal equals sceneTable field 0 of the current room minus 1
                                // matches. If field 0 is 3, the second type 4 target matches.
                                // Setting the count to 1000 stops later targets from matching, and
                                // entryCellMatched keeps this from happening again.
                                if (filter == 4) {
                                    if (4 == filterType && sceneTable[0 + slotBase] > 1 && !entryCellMatched && sceneTable[0 + slotBase] - 1 > 0) {
                                        ++collisionCount;
                                        if (collisionCount == sceneTable[0 + slotBase] - 1) {
                                            collisionCount = 1000;
                                            collisionDetected = true;
                                            bossDetected = true;
                                            entryCellMatched = true;
                                        }
                                    }
                                } else {
                                    // Types 6 to 8 match on type alone, with no position test.
                                    if (filter == 6 || filter == 7 || filter == 8) {
                                        if (filter == filterType || filter == 14 && filterType == 0) {
                                            collisionDetected = true;
                                        }
                                    } else if (overlayCursorWidth != 0 || overlayCursorHeight != 0) {
                                        collisionDetected = intersects(x - (overlayCursorWidth >> 1), y, overlayCursorWidth, overlayCursorHeight, targets[activeLevel][idx].getAttr(2), targets[activeLevel][idx].getAttr(3), targets[activeLevel][idx].getParam(3), targets[activeLevel][idx].getParam(4));
                                    } else {
                                        if (cursorState == 1890) {
                                            y = cursorWidth + y;
                                        }

                                        collisionDetected = containsPoint(x, y, targets[activeLevel][idx].getAttr(2), targets[activeLevel][idx].getAttr(3), targets[activeLevel][idx].getParam(3), targets[activeLevel][idx].getParam(4));
                                    }
                                }

                                // The first target that matches wins. With overlayMode 1 the target
                                // also needs a linked actor (param 11) whose attr 6 is 0.
                                if (collisionDetected && (filter == filterType || filter == 14 && filterType == 0)) {
                                    if (overlayMode == 1) {
                                        if (targets[activeLevel][idx].getParam(11) > -1 && Actor.find(targets[activeLevel][idx].getParam(11)).getAttr(6) == 0) {
                                            hoverTarget = idx;
                                            break;
                                        }
                                    } else {
                                        hoverTarget = idx;
                                        break;
                                    }
                                }
                            }
                        }

                        // Filters 4, 6, 7 and 8 last for one pass only; they fall back to 0 and
                        // are remembered in lastFilterType.
                        if (4 == filterType || 6 == filterType || 7 == filterType || 8 == filterType) {
                            lastFilterType = filterType;
                            filterType = 0;
                        }

                        short name;
                        if (hoverTarget != -1) {
                            name = targets[activeLevel][hoverTarget].getParam(9);
                            // Panel and message updates run only when the hovered target changes.
                            if (prevHover != hoverTarget) {
                                setWidgetValue(11, 4, name);
                                setWidgetType(11, 4, 0);
                                if (shownLabelId != name) {
                                    shownLabelId = name;
                                }

                                // Maps a match with levelObjects entries 6, 7, 8 or 9 to keys 0, 3, 2
                                // and 1; keyIdx stays -1 when nothing matches.
                                if (roomIndex == 5 && targets[activeLevel][hoverTarget].getAttr(1) != levelObjects[activeLevel][10].getAttr(1)) {
                                    int keyIdx = -1;
                                    if (targets[activeLevel][hoverTarget].getAttr(1) == levelObjects[activeLevel][6].getAttr(1)) {
                                        keyIdx = 0;
                                    } else if (targets[activeLevel][hoverTarget].getAttr(1) == levelObjects[activeLevel][7].getAttr(1)) {
                                        keyIdx = 3;
                                    } else if (targets[activeLevel][hoverTarget].getAttr(1) == levelObjects[activeLevel][8].getAttr(1)) {
                                        keyIdx = 2;
                                    } else if (targets[activeLevel][hoverTarget].getAttr(1) == levelObjects[activeLevel][9].getAttr(1)) {
                                        keyIdx = 1;
                                    }

                                    tooltipText = new StringBuffer().append(new String(getText(5392))).append(": ").append(countObjectsInGroup(2, 516, keyIdx)).toString();
                                    tooltipTarget = hoverTarget;
                                } else {
                                    tooltipText = null;
                                }

                                if (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11) {
                                    if (filterType == 9 || filterType == 10 || filterType == 11) {
                                        short label = targets[activeLevel][hoverTarget].getParam(10);
                                        if (label != -1 && name == -1) {
                                            setWidgetValue(10, 7, label);
                                        } else {
                                            setWidgetValue(10, 7, 5891);
                                        }
                                    } else if (targets[activeLevel][hoverTarget].getParam(5) == 14) {
                                        short label = targets[activeLevel][hoverTarget].getParam(10);
                                        // savedHoverLabel saves the previous value of param A (10, 7)
                                        // so it can be restored when the hover leaves a type 14
                                        // target; -1 means nothing is saved.
                                        if (label != -1 && savedHoverLabel == -1) {
                                            savedHoverLabel = getWidgetValue(10, 7);
                                            setWidgetValue(10, 7, label);
                                        }
                                    } else if (savedHoverLabel != -1) {
                                        setWidgetValue(10, 7, savedHoverLabel);
                                        savedHoverLabel = -1;
                                    }

                                    setTargetIcon(6);

                                    if (roomIndex == 1) {
                                        closePopupIfOpen();
                                        setWidgetValue(11, 4, name);
                                        setWidgetType(11, 4, 1);
                                        if (shownLabelId != name) {
                                            resetCounter(8);
                                            shownLabelId = name;
                                        }
                                    }
                                }

                                if (filterType == 3 && !isSliding && !isExpanded && isScrolling) {
                                    queueEvent(3);
                                    pendingScript = targets[activeLevel][hoverTarget].getParam(7);
                                }

                                if (filterType != 3 || !isSliding && !isScrolling) {
                                    runScript(targets[activeLevel][hoverTarget].getParam(7));
                                }

                                // The type 4 match does not stay hovered; the previous hover is put
                                // back.
                                if (bossDetected) {
                                    hoverTarget = prevHover;
                                    return;
                                }
                            }
                        } else {
                            tooltipText = null;
                            if (prevHover != -1 && (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11)) {
                                setTargetIcon(5);
                            }

                            if (!isCursorIdle()) {
                                setWidgetValue(11, 4, -1);
                                setWidgetType(11, 4, 0);
                                if (shownLabelId != -1) {
                                    shownLabelId = -1;
                                }

                                hideWidget(10, 6);
                            }
                        }
                    }
                }
            }
        }
    }

    //Returns the tool the hovered target wants
    private static int getWantedTool() {
        short result = -1;
        // Returns -1 when nothing is hovered or the hovered target has no use script (param 8 is -1).
        // Otherwise it returns field 4 of the toolRows row named by param 6.
        if (hoverTarget != -1) {
            short useScript = targets[activeLevel][hoverTarget].getParam(8);
            if (useScript != -1) {
                short stateRow = targets[activeLevel][hoverTarget].getParam(6);
                int offset = stateRow * 6;
                result = toolRows[4 + offset];
            }
        }
        return result;
    }

    //Set a case object's flag word (cost)
    private static int setObjectFlags(int slotIndex, int cost) {
        // caseObjects rows are 12 shorts; field 0 holds the cost. The old cost is returned so the
        // caller can compare it.
        int offset = slotIndex * 12;
        short oldValue = caseObjects[offset + 0];
        caseObjects[offset + 0] = (short) cost;

        // A sound plays whenever bit value 4 is set in the new cost, even if the cost has not
        // changed.
        if ((0xFF & cost & 4) == 4)
            SoundPlayer.play(118);

        int tileCost = packCondition(1, cost, slotIndex);
        fireTriggers(triggerConditions, tileCost, -1);
        return oldValue;
    }

    private static boolean notifyObjectFlags(int slotIdx, int oldCost, int newCost) {
        boolean hasNotification = false;
        // A change counts only if the low byte differs and the old low byte was not 16.
        boolean costChanged = ((0xFF & oldCost) != (0xFF & newCost) && (0xFF & oldCost) != 16);
        short tileAttr = getObjectName(slotIdx);
        // Only slots 67 to 69 and 4 to 65 can notify; slot 66 and slots 0 to 3 never do.
        if (slotIdx > 66 && slotIdx < 70) {
            if (costChanged && (4 & (0xFF & newCost)) == 4 && !loopingFlag) {
                hasNotification = true;
                pushDialog(10246, tileAttr, 134, 19);
            }
        } else if (slotIdx > 3 && slotIdx < 66) {
            if (costChanged) {
                // Bits 4, 8 and 32 are tested in that order, and only the first one set produces a
                // notification.
                if ((4 & (0xFF & newCost)) == 4) {
                    // The tier comes from the high byte of field 1 of the slot's caseObjects row.
                    int tier = caseObjects[slotIdx * 12 + 1] >> 8;
                    short itemCount = itemTable[tier][11];
                    if (!loopingFlag) {
                        hasNotification = true;
                        pushDialog(10242, tileAttr, 141, itemCount);
                    }
                    if (topHudEnabled && !leftButtonActive && !choiceMode && roomIndex != 5) {
                        allocAnim(uiSprites[6], 0, 5, 20, 9, 0, 1, false, false, -1, -1, 0, 0);
                        updateItemCounter(roomIndex);
                    }
                } else if ((8 & (0xFF & newCost)) == 8 && !loopingFlag) {
                    hasNotification = true;
                    pushDialog(10249, tileAttr, 134, 6);
                } else if ((32 & (0xFF & newCost)) == 32 && !loopingFlag) {
                    hasNotification = true;
                    pushDialog(10240, tileAttr, 134, 6);
                }
            }
        }
        return hasNotification;
    }

    public static void runScript(int slotIdx) {
        // -1 means no link and is ignored.
        if (slotIdx != -1) {
            // While a script is active and no script is stored, the linked script is stored if it is
            // inactive. Otherwise the linked script is started, and the stored one is cleared when
            // it matches.
            if (hasActiveScript() && queuedScript == -1) {
                int scriptIdx = indexOfScript(slotIdx);
                if (!isScriptActive(scriptIdx)) {
                    queuedScript = indexOfScript(slotIdx);
                }
            } else {
                if (queuedScript == -1 || queuedScript != indexOfScript(slotIdx)) {
                    startScript(indexOfScript(slotIdx));
                } else {
                    startScript(queuedScript);
                    queuedScript = -1;
                }
            }
        }
    }

    private static void startTimer(int duration, int fullWidth) {
        timerBarMaxWidth = fullWidth;
        // Cuts the duration by 10 percent per step of scoreStats[16]. For example, 5000 with
        // scoreStats[16] = 2 becomes 5000 − 1000 = 4000.
        timerMax = duration - (duration * scoreStats[16] * 10) / 100;
        timerElapsed = 0;
        updateTimerSlice(0);
    }

    private static void resetTimerBar() {
        timerElapsed = 0;
        widgetDirtyBits[6] |= 1;
    }

    private static boolean tickTimer() {
        timerElapsed += frameDelta;
        // Elapsed time as a fraction of timerMax in 1/256 units: timerElapsed·65536/timerMax, then
        // shifted down by 8. With timerMax 4000 and timerElapsed 1000 this gives 64, so the slice
        // becomes 192. timerMax must not be zero.
        int fraction = (int) (((timerElapsed << 8) << 16) / ((timerMax << 8)) >> 8);

        // Once elapsed time reaches timerMax the slice is left at its last value and the caller
        // gets false.
        if (fraction >= 256)
            return false;

        updateTimerSlice(256 - fraction);
        return true;
    }

    private static void updateTimerSlice(int remaining) {
        loadWidgetBounds(6, 1);
        // Scales timerBarMaxWidth by remaining/256 with two 8-bit shifts. For example, timerBarMaxWidth 200 and remaining 192 give
        // 51200·192 >> 8 = 38400, then >> 8 = 150.
        timerBarWidth = (int) ((long) (timerBarMaxWidth << 8) * remaining >> 8);
        timerBarWidth = timerBarWidth >> 8;
        widgetDirtyBits[6] |= 1;
        // Only the third bound value changes; the others are passed on from sharedBounds.
        setWidgetBounds(6, 1, sharedBounds[0], sharedBounds[1], timerBarWidth, sharedBounds[3]);
    }

    private static void completeMinigame(boolean postEvent, int cost) {
        if (minigameEvidence > -1 && cost != -1) {
            // Evidence numbers exclude the first four case object rows, hence the +4.
            setObjectFlags(minigameEvidence + 4, cost);
        }
        if (postEvent)
            queueEvent(276);
    }

    private static void setStateLayer(int panel) {
        // -1 is ignored, and nothing happens before layerSoftkeys is loaded.
        if (layerSoftkeys != null && panel != -1) {
            sceneLayers[sceneIndex] = panel;
            applyLayerSoftkeys(sceneIndex);
        }
    }

    private static void applyLayerSoftkeys(int index) {
        // -1 in sceneLayers means the scene has no layer.
        if (sceneLayers[index] != -1) {
            int idx = sceneLayers[index];
            dirtyFlags[idx] |= 1;

            // Soft keys are set only when no event is being processed.
            if (eventDepth == 0)
                setSoftkeyRecords(layerSoftkeys[sceneLayers[index]][0], layerSoftkeys[sceneLayers[index]][1]);

            if (hintIndex > -1 || rightSoftKey != 0 || leftSoftKey != 0)
                setHint(0, layerSoftkeys[sceneLayers[index]][2]);
        }
    }

	/**
	 * Widget state lives in layerWidgets[layer] as 8 shorts per widget, and widgetDirtyBits[layer] keeps one
	 * bit per widget index. Java masks an int shift count to 5 bits, so widget 32 shares a bit with
	 * widget 0.
	 */

    //marca como sucio el primer widget de la capa con ese tipo
    private static void markWidgetOfType(int layer, int type) {
        int length = layerWidgets[layer].length;
        int index = 0;
        // Only the first widget of that type is marked, even if others match.
        for (int offset = 0; offset < length; offset += 8) {
            if (layerWidgets[layer][offset + 0] == type) {
                widgetDirtyBits[layer] |= 1 << index;
                return;
            }
            index++;
        }
    }

    private static void setWidgetValue(int layer, int widget, int value) {
        int offset = widget * 8 + 1;
        // Writing the same value does not mark the widget dirty.
        if (layerWidgets[layer][offset] != value) {
            layerWidgets[layer][offset] = (short) value;
            // 0x2000 marks the widget as changed, so its next paint uses its full bounds as the
            // clip.
            changeWidgetFlags(layer, widget, 8192, 0);
        }
    }

    private static int getWidgetValue(int layer, int widget) {
        return layerWidgets[layer][widget * 8 + 1];
    }

    private static void setWidgetType(int layer, int widget, int type) {
        int offset = widget * 8 + 0;
        if (layerWidgets[layer][offset] != type) {
            layerWidgets[layer][offset] = (short) type;
            changeWidgetFlags(layer, widget, 8192, 0);
        }
    }

    private static void changeWidgetFlags(int layer, int widget, int setMask, int clearMask) {
        int offset = widget * 8 + 2;
        widgetDirtyBits[layer] |= 1 << widget;
        // The clear runs before the set, so a bit in both masks ends up set.
        layerWidgets[layer][offset] &= ~(short) clearMask;
        layerWidgets[layer][offset] |= (short) setMask;
    }

    private static boolean hasWidgetFlag(int layer, int widget, int flag) {
        // Returns true if any bit of flag is set.
        if ((layerWidgets[layer][widget * 8 + 2] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void setWidgetBounds(int layer, int widget, int x, int y, int width, int height) {
        int offset = widget * 8;
        widgetDirtyBits[layer] |= 1 << widget;
        layerWidgets[layer][offset + 3] = (short) x;
        layerWidgets[layer][offset + 4] = (short) y;
        layerWidgets[layer][offset + 5] = (short) width;
        layerWidgets[layer][offset + 6] = (short) height;
    }

    private static void loadWidgetBounds(int layer, int widget) {
        int offset = widget * 8;
        sharedBounds[0] = layerWidgets[layer][offset + 3];
        sharedBounds[1] = layerWidgets[layer][offset + 4];
        sharedBounds[2] = layerWidgets[layer][offset + 5];
        sharedBounds[3] = layerWidgets[layer][offset + 6];
    }

    private static void clearWidgetFlags(int layer, int widget, int mask) {
        layerWidgets[layer][widget * 8 + 2] &= ~(short) mask;
    }

    //el flag 0x1000 oculta el widget
    private static void showWidget(int layer, int widget) {
        int offset = widget * 8 + 2;
        // The widget is marked dirty only when its visibility actually changes.
        if ((layerWidgets[layer][offset] & 0x1000) == 0x1000) {
            widgetDirtyBits[layer] |= 1 << widget;
            layerWidgets[layer][offset] &= ~0x1000;
        }
    }

    private static void hideWidget(int layer, int widget) {
        int offset = widget * 8 + 2;
        if ((layerWidgets[layer][offset] & 0x1000) != 0x1000) {
            widgetDirtyBits[layer] |= 1 << widget;
            layerWidgets[layer][offset] |= 0x1000;
        }
    }

    private static boolean isWidgetVisible(int layer, int widget) {
        if ((layerWidgets[layer][widget * 8 + 2] & 0x1000) == 0x1000) {
            return false;
        }
        return true;
    }

    private static void paintLayer(int layer, int offsetX, int offsetY) {
        boolean clipped = false;
        paintOffsetX = offsetX;
        paintOffsetY = offsetY;
        if ((dirtyFlags[layer] & 1) == 1) {
            // Bit 1 repaints every widget over the full 240x320 screen. Bit 2 (cursor region) and
            // bit 4 (sharedBounds region) are checked only when the higher-priority bits are not set.
            targetGraphics.setClip(0, 0, 240, 320);
            widgetDirtyBits[layer] |= 0xffffffff;
            softkeyBarDirty = true;
        } else if ((dirtyFlags[layer] & 2) == 2) {
            //zona entre la posicion anterior y la actual del cursor
            int clipX = Math.min(prevCursorX, cursorPosX) - cameraCenterX + (viewWidth >> 1) + GameCanvas.viewX - (cursorWidth >> 1);
            int clipY = Math.min(prevCursorY, cursorPosY) - cameraCenterY + (viewHeight >> 1) + GameCanvas.viewY;
            // Example: prevCursorX 100, cursorPosX 120 and cursorWidth 16 give a width of 20 + 16 =
            // 36. The area covers both cursor positions.
            int clipWidth = Math.abs(prevCursorX - cursorPosX) + cursorWidth;
            int clipHeight = Math.abs(prevCursorY - cursorPosY) + cursorHeight;
            targetGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            clipped = true;
            widgetDirtyBits[layer] |= 0xffffffff;
        } else if ((dirtyFlags[layer] & 4) == 4) {
            targetGraphics.setClip(sharedBounds[0], sharedBounds[1], sharedBounds[2], sharedBounds[3]);
            clipped = true;
            widgetDirtyBits[layer] |= 0xffffffff;
        }
        paintDirtyWidgets(layer, clipped);
        // Repaint requests are single use. They are cleared even for widgets that were skipped.
        dirtyFlags[layer] = 0;
    }

    // Paints the top HUD panel, layer 11, while it is enabled.
    private static void drawTopBar() {
        if (topHudEnabled) {
            paintLayer(11, 0, 0);
        }
    }

    // Loader layout: the loading screen covers everything, so every layer repaints in full.
    private static void resetLayers() {
        for (int layer = 0; layer < dirtyFlags.length; layer++) {
            dirtyFlags[layer] |= 1;
        }
    }

    private static Sprite getWidgetSprite(int panelIndex, int frameValue) {
        Sprite panel = null;

        if (panelIndex == 16) {
            panel = uiSprites[6];
        } else if (panelIndex == 17) {
            panel = cachedSprites[1];
        } else if (panelIndex == 20) {
            panel = uiSprites[3];
        } else if (panelIndex == 21) {
            panel = uiSprites[4];
        } else if (panelIndex == 23) {
            panel = cachedSprites[4];
        } else if (panelIndex == 22) {
            panel = uiSprites[6];
        } else if (panelIndex == 24) {
            panel = cachedSprites[5];
        } else if (panelIndex == 25) {
            panel = cachedSprites[6];
        } else if (panelIndex == 19) {
            panel = uiSprites[0];
        } else if (panelIndex == 18) {
            panel = uiSprites[1];
        } else if (panelIndex == 26) {
            panel = cachedSprites[7];
        } else if (panelIndex == 27) {
            panel = uiSprites[12];
        } else if (panelIndex == 29) {
            panel = uiSprites[2];
        } else if (panelIndex == 28) {
            if (frameValue != -1) {
                short mapId = itemTable[frameValue][2];

                if (hasCachedSprite(mapId)) {
                    portraitSprite = findCachedSprite(mapId);
                } else {
                    cacheKeys[cacheSlot] = -235;

                    if (cacheSprites[cacheSlot] != null) {
                        cacheSprites[cacheSlot].release();
                    }
                    cacheSprites[cacheSlot] = null;
                    // The old sprite is released and dropped before createSprite, so its memory
                    // can be reclaimed before the new one loads.
                    System.gc();
                    cacheKeys[cacheSlot] = mapId;
                    cacheSprites[cacheSlot] = createSprite(mapId, 0, false, false);
                    portraitSprite = cacheSprites[cacheSlot];
                    // cacheSlot only changes after a new sprite is created. A cache hit just
                    // points portraitSprite at the stored sprite.
                    cacheSlot = (byte) ((cacheSlot + 2) % 1);
                }
            }
            panel = portraitSprite;
        }

        return panel;
    }

    private static void paintWidget(int layer, int widget, boolean clipToCurrent) {
        int offset = widget * 8;
        short type = layerWidgets[layer][offset + 0];
        short value = layerWidgets[layer][offset + 1];
        short x = layerWidgets[layer][offset + 3];
        short y = layerWidgets[layer][offset + 4];
        short width = layerWidgets[layer][offset + 5];
        short height = layerWidgets[layer][offset + 6];
        short flags = layerWidgets[layer][offset + 2];
        short parent = layerWidgets[layer][offset + 7];
        short drawX = (short) (x + paintOffsetX);
        short drawY = (short) (y + paintOffsetY);
        // Widgets that changed, blink or scroll get their own full bounds as the clip, ignoring
        // the layer clip.
        if (clipToCurrent && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
            //recorto el widget (con 2px de margen) al clip actual
            int clipX = targetGraphics.getClipX();
            int clipY = targetGraphics.getClipY();
            int clipWidth = targetGraphics.getClipWidth();
            int clipHeight = targetGraphics.getClipHeight();
            int left = clamp(drawX - 2, clipX, clipX + clipWidth);
            int top = clamp(drawY - 2, clipY, clipY + clipHeight);
            int clippedWidth = clamp(drawX + width + 2, clipX, clipX + clipWidth) - left;
            int clippedHeight = clamp(drawY + height + 2, clipY, clipY + clipHeight) - top;
            if (clippedWidth <= 0 || clippedHeight <= 0) {
                return;
            }
            targetGraphics.setClip(left, top, clippedWidth, clippedHeight);
        } else {
            targetGraphics.setClip(drawX, drawY, width, height);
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
                    if (drawTypewriterText(getText(value), drawX, drawY, width, height, flags, 0)) {
                        // This only changes the local copy. Its effect is to keep the widget dirty
                        // after this paint.
                        flags |= 0x8000;
                    } else {
                        flags &= ~0x8000;
                    }
                }
                break;
            case 2:
                formatNumber(value, numberText, 2, '\0');
                drawText(numberText, drawX, drawY, width, height, flags, 0);
                break;
            case 3:
                formatNumber(value, numberText, 1, ',');
                drawText(numberText, drawX, drawY, width, height, flags, 0);
                break;
            case 4:
                drawEntryList(drawX, drawY, width, height, flags);
                break;
            case 5:
                drawFramedBox(drawX, drawY, width, height, -1, -1, false, 0, -2236963);
                break;
            case 6: {
                //la lista solo muestra flechas si no entra completa
                boolean scrollable = !(menuScrollTops[activeMenuIndex] == 0 && menuVisibleBottoms[activeMenuIndex] + 1 == menuItemCounts[activeMenuIndex]);
                boolean canScrollUp = scrollable && menuSelections[activeMenuIndex] > 0;
                boolean canScrollDown = scrollable && menuVisibleBottoms[activeMenuIndex] + 1 < menuItemCounts[activeMenuIndex];
                placeMarkers(drawX, drawY, height, canScrollUp, canScrollDown, leftButtonId, rightButtonId);
                break;
            }
            case 7: {
                if (exitRequested) {
                    break;
                }
                if (animPhase2 != 3 && !anyFlag) {
                    if (menuItemCounts[activeMenuIndex] < 4) {
                        // The frame shrinks by 20 for each missing row. Example: with 2 entries it
                        // is height - 40.
                        placeMarkers(drawX, drawY, height - (4 - menuItemCounts[activeMenuIndex]) * 20, true, true, listMarkerFirstId, listMarkerSecondId);
                        break;
                    }
                    placeMarkers(drawX, drawY, height, true, true, listMarkerFirstId, listMarkerSecondId);
                    break;
                }
                // Screen 3 and the compact menu use 3 rows instead of 4.
                if (menuItemCounts[activeMenuIndex] < 3) {
                    placeMarkers(drawX, drawY, height - (3 - menuItemCounts[activeMenuIndex]) * 20, true, true, listMarkerFirstId, listMarkerSecondId);
                    break;
                }
                placeMarkers(drawX, drawY, height, true, true, listMarkerFirstId, listMarkerSecondId);
                break;
            }
            case 8:
                if (value != -1) {
                    byte[] text = getText(value);
                    // The right 11 px are kept for the scroll bar. textScrollMax records how
                    // many lines did not fit.
                    byte totalLines = (byte) fonts[flags & 3].wrapText(text, width - 11);
                    byte shownLines = (byte) drawText(text, drawX, drawY + 4, width - 11, height, flags, textScrollLine);
                    textScrollMax = (byte) (totalLines - shownLines);
                    boolean canScrollUp = textScrollLine > 0;
                    boolean canScrollDown = textScrollLine + shownLines < totalLines;
                    placeMarkers(drawX + width - 11, drawY, height, canScrollUp, canScrollDown, scrollMarkerFirstId, scrollMarkerSecondId);
                }
                break;
            case 9:
                drawStyledRect(drawX, drawY, width, height, value, flags);
                break;
            case 10:
                drawGradient(drawX, drawY, width, height, value, flags, false, false);
                break;
            case 11:
                drawGradient(drawX, drawY, width, height, value, flags, true, false);
                break;
            case 12:
                drawGradient(drawX, drawY, width, height, value, flags, false, true);
                break;
            case 13:
                drawGradient(drawX, drawY, width, height, value, flags, true, true);
                break;
            case 14:
                drawProgressBar(drawX, drawY, width, value);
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
                drawAlignedSprite(getWidgetSprite(type, -1), value, drawX, drawY, width, height, flags);
                break;
            case 27: {
                Sprite sprite;
                if ((sprite = getWidgetSprite(type, -1)) != null) {
                    //frame proporcional al progreso
                    int frames = sprite.getFrameCount(value);
                    // commandCount must not be 0. Example: with 10 frames and a total of 4, step
                    // 1 gives 2*10/4 = 5, and step 3 gives 10, which is capped to 9.
                    int frame = (commandIndex + 1) * frames / commandCount;
                    if (frame >= frames) {
                        frame = frames - 1;
                    }
                    measureSpriteFrame(sprite, value, frame);
                    targetGraphics.setClip(drawX, drawY, width, height);
                    sprite.paintFrame(targetGraphics, value, frame, drawX, drawY, 0, 0, 0);
                }
                break;
            }
            case 28: {
                Sprite sprite;
                // Only one map animation runs at a time. It starts only while portraitHandle is
                // -1.
                if ((sprite = getWidgetSprite(type, value)) != null && portraitHandle == -1) {
                    int frame = textQueueLength <= -1 ? 0 : textQueueLength;
                    measureSpriteFrame(sprite, frame, 0);
                    // The frame is placed above and to the left of the widget's origin, using the
                    // size left in sharedBounds.
                    int left = drawX - sharedBounds[2];
                    int top = drawY - sharedBounds[3];
                    int frameWidth = sharedBounds[2];
                    int frameHeight = sharedBounds[3];
                    targetGraphics.setClip(left, top, frameWidth, frameHeight);
                    portraitHandle = allocAnim(sprite, 0, left, top, frame, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 29: {
                Sprite sprite;
                // Here flags is passed as the frame index, not as style bits.
                if ((sprite = getWidgetSprite(type, flags)) != null && iconAnimId == -1) {
                    measureSpriteFrame(sprite, flags, 0);
                    int frameWidth = sharedBounds[2];
                    int frameHeight = sharedBounds[3];
                    targetGraphics.setClip(drawX, drawY, frameWidth, frameHeight);
                    iconAnimId = allocAnim(sprite, 0, drawX, drawY, flags, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 30:
                drawEntryTabs(drawX, drawY, width, height, flags);
                break;
            default:
                break;
        }
        // The dirty bit and 0x2000 are cleared only after drawing, so a widget skipped by the
        // early return stays dirty.
        widgetDirtyBits[layer] &= ~(1 << widget);
        clearWidgetFlags(layer, widget, 8192);
        //los widgets que parpadean o se animan quedan sucios
        if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
            widgetDirtyBits[layer] |= 1 << widget;
        }
    }

    //repinta los widgets sucios o cuyo padre esta sucio
    private static void paintDirtyWidgets(int layer, boolean clipped) {
        int length = layerWidgets[layer].length;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clipped) {
            clipX = targetGraphics.getClipX();
            clipY = targetGraphics.getClipY();
            clipWidth = targetGraphics.getClipWidth();
            clipHeight = targetGraphics.getClipHeight();
        }
        int index = 0;
        // Each widget is tested against its own dirty bit and then its parent's. A parent of -1
        // means the widget has no parent.
        for (int offset = 0; offset < length; offset += 8) {
            if ((widgetDirtyBits[layer] & 1 << index) == 1 << index
                    || layerWidgets[layer][offset + 7] != -1 && (widgetDirtyBits[layer] & 1 << layerWidgets[layer][offset + 7]) == 1 << layerWidgets[layer][offset + 7]) {
                if (clipped) {
                    // paintWidget narrows the clip for each widget, so the layer clip is put back
                    // before the next one.
                    targetGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
            widgetDirtyBits[layer] &= ~(1 << widget);
            return true;
        }
        if ((flags & 0x4000) != 0) {
            // On layer 11, blinking is frozen in the visible state while topBarBlinkFrozen is set.
            if (layer == 11 && topBarBlinkFrozen) {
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
        int previousX = targetGraphics.getClipX();
        int previousY = targetGraphics.getClipY();
        int previousW = targetGraphics.getClipWidth();
        int previousH = targetGraphics.getClipHeight();
        // The clip grows 3 px above and below so glyphs that stick out are not cut.
        targetGraphics.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        int fontIndex = style & 3;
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
                textWidth = fonts[fontIndex].measureText(text, -1, -1, false, false);
                // There is a 20 px gap between copies. Example: textWidth 100 and dragOffset 900
                // give scroll 90. With width 60 > 100 - 90 + 20 = 30, a second copy is drawn at x
                // + 120.
                int scroll = dragOffset / 10 % (textWidth + 20);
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
        setFontStyle(fonts[fontIndex], style & 0x3c);
        setTextRange(0, text.length);
        // With bit 0x40 set, text can wrap to as many lines as wrapText reports. Otherwise
        // it is a single line.
        if ((style & 0x40) == 0x40) {
            repeatCount = (byte) fonts[fontIndex].wrapText(text, width);
        }
        //reduzco las lineas hasta que entren en el alto
        for (; repeatCount * ((fonts[fontIndex].heights[0] & 0xff) + fonts[fontIndex].lineSpacing) - fonts[fontIndex].lineSpacing > height; repeatCount--) {}
        // viewClipX is saved and put back, so callers see no change after drawing.
        int savedOffset = viewClipX;
        drawWrappedText(fonts[fontIndex], targetGraphics, text, x, y, anchor, firstLine, repeatCount, repeatCount);
        if (wrapAround) {
            setTextRange(0, text.length);
            drawWrappedText(fonts[fontIndex], targetGraphics, text, x + textWidth + 20, y, anchor, firstLine, repeatCount, repeatCount);
        }
        viewClipX = savedOffset;
        targetGraphics.setClip(previousX, previousY, previousW, previousH);
        // Returns the number of lines drawn, which case 8 uses to work out scrolling.
        return repeatCount;
    }

    /**
     * Sets up the same style and range as drawText but draws nothing. It returns the wrapped line
     * count and restores the clip.
     */
    private static int countTextLines(byte[] data, int x, int y, int width, int height, int style) {
        if (data == null) {
            return 0;
        } else {
            int previousX = targetGraphics.getClipX();
            int previousY = targetGraphics.getClipY();
            int previousW = targetGraphics.getClipWidth();
            int previousH = targetGraphics.getClipHeight();
            targetGraphics.setClip(x, y - 3, width, height + 6);
            int fontIndex = style & 3;

            if ((style & 0x300) == 0x300) {
                fonts[fontIndex].measureText(data, -1, -1, false, false);
            }
            byte repeatCount = 1;
            setFontStyle(fonts[fontIndex], style & 0x3c);
            setTextRange(0, data.length);

            if ((style & 0x40) == 0x40) {
                repeatCount = (byte) fonts[fontIndex].wrapText(data, width);
            }
            targetGraphics.setClip(previousX, previousY, previousW, previousH);

            return repeatCount;
        }
    }

    /**
     * Draws text within a box. Style bits: 0-1 pick the font (only 0 and 1 exist, since fonts
     * holds two), 0x3c picks the font palette, 0x40 turns on wrapping, 0x300 sets horizontal and
     * 0xc00 vertical alignment. Returns true only when counterState was active.
     */
    private static boolean drawTypewriterText(byte[] text, int x, int y, int width, int height, int style, int color) {
        if (text == null) {
            return false;
        }
        int clipX = targetGraphics.getClipX();
        int clipY = targetGraphics.getClipY();
        int clipWidth = targetGraphics.getClipWidth();
        int clipHeight = targetGraphics.getClipHeight();
        // The clip reaches 3 px above and below the box so glyph parts outside the nominal line
        // height are not cut off. The caller's clip is restored before returning.
        targetGraphics.setClip(x, y - 3, width, height + 6);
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
        setFontStyle(fonts[fontIndex], style & 0x3c);
        int clamped = clampCounter(text.length);
        if (counterState != -1) {
            setTextRange(0, clamped);
            scrolled = true;
        } else {
            setTextRange(0, text.length);
        }
        if ((style & 0x40) == 0x40) {
            lines = (byte) fonts[fontIndex].wrapText(text, width);
        }
        // drop lines until the text block fits into the box height
        while (lines * ((fonts[fontIndex].heights[0] & 0xff) + fonts[fontIndex].lineSpacing) - fonts[fontIndex].lineSpacing > height) {
            lines--;
        }
        // drawWrappedText resets revealStart to 0, so it is put back to keep static text from resetting
        // the shared reveal start.
        int savedTick = revealStart;
        drawWrappedText(fonts[fontIndex], targetGraphics, text, x, y, anchor, color, lines, lines);
        revealStart = savedTick;
        targetGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return scrolled;
    }

    /**
     * Draws the decoration for one list entry. bounds is in and out: only [0] (x) and [2] (width)
     * are written back, narrowed to leave room for an icon. Returns the style to use for the entry
     * text. Both list drawers pass the shared sharedBounds as bounds.
     */
    private static int drawSlotEntry(int type, int[] bounds, int style, int index) {
        boolean selected = index == menuSelections[activeMenuIndex];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        if (height <= 0) {
            return 0;
        }
        // Unselected type-8 entries get their label icon drawn here. Selected ones get it inside
        // the switch, after the highlight, so it sits on top.
        if (!selected && (type == 8 || type == 16) && menuItemTypes[activeMenuIndex][index] == 8) {
            drawIconLabel(x, y, width, height, fonts[0], menuItemIds[activeMenuIndex][index], false);
        }
        switch (type) {
            case 0:
                return style;
            case 1:
                // The icon is skipped when the row is shorter than the font.
                if ((fonts[style & 3].heights[0] & 0xff) > height) {
                    break;
                }
                uiSprites[6].paint(targetGraphics, 19, x, y, 0, 0, 0);
                x += 21;
                width -= 21;
                break;
            case 2:
            case 4:
                if ((fonts[style & 3].heights[0] & 0xff) > height) {
                    break;
                }
                uiSprites[6].paint(targetGraphics, 4, x, y, 0, 0, 0);
                x += 14;
                width -= 14;
                break;
            case 8:
                if (selected) {
                    drawGradient(x, y + (height >> 1) - 7 + 1, width, 15, 3811, 3954, true, true);
                    if (menuItemTypes[activeMenuIndex][index] == 8) {
                        drawIconLabel(x, y, width, height, fonts[1], menuItemIds[activeMenuIndex][index], true);
                    }
                    style = 2581;
                }
                break;
            case 16:
                if (selected) {
                    if ((sceneStack[sceneIndex] & 0x7fffffff) == 8) {
                        byte[] text = getText(menuItemIds[activeMenuIndex][index]);
                        drawGradient(0, y + (height >> 1) - 7 + 1, 240, 15, 3811, 3954, false, true);
                        drawText(text, x, y, width, height, 2581, 0);
                        if (menuItemTypes[activeMenuIndex][index] == 8) {
                            drawIconLabel(x, y, width, height, fonts[1], menuItemIds[activeMenuIndex][index], true);
                        }
                    }
                    style = 2581;
                }
                break;
            case 256: {
                fonts[1].letterSpacing = 0;
                byte[] text = getText(menuItemIds[activeMenuIndex][index]);
                fonts[1].parseText(text, false);
                int color;
                if (selected && !anyFlag) {
                    // Blinking uses a 12-frame cycle. A selected entry shows 3821 on frames 0..6,
                    // and an unselected one shows 4053 on frames 7..11, so the two blink in
                    // the same phase.
                    if (sceneLayers[sceneIndex] == 4 && blinkFlags[index] && frameCounter % 12 <= 6) {
                        color = 3821;
                    } else {
                        color = 4053;
                    }
                } else if (sceneLayers[sceneIndex] == 4 && blinkFlags[index]) {
                    if (frameCounter % 12 > 6) {
                        color = 4053;
                    } else {
                        color = 3821;
                    }
                } else {
                    color = 3821;
                }
                targetGraphics.setColor(toArgbColor(color));
                targetGraphics.fillRoundRect(x + 2, y + (height >> 1) - 9 + 1, width - 4, 16, 4, 4);
                targetGraphics.setColor(0);
                targetGraphics.drawRoundRect(x + 2, y + (height >> 1) - 9 + 1, width - 4, 16, 4, 4);
                break;
            }
            case 512: {
                fonts[1].letterSpacing = 0;
                byte[] text = getText(menuItemIds[activeMenuIndex][index]);
                fonts[1].parseText(text, false);
                int arrowOffset = (Sprite.lineWidth >> 1) + 6;
                if (selected) {
                    drawStyledRect(x, y + (height >> 1) - 7, width, 15, 3811, 1);
                    uiSprites[6].paint(targetGraphics, 0, x + (width >> 1) + arrowOffset, y + (height >> 1) - 5, 0, 0, 0);
                    uiSprites[6].paint(targetGraphics, 0, x + (width >> 1) - arrowOffset, y + (height >> 1) - 5, 1, 0, 0);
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
                if (menuItemTypes[activeMenuIndex][index] == 16) {
                    style = 2576;
                    fillColor = toArgbColor(2729);
                    lineColor = toArgbColor(0);
                }
                drawArrow(targetGraphics, shapeX, y + height, height, 3, lineColor, fillColor, true);
                // The clip is left set to the box on return.
                targetGraphics.setClip(boxX, y, boxWidth, height);
                targetGraphics.setColor(fillColor);
                targetGraphics.fillRect(boxX, y, boxWidth, height);
                targetGraphics.setColor(lineColor);
                targetGraphics.drawRect(boxX - 1, y, boxWidth, height);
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
     * parseText is called for its effect on Sprite.lineWidth. The icon is placed 6 px right of the
     * centered text's right edge.
     */
    private static void drawIconLabel(int x, int y, int width, int height, Sprite font, int textId, boolean selected) {
        font.letterSpacing = 0;
        font.parseText(getText(textId), false);
        int offset = (Sprite.lineWidth >> 1) + 6;
        drawAlignedSprite(getWidgetSprite(22, -1), 22, x + (width >> 1) + offset, y + (height >> 1) - 7, 12, 15, 0);
    }

    /**
     * align 0x100/0x200 put the frame at the right edge or center horizontally, and 0x400/0x800 at
     * the bottom or center vertically. The frame's width and height are read from sharedBounds[2]
     * and [3] after measureSpriteFrame. A negative frame draws nothing.
     */
    private static void drawAlignedSprite(Sprite image, int frame, int x, int y, int width, int height, int align) {
        if (image == null) {
            return;
        }
        if (frame >= 0) {
            measureSpriteFrame(image, -1, frame);
            if ((align & 0x100) == 0x100) {
                x += width - sharedBounds[2];
            } else if ((align & 0x200) == 0x200) {
                x += (width - sharedBounds[2]) >> 1;
            }
            if ((align & 0x400) == 0x400) {
                y += height - sharedBounds[3];
            } else if ((align & 0x800) == 0x800) {
                y += (height - sharedBounds[3]) >> 1;
            }
            image.paint(targetGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawFramedBox(int x, int y, int w, int h, int iconX, int iconY, boolean scroll, int fillColor, int strokeColor) {
        targetGraphics.setColor(strokeColor);
        // The stroke is a fill 1 px larger on every side under the main fill, which leaves a 1 px
        // rounded border.
        targetGraphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
        targetGraphics.setColor(fillColor);
        targetGraphics.fillRoundRect(x, y, w, h, 8, 8);
        // The icon is drawn only when both coordinates are given. Frame 5 is used when scroll is
        // set, else frame 6.
        if (iconX != -1 && iconY != -1) {
            int frame = scroll ? 5 : 6;
            uiSprites[6].paint(targetGraphics, frame, iconX, iconY, 0, 0, 0);
        }
    }

    /**
     * Returns true when there is no dialog text or once drawnCharCount has reached a nonzero totalCharCount.
     * In the latter case the counter is stopped.
     */
    private static boolean drawSpeechPage(int x, int y, int height, int color, int lineCount) {
        if (dialogTextId < 0) {
            return true;
        }
        setFontStyle(fonts[0], 0);
        setFontSpacing(fonts[0], 0);
        byte[] data = getText(dialogTextId);
        int clamped = clampCounter(data.length);
        setTextRange(revealStart, clamped);
        // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, matching the y at the vertical middle of
        // the box.
        drawWrappedText(fonts[0], targetGraphics, data, x + 18, y + (height >> 1), 6, color, lineCount, 3);
        if (totalCharCount != 0 && drawnCharCount != 0 && drawnCharCount >= totalCharCount) {
            stopCounter();
            return true;
        }
        return false;
    }

    /**
     * Draws rows from menuScrollTops up to menuItemCounts for the active menu. Afterwards menuVisibleBottoms holds the
     * last row that fit completely. Types 32 and 64 draw nothing.
     */
    private static void drawEntryList(int x, int y, int width, int height, int type) {
        if (!ImageBank.fullScreen && type == 16) {
            y += 15;
        }
        if (menuItemCounts[activeMenuIndex] <= 0) {
            return;
        }
        if (type != 32 && type != 64) {
            y += 4;
            height -= 4;
            int rowY = y;
            if (type == 16) {
                rowY += 2;
                changeWidgetFlags(8, 8, 4096, -1);
            }
            for (int i = menuScrollTops[activeMenuIndex]; i < menuItemCounts[activeMenuIndex]; i++) {
                int rowX = x;
                int rowWidth = width;
                int rowHeight = height - (rowY - y);
                short entryStyle = menuItemStyles[activeMenuIndex][i];
                // Rows with style bit 0x800 are capped at 9 px high.
                if ((entryStyle & 0x800) == 0x800 && 9 < rowHeight) {
                    rowHeight = 9;
                }
                sharedBounds[0] = rowX;
                sharedBounds[1] = rowY;
                sharedBounds[2] = rowWidth;
                sharedBounds[3] = rowHeight;
                int style = drawSlotEntry(type, sharedBounds, entryStyle, i);
                int textX = sharedBounds[0];
                int textWidth = sharedBounds[2];
                if ((style & 0x800) == 0x800 && 9 < rowHeight) {
                    rowHeight = 9;
                }
                byte[] text = getText(menuItemIds[activeMenuIndex][i]);
                int lines = drawText(text, textX, rowY, textWidth, rowHeight, style, 0);
                menuVisibleBottoms[activeMenuIndex] = i;
                int totalLines = countTextLines(text, textX, rowY, textWidth, rowHeight, style);
                // stop at the first entry that does not fit completely
                if (lines == 0 || totalLines != lines) {
                    menuVisibleBottoms[activeMenuIndex]--;
                    return;
                }
                if (menuItemIds[activeMenuIndex][i] == 3843 && (savedFlags & 0x40) == 0x40) {
                    int textW = fonts[style & 3].measureWidth(text, 0, text.length - 1);
                    changeWidgetFlags(8, 8, 16384, -1);
                    // The 120 assumes the text is centered on a 240-wide screen. The extra element
                    // goes 2 px past its right edge.
                    setWidgetBounds(8, 8, 120 + (textW >> 1) + 2, rowY, 31, 11);
                }
                // The advance uses the font of entry 0 for every row: lines times glyph height
                // plus 5 px between lines. With a 12 px font and 2 lines this is 29, before the
                // gap below.
                rowY = rowY + (fonts[menuItemStyles[activeMenuIndex][0] & 3].heights[0] & 0xff) * lines + 5 * (lines - 1);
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
    private static void drawEntryTabs(int x, int y, int width, int height, int type) {
        if (menuItemCounts[activeMenuIndex] > 0 && type != 32 && type != 64) {
            int count = menuItemCounts[activeMenuIndex];
            int slotWidth = width / count;
            int extra = slotWidth / 3;
            int tabWidth = slotWidth + extra;
            int rowY = y;
            int tabX = x + width - tabWidth;
            for (int i = count - 1; i >= 0; i--) {
                int rowWidth = tabWidth;
                int rowHeight = height - (rowY - y);
                short entryStyle = menuItemStyles[activeMenuIndex][i];
                sharedBounds[0] = tabX;
                sharedBounds[1] = rowY;
                sharedBounds[2] = rowWidth;
                sharedBounds[3] = rowHeight;
                int style = drawSlotEntry(type, sharedBounds, entryStyle, i);
                int textX = sharedBounds[0] + (sharedBounds[3] + (sharedBounds[3] >> 1));
                int textWidth = sharedBounds[2] - (sharedBounds[3] + (sharedBounds[3] >> 1));
                byte[] text = getText(menuItemIds[activeMenuIndex][i]);
                int lines = drawText(text, textX, rowY + 1, textWidth, rowHeight, style, 0);
                menuVisibleBottoms[activeMenuIndex] = i;
                byte totalLines = (byte) fonts[style & 3].wrapText(text, textWidth);
                if (lines == 0 || totalLines != lines) {
                    menuVisibleBottoms[activeMenuIndex]--;
                    break;
                }
                tabX -= tabWidth / 3 * 2;
            }
            // redraw the focused tab on top of the others
            int focusY = y;
            int focusX = x + width - tabWidth;
            for (int i = count - 1; i >= menuSelections[activeMenuIndex]; i--) {
                if (i == menuSelections[activeMenuIndex]) {
                    int rowWidth = tabWidth;
                    int rowHeight = height - (focusY - y);
                    short entryStyle = menuItemStyles[activeMenuIndex][i];
                    sharedBounds[0] = focusX;
                    sharedBounds[1] = focusY;
                    sharedBounds[2] = rowWidth;
                    sharedBounds[3] = rowHeight;
                    int style = drawSlotEntry(type, sharedBounds, entryStyle, i);
                    int textX = sharedBounds[0] + (sharedBounds[3] + (sharedBounds[3] >> 1));
                    int textWidth = sharedBounds[2] - (sharedBounds[3] + (sharedBounds[3] >> 1));
                    byte[] text = getText(menuItemIds[activeMenuIndex][i]);
                    int lines = drawText(text, textX, focusY + 1, textWidth, rowHeight, style, 0);
                    menuVisibleBottoms[activeMenuIndex] = i;
                    byte totalLines = (byte) fonts[style & 3].wrapText(text, textWidth);
                    if (lines == 0 || totalLines != lines) {
                        menuVisibleBottoms[activeMenuIndex]--;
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
        Graphics graphics = targetGraphics;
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
                fillStripesOn(argb, x, y, width, height, 2, graphics);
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
            targetGraphics.setColor(0xff000000 | r >> 7 << 16 | g >> 7 << 8 | b >> 7);
            if (horizontal) {
                targetGraphics.fillRect(pos, y, 1, height);
            } else {
                targetGraphics.fillRect(x, pos, width, 1);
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
     * used for the first scoreCountStep icons, frame 1 for the rest.
     */
    private static void drawProgressBar(int x, int y, int width, int count) {
        Sprite icons = getWidgetSprite(17, -1);
        int iconY = y;
        int iconX = x;
        int step = width / 10;
        for (int i = 0; i < count; i++) {
            icons.paint(targetGraphics, i < scoreCountStep / 1 ? 0 : 1, iconX, iconY, 0, 0, 0);
            iconX += step;
        }
    }

    /**
     * softkeyTable holds 3 shorts per item: label text id, command, sound selector. Passing -1 for both
     * clears the labels. A -1 for just one of them indexes softkeyTable at -3.
     */
    private static void setSoftkeyRecords(int layout, int key) {
        rightSoftKey = layout;
        leftSoftKey = key;
        short layoutId;
        short keyId;
        if (layout == -1 && key == -1) {
            layoutId = -1;
            keyId = -1;
        } else {
            layoutId = softkeyTable[rightSoftKey * 3 + 0];
            keyId = softkeyTable[leftSoftKey * 3 + 0];
        }
        setSoftkeys(layoutId, keyId);
        softkeyBarDirty = true;
    }

    private static void setHint(int hint, int palette) {
        hintIndex = hint;
        // A negative hint keeps the palette unchanged, and drawSoftkeyHint then skips drawing.
        if (hintIndex >= 0) {
            uiSprites[5].palette = palette;
        }
    }

    // Dialog layout: no soft-key bar hint while the dialog shows; room layouts set it again.
    private static void clearHint() {
        hintIndex = -1;
    }

    private static void runSoftkeyAction() {
        int item = -1;
        // Key bit 65536 takes precedence over 131072.
        if (isKeyPressed(65536) && rightSoftKey != -1) {
            item = rightSoftKey;
        } else if (isKeyPressed(131072) && leftSoftKey != -1) {
            item = leftSoftKey;
        }
        if (item != -1) {
            handleAction(softkeyTable[item * 3 + 1], 0);
            // Selector 0 plays sound 117 and 1 plays sound 116. Any other value plays nothing.
            if (softkeyTable[item * 3 + 2] == 0) {
                SoundPlayer.play(117);
            }
            if (softkeyTable[item * 3 + 2] == 1) {
                SoundPlayer.play(116);
            }
        }
    }

    private static void drawSoftkeyHint() {
        if (softkeyBarDirty && hintIndex >= 0 && (rightSoftKey != -1 || leftSoftKey != -1)) {
            targetGraphics.setClip(0, 308, 240, 12);
            uiSprites[5].paint(targetGraphics, hintIndex, 0, 308, 0, 0, 0);
        }
    }

    private static void resetLayout(int index) {
        applyLayerSoftkeys(index);
        if (topHudEnabled) {
            dirtyFlags[11] |= 1;
        }
        if (bottomHudEnabled) {
            dirtyFlags[10] |= 1;
        }
        // All four low dirty bits are set so every region is redrawn after the layer switch.
        dirtyMask |= 0xf;
        softkeyBarDirty = true;
    }

    private static void clearMenu(int lane) {
        // Each lane has 64 slots. They are reset to no text, style 0 and type 4.
        for (int i = 0; i < 64; i++) {
            menuItemIds[lane][i] = -1;
            menuItemStyles[lane][i] = 0;
            menuItemTypes[lane][i] = 4;
        }
        menuItemCounts[lane] = 0;
        if (sceneLayers[sceneIndex] != -1) {
            markWidgetOfType(sceneLayers[sceneIndex], 4);
            markWidgetOfType(sceneLayers[sceneIndex], 30);
            markWidgetOfType(sceneLayers[sceneIndex], 6);
        }
    }

	/**
	 * Menu and page logic for the game screen, all held in static fields. The current state is
	 * sceneStack[sceneIndex]. Parameters for a state are written as bytes into sceneData from
	 * sceneDataOffsets of its slot, before that state is pushed.
	 */

    /**
     * Moves the active menu's selection toward target and scrolls to keep it visible. Returns true
     * only if the selected index changed. An empty menu is left alone and returns false.
     */
    private static boolean moveSelection(int target, boolean wrapAround) {
        if (menuItemCounts[activeMenuIndex] == 0) {
            return false;
        }
        boolean changed = false;
        // The top bit of the state id is masked off before comparing. In state 3 the selection may
        // pass the current item only while menuVisibleBottoms + 1 is below the item count; otherwise
        // the upper bound is the current selection.
        int index = (sceneStack[sceneIndex] & 0x7fffffff) == 3
                ? clamp(target, 0, menuVisibleBottoms[activeMenuIndex] + 1 < menuItemCounts[activeMenuIndex]
                        ? menuItemCounts[activeMenuIndex] - 1 : menuSelections[activeMenuIndex])
                : clamp(target, 0, menuItemCounts[activeMenuIndex] - 1);
        // Wrapping replaces the clamped index entirely. For example, with 5 items, target -1
        // becomes 4 and target 5 becomes 0.
        if (wrapAround) {
            index = wrapIndex(target, 0, menuItemCounts[activeMenuIndex] - 1);
        }
        int previous = menuSelections[activeMenuIndex];
        // Type is the definition flags word stored by buildMenu, so only items whose flags equal
        // exactly 2 are skipped here.
        if (menuItemTypes[activeMenuIndex][index] == 2) {
            // skip over items of type 2 in the direction of the move
            int step = target - previous;
            // Stepping restarts from target, not from the wrapped or clamped index, and repeats
            // the same step until a non-type-2 item is reached.
            menuSelections[activeMenuIndex] = wrapAround
                    ? wrapIndex(target + step, 0, menuItemCounts[activeMenuIndex] - 1)
                    : clamp(target + step, 0, menuItemCounts[activeMenuIndex] - 1);
            while (menuItemTypes[activeMenuIndex][menuSelections[activeMenuIndex]] == 2) {
                int current = menuSelections[activeMenuIndex];
                menuSelections[activeMenuIndex] = wrapAround
                        ? wrapIndex(current + step, 0, menuItemCounts[activeMenuIndex] - 1)
                        : clamp(current + step, 0, menuItemCounts[activeMenuIndex] - 1);
            }
        } else {
            menuSelections[activeMenuIndex] = index;
        }
        // Listeners are told only about a real change. Menu 1 marks dirty bit 8; other menus mark
        // the widgets of types 4, 30 and 6 in the state's layer dirty, when it has one.
        if (previous != menuSelections[activeMenuIndex]) {
            if (activeMenuIndex == 1) {
                dirtyMask |= 8;
            } else if (sceneLayers[sceneIndex] != -1) {
                markWidgetOfType(sceneLayers[sceneIndex], 4);
                markWidgetOfType(sceneLayers[sceneIndex], 30);
                markWidgetOfType(sceneLayers[sceneIndex], 6);
            }
            // The highlight belongs to the old selection. It is released, removed and reset to -1,
            // which means no highlight.
            if (selectionHighlightId != -1) {
                finishAnim(selectionHighlightId);
                resumeAnim(selectionHighlightId);
                selectionHighlightId = -1;
            }
            changed = true;
        }
        // In state 3 the selected item is always the top row.
        if ((sceneStack[sceneIndex] & 0x7fffffff) == 3) {
            menuScrollTops[activeMenuIndex] = menuSelections[activeMenuIndex];
        } else if (menuSelections[activeMenuIndex] < menuScrollTops[activeMenuIndex]) {
            menuScrollTops[activeMenuIndex] = menuSelections[activeMenuIndex];
        } else {
            if (menuSelections[activeMenuIndex] <= menuVisibleBottoms[activeMenuIndex]) {
                return changed;
            }
            // Scrolls down just enough that the selection becomes the last visible row, keeping
            // the window size. With top 2, bottom 6 and selection 8, the new top is 8 - (6 - 2) =
            // 4. menuVisibleBottoms is not updated here.
            menuScrollTops[activeMenuIndex] = menuSelections[activeMenuIndex] - (menuVisibleBottoms[activeMenuIndex] - menuScrollTops[activeMenuIndex]);
        }
        return changed;
    }

    /**
     * Type 4 is the same value a definition gets for a plain shown entry.
     */
    private static void addDefaultItem(int id, int param, int menu) {
        addItem(id, param, 4, menu);
    }

    /**
     * Appends at menuItemCounts[menu] with no bound check, so the per-menu arrays must already be
     * large enough. Id, param and type are cut to short.
     */
    private static void addItem(int id, int param, int type, int menu) {
        menuItemIds[menu][menuItemCounts[menu]] = (short) id;
        menuItemStyles[menu][menuItemCounts[menu]] = (short) param;
        menuItemTypes[menu][menuItemCounts[menu]] = (short) type;
        menuItemCounts[menu]++;
    }

    /**
     * Positions two marker sprites, the first at y and the second at the bottom edge, y + height -
     * sharedBounds[3]. A marker whose flag is false is deactivated without being moved.
     */
    private static void placeMarkers(int x, int y, int height, boolean showFirst, boolean showSecond,
            short firstSprite, short secondSprite) {
        // While nested, the markers keep whatever position and visibility they had.
        if (eventDepth > 0) {
            return;
        }
        if (showFirst) {
            setAnimPosition(firstSprite, x, y);
        }
        setAnimVisible(firstSprite, showFirst);
        if (showSecond) {
            Sprite sprite = getSprite(secondSprite);
            // The frame is set from slotAnim before the sprite is moved.
            measureSpriteFrame(sprite, slotAnim[secondSprite], 0);
            setAnimPosition(secondSprite, x, y + height - sharedBounds[3]);
        }
        setAnimVisible(secondSprite, showSecond);
    }

    /**
     * Rebuilds a menu from menuEntries[menuId]. Selection, scroll top and visible bottom all
     * restart at 0.
     */
    private static void buildMenu(int menuId, int param, int menu) {
        clearMenu(menu);
        menuSelections[menu] = 0;
        menuScrollTops[menu] = 0;
        menuVisibleBottoms[menu] = 0;
        if (menuId == 2) {
            // Menu 2 opens on helpTopic at top level, but on scoreStats[16] when nested.
            menuSelections[menu] = eventDepth == 0 ? helpTopic : scoreStats[16];
        }
        // each definition entry holds four shorts: flags, item id, action, action parameter
        for (int i = 0; i < menuEntries[menuId].length / 4; i++) {
            // Packs the definition id into the high 16 bits and the entry offset into the low 16.
            // For example, menu 2 entry 3 gives 0x2000C.
            int ref = menuId << 16 | i * 4 & 0xffff;
            short flags = menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0];
            // Flag bit 1 hides the entry, so flags set to 1 by handleAction drop that entry from
            // the next build.
            if ((flags & 1) != 1) {
                short id = menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1];
                int itemParam;
                if ((flags & 2) != 2) {
                    itemParam = param;
                } else {
                    // Clears param bits 0x3C and sets 0x10. For example, 0x003F becomes 0x0013.
                    itemParam = param & 0xffc3 | 0x10;
                }
                addItem(id, itemParam, flags, menu);
            }
        }
    }

    /**
     * Returns the definition index whose id matches the active menu's selected item, but only when
     * its flags carry 4 or 8. Only the first entry with a matching id is looked at; any other
     * flags give -1.
     */
    private static int findActionIndex(int menuId) {
        for (int i = 0; i < menuEntries[menuId].length / 4; i++) {
            int ref = menuId << 16 | i * 4 & 0xffff;
            if (menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1] != menuItemIds[activeMenuIndex][menuSelections[activeMenuIndex]]) {
                continue;
            }
            if ((menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 4) == 4
                    || (menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 8) == 8) {
                return i;
            }
            if ((menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 0x10) == 0x10) {
                return -1;
            }
            if ((menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 2) == 2) {
                return -1;
            }
            break;
        }
        return -1;
    }

    /**
     * Runs one menu action. Param bit 0x1000 runs action as an event id instead of the switch.
     * Returns true when the current state was closed.
     */
    private static boolean handleAction(int action, int param) {
        if ((param & 0x1000) == 0x1000) {
            runScript(action);
        } else {
            switch (action) {
                case 1:
                    savedRoom = roomIndex;
                    returnRoom = 0;
                    openPage(1, 0);
                    break;
                case 2:
                    // Entries 0 to 2 of definition 2 become 8 or 4 from progress. Entry 2
                    // becomes type 2, which the selection skips, unless option bit 0x100 is set.
                    for (int i = 0; i < 3; i++) {
                        int ref = 0x20000 | i * 4 & 0xffff;
                        if (i == 2 && (savedFlags & 0x100) != 0x100) {
                            menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] = 2;
                        } else {
                            menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] = (short) (progress[i] == 1 ? 8 : 4);
                        }
                    }
                    openDifficultyPage();
                    break;
                case 3: {
                    int index;
                    if ((index = findActionIndex(2)) != -1) {
                        int ref = 0x20000 | index * 4 & 0xffff;
                        // Dispatches the matched entry's own action and parameter, fields 2 and 3,
                        // recursively.
                        handleAction(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    }
                    break;
                }
                case 4:
                    // Each dialog template is 14 shorts, so offset 84 is template 6. It is copied
                    // into the slot for the current depth before state 11 is pushed.
                    System.arraycopy(dialogTemplates, 84, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 5:
                    System.arraycopy(dialogTemplates, 56, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 6:
                    System.arraycopy(dialogTemplates, 42, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 7:
                    // Keeps only the low 12 bits. Without a confirmation, the same param goes
                    // straight to action 42.
                    pendingDifficulty = (short) (param & 0xfff);
                    if (hasProgress()) {
                        System.arraycopy(dialogTemplates, 112, dialogStack, dialogDepth * 14, 14);
                        pushScene(11);
                        break;
                    }
                    handleAction(42, param);
                    break;
                case 8:
                    System.arraycopy(dialogTemplates, 70, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 9:
                    closePopupIfOpen();
                    hideWidget(11, 7);
                    hideWidget(11, 8);
                    hideWidget(11, 11);
                    hideWidget(11, 12);
                    returnRoom = -1;
                    queueCommand(39, -1);
                    queueCommand(50, -1);
                    // Rooms 7 and 8 fall back to 5, rooms 15 to 17 fall back to 6, and room 0
                    // falls back to 1, before the room is reopened.
                    if (roomIndex == 7 || roomIndex == 8) {
                        roomIndex = 5;
                    }
                    if (roomIndex == 15 || roomIndex == 16 || roomIndex == 17) {
                        roomIndex = 6;
                    }
                    if (roomIndex == 0) {
                        roomIndex = 1;
                    }
                    openPage(1, roomIndex);
                    break;
                case 10:
                    saveSaveData();
                    gameThread = null;
                    break;
                case 12:
                    SoundPlayer.stopAll();
                    // Offsets 4, 8 and 12 are the flags of menu 1 entries 1, 2 and 3. The value 1
                    // hides an entry and 4 shows it, for the next build of that menu.
                    menuEntries[1][8] = 1;
                    menuEntries[1][12] = 1;
                    menuEntries[1][4] = 4;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (hasProgress()) {
                        scriptsWaiting = true;
                    }
                    isExpanded = true;
                    pushScene(11);
                    break;
                case 13:
                    openAbout();
                    break;
                case 14:
                    System.arraycopy(dialogTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 15:
                    popScene();
                    openHelp(3845, 0);
                    break;
                case 16:
                    popScene();
                    openHelp(4360, 1);
                    break;
                case 17:
                    popScene();
                    System.arraycopy(dialogTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 18:
                    resetCursor();
                    openPage(1, param & 0xfff);
                    break;
                case 19:
                    replaceScene(9, true);
                    break;
                case 20:
                    // State 3 reads its data from the slot above the top: three ints (3, 0, -1)
                    // and a zero byte, 13 bytes in all. It must be written before pushScene.
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 3);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, -1);
                    sceneDataPos += 4;
                    sceneData[sceneDataPos++] = 0;
                    pushScene(3);
                    break;
                case 21:
                    SoundPlayer.stopAll();
                    // Entries 2 and 3 show only when the left or right button, respectively, is
                    // active and hasSave is set.
                    if (leftButtonActive && hasSave) {
                        menuEntries[1][8] = 4;
                    } else {
                        menuEntries[1][8] = 1;
                    }
                    if (rightButtonActive && hasSave) {
                        menuEntries[1][12] = 4;
                    } else {
                        menuEntries[1][12] = 1;
                    }
                    menuEntries[1][4] = 1;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (hasProgress()) {
                        scriptsWaiting = true;
                    }
                    isExpanded = true;
                    pushScene(11);
                    restartMusic = true;
                    break;
                case 22:
                    SoundPlayer.stopAll();
                    menuEntries[1][8] = 1;
                    menuEntries[1][12] = 1;
                    menuEntries[1][4] = 1;
                    System.arraycopy(dialogTemplates, 98, dialogStack, dialogDepth * 14, 14);
                    if (hasProgress()) {
                        scriptsWaiting = true;
                    }
                    isExpanded = true;
                    pushScene(11);
                    restartMusic = true;
                    break;
                case 23:
                    flipHoveredCard();
                    break;
                case 24:
                    continueGame();
                    break;
                case 28:
                    openOptionsPage();
                    break;
                case 29:
                    // Rows 12 to 15 of table 23 are 8 shorts apart, and field 1 is read, so 97 is
                    // 12 * 8 + 1. 4361 is the value action 30 writes when a row is switched on.
                    SoundPlayer.enabled = layerWidgets[23][97] == 4361;
                    savedFlags = (short) (layerWidgets[23][105] == 4361 ? savedFlags | 4 : savedFlags & ~4);
                    savedFlags = (short) (layerWidgets[23][113] == 4361 ? savedFlags | 8 : savedFlags & ~8);
                    savedFlags = (short) (layerWidgets[23][121] == 4361 ? savedFlags | 2 : savedFlags & ~2);
                    saveSection(1);
                    saveSaveData();
                    popScene();
                    // Returns directly because the state is already closed, so the 0x2000 check
                    // below cannot close a second one.
                    return true;
                case 30: {
                    int row = 12 + cursorSlot;
                    // The row toggles between 4361 and 4356. Table 23 is flagged as changed before
                    // the write.
                    boolean enable = layerWidgets[23][row * 8 + 1] != 4361;
                    dirtyFlags[23] |= 1;
                    setWidgetValue(23, row, enable ? 4361 : 4356);
                    // Only row 12 takes effect at once. The other rows are read back when action
                    // 29 applies them.
                    if (row == 12) {
                        boolean soundOn;
                        if (enable) {
                            waitingForKey = true;
                            soundOn = true;
                        } else {
                            SoundPlayer.stopAll();
                            soundOn = false;
                        }
                        SoundPlayer.enabled = soundOn;
                    }
                    // The sound plays after the toggle, so switching sound off stays silent.
                    if (SoundPlayer.enabled) {
                        SoundPlayer.play(116);
                    }
                    break;
                }
                case 32:
                    queueEvent(273);
                    break;
                case 33:
                    isScrolling = false;
                    selectTicks = 0;
                    setLinkEnabled(false);
                    break;
                case 34:
                    queueEvent(276);
                    break;
                case 35:
                    // The top state is closed first, so sceneIndex + 1 names the slot just freed,
                    // and the new state's data goes there.
                    popScene();
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 7);
                    sceneDataPos += 4;
                    pushScene(15);
                    break;
                case 36:
                    // topBarBlinkFrozen is set before startLink runs, and selectTicks is set to 2 after it.
                    topBarBlinkFrozen = (param & 0xfff) == 1;
                    startLink();
                    selectTicks = 2;
                    break;
                case 37:
                    timerElapsed = overlayMode;
                    break;
                case 38:
                    popScene();
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 8);
                    sceneDataPos += 4;
                    pushScene(16);
                    break;
                case 39:
                    if (param == 0) {
                        resetCursor();
                    }
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    replaceScene(8, true);
                    break;
                case 40:
                    saveState();
                    closePopupIfOpen();
                    saveSaveData();
                    pushDialog(6659, -1, 134, -1);
                    break;
                case 41:
                    if (choiceMode) {
                        endDialogChoice();
                    }
                    break;
                case 42:
                    scoreStats[16] = pendingDifficulty;
                    clearCounters();
                    // Setting 2 clears option bits 4, 8 and 2, the same bits action 29 maps from
                    // table rows 13 to 15. Any other setting sets all three.
                    if (scoreStats[16] == 2) {
                        savedFlags &= ~4;
                        savedFlags &= ~8;
                        savedFlags &= ~2;
                    } else {
                        savedFlags |= 4;
                        savedFlags |= 8;
                        savedFlags |= 2;
                    }
                    closePopupIfOpen();
                    returnRoom = -1;
                    hideWidget(11, 7);
                    hideWidget(11, 8);
                    hideWidget(11, 11);
                    hideWidget(11, 12);
                    queueCommand(39, -1);
                    queueCommand(15, -1);
                    resetGameData();
                    openPage(1, 9);
                    break;
                case 43:
                    // Checks field 11 of the topmost dialog record, and only when at least one
                    // dialog is open.
                    if (dialogDepth > 0 && dialogStack[(dialogDepth - 1) * 14 + 11] == 5 && scriptsWaiting) {
                        queueEvent(17);
                    }
                    // Adding 0x2000 makes the close below run for this action.
                    param |= 0x2000;
                    break;
                case 47: {
                    setSoftkeyRecords(3, 0);
                    setAnimVisible(leftButtonId, false);
                    setAnimVisible(rightButtonId, false);
                    if (scriptsWaiting) {
                        queueEvent(17);
                    }
                    // The state is closed before the entry's event runs. A negative kind means
                    // there is no event.
                    popScene();
                    short event;
                    if ((event = topics[activeLevel][topicList[topicListIndex]].getParam(3)) >= 0) {
                        runScript(event);
                    }
                    talkPhase = 2;
                    recordHalfMiss();
                    break;
                }
                case 48:
                    if (scriptsWaiting) {
                        queueEvent(17);
                    }
                    popScene();
                    talkPhase = 0;
                    break;
                case 49:
                    setSoftkeyRecords(4, 0);
                    setAnimVisible(leftButtonId, false);
                    setAnimVisible(rightButtonId, false);
                    presentRequested = true;
                    break;
                case 50:
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, -1);
                    sceneDataPos += 4;
                    sceneData[sceneDataPos++] = 0;
                    pushScene(3);
                    break;
                case 51:
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 1);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, -1);
                    sceneDataPos += 4;
                    sceneData[sceneDataPos++] = 0;
                    pushScene(3);
                    break;
                case 52:
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 2);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, (param & 0xfff) - 1);
                    sceneDataPos += 4;
                    sceneData[sceneDataPos++] = 0;
                    pushScene(3);
                    break;
                case 53:
                    param |= 0x2000;
                    break;
                case 44:
                    recordsFromMenu = true;
                    layoutRecordsPage();
                    break;
                default:
                    break;
            }
        }
        // 0x2000 asks to close the current state once the action is done
        if ((param & 0x2000) == 0x2000) {
            popScene();
            return true;
        }
        return false;
    }

    /**
     * Actions 33 and 36 (menu data) stop and start the "link". The actions keep its state
     * themselves (isScrolling, selectTicks, topBarBlinkFrozen), so these do nothing more.
     */
    private static void setLinkEnabled(boolean enabled) {
    }

    private static void startLink() {
    }

    /**
     * Mode -1 reopens returnRoom, 0 pushes value as a state, 1 replaces the page state, 2 opens
     * a sub-state, 3 returns, and 4 posts action 276.
     */
    private static void openPage(int mode, int value) {
        switch (mode) {
            case -1:
                openPage(1, returnRoom);
                return;
            case 0:
                pushScene(value);
                return;
            case 1: {
                // roomIndex is compared as it was before the switch; this method does not update
                // it.
                if (roomIndex == 1) {
                    SoundPlayer.play(116);
                }
                int stateType = 2;
                // Two states are popped before the page number is written into the next slot.
                // Pages 15 to 17 use state type 5 instead of 2.
                popToScene(2);
                sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                writeIntBE(sceneData, sceneDataPos, value);
                sceneDataPos += 4;
                if (value == 15 || value == 16 || value == 17) {
                    stateType = 5;
                }
                replaceScene(stateType);
                return;
            }
            case 2:
                sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                writeIntBE(sceneData, sceneDataPos, value);
                sceneDataPos += 4;
                // The value is written even when no sub-state follows; only 3, 7 and 8 push one.
                switch (value) {
                    case 3:
                        pushScene(17);
                        return;
                    case 7:
                        pushScene(15);
                        return;
                    case 8:
                        pushScene(16);
                        return;
                    default:
                        return;
                }
            case 3:
                openPage(1, hintMarkersShown ? returnRoom : 1);
                return;
            case 4:
                queueEvent(276);
                return;
            default:
                return;
        }
    }

    // Action 13: the credits (state 7) scroll over the main menu, which they paint beneath them.
    private static void openAbout() {
        pushScene(7);
    }

    private static void updateCaseLabel() {
        byte[] text = getText(5377);
        // last character shows the count as an ASCII digit
        text[text.length - 1] = (byte) (48 + getSolvedCaseCount());
        fonts[0].parseText(text, false);
    }

    /**
     * Returns the first selectable object after from, wrapping to the lowest one, or -1 if none.
     * An object is selectable when param 5 is not 4, 6, 7 or 8 and flag 2 of getAttr(6) is set. A
     * from of -1 yields the first selectable object.
     */
    private static int nextSelectable(int from) {
        int first = -1;
        int length = targets[activeLevel].length;
        for (int i = 0; i < length; i++) {
            if (targets[activeLevel][i].getParam(5) != 4 && targets[activeLevel][i].getParam(5) != 6
                    && targets[activeLevel][i].getParam(5) != 7 && targets[activeLevel][i].getParam(5) != 8
                    && (targets[activeLevel][i].getAttr(6) & 2) == 2) {
                if (i > from) {
                    return i;
                }
                if (first == -1) {
                    first = i;
                }
            }
        }
        return first;
    }

    /**
     * Mirror of nextSelectable: the last selectable object before from, wrapping to the highest
     * one.
     */
    private static int previousSelectable(int from) {
        int last = -1;
        int length = targets[activeLevel].length;
        for (int i = length - 1; i >= 0; i--) {
            if (targets[activeLevel][i].getParam(5) != 4 && targets[activeLevel][i].getParam(5) != 6
                    && targets[activeLevel][i].getParam(5) != 7 && targets[activeLevel][i].getParam(5) != 8
                    && (targets[activeLevel][i].getAttr(6) & 2) == 2) {
                if (i < from) {
                    return i;
                }
                if (last == -1) {
                    last = i;
                }
            }
        }
        return last;
    }

    private static void focusSelectedObject() {
        int target = -1;
        if (returnRoom != -1) {
            // Scene records are 8 shorts. Field 7 holds an actor id, where -1 means none, and field
            // 0 must be at least 1 for the scene to count.
            int base = returnRoom * 8;
            short actorId;
            if ((actorId = sceneTable[base + 7]) != -1 && sceneTable[base + 0] >= 1) {
                Actor actor = Actor.find(actorId);
                target = (short) Actor.slotOf(actor.getAttr(1));
            }
        }
        if (target == -1) {
            // With no usable scene, target is still -1 here, so this picks the first selectable
            // object.
            target = nextSelectable(target);
        }
        if (target <= -1) {
            return;
        }
        moveCursorToPoint(target);
        moveCursorTo(cursorTargetX, cursorTargetY);
    }

    /**
     * Writes five 4-byte ints (20 bytes) into the scene data slot after the current scene, with the
     * fourth always 225, then pushes state 0.
     */
    private static void openSpeechBox(int type, int id, int param, int value) {
        sceneDataPos = sceneDataOffsets[sceneIndex + 1];
        writeIntBE(sceneData, sceneDataPos, type);
        sceneDataPos += 4;
        writeIntBE(sceneData, sceneDataPos, id);
        sceneDataPos += 4;
        writeIntBE(sceneData, sceneDataPos, param);
        sceneDataPos += 4;
        writeIntBE(sceneData, sceneDataPos, 225);
        sceneDataPos += 4;
        writeIntBE(sceneData, sceneDataPos, value);
        sceneDataPos += 4;
        pushScene(0);
    }

    private static void enqueueText(int textId) {
        // Appending also moves the read position to the end, so currentText returns the id just
        // added.
        textQueue[textQueueLength++] = (short) textId;
        textQueuePos = textQueueLength;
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
        if (hintMarkerTimer != -1) {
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
     * Moves pageStartLine on by the current page only when lines remain past it. On the last page it
     * returns false and leaves the offset alone.
     */
    private static boolean nextPage() {
        if (pageStartLine + pageLineCounts[pageIndex] < textLineCount) {
            pageStartLine += pageLineCounts[pageIndex];
            return true;
        }
        return false;
    }

    private static boolean hasNextPage() {
        if (pageStartLine + pageLineCounts[pageIndex] < textLineCount) {
            return true;
        }
        return false;
    }

    private static void layoutText(boolean withDelay) {
        if (withDelay) {
            resetCounter(60);
        }
        dialogTextId = currentText();
        byte[] text = getText(dialogTextId);
        setFontStyle(fonts[0], 0);
        setFontSpacing(fonts[0], 0);
        // The wrap width leaves 36 px plus the inset inside the box.
        textLineCount = fonts[0].wrapText(text, dialogBoxWidth - wrapMargin - 36);
        // The box is a fixed 48 px tall and sits directly above the tail point.
        dialogBoxHeight = 48;
        dialogBoxY = dialogTailY - dialogBoxHeight;
        int lines;
        // Worked splits: 6 lines give pages of 3 and 3, and 5 lines give 3 and 3 with the last
        // page short. 7 lines give 3, 2 and 2, 4 lines give 2 and 2, and 1 line gives a single
        // page of 3. Zero lines make no pages and leave pageLineCounts as it was.
        int evenPages = (lines = textLineCount) % 3 == 0 ? 1 : 0;
        int pageCount = lines / 3 + (evenPages != 0 ? 0 : 1);
        pageIndex = 0;
        int linesBefore = 0;
        // pages hold three lines; a single leftover line is shared with the page before
        for (int page = 0; page < pageCount; page++) {
            pageLineCounts[page] = 3;
            if (page == pageCount - 1 && lines % 3 == 1 && page > 0) {
                pageLineCounts[page] = (byte) (lines % 3 + 1);
                pageLineCounts[page - 1] = 2;
            }
            // Counts whole pages that start before pageStartLine, so pageIndex lands on the page that
            // begins at the current line offset.
            if (linesBefore < pageStartLine) {
                linesBefore += pageLineCounts[page];
                pageIndex++;
            }
        }
        setSoftkeyRecords(talkScene >= 0 ? 10 : 8, 0);
        short handle;
        // With no earlier page and no queue position to step to, the previous-page marker is removed.
        // Otherwise each marker is created once and kept.
        if (pageStartLine == 0 && textQueuePos >= textQueueLength) {
            if (prevPageMarkerId != -1) {
                finishAnim(prevPageMarkerId);
                resumeAnim(prevPageMarkerId);
                prevPageMarkerId = -1;
            }
            if (hasNextPage()) {
                if (nextPageMarkerId == -1) {
                    handle = allocAnim(uiSprites[6], 0, 0, 0, 11, 0, 2, false, false, -1, -1, 0, 0);
                    nextPageMarkerId = handle;
                }
            } else if (nextPageMarkerId != -1) {
                finishAnim(nextPageMarkerId);
                resumeAnim(nextPageMarkerId);
                handle = -1;
                nextPageMarkerId = handle;
            }
        } else {
            if (prevPageMarkerId == -1) {
                prevPageMarkerId = allocAnim(uiSprites[6], 0, 0, 0, 13, 0, 2, false, false, -1, -1, 0, 0);
            }
            if (hasNextPage()) {
                if (nextPageMarkerId == -1) {
                    handle = allocAnim(uiSprites[6], 0, 0, 0, 11, 0, 2, false, false, -1, -1, 0, 0);
                    nextPageMarkerId = handle;
                }
            } else if (nextPageMarkerId != -1) {
                finishAnim(nextPageMarkerId);
                resumeAnim(nextPageMarkerId);
                handle = -1;
                nextPageMarkerId = handle;
            }
        }
        // Sets all four low redraw bits. Phase 3 redraws the box and portrait only when all four
        // are set.
        dirtyMask |= 0xf;
    }

    private static void clearTextQueue() {
        textQueueLength = 0;
        textQueuePos = 0;
    }

    // Leaving a room drops the cached dialog portraits; -235 marks an empty cache key.
    private static void clearSpriteCache() {
        for (int i = 0; i < cacheKeys.length; i++) {
            cacheKeys[i] = -235;
            if (cacheSprites[i] != null) {
                cacheSprites[i].release();
            }
            cacheSprites[i] = null;
        }
    }

    // Leaving a room drops the hover tooltip.
    private static void clearTooltip() {
        tooltipText = null;
    }

    /**
     * Phase 0 opens from the scene data record, 1 tears down, 2 handles input and 3 paints. Phase 4
     * hides the overlays and 5 shows them again and relays the text.
     */
    private static void handleSpeechBoxState(int slot, int phase) {
        if (phase == 2) {
            updateCursor();
            if (choiceMode) {
                // Choices show only on the last page and only once the text has finished drawing.
                textComplete = !hasNextPage() && cursorVisible;
                // the entry's bit in the event flags marks the choice as already answered
                if ((caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0 && textComplete && (layerSoftkeys[4][1] != 5 || dragOffset != 5)) {
                    layerSoftkeys[4][1] = 5;
                    softkeyBarDirty = true;
                    setSoftkeyRecords(layerSoftkeys[sceneLayers[sceneIndex]][0], layerSoftkeys[sceneLayers[sceneIndex]][1]);
                }
                // Writes a 13-byte reply (ints 2, 0 and -1, then a byte 1) into the next scene data
                // slot before pushing state 3.
                if (presentRequested) {
                    presentRequested = false;
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 2);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, 0);
                    sceneDataPos += 4;
                    writeIntBE(sceneData, sceneDataPos, -1);
                    sceneDataPos += 4;
                    sceneData[sceneDataPos++] = 1;
                    pushScene(3);
                    GameCanvas.talkPhase = 3;
                }
            }
            boolean delayed;
            // On the last page, confirm advances plain dialogs. A dialog with choices advances
            // only once the entry's answered bit is set, and then runs the entry's event when
            // param 4 is non-negative. Otherwise confirm turns the page.
            if (isKeyPressed(262176) && (cursorVisible || fastDialogSkip)) {
                if (textComplete || !nextPage()) {
                    if (!choiceMode) {
                        if (scriptsWaiting) {
                            queueEvent(17);
                        }
                        popScene();
                    } else if ((caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) != 0) {
                        if (scriptsWaiting) {
                            queueEvent(17);
                        }
                        popScene();
                        short eventId;
                        if ((eventId = topics[activeLevel][topicList[topicListIndex]].getParam(4)) >= 0) {
                            runScript(eventId);
                        }
                        GameCanvas.talkPhase = 0;
                    }
                } else {
                    delayed = true;
                    layoutText(delayed);
                }
            } else if (isKeyPressed(2064) && (pageStartLine != 0 || textQueuePos < textQueueLength) && cursorVisible) {
                if (pageStartLine != 0) {
                    int previous = pageIndex > 0 ? pageIndex - 1 : 0;
                    pageStartLine -= pageLineCounts[previous];
                } else if (textQueuePos < textQueueLength) {
                    pageStartLine = 0;
                    textQueuePos++;
                }
                delayed = true;
                layoutText(delayed);
            } else if (isKeyPressed(8256) && cursorVisible && nextPage()) {
                delayed = true;
                layoutText(delayed);
            }
            if (choiceMode) {
                if ((caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0 && textComplete) {
                    showWidget(4, 0);
                    if (isTimeElapsed() && cursorVisible) {
                        if (isKeyPressed(4352)) {
                            if (moveSelection(menuSelections[activeMenuIndex] + 1, true)) {
                                markWidgetOfType(4, 0);
                                widgetDirtyBits[4] |= 4;
                            }
                        } else if (isKeyPressed(1028)) {
                            if (moveSelection(menuSelections[activeMenuIndex] - 1, true)) {
                                markWidgetOfType(4, 0);
                                widgetDirtyBits[4] |= 4;
                            }
                        } else {
                            int touched;
                            // Touching a choice hides both choice markers and jumps straight to
                            // that choice's target.
                            if (isKeyPressed(393248) && (touched = findActionIndex(15)) != -1) {
                                setAnimVisible(leftButtonId, false);
                                setAnimVisible(rightButtonId, false);
                                hideWidget(sceneLayers[sceneIndex], 1);
                                // Packs row 15 into the high half and touched * 4 into the low
                                // half, so the jump reads menuEntries[15][touched * 4 + 2] and
                                // [touched * 4 + 3]. Each choice spans four entries, so touched 1
                                // reads columns 6 and 7.
                                int target = 0xf0000 | touched * 4 & 0xffff;
                                handleAction(menuEntries[(target & ~0xffff) >> 16][(target & 0xffff) + 2],
                                        menuEntries[(target & ~0xffff) >> 16][(target & 0xffff) + 3]);
                            }
                        }
                    }
                } else {
                    hideWidget(4, 0);
                    setAnimVisible(leftButtonId, false);
                    setAnimVisible(rightButtonId, false);
                }
                if (presentedItem >= 0) {
                    if (scriptsWaiting) {
                        queueEvent(17);
                    }
                    popScene();
                }
            }
            dirtyMask |= 0xf;
            runSoftkeyAction();
            return;
        }
        if (phase == 3) {
            drawTopBar();
            if (hasSave) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
            }
            // Cleared before drawSpeechPage so it reflects only this frame's draw.
            cursorVisible = false;
            if ((dirtyMask & 0xf) == 0xf) {
                if (portraitHandle != -1) {
                    // The portrait shows only when the low 31 bits of the current state id are all
                    // zero.
                    setAnimVisible(portraitHandle, (sceneStack[sceneIndex] & 0x7fffffff) == 0);
                }
                paintStateBelow(slot, 15);
                setClipRect(targetGraphics, 0);
                // The box moves with the view's shake offset (shakeX, shakeY). The tail takes it
                // only when both tail coordinates are set, since -1 means no tail.
                drawFramedBox(dialogBoxX + shakeX, dialogBoxY + shakeY, dialogBoxWidth, dialogBoxHeight, dialogTailX + (dialogTailX != -1 && dialogTailY != -1 ? shakeX : 0), dialogTailY + (dialogTailX != -1 && dialogTailY != -1 ? shakeY : 0), alignment == 0, 0,
                        -2236963);
                setAnimPosition(prevPageMarkerId, dialogBoxX + shakeX + 10, dialogBoxY + shakeY + (dialogBoxHeight >> 1));
                setAnimPosition(nextPageMarkerId, dialogBoxX + shakeX + dialogBoxWidth - 10, dialogBoxY + shakeY + (dialogBoxHeight >> 1));
                if (portraitSprite != null) {
                    int portraitX = 0;
                    int portraitTop = portraitY(portraitIndex);
                    int x;
                    // Left alignment puts the portrait x at its width, right alignment at 240
                    // minus it, and centring at half the remainder. Portrait 2 centred starts at
                    // (240 - 142) / 2 = 49.
                    switch (alignment) {
                        case 0:
                            x = 0 + portraitWidth(portraitIndex);
                            portraitX = x;
                            break;
                        case 16:
                            x = 240 - portraitWidth(portraitIndex);
                            portraitX = x;
                            break;
                        case 32:
                            x = (240 - portraitWidth(portraitIndex)) / 2;
                            portraitX = x;
                            break;
                        default:
                            break;
                    }
                    // Created once per dialog. Phase 0 resets the handle to -1 so that a new
                    // portrait is added.
                    if (portraitHandle == -1) {
                        portraitHandle = allocAnim(portraitSprite, 0, portraitX, portraitTop, portraitFrame >= 0 ? portraitFrame : 0, 0, 3, false, false, -1, -1, 0, alignment == 0 ? 1 : 0);
                    }
                }
            }
            setClipRect(targetGraphics, 0);
            cursorVisible = drawSpeechPage(dialogBoxX + shakeX + textOffsetX, dialogBoxY + shakeY, dialogBoxHeight, pageStartLine, pageLineCounts[pageIndex]);
            if ((choiceMode && textComplete || anyFlag) && (caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0) {
                int layer;
                int layerY;
                if (alignment == 0) {
                    layer = 4;
                    layerY = 0;
                } else {
                    layer = 4;
                    // For alignments other than left, the choice layer is drawn 114 px further left.
                    layerY = -114;
                }
                paintLayer(layer, layerY, 0);
                widgetDirtyBits[4] |= 1;
            }
            // The more marker sits 11 px above the box bottom and 15 px in from its right edge.
            int moreY = dialogBoxY + shakeY + dialogBoxHeight - 9 - 2;
            int moreX = dialogBoxX + shakeX + dialogBoxWidth - 15;
            short handle;
            // It appears on the last page only after the text is drawn and no choice is still
            // unanswered. It is removed if a later page appears.
            if (!hasNextPage() && endMarkerId == -1 && (!choiceMode || !choicePending) && cursorVisible) {
                handle = allocAnim(uiSprites[2], 0, moreX, moreY, 12, 0, 2, false, false, -1, -1, 0, 0);
                endMarkerId = handle;
            } else if (!hasNextPage() && endMarkerId != -1) {
                setAnimPosition(endMarkerId, moreX, moreY);
            } else if (hasNextPage() && endMarkerId != -1 && endMarkerId != -1) {
                finishAnim(endMarkerId);
                resumeAnim(endMarkerId);
                handle = -1;
                endMarkerId = handle;
            }
            // Arrow visibility follows cursorVisible only while the top bit of this slot's sceneStack entry is
            // set.
            if ((sceneStack[slot] & 0x80000000) != 0) {
                if (nextPageMarkerId != -1) {
                    short arrow;
                    boolean visible;
                    if (cursorVisible && !isAnimationVisible(nextPageMarkerId)) {
                        arrow = nextPageMarkerId;
                        visible = true;
                        setAnimVisible(arrow, visible);
                    } else if (!cursorVisible) {
                        arrow = nextPageMarkerId;
                        visible = false;
                        setAnimVisible(arrow, visible);
                    }
                }
                if (prevPageMarkerId != -1) {
                    if (cursorVisible && !isAnimationVisible(prevPageMarkerId)) {
                        setAnimVisible(prevPageMarkerId, true);
                        return;
                    }
                    if (!cursorVisible) {
                        setAnimVisible(prevPageMarkerId, false);
                        return;
                    }
                }
            }
        } else {
            if (phase == 0) {
                // The record holds five 4-byte ints in this order: text id, style, portrait id,
                // box width, portrait frame.
                sceneDataPos = sceneDataOffsets[sceneIndex];
                int textId = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                int style = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                portraitIndex = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                dialogBoxWidth = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                portraitFrame = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                // Centres the box on the 240 px width. The subtraction binds before the shift, so
                // a box 200 wide gets dialogBoxX 20.
                dialogBoxX = 240 - dialogBoxWidth >> 1;
                // Bits 4 to 7 of the style give the alignment (0, 16 or 32 below), and bit 8 marks
                // a dialog with choices.
                alignment = style & 0xf0;
                choiceMode = (style & 0x100) == 0x100;
                // The answered bit for entry id n is bit n % 16 of word getSpeakerObject() * 12 + 7 + n /
                // 16. Id 35 reads word 9 of the block, bit 3. Each flag block spans 12 shorts.
                choicePending = (style & 0x100) == 0x100 && (caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0;
                enqueueText(textId);
                if (choiceMode || anyFlag) {
                    textComplete = false;
                    activeMenuIndex = 0;
                    setStateLayer(4);
                    setAnimVisible(leftButtonId, false);
                    setAnimVisible(rightButtonId, false);
                    layerSoftkeys[4][1] = 0;
                    showWidget(4, 1);
                }
                if (choiceMode) {
                    lastSwitchMillis = System.currentTimeMillis();
                }
                portraitSprite = null;
                int portrait;
                if ((portrait = portraitIndex) != -1) {
                    short spriteId;
                    if (hasCachedSprite(spriteId = itemTable[portrait][2])) {
                        portraitSprite = findCachedSprite(spriteId);
                    } else {
                        // Releases the cached sprite and collects garbage before loading, so the
                        // old and new portrait are not held at once.
                        cacheKeys[cacheSlot] = -235;
                        if (cacheSprites[cacheSlot] != null) {
                            cacheSprites[cacheSlot].release();
                        }
                        cacheSprites[cacheSlot] = null;
                        System.gc();
                        cacheKeys[cacheSlot] = spriteId;
                        cacheSprites[cacheSlot] = createSprite(spriteId, 0, false, false);
                        portraitSprite = cacheSprites[cacheSlot];
                        // This always yields 0, so only the first cache slot is ever used.
                        cacheSlot = (byte) ((cacheSlot + 2) % 1);
                    }
                    if (talkActive) {
                        int shift;
                        // Portraits 4 and above move the camera centre 60 px right of the view
                        // middle.
                        updateCamera((shift = portrait >= 4 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                    }
                }
                portraitHandle = -1;
                pageStartLine = 0;
                textOffsetX = 0;
                wrapMargin = 0;
                pageIndex = 0;
                pageLineCounts[0] = 3;
                int tail;
                // Without a portrait there is no tail. Otherwise it points at x 80, 160 or 120 for
                // left, right or centre.
                if (portrait == -1) {
                    tail = -1;
                    dialogTailX = tail;
                } else {
                    switch (alignment) {
                        case 0:
                            tail = 80;
                            dialogTailX = tail;
                            break;
                        case 16:
                            tail = 160;
                            dialogTailX = tail;
                            break;
                        case 32:
                            tail = 120;
                            dialogTailX = tail;
                            break;
                        default:
                            break;
                    }
                }
                // Always uses portrait 0's height, so every box sits at the same y. With a fixed
                // layout, dialogTailY is 259 - 126 - 24 = 109 and the box top is 61.
                dialogTailY = portraitY(0) - 24;
                setPressedStyle(fonts[1], false);
                setPressedStyle(fonts[0], false);
                setSpecialStyle(fonts[1], false);
                setSpecialStyle(fonts[0], false);
                prevPageMarkerId = -1;
                nextPageMarkerId = -1;
                // Reset so that the first layout in phase 5 applies the delay.
                textLayouts = 0;
                return;
            }
            if (phase == 1) {
                // Removes every animation the dialog created and empties the queue. Handles return
                // to -1 so the next dialog creates fresh ones.
                if (portraitHandle != -1 && portraitHandle != -1) {
                    finishAnim(portraitHandle);
                    resumeAnim(portraitHandle);
                    portraitHandle = -1;
                }
                layerSoftkeys[4][1] = 5;
                portraitSprite = null;
                portraitFrame = -1;
                portraitIndex = -1;
                textComplete = false;
                clearTextQueue();
                if (prevPageMarkerId != -1) {
                    finishAnim(prevPageMarkerId);
                    resumeAnim(prevPageMarkerId);
                    prevPageMarkerId = -1;
                }
                if (nextPageMarkerId != -1) {
                    finishAnim(nextPageMarkerId);
                    resumeAnim(nextPageMarkerId);
                    nextPageMarkerId = -1;
                }
                if (endMarkerId != -1) {
                    finishAnim(endMarkerId);
                    resumeAnim(endMarkerId);
                    endMarkerId = -1;
                }
                exitRequested = false;
                return;
            }
            if (phase == 5) {
                if (choiceMode || anyFlag) {
                    showTargetInfo(levelSettings[activeLevel].getParam(7), 4);
                    setupActionPanel(5380, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                    buildMenu(15, 2568, 0);
                }
                renderAll();
                // Only the first layout after opening waits. Later re-shows lay out at once.
                layoutText(textLayouts++ == 0);
                // Overrides the set chosen in layoutText: 10 in a talk scene, 9 when shakeX is
                // 1, else 8.
                setSoftkeyRecords(talkScene >= 0 ? 10 : shakeX == 1 ? 9 : 8, 0);
                updateCaseCounter();
                tickCounter();
                if (portraitHandle != -1) {
                    setAnimVisible(portraitHandle, true);
                }
                if (nextPageMarkerId != -1) {
                    setAnimVisible(nextPageMarkerId, true);
                }
                if (prevPageMarkerId != -1) {
                    setAnimVisible(prevPageMarkerId, true);
                }
                if (endMarkerId != -1) {
                    setAnimVisible(endMarkerId, true);
                }
                if (choiceMode && (caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0 && textComplete) {
                    if (leftButtonId != -1) {
                        setAnimVisible(leftButtonId, true);
                    }
                    if (rightButtonId != -1) {
                        setAnimVisible(rightButtonId, true);
                    }
                }
                setWidgetValue(10, 7, -1);
                filterValue = -1;
                return;
            }
            if (phase == 4) {
                // Hides the overlays but keeps their handles, so phase 5 can show them again.
                if (portraitHandle != -1) {
                    setAnimVisible(portraitHandle, false);
                }
                if (nextPageMarkerId != -1) {
                    setAnimVisible(nextPageMarkerId, false);
                }
                if (prevPageMarkerId != -1) {
                    setAnimVisible(prevPageMarkerId, false);
                }
                if (endMarkerId != -1) {
                    setAnimVisible(endMarkerId, false);
                }
                if (leftButtonId != -1) {
                    setAnimVisible(leftButtonId, false);
                }
                if (rightButtonId != -1) {
                    setAnimVisible(rightButtonId, false);
                }
                cursorVisible = false;
            }
        }
    }

    /**
     * Scrolls only without a fixed layout. It finds the first actor whose attribute 5 matches and
     * that has a link, captures its image at a temporary scroll centred on it, and tints it from
     * the linked actor. It then restores the scroll. The attribute is passed to state 1, pushed in every
     * case.
     */
    private static void openCloseUp(int attribute, int effect) {
        if (hintMarkerTimer == -1) {
            int index = 0;
            while (index < targets[activeLevel].length) {
                Actor actor;
                if ((actor = targets[activeLevel][index]) == null || actor.getParam(5) != attribute || actor.linkedIndex == -1) {
                    index++;
                    continue;
                }
                // The temporary scroll is never below half the view width, and clampCamera may
                // limit it further.
                int targetX = actor.getAttr(2) < viewWidth >> 1 ? viewWidth >> 1 : actor.getAttr(2);
                int savedScrollX = cameraCenterX;
                cameraCenterX = targetX;
                clampCamera();
                renderScene(-1);
                // With actor x 300, scroll 300, view width 240 and viewX 0, the actor's screen x
                // is 120.
                int screenX = actor.getAttr(2) - cameraCenterX + (viewWidth >> 1) + viewX;
                short tileId = actor.getParam(3);
                actor.image = cropImage(screenX, actor.getAttr(3), tileId, actor.getParam(4), scrollBuffer);
                short linkedTileId = targets[activeLevel][actor.linkedIndex].getParam(3);
                short linkedFrame = targets[activeLevel][actor.linkedIndex].getParam(4);
                actor.image = scaleImage(actor.image, actor.image.getWidth(), actor.image.getHeight(), linkedTileId, linkedFrame);
                actor.flags |= 1;
                filterType = index;
                cameraCenterX = savedScrollX;
                break;
            }
            clampCamera();
            renderScene(-1);
            fillStripes(effect, viewX, 0, viewWidth, viewHeight, 2);
        }
        sceneDataPos = sceneDataOffsets[sceneIndex + 1];
        writeIntBE(sceneData, sceneDataPos, attribute);
        sceneDataPos += 4;
        pushScene(1);
        isScrolling = false;
    }

    /**
     * Outlines only the first area with this id, drawing on the scroll buffer inset 1 px on each
     * side. Drawing then returns to the screen graphics.
     */
    private static void outlineArea(int areaId) {
        targetGraphics = scrollBufferGraphics;
        targetGraphics.setColor(-2);
        for (int index = 0; index < areas[activeLevel].length; index++) {
            if (areas[activeLevel][index].getParam(2) == areaId) {
                targetGraphics.drawRect(areas[activeLevel][index].getAttr(2) + 1, areas[activeLevel][index].getAttr(3) + 1, areas[activeLevel][index].getParam(0) - 2,
                        areas[activeLevel][index].getParam(1) - 2);
                break;
            }
        }
        targetGraphics = screenGraphics;
    }

    // Script op 130, before the close-up (op 107): that close-up is a code lock. Its lock object's
    // params 0-7 are the two codes, 8-11 the slots of the four digit sprites, 12-23 the slots of
    // the keypad buttons in keypad order (1-9, *, 0, #), 24-27 the success, retry and hint events
    // and the hint interval.
    private static void armCodeLock(short[] lock) {
        System.arraycopy(lock, 0, digits, 0, 8);
        System.arraycopy(lock, 8, digitSlots, 0, 4);
        System.arraycopy(lock, 12, keypadSlots, 0, 12);
        codeSuccessEvent = lock[24];
        codeRetryEvent = lock[25];
        codeHintEvent = lock[26];
        codeHintInterval = lock[27];
        for (int digit = 0; digit < 4; digit++) {
            answerBuffer[digit] = -1;
        }
        answerLength = 0;
        codeEntryChanged = true;
        codeLockArmed = true;
    }

    // Right soft key on the keypad while its script runs: the digits entered are dropped and the
    // retry event lets the waiting script go on.
    private static void handleCodeInput() {
        for (int digit = 0; digit < 4; digit++) {
            answerBuffer[digit] = -1;
        }
        answerLength = 0;
        // Phase 3 then shows the digits empty.
        codeEntryChanged = true;
        queueEvent(codeRetryEvent);
    }

    // Code-lock scene: phase 0 loads, 1 leaves, 2 updates, 3 draws, 4 suspends, 5 enters
    private static void handleCodePuzzleState(int phase) {
        if (phase == 2) {
            updateEffects();
            handleBarButtons();
            updateCursor();
            // Event 16, or the right soft key (65536) while no script runs, leaves the scene
            // unless Actor flag 16 is set.
            if (!takeEvent(16) && (!isKeyPressed(65536) || canSchedule())) {
                if (codeLockArmed && (takeEvent(16) || isKeyPressed(65536) && canSchedule())) {
                    handleCodeInput();
                    // The puzzle can end itself by clearing Actor flag 16 while handling input.
                    if (!Actor.hasFlag(16)) {
                        popScene();
                        return;
                    }
                } else if (isKeyPressed(262176)) {
                    useHoveredTarget();
                }
            } else if (!Actor.hasFlag(16)) {
                popScene();
                return;
            }
            // Skipped whenever the scene was exited above.
            updateScene();
            return;
        }
        if (phase == 3) {
            if (codeLockArmed && codeEntryChanged) {
                // Cleared before the check so a correct code stops further evaluation; only the
                // retry and failure branches set it again.
                codeEntryChanged = false;
                // Two codes are checked at once: digits[0..3] is the accepted code and
                // digits[4..7] is a second code that only counts as a retry.
                int firstMatch = 1;
                int secondMatch = 1;
                for (int digit = 0; digit < 4; digit++) {
                    // An empty digit (-1) shows frame 10, any entered digit shows its own value,
                    // so digit entities need frames 0 to 10.
                    levelObjects[activeLevel][digitSlots[digit]].setAttr(5, answerBuffer[digit] == -1 ? 10 : 0 + answerBuffer[digit]);
                    if (answerBuffer[digit] != digits[digit]) {
                        firstMatch = 0;
                    }
                    if (answerBuffer[digit] != digits[4 + digit]) {
                        secondMatch = 0;
                    }
                }
                // A full code was entered: reset the input and react to the result
                if (answerLength >= 4) {
                    for (int digit = 0; digit < 4; digit++) {
                        answerBuffer[digit] = -1;
                    }
                    answerLength = 0;
                    int event;
                    if (firstMatch != 0) {
                        event = codeSuccessEvent;
                    } else if (secondMatch != 0) {
                        codeEntryChanged = true;
                        event = codeRetryEvent;
                    } else {
                        codeMissCount++;
                        codeEntryChanged = true;
                        // Only codes matching neither solution count as attempts, and every
                        // codeHintInterval-th one fires the hint instead of the retry event.
                        // codeHintInterval must be nonzero or the modulo throws.
                        if (codeMissCount % codeHintInterval == 0) {
                            event = codeHintEvent;
                        } else {
                            event = codeRetryEvent;
                        }
                    }
                    queueEvent(event);
                }
            }
            setClipRect(targetGraphics, 1);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The y of 43 matches the top of the view.
            targetGraphics.drawImage(scrollBuffer, 0, 43, 20);
            outlineArea(filterValue);
            drawObjects(objectDrawMask, filterValue, true, 0);
            if (scoreStats[16] != 2 && (savedFlags & 8) == 8) {
                updateHintMarkers();
            }
            drawTopBar();
            if (hasSave) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
                return;
            }
        } else {
            if (phase == 0) {
                // The scene's data starts with a 4-byte mode number that becomes the hover filter,
                // the drawn layer and panelGroup.
                sceneDataPos = sceneDataOffsets[sceneIndex];
                lastFilterType = filterType;
                filterType = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                lastFilterValue = filterValue;
                filterValue = filterType;
                panelGroup = filterType;
                return;
            }
            if (phase == 1) {
                savedViewStates[2][0] = -1;
                savedViewStates[2][1] = -1;
                savedViewStates[2][2] = -1;
                savedViewStates[2][4] = -1;
                savedViewStates[2][3] = -1;
                scrollMinX = 0;
                scrollMaxX = -1;
                lastFilterType = filterType;
                filterType = 0;
                lastFilterValue = filterValue;
                filterValue = 0;
                panelGroup = -1;
                panelAction = -1;
                if (codeLockArmed) {
                    // Keeps only the top four flag bits (0xf000) and replaces the rest. For
                    // example cursorState 0x1234 with a slot value of 0x0056 gives 0x1056. This
                    // must run before codeLockArmed is cleared.
                    cursorState = savedViewStates[1][4] | cursorState & 0xf000;
                }
                // A script still waiting for the code's success would hold every script of the
                // room once the lock is gone: the room's scripts start again from their tops.
                if (codeLockArmed && scriptsWaiting) {
                    resetScripts();
                }
                codeLockArmed = false;
                Object pending = null;
                for (int i = 0; i < targets[activeLevel].length; i++) {
                    Actor object;
                    (object = targets[activeLevel][i]).flags = 0;
                    object.image = null;
                }
                if (talkActive) {
                    dragOffset = -1;
                    returnToTopics();
                    return;
                }
            } else {
                if (phase == 5) {
                    // The play area is 240x216 at y 43, so it ends at y 259 on the 240x320 screen.
                    setView(0, 43, 240, 216);
                    worldWidth = viewWidth;
                    worldHeight = viewHeight;
                    scrollMinX = 0;
                    scrollMaxX = worldWidth;
                    // For example 240x216 puts the camera at (60, 162), a quarter across and three
                    // quarters down.
                    moveCursorTo(viewWidth >> 2, viewHeight - (viewHeight >> 2));
                    clampCamera();
                    dragOffset = -1;
                    if (codeLockArmed) {
                        short button;
                        // The button picked by keypadCursor becomes the selected object, so the
                        // cursor starts on it.
                        dragOffset = hoverTarget = button = (short) Actor.slotOf(levelObjects[activeLevel][keypadSlots[keypadCursor]].getAttr(1));
                        moveCursorToPoint(dragOffset);
                        setCursorState(101);
                    }
                    setupActionPanel(5891, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                    setSoftkeyRecords(3, 0);
                    setHint(0, 0);
                    restoreSlot(2);
                    return;
                }
                if (phase == 4) {
                    storeSlot(2);
                    if (scoreStats[16] != 2 && (savedFlags & 8) == 8) {
                        updateHintMarkers();
                    }
                }
            }
        }
    }

    private static void leaveRoom() {
        // Parameter 12 is the room's sound id, and -1 means the room has none.
        if (levelSettings[activeLevel].getParam(12) != -1) {
            SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
        }
        releaseSprites();
        clearSpriteCache();
        clearAnimations();
        clearObjectLayers();
        clearTriggers();
        // The tile layers go with the objects, so that the next room loads its own sheet and map.
        clearLayers();
    }

    // Sets the view rectangle and copies it to the clip rectangle
    private static void setView(int x, int y, int width, int height) {
        // After this call the clip rectangle equals the view until something changes it.
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        viewClipX = x;
        viewClipY = y;
        viewClipWidth = width;
        viewClipHeight = height;
    }

    private static boolean checkOpenedObjects(boolean updateFlags, boolean runEvents) {
        for (int i = 0; i < 62; i++) {
            // Each object record is 12 shorts. Word 0 holds the flags and word 1 the definition
            // index in its high byte. Only objects 4 to 65 are scanned. Bits 0x200 and 0x8
            // together select definition field 5, and bits 0x200 and 0x10 select field 7. The
            // first branch wins if both match.
            if ((caseObjects[(i + 3 + 1) * 12 + 0] & 0x208) == 0x208) {
                if (updateFlags) {
                    setObjectFlags(i + 3 + 1, 264);
                }
                if (runEvents) {
                    int definition = caseObjects[(i + 3 + 1) * 12 + 1] >> 8;
                    short event;
                    if ((event = itemTable[definition][5]) != -1 && !isEventDone(event)) {
                        runScript(event);
                        // At most one event runs per call, so the caller learns whether it handed
                        // control to an event.
                        return true;
                    }
                }
            } else if ((caseObjects[(i + 3 + 1) * 12 + 0] & 0x210) == 0x210) {
                if (updateFlags) {
                    setObjectFlags(i + 3 + 1, 516);
                }
                if (runEvents) {
                    int definition = caseObjects[(i + 3 + 1) * 12 + 1] >> 8;
                    short event;
                    if ((event = itemTable[definition][7]) != -1 && !isEventDone(event)) {
                        runScript(event);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void resetSceneObjects() {
        for (int i = 0; i < targets[activeLevel].length; i++) {
            setItemState(targets[activeLevel][i].slot, 6, targets[activeLevel][i].getAttr(1));
        }
    }

    // Room scene: phase 0 loads, 1 leaves, 2 updates, 3 draws, 4 suspends, 5 enters
    private static void handleRoomState(int phase) {
        if (phase == 2) {
            updateEffects();
            handleBarButtons();
            // The soft keys the level object names (params 10 and 11) run their actions.
            runSoftkeyAction();
            updateCursor();
            if (isKeyPressed(262176)) {
                useHoveredTarget();
            }
            updateScene();
            if (roomIndex == 1) {
                updateObjectAction();
                return;
            }
        } else if (phase == 3) {
            drawRoom();
            if (scoreStats[16] != 2 && (savedFlags & 8) == 8) {
                updateHintMarkers();
            }
            if (roomLabelShown) {
                int textWidth;
                // The label box is 8 pixels of padding on each side of the text. For example, text
                // 50 wide gives a box 66 wide.
                int boxWidth = (textWidth = fonts[0].measureText(getText(roomLabel[2]), -1, -1, false, false)) + 8 + 8;
                short[] labels;
                int index;
                short x;
                // Keep the label box inside the screen
                if (roomLabel[0] + boxWidth > 240) {
                    labels = roomLabel;
                    index = 0;
                    x = (short) (240 - boxWidth);
                    labels[index] = x;
                } else if (roomLabel[0] < 0) {
                    labels = roomLabel;
                    index = 0;
                    x = 0;
                    labels[index] = x;
                }
                drawFramedBox(roomLabel[0], roomLabel[1], boxWidth, 19, -1, -1, false, 0, -2236963);
                drawTextById(roomLabel[2], roomLabel[0], roomLabel[1], boxWidth, 19, 2560);
            }
            drawTopBar();
            if (hasSave) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
            }
            // The tooltip is hidden while cursorState bit 0x1000 is set or any modal is open.
            if (!choicePending && tooltipText != null && (cursorState & 0x1000) != 0x1000 && eventDepth == 0) {
                computeHitBox(tooltipTarget);
                // A 120-wide tooltip is centred over the hover rectangle and kept within [1,
                // viewWidth - 121]. For example, a rectangle at x 200 and 40 wide gives 160, which
                // is clamped to 119 in a 240-wide view.
                int tipX = clamp(sharedBounds[0] + (sharedBounds[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                int tipY = sharedBounds[1] - 15;
                // The clip is widened to the whole screen because the tooltip sits 15 pixels above
                // the hovered item and may fall outside the view.
                screenGraphics.setClip(0, 0, 240, 320);
                drawFramedBox(tipX, tipY, 120, 15, -1, -1, false, 0, -2236963);
                // getBytes uses the platform default encoding.
                drawText(tooltipText.getBytes(), tipX, tipY, 120, 15, 2560, 0);
                return;
            }
        } else {
            if (phase == 0) {
                sceneDataPos = sceneDataOffsets[sceneIndex];
                roomIndex = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                saveSection(2);
                clearHoveredTarget();
                // Object draw mask 19 is used when display flag 8 is set, otherwise mask 3.
                objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                // Entering room 6 (the overview) again while already there reloads its script
                // and texts but keeps its objects; leaving it for another room runs leaveRoom first.
                if (isScrolling && roomIndex == 6) {
                    queueSimpleTransitionCommands(roomIndex, false);
                } else {
                    if (isScrolling) {
                        leaveRoom();
                        isScrolling = false;
                    }
                    queueSceneCommands(roomIndex, true);
                    isScrolling = roomIndex == 6;
                }
                // The loader (state 6) runs the queued commands; room 0 then shows the credits
                // (state 7) over itself.
                if (roomIndex == 0) {
                    clearFlag(16);
                    pushScene(7);
                }
                pushScene(6);
                scrollMinX = 0;
                scrollMaxX = -1;
                dragOffset = -1;
                cursorVisible = false;
                choiceMode = false;
                return;
            }
            if (phase == 1) {
                savedViewStates[1][0] = -1;
                savedViewStates[1][1] = -1;
                savedViewStates[1][2] = -1;
                savedViewStates[1][4] = -1;
                savedViewStates[1][3] = -1;
                clearTooltip();
                exitedRoom = roomIndex;
                pulseTick = -1;
                takeEvent(13);
                shakeTick = -1;
                takeEvent(12);
                // Event 20 (the left soft key of a room with a panning view) would close the next
                // minigame on its first update.
                takeEvent(20);
                // Leaving room 0 with a return room set redirects to that room. exitedRoom keeps the
                // room actually left, and the loadedRoom checks below use the new value.
                if (roomIndex == 0 && returnRoom != -1) {
                    roomIndex = returnRoom;
                }
                // Re-entering the same room rebuilds its objects from scratch.
                if (loadedRoom == roomIndex) {
                    clearHintMarkers();
                    clearHoveredTarget();
                }
                // The cursor mode is read from the room's level object, before leaveRoom drops it.
                resetCursor();
                // Coming from the overview only unloads the room sound, because leaveRoom already
                // ran when the overview was entered.
                if (loadedRoom == 6) {
                    if (levelSettings[activeLevel].getParam(12) != -1) {
                        SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                    }
                } else {
                    leaveRoom();
                }
                clearSelection();
                clearHover();
                setWidgetValue(10, 4, 3);
                setWidgetValue(10, 3, 4);
                // sceneTable holds 8 shorts per room. Entry 5 holds in its high byte the text chunk
                // loader command 42 read for the room, and -1 means none.
                int roomBase = roomIndex * 8;
                short texts;
                if ((texts = sceneTable[roomBase + 5]) != -1) {
                    unloadTextBank(texts >> 8);
                }
                cursorVisible = false;
                roomLabelShown = false;
                dialogOpen = false;
                leftButtonActive = false;
                endLetterbox(1);
                // Stop the widgets that were set blinking while in the room
                for (int i = 0; i < 25; i++) {
                    if (blinkingWidgetLayers[i] != -1 && blinkingWidgetIndices[i] != -1) {
                        clearWidgetFlags(blinkingWidgetLayers[i], blinkingWidgetIndices[i], 16384);
                        blinkingWidgetLayers[i] = -1;
                        blinkingWidgetIndices[i] = -1;
                    }
                }
            } else if (phase == 5) {
                setView(0, 43, 240, 216);
                // A tiled room's world size is columns times tile size, so 30 columns of 16 pixels
                // give 480. Rooms without tiles use the view size.
                if (tileSheets[activeLevel] != null && mapLayers[activeLevel] != null) {
                    worldWidth = columnCounts[activeLevel] * tileWidths[activeLevel];
                    worldHeight = levelHeights[activeLevel] * tileHeights[activeLevel];
                    buildTileLayer();
                } else {
                    worldWidth = viewWidth;
                    worldHeight = viewHeight;
                }
                // A scrollMaxX of -1 means no range has been set yet. Loading and leaving set it to
                // -1, so the full world width is used only on a fresh entry.
                if (scrollMaxX == -1) {
                    scrollMinX = 0;
                    scrollMaxX = worldWidth;
                }
                // The player is placed only on the first entry after loading, or when
                // cursorHandles[0] reports a value above 12. Returning from a suspend keeps the old
                // position.
                if (!cursorVisible || getAnim(cursorHandles[0]) > 12) {
                    resetCursorSlots();
                    initHoverCorners();
                    moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
                    cursorState = levelSettings[activeLevel].getParam(6) | cursorState & 0xf000;
                    if ((cursorState & 0x800) == 0x800) {
                        setCursorAnim(uiSprites[2], 0, 10, 2, 0);
                        setCursorAnim(uiSprites[2], 1, 11, 2, 0);
                    }
                }
                clampCamera();
                showTargetInfo(levelSettings[activeLevel].getParam(7), 4);
                hideWidget(11, 13);
                hideWidget(11, 14);
                int pointerImage = 5891;
                // The bounds checks come first because dragOffset may be -1 or belong to
                // another chapter. savedCursorState survives only when the selected object has parameter
                // 5 equal to 14.
                if (targets[activeLevel] != null && dragOffset != -1 && dragOffset < targets[activeLevel].length && targets[activeLevel][dragOffset].getParam(5) == 14) {
                    pointerImage = 11860;
                } else {
                    savedCursorState = -1;
                }
                setupActionPanel(pointerImage, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                initRoomScript(roomIndex);
                recheckTriggers();
                setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
                setHint(0, 0);
                // Room 1 puts the cursor on the selected scene's object, swaps in pointer 5890,
                // refreshes the count label and uses cursor style 3.
                if (roomIndex == 1) {
                    focusSelectedObject();
                    setupActionPanel(5890, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                    updateCaseLabel();
                    showTargetInfo(levelSettings[activeLevel].getParam(7), 3);
                } else if (roomIndex == 5) {
                    // Room 5 runs a pending open or close event, then always places the player
                    // again and resets cursorState, even when the scene was already set up. Back from
                    // a minigame, the hover held a card's index in the minigame's targets.
                    checkOpenedObjects(false, true);
                    resetCursorSlots();
                    initHoverCorners();
                    clearHover();
                    cursorState = levelSettings[activeLevel].getParam(6) | cursorState & 0xf000;
                } else if (roomIndex == 6 && recordsFromMenu) {
                    resetSceneObjects();
                }
                restoreSlot(1);
                dragOffset = -1;
                lastFilterType = filterType;
                filterType = 4;
                lastFilterValue = filterValue;
                filterValue = 0;
                cursorVisible = true;
                // The restart flag stays set until a room with a sound id is entered.
                if (restartMusic && levelSettings[activeLevel].getParam(12) != -1) {
                    SoundPlayer.stopAll();
                    SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
                    restartMusic = false;
                    return;
                }
            } else if (phase == 4) {
                storeSlot(1);
                if (scoreStats[16] != 2 && (savedFlags & 8) == 8) {
                    updateHintMarkers();
                }
            }
        }
    }

    // Starts with no target hovered, so no index into the previous room's targets survives.
    private static void clearHoveredTarget() {
        hoverTarget = -1;
    }

    // Frees the hint markers updateHintMarkers put on the targets (getAttr(5) holds the slot + 1).
    private static void clearHintMarkers() {
        for (int i = 0; i < targets[activeLevel].length; i++) {
            Actor target = targets[activeLevel][i];
            if (target.getAttr(5) > 0) {
                finishAnim((short) (target.getAttr(5) - 1));
                resumeAnim((short) (target.getAttr(5) - 1));
                target.setAttr(5, -1);
            }
        }
    }

    // A tiled room draws the tiles that scrolled into view and shows the buffer at the camera;
    // then the objects in view are drawn.
    private static void drawRoom() {
        if (tileSheets[activeLevel] != null && mapLayers[activeLevel] != null) {
            renderMap(true);
            drawBackground(viewX, viewY, viewWidth, viewHeight);
        }
        drawViewObjects();
    }

    // Per-frame step of the room, code-lock and overlay scenes: hover, hint markers, scripts.
    private static void updateScene() {
        updateSelection();
        updateHintMarkers();
        updateScripts();
    }

    // Room 1: scene record i (8 shorts) becomes the selected destination, and element 14 of HUD
    // layer 11 shows its field 2, the value the loading screen shows for a scene.
    private static void selectDestination(int scene) {
        returnRoom = scene;
        setWidgetValue(11, 14, sceneTable[scene * 8 + 2]);
    }

    // Clears bits of the option and progress flags that script conditions of type 3 test.
    private static void clearFlag(int flag) {
        savedFlags &= ~flag;
    }

    // Checks the room's triggers again on every resume, as the panning stage does.
    private static void recheckTriggers() {
        fireTriggers(triggerConditions, -1, -1);
    }

    // A close-up left during an interrogation returns it to its topic list (step 0), which its
    // resume rebuilds.
    private static void returnToTopics() {
        talkPhase = 0;
    }

    // Returns the room whose object list holds the given object, or -1
    private static int findRoomOfObject(int objectId) {
        for (int i = 0; i < caseObjectLists.length; i++) {
            for (int j = 0; j < caseObjectLists[i].length; j++) {
                // caseObjectLists stores ids offset by 4. The first room that lists the object wins.
                if (objectId == caseObjectLists[i][j] - 4) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static short getObjectName(int object) {
        short entry;
        // A definition word of -1 marks an empty object.
        if ((entry = caseObjects[object * 12 + 1]) != -1) {
            return itemTable[entry >> 8][1];
        }
        return -1;
    }

    private static boolean hasSlot(int definition, int slot) {
        // Definitions are pairs of shorts. A slot is present when the low byte of its first short
        // is 1, and its second short holds its text id.
        if ((itemTable[definition][slot * 2 + 0] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    // Fills panelItems with the objects in [from, to) that match the mask and kind
    private static void collectObjects(int mask, int kind, int from, int to) {
        int objectMask = mask;
        int objectKind = kind;
        panelItemCount = 0;
        // panelItems is reallocated on every call, sized to the object count, and from and to must
        // lie within that count.
        panelItems = new int[caseObjects.length / 12];
        if (panelItems.length >= to && panelItems.length >= from) {
            for (int index = from; index < to; index++) {
                int base = index * 12;
                int[] target;
                if (objectMask == 0) {
                    if (!choiceMode) {
                        // With mask 0, an object counts when flag 4 or 8 is set. While
                        // choiceMode is on, word 2 must also equal 1. With a nonzero mask, every
                        // mask bit must be set, and a kind of -1 accepts any definition field 9.
                        if ((0xff & caseObjects[base + 0] & 4) != 4 && (0xff & caseObjects[base + 0] & 8) != 8) {
                            continue;
                        }
                        target = panelItems;
                    } else {
                        if ((0xff & caseObjects[base + 0] & 4) != 4 && (0xff & caseObjects[base + 0] & 8) != 8 || caseObjects[base + 2] != 1) {
                            continue;
                        }
                        target = panelItems;
                    }
                } else {
                    if ((caseObjects[base + 0] & objectMask) != objectMask || objectKind != -1 && objectKind != itemTable[caseObjects[base + 1] >> 8][9]) {
                        continue;
                    }
                    target = panelItems;
                }
                target[panelItemCount++] = (byte) index;
            }
        }
    }

    // Counts the objects in [from, to) that match the mask and kind
    private static int countObjects(int mask, int kind, int from, int to) {
        int count = 0;
        int objectMask = mask;
        int objectKind = kind;
        // Also resets panelItemCount, so a count invalidates the last collected list.
        panelItemCount = 0;
        if (caseObjects.length / 12 >= to && caseObjects.length / 12 >= from) {
            for (int index = from; index < to; index++) {
                int base = index * 12;
                if (objectMask == 0) {
                    if (!choiceMode) {
                        if ((0xff & caseObjects[base + 0] & 4) != 4 && (0xff & caseObjects[base + 0] & 8) != 8) {
                            continue;
                        }
                        count++;
                        continue;
                    }
                    if ((0xff & caseObjects[base + 0] & 4) != 4 && (0xff & caseObjects[base + 0] & 8) != 8 || caseObjects[base + 2] != 1) {
                        continue;
                    }
                } else if ((caseObjects[base + 0] & objectMask) != objectMask || objectKind != -1 && objectKind != itemTable[caseObjects[base + 1] >> 8][9]) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    private static void collectObjectsInGroup(int group, int mask, int kind) {
        int groupMask;
        int groupKind;
        int from;
        int to;
        // Group 0 is object 2, group 1 is objects 67 to 69, and group 2 is objects 4 to 65. Any
        // other group leaves panelItems untouched.
        switch (group) {
            case 0:
                groupMask = mask;
                groupKind = kind;
                from = 2;
                to = 3;
                break;
            case 1:
                groupMask = mask;
                groupKind = kind;
                from = 67;
                to = 70;
                break;
            case 2:
                groupMask = mask;
                groupKind = kind;
                from = 4;
                to = 66;
                break;
            default:
                return;
        }
        collectObjects(groupMask, groupKind, from, to);
    }

    private static int countObjectsInGroup(int group, int mask, int kind) {
        switch (group) {
            case 0:
                return countObjects(mask, kind, 2, 3);
            case 1:
                return countObjects(mask, kind, 67, 70);
            case 2:
                return countObjects(mask, kind, 4, 66);
            default:
                return 0;
        }
    }

    private static void listItemSlots(int definition, int index) {
        changeWidgetFlags(sceneLayers[index], getPanelListWidget(selectedItem), 2, 65535);
        int last;
        // Only slots 7 and above are scanned, from last to first. Slots 0 to 6 hold other
        // definition fields.
        for (int slot = last = itemTable[definition].length / 2 - 1; slot >= 7; slot--) {
            if (hasSlot(definition, slot)) {
                addDefaultItem(itemTable[definition][slot * 2 + 1], 72, 0);
            }
        }
        // A negative last visible row (none fit) is shown as row 0.
        moveSelection(menuVisibleBottoms[activeMenuIndex] < 0 ? 0 : menuVisibleBottoms[activeMenuIndex], false);
    }

    private static int countSlots(int definition) {
        int count = 0;
        int last;
        for (int slot = last = itemTable[definition].length / 2 - 1; slot >= 7; slot--) {
            if (hasSlot(definition, slot)) {
                count++;
            }
        }
        return count;
    }

	private static void selectPanelItem(int selection, int index)
	{
		panelItemSprite = null;
		panelItemFrame = 0;
		selectedItem = -1;
		clearMenu(0);
		menuSelections[0] = 0;
		menuScrollTops[0] = 0;
		menuVisibleBottoms[0] = 0;

		activeMenuIndex = 0;
		clearMenu(2);
		menuSelections[2] = 0;
		menuScrollTops[2] = 0;
		menuVisibleBottoms[2] = 0;

		changeWidgetFlags(sceneLayers[index], getPanelListWidget(panelGroup), 2, 65535);

		if (panelItemCount > 0)
		{
			selectedItem = wrapIndex(selection, 0, panelItemCount - 1);
			loadWidgetBounds(sceneLayers[index], getPanelHeaderWidget(panelGroup));

			if (panelItemCount > 1)
			{
				// Vertical centring of a 15-high block: with sharedBounds[3] = 45 it starts 15 below the
				// top. This is done only when there is more than one item.
				placeMarkers(sharedBounds[0] + 9, sharedBounds[1] + (sharedBounds[3] - 15) / 2, sharedBounds[0] + sharedBounds[2] - 9, sharedBounds[1] + (sharedBounds[3] - 15) / 2, 2);
			}

			int k = panelItems[selectedItem];
			int m = k * 12;
			// The high byte of record word 1 indexes itemTable.
			int n = caseObjects[(m + 1)] >> 8;
			int panel = sceneLayers[index];

			switch (panelGroup)
			{
				case 0:
				{
					setWidgetValue(panel, 5, itemTable[n][1]);
					break;
				}
				case 1:
				{
					addDefaultItem(itemTable[n][3], 72, 0);
					addDefaultItem(itemTable[n][5], 72, 0);
					addDefaultItem(itemTable[n][7], 72, 0);
					// Item 67 maps to sprite 128, item 69 to sprite 130.
					panelItemSprite = createSprite(128 + (k - 67), 0, false, false);
					panelItemFrame = 4;
					setWidgetValue(panel, 8, itemTable[n][1]);
					break;
				}
				case 2:
				{
					selectedCaseObject = panelItems[selectedItem];
					short s = itemTable[n][11];

					if (s != -1)
					{
						panelItemSprite = createSprite(131, 0, false, false);
						panelItemFrame = s;
					}
					setWidgetValue(panel, 8, itemTable[n][1]);
					setWidgetValue(panel, 3, selectedItem + 1);
					setWidgetValue(panel, 5, panelItemCount);
					break;
				}
				default:
					break;
			}

			listItemSlots(n, index);

			if (panelAction != -1)
			{
				switch (panelAction)
				{
					case 0:
						setTargetIcon(6);
						setWidgetValue(10, 7, 5394);
						activeSlot2 = -1;
						break;
					case 1:
						// State 6 only when at least one cell matches, otherwise 5.
						setTargetIcon(countMatchingCells(itemTable[caseObjects[(panelItems[selectedItem] * 12 + 1)] >> 8][13]) > 0 ? 6 : 5);
						setWidgetValue(10, 7, 5393);
						activeSlot2 = -1;
						break;
					case 2:
						setTargetIcon(6);
						setWidgetValue(10, 7, 5396);
						activeSlot2 = -1;
						break;
					case 3:
						setTargetIcon(6);
						setWidgetValue(10, 7, 5395);
						activeSlot2 = -1;
						break;
					default:
						break;
				}

			}
			dirtyFlags[sceneLayers[index]] |= 1;
			dirtyMask |= 15;
		}
	}

	private static int getPanelHeaderWidget(int group)
	{
		return 2;
	}

	private static int getPanelListWidget(int group)
	{
		// Group 0 uses list widget 6, every other group 9.
		return group == 0 ? 6 : 9;
	}

	private static void layoutPanel(int group, int index)
	{
		int panel = sceneLayers[index];
		switch (group)
		{
			case 1:
				hideWidget(panel, 3);
				hideWidget(panel, 4);
				hideWidget(panel, 5);
				setWidgetValue(panel, 11, 2712);
				setWidgetBounds(panel, 11, 6, 160, 68, 80);
				setWidgetBounds(panel, 9, 79, 165, 147, 66);
				break;
			case 2:
				showWidget(panel, 3);
				showWidget(panel, 4);
				showWidget(panel, 5);
				setWidgetBounds(panel, 11, 6, 164, 43, 43);
				setWidgetBounds(panel, 9, 54, 165, 172, 66);
				break;
			case 0:
			default:
				break;
		}
	}

	private static void drawItemPicture(int index)
	{
		if ((panelItemSprite != null) && (selectedItem != -1))
		{
			loadWidgetBounds(sceneLayers[index], 11);
			int x = sharedBounds[0] + 0;
			int y = sharedBounds[1] + 0;
			int width = sharedBounds[2] - 0;
			int height = sharedBounds[3] - 0;

			targetGraphics.setClip(0 + x, 0 + y, width, height);
			if (panelGroup != 1)
			{
				measureSpriteFrame(panelItemSprite, -1, panelItemFrame);
				// centre the sprite inside the original bounds
				x += (width - sharedBounds[2]) / 2;
				y += (height - sharedBounds[3]) / 2;
			}
			panelItemSprite.paint(targetGraphics, panelItemFrame, x, y, 0, 0, 0);
		}
	}

	private static void handleItemPanelState(int index, int phase)
	{
		if (phase == 2) {
			if (panelGroup != 3) {
				if (isKeyPressed(8256)) {
					selectPanelItem(selectedItem + 1, index);
				} else if (isKeyPressed(2064)) {
					selectPanelItem(selectedItem - 1, index);
				} else if (isKeyPressed(4352)) {
					moveSelection(menuSelections[activeMenuIndex] + 1, false);
					dirtyMask |= 15;
				} else if (isKeyPressed(1028)) {
					moveSelection(menuSelections[activeMenuIndex] - 1, false);
					dirtyMask |= 15;
				} else if ((isKeyPressed(81920) && menuItemCounts[2] > 0) || panelItemCount <= 0) {
					popScene();
				} else if ((isKeyPressed(65536)) && menuItemCounts[2] == 0) {
					popScene();
				} else if (!choiceMode) {
					if (panelAction != -1) {
						// A confirmation only sets useConfirmed; the pop and submenu happen on
						// the next key event handled here.
						if (useConfirmed) {
							useConfirmed = false;
							popScene();
							switch (panelAction) {
								case 1:
								case 2:
									openPage(2, 7);
									break;
								case 3:
									openPage(2, 8);
									break;
								default:
									break;
							}
						}
						if (isKeyPressed(393248)) {
							int m = panelItems[selectedItem] * 12;
							// Same test as the panel state chosen in selectPanelItem, so an
							// action with no matching cells shows a message instead of running.
							if (panelAction == 1 && countMatchingCells(itemTable[caseObjects[m + 1] >> 8][13]) <= 0) {
								pushDialog(2410, 0, 3, 0);
							} else {
								short s = itemTable[caseObjects[m + 1] >> 8][3];
								if (s != -1) {
									runScript(s);
								}
								useConfirmed = true;
							}
						}
					}
				} else if (isKeyPressed(262176)) {
					presentedItem = panelItems[selectedItem];
					popScene();
				}
			} else if (isKeyPressed(8256) && !blocked)
			{
				int i = menuSelections[activeMenuIndex];
				int k;
				// skip items of type 16 while moving forward
				do
				{
					k = menuSelections[activeMenuIndex];
					moveSelection(menuSelections[activeMenuIndex] + 1, true);
				} while ((menuSelections[activeMenuIndex] < menuItemCounts[activeMenuIndex]) && (k != menuSelections[activeMenuIndex]) && (menuItemTypes[activeMenuIndex][menuSelections[activeMenuIndex]] == 16));
				// If the walk ran off the end or stalled, the cursor goes back to where it
				// started, so a menu with only type-16 items ahead does not move; only a real move
				// marks the panel dirty.
				if ((menuSelections[activeMenuIndex] >= menuItemCounts[activeMenuIndex]) || (k == menuSelections[activeMenuIndex])) {menuSelections[activeMenuIndex] = i;} else {dirtyMask |= 15;}
			}
			else if (isKeyPressed(2064) && !blocked)
			{
				int i = menuSelections[activeMenuIndex];
				int k;
				// skip items of type 16 while moving back
				do
				{
					k = menuSelections[activeMenuIndex];
					moveSelection(menuSelections[activeMenuIndex] - 1, true);
				} while ((menuSelections[activeMenuIndex] >= 0) && (k != menuSelections[activeMenuIndex]) && (menuItemTypes[activeMenuIndex][menuSelections[activeMenuIndex]] == 16));
				// Same restore rule as the forward walk: running past 0 or not moving keeps the
				// original item.
				if ((menuSelections[activeMenuIndex] < 0) || (k == menuSelections[activeMenuIndex])) {menuSelections[activeMenuIndex] = i;} else {dirtyMask |= 15;}
			}
			else if (isKeyPressed(393248) && !blocked)
			{
				int row;
				if ((row = findActionIndex(14)) != -1) {
					// & binds tighter than |, so this is 0xe0000 | (row*4): the high half selects
					// table 14 and the low half is the row's offset. For row 1, key is 0xe0004 and
					// the action reads menuEntries[14][6] and [14][7].
					int key = 0xe0000 | row * 4 & 0xffff;
					handleAction(menuEntries[(key & ~0xffff) >> 16][(key & 0xffff) + 2], menuEntries[(key & ~0xffff) >> 16][(key & 0xffff) + 3]);
				}
			}
			else if (isKeyPressed(81920))
			{
				popScene();
			}
			handleBarButtons();
			updateScripts();
		} else if (phase == 0) {
			resetKeys();
			// The scene header is three 4-byte ints and one byte, 13 bytes read in this order; the
			// reads must match the stored layout.
			sceneDataPos = sceneDataOffsets[sceneIndex];
			panelGroup = readIntBE(sceneData, sceneDataPos);
			sceneDataPos += 4;
			panelMask = readIntBE(sceneData, sceneDataPos);
			sceneDataPos += 4;
			panelAction = readIntBE(sceneData, sceneDataPos);
			sceneDataPos += 4;
			byte flag = (byte) readUnsignedByte(sceneData, sceneDataPos);
			sceneDataPos += 1;

			blocked = false;
			if (panelGroup != 3) {
				setStateLayer(panelGroup == 0 ? 0 : 1);
				layoutPanel(panelGroup, index);
			} else {
				groupsMenuOpen = true;
				if (canSchedule()) {
					startScriptWait(8, 0);
				}
				setStateLayer(2);
				int n = countObjectsInGroup(0, 0, -1);
				if (n > 0) {
					collectObjectsInGroup(0, 0, -1);
					int k = caseObjects[(panelItems[0] * 12 + 1)] >> 8;
					int slotCount = countSlots(k);
					if (slotCount > 0) {
						menuEntries[14][0] = 4;
					} else {
						menuEntries[14][0] = 16;
					}
				}else {
					menuEntries[14][0] = 16;
				}
				if (countObjectsInGroup(1, 0, -1) > 0) {
					menuEntries[14][4] = 4;
				} else {
					menuEntries[14][4] = 16;
				}
				if (countObjectsInGroup(2, 0, -1) > 0) {
					menuEntries[14][8] = 4;
				} else {
					menuEntries[14][8] = 16;
				}

				// With all three rows marked 16, the move and confirm branches above are skipped
				// and only the 81920 check can act.
				blocked = (menuEntries[14][0] == 16) && (menuEntries[14][4] == 16) && (menuEntries[14][8] == 16);
			}
			selectedItem = 0;
			useConfirmed = false;
			if ((flag == 0 || panelAction == -1) && panelGroup != 3) {
				layerSoftkeys[sceneLayers[index]][1] = 0;
			}
		} else if (phase == 1) {
			// panelGroup is checked here before it is forced to 3 further down.
			if (panelGroup == 3) {
				groupsMenuOpen = false;
				if (scriptsWaiting) {
					queueEvent(17);
				}
				clearMenu(2);
				menuSelections[2] = 0;
				menuScrollTops[2] = 0;
				menuVisibleBottoms[2] = 0;
			}
			panelItemCount = 0;
			panelItems = null;
			panelItemSprite = null;
			hasSave = true;
			if (panelGroup != 3) {
				dirtyMask |= 15;
				panelGroup = 3;
			}
			layerSoftkeys[sceneLayers[index]][1] = 5;
		} else if (phase == 5) {
			hasSave = false;
			if (panelGroup != 3) {
				hasSave = true;
				hideLeftButton();
				hideRightButton();
				dirtyMask |= 15;

				collectObjectsInGroup(panelGroup, panelMask, panelAction);

				loadWidgetBounds(sceneLayers[index], 2);
				if (panelItemCount > 1) {
					placeMarkers(sharedBounds[0] + 9, sharedBounds[1] + (sharedBounds[3] - 15) / 2, sharedBounds[0] + sharedBounds[2] - 9, sharedBounds[1] + (sharedBounds[3] - 15) / 2, 2);
				}
				if (!appPaused) {
					selectPanelItem(selectedItem, index);
				}
			} else {
				hasSave = true;
				hideLeftButton();
				hideRightButton();
				setWidgetValue(10, 7, 5898);
				activeSlot2 = -1;
				activeMenuIndex = 2;
				buildMenu(14, 2565, 2);
			}
			showCursor();
			if ((talkActive) && (!groupsMenuOpen)) {
				hasSave = true;
				setWidgetValue(10, 7, 5894);
				activeSlot2 = -1;
			}
		} else if ((phase == 3) &&
				((dirtyMask & 0xF) == 0xF)) {
			resetLayout(index);

			if ((panelGroup == 3) || (panelAction != -1) || (panelMask == 32))
			{
				paintStateBelow(index, 15);
			}
			activeMenuIndex = ((byte)(panelGroup == 3 ? 2 : 0));
			drawSoftkeyHint();
			if (hasSave) {
				paintLayer(10, 0, 0);
				drawAnimatedBoxes();
			}
			paintLayer(sceneLayers[index], 0, 0);
			if (panelGroup != 3) {
				drawItemPicture(index);
			}
		}
	}

	private static void handleSplashState(int phase)
	{
		if (phase == 2) {
			if (splashTimer < 0) {
				splashTimer = 0;
			}
			splashTimer += frameDelta;
			if (splashStage == 0) {
				// Any value other than 0 or 1 is pinned to -100, so after two ticks commandCount becomes
				// -99 and stays negative. commandCount < 0 then means the warm-up ticks are done.
				if ((commandCount != 1) && (commandCount != 0)) {
					commandCount = -100;
				}
				commandCount += 1;
				if (!splashAnimDone) {
					splashAnimDone = takeEvent(4);
				}
				// Three conditions: at least 3000 of accumulated delta, the splash animation's end event (4), and the
				// warm-up ticks finished.
				if ((splashTimer >= 3000) && (splashAnimDone) && (commandCount < 0)) {

					// The old splash is hidden and its reference dropped before System.gc(), so
					// both images are not held at once.
					finishSpriteAnims(splashSprite, 0);
					splashSprite = null;
					System.gc();
					splashSprite = createSprite(48, 0, true, false);
					measureSpriteFrame(splashSprite, 0, 0);
					// Centres on the 240x320 screen: a 100-wide sprite gets x = 70.
					allocAnim(splashSprite, 0, 120 - (sharedBounds[2] >> 1), 160 - (sharedBounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);

					commandCount = 0;
					splashTimer = 0;
					splashStage = 1;
					splashAnimDone = false;
					return;
				}
			}
			else if (splashStage == 1)
			{
				// One loading step per tick in this order; after step 2 the default pins commandCount
				// negative, which allows the page switch.
				switch (commandCount)
				{
					case 0:
						initFontSprites();
						break;
					case 1:
						initTextBankCache();
						break;
					case 2:
						loadTextBanks(2, 21);
						break;
					default:
						commandCount = -100;
				}

				commandCount += 1;
				if (!splashAnimDone) {
					splashAnimDone = takeEvent(4);
				}
				if ((splashTimer >= 3000) && (splashAnimDone) && (commandCount < 0))
				{
					finishSpriteAnims(splashSprite, 0);
					splashSprite = null;
					System.gc();

					commandCount = 0;
					splashTimer = 0;
					splashStage = 2;
					splashAnimDone = false;
					return;
				}
			}
			else if (splashStage == 2) {
				if (splashTimer >= 3000) {
					slotSprite[0] = null;
					slotSprite[1] = null;
					System.gc();
					queueIntroCommands();
					replaceScene(6);
					return;
				}
			}
		} else if (phase == 3) {
			int color = 0;
			if (splashStage == 1) {
				color = -2;
			} else if (splashStage == 2) {
				color = 0;
			}

			// setColor uses the low 24 bits, so -2 gives RGB 0xFFFFFE.
			screenGraphics.setColor(color);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.fillRect(0, 0, 240, 320);
			if (splashStage == 2) {
				drawTextById(5398, 0, 0, 240, 320, 2624);
			}
		} else if (phase == 0) {
			usedSlotCount = 0;
			short m = 0;
			// Resets the draw order to the identity 0..63 and empties every slot.
			while (m < 64) {
				slotOrder[m] = m;
				slotSprite[m] = null;
				m++;
			}

			loadChunk(8);

			splashSprite = createSprite(47, 0, true, false);
			measureSpriteFrame(splashSprite, 0, 0);
			allocAnim(splashSprite, 0, 120 - (sharedBounds[2] >> 1), 160 - (sharedBounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);
			commandCount = 0;
			splashTimer = 0;
			splashStage = 0;
			splashAnimDone = false;
		} else {
			if (phase == 1) {
				unloadChunk(8);
				fonts[1] = null;
				System.gc();
				return;
			}
			if ((phase == 5) &&
					(splashSprite != null)) {
				setAnimVisible(findAnim(splashSprite, 0), true);
			}
		}
	}

	private static void setProgressFlag(int unit, int bit, int value)
	{
		int eventId = -1;
		boolean unchanged = false;
		// bit of the item's flag words starting at offset 2
		if (value == 1) {
			// The item record is 12 shorts; bit b sits in word 2 + b/16 with mask 1 << (b%16). For
			// item 3 and bit 20 that is caseObjects[39], mask 0x10. Bits 0-79 stay within words 2-6.
			unchanged = (caseObjects[(unit * 12 + 2 + bit / 16)] & 1 << bit % 16) != 0;
			caseObjects[(unit * 12 + 2 + bit / 16)] |= (short)(1 << bit % 16);
			if (unchanged) {
				eventId = packCondition(5, value, unit << 8 | bit);
			}
		} else {
			unchanged = (caseObjects[(unit * 12 + 2 + bit / 16)] & 1 << bit % 16) == 0;
			// XOR with 0xFFFFFFFF inverts the mask, so only bit b is cleared; the cast keeps the
			// low 16 bits.
			caseObjects[(unit * 12 + 2 + bit / 16)] = (short)(caseObjects[(unit * 12 + 2 + bit / 16)] & (1 << bit % 16 ^ 0xFFFFFFFF));
			if (unchanged) {
				eventId = packCondition(5, value, unit << 8 | bit);
			}
		}
		fireTriggers(triggerConditions, eventId, -1);
		if ((talkPhase == 0) || (talkPhase == 4)) {
			rebuildList();
		}
		if (!hasActiveScript()) {
			saveSection(8);
		}
	}

	private static void setFlagBit(int unit, int bit, int value)
	{
		// bit of the item's flag words starting at offset 7
		if (value == 1) {
			// Second flag block, words 7-11 of the same 12-short record; bits 0-79 fit without
			// reaching the next record.
			caseObjects[(unit * 12 + 7 + bit / 16)] |= (short)(1 << bit % 16);
		} else {
			caseObjects[(unit * 12 + 7 + bit / 16)] = (short)(caseObjects[(unit * 12 + 7 + bit / 16)] & (1 << bit % 16 ^ 0xFFFFFFFF));
		}
		fireTriggers(triggerConditions, -1, -1);

		if ((talkPhase == 0) || (talkPhase == 4)) {
			rebuildList();
		}
		if (!hasActiveScript()) {
			saveSection(8);
		}
	}

	/**
	 * Equals talkScene + 52; talkScene 15 gives item record 67.
	 */
	private static int getSpeakerObject() { return talkScene - 15 + 67; }

	private static int getSpeakerPortrait() { return talkScene - 15 + 4; }

	private static boolean hasLink(int answer, int entry) {
		short linkId;
		// A first link of -1 means an empty chain, which counts as a match.
		if ((linkId = topics[activeLevel][entry].getParam(1)) == -1) {
			return true;
		}
		while (linkId != -1) {
			if (answer == Actor.find(linkId).getParam(0)) {
				return true;
			}
			linkId = Actor.find(linkId).getParam(1);
		}

		return false;
	}

	private static void rebuildList()
	{
		clearMenu(3);
		menuSelections[3] = 0;
		menuScrollTops[3] = 0;
		menuVisibleBottoms[3] = 0;
		int i = 0;

		if (talkPhase == 1)
		{
			// follow the chain of linked actors
			short linkId;
			// Linked mode fills answerList by following getParam(5) until -1, then returns so
			// the flag scan below does not run.
			Actor linkedActor = Actor.find(linkId = topics[activeLevel][topicList[topicListIndex]].getParam(2));
			addDefaultItem(linkedActor.getParam(2), 2568, 3);

			answerList[(i++)] = linkId;
			for (;;)
			{
				if (linkedActor.getParam(5) == -1) {
					return;
				}
				linkedActor = Actor.find(linkId = linkedActor.getParam(5));
				addDefaultItem(linkedActor.getParam(2), 2568, 3);

				answerList[(i++)] = linkId;
			}
		}

		// Walking from the highest index down leaves topicList in descending actor order. Only
		// actors whose offset-2 flag bit is set and whose getParam(2) is non-zero are listed.
		for (int j = topics[activeLevel].length - 1; j >= 0; j--) {
			if ((caseObjects[(getSpeakerObject() * 12 + 2 + j / 16)] & 1 << j % 16) != 0) {
				int k = topics[activeLevel][j].getParam(2);
				if (k != 0) {
					// The offset-7 flag bit picks between the two text styles.
					int n = (caseObjects[(getSpeakerObject() * 12 + 7 + j / 16)] & 1 << j % 16) != 0 ? 2576 : 2568;

					addDefaultItem(topics[activeLevel][j].getParam(0), n, 3);

					topicList[(i++)] = ((short)j);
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
		talkPhase = 0;
		dirtyFlags[3] |= 1;
	}

	private static void hideTalkControls()
	{
		talkPhase = 4;
		hideWidget(3, 0);
		setAnimVisible(leftButtonId, false);
		setAnimVisible(rightButtonId, false);
		dirtyFlags[3] |= 1;
	}

   // Scene handler: event 0 enters, 1 leaves, 2 updates, 3 paints, 4 and 5 refresh the scene.
   private static void handleTalkScene(int slot, int event) {
      if (event == 2) {
         updateCursor();
         // pendingSoftkeys is set on enter and cleared after one placement, so the soft keys are set at
         // most once per visit, and only once entryCellMatched is true.
         if (pendingSoftkeys && entryCellMatched) {
            setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
            pendingSoftkeys = false;
         }
         // The phase machine advances only when no pulse or shake is running and nothing is busy.
         // Actors and effects below still update every tick.
         if (pulseTick < 0 && shakeTick < 0 && !busy) {
            // previousTalkPhase still holds the previous phase here. The timestamp is taken only on a
            // switch into phase 0 or 1, not on every update spent in them.
            if (talkPhase != previousTalkPhase && (talkPhase == 0 || talkPhase == 1)) {
               lastSwitchMillis = System.currentTimeMillis();
            }
            previousTalkPhase = talkPhase;
            switch (talkPhase) {
               case 0:
                  showWidget(3, 0);
                  showWidget(sceneLayers[sceneIndex], 1);
                  if (isTimeElapsed()) {
                     int target;
                     if (isKeyPressed(4352)) {
                        target = menuSelections[activeMenuIndex] + 1;
                        moveSelection(target, true);
                     } else if (isKeyPressed(1028)) {
                        target = menuSelections[activeMenuIndex] - 1;
                        moveSelection(target, true);
                     }
                     if (isKeyPressed(393248)) {
                        hideWidget(3, 0);
                        hideWidget(3, 1);
                        setAnimVisible(talkMarkerFirstId, false);
                        setAnimVisible(talkMarkerSecondId, false);
                        topicListIndex = menuSelections[activeMenuIndex];
                        talkPhase = 1;
                        rebuildList();
                        fireTriggers(triggerConditions, -1, -1);
                     }
                  }
                  break;
               case 1:
                  {
                     short entryId;
                     Actor entry;
                     // If the entry's value 5 is -1, the choice list is skipped. Phase 2 then runs
                     // with answerIndex 0, so it reads answerList[0].
                     if ((entry = Actor.find(entryId = topics[activeLevel][topicList[topicListIndex]].getParam(2))).getParam(5) == -1) {
                        hideWidget(3, 0);
                        setAnimVisible(talkMarkerFirstId, false);
                        setAnimVisible(talkMarkerSecondId, false);
                        answerIndex = 0;
                        short messageId;
                        if ((messageId = entry.getParam(0)) > 0) {
                           runScript(messageId);
                        }
                        talkPhase = 2;
                        fireTriggers(triggerConditions, -1, -1);
                        break;
                     }
                     showWidget(3, 0);
                     showWidget(sceneLayers[sceneIndex], 1);
                     setWidgetValue(11, 4, topics[activeLevel][topicList[topicListIndex]].getParam(0));
                     setWidgetType(11, 4, 0);
                     if (shownLabelId != topics[activeLevel][topicList[topicListIndex]].getParam(0)) {
                        shownLabelId = topics[activeLevel][topicList[topicListIndex]].getParam(0);
                     }
                     if (isTimeElapsed()) {
                        int target;
                        if (isKeyPressed(4352)) {
                           target = menuSelections[activeMenuIndex] + 1;
                           moveSelection(target, true);
                        } else if (isKeyPressed(1028)) {
                           target = menuSelections[activeMenuIndex] - 1;
                           moveSelection(target, true);
                        }
                        if (isKeyPressed(393248)) {
                           hideWidget(3, 0);
                           setAnimVisible(talkMarkerFirstId, false);
                           setAnimVisible(talkMarkerSecondId, false);
                           setWidgetValue(11, 4, -1);
                           setWidgetType(11, 4, 0);
                           if (shownLabelId != -1) {
                              shownLabelId = -1;
                           }
                           // answerIndex holds the chosen column, and phase 2 resolves it through
                           // answerList[answerIndex].
                           answerIndex = menuSelections[activeMenuIndex];
                           short messageId;
                           if ((messageId = Actor.find(answerList[answerIndex]).getParam(0)) > 0) {
                              runScript(messageId);
                           }
                           talkPhase = 2;
                           fireTriggers(triggerConditions, -1, -1);
                        }
                     }
                     break;
                  }
               case 2:
                  {
                     Actor choice = Actor.find(answerList[answerIndex]);
                     // only while the speaker's flag bit for this entry is still clear
                     if (Actor.find(topics[activeLevel][topicList[topicListIndex]].getParam(2)).getParam(5) != -1
                           && (caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0) {
                        recordAnswerChoice(choice.getParam(3) == 1);
                     }
                     int nextPhase;
                     // Value 3 equal to 1 marks the right choice and leads to the answer phase.
                     // Any other value shows a reply and returns to phase 0.
                     if (choice.getParam(3) == 1) {
                        short messageId;
                        if ((messageId = choice.getParam(1)) > 0) {
                           runScript(messageId);
                        }
                        nextPhase = 3;
                     } else {
                        // textId stays 0 for any speaker other than 67, 68 or 69. The offset
                        // frameCounter % 5 is 0 to 4 only while frameCounter is non-negative.
                        int textId = 0;
                        int baseText;
                        // one of five reply lines per speaker
                        switch (getSpeakerObject()) {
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
                        openSpeechBox(textId, 16, getSpeakerPortrait(), choice.getParam(4));
                        nextPhase = 0;
                     }
                     talkPhase = nextPhase;
                     fireTriggers(triggerConditions, -1, -1);
                     break;
                  }
               case 3:
                  {
                     // A presentedItem of -1 means no item is presented. The result is recorded only
                     // when an item is presented and the entry's flag bit is still clear.
                     boolean answered = hasLink(presentedItem, topicList[topicListIndex]);
                     if (presentedItem != -1 && (caseObjects[getSpeakerObject() * 12 + 7 + topicList[topicListIndex] / 16] & 1 << topicList[topicListIndex] % 16) == 0) {
                        recordFindPresented(answered);
                     }
                     if (answered) {
                        setFlagBit(getSpeakerObject(), topicList[topicListIndex], 1);
                        short messageId;
                        // Zero counts as a valid message id here, while the other message ids are
                        // shown only when above zero.
                        if ((messageId = topics[activeLevel][topicList[topicListIndex]].getParam(4)) >= 0) {
                           runScript(messageId);
                        }
                        talkPhase = 0;
                        rebuildList();
                     } else {
                        int textId = 0;
                        int baseText;
                        switch (getSpeakerObject()) {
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
                        openSpeechBox(textId, 16, getSpeakerPortrait(), 0);
                        talkPhase = 2;
                     }
                     // presentedItem is cleared whichever branch ran, so each answer is judged once.
                     presentedItem = -1;
                     fireTriggers(triggerConditions, -1, -1);
                     break;
                  }
               case 4:
                  hideWidget(3, 0);
                  setAnimVisible(talkMarkerFirstId, false);
                  setAnimVisible(talkMarkerSecondId, false);
                  break;
               default:
                  break;
            }
         }
         updateScripts();
         updateEffects();
         runSoftkeyAction();
         return;
      }
      if (event == 3) {
         // Paint picks the column set the next update reads. Slot 3 holds the choice cursor in
         // phases 0 and 1, and slot 0 is used otherwise. Update therefore relies on a paint having
         // run after each phase change.
         activeMenuIndex = talkPhase != 0 && talkPhase != 1 ? (byte) 0 : (byte) 3;
         drawScrollBuffer();
         short frame = 0;
         if (talkPhase == 1) {
            frame = Actor.find(answerList[menuSelections[activeMenuIndex]]).getParam(4);
         }
         if ((talkPhase == 0 || talkPhase == 1) && sceneLayers[sceneIndex] == 3) {
            // The portrait is bottom-aligned on y 240. Its frame comes from the highlighted item
            // in phase 1 and is 0 in phase 0.
            talkPortrait.paint(targetGraphics, talkPhase == 1 ? frame : 0, 240 - portraitWidth(getSpeakerPortrait()), portraitY(getSpeakerPortrait()), 0, 0, 0);
         }
         dirtyFlags[3] |= 1;
         paintLayer(sceneLayers[slot], 0, 0);
         drawTopBar();
         // With bottomHudEnabled, the bottom HUD layer and effect boxes are drawn last and painting stops there.
         if (bottomHudEnabled) {
            paintLayer(10, 0, 0);
            drawAnimatedBoxes();
            return;
         }
      } else {
         if (event == 0) {
            setStateLayer(3);
            clearMenu(3);
            menuSelections[3] = 0;
            menuScrollTops[3] = 0;
            menuVisibleBottoms[3] = 0;
            setAnimVisible(talkMarkerFirstId, false);
            setAnimVisible(talkMarkerSecondId, false);
            hideWidget(sceneLayers[sceneIndex], 1);
            sceneDataPos = sceneDataOffsets[sceneIndex];
            // The scene's data starts with a 4-byte int, which becomes talkScene and roomIndex. sceneDataPos is
            // left just past it.
            talkScene = readIntBE(sceneData, sceneDataPos);
            sceneDataPos += 4;
            roomIndex = talkScene;
            // sceneTable has 8 shorts per scene. Field 5 >> 8 keeps its high byte with sign, so
            // 0x1234 gives 0x12.
            int base = roomIndex * 8;
            queueCommand(41, sceneTable[base + 5] >> 8);
            queueCommand(41, 44);
            queueTransitionCommands(roomIndex, true);
            pushScene(6);
            dialogTextId = 5380;
            pendingSoftkeys = true;
            talkPhase = 0;
            presentedItem = -1;
            topicListIndex = -1;
            // The portrait sprite is loaded once per visit. Leaving sets it back to null.
            if (talkPortrait == null) {
               short spriteId;
               talkPortrait = createSprite(spriteId = loadingTips[getSpeakerPortrait()][2], 0, true, false);
            }
            animPhase2 &= ~1;
            pendingRecenter = true;
            talkActive = true;
            return;
         }
         if (event == 1) {
            unloadTextBank(44);
            int step = 0;
            talkScene = -1;
            presentedItem = -1;
            topicListIndex = -1;
            talkPortrait = null;
            // The hint markers and hovered target are cleared only when loadedRoom matches, as on leaving a room.
            if (loadedRoom == roomIndex) {
               clearHintMarkers();
               clearHoveredTarget();
            }
            if (levelSettings[activeLevel].getParam(12) != -1) {
               SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
            }
            topHudEnabled = true;
            bottomHudEnabled = true;
            pulseTick = -1;
            takeEvent(13);
            shakeTick = -1;
            takeEvent(12);
            if (anyFlag) {
               anyFlag = false;
               for (int i = 0; i < blinkFlags.length; i++) {
                  blinkFlags[i] = false;
               }
            }
            pendingRecenter = true;
            talkActive = false;
            endLetterbox(1);
            pendingSoftkeys = false;
            return;
         }
         if (event == 5) {
            // scrollMaxX is set to -1 first so that, if buildTileLayer leaves it unset, it falls
            // back to worldWidth.
            scrollMinX = 0;
            scrollMaxX = -1;
            setView(0, 43, 240, 216);
            if (tileSheets[activeLevel] != null && mapLayers[activeLevel] != null) {
               // Here worldWidth is the column count times the tile width, so 30 columns of 16 give
               // 480.
               worldWidth = columnCounts[activeLevel] * tileWidths[activeLevel];
               worldHeight = levelHeights[activeLevel] * tileHeights[activeLevel];
               buildTileLayer();
            } else {
               worldWidth = viewWidth;
               worldHeight = viewHeight;
            }
            if (scrollMaxX == -1) {
               scrollMinX = 0;
               scrollMaxX = worldWidth;
            }
            topHudEnabled = true;
            bottomHudEnabled = true;
            setAnimVisible(talkMarkerFirstId, false);
            setAnimVisible(talkMarkerSecondId, false);
            hideWidget(sceneLayers[sceneIndex], 1);
            // pendingRecenter is set on enter and on leave, so the camera is recentred only on the
            // first refresh after either.
            if (pendingRecenter) {
               pendingRecenter = false;
               moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
               centerCamera();
            }
            showTargetInfo(levelSettings[activeLevel].getParam(7), 4);
            hideWidget(11, 13);
            hideWidget(11, 14);
            updateItemCounter(roomIndex);
            updateCaseCounter();
            setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
            setupActionPanel(5380, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
            setHint(0, 0);
            if (talkPhase == 0 || talkPhase == 4) {
               rebuildList();
            }
            hoverTarget = -1;
            // The previous filter is saved before filter 4 with parameter 0 is forced.
            lastFilterType = filterType;
            filterType = 4;
            lastFilterValue = filterValue;
            filterValue = 0;
            // restartMusic is cleared after starting the track, so later refreshes do not restart
            // it.
            if (restartMusic && levelSettings[activeLevel].getParam(12) != -1) {
               SoundPlayer.stopAll();
               SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
               restartMusic = false;
               return;
            }
         } else if (event == 4) {
            setAnimVisible(talkMarkerFirstId, false);
            setAnimVisible(talkMarkerSecondId, false);
            hideWidget(sceneLayers[sceneIndex], 1);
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

   private static void queueTableCommands() {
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
      queueTableCommands();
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

   // Gives a slot a single block entry id; entry 16 of the row holds the id count.
   private static void setSheetMap(int slot, int spriteId, int frame) {
      // Each blockEntryIds row has 17 ints: entry ids in 0 to 15 and the id count in 16.
      blockSheetIds[slot] = spriteId;
      blockEntryIds[slot][0] = frame;
      for (int i = 1; i < 16; i++) {
         blockEntryIds[slot][i] = -1;
      }
      blockEntryIds[slot][16] = 1;
   }

   // Gives a slot count consecutive entry ids starting at firstFrame.
   private static void setSheetMapRange(int slot, int spriteId, int firstFrame, int count) {
      blockSheetIds[slot] = spriteId;
      for (int i = 0; i < 16; i++) {
         // Ids past 16 are dropped, but the count is stored as given. For example, (76, 8)
         // fills ids 76 to 83 with count 8.
         blockEntryIds[slot][i] = i < count ? firstFrame + i : -1;
      }
      blockEntryIds[slot][16] = count;
   }

   private static int findSheetWithMap(int frame) {
      // Only 8 slots are searched. Passing -1 finds the first slot with an unused entry.
      for (int slot = 0; slot < 8; slot++) {
         for (int i = 0; i < 16; i++) {
            if (blockEntryIds[slot][i] == frame) {
               return slot;
            }
         }
      }
      return -1;
   }

   private static int getSheetMapCount(int slot) {
      return blockEntryIds[slot][16];
   }

   private static void queueMinigameGroupCommands() {
      queueCommand(9, 393314);
      queueCommand(9, 327775);
      // The tables are created once, on first use, with 8 slots of 17.
      if (blockEntryIds == null) {
         blockEntryIds = new int[8][17];
         blockSheetIds = new int[8];
      }
      setSheetMapRange(0, 71, 76, 8);
      setSheetMapRange(1, 72, 84, 3);
      setSheetMapRange(2, 73, 87, 3);
      setSheetMapRange(3, 74, 90, 4);
      setSheetMapRange(4, 75, 94, 1);
      setSheetMap(5, 175, 187);
      setSheetMap(6, 169, 180);
      queueCommand(21, 0);
      queueCommand(21, 1);
      queueCommand(21, 2);
      queueCommand(21, 3);
      queueCommand(21, 4);
      queueCommand(21, 5);
      // Each group is selected with 32 and filled by commands 24 to 31 with one value, then closed
      // with 20.
      queueCommand(32, 2);
      short first = sceneTable[67];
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
      short second = sceneTable[59];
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

   private static void queueTalkGroupCommands() {
      if (blockEntryIds == null) {
         blockEntryIds = new int[8][17];
         blockSheetIds = new int[8];
      }
      setSheetMap(0, 175, 187);
      setSheetMap(1, 171, 183);
      queueCommand(21, 0);
      queueCommand(21, 1);
      // Groups are queued from 3 down to 1. Group i + 1 takes field 3 of scene row 15 + i, so i =
      // 2 reads sceneTable[139].
      for (int i = 2; i >= 0; i--) {
         queueCommand(32, i + 1);
         short value = sceneTable[(15 + i) * 8 + 3];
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
      short first = sceneTable[base + 3];
      short second = sceneTable[base + 4];
      if (returnRoom > -1) {
         queueCommand(39, -1);
      }
      queueCommand(50, -1);
      queueCommand(2, 20);
      if (sceneId == 5) {
         queueMinigameGroupCommands();
      }
      if (sceneId == 6) {
         queueTalkGroupCommands();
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
      queueCommand(42, sceneTable[base + 5] >> 8);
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
      short value = sceneTable[base + 4];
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
      queueCommand(42, sceneTable[base + 5] >> 8);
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
      short value = sceneTable[base + 4];
      queueCommand(39, -1);
      // This always uses group 0 and queues no closing 20.
      queueCommand(32, 0);
      queueCommand(35, value);
      queueCommand(46, 20);
      queueCommand(42, sceneTable[base + 5] >> 8);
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

	/**
	 * All game state lives in static fields, so there is only one game at a time and every method
	 * reads and writes the same values.
	 */

    // Loader state for the command sequence; mode 2 runs the next queued command, mode 3 draws the loading screen.
    private static void handleLoaderState(int index, int mode) {
        if (mode == 2) {
            byte command = commandIds[commandIndex];
            int arg = commandArgs[commandIndex];
            switch (command) {
                case 0:
                    scrollBufferWidth = 264;
                    scrollBufferHeight = 216;
                    scrollBuffer = Image.createImage(scrollBufferWidth, scrollBufferHeight);
                    scrollBufferGraphics = scrollBuffer.getGraphics();
                    break;
                case 1:
                    blockEId = spawnHudEffect(3);
                    blockFId = spawnHudEffect(1);
                    blockCId = spawnHudEffect(14);
                    blockDId = spawnHudEffect(15);
                    talkMarkerFirstId = spawnHudEffect(16);
                    talkMarkerSecondId = spawnHudEffect(17);
                    choiceMarkerFirstId = spawnHudEffect(2);
                    choiceMarkerSecondId = spawnHudEffect(0);
                    scrollMarkerSecondId = spawnHudEffect(8);
                    scrollMarkerFirstId = spawnHudEffect(7);
                    listMarkerSecondId = spawnHudEffect(21);
                    listMarkerFirstId = spawnHudEffect(20);
                    break;
                case 2:
                    loadChunk(arg);
                    break;
                case 3:
                    initFontSprites();
                    break;
                case 4:
                    lastFilterType = filterType;
                    filterType = 0;
                    resetClipRect();
                    // objectDrawMask is 19 when bit 3 (value 8) of savedFlags is set, and 3 otherwise.
                    objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                    break;
                case 5:
                    // arg packs the button slot in the high 16 bits and the sprite id in the low
                    // 16 bits; arg 327775 gives slot 5 and id 95.
                    int buttonSlot = arg >> 16;
                    int spriteId = arg & 65535;
                    if (buttonSlot == 2 || buttonSlot == 1 || buttonSlot == 0) {
                        // Only slots 0 to 2 are created with the third argument true.
                        uiSprites[buttonSlot] = createSprite(spriteId, -1, true, false);
                        break;
                    } else {
                        uiSprites[buttonSlot] = createSprite(spriteId, -1, false, false);
                        break;
                    }
                case 6:
                    SoundPlayer.freeResources();
                    soundLoad();
                    break;
                case 7:
                    initTextBankCache();
                    break;
                case 8:
                    loadMainTables();
                    break;
                case 9:
                    cachedSprites[arg >> 16] = createSprite(arg & 65535, 0, true, false);
                    break;
                case 10:
                    if (waitingForKey) {
                        if (isKeyPressed(262176)) {
                            popScene();
                            return;
                        }
                        return;
                    }
                    // On the first pass with item 13 current, items 12 and 11 resume, 13 is
                    // suspended and waitingForKey is set; later passes only wait for the key
                    // press before popping.
                    if (sceneLayers[index] == 13) {
                        showWidget(13, 12);
                        showWidget(13, 11);
                        hideWidget(13, 13);
                        waitingForKey = true;
                        limitFrameRate = true;
                        return;
                    } else {
                        popScene();
                        return;
                    }
                case 12:
                    loadAllSections();
                    break;
                case 13:
                    sectionSizes = readShortArray(new DataInputStream(new ByteArrayInputStream(readEntry(59))), 1);
                    // roomObjectCounts and scriptDoneFlags must already be filled by cases 47 and 22, and
                    // sectionSizes must have at least 11 plus roomObjectCounts.length entries.
                    for (int scene = 0; scene < roomObjectCounts.length; scene++) {
                        sectionSizes[11 + scene] = (short) (roomObjectCounts[scene] + scriptDoneFlags[scene].length);
                    }
                    break;
                case 14:
                    // Opens the store and reads the save record, or makes a fresh one.
                    loadSaveData();
                    break;
                case 15:
                    saveSaveData();
                    loadSaveData();
                    break;
                case 16:
                    // Clears bit 0 of savedFlags, since -2 is ~1: the store now holds progress.
                    savedFlags = (short) (savedFlags & (-2));
                    saveAllSections();
                    saveSaveData();
                    break;
                case 17:
                    Actor.reset();
                    saveSection(2);
                    loadState();
                    saveState();
                    buildToolList();
                    fillShorts(roomLabel, -1);
                    break;
                case 18:
                    if (levelSettings[activeLevel].getParam(12) != -1) {
                        SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                        restartMusic = true;
                        break;
                    }
                    break;
                case 19:
                    buildSpriteList();
                    break;
                case 20:
                    if (roomIndex == 7) {
                        int cellOffset = selectedCaseObject * 12;
                        // caseObjects uses twelve values per case object; the high byte of the
                        // second value selects the itemTable row, and column 13 of that row is the
                        // kind.
                        short kind = itemTable[caseObjects[cellOffset + 1] >> 8][13];
                        switch (kind) {
                            case 0:
                                levelSettings[activeLevel].setParam(3, 0);
                                levelSettings[activeLevel].setAttr(5, 71);
                                levelSettings[activeLevel].spriteIndex = (short) 76;
                                break;
                            case 1:
                            case 2:
                                levelSettings[activeLevel].setParam(3, 0);
                                levelSettings[activeLevel].setAttr(5, 73);
                                levelSettings[activeLevel].spriteIndex = (short) 87;
                                break;
                            case 3:
                                levelSettings[activeLevel].setParam(3, 0);
                                levelSettings[activeLevel].setAttr(5, 75);
                                levelSettings[activeLevel].spriteIndex = (short) 94;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 10:
                                // Kinds 4 and 10 map to sub-index 0, 5 to 1, 7 to 2, 8 to 3 and 6
                                // to 4; all of them share attribute 72 and frame 84.
                                int palette = 0;
                                if (kind == 5) {
                                    palette = 1;
                                } else if (kind == 7) {
                                    palette = 2;
                                } else if (kind == 8) {
                                    palette = 3;
                                } else if (kind == 6) {
                                    palette = 4;
                                }
                                levelSettings[activeLevel].setParam(3, palette);
                                levelSettings[activeLevel].setAttr(5, 72);
                                levelSettings[activeLevel].spriteIndex = (short) 84;
                                break;
                            case 9:
                                levelSettings[activeLevel].setParam(3, 0);
                                levelSettings[activeLevel].setAttr(5, 74);
                                levelSettings[activeLevel].spriteIndex = (short) 90;
                                break;
                            default:
                                break;
                        }
                    }
                    // When roomIndex is not 7, the actor is placed with the attribute and frame
                    // it already holds.
                    setupLayer(levelSettings[activeLevel].getAttr(5), levelSettings[activeLevel].spriteIndex, levelSettings[activeLevel].getParam(1), levelSettings[activeLevel].getParam(2), levelSettings[activeLevel].getParam(3));
                    break;
                case 21:
                    // The eight-slot arrays are allocated only once; arg picks the slot, and
                    // blockSheetSlot is left at arg + 1.
                    if (blockSheets == null) {
                        blockSheets = new Sprite[8];
                        blockTiles = new short[8][][][];
                        blockTileWidths = new int[8];
                        blockTileHeights = new int[8];
                        blockRows = new int[8];
                        blockColumns = new int[8];
                        blockSheetSlot = 0;
                    }
                    blockSheetSlot = arg;
                    blockSheets[blockSheetSlot] = createSprite(blockSheetIds[blockSheetSlot], -1, false, false);
                    blockSheets[blockSheetSlot].palette = 0;
                    blockTileWidths[blockSheetSlot] = 24;
                    blockTileHeights[blockSheetSlot] = 24;
                    // Column 16 of the blockEntryIds row holds how many of its leading values are passed
                    // on.
                    int[] blockIds = new int[blockEntryIds[blockSheetSlot][16]];
                    for (int j = 0; j < blockIds.length; j++) {
                        blockIds[j] = blockEntryIds[blockSheetSlot][j];
                    }
                    loadBlocks(blockIds, 0);
                    blockSheetSlot++;
                    break;
                case 22:
                    byte[] tableData = readEntry(54);
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(tableData));
                    short[] scenes = readShortArray(dataInputStream, 8);
                    sceneTable = scenes;
                    short[][] masks = readShortTable(dataInputStream, 1);
                    rowMasks = masks;
                    short[][] layouts = readShortTable(dataInputStream, 1);
                    rowLayouts = layouts;
                    // sceneTable holds records of eight shorts; field 4 of each record names the
                    // entry whose first byte gives that room's script count.
                    scriptDoneFlags = new byte[sceneTable.length / 8][];
                    int i16 = 0;
                    int i17 = 0;
                    int i18 = 0;
                    for (int scene = 0; scene < sceneTable.length / 8; scene++) {
                        byte[] scriptBlock = readEntry(sceneTable[(scene * 8) + 4]);
                        // The count byte is read signed, so this works only for counts up to
                        // 127.
                        scriptDoneFlags[scene] = new byte[scriptBlock[0]];
                    }
                    break;
                case 24:
                    loadObjects(arg, 24);
                    break;
                case 25:
                    loadObjects(arg, 25);
                    break;
                case 26:
                    loadObjects(arg, 26);
                    break;
                case 27:
                    loadObjects(arg, 27);
                    break;
                case 28:
                    loadObjects(arg, 28);
                    break;
                case 29:
                    loadObjects(arg, 29);
                    break;
                case 30:
                    loadObjects(arg, 30);
                    break;
                case 31:
                    compactImageIds();
                    break;
                case 32:
                    activeLevel = (byte) arg;
                    break;
                case 33:
                    // These use the packing that case 9 reads: 393314 is slot 6 with sprite id 98,
                    // and 327775 is slot 5 with id 95.
                    queueCommand(9, 393314);
                    queueCommand(9, 327775);
                    break;
                case 34:
                    loadHelpTable();
                    break;
                case 35:
                    loadRoomScripts(arg);
                    // loadedRoom copies roomIndex as it stands after loadRoomScripts.
                    loadedRoom = roomIndex;
                    break;
                case 36:
                    readUnusedTables(arg);
                    break;
                case 37:
                    loadItemTables();
                    break;
                case 38:
                    loadToolTable();
                    break;
                case 39:
                    if (commandMode != 4) {
                        setStateLayer(13);
                        setHint(-1, 0);
                        pickLoadingTip();
                        if (roomIndex != -1) {
                            // Parameter 10 takes field 2 of the room's record (roomIndex), or -1 when
                            // no room is set; in command mode 4 nothing is changed.
                            setWidgetValue(13, 10, sceneTable[(roomIndex * 8) + 2]);
                            break;
                        }
                        setWidgetValue(13, 10, -1);
                    }
                    break;
                case 40:
                    loadTextBanks(arg, -1);
                    break;
                case 41:
                    // An arg of -1 means the command loads nothing.
                    if (arg != -1) {
                        loadTextBanks(5, arg);
                        break;
                    } else {
                        break;
                    }
                case 42:
                    if (arg != -1) {
                        loadTextBanks(0, arg);
                        break;
                    } else {
                        break;
                    }
                case 44:
                    replaceScene(18);
                    return;
                case 45:
                    cursorSlot = (byte) 0;
                    menuSubIndex = (byte) 0;
                    popScene();
                    // Stores 7 as a big-endian int at the start of the next scene's data, then
                    // moves sceneDataPos past it.
                    sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                    writeIntBE(sceneData, sceneDataPos, 7);
                    sceneDataPos += 4;
                    pushScene(10);
                    SoundPlayer.play(102);
                    return;
                case 46:
                    unloadChunk(arg);
                    break;
                case 47:
                    int length = sceneTable.length / 8;
                    int i26 = 0;
                    int i27 = 0;
                    roomObjectCounts = new int[length];
                    for (int scene = 0; scene < length; scene++) {
                        short s = sceneTable[(scene * 8) + 3];
                        roomObjectCounts[scene] = countRecords(s);
                    }
                    break;
                case 48:
                    loadTextBanks(7, -1);
                    break;
                case 49:
                    loadTipTable();
                    break;
                case 50:
                    // Runs once per game over, because gameOver is cleared after field 1 of the
                    // active record is reset and saved.
                    if (gameOver && sceneTable != null && roomIndex >= 0) {
                        SoundPlayer.stopAll();
                        SoundPlayer.play(115);
                        sceneTable[(roomIndex * 8) + 1] = 0;
                        saveSection(6);
                        gameOver = false;
                        break;
                    }
                    break;
                case 51:
                    resetSlots();
                    break;
                case 52:
                    fireTriggers(triggerConditions, -1, -1);
                    break;
                default:
                    break;
            }
            // Only item 13 gets bits 32 and 16 set in its dirty flags after a command.
            if (sceneLayers[index] != -1 && sceneLayers[index] == 13) {
                widgetDirtyBits[sceneLayers[index]] |= 32;
                widgetDirtyBits[sceneLayers[index]] |= 16;
            }
            // commandIndex advances only for commands that reach this point; cases 10, 44 and 45
            // return early, so case 10 runs again on the next call until popScene ends it, and 44
            // and 45 leave the index unchanged.
            commandIndex++;
            return;
        }
        if (mode == 3) {
            if (sceneLayers[index] != -1) {
                paintLayer(sceneLayers[index], 0, 0);
                return;
            }
            if (commandMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                if (fonts[1] != null) {
                    if (splashSprite != null) {
                        // The background sprite is released before the loading panel is drawn and
                        // is not rebuilt here.
                        finishSpriteAnims(splashSprite, 0);
                        splashSprite.release();
                        splashSprite = null;
                    }
                    // Anchor 3 is HCENTER | VCENTER, which centers the panel on a 240 x 320
                    // screen.
                    fonts[1].drawText(screenGraphics, getText(5379), 120, 160, 3);
                    screenGraphics.setColor(-38400);
                    // The progress bar is centered on x = 120 and is 2 * commandIndex wide; with 40
                    // commands and commandIndex 10 it fills x 110 to 130 inside an outline from 80
                    // to 160.
                    screenGraphics.fillRect(120 - commandIndex, 291, commandIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(120 - commandCount, 291, commandCount << 1, 3);
                    return;
                }
                return;
            }
            if (commandMode == 2) {
                drawTextById(5379, 0, 250, 235, 7, 2304);
                return;
            }
            return;
        }
        if (mode == 0) {
            // Mode 0 restarts the queue from the first command; the item changes that follow apply
            // only in command modes other than 0 and 2.
            commandIndex = (byte) 0;
            if (commandMode == 0 || commandMode == 2) {
                return;
            }
            hideWidget(13, 11);
            hideWidget(13, 12);
            showWidget(13, 5);
            showWidget(13, 4);
            showWidget(13, 13);
            showWidget(13, 3);
            return;
        }
        if (mode == 1) {
            portraitFrame = -1;
            // commandCount is also the width of the progress outline, so it is cleared together
            // with portraitFrame.
            commandCount = (byte) 0;
            if (commandMode == 4) {
                return;
            }
            return;
        }
        if (mode == 5) {
            resetLayers();
            setSoftkeyRecords(-1, -1);
            setHint(-1, 0);
            waitingForKey = false;
            limitFrameRate = false;
            return;
        }
        if (mode == 4) {
            // The portrait's slot is marked finished and resumed, and the handle is cleared so it is not
            // released twice.
            if (portraitHandle != -1) {
                if (portraitHandle != -1) {
                    finishAnim(portraitHandle);
                    resumeAnim(portraitHandle);
                    portraitHandle = (short) -1;
                }
                portraitHandle = (short) -1;
            }
            limitFrameRate = true;
        }
    }

    private static void pickLoadingTip() {
        // The starting row is frameCounter % 5, so only rows 0 to 4 can start the search.
        int i = frameCounter % 5;
        int tries = 0;
        // Rows with three or fewer values hold no pairs and are skipped; the search gives up after
        // more than loadingTips.length steps and leaves every parameter unchanged.
        while (loadingTips[i].length <= 3) {
            // Adding loadingTips.length before the modulo keeps the result non-negative; the net
            // effect is i + 1, wrapping to 0 after the last row.
            i = ((i + loadingTips.length) + 1) % loadingTips.length;
            tries++;
            if (tries > loadingTips.length) {
                return;
            }
        }
        setWidgetValue(13, 7, loadingTips[i][0]);
        setWidgetValue(13, 8, loadingTips[i][1]);
        setWidgetValue(13, 3, i);
        // Values from index 3 on are pairs, and frameCounter picks one pair; with 9 values there
        // are (9 - 3) / 2 = 3 pairs, so frameCounter 7 gives pair 1 at index 5.
        int pairStart = 3 + ((frameCounter % ((loadingTips[i].length - 3) / 2)) * 2);
        setWidgetValue(13, 9, loadingTips[i][pairStart + 1]);
        portraitFrame = loadingTips[i][pairStart + 0];
    }

    // Sizes the chunk cache from the entry counts stored at the start of the eight chunk index streams.
    private static void initTextBankCache() {
        chunkCache = null;
        int total = 0;
        try {
            // The cache is sized as the sum of the entry counts of all eight streams; if a stream
            // fails, the sum stops at what was read so far.
            for (int chunk = 0; chunk < 8; chunk++) {
                DataInputStream stream = openChunk(0 + chunk);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception e) {
        }
        chunkCache = new byte[total][][];
    }

    private static void loadTextBanks(int index, int value) {
        loadChunk(index);
        int i = 0;
        // The entries of one chunk are stored contiguously in entryChunks, starting at the first position
        // holding the chunk index; if none holds it, i ends at entryChunks.length.
        while (i < entryChunks.length && entryChunks[i] != index) {
            i++;
        }
        // A non-negative value is an absolute entry index, not an offset from i.
        if (value >= 0) {
            readTextBank(value);
        } else {
            for (int j = 0; j < loadedChunks[index].length; j++) {
                readTextBank(i + j);
            }
        }
        // The chunk is unloaded right after its entries are read; readTextBank keeps the data in
        // chunkCache on its own.
        unloadChunk(index);
    }

    // Reads and caches the texts of one text bank entry; a length byte of 255 is followed by a 16-bit length.
    private static byte[][] readTextBank(int index) {
        if (chunkCache[index] == null) {
            try {
                DataInputStream stream = openEntry(index);
                byte[][] entries = new byte[stream.readUnsignedByte()][];
                for (int j = 0; j < entries.length; j++) {
                    int length = stream.readUnsignedByte();
                    // The escape value 255 means a two-byte length follows, so an entry holding
                    // 300 bytes is written as FF 01 2C.
                    if (length == 255) {
                        length = stream.readUnsignedShort();
                    }
                    entries[j] = new byte[length];
                    stream.readFully(entries[j]);
                }
                // The cache entry is stored only once every entry is read; after a read error it
                // stays null and null is returned, so the next call tries again.
                chunkCache[index] = entries;
                stream.close();
            } catch (Exception e) {
            }
        }
        return chunkCache[index];
    }

    // Places the cursor sprite beside the tool list, on the side chosen by menuOnRight.
    private static void placeListCursor() {
        if (toolCursorHandle != -1) {
            finishAnim(toolCursorHandle);
            resumeAnim(toolCursorHandle);
            toolCursorHandle = -1;
        }
        // Rows are 36 pixels tall; the cursor sits at toolListLeft + 33 on the right side or
        // toolListLeft + 3 on the left, and toolListTop + 36 * toolListTopOffset + 98 down.
        toolCursorX = toolListLeft + 0 + 36 - 3;
        toolCursorY = toolListTop + toolListTopOffset * 36 + 87 + 11;
        int i = 2;
        if (!menuOnRight) {
            toolCursorX = toolListLeft + 0 + 3;
            i = 3;
        }
        toolCursorHandle = allocAnim(uiSprites[4], 0, toolCursorX, toolCursorY, i, 0, 2, false, false, -1, -1, 0, 0);
        setAnimClipMode(toolCursorHandle, 2);
    }

    private static void finishListScroll(int index) {
        listPosition = index;
        listTargetPosition = listPosition;
        toolListScrolling = false;
        toolListScrollOffset = 0;
        setAnimVisible(toolCursorHandle, true);
        if (pageHandle != -1) {
            finishAnim(pageHandle);
            resumeAnim(pageHandle);
            pageHandle = -1;
        }
        // The wrapped index stays in 0 to listedToolCount - 1, so listedToolCount must be at least 1; the value used is
        // field 3 of the chosen six-value entry.
        setWidgetValue(10, 7, toolRows[listedToolOffsets[wrapIndex(listTargetPosition + cursorRow, 0, listedToolCount - 1)] + 3]);
        savedHoverLabel = -1;
    }

    // Moves the cursor by whole rows inside the visible list, otherwise scrolls the list to the next entry.
    private static void moveListCursor(int step) {
        if (toolConfirmed) {
            return;
        }
        // The visible band runs strictly between toolListTop + 13 and toolListTop + 13 + toolListRows *
        // 36; with toolListTop 0 and toolListRows 4, a target y of 13 or 157 scrolls the list instead.
        if (toolCursorY + (step * 36) <= toolListTop + 13 || toolCursorY + (step * 36) >= toolListTop + 13 + (toolListRows * 36)) {
            pendingMove = 0;
            listTargetPosition = wrapIndex(listPosition + step, 0, listedToolCount - 1);
            toolListScrolling = true;
        } else {
            // The cursor moves half a row, 18 pixels per step, on this call, and pendingMove keeps
            // the step.
            toolCursorY += (step * 36) / 2;
            pendingMove = step;
            toolListScrolling = false;
            setAnimPosition(toolCursorHandle, toolCursorX, toolCursorY);
        }
        dragOffset = -3;
        toolListScrollOffset = 0;
        toolListScrollStep = 0;
        if (listTargetPosition != listPosition && toolListScrolling) {
            int pageY = 0;
            int anim = 0;
            // The next entry slides in at the bottom of the list, offset 195 + 36 * (toolListTopOffset +
            // toolListBottomOffset) + 4; the previous one enters at offset 4.
            if (listTargetPosition == wrapIndex(listPosition + 1, 0, listedToolCount - 1)) {
                pageY = 195 + (toolListTopOffset * 36) + (toolListBottomOffset * 36) + 4;
                anim = 1;
            } else {
                pageY = 4;
                anim = 0;
            }
            pageHandle = allocAnim(uiSprites[4], 0, toolListLeft + 13, toolListTop + pageY, anim, 0, 1, false, false, -1, -1, 0, 0);
            setAnimClipMode(pageHandle, 2);
        }
    }

    // Collects the offsets of the six-value entries whose first value has bit 0 set.
    private static void buildToolList() {
        listedToolCount = 0;
        for (int i = 0; i < toolRows.length / 6; i++) {
            int offset = i * 6;
            if ((toolRows[offset + 0] & 1) == 1) {
                // listedToolOffsets stores offsets into toolRows (multiples of 6), not entry numbers,
                // and must have room for every flagged entry.
                listedToolOffsets[listedToolCount] = offset;
                listedToolCount++;
            }
        }
    }

    // Item list selector; event 0 enters, 1 leaves, 2 updates, 3 paints, 4 hides, 5 shows.
    private static void handleListSelector(int layer, int event) {
        if (event == 2) {
            setWidgetValue(11, 4, toolRows[listedToolOffsets[wrapIndex(listTargetPosition + cursorRow, 0, listedToolCount - 1)] + 2]);
            setWidgetType(11, 4, 0);
            if (shownLabelId != toolRows[listedToolOffsets[wrapIndex(listTargetPosition + cursorRow, 0, listedToolCount - 1)] + 2]) {
                shownLabelId = toolRows[listedToolOffsets[wrapIndex(listTargetPosition + cursorRow, 0, listedToolCount - 1)] + 2];
            }
            if (pendingMove != 0) {
                // Only cursorRow is clamped. toolCursorY moves 18 pixels per unit of
                // pendingMove.
                cursorRow = clamp(cursorRow + pendingMove, -2 - toolListTopOffset, 2 + toolListBottomOffset);
                toolCursorY += pendingMove * 36 / 2;
                setAnimPosition(toolCursorHandle, toolCursorX, toolCursorY);
                setWidgetValue(10, 7, toolRows[listedToolOffsets[wrapIndex(listTargetPosition + cursorRow, 0, listedToolCount - 1)] + 3]);
                cursorWidth = -1;
                pendingMove = 0;
            }
            if (takeEvent(4)) {
                queueEvent(8);
            }
            if (toolConfirmed) {
                toolConfirmTicks++;
            }
            if (listTargetPosition != listPosition && toolListScrolling) {
                toolListScrollStep++;
                if (toolListScrollStep > 10) {
                    finishListScroll(listTargetPosition);
                } else {
                    // eased step, fastest halfway through the scroll
                    int step = (72 * (5 - Math.abs(5 - toolListScrollStep)) << 8) / 50 >> 8;
                    // At toolListScrollStep 10 the factor 5 - |5 - 10| is 0, so the step would be 0.
                    // Forcing 1 keeps the last animation frame moving.
                    if (step == 0) {
                        step = 1;
                    }
                    // Over toolListScrollStep 1 to 10 the steps are 1, 2, 4, 5, 7, 5, 4, 2, 1, 1, which
                    // add up to 32 rather than the 36-pixel row height. On step 11 finishListScroll is
                    // called instead, so it takes over the final position.
                    toolListScrollOffset += step;
                }
            } else if (isKeyPressed(4352)) {
                moveListCursor(1);
            } else if (isKeyPressed(1028)) {
                moveListCursor(-1);
            } else {
                if (isKeyPressed(65536) || takeEvent(9)) {
                    popScene();
                    return;
                }
                // Confirming only starts the timer. The item is checked once toolConfirmTicks passes
                // 15, which is 16 further updates that reach this branch.
                if (isKeyPressed(393248)) {
                    toolConfirmed = true;
                }
                if (toolConfirmTicks > 15) {
                    queueEvent(7);
                    int entry = listedToolOffsets[wrapIndex(listPosition + cursorRow, 0, listedToolCount - 1)];
                    int itemId = getWantedTool();
                    short chosen = toolRows[entry + 4];
                    // recordToolShown gets both outcomes before the match is acted on.
                    recordToolShown(chosen == itemId);
                    if (chosen == itemId) {
                        if (hoverTarget != -1) {
                            runScript(targets[activeLevel][hoverTarget].getParam(8));
                        }
                        // Returning here skips updateTargets for this frame, as do the pops above.
                        queueEvent(265);
                        wrongToolCount = 0;
                        return;
                    }
                    toolConfirmed = false;
                    toolConfirmTicks = 0;
                    // The first miss shows message 10250. Later misses pick 10251 to 10254 from
                    // frameCounter % 4 + 1 until a match resets wrongToolCount.
                    int messageKey = 10250;
                    if (wrongToolCount != 0) {
                        messageKey = 10250 + (frameCounter % 4 + 1);
                    }
                    pushDialog(messageKey, 0, -1, -1);
                    wrongToolCount++;
                }
            }
            updateTargets();
            return;
        }
        if (event == 3) {
            widgetDirtyBits[11] |= 0x10;
            paintStateBelow(layer, 0);
            int rows = toolListRows;
            // The top row shows the entry 2 + toolListTopOffset before listPosition. Every list index
            // wraps over 0..listedToolCount-1.
            int firstEntry = wrapIndex(listPosition - 2 - toolListTopOffset, 0, listedToolCount - 1);
            int shift = 0;
            boolean animating = listTargetPosition != listPosition && toolListScrolling;
            // While the scroll animates, one extra row is drawn. A forward scroll (target is
            // listPosition + 1) slides the rows up by toolListScrollOffset. A backward scroll starts one
            // entry earlier and shifts by toolListScrollOffset - 36, so at offset 0 the extra row sits
            // just above the clip.
            if (animating) {
                rows++;
                if (listTargetPosition == wrapIndex(listPosition + 1, 0, listedToolCount - 1)) {
                    shift = -toolListScrollOffset;
                } else {
                    firstEntry = wrapIndex(listPosition - 2 - toolListTopOffset - 1, 0, listedToolCount - 1);
                    shift = toolListScrollOffset - 36;
                }
            }
            // selectedRow runs 0..toolListRows-1 for every clamped cursorRow. Adding it to
            // firstEntry gives listPosition + cursorRow, the same entry the label and the confirm
            // step read.
            int selectedRow = cursorRow + 2 + toolListTopOffset;
            int x = toolListLeft + 3;
            int y = toolListTop + 15;
            screenGraphics.setClip(toolListLeft + 0, toolListTop + 15, 36, 36 * toolListRows);
            int itemId = getWantedTool();
            for (int row = 0; row < rows; row++) {
                int entry = listedToolOffsets[wrapIndex(firstEntry + row, 0, listedToolCount - 1)];
                short itemIcon = toolRows[entry + 4];
                // && binds tighter than || and ?: binds loosest. Palette 2 is used when the icon
                // is the wanted tool during 2 of every 12 frames with option bit 4 set, or on the
                // selected row while confirming. Otherwise the selected row gets 0 and the rest
                // get 1.
                uiSprites[3].palette = itemIcon == getWantedTool() && frameCounter % 12 < 2 && (savedFlags & 4) == 4
                        || toolConfirmed && row == selectedRow ? 2
                        : row == selectedRow ? 0 : 1;
                uiSprites[3].paint(screenGraphics, 8, x, y + shift, 0, 0, 0);
                uiSprites[3].paint(screenGraphics, itemIcon, x, y + shift, 0, 0, 0);
                // Widened clip covering the 15-pixel caps above and below the rows.
                screenGraphics.setClip(toolListLeft + 0, toolListTop, 36, 15 + toolListRows * 36 + 15);
                if (pageHandle != -1 && itemIcon == itemId) {
                    if (row == 0 && animating || row == rows && !animating) {
                        if (pageHandle != -1) {
                            finishAnim(pageHandle);
                            resumeAnim(pageHandle);
                            pageHandle = -1;
                        }
                    } else {
                        setAnimPosition(pageHandle, toolListLeft + 9, y + shift + 9);
                    }
                }
                y += 36;
            }
            for (int row = 0; row < toolListRows; row++) {
                if (row == 0) {
                    // Frame 0 is the top cap, frame 9 the bottom cap below the last row, and frame
                    // 2 the body of each row.
                    uiSprites[4].paint(screenGraphics, 0, toolListLeft, toolListTop, 0, 0, 0);
                }
                if (row == toolListRows - 1) {
                    uiSprites[4].paint(screenGraphics, 9, toolListLeft, toolListTop + 15 + toolListRows * 36, 0, 0, 0);
                }
                uiSprites[4].paint(screenGraphics, 2, toolListLeft, toolListTop + 15 + row * 36, 0, 0, 0);
            }
            if (leftButtonId == 0) {
                // The label lies outside the list column, so the clip is reset to the full 240 by
                // 320 screen.
                screenGraphics.setClip(0, 0, 240, 320);
                if (menuOnRight) {
                    drawFramedBox(toolListLeft - 100 - 10, toolListTop + 15 + selectedRow * 36 + 10, 100, 15, -1, -1, false, 0, -2236963);
                    drawTextById(toolRows[listedToolOffsets[wrapIndex(listPosition + cursorRow, 0, listedToolCount - 1)] + 1],
                            toolListLeft - 100 - 10, toolListTop + 15 + selectedRow * 36 + 10, 100, 15, 2560);
                    return;
                }
                drawFramedBox(toolListLeft + 36 + 10, toolListTop + 15 + selectedRow * 36 + 10, 100, 15, -1, -1, false, 0, -2236963);
                drawTextById(toolRows[listedToolOffsets[wrapIndex(listPosition + cursorRow, 0, listedToolCount - 1)] + 1],
                        toolListLeft + 36 + 10, toolListTop + 15 + selectedRow * 36 + 10, 100, 15, 2560);
                return;
            }
        } else {
            if (event == 0) {
                SoundPlayer.play(122);
                setStateLayer(12);
                changeWidgetFlags(11, 4, 768, 768);
                setCursorState(1057);
                // Room coordinates become screen coordinates: subtract the camera centre, add half the
                // view, then add the view offset.
                int x = cursorPosX - cameraCenterX + (viewWidth >> 1) + viewX;
                int y = cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY;
                toolListRows = clamp(listedToolCount, 1, 5);
                // Java division truncates toward zero, so the offsets come out as: 5 rows gives
                // top 0, bottom 0; 4 gives 0, -1; 3 gives -1, -1; 2 gives -1, -2; 1 gives -2, -2.
                // This keeps the cursorRow range in the clamp above with exactly toolListRows
                // positions, e.g. -2..1 for 4 rows.
                toolListTopOffset = (5 - toolListRows) / -2;
                toolListBottomOffset = (6 - toolListRows) / -2;
                int height = 15 + toolListRows * 36 + 15;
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
                    menuOnRight = true;
                } else {
                    menuOnRight = false;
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
                toolListLeft = x;
                toolListTop = top;
                toolConfirmed = false;
                toolConfirmTicks = 0;
                listTargetPosition = listPosition;
                buildToolList();
                hideRightButton();
                dirtyFlags[10] |= 1;
                return;
            }
            if (event == 1) {
                if (toolCursorHandle != -1) {
                    finishAnim(toolCursorHandle);
                    resumeAnim(toolCursorHandle);
                    toolCursorHandle = -1;
                }
                changeWidgetFlags(11, 4, 512, 768);
                restoreCursorState();
                clearWidgetFlags(10, 6, 16384);
                // Only the first 10/6 entry among the 25 item slots is cleared.
                for (int index = 0; index < 25; index++) {
                    if (blinkingWidgetLayers[index] == 10 && blinkingWidgetIndices[index] == 6) {
                        blinkingWidgetLayers[index] = -1;
                        blinkingWidgetIndices[index] = -1;
                        break;
                    }
                }
                cursorRow = 0;
                return;
            }
            if (event == 5) {
                placeListCursor();
                showTargetInfo(targets[activeLevel][hoverTarget].getParam(10), 4);
                setupActionPanel(5891, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                queueEvent(8);
                showWidget(10, 6);
                if (listTargetPosition == listPosition || !toolListScrolling) {
                    finishListScroll(listPosition);
                }
                setAnimVisible(toolCursorHandle, true);
                restorePanel();
                hideRightButton();
                dirtyFlags[10] |= 1;
                return;
            }
            if (event == 4) {
                setAnimVisible(toolCursorHandle, false);
                if (pageHandle != -1) {
                    finishAnim(pageHandle);
                    resumeAnim(pageHandle);
                    pageHandle = -1;
                }
            }
        }
    }

    private static void setOverlayCursorAnim(int slot, int sequence, int mode, int flags) {
        setCursorAnim(overlayCursorSprite, slot, sequence, mode, flags);
        setAnimClipMode(cursorHandles[slot], 1);
    }

    private static boolean drawOverlayObjects() {
        if (filterSlot != -1) {
            drawObjects(objectDrawMask, lastFilterValue, true, 0);
            return true;
        }
        return false;
    }

    // Overlay panel; event 0 enters, 1 leaves, 2 updates, 3 paints, 4 hides, 5 shows.
    private static void handleOverlayState(int event) {
        if (event == 2) {
            if (isScrolling) {
                updateSlotPositions();
                int extent = overlayMode == 4 ? cursorPosY - getCameraY() : cursorPosX - getCameraX();
                // dragStartY only grows while tracking. Entering resets it to 0.
                if (extent > dragStartY) {
                    dragStartY = extent;
                }
            }
            updateCursor();
            if (takeEvent(4)) {
                int sequence = 1;
                if (overlayMode == 4) {
                    sequence = 1;
                }
                if (overlayMode == 3) {
                    sequence = 0;
                    isSelecting = false;
                }
                if (overlayMode == 1) {
                    sequence = 1;
                }
                isScrolling = true;
                setOverlayCursorAnim(0, sequence, 2, 0);
            }
            if (isExpanded && overlayMode == 4) {
                setOverlayCursorAnim(0, 2, 2, 0);
                setOverlayCursorAnim(1, 3, 2, 0);
                setAnimPosition(cursorHandles[0], cursorPosX, cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY + topHalfOffset);
                setAnimPosition(cursorHandles[1], cursorPosX, cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY + bottomHalfOffset);
            }
            if (!isExpanded && (takeEvent(3) || isSliding)) {
                if (!isSliding) {
                    topHalfOffset = 0;
                    bottomHalfOffset = 0;
                    setOverlayCursorAnim(0, 2, 2, 0);
                    setOverlayCursorAnim(1, 3, 2, 0);
                    isSliding = true;
                    // The low four bits of cursorState are replaced with 1, leaving the other bits
                    // untouched.
                    cursorState &= ~0xf;
                    cursorState |= 1;
                } else {
                    // both halves slide apart until they reach their limits
                    int moving = 2;
                    // The top half stops 10 pixels above the view's top and the bottom half 70
                    // pixels above the view's bottom, both relative to cursorPosY. Each moves 6 pixels
                    // per update.
                    int minTop = viewY - 10 - cursorPosY;
                    int maxBottom = viewY + viewHeight - 70 - cursorPosY;
                    if (topHalfOffset - 6 > minTop) {
                        topHalfOffset = topHalfOffset - 6;
                    } else {
                        moving--;
                        topHalfOffset = minTop;
                    }
                    if (bottomHalfOffset + 6 < maxBottom) {
                        bottomHalfOffset = bottomHalfOffset + 6;
                    } else {
                        moving--;
                        bottomHalfOffset = maxBottom;
                    }
                    setAnimPosition(cursorHandles[0], cursorPosX, cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY + topHalfOffset);
                    setAnimPosition(cursorHandles[1], cursorPosX, cursorPosY - cameraCenterY + (viewHeight >> 1) + viewY + bottomHalfOffset);
                    // Expansion finishes only when both halves have reached their limits and a
                    // script is pending. Until then isSliding stays true and the halves are held
                    // at their limits.
                    if (moving <= 0 && pendingScript > -1) {
                        runScript(pendingScript);
                        pendingScript = -1;
                        isSliding = false;
                        isExpanded = true;
                    }
                }
            }
            updateScene();
            // Actor.hasFlag(16) keeps the overlay open whatever the other tests say. Otherwise it
            // closes on event 15, on key 65536 unless canSchedule allows staying, or on an action
            // key when isBlocked is set.
            if (!takeEvent(15) && (!isKeyPressed(65536) || canSchedule())
                    && (!isBlocked || !isKeyPressed(262176)) || Actor.hasFlag(16)) {
                if (overlayMode == 3) {
                    if (isKeyPressed(262176)) {
                        isSelecting = true;
                        selectTicks = 0;
                        setOverlayCursorAnim(0, 2, 3, 260);
                    }
                    if (!isSelecting) {
                        if (isCursorIdle()) {
                            // While the cursor is idle, sequence 1 is started once, exactly when selectTicks
                            // reaches 25. Once it moves, an idle count above 25 switches back to
                            // sequence 0 and the count restarts.
                            if (selectTicks == 25) {
                                setOverlayCursorAnim(0, 1, 2, 0);
                            }
                            selectTicks = selectTicks + 1;
                        } else {
                            if (selectTicks > 25) {
                                setOverlayCursorAnim(0, 0, 2, 0);
                            }
                            selectTicks = 0;
                        }
                    }
                }
                updateTargets();
                return;
            }
            // Mode 1 pops two states when it closes, the other modes one.
            if (overlayMode == 1) {
                popScene();
            }
            popScene();
            topHalfOffset = 0;
            bottomHalfOffset = 0;
            return;
        }
        if (event == 3) {
            drawTopBar();
            if (hasSave) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
            }
            setClipRect(targetGraphics, 2);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The back image starts 43 pixels down, the
            // same offset added to area[1] and subtracted from viewY below.
            targetGraphics.drawImage(scrollBuffer, 0, 43, 20);
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            // Mode 4 reveals from the top down, and every other mode reveals from the left across.
            if (overlayMode == 4) {
                clipX = viewX;
                clipY = viewY;
                clipWidth = viewWidth;
                clipHeight = dragStartY;
            } else {
                clipX = viewX;
                clipY = viewY;
                clipWidth = dragStartY;
                clipHeight = viewHeight;
            }
            setClipRect(clipX, clipY, clipWidth, clipHeight);
            if (filterSlot != -1) {
                setClipRect(viewX, viewY, viewWidth, viewHeight);
                setClipRect(targetGraphics, 2);
                outlineArea(lastFilterValue);
                drawOverlayObjects();
            }
            if (overlayMode == 4) {
                // The hex and decimal masks are the same bit. While it is set and the panel is not
                // expanded, the view clip is empty.
                if ((cursorState & 0x1000) == 0x1000 && !isExpanded) {
                    setClipRect(0, 0, 0, 0);
                } else {
                    setClipRect(viewX, clamp(cursorPosY - (overlayCursorHeight >> 1) - getCameraY() + viewY + topHalfOffset, viewY, viewY + viewHeight),
                            viewWidth, overlayCursorHeight - topHalfOffset + bottomHalfOffset);
                    // Stripes fill the view above and below the revealed band, inset 10 pixels
                    // from the top and bottom of the view.
                    fillStripes(-16744320, viewX, viewY + 10, viewWidth, cursorPosY - getCameraY() - (overlayCursorHeight >> 1), 2);
                    fillStripes(-16744320, viewX, viewY + (cursorPosY - getCameraY()) + (overlayCursorHeight >> 1), viewWidth,
                            viewHeight - 10 - (cursorPosY - getCameraY()) - (overlayCursorHeight >> 1), 2);
                    targetGraphics.setClip(viewX, cursorPosY - (overlayCursorHeight >> 1) - getCameraY() + viewY + topHalfOffset, viewWidth,
                            overlayCursorHeight - topHalfOffset + bottomHalfOffset);
                    drawStyledRect(viewX, cursorPosY - (overlayCursorHeight >> 1) - getCameraY() + viewY + topHalfOffset, viewWidth,
                            overlayCursorHeight - topHalfOffset + bottomHalfOffset, 0, 1);
                }
            }
            drawFilteredObjects(0);
            return;
        }
        if (event == 0) {
            overlayCursorSprite = null;
            dragStartY = 0;
            isScrolling = false;
            isExpanded = false;
            isBlocked = false;
            // The first two bytes of the scene's level data give the overlay mode, and sceneDataPos is
            // left just past them.
            sceneDataPos = sceneDataOffsets[sceneIndex];
            short mode = (short) readShortBE(sceneData, sceneDataPos);
            sceneDataPos += 2;
            if (filterSlot != -1) {
                Actor actor = Actor.find(null, filterSlot);
                int[] area = new int[4];
                boolean found = false;
                if (tooltipTarget == -1) {
                    // union of the bounds of every visible actor in the group
                    for (; actor != null; actor = Actor.find(actor, filterSlot)) {
                        if (actor.hasImage() && actor.isVisible()) {
                            measureSpriteFrame(activeSprites[actor.spriteIndex], actor.getAttr(5), 0);
                            if (!found) {
                                area[0] = actor.getAttr(2);
                                area[1] = actor.getAttr(3);
                                // Positions take the smallest value seen, while width and height
                                // take the largest bounds value seen.
                                area[2] = sharedBounds[2];
                                area[3] = sharedBounds[3];
                            } else {
                                if (area[0] > actor.getAttr(2)) {
                                    area[0] = actor.getAttr(2);
                                }
                                if (area[1] > actor.getAttr(3)) {
                                    area[1] = actor.getAttr(3);
                                }
                                if (area[2] < sharedBounds[2]) {
                                    area[2] = sharedBounds[2];
                                }
                                if (area[3] < sharedBounds[3]) {
                                    area[3] = sharedBounds[3];
                                }
                            }
                            found = true;
                        }
                    }
                } else {
                    int linked;
                    if (tooltipTarget != -1 && (linked = targets[activeLevel][tooltipTarget].linkedIndex) != -1) {
                        Actor card = targets[activeLevel][linked];
                        area[0] = card.getAttr(2);
                        area[1] = card.getAttr(3);
                        area[2] = card.getParam(3);
                        area[3] = card.getParam(4);
                        found = true;
                        // The target's flag 2 is set here for mode 10 and cleared on leave.
                        if (mode == 10) {
                            targets[activeLevel][tooltipTarget].flags |= 2;
                        }
                    }
                }
                area[0] += 0;
                area[1] += 43;
                if (found) {
                    // Mode 7 pads the viewport by 10 pixels above and below.
                    if (mode == 7) {
                        setView(area[0], area[1] - 10, area[2], area[3] + 20);
                    } else {
                        setView(area[0], area[1], area[2], area[3]);
                    }
                }
            } else {
                renderAll();
                renderObjects(-1);
            }
            takeEvent(4);
            takeEvent(15);
            hideWidget(10, 6);
            // Scene mode 6 maps to overlay mode 2, 10 to 3, 1 to 1, and anything else to 4. Each
            // saves filterType and filterValue first, and leave restores them only when filterSlot
            // is set.
            if (mode == 6) {
                overlayCursorSprite = uiSprites[8];
                overlayMode = 2;
                fillStripesOn(-12320666, viewX, viewY - 43, viewWidth, viewHeight, 2, scrollBufferGraphics);
                // objectDrawMask is 19 when option bit 8 is set, otherwise 3.
                objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                lastFilterType = filterType;
                filterType = 2;
                lastFilterValue = filterValue;
                filterValue = 2;
                measureSpriteFrame(overlayCursorSprite, -1, 5);
                SoundPlayer.play(123);
            } else if (mode == 10) {
                overlayCursorSprite = uiSprites[9];
                overlayMode = 3;
                objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                lastFilterType = filterType;
                filterType = 13;
                lastFilterValue = filterValue;
                filterValue = 13;
                isScrolling = true;
                isSelecting = false;
                selectTicks = 0;
                measureSpriteFrame(overlayCursorSprite, -1, 13);
            } else {
                if (mode == 1) {
                    overlayCursorSprite = uiSprites[7];
                    overlayMode = 1;
                    objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                    lastFilterType = filterType;
                    filterType = 1;
                    lastFilterValue = filterValue;
                    filterValue = 1;
                } else {
                    overlayCursorSprite = uiSprites[10];
                    overlayMode = 4;
                    objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                    lastFilterType = filterType;
                    filterType = 3;
                    lastFilterValue = filterValue;
                    filterValue = 3;
                    pendingScript = -1;
                }
                measureSpriteFrame(overlayCursorSprite, -1, 0);
                SoundPlayer.play(123);
            }
            updateNavigation();
            clearSelection();
            setCursorSlotsVisible(2, cursorHandles.length, false);
            int x;
            int y;
            if (overlayMode == 4) {
                x = getCameraX() - 0;
                y = viewY - 43 + 13 + (sharedBounds[3] >> 1);
            } else if (overlayMode == 3) {
                x = getCameraX() + (viewWidth - sharedBounds[2] >> 1);
                y = viewY - 43 + (viewHeight - sharedBounds[3] >> 1);
            } else {
                x = getCameraX() + (sharedBounds[2] >> 1);
                y = viewY - 43;
            }
            placeCursor(x, y);
            setCursorShift(sharedBounds[2], sharedBounds[3]);
            // Mode 3 starts its first cursor slot with mode 2 and no flags. The others use mode 1
            // with flags 260.
            if (overlayMode == 3) {
                setOverlayCursorAnim(0, 0, 2, 0);
                return;
            }
            setOverlayCursorAnim(0, 0, 1, 260);
            return;
        }
        if (event == 1) {
            int linked;
            if (tooltipTarget != -1 && (linked = targets[activeLevel][tooltipTarget].linkedIndex) != -1) {
                targets[activeLevel][tooltipTarget].flags &= ~2;
            }
            if (filterSlot != -1 && overlayMode == 2) {
                for (int index = 0; index < spriteObjects[activeLevel].length; index++) {
                    Actor actor = spriteObjects[activeLevel][index];
                    if (actor.getParam(4) == filterSlot) {
                        actor.setLinked(0);
                    }
                }
            }
            overlayCursorSprite = null;
            isScrolling = false;
            overlayMode = 0;
            scrollMinX = 0;
            scrollMaxX = -1;
            updateNavigation();
            clearSelection();
            resetClipRect();
            if (filterSlot != -1) {
                filterType = lastFilterType;
                filterValue = lastFilterValue;
            } else {
                objectDrawMask = (savedFlags & 8) == 8 ? 19 : 3;
                lastFilterType = filterType;
                filterType = 0;
            }
            resetCursor();
            topHalfOffset = 0;
            bottomHalfOffset = 0;
            isSliding = false;
            isScrolling = false;
            overlayMode = 0;
            return;
        }
        if (event == 5) {
            int maxY;
            if (overlayMode == 4) {
                scrollMinX = -10;
                maxY = worldWidth;
            } else if (overlayMode == 3) {
                scrollMinX = -10;
                maxY = worldWidth;
            } else {
                scrollMinX = getCameraX();
                maxY = getCameraX() + viewWidth;
            }
            scrollMaxX = maxY;
            setCursorState(overlayMode == 1 ? 1634 : overlayMode == 4 ? 1639 : overlayMode == 3 ? 1634 : 1638);
            placeListCursor();
            if (isExpanded && overlayMode == 4) {
                cursorState &= ~0xf;
                cursorState |= 1;
            }
            hideLeftButton();
            hideRightButton();
            hideWidget(10, 6);
            setSoftkeyRecords(3, 0);
            resumeAnim(cursorHandles[0]);
            return;
        }
        if (event == 4) {
            restoreCursorState();
            // A negative cursorHandles[0] means there is no slot to mark.
            if (cursorHandles[0] >= 0) {
                slotFlags[cursorHandles[0]] |= 4;
            }
        }
    }

    // phase: 0 enter, 1 leave, 2 update, 3 paint, 5 layout
    private static void mainMenuHandler(int index, int phase) {
        if (phase == 2) {
            if (isKeyPressed(4352)) {
                if (moveSelection(menuSelections[activeMenuIndex] + 1, true)) {
                    markWidgetOfType(8, 7);
                    widgetDirtyBits[8] |= 4;
                    return;
                }
            } else if (isKeyPressed(1028)) {
                if (moveSelection(menuSelections[activeMenuIndex] - 1, true)) {
                    markWidgetOfType(8, 7);
                    widgetDirtyBits[8] |= 4;
                    return;
                }
            } else if (isKeyPressed(393248)) {
                SoundPlayer.play(116);
                int entry;
                if ((entry = findActionIndex(0)) != -1) {
                    // Same packing as the dialog menu, with menu 0 in the high half. & binds
                    // before |, so the entry offset is masked first.
                    int ref = 0 | entry * 4 & 0xffff;
                    handleAction(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    return;
                }
            }
        } else {
            if (phase == 3) {
                // The top bit of a parent entry is masked off before comparing it with state 8.
                if ((sceneStack[sceneIndex] & 0x7fffffff) != 8) {
                    buildMenu(0, 2565, 0);
                }
                widgetDirtyBits[sceneLayers[index]] |= 1;
                activeMenuIndex = 0;
                paintLayer(sceneLayers[index], 0, 0);
                return;
            }
            if (phase == 0) {
                setStateLayer(8);
                if (!Flags.extraMode) {
                    changeWidgetFlags(8, 8, 4096, -1);
                    setWidgetBounds(8, 8, -1, -1, 0, 0);
                    // Each entry is 4 shorts, and its first short holds 1 or 4. Offsets 0, 8 and
                    // 16 are the first, third and fifth entries.
                    menuEntries[0][8] = 1;
                } else {
                    menuEntries[0][8] = 4;
                }
                // The fifth entry's value depends on all three bestScores rows starting with zero.
                if (bestScores[0][0] == 0 && bestScores[1][0] == 0 && bestScores[2][0] == 0) {
                    menuEntries[0][16] = 1;
                } else {
                    menuEntries[0][16] = 4;
                }
                if (hasProgress()) {
                    menuEntries[0][0] = 4;
                } else {
                    menuEntries[0][0] = 1;
                }
                buildMenu(0, 2565, 0);
                topHudEnabled = false;
                bottomHudEnabled = false;
                queueCommand(9, 262194);
                queueCommand(9, 458979);
                isScrolling = true;
                isSliding = true;
                sceneDataPos = sceneDataOffsets[sceneIndex];
                // The int read advances sceneDataPos by 4, so later reads continue after it.
                int mode = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                overlayMode = 3;
                queueCommand(mode == 1 ? 45 : 10, -1);
                pushScene(6);
                setFontStyle(fonts[0], 0);
                softkeyPalette = (byte) fonts[0].palette;
                return;
            }
            if (phase == 1) {
                releaseCachedSprite(4);
                releaseCachedSprite(7);
                isScrolling = false;
                SoundPlayer.stopAll();
                SoundPlayer.stop(102);
                setFontStyle(fonts[0], 0);
                setFontStyle(fonts[1], 4);
                topHudEnabled = true;
                bottomHudEnabled = true;
                return;
            }
            if (phase == 5) {
                setView(0, 0, 240, 320);
                buildMenu(0, 2565, 0);
                resetKeys();
                // The intro sound plays once per entry into the menu. Enter sets the flag and the
                // first layout clears it.
                if (isScrolling && isSliding) {
                    isSliding = false;
                    SoundPlayer.play(102);
                }
            }
        }
    }

    private static void creditsHandler(int index, int phase) {
        if (phase == 2) {
            if (!isKeyPressed(65536) && !takeEvent(9)) {
                if (isKeyHeld(1028)) {
                    // The per-second change is scaled by elapsed milliseconds, e.g. 3328 * 50 /
                    // 1000 = 166 at frameDelta 50.
                    dragOffset = clamp(dragOffset - (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    dragOffset = clamp(dragOffset + (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (dragOffset < 512) {
                    dragOffset = clamp(dragOffset + (int) (3840L * frameDelta / 1000L), -8448, 512);
                } else if (dragOffset > 512) {
                    dragOffset = clamp(dragOffset - (int) (3840L * frameDelta / 1000L), 512, 8448);
                }
            } else if (Flags.extraMode && cursorVisible) {
                showPage(25, 0, false);
            } else {
                handleAction(39, 1);
            }
            // creditsScrollFixed is 8.8 fixed point. The resting speed 512 moves 2 px per update, and
            // the clamp at 8448 caps it at 33 px.
            creditsScrollFixed += dragOffset;
            creditsScrollY = creditsScrollFixed >> 8;
            // wrap around at either end of the text
            if (creditsScrollY < creditsScrollMin) {
                creditsScrollY = creditsScrollMax;
                creditsScrollFixed = creditsScrollY << 8;
            } else if (creditsScrollY > creditsScrollMax) {
                creditsScrollY = creditsScrollMin;
                creditsScrollFixed = creditsScrollY << 8;
            }
            resetLayout(index);
            setHint(-1, 0);
            if (cursorVisible) {
                setSoftkeyRecords(23, 0);
                return;
            }
        } else {
            if (phase == 3) {
                byte[] text = getText(11520);
                int lineHeight = 7 + fonts[0].lineSpacing;
                // Below zero the text top sits -creditsScrollY pixels under the window. Otherwise it
                // starts partway into the first line, e.g. line height 9 and creditsScrollY 20 give top
                // 41 and first line 2.
                int top = creditsScrollY < 0 ? -creditsScrollY + 43 : 43 - creditsScrollY % lineHeight;
                int firstLine = creditsScrollY < 0 ? 0 : creditsScrollY / lineHeight;
                // One extra line covers the partial line at the bottom edge.
                int visibleLines = 216 / lineHeight + 1;
                paintStateBelow(index, 15);
                paintLayer(sceneLayers[index], 0, 0);
                targetGraphics.setClip(0, 43, 240, 216);
                setTextRange(0, text.length);
                drawWrappedText(fonts[0], targetGraphics, text, 120, top, 17, firstLine, visibleLines, visibleLines);
                return;
            }
            if (phase == 0) {
                setStateLayer(9);
                loadTextBanks(6, -1);
                byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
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
                int lineHeight = 7 + fonts[0].lineSpacing;
                int lineCount = 0;
                for (byte value : text) {
                    // Every CR and every LF counts as one line, so creditsScrollMax grows with each of
                    // them.
                    if (value == 10 || value == 13) {
                        lineCount++;
                    }
                }
                // Starting at -216, the window height, puts the text just below the window. The
                // last line has fully left before wrapping at creditsScrollMax.
                creditsScrollY = -216;
                creditsScrollFixed = creditsScrollY << 8;
                dragOffset = 512;
                creditsScrollMin = -216;
                creditsScrollMax = (lineCount + 1) * lineHeight;
                takeEvent(9);
                return;
            }
            if (phase == 1) {
                unloadTextBank(45);
                cursorVisible = false;
                return;
            }
            if (phase == 5) {
                setView(0, 43, 240, 216);
                moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
                topHudEnabled = false;
                bottomHudEnabled = false;
            }
        }
    }

    // each dialog takes 14 shorts on the stack, copied from the template
    private static void pushDialog(int title, int message, int iconSheet, int iconFrame) {
        System.arraycopy(dialogTemplates, 0, dialogStack, dialogDepth * 14, 14);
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
        if (viewClipY + 39 != -1) {
            dialogStack[dialogDepth * 14 + 8] = (short) (viewClipY + 39);
        }
        pushScene(11);
    }

    private static int measureDialogHeight(int width, int title, int message, int iconSheet, int iconFrame, int menu) {
        int iconHeight = 0;
        int titleHeight = 0;
        int messageHeight = 0;
        int innerWidth = width - 6 - 6;
        if (iconFrame >= 0) {
            measureSpriteFrame(uiSprites[iconSheet & 0x7f], iconFrame, 0);
            int remaining = innerWidth - (sharedBounds[2] + 2);
            // Frame 12 of sheet 6 sets the minimum icon column width. A narrower icon still
            // reserves this width.
            measureSpriteFrame(uiSprites[6], 12, 0);
            int iconWidth = sharedBounds[2];
            // sharedBounds is a shared output buffer overwritten by every measureSpriteFrame, so the icon
            // is measured again after the frame 12 reference.
            measureSpriteFrame(uiSprites[iconSheet & 0x7f], iconFrame, 0);
            if (sharedBounds[2] >= iconWidth) {
                iconWidth = sharedBounds[2];
            }
            innerWidth = remaining - (iconWidth + 2);
            iconHeight = sharedBounds[3];
        }
        if (title >= 0) {
            setFontStyle(fonts[0], 20);
            int lines = fonts[0].wrapText(getText((short) title), innerWidth);
            // Lines times glyph height, kept to 0..255 by the mask, plus 6 padding, plus a gap
            // between lines. E.g. 2 lines of height 7 with gap 2 give 22.
            titleHeight = ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineSpacing;
        }
        if (message >= 0) {
            setFontStyle(fonts[0], 0);
            int lines = fonts[0].wrapText(getText((short) message), innerWidth);
            messageHeight = ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineSpacing;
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
            for (int item = menuScrollTops[activeMenuIndex]; item < menuItemCounts[activeMenuIndex]; item++) {
                int lines = fonts[fontIndex].wrapText(getText(menuItemIds[activeMenuIndex][item]), width);
                int itemHeight = (lines * fonts[fontIndex].heights[0] & 0xff)
                        + (lines - 1) * fonts[fontIndex].lineSpacing;
                if (item < menuItemCounts[activeMenuIndex] - 1) {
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
        if ((dirtyMask & 8) == 8 || dialogHeight < dialogTargetHeight) {
            int iconBottom = 0;
            int iconRemaining = 0;
            drawFramedBox(x, y, width, height, -1, -1, false, toArgbColor(785), toArgbColor(3985));
            if (dialogHeight >= dialogTargetHeight) {
                int left = x + 6;
                int innerWidth = width - 6 - 6;
                int top = y + 9;
                int innerHeight = height - 9 - 9;
                if (iconFrame > -1) {
                    measureSpriteFrame(uiSprites[6], 12, 0);
                    int iconWidth = sharedBounds[2];
                    int iconHeight = sharedBounds[3];
                    setAnimVisible(iconAnimId, true);
                    int iconX = left;
                    int iconY = top + (innerHeight >> 1) - (iconHeight >> 1);
                    measureSpriteFrame(uiSprites[iconSheet & 0x7f], iconFrame, 0);
                    if (sharedBounds[2] < iconWidth) {
                        iconX += iconWidth - sharedBounds[2] >> 1;
                    } else {
                        iconWidth = sharedBounds[2];
                    }
                    if (sharedBounds[3] < iconHeight) {
                        iconY = top + (innerHeight - sharedBounds[3] >> 1);
                    }
                    setAnimPosition(iconAnimId, iconX, iconY);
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
                    int lines = drawTextById(title, left, top, innerWidth, innerHeight, textStyle);
                    top = top + ((lines * fonts[textStyle & 3].heights[0] & 0xff) + 6)
                            + (lines - 1) * fonts[textStyle & 3].lineSpacing;
                    innerHeight = innerHeight - ((lines * fonts[textStyle & 3].heights[0] & 0xff) + 6)
                            - (lines - 1) * fonts[textStyle & 3].lineSpacing;
                }
                if (message > -1) {
                    int lines = drawTextById(message, left, top, innerWidth, innerHeight, 576);
                    top = top + ((lines * fonts[0].heights[0] & 0xff) + 6) + (lines - 1) * fonts[0].lineSpacing;
                    innerHeight = innerHeight - ((lines * fonts[0].heights[0] & 0xff) + 6)
                            - (lines - 1) * fonts[0].lineSpacing;
                }
                if (menu > -1) {
                    if (iconFrame > -1 && iconBottom > top) {
                        top = iconBottom;
                        innerHeight = iconRemaining;
                    }
                    drawEntryList(left, top, innerWidth, innerHeight, style);
                }
                dirtyMask &= ~8;
            }
        }
    }

    // phase: 0 enter, 1 leave, 2 update, 3 paint, 4 suspend, 5 layout
    private static void dialogHandler(int index, int phase) {
        if (phase == 2) {
            updateEffects();
            if (!animateDialog()) {
                if (isKeyPressed(393248)) {
                    short menu;
                    // Menu slot -1 means there is no menu, so confirm just closes the dialog.
                    if ((menu = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                        int entry;
                        if ((entry = findActionIndex(menu)) != -1) {
                            // The entry reference packs the menu index into the high 16 bits and
                            // entry * 4 into the low 16 bits, since each entry is 4 shorts.
                            // Offsets +2 and +3 hold the action and its argument, e.g. menu 1,
                            // entry 3 gives 0x1000C.
                            int ref = menu << 16 | entry * 4 & 0xffff;
                            if (handleAction(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                                return;
                            }
                        }
                        // If the action did not end the dialog, the content is repainted.
                        dirtyMask |= 8;
                        return;
                    }
                    popScene();
                    if (scriptsWaiting) {
                        queueEvent(17);
                    }
                    return;
                }
                if (isKeyPressed(4352)) {
                    moveSelection(menuSelections[activeMenuIndex] + 1, true);
                    dirtyMask |= 0xf;
                    return;
                }
                if (isKeyPressed(1028)) {
                    moveSelection(menuSelections[activeMenuIndex] - 1, true);
                    dirtyMask |= 0xf;
                    return;
                }
                // The template's soft keys (fields 12 and 13) run their actions.
                runSoftkeyAction();
            }
        } else if (phase == 3) {
            drawTopBar();
            if (bottomHudEnabled) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
            }
            // In the main menu the background repaints only while the dialog grows; elsewhere it
            // repaints every frame.
            if (isScrolling && dialogHeight < dialogTargetHeight || !isScrolling) {
                dirtyMask |= 0xf;
            }
            if ((dirtyMask & 0xf) == 15) {
                paintStateBelow(index, 15);
                dirtyMask |= 8;
                // Flag bit 2 dims the dialog area behind the dialog.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 2) == 2) {
                    fillStripes(0, viewClipX, viewClipY, viewClipWidth, viewClipHeight, 2);
                }
            }
            setClipRect(targetGraphics, 0);
            // Dialogs use menu slot 1; the main menu uses slot 0.
            activeMenuIndex = 1;
            drawDialog(dialogX, dialogY, dialogWidth >> 8, dialogHeight >> 8, dialogStack[(dialogDepth - 1) * 14 + 6],
                    dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 0],
                    dialogStack[(dialogDepth - 1) * 14 + 1], dialogStack[(dialogDepth - 1) * 14 + 3],
                    dialogStack[(dialogDepth - 1) * 14 + 11]);
            // Flag bit 1 draws layer 15 just under the finished dialog.
            if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) == 1 && dialogHeight >= dialogTargetHeight) {
                widgetDirtyBits[15] |= 1;
                paintLayer(15, 205, dialogY + (dialogHeight >> 8) + 2);
                return;
            }
        } else if (phase == 0) {
            // Depth rises here rather than in pushDialog, so the template copied at slot
            // dialogDepth becomes the top entry read at (dialogDepth - 1) * 14. Depth is capped at
            // 16.
            dialogDepth = clamp(dialogDepth + 1, 0, 16);
            dialogHeight = -1;
            dialogWidth = -1;
            if (canSchedule()) {
                startScriptWait(8, 0);
                return;
            }
        } else {
            if (phase == 1) {
                // Music resumes only when isExpanded is set and the closing dialog uses
                // menu 1.
                if (isExpanded && dialogStack[(dialogDepth - 1) * 14 + 11] == 1) {
                    if (queuedAction == -1) {
                        scriptsWaiting = false;
                    }
                    isExpanded = false;
                    SoundPlayer.stopAll();
                    SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
                    restartMusic = false;
                }
                // Icon sprites are released on leave and on suspend. Layout creates the icon
                // again, so each layout pairs with one release.
                if (iconAnimId != -1) {
                    finishAnim(iconAnimId);
                    resumeAnim(iconAnimId);
                    iconAnimId = -1;
                }
                if (pendingEffect != -1) {
                    finishAnim(pendingEffect);
                    resumeAnim(pendingEffect);
                    pendingEffect = -1;
                }
                dialogDepth = clamp(dialogDepth - 1, 0, 16);
                dialogHeight = -1;
                dialogWidth = -1;
                return;
            }
            if (phase == 5) {
                activeMenuIndex = 1;
                short menu;
                if ((menu = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                    buildMenu(menu, dialogStack[(dialogDepth - 1) * 14 + 5], 1);
                }
                dialogTargetHeight = measureDialogHeight(dialogStack[(dialogDepth - 1) * 14 + 9],
                        dialogStack[(dialogDepth - 1) * 14 + 0], dialogStack[(dialogDepth - 1) * 14 + 1],
                        dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 3],
                        dialogStack[(dialogDepth - 1) * 14 + 11]);
                // centre the dialog in its area
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 4) == 4) {
                    // Centring uses the pixel target height, so this must precede the fixed-point
                    // shift.
                    dialogStack[(dialogDepth - 1) * 14 + 7] = (short) (viewClipX + (viewClipWidth >> 1)
                            - (dialogStack[(dialogDepth - 1) * 14 + 9] >> 1));
                    dialogStack[(dialogDepth - 1) * 14 + 8] = (short) (viewClipY + (viewClipHeight >> 1)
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
                resetKeys();
                clearHint();
                clearSelection();
                setSoftkeyRecords(dialogStack[(dialogDepth - 1) * 14 + 12], dialogStack[(dialogDepth - 1) * 14 + 13]);
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) != 1) {
                    setWidgetValue(10, 7, 5894);
                    toolListScrollOffset = -1;
                }
                if (dialogStack[(dialogDepth - 1) * 14 + 3] > -1) {
                    iconAnimId = allocAnim(uiSprites[dialogStack[(dialogDepth - 1) * 14 + 2] & 0x7f], 0, 0, 0,
                            dialogStack[(dialogDepth - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0);
                    // Hidden until drawDialog places it once the dialog is full size.
                    setAnimVisible(iconAnimId, false);
                    return;
                }
            } else if (phase == 4) {
                if (iconAnimId != -1) {
                    finishAnim(iconAnimId);
                    resumeAnim(iconAnimId);
                    iconAnimId = -1;
                }
                if (pendingEffect != -1) {
                    finishAnim(pendingEffect);
                    resumeAnim(pendingEffect);
                    pendingEffect = -1;
                }
                if (menuItemIds[activeMenuIndex][0] == 4356) {
                    menuSelections[activeMenuIndex] = 0;
                }
            }
        }
    }

    private static void openHelp(int titleText, int topic) {
        getWidgetSprite(20, -1).palette = 3;
        setWidgetValue(24, 6, titleText);
        helpTopic = (byte) topic;
        textScrollLine = 0;
        buildMenu(24, 0, 0);
        showPage(24, 0, false);
    }

    private static void layoutHelpPage() {
        changeWidgetFlags(24, 1, isExpanded ? 1 : 3265, -1);
        // Each help page is 4 shorts: item 8's attribute (-1 hides item 8), item 8's text, item
        // 9's text and item 10's text.
        int base = menuSubIndex * 4;
        setWidgetValue(24, 9, helpPages[helpTopic][base + 2]);
        setWidgetValue(24, 10, helpPages[helpTopic][base + 3]);
        if (helpPages[helpTopic][base + 0] > -1) {
            layerWidgets[24][64] = helpPages[helpTopic][base + 0];
            setWidgetValue(24, 8, helpPages[helpTopic][base + 1]);
            showWidget(24, 8);
        } else {
            hideWidget(24, 8);
        }
        setWidgetBounds(24, 9, 0, 167, 240, 15);
        placeMarkers(7, 169, 224, 169, 1);
    }

    private static void openOptionsPage() {
        // Item 12 follows SoundPlayer.enabled. Items 13, 14 and 15 follow bits 4, 8 and 2 of
        // savedFlags.
        setWidgetValue(23, 12, SoundPlayer.enabled ? 4361 : 4356);
        setWidgetValue(23, 13, (savedFlags & 4) == 4 ? 4361 : 4356);
        setWidgetValue(23, 14, (savedFlags & 8) == 8 ? 4361 : 4356);
        setWidgetValue(23, 15, (savedFlags & 2) == 2 ? 4361 : 4356);
        buildMenu(23, 0, 0);
        showPage(23, 0, false);
    }

    private static void layoutOptionRows() {
    	GameCanvas.changeWidgetFlags(23, 1, fromSettings ? 1 : 3265, -1);
    	// Row y for the selected slot, with rows 29 px apart: slot 2 gives 242. placeMarkers receives
    	// selectedY + 2, moved up 72 when opened from settings, which matches the -72 clip in
    	// handlePageState.
    	int selectedY = 186+(cursorSlot*29)-2;
        GameCanvas.setWidgetBounds(23, 7, 0, selectedY, 240, 15);
    	for(int i = 0; i < 4; i++) {
    		// Column entries for slot i in row 23. For i = 0 they are 98 and 66.
    		int x1 = ((12+i)*8)+2;
    		int x2 = ((8+i)*8)+2;
    		if(cursorSlot == i) {
    			GameCanvas.layerWidgets[23][x1] = 533;
    		} else {
    			GameCanvas.layerWidgets[23][x1] = 517;
    			GameCanvas.layerWidgets[23][x2] = 517;
    			if(GameCanvas.scoreStats[16] == 1 && GameCanvas.getSolvedCaseCount() >= 2) {
    				if(i == 1) {
    					GameCanvas.layerWidgets[23][x1] = 537;
    					GameCanvas.layerWidgets[23][x2] = 537;
    				}
    			}
    			if(GameCanvas.scoreStats[16] == 2) {
    				if(i == 1 || i == 2) {
    					GameCanvas.layerWidgets[23][x1] = 537;
    					GameCanvas.layerWidgets[23][x2] = 537;
    				}
    			}
    		}
    	}
    	if(fromSettings) {
    	GameCanvas.placeMarkers(0, selectedY-(-2)-72, 231, selectedY-(-2)-72, 1);
    	} else {
    	GameCanvas.placeMarkers(0, selectedY-(-2), 231, selectedY-(-2), 1);    		
    	}
    	GameCanvas.dirtyFlags[23] |= 1;    	
    }

    private static void openDifficultyPage() {
        buildMenu(2, 2560, 0);
        showPage(26, 0, false);
    }

    private static void showPage(int panel, int spriteId, boolean clearLevelData) {
        cursorSlot = 0;
        menuSubIndex = 0;
        if (panel == 26) {
            // Page 26 opens on slot 1 when progress[1] is 0, otherwise on slot 2.
            cursorSlot = (byte) (progress[1] == 0 ? 1 : 2);
        }

        // Writes two big-endian ints, 4 bytes each, into the record at sceneDataOffsets[sceneIndex +
        // 1]. handlePageState reads the same layout from sceneDataOffsets[sceneIndex].
        sceneDataPos = sceneDataOffsets[sceneIndex + 1];
        writeIntBE(sceneData, sceneDataPos, panel);
        sceneDataPos += 4;
        writeIntBE(sceneData, sceneDataPos, spriteId);
        sceneDataPos += 4;

        // true replaces the current state, and false pushes on top of it.
        if (clearLevelData) {
            replaceScene(10);
            return;
        }
        pushScene(10);
    }

    private static boolean movePageSelection(int panel, int subIndex, int slot) {
        switch (panel) {
            case 22:
                menuSubIndex = (byte) wrapIndex(subIndex, 0, 2);
                setWidgetValue(22, 7, 0x1806 + menuSubIndex);
                setWidgetValue(22, 9, bestScores[menuSubIndex][0]);
                setWidgetValue(22, 12, bestScores[menuSubIndex][1]);
                setWidgetValue(22, 15, bestScores[menuSubIndex][2]);
                setWidgetValue(22, 18, bestScores[menuSubIndex][3]);
                // Parameter 21 shows the sum of the four bestScores values.
                setWidgetValue(22, 21, bestScores[menuSubIndex][0] + bestScores[menuSubIndex][1] + bestScores[menuSubIndex][2] + bestScores[menuSubIndex][3]);
                placeMarkers(59, 66, 174, 66, 1);
                return true;
            case 23:
                if (subIndex != 0) {
                    handleAction(30, 0);
                } else {
                    // Slots that layoutOptionRows marks with 537 are jumped over in the direction of
                    // travel. In mode 1, moving from 0 onto 1 lands on 2, and from 2 onto 1 lands
                    // on 0. In mode 2, a move onto 1 or 2 jumps two slots, for example 0 to 3. The
                    // final clamp keeps the result in 0..3.
                    int newSlot = clamp(slot, 0, 3);
                    if (GameCanvas.scoreStats[16] == 1) {
                    	if(GameCanvas.getSolvedCaseCount() >= 2) {
                    		if(newSlot == 1) {
                    			newSlot = newSlot+(newSlot-cursorSlot);
                    		}
                    	}
                    }
                    if (GameCanvas.scoreStats[16] == 2) {
                    	if(newSlot == 1||newSlot == 2) {
                    		newSlot = newSlot+((newSlot-cursorSlot)*2);
                    	}
                    }
                    cursorSlot = (byte) clamp(newSlot, 0, 3);
                }
                layoutOptionRows();
                break;
            case 24:
                // Each entry spans 4 shorts in helpPages, so a length of 12 gives indices 0..2.
                menuSubIndex = (byte) wrapIndex(subIndex, 0, helpPages[helpTopic].length / 4 - 1);
                cursorSlot = (byte) clamp(slot, 0, textScrollMax);
                textScrollLine = cursorSlot;
                if (slot == 0) {
                    layoutHelpPage();
                    dirtyFlags[24] |= 1;
                } else {
                    dirtyFlags[24] |= 1;
                }
                break;
            case 26:
                moveSelection(slot, true);
                cursorSlot = (byte) menuSelections[activeMenuIndex];
                setWidgetValue(26, 10, 0x180d + cursorSlot);
                dirtyFlags[26] |= 1;
                break;
            default:
                break;
        }
        return false;
    }

    private static void confirmPage(int panel) {
        switch (panel) {
            case 7:
            case 18:
                popScene();
                return;
            case 19:
                // Goes to page 20 instead of the score page only in mode 1, with progress[1] at 0 and
                // getSolvedCaseCount() of at least 4. Otherwise it falls through to popScene and
                // layoutScorePage.
                if (scoreStats[16] == 1 && progress[1] == 0 && getSolvedCaseCount() >= 4) {
                    popScene();
                    showPage(20, 135, false);
                    return;
                }
                break;
            // Case 20 also ends at popScene and layoutScorePage.
            case 20:
                break;
            case 21:
                cursorVisible = true;
                popScene();
                if (getSolvedCaseCount() >= 4) {
                    // The difficulty's last case: the difficulty page marks it finished.
                    progress[scoreStats[16]] = 1;
                    layoutRecordsPage();
                } else {
                	queueEvent(17);
                }
                return;
            case 22:
                popScene();
                if (!recordsFromMenu) {
                	queueEvent(17);
                }
                recordsFromMenu = false;
                return;
            case 23:
                handleAction(30, 0);
                return;
            case 25:
                handleAction(19, 0);
                return;
            case 26:
                handleAction(3, 0);
                SoundPlayer.play(116);
                return;
            default:
                return;
        }
        popScene();
        layoutScorePage();
    }

    private static void handlePageState(int index, int phase) {
        if (phase == 2) {
            int confirmWithSoftKey = 0;
            boolean needsLayout = false;
            switch (sceneLayers[index]) {
            	case 19:
            	case 20:
	                confirmWithSoftKey = 1;
	                needsLayout = true;
	                break;
	            // Falls through to 22, so 21 also sets confirmWithSoftKey. needsLayout is set only when countUpScore()
	            // returns true.
	            case 21:
	                if (countUpScore()) needsLayout = true;
	            case 22:
	                confirmWithSoftKey = 1;
	                break;
	            default:
	                break;
            }

            // Only the first matching direction is handled per call. Setting confirmWithSoftKey also lets key
            // 0x20000 trigger confirmPage.
            if (isKeyPressed(0x1100)) {
            	needsLayout |= movePageSelection(sceneLayers[index], menuSubIndex, cursorSlot + 1);
            } else if (isKeyPressed(0x404)) {
            	needsLayout |= movePageSelection(sceneLayers[index], menuSubIndex, cursorSlot - 1);
            } else if (isKeyPressed(0x2040)) {
            	needsLayout |= movePageSelection(sceneLayers[index], menuSubIndex + 1, 0);
            } else if (isKeyPressed(0x810)) {
            	needsLayout |= movePageSelection(sceneLayers[index], menuSubIndex - 1, 0);
            } else if (isKeyPressed(0x40020 | (confirmWithSoftKey != 0 ? 0x20000 : 0))) {
                confirmPage(sceneLayers[index]);
            } else {
                // The page's soft keys (its layer's records) run their actions.
                runSoftkeyAction();
            }

            if (needsLayout) {
                resetLayout(index);
            }
        } else if (phase == 3) {
            if ((dirtyMask & 15) == 15) {
                paintStateBelow(index, 15);
                if (sceneLayers[index] == 22 && recordsFromMenu) {
                	paintWidget(8,0,false);
                }
                if (sceneLayers[index] == 26) {
                    buildMenu(2, 2560, 0);
                }
            }
            activeMenuIndex = 0;
            if(fromSettings) {
            	if(sceneLayers[index] == 23) {
            		paintLayer(sceneLayers[index], 0, -72);
            	} else {
            		paintLayer(sceneLayers[index], 0, 0);
            	}
            } else {
            	paintLayer(sceneLayers[index], 0, 0);
            }
            if (sceneLayers[index] == 21 || sceneLayers[index] == 19 || sceneLayers[index] == 20) {
                setHint(-1, 0);
            }
            if (sceneLayers[index] == 22) {
            	if(recordsFromMenu) setSoftkeyRecords(0,1);
            }
        } else if (phase == 0) {
        	sceneDataPos = sceneDataOffsets[sceneIndex];
        	int panel = readIntBE(sceneData, sceneDataPos);
        	sceneDataPos += 4;
        	int spriteId = readIntBE(sceneData, sceneDataPos);
        	sceneDataPos += 4;
        	setStateLayer(panel);
        	if(spriteId > 0) {
        		cachedSprites[1] = createSprite(spriteId, 0, true, false);
        	}
        	if(sceneLayers[index] == 19) {
        		// Any previous portrait animation is released before a new one is added, so portraitHandle
        		// refers to at most one.
        		if(portraitHandle != -1) {
	                if(portraitHandle != -1) {
	                	GameCanvas.finishAnim(portraitHandle);
	                	GameCanvas.resumeAnim(portraitHandle);
	                	portraitHandle = -1;
	                }
        		}
        		Sprite portrait = GameCanvas.getWidgetSprite(28, 0);
        		GameCanvas.portraitHandle = GameCanvas.allocAnim(portrait, 0, 147, 133, 1, 0, 3, false,false,  -1, -1, 0, 0);
        	}
        	if(sceneLayers[index] == 20) {
        		if(portraitHandle != -1) {
	                if(portraitHandle != -1) {
	                	GameCanvas.finishAnim(portraitHandle);
	                	GameCanvas.resumeAnim(portraitHandle);
	                	portraitHandle = -1;
	                }
        		}
        		Sprite portrait = GameCanvas.getWidgetSprite(28, 3);
        		GameCanvas.portraitHandle = GameCanvas.allocAnim(portrait, 0, 112, 132, 0, 0, 3, false,false,  -1, -1, 0, 0);
        	}
        } else if (phase == 1) {
        	sceneDataPos = sceneDataOffsets[sceneIndex];
        	int panel = 0;
        	// Skips the first int of the record. Only the sprite id is needed to undo what the
        	// phase == 0 branch created.
        	sceneDataPos += 4;
        	int spriteId = readIntBE(sceneData, sceneDataPos);
        	sceneDataPos += 4;
        	if(spriteId > 0) {
        		if(cachedSprites[1] != null) {
        			cachedSprites[1].release();
        			cachedSprites[1] = null;
        		}
        	}
        	if(sceneLayers[index] == 19 || sceneLayers[index] == 20) {
	            if(portraitHandle != -1) {
	            	GameCanvas.finishAnim(portraitHandle);
	            	GameCanvas.resumeAnim(portraitHandle);
	            	portraitHandle = -1;
	            }
        	}
        } else if (phase == 5) {
        	movePageSelection(sceneLayers[index], menuSubIndex, cursorSlot);
            if (sceneLayers[index] == 24) {
                setAnimVisible(choiceMarkerFirstId, true);
                setAnimVisible(choiceMarkerSecondId, true);
            }
            showCursor();
            dirtyMask |= 15;
            dirtyFlags[sceneLayers[index]] |= 1;
        }
    }

    private static void handleInfoPanelState(int phase) {
        if (phase == 2) {
            int key = 0;
            // The first matching key wins, so 0x60000 takes priority over 0x10000 and so on down
            // the chain. key stays 0 if none match.
            if (isKeyPressed(0x60000)) {
                key = 25;
            } else if (isKeyPressed(0x10000)) {
                key = 26;
            } else if (isKeyPressed(0x400)) {
                key = 21;
            } else if (isKeyPressed(0x1000)) {
                key = 32;
            } else if (isKeyPressed(0x800)) {
                key = 23;
            } else if (isKeyPressed(0x2000)) {
                key = 24;
            } else if (isKeyPressed(0x2)) {
                key = 2;
            } else if (isKeyPressed(0x4)) {
                key = 3;
            } else if (isKeyPressed(0x8)) {
                key = 4;
            } else if (isKeyPressed(0x10)) {
                key = 5;
            } else if (isKeyPressed(0x20)) {
                key = 6;
            } else if (isKeyPressed(0x40)) {
                key = 7;
            } else if (isKeyPressed(0x80)) {
                key = 8;
            } else if (isKeyPressed(0x100)) {
                key = 9;
            } else if (isKeyPressed(0x200)) {
                key = 10;
            } else if (isKeyPressed(0x1)) {
                key = 1;
            } else if (isKeyPressed(0x4000)) {
                key = 11;
            }
            if (InfoPanel.hasImage(key)) {
                handleAction(39, 1);
                return;
            }
        } else if (phase == 3) {
            InfoPanel.draw(targetGraphics);
        } else if (phase == 0) {
            savedFlags &= ~64;
            saveSection(1);
            saveSaveData();
            InfoPanel.load(new String(getText(5379)));
        } else if (phase == 1) {
        } else if (phase == 5) {
            setSoftkeyRecords(0, 0);
        }
    }

    private static void sizeBoard(int toolCount) {
        // Input is capped at 28 and scaled to a percentage. 15 gives 53, which is past the 50
        // threshold.
        int capped = clamp(toolCount, 0, 28);
        int percent = (capped * 100) / 28;
        switch (GameCanvas.scoreStats[16]) {
	        case 0:
	        	boardColumns = 4; boardRows = 3;
	        	break;
	        case 1:
	        	boardColumns = 4; boardRows = (byte) (3+(percent > 50 ? 1 : 0));
	        	break;
	        case 2:
				boardColumns = (byte) (4+(percent > 50 ? 1 : 0));
				boardRows = 4;
			break;
	        default:
	        	break;
        }
        boardColumns = (byte) clamp(boardColumns, 3, 6);
        boardRows = (byte) clamp(boardRows, 3, 4);
        byte cardCount;
        // Pairs need an even card count, so an odd product gains one column.
        if ((cardCount = (byte) ((boardColumns * boardRows))) % 2 == 1) {
            boardColumns = (byte) clamp(++boardColumns, 3, 6);
        }
		// Allows 8000 per pair. A 4 by 3 board has 6 pairs, giving 48000.
		startTimer(((boardColumns*boardRows)>>1)*8000, 180);
        boardReady = false;
    }

    private static void dealCards() {
    	byte faceCount = (byte) 6;
    	// Allows at most 6 distinct faces, and never more than the number of pairs. 12 cards give
    	// 6 faces.
    	faceCount = (byte) clamp(faceCount, 0, (boardColumns * boardRows)>>1);
        Random random = new Random(System.currentTimeMillis());
        // Centres the grid using a 35 px column pitch, without the trailing gap. The shift applies
        // after the subtraction. With viewWidth 240 and 4 columns, (240 - 134) >> 1 = 53.
        short startX = (short)(viewWidth - (boardColumns * 35 - 6) >> 1);
        short startY = (short)(viewHeight - (boardRows * 36 - 25) >> 1);
        // Each card face gets two cards per pair; faces are then drawn at random until used up.
        byte[][] faces = new byte[faceCount][2];
        int i;
        // Adds two cards per pair, cycling faces from frameCounter. With 8 pairs and 6 faces
        // starting at 0, faces 0 and 1 get four cards and the rest get two.
        for(i = 0; i < (boardColumns * boardRows)>>1; i++) {
            byte face = (byte) ((frameCounter + i) % faceCount);
            faces[face][0] = face;
            faces[face][1]++;
           faces[face][1]++;
        }
        short column = 0;
        short row = 0;
        int gridSize = spriteObjects[activeLevel].length;
        // Stops at the end of the row or at the first actor with slot 73 or more. Actors past
        // the card count are hidden instead of placed.
        for(i = 0; i < gridSize && spriteObjects[activeLevel][i].slot < 73; i++) {
        		if(i < (boardColumns * boardRows)) {
                    short cardX = (short)(startX + 35 * column);
                    short cardY = (short)(startY + 36 * row);
                    int faceSlot;
					// Draws a live face slot from 0 to faceCount-1. The sign flip is needed because
					// Random.nextInt() can be negative and Java's % keeps the sign of the
					// dividend.
					if((faceSlot = random.nextInt() % faceCount) < 0) {
						faceSlot = -faceSlot;
					}
                    spriteObjects[activeLevel][i].setParam(3, faces[faceSlot][0]);
                    faces[faceSlot][1]--;
                    if(faces[faceSlot][1] == 0) {
                    	// When a face runs out of cards, the last live slot moves into its place
                    	// and faceCount shrinks, so later draws never pick an exhausted face. faceCount
                    	// reaches zero only once every counted card has been placed.
                    	faces[faceSlot][0] = faces[--faceCount][0];
                    	faces[faceSlot][1] = faces[faceCount][1];
                    }
                    GameCanvas.targets[activeLevel][i].setAttr(2, cardX);
                    GameCanvas.targets[activeLevel][i].setAttr(3, cardY);
                    spriteObjects[activeLevel][i].setAttr(2, cardX);
                    spriteObjects[activeLevel][i].setAttr(3, cardY);
                    // Value 5 of 3 marks a face-down card. flipHoveredCard only flips cards in
                    // this state.
                    spriteObjects[activeLevel][i].setAttr(5, 3);
                    spriteObjects[activeLevel][i].setParam(5, 2);
                    spriteObjects[activeLevel][i].refresh();
                    setItemState(GameCanvas.targets[activeLevel][i].slot, 6, GameCanvas.targets[activeLevel][i].getAttr(1));
                    setItemAttribute(spriteObjects[activeLevel][i].slot, 6, spriteObjects[activeLevel][i].getAttr(1));
                    column++;
                    // Fills row-major, moving to the next row after boardColumns cards.
                    if(column >= boardColumns) {
                        column = 0;
                        row++;
                    }
                } else {
                    setItemState(GameCanvas.targets[activeLevel][i].slot, 4, GameCanvas.targets[activeLevel][i].getAttr(1));
                    setItemAttribute(spriteObjects[activeLevel][i].slot, 0, spriteObjects[activeLevel][i].getAttr(1));
                }
        }
        firstFlipped = -1;
        cardsLeft = (byte)((boardColumns * boardRows));
		matchStreak = 0;
		missStreak = 0;
        // One hint slot per pair, holding -1 until that pair is matched.
        hintList = new int[cardsLeft>>1];
        for(i = 0; i < hintList.length; i++) {
        	hintList[i] = -1;
        }
        moveCursorToPoint(0);
        boardReady = true;        
    }

    // Moves a cell index by (shiftX, shiftY) on a wrapX by wrapY grid, wrapping around at the edges.
    private static int wrapGridIndex(int index, int wrapX, int wrapY, int shiftX, int shiftY) {
        // -1, meaning nothing selected, passes through unchanged.
        if(index == -1)  {
        	return -1;
        }
        int row = index / wrapX;
        int column = index % wrapX;
        row += shiftY;
        column += shiftX;
        // Only a one-step overshoot wraps to the opposite edge, and a column wrap keeps the row.
        // Example: index 7 on a 4 by 3 grid with shiftX 1 is row 1, column 3, which wraps to
        // column 0 and gives 4.
        if(shiftY >= 0) {
            if(row >= wrapY) {
                row = 0;
            }
        } else if(row < 0) {
            row = wrapY - 1;
        }
        if(shiftX >= 0) {
            if(column >= wrapX) {
                column = 0;
            }
        } else if(column < 0) {
            column = wrapX - 1;
        }
        column = column + (row * wrapX);
        return column;
    }

    private static void flipHoveredCard() {
        int index;
        if((index = hoverTarget) != -1) {
            Actor card;
            // Only face-down cards react. Selecting a card that is already open, including the
            // first card of the pair, does not count as a second flip.
            if((card = spriteObjects[activeLevel][index]).getAttr(5) == 3) {
                card.setAttr(5, 1);
                card.setParam(5, 8);
                card.refresh();
                resolvePair(index);
            }
        }
    }

    private static void resolvePair(int index) {
        short face = spriteObjects[activeLevel][index].getParam(3);
        // -1 means no card is waiting. The first flip only records its index, and the second flip
        // decides match or miss.
        if(firstFlipped == -1) {
            firstFlipped = index;
        } else {
            short firstFace = spriteObjects[activeLevel][firstFlipped].getParam(3);
            recordPairAttempt(firstFace == face);
            if(firstFace == face) {
            	// This is the index of the match in hintList: the pairs already matched before
            	// cardsLeft is reduced. With 12 cards and 8 left, the slot is 2.
            	int slot = ((boardColumns * boardRows)-cardsLeft)>>1;
            	hintList[slot] = face;
				matchStreak++;
				missStreak = 0;
                markPair(index, firstFlipped, true);
                cardsLeft -= 2;
                SoundPlayer.play(121);
                if(cardsLeft <= 0) {
                    SoundPlayer.play(108);
                	// The previous filterType is kept in lastFilterType before switching to 6.
                	lastFilterType = filterType;
                	filterType = 6;
                    pushDialog(6916, -1, 134, -1);
                	completeMinigame(false, 520);
                    recordTimeLeft((short) timerBarWidth, (short) timerBarMaxWidth);
                	nextState = 5;
                }
            } else {
            	missStreak++;
            	matchStreak = 0;
                markPair(index, firstFlipped, false);
                // turnBacksPending is incremented on every miss.
                turnBacksPending++;
            }
            // Cleared on both outcomes, so the next flip starts a new pair.
            firstFlipped = -1;
        }
    }

    private static void markPair(int cardA, int cardB, boolean found) {
        int anim = 2;
        int playMode = 4;
        if(!found) {
            anim = 0;
            playMode = 8;
        }
        spriteObjects[activeLevel][cardA].setAttr(5, anim);
        spriteObjects[activeLevel][cardA].setParam(5, playMode);
        spriteObjects[activeLevel][cardA].refresh();
        spriteObjects[activeLevel][cardB].setAttr(5, anim);
        spriteObjects[activeLevel][cardB].setParam(5, playMode);
        spriteObjects[activeLevel][cardB].refresh();
    }

    private static void startMemoryGame() {
    	resetMemoryCounters();
        int last = (itemTable[1].length/2)-1;
        int toolCount = 0;
        // Counts entries from the end of itemTable[1] down to index 7, stepping over pairs of
        // shorts. An entry counts when the low byte of its first short is nonzero.
        for(int i = last; i >= 7; i--) {
            if((itemTable[1][i*2+0] & 0xFF) != 0) {
                toolCount++;
            }
        }
        // Must run before dealCards, which sizes and lays out the board from boardColumns and
        // boardRows.
        sizeBoard(toolCount);
        dealCards();
        if (setSceneState(8, 2)) {
            saveSection(5);
            saveSection(6);
        }
    	lastFilterType = filterType;
    	filterType = 4;
        timeoutHandled = false;
    }

	/**
	 * handleMemoryState and handleCompareState branch on the same codes: 2 runs the per-frame logic, 3 draws, 0 and
	 * 5 set up, and 1 and 4 end by clearing cursorVisible.
	 */

    private static void handleMemoryState(int phase) {
        if (phase == 2) {
            if (isAnimationVisible(cursorHandles[0])) {
                setAnimVisible(cursorHandles[0], false);
            }
            if (!isKeyPressed(65536) && !takeEvent(20)) {
                if (isKeyPressed(262176)) {
                    handleAction(23, 0);
                }
                if (takeEvent(4)) {
                    dirtyFlags[6] |= 1;
                    setWidgetValue(11, 4, 7689);
                    setWidgetType(11, 4, 0);
                    if (shownLabelId != 7689) {
                        shownLabelId = 7689;
                    }
                }
                // nextState 0 starts the game on the first update and 1 finishes setup on the
                // next. After that, -1 leaves only the per-frame work.
                if (nextState == 0) {
                    boardReady = true;
                    startMemoryGame();
                    nextState = 1;
                    resetTimerBar();
                } else if (nextState == 1) {
                    hoverTarget = 0;
                    // cursorState keeps its bits in 0xf000 and ORs in the level's param 6. For
                    // example, 0x3005 with param 0x0020 gives 0x3020.
                    cursorState = levelSettings[activeLevel].getParam(6) | cursorState & 0xf000;
                    nextState = -1;
                } else if (nextState == 4) {
                    // Copies 14 shorts from dialogTemplates[28] into record dialogDepth of dialogStack;
                    // dialogDepth 2 fills dialogStack[28..41]. Then state 11 takes over.
                    System.arraycopy(dialogTemplates, 28, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    return;
                }
                if (nextState != 5) {
                    // When the timer has expired and timeoutHandled is clear, nextState 4 makes the
                    // next update store the record and leave.
                    if (!tickTimer() && !timeoutHandled) {
                        SoundPlayer.play(109);
                        pushDialog(6915, -1, 134, -1);
                        nextState = 4;
                    } else {
                        dirtyFlags[11] |= 1;
                        dirtyFlags[6] |= 1;
                    }
                }
                updateCursor();
                handleBarButtons();
                updateSelection();
                updateScripts();
                return;
            }
            finishMemoryGame(cardsLeft <= 0);
            saveState();
            saveSaveData();
            queueSimpleTransitionCommands(returnRoom, false);
            removeCommand(51);
            replaceScene(6);
            return;
        }
        if (phase == 3) {
            drawTopBar();
            if (bottomHudEnabled) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
            }
            paintLayer(6, 0, 18);
            if (roomIndex == 8 && turnBacksPending > 0) {
                int changed = 0;
                Object placeholder = null;
                // The scan stops at the first actor with slot 73 or more instead of skipping it,
                // so actors after it are never checked.
                for (int k = 0; k < spriteObjects[activeLevel].length && spriteObjects[activeLevel][k].slot < 73; k++) {
                    Actor actor;
                    if ((actor = spriteObjects[activeLevel][k]).getAttr(6) != 0 && actor.getAttr(5) == 0 && actor.animFrame >= actor.getLength() - 1) {
                        actor.setAttr(5, 3);
                        actor.setParam(5, 2);
                        actor.refresh();
                        changed = 1;
                    }
                }
                // turnBacksPending drops once per frame in which any actor changed, not once per actor.
                if (changed != 0) {
                    turnBacksPending--;
                }
            }
            drawViewObjects();
            if (hintList != null) {
                screenGraphics.setClip(0, 34, 240, 25);
                activeSprites[levelObjects[activeLevel][75].spriteIndex].paint(screenGraphics, 0, 0, 34, 0, 0, 0);
                // Hints are centred 16 px apart on a 240-wide strip; 3 hints start at (240 - 48) /
                // 2 = 96.
                int x = 240 - hintList.length * 16 >> 1;
                for (int k = 0; k < hintList.length; k++) {
                    Sprite sprite;
                    Graphics target;
                    int frame;
                    if (hintList[k] == -1) {
                        sprite = activeSprites[levelObjects[activeLevel][76].spriteIndex];
                        target = screenGraphics;
                        frame = 11;
                    } else {
                        // palette is set on the shared sprite and stays at the last hint's
                        // value after the loop.
                        activeSprites[levelObjects[activeLevel][76].spriteIndex].palette = hintList[k];
                        sprite = activeSprites[levelObjects[activeLevel][76].spriteIndex];
                        target = screenGraphics;
                        frame = 12;
                    }
                    sprite.paint(target, frame, x, 40, 0, 0, 0);
                    x += 16;
                }
            }
        } else {
            if (phase == 0) {
                setWidgetBounds(6, 0, 0, 0, 240, 16);
                setWidgetBounds(6, 1, 30, 4, 180, 9);
                if (levelSettings[activeLevel].getParam(12) != -1) {
                    SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                }
                // returnRoom keeps the previous room so that phase 1 can restore it.
                returnRoom = roomIndex;
                // The scene data starts with a 4-byte big-endian room id; sceneDataPos is left just
                // past it.
                sceneDataPos = sceneDataOffsets[sceneIndex];
                roomIndex = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                queueTransitionCommands(roomIndex, false);
                pushScene(6);
                scrollMinX = 0;
                scrollMaxX = -1;
                boardReady = false;
                // selectedCaseObject counts the four leading records too, so subtracting 4 gives the cell
                // index used by the (i + 4) * 12 addressing.
                minigameEvidence = selectedCaseObject - 4;
                hoverTarget = -1;
                nextState = 0;
                topHudEnabled = true;
                return;
            }
            if (phase == 1) {
                if (levelSettings[activeLevel].getParam(12) != -1) {
                    SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                }
                scrollMinX = 0;
                scrollMaxX = -1;
                // Like phase 4, this falls through to clearing cursorVisible.
                roomIndex = returnRoom;
            } else {
                if (phase == 5) {
                    clampCamera();
                    setView(0, 43, 240, 216);
                    // -1 marks the scroll range as not yet set; phases 0 and 1 set it.
                    if (scrollMaxX == -1) {
                        scrollMinX = 0;
                        scrollMaxX = worldWidth;
                    }
                    resetCursorSlots();
                    initHoverCorners();
                    moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
                    cursorState = levelSettings[activeLevel].getParam(6) | cursorState & 0xf000;
                    showCursor();
                    hideWidget(11, 13);
                    hideWidget(11, 14);
                    setWidgetValue(11, 14, -1);
                    setWidgetValue(11, 4, levelSettings[activeLevel].getParam(7));
                    setWidgetType(11, 4, 0);
                    if (shownLabelId != levelSettings[activeLevel].getParam(7)) {
                        shownLabelId = levelSettings[activeLevel].getParam(7);
                    }
                    dirtyFlags[11] |= 1;
                    setupActionPanel(6919, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                    setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
                    setHint(0, 0);
                    viewWidth = 240;
                    worldWidth = viewWidth;
                    scrollMinX = 0;
                    scrollMaxX = 240;
                    dirtyFlags[6] |= 1;
                    // restartMusic is cleared once the level track starts, so only the first entry
                    // with it set restarts music.
                    if (restartMusic && levelSettings[activeLevel].getParam(12) != -1) {
                        SoundPlayer.stopAll();
                        SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
                        restartMusic = false;
                        return;
                    }
                    return;
                }
                if (phase != 4) {
                    return;
                }
            }
            cursorVisible = false;
        }
    }

    // Compares one cell of the left half with its twin in the right half and marks the result.
    private static int compareCell(int index) {
        int total = columnCounts[activeLevel] * levelHeights[activeLevel];
        // Indexes past the last left-half cell return -1, which checkMatch reads as the end of
        // scoring.
        if (index >= total) {
            return -1;
        }
        int matches = 0;
        int color = -38400;
        int col = index % columnCounts[activeLevel];
        int row = (index - col) / columnCounts[activeLevel];
        // The twin sits columnCounts further along the same row, so every row needs at least twice
        // columnCounts entries.
        if (mapLayers[activeLevel][row][col] == mapLayers[activeLevel][row][col + columnCounts[activeLevel]]) {
            matches++;
            color = -16711936;
        }
        fillStripesOn(color, (columnCounts[activeLevel] + col) * tileWidths[activeLevel], row * tileHeights[activeLevel], tileWidths[activeLevel], tileHeights[activeLevel], 2, scrollBufferGraphics);
        int percent;
        // matches is 0 or 1, so each in-range call yields 0 or 100/total rounded down. With total
        // 16 a full match sums to 16 * 6 = 96, which just reaches the threshold in checkMatch.
        // With total 25 each match gives 4, so 24 of 25 also reach 96.
        return percent = matches * 100 / total;
    }

    private static int countMatchingCells(int value) {
        int count = 0;
        if (panelAction == 1) {
            for (int i = 0; i < 62; i++) {
                // Records 0..3 are skipped: cell i starts at short (i + 4) * 12, so cell 0 starts
                // at 48. Its item id is the high byte of the record's second short.
                int pos = (i + 3 + 1) * 12;
                // Mode 1 counts cells whose first short has bits 0x1 and 0x2 clear and 0x400 set.
                // Mode 2 needs both 0x400 and 0x2 set (0x402 = 1026). Any other mode counts
                // nothing.
                if (itemTable[caseObjects[pos + 1] >> 8][13] == value && (0xff & caseObjects[pos + 0] & 2) != 2 && (0xff & caseObjects[pos + 0] & 1) != 1
                        && (0xff00 & caseObjects[pos + 0] & 0x400) == 0x400) {
                    count++;
                }
            }
        } else if (panelAction == 2) {
            for (int i = 0; i < 62; i++) {
                int pos = (i + 3 + 1) * 12;
                if (itemTable[caseObjects[pos + 1] >> 8][13] == value && (caseObjects[pos + 0] & 0x402) == 0x402) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean containsCell(int cell, int group) {
        // A group of -1 matches no cell.
        if (group > -1) {
            for (int i = 0; i < caseObjectLists[group].length; i++) {
                // caseObjectLists holds record numbers, which run 4 ahead of cell indices.
                if (caseObjectLists[group][i] - 4 == cell) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsSlot(int slot, int count) {
        for (int i = 0; i < count; i++) {
            if (slot == compareMapIds[i]) {
                return true;
            }
        }
        return false;
    }

    private static void setupCandidates() {
        int pos = (minigameEvidence + 3 + 1) * 12;
        int groupIndex = findRoomOfObject(minigameEvidence);
        // The extra entry is for the minigameEvidence cell, which the loop below takes even when its flags
        // fail the test.
        int count = countMatchingCells(itemTable[caseObjects[pos + 1] >> 8][13]) + 1;
        short value = itemTable[caseObjects[pos + 1] >> 8][13];
        int total = getSheetMapCount(findSheetWithMap(levelSettings[activeLevel].spriteIndex));
        int offset;
        // Cells in the minigameEvidence cell's group all share sprite offset. Other cells take sprites from
        // next upward, wrapping to 0. A total of 0 makes this modulo throw.
        int next = (offset = frameCounter % total) + 1;
        compareEvidence = new int[count];
        compareMapIds = new int[count];
        int n = 0;
        int cell = 48;
        if (panelAction == 1) {
            for (int i = 0; i < 62; i++) {
                if (itemTable[caseObjects[cell + 1] >> 8][13] == value && ((0xff & caseObjects[cell + 0] & 1) != 1 && (0xff & caseObjects[cell + 0] & 2) != 2
                        && (0xff00 & caseObjects[cell + 0] & 0x400) == 0x400 || i == minigameEvidence)) {
                    compareEvidence[n] = i;
                    int[] positions;
                    int idx;
                    short firstSprite;
                    int spriteOffset;
                    if (groupIndex != -1) {
                        if (!containsCell(i, groupIndex)) {
                            if (next == offset) {
                                next++;
                            }
                            if (next >= total) {
                                next = 0;
                            }
                            compareMapIds[n++] = levelSettings[activeLevel].spriteIndex + next;
                            next++;
                        } else {
                            positions = compareMapIds;
                            idx = n;
                            n++;
                            firstSprite = levelSettings[activeLevel].spriteIndex;
                            spriteOffset = offset;
                            positions[idx] = firstSprite + spriteOffset;
                        }
                    } else {
                        // With no group, every cell gets a sprite not yet used among the first n
                        // slots. This loop ends only while the sprite range still has an unused
                        // one.
                        do {
                            if (++next >= total) {
                                next = 0;
                            }
                        } while (containsSlot(levelSettings[activeLevel].spriteIndex + next, n));
                        positions = compareMapIds;
                        idx = n;
                        n++;
                        firstSprite = levelSettings[activeLevel].spriteIndex;
                        spriteOffset = next;
                        positions[idx] = firstSprite + spriteOffset;
                    }
                }
                cell += 12;
            }
        } else if (panelAction == 2) {
            if (groupIndex == 4) {
                // In mode 2, group 4 pins the shared sprite to 3, while next was already derived
                // from the original offset.
                offset = 3;
            }
            for (int i = 0; i < 62; i++) {
                if (itemTable[caseObjects[cell + 1] >> 8][13] == value && ((caseObjects[cell + 0] & 0x402) == 0x402 || minigameEvidence == i)) {
                    compareEvidence[n] = i;
                    if (containsCell(i, groupIndex)) {
                        compareMapIds[n++] = levelSettings[activeLevel].spriteIndex + offset;
                    } else {
                        if (next == offset) {
                            next++;
                        }
                        if (next >= total) {
                            next = 0;
                        }
                        compareMapIds[n++] = levelSettings[activeLevel].spriteIndex + next;
                        next++;
                    }
                }
                cell += 12;
            }
        }
        shuffleSlots();
        revealedCount = 1;
    }

    private static void shuffleSlots() {
        int last = compareEvidence.length - 1;
        // At step i the range is length - 1 - i, so i + r never passes length - 2 and the swap
        // stays in bounds. With one candidate the loop does not run, which also avoids a modulo by
        // zero.
        for (int i = 0; i < compareEvidence.length - 1; i++) {
            long now;
            int r = (int) ((now = System.currentTimeMillis()) % last);
            int tmpCard = compareEvidence[i];
            int tmpPos = compareMapIds[i];
            compareEvidence[i] = compareEvidence[i + r];
            compareMapIds[i] = compareMapIds[i + r];
            compareEvidence[i + r] = tmpCard;
            compareMapIds[i + r] = tmpPos;
            last--;
        }
        // The minigameEvidence cell must sit at index 0, because revealPair always pairs slot 0 with slot
        // revealedCount.
        moveSlotToFront(minigameEvidence);
        int range;
        // Avoid the first two slots sharing the same sprite.
        if ((range = compareEvidence.length - 1) > 1 && compareMapIds[0] == compareMapIds[1]) {
            // This needs at least 3 candidates. With 5 candidates, range becomes 3 and r falls in 1..3, so
            // slot 1 swaps with one of slots 2..4. The slot swapped in is not rechecked.
            range--;
            long now;
            int r = (int) ((now = System.currentTimeMillis()) % range) + 1;
            int tmpCard = compareEvidence[1];
            int tmpPos = compareMapIds[1];
            compareEvidence[1] = compareEvidence[1 + r];
            compareMapIds[1] = compareMapIds[1 + r];
            compareEvidence[1 + r] = tmpCard;
            compareMapIds[1 + r] = tmpPos;
        }
    }

    private static void moveSlotToFront(int value) {
        for (int i = 0; i < compareEvidence.length; i++) {
            if (compareEvidence[i] == value) {
                int tmpCard = compareEvidence[0];
                int tmpPos = compareMapIds[0];
                compareEvidence[0] = compareEvidence[i];
                compareEvidence[i] = tmpCard;
                compareMapIds[0] = compareMapIds[i];
                compareMapIds[i] = tmpPos;
                return;
            }
        }
    }

    private static void revealPair(int index) {
        pairMapIds[0] = compareMapIds[0];
        pairMapIds[1] = compareMapIds[revealedCount];
        buildLayerFromBlocks(pairMapIds, 0, true);
        buildTileLayer();
        setWidgetValue(sceneLayers[index], 2, itemTable[caseObjects[(compareEvidence[revealedCount] + 3 + 1) * 12 + 1] >> 8][1]);
        setWidgetValue(sceneLayers[index], 1, itemTable[caseObjects[(minigameEvidence + 3 + 1) * 12 + 1] >> 8][1]);
    }

    private static void resetCountdown(boolean enabled) {
        timerPhase = false;
        timerEnabled = enabled;
        // Starting at -1 makes the first counted tick 0.
        timerTicks = -1;
    }

    private static void updateTimer() {
        if (timerEnabled) {
            timerPhase = !timerPhase;
            // Ticks advance on every second call. From a reset the count reaches 3 on the seventh
            // call, which stops the timer.
            if (timerPhase) {
                timerTicks++;
                if (timerTicks == 3) {
                    resetCountdown(false);
                    // The first expiry starts the board. A later one stores dialogTemplates[14..27] in
                    // dialogStack and switches to state 11.
                    if (!boardReady) {
                        boardReady = true;
                        introShown = false;
                        lastFilterType = filterType;
                        filterType = 4;
                        startTimer(5000, 120);
                        setWidgetBounds(6, 0, 0, 0, 0, 0);
                        setWidgetBounds(6, 1, 60, 2, 120, 7);
                        timeoutHandled = false;
                        if (entryCellMatched) {
                            clampCamera();
                            return;
                        }
                    } else {
                        System.arraycopy(dialogTemplates, 14, dialogStack, dialogDepth * 14, 14);
                        pushScene(11);
                        nextState = 2;
                    }
                    return;
                }
            }
            timerColor = timerTicks == 0 ? 0 : timerTicks == 1 ? -3346706 : -13421773;
        }
    }

    private static void drawTimer() {
        if (timerEnabled) {
            fillStripesOn(timerColor, timerPhase ? 0 : tileWidths[activeLevel] << 2, timerTicks, tileWidths[activeLevel] << 2, tileHeights[activeLevel] << 2, 3, scrollBufferGraphics);
        }
    }

    /**
     * compareEvidence is dropped before setupCandidates rebuilds it. That call leaves revealedCount at
     * 1, so the first pair is slots 0 and 1.
     */
    private static void startComparison(int index) {
        matchFound = false;
        matchClaimed = false;
        compareEvidence = null;
        scoredCells = 0;
        scoreAccumulator = 0;
        setupCandidates();
        revealPair(index);
        setWidgetValue(sceneLayers[index], 2, itemTable[caseObjects[(compareEvidence[revealedCount] + 3 + 1) * 12 + 1] >> 8][1]);
        setWidgetValue(sceneLayers[index], 1, itemTable[caseObjects[(minigameEvidence + 3 + 1) * 12 + 1] >> 8][1]);
        startTimer(5000, 120);
        setWidgetBounds(6, 0, 0, 0, 0, 0);
        setWidgetBounds(6, 1, 60, 2, 120, 7);
        timeoutHandled = false;
        handleAction(37, 0);
    }

    private static void drawRemaining() {
        int y = 110;
        targetGraphics.setClip(0, 0, 240, 320);
        // One marker is drawn per candidate not yet revealed, 6 px apart from x 110 on row 238. For
        // example, 5 candidates with 2 revealed give markers at x 110, 116 and 122.
        for (int i = 0; i < compareEvidence.length - revealedCount; i++) {
            uiSprites[6].paint(targetGraphics, 9, y, 238, 0, 0, 0);
            y += 6;
        }
    }

    private static void checkMatch() {
        int progressValue;
        // Each call scores one cell and advances scoredCells. A full check takes total + 1 calls:
        // one per cell, plus the call that gets -1 and decides.
        if ((progressValue = compareCell(scoredCells++)) != -1) {
            scoreAccumulator += progressValue;
            return;
        }
        boolean matched;
        // matchFound only becomes true here and is cleared in startComparison, so once set it holds for
        // the rest of the comparison.
        if (matched = scoreAccumulator >= 96) {
            matchFound = true;
        }
        // The round is lost whenever the computed outcome differs from matchClaimed. So a full
        // match while matchClaimed is false also takes this branch.
        if (matched != matchClaimed) {
            pushDialog(6913, -1, 134, -1);
            pushDialog(6925, -1, 134, -1);
            nextState = 4;
            SoundPlayer.play(109);
            return;
        }
        if (matchFound) {
            pushDialog(6917, -1, 134, -1);
            pushDialog(6921, -1, 134, -1);
            SoundPlayer.play(108);
            completeMinigame(true, 520);
            return;
        }
        // With candidates left, nextState 3 makes the next update reveal the following candidate against the
        // minigameEvidence cell.
        if (revealedCount < compareEvidence.length - 1) {
            pushDialog(6921, -1, 134, -1);
            nextState = 3;
            return;
        }
        pushDialog(6924, -1, 134, -1);
        pushDialog(6921, -1, 134, -1);
        SoundPlayer.play(108);
        completeMinigame(true, 528);
    }

    private static void handleCompareState(int index, int phase) {
        if (phase == 2) {
            if (isKeyPressed(65536) || takeEvent(20)) {
                // recordCompareResult runs only when the round is left with candidates still unrevealed.
                if (revealedCount < compareEvidence.length - 1) {
                    recordCompareResult(matchFound);
                }
                saveState();
                saveSaveData();
                queueSimpleTransitionCommands(returnRoom, false);
                removeCommand(51);
                replaceScene(6);
                return;
            }
            if (isKeyPressed(393248)) {
                handleAction(37, 0);
                if (nextState == -1) {
                    matchClaimed = true;
                    nextState = 2;
                }
            }
            switch (nextState) {
                case 0:
                    startComparison(index);
                    nextState = -1;
                    resetCountdown(false);
                    break;
                case 2:
                    setSoftkeyRecords(levelSettings[activeLevel].getParam(10), 0);
                    // The match is scored only while the scroll position differs from the board
                    // position in tiles.
                    if (scrollTileX != -scrollBufferWidth / tileWidths[activeLevel] || scrollTileY != -scrollBufferHeight / tileHeights[activeLevel]) {
                        checkMatch();
                    }
                    return;
                case 3:
                    revealedCount++;
                    revealPair(index);
                    widgetDirtyBits[sceneLayers[index]] |= 8;
                    widgetDirtyBits[sceneLayers[index]] |= 4;
                    startTimer(5000, 120);
                    setWidgetBounds(6, 0, 0, 0, 0, 0);
                    setWidgetBounds(6, 1, 60, 2, 120, 7);
                    resetTimerBar();
                    timeoutHandled = false;
                    scoreAccumulator = 0;
                    scoredCells = 0;
                    nextState = -1;
                    break;
                case 4:
                    System.arraycopy(dialogTemplates, 28, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    return;
                default:
                    break;
            }
            // timeoutHandled makes the countdown start only once per expiry; it is cleared when a candidate
            // or the comparison starts.
            if (!tickTimer() && !timeoutHandled) {
                resetCountdown(true);
                timeoutHandled = true;
            } else {
                dirtyFlags[5] |= 1;
            }
            updateCursor();
            handleBarButtons();
            updateTimer();
            updateSelection();
            updateScripts();
            // phase 0 zeroes layerSoftkeys[5], so this sets it once on the first update after entry.
            if (layerSoftkeys[5][0] == 0) {
                layerSoftkeys[5][0] = 2;
                layerSoftkeys[5][1] = 15;
                return;
            }
        } else {
            if (phase == 3) {
                drawTopBar();
                if (bottomHudEnabled) {
                    paintLayer(10, 0, 0);
                    drawAnimatedBoxes();
                }
                renderMap(true);
                drawTimer();
                paintLayer(sceneLayers[index], 0, 0);
                drawRemaining();
                loadWidgetBounds(6, 0);
                setWidgetBounds(6, 0, sharedBounds[0], sharedBounds[1], sharedBounds[2], sharedBounds[3]);
                paintLayer(6, 0, 223);
                int xStart = 12;
                // count slices of the scroll buffer are drawn side by side.
                int count = levelWidths[activeLevel] / columnCounts[activeLevel];
                int cellW = columnCounts[activeLevel] * tileWidths[activeLevel];
                int cellH = levelHeights[activeLevel] * tileHeights[activeLevel];
                int windowX = 12;
                for (int i = 0; i < count; i++) {
                    targetGraphics.setClip(windowX, 110, cellW, cellH);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    targetGraphics.drawImage(scrollBuffer, xStart, 110, 20);
                    // The image origin moves 24 px per slice while the clip moves 24 + cellW, so
                    // each window shows the next cellW-wide slice of the image. With cellW 40, the
                    // second window spans x 76..116 and shows image columns 40..80.
                    windowX = (xStart += 24) + cellW * (i + 1);
                }
                drawFilteredObjects(0);
                return;
            }
            if (phase == 0) {
                if (levelSettings[activeLevel].getParam(12) != -1) {
                    SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                }
                returnRoom = roomIndex;
                sceneDataPos = sceneDataOffsets[sceneIndex];
                roomIndex = readIntBE(sceneData, sceneDataPos);
                sceneDataPos += 4;
                introShown = true;
                setStateLayer(5);
                queueCommand(2, 12);
                queueTransitionCommands(roomIndex, false);
                unloadChunk(5);
                removeCommand(51);
                pushScene(6);
                scrollMinX = 0;
                scrollMaxX = -1;
                boardReady = false;
                minigameEvidence = selectedCaseObject - 4;
                int dummy = 0;
                hoverTarget = -1;
                nextState = 0;
                // Clearing layerSoftkeys[5] lets the first update after entry set it to 2 and 15.
                layerSoftkeys[5][0] = 0;
                layerSoftkeys[5][1] = 0;
                return;
            }
            if (phase == 1) {
                if (levelSettings[activeLevel].getParam(12) != -1) {
                    SoundPlayer.stop(levelSettings[activeLevel].getParam(12));
                }
                unloadTextBank(12);
                scrollMinX = 0;
                scrollMaxX = -1;
                // Like phase 4, this falls through to clearing cursorVisible.
                roomIndex = returnRoom;
            } else {
                if (phase == 5) {
                    if (!introShown) {
                        introShown = true;
                    }
                    setView(0, 43, 240, 216);
                    if (scrollMaxX == -1) {
                        scrollMinX = 0;
                        scrollMaxX = worldWidth;
                    }
                    resetCursorSlots();
                    initHoverCorners();
                    moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
                    cursorState = levelSettings[activeLevel].getParam(6) | cursorState & 0xf000;
                    showCursor();
                    hideWidget(11, 13);
                    hideWidget(11, 14);
                    setWidgetValue(11, 14, -1);
                    setWidgetValue(11, 4, levelSettings[activeLevel].getParam(7));
                    setWidgetType(11, 4, 0);
                    if (shownLabelId != levelSettings[activeLevel].getParam(7)) {
                        shownLabelId = levelSettings[activeLevel].getParam(7);
                    }
                    dirtyFlags[11] |= 1;
                    setupActionPanel(6919, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
                    setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
                    setHint(0, 0);
                    centerCamera();
                    dirtyFlags[6] |= 1;
                    clampCamera();
                    if (restartMusic && levelSettings[activeLevel].getParam(12) != -1) {
                        SoundPlayer.stopAll();
                        SoundPlayer.playMusic(levelSettings[activeLevel].getParam(12), -1);
                        restartMusic = false;
                    }
                    fireTriggers(triggerConditions, -1, -1);
                    return;
                }
                if (phase != 4) {
                    return;
                }
            }
            cursorVisible = false;
        }
    }

    // Moves the room objects horizontally, keeping element 7 within 30..160
    private static void panView(int shift) {
        // Only values above 1 are halved, so 2 becomes 1 while -2 stays -2.
        if (shift > 1) {
            shift = shift >> 1;
        }

        Actor picture, follower;
        int x;
        if (roomIndex == 3) {
            picture = levelObjects[activeLevel][7];
            x = picture.getAttr(2);
            int newX = GameCanvas.clamp(x + shift, 30, 240 - 80);
            // The real move is taken after clamping, so elements 17 to 21 shift by exactly as much
            // as element 7 and keep their spacing, e.g. x=35 with shift -10 clamps to 30 and
            // everything moves by -5.
            int actualShift = newX - x;
            picture.setAttr(2, x + actualShift);

            follower = levelObjects[activeLevel][17];
            x = follower.getAttr(2);
            follower.setAttr(2, x + actualShift);

            follower = levelObjects[activeLevel][18];
            x = follower.getAttr(2);
            follower.setAttr(2, x + actualShift);

            follower = levelObjects[activeLevel][19];
            x = follower.getAttr(2);
            follower.setAttr(2, x + actualShift);

            follower = levelObjects[activeLevel][21];
            x = follower.getAttr(2);
            follower.setAttr(2, x + actualShift);

            follower = levelObjects[activeLevel][20];
            x = follower.getAttr(2);
            follower.setAttr(2, x + actualShift);
        }
    }

    private static void handlePanningViewState(int phase) {
        if (phase == 2) {
            Actor arrow = levelObjects[GameCanvas.activeLevel][9];
            arrow.setAttr(5, 5);

            arrow = levelObjects[GameCanvas.activeLevel][10];
            arrow.setAttr(5, 8);

            // When event 20 is handled, the state is popped and left/right input is skipped for
            // this tick. The updates below still run.
            if (takeEvent(20)) {
                popScene();
            } else {
                int shift;
                // 2064 is 2048|16, the left key or digit 4. 8256 below is 8192|64, the right key
                // or digit 6.
                if (isKeyHeld(2064)) {
                    Actor leftKeyArrow = levelObjects[GameCanvas.activeLevel][9];
                    leftKeyArrow.setAttr(5, 7);
                    leftKeyArrow.refresh();

                    leftKeyArrow = levelObjects[GameCanvas.activeLevel][10];
                    leftKeyArrow.setAttr(5, 9);
                    leftKeyArrow.refresh();

                    shift = -2;
                    panView(shift);
                } else if (isKeyHeld(8256)) {
                    Actor rightKeyArrow = levelObjects[GameCanvas.activeLevel][9];
                    rightKeyArrow.setAttr(5, 6);
                    rightKeyArrow.refresh();

                    rightKeyArrow = levelObjects[GameCanvas.activeLevel][10];
                    rightKeyArrow.setAttr(5, 10);
                    rightKeyArrow.refresh();

                    shift = 2;
                    panView(shift);
                }
            }
            updateCursor();
            handleBarButtons();
            runSoftkeyAction();
            updateTimer();
            updateSelection();
            updateScripts();
            return;
        }
        if (phase == 3) {
            drawFilteredObjects(0);
            drawTopBar();
            if (bottomHudEnabled) {
                paintLayer(10, 0, 0);
                drawAnimatedBoxes();
                return;
            }
            return;
        }
        if (phase == 0) {
            // The scene's data starts with its room index as a big-endian int. sceneDataPos is left
            // just past it.
            sceneDataPos = sceneDataOffsets[sceneIndex];
            roomIndex = readIntBE(sceneData, sceneDataPos);
            sceneDataPos += 4;
            Actor arrow = levelObjects[GameCanvas.activeLevel][9];
            arrow.setAttr(6, 0);
            arrow = levelObjects[GameCanvas.activeLevel][10];
            arrow.setAttr(6, 0);
            paintOffsetX = -1;
            // A stale event 20 (the room's left soft key) would close the view on its first update.
            takeEvent(20);
            return;
        }
        if (phase == 1) {
            cursorVisible = false;
            return;
        }
        if (phase == 5) {
            setView(0, 43, 240, 216);
            resetCursorSlots();
            initHoverCorners();
            moveCursorTo(levelSettings[activeLevel].getParam(4), levelSettings[activeLevel].getParam(5));
            // This keeps only bits 0xf000 of the old cursorState and sets 1120, since & binds tighter
            // than |.
            cursorState = 1120 | cursorState & 0xf000;
            scrollMinX = 0;
            scrollMaxX = viewWidth;
            updateCamera(210, 130);
            showCursor();
            topHudEnabled = true;
            bottomHudEnabled = true;
            setupActionPanel(5897, 5, levelSettings[activeLevel].getParam(8), levelSettings[activeLevel].getParam(9));
            Actor arrow = levelObjects[GameCanvas.activeLevel][9];
            arrow.setAttr(6, 6);
            arrow = levelObjects[GameCanvas.activeLevel][10];
            arrow.setAttr(6, 6);

            setSoftkeyRecords(levelSettings[activeLevel].getParam(10), levelSettings[activeLevel].getParam(11));
        } else if (phase == 4) {
            cursorVisible = false;

            Actor arrow = levelObjects[GameCanvas.activeLevel][9];
            arrow.setAttr(6, 0);
            arrow = levelObjects[GameCanvas.activeLevel][10];
            arrow.setAttr(6, 0);
        }
    }

    private static void soundLoad() {
        // While chunk 16 is held, readEntry serves its entries from memory instead of reopening
        // the file for each one.
        loadChunk(16);
        SoundPlayer.loadSound(102);
        SoundPlayer.loadSound(103);
        SoundPlayer.loadSound(104);
        SoundPlayer.loadSound(105);
        SoundPlayer.loadSound(106);
        SoundPlayer.loadSound(107);
        SoundPlayer.loadSound(108);
        SoundPlayer.loadSound(109);
        SoundPlayer.loadSound(110);
        SoundPlayer.loadSound(111);
        SoundPlayer.loadSound(112);
        SoundPlayer.loadSound(113);
        SoundPlayer.loadSound(114);
        SoundPlayer.loadSound(115);
        SoundPlayer.loadSound(116);
        SoundPlayer.loadSound(117);
        SoundPlayer.loadSound(118);
        SoundPlayer.loadSound(119);
        SoundPlayer.loadSound(120);
        SoundPlayer.loadSound(121);
        SoundPlayer.loadSound(122);
        SoundPlayer.loadSound(123);
        unloadChunk(16);
    }

    private static void handleSoundPromptState(int phase) {
        int newSlot = 0;
        if (phase == 2) {
            // The low two bits of cursorSlot are the highlighted option and the higher bits the
            // page. 1028 is 1024|4 (up or digit 2), and 4352 is 4096|256 (down or digit 8).
            if (isKeyPressed(1028) && (cursorSlot & 3) == 0) {
                newSlot = 5;
            } else if (isKeyPressed(4352) && (cursorSlot & 3) == 1) {
                newSlot = 4;
            } else if (isKeyPressed(393248)) {
                SoundPlayer.enabled = (cursorSlot & 3) == 1;
                sceneDataPos = sceneDataOffsets[sceneIndex + 1];
                // Writes 1 into the next scene's data slot before switching to state 8.
                writeIntBE(sceneData, sceneDataPos, 1);
                sceneDataPos += 4;
                replaceScene(8);
                return;
            } else {
                return;
            }
        } else if (phase != 3) {
            if (phase != 5) {
                return;
            }
            setSoftkeyRecords(0, 5);
            setFontStyle(fonts[0], 0);
            softkeyPalette = (byte) fonts[0].palette;
            // Starts on page 1 with the option matching the current sound setting, e.g. sound on
            // gives 5.
            newSlot = 4 | (SoundPlayer.enabled ? 1 : 0);
        } else if (cursorSlot >> 2 == 1) {
            screenGraphics.setColor(toArgbColor(0));
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 320);
            if ((cursorSlot & 3) == 1) {
                drawGradient(0, 158, 240, 14, 3811, 3954, false, true);
                placeMarkers(135, 160, 97, 160, 0);
            } else {
                drawGradient(0, 178, 240, 14, 3811, 3954, false, true);
                placeMarkers(135, 180, 97, 180, 0);
            }
            fonts[1].drawText(screenGraphics, getText(5376), 120, 132, 3);
            fonts[1].drawText(screenGraphics, getText(4361), 120, 164, 3);
            fonts[1].drawText(screenGraphics, getText(4356), 120, 184, 3);
            softkeyBarDirty = true;
            return;
        } else {
            return;
        }
        // This is reached only from branches that set newSlot. All other paths return earlier.
        cursorSlot = (byte) newSlot;
    }

    public final void keyPressed(int key) {
        // Key code -10 is ignored. Other presses set both the new-press and held masks. Bits
        // accumulate until resetKeys clears them.
        if (key != -10) {
            int keyMask = keyToMask(key);
            newKeys |= keyMask; // keys_new
            heldKeys |= keyMask; // keys_pressed
        }
    }

    public final void keyReleased(int key) {
        int keyMask = keyToMask(key);
        // A release clears the held bit but leaves the new-press bit set, so a press and release
        // within one tick are still seen.
        releasedKeys |= keyMask; // keys_released
        heldKeys &= ~keyMask; // keys_pressed &= ~keys_mask;
    }

    private static boolean isKeyHeld(int mask) {
        return (frameHeldKeys & mask) != 0;
    }

    private static boolean isAnyKeyPressed() {
        return frameNewKeys != 0;
    }

    private static boolean isKeyPressed(int mask) {
        return (frameNewKeys & mask) != 0;
    }

    private static void resetKeys() {
        frameNewKeys = 0;
        frameHeldKeys = 0;
        heldKeys = 0;
        newKeys = 0;
        releasedKeys = 0;
    }

    private int keyToMask(int key) {
        // digit keys 0-9 map to bits 0-9
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            return 1 << (key - KEY_NUM0);
        }
        if (key == -1) {
            return 1024;
        }
        if (key == -3) {
            return 2048;
        }
        if (key == -2) {
            return 4096;
        }
        if (key == -4) {
            return 8192;
        }
        if (key == -5) {
            return 262144;
        }
        if (key == KEY_STAR) {
            return 32768;
        }
        if (key == KEY_POUND) {
            return 16384;
        }
        if (key == -6) {
            return 131072;
        }
        if (key == -7) {
            return 65536;
        }
        if (key == 6) {
            return 131072;
        }
        if (key == 7) {
            return 65536;
        }
        // The raw key codes above take priority, so a raw code 6 always maps to 131072, never to
        // the game action DOWN.
        int gameAction = getGameAction(key);
        if (gameAction != 0) {
            key = gameAction;
        }
        if (key == UP) {
            return 1024;
        }
        if (key == LEFT) {
            return 2048;
        }
        if (key == DOWN) {
            return 4096;
        }
        if (key == RIGHT) {
            return 8192;
        }
        if (key == FIRE) {
            return 262144;
        }
        if (key == KEY_POUND) {
            return 16384;
        }
        if (key == KEY_STAR) {
            return 32768;
        }
        return 0;
    }

    private static DataInputStream openResource(String file) {
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        sb.append(file);
        return new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
    }

    private static void loadIndex() {
        try {
            DataInputStream stream = openResource("info.bar");
            // The first byte gives how many chunks exist. Every chunk number in the table must be
            // below it.
            loadedChunks = new byte[stream.readUnsignedByte()][][];
            entryChunks = new byte[stream.readInt()];
            entryIndicesInChunk = new int[entryChunks.length];
            // each entry: high byte is the chunk number, low 24 bits the index within the chunk
            for (int i = 0; i < entryChunks.length; i++) {
                int location = stream.readInt();
                // The mask limits chunk numbers to 0..127.
                entryChunks[i] = (byte) ((location >> 24) & Byte.MAX_VALUE);
                entryIndicesInChunk[i] = location & 16777215;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * The chunk number is zero-padded to three digits, e.g. 5 gives "005" and "data005.bar", and
     * 16 gives "016". Only the last three digits are kept, so 1234 would open "data234.bar".
     */
    private static DataInputStream openChunk(int chunk) {
        StringBuffer sb = new StringBuffer();
        sb.append("00");
        sb.append(chunk);
        String padded = sb.toString();
        String lastDigits = padded.substring(padded.length() - 3, padded.length());
        StringBuffer fileName = new StringBuffer();
        fileName.append("data");
        fileName.append(lastDigits);
        fileName.append(".bar");
        return openResource(fileName.toString());
    }

    private static DataInputStream openEntry(int entry) {
        return new DataInputStream(new ByteArrayInputStream(readEntry(entry)));
    }

    /**
     * Returns the entry from memory when its chunk is loaded. Otherwise it reads just that one
     * entry from the chunk file and caches nothing. If the read fails, it returns null or a partly
     * filled array.
     */
    public static byte[] readEntry(int entry) {
        int chunk = entryChunks[entry];
        int indexInChunk = entryIndicesInChunk[entry];
        byte[] data = null;
        if (loadedChunks[chunk] == null) {
            DataInputStream stream = openChunk(chunk);

            try {
                // This is the chunk's entry count. It is not needed when seeking a single entry.
                stream.readInt();

                // skip the entries stored before the wanted one
                while (--indexInChunk >= 0) {
                    int skip = stream.readInt();
                    stream.readFully(new byte[skip]);
                }

                data = new byte[stream.readInt()];
                stream.readFully(data);

                stream.close();
            } catch (Exception e) {
            }
        } else {
            data = loadedChunks[chunk][indexInChunk];
        }
        return data;
    }

    /**
     * The chunk file holds an entry count, then for each entry a length followed by that many
     * bytes. Nothing happens if the chunk is already loaded.
     */
    private static void loadChunk(int chunk) {
        if (loadedChunks[chunk] == null) {
            DataInputStream stream = openChunk(chunk);
            try {
                loadedChunks[chunk] = new byte[stream.readInt()][];
                for (int i = 0; i < loadedChunks[chunk].length; i++) {
                    loadedChunks[chunk][i] = new byte[stream.readInt()];
                    stream.readFully(loadedChunks[chunk][i]);
                }
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private static void unloadChunk(int chunk) {
        loadedChunks[chunk] = null;
    }

    /**
     * The high bits pick the chunkCache row and the low 8 bits the entry, e.g. 5376 is row 21
     * entry 0, and 4361 is row 17 entry 9.
     */
    private static byte[] getText(int textId) {
        return chunkCache[textId >> 8][textId & 255];
    }

    private static void unloadTextBank(int bank) {
        chunkCache[bank] = null;
    }

    // In room 1, enables the action items when an active object matches the selected id.
    private static void updateObjectAction() {
        // Records are 8 shorts: field 0 > 0 marks the object active and field 7 holds an id or -1.
        // Records 5 and 6 are skipped.
        if (roomIndex == 1) {
            for (int i = 0; i < sceneTable.length / 8; i++) {
                if (i != 6 && i != 5) {
                    int base = i * 8;
                    short id;
                    if ((id = sceneTable[base + 7]) != -1 && sceneTable[base + 0] > 0) {
                        Actor actor = Actor.find(id);
                        short kind = -1;
                        if (actor != null) kind = (short) Actor.slotOf(actor.getAttr(1));
                        if (kind != -1 && kind == hintIndex && isCursorIdle()) {
                            selectDestination(i);
                            updateScene();
                            showWidget(11, 13);
                            showWidget(11, 14);
                            dirtyFlags[11] |= 1;
                            // Stops at the first match, so the disabling code below runs only when
                            // nothing matched.
                            return;
                        }
                    }
                }
            }
            hideWidget(11, 13);
            hideWidget(11, 14);
            setWidgetValue(11, 14, -1);
            dirtyFlags[11] |= 1;
        }
    }

    /**
     * Any exception leaves saveBuffer null, so callers must allow for a missing save buffer.
     */
    private static void loadSaveData() {
        saveBuffer = null;
        RecordStore store;
        try {
            // On first run the single record is created at full size, sectionOffset(32), so that
            // the later setRecord(1, ...) always has a record to replace.
            if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                int size = sectionOffset(32);
                saveBuffer = new byte[size];
                resetSaveData();
                store.addRecord(saveBuffer, 0, size);
            } else {
                saveBuffer = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    private static void saveSaveData() {
        RecordStore store;
        try {
            (store = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveBuffer, 0, sectionOffset(32));
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    private static boolean hasProgress() {
        // Bit 0 of savedFlags suppresses the check; otherwise any nonzero presence byte counts as
        // progress.
        if ((savedFlags & 1) != 1) {
            short n = sectionSizes[0];
            for (int i = 0; i < n; i++) { if (saveBuffer[i] != 0) return true; }
        }
        return false;
    }

    /**
     * The first sectionSizes[0] bytes are per-section presence flags (section s uses byte s - 1)
     * and are zeroed; every data byte becomes 66, which the unpack helpers treat as "not written".
     */
    private static void resetSaveData() {
        short n = sectionSizes[0];
        for (int i = 0; i < n; i++) saveBuffer[i] = 0;
        int length = saveBuffer.length;
        for (int i = n; i < length; i++) saveBuffer[i] = 66;
    }

    private static void saveAllSections() {
        for (int i = 1; i < 10; i++) saveSection(i);
    }

    private static void loadAllSections() {
        for (int i = 1; i < 10; i++) loadSection(i);
    }

    /**
     * Rooms 0..17 map to sections 11..28, matching the range handled in saveSection.
     */
    private static void saveState() {
        if (roomIndex >= 0 && roomIndex < 18) {
            saveSection(2);
            saveSection(11 + roomIndex);
            saveSection(5); saveSection(6); saveSection(7);
            saveSection(8); saveSection(9);
            saveSection(3); saveSection(4);
        }
    }

    private static void loadState() {
        if (roomIndex >= 0 && roomIndex < 18) {
            // Section 2 must load first because it restores roomIndex, which picks the room
            // section on the next line.
            loadSection(2);
            loadSection(11 + roomIndex);
            loadSection(5); loadSection(6); loadSection(7);
            loadSection(8); loadSection(9);
            loadSection(3); loadSection(4);
        }
    }

    /**
     * Action 24: reads the record back, then reopens the room it was saved in (section 2) as
     * action 9 does, with its fallbacks for rooms entered only from another one.
     */
    private static void continueGame() {
        loadSaveData();
        loadAllSections();
        handleAction(9, 0);
    }

    /**
     * New game (action 42): the game tables are read again from entries 54 to 56 and the save
     * buffer is reset to them, so the loader's section loads bring back nothing of the old game.
     * Options, scores and finished cases (sections 1, 3 and 4) are kept.
     */
    private static void resetGameData() {
        sceneTable = readShortArray(openEntry(54), 8);
        for (int i = 0; i < scriptDoneFlags.length; i++) scriptDoneFlags[i] = new byte[scriptDoneFlags[i].length];
        loadItemTables();
        loadToolTable();
        resetSaveData();
        saveAllSections();
    }

    /**
     * Returns the byte start of a section as the sum of all earlier sizes; sectionOffset(32) is
     * the whole buffer length.
     */
    private static int sectionOffset(int sec) {
        int n = 0;
        for (int i = 0; i < sec; i++) n += sectionSizes[i];
        return n;
    }

    /**
     * Stores only the low byte of every stride-th element, count bytes in total.
     */
    private static void packBytes(short[] src, int start, int stride, int p, int count) {
        int end = p + count;
        while (p < end) { saveBuffer[p] = (byte) src[start]; p++; start += stride; }
    }

    /**
     * byteCount counts bytes, so byteCount / 2 elements are written, stride apart; returns the next free
     * offset.
     */
    private static int packShorts(short[] src, int start, int stride, int p, int byteCount) {
        int end = p + byteCount;
        while (p < end) { writeShortLE(saveBuffer, p, src[start]); p += 2; start += stride; }
        return p;
    }

    private static int unpackShorts(short[] dst, int start, int stride, int p, int byteCount) {
        int end = p + byteCount;
        while (p < end) {
            short v;
            // A stored value equal to 66 leaves the destination unchanged.
            if ((v = (short) readShortLE(saveBuffer, p)) != 66) dst[start] = v;
            p += 2; start += stride;
        }
        return p;
    }

    private static void unpackBytes(short[] dst, int start, int stride, int p, int byteCount) {
        int end = p + byteCount;
        while (p < end) {
            int v;
            if ((v = saveBuffer[p] & 255) != 66) {
                // Only the low byte is replaced; the high byte of the destination is kept.
                dst[start] &= -256;
                dst[start] |= v;
            }
            p += 1; start += stride;
        }
    }

    // Writes one section into the save buffer and marks it as present.
    private static void saveSection(int sec) {
        int pos = sectionOffset(sec);
        short size = sectionSizes[sec];
        if (sec == 1) writeShortLE(saveBuffer, pos, savedFlags);
        else if (sec == 2) writeShortLE(saveBuffer, pos, roomIndex);
        else if (sec == 3) {
            for (int i = 0; i < scoreStats.length; i++) { writeShortLE(saveBuffer, pos, scoreStats[i]); pos += 2; }
            for (int i = 0; i < 4; i++) { writeShortLE(saveBuffer, pos, caseScores[i]); pos += 2; }
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++) { writeShortLE(saveBuffer, pos, bestScores[i][j]); pos += 2; }
        } else if (sec == 4) packBytes(progress, 0, 1, pos, size);
        else if (sec == 5) packBytes(sceneTable, 0, 8, pos, size);
        else if (sec == 6) packBytes(sceneTable, 1, 8, pos, size);
        else if (sec == 7) packBytes(toolRows, 0, 6, pos, size);
        else if (sec == 8) {
            // The 67 records are 12 shorts each; 67 * 12 = 804, so the trailing 72 bytes (36
            // shorts) come from caseObjects[804..839], directly after the records.
            packBytes(caseObjects, 2, 12, pos, 67); pos += 67;
            int next = packShorts(caseObjects, 0, 12, pos, 134);
            packShorts(caseObjects, 804, 1, next, 72);
        } else if (sec == 9) {
            for (int i = 0; i < itemTable.length; i++) {
                if (itemTable[i] != null)
                    for (int j = 0; j < itemTable[i].length; j++) {
                        writeShortLE(saveBuffer, pos, itemTable[i][j]); pos += 2;
                    }
            }
        } else if (sec >= 11 && sec < 29) {
            for (int j = 0; j < scriptDoneFlags[roomIndex].length; j++) saveBuffer[pos++] = scriptDoneFlags[roomIndex][j];
            for (int i = 0; i < size - scriptDoneFlags[roomIndex].length; i++) pos = levelObjects[activeLevel][i].save(pos);
        }
        // Marks the section present so loadSection will read it back.
        saveBuffer[sec - 1] = 1;
    }

    // Reads one section back from the save buffer if it was stored.
    private static void loadSection(int sec) {
        // Sections never saved keep their in-memory values.
        if (saveBuffer[sec - 1] == 0) return;
        int pos = sectionOffset(sec);
        short size = sectionSizes[sec];
        // On a short the -65536 mask clears every bit, so this replaces savedFlags with the stored
        // value.
        if (sec == 1) { short v; if ((v = (short) readShortLE(saveBuffer, pos)) != 66) { savedFlags &= -65536; savedFlags |= v; } }
        else if (sec == 2) { short v; if ((v = (short) readShortLE(saveBuffer, pos)) != 66) roomIndex = v; }
        else if (sec == 3) {
            for (int i = 0; i < scoreStats.length; i++) { scoreStats[i] = (short) readShortLE(saveBuffer, pos); pos += 2; }
            for (int i = 0; i < 4; i++) { caseScores[i] = (short) readShortLE(saveBuffer, pos); pos += 2; }
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++) { bestScores[i][j] = (short) readShortLE(saveBuffer, pos); pos += 2; }
        } else if (sec == 4) unpackBytes(progress, 0, 1, pos, size);
        else if (sec == 5) unpackBytes(sceneTable, 0, 8, pos, size);
        else if (sec == 6) unpackBytes(sceneTable, 1, 8, pos, size);
        else if (sec == 7) unpackBytes(toolRows, 0, 6, pos, size);
        else if (sec == 8) {
            unpackBytes(caseObjects, 2, 12, pos, 67); pos += 67;
            int next = unpackShorts(caseObjects, 0, 12, pos, 134);
            unpackShorts(caseObjects, 804, 1, next, 72);
        } else if (sec == 9) {
            // Returns before reading anything when the tables were never created.
            if (itemTable == null) return;
            for (int i = 0; i < itemTable.length; i++) {
                if (itemTable[i] != null)
                    for (int j = 0; j < itemTable[i].length; j++) {
                        itemTable[i][j] = (short) readShortLE(saveBuffer, pos); pos += 2;
                    }
            }
        } else if (sec >= 11 && sec < 29) {
            for (int j = 0; j < scriptDoneFlags[roomIndex].length; j++) scriptDoneFlags[roomIndex][j] = saveBuffer[pos++];
            for (int i = 0; i < size - scriptDoneFlags[roomIndex].length; i++) pos = levelObjects[activeLevel][i].load(pos);
        }
    }

    private static void clearCounters() {
        // scoreStats[16] survives the reset because it selects the score scale and the bestScores row.
        for (int i = 0; i < scoreStats.length; i++)
            if (i != 16) scoreStats[i] = 0;
    }

    private static void recordToolShown(boolean success) { if (success) scoreStats[4]++; scoreStats[5]++; }

    private static void recordAnswerChoice(boolean success) { if (success) scoreStats[11]++; scoreStats[12]++; }

    private static void recordFindPresented(boolean success) { if (success) scoreStats[13]++; scoreStats[14]++; }

    private static void recordHalfMiss() { scoreStats[15]++; }

    private static void recordPairAttempt(boolean success) { if (success) scoreStats[0]++; scoreStats[1]++; }

    private static void recordTimeLeft(short part, short total) { scoreStats[2] = part; scoreStats[3] = total; }

    private static void resetMemoryCounters() { scoreStats[0] = 0; scoreStats[1] = 0; scoreStats[2] = 0; scoreStats[3] = 0; }

    private static void finishMemoryGame(boolean win) {
        if (win) {
            // Needs scoreStats[1] and scoreStats[3] nonzero. Example: 3 of 4 and 1 of 2 give (75 + 50) / 2 =
            // 62.
            int score = (100 * scoreStats[0] / scoreStats[1] + 100 * scoreStats[2] / scoreStats[3]) / 2;
            scoreStats[6] += score;
            scoreStats[7]++;
        } else scoreStats[8]++;
        scoreStats[0] = 0; scoreStats[1] = 0; scoreStats[2] = 0; scoreStats[3] = 0;
    }

    private static void recordCompareResult(boolean win) {
        if (win) scoreStats[9]++; else scoreStats[10]++;
    }

    private static boolean countUpScore() {
        // scoreCountStep stays below 10 here, so the divisor below ranges 10..1 and is never zero.
        if (scoreCountStep / 1 < 10) {
            int index = clamp(getSolvedCaseCount() - 1, 0, 3);
            setWidgetValue(21, 16, caseScores[index] / (10 - scoreCountStep / 1));
            scoreCountStep++;
            return true;
        }
        return false;
    }

    private static void computeResults() {
        int talkSum = 0;
        int talkCount = 0;
        int percent, talkPercent;
        if (scoreStats[12] + scoreStats[15] > 0) {
            // Each scoreStats[15] counts as half an attempt. Example: 6 of 8 plus 4 gives 60000 / (800
            // + 200) = 60.
            percent = clamp(100 * scoreStats[11] * 100 / (100 * scoreStats[12] + 100 * scoreStats[15] * 50 / 100), 0, 100);
            talkSum = 0 + percent;
            talkCount++;
        }
        if (scoreStats[14] > 0) {
            talkSum += (percent = clamp(scoreStats[13] * 100 / scoreStats[14], 0, 100));
            talkCount++;
        }
        int itemPercent = clamp((scoreStats[5] > 0) ? (100 * scoreStats[4] / scoreStats[5]) : 0, 0, 100);
        // scoreStats[9] entries count as 100 each in the average; penalties are 5 per scoreStats[8] and 30
        // per scoreStats[10], each capped so it cannot exceed its own total.
        int gamePercent = clamp(((scoreStats[7] + scoreStats[9] > 0) ? ((scoreStats[6] + scoreStats[9] * 100) / (scoreStats[7] + scoreStats[9]) - Math.min(scoreStats[8] * 5, scoreStats[7] * 100) - Math.min(scoreStats[10] * 30, scoreStats[9] * 100)) : 0), 0, 100);
        // Averages only the ratios that had data; with none the part is 0.
        if (talkCount > 0) talkPercent = talkSum / talkCount; else talkPercent = 0;
        int scale = 0;
        switch (scoreStats[16]) {
            case 0: scale = 25; break;
            case 1: scale = 50; break;
            case 2: scale = 100; break;
        }
        // Weights sum to 85, so the maximum is 8500 at scale 100 and 4250 at scale 50.
        int total = (itemPercent * 25 + gamePercent * 30 + talkPercent * 30) * scale / 100;
        // Thresholds are scaled like the total: at scale 50 they become 1750 and 3000.
        int[] lowerThresholds = {3500, 3500, 3500, 3500};
        int[] upperThresholds = {6000, 6000, 6000, 6000};
        int index = clamp(getSolvedCaseCount() - 1, 0, 3);
        caseScores[index] = (short) total;
        if (bestScores[scoreStats[16]][index] < total) bestScores[scoreStats[16]][index] = (short) total;
        clearCounters();
        int frame = (index == 3) ? 6164 : 6156;
        if (total >= upperThresholds[index] * scale / 100) frame = (index == 3) ? 6162 : 6154;
        else if (total >= lowerThresholds[index] * scale / 100) frame = (index == 3) ? 6163 : 6155;
        setWidgetValue(19, 7, frame);
        // Adding 5 before dividing rounds to the nearest tenth, e.g. 74 gives 7 and 75 gives 8.
        setWidgetValue(21, 10, (itemPercent + 5) / 10);
        setWidgetValue(21, 12, (gamePercent + 5) / 10);
        setWidgetValue(21, 14, (talkPercent + 5) / 10);
        setFontSpacing(fonts[0], 20);
        int firstWidth = fonts[0].measureText(getText(5377), -1, -1, false, false);
        setFontSpacing(fonts[0], 4);
        int totalWidth = firstWidth + fonts[0].measureText(getText(5893), -1, -1, false, false) + 7;
        // Centres both texts, plus a 7-pixel gap, on a 240-pixel width.
        int left = 120 - (totalWidth >> 1);
        loadWidgetBounds(19, 4);
        setWidgetBounds(19, 4, left, sharedBounds[1], sharedBounds[2], sharedBounds[3]);
        loadWidgetBounds(19, 5);
        setWidgetBounds(19, 5, left + firstWidth + 7, sharedBounds[1], sharedBounds[2], sharedBounds[3]);
        showPage(19, 135, false);
    }

    private static void layoutScorePage() {
        busy = false;
        scoreCountStep = 0;
        int firstWidth = fonts[0].measureText(getText(6149), -1, -1, false, false);
        int secondWidth = fonts[0].measureText(getText(6150 + scoreStats[16]), -1, -1, false, false);
        int totalWidth = firstWidth + secondWidth + 3;
        loadWidgetBounds(21, 4);
        // Places the two texts, with a 3-pixel gap, centred in 240 pixels; the second box is made
        // symmetric about the centre.
        sharedBounds[2] = (240 - totalWidth >> 1) + firstWidth;
        setWidgetBounds(21, 4, sharedBounds[0], sharedBounds[1], sharedBounds[2], sharedBounds[3]);
        loadWidgetBounds(21, 5);
        sharedBounds[0] = (240 + totalWidth >> 1) - secondWidth;
        sharedBounds[2] = 240 - sharedBounds[0];
        setWidgetBounds(21, 5, sharedBounds[0], sharedBounds[1], sharedBounds[2], sharedBounds[3]);
        setWidgetValue(21, 5, 6150 + scoreStats[16]);
        showPage(21, 135, false);
    }

    private static void layoutRecordsPage() {
        showPage(22, 0, false);
        menuSubIndex = (byte) scoreStats[16];
        setWidgetValue(22, 7, 6150 + menuSubIndex);
        setWidgetValue(22, 9, bestScores[menuSubIndex][0]);
        setWidgetValue(22, 12, bestScores[menuSubIndex][1]);
        setWidgetValue(22, 15, bestScores[menuSubIndex][2]);
        setWidgetValue(22, 18, bestScores[menuSubIndex][3]);
        setWidgetValue(22, 21, bestScores[menuSubIndex][0] + bestScores[menuSubIndex][1] + bestScores[menuSubIndex][2] + bestScores[menuSubIndex][3]);
        movePageSelection(22, menuSubIndex, 0);
    }

    private static void fillShorts(short[] arr, int val) {
        for (int i = 0; i < arr.length; i++) arr[i] = (short) val;
    }

    private static short[][] readShortTable(DataInputStream is, int width) {
        short[][] table;
        try {
            table = new short[is.readInt()][];
            for (int i = 0; i < table.length; i++) table[i] = readShortArray(is, width);
        } catch (Exception ex) { return null; }
        return table;
    }

    /**
     * out must hold at least 8 bytes; digits are right-aligned ending at out[7], unused leading
     * bytes are 0, and at least len digits are written.
     */
    private static void formatNumber(int n, byte[] out, int len, char pad) {
        clearBytes(out);
        if (n == 0 && len == 1) { out[7] = 48; return; }
        for (int i = 7; i >= 0; i--) {
            if (n <= 0 && i < 8 - len) out[i] = 0;
            else if (pad != 0 && (8 - i) % 4 == 0) out[i] = (byte) pad;
            else { out[i] = (byte) (48 + n % 10); n /= 10; }
        }
    }

    private static void clearBytes(byte[] arr) {
        for (int i = 0; i < arr.length; i++) arr[i] = 0;
    }

    // Each slot packs coordinate pairs into one int (high 16 bits, low 16 bits); -1 marks an empty entry.
    private static void storeSlot(int slot) {
        // Each coordinate keeps only its low 16 bits.
        savedViewStates[slot][0] = (cursorPosX & 0xffff) << 16 | (cursorPosY & 0xffff);
        savedViewStates[slot][1] = (shakeX & 0xffff) << 16 | (shakeY & 0xffff);
        savedViewStates[slot][2] = (cursorTargetX & 0xffff) << 16 | (cursorTargetY & 0xffff);
        savedViewStates[slot][4] = cursorState;
        savedViewStates[slot][3] = (cameraCenterX & 0xffff) << 16 | (cameraCenterY & 0xffff);
    }

    private static void restoreSlot(int slot) {
        int v;
        // The high half is sign-extended on the way back, while the low half always comes back as
        // 0..65535.
        if ((v = savedViewStates[slot][0]) != -1) moveCursorTo((v & -65536) >> 16, v & 65535);
        if ((v = savedViewStates[slot][1]) != -1) { shakeX = (v & -65536) >> 16; shakeY = v & 65535; }
        if ((v = savedViewStates[slot][2]) != -1) setCursorTarget((v & -65536) >> 16, v & 65535);
        // cursorState is restored only when hasSave is set.
        if (hasSave && (v = savedViewStates[slot][4]) != -1) cursorState = v;
        if ((v = savedViewStates[slot][3]) != -1) updateCamera((v & -65536) >> 16, v & 65535);
    }

    private static void resetSlots() {
        for (int i = 0; i < 3; i++) {
            savedViewStates[i][0] = -1; savedViewStates[i][1] = -1; savedViewStates[i][2] = -1;
            savedViewStates[i][3] = -1; savedViewStates[i][4] = -1;
        }
    }

    private static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
        // Edges are inclusive, so a point at x + w or y + h is inside.
        return px >= x && py >= y && px <= x + w && py <= y + h;
    }

    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Unlike containsPoint this test is strict, so boxes that only touch do not intersect.
        return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
    }

    /**
     * Reversing direction drops any opposite speed to 0 before accelerating by 12 * speed per
     * second. Example: speed 10 at 50 ms gives 6. With neither flag the result is 0.
     */
    private static int clampScroll(int v, int negFlag, int posFlag, int speed, int limit) {
        int s;
        if (isKeyHeld(negFlag)) {
            if (v < 0) v = 0;
            s = v + 12 * speed * frameDelta / 1000;
        } else if (isKeyHeld(posFlag)) {
            if (v > 0) v = 0;
            s = v - 12 * speed * frameDelta / 1000;
        } else s = 0;
        return clamp(s, -limit, limit);
    }

    private static void computeFrameBox(int[] out, Sprite sprite, int anim, int frame) {
        if (anim >= 0) sprite.getFrameBounds(out, anim, frame, 0, 0, 0, 0, 0);
        else sprite.getAnimationBounds(out, frame, 0, 0, 0, 0, 0);
        // Bounds come back in 8-bit fixed point; the shift gives whole pixels before corners
        // become width and height.
        for (int i = 0; i < 4; i++) out[i] >>= 8;
        out[2] -= out[0];
        out[3] -= out[1];
    }

    public static void measureSpriteFrame(Sprite sprite, int anim, int frame) {
        computeFrameBox(sharedBounds, sprite, anim, frame);
    }

    /**
     * Values just outside the range wrap to the other end: with 0..4, -1 gives 4 and 5 gives 0.
     */
    private static int wrapIndex(int v, int min, int max) {
        if (v < min) v = clamp(max - (min - (v + 1)), min, max);
        else if (v > max) v = clamp(min + (v - 1 - max), min, max);
        return v;
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
