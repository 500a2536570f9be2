import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Display;

public final class GameScreen extends GameCanvas implements Config {


	public static int bonusCount;
	
	public static int gameState;
	private static int pendingState;

	// Game state the actors (Sprite, Player2) and the map segment (GameMap) set and read.
	static int alertLevel;
	static boolean bigSpring;
	static int bonusRound = -1;
	static boolean boostActive;
	static boolean boostAdded;
	static boolean boostSet;
	static boolean bounceLock;
	static boolean carryActive;
	static boolean launchActive;
	static boolean springActive;
	static boolean trickActive;
	static int trickCount;
	static boolean refreshHud;
	static boolean refreshScore;
	static int countdownPhase;
	static boolean escapeStarted;
	static int hintId = -1;
	static boolean infiniteAir;
	static boolean inputBlocked;
	static int itemsCollected;
	static boolean jumpDisabled;
	static boolean launched;
	static int mapsVisited;
	static boolean optionBoolean;
	static boolean quietMode;
	static boolean rampsUnlocked;
	static boolean restricted;
	static int springsUsed;
	static int startOffset;
	static int tutorialStage;
	static int tutorialStep;
	static int tutorialTimer;
	static boolean isInfo;
	static int[] menuCursorPath;

	private static boolean soundOn;
	private static boolean needsReset;

	/**
	 * The tick counter used for blinking elements.
	 */
	public static int blinkTick;
	private static int bonusTimer;

	static int timer;

	static int blockHeight;

	static int pieceX;

	static int pieceY;
	public static int pieceRotation;
	
	public static int nextPiece;
	public static int holdPiece;

	public static int dropDelay;

	public static int lockDelay;
	static Sprite currentLayer;
	static int[] bounds = new int[4];
	static int[] channelPans = new int[4];
	static int activeChannel;
	public static int currentLevel2 = 0;

	public static boolean paused = false;
	public static boolean paused2 = false;
	public static boolean finished2 = false;
	private static int bossId = 0;
	public static int focus = 0;
	private static int lastScrollStep = 0;
	private static int energy;

	public static GameMap[] layers;

	public static String deviceModel = "";

	static String label;

	private static MenuController inputHandler;

	private int[] leftButtonArea;
	private int[] rightButtonArea;
	public static boolean dialogOpen = false;
	private static boolean animating2 = false;
	private static int animStep;
	private static int animDir;
	private static int eventCode;
	private static int activeLayer = 5;
	public static int cursorX;
	public static int cursorY;
	private static int[][] levelTable;
	private static int[] defaultStage;
    static final int[][] fixedLayout;
	public static int[][] kickTableA;
	public static int[][] itemTable;
	public static int[][] choiceTable;
	public static int[][] effectTable;
	private static int[][] levelData2;
	private static int[][] levelData;
	private static int[] lineOffsets;
	// Per-slot completion flags of the current level's requirements
	private static int[] columnOffsets;

	public static boolean[][] visited;

	public static int bestMove;

	public static int cursorCol;

	public static int[][] attributes;

	private static int[] soundIds;
	private static boolean musicOn;
	private static boolean bossActive;

	private static int currentSound;

	private static int pendingTarget;

	private static int inputState;
	private static int lightInterval;
	/**
	 * Storage for current phase of the loading screen.
	 */
	private static int phase;
	/**
	 * Number of steps made in a current loading phase.
	 */
	private static int collectedCount;
	/**
	 * Maximum number of steps that could be made in a certain phase.
	 */
	private static int maxProgress;
	private static int loopCount;
	private static int clearCount;

	public static boolean exitRequested;

	/**
	 * Flag indicating if a certain loading element has completed.
	 */
	public static boolean finished;
	private static boolean checkFlag;
	private static int currentCode;

	private static int levelIndex;
	private byte[] dataBuffer = null;
	static boolean levelLoaded;
	private static int[] levelSolved;
	private static int[] flagsTable;

	public static long elapsedTime;

	static boolean boardReady;
	private static boolean confirmPending;
	static boolean animating;
	static int stepCounter;
	private static int fadeTarget;

	static boolean dragging;

	private static long lastTick;

	private static int difficulty;

	public static int selectedIndex;
	public static int activeGroup;
	public static int[] historyScores;
	private static int[] bonusBounds;
	private static boolean hintShown;

	public static int column;

	public static final int[] animCodes;
	
	private static int[] columnPositions;

	private static int moveCount;

	private static int offsetY;
	private static int cooldown;

	private static boolean landed;
	private static int totalCount;
	private static int[] boardCells;

	public static int menuIndex;
	private static int animId;
	static boolean dirty;
	public static int bossPhase;
	private static boolean scrollActive;
	private static int frameTimer2;

	private static int[] leftSlots;
	private static int[] levelHistory;
	private static int[] pointHistory;
	private static int[] lineHistory;
	private static int[] dropHistory;
	private static int[] lockHistory;
	private static int[] angles;
	private static boolean atEnd;

	private static int animPhase;

	private static int lastLevel;
	private static int lastScore;


	private static int[][] bonusTable;
	private static int[][] altCellMap;
	public static boolean highlightOn;

	private static int cellIndex;
	private static boolean cellSelected;

	public static boolean alert;


	private static boolean focusLocked;
	private static int focusPos;

	private static int cursorIndex;
	// Per entry: sprite index, frame, text ids shown on the loading screen
	private static int[][] animTable;
	private static int[] keyCodes;

	private int[][] optionGrid = {{105, 106, 107}, {112, 108, 111}, {105, 109, 104}};

	private int[] cursorFrames = {121, 121, 121};

	private static int cursorMoves;
	private static int cursorClicks;
	private static int dragCount;
	private static int dropCount;
	private static boolean pickDone;
	
	private boolean waitingForInput;
	public static boolean canAdvance;

	static boolean cameraReady;
	static boolean cameraLocked;
	private static boolean helpShown;
	private static short[][][] animFrames;
	private static short[][][] animSource;

	public static int[][] boardState;

	public static int boardIndex;

	public static int[] rowHeights;

	public static int[] colWidths;
	public static int collectibleCount;

	static int focusIndex;

	public static int dropTicks;

	private static int scrollX;

	private static int frameCounter;

	public static int fontSize;
	private static boolean loading;
	private static String[] labels;

	private static int frameIndex;
	private static int frameTimer;
	private static int moveSpeed;

	private static int moveDelta;

	private static int moveCounter;
	static int[] animFrameIndex;
	private static int activeAnim;

	private static int[] touchHistory;

	static int[] animScroll;

	public static Channel[] sprites;

	public static Channel[] particles;

	private static Channel[] bgSprites;

	private static Channel logoSprite;


	private static Channel activeFont;
	private static boolean loadingDone;
	private static String appVersionText;

	public static boolean active;

	private static byte[] levelBytes;
	public static long lastTime;

	private static int spriteSlot;
	private static int buildNumber;

	private static int[] cellFlags;
	private static byte[] headerData;
	private static byte[] bodyData;
	private static byte[] footerData;
	private byte[] auxData;

	public static boolean camLocked;

	public static boolean airborne;

	public static boolean alive;

	public static boolean blink;

	public static boolean hudHidden;

	public static boolean cameraSnap;
	public static boolean effectsOn;

	public static boolean vibrationOn;
	private static int cameraLag;
	public static int idleCounter;
	public static int cameraOffsetY;
	public static int	bonus;

	private static int cameraStepX;

	private static int cameraStepY;

	private int instanceFlag = 0;
	private static int cameraSteps;
	private static int prevKeys;

	private static int frameSkip;

	private static int heldKeys;

	private static int lastInput;

	public static GameMap currentLevel;
	public static int[] shuffleOrder;

	public static int cameraMode;

	public static int cameraState;

	public static int clearProgress;

	public static boolean showGrid;
	public static boolean retryPending;
	
	
	private static int showTick;

	static {
		String[] ss = {"S", "A", "B", "C"};
		long[] ls = {70000, 165000, 100000, 250000, 140000,	200000, 93000, 206000, 120000, 170000,	150000};

		cursorX = 0;
		cursorY = 0;
		levelTable = new int[][]{
			{0, 8, 16,	1},
			{1, 8, 16,	1},
			{2, 8, 16,	1},
			{3, 8, 16,	1},
			{4, 8, 16,	1},
			{5, 8, 16,	1},
			{6, 8, 16,	1},
			{7, 8, 16,	15},
			{8, 8, 16,	1},
			{9, 8, 16,	3},
			{10, 8, 16, 1},
			{11, 8, 16, 1},
			{15, 8, 16, 1},
			{16, 8, 16, 1},
			{19, 8, 16, 1},
			{17, 8, 16, 1},
			{18, 8, 16, 1},
			{20, 8, 16, 1},
			{21, 8, 16, 1},
			{22, 8, 16, 1},
			{23, 8, 16, 1},
			{24, 8, 16, 1},
			{25, 8, 16, 1},
			{26, 8, 16, 1},
			{27, 8, 16, 1},
			{33, 8, 16, 1},
			{28, 8, 16, 1},
			{29, 8, 16, 1},
			{30, 8, 16, 1},
			{31, 8, 16, 1},
			{32, 8, 16, 1},
			{34, 8, 16, 3},
			{35, 8, 16, 1},
			{36, 8, 16, 1},
			{37, 8, 16, 1},
			{38, 8, 16,	1},
			{39, 8, 16,	1},
			{40, 8, 16,	1},
			{42, 8, 16,	1}
		};

		defaultStage = new int[]{0, 0, 0, 1};
		fixedLayout = new int[][]{
			{0, 25, 1, 12, 69},
			{0, 51, 55, 20, 13, 34, 69},
			{0,	102, 104, 46, 102, 104, 46, 102, 104, 46, 69},
			{0, 13, 49,	26, 27, 16, 17, 100, 30, 108, 69},
			{0, 24, 11, 31, 15, 26, 27, 16, 29,	115, 19, 105, 69},
			{0, 42, 22, 20, 101, 15, 27, 17, 100, 108, 105},
			{0, 43, 43, 43, 43,	43,	43,	43},
			{0, 67, 75, 27, 72, 73, 79, 116, 81, 80, 74, 69},
			{0, 60, 20, 112, 34, 71, 27, 76, 78, 81, 69},
			{0,	72,	76,	109, 52, 78, 8,	100, 77, 74, 69},
			{0,	91,	85,	84,	91,	85,	84,	91,	85,	84,	69},
			{0,	70,	27,	28,	52,	36,	80,	78,	77,	116, 81, 113, 69},
			{0,	9,	60,	20,	67,	75,	27,	73,	100, 78, 76, 82},
			{0,	43,	43,	43,	43,	43,	43,	43},
			{0,	90,	54,	27,	87,	94,	92,	89,	69},
			{0,	95,	89,	93,	95,	89,	93,	95,	89,	93,	69},
			{0,	106, 92, 88, 53, 93, 115, 94, 89, 38, 69},
			{0,	62,	68,	20,	58,	86,	27,	87,	94,	92,	88,	89,	69},
			{0,	28,	95,	97,	98,	88,	53,	100, 89, 96, 69},
			{0,	56,	64,	20,	54,	86,	27,	87,	98,	89,	94,	53},
			{0,	43,	43,	43,	43,	43,	43,	43},
			{0,	60,	20,	112, 34, 71, 27, 76, 78, 81, 69},
			{0,	101, 15, 26, 27, 16, 29, 19, 109, 65,	35,	69},
			{0,	57,	93,	88,	57,	93,	88,	57,	93,	88,	69},
			{0,	68,	20,	58,	27,	94,	92,	89,	115, 98, 93, 96, 69},
			{0,	28,	82,	116, 108, 113, 111, 37, 83,	38,	30,	69},
			{0,	55,	20,	70,	27,	79,	52,	81,	27,	8,	83,	37},
			{0,	43,	43,	43,	43,	43,	43,	43}
		};

		kickTableA = new int[][] {
			{0, 1, 2, 3, 4},
			{0, 2, 3},
			{-1},
			{-1},
			{0, 1, 2, 3},
			{0, 1, 2, 3},
			{-1},
			{-1},
			{0, 1, 2},
			{-1},
			{-1},
			{-1},
			{0, 1, 2, 3},
			{-1},
			{-1},
			{-1},
			{-1},
			{0, 1, 2, 3},
			{-1},
			{0, 1, 2, 3},
			{-1},
			{0, 1, 2},
			{-1},
			{-1},
			{0, 1, 2},
			{-1},
			{0, 1, 2},
			{-1}
		};

		itemTable = new int[][] {
			{-1},
			{4, 5, 6},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{0, 1, 2, 3, 4},
			{4, 5, 6},
			{4, 5, 6},
			{0, 1, 2, 3, 4, 5, 6, 7},
			{0, 1, 2, 3},
			{3, 4, 5, 6},
			{-1},
			{-1},
			{0, 1, 2},
			{4, 5, 6},
			{0, 1, 2, 3, 4, 5, 6, 7},
			{0, 1, 2, 3},
			{-1},
			{-1},
			{4, 5, 6},
			{-1},
			{4, 5, 6},
			{0, 1, 2, 3, 4, 5, 6, 7},
			{3, 4, 5, 6},
			{0, 1, 2, 3, 4},
			{-1},
			{3, 4},
			{-1},
			{3, 4},
			{0, 1, 2, 3, 4, 5, 6, 7}
		};

		choiceTable = new int[][] {
			{-1},
			{-1},
			{-1},
			{5, 6, 7, 8, 9, 10},
			{7, 8, 9, 10, 11, 12},
			{7, 8, 9, 10},
			{-1},
			{4, 5, 6, 7, 8, 9, 10, 11},
			{7, 8, 9, 10},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
			{7, 8, 9, 10, 11},
			{-1},
			{4, 5, 6, 7, 8},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{7, 8, 9, 10, 11, 12},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{7, 8, 9, 10, 11},
			{-1},
			{7, 8, 9, 10},
			{5, 6, 7, 8, 9, 10, 11},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{5, 6, 7, 8, 9, 10, 11, 12},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
			{5, 6, 7, 8, 9, 10, 11},
			{-1}
		};

		effectTable = new int[][] {
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{7, 8, 9, 10},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{7, 8, 9, 10, 11},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{7, 8, 9, 10, 11},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},
			{5, 6, 7, 8, 9, 10, 11},
			{-1}
		};

		levelData2 = new int[][] {
			{22, 140, 22, 190, 22, 230},									//	0
			{22, 130, 22, 170, 23, 10},
			{22, 130, 23, 20, 22, 260},
			{23, 20, 22, 510, 22, 510, 31, 3},
			{22, 480, 23, 20, 26, 0},
			{22, 590, 24, 960, 23, 15},										// 5		
			{28, 0, 22, 40, 22, 60},
			{22, 460, 	22, 770, 23, 20},
			{22, 510, 23, 20, 26, 0, 31, 1, 31, 2},
			{22, 460, 22, 730, 22, 910},
			{22, 200, 22, 310, 22, 420},									// 10
			{22, 380, 22, 470, 23, 15},
			{23, 25, 22, 1090, 24, 1220, 31, 1, 31, 2, 31, 3},
			{28, 0, 22, 50, 26, 0},
			{23, 15, 23, 25, 22, 340},
			{23, 30, 22, 190, 22, 380, 30, 1, 30, 2, 30, 3},				// 15
			{22, 400, 23, 35, 26, 0},
			{23, 30, 23, 45, 22, 690},
			{22, 560, 23, 50, 23, 60},
			{22, 670, 23, 60, 24, 1580, 30, 3},
			{28, 0, 22, 60, 26, 0},											// 20
			{22, 440, 22, 650, 26, 0, 31, 2},
			{22, 480, 22, 740, 23, 20, 29, 1, 29, 2, 29, 3},
			{22, 220, 23, 65, 22, 320, 30, 3},
			{23, 40, 23, 50, 22, 880, 30, 3},
			{23, 50, 23, 60, 22, 1020, 29, 3},								// 25
			{22, 1060, 22, 1300, 24, 1835},
			{28, 0, 22, 70, 26, 0}
		};

