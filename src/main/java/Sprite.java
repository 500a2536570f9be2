/**
 * keeps one animated, positioned map object per instance; its integer type picks the setup in the
 * six-argument constructor, the per-tick logic in runBehavior and the reaction in onHit.
 * Positions, speeds and boxes are fixed point with 8 fraction bits, and tiles are 10 pixels wide.
 * advanceTimer steps animation frames and calls stepMovement, which moves in substeps, samples
 * tiles into tileFlags and resolves contact through handleCollision. Static pathData holds
 * line-segment tracks that sprites follow through moveAlongPath. Static fields carry the boss
 * fight, the bonus slots kept in the player's params, and the shared scratchBox through which
 * helpers return results, so read it right after each call.
 */
public class Sprite extends SoundManager {

    /**
     * world position in fixed point: the full constructor stores x << 8, so 256 units are one
     * pixel and posX >> 8 gives pixels for tile and screen maths.
     */
    int posX;
    int posY;
    /**
     * draw offset of the current frame in fixed point, filled by refreshOffsets and negated on a
     * mirrored axis; setSequence and a looping wrap in advanceTimer reset both to zero.
     */
    private int frameShiftX;
    private int frameShiftY;

    /**
     * draw order value handed out by getDrawDepth; most constructor cases take it from the level
     * data, while several fix it at 19 or 30.
     */
    int drawDepth;
    /**
     * selects every type-specific branch: the constructor setup, the updateBounds scheme, the
     * runBehavior logic, the onHit reaction and the skip rules in drawActor.
     */
    int type;
    /**
     * starts at 999; spawnRingLayout overwrites it with a running ring counter or -1, updatePickup
     * compares it with GameScreen.bonusRound, and trigger action 8 copies a watched sprite's value
     * into bonusRound.
     */
    int index = 999;

    /**
     * bit 1 and bit 2 are written by updateVisibility; a non-zero value is what makes that method
     * report the sprite as visible.
     */
    int visibilityFlags;
    int state;
    int subState;
    /**
     * isDead reports a sprite whose health is at or below zero; updateSwitchGroup modes 0 and 3
     * use it to wait for watched sprites.
     */
    private int health = 1;
    /**
     * hitbox as left, top, right, bottom in fixed point. For types 36, 37, 39 and 40 updateBounds
     * stores absolute world coordinates; for every other type the entries are offsets from posX
     * and posY, so readers such as overlapsSprite and storeBox add the position.
     */
    int[] bounds;
    /**
     * type-specific settings taken from the level data; the constructor either keeps the converted
     * array or builds a smaller one, so each behavior reads only the indices its own constructor
     * case filled.
     */
    int[] params;

    /**
     * reentrancy guard: stepMovement can reach code that leads back into it, and the nested call
     * returns at once while this is set.
     */
    private boolean isStepping;

    /**
     * per-tick displacement in fixed point while the sprite is not attached to a path;
     * stepMovement spreads it over substeps, and getSpeed and setSpeed use pathSpeed instead while
     * pathIndex is set.
     */
    int speedX;
    int speedY;
    /**
     * behavior bits kept apart from flagBits: the bits in 0x1ef enable collideWithPlayer (low bits
     * pick the sides, bits 5 and up the second pass), and 0x80000 makes contact hurt the player
     * and selects the frame-box scheme in updateBounds.
     */
    int flags;
    /**
     * true only for the tick in which advanceTimer ran past the last frame (or the first, when
     * reversed); advanceTimer clears it on entry, so behaviors must read it in the same tick.
     */
    private boolean sequenceEnded;
    /**
     * shared player instance read by nearly every behavior without a null check, so it must be set
     * before any runBehavior, stepMovement or bonus call.
     */
    static Player2 player;
    /**
     * boss of the current fight; boss projectiles aim at it and the spawn helpers take its map, so
     * those paths need it set.
     */
    static Sprite bossSprite;
    /**
     * probe copy used by collideWithPlayer and stepMovement to trial-move a clone of the player
     * without touching the real one; it must exist before those run.
     */
    public static Sprite scratchSprite;

    /**
     * platform this sprite rides; collideWithPlayer sets it when the player lands on a type 55
     * sprite, and updateTileFlags treats a moving platform like horizontal motion.
     */
    Sprite standingOn;

    /**
     * shared work buffer. Overlap tests place one box at 0..3 and another at 4..7 (see storeBox
     * and boxesOverlap), and the path helpers return results in the first entries: crossing point,
     * next segment with its entry point, normal, speed ratio. Any later helper call overwrites it.
     */
    static int[] scratchBox = new int[32];

    /**
     * tile samples from updateTileFlags: row 0 is the horizontal probe, row 1 the vertical probe
     * (falling or rising), row 2 the ground probe. Entry 0 of each row is a summary, the count of
     * sampled tiles OR 0x10 when any tile was 1 (OR 0x20 for a 2 on the downward pass), or 0 when
     * all were empty; entries 1..7 hold the raw tiles.
     */
    public byte[][] tileFlags = new byte[3][8];

    /**
     * bit mask read by updateTileFlags and handleCollision: 1 horizontal probe, 2 vertical probe,
     * 4 ground probe, 8 and 0x10 decide how a hit blocks, 0x20 and 0x40 snap to tile edges on x
     * and y. The default 123 is 0x40|0x20|0x10|8|2|1; boss projectiles use 18 (0x10|2) and probes
     * use 33 (0x20|1).
     */
    public int tileCollisionMode;

    /**
     * one int array per path: [0] path flags, [1] segment count n, [2..5] bounding box, then n+1
     * points from index 6 as x,y pairs, so segment s runs from index 2s+6 to 2s+8. Lengths follow
     * at s+2n+8, segment flags at s+3n+8 (read only when path flag 0x8000 is set), and the last
     * entry is the tag.
     */
    public static int[][] pathData = new int[100][];
    /**
     * number of filled entries in pathData; attachToPath scans only indices below it.
     */
    public static int pathCount;
    /**
     * scratch endpoints written by loadSegment and read right after; intersectSegment rounds them
     * to whole pixels in place, so any later user must reload.
     */
    public static int segStartX;
    public static int segEndX;
    public static int segStartY;
    public static int segEndY;

    /**
     * -1 means not attached; getSpeed, setSpeed and moveAlongPath switch between speedX and
     * pathSpeed on this value, and only leavePath(1) clears it.
     */
    public int pathIndex = -1;
    public int pathSegment;

    /**
     * tracked point on the current segment in fixed point; moveAlongPath moves it in step with
     * posX and posY and resets it to the entry point of each new segment.
     */
    public int pathX;
    public int pathY;
    /**
     * true when travelling toward higher segment indices; nextSegment, offsetAlongSegment and
     * segmentSpeed all flip their geometry on it.
     */
    public boolean pathForward;
    /**
     * unsigned speed along the path, used while pathIndex >= 0; getSpeed returns it negated when
     * travelling backward.
     */
    public int pathSpeed;
    /**
     * extra distance added to the recursive call when moveAlongPath crosses into the next segment.
     */
    public int pathRemainder;

