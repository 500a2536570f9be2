/**
 * Runs four screens of a game from shared static state: a settings page (page 7), a menu over play
 * (page 8), the play screen (page 10) and a loading screen (page 9). Each run*State method
 * branches on an integer event code, and the other screens are reached through requestMode. A
 * confirmation opened with begin(code) comes back on a later update through commandPending,
 * commandCode and commandArg, where arg 1 means yes. fadeMode and fadeLimit pass a target from the
 * menus into the loading screen, which switches to fadeLimit once loading is complete and
 * queuedFlag is set.
 */
public final class Game extends Display2 implements Config
{
    private static int[] columnOffsets = {0, 12, 26, 40};
    private static int[] cellFlags;
    public static boolean[][] completedRows;
    public static int currentLevel2 = -1;
    private static int gameMode;
    public static int state;
    private static int nextState;
    private static boolean hasPendingMode;
    private static boolean dirty;
    public static int animTick;
    static int cameraWidth;
    static int cameraHeight;
    static int endRow;
    static int lastIndex;
    static int cameraX2;
    static int cameraY;
    public static int cameraLimit;
    public static int frameTick;
    public static int frameCount;
    public static int bonusCounter;
    /**
     * Camera rectangle as left, top, right and bottom, shifted left by 8 bits; rebuilt on every
     * play update.
     */
    static int[] boundsFixed = new int[4];
    /**
     * The camera rectangle widened on all four sides by 70% of cameraWidth, in the same shifted
     * units.
     */
    static int[] extendedBounds = new int[4];
    /**
     * updateCamera runs during a play update only while this is 0.
     */
    static int deathTimer;
    public static int stage = 0;
    public static boolean bonusEnabled = false;
    private static int activeSlot = 0;
    public static Profiler currentLink = null;
    private static boolean skipFrame = false;
    /**
     * Set when a confirmation answer is waiting; commandCode holds the code given to begin() and
     * commandArg holds the answer, which is 1 for yes.
     */
    private static boolean commandPending = false;
    private static int commandArg;
    private static int commandCode;
    /**
     * Time of the last key, or -1 for none; used with comboPending to start a GameThread once 140
     * ms have passed.
     */
    private static long lastKeyTime;
    private static boolean comboPending;
    private static boolean lowKeysEnabled;
    private static boolean highKeysEnabled;
    private static int menuMode;
    private static int progressDone;
    private static int progressTotal;
    /**
     * Passed to initStage when loading starts; the loading screen draws only while it is 2 or 3,
     * and leaving loading resets it to 6.
     */
    private static int fadeMode;
    /**
     * Mode requested once loading completes while queuedFlag is set, after which it is reset to
     * -1.
     */
    private static int fadeLimit;
    private static boolean queuedFlag;
    private static boolean loadComplete;
    private static boolean fastLoad;
    static boolean exitPrompted;
    private static int[] delays;
    public static long creditTotal;
    static boolean animating;
    private static boolean flagReset;
    static boolean closing;
    private static int barHeight;
    static boolean autoScroll;
    private static long elapsedMs;
    private static int flashCount;
    public static int coinCount;
    public static int frameOffset;
    private static int[] checkpoints;
    private static boolean endingShown;
    private static int stageIndex;
    private static int[] pageSizes;
    private static int[] slotScores;
    private static int[] slotTimes;
    private static boolean bossAlive;
    private static int[][] levelTable;
    private int[][] colorTable = {{105, 106, 107},{112, 108, 111},{105, 109, 104}};
    private int[] spawnWeights = {121, 124, 124};
    /**
     * 0 means the loading screen picks a new unit to show; 1 means it is counting unitTimer down.
     */
    private static int stageTimer;
    private static int selectedUnit;
    private static int unitTimer;
    private static int unitType;
    private static boolean roundStarted;
    static boolean hasBonusItem;
    static boolean hasShieldItem;
    private static boolean bonusUnlocked;
    private static int[] levelRows; 
    private static int[] pageTimes;
    private static boolean dirtyLayout;
    public static Sprite[] sprites;
    private static Sprite arrowFont;
    private static Sprite mainFont;
    private static boolean active2;
    