		levelData = new int[][] {
			{0, 0, 0, 0, 0},												// 0
			{0, 0, 0, 0, 0},

			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{150000, 300, 150000, 150000, 150000},							// 5
			{300000, 0, 300000, -1, -1},
			{0, 0, 0, 0, 0},

			{0, 0, 0, 0, 0},						
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},												// 10
			{0, 0, 0, 0, 0},
			{150000, 300, 150000, 150000, 150000},
			{300000, 0, 300000, -1, -1},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},												// 15
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{150000, 300, 150000, 150000, 150000},
			{300000, 0, 300000, -1, -1},									// 20
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},												// 25
			{150000, 300, 150000, 150000, 150000},
			{300000, 0, 300000, -1, -1}
		};

		lineOffsets = new int[] {0, 12, 26, 40};

		bestMove = -1;
		cursorCol = 0;

		attributes = new int[][] {
			{3, 1, 5, 9},		// 0		
			{11, 2, 6, 7},		// 1
			{16, 3, 5, 7},		// 2
			{24, 1, 6, 8}		// 3
		};

		soundIds = new int[] {
			1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 
			3, 3, 3, 4, 3, 5, 3, 3, 5, 3, 3, 
			3, 3, 3, 3, 4, 3, 4, 4
		};

		musicOn = true;
		bossActive = true;
		currentSound = -1;
		pendingTarget = -1;
		inputState = 0;
		lightInterval = 3000;
		levelIndex = 0;

		elapsedTime = 0;

		boardReady = false;
		confirmPending = false;
		animating = false;
		stepCounter = 0;
		fadeTarget=(int) 30;
		dragging = false;
		lastTick = 0L;

		difficulty = 3;
		selectedIndex = -1;
		activeGroup = 0;
		bonusBounds = new int[2];
		hintShown = false;

		column = 0;
		animCodes = new int[] {7, 7, 7, 7};
		columnPositions = new int[] {53, 54, 55, 56};
		moveCount = 0;
		offsetY = 0;
		cooldown = 0;

		boardCells = new int[animCodes.length];
		
		dirty =false;

		scrollActive = false;
		frameTimer2 = 0;
		leftSlots = new int[2];
		levelHistory = new int[2];
		pointC = new int[2];
		lineHistory = new int[2];
		dropHistory = new int[2];
		lockHistory = new int[2];
		angles = new int[3];

		lastLevel = -1;
		lastScore = -1;
 

		bonusTable = new int[][] {
			{9, 155, 5, 156, 12, 157, 7, 158, 10, 159, 8, 160, 7, 161},		// 0
			{4, 162, 16, 163, 7, 164, 6, 165, 8, 170},						// 1
			{17, 166, 7, 167, 19, 168, 6, 169},								// 2
			{7, 171},										// 3
			{5, 172},									// 4
			{5, 173, 9, 174, 7, 175, 12, 176, 7, 177, 12, 178},				// 5
			{6, 179, 1, 180},								// 6
			{11, 185, 7, 186, 12, 187, 12, 188},				// 7
			{12, 189, 18, 190, 9, 191, 11, 192},				// 8
			{12, 193, 9, 194},	// 9
			{12, 195},						// 10
			{7, 196, 9, 197},				// 11
			{1, 198, 9, 199, 2, 200},								// 12
			{10, 201, 3, 202, 9, 203},														// 13
			{10, 207, 6, 208, 15, 209, 13, 210},		// 14
			{14, 211, 15, 212},													// 15
			{14, 213},										// 16 
			{13, 214, 10, 215},			// 17 
			{9, 216, 14, 217, 13, 218},					// 18
			{9, 219},																		// 19
			{3, 220, 15, 221, 1, 222},																// 20 
			{3, 225, 7, 226, 10, 227, 13, 228},	// 21
			{13, 229, 5, 230, 3, 231, 7, 232, 1, 233, 7, 234},// 22
			{11, 235, 12, 236},								// 23
			{11, 237, 11, 238},						// 24 
			{13, 239, 9, 240, 14, 241},	// 25
			{8, 242},//26
			{6, 243, 1, 244},//27
		};

		altCellMap = new int[][] {
			{-1},				// 0
			{-1},				// 1
			{-1},
			{-1},
			{-1},
			{-1},								// 5
			{1, 181, 5, 182, 2, 183, 5, 184},	// 6
			{-1},
			{-1},
			{-1},
			{-1},								// 10
			{-1},
			{-1},
			{3, 204, 9, 205, 3, 206},			// 13
			{-1},
			{-1},								// 15
			{-1},
			{-1},
			{-1},
			{-1},
			{13, 223, 3, 224},					// 20
			{-1},
			{-1},
			{-1},
			{-1},
			{-1},								// 25
			{-1},
			{3, 245, 5, 246}					// 27
		};

		highlightOn = false;
		cellIndex = 0;
		cellSelected = false;
		alert = false;

		focusLocked = false;

		cursorIndex = 0;

		animTable = new int[][] {
			{-1, -1, -1, 114}, 
			{-1, -1, -1, 125}, 
			{-1, -1, -1, 126}, 
			{9, 0, 115, 116}, {9, 2, 117, 118}, {9, 4, 119, 120}, {9, 7, 123, 124}, {9, 6, 121, 122},
			{34, 98, -1, 265}, {34, 46, -1, 266}, {9,10, -1, 267}	
		};

		keyCodes = new int [] {
			104, 105, 106, 107, 108, 111, 112, 109, 271
		};

		cursorMoves = 0;
		cursorClicks = 0;
		dragCount = 0;
		dropCount = 0;

		cameraReady = false;
		cameraLocked = false;

		animFrames = (short[][][]) null;
		animSource = (short[][][]) null;
		boardState = (int[][]) null;
		boardIndex = -1;
		rowHeights = new int[4];
		colWidths  = new int[4];

		collectibleCount = 0;
		focusIndex = -1;
		scrollX  = 1;
		frameCounter  = 0;
		fontSize = 20; 
		loading  = false;

		labels = new String[25];
		frameIndex = 0;
		frameTimer  = 0;
		moveSpeed = GameSettings.defaultSpeed;
		moveDelta = 0; 
		moveCounter = 0;

		activeAnim = -1;
		touchHistory = new int[4];

		active = false;

		buildNumber  = Integer.parseInt("/10".substring("/10".indexOf('/') + 1, "/10".length()));

		cellFlags = new int[] {
			0,		0,		1048576,	0,		0,		524288,		655360,		1,
			1,		1,		1048577,	1,		524289,	655361,		2,			1048578,
			2,		2,		2,			524290,	655362,	3,			3,			1048579,
			3,		3,		524291,		655363
		};
		
		camLocked = false;
		airborne = false;
		alive = false;
		blink = false;

		hudHidden = false;
		cameraSnap = true;
		effectsOn = true;
		vibrationOn = true;
		cameraLag = 0;
		idleCounter = 0;
		cameraOffsetY = 0;
		bonus= 0;

		cameraStepX = 0;
		cameraStepY = 0;
		cameraSteps = 0;

		cameraState = -1;

		clearProgress = 0;

		showGrid = false;
		retryPending = false;
	}
	public static void begin(int code) {
		dialogOpen = true;
		animating2 = false;
		animStep = -1;
		eventCode = code;
		animDir = 1;
		resetAnimation(activeLayer);

		String c = GameCanvas.getText(eventCode);


		setCellText(activeLayer, 3, -83, c);

		int layer = activeLayer;
		int eventValue = eventCode;
		int col = layer;
		int value = 34;
		switch (eventValue) {
		case 21: value = 84; break;
		case 33: value = -1; break;
		case 41: value = 83; break;
		case 49: value = 82; break;
		case 249: value = 84; break;
		}
		setCell(col, 2, 6, value);
	}
	static int barHeight;
	public static boolean settingEnabled;
	private static int hudDelay;

	private static void drawHud() {
		int W = screenWidth;
		int H = screenHeight;

		setClip(graphics, 0, 0, W, H, true);

		int rightX = focus >> 12;
		int bottomY = lastScrollStep >> 8;
		particles[0].drawFrame(graphics, 0, rightX, bottomY + screenHeight >> 1, 0);
		particles[0].drawFrame(graphics, 0, rightX + energy, bottomY + screenHeight >> 1, 0);
		GameMap.mergeSpriteLists();

		if (gameState == 10 && !Sprite.hasPower(6)
				&& !dialogOpen
				&& !Sprite.player.hasFlag(16384)) {

			// countdown levels run the clock backwards
			if (!dragging) {
				if (!currentFlagC)
					elapsedTime += frameTime;
				else if (elapsedTime > 0)

					if (!Sprite.endingFlag) {
						elapsedTime -= frameTime;
					}
			}
		}

		hud: {
			if (dragging) {
				int SCREEN_CENTER_X = screenWidth / 2;
				int SCREEN_CENTER_Y = screenHeight / 2;

				sprites[22].drawFrame(graphics, difficulty + 1, blinkTick % sprites[22].getFrameCount(1), SCREEN_CENTER_X, SCREEN_CENTER_Y, 0);

				if (lastTick == 0) lastTick = System.currentTimeMillis();

				if (System.currentTimeMillis() - lastTick > 1000) {
					difficulty--;
					lastTick = System.currentTimeMillis();
				}

				if (difficulty < 0) {
					difficulty = 3;
					lastTick = 0;
					dragging = false;
				}

				if (dragging && !animating) {
					drawCell(10, 25, 0, 0);
					break hud;
				}
			}

			// black bars grow in from top and bottom while animating
			if (animating) {
				if (barHeight < fadeTarget)
					barHeight++;

				graphics.setColor(0);
				fillRect(graphics, 0, 0, screenWidth, barHeight, true);
				fillRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, true);

				if (gameState == 10)
					drawCell(10, 25, 0, 0);

			} else if (barHeight > 0) {
				barHeight--;

				graphics.setColor(0x000000);
				fillRect(graphics, 0, 0, screenWidth, barHeight, true);
				fillRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, true);

				if (gameState == 10)
					drawCell(10, 25, 0, 0);

			} else {

				if (!boardReady) {

					setCellText(10, 3, -82, formatTime(elapsedTime));
					setCellText(10, 22, -81, getScoreText());
					setCellText(10, 6, -78, "" + Sprite.player.params[8]);

					int score1 = Sprite.player.params[5];
					int score2 = Sprite.player.params[6];

					if (Sprite.pointsGained[1] > 0) {
						Sprite.pointsGained[1] -= Sprite.pointsGained[0];
						if (Sprite.pointsGained[1] < 0) Sprite.pointsGained[1] = 0;

						score1 += Sprite.pointsGained[1];
						score2 -= Sprite.pointsGained[1];
					}

					String strScore;
					if (score1 > 999) strScore = "" + score1;
					else {
						int[] digits = new int[3];
						digits[0] = score1 % 10;
						digits[1] = (score1 / 10) % 10;
						digits[2] = (score1 / 100);
						strScore = "" + digits[2] + digits[1] + digits[0];
					}

					setCellText(10, 1, -80, strScore);
					setCellText(10, 4, -79, "" + score2);

					if (Sprite.mainSprite != null && Sprite.inBounds(Sprite.mainSprite.posX, Sprite.mainSprite.posY, bounds)) {

						int tEnd = Sprite.spinLimit - Sprite.spinsLeft;
						if (Sprite.spinsLeft == 0) setCellFlag(10, 23, false);
						else {
							if (Sprite.stageFlag && blinkTick % 2 == 0) setCellFlag(10, 23, false);
							else setCellFlag(10, 23, true);
						}

						int frameIndex;

						if (Sprite.spinLimit == Sprite.spinLimitC || Sprite.spinLimit == Sprite.spinLimitD) frameIndex = 9 + 10 - tEnd;
						else frameIndex = 9 - tEnd;

						setCell(10, 23, 6, frameIndex);

					} else {
						setCellFlag(10, 23, false);

						if (cameraMode == 0) {
							short w = animFrames[10][22][5];
							int percent;

							if (Sprite.player.hasFlag(16384))
								percent = (((Sprite.player.posX >> 8) - bonusBounds[1]) * 100) / (bonusBounds[0] << 2);

							else {
								int curTime = Sprite.player.posX >> 8;

								int levelTime = getLevelTime(Player2.powerLevel);
								int tempPercent;

								if (hasFlagC(currentLevel2)) {
									if (levelTime == 0) tempPercent = 100;
									else {
										if (curTime > levelTime) curTime -= saveSettings(Player2.powerLevel);
										tempPercent = (curTime * 100) / levelTime;
									}
								} else {
									int totalTime = saveSettings(3);
									tempPercent = (curTime * 100) / totalTime;
								}

								if (hasFlagC(currentLevel2)) tempPercent = tempPercent % 100;
								else tempPercent = (int)Math.min(tempPercent, 100);
								percent = tempPercent;
							}

							int angle = percent;
							angle = w * angle / 100;
							angle += animFrames[10][17][2];
							setCell(10, 21, 2, angle);
						}
					}

					int timerTypeEntry;

					if ((timerTypeEntry = pickReadyEntry()) > -1
							|| animFrames[10][9][8] == 1) {

						if (timerTypeEntry > -1) {

							for (int i = 9; i <= 12; i++)
								setCellFlag(10, i, true);

							setCell(10, 9, 10, 0);

							if (animFrames[10][13][8] == 1)
								for (int j = 13; j <= 15; j++)
									setCellFlag(10, j, false);

							boolean flagMinute = false;
							if (levelData2[currentLevel2][timerTypeEntry << 1] == 24) {
								flagMinute = true;
							}

							setCellText(10, 12, -76,
									"" + levelData2[currentLevel2][(timerTypeEntry << 1) + 1]
											+ (flagMinute ? getText(272) : ""));

							setCell(10, 11, 6, levelData2[currentLevel2][(timerTypeEntry << 1)]);
						}

						if (animFrames[10][13][8] == 1)
							for (int i = 10; i <= 12; i++)
								setCellFlag(10, i, false);

						if (hasFlagE(currentLevel2)) {
							setCellFlag(10, 21, false);
							setCellFlag(10, 17, false);
							setCellFlag(10, 22, false);
						}

						if (getCell(10, 9, 10) >=
								animFrames[10][9][12] + animFrames[10][9][13]) {

							if (animFrames[10][13][8] == 1) {
								setCellFlag(10, 9, false);
								for (int i = 13; i <= 15; i++)
									setCellFlag(10, i, false);
							} else {
								for (int i = 9; i <= 12; i++)
									setCellFlag(10, i, false);
							}

							setCell(10, 9, 10, 0);
						}
					}

					if (currentFlagC) {
						if (Sprite.hasPower(6)) {
							setCell(10, 2, 6, 70);
							setSliderValue(11);
						} else {
							setCell(10, 2, 6, 36);

							if (elapsedTime < 10000 && blinkTick % 2 == 1)
								setSliderValue(6);
							else
								setSliderValue(0);
						}
					}

					if (hasFlagD(currentLevel2))
						setCellText(10, 8, -75, "" + getText(268) + " " + (activeGroup + 1) + "/3");

					drawAnimFrames(10);

					if (Sprite.isBonusActive() &&
							!Sprite.hasPower(10)) {

						int eH = Sprite.player.params[19];
						int eM = Sprite.player.params[20];
						int eMC = 100;

						int newPercent = (eH * eMC) / eM;

						int GX = getCell(10, 29, 2);
						int GY = getCell(10, 29, 3);
						int ID = sprites[9].getFrameId(8, 0);

						int fBox[] = new int[4];
						sprites[9].getBounds(fBox, ID, GX, GY);

						sprites[9].drawFrame(graphics, 9, 0, GX, GY, 0);

						setClip(graphics, fBox[0], fBox[1], newPercent * (fBox[2] - fBox[0])
								/ eMC, fBox[3] - fBox[1], true);

						sprites[9].drawFrame(graphics, 8, 0, GX, GY, 0);

						setClip(graphics, 0, 0, screenWidth, screenHeight, true);
					}
				}
			}
		}

		if (hudDelay < 0) {
			hudDelay += frameTime;
		}
	}

	private static void clearSlots() {
		if (columnOffsets == null) columnOffsets = new int[3];
		for (int i = 9; i <= 16; i++) {
			setCellFlag(10, i, false);
		}
	}

	private static int pickReadyEntry() {
		if (levelData2[currentLevel2][0] == -1) return -1;

		boolean isTimer = hasFlagC(currentLevel2);

		for (int i = 0; i < columnOffsets.length; i++) {

			if (columnOffsets[i] == 0 && isEntryAllowed(currentLevel2, i)
					&&
					(!isTimer
							||
							(isTimer &&
									(levelData[currentLevel2][i + 2] == -1
											|| elapsedTime <= levelData[currentLevel2][i + 2])))) {

				switch (levelData2[currentLevel2][i << 1]) {
					case 22:

						if (levelData2[currentLevel2][(i << 1) + 1] != -1
								&& Sprite.player.params[5] + Sprite.player.params[6] >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 23:

						if (Sprite.player.params[8] >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 24:

						int passedSeconds = (Sprite.player.params[21] >> 8) * 92 / 2000;

						if (passedSeconds >= levelData2[currentLevel2][(i << 1) + 1]) {
							columnOffsets[i] = 1;
							return i;
						}

						break;
					case 25:

						return -1;
					case 26:

						return -1;
					default:

				}
			}
		}
		return -1;
	}

	private static boolean isEntryAllowed(int levelNumber, int index) {

		if (levelData2[levelNumber].length / 2 > 3) {
			for (int i = 3; i < levelData2[levelNumber].length / 2; i++) {
				if (levelData2[levelNumber][(i << 1) + 1] - 1 == index

						&&

						(
								(levelData2[levelNumber][i << 1] == 30 && !hasFlagA(levelNumber)) ||
										(levelData2[levelNumber][i << 1] == 31 && !hasFlagB(levelNumber)) ||

										(

												(levelData2[levelNumber][i << 1] == 29 && hasFlagB(levelNumber) && hasFlagA(levelNumber))
										)
						)
				) {
					return false;
				}
			}
		}

		return true;
	}

	public static void playSound(int idx) {
		int prio;
		prio = soundIds[idx];
		tryPlaySound(idx, prio);
	}

	private static void tryPlaySound(int id, int prio) {

		if ((id < 0)

				|| !(musicOn || id < 9)

				|| !(bossActive || id > 8))
			return;

		if (isAnyPlaying()) return;
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		if (soundDisabled) return;

		try {
			if (isChannelPlaying(currentSound)) {

				if (prio >= soundIds[currentSound]) return;
				SoundManager.stopPlayer(currentSound == 16 ? 1 : currentSound == 24 ? 2 : 0);
				SoundManager.resumeWorker();

			}

			if (!SoundManager.isPlayerReady(0)) {

				SoundManager.play(channel, id, soundIds[id]);
				currentSound = id;
				SoundManager.resumeWorker();
			}

		} catch (Exception ex) {

		}
	}

	private static void playIfFlagged(int id) {

		if (!bossActive) return;
		int prio;
		prio = soundIds[id];
		tryPlaySound(id, prio);
	}

	static void stopAllChannels() {
		stopChannel(0);
		stopChannel(1);
		stopChannel(2);
	}

	public static void stopChannel(int channel) {
		try {
			if (isAnyPlaying()) {
				SoundManager.stopPlayer(channel);
				SoundManager.resumeWorker();

			}
		} catch (Exception ex) {

		}
	}

	public static void stopMusic() {
		try {
			SoundManager.stopPlayer(0);
			SoundManager.resumeWorker();
		} catch (Exception ex) {

		}
	}

	private static boolean isChannelPlaying(int id) {
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		try {
			if (SoundManager.isPlayerReady(channel) && SoundManager.playerSoundIds[channel] == id) return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	// true while channel 0 holds one of the ids 0..8
	private static boolean isAnyPlaying() {
		try {
			if (!SoundManager.isPlayerReady(0))

				return false;
			if (SoundManager.playerSoundIds[0] <= 8)

				return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	private static void playForState() {
		try {
			if (isChannelPlaying(0)) return;

			stopAllChannels();

			if (!hasFlagE(currentLevel2)) {
				if (column == 0) playSound(3);
				else if (column == 1) playSound(2);
				else if (column == 2) playSound(4);
				else if (column == 3) playSound(5);
			} else

				playSound(1);

		} catch (Exception ex) {

		}
	}

	public static void queueSound(int st) {
		pendingState = st;
		soundOn = true;
	}

    static int subState;

    static boolean savedFlag;

    static int stateCounter;

    public static boolean tutorialMode;

    private static boolean firstLaunch;

    private void runState(final int aState) {
        switch (gameState) {
            case 1:
                if (aState == 0) {
                    GameCanvas.setResourcePath("/128");
                    GameCanvas.textEncoding = "UTF-8";
                    sprites = new Channel[43];
                    bgSprites = new Channel[2];
                    levelSolved = new int[sumRowSizes(animCodes.length)];
                    flagsTable = new int[4];
                    final byte[] data;
                    if ((data = GameCanvas.loadRecord("sonic")) == null) {
                        saveSettings();
                    } else {
                        bossActive = (data[0] == 1);
                        musicOn = (data[1] == 1);
                        savedFlag = (data[32] == 1);
                        for (int i = 0; i < flagsTable.length; ++i) {
                            flagsTable[i] = data[i + 33];
                        }
                        for (int j = 0; j < levelSolved.length; ++j) {
                            levelSolved[j] = data[j + 2];
                        }
                    }
                    GameCanvas.midlet.getAppProperty("URL-OPERATOR");
                }
                if (aState == 1) {
                    queueSound(2);
                }
                return;
            case 2:
                if (aState == 0) {
                    GameScreen.phase = 0;
                    startPhase(GameScreen.phase);
                }
                if (aState == 1) {
                    runLoadStep();
                    if (GameScreen.bonusTimer >= 3000 && GameScreen.finished) {
                        queueSound(3);
                    }
                }
                if (aState == 2 && (GameScreen.active || GameCanvas.forceRedraw) && GameScreen.bonusTimer < 3000) {
                    GameCanvas.graphics.setColor(0x896F7);
                    final int width = GameCanvas.screenWidth;
                    final int height = GameCanvas.screenHeight;
                    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, width, height, true);
                    sprites[41].drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                }
                if (aState == 3) {
                    sprites[41].free();
                    sprites[41] = null;
                }
                return;
            case 3:
                if (aState == 0) {
                    resetAnimation(14);
                    GameScreen.boardState = buildSpawnTable(14);
                    GameScreen.boardIndex = 14;
                }
                if (aState == 1) {
                    if (isKeyState(32768, false)) {
                        GameScreen.bossActive = true;
                        GameScreen.musicOn = true;
                        playSound(29);
                        queueSound(4);
                    } else if (isKeyState(65536, false)) {
                        GameScreen.bossActive = false;
                        GameScreen.musicOn = false;
                        queueSound(4);
                    }

                    // Pressed state for the button icons while their key is held.
                    int value = isKeyHeld(12) ? 106 : 10;
                    int value2 = isKeyHeld(13) ? 109 : 66;

                    setCell(14, 2, 6, value);
                    setCell(14, 4, 6, value2);
                }
                if (aState == 2) {
                    drawAnimFrames(14);
                }
                return;
            case 4:
                if (aState == 0) {
                    resetAnimation(17);

                    for (int i = 1; i <= 5; ++i) {
                        setCellFlag(17, i, false);
                    }

                    GameScreen.phase = 1;
                    GameScreen.clearCount = 6;
                    startPhase(GameScreen.phase);
                    GameScreen.hintShown = true;
                }

                if (aState == 1) {
                    runLoadStep();

                    if (GameScreen.exitRequested && GameScreen.finished) {

                        if (GameScreen.animating2) {
                            GameScreen.animating2 = false;

                            if (GameScreen.eventCode == 249 && GameScreen.animStep == 1) {
                                GameScreen.loadingDone = true;
                                queueSound(16);
                            }

                            return;
                        }

                        if (Hud.hasSave()) {
                            setCellFlag(17, 2, true);
                            setCellFlag(17, 3, true);

                            if (isKeyState(524288, false)) {
                                playSound(29);
                                queueSound(16);
                            }

                            if (Hud.canResume()) {
                                setCellFlag(17, 4, true);
                                setCellFlag(17, 5, true);

                                if (isKeyState(262144, false)) {
                                    GameScreen.loadingDone = true;
                                    queueSound(16);
                                    playSound(29);
                                }
                            }
                        }

                        setCellFlag(17, 1, (GameScreen.blinkTick % 6 < 3));

                        if ((isKeyState(32, false) || isKeyState(16384, false)) && GameCanvas.isInputReady()) {
                            playSound(29);

                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex2) {
                            }

                            queueSound(GameScreen.clearCount);
                            GameScreen.exitRequested = false;
                            GameScreen.clearCount = -1;
                        }

                        // Default state for directional button icons
                        int reverseCode = 99;
                        int forwardCode = 100;

                        // Different state for directional button icons if they are currently pressed
                        if (isKeyHeld(10)) {
                            reverseCode = 119;
                        }
                        if (isKeyHeld(11)) {
                            forwardCode = 119;
                        }

                        setCell(17, 2, 6, reverseCode);
                        setCell(17, 4, 6, forwardCode);
                    }
                }

                if (aState == 2) {
                    drawAnimFrames(17);

                    if (!GameScreen.exitRequested || !GameScreen.finished) {
                        final int percentage;
                        if ((percentage = GameScreen.collectedCount * 100 / GameScreen.maxProgress) < 100) {
                            for (int bar = 0; bar < (percentage + 10) / 10; ++bar) {
                                setCellFlag(9, bar + 8, true);
                                drawCell(9, bar + 8, 0, 0);
                            }
                            setCellText(9, 7, -98, new StringBuffer().append(percentage).append("%").toString());
                            drawCell(9, 7, 0, 0);
                        }
                    }
                }
                return;
            case 5:
                updateStage(aState);
                return;
            case 6:
                updateScreen(aState);
                return;
            case 7:
                if (aState == 0) {
                    resetAnimation(13);
                    GameScreen.boardState = buildSpawnTable(13);
                    GameScreen.animFrameIndex[13] = -1;
                }
                if (aState == 1) {
                    if (GameScreen.animating2) {
                        GameScreen.animating2 = false;

                        if (GameScreen.eventCode == 21 && GameScreen.animStep == 1) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex3) {
                            }
                            GameScreen.stopChannel(0);
                            GameCanvas.exitCode = -1;
                        }

                        GameScreen.alert = true;
                        return;
                    }
                    handleInput(13);
                    if (isKeyState(49184, false)) {
                        switch (getSelectedValue(13)) {
                            case 23:
                                queueSound(16);
                                break;
                            case 26:
                                playSound(29);
                                queueSound(8);
                                break;
                            case 27:
                                playSound(29);
                                queueSound(12);
                                break;
                            case 29:
                                playSound(29);
                                if (GameScreen.bossActive && !isChannelPlaying(0)) {
                                    playSound(7);
                                }
                                queueSound(11);
                                break;
                            case 31:
                                playSound(29);
                                begin(21);
                                GameScreen.animFrameIndex[13] = -1;
                                break;
                            default:
                                break;
                        }
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(13, 8))) {
                        playSound(28);
                        queueSound(6);
                    }
                    handleInput(13);

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(13, 8, 6, backCode);
                    setCellFlag(13, 7, false);
                }
                if (aState == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    drawAnimFrames(13);
                }
                return;
            case 8:
                updateMenu(aState);
                return;
            case 9:
                updatePauseMenu(aState);
                return;
            case 10:
                updateGame(aState);
                return;
            case 11:
                GameScreen.focusPos = getCell(6, 3, 13);
                if (aState == 0) {
                    leftButtonArea = getBounds(6, 5);
                    rightButtonArea = getBounds(6, 4);
                    resetAnimation(6);
                    final String text = GameScreen.appVersionText = GameCanvas.getText(43);
                    final String appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                    final String[] args = {appProperty};

                    // Substitute %sN placeholders in the version text.
                    String pattern = text;
                    String result = "";
                    String formatted;
                    if (pattern.indexOf('%') < 0) {
                        formatted = pattern;
                    } else {
                        int start = 0;
                        int pos = 0;
                        do {
                            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos < pattern.length() - 2) {
                                if (pattern.charAt(pos + 1) != 's') {
                                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'")
                                            .toString();
                                }
                                int argIndex;
                                if ((argIndex = pattern.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                                    String head = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
                                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                    pos = start = pos + 3;
                                } else {
                                    pos++;
                                }
                            } else {
                                result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
                                pos = -1;
                            }
                        } while (pos >= 0);
                        formatted = result;
                    }
                    GameScreen.appVersionText = formatted;
                    setCellText(6, 3, -99, GameScreen.appVersionText);
                    if (GameScreen.bonusCount == 22) {
                        setCell(6, 6, 6, 68);
                    }
                }
                if (aState == 1) {
                    if (!SoundManager.isPlayerReady(0)) {
                        playIfFlagged(7);
                    }
                    if (isKeyState(65536, false) && !GameScreen.firstLaunch) {
                        playSound(28);
                        queueSound(GameScreen.bonusCount);
                    } else if (!GameCanvas.isPointerPressed() && !GameCanvas.isPointerDragged(0) || !GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (!GameCanvas.isPointerPressed() && !GameCanvas.isPointerDragged(0) || !GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                            if (GameScreen.firstLaunch && GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(6, 6))) {
                                GameScreen.firstLaunch = false;
                                saveSettings();

                                if (Hud.hasSave()) {
                                    queueSound(17);
                                    GameScreen.stopChannel(0);
                                } else {
                                    queueSound(6);
                                    playSound(7);
                                }
                            }
                        } else {
                            if (GameScreen.focusPos == -2) {
                                GameScreen.focusPos = 0;
                            } else if (GameScreen.focusPos == -4) {
                                GameScreen.focusPos = -2;
                            }
                            setCell(6, 3, 13, GameScreen.focusPos + 4);
                        }
                    } else {
                        if (GameScreen.focusPos == 2) {
                            GameScreen.focusPos = 0;
                        }
                        setCell(6, 3, 13, GameScreen.focusPos - 2);
                    }
                    if (isKeyState(2304, false) || isKeyState(1028, false)) {
                        playSound(29);
                    }

                    // Default state for left button icon
                    int leftCode = 17;

                    // Default state for right button icon
                    int rightCode = 16;

                    // Default state for back button icon
                    int backCode = 9;

                    if (GameScreen.bonusCount == 22) {
                        backCode = 68;
                    }

                    // Different state for left button icon if it is currently pressed
                    if (isKeyHeld(2)) {
                        leftCode = 104;
                    }
                    // Different state for right button icon if it is currently pressed
                    else if (isKeyHeld(8)) {
                        rightCode = 105;
                    }

                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                        if (GameScreen.bonusCount == 22) {
                            backCode = 111;
                        }
                    }

                    setCell(6, 5, 6, leftCode);
                    setCell(6, 4, 6, rightCode);
                    setCell(6, 6, 6, backCode);
                }
                if (aState == 2) {
                    drawAnimFrames(6);
                }
                return;
            case 12:
                if (aState == 0) {
                    resetAnimation(2);
                    GameScreen.cursorIndex = 0;
                    GameScreen.boardState = buildSpawnTable(2);
                    GameScreen.animFrameIndex[2] = -1;
                    if (GameScreen.boardReady) {
                        setCellFlag(2, 1, true);
                    }
                }
                if (aState == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(2, 5))) {
                        if (GameScreen.boardReady) {
                            queueSound(9);
                        } else {
                            queueSound(7);
                        }
                        playSound(28);
                    }
                    handleInput(2);
                    if (isKeyState(49184, false)) {
                        switch (getSelectedValue(2)) {
                            case 103:
                                queueSound(14);
                                playSound(29);
                                break;
                            case 113:
                                queueSound(13);
                                playSound(29);
                                break;
                            default:
                                break;
                        }
                    }

                    // Default state for backward button icon
                    int reverseCode = 18;

                    // Default state for forward button icon
                    int forwardCode = 19;

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for backward button icon if it is currently pressed
                    if (isKeyHeld(4)) {
                        reverseCode = 102;
                    }
                    // Different state for forward button icon if it is currently pressed
                    if (isKeyHeld(6)) {
                        forwardCode = 103;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(2, 5, 6, reverseCode);
                    setCell(2, 6, 6, forwardCode);
                    setCell(2, 5, 6, backCode);
                    setCellFlag(2, 6, false);
                }
                if (aState == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.boardReady) {
                        drawHud();
                    }
                    drawAnimFrames(2);
                }
                return;
            case 13:
                if (aState == 0) {
                    leftButtonArea = getBounds(4, 5);
                    rightButtonArea = getBounds(4, 6);
                    resetAnimation(4);
                    GameScreen.cursorIndex = 0;
                    if (GameScreen.boardReady) {
                        setCellFlag(4, 1, true);
                    }
                }
                if (aState == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(4, 7))) {
                        queueSound(GameScreen.bonusCount);
                        playSound(28);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.cursorIndex < 0) {
                            GameScreen.cursorIndex = GameScreen.animTable.length - 1;
                        }
                        playSound(29);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (++GameScreen.cursorIndex >= GameScreen.animTable.length) {
                            GameScreen.cursorIndex = 0;
                        }
                        playSound(29);
                    }

                    int textureIndex;
                    int tableRow;
                    int tableCol;
                    int cellToVisible;
                    if (GameScreen.animTable[GameScreen.cursorIndex][0] == -1) {
                        setCell(4, 10, 12, -1);
                        setCell(4, 9, 12, -1);
                        setCell(4, 8, 6, -1);
                        textureIndex = 3;
                        tableRow = 4;
                        tableCol = 12;
                        cellToVisible = GameScreen.animTable[GameScreen.cursorIndex][3];
                    } else {
                        setCell(4, 10, 12, GameScreen.animTable[GameScreen.cursorIndex][3]);
                        setCell(4, 9, 12, GameScreen.animTable[GameScreen.cursorIndex][2]);
                        setCell(4, 8, 6, GameScreen.animTable[GameScreen.cursorIndex][1]);
                        textureIndex = 4;
                        tableRow = 8;
                        tableCol = 5;
                        switch (GameScreen.animTable[GameScreen.cursorIndex][0]) {
                            case 0:
                                cellToVisible = 8;
                                break;
                            case 9:
                                cellToVisible = 7;
                                break;
                            case 10:
                                cellToVisible = 9;
                                break;
                            case 22:
                                cellToVisible = 12;
                                break;
                            case 34:
                                cellToVisible = 1;
                                break;
                            case 42:
                                cellToVisible = 10;
                                break;
                            default:
                                cellToVisible = -1;
                                break;
                        }
                    }
                    setCell(textureIndex, tableRow, tableCol, cellToVisible);

                    // Default state for backward button icon
                    int reverseCode = 19;

                    // Default state for forward button icon
                    int forwardCode = 18;

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for backward button icon if it is currently pressed
                    if (isKeyHeld(6)) {
                        reverseCode = 103;
                    }
                    // Different state for forward button icon if it is currently pressed
                    if (isKeyHeld(4)) {
                        forwardCode = 102;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(4, 6, 6, reverseCode);
                    setCell(4, 5, 6, forwardCode);
                    setCell(4, 7, 6, backCode);
                    setCellText(4, 4, -99, new StringBuffer().append(GameScreen.cursorIndex + 1).append(" / ").append(GameScreen.animTable.length).toString());
                }
                if (aState == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.boardReady) {
                        drawHud();
                    }
                    drawAnimFrames(4);
                    if (GameScreen.animTable[GameScreen.cursorIndex][0] == -1) {
                        drawCell(3, 4, 0, 0);
                    }
                }
                return;
            case 14:
                if (aState == 0) {
                    leftButtonArea = getBounds(3, 6);
                    rightButtonArea = getBounds(3, 7);
                    resetAnimation(3);
                    GameScreen.cursorIndex = 0;
                    if (GameScreen.boardReady) {
                        setCellFlag(3, 1, true);
                    }
                }
                if (aState == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(3, 8))) {
                        queueSound(GameScreen.bonusCount);
                        playSound(28);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.cursorIndex < 0) {
                            GameScreen.cursorIndex = GameScreen.keyCodes.length - 1;
                        }
                        playSound(29);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (++GameScreen.cursorIndex >= GameScreen.keyCodes.length) {
                            GameScreen.cursorIndex = 0;
                        }
                        playSound(29);
                    }

                    // Default state for backward button icon
                    int reverseCode = 19;

                    // Default state for forward button icon
                    int forwardCode = 18;

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for backward button icon if it is currently pressed
                    if (isKeyHeld(6)) {
                        reverseCode = 103;
                    }
                    // Different state for forward button icon if it is currently pressed
                    if (isKeyHeld(4)) {
                        forwardCode = 102;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(3, 7, 6, reverseCode);
                    setCell(3, 6, 6, forwardCode);
                    setCell(3, 8, 6, backCode);
                    setCell(3, 4, 12, GameScreen.keyCodes[GameScreen.cursorIndex]);
                    setCellText(3, 5, -99, new StringBuffer().append(GameScreen.cursorIndex + 1).append(" / ").append(GameScreen.keyCodes.length).toString());
                }
                if (aState == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.boardReady) {
                        drawHud();
                    }
                    drawAnimFrames(3);
                }
                return;
            case 15:
                updateLevelSelect(aState);
                return;
            case 16:
                if (aState == 0) {
                    if (GameScreen.loadingDone) {
                        GameScreen.loadingDone = false;
                        Hud.resumeGame();
                    } else {
                        Hud.startGame("LOADING");
                    }
                    GameScreen.stopChannel(0);
                }
                if (aState == 1) {
                    int key = GameScreen.frameSkip;
                    int action = 0;
                    switch (key) {
                        case 4:
                        case 1024:
                            action = 21;
                            break;
                        case 16:
                        case 4096:
                            action = 23;
                            break;
                        case 32:
                        case 16384:
                            action = 25;
                            break;
                        case 64:
                        case 8192:
                            action = 24;
                            break;
                        case 256:
                        case 2048:
                            action = 32;
                            break;
                        case 65536:
                            action = 26;
                            break;
                        default:
                            break;
                    }
                    if (Hud.update(action)) {
                        queueSound(6);
                    }
                }
                if (aState == 2) {
                    Hud.paint(GameCanvas.graphics);
                }
                if (aState == 4) {
                    Hud.setPaused(false);
                }
                if (aState == 5) {
                    Hud.setPaused(true);
                }
                return;
            case 17:
                if (aState == 0) {
                    resetAnimation(14);
                    setCell(14, 1, 12, 254);
                }
                if (aState == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(14, 2))) {
                        playSound(29);
                        queueSound(16);
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(14, 4))) {
                        playSound(28);
                        queueSound(6);
                    }

                    // Default state for confirm button icon
                    int confirmCode = 10;

                    // Default state for back button icon
                    int backCode = 66;

                    // Different state for confirm button icon if it is currently pressed
                    if (isKeyHeld(12)) {
                        confirmCode = 106;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 109;
                    }

                    setCell(14, 2, 6, confirmCode);
                    setCell(14, 4, 6, backCode);
                }
                if (aState == 2) {
                    drawAnimFrames(14);
                }
                return;
            case 18:
                return;
            case 20:
                return;
            case 21:
                if (aState == 0) {
                    GameScreen.loopCount = 3;
                    GameScreen.clearCount = 6;
                    queueSound(5);
                }
                return;
            case 22:
                if (aState == 0) {
                    GameScreen.helpShown = false;
                    resetAnimation(15);
                    if (GameScreen.tutorialMode) {
                        GameScreen.cellIndex = 0;
                        drawCell(0);
                    }
                }
                if (aState == 1) {
                    if (GameScreen.tutorialMode) {
                        if (GameScreen.deviceModel.toUpperCase().indexOf("NOKIAC1") > -1) {
                            if (isKeyState(16416, false)) {
                                playSound(29);
                            } else if (isKeyState(32768, false)) {
                                playSound(28);
                                try {
                                    Thread.sleep(300L);
                                } catch (Exception ex5) {
                                }
                            }
                        }
                        handleGameplay();
                        int value3 = 68;

                        // Different state for back button icon if it is currently pressed
                        if (isKeyHeld(12)) {
                            value3 = 111;
                        }

                        setCell(12, 5, 6, value3);
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(15, 11))) {
                        queueSound(11);
                        if (GameScreen.helpShown) {
                            stopMusic();
                        }
                        playSound(29);
                    } else if (!GameScreen.helpShown) {
                        playSound(8);
                        GameScreen.helpShown = true;
                    }

                    int value4 = 68;

                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        value4 = 111;
                    }

                    setCell(15, 11, 6, value4);
                }
                if (aState == 2) {
                    if (GameScreen.tutorialMode) {
                        sprites[40].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0);
                        drawAnimFrames(12);
                    } else {
                        drawAnimFrames(15);
                    }
                }
                return;
            default:
                new StringBuffer().append("State [").append(gameState).append("] is undefined.").toString();
        }
    }

    private static void startPhase(final int aPhase) {
        finished = false;
        exitRequested = true;
        collectedCount = 0;
        checkFlag = false;
        cameraLocked = false;
        phase = aPhase;
        switch (aPhase) {
            case 0:
                maxProgress = 10;
                break;
            case 1:
                maxProgress = 15;
                break;
            case 2:
                maxProgress = 100;
                GameScreen.collectedCount = 0;
                while (GameScreen.collectedCount <= 12) {
                    processLoadStage();
                    ++GameScreen.collectedCount;
                }
                collectedCount = 0;
                break;
            case 3:
                maxProgress = 12;
                break;
        }
        cursorMoves = 0;
    }


    private static final short MAX_FRESNEL_SPRITES = 18;
    private static final byte MUSIC_BUFFER_SIZE = 100;

    public static int nextLevel;
    static int[] primaryValues = new int[4];
    static int[] secondaryValues = new int[4];
    static int pendingValue;
    public static boolean enabledFlag = false;
    public static boolean activeFlag = false;
    public static int[][] primaryTable;
    public static int[][] secondaryTable;
    public static int[][] tertiaryTable;
    public static int[][] auxiliaryTable;
    public static boolean loadingStarted;
    private byte[] extraData = null;
    public static int stepCount;
    private static Channel overlaySprite;
    private static int dispatchSlot;

    private void runLoadStep() {
            if (phase == 0) {
                switch (collectedCount) {
                    case 0:
                        loadScript("/1");
                        sprites[41] = loadSprite(41, 0x01, true, true);
                        break;
                    case 1:
                        loadBonusSprite();
                        break;
                    case 2:
                        overlaySprite = loadSprite(34, 0x01, true, true);
                        finishLoad();
                        break;
                    case 3:
                        try {
                            loadLevelAt("/8", 0);
                        } catch (Exception ex) {
                        }
                        loadScript("/9");
                        break;
                    case 4:
                        loadScript("/9");
                        break;
                    case 5:
                        bgSprites[0] = loadSprite(0, 0x03, true, false);
                        bgSprites[1] = loadSprite(1, 0x01, true, false);
                        break;
                    case 6:
                        short[] ssData = (short[]) GameCanvas.readShorts(2);
                        bgSprites[0].setMapping(ssData);
                        bgSprites[1].setMapping(ssData);
                        break;
                    case 7:
                        finishLoad();

                        break;
                    case 8:
                        animFrames = new short[MAX_FRESNEL_SPRITES][][];
                        animSource = new short[MAX_FRESNEL_SPRITES][][];
                        animFrameIndex = new int[MAX_FRESNEL_SPRITES];
                        animScroll = new int[MAX_FRESNEL_SPRITES];

                        for (int slot = 0; slot < MAX_FRESNEL_SPRITES; slot++) {
                            animFrames[slot] = null;
                            animSource[slot] = null;
                        }

                                    loadScript("/7");
                                    for (int slot = 0; slot < MAX_FRESNEL_SPRITES; slot++) {

                                            if (animFrames[slot] != null) {
                                                resetAnimation(slot);
                                            } else {
                                                byte[] data = readResource(slot);

                                                // first pass: count the entries, each an 8-byte header plus a type-dependent body
                                                int frameTotal = 0;
                                                for (int scan = 0; scan < data.length; frameTotal++) {
                                                    int animCount = GameCanvas.readByte(data, scan) & 0xff;
                                                    scan += 8;

                                                    switch (animCount) {
                                                        case 100:
                                                            scan += 9;
                                                            break;
                                                        case 101:
                                                            scan += 14;
                                                            break;
                                                        case 102:
                                                            scan += 4;
                                                            break;
                                                        case 103:
                                                            scan += 16;
                                                            break;
                                                        case 104:
                                                            scan += 13;
                                                            break;
                                                    }
                                                }

                                                int pos = 0;
                                                animSource[slot] = new short[frameTotal][];
                                                animFrames[slot] = new short[frameTotal][];
                                                for (int f = 0; f < frameTotal; f++) {

                                                    int animCount = GameCanvas.readByte(data, pos) & 0xff;
                                                    int frameExtraCount = 1 + 4;

                                                    frameExtraCount += frameDataSize(animCount);
                                                    animSource[slot][f] = new short[frameExtraCount];

                                                    switch (animCount) {

                                                        case 100:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][9] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][10] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            break;
                                                        case 101:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][9] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][10] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][13] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][14] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 102:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][6] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 103:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][6] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][9] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][10] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][13] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][14] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][15] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][16] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][17] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][18] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            break;
                                                        case 104:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] =
                                                                    (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] =
                                                                    (short) ((GameCanvas.readByte(data, pos)));
                                                            pos++;
                                                            animSource[slot][f][9] =
                                                                    (short) ((GameCanvas.readShort(data, pos)));
                                                            pos += 2;
                                                            animSource[slot][f][10] =
                                                                    (short) ((GameCanvas.readShort(data, pos)));
                                                            pos += 2;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][13] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        default:
                                                            // any other kind is a bare header, as the first pass counts it
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            break;
                                                    }

                                                }
                                                resetAnimation(slot);
                                            }
                                        }

                                finishLoad();
                                break;
                    case 9:
                        try {
                            loadFile("/0");
                            SoundManager.initPlayers(30);
                            SoundManager.applyVolume(100);
                            loadScript("/6");
                            for (int slot = 0; slot < 30; slot++) {
                                if (slot > -1 && !SoundManager.hasSound(slot)) {
                                    
                                    try {
                                        byte[] data = readResource(slot);
                                        SoundManager.loadSound(data, 
                                                readMimeType(data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' ? "audio/x-wav" : (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R' ? data[6] == 'W' && data[7] == 'B' ? "audio/awb" : "audio/amr" : (data[0] == 'c' && data[1] == 'm' && data[2] == 'i' && data[3] == 'd' ? "audio/pmd" : (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/mpeg"))), true), slot);
                                    } catch (Exception e) {
                                    }
                                    
                                }
                            }
                            finishLoad();
                        } catch (Exception e) {
                        }
                        break;
                }
            } else if (phase == 1) {
                switch (collectedCount) {
                    case 0:
                        loadScript("/1");
                        if (sprites == null) {
                            sprites = new Channel[43];
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i] = new Channel();
                            }
                        }
                        break;
                    case 1:
                        logoSprite = loadSprite(35, 1, true, true);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        loadSprites();
                        break;
                    case 6:
                    case 7:
                    case 8:
                        ensureBaseSprites();
                        break;
                    case 9:
                        sprites[9] = loadSprite(9, 0x03, true, false);
                        break;
                    case 10:
                        sprites[33] = loadSprite(33, 0x01, false, false);
                        break;
                    case 11:
                        sprites[22] = reloadSprite(sprites[22], 22, 0x01, false, false);
                        break;
                    case 12:
                        sprites[7] = reloadSprite(sprites[7], 7, 0x01, false, false);
                        break;
                    case 13:
                        finishLoad();
                        break;
                    case 14:
                        Hud.show(GloftSONJ.instance, canvasBase, screenWidth, screenHeight);
                        break;
                }
            } else if (phase == 2){
                freeSprites();
                if (levelIndex < fixedLayout[currentLevel2].length) {
                    currentCode = fixedLayout[currentLevel2][levelIndex];
                }
                if (collectedCount == 13 && currentLevel == null) {
                    collectedCount = 6;
                    currentCode = 47;
                    levelIndex++;
                }
                if (collectedCount == 1) {
                    if (hasFlagD(currentLevel2)) {
                        visited = new boolean[116][];
                    }
                    lastTime = 1091567620L;
                    saveSettings();
                }
                if (collectedCount == 2) {
                    particles = new Channel[2];
                    particles[0] = new Channel();
                    particles[1] = new Channel();
                } else if (collectedCount == 3) {
                    int levelNo = currentLevel2;
                    int stage = cellFlags[levelNo] & 0xff;
                    loadScript("/" + (Config.scale + stage));
                } else if (collectedCount == 4) {
                    particles[0] = loadSprite(0, 0x01, true, true);
                    energy = particles[0].getFrameWidth(0);
                } else if (collectedCount == 5) {
                    particles[1] = loadSprite(1, 0x01, true, true);
                } else if (collectedCount == 6) {
                    finishLoad();
                    timer = screenWidth;
                    blockHeight = screenHeight;
                    if (levelIndex == 0) {
                        SoundManager.initLayers(timer, blockHeight);
                    }
                } else if (collectedCount == 7) {
                    loadScript("/" + (buildNumber + currentCode));
                    Sprite.pathCount = 0;
                } else if (collectedCount == 8) {
                    headerData = GameCanvas.readResource(0);
                    bodyData = GameCanvas.readResource(1);
                    footerData = GameCanvas.readResource(2);
                } else if (collectedCount == 9) {
                    auxData = GameCanvas.readResource(3);
                } else if (collectedCount == 10) {
                    levelBytes = GameCanvas.readResource(4);
                } else if (collectedCount == 11) {
                    extraData = GameCanvas.readResource(5);
                } else if (collectedCount == 12) {
                    finishLoad();
                    if (currentCode == 47) {
                        currentLevel = new GameMap(bodyData, footerData, headerData, auxData, levelBytes, extraData, 0);
                        currentLevel.levelId = 47;
                        bonusBounds[0] = GameCanvas.readShort(headerData, 0) * 20;
                    } else {
                        layers[levelIndex] = new GameMap(bodyData, footerData, headerData, auxData, levelBytes, extraData, levelIndex);
                        historyScores[levelIndex] = GameCanvas.readShort(headerData, 0) * 20;
                        if (levelIndex == fixedLayout[currentLevel2].length || fixedLayout[currentLevel2][levelIndex] == 69) {
                            // scan the entries for type 102 with 3 at index 7 and take its time from index 2
                            int pos = 0;
                            short[] entry;
                            do {
                                if (pos >= levelBytes.length) {
                                    break;
                                }
                                entry = new short[levelBytes[pos++] & 0xff];
                                for (int k = 0; k < entry.length; k++) {
                                    entry[k] = (short) ((levelBytes[pos] & 0xff) | ((levelBytes[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (entry[0] == 102) {
                                    if (entry[7] == 3) {
                                        historyScores[levelIndex] = entry[2] + 20;
                                    }
                                }
                            } while (entry[0] != 102 || entry[7] != 3);
                        }
                        if (levelIndex < fixedLayout[currentLevel2].length - 1) {
                            collectedCount = 6;
                            checkFlag = true;
                            levelIndex++;
                        }
                    }
                    extraData = null;
                } else if (collectedCount == 13) {
                    if (checkFlag) {
                        checkFlag = false;
                    }
                    loadScript("/1");
                    dispatchSlot = 0;
                } else if (collectedCount >= 20 && collectedCount < 84) {
                    if (dispatchSlot <= 31) {
                        new StringBuffer().append("_spr_loadingID = ").append(dispatchSlot).toString();
                        if (dispatchSlot == 1 || dispatchSlot == 8) {
                            if (hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = null;
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 14 && currentLevel2 == sumRowSizes(animCodes.length) - 1) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                        } else if (dispatchSlot == 9) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                        } else if (dispatchSlot == 7) {
                            if (hasFlagA(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x0A, true, true);
                            } else if (hasFlagB(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x0C, true, true);
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x09, true, true);
                            }
                        } else if (dispatchSlot == 18) {
                            sprites[dispatchSlot] = loadSpriteWithFlags(sprites[dispatchSlot], dispatchSlot, 1, 1, 117, true, true);
                        } else if (dispatchSlot == 28 || dispatchSlot == 20 || dispatchSlot == 23 || dispatchSlot == 24
                                || dispatchSlot == 25 || dispatchSlot == 27 || dispatchSlot == 30 || dispatchSlot == 18
                                || dispatchSlot == 17) {
                            sprites[dispatchSlot] = null;
                        } else if (dispatchSlot == 11) {
                            if (!hasType0(currentLevel2) && !hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 4 || dispatchSlot == 31) {
                            if (!hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 5 || dispatchSlot == 16 || dispatchSlot == 19 || dispatchSlot == 15) {
                            if (hasType0(currentLevel2) && dispatchSlot == 5) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (hasType2(currentLevel2) && dispatchSlot == 16) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (hasType3(currentLevel2) && dispatchSlot == 19) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (hasType1(currentLevel2) && dispatchSlot == 15) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 12) {
                            if (hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = null;
                            } else if (hasType0(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                                sprites[dispatchSlot].setPalette(0);
                            } else if (hasType2(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x04, false, false);
                                sprites[dispatchSlot].setPalette(2);
                            } else if (hasType3(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x08, false, false);
                                sprites[dispatchSlot].setPalette(3);
                            } else if (hasType1(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x02, false, false);
                                sprites[dispatchSlot].setPalette(1);
                            }
                        } else if (dispatchSlot == 6) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                        } else if (dispatchSlot == 0) {
                            if (hasFlagA(currentLevel2) || hasFlagB(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else if (sprites[dispatchSlot] == null) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 10) {
                            if (!hasFlagA(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 42) {
                            if (!hasFlagB(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot != 29 || hasFlagE(currentLevel2)) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                        }
                    }
                    dispatchSlot++;
                } else if (collectedCount == 84) {
                    finishLoad();
                } else if (collectedCount == 85) {
                    GameMap.startLevel();
                    updateCamera();
                    boardReady = false;
                } else if (collectedCount == 86) {
                    if (!currentFlagC) {
                        elapsedTime = 0;
                    } else {
                        elapsedTime = levelData[currentLevel2][0];
                    }
                    Player2.resetGrabFrames();
                }
            } else if (phase == 3) {
                processLoadStage();
            }
        
        if (!finished && ++collectedCount >= maxProgress) {
                auxData = null;
                levelBytes = null;
                bodyData = null;
                headerData = null;
                footerData = null;
            finished = true;
        }
    }

    private static Channel loadSprite(int index, int flags, boolean fill, boolean load) {
        return loadSpriteWithFlags((Channel) null, index, flags, 0, 0, fill, load);
    }

    private static Channel reloadSprite(Channel sprite, int index, int flags, boolean fill, boolean load) {
        return loadSpriteWithFlags(sprite, index, flags, 0, 0, fill, load);
    }

    private static Channel loadSpriteWithFlags(Channel sprite, int index, int flags, int mode, int value, boolean fill, boolean load) {
        if (sprite == null) {
            sprite = new Channel();
        }
        sprite.load(GameCanvas.readResource(index), 0);
        if (currentPath == "/1") {
            int[] defaults = defaultStage;
            for (int i = 0; i < levelTable.length; i++) {
                if (levelTable[i][0] == index) {
                    defaults = levelTable[i];
                    break;
                }
            }
            int[] stage = defaults;
            if (defaults[0] != 43) {
                fill = (stage[1] & 8) != 0;
                load = (stage[2] & 0x10) != 0;
                flags = stage[3];
            }
        }
        for (int bit = 0; (flags >> bit) != 0; bit++) {
            if (((flags >> bit) & 1) != 0) {
                if (mode != 0) {
                    if (mode == 1) {
                        sprite.modifyPalette(bit, value);
                    } else if (mode == 2) {
                        sprite.transformPalette(bit);
                    }
                }
                if (fill) {
                    sprite.buildPalette(bit, 0, -1, -1);
                }
            }
        }

        if (fill && load) {
            sprite.cacheImages();
        }
        return sprite;
    }

    private static boolean ensureBaseSprites() {
        if (sprites[0] == null) {
            sprites[0] = reloadSprite(sprites[0], 0, 0x01, false, false);
            return false;
        }
        if (sprites[10] == null) {
            sprites[10] = reloadSprite(sprites[10], 10, 0x01, false, false);
            return false;
        }
        if (sprites[42] == null) {
            sprites[42] = reloadSprite(sprites[42], 42, 0x01, false, false);
        }
        return true;
    }

    static void saveSettings() {
        byte[] data = new byte[MUSIC_BUFFER_SIZE];
        data[0] = (byte) (bossActive ? 1 : 0);
        data[1] = (byte) (musicOn ? 1 : 0);
        data[32] = (byte) (savedFlag ? 1 : 0);
        for (int i = 0; i < flagsTable.length; i++) {
            data[i + 33] = (byte) flagsTable[i];
        }
        for (int i = 0; i < levelSolved.length; i++) {
            data[i + 2] = (byte) levelSolved[i];
        }
        try {
            GameCanvas.saveBytes("sonic", data);
        } catch (Exception ex) {
        }
    }

    private static int getLevelTime(int levelNo) {
        int[] indices = GameMap.getLayerIndices(levelNo);
        if (indices.length == 1 && indices[0] == -1) {
            return 0;
        } else {
            int time = 0;
            for (int i = 0; i < indices.length; i++) {
                time += historyScores[indices[i]];
            }
            return time;
        }
    }

    private static int saveSettings(int levelNo) {
        int time = 0;
        for (int i = 0; i < levelNo; i++) {
            time += getLevelTime(i);
        }
        return time;
    }

    private static String formatTime(long millis) {
        long hours = (millis / 1000) / 3600;
        long minutes = (millis / 1000) / 60 % 60;
        long seconds = (millis / 1000) % 60;
        String mins = minutes < 10 ? ("0" + minutes) : ("" + minutes);
        String secs = seconds < 10 ? ("0" + seconds) : ("" + seconds);
        return hours == 0 ? (mins + ":" + secs) : (hours + ":" + mins + ":" + secs);
    }

    public static int getScaledScore() {
        return ((Sprite.player.params[21] >> 8) * 92) / 2000;
    }

    private static String getScoreText() {
        int score = Sprite.player.params[21] >> 8;
        return new StringBuffer().append(score * 92 / 2000).append(GameCanvas.getText(272)).toString();
    }
    public static int selectedRow;
    private static boolean transitioning;
    private static int[] pointC;
    public static boolean autoOpened;
    public static boolean optionEnabled;

    private void updateScreen(int phase) {
        if (phase == 0) {
            menuIndex = 0;
            columnOffsets = null;
            boardReady = false;
            paused2 = false;
            activeChannel = 0;
            resetAnimState();
            if (bonusCount == 4) {
                resetAnimation(0);
            }
            totalCount = countStars();
            for (int world = 0; world < animCodes.length; world++) {
                setRowTiles(0, world);
            }
            animFrameIndex[0] = boardCells[column];
            confirmPending = false;
            if (bossActive && bonusCount != 7 && !isChannelPlaying(0)) {
                playSound(7);
            }
            if (landed) {
                if (hasFlagE(currentLevel2) && isTileFilled(currentLevel2)) {
                    cellIndex = 0;
                    autoOpened = true;
                    menuIndex = 2;
                    drawCell(cellIndex);
                    landed = false;
                } else if (!isTileFilled(currentLevel2) || levelSolved[currentLevel2 + 1] != 0) {
                    landed = false;
                }
            }
            if (bossActive && !isChannelPlaying(7) && hintShown) {
                hintShown = false;
            }
            boardState = buildSpawnTable(0);
            focusIndex = animFrameIndex[0];
        }
        if (phase == 1) {
            switch (menuIndex) {
                case 0:
                    {
                        frameCounter = 0;
                        setCellFlag(0, 34, true);
                        setCellFlag(0, 35, true);
                        setCell(0, 33, 12, columnPositions[column]);
                        if (column == 0) {
                            setCellFlag(0, 34, false);
                        }
                        if (column == animCodes.length - 1) {
                            setCellFlag(0, 35, false);
                        }
                        selection: {
                            if (handleInput(0) && !isMoving()) {
                                boardCells[column] = animFrameIndex[0];
                                currentLevel2 = animFrameIndex[0];
                                flagsTable[column] = animFrameIndex[0];
                                setCellText(0, 37, -99, new StringBuffer().append(totalCount).append("/")
                                        .append(sumRowSizes(animCodes.length) * 3).toString());
                                for (int cell = 38; cell <= 40; cell++) {
                                    int stars = 0;
                                    for (int bit = 0; bit < 3; bit++) {
                                        stars += (levelSolved[animFrameIndex[0]] & 1 << bit) == 0 ? 0 : 1;
                                    }
                                    if (cell - 38 < stars) {
                                        setCell(0, cell, 6, 11);
                                    } else {
                                        setCell(0, cell, 6, 12);
                                    }
                                }
                                if (GameCanvas.isInputReady() && (GameCanvas.isPointerIn(getBounds(0, 42))
                                        || GameCanvas.isPointerIn(getBounds(0, 1 + animFrameIndex[0] + column)))) {
                                    if (focusIndex != currentLevel2) {
                                        // the first tap on a level only moves the focus to it
                                        playSound(29);
                                        focusIndex = currentLevel2;
                                        break selection;
                                    }
                                    playSound(29);
                                    if ((levelSolved[currentLevel2] & 0x20) == 0 && currentLevel2 < bonusTable.length
                                            && bonusTable[currentLevel2].length > 0) {
                                        cellIndex = 0;
                                        autoOpened = false;
                                        menuIndex = 2;
                                        drawCell(cellIndex);
                                    } else {
                                        menuIndex = 1;
                                        setupBossLayout(1);
                                    }
                                } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(0, 41))) {
                                    playSound(29);
                                    queueSound(7);
                                } else if (column > 0 && GameCanvas.isInputReady()
                                        && GameCanvas.isPointerIn(getBounds(0, 34))) {
                                    playSound(29);
                                    moveDelta = -1;
                                    moveCounter = GameCanvas.screenWidth / moveSpeed;
                                } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(0, 35))) {
                                    if (column < 3) {
                                        playSound(29);
                                    }
                                    if (getCell(0, 35, 8) == 1) {
                                        moveDelta = 1;
                                        moveCounter = GameCanvas.screenWidth / moveSpeed;
                                    }
                                }
                            }
                            animId = 2;
                            if (!isMoving()) {
                                animId = 3;
                            }
                        }
                        int playIcon = isKeyHeld(12) ? 106 : 10;
                        int backIcon = isKeyHeld(13) ? 107 : 33;
                        setCell(0, 42, 6, playIcon);
                        setCell(0, 41, 6, backIcon);
                        break;
                    }
                case 1:
                    {
                        updateRotation(1);
                        int leftIcon = isKeyHeld(4) ? 102 : 18;
                        int rightIcon = isKeyHeld(6) ? 103 : 19;
                        int playIcon = isKeyHeld(12) ? 106 : 10;
                        setCell(1, 30, 6, isKeyHeld(13) ? 108 : 9);
                        setCell(1, 9, 6, leftIcon);
                        setCell(1, 10, 6, rightIcon);
                        setCell(1, 31, 6, playIcon);
                        break;
                    }
                case 2:
                    handleGameplay();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    updateBossMode();
                    break;
                default:
                    break;
            }
            int prevArrow = isKeyHeld(11) ? 115 : 8;
            int nextArrow = isKeyHeld(10) ? 116 : 7;
            int menuIcon = isKeyHeld(12) ? 121 : 68;
            if (dirty) {
                nextArrow = 87;
                prevArrow = 86;
            }
            setCell(0, 34, 6, prevArrow);
            setCell(0, 35, 6, nextArrow);
            setCell(12, 5, 6, menuIcon);
        }
        if (phase == 2 && (active || GameCanvas.forceRedraw)) {
            if (menuIndex == 1) {
                drawAnimFrames(1);
                return;
            }
            drawAnimFrames(0);
            int x;
            int y;
            if (transitioning) {
                int nextWorldCell = 1 + (column + 1 << 3);
                int lastLevelCell = 7 + (column << 3);
                if (bossPhase <= 4) {
                    x = animFrames[0][lastLevelCell][2] + (frameTimer2 - cooldown) * moveCount;
                    y = animFrames[0][lastLevelCell][3] + (frameTimer2 - cooldown) * offsetY;
                } else {
                    x = animFrames[0][nextWorldCell][2] - cooldown * moveCount;
                    y = animFrames[0][nextWorldCell][3] - cooldown * offsetY;
                }
            } else {
                int levelCell = 1 + animFrameIndex[0] + column;
                x = animFrames[0][levelCell][2] - cooldown * moveCount;
                y = animFrames[0][levelCell][3] - cooldown * offsetY;
            }
            if (!isMoving() && atEnd) {
                atEnd = false;
            }
            int frames = sprites[bossId].getFrameCount(animId);
            sprites[bossId].drawFrame(GameCanvas.graphics, animId, GameCanvas.animTick % frames, x, y, atEnd ? 1 : 0);
            if (animId == 141 || animId == 142) {
                int effectFrames = sprites[7].getFrameCount(22);
                sprites[7].drawFrame(GameCanvas.graphics, 22, GameCanvas.animTick % effectFrames, x, y, 0);
            }
            if (menuIndex == 2) {
                drawAnimFrames(12);
                return;
            }
            if (menuIndex == 3 && !transitioning) {
                drawAnimFrames(16);
                setCellText(0, 37, -99, new StringBuffer().append(totalCount).append("/")
                        .append(sumRowSizes(animCodes.length) * 3).toString());
            }
        }
    }

    private static boolean isMoving() {
        if (gameState == 6 && (moveCount != 0 || offsetY != 0)) {
            return true;
        }
        return false;
    }

    private static void setRowTiles(int layer, int world) {
        // first level cell of each world on the map
        int cell;
        switch (world) {
            case 0:
                cell = 1;
                break;
            case 1:
                cell = 9;
                break;
            case 2:
                cell = 17;
                break;
            case 3:
                cell = 25;
                break;
            default:
                cell = -1;
                break;
        }
        if (cell > 0) {
            int end = cell + animCodes[world];
            for (; cell < end; cell++) {
                short level;
                if ((level = getCell(0, cell, 12)) != 0 && !isTileFilled(level - 1)) {
                    if (getCell(0, cell, 6) != 4 && getCell(0, cell, 6) != 5) {
                        setCell(0, cell, 6, 6);
                    } else {
                        setCell(0, cell, 6, 5);
                    }
                } else {
                    if (bonusCount != 5) {
                        boardCells[world] = level;
                    }
                    if (getCell(0, cell, 6) != 5 && getCell(0, cell, 6) != 4) {
                        setCell(0, cell, 6, 3);
                        if (isTileFilled(level)) {
                            setCell(0, cell, 6, 2);
                            setCell(0, cell, 7, 1);
                        } else {
                            setCell(0, cell, 7, 0);
                        }
                    } else {
                        setCell(0, cell, 6, 4);
                        setCell(0, cell, 7, 48);
                    }
                }
            }
            if (isTileFilled(getCell(0, end - 1, 12)) && bonusCount == 4 && (world == 0 || flagsTable[world] > 0)) {
                boardCells[world] = flagsTable[world];
            }
        }
    }

    private static int sumRowSizes(int worldCount) {
        int total = 0;
        for (int world = 0; world < worldCount; world++) {
            total += animCodes[world];
        }
        return total;
    }

    private static boolean isTileFilled(int level) {
        if ((levelSolved[level] & 7) != 0) {
            return true;
        }
        return false;
    }

    private static int countStars() {
        int total = 0;
        for (int world = 0; world < animCodes.length; world++) {
            int stars = 0;
            int start = 0;
            int size = animCodes[world];
            if (world > 0) {
                start = sumRowSizes(world);
            }
            for (int level = start; level < start + size; level++) {
                for (int bit = 0; bit < 3; bit++) {
                    stars += (levelSolved[level] & 1 << bit) == 0 ? 0 : 1;
                }
            }
            total += stars;
        }
        return total;
    }

    private static boolean canAdvance(int world) {
        if (world < animCodes.length - 1 && isTileFilled(sumRowSizes(world + 1) - 1)
                && countStars() >= lineOffsets[world]) {
            return true;
        }
        return false;
    }

    private static void setColumnButtons(boolean enabled) {
        for (int cell = 32; cell <= 37; cell++) {
            setCellFlag(0, cell, enabled);
        }
        if (enabled) {
            setCellFlag(0, 34, true);
            setCellFlag(0, 35, true);
            if (column == 0) {
                setCellFlag(0, 34, false);
            }
            if (column == animCodes.length - 1) {
                setCellFlag(0, 35, false);
            }
        }
    }

    private static void setArrowButtons(boolean enabled) {
        setCellFlag(0, 41, enabled);
        setCellFlag(0, 42, enabled);
    }

    private static void updateBossMode() {
        if (transitioning) {
            switch (bossPhase) {
                case 4:
                    {
                        int nextWorldCell = 1 + (column + 1 << 3);
                        int lastLevelCell = 7 + (column << 3);
                        if (!isMoving()) {
                            int dx = animFrames[0][nextWorldCell][2] - animFrames[0][lastLevelCell][2];
                            int dy = animFrames[0][nextWorldCell][3] - animFrames[0][lastLevelCell][3];
                            frameTimer2 = cooldown = dx / 7;
                            moveCount = dx / cooldown;
                            offsetY = dy / cooldown;
                            break;
                        }
                        handleInput(0);
                        if (animFrames[0][lastLevelCell][2] + (frameTimer2 - cooldown) * moveCount >= GameCanvas.screenWidth) {
                            bossPhase = 5;
                            // scroll the map one screen to the left
                            for (int cell = 0; cell < 32; cell++) {
                                animFrames[0][cell][2] -= GameCanvas.screenWidth;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        handleInput(0);
                        if (!isMoving()) {
                            animId = 141;
                            bossPhase = 6;
                            GameCanvas.animTick = 0;
                        }
                        break;
                    }
                case 6:
                    if (GameCanvas.animTick >= sprites[bossId].getFrameCount(animId) - 1) {
                        bossPhase = 7;
                        animId = 142;
                        GameCanvas.animTick = 0;
                        if (bossId == 0) {
                            bossId = 42;
                            break;
                        }
                        if (bossId == 42) {
                            bossId = 10;
                            break;
                        }
                        bossId = 0;
                    }
                    break;
                case 7:
                    if (GameCanvas.animTick >= sprites[bossId].getFrameCount(animId) - 1) {
                        column++;
                        animFrameIndex[0]++;
                        transitioning = false;
                        setArrowButtons(true);
                        setColumnButtons(true);
                        menuIndex = 0;
                        dirty = false;
                    }
                    break;
                default:
                    break;
            }
        } else if (bossPhase == 3 && isKeyState(16416, false)) {
            playSound(29);
            transitioning = true;
            bossPhase = 4;
            animId = 2;
        } else if (isKeyState(524288, false) && column < animCodes.length - 1 && bossPhase != 3
                && GameCanvas.isInputReady()) {
            playSound(29);
            moveDelta = 1;
            moveCounter = GameCanvas.screenWidth / moveSpeed;
            menuIndex = 0;
        } else if (isKeyState(262144, false) && column > 0 && bossPhase != 3 && GameCanvas.isInputReady()) {
            playSound(29);
            moveDelta = -1;
            moveCounter = GameCanvas.screenWidth / moveSpeed;
            menuIndex = 0;
        }
        setCell(0, 33, 12, columnPositions[column]);
    }

    private static void showBossMenu(int phase) {
        setColumnButtons(true);
        setArrowButtons(false);
        resetAnimation(16);
        bossPhase = phase;
        String message = null;
        switch (bossPhase) {
            case 0:
                message = new StringBuffer().append(GameCanvas.getText(262)).append("").append("#BOSS#")
                        .append(GameCanvas.getText(263)).append(" ").append(lineOffsets[column]).append("")
                        .append("#STAR#").append(GameCanvas.getText(264)).toString();
                break;
            case 1:
                message = new StringBuffer().append(GameCanvas.getText(262)).append("").append("#BOSS#")
                        .append(GameCanvas.getText(264)).toString();
                break;
            case 2:
                message = new StringBuffer().append(GameCanvas.getText(261)).append(" ").append(lineOffsets[column])
                        .append("").append("#STAR#").append(GameCanvas.getText(264)).toString();
                break;
            case 3:
                setColumnButtons(false);
                for (int cell = 1; cell <= 3; cell++) {
                    setCellFlag(16, cell, false);
                }
                for (int cell = 4; cell <= 8; cell++) {
                    if ((column != 2 || cell != 8) && cell != 6) {
                        setCellFlag(16, cell, true);
                    }
                }
                message = new StringBuffer().append(GameCanvas.getText(258))
                        .append(column == 2 ? "" : new StringBuffer().append(" ").append(GameCanvas.getText(259)).toString())
                        .toString();
                setCell(16, 4, 12, columnPositions[column + 1]);
                setCell(16, 8, 5, column == 0 ? 10 : 9);
                setCell(16, 8, 6, 3);
                setCellText(16, 5, -97, message);
                dirty = true;
                break;
            default:
                break;
        }
        if (bossPhase != 3) {
            drawBossText(message);
        }
        menuIndex = 3;
    }

    private static void drawBossText(String text) {
        int bossIndex = text.indexOf("#BOSS#");
        String withBoss;
        int starIndex = (withBoss = GameCanvas.replaceAll(text, "#BOSS#", "\u2799")).indexOf("#STAR#");
        String wrapped = GameCanvas.replaceAll(withBoss, "#STAR#", "\u2799");
        short boxX = getCell(16, 1, 2);
        short boxY = getCell(16, 1, 3);
        short boxWidth = getCell(16, 1, 5);
        short boxHeight = getCell(16, 1, 6);
        Channel font;
        short[] lines = (font = bgSprites[getCell(16, 1, 7)]).wrapText(wrapped, boxWidth, false);
        short lineCount = lines[0];
        int textHeight = lineCount * font.lineHeight() + (lineCount - 1) * font.lineSpacing();
        int[] lineWidths = new int[lines[0]];
        int[] lineStarts = new int[lines[0]];
        for (int line = 0; line < lines[0]; line++) {
            lineWidths[line] = Channel.lineWidth(lines, line);
            if (line > 0) {
                lineStarts[line] = lines[1 + line * (4 + (GameSettings.lineRecordsExtended ? 1 : 0))];
                // the markers move one place for every line break inserted before them
                if (lineStarts[line] <= bossIndex) {
                    bossIndex++;
                }
                if (lineStarts[line] <= starIndex) {
                    starIndex++;
                }
            }
        }
        for (int line = lines[0] - 1; line >= 1; line--) {
            wrapped = new StringBuffer().append(wrapped.substring(0, lineStarts[line])).append("\n")
                    .append(wrapped.substring(lineStarts[line])).toString();
        }
        if (bossIndex > 0) {
            String prefix = wrapped.substring(0, bossIndex + "\u2799".length());
            short[] prefixLines = font.wrapText(prefix, boxWidth, false);
            font.cacheText(prefix, null);
            int lastLineWidth = Channel.lineWidth(prefixLines, prefixLines[0] - 1);
            short prefixCount = prefixLines[0];
            int prefixHeight = prefixCount * font.lineHeight() + (prefixCount - 1) * font.lineSpacing();
            int iconX = boxX + (boxWidth - lineWidths[prefixLines[0] - 1]) / 2 + lastLineWidth - 13;
            int iconY = boxY + (boxHeight - textHeight) / 2 + prefixHeight - font.lineHeight() / 2;
            setCell(16, 2, 2, iconX);
            setCell(16, 2, 3, iconY);
        }
        if (starIndex > 0) {
            String prefix = wrapped.substring(0, starIndex + "\u2799".length());
            short[] prefixLines = font.wrapText(prefix, boxWidth, false);
            font.cacheText(prefix, null);
            int lastLineWidth = Channel.lineWidth(prefixLines, prefixLines[0] - 1);
            short prefixCount = prefixLines[0];
            int prefixHeight = prefixCount * font.lineHeight() + (prefixCount - 1) * font.lineSpacing();
            int iconX = boxX + (boxWidth - lineWidths[prefixLines[0] - 1]) / 2 + lastLineWidth - 13;
            int iconY = boxY + (boxHeight - textHeight) / 2 + prefixHeight - font.lineHeight() / 2;
            setCell(16, 3, 2, iconX);
            setCell(16, 3, 3, iconY);
        }
        setCellText(16, 1, -98, wrapped);
    }

    private static void drawUnit(int layer, int level, int firstCell, int lastCell) {
        if (levelData2[level][0] == -1) {
            for (int cell = firstCell; cell <= lastCell; cell++) {
                setCellFlag(layer, cell, false);
            }
            return;
        }
        // three goal rows, each taking the same number of cells
        int stride = (lastCell - firstCell + 1) / 3;
        int labelCell = firstCell + 1;
        int iconCell = firstCell + 2;
        int timeCell = firstCell + 3;
        int timeIconCell = firstCell + 4;
        int extraCell = firstCell + 5;
        int shift = 0;
        if (levelData2[level].length / 2 == 3) {
            shift = (getCell(layer, extraCell, 2) - getCell(layer, timeIconCell, 2)) / 2;
        }
        if (!hasFlagC(level) && levelData2[level][0] != 25 && levelData2[level][2] != 25 && levelData2[level][4] != 25) {
            shift += (getCell(layer, timeIconCell, 2) - getCell(layer, iconCell, 2)) / 2;
        }
        for (int cell = firstCell; cell <= lastCell; cell++) {
            setCell(layer, cell, 2, getCell(layer, cell, 2) + shift);
        }
        for (int goal = 0; goal < 3; goal++) {
            int starFrame = (levelSolved[level] & 1 << goal) != 0 ? 11 : 12;
            if (gameState == 9) {
                starFrame = columnOffsets[goal] == 1 ? 11 : 12;
            }
            setCell(layer, firstCell + goal * stride, 6, starFrame);
            if (starFrame == 12) {
                setCell(layer, labelCell + goal * stride, 8, 4);
                setCell(layer, timeCell + goal * stride, 8, 4);
            }
            if (levelData2[level][goal << 1] == 22 && levelData2[level][(goal << 1) + 1] == -1) {
                setCellText(layer, labelCell + goal * stride, goal - 89, GameCanvas.getText(63));
            } else if (levelData2[level][goal << 1] != 25 && levelData2[level][goal << 1] != 26
                    && levelData2[level][goal << 1] != 28) {
                if (levelData2[level][goal << 1] == 24) {
                    setCellText(layer, labelCell + goal * stride, goal - 89,
                            new StringBuffer().append(levelData2[level][(goal << 1) + 1]).append(GameCanvas.getText(272))
                                    .toString());
                } else {
                    setCellText(layer, labelCell + goal * stride, goal - 89,
                            new StringBuffer().append("").append(levelData2[level][(goal << 1) + 1]).toString());
                }
            } else {
                int cell = labelCell + goal * stride;
                int icon;
                switch (levelData2[level][goal << 1]) {
                    case 22:
                        icon = 60;
                        break;
                    case 23:
                        icon = 62;
                        break;
                    case 24:
                        icon = 61;
                        break;
                    case 25:
                        icon = 64;
                        break;
                    case 26:
                        icon = 251;
                        break;
                    case 28:
                        icon = 252;
                        break;
                    default:
                        icon = -1;
                        break;
                }
                setCell(layer, cell, 12, icon);
                if (levelData2[level][goal << 1] == 25) {
                    setCell(layer, iconCell + goal * stride, 2, getCell(layer, extraCell + goal * stride, 2));
                }
            }
            setCell(layer, iconCell + goal * stride, 6, levelData2[level][goal << 1]);
            if (hasFlagC(level)) {
                if (levelData[currentLevel2][goal + 2] != -1) {
                    setCellFlag(layer, timeCell + goal * stride, true);
                    setCellFlag(layer, timeIconCell + goal * stride, true);
                    setCellText(layer, timeCell + goal * stride, goal - 86,
                            new StringBuffer().append(levelData[currentLevel2][goal + 2] / 1000)
                                    .append(GameCanvas.getText(273)).toString());
                }
            } else {
                setCell(layer, extraCell + goal * stride, 2,
                        GameCanvas.screenWidth - getCell(layer, firstCell + goal * stride, 2));
            }
        }
        for (int pair = 3; pair < levelData2[currentLevel2].length / 2; pair++) {
            setCellFlag(layer, extraCell + (levelData2[currentLevel2][(pair << 1) + 1] - 1) * stride, true);
            setCell(layer, extraCell + (levelData2[currentLevel2][(pair << 1) + 1] - 1) * stride, 6,
                    levelData2[currentLevel2][pair << 1]);
        }
    }

    private static void setupBossLayout(int mode) {
        resetAnimation(1);
        drawUnit(1, currentLevel2, 12, 29);
        setCell(1, 2, 12, columnPositions[column]);
        setCell(1, 3, 12, 74 + currentLevel2);
        int level;
        int badge = hasFlagE(level = currentLevel2) ? 73 : hasFlagC(level) ? 72 : hasFlagD(level) ? 70 : 69;
        setCell(1, 4, 12, badge);
        int badgeColor;
        switch (badge) {
            case 69:
                badgeColor = 9;
                break;
            case 70:
                badgeColor = 14;
                break;
            case 72:
                badgeColor = 5;
                break;
            default:
                badgeColor = 13;
                break;
        }
        setCell(1, 4, 8, badgeColor);
        int title;
        switch (badge) {
            case 69:
                title = 43;
                break;
            case 70:
                title = 45;
                break;
            case 72:
                title = 44;
                break;
            default:
                title = 46;
                break;
        }
        setCell(1, 5, 6, title);
        // rotate the three character slots so the current character sits in front
        if (bossId == 10) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 7, 2));
            setCell(1, 6, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, getCell(1, 8, 2));
            setCell(1, 7, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, savedX);
            setCell(1, 8, 3, savedY);
            lastScore = 0;
        } else if (bossId == 42) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 8, 2));
            setCell(1, 6, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, getCell(1, 7, 2));
            setCell(1, 8, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, savedX);
            setCell(1, 7, 3, savedY);
            lastScore = 2;
        } else {
            lastScore = 1;
        }
        leftSlots[0] = getCell(1, 6, 2);
        leftSlots[1] = getCell(1, 6, 3);
        levelHistory[0] = getCell(1, 7, 2);
        levelHistory[1] = getCell(1, 7, 3);
        pointC[0] = getCell(1, 8, 2);
        pointC[1] = getCell(1, 8, 3);
        for (int slot = 0; slot < 3; slot++) {
            if (slot == lastScore) {
                angles[slot] = 100;
            } else {
                angles[slot] = 70;
            }
        }
        animPhase = 0;
        if (!canAdvance(0)) {
            setCell(1, 8, 6, 140);
        }
        if (!canAdvance(1)) {
            setCell(1, 6, 6, 140);
        }
    }
    static boolean progressFlag;
    private static int moveSteps;
    public static boolean altSequence;
    private static boolean leftSide;
    static boolean currentFlagC;
    public static boolean endReached;
    public static boolean scrollStopped;
    public static boolean stageEntered;
    
    private static void updateRotation(int step) {
        if (animPhase == 0) {
            lineHistory[0] = (levelHistory[0] - leftSlots[0]) / 3;
            lineHistory[1] = (levelHistory[1] - leftSlots[1]) / 3;
            dropHistory[0] = (pointC[0] - levelHistory[0]) / 3;
            dropHistory[1] = (pointC[1] - levelHistory[1]) / 3;
            lockHistory[0] = (leftSlots[0] - pointC[0]) / 3;
            lockHistory[1] = (leftSlots[1] - pointC[1]) / 3;
            if (lastScore==0) {
                setCell(1, 11,12, 68);
                if(getCell(1, 6, 6)==140) {
                    setCellFlag(1, 31, false);
                    setCellFlag(1, 11, false);
                } else {
                    setCellFlag(1, 31, true);
                    setCellFlag(1, 11, true);
                }
            } else if (lastScore==1) {
                setCell(1, 11,12, 66);
                setCellFlag(1, 31, true);
                setCellFlag(1, 11, true);
            } else if (lastScore==2) {
                setCell(1, 11,12, 67);
                if(getCell(1, 8, 6)==140) {
                    setCellFlag(1, 31, false);
                    setCellFlag(1, 11, false);
                } else {
                    setCellFlag(1, 31, true);
                    setCellFlag(1, 11, true);
                }
            }
            lastLevel = lastScore = -1;
            if (isKeyState(49184, false) && GameCanvas.isInputReady()) {
                if (getCell(1, 6, 6)!=140 && getCell(1, 11,12)==68) {
                    cellFlags[currentLevel2] |= 262144; //Enable cell flag 18
                    cellFlags[currentLevel2] &= -2097153; //Disable cell flag 21
                } else if (getCell(1, 8, 6)!=140 && getCell(1, 11,12)==67) {
                    cellFlags[currentLevel2] |= 2097152; //Enable cell flag 21
                    cellFlags[currentLevel2] &= -262145; //Disable cell flag 18
                } else if (getCell(1, 11,12)==66) {
                    cellFlags[currentLevel2] &= -2097153; //Disable cell flag 21
                    cellFlags[currentLevel2] &= -262145; //Disable cell flag 18
                } else return;
                playSound(29);
                try {
                    Thread.sleep(50);
                } catch(Exception ex) {}
                loopCount = 2;
                clearCount = 10;
                currentFlagC = hasFlagC(currentLevel2);
                queueSound(5);
                if(currentLevel2!=sumRowSizes(animCodes.length)-1 && !isTileFilled(currentLevel2)) {
                    landed = true;
                    return;
                }
            } else
            if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(1, 30))) {
                menuIndex = 0;
                playSound(28);
                alert = true;
                return;
            } else
            if (isKeyState(4112, false) && GameCanvas.isInputReady()) {
                playSound(29);
                animPhase = 3;
                return;
            } else
            if (isKeyState(8256, false) && GameCanvas.isInputReady()) {
                playSound(29);
                animPhase = -3;
                return;
            }
        } else {
            if (animPhase > 0) {
                animPhase--;
                leftSlots[0] += lineHistory[0];
                leftSlots[1] += lineHistory[1];
                levelHistory[0] += dropHistory[0];
                levelHistory[1] += dropHistory[1];
                pointC[0] += lockHistory[0];
                pointC[1] += lockHistory[1];
                setCell(1, 6, 2, leftSlots[0]);
                setCell(1, 6, 3, leftSlots[1]);
                setCell(1, 7, 2, levelHistory[0]);
                setCell(1, 7, 3, levelHistory[1]);
                setCell(1, 8, 2, pointC[0]);
                setCell(1, 8, 3, pointC[1]);
                if (lastLevel == -1) {
                    for(int i=0;i<angles.length;i++) {
                        if (angles[i] > 70) {
                            lastLevel = i;
                            lastScore = (i==0) ? 2 : i-1;
                            break;
                        }
                    }
                }
            } else {
                animPhase++;
                leftSlots[0] -= lockHistory[0];
                leftSlots[1] -= lockHistory[1];
                levelHistory[0] -= lineHistory[0];
                levelHistory[1] -= lineHistory[1];
                pointC[0] -= dropHistory[0];
                pointC[1] -= dropHistory[1];
                setCell(1, 6, 2, leftSlots[0]);
                setCell(1, 6, 3, leftSlots[1]);
                setCell(1, 7, 2, levelHistory[0]);
                setCell(1, 7, 3, levelHistory[1]);
                setCell(1, 8, 2, pointC[0]);
                setCell(1, 8, 3, pointC[1]);
                if (lastLevel == -1) {
                    for(int i=0;i<angles.length;i++) {
                        if (angles[i] > 70) {
                            lastLevel = i;
                            lastScore = (i==2) ? 0 : i+1;
                            break;
                        }
                    }
                }
            }
            if (lastLevel != -1) {
                angles[lastLevel] -= 10;
                angles[lastScore] += 10;
            }
        }
    }
    private static void handleGameplay() {
        frameCounter++;
        int[][] table = bonusTable;
        if(altSequence) table = altCellMap;
        if(table.length<=currentLevel2 || cellIndex >= table[currentLevel2].length/2) {
            setArrowButtons(true);
            setColumnButtons(true);
            if(altSequence) {
                altSequence = false;
                if(currentLevel2 < sumRowSizes(animCodes.length)-1) {
                    showBossMenu(3);
                }
                return;
            }
            levelSolved[currentLevel2] |= 32;
            saveSettings();
            menuIndex = 1;
            setupBossLayout(1);
            setCellFlag(0, 41, true);
            setCellFlag(0, 42, true);
            return;
        }
        if (isKeyState(16416, false) && GameCanvas.isInputReady()) {
            drawCell(++cellIndex);
            playSound(29);
            return;
        } else
        if (isKeyState(49184, false) && GameCanvas.isInputReady()) {
            playSound(28);
            cellIndex = table[currentLevel2].length/2;
        }
    }
    private static void drawCell(int index) {
        int[][] table = bonusTable;
        if(altSequence) table = altCellMap;
        setArrowButtons(false);
        setColumnButtons(false);
        if(table.length<=currentLevel2 || table[currentLevel2].length/2<=index) return;
        setCell(12, 2, 12, table[currentLevel2][(index<<1)+1]);
        int[][] table2 = bonusTable;
        if(altSequence) table2=altCellMap;
        final int cellValue = table2[currentLevel2][index<<1];
        final int cellValueThresholds[] = {0x4,0x9,0xd,0x10,0x14};
        if (cellValue < cellValueThresholds[0]) {
            leftSide = false;
        } else if (cellValue < cellValueThresholds[1]) {
            leftSide = true;
        } else if(index==0) {
            leftSide = true;
            if(table2[currentLevel2].length>2) {
                final int cellValue2 = table2[currentLevel2][2];
                if (cellValue2 < cellValueThresholds[0]) {
                    leftSide = true;
                } else if (cellValue2 >= cellValueThresholds[1]) {
                    if(cellValue==cellValueThresholds[3] && cellValue2==cellValueThresholds[2]) {
                        leftSide = false;
                    }
                } else {
                    leftSide = false;
                }
            }
        } else {
            int l = table2[currentLevel2][index-1<<1];
            // values past the last threshold are compared as they are
            int k2 = cellValue;
            for(int i = 0; i < cellValueThresholds.length; i++) {
                if(cellValue < cellValueThresholds[i]) {
                    k2 = i;
                    break;
                }
            }
            int l2 = l;
            for(int j = 0; j < cellValueThresholds.length; j++) {
                if(l < cellValueThresholds[j]) {
                    l2 = j;
                    break;
                }
            }
            if(l2==k2) {
                //no change
            } else {
                leftSide = !leftSide;
            }
        }
        if(leftSide) {
            setCellFlag(12, 3, true);
            setCellFlag(12, 4, false);
            setCell(12, 3, 6, table[currentLevel2][index<<1]);
            setCell(12, 1, 6, 20);
        } else {
            setCellFlag(12, 4, true);
            setCellFlag(12, 3, false);
            setCell(12, 4, 6, table[currentLevel2][index<<1]);
            setCell(12, 1, 6, 21);
        }
    }
    private void updateMenu(int mode) {
        int i;
        if (mode == 0) {
            resetAnimation(7);
            boolean found = false;
            for(i = 0; i < levelSolved.length; i++) {
                if(levelSolved[i] > 0) {
                    found = true;
                    break;
                }
            }
            String appProperty;
            if(bonusCount == 9 || !found) {
                boardReady = bonusCount == 9;
                shiftRows(7, 3);
                if (bonusCount == 9) {
                    setCellFlag(7, 1, true);
                }
                animFrameIndex[7] = 0;
            }
            if ((appProperty = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.equals("0")) {
                shiftRows(7, 0);
                animFrameIndex[7] = 1;
            }
            animScroll[7] = 0;
            boardState = buildSpawnTable(7);
            animFrameIndex[7] = -1;
        }
        if(mode == 3) {
            saveSettings();
        }
        if (mode == 1) {
            if (animating2) {
                animating2 = false;
                if (eventCode == 249 && animStep == 1) {
                    try {
                        Thread.sleep(300);
                        String appProperty;
                        if ((appProperty = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) != null) {
                            label = appProperty;
                            GameCanvas.midlet.platformRequest(appProperty);
                        }
                    } catch (Exception ex) {}
                } else if (eventCode == 33 && animStep == 1) {
                    focusIndex = 0;
                    for(i = 0; i < levelSolved.length; i++) {
                        levelSolved[i] = 0;
                    }
                    progressFlag = false;
                    saveSettings();
                    column = 0;
                    animFrameIndex[0] = 0;
                    for(i = 0; i < animCodes.length; i++) {
                        boardCells[i] = 0;
                    }
                    resetAnimation(0);
                    updateMenu(0);
                    bossId = 0;
                    try {
                        Thread.sleep(100);
                        playSound(29);
                    } catch(Exception ex) {}
                }
                alert = true;
                return;
            }
            handleInput(7);
            setOptionLabel(4, -98, GameCanvas.getText(14)+": "+(bossActive ? GameCanvas.getText(16) : GameCanvas.getText(17)));
            setOptionLabel(5, -97, GameCanvas.getText(15)+": "+(musicOn ? GameCanvas.getText(16) : GameCanvas.getText(17)));
            if (isKeyState(49184, false)) {
                switch (getSelectedValue(7)) {
                    case -98:
                        if (bossActive = !bossActive) {
                            if(!confirmPending) {
                                playSound(7);
                            } else {
                                playSound(8);
                            }
                        } else {
                            stopChannel(0);
                            if (musicOn) {
                                try {
                                    Thread.sleep(200);
                                    playSound(29);
                                } catch (Exception ex) {}
                            }
                        }
                        saveSettings();
                        animFrameIndex[7] = -1;
                        break;
                    case -97:
                        if (musicOn = !musicOn) {
                            stopMusic();
                            try {
                                Thread.sleep(200);
                                playSound(29);
                            } catch(Exception ex) {}
                        }
                        saveSettings();
                        animFrameIndex[7] = -1;
                        break;
                    case 32:
                        begin(33);
                        try {
                            Thread.sleep(100);
                            playSound(29);
                        } catch(Exception ex) {}
                        animFrameIndex[7] = -1;
                        break;
                    case 50:
                        begin(249);
                        stopMusic();
                        try {
                            Thread.sleep(100);
                            playSound(29);
                        } catch(Exception ex) {}
                        animFrameIndex[7] = -1;
                        break;
                }
            } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(7, 8))) {
                queueSound(bonusCount);
                playSound(28);
            }
            handleInput(7);
            i = 9;
            if (isKeyHeld(13)) i = 108;
            setCell(7, 8, 6, i);
        }
        if (mode == 2 && (active || GameCanvas.forceRedraw)) {
            if (bonusCount == 9) drawHud();
            drawAnimFrames(7);
        }
    }
    private void updatePauseMenu(int mode) {
        if (mode == 0) {
            resetAnimation(8);
            boardReady = true;
            confirmPending = true;
            animFrameIndex[8] = -1;
            drawUnit(8, currentLevel2, 2, 19);
            boardState = buildSpawnTable(8);
        }
        if (mode == 3 && pendingState == 10)
            boardReady = false;
        if (mode == 1) {
            if (menuIndex == 1) {
                handleInput(1);
                int k = 9;
                if (isKeyHeld(13)) {
                    k = 108;
                }
                setCell(1, 30, 6, k);
            }
            if (animating2) {
                animating2 = false;
                if (animStep == 1) {
                    playSound(29);
                    try {
                        Thread.sleep(300);
                    } catch(Exception ex) {}
                    if (eventCode == 41) {
                        activeGroup = 0;
                        loopCount = 3;
                        clearCount = 6;
                        confirmPending = false;
                        animFrameIndex[8] = 0;
                        hintShown = true;
                        queueSound(5);
                        columnOffsets = null;
                        activeChannel = 0;
                        Sprite.clearSpin();
                    }
                    if (eventCode == 49) {
                        for(int j = 0; j < columnOffsets.length; j++) {
                            columnOffsets[j] = 0;
                        }
                        resetLevel();
                        queueSound(10);
                    }
                    if (eventCode == 21) {
                        saveSettings();
                        try {
                            Thread.sleep(200);
                        } catch(Exception ex) {}
                        stopChannel(0);
                        GameCanvas.exitCode = -1;
                    }
                } else {
                    drawUnit(8, currentLevel2, 2, 19);
                    playSound(28);
                }
                alert = true;
            } else {
                handleInput(8);
                if (isKeyState(49184, false)) {
                    stopChannel(0);
                    playSound(29);
                    switch (getSelectedValue(8)) {
                        case 22:
                            begin(41);
                            resetAnimation(8);
                            animFrameIndex[8] = -1;
                            break;
                        case 26:
                            queueSound(8);
                            resetAnimation(8);
                            animFrameIndex[8] = -1;
                            break;
                        case 27:
                            queueSound(12);
                            resetAnimation(8);
                            animFrameIndex[8] = -1;
                            break;
                        case 31:
                            begin(21);
                            resetAnimation(8);
                            animFrameIndex[8] = -1;
                            break;
                        case 38:
                            queueSound(10);
                            dragging = true;
                            lastTick = 0L;
                            difficulty = 3;
                            resetInputState();
                            break;
                        case 39:
                            begin(49);
                            resetAnimation(8);
                            animFrameIndex[8] = -1;
                            break;
                    }
                }
            }
            setCellFlag(8, 26, false);
        }
        if (mode == 2 && (active || GameCanvas.forceRedraw)) {
            drawHud();
            if(!dialogOpen) drawAnimFrames(8);
        }
    }
    private void updateGame(int mode) {
        int k;
        if(mode == 0) {
            if(activeFont!=null) activeFont.free();
            activeFont = null;
            stopChannel(0);
            loopCount = 6;
            if(bonusCount==9) {
                if(getSelectedValue(8) != 38) {
                    playForState();
                }
            } else {
                playForState();
                animating = false;
                stepCounter = 0;
                stageEntered = true;
            }
            focus = 0;
            dragging = true;
            lastTick = 0L;
            difficulty = 3;
            finished2 = false;
            boolean flag = getCell(10, 29, 8)==1;
            resetAnimation(10);
            clearSlots();
            if(bonusCount != 9) {
                animating = false;
            }
            if(currentFlagC && !Sprite.player.hasFlag(16384)) {
                setCellFlag(10, 3, true);
                setCellFlag(10, 2, true);
            }
            if (hasFlagE(currentLevel2)) {
                Sprite.cutsceneActive = false;
                Sprite.holdActive = false;
                //Disable flags
                for (int i = 17; i <= 22; i++) {
                    setCellFlag(10, i, false);
                }
                for (int i = 4; i <= 7; i++) {
                    setCellFlag(10, i, false);
                }
                for (int i = 9; i <= 12; i++) {
                    setCell(10, i, 3, getCell(10, i, 3)+50);
                }
            } else {
                //Enable flags
                for (int i = 17; i <= 22; i++) {
                    setCellFlag(10, i, true);
                }
            }
            if(!hasFlagC(currentLevel2)) {
                if(Sprite.player.hasFlag(16384) || getSelectedValue(8) == 38) {
                    if(Sprite.player.hasFlag(16384)) setCellFlag(10, 22, false);
                } else {
                    paused2 = false;
                }
            }
            setCellFlag(10, 18, false);
            setCellFlag(10, 19, false);
            setCellFlag(10, 20, false);
            if(hasFlagD(currentLevel2)) {
                setCellFlag(10, 19, true);
                if(!Sprite.player.hasFlag(16384)) setCellFlag(10, 8, true);
            } else if(hasFlagC(currentLevel2) && !hasFlagE(currentLevel2)) {
                setCellFlag(10, 18, true);
                if(Sprite.player.hasFlag(16384)) {
                    setCell(10, 18, 2, getCell(10, 19, 2));
                } else {
                    setCellFlag(10, 21, false);
                    setCellFlag(10, 17, false);
                    setCell(10, 22, 3, getCell(10, 18, 3));
                }
            } else if (!hasFlagE(currentLevel2)) {
                setCellFlag(10, 20, true);
            }
            if(Sprite.isBonusActive() && Sprite.bothBonusSet() && Sprite.player.params[17]!=10) {
                setCellFlag(10, 30, true);
                setCell(10, 30, 6, Sprite.currentBonusIndex());
                setCellFlag(10, 28, true);
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, Sprite.currentBonusValue());
                setCellFlag(10, 27, true);
                setCell(10, 27, 6, (Sprite.currentBonusIndex()+1));
            } else if (Sprite.isBonusActive()) {
                setCellFlag(10, 30, true);
                setCell(10, 30, 6, Sprite.currentBonusIndex());
                setCellFlag(10, 28, true);
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, (Sprite.currentBonusIndex()+1));
            } else if (Sprite.bothBonusSet()) {
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, Sprite.currentBonusValue());
            }
            if(flag) {
                setCellFlag(10, 29, true);
            }
            if(Sprite.player.params[22]>1) {
                for(int i=1;i<Sprite.player.params[22];i++) {
                    setCell(10, i+13, 6, 72);
                }
            }
            if(Sprite.player.params[6]>0) {
                setCellFlag(10, 5, true);
                setCellFlag(10, 4, true);
                setCell(10, 7, 3, getCell(10, 5, 3)+20);
                setCell(10, 6, 3, getCell(10, 4, 3)+20);
            } else {
                setCell(10, 7, 3, getCell(10, 5, 3));
                setCell(10, 6, 3, getCell(10, 4, 3));
            }
        }
        if(mode == 1) {
            if(dragging && bonusCount==9 && getSelectedValue(8)==38) {
                k = 49;
                if(isKeyHeld(12)) {
                    k = 112;
                }
                setCell(10, 25, 6, k);
                if(isKeyState(32768, false) || GameCanvas.forceRedraw) {
                    stopMusic();
                    playSound(29);
                    queueSound(9);
                    return;
                } else {
                    return;
                }
            }
            if(dialogOpen) return;
            if (animating2) {
                animating2 = false;
                if(animStep == 1 && eventCode == 49) {
                    playSound(29);
                    try {
                        Thread.sleep(300);
                    } catch(Exception ex) {}
                    resetLevel();
                    queueSound(10);
                }
                if(animStep == 0) {
                    loopCount = 3;
                    clearCount = 6;
                    hintShown = true;
                    queueSound(5);
                }
                return;
            }
            GameMap.updateSprites();
            GameMap.tickScripts();
            switch (activeChannel) {
                case 0:
                    updateCamera();
                    break;
            }
            if(!hasFlagE(currentLevel2)) {
                pieceX = clamp(pieceX,lockDelay,pieceRotation);
            }
            int delta = pieceX - instanceFlag;
            moveSteps += delta >= 0 ? (delta != 0 ? (delta > 10 ? (delta > 13 ? (delta > 17 ? 4 : 3) : 2) : 1) : 0) : -1;
            instanceFlag = pieceX;
            GameMap.scrollTo(pieceX, pieceY);
            bounds[0] = pieceX << 8;
            bounds[1] = pieceY << 8;
            bounds[2] = pieceX+timer << 8;
            bounds[3] = pieceY+blockHeight << 8;
            channelPans[0] = pieceX-(timer*40)/100 << 8;
            channelPans[1] = pieceY-(timer*40)/100 << 8;
            channelPans[2] = pieceX+timer+(timer*40)/100 << 8;
            channelPans[3] = pieceY+blockHeight+(timer*40)/100 << 8;
            if(currentFlagC && elapsedTime<=0L && cameraState==-1) {
                stopMusic();
                elapsedTime = -1L;
                updateStage();
            }
            Sprite.advanceBonusTrack();
            if((GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(10, 25)) && clearProgress<=0) || isKeyState(32768, false) || GameCanvas.forceRedraw) {
                stopMusic();
                try {
                    Thread.sleep(100);
                    playSound(29);
                } catch(Exception ex) {}
                queueSound(9);
            }
            handleInput(10);
            k = 49;
            int i = 20;
            boolean flag = getCell(10, 29, 8)==1;
            if(isKeyHeld(12)) {
                k = 112;
            } else if(isKeyHeld(10) && !finished2) {
                i = 22;
            }
            if(flag) i = 21;
            setCell(10, 25, 6, k);
            setCell(10, 28, 6, i);
            if(getSelectedFlag(10)==1) {
                setCellFlag(10, 30, true);
            } else {
                setCellFlag(10, 30, false);
            }
        }
        if(mode == 2) {
            drawHud();
            Sprite.drawBonusTrack();
            if(cameraMode > 1 && cameraMode > 1) {
                int barHeightPx;
                if(cameraMode == 3) {
                    //fade in bar
                    if(clearProgress==0) bonusBounds[1] = Sprite.player.posX>>8;
                    barHeightPx = GameCanvas.screenHeight/2 - clearProgress*10;
                    if(barHeightPx <= 0) {
                        clearProgress = 0;
                        cameraMode = 0;
                        return;
                    }
                    clearProgress++;
                } else {
                    //fade out bar
                    barHeightPx  = clearProgress*10;
                    if(barHeightPx < GameCanvas.screenHeight/2) {
                        clearProgress++;
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, barHeightPx, true);
                        GameCanvas.fillRect(GameCanvas.graphics, 0, GameCanvas.screenHeight - barHeightPx, GameCanvas.screenWidth, barHeightPx, true);
                        return;
                    }
                    if(hasFlagC(currentLevel2)){
                        if(retryPending) {
                        } else {
                            Sprite.player.map.compactSprites();
                        }
                        Sprite.player.handleExit();
                    }
                    if(cameraMode == 4) {
                        //reset
                        updateStage();
                        cameraMode = 0;
                        clearProgress = 0;
                    } else {
                        int speedMul = GameMap.currentMap.screenSlot==1 ? 2 : 1;
                        int movementSpeed = SoundManager.layerAttributes[speedMul][5];
                        int boundsright = (Sprite.player.map.offsetX+movementSpeed-GameCanvas.screenWidth)<<8;
                        if (Sprite.player.posX < boundsright) {
                            //reset level
                            scrollStopped = false;
                            Sprite.player.clearFlag(32768);
                            Player2.isCharging = false;
                            Player2.slideDistance = 0;
                            animating = false;
                            activeChannel = 0;
                            camLocked = false;
                            endReached = false;
                            cameraSnap = true;
                            Sprite.player.posX = boundsright;
                            pieceX = Sprite.player.posX>>8;
                            setCellFlag(10, 8, false);
                            setCellFlag(10, 3, false);
                            setCellFlag(10, 2, false);
                            setCellFlag(10, 22, false);
                            if(hasFlagC(currentLevel2)) {
                                setCellFlag(10, 21, true);
                                setCellFlag(10, 17, true);
                                setCell(10, 18, 2, getCell(10, 19, 2));
                            }
                            Sprite.clearSpin();
                        }
                    }
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, barHeightPx, true);
                GameCanvas.fillRect(GameCanvas.graphics, 0, GameCanvas.screenHeight - barHeightPx, GameCanvas.screenWidth, barHeightPx, true);
            }
        }
    }
    static boolean flagL;

    static int counterP;
    public static int flagR;

    public static boolean flagZ;
    private static boolean flagCA;

    private void updateStage(int stage) {

        int screenW, screenH;

        if (stage == 0) {
            // Keyboard cleanup
            Player2.powerLevel = 0;
            Player2.pendingLand = false;
            startPhase(loopCount);

            stopChannel(0);
            resetAnimation(9);
            pickDone = true;

            if (phase == 2) {
                freeSprites();
            }

            updateStage(2);

        }

        if (stage == 3) {
            loopCount = 6;
        }
        if (stage == 1) {
            runLoadStep();
            if (finished == true) {
                if (exitRequested && finished) {
                    queueSound(clearCount);
                    exitRequested = false;
                    clearCount = -1;
                }
                resetInputState();
            }

            // Loading progress bar
            if (!finished) {
                int progress;
                if (!checkFlag) {
                    progress = 100 * collectedCount / maxProgress;
                } else {
                    progress = 1200 / maxProgress;
                }
                for (int i = 0; i < (progress + 10) / 10; i++) {
                    setCellFlag(9, 8 + i, true);
                }
                setCellText(9, 7, -98, "" + progress + "%");
            } else {
                for (int i = 0; i < 10; i++) {
                    setCellFlag(9, 8 + i, false);
                }
                setCellFlag(9, 7, false);

            }
        }
        if (stage == 2 && (loopCount == 2 || loopCount == 3)) {

            if (activeFont == null) {

                GameCanvas.graphics.setColor(0xffffff);
                screenW = GameCanvas.screenWidth;
                screenH = GameCanvas.screenHeight;

                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, screenW, screenH, true);

            }

            drawAnimFrames(9);

            screenW = GameCanvas.screenWidth;
            GameCanvas.setClip(GameCanvas.graphics, 0, 0, screenW, 202, true);
            pick:
            {
                int fontId;
                switch (cursorMoves) {
                    case 0:
                        fontId = 0;
                        setCell(9, 3, 12, -1);

                        if (!pickDone) {

                            dropCount = 0;
                            if (hasFlagA(currentLevel2)) {
                                dropCount = 10;
                                fontId = 2;
                            } else if (hasFlagB(currentLevel2)) {
                                dropCount = 42;
                                fontId = 1;
                            }

                            // Select a random frame
                            cursorClicks = Math.abs(GameCanvas.random.nextInt()) % cursorFrames.length;

                            if (sprites[dropCount] == null) break pick;
                            dragCount = sprites[dropCount].getFrameCount((cursorFrames[cursorClicks]));
                            setCell(9, 2, 12, optionGrid[fontId][cursorClicks]);
                            setCellFlag(9, 4, false);

                        } else {

                            if (currentLevel2 == 1) {
                                cursorClicks = dropCount == 0 ? 1 : 2;

                            } else if (currentLevel2 == 2) {
                                if (dropCount == 0) {
                                    cursorClicks = 6;
                                } else {
                                    cursorClicks = Math.abs(GameCanvas.random.nextInt()) % 3 + 3;
                                }

                            } else {
                                if (hasFlagE(currentLevel2) && dropCount == 0) {
                                    cursorClicks = 10;
                                } else if (hasFlagC(currentLevel2) && dropCount == 0) {
                                    cursorClicks = 7;
                                } else {
                                    cursorClicks = Math.abs(GameCanvas.random.nextInt()) % (animTable.length - 3) + 3;
                                }
                            }

                            if (cursorClicks == 1 || cursorClicks == 2) {
                                setCell(9, 2, 12, -1);
                                setCell(9, 3, 12, animTable[cursorClicks][3]);
                            } else {
                                setCell(9, 2, 12, animTable[cursorClicks][3]);
                            }
                            setCell(9, 4, 12, animTable[cursorClicks][2]);
                            setCellFlag(9, 4, true);
                            dragCount = 100;
                            dropCount = 1;
                        }

                        cursorMoves++;
                        break;

                    case 1:
                        dragCount--;
                        if (dragCount < 0) {
                            cursorMoves = 0;
                        }
                        break;
                }
                short regionX = getCell(9, 5, 2);
                short regionY = getCell(9, 5, 3);

                if (pickDone) {
                    if (animTable[cursorClicks][0] >= 0 && animTable[cursorClicks][1] >= 0) {
                        if (animTable[cursorClicks][0] == 34 && overlaySprite != null) {
                            overlaySprite.drawFrame(GameCanvas.graphics, animTable[cursorClicks][1], 0, regionX, regionY, 0);
                        } else if (sprites[animTable[cursorClicks][0]] != null) {
                            sprites[animTable[cursorClicks][0]].drawFrame(

                                    GameCanvas.graphics,
                                    animTable[cursorClicks][1],
                                    0,
                                    regionX - 15,
                                    regionY - 15,
                                    0
                            );
                        }
                    }
                } else {
                    final int fontId2 = sprites[dropCount].getFrameCount((cursorFrames[cursorClicks]));
                    sprites[dropCount].drawFrame(

                            GameCanvas.graphics,
                            cursorFrames[cursorClicks],
                            fontId2 - dragCount,
                            regionX,
                            regionY,
                            0
                    );
                }

                screenW = GameCanvas.screenWidth;
                screenH = GameCanvas.screenHeight;
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, screenW, screenH, true);
            }

            if (finished) {
                if (blinkTick % 10 >= 5) {
                    setCellFlag(9, 6, true);
                } else {
                    setCellFlag(9, 6, false);
                }
            }
        }
    }

    private void updateLevelSelect(int state) {
        if (state == 0) {

            activeGroup = 0;
            resetAnimation(11);
            active = true;
            boardReady = true;
            waitingForInput = true;

            activeChannel = 0;

            camLocked = false;
            alive = false;
            resetAnimState();

            int i = 0;
            // Adjust x position of the requirement by half
            if (levelData2[currentLevel2].length / 2 == 3)
                i = (getCell(11, 14, 2) - getCell(11, 13, 2)) / 2;
            if (!hasFlagC(currentLevel2) && levelData2[currentLevel2][0x00] != 0x19 && levelData2[currentLevel2][2] != 0x19 && levelData2[currentLevel2][4] != 0x19) {
                i += (getCell(11, 13, 2) - getCell(11, 11, 2)) / 2;
            }
            for (int j = 9; j <= 31; j++) {
                setCell(11, j, 2, getCell(11, j, 2) + i);
            }
            for (int j = 3; j < levelData2[currentLevel2].length / 2; j++) {
                setCell(11, 14 + ((levelData2[currentLevel2][(j << 1) + 1] - 1) << 3), 6, levelData2[currentLevel2][j << 1]);
            }

            // Set default level selection screen
            boolean flagH = false;
            if (columnOffsets[0] == 1 || columnOffsets[1] == 1 || columnOffsets[2] == 1)
                flagH = true;
            if (!flagH && (!hasFlagE(currentLevel2) || !airborne) || (!hasFlagE(currentLevel2) || !airborne) && (hasFlagC(currentLevel2) || !paused2) && (!hasFlagC(currentLevel2) || elapsedTime > 0L)) {
                setCell(11, 5, 12, 247);
                setCell(11, 7, 6, 76);
                setCell(11, 7, 2, getCell(11, 7, 2) + 25);
                stopMusic();
                playSound(6);
                for (int j = 0; j < columnOffsets.length; j++) {
                    columnOffsets[j] = 0;
                }
                drawSlots(11, false);
                waitingForInput = false;
            } else {
                setCell(11, 5, 12, 58);
                setCell(11, 7, 6, 118);
                playSound(8);
                checkRequirements(currentLevel2);
                if (currentLevel2 == sumRowSizes(animCodes.length) - 1) {
                    flagCA = true;
                    setCellFlag(11, 2, false);
                    setCell(11, 3, 6, 10);
                }
            }

            // Set text to current level
            setCellText(11, 6, -93, GameCanvas.getText(255) + " " + (currentLevel2 + 1));

            drawAnimFrames(11);
            boardState = buildSpawnTable(11);
        }
        if (state == 3) {
            stopChannel(0);
            boardReady = false;
        }
        if (state == 1) {
            canAdvance = (columnOffsets[0] == 1 || columnOffsets[1] == 1 || columnOffsets[2] == 1) && (hasFlagE(currentLevel2) && airborne || !hasFlagC(currentLevel2) && paused2 || hasFlagC(currentLevel2) && elapsedTime <= 0L) && currentLevel2 == sumRowSizes(animCodes.length) - 1;

            int j;

            if (waitingForInput) {

                // no requirement
                if (levelData2[currentLevel2][0] == -1) {
                    waitingForInput = false;
                }
                else if (isKeyState(49184, false)) {
                    drawSlots(11, false);
                    waitingForInput = false;
                }
                else if (blinkTick > 5) {
                    drawSlots(11, true);
                }

            } else {
                int LoadMenu2;

                setCellFlag(11, 3, true);
                if (isKeyState(49184, false) && !flagCA) {
                    playSound(29);
                    loopCount = 3;
                    clearCount = 6;
                    queueSound(5);
                    hintShown = true;
                }
                else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(11, 3))) {
                    LoadMenu2 = currentLevel2 == sumRowSizes(animCodes.length) - 1 ? 1 : 0;
                    if ((LoadMenu2 != 0 && flagCA)) {
                        flagZ = true;
                        loopCount = 3;
                        clearCount = 22;
                        queueSound(5);
                    } else {
                        playSound(29);
                        try {
                            Thread.sleep(300L);
                        } catch (Exception e1) {
                        }

                        resetLevel();

                        queueSound(10);
                    }
                    if (canAdvance) {
                        playSound(29);
                    }

                }
            }

            setCellText(11, 33, -80, "" + requirementValue(22));
            setCellText(11, 36, -78, "" + Sprite.player.params[8]);
            setCellText(11, 39, -81, "" + getScoreText());
            if (hasFlagE(currentLevel2)) {
                setCellText(11, 42, -82, "" + formatTime(levelData[currentLevel2][0] + Sprite.player.params[13] - elapsedTime));
            } else if (hasFlagC(currentLevel2)) {
                setCellText(11, 42, -82, "" + formatTime((long) (levelData[currentLevel2][0] + Sprite.player.params[13])));
            } else {
                setCellText(11, 42, -82, "" + formatTime(elapsedTime));
            }

            handleInput(11);
            int i = 91;
            j = canAdvance ? 10 : 34;
            if (isKeyHeld(13)) {
                // Change the continue button if the requirements are completed
                j = canAdvance ? 106 : 110;
            }
            if (isKeyHeld(12)) {
                i = 114;
            }
            setCell(11, 2, 6, i);
            setCell(11, 3, 6, j);
        }
        if (state == 2) {

            if (active || GameCanvas.forceRedraw) {
                drawHud();
                drawAnimFrames(11);

            }
        }
    }

    private void drawSlots(int tut, boolean on) {

        // For each requirement slot
        for (int i = 0; i < 3; i++) {
            int currentS = 8 + (i << 3);

            // Slot not yet shown
            if (getCell(11, currentS, 8) == 0 && getCell(11, currentS, 10) == 0) {
                // Make the slot's cells visible
                int j = 8 + (i << 3) + (on ? 0 : 1);
                while (j < 16 + (i << 3)) {
                    if (!hasFlagC(currentLevel2) && j >= 12 + (i << 3) && j <= 13 + (i << 3)) {
                        setCell(11, 14 + (i << 3), 2, GameCanvas.screenWidth - getCell(11, 9 + (i << 3), 2));
                    } else if (!hasFlagC(currentLevel2) || levelData[currentLevel2][2 + i] != -1 || (j < 12 + (i << 3) || j > 13 + (i << 3))) {
                        int q1 = currentLevel2;
                        int slot = i;
                        int lvl = q1;
                        boolean found = false;
                        search:
                        {
                            if (levelData2[lvl].length / 2 > 3) {
                                for (int s = 3; s < levelData2[lvl].length / 2; s++) {
                                    if (levelData2[lvl][(s << 1) + 1] - 1 == slot) {
                                        found = true;
                                        break search;
                                    }
                                }
                            }
                        }
                        if ((found || j != 0xe + (i << 3))) {
                            setCellFlag(11, j, true);
                        }
                    }
                    j++;
                }

                // Write the requirement text
                String levelName;
                int levelStage;
                levelStage = levelData2[currentLevel2][i << 1];
                final int stageID = levelData2[currentLevel2][(i << 1) + 1];
                switch (levelStage) {
                    case 0x16:
                        levelName = stageID == -1 ? " " + GameCanvas.getText(63) : " " + stageID;
                        break;
                    case 0x17:
                        levelName = "" + stageID;
                        break;
                    case 0x18:
                        levelName = stageID + GameCanvas.getText(272);
                        break;
                    case 0x19:
                        levelName = GameCanvas.getText(64);
                        break;
                    case 0x1a:
                        levelName = GameCanvas.getText(251);
                        break;
                    case 0x1c:
                        levelName = GameCanvas.getText(252);
                        break;
                    default:
                        levelName = "UNKNOWN";
                        break;
                }
                setCellText(11, 10 + (i << 3), i - 99, levelName);

                setCell(11, 11 + (i << 3), 6, levelData2[currentLevel2][i << 1]);

                if (levelData2[currentLevel2][i << 1] == 0x19) {
                    setCell(11, 11 + (i << 3), 2, getCell(11, 13 + (i << 3), 2));
                }

                if (hasFlagC(currentLevel2)) {
                    setCellText(11, 12 + (i << 3), i - 96, "" + levelData[currentLevel2][2 + i] / 1000 + GameCanvas.getText(273));
                }
                if (columnOffsets[i] == 1) {
                    setCell(11, 9 + (i << 3), 6, 11);
                    setCell(11, 10 + (i << 3), 8, 3);
                    setCell(11, 12 + (i << 3), 8, 3);
                }

                if (on) {
                    return;
                }
            }
            if (on) {
                // Wait until the previous slot has finished appearing
                if (getCell(11, currentS, 10) <= getCell(11, currentS, 12) + getCell(11, currentS, 13)) {
                    return;
                }
                if (i == 2) {
                    waitingForInput = false;
                }
            }
        }
    }

    public static boolean checkRequirements(int param) {
        if (levelData2[currentLevel2][0] == -1) return false;

        boolean all = true;

        // For each A/B/C
        for (int i = 0; i < 3; i++) {
            if (isEntryAllowed(currentLevel2, i)) {

                int paramB = levelData2[param][i << 1];
                int slot = levelData2[param][(i << 1) + 1];
                if (paramB == 0x1a && requirementValue(paramB) == 0 && (hasFlagC(currentLevel2) || paused2)) {
                    levelSolved[param] |= 1 << i;
                    columnOffsets[i] = 1;
                }
                else

                {
                    // All visited
                    if (paramB == 22 && slot == -1) {
                        boolean flag = true;
                        {
                            if (visited != null) {
                                for (int j = 0; j < visited.length; j++) {
                                    if (visited[j] != null) {
                                        for (int c2 = 0; c2 < visited[j].length; c2++) {
                                            if (!visited[j][c2]) {
                                                flag = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (flag) {
                            levelSolved[param] |= 1 << i;
                            columnOffsets[i] = 1;
                            continue;
                        }
                    }
                    if (paramB == 0x19 && paused2) {
                        levelSolved[param] |= 1 << i;
                        columnOffsets[i] = 1;

                    } else if (paramB == 0x1c && airborne) {
                        levelSolved[param] |= 1 << i;
                        columnOffsets[i] = 1;

                    }
                    else if (requirementValue(paramB) >= slot && slot != -1 && paramB != 26) {
                        levelSolved[param] |= 1 << i;
                        columnOffsets[i] = 1;
                    }
                }
            }
            if (columnOffsets[i] == 1) {
                levelSolved[param] |= 1 << i;
            }
            if ((levelSolved[param] & 1 << i) == 0) {
                all = false;
            }
        }
        saveSettings();
        return all;
    }

    private static int requirementValue(int mode) {
        switch (mode) {
            case 22:
                return Sprite.player.params[6] + Sprite.player.params[5];
            case 23:
                return Sprite.player.params[8];
            case 24:
                return (Sprite.player.params[21] >> 8) * 92 / 2000;
            case 25:
                return paused2 ? 1 : 0;
            case 26:
                return Sprite.player.params[14];
            default:
                return -1;
        }
    }

    private static Channel getSprite(int option) {
        switch (option) {
            case 0x0:
                return activeFont;
            case 0x1:
                return overlaySprite;
            case 0x2:
                return logoSprite;
            case 0x3:
                return sprites[0x25];
            case 0x4:
                return sprites[0x26];
            case 0x5:
                return sprites[0x27];
            case 0x6:
                return sprites[0x28];
            case 0x7:
                return sprites[0x9];
            case 0x8:
                return sprites[0x0];
            case 0x9:
                return sprites[0xa];
            case 0xa:
                return sprites[0x2a];
            case 0xb:
                return sprites[0x21];
            case 0xc:
                return sprites[0x16];
            case 0xd:
                return sprites[0x7];
            case 0xe:
                return sprites[0xe];
            default:
                return null;
        }
    }

    private static void resetAnimation(int param) {

        for (int i = animSource[param].length - 1; i >= 0; i--) {
            int max = 5 + frameDataSize(animSource[param][i][0]);
            animFrames[param][i] = new short[max];
            for (int j = max - 1; j >= 0; j--) {
                animFrames[param][i][j] = animSource[param][i][j];
            }
        }

        // Reset all animation values
        if (activeAnim > -1) {
            animFrameIndex[activeAnim] = 0;
            animScroll[activeAnim] = 0;
            activeAnim = -1;
        }
        animScroll[param] = 0;

    }

    private static int readFrameHeader(byte[] data, int pos, short[] record) {
        record[0] = (short) (GameCanvas.readByte(data, pos) & 0xFF);
        pos++;
        record[1] = GameCanvas.readShort(data, pos);
        pos += 2;
        record[2] = GameCanvas.readShort(data, pos);
        pos += 2;
        record[3] = GameCanvas.readShort(data, pos);
        pos += 2;
        record[4] = (short) (GameCanvas.readByte(data, pos) & 0xFF);
        pos++;
        return pos;
    }

    // Number of extra values stored for each cell type
    private static int frameDataSize(int type) {
        switch (type) {
            case 100:
                return 7;
            case 101:
                return 10;
            case 102:
                return 4;
            case 103:
                return 14;
            case 104:
                return 9;
            default:
                return 0;
        }
    }

    private static void drawAnimFrames(int table) {

        int i = 0, j, scrolledFrames;
        while (i < animFrames[table].length) {
            // Type 104: slide-in transition over the cells that follow it
            if (animFrames[table][i][0] == 104) {
                if (animFrames[table][i][7] == 1 && animFrames[table][i][8] == 1) {
                    int[] draw = {
                            animFrames[table][i][2],
                            animFrames[table][i][3],
                            animFrames[table][i][5],
                            animFrames[table][i][6]
                    };
                    int step = animFrames[table][i][11] < 2 ? (animFrames[table][i][6] / animFrames[table][i][12]) : (animFrames[table][i][5] / animFrames[table][i][12]);

                    int x0 = draw[0];
                    int y0 = draw[1];
                    int x1 = draw[2];
                    int y1 = draw[3];
                    int w1 = x1;
                    int h1 = y0;
                    int x2 = x0;
                    Graphics g = GameCanvas.graphics;
                    int h2 = y1;
                    int w2 = w1;
                    int h3 = h1;
                    GameCanvas.setClip(g, x2, h3, w2, h2, true);
                    for (j = i + 1; animFrames[table][j][0] != 104 || animFrames[table][j][7] != 0; j++) {
                        short x = 0, y = 0;

                        switch (animFrames[table][i][11]) {
                            case 0: {
                                if (animFrames[table][i][10] == 0 && j == i + 1) {
                                    animFrames[table][i][9] = animFrames[table][i][6];
                                }
                                animFrames[table][i][9] = (short) (animFrames[table][i][9] - step);
                                if (animFrames[table][i][9] <= 0) {
                                    animFrames[table][i][9] = 0;
                                }
                                y = animFrames[table][i][9];
                            }
                            break;
                            case 1: {
                                if (animFrames[table][i][10] == 0 && j == i + 1) {
                                    animFrames[table][i][9] = (short) (-animFrames[table][i][6]);
                                }
                                animFrames[table][i][9] = (short) (animFrames[table][i][9] + step);
                                if (animFrames[table][i][9] >= 0) {
                                    animFrames[table][i][9] = 0;
                                }
                                y = animFrames[table][i][9];
                            }
                            break;
                            case 2: {
                                if (animFrames[table][i][10] == 0 && j == i + 1) {
                                    animFrames[table][i][9] = animFrames[table][i][5];
                                }
                                animFrames[table][i][9] = (short) (animFrames[table][i][9] - step);
                                if (animFrames[table][i][9] <= 0) {
                                    animFrames[table][i][9] = 0;
                                }
                                x = animFrames[table][i][9];
                            }
                            break;
                            case 3: {
                                if (animFrames[table][i][10] == 0 && j == i + 1) {
                                    animFrames[table][i][9] = (short) (-animFrames[table][i][5]);
                                }
                                animFrames[table][i][9] = (short) (animFrames[table][i][9] + step);
                                if (animFrames[table][i][9] >= 0) {
                                    animFrames[table][i][9] = 0;
                                }
                                x = animFrames[table][i][9];
                            }
                        }
                        drawCell(table, j, x, y);
                        step = 0; // the offset moves once a frame; the group's other children share it
                    }

                    animFrames[table][i][10]++;
                    i = j;

                    int screenW2 = GameCanvas.screenWidth;
                    int screenH = GameCanvas.screenHeight;
                    GameCanvas.setClip(GameCanvas.graphics, 0, 0, screenW2, screenH, true);
                }
            } else {
                int visibleN = 4;

                boolean skip;

                scrolledFrames = 0;

                if (GameCanvas.wasReleased() && loading) {
                    loading = false;
                }

                if (gameState == 9) {
                    visibleN = 3;
                    dropTicks = 3;
                }
                // Type 103: scrollable list made of consecutive cells
                if (animFrames[table][i][0] == 103 && gameState != 6) {

                    j = 0;
                    do {
                        skip = collectibleCount > 4;
                    } while (++j + i < animFrames[table].length && animFrames[table][j + i][0] == 103);

                    if (skip) {
                        if (isKeyState(1028, false) && GameCanvas.isPointerIn(rowHeights) && !loading) {
                            animScroll[table]--;
                            if (animScroll[table] < 0) {
                                animScroll[table] = collectibleCount - visibleN;
                            }
                            playSound(29);
                            loading = true;
                        } else if (isKeyState(2304, false) && GameCanvas.isPointerIn(colWidths) && !loading) {
                            animScroll[table]++;
                            if (animScroll[table] > j - visibleN) {
                                animScroll[table] = 0;
                            }
                            playSound(29);
                            loading = true;
                        }

                        // Collect the visible cells, starting at the scroll offset
                        int lastId = 0;

                        for (int k = 0; k < j; k++) {
                            int idx = k + i + animScroll[table];
                            if (idx >= j + i) {
                                idx -= j;
                            }

                            if (lastId < visibleN && animFrames[table][idx][0x0d] != 0) {
                                touchHistory[lastId++] = idx;
                            }

                        }
                        final int spriteId = animFrames[table][i + 1][0x03] - animFrames[table][i][0x03];
                        for (int k = 0; k < visibleN; k++) {
                            drawCell(table, touchHistory[k], 0, -animScroll[table] * spriteId);
                        }

                        int cursorMode = 17;
                        int cursorId = 16;
                        if (isKeyHeld(2)) {
                            cursorMode = 104;
                        } else if (isKeyHeld(8)) {
                            cursorId = 105;
                        }

                        if (collectibleCount != 0x04) {
                            overlaySprite.drawFrame(GameCanvas.graphics, cursorMode, 0, GameCanvas.screenWidth / 2, animFrames[table][i][3] - 29, 0);
                            overlaySprite.drawFrame(GameCanvas.graphics, cursorId, 0, GameCanvas.screenWidth / 2, animFrames[table][i + visibleN - 1][3] + 29, 0);
                        }

                        overlaySprite.layoutFrame(
                                rowHeights,
                                cursorMode,
                                0,
                                GameCanvas.screenWidth / 2,
                                animFrames[table][i][0x03] - 29,
                                0
                        );

                        overlaySprite.layoutFrame(
                                colWidths,
                                cursorId,
                                0,
                                GameCanvas.screenWidth / 2,
                                animFrames[table][i + visibleN - 1][0x03] + 29,
                                0
                        );

                        scrolledFrames = j - 1;
                    }
                }
                if (scrolledFrames > 0) {
                    i += scrolledFrames;
                } else {
                    drawCell(table, i, 0, 0);
                }
            }
            i++;

        }
    }

    public static int         fallY;
    static int                code;
    public static GameMap[]     levels;
    public static int[][]     board;
    public static boolean[][] tileFlags;
    public static int         boardID;
    public static int         landing;
    public static int         prevSpot;
    private static int        moveStepX;
    private static int        moveStepY;
    private static int        coolDown;
    private static boolean    pendingAdvance;
    public static int         menuSelect;
    public static int         starThresh;
    private static boolean    moveLeft;
    public static boolean     isTouched;
    public static int         boardPos;
    private static int        curX;
    private static int        sliderX;
    private static int        aniInc;
    private static int        aniFrame;
    private static int        slideDir;
    private static int        slideSteps;
    private static int        lastBoard;
    private static int        soundMode;
  
    private static void drawCell( int board, int cell, int offX, int offY )
    {
        
        if(animFrames[board][cell] == null)
            return; 
       
        int x, y, w, h;
        Channel sprite;
        final short[] f = animFrames[board][cell];
		
		int brd = board;
        
        switch( f[0] )
        {
			case 102: // sprite frame
                
                if( f[8] != 1 )
                    return;
                
                x = offX;
                y = offY;
                    
                final short spriteId = f[5]; 
				final short animId   = f[6];
				final short dat      = f[7];
               
				sprite = getSprite( spriteId );
				
               // the boss slot shows the sprite of the current boss
               if( brd == 11 && f == animFrames[brd][7] )
               {
                if ( hasFlagA(currentLevel2) )
                 sprite = sprites[10];
                else 
                if ( hasFlagB(currentLevel2) )
                 sprite = sprites[42];
               }
				
				if( sprite == null )
					return;
                
				final int oldPal = sprite.getPalette();
				
			    final int paletteOffset = dat;
			    sprite.setPalette(paletteOffset);
			    if( animId >= 0 )
			    {
				        final int frames = sprite.getFrameCount( animId );
		                                
								int frame = 0;
								
								
				                if( board == 1 )
								{
				                 if ( f == animFrames[brd][6] )
				                  frame = 6;
           
				                 else
				                 if ( f == animFrames[brd][7] )
				                  frame = 7;
           
				                 else
				                 if ( f == animFrames[brd][8] )
				                  frame = 8;
            
				                 if ( frame > 0 )
				                 {
				                    sprite.drawRotated( GameCanvas.graphics, animId, GameCanvas.animTick % frames, x + f[2], y + f[3], angles[ frame - 6 ] );
				                 }
				                 else
				                  sprite.drawFrame(  GameCanvas.graphics, animId,  GameCanvas.animTick % frames , x + f[2], y + f[3], 0 );
								}
							else
							{
							
							 int firstTime = GameCanvas.animTick % frames;
                             if( board == 11 && f == animFrames[board][7] )
							 {
							  firstTime = blinkTick;
							  if (firstTime >= frames)
								  firstTime = frames - 1;
							 }
                                // advance this animation by its own frame durations
                                if( board == 12 && f == animFrames[board][7] )
								{
								 int dely = sprite.getFrameDuration( animId, aniInc );
								 
								 if( aniFrame >= dely )
								 {
								  aniFrame -= dely;
								  aniInc++;
								  if ( aniInc >= frames )
									  aniInc = 0;
								  
								 }
								 firstTime = aniInc;
								 aniFrame++;
								}
							
							sprite.drawFrame(  GameCanvas.graphics, animId, firstTime, x + f[2], y + f[3], 0 );
							}
				            
							
							
							if( sprite == activeFont && gameState != 4 && animId !=2 )
				            {
				                if( gameState == 22 )
				                    fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x60000000 );
				                else
				                    fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x90FFFFFF );
				            }
				            sprite.setPalette( oldPal );
                            int[] vec = new int[]{x + f[2], y + f[3]};
			    }
    
    			break;
			case 100: // filled rectangle frame
				if( f[11] != 1 )
					return;
                
				x = offX + f[2];
				y = offY + f[3];
				w = f[5];
				h = f[6];
				int r, g, b, a;
				r = f[8] & 0xFF ;
				g = f[9] & 0xFF ;
				b = f[10] & 0xFF ;
				a = f[7] & 0xFF ;
				final int color = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
				if( f[11] != 0 && a != 0 )
				{
					if( a == 0xFF )
					{
						GameCanvas.graphics.setColor( color );
						GameCanvas.fillRect(  GameCanvas.graphics, x , y, w, h, true );
					} 
					else
					{
						fillRect( x, y, w, h, color );
					}
				}
				break;
			case 101: // text frame
				if( f[14] != 1 )
					return;
				String str;
                
				if( f[12]<0 )
					str = getLabel( f[12] );
				else
					str = GameCanvas.getText( f[12] );
					
				drawText( str, offX + f[2], offY + f[3], f[5], f[6], f[9], f[7], f[8], f[11] == 1, f );
			break;
			case 103: // menu button frame
				
				    if( f[13] != 1 )
					return;
					
                    final short bg       = f[5];
					final short anim    = f[6];
					final short anim2   = f[7];
					final short bgAni   = f[8];
					final short imageId = f[9];
					final short contentColor = f[10];
					short style = f[11];
					final short parId = f[12];
					
					sprite = getSprite( bg );
				    if( sprite == null ) break;
				    
				    // set up the background's palette
				    final int dataPal = sprite.getPalette();
				    sprite.setPalette( bgAni );
				    
					if( anim >= 0 )
				    {
					    final int frameCount = sprite.getFrameCount( anim );
						    
					    // the selected button uses its highlighted animation
					    if( isSelected( board, parId ) && ( gameState != 6 || !isMoving() ) )
						    sprite.drawFrame( GameCanvas.graphics, anim2, GameCanvas.animTick % frameCount, offX + f[2], offY + f[3], 0 );
					    else
						    sprite.drawFrame( GameCanvas.graphics, anim, GameCanvas.animTick % frameCount, offX + f[2], offY + f[3], 0 );
						
				        sprite.setPalette( dataPal );
							
                        if ( gameState == 6 && ( isSelected( board, parId ) && !isMoving() || ( anim == 4 || anim == 5) ) )
							return;
							
					    if( isSelected( board, parId ) && gameState != 6 )
					    {
							style = 2;
							if ( imageId == 23 )
								style = 0;
					    }
						if ( anim == 6 )
						 style = 3;
                    
					    // draw the content text
						
                        String staticText = "";
                        if( imageId == -1 )
                            staticText += (parId + 1);
                        else {
                            if( imageId < -1 )
                                staticText = getLabel( imageId );
                            else
                                staticText = GameCanvas.getText( imageId );
                        }
                        
                        bgSprites[contentColor].cacheText( staticText, null );
                        
                        
						int regionW = Channel.clipWidth;
						Channel sprBG = sprite;
						
						int flipIdx = sprBG.getFrameId( anim , 0 );
                        int defLen = sprBG.getFrameWidth( flipIdx );
						int curXOff = 0;
						if ( defLen == 190 && ( board == 13 || board == 8 ) )
						{
							defLen -= 33;
							curXOff += 12;
						}
						
                        
                        if ( staticText.equals(GameCanvas.getText( 23 )) )
						{
							offX -= 20;
						}
						
                        // text wider than the button scrolls inside it
                        if (  regionW > defLen )
                        {
							//смена базовой палитры под нужный цвет
                            final int oldDataPal = bgSprites[contentColor].getPalette();
                            if ( style >= 0 )
                                bgSprites[contentColor].setPalette( style );
							
                            int positX =  curXOff + ( offX + f[2]  -(  defLen >> 1) );
                            int currentHeight =  sprBG.getFrameHeight( flipIdx );
                            int positY = offY + f[3] ;

							
                            GameCanvas.setClip( GameCanvas.graphics,  positX , 
                                                positY - (currentHeight>>1), 
                                                    defLen  , 
                                                        currentHeight, 
                                                            true );
                            
                            positX +=defLen;
                            if( sliderX < -( regionW + defLen + 10  ) )
                            {
                                sliderX = 2;
                            }
                            bgSprites[contentColor].drawText( GameCanvas.graphics, 
                                                                staticText, 
                                                                    positX + sliderX,  
                                                                        positY, 
                                                                            6);
                              
                            sliderX -= 2;
                            GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );      
                            
                            bgSprites[contentColor].setPalette( oldDataPal );
                                                          
                        } 
                        else 
						{
							if( board == 13 || board == 8 )
                              offX += 12;
                            drawText( staticText, offX + f[2] , offY + f[3], 0, 0, 4, contentColor, style, false, null);
                        }
						
						int[] vec = new int[]{offX + f[2] , offY + f[3]};
                      
				    }
				
			break;    
        }    
    }
    
    private static void fillRect( int x, int y, int w, int h, int pal )
    {
        GameCanvas.setDrawColor( pal );
        GameCanvas.fillRect( GameCanvas.graphics, x, y, w, h );
    }
    
    private static void setCellText( int board, int cell, int parId, String text )
    {
		if (animFrames[board][cell][0]  == 101 )
		{
			animFrames[board][cell][12] = (short)parId;
			if ( parId >= -99 && parId <= -75 )
				labels[ parId + 99 ] = text;
		}
    }
	
	private static void setSliderValue( int newValue )
	{
		if (animFrames[10][3][0]  == 101 )
		{
			animFrames[10][3][8] = (short)newValue;
		}
	}
    
	private static void setOptionLabel( int cell, int parId, String text )
	{
		if (animFrames[7][cell][0]  == 103 )
		{
			animFrames[7][cell][9] = (short)parId;
			if ( parId >= -99 && parId <= -75 )
				labels[ parId + 99 ] = text;
		}
	}
	
    private static String getLabel( int id ) {
		if ( id >= -99 && id <= -75 )
			return labels[ id + 99 ];
		return null;
	}
    
    private static void drawText( final String str, int x, int y, int frameW, int frameH, int align, int contentColor, int style, boolean shift, short[] activeField )
    {
        int focus = 0;
    	int baseLine = 0;
    	int major = align % 3;
		int minor = align / 3;
		int decodedAlign = 0;
    	switch( major )
    	{
			case 0:
				decodedAlign = Graphics.TOP;
				baseLine = y;
				break;			
			case 1:
				decodedAlign = Graphics.VCENTER;
				baseLine = y + (frameH >> 1);
				break;
			case 2:
				decodedAlign = Graphics.BOTTOM;
				baseLine = y +  frameH;
				break;
		}
		switch( minor )
		{
			case 0:
				decodedAlign |= Graphics.LEFT;
				focus = x;
				break;
			case 1:
				decodedAlign |= Graphics.HCENTER;
				focus = x + ( frameW >> 1 );
				break;
			case 2:
				decodedAlign |= Graphics.RIGHT;
				focus = x + frameW;
				break;
		}
		
        final int oldDataPal = bgSprites[contentColor].getPalette();
		if ( style >= 0 )
			bgSprites[contentColor].setPalette( style );
        
        if ( str != null)
        {
			if ( shift )
			{
				final short[] sTmp  = bgSprites[contentColor].wrapText( str, frameW, false) ;
             	
				int strWidth = (  bgSprites[contentColor].lineHeight() +  bgSprites[contentColor].lineSpacing()  ) * sTmp[ 0 ];
				// text taller than its field scrolls vertically
				if ( strWidth > activeField[ 6 ] && activeField[ 13 ] != 0 )
				{						
					if ( activeField[ 1 ] != -1 )
					{
						activeField[ 1 ] = -1;
						activeField[ 13 ] = -9999;						
					}
					short auxX = activeField[ 2 ];
					short auxY = activeField[ 3 ];
					short auxW = activeField[ 5 ];
					short auxH = activeField[ 6 ];
					int oX = 0;

					if ( ( decodedAlign & Graphics.VCENTER ) != 0 )
						oX = strWidth / 2;
					else
						oX = strWidth;
					
					activeField[ 13 ] -= 2;
					
					if ( activeField[ 13 ] + oX < auxY  )
						activeField[ 13 ] = (short)( auxY +  activeField[ 6 ] );
					
					if ( activeField[ 13 ] == 0 )
						activeField[ 13 ] -= 2;
					

					GameCanvas.setClip( GameCanvas.graphics, auxX, auxY, auxW, auxH, true );


					bgSprites[ contentColor ].drawText( GameCanvas.graphics, str, sTmp, focus , activeField[ 13 ], 0, -1, decodedAlign, -1);
					GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );
				}
				else
				{
					bgSprites[contentColor].drawText( GameCanvas.graphics, str, sTmp, focus , baseLine, 0, -1, decodedAlign, -1);
				}
			}
			else
			{
				bgSprites[contentColor].cacheText( str, null );
				
				int strWidth = Channel.clipWidth; 
				int aX = 13;
				if ( activeField != null )
				{
					// button frames keep their scroll offset at index 18, others at 13
					if ( activeField[ 0 ] == 103 )
						aX = 18;
				
					if ( strWidth >= frameW && ( aX == 18 || activeField[ 13 ] != 0 ) )
					{
						GameCanvas.setClip( GameCanvas.graphics, x, y, frameW, frameH, true );
						
						bgSprites[contentColor].drawText( GameCanvas.graphics, str,  x + frameW + activeField[ aX ] , baseLine, decodedAlign);
						activeField[ aX ] -= 2;
						if ( activeField[ aX ] < -( frameW/2 + strWidth ) )
							activeField[ aX ] = (short)( strWidth /2 );
						
						if ( activeField[ aX ] == 0 )
							activeField[ aX ] -= 2;
						
						GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );

					}
					else
					{
						bgSprites[contentColor].drawText( GameCanvas.graphics, str,   focus , baseLine, decodedAlign);
					}
				}
				else
				{
					bgSprites[contentColor].drawText( GameCanvas.graphics, str,   focus , baseLine, decodedAlign);
				}
			}
        }
        
        bgSprites[contentColor].setPalette( oldDataPal );
        
    }
    
    static void setCell( int board, int node, int aniInc, int pictureBG )
    {
        animFrames[ board ][ node ][ aniInc ]  =  (short)pictureBG;
    }
    
    static short getCell( int board, int node, int aniInc )
    {
		return animFrames[ board ][ node ][ aniInc ];
    }
	
	private static void shiftRows(  int board, int sel )
	{
	
	 int begin, end, first, height;
	 
	 begin = end = first = -1;
	 height = 0;
	 for( int enable = 0; enable < animFrames[ 7 ].length; enable++ )
	 {
		if ( animFrames[ 7 ][ enable][0] != 103 )
			continue;
		if ( begin == -1 )
			begin = enable;
		end = enable;
		if ( animFrames[ 7 ][ enable ][12] == sel )
		 {
		  first = enable;
			
		  setCellFlag( 7,  first, false );
		 }
		if (  animFrames[ 7 ][ enable ][13] == 1 )
		{
			height++;
		}
		 
	 }		
		
	 // rows below the hidden one move up; with few visible rows all are centered
	 int xDest = 0;
	 xDest = (  animFrames[ 7 ][ end ][3] -  animFrames[ 7 ][ begin ][3] ) / ( end - begin ) ;
	 xDest /=2;
	 for( int enable = end; enable >= begin; enable-- )
	 {
		if ( enable > first )
			animFrames[ 7 ][ enable ][3] = animFrames[ 7 ][ enable - 1 ][3];
		if ( height < 4 )
			animFrames[ 7 ][ enable][3] += xDest;
	 }
	 
	}
    
    private static boolean handleInput( final int board )
    {
		if ( isKeyState( 65536, false ) && board != 0 && board != 9 && board != 10 && board != 11 && board != 12 && board != 16 )
			lastBoard = board;
		boardIndex = board;
        
        if ( isMoving())
        {
            if( cooldown-- == 0 )
			{
            	moveCount = 0;
				offsetY = 0;
			}
            return false;
        }
        
        // sliding the whole menu page sideways
		if ( moveDelta != 0 && gameState == 6 )
        {
			for( int enable = 0; enable < 32 ; enable++ )
			{
			  animFrames[board][enable][2]  -= moveSpeed * moveDelta;
			}
                    
			if ( --moveCounter == 0 )
			{
			   if ( moveDelta == -1 )
                column--;
               else 
                column++;
                            
			  bossId = 0;
			  setCell( 0, 32, 6, 97 );
			  setCell( 0, 33, 8, 1 );
				   
			  if ( column == 1  )
			   bossId = 42;
			  else
			   if ( column == 2   )
			   bossId = 10;  
				   
              moveDelta = 0;
              animFrameIndex[board] = boardCells[column];
				   
              setArrowButtons( true );
				   
			  if ( menuSelect == 3 )
			  {
			   menuSelect = 0;
			   for( int enable = 0; enable < animCodes.length ; enable++ )
			    setRowTiles( 0,  enable );
		       animFrameIndex[0] = boardCells[column];
			  }
			    
               if( column > 0  )
               {
                if( isTileFilled( sumRowSizes(column) - 1 ) == false && ( countStars() < lineOffsets[column] ) )
                {
				 showBossMenu( 0 );
				 setArrowButtons( false );
                }
                else
                if( isTileFilled( sumRowSizes(column) - 1 ) == false )
                 {
				  showBossMenu( 1 );
                  setArrowButtons( false );
				} 
				else
                 if( countStars() < lineOffsets[column] )
                {
				 showBossMenu( 2 );
                 setArrowButtons( false );
                }
               }      
			   					
                curX = animFrameIndex[board];
               
                boardState = buildSpawnTable( boardIndex );
                alert = true;
				
            }  
			   
			return false;
        }
		
		active = true;
        // iterate thru each node, processing the selected one
		int lastChoice = animFrameIndex[board];
		
        for( int enable = 0; enable < animFrames[ board ].length ; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
    
            if ( animFrameIndex[board] != animFrames[ board ][ enable ][ 12 ] )
                continue;
            
			final int selectedCell =  enable;
            	
           //find the currently selected LRDU neighbors from this cursor
            if ( GameCanvas.isHoldActive() )
            {
			    if (  isKeyState( 1028, false ) && animFrames[board][selectedCell][16] != -1 )
			    {
				 int cell = findRowOfRef( board, selectedCell, 16 );
                 // skip hidden cells
                 while (  animFrames[board][cell][13] == 0 )
                 {
                   int old = cell;
                   cell = findRowOfRef( board, cell, 16 );
                   if ( old == cell )
                    break;
                 }
				
				 if ( animFrameIndex[board] != animFrames[board][cell][12] )
				  animFrameIndex[board] = animFrames[board][cell][12];
				 else 
				  animFrameIndex[board] = animFrames[board][selectedCell][16];
			   }
			   else
                if( isKeyState( 2304, false ) && animFrames[board][selectedCell][17] != -1 )
				{
					int cell = findRowOfRef( board, selectedCell, 17 );
                    while (  animFrames[board][cell][13] == 0 )
                    {
                      int old = cell;
                      cell = findRowOfRef( board, cell, 17 );
                      if ( old == cell )
                       break;
                    }
                    
					if ( animFrameIndex[board] != animFrames[board][cell][12] )
					 animFrameIndex[board] = animFrames[board][cell][12];
					else 
					 animFrameIndex[board] = animFrames[board][selectedCell][17];
                }
                else
                    if(  isKeyState( 4112, false ) &&  animFrames[board][selectedCell][14] != -1 )
                    animFrameIndex[board] = animFrames[board][selectedCell][14];
                else if( isKeyState( 8256, false ) && animFrames[board][selectedCell][15] != -1 )
                        animFrameIndex[board] = animFrames[board][selectedCell][15];
                     
            }
		
		// 99 and -99 lead to the next and the previous page
		if ( animFrameIndex[board] == 99)
		{
		 animFrameIndex[board] = lastChoice;
		 if ( canAdvance( column ) )
		 {
		  moveDelta = 1;
		  boardCells[ column + 1  ]  = lastChoice + 1;
		  moveCounter = GameCanvas.screenWidth / moveSpeed;
		 }
		}
		else 
		if ( animFrameIndex[board] == -99)
		{
		 moveDelta = -1;
		 animFrameIndex[board]= lastChoice;
		 boardCells[ column - 1   ]  = lastChoice - 1;
		 moveCounter = GameCanvas.screenWidth / moveSpeed;
		}
            
            // locked buttons cannot be selected
            for( int iLast = 0; iLast < animFrames[ board ].length; iLast++ )
            {
                if( animFrames[ board ][ iLast ][ 0 ] == 103
                    && animFrames[ board ][ iLast ][  12 ] == animFrameIndex[ board ]
                    && ( animFrames[ board ][ iLast ][ 6 ] == 6 || animFrames[ board ][ iLast ][ 6 ] == 5 ) )
				{
				  animFrameIndex[ board ] =  lastChoice;
				  break;
				}
            }
				
			if ( animFrameIndex[ board ] == lastChoice && !pendingAdvance || gameState != 6 )
			 break;
				 
			if ( pendingAdvance )
			{
			 lastChoice = animFrameIndex[board];
			 animFrameIndex[board]++;
			 pendingAdvance = false;
			 curX = animFrameIndex[board]; 
			}
				
			final int toCell = 1 + animFrameIndex[ board ] + column;
			final int fromCell = lastChoice + 1 + column;
			final int w = animFrames[ board ][ toCell ][ 2 ] - 
			animFrames[ board ][ fromCell ][ 2 ];
			int h = animFrames[ board ][ toCell ][ 3 ] - 
			animFrames[ board ][ fromCell ][ 3 ];
				
			cooldown = 5;
			if ( bossId == 42 )
			 cooldown = 3;
				 
			moveCount = w / cooldown + 1;
			offsetY = h / cooldown + 1;
				
			if ( w > 0 )
			{
			 atEnd = false;
			 break;
			}
			atEnd = true;
            break;
        }
        
		if ( ( lastChoice != animFrameIndex[ board ] || moveDelta != 0 ) && soundMode != 0 )
    		playSound( 29 );
        
        return true;
    }
    
    private static int getSelectedValue( int board )
    {
        for( int enable = 0; enable < animFrames[ board ].length ; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
            
            if( animFrameIndex[ board ] != animFrames[ board ][ enable ][ 12 ] )
                continue;
            
            if( animFrames[ board ][ enable ][ 13 ] != 1 )
                continue;
                
            return animFrames[ board ][ enable ][ 9 ];
        }
        return -1;
    }

    private static boolean isSelected( int board, int parId )
    {
        if ( dialogOpen )
		{
            if ( board == activeLayer && animFrameIndex[ board ] == parId )
                return true;
        }
        else
        if( animFrameIndex[ board ] == parId )
			return true;
                
        return false;
    }
    
    static void setCellFlag( int board, int parId, boolean flag )
    {
        int aindex = 0;
        if (animFrames[ board ][ parId ][ 0 ] == 100)
			aindex = 11;
		else 
        if (animFrames[ board ][ parId ][ 0 ] == 101)
			aindex = 14;
        else 
        if (animFrames[ board ][ parId ][ 0 ] == 102)
			aindex  = 8;
        else
         if (animFrames[ board ][ parId ][ 0 ] == 103)
			 aindex = 13;
         else 
         if (animFrames[ board ][ parId ][ 0 ] == 104)
			 aindex = 8;
		
        animFrames[ board ][ parId ][aindex]= (short)( flag ? 1 : 0 );
    }
    static int getSelectedFlag( int board )
    {
        int aindex = 0;
        if (animFrames[ 10 ][ 28 ][ 0 ] == 100)
			aindex = 11;
		else 
        if (animFrames[ 10 ][ 28 ][ 0 ] == 101)
			aindex = 14;
        else 
        if (animFrames[ 10 ][ 28 ][ 0 ] == 102)
			aindex = 8;
        else
		 if (animFrames[ 10 ][ 28 ][ 0 ] == 103)
		  aindex = 13;
         else 
         if (animFrames[ 10 ][ 28 ][ 0 ] == 104)
			 aindex = 8;
		
		return animFrames[10][28][aindex ]; 
    }
    
    private static int findRowOfRef( int board, int idx, int dir )
    {
        final short fRef = animFrames[ board ][ idx ][ dir ];
        for( int enable = 0; enable < animFrames[ board ].length; enable++ )
        {
            if( animFrames[ board ][ enable ][ 0 ] != 103 )
                continue;
    
            final short sRef = animFrames[ board ][ enable ][ 12 ];
            if( fRef == sRef )
                return enable;
        }
        return idx;
    }
    
    
    public static int[] getBounds( int l, int r )
    {
        final short[] f = animFrames[ l ][ r ];
        final short id = f[ 5 ];
        int[] bound = new int[ 4 ];
        switch( f[ 0 ] )
        {
            case 102:
            case 103:    
                
                if( f[ 6 ] != -1 && f[ 6 ] != 255 )
                {
                    final Channel sprite = getSprite( id );
                    sprite.layoutFrame( bound, f[ 6 ], 0, f[ 2 ], f[ 3 ], 0 );
                }
                bound[ 2 ] -= bound[ 0 ];
                bound[ 3 ] -= bound[ 1 ];
                break;
        }   
        return bound;
    }
    public static int offsetX;
    public static int[][] gridData;
    public static int[][] tileData;
    public static boolean firstToggle;
    public static boolean secondToggle;
    static boolean worldActive;
    static int stageStep;
    static boolean stageFlag;
    public static int stageValue;
    public static int stageCounter;
    static boolean extraFlag;
    public static boolean eventFlag;
    public static boolean bonusFlag;
    public static boolean verticalFollow;
    private static int lastTargetY;

    private static int[][] buildSpawnTable(int layer) {
        int collectibleSlots = 0;
        for (int j = 0; j < animFrames[layer].length; j++)
            if (animFrames[layer][j][0] == 103) {
                int filter = (animFrames[layer][j][6] == 5 || animFrames[layer][j][6] == 6) ? 1 : 0;
                int exclude = (layer == 0 && filter != 0) ? 1 : 0;
                if (animFrames[layer][j][13] != 0 && exclude == 0) collectibleSlots++;
            }
        collectibleCount = collectibleSlots;
        int[][] spawns = new int[collectibleSlots][5];
        int k = 0;
        for (int j = 0; j < animFrames[layer].length; j++)
            if (animFrames[layer][j][0] == 103) {
                int filter = (animFrames[layer][j][6] == 5 || animFrames[layer][j][6] == 6) ? 1 : 0;
                int exclude = (layer == 0 && filter != 0) ? 1 : 0;
                if (animFrames[layer][j][13] != 0 && exclude == 0) {
                    int[] bounds = getBounds(layer, j);
                    spawns[k][0] = bounds[0];
                    spawns[k][1] = bounds[1];
                    spawns[k][2] = bounds[2];
                    spawns[k][3] = bounds[3];
                    spawns[k][4] = animFrames[layer][j][12];
                    k++;
                }
            }
        return spawns;
    }

    private static boolean isKeyHeld(int keyFlag) {
        if (inputHandler.isButtonActive(keyFlag)
                && (inputHandler.inputMode == 2 || inputHandler.inputMode == 0))
            return true;
        return false;
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        inputHandler.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        inputHandler.onRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        inputHandler.onMove(x, y);
    }

    GameScreen(Object key, Object canvas) {
        super(key, canvas);
        inputHandler = MenuController.getInstance(this);
        GameCanvas.bindKey(false, 50, 8);
        GameCanvas.bindKey(false, 52, 10);
        GameCanvas.bindKey(false, 54, 12);
        GameCanvas.bindKey(false, 56, 14);
        GameCanvas.bindKey(false, 53, 11);
        Display.getDisplay(GloftSONJ.instance);
        bonusCount = -1;
        pendingState = -1;
        soundOn = false;
        needsReset = true;
        blinkTick = 0;
        bonusTimer = 0;
        gameState = 1;
        GameCanvas.setup();
        deviceModel = System.getProperty("microedition.platform");
    }

    final void update() {
        if (inputHandler != null) inputHandler.update();

        // keys that went down since the previous frame
        frameSkip = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        if (gameState == 10 && Player2.cooldown > 0) Player2.cooldown--;

        if (pendingTarget != -1 && blinkTick - showTick == 10) {
            if (gameState != 9 && gameState != 10)
                try {
                    if (pendingTarget >= 0) {
                        playIfFlagged(pendingTarget);
                        pendingTarget = -1;
                    }
                } catch (Exception e) {
                }
            showTick = 0;
        }

        // apply a requested state change
        if (soundOn) {
            runState(3);
            soundOn = false;
            needsReset = true;
            bonusCount = gameState;
            gameState = pendingState;
            pendingState = -1;
        }
        if (needsReset) {
            needsReset = false;
            blinkTick = 0;
            bonusTimer = 0;
            pendingTarget = -1;
            runState(0);
        }

        if (dialogOpen) {
            if (animDir == 1) {
                if (isKeyState(49184, false)) {
                    playSound(29);
                    animStep = 1;
                    dialogOpen = false;
                    animating2 = true;
                } else if (isKeyState(65536, false)) {
                    playSound(28);
                    animStep = 0;
                    dialogOpen = false;
                    animating2 = true;
                }
            } else if (isKeyState(49184, false)) {
                dialogOpen = false;
                animating2 = true;
            }
            handleInput(5);

            int no = 10;
            if (eventCode == 21) no = 122;
            int ok = 9;
            if (isKeyHeld(12)) {
                if (eventCode == 21) no = 123;
                else no = 106;
            }
            if (isKeyHeld(13)) ok = 108;
            setCell(5, 4, 6, no);
            setCell(5, 5, 6, ok);

            runState(2);
            if (dialogOpen)
                drawAnimFrames(activeLayer);
            else {
                prevKeys = 0;
                frameSkip = 0;
                heldKeys = 0;
                runState(1);
            }
        } else {
            runState(1);
            runState(2);
        }

        blinkTick++;
        bonusTimer += GameCanvas.frameTime;
        heldKeys &= ~lastInput;
        lastInput = 0;
        // keep the backlight on for Nokia devices
        if (gameState == 10 && deviceModel.toUpperCase().indexOf("NOKIA") > -1) {
            if (GameCanvas.hasInput()) inputState = GameCanvas.currentTime;
            if (GameCanvas.currentTime - inputState > lightInterval) {
                DeviceControl.setLights(0, 100);
                inputState = 0;
            }
        }
    }

    private static void clearWorld() {
        Sprite.processEvents();
        Player2.processEvents();
        releaseMenu();
        offsetX = 0;
        offsetY = 0;
        worldActive = false;
    }

    private static void loadBonusSprite() {
        if (activeFont == null) activeFont = loadSprite(36, 1, true, true);
    }

    private static boolean loadSprites() {
        if (sprites[37] == null) {
            sprites[37] = loadSprite(37, 1, false, false);

            return false;
        }
        if (sprites[38] == null) {
            sprites[38] = loadSprite(38, 1, false, false);

            return false;
        }
        if (sprites[39] == null) {
            sprites[39] = loadSprite(39, 1, false, false);

            return false;
        }
        if (sprites[40] == null)
            sprites[40] = loadSprite(40, 1, false, false);
        if (sprites[33] == null)
            sprites[33] = loadSprite(33, 1, false, false);
        return true;
    }

    private static void freeSprites() {
        if (sprites[37] != null) sprites[37].free();
        sprites[37] = null;
        if (sprites[38] != null) sprites[38].free();
        sprites[38] = null;
        if (sprites[39] != null) sprites[39].free();
        sprites[39] = null;
        if (sprites[40] != null) sprites[40].free();
        sprites[40] = null;
        if (sprites[33] != null) sprites[33].free();
        sprites[33] = null;

        if (!hasFlagA(currentLevel2)) {
            if (sprites[10] != null) sprites[10].free();
            sprites[10] = null;
        }
        if (!hasFlagB(currentLevel2)) {
            if (sprites[42] != null) sprites[42].free();
            sprites[42] = null;
        }
        if (hasFlagB(currentLevel2) || hasFlagA(currentLevel2)) {
            if (sprites[0] != null) sprites[0].free();
            sprites[0] = null;
        }
    }

    private static void processLoadStage() {
        switch (collectedCount) {
            case 0:
                GameCanvas.loadScript("/1");
                loadBonusSprite();
                break;

            case 1:
                for (int slot = 0; slot < 34; slot++)
                    if (slot != 9 && slot != 33 && slot != 22 && slot != 0 && slot != 10 && slot != 42 && slot != 7 && slot != 14 && sprites[slot] != null) {
                        sprites[slot].free();
                        sprites[slot] = null;
                    }
                break;

            case 2:
                clearWorld();
                break;

            case 3: {
                levelIndex = 0;
                GameMap.resetState();
                GameMap[] layerList = layers;
                for (int slot = 0; slot < layerList.length; slot++)
                    layerList[slot] = null;
                headerData = null;
                footerData = null;
                SoundManager.createLayer(0);
                SoundManager.createLayer(1);
                SoundManager.createLayer(2);
                particles = null;
                break;
            }

            case 4:
                levelBytes = null;
                resetTimer();
                break;

            case 5:
            case 6:
            case 7:
            case 8: {
                loadSprites();
                break;
            }

            case 9:
            case 10:
            case 11: {
                ensureBaseSprites();
                if (collectedCount == 11) GameCanvas.finishLoad();
                break;
            }
        }
    }

    static boolean hasType2(int index) {
        if ((cellFlags[index] & 255) == 2) return true;
        return false;
    }

    static boolean hasType1(int index) {
        if ((cellFlags[index] & 255) == 1) return true;
        return false;
    }

    static boolean hasType0(int index) {
        if ((cellFlags[index] & 255) == 0) return true;
        return false;
    }

    static boolean hasType3(int index) {
        if ((cellFlags[index] & 255) == 3) return true;
        return false;
    }

    static boolean hasFlagA(int index) {
        if ((cellFlags[index] & 262144) != 0) return true;
        return false;
    }

    static boolean hasFlagB(int index) {
        if ((cellFlags[index] & 2097152) != 0) return true;
        return false;
    }

    static boolean hasFlagC(int index) {
        if ((cellFlags[index] & 524288) != 0) return true;
        return false;
    }

    static boolean hasFlagD(int index) {
        if ((cellFlags[index] & 1048576) != 0) return true;
        return false;
    }

    static boolean hasFlagE(int index) {
        if ((cellFlags[index] & 131072) != 0) return true;
        return false;
    }

    static int getLayerValue(int layer, int index) {
        return GameMap.tileAt(layer, index);
    }

    private static int clamp(int value, int low, int high) {
        return Math.min(Math.max(value, low), high);
    }

    // Follows the player horizontally and, when enabled, vertically.
    private static void updateCamera() {
        if (cameraState == 0 && cameraMode == 1
                && (pieceX += (Sprite.player.speedX >> 8) + 5) < (Sprite.player.posX >> 8) - (timer >> 1) + 90)
            return;
        int targetX = (Sprite.player.posX >> 8) - (timer >> 1);
        int targetY = (Sprite.player.posY >> 8) - (blockHeight >> 1);
        if (Sprite.player.hasFlag(32768)) {
            pieceX = targetX + 90;
            pieceY = targetY - 37;
            return;
        }
        if (Sprite.player.sequenceIndex > 31 && !Player2.canBoost) Player2.canBoost = true;

        if ((Sprite.player.subState & 256) == 0 && !camLocked)
            targetY -= 75;
        else
            targetY -= 37;
        int baseY = targetY + cameraOffsetY;

        if (airborne && idleCounter == 2 && !cameraSnap) cameraSnap = true;

        if (cameraLag > 0 && cameraSnap) {
            targetX -= cameraLag;
            if (!alive && airborne) {
                cameraLag -= 6;
                if (blink) cameraLag -= 6;
            } else {
                cameraLag -= 3;
            }
        }
        if (!cameraLocked) targetX += 90;

        int clampedX = clamp(targetX - bonus, lockDelay, pieceRotation);
        int smoothStep = 0;

        if (verticalFollow) {
            int smoothPct = 100;
            if (isViewInside(0))
                smoothPct = 30;
            else if (isViewInside(1) && !isViewInside(0))
                smoothPct = 50;
            else if (isViewInside(2) && !isViewInside(1) && !isViewInside(0)) smoothPct = 70;
            if ((Player2.phaseOne == true || Player2.phaseTwo == true) && !camLocked) {
                smoothStep = (baseY - lastTargetY) * smoothPct / 100;
                pieceY += smoothStep;
            } else {
                smoothStep = (baseY - pieceY) * smoothPct / 100;
                pieceY += smoothStep;
            }
            lastTargetY = baseY;
        }

        if (cameraSnap) {
            lastScrollStep = smoothStep;
            focus -= (clampedX - pieceX) << 8;
            int currentboundsX = energy << 12;
            if (focus <= -currentboundsX) focus = focus % currentboundsX;
            pieceX = clampedX;
            idleCounter = 0;
        } else {
            idleCounter++;
            pieceX += 6;
        }

        int dist;
        if ((dist = clampedX - pieceX) > 0 && !cameraSnap) cameraLag = dist;
        if (cameraLag < 0) cameraLag = 0;
    }

    private static boolean isViewInside(int level) {
        int x1 = bounds[0];
        int y1 = bounds[1];
        int x2 = bounds[2];
        int y2 = bounds[3];
        if (level == 0) {
            x1 += 2560;
            y1 += 21760;
            x2 -= 21760;
            y2 -= 12800;
        } else if (level == 1) {
            x1 += 2048;
            y1 += 15360;
            x2 -= 15360;
            y2 -= 10240;
        } else if (level == 2) {
            x1 += 1536;
            y1 += 10240;
            x2 -= 10240;
            y2 -= 7680;
        }
        int camX = Sprite.player.posX;
        int camY = Sprite.player.posY;
        if (Sprite.inRange(camX, x1, x2) && Sprite.inRange(camY, y1, y2))
            return true;
        else
            return false;
    }

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        heldKeys |= keyToFlag(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        int flag = keyToFlag(keyCode);
        if ((prevKeys & flag) != 0)
            heldKeys &= ~flag;
        else
            lastInput |= flag;
    }

    // Maps a key code to its bit in the key masks; the 5270 has its own layout.
    private static int keyToFlag(int keyCode) {
        if (keyCode < 0) keyCode = -keyCode;
        if (deviceModel.toUpperCase().indexOf("5270") > -1) {
            switch (keyCode) {
                case -7:
                case 7:
                    return 65536;

                case -6:
                case 6:
                    return 32768;

                case -5:
                case 5:
                    return 16384;

                case -4:
                case 4:
                    return 8192;

                case -3:
                case 3:
                    return 4096;

                case -2:
                case 2:
                    return 2048;

                case -1:
                case 1:
                    return 1024;

                case 0:
                    return 1;

                case 98:
                    return 524288;

                case 99:
                    return 256;

                case 100:
                    return 16;

                case 101:
                    return 2;

                case 102:
                    return 32;

                case 103:
                    return 64;

                case 114:
                    return 4;

                case 116:
                    return 8;

                case 118:
                    return 512;

                case 120:
                    return 128;

                case 122:
                    return 262144;

                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case -7:
                case 7:
                    return 65536;

                case -6:
                case 6:
                    return 32768;

                case -5:
                case 5:
                    return 16384;

                case -4:
                case 4:
                    return 8192;

                case -3:
                case 3:
                    return 4096;

                case -2:
                case 2:
                    return 2048;

                case -1:
                case 1:
                    return 1024;

                case 35:
                    return 524288;

                case 42:
                    return 262144;

                case 48:
                    return 1;

                case 49:
                    return 2;

                case 50:
                    return 4;

                case 51:
                    return 8;

                case 52:
                    return 16;

                case 53:
                    return 32;

                case 54:
                    return 64;

                case 55:
                    return 128;

                case 56:
                    return 256;

                case 57:
                    return 512;

                default:
                    break;
            }
        }
        return 0;
    }

    public static boolean isKeyState(int mask, boolean previous) {
        if (previous) {
            if ((mask & prevKeys) != 0)
                return true;
            else
                return false;
        } else {
            if ((mask & frameSkip) != 0)
                return true;
            else
                return false;
        }
    }

    private static void resetInputState() {
        prevKeys = 0;
        frameSkip = 0;
        heldKeys = 0;
    }

    public static void resetKeys() {
        resetInputState();
    }

    private static void resetTimer() {
        Sprite.spawnBlocked = false;
        if (!currentFlagC)
            elapsedTime = 0L;
        else
            elapsedTime = levelData[currentLevel2][0];
    }

    static void releaseMenu() {
        if (currentLayer != null) {
            currentLayer.state = 0;
            currentLayer.restoreCamera();
            currentLayer = null;
        }
    }

    private static void resetLevel() {
        if (hasFlagD(currentLevel2))
            for (int j = 0; j < visited.length; j++) {
                if (visited[j] != null) visited[j] = null;
            }
        Sprite.resetSpawnCount();
        resetAnimState();
        activeGroup = 0;
        columnOffsets = null;
        activeChannel = 0;
        clearProgress = 0;
        resetTimer();
        activeChannel = 0;
        Player2.powerLevel = 0;
        Sprite.player.params[1] = 0;
        Player2.pendingLand = false;
        cameraLocked = false;
        Sprite.bonusState = 0;
        Sprite.spinsLeft = Sprite.spinLimit;
        clearWorld();
        GameMap.startLevel();
        releaseMenu();
        dragging = true;
        GameMap.tickScripts();
        Player2.resetGrabFrames();
        updateCamera();
        focus = 0;
        stopChannel(0);
        clearSlots();
        Sprite.endingFlag = false;
        animating = false;
        paused2 = false;
        Sprite.exitFlag = false;
        cameraReady = true;
        stageStep = 0;
        cameraSnap = true;
        cameraLag = 0;
        idleCounter = 0;
        Sprite.player.resetFrameFlags();
        Player2.isCharging = false;
        Sprite.player.clearFlag(32768);
        Player2.slideDistance = 0;
    }

    static void updateStage() {
        Sprite.player.resetFrameFlags();
        cameraState = -1;

        if (Sprite.player.state != 20 && Sprite.player.params[22] >= 3) {
            Sprite.player.params[22] = 0;
            showGrid = true;
            shuffleOrder = new int[4];
            // draw three distinct values from 1 to 8
            int i = 1;
            while (i < 4) {
                boolean unique = true;
                shuffleOrder[i] = Math.abs(GameCanvas.random.nextInt()) % 8 + 1;
                for (int j = 1; j < i; j++) {
                    if (shuffleOrder[i] != shuffleOrder[j]) continue;
                    unique = false;
                    break;
                }
                if (unique) i++;
            }
            cameraState = 0;
            if (hasFlagC(currentLevel2))
                cameraMode = 2;
            else
                cameraMode = 1;
            Player2.powerLevel = 2;
            Sprite.player.resetFrameFlags();
            if (hasFlagC(currentLevel2) && (Sprite.player.state == 16 || Sprite.player.isWalkingState())) {
                Sprite.player.setSequence(56, 14);
                retryPending = false;
            } else {
                Sprite.player.setSequence(0, 14);
            }
            return;
        }

        if (currentFlagC && !hasFlagE(currentLevel2)) {
            if (Sprite.player.state == 16 && activeChannel != -1 && !Sprite.player.hasFlag(32768)) return;
            activeChannel = -1;
            if ((Sprite.player.posX >> 8) - pieceX < GameCanvas.screenWidth / 2 && !Sprite.player.hasFlag(16384)
             && !Sprite.player.hasFlag(32768)) return;

            if (Sprite.player.hasFlag(65536)) Sprite.player.clearFlag(65536);
            cameraLocked = true;
            Sprite.player.setSequence(118, 128);
            Sprite.player.setSpeedY(5875);

            if ((Sprite.player.sequenceIndex != 118 || !Sprite.player.isAtEnd()) && !Sprite.player.hasFlag(16384)
             && Sprite.player.state != 16 && !Sprite.player.hasFlag(32768)) return;

            stopChannel(0);
            queueSound(15);
            activeChannel = 0;
        } else {
            if (currentLevel2 == 27) {
                activeChannel = -1;
                if ((Sprite.player.posX >> 8) - pieceX < GameCanvas.screenWidth / 3) return;
                if (Sprite.player.hasFlag(65536)) Sprite.player.clearFlag(65536);
                Sprite.player.setSequence(118, 128);
                Sprite.player.setSpeedY(5875);
                if (Sprite.player.sequenceIndex != 118 || !Sprite.player.isAtEnd()) return;
            }
            stopChannel(0);
            queueSound(15);
        }
    }

    private static void resetAnimState() {
        cameraMode = 0;
        clearProgress = 0;
        cameraState = -1;
    }

    public static void setCameraFreeze() {
        cameraMode = 4;
        clearProgress = 0;
        showGrid = false;
    }

    public final void hideNotify() {
        if (gameState == 16) Hud.setPaused(true);
        try {
            stopAllChannels();
        } catch (Exception e) {
            pendingTarget = -1;
        }
        stopChannel(0);
        if (gameState == 10 && !dialogOpen) queueSound(9);
        GameCanvas.onHide();
    }

    public final void showNotify() {
        if (gameState == 16) Hud.setPaused(false);
        if (inputHandler != null) {
            inputHandler.reset();
            inputHandler.resetCommands();
            inputHandler.clearButtons();
            MenuController.flush();
            inputHandler.resetButtons();
            inputHandler.requestRedraw();
            GameCanvas.refresh();
        }
        resumeCanvas();
        showTick = blinkTick;
        animStep = 0;
        active = true;
        resetInputState();
    }

    public static void setViewLimit(int limit) {
        pieceRotation = limit;
    }
}
