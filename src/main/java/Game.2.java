/*
 * Draws the in-game HUD each frame and routes sound requests to the Body player, and loads the
 * sound data. drawHud paints the scene, then shows one of three things: a countdown overlay,
 * letterbox bars, or the HUD cells (timer, distance, stats, progress marker, objective banner,
 * gauge). It also advances the stage clock by the frame time. Sound requests go through
 * startSound into tryStartSound, which filters by index range and lets indices 0 to 8 take priority
 * over higher ones on player channel 0. loadAudio fills the resource table once and loads up to
 * thirty sounds; requestState only records a pending state.
 */
import java.io.InputStream;

/*
 * Core game class: draws the in-game HUD, plays and stops sounds and
 * loads the audio resources.
 */
public final class Game extends Display2 implements Config {
    public static int currentLevel2 = -1;
    public static int state;
    private static int nextState;
    /**
     * Set together with nextState by requestState, so a reader can tell whether nextState holds a
     * request.
     */
    private static boolean hasPendingMode;
    private static boolean dirty;
    public static int animTick;
    static int stateTimer;
    static int subState;
    static int menuCursor;
    public static int frameCount;
    public static int cameraX;
    /**
     * Box of four ints given to Entity.overlapsBox; the companion counter is shown only while the
     * companion lies inside it.
     */
    static int[] boundsFixed = new int[4];
    public static int stage = 0;
    public static Profiler currentLink = null;
    /**
     * While true, drawHud leaves stageClock unchanged.
     */
    private static boolean timerPaused = false;
    /**
     * Stamped, and comboPending set, whenever sound index 16 is dispatched.
     */
    private static long lastKeyTime;
    private static boolean comboPending;
    private static int[] soundPriorities;
    /**
     * Gates dispatch of indices 9 and up; musicOn gates indices 0 to 8.
     */
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    /**
     * Index most recently passed to the player, checked by tryStartSound to see whether that sound
     * is still running.
     */
    private static int lastSound;
    private static int[] stageProgress;
    /**
     * Accumulates Display2.frameTime: it counts up on untimed stages and down toward zero on timed
     * ones.
     */
    public static long stageClock;
    static boolean stageMenuOpen;
    static boolean closing;
    /**
     * Grows by one per frame toward barTarget while closing, and shrinks by one per frame
     * otherwise.
     */
    private static int barHeight;
    private static int barTarget;
    static boolean countdownRunning;
    /**
     * Time of the last countdown step; zero means the countdown has not started its clock yet.
     */
    private static long countdownStepTime;
    private static int countdownValue;
    public static int frameOffset;
    private static int[] checkpoints;
    private static int currentWorld;
    private static int[][] bossScripts;
    static boolean timedStage;
    static boolean hasShieldItem;
    private static short[][][] pageCells;
    public static Sprite[] sprites;
    public static boolean allyMode;
    /**
     * Negative values climb by frameTime on every HUD frame until they reach zero or above.
     */
    private static int hudDelay;
    public static int cameraMode;

