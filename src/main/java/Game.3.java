/*
 * Drives the game's front-end screens as a state machine: handleState picks a branch by the static
 * gameState and by the phase passed in (enter, update, paint, leave, resume or pause), and moves
 * on by calling requestState with the next state. Loading screens call startLoadPhase once on
 * entry to pick a load phase and its step count. They then call runLoadStep on every update, which
 * runs exactly one numbered step and sets loadFinished after the last one. States poll that flag
 * before they accept input. All state is kept in static fields shared by the branches, and
 * the loadLayer helpers build Sprite objects from chunks of the data file for the loaders.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Nearly every field is static, so handleState, startLoadPhase, runLoadStep and the sprite helpers
 * share one copy of the menu, loader and save-data state however many instances exist.
 */
public final class Game extends Display2 implements Config
{
    private static int[] starsNeeded =
    {
        0, 12, 26, 40
    };
    /**
     * State active before the last transition, and the target of the back key in states 11, 13
     * and 14. State 11 also tests it against 22 to change one cell when it was entered from there.
     */
    private static int previousState;
    /**
     * Selects the branch in handleState. A value with no branch falls to the default case and
     * nothing is set up, updated or painted.
     */
    public static int gameState;
    private static boolean stateInitialized;
    private static boolean stateChanging;
    /**
     * Drives the blinking object on the title page: with the value modulo 6 below 3 it is visible,
     * so frames 0, 1, 2 show it and frames 3, 4, 5 hide it.
     */
    public static int animTick;
    /**
     * State 2 paints only while this is below 3000 and leaves for state 3 once it reaches 3000 and
     * loading has finished, so the splash stays up until both hold.
     */
    private static int tickPlayTime;
    static int shiftX;
    static int shiftZ;
    static int shiftChar;
    static int shiftLine;
    static int stateEndTime;
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int currentStage;
    static int stateTimer;
    public static int highScore = 0;
    /**
     * One-shot flag read by states 4 and 7 together with dialogCode and dialogAnswer. Both states
     * clear it before testing the code, so an answer is acted on at most once and the rest of that
     * update is skipped.
     */
    private static boolean dialogClosed = false;
    private static int dialogAnswer;
    private static int dialogCode;
    public static int musicVolume;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    /**
     * Current load phase, 0 to 3, written by startLoadPhase and read by runLoadStep to pick the
     * step list.
     */
    private static int loadPhase;
    /**
     * Index of the next load step. runLoadStep runs the step with this number and then increments
     * it until it reaches maxProgress.
     */
    private static int loadStep;
    /**
     * Number of steps in the current phase. It is also the divisor of the percentage shown on the
     * title screen, so startLoadPhase must set it before that screen paints.
     */
    private static int maxProgress;
    private static int fadeLimit;
    /**
     * State to enter after the title screen. State 4 and state 21 set it to 6, and it becomes -1
     * once the title screen has passed it to requestState.
     */
    private static int fadeMode;
    /**
     * Set to true by startLoadPhase and cleared when the title screen is left. Together with
     * loadFinished it decides whether the title screen takes keys or shows the loading
     * bar.
     */
    private static boolean loadHandoffPending;
    /**
     * Becomes true only in runLoadStep after the last step of a phase. After that, runLoadStep
     * stops advancing loadStep.
     */
    private static boolean loadFinished;
    private static boolean loadingMoreSegments;
    static boolean isStateLocked;
    /**
     * Restored from save bytes starting at offset 2. Its length comes from getStageStart, so the
     * save record must hold at least that many bytes after offset 2.
     */
    private static int[] stageProgress;
    /**
     * Four entries restored from save bytes 33 to 36.
     */
    private static int[] savedWorldSelection;
    static boolean inGameMenu;
    static boolean hasSpecial;
    public static int selectedIndex;
    public static int selectedValue;
    private static boolean mapMusicPending;
    private static int[] stagesPerWorld;
    private static boolean tutorialMode;
    private static int storyPage;
    private static boolean firstLaunch;
    /**
     * Position in guideEntries (state 13) or pageImages (state 14). It is reset to 0 on entry and
     * wraps at both ends.
     */
    private static int listIndex;
    /**
     * Each row holds a kind code in slot 0 (-1 means show an image instead of cells) and cell
     * values in slots 1 to 3, which state 13 copies into page 4.
     */
    private static int[][] guideEntries;
    private static int[] pageImages;
    private static int stageTimer;
    static boolean stageReady;
    private static boolean closingMusicStarted;
    /**
     * Indexed by page number for the 18 pages set up in load step 8. A null entry sends that page
     * through decodePage, and any other entry through buildPage.
     */
    private static short[][][] pageCells;
    private static boolean dataLoaded;
    /**
     * Allocated with 43 slots when state 1 starts. Slot 41 holds the splash image: it is loaded in
     * phase 0 step 0, drawn by state 2 and released when state 2 is left.
     */
    public static Sprite[] sprites;
    /**
     * Two font sprites loaded in phase 0 step 5. Step 6 gives both the same frame table, so step 5
     * must run first.
     */
    private static Sprite[] fontSets;
    private static Sprite headerWidget;
    private static Sprite arrowFont;
    private static boolean openExtraLink;
    private static String versionText;
    /**
     * Paint branches draw only when this or pointerHeld is set.
     */
    private static boolean appIsAlive;
    /**
     * These load buffers are all set to null together when a load phase completes.
     */
    private static byte[] segmentObjects;
    private static byte[] segmentSize;
    private static byte[] segmentTiles;
    private static byte[] segmentTransforms;
    private byte[] segmentCollision;
    public static boolean optionFlag;
    /**
     * Raw key code that state 16 turns into a key number for LinkMenu. Codes are paired, so two
     * different codes can give the same menu key.
     */
    private static int pendingKeyCode;
    public static int[] gameValues;

