public final class GameScreen extends BaseCanvas implements Constants {

    public static int bonusCount;

    public static int gameState;

    /**
     * The tick counter used for blinking elements.
     */
    public static int blinkTick;

    private static int bonusTimer;

    static int subState;

    public static boolean paused = false;

    public static boolean finished2 = false;

    public static int focus = 0;

    public static String deviceModel = "";

    private int[] leftButtonArea;

    private int[] rightButtonArea;

    public static boolean dialogOpen = false;

    private static boolean animating2 = false;

    private static int animStep;

    private static int eventCode;

    public static int cursorX;

    public static int cursorY;

    static final int[][] layoutTable;

    public static int[][] itemTable;

    public static int[][] choiceTable;

    public static int[][] effectTable;

    public static int cursorCol;

    private static boolean musicOn;

    private static boolean bossActive;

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

    static boolean savedFlag;

    private static int[] levelSolved;

    private static int[] flagsTable;

    public static long elapsedTime;

    static boolean boardReady;

    static boolean animating;

    static int stateCounter;

    public static int activeGroup;

    private static boolean hintShown;

    public static int column;

    public static final int[] animCodes;

    static boolean dirty;

    public static int bossPhase;

    public static boolean tutorialMode;

    private static int cellIndex;

    public static boolean alert;

    private static boolean firstLaunch;

    private static int focusPos;

    private static int cursorIndex;

    private static int[][] animTable;

    private static int[] keyCodes;

    private static int cursorMoves;

    static boolean cameraLocked;

    private static boolean helpShown;

    public static int[][] boardState;

    public static int boardIndex;

    static int[] animFrameIndex;

    public static AnimSprite[] sprites;

    private static AnimSprite[] bgSprites;

    private static boolean loadingDone;

    private static String appVersionText;

    public static boolean active;

    private static int frameSkip;

