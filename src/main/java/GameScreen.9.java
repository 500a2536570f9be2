import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;

public final class GameScreen extends BaseCanvas implements Constants {

    public static int bonusCount;
    public static int gameState;
    private static int pendingState;
    private static boolean soundOn;
    private static boolean needsReset;
    public static int blinkTick;
    private static int bonusTimer;
    static int timer;
    static int blockHeight;
    static int pieceX;
    static int pieceY;
    public static int pieceRotation;
    public static int lockDelay;
    static Game currentLayer;
    static int[] bounds = new int[4];
    static int[] channelPans = new int[4];
    static int activeChannel;
    public static int currentLevel2 = 0;
    public static boolean paused2 = false;
    public static int focus = 0;
    private static int lastScrollStep = 0;
    private static int energy;
    public static Level[] layers;
    public static String deviceModel = "";
    private static MenuController inputHandler;
    public static boolean dialogOpen = false;
    private static boolean animating2 = false;
    private static int animStep;
    private static int animDir;
    private static int eventCode;
    private static int activeLayer = 5;
    public static int offsetX;
    public static int offsetY;
    public static int[][] gridData;
    private static int[][] levelData;
    private static int[] columnOffsets;
    public static boolean[][] visited;
    public static int[][] tileData;
    private static int pendingTarget;
    private static int inputState;
    private static int lightInterval;
    private static int collectedCount;
    public static boolean firstToggle;
    public static boolean secondToggle;
    private static int levelIndex;
    static boolean levelLoaded;
    public static long elapsedTime;
    static boolean worldActive;
    static boolean animating;
    static int stageStep;
    static boolean stageFlag;
    public static int stageValue;
    public static int activeGroup;
    public static int stageCounter;
    static boolean extraFlag;
    public static boolean optionFlag;
    public static boolean eventFlag;
    public static boolean bonusFlag;
    static boolean timedLevel;
    static boolean cameraLocked;
    private static short[][][] animFrames;
    public static int collectibleCount;
    public static GameSprite[] sprites;
    public static GameSprite[] particles;
    private static GameSprite activeFont;
    public static boolean active;
    private static byte[] levelBytes;
    private static int[] cellFlags;
    private static byte[] headerData;
    private static byte[] footerData;
    public static boolean camLocked;
    public static boolean alive;
    public static boolean blink;
    public static boolean airborne;
    public static boolean cameraSnap;
    public static boolean verticalFollow;
    public static boolean cameraReady;
    private static int cameraLag;
    public static int idleCounter;
    public static int cameraOffsetY;
    public static int bonus;
    private static int lastTargetY;
    private static int prevKeys;
    private static int frameSkip;
    private static int heldKeys;
    private static int lastInput;
    public static int[] shuffleOrder;
    public static int cameraMode;
    public static int cameraState;
    public static int clearProgress;
    public static boolean showGrid;
    public static boolean retryPending;
    private static int showTick;

    private static int[][] buildSpawnTable(int layer) {
        int collectibleSlots = 0;
        for (int j = 0; j < animFrames[layer].length; j++)
            if (animFrames[layer][j][0] == 103) {
                int filter = (animFrames[layer][j][6] == 5 || animFrames[layer][j][6] == 6) ? 1 : 0;
                int exclude = (layer == 0 && filter != 0) ? 1 : 0;
                if (animFrames[layer][j][13] != 0 && exclude == 0) collectibleSlots++;
            }
        collectibleCount = collectibleSlots;
        int[][] spawns = new int[collectibleSlots][5];
        int k = 0;
        for (int j = 0; j < animFrames[layer].length; j++)
            if (animFrames[layer][j][0] == 103) {
                int filter = (animFrames[layer][j][6] == 5 || animFrames[layer][j][6] == 6) ? 1 : 0;
                int exclude = (layer == 0 && filter != 0) ? 1 : 0;
                if (animFrames[layer][j][13] != 0 && exclude == 0) {
                    int[] bounds = getBounds(layer, j);
                    spawns[k][0] = bounds[0];
                    spawns[k][1] = bounds[1];
                    spawns[k][2] = bounds[2];
                    spawns[k][3] = bounds[3];
                    spawns[k][4] = animFrames[layer][j][12];
                    k++;
                }
            }
        return spawns;
    }

