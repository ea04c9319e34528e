import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main canvas: shared static state, the constructor, the show and hide callbacks,
// the run loop, a triangle fill helper and lookups into the sprite cache.
public final class GameCanvas extends Canvas implements Runnable {
	public static AppHost midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	public static Graphics screenGraphics;
	/**
	 * running starts true, so run() skips every frame until other code sets it false.
	 */
	public static boolean running = true;
	public static int frameCounter = 0;
	public static int frameSkip = 0;
	public static int frameDelta = 0;
	public static long lastFrameTime = 0L;
	public static boolean running2 = true;

	public static int sceneIndex;
	public static int[] flags;
	public static int[] dataOffsets;
	public static byte[] levelData;
	public static int dataPos;
	public static byte[][][] chunkCache;
	public static byte[][][] tileData;
	public static byte[] tileData2;
	public static int[] counters;
	public static Sprite[] panels = new Sprite[2];
	public static int prevIndex;
	public static int cursorX3;
	public static int cursorY3;
	public static int computeCursor;
	public static int scrollX;
	public static boolean needsRedraw;
	public static byte currentLevel2;
	public static byte[] saveData;
	public static byte[] bottomBanner;

	public static int cursorY4;
	public static int clipY2;
	public static int clipWidth;
	public static int cameraY2;
	public static int tileSize;
	public static boolean checkCell;
	public static int pendingAction = 0;

	public static String[] labels = new String[16];
	public static byte[] keyBuffer = new byte[16];

	public static byte[][] chunks = new byte[16][];
	public static boolean[] flagSet = new boolean[16];
	public static String[] labelTexts = new String[16];

	public static boolean soundEnabled = false;

	public static Image spriteSheet;
	public static Graphics bufferGraphics;
	public static int applyLayers;
	public static int boardY;
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static Sprite[] frames;
	public static short[][][] mapLayers;
	public static int[] columnCounts;
	public static int[] levelHeights;
	public static int[] heightTable;
	public static Sprite[] actors;
	public static int[] spriteIds;
	public static int[][] iconTable;
	public static int[] nextLinks;
	public static int[] prevLinks;
	public static short[][][][] animData;
	public static int[] sectionOffsets;
	public static int[] pieceXs;
	public static int cameraOffsetX;
	public static int scrollX2;
	public static int scrollY;
	public static Graphics backBuffer;
	public static byte[] compressedData;
	public static int cursor;
	public static boolean buttonHeld;
	public static int animPhase2;

	public static boolean hasSave;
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
	public static Sprite activePanel;
	public static Sprite activeMenu;

	public static short activeItem = -1;

	public static long startTime;
	public static short[] animTable;
	public static short[] itemAttributes;
	public static Sprite[] actors2;

	public static int[] cacheKeys;
	public static byte cacheSlot;

	public static short[] cardValues;
	public static int clipTop;
	public static int layoutCount;
	public static int hudX;
	public static int colWidth;
	public static int clipRight;
	public static int gridTop;
	public static int itemCount;
	public static int hoverIndex;

	public static int bankIndex;
	public static int cameraX;
	public static int cameraY;
	public static byte currentSet;
	public static byte[] dataBuffer;
	public static int gridX;
	public static int optionIndex;
	public static int bgY;
	public static int alignment;
	public static boolean hasCheckpoint;
	public static boolean debugOn;
	public static short heldItem;
	public static short closeButtonId;
	public static boolean canDrop;
	public static boolean gameOver2;
	public static boolean busy;
	public static short[] dpad;

	public static short[] eventXs;
	public static short[] eventYs;

	public static boolean dialogOpen;
	public static int rowLimit;
	public static int originY;
	public static int cameraFixedX;
	public static int cameraFixedY;
	public static int offsetX;

	public static int offsetY;

	public static int viewWidth;

	public static int viewHeight;

	public static int clipX;

	public static int clipY;

	public static int animSpeed;

	public static int clipH;

	public static int anchorY;

	public static int anchorX;

	public static int animPhase;

	public static int cursorMaxY;