    // _param: 0 = enter, 1 = update, 2 = paint, 3 = leave, 4/5 = resume/pause
    private void handleState(int _param)
    {
        // Most branches test _param in two separate switches, one for enter and one for the other
        // phases. Since _param matches only one case, this acts as a single switch.
        switch (gameState)
        {
            // Boot state: resets sprites, reads the index table from resource "/128", allocates
            // the sprite and save arrays and restores saved progress. On its first update it goes
            // straight to state 2.
            case 1:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                Sprite.reset();

                                loadResource("/128");

                                indexTable = (int[]) getResource(0);
                                getResource(1);

                                // Called only after the needed entries have been taken out of the
                                // loaded resource with getResource.
                                flush();

                                encoding = "UTF-8";

                                sprites = new Sprite[43];
                                fontSets = new Sprite[2];
                                // The sprite, font and save arrays must exist before the save
                                // record is read below, because the restore loops write into them.
                                stageProgress = new int[getStageStart(stagesPerWorld.length)];
                                savedWorldSelection = new int[4];
                                byte[] data;
                                // readRecord gives null when no save exists. Then saveProgress
                                // stores the current values, so a later start finds a record.
                                if ((data = readRecord("sonic")) == null)
                                {//no savedata
                                    saveProgress();
                                }
                                else
                                {//continue load savedata
                                    // Save layout used here: byte 0 and byte 1 are the two option
                                    // flags, stageProgress starts at byte 2, byte 32 is
                                    // isStateLocked and savedWorldSelection fills bytes 33 to 36. A
                                    // flag is true only when its byte is exactly 1.
                                    musicOn = data[0] == 1;
                                    soundEffectsOn = data[1] == 1;
                                    isStateLocked = data[32] == 1;

                                    for (int i = 0; i < savedWorldSelection.length; i++)
                                    {
                                        // Bytes are signed in Java, so a stored value above 127
                                        // comes back negative: a byte written as 200 is read as
                                        // -56.
                                        savedWorldSelection[i] = data[i + 33];
                                    }

                                    for (int i = 0; i < stageProgress.length; i++)
                                    {
                                        stageProgress[i] = data[i + 2];
                                    }
                                }

                                dataLoaded = false;
                                break;
                            }
                    }

