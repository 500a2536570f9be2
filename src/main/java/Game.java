/**
 * Holds the game's static state together with per-stage tables of 28 rows that the stage field
 * indexes. findMetGoal reads the current stage's (code, value) requirement pairs in
 * stageGoals and its limits in stageTimes. It checks them against counters on Entity.player,
 * filters slots through isEligible and records each success in goalsMet, so a reported slot is
 * skipped while its entry stays 1. resetSlots must run before that scan, because it allocates
 * goalsMet. openDialog clears the dialog fields and fills page dialogPage through Display2
 * helpers, and formatPattern puts one argument into a text pattern.
 */
public final class Game extends Display2 implements Config {
    /**
     * One row per stage, each starting with 0. The rows at indices 6, 13, 20 and 27 repeat a
     * single value seven times, and those are also the only stages whose stageGoals row opens with
     * code 28.
     */
    static final int[][] stageSegments = {
            { 0, 25,  1, 12, 69 },
            { 0, 51, 55, 20, 13,  34, 69 },
            { 0, 102, 104, 46, 102, 104, 46, 102, 104, 46, 69 },
            { 0, 13, 49, 26, 27, 16, 17, 100, 30, 108, 69 },
            { 0, 24, 11, 31, 15, 26, 27, 16, 29, 115, 19, 105, 69 },
            { 0, 42, 22, 20, 101, 15, 27, 17, 109, 108, 105 },
            { 0, 43, 43, 43, 43, 43, 43, 43 },
            { 0, 67, 75, 27, 72, 73, 79, 116, 81, 80, 74, 69 },
            { 0, 60, 20, 112, 34, 71, 27, 76, 78, 81, 69 },
            { 0, 72, 76, 109, 52, 78,  8, 100, 77, 74, 69 },
            { 0, 91, 85, 84, 91, 85, 84, 91, 85, 84, 69 },
            { 0, 70, 27, 28, 52, 36, 80, 78, 77, 116, 81, 113, 69 },
            { 0,  9, 60, 20, 67, 75, 27, 73, 100, 78, 76, 82 },
            { 0, 43, 43, 43, 43, 43, 43, 43 },
            { 0, 90, 54, 27, 87, 94, 92, 89, 69 },
            { 0, 95, 89, 93, 95, 89, 93, 95, 89, 93, 69 },
            { 0,106, 92, 88, 53, 93, 115, 94, 89, 38, 69 },
            { 0, 62, 68, 20, 58, 86, 27, 87, 94, 92, 88, 89, 69 },
            { 0, 28, 95, 97, 98, 88, 53, 100, 89, 96, 69 },
            { 0, 56, 64, 20, 54, 86, 27, 87, 98, 89, 94, 53 },
            { 0, 43, 43, 43, 43, 43, 43, 43 },
            { 0, 60, 20,112, 34, 71, 27, 76, 78, 81, 69 },
            { 0,101, 15, 26, 27, 16, 29, 19,109, 65, 35, 69 },
            { 0, 57, 93, 88, 57, 93, 88, 57, 93, 88, 69 },
            { 0, 68, 20, 58, 27, 94, 92, 89,115, 98, 93, 96, 69 },
            { 0, 28, 82,116,108,113,111, 37, 83, 38, 30, 69 },
            { 0, 55, 20, 70, 27, 79, 52, 81,109, 8, 83, 37 },
            { 0, 43, 43, 43, 43, 43, 43, 43 }
    };

