/*
 * Runs the game screen as a frame-driven state machine: update() applies a change queued by
 * requestState by sending event 3 to the old state and 0 to the new one, then sends 1 for logic
 * and 2 for drawing every frame. Screens are pages of cells parsed from a UI pack into
 * pageTemplates, copied to pageCells by resetPage, edited through setCell, setCellFlag and
 * setCellText, and painted by drawPage and drawCell. Assets load one step per frame through
 * startPhase and runLoadStep. Stage progress is kept as bit flags in levelSolved and saved by
 * saveSettings; sound, camera and key masks live here too.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Display;

/**
 * Nearly all state is static, so helpers such as drawHud, updateCamera or the page functions can
 * be called from any state and the actor and map classes can read the same fields. A few fields
 * are per instance, such as the arrow hit areas, the character tip tables, the previous camera X
 * and the collision and script buffers of the segment being loaded.
 */
public final class GameScreen extends GameCanvas implements Config {


	/**
	 * State that was current before the most recent transition; update() copies gameState here
	 * just before switching. Menus use it to return where they came from with
	 * requestState(lastState) and to vary their entry; 9, for example, means the options or help
	 * page was opened from the pause menu, and 22 means the about page was opened from the ending.
	 */
	public static int lastState;
	
	/**
	 * Id of the running state that runState dispatches on. It changes only inside update(), never
	 * in requestState itself, so a state keeps running to the end of the frame in which it asked
	 * to leave.
	 */
	public static int gameState;
	/**
	 * Target of the latest requestState call, -1 when none; if several requests arrive in one
	 * frame only the last one survives.
	 */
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

	/**
	 * Set by requestState and consumed at the start of the next update(). stateInitPending then
	 * makes that same update run event 0 for the new state right after event 3 ran for the old
	 * one; the constructor sets it so the very first frame enters state 1.
	 */
	private static boolean stateChangePending;
	private static boolean stateInitPending;

	/**
	 * The tick counter used for blinking elements.
	 */
	public static int blinkTick;
	/**
	 * Milliseconds spent in the current state, summed from GameCanvas.frameTime and zeroed on each
	 * state entry; the splash state leaves once it reaches 3000 and its load phase is finished.
	 */
	private static int stateTime;

	static int viewWidth;

	static int viewHeight;

	/**
	 * Top-left of the visible world in pixels. updateGame derives viewBounds from it and passes it
	 * to GameMap.scrollTo, and unless the stage has flag E it is clamped between cameraMinX and
	 * cameraMaxX every frame.
	 */
	static int cameraX;

	static int cameraY;
	/**
	 * Right limit for cameraX, written through setViewLimit; updateCamera clamps its horizontal
	 * target into cameraMinX..cameraMaxX before moving.
	 */
	public static int cameraMaxX;
	
	public static int savedCameraMaxX;
	public static int cameraMaxY;

	public static int savedCameraMaxY;

	public static int cameraMinX;
	/**
	 * Sprite that currently owns a camera override; releaseCameraZone zeroes its state, lets it
	 * restore the camera and drops the reference.
	 */
	static Sprite cameraZone;
	/**
	 * View rectangle {left, top, right, bottom} in 1/256-pixel units (pixels shifted left by 8),
	 * rebuilt every game frame; isPlayerInView shrinks it into the zones that choose the vertical
	 * smoothing.
	 */
	static int[] viewBounds = new int[4];
	/**
	 * viewBounds grown on every side by 40 percent of viewWidth; the vertical margin is also taken
	 * from viewWidth. With a 240 pixel wide view the margin is 96 pixels, stored as 96 << 8.
	 */
	static int[] wideViewBounds = new int[4];
	/**
	 * 0 lets updateGame call updateCamera each frame; endStage sets -1 while the exit sequence
	 * plays so the camera stops following, and the resets put it back to 0.
	 */
	static int cameraControl;
	/**
	 * Global stage index, 0 to 27. Stage s belongs to world s / 7 because every entry of
	 * stagesPerWorld is 7, and the index selects rows of stageFlags, stageGoals, stageTimes,
	 * stageSegments and levelSolved.
	 */
	public static int currentStage = 0;

	public static boolean paused = false;
	public static boolean finishReached = false;
	public static boolean finished2 = false;
	/**
	 * Index into sprites of the character drawn on the stage map: 0, 42 or 10. handleInput picks
	 * it by world after a page slide, the world gate cycles it 0 to 42 to 10, and setupStageDetail
	 * rotates the character carousel to match it.
	 */
	private static int characterSheet = 0;
	/**
	 * Backdrop scroll in fixed point with 12 fraction bits. updateCamera subtracts each camera
	 * step shifted left by 8 and drawHud shifts right by 12, so the backdrop moves at a sixteenth
	 * of the camera speed: a 32 pixel camera step moves it 2 pixels.
	 */
	public static int backdropScrollX = 0;
	/**
	 * Last vertical smoothing step stored by updateCamera; drawHud shifts it right by 8 and adds
	 * it before halving the backdrop's Y.
	 */
	private static int lastCameraStepY = 0;
	/**
	 * Width of frame 0 of themeSheets[0], set when the stage theme loads; drawHud draws a second
	 * backdrop copy this far to the right to cover the wrap seam.
	 */
	private static int backdropWidth;

	/**
	 * One GameMap per entry of the stage's segment list, filled in list order by load phase 2 and
	 * cleared by processLoadStage step 3.
	 */
	public static GameMap[] layers;

	public static String deviceModel = "";

	static String supportUrl;

	/**
	 * Touch input object from MenuController; isKeyHeld asks it which on-screen button is down,
	 * and the pointer callbacks forward their events to it.
	 */
	private static MenuController inputHandler;

	/**
	 * Bounds {x, y, width, height} of the left and right arrow buttons on the about, guide and
	 * controls pages, taken on state entry; the hit test uses a box three times as wide and tall,
	 * centred on the button.
	 */
	private int[] leftButtonArea;
	private int[] rightButtonArea;
	/**
	 * Dialog state shared with update(). openDialog sets dialogOpen; when the player answers,
	 * update() clears it and sets dialogClosed and dialogAnswer (1 yes, 0 no). The state that
	 * opened the dialog reads dialogClosed on its next logic call, clears it and uses dialogTextId
	 * to tell which question was answered.
	 */
	public static boolean dialogOpen = false;
	private static boolean dialogClosed = false;
	private static int dialogAnswer;
	/**
	 * 1 for a two-button yes/no dialog, which is what openDialog always sets; any other value
	 * closes on the confirm keys alone.
	 */
	private static int dialogKind;
	private static int dialogTextId;
	/**
	 * Page index used for dialogs; openDialog resets it and update() draws it on top of the
	 * current screen while the dialog is open.
	 */
	private static int dialogLayer = 5;
	public static int ringSegment;
	public static int ringsSpawned;
	/**
	 * Per-sprite load options applied while loading from pack /1; the initializer describes the
	 * row layout.
	 */
	private static int[][] sheetOptions;
	/**
	 * Row used for sprite indices missing from sheetOptions: no palette build, no image cache,
	 * palette mask 1.
	 */
	private static int[] defaultSheetOptions;
    /**
     * Per stage, the segment codes loaded one after another; code c comes from pack
     * segmentPackBase + c.
     */
    static final int[][] stageSegments;
	/**
	 * Per-stage lists of segment indices where {-1} means an empty list, the same convention
	 * getSegmentListLength checks for.
	 */
	public static int[][] segmentSet0;
	public static int[][] segmentSet1;
	public static int[][] segmentSet2;
	public static int[][] segmentSet3;
	/**
	 * Per stage, pairs of (goal type, target); the first three pairs are the three star goals and
	 * later pairs are restrictions read by isEntryAllowed.
	 */
	private static int[][] stageGoals;
	/**
	 * Per stage: column 0 is the starting clock of timed stages in milliseconds, columns 2 to 4
	 * the time limits of goals 0 to 2, -1 for none.
	 */
	private static int[][] stageTimes;
	/**
	 * Total stars needed to enter each world; canAdvance and the page-slide gate check in
	 * handleInput compare countStars against it.
	 */
	private static int[] starsNeeded;
	// Per-slot completion flags of the current level's requirements
	private static int[] goalsMet;

	/**
	 * Per-segment ring flags for flag-D stages, allocated with 116 null rows at load step 1;
	 * checkRequirements treats a null table or null row as all taken.
	 */
	public static boolean[][] ringsTaken;

	public static int bestMove;

	public static int cursorCol;

	public static int[][] attributes;

	/**
	 * Priority number per sound id; a new sound may interrupt the playing one only when its number
	 * is lower. Ids 0 to 8, which tryPlaySound gates by musicEnabled, all have priority 1.
	 */
	private static int[] soundPriorities;
	private static boolean soundEffectsEnabled;
	private static boolean musicEnabled;

	/**
	 * Id last started by tryPlaySound, -1 before any; it tells which channel to test and stop when
	 * a lower-numbered sound arrives.
	 */
	private static int currentSound;

	/**
	 * Sound queued by other code to play ten ticks after showNotify, outside the game and pause
	 * states; -1 means nothing is queued.
	 */
	private static int pendingSoundId;

	/**
	 * Time of the last input seen during play, compared against lightInterval (3000 ms) before the
	 * backlight call at the end of update().
	 */
	private static int lastInputTime;
	private static int lightInterval;
	/**
	 * Storage for current phase of the loading screen.
	 */
	private static int loadPhase;
	/**
	 * Number of steps made in a current loading phase.
	 */
	private static int loadStep;
	/**
	 * Maximum number of steps that could be made in a certain phase.
	 */
	private static int maxProgress;
	/**
	 * Phase that updateLoading starts on entry to state 5 and the state it requests when loading
	 * finishes; callers set both just before requestState(5).
	 */
	private static int nextLoadPhase;
	private static int stateAfterLoad;

	/**
	 * Set by startPhase and cleared once the state after loading has been requested, so the
	 * hand-off happens only once per phase.
	 */
	public static boolean loadHandoffPending;

	/**
	 * Flag indicating if a certain loading element has completed.
	 */
	public static boolean finished;
	/**
	 * True while load phase 2 has looped back to read another stage segment; updateLoading then
	 * shows a fixed percentage instead of loadStep / maxProgress.
	 */
	private static boolean loadingMoreSegments;
	private static int loadingSegmentCode;

	/**
	 * Position in the current stage's segment list during loading; it also picks the layers slot
	 * and the segmentLengths entry being filled.
	 */
	private static int segmentIndex;
	private byte[] dataBuffer = null;
	static boolean levelLoaded;
	/**
	 * Progress per stage: bits 0 to 2 are the three stars, bit 5 records that the stage's story
	 * was shown. Each stage takes one byte of the save record starting at offset 2.
	 */
	private static int[] levelSolved;
	/**
	 * Last selected stage of each world, kept at bytes 33 to 36 of the save record and restored by
	 * refreshWorldStages when the map is entered from the title.
	 */
	private static int[] savedWorldSelection;

	/**
	 * Stage clock in milliseconds: counts up on normal stages and down from stageTimes[stage][0]
	 * on timed ones. drawHud advances it, and a timed stage ends when it reaches 0.
	 */
	public static long elapsedTime;

	/**
	 * True while a menu is shown over a running stage (pause and its sub-pages); those pages then
	 * draw the HUD underneath and return to the pause menu.
	 */
	static boolean stageMenuOpen;
	private static boolean pausedInStage;
	static boolean animating;
	static int stepCounter;
	/**
	 * Height in pixels the letterbox bars grow to while animating; drawHud moves barHeight one
	 * pixel a frame toward it.
	 */
	private static int barTargetHeight;

	/**
	 * Start-countdown flag: while true drawHud shows the countdown sprite and the stage clock does
	 * not advance.
	 */
	static boolean countdownRunning;

	private static long countdownStepTime;

	private static int countdownValue;

	public static int selectedIndex;
	public static int activeGroup;
	/**
	 * Length of each loaded segment: the first short of its size resource times 20, or for the
	 * closing segment the position found in its object records plus 20.
	 */
	public static int[] segmentLengths;
	/**
	 * [0] is the bonus segment length (first size short times 20) and [1] the player's X in pixels
	 * stored on the first frame of cameraMode 3; drawHud turns them into the bonus progress
	 * percent.
	 */
	private static int[] bonusBounds;
	private static boolean hintShown;

	public static int currentWorld;

	/**
	 * Stages per world; countStages adds them up, so world w's first stage is countStages(w).
	 */
	public static final int[] stagesPerWorld;
	
	private static int[] worldNameTexts;

	/**
	 * Per-frame movement of the map character while it walks between level icons; isMoving is true
	 * while either is non-zero, and handleInput zeroes both when walkStepsLeft runs out.
	 */
	private static int walkStepX;

	private static int walkStepY;
	private static int walkStepsLeft;

	/**
	 * Set when a stage that is neither cleared nor the last one is started; the next map entry
	 * uses it to decide whether the story opens by itself.
	 */
	private static boolean newStageStarted;
	private static int starTotal;
	/**
	 * Selected stage per world on the map, as a global stage index; pageSelection[0] is loaded
	 * from it whenever the current world changes.
	 */
	private static int[] worldSelection;

	/**
	 * Sub-screen of the stage map: 0 level select, 1 stage detail with the character carousel, 2
	 * story, 3 to 7 world gate.
	 */
	public static int menuIndex;
	private static int characterAnim;
	/**
	 * Set while the world-gate unlock panel is up; the world arrow cells then use frames 86 and
	 * 87.
	 */
	static boolean dirty;
	/**
	 * Step of the world gate: 0 to 2 explain why the next world is locked, 3 offers the unlock, 4
	 * walks to the screen edge, 5 walks onto the next world, 6 and 7 play the two character
	 * animations.
	 */
	public static int worldGatePhase;
	private static boolean scrollActive;
	private static int walkStepCount;

	/**
	 * Current positions of the three carousel slots (page 1 cells 6, 7 and 8); a turning frame
	 * moves each a third of the way to its neighbour.
	 */
	private static int[] firstSlotPos;
	private static int[] secondSlotPos;
	private static int[] pointHistory;
	private static int[] firstToSecondStep;
	private static int[] secondToThirdStep;
	private static int[] thirdToFirstStep;
	/**
	 * Draw scale in percent per carousel slot, 100 for the front one and 70 for the others;
	 * drawCell passes it to drawAtScale.
	 */
	private static int[] slotScales;
	private static boolean characterFlipped;

	/**
	 * Frames left in a carousel turn: positive turns forward, negative backward, 0 idle; a turn
	 * lasts three frames.
	 */
	private static int carouselTurn;

	/**
	 * Carousel slot shrinking during a turn, paired with frontSlot as the one growing; both are -1
	 * while idle.
	 */
	private static int shrinkingSlot;
	private static int frontSlot;


	/**
	 * Per stage, (portrait frame, text id) pairs, one pair per story page, shown before the stage
	 * detail screen.
	 */
	private static int[][] storyTable;
	/**
	 * Alternate story pairs used while altSequence is set; a {-1} row has length 1, which halves
	 * to zero pages.
	 */
	private static int[][] altStoryTable;
	public static boolean highlightOn;

	/**
	 * Story page being shown; updateStory ends the story once it reaches half the row length.
	 */
	private static int storyPage;
	private static boolean cellSelected;

	public static boolean alert;


	private static boolean focusLocked;
	private static int aboutScroll;

	private static int helpEntry;
	// Per entry: sprite index, frame, text ids shown on the loading screen
	private static int[][] guideEntries;
	private static int[] controlsTextIds;

	private int[][] characterTipTexts = {{105, 106, 107}, {112, 108, 111}, {105, 109, 104}};

	private int[] characterTipAnims = {121, 121, 121};

	private static int tipStep;
	private static int tipIndex;
	private static int tipTicks;
	private static int dropCount;
	private static boolean pickDone;
	
	private boolean revealingGoals;
	public static boolean finalStageCleared;

	static boolean cameraReady;
	static boolean cameraLocked;
	private static boolean closingMusicStarted;
	private static short[][][] pageCells;
	private static short[][][] pageTemplates;

	public static int[][] menuEntries;

	public static int menuPage;

	public static int[] upArrowBounds;

	public static int[] downArrowBounds;
	public static int buttonAreaCount;

	static int focusIndex;

	public static int visibleListRows;

	private static int scrollX;

	private static int frameCounter;

	public static int fontSize;
	private static boolean scrollLatched;
	private static String[] labels;

	private static int frameIndex;
	private static int frameTimer;
	private static int moveSpeed;

	private static int moveDelta;

	private static int moveCounter;
	static int[] pageSelection;
	private static int activeAnim;

	private static int[] visibleRows;

	static int[] pageScroll;

	public static Channel[] sprites;

	public static Channel[] themeSheets;

	private static Channel[] fonts;

	private static Channel logoSprite;


	private static Channel backdropSprite;
	private static boolean resumeRequested;
	private static String appVersionText;

	public static boolean active;

	private static byte[] segmentObjects;
	public static long lastTime;

	private static int spriteSlot;
	private static int segmentPackBase;

	private static int[] stageFlags;
	private static byte[] segmentSize;
	private static byte[] segmentTiles;
	private static byte[] segmentTransforms;
	private byte[] segmentCollision;

	public static boolean camLocked;

	public static boolean airborne;

	public static boolean alive;

	public static boolean blink;

	public static boolean hudHidden;

	public static boolean cameraSnap;
	public static boolean effectsOn;

	public static boolean vibrationOn;
	private static int cameraLag;
	public static int cameraLagFrames;
	public static int cameraOffsetY;
	public static int	cameraOffsetX;

	private static int cameraStepX;

	private static int cameraStepY;

	private int previousCameraX = 0;
	private static int cameraSteps;
	private static int frameKeys;

	private static int pressedKeys;

	private static int heldKeys;

	private static int releasedKeys;

	public static GameMap extraSegment;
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