	public static boolean cursorVisible;

	public static int focusX;
	public static int focusY;

	public static int pendingSlot;

	public static int keyCode;

	public static int blinkFrame;

	public static int blinkNext;

	public static int blinkTimer;

	public static int blinkDuration;

	public static int blinkCount = 1;
	public static int actionCount;
	public static int comboCount;
	public static int cursorX;
	public static boolean inputEnabled;
	public static int[] entryXs;
	public static int[] entryYs;
	public static int cursorY;
	public static int selected;

	public static int counterValue;
	public static int activeWeapon;
	public static int counterState;
	public static int animTick2;
	public static int counterRate;

	public static int currentLevel;
	public static int counterMax;

	public static boolean hasFocus;
	public static int activeSlot;
	public static int lives;
	public static int hitLimit;

	public static int hitCount;
	public static boolean needsRedraw2;
	public static int mask;

	public static int[] cameraPos2;

	public static int[][] roomGrid;
	public static int dirtyMask;
	public static int dirtyCount;
	public static Sprite[] activeSprites;
	public static short[] clipRect;
	public static int bonus2;
	public static int moveX;

	public static int lastAction;
	public static Sprite[] buttons;
	public static Sprite[] cachedSprites;
	public static Sprite bgSprite;

	public static int stage;
	public static boolean stageFlag;
	public static short[] flags2;
	public static short[] progress;
	public static short[] prices;
	public static short[][] layerData;
	public static boolean canGoLeft;
	public static boolean canGoRight;
	public static boolean canGoUp;

	public static short[] stringOffsets;
	public static short[] cameraPos;
	public static boolean hasPending;

	public static byte defaultAction;
	public static byte cursorSlot;
	public static byte menuSubIndex;
	public static short leftButtonId;
	public static short rightButtonId;
	public static short edgeLeft;
	public static short edgeTop;
	public static short barWidth;
	public static short barHeight;
	public static short blockAId;
	public static short blockBId;
	public static short blockCId;
	public static short blockDId;

	public static short bgmTrack;
	public static short bgmAlt;
	public static short blockEId;
	public static short blockFId;
	public static short backgroundId;
	public static short[][] frameData;
	public static short[][] animTable2;
	public static int[] commandList;
	public static short eventDepth;

	public static int camOffsetX;
	public static int camOffsetY;
	public static int[] dirtyFlags;
	public static int[] dirtyFlags2;
	public static int hintIndex;
	public static short[] itemInfo;

	public static int animTick;

	public static int alertTicks;

	public static boolean soundQueued;
	public static int loadStage;

	public static short[][] rowStates;
	public static short[][] slotIcons;
	public static short[][] ruleTable;
	public static int[] maxCounts;
	public static int[] columnIndices;
	public static int[] defaultLevels;
	public static int[] countA;

	public static int[] countB;
	public static byte activeSlot3;
	public static short pendingSpell;
	public static byte lastCursor;
	public static byte maxCursor;
	public static int dragOffset;
	public static int reservedD;
	public static int scrollPosX;
	public static int lastWidth;
	public static int bonusValue;
	public static int encounterRate;
	public static int layoutMode;
	public static int lastKeyCode;
	public static int[] rowIndex;
	public static int pinX;
	public static int listLength;
	public static int flipCount;

	public static int baseX;
	public static short upArrowId;
	public static int hoverIndex2;
	public static boolean autoTarget;
	public static int bonusTimer;
	public static int[][] tileMap;
	public static int filterType;
	public static int filterValue;
	public static int lastFilterType;

	public static int filterIndex;
	public static int filterSlot;
	public static String pendingMessage;
	public static int soundId;
	public static int itemCount2;
	public static int[] itemIdx;
	public static int selectedItem;

	public static int itemX;
	public static int boardMode;
	public static int flagValue;

	public static boolean blocked;
	public static int roundIndex;
	public static boolean matchLocked;
	public static boolean pendingAct;
	public static boolean fastForward;
	public static short flashTimer;
	public static Sprite activeSprite;
	public static short shakeOffset;
	public static int dialogIndex;
	public static int activeSlot2;
	public static int focusedIndex;

