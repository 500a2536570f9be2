public final class GameScreen extends GameCanvas implements Constants {

    private static final short MAX_FRESNEL_SPRITES = 18;
    private static final byte MUSIC_BUFFER_SIZE = 100;

    public static int nextLevel;
    static int timer;
    static int blockHeight;
    static int[] primaryValues = new int[4];
    static int[] secondaryValues = new int[4];
    static int pendingValue;
    public static int currentLevel2 = 0;
    public static boolean enabledFlag = false;
    public static boolean activeFlag = false;
    private static int energy;
    public static Level[] layers;
    private static int[][] levelTable;
    private static int[] defaultStage;
    static final int[][] fixedLayout;
    public static int[][] primaryTable;
    public static int[][] secondaryTable;
    public static int[][] tertiaryTable;
    public static int[][] auxiliaryTable;
    private static int[][] levelData;
    public static boolean[][] visited;
    private static boolean bossActive;
    private static boolean musicOn;
    private static int phase;
    private static int collectedCount;
    private static int maxProgress;
    public static boolean loadingStarted;
    public static boolean finished;
    private static boolean checkFlag;
    private static int currentCode;
    private static int levelIndex;
    private byte[] extraData = null;
    static boolean optionFlag;
    private static int[] levelSolved;
    private static int[] flagsTable;
    public static long elapsedTime;
    static boolean boardReady;
    public static int selectedIndex;
    public static int[] historyScores;
    private static int[] bonusBounds;
    public static final int[] layoutRows;
    public static int stepCount;
    static boolean useStoredTime;
    private static short[][][] animFrames;
    private static short[][][] animSource;
    static int[] animFrameIndex;
    static int[] animScroll;
    public static Sprite[] sprites;
    public static Sprite[] particles;
    private static Sprite[] bgSprites;
    private static Sprite logoSprite;
    private static Sprite overlaySprite;
    private static byte[] levelBytes;
    public static long lastTime;
    private static int dispatchSlot;
    private static int buildNumber;
    private static int[] cellFlags;
    private static byte[] headerData;
    private static byte[] bodyData;
    private static byte[] footerData;
    private byte[] auxData;
    public static Level currentLevel;

    private void runLoadStep() {
            if (phase == 0) {
                switch (collectedCount) {
                    case 0:
                        loadScript("/1");
                        sprites[41] = loadSprite(41, 0x01, true, true);
                        break;
                    case 1:
                        loadBonusSprite();
                        break;
                    case 2:
                        overlaySprite = loadSprite(34, 0x01, true, true);
                        finishLoad();
                        break;
                    case 3:
                        try {
                            loadLevelAt("/8", 0);
                        } catch (Exception ex) {
                        }
                        loadScript("/9");
                        break;
                    case 4:
                        loadScript("/9");
                        break;
                    case 5:
                        bgSprites[0] = loadSprite(0, 0x03, true, false);
                        bgSprites[1] = loadSprite(1, 0x01, true, false);
                        break;
                    case 6:
                        short[] ssData = (short[]) GameCanvas.readShorts(2);
                        bgSprites[0].setMapping(ssData);
                        bgSprites[1].setMapping(ssData);
                        break;
                    case 7:
                        finishLoad();

                        break;
                    case 8:
                        animFrames = new short[MAX_FRESNEL_SPRITES][][];
                        animSource = new short[MAX_FRESNEL_SPRITES][][];
                        animFrameIndex = new int[MAX_FRESNEL_SPRITES];
                        animScroll = new int[MAX_FRESNEL_SPRITES];

                        for (int slot = 0; slot < MAX_FRESNEL_SPRITES; slot++) {
                            animFrames[slot] = null;
                            animSource[slot] = null;
                        }

                                    loadScript("/7");
                                    for (int slot = 0; slot < MAX_FRESNEL_SPRITES; slot++) {

                                            if (animFrames[slot] != null) {
                                                resetAnimation(slot);
                                            } else {
                                                byte[] data = readResource(slot);

                                                // first pass: count the entries, each an 8-byte header plus a type-dependent body
                                                int frameTotal = 0;
                                                for (int scan = 0; scan < data.length; frameTotal++) {
                                                    int animCount = GameCanvas.readByte(data, scan) & 0xff;
                                                    scan += 8;

                                                    switch (animCount) {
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
                                                animSource[slot] = new short[frameTotal][];
                                                animFrames[slot] = new short[frameTotal][];
                                                for (int f = 0; f < frameTotal; f++) {

                                                    int animCount = GameCanvas.readByte(data, pos) & 0xff;
                                                    int frameExtraCount = 1 + 4;

                                                    frameExtraCount += frameDataSize(animCount);
                                                    animSource[slot][f] = new short[frameExtraCount];

                                                    switch (animCount) {

                                                        case 100:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][9] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][10] = 
                                                                    (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            break;
                                                        case 101:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][9] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][10] = (short) (GameCanvas.readByte(data, pos) & 0xff);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][13] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][14] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 102:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][6] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                        case 103:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][6] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][9] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][10] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][13] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][14] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][15] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][16] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][17] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][18] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            break;
                                                        case 104:
                                                            pos = readFrameHeader(data, pos, animSource[slot][f]);
                                                            animSource[slot][f][5] =
                                                                    (short) GameCanvas.readShort(data, pos);
                                                            pos += 2;
                                                            animSource[slot][f][6] = (short) (GameCanvas.readShort(data, pos));
                                                            pos += 2;
                                                            animSource[slot][f][7] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][8] =
                                                                    (short) ((GameCanvas.readByte(data, pos)));
                                                            pos++;
                                                            animSource[slot][f][9] =
                                                                    (short) ((GameCanvas.readShort(data, pos)));
                                                            pos += 2;
                                                            animSource[slot][f][10] =
                                                                    (short) ((GameCanvas.readShort(data, pos)));
                                                            pos += 2;
                                                            animSource[slot][f][11] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][12] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            animSource[slot][f][13] = (short) GameCanvas.readByte(data, pos);
                                                            pos++;
                                                            break;
                                                    }

                                                }
                                                resetAnimation(slot);
                                            }
                                        }

                                finishLoad();
                                break;
                    case 9:
                        try {
                            loadFile("/0");
                            SoundManager.reserveChannels(30);
                            SoundManager.setVolume(100);
                            loadScript("/6");
                            for (int slot = 0; slot < 30; slot++) {
                                if (slot > -1 && !SoundManager.isLoaded(slot)) {
                                    
                                    byte[] data = readResource(slot);
                                    try {
                                        SoundManager.loadSound(data, 
                                                readMimeType(data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' ? "audio/x-wav" : (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R' ? data[6] == 'W' && data[7] == 'B' ? "audio/awb" : "audio/amr" : (data[0] == 'c' && data[1] == 'm' && data[2] == 'i' && data[3] == 'd' ? "audio/pmd" : (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/mpeg"))), true), slot);
                                    } catch (Exception e) {
                                    }
                                    
                                }
                            }
                            finishLoad();
                        } catch (Exception e) {
                        }
                        break;
                }
            } else if (phase == 1) {
                switch (collectedCount) {
                    case 0:
                        loadScript("/1");
                        if (sprites == null) {
                            sprites = new Sprite[43];
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i] = new Sprite();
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
                        ensureBaseSprites();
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
            } else if (phase == 2){
                freeSprites();
                if (levelIndex < fixedLayout[currentLevel2].length) {
                    currentCode = fixedLayout[currentLevel2][levelIndex];
                }
                if (collectedCount == 13 && currentLevel == null) {
                    collectedCount = 6;
                    currentCode = 47;
                    levelIndex++;
                }
                if (collectedCount == 1) {
                    if (hasFlagD(currentLevel2)) {
                        visited = new boolean[116][];
                    }
                    lastTime = 1091567620L;
                    saveSettings();
                }
                if (collectedCount == 2) {
                    particles = new Sprite[2];
                    particles[0] = new Sprite();
                    particles[1] = new Sprite();
                } else if (collectedCount == 3) {
                    int levelNo = currentLevel2;
                    int stage = cellFlags[levelNo] & 0xff;
                    loadScript("/" + (Constants.resourceBase + stage));
                } else if (collectedCount == 4) {
                    particles[0] = loadSprite(0, 0x01, true, true);
                    energy = particles[0].getFrameCount(0);
                } else if (collectedCount == 5) {
                    particles[1] = loadSprite(1, 0x01, true, true);
                } else if (collectedCount == 6) {
                    finishLoad();
                    timer = screenWidth;
                    blockHeight = screenHeight;
                    if (levelIndex == 0) {
                        SoundManager.setBounds(timer, blockHeight);
                    }
                } else if (collectedCount == 7) {
                    loadScript("/" + (buildNumber + currentCode));
                    Game.frameCounter = 0;
                } else if (collectedCount == 8) {
                    headerData = GameCanvas.readResource(0);
                    bodyData = GameCanvas.readResource(1);
                    footerData = GameCanvas.readResource(2);
                } else if (collectedCount == 9) {
                    auxData = GameCanvas.readResource(3);
                } else if (collectedCount == 10) {
                    levelBytes = GameCanvas.readResource(4);
                } else if (collectedCount == 11) {
                    extraData = GameCanvas.readResource(5);
                } else if (collectedCount == 12) {
                    finishLoad();
                    if (currentCode == 47) {
                        currentLevel = new Level(bodyData, footerData, headerData, auxData, levelBytes, extraData, 0);
                        currentLevel.levelId = 47;
                        bonusBounds[0] = GameCanvas.readShort(headerData, 0) * 20;
                    } else {
                        layers[levelIndex] = new Level(bodyData, footerData, headerData, auxData, levelBytes, extraData, levelIndex);
                        historyScores[levelIndex] = GameCanvas.readShort(headerData, 0) * 20;
                        if (levelIndex == fixedLayout[currentLevel2].length || fixedLayout[currentLevel2][levelIndex] == 69) {
                            // scan the entries for type 102 with 3 at index 7 and take its time from index 2
                            int pos = 0;
                            short[] entry;
                            do {
                                if (pos >= levelBytes.length) {
                                    break;
                                }
                                entry = new short[levelBytes[pos++] & 0xff];
                                for (int k = 0; k < entry.length; k++) {
                                    entry[k] = (short) ((levelBytes[pos] & 0xff) | ((levelBytes[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (entry[0] == 102) {
                                    if (entry[7] == 3) {
                                        historyScores[levelIndex] = entry[2] + 20;
                                    }
                                }
                            } while (entry[0] != 102 || entry[7] != 3);
                        }
                        if (levelIndex < fixedLayout[currentLevel2].length - 1) {
                            collectedCount = 6;
                            checkFlag = true;
                            levelIndex++;
                        }
                    }
                    extraData = null;
                } else if (collectedCount == 13) {
                    if (checkFlag) {
                        checkFlag = false;
                    }
                    loadScript("/1");
                    dispatchSlot = 0;
                } else if (collectedCount >= 20 && collectedCount < 84) {
                    if (dispatchSlot <= 31) {
                        new StringBuffer().append("_spr_loadingID = ").append(dispatchSlot).toString();
                        if (dispatchSlot == 1 || dispatchSlot == 8) {
                            if (hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = null;
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 14 && currentLevel2 == sumRowSizes(layoutRows.length) - 1) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                        } else if (dispatchSlot == 9) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                        } else if (dispatchSlot == 7) {
                            if (hasFlagA(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x0A, true, true);
                            } else if (hasFlagB(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x0C, true, true);
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x09, true, true);
                            }
                        } else if (dispatchSlot == 18) {
                            sprites[dispatchSlot] = loadSpriteWithFlags(sprites[dispatchSlot], dispatchSlot, 1, 1, 117, true, true);
                        } else if (dispatchSlot == 28 || dispatchSlot == 20 || dispatchSlot == 23 || dispatchSlot == 24
                                || dispatchSlot == 25 || dispatchSlot == 27 || dispatchSlot == 30 || dispatchSlot == 18
                                || dispatchSlot == 17) {
                            sprites[dispatchSlot] = null;
                        } else if (dispatchSlot == 11) {
                            if (!isVariant0(currentLevel2) && !hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 4 || dispatchSlot == 31) {
                            if (!hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 5 || dispatchSlot == 16 || dispatchSlot == 19 || dispatchSlot == 15) {
                            if (isVariant0(currentLevel2) && dispatchSlot == 5) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (isVariant2(currentLevel2) && dispatchSlot == 16) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (isVariant3(currentLevel2) && dispatchSlot == 19) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else if (isVariant1(currentLevel2) && dispatchSlot == 15) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                            } else {
                                sprites[dispatchSlot] = null;
                            }
                        } else if (dispatchSlot == 12) {
                            if (hasFlagE(currentLevel2)) {
                                sprites[dispatchSlot] = null;
                            } else if (isVariant0(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                                sprites[dispatchSlot].setPalette(0);
                            } else if (isVariant2(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x04, false, false);
                                sprites[dispatchSlot].setPalette(2);
                            } else if (isVariant3(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x08, false, false);
                                sprites[dispatchSlot].setPalette(3);
                            } else if (isVariant1(currentLevel2)) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x02, false, false);
                                sprites[dispatchSlot].setPalette(1);
                            }
                        } else if (dispatchSlot == 6) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, true, true);
                        } else if (dispatchSlot == 0) {
                            if (hasFlagA(currentLevel2) || hasFlagB(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else if (sprites[dispatchSlot] == null) {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 10) {
                            if (!hasFlagA(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot == 42) {
                            if (!hasFlagB(currentLevel2)) {
                                if (sprites[dispatchSlot] != null) {
                                    sprites[dispatchSlot].free();
                                    sprites[dispatchSlot] = null;
                                }
                            } else {
                                sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                            }
                        } else if (dispatchSlot != 29 || hasFlagE(currentLevel2)) {
                            sprites[dispatchSlot] = reloadSprite(sprites[dispatchSlot], dispatchSlot, 0x01, false, false);
                        }
                    }
                    dispatchSlot++;
                } else if (collectedCount == 84) {
                    finishLoad();
                } else if (collectedCount == 85) {
                    Level.reset();
                    updateCamera();
                    boardReady = false;
                } else if (collectedCount == 86) {
                    if (!useStoredTime) {
                        elapsedTime = 0;
                    } else {
                        elapsedTime = levelData[currentLevel2][0];
                    }
                    Player.init();
                }
            } else if (phase == 3) {
                processLoadStage();
            }
        
        if (!finished && ++collectedCount >= maxProgress) {
                auxData = null;
                levelBytes = null;
                bodyData = null;
                headerData = null;
                footerData = null;
            finished = true;
        }
    }

    private static Sprite loadSprite(int index, int flags, boolean fill, boolean load) {
        return loadSpriteWithFlags((Sprite) null, index, flags, 0, 0, fill, load);
    }

    private static Sprite reloadSprite(Sprite sprite, int index, int flags, boolean fill, boolean load) {
        return loadSpriteWithFlags(sprite, index, flags, 0, 0, fill, load);
    }

    private static Sprite loadSpriteWithFlags(Sprite sprite, int index, int flags, int mode, int value, boolean fill, boolean load) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        sprite.load(GameCanvas.readResource(index), 0);
        if (currentPath == "/1") {
            int[] defaults = defaultStage;
            for (int i = 0; i < levelTable.length; i++) {
                if (levelTable[i][0] == index) {
                    defaults = levelTable[i];
                    break;
                }
            }
            int[] stage = defaults;
            if (defaults[0] != 43) {
                fill = (stage[1] & 8) != 0;
                load = (stage[2] & 0x10) != 0;
                flags = stage[3];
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
                if (fill) {
                    sprite.buildPalette(bit, 0, -1, -1);
                }
            }
        }

        if (fill && load) {
            sprite.cacheImages();
        }
        return sprite;
    }

    private static boolean ensureBaseSprites() {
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

    private static void saveSettings() {
        byte[] data = new byte[MUSIC_BUFFER_SIZE];
        data[0] = (byte) (musicOn ? 1 : 0);
        data[1] = (byte) (bossActive ? 1 : 0);
        data[32] = (byte) (optionFlag ? 1 : 0);
        for (int i = 0; i < flagsTable.length; i++) {
            data[i + 33] = (byte) flagsTable[i];
        }
        for (int i = 0; i < levelSolved.length; i++) {
            data[i + 2] = (byte) levelSolved[i];
        }
        try {
            GameCanvas.saveBytes("sonic", data);
        } catch (Exception ex) {
        }
    }

    private static int getLevelTime(int levelNo) {
        int[] indices = Level.getIndices(levelNo);
        if (indices.length == 1 && indices[0] == -1) {
            return 0;
        } else {
            int time = 0;
            for (int i = 0; i < indices.length; i++) {
                time += historyScores[indices[i]];
            }
            return time;
        }
    }

    private static int saveSettings(int levelNo) {
        int time = 0;
        for (int i = 0; i < levelNo; i++) {
            time += getLevelTime(i);
        }
        return time;
    }

    private static String formatTime(long millis) {
        long hours = (millis / 1000) / 3600;
        long minutes = (millis / 1000) / 60;
        long seconds = (millis / 1000) - (minutes * 60);
        String mins = minutes < 10 ? ("0" + minutes) : ("" + minutes);
        String secs = seconds < 10 ? ("0" + seconds) : ("" + seconds);
        return hours == 0 ? (mins + ":" + secs) : (hours + ":" + mins + ":" + secs);
    }

    public static int getScaledScore() {
        return ((Game.stats.values[21] >> 8) * 92) / 2000;
    }

    private static String getScoreText() {
        int score = Game.stats.values[21] >> 8;
        return new StringBuffer().append(score * 92 / 2000).append(GameCanvas.getString(272)).toString();
    }
}
