public final class GameScreen extends GameCanvas implements Constants {
    private int instanceFlag = 0;
    public static int bonusCount;
    private static int pendingState;
    static int timer;
    static int blockHeight;
    static int pieceX;
    static int pieceY;
    public static int pieceRotation;
    public static int lockDelay;
    static int[] bounds = new int[4];
    static int[] channelPans = new int[4];
    static int activeChannel;
    public static int currentLevel2 = 0;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public static boolean finished2 = false;
    private static int bossId = 0;
    public static int focus = 0;
    public static Level[] layers;
    public static boolean dialogOpen = false;
    private static boolean animating2 = false;
    private static int animStep;
    private static int eventCode;
    public static int cursorY;
    static final int[][] fixedLayout;
    public static int[][] kickTableA;
    public static int[][] itemTable;
    public static int[][] choiceTable;
    public static int[][] effectTable;
    private static int[] columnOffsets;
    public static boolean[][] visited;
    public static int bestMove;
    public static int cursorCol;
    public static int[][] attributes;
    private static boolean musicOn;
    private static boolean bossActive;
    private static int loopCount;
    private static int clearCount;
    public static boolean exitRequested;
    public static boolean finished;
    static boolean progressFlag;
    private static int[] levelSolved;
    public static long elapsedTime;
    static boolean boardReady;
    private static boolean confirmPending;
    static boolean animating;
    static int stepCounter;
    static boolean dragging;
    private static long lastTick;
    private static int difficulty;
    public static int activeGroup;
    private static int[] bonusBounds;
    private static boolean hintShown;
    public static int column;
    private static int moveSteps;
    public static final int[] animCodes;
    private static boolean landed;
    private static int[] boardCells;
    public static int menuIndex;
    static boolean dirty;
    public static int bossPhase;
    public static int cameraMode;
    public static int cameraState;
    public static int clearProgress;
    public static boolean retryPending;
    private static int[] leftSlots;
    private static int[] levelHistory;
    private static int[] pointC;
    private static int[] lineHistory;
    private static int[] dropHistory;
    private static int[] lockHistory;
    private static int[] angles;
    private static int animPhase;
    private static int lastLevel;
    private static int lastScore;
    private static int[][] bonusTable;
    private static int[][] altCellMap;
    public static boolean altSequence;
    private static int cellIndex;
    private static boolean leftSide;
    public static boolean alert;
    static boolean currentFlagC;
    public static int[][] boardState;
    private static int focusIndex;
    public static int dropTicks;
    private static int frameCounter;
    static int[] animFrameIndex;
    static int[] animScroll;
    private static Sprite activeFont;
    public static boolean active;
    private static int[] cellFlags;
    public static boolean endReached;
    public static boolean scrollStopped;
    public static boolean camLocked;
    public static boolean cameraSnap;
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
        if (mode == 2 && (active || GameCanvas.interrupted)) {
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
                        Game.resetView();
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
                        GameCanvas.exitState = -1;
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
        if (mode == 2 && (active || GameCanvas.interrupted)) {
            drawHud();
            if(!dialogOpen) drawAnimFrames(8);
        }
    }
    private void updateGame(int mode) {
        int k;
        if(mode == 0) {
            if(activeFont!=null) activeFont.dispose();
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
            if(currentFlagC && !Game.hero.hasState(16384)) {
                setCellFlag(10, 3, true);
                setCellFlag(10, 2, true);
            }
            if (hasFlagE(currentLevel2)) {
                Game.controlsActive = false;
                Game.actionsActive = false;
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
                if(Game.hero.hasState(16384) || getSelectedValue(8) == 38) {
                    if(Game.hero.hasState(16384)) setCellFlag(10, 22, false);
                } else {
                    paused2 = false;
                }
            }
            setCellFlag(10, 18, false);
            setCellFlag(10, 19, false);
            setCellFlag(10, 20, false);
            if(hasFlagD(currentLevel2)) {
                setCellFlag(10, 19, true);
                if(!Game.hero.hasState(16384)) setCellFlag(10, 8, true);
            } else if(hasFlagC(currentLevel2) && !hasFlagE(currentLevel2)) {
                setCellFlag(10, 18, true);
                if(Game.hero.hasState(16384)) {
                    setCell(10, 18, 2, getCell(10, 19, 2));
                } else {
                    setCellFlag(10, 21, false);
                    setCellFlag(10, 17, false);
                    setCell(10, 22, 3, getCell(10, 18, 3));
                }
            } else if (!hasFlagE(currentLevel2)) {
                setCellFlag(10, 20, true);
            }
            if(Game.hasPrimary() && Game.hasSecondary() && Game.hero.stats[17]!=10) {
                setCellFlag(10, 30, true);
                setCell(10, 30, 6, Game.primaryValue()-1);
                setCellFlag(10, 28, true);
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, Game.secondaryValue());
                setCellFlag(10, 27, true);
                setCell(10, 27, 6, Game.primaryValue());
            } else if (Game.hasPrimary()) {
                setCellFlag(10, 30, true);
                setCell(10, 30, 6, Game.primaryValue()-1);
                setCellFlag(10, 28, true);
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, Game.primaryValue());
            } else if (Game.hasSecondary()) {
                setCellFlag(10, 26, true);
                setCell(10, 26, 6, Game.secondaryValue());
            }
            if(flag) {
                setCellFlag(10, 29, true);
            }
            if(Game.hero.stats[22]>1) {
                for(int i=1;i<Game.hero.stats[22];i++) {
                    setCell(10, i+13, 6, 72);
                }
            }
            if(Game.hero.stats[6]>0) {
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
                if(isKeyState(32768, false) || GameCanvas.interrupted) {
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
            Level.updateTiles();
            Level.updateObjects();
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
            Level.scrollTo(pieceX, pieceY);
            bounds[0] = pieceX << 8;
            bounds[1] = pieceY << 8;
            bounds[2] = pieceX+timer << 8;
            bounds[3] = pieceY+blockHeight << 8;
            channelPans[0] = pieceX-(timer*40)/100 << 8;
            channelPans[1] = pieceY-(timer*40)/100 << 8;
            channelPans[2] = pieceX+timer+(timer*40)/100 << 8;
            channelPans[3] = pieceY+blockHeight+(timer*40)/100 << 8;
            if(currentFlagC && elapsedTime<0L && cameraState==-1) {
                stopMusic();
                elapsedTime = -1L;
                updateStage();
            }
            Game.update();
            if((GameCanvas.isInputReady() && GameCanvas.isPointerIn(getBounds(10, 25)) && clearProgress<=0) || GameCanvas.interrupted) {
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
            Game.draw();
            if(cameraMode > 1 && cameraMode > 1) {
                int barHeightPx;
                if(cameraMode == 3) {
                    //fade in bar
                    if(clearProgress==0) bonusBounds[1] = Game.hero.posX>>8;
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
                            Game.hero.anchor.update();
                        }
                        Game.hero.refresh();
                    }
                    if(cameraMode == 4) {
                        //reset
                        updateStage();
                        cameraMode = 0;
                        clearProgress = 0;
                    } else {
                        int speedMul = Level.current.mode==1 ? 2 : 1;
                        int movementSpeed = SoundManager.offsets[speedMul][5];
                        int boundsright = (Game.hero.anchor.x+movementSpeed-GameCanvas.screenWidth)<<8;
                        if (Game.hero.posX < boundsright) {
                            //reset level
                            scrollStopped = false;
                            Game.hero.clearState(32768);
                            Player.moving = false;
                            Player.state = 0;
                            animating = false;
                            activeChannel = 0;
                            camLocked = false;
                            endReached = false;
                            cameraSnap = true;
                            Game.hero.posX = boundsright;
                            pieceX = Game.hero.posX>>8;
                            setCellFlag(10, 8, false);
                            setCellFlag(10, 3, false);
                            setCellFlag(10, 2, false);
                            setCellFlag(10, 22, false);
                            if(hasFlagC(currentLevel2)) {
                                setCellFlag(10, 21, true);
                                setCellFlag(10, 17, true);
                                setCell(10, 18, 2, getCell(10, 19, 2));
                            }
                            Game.resetView();
                        }
                    }
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, barHeightPx, true);
                GameCanvas.fillRect(GameCanvas.graphics, 0, GameCanvas.screenHeight - barHeightPx, GameCanvas.screenWidth, barHeightPx, true);
            }
        }
    }
}