	public static int slideX;
	public static int slideY;
	public static int baseX2;
	public static int baseY;
	public static int curPxX;
	public static int curPxY;
	public static int prevX;
	public static int lastPointerY;
	public static int pointerX;
	public static int pointerY;
	public static int healthA;
	public static int healthB;
	public static int flagBits;
	public static int savedFlagBits;

	public static int itemWidth;
	public static int contentHeight;
	public static int boxWidth;
	public static int boxHeight;
	public static int savedSlot;
	public static int dragTarget;
	public static short[] cellFlags;
	public static int boardLeft;
	public static int boardTop;
	public static int cursorX2;

	public static int cursorY2;

	public static boolean isDragging;
	public static boolean menuOnRight;
	public static int cursorRow;

	public static int pendingMove;
	public static int scrollStart;
	public static int scrollFrames;
	public static int idleTicks;
	public static boolean isIdle;
	public static short cursorHandle;
	public static short pageHandle;
	public static int repeatCount;
	public static byte[] highlightTable;
	public static int lastStatus;
	public static short[] barValuesA;
	public static short[] barValuesB;
	public static short[] cellData;
	public static short[][] itemTable;
	public static short[][] layerTable;
	public static short[] animTable3;
	public static short[][] rowMasks;
	public static short[][] rowLayouts;
	public static short[][] mapDefs;
	public static short[] entityParams;
	public static short[][] animFrames;
	public static short[][] pendingTiles;
	public static Actor[][] actorGrid;
	public static Actor[][] cardGrid;
	public static Actor[][] activeCells;
	public static Actor[][] groupTableD;
	public static Actor[][] cellTable;
	public static Actor[][] cellTable2;
	public static Actor[][] groupTableG;
	public static Actor[][] groupTableH;
	public static Actor[] activeActors;

	public static byte currentLevel3 = 0;
	public static short flagBits2;
	public static Sprite currentPanel;
	public static int cycleCount;
	public static int dragStartY;
	public static boolean isScrolling;

	public static boolean isSliding;
	public static boolean isExpanded;
	public static boolean isBlocked;
	public static boolean isSelecting;
	public static int selectTicks;

	public static int scrollDeltaX;
	public static int scrollDeltaY;
	public static int pendingIndex;
	public static byte[] commandIds;
	public static int[] commandArgs;
	public static byte commandCount;

	public static byte frameIndex;
	public static int commandMode;
	public static int activeCount2;
	public static int entryCursor;
	public static boolean layoutDirty;
	public static boolean gameOver = false;
	public static boolean pendingDialog;
	public static int exitX;
	public static int exitY;
	public static int timerMax;
	public static boolean boardReady;
	public static boolean isLoading;
	public static int pendingSlot2;

	public static int revealedCount;
	public static int matchCount;
	public static int[] slotCards;
	public static int[] slotPositions;
	public static int drawCounter;
	public static int scoreAccumulator;
	public static int[] pairBuffer;
	public static boolean allMatched;
	public static boolean timerPhase;
	public static boolean timerEnabled;
	public static boolean mismatchFlag;
	public static boolean introShown;
	public static int timerColor;
	public static int timerTicks;
	public static byte columnCount;
	public static byte cursorCol;
	public static int firstFlipped;
	public static byte livesLeft;
	public static byte extraLives;
	public static int[] hintList;
	public static byte matchStreak;
	public static byte missStreak;
	public static short[] answerBuffer;
	public static short[] digits;
	public static short[] portraitIds;
	public static short[] cellOrder;
	public static int messageX;
	public static int messageY;
	public static int soundDelay;
	public static int fadeSpeed;
	public static int fadeTarget;

	public static int fadeStep;
	public static int fadeCounter;
	public static boolean puzzleChanged;
	public static boolean dirty;
	public static boolean soundOn;
	public static boolean musicOn;
	public static boolean fromSettings;
	public static short[] partyData;
	public static short[] loadBuffer;
	public static int bufferIndex;
	public static short leftRowId;
	public static short pendingEffect;
	public static short[][] tileGroups;