    public static boolean allyMode;
    public static boolean cameraFast;
    public static boolean cameraHasTarget;
    public static boolean debugMode;
    public static boolean cameraReached;
    public static boolean levelReady;
    /**
     * cameraX2 from the previous play update, used to measure how far the camera scrolled.
     */
    private int lastScore = 0;
    
    /**
     * Running sum of scroll steps, fed to Body.setGauge each update.
     */
    private static int scoreDelta;
    /**
     * Values above 1 draw black bars: 3 opens them, 4 closes them and then releases the level, and
     * any other value closes them and then moves the player.
     */
    public static int cameraMode;
    public static int cameraPhase;
    public static int cameraStep;
  
    // Event 0 sets the page up, 1 handles input, 2 draws, 3 leaves the page.
     private void runMenuState(int event) {
        if(event == 0) {
            buildPage(7);
            boolean none = false;
            int i;
            // The loop stops at the first positive delay, so none ends true only if some delay is
            // above 0.
            for(i = 0; i < delays.length && (none = (delays[i] > 0)) == false; i++) {
                
            }
            // Mode 9, or no positive delay, scrolls to column 3 and selects row 0.
            if(gameMode == 9 || !none) {
                if(gameMode == 9) {
                   animating = true;
                }
                scrollColumn(3);
                if(gameMode == 9) {
                    setFlag(7, 1, true);
                }
                levelRows[7] = 0;
            }
            String s;
            // A URL-SUPPORT app property of "0" overrides the choice above with column 0 and row
            // 1.
            if((s = midlet.getAppProperty("URL-SUPPORT")) != null && s.equals("0")) {
                scrollColumn(0);
                levelRows[7] = 1;
            }
            pageTimes[7] = 0;
        }
        
        if(event == 3) {
            saveProgress();
        }
        if(event == 1) {
            if(commandPending) {
                commandPending = false;
                // Code 249 confirmed opens the URL-SUPPORT property through platformRequest and
                // sets exitCode to -1; any exception is swallowed.
                if(commandCode == 249 && commandArg == 1) {
                    try {
                        Thread.sleep(300L);
                        String s1;
                        if((s1 = midlet.getAppProperty("URL-SUPPORT")) != null) {
                            midlet.platformRequest(s1);
                            displayInstance.exitCode = -1;
                        }
                    }
                    catch(Exception _ex) {
                    }
                } else if(commandCode == 33 && commandArg == 1) {
                    // Code 33 confirmed zeroes all delays and slot scores, saves, rebuilds page 0
                    // and reruns this page's setup.
                    for(int idx = 0; idx < delays.length; idx++) {
                        delays[idx] = 0;
                    }
                    exitPrompted = false;
                    saveProgress();
                    stageIndex = 0;
                    levelRows[0] = 0;
                    for(int idx = 0; idx < pageSizes.length; idx++) {
                        slotScores[idx] = 0;
                    }
                    buildPage(0);
                    runMenuState(0);
                    activeSlot = 0;
                    try {
                        Thread.sleep(100L);
                        Game.sendKey(29);
                    }
                    catch(Exception _ex) {
                    }
                }
            } else {
                updateLevel(7);
                String s2 = ": ";
                // Both labels are rebuilt on every update, so a toggle below shows on the next
                // frame; labels 16 and 17 are picked by the flag's value.
                setCellLabel(4, -98, Display2.getLabel(14) + s2 + (highKeysEnabled ? Display2.getLabel(16) : Display2.getLabel(17)));
                setCellLabel(5, -97, Display2.getLabel(15) + s2 + (lowKeysEnabled ? Display2.getLabel(16) : Display2.getLabel(17)));
                // Mask 49184 is the selection key, the same mask the page 8 menu uses.
                if(isKeyHeld(49184, false)) {
                    switch(findEntryValue(7)) {
                        case -98: 
                            // The assignment flips the flag and branches on its new value: turning
                            // it on sends key 6, or key 7 once flagReset was set by the page 8
                            // setup; turning it off stops sound and sends key 29 only if
                            // lowKeysEnabled.
                            if(highKeysEnabled = !highKeysEnabled) {
                                if(!flagReset) {
                                    Game.sendKey(6);
                                } else {
                                    Game.sendKey(7);
                                }
                            } else {
                                Game.stopSound();
                                if(lowKeysEnabled) {
                                    try {
                                        Thread.sleep(100L);
                                        Game.sendKey(29);
                                    }
                                    catch(Exception _ex) {
                                    }
                                }
                            }
                            saveProgress();
                            break;
                            
                        case -97: 
                            // Turning this flag on stops sound and sends key 29; turning it off
                            // only saves.
                            if(lowKeysEnabled = !lowKeysEnabled) {
                                Game.stopSound();
                                Game.sendKey(29);
                            }
                            saveProgress();
                            break;
                            
                        case 32:
                            // Opens confirmation 33; the reset happens when the answer arrives on
                            // a later update.
                            begin(33);
                            try {
                                Thread.sleep(100L);
                                Game.sendKey(29);
                            }
                            catch(Exception _ex) {
                            }
                            break;
                            
                        case 50:
                            // Opens confirmation 249, handled in the commandPending branch above.
                            begin(249);
                            Game.stopSound();                           
                            try {
                                Thread.sleep(100L);
                                Game.sendKey(29);
                            }
                            catch(Exception _ex) {
                            }
                            break;
                            
                    }
                } else if(isKeyHeld(65536, false)) {
                    // Key mask 65536 leaves the page back to the current gameMode.
                    Game.requestMode(gameMode);
                    Game.sendKey(28);
                }
            }
        }
        // Drawing happens only while active2 or fireHeld is true.
        if(event == 2 && (active2 || fireHeld)) {
            if(gameMode == 9)
            {
                drawHud();
            }
            drawLevel(7);
        }
    }
    
