/**
 * Runs the player character's per-call update, its path riding and its drawing. runBehavior
 * snapshots last speed and position into params, runs a per-state switch (ground 0 and 3, path 1
 * and 2, air 16, vertical control 17, hurt 19, terminal 20), and picks maxSpeed from the speed
 * tier and path flags. A second switch then adjusts speed or air gravity, the camera offsets are
 * steered, and checkMapTransition runs last. Path riding is kept in pathIndex, pathSegment,
 * pathForward and pathSpeed; grabPath attaches, moveAlongPath advances or detaches. The air jump
 * chain lives in static phase flags that resetJumpState and bounceOff clear. Positions and speeds
 * carry 8 fractional bits, so posX >> 8 is pixels.
 */
final class Player2 extends Sprite {

    /**
     * Frames since the current air jump phase began; each phase start, resetJumpState and
     * bounceOff zero it. Gravity in state 16 is keyed on it, for example frames 3 to 13 of a
     * dash-style jump use 275 instead of 550.
     */
    static int jumpFrames = 0;

    /**
     * Counts air frames spent with subState bit 0x10 while a trick is active; on exactly the third
     * such frame the player is kicked upward to -2805, and resetJumpState zeroes it when the trick
     * flags are cleared.
     */
    private static int spinCount = 0;

    /**
     * First step of the air jump chain, set by the first jump press in state 16 and by bounceOff
     * on flagA stages; while set, updateGrounded refuses a new ground jump unless the state is 19.
     */
    static boolean phaseOne = false;

    /**
     * Set by the second air press; on flagB stages it keeps flag 65536 from being cleared each
     * frame, and drawActor switches the overlay to frame 18 or 19 while it is set.
     */
    static boolean phaseTwo = false;

    /**
     * Set by the third air press; on flagA stages it ends the horizontal dash and lets sequence
     * 139 return to 4 once it finishes.
     */
    static boolean phaseThree = false;

    /**
     * Fourth to sixth phases are only ever set on flagB stages, where each grants one more upward
     * push of -1781 until climbTotal passes its limit.
     */
    static boolean phaseFour = false;

    static boolean phaseFive = false;

    static boolean phaseSix = false;

    /**
     * Pixel offset added to the effect spawned by the second and third air presses: 15, 20 or 35
     * for speed tiers 0, 1 and 2 or above.
     */
    private static int jumpOffset = 0;

    /**
     * Running sum of negative speedY while rising on flagB stages after phaseOne; once it drops
     * below -29184 pollJumpKey refuses every jump. For example seventeen rising frames averaging
     * -1781 total -30277 and pass the limit.
     */
    static int climbTotal = 0;

    /**
     * Recomputed in runBehavior before the speed switch; it caps pathSpeed, is handed to
     * applyDelta for ground braking, and pickRunSequence compares against it for sequence 65.
     */
    private int maxSpeed;

    /**
     * Bit field whose bit 2 drives hasFullSpeed; setup stores 10 and resetWorldState stores 0.
     */
    private static int stateFlags;

    /**
     * The segment last jumped from, packed as pathIndex << 16 | pathSegment, or -1 for none;
     * grabPath uses it to avoid landing straight back on that segment, and entering state 0 or
     * resetWorldState forgets it.
     */
    static int jumpOffSegment = -1;

    static int frameCounter;

    /**
     * Follower sprite created by spawnFollower; removed from the map when the stored power is
     * spent and carried into the next map by checkMapTransition.
     */
    private Sprite attachedSprite;

    /**
     * Counts down by one on every active frame until it reaches 0.
     */
    static int cooldown;

    /**
     * Speed tier 0, 1 or 2 and above; it selects the base run speeds 1536, 1792 and 2304 in
     * moveStep and the run sequences 0, 1 and 2 after landing.
     */
    static int segmentListIndex = 0;

    /**
     * Request for a speed-up; runBehavior turns it into speedingUp once the player is neither in
     * the air nor on a path, and moveStep clears both when the tier's base speed is exceeded.
     */
    static boolean speedUpPending = false;

    static boolean speedingUp = false;

    /**
     * Set by onHit when speed is halved; moveStep then grows speedX by 128, 192 or 256 per frame
     * instead of snapping back to the tier speed, and clears it once the player is braking from
     * above that speed again.
     */
    private static boolean regainingSpeed = false;

    /**
     * Set by pickFrame on segments with bit 0x100 and cleared on ground states 0 and 3; while set,
     * path max speed rises to 8960 and the camera drop target is 35.
     */
    static boolean sliding = false;

    /**
     * When true, cameraOffsetY is walked back to 0 even if a drop target applies; it clears once
     * the offset reaches 0 and the player is not both on a ramp and sliding.
     */
    public static boolean cameraReturning = false;

    /**
     * Previous posX and the count of calls in which posX did not change and speedY was 0; a count
     * above 25 calls resetToStart.
     */
    private static int stuckCheckX = 0;

    private static int stuckFrames = 0;

    /**
     * Whether the jump key is held in state 17, chosen fresh each frame.
     */
    private boolean riseHeld = false;

    /**
     * Set by bounceOff; runBehavior clears it once posY exceeds bouncedOnY by more than 20 units,
     * and resetJumpState clears both fields.
     */
    static boolean bounceActive = false;

    /**
     * Latches so sound 21 plays only once per stretch of fast downhill running or ramp riding;
     * each resets when its condition lapses or the player leaves the path.
     */
    private static boolean warnedHigh = false;

    private static boolean warnedEdge = false;

    /**
     * Ensures sound 21 plays once per speed-up in moveStep; reset when no speed-up is pending.
     */
    private static boolean speedUpSounded = false;

    static int bouncedOnY = 0;