	public static boolean[] blinkFlags;
	public static boolean anyFlag;
	public static boolean exitRequested;
	public static int rowX;
	public static int rowY;
	public static int rowScrollX;
	public static int rowScrollY;
	public static int rowScrollMax;
	public static short[] sectionSizes;
	public static byte[] saveBuffer;
	public static int[] unitTotals;
	/**
	 * lastTick is the only instance field; everything else is static and keeps its value across
	 * GameCanvas instances in the same VM, so the constructor must reset whatever a new canvas
	 * relies on.
	 */
	public long lastTick;
	public static int currentMenuId = -1;
	public static int activeCount;
	/**
	 * cacheSlots and the slot arrays below all have length 64. Changing one size without the
	 * others leaves a slot index valid in one array and out of range in another.
	 */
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
	public static byte[] commandFlags = new byte[64];
	public static byte[] slotLayer = new byte[64];
	public static byte[] spriteAlpha = new byte[64];

	public static int[] tmpPoint = new int[4];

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
	 * cacheKeys and actors2 are parallel: the sprite for cacheKeys[i] is actors2[i]. actors2 must
	 * be at least as long as cacheKeys. Returns the first match, or null when no key matches.
	 */
	private static Sprite findCachedSprite(int id) {
		for (int i = 0; i < cacheKeys.length; i++) {
			if (id == cacheKeys[i]) {
				return actors2[i];
			}
		}
		return null;
	}

	public GameCanvas() {
		((Canvas)this).setFullScreenMode(true);
		// instance is assigned before the calls at the end of the constructor, so those calls can
		// already reach this canvas through it.
		instance = this;
		flags = new int[16];
		dataOffsets = new int[16];
		levelData = new byte[256];
		sceneIndex = -1;
		dataPos = 0;

		activeSlot = -1;
		hitCount = -1;

		needsRedraw2 = false;
		// Copies the reference screenGraphics holds at this moment. If screenGraphics is assigned
		// later, backBuffer does not follow.
		backBuffer = screenGraphics;
		frameSkip = 0;

		ImageBank.loadStrings();
		compressedData = new byte[8];
		hasSave = true;
		dirty2 = true;
		isPaused = true;
		leftButtonId = -1;
		rightButtonId = -1;
		animTable = new short[64];
		itemAttributes = new short[64];
		cardValues = new short[12];
		dataBuffer = new byte[12];
		pendingSlot = -1;
		actionCount = -1;
		comboCount = -1;
		cursorX = -1;
		cursorY = -1;
		selected = -1;
		hasFocus = false;
		inputEnabled = true;
		entryXs = new int[12];
		entryYs = new int[12];
		cameraPos2 = new int[4];
		roomGrid = new int[3][5];
		activeActors = new Actor[4];
		for (int i = 0; i < 4; i++) {
			activeActors[i] = new Actor();
			activeActors[i].init(13);
		}
		clipRect = new short[4];
		moveX = 0;
		lastAction = 0;
		buttons = new Sprite[14];
		cachedSprites = new Sprite[8];
		stringOffsets = new short[3];
		cameraPos = new short[3];
		hasPending = false;
		// Both cache arrays start with length 1 and must stay the same length for findCachedSprite
		// to index actors2 safely.
		actors2 = new Sprite[1];
		cacheKeys = new int[1];
		cacheSlot = 0;
		fillShorts(stringOffsets, -1);
		edgeLeft = -1;
		edgeTop = -1;
		blockAId = -1;
		blockBId = -1;
		blockEId = -1;
		blockFId = -1;
		blockCId = -1;
		blockDId = -1;
		bgmTrack = -1;
		bgmAlt = -1;
		cursor = -1;
		exitRequested = false;
		pendingMessage = null;
		flags2 = new short[17];
		flashTimer = 0;

		progress = new short[3];
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
		}
		prices = new short[4];
		for (int i = 0; i < 4; i++) {
			prices[i] = 0;
		}