                    switch (_param)
                    {
                        case 1:
                            // State 1 lasts a single update, because its only update action is to
                            // request state 2.
                            requestState(2);
                            break;
                    }
                    break;
                }
            // Splash and first load phase. Entry selects phase 0 (10 steps), each update loads one
            // step, and the screen moves to state 3 only when both the time and the loading
            // conditions hold.
            case 2:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                loadPhase = 0;
                                // loadPhase is set to 0 first and then passed in, so startLoadPhase
                                // sets it again to the same value.
                                startLoadPhase(loadPhase);
                                break;
                            }
                    }

                    switch (_param)
                    {
                        case 1:
                            {
                                runLoadStep();

                                // Because both conditions must hold, a slow device keeps the
                                // splash until phase 0 ends even after 3000, and a fast one still
                                // waits for 3000.
                                if (tickPlayTime >= 3000 && loadFinished)
                                {
                                    requestState(3);
                                }
                                break;
                            }
                        case 2:
                            {
                                if ((appIsAlive || pointerHeld) && tickPlayTime < 3000)
                                {
                                    graphics.setColor(562935);
                                    fillRect(0, 0, width, height);

                                    // Draws the splash sprite at the screen centre, for example at
                                    // 120, 160 on a 240 by 320 screen.
                                    sprites[41].draw(graphics, 0, width / 2, height / 2, 0);
                                }
                                break;
                            }
                        case 3:
                            {
                                // Runs on leave, so the splash image is released only once state 3
                                // takes over. Nulling the slot keeps the array from pointing at
                                // the released sprite.
                                sprites[41].release();
                                sprites[41] = null;
                                break;
                            }
                    }
                    break;
                }
            // Two-choice prompt on page 14. Either choice sets musicOn and soundEffectsOn to
            // the same value and goes on to the title screen, state 4.
            case 3:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(14);
                                break;
                            }
                    }

                    switch (_param)
                    {
                        case 1:
                            {
                                if (isKeyHeld(32768, false))
                                {
                                    // Only the first choice plays sound 29 before leaving. The
                                    // other choice leaves silently.
                                    startSound(29);
                                    musicOn = true;
                                    soundEffectsOn = true;
                                    requestState(4);
                                }
                                else if (isKeyHeld(65536, false))
                                {
                                    musicOn = false;
                                    soundEffectsOn = false;
                                    requestState(4);
                                }
                                break;
                            }
                        case 2:
                            {
                                drawPage(14);
                                break;
                            }
                    }
                    break;
                }
            // Title screen. Entry hides page 17 objects 1 to 5 and starts load phase 1 (15 steps).
            // Each update loads one step and, once loading is done, handles the one-shot command,
            // the link entries and the key that leaves.
            case 4:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(17);

                                for (int pageObject = 1; pageObject <= 5; pageObject++)
                                {
                                    setFlag(17, pageObject, false);
                                }

                                loadPhase = 1;
                                fadeMode = 6;

                                startLoadPhase(loadPhase);

                                // The stage map starts its music once when it is next entered.
                                mapMusicPending = true;
                            }
                            break;
                    }

                    switch (_param)
                    {
                        case 1:
                            {
                                runLoadStep();

                                // Input is ignored until phase 1 completes. Phase 1 step 14 runs
                                // LinkMenu.init, so this check also keeps LinkMenu from being
                                // queried before that step has run.
                                if (!loadHandoffPending || !loadFinished)
                                {
                                    break;
                                }

                                if (dialogClosed)
                                {
                                    dialogClosed = false;

                                    // Only command 249 with argument 1 does anything: it opens the
                                    // link menu in its extra form. Other codes just use up the
                                    // flag for this update.
                                    if (dialogCode == 249 && dialogAnswer == 1)
                                    {
                                        openExtraLink = true;
                                        requestState(16);
                                    }
                                    break;
                                }

                                // Objects 2 and 3 appear when a main link exists, and objects 4
                                // and 5 only when an extra link exists as well. Without links they
                                // stay hidden from entry.
                                if (LinkMenu.hasMainLink())
                                {
                                    setFlag(17, 2, true);
                                    setFlag(17, 3, true);

                                    // This check does not return, so the same update can also
                                    // reach the extra-link check and the general key check below.
                                    // If it does, the request made last is the one that counts.
                                    if (isKeyHeld(524288, false))
                                    {
                                        startSound(29);
                                        requestState(16);
                                    }

                                    if (LinkMenu.hasExtraLink())
                                    {
                                        setFlag(17, 4, true);
                                        setFlag(17, 5, true);

                                        if (isKeyHeld(262144, false))
                                        {
                                            openExtraLink = true;
                                            requestState(16);

                                            startSound(29);
                                        }
                                    }
                                }

                                // blinking "press any key" text
                                setFlag(17, 1, (animTick % 6) < 3);

                                // Any one of these keys leaves the title screen. Keys that have
                                // already opened the link menu above are not in this list.
                                if (isKeyHeld(1, false)
                                        || isKeyHeld(2, false)
                                        || isKeyHeld(4, false)
                                        || isKeyHeld(8, false)
                                        || isKeyHeld(16, false)
                                        || isKeyHeld(32, false)
                                        || isKeyHeld(64, false)
                                        || isKeyHeld(128, false)
                                        || isKeyHeld(256, false)
                                        || isKeyHeld(512, false)
                                        || isKeyHeld(16384, false))
                                {
                                    startSound(29);
                                    // fadeMode is read here before it is reset to -1. Clearing
                                    // loadHandoffPending makes the update ignore input from now on,
                                    // and the paint branch then shows the bar only while loading is
                                    // still incomplete.
                                    requestState(fadeMode);
                                    loadHandoffPending = false;
                                    fadeMode = -1;
                                }
                                break;
                            }
                        case 2:
                            {
                                drawPage(17);

                                // loading bar while resources are still being loaded
                                int progress;
                                // Worked example: step 7 of 15 gives 700 / 15 = 46 percent and (46
                                // + 10) / 10 = 5 segments, so cells 8 to 12 are drawn. At 0
                                // percent one segment shows, and at 99 percent ten segments (cells
                                // 8 to 17). Nothing is drawn once the figure reaches 100.
                                if ((!loadHandoffPending || !loadFinished) && (progress = (loadStep * 100) / maxProgress) < 100)
                                {
                                    int partsCount = (progress + 10) / 10;
                                    for (int i = 0; i < partsCount; ++i)
                                    {
                                        setFlag(9, i + 8, true);
                                        drawCell(9, i + 8, 0, 0);
                                    }
                                    setCellText(9, 7, -98, progress + "%");
                                    drawCell(9, 7, 0, 0);
                                }
                                break;
                            }
                    }
                    break;
                }
            case 5:
                {
                    // States 5, 6, 8, 9, 10 and 15 hand every phase to a helper of their own.
                    handleLoadingState(_param);
                    break;
                }
            case 6:
                {
                    handleMainMenuState(_param);
                    break;
                }
            // Main menu on page 13. A pending command 21 with argument 1 stops media playback and
            // sets current.nextState to -1. Otherwise the selected entry picks the next state, and
            // the back key returns to state 6.
            case 7:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(13);
                                break;
                            }
                    }

                    switch (_param)
                    {
                        case 1:
                            {
                                if (dialogClosed)
                                {
                                    dialogClosed = false;

                                    if (dialogCode == 21 && dialogAnswer == 1)
                                    {
                                        try
                                        {
                                            // The 200 ms pause runs on the calling thread. An
                                            // interruption is caught and ignored, so it only
                                            // shortens the wait.
                                            Thread.sleep(200L);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                        cancelPlayMedia();
                                        current.nextState = -1;
                                    }
                                    break;
                                }

                                handleInput(13);

                                if (isKeyHeld(49184, false))
                                {
                                    // Entry values map to targets: 26 goes to state 8, 27 to 12
                                    // and 29 to 11, while 31 calls openDialog(21). Any other value
                                    // leaves the state unchanged even though the key was pressed.
                                    switch (findEntryValue(13))
                                    {
                                        case 26:
                                            startSound(29);
                                            requestState(8);
                                            break;

                                        case 27:
                                            startSound(29);
                                            requestState(12);
                                            break;

                                        case 29:
                                            startSound(29);
                                            requestState(11);
                                            break;

                                        case 31:
                                            startSound(29);
                                            openDialog(21);
                                            break;
                                    }
                                }
                                else if (isKeyHeld(65536, false))
                                {
                                    startSound(28);
                                    requestState(6);
                                }
                                break;
                            }
                        case 2:
                            {
                                if (appIsAlive || pointerHeld)
                                {
                                    drawPage(13);
                                }
                                break;
                            }
                    }
                    break;
                }
            case 8:
                {
                    handleModeSelectState(_param);
                    break;
                }
            case 9:
                {
                    handlePauseState(_param);
                    break;
                }
            case 10:
                {
                    handleGameplayState(_param);
                    break;
                }
            // Info page 6 shows a version string built from text 43 and the MIDlet-Version
            // application property. The keys can leave the page or step attribute 13 of cell 3
            // down by 2 or up by 6.
            case 11:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(6);
                                versionText = formatText(versionText = readText(43), midlet.getAppProperty("MIDlet-Version"));
                                setCellText(6, 3, -99, versionText);
                                if (previousState == 22)
                                {
                                    // Only when this page was entered from state 22 does cell 6
                                    // get attribute 6 set to 68.
                                    setCell(6, 6, 6, 68);
                                }
                                break;
                            }
                        case 1:
                            {
                                // When Body.isActive(0) is false, startIfMusicOn(6) is called
                                // again on every update.
                                if (!Body.isActive(0))
                                {
                                    startIfMusicOn(6);
                                }

                                if (isKeyHeld(65536, false) && !firstLaunch)
                                {
                                    startSound(28);
                                    requestState(previousState);
                                }
                                else if (isKeyHeld(2304, true))
                                {
                                    setCell(6, 3, 13, getCell(6, 3, 13) - 2);
                                }
                                else if (isKeyHeld(1028, true))
                                {
                                    setCell(6, 3, 13, getCell(6, 3, 13) + 6);
                                }
                                else if (firstLaunch && isKeyHeld(65536, false))
                                {
                                    firstLaunch = false;
                                    saveProgress();
                                    if (LinkMenu.hasMainLink())
                                    {
                                        requestState(17);
                                        cancelPlayMedia();
                                    }
                                    else
                                    {
                                        requestState(6);
                                        startSound(6);
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                drawPage(6);
                                break;
                            }
                    }
                    break;
                }
            // Options list on page 2. When opened from inside a game, object 1 is shown, the HUD
            // is painted under the page and the back key returns to state 9 instead of state 7.
            case 12:
{
                switch (_param)
                {
                    case 0:
                        {
                            buildPage(2);
                            listIndex = 0;

                            if (inGameMenu)
                            {
                                setFlag(2, 1, true);
                            }
                        }
                        break;
                    case 1:
                        {
                            // The back branch does not return, so handleInput and the selection
                            // check still run in the same update. If a selection is also made, its
                            // requestState comes after the back request.
                            if (isKeyHeld(65536, false))
                            {
                                if (inGameMenu)
                                {
                                    requestState(9);
                                }
                                else
                                {
                                    requestState(7);
                                }

                                startSound(28);
                            }
                            handleInput(2);
                            if (isKeyHeld(49184, false))
                            {
                                // Entry 103 opens the image pages (state 14) and entry 113 the
                                // entry pages (state 13). Both return to previousState when left.
                                switch (findEntryValue(2))
                                {
                                    case 103:
                                        {
                                            requestState(14);
                                            startSound(29);
                                            break;
                                        }
                                    case 113:
                                        {
                                            requestState(13);
                                            startSound(29);
                                            break;
                                        }
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            if ((appIsAlive || pointerHeld))
                            {
                                if (inGameMenu)
                                {
                                    drawHud();
                                }
                                drawPage(2);
                            }
                            break;
                        }
                }
                break;
			}
            // Pager over guideEntries shown on page 4 with an "n / total" counter. guideEntries
            // must hold at least one row, because row listIndex is read on every update and every
            // paint.
            case 13:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(4);
                                listIndex = 0;
                                if (inGameMenu)
                                {
                                    setFlag(4, 1, true);
                                }
                                break;
                            }
                        case 1:
                            {
                                if (isKeyHeld(65536, false))
                                {
                                    requestState(previousState);

                                    startSound(28);
                                }
                                if (isKeyHeld(4112, false))
                                {
                                    // Wraps both ways: with 5 rows, stepping back from 0 gives 4,
                                    // and stepping forward from 4 gives 0.
                                    if (--listIndex < 0)
                                    {
                                        listIndex = guideEntries.length - 1;
                                    }

                                    startSound(29);
                                }
                                if (isKeyHeld(8256, false))
                                {
                                    if (++listIndex >= guideEntries.length)
                                    {
                                        listIndex = 0;
                                    }

                                    startSound(29);
                                }

                                int page;
                                int cell;
                                int attribute;
                                int value;
                                // A row of kind -1 sets cells 8 to 10 of page 4 to -1 and puts its
                                // slot 3 into attribute 12 of page 3 cell 4. Any other row fills
                                // those cells from slots 1 to 3.
                                if (guideEntries[listIndex][0] == -1)
                                {
                                    setCell(4, 10, 12, -1);
                                    setCell(4, 9, 12, -1);
                                    setCell(4, 8, 6, -1);
                                    page = 3;
                                    cell = 4;
                                    attribute = 12;
                                    value = guideEntries[listIndex][3];
                                }
                                else
                                {
                                    setCell(4, 10, 12, guideEntries[listIndex][3]);
                                    setCell(4, 9, 12, guideEntries[listIndex][2]);
                                    setCell(4, 8, 6, guideEntries[listIndex][1]);
                                    page = 4;
                                    cell = 8;
                                    attribute = 5;
                                    // Each kind code maps to one value for attribute 5 of page 4
                                    // cell 8: 0 to 8, 9 to 7, 10 to 9, 22 to 12, 34 to 1 and 42 to
                                    // 10. Any other code gives -1.
                                    switch (guideEntries[listIndex][0])
                                    {
                                        case 0:
                                            value = 8;
                                            break;
                                        case 9:
                                            value = 7;
                                            break;
                                        case 10:
                                            value = 9;
                                            break;
                                        case 22:
                                            value = 12;
                                            break;
                                        case 34:
                                            value = 1;
                                            break;
                                        case 42:
                                            value = 10;
                                            break;
                                        default:
                                            value = -1;
                                            break;
                                    }
                                }
                                setCell(page, cell, attribute, value);
                                // With listIndex 1 and five rows the counter reads "2 / 5".
                                setCellText(4, 4, -99, (listIndex + 1) + " / " + guideEntries.length);
                                break;
                            }
                        case 2:
                            {
                                if (appIsAlive || pointerHeld)
                                {
                                    if (inGameMenu)
                                    {
                                        drawHud();
                                    }
                                    drawPage(4);
                                    // Rows of kind -1 also draw page 3 cell 4 over page 4, because
                                    // their picture was placed there rather than on page 4.
                                    if (guideEntries[listIndex][0] == -1)
                                    {
                                        drawCell(3, 4, 0, 0);
                                    }
                                }
                                break;
                            }
                    }
                    break;
                }
            // Pager over pageImages. Each step puts the current image number into attribute 12 of
            // page 3 cell 4 and updates the counter text, with the same wrap-around as the entry
            // pager.
            case 14:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                buildPage(3);
                                listIndex = 0;
                                if (inGameMenu)
                                {
                                    setFlag(3, 1, true);
                                }
                                break;
                            }
                        case 1:
                            {
                                if (isKeyHeld(65536, false))
                                {
                                    requestState(previousState);

                                    startSound(28);
                                }
                                if (isKeyHeld(4112, false))
                                {
                                    if (--listIndex < 0)
                                    {
                                        listIndex = pageImages.length - 1;
                                    }

                                    startSound(29);
                                }
                                if (isKeyHeld(8256, false))
                                {
                                    if (++listIndex >= pageImages.length)
                                    {
                                        listIndex = 0;
                                    }

                                    startSound(29);
                                }

                                setCell(3, 4, 12, pageImages[listIndex]);
                                setCellText(3, 5, -99, (listIndex + 1) + " / " + pageImages.length);
                                break;
                            }
                        case 2:
                            {
                                if (appIsAlive || pointerHeld)
                                {
                                    if (inGameMenu)
                                    {
                                        drawHud();
                                    }
                                    drawPage(3);
                                }
                                break;
                            }
                    }
                    break;
                }
            case 15:
                handleResultState(_param);
                return;
            // Link menu state. Entry shows the extra form once, when openExtraLink was set, and
            // the main form with text 18 otherwise. Updates pass translated keys to LinkMenu, and
            // resume and pause are forwarded to it.
            case 16:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                if (openExtraLink)
                                {
                                    // The flag is cleared as soon as it is used, so the next entry
                                    // shows the main form unless something sets it again.
                                    openExtraLink = false;
                                    LinkMenu.showExtra();
                                }
                                else
                                {
                                    LinkMenu.show(readText(18));
                                }
                                cancelPlayMedia();
                                break;
                            }
                        case 1:
                            {
                                // Codes that are not listed send key 0. When LinkMenu.handleKey
                                // returns true, the menu is done and state 6 follows.
                                int key = 0;

                                switch (pendingKeyCode)
                                {
                                    case 4:
                                    case 1024:
                                        key = 21;
                                        break;

                                    case 16:
                                    case 4096:
                                        key = 23;
                                        break;

                                    case 32:
                                    case 16384:
                                        key = 25;
                                        break;

                                    case 64:
                                    case 8192:
                                        key = 24;
                                        break;

                                    case 256:
                                    case 2048:
                                        key = 32;
                                        break;

                                    case 65536:
                                        key = 26;
                                        break;
                                }

                                if (LinkMenu.handleKey(key))
                                {
                                    requestState(6);
                                }
                                break;
                            }
                        case 2:
                            {
                                LinkMenu.paint(graphics);
                                break;
                            }
                        case 4:
                            LinkMenu.setPaused(false);
                            break;

                        case 5:
                            LinkMenu.setPaused(true);
                            break;
                    }
                    break;
                }
            // Link prompt on page 14 with attribute 12 of cell 1 set to 254. One key opens the
            // link menu and the other goes to state 6.
            case 17:
                {
                    switch (_param)
                    {
                        case 0:
                            buildPage(14);

                            setCell(14, 1, 12, 254);
                            break;

                        case 1:
                            if (isKeyHeld(32768, false))
                            {
                                startSound(29);

                                requestState(16);
                            }
                            else if (isKeyHeld(65536, false))
                            {
                                startSound(28);

                                requestState(6);
                            }
                            break;

                        case 2:
                            drawPage(14);
							break;
                    }
                    break;
                }
            // States 18 and 20 do nothing in any phase.
            case 18:
                return;
            case 20:
                return;
            // Acts only on entry: it sets fadeLimit and fadeMode first, so both hold their new
            // values when state 5 begins, and then hands over to state 5.
            case 21:
                {
                    switch (_param)
                    {
                        case 0:
                            {
                                fadeLimit = 3;
                                fadeMode = 6;
                                requestState(5);
                                break;
                            }
                    }
                    break;
                }
            // Page 15 screen with an optional tutorial script. While tutorialMode is set, updates
            // go to updateScript and paint uses sprite 40 and page 12 instead of page 15.
            case 22:
			{
                switch (_param)
                {
                    case 0:
                        {
                            closingMusicStarted = false;
                            buildPage(15);
                            if (tutorialMode)
                            {
                                storyPage = 0;
                                showScriptLine(0);
                            }
                            break;
                        }
                    case 1:
                        {
                            if (tutorialMode)
                            {
                                updateScript();
                            }
                            else if (isKeyHeld(65536, false))
                            {
                                requestState(11);
                                startSound(29);
                            }
                            else if (!closingMusicStarted)
                            {
                                // closingMusicStarted is cleared on entry, so sound 7 starts once
                                // per visit, on the first update without the tutorial or the back
                                // key.
                                startSound(7);
                                closingMusicStarted = true;
                            }
                            break;
                        }
                    case 2:
                        {
                            if (tutorialMode)
                            {
                                sprites[40].paint(graphics, 0, 0, 0, 0, 0);
                                drawPage(12);
                                // This return skips drawing page 15 while the tutorial is shown.
                                return;
                            }
                            drawPage(15);
                            break;
                        }
                }
                break;
			}
            // States without a branch here, such as 19, end up in this case and return.
            default:
                {
                    new StringBuffer("State [").append(gameState).append("] is undefined.");
                    return;
                }
        }
    }//end handleState()

    // resets the incremental loader for the given phase
    private static void startLoadPhase(int phase) {
        // Step counts per phase: 0 has 10, 1 has 15, 2 has 100 and 3 has 12. Any other phase value
        // keeps the previous maxProgress but still resets the step counter and flags.
        loadFinished = false;
        loadHandoffPending = true;
        loadStep = 0;
        loadingMoreSegments = false;
        stageReady = false;
        loadPhase = phase;

        switch (loadPhase) {
            case 0:
                maxProgress = 10;
                break;

            case 1:
                maxProgress = 15;
                break;

            case 2:
                maxProgress = 100;
                // Phase 2 runs runPhaseAction for ids 0 to 12 (13 calls) at once here. It then
                // resets the counter so runLoadStep starts again from step 0.
                for (loadStep = 0; loadStep <= 12; ++loadStep) {
                    runPhaseAction();
                }

                loadStep = 0;
                break;

            case 3:
                maxProgress = 12;
                break;
        }

        stageTimer = 0;
    }

    // loads one step of the current phase per call
    private void runLoadStep() {
        // Runs the step numbered loadStep for the current phase. Phases 0 and 1 have fixed
        // step lists, phase 2 runs releaseSprites and loadStageStep on every call, and phase 3
        // calls runPhaseAction.
        switch (loadPhase) {
            case 0:
                {
                    switch (loadStep) {
                        case 0:
                            Display2.loadResource("/1");
                            // Loads the splash sprite that state 2 paints, so the splash can show
                            // after this first step.
                            sprites[41] = loadLayer(41, 1, true, true);
                            break;

                        case 1:
                            loadMainSprite();
                            break;

                        case 2:
                            arrowFont = loadLayer(34, 1, true, true);
                            Display2.flush();
                            break;

                        case 3:
                            try {
                                int nameId;
                                int loadedId = 0;
                                // Registers one parsed sprite under handle slot 0. An entry
                                // already in the slot is cleared from all three tables first. The
                                // 32-entry tables are created here on first use with every handle
                                // set to -1.
                                Display2.loadResource("/8");

                                if (Display2.handles != null && (nameId = Display2.handles[0]) != -1) {
                                    Display2.spriteTable[nameId] = null;
                                    Display2.chunks[nameId] = null;
                                    Display2.flags[nameId] = 0;
                                    Display2.handles[0] = -1;
                                }

                                if (Display2.handles == null) {
                                    Display2.handles = new int[32];

                                    for (nameId = 0; nameId < 32; ++nameId) {
                                        Display2.handles[nameId] = -1;
                                    }

                                    Display2.chunks = new byte[32][];
                                    Display2.spriteTable = new int[32][];
                                    Display2.flags = new int[32];
                                }

                                // loadedId is still 0 here, so chunk 0 of dataFile is parsed, and
                                // the id that parseSprite returns becomes handle 0.
                                InputStream sin = new ByteArrayInputStream(readChunk(Display2.dataFile, loadedId));
                                loadedId = parseSprite(sin);
                                Display2.handles[0] = loadedId;
                                Display2.flush();
                            }
                            catch (Exception e)
                            {
                            }

                            // Any exception in the block above is ignored, and resource "/9" is
                            // loaded either way.
                            Display2.loadResource("/9");
							break;

                        case 4:
                            Display2.loadResource("/9");
                            break;

                        case 5:
                            fontSets[0] = loadLayer(0, 2, true, false);
                            fontSets[1] = loadLayer(1, 1, true, false);
                            break;

                        case 6:
                            {
                                short[] frames = (short[]) getResource(2);
                                // Both font sets get the same frame table, so a change to that
                                // table affects both.
                                fontSets[0].setFrames(frames);
                                fontSets[1].setFrames(frames);
                            }
                            break;

                        case 7:
                            Display2.flush();
                            break;

                        case 8:
                        {
                            initCaches();

                            Display2.loadResource("/7");

                            // Sets up all 18 pages while resource "/7" is loaded. The resource is
                            // flushed only after the loop.
                            for (int seriesIndex = 0; seriesIndex < 18; seriesIndex++)
                            {
                                if (pageCells[seriesIndex] != null)
                                {
                                    buildPage(seriesIndex);
                                }
                                else
                                {
                                    decodePage(seriesIndex);
                                }
                            }
							Display2.flush();
                                break;
                            }
                        case 9:
                            loadAudio();
                                break;
                    }
                }
                break;

            case 1:
                {
					switch (loadStep) {
                        case 0:
							Display2.loadResource("/1");
                            initSpriteTable();
                            break;

                        case 1:
                            headerWidget = loadLayer(35, 1, true, true);
                            break;

                        case 2:
                        // The same call runs on four steps in a row (2 to 5), and
                        // ensureCoreSprites on three (6 to 8), so the load is spread over several
                        // updates.
                        case 3:
                        case 4:
                        case 5:
                        {
                            loadHudSprites();
                            break;
                        }
						case 6:
                        case 7:
                        case 8:
                        {
                            ensureCoreSprites();
                            break;
                        }

                        case 9:
                            sprites[9] = loadLayer(9, 3, true, false);
                            break;
                        case 10:
                            sprites[33] = loadLayer(33, 1, false, false);
                            break;
                        case 11:
                            // loadLayerInto reuses the sprite already in the slot when there is
                            // one and creates a new one when the slot is null.
                            sprites[22] = loadLayerInto(sprites[22], 22, 1, false, false);
                            break;
                        case 12:
                            sprites[7] = loadLayerInto(sprites[7], 7, 1, false, false);
                            break;
                        case 13:
							Display2.flush();
							break;
                        case 14:
                            // Last step of phase 1 (ids 0 to 14). The title screen checks LinkMenu
                            // only after the phase completes, so it never queries LinkMenu before
                            // this call.
                            LinkMenu.init(GloftSONJ.instance, current, width, height);
                            break;
                    }
                }
                break;
            case 2:
                {
                    releaseSprites();
                    loadStageStep();
                }
                break;
            case 3:
                runPhaseAction();
                break;
        }

        // The check on the flag stops the counter once a phase is complete, so loadStep stays
        // at maxProgress. Example for phase 0: step 9 runs, the counter goes to 10, which is
        // at least 10, so the buffers are dropped and the flag is set. Later calls then find no
        // matching step.
        if (!loadFinished && ++loadStep >= maxProgress) {
            // phase finished: drop the temporary load buffers
            segmentCollision = null;
            segmentObjects = null;
            segmentTiles = null;
            segmentSize = null;
            segmentTransforms = null;
            loadFinished = true;
        }
    }

    private static Sprite loadLayer(int dcsId, int partMask, boolean defaultPalette, boolean finishLoad)
	{
		// Creates a new sprite and activates parts without setting or enabling any of them (edit
		// mode 0).
		return loadLayerWith(null, dcsId, partMask, 0, 0, defaultPalette, finishLoad);
    }

    private static Sprite loadLayerInto(Sprite sprite, int dcsId, int partMask, boolean defaultPalette, boolean finishLoad)
    {
        return loadLayerWith(sprite, dcsId, partMask, 0, 0, defaultPalette, finishLoad);
    }

    // partMask is a bit mask: every set bit selects one part of the sprite
    private static Sprite loadLayerWith(Sprite sprite, int dcsId, int partMask, int editMode, int variant, boolean defaultPalette, boolean finishLoad)
	{
		// A null sprite is replaced by a new one, so callers may pass an empty slot.
		if (sprite == null) {
            sprite = new Sprite();
        }
        sprite.setData(Display2.readChunk(dataFile, dcsId));
        int part = 0;
        // Each set bit of partMask selects the part with that bit's number. For 3 (binary 11)
        // parts 0 and 1 are used, for 2 only part 1, and for 0 the loop does not run. The loop
        // stops once shifting leaves no bits.
        while ((partMask >> part) != 0) {
            if (((partMask >> part) & 0x01) != 0) {
                // Edit mode 1 gives each selected part the given variant and mode 2 enables it.
                // Any other mode, including the 0 used by loadLayer and loadLayerInto, does
                // neither.
                if (editMode == 1)
                {
                    sprite.setPart(part, variant);
                }
                else if (editMode == 2)
                {
                    sprite.enable(part);
                }

                if (defaultPalette) {
                    sprite.activate(part);
                }
            }
            part++;
        }
        // finish runs only when both defaultPalette and finishLoad are set, so sprites loaded with
        // finishLoad false are returned without it.
        if ((defaultPalette) && (finishLoad)) {
            sprite.finish();
        }

        return sprite;
    }

}
