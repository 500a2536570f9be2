import javax.microedition.lcdui.Graphics;

public final class GameScreen
        extends GameCanvas
        implements Constants {
    public static int bonusCount;
    public static int gameState;
    public static int blinkTick;
    static int timer;
    static int[] channelPans = new int[4];
    static int activeChannel;

    public static int currentLevel2 = 0;

    public static boolean paused = false;
    public static boolean paused2 = false;

    public static int focus = 0;

    static final int[][] fixedLayout;

    public static int[][] itemTable;
    public static int[][] choiceTable;

    public static int[][] effectTable;
    private static int[][] levelData2;
    private static int[][] levelData;

    // Per-slot completion flags of the current level's requirements
    private static int[] columnOffsets;
    public static boolean[][] visited;
    private static int phase;
    private static int collectedCount;

    private static int maxProgress;
    private static int loopCount;
    private static int clearCount;
    public static boolean exitRequested;
    public static boolean finished;
    private static boolean checkFlag;
    static boolean flagL;
    private static int[] levelSolved;

    public static long elapsedTime;
    static boolean boardReady;
    static boolean animating;

    static int counterP;

    static boolean dragging = false;
    public static int flagR;

    public static int activeGroup;
    public static int[] historyScores;
    private static boolean hintShown;
    public static int column;

    public static final int[] animCodes;
    static boolean dirty;

    public static boolean flagZ;

    public static boolean alert;
    private static boolean flagCA;

    // Per entry: sprite index, frame, text ids shown on the loading screen
    private static int[][] animTable;

    private int[][] optionGrid = {
            {
                    105, 106, 107
            },
            {
                    112, 108, 111
            },
            {
                    105, 109, 104
            }
    };
    private int[] cursorFrames = {
            121, 121, 121
    };
    private static int cursorMoves;
    private static int cursorClicks;
    private static int dragCount;
    private static int dropCount;
    private static boolean pickDone;

    private boolean waitingForInput;
    public static boolean canAdvance;
    private static short[][][] animFrames;
    private static short[][][] animSource;
    public static int[] rowHeights;
    public static int[] colWidths;
    public static int collectibleCount;

    public static int dropTicks;
    private static boolean loading;
    static int[] animFrameIndex; // frame index

    private static int activeAnim;

    private static int[] touchHistory;
    static int[] animScroll;
    public static Sprite[] sprites;

    private static Sprite logoSprite;
    private static Sprite sprite1;

    private static Sprite activeFont;

    public static boolean active;

    public static boolean camLocked;

    public static boolean airborne;
    public static boolean alive;

    private void updateStage(int stage) {

        int screenW, screenH;

        if (stage == 0) {
            // Keyboard cleanup
            Keyboard.keyState = 0;
            Keyboard.keyPressed = false;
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
                screenW = GameCanvas.width;
                screenH = GameCanvas.height;

                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, screenW, screenH, true);

            }

            drawAnimFrames(9);

            screenW = GameCanvas.width;
            GameCanvas.drawRegion(GameCanvas.graphics, 0, 0, screenW, 202, true);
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
                            dragCount = sprites[dropCount].getFrameOffset((cursorFrames[cursorClicks]));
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
                        if (animTable[cursorClicks][0] == 34 && sprite1 != null) {
                            sprite1.drawFrame(GameCanvas.graphics, animTable[cursorClicks][1], 0, regionX, regionY, 0);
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
                    final int fontId2 = sprites[dropCount].getFrameOffset((cursorFrames[cursorClicks]));
                    sprites[dropCount].drawFrame(

                            GameCanvas.graphics,
                            cursorFrames[cursorClicks],
                            fontId2 - dragCount,
                            regionX,
                            regionY,
                            0
                    );
                }

                screenW = GameCanvas.width;
                screenH = GameCanvas.height;
                GameCanvas.drawRegion(GameCanvas.graphics, 0, 0, screenW, screenH, true);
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

            Game.camLocked = false;
            Game.alive = false;
            Game.resetState();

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
            if (!flagH && (!hasFlagE(currentLevel2) || !Game.airborne) || (!hasFlagE(currentLevel2) || !Game.airborne) && (hasFlagC(currentLevel2) || !paused2) && (!hasFlagC(currentLevel2) || elapsedTime > 0L)) {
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
                if (currentLevel2 == levelCount(animCodes.length) - 1) {
                    flagCA = true;
                    setCellFlag(11, 2, false);
                    setCell(11, 3, 6, 10);
                }
            }

            // Set text to current level
            setCellText(11, 6, -93, GameCanvas.getText(255) + " " + (currentLevel2 + 1));

            drawAnimFrames(11);
            resetPlayer();
        }
        if (state == 3) {
            stopChannel(0);

        }
        if (state == 1) {
            canAdvance = (columnOffsets[0] == 1 || columnOffsets[1] == 1 || columnOffsets[2] == 1) && (hasFlagE(currentLevel2) && Game.airborne || !hasFlagC(currentLevel2) && paused2 || hasFlagC(currentLevel2) && elapsedTime <= 0L) && currentLevel2 == levelCount(animCodes.length) - 1;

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
                else if (GameCanvas.wasTapped() && GameCanvas.isPointerIn(getCellRect(11, 3))) {
                    LoadMenu2 = currentLevel2 == levelCount(animCodes.length) - 1 ? 1 : 0;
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
            setCellText(11, 36, -78, "" + Game.level.stats[8]);
            setCellText(11, 39, -81, "" + getScoreText());
            if (hasFlagE(currentLevel2)) {
                setCellText(11, 42, -82, "" + formatTime(levelData[currentLevel2][0] + Game.level.stats[13] - elapsedTime));
            } else if (hasFlagC(currentLevel2)) {
                setCellText(11, 42, -82, "" + formatTime((long) (levelData[currentLevel2][0] + Game.level.stats[13])));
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

            if (active || GameCanvas.needsRedraw) {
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
                        setCell(11, 14 + (i << 3), 2, GameCanvas.width - getCell(11, 9 + (i << 3), 2));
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

                    } else if (paramB == 0x1c && Game.airborne) {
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
                return Game.level.stats[6] + Game.level.stats[5];
            case 23:
                return Game.level.stats[8];
            case 24:
                return (Game.level.stats[21] >> 8) * 92 / 2000;
            case 25:
                return paused2 ? 1 : 0;
            case 26:
                return Game.level.stats[14];
            default:
                return -1;
        }
    }

    private static Sprite getSprite(int option) {
        switch (option) {
            case 0x0:
                return activeFont;
            case 0x1:
                return sprite1;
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
                    GameCanvas.drawRegion(g, x2, h3, w2, h2, true);
                    for (j = i + 1; animFrames[table][j][0] != 104 || animFrames[table][j][7] != 0; j++) {
                        short x = 0, y = 0;

                        switch (animFrames[table][i][11]) {
                            case 0: {
                                if (animFrames[table][i][10] == 0) {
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
                                if (animFrames[table][i][10] == 0) {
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
                                if (animFrames[table][i][10] == 0) {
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
                                if (animFrames[table][i][10] == 0) {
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
                    }

                    animFrames[table][i][10]++;
                    i = j;

                    int screenW2 = GameCanvas.width;
                    int screenH = GameCanvas.height;
                    GameCanvas.drawRegion(GameCanvas.graphics, 0, 0, screenW2, screenH, true);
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
                            sprite1.drawFrame(GameCanvas.graphics, cursorMode, 0, GameCanvas.width / 2, animFrames[table][i][3] - 29, 0);
                            sprite1.drawFrame(GameCanvas.graphics, cursorId, 0, GameCanvas.width / 2, animFrames[table][i + visibleN - 1][3] + 29, 0);
                        }

                        sprite1.drawClipped(
                                rowHeights,
                                cursorMode,
                                0,
                                GameCanvas.width / 2,
                                animFrames[table][i][0x03] - 29,
                                0
                        );

                        sprite1.drawClipped(
                                colWidths,
                                cursorId,
                                0,
                                GameCanvas.width / 2,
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
}