		layerData = new short[3][4];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				layerData[i][j] = 0;
			}
		}
		cellFlags = new short[6];
		for (int i = 0; i < cellFlags.length; i++) {
			cellFlags[i] = -1;
		}
		baseX2 = 0;
		baseY = 0;
		animTick = -1;
		alertTicks = 0;
		dragTarget = -1;
		soundOn = false;
		musicOn = false;
		fromSettings = false;

		commandList = new int[16];
		for (int i = 0; i < commandList.length; i++) {
			commandList[i] = -1;
		}
		eventDepth = 0;
		dirtyFlags = new int[27];

		dirtyFlags2 = new int[27];
		hintIndex = -1;
		clearSelection();
		rowStates = new short[4][64];
		slotIcons = new short[4][64];
		ruleTable = new short[4][64];
		maxCounts = new int[4];
		columnIndices = new int[4];
		defaultLevels = new int[4];
		countA = new int[4];
		countB = new int[4];
		activeSlot3 = 0;
		pendingSpell = -1;
		layoutMode = -1;
		lastKeyCode = -1;
		rowIndex = new int[13];
		hoverIndex2 = -1;
		filterSlot = -1;
		itemX = -1;
		dialogIndex = -1;
		matchLocked = false;
		fastForward = false;
		activeSlot2 = -1;
		focusedIndex = -1;
		savedFlagBits = -1;
		healthA = 7;
		healthB = 7;
		upArrowId = -1;
		cursorHandle = -1;
		pageHandle = -1;
		repeatCount = 0;
		cycleCount = 0;
		commandIds = new byte[60];
		commandArgs = new int[60];
		layoutDirty = false;
		pairBuffer = new int[2];
		matchCount = 0;
		slotCards = null;
		slotPositions = null;
		drawCounter = 0;
		scoreAccumulator = 0;
		columnCount = 4;
		cursorCol = 6;
		firstFlipped = -1;
		extraLives = 0;
		livesLeft = 0;
		answerBuffer = new short[4];
		digits = new short[8];
		portraitIds = new short[4];
		cellOrder = new short[12];
		// The compound operators narrow back to short. The OR sets all 16 bits (-1), and the AND
		// then clears bit 8. The result is 0xFEFF, which is -257 as a short.
		flagBits2 |= 0xffff;
		flagBits2 &= ~0x100;
		loadBuffer = new short[224];
		bufferIndex = 0;
		leftRowId = -1;
		pendingEffect = -1;
		barValuesA = new short[25];
		barValuesA[0] = 0;
		barValuesA[1] = 1;
		barValuesA[2] = 0;
		barValuesA[3] = 1;
		barValuesA[4] = 0;
		barValuesA[5] = 1;
		barValuesB = new short[25];
		barValuesB[0] = 0;
		barValuesB[1] = -1;
		barValuesB[2] = -1;
		barValuesB[3] = -1;
		barValuesB[4] = 0;
		barValuesB[5] = -1;
		barValuesB[6] = -1;
		dpad = new short[2];
		eventXs = new short[25];
		eventYs = new short[25];
		for (int i = 0; i < 25; i++) {
			eventXs[i] = -1;
			eventYs[i] = -1;
		}

		// These three calls come after every field above has its starting value. Moving them
		// earlier could have them see Java defaults instead.
		loadIndex();
		pushState(4);
		initLabels();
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
			if (running || running2 && (dt = System.currentTimeMillis() - lastFrameTime) >= 0L && dt < 33L) {

				// && binds tighter than ||, so this reads as running || (running2 && 0 <= dt <
				// 33). While running is true, every frame is skipped regardless of time. If
				// running2 is false, frames are never throttled. A negative dt, from a clock that
				// moved backwards, draws a frame. For example, dt = 20 skips and dt = 33 draws,
				// giving at most about 30 frames per second.
				continue;
			}

			((Canvas)this).repaint();
			((Canvas)this).serviceRepaints();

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
}