    public static int selectedId = -1;
    GameMap map = null;
    /**
     * true from the launch out of a type 35 launcher until the player is back in state 0; several
     * contact checks treat the player differently while it is set.
     */
    public static boolean launcherFlight = false;
    /**
     * set to a third of the launcher force on firing and reset to 0 when the player enters a
     * launcher.
     */
    public static int shakeAmount = 0;
    static boolean holdActive;
    static int holdTimer;
    /**
     * when set, drawActor overlays an indicator 100 pixels right of the player at this sprite's
     * height; the chaser clears it once it scrolls into view.
     */
    private boolean showPulse = false;
    /**
     * player x recorded on each tick the player is on a path; type 68 uses it to decide whether a
     * rising player came from close behind.
     */
    private static int lastPlayerX = -1;
    /**
     * pickup animation state: 0 idle, 4 a clock kind flying to HUD cell 2, 5 a kind flying to
     * reserve cell 26, 7 the reserve sliding between cells; advanceBonusTrack and drawBonusTrack
     * act only on 3 and above.
     */
    public static int bonusState;
    private static int lastBonusKind;
    private static int lastBonusAmount;
    /**
     * pickup flight: [0] and [1] the start on screen, [2] and [3] the current position, [4] and
     * [5] the target.
     */
    private static int[] bonusPositions = new int[6];
    /**
     * ticks a type 33 sprite has spent following the player, capped at 60; shared by every
     * instance and reset only through resetSpawnCount.
     */
    private static int spawnCount = 0;
    /**
     * -1 until boss state 0 picks the per-stage starting health from the four values below.
     */
    static int bossMaxHealth = -1;
    static int firstBossHealth = 4;
    static int secondBossHealth = 4;
    static int thirdBossHealth = 5;
    static int fourthBossHealth = 5;
    /**
     * ticks between attack rounds in boss state 1; 30 by default, 33 on stage 6.
     */
    private static int spinDelay = 0;
    static int bossHealth = 0;
    /**
     * animation played in boss state 2, chosen by onHit: 19 after a player hit, 22 after a
     * reflected projectile, 26 for the final blow on stage 27.
     */
    private static int hurtSequence = 0;
    private static int spinTimer = 0;
    private static int attackKind = -1;
    private static int attackVariant = 0;
    private static int spinStage = 0;
    private static int spinIndex = 0;
    /**
     * ground height in pixels, captured from the player's y once the player stands; boss
     * projectiles measure their resting heights up from it.
     */
    private static int groundY = 0;
    /**
     * boss offset ahead of the player in fixed point while it slides in: state 0 sets 64560 and
     * each tick takes 512 off until it is at most 21520, about 85 ticks.
     */
    private static int trackX = 0;
    private static boolean trackStarted = false;
    private static boolean gotoSeen = false;
    private static boolean spawnDone = false;
    private static boolean showBossMarker = false;
    private static boolean spawnedThisCycle = false;
    private static boolean hitDuringPattern = false;
    static boolean bossHurt = false;
    static boolean bossDefeated = false;
    static boolean exitFlag = false;
    private static boolean warnPlayed = false;
    private static int lastSpawnX = 0;
    private static int spinTicks = 0;
    private static int lastSpinTick = 0;
    private static int spawnIndex = 0;
    private static Sprite lastSpawn = null;
    private static int spawnOffset = 0;
    /**
     * resting heights in fixed point above groundY for each type 59 projectile of a kind 0 attack,
     * one row per attackVariant; 5120 and 7680 mark the bouncing kind. Entry i of a row pairs with
     * entry i of the same row in spawnGaps.
     */
    private static int[][] spawnHeights = {
        {2560},
        {5120},
        {7680},
        {5120, 5120},
        {7680, 7680},
        {7680, 7680, 7680, 7680, 7680, 7680},
        {2560, 15360},
        {2560, 2560, 2560},
        {10240, 10240},
        {10240, 2560},
        {10240, 2560, 10240},
        {2560, 2560},
        {2560, 6400},
        {2560, 2560, 5120, 2560, 7680, 2560, 5120, 5120},
        {10240}
    };
    /**
     * pixel distance the boss must pass beyond the previous type 59 spawn before the next one;
     * rows and columns match spawnHeights, so both rows of a variant need the same length (variant
     * 5 has six heights and six gaps of 20).
     */
    private static int[][] spawnGaps = {
        {130},
        {130},
        {130},
        {65, 65},
        {65, 65},
        {20, 20, 20, 20, 20, 20},
        {65, 65},
        {130, 40, 40},
        {130, 130},
        {130, 65},
        {130, 85, 85},
        {130, 85},
        {130, 40},
        {130, 130, 130, 130, 130, 130, 130, 130},
        {130}
    };
    /**
     * next entry of the current stepTimes row, and the tick counter compared with it in boss state
     * 9.
     */
    private static int stepIndex = 0;
    private static int stepCounter = 0;
    /**
     * heights in fixed point above groundY at which a type 58 projectile stops descending, indexed
     * by spawnRow and by its spawn order in params[1]; stepTimes gives, per row, the tick on which
     * each one is spawned, so paired rows must have equal length.
     */
    private static int[][] riseOffsets = {
        {2560},
        {2560, 2560},
        {2560, 10240},
        {10240},
        {2560, 2560, 2560},
        {2560, 10240, 2560},
        {10240, 2560},
        {2560, 15360},
        {2560, 10240},
        {2560, 2560, 10240},
        {2560, 2560, 2560, 10240, 2560}
    };
    /**
     * spawn ticks for boss state 9; variant 5 {0, 20, 40} spawns three projectiles 20 ticks apart
     * once the windup animation has finished.
     */
    private static int[][] stepTimes = {
        {0},
        {0, 16},
        {0, 24},
        {0},
        {0, 12, 24},
        {0, 20, 40},
        {0, 20},
        {0, 2},
        {0, 20},
        {0, 9, 10},
        {0, 20, 40, 70, 90}
    };
    /**
     * per-stage attack script chosen in boss state 0: attackPlans rows are stages of the fight and
     * each entry is an attack kind 0..3, while attackVariants holds the matching variant index at
     * the same position. Tables A, C, E and G are the plans and B, D, F and H their variants for
     * stages 6, 13, 20 and 27; every plan row has the same length as its variant row.
     */
    private static int[][] attackPlans;
    private static int[][] attackVariants;
    /**
     * stage 6 plan; row 0 runs five kind 0 rounds and ends with a kind 3 dive.
     */
    private static int[][] spinTableA = {
        {0, 0, 0, 0, 0, 3},
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}
    };
    /**
     * stage 6 variants, read in step with spinTableA; a 14 in a kind 0 round selects the last rows
     * of spawnHeights and spawnGaps.
     */
    private static int[][] spinTableB = {
        {0, 14, 0, 14, 0, 0},
        {0, 14, 14, 14, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 14, 0, 14, 0, 14, 0, 0, 7, 14, 0, 14, 0, 0}
    };
    private static int[][] spinTableC = {
        {0, 0, 0, 1, 2, 0},
        {0, 0, 0, 1, 0, 2, 0},
        {0, 0, 1, 0, 1, 0, 0, 2, 0},
        {0, 0, 1, 0, 1, 0, 0, 2, 0}
    };
    private static int[][] spinTableD = {
        {1, 0, 2, 0, 0, 2},
        {2, 1, 0, 1, 0, 0, 2},
        {0, 1, 0, 2, 0, 0, 11, 0, 2},
        {0, 1, 0, 2, 0, 0, 11, 0, 2}
    };
    private static int[][] spinTableE = {
        {0, 1, 0, 2, 0},
        {1, 0, 1, 0, 1, 0, 2, 0},
        {1, 0, 0, 0, 0, 1, 0, 0, 3},
        {1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 3},
        {1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 3}
    };
    private static int[][] spinTableF = {
        {13, 0, 4, 0, 2},
        {0, 4, 0, 2, 1, 6, 0, 2},
        {0, 0, 0, 4, 0, 1, 1, 0, 0},
        {0, 4, 0, 1, 6, 6, 0, 3, 0, 2, 0},
        {0, 4, 7, 5, 0, 1, 1, 6, 4, 1, 0}
    };
    private static int[][] spinTableG = {
        {0, 1, 0, 0, 0, 1, 0, 2, 0},
        {0, 0, 1, 0, 0, 1, 0, 0, 2, 0},
        {0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0},
        {1, 0, 1, 1, 2, 0},
        {1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 3},
        {0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 3}
    };
    private static int[][] spinTableH = {
        {9, 0, 2, 0, 1, 0, 4, 0, 2},
        {4, 10, 1, 4, 4, 0, 1, 1, 0, 2},
        {11, 1, 0, 2, 0, 1, 8, 2, 6, 1, 4, 0, 0, 2},
        {10, 3, 8, 1, 0, 2},
        {0, 0, 4, 7, 4, 6, 1, 2, 5, 11, 0},
        {2, 0, 0, 1, 1, 7, 2, 7, 5, 2, 1, 0, 4, 0, 8, 0, 5, 0}
    };
    /**
     * stops spawnBurst from firing again during the same hurt animation; set after the burst in
     * boss state 2 and cleared when that animation ends.
     */
    public static boolean spawnBlocked = false;
    /**
     * copy of attackVariant taken when a type 58 projectile starts; it selects the riseOffsets
     * row.
     */
    private static int spawnRow;
    /**
     * per-slot tick count of a bouncing type 59 projectile's first descent, reset when it starts
     * and capped at 4.
     */
    private static int[] stompCounts = new int[10];
    /**
     * 1 after a 5120 spawn, 2 after a 7680 spawn; even values give bouncing projectiles the high,
     * slow bounce and odd ones the low, fast one. Being static, the latest spawn sets the pattern
     * for every bouncer on screen.
     */
    private static int stepPhase = 0;
    /**
     * static, so shared by all type 59 projectiles: after one of them hurts the player none of the
     * others can until one is removed or a new one starts.
     */
    private static boolean hitOnce = false;
    /**
     * static, so shared by all type 60 projectiles: set when the player knocks one back toward the
     * boss and cleared when another starts.
     */
    private static boolean deflected = false;
    /**
     * split of the banked ring count for display: [0] is a tenth and [1] the whole amount.
     */
    public static int[] pointsGained = new int[2];
    /**
     * guard so stopOnWall does not run inside itself.
     */
    private static boolean inStopOnWall;
    /**
     * position before the last substep; stepMovement refreshes it, and type 68 reads the player's
     * copy to tell which way the player moved vertically.
     */
    private int lastX;
    private int lastY;

    public final void setSubState(int n) {
        subState = n;
    }

    /**
     * drops the static references so no actor carries into the next level; a new level must set
     * player, bossSprite and scratchSprite again before behaviors run.
     */
    static void resetSharedState() {
        player = null;
        bossSprite = null;
        scratchSprite = null;
        bonusState = 0;
    }

    /**
     * returns whether the sprite should be updated and drawn this tick, and may remove it. Under
     * stage flag E or the finished state everything stays visible except a type 64 outside the
     * wide view box. Otherwise a sprite scrolled left beyond 40% of the view width is removed:
     * with viewWidth 240 the margin is 96 pixels, so screen x -100 gives -4 and the sprite goes.
     */
    final boolean updateVisibility() {
        if (GameScreen.hasFlagE(GameScreen.currentStage) || GameScreen.finished) {
            if (type == 64 && !inBounds(posX, posY, GameScreen.wideViewBounds)) {
                return false;
            }
            visibilityFlags |= 0x1;
            visibilityFlags |= 0x2;
            return true;
        }
        if (toScreenX(posX) + GameScreen.viewWidth * 40 / 100 < 0) {
            map.markRemoved(this);
            return false;
        }
        // cleared here so the bits below are rebuilt from scratch every tick.
        visibilityFlags = 0;
        // types 36 and 37 hold absolute bounds, so their whole box is tested against the view box;
        // being partly on screen sets only bit 2.
        if (type == 37 || type == 36) {
            int[] own = bounds;
            int[] screen = GameScreen.viewBounds;
            if (!(own[0] > screen[2] || own[2] < screen[0] || own[1] > screen[3]) && own[3] >= screen[1]) {
                visibilityFlags |= 0x2;
            }
        }
        // a position inside the wide view box sets both bits.
        if (inBounds(posX, posY, GameScreen.wideViewBounds)) {
            visibilityFlags |= 0x1;
            visibilityFlags |= 0x2;
        }
        if (visibilityFlags != 0) {
            return true;
        }
        return false;
    }

    /**
     * tile value 1 is the one the tile probes mark with 0x10 and that handleCollision reacts to.
     */
    public static boolean isSolidTile(int flag) {
        if (flag == 1) {
            return true;
        }
        return false;
    }

    /**
     * box is left, top, right, bottom; inRange accepts either order, so boxes with swapped corners
     * still work.
     */
    public static final boolean inBounds(int x, int y, int[] box) {
        if (inRange(x, box[0], box[2]) && inRange(y, box[1], box[3])) {
            return true;
        }
        return false;
    }

    /**
     * both sprites must use position-relative bounds; edges are inclusive, so boxes that only
     * touch count as overlapping.
     */
    private static boolean overlapsSprite(Sprite first, Sprite second) {
        int left1 = first.bounds[0] + first.posX;
        int top1 = first.bounds[1] + first.posY;
        int right1 = first.bounds[2] + first.posX;
        int bottom1 = first.bounds[3] + first.posY;
        int left2 = second.bounds[0] + second.posX;
        int top2 = second.bounds[1] + second.posY;
        int right2 = second.bounds[2] + second.posX;
        int bottom2 = second.bounds[3] + second.posY;
        if (left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /**
     * only meaningful for types whose bounds are absolute, such as the type 40 camera zone that
     * calls it.
     */
    private boolean overlapsPlayer() {
        return inBounds(player.posX, player.posY, bounds);
    }

    // compares the box at indices 0..3 of the first array with the box at indices 4..7 of the second
    private static boolean boxesOverlap(int[] first, int[] second) {
        // edges are inclusive. Callers pass scratchBox for both arguments after storeBox(0) for
        // one sprite and storeBox(4) for the other.
        if (first[0] <= second[6] && second[4] <= first[2] && first[1] <= second[7]
                && second[5] <= first[3]) {
            return true;
        }
        return false;
    }

    /**
     * inclusive range test that works whichever end is larger: inRange(5, 10, 0) is true.
     */
    public static final boolean inRange(int value, int from, int to) {
        if (from < to) {
            if (value >= from && value <= to) {
                return true;
            }
            return false;
        }
        if (value >= to && value <= from) {
            return true;
        }
        return false;
    }

    /**
     * like inRange but widened by 0x5000 on each side, which is 80 pixels in fixed point;
     * intersectSegment uses it as a cheap pre-check.
     */
    private static boolean inRangeMargin(int value, int from, int to) {
        if (from < to) {
            if (value >= from - 0x5000 && value <= to + 0x5000) {
                return true;
            }
            return false;
        }
        if (value >= to - 0x5000 && value <= from + 0x5000) {
            return true;
        }
        return false;
    }

    // approximate vector length using shifts only
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int lo;
        if (dx < dy) {
            lo = dx;
            dx = dy;
        } else {
            lo = dy;
        }
        // weights the larger component by 246/256 and the smaller by 102/256 (shift terms
        // 256+8-16-2 and 128-32+8-2). For (3, 4): 4*246 + 3*102 = 1290, shifted right by 8 gives
        // 5.
        return (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1) + (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1) >> 8;
    }

    /**
     * takes the map current at construction; unlike the six-argument constructor it neither reads
     * level data nor calls addSprite, so the sprite is not registered with the map.
     */
    Sprite() {
        bounds = new int[4];
        if ((type & 0x200000) == 0) {
            flagBits = 0x2000000;
            tileCollisionMode = 123;
        }
        map = GameMap.currentMap;
    }

    Sprite(GameMap owner) {
        bounds = new int[4];
        if ((type & 0x200000) == 0) {
            flagBits = 0x2000000;
            tileCollisionMode = 123;
        }
        map = owner;
    }

    /**
     * x and y arrive in pixels and are stored shifted left by 8. The level data is widened from
     * short into a new int array, so callers may reuse and change their short array afterwards.
     * Each case reads as many entries as its type needs, so data may be null only for types whose
     * case reads none, as with spawnEffect. The sprite is added to owner at the end, so owner must
     * not be null.
     */
    Sprite(GameMap owner, int spriteType, int frameSetId, int x, int y, short[] data) {
        setX(x << 8);
        setY(y << 8);
        frameSet = frameSetFor(frameSetId);
        type = spriteType;
        bounds = new int[4];
        short[] source = data;
        int[] converted = null;
        if (source != null) {
            converted = new int[source.length];
            for (int i = 0; i < source.length; i++) {
                converted[i] = source[i];
            }
        }
        int[] values = converted;
        Sprite sprite = this;
        switch (sprite.type) {
            case Integer.MIN_VALUE:
            case 51:
            case 62:
                // entry 0 gives the mirror flag (1 means mirrored) and entry 2 the draw depth; the
                // array itself is kept as params.
                sprite.setFlippedFrom(values[0]);
                sprite.params = values;
                sprite.drawDepth = sprite.params[2];
                break;
            case 5:
                sprite.drawDepth = values[2];
                sprite.setFlippedFrom(values[0]);
                sprite.setSequence(values[1], 14);
                // sequences 0 to 2 and 6 to 7 always draw at depth 0, whatever the data says.
                if (values[1] >= 0 && values[1] <= 2 || values[1] >= 6 && values[1] <= 7) {
                    sprite.drawDepth = 0;
                }
                break;
            case 12:
                sprite.drawDepth = values[2];
                sprite.setFlippedFrom(values[0]);
                sprite.setSequence(values[1], 14);
                break;
            case 32:
                sprite.params = values;
                sprite.drawDepth = 19;
                break;
            case 35:
                // the launcher keeps only the first two data values; its load and fire flags in
                // [4] and [5] start cleared, and the swing direction [3] starts at -1, so the
                // first flip makes it positive and selects sequence 4.
                sprite.params = new int[6];
                sprite.params[0] = values[0];
                sprite.params[1] = values[1];
                sprite.params[3] = -1;
                sprite.params[4] = 0;
                sprite.params[5] = 0;
                sprite.drawDepth = 19;
                break;
            case 36:
            case 37:
            case 39:
            case 40:
                sprite.params = values;
                // these types keep absolute bounds, built now from params and the spawn position.
                sprite.updateBounds();
                break;
            case 41:
                sprite.params = values;
                sprite.drawDepth = 19;
                break;
            case 50:
                sprite.state = 0;
                sprite.params = new int[4];
                // data 1..4 describe a rectangle in pixels relative to the spawn point; it is
                // stored as absolute fixed-point corners. With posX 25600 (100 pixels) and data[1]
                // = 10, params[0] = 25600 + 2560 = 28160.
                sprite.params[0] = sprite.posX + (values[1] << 8);
                sprite.params[1] = sprite.posY + (values[2] << 8);
                sprite.params[2] = sprite.params[0] + (values[3] << 8);
                sprite.params[3] = sprite.params[1] + (values[4] << 8);
                sprite.drawDepth = values[5];
                sprite.tileCollisionMode = 115;
                sprite.setFlag(0x40000000);
                break;
            case 52:
                sprite.state = 0;
                sprite.setFlippedFrom(values[0]);
                sprite.params = values;
                sprite.drawDepth = sprite.params[2];
                break;
            case 53:
                sprite.state = 0;
                sprite.params = new int[7];
                sprite.params[0] = sprite.posX + (values[1] << 8);
                sprite.params[1] = sprite.posY + (values[2] << 8);
                sprite.params[2] = sprite.params[0] + (values[3] << 8);
                sprite.params[3] = sprite.params[1] + (values[4] << 8);
                sprite.params[4] = values[5];
                sprite.params[5] = values[6];
                // params[5] = 0 makes the speed in params[6] negative, any other value positive.
                if (sprite.params[5] == 0) {
                    sprite.params[6] = -(values[7] << 8);
                } else {
                    sprite.params[6] = values[7] << 8;
                }
                sprite.drawDepth = values[8];
                break;
            case 54:
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[values.length];
                // a copy is taken, so later writes to params do not touch the converted level
                // array.
                System.arraycopy(values, 0, sprite.params, 0, values.length);
                sprite.state = 0;
                break;
            case 55:
                sprite.setFlippedFrom(values[0]);
                sprite.state = 0;
                sprite.params = new int[values.length];
                System.arraycopy(values, 0, sprite.params, 0, values.length);
                sprite.drawDepth = 30;
                break;
            case 58:
                sprite.state = 1;
                sprite.params = new int[values.length];
                sprite.params[0] = values[0];
                sprite.params[1] = values[1];
                sprite.params[2] = values[2];
                sprite.drawDepth = 19;
                break;
            case 59:
                sprite.state = 1;
                sprite.params = new int[values.length];
                sprite.params[0] = values[0];
                sprite.params[1] = values[1];
                sprite.params[2] = values[2];
                sprite.params[3] = values[3];
                sprite.drawDepth = 19;
                break;
            case 60:
                sprite.state = 1;
                sprite.params = new int[values.length];
                sprite.params[0] = values[0];
                sprite.params[2] = values[2];
                sprite.params[1] = values[1];
                sprite.drawDepth = 19;
                break;
            case 61:
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[4];
                // params[2] and params[3] are then overwritten with the spawn position in pixels,
                // so only data entries 0 and 1 survive; the copy needs data of at most four
                // entries.
                System.arraycopy(values, 0, sprite.params, 0, values.length);
                sprite.drawDepth = -10;
                sprite.params[2] = sprite.posX >> 8;
                sprite.params[3] = sprite.posY >> 8;
                break;
            case 63:
                sprite.state = 0;
                sprite.params = new int[2];
                sprite.params[0] = values[0];
                sprite.drawDepth = 30;
                break;
            case 64:
                sprite.state = 0;
                sprite.params = new int[1];
                // params[0] is the chaser's minimum speed in fixed point; updateChaser slows
                // toward it.
                sprite.params[0] = values[0] << 8;
                sprite.drawDepth = 19;
                break;
            case 66:
                sprite.state = 0;
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[5];
                sprite.params[0] = sprite.posX + (values[2] << 8);
                sprite.params[1] = sprite.posY + (values[3] << 8);
                sprite.params[2] = sprite.params[0] + (values[4] << 8);
                sprite.params[3] = sprite.params[1] + (values[5] << 8);
                sprite.flags |= 0x400000;
                sprite.drawDepth = values[6];
                break;
            case 68:
                sprite.params = new int[values.length];
                System.arraycopy(values, 0, sprite.params, 0, values.length);
                sprite.setFlippedFrom(sprite.params[0]);
                sprite.state = 0;
                sprite.drawDepth = 19;
                break;
            case 65537:
                sprite.params = new int[11];
                sprite.params[0] = values[1];
                // push values are scaled to 95%, truncating toward zero: -100 becomes -95.
                sprite.params[1] = values[2] * 95 / 100;
                sprite.params[2] = values[3] * 95 / 100;
                sprite.params[8] = values[5];
                sprite.params[9] = values[6];
                sprite.params[10] = values[0];
                // the mirror flag comes from the parity of data 0, which params[10] keeps whole as
                // the launch mode.
                sprite.setFlippedFrom(values[0] % 2);
                // params[6] = 1 marks setup as pending; runBehavior picks the player animation on
                // the first tick and clears it.
                sprite.params[6] = 1;
                sprite.drawDepth = values[4];
                break;
            case 65538:
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[values.length];
                System.arraycopy(values, 0, sprite.params, 0, values.length);
                sprite.state = 0;
                sprite.setFlag(0x40000000);
                sprite.flags |= 0x40000;
                break;
            case 65543:
                sprite.state = 1;
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[8];
                sprite.params[0] = values[1];
                sprite.params[1] = 0;
                sprite.params[2] = 0;
                sprite.params[3] = 0;
                // params[4] = 256 is the gravity added to speedY each tick while params[2] is 1;
                // attachToPath clears it when the ring lands on a path.
                sprite.params[4] = 256;
                sprite.params[5] = 0;
                sprite.drawDepth = values[2];
                break;
            case 65545:
                sprite.state = 1;
                sprite.setFlippedFrom(values[0]);
                sprite.params = new int[5];
                // same relative-rectangle conversion as type 50, but read from data 2..5.
                sprite.params[0] = sprite.posX + (values[2] << 8);
                sprite.params[1] = sprite.posY + (values[3] << 8);
                sprite.params[2] = sprite.params[0] + (values[4] << 8);
                sprite.params[3] = sprite.params[1] + (values[5] << 8);
                sprite.params[4] = 0;
                sprite.drawDepth = values[6];
                break;
            default:
                break;
        }
        map = owner;
        // registration comes last, after params and depth are ready.
        map.addSprite(this);
    }

    final void setFlag(int mask) {
        flagBits |= mask;
    }

    final void clearFlag(int mask) {
        flagBits &= ~mask;
    }

    final boolean hasFlag(int mask) {
        if ((flagBits & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * layers 10 and up set bit 0x400000, and odd layers set the active bit 0x200000: layer 11 sets
     * both, layer 4 clears both.
     */
    final void setLayer(int layer) {
        if (layer >= 10) {
            setFlag(0x400000);
        } else {
            clearFlag(0x400000);
        }
        if ((layer & 1) == 0) {
            clearFlag(0x200000);
        } else {
            setFlag(0x200000);
        }
    }

    /**
     * sets the same 0x200000 bit that odd layers and trigger actions set.
     */
    final void activate() {
        setFlag(0x200000);
    }

    /**
     * clears the active bit and 0x40000000; a type 40 camera zone that is still the active zone
     * also gives up the camera and restores the saved limits.
     */
    void deactivate() {
        clearFlag(0x200000);
        clearFlag(0x40000000);
        if (type == 40 && state == 1
                && GameScreen.cameraZone == this) {
            GameScreen.cameraZone.state = 0;
            GameScreen.cameraZone = null;
            restoreCamera();
        }
    }

    /**
     * bit 1 marks a mirrored sprite; bounds are rebuilt because frame offsets change sign when
     * mirrored.
     */
    public final void setFlipped(boolean flipped) {
        if (flipped) {
            setFlag(1);
        } else {
            clearFlag(1);
        }
        updateBounds();
    }

    /**
     * sets or clears the mirror bit from a data value without rebuilding bounds, which the
     * constructor cannot yet do.
     */
    private void setFlippedFrom(int flag) {
        if (flag == 1) {
            setFlag(1);
        } else {
            clearFlag(1);
        }
    }

    /**
     * clamps a frame index past the end to the last frame; a negative index is returned unchanged,
     * so callers check for it or wrap the call in Math.max.
     */
    private int clampedFrame() {
        int frame = frameIndex;
        if (frame >= frameCount()) {
            return frameCount() - 1;
        } else {
            return frame;
        }
    }

    /**
     * the absolute frame number is the sequence start from animStarts plus the frame; offsets are
     * converted to fixed point and negated on mirrored axes (flag 1 for x, flag 2 for y).
     */
    private void refreshOffsets() {
        if (sequenceIndex < 0 || clampedFrame() < 0) {
            return;
        }
        int frame = frameSet.animStarts[sequenceIndex] + clampedFrame();
        frameShiftX = frameSet.getOffsetX(frame) << 8;
        if (hasFlag(1)) {
            frameShiftX = -frameShiftX;
        }
        frameShiftY = frameSet.getOffsetY(frame) << 8;
        if (hasFlag(2)) {
            frameShiftY = -frameShiftY;
        }
    }

    /**
     * rebuilds the hitbox and returns it. Types 36 and 37 take a pixel size from params[0..1],
     * type 40 an offset in params[3..4] and a size in params[5..6], and type 39 a fixed 10 by 10
     * pixel box, all absolute. Other types with a frame set get a position-relative box from the
     * current frame.
     */
    final int[] updateBounds() {
        if (type == 37 || type == 36) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[0] << 8);
            bounds[3] = posY + (params[1] << 8);
        } else if (type == 40) {
            bounds[0] = posX + (params[3] << 8);
            bounds[1] = posY + (params[4] << 8);
            bounds[2] = bounds[0] + (params[5] << 8);
            bounds[3] = bounds[1] + (params[6] << 8);
        } else if (type == 39) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + 2560;
            bounds[3] = posY + 2560;
        } else if (frameSet != null) {
            refreshOffsets();
            // the listed types and any sprite with flags bit 0x80000 use the raw frame box shifted
            // by the frame offset; the rest use the laid-out frame.
            if (type != 0 && type != 65543 && type != 65538
                    && type != 65539 && type != 53 && type != 54
                    && type != 55 && type != 59 && type != 35 && type != 60
                    && type != 32 && type != 51 && type != 68 && (flags & 0x80000) == 0) {
                // layoutFrame fills an absolute box at the sprite's position, so the position is
                // subtracted to make it relative.
                frameSet.layoutFrame(bounds, Math.max(sequenceIndex, 0), Math.max(clampedFrame(), 0), posX, posY, flagBits);
                bounds[0] -= posX;
                bounds[2] -= posX;
                bounds[1] -= posY;
                bounds[3] -= posY;
            } else {
                int sequence = Math.max(sequenceIndex, 0);
                int frame = Math.max(clampedFrame(), 0);
                if (GameSettings.useFrameBoxes) {
                    frameSet.computeFrameBox(sequence, frame, 0, bounds, flagBits);
                }
                // the frame box holds width and height in entries 2 and 3, so adding the left and
                // top edges turns them into right and bottom: x -8, y -16, width 16, height 32
                // becomes -8, -16, 8, 16 before the frame offset is added.
                bounds[2] += bounds[0];
                bounds[3] += bounds[1];
                bounds[0] -= -(frameShiftX >> 8);
                bounds[2] -= -(frameShiftX >> 8);
                bounds[1] -= -(frameShiftY >> 8);
                bounds[3] -= -(frameShiftY >> 8);
            }
            // the pixel box is scaled to fixed point to match posX and posY.
            bounds[0] <<= 8;
            bounds[2] <<= 8;
            bounds[1] <<= 8;
            bounds[3] <<= 8;
        }
        return bounds;
    }

    /**
     * writes an absolute fixed-point box into the given array; the player's box goes into
     * scratchBox 0..3 this way before storeBox(4) adds this sprite's own box.
     */
    private void fillBounds(int[] box) {
        if (frameSet != null) {
            frameSet.layoutFrame(box, Math.max(sequenceIndex, 0), Math.max(clampedFrame(), 0), 0, 0, flagBits);
            box[0] = posX + (box[0] << 8);
            box[2] = posX + (box[2] << 8);
            box[1] = posY + (box[1] << 8);
            box[3] = posY + (box[3] << 8);
        }
    }

    /**
     * ids 0 to 100 index the loaded frame sets; anything else yields null, which drawActor and
     * advanceTimer treat as having no graphics.
     */
    static Channel frameSetFor(int id) {
        if (id < 0 || id > 100) {
            return null;
        } else {
            return GameScreen.sprites[id];
        }
    }

    /**
     * changes speedX by amount along the facing, forward meaning accelerate and backward meaning
     * brake, and clamps the result at zero so it does not turn the sprite around. A limit of
     * 2139062143 disables both the early exit and the final clamp. Facing right, forward, speedX
     * 100, amount 50 and limit 120 give 150, clamped to 120; braking from 30 by 50 gives 0.
     */
    public final void applyDelta(int amount, boolean forward, int limit) {
        // a sprite already faster than the limit is left alone rather than slowed.
        if (limit != 2139062143 && Math.abs(speedX) > limit) {
            return;
        }
        if (forward) {
            if (!hasFlag(1)) {
                speedX += amount;
                if (speedX < 0) {
                    speedX = 0;
                }
            } else {
                speedX -= amount;
                if (speedX > 0) {
                    speedX = 0;
                }
            }
        } else if (!hasFlag(1)) {
            speedX -= amount;
            if (speedX < 0) {
                speedX = 0;
            }
        } else {
            speedX += amount;
            if (speedX > 0) {
                speedX = 0;
            }
        }
        if (limit != 2139062143) {
            if (speedX > limit) {
                speedX = limit;
            }
            if (speedX < -limit) {
                speedX = -limit;
            }
        }
    }

    /**
     * per-tick logic. Sprites the map reports as not visible are skipped, and collideWithPlayer
     * runs first: when it returns true (the player was hurt or an enemy was struck) nothing else
     * happens this tick. The switch then runs the logic for this type.
     */
    void runBehavior() {
        if (!GameMap.isVisibleSprite(this)) {
            return;
        }
        if (collideWithPlayer()) {
            return;
        }
        switch (type) {
            case Integer.MIN_VALUE:
                showParamSequence();
                return;

            case 32:
                updateCollector();
                return;

            case 33:
                // for the first 60 ticks, counted across all type 33 sprites by the static
                // counter, the sprite sits 40 pixels right of the player and 80 above, or 40 above
                // while the player has flag 0x4000.
                if (spawnCount < 60) {
                    int dy = -0x5000;
                    if (player.hasFlag(0x4000)) {
                        dy = -0x2800;
                    }
                    setX(player.posX + 0x2800);
                    setY(player.posY + dy);
                    spawnCount++;
                }
                return;

            case 35:
                updateLauncher();
                return;

            case 36: {
                // fires once the sprite whose id is in params[2] stands inside this trigger's
                // absolute box: it clears player flag 0x10000, starts cinematic params[3] and
                // removes the trigger, so it runs only once.
                Sprite target = map.findSpriteById(params[2]);
                boolean inside = false;
                if (target != null) {
                    int targetX = target.posX;
                    int targetY = target.posY;
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];
                    if (inRange(targetX, left, right) && inRange(targetY, top, bottom)) {
                        inside = true;
                    }
                }
                if (inside) {
                    if (player.hasFlag(0x10000)) {
                        player.clearFlag(0x10000);
                    }
                    map.startCinematic(params[3]);
                    map.markRemoved(this);
                }
                return;
            }

            case 37:
                updateTrigger();
                return;

            case 39:
                updateSwitchGroup();
                return;

            case 40: {
                // camera zone with absolute bounds, so overlapsPlayer tests the player's position
                // directly. State 0 is outside and state 1 inside; only one zone holds the camera
                // at a time, so an older one is released first.
                updateBounds();
                if (state == 0) {
                    if (overlapsPlayer()) {
                        state = 1;
                        if (GameScreen.cameraZone != null) {
                            GameScreen.releaseCameraZone();
                        }
                        GameScreen.cameraZone = this;
                        int mode;
                        // mode bits in params[2]: 1 locks the left camera edge at the zone's x, 4
                        // caps the right edge at zone x plus width params[0] minus view width, 8
                        // caps the bottom the same way with params[1]. With zone x 1000 pixels,
                        // params[0] = 400 and viewWidth 240 the limit is 1160. The old maxima are
                        // saved for restoreCamera.
                        if (((mode = params[2]) & 1) != 0) {
                            GameScreen.cameraMinX = posX >> 8;
                        }
                        if ((mode & 4) != 0) {
                            GameScreen.savedCameraMaxX = GameScreen.cameraMaxX;
                            GameScreen.setViewLimit((posX >> 8) + params[0] - GameScreen.viewWidth);
                        }
                        if ((mode & 8) != 0) {
                            GameScreen.savedCameraMaxY = GameScreen.cameraMaxY;
                            GameScreen.cameraMaxY = (posY >> 8) + params[1] - GameScreen.viewHeight;
                        }
                        return;
                    }
                } else if (state == 1 && !overlapsPlayer()) {
                    // the global zone is released only if it still points here; the limits are
                    // restored either way.
                    if (GameScreen.cameraZone == this) {
                        GameScreen.releaseCameraZone();
                    }
                    restoreCamera();
                    state = 0;
                }
                return;
            }

            case 41:
                updatePickup();
                return;

            case 50:
                return;

            case 51:
                updateSwitch();
                return;

            case 52:
                return;

            // the boss. State 0 resets the fight, 1 idles and waits for the next round, 2 plays a
            // hurt animation, 3 recovers, 4 dies, 5 picks an attack, 6 waits to be far enough from
            // the last ring spawn, 7 ends the stage after the last stage-27 blow, 8 to 10 are the
            // three projectile attacks and 11 the dive and charge, whose substates 17 and 18 are
            // the charge and the retreat.
            case 55: {
                // while not charging or retreating the boss keeps a fixed distance ahead of the
                // player, first sliding in from further ahead.
                if (subState != 17 && subState != 18) {
                    if (!trackStarted) {
                        if (trackX > 21520) {
                            trackX -= 512;
                            setX(player.posX + trackX);
                        } else {
                            setX(player.posX + 21520);
                            trackStarted = true;
                        }
                    } else {
                        // once in place it copies the player's speed and is re-pinned to exactly
                        // 21520 ahead whenever the gap differs.
                        speedX = player.speedX;
                        if (Math.abs(player.posX - posX) < 21520 || Math.abs(player.posX - posX) > 21520) {
                            setX(player.posX + 21520);
                        }
                    }
                }
                // groundY is taken once from a standing player; state 0 resets it to 0 so a new
                // fight measures again.
                if (groundY == 0 && !Player2.phaseOne && player.state == 0) {
                    groundY = player.posY >> 8;
                }
                switch (state) {
                    case 0: {
                        // a fresh fight resets the shared boss statics here, because they outlive
                        // the sprite.
                        spinTicks = 0;
                        lastSpinTick = 0;
                        spawnDone = false;
                        hitDuringPattern = false;
                        bossDefeated = false;
                        lastSpawnX = 0;
                        groundY = 0;
                        bossHealth = bossMaxHealth;
                        attackKind = -1;
                        attackVariant = 0;
                        spinTimer = 0;
                        spinIndex = 0;
                        spinStage = 0;
                        updateBounds();
                        trackStarted = false;
                        gotoSeen = false;
                        exitFlag = false;
                        warnPlayed = false;
                        trackX = 64560;
                        spinDelay = 30;
                        spawnOffset = 177;
                        bossSprite.posX = -bossSprite.posX;
                        // the stage picks the attack tables and starting health; stage 6 also uses
                        // a shorter spawn offset and a longer round delay.
                        switch (GameScreen.currentStage) {
                            case 6:
                                spawnOffset = 165;
                                spinDelay = 33;
                                attackPlans = spinTableA;
                                attackVariants = spinTableB;
                                bossMaxHealth = bossHealth = firstBossHealth;
                                break;
                            case 13:
                                attackPlans = spinTableC;
                                attackVariants = spinTableD;
                                bossMaxHealth = bossHealth = secondBossHealth;
                                break;
                            case 20:
                                attackPlans = spinTableE;
                                attackVariants = spinTableF;
                                bossMaxHealth = bossHealth = thirdBossHealth;
                                break;
                            case 27:
                                attackPlans = spinTableG;
                                attackVariants = spinTableH;
                                bossMaxHealth = bossHealth = fourthBossHealth;
                                break;
                            default: {
                                new StringBuffer().append("Don't have SPIN_HIGH_ARRAY for this Level !!!  ")
                                        .append(GameScreen.currentStage).toString();
                                break;
                            }
                        }
                        setFlag(0x2000000);
                        setSequence(0, 14);
                        state = 1;
                        subState = 0;
                        return;
                    }
                    case 1: {
                        spawnedThisCycle = false;
                        showBossMarker = false;
                        stepIndex = 0;
                        spawnIndex = 0;
                        stepCounter = 0;
                        lastSpawn = null;
                        boolean spinDue = false;
                        // spinDue turns true every spinDelay ticks: with 30, on ticks 30, 60, 90
                        // and so on.
                        if (++spinTicks - lastSpinTick >= spinDelay) {
                            lastSpinTick = spinTicks;
                            spinDue = true;
                        }
                        // death is checked first, so a killing hit always leads to the death
                        // animation.
                        if (bossHealth <= 0) {
                            state = 4;
                            setSequence(2, 128);
                            GameScreen.stopAllChannels();
                            try {
                                Thread.sleep(300L);
                            } catch (Exception e) {}
                            GameScreen.playSound(12);
                        } else {
                            // another animation still playing keeps the boss here without starting
                            // the next round.
                            if (!isAtEnd() && sequenceIndex != 0) {
                                break;
                            }
                            setSequence(0, 14);
                            if (spinDue) {
                                state = 5;
                            }
                        }
                        subState = 0;
                        return;
                    }
                    case 2:
                        // sequence 26 is the stage-27 final-blow animation chosen in onHit; a
                        // sound plays on its frame 19.
                        if (sequenceIndex == 26 && clampedFrame() == 19) {
                            GameScreen.playSound(12);
                        }
                        if (!warnPlayed) {
                            GameScreen.playSound(15);
                            warnPlayed = true;
                        }
                        hitDuringPattern = true;
                        if (hurtSequence == 26) {
                            exitFlag = true;
                        }
                        // mode 128 plays once and holds the last frame; setSequence ignores a
                        // request for the sequence already playing, so calling it every tick does
                        // not restart it.
                        setSequence(hurtSequence, 128);
                        speedX = 800;
                        if (clampedFrame() == 0) {
                            // an effect sprite of type 1073741824 is spawned on each tick that
                            // frame 0 shows; that type removes itself when its animation ends.
                            spawnEffect(1073741824, 29, 23, posX >> 8, posY >> 8, 30);
                        }
                        if (sequenceIndex == 26 && clampedFrame() == frameCount() - 1) {
                            speedX = 0;
                        }
                        if (isAtEnd()) {
                            // the final stage-27 blow hands over to state 7; every other hurt
                            // animation ends in the recovery below.
                            if (GameScreen.currentStage == 27 && bossHealth == 0) {
                                setSequence(25, 14);
                                state = 7;
                            } else {
                                // the animation displaces the drawn figure, so the boss is moved
                                // by the difference between the last and first frame offsets: an x
                                // offset of 0 on the first frame and 30 on the last moves posX by
                                // 30 << 8.
                                Channel frames = GameScreen.sprites[29];
                                int dx = frames.getFrameOffsetX(hurtSequence, frameCount() - 1) - frames.getFrameOffsetX(hurtSequence, 0);
                                int dy = frames.getFrameOffsetY(hurtSequence, frameCount() - 1) - frames.getFrameOffsetY(hurtSequence, 0);
                                setX(posX + (dx << 8));
                                setY(posY + (dy << 8));
                                setSequence(18, 128);
                                state = 3;
                                bossHurt = false;
                                spawnBlocked = false;
                            }
                        }
                        // at one fifth of the animation a ring burst is thrown from the drawn
                        // figure's current spot; spawnBlocked stops further bursts until the
                        // animation ends.
                        if (clampedFrame() == frameCount() / 5 && (GameScreen.currentStage != 27 || bossHealth != 0)) {
                            Channel frames = GameScreen.sprites[29];
                            int dx = frames.getFrameOffsetX(hurtSequence, clampedFrame()) - frames.getFrameOffsetX(hurtSequence, 0);
                            int dy = frames.getFrameOffsetY(hurtSequence, clampedFrame()) - frames.getFrameOffsetY(hurtSequence, 0);
                            spawnBurst(posX + (dx << 8), posY + (dy << 8));
                            spawnBlocked = true;
                            return;
                        }
                        break;
                    case 3:
                        // recovery plays sequence 18, then joins the retreat in state 11, substate
                        // 18.
                        if (bossHealth <= 0) {
                            state = 4;
                            setSequence(2, 128);
                            GameScreen.stopAllChannels();
                            try {
                                Thread.sleep(300L);
                            } catch (Exception e) {}
                            GameScreen.playSound(12);
                            return;
                        }
                        if (subState == 17) {
                            speedX = 1000;
                        }
                        if (isAtEnd()) {
                            state = 11;
                            subState = 18;
                            return;
                        }
                        break;
                    case 4:
                        // the death plays sequence 2 then 3; after 3 the boss is removed and the
                        // stage ends.
                        if (isAtEnd() && sequenceIndex == 2) {
                            setSequence(3, 128);
                        }
                        bossDefeated = true;
                        if (isAtEnd() && sequenceIndex == 3) {
                            bossSprite.map.markRemoved(this);
                            GameScreen.finishReached = true;
                            GameScreen.endStage();
                        }
                        if (subState == 17) {
                            speedX = GameMap.forceRefresh ? player.speedX : 900;
                            return;
                        }
                        break;
                    case 5:
                        spinTimer++;
                        // sequence 21 plays once after the boss has finished sliding in; gotoSeen
                        // keeps it from repeating.
                        if (!gotoSeen && trackStarted && sequenceIndex == 0 && sequenceEnded) {
                            setSequence(21, 128);
                        }
                        if (sequenceIndex == 21 && sequenceEnded) {
                            setSequence(0, 14);
                            gotoSeen = true;
                        }
                        // with spinDelay 30 an attack is chosen once spinTimer passes 290;
                        // spinTimer is reset only in state 0, so after the first time every entry
                        // into this state chooses at once. No attack starts while the player's x
                        // in pixels minus map.offsetX is 8300 or more.
                        if (spinTimer > 320 - spinDelay) {
                            if ((player.posX >> 8) - player.map.offsetX < 8300) {
                                // at the end of a plan row the index wraps; the fight moves to the
                                // next row only if the boss was hit during the row just played and
                                // a later row exists.
                                if (spinIndex == attackPlans[spinStage].length) {
                                    spinIndex = 0;
                                    if (spinStage < attackPlans.length - 1 && hitDuringPattern) {
                                        spinStage++;
                                        hitDuringPattern = false;
                                    }
                                }
                                // kind 0 leads to state 8, 1 to state 9, 2 to state 10 and 3 to
                                // the dive in state 11.
                                attackKind = attackPlans[spinStage][spinIndex];
                                attackVariant = attackVariants[spinStage][spinIndex];
                                spinIndex++;
                                if (attackKind != -1) {
                                    if (attackKind == 0) {
                                        setSequence(9, 128);
                                        state = 8;
                                        subState = 0;
                                        return;
                                    }
                                    if (attackKind == 1) {
                                        setSequence(10, 128);
                                        state = 9;
                                        subState = 12;
                                        return;
                                    }
                                    if (attackKind == 2) {
                                        setSequence(9, 128);
                                        state = 10;
                                        subState = 0;
                                        return;
                                    }
                                    if (attackKind == 3) {
                                        setSequence(4, 128);
                                        state = 11;
                                        subState = 15;
                                        speedY = 1280;
                                        return;
                                    }
                                }
                            }
                            break;
                        }
                        // spawnDone is cleared only in state 0, so this call spawns rings at most
                        // once per fight; it succeeds only after the boss has moved more than 1200
                        // pixels since the last spawn.
                        if (!spawnDone && trySpawnRings()) {
                            spawnDone = true;
                            return;
                        }
                        break;
                    case 6:
                        // the boss waits 21520 ahead of the player and 100 pixels above ground
                        // until it is more than 300 pixels past the last ring spawn, then returns
                        // to state 1 with the next round brought 25 ticks closer.
                        posX = player.posX + 21520;
                        posY = groundY - 100 << 8;
                        if (farFromLastSpawn()) {
                            spinTicks += 25;
                            state = 1;
                            return;
                        }
                        break;
                    case 7:
                        bossDefeated = true;
                        GameScreen.endStage();
                        break;
                    case 8:
                        // spawns the next type 59 projectile when there is none yet or the boss
                        // has moved the row's gap past the last one. Variant 3 has heights {5120,
                        // 5120} and gaps {65, 65}: two bouncing projectiles 65 pixels apart.
                        if (lastSpawn == null || posX - lastSpawn.posX > spawnGaps[attackVariant][spawnIndex] << 8) {
                            selectFrame(2);
                            short[] data = new short[4];
                            short height;
                            if ((height = (short) spawnHeights[attackVariant][spawnIndex]) == 5120) {
                                stepPhase = 1;
                            } else if (height == 7680) {
                                stepPhase = 2;
                            }
                            // data is sequence 13, slot index, speed and resting height, matching
                            // what constructor case 59 copies.
                            data[1] = (short) spawnIndex;
                            data[2] = (short) powerSpeed();
                            data[0] = 13;
                            data[3] = height;
                            // the spawn point is spawnOffset - 80 pixels ahead of the player and
                            // 78 pixels above ground (groundY - 168 + 90).
                            int spawnX = (player.posX >> 8) + spawnOffset - 80;
                            int spawnY = groundY - 168;
                            Sprite spawned = new Sprite(bossSprite.map, 59, 29, spawnX, spawnY + 90, data);
                            // -1073741824 is 0xC0000000, setting the two top flag bits as
                            // spawnEffect does; 2097152 is the active bit 0x200000.
                            spawned.setFlag(-1073741824);
                            spawned.speedX = powerSpeed();
                            spawned.speedY = 5120;
                            spawned.drawDepth = 18;
                            lastSpawn = spawned;
                            spawned.setFlag(2097152);
                            GameScreen.playSound(13);
                            spawnIndex++;
                        }
                        // once every height of the row has been spawned the boss goes back to
                        // idle.
                        if (spawnIndex >= spawnHeights[attackVariant].length) {
                            state = 1;
                            return;
                        }
                        break;
                    case 9:
                        switch (subState) {
                            case 12:
                                if (sequenceIndex == 10 && isAtEnd()) {
                                    setSequence(11, 128);
                                    subState = 13;
                                    return;
                                }
                                break;
                            case 13:
                                if (sequenceIndex == 11 && isAtEnd()) {
                                    // sequence 11 is held on its last frame, so this runs on every
                                    // tick after the windup: stepCounter counts those ticks and a
                                    // type 58 projectile is spawned when it equals the next
                                    // stepTimes entry. Variant 1 {0, 16} spawns one at once and
                                    // one 16 ticks later.
                                    if (stepCounter == stepTimes[attackVariant][stepIndex]) {
                                        short[] data = new short[4];
                                        data[0] = 0;
                                        data[1] = (short) stepIndex;
                                        data[2] = (short) powerSpeed();
                                        // data is sequence 0, spawn order and speed; the
                                        // projectile appears at the boss, 60 pixels lower.
                                        Sprite spawned = new Sprite(bossSprite.map, 58, 3, posX >> 8, (posY >> 8) + 60, data);
                                        spawned.setFlag(-1073741824);
                                        spawned.setFlag(2097152);
                                        GameScreen.playSound(13);
                                        stepIndex++;
                                    }
                                    stepCounter++;
                                    if (stepIndex >= stepTimes[attackVariant].length) {
                                        setSequence(12, 128);
                                        subState = 14;
                                        return;
                                    }
                                }
                                break;
                            case 14:
                                if (sequenceIndex == 12 && isAtEnd()) {
                                    state = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 10:
                        // showBossMarker makes drawActor flash a marker at the boss during this
                        // attack.
                        showBossMarker = true;
                        // one type 60 projectile is thrown when the animation shows frame 3;
                        // spawnedThisCycle, reset in state 1, stops a second one.
                        if (clampedFrame() == 3 && !spawnedThisCycle) {
                            spawnedThisCycle = true;
                            short[] data = new short[4];
                            data[0] = 20;
                            // data 1 carries the variant; type 60 bounces when it is even and
                            // glides when it is odd.
                            data[1] = (short) attackVariant;
                            data[2] = (short) powerSpeed();
                            int spawnX = player.posX + 21520 >> 8;
                            int spawnY = groundY - 100;
                            Sprite spawned = new Sprite(bossSprite.map, 60, 29, spawnX, spawnY, data);
                            spawned.setFlag(-1073741824);
                            spawned.speedX = powerSpeed();
                            spawned.speedY = 2560;
                            spawned.drawDepth = 18;
                            spawned.setFlag(2097152);
                            GameScreen.playSound(13);
                        }
                        if (isAtEnd()) {
                            state = 1;
                            return;
                        }
                        break;
                    case 11:
                        switch (subState) {
                            case 15:
                                // the dive falls until within 5000 units (about 19 pixels) of the
                                // ground line; speedY starts at 1280 from state 5 and loses 20 per
                                // tick.
                                if (posY >= (groundY << 8) - 5000) {
                                    speedY = 0;
                                    subState = 16;
                                    GameScreen.playSound(14);
                                    return;
                                }
                                speedY -= 20;
                                return;
                            case 16:
                                // sequence 6 is requested every tick, which setSequence ignores
                                // once it is playing; when it ends the charge starts at -3000.
                                setSequence(6, 128);
                                if (sequenceIndex == 6 && isAtEnd()) {
                                    speedX = -3000;
                                    subState = 17;
                                    // on one device model, matched by name, the charge sound is
                                    // played here a second time.
                                    if (GameScreen.deviceModel.toUpperCase().indexOf("NOKIAX2-00") > -1) {
                                        GameScreen.playSound(14);
                                        return;
                                    }
                                }
                                break;
                            case 17: {
                                setSequence(7, 14);
                                // the boss then almost stops (speedX 1) and waits for the player
                                // to reach or pass it.
                                if (posX <= player.posX) {
                                    speedX = 0;
                                    subState = 18;
                                } else {
                                    speedX = 1;
                                }
                                updateBounds();
                                player.updateBounds();
                                // on contact the player wins only when airborne or, on flag A
                                // stages, in sequence 137 or 138. bounds[3] = 0 then cuts the box
                                // to the part above the boss origin and the test is repeated, so
                                // only contact from above damages the boss; otherwise the player
                                // is hurt.
                                if (player.state != 20 && overlapsSprite(this, player)) {
                                    speedX = 0;
                                    subState = 18;
                                    boolean hitBack;
                                    if (player.speedY == 0 && (!GameScreen.hasFlagA(GameScreen.currentStage)
                                            || player.sequenceIndex != 137 && player.sequenceIndex != 138)) {
                                        hitBack = false;
                                    } else {
                                        bounds[3] = 0;
                                        hitBack = overlapsSprite(this, player);
                                    }
                                    if (hitBack) {
                                        GameScreen.playSound(15);
                                        bossSprite.onHit(player, 1);
                                        subState = 17;
                                        return;
                                    }
                                    player.onHit(this, 0);
                                    return;
                                }
                                break;
                            }
                            case 18:
                                speedY -= 250;
                                if (posX >= player.posX + 21520) {
                                    speedX = 1000;
                                } else {
                                    speedX += 150;
                                }
                                if (posY <= groundY - 100 << 8) {
                                    speedY = 0;
                                }
                                // back in position the boss first tries to spawn rings; if none
                                // spawn and it is already far from the last spawn it idles,
                                // otherwise state 6 waits for the distance.
                                if (posX >= player.posX + 21520 && posY <= groundY - 100 << 8) {
                                    posX = player.posX + 21520;
                                    posY = groundY - 100 << 8;
                                    if (!trySpawnRings() && farFromLastSpawn()) {
                                        state = 1;
                                        break;
                                    }
                                    state = 6;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }

            // type 58 boss projectile: state 1 starts it falling at 2560 with its thrown speed,
            // state 2 stops it at its riseOffsets height and switches to its travel animation,
            // state 4 drifts it and hurts on touch, and state 32 removes it on the following tick.
            case 58: {
                switch (state) {
                    case 1:
                        setFlag(0x2000000);
                        setSequence(1, 14);
                        spawnRow = attackVariant;
                        speedX = params[2];
                        speedY = 2560;
                        state = 2;
                        return;
                    case 2:
                        // the height comes from the row copied from attackVariant at start and the
                        // projectile's spawn order in params[1].
                        if (posY >= (groundY << 8) - riseOffsets[spawnRow][params[1]]) {
                            speedY = 0;
                            if (sequenceIndex == 1 && sequenceEnded) {
                                setSequence(params[0], 14);
                                state = 4;
                                return;
                            }
                        }
                        break;
                    case 4:
                        // setSpeed(-128, true) replaces the thrown speed with a drift of half a
                        // pixel per tick against the facing direction.
                        setSpeed(-128, true);
                        if (posX < GameScreen.viewBounds[0]) {
                            state = 32;
                        }
                        // contact is ignored while the player is in state 19 or 20.
                        if (player.state != 20 && player.state != 19 && overlapsSprite(this, player)) {
                            player.onHit(this, 0);
                            return;
                        }
                        break;
                    case 32:
                        bossSprite.map.markRemoved(this);
                        break;
                    default:
                        break;
                }
                return;
            }

            case 59: {
                // type 59 projectile; params are sequence, slot, speed and resting height.
                int slot = params[1];
                switch (state) {
                    case 1:
                        hitOnce = false;
                        // bouncing kinds restart their descent counter.
                        if (params[3] == 5120 || params[3] == 7680) {
                            stompCounts[slot] = 0;
                        }
                        setFlag(0x2000000);
                        setSequence(params[0], 14);
                        state = 4;
                        // 18 is 0x10|2: a vertical tile probe whose hit zeroes speedY.
                        tileCollisionMode = 18;
                        return;
                    case 4: {
                        if (!inRange(posX, GameScreen.viewBounds[0], GameScreen.viewBounds[2])) {
                            state = 32;
                        }
                        int height;
                        // non-bouncing kinds fall until height units above the ground line, then
                        // slide at their speed minus 1280.
                        if ((height = params[3]) != 5120 && height != 7680) {
                            if (posY >= (groundY << 8) - height) {
                                speedY = 0;
                                speedX = params[2] - 1280;
                            }
                        } else {
                            // 7680 bounces like 5120. An even stepPhase doubles the height with
                            // gravity 256 and jump -3026, an odd one halves it with gravity 512
                            // and jump -2000; height 5120 on an odd phase gives 2560, and a bounce
                            // leaves speedY at -2000 + 512 = -1488.
                            if (height == 7680) {
                                height = 5120;
                            }
                            int riseHeight;
                            int gravity;
                            int jumpSpeed;
                            if (stepPhase % 2 == 0) {
                                riseHeight = height << 1;
                                gravity = 256;
                                jumpSpeed = -3026;
                            } else {
                                riseHeight = height / 2;
                                gravity = 512;
                                jumpSpeed = -2000;
                            }
                            // for the first four ticks the projectile may still be stopped at
                            // riseHeight; after that it falls under gravity and jumps whenever the
                            // vertical probe meets a tile of value 1.
                            if (stompCounts[slot] < 4) {
                                stompCounts[slot]++;
                                if (posY >= (groundY << 8) - riseHeight) {
                                    speedX = params[2] - 1024;
                                    speedY = 0;
                                }
                            } else {
                                if (hitVerticalTile()) {
                                    speedY = jumpSpeed;
                                    speedY += 512;
                                    speedX = params[2] - 1280;
                                }
                                speedY += gravity;
                            }
                        }
                        // touching the player hurts once and stops the projectile's horizontal
                        // motion while they overlap.
                        if (player.state != 20 && overlapsSprite(this, player) && !hitOnce) {
                            hitOnce = true;
                            player.onHit(this, 0);
                        }
                        if (player.state != 20 && overlapsSprite(this, player)) {
                            speedX = 0;
                        }
                        // player state 20 freezes the projectile.
                        if (player.state == 20) {
                            speedX = 0;
                            speedY = 0;
                            return;
                        }
                        break;
                    }
                    case 32:
                        bossSprite.map.markRemoved(this);
                        hitOnce = false;
                        break;
                    default:
                        break;
                }
                return;
            }

            // type 60 projectile that the player can knock back at the boss.
            case 60: {
                switch (state) {
                    case 1:
                        deflected = false;
                        setFlag(0x2000000);
                        setSequence(params[0], 14);
                        state = 4;
                        tileCollisionMode = 18;
                        return;
                    case 4: {
                        if (!inBounds(posX, posY, GameScreen.viewBounds)) {
                            state = 32;
                        }
                        // even params[1] bounces with gravity 512 and a jump of -3950 + 512; odd
                        // glides once 10240 units above the ground line.
                        if (params[1] % 2 == 0) {
                            if (hitVerticalTile()) {
                                speedY = -3950;
                                speedY += 512;
                                speedX = params[2] - 1024;
                            }
                            speedY += 512;
                        } else if (posY >= (groundY << 8) - 10240) {
                            speedY = 0;
                            speedX = params[2] - 1024;
                        }
                        bossSprite.updateBounds();
                        updateBounds();
                        int x = posX;
                        int y = posY;
                        int bossX = bossSprite.posX;
                        int bossY = bossSprite.posY;
                        // an airborne player, or one in sequence 137 or 138 on a flag A stage,
                        // deflects it: the angle from the projectile to the boss (y flipped so up
                        // is positive) gives a speed of 40 times the two sine values, plus the
                        // boss's own speedX so it catches up.
                        if (player.state != 20 && overlapsSprite(this, player) && (player.speedY != 0
                                || GameScreen.hasFlagA(GameScreen.currentStage)
                                        && (player.sequenceIndex == 137 || player.sequenceIndex == 138))) {
                            deflected = true;
                            int angle = GameCanvas.angleOf(bossX - x, y - bossY);
                            int vx = 40 * GameCanvas.sinOf(angle);
                            int vy = 40 * -GameCanvas.sinOf(GameCanvas.quarterAngle - angle);
                            speedX = vx + bossSprite.speedX;
                            speedY = vy;
                            GameScreen.playSound(15);
                        }
                        // a deflected projectile that reaches the boss hurts it by 1 through onHit
                        // and flies back the other way; an undeflected one that touches the player
                        // hurts them and pops upward.
                        if (deflected && overlapsSprite(this, bossSprite)) {
                            bossSprite.onHit(this, 1);
                            speedX = -speedX;
                            try {
                                GameScreen.stopChannel(16);
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            GameScreen.playSound(15);
                        } else if (player.state != 20 && overlapsSprite(this, player) && !deflected) {
                            player.onHit(this, 0);
                            speedY = -2560;
                            speedX = 0;
                        }
                        if (player.state == 20) {
                            speedX = 0;
                            speedY = 0;
                            return;
                        }
                        break;
                    }
                    case 32:
                        bossSprite.map.markRemoved(this);
                        break;
                    default:
                        break;
                }
                return;
            }

            case 61:
                showParamSequence();
                return;

            case 64:
                updateChaser();
                break;

            // type 68 runs only while GameScreen.optionBoolean is off or elapsedTime is positive,
            // and power 2 switches its palette. State 0 picks a stage-specific sequence, 1 checks
            // player contact, 2 plays sequence 7 and removes it; state 3, set after it hurts the
            // player, has no case, so the sprite then stays as it is.
            case 68:
                if (!GameScreen.optionBoolean || GameScreen.elapsedTime > 0L) {
                    if (hasPower(2)) {
                        frameSet.setPalette(1);
                    } else {
                        frameSet.setPalette(0);
                    }
                    if (player.isOnPath()) {
                        lastPlayerX = player.posX;
                    }
                    switch (state) {
                        case 0: {
                            setFlag(0x2000000);
                            int sequence = params[1];
                            // the data sequence is replaced by the stage type checks; for
                            // params[1] = 1 on a stage with both type 0 and type 3 the later check
                            // wins and 11 is used.
                            switch (params[1]) {
                                case 0:
                                    if (!GameScreen.hasType0(GameScreen.currentStage) && !GameScreen.hasType3(GameScreen.currentStage)) {
                                        break;
                                    }
                                    sequence = 3;
                                    break;
                                case 1:
                                    if (GameScreen.hasType0(GameScreen.currentStage)) {
                                        sequence = 2;
                                    }
                                    if (GameScreen.hasType3(GameScreen.currentStage)) {
                                        sequence = 11;
                                    }
                                    break;
                                case 2:
                                    if (GameScreen.hasType3(GameScreen.currentStage)) {
                                        sequence = 11;
                                    }
                                    if (!GameScreen.hasType1(GameScreen.currentStage) && !GameScreen.hasType2(GameScreen.currentStage)) {
                                        break;
                                    }
                                    sequence = 1;
                                    break;
                                case 3:
                                    if (!GameScreen.hasType1(GameScreen.currentStage) && !GameScreen.hasType2(GameScreen.currentStage)) {
                                        break;
                                    }
                                    sequence = 0;
                                    break;
                                case 4:
                                    if (GameScreen.hasType3(GameScreen.currentStage)) {
                                        sequence = 10;
                                    }
                                    break;
                                case 10:
                                    if (!GameScreen.hasType3(GameScreen.currentStage)) {
                                        sequence = 4;
                                    }
                                    break;
                                case 11:
                                    if (GameScreen.hasType0(GameScreen.currentStage)) {
                                        sequence = 2;
                                    }
                                    if (!GameScreen.hasType1(GameScreen.currentStage) && !GameScreen.hasType2(GameScreen.currentStage)) {
                                        break;
                                    }
                                    sequence = 1;
                                    break;
                                default:
                                    break;
                            }
                            params[1] = sequence;
                            setSequence(params[1], 14);
                            // speeds come from data 2 and 3 in pixels per tick.
                            speedX = params[2] << 8;
                            setSpeedY(params[3] << 8);
                            state = 1;
                            return;
                        }
                        case 1: {
                            updateBounds();
                            if (player.state != 20 && player.state != 19 && overlapsSprite(this, player)) {
                                // normal contact needs no launcher flight, player.params[9] not
                                // positive, and on flag A stages no sequence 137/138 unless
                                // phaseThree is set or phaseTwo is clear. Any other contact
                                // destroys this sprite without harm to the player.
                                if (!launcherFlight && player.params[9] <= 0
                                        && (!GameScreen.hasFlagA(GameScreen.currentStage)
                                                || player.sequenceIndex != 138 && player.sequenceIndex != 137
                                                || Player2.phaseThree || !Player2.phaseTwo)) {
                                    // a player with subState bit 0x100 destroys it.
                                    if ((player.subState & 0x100) != 0) {
                                        state = 2;
                                    } else if (player.speedY <= 0 && ((Sprite) player).lastY >= player.posY
                                            && (player.speedY >= 0 && ((Sprite) player).lastY <= player.posY
                                                    || lastPlayerX >= posX - 10000)) {
                                        // a player with speedY 0 whose y has not changed is hurt,
                                        // set to state 3 and lifted to half the box height above;
                                        // a rising player whose recorded x is not more than 10000
                                        // units behind destroys it instead.
                                        if (player.speedY >= 0 && ((Sprite) player).lastY <= player.posY) {
                                            player.onHit(this, 0);
                                            state = 3;
                                            player.setY(posY - (bounds[3] - bounds[1]) / 2);
                                        } else {
                                            state = 2;
                                        }
                                    } else {
                                        // every other approach, such as falling onto it, bounces
                                        // the player off and destroys it.
                                        Player2.bouncedOnY = posY;
                                        player.bounceOff();
                                        player.setY(posY - (bounds[3] - bounds[1]) / 2);
                                        state = 2;
                                    }
                                } else {
                                    if (!launcherFlight && GameScreen.hasFlagA(GameScreen.currentStage)) {
                                        Player2.jumpFrames = 0;
                                    }
                                    state = 2;
                                }
                                // destroying it scores one in player.params[8], or two while power
                                // 2 is active.
                                if (state == 2) {
                                    if (hasPower(2)) {
                                        player.params[8] += 2;
                                        return;
                                    }
                                    player.params[8]++;
                                    return;
                                }
                            }
                            break;
                        }
                        case 2:
                            // sequence 7 is started once; when it ends the sprite is removed.
                            if (sequenceIndex == params[1]) {
                                setSequence(7, 14);
                            }
                            if (sequenceEnded) {
                                map.markRemoved(this);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;

            // type 65537 launch pad. params: [0] pad sequence, [1] and [2] push in pixels, [3]
            // player animation, [5] player state (16), [6] setup pending, [7] already fired, [8]
            // big-launch marker, [9] target sprite id, [10] launch mode.
            case 65537:
                if (player.state != 20) {
                    // first-tick setup: kinds 0..3 use animation 133; kinds 4..17 with the
                    // big-launch marker take an animation from the push direction, for example
                    // negative x and y give 59 and zero y with positive x gives 56; without the
                    // marker 16 and 17 use 133 and the rest 134.
                    if (params[6] == 1) {
                        if (player.hasFlag(0x10000)) {
                            player.clearFlag(0x10000);
                        }
                        setSequence(params[0], 0);
                        params[6] = 0;
                        params[7] = 0;
                        params[5] = 16;
                        if (params[0] >= 0 && params[0] <= 3) {
                            params[3] = 133;
                        } else if (params[0] >= 4 && params[0] <= 15 || params[0] == 16 || params[0] == 17) {
                            if (params[8] == 1) {
                                int pushX = params[1];
                                int pushY;
                                if ((pushY = params[2]) < 0) {
                                    if (pushX < 0) {
                                        params[3] = 59;
                                    } else if (pushX == 0) {
                                        params[3] = 57;
                                    } else if (pushX > 0) {
                                        params[3] = 57;
                                    }
                                } else if (pushY == 0) {
                                    if (pushX < 0) {
                                        params[3] = 60;
                                    } else if (pushX == 0) {
                                        params[3] = 56;
                                    } else if (pushX > 0) {
                                        params[3] = 56;
                                    }
                                } else if (pushY > 0) {
                                    if (pushX < 0) {
                                        params[3] = 61;
                                    } else if (pushX == 0) {
                                        params[3] = 62;
                                    } else if (pushX > 0) {
                                        params[3] = 63;
                                    }
                                }
                            } else if (params[0] != 16 && params[0] != 17) {
                                params[3] = 134;
                            } else {
                                params[3] = 133;
                            }
                        }
                    }
                    // bounds are laid out at the origin, so they stay relative to the position as
                    // overlapsSprite expects.
                    if (frameSet != null) {
                        frameSet.layoutFrame(bounds, Math.max(sequenceIndex, 0), Math.max(clampedFrame(), 0), 0, 0, flagBits);
                        bounds[0] <<= 8;
                        bounds[2] <<= 8;
                        bounds[1] <<= 8;
                        bounds[3] <<= 8;
                    }
                    if (overlapsSprite(player, this) && !GameMap.cinematicPlaying) {
                        // on a special tile with power 5 the pad only throws the player straight
                        // up each tick and never fires.
                        if (isOnSpecialTile() && hasPower(5)) {
                            GameScreen.playSound(19);
                            player.setSpeedY(-10240);
                            return;
                        }
                        // params[7] makes the launch happen once; only the setup block resets it,
                        // and that block runs once per pad.
                        if (params[7] == 0) {
                            GameScreen.launched = false;
                            if (params[0] >= 4 && params[0] <= 15) {
                                GameScreen.playSound(25);
                            } else {
                                GameScreen.playSound(19);
                            }
                            // the player is placed on the pad. Mode 1 or less sets both speeds,
                            // modes 4 and up set the vertical speed and either set (5) or add to
                            // the horizontal one, and modes 2 and 3 add the vertical push, which
                            // the check further down sets back to 0.
                            player.setX(posX);
                            player.setY(posY);
                            if (params[10] <= 1) {
                                player.speedX = params[1] << 8;
                                player.setSpeedY(params[2] << 8);
                            } else if (params[10] >= 4) {
                                player.setSpeedY(params[2] << 8);
                                if (params[10] == 5) {
                                    player.speedX = params[1] << 8;
                                    GameScreen.boostSet = true;
                                } else {
                                    player.speedX += params[1] << 8;
                                    GameScreen.boostAdded = true;
                                    launcherFlight = false;
                                }
                                GameScreen.bounceLock = false;
                                GameScreen.boostActive = false;
                            } else {
                                player.setSpeedY(player.speedY + (params[2] << 8));
                            }
                            int stateFlags;
                            // a big launch marks GameScreen.bigSpring and locks bouncing, and
                            // passes 256 as the player state flags instead of 16.
                            if (params[8] == 1) {
                                GameScreen.bigSpring = true;
                                GameScreen.boostActive = false;
                                GameScreen.boostAdded = false;
                                GameScreen.bounceLock = true;
                                stateFlags = 256;
                            } else {
                                stateFlags = 16;
                            }
                            if (params[10] > 1 && params[10] < 4) {
                                player.setSpeedY(0);
                            }
                            // kind 15 also grants bonus kind 10 for 3000 units of time.
                            if (params[0] == 15) {
                                addBonusValue(10, 3000);
                                player.setSequence(56, 6);
                            }
                            Sprite target;
                            // with a target id the player is aimed at that sprite instead, at
                            // speed 28, 29 or 30 depending on Player2.segmentListIndex.
                            if (params[9] > 0 && (target = player.map.findSpriteById(params[9])) != null) {
                                int fromX = posX;
                                int fromY = posY;
                                int toX = target.posX;
                                int toY = target.posY;
                                int dx = toX - fromX;
                                int dy = fromY - toY;
                                int launchSpeed = 30;
                                if (Player2.segmentListIndex == 0) {
                                    launchSpeed = 28;
                                } else if (Player2.segmentListIndex == 1) {
                                    launchSpeed = 29;
                                }
                                int angle = GameCanvas.angleOf(dx, dy);
                                int vx = launchSpeed * GameCanvas.sinOf(angle);
                                int vy = launchSpeed * -GameCanvas.sinOf(GameCanvas.quarterAngle - angle);
                                player.speedX = vx;
                                player.speedY = vy;
                                GameScreen.launched = true;
                            }
                            player.setState(params[5], stateFlags);
                            if (GameScreen.tutorialStage > 0) {
                                player.setSequence(57, 6);
                            } else {
                                player.setSequence(params[3], 6);
                            }
                            params[7] = 1;
                        }
                    }
                    // during a cinematic, contact only plays the pad sound.
                    if (overlapsSprite(player, this) && GameMap.cinematicPlaying) {
                        if (params[3] != 133 && params[0] >= 4 && params[0] <= 15) {
                            GameScreen.playSound(25);
                        } else {
                            GameScreen.playSound(19);
                        }
                    }
                    // after another animation ends the pad returns to its idle sequence.
                    if (sequenceEnded && sequenceIndex != params[0]) {
                        setSequence(params[0], 0);
                    }
                }
                return;

            // type 65538 enemy the player can strike: state 1 tests an attack, onHit plays
            // sequence params[1] + 1, and when that ends state 3 plays sequence 2 until the sprite
            // leaves the wide view.
            case 65538: {
                switch (state) {
                    case 0:
                        setSequence(params[1], 0);
                        state = 1;
                        flags |= 0x40000;
                        return;
                    case 1:
                        ((Sprite) player).fillBounds(scratchBox);
                        // the player's box sits in scratchBox 0..3 and this sprite's in 4..7 for
                        // boxesOverlap.
                        storeBox(4);
                        // kind 5 can only be struck on flag A stages while the player shows
                        // sequence 137 or 138.
                        if (params[1] == 5 && (!GameScreen.hasFlagA(GameScreen.currentStage)
                                || player.sequenceIndex != 137 && player.sequenceIndex != 138)) {
                            return;
                        }
                        if (boxesOverlap(scratchBox, scratchBox) && isPlayerAttacking()) {
                            onHit(player, 0);
                            return;
                        }
                        if (sequenceEnded && sequenceIndex == params[1] + 1) {
                            state = 3;
                            setSequence(2, 0);
                            return;
                        }
                        break;
                    case 3:
                        if (!inBounds(posX, posY, GameScreen.wideViewBounds)) {
                            map.markRemoved(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            // type 65543 ring. params: [0] sequence, [1] kind (1 single, 2 worth ten), [2] motion
            // (0 placed, 1 scattered with a lifetime, 2 and 3 burst pieces), [3] age, [4] gravity,
            // [5] bounce marker, [6] power roll done, [7] ring group.
            case 65543: {
                if (params[2] == 1) {
                    params[3] += GameCanvas.frameTime;
                }
                // with power 1 each ring with a non-zero sequence gets one roll; a
                // randomBetween(0, 100) result of 30 or less turns it into sequence 0, worth ten.
                if (hasPower(1) && params[6] == 0 && params[0] != 0) {
                    if (GameCanvas.randomBetween(0, 100) <= 30) {
                        params[0] = 0;
                        state = 1;
                    }
                    params[6] = 1;
                }
                switch (state) {
                    case 1:
                        setSequence(params[0], 6);
                        // sequence 0 becomes kind 2 and 3 becomes kind 1, both moving to state 2;
                        // sequence 2 floats away in state 8.
                        switch (params[0]) {
                            case 0:
                                params[1] = 2;
                                state = 2;
                                return;
                            case 2:
                                state = 8;
                                break;
                            case 3:
                                params[1] = 1;
                                state = 2;
                                return;
                            default:
                                break;
                        }
                        return;
                    case 2: {
                        player.updateBounds();
                        // bounds are rebuilt with the frame-box scheme that updateBounds uses for
                        // this type.
                        if (frameSet != null) {
                            refreshOffsets();
                            int sequence = Math.max(sequenceIndex, 0);
                            int frame = Math.max(clampedFrame(), 0);
                            if (GameSettings.useFrameBoxes) {
                                frameSet.computeFrameBox(sequence, frame, 0, bounds, flagBits);
                            }
                            bounds[2] += bounds[0];
                            bounds[3] += bounds[1];
                            bounds[0] -= -(frameShiftX >> 8);
                            bounds[2] -= -(frameShiftX >> 8);
                            bounds[1] -= -(frameShiftY >> 8);
                            bounds[3] -= -(frameShiftY >> 8);
                            bounds[0] <<= 8;
                            bounds[2] <<= 8;
                            bounds[1] <<= 8;
                            bounds[3] <<= 8;
                        }
                        // scattered rings move themselves with gravity params[4], lose a sixteenth
                        // of speedX per tick, may land on a path and collide with tiles. The tick
                        // ends here for them, so the magnet and pickup code below only runs for
                        // other motions; they are removed once older than both eight frame times
                        // and player.params[12].
                        if (params[2] == 1) {
                            setX(posX + speedX);
                            setY(posY + speedY);
                            speedY += params[4];
                            speedX -= speedX >> 4;
                            attachToPath();
                            handleCollision();
                            if (params[3] >= 8 * GameCanvas.frameTime) {
                                if (params[3] >= player.params[12]) {
                                    map.markRemoved(this);
                                    return;
                                }
                                return;
                            }
                            break;
                        }
                        if (params[2] >= 2) {
                            // motion 3 drops once it is 85 plus 20 to 30 pixels ahead of the
                            // player: its speed falls to the player's minus 512 and it gains 550
                            // of downward speed.
                            if (params[2] == 3 && posX - player.posX >> 8 >= 85 + randomInRange(20, 30)) {
                                speedX = player.speedX - 512;
                                speedY += 550;
                            }
                            // landing on a tile bounces it up by a random 7 to 9 (motion 3) or 8
                            // to 11 pixels per tick; params[5] is 8 after a bounce, and from then
                            // on each tick adds 256 to 768 of gravity.
                            if (hitVerticalTile()) {
                                if (params[2] == 3) {
                                    speedX -= 512;
                                } else {
                                    speedX = -256;
                                }
                                if (params[5] != 0) {
                                    params[5] = 9;
                                }
                                if (params[5] != 8) {
                                    if (params[2] == 3) {
                                        speedY = -randomInRange(7, 9) << 8;
                                    } else {
                                        speedY = -randomInRange(8, 11) << 8;
                                    }
                                    params[5] = 8;
                                }
                            }
                            if (params[5] == 8) {
                                speedY += 256 * randomInRange(1, 3);
                            }
                            if (!inBounds(posX, posY, GameScreen.wideViewBounds)) {
                                map.markRemoved(this);
                            }
                        }
                        // powers 4 and 10 pull rings within 65 pixels (4225 is 65 squared) toward
                        // the player, faster when the player is moving.
                        if (hasPower(4) || hasPower(10)) {
                            int dx = player.posX - posX >> 8;
                            int dy = player.posY - posY >> 8;
                            if (dx * dx + dy * dy < 4225) {
                                if (player.getSpeed() > 0) {
                                    if (dx > 0) {
                                        speedX = player.getSpeed() + 1280;
                                    } else {
                                        speedX = -1280;
                                    }
                                } else if (dx > 0) {
                                    speedX = 1280;
                                } else {
                                    speedX = player.getSpeed() - 1280;
                                }
                                if (dy > 0) {
                                    speedY = player.speedY + 1280;
                                } else {
                                    speedY = -1280;
                                }
                                setX(posX + speedX);
                                setY(posY + speedY);
                            }
                        }
                        ((Sprite) player).fillBounds(scratchBox);
                        storeBox(4);
                        // single and ten-rings are collected on touch, other kinds only while the
                        // player is attacking; on flag D stages the ring is marked taken in its
                        // group so a later spawn shows it as taken.
                        if (boxesOverlap(scratchBox, scratchBox) && (isPlayerAttacking() || params[1] == 1 || params[1] == 2)) {
                            if (GameScreen.hasFlagD(GameScreen.currentStage) && GameScreen.ringsTaken[params[7]] != null) {
                                GameScreen.ringsTaken[params[7]][index] = true;
                            }
                            onHit(player, 0);
                            if (params[1] != 1 && params[1] != 2) {
                                spawnEffect(1073741824, 4, 7, posX >> 8, posY >> 8, drawDepth + 1);
                            }
                        }
                        // flag E stages stop rings while the player is in state 20.
                        if (GameScreen.hasFlagE(GameScreen.currentStage) && player.state == 20) {
                            speedX = 0;
                            return;
                        }
                        break;
                    }
                    // state 4 is set by onHit; the collect animation plays out before removal.
                    case 4:
                        if (sequenceEnded) {
                            map.markRemoved(this);
                            return;
                        }
                        break;
                    case 8:
                        // floating rings move in screen space by subtracting their speed from
                        // drawX and drawY, and are removed when they would leave the top.
                        if (params[1] != 1) {
                            if (drawY - speedY < 0) {
                                map.markRemoved(this);
                                return;
                            }
                            drawX -= speedX;
                            drawY -= speedY;
                            return;
                        }
                        break;
                    // state 16 plays the next sequence, then state 32 removes the ring when that
                    // one ends.
                    case 16:
                        if (sequenceEnded) {
                            setSequence(params[0] + 1, 6);
                            state = 32;
                            return;
                        }
                        break;
                    case 32:
                        if (sequenceEnded) {
                            map.markRemoved(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            // effects made by spawnEffect remove themselves when their held animation ends.
            case 1073741824: {
                if (sequenceEnded) {
                    map.markRemoved(this);
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * type 35 launcher. params: [0] idle sequence, [1] force, [2] saved player speed, [3] swing
     * direction, [4] loaded, [5] fired. The first touch loads the player, a key press fires along
     * the swing angle of the current frame, and the player's old speed is given back when it
     * lands.
     */
    private void updateLauncher() {
        if (sequenceIndex < 0) {
            setSequence(params[0], 0);
        }
        if (params[5] == 0) {
            if (overlapsSprite(player, this)) {
                // loading remembers the player's speed, locks it with flag 0x8000, puts it in
                // state 16 just left of the launcher and clears all phase flags.
                if (params[4] == 0) {
                    params[4] = 1;
                    params[2] = player.getSpeed();
                    GameScreen.playSound(17);
                    player.setFlag(32768);
                    player.subState = 0;
                    player.setState(16, 0x100);
                    player.posX = posX - 25;
                    player.posY = posY;
                    Player2.phaseSix = false;
                    Player2.phaseFive = false;
                    Player2.phaseFour = false;
                    Player2.phaseThree = false;
                    Player2.phaseTwo = false;
                    Player2.phaseOne = false;
                    shakeAmount = 0;
                    Player2.climbTotal = 0;
                } else if (GameScreen.isKeyState(0x4020, false)) {
                    params[5] = 1;
                    launcherFlight = true;
                    GameScreen.resetKeys();
                    player.params[2] = 0;
                    GameScreen.playSound(18);
                }
            }
            if (params[5] == 1) {
                // the firing angle follows the frame: frame * 90 / (frames - 1) degrees, turned
                // into GameCanvas angle units, with sequence 4 counted backward. With 10 frames,
                // frame 9 gives 90 degrees and frame 0 gives 0.
                int frame = frameIndex;
                if (sequenceIndex == 4) {
                    frame = frameCount() - frame - 1;
                }
                int angle = frame * 90 / (frameSet.getFrameCount(sequenceIndex) - 1) * GameCanvas.angleScale / 360;
                int horizontal = GameCanvas.sinOf(GameCanvas.quarterAngle - angle);
                int vertical;
                // a vertical component of -25 or more is treated as none.
                if ((vertical = -GameCanvas.sinOf(frame * 90 / (frameSet.getFrameCount(sequenceIndex) - 1) * GameCanvas.angleScale / 360)) >= -25) {
                    vertical = 0;
                }
                // the player gets the force-scaled speed and is placed one tick's displacement
                // from the launcher; its animation is chosen from the horizontal component.
                int dx = horizontal * params[1];
                int dy = vertical * params[1];
                player.setSpeed(dx, true);
                player.setSpeedY(dy);
                player.clearFlag(0x8000);
                player.setX(posX + dx);
                player.setY(posY + dy);
                player.setState(16, 0x100);
                if (horizontal <= 50) {
                    player.setSequence(146, 14);
                } else if (horizontal >= 250) {
                    player.setSequence(144, 14);
                } else {
                    player.setSequence(145, 14);
                }
                shakeAmount = params[1] / 3;
                Player2.jumpFrames = 5;
            }
        }
        // while loaded the launcher swings: at each last frame the direction flips and sequences 3
        // and 4 alternate.
        if (params[4] == 1 && frameIndex == frameCount() - 1) {
            params[3] = -params[3];
            if (params[3] < 0) {
                setSequence(3, 0);
            } else {
                setSequence(4, 0);
            }
        }
        // when the launched player is back in state 0 the flight ends and the speed saved on
        // loading is restored.
        if (params[5] == 1 && player.state == 0) {
            launcherFlight = false;
            player.subState = 0;
            player.setSpeedY(0);
            params[5] = 0;
            player.setSpeed(params[2], true);
        }
    }

    /**
     * type 64 chaser: state 0 starts it; state 1 clears the pulse once it is on screen, slows by
     * 128 per tick down to params[0] and hurts the player on touch unless the player is locked in
     * a launcher (flag 0x8000).
     */
    private void updateChaser() {
        switch (state) {
            case 0:
                setFlag(0x2000000);
                setSequence(0, 14);
                state = 1;
                showPulse = true;
                return;

            case 1:
                if (posX >> 8 < GameScreen.cameraX + GameScreen.viewWidth) {
                    showPulse = false;
                }
                if (getSpeed() > params[0]) {
                    setSpeed(getSpeed() - 128, true);
                }
                if (player.state != 20 && overlapsSprite(this, player) && !player.hasFlag(0x8000)) {
                    player.onHit(this, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * only launch pads test this: tile layer value 2 under the pad hides it unless power 5 is
     * active, and with power 5 the pad throws the player upward.
     */
    private boolean isOnSpecialTile() {
        if (type == 65537) {
            if (GameScreen.getLayerValue((posX >> 8) / 10, (posY >> 8) / 10) == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * spawns one ring per part of a composed frame; only layer 1 spawns, and data 1 and data 4
     * select the frame. A part matching frame 8's first part becomes a ten-ring (sequence 0)
     * placed relative to that part, and the part after it is skipped; any other part becomes a
     * single ring (sequence 3) placed relative to frame 0's first part.
     */
    static void spawnRingLayout(GameMap owner, int spriteType, int frameSetId, int layer, int x, int y, short[] data) {
        if (layer != 1) {
            return;
        }
        Channel frames = GameScreen.sprites[frameSetId];
        int sequence = frames.getFrameId(data[1], data[4]);
        int parts = frames.getPartCount(sequence);
        for (int part = 0; part < parts; part++) {
            int partX = frames.getPartX(sequence, part);
            int partY = frames.getPartY(sequence, part);
            int dx;
            int dy;
            if (frames.getPartId(sequence, part) == frames.getPartId(8, 0)) {
                data[1] = 0;
                dx = partX - frames.getPartX(8, 0);
                dy = partY - frames.getPartY(8, 0);
                part++;
            } else {
                data[1] = 3;
                dx = partX - frames.getPartX(0, 0);
                dy = partY - frames.getPartY(0, 0);
            }
            // on flag D stages a ring already taken in this group, looked up by the running
            // counter, spawns as sequence 10 instead.
            int group = GameScreen.ringSegment;
            if (GameScreen.hasFlagD(GameScreen.currentStage) && GameScreen.ringSegment != 23
                    && GameScreen.ringsTaken[group] != null && GameScreen.ringsTaken[group][GameScreen.ringsSpawned]) {
                data[1] = 10;
            }
            // data is reused for every part, which works because the constructor copies it.
            Sprite sprite = new Sprite(owner, spriteType, frameSetId, x + dx, y + dy, data);
            sprite.setLayer(layer);
            // flag D stages number rings in spawn order so a pickup can record itself in
            // ringsTaken.
            if (GameScreen.hasFlagD(GameScreen.currentStage)) {
                sprite.index = GameScreen.ringsSpawned;
                GameScreen.ringsSpawned++;
                sprite.params[7] = group;
            } else {
                sprite.index = -1;
            }
            // during a boss fight rings drift 2560 slower than the boss, or than the player if the
            // boss stands still, and move through advanceTimer.
            if (bossSprite != null) {
                sprite.speedX = (bossSprite.speedX == 0 ? player.speedX : bossSprite.speedX) - 2560;
                sprite.setFlag(0x2000000);
            }
        }
    }

    /**
     * type 41 pickup. Kind 9 is a collectible counted in player.params[22] and ignored once three
     * are held; kinds 6 and 8 start a clock flight, other kinds a reserve flight.
     */
    private void updatePickup() {
        if (sequenceIndex < 0) {
            setSequence(params[0], 6);
        }
        if (params[1] == 9 && player.params[22] >= 3) {
            return;
        }
        if (overlapsSprite(player, this)) {
            map.markRemoved(this);
            if (params[1] == 9) {
                GameScreen.playSound(9);
                // HUD cells 13 to 15 are marked for redraw and the cell for this count, 13 +
                // params[22], gets its icon.
                GameScreen.setCellFlag(10, 9, true);
                GameScreen.setCell(10, 9, 10, 0);
                for (int i = 13; i <= 15; i++) {
                    GameScreen.setCellFlag(10, i, true);
                }
                GameScreen.setCell(10, 13 + player.params[22], 6, 72);
                player.params[22]++;
            } else if (params[1] == 6 || params[1] == 8) {
                GameScreen.playSound(27);
                setBonusState(this, 2, params[1], params[2]);
            } else {
                GameScreen.playSound(10);
                setBonusState(this, 1, params[1], params[2]);
            }
            // the pickup matching the pending bonus round marks it as 4, which setBonusValues
            // later turns into -1.
            if (GameScreen.bonusRound == index) {
                GameScreen.bonusRound = 4;
            }
        }
    }

    /**
     * kinds 6 and 8 live in the clock slot (player.params[15] kind, [16] time); all others use the
     * main slot ([17] kind, [19] time) and the reserve ([18] kind, [20] amount).
     */
    private static boolean isClockPower(int value) {
        if (value == 6 || value == 8) {
            return true;
        }
        return false;
    }

    /**
     * stores a kind and amount in the reserve and updates its HUD cell: cell 27 while a main bonus
     * runs, otherwise cell 26.
     */
    private static void setBonusValues(int value1, int value2) {
        if (isBonusActive()) {
            GameScreen.setCellFlag(10, 27, true);
            GameScreen.setCell(10, 27, 6, bonusIndexFor(value1));
        } else {
            GameScreen.setCellFlag(10, 26, true);
            if (GameScreen.bonusRound == 4) {
                GameScreen.setCellFlag(10, 28, true);
                GameScreen.bonusRound = -1;
            }
            GameScreen.setCell(10, 26, 6, bonusIndexFor(value1));
        }
        player.params[18] = value1;
        player.params[20] = value2;
    }

    public static boolean hasStoredPower() {
        boolean hasKind = player.params[18] > 0;
        boolean hasAmount = player.params[20] > 0;
        if (hasKind && hasAmount) {
            return true;
        }
        return false;
    }

    /**
     * moves the reserve icon into the main HUD cell and activates the reserve through
     * setBonusState mode 2; the reserve kind must not be 6 or 8, since mode 2 reads the null
     * source only for those kinds.
     */
    static void useStoredPower() {
        if (isBonusActive()) {
            GameScreen.setCell(10, 26, 6, GameScreen.getCell(10, 27, 6) - 1);
            GameScreen.setCellFlag(10, 27, false);
            GameScreen.setCellFlag(10, 26, true);
        } else {
            GameScreen.setCell(10, 26, 6, GameScreen.getCell(10, 26, 6) - 1);
            if (bonusState == 7) {
                GameScreen.setCellFlag(10, 26, true);
                bonusState = 0;
            }
        }
        setBonusState(null, 2, player.params[18], player.params[20]);
    }

    /**
     * applies a bonus now: kind 8 adds to the clock, kind 6 fills the clock slot, and any other
     * kind fills the main slot, clears the reserve kind unless the kind is 10, and seeds the
     * reserve amount when it is empty.
     */
    private static void addBonusValue(int bonusKind, int amount) {
        if (bonusKind == 8) {
            GameScreen.elapsedTime += amount;
            player.params[13] += amount;
        } else if (bonusKind == 6) {
            player.params[15] = bonusKind;
            player.params[16] = amount;
        } else {
            player.params[17] = bonusKind;
            player.params[19] = amount;
            if (bonusKind != 10) {
                player.params[18] = -1;
            }
            if (player.params[20] <= 0) {
                player.params[20] = amount;
            }
            GameScreen.setCellFlag(10, 28, false);
        }
    }

    /**
     * called when a slot runs out. The clock slot is simply emptied. For the main slot, when HUD
     * cell 27 holds a reserve it is promoted into cell 26 and bonusState 7 animates the slide;
     * otherwise the slot and its cells are cleared.
     */
    private static void updateBonusSlot(boolean clockSlot) {
        if (clockSlot) {
            player.params[15] = -1;
            return;
        }
        if (GameScreen.getCell(10, 27, 8) == 1) {
            GameScreen.setCell(10, 26, 6, GameScreen.getCell(10, 27, 6));
            GameScreen.setCellFlag(10, 27, false);
            GameScreen.setCellFlag(10, 26, false);
            bonusState = 7;
            bonusPositions[2] = GameScreen.getCell(10, 27, 2);
            bonusPositions[3] = GameScreen.getCell(10, 27, 3);
            bonusPositions[4] = GameScreen.getCell(10, 26, 2);
            player.params[17] = -1;
        } else {
            player.params[17] = -1;
            GameScreen.setCellFlag(10, 26, false);
            GameScreen.setCellFlag(10, 28, false);
        }
    }

    public static void clearPowerSlots() {
        player.params[17] = -1;
        player.params[18] = -1;
        GameScreen.setCellFlag(10, 26, false);
        GameScreen.setCellFlag(10, 28, false);
        GameScreen.setCellFlag(10, 27, false);
    }

    /**
     * counts the main and clock timers down by elapsed; kind 10 ends quietly, other main kinds go
     * through updateBonusSlot. With 3000 left and 50 per call a bonus lasts 60 calls.
     */
    static void tickBonusTimers(int elapsed) {
        if (player.params[17] > 0) {
            player.params[19] -= elapsed;
            if (player.params[19] <= 0) {
                if (player.params[17] == 10) {
                    player.params[17] = -1;
                } else {
                    updateBonusSlot(false);
                }
            }
        }
        if (player.params[15] > 0) {
            player.params[16] -= elapsed;
            if (player.params[16] <= 0) {
                updateBonusSlot(true);
            }
        }
    }

    /**
     * true when the slot for this kind holds exactly this kind with time left.
     */
    static boolean hasPower(int power) {
        int kindSlot = 17;
        int timeSlot = 19;
        if (isClockPower(power)) {
            kindSlot = 15;
            timeSlot = 16;
        }
        boolean matches = player.params[kindSlot] == power;
        boolean running = player.params[timeSlot] > 0;
        if (matches && running) {
            return true;
        }
        return false;
    }

    /**
     * each pass of the loop reads the same clock slot, so this is true while the main slot runs or
     * the clock slot holds a kind with time left.
     */
    static boolean anyPowerActive() {
        if (!isBonusActive()) {
            boolean active = false;
            for (int i = 3; i < 11; i++) {
                if (!isClockPower(i)) {
                    continue;
                }
                boolean hasKind = player.params[15] > 0;
                boolean hasTime = player.params[16] > 0;
                if (hasKind && hasTime) {
                    active = true;
                    break;
                }
            }

            if (active) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * each pass reads the same main slot, so this is true while it holds a positive kind with time
     * left.
     */
    static boolean isBonusActive() {
        for (int i = 3; i < 11; i++) {
            if (isClockPower(i)) {
                continue;
            }
            boolean hasKind = player.params[17] > 0;
            boolean hasTime = player.params[19] > 0;
            if (hasKind && hasTime) {
                return true;
            }
        }

        return false;
    }

    /**
     * HUD frame for the reserve kind.
     */
    public static int currentBonusValue() {
        return bonusIndexFor(player.params[18]);
    }

    /**
     * HUD frame for the main kind minus one, so -1 when the kind maps to nothing.
     */
    public static int currentBonusIndex() {
        return bonusIndexFor(player.params[17]) - 1;
    }

    /**
     * maps bonus kinds to frames of frame set 9: 5 to 1, 3 to 3, 4 to 5, 6 to 6, 8 to 7, anything
     * else to 0.
     */
    private static int bonusIndexFor(int bonusKind) {
        switch (bonusKind) {
            case 5:
                return 1;

            case 3:
                return 3;

            case 4:
                return 5;

            case 6:
                return 6;

            case 8:
                return 7;
        }
        return 0;
    }

    /**
     * starts or applies a pickup. Mode 1 flies the item from its screen position to HUD cell 26
     * (state 5). Mode 2 flies kinds 6 and 8 to the centre of HUD cell 2 (state 4); for other kinds
     * an unfinished state-5 flight is first stored in the reserve and the new kind applies at once
     * with state 0. Kind and amount are kept for the flight's end.
     */
    private static void setBonusState(Sprite source, int mode, int bonusKind, int amount) {
        int newState = 0;
        switch (mode) {
            case 1:
                bonusPositions[0] = (source.posX >> 8) - GameScreen.cameraX;
                bonusPositions[1] = (source.posY >> 8) - GameScreen.cameraY;
                newState = 5;
                bonusPositions[4] = GameScreen.getCell(10, 26, 2);
                bonusPositions[5] = GameScreen.getCell(10, 26, 3);
                break;

            case 2:
                if (bonusKind == 6 || bonusKind == 8) {
                    bonusPositions[0] = (source.posX >> 8) - GameScreen.cameraX;
                    bonusPositions[1] = (source.posY >> 8) - GameScreen.cameraY;
                    newState = 4;
                    bonusPositions[4] = GameScreen.getCell(10, 2, 2) + GameScreen.getCell(10, 2, 5) / 2;
                    bonusPositions[5] = GameScreen.getCell(10, 2, 3);
                } else {
                    if (bonusState == 5) {
                        setBonusValues(lastBonusKind, lastBonusAmount);
                    }
                    if (bonusKind == 3) {
                        GameScreen.playSound(10);
                    }
                    addBonusValue(bonusKind, amount);
                }
                break;
            default:
                break;
        }
        // the current position restarts at the start point unless a state-5 flight was running, in
        // which case the icon continues from where it was.
        if (bonusState != 5) {
            bonusPositions[2] = bonusPositions[0];
            bonusPositions[3] = bonusPositions[1];
        }
        bonusState = newState;
        lastBonusKind = bonusKind;
        lastBonusAmount = amount;
    }

    /**
     * moves the flying icon once per call. State 7 slides right 5 pixels until it reaches the
     * target. States 3 and up move a tenth of the total distance per call, so from (20, 100) to
     * (200, 10) the steps are 18 and -9 and the icon arrives after ten calls; when both axes have
     * reached the target the bonus is stored (state 5) or applied (otherwise).
     */
    static void advanceBonusTrack() {
        if (bonusState == 7) {
            bonusPositions[2] += 5;
            if (bonusPositions[2] < bonusPositions[4]) {
                return;
            }
            GameScreen.setCellFlag(10, 26, true);
        } else if (bonusState >= 3) {
            int stepX = (bonusPositions[4] - bonusPositions[0]) / 10;
            int stepY = (bonusPositions[5] - bonusPositions[1]) / 10;
            bonusPositions[2] += stepX;
            bonusPositions[3] += stepY;
            if ((stepX <= 0 || bonusPositions[2] < bonusPositions[4]) && (stepX >= 0 || bonusPositions[2] > bonusPositions[4])) {
                return;
            }
            if ((stepY <= 0 || bonusPositions[3] < bonusPositions[5]) && (stepY >= 0 || bonusPositions[3] > bonusPositions[5])) {
                return;
            }
            if (bonusState == 5) {
                setBonusValues(lastBonusKind, lastBonusAmount);
            } else {
                addBonusValue(lastBonusKind, lastBonusAmount);
            }
        } else {
            return;
        }
        bonusState = 0;
    }

    /**
     * draws the flying icon only during a flight.
     */
    public static void drawBonusTrack() {
        if (bonusState >= 3) {
            GameScreen.sprites[9].drawFrame(GameCanvas.graphics, bonusIndexFor(lastBonusKind), 0, bonusPositions[2], bonusPositions[3], 0);
        }
    }

    static void resetSpawnCount() {
        spawnCount = 0;
    }

    /**
     * inclusive at both ends and order-independent: (9, 7) returns 7, 8 or 9.
     */
    private static int randomInRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            int swap = low;
            low = high;
            high = swap;
        }
        return Math.abs(GameCanvas.random.nextInt()) % ((high - low) + 1) + low;
    }

    /**
     * true on the last frame; with the hold flag from mode 128 this stays true after the animation
     * ends.
     */
    public final boolean isAtEnd() {
        if (clampedFrame() == frameCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * projectile and spawn speed by Player2.segmentListIndex: 1536 for 0, 1792 for 1, 2304
     * otherwise.
     */
    private static int powerSpeed() {
        if (Player2.segmentListIndex == 0) {
            return 1536;
        }
        if (Player2.segmentListIndex == 1) {
            return 1792;
        }
        return 2304;
    }

    /**
     * spawns two ring layouts ahead of the player once the boss has moved more than 1200 pixels
     * since the last spawn (lastSpawnX starts at 0): 100 pixels ahead and 10 up with variant 3,
     * then 200 ahead and 20 up with variant 0. In state 4 it reports success without spawning or
     * moving lastSpawnX.
     */
    private boolean trySpawnRings() {
        if (posX - lastSpawnX >> 8 > 1200) {
            if (state == 4) {
                return true;
            }
            for (int i = 0; i < 2; i++) {
                int offsetAhead = 100;
                int offsetUp = 10;
                int variant = 3;
                if (i + 1 == 2) {
                    offsetAhead = 200;
                    offsetUp = 20;
                    variant = 0;
                }
                short[] data = new short[5];
                data[0] = 0;
                data[1] = 7;
                data[2] = 10;
                data[3] = 0;
                data[4] = (short) variant;
                spawnRingLayout(bossSprite.map, 65543, 6, 1, (player.posX >> 8) + offsetAhead, groundY - offsetUp, data);
            }

            lastSpawnX = posX;
            return true;
        }
        return false;
    }

    /**
     * true once the boss is more than 300 pixels past the last ring spawn.
     */
    private boolean farFromLastSpawn() {
        if (posX - lastSpawnX >> 8 > 300) {
            return true;
        }
        return false;
    }

    /**
     * throws two waves of ten rings from the fixed-point point (x, y) unless blocked. Within 50
     * pixels ahead of the player angles run from 130 down to -5 degrees in steps of 15 with force
     * 5 then 6; further ahead from 80 down to 35 in steps of 5 with force 8 then 9. About one ring
     * in twenty is a ten-ring.
     */
    private static void spawnBurst(int x, int y) {
        if (spawnBlocked) {
            return;
        }
        int angleStep = 15;
        int force = 5;
        boolean far = x - player.posX > 12800;
        if (far) {
            angleStep = 5;
            force = 8;
        }
        for (int wave = 0; wave < 2; wave++) {
            int angle = 130;
            if (far) {
                angle = 80;
            }
            for (int piece = 0; piece < 10; piece++) {
                short[] data = new short[3];
                data[0] = 0;
                data[1] = 3;
                if (randomInRange(1, 20) == 1) {
                    data[1] = 0;
                }
                data[2] = 10;
                int vx = force * GameCanvas.sinOf(angle * GameCanvas.angleScale / 360);
                int scaledAngle = angle * GameCanvas.angleScale / 360;
                int vy = force * GameCanvas.sinOf(GameCanvas.quarterAngle - scaledAngle);
                Sprite sprite = new Sprite(bossSprite.map, 65543, 6, x >> 8, y >> 8, data);
                // far rings use motion 2 and an extra 750 of speedX, near ones motion 3 and 2250.
                if (far) {
                    sprite.params[2] = 2;
                } else {
                    sprite.params[2] = 3;
                }
                sprite.flagBits = 0x2000000;
                sprite.tileCollisionMode = 123;
                sprite.setFlag(-1073741824);
                if (far) {
                    sprite.speedX = vx + 750;
                } else {
                    sprite.speedX = vx + 2250;
                }
                sprite.speedY = vy;
                sprite.drawDepth = 20;
                sprite.setFlag(2097152);
                angle -= angleStep;
            }

            force += 1 * (wave + 1);
        }

    }

    /**
     * true when the last vertical probe met a tile of value 1 (summary bit 0x10).
     */
    private boolean hitVerticalTile() {
        if ((tileFlags[1][0] & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * type 32 collector: the player touching its box, extended 300 units upward, while it shows
     * sequence 0 banks the player's rings (params[5]) into params[6], records the split for
     * display and marks the HUD cells; switching to the next sequence makes this happen once.
     */
    private void updateCollector() {
        if (sequenceIndex < 0) {
            setSequence(params[0], 6);
        }
        updateBounds();
        Sprite self = this;
        Sprite other = Sprite.player;
        int left1 = other.bounds[0] + other.posX;
        int top1 = other.bounds[1] + other.posY;
        int right1 = other.bounds[2] + other.posX;
        int bottom1 = other.bounds[3] + other.posY;
        int left2 = self.bounds[0] + self.posX;
        int top2 = self.bounds[1] - 300 + self.posY;
        int right2 = self.bounds[2] + self.posX;
        int bottom2 = self.bounds[3] + self.posY;
        boolean touching = left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
        if (touching && sequenceIndex == 0) {
            GameScreen.playSound(11);
            setSequence(params[0] + 1, 6);
            pointsGained[0] = Sprite.player.params[5] / 10;
            pointsGained[1] = Sprite.player.params[5];
            Sprite.player.params[6] += Sprite.player.params[5];
            Sprite.player.params[5] = 0;
            GameScreen.setCellFlag(10, 5, true);
            GameScreen.setCellFlag(10, 4, true);
            GameScreen.setCell(10, 7, 3, GameScreen.getCell(10, 5, 3) + 20);
            GameScreen.setCell(10, 6, 3, GameScreen.getCell(10, 4, 3) + 20);
        }
    }

    /**
     * type 51 switch: in state 0 it fires when the player overlaps it or is less than 50 pixels
     * short of it or beyond it, raises alertLevel up to 2 and advances its look (3 to 4 to 5 to 2,
     * 0 to 1); state 1 moves on to 2.
     */
    private void updateSwitch() {
        switch (state) {
            case 0:
                if (sequenceIndex != params[1]) {
                    setSequence(params[1], 0);
                }
                if (!overlapsSprite(this, player) && posX - player.posX >= 12800) {
                    break;
                }
                if (GameScreen.alertLevel < 2) {
                    GameScreen.alertLevel++;
                }
                if (sequenceIndex == 3) {
                    setSequence(4, 128);
                } else if (sequenceIndex == 4) {
                    setSequence(5, 128);
                } else if (sequenceIndex == 5) {
                    setSequence(2, 128);
                } else if (sequenceIndex == 0) {
                    setSequence(1, 128);
                }
                state = 1;
                return;

            case 1:
                if (sequenceIndex == 1 && sequenceEnded) {
                    setSequence(2, 128);
                }
                state = 2;
                break;
            default:
                break;
        }
    }

    /**
     * pixel x minus the layer scroll (attribute 13 of the map's layer slot) and the map offset.
     */
    private static int toScreenX(int x) {
        int slot = GameMap.currentMap.screenSlot;
        return (x >> 8) - (SoundManager.layerAttributes[slot][13] + GameMap.currentMap.offsetX);
    }

    /**
     * draws the sprite and any overlay. It skips sprites without a frame set (except type 57), a
     * kind 9 pickup once three are held, flagBits 0x40000, a pad on a special tile without power
     * 5, and an old scattered ring (age at least three fifths of player.params[12]) whenever
     * blinkTick is odd.
     */
    void drawActor() {
        if (frameSet == null && type != 57) {
            return;
        }
        if (type == 41 && params[1] == 9 && player.params[22] >= 3) {
            return;
        }
        if (hasFlag(0x40000)) {
            return;
        }
        if (isOnSpecialTile() && !hasPower(5)) {
            return;
        }
        if (type == 65543 && params[2] == 1) {
            if (GameScreen.blinkTick % 2 == 1) {
                if (params[3] >= player.params[12] * 3 / 5) {
                    return;
                }
            }
        }
        int screenX = toScreenX(posX);
        int screenY = (posY >> 8) - (SoundManager.getScrollY(GameMap.currentMap.screenSlot) + GameMap.currentMap.offsetY);
        // rings with params[5] = 1 keep their own drawX and drawY.
        if (type != 65543 || params[5] != 1) {
            drawX = screenX;
            drawY = screenY;
        }
        draw();
        // overlays use frame set 22: the chaser's pulse, the boss marker at twice the boss's left
        // box edge, and a prompt above a launcher while the player is locked in it.
        if (showPulse) {
            int x = (player.posX >> 8) - GameScreen.cameraX + 50 + 50;
            int y = (posY >> 8) - GameScreen.cameraY;
            Channel frames = GameScreen.sprites[22];
            frames.drawFrame(GameCanvas.graphics, 6, GameScreen.blinkTick % frames.getFrameCount(6), x, y, flagBits);
        }
        if (showBossMarker) {
            int x = (bossSprite.posX >> 8) - GameScreen.cameraX + (bossSprite.bounds[0] >> 8 << 1);
            int y = (bossSprite.posY >> 8) - GameScreen.cameraY;
            Channel frames = GameScreen.sprites[22];
            frames.drawFrame(GameCanvas.graphics, 6, GameScreen.blinkTick % frames.getFrameCount(6), x, y, flagBits);
        }
        if (player.hasFlag(0x8000) && type == 35) {
            int x = (posX >> 8) - GameScreen.cameraX + 40;
            int y = (posY >> 8) - GameScreen.cameraY - 10;
            Channel frames = GameScreen.sprites[22];
            frames.drawFrame(GameCanvas.graphics, 5, GameScreen.blinkTick % frames.getFrameCount(5), x, y, flagBits);
        }
    }

    /**
     * adds ticks to elapsedMs and advances one frame per full frame duration, calling stepMovement
     * once per frame advanced when flagBits 0x2000000 is set, or once if no frame changed. With
     * duration 100 and 250 ticks two frames advance, two steps run and 50 carries over. A negative
     * elapsedMs or sequence pauses everything.
     */
    final void advanceTimer(int ticks) {
        sequenceEnded = false;
        if (frameSet == null) {
            return;
        }
        if (elapsedMs < 0) {
            return;
        }
        if (sequenceIndex < 0) {
            return;
        }
        elapsedMs += ticks;
        int duration = currentDuration();
        if (duration > elapsedMs && hasFlag(0x2000000)) {
            stepMovement();
        }
        while (elapsedMs >= duration) {
            elapsedMs -= duration;
            int frame = frameIndex;
            if (!hasFlag(0x2000)) {
                frame++;
            } else {
                frame--;
            }
            // running past either end sets sequenceEnded; flag 0x1000 holds the end frame,
            // otherwise the animation wraps and the offsets and bounds are reset.
            if (frame >= frameCount() || frame < 0) {
                sequenceEnded = true;
                if (hasFlag(0x1000)) {
                    if (!hasFlag(0x2000)) {
                        selectFrame(frame - 1);
                    } else {
                        selectFrame(0);
                    }
                } else {
                    if (!hasFlag(0x2000)) {
                        selectFrame(0);
                    } else {
                        selectFrame(frame - 1);
                    }
                    frameShiftX = 0;
                    frameShiftY = 0;
                    updateBounds();
                }
                if (hasFlag(0x2000000)) {
                    stepMovement();
                }
            } else {
                selectFrame(frame);
                updateBounds();
                if (hasFlag(0x2000000)) {
                    stepMovement();
                }
            }
        }
    }

    final boolean hasSequenceEnded() {
        return sequenceEnded;
    }

    /**
     * starts a sequence with mode bits: 1 restart even if playing, 2 keep speedX, 4 keep speedY, 8
     * keep pathSpeed, 0x20 move down by the box bottom, 0x40 play backward from the last frame,
     * 0x80 hold the last frame, 0x100 skip the player's path remap. Mode 14 keeps all speeds and
     * loops; mode 128 stops the sprite and plays once.
     */
    final void setSequence(int sequence, int mode) {
        switch (type) {
            case 0:
                // the player on a path has its sequence replaced by pickFrame, which leaves a flag
                // word in scratchBox[0]; sequence 8 is refused unless the current one is a base
                // sequence.
                if ((mode & 0x100) == 0 && player.isOnPath()) {
                    if (sequence != 8 || Player2.baseSequenceOf(sequenceIndex) == sequenceIndex) {
                        sequence = player.pickFrame(sequence);
                        flagBits = scratchBox[0];
                    } else {
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // a repeated request without bit 1 only refreshes bounds, so behaviors can call this every
        // tick.
        if (sequence == sequenceIndex && (mode & 1) == 0) {
            updateBounds();
            if ((mode & 0x20) != 0) {
                setY(posY + bounds[3]);
            }
            return;
        }
        sequenceEnded = false;
        // with 0x20 the shift is applied with the old box here and again with the new box after
        // the change.
        if ((mode & 0x20) != 0) {
            setY(posY + bounds[3]);
        }
        super.setSequence(sequence, -1);
        selectFrame(0);
        elapsedMs = 0;
        frameShiftX = 0;
        frameShiftY = 0;
        if ((mode & 2) == 0) {
            speedX = 0;
        }
        if ((mode & 4) == 0) {
            setSpeedY(0);
        }
        if ((mode & 8) == 0) {
            pathSpeed = 0;
        }
        clearFlag(0x1000);
        if ((mode & 0x80) != 0) {
            setFlag(0x1000);
        }
        clearFlag(0x2000);
        if ((mode & 0x40) != 0) {
            setFlag(0x2000);
            selectFrame(frameSet.getFrameCount(sequenceIndex) - 1);
        }
        updateBounds();
        if ((mode & 0x20) != 0) {
            setY(posY + bounds[3]);
        }
    }

    /**
     * pushes the player out of this sprite and reports special contacts. flags decide which sides
     * are tested; the first pass compares the real player, the second uses the side bits shifted
     * down by 5 against scratchSprite, a copy of the player. It returns true only when the player
     * is hurt by a type Integer.MIN_VALUE sprite or a type 65538 enemy is struck, which ends
     * runBehavior for this tick.
     */
    public final boolean collideWithPlayer() {
        if ((flags & 0x1ef) != 0) {
            int sides = flags;
            Sprite other = Sprite.player;
            Sprite self = this;
            // players with flag 0x800000, empty boxes and a player in state 20 are not pushed.
            if (!other.hasFlag(0x800000) && self != other) {
                if (self.bounds[2] > self.bounds[0]
                        && self.bounds[3] > self.bounds[1]
                        && other.bounds[2] > other.bounds[0]
                        && other.bounds[3] > other.bounds[1]
                        && (other != Sprite.player || other.state != 20)) {
                    scratchSprite.copyFrom(other);
                    int hits = self.collideWith(other, sides);
                    if (self.type == Integer.MIN_VALUE
                            && (self.flags & 0x80000) != 0
                            && overlapsSprite(self, other)) {
                        Sprite.player.onHit(self, 0);
                        return true;
                    }
                    // landing on a type 55 sprite makes it the player's platform.
                    if (Sprite.player.state == 3 && Sprite.player.standingOn == self || hits != 0) {
                        if ((self.flags & 0x80000) != 0 && overlapsSprite(self, other)) {
                            Sprite.player.onHit(self, 0);
                        }
                        switch (self.type) {
                            case 55:
                                if (Sprite.player.standingOn != self) {
                                    Sprite.player.standingOn = self;
                                    Sprite.player.landOnPlatform(self);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int movedSides = sides >> 5 & 0x1ff;
                    if (scratchSprite.speedX * other.speedX < 0) {
                        scratchSprite.speedX = other.speedX;
                    }
                    if (scratchSprite.speedY * other.speedY < 0) {
                        scratchSprite.setSpeedY(other.speedY);
                    }
                    int movedHits;
                    if ((movedHits = self.collideWith(scratchSprite, movedSides)) != 0) {
                        // a type 65538 enemy in state 1 is struck on contact unless its kind is 5
                        // or 7; those need flag A sequences 137/138 or power 3, or a launcher
                        // flight pose (144 to 146).
                        if (self.type == 65538 && self.state == 1) {
                            if (self.params[1] != 5 && self.params[1] != 7) {
                                GameScreen.playSound(15);
                                self.onHit(Sprite.player, 0);
                                return true;
                            }
                            if ((self.params[1] == 5 || self.params[1] == 7)
                                    && (GameScreen.hasFlagA(GameScreen.currentStage)
                                            && (Sprite.player.sequenceIndex == 138 || Sprite.player.sequenceIndex == 137)
                                            || hasPower(3))) {
                                GameScreen.playSound(15);
                                self.onHit(Sprite.player, 0);
                                return true;
                            }
                            if (launcherFlight && (Sprite.player.sequenceIndex == 144 || Sprite.player.sequenceIndex == 145
                                    || Sprite.player.sequenceIndex == 146)) {
                                GameScreen.playSound(15);
                                self.onHit(Sprite.player, 0);
                                return true;
                            }
                        }
                        boolean facingRight = !self.hasFlag(1);
                        // side contact caps player speed at 1792 and moves it to 2 pixels past
                        // this sprite's edge: with self at 100 pixels, right edge +16 and player
                        // left edge -8, the player ends at (124 << 8) + 512. The move is trial-run
                        // on scratchSprite with probe mode 33 so walls can stop it.
                        if ((movedHits & 0xc) != 0 && other.standingOn != self) {
                            if (Math.abs(Sprite.player.getSpeed()) > 1792) {
                                Sprite.player.setSpeed(1792, true);
                            }
                            int targetX = 2139062143;
                            if ((movedHits & 4) != 0) {
                                if (facingRight) {
                                    targetX = self.posX + self.bounds[2] - Sprite.player.bounds[0] + 512;
                                } else {
                                    targetX = self.posX + self.bounds[0] - Sprite.player.bounds[2] - 512;
                                }
                            }
                            if ((movedHits & 8) != 0) {
                                if (!facingRight) {
                                    targetX = self.posX + self.bounds[2] - Sprite.player.bounds[0] + 512;
                                } else {
                                    targetX = self.posX + self.bounds[0] - Sprite.player.bounds[2] - 512;
                                }
                            }
                            if (targetX != 2139062143) {
                                scratchSprite.copyFrom(Sprite.player);
                                scratchSprite.tileCollisionMode = 33;
                                scratchSprite.speedX = targetX - scratchSprite.posX;
                                scratchSprite.setSpeedY(0);
                                scratchSprite.pathIndex = -1;
                                scratchSprite.stepMovement();
                                Sprite.player.setX(scratchSprite.posX);
                            }
                        }
                        // a top hit lands the player when its feet are at or above this sprite's
                        // top, or below it by less than the two vertical speeds combined; a bottom
                        // hit without a side hit puts the player just under it.
                        if (other == Sprite.player && (movedHits & 3) != 0) {
                            int overlapY = Sprite.player.posY + Sprite.player.bounds[3] - (self.posY + self.bounds[1]);
                            if ((movedHits & 1) != 0 && Sprite.player.standingOn != self
                                    && (overlapY <= 0 || overlapY < self.speedY + Sprite.player.speedY)) {
                                Sprite.player.landOnPlatform(self);
                            }
                            if ((movedHits & 2) != 0 && (movedHits & 0xc) == 0) {
                                Sprite.player.setY(self.posY + self.bounds[3] - Sprite.player.bounds[1]);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean handleCollision() {
        if (this == player && GameScreen.optionBoolean && GameScreen.tutorialStage == 2) {
            return true;
        }
        boolean blocked = false;
        if ((tileFlags[0][0] & 0x10) != 0 && speedX != 0) {
            if ((tileCollisionMode & 0x20) != 0) {
                if (speedX > 0) {
                    GameScreen.getLayerValue((posX >> 8) / 10 + 1, (posY >> 8) / 10);
                    GameScreen.getLayerValue((posX >> 8) / 10, (posY >> 8) / 10);
                    if (type == 0 && (player.sequenceIndex != 127 && !GameScreen.hasFlagA(GameScreen.currentStage)
                            || GameScreen.hasFlagA(GameScreen.currentStage) && player.sequenceIndex != 139)) {
                        setX(((posX + bounds[2] + 256 >> 8) / 10 << 8) * 10 - 256 - bounds[2]);
                    }
                } else {
                    setX(((posX + bounds[0] - 256 + 2560 >> 8) / 10 << 8) * 10 + 256 - bounds[0]);
                }
            }
            if ((tileCollisionMode & 8) != 0) {
                if (type == 0 && (sequenceIndex == 0 || sequenceIndex == 1 || sequenceIndex == 2 || sequenceIndex == 64)) {
                    blocked = true;
                }
            } else {
                blocked = stopOnWall(true);
            }
            updateTileFlags();
        }
        if ((tileFlags[1][0] & 0x10) != 0) {
            if ((tileCollisionMode & 0x40) != 0) {
                if (speedY > 0) {
                    setY(((posY + bounds[3] + 256 >> 8) / 10 << 8) * 10 - 256 - bounds[3]);
                } else {
                    setY(((posY + bounds[1] - 256 + 2560 >> 8) / 10 << 8) * 10 + 256 - bounds[1]);
                }
            }
            if ((tileCollisionMode & 0x10) != 0) {
                if (type == 65543) {
                    if (params[2] == 1 && speedY > 0) {
                        setSpeedY(-(speedY - (speedY >> 1)));
                    } else {
                        setSpeedY(0);
                    }
                } else {
                    setSpeedY(0);
                }
                blocked = true;
            } else {
                blocked = stopOnWall(false);
            }
        }
        return blocked;
    }

    private boolean stopOnWall(boolean horizontal) {
        if (inStopOnWall) {
            return false;
        }
        inStopOnWall = true;
        if (type == 0 && horizontal && (state == 0 || state == 3 || player.isOnPath())) {
            speedX = 0;
        }
        inStopOnWall = false;
        return true;
    }

    private boolean attachToPath() {
        if (this.speedY == 0 && speedX == 0) {
            return false;
        }
        int foundPath = -1;
        int foundSegment = -1;
        int x = this.posX;
        int y = this.posY;
        for (int path = 0; path < pathCount; path++) {
            int pathFlags = getPathFlags(path);
            if (type != 0 || (pathFlags & 0x4000) != 16384) {
                int left = pathData[path][2];
                int top = pathData[path][3];
                int right = pathData[path][4];
                int bottom = pathData[path][5];
                if (inRange(x, left, right) && inRange(y, top, bottom)) {
                    for (int segment = 0; segment < pathData[path][1]; segment++) {
                        if (intersectSegment(x, y, path, segment, speedX, this.speedY) && (x != scratchBox[0] || y != scratchBox[1])) {
                            foundPath = path;
                            foundSegment = segment;
                            break;
                        }
                    }
                    if (foundPath >= 0) {
                        break;
                    }
                }
            }
        }
        if (foundPath >= 0) {
            pathIndex = foundPath;
            pathSegment = foundSegment;
            setX(scratchBox[0]);
            setY(scratchBox[1]);
            pathForward = !hasFlag(1);
            checkDirection(pathIndex, pathSegment, speedX, this.speedY, !hasFlag(1));
            pathSpeed = scratchBox[0];
            pathX = this.posX;
            pathY = this.posY;
            leavePath(0);
            setSpeedY(0);
            speedX = 0;
            if (type == 65543 && params[2] == 1) {
                params[4] = 0;
            }
            return true;
        }
        return false;
    }

    private void copyFrom(Sprite other) {
        pathIndex = other.pathIndex;
        pathSegment = other.pathSegment;
        pathForward = other.pathForward;
        pathX = other.pathX;
        pathY = other.pathY;
        setX(other.posX);
        setY(other.posY);
        speedX = other.speedX;
        setSpeedY(other.speedY);
        for (int i = 0; i < 4; i++) {
            bounds[i] = other.bounds[i];
        }
    }

    // returns bit 4 for the front side, 8 for the back side, 1 for the top and 2 for the bottom
    private int collideWith(Sprite other, int sides) {
        // a mask with none of bits 1, 2 and 4 returns 0 at once, so the back side is only tested
        // together with another side.
        int hits = 0;
        if ((sides & 7) == 0) {
            return 0;
        }
        other.storeBox(0);
        storeBox(4);
        boolean always = (sides & 0x10) != 0;
        if ((sides & 4) == 4) {
            boolean approaching;
            int otherEdge;
            int ownEdge;
            if (!hasFlag(1)) {
                approaching = !(other.speedX >= 0 && speedX <= 0 || other.posX < posX);
                otherEdge = 0;
                ownEdge = 6;
            } else {
                approaching = !(other.speedX <= 0 && speedX >= 0 || other.posX > posX);
                otherEdge = 2;
                ownEdge = 4;
            }
            boolean moving = approaching || player.isOnPath();
            if (always || moving) {
                if (moving) {
                    scratchBox[otherEdge] += other.speedX;
                    scratchBox[ownEdge] += speedX;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    hits = 4;
                }
                if (moving) {
                    scratchBox[otherEdge] -= other.speedX;
                    scratchBox[ownEdge] -= speedX;
                }
            }
        }
        if ((sides & 8) == 8) {
            boolean approaching;
            int otherEdge;
            int ownEdge;
            if (!hasFlag(1)) {
                approaching = !(other.speedX <= 0 && speedX >= 0 || other.posX > posX);
                otherEdge = 2;
                ownEdge = 4;
            } else {
                approaching = !(other.speedX >= 0 && speedX <= 0 || other.posX < posX);
                otherEdge = 0;
                ownEdge = 6;
            }
            boolean moving = approaching || player.isOnPath();
            if (always || moving) {
                if (moving) {
                    scratchBox[otherEdge] += other.speedX;
                    scratchBox[ownEdge] += speedX;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    hits |= 8;
                }
                if (moving) {
                    scratchBox[otherEdge] -= other.speedX;
                    scratchBox[ownEdge] -= speedX;
                }
            }
        }
        if ((sides & 1) == 1) {
            boolean falling = !(other.speedY <= 0 && speedY >= 0 || posY + (bounds[1] + bounds[3]) / 2 < other.posY + other.bounds[3]);
            if (always || falling) {
                if (falling) {
                    scratchBox[3] += other.speedY;
                    scratchBox[5] += speedY;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    hits |= 1;
                }
                if (falling) {
                    scratchBox[3] -= other.speedY;
                    scratchBox[5] -= speedY;
                }
            }
        }
        if ((sides & 2) == 2) {
            boolean rising = !(other.speedY >= 0 && speedY <= 0 || posY + (bounds[3] + bounds[1]) / 2 > other.posY + other.bounds[1]);
            if (always || rising) {
                if (rising) {
                    scratchBox[1] += other.speedY;
                    scratchBox[7] += speedY;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    hits |= 2;
                }
                if (rising) {
                    scratchBox[1] -= other.speedY;
                    scratchBox[7] -= speedY;
                }
            }
        }
        return hits;
    }

    public final boolean touches(Sprite other, boolean withSpeed) {
        other.storeBox(0);
        storeBox(4);
        if (withSpeed) {
            scratchBox[3] += other.speedY;
        } else {
            scratchBox[3] = posY + bounds[3] - 256;
        }
        return boxesOverlap(scratchBox, scratchBox);
    }

    private void storeBox(int offset) {
        scratchBox[offset] = posX + bounds[0];
        scratchBox[offset + 1] = posY + bounds[1];
        scratchBox[offset + 2] = posX + bounds[2];
        scratchBox[offset + 3] = posY + bounds[3];
    }

    private void updateTileFlags() {
        int verticalRow = -1;
        int groundRow = -1;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 8; col++) {
                tileFlags[row][col] = 0;
            }
        }
        if (bounds[2] > bounds[0] && bounds[3] > bounds[1]) {
            if ((tileCollisionMode & 2) != 0 && speedY > 0) {
                verticalRow = 1;
            }
            if ((tileCollisionMode & 4) != 0) {
                groundRow = 2;
            }
            if (verticalRow >= 0 || groundRow >= 0) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                int tileY = (posY + bounds[3] + 256 >> 8) / 10;
                int tileX = (posX + bounds[0] + 2560 >> 8) / 10;
                int endX = (posX + bounds[2] + 2560 - 256 >> 8) / 10;
                if (tileX == endX && bounds[0] != bounds[2]) {
                    endX++;
                }
                for (; tileX < endX; tileX++) {
                    int tile = GameScreen.getLayerValue(tileX, tileY);
                    if (count + 1 >= 8) {
                        break;
                    }
                    count++;
                    if (verticalRow >= 0) {
                        tileFlags[verticalRow][count] = (byte) tile;
                    }
                    if (groundRow >= 0) {
                        tileFlags[groundRow][count] = (byte) tile;
                    }
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        } else if (tile == 2) {
                            kinds |= 0x20;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                if (verticalRow >= 0) {
                    tileFlags[verticalRow][0] = (byte) summary;
                }
                if (groundRow >= 0) {
                    tileFlags[groundRow][0] = (byte) summary;
                }
            }
            if ((tileCollisionMode & 2) != 0 && speedY < 0) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                int tileY = (posY + bounds[1] - 256 >> 8) / 10;
                int tileX = (posX + bounds[0] + 2560 >> 8) / 10;
                int endX = (posX + bounds[2] + 2560 - 256 >> 8) / 10;
                if (tileX == endX && bounds[0] != bounds[2]) {
                    endX++;
                }
                for (; tileX < endX; tileX++) {
                    int tile = GameScreen.getLayerValue(tileX, tileY);
                    if (count + 1 >= 8) {
                        break;
                    }
                    byte[] row = tileFlags[1];
                    count++;
                    row[count] = (byte) tile;
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                tileFlags[1][0] = (byte) summary;
            }
            if ((tileCollisionMode & 1) != 0 && (speedX != 0 || standingOn != null && standingOn.speedX != 0)) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                int tileX;
                if (speedX <= 0 && (standingOn == null || standingOn.speedX <= 0)) {
                    int edge;
                    tileX = (edge = posX + bounds[0] - 256 >> 8) / 10;
                    if (edge < 0 && tileX == 0) {
                        tileX = -1;
                    }
                } else {
                    tileX = (posX + bounds[2] + 256 >> 8) / 10;
                }
                int tileY = (posY + bounds[1] >> 8) / 10;
                int endY = (posY + bounds[3] + 2560 - 256 >> 8) / 10;
                if (tileY == endY && bounds[1] != bounds[3]) {
                    endY++;
                }
                for (; tileY < endY; tileY++) {
                    int tile = GameScreen.getLayerValue(tileX, tileY);
                    if (count + 1 >= 8) {
                        break;
                    }
                    byte[] row = tileFlags[0];
                    count++;
                    row[count] = (byte) tile;
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                tileFlags[0][0] = (byte) summary;
            }
            return;
        }
    }

    private void stepMovement() {
        if (player.map.hasActiveCinematic()) {
            return;
        }
        if (isStepping) {
            return;
        }
        isStepping = true;
        if (type == 0) {
            if (player.isOnPath()) {
                player.followPath();
                isStepping = false;
                return;
            }
            if (player.state == 5 || player.state == 16 && (player.subState & 0x800) != 0) {
                isStepping = false;
                return;
            }
        }
        if (!hasFlag(32768)) {
            if (speedX != 0 || speedY != 0 || (tileCollisionMode & 4) != 0) {
                int remainingX = speedX;
                int remainingY = speedY;
                int steps = Math.max(Math.abs(remainingX), Math.abs(remainingY)) / 2304;
                int stepX = Math.abs(remainingX) / (steps + 1);
                int stepY = Math.abs(remainingY) / (steps + 1);
                lastX = posX;
                lastY = posY;
                int startX = lastX;
                if (type == 0) {
                    if (player.grabPath()) {
                        steps = -1;
                        Player2.jumpOffSegment = -1;
                    } else {
                        Player2.jumpOffSegment |= 0xffff;
                    }
                    if (steps < 0) {
                        isStepping = false;
                        return;
                    }
                }
                for (int step = 0; step < steps + 1; step++) {
                    int moveX = stepX;
                    if (remainingX < 0) {
                        moveX = -stepX;
                    }
                    if (Math.abs(remainingX) < Math.abs(moveX)) {
                        moveX = remainingX;
                    }
                    remainingX -= moveX;
                    setX(posX + moveX);
                    int moveY = stepY;
                    if (remainingY < 0) {
                        moveY = -stepY;
                    }
                    if (Math.abs(remainingY) < Math.abs(moveY)) {
                        moveY = remainingY;
                    }
                    remainingY -= moveY;
                    setY(posY + moveY);
                    updateTileFlags();
                    int tileRight = GameScreen.getLayerValue((posX >> 8) / 10 + 1, (posY >> 8) / 10);
                    int tileHere = GameScreen.getLayerValue((posX >> 8) / 10, (posY >> 8) / 10);
                    if (state == 16 && tileRight == tileHere && tileHere == 1) {
                        updateTileFlags();
                    }
                    if (type == 0) {
                        if (!player.moveAlongPath()) {
                            break;
                        }
                    } else {
                        handleCollision();
                    }
                    if (speedX == 0) {
                        remainingX = 0;
                        stepX = 0;
                    }
                    if (speedY == 0) {
                        remainingY = 0;
                        stepY = 0;
                    }
                    if (remainingX == 0 && remainingY == 0) {
                        break;
                    }
                    lastX = posX;
                    lastY = posY;
                }
                if (posX != startX && type == 0) {
                    Sprite.scratchSprite.copyFrom(this);
                    Sprite.scratchSprite.tileCollisionMode = 33;
                    Sprite.scratchSprite.speedX = Sprite.scratchSprite.posX - startX;
                    int nudge = 256;
                    if (256 > Math.abs(Sprite.scratchSprite.speedX)) {
                        nudge = Math.abs(Sprite.scratchSprite.speedX);
                    }
                    int probeSpeed;
                    int shift = -((probeSpeed = Sprite.scratchSprite.speedX) < 0 ? -1 : probeSpeed > 0 ? 1 : 0) * nudge;
                    Sprite.scratchSprite.posX += shift;
                    int probeX = Sprite.scratchSprite.posX;
                    Sprite.scratchSprite.setSpeedY(0);
                    Sprite.scratchSprite.pathIndex = -1;
                    Sprite.scratchSprite.updateTileFlags();
                    Sprite.scratchSprite.handleCollision();
                    if (probeX != Sprite.scratchSprite.posX) {
                        setX(Sprite.scratchSprite.posX);
                    }
                }
            } else {
                isStepping = false;
            }
        }
        isStepping = false;
    }

    public final int moveAlongPath(int distance, int mode) {
        int startX = pathX;
        int startY = pathY;
        int result = 0;
        if (distance > 0 && pathIndex >= 0) {
            offsetAlongSegment(pathX, pathY, distance, pathIndex, pathSegment, pathForward);
            int dx = scratchBox[0] - pathX;
            int dy = scratchBox[1] - pathY;
            this.speedX = dx;
            setSpeedY(dy);
            int oldSpeedX = this.speedX;
            int oldSpeedY = this.speedY;
            int divisor = 2;
            int span;
            if ((span = Math.max(Math.abs(dx), Math.abs(dy)) >> 8) > 40) {
                divisor = 20;
            } else if (span > 20) {
                divisor = 10;
            } else if (span > 10) {
                divisor = 5;
            }
            int stepX = Math.abs(dx / divisor);
            int stepY = Math.abs(dy / divisor);
            if (stepX == 0) {
                dx = 0;
            }
            if (stepY == 0) {
                dy = 0;
            }
            if (stepX == 0 && stepY == 0) {
                return 0;
            }
            while (dx != 0 || dy != 0) {
                int moveX = stepX;
                if (dx < 0) {
                    moveX = -stepX;
                }
                if (Math.abs(dx) < Math.abs(moveX)) {
                    moveX = dx;
                }
                dx -= moveX;
                setX(posX + moveX);
                pathX += moveX;
                int moveY = stepY;
                if (dy < 0) {
                    moveY = -stepY;
                }
                if (Math.abs(dy) < Math.abs(moveY)) {
                    moveY = dy;
                }
                dy -= moveY;
                setY(posY + moveY);
                pathY += moveY;
                if (nextSegment(pathX, pathY, pathIndex, pathSegment, pathForward, (mode & 1) != 0)) {
                    if ((type != 0 || (getSegmentFlags(Sprite.player.pathIndex, Sprite.player.pathSegment) & 0x100) == 0
                            && !Player2.sliding) && pathSpeed < 1843
                            && Player2.cooldown <= 0) {
                        pathSpeed = segmentSpeed(pathIndex, pathSegment, pathSpeed, pathForward);
                    }
                    if (pathSpeed < 0) {
                        pathSpeed = -pathSpeed;
                    }
                    pathSegment = scratchBox[0];
                    if (type == 0) {
                        if ((state & 0x80000000) == 0) {
                            if ((getPathFlags(pathIndex) & 0xf) == 1 && (getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
                                Sprite.player.setState(2, subState);
                            } else {
                                Sprite.player.setState(1, subState);
                            }
                        }
                        Sprite.player.computeSlopeGain();
                        setSequence(Sprite.player.pickFrame(sequenceIndex), 14);
                        flagBits = scratchBox[0];
                    }
                    pathX = scratchBox[1];
                    pathY = scratchBox[2];
                    setX(pathX);
                    setY(pathY);
                    int moved = moveAlongPath(distance - approxDistance(startX - pathX, startY - pathY) + pathRemainder, mode);
                    leavePath(2);
                    return moved;
                }
                if ((tileCollisionMode & 3) != 0) {
                    bounds[3] -= 512;
                    updateTileFlags();
                    bounds[3] += 512;
                    if (type == 0) {
                        Sprite.player.handleCollision();
                    }
                }
                if (oldSpeedX != this.speedX || oldSpeedY != this.speedY) {
                    setX(posX - moveX);
                    pathX -= moveX;
                    setY(posY - moveY);
                    pathY -= moveY;
                    pathSpeed = 0;
                    break;
                }
                if (type == 0 && (state & 0x80000000) == 0) {
                    if (Sprite.player.moveAlongPath()) {
                        continue;
                    }
                } else {
                    if (isNearSegment(pathX, pathY, pathIndex, pathSegment)) {
                        continue;
                    }
                    if ((mode & 6) != 0) {
                        boolean forward = pathForward;
                        attachToNearestEnd(pathIndex);
                        setX(pathX);
                        setY(pathY);
                        if ((mode & 4) != 0) {
                            pathForward = forward;
                        }
                        result = mode;
                    } else {
                        leavePath(1);
                    }
                }
                break;
            }
            return result;
        }
        return 0;
    }

    public final void setSpeed(int speed, boolean forward) {
        if (pathIndex < 0) {
            this.speedX = speed;
            if (forward && hasFlag(1) || !forward && !hasFlag(1)) {
                this.speedX = -speed;
                return;
            }
        } else {
            pathSpeed = speed;
        }
    }

    public void setSpeedY(int speed) {
        this.speedY = speed;
    }

    public final void setMaxSpeed() {
        speedX = 4608;
    }

    public final int getSpeed() {
        if (pathIndex < 0) {
            return speedX;
        }
        if (pathForward) {
            return pathSpeed;
        }
        return -pathSpeed;
    }

    private void leavePath(int reason) {
        if (reason == 1) {
            pathIndex = -1;
        }
    }

    public final boolean checkDirection(int path, int segment, int dx, int dy, boolean forward) {
        if (dx == 0 && dy == 0) {
            loadSegment(path, 0);
            boolean firstIncreasing = segStartX < segEndX;
            loadSegment(path, segment);
            boolean same = firstIncreasing == (segStartX < segEndX);
            if (!forward) {
                same = !same;
            }
            return same;
        }
        loadSegment(path, segment);
        int startX = segStartX;
        int startY = segStartY;
        offsetAlongSegment(startX, startY, 2048, path, segment, true);
        int segDx = scratchBox[0] - startX;
        int segDy = scratchBox[1] - startY;
        scratchBox[0] = 0;
        if (segDx == 0 && segDy == 0) {
            return true;
        }
        if (segDx != 0) {
            scratchBox[0] = (dx << 11) / segDx;
        } else {
            scratchBox[0] = (dy << 11) / segDy;
        }
        scratchBox[0] = Math.abs(scratchBox[0]);
        if (dx > 0) {
            if (segDx > 0) {
                return true;
            }
            return false;
        }
        if (dx < 0) {
            if (segDx < 0) {
                return true;
            }
            return false;
        }
        if (dy > 0) {
            if (segDy > 0) {
                return true;
            }
            return false;
        }
        if (dy < 0) {
            if (segDy < 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static void computeNormal(int length, int path, int segment) {
        loadSegment(path, segment);
        int spanX = Math.abs(segStartX - segEndX);
        int spanY = Math.abs(segStartY - segEndY);
        int dist = approxDistance(spanX, spanY);
        int normalX = length * spanY / dist;
        int normalY = length * spanX / dist;
        if (spanX != 0 && spanY != 0) {
            switch (segmentQuadrant(path, segment)) {
                case 1:
                    normalY = -normalY;
                    break;
                case 2:
                    normalX = -normalX;
                    normalY = -normalY;
                    break;
                case 3:
                    normalX = -normalX;
                    break;
                default:
                    break;
            }
        } else {
            if (spanX == 0) {
                normalX = length;
            } else {
                normalY = length;
            }
            if ((getSegmentFlags(path, segment) & 0x8000) == 0) {
                normalX = -normalX;
                normalY = -normalY;
            }
        }
        scratchBox[0] = normalX;
        scratchBox[1] = normalY;
    }

    private static void offsetAlongSegment(int x, int y, int distance, int path, int segment, boolean forward) {
        loadSegment(path, segment);
        int newX;
        int newY;
        if (segStartX == segEndX) {
            newX = segStartX;
            int step = distance;
            if (segStartY > segEndY) {
                if (forward) {
                    step = -distance;
                }
            } else if (!forward) {
                step = -distance;
            }
            newY = y + step;
        } else if (segStartY == segEndY) {
            int step = distance;
            if (segStartX < segEndX) {
                if (!forward) {
                    step = -distance;
                }
            } else if (forward) {
                step = -distance;
            }
            newX = x + step;
            newY = segStartY;
        } else {
            int length = getSegmentLength(path, segment);
            int stepX = Math.abs(distance * (segStartX - segEndX) / length);
            int stepY = Math.abs(distance * (segStartY - segEndY) / length);
            switch (segmentQuadrant(path, segment)) {
                case 1:
                case 3:
                    if (segStartX < segEndX) {
                        if (!forward) {
                            stepX = -stepX;
                            stepY = -stepY;
                        }
                        break;
                    }
                    if (forward) {
                        stepX = -stepX;
                        stepY = -stepY;
                    }
                    break;
                case 2:
                case 4:
                    if (segStartX < segEndX) {
                        if (forward) {
                            stepY = -stepY;
                            break;
                        }
                        stepX = -stepX;
                        break;
                    }
                    if (!forward) {
                        stepY = -stepY;
                        break;
                    }
                    stepX = -stepX;
                    break;
                default:
                    break;
            }
            newX = x + stepX;
            newY = y + stepY;
        }
        scratchBox[0] = newX;
        scratchBox[1] = newY;
    }

    public static int segmentQuadrant(int path, int segment) {
        loadSegment(path, segment);
        int x0 = segStartX;
        int y0 = segStartY;
        int x1 = segEndX;
        int y1 = segEndY;
        if (x0 > x1) {
            int swapX = x0;
            x0 = x1;
            x1 = swapX;
            int swapY = y0;
            y0 = y1;
            y1 = swapY;
        }
        if ((x0 - x1 >> 8) * (y0 - y1 >> 8) < 0) {
            if ((getSegmentFlags(path, segment) & 0x8000) != 0) {
                return 4;
            }
            return 2;
        }
        if ((getSegmentFlags(path, segment) & 0x8000) != 0) {
            return 3;
        }
        return 1;
    }

    public static int getPathTag(int path) {
        if (path < 0) {
            return 0;
        }
        return pathData[path][pathData[path].length - 1];
    }

    public static int getPathFlags(int path) {
        if (path < 0) {
            return 0;
        }
        return pathData[path][0];
    }

    public static void disablePath(int path) {
        pathData[path][0] = 16384;
    }

    public static int getSegmentCount(int path) {
        return pathData[path][1];
    }

    public static int getSegmentFlags(int path, int segment) {
        if ((getPathFlags(path) & 0x8000) == 0) {
            return 0;
        }
        return pathData[path][segment + 6 + 3 * pathData[path][1] + 2];
    }

    private static int getSegmentLength(int path, int segment) {
        return pathData[path][segment + 6 + 2 * pathData[path][1] + 2];
    }

    public static boolean nextSegment(int x, int y, int path, int segment, boolean forward, boolean wrap) {
        if (isNearSegment(x, y, path, segment)) {
            return false;
        }
        if (forward) {
            segment++;
        } else {
            segment--;
        }
        if (segment < 0 || segment >= pathData[path][1]) {
            if (!wrap) {
                return false;
            }
            if (segment < 0) {
                segment = pathData[path][1] - 1;
            } else {
                segment = 0;
            }
        }
        loadSegment(path, segment);
        scratchBox[0] = segment;
        if (forward) {
            scratchBox[1] = segStartX;
            scratchBox[2] = segStartY;
        } else {
            scratchBox[1] = segEndX;
            scratchBox[2] = segEndY;
        }
        return true;
    }

    public static void loadSegment(int path, int segment) {
        if (path >= 0 && segment >= 0) {
            int base = segment + (segment + 6);
            int[] data = pathData[path];
            segStartX = data[base];
            segStartY = data[base + 1];
            segEndX = data[base + 2];
            segEndY = data[base + 3];
            return;
        }
    }

    public static boolean intersectSegment(int x, int y, int path, int segment, int dx, int dy) {
        loadSegment(path, segment);
        if (inRangeMargin(x, segStartX, segEndX) && inRangeMargin(y, segStartY, segEndY)) {
            int endX = x + dx;
            int endY = y + dy;
            int ax = x + 128 >> 8;
            int ay = y + 128 >> 8;
            int bx = endX + 128 >> 8;
            int by = endY + 128 >> 8;
            segStartX = segStartX + 128 >> 8;
            segStartY = segStartY + 128 >> 8;
            segEndX = segEndX + 128 >> 8;
            segEndY = segEndY + 128 >> 8;
            if (Math.abs(segStartY - segEndY) <= 1 && Math.abs((ay + by) / 2 - segStartY) <= 1) {
                scratchBox[0] = bx << 8;
                scratchBox[1] = segStartY << 8;
                return inRange(bx, segStartX, segEndX);
            }
            int cx = segStartX;
            int cy = segStartY;
            int ex = segEndX;
            int ey = segEndY;
            long moveDx = ax - bx;
            long moveDy = ay - by;
            long segDx = cx - ex;
            long segDy = cy - ey;
            long moveCross = bx * ay - ax * by;
            long segCross = ex * cy - cx * ey;
            long moveDx8 = moveDx << 8;
            long moveDy8 = moveDy << 8;
            long segDx8 = segDx << 8;
            long segDy8 = segDy << 8;
            long moveCross8 = moveCross << 8;
            long segCross8 = segCross << 8;
            boolean found;
            if (moveDx8 == 0L && segDx8 == 0L) {
                found = false;
            } else if (moveDx8 == 0L && segDy8 == 0L && inRange(ax, cx, ex) && inRange(cy, ay, by)) {
                scratchBox[0] = ax;
                scratchBox[1] = cy;
                found = true;
            } else if (moveDy8 == 0L && segDx8 == 0L && inRange(cx, ax, bx) && inRange(ay, cy, ey)) {
                scratchBox[0] = cx;
                scratchBox[1] = ay;
                found = true;
            } else {
                long det = segDx8 * moveDy8 - moveDx8 * segDy8;
                if (segDx8 * moveDy8 == moveDx8 * segDy8) {
                    found = false;
                } else {
                    long numX = segDx8 * moveCross8 - moveDx8 * segCross8;
                    long moveTerm = moveCross8 * det;
                    long segTerm = segCross8 * det;
                    long hitY;
                    if (segDy8 != 0L || segDx8 == 0L) {
                        if (moveDy8 == 0L && moveDx8 != 0L) {
                            hitY = (moveDy8 * numX - moveTerm) / (moveDx8 * det);
                        } else if (moveDx8 != 0L) {
                            hitY = (moveDy8 * numX - moveTerm) / (moveDx8 * det);
                        } else {
                            hitY = (segDy8 * numX - segTerm) / (segDx8 * det);
                        }
                    } else {
                        hitY = (segDy8 * numX - segTerm) / (segDx8 * det);
                    }
                    scratchBox[0] = (int) (numX / det);
                    scratchBox[1] = (int) hitY;
                    found = true;
                }
            }
            if (found) {
                scratchBox[0] <<= 8;
                scratchBox[1] <<= 8;
                int hitX = scratchBox[0] >> 8;
                int hitYTile = scratchBox[1] >> 8;
                if (inRange(hitX, ax, bx) && inRange(hitYTile, ay, by)) {
                    int checkX = scratchBox[0] >> 8;
                    int checkY = scratchBox[1] >> 8;
                    if (inRange(checkX, segStartX, segEndX) && inRange(checkY, segStartY, segEndY)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static boolean isNearSegment(int x, int y, int path, int segment) {
        int base = segment + (segment + 6);
        int x0 = pathData[path][base];
        int y0 = pathData[path][base + 1];
        int x1 = pathData[path][base + 2];
        int y1 = pathData[path][base + 3];
        if (Math.abs(x0 - x1) >= 512 && !inRange(x, x0, x1) || Math.abs(y0 - y1) >= 512 && !inRange(y, y0, y1)) {
            return false;
        }
        return true;
    }

    public static int segmentSpeed(int path, int segment, int speed, boolean forward) {
        loadSegment(path, segment);
        int x0;
        int x1;
        int y0;
        int y1;
        if (forward) {
            x0 = segStartX >> 8;
            x1 = segEndX >> 8;
            y0 = segStartY >> 8;
            y1 = segEndY >> 8;
        } else {
            x0 = segEndX >> 8;
            x1 = segStartX >> 8;
            y0 = segEndY >> 8;
            y1 = segStartY >> 8;
        }
        int length = getSegmentLength(path, segment) >> 8;
        if (forward) {
            segment++;
        } else {
            segment--;
        }
        if (segment >= 0 && segment < pathData[path][1]) {
            loadSegment(path, segment);
            int nextX0;
            int nextX1;
            int nextY0;
            int nextY1;
            if (forward) {
                nextX0 = segStartX >> 8;
                nextX1 = segEndX >> 8;
                nextY0 = segStartY >> 8;
                nextY1 = segEndY >> 8;
            } else {
                nextX0 = segEndX >> 8;
                nextX1 = segStartX >> 8;
                nextY0 = segEndY >> 8;
                nextY1 = segStartY >> 8;
            }
            int nextLength = getSegmentLength(path, segment) >> 8;
            int dx = x1 - x0;
            int dy = y1 - y0;
            int relX0 = nextX0 - x0;
            int relX1 = nextX1 - x0;
            int relY0 = nextY0 - y0;
            int relY1 = nextY1 - y0;
            int flippedDy = -dy;
            int flippedY0 = -relY0;
            int flippedY1 = -relY1;
            if (dx < 0) {
                dx = -dx;
                relX0 = -relX0;
                relX1 = -relX1;
            }
            if (flippedDy < 0) {
                flippedDy = -flippedDy;
                flippedY0 = -flippedY0;
                flippedY1 = -flippedY1;
            }
            int sign = 1;
            if (relX1 < relX0) {
                sign = -1;
            }
            int absDx = Math.abs(dx);
            int absDy = Math.abs(flippedDy);
            int nextSpanX = Math.abs(relX1 - relX0);
            int nextSpanY = Math.abs(flippedY1 - flippedY0);
            return Math.abs(speed * absDx * nextSpanX / (length * nextLength) + sign * (speed * absDy * nextSpanY) / (length * nextLength));
        }
        return speed;
    }

    private void attachToNearestEnd(int path) {
        int segments = pathData[path][1];
        pathIndex = path;
        loadSegment(path, 0);
        int startDistance = approxDistance(posX - segStartX >> 8, posY - segStartY >> 8);
        pathSegment = 0;
        pathForward = true;
        pathX = segStartX;
        pathY = segStartY;
        loadSegment(path, segments - 1);
        if (startDistance > approxDistance(posX - segEndX >> 8, posY - segEndY >> 8)) {
            pathSegment = segments - 1;
            pathForward = false;
            pathX = segEndX;
            pathY = segEndY;
        }
    }

    public final boolean resolveDirection(int path, int segment) {
        boolean forward = pathForward;
        int x = this.posX;
        int y = this.posY;
        if (path >= 0 && segment >= 0) {
            scratchBox[0] = segment;
            scratchBox[1] = x;
            scratchBox[2] = y;
            if (isNearSegment(x, y, path, segment)) {
                offsetAlongSegment(x, y, 512, path, segment, forward);
                scratchBox[2] = scratchBox[1];
                scratchBox[1] = scratchBox[0];
                scratchBox[0] = pathSegment;
                if (!isNearSegment(scratchBox[1], scratchBox[2], path, scratchBox[0])
                        && !nextSegment(scratchBox[1], scratchBox[2], path, segment, forward, false)) {
                    attachToNearestEnd(path);
                    scratchBox[0] = pathSegment;
                    scratchBox[1] = pathX;
                    scratchBox[2] = pathY;
                }
            }
        }
        if (scratchBox[2] < this.posY) {
            forward = !forward;
        }
        return forward;
    }

    private boolean isPlayerAttacking() {
        if (player.state == 10 && player.subState == 1) {
            boolean facingRight = !player.hasFlag(1);
            if (!(player.params[9] <= 0 && (posX < player.posX && facingRight || posX > player.posX && !facingRight))) {
                return true;
            }
        }
        return false;
    }

    private void updateTrigger() {
        Sprite[] watched = new Sprite[3];
        Sprite[] targets = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            watched[i] = map.findSpriteById(params[i + 3]);
        }
        for (int i = 0; i < 3; i++) {
            targets[i] = map.findSpriteById(params[i + 6]);
        }
        boolean triggered = false;
        for (int i = 0; i < 3; i++) {
            if (watched[i] != null) {
                int x = watched[i].posX;
                int y = watched[i].posY;
                int left = bounds[0];
                int top = bounds[1];
                int right = bounds[2];
                int bottom = bounds[3];
                if (!(inRange(x, left, right) && inRange(y, top, bottom))) {
                    triggered = false;
                    break;
                }
                triggered = true;
            }
        }
        if (params[2] == 3 || params[2] == 7 || params[2] == 5 || params[2] == 6 || params[2] == 8 || params[2] == 9
                || params[2] == 10 || params[2] == 11 || params[2] == 12 || params[2] == 13) {
            int x = player.posX;
            int y = player.posY;
            int left = bounds[0];
            int top = bounds[1];
            int right = bounds[2];
            int bottom = bounds[3];
            if (inRange(x, left, right) && inRange(y, top, bottom)) {
                triggered = true;
            }
            if (params[2] == 7 && player.params[22] == 3) {
                triggered = true;
            }
        }
        if (triggered) {
            switch (params[2]) {
                case 0:
                case 1:
                    for (int i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            if (params[2] == 0) {
                                targets[i].setFlag(2097152);
                            } else {
                                targets[i].deactivate();
                            }
                        }
                    }
                    break;
                case 2:
                    map.markRemoved(this);
                    return;
                case 3:
                    GameScreen.stopAllChannels();
                    GameScreen.finishReached = true;
                    if (player.params[22] >= 3) {
                        GameScreen.endStage();
                        break;
                    }
                    GameScreen.stopChannel(0);
                    GameScreen.requestState(15);
                    break;
                case 4:
                    for (int i = 0; i < 3; i++) {
                        if (targets[i] != null && targets[i].type == 50) {
                            targets[i].state = 3;
                        }
                    }
                    break;
                case 5:
                    GameScreen.finished = true;
                    break;
                case 6:
                    GameScreen.finished = false;
                    if (!GameScreen.verticalFollow) {
                        GameScreen.verticalFollow = true;
                    }
                    break;
                case 7:
                    if (GameScreen.tutorialStage == 2) {
                        GameScreen.playSound(0);
                        try {
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                        GameScreen.tutorialStage = 3;
                        GameScreen.tutorialTimer = 0;
                    }
                    player.params[23] = watched[0].posY;
                    player.params[24] = watched[1].posY;
                    player.setFlag(16384);
                    player.setState(17, 256);
                    if (!GameScreen.escapeStarted) {
                        GameScreen.escapeStarted = true;
                        player.spawnFollower();
                    }
                    break;
                case 8:
                    GameScreen.bonusRound = watched[0].index;
                    break;
                case 9:
                    if ((player.subState & 0x100) != 0) {
                        player.setState(16, 0);
                    }
                    break;
                case 10:
                    player.setSpeedY(-2805);
                    player.setSequence(4, 14);
                    break;
                case 11:
                    GameScreen.hintId = -1;
                    if (GameScreen.tutorialStage == 1) {
                        GameScreen.tutorialStep = 0;
                        GameScreen.tutorialStage = 2;
                    }
                    break;
                case 12:
                    GameScreen.verticalFollow = false;
                    break;
                case 13: {
                    GameScreen.checkRequirements(GameScreen.currentStage);
                    if (isBonusActive()) {
                        updateBonusSlot(false);
                    }
                    break;
                }
                default:
                    break;
            }
            map.markRemoved(this);
        }
    }

    private void updateSwitchGroup() {
        Sprite[] watched = new Sprite[3];
        Sprite[] targets = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            watched[i] = map.findSpriteById(params[i + 1]);
        }
        boolean triggered = false;
        boolean enable = params[0] < 10;
        boolean affectsTargets = params[0] % 10 <= 2;
        int mode = params[0] % 10;
        for (int i = 0; i < 3; i++) {
            if (mode != 0 && mode != 3) {
                if (mode != 4 && mode != 1) {
                    if ((mode == 5 || mode == 2) && params[i + 1] >= 0) {
                        if (watched[i] == null || watched[i].hasFlag(2097152)) {
                            triggered = false;
                            break;
                        }
                        triggered = true;
                    }
                } else if (params[i + 1] >= 0) {
                    if (watched[i] == null || !watched[i].hasFlag(2097152)) {
                        triggered = false;
                        break;
                    }
                    triggered = true;
                }
            } else if (params[i + 1] >= 0) {
                if (watched[i] != null && !watched[i].isDead()) {
                    triggered = false;
                    break;
                }
                triggered = true;
            }
        }
        if (triggered) {
            if (affectsTargets) {
                for (int i = 0; i < 3; i++) {
                    targets[i] = map.findSpriteById(params[i + 4]);
                    if (targets[i] != null) {
                        if (enable) {
                            targets[i].setFlag(2097152);
                        } else {
                            targets[i].deactivate();
                        }
                    }
                }
            }
            map.markRemoved(this);
        }
    }

    boolean isDead() {
        if (health <= 0) {
            return true;
        }
        return false;
    }

    public final void restoreCamera() {
        int mode;
        if (((mode = params[2]) & 1) != 0) {
            GameScreen.cameraMinX = 0;
        }
        if ((mode & 4) != 0) {
            GameScreen.setViewLimit(GameScreen.savedCameraMaxX);
        }
        if ((mode & 8) != 0) {
            GameScreen.cameraMaxY = GameScreen.savedCameraMaxY;
        }
    }

    public final void clampToCamera(Sprite other) {
        int mode;
        if (((mode = params[2]) & 1) != 0 && other.posX < (GameScreen.cameraMinX << 8) + 3840) {
            other.setX((GameScreen.cameraMinX << 8) + 3840);
            other.speedX = 0;
        }
        if ((mode & 4) != 0 && other.posX > (GameScreen.cameraMaxX + GameScreen.viewWidth << 8) - 3840) {
            other.setX((GameScreen.cameraMaxX + GameScreen.viewWidth << 8) - 3840);
            other.speedX = 0;
        }
    }

    private void showParamSequence() {
        setSequence(params[1], 0);
    }

    public final Sprite spawnEffect(int spriteType, int frameSetId, int sequence, int x, int y, int kind) {
        Sprite effect = new Sprite(map, spriteType, frameSetId, x, y, null);
        effect.drawDepth = kind;
        effect.setFlag(-1073741824);
        effect.setSequence(sequence, 128);
        return effect;
    }

    void onHit(Sprite other, int amount) {
        switch (type) {
            case 55:
                switch (other.type) {
                    case 0:
                        bossHealth -= amount;
                        if (GameScreen.currentStage == 27 && bossHealth == 0) {
                            hurtSequence = 26;
                            break;
                        }
                        hurtSequence = 19;
                        break;
                    case 60:
                        bossHealth -= amount;
                        hurtSequence = 22;
                        GameScreen.playSound(15);
                        break;
                    default:
                        break;
                }
                state = 2;
                bossHurt = true;
                break;
            case 68:
                if (state == 2) {
                    return;
                }
                break;
            case 65538:
                if (amount != 1 && amount != 0) {
                    break;
                }
                setSequence(params[1] + 1, 128);
                return;
            case 65543: {
                if (player.sequenceIndex == 4 && state != 4 && params[1] != 1 && params[1] != 2 && player.speedY > 0) {
                    player.setSpeedY(-player.speedY);
                }
                switch (params[1]) {
                    case 1:
                        setSequence(4, 0);
                        posY += GameCanvas.randomBetween(-5, 5) << 8;
                        if (player.params[5] < 0) {
                            player.params[5] = 0;
                        }
                        if (hasPower(0)) {
                            player.params[21] += 1280;
                        }
                        player.params[5]++;
                        player.params[7]++;
                        if (player.params[7] > 100) {
                            player.params[7] = 100;
                        }
                        GameScreen.playSound(16);
                        break;
                    case 2:
                        try {
                            GameScreen.stopChannel(16);
                            Thread.sleep(50L);
                        } catch (Exception e) {}
                        GameScreen.playSound(9);
                        setSequence(1, 0);
                        if (player.params[5] < 0) {
                            player.params[5] = 0;
                        }
                        if (hasPower(0)) {
                            player.params[21] += 1280;
                        }
                        player.params[5] += 10;
                        player.params[7] += 10;
                        if (player.params[7] > 100) {
                            player.params[7] = 100;
                        }
                        try {
                            GameScreen.stopChannel(16);
                            Thread.sleep(50L);
                        } catch (Exception e) {}
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                state = 4;
                if (params[1] != 1) {
                    GameScreen.itemsCollected++;
                    return;
                }
                break;
            }
            case 65545:
                speedY = 3840;
                speedX = other.speedX;
                params[4] = 1;
                state = 2;
                GameScreen.springsUsed++;
                return;
            default:
                break;
        }
    }

    public final int getDrawDepth() {
        return drawDepth;
    }

    public void setX(int x) {
        this.posX = x;
    }

    public void setY(int y) {
        this.posY = y;
    }
}