    private void runState(final int aState) {
        switch (gameState) {
            case 1:
                if (aState == 0) {
                    BaseCanvas.setResourcePath("/128");
                    BaseCanvas.textEncoding = "UTF-8";
                    sprites = new AnimSprite[43];
                    bgSprites = new AnimSprite[2];
                    levelSolved = new int[sumRowSizes(animCodes.length)];
                    flagsTable = new int[4];
                    final byte[] data;
                    if ((data = BaseCanvas.loadRecord("sonic")) == null) {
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
                    BaseCanvas.midlet.getAppProperty("URL-OPERATOR");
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
                        GameScreen.bossActive = true;
                        GameScreen.musicOn = true;
                        queueSound(4);
                    }
                }
                if (aState == 2 && (GameScreen.active || BaseCanvas.forceRedraw) && GameScreen.bonusTimer < 3000) {
                    BaseCanvas.graphics.setColor(0x896F7);
                    final int width = BaseCanvas.screenWidth;
                    final int height = BaseCanvas.screenHeight;
                    BaseCanvas.fillArea(BaseCanvas.graphics, 0, 0, width, height, true);
                    sprites[41].drawFrame(BaseCanvas.graphics, 0, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 0);
                }
                if (aState == 3) {
                    sprites[41].release();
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
                    if (checkKeys(32768, false)) {
                        GameScreen.bossActive = true;
                        GameScreen.musicOn = true;
                        playSound(29);
                        queueSound(4);
                    } else if (checkKeys(65536, false)) {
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

                            if (checkKeys(524288, false)) {
                                playSound(29);
                                queueSound(16);
                            }

                            if (Hud.canResume()) {
                                setCellFlag(17, 4, true);
                                setCellFlag(17, 5, true);

                                if (checkKeys(262144, false)) {
                                    GameScreen.loadingDone = true;
                                    queueSound(16);
                                    playSound(29);
                                }
                            }
                        }

                        setCellFlag(17, 1, (GameScreen.blinkTick % 6 < 3));

                        if ((checkKeys(32, false) || checkKeys(16384, false)) && BaseCanvas.isInputReady()) {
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
                            BaseCanvas.lastTrack = -1;
                        }

                        GameScreen.alert = true;
                        return;
                    }
                    handleInput(13);
                    if (checkKeys(49184, false)) {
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
                    } else if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(13, 8))) {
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
                if (aState == 2 && (GameScreen.active || BaseCanvas.forceRedraw)) {
                    drawAnimFrames(13);
                }
                return;
            case 8:
                updateStartScreen(aState);
                return;
            case 9:
                updatePauseScreen(aState);
                return;
            case 10:
                updateEndScreen(aState);
                return;
            case 11:
                GameScreen.focusPos = getCell(6, 3, 13);
                if (aState == 0) {
                    leftButtonArea = getBounds(6, 5);
                    rightButtonArea = getBounds(6, 4);
                    resetAnimation(6);
                    final String text = GameScreen.appVersionText = BaseCanvas.getText(43);
                    final String appProperty = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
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
                            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1) {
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
                    if (!SoundManager.isPlaying(0)) {
                        playIfFlagged(7);
                    }
                    if (checkKeys(65536, false) && !GameScreen.firstLaunch) {
                        playSound(28);
                        queueSound(GameScreen.bonusCount);
                    } else if (!BaseCanvas.isPointerPressed() && !BaseCanvas.isPointerDragged(0) || !BaseCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
                        if (!BaseCanvas.isPointerPressed() && !BaseCanvas.isPointerDragged(0) || !BaseCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                            if (GameScreen.firstLaunch && BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(6, 6))) {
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
                    if (checkKeys(2304, false) || checkKeys(1028, false)) {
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
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(2, 5))) {
                        if (GameScreen.boardReady) {
                            queueSound(9);
                        } else {
                            queueSound(7);
                        }
                        playSound(28);
                    }
                    handleInput(2);
                    if (checkKeys(49184, false)) {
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
                if (aState == 2 && (GameScreen.active || BaseCanvas.forceRedraw)) {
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
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(4, 7))) {
                        queueSound(GameScreen.bonusCount);
                        playSound(28);
                    }
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.cursorIndex < 0) {
                            GameScreen.cursorIndex = GameScreen.animTable.length - 1;
                        }
                        playSound(29);
                    }
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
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
                if (aState == 2 && (GameScreen.active || BaseCanvas.forceRedraw)) {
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
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(3, 8))) {
                        queueSound(GameScreen.bonusCount);
                        playSound(28);
                    }
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerInArea(this.leftButtonArea[0] - this.leftButtonArea[2], this.leftButtonArea[1] - this.leftButtonArea[3], this.leftButtonArea[2] * 3, this.leftButtonArea[3] * 3)) {
                        if (--GameScreen.cursorIndex < 0) {
                            GameScreen.cursorIndex = GameScreen.keyCodes.length - 1;
                        }
                        playSound(29);
                    }
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerInArea(this.rightButtonArea[0] - this.rightButtonArea[2], this.rightButtonArea[1] - this.rightButtonArea[3], this.rightButtonArea[2] * 3, this.rightButtonArea[3] * 3)) {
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
                if (aState == 2 && (GameScreen.active || BaseCanvas.forceRedraw)) {
                    if (GameScreen.boardReady) {
                        drawHud();
                    }
                    drawAnimFrames(3);
                }
                return;
            case 15:
                updateExtraScreen(aState);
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
                    Hud.paint(BaseCanvas.graphics);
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
                    if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(14, 2))) {
                        playSound(29);
                        queueSound(16);
                    } else if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(14, 4))) {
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
                        openPage(0);
                    }
                }
                if (aState == 1) {
                    if (GameScreen.tutorialMode) {
                        if (GameScreen.deviceModel.toUpperCase().indexOf("NOKIAC1") > -1) {
                            if (checkKeys(16416, false)) {
                                playSound(29);
                            } else if (checkKeys(32768, false)) {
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
                    } else if (BaseCanvas.isInputReady() && BaseCanvas.isPointerIn(getBounds(15, 11))) {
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
                        sprites[40].drawRegion(BaseCanvas.graphics, 0, 0, 0, 0, 0);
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
}