    /**
     * Profiler section 5 brackets the scene paint and section 6 brackets the HUD; every return
     * path ends section 6 so the pairs stay matched.
     */
    private static void drawHud() {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        Profiler.recordStart(5);
        Body.paint(Display2.graphics, 0);
        if (Entity.player.hasState(16384)) {
            // While the player has state 16384, one ARGB fill covers the whole screen over the
            // scene.
            Game.fillArgbRect(0, 0, Display2.screenWidth, Display2.screenHeight, -1879048192);
        }
        Profiler.recordEnd(5);
        Sound.renderMaps();
        Profiler.recordStart(6);
        // Countdown in the middle of the screen, one step per second
        if (countdownRunning) {
            int centerX = Display2.screenWidth / 2;
            int centerY = Display2.screenHeight / 2;
            Sprite sprite = sprites[22];
            // The frame is countdownValue + 1, so the countdown shows frames 4, 3, 2, 1 as
            // countdownValue goes 3, 2, 1, 0.
            sprite.draw(Display2.graphics, countdownValue + 1, animTick % sprite.getFrameCount(1), centerX, centerY, 0);
            // On the first countdown frame the clock is stamped, so the first step lasts a full
            // second.
            if (countdownStepTime == 0L) {
                countdownStepTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - countdownStepTime > 1000L) {
                --countdownValue;
                countdownStepTime = System.currentTimeMillis();
            }
            // After four steps countdownValue reaches -1. The values are then reset for the next
            // countdown and countdownRunning is cleared, so this same frame falls through to the
            // normal HUD.
            if (countdownValue < 0) {
                countdownValue = 3;
                countdownStepTime = 0L;
                countdownRunning = false;
            }
            // While the countdown is still running, the method returns early, so no clock time
            // accrues and no HUD cells are drawn. The hudDelay step and the profiler end still run.
            if (countdownRunning && !closing) {
                Game.drawCell(10, 25, 0, 0);
                Profiler.recordEnd(6);
                if (hudDelay < 0) {
                    hudDelay += Display2.frameTime;
                    return;
                }
                return;
            }
        }
        // The stage clock only moves in state 10, without effect 6, unpaused, and with the player
        // outside state 16384. On a timed stage it counts down and stops once it is no longer
        // positive.
        if (state == 10 && !Entity.hasEffect(6) && !timerPaused && !Entity.player.hasState(16384)) {
            if (!timedStage) {
                stageClock += Display2.frameTime;
            } else if (stageClock > 0L && !Entity.countdownPaused) {
                stageClock -= Display2.frameTime;
            }
        }
        // Letterbox bars are drawn at top and bottom. The HUD text is skipped until the bars have
        // fully retracted to zero height.
        if (closing) {
            if (barHeight < barTarget) {
                ++barHeight;
            }
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, barHeight);
            Display2.fillRect(0, Display2.screenHeight - barHeight, Display2.screenWidth, barHeight);
            Game.drawCell(10, 25, 0, 0);
        } else if (barHeight > 0) {
            --barHeight;
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, barHeight);
            Display2.fillRect(0, Display2.screenHeight - barHeight, Display2.screenWidth, barHeight);
            Game.drawCell(10, 25, 0, 0);
        } else if (!stageMenuOpen) {
            Game.setCellText(10, 3, -82, Game.formatTime(stageClock));
            Game.setCellText(10, 22, -81, Game.formatDistance());
            Game.setCellText(10, 6, -78, new StringBuffer().append(Entity.player.stats[8]).toString());
            int n3 = Entity.player.stats[5];
            int n4 = Entity.player.stats[6];
            // scoreTransfer[1] is the amount still to move and scoreTransfer[0] the step per
            // frame. The remainder is shown added to stats[5] and taken from stats[6]. For
            // example, with step 5 and remainder 20, the next frame shows stats[5]+15 and
            // stats[6]-15.
            if (Entity.scoreTransfer[1] > 0) {
                Entity.scoreTransfer[1] -= Entity.scoreTransfer[0];
                if (Entity.scoreTransfer[1] < 0) {
                    Entity.scoreTransfer[1] = 0;
                }
                n3 += Entity.scoreTransfer[1];
                n4 -= Entity.scoreTransfer[1];
            }
            String scoreText;
            // Values above 999 are shown as they are; 7 becomes "007" and 42 becomes "042".
            if (n3 > 999) {
                scoreText = String.valueOf(n3);
            } else {
                // Pad to three digits
                int[] digits = new int[3];
                digits[0] = n3 % 10;
                digits[1] = n3 / 10 % 10;
                digits[2] = n3 / 100;
                scoreText = new StringBuffer().append(digits[2]).append(digits[1]).append(digits[0]).toString();
            }
            Game.setCellText(10, 1, -80, scoreText);
            Game.setCellText(10, 4, -79, String.valueOf(n4));
            // n5 is how far activeCounter is from counterBase. The frame shown is 9 - n5, or 19 -
            // n5 when activeCounter is one of the two long counters. The cell is hidden when
            // counterBase is zero and blinks on even ticks while blinking.
            if (Entity.companion != null && Entity.overlapsBox(Entity.companion.posX, Entity.companion.posY, boundsFixed)) {
                boolean visible;
                int n5 = Entity.activeCounter - Entity.counterBase;
                if (Entity.counterBase == 0) {
                    visible = false;
                } else {
                    visible = Entity.blinking && animTick % 2 == 0 ? false : true;
                }
                Game.setFlag(10, 23, visible);
                Game.setCell(10, 23, 6, Entity.activeCounter != Entity.firstLongCounter && Entity.activeCounter != Entity.secondLongCounter ? 9 - n5 : 19 - n5);
            } else {
                Game.setFlag(10, 23, false);
                // The progress marker is placed at percent of the width pageCells[10][22][5],
                // offset from cell 17's x. For example, 50 percent of a width of 120 gives base +
                // 60.
                if (cameraMode == 0) {
                    short barWidth = pageCells[10][22][5];
                    int percent;
                    if (Entity.player.hasState(16384)) {
                        // In state 16384 the progress is measured from checkpoints[1], against
                        // four times checkpoints[0].
                        percent = ((Entity.player.posX >> 8) - checkpoints[1]) * 100 / (checkpoints[0] << 2);
                    } else {
                        int rawPercent;
                        int listLength = Game.getSegmentListLength(PlayerEntity.difficulty);
                        // Stages without flag 80000 measure progress against the length of lists
                        // 0 to 2. With the flag and an empty current list, rawPercent is 100, which
                        // the % 100 below wraps to 0.
                        if (!Game.isTimedStage(stage)) {
                            rawPercent = (Entity.player.posX >> 8) * 100 / Game.getLengthBeforeList(3);
                        } else if (listLength == 0) {
                            rawPercent = 100;
                        } else {
                            int progressX = Entity.player.posX >> 8;
                            // Positions past the current list's length have the length of the
                            // lists before it taken off before scaling.
                            if (progressX > listLength) {
                                progressX -= Game.getLengthBeforeList(PlayerEntity.difficulty);
                            }
                            rawPercent = progressX * 100 / listLength;
                        }
                        percent = rawPercent % 100;
                    }
                    Game.setCell(10, 21, 2, percent * barWidth / 100 + pageCells[10][17][2]);
                }
            }
            // The objective banner shows while a newly met goal exists or cell 9 is flagged.
            // stageGoals[stage] holds pairs: the even slot is a type and the odd slot a value.
            // Type 24 gets an "m" suffix, so index 2 reads slots 4 and 5.
            int metGoal = Game.findMetGoal();
            if (metGoal >= 0 || pageCells[10][9][8] == 1) {
                int n12;
                if (metGoal >= 0) {
                    n12 = 9;
                    while (n12 <= 12) {
                        Game.setFlag(10, n12, true);
                        ++n12;
                    }
                    Game.setCell(10, 9, 10, 0);
                    if (pageCells[10][13][8] == 1) {
                        n12 = 13;
                        while (n12 <= 15) {
                            Game.setFlag(10, n12, false);
                            ++n12;
                        }
                    }
                    n12 = stageGoals[stage][metGoal << 1] == 24 ? 1 : 0;
                    Game.setCellText(10, 12, -76, new StringBuffer().append(stageGoals[stage][(metGoal << 1) + 1]).append(n12 != 0 ? "m" : "").toString());
                    Game.setCell(10, 11, 6, stageGoals[stage][metGoal << 1]);
                }
                if (pageCells[10][13][8] == 1) {
                    n12 = 10;
                    while (n12 <= 12) {
                        Game.setFlag(10, n12, false);
                        ++n12;
                    }
                }
                // Once field 10 of cell 9 reaches the sum of its fields 12 and 13, the banner
                // cells are hidden and that field is zeroed.
                if (Game.getCell(10, 9, 10) >= pageCells[10][9][12] + pageCells[10][9][13]) {
                    if (pageCells[10][13][8] == 1) {
                        Game.setFlag(10, 9, false);
                        n12 = 13;
                        while (n12 <= 15) {
                            Game.setFlag(10, n12, false);
                            ++n12;
                        }
                    } else {
                        n12 = 9;
                        while (n12 <= 12) {
                            Game.setFlag(10, n12, false);
                            ++n12;
                        }
                    }
                    Game.setCell(10, 9, 10, 0);
                }
            }
            // On a timed stage, cell 2 shows 70 under effect 6 and 36 otherwise. Below 10000 ms
            // on the clock, the font frame of cell 3 alternates between 6 and 0 on odd and even
            // ticks, which makes it flash.
            if (timedStage) {
                if (Entity.hasEffect(6)) {
                    Game.setCell(10, 2, 6, 70);
                    Game.setClockFrame(11);
                } else {
                    Game.setCell(10, 2, 6, 36);
                    if (stageClock < 10000L && animTick % 2 == 1) {
                        Game.setClockFrame(6);
                    } else {
                        Game.setClockFrame(0);
                    }
                }
            }
            // For flag 100000 stages, text 268 is followed by frameOffset + 1 out of 3.
            if (Game.hasFlag100000(stage)) {
                Game.setCellText(10, 8, -75, new StringBuffer().append(Display2.getText(268)).append(" ").append(frameOffset + 1).append("/3").toString());
            }
            Game.drawPage(10);
            if (Entity.isGaugeActive() && !Entity.hasEffect(10)) {
                // The gauge percent is stats[19] over stats[20]. Frame 9 is drawn whole, then
                // frame 8 is clipped to that share of its width. For example, 30 of 120 gives 25,
                // so a quarter of the width is filled.
                int gaugePercent = 100 * Entity.player.stats[19] / Entity.player.stats[20];
                short gaugeX = Game.getCell(10, 28, 2);
                short gaugeY = Game.getCell(10, 28, 3);
                int gaugeFrame = sprites[9].getFrameIndex(8, 0);
                int[] frameBox = new int[4];
                sprites[9].getBounds(frameBox, gaugeFrame, gaugeX, gaugeY);
                sprites[9].drawFrame(Display2.graphics, 9, 0, gaugeX, gaugeY, 0);
                Display2.setClip(frameBox[0], frameBox[1], gaugePercent * (frameBox[2] - frameBox[0]) / 100, frameBox[3] - frameBox[1]);
                sprites[9].drawFrame(Display2.graphics, 8, 0, gaugeX, gaugeY, 0);
                // The full-screen clip is restored so that later drawing is not cut to the gauge.
                Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            }
        }
        Profiler.recordEnd(6);
        if (hudDelay < 0) {
            hudDelay += Display2.frameTime;
        }
    }

    /**
     * Forwards straight to tryStartSound, which does all the filtering.
     */
    public static void startSound(int n) {
        Game.tryStartSound(n);
    }

    private static void tryStartSound(int n) {
        // Negative indices are dropped. Indices 9 and up need soundEffectsOn, and indices 0 to 8
        // need musicOn.
        if (n < 0 || !soundEffectsOn && n >= 9 || !musicOn && n <= 8) {
            return;
        }
        // Nothing new starts while a sound with index 8 or below is playing on channel 0.
        if (Game.isPlayingMusic()) {
            return;
        }
        if (Display2.soundOff) {
            return;
        }
        try {
            if (n == 16) {
                lastKeyTime = System.currentTimeMillis();
                comboPending = true;
            }
            // A sound from index 9 up cannot cut off the previous sound while it still plays.
            // Indices 0 to 8 stop it first.
            if (Game.isSoundPlaying(lastSound)) {
                if (n > 8) {
                    return;
                }
                Game.stopSound();
            }
            // soundPriorities[n] goes to the player with the index. Any exception from here, such
            // as an index beyond soundPriorities, drops the request silently.
            Body.playSound(n, soundPriorities[n]);
            lastSound = n;
            Body.update();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * tryStartSound applies its own range checks after this gate.
     */
    private static void startIfMusicOn(int n) {
        if (musicOn) {
            Game.tryStartSound(n);
        }
    }

    /**
     * Stops channel 0 only when the sound playing there has index 8 or below, so higher-index
     * sounds keep running.
     */
    public static void stopIfPlaying() {
        try {
            if (Game.isPlayingMusic()) {
                Body.stop(0);
                Body.update();
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Stops channel 0 unconditionally; player errors are ignored.
     */
    public static void stopSound() {
        try {
            Body.stop(0);
            Body.update();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * True only when channel 0 is playing sound n. Any player error counts as not playing.
     */
    private static boolean isSoundPlaying(int n) {
        try {
            return Body.isPlaying(0) && Body.currentSound() == n;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * True when channel 0 is playing a sound with index 8 or below, the range tryStartSound gives
     * priority to.
     */
    private static boolean isPlayingMusic() {
        try {
            if (!Body.isPlaying(0)) {
                return false;
            }
            return Body.currentSound() <= 8;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * The resource table is read once. It holds a count, then each entry as a length followed by
     * that many bytes. The previous resourceStream is restored so that a read already in progress
     * can continue.
     */
    private static void loadAudio() {
        try {
            String path = "/0";
            if (Display2.resourceTable == null) {
                InputStream previousStream = Display2.resourceStream;
                Display2.resourceStream = Display2.openStream(path);
                int count;
                Display2.resourceTable = new byte[count = Display2.readInt()][];
                for (int i = 0; i < count; i++) {
                    int length = Display2.readInt();
                    Display2.resourceTable[i] = new byte[length];
                    Display2.readBytes(Display2.resourceTable[i], length);
                }
                try {
                    Display2.resourceStream.close();
                }
                catch (Exception exception) {
                }
                Display2.resourceStream = previousStream;
            }
            Body.openPlayers();
            Body.clearSounds();
            Display2.openPack("/6");
            // Loads entries 0 to 29 from pack "/6", skipping any already loaded. An entry that
            // fails to load is skipped without stopping the others.
            for (int i = 0; i < 30; i++) {
                int index = i;
                if (i >= 0 && !Body.isLoaded(index)) {
                    try {
                        byte[] byArray = Display2.readEntry(Display2.openedPack, index);
                        // Pick the MIME type from the file's magic bytes
                        Body.loadSound(byArray, byArray[0] == 82 && byArray[1] == 73 && byArray[2] == 70 && byArray[3] == 70 ? "audio/x-wav" : (byArray[0] == 35 && byArray[1] == 33 && byArray[2] == 65 && byArray[3] == 77 && byArray[4] == 82 ? "audio/amr" : (byArray[0] == 99 && byArray[1] == 109 && byArray[2] == 105 && byArray[3] == 100 ? "audio/pmd" : (byArray[0] == 77 && byArray[1] == 84 && byArray[2] == 104 && byArray[3] == 100 ? "audio/midi" : "audio/mpeg"))), index);
                    }
                    catch (Exception exception) {}
                }
            }
            Display2.closePack();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Leaves sound 0 running if it is already playing. Otherwise it stops channel 0 and picks by
     * currentWorld: 0 gives 8, 1 gives 2, 2 gives 3 and 3 gives 5. Stages with flag 20000 always
     * get 1, and any other currentWorld leaves silence.
     */
    private static void playWorldMusic() {
        try {
            if (Game.isSoundPlaying(0)) {
                return;
            }
            Game.stopSound();
            if (!Game.hasFlag20000(stage)) {
                if (currentWorld == 0) {
                    Game.startSound(8);
                } else if (currentWorld == 1) {
                    Game.startSound(2);
                } else if (currentWorld == 2) {
                    Game.startSound(3);
                } else if (currentWorld == 3) {
                    Game.startSound(5);
                }
            } else {
                Game.startSound(1);
                return;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Only records the request; state itself is not changed here.
     */
    public static void requestState(int n) {
        nextState = n;
        hasPendingMode = true;
    }

}