    private static boolean isKeyHeld(int keyFlag) {
        if (inputHandler.isButtonActive(keyFlag)
                && (inputHandler.inputMode == 2 || inputHandler.inputMode == 0))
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

    GameScreen(Object key, Object canvas) {
        super(key, canvas);
        inputHandler = MenuController.getInstance(this);
        BaseCanvas.bindKey(false, 50, 8);
        BaseCanvas.bindKey(false, 52, 10);
        BaseCanvas.bindKey(false, 54, 12);
        BaseCanvas.bindKey(false, 56, 14);
        BaseCanvas.bindKey(false, 53, 11);
        Display.getDisplay(GloftSONJ.instance);
        bonusCount = -1;
        pendingState = -1;
        soundOn = false;
        needsReset = true;
        blinkTick = 0;
        bonusTimer = 0;
        gameState = 1;
        BaseCanvas.setup();
        deviceModel = System.getProperty("microedition.platform");
    }

    final void update() {
        if (inputHandler != null) inputHandler.update();

        // keys that went down since the previous frame
        frameSkip = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        if (gameState == 10 && PlayerState.cooldown > 0) PlayerState.cooldown--;

        if (pendingTarget != -1 && blinkTick - showTick == 10) {
            if (gameState != 9 && gameState != 10)
                try {
                    if (pendingTarget >= 0) {
                        playTrack(pendingTarget);
                        pendingTarget = -1;
                    }
                } catch (Exception e) {
                }
            showTick = 0;
        }

        // apply a requested state change
        if (soundOn) {
            runState(3);
            soundOn = false;
            needsReset = true;
            bonusCount = gameState;
            gameState = pendingState;
            pendingState = -1;
        }
        if (needsReset) {
            needsReset = false;
            blinkTick = 0;
            bonusTimer = 0;
            pendingTarget = -1;
            runState(0);
        }

        if (dialogOpen) {
            if (animDir == 1) {
                if (isKeyState(49184, false)) {
                    playSound(29);
                    animStep = 1;
                    dialogOpen = false;
                    animating2 = true;
                } else if (isKeyState(65536, false)) {
                    playSound(28);
                    animStep = 0;
                    dialogOpen = false;
                    animating2 = true;
                }
            } else if (isKeyState(49184, false)) {
                dialogOpen = false;
                animating2 = true;
            }
            handleInput(5);

            int no = 10;
            if (eventCode == 21) no = 122;
            int ok = 9;
            if (isKeyHeld(12)) {
                if (eventCode == 21) no = 123;
                else no = 106;
            }
            if (isKeyHeld(13)) ok = 108;
            setCell(5, 4, 6, no);
            setCell(5, 5, 6, ok);

            runState(2);
            if (dialogOpen)
                drawAnimFrames(activeLayer);
            else {
                prevKeys = 0;
                frameSkip = 0;
                heldKeys = 0;
                runState(1);
            }
        } else {
            runState(1);
            runState(2);
        }

        blinkTick++;
        bonusTimer += BaseCanvas.frameDelta;
        if (lastInput != 0) heldKeys = 0;
        lastInput = 0;
        // keep the backlight on for Nokia devices
        if (gameState == 10 && deviceModel.toUpperCase().indexOf("NOKIA") > -1) {
            if (BaseCanvas.hasInput()) inputState = BaseCanvas.currentTime;
            if (BaseCanvas.currentTime - inputState > lightInterval) {
                DeviceControl.setLights(0, 100);
                inputState = 0;
            }
        }
    }

    private static void clearWorld() {
        Game.clearAll();
        PlayerState.clearAll();
        releaseMenu();
        offsetX = 0;
        offsetY = 0;
        worldActive = false;
    }

    private static void loadBonusSprite() {
        if (activeFont == null) activeFont = loadSprite(36, 1, true, true);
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

        if (!hasFlagA(currentLevel2)) {
            if (sprites[10] != null) sprites[10].free();
            sprites[10] = null;
        }
        if (!hasFlagB(currentLevel2)) {
            if (sprites[42] != null) sprites[42].free();
            sprites[42] = null;
        }
        if (hasFlagB(currentLevel2) || hasFlagA(currentLevel2)) {
            if (sprites[0] != null) sprites[0].free();
            sprites[0] = null;
        }
    }

    private static void processLoadStage() {
        switch (collectedCount) {
            case 0:
                BaseCanvas.loadPack("/1");
                loadBonusSprite();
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
                levelIndex = 0;
                Level.unloadAll();
                Level[] layerList = layers;
                for (int slot = 0; slot < layerList.length; slot++)
                    layerList[slot] = null;
                headerData = null;
                footerData = null;
                SoundManager.release(0);
                SoundManager.release(1);
                SoundManager.release(2);
                particles = null;
                break;
            }

            case 4:
                levelBytes = null;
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
                ensureBaseSprites();
                if (collectedCount == 11) BaseCanvas.finishLoading();
                break;
            }
        }
    }

    static boolean hasType2(int index) {
        if ((cellFlags[index] & 255) == 2) return true;
        return false;
    }

    static boolean hasType1(int index) {
        if ((cellFlags[index] & 255) == 1) return true;
        return false;
    }

    static boolean hasType0(int index) {
        if ((cellFlags[index] & 255) == 0) return true;
        return false;
    }

    static boolean hasType3(int index) {
        if ((cellFlags[index] & 255) == 3) return true;
        return false;
    }

    static boolean hasFlagA(int index) {
        if ((cellFlags[index] & 262144) != 0) return true;
        return false;
    }

    static boolean hasFlagB(int index) {
        if ((cellFlags[index] & 2097152) != 0) return true;
        return false;
    }

    static boolean hasFlagC(int index) {
        if ((cellFlags[index] & 524288) != 0) return true;
        return false;
    }

    static boolean hasFlagD(int index) {
        if ((cellFlags[index] & 1048576) != 0) return true;
        return false;
    }

    static boolean hasFlagE(int index) {
        if ((cellFlags[index] & 131072) != 0) return true;
        return false;
    }

    static int getLayerValue(int layer, int index) {
        return Level.getValue(layer, index);
    }

    private static int clamp(int value, int low, int high) {
        return Math.min(Math.max(value, low), high);
    }

    // Follows the player horizontally and, when enabled, vertically.
    private static void updateCamera() {
        if (cameraState == 0 && cameraMode == 1
                && (pieceX += (Game.player.speedX >> 8) + 5) < (Game.player.posX >> 8) - (timer >> 1) + 90)
            return;
        int targetX = (Game.player.posX >> 8) - (timer >> 1);
        int targetY = (Game.player.posY >> 8) - (blockHeight >> 1);
        if (Game.player.hasFlag(32768)) {
            pieceX = targetX + 90;
            pieceY = targetY - 37;
            return;
        }
        if (Game.player.action > 31 && !PlayerState.fastMode) PlayerState.fastRequested = true;

        if ((Game.player.stateFlags & 256) == 0 && !camLocked)
            targetY -= 75;
        else
            targetY -= 37;
        int baseY = targetY + cameraOffsetY;

        if (airborne && idleCounter == 2 && !cameraSnap) cameraSnap = true;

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

        int clampedX = clamp(targetX - bonus, lockDelay, pieceRotation);
        int smoothStep = 0;

        if (verticalFollow) {
            int smoothPct = 100;
            if (isViewInside(0))
                smoothPct = 30;
            else if (isViewInside(1) && !isViewInside(0))
                smoothPct = 50;
            else if (isViewInside(2) && !isViewInside(1) && !isViewInside(0)) smoothPct = 70;
            if ((PlayerState.jumping == true || PlayerState.falling == true) && !camLocked) {
                smoothStep = (baseY - lastTargetY) * smoothPct / 100;
                pieceY += smoothStep;
            } else {
                smoothStep = (baseY - pieceY) * smoothPct / 100;
                pieceY += smoothStep;
            }
            lastTargetY = baseY;
        }

        if (cameraSnap) {
            lastScrollStep = smoothStep;
            focus -= (clampedX - pieceX) << 8;
            int currentboundsX = energy << 12;
            if (focus <= -currentboundsX) focus = focus % currentboundsX;
            pieceX = clampedX;
            idleCounter = 0;
        } else {
            idleCounter++;
            pieceX += 6;
        }

        int dist;
        if ((dist = clampedX - pieceX) > 0 && !cameraSnap) cameraLag = dist;
        if (cameraLag < 0) cameraLag = 0;
    }

    private static boolean isViewInside(int level) {
        int x1 = bounds[0];
        int y1 = bounds[1];
        int x2 = bounds[2];
        int y2 = bounds[3];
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
        int camX = Game.player.posX;
        int camY = Game.player.posY;
        if (Game.inRange(camX, x1, x2) && Game.inRange(camY, y1, y2))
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
        if ((prevKeys & flag) != 0)
            heldKeys &= ~flag;
        else
            lastInput |= flag;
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

                case 35:
                    return 524288;

                case 42:
                    return 262144;

                case 48:
                    return 1;

                case 49:
                    return 2;

                case 50:
                    return 4;

                case 51:
                    return 8;

                case 52:
                    return 16;

                case 53:
                    return 32;

                case 54:
                    return 64;

                case 55:
                    return 128;

                case 56:
                    return 256;

                case 57:
                    return 512;

                default:
                    break;
            }
        }
        return 0;
    }

    public static boolean isKeyState(int mask, boolean previous) {
        if (previous) {
            if ((mask & prevKeys) != 0)
                return true;
            else
                return false;
        } else {
            if ((mask & frameSkip) != 0)
                return true;
            else
                return false;
        }
    }

    private static void resetInputState() {
        prevKeys = 0;
        frameSkip = 0;
        heldKeys = 0;
    }

    public static void resetKeys() {
        resetInputState();
    }

    private static void resetTimer() {
        Game.clockStarted = false;
        if (!timedLevel)
            elapsedTime = 0L;
        else
            elapsedTime = levelData[currentLevel2][0];
    }

    static void releaseMenu() {
        if (currentLayer != null) {
            currentLayer.state = 0;
            currentLayer.destroy();
            currentLayer = null;
        }
    }

    private static void resetLevel() {
        if (hasFlagD(currentLevel2))
            for (int j = 0; j < visited.length; j++) {
                if (visited[j] != null) visited[j] = null;
            }
        Game.resetObjects();
        resetAnimState();
        activeGroup = 0;
        columnOffsets = null;
        activeChannel = 0;
        clearProgress = 0;
        resetTimer();
        activeChannel = 0;
        PlayerState.phase = 0;
        Game.stats[1] = 0;
        PlayerState.stunned = false;
        cameraLocked = false;
        Game.progress = 0;
        Game.lives = Game.startLives;
        clearWorld();
        Level.reset();
        releaseMenu();
        Level.restart();
        PlayerState.reset();
        updateCamera();
        focus = 0;
        stopChannel(0);
        clearSlots();
        Game.levelDone = false;
        animating = false;
        paused2 = false;
        Game.exitReached = false;
        cameraReady = true;
        stageStep = 0;
        cameraSnap = true;
        cameraLag = 0;
        idleCounter = 0;
        Game.player.resetMotion();
        PlayerState.locked = false;
        Game.player.clearFlag(32768);
        PlayerState.hitCount = 0;
    }

    static void updateStage() {
        Game.player.resetMotion();
        cameraState = -1;

        if (Game.player.state != 20 && Game.player.counters[22] >= 3) {
            Game.player.counters[22] = 0;
            showGrid = true;
            shuffleOrder = new int[4];
            // draw three distinct values from 1 to 8
            int i = 1;
            while (i < 4) {
                boolean unique = true;
                shuffleOrder[i] = Math.abs(BaseCanvas.random.nextInt()) % 8 + 1;
                for (int j = 1; j < i; j++) {
                    if (shuffleOrder[i] != shuffleOrder[j]) continue;
                    unique = false;
                    break;
                }
                if (unique) i++;
            }
            cameraState = 0;
            if (hasFlagC(currentLevel2))
                cameraMode = 2;
            else
                cameraMode = 1;
            PlayerState.phase = 2;
            Game.player.effects.clear();
            if (hasFlagC(currentLevel2) && (Game.player.state == 16 || Game.player.isOnGround())) {
                Game.player.setAction(56, 14);
                retryPending = false;
            } else {
                Game.player.setAction(0, 14);
            }
            return;
        }

        if (timedLevel && !hasFlagE(currentLevel2)) {
            if (Game.player.state == 16 && activeChannel != -1 && !Game.player.hasFlag(32768)) return;
            activeChannel = -1;
            if ((Game.player.posX >> 8) - pieceX < BaseCanvas.screenWidth / 2 && !Game.player.hasFlag(16384)
             && !Game.player.hasFlag(32768)) return;

            if (Game.player.hasFlag(65536)) Game.player.clearFlag(65536);
            cameraLocked = true;
            Game.player.setAction(118, 128);
            Game.player.setVelocity(5875);

            if ((Game.player.action != 118 || !Game.player.isActionDone()) && !Game.player.hasFlag(16384)
             && Game.player.state != 16 && !Game.player.hasFlag(32768)) return;

            stopChannel(0);
            queueSound(15);
            activeChannel = 0;
        } else {
            if (currentLevel2 == 27) {
                activeChannel = -1;
                if ((Game.player.posX >> 8) - pieceX < BaseCanvas.screenWidth / 3) return;
                if (Game.player.hasFlag(65536)) Game.player.clearFlag(65536);
                Game.player.setAction(118, 128);
                Game.player.setVelocity(5875);
                if (Game.player.action != 118 || !Game.player.isActionDone()) return;
            }
            stopChannel(0);
            queueSound(15);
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
            pendingTarget = -1;
        }
        stopChannel(0);
        if (gameState == 10 && !dialogOpen) queueSound(9);
        BaseCanvas.onHide();
    }

    public final void showNotify() {
        if (gameState == 16) Hud.setPaused(false);
        if (inputHandler != null) {
            inputHandler.reset();
            inputHandler.resetCommands();
            inputHandler.clearButtons();
            MenuController.flush();
            inputHandler.resetButtons();
            inputHandler.requestRedraw();
            BaseCanvas.refresh();
        }
        ((BaseCanvas) this).resumeCanvas();
        showTick = blinkTick;
        animStep = 0;
        active = true;
        resetInputState();
    }

    public static void setViewLimit(int limit) {
        pieceRotation = limit;
    }
}