     private static void runShopState(int eventId)
    {
        if(eventId == 0)
        {
            // Setup marks animating and flagReset, selects row 0 and draws the battle rows for the
            // current stage.
            buildPage(8);
            animating = true;
            flagReset = true;
            levelRows[8] = 0;
            drawBattleRows(8, stage, 2, 19);
        }
        if(eventId == 3)
            if(nextState == 10) animating = false;
        
        if(eventId == 1)
        {
            if(commandPending)
            {
                commandPending = false;
                // Any answer sends a key: 29 for yes, and 28 for no with nothing else done.
                if(commandArg == 1)
                {
                    sendKey(29);
                    if(commandCode == 41)
                    {
                        // Code 41 queues mode 6 for after loading, starts the ending through mode
                        // 5 and drops cellFlags.
                        fadeMode = 3;
                        fadeLimit = 6;
                        flagReset = false;
                        endingShown = true;
                        requestMode(5);
                        cellFlags = null;
                        deathTimer = 0;
                    }
                    if(commandCode == 49)
                    {
                        int idx = 0;
                        // The loop is ended by idx, which advances once per pass, so every entry
                        // of cellFlags is zeroed; i is not used.
                        for(int i = 0; idx < cellFlags.length; i++)    cellFlags[idx++] = 0;
                        resetLevel();
                        setFlag(10, 28, false);
                        requestMode(10);
                    }
                    if(commandCode == 21)
                    {
                        // Code 21 saves, waits 200 ms, stops playback and sets exitCode to -1.
                        saveProgress();
                        try
                        {
                            Thread.sleep(200L);
                        }
                        catch(Exception exception) { }
                        stopIfPlaying();
                        displayInstance.exitCode = -1;
                    }
                } else
                {
                    sendKey(28);
                }
            } else
            {
                updateLevel(8);
                if(isKeyHeld(49184, false))
                {
                    stopIfPlaying();
                    sendKey(29);
                    // Sound is stopped and key 29 sent before any entry acts; entries 22, 31 and
                    // 39 only open confirmations, which are acted on in the branch above.
                    switch(findEntryValue(8))
                    {
                    case 22:
                        begin(41);
                        break;
                    case 26:
                        requestMode(8);
                        break;
                    case 31:
                        begin(21);
                        break;
                    case 38:
                        // Entry 38 enters play with autoScroll set; the play update then only
                        // waits for a key while this entry stays selected.
                        requestMode(10);
                        autoScroll = true;
                        elapsedMs = 0L;
                        flashCount = 3;
                        clearKeyState();
                        break;
                    case 27:
                        requestMode(12);
                        break;
                    case 39:
                        begin(49);
                        break;
                    }
                }
            }
        }
        if(eventId == 2 && (active2 || fireHeld))
        {
            drawHud();
            // skipFrame hides the page but the HUD is still drawn.
            if(!skipFrame) drawLevel(8);
        }
    }    
    