		ringSegment = 0;
		ringsSpawned = 0;
		sheetOptions = new int[][]{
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

		defaultSheetOptions = new int[]{0, 0, 0, 1};
		stageSegments = new int[][]{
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

		segmentSet0 = new int[][] {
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

		segmentSet1 = new int[][] {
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

		segmentSet2 = new int[][] {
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

		segmentSet3 = new int[][] {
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

		stageGoals = new int[][] {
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

		stageTimes = new int[][] {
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

		starsNeeded = new int[] {0, 12, 26, 40};

		bestMove = -1;
		cursorCol = 0;

		attributes = new int[][] {
			{3, 1, 5, 9},		// 0		
			{11, 2, 6, 7},		// 1
			{16, 3, 5, 7},		// 2
			{24, 1, 6, 8}		// 3
		};

		soundPriorities = new int[] {
			1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 
			3, 3, 3, 4, 3, 5, 3, 3, 5, 3, 3, 
			3, 3, 3, 3, 4, 3, 4, 4
		};

		soundEffectsEnabled = true;
		musicEnabled = true;
		currentSound = -1;
		pendingSoundId = -1;
		lastInputTime = 0;
		lightInterval = 3000;
		segmentIndex = 0;

		elapsedTime = 0;

		stageMenuOpen = false;
		pausedInStage = false;
		animating = false;
		stepCounter = 0;
		barTargetHeight=30;
		countdownRunning = false;
		countdownStepTime = 0L;

		countdownValue = 3;
		selectedIndex = -1;
		activeGroup = 0;
		bonusBounds = new int[2];
		hintShown = false;

		currentWorld = 0;
		stagesPerWorld = new int[] {7, 7, 7, 7};
		worldNameTexts = new int[] {53, 54, 55, 56};
		walkStepX = 0;
		walkStepY = 0;
		walkStepsLeft = 0;

		worldSelection = new int[stagesPerWorld.length];
		
		dirty =false;

		scrollActive = false;
		walkStepCount = 0;
		firstSlotPos = new int[2];
		secondSlotPos = new int[2];
		thirdSlotPos = new int[2];
		firstToSecondStep = new int[2];
		secondToThirdStep = new int[2];
		thirdToFirstStep = new int[2];
		slotScales = new int[3];

		shrinkingSlot = -1;
		frontSlot = -1;
 

		storyTable = new int[][] {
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

		altStoryTable = new int[][] {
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
		storyPage = 0;
		cellSelected = false;
		alert = false;

		focusLocked = false;

		helpEntry = 0;

		guideEntries = new int[][] {
			{-1, -1, -1, 114}, 
			{-1, -1, -1, 125}, 
			{-1, -1, -1, 126}, 
			{9, 0, 115, 116}, {9, 2, 117, 118}, {9, 4, 119, 120}, {9, 7, 123, 124}, {9, 6, 121, 122},
			{34, 98, -1, 265}, {34, 46, -1, 266}, {9,10, -1, 267}	
		};

		controlsTextIds = new int [] {
			104, 105, 106, 107, 108, 111, 112, 109, 271
		};

		tipStep = 0;
		tipIndex = 0;
		tipTicks = 0;
		dropCount = 0;

		cameraReady = false;
		cameraLocked = false;

		pageCells = null;
		pageTemplates = null;
		menuEntries = null;
		menuPage = -1;
		upArrowBounds = new int[4];
		downArrowBounds  = new int[4];

		buttonAreaCount = 0;
		focusIndex = -1;
		scrollX  = 1;
		frameCounter  = 0;
		fontSize = 20; 
		scrollLatched  = false;

		labels = new String[25];
		frameIndex = 0;
		frameTimer  = 0;
		moveSpeed = GameSettings.defaultSpeed;
		moveDelta = 0; 
		moveCounter = 0;

		activeAnim = -1;
		visibleRows = new int[4];

		active = false;

		segmentPackBase  = Integer.parseInt("/10".substring("/10".indexOf('/') + 1, "/10".length()));

		stageFlags = new int[] {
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
		cameraLagFrames = 0;
		cameraOffsetY = 0;
		cameraOffsetX= 0;

		cameraStepX = 0;
		cameraStepY = 0;
		cameraSteps = 0;

		cameraState = -1;

		clearProgress = 0;

		showGrid = false;
		retryPending = false;
	}
	public static void openDialog(int code) {
		dialogOpen = true;
		dialogClosed = false;
		dialogAnswer = -1;
		dialogTextId = code;
		dialogKind = 1;
		resetPage(dialogLayer);

		setCellText(dialogLayer, 3, -83, GameCanvas.getText(dialogTextId));

		int value = 34;
		switch (dialogTextId) {
		case 21: value = 84; break;
		case 33: value = -1; break;
		case 41: value = 83; break;
		case 49: value = 82; break;
		case 249: value = 84; break;
		}
		setCell(dialogLayer, 2, 6, value);
	}
	static int barHeight;
	public static boolean settingEnabled;
	private static int hudDelay;

	private static void drawHud() {
		setClip(graphics, 0, 0, screenWidth, screenHeight, true);

		int backdropX = backdropScrollX >> 12;
		int backdropShiftY = lastCameraStepY >> 8;
		themeSheets[0].drawFrame(graphics, 0, backdropX, backdropShiftY + screenHeight >> 1, 0);
		themeSheets[0].drawFrame(graphics, 0, backdropX + backdropWidth, backdropShiftY + screenHeight >> 1, 0);
		GameMap.drawMaps();

		if (gameState == 10 && !Sprite.hasPower(6)
				&& !dialogOpen
				&& !Sprite.player.hasFlag(16384)) {

			// countdown levels run the clock backwards
			if (!countdownRunning) {
				if (!timedStage)
					elapsedTime += frameTime;
				else if (elapsedTime > 0)

					if (!Sprite.bossDefeated) {
						elapsedTime -= frameTime;
					}
			}
		}

		hud: {
			if (countdownRunning) {
				int SCREEN_CENTER_X = screenWidth / 2;
				int SCREEN_CENTER_Y = screenHeight / 2;

				sprites[22].drawFrame(graphics, countdownValue + 1, blinkTick % sprites[22].getFrameCount(1), SCREEN_CENTER_X, SCREEN_CENTER_Y, 0);

				if (countdownStepTime == 0) countdownStepTime = System.currentTimeMillis();

				if (System.currentTimeMillis() - countdownStepTime > 1000) {
					countdownValue--;
					countdownStepTime = System.currentTimeMillis();
				}

				if (countdownValue < 0) {
					countdownValue = 3;
					countdownStepTime = 0;
					countdownRunning = false;
				}

				if (countdownRunning && !animating) {
					drawCell(10, 25, 0, 0);
					break hud;
				}
			}

			// black bars grow in from top and bottom while animating
			if (animating) {
				if (barHeight < barTargetHeight)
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

				if (!stageMenuOpen) {

					setCellText(10, 3, -82, formatTime(elapsedTime));
					setCellText(10, 22, -81, getDistanceText());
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

					if (Sprite.bossSprite != null && Sprite.inBounds(Sprite.bossSprite.posX, Sprite.bossSprite.posY, viewBounds)) {

						int tEnd = Sprite.bossMaxHealth - Sprite.bossHealth;
						if (Sprite.bossHealth == 0) setCellFlag(10, 23, false);
						else {
							if (Sprite.bossHurt && blinkTick % 2 == 0) setCellFlag(10, 23, false);
							else setCellFlag(10, 23, true);
						}

						int frameIndex;

						if (Sprite.bossMaxHealth == Sprite.thirdBossHealth || Sprite.bossMaxHealth == Sprite.fourthBossHealth) frameIndex = 9 + 10 - tEnd;
						else frameIndex = 9 - tEnd;

						setCell(10, 23, 6, frameIndex);

					} else {
						setCellFlag(10, 23, false);

						if (cameraMode == 0) {
							short w = pageCells[10][22][5];
							int percent;

							if (Sprite.player.hasFlag(16384))
								percent = (((Sprite.player.posX >> 8) - bonusBounds[1]) * 100) / (bonusBounds[0] << 2);

							else {
								int progressX = Sprite.player.posX >> 8;

								int listLength = getSegmentListLength(Player2.segmentListIndex);
								int tempPercent;

								if (isTimedStage(currentStage)) {
									if (listLength == 0) tempPercent = 100;
									else {
										if (progressX > listLength) progressX -= getLengthBeforeList(Player2.segmentListIndex);
										tempPercent = (progressX * 100) / listLength;
									}
								} else {
									int totalLength = getLengthBeforeList(3);
									tempPercent = (progressX * 100) / totalLength;
								}

								if (isTimedStage(currentStage)) tempPercent = tempPercent % 100;
								else tempPercent = Math.min(tempPercent, 100);
								percent = tempPercent;
							}

							int markerX = percent;
							markerX = w * markerX / 100;
							markerX += pageCells[10][17][2];
							setCell(10, 21, 2, markerX);
						}
					}

					int metGoal;

					if ((metGoal = pickReadyEntry()) > -1
							|| pageCells[10][9][8] == 1) {

						if (metGoal > -1) {

							for (int i = 9; i <= 12; i++)
								setCellFlag(10, i, true);

							setCell(10, 9, 10, 0);

							if (pageCells[10][13][8] == 1)
								for (int j = 13; j <= 15; j++)
									setCellFlag(10, j, false);

							boolean isDistanceGoal = false;
							if (stageGoals[currentStage][metGoal << 1] == 24) {
								isDistanceGoal = true;
							}

							setCellText(10, 12, -76,
									"" + stageGoals[currentStage][(metGoal << 1) + 1]
											+ (isDistanceGoal ? getText(272) : ""));

							setCell(10, 11, 6, stageGoals[currentStage][(metGoal << 1)]);
						}

						if (pageCells[10][13][8] == 1)
							for (int i = 10; i <= 12; i++)
								setCellFlag(10, i, false);

						if (hasFlagE(currentStage)) {
							setCellFlag(10, 21, false);
							setCellFlag(10, 17, false);
							setCellFlag(10, 22, false);
						}

						if (getCell(10, 9, 10) >=
								pageCells[10][9][12] + pageCells[10][9][13]) {

							if (pageCells[10][13][8] == 1) {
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

					if (timedStage) {
						if (Sprite.hasPower(6)) {
							setCell(10, 2, 6, 70);
							setClockPalette(11);
						} else {
							setCell(10, 2, 6, 36);

							if (elapsedTime < 10000 && blinkTick % 2 == 1)
								setClockPalette(6);
							else
								setClockPalette(0);
						}
					}

					if (hasFlagD(currentStage))
						setCellText(10, 8, -75, "" + getText(268) + " " + (activeGroup + 1) + "/3");

					drawPage(10);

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
		if (goalsMet == null) goalsMet = new int[3];
		for (int i = 9; i <= 16; i++) {
			setCellFlag(10, i, false);
		}
	}

	private static int pickReadyEntry() {
		if (stageGoals[currentStage][0] == -1) return -1;

		boolean isTimer = isTimedStage(currentStage);

		for (int i = 0; i < goalsMet.length; i++) {

			if (goalsMet[i] == 0 && isEntryAllowed(currentStage, i)
					&&
					(!isTimer
							||
							(isTimer &&
									(stageTimes[currentStage][i + 2] == -1
											|| elapsedTime <= stageTimes[currentStage][i + 2])))) {

				switch (stageGoals[currentStage][i << 1]) {
					case 22:

						if (stageGoals[currentStage][(i << 1) + 1] != -1
								&& Sprite.player.params[5] + Sprite.player.params[6] >= stageGoals[currentStage][(i << 1) + 1]) {
							goalsMet[i] = 1;
							return i;
						}

						break;
					case 23:

						if (Sprite.player.params[8] >= stageGoals[currentStage][(i << 1) + 1]) {
							goalsMet[i] = 1;
							return i;
						}

						break;
					case 24:

						int distanceRun = (Sprite.player.params[21] >> 8) * 92 / 2000;

						if (distanceRun >= stageGoals[currentStage][(i << 1) + 1]) {
							goalsMet[i] = 1;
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

		if (stageGoals[levelNumber].length / 2 > 3) {
			for (int i = 3; i < stageGoals[levelNumber].length / 2; i++) {
				if (stageGoals[levelNumber][(i << 1) + 1] - 1 == index

						&&

						(
								(stageGoals[levelNumber][i << 1] == 30 && !hasFlagA(levelNumber)) ||
										(stageGoals[levelNumber][i << 1] == 31 && !hasFlagB(levelNumber)) ||

										(

												(stageGoals[levelNumber][i << 1] == 29 && hasFlagB(levelNumber) && hasFlagA(levelNumber))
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
		tryPlaySound(idx, soundPriorities[idx]);
	}

	private static void tryPlaySound(int id, int prio) {

		if ((id < 0)

				|| !(soundEffectsEnabled || id < 9)

				|| !(musicEnabled || id > 8))
			return;

		if (isMusicPlaying()) return;
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		if (soundDisabled) return;

		try {
			if (isSoundPlaying(currentSound)) {

				if (prio >= soundPriorities[currentSound]) return;
				SoundManager.stopPlayer(currentSound == 16 ? 1 : currentSound == 24 ? 2 : 0);
				SoundManager.resumeWorker();

			}

			if (!SoundManager.isPlayerStarted(0)) {

				SoundManager.play(channel, id, soundPriorities[id]);
				currentSound = id;
				SoundManager.resumeWorker();
			}

		} catch (Exception ex) {

		}
	}

	private static void playIfMusicEnabled(int id) {

		if (!musicEnabled) return;
		tryPlaySound(id, soundPriorities[id]);
	}

	static void stopAllChannels() {
		stopChannel(0);
		stopChannel(1);
		stopChannel(2);
	}

	public static void stopChannel(int channel) {
		try {
			if (isMusicPlaying()) {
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

	private static boolean isSoundPlaying(int id) {
		int channel = 0;
		if (id == 16) channel = 1;
		if (id == 24) channel = 2;

		try {
			if (SoundManager.isPlayerStarted(channel) && SoundManager.playerSoundIds[channel] == id) return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	// true while channel 0 holds one of the ids 0..8
	private static boolean isMusicPlaying() {
		try {
			if (!SoundManager.isPlayerStarted(0))

				return false;
			if (SoundManager.playerSoundIds[0] <= 8)

				return true;
			return false;

		} catch (Exception ex) {

		}
		return false;
	}

	private static void playWorldMusic() {
		try {
			if (isSoundPlaying(0)) return;

			stopAllChannels();

			if (!hasFlagE(currentStage)) {
				if (currentWorld == 0) playSound(3);
				else if (currentWorld == 1) playSound(2);
				else if (currentWorld == 2) playSound(4);
				else if (currentWorld == 3) playSound(5);
			} else

				playSound(1);

		} catch (Exception ex) {

		}
	}

	public static void requestState(int st) {
		pendingState = st;
		stateChangePending = true;
	}

    static int subState;

    static boolean savedFlag;

    static int stateCounter;

    public static boolean tutorialMode;

    private static boolean firstLaunch;

    private void runState(final int stateEvent) {
        switch (gameState) {
            case 1:
                if (stateEvent == 0) {
                    GameCanvas.readResourceIndex("/128");
                    GameCanvas.textEncoding = "UTF-8";
                    sprites = new Channel[43];
                    fonts = new Channel[2];
                    levelSolved = new int[countStages(stagesPerWorld.length)];
                    savedWorldSelection = new int[4];
                    final byte[] data;
                    if ((data = GameCanvas.loadRecord("sonic")) == null) {
                        saveSettings();
                    } else {
                        musicEnabled = (data[0] == 1);
                        soundEffectsEnabled = (data[1] == 1);
                        savedFlag = (data[32] == 1);
                        for (int i = 0; i < savedWorldSelection.length; ++i) {
                            savedWorldSelection[i] = data[i + 33];
                        }
                        for (int j = 0; j < levelSolved.length; ++j) {
                            levelSolved[j] = data[j + 2];
                        }
                    }
                    GameCanvas.midlet.getAppProperty("URL-OPERATOR");
                }
                if (stateEvent == 1) {
                    requestState(2);
                }
                return;
            case 2:
                if (stateEvent == 0) {
                    GameScreen.loadPhase = 0;
                    startPhase(GameScreen.loadPhase);
                }
                if (stateEvent == 1) {
                    runLoadStep();
                    if (GameScreen.stateTime >= 3000 && GameScreen.finished) {
                        requestState(3);
                    }
                }
                if (stateEvent == 2 && (GameScreen.active || GameCanvas.forceRedraw) && GameScreen.stateTime < 3000) {
                    GameCanvas.graphics.setColor(0x896F7);
                    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                    sprites[41].drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
                }
                if (stateEvent == 3) {
                    sprites[41].free();
                    sprites[41] = null;
                }
                return;
            case 3:
                if (stateEvent == 0) {
                    resetPage(14);
                    GameScreen.menuEntries = buildButtonAreas(14);
                    GameScreen.menuPage = 14;
                }
                if (stateEvent == 1) {
                    if (isKeyState(32768, false)) {
                        GameScreen.musicEnabled = true;
                        GameScreen.soundEffectsEnabled = true;
                        playSound(29);
                        requestState(4);
                    } else if (isKeyState(65536, false)) {
                        GameScreen.musicEnabled = false;
                        GameScreen.soundEffectsEnabled = false;
                        requestState(4);
                    }

                    // Pressed state for the button icons while their key is held.
                    int value = isKeyHeld(12) ? 106 : 10;
                    int value2 = isKeyHeld(13) ? 109 : 66;

                    setCell(14, 2, 6, value);
                    setCell(14, 4, 6, value2);
                }
                if (stateEvent == 2) {
                    drawPage(14);
                }
                return;
            case 4:
                if (stateEvent == 0) {
                    resetPage(17);

                    for (int i = 1; i <= 5; ++i) {
                        setCellFlag(17, i, false);
                    }

                    GameScreen.loadPhase = 1;
                    GameScreen.stateAfterLoad = 6;
                    startPhase(GameScreen.loadPhase);
                    GameScreen.hintShown = true;
                }

                if (stateEvent == 1) {
                    runLoadStep();

                    if (GameScreen.loadHandoffPending && GameScreen.finished) {

                        if (GameScreen.dialogClosed) {
                            GameScreen.dialogClosed = false;

                            if (GameScreen.dialogTextId == 249 && GameScreen.dialogAnswer == 1) {
                                GameScreen.resumeRequested = true;
                                requestState(16);
                            }

                            return;
                        }

                        if (Hud.hasSave()) {
                            setCellFlag(17, 2, true);
                            setCellFlag(17, 3, true);

                            if (isKeyState(524288, false)) {
                                playSound(29);
                                requestState(16);
                            }

                            if (Hud.canResume()) {
                                setCellFlag(17, 4, true);
                                setCellFlag(17, 5, true);

                                if (isKeyState(262144, false)) {
                                    GameScreen.resumeRequested = true;
                                    requestState(16);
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

                            requestState(GameScreen.stateAfterLoad);
                            GameScreen.loadHandoffPending = false;
                            GameScreen.stateAfterLoad = -1;
                        }

                        // Default state for the promotions key and resume key icons
                        int promoKeyIcon = 99;
                        int resumeKeyIcon = 100;

                        // Different state for the promotions key and resume key icons if they are currently pressed
                        if (isKeyHeld(10)) {
                            promoKeyIcon = 119;
                        }
                        if (isKeyHeld(11)) {
                            resumeKeyIcon = 119;
                        }

                        setCell(17, 2, 6, promoKeyIcon);
                        setCell(17, 4, 6, resumeKeyIcon);
                    }
                }

                if (stateEvent == 2) {
                    drawPage(17);

                    if (!GameScreen.loadHandoffPending || !GameScreen.finished) {
                        final int percentage;
                        if ((percentage = GameScreen.loadStep * 100 / GameScreen.maxProgress) < 100) {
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
                updateLoading(stateEvent);
                return;
            case 6:
                updateStageMap(stateEvent);
                return;
            case 7:
                if (stateEvent == 0) {
                    resetPage(13);
                    GameScreen.menuEntries = buildButtonAreas(13);
                    GameScreen.pageSelection[13] = -1;
                }
                if (stateEvent == 1) {
                    if (GameScreen.dialogClosed) {
                        GameScreen.dialogClosed = false;

                        if (GameScreen.dialogTextId == 21 && GameScreen.dialogAnswer == 1) {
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
                                requestState(16);
                                break;
                            case 26:
                                playSound(29);
                                requestState(8);
                                break;
                            case 27:
                                playSound(29);
                                requestState(12);
                                break;
                            case 29:
                                playSound(29);
                                if (GameScreen.musicEnabled && !isSoundPlaying(0)) {
                                    playSound(7);
                                }
                                requestState(11);
                                break;
                            case 31:
                                playSound(29);
                                openDialog(21);
                                GameScreen.pageSelection[13] = -1;
                                break;
                            default:
                                break;
                        }
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(13, 8))) {
                        playSound(28);
                        requestState(6);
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
                if (stateEvent == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    drawPage(13);
                }
                return;
            case 8:
                updateOptions(stateEvent);
                return;
            case 9:
                updatePauseMenu(stateEvent);
                return;
            case 10:
                updateGame(stateEvent);
                return;
            case 11:
                GameScreen.aboutScroll = getCell(6, 3, 13);
                if (stateEvent == 0) {
                    leftButtonArea = getBounds(6, 5);
                    rightButtonArea = getBounds(6, 4);
                    resetPage(6);
                    final String text = GameScreen.appVersionText = GameCanvas.getText(43);
                    final String[] args = {GameCanvas.midlet.getAppProperty("MIDlet-Version")};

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
                    if (GameScreen.lastState == 22) {
                        setCell(6, 6, 6, 68);
                    }
                }
                if (stateEvent == 1) {
                    if (!SoundManager.isPlayerStarted(0)) {
                        playIfMusicEnabled(7);
                    }
                    if (isKeyState(65536, false) && !GameScreen.firstLaunch) {
                        playSound(28);
                        requestState(GameScreen.lastState);
                    } else if (!GameCanvas.isPointerPressed() && !GameCanvas.isPointerDragged(0) || !GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (!GameCanvas.isPointerPressed() && !GameCanvas.isPointerDragged(0) || !GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                            if (GameScreen.firstLaunch && GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(6, 6))) {
                                GameScreen.firstLaunch = false;
                                saveSettings();

                                if (Hud.hasSave()) {
                                    requestState(17);
                                    GameScreen.stopChannel(0);
                                } else {
                                    requestState(6);
                                    playSound(7);
                                }
                            }
                        } else {
                            if (GameScreen.aboutScroll == -2) {
                                GameScreen.aboutScroll = 0;
                            } else if (GameScreen.aboutScroll == -4) {
                                GameScreen.aboutScroll = -2;
                            }
                            setCell(6, 3, 13, GameScreen.aboutScroll + 4);
                        }
                    } else {
                        if (GameScreen.aboutScroll == 2) {
                            GameScreen.aboutScroll = 0;
                        }
                        setCell(6, 3, 13, GameScreen.aboutScroll - 2);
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

                    if (GameScreen.lastState == 22) {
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
                        if (GameScreen.lastState == 22) {
                            backCode = 111;
                        }
                    }

                    setCell(6, 5, 6, leftCode);
                    setCell(6, 4, 6, rightCode);
                    setCell(6, 6, 6, backCode);
                }
                if (stateEvent == 2) {
                    drawPage(6);
                }
                return;
            case 12:
                if (stateEvent == 0) {
                    resetPage(2);
                    GameScreen.helpEntry = 0;
                    GameScreen.menuEntries = buildButtonAreas(2);
                    GameScreen.pageSelection[2] = -1;
                    if (GameScreen.stageMenuOpen) {
                        setCellFlag(2, 1, true);
                    }
                }
                if (stateEvent == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(2, 5))) {
                        if (GameScreen.stageMenuOpen) {
                            requestState(9);
                        } else {
                            requestState(7);
                        }
                        playSound(28);
                    }
                    handleInput(2);
                    if (isKeyState(49184, false)) {
                        switch (getSelectedValue(2)) {
                            case 103:
                                requestState(14);
                                playSound(29);
                                break;
                            case 113:
                                requestState(13);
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
                if (stateEvent == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.stageMenuOpen) {
                        drawHud();
                    }
                    drawPage(2);
                }
                return;
            case 13:
                if (stateEvent == 0) {
                    leftButtonArea = getBounds(4, 5);
                    rightButtonArea = getBounds(4, 6);
                    resetPage(4);
                    GameScreen.helpEntry = 0;
                    if (GameScreen.stageMenuOpen) {
                        setCellFlag(4, 1, true);
                    }
                }
                if (stateEvent == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(4, 7))) {
                        requestState(GameScreen.lastState);
                        playSound(28);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.helpEntry < 0) {
                            GameScreen.helpEntry = GameScreen.guideEntries.length - 1;
                        }
                        playSound(29);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (++GameScreen.helpEntry >= GameScreen.guideEntries.length) {
                            GameScreen.helpEntry = 0;
                        }
                        playSound(29);
                    }

                    int targetPage;
                    int targetCell;
                    int targetField;
                    int targetValue;
                    if (GameScreen.guideEntries[GameScreen.helpEntry][0] == -1) {
                        setCell(4, 10, 12, -1);
                        setCell(4, 9, 12, -1);
                        setCell(4, 8, 6, -1);
                        targetPage = 3;
                        targetCell = 4;
                        targetField = 12;
                        targetValue = GameScreen.guideEntries[GameScreen.helpEntry][3];
                    } else {
                        setCell(4, 10, 12, GameScreen.guideEntries[GameScreen.helpEntry][3]);
                        setCell(4, 9, 12, GameScreen.guideEntries[GameScreen.helpEntry][2]);
                        setCell(4, 8, 6, GameScreen.guideEntries[GameScreen.helpEntry][1]);
                        targetPage = 4;
                        targetCell = 8;
                        targetField = 5;
                        switch (GameScreen.guideEntries[GameScreen.helpEntry][0]) {
                            case 0:
                                targetValue = 8;
                                break;
                            case 9:
                                targetValue = 7;
                                break;
                            case 10:
                                targetValue = 9;
                                break;
                            case 22:
                                targetValue = 12;
                                break;
                            case 34:
                                targetValue = 1;
                                break;
                            case 42:
                                targetValue = 10;
                                break;
                            default:
                                targetValue = -1;
                                break;
                        }
                    }
                    setCell(targetPage, targetCell, targetField, targetValue);

                    // Default state for next button icon
                    int nextIcon = 19;

                    // Default state for previous button icon
                    int prevIcon = 18;

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for next button icon if it is currently pressed
                    if (isKeyHeld(6)) {
                        nextIcon = 103;
                    }
                    // Different state for previous button icon if it is currently pressed
                    if (isKeyHeld(4)) {
                        prevIcon = 102;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(4, 6, 6, nextIcon);
                    setCell(4, 5, 6, prevIcon);
                    setCell(4, 7, 6, backCode);
                    setCellText(4, 4, -99, new StringBuffer().append(GameScreen.helpEntry + 1).append(" / ").append(GameScreen.guideEntries.length).toString());
                }
                if (stateEvent == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.stageMenuOpen) {
                        drawHud();
                    }
                    drawPage(4);
                    if (GameScreen.guideEntries[GameScreen.helpEntry][0] == -1) {
                        drawCell(3, 4, 0, 0);
                    }
                }
                return;
            case 14:
                if (stateEvent == 0) {
                    leftButtonArea = getBounds(3, 6);
                    rightButtonArea = getBounds(3, 7);
                    resetPage(3);
                    GameScreen.helpEntry = 0;
                    if (GameScreen.stageMenuOpen) {
                        setCellFlag(3, 1, true);
                    }
                }
                if (stateEvent == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(3, 8))) {
                        requestState(GameScreen.lastState);
                        playSound(28);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.helpEntry < 0) {
                            GameScreen.helpEntry = GameScreen.controlsTextIds.length - 1;
                        }
                        playSound(29);
                    }
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (++GameScreen.helpEntry >= GameScreen.controlsTextIds.length) {
                            GameScreen.helpEntry = 0;
                        }
                        playSound(29);
                    }

                    // Default state for next button icon
                    int nextIcon = 19;

                    // Default state for previous button icon
                    int prevIcon = 18;

                    // Default state for back button icon
                    int backCode = 9;

                    // Different state for next button icon if it is currently pressed
                    if (isKeyHeld(6)) {
                        nextIcon = 103;
                    }
                    // Different state for previous button icon if it is currently pressed
                    if (isKeyHeld(4)) {
                        prevIcon = 102;
                    }
                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        backCode = 108;
                    }

                    setCell(3, 7, 6, nextIcon);
                    setCell(3, 6, 6, prevIcon);
                    setCell(3, 8, 6, backCode);
                    setCell(3, 4, 12, GameScreen.controlsTextIds[GameScreen.helpEntry]);
                    setCellText(3, 5, -99, new StringBuffer().append(GameScreen.helpEntry + 1).append(" / ").append(GameScreen.controlsTextIds.length).toString());
                }
                if (stateEvent == 2 && (GameScreen.active || GameCanvas.forceRedraw)) {
                    if (GameScreen.stageMenuOpen) {
                        drawHud();
                    }
                    drawPage(3);
                }
                return;
            case 15:
                updateResults(stateEvent);
                return;
            case 16:
                if (stateEvent == 0) {
                    if (GameScreen.resumeRequested) {
                        GameScreen.resumeRequested = false;
                        Hud.resumeGame();
                    } else {
                        Hud.startGame("LOADING");
                    }
                    GameScreen.stopChannel(0);
                }
                if (stateEvent == 1) {
                    int action = 0;
                    switch (GameScreen.pressedKeys) {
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
                        requestState(6);
                    }
                }
                if (stateEvent == 2) {
                    Hud.paint(GameCanvas.graphics);
                }
                if (stateEvent == 4) {
                    Hud.setPaused(false);
                }
                if (stateEvent == 5) {
                    Hud.setPaused(true);
                }
                return;
            case 17:
                if (stateEvent == 0) {
                    resetPage(14);
                    setCell(14, 1, 12, 254);
                }
                if (stateEvent == 1) {
                    if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(14, 2))) {
                        playSound(29);
                        requestState(16);
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(14, 4))) {
                        playSound(28);
                        requestState(6);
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
                if (stateEvent == 2) {
                    drawPage(14);
                }
                return;
            case 18:
                return;
            case 20:
                return;
            case 21:
                if (stateEvent == 0) {
                    GameScreen.nextLoadPhase = 3;
                    GameScreen.stateAfterLoad = 6;
                    requestState(5);
                }
                return;
            case 22:
                if (stateEvent == 0) {
                    GameScreen.closingMusicStarted = false;
                    resetPage(15);
                    if (GameScreen.tutorialMode) {
                        GameScreen.storyPage = 0;
                        showStoryPage(0);
                    }
                }
                if (stateEvent == 1) {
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
                        updateStory();
                        int value3 = 68;

                        // Different state for back button icon if it is currently pressed
                        if (isKeyHeld(12)) {
                            value3 = 111;
                        }

                        setCell(12, 5, 6, value3);
                    } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(15, 11))) {
                        requestState(11);
                        if (GameScreen.closingMusicStarted) {
                            stopMusic();
                        }
                        playSound(29);
                    } else if (!GameScreen.closingMusicStarted) {
                        playSound(8);
                        GameScreen.closingMusicStarted = true;
                    }

                    int value4 = 68;

                    // Different state for back button icon if it is currently pressed
                    if (isKeyHeld(13)) {
                        value4 = 111;
                    }

                    setCell(15, 11, 6, value4);
                }
                if (stateEvent == 2) {
                    if (GameScreen.tutorialMode) {
                        sprites[40].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0);
                        drawPage(12);
                    } else {
                        drawPage(15);
                    }
                }
                return;
            default:
                new StringBuffer().append("State [").append(gameState).append("] is undefined.").toString();
        }
    }

    private static void startPhase(final int aPhase) {
        finished = false;
        loadHandoffPending = true;
        loadStep = 0;
        loadingMoreSegments = false;
        cameraLocked = false;
        loadPhase = aPhase;
        switch (aPhase) {
            case 0:
                maxProgress = 10;
                break;
            case 1:
                maxProgress = 15;
                break;
            case 2:
                maxProgress = 100;
                GameScreen.loadStep = 0;
                while (GameScreen.loadStep <= 12) {
                    processLoadStage();
                    ++GameScreen.loadStep;
                }
                loadStep = 0;
                break;
            case 3:
                maxProgress = 12;
                break;
        }
        tipStep = 0;
    }


    private static final short UI_PAGE_COUNT = 18;
    private static final byte SAVE_RECORD_SIZE = 100;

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
    private byte[] segmentScripts = null;
    public static int stepCount;
    private static Channel overlaySprite;
    private static int loadingSheetSlot;

    private void runLoadStep() {
            if (loadPhase == 0) {
                switch (loadStep) {
                    case 0:
                        loadPack("/1");
                        sprites[41] = loadSprite(41, 0x01, true, true);
                        break;
                    case 1:
                        loadBackdrop();
                        break;
                    case 2:
                        overlaySprite = loadSprite(34, 0x01, true, true);
                        finishLoad();
                        break;
                    case 3:
                        try {
                            loadTexts("/8", 0);
                        } catch (Exception ex) {
                        }
                        loadPack("/9");
                        break;
                    case 4:
                        loadPack("/9");
                        break;
                    case 5:
                        fonts[0] = loadSprite(0, 0x03, true, false);
                        fonts[1] = loadSprite(1, 0x01, true, false);
                        break;
                    case 6:
                        short[] ssData = (short[]) GameCanvas.readShorts(2);
                        fonts[0].setMapping(ssData);
                        fonts[1].setMapping(ssData);
                        break;
                    case 7:
                        finishLoad();

                        break;
                    case 8:
                        pageCells = new short[UI_PAGE_COUNT][][];
                        pageTemplates = new short[UI_PAGE_COUNT][][];
                        pageSelection = new int[UI_PAGE_COUNT];
                        pageScroll = new int[UI_PAGE_COUNT];

                        for (int slot = 0; slot < UI_PAGE_COUNT; slot++) {
                            pageCells[slot] = null;
                            pageTemplates[slot] = null;
                        }

                                    loadPack("/7");
                                    for (int slot = 0; slot < UI_PAGE_COUNT; slot++) {

                                            if (pageCells[slot] != null) {
                                                resetPage(slot);
                                            } else {
                                                byte[] data = readResource(slot);

                                                // first pass: count the entries, each an 8-byte header plus a type-dependent body
                                                int frameTotal = 0;
                                                for (int scan = 0; scan < data.length; frameTotal++) {
                                                    int frameKind = GameCanvas.readByte(data, scan) & 0xff;
                                                    scan += 8;

                                                    switch (frameKind) {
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
                                                pageTemplates[slot] = new short[frameTotal][];
                                                pageCells[slot] = new short[frameTotal][];
                                                for (int f = 0; f < frameTotal; f++) {

                                                    int frameKind = GameCanvas.readByte(data, pos) & 0xff;
                                                    int frameExtraCount = 1 + 4;

                                                    frameExtraCount += frameDataSize(frameKind);
                                                    pageTemplates[slot][f] = new short[frameExtraCount];

                                                    switch (frameKind) {

                                                        case 100:
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            pageTemplates[slot][f][5] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][6] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][7] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][9] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][10] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][11] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            break;
                                                        case 101:
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            pageTemplates[slot][f][5] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][6] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][7] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][9] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][10] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            pageTemplates[slot][f][11] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][12] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][13] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][14] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 102:
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            pageTemplates[slot][f][5] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][6] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][7] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][8] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 103:
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            pageTemplates[slot][f][5] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][6] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][7] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][8] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][9] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][10] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][11] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][12] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][13] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][14] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][15] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][16] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][17] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][18] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            break;
                                                        case 104:
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            pageTemplates[slot][f][5] =
                                                                    GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][6] = GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][7] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][8] =
                                                                    GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][9] =
                                                                    GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][10] =
                                                                    GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            pageTemplates[slot][f][11] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][12] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            pageTemplates[slot][f][13] = GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        default:
                                                            // any other kind is a bare header, as the first pass counts it
                                                            pos = readFrameHeader(data, pos, pageTemplates[slot][f]);
                                                            break;
                                                    }

                                                }
                                                resetPage(slot);
                                            }
                                        }

                                finishLoad();
                                break;
                    case 9:
                        try {
                            readSoundTable("/0");
                            SoundManager.initPlayers(30);
                            SoundManager.applyVolume(100);
                            loadPack("/6");
                            for (int slot = 0; slot < 30; slot++) {
                                if (slot > -1 && !SoundManager.hasSound(slot)) {
                                    
                                    try {
                                        byte[] data = readResource(slot);
                                        SoundManager.loadSound(data, 
                                                mediaTypeIndex(data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' ? "audio/x-wav" : (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R' ? data[6] == 'W' && data[7] == 'B' ? "audio/awb" : "audio/amr" : (data[0] == 'c' && data[1] == 'm' && data[2] == 'i' && data[3] == 'd' ? "audio/pmd" : (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/mpeg"))), true), slot);
                                    } catch (Exception e) {
                                    }
                                    
                                }
                            }
                            finishLoad();
                        } catch (Exception e) {
                        }
                        break;
                }
            } else if (loadPhase == 1) {
                switch (loadStep) {
                    case 0:
                        loadPack("/1");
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
                        ensurePlayerSprites();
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
            } else if (loadPhase == 2){
                freeSprites();
                if (segmentIndex < stageSegments[currentStage].length) {
                    loadingSegmentCode = stageSegments[currentStage][segmentIndex];
                }
                if (loadStep == 13 && extraSegment == null) {
                    loadStep = 6;
                    loadingSegmentCode = 47;
                    segmentIndex++;
                }
                if (loadStep == 1) {
                    if (hasFlagD(currentStage)) {
                        ringsTaken = new boolean[116][];
                    }
                    lastTime = 1091567620L;
                    saveSettings();
                }
                if (loadStep == 2) {
                    themeSheets = new Channel[2];
                    themeSheets[0] = new Channel();
                    themeSheets[1] = new Channel();
                } else if (loadStep == 3) {
                    int themeIndex = stageFlags[currentStage] & 0xff;
                    loadPack("/" + (Config.scale + themeIndex));
                } else if (loadStep == 4) {
                    themeSheets[0] = loadSprite(0, 0x01, true, true);
                    backdropWidth = themeSheets[0].getFrameWidth(0);
                } else if (loadStep == 5) {
                    themeSheets[1] = loadSprite(1, 0x01, true, true);
                } else if (loadStep == 6) {
                    finishLoad();
                    viewWidth = screenWidth;
                    viewHeight = screenHeight;
                    if (segmentIndex == 0) {
                        SoundManager.initLayers(viewWidth, viewHeight);
                    }
                } else if (loadStep == 7) {
                    loadPack("/" + (segmentPackBase + loadingSegmentCode));
                    Sprite.pathCount = 0;
                } else if (loadStep == 8) {
                    segmentSize = GameCanvas.readResource(0);
                    segmentTiles = GameCanvas.readResource(1);
                    segmentTransforms = GameCanvas.readResource(2);
                } else if (loadStep == 9) {
                    segmentCollision = GameCanvas.readResource(3);
                } else if (loadStep == 10) {
                    segmentObjects = GameCanvas.readResource(4);
                } else if (loadStep == 11) {
                    segmentScripts = GameCanvas.readResource(5);
                } else if (loadStep == 12) {
                    finishLoad();
                    if (loadingSegmentCode == 47) {
                        extraSegment = new GameMap(segmentTiles, segmentTransforms, segmentSize, segmentCollision, segmentObjects, segmentScripts, 0);
                        extraSegment.segmentCode = 47;
                        bonusBounds[0] = GameCanvas.readShort(segmentSize, 0) * 20;
                    } else {
                        layers[segmentIndex] = new GameMap(segmentTiles, segmentTransforms, segmentSize, segmentCollision, segmentObjects, segmentScripts, segmentIndex);
                        segmentLengths[segmentIndex] = GameCanvas.readShort(segmentSize, 0) * 20;
                        if (segmentIndex == stageSegments[currentStage].length || stageSegments[currentStage][segmentIndex] == 69) {
                            // scan the entries for type 102 with 3 at index 7 and take its time from index 2
                            int pos = 0;
                            short[] entry;
                            do {
                                if (pos >= segmentObjects.length) {
                                    break;
                                }
                                entry = new short[segmentObjects[pos++] & 0xff];
                                for (int k = 0; k < entry.length; k++) {
                                    entry[k] = (short) ((segmentObjects[pos] & 0xff) | ((segmentObjects[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (entry[0] == 102) {
                                    if (entry[7] == 3) {
                                        segmentLengths[segmentIndex] = entry[2] + 20;
                                    }
                                }
                            } while (entry[0] != 102 || entry[7] != 3);
                        }
                        if (segmentIndex < stageSegments[currentStage].length - 1) {
                            loadStep = 6;
                            loadingMoreSegments = true;
                            segmentIndex++;
                        }
                    }
                    segmentScripts = null;
                } else if (loadStep == 13) {
                    if (loadingMoreSegments) {
                        loadingMoreSegments = false;
                    }
                    loadPack("/1");
                    loadingSheetSlot = 0;
                } else if (loadStep >= 20 && loadStep < 84) {
                    if (loadingSheetSlot <= 31) {
                        new StringBuffer().append("_spr_loadingID = ").append(loadingSheetSlot).toString();
                        if (loadingSheetSlot == 1 || loadingSheetSlot == 8) {
                            if (hasFlagE(currentStage)) {
                                sprites[loadingSheetSlot] = null;
                            } else {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                            }
                        } else if (loadingSheetSlot == 14 && currentStage == countStages(stagesPerWorld.length) - 1) {
                            sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                        } else if (loadingSheetSlot == 9) {
                            sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                        } else if (loadingSheetSlot == 7) {
                            if (hasFlagA(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x0A, true, true);
                            } else if (hasFlagB(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x0C, true, true);
                            } else {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x09, true, true);
                            }
                        } else if (loadingSheetSlot == 18) {
                            sprites[loadingSheetSlot] = loadSpriteWithFlags(sprites[loadingSheetSlot], loadingSheetSlot, 1, 1, 117, true, true);
                        } else if (loadingSheetSlot == 28 || loadingSheetSlot == 20 || loadingSheetSlot == 23 || loadingSheetSlot == 24
                                || loadingSheetSlot == 25 || loadingSheetSlot == 27 || loadingSheetSlot == 30 || loadingSheetSlot == 18
                                || loadingSheetSlot == 17) {
                            sprites[loadingSheetSlot] = null;
                        } else if (loadingSheetSlot == 11) {
                            if (!hasType0(currentStage) && !hasFlagE(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else {
                                sprites[loadingSheetSlot] = null;
                            }
                        } else if (loadingSheetSlot == 4 || loadingSheetSlot == 31) {
                            if (!hasFlagE(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else {
                                sprites[loadingSheetSlot] = null;
                            }
                        } else if (loadingSheetSlot == 5 || loadingSheetSlot == 16 || loadingSheetSlot == 19 || loadingSheetSlot == 15) {
                            if (hasType0(currentStage) && loadingSheetSlot == 5) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else if (hasType2(currentStage) && loadingSheetSlot == 16) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else if (hasType3(currentStage) && loadingSheetSlot == 19) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else if (hasType1(currentStage) && loadingSheetSlot == 15) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                            } else {
                                sprites[loadingSheetSlot] = null;
                            }
                        } else if (loadingSheetSlot == 12) {
                            if (hasFlagE(currentStage)) {
                                sprites[loadingSheetSlot] = null;
                            } else if (hasType0(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                                sprites[loadingSheetSlot].setPalette(0);
                            } else if (hasType2(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x04, false, false);
                                sprites[loadingSheetSlot].setPalette(2);
                            } else if (hasType3(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x08, false, false);
                                sprites[loadingSheetSlot].setPalette(3);
                            } else if (hasType1(currentStage)) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x02, false, false);
                                sprites[loadingSheetSlot].setPalette(1);
                            }
                        } else if (loadingSheetSlot == 6) {
                            sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, true, true);
                        } else if (loadingSheetSlot == 0) {
                            if (hasFlagA(currentStage) || hasFlagB(currentStage)) {
                                if (sprites[loadingSheetSlot] != null) {
                                    sprites[loadingSheetSlot].free();
                                    sprites[loadingSheetSlot] = null;
                                }
                            } else if (sprites[loadingSheetSlot] == null) {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                            }
                        } else if (loadingSheetSlot == 10) {
                            if (!hasFlagA(currentStage)) {
                                if (sprites[loadingSheetSlot] != null) {
                                    sprites[loadingSheetSlot].free();
                                    sprites[loadingSheetSlot] = null;
                                }
                            } else {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                            }
                        } else if (loadingSheetSlot == 42) {
                            if (!hasFlagB(currentStage)) {
                                if (sprites[loadingSheetSlot] != null) {
                                    sprites[loadingSheetSlot].free();
                                    sprites[loadingSheetSlot] = null;
                                }
                            } else {
                                sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                            }
                        } else if (loadingSheetSlot != 29 || hasFlagE(currentStage)) {
                            sprites[loadingSheetSlot] = reloadSprite(sprites[loadingSheetSlot], loadingSheetSlot, 0x01, false, false);
                        }
                    }
                    loadingSheetSlot++;
                } else if (loadStep == 84) {
                    finishLoad();
                } else if (loadStep == 85) {
                    GameMap.startLevel();
                    updateCamera();
                    stageMenuOpen = false;
                } else if (loadStep == 86) {
                    if (!timedStage) {
                        elapsedTime = 0;
                    } else {
                        elapsedTime = stageTimes[currentStage][0];
                    }
                    Player2.resetGrabFrames();
                }
            } else if (loadPhase == 3) {
                processLoadStage();
            }
        
        if (!finished && ++loadStep >= maxProgress) {
                segmentCollision = null;
                segmentObjects = null;
                segmentTiles = null;
                segmentSize = null;
                segmentTransforms = null;
            finished = true;
        }
    }

    private static Channel loadSprite(int index, int flags, boolean buildPalettes, boolean cacheModules) {
        return loadSpriteWithFlags(null, index, flags, 0, 0, buildPalettes, cacheModules);
    }

    private static Channel reloadSprite(Channel sprite, int index, int flags, boolean buildPalettes, boolean cacheModules) {
        return loadSpriteWithFlags(sprite, index, flags, 0, 0, buildPalettes, cacheModules);
    }

    private static Channel loadSpriteWithFlags(Channel sprite, int index, int flags, int mode, int value, boolean buildPalettes, boolean cacheModules) {
        if (sprite == null) {
            sprite = new Channel();
        }
        sprite.load(GameCanvas.readResource(index), 0);
        if (currentPath == "/1") {
            int[] defaults = defaultSheetOptions;
            for (int i = 0; i < sheetOptions.length; i++) {
                if (sheetOptions[i][0] == index) {
                    defaults = sheetOptions[i];
                    break;
                }
            }
            int[] sheetOptionRow = defaults;
            if (defaults[0] != 43) {
                buildPalettes = (sheetOptionRow[1] & 8) != 0;
                cacheModules = (sheetOptionRow[2] & 0x10) != 0;
                flags = sheetOptionRow[3];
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
                if (buildPalettes) {
                    sprite.buildPalette(bit, 0, -1, -1);
                }
            }
        }

        if (buildPalettes && cacheModules) {
            sprite.cacheImages();
        }
        return sprite;
    }

    private static boolean ensurePlayerSprites() {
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
        byte[] data = new byte[SAVE_RECORD_SIZE];
        data[0] = (byte) (musicEnabled ? 1 : 0);
        data[1] = (byte) (soundEffectsEnabled ? 1 : 0);
        data[32] = (byte) (savedFlag ? 1 : 0);
        for (int i = 0; i < savedWorldSelection.length; i++) {
            data[i + 33] = (byte) savedWorldSelection[i];
        }
        for (int i = 0; i < levelSolved.length; i++) {
            data[i + 2] = (byte) levelSolved[i];
        }
        try {
            GameCanvas.saveBytes("sonic", data);
        } catch (Exception ex) {
        }
    }

    private static int getSegmentListLength(int listNo) {
        int[] indices = GameMap.getLayerIndices(listNo);
        if (indices.length == 1 && indices[0] == -1) {
            return 0;
        } else {
            int listLength = 0;
            for (int i = 0; i < indices.length; i++) {
                listLength += segmentLengths[indices[i]];
            }
            return listLength;
        }
    }

    private static int getLengthBeforeList(int endList) {
        int lengthBefore = 0;
        for (int i = 0; i < endList; i++) {
            lengthBefore += getSegmentListLength(i);
        }
        return lengthBefore;
    }

    private static String formatTime(long millis) {
        long hours = (millis / 1000) / 3600;
        long minutes = (millis / 1000) / 60 % 60;
        long seconds = (millis / 1000) % 60;
        String mins = minutes < 10 ? ("0" + minutes) : ("" + minutes);
        String secs = seconds < 10 ? ("0" + seconds) : ("" + seconds);
        return hours == 0 ? (mins + ":" + secs) : (hours + ":" + mins + ":" + secs);
    }

    public static int getDistanceMeters() {
        return ((Sprite.player.params[21] >> 8) * 92) / 2000;
    }

    private static String getDistanceText() {
        return new StringBuffer().append((Sprite.player.params[21] >> 8) * 92 / 2000).append(GameCanvas.getText(272)).toString();
    }
    public static int selectedRow;
    private static boolean transitioning;
    private static int[] thirdSlotPos;
    public static boolean autoOpened;
    public static boolean optionEnabled;

    private void updateStageMap(int stateEvent) {
        if (stateEvent == 0) {
            menuIndex = 0;
            goalsMet = null;
            stageMenuOpen = false;
            finishReached = false;
            cameraControl = 0;
            resetAnimState();
            if (lastState == 4) {
                resetPage(0);
            }
            starTotal = countStars();
            for (int world = 0; world < stagesPerWorld.length; world++) {
                refreshWorldStages(0, world);
            }
            pageSelection[0] = worldSelection[currentWorld];
            pausedInStage = false;
            if (musicEnabled && lastState != 7 && !isSoundPlaying(0)) {
                playSound(7);
            }
            if (newStageStarted) {
                if (hasFlagE(currentStage) && isStageCleared(currentStage)) {
                    storyPage = 0;
                    autoOpened = true;
                    menuIndex = 2;
                    showStoryPage(storyPage);
                    newStageStarted = false;
                } else if (!isStageCleared(currentStage) || levelSolved[currentStage + 1] != 0) {
                    newStageStarted = false;
                }
            }
            if (musicEnabled && !isSoundPlaying(7) && hintShown) {
                hintShown = false;
            }
            menuEntries = buildButtonAreas(0);
            focusIndex = pageSelection[0];
        }
        if (stateEvent == 1) {
            switch (menuIndex) {
                case 0:
                    {
                        frameCounter = 0;
                        setCellFlag(0, 34, true);
                        setCellFlag(0, 35, true);
                        setCell(0, 33, 12, worldNameTexts[currentWorld]);
                        if (currentWorld == 0) {
                            setCellFlag(0, 34, false);
                        }
                        if (currentWorld == stagesPerWorld.length - 1) {
                            setCellFlag(0, 35, false);
                        }
                        selection: {
                            if (handleInput(0) && !isMoving()) {
                                worldSelection[currentWorld] = pageSelection[0];
                                currentStage = pageSelection[0];
                                savedWorldSelection[currentWorld] = pageSelection[0];
                                setCellText(0, 37, -99, new StringBuffer().append(starTotal).append("/")
                                        .append(countStages(stagesPerWorld.length) * 3).toString());
                                for (int cell = 38; cell <= 40; cell++) {
                                    int stars = 0;
                                    for (int bit = 0; bit < 3; bit++) {
                                        stars += (levelSolved[pageSelection[0]] & 1 << bit) == 0 ? 0 : 1;
                                    }
                                    if (cell - 38 < stars) {
                                        setCell(0, cell, 6, 11);
                                    } else {
                                        setCell(0, cell, 6, 12);
                                    }
                                }
                                if (GameCanvas.isInputReady() && (GameCanvas.isPointerIn(getBounds(0, 42))
                                        || GameCanvas.isPointerIn(getBounds(0, 1 + pageSelection[0] + currentWorld)))) {
                                    if (focusIndex != currentStage) {
                                        // the first tap on a level only moves the focus to it
                                        playSound(29);
                                        focusIndex = currentStage;
                                        break selection;
                                    }
                                    playSound(29);
                                    if ((levelSolved[currentStage] & 0x20) == 0 && currentStage < storyTable.length
                                            && storyTable[currentStage].length > 0) {
                                        storyPage = 0;
                                        autoOpened = false;
                                        menuIndex = 2;
                                        showStoryPage(storyPage);
                                    } else {
                                        menuIndex = 1;
                                        setupStageDetail(1);
                                    }
                                } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(0, 41))) {
                                    playSound(29);
                                    requestState(7);
                                } else if (currentWorld > 0 && GameCanvas.isInputReady()
                                        && GameCanvas.isPointerIn(getBounds(0, 34))) {
                                    playSound(29);
                                    moveDelta = -1;
                                    moveCounter = GameCanvas.screenWidth / moveSpeed;
                                } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(0, 35))) {
                                    if (currentWorld < 3) {
                                        playSound(29);
                                    }
                                    if (getCell(0, 35, 8) == 1) {
                                        moveDelta = 1;
                                        moveCounter = GameCanvas.screenWidth / moveSpeed;
                                    }
                                }
                            }
                            characterAnim = 2;
                            if (!isMoving()) {
                                characterAnim = 3;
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
                        updateStageDetail(1);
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
                    updateStory();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    updateWorldGate();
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
        if (stateEvent == 2 && (active || GameCanvas.forceRedraw)) {
            if (menuIndex == 1) {
                drawPage(1);
                return;
            }
            drawPage(0);
            int x;
            int y;
            if (transitioning) {
                int nextWorldCell = 1 + (currentWorld + 1 << 3);
                int lastLevelCell = 7 + (currentWorld << 3);
                if (worldGatePhase <= 4) {
                    x = pageCells[0][lastLevelCell][2] + (walkStepCount - walkStepsLeft) * walkStepX;
                    y = pageCells[0][lastLevelCell][3] + (walkStepCount - walkStepsLeft) * walkStepY;
                } else {
                    x = pageCells[0][nextWorldCell][2] - walkStepsLeft * walkStepX;
                    y = pageCells[0][nextWorldCell][3] - walkStepsLeft * walkStepY;
                }
            } else {
                int levelCell = 1 + pageSelection[0] + currentWorld;
                x = pageCells[0][levelCell][2] - walkStepsLeft * walkStepX;
                y = pageCells[0][levelCell][3] - walkStepsLeft * walkStepY;
            }
            if (!isMoving() && characterFlipped) {
                characterFlipped = false;
            }
            int frames = sprites[characterSheet].getFrameCount(characterAnim);
            sprites[characterSheet].drawFrame(GameCanvas.graphics, characterAnim, GameCanvas.animTick % frames, x, y, characterFlipped ? 1 : 0);
            if (characterAnim == 141 || characterAnim == 142) {
                int effectFrames = sprites[7].getFrameCount(22);
                sprites[7].drawFrame(GameCanvas.graphics, 22, GameCanvas.animTick % effectFrames, x, y, 0);
            }
            if (menuIndex == 2) {
                drawPage(12);
                return;
            }
            if (menuIndex == 3 && !transitioning) {
                drawPage(16);
                setCellText(0, 37, -99, new StringBuffer().append(starTotal).append("/")
                        .append(countStages(stagesPerWorld.length) * 3).toString());
            }
        }
    }

    private static boolean isMoving() {
        if (gameState == 6 && (walkStepX != 0 || walkStepY != 0)) {
            return true;
        }
        return false;
    }

    private static void refreshWorldStages(int layer, int world) {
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
            int end = cell + stagesPerWorld[world];
            for (; cell < end; cell++) {
                short level;
                if ((level = getCell(0, cell, 12)) != 0 && !isStageCleared(level - 1)) {
                    if (getCell(0, cell, 6) != 4 && getCell(0, cell, 6) != 5) {
                        setCell(0, cell, 6, 6);
                    } else {
                        setCell(0, cell, 6, 5);
                    }
                } else {
                    if (lastState != 5) {
                        worldSelection[world] = level;
                    }
                    if (getCell(0, cell, 6) != 5 && getCell(0, cell, 6) != 4) {
                        setCell(0, cell, 6, 3);
                        if (isStageCleared(level)) {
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
            if (isStageCleared(getCell(0, end - 1, 12)) && lastState == 4 && (world == 0 || savedWorldSelection[world] > 0)) {
                worldSelection[world] = savedWorldSelection[world];
            }
        }
    }

    private static int countStages(int worldCount) {
        int total = 0;
        for (int world = 0; world < worldCount; world++) {
            total += stagesPerWorld[world];
        }
        return total;
    }

    private static boolean isStageCleared(int level) {
        if ((levelSolved[level] & 7) != 0) {
            return true;
        }
        return false;
    }

    private static int countStars() {
        int total = 0;
        for (int world = 0; world < stagesPerWorld.length; world++) {
            int stars = 0;
            int start = 0;
            int size = stagesPerWorld[world];
            if (world > 0) {
                start = countStages(world);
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
        if (world < stagesPerWorld.length - 1 && isStageCleared(countStages(world + 1) - 1)
                && countStars() >= starsNeeded[world]) {
            return true;
        }
        return false;
    }

    private static void setWorldBar(boolean enabled) {
        for (int cell = 32; cell <= 37; cell++) {
            setCellFlag(0, cell, enabled);
        }
        if (enabled) {
            setCellFlag(0, 34, true);
            setCellFlag(0, 35, true);
            if (currentWorld == 0) {
                setCellFlag(0, 34, false);
            }
            if (currentWorld == stagesPerWorld.length - 1) {
                setCellFlag(0, 35, false);
            }
        }
    }

    private static void setPlayBackButtons(boolean enabled) {
        setCellFlag(0, 41, enabled);
        setCellFlag(0, 42, enabled);
    }

    private static void updateWorldGate() {
        if (transitioning) {
            switch (worldGatePhase) {
                case 4:
                    {
                        int nextWorldCell = 1 + (currentWorld + 1 << 3);
                        int lastLevelCell = 7 + (currentWorld << 3);
                        if (!isMoving()) {
                            int dx = pageCells[0][nextWorldCell][2] - pageCells[0][lastLevelCell][2];
                            int dy = pageCells[0][nextWorldCell][3] - pageCells[0][lastLevelCell][3];
                            walkStepCount = walkStepsLeft = dx / 7;
                            walkStepX = dx / walkStepsLeft;
                            walkStepY = dy / walkStepsLeft;
                            break;
                        }
                        handleInput(0);
                        if (pageCells[0][lastLevelCell][2] + (walkStepCount - walkStepsLeft) * walkStepX >= GameCanvas.screenWidth) {
                            worldGatePhase = 5;
                            // scroll the map one screen to the left
                            for (int cell = 0; cell < 32; cell++) {
                                pageCells[0][cell][2] -= GameCanvas.screenWidth;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        handleInput(0);
                        if (!isMoving()) {
                            characterAnim = 141;
                            worldGatePhase = 6;
                            GameCanvas.animTick = 0;
                        }
                        break;
                    }
                case 6:
                    if (GameCanvas.animTick >= sprites[characterSheet].getFrameCount(characterAnim) - 1) {
                        worldGatePhase = 7;
                        characterAnim = 142;
                        GameCanvas.animTick = 0;
                        if (characterSheet == 0) {
                            characterSheet = 42;
                            break;
                        }
                        if (characterSheet == 42) {
                            characterSheet = 10;
                            break;
                        }
                        characterSheet = 0;
                    }
                    break;
                case 7:
                    if (GameCanvas.animTick >= sprites[characterSheet].getFrameCount(characterAnim) - 1) {
                        currentWorld++;
                        pageSelection[0]++;
                        transitioning = false;
                        setPlayBackButtons(true);
                        setWorldBar(true);
                        menuIndex = 0;
                        dirty = false;
                    }
                    break;
                default:
                    break;
            }
        } else if (worldGatePhase == 3 && isKeyState(16416, false)) {
            playSound(29);
            transitioning = true;
            worldGatePhase = 4;
            characterAnim = 2;
        } else if (isKeyState(524288, false) && currentWorld < stagesPerWorld.length - 1 && worldGatePhase != 3
                && GameCanvas.isInputReady()) {
            playSound(29);
            moveDelta = 1;
            moveCounter = GameCanvas.screenWidth / moveSpeed;
            menuIndex = 0;
        } else if (isKeyState(262144, false) && currentWorld > 0 && worldGatePhase != 3 && GameCanvas.isInputReady()) {
            playSound(29);
            moveDelta = -1;
            moveCounter = GameCanvas.screenWidth / moveSpeed;
            menuIndex = 0;
        }
        setCell(0, 33, 12, worldNameTexts[currentWorld]);
    }

    private static void showWorldGate(int phase) {
        setWorldBar(true);
        setPlayBackButtons(false);
        resetPage(16);
        worldGatePhase = phase;
        String message = null;
        switch (worldGatePhase) {
            case 0:
                message = new StringBuffer().append(GameCanvas.getText(262)).append("").append("#BOSS#")
                        .append(GameCanvas.getText(263)).append(" ").append(starsNeeded[currentWorld]).append("")
                        .append("#STAR#").append(GameCanvas.getText(264)).toString();
                break;
            case 1:
                message = new StringBuffer().append(GameCanvas.getText(262)).append("").append("#BOSS#")
                        .append(GameCanvas.getText(264)).toString();
                break;
            case 2:
                message = new StringBuffer().append(GameCanvas.getText(261)).append(" ").append(starsNeeded[currentWorld])
                        .append("").append("#STAR#").append(GameCanvas.getText(264)).toString();
                break;
            case 3:
                setWorldBar(false);
                for (int cell = 1; cell <= 3; cell++) {
                    setCellFlag(16, cell, false);
                }
                for (int cell = 4; cell <= 8; cell++) {
                    if ((currentWorld != 2 || cell != 8) && cell != 6) {
                        setCellFlag(16, cell, true);
                    }
                }
                message = new StringBuffer().append(GameCanvas.getText(258))
                        .append(currentWorld == 2 ? "" : new StringBuffer().append(" ").append(GameCanvas.getText(259)).toString())
                        .toString();
                setCell(16, 4, 12, worldNameTexts[currentWorld + 1]);
                setCell(16, 8, 5, currentWorld == 0 ? 10 : 9);
                setCell(16, 8, 6, 3);
                setCellText(16, 5, -97, message);
                dirty = true;
                break;
            default:
                break;
        }
        if (worldGatePhase != 3) {
            setWorldGateText(message);
        }
        menuIndex = 3;
    }

    private static void setWorldGateText(String text) {
        int bossIndex = text.indexOf("#BOSS#");
        String withBoss;
        int starIndex = (withBoss = GameCanvas.replaceAll(text, "#BOSS#", "\u2799")).indexOf("#STAR#");
        String wrapped = GameCanvas.replaceAll(withBoss, "#STAR#", "\u2799");
        short boxX = getCell(16, 1, 2);
        short boxY = getCell(16, 1, 3);
        short boxWidth = getCell(16, 1, 5);
        short boxHeight = getCell(16, 1, 6);
        Channel font;
        short[] lines = (font = fonts[getCell(16, 1, 7)]).wrapText(wrapped, boxWidth, false);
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
            font.measureText(prefix, null);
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
            font.measureText(prefix, null);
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

    private static void showGoalRows(int layer, int level, int firstCell, int lastCell) {
        if (stageGoals[level][0] == -1) {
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
        if (stageGoals[level].length / 2 == 3) {
            shift = (getCell(layer, extraCell, 2) - getCell(layer, timeIconCell, 2)) / 2;
        }
        if (!isTimedStage(level) && stageGoals[level][0] != 25 && stageGoals[level][2] != 25 && stageGoals[level][4] != 25) {
            shift += (getCell(layer, timeIconCell, 2) - getCell(layer, iconCell, 2)) / 2;
        }
        for (int cell = firstCell; cell <= lastCell; cell++) {
            setCell(layer, cell, 2, getCell(layer, cell, 2) + shift);
        }
        for (int goal = 0; goal < 3; goal++) {
            int starFrame = (levelSolved[level] & 1 << goal) != 0 ? 11 : 12;
            if (gameState == 9) {
                starFrame = goalsMet[goal] == 1 ? 11 : 12;
            }
            setCell(layer, firstCell + goal * stride, 6, starFrame);
            if (starFrame == 12) {
                setCell(layer, labelCell + goal * stride, 8, 4);
                setCell(layer, timeCell + goal * stride, 8, 4);
            }
            if (stageGoals[level][goal << 1] == 22 && stageGoals[level][(goal << 1) + 1] == -1) {
                setCellText(layer, labelCell + goal * stride, goal - 89, GameCanvas.getText(63));
            } else if (stageGoals[level][goal << 1] != 25 && stageGoals[level][goal << 1] != 26
                    && stageGoals[level][goal << 1] != 28) {
                if (stageGoals[level][goal << 1] == 24) {
                    setCellText(layer, labelCell + goal * stride, goal - 89,
                            new StringBuffer().append(stageGoals[level][(goal << 1) + 1]).append(GameCanvas.getText(272))
                                    .toString());
                } else {
                    setCellText(layer, labelCell + goal * stride, goal - 89,
                            new StringBuffer().append("").append(stageGoals[level][(goal << 1) + 1]).toString());
                }
            } else {
                int cell = labelCell + goal * stride;
                int icon;
                switch (stageGoals[level][goal << 1]) {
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
                if (stageGoals[level][goal << 1] == 25) {
                    setCell(layer, iconCell + goal * stride, 2, getCell(layer, extraCell + goal * stride, 2));
                }
            }
            setCell(layer, iconCell + goal * stride, 6, stageGoals[level][goal << 1]);
            if (isTimedStage(level)) {
                if (stageTimes[currentStage][goal + 2] != -1) {
                    setCellFlag(layer, timeCell + goal * stride, true);
                    setCellFlag(layer, timeIconCell + goal * stride, true);
                    setCellText(layer, timeCell + goal * stride, goal - 86,
                            new StringBuffer().append(stageTimes[currentStage][goal + 2] / 1000)
                                    .append(GameCanvas.getText(273)).toString());
                }
            } else {
                setCell(layer, extraCell + goal * stride, 2,
                        GameCanvas.screenWidth - getCell(layer, firstCell + goal * stride, 2));
            }
        }
        for (int pair = 3; pair < stageGoals[currentStage].length / 2; pair++) {
            setCellFlag(layer, extraCell + (stageGoals[currentStage][(pair << 1) + 1] - 1) * stride, true);
            setCell(layer, extraCell + (stageGoals[currentStage][(pair << 1) + 1] - 1) * stride, 6,
                    stageGoals[currentStage][pair << 1]);
        }
    }

    private static void setupStageDetail(int mode) {
        resetPage(1);
        showGoalRows(1, currentStage, 12, 29);
        setCell(1, 2, 12, worldNameTexts[currentWorld]);
        setCell(1, 3, 12, 74 + currentStage);
        int level;
        int badge = hasFlagE(level = currentStage) ? 73 : isTimedStage(level) ? 72 : hasFlagD(level) ? 70 : 69;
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
        if (characterSheet == 10) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 7, 2));
            setCell(1, 6, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, getCell(1, 8, 2));
            setCell(1, 7, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, savedX);
            setCell(1, 8, 3, savedY);
            frontSlot = 0;
        } else if (characterSheet == 42) {
            short savedX = getCell(1, 6, 2);
            short savedY = getCell(1, 6, 3);
            setCell(1, 6, 2, getCell(1, 8, 2));
            setCell(1, 6, 3, getCell(1, 8, 3));
            setCell(1, 8, 2, getCell(1, 7, 2));
            setCell(1, 8, 3, getCell(1, 7, 3));
            setCell(1, 7, 2, savedX);
            setCell(1, 7, 3, savedY);
            frontSlot = 2;
        } else {
            frontSlot = 1;
        }
        firstSlotPos[0] = getCell(1, 6, 2);
        firstSlotPos[1] = getCell(1, 6, 3);
        secondSlotPos[0] = getCell(1, 7, 2);
        secondSlotPos[1] = getCell(1, 7, 3);
        thirdSlotPos[0] = getCell(1, 8, 2);
        thirdSlotPos[1] = getCell(1, 8, 3);
        for (int slot = 0; slot < 3; slot++) {
            if (slot == frontSlot) {
                slotScales[slot] = 100;
            } else {
                slotScales[slot] = 70;
            }
        }
        carouselTurn = 0;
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
    static boolean timedStage;
    public static boolean endReached;
    public static boolean scrollStopped;
    public static boolean stageEntered;
    
    private static void updateStageDetail(int step) {
        if (carouselTurn == 0) {
            firstToSecondStep[0] = (secondSlotPos[0] - firstSlotPos[0]) / 3;
            firstToSecondStep[1] = (secondSlotPos[1] - firstSlotPos[1]) / 3;
            secondToThirdStep[0] = (thirdSlotPos[0] - secondSlotPos[0]) / 3;
            secondToThirdStep[1] = (thirdSlotPos[1] - secondSlotPos[1]) / 3;
            thirdToFirstStep[0] = (firstSlotPos[0] - thirdSlotPos[0]) / 3;
            thirdToFirstStep[1] = (firstSlotPos[1] - thirdSlotPos[1]) / 3;
            if (frontSlot==0) {
                setCell(1, 11,12, 68);
                if(getCell(1, 6, 6)==140) {
                    setCellFlag(1, 31, false);
                    setCellFlag(1, 11, false);
                } else {
                    setCellFlag(1, 31, true);
                    setCellFlag(1, 11, true);
                }
            } else if (frontSlot==1) {
                setCell(1, 11,12, 66);
                setCellFlag(1, 31, true);
                setCellFlag(1, 11, true);
            } else if (frontSlot==2) {
                setCell(1, 11,12, 67);
                if(getCell(1, 8, 6)==140) {
                    setCellFlag(1, 31, false);
                    setCellFlag(1, 11, false);
                } else {
                    setCellFlag(1, 31, true);
                    setCellFlag(1, 11, true);
                }
            }
            shrinkingSlot = frontSlot = -1;
            if (isKeyState(49184, false) && GameCanvas.isInputReady()) {
                if (getCell(1, 6, 6)!=140 && getCell(1, 11,12)==68) {
                    stageFlags[currentStage] |= 262144; //Enable stage flag 18
                    stageFlags[currentStage] &= -2097153; //Disable stage flag 21
                } else if (getCell(1, 8, 6)!=140 && getCell(1, 11,12)==67) {
                    stageFlags[currentStage] |= 2097152; //Enable stage flag 21
                    stageFlags[currentStage] &= -262145; //Disable stage flag 18
                } else if (getCell(1, 11,12)==66) {
                    stageFlags[currentStage] &= -2097153; //Disable stage flag 21
                    stageFlags[currentStage] &= -262145; //Disable stage flag 18
                } else return;
                playSound(29);
                try {
                    Thread.sleep(50);
                } catch(Exception ex) {}
                nextLoadPhase = 2;
                stateAfterLoad = 10;
                timedStage = isTimedStage(currentStage);
                requestState(5);
                if(currentStage!=countStages(stagesPerWorld.length)-1 && !isStageCleared(currentStage)) {
                    newStageStarted = true;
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
                carouselTurn = 3;
                return;
            } else
            if (isKeyState(8256, false) && GameCanvas.isInputReady()) {
                playSound(29);
                carouselTurn = -3;
                return;
            }
        } else {
            if (carouselTurn > 0) {
                carouselTurn--;
                firstSlotPos[0] += firstToSecondStep[0];
                firstSlotPos[1] += firstToSecondStep[1];
                secondSlotPos[0] += secondToThirdStep[0];
                secondSlotPos[1] += secondToThirdStep[1];
                thirdSlotPos[0] += thirdToFirstStep[0];
                thirdSlotPos[1] += thirdToFirstStep[1];
                setCell(1, 6, 2, firstSlotPos[0]);
                setCell(1, 6, 3, firstSlotPos[1]);
                setCell(1, 7, 2, secondSlotPos[0]);
                setCell(1, 7, 3, secondSlotPos[1]);
                setCell(1, 8, 2, thirdSlotPos[0]);
                setCell(1, 8, 3, thirdSlotPos[1]);
                if (shrinkingSlot == -1) {
                    for(int i=0;i<slotScales.length;i++) {
                        if (slotScales[i] > 70) {
                            shrinkingSlot = i;
                            frontSlot = (i==0) ? 2 : i-1;
                            break;
                        }
                    }
                }
            } else {
                carouselTurn++;
                firstSlotPos[0] -= thirdToFirstStep[0];
                firstSlotPos[1] -= thirdToFirstStep[1];
                secondSlotPos[0] -= firstToSecondStep[0];
                secondSlotPos[1] -= firstToSecondStep[1];
                thirdSlotPos[0] -= secondToThirdStep[0];
                thirdSlotPos[1] -= secondToThirdStep[1];
                setCell(1, 6, 2, firstSlotPos[0]);
                setCell(1, 6, 3, firstSlotPos[1]);
                setCell(1, 7, 2, secondSlotPos[0]);
                setCell(1, 7, 3, secondSlotPos[1]);
                setCell(1, 8, 2, thirdSlotPos[0]);
                setCell(1, 8, 3, thirdSlotPos[1]);
                if (shrinkingSlot == -1) {
                    for(int i=0;i<slotScales.length;i++) {
                        if (slotScales[i] > 70) {
                            shrinkingSlot = i;
                            frontSlot = (i==2) ? 0 : i+1;
                            break;
                        }
                    }
                }
            }
            if (shrinkingSlot != -1) {
                slotScales[shrinkingSlot] -= 10;
                slotScales[frontSlot] += 10;
            }
        }
    }
    private static void updateStory() {
        frameCounter++;
        int[][] table = storyTable;
        if(altSequence) table = altStoryTable;
        if(table.length<=currentStage || storyPage >= table[currentStage].length/2) {
            setPlayBackButtons(true);
            setWorldBar(true);
            if(altSequence) {
                altSequence = false;
                if(currentStage < countStages(stagesPerWorld.length)-1) {
                    showWorldGate(3);
                }
                return;
            }
            levelSolved[currentStage] |= 32;
            saveSettings();
            menuIndex = 1;
            setupStageDetail(1);
            setCellFlag(0, 41, true);
            setCellFlag(0, 42, true);
            return;
        }
        if (isKeyState(16416, false) && GameCanvas.isInputReady()) {
            showStoryPage(++storyPage);
            playSound(29);
            return;
        } else
        if (isKeyState(49184, false) && GameCanvas.isInputReady()) {
            playSound(28);
            storyPage = table[currentStage].length/2;
        }
    }
    private static void showStoryPage(int index) {
        int[][] table = storyTable;
        if(altSequence) table = altStoryTable;
        setPlayBackButtons(false);
        setWorldBar(false);
        if(table.length<=currentStage || table[currentStage].length/2<=index) return;
        setCell(12, 2, 12, table[currentStage][(index<<1)+1]);
        int[][] table2 = storyTable;
        if(altSequence) table2=altStoryTable;
        final int cellValue = table2[currentStage][index<<1];
        final int cellValueThresholds[] = {0x4,0x9,0xd,0x10,0x14};
        if (cellValue < cellValueThresholds[0]) {
            leftSide = false;
        } else if (cellValue < cellValueThresholds[1]) {
            leftSide = true;
        } else if(index==0) {
            leftSide = true;
            if(table2[currentStage].length>2) {
                final int cellValue2 = table2[currentStage][2];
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
            int l = table2[currentStage][index-1<<1];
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
            setCell(12, 3, 6, table[currentStage][index<<1]);
            setCell(12, 1, 6, 20);
        } else {
            setCellFlag(12, 4, true);
            setCellFlag(12, 3, false);
            setCell(12, 4, 6, table[currentStage][index<<1]);
            setCell(12, 1, 6, 21);
        }
    }
    private void updateOptions(int mode) {
        int i;
        if (mode == 0) {
            resetPage(7);
            boolean found = false;
            for(i = 0; i < levelSolved.length; i++) {
                if(levelSolved[i] > 0) {
                    found = true;
                    break;
                }
            }
            String appProperty;
            if(lastState == 9 || !found) {
                stageMenuOpen = lastState == 9;
                hideMenuButton(7, 3);
                if (lastState == 9) {
                    setCellFlag(7, 1, true);
                }
                pageSelection[7] = 0;
            }
            if ((appProperty = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.equals("0")) {
                hideMenuButton(7, 0);
                pageSelection[7] = 1;
            }
            pageScroll[7] = 0;
            menuEntries = buildButtonAreas(7);
            pageSelection[7] = -1;
        }
        if(mode == 3) {
            saveSettings();
        }
        if (mode == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                if (dialogTextId == 249 && dialogAnswer == 1) {
                    try {
                        Thread.sleep(300);
                        String appProperty;
                        if ((appProperty = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) != null) {
                            supportUrl = appProperty;
                            GameCanvas.midlet.platformRequest(appProperty);
                        }
                    } catch (Exception ex) {}
                } else if (dialogTextId == 33 && dialogAnswer == 1) {
                    focusIndex = 0;
                    for(i = 0; i < levelSolved.length; i++) {
                        levelSolved[i] = 0;
                    }
                    progressFlag = false;
                    saveSettings();
                    currentWorld = 0;
                    pageSelection[0] = 0;
                    for(i = 0; i < stagesPerWorld.length; i++) {
                        worldSelection[i] = 0;
                    }
                    resetPage(0);
                    updateOptions(0);
                    characterSheet = 0;
                    try {
                        Thread.sleep(100);
                        playSound(29);
                    } catch(Exception ex) {}
                }
                alert = true;
                return;
            }
            handleInput(7);
            setOptionLabel(4, -98, GameCanvas.getText(14)+": "+(musicEnabled ? GameCanvas.getText(16) : GameCanvas.getText(17)));
            setOptionLabel(5, -97, GameCanvas.getText(15)+": "+(soundEffectsEnabled ? GameCanvas.getText(16) : GameCanvas.getText(17)));
            if (isKeyState(49184, false)) {
                switch (getSelectedValue(7)) {
                    case -98:
                        if (musicEnabled = !musicEnabled) {
                            if(!pausedInStage) {
                                playSound(7);
                            } else {
                                playSound(8);
                            }
                        } else {
                            stopChannel(0);
                            if (soundEffectsEnabled) {
                                try {
                                    Thread.sleep(200);
                                    playSound(29);
                                } catch (Exception ex) {}
                            }
                        }
                        saveSettings();
                        pageSelection[7] = -1;
                        break;
                    case -97:
                        if (soundEffectsEnabled = !soundEffectsEnabled) {
                            stopMusic();
                            try {
                                Thread.sleep(200);
                                playSound(29);
                            } catch(Exception ex) {}
                        }
                        saveSettings();
                        pageSelection[7] = -1;
                        break;
                    case 32:
                        openDialog(33);
                        try {
                            Thread.sleep(100);
                            playSound(29);
                        } catch(Exception ex) {}
                        pageSelection[7] = -1;
                        break;
                    case 50:
                        openDialog(249);
                        stopMusic();
                        try {
                            Thread.sleep(100);
                            playSound(29);
                        } catch(Exception ex) {}
                        pageSelection[7] = -1;
                        break;
                }
            } else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(7, 8))) {
                requestState(lastState);
                playSound(28);
            }
            handleInput(7);
            i = 9;
            if (isKeyHeld(13)) i = 108;
            setCell(7, 8, 6, i);
        }
        if (mode == 2 && (active || GameCanvas.forceRedraw)) {
            if (lastState == 9) drawHud();
            drawPage(7);
        }
    }
    private void updatePauseMenu(int mode) {
        if (mode == 0) {
            resetPage(8);
            stageMenuOpen = true;
            pausedInStage = true;
            pageSelection[8] = -1;
            showGoalRows(8, currentStage, 2, 19);
            menuEntries = buildButtonAreas(8);
        }
        if (mode == 3 && pendingState == 10)
            stageMenuOpen = false;
        if (mode == 1) {
            if (menuIndex == 1) {
                handleInput(1);
                int k = 9;
                if (isKeyHeld(13)) {
                    k = 108;
                }
                setCell(1, 30, 6, k);
            }
            if (dialogClosed) {
                dialogClosed = false;
                if (dialogAnswer == 1) {
                    playSound(29);
                    try {
                        Thread.sleep(300);
                    } catch(Exception ex) {}
                    if (dialogTextId == 41) {
                        activeGroup = 0;
                        nextLoadPhase = 3;
                        stateAfterLoad = 6;
                        pausedInStage = false;
                        pageSelection[8] = 0;
                        hintShown = true;
                        requestState(5);
                        goalsMet = null;
                        cameraControl = 0;
                        Sprite.clearPowerSlots();
                    }
                    if (dialogTextId == 49) {
                        for(int j = 0; j < goalsMet.length; j++) {
                            goalsMet[j] = 0;
                        }
                        resetLevel();
                        requestState(10);
                    }
                    if (dialogTextId == 21) {
                        saveSettings();
                        try {
                            Thread.sleep(200);
                        } catch(Exception ex) {}
                        stopChannel(0);
                        GameCanvas.exitCode = -1;
                    }
                } else {
                    showGoalRows(8, currentStage, 2, 19);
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
                            openDialog(41);
                            resetPage(8);
                            pageSelection[8] = -1;
                            break;
                        case 26:
                            requestState(8);
                            resetPage(8);
                            pageSelection[8] = -1;
                            break;
                        case 27:
                            requestState(12);
                            resetPage(8);
                            pageSelection[8] = -1;
                            break;
                        case 31:
                            openDialog(21);
                            resetPage(8);
                            pageSelection[8] = -1;
                            break;
                        case 38:
                            requestState(10);
                            countdownRunning = true;
                            countdownStepTime = 0L;
                            countdownValue = 3;
                            resetInputState();
                            break;
                        case 39:
                            openDialog(49);
                            resetPage(8);
                            pageSelection[8] = -1;
                            break;
                    }
                }
            }
            setCellFlag(8, 26, false);
        }
        if (mode == 2 && (active || GameCanvas.forceRedraw)) {
            drawHud();
            if(!dialogOpen) drawPage(8);
        }
    }
    private void updateGame(int mode) {
        int k;
        if(mode == 0) {
            if(backdropSprite!=null) backdropSprite.free();
            backdropSprite = null;
            stopChannel(0);
            nextLoadPhase = 6;
            if(lastState==9) {
                if(getSelectedValue(8) != 38) {
                    playWorldMusic();
                }
            } else {
                playWorldMusic();
                animating = false;
                stepCounter = 0;
                stageEntered = true;
            }
            backdropScrollX = 0;
            countdownRunning = true;
            countdownStepTime = 0L;
            countdownValue = 3;
            finished2 = false;
            boolean flag = getCell(10, 29, 8)==1;
            resetPage(10);
            clearSlots();
            if(lastState != 9) {
                animating = false;
            }
            if(timedStage && !Sprite.player.hasFlag(16384)) {
                setCellFlag(10, 3, true);
                setCellFlag(10, 2, true);
            }
            if (hasFlagE(currentStage)) {
                Sprite.launcherFlight = false;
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
            if(!isTimedStage(currentStage)) {
                if(Sprite.player.hasFlag(16384) || getSelectedValue(8) == 38) {
                    if(Sprite.player.hasFlag(16384)) setCellFlag(10, 22, false);
                } else {
                    finishReached = false;
                }
            }
            setCellFlag(10, 18, false);
            setCellFlag(10, 19, false);
            setCellFlag(10, 20, false);
            if(hasFlagD(currentStage)) {
                setCellFlag(10, 19, true);
                if(!Sprite.player.hasFlag(16384)) setCellFlag(10, 8, true);
            } else if(isTimedStage(currentStage) && !hasFlagE(currentStage)) {
                setCellFlag(10, 18, true);
                if(Sprite.player.hasFlag(16384)) {
                    setCell(10, 18, 2, getCell(10, 19, 2));
                } else {
                    setCellFlag(10, 21, false);
                    setCellFlag(10, 17, false);
                    setCell(10, 22, 3, getCell(10, 18, 3));
                }
            } else if (!hasFlagE(currentStage)) {
                setCellFlag(10, 20, true);
            }
            if(Sprite.isBonusActive() && Sprite.hasStoredPower() && Sprite.player.params[17]!=10) {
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
            } else if (Sprite.hasStoredPower()) {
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
            if(countdownRunning && lastState==9 && getSelectedValue(8)==38) {
                k = 49;
                if(isKeyHeld(12)) {
                    k = 112;
                }
                setCell(10, 25, 6, k);
                if(isKeyState(32768, false) || GameCanvas.forceRedraw) {
                    stopMusic();
                    playSound(29);
                    requestState(9);
                    return;
                } else {
                    return;
                }
            }
            if(dialogOpen) return;
            if (dialogClosed) {
                dialogClosed = false;
                if(dialogAnswer == 1 && dialogTextId == 49) {
                    playSound(29);
                    try {
                        Thread.sleep(300);
                    } catch(Exception ex) {}
                    resetLevel();
                    requestState(10);
                }
                if(dialogAnswer == 0) {
                    nextLoadPhase = 3;
                    stateAfterLoad = 6;
                    hintShown = true;
                    requestState(5);
                }
                return;
            }
            GameMap.compactMaps();
            GameMap.updateMaps();
            switch (cameraControl) {
                case 0:
                    updateCamera();
                    break;
            }
            if(!hasFlagE(currentStage)) {
                cameraX = clamp(cameraX,cameraMinX,cameraMaxX);
            }
            int delta = cameraX - previousCameraX;
            moveSteps += delta >= 0 ? (delta != 0 ? (delta > 10 ? (delta > 13 ? (delta > 17 ? 4 : 3) : 2) : 1) : 0) : -1;
            previousCameraX = cameraX;
            GameMap.scrollTo(cameraX, cameraY);
            viewBounds[0] = cameraX << 8;
            viewBounds[1] = cameraY << 8;
            viewBounds[2] = cameraX+viewWidth << 8;
            viewBounds[3] = cameraY+viewHeight << 8;
            wideViewBounds[0] = cameraX-(viewWidth*40)/100 << 8;
            wideViewBounds[1] = cameraY-(viewWidth*40)/100 << 8;
            wideViewBounds[2] = cameraX+viewWidth+(viewWidth*40)/100 << 8;
            wideViewBounds[3] = cameraY+viewHeight+(viewWidth*40)/100 << 8;
            if(timedStage && elapsedTime<=0L && cameraState==-1) {
                stopMusic();
                elapsedTime = -1L;
                endStage();
            }
            Sprite.advanceBonusTrack();
            if((GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(10, 25)) && clearProgress<=0) || isKeyState(32768, false) || GameCanvas.forceRedraw) {
                stopMusic();
                try {
                    Thread.sleep(100);
                    playSound(29);
                } catch(Exception ex) {}
                requestState(9);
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
            if(getBonusKeyShown(10)==1) {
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
                    if(isTimedStage(currentStage)){
                        if(retryPending) {
                        } else {
                            Sprite.player.map.compactSprites();
                        }
                        Sprite.player.followPath();
                    }
                    if(cameraMode == 4) {
                        //reset
                        endStage();
                        cameraMode = 0;
                        clearProgress = 0;
                    } else {
                        int layerSlot = GameMap.currentMap.screenSlot==1 ? 2 : 1;
                        int layerWidth = SoundManager.layerAttributes[layerSlot][5];
                        int boundsright = (Sprite.player.map.offsetX+layerWidth-GameCanvas.screenWidth)<<8;
                        if (Sprite.player.posX < boundsright) {
                            //reset level
                            scrollStopped = false;
                            Sprite.player.clearFlag(32768);
                            Player2.speedUpPending = false;
                            Player2.climbTotal = 0;
                            animating = false;
                            cameraControl = 0;
                            camLocked = false;
                            endReached = false;
                            cameraSnap = true;
                            Sprite.player.posX = boundsright;
                            cameraX = Sprite.player.posX>>8;
                            setCellFlag(10, 8, false);
                            setCellFlag(10, 3, false);
                            setCellFlag(10, 2, false);
                            setCellFlag(10, 22, false);
                            if(isTimedStage(currentStage)) {
                                setCellFlag(10, 21, true);
                                setCellFlag(10, 17, true);
                                setCell(10, 18, 2, getCell(10, 19, 2));
                            }
                            Sprite.clearPowerSlots();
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

    public static boolean endingStarted;
    private static boolean resultsLeadToEnding;

    private void updateLoading(int stateStep) {

        if (stateStep == 0) {
            // Reset the segment list and start the loading phase
            Player2.segmentListIndex = 0;
            Player2.speedingUp = false;
            startPhase(nextLoadPhase);

            stopChannel(0);
            resetPage(9);
            pickDone = true;

            if (loadPhase == 2) {
                freeSprites();
            }

            updateLoading(2);

        }

        if (stateStep == 3) {
            nextLoadPhase = 6;
        }
        if (stateStep == 1) {
            runLoadStep();
            if (finished == true) {
                if (loadHandoffPending && finished) {
                    requestState(stateAfterLoad);
                    loadHandoffPending = false;
                    stateAfterLoad = -1;
                }
                resetInputState();
            }

            // Loading progress bar
            if (!finished) {
                int progress;
                if (!loadingMoreSegments) {
                    progress = 100 * loadStep / maxProgress;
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
        if (stateStep == 2 && (nextLoadPhase == 2 || nextLoadPhase == 3)) {

            if (backdropSprite == null) {

                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);

            }

            drawPage(9);

            GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, 202, true);
            pick:
            {
                int characterIndex;
                switch (tipStep) {
                    case 0:
                        characterIndex = 0;
                        setCell(9, 3, 12, -1);

                        if (!pickDone) {

                            dropCount = 0;
                            if (hasFlagA(currentStage)) {
                                dropCount = 10;
                                characterIndex = 2;
                            } else if (hasFlagB(currentStage)) {
                                dropCount = 42;
                                characterIndex = 1;
                            }

                            // Select a random frame
                            tipIndex = Math.abs(GameCanvas.random.nextInt()) % characterTipAnims.length;

                            if (sprites[dropCount] == null) break pick;
                            tipTicks = sprites[dropCount].getFrameCount((characterTipAnims[tipIndex]));
                            setCell(9, 2, 12, characterTipTexts[characterIndex][tipIndex]);
                            setCellFlag(9, 4, false);

                        } else {

                            if (currentStage == 1) {
                                tipIndex = dropCount == 0 ? 1 : 2;

                            } else if (currentStage == 2) {
                                if (dropCount == 0) {
                                    tipIndex = 6;
                                } else {
                                    tipIndex = Math.abs(GameCanvas.random.nextInt()) % 3 + 3;
                                }

                            } else {
                                if (hasFlagE(currentStage) && dropCount == 0) {
                                    tipIndex = 10;
                                } else if (isTimedStage(currentStage) && dropCount == 0) {
                                    tipIndex = 7;
                                } else {
                                    tipIndex = Math.abs(GameCanvas.random.nextInt()) % (guideEntries.length - 3) + 3;
                                }
                            }

                            if (tipIndex == 1 || tipIndex == 2) {
                                setCell(9, 2, 12, -1);
                                setCell(9, 3, 12, guideEntries[tipIndex][3]);
                            } else {
                                setCell(9, 2, 12, guideEntries[tipIndex][3]);
                            }
                            setCell(9, 4, 12, guideEntries[tipIndex][2]);
                            setCellFlag(9, 4, true);
                            tipTicks = 100;
                            dropCount = 1;
                        }

                        tipStep++;
                        break;

                    case 1:
                        tipTicks--;
                        if (tipTicks < 0) {
                            tipStep = 0;
                        }
                        break;
                }
                short regionX = getCell(9, 5, 2);
                short regionY = getCell(9, 5, 3);

                if (pickDone) {
                    if (guideEntries[tipIndex][0] >= 0 && guideEntries[tipIndex][1] >= 0) {
                        if (guideEntries[tipIndex][0] == 34 && overlaySprite != null) {
                            overlaySprite.drawFrame(GameCanvas.graphics, guideEntries[tipIndex][1], 0, regionX, regionY, 0);
                        } else if (sprites[guideEntries[tipIndex][0]] != null) {
                            sprites[guideEntries[tipIndex][0]].drawFrame(

                                    GameCanvas.graphics,
                                    guideEntries[tipIndex][1],
                                    0,
                                    regionX - 15,
                                    regionY - 15,
                                    0
                            );
                        }
                    }
                } else {
                    final int animFrameCount = sprites[dropCount].getFrameCount((characterTipAnims[tipIndex]));
                    sprites[dropCount].drawFrame(

                            GameCanvas.graphics,
                            characterTipAnims[tipIndex],
                            animFrameCount - tipTicks,
                            regionX,
                            regionY,
                            0
                    );
                }

                GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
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

    private void updateResults(int state) {
        if (state == 0) {

            activeGroup = 0;
            resetPage(11);
            active = true;
            stageMenuOpen = true;
            revealingGoals = true;

            cameraControl = 0;

            camLocked = false;
            alive = false;
            resetAnimState();

            int i = 0;
            // Adjust x position of the requirement by half
            if (stageGoals[currentStage].length / 2 == 3)
                i = (getCell(11, 14, 2) - getCell(11, 13, 2)) / 2;
            if (!isTimedStage(currentStage) && stageGoals[currentStage][0x00] != 0x19 && stageGoals[currentStage][2] != 0x19 && stageGoals[currentStage][4] != 0x19) {
                i += (getCell(11, 13, 2) - getCell(11, 11, 2)) / 2;
            }
            for (int j = 9; j <= 31; j++) {
                setCell(11, j, 2, getCell(11, j, 2) + i);
            }
            for (int j = 3; j < stageGoals[currentStage].length / 2; j++) {
                setCell(11, 14 + ((stageGoals[currentStage][(j << 1) + 1] - 1) << 3), 6, stageGoals[currentStage][j << 1]);
            }

            // A failed stage shows all goal rows at once; a cleared one reveals them one by one
            boolean anyGoalMet = false;
            if (goalsMet[0] == 1 || goalsMet[1] == 1 || goalsMet[2] == 1)
                anyGoalMet = true;
            if (!anyGoalMet && (!hasFlagE(currentStage) || !airborne) || (!hasFlagE(currentStage) || !airborne) && (isTimedStage(currentStage) || !finishReached) && (!isTimedStage(currentStage) || elapsedTime > 0L)) {
                setCell(11, 5, 12, 247);
                setCell(11, 7, 6, 76);
                setCell(11, 7, 2, getCell(11, 7, 2) + 25);
                stopMusic();
                playSound(6);
                for (int j = 0; j < goalsMet.length; j++) {
                    goalsMet[j] = 0;
                }
                revealGoalSlots(11, false);
                revealingGoals = false;
            } else {
                setCell(11, 5, 12, 58);
                setCell(11, 7, 6, 118);
                playSound(8);
                checkRequirements(currentStage);
                if (currentStage == countStages(stagesPerWorld.length) - 1) {
                    resultsLeadToEnding = true;
                    setCellFlag(11, 2, false);
                    setCell(11, 3, 6, 10);
                }
            }

            // Set text to current level
            setCellText(11, 6, -93, GameCanvas.getText(255) + " " + (currentStage + 1));

            drawPage(11);
            menuEntries = buildButtonAreas(11);
        }
        if (state == 3) {
            stopChannel(0);
            stageMenuOpen = false;
        }
        if (state == 1) {
            finalStageCleared = (goalsMet[0] == 1 || goalsMet[1] == 1 || goalsMet[2] == 1) && (hasFlagE(currentStage) && airborne || !isTimedStage(currentStage) && finishReached || isTimedStage(currentStage) && elapsedTime <= 0L) && currentStage == countStages(stagesPerWorld.length) - 1;

            int j;

            if (revealingGoals) {

                // no requirement
                if (stageGoals[currentStage][0] == -1) {
                    revealingGoals = false;
                }
                else if (isKeyState(49184, false)) {
                    revealGoalSlots(11, false);
                    revealingGoals = false;
                }
                else if (blinkTick > 5) {
                    revealGoalSlots(11, true);
                }

            } else {
                setCellFlag(11, 3, true);
                if (isKeyState(49184, false) && !resultsLeadToEnding) {
                    playSound(29);
                    nextLoadPhase = 3;
                    stateAfterLoad = 6;
                    requestState(5);
                    hintShown = true;
                }
                else if (GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(11, 3))) {
                    if (currentStage == countStages(stagesPerWorld.length) - 1 && resultsLeadToEnding) {
                        endingStarted = true;
                        nextLoadPhase = 3;
                        stateAfterLoad = 22;
                        requestState(5);
                    } else {
                        playSound(29);
                        try {
                            Thread.sleep(300L);
                        } catch (Exception e1) {
                        }

                        resetLevel();

                        requestState(10);
                    }
                    if (finalStageCleared) {
                        playSound(29);
                    }

                }
            }

            setCellText(11, 33, -80, "" + requirementValue(22));
            setCellText(11, 36, -78, "" + Sprite.player.params[8]);
            setCellText(11, 39, -81, "" + getDistanceText());
            if (hasFlagE(currentStage)) {
                setCellText(11, 42, -82, "" + formatTime(stageTimes[currentStage][0] + Sprite.player.params[13] - elapsedTime));
            } else if (isTimedStage(currentStage)) {
                setCellText(11, 42, -82, "" + formatTime(stageTimes[currentStage][0] + Sprite.player.params[13]));
            } else {
                setCellText(11, 42, -82, "" + formatTime(elapsedTime));
            }

            handleInput(11);
            int i = 91;
            j = finalStageCleared ? 10 : 34;
            if (isKeyHeld(13)) {
                // Change the continue button if the requirements are completed
                j = finalStageCleared ? 106 : 110;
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
                drawPage(11);

            }
        }
    }

    private void revealGoalSlots(int tut, boolean stepwise) {

        // For each requirement slot
        for (int i = 0; i < 3; i++) {
            int currentS = 8 + (i << 3);

            // Slot not yet shown
            if (getCell(11, currentS, 8) == 0 && getCell(11, currentS, 10) == 0) {
                // Make the slot's cells visible
                int j = 8 + (i << 3) + (stepwise ? 0 : 1);
                while (j < 16 + (i << 3)) {
                    if (!isTimedStage(currentStage) && j >= 12 + (i << 3) && j <= 13 + (i << 3)) {
                        setCell(11, 14 + (i << 3), 2, GameCanvas.screenWidth - getCell(11, 9 + (i << 3), 2));
                    } else if (!isTimedStage(currentStage) || stageTimes[currentStage][2 + i] != -1 || (j < 12 + (i << 3) || j > 13 + (i << 3))) {
                        int lvl = currentStage;
                        boolean found = false;
                        search:
                        {
                            if (stageGoals[lvl].length / 2 > 3) {
                                for (int s = 3; s < stageGoals[lvl].length / 2; s++) {
                                    if (stageGoals[lvl][(s << 1) + 1] - 1 == i) {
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
                String goalText;
                int goalType;
                goalType = stageGoals[currentStage][i << 1];
                final int goalTarget = stageGoals[currentStage][(i << 1) + 1];
                switch (goalType) {
                    case 0x16:
                        goalText = goalTarget == -1 ? " " + GameCanvas.getText(63) : " " + goalTarget;
                        break;
                    case 0x17:
                        goalText = "" + goalTarget;
                        break;
                    case 0x18:
                        goalText = goalTarget + GameCanvas.getText(272);
                        break;
                    case 0x19:
                        goalText = GameCanvas.getText(64);
                        break;
                    case 0x1a:
                        goalText = GameCanvas.getText(251);
                        break;
                    case 0x1c:
                        goalText = GameCanvas.getText(252);
                        break;
                    default:
                        goalText = "UNKNOWN";
                        break;
                }
                setCellText(11, 10 + (i << 3), i - 99, goalText);

                setCell(11, 11 + (i << 3), 6, stageGoals[currentStage][i << 1]);

                if (stageGoals[currentStage][i << 1] == 0x19) {
                    setCell(11, 11 + (i << 3), 2, getCell(11, 13 + (i << 3), 2));
                }

                if (isTimedStage(currentStage)) {
                    setCellText(11, 12 + (i << 3), i - 96, "" + stageTimes[currentStage][2 + i] / 1000 + GameCanvas.getText(273));
                }
                if (goalsMet[i] == 1) {
                    setCell(11, 9 + (i << 3), 6, 11);
                    setCell(11, 10 + (i << 3), 8, 3);
                    setCell(11, 12 + (i << 3), 8, 3);
                }

                if (stepwise) {
                    return;
                }
            }
            if (stepwise) {
                // Wait until the previous slot has finished appearing
                if (getCell(11, currentS, 10) <= getCell(11, currentS, 12) + getCell(11, currentS, 13)) {
                    return;
                }
                if (i == 2) {
                    revealingGoals = false;
                }
            }
        }
    }

    public static boolean checkRequirements(int stageNo) {
        if (stageGoals[currentStage][0] == -1) return false;

        boolean all = true;

        // For each A/B/C
        for (int i = 0; i < 3; i++) {
            if (isEntryAllowed(currentStage, i)) {

                int goalType = stageGoals[stageNo][i << 1];
                int goalTarget = stageGoals[stageNo][(i << 1) + 1];
                if (goalType == 0x1a && requirementValue(goalType) == 0 && (isTimedStage(currentStage) || finishReached)) {
                    levelSolved[stageNo] |= 1 << i;
                    goalsMet[i] = 1;
                }
                else

                {
                    // All rings taken
                    if (goalType == 22 && goalTarget == -1) {
                        boolean allRingsTaken = true;
                        {
                            if (ringsTaken != null) {
                                for (int j = 0; j < ringsTaken.length; j++) {
                                    if (ringsTaken[j] != null) {
                                        for (int c2 = 0; c2 < ringsTaken[j].length; c2++) {
                                            if (!ringsTaken[j][c2]) {
                                                allRingsTaken = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (allRingsTaken) {
                            levelSolved[stageNo] |= 1 << i;
                            goalsMet[i] = 1;
                            continue;
                        }
                    }
                    if (goalType == 0x19 && finishReached) {
                        levelSolved[stageNo] |= 1 << i;
                        goalsMet[i] = 1;

                    } else if (goalType == 0x1c && airborne) {
                        levelSolved[stageNo] |= 1 << i;
                        goalsMet[i] = 1;

                    }
                    else if (requirementValue(goalType) >= goalTarget && goalTarget != -1 && goalType != 26) {
                        levelSolved[stageNo] |= 1 << i;
                        goalsMet[i] = 1;
                    }
                }
            }
            if (goalsMet[i] == 1) {
                levelSolved[stageNo] |= 1 << i;
            }
            if ((levelSolved[stageNo] & 1 << i) == 0) {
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
                return finishReached ? 1 : 0;
            case 26:
                return Sprite.player.params[14];
            default:
                return -1;
        }
    }

    private static Channel getSprite(int option) {
        switch (option) {
            case 0x0:
                return backdropSprite;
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

    private static void resetPage(int pageNo) {

        for (int i = pageTemplates[pageNo].length - 1; i >= 0; i--) {
            int max = 5 + frameDataSize(pageTemplates[pageNo][i][0]);
            pageCells[pageNo][i] = new short[max];
            for (int j = max - 1; j >= 0; j--) {
                pageCells[pageNo][i][j] = pageTemplates[pageNo][i][j];
            }
        }

        // Reset all animation values
        if (activeAnim > -1) {
            pageSelection[activeAnim] = 0;
            pageScroll[activeAnim] = 0;
            activeAnim = -1;
        }
        pageScroll[pageNo] = 0;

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

    private static void drawPage(int pageNo) {

        int i = 0, j, scrolledFrames;
        while (i < pageCells[pageNo].length) {
            // Type 104: slide-in transition over the cells that follow it
            if (pageCells[pageNo][i][0] == 104) {
                if (pageCells[pageNo][i][7] == 1 && pageCells[pageNo][i][8] == 1) {
                    int step = pageCells[pageNo][i][11] < 2 ? (pageCells[pageNo][i][6] / pageCells[pageNo][i][12]) : (pageCells[pageNo][i][5] / pageCells[pageNo][i][12]);

                    GameCanvas.setClip(GameCanvas.graphics, pageCells[pageNo][i][2], pageCells[pageNo][i][3], pageCells[pageNo][i][5], pageCells[pageNo][i][6], true);
                    for (j = i + 1; pageCells[pageNo][j][0] != 104 || pageCells[pageNo][j][7] != 0; j++) {
                        short x = 0, y = 0;

                        switch (pageCells[pageNo][i][11]) {
                            case 0: {
                                if (pageCells[pageNo][i][10] == 0 && j == i + 1) {
                                    pageCells[pageNo][i][9] = pageCells[pageNo][i][6];
                                }
                                pageCells[pageNo][i][9] = (short) (pageCells[pageNo][i][9] - step);
                                if (pageCells[pageNo][i][9] <= 0) {
                                    pageCells[pageNo][i][9] = 0;
                                }
                                y = pageCells[pageNo][i][9];
                            }
                            break;
                            case 1: {
                                if (pageCells[pageNo][i][10] == 0 && j == i + 1) {
                                    pageCells[pageNo][i][9] = (short) (-pageCells[pageNo][i][6]);
                                }
                                pageCells[pageNo][i][9] = (short) (pageCells[pageNo][i][9] + step);
                                if (pageCells[pageNo][i][9] >= 0) {
                                    pageCells[pageNo][i][9] = 0;
                                }
                                y = pageCells[pageNo][i][9];
                            }
                            break;
                            case 2: {
                                if (pageCells[pageNo][i][10] == 0 && j == i + 1) {
                                    pageCells[pageNo][i][9] = pageCells[pageNo][i][5];
                                }
                                pageCells[pageNo][i][9] = (short) (pageCells[pageNo][i][9] - step);
                                if (pageCells[pageNo][i][9] <= 0) {
                                    pageCells[pageNo][i][9] = 0;
                                }
                                x = pageCells[pageNo][i][9];
                            }
                            break;
                            case 3: {
                                if (pageCells[pageNo][i][10] == 0 && j == i + 1) {
                                    pageCells[pageNo][i][9] = (short) (-pageCells[pageNo][i][5]);
                                }
                                pageCells[pageNo][i][9] = (short) (pageCells[pageNo][i][9] + step);
                                if (pageCells[pageNo][i][9] >= 0) {
                                    pageCells[pageNo][i][9] = 0;
                                }
                                x = pageCells[pageNo][i][9];
                            }
                        }
                        drawCell(pageNo, j, x, y);
                        step = 0; // the offset moves once a frame; the group's other children share it
                    }

                    pageCells[pageNo][i][10]++;
                    i = j;

                    GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                }
            } else {
                int visibleN = 4;

                boolean listOverflows;

                scrolledFrames = 0;

                if (GameCanvas.wasReleased() && scrollLatched) {
                    scrollLatched = false;
                }

                if (gameState == 9) {
                    visibleN = 3;
                    visibleListRows = 3;
                }
                // Type 103: scrollable list made of consecutive cells
                if (pageCells[pageNo][i][0] == 103 && gameState != 6) {

                    j = 0;
                    do {
                        listOverflows = buttonAreaCount > 4;
                    } while (++j + i < pageCells[pageNo].length && pageCells[pageNo][j + i][0] == 103);

                    if (listOverflows) {
                        if (isKeyState(1028, false) && GameCanvas.isPointerIn(upArrowBounds) && !scrollLatched) {
                            pageScroll[pageNo]--;
                            if (pageScroll[pageNo] < 0) {
                                pageScroll[pageNo] = buttonAreaCount - visibleN;
                            }
                            playSound(29);
                            scrollLatched = true;
                        } else if (isKeyState(2304, false) && GameCanvas.isPointerIn(downArrowBounds) && !scrollLatched) {
                            pageScroll[pageNo]++;
                            if (pageScroll[pageNo] > j - visibleN) {
                                pageScroll[pageNo] = 0;
                            }
                            playSound(29);
                            scrollLatched = true;
                        }

                        // Collect the visible cells, starting at the scroll offset
                        int shownCount = 0;

                        for (int k = 0; k < j; k++) {
                            int idx = k + i + pageScroll[pageNo];
                            if (idx >= j + i) {
                                idx -= j;
                            }

                            if (shownCount < visibleN && pageCells[pageNo][idx][0x0d] != 0) {
                                visibleRows[shownCount++] = idx;
                            }

                        }
                        final int rowStep = pageCells[pageNo][i + 1][0x03] - pageCells[pageNo][i][0x03];
                        for (int k = 0; k < visibleN; k++) {
                            drawCell(pageNo, visibleRows[k], 0, -pageScroll[pageNo] * rowStep);
                        }

                        int upArrowFrame = 17;
                        int downArrowFrame = 16;
                        if (isKeyHeld(2)) {
                            upArrowFrame = 104;
                        } else if (isKeyHeld(8)) {
                            downArrowFrame = 105;
                        }

                        if (buttonAreaCount != 0x04) {
                            overlaySprite.drawFrame(GameCanvas.graphics, upArrowFrame, 0, GameCanvas.screenWidth / 2, pageCells[pageNo][i][3] - 29, 0);
                            overlaySprite.drawFrame(GameCanvas.graphics, downArrowFrame, 0, GameCanvas.screenWidth / 2, pageCells[pageNo][i + visibleN - 1][3] + 29, 0);
                        }

                        overlaySprite.layoutFrame(
                                upArrowBounds,
                                upArrowFrame,
                                0,
                                GameCanvas.screenWidth / 2,
                                pageCells[pageNo][i][0x03] - 29,
                                0
                        );

                        overlaySprite.layoutFrame(
                                downArrowBounds,
                                downArrowFrame,
                                0,
                                GameCanvas.screenWidth / 2,
                                pageCells[pageNo][i + visibleN - 1][0x03] + 29,
                                0
                        );

                        scrolledFrames = j - 1;
                    }
                }
                if (scrolledFrames > 0) {
                    i += scrolledFrames;
                } else {
                    drawCell(pageNo, i, 0, 0);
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
    private static int        marqueeX;
    private static int        timedCellFrame;
    private static int        timedCellTicks;
    private static int        slideDir;
    private static int        slideSteps;
    private static int        lastBoard;
    private static int        soundMode;
  
    private static void drawCell( int pageNo, int cell, int offX, int offY )
    {
        
        if(pageCells[pageNo][cell] == null)
            return; 
       
        int x, y, w, h;
        Channel sprite;
        final short[] f = pageCells[pageNo][cell];
		
        switch( f[0] )
        {
			case 102: // sprite frame
                
                if( f[8] != 1 )
                    return;
                
                x = offX;
                y = offY;
                    
                final short spriteId = f[5]; 
				final short animId   = f[6];
				final short paletteNo      = f[7];
               
				sprite = getSprite( spriteId );
				
               // the results page's character cell shows the character chosen for the stage
               if( pageNo == 11 && f == pageCells[pageNo][7] )
               {
                if ( hasFlagA(currentStage) )
                 sprite = sprites[10];
                else 
                if ( hasFlagB(currentStage) )
                 sprite = sprites[42];
               }
				
				if( sprite == null )
					return;
                
				final int oldPal = sprite.getPalette();
				
			    sprite.setPalette(paletteNo);
			    if( animId >= 0 )
			    {
				        final int frames = sprite.getFrameCount( animId );
		                                
								int frame = 0;
								
								
				                if( pageNo == 1 )
								{
				                 if ( f == pageCells[pageNo][6] )
				                  frame = 6;
           
				                 else
				                 if ( f == pageCells[pageNo][7] )
				                  frame = 7;
           
				                 else
				                 if ( f == pageCells[pageNo][8] )
				                  frame = 8;
            
				                 if ( frame > 0 )
				                 {
				                    sprite.drawAtScale( GameCanvas.graphics, animId, GameCanvas.animTick % frames, x + f[2], y + f[3], slotScales[ frame - 6 ] );
				                 }
				                 else
				                  sprite.drawFrame(  GameCanvas.graphics, animId,  GameCanvas.animTick % frames , x + f[2], y + f[3], 0 );
								}
							else
							{
							
							 int frameNo = GameCanvas.animTick % frames;
                             if( pageNo == 11 && f == pageCells[pageNo][7] )
							 {
							  frameNo = blinkTick;
							  if (frameNo >= frames)
								  frameNo = frames - 1;
							 }
                                // advance this animation by its own frame durations
                                if( pageNo == 12 && f == pageCells[pageNo][7] )
								{
								 int dely = sprite.getFrameDuration( animId, timedCellFrame );
								 
								 if( timedCellTicks >= dely )
								 {
								  timedCellTicks -= dely;
								  timedCellFrame++;
								  if ( timedCellFrame >= frames )
									  timedCellFrame = 0;
								  
								 }
								 frameNo = timedCellFrame;
								 timedCellTicks++;
								}
							
							sprite.drawFrame(  GameCanvas.graphics, animId, frameNo, x + f[2], y + f[3], 0 );
							}
				            
							
							
							if( sprite == backdropSprite && gameState != 4 && animId !=2 )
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
					final short selectedAnim   = f[7];
					final short bgPalette   = f[8];
					final short textId = f[9];
					final short fontIndex = f[10];
					short style = f[11];
					final short parId = f[12];
					
					sprite = getSprite( bg );
				    if( sprite == null ) break;
				    
				    // set up the background's palette
				    final int dataPal = sprite.getPalette();
				    sprite.setPalette( bgPalette );
				    
					if( anim >= 0 )
				    {
					    final int frameCount = sprite.getFrameCount( anim );
						    
					    // the selected button uses its highlighted animation
					    if( isSelected( pageNo, parId ) && ( gameState != 6 || !isMoving() ) )
						    sprite.drawFrame( GameCanvas.graphics, selectedAnim, GameCanvas.animTick % frameCount, offX + f[2], offY + f[3], 0 );
					    else
						    sprite.drawFrame( GameCanvas.graphics, anim, GameCanvas.animTick % frameCount, offX + f[2], offY + f[3], 0 );
						
				        sprite.setPalette( dataPal );
							
                        if ( gameState == 6 && ( isSelected( pageNo, parId ) && !isMoving() || ( anim == 4 || anim == 5) ) )
							return;
							
					    if( isSelected( pageNo, parId ) && gameState != 6 )
					    {
							style = 2;
							if ( textId == 23 )
								style = 0;
					    }
						if ( anim == 6 )
						 style = 3;
                    
					    // draw the content text
						
                        String staticText = "";
                        if( textId == -1 )
                            staticText += (parId + 1);
                        else {
                            if( textId < -1 )
                                staticText = getLabel( textId );
                            else
                                staticText = GameCanvas.getText( textId );
                        }
                        
                        fonts[fontIndex].measureText( staticText, null );
                        
                        
						int textWidth = Channel.measuredWidth;
						Channel sprBG = sprite;
						
						int frameId = sprBG.getFrameId( anim , 0 );
                        int buttonWidth = sprBG.getFrameWidth( frameId );
						int curXOff = 0;
						if ( buttonWidth == 190 && ( pageNo == 13 || pageNo == 8 ) )
						{
							buttonWidth -= 33;
							curXOff += 12;
						}
						
                        
                        if ( staticText.equals(GameCanvas.getText( 23 )) )
						{
							offX -= 20;
						}
						
                        // text wider than the button scrolls inside it
                        if (  textWidth > buttonWidth )
                        {
							// switch the font to the palette of the wanted colour
                            final int oldDataPal = fonts[fontIndex].getPalette();
                            if ( style >= 0 )
                                fonts[fontIndex].setPalette( style );
							
                            int positX =  curXOff + ( offX + f[2]  -(  buttonWidth >> 1) );
                            int currentHeight =  sprBG.getFrameHeight( frameId );
                            int positY = offY + f[3] ;

							
                            GameCanvas.setClip( GameCanvas.graphics,  positX , 
                                                positY - (currentHeight>>1), 
                                                    buttonWidth  , 
                                                        currentHeight, 
                                                            true );
                            
                            positX +=buttonWidth;
                            if( marqueeX < -( textWidth + buttonWidth + 10  ) )
                            {
                                marqueeX = 2;
                            }
                            fonts[fontIndex].drawText( GameCanvas.graphics, 
                                                                staticText, 
                                                                    positX + marqueeX,  
                                                                        positY, 
                                                                            Graphics.VCENTER | Graphics.LEFT);
                              
                            marqueeX -= 2;
                            GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );      
                            
                            fonts[fontIndex].setPalette( oldDataPal );
                                                          
                        } 
                        else 
						{
							if( pageNo == 13 || pageNo == 8 )
                              offX += 12;
                            drawText( staticText, offX + f[2] , offY + f[3], 0, 0, 4, fontIndex, style, false, null);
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
    
    private static void setCellText( int pageNo, int cell, int textId, String text )
    {
		if (pageCells[pageNo][cell][0]  == 101 )
		{
			pageCells[pageNo][cell][12] = (short)textId;
			if ( textId >= -99 && textId <= -75 )
				labels[ textId + 99 ] = text;
		}
    }
	
	private static void setClockPalette( int paletteNo )
	{
		if (pageCells[10][3][0]  == 101 )
		{
			pageCells[10][3][8] = (short)paletteNo;
		}
	}
    
	private static void setOptionLabel( int cell, int textId, String text )
	{
		if (pageCells[7][cell][0]  == 103 )
		{
			pageCells[7][cell][9] = (short)textId;
			if ( textId >= -99 && textId <= -75 )
				labels[ textId + 99 ] = text;
		}
	}
	
    private static String getLabel( int id ) {
		if ( id >= -99 && id <= -75 )
			return labels[ id + 99 ];
		return null;
	}
    
    private static void drawText( final String str, int x, int y, int frameW, int frameH, int align, int fontIndex, int style, boolean wrapLines, short[] activeField )
    {
        int anchorX = 0;
    	int anchorY = 0;
    	int major = align % 3;
		int minor = align / 3;
		int decodedAlign = 0;
    	switch( major )
    	{
			case 0:
				decodedAlign = Graphics.TOP;
				anchorY = y;
				break;			
			case 1:
				decodedAlign = Graphics.VCENTER;
				anchorY = y + (frameH >> 1);
				break;
			case 2:
				decodedAlign = Graphics.BOTTOM;
				anchorY = y +  frameH;
				break;
		}
		switch( minor )
		{
			case 0:
				decodedAlign |= Graphics.LEFT;
				anchorX = x;
				break;
			case 1:
				decodedAlign |= Graphics.HCENTER;
				anchorX = x + ( frameW >> 1 );
				break;
			case 2:
				decodedAlign |= Graphics.RIGHT;
				anchorX = x + frameW;
				break;
		}
		
        final int oldDataPal = fonts[fontIndex].getPalette();
		if ( style >= 0 )
			fonts[fontIndex].setPalette( style );
        
        if ( str != null)
        {
			if ( wrapLines )
			{
				final short[] sTmp  = fonts[fontIndex].wrapText( str, frameW, false) ;
             	
				int textBlockHeight = (  fonts[fontIndex].lineHeight() +  fonts[fontIndex].lineSpacing()  ) * sTmp[ 0 ];
				// text taller than its field scrolls vertically
				if ( textBlockHeight > activeField[ 6 ] && activeField[ 13 ] != 0 )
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
						oX = textBlockHeight / 2;
					else
						oX = textBlockHeight;
					
					activeField[ 13 ] -= 2;
					
					if ( activeField[ 13 ] + oX < auxY  )
						activeField[ 13 ] = (short)( auxY +  activeField[ 6 ] );
					
					if ( activeField[ 13 ] == 0 )
						activeField[ 13 ] -= 2;
					

					GameCanvas.setClip( GameCanvas.graphics, auxX, auxY, auxW, auxH, true );


					fonts[ fontIndex ].drawText( GameCanvas.graphics, str, sTmp, anchorX , activeField[ 13 ], 0, -1, decodedAlign, -1);
					GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );
				}
				else
				{
					fonts[fontIndex].drawText( GameCanvas.graphics, str, sTmp, anchorX , anchorY, 0, -1, decodedAlign, -1);
				}
			}
			else
			{
				fonts[fontIndex].measureText( str, null );
				
				int strWidth = Channel.measuredWidth; 
				int aX = 13;
				if ( activeField != null )
				{
					// button frames keep their scroll offset at index 18, others at 13
					if ( activeField[ 0 ] == 103 )
						aX = 18;
				
					if ( strWidth >= frameW && ( aX == 18 || activeField[ 13 ] != 0 ) )
					{
						GameCanvas.setClip( GameCanvas.graphics, x, y, frameW, frameH, true );
						
						fonts[fontIndex].drawText( GameCanvas.graphics, str,  x + frameW + activeField[ aX ] , anchorY, decodedAlign);
						activeField[ aX ] -= 2;
						if ( activeField[ aX ] < -( frameW/2 + strWidth ) )
							activeField[ aX ] = (short)( strWidth /2 );
						
						if ( activeField[ aX ] == 0 )
							activeField[ aX ] -= 2;
						
						GameCanvas.setClip( GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true );

					}
					else
					{
						fonts[fontIndex].drawText( GameCanvas.graphics, str,   anchorX , anchorY, decodedAlign);
					}
				}
				else
				{
					fonts[fontIndex].drawText( GameCanvas.graphics, str,   anchorX , anchorY, decodedAlign);
				}
			}
        }
        
        fonts[fontIndex].setPalette( oldDataPal );
        
    }
    
    static void setCell( int pageNo, int cellNo, int fieldNo, int fieldValue )
    {
        pageCells[ pageNo ][ cellNo ][ fieldNo ]  =  (short)fieldValue;
    }
    
    static short getCell( int pageNo, int cellNo, int fieldNo )
    {
		return pageCells[ pageNo ][ cellNo ][ fieldNo ];
    }
	
	private static void hideMenuButton(  int board, int sel )
	{
	
	 int begin, end, hiddenCell, shownCount;
	 
	 begin = end = hiddenCell = -1;
	 shownCount = 0;
	 for( int cellNo = 0; cellNo < pageCells[ 7 ].length; cellNo++ )
	 {
		if ( pageCells[ 7 ][ cellNo][0] != 103 )
			continue;
		if ( begin == -1 )
			begin = cellNo;
		end = cellNo;
		if ( pageCells[ 7 ][ cellNo ][12] == sel )
		 {
		  hiddenCell = cellNo;
			
		  setCellFlag( 7,  hiddenCell, false );
		 }
		if (  pageCells[ 7 ][ cellNo ][13] == 1 )
		{
			shownCount++;
		}
		 
	 }		
		
	 // rows below the hidden one move up; with few visible rows all are centered
	 int halfRowStep = 0;
	 halfRowStep = (  pageCells[ 7 ][ end ][3] -  pageCells[ 7 ][ begin ][3] ) / ( end - begin ) ;
	 halfRowStep /=2;
	 for( int cellNo = end; cellNo >= begin; cellNo-- )
	 {
		if ( cellNo > hiddenCell )
			pageCells[ 7 ][ cellNo ][3] = pageCells[ 7 ][ cellNo - 1 ][3];
		if ( shownCount < 4 )
			pageCells[ 7 ][ cellNo][3] += halfRowStep;
	 }
	 
	}
    
    private static boolean handleInput( final int pageNo )
    {
		if ( isKeyState( 65536, false ) && pageNo != 0 && pageNo != 9 && pageNo != 10 && pageNo != 11 && pageNo != 12 && pageNo != 16 )
			lastBoard = pageNo;
		menuPage = pageNo;
        
        if ( isMoving())
        {
            if( walkStepsLeft-- == 0 )
			{
            	walkStepX = 0;
				walkStepY = 0;
			}
            return false;
        }
        
        // sliding the whole menu page sideways
		if ( moveDelta != 0 && gameState == 6 )
        {
			for( int cellNo = 0; cellNo < 32 ; cellNo++ )
			{
			  pageCells[pageNo][cellNo][2]  -= moveSpeed * moveDelta;
			}
                    
			if ( --moveCounter == 0 )
			{
			   if ( moveDelta == -1 )
                currentWorld--;
               else 
                currentWorld++;
                            
			  characterSheet = 0;
			  setCell( 0, 32, 6, 97 );
			  setCell( 0, 33, 8, 1 );
				   
			  if ( currentWorld == 1  )
			   characterSheet = 42;
			  else
			   if ( currentWorld == 2   )
			   characterSheet = 10;  
				   
              moveDelta = 0;
              pageSelection[pageNo] = worldSelection[currentWorld];
				   
              setPlayBackButtons( true );
				   
			  if ( menuSelect == 3 )
			  {
			   menuSelect = 0;
			   for( int worldNo = 0; worldNo < stagesPerWorld.length ; worldNo++ )
			    refreshWorldStages( 0,  worldNo );
		       pageSelection[0] = worldSelection[currentWorld];
			  }
			    
               if( currentWorld > 0  )
               {
                if( isStageCleared( countStages(currentWorld) - 1 ) == false && ( countStars() < starsNeeded[currentWorld] ) )
                {
				 showWorldGate( 0 );
				 setPlayBackButtons( false );
                }
                else
                if( isStageCleared( countStages(currentWorld) - 1 ) == false )
                 {
				  showWorldGate( 1 );
                  setPlayBackButtons( false );
				} 
				else
                 if( countStars() < starsNeeded[currentWorld] )
                {
				 showWorldGate( 2 );
                 setPlayBackButtons( false );
                }
               }      
			   					
                curX = pageSelection[pageNo];
               
                menuEntries = buildButtonAreas( menuPage );
                alert = true;
				
            }  
			   
			return false;
        }
		
		active = true;
        // iterate thru each node, processing the selected one
		int lastChoice = pageSelection[pageNo];
		
        for( int cellNo = 0; cellNo < pageCells[ pageNo ].length ; cellNo++ )
        {
            if( pageCells[ pageNo ][ cellNo ][ 0 ] != 103 )
                continue;
    
            if ( pageSelection[pageNo] != pageCells[ pageNo ][ cellNo ][ 12 ] )
                continue;
            
			final int selectedCell =  cellNo;
            	
           //find the currently selected LRDU neighbors from this cursor
            if ( GameCanvas.isPointerUp() )
            {
			    if (  isKeyState( 1028, false ) && pageCells[pageNo][selectedCell][16] != -1 )
			    {
				 int cell = findLinkedCell( pageNo, selectedCell, 16 );
                 // skip hidden cells
                 while (  pageCells[pageNo][cell][13] == 0 )
                 {
                   int old = cell;
                   cell = findLinkedCell( pageNo, cell, 16 );
                   if ( old == cell )
                    break;
                 }
				
				 if ( pageSelection[pageNo] != pageCells[pageNo][cell][12] )
				  pageSelection[pageNo] = pageCells[pageNo][cell][12];
				 else 
				  pageSelection[pageNo] = pageCells[pageNo][selectedCell][16];
			   }
			   else
                if( isKeyState( 2304, false ) && pageCells[pageNo][selectedCell][17] != -1 )
				{
					int cell = findLinkedCell( pageNo, selectedCell, 17 );
                    while (  pageCells[pageNo][cell][13] == 0 )
                    {
                      int old = cell;
                      cell = findLinkedCell( pageNo, cell, 17 );
                      if ( old == cell )
                       break;
                    }
                    
					if ( pageSelection[pageNo] != pageCells[pageNo][cell][12] )
					 pageSelection[pageNo] = pageCells[pageNo][cell][12];
					else 
					 pageSelection[pageNo] = pageCells[pageNo][selectedCell][17];
                }
                else
                    if(  isKeyState( 4112, false ) &&  pageCells[pageNo][selectedCell][14] != -1 )
                    pageSelection[pageNo] = pageCells[pageNo][selectedCell][14];
                else if( isKeyState( 8256, false ) && pageCells[pageNo][selectedCell][15] != -1 )
                        pageSelection[pageNo] = pageCells[pageNo][selectedCell][15];
                     
            }
		
		// 99 and -99 lead to the next and the previous page
		if ( pageSelection[pageNo] == 99)
		{
		 pageSelection[pageNo] = lastChoice;
		 if ( canAdvance( currentWorld ) )
		 {
		  moveDelta = 1;
		  worldSelection[ currentWorld + 1  ]  = lastChoice + 1;
		  moveCounter = GameCanvas.screenWidth / moveSpeed;
		 }
		}
		else 
		if ( pageSelection[pageNo] == -99)
		{
		 moveDelta = -1;
		 pageSelection[pageNo]= lastChoice;
		 worldSelection[ currentWorld - 1   ]  = lastChoice - 1;
		 moveCounter = GameCanvas.screenWidth / moveSpeed;
		}
            
            // locked buttons cannot be selected
            for( int iLast = 0; iLast < pageCells[ pageNo ].length; iLast++ )
            {
                if( pageCells[ pageNo ][ iLast ][ 0 ] == 103
                    && pageCells[ pageNo ][ iLast ][  12 ] == pageSelection[ pageNo ]
                    && ( pageCells[ pageNo ][ iLast ][ 6 ] == 6 || pageCells[ pageNo ][ iLast ][ 6 ] == 5 ) )
				{
				  pageSelection[ pageNo ] =  lastChoice;
				  break;
				}
            }
				
			if ( pageSelection[ pageNo ] == lastChoice && !pendingAdvance || gameState != 6 )
			 break;
				 
			if ( pendingAdvance )
			{
			 lastChoice = pageSelection[pageNo];
			 pageSelection[pageNo]++;
			 pendingAdvance = false;
			 curX = pageSelection[pageNo]; 
			}
				
			final int toCell = 1 + pageSelection[ pageNo ] + currentWorld;
			final int fromCell = lastChoice + 1 + currentWorld;
			final int w = pageCells[ pageNo ][ toCell ][ 2 ] - 
			pageCells[ pageNo ][ fromCell ][ 2 ];
			int h = pageCells[ pageNo ][ toCell ][ 3 ] - 
			pageCells[ pageNo ][ fromCell ][ 3 ];
				
			walkStepsLeft = 5;
			if ( characterSheet == 42 )
			 walkStepsLeft = 3;
				 
			walkStepX = w / walkStepsLeft + 1;
			walkStepY = h / walkStepsLeft + 1;
				
			if ( w > 0 )
			{
			 characterFlipped = false;
			 break;
			}
			characterFlipped = true;
            break;
        }
        
		if ( ( lastChoice != pageSelection[ pageNo ] || moveDelta != 0 ) && soundMode != 0 )
    		playSound( 29 );
        
        return true;
    }
    
    private static int getSelectedValue( int pageNo )
    {
        for( int cellNo = 0; cellNo < pageCells[ pageNo ].length ; cellNo++ )
        {
            if( pageCells[ pageNo ][ cellNo ][ 0 ] != 103 )
                continue;
            
            if( pageSelection[ pageNo ] != pageCells[ pageNo ][ cellNo ][ 12 ] )
                continue;
            
            if( pageCells[ pageNo ][ cellNo ][ 13 ] != 1 )
                continue;
                
            return pageCells[ pageNo ][ cellNo ][ 9 ];
        }
        return -1;
    }

    private static boolean isSelected( int pageNo, int parId )
    {
        if ( dialogOpen )
		{
            if ( pageNo == dialogLayer && pageSelection[ pageNo ] == parId )
                return true;
        }
        else
        if( pageSelection[ pageNo ] == parId )
			return true;
                
        return false;
    }
    
    static void setCellFlag( int pageNo, int cellNo, boolean flag )
    {
        int aindex = 0;
        if (pageCells[ pageNo ][ cellNo ][ 0 ] == 100)
			aindex = 11;
		else 
        if (pageCells[ pageNo ][ cellNo ][ 0 ] == 101)
			aindex = 14;
        else 
        if (pageCells[ pageNo ][ cellNo ][ 0 ] == 102)
			aindex  = 8;
        else
         if (pageCells[ pageNo ][ cellNo ][ 0 ] == 103)
			 aindex = 13;
         else 
         if (pageCells[ pageNo ][ cellNo ][ 0 ] == 104)
			 aindex = 8;
		
        pageCells[ pageNo ][ cellNo ][aindex]= (short)( flag ? 1 : 0 );
    }
    static int getBonusKeyShown( int board )
    {
        int aindex = 0;
        if (pageCells[ 10 ][ 28 ][ 0 ] == 100)
			aindex = 11;
		else 
        if (pageCells[ 10 ][ 28 ][ 0 ] == 101)
			aindex = 14;
        else 
        if (pageCells[ 10 ][ 28 ][ 0 ] == 102)
			aindex = 8;
        else
		 if (pageCells[ 10 ][ 28 ][ 0 ] == 103)
		  aindex = 13;
         else 
         if (pageCells[ 10 ][ 28 ][ 0 ] == 104)
			 aindex = 8;
		
		return pageCells[10][28][aindex ]; 
    }
    
    private static int findLinkedCell( int pageNo, int idx, int dir )
    {
        final short fRef = pageCells[ pageNo ][ idx ][ dir ];
        for( int otherCell = 0; otherCell < pageCells[ pageNo ].length; otherCell++ )
        {
            if( pageCells[ pageNo ][ otherCell ][ 0 ] != 103 )
                continue;
    
            final short sRef = pageCells[ pageNo ][ otherCell ][ 12 ];
            if( fRef == sRef )
                return otherCell;
        }
        return idx;
    }
    
    
    public static int[] getBounds( int pageNo, int cellNo )
    {
        final short[] f = pageCells[ pageNo ][ cellNo ];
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

    private static int[][] buildButtonAreas(int pageNo) {
        int areaCount = 0;
        for (int j = 0; j < pageCells[pageNo].length; j++)
            if (pageCells[pageNo][j][0] == 103) {
                int filter = (pageCells[pageNo][j][6] == 5 || pageCells[pageNo][j][6] == 6) ? 1 : 0;
                int exclude = (pageNo == 0 && filter != 0) ? 1 : 0;
                if (pageCells[pageNo][j][13] != 0 && exclude == 0) areaCount++;
            }
        buttonAreaCount = areaCount;
        int[][] buttonAreas = new int[areaCount][5];
        int k = 0;
        for (int j = 0; j < pageCells[pageNo].length; j++)
            if (pageCells[pageNo][j][0] == 103) {
                int filter = (pageCells[pageNo][j][6] == 5 || pageCells[pageNo][j][6] == 6) ? 1 : 0;
                int exclude = (pageNo == 0 && filter != 0) ? 1 : 0;
                if (pageCells[pageNo][j][13] != 0 && exclude == 0) {
                    int[] bounds = getBounds(pageNo, j);
                    buttonAreas[k][0] = bounds[0];
                    buttonAreas[k][1] = bounds[1];
                    buttonAreas[k][2] = bounds[2];
                    buttonAreas[k][3] = bounds[3];
                    buttonAreas[k][4] = pageCells[pageNo][j][12];
                    k++;
                }
            }
        return buttonAreas;
    }

    private static boolean isKeyHeld(int buttonNo) {
        if (inputHandler.isButtonActive(buttonNo)
                && (inputHandler.touchPhase == 2 || inputHandler.touchPhase == 0))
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

    GameScreen(Object midlet, Object display) {
        super(midlet, display);
        inputHandler = MenuController.getInstance(this);
        GameCanvas.bindKey(false, Canvas.KEY_NUM2, 8);
        GameCanvas.bindKey(false, Canvas.KEY_NUM4, 10);
        GameCanvas.bindKey(false, Canvas.KEY_NUM6, 12);
        GameCanvas.bindKey(false, Canvas.KEY_NUM8, 14);
        GameCanvas.bindKey(false, Canvas.KEY_NUM5, 11);
        Display.getDisplay(GloftSONJ.instance);
        lastState = -1;
        pendingState = -1;
        stateChangePending = false;
        stateInitPending = true;
        blinkTick = 0;
        stateTime = 0;
        gameState = 1;
        GameCanvas.setup();
        deviceModel = System.getProperty("microedition.platform");
    }

    final void update() {
        if (inputHandler != null) inputHandler.update();

        // keys that went down since the previous frame
        pressedKeys = ~frameKeys & heldKeys;
        frameKeys = heldKeys;
        if (gameState == 10 && Player2.cooldown > 0) Player2.cooldown--;

        if (pendingSoundId != -1 && blinkTick - showTick == 10) {
            if (gameState != 9 && gameState != 10)
                try {
                    if (pendingSoundId >= 0) {
                        playIfMusicEnabled(pendingSoundId);
                        pendingSoundId = -1;
                    }
                } catch (Exception e) {
                }
            showTick = 0;
        }

        // apply a requested state change
        if (stateChangePending) {
            runState(3);
            stateChangePending = false;
            stateInitPending = true;
            lastState = gameState;
            gameState = pendingState;
            pendingState = -1;
        }
        if (stateInitPending) {
            stateInitPending = false;
            blinkTick = 0;
            stateTime = 0;
            pendingSoundId = -1;
            runState(0);
        }

        if (dialogOpen) {
            if (dialogKind == 1) {
                if (isKeyState(49184, false)) {
                    playSound(29);
                    dialogAnswer = 1;
                    dialogOpen = false;
                    dialogClosed = true;
                } else if (isKeyState(65536, false)) {
                    playSound(28);
                    dialogAnswer = 0;
                    dialogOpen = false;
                    dialogClosed = true;
                }
            } else if (isKeyState(49184, false)) {
                dialogOpen = false;
                dialogClosed = true;
            }
            handleInput(5);

            int no = 10;
            if (dialogTextId == 21) no = 122;
            int ok = 9;
            if (isKeyHeld(12)) {
                if (dialogTextId == 21) no = 123;
                else no = 106;
            }
            if (isKeyHeld(13)) ok = 108;
            setCell(5, 4, 6, no);
            setCell(5, 5, 6, ok);

            runState(2);
            if (dialogOpen)
                drawPage(dialogLayer);
            else {
                frameKeys = 0;
                pressedKeys = 0;
                heldKeys = 0;
                runState(1);
            }
        } else {
            runState(1);
            runState(2);
        }

        blinkTick++;
        stateTime += GameCanvas.frameTime;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        // keep the backlight on for Nokia devices
        if (gameState == 10 && deviceModel.toUpperCase().indexOf("NOKIA") > -1) {
            if (GameCanvas.hasInput()) lastInputTime = GameCanvas.currentTime;
            if (GameCanvas.currentTime - lastInputTime > lightInterval) {
                DeviceControl.setLights(0, 100);
                lastInputTime = 0;
            }
        }
    }

    private static void clearWorld() {
        Sprite.resetSharedState();
        Player2.resetWorldState();
        releaseCameraZone();
        offsetX = 0;
        walkStepY = 0;
        worldActive = false;
    }

    private static void loadBackdrop() {
        if (backdropSprite == null) backdropSprite = loadSprite(36, 1, true, true);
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

        if (!hasFlagA(currentStage)) {
            if (sprites[10] != null) sprites[10].free();
            sprites[10] = null;
        }
        if (!hasFlagB(currentStage)) {
            if (sprites[42] != null) sprites[42].free();
            sprites[42] = null;
        }
        if (hasFlagB(currentStage) || hasFlagA(currentStage)) {
            if (sprites[0] != null) sprites[0].free();
            sprites[0] = null;
        }
    }

    private static void processLoadStage() {
        switch (loadStep) {
            case 0:
                GameCanvas.loadPack("/1");
                loadBackdrop();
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
                segmentIndex = 0;
                GameMap.resetState();
                GameMap[] layerList = layers;
                for (int slot = 0; slot < layerList.length; slot++)
                    layerList[slot] = null;
                segmentSize = null;
                segmentTransforms = null;
                SoundManager.createLayer(0);
                SoundManager.createLayer(1);
                SoundManager.createLayer(2);
                themeSheets = null;
                break;
            }

            case 4:
                segmentObjects = null;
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
                ensurePlayerSprites();
                if (loadStep == 11) GameCanvas.finishLoad();
                break;
            }
        }
    }

    static boolean hasType2(int index) {
        if ((stageFlags[index] & 255) == 2) return true;
        return false;
    }

    static boolean hasType1(int index) {
        if ((stageFlags[index] & 255) == 1) return true;
        return false;
    }

    static boolean hasType0(int index) {
        if ((stageFlags[index] & 255) == 0) return true;
        return false;
    }

    static boolean hasType3(int index) {
        if ((stageFlags[index] & 255) == 3) return true;
        return false;
    }

    static boolean hasFlagA(int index) {
        if ((stageFlags[index] & 262144) != 0) return true;
        return false;
    }

    static boolean hasFlagB(int index) {
        if ((stageFlags[index] & 2097152) != 0) return true;
        return false;
    }

    static boolean isTimedStage(int index) {
        if ((stageFlags[index] & 524288) != 0) return true;
        return false;
    }

    static boolean hasFlagD(int index) {
        if ((stageFlags[index] & 1048576) != 0) return true;
        return false;
    }

    static boolean hasFlagE(int index) {
        if ((stageFlags[index] & 131072) != 0) return true;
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
                && (cameraX += (Sprite.player.speedX >> 8) + 5) < (Sprite.player.posX >> 8) - (viewWidth >> 1) + 90)
            return;
        int targetX = (Sprite.player.posX >> 8) - (viewWidth >> 1);
        int targetY = (Sprite.player.posY >> 8) - (viewHeight >> 1);
        if (Sprite.player.hasFlag(32768)) {
            cameraX = targetX + 90;
            cameraY = targetY - 37;
            return;
        }
        if (Sprite.player.sequenceIndex > 31 && !Player2.cameraReturning) Player2.cameraReturning = true;

        if ((Sprite.player.subState & 256) == 0 && !camLocked)
            targetY -= 75;
        else
            targetY -= 37;
        int baseY = targetY + cameraOffsetY;

        if (airborne && cameraLagFrames == 2 && !cameraSnap) cameraSnap = true;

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

        int clampedX = clamp(targetX - cameraOffsetX, cameraMinX, cameraMaxX);
        int smoothStep = 0;

        if (verticalFollow) {
            int smoothPct = 100;
            if (isPlayerInView(0))
                smoothPct = 30;
            else if (isPlayerInView(1) && !isPlayerInView(0))
                smoothPct = 50;
            else if (isPlayerInView(2) && !isPlayerInView(1) && !isPlayerInView(0)) smoothPct = 70;
            if ((Player2.phaseOne == true || Player2.phaseTwo == true) && !camLocked) {
                smoothStep = (baseY - lastTargetY) * smoothPct / 100;
                cameraY += smoothStep;
            } else {
                smoothStep = (baseY - cameraY) * smoothPct / 100;
                cameraY += smoothStep;
            }
            lastTargetY = baseY;
        }

        if (cameraSnap) {
            lastCameraStepY = smoothStep;
            backdropScrollX -= (clampedX - cameraX) << 8;
            int wrapWidth = backdropWidth << 12;
            if (backdropScrollX <= -wrapWidth) backdropScrollX = backdropScrollX % wrapWidth;
            cameraX = clampedX;
            cameraLagFrames = 0;
        } else {
            cameraLagFrames++;
            cameraX += 6;
        }

        int dist;
        if ((dist = clampedX - cameraX) > 0 && !cameraSnap) cameraLag = dist;
        if (cameraLag < 0) cameraLag = 0;
    }

    private static boolean isPlayerInView(int level) {
        int x1 = viewBounds[0];
        int y1 = viewBounds[1];
        int x2 = viewBounds[2];
        int y2 = viewBounds[3];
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
        if (Sprite.inRange(Sprite.player.posX, x1, x2) && Sprite.inRange(Sprite.player.posY, y1, y2))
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
        if ((frameKeys & flag) != 0)
            heldKeys &= ~flag;
        else
            releasedKeys |= flag;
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

                case Canvas.KEY_POUND:
                    return 524288;

                case Canvas.KEY_STAR:
                    return 262144;

                case Canvas.KEY_NUM0:
                    return 1;

                case Canvas.KEY_NUM1:
                    return 2;

                case Canvas.KEY_NUM2:
                    return 4;

                case Canvas.KEY_NUM3:
                    return 8;

                case Canvas.KEY_NUM4:
                    return 16;

                case Canvas.KEY_NUM5:
                    return 32;

                case Canvas.KEY_NUM6:
                    return 64;

                case Canvas.KEY_NUM7:
                    return 128;

                case Canvas.KEY_NUM8:
                    return 256;

                case Canvas.KEY_NUM9:
                    return 512;

                default:
                    break;
            }
        }
        return 0;
    }

    public static boolean isKeyState(int mask, boolean heldNow) {
        if (heldNow) {
            if ((mask & frameKeys) != 0)
                return true;
            else
                return false;
        } else {
            if ((mask & pressedKeys) != 0)
                return true;
            else
                return false;
        }
    }

    private static void resetInputState() {
        frameKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public static void resetKeys() {
        resetInputState();
    }

    private static void resetTimer() {
        Sprite.spawnBlocked = false;
        if (!timedStage)
            elapsedTime = 0L;
        else
            elapsedTime = stageTimes[currentStage][0];
    }

    static void releaseCameraZone() {
        if (cameraZone != null) {
            cameraZone.state = 0;
            cameraZone.restoreCamera();
            cameraZone = null;
        }
    }

    private static void resetLevel() {
        if (hasFlagD(currentStage))
            for (int j = 0; j < ringsTaken.length; j++) {
                if (ringsTaken[j] != null) ringsTaken[j] = null;
            }
        Sprite.resetSpawnCount();
        resetAnimState();
        activeGroup = 0;
        goalsMet = null;
        cameraControl = 0;
        clearProgress = 0;
        resetTimer();
        cameraControl = 0;
        Player2.segmentListIndex = 0;
        Sprite.player.params[1] = 0;
        Player2.speedingUp = false;
        cameraLocked = false;
        Sprite.bonusState = 0;
        Sprite.bossHealth = Sprite.bossMaxHealth;
        clearWorld();
        GameMap.startLevel();
        releaseCameraZone();
        countdownRunning = true;
        GameMap.updateMaps();
        Player2.resetGrabFrames();
        updateCamera();
        backdropScrollX = 0;
        stopChannel(0);
        clearSlots();
        Sprite.bossDefeated = false;
        animating = false;
        finishReached = false;
        Sprite.exitFlag = false;
        cameraReady = true;
        stageStep = 0;
        cameraSnap = true;
        cameraLag = 0;
        cameraLagFrames = 0;
        Sprite.player.resetJumpState();
        Player2.speedUpPending = false;
        Sprite.player.clearFlag(32768);
        Player2.climbTotal = 0;
    }

    static void endStage() {
        Sprite.player.resetJumpState();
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
            if (isTimedStage(currentStage))
                cameraMode = 2;
            else
                cameraMode = 1;
            Player2.segmentListIndex = 2;
            Sprite.player.resetJumpState();
            if (isTimedStage(currentStage) && (Sprite.player.state == 16 || Sprite.player.isOnPath())) {
                Sprite.player.setSequence(56, 14);
                retryPending = false;
            } else {
                Sprite.player.setSequence(0, 14);
            }
            return;
        }

        if (timedStage && !hasFlagE(currentStage)) {
            if (Sprite.player.state == 16 && cameraControl != -1 && !Sprite.player.hasFlag(32768)) return;
            cameraControl = -1;
            if ((Sprite.player.posX >> 8) - cameraX < GameCanvas.screenWidth / 2 && !Sprite.player.hasFlag(16384)
             && !Sprite.player.hasFlag(32768)) return;

            if (Sprite.player.hasFlag(65536)) Sprite.player.clearFlag(65536);
            cameraLocked = true;
            Sprite.player.setSequence(118, 128);
            Sprite.player.setSpeedY(5875);

            if ((Sprite.player.sequenceIndex != 118 || !Sprite.player.isAtEnd()) && !Sprite.player.hasFlag(16384)
             && Sprite.player.state != 16 && !Sprite.player.hasFlag(32768)) return;

            stopChannel(0);
            requestState(15);
            cameraControl = 0;
        } else {
            if (currentStage == 27) {
                cameraControl = -1;
                if ((Sprite.player.posX >> 8) - cameraX < GameCanvas.screenWidth / 3) return;
                if (Sprite.player.hasFlag(65536)) Sprite.player.clearFlag(65536);
                Sprite.player.setSequence(118, 128);
                Sprite.player.setSpeedY(5875);
                if (Sprite.player.sequenceIndex != 118 || !Sprite.player.isAtEnd()) return;
            }
            stopChannel(0);
            requestState(15);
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
            pendingSoundId = -1;
        }
        stopChannel(0);
        if (gameState == 10 && !dialogOpen) requestState(9);
        GameCanvas.onHide();
    }

    public final void showNotify() {
        if (gameState == 16) Hud.setPaused(false);
        if (inputHandler != null) {
            inputHandler.reset();
            inputHandler.resetCommands();
            inputHandler.clearButtons();
            MenuController.requestCanvasRepaint();
            inputHandler.disableButtons();
            inputHandler.requestRelayout();
            GameCanvas.clearInput();
        }
        resumeCanvas();
        showTick = blinkTick;
        dialogAnswer = 0;
        active = true;
        resetInputState();
    }

    public static void setViewLimit(int limit) {
        cameraMaxX = limit;
    }
}
