public final class GameScreen extends GameCanvas implements Constants {
    public static int bonusCount;
    public static int gameState;
    static int timer;
    static int[] bounds = new int[4];
    static int[] channelPans = new int[4];
    static int activeChannel;
    public static int currentLevel2 = 0;
    public static boolean paused = false;
    public static boolean paused2 = false;
    private static int bossId = 0;
    public static int focus = 0;
    public static int cursorX;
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
    private static boolean bossActive;
    public static boolean exitRequested;
    public static boolean finished;
    private static int[] levelSolved;
    private static int[] flagsTable;
    private static boolean confirmPending;
    public static int selectedRow;
    public static int activeGroup;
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
    private static boolean transitioning;
    private static int frameTimer2;
    private static int[] leftSlots;
    private static int[] levelHistory;
    private static int[] pointC;
    private static int[] angles;
    private static boolean atEnd;
    private static int animPhase;
    private static int lastScore;
    private static int[][] bonusTable;
    public static boolean autoOpened;
    private static int cellIndex;
    public static boolean optionEnabled;
    private static short[][][] animFrames;
    public static int[][] boardState;
    private static int focusIndex;
    private static int frameCounter;
    private static int moveSpeed;
    private static int moveDelta;
    private static int moveCounter;
    static int[] animFrameIndex;
    public static Sprite[] sprites;
    private static Sprite[] bgSprites;
    public static boolean active;
    public static boolean showGrid;

    private void updateScreen(int phase) {
        if (phase == 0) {
            menuIndex = 0;
            columnOffsets = null;
            paused2 = false;
            activeChannel = 0;
            resetState();
            if (bonusCount == 4) {
                resetAnimation(0);
            }
            totalCount = countStars();
            for (int world = 0; world < animCodes.length; world++) {
                setRowTiles(0, world);
            }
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
                                if (GameCanvas.isTouchEnabled() && (GameCanvas.isTapped(getBounds(0, 42))
                                        || GameCanvas.isTapped(getBounds(0, 1 + animFrameIndex[0] + column)))) {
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
                                } else if (GameCanvas.isTouchEnabled() && GameCanvas.isTapped(getBounds(0, 41))) {
                                    playSound(29);
                                    queueSound(7);
                                } else if (column > 0 && GameCanvas.isTouchEnabled()
                                        && GameCanvas.isTapped(getBounds(0, 34))) {
                                    playSound(29);
                                    moveDelta = -1;
                                    moveCounter = GameCanvas.screenWidth / moveSpeed;
                                } else if (GameCanvas.isTouchEnabled() && GameCanvas.isTapped(getBounds(0, 35))) {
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
                        int playIcon = isButtonPressed(12) ? 106 : 10;
                        int backIcon = isButtonPressed(13) ? 107 : 33;
                        setCell(0, 42, 6, playIcon);
                        setCell(0, 41, 6, backIcon);
                        break;
                    }
                case 1:
                    {
                        updateRotation(1);
                        int leftIcon = isButtonPressed(4) ? 102 : 18;
                        int rightIcon = isButtonPressed(6) ? 103 : 19;
                        int playIcon = isButtonPressed(12) ? 106 : 10;
                        setCell(1, 30, 6, isButtonPressed(13) ? 108 : 9);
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
            int prevArrow = isButtonPressed(11) ? 115 : 8;
            int nextArrow = isButtonPressed(10) ? 116 : 7;
            int menuIcon = isButtonPressed(12) ? 121 : 68;
            if (dirty) {
                nextArrow = 87;
                prevArrow = 86;
            }
            setCell(0, 34, 6, prevArrow);
            setCell(0, 35, 6, nextArrow);
            setCell(12, 5, 6, menuIcon);
        }
        if (phase == 2 && (active || GameCanvas.fullRedraw)) {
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
            int frames = sprites[bossId].frameCount(animId);
            sprites[bossId].draw(GameCanvas.graphics, animId, GameCanvas.animTick % frames, x, y, atEnd ? 1 : 0);
            if (animId == 141 || animId == 142) {
                int effectFrames = sprites[7].frameCount(22);
                sprites[7].draw(GameCanvas.graphics, 22, GameCanvas.animTick % effectFrames, x, y, 0);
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
                    if (GameCanvas.animTick >= sprites[bossId].frameCount(animId) - 1) {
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
                    if (GameCanvas.animTick >= sprites[bossId].frameCount(animId) - 1) {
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
                && GameCanvas.isTouchEnabled()) {
            playSound(29);
            moveDelta = 1;
            moveCounter = GameCanvas.screenWidth / moveSpeed;
            menuIndex = 0;
        } else if (isKeyState(262144, false) && column > 0 && bossPhase != 3 && GameCanvas.isTouchEnabled()) {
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
        Sprite font;
        short[] lines = (font = bgSprites[getCell(16, 1, 7)]).wrapText(wrapped, boxWidth, false);
        short lineCount = lines[0];
        int textHeight = lineCount * font.lineHeight() + (lineCount - 1) * font.lineSpacing();
        int[] lineWidths = new int[lines[0]];
        int[] lineStarts = new int[lines[0]];
        for (int line = 0; line < lines[0]; line++) {
            lineWidths[line] = Sprite.lineWidth(lines, line);
            if (line > 0) {
                lineStarts[line] = lines[1 + line * (4 + (Viewport.lineRecordsExtended ? 1 : 0))];
                // the markers move one place for every line break inserted before them
                if (lineStarts[line] <= bossIndex) {
                    bossIndex++;
                }
                if (lineStarts[line] <= starIndex) {
                    starIndex++;
                }
            }
        }
        for (int line = 1; line < lines[0]; line++) {
            wrapped = new StringBuffer().append(wrapped.substring(0, lineStarts[line])).append("\n")
                    .append(wrapped.substring(lineStarts[line])).toString();
        }
        if (bossIndex > 0) {
            String prefix = wrapped.substring(0, bossIndex + "\u2799".length());
            short[] prefixLines = font.wrapText(prefix, boxWidth, false);
            font.cacheText(prefix, null);
            int lastLineWidth = Sprite.lineWidth(prefixLines, prefixLines[0] - 1);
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
            int lastLineWidth = Sprite.lineWidth(prefixLines, prefixLines[0] - 1);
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
}