    /**
     * Bit 2 of stateFlags; true after setup, false after resetWorldState. It selects the higher
     * max speeds and the larger braking steps of 672 instead of 160.
     */
    static boolean hasFullSpeed() {
        if ((stateFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates the follower only on the first call, at the player's pixel position on layer 1;
     * every call then restarts its sequence 5, clears the power slots and resets the screen focus
     * index.
     */
    public final void spawnFollower() {
        if (attachedSprite == null) {
            attachedSprite = new Sprite(map, 33, 22, posX >> 8, posY >> 8, null);
            attachedSprite.setLayer(1);
        }

        attachedSprite.setSequence(5, 14);
        Sprite.clearPowerSlots();
        GameScreen.focusIndex = -1;
    }

    /**
     * Forgets the jump-off segment and clears stateFlags, so hasFullSpeed is false until setup
     * runs again.
     */
    static void resetWorldState() {
        jumpOffSegment = -1;
        stateFlags = 0;
    }

    /**
     * Must run before runBehavior, since it allocates bounds and the 25 params slots that every
     * other method indexes. Slot 5 is the ring count scattered by onHit, slot 11 the air timer
     * drained by updateAirTimer from 20000, and slot 12 starts at 5000 and is pulled toward 2000
     * by each hit.
     */
    final void setup(int x, int y, int sheetId) {
        bounds = new int[4];
        state = 0;
        subState = 0;
        clearFlag(0x20000000);
        clearFlag(0x800000);
        setFlag(0x2000000);
        setFlag(0xC0000000);
        tileCollisionMode |= 0x4;

        // Stores pixel coordinates with 8 fractional bits; a spawn x of 100 becomes 25600.
        posX = x << 8;
        posY = y << 8;

        drawDepth = 20;
        type = 0;

        frameSet = Sprite.frameSetFor(sheetId);

        params = new int[25];
        params[5] = 0;
        params[7] = 30;

        params[11] = 20000;

        params[12] = 5000;

        // Shifts the screen's start offset left by the spawn pixel x.
        GameScreen.startOffset -= x;

        // The shared scratch sprite is created once and reused by later players.
        if (Sprite.scratchSprite == null) {
            Sprite.scratchSprite = new Sprite(map);
        }

        map.addSprite(this);

        updateBounds();

        // Value 10 sets bit 2, so hasFullSpeed reports true from the start.
        stateFlags = 10;
    }

    /**
     * States 1 and 2 are the path-riding states; moveAlongPath and grabPath choose 2 for ramp
     * paths (low nibble 1, segment without bit 0x1000) and 1 for others.
     */
    public final boolean isOnPath() {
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

    /**
     * Looks at the neighbouring segment in the travel direction and reports true only when it
     * exists and carries bit 0x100; at either end of the path, such as segment 0 travelling
     * backward, the index leaves range and the result is false.
     */
    final boolean canStepForward() {
        int nextTile = pathSegment;
        if (pathForward) {
            nextTile++;
        } else {
            nextTile--;
        }

        if (nextTile >= 0 && nextTile < Sprite.getSegmentCount(pathIndex)) {
            if ((Sprite.getSegmentFlags(pathIndex, nextTile) & 0x100) != 0) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * A ramp is a path whose flag low nibble is 1 while the player rides it; until
     * checkMapTransition sets rampsUnlocked, touching one disables that path and reports false.
     */
    final boolean isOnRamp() {
        if (isOnPath() && (Sprite.getPathFlags(pathIndex) & 0xF) == 1) {
            if (!GameScreen.rampsUnlocked) {
                Sprite.disablePath(pathIndex);
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Packs path and segment into one int before and after the two-argument moveAlongPath; only
     * when the player stayed on the same segment is the sequence re-picked, and flagBits is
     * reloaded from scratchBox[0], which pickFrame sets to flagBits on entry.
     */
    public final void followPath() {
        int before = (pathIndex << 16) + pathSegment;
        moveAlongPath(pathSpeed, 0);
        if (before == (pathIndex << 16) + pathSegment) {
            setSequence(pickFrame(sequenceIndex), 14);
            flagBits = Sprite.scratchBox[0];
        }
    }

    final void runBehavior() {
        // During countdown phase 2 of a timed stage the player moves right by 0x900 units, 9
        // pixels, per call with no vertical speed and nothing else runs; params[1] and params[3]
        // still update so the next normal call measures movement from here.
        if (GameScreen.timedStage && GameScreen.countdownPhase == 2) {
            posX += 0x900;
            speedY = 0;

            params[1] = speedY;
            params[3] = posX;

            return;
        }

        // Adds this call's horizontal travel to params[21]; it must read params[3] before the
        // snapshot below overwrites it. Skipped while flag 16384 is set.
        if (!hasFlag(16384)) {
            params[21] += posX - params[3];
        }

        // Snapshot of speeds in params[0..1] and position in params[3..4]; the path speed code
        // below reads params[0] to tell which way the player is moving.
        params[0] = this.speedX;
        params[1] = speedY;

        params[3] = posX;
        params[4] = posY;

        // pathX and pathY start at the current position so moveAlongPath advances from here.
        pathX = posX;
        pathY = posY;

        if (Sprite.anyPowerActive()) {
            Sprite.tickBonusTimers(GameCanvas.frameTime);
        }

        // While a cinematic plays or the countdown runs, no state update, movement or map
        // transition happens.
        if (!map.hasActiveCinematic() && !GameScreen.countdownRunning) {
            // The stored power fires on any of three key states, and only when no bonus is
            // running, input is free and power 10 is absent; the sound is 19 with power 5, 27 when
            // params[18] is 4, else 10.
            if (Sprite.hasStoredPower()
                    && Sprite.bonusState == 0
                    && !GameScreen.restricted
                    && !Sprite.player.map.hasActiveCinematic()
                    && (GameScreen.isKeyState(0x80000, false) || GameScreen.isKeyState(262144, false)
                            || GameScreen.isKeyState(1, false))
                    && !Sprite.hasPower(10)
                    && !GameScreen.inputBlocked) {
                if (Sprite.hasPower(5)) {
                    GameScreen.playSound(19);
                } else if (Sprite.player.params[18] == 4) {
                    GameScreen.playSound(27);
                } else {
                    GameScreen.playSound(10);
                }

                Sprite.useStoredPower();
                if (attachedSprite != null) {
                    map.markRemoved(attachedSprite);
                    attachedSprite = null;
                }
            }

            if (cooldown > 0) {
                cooldown--;
            }

            updateAirTimer();

            // params[9] is the post-hit timer that onHit sets to 1500; while positive further hits
            // are ignored and drawActor shows the hit overlay, and above 1250 pollJumpKey refuses
            // jumps.
            if (params[9] > 0) {
                params[9] -= GameCanvas.frameTime;
            }

            drawDepth = 20;

            // State 20 is terminal: set by checkPendingExit, resetToStart and updateAirTimer. When
            // its sequence ends a timed stage stops music, plays sound 6 and opens dialog 49;
            // other stages freeze the camera. Nothing else updates.
            if (state == 20) {
                clearFlag(0x2000000);
                if (hasSequenceEnded()) {
                    if (GameScreen.timedStage) {
                        GameScreen.stopMusic();
                        GameScreen.playSound(6);
                        GameScreen.openDialog(49);
                        return;
                    }

                    GameScreen.setCameraFreeze();
                }

                return;
            }

            // Tile bit 0x20 under the player ends the run through resetToStart with sound 22 and
            // skips the rest of the frame, unless power 5 is held, in which case the player is
            // launched upward at -10240.
            boolean drowned = false;
            if ((tileFlags[2][0] & 0x20) != 0) {
                if (!Sprite.hasPower(5)) {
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
                    updateGrounded();
                    break;
                case 1:
                    handleDefault();
                    break;
                case 2:
                    handleDefault();
                    break;
                case 3:
                    // State 3 means standing on the sprite stored by landOnPlatform; as soon as
                    // that sprite stops touching, the player drops into air state 16.
                    if (standingOn == null || !standingOn.touches(this, false)) {
                        standingOn = null;
                        setState(16, 0);
                    } else {
                        updateGrounded();
                    }
                    break;
                // Air state: region entry, landing, held rise, sequence unwinding and hold timing
                // are handled here, gravity later in the second switch.
                case 16: {
                    int previousSequence = sequenceIndex;

                    if (standingOn != null && !standingOn.touches(this, true)) {
                        standingOn = null;
                    }

                    int hazard;
                    // findRegion gives a region index or a negative value; subState bit 0x8000
                    // latches being inside so the effect spawns only on entry, at the y stored in
                    // regions[hazard][1]. Inside, the air timer drains a second time per frame;
                    // outside it refills to 20000.
                    if ((hazard = map.findRegion(this)) >= 0 && (subState & 0x8000) == 0) {
                        spawnEffect(0x40000000, 0, 119, posX >> 8,
                                map.regions[hazard][1] >> 8, 30);
                    }

                    if (hazard >= 0) {
                        subState |= 0x8000;
                        updateAirTimer();
                    } else {
                        subState &= ~0x8000;

                        params[11] = 20000;
                    }

                    // Landing on a tile with bit 0x10 while vertical speed is 0 snaps posY to a
                    // 10-pixel grid row. With bounds[3] of 0 and posY 12800: adding 256 gives
                    // 13056, 13056 / 2560 is 5, and 12800 - 256 leaves 12544.
                    if (speedY == 0 && (tileFlags[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        if (state == 16) {
                            setState(0, 0);
                            recoverFall();
                            speedY = 0;
                        }

                        posY += bounds[3] + 256;
                        posY = posY / 2560 * 2560 - 256 - bounds[3];
                    } else {
                        // Once the rise ends, sequence 133 hands over to 134.
                        if (speedY >= 0 && previousSequence == 133) {
                            setSequence(134, 14);
                        }

                        // Holding the jump key keeps a flying character rising.
                        if (speedY <= 0
                                && (subState & 0x200) != 0
                                && GameScreen.hasFlagB(GameScreen.currentStage)) {
                            if (GameScreen.isKeyState(params[2], true)
                                    && (subState & 0x200) != 0) {
                                // Each held frame adds -640 up to a cap of -7680; releasing clears
                                // bit 0x200, which stays clear until an air press sets 0x601
                                // again.
                                speedY -= 640;
                                if (speedY < -7680) {
                                    speedY = -7680;
                                }
                            } else {
                                subState &= ~0x200;
                            }
                        }

                        // A finished slope variant steps one sequence lower and falls back to its
                        // base below the range start. Sequence 15 (base 0) becomes 14, which is
                        // still 13 or more; sequence 13 becomes 12 and so returns to 0; sequence
                        // 40 becomes 39 and returns to 4.
                        if (hasSequenceEnded()) {
                            int baseFrame;
                            int frame;
                            if ((baseFrame = baseSequenceOf(frame = sequenceIndex)) != frame) {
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

                        // Once the player stops rising and is not in any listed sequence or any
                        // subState bit 0x1C0 or 4, the fall sequence starts: 6 when bits 0x21 are
                        // set, else 7, and flag 4096 is set.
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

                            // Flag bit 1 clear means facing right; the player turns whenever
                            // facing disagrees with the sign of speedX.
                            if (!hasFlag(1) && speedX < 0
                                    || hasFlag(1) && speedX > 0) {
                                turnAround();
                            }
                        }

                        // holdTimer counts down one per frame; at 0 the hold ends and the player
                        // returns to plain air with subState 16, using sequence 7 if already
                        // falling.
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
                // Vertical control: a held key gives -3072, otherwise speed grows by 512 per
                // frame. The cap is checked before adding, so 2816 becomes 3328 once and then
                // 3072. A move that would reach params[23] or params[24] is cancelled.
                case 17: {
                    if (sequenceIndex != 5) {
                        setSequence(5, 14);
                    }

                    // During any countdown phase the sequence is kept but speedY is left as it is.
                    if (GameScreen.countdownPhase > 0) {
                        break;
                    }

                    if (pollJumpKey(true)) {
                        riseHeld = true;
                    } else {
                        riseHeld = false;
                    }

                    int climb;
                    if (riseHeld) {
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

                    // This second poll, with held false, only chooses whether sound 26 plays; it
                    // also rewrites params[2].
                    if (pollJumpKey(false)) {
                        GameScreen.playSound(26);
                    }

                    clampToCameraZone();

                    speedY = climb;
                    break;
                }
                // Hurt state set by onHit. Ground handling runs first; a landing on a bit 0x10
                // tile snaps posY to a 10-pixel row, returns to state 0 with the tier's run
                // sequence, and checkPendingExit may then switch to state 20.
                case 19:
                    updateGrounded();
                    if (speedY == 0 && (tileFlags[2][0] & 0x10) != 0) {
                        posY += bounds[3];
                        posY += bounds[3] + 256;
                        // Same grid as the air landing, computed in pixels: posY 13056 becomes 51
                        // pixels, 51 / 10 * 10 is 50, giving 12800 - 256 minus bounds[3].
                        posY = ((posY >> 8) / 10 << 8) * 10 - 256
                                - bounds[3];
                        setState(0, 0);

                        if (segmentListIndex == 0) {
                            setSequence(0, 14);
                        } else if (segmentListIndex == 1) {
                            setSequence(1, 14);
                        } else if (segmentListIndex >= 2) {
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
                            // While the hit sequence 135 has not finished, the hold is kept even
                            // though its timer has run out.
                            if (sequenceIndex == 135 && !isAtEnd()) {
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

                    // Gravity in the hurt state is a flat 256 per frame with no cap here.
                    speedY += 256;
                    break;
                default:
                    break;
            }

            // Speed caps with full speed: sequence 4 gives 3840, ramps 6400, sliding paths 8960,
            // other paths 3840, free movement 6656. Without it: 1536 on paths with flag 0x800,
            // else 1962.
            if (hasFullSpeed()) {
                if (sequenceIndex == 4) {
                    maxSpeed = 3840;
                } else if (isOnPath()) {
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
                if (isOnPath() && (Sprite.getPathFlags(pathIndex) & 0x800) != 0) {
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

            // bounceActive ends once posY is more than 20 units, under one pixel, below
            // bouncedOnY.
            if (bouncedOnY + 20 < posY && bounceActive) {
                bounceActive = false;
            }

            // Flag 65536 makes drawActor draw an overlay; it is cleared here every frame except on
            // flagB stages after phaseTwo, and code below sets it again where it applies.
            if (!GameScreen.hasFlagB(GameScreen.currentStage) || !phaseTwo) {
                clearFlag(65536);
            }

            if (isOnPath()) {
                // Fast path running triggers the downhill checks; the speed thresholds are 1792,
                // 2048 and 2560 for tiers 0, 1 and 2 or above.
                if ((segmentListIndex == 0 && getSpeed() > 1792)
                        || (segmentListIndex == 1 && getSpeed() > 2048)
                        || (segmentListIndex >= 2 && getSpeed() > 2560)) {
                    Sprite.loadSegment(pathIndex, pathSegment);

                    // rise is segStartY minus segEndY in pixels; below -10 means the end's y is
                    // more than 10 pixels larger than the start's.
                    int rise = (Sprite.segStartY - Sprite.segEndY) >> 8;
                    boolean steep = (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0;

                    if (rise < -10 && !steep) {
                        setSequence(4, 14);
                        setFlag(65536);

                        if (!warnedHigh) {
                            warnedHigh = true;

                            // The sound plays only when rise is below -50 or above -30, so a rise
                            // of -40 sets the sequence and flag silently.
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

            // A pending speed-up starts only while the player is neither in the air nor riding a
            // path.
            if (speedUpPending && (state != 16 && !isOnPath())) {
                speedingUp = true;
            }

            // Restart when the player has not moved for too many frames.
            if (!Sprite.player.map.hasActiveCinematic() && !hasFlag(32768)) {
                // posX is compared with its value from the last checked frame; 26 such frames in a
                // row with zero speedY call resetToStart. Flag 32768 or a cinematic pauses the
                // check without resetting the count.
                if (posX - stuckCheckX == 0 && speedY == 0) {
                    stuckFrames++;
                    if (stuckFrames > 25) {
                        resetToStart();
                    }
                } else {
                    stuckFrames = 0;
                }

                stuckCheckX = posX;
            }

            // Free horizontal speed is regulated only off-path and when no hold, trick, carry or
            // boost is active and subState bits 0xC0 are clear.
            if (!isOnPath() && !Sprite.holdActive && !GameScreen.trickActive
                    && !GameScreen.carryActive && !GameScreen.boostActive && (subState & 0xC0) == 0) {
                moveStep();
            }

            // Camera offsets move in steps of 10 toward targets taken from the path tag and ramp
            // or sliding status, so they can overshoot: from 20 toward 25 the x offset goes to 30
            // and then stays.
            if (state != 16) {
                int cameraShiftTarget = Sprite.getPathTag(pathIndex);
                int cameraDropTarget;

                if (isOnRamp()) {
                    cameraDropTarget = 50;
                } else if (sliding) {
                    cameraDropTarget = 35;
                } else {
                    cameraDropTarget = 0;
                }

                // A negative tag, such as the value for no path, leaves both offsets where they
                // are.
                if (cameraShiftTarget >= 0) {
                    if (cameraShiftTarget > 0) {
                        if (GameScreen.cameraOffsetX < cameraShiftTarget) {
                            GameScreen.cameraOffsetX += 10;
                        }
                    } else {
                        if (GameScreen.cameraOffsetX > 0) {
                            GameScreen.cameraOffsetX -= 10;
                        }
                    }

                    // The drop target is 50 on a ramp, 35 when sliding and 0 otherwise; 0 or
                    // cameraReturning walks the y offset back up.
                    if (cameraDropTarget <= 0 || cameraReturning) {
                        if (GameScreen.cameraOffsetY > 0) {
                            GameScreen.cameraOffsetY -= 10;
                        }
                        if (GameScreen.cameraOffsetY == 0
                                && (!isOnRamp() || !sliding)) {
                            cameraReturning = false;
                        }
                    } else {
                        if (GameScreen.cameraOffsetY < cameraDropTarget) {
                            GameScreen.cameraOffsetY += 10;
                        }
                    }
                }
            }

            // Second switch: ground speed, path speed and air gravity, applied after maxSpeed has
            // been chosen.
            switch (state) {
                case 0:
                case 3:
                    sliding = false;

                    resetJumpState();

                    // Sequence 9 brakes through applyDelta by 672 with full speed or 160 without;
                    // otherwise the run sequence is promoted by the current horizontal speed.
                    if (sequenceIndex == 9) {
                        if (hasFullSpeed()) {
                            applyDelta(672, false, maxSpeed);
                        } else {
                            applyDelta(160, false, maxSpeed);
                        }
                    } else {
                        pickRunSequence(Math.abs(speedX));
                    }

                    break;
                case 1:
                case 2: {
                    resetJumpState();

                    // Paths with flag 0x2000 fix pathSpeed at 5120 and skip all acceleration,
                    // braking and fall-off checks.
                    if ((Sprite.getPathFlags(pathIndex) & 0x2000) != 0) {
                        pathSpeed = 5120;
                        break;
                    }

                    // pickRunSequence reports whether the run sequence is settled; segments with
                    // bit 0x100 count as settled regardless.
                    boolean settled = pickRunSequence(pathSpeed);
                    if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0) {
                        settled = true;
                    }

                    if (settled) {
                        // pushing means moving the way the player faces, or standing still; on
                        // back-slope segments (bit 0x8000) it is inverted. Facing right with
                        // params[0] of -300 gives false, which becomes true on a back slope.
                        // Sliding forces it true.
                        boolean backSlope = (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0;
                        boolean facingRight = !hasFlag(1);
                        boolean movingRight = params[0] > 0;
                        boolean pushing = params[0] == 0 ? true
                                : (facingRight ? movingRight : !movingRight);

                        if (backSlope) {
                            pushing = !pushing;
                        }

                        if (pushing && !backSlope) {
                            Sprite.loadSegment(pathIndex, pathSegment);
                            if (Sprite.segStartX != Sprite.segEndX) {
                                Sprite.loadSegment(pathIndex, 0);
                            }
                        }

                        if (sliding) {
                            pushing = true;
                        }

                        // Acceleration while pushing: bit 0x800 segments without 0x100 add 512 on
                        // ramps or 256 elsewhere, bit 0x200 segments add 768, and otherwise only
                        // falling adds 256 when sliding or 384.
                        if (pushing) {
                            if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x800) != 0
                                    && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) == 0) {
                                if (isOnRamp()) {
                                    pathSpeed += 512;
                                } else {
                                    pathSpeed += 256;
                                }
                            } else if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0) {
                                pathSpeed += 768;
                            } else if (speedY > 0) {
                                if (sliding) {
                                    pathSpeed += 256;
                                } else {
                                    pathSpeed += 384;
                                }
                            }
                        } else if (isOnPath()
                                && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x200) == 0) {
                            // Not pushing on a segment without bit 0x200: braking takes 672 or
                            // 160, and subState 2 takes 256 unless the segment is steep.
                            if (sequenceIndex == 9) {
                                if (hasFullSpeed()) {
                                    pathSpeed -= 672;
                                } else {
                                    pathSpeed -= 160;
                                }
                            } else if (pathSpeed > 6656) {
                                if (cooldown <= 0) {
                                }
                            } else if (subState == 2) {
                                if (!onSteepSegment()) {
                                    pathSpeed -= 256;
                                }
                            } else {
                                onSteepSegment();
                            }
                        }

                        // Clamp to the range 0 to maxSpeed; 7000 on a ramp becomes 6400.
                        if (pathSpeed < 0) {
                            pathSpeed = 0;
                        }

                        if (pathSpeed > maxSpeed) {
                            pathSpeed = maxSpeed;
                        }

                        // Braking ends the path update here, before the fall-off checks.
                        if (sequenceIndex == 9) {
                            break;
                        }
                    }

                    if (isOnPath()) {
                        if (pathSpeed < 0) {
                            pathSpeed = 0;
                        }

                        if (pathSpeed > maxSpeed) {
                            pathSpeed = maxSpeed;
                        }

                        // Too slow to hold on: slip back or fall off the path.
                        if (pathSpeed < 1536
                                || pathSpeed < 1843 && (Sprite.getPathFlags(pathIndex) & 0x1000) != 0) {
                            // On bit 0x200 segments a full stop turns the player around and
                            // restarts at 384.
                            if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0) {
                                if (pathSpeed == 0) {
                                    turnAround();
                                    pathSpeed += 384;
                                    break;
                                }
                            } else if (((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0
                                    || (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0)
                                    && (speedY <= 0 || (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0)) {
                                // Too slow on a back-slope or bit 0x100 segment: the player
                                // detaches when the segment's horizontal extent times 4 exceeds
                                // its vertical extent, so 3 by 10 pixels detaches (12 > 10) but 2
                                // by 10 does not.
                                Sprite.loadSegment(pathIndex, pathSegment);
                                if (Math.abs(Sprite.segStartX - Sprite.segEndX) << 2 > Math
                                        .abs(Sprite.segStartY - Sprite.segEndY)) {
                                    Sprite.computeNormal(2560, pathIndex, pathSegment);
                                    // Launch speed comes from the normal that computeNormal leaves
                                    // in scratchBox, x scaled to three quarters unless that drops
                                    // below 768 in size: 800 would give 600, so 800 is kept.
                                    speedX = Sprite.scratchBox[0] * 3 / 4;
                                    if (Math.abs(speedX) < 768) {
                                        speedX = Sprite.scratchBox[0];
                                    }

                                    if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0) {
                                        speedX = 0;
                                    }

                                    speedY = Sprite.scratchBox[1];
                                    // subState 192 sets bits 0x40 and 0x80, which keep moveStep
                                    // and the fall-sequence switch from running; the position
                                    // moves to the bounds' horizontal centre and bottom before
                                    // leaving the path.
                                    setState(16, 192);
                                    posX += (bounds[0] + bounds[2]) / 2;
                                    posY += bounds[3];
                                    setSequence(7, 14);
                                    pathIndex = -1;
                                    break;
                                }
                            }
                        }

                        // At a standstill subState 2 reverses direction; on a steep segment
                        // computeSlopeGain sets the slide and speed restarts at 1024, otherwise
                        // the idle sequence plays and checkDirection re-aims travel from the
                        // facing.
                        if (pathSpeed == 0) {
                            if (subState == 2) {
                                pathForward = !pathForward;

                                setSequence(2, 0);
                            }

                            setSubState(0);

                            boolean realign = true;

                            if (onSteepSegment()) {
                                computeSlopeGain();

                                pathSpeed = 1024;
                                realign = false;
                            } else if (sequenceIndex != 8 && sequenceIndex != 4) {
                                setSequence(2, 256);
                            }

                            if (realign) {
                                pathForward = checkDirection(pathIndex,
                                        pathSegment, 0, 0,
                                        !hasFlag(1));
                            }
                        }

                        // Sequences 95 to 103 on a bit 0x100 segment lose 1024 path speed per
                        // frame.
                        if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0
                                && sequenceIndex >= 95 && sequenceIndex <= 103) {
                            pathSpeed -= 1024;
                        }
                    }
                    break;
                }
                case 16: {
                    // Each further jump press advances one phase of the air jump chain.
                    if (pollJumpKey(false) && !phaseOne) {
                        // The first press jumps only from subState 0 or with bits 0x100 or 0x10;
                        // phaseOne is set either way, so the press is spent.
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
                        jumpFrames = 0;
                    } else if (phaseOne && pollJumpKey(false) && !phaseTwo) {
                        // Second press: flagA stages stop vertical motion and double speedX, 1500
                        // becoming 3000, for a horizontal dash; flagB stages push up by -1781 with
                        // flag 65536; other stages jump at -2805 and spawn an effect offset by
                        // jumpOffset.
                        if (segmentListIndex == 0) {
                            jumpOffset = 15;
                        } else if (segmentListIndex == 1) {
                            jumpOffset = 20;
                        } else if (segmentListIndex >= 2) {
                            jumpOffset = 35;
                        }

                        if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                            speedY = 0;
                            speedX <<= 1;

                            setSequence(137, 14);

                            if (!Sprite.player.hasFlag(16384)) {
                                GameScreen.playSound(21);
                            }
                        } else if (GameScreen.hasFlagB(GameScreen.currentStage)) {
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

                        // 0x601 sets bits 1, 0x200 and 0x400; bit 0x200 enables the held rise on
                        // flagB stages.
                        subState |= 0x601;

                        phaseTwo = true;
                        jumpFrames = 0;
                    } else if (phaseTwo && pollJumpKey(false) && !phaseThree) {
                        speedY = -2805;
                        subState |= 0x601;
                        if (!GameScreen.hasFlagA(GameScreen.currentStage)) {
                            if (GameScreen.hasFlagB(GameScreen.currentStage)) {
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
                        jumpFrames = 0;

                        if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                            GameScreen.playSound(23);
                        } else {
                            GameScreen.playSound(24);
                        }
                    } else if (phaseThree && pollJumpKey(false) && !phaseFour) {
                        // Phases four to six act only on flagB stages, each pushing up by -1781;
                        // elsewhere the press is ignored and the phase stays unset.
                        if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                            speedY = -1781;
                            subState |= 0x601;
                            setSequence(137, 14);

                            phaseFour = true;
                            jumpFrames = 0;

                            GameScreen.playSound(23);
                        }
                    } else if (phaseFour && pollJumpKey(false) && !phaseFive) {
                        if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                            speedY = -1781;
                            subState |= 0x601;
                            setSequence(137, 14);

                            phaseFive = true;
                            jumpFrames = 0;

                            GameScreen.playSound(23);
                        }
                    } else if (phaseFive && pollJumpKey(false) && !phaseSix
                            && GameScreen.hasFlagB(GameScreen.currentStage)) {
                        speedY = -1781;
                        subState |= 0x601;
                        setSequence(137, 14);
                        phaseSix = true;
                        jumpFrames = 0;
                        GameScreen.playSound(23);
                    }

                    // Gravity applies unless subState bit 0x100 is set; the base is 550 per frame.
                    if ((subState & 0x100) == 0) {
                        int gravity = 550;
                        if ((subState & 1) != 0) {
                            // The dash length in frames per tier: 7, 6, then 9. During it on flagA
                            // stages no gravity is added, so speedY stays at the 0 set by the
                            // second press.
                            int dashFrames = 7;
                            if (segmentListIndex == 1) {
                                dashFrames = 6;
                            } else if (segmentListIndex >= 2) {
                                dashFrames = 9;
                            }

                            if (GameScreen.hasFlagA(GameScreen.currentStage) && phaseTwo
                                    && !phaseThree && jumpFrames <= dashFrames) {
                                if (sequenceIndex == 137 && hasSequenceEnded()) {
                                    setFlag(65536);
                                    setSequence(138, 14);
                                }

                                if (sequenceIndex == 138) {
                                    setFlag(65536);
                                }
                            } else {
                                // Frames 3 to 13 use 275; frame 5 adds 512 on tiers 0 and 1 for
                                // 787, and on flagB tier 2 before phaseTwo it subtracts 128 for
                                // 147. Tier 0 therefore runs 550, 550, 550, 275, 275, 787, then
                                // 275 up to frame 13.
                                if (jumpFrames > 2 && jumpFrames < 14) {
                                    gravity = 275;
                                    if (jumpFrames == 5 && segmentListIndex < 2) {
                                        gravity += 512;
                                    }

                                    if (GameScreen.hasFlagB(GameScreen.currentStage)
                                            && jumpFrames == 5
                                            && segmentListIndex == 2 && phaseOne
                                            && !phaseTwo) {
                                        gravity -= 128;
                                    }
                                }

                                // flagB glide after phase two: a zero speed becomes 768, the first
                                // frame halves gravity while rising, and from 1024 downward speed
                                // gravity drops to 64.
                                if (GameScreen.hasFlagB(GameScreen.currentStage) && phaseTwo) {
                                    if (speedY == 0 && phaseTwo) {
                                        speedY = 768;
                                    } else if (speedY < 0 && phaseTwo
                                            && jumpFrames == 1) {
                                        gravity /= 2;
                                    } else if (speedY >= 1024) {
                                        gravity = 64;
                                    }

                                    if (speedY >= 3328) {
                                        speedY = 3328;
                                    }

                                    if (sequenceIndex == 137 && hasSequenceEnded()) {
                                        setSequence(138, 14);
                                    }
                                }

                                speedY += gravity;

                                // Falls are capped at 2805 per frame.
                                if (speedY > 2805) {
                                    speedY = 2805;
                                }

                                // On flagA stages the dash ends after dashFrames with sequence
                                // 139, and after a third press sequence 139 returns to 4 when it
                                // finishes.
                                if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                                    if (jumpFrames > dashFrames && !phaseThree
                                            && phaseTwo) {
                                        clearFlag(65536);

                                        setSequence(139, 142);
                                    }

                                    if (phaseThree
                                            && sequenceIndex == 139
                                            && hasSequenceEnded()) {
                                        setSequence(4, 14);
                                    }
                                } else if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                                    if (jumpFrames > 10) {
                                        clearFlag(65536);
                                    }
                                } else {
                                    if (phaseTwo || phaseThree) {
                                        if (jumpFrames > 2) {
                                            setSequence(4, 14);
                                        }
                                    }
                                }
                            }

                            // While a trick is running and the chain has started, a trick count
                            // above 1 asks for a HUD refresh.
                            if (GameScreen.trickActive && phaseOne
                                    && GameScreen.trickCount > 1) {
                                GameScreen.refreshHud = true;
                            }

                            jumpFrames++;
                        } else if ((subState & 2) != 0) {
                            // Bit 2 adds plain gravity of 550 with no cap in this branch.
                            speedY += 550;
                        } else if ((subState & 0x10) != 0) {
                            // Bit 0x10 is the trick spin; its third frame relaunches the player at
                            // -2805 before gravity is added.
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
                                if (jumpFrames > 2) {
                                    setSequence(4, 14);
                                }
                            }

                            // Without bit 1 the reduced-gravity window is shorter, frames 3 to 8.
                            if (jumpFrames > 2 && jumpFrames < 9) {
                                gravity = 275;
                                if (jumpFrames == 5 && segmentListIndex < 2) {
                                    gravity += 512;
                                }
                            }

                            speedY += gravity;

                            jumpFrames++;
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

            // Only upward speed after the first jump on flagB stages counts toward the climb limit
            // checked in pollJumpKey.
            if (speedY < 0 && GameScreen.hasFlagB(GameScreen.currentStage) && phaseOne && !hasFlag(16384)) {
                climbTotal += speedY;
            }

            checkMapTransition();
        }
    }

    /**
     * When the player's pixel x passes the next map's offsetX, the player and its companions move
     * there; the old map loses the player before compacting, and the new one is depth sorted after
     * every add.
     */
    final void checkMapTransition() {
        if (map.nextMap == null) {
            return;
        }

        if ((posX >> 8) > map.nextMap.offsetX) {
            map.markRemoved(this);
            map.compactSprites();

            Sprite.player.clearFlag(0x40000);

            Sprite carried = null;

            // Keeps the last type 64 sprite in the array that lies inside the wide view bounds; a
            // later match overwrites an earlier one.
            for (int index = 0; index < map.activeCount; index++) {
                Sprite candidate;
                if ((candidate = map.activeSprites[index]).type == 64
                        && Sprite.inBounds(candidate.posX, candidate.posY, GameScreen.wideViewBounds)) {
                    carried = candidate;
                }
            }

            Sprite companionItem = null;
            if (GameScreen.hasFlagE(GameScreen.currentStage)) {
                for (int index = 0; index < map.activeCount; index++) {
                    Sprite candidate;
                    if ((candidate = map.activeSprites[index]).type == 59
                            && Sprite.inBounds(candidate.posX, candidate.posY, GameScreen.wideViewBounds)) {
                        companionItem = candidate;
                    }
                }
            }

            // The map switches before any add, so every addSprite below targets the new map; the
            // boss also has its map field moved.
            map = map.nextMap;
            index = map.sectionId;

            if (Sprite.bossSprite != null) {
                Sprite.bossSprite.map = map;

                map.addSprite(Sprite.bossSprite);

                // The companion item is carried only when a boss exists on flagE stages.
                if (GameScreen.hasFlagE(GameScreen.currentStage) && companionItem != null) {
                    map.addSprite(companionItem);
                }
            }

            if (carried != null) {
                map.addSprite(carried);
            }

            map.addSprite(this);

            if (attachedSprite != null) {
                map.addSprite(attachedSprite);
            }

            map.sortByDepth(0, map.spriteCount - 1);

            if (!GameScreen.hasFlagE(GameScreen.currentStage)) {
                GameMap.forceRefresh = false;
            }

            // The new camera limit is the layer height from layerAttributes[screenSlot][6] minus
            // the screen height.
            GameScreen.cameraMaxY = SoundManager.layerAttributes[map.screenSlot][6]
                    - GameCanvas.screenHeight;

            // Settings are saved on transitions once more than 4 maps have been visited.
            if (GameScreen.mapsVisited > 4) {
                GameScreen.saveSettings();
            }

            if (!GameScreen.rampsUnlocked) {
                GameScreen.rampsUnlocked = true;
            }
        }
    }

    /**
     * For type 0, leaving the path states while Sprite.player is off-path and the state's sign bit
     * is clear turns on collision bits 0x70 and drops the path; otherwise those bits clear and
     * paths with flag 0x1000 play sequence 64. Entering state 0 forgets the jump-off segment.
     */
    public final void setState(int newState, int newSubState) {
        this.state = newState;
        setSubState(newSubState);
        if (type == 0) {
            if (!Sprite.player.isOnPath()
                    && (this.state & 0x80000000) == 0) {
                tileCollisionMode |= 0x70;
                pathIndex = -1;
            } else {
                tileCollisionMode &= ~0x70;
                if (isOnPath() && (Sprite.getPathFlags(pathIndex) & 0x1000) != 0) {
                    setSequence(64, 14);
                }
            }

            if (this.state == 0) {
                jumpOffSegment = -1;
            }
        }
    }

    /**
     * Pulls free horizontal speed toward the tier base of 1536, 1792 or 2304: braking by 672 above
     * 2304, by 336 above 1792, else 192. In tier 0, 2000 drops to 1664 and then, being within 192
     * of 1536, snaps to 1536.
     */
    private void moveStep() {
        if (segmentListIndex == 0) {
            if (Math.abs(getSpeed()) - 1536 >= 192) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                regainingSpeed = false;
                return;
            }

            if (regainingSpeed) {
                speedX += 128;
                return;
            }

            // Within 192 of the base, speed is set to the base in the facing direction unless a
            // hit left regainingSpeed set.
            setSpeed(1536, true);
            return;
        }

        if (segmentListIndex == 1) {
            // Tier 1 brakes only when no speed-up is pending; a pending one keeps the faster speed
            // so the speed-up below can run.
            if (Math.abs(getSpeed()) - 1792 >= 192 && !speedUpPending) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                speedUpPending = false;
                regainingSpeed = false;
                return;
            }

            if (!speedUpPending) {
                speedUpSounded = false;
                if (hasFlag(65536)) {
                    clearFlag(65536);
                }

                if (regainingSpeed) {
                    speedX = speedX + 128 + 64;
                    return;
                }

                setSpeed(1792, true);
                return;
            }

            // A speed-up adds 64 per frame with flag 65536 and sound 21 once; from 1536 it takes
            // five frames, 1600 to 1856, to pass 1792 and finish.
            if (speedingUp) {
                speedX += 64;
                setSequence(1, 14);
                setFlag(65536);

                if (!speedUpSounded && !GameScreen.quietMode) {
                    speedUpSounded = true;
                    GameScreen.playSound(21);
                }

                if (Math.abs(getSpeed()) > 1792) {
                    speedingUp = false;
                    speedUpPending = false;
                    return;
                }
            }
        } else if (segmentListIndex >= 2) {
            // Tier 2 brakes from above 2304, so only the 672 step applies there, and a pending
            // speed-up suspends braking.
            if (Math.abs(getSpeed()) > 2304 && !speedUpPending) {
                if (Math.abs(getSpeed()) > 2304) {
                    speedX -= 672;
                } else if (Math.abs(getSpeed()) > 1792) {
                    speedX -= 336;
                } else {
                    speedX -= 192;
                }

                speedUpPending = false;
                regainingSpeed = false;
                return;
            }

            if (speedUpPending) {
                if (speedingUp) {
                    speedX += 64;
                    setSequence(2, 14);
                    setFlag(65536);

                    if (!speedUpSounded && !GameScreen.quietMode) {
                        speedUpSounded = true;
                        GameScreen.playSound(21);
                    }

                    if (Math.abs(getSpeed()) > 2304) {
                        speedingUp = false;
                        speedUpPending = false;
                        return;
                    }
                }
            } else {
                speedUpSounded = false;
                if (hasFlag(65536)) {
                    clearFlag(65536);
                }

                if (regainingSpeed) {
                    speedX += 256;
                    return;
                }

                setSpeed(2304, true);
            }
        }
    }

    /**
     * Promotes the run sequence by speed until it settles or stops changing: 0 goes to 1 at 1792,
     * 1 goes to 2 at 2304. From 0 at 2500 it moves to 1, then to 2, then reports settled. On a
     * path slope variants are read through their base.
     */
    private boolean pickRunSequence(int speed) {
        boolean settled;
        int startSequence;
        // A case that calls setSequence and continues loops again; continuing without a change
        // ends the loop unsettled, which is how sequence 8 at speed 0 returns false.
        do {
            settled = false;
            int frame = startSequence = sequenceIndex;
            if (isOnPath()) {
                frame = baseSequenceOf(sequenceIndex);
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

    /**
     * Called every frame on ground and path states, so landing clears the jump chain, the
     * remembered jump key in params[2] and the climb sum.
     */
    public final void resetJumpState() {
        phaseSix = false;
        phaseFive = false;
        phaseFour = false;
        phaseThree = false;
        phaseTwo = false;
        phaseOne = false;
        jumpFrames = 0;
        params[2] = 0;
        climbTotal = 0;

        // A hold in progress ends with one speed regulation step.
        if (Sprite.holdActive) {
            moveStep();
            Sprite.holdActive = false;
        }

        // Ending any launch, trick, spring or carry also zeroes the spin count and refreshes the
        // HUD and score.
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

        if (bounceActive) {
            bouncedOnY = 0;
            bounceActive = false;
        }
    }

    /**
     * A segment counts as steep when it has bit 0x8000; on ramp segments without bit 0x1000 the
     * ramp rules apply, and elsewhere its angle, converted to degrees by * 360 >> angleShift, must
     * be at least 50.
     */
    private boolean onSteepSegment() {
        if (pathIndex < 0) {
            return false;
        }

        int segFlags = Sprite.getSegmentFlags(pathIndex, pathSegment);
        if ((segFlags & 0x8000) != 0) {
            return true;
        }

        Sprite.loadSegment(pathIndex, pathSegment);
        int width = (Math.abs(Sprite.segStartX - Sprite.segEndX)) >> 8;
        int height = (Math.abs(Sprite.segStartY - Sprite.segEndY)) >> 8;

        if ((Sprite.getPathFlags(pathIndex) & 0xF) == 1
                && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
            // Bit 0x400 segments report false when segStartY > segEndY and posX is right of the
            // midpoint, or segStartY < segEndY and posX is left of it; other ramp segments defer
            // to whether pickFrame gives a nonzero frame.
            if ((segFlags & 0x400) != 0) {
                if (Sprite.segStartY > Sprite.segEndY && posX > (Sprite.segStartX + Sprite.segEndX) / 2
                        || (Sprite.segStartY < Sprite.segEndY && posX < (Sprite.segStartX + Sprite.segEndX) / 2)) {
                    return false;
                }
            } else {
                if (pickFrame(0) != 0) {
                    return true;
                }

                return false;
            }

            // On ramps a rise of at least half the run counts as steep: 6 pixels high over 10 wide
            // is steep, 4 over 10 is not.
            if (height >= width / 2) {
                return true;
            }

            return false;
        }

        if ((GameCanvas.angleOf(width, height) * 360) >> GameSettings.angleShift >= 50) {
            return true;
        }

        return false;
    }

    /**
     * Stores in pathRemainder a signed per-frame slope speed: magnitude 512, 384 in state 2, 2560
     * on bit 0x4000 segments and 0 on bit 0x100 segments, scaled by the segment's steepness and
     * signed by travel direction.
     */
    public final void computeSlopeGain() {
        int slopeGain = 512;
        if (state == 2) {
            slopeGain = 384;
        }

        if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x4000) != 0) {
            slopeGain = 2560;
        }

        if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0) {
            slopeGain = 0;
        }

        int path = pathIndex;
        int tile = pathSegment;
        boolean forward = pathForward;

        int speed = slopeGain;

        Sprite.loadSegment(path, tile);

        // Flat segments give no slope speed; vertical ones give the full magnitude.
        if (Sprite.segStartY == Sprite.segEndY) {
            speed = 0;
        } else {
            // For vertical segments the sign flips when segStartY < segEndY differs from the
            // travel direction.
            if (Sprite.segStartX == Sprite.segEndX) {
                if ((Sprite.segStartY < Sprite.segEndY ^ forward)) {
                    speed = -speed;
                }
            } else {
                int width = Math.abs(Sprite.segStartX - Sprite.segEndX);
                int height = Math.abs(Sprite.segStartY - Sprite.segEndY);
                // Scales by height over approximate length in pixels: 40 high over a length of
                // about 50 turns 512 into about 409.
                speed = (speed * (height >> 8)) / (Sprite.approxDistance(width, height) >> 8);

                // Quadrants 1 and 3 flip the sign by comparing start x below end x with the
                // direction; quadrants 2 and 4 use start x above end x.
                switch (Sprite.segmentQuadrant(path, tile)) {
                    case 1:
                    case 3:
                        if ((Sprite.segStartX < Sprite.segEndX ^ forward)) {
                            speed = -speed;
                        }
                        break;
                    case 2:
                    case 4:
                        if ((Sprite.segStartX > Sprite.segEndX ^ forward)) {
                            speed = -speed;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        pathRemainder = speed;
    }

    /**
     * Maps slope variants back to their base sequence: 13 to 20 give 0, 22 to 29 give 1, 31 to 38
     * give 2, 40 to 47 give 4, 66 to 73 give 65, and 78 to 90, 92 to 103 and 105 to 116 give 2.
     * Any other value, such as 21 or 39, comes back unchanged.
     */
    public static int baseSequenceOf(int frame) {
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

    /**
     * Ground and path input: a jump when allowed, forced falls from special paths, sequence
     * transitions, and speed loss inside a region.
     */
    private void updateGrounded() {
        if (sequenceIndex < 0) {
            setSequence(0, 0);
        }

        // The landing sequence 127 from recoverFall hands back to the tier's run sequence once it
        // ends.
        if (sequenceIndex == 127 && isAtEnd()) {
            resumeRunSequence(false);
        }

        if (standingOn != null && !standingOn.touches(this, false)) {
            standingOn = null;
        }

        int baseFrame = sequenceIndex;
        if (isOnPath()) {
            baseFrame = baseSequenceOf(sequenceIndex);
        }

        boolean jumped;

        jumpCheck: {
            // A ground jump needs jumps enabled, the chain not yet started (or the hurt state 19),
            // and a base sequence from the run or jump set.
            if (!GameScreen.jumpDisabled && (!phaseOne || state == 19)
                    && (baseFrame == 0 || baseFrame == 1 || baseFrame == 2 || baseFrame == 4 || baseFrame == 65
                            || baseFrame == 135)) {
                boolean onPath = isOnPath();
                if (pollJumpKey(false)) {
                    // Records the jumped-from segment and its low nibble in selectedId, which
                    // grabPath matches against; paths with flag 0x1000 refuse the jump entirely.
                    if (onPath) {
                        Sprite.selectedId = Sprite.getSegmentFlags(pathIndex, pathSegment) & 0xF;
                        jumpOffSegment = (pathIndex << 16) | pathSegment;
                        if ((Sprite.getPathFlags(pathIndex) & 0x1000) != 0) {
                            jumped = false;
                            break jumpCheck;
                        }
                    }

                    // Path jump from a segment without bit 0x2000: the path and segment are saved
                    // first because setState below can clear pathIndex, and the launch velocity
                    // comes from computeNormal(4096) of that saved segment.
                    if (onPath && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x2000) == 0) {
                        int jumpPath = pathIndex;
                        int jumpTile = pathSegment;

                        if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0) {
                            speedX = !hasFlag(1) ? Math
                                    .abs(speedX) : -Math.abs(speedX);
                        }

                        setSequence(4, 0x100);
                        // subState 1028 is bits 0x400 and 4; bit 4 keeps the fall sequence from
                        // replacing sequence 4 at the peak.
                        setState(16, 1028);

                        if (!(isOnPath() && (Sprite.getPathFlags(pathIndex) & 0x800) != 0)) {
                            Sprite.computeNormal(4096, jumpPath, jumpTile);

                            speedX = Sprite.scratchBox[0];
                            speedY = Sprite.scratchBox[1];
                        }

                        jumped = true;
                    } else {
                        // Jump from flat ground: subState 0x401 and -2805 upward.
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

        // Paths with flag 0x4000 drop the player at once; flag 0x1000 paths need a horizontal
        // speed of at least 1843, so 1800 falls off.
        if (isOnPath()) {
            if ((Sprite.getPathFlags(pathIndex) & 0x4000) != 0) {
                setState(16, 0);
                setSequence(7, 14);

                return;
            }

            if ((Sprite.getPathFlags(pathIndex) & 0x1000) != 0
                    && Math.abs(speedX) < 1843) {
                setState(16, 0);
                setSequence(7, 14);

                return;
            }
        }

        int startSequence = sequenceIndex;
        // Sequence 0 on a stopped path switches to idle 2 unless subState is 2; sequence 7
        // switches to 2 and then runs the sequence 8 handling.
        switch (startSequence) {
            case 0: {
                boolean stop = false;
                if (isOnPath()) {
                    if (subState != 2 && pathSpeed == 0) {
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
                    if (isOnPath()) {
                        boolean steep;
                        // Steep here means bit 0x8000 or an angle strictly between 40 and 50
                        // degrees; such segments get the slope frame for sequence 8.
                        if ((Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0) {
                            steep = true;
                        } else {
                            Sprite.loadSegment(pathIndex, pathSegment);
                            int slopeAngle = GameCanvas.angleOf(Math.abs(Sprite.segStartX - Sprite.segEndX) >> 8,
                                    Math.abs(Sprite.segStartY - Sprite.segEndY) >> 8) * 360 >> GameSettings.angleShift;
                            steep = slopeAngle > 40 && slopeAngle < 50;
                        }

                        if (steep) {
                            setSequence(pickFrame(8), 0x100);
                            break slopeCheck;
                        }
                    }

                    // Off a path, sequence 8 resumes sequence 0 with 17 and skips the speed
                    // restart below.
                    if (!isOnPath() && startSequence == 8) {
                        setSequence(0, 17);
                        break;
                    }
                }

                // Otherwise the player runs again at 1024: set directly on a path, applied through
                // applyDelta off it.
                setSequence(0, 0);
                if (isOnPath()) {
                    pathSpeed = 1024;
                } else {
                    applyDelta(1024, true, maxSpeed);
                }
                break;
            case 9:
                if (hasSequenceEnded()) {
                    setSequence(2, 0);
                }
                break;
            case 65:
                resumeRunSequence(true);
                break;
            default:
                break;
        }

        // Inside a region, speeds under 2048 lose 10 percent per frame, 1500 becoming 1350; on a
        // path the result is kept non-negative.
        if (map.findRegion(this) >= 0) {
            if (Math.abs(getSpeed()) < 2048) {
                int slowed = this.getSpeed() * 90 / 100;
                setSpeed(isOnPath() ? Math.abs(slowed) : slowed, !hasFlag(1));
            }

            updateAirTimer();
        } else {
            params[11] = 20000;
        }
    }

    /**
     * Flips facing bit 1 and travel direction together; on a path the slope gain is recomputed.
     */
    private void turnAround() {
        flagBits ^= 1;
        pathForward = !pathForward;

        updateBounds();
        if (isOnPath()) {
            computeSlopeGain();
            // With subState 2 the sequence is re-picked and the direction flipped back, so only
            // the facing changes.
            if (subState == 2) {
                setSequence(pickFrame(sequenceIndex), -1);

                updateBounds();
                setSubState(0);

                pathForward = !pathForward;
            }
        }
    }

    /**
     * Flag 0x2000 paths play sequence 4 facing the horizontal movement instead of running ground
     * logic.
     */
    private void handleDefault() {
        if ((Sprite.getPathFlags(pathIndex) & 0x2000) != 0) {
            setSequence(4, 14);
            setFlipped(speedX < 0);
        } else {
            updateGrounded();
        }
    }

    /**
     * Advances one step along the current path or, off-path, resolves collisions; returns true
     * when collision handling or a fall reports it, false when still riding or after a controlled
     * drop.
     */
    public final boolean moveAlongPath() {
        // Cells are 10 pixels; the y probe sits 2 pixels below the position.
        int cellX = posX / 2560;
        int cellY = (posY + 512) / 2560;
        boolean shouldExitPath = true;
        if (isOnPath()) {
            // When nextSegment succeeds, scratchBox carries the new segment in [0] and the new
            // point in [1] and [2]; the speed for it is forced non-negative.
            if (Sprite.nextSegment(pathX, pathY, pathIndex, pathSegment, pathForward, false)) {
                pathSpeed = Sprite.segmentSpeed(pathIndex, pathSegment, pathSpeed, pathForward);
                if (pathSpeed < 0) {
                    pathSpeed = -pathSpeed;
                }

                // States 1 or 2 are re-chosen per segment unless the state's sign bit is set.
                pathSegment = Sprite.scratchBox[0];
                if ((state & 0x80000000) == 0) {
                    if ((Sprite.getPathFlags(pathIndex) & 0xF) == 1
                            && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
                        setState(2, subState);
                    } else {
                        setState(1, subState);
                    }
                }

                computeSlopeGain();
                pathX = Sprite.scratchBox[1];
                pathY = Sprite.scratchBox[2];

                posX = pathX;
                posY = pathY;

                return false;
            }
        } else if (collideOrFall()) {
            return true;
        }

        switch (state) {
            case 1:
            case 2:
                // Drifting away from the segment drops the player into air and clears selectedId;
                // a solid cell below lands it in state 0 instead.
                if (pathIndex < 0 || Sprite.isNearSegment(pathX, pathY, pathIndex, pathSegment)) {
                    break;
                }

                setState(16, 0);
                pathIndex = -1;

                Sprite.selectedId = -1;

                if (Sprite.isSolidTile(GameScreen.getLayerValue(cellX, cellY))) {
                    setState(0, 0);
                    // One pixel above the cell top: cellY 7 gives 7 * 2560 - 256 = 17664.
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

    /**
     * Runs collision handling, then starts a fall when state 0 has no tile flags below and no
     * platform; the fall sequence 7 is skipped while a jump sequence plays.
     */
    public final boolean collideOrFall() {
        boolean result = handleCollision();
        if (state == 0 && tileFlags[2][0] == 0 && standingOn == null) {
            setState(16, 0);
            if (baseSequenceOf(sequenceIndex) != 4) {
                setSequence(7, 14);
            }
            return true;
        }

        return result;
    }

    /**
     * Chooses the sequence matching the current segment's slope for a run or jump base;
     * scratchBox[0] receives flagBits first, which followPath reads back.
     */
    public final int pickFrame(int frame) {
        Sprite.scratchBox[0] = flagBits;

        // With no path the requested frame comes back unchanged.
        if (pathIndex < 0 || pathSegment < 0) {
            return frame;
        }

        int baseFrame;
        // Bases outside the run, jump and listed slope sets are returned as the base.
        if ((baseFrame = baseSequenceOf(frame)) != 0
                && baseFrame != 1 && baseFrame != 2 && baseFrame != 4 && baseFrame != 65
                && baseFrame != 139
                && baseFrame != 78
                && baseFrame != 91
                && baseFrame != 104) {
            return baseFrame;
        }

        Sprite.loadSegment(pathIndex, pathSegment);
        boolean backSlope = (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0;
        boolean steepSlope = (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0;
        boolean facingRight = !hasFlag(1);

        int width = Math.abs(Sprite.segStartX - Sprite.segEndX) >> 8;
        int height = Math.abs(Sprite.segStartY - Sprite.segEndY) >> 8;

        int slopeFrame = 2;
        int quadrant = Sprite.segmentQuadrant(pathIndex, pathSegment);

        // Segments with bit 0x100 set sliding and pick a frame from how far along the slope's
        // height the player is, using six bins for one facing and five for the other.
        if (steepSlope) {
            sliding = true;

            boolean rampSegment = (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0xF) == 1;
            Sprite.loadSegment(pathIndex, pathSegment);
            int steepQuadrant = Sprite.segmentQuadrant(pathIndex, pathSegment);
            boolean steepFacingRight = !hasFlag(1);

            // span, top and bottom are the slope's vertical extent; descending is chosen by
            // non-negative speedY and gripping by bit 0x200 on the path, which pins the frame at
            // 78.
            int span = Math.abs(Sprite.segStartY - Sprite.segEndY);
            int top = Math.min(Sprite.segStartY, Sprite.segEndY);
            int bottom = Math.max(Sprite.segStartY, Sprite.segEndY);
            boolean descending = speedY >= 0;

            boolean gripping = isOnPath()
                    && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0;

            int steepFrame = 0;

            // Frame depends on the side of the slope, its direction and the height along it.
            switch (steepQuadrant) {
                case 1:
                case 3:
                    // Worked case: span 6000 with posY 3000 below top gives 3000 * 6 / 6000 = 3,
                    // so a descending ramp slide facing left shows 111 + 3 = 114.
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

        // Vertical segments use slope index 2 (7 on back slopes); others use 0 up to 45 degrees, 1
        // up to twice as high as wide, else 2. Quadrants 1 and 3 mirror the index as 9 minus it,
        // back slopes first adding 5.
        if (width == 0) {
            slopeFrame = 2;
            if (backSlope) {
                slopeFrame = 7;
            }
        } else {
            // Example: 15 high over 10 wide gives 1, since 15 is at most 20.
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

        // Sequence 8 keeps its frame when facing right or in quadrants 2 and 4.
        if (baseFrame == 8) {
            if (facingRight) {
                return 8;
            }

            if (quadrant == 2 || quadrant == 4) {
                return 8;
            }
        }

        // Indexes 0 and 9 mean flat; other indexes are mirrored again when facing left and added
        // to the base's variant range. Quadrant 2, index 1, base 0 gives 13 facing right and 20
        // facing left.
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

        // On flat ramp ground the jump sequence 4 is used.
        if (isOnRamp()) {
            return 4;
        }

        return baseFrame;
    }

    /**
     * Searches the paths for a segment to attach to from free motion, using the probe point and
     * current velocity, and on success sets up riding state; returns true only on attachment.
     */
    public final boolean grabPath() {
        // No attachment while stationary, while rising slowly in the air (under 896 sideways
        // outside sequence 4), or while rising in the hit sequence of state 19.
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

        boolean facingRight = !hasFlag(1);
        int probeX = this.posX;
        int probeY = this.posY;

        // In sequence 4 the probe moves to bounds[2] horizontally and a third of bounds[1]
        // vertically.
        if (sequenceIndex == 4) {
            probeX += bounds[2];
            probeY += bounds[1] / 3;
        }

        int layer = Sprite.selectedId;
        // Paths are scanned in order and the first hit wins; paths with flag 0x4000 and those
        // whose box in pathData[2..5] excludes the probe are skipped.
        search: for (int path = 0; path < Sprite.pathCount; path++) {
            int pathFlags;
            if (((pathFlags = Sprite.getPathFlags(path)) & 0x4000) == 16384) {
                continue;
            }

            int left = Sprite.pathData[path][2];
            int top = Sprite.pathData[path][3];
            int right = Sprite.pathData[path][4];
            int bottom = Sprite.pathData[path][5];

            if (!(Sprite.inRange(probeX, left, right) && Sprite.inRange(probeY, top, bottom))) {
                continue;
            }

            boolean landingOnly = (Sprite.getPathFlags(path) & 0x800) != 0;

            // Flag 0x1000 paths are only grabbed moving mostly sideways and fast: speedX 2000 with
            // speedY 600 qualifies, since 666 is at least 600 and 2000 at least 1843.
            if ((Sprite.getPathFlags(path) & 0x1000) != 0
                    && !(Math.abs(speedX / 3) >= Math.abs(this.speedY) && Math.abs(speedX) >= 1843)) {
                continue;
            }

            boolean rampPath = (pathFlags & 0xF) == 1;

            for (int tile = 0; tile < Sprite.pathData[path][1]; tile++) {
                int segFlags;
                if (((segFlags = Sprite.getSegmentFlags(path, tile)) & 0x8000) != 0) {
                    continue;
                }

                // Landing-only paths (flag 0x800) are checked only while falling: the vertical
                // line at posX from bounds[1] to bounds[3] must overlap the segment's box, and the
                // contact takes posX and segStartY.
                if (landingOnly) {
                    Sprite.loadSegment(path, tile);
                    if (this.speedY > 0) {
                        int bodyLeft = this.posX;
                        int bodyTop = this.posY + bounds[1];
                        int bodyRight = this.posX;
                        int bodyBottom = this.posY + bounds[3];
                        int segLeft = Sprite.segStartX < Sprite.segEndX ? Sprite.segStartX : Sprite.segEndX;
                        int segTop = Sprite.segStartY < Sprite.segEndY ? Sprite.segStartY : Sprite.segEndY;
                        int segRight = Sprite.segStartX > Sprite.segEndX ? Sprite.segStartX : Sprite.segEndX;
                        int segBottom = Sprite.segStartY > Sprite.segEndY ? Sprite.segStartY : Sprite.segEndY;
                        if (bodyLeft <= segRight && bodyRight >= segLeft
                                && bodyTop <= segBottom && bodyBottom >= segTop) {
                            Sprite.scratchBox[0] = this.posX;
                            Sprite.scratchBox[1] = Sprite.segStartY;
                            hitPath = path;
                            hitTile = tile;
                            break;
                        }
                    }

                    continue;
                }

                // Bit 0x100 segments are skipped depending on facing and which side of the nearer
                // endpoint x the player is, and also need speedX at least 1612 and at least three
                // times speedY.
                if ((segFlags & 0x100) != 0) {
                    switch (Sprite.segmentQuadrant(path, tile)) {
                        case 1:
                        case 3: {
                            int nearX = Math.abs(this.posX - Sprite.segStartX)
                                    > Math.abs(this.posX - Sprite.segEndX) ? Sprite.segStartX : Sprite.segEndX;
                            if (facingRight && this.posX > nearX) {
                                continue;
                            }

                            break;
                        }
                        case 2:
                        case 4:
                            if (!facingRight) {
                                int nearX = Math.abs(this.posX - Sprite.segStartX)
                                        > Math.abs(this.posX - Sprite.segEndX) ? Sprite.segStartX : Sprite.segEndX;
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

                // Ramp segments without bit 0x1000 must match the jumped-from nibble unless on a
                // different path; the jumped-from segment itself, and bit 0x200 segments of its
                // path, are excluded; intersectSegment decides the hit, and the contact point is
                // then read from scratchBox.
                if ((!rampPath || (segFlags & 0x1000) != 0 || layer < 0
                        || (Sprite.getSegmentFlags(path, tile) & 0xF) == layer
                        || jumpOffSegment >> 16 != path)
                        && (jumpOffSegment < 0
                                || jumpOffSegment != (path << 16 | tile)
                                && ((segFlags & 0x200) == 0 || jumpOffSegment >> 16 != path))
                        && Sprite.intersectSegment(probeX, probeY, path, tile, speedX, this.speedY)) {
                    hitPath = path;
                    hitTile = tile;
                    break;
                }
            }

            // Stops scanning after the first path that yields a hit.
            if (hitPath >= 0) {
                break search;
            }
        }

        // Attaching: position from the contact, pathSpeed from checkDirection through
        // scratchBox[0], and slope gain recomputed.
        if (hitPath >= 0) {
            int previousState = this.state;

            Sprite.selectedId = -1;
            pathIndex = hitPath;
            pathSegment = hitTile;

            this.posX = Sprite.scratchBox[0];
            this.posY = Sprite.scratchBox[1];

            pathForward = !hasFlag(1);

            checkDirection(pathIndex, pathSegment, speedX,
                    this.speedY, !hasFlag(1));

            pathSpeed = Sprite.scratchBox[0];
            computeSlopeGain();

            // Direction is normalised against segment 0; taken together the two flips invert
            // pathForward exactly when the hit segment's start x exceeds its end x.
            Sprite.loadSegment(hitPath, 0);

            if (Sprite.segStartX > Sprite.segEndX) {
                pathForward = !pathForward;
            }

            boolean firstReversed = Sprite.segStartX > Sprite.segEndX;

            Sprite.loadSegment(hitPath, hitTile);

            if (firstReversed != (Sprite.segStartX > Sprite.segEndX)) {
                pathForward = !pathForward;
            }

            boolean pinned = false;
            // Flag 0x2000 paths fix direction through resolveDirection, and that skips the landing
            // recovery.
            if ((Sprite.getPathFlags(pathIndex) & 0x2000) != 0) {
                pathForward = resolveDirection(pathIndex, pathSegment);
                pinned = true;
            }

            if (onSteepSegment()) {
                setSequence(0, 0);
            }

            if ((this.state & 0x80000000) == 0) {
                if ((Sprite.getPathFlags(pathIndex) & 0xF) == 1
                        && (Sprite.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
                    setState(2, 0);
                } else {
                    setState(1, 0);
                }

                // A landing from the air runs recoverFall unless the segment is steep or the
                // direction was fixed; a landing from the hurt state takes the tier's run
                // sequence.
                if (previousState == 16 && !onSteepSegment() && !pinned) {
                    recoverFall();
                }

                if (previousState == 19) {
                    int landFrame = 0;
                    if (segmentListIndex == 1) {
                        landFrame = 1;
                    } else if (segmentListIndex >= 2) {
                        landFrame = 2;
                    }

                    setSequence(landFrame, 14);
                }
            }

            pathX = this.posX;
            pathY = this.posY;

            // Vertical speed is zeroed because movement on the path now goes through pathSpeed.
            this.speedY = 0;

            return true;
        }

        return false;
    }

    /**
     * Outside jump sequences picks the tier's run sequence; for a negative tier it falls back to
     * sequence 2 only when fallback is true, otherwise reports false.
     */
    private boolean resumeRunSequence(boolean fallback) {
        if (baseSequenceOf(sequenceIndex) != 4) {
            if (segmentListIndex == 0) {
                setSequence(0, 14);
            } else if (segmentListIndex == 1) {
                setSequence(1, 14);
            } else if (segmentListIndex >= 2) {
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

    /**
     * A landing in sequence 4 plays 127; otherwise the base sequence is restored, then sequence 0
     * with a minimum speed of 1536 in the facing direction, then the tier's run sequence.
     */
    private void recoverFall() {
        if (sequenceIndex == 4) {
            setSequence(127, 14);
        } else {
            int speed = getSpeed();

            setSequence(baseSequenceOf(sequenceIndex),
                    0);

            Sprite.selectedId = -1;
            updateBounds();

            setSequence(0, 14);

            // Speed is read before the sequence changes and raised only when below 1536 in size.
            if (Math.abs(speed) < 1536) {
                setSpeed(1536, true);
            }

            resumeRunSequence(false);
        }
    }

    /**
     * A hit is ignored with power 3, after a timed stage runs out, in state 20, or while the timer
     * params[9] is still running.
     */
    final void onHit(Sprite source, int amount) {
        if (Sprite.hasPower(3)) {
            return;
        }

        if (GameScreen.timedStage && GameScreen.elapsedTime <= 0L) {
            return;
        }

        if (state == 20) {
            return;
        }

        // 1500 starts the post-hit window during which further hits do nothing.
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

            // Circles are rings / 10, plus one when the remainder exceeds 5, between 1 and 2: 17
            // rings give two circles of 10 and 7; 14 give one circle of 10 before the count is
            // zeroed.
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

                // Rings are spaced 36 degrees apart, ten to a full turn, with x from sine and y
                // from the quarter-turn-shifted sine, both times the radius; each is spawned 20
                // pixels above the player.
                for (int ring = 0; ring < perCircle; ring++) {
                    short[] animInfo = new short[3];
                    animInfo[0] = 0;
                    animInfo[1] = 3;
                    animInfo[2] = 10;

                    int velocityX = radius
                            * GameCanvas.sinOf(angle * GameCanvas.angleScale / 360);
                    int velocityY = radius * GameCanvas.sinOf(GameCanvas.quarterAngle - angle * GameCanvas.angleScale / 360);
                    Sprite dropped = new Sprite(map, 65543, 6, startX >> 8, (startY - 5120) >> 8,
                            animInfo);

                    dropped.params[2] = 1;
                    dropped.tileCollisionMode = 123;
                    dropped.setFlag(0x40000000);
                    dropped.speedX = velocityX;
                    dropped.speedY = velocityY;
                    dropped.updateBounds();
                    angle -= 36;
                }

                rings -= perCircle;
                // Radius grows from 2 to 4 for the second circle.
                radius += 2 * (circle + 1);
            }

            params[5] = 0;
            droppedRings = true;
        }

        // With no rings the hit is fatal: params[10] is set and checkPendingExit enters state 20.
        if (!droppedRings) {
            params[10] = 1;
            params[9] = 0;

            if (checkPendingExit()) {
                return;
            }
        }

        // params[12] moves a quarter of the way toward 2000: 5000 becomes 4250.
        params[12] -= (params[12] - 2000) >> 2;
        GameScreen.playSound(20);

        params[14]++;

        setSequence(135, 14);

        // Knock-up of -1280 unless a hold is active and the source's type is Integer.MIN_VALUE.
        if (!(Sprite.holdActive && source.type == Integer.MIN_VALUE)) {
            speedY = -1280;
        }

        // Speed is halved once per regaining period, except on flagE stages.
        if (!(regainingSpeed) && !GameScreen.hasFlagE(GameScreen.currentStage)) {
            regainingSpeed = true;
            setSpeed(getSpeed() / 2, true);
        }

        // State 19 is the hurt state handled in runBehavior's first switch.
        setState(19, 0);
    }

    /**
     * A non-zero params[10] turns into the terminal state 20 with sequence 76 and no platform.
     */
    final boolean checkPendingExit() {
        if (params[10] != 0) {
            setSequence(76, 0x80);
            setState(20, 0);

            standingOn = null;

            return true;
        }
        return false;
    }

    /**
     * Enters the terminal state 20 like checkPendingExit and also clears cell flag 10, 28.
     */
    private void resetToStart() {
        setSequence(76, 0x80);
        setState(20, 0);
        standingOn = null;
        GameScreen.setCellFlag(10, 28, false);
    }

    /**
     * Draws overlays before and after the base sprite; flags 0x800000 and 32768 suppress all
     * drawing.
     */
    final void drawActor() {
        if (hasFlag(0x800000)) {
            return;
        }

        if (hasFlag(32768)) {
            return;
        }

        // The trail frame follows the slope variant, so 13, 22 and 31 give 15 down to 20, 29 and
        // 38 giving 3; flagA and flagB stages change palette and use frame 18 or 19 after
        // phaseTwo.
        if (hasFlag(65536)) {
            int frame = 1;

            // Each overlay frame is animated by blinkTick modulo its frame count.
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

            Channel anim = GameScreen.sprites[7];

            if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                anim.setPalette(1);
                if (phaseTwo) {
                    frame = 18;
                }
            }

            if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                anim.setPalette(2);
                if (phaseTwo) {
                    frame = 19;
                }
            }

            int screenX = (posX >> 8) - GameScreen.cameraX;
            int screenY = (posY >> 8) - GameScreen.cameraY;
            anim.drawFrame(GameCanvas.graphics, frame, GameScreen.blinkTick
                    % anim.getFrameCount(frame), screenX, screenY, flagBits);
        }

        int playerX = (Sprite.player.posX >> 8) - GameScreen.cameraX;
        int playerY = (Sprite.player.posY >> 8) - GameScreen.cameraY;

        // Run and landing sequences draw frame 16 at Sprite.player's screen position with a
        // stage-type palette, then restore the stage palette.
        if (sequenceIndex == 0 || sequenceIndex == 1
                || sequenceIndex == 2 || sequenceIndex == 127) {
            Channel anim = GameScreen.sprites[7];

            if (GameScreen.hasType0(GameScreen.currentStage)) {
                anim.setPalette(0);
            } else if (GameScreen.hasType2(GameScreen.currentStage)) {
                anim.setPalette(2);
            } else if (GameScreen.hasType1(GameScreen.currentStage)) {
                anim.setPalette(1);
            } else {
                anim.setPalette(3);
            }

            anim.drawFrame(GameCanvas.graphics, 16, GameScreen.blinkTick
                    % anim.getFrameCount(16), playerX, playerY, flagBits);

            if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                anim.setPalette(1);
            } else if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                anim.setPalette(2);
            } else {
                anim.setPalette(0);
            }
        }

        // Flag 16384 draws frame 0 of sprites[21] at the player.
        if (hasFlag(16384)) {
            int screenX = (posX >> 8) - GameScreen.cameraX;
            int screenY = (posY >> 8) - GameScreen.cameraY;
            GameScreen.sprites[21].drawFrame(GameCanvas.graphics, 0, GameScreen.blinkTick
                    % GameScreen.sprites[21].getFrameCount(0), screenX, screenY, flagBits);
        }

        super.drawActor();

        // Hit and power overlays are drawn only in game state 10.
        if (10 != GameScreen.gameState) {
            return;
        }

        // During the post-hit window frame 21 is drawn at screen centre with palette 3, then the
        // stage palette is restored.
        if (params[9] > 0) {
            Channel anim = GameScreen.sprites[7];
            anim.setPalette(3);

            anim.drawFrame(GameCanvas.graphics, 21, GameScreen.blinkTick
                    % anim.getFrameCount(21), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    flagBits);

            if (GameScreen.hasFlagA(GameScreen.currentStage)) {
                anim.setPalette(1);
            } else if (GameScreen.hasFlagB(GameScreen.currentStage)) {
                anim.setPalette(2);
            } else {
                anim.setPalette(0);
            }
        }

        // Powers 4 or 10 draw effect 4, and power 3 draws effect 3.
        if (Sprite.hasPower(4) || Sprite.hasPower(10)) {
            drawEffect(4);
        }

        if (Sprite.hasPower(3)) {
            drawEffect(3);
        }
    }

    /**
     * Attaches to a platform sprite: the jump chain is cleared, and the feet go one pixel above
     * the platform's top edge.
     */
    public final void landOnPlatform(Sprite platform) {
        Sprite.player.resetJumpState();

        this.standingOn = platform;
        posY = (platform.posY + platform.bounds[1]) - 256;
        // Landing while hurt switches to the idle sequence before state 3.
        if (state == 19) {
            setSequence(2, 0);
        }

        setState(3, 0);
        speedY = 0;
    }

    public static void resetGrabFrames() {
        frameCounter = 0;
    }

    /**
     * The camera zone clamps the player only while its state is 1.
     */
    final void clampToCameraZone() {
        if (GameScreen.cameraZone != null && GameScreen.cameraZone.state == 1) {
            GameScreen.cameraZone.clampToCamera(this);
        }
    }

    /**
     * Drains params[11] by frameTime unless air is infinite; on reaching 0 the player enters state
     * 20. With a frameTime of 50 a full 20000 lasts 400 calls, fewer when a region drains it twice
     * per frame.
     */
    private void updateAirTimer() {
        if (GameScreen.infiniteAir) {
            return;
        }

        params[11] -= GameCanvas.frameTime;
        if (params[11] < 0) {
            params[11] = 0;

            setSequence(76, 0x80);
            setState(20, 0);

            standingOn = null;
        }
    }

    /**
     * Effect 3 uses frame 1 of sprites[2] and others frame 0; sequence 56 lowers it by 20 pixels.
     */
    private void drawEffect(int effect) {
        int screenX = (posX >> 8) - GameScreen.cameraX;
        int screenY = (posY >> 8) - GameScreen.cameraY;
        if (sequenceIndex == 56) {
            screenY += 20;
        }

        Channel anim = GameScreen.sprites[2];

        int frame = 0;
        if (effect == 3) {
            frame = 1;
        }

        // Game states 12 and 8 hold the animation at its first frame.
        if (GameScreen.gameState != 12
                && GameScreen.gameState != 8) {
            anim.drawFrame(GameCanvas.graphics, frame, GameScreen.blinkTick
                    % anim.getFrameCount(frame), screenX, screenY, flagBits);
        } else {
            anim.drawFrame(GameCanvas.graphics, frame, 0, screenX, screenY, flagBits);
        }
    }

    /**
     * Polls the jump keys without the held mode; this also stores the matched key in params[2].
     */
    public final boolean canTriggerAction() {
        return pollJumpKey(false);
    }

    /**
     * Reports a jump key from a fixed order of 15 key masks, first match winning, and stores that
     * mask in params[2] for the held-rise check in state 16.
     */
    private boolean pollJumpKey(boolean held) {
        // Ramps, launches, springs, carries, blocked input, launcher flight, an expired timed
        // stage and a speed-up all block jumping; flag 16384 lifts some of these blocks.
        if (isOnRamp() || GameScreen.launchActive || GameScreen.springActive
                || GameScreen.carryActive || hasFlag(32768) && !hasFlag(16384)
                || speedingUp && !hasFlag(16384) || GameScreen.inputBlocked
                || (!hasFlag(16384) && GameScreen.timedStage && GameScreen.elapsedTime <= 0L)
                || Sprite.launcherFlight) {
            return false;
        }
        if (GameScreen.restricted && !GameScreen.hasFlagE(GameScreen.currentStage)
                && !hasFlag(16384)) {
            return false;
        }

        // For the first 250 units of the post-hit window jumps are refused.
        if (params[9] > 1250) {
            return false;
        }

        // Past the climb limit a remembered key also stops upward motion, and the key is
        // forgotten.
        if (climbTotal < -29184) {
            if (params[2] != 0) {
                speedY = 0;
            }

            params[2] = 0;
            return false;
        }

        // Remember which key started the jump.
        if (GameScreen.isKeyState(1028, held)) {
            params[2] = 1028;
            return true;
        }

        if (GameScreen.isKeyState(2, held)) {
            params[2] = 2;
            return true;
        }
        if (GameScreen.isKeyState(4, held)) {
            params[2] = 4;
            return true;
        }
        if (GameScreen.isKeyState(8, held)) {
            params[2] = 8;
            return true;
        }
        if (GameScreen.isKeyState(16, held)) {
            params[2] = 16;
            return true;
        }
        if (GameScreen.isKeyState(32, held)) {
            params[2] = 32;
            return true;
        }
        if (GameScreen.isKeyState(64, held)) {
            params[2] = 64;
            return true;
        }
        if (GameScreen.isKeyState(128, held)) {
            params[2] = 128;
            return true;
        }
        if (GameScreen.isKeyState(256, held)) {
            params[2] = 256;
            return true;
        }
        if (GameScreen.isKeyState(512, held)) {
            params[2] = 512;
            return true;
        }
        if (GameScreen.isKeyState(1024, held)) {
            params[2] = 1024;
            return true;
        }
        if (GameScreen.isKeyState(2048, held)) {
            params[2] = 2048;
            return true;
        }
        if (GameScreen.isKeyState(4096, held)) {
            params[2] = 4096;
            return true;
        }
        if (GameScreen.isKeyState(8192, held)) {
            params[2] = 8192;
            return true;
        }
        if (GameScreen.isKeyState(16384, held)) {
            params[2] = 16384;
            return true;
        }
        return false;
    }

    /**
     * Clears the jump chain and launch flags and bounces up at -2090; on flagA stages phaseOne
     * stays set, so the next press goes straight to phase two.
     */
    public final void bounceOff() {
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

        if (GameScreen.hasFlagA(GameScreen.currentStage)) {
            phaseOne = true;
        }

        params[2] = 0;
        climbTotal = 0;

        jumpFrames = 0;
        // bounceActive is cleared later by runBehavior or resetJumpState.
        bounceActive = true;

        subState = 0;
        setSequence(4, 14);

        // Every tier currently uses the same bounce speed of -2090.
        if (segmentListIndex == 0) {
            Sprite.player.speedY = -2090;
        } else if (segmentListIndex == 1) {
            Sprite.player.speedY = -2090;
        } else if (segmentListIndex >= 2) {
            Sprite.player.speedY = -2090;
        }
    }
}
