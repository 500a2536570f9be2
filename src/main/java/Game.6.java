/**
 * Runs four screens of a game from shared static state: a settings page (page 7), a pause menu over
 * play (page 8), the play screen (page 10) and a loading screen (page 9). Each run*State method
 * branches on an integer event code, and the other screens are reached through requestState. A
 * confirmation opened with openDialog(code) comes back on a later update through dialogClosed,
 * dialogCode and dialogAnswer, where answer 1 means yes. fadeMode and fadeLimit pass a target from the
 * menus into the loading screen, which switches to fadeLimit once loading is complete and
 * loadHandoffPending is set.
 */
public final class Game extends Display2 implements Config
{
    private static int[] starsNeeded = {0, 12, 26, 40};
    private static int[] goalsMet;
    public static boolean[][] completedRows;
    public static int currentLevel2 = -1;
    private static int previousState;
    public static int state;
    private static int nextState;
    private static boolean hasPendingMode;
    private static boolean dirty;
    public static int animTick;
    static int cameraWidth;
    static int cameraHeight;
    static int layer1Rows;
    static int layer0Rows;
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
    private static boolean dialogOpen = false;
    /**
     * Set when a confirmation answer is waiting; dialogCode holds the code given to openDialog() and
     * dialogAnswer holds the answer, which is 1 for yes.
     */
    private static boolean dialogClosed = false;
    private static int dialogAnswer;
    private static int dialogCode;
    /**
     * Time of the last key, or -1 for none; used with comboPending to start a GameThread once 140
     * ms have passed.
     */
    private static long lastKeyTime;
    private static boolean comboPending;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    private static int loadPhase;
    private static int loadStep;
    private static int maxProgress;
    /**
     * Passed to startLoadPhase when loading starts; the loading screen draws only while it is 2 or 3,
     * and leaving loading resets it to 6.
     */
    private static int fadeMode;
    /**
     * Mode requested once loading completes while loadHandoffPending is set, after which it is
     * reset to -1.
     */
    private static int fadeLimit;
    private static boolean loadHandoffPending;
    private static boolean loadFinished;
    private static boolean loadingMoreSegments;
    static boolean exitPrompted;
    private static int[] stageProgress;
    public static long stageClock;
    static boolean stageMenuOpen;
    private static boolean flagReset;
    static boolean closing;
    private static int barHeight;
    static boolean countdownRunning;
    private static long countdownStepTime;
    private static int countdownValue;
    public static int coinCount;
    public static int frameOffset;
    private static int[] checkpoints;
    private static boolean mapMusicPending;
    private static int currentWorld;
    private static int[] stagesPerWorld;
    private static int[] worldSelection;
    private static int[] slotTimes;
    private static boolean bossAlive;
    private static int[][] guideEntries;
    private int[][] characterTipTexts = {{105, 106, 107},{112, 108, 111},{105, 109, 104}};
    private int[] characterTipAnims = {121, 124, 124};
    /**
     * 0 means the loading screen picks a new tip to show; 1 means it is counting tipTicks down.
     */
    private static int stageTimer;
    private static int tipIndex;
    private static int tipTicks;
    private static int tipSheet;
    private static boolean roundStarted;
    static boolean timedStage;
    static boolean hasShieldItem;
    private static boolean bonusUnlocked;
    private static int[] levelRows; 
    private static int[] pageScroll;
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
    private static int scrollSteps;
    /**
     * Values above 1 draw black bars: 3 opens them, 4 closes them and then releases the level, and
     * any other value closes them and then moves the player.
     */
    public static int cameraMode;
    public static int cameraPhase;
    public static int barStep;
  