    private void runGameplayState(int event)
    {
        if(event == 0)
        {
            // Play setup drops the loaded font, so the loading screen paints its white background
            // again next time.
            if(mainFont != null) mainFont.release();
            mainFont = null;
            stopIfPlaying();
            fadeMode = 6;
            // In mode 9 the sequence is skipped when page 8 entry 38 was chosen; other modes
            // always play it and reset closing, barHeight and levelReady.
            if(gameMode == 9)
            {
                if(findEntryValue(8) != 38)
                {
                    playSequence();
                }
            } else
            {
                playSequence();
                closing = false;
                barHeight = 0;
                levelReady = true;
            }
            autoScroll = true;
            elapsedMs = 0L;
            flashCount = 3;
            // Row 28, column 8 is read before buildPage(10), and the row 28 flag is set again near
            // the end of setup if the value was 1.
            int i = getCell(10, 28, 8) == 1 ? 1 : 0;
            buildPage(10);
            resetSlots();
            // With the bonus item and without player flag 0x4000, rows 2 and 3 are shown.
            if(hasBonusItem && !Entity.player.hasFlag(0x4000))
            {
                setFlag(10, 3, true);
                setFlag(10, 2, true);
            }
            if(isAllyStage(stage))
            {
                // Ally stages hide rows 17 to 22 and 4 to 7, and add 50 to column 3 of rows 9 to
                // 12.
                for(int row = 17; row <= 22; row++) setFlag(10, row, false);
                for(int row = 4; row <= 7; row++) setFlag(10, row, false);
                for(int row = 9; row <= 12; row++) setCell(10, row, 3, getCell(10, row, 3) + 50);

            } else
            {
                for(int i2 = 17; i2 <= 22; i2++) setFlag(10, i2, true);
            }
            if(!isBonusStage(stage))
            {
                // On non-bonus stages, bonusEnabled is cleared unless the player has flag 0x4000
                // or entry 38 was chosen; with the flag, row 22 is hidden.
                if(!Entity.player.hasFlag(0x4000) && findEntryValue(8) != 38)
                {
                    bonusEnabled = false;
                } else
                if(Entity.player.hasFlag(0x4000)) setFlag(10, 22, false);
            }
            // At most one of rows 18 to 20 is shown afterwards; the shield check comes first, so a
            // stage that is both shield and bonus shows row 19, and ally stages show none of them.
            setFlag(10, 18, false);
            setFlag(10, 19, false);
            setFlag(10, 20, false);
            if(isShieldStage(stage))
            {
                setFlag(10, 19, true);
                if(!Entity.player.hasFlag(0x4000))
                {
                    setFlag(10, 8, true);
                }
            } else
            if(isBonusStage(stage) && !isAllyStage(stage))
            {
                setFlag(10, 18, true);
                if(Entity.player.hasFlag(0x4000))
                {
                    // With flag 0x4000, row 18 takes column 2 of row 19; without it, rows 21 and
                    // 17 are hidden and row 22 takes column 3 of row 18.
                    setCell(10, 18, 2, getCell(10, 19, 2));
                } else
                {
                    setFlag(10, 21, false);
                    setFlag(10, 17, false);
                    setCell(10, 22, 3, getCell(10, 18, 3));
                }
            } else
            if(!isAllyStage(stage))
            {
                setFlag(10, 20, true);
            }
            // When both are true, row 26 shows the previous level and row 27 the current one; when
            // only one is true, row 26 shows that level alone.
            if(Entity.isTimerReady() && Entity.hasSpinLevel())
            {
                setFlag(10, 26, true);
                setCell(10, 26, 6, Entity.getPreviousLevel());
                setFlag(10, 27, true);
                setCell(10, 27, 6, Entity.getCurrentLevel());
            } else
            if(Entity.isTimerReady())
            {
                setFlag(10, 26, true);
                setCell(10, 26, 6, Entity.getCurrentLevel());
            } else
            if(Entity.hasSpinLevel())
            {
                setFlag(10, 26, true);
                setCell(10, 26, 6, Entity.getPreviousLevel());
            }
            if(i != 0) setFlag(10, 28, true);
            if(Entity.player.params[22] > 1)
            {
                // For params[22] = n, rows 14 to n+12 get 72 in column 6; for example n = 3 sets
                // rows 14 and 15.
                for(int k = 1; k < Entity.player.params[22]; k++)
                {
                    setCell(10, k + 13, 6, 72);
                }

            }
            if(Entity.player.params[6] > 0)
            {
                setFlag(10, 5, true);
                setFlag(10, 4, true);
            } else
            {
                // With no params[6], rows 7 and 6 take column 3 of rows 5 and 4 instead of rows 4
                // and 5 being shown.
                setCell(10, 7, 3, getCell(10, 5, 3));
                setCell(10, 6, 3, getCell(10, 4, 3));
            }
        }
        if(event == 3) frameOffset = 0;
        if(event == 1)
        {
            // Profiler slot 0 spans the whole update, slot 2 the sound step, slot 3 the camera
            // step and slot 4 the drawing.
            currentLink.recordStart(0);
            // 自动滚动
            if(autoScroll && gameMode == 9 && findEntryValue(8) == 38)
            {
                // Because && binds tighter than ||, key 0x8000 always triggers this, while
                // fireHeld triggers it only until dirtyLayout is set.
                if(isKeyHeld(0x8000, false) || fireHeld && !dirtyLayout)
                {
                    dirtyLayout = true;
                    stopSound();
                    sendKey(29);
                    requestMode(9);
                }
                return;
            }
            // While skipFrame is set, nothing below runs.
            if(skipFrame) return;
            if(commandPending)
            {
                commandPending = false;
                // Code 49 confirmed resets the level; a no answer starts the ending through mode 5
                // with mode 6 queued.
                if(commandArg == 1 && commandCode == 49)
                {
                    resetLevel();
                    requestMode(10);
                }
                if(commandArg == 0)
                {
                    fadeMode = 3;
                    fadeLimit = 6;
                    endingShown = true;
                    requestMode(5);
                }
                return;
            }
            
            Sound.prepare();
            currentLink.recordStart(2);
            Sound.update();
            currentLink.recordEnd(2);
            
            currentLink.recordStart(3);
            
            switch(deathTimer)
            {
            case 0:
                updateCamera();
                break;
            default:
                break;
            }
            
            // Outside ally stages the camera x is kept between bonusCounter and cameraLimit.
            if(!isAllyStage(stage)) cameraX2 = clamp(cameraX2, bonusCounter, cameraLimit);
            
            // Scroll distance since the last frame, in steps of 0 to 4
            int currentItem = cameraX2 - lastScore;
            // Distances map as follows: negative gives -1, 0 gives 0, 1 to 10 give 1, 11 to 13
            // give 2, 14 to 17 give 3, and above 17 gives 4. For example, a move from 100 to 115
            // adds 3.
            scoreDelta += currentItem < 0 ? -1 : currentItem != 0 ? currentItem > 13 ? currentItem > 17 ? 4 : 3 : currentItem > 10 ? 2 : 1 : 0;
            lastScore = cameraX2;
            // cameraY is scaled by lastIndex/endRow; endRow must be nonzero or the division throws
            // ArithmeticException.
            Body.setGauge(0, scoreDelta, cameraY * lastIndex / endRow);
            Sound.scrollTo(cameraX2, cameraY);
            // Addition binds before <<, so the right edge is (cameraX2 + cameraWidth) << 8; for
            // example, x 100 becomes 25600.
            boundsFixed[0] = cameraX2 << 8;
            boundsFixed[1] = cameraY << 8;
            boundsFixed[2] = cameraX2 + cameraWidth << 8;
            boundsFixed[3] = cameraY + cameraHeight << 8;
            // The margin uses cameraWidth even for the vertical edges; a width of 240 gives 168
            // pixels on every side.
            extendedBounds[0] = (cameraX2 - (cameraWidth * 70) / 100) << 8;
            extendedBounds[1] = (cameraY - (cameraWidth * 70) / 100) << 8;
            extendedBounds[2] = (cameraX2 + cameraWidth + (cameraWidth * 70) / 100) << 8;
            extendedBounds[3] = (cameraY + cameraHeight + (cameraWidth * 70) / 100) << 8;
            currentLink.recordEnd(3);

            if(Body.getState() == 16)
            {
                long currentTime = System.currentTimeMillis();
                // In Body state 16, a pending combo is started in a new GameThread once more than
                // 140 ms have passed since the last key.
                if(comboPending && lastKeyTime != -1L && currentTime - lastKeyTime > 140L)
                {
                    (new GameThread()).start();
                    comboPending = false;
                }
            }
            
            // Runs on every update while creditTotal stays negative and cameraPhase is -1.
            if(hasBonusItem && creditTotal < 0L && cameraPhase == -1)
            {
                creditTotal = -1L;
                releaseLevel();
            }
            
            Entity.updateEntities();
            // Same precedence as the auto-scroll check; the 100 ms sleep comes before key 29, and
            // mode 9 is requested even if the sleep is interrupted.
            if(isKeyHeld(0x8000, false) || fireHeld && !dirtyLayout)
            {
                dirtyLayout = true;
                stopSound();
                try
                {
                    Thread.sleep(100L);
                    sendKey(29);
                }
                catch(Exception _ex) { }
                
                requestMode(9);
            }
            currentLink.recordEnd(0);
        }
        
        if(event == 2)
        {
            currentLink.recordStart(4);
            drawHud();
            Entity.drawHud();
            // The same test is repeated; only modes 2 to 4 draw bars.
            if(cameraMode > 1 && cameraMode > 1)
            {
                // Black bars at the top and bottom of the screen open or close step by step
                int rows;
                if(cameraMode == 3)
                {
                    // On the first opening frame, the player's pixel x is stored in
                    // checkpoints[1].
                    if(cameraStep == 0) checkpoints[1] = Entity.player.posX >> 8;
                    // Bars start at half the screen height and shrink by 10 rows per frame; on a
                    // 320-pixel screen they go 160, 150 and so on, reaching 0 at step 16, which
                    // ends the mode.
                    rows = screenHeight / 2 - cameraStep * 10;
                    if(rows <= 0)
                    {
                        cameraStep = 0;
                        cameraMode = 0;
                    } else
                    {
                        cameraStep++;
                        graphics.setColor(0);
                        fillRect(0, 0, screenWidth, rows);
                        fillRect(0, screenHeight - rows, screenWidth, rows);
                    }
                } else
                {
                    // Closing bars grow by 10 rows per frame until they reach half the screen
                    // height, and only then does the mode's action run.
                    rows = cameraStep * 10;
                    if(rows < screenHeight / 2)
                    {
                        cameraStep++;
                    } else
                    if(cameraMode == 4)
                    {
                        releaseLevel();
                        cameraMode = 0;
                        cameraStep = 0;
                    } else
                    {
                        // Body offset 2 is used when the current sound team is 1, and offset 1
                        // otherwise; the target is that offset from the world's offsetX minus one
                        // screen width, shifted into the player's units.
                        int i3 = Sound.current.team != 1 ? 1 : 2;
                        int off = Body.getOffset(i3);
                        int newPos = (Entity.player.world.offsetX + off - screenWidth) << 8;
                        // Only a player left of the target is moved; otherwise the bars stay
                        // closed and this check repeats every frame.
                        if(Entity.player.posX < newPos)
                        {
                            cameraFast = false;
                            Entity.player.clearFlag(0x8000);
                            Player.turnReady = false;
                            Player.slideTotal = 0;
                            closing = false;
                            deathTimer = 0;
                            cameraHasTarget = false;
                            allyMode = false;
                            cameraReached = true;
                            Entity.player.posX = newPos;
                            cameraX2 = newPos >> 8;
                            setFlag(10, 8, false);
                            setFlag(10, 3, false);
                            setFlag(10, 2, false);
                            setFlag(10, 22, false);
                            // Bonus stages restore rows 21 and 17 and copy row 19's column 2 into
                            // row 18, as in setup.
                            if(isBonusStage(stage))
                            {
                                setFlag(10, 21, true);
                                setFlag(10, 17, true);
                                setCell(10, 18, 2, getCell(10, 19, 2));
                            }
                            Entity.clearSpin();
                        }
                    }
                    graphics.setColor(0);
                    fillRect(0, 0, screenWidth, rows);
                    fillRect(0, screenHeight - rows, screenWidth, rows);
                }
            }
            currentLink.recordEnd(4);
            
        }
    }

