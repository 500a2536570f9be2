public final class GameScreen extends GameCanvas implements Constants {


	public static int bonusCount;
	
	public static int gameState;
	private static int pendingState;

	private static boolean soundOn;
	private static boolean needsReset;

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
	static Game currentLayer;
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

	public static Level[] layers;

	public static String deviceModel = "";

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
	private static int phase;
	private static int collectedCount;
	private static int maxProgress;
	private static int loopCount;
	private static int clearCount;

	public static boolean exitRequested;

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

	private static int focusIndex;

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

	public static Sprite[] sprites;

	public static Sprite[] particles;

	private static Sprite[] bgSprites;

	private static Sprite logoSprite;

	private static Sprite sprite1;

	private static Sprite activeFont;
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

	public static Level currentLevel;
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
		pointHistory = new int[2];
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
		moveSpeed = GameConfig.defaultSpeed;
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

		int c = GameCanvas.cellForEvent(eventCode);


		setCell(activeLayer, 3, -83, c + 0);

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
}