    /**
     * Per-stage lists of segment indices in stage order, read by Sound.selectIndices. A row
     * holding only -1 carries no entries, and secondList, thirdList and overrideIndices follow the
     * same convention.
     */
    public static int[][] firstList = {
        {  0,  1,  2,  3,  4 },
        {  0,  2,  3 },
        { -1 },
        { -1 },
        {  0,  1,  2,  3 },
        {  0,  1,  2,  3 },
        { -1 },
        { -1 },
        {  0,  1,  2 },
        { -1 },
        { -1 },
        { -1 },
        {  0,  1,  2,  3 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        {  0,  1,  2,  3 },
        { -1 },
        {  0,  1,  2,  3 },
        { -1 },
        {  0,  1,  2 },
        { -1 },
        { -1 },
        {  0,  1,  2 },
        { -1 },
        {  0,  1,  2 },
        { -1 }
    };
    public static int[][] secondList = {
        { -1 },
        {  4,  5,  6 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  0,  1,  2,  3,  4 },
        {  4,  5,  6 },
        {  4,  5,  6 },
        {  0,  1,  2,  3,  4,  5,  6,  7 },
        {  0,  1,  2,  3 },
        {  3,  4,  5,  6 },
        { -1 },
        { -1 },
        {  0,  1,  2 },
        {  4,  5,  6 },
        {  0,  1,  2,  3,  4,  5,  6,  7 },
        {  0,  1,  2,  3 },
        { -1 },
        { -1 },
        {  4,  5,  6 },
        { -1 },
        {  4,  5,  6 },
        {  0,  1,  2,  3,  4,  5,  6,  7 },
        {  3,  4,  5,  6 },
        {  0,  1,  2,  3,  4 },
        { -1 },
        {  3,  4 },
        { -1 },
        {  3,  4 },
        {  0,  1,  2,  3,  4,  5,  6,  7 }
    };
    public static int[][] thirdList = {
        { -1 },
        { -1 },
        { -1 },
        {  5,  6,  7,  8,  9, 10 },
        {  7,  8,  9, 10, 11, 12 },
        {  7,  8,  9, 10 },
        { -1 },
        {  4,  5,  6,  7,  8,  9, 10, 11 },
        {  7,  8,  9, 10 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  3,  4,  5,  6,  7,  8,  9, 10, 11, 12 },
        {  7,  8,  9, 10, 11 },
        { -1 },
        {  4,  5,  6,  7,  8 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  7,  8,  9, 10, 11, 12 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  7,  8,  9, 10, 11 },
        { -1 },
        {  7,  8,  9, 10 },
        {  5,  6,  7,  8,  9, 10, 11 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
        {  5,  6,  7,  8,  9, 10, 11, 12 },
        {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11 },
        {  5,  6,  7,  8,  9, 10, 11 },
        { -1 }
    };
    /**
     * Only stages 5, 12, 19 and 26 have entries here, which are the same stages whose stageTimes
     * row starts with 150000.
     */
    public static int[][] overrideIndices = {
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        {  7,  8,  9, 10 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        {  7,  8,  9, 10, 11 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        {  7,  8,  9, 10, 11 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        {  5,  6,  7,  8,  9, 10, 11 },
        { -1 }
    };

    // ---- unlock / requirement data ----
    private static int[][] stageGoals = {
        { 22, 140, 22, 190, 22, 230 },
        { 22, 130, 22, 170, 23,  10 },
        { 22, 130, 23,  20, 22, 260 },
        { 23,  20, 22, 510, 22, 510, 31,  3 },
        { 22, 480, 23,  20, 26,   0 },
        { 22, 590, 24, 960, 23,  15 },
        { 28,   0, 22,  40, 22,  60 },
        { 22, 460, 22, 770, 23,  20 },
        { 22, 510, 23,  20, 26,   0, 31,  1, 31,  2 },
        { 22, 460, 22, 730, 22, 910 },
        { 22, 200, 22, 310, 22, 420 },
        { 22, 380, 22, 470, 23,  15 },
        { 23,  25, 22,1090, 24,1220, 31,  1, 31,  2, 31,  3 },
        { 28,   0, 22,  50, 26,   0 },
        { 23,  15, 23,  25, 22, 340 },
        { 23,  30, 22, 190, 22, 380, 30,  1, 30,  2, 30,  3 },
        { 22, 400, 23,  35, 26,   0 },
        { 23,  30, 23,  45, 22, 690 },
        { 22, 560, 23,  50, 23,  60 },
        { 22, 670, 23,  50, 24,1580, 30,  3 },
        { 28,   0, 22,  60, 26,   0 },
        { 22, 440, 22, 650, 26,   0, 31,  2 },
        { 22, 480, 22, 740, 23,  20, 29,  1, 29,  2, 29,  3 },
        { 22, 220, 23,  65, 22, 320, 30,  3 },
        { 23,  40, 23,  50, 22, 880, 30,  3 },
        { 23,  50, 23,  60, 22,1020, 29,  3 },
        { 22,1060, 22,1300, 24,1830 },
        { 28,   0, 22,  70, 26,   0 }
    };
    /**
     * findMetGoal reads only columns 2 to 4, one for each of slots 0 to 2, and only when
     * isTimedStage(stage) holds. The slot then needs stageClock at or below the value, and -1
     * removes the limit. For stage 6, slot 0 is capped at 300000 while slots 1 and 2 are uncapped.
     */
    private static int[][] stageTimes = {
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        { 150000,    300, 150000, 150000, 150000 },
        { 300000,      0, 300000,     -1,     -1 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        { 150000,    300, 150000, 150000, 150000 },
        { 300000,      0, 300000,     -1,     -1 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        { 150000,    300, 150000, 150000, 150000 },
        { 300000,      0, 300000,     -1,     -1 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        {      0,      0,      0,      0,      0 },
        { 150000,    300, 150000, 150000, 150000 },
        { 300000,      0, 300000,     -1,     -1 }
    };

    private static int[] starsNeeded = {  0, 12, 26, 40 };
    /**
     * One entry per primary requirement slot, set to 1 once findMetGoal reports that slot.
     * It is null until resetSlots allocates three entries, and later resetSlots calls leave the
     * entries as they are.
     */
    private static int[] goalsMet;
    public static boolean[][] completedRows;

    public static int currentLevel2 = -1;
    public static int mixCount = 0;
    public static int[][] tileTable = { {3, 1, 5, 9}, {11, 2, 6, 7}, {16, 3, 5, 7}, {24, 1, 6, 8}};

    private static int previousState;
    public static int state;
    private static int nextState;
    private static boolean hasPendingMode;
    private static boolean dirty;
    public static int animTick;
    private static int menuRow;
    static int cameraWidth;
    static int cameraHeight;
    static int layer1Columns;
    static int layer1Rows;
    static int layer0Columns;
    static int layer0Rows;
    static int cameraX2;
    static int cameraY;
    public static int cameraLimit;
    public static int frameTick;
    public static int frameCount;
    public static int cameraX;
    public static int bonusCounter;
    public static int bestTime;
    static Entity session;
    static int[] boundsFixed = new int[4];
    static int[] extendedBounds = new int[4];
    static int deathTimer;
    public static int stage = 0;
    public static boolean bonusEnabled = false;
    private static int activeSlot = 0;
    public static Sound[] maps;
    private static int slotIndex = 0;
    public static Profiler currentLink = null;
    private static boolean dialogOpen = false;
    private static boolean dialogClosed = false;
    private static int dialogAnswer;
    private static int commandDelay;
    private static int dialogCode;
    private static int dialogPage = 5;
    public static int scoreA2 = 0;
    public static int scoreB2 = 0;
    private static long lastKeyTime = -1;
    private static boolean comboPending = false;
    private static int[] soundPriorities = {
        1, 1, 1, 1, 1, 1, 1, 1, 1,
        3, 3, 3, 3, 3, 4,
        3, 5, 3, 3, 5, 3, 3, 3, 3, 3,
        4, 3, 3, 4, 4
    };
    private static boolean soundEffectsOn = true;
    private static boolean musicOn = true;
    private static int lastSound = -1;
    private static int pendingKey = -1;
    private static int loadPhase;
    private static int loadStep;
    private static int maxProgress;
    private static int fadeMode;
    private static int fadeLimit;
    private static boolean stepPending;
    private static boolean levelLoaded;
    private static boolean barVisible;
    private static int loadingSegmentCode;
    private static int segmentIndex = 0;
    private byte[] levelData = null;
    static boolean flashing;
    private static int[] stageProgress;
    private static int[] savedWorldSelection;
    public static long stageClock = 0L;
    static boolean stageMenuOpen = false;
    private static boolean debugFlag = false;
    static boolean closing = false;
    private static int bonusX = 0;
    private static int bonusY = 30;
    static boolean countdownRunning = false;
    private static long countdownStepTime = 0L;
    private static int bossTimeout = 3;
    public static int scoreHigh = -1;
    public static int scoreLow = 0;
    public static int[] segmentLengths;
    private static int[] checkpoints = new int[2];
    private static boolean mapMusicPending = false;
    private static int advanceCount = 0;
    /**
     * Four groups of seven, which add up to 28, the row count of the per-stage tables.
     * worldSelection takes its length from this array, so there is one selection per group.
     */
    private static int[] stagesPerWorld = { 7, 7, 7, 7 };
    private static int[] worldNameTexts = { 53, 54, 55, 56 };
    private static int stepAdvance = 0;
    private static int stepTotal = 0;
    private static int stepLimit = 0;
    private static boolean stepLocked;
    private static int stepIndex;
    private static int[] worldSelection = new int[stagesPerWorld.length];
    private static int slotRow;
    private static int slotColumn;
    private static int slotTimer;
    private static boolean cameraLocked = false;
    private static int cameraFollowIndex = 0;
    private static int[] slotTimes = new int[2];
    private static int[] midPos = new int[2];
    private static int[] endPos = new int[2];
    private static int[] stepA = new int[2];
    private static int[] stepB = new int[2];
    private static int[] stepC = new int[2];
    private static int[] tints = new int[3];
    private static boolean flipFlag;
    private static int flipTimer;
    private static int flipFrom = -1;
    private static int flipTo = -1;
    /**
     * One row per stage, each a run of pairs. Together with bossScripts, the second values of the
     * pairs cover every number from 155 to 246 exactly once.
     */
    private static int[][] storyTable = {
        {9, 155, 5, 156, 12, 157, 7, 158, 10, 159, 8, 160, 7, 161},
        {4, 162, 16, 163, 7, 164, 6, 165, 8, 170},
        {17, 166, 7, 167, 19, 168, 6, 169},
        {7, 171},
        {5, 172},
        {5, 173, 9, 174, 7, 175, 12, 176, 7, 177, 12, 178},
        {6, 179, 1, 180},
        {11, 185, 7, 186, 12, 187, 12, 188},
        {12, 189, 18, 190, 9, 191, 11, 192},
        {12, 193, 9, 194},
        {12, 195},
        {7, 196, 9, 197},
        {1, 198, 9, 199, 2, 200},
        {10, 201, 3, 202, 9, 203},
        {10, 207, 6, 208, 15, 209, 13, 210},
        {14, 211, 15, 212},
        {14, 213},
        {13, 214, 10, 215},
        {9, 216, 14, 217, 13, 218},
        {9, 219},
        {3, 220, 15, 221, 1, 222},
        {3, 225, 7, 226, 10, 227, 13, 228},
        {13, 229, 5, 230, 3, 231, 7, 232, 1, 233, 7, 234},
        {11, 235, 12, 236},
        {11, 237, 11, 238},
        {13, 239, 9, 240, 14, 241},
        {8, 242},
        {6, 243, 1, 244}
    };
    /**
     * Uses the same pair layout as storyTable. Only rows 6, 13, 20 and 27 hold pairs, numbered
     * right after that stage's storyTable row, and every other row is a lone -1.
     */
    private static int[][] bossScripts = {
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {1, 181, 5, 182, 2, 183, 5, 184},
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {3, 204, 9, 205, 3, 206},
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {13, 223, 3, 224},
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {3, 245, 5, 246}
    };
    private static boolean scriptFlag = false;
    private static int bossSlot = 0;
    private static boolean bossAlive = false;
    private static boolean bossDone = false;
    private static int bossPhase = 0;
    private static int[][] guideEntries = {
        {-1, -1, -1, 114}, {-1, -1, -1, 125}, {-1, -1, -1, 126}, {9, 0, 115, 116}, {9, 2, 117, 118},
        {9, 4, 119, 120}, {9, 7, 123, 124}, {9, 6, 121, 122}, {34, 97, -1, 265}, {34, 46, -1, 266},
        {9, 10, -1, 267}
    };
    private static int[] pageImages = { 104, 105, 106, 107, 108, 111, 112, 109, 110, 271 };
    private int[][] characterTipTexts = {
        {105, 106, 107},
        {112, 108, 111},
        {105, 109, 104}
    };
    private int[] characterTipAnims = {
        121, 124, 124
    };
    private static int menuX = 0;
    private static int menuY = 0;
    private static int menuWidth = 0;
    private static int menuHeight = 0;
    private static boolean menuVisible;
    private boolean active;
    static boolean hintsShown = false;
    static boolean timerShown = false;
    private static boolean menuLocked;
    private static short[][][] pageCells = null;
    private static short[][][] pageData = null;
    private static int pageCount;
    private static String[] texts = new String[25];
    private static int textIndex = 0;
    private static int textCount = 0;
    private static int[] textOffsets;
    private static int selectedText = -1;
    private static int[] textWidths = new int[5];
    private static int[] textHeights;
    private static boolean textDirty;
    public static Sprite[] sprites;
    public static Sprite[] screenSprites;
    private static Sprite[] fontSets;
    private static Sprite headerWidget;
    private static Sprite arrowFont;
    private static Sprite mainFont;
    private static boolean fontsLoaded;
    private static String versionText;
    private static boolean versionChecked = false;
    private static byte[] segmentObjects;
    public static long versionStamp;
    private static int buildBase;
    /**
     * The slash is at index 0, so substring(1, 3) yields "10" and segmentPackBase is 10.
     */
    private static int segmentPackBase = Integer.parseInt("/10".substring("/10".indexOf('/') + 1, 3));
    /**
     * Has 28 entries, one per stage. The low part is 0, 1, 2 or 3 across four runs of seven, and
     * some entries add a high component such as 1048576 (1 << 20) or 524288 (1 << 19), so 524289
     * is 524288 plus 1.
     */
    private static int[] stageFlagBits = {0, 0, 1048576, 0, 0, 524288, 655360, 1, 1, 1, 1048577, 1, 524289, 655361, 2, 1048578, 2, 2, 2, 524290, 655362, 3, 3, 1048579, 3, 3, 524291, 655363};
    private static byte[] segmentSize;
    private static byte[] segmentTiles;
    private static byte[] segmentTransforms;
    private byte[] segmentCollision;
    public static boolean pauseRequested = false;
    public static boolean resumeRequested = false;
    public static boolean exitRequested = false;
    public static boolean saveRequested = false;
    public static boolean loadRequested = false;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    private static int requestCode = 0;
    public static int rewardCount = 0;
    public static int rewardTotal = 0;
    public static int rewardType = 0;
    private static int rewardTimer = 0;
    private static int rewardStep = 0;
    private int lastScore = 0;
    private static int scoreTimer = 0;
    private static int scoreStep;
    private static int scoreX;
    private static int scoreY;
    private static int scoreColor;
    public static Sound extraSegment;
    public static int[] cameraPath;
    public static int markerIndex;
    public static int markerTarget = -1;
    public static int markerCount = 0;
    private static int markerTimer;

    static {
        String[] ranks = {"S", "A", "B", "C"};
        long[] rankScores = {70000L, 165000L, 100000L, 250000L, 140000L, 200000L, 93000L, 206000L, 120000L, 170000L, 150000L};
    }

    /**
     * Allocates goalsMet only on first use so that findMetGoal can index it afterwards. It
     * then calls setFlag(10, i, false) for i from 9 to 16 inclusive, eight calls in all.
     */
    private static void resetSlots() {
        if (goalsMet == null) {
            goalsMet = new int[3];
        }
        for (int i = 9; i <= 16; i++) {
            setFlag(10, i, false);
        }
        return;
    }

    // Marks and returns the first slot of the current stage whose requirement is met, or -1.
    private static int findMetGoal() {
        // A first entry of -1 would mean the stage has no requirements. No row in stageGoals
        // starts that way, so every stage reaches the scan.
        if (stageGoals[stage][0] == -1) {
            return -1;
        }
        // When this holds, each slot also needs stageClock within stageTimes[stage][slot + 2],
        // unless that entry is -1.
        boolean timed = isTimedStage(stage);
        // Tries three slots, one per leading (code, value) pair of stageGoals[stage]; pairs past
        // the third are read only by isEligible. Slots are tried in order, so the lowest
        // qualifying slot wins and a call marks at most one slot.
        for (int i = 0; i < goalsMet.length; ++i) {
            // Example: stage 5 with the flag set and stageClock at 200000 skips slot 0, because
            // stageTimes[5][2] is 150000.
            if (goalsMet[i] == 0 && isEligible(stage, i) && (!timed || (timed && (stageTimes[stage][i + 2] == -1 || stageClock <= stageTimes[stage][i + 2])))) {
                boolean met = false;
                // The pair code picks which player counter is compared with the value at index 2i
                // + 1. Codes without a case, such as 28, leave met false and the scan moves on to
                // the next slot.
                switch (stageGoals[stage][i << 1]) {
                    // Codes 25 and 26 end the whole scan with -1 and mark nothing, so later slots
                    // are not tried in this call.
                    case 25: {
                        return -1;
                    }
                    case 26: {
                        return -1;
                    }
                    case 24: {
                        // Drops the low eight bits of params[21], multiplies by 92 and divides by
                        // 2000 using integer division. For stage 5 slot 1 (value 960), params[21]
                        // must reach 5342720: that shifts to 20870, and 20870 * 92 / 2000 is 960,
                        // while 20869 gives 959.
                        if ((Entity.player.params[21] >> 8) * 92 / 2000 >= stageGoals[stage][(i << 1) + 1]) {
                            met = true;
                            break;
                        }
                        break;
                    }
                    case 23: {
                        // Example: stage 1 slot 2 is (23, 10), so it unlocks once params[8]
                        // reaches 10.
                        if (Entity.player.params[8] >= stageGoals[stage][(i << 1) + 1]) {
                            met = true;
                            break;
                        }
                        break;
                    }
                    case 22: {
                        // Compares the sum of params[5] and params[6]. For stage 0 slot 0, (22,
                        // 140), a sum of 140 or more unlocks it, and a value of -1 never passes.
                        if (stageGoals[stage][(i << 1) + 1] != -1 && Entity.player.params[5] + Entity.player.params[6] >= stageGoals[stage][(i << 1) + 1]) {
                            met = true;
                            break;
                        }
                        break;
                    }
                }
                if (met) {
                    // Recording the slot before returning stops the next call from reporting it
                    // again.
                    goalsMet[i] = 1;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Pairs from the fourth onward name a slot by value minus one, so (31, 3) targets slot 2. Such
     * a pair blocks its slot when the code is 30 and hasFlag40000 is false, 31 and hasFlag200000
     * is false, or 29 and both flags are true. Stages with three pairs or fewer keep every slot
     * eligible.
     */
    private static boolean isEligible(final int level, final int slot) {
        if (stageGoals[level].length / 2 > 3) {
            // Reads the code at 2i and the value at 2i + 1. For stage 12, pairs 3 to 5 are (31,
            // 1), (31, 2) and (31, 3), so without hasFlag200000(12) no slot there is eligible.
            for (int i = 3; i < stageGoals[level].length / 2; ++i) {
                if (stageGoals[level][(i << 1) + 1] - 1 == slot && ((stageGoals[level][i << 1] == 30 && !hasFlag40000(level)) || (stageGoals[level][i << 1] == 31 && !hasFlag200000(level)) || (stageGoals[level][i << 1] == 29 && hasFlag200000(level) && hasFlag40000(level)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the confirmation dialog with the given code and sets up its page.
     */
    public static void openDialog(int code) {
        // Overwrites any state left by an earlier dialog. commandDelay restarts at 1, dialogAnswer
        // at -1, and dialogClosed is cleared.
        dialogOpen = true;
        dialogClosed = false;
        dialogAnswer = -1;
        dialogCode = code;
        commandDelay = 1;
        // dialogPage holds 5, a phase startLoadPhase has no case for, so the call only resets the
        // loader's step counter and flags.
        startLoadPhase(dialogPage);
        // Stores the label Display2.labelFor gives for the code in column 3, passing -'S', which
        // evaluates to -83, as the third argument.
        setCellValue(dialogPage, 3, -'S', Display2.labelFor(dialogCode));
        // The value for column 2 depends on the code: 33 gives -1, 41 gives 82, 49 gives 81, 21
        // and 249 give 83, and any other code gives 34. For example, openDialog(41) stores 82.
        setCell(dialogPage, 2, 6, switch (dialogCode) {
            default -> 34;
            case 33 -> -1;
            case 41 -> 82;
            case 49 -> 81;
            case 21, 249 -> 83;
        });
    }

    // Replaces each "%sN" token in the pattern with the argument.
    private static String formatPattern(String pattern, String arg) {
        // result collects the output, start marks where the text not yet copied begins, and pos is
        // the search position.
        String result = "";
        String[] args = { arg };
        // With no percent sign, the input string itself is returned unchanged.
        if (pattern.indexOf('%') < 0) return pattern;
        int start = 0;
        int pos = 0;
        do {
            // A percent sign in the last two characters is not treated as a token; the else path
            // then copies the rest and stops.
            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos < pattern.length() - 2) {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer("Invalid string format pattern '").append(pattern).append("'");
                }
                // The character two places after the percent sign becomes an index into args, which
                // holds the argument at index 0.
                int argIndex = pattern.charAt(pos + 2) - '0';
                // A non-digit there means no token: pos moves one past the percent sign and the
                // search resumes, while start stays put so that text is copied later.
                if (argIndex < 0 || argIndex > 9) { ++pos; continue; }
                result = result + pattern.substring(start, pos) + args[argIndex];
                // Skips the three token characters. Example: "Lv %s0!" with "5" finds pos at 3, so
                // result becomes "Lv 5" and pos and start become 6. No further percent sign is
                // found, and "!" is appended to give "Lv 5!".
                pos = start = pos + 3;
                continue;
            }
            // Copies whatever follows the last token, and pos = -1 ends the loop.
            result += pattern.substring(start);
            pos = -1;
        } while (pos >= 0);

        return result;
    }

}