    // Event 0 sets the page up, 1 handles input, 2 draws, 3 leaves the page.
     private void runOptionsState(int event) {
        if(event == 0) {
            buildPage(7);
            boolean found = false;
            int i;
            // The loop stops at the first positive stageProgress entry, so found ends true only if
            // some stage has progress.
            for(i = 0; i < stageProgress.length && (found = (stageProgress[i] > 0)) == false; i++) {
                
            }
            // Mode 9, or no stage with progress, hides button 3 and selects row 0.
            if(previousState == 9 || !found) {
                if(previousState == 9) {
                   stageMenuOpen = true;
                }
                hideMenuButton(3);
                if(previousState == 9) {
                    setFlag(7, 1, true);
                }
                levelRows[7] = 0;
            }
            String s;
            // A URL-SUPPORT app property of "0" also hides button 0 and selects row 1 instead.
            if((s = midlet.getAppProperty("URL-SUPPORT")) != null && s.equals("0")) {
                hideMenuButton(0);
                levelRows[7] = 1;
            }
            pageScroll[7] = 0;
        }
        
        if(event == 3) {
            saveProgress();
        }
        if(event == 1) {
            if(dialogClosed) {
                dialogClosed = false;
                // Code 249 confirmed opens the URL-SUPPORT property through platformRequest and
                // sets exitCode to -1; any exception is swallowed.
                if(dialogCode == 249 && dialogAnswer == 1) {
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
                } else if(dialogCode == 33 && dialogAnswer == 1) {
                    // Code 33 confirmed zeroes all stageProgress and worldSelection entries, saves,
                    // rebuilds page 0 and reruns this page's setup.
                    for(int idx = 0; idx < stageProgress.length; idx++) {
                        stageProgress[idx] = 0;
                    }
                    exitPrompted = false;
                    saveProgress();
                    currentWorld = 0;
                    levelRows[0] = 0;
                    for(int idx = 0; idx < stagesPerWorld.length; idx++) {
                        worldSelection[idx] = 0;
                    }
                    buildPage(0);
                    runOptionsState(0);
                    activeSlot = 0;
                    try {
                        Thread.sleep(100L);
                        Game.startSound(29);
                    }
                    catch(Exception _ex) {
                    }
                }
            } else {
                handleInput(7);
                String s2 = ": ";
                // Both labels are rebuilt on every update, so a toggle below shows on the next
                // frame; labels 16 and 17 are picked by the flag's value.
                setCellLabel(4, -98, Display2.getLabel(14) + s2 + (musicOn ? Display2.getLabel(16) : Display2.getLabel(17)));
                setCellLabel(5, -97, Display2.getLabel(15) + s2 + (soundEffectsOn ? Display2.getLabel(16) : Display2.getLabel(17)));
                // Mask 49184 is the selection key, the same mask the page 8 menu uses.
                if(isKeyHeld(49184, false)) {
                    switch(findEntryValue(7)) {
                        case -98: 
                            // The assignment flips the flag and branches on its new value: turning
                            // it on starts sound 6, or sound 7 once flagReset was set by the page
                            // 8 setup; turning it off stops sound and starts sound 29 only if
                            // soundEffectsOn.
                            if(musicOn = !musicOn) {
                                if(!flagReset) {
                                    Game.startSound(6);
                                } else {
                                    Game.startSound(7);
                                }
                            } else {
                                Game.stopSound();
                                if(soundEffectsOn) {
                                    try {
                                        Thread.sleep(100L);
                                        Game.startSound(29);
                                    }
                                    catch(Exception _ex) {
                                    }
                                }
                            }
                            saveProgress();
                            break;
                            
                        case -97: 
                            // Turning this flag on stops sound and starts sound 29; turning it off
                            // only saves.
                            if(soundEffectsOn = !soundEffectsOn) {
                                Game.stopSound();
                                Game.startSound(29);
                            }
                            saveProgress();
                            break;
                            
                        case 32:
                            // Opens confirmation 33; the reset happens when the answer arrives on
                            // a later update.
                            openDialog(33);
                            try {
                                Thread.sleep(100L);
                                Game.startSound(29);
                            }
                            catch(Exception _ex) {
                            }
                            break;
                            
                        case 50:
                            // Opens confirmation 249, handled in the dialogClosed branch above.
                            openDialog(249);
                            Game.stopSound();                           
                            try {
                                Thread.sleep(100L);
                                Game.startSound(29);
                            }
                            catch(Exception _ex) {
                            }
                            break;
                            
                    }
                } else if(isKeyHeld(65536, false)) {
                    // Key mask 65536 leaves the page back to previousState.
                    Game.requestState(previousState);
                    Game.startSound(28);
                }
            }
        }
        // Drawing happens only while active2 or fireHeld is true.
        if(event == 2 && (active2 || fireHeld)) {
            if(previousState == 9)
            {
                drawHud();
            }
            drawPage(7);
        }
    }
    