    private void runLoadingState(int eventType)
    {
        if(eventType == 0)
        {
            Player.playerDifficulty = 0;
            Player.turnPending = false;
            // Loading setup resets player turn state, starts the stage with the current fadeMode
            // and marks roundStarted; menu mode 2 also reloads sprites and Body.
            initStage(fadeMode);
            stopIfPlaying();
            buildPage(9);
            roundStarted = true;
            if(menuMode == 2)
            {
                releaseSprites();
                Body.init(0);
                Body.reset();
            }
            // Runs the draw event once so the first frame is painted during setup.
            runLoadingState(2);
        }
        if(eventType == 3) fadeMode = 6;
        if(eventType == 1)
        {
            updateStage();
            if(loadComplete)
            {
                // When queuedFlag is set, completion switches to fadeLimit once and then clears
                // both values.
                if(queuedFlag && loadComplete)
                {
                    requestMode(fadeLimit);
                    queuedFlag = false;
                    fadeLimit = -1;
                }
                clearKeyState();
            }
            
            
            if(!loadComplete)
            {
                int j1;
               
                // progressTotal must be nonzero; fastLoad shows 1200/progressTotal instead of the
                // true fraction.
                if(!fastLoad)
                    j1 = (100 * progressDone) / progressTotal;
                else
                    j1 = 1200 / progressTotal;
                // Lights (percent+10)/10 bar cells starting at row 8; for example, 45% lights 5
                // cells, rows 8 to 12.
                for(int slot = 0; slot < (j1 + 10) / 10; slot++) {    setFlag(9, slot + 8, true); }
                setCellText(9, 7, -98, j1 + "%");
            } else
            {
                // Once loading is done, the bar rows and the percent text in row 7 are hidden.
                for(int slot = 0; slot < 10; slot++)  {    setFlag(9, slot + 8, false); }            
                setFlag(9, 7, false);
            }
        }
        // The loading screen draws only while fadeMode is 2 or 3; without mainFont it paints a
        // white background first.
        if(eventType == 2 && (fadeMode == 2 || fadeMode == 3))
        {
            
            if(mainFont == null)
            {
                int j2 = 0;
                graphics.setColor(0xffffff);
                fillRect(0, 0, screenWidth, screenHeight);
            }
            drawLevel(9);
            
            drawFrame(0, 53, screenWidth, 202);
            unitPanel:
            {
                switch(stageTimer)
                {
                case 0:
                    setCell(9, 3, 12, -1);
                    // Without roundStarted, unitType picks the sprite set (0, 10 or 42) and
                    // turnIndex picks the colorTable row, while selectedUnit indexes spawnWeights,
                    // which has 3 entries.
                    if(!roundStarted)
                    {
                        unitType = 0;
                        int turnIndex = 0;
                        if(usesSecondUnitSet(stage))
                        {
                            unitType = 10;
                            turnIndex = 2;
                        } else if(usesThirdUnitSet(stage))
                        {
                            unitType = 42;
                            turnIndex = 1;
                        }
                        int lvl = random.nextInt();
                        int slot;
                        selectedUnit = Math.abs(lvl) % spawnWeights.length;
                        // Without the sprite set nothing more is drawn this frame
                        if(sprites[unitType] == null) break unitPanel;
                        // The display lasts as many frames as frameStart returns for the chosen
                        // animation.
                        unitTimer = sprites[unitType].frameStart(spawnWeights[selectedUnit]);
                        setCell(9, 2, 12, colorTable[turnIndex][selectedUnit]);
                        setFlag(9, 4, false);
                    } else
                    {
                        // Stage 1 shows unit 2 if unitType is nonzero and unit 1 otherwise; stage
                        // 2 shows unit 6 or a random 3 to 5; ally and bonus stages with unitType 0
                        // show 10 and 7.
                        if(stage == 1)
                            selectedUnit = unitType != 0 ? 2 : 1;
                        else
                        if(stage == 2)
                        {
                            if(unitType == 0)
                            {
                                selectedUnit = 6;
                            } else
                            {
                                int typeIdx = random.nextInt();
                                selectedUnit = Math.abs(typeIdx) % 3 + 3;
                            }
                        } else
                        if(isAllyStage(stage) && unitType == 0)
                        {
                            selectedUnit = 10;
                        } else
                        if(isBonusStage(stage) && unitType == 0)
                        {
                            selectedUnit = 7;
                        } else
                        {
                            int cnt = random.nextInt();
                            // A random row from 3 upward; with 12 table rows this gives 3 to 11.
                            selectedUnit = Math.abs(cnt) % (levelTable.length - 3) + 3;
                        }
                        // Units 1 and 2 put column 3 of their row in row 3 and hide row 2 with -1;
                        // the others put it in row 2.
                        if(selectedUnit != 1 && selectedUnit != 2)
                        {
                            setCell(9, 2, 12, levelTable[selectedUnit][3]);
                        } else
                        {
                            setCell(9, 2, 12, -1);
                            setCell(9, 3, 12, levelTable[selectedUnit][3]);
                        }
                        setCell(9, 4, 12, levelTable[selectedUnit][2]);
                        setFlag(9, 4, true);
                        // The chosen unit is shown for 100 frames, and unitType becomes 1 for
                        // later picks.
                        unitTimer = 100;
                        unitType = 1;
                    }
                    stageTimer = 1;
                    break;
                case 1:
                    // When the count drops below 0, the next frame picks again.
                    if(--unitTimer < 0) stageTimer = 0;
                    break;
                }
                // The unit is drawn at row 5's column 2 and 3 values.
                short x = getCell(9, 5, 2);
                short y = getCell(9, 5, 3);
                if(roundStarted)
                {
                    // Column 0 is the sprite index (34 means arrowFont) and column 1 the frame; a
                    // negative value in either skips drawing.
                    if(levelTable[selectedUnit][0] >= 0 && levelTable[selectedUnit][1] >= 0)
                        if(levelTable[selectedUnit][0] == 34 && arrowFont != null)
                        {
                            arrowFont.paint(graphics, levelTable[selectedUnit][1], 0, x, y, 0);
                        } else
                        if(sprites[levelTable[selectedUnit][0]] != null) 
                            sprites[levelTable[selectedUnit][0]].paint(graphics, levelTable[selectedUnit][1], 0, x, y, 0);
                } else
                {
                    // The frame index is the start minus the frames left, so the animation
                    // advances as unitTimer counts down.
                    int leftFrame = sprites[unitType].frameStart(spawnWeights[selectedUnit]);
                    sprites[unitType].paint(graphics, spawnWeights[selectedUnit], leftFrame - unitTimer, x, y, 0);
                }
                drawFrame(0, 0, screenWidth, screenHeight);
            }
            if(loadComplete)
            {
                // Blink element 6 once loading is done
                if(animTick % 10 >= 5) { setFlag(9, 6, true);}
                else { setFlag(9, 6, false); }
                
            }
        }
        
            
    }
   
   
}
