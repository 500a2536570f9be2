final class Player2 extends Sprite {

    static int stateTimer = 0;

    private static int spinCount = 0;

    static boolean phaseOne = false;

    static boolean phaseTwo = false;

    static boolean phaseThree = false;

    static boolean phaseFour = false;

    static boolean phaseFive = false;

    static boolean phaseSix = false;

    private static int jumpOffset = 0;

    static int slideDistance = 0;

    private int maxSpeed;

    private static int stateFlags;

    static int lastGrabTile = -1;

    static int frameCounter;

    private Sprite attachedSprite;

    static int cooldown;

    static int powerLevel = 0;

    static boolean isCharging = false;

    static boolean pendingLand = false;

    private static boolean skidding = false;

    static boolean sliding = false;

    public static boolean canBoost = false;

    private static int lastX2 = 0;

    private static int stuckFrames = 0;

    private boolean touchingCeiling = false;

    static boolean hasSavedOffset = false;

    private static boolean warnedHigh = false;

    private static boolean warnedEdge = false;

    private static boolean warnedBrake = false;

    static int savedOffset = 0;

    private static boolean updateTileCollision() {
        if ((stateFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final void overlapsPlayer() {
        if (attachedSprite == null) {
            attachedSprite = new Sprite(map, 33, 22, posX >> 8, posY >> 8, null);
            attachedSprite.setLayer(1);
        }

        attachedSprite.setSequence(5, 14);
        Sprite.syncEffects();
        GameScreen.focusIndex = -1;
    }

    static void processEvents() {
        lastGrabTile = -1;
        stateFlags = 0;
    }

    final void setup(int x, int y, int kindId) {
        bounds = new int[4];
        state = 0;
        subState = 0;
        clearFlag(0x20000000);
        clearFlag(0x800000);
        setFlag(0x2000000);
        setFlag(0xC0000000);
        flags |= 0x4;

        posX = x << 8;
        posY = y << 8;

        kind = 20;
        type = 0;

        spriteId = Sprite.spriteFor(kindId);

        params = new int[25];
        params[5] = 0;
        params[7] = 30;

        params[11] = 20000;

        params[12] = 5000;

        GameScreen.startOffset -= x;

        if (Sprite.auxSprite == null) {
            Sprite.auxSprite = new Sprite(map);
        }

        map.add(this);

        tick();

        stateFlags = 10;
    }

    public final boolean isWalkingState() {
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    public final void setX(int posX) {
        this.posX = posX;
    }

    public final void setY(int posY) {
        this.posY = posY;
    }

    public final void setSpeedY(int speedY) {
        this.speedY = speedY;
    }

    final boolean canStepForward() {
        int nextTile = tileIndex;
        if (pathForward) {
            nextTile++;
        } else {
            nextTile--;
        }

        if (nextTile >= 0 && nextTile < Sprite.segmentCount(pathIndex)) {
            if ((Sprite.segmentFlags(pathIndex, nextTile) & 0x100) != 0) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    final boolean isOnRamp() {
        if (isWalkingState() && (Sprite.pathFlags(pathIndex) & 0xF) == 1) {
            if (!GameScreen.rampsUnlocked) {
                Sprite.markPath(pathIndex);
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public final void handleExit() {
        int before = (pathIndex << 16) + tileIndex;
        setSequenceOnPath(pathDistance, 0);
        if (before == (pathIndex << 16) + tileIndex) {
            setSequence(pickFrame(sequenceIndex), 14);
            facing = Sprite.result[0];
        }
    }

    final void update() {
        if (GameScreen.timedMode && GameScreen.countdownPhase == 2) {
            posX += 0x900;
            speedY = 0;

            params[1] = speedY;
            params[3] = posX;

            return;
        }

        if (!isAtSpinLimit(16384)) {
            params[21] += posX - params[3];
        }

        params[0] = this.speedX;
        params[1] = speedY;

        params[3] = posX;
        params[4] = posY;

        pathPosX = posX;
        pathPosY = posY;

        if (Sprite.timerRunning()) {
            Sprite.advanceTimer(GameBase.frameTime);
        }

        if (!map.isLocked() && !GameScreen.frozen) {
            if (Sprite.isReady()
                    && Sprite.lockCount == 0
                    && !GameScreen.restricted
                    && !Sprite.player.map.isLocked()
                    && (GameScreen.isKeyDown(0x80000, false) || GameScreen.isKeyDown(262144, false)
                            || GameScreen.isKeyDown(1, false))
                    && !Sprite.hasEffect(10)
                    && !GameScreen.inputBlocked) {
                if (Sprite.hasEffect(5)) {
                    GameScreen.playSound(19);
                } else if (Sprite.player.params[18] == 4) {
                    GameScreen.playSound(27);
                } else {
                    GameScreen.playSound(10);
                }

                Sprite.resetEffects();
                if (attachedSprite != null) {
                    map.remove(attachedSprite);
                }
            }

            if (cooldown > 0) {
                cooldown--;
            }

            updateTimeoutTimer();

            if (params[9] > 0) {
                params[9] -= GameBase.frameTime;
            }

            kind = 20;

            if (state == 20) {
                clearFlag(0x2000000);
                if (isAnimationDone()) {
                    if (GameScreen.timedMode) {
                        GameScreen.stopTimer();
                        GameScreen.playSound(6);
                        GameScreen.setScreen(49);
                        return;
                    }

                    GameScreen.loseLife();
                }

                return;
            }

            boolean drowned = false;
            if ((stateBits[2][0] & 0x20) != 0) {
                if (!Sprite.hasEffect(5)) {
                    GameScreen.playSound(22);
                    resetToStart();
                    drowned = true;
                } else {
                    speedY = -10240;
                }
            }

            if (drowned) {
                return;
            }

            switch (state) {
                case 0:
                    checkCollisions();
                    break;
                case 1:
                    handleDefault();
                    break;
                case 2:
                    handleDefault();
                    break;
                case 3:
                    if (lastHit == null || !lastHit.carries(this, false)) {
                        lastHit = null;
                        setState(16, 0);
                    } else {
                        checkCollisions();
                    }
                    break;
                case 16: {
                    int previousSequence = sequenceIndex;

                    if (lastHit != null && !lastHit.carries(this, true)) {
                        lastHit = null;
                    }

                    int hazard;
                    if ((hazard = map.hazardIndexAt(this)) >= 0 && (subState & 0x8000) == 0) {
                        spawnEffect(0x40000000, 0, 119, posX >> 8,
                                map.hazards[hazard][1] >> 8, 30);
                    }

                    if (hazard >= 0) {
                        subState |= 0x8000;
                        updateTimeout();
                    } else {
                        subState &= ~0x8000;

                        params[11] = 20000;
                    }

                    if (speedY == 0 && (stateBits[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        if (state == 16) {
                            setState(0, 0);
                            recoverFall();
                            speedY = 0;
                        }

                        posY += bounds[3] + 256;
                        posY = posY / 2560 * 2560 - 256 - bounds[3];
                    } else {
                        if (speedY >= 0 && previousSequence == 133) {
                            setSequence(134, 14);
                        }

                        // Holding the jump key keeps a flying character rising.
                        if (speedY <= 0
                                && (subState & 0x200) != 0
                                && GameScreen.canFly(GameScreen.character)) {
                            if (GameScreen.isKeyDown(params[2], true)
                                    && (subState & 0x200) != 0) {
                                speedY -= 640;
                                if (speedY < -7680) {
                                    speedY = -7680;
                                }
                            } else {
                                subState &= ~0x200;
                            }
                        }

                        if (isAnimationDone()) {
                            int baseFrame;
                            int frame;
                            if ((baseFrame = normalizeTileId(frame = sequenceIndex)) != frame) {
                                frame--;
                                switch (baseFrame) {
                                    case 0:
                                        if (frame < 13) {
                                            frame = 0;
                                        }
                                        break;
                                    case 1:
                                        if (frame < 22) {
                                            frame = 1;
                                        }
                                        break;
                                    case 2:
                                        if (frame < 31) {
                                            frame = 2;
                                        }
                                        break;
                                    case 4:
                                        if (frame < 40) {
                                            frame = 4;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                setSequence(frame, 14);
                            }
                        }

                        if (speedY >= 0
                                && sequenceIndex != 4
                                && sequenceIndex != 132
                                && sequenceIndex != 76
                                && sequenceIndex != 7
                                && sequenceIndex != 137
                                && sequenceIndex != 138
                                && sequenceIndex != 139
                                && sequenceIndex != 137
                                && sequenceIndex != 138
                                && (subState & 0x1C0) == 0
                                && (subState & 4) == 0) {
                            if ((subState & 0x21) != 0) {
                                setSequence(6, 14);
                            } else {
                                setSequence(7, 14);
                            }

                            setFlag(4096);

                            if (!isAtSpinLimit(1) && speedX < 0
                                    || isAtSpinLimit(1) && speedX > 0) {
                                handleGroupAction();
                            }
                        }

                        if (Sprite.holdActive) {
                            if (Sprite.holdTimer > 0) {
                                Sprite.holdTimer--;
                            } else {
                                setState(16, 16);
                                Sprite.holdActive = false;
                                if (speedY > 0) {
                                    setSequence(7, 14);
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (sequenceIndex != 5) {
                        setSequence(5, 14);
                    }

                    if (GameScreen.countdownPhase > 0) {
                        break;
                    }

                    if (updateTileFlag(true)) {
                        touchingCeiling = true;
                    } else {
                        touchingCeiling = false;
                    }

                    int climb;
                    if (touchingCeiling) {
                        climb = -3072;
                    } else if (speedY < 3072) {
                        climb = speedY + 512;
                    } else {
                        climb = 3072;
                    }

                    int nextY;
                    if ((nextY = posY + climb) <= params[23] || nextY >= params[24]) {
                        climb = 0;
                    }

                    if (updateTileFlag(false)) {
                        GameScreen.playSound(26);
                    }

                    handleBonus();

                    speedY = climb;
                    break;
                }
                case 19:
                    checkCollisions();
                    if (speedY == 0 && (stateBits[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        posY += bounds[3] + 256;
                        posY = ((posY >> 8) / 10 << 8) * 10 - 256
                                - bounds[3];
                        setState(0, 0);

                        if (powerLevel == 0) {
                            setSequence(0, 14);
                        } else if (powerLevel == 1) {
                            setSequence(1, 14);
                        } else if (powerLevel >= 2) {
                            setSequence(2, 14);
                        }

                        if (checkPendingExit()) {
                            break;
                        }
                    }

                    if (Sprite.holdActive) {
                        if (Sprite.holdTimer > 0) {
                            Sprite.holdTimer--;
                        } else {
                            if (sequenceIndex == 135 && !isFacingOk()) {
                                break;
                            }

                            setState(16, 16);
                            Sprite.holdActive = false;
                            if (speedY > 0) {
                                setSequence(7, 14);
                                break;
                            }
                        }
                    }

                    speedY += 256;
                    break;
                default:
                    break;
            }

            if (updateTileCollision()) {
                if (sequenceIndex == 4) {
                    maxSpeed = 3840;
                } else if (isWalkingState()) {
                    if (isOnRamp()) {
                        maxSpeed = 6400;
                    } else if (sliding) {
                        maxSpeed = 8960;
                    } else {
                        maxSpeed = 3840;
                    }
                } else {
                    maxSpeed = 6656;
                }
            } else {
                boolean slowPath;
                if (isWalkingState() && (Sprite.pathFlags(pathIndex) & 0x800) != 0) {
                    slowPath = true;
                } else {
                    slowPath = false;
                }

                if (slowPath) {
                    maxSpeed = 1536;
                } else {
                    maxSpeed = 1962;
                }
            }

            if (savedOffset + 20 < posY && hasSavedOffset) {
                hasSavedOffset = false;
            }

            if (!GameScreen.canFly(GameScreen.character) || !phaseTwo) {
                clearFlag(65536);
            }

            if (isWalkingState()) {
                if ((powerLevel == 0 && getSpeed() > 1792)
                        || (powerLevel == 1 && getSpeed() > 2048)
                        || (powerLevel >= 2 && getSpeed() > 2560)) {
                    Sprite.loadSegment(pathIndex, tileIndex);

                    int rise = (Sprite.segY1 - Sprite.segY2) >> 8;
                    boolean steep = (Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0;

                    if (rise < -10 && !steep) {
                        setSequence(4, 14);
                        setFlag(65536);

                        if (!warnedHigh) {
                            warnedHigh = true;

                            if (rise < -50 || rise > -30) {
                                GameScreen.playSound(21);
                            }
                        }
                    } else {
                        warnedHigh = false;
                    }

                    if (isOnRamp()) {
                        if (!warnedEdge) {
                            warnedEdge = true;
                            GameScreen.playSound(21);
                        }

                        setFlag(65536);
                    } else {
                        warnedEdge = false;
                    }
                }
            } else {
                warnedHigh = false;
                warnedEdge = false;
            }

            if (isCharging && (state != 16 && !isWalkingState())) {
                pendingLand = true;
            }

            // Restart when the player has not moved for too many frames.
            if (!Sprite.player.map.isLocked() && !isAtSpinLimit(32768)) {
                if (posX - lastX2 == 0 && speedY == 0) {
                    stuckFrames++;
                    if (stuckFrames > 25) {
                        resetToStart();
                    }
                } else {
                    stuckFrames = 0;
                }

                lastX2 = posX;
            }

            if (!isWalkingState() && !Sprite.holdActive && !GameScreen.trickActive
                    && !GameScreen.carryActive && !GameScreen.boostActive && (subState & 0xC0) == 0) {
                moveStep();
            }

            if (state != 16) {
                int acceleration = Sprite.targetVolume(pathIndex);
                int deceleration;

                if (isOnRamp()) {
                    deceleration = 50;
                } else if (sliding) {
                    deceleration = 35;
                } else {
                    deceleration = 0;
                }

                if (acceleration >= 0) {
                    if (acceleration > 0) {
                        if (GameScreen.pathVolume < acceleration) {
                            GameScreen.pathVolume += 10;
                        }
                    } else {
                        if (GameScreen.pathVolume > 0) {
                            GameScreen.pathVolume -= 10;
                        }
                    }

                    if (deceleration <= 0 || canBoost) {
                        if (GameScreen.rampVolume > 0) {
                            GameScreen.rampVolume -= 10;
                        }
                        if (GameScreen.rampVolume == 0
                                && (!isOnRamp() || !sliding)) {
                            canBoost = false;
                        }
                    } else {
                        if (GameScreen.rampVolume < deceleration) {
                            GameScreen.rampVolume += 10;
                        }
                    }
                }
            }

            switch (state) {
                case 0:
                case 3:
                    sliding = false;

                    resetFrameFlags();

                    if (sequenceIndex == 9) {
                        if (updateTileCollision()) {
                            accelerate(672, false, maxSpeed);
                        } else {
                            accelerate(160, false, maxSpeed);
                        }
                    } else {
                        pickBoostTarget(Math.abs(speedX));
                    }

                    break;
                case 1:
                case 2: {
                    resetFrameFlags();

                    if ((Sprite.pathFlags(pathIndex) & 0x2000) != 0) {
                        pathDistance = 5120;
                        break;
                    }

                    boolean settled = pickBoostTarget(pathDistance);
                    if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0) {
                        settled = true;
                    }

                    if (settled) {
                        boolean backSlope = (Sprite.segmentFlags(pathIndex, tileIndex) & 0x8000) != 0;
                        boolean facingRight = !isAtSpinLimit(1);
                        boolean movingRight = params[0] > 0;
                        boolean pushing = params[0] == 0 ? true
                                : (facingRight ? movingRight : !movingRight);

                        if (backSlope) {
                            pushing = !pushing;
                        }

                        if (pushing && !backSlope) {
                            Sprite.loadSegment(pathIndex, tileIndex);
                            if (Sprite.segX1 != Sprite.segX2) {
                                Sprite.loadSegment(pathIndex, 0);
                            }
                        }

                        if (sliding) {
                            pushing = true;
                        }

                        if (pushing) {
                            if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x800) != 0
                                    && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) == 0) {
                                if (isOnRamp()) {
                                    pathDistance += 512;
                                } else {
                                    pathDistance += 256;
                                }
                            } else if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x200) != 0) {
                                pathDistance += 768;
                            } else if (speedY > 0) {
                                if (sliding) {
                                    pathDistance += 256;
                                } else {
                                    pathDistance += 384;
                                }
                            }
                        } else if (isWalkingState()
                                && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x200) == 0) {
                            if (sequenceIndex == 9) {
                                if (updateTileCollision()) {
                                    pathDistance -= 672;
                                } else {
                                    pathDistance -= 160;
                                }
                            } else if (pathDistance > 6656) {
                                if (cooldown <= 0) {
                                }
                            } else if (subState == 2) {
                                if (!isPlayerAligned()) {
                                    pathDistance -= 256;
                                }
                            } else {
                                isPlayerAligned();
                            }
                        }

                        if (pathDistance < 0) {
                            pathDistance = 0;
                        }

                        if (pathDistance > maxSpeed) {
                            pathDistance = maxSpeed;
                        }

                        if (sequenceIndex == 9) {
                            break;
                        }
                    }

                    if (isWalkingState()) {
                        if (pathDistance < 0) {
                            pathDistance = 0;
                        }

                        if (pathDistance > maxSpeed) {
                            pathDistance = maxSpeed;
                        }

                        // Too slow to hold on: slip back or fall off the path.
                        if (pathDistance < 1536
                                || pathDistance < 1843 && (Sprite.pathFlags(pathIndex) & 0x1000) != 0) {
                            if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x200) != 0) {
                                if (pathDistance == 0) {
                                    handleGroupAction();
                                    pathDistance += 384;
                                    break;
                                }
                            } else if (((Sprite.segmentFlags(pathIndex, tileIndex) & 0x8000) != 0
                                    || (Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0)
                                    && (speedY <= 0 || (Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0)) {
                                Sprite.loadSegment(pathIndex, tileIndex);
                                if (Math.abs(Sprite.segX1 - Sprite.segX2) << 2 > Math
                                        .abs(Sprite.segY1 - Sprite.segY2)) {
                                    Sprite.launchVector(2560, pathIndex, tileIndex);
                                    speedX = Sprite.result[0] * 3 / 4;
                                    if (Math.abs(speedX) < 768) {
                                        speedX = Sprite.result[0];
                                    }

                                    if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0) {
                                        speedX = 0;
                                    }

                                    speedY = Sprite.result[1];
                                    setState(16, 192);
                                    posX += (bounds[0] + bounds[2]) / 2;
                                    posY += bounds[3];
                                    setSequence(7, 14);
                                    pathIndex = -1;
                                    break;
                                }
                            }
                        }

                        if (pathDistance == 0) {
                            if (subState == 2) {
                                pathForward = !pathForward;

                                setSequence(2, 0);
                            }

                            setSubState(0);

                            boolean realign = true;

                            if (isPlayerAligned()) {
                                computeTurn();

                                pathDistance = 1024;
                                realign = false;
                            } else if (sequenceIndex != 8 && sequenceIndex != 4) {
                                setSequence(2, 256);
                            }

                            if (realign) {
                                pathForward = alignToSegment(pathIndex,
                                        tileIndex, 0, 0,
                                        !isAtSpinLimit(1));
                            }
                        }

                        if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0
                                && sequenceIndex >= 95 && sequenceIndex <= 103) {
                            pathDistance -= 1024;
                        }
                    }
                    break;
                }
                case 16: {
                    // Each further jump press advances one phase of the air jump chain.
                    if (updateTileFlag(false) && !phaseOne) {
                        if (subState == 0 || (subState & 0x100) != 0
                                || (subState & 0x10) != 0) {
                            speedY = -2805;
                            setSequence(4, 14);
                            subState = 0;
                            subState |= 0x401;
                            if (Sprite.holdActive) {
                                Sprite.holdActive = false;
                            }
                        }

                        phaseOne = true;
                        stateTimer = 0;
                    } else if (phaseOne && updateTileFlag(false) && !phaseTwo) {
                        if (powerLevel == 0) {
                            jumpOffset = 15;
                        } else if (powerLevel == 1) {
                            jumpOffset = 20;
                        } else if (powerLevel >= 2) {
                            jumpOffset = 35;
                        }

                        if (GameScreen.canDash(GameScreen.character)) {
                            speedY = 0;
                            speedX <<= 1;

                            setSequence(137, 14);

                            if (!Sprite.player.isAtSpinLimit(16384)) {
                                GameScreen.playSound(21);
                            }
                        } else if (GameScreen.canFly(GameScreen.character)) {
                            setFlag(65536);
                            speedY = -1781;
                            setSequence(137, 14);

                            GameScreen.playSound(23);
                        } else {
                            speedY = -2805;
                            spawnEffect(0x40000000, 7, 17,
                                    (posX >> 8) + jumpOffset, posY >> 8, 30);

                            GameScreen.playSound(24);
                        }

                        subState |= 0x601;

                        phaseTwo = true;
                        stateTimer = 0;
                    } else if (phaseTwo && updateTileFlag(false) && !phaseThree) {
                        speedY = -2805;
                        subState |= 0x601;
                        if (!GameScreen.canDash(GameScreen.character)) {
                            if (GameScreen.canFly(GameScreen.character)) {
                                speedY = -1781;
                                setSequence(137, 14);
                            } else {
                                spawnEffect(0x40000000, 7, 17,
                                        (posX >> 8) + jumpOffset, posY >> 8, 30);
                            }
                        } else {
                            clearFlag(65536);
                            setSequence(139, 14);
                        }

                        phaseThree = true;
                        stateTimer = 0;

                        if (GameScreen.canFly(GameScreen.character)) {
                            GameScreen.playSound(23);
                        } else {
                            GameScreen.playSound(24);
                        }
                    } else if (phaseThree && updateTileFlag(false) && !phaseFour) {
                        if (GameScreen.canFly(GameScreen.character)) {
                            speedY = -1781;
                            subState |= 0x601;
                            setSequence(137, 14);

                            phaseFour = true;
                            stateTimer = 0;

                            GameScreen.playSound(23);
                        }
                    } else if (phaseFour && updateTileFlag(false) && !phaseFive) {
                        if (GameScreen.canFly(GameScreen.character)) {
                            speedY = -1781;
                            subState |= 0x601;
                            setSequence(137, 14);

                            phaseFive = true;
                            stateTimer = 0;

                            GameScreen.playSound(23);
                        }
                    } else if (phaseFive && updateTileFlag(false) && !phaseSix
                            && GameScreen.canFly(GameScreen.character)) {
                        speedY = -1781;
                        subState |= 0x601;
                        setSequence(137, 14);
                        phaseSix = true;
                        stateTimer = 0;
                        GameScreen.playSound(23);
                    }

                    if ((subState & 0x100) == 0) {
                        int gravity = 550;
                        if ((subState & 1) != 0) {
                            int dashFrames = 7;
                            if (powerLevel == 1) {
                                dashFrames = 6;
                            } else if (powerLevel >= 2) {
                                dashFrames = 9;
                            }

                            if (GameScreen.canDash(GameScreen.character) && phaseTwo
                                    && !phaseThree && stateTimer <= dashFrames) {
                                if (sequenceIndex == 137 && isAnimationDone()) {
                                    setFlag(65536);
                                    setSequence(138, 14);
                                }

                                if (sequenceIndex == 138) {
                                    setFlag(65536);
                                }
                            } else {
                                if (stateTimer > 2 && stateTimer < 14) {
                                    gravity = 275;
                                    if (stateTimer == 5 && powerLevel < 2) {
                                        gravity += 512;
                                    }

                                    if (GameScreen.canFly(GameScreen.character)
                                            && stateTimer == 5
                                            && powerLevel == 2 && phaseOne
                                            && !phaseTwo) {
                                        gravity -= 128;
                                    }
                                }

                                if (GameScreen.canFly(GameScreen.character) && phaseTwo) {
                                    if (speedY == 0 && phaseTwo) {
                                        speedY = 768;
                                    } else if (speedY < 0 && phaseTwo
                                            && stateTimer == 1) {
                                        gravity /= 2;
                                    } else if (speedY >= 1024) {
                                        gravity = 64;
                                    }

                                    if (speedY >= 3328) {
                                        speedY = 3328;
                                    }

                                    if (sequenceIndex == 137 && isAnimationDone()) {
                                        setSequence(138, 14);
                                    }
                                }

                                speedY += gravity;

                                if (speedY > 2805) {
                                    speedY = 2805;
                                }

                                if (GameScreen.canDash(GameScreen.character)) {
                                    if (stateTimer > dashFrames && !phaseThree
                                            && phaseTwo) {
                                        clearFlag(65536);

                                        setSequence(139, 142);
                                    }

                                    if (phaseThree
                                            && sequenceIndex == 139
                                            && isAnimationDone()) {
                                        setSequence(4, 14);
                                    }
                                } else if (GameScreen.canFly(GameScreen.character)) {
                                    if (stateTimer > 10) {
                                        clearFlag(65536);
                                    }
                                } else {
                                    if (phaseTwo || phaseThree) {
                                        if (stateTimer > 2) {
                                            setSequence(4, 14);
                                        }
                                    }
                                }
                            }

                            if (GameScreen.trickActive && phaseOne
                                    && GameScreen.trickCount > 1) {
                                GameScreen.refreshHud = true;
                            }

                            stateTimer++;
                        } else if ((subState & 2) != 0) {
                            speedY += 550;
                        } else if ((subState & 0x10) != 0) {
                            if (GameScreen.trickActive) {
                                spinCount++;
                                if (spinCount == 3) {
                                    speedY = -2805;
                                }

                                if (GameScreen.trickCount > 1) {
                                    GameScreen.refreshHud = true;
                                }
                            }

                            speedY += 550;

                            if (speedY > 2805) {
                                speedY = 2805;
                            }
                        } else {
                            if (phaseTwo || phaseThree) {
                                if (stateTimer > 2) {
                                    setSequence(4, 14);
                                }
                            }

                            if (stateTimer > 2 && stateTimer < 9) {
                                gravity = 275;
                                if (stateTimer == 5 && powerLevel < 2) {
                                    gravity += 512;
                                }
                            }

                            speedY += gravity;

                            stateTimer++;
                            if (speedY > 2805) {
                                speedY = 2805;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            if (speedY < 0 && GameScreen.canFly(GameScreen.character) && phaseOne && !isAtSpinLimit(16384)) {
                slideDistance += speedY;
            }

            checkMapTransition();
        }
    }

    final void checkMapTransition() {
        if (map.next == null) {
            return;
        }

        if ((posX >> 8) > map.next.leftEdge) {
            map.remove(this);
            map.unload();

            Sprite.player.clearFlag(0x40000);

            Sprite carried = null;

            for (int index = 0; index < map.spriteCount; index++) {
                Sprite candidate;
                if ((candidate = map.sprites[index]).type == 64
                        && Sprite.isNear(candidate.posX, candidate.posY, GameScreen.viewRange)) {
                    carried = candidate;
                }
            }

            Sprite companionItem = null;
            if (GameScreen.hasCompanion(GameScreen.character)) {
                for (int index = 0; index < map.spriteCount; index++) {
                    Sprite candidate;
                    if ((candidate = map.sprites[index]).type == 59
                            && Sprite.isNear(candidate.posX, candidate.posY, GameScreen.viewRange)) {
                        companionItem = candidate;
                    }
                }
            }

            map = map.next;
            index = map.id;

            if (Sprite.companion != null) {
                Sprite.companion.map = map;

                map.add(Sprite.companion);

                if (GameScreen.hasCompanion(GameScreen.character) && companionItem != null) {
                    map.add(companionItem);
                }
            }

            if (carried != null) {
                map.add(carried);
            }

            map.add(this);

            if (attachedSprite != null) {
                map.add(attachedSprite);
            }

            map.refreshRange(0, map.layerCount - 1);

            if (!GameScreen.hasCompanion(GameScreen.character)) {
                GameMap.showCompanion = false;
            }

            int loopSlot = map.screenSlot;

            GameScreen.bottomLimit = SoundManager.levelInfo[loopSlot][6]
                    - GameBase.screenHeight;

            if (GameScreen.mapsVisited > 4) {
                GameScreen.saveProgress();
            }

            if (!GameScreen.rampsUnlocked) {
                GameScreen.rampsUnlocked = true;
            }
        }
    }

    public final void setState(int newState, int newSubState) {
        this.state = newState;
        setSubState(newSubState);
        if (type == 0) {
            if (!Sprite.player.isWalkingState()
                    && (this.state & 0x80000000) == 0) {
                flags |= 0x70;
                pathIndex = -1;
            } else {
                flags &= ~0x70;
                if (isWalkingState() && (Sprite.pathFlags(pathIndex) & 0x1000) != 0) {
                    setSequence(64, 14);
                }
            }

            if (this.state == 0) {
                lastGrabTile = -1;
            }
        }
    }

    private void moveStep() {
        if (powerLevel == 0) {
            if (Math.abs(getSpeed()) - 1536 >= 192) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                skidding = false;
                return;
            }

            if (skidding) {
                speedX += 128;
                return;
            }

            setMoveSpeed(1536, true);
            return;
        }

        if (powerLevel == 1) {
            if (Math.abs(getSpeed()) - 1792 >= 192 && !isCharging) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                isCharging = false;
                skidding = false;
                return;
            }

            if (!isCharging) {
                warnedBrake = false;
                if (isAtSpinLimit(65536)) {
                    clearFlag(65536);
                }

                if (skidding) {
                    speedX = speedX + 128 + 64;
                    return;
                }

                setMoveSpeed(1792, true);
                return;
            }

            if (pendingLand) {
                speedX += 64;
                setSequence(1, 14);
                setFlag(65536);

                if (!warnedBrake && !GameScreen.quietMode) {
                    warnedBrake = true;
                    GameScreen.playSound(21);
                }

                if (Math.abs(getSpeed()) > 1792) {
                    pendingLand = false;
                    isCharging = false;
                    return;
                }
            }
        } else if (powerLevel >= 2) {
            if (Math.abs(getSpeed()) > 2304 && !isCharging) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                isCharging = false;
                skidding = false;
                return;
            }

            if (isCharging) {
                if (pendingLand) {
                    speedX += 64;
                    setSequence(2, 14);
                    setFlag(65536);

                    if (!warnedBrake && !GameScreen.quietMode) {
                        warnedBrake = true;
                        GameScreen.playSound(21);
                    }

                    if (Math.abs(getSpeed()) > 2304) {
                        pendingLand = false;
                        isCharging = false;
                        return;
                    }
                }
            } else {
                warnedBrake = false;
                if (isAtSpinLimit(65536)) {
                    clearFlag(65536);
                }

                if (skidding) {
                    speedX += 256;
                    return;
                }

                setMoveSpeed(2304, true);
            }
        }
    }

    private boolean pickBoostTarget(int speed) {
        boolean settled;
        int startSequence;
        do {
            settled = false;
            int frame = startSequence = sequenceIndex;
            if (isWalkingState()) {
                frame = normalizeTileId(sequenceIndex);
            }

            switch (frame) {
                case 0:
                    if (speed >= 1792) {
                        setSequence(1, 14);
                        continue;
                    }
                    settled = true;
                    continue;
                case 1:
                    if (speed >= 2304) {
                        setSequence(2, 14);
                        continue;
                    }
                    settled = true;
                    continue;
                case 2:
                    settled = true;
                    continue;
                case 4:
                    new StringBuffer().append("v : ").append(speed).toString();
                    break;
                case 8:
                    if (speed != 0) {
                        setSequence(0, 14);
                        break;
                    }
                    continue;
                case 9:
                    break;
                case 64:
                    settled = true;
                    continue;
                case 65:
                    if (speed < maxSpeed) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }

            settled = true;
        } while (!settled && startSequence != sequenceIndex);

        return settled;
    }

    public final void resetFrameFlags() {
        phaseSix = false;
        phaseFive = false;
        phaseFour = false;
        phaseThree = false;
        phaseTwo = false;
        phaseOne = false;
        stateTimer = 0;
        params[2] = 0;
        slideDistance = 0;

        if (Sprite.holdActive) {
            moveStep();
            Sprite.holdActive = false;
        }

        if (GameScreen.launchActive || GameScreen.trickActive || GameScreen.springActive || GameScreen.carryActive) {
            GameScreen.launchActive = false;
            GameScreen.carryActive = false;
            GameScreen.trickActive = false;
            GameScreen.springActive = false;
            GameScreen.refreshHud = true;
            GameScreen.refreshScore = true;
            spinCount = 0;
        }

        if (GameScreen.boostActive) {
            GameScreen.boostActive = false;
        }

        if (hasSavedOffset) {
            savedOffset = 0;
            hasSavedOffset = false;
        }
    }

    private boolean isPlayerAligned() {
        if (pathIndex < 0) {
            return false;
        }

        int segFlags = Sprite.segmentFlags(pathIndex, tileIndex);
        if ((segFlags & 0x8000) != 0) {
            return true;
        }

        Sprite.loadSegment(pathIndex, tileIndex);
        int width = (Math.abs(Sprite.segX1 - Sprite.segX2)) >> 8;
        int height = (Math.abs(Sprite.segY1 - Sprite.segY2)) >> 8;

        if ((Sprite.pathFlags(pathIndex) & 0xF) == 1
                && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x1000) == 0) {
            if ((segFlags & 0x400) != 0) {
                if (Sprite.segY1 > Sprite.segY2 && posX > (Sprite.segX1 + Sprite.segX2) / 2
                        || (Sprite.segY1 < Sprite.segY2 && posX < (Sprite.segX1 + Sprite.segX2) / 2)) {
                    return false;
                }
            } else {
                if (pickFrame(0) != 0) {
                    return true;
                }

                return false;
            }

            if (height >= width / 2) {
                return true;
            }

            return false;
        }

        if ((GameBase.angle(width, height) * 360) >> GameSettings.angleShift >= 50) {
            return true;
        }

        return false;
    }

    public final void computeTurn() {
        int turnSpeed = 512;
        if (state == 2) {
            turnSpeed = 384;
        }

        if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x4000) != 0) {
            turnSpeed = 2560;
        }

        if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0) {
            turnSpeed = 0;
        }

        int path = pathIndex;
        int tile = tileIndex;
        boolean forward = pathForward;

        int speed = turnSpeed;

        Sprite.loadSegment(path, tile);

        if (Sprite.segY1 == Sprite.segY2) {
            speed = 0;
        } else {
            if (Sprite.segX1 == Sprite.segX2) {
                if ((Sprite.segY1 < Sprite.segY2 ^ forward)) {
                    speed = -speed;
                }
            } else {
                int width = Math.abs(Sprite.segX1 - Sprite.segX2);
                int height = Math.abs(Sprite.segY1 - Sprite.segY2);
                speed = (speed * (height >> 8)) / (Sprite.distance(width, height) >> 8);

                switch (Sprite.segmentQuadrant(path, tile)) {
                    case 1:
                    case 3:
                        if ((Sprite.segX1 < Sprite.segX2 ^ forward)) {
                            speed = -speed;
                        }
                        break;
                    case 2:
                    case 4:
                        if ((Sprite.segX1 > Sprite.segX2 ^ forward)) {
                            speed = -speed;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        turnAngle = speed;
    }

    public static int normalizeTileId(int frame) {
        if (frame >= 13 && frame <= 0x14) {
            return 0;
        }

        if (frame >= 22 && frame <= 0x1D) {
            return 1;
        }

        if (frame >= 31 && frame <= 38) {
            return 2;
        }

        if (frame >= 0x28 && frame <= 0x2F) {
            return 4;
        }

        if (frame >= 0x42 && frame <= 0x49) {
            return 65;
        }

        if (frame >= 78 && frame <= 0x5A) {
            return 2;
        }

        if (frame >= 0x5C && frame <= 0x67) {
            return 2;
        }

        if (frame >= 0x69 && frame <= 0x74) {
            return 2;
        }
        return frame;
    }

    private void checkCollisions() {
        if (sequenceIndex < 0) {
            setSequence(0, 0);
        }

        if (sequenceIndex == 127 && isFacingOk()) {
            tryStrike(false);
        }

        if (lastHit != null && !lastHit.carries(this, false)) {
            lastHit = null;
        }

        int baseFrame = sequenceIndex;
        if (isWalkingState()) {
            baseFrame = normalizeTileId(sequenceIndex);
        }

        boolean jumped;

        jumpCheck: {
            if (!GameScreen.jumpDisabled && (!phaseOne || state == 19)
                    && (baseFrame == 0 || baseFrame == 1 || baseFrame == 2 || baseFrame == 4 || baseFrame == 65
                            || baseFrame == 135)) {
                boolean onPath = isWalkingState();
                if (updateTileFlag(false)) {
                    if (onPath) {
                        Sprite.currentLayer = Sprite.segmentFlags(pathIndex, tileIndex) & 0xF;
                        lastGrabTile = (pathIndex << 16) | tileIndex;
                        if ((Sprite.pathFlags(pathIndex) & 0x1000) != 0) {
                            jumped = false;
                            break jumpCheck;
                        }
                    }

                    if (onPath && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x2000) == 0) {
                        int jumpPath = pathIndex;
                        int jumpTile = tileIndex;

                        if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0) {
                            speedX = !isAtSpinLimit(1) ? Math
                                    .abs(speedX) : -Math.abs(speedX);
                        }

                        setSequence(4, 0x100);
                        setState(16, 1028);

                        if (!(isWalkingState() && (Sprite.pathFlags(pathIndex) & 0x800) != 0)) {
                            Sprite.launchVector(4096, jumpPath, jumpTile);

                            speedX = Sprite.result[0];
                            speedY = Sprite.result[1];
                        }

                        jumped = true;
                    } else {
                        setState(16, 0x401);
                        speedY = -2805;
                        setSequence(4, 14);
                        jumped = true;
                    }
                } else {
                    jumped = false;
                }
            } else {
                jumped = false;
            }
        }

        if (jumped) {
            GameScreen.playSound(26);

            return;
        }

        if (isWalkingState()) {
            if ((Sprite.pathFlags(pathIndex) & 0x4000) != 0) {
                setState(16, 0);
                setSequence(7, 14);

                return;
            }

            if ((Sprite.pathFlags(pathIndex) & 0x1000) != 0
                    && Math.abs(speedX) < 1843) {
                setState(16, 0);
                setSequence(7, 14);

                return;
            }
        }

        int startSequence = sequenceIndex;
        switch (startSequence) {
            case 0: {
                boolean stop = false;
                if (isWalkingState()) {
                    if (subState != 2 && pathDistance == 0) {
                        stop = true;
                    }
                }

                if (stop) {
                    setSequence(2, 0);
                }
                break;
            }
            case 7:
                setSequence(2, 0);
                // falls through
            case 8:
                slopeCheck: {
                    if (isWalkingState()) {
                        boolean steep;
                        if ((Sprite.segmentFlags(pathIndex, tileIndex) & 0x8000) != 0) {
                            steep = true;
                        } else {
                            Sprite.loadSegment(pathIndex, tileIndex);
                            int slopeAngle = GameBase.angle(Math.abs(Sprite.segX1 - Sprite.segX2) >> 8,
                                    Math.abs(Sprite.segY1 - Sprite.segY2) >> 8) * 360 >> GameSettings.angleShift;
                            steep = slopeAngle > 40 && slopeAngle < 50;
                        }

                        if (steep) {
                            setSequence(pickFrame(8), 0x100);
                            break slopeCheck;
                        }
                    }

                    if (!isWalkingState() && startSequence == 8) {
                        setSequence(0, 17);
                        break;
                    }
                }

                setSequence(0, 0);
                if (isWalkingState()) {
                    pathDistance = 1024;
                } else {
                    accelerate(1024, true, maxSpeed);
                }
                break;
            case 9:
                if (isAnimationDone()) {
                    setSequence(2, 0);
                }
                break;
            case 65:
                tryStrike(true);
                break;
            default:
                break;
        }

        if (map.hazardIndexAt(this) >= 0) {
            if (Math.abs(getSpeed()) < 2048) {
                int slowed = this.getSpeed() * 90 / 100;
                setMoveSpeed(isWalkingState() ? Math.abs(slowed) : slowed, !isAtSpinLimit(1));
            }

            updateTimeout();
        } else {
            params[11] = 20000;
        }
    }

    private void handleGroupAction() {
        facing ^= 1;
        pathForward = !pathForward;

        refreshBounds();
        if (isWalkingState()) {
            computeTurn();
            if (subState == 2) {
                setSequence(pickFrame(sequenceIndex), -1);

                refreshBounds();
                setSubState(0);

                pathForward = !pathForward;
            }
        }
    }

    private void handleDefault() {
        if ((Sprite.pathFlags(pathIndex) & 0x2000) != 0) {
            setSequence(4, 14);
            setSpeedSign(speedX < 0);
        } else {
            checkCollisions();
        }
    }

    public final boolean moveAlongPath() {
        int cellX = posX / 2560;
        int cellY = (posY + 512) / 2560;
        boolean shouldExitPath = true;
        if (isWalkingState()) {
            if (Sprite.stepAlongPath(pathPosX, pathPosY, pathIndex, tileIndex, pathForward, false)) {
                pathDistance = Sprite.advanceDistance(pathIndex, tileIndex, pathDistance, pathForward);
                if (pathDistance < 0) {
                    pathDistance = -pathDistance;
                }

                tileIndex = Sprite.result[0];
                if ((state & 0x80000000) == 0) {
                    if ((Sprite.pathFlags(pathIndex) & 0xF) == 1
                            && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x1000) == 0) {
                        setState(2, subState);
                    } else {
                        setState(1, subState);
                    }
                }

                computeTurn();
                pathPosX = Sprite.result[1];
                pathPosY = Sprite.result[2];

                posX = pathPosX;
                posY = pathPosY;

                return false;
            }
        } else if (checkSpawnWave()) {
            return true;
        }

        switch (state) {
            case 1:
            case 2:
                if (pathIndex < 0 || Sprite.onSegment(pathPosX, pathPosY, pathIndex, tileIndex)) {
                    break;
                }

                setState(16, 0);
                pathIndex = -1;

                Sprite.currentLayer = -1;

                if (Sprite.isSolid(GameScreen.tileAt(cellX, cellY))) {
                    setState(0, 0);
                    posY = cellY * 2560 - 256;
                    speedY = 0;
                }

                shouldExitPath = false;
                break;
            default:
                break;
        }

        return shouldExitPath;
    }

    public final boolean checkSpawnWave() {
        boolean result = moveFree();
        if (state == 0 && stateBits[2][0] == 0 && lastHit == null) {
            setState(16, 0);
            if (normalizeTileId(sequenceIndex) != 4) {
                setSequence(7, 14);
            }
            return true;
        }

        return result;
    }

    public final int pickFrame(int frame) {
        Sprite.result[0] = facing;

        if (pathIndex < 0 || tileIndex < 0) {
            return frame;
        }

        int baseFrame;
        if ((baseFrame = normalizeTileId(frame)) != 0
                && baseFrame != 1 && baseFrame != 2 && baseFrame != 4 && baseFrame != 65
                && baseFrame != 139
                && baseFrame != 78
                && baseFrame != 91
                && baseFrame != 104) {
            return baseFrame;
        }

        Sprite.loadSegment(pathIndex, tileIndex);
        boolean backSlope = (Sprite.segmentFlags(pathIndex, tileIndex) & 0x8000) != 0;
        boolean steepSlope = (Sprite.segmentFlags(pathIndex, tileIndex) & 0x100) != 0;
        boolean facingRight = !isAtSpinLimit(1);

        int width = Math.abs(Sprite.segX1 - Sprite.segX2) >> 8;
        int height = Math.abs(Sprite.segY1 - Sprite.segY2) >> 8;

        int slopeFrame = 2;
        int quadrant = Sprite.segmentQuadrant(pathIndex, tileIndex);

        if (steepSlope) {
            sliding = true;

            boolean rampSegment = (Sprite.segmentFlags(pathIndex, tileIndex) & 0xF) == 1;
            Sprite.loadSegment(pathIndex, tileIndex);
            int steepQuadrant = Sprite.segmentQuadrant(pathIndex, tileIndex);
            boolean steepFacingRight = !isAtSpinLimit(1);

            int span = Math.abs(Sprite.segY1 - Sprite.segY2);
            int top = Math.min(Sprite.segY1, Sprite.segY2);
            int bottom = Math.max(Sprite.segY1, Sprite.segY2);
            boolean descending = speedY >= 0;

            boolean gripping = isWalkingState()
                    && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x200) != 0;

            int steepFrame = 0;

            // Frame depends on the side of the slope, its direction and the height along it.
            switch (steepQuadrant) {
                case 1:
                case 3:
                    if (rampSegment) {
                        if (descending) {
                            if (!steepFacingRight) {
                                steepFrame = gripping ? 78 : 111 + Math.abs(posY - top) * 6 / span;
                            } else {
                                steepFrame = gripping ? 78 : 105 + Math.abs(posY - top) * 5 / span;
                            }
                        } else {
                            if (!steepFacingRight) {
                                steepFrame = gripping ? 78 : 92 + Math.abs(posY - bottom) * 6 / span;
                            } else {
                                steepFrame = gripping ? 78 : 98 + Math.abs(posY - bottom) * 5 / span;
                            }
                        }
                    } else {
                        if (!steepFacingRight) {
                            steepFrame = gripping ? 78 : 79 + Math.abs(posY - bottom) * 6 / span;
                        } else {
                            steepFrame = gripping ? 78 : 85 + Math.abs(posY - top) * 5 / span;
                        }
                    }
                    break;
                case 2:
                case 4:
                    if (rampSegment) {
                        if (descending) {
                            if (steepFacingRight) {
                                steepFrame = gripping ? 78 : 111 + Math.abs(posY - top) * 6 / span;
                            } else {
                                steepFrame = gripping ? 78 : 105 + Math.abs(posY - top) * 5 / span;
                            }
                        } else {
                            if (steepFacingRight) {
                                steepFrame = gripping ? 78 : 92 + Math.abs(posY - bottom) * 6 / span;
                            } else {
                                steepFrame = gripping ? 78 : 98 + Math.abs(posY - bottom) * 5 / span;
                            }
                        }
                    } else {
                        if (steepFacingRight) {
                            steepFrame = gripping ? 78 : 79 + Math.abs(posY - bottom) * 6 / span;
                        } else {
                            steepFrame = gripping ? 78 : 85 + Math.abs(posY - top) * 5 / span;
                        }
                    }
                    break;
                default:
                    break;
            }

            return steepFrame;
        }

        if (width == 0) {
            slopeFrame = 2;
            if (backSlope) {
                slopeFrame = 7;
            }
        } else {
            if (height <= width) {
                slopeFrame = 0;
            } else if (height <= width << 1) {
                slopeFrame = 1;
            }

            if (slopeFrame < 0) {
                slopeFrame = 1 / 0;
            }

            switch (quadrant) {
                case 1:
                case 3:
                    if (backSlope) {
                        slopeFrame += 5;
                    }

                    slopeFrame = 9 - slopeFrame;
                    break;
                case 2:
                case 4:
                    if (backSlope) {
                        slopeFrame += 5;
                    }
                    break;
                default:
                    break;
            }
        }

        if (baseFrame == 8) {
            if (facingRight) {
                return 8;
            }

            if (quadrant == 2 || quadrant == 4) {
                return 8;
            }
        }

        if (slopeFrame != 0 && slopeFrame != 9) {
            if (!facingRight) {
                slopeFrame = 9 - slopeFrame;
            }

            switch (baseFrame) {
                case 0:
                    return slopeFrame + 13 - 1;
                case 1:
                    return slopeFrame + 22 - 1;
                case 2:
                case 4:
                    return slopeFrame + 31 - 1;
                case 65:
                    return slopeFrame + 66 - 1;
                default:
                    return baseFrame;
            }
        }

        if (isOnRamp()) {
            return 4;
        }

        return baseFrame;
    }

    public final boolean checkWaitTimer() {
        if (this.speedY == 0 && speedX == 0) {
            return false;
        }

        if (this.state == 16 && this.speedY < 0 && sequenceIndex != 4 && Math.abs(speedX) < 896) {
            return false;
        }

        if (this.state == 19 && sequenceIndex == 135 && this.speedY < 0) {
            return false;
        }

        int hitPath = -1;
        int hitTile = -1;

        boolean facingRight = !isAtSpinLimit(1);
        int probeX = this.posX;
        int probeY = this.posY;

        if (sequenceIndex == 4) {
            probeX += bounds[2];
            probeY += bounds[1] / 3;
        }

        int layer = Sprite.currentLayer;
        search: for (int path = 0; path < Sprite.pathCount; path++) {
            int pathFlags;
            if (((pathFlags = Sprite.pathFlags(path)) & 0x4000) == 16384) {
                continue;
            }

            int left = Sprite.paths[path][2];
            int top = Sprite.paths[path][3];
            int right = Sprite.paths[path][4];
            int bottom = Sprite.paths[path][5];

            if (!(Sprite.within(probeX, left, right) && Sprite.within(probeY, top, bottom))) {
                continue;
            }

            boolean ceiling = (Sprite.pathFlags(path) & 0x800) != 0;

            if ((Sprite.pathFlags(path) & 0x1000) != 0
                    && !(Math.abs(speedX / 3) >= Math.abs(this.speedY) && Math.abs(speedX) >= 1843)) {
                continue;
            }

            boolean rampPath = (pathFlags & 0xF) == 1;

            for (int tile = 0; tile < Sprite.paths[path][1]; tile++) {
                int segFlags;
                if (((segFlags = Sprite.segmentFlags(path, tile)) & 0x8000) != 0) {
                    continue;
                }

                if (ceiling) {
                    Sprite.loadSegment(path, tile);
                    if (this.speedY > 0) {
                        int bodyLeft = this.posX;
                        int bodyTop = this.posY + bounds[1];
                        int bodyRight = this.posX;
                        int bodyBottom = this.posY + bounds[3];
                        int segLeft = Sprite.segX1 < Sprite.segX2 ? Sprite.segX1 : Sprite.segX2;
                        int segTop = Sprite.segY1 < Sprite.segY2 ? Sprite.segY1 : Sprite.segY2;
                        int segRight = Sprite.segX1 > Sprite.segX2 ? Sprite.segX1 : Sprite.segX2;
                        int segBottom = Sprite.segY1 > Sprite.segY2 ? Sprite.segY1 : Sprite.segY2;
                        if (bodyLeft <= segRight && bodyRight >= segLeft
                                && bodyTop <= segBottom && bodyBottom >= segTop) {
                            Sprite.result[0] = this.posX;
                            Sprite.result[1] = Sprite.segY1;
                            hitPath = path;
                            hitTile = tile;
                            break;
                        }
                    }

                    continue;
                }

                if ((segFlags & 0x100) != 0) {
                    switch (Sprite.segmentQuadrant(path, tile)) {
                        case 1:
                        case 3: {
                            int nearX = Math.abs(this.posX - Sprite.segX1)
                                    > Math.abs(this.posX - Sprite.segX2) ? Sprite.segX1 : Sprite.segX2;
                            if (facingRight && this.posX > nearX) {
                                continue;
                            }

                            break;
                        }
                        case 2:
                        case 4:
                            if (!facingRight) {
                                int nearX = Math.abs(this.posX - Sprite.segX1)
                                        > Math.abs(this.posX - Sprite.segX2) ? Sprite.segX1 : Sprite.segX2;
                                if (this.posX >= nearX) {
                                    break;
                                }

                                continue;
                            }

                            break;
                        default:
                            break;
                    }

                    if (Math.abs(speedX / 3) < Math.abs(this.speedY)
                            || Math.abs(speedX) < 1612) {
                        continue;
                    }
                }

                if ((!rampPath || (segFlags & 0x1000) != 0 || layer < 0
                        || (Sprite.segmentFlags(path, tile) & 0xF) == layer
                        || lastGrabTile >> 16 != path)
                        && (lastGrabTile < 0
                                || lastGrabTile != (path << 16 | tile)
                                && ((segFlags & 0x200) == 0 || lastGrabTile >> 16 != path))
                        && Sprite.hitsSegment(probeX, probeY, path, tile, speedX, this.speedY)) {
                    hitPath = path;
                    hitTile = tile;
                    break;
                }
            }

            if (hitPath >= 0) {
                break search;
            }
        }

        if (hitPath >= 0) {
            int previousState = this.state;

            Sprite.currentLayer = -1;
            pathIndex = hitPath;
            tileIndex = hitTile;

            this.posX = Sprite.result[0];
            this.posY = Sprite.result[1];

            pathForward = !isAtSpinLimit(1);

            alignToSegment(pathIndex, tileIndex, speedX,
                    this.speedY, !isAtSpinLimit(1));

            pathDistance = Sprite.result[0];
            computeTurn();

            Sprite.loadSegment(hitPath, 0);

            if (Sprite.segX1 > Sprite.segX2) {
                pathForward = !pathForward;
            }

            boolean firstReversed = Sprite.segX1 > Sprite.segX2;

            Sprite.loadSegment(hitPath, hitTile);

            if (firstReversed != (Sprite.segX1 > Sprite.segX2)) {
                pathForward = !pathForward;
            }

            boolean pinned = false;
            if ((Sprite.pathFlags(pathIndex) & 0x2000) != 0) {
                pathForward = facesForward(pathIndex, tileIndex);
                pinned = true;
            }

            if (isPlayerAligned()) {
                setSequence(0, 0);
            }

            if ((this.state & 0x80000000) == 0) {
                if ((Sprite.pathFlags(pathIndex) & 0xF) == 1
                        && (Sprite.segmentFlags(pathIndex, tileIndex) & 0x1000) == 0) {
                    setState(2, 0);
                } else {
                    setState(1, 0);
                }

                if (previousState == 16 && !isPlayerAligned() && !pinned) {
                    recoverFall();
                }

                if (previousState == 19) {
                    int landFrame = 0;
                    if (powerLevel == 1) {
                        landFrame = 1;
                    } else if (powerLevel >= 2) {
                        landFrame = 2;
                    }

                    setSequence(landFrame, 14);
                }
            }

            pathPosX = this.posX;
            pathPosY = this.posY;

            this.speedY = 0;

            return true;
        }

        return false;
    }

    private boolean tryStrike(boolean fallback) {
        if (normalizeTileId(sequenceIndex) != 4) {
            if (powerLevel == 0) {
                setSequence(0, 14);
            } else if (powerLevel == 1) {
                setSequence(1, 14);
            } else if (powerLevel >= 2) {
                setSequence(2, 14);
            } else {
                if (!(fallback)) {
                    return false;
                }

                setSequence(2, 0);
            }

            return true;
        }

        return false;
    }

    private void recoverFall() {
        if (sequenceIndex == 4) {
            setSequence(127, 14);
        } else {
            int speed = getSpeed();

            setSequence(normalizeTileId(sequenceIndex),
                    0);

            Sprite.currentLayer = -1;
            refreshBounds();

            setSequence(0, 14);

            if (Math.abs(speed) < 1536) {
                setMoveSpeed(1536, true);
            }

            tryStrike(false);
        }
    }

    final void onHit(Sprite source, int amount) {
        if (Sprite.hasEffect(3)) {
            return;
        }

        if (GameScreen.timedMode && GameScreen.timeLeft <= 0L) {
            return;
        }

        if (state == 20) {
            return;
        }

        if (params[9] > 0) {
            return;
        }

        params[9] = 1500;

        int startX = posX;
        int startY = posY;
        boolean droppedRings;
        if (params[5] == 0) {
            droppedRings = false;
        } else {
            // Scatter up to 20 rings in at most two circles.
            int rings;

            if ((rings = params[5]) > 20) {
                rings = 20;
            }

            int perCircle = 10;
            int circles = rings / 10;
            if (rings % 10 > 5) {
                circles++;
            }

            if (circles == 0) {
                circles = 1;
            }

            if (circles > 2) {
                circles = 2;
            }

            int radius = 2;

            for (int circle = 0; circle < circles; circle++) {
                if (rings < perCircle) {
                    perCircle = rings;
                }

                int angle = 0;

                for (int ring = 0; ring < perCircle; ring++) {
                    short[] animInfo = new short[3];
                    animInfo[0] = 0;
                    animInfo[1] = 3;
                    animInfo[2] = 10;

                    int velocityX = radius
                            * GameBase.sin(angle * GameBase.fullAngle / 360);
                    int scaledAngle = angle * GameBase.fullAngle / 360;
                    int velocityY = radius * GameBase.sin(GameBase.quarterAngle - scaledAngle);
                    Sprite dropped = new Sprite(map, 65543, 6, startX >> 8, (startY - 5120) >> 8,
                            animInfo);

                    dropped.params[2] = 1;
                    dropped.flags = 123;
                    dropped.setFlag(0x40000000);
                    dropped.speedX = velocityX;
                    dropped.speedY = velocityY;
                    dropped.tick();
                    angle -= 36;
                }

                rings -= perCircle;
                radius += 2 * (circle + 1);
            }

            params[5] = 0;
            droppedRings = true;
        }

        if (!droppedRings) {
            params[10] = 1;
            params[9] = 0;

            if (checkPendingExit()) {
                return;
            }
        }

        params[12] -= (params[12] - 2000) >> 2;
        GameScreen.playSound(20);

        params[14]++;

        setSequence(135, 14);

        if (!(Sprite.holdActive && source.type == Integer.MIN_VALUE)) {
            speedY = -1280;
        }

        if (!(skidding) && !GameScreen.hasCompanion(GameScreen.character)) {
            skidding = true;
            setMoveSpeed(getSpeed() / 2, true);
        }

        setState(19, 0);
    }

    final boolean checkPendingExit() {
        if (params[10] != 0) {
            setSequence(76, 0x80);
            setState(20, 0);

            lastHit = null;

            return true;
        }
        return false;
    }

    private void resetToStart() {
        setSequence(76, 0x80);
        setState(20, 0);
        lastHit = null;
        GameScreen.transition(10, 28, false);
    }

    final void drawEffects() {
        if (isAtSpinLimit(0x800000)) {
            return;
        }

        if (isAtSpinLimit(32768)) {
            return;
        }

        if (isAtSpinLimit(65536)) {
            int frame = 1;

            if (sequenceIndex == 13 || sequenceIndex == 22
                    || sequenceIndex == 31) {
                frame = 15;
            } else if (sequenceIndex == 14 || sequenceIndex == 23
                    || sequenceIndex == 32) {
                frame = 13;
            } else if (sequenceIndex == 15 || sequenceIndex == 24
                    || sequenceIndex == 33) {
                frame = 11;
            } else if (sequenceIndex == 16 || sequenceIndex == 25
                    || sequenceIndex == 34 || sequenceIndex == 17
                    || sequenceIndex == 26 || sequenceIndex == 35) {
                frame = 9;
            } else if (sequenceIndex == 0x12 || sequenceIndex == 27
                    || sequenceIndex == 36) {
                frame = 7;
            } else if (sequenceIndex == 0x13 || sequenceIndex == 28
                    || sequenceIndex == 37) {
                frame = 5;
            } else if (sequenceIndex == 20 || sequenceIndex == 29
                    || sequenceIndex == 38) {
                frame = 3;
            }

            Channel anim = GameScreen.channels[7];

            if (GameScreen.canDash(GameScreen.character)) {
                anim.setPalette(1);
                if (phaseTwo) {
                    frame = 18;
                }
            }

            if (GameScreen.canFly(GameScreen.character)) {
                anim.setPalette(2);
                if (phaseTwo) {
                    frame = 19;
                }
            }

            int screenX = (posX >> 8) - GameScreen.cameraX;
            int screenY = (posY >> 8) - GameScreen.cameraY;
            anim.draw(GameBase.graphics, frame, GameScreen.frameTick
                    % anim.frameCount(frame), screenX, screenY, facing);
        }

        int playerX = (Sprite.player.posX >> 8) - GameScreen.cameraX;
        int playerY = (Sprite.player.posY >> 8) - GameScreen.cameraY;

        if (sequenceIndex == 0 || sequenceIndex == 1
                || sequenceIndex == 2 || sequenceIndex == 127) {
            Channel anim = GameScreen.channels[7];

            if (GameScreen.usesPaletteZero(GameScreen.character)) {
                anim.setPalette(0);
            } else if (GameScreen.usesPaletteTwo(GameScreen.character)) {
                anim.setPalette(2);
            } else if (GameScreen.usesPaletteOne(GameScreen.character)) {
                anim.setPalette(1);
            } else {
                anim.setPalette(3);
            }

            anim.draw(GameBase.graphics, 16, GameScreen.frameTick
                    % anim.frameCount(16), playerX, playerY, facing);

            if (GameScreen.canDash(GameScreen.character)) {
                anim.setPalette(1);
            } else if (GameScreen.canFly(GameScreen.character)) {
                anim.setPalette(2);
            } else {
                anim.setPalette(0);
            }
        }

        if (isAtSpinLimit(16384)) {
            int screenX = (posX >> 8) - GameScreen.cameraX;
            int screenY = (posY >> 8) - GameScreen.cameraY;
            GameScreen.channels[21].draw(GameBase.graphics, 0, GameScreen.frameTick
                    % GameScreen.channels[21].frameCount(0), screenX, screenY, facing);
        }

        super.drawEffects();

        if (10 != GameScreen.mode) {
            return;
        }

        if (params[9] > 0) {
            Channel anim = GameScreen.channels[7];
            anim.setPalette(3);

            anim.draw(GameBase.graphics, 21, GameScreen.frameTick
                    % anim.frameCount(21), GameBase.screenWidth / 2, GameBase.screenHeight / 2,
                    facing);

            if (GameScreen.canDash(GameScreen.character)) {
                anim.setPalette(1);
            } else if (GameScreen.canFly(GameScreen.character)) {
                anim.setPalette(2);
            } else {
                anim.setPalette(0);
            }
        }

        if (Sprite.hasEffect(4) || Sprite.hasEffect(10)) {
            drawEffect(4);
        }

        if (Sprite.hasEffect(3)) {
            drawEffect(3);
        }
    }

    public final void setTarget(Sprite platform) {
        Sprite.player.resetMotion();

        this.lastHit = platform;
        posY = (platform.posY + platform.bounds[1]) - 256;
        if (state == 19) {
            setSequence(2, 0);
        }

        setState(3, 0);
        speedY = 0;
    }

    public static void resetGrabFrames() {
        frameCounter = 0;
    }

    final void resetMotionState() {
        if (GameScreen.activeEvent != null && GameScreen.activeEvent.state == 1) {
            GameScreen.activeEvent.trigger(this);
        }
    }

    private void updateTimeout() {
        if (GameScreen.infiniteAir) {
            return;
        }

        params[11] -= GameBase.frameTime;
        if (params[11] < 0) {
            params[11] = 0;

            setSequence(76, 0x80);
            setState(20, 0);

            lastHit = null;
        }
    }

    private void drawEffect(int effect) {
        int screenX = (posX >> 8) - GameScreen.cameraX;
        int screenY = (posY >> 8) - GameScreen.cameraY;
        if (sequenceIndex == 56) {
            screenY += 20;
        }

        Channel anim = GameScreen.channels[2];

        int frame = 0;
        if (effect == 3) {
            frame = 1;
        }

        if (GameScreen.mode != 12
                && GameScreen.mode != 8) {
            anim.draw(GameBase.graphics, frame, GameScreen.frameTick
                    % anim.frameCount(frame), screenX, screenY, facing);
        } else {
            anim.draw(GameBase.graphics, frame, 0, screenX, screenY, facing);
        }
    }

    public final boolean canTriggerAction() {
        return updateTileFlag(false);
    }

    private boolean updateTileFlag(boolean held) {
        if (isOnRamp() || GameScreen.launchActive || GameScreen.springActive
                || GameScreen.carryActive || isAtSpinLimit(32768) && !isAtSpinLimit(16384)
                || pendingLand && !isAtSpinLimit(16384) || GameScreen.inputBlocked
                || (!isAtSpinLimit(16384) && GameScreen.timedMode && GameScreen.timeLeft <= 0L)
                || Sprite.inputLocked) {
            return false;
        }
        if (GameScreen.restricted && !GameScreen.hasCompanion(GameScreen.character)
                && !isAtSpinLimit(16384)) {
            return false;
        }

        if (params[9] > 1250) {
            return false;
        }

        if (slideDistance < -29184) {
            if (params[2] != 0) {
                speedY = 0;
            }

            params[2] = 0;
            return false;
        }

        // Remember which key started the jump.
        if (GameScreen.isKeyDown(1028, held)) {
            params[2] = 1028;
            return true;
        }

        if (GameScreen.isKeyDown(2, held)) {
            params[2] = 2;
            return true;
        }
        if (GameScreen.isKeyDown(4, held)) {
            params[2] = 4;
            return true;
        }
        if (GameScreen.isKeyDown(8, held)) {
            params[2] = 8;
            return true;
        }
        if (GameScreen.isKeyDown(16, held)) {
            params[2] = 16;
            return true;
        }
        if (GameScreen.isKeyDown(32, held)) {
            params[2] = 32;
            return true;
        }
        if (GameScreen.isKeyDown(64, held)) {
            params[2] = 64;
            return true;
        }
        if (GameScreen.isKeyDown(128, held)) {
            params[2] = 128;
            return true;
        }
        if (GameScreen.isKeyDown(256, held)) {
            params[2] = 256;
            return true;
        }
        if (GameScreen.isKeyDown(512, held)) {
            params[2] = 512;
            return true;
        }
        if (GameScreen.isKeyDown(1024, held)) {
            params[2] = 1024;
            return true;
        }
        if (GameScreen.isKeyDown(2048, held)) {
            params[2] = 2048;
            return true;
        }
        if (GameScreen.isKeyDown(4096, held)) {
            params[2] = 4096;
            return true;
        }
        if (GameScreen.isKeyDown(8192, held)) {
            params[2] = 8192;
            return true;
        }
        if (GameScreen.isKeyDown(16384, held)) {
            params[2] = 16384;
            return true;
        }
        return false;
    }

    public final void enterState() {
        GameScreen.playSound(15);

        phaseSix = false;
        phaseFive = false;
        phaseFour = false;
        phaseThree = false;
        phaseTwo = false;
        phaseOne = false;

        GameScreen.boostActive = false;
        GameScreen.springActive = false;
        GameScreen.launchActive = false;

        if (GameScreen.canDash(GameScreen.character)) {
            phaseOne = true;
        }

        params[2] = 0;
        slideDistance = 0;

        stateTimer = 0;
        hasSavedOffset = true;

        subState = 0;
        setSequence(4, 14);

        if (powerLevel == 0) {
            Sprite.player.speedY = -2090;
        } else if (powerLevel == 1) {
            Sprite.player.speedY = -2090;
        } else if (powerLevel >= 2) {
            Sprite.player.speedY = -2090;
        }
    }
}