     private static void runPauseState(int eventId)
    {
        if(eventId == 0)
        {
            // Setup marks stageMenuOpen and flagReset, selects row 0 and draws the battle rows for the
            // current stage.
            buildPage(8);
            stageMenuOpen = true;
            flagReset = true;
            levelRows[8] = 0;
            drawBattleRows(8, stage, 2, 19);
        }
        if(eventId == 3)
            if(nextState == 10) stageMenuOpen = false;
        
        if(eventId == 1)
        {
            if(dialogClosed)
            {
                dialogClosed = false;
                // Any answer starts a sound: 29 for yes, and 28 for no with nothing else done.
                if(dialogAnswer == 1)
                {
                    startSound(29);
                    if(dialogCode == 41)
                    {
                        // Code 41 queues mode 6 for after loading, starts the ending through mode
                        // 5 and drops goalsMet.
                        fadeMode = 3;
                        fadeLimit = 6;
                        flagReset = false;
                        mapMusicPending = true;
                        requestState(5);
                        goalsMet = null;
                        deathTimer = 0;
                    }
                    if(dialogCode == 49)
                    {
                        int idx = 0;
                        // The loop is ended by idx, which advances once per pass, so every entry
                        // of goalsMet is zeroed; i is not used.
                        for(int i = 0; idx < goalsMet.length; i++)    goalsMet[idx++] = 0;
                        resetLevel();
                        setFlag(10, 28, false);
                        requestState(10);
                    }
                    if(dialogCode == 21)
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
                    startSound(28);
                }
            } else
            {
                handleInput(8);
                if(isKeyHeld(49184, false))
                {
                    stopIfPlaying();
                    startSound(29);
                    // Sound is stopped and sound 29 started before any entry acts; entries 22, 31
                    // and 39 only open confirmations, which are acted on in the branch above.
                    switch(findEntryValue(8))
                    {
                    case 22:
                        openDialog(41);
                        break;
                    case 26:
                        requestState(8);
                        break;
                    case 31:
                        openDialog(21);
                        break;
                    case 38:
                        // Entry 38 enters play with countdownRunning set; the play update then only
                        // waits for a key while this entry stays selected.
                        requestState(10);
                        countdownRunning = true;
                        countdownStepTime = 0L;
                        countdownValue = 3;
                        clearKeyState();
                        break;
                    case 27:
                        requestState(12);
                        break;
                    case 39:
                        openDialog(49);
                        break;
                    }
                }
            }
        }
        if(eventId == 2 && (active2 || fireHeld))
        {
            drawHud();
            // dialogOpen hides the page but the HUD is still drawn.
            if(!dialogOpen) drawPage(8);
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
            if(previousState == 9)
            {
                if(findEntryValue(8) != 38)
                {
                    playWorldMusic();
                }
            } else
            {
                playWorldMusic();
                closing = false;
                barHeight = 0;
                levelReady = true;
            }
            countdownRunning = true;
            countdownStepTime = 0L;
            countdownValue = 3;
            // Row 28, column 8 is read before buildPage(10), and the row 28 flag is set again near
            // the end of setup if the value was 1.
            int row28Flag = getCell(10, 28, 8) == 1 ? 1 : 0;
            buildPage(10);
            resetSlots();
            // On a timed stage and without player flag 0x4000, rows 2 and 3 are shown.
            if(timedStage && !Entity.player.hasFlag(0x4000))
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
            if(!isTimedStage(stage))
            {
                // On untimed stages, bonusEnabled is cleared unless the player has flag 0x4000
                // or entry 38 was chosen; with the flag, row 22 is hidden.
                if(!Entity.player.hasFlag(0x4000) && findEntryValue(8) != 38)
                {
                    bonusEnabled = false;
                } else
                if(Entity.player.hasFlag(0x4000)) setFlag(10, 22, false);
            }
            // At most one of rows 18 to 20 is shown afterwards; the shield check comes first, so a
            // stage that is both shield and timed shows row 19, and ally stages show none of them.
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
            if(isTimedStage(stage) && !isAllyStage(stage))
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
            if(row28Flag != 0) setFlag(10, 28, true);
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
            if(countdownRunning && previousState == 9 && findEntryValue(8) == 38)
            {
                // Because && binds tighter than ||, key 0x8000 always triggers this, while
                // fireHeld triggers it only until dirtyLayout is set.
                if(isKeyHeld(0x8000, false) || fireHeld && !dirtyLayout)
                {
                    dirtyLayout = true;
                    stopSound();
                    startSound(29);
                    requestState(9);
                }
                return;
            }
            // While dialogOpen is set, nothing below runs.
            if(dialogOpen) return;
            if(dialogClosed)
            {
                dialogClosed = false;
                // Code 49 confirmed resets the level; a no answer starts the ending through mode 5
                // with mode 6 queued.
                if(dialogAnswer == 1 && dialogCode == 49)
                {
                    resetLevel();
                    requestState(10);
                }
                if(dialogAnswer == 0)
                {
                    fadeMode = 3;
                    fadeLimit = 6;
                    mapMusicPending = true;
                    requestState(5);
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
            int scrolled = cameraX2 - lastScore;
            // Distances map as follows: negative gives -1, 0 gives 0, 1 to 10 give 1, 11 to 13
            // give 2, 14 to 17 give 3, and above 17 gives 4. For example, a move from 100 to 115
            // adds 3.
            scrollSteps += scrolled < 0 ? -1 : scrolled != 0 ? scrolled > 13 ? scrolled > 17 ? 4 : 3 : scrolled > 10 ? 2 : 1 : 0;
            lastScore = cameraX2;
            // cameraY is scaled by layer0Rows/layer1Rows; layer1Rows must be nonzero or the division throws
            // ArithmeticException.
            Body.setGauge(0, scrollSteps, cameraY * layer0Rows / layer1Rows);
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
                // In Body state 16, a pending combo is started in a new GameThread once more than
                // 140 ms have passed since the last key.
                if(comboPending && lastKeyTime != -1L && System.currentTimeMillis() - lastKeyTime > 140L)
                {
                    (new GameThread()).start();
                    comboPending = false;
                }
            }
            
            // Runs on every update while stageClock stays negative and cameraPhase is -1.
            if(timedStage && stageClock < 0L && cameraPhase == -1)
            {
                stageClock = -1L;
                releaseLevel();
            }
            
            Entity.updateEntities();
            // Same precedence as the auto-scroll check; the 100 ms sleep comes before sound 29, and
            // mode 9 is requested even if the sleep is interrupted.
            if(isKeyHeld(0x8000, false) || fireHeld && !dirtyLayout)
            {
                dirtyLayout = true;
                stopSound();
                try
                {
                    Thread.sleep(100L);
                    startSound(29);
                }
                catch(Exception _ex) { }
                
                requestState(9);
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
                    if(barStep == 0) checkpoints[1] = Entity.player.posX >> 8;
                    // Bars start at half the screen height and shrink by 10 rows per frame; on a
                    // 320-pixel screen they go 160, 150 and so on, reaching 0 at step 16, which
                    // ends the mode.
                    rows = screenHeight / 2 - barStep * 10;
                    if(rows <= 0)
                    {
                        barStep = 0;
                        cameraMode = 0;
                    } else
                    {
                        barStep++;
                        graphics.setColor(0);
                        fillRect(0, 0, screenWidth, rows);
                        fillRect(0, screenHeight - rows, screenWidth, rows);
                    }
                } else
                {
                    // Closing bars grow by 10 rows per frame until they reach half the screen
                    // height, and only then does the mode's action run.
                    rows = barStep * 10;
                    if(rows < screenHeight / 2)
                    {
                        barStep++;
                    } else
                    if(cameraMode == 4)
                    {
                        releaseLevel();
                        cameraMode = 0;
                        barStep = 0;
                    } else
                    {
                        // Body offset 2 is used when the current Sound's bodySlot is 1, and offset 1
                        // otherwise; the target is that offset from the world's offsetX minus one
                        // screen width, shifted into the player's units.
                        int off = Body.getOffset(Sound.current.bodySlot != 1 ? 1 : 2);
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
                            // Timed stages restore rows 21 and 17 and copy row 19's column 2 into
                            // row 18, as in setup.
                            if(isTimedStage(stage))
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
            startLoadPhase(fadeMode);
            stopIfPlaying();
            buildPage(9);
            roundStarted = true;
            if(loadPhase == 2)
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
            runLoadStep();
            if(loadFinished)
            {
                // When loadHandoffPending is set, completion switches to fadeLimit once and then
                // clears both values.
                if(loadHandoffPending && loadFinished)
                {
                    requestState(fadeLimit);
                    loadHandoffPending = false;
                    fadeLimit = -1;
                }
                clearKeyState();
            }
            
            
            if(!loadFinished)
            {
                int percent;
               
                // maxProgress must be nonzero; loadingMoreSegments shows 1200/maxProgress instead of
                // the true fraction.
                if(!loadingMoreSegments)
                    percent = (100 * loadStep) / maxProgress;
                else
                    percent = 1200 / maxProgress;
                // Lights (percent+10)/10 bar cells starting at row 8; for example, 45% lights 5
                // cells, rows 8 to 12.
                for(int slot = 0; slot < (percent + 10) / 10; slot++) {    setFlag(9, slot + 8, true); }
                setCellText(9, 7, -98, percent + "%");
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
                graphics.setColor(0xffffff);
                fillRect(0, 0, screenWidth, screenHeight);
            }
            drawPage(9);
            
            drawFrame(0, 53, screenWidth, 202);
            tipPanel:
            {
                switch(stageTimer)
                {
                case 0:
                    setCell(9, 3, 12, -1);
                    // Without roundStarted, tipSheet picks the sprite set (0, 10 or 42) and
                    // characterIndex picks the characterTipTexts row, while tipIndex indexes
                    // characterTipAnims, which has 3 entries.
                    if(!roundStarted)
                    {
                        tipSheet = 0;
                        int characterIndex = 0;
                        if(usesSecondUnitSet(stage))
                        {
                            tipSheet = 10;
                            characterIndex = 2;
                        } else if(usesThirdUnitSet(stage))
                        {
                            tipSheet = 42;
                            characterIndex = 1;
                        }
                        tipIndex = Math.abs(random.nextInt()) % characterTipAnims.length;
                        // Without the sprite set nothing more is drawn this frame
                        if(sprites[tipSheet] == null) break tipPanel;
                        // The display lasts as many frames as frameStart returns for the chosen
                        // animation.
                        tipTicks = sprites[tipSheet].frameStart(characterTipAnims[tipIndex]);
                        setCell(9, 2, 12, characterTipTexts[characterIndex][tipIndex]);
                        setFlag(9, 4, false);
                    } else
                    {
                        // Stage 1 shows tip 2 if tipSheet is nonzero and tip 1 otherwise; stage 2
                        // shows tip 6 or a random 3 to 5; ally and timed stages with tipSheet 0
                        // show 10 and 7.
                        if(stage == 1)
                            tipIndex = tipSheet != 0 ? 2 : 1;
                        else
                        if(stage == 2)
                        {
                            if(tipSheet == 0)
                            {
                                tipIndex = 6;
                            } else
                            {
                                tipIndex = Math.abs(random.nextInt()) % 3 + 3;
                            }
                        } else
                        if(isAllyStage(stage) && tipSheet == 0)
                        {
                            tipIndex = 10;
                        } else
                        if(isTimedStage(stage) && tipSheet == 0)
                        {
                            tipIndex = 7;
                        } else
                        {
                            // A random row from 3 upward; with 12 table rows this gives 3 to 11.
                            tipIndex = Math.abs(random.nextInt()) % (guideEntries.length - 3) + 3;
                        }
                        // Tips 1 and 2 put column 3 of their row in row 3 and hide row 2 with -1;
                        // the others put it in row 2.
                        if(tipIndex != 1 && tipIndex != 2)
                        {
                            setCell(9, 2, 12, guideEntries[tipIndex][3]);
                        } else
                        {
                            setCell(9, 2, 12, -1);
                            setCell(9, 3, 12, guideEntries[tipIndex][3]);
                        }
                        setCell(9, 4, 12, guideEntries[tipIndex][2]);
                        setFlag(9, 4, true);
                        // The chosen tip is shown for 100 frames, and tipSheet becomes 1 for
                        // later picks.
                        tipTicks = 100;
                        tipSheet = 1;
                    }
                    stageTimer = 1;
                    break;
                case 1:
                    // When the count drops below 0, the next frame picks again.
                    if(--tipTicks < 0) stageTimer = 0;
                    break;
                }
                // The tip is drawn at row 5's column 2 and 3 values.
                short x = getCell(9, 5, 2);
                short y = getCell(9, 5, 3);
                if(roundStarted)
                {
                    // Column 0 is the sprite index (34 means arrowFont) and column 1 the frame; a
                    // negative value in either skips drawing.
                    if(guideEntries[tipIndex][0] >= 0 && guideEntries[tipIndex][1] >= 0)
                        if(guideEntries[tipIndex][0] == 34 && arrowFont != null)
                        {
                            arrowFont.paint(graphics, guideEntries[tipIndex][1], 0, x, y, 0);
                        } else
                        if(sprites[guideEntries[tipIndex][0]] != null) 
                            sprites[guideEntries[tipIndex][0]].paint(graphics, guideEntries[tipIndex][1], 0, x, y, 0);
                } else
                {
                    // The frame index is the start minus the frames left, so the animation
                    // advances as tipTicks counts down.
                    int animFrames = sprites[tipSheet].frameStart(characterTipAnims[tipIndex]);
                    sprites[tipSheet].paint(graphics, characterTipAnims[tipIndex], animFrames - tipTicks, x, y, 0);
                }
                drawFrame(0, 0, screenWidth, screenHeight);
            }
            if(loadFinished)
            {
                // Blink element 6 once loading is done
                if(animTick % 10 >= 5) { setFlag(9, 6, true);}
                else { setFlag(9, 6, false); }
                
            }
        }
        
            
    }
   
   
}
