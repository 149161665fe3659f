/*
 * Moves a single ball in 16.16 fixed point, one step per update call. Each step applies drag and
 * gravity, handles the launcher zone, moves by velocity plus push, then lets resolveCollisions
 * apply collision results until none is left. The results come from findCollision, or from
 * ScriptEngine while the ball is captured. findCollision gathers object addresses from a 10 x 10
 * grid, tests each record in ScriptEngine.script by its type byte as a flipper, a wall or a
 * circle, and passes the nearest hits to buildResponse, which writes flags back into the script,
 * pushes events and computes the bounce. All state is static and shared with ScriptEngine and
 * GameScreen; contactX/contactY are outputs of the intersection helpers and are read right after
 * each test.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ball physics body.
 *
 * Positions and velocities are fixed-point 16.16 (px = value >> 16).
 * Collisions are resolved against the level objects of the grid cells
 * under the current and previous position.
 */
public final class Ball {
    /**
     * prevX/prevY hold the position before this step's move and are the start point of every swept
     * collision test; resolveCollisions moves them to each contact point.
     */
    public static int posX, posY, prevX, prevY, velX, velY;
    /**
     * Launch charge: grows by 40 per charging step and is reset to 0 after release. Relative to
     * boostMax it sets the launcher hold height and the launch speed.
     */
    public static int boostLevel = 0;
    public static int boostMax = 1000;
    public static int launchState = 0;
    /**
     * Counted down by 40 per update in updateLauncher and floored at 0; a release sets it to 500.
     */
    public static int stateTimer = 0;
    /**
     * Set to 4000 by a type 6 hit and counted down by 40 per collectCellObjects call, so it
     * reaches 0 after 100 calls.
     */
    public static int bonusCount;
    /**
     * pushX/pushY are added to the move each step but never to the velocity, so they shift the
     * ball without changing its speed.
     */
    public static int pushY;
    public static Image image;
    public static int pushX;
    /**
     * Number of objects tested by the last findCollision call.
     */
    public static int testedCount = 0;
    /**
     * contactX/contactY are written by segmentIntersect and segmentHitsCircle on a hit.
     * findCollision reads them right after each test, before the next test can overwrite them.
     */
    public static int contactX;
    public static int contactY;
    public static long lastShakeTime;
    public static long[] shakeTimes = new long[5];
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Java's % keeps the sign of the dividend, so the result lies strictly between -i and i and
     * can be negative; an i of 0 throws ArithmeticException.
     */
    public static int randomOffset(int i) {
        return random.nextInt() % i;
    }
    /**
     * Read by updateLauncher to start and hold a charge; updateLauncher clears it on release.
     */
    public static boolean fireHeld;
    /**
     * Rectangles in groups of four: left, top, right, bottom in pixels. render tests them with
     * strict inequalities, so a ball exactly on an edge counts as outside.
     */
    public static int[] zoneRectsA = new int[]{1162, 1056, 1174, 1164};
    public static int[] zoneRectsB = new int[]{0, 0, 1172, 1155};
    /**
     * When true, findCollision keeps the current ScriptEngine.colliders list instead of rebuilding
     * it and stores each hit object's address through recordId.
     */
    public static boolean recording = false;
    /**
     * sinDegrees reads this table only for 0 to 90 degrees; its callers treat 1024 as 1 by
     * shifting products right by 10.
     */
    public static final int[] sineTable = new int[]{
            0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265,
            282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527,
            542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748,
            760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912,
            920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
    };
    /**
     * Filled by recordId from the first slot holding -1.
     */
    public static int[] recordedIds = new int[1000];

    /**
     * Physics step: drag, gravity, bounds check, launcher handling,
     * movement and collision response.
     */
    public final void update() {
        // The position is saved before any change, so the collision tests below sweep from here to
        // the new position.
        prevX = posX;
        prevY = posY;
        // Drag removes drag/100000 of each component per step; a drag of 1000 takes 1% off, so a
        // velX of 100000 becomes 99000.
        velX = (int) (velX - velX * GameScreen.drag / 100000L);
        velY = (int) (velY - velY * GameScreen.drag / 100000L);
        // Gravity is added after drag, so it is not damped in the step it is added.
        velY = (velY + GameScreen.gravity);
        // Bounds in pixels: below 1295, left of 0 or right of 1600. With no balls left the ball is
        // not respawned.
        if ((posY > 1295 << 16) || (posX < 0) || (posX > 1600 << 16)) {
            if (GameScreen.ballCount == 0) {
                posX = prevX;
                posY = prevY;
            } else {
                respawn();
            }
        }
        
        // The launcher runs before the move, so it can zero or replace the velocity that is about
        // to be applied.
        updateLauncher();
        posX += velX + pushX;
        posY += velY + pushY;
        // Collisions are resolved on the moved position, and the script events they push are
        // handled right after.
        resolveCollisions();
        ScriptEngine.processEvents();
    }

    /**
     * Returns a 16.16 y one pixel above the height where updateLauncher holds the ball. + binds
     * tighter than <<, so the whole sum is shifted. Example: boostLevel 0 and ballRadius 8 give
     * (278 - 4 + 1000) << 16 minus one pixel, i.e. 1273 px. A negative time derives the frame from
     * boostLevel's share of boostMax. Returns 0 with no sprites.
     */
    public static int computeSpriteOffset(int spriteIndex, long time) {
        if (GameScreen.sprites == null || GameScreen.sprites.size() <= 0) {
            return 0;
        }
        // Only the first sprite is ever driven here, and its frame is set as a side effect of
        // computing the height.
        Sprite sp = (Sprite) GameScreen.sprites.elementAt(0);
        sp.sequenceIndex(spriteIndex, time < 0L ? boostLevel * sp.frameTimes[spriteIndex] / boostMax : time, true);
        // A full charge lowers the hold point by ballRadius pixels: with boostLevel 1000 and
        // ballRadius 8, y is 286, giving (286 - 4 + 1000) << 16 minus one pixel, i.e. 1281 px.
        int y = 278 + boostLevel * GameScreen.ballRadius / 1000;
        return (y - (GameScreen.ballRadius >> 1) + 1000 << 16) - 65536;
    }

    /**
     * launchState is 0 idle, 1 charging while fireHeld, 2 released until stateTimer runs out.
     * It acts only right of 1160 px, at or below the hold height, and when
     * ScriptEngine.ballCaptured is false.
     */
    private static void updateLauncher() {
        int holdY = 0;
        switch (launchState) {
            case 0:
            case 2:
                // Idle and released states use sprite sequence 7 at time 0; charging uses sequence
                // 6 with its frame taken from the charge level.
                holdY = computeSpriteOffset(7, 0L);
                break;
            case 1:
                holdY = computeSpriteOffset(6, -1L);
                break;
        }
        // After a release sets 500, the timer reads 20 after twelve more steps and drops to 0 on
        // the thirteenth, which returns state 2 to 0.
        stateTimer -= 40;
        if (stateTimer <= 0) {
            stateTimer = 0;
            if (launchState == 2) {
                launchState = 0;
            }
        }
        // Both the zone test and the hold height use the same holdY, one pixel of slack above it;
        // horizontal motion is cancelled for the whole zone.
        if ((posX >> 16 > 1160) && (posY > holdY - 65536) && (!ScriptEngine.ballCaptured)) {
            velX = 0;
            switch (launchState) {
                case 0:
                    // Starting a charge does not pin the ball in this step; the break leads to the
                    // boostLevel reset below, so every charge starts from 0.
                    if (fireHeld) {
                        launchState = 1;
                        break;
                    } else if (velY > 10000) {
                        velY = -(velY - velY / 3);
                        return;
                    } else {
                        // A slow ball is pinned at the hold height with no motion, so it rests
                        // there until fire is pressed.
                        velY = 0;
                        posY = holdY;
                        prevY = holdY;
                        return;
                    }
                case 1:
                    velY = 0;
                    posY = holdY;
                    prevY = holdY;
                    // boostLevel is checked after adding 40, so a held fire key releases at 1040
                    // when boostMax is 1000.
                    boostLevel += 40;
                    if ((boostLevel <= boostMax) && (fireHeld)) {
                        return;
                    }
                    // Reached when fire is let go or the charge passes boostMax.
                    fireHeld = false;
                    launchState = 2;
                    stateTimer = 500;
                    // Launch speed grows with the charge: boostLevel 400 of 1000 gives -64 - 400 *
                    // 1024 = -409664, about 6.25 px per step upward. boostLevel 1040 gives
                    // -1065024, which the clamp limits to -983040, i.e. 15 px per step.
                    velY = -64 - boostLevel * 1000 / boostMax * 1024;
                    if (velY < -983040) {
                        velY = -983040;
                    }
                    break;
                // While released (state 2), a ball in the zone is neither pinned nor bounced, and
                // its vertical motion is left alone.
                default:
                    return;
            }
            // Reached after a release and when a charge starts.
            boostLevel = 0;
        }
    }

    /**
     * Reset ball position to the start point (type 2 object) with the largest x + y.
     * Decrements ballCount and fires event 30000 while balls remain, else 30001.
     */
    public static void respawn() {
        int startX = 0;
        int startY = 0;
        // The script is a chain of records: each starts with a length short, and the type byte is
        // at offset 2. The next record is at i + 2 + length.
        for (int i = 0; i < ScriptEngine.scriptSize;) {
            int objAddr = i;
            switch (ScriptEngine.script[objAddr + 2]) {
                case 2:
                    int px = ScriptEngine.readShort(ScriptEngine.script, objAddr + 3);
                    int py = ScriptEngine.readShort(ScriptEngine.script, objAddr + 5);
                    // Only a strictly larger x + y replaces the current best, so on a tie the
                    // first start point wins. With no type 2 record the ball restarts at (0, 0).
                    if (px + py > startX + startY) {
                        startX = px;
                        startY = py;
                    }
                    break;
            }
            i += 2 + ScriptEngine.readShort(ScriptEngine.script, objAddr);
        }
        velX = 0;
        velY = 0;
        prevX = (posX = startX << 16);
        // The ball restarts one pixel below the start point, and prev is set equal to the new
        // position so the next collision sweep has no length.
        prevY = (posY = (startY << 16) + 65536);
        GameScreen.ballCount--;
        ScriptEngine.pushEvent(GameScreen.ballCount > 0 ? 30000 : 30001);
        // Events are processed at once, so the script sees the new ballCount before the next step.
        ScriptEngine.processEvents();
        GameScreen.tiltLocked = false;
        // Phase 0 is kept; any other phase becomes 2, which render treats like phase 0 and skips
        // drawing.
        if (GameScreen.phase != 0) {
            GameScreen.phase = 2;
        }
    }

    /**
     * Draws the ball image centred on its position, except in phases 0 and 2 or with no balls
     * left. For targetOffset 1242 the ball is hidden inside any zoneRectsA rectangle; for 483 it
     * is shown only inside a zoneRectsB rectangle; for 527 it is always hidden.
     */
    public static void render(Graphics g) {
        if ((GameScreen.phase == 0) || (GameScreen.phase == 2) || (GameScreen.ballCount == 0)) {
            // The clip is reset to a large area on the early return as well as after drawing.
            g.setClip(0, 0, 3000, 3000);
            return;
        }
        boolean ballVisible = true;
        if (ScriptEngine.targetOffset == 1242) {
            for (int k = 0; k < zoneRectsA.length / 4; k++) {
                if (posX >> 16 > zoneRectsA[k * 4 + 0] && posX >> 16 < zoneRectsA[k * 4 + 2]
                        && posY >> 16 > zoneRectsA[k * 4 + 1] && posY >> 16 < zoneRectsA[k * 4 + 3]) {
                    ballVisible = false;
                    break;
                }
            }
        } else {
            if (ScriptEngine.targetOffset == 483) {
                ballVisible = false;
                for (int k = 0; k < zoneRectsB.length / 4; k++) {
                    if (posX >> 16 > zoneRectsB[k * 4 + 0] && posX >> 16 < zoneRectsB[k * 4 + 2]
                            && posY >> 16 > zoneRectsB[k * 4 + 1] && posY >> 16 < zoneRectsB[k * 4 + 3]) {
                        ballVisible = true;
                        break;
                    }
                }
            } else {
                if (ScriptEngine.targetOffset == 527) {
                    ballVisible = false;
                }
            }
        }
        g.setColor(-65536);
        if (ballVisible) {
            // Half the image size is shifted to 16.16 and subtracted so the image is centred, then
            // 5 px right and 2 px up are added in screen space. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawImage(image,
                    GameScreen.toScreenX((posX
                    - ((image.getWidth() / 2) << 16))) + 5, GameScreen.toScreenY(posY
                    - ((image.getHeight() / 2) << 16)) - 2, 20);
            g.setClip(0, 0, 3000, 3000);
        }
    }

    /**
     * Collects the object addresses of the grid cells under the current and
     * previous position, plus the objects that are active anywhere.
     */
    private static void collectCellObjects() {
        // 10 x 10 grid of cells 17 px wide and 29 px tall, starting at (1000, 1000) px. column +
        // row * 10 indexes cellObjects.
        int field = ((posX >> 16) - 1000) / 17;
        // Integer division truncates toward zero, so a position up to 16 px left of 1000 (e.g. 990
        // px gives -10 / 17 = 0) still maps to column 0, and likewise for rows.
        int row = ((posY >> 16) - 1000) / 29;
        // A column past 9 is off the grid, not the next row's first cells.
        int ci = field > 9 ? -1 : field + row * 10;
        // The cell of the previous position is found the same way, so a step that crosses a cell
        // border tests the objects of both cells.
        field = ((prevX >> 16) - 1000) / 17;
        row = ((prevY >> 16) - 1000) / 29;
        int cn = field > 9 ? -1 : field + row * 10;
        // Both cells must be inside the 100-cell grid. If either is outside, the collider list is
        // emptied and nothing is tested this step.
        if ((ci < 100) && (ci >= 0)) {
            if ((cn < 100) && (cn >= 0)) {
                // Each row, including its trailing 0 entry, is copied whole over the start of the
                // collider list.
                System.arraycopy(cellObjects[ci], 0, ScriptEngine.colliders, 0, cellObjects[ci].length);
                ScriptEngine.colliderCount = cellObjects[ci].length;
                // Adds the previous cell's addresses not already present, so an object in both
                // cells is tested once; a step within one cell adds none. The bonusCount countdown
                // and the flag-gated objects below run on every step.
                for (int j = 0; ci != cn && j < cellObjects[cn].length; j++) {
                    int idx = 0;
                    for (int k = 0; k < ScriptEngine.colliderCount; k++) {
                        if (ScriptEngine.colliders[k] != cellObjects[cn][j]) {
                            continue;
                        }
                        idx = 1;
                        break;
                    }
                    if (idx == 0) {
                        ScriptEngine.colliders[ScriptEngine.colliderCount] = cellObjects[cn][j];
                        ScriptEngine.colliderCount++;
                    }
                }
                // Runs only when both cells are valid, so bonusCount does not count down while the
                // ball is off the grid.
                bonusCount -= 40;
                if (bonusCount < 0) {
                    bonusCount = 0;
                }
                // Each byte tested here and in the groups below sits 25 past the address it adds,
                // the same offset findCollision checks for type 6. A set byte adds that object to
                // every step's tests wherever the ball is.
                if (ScriptEngine.script[3420] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3395;
                    ScriptEngine.colliderCount++;
                }
                if (ScriptEngine.script[3448] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3423;
                    ScriptEngine.colliderCount++;
                }
                if (ScriptEngine.script[3486] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3461;
                    ScriptEngine.colliderCount++;
                }
                if (ScriptEngine.script[3524] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3499;
                    ScriptEngine.colliderCount++;
                }
                if (ScriptEngine.script[3562] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3537;
                    ScriptEngine.colliderCount++;
                }
                if (ScriptEngine.script[3600] != 0) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3575;
                    ScriptEngine.colliderCount++;
                }
                // Only the first group with any flag set is added. Every member of that group is
                // added, including ones whose own flag is clear, and findCollision skips those.
                if ((ScriptEngine.script[2433] != 0) || (ScriptEngine.script[2471] != 0) || (ScriptEngine.script[2509] != 0) || (ScriptEngine.script[2547] != 0)) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2408;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2446;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2484;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2522;
                    ScriptEngine.colliderCount++;
                } else if ((ScriptEngine.script[2939] != 0) || (ScriptEngine.script[2977] != 0) || (ScriptEngine.script[3015] != 0) || (ScriptEngine.script[3053] != 0)) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2914;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2952;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 2990;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3028;
                    ScriptEngine.colliderCount++;
                } else if ((ScriptEngine.script[3185] != 0) || (ScriptEngine.script[3213] != 0) || (ScriptEngine.script[3241] != 0) || (ScriptEngine.script[3269] != 0) || (ScriptEngine.script[3297] != 0)) {
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3160;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3188;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3216;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3244;
                    ScriptEngine.colliderCount++;
                    ScriptEngine.colliders[ScriptEngine.colliderCount] = 3272;
                    ScriptEngine.colliderCount++;
                }
            }
        } else {
            ScriptEngine.colliderCount = 0;
        }
    }

    /**
     * Object addresses into ScriptEngine.script for each cell, indexed by column + row * 10. Each
     * row ends with a 0 entry, and an object may appear in several cells.
     */
    public static int[][] cellObjects = new int[][]{
            {0},
            {325, 0},
            {325, 0},
            {1724, 1711, 1737, 1750, 967, 1776, 0},
            {1711, 13, 1724, 967, 1737, 1776, 1789, 65, 0},
            {26, 13, 1815, 967, 1828, 65, 0},
            {26, 1802, 0},
            {1893, 1802, 0},
            {2040, 1893, 0},
            {0},
            {0},
            {312, 1451, 0},
            {325, 1672, 312, 338, 0},
            {1776, 1750, 1789, 312, 1672, 338, 0},
            {967, 1737, 1776, 1789, 1750, 0},
            {1815, 1828, 967, 1841, 1403, 1232, 1685, 0},
            {1828, 1841, 1698, 1403, 1685, 1232, 1646, 1854, 0},
            {1867, 2027, 1854, 0},
            {1893, 2040, 2027, 1867, 0},
            {2014, 2040, 2027, 0},
            {0},
            {0},
            {1341, 1568, 1581, 1555, 615, 1607, 0},
            {338, 1341, 1568, 1555, 576, 615, 0},
            {576, 0},
            {1232, 1659, 576, 602, 0},
            {1232, 1646, 1659, 602, 0},
            {1113, 1646, 2075, 1131, 1149, 602, 0},
            {1620, 1131, 1149, 299, 2075, 0},
            {2014, 0},
            {0},
            {517, 0},
            {615, 1581, 1607, 1529, 1095, 1077, 517, 0},
            {576, 615, 1529, 1607, 1095, 0},
            {576, 589, 0},
            {602, 576, 589, 0},
            {602, 589, 0},
            {1149, 602, 286, 273, 0},
            {299, 1149, 2075, 286, 273, 0},
            {2014, 0},
            {0},
            {517, 91, 104, 875, 0},
            {1077, 1095, 517, 1529, 91, 875, 104, 0},
            {1095, 1077, 875, 0},
            {589, 2127, 1041, 1059, 2101, 0},
            {589, 814, 1354, 2127, 1041, 2101, 1023, 2114, 1059, 0},
            {260, 273, 537, 814, 1023, 2114, 0},
            {273, 260, 527, 537, 0},
            {527, 550, 1516, 0},
            {2014, 247, 0},
            {483, 0},
            {875, 91, 483, 1167, 1185, 117, 0},
            {104, 875, 117, 1203, 1185, 1167, 483, 0},
            {875, 104, 1203, 0},
            {1059, 0},
            {1023, 1041, 0},
            {1023, 0},
            {527, 0},
            {527, 550, 1516, 247, 1503, 943, 0},
            {2014, 247, 1503, 943, 234, 1516, 0},
            {483, 143, 130, 0},
            {483, 1167, 117, 130, 0},
            {1167, 1185, 483, 0},
            {0},
            {0},
            {0},
            {0},
            {221, 859, 0},
            {221, 1263, 859, 0},
            {234, 2014, 221, 859, 0},
            {143, 762, 891, 0},
            {684, 891, 710, 762, 1276, 0},
            {917, 684, 1276, 0},
            {0},
            {0},
            {0},
            {0},
            {221, 859, 930, 2140, 1315, 0},
            {1263, 859, 208, 904, 1380, 0},
            {2014, 195, 208, 645, 904, 859, 0},
            {762, 143, 156, 775, 0},
            {684, 762, 710, 1477, 801, 723, 775, 0},
            {684, 917, 1477, 801, 1289, 723, 0},
            {917, 1289, 801, 0},
            {827, 0},
            {843, 0},
            {930, 1328, 1490, 0},
            {930, 2140, 1302, 1490, 1328, 788, 0},
            {1380, 1490, 788, 632, 0},
            {195, 2014, 645, 1242, 632, 2053, 39, 0},
            {143, 156, 0},
            {775, 156, 0},
            {723, 0, 775, 156, 827, 169, 0},
            {801, 0, 723, 827, 169, 0},
            {827, 0, 169, 0},
            {169, 843, 0},
            {1490, 788, 3592, 843, 39, 169, 0},
            {788, 3592, 632, 39, 843, 0},
            {632, 39, 0},
            {39, 195, 2014, 2053, 1242, 0},
    };

    /**
     * Finds the nearest collision among the objects of the nearby grid cells
     * and builds the collision response for it.
     */
    private static int[] findCollision() {
        // This is a local count of the hits collected for buildResponse, and the arrays hold at
        // most 100. The static Ball.testedCount instead counts every object tested.
        int candidateCount = 0;
        int[] objIndices = new int[100];
        int[] normalX = new int[100];
        int[] normalY = new int[100];
        // Starts one below the miss marker, so a tested object that did not hit never passes the
        // dist <= bestDist check.
        long bestDist = Long.MAX_VALUE - 1;
        // cx/cy stay 0 unless a moving flipper is hit.
        int cx = 0;
        int cy = 0;
        int closestCandidateX = 0;
        int closestCandidateY = 0;
        int dirX = 0;
        int dirY = 0;
        Ball.testedCount = 0;
        // While recording, the current ScriptEngine.colliders list is reused as is instead of being
        // rebuilt from the grid.
        if (!recording) {
            collectCellObjects();
        }
        for (int i = 0; i < ScriptEngine.colliderCount; i++) {
            int objAddr = ScriptEngine.colliders[i];
            // Long.MAX_VALUE means no hit. A hit sets dist to the squared distance from prev to
            // the contact, in 16.16 units squared.
            long dist = Long.MAX_VALUE;
            switch (ScriptEngine.script[objAddr + 2]) {
                case 0: {
                    // The short at offset 11 is the segment length in pixels: it multiplies the
                    // 1024-scaled cos/sin and the result is shifted right by 10.
                    int angleOffset2 = ScriptEngine.readShort(ScriptEngine.script, objAddr + 11);
                    long px, py;
                    long qx, qy;
                    long q1x, q1y, q2x, q2y;
                    long w2x, w2y;
                    long x1, y1;
                    // A zero short at offset 7 builds the segment from the point at offset 3/5
                    // with leftFlipperAngle. Otherwise rightFlipperAngle and the mirrored layout
                    // are used. Angles are angle >> 8 degrees plus the byte at offset 13. Sine
                    // terms for y are negated because screen y grows downward.
                    if (ScriptEngine.readShort(ScriptEngine.script, objAddr + 7) == 0) {
                        px = ScriptEngine.readShort(ScriptEngine.script, objAddr + 3);
                        py = ScriptEngine.readShort(ScriptEngine.script, objAddr + 5);
                        int angle = (int) ScriptEngine.leftFlipperAngle;
                        // The tip q is the pivot plus length * (cos, -sin) of the current angle.
                        qx = (cosDegrees((angle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + px;
                        qy = -(sinDegrees((angle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + py;
                        // q1 comes from the tip along 180 minus (angle plus the short at offset
                        // 9), so the segment q2 to q1 is a second edge through the tip.
                        q1x = qx + (cosDegrees(180 - ((angle >> 8) + ScriptEngine.script[objAddr + 13] + ScriptEngine.readShort(ScriptEngine.script, objAddr + 9))) * angleOffset2 >> 10);
                        q1y = qy + (sinDegrees(180 - ((angle >> 8) + ScriptEngine.script[objAddr + 13] + ScriptEngine.readShort(ScriptEngine.script, objAddr + 9))) * angleOffset2 >> 10);
                        q2x = qx;
                        q2y = qy;
                        int prevAngle = (int) ScriptEngine.prevLeftFlipperAngle;
                        // w2 is the tip at the previous angle, so x1/y1 is how far the tip moved
                        // this step, in 16.16.
                        w2x = (cosDegrees((prevAngle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + px;
                        w2y = -(sinDegrees((prevAngle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + py;
                        x1 = (qx - w2x) << 16;
                        y1 = (qy - w2y) << 16;
                    } else {
                        qx = ScriptEngine.readShort(ScriptEngine.script, objAddr + 3);
                        qy = ScriptEngine.readShort(ScriptEngine.script, objAddr + 5);
                        int angle = (int) ScriptEngine.rightFlipperAngle;
                        px = -(cosDegrees((angle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + qx;
                        py = -(sinDegrees((angle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + qy;
                        q2x = px - (cosDegrees(180 - ((angle >> 8) + ScriptEngine.script[objAddr + 13] + ScriptEngine.readShort(ScriptEngine.script, objAddr + 9))) * angleOffset2 >> 10);
                        q2y = py + (sinDegrees(180 - ((angle >> 8) + ScriptEngine.script[objAddr + 13] + ScriptEngine.readShort(ScriptEngine.script, objAddr + 9))) * angleOffset2 >> 10);
                        q1x = px;
                        q1y = py;
                        int prevAngle = (int) ScriptEngine.prevRightFlipperAngle;
                        w2x = -(cosDegrees((prevAngle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + qx;
                        w2y = -(sinDegrees((prevAngle >> 8) + ScriptEngine.script[objAddr + 13]) * angleOffset2 >> 10) + qy;
                        x1 = (px - w2x) << 16;
                        y1 = (py - w2y) << 16;
                    }
                    // The normal is p - q turned by 90 degrees and scaled to ballRadius pixels, so
                    // the tested segment is shifted out by the ball radius on that side.
                    int[] normal = new int[2];
                    normal[0] = (int) (px - qx);
                    normal[1] = (int) (py - qy);
                    int temp = normal[0];
                    normal[0] = -normal[1];
                    normal[1] = temp;
                    normalizeVector(normal);
                    normal[0] = (int) (normal[0] * GameScreen.ballRadius);
                    normal[1] = (int) (normal[1] * GameScreen.ballRadius);
                    normal[0] = normal[0] >> 10;
                    normal[1] = normal[1] >> 10;
                    // + binds tighter than <<, so each shifted coordinate is (point + normal) <<
                    // 16. Moving the sweep start by the tip motion lets a turning flipper hit a
                    // ball that is not moving.
                    if (segmentIntersect(px + normal[0] << 16, py + normal[1] << 16, qx + normal[0] << 16, qy + normal[1] << 16, posX, posY, prevX + x1, prevY + y1)) {
                        dirX = (int) (qx - px);
                        dirY = (int) (qy - py);
                        dist = ((long) prevX - (long) contactX) * ((long) prevX - (long) contactX) + ((long) prevY - (long) contactY) * ((long) prevY - (long) contactY);
                        if (x1 == 0 && y1 == 0) {
                            bounceVector(dirX, dirY);
                        } else {
                            // Moving flipper: the response blends the reflection with the
                            // flipper's own motion and a term from where along the flipper the
                            // ball lies.
                            int newPos[] = bounceVector(dirX, dirY);
                            int difX = (ScriptEngine.readShort(ScriptEngine.script, objAddr + 3) - (posX >> 16));
                            int difY = (ScriptEngine.readShort(ScriptEngine.script, objAddr + 5) - (posY >> 16));
                            int difSize = (int) isqrt(difX * difX + difY * difY);
                            // controlPoint grows with the distance from the pivot: with length 40
                            // and the ball 30 px away, 30 * 100 / 40 = 75 gives (75 - 50) << 13 =
                            // 204800, about 3.1 px per step. At the pivot it is -50 << 13 =
                            // -409600.
                            int controlPoint = ((int) ((difSize * 100 / angleOffset2 - 50) << 13));
                            if (ScriptEngine.readShort(ScriptEngine.script, objAddr + 7) != 0) {
                                controlPoint = -controlPoint;
                            }
                            // The response is half the reflected velocity, plus two thirds of the
                            // end motion, plus controlPoint on x only. A non-zero cx or cy makes
                            // buildResponse use this response instead of its own reflection. They
                            // keep the value from the last such hit in the loop.
                            cx = (int) ((newPos[0] / 2 + (((int) (x1 * 6)) / (9))) + controlPoint);
                            cy = (int) (newPos[1] / 2 + (((int) (y1 * 6)) / (9)));
                        }
                    } else {
                        // Second edge from q2 to q1, tested with the plain ball sweep and no
                        // flipper motion.
                        normal[0] = (int) (q2x - q1x);
                        normal[1] = (int) (q2y - q1y);
                        temp = normal[0];
                        normal[0] = -normal[1];
                        normal[1] = temp;
                        normalizeVector(normal);
                        normal[0] = (int) (normal[0] * GameScreen.ballRadius);
                        normal[1] = (int) (normal[1] * GameScreen.ballRadius);
                        normal[0] = normal[0] >> 10;
                        normal[1] = normal[1] >> 10;
                        if (segmentIntersect(q2x + normal[0] << 16, q2y + normal[1] << 16, q1x + normal[0] << 16, q1y + normal[1] << 16, posX, posY, prevX, prevY)) {
                            dirX = (int) (q1x - q2x);
                            dirY = (int) (q1y - q2y);
                            dist = ((long) prevX - (long) contactX) * ((long) prevX - (long) contactX) + ((long) prevY - (long) contactY) * ((long) prevY - (long) contactY);
                            bounceVector(dirX, dirY);
                        } else {
                            long x, y;
                            // p is taken when px equals q1x, which holds in the mirrored layout
                            // where q1 is set to p; otherwise q is taken. Only x is shifted to
                            // 16.16 in these branches, and y is shifted on the line after.
                            if (px == q1x) {
                                x = px << 16;
                                y = py;
                            } else {
                                x = qx << 16;
                                y = qy;
                            }
                            y = y << 16;
                            // Only object 318 also tests this end point, as a circle of just the
                            // ball radius.
                            if (objAddr == 318 && segmentHitsCircle(prevX, prevY, posX, posY, (int) x, (int) y, (GameScreen.ballRadius << 16))) {
                                dirX = (int) (x - contactY);
                                dirY = -(int) (y - contactX);
                                dist = ((long) prevX - (long) contactX) * ((long) prevX - (long) contactX) + ((long) prevY - (long) contactY) * ((long) prevY - (long) contactY);
                            }
                        }
                    }
                    // Every flipper test is counted, hit or not.
                    Ball.testedCount++;
                    break;
                }
                // Fall-through chain: type 7 needs a non-zero byte at offset 14. Types 7 and 3 are
                // skipped once the byte at offset 20 is set, which buildResponse does on a type 3
                // hit. All of them are then tested as walls.
                case 7:
                    if (ScriptEngine.script[objAddr + 14] == 0) {
                        break;
                    }
                case 3:
                    if (ScriptEngine.script[objAddr + 20] != 0) {
                        break;
                    }
                case 1:
                case 33: {
                    // wall segment widened by the ball radius
                    long x1m = ScriptEngine.readShort(ScriptEngine.script, objAddr + 3);
                    long y1m = ScriptEngine.readShort(ScriptEngine.script, objAddr + 5);
                    long x2m = ScriptEngine.readShort(ScriptEngine.script, objAddr + 7);
                    long y2m = ScriptEngine.readShort(ScriptEngine.script, objAddr + 9);
                    // First the segment is lengthened by ballRadius at each end. For a wall from
                    // (0,0) to (100,0) with ballRadius 8, the unit vector is (-1,0), giving ends
                    // (-8,0) and (108,0).
                    int[] wallNormal = new int[2];
                    wallNormal[0] = (int) (x1m - x2m);
                    wallNormal[1] = (int) (y1m - y2m);
                    normalizeVector(wallNormal);
                    wallNormal[0] = wallNormal[0] * GameScreen.ballRadius >> 10;
                    wallNormal[1] = wallNormal[1] * GameScreen.ballRadius >> 10;
                    long wall1x = x1m + wallNormal[0];
                    long wall1y = y1m + wallNormal[1];
                    long wall2x = x2m - wallNormal[0];
                    long wall2y = y2m - wallNormal[1];
                    // Then it is shifted sideways by ballRadius along the turned direction. In the
                    // same example (-116,0) turns to (0,-116), so the tested segment is (-8,-8) to
                    // (108,-8).
                    wallNormal[0] = (int) (wall1x - wall2x);
                    wallNormal[1] = (int) (wall1y - wall2y);
                    int temp = wallNormal[0];
                    wallNormal[0] = -wallNormal[1];
                    wallNormal[1] = temp;
                    normalizeVector(wallNormal);
                    wallNormal[0] = (int) (wallNormal[0] * GameScreen.ballRadius);
                    wallNormal[1] = (int) (wallNormal[1] * GameScreen.ballRadius);
                    wallNormal[0] = wallNormal[0] >> 10;
                    wallNormal[1] = wallNormal[1] >> 10;
                    // segmentIntersect gets current then previous position as c and d, and it
                    // rejects crossings from one side, so a wall only stops a ball approaching
                    // from one side.
                    if (segmentIntersect(wall1x + wallNormal[0] << 16, wall1y + wallNormal[1] << 16, wall2x + wallNormal[0] << 16, wall2y + wallNormal[1] << 16, posX, posY, prevX, prevY)) {
                        // The direction runs along the wall; findCollision later turns it into the
                        // normal used for the response.
                        dirX = (int) (wall2x - wall1x);
                        dirY = (int) (wall2y - wall1y);
                        dist = ((long) prevX - (long) contactX) * ((long) prevX - (long) contactX) + ((long) prevY - (long) contactY) * ((long) prevY - (long) contactY);
                    }
                    Ball.testedCount++;
                    break;
                }
                // Type 6 needs a non-zero byte at offset 25, which buildResponse clears on a hit.
                // Type 4 is skipped once buildResponse has set its byte at offset 17. The type test
                // is needed because type 6 falls through here.
                case 6:
                    if (ScriptEngine.script[objAddr + 25] == 0) {
                        break;
                    }
                case 4:
                    // The type test is needed because type 6 falls through to this case.
                    if (ScriptEngine.script[objAddr + 2] == 4 && ScriptEngine.script[objAddr + 17] != 0) {
                        break;
                    }
                case 2:
                case 5:
                case 8:
                case 9: {
                    // circular object, radius enlarged by the ball radius
                    int ballR = GameScreen.ballRadius << 16;
                    long objX = ((long) ScriptEngine.readShort(ScriptEngine.script, objAddr + 3)) << 16;
                    long objY = ((long) ScriptEngine.readShort(ScriptEngine.script, objAddr + 5)) << 16;
                    // The byte at offset 7 is the object's radius in pixels; the test uses that
                    // radius plus the ball radius.
                    int objR = ScriptEngine.script[objAddr + 7] << 16;
                    if (segmentHitsCircle(prevX, prevY, posX, posY, (int) objX, (int) objY, objR + ballR)) {
                        // dir is the centre-to-contact vector turned by 90 degrees, so the normal
                        // built from it later, (-dirY, dirX), points from the contact toward the
                        // centre.
                        dirX = (int) (objY - contactY);
                        dirY = -(int) (objX - contactX);
                        dist = ((long) prevX - (long) contactX) * ((long) prevX - (long) contactX) + ((long) prevY - (long) contactY) * ((long) prevY - (long) contactY);
                    }
                    Ball.testedCount++;
                    break;
                }
            }
            // Any hit, not only the nearest, is recorded while recording.
            if (recording && dist < Long.MAX_VALUE - 100) {
                recordId(objAddr);
            }
            // Long.MAX_VALUE marks a miss and bestDist starts one below it, so only real hits get
            // here. A nearer hit replaces the list and one as near as the nearest is appended.
            // The closest candidate point is the contact of the last hit that passed.
            if (dist <= bestDist) {
                closestCandidateX = contactX;
                closestCandidateY = contactY;
                // The normal is (-dirY, dirX) scaled to length 1024; for a wall direction of (116,
                // 0) it is (0, 1024).
                int[] normal = new int[2];
                normal[0] = -dirY;
                normal[1] = dirX;
                normalizeVector(normal);
                if (dist == bestDist) {
                    objIndices[candidateCount] = objAddr;
                    normalX[candidateCount] = normal[0];
                    normalY[candidateCount] = normal[1];
                    candidateCount++;
                } else {
                    bestDist = dist;
                    objIndices[0] = objAddr;
                    normalX[0] = normal[0];
                    normalY[0] = normal[1];
                    candidateCount = 1;
                }
            }
        }
        // With no hit, null ends the resolveCollisions loop.
        if (candidateCount == 0) {
            return null;
        }
        return buildResponse(candidateCount, objIndices, normalX, normalY, closestCandidateX, closestCandidateY, cx, cy);
    }

    /**
     * Builds the six-int result read by resolveCollisions: [0],[1] the new position (the last
     * accepted contact), [2],[3] the new velocity, [4],[5] the averaged normal. Each candidate
     * adds its normal and may change script bytes, push an event or kick the ball; some types
     * return early with their own result.
     */
    private static int[] buildResponse(int candidateCount, int[] objIndices, int[] normalX, int[] normalY, int closestCandidateX, int closestCandidateY, int cx, int cy) {
        int kickX = 0;
        int kickY = 0;
        int candidate[] = new int[6];
        int newPos[] = null;
        candidate[0] = closestCandidateX;
        candidate[1] = closestCandidateY;
        candidate[4] = 0;
        candidate[5] = 0;
        for (int k = 0; k < candidateCount; k++) {
            candidate[4] += normalX[k];
            candidate[5] += normalY[k];
            // Types 0 and 1 push no event; every other type pushes its object address.
            switch (ScriptEngine.script[objIndices[k] + 2]) {
                case 0:
                case 1:
                    break;
                default:
                    ScriptEngine.pushEvent(objIndices[k]);
                    break;
            }
            switch (ScriptEngine.script[objIndices[k] + 2]) {
                case 2:
                    // A type 2 hit ends the loop and the remaining candidates are not handled. If
                    // enterRail accepts, the motion comes from ScriptEngine.moveCapturedBall.
                    // Otherwise null means no collision response.
                    if (ScriptEngine.enterRail(objIndices[k])) {
                        return ScriptEngine.moveCapturedBall();
                    }
                    return null;
                // Type 3 acts as a pass-through trigger: its offset-20 byte makes findCollision
                // skip it from now on. With other candidates its normal is taken back out of the
                // sum; alone, the ball keeps its velocity and only moves to the contact point.
                case 3:
                    ScriptEngine.script[objIndices[k] + 20] = 1;
                    if (candidateCount > 1) {
                        candidate[4] -= normalX[k];
                        candidate[5] -= normalY[k];
                        break;
                    }
                    candidate[2] = velX;
                    candidate[3] = velY;
                    candidate[4] = 0;
                    candidate[5] = 0;
                    return candidate;
                // Type 4 does the same with its byte at offset 17.
                case 4:
                    ScriptEngine.script[objIndices[k] + 17] = 1;
                    if (candidateCount > 1) {
                        candidate[4] -= normalX[k];
                        candidate[5] -= normalY[k];
                        break;
                    }
                    candidate[2] = velX;
                    candidate[3] = velY;
                    candidate[4] = 0;
                    candidate[5] = 0;
                    return candidate;
                // Types 8 and 9 are handled the same. If captureBall refuses, they bounce like a
                // plain circle.
                case 8:
                    if (ScriptEngine.captureBall(objIndices[k])) {
                        GameScreen.triggerEffect(2);
                        return ScriptEngine.moveCapturedBall();
                    }
                    break;
                case 9:
                    if (ScriptEngine.captureBall(objIndices[k])) {
                        GameScreen.triggerEffect(2);
                        return ScriptEngine.moveCapturedBall();
                    }
                    break;
                // The kick is minus the normal, i.e. away from the centre, scaled by 10 times the
                // byte at offset 10. A byte of 5 adds 1024 * 50 = 51200, about 0.8 px per step.
                case 5:
                    kickX -= normalX[k] * 10 * ScriptEngine.script[objIndices[k] + 10];
                    kickY -= normalY[k] * 10 * ScriptEngine.script[objIndices[k] + 10];
                    if (ScriptEngine.script[objIndices[k] + 10] != 0) {
                        // The delay is the duration of the frame chosen by the bytes at offsets 8
                        // (sprite) and 9 (frame), times 10, written as a short at offset 11.
                        int delay = ((Sprite) GameScreen.sprites.elementAt(ScriptEngine.script[objIndices[k] + 8])).frameTimes[ScriptEngine.script[objIndices[k] + 9]] * 10;
                        ScriptEngine.writeShort(ScriptEngine.script, objIndices[k] + 11, delay);
                        GameScreen.triggerEffect(0);
                    }
                    break;
                case 33:
                    int x1 = ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 3) << 16;
                    int y1 = ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 5) << 16;
                    int x2 = ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 7) << 16;
                    int y2 = ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 9) << 16;
                    // pover compares the contact's Manhattan distance from the segment midpoint
                    // with the Manhattan length >> 10: it is 0 at the midpoint and about 512 at an
                    // end.
                    long pover = Math.abs(((x1 + x2) / 2) - candidate[0]);
                    pover += Math.abs(((y1 + y2) / 2) - candidate[1]);
                    pover /= (Math.abs(x1 - x2) + Math.abs(y1 - y2)) >> 10;
                    // After 1024 - pover, the fourth power divided by 10^9 gives about 1099 at the
                    // midpoint and 68 at an end, so the kick falls off steeply toward the ends.
                    pover = 1024 - pover;
                    pover = pover * pover * pover * pover / 1000000000;
                    // The kick fires only when velocity along the normal, times pover, is high
                    // enough: a ball moving 5 px per step along a normal of (0, 1024) gives
                    // 335544320. Times 68 and shifted right by 16, that is 348160, just over
                    // 300000.
                    if ((velX * normalX[k] + velY * normalY[k]) * pover >> 16 >= 300000) {
                        GameScreen.triggerEffect(1);
                        kickX -= pover * normalX[k] * ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 11) / 100;
                        kickY -= pover * normalY[k] * ScriptEngine.readShort(ScriptEngine.script, objIndices[k] + 11) / 100;
                    }
                    break;
                case 6:
                    // Clearing the offset-25 byte stops findCollision testing this object and,
                    // once every flag in its group is clear, stops collectCellObjects adding the
                    // group. The delay comes from the sprite at offset 22 and frame at offset 23
                    // and is written at offset 28.
                    ScriptEngine.script[objIndices[k] + 25] = 0;
                    int delay = ((Sprite) GameScreen.sprites.elementAt(ScriptEngine.script[objIndices[k] + 22])).frameTimes[ScriptEngine.script[objIndices[k] + 23]] * 10;
                    ScriptEngine.writeShort(ScriptEngine.script, objIndices[k] + 28, delay);
                    // bonusCount is counted down by 40 only in collectCellObjects.
                    bonusCount = 4000;
                    break;
            }
        }
        // Integer division gives the mean normal of all candidates, including those whose normals
        // were taken back out.
        candidate[4] /= candidateCount;
        candidate[5] /= candidateCount;
        if (cx == 0 && cy == 0) {
            // bounceVector takes a surface direction, so the mean normal is turned by 90 degrees
            // before the reflection. Kicks are added on top of the bounce.
            newPos = bounceVector(candidate[5], -candidate[4]);
            candidate[2] = newPos[0] + kickX;
            candidate[3] = newPos[1] + kickY;
        } else {
            candidate[2] = cx;
            candidate[3] = cy;
        }
        return candidate;
    }

    /**
     * Tests whether motion from (surfaceX, surfaceY) to (ballX, ballY) comes within circleR of the
     * circle centre. On a hit, bisection leaves contactX/contactY at a point of the path near the
     * first touch.
     */
    private static boolean segmentHitsCircle(long surfaceX, long surfaceY, long ballX, long ballY, long circleX, long circleY, long circleR) {
        long px = ballX - surfaceX;
        long py = ballY - surfaceY;
        // A centre at or behind the start of the motion never counts, so only circles ahead of the
        // ball are hit.
        if ((px * (long) (circleX - surfaceX) + py * (long) (circleY - surfaceY)) <= 0) {
            return false;
        }
        long ab = (px * px + py * py) >> 16;
        long dot = -(px * (long) (surfaceX - circleX) + py * (long) (surfaceY - circleY));
        // t is the closest-approach fraction of the step in 16.16, 65536 being the whole step. A
        // zero-length step gets 131072 so the end-point check below is used.
        long t = ab == 0 ? 65536 * 2 : dot / ab;
        if (t < 0) {
            return false;
        }
        // Past the end of the step the end point is checked; otherwise the closest point of the
        // path is checked.
        if (t > 65536) {
            long dx2 = ballX - circleX;
            long dy2 = ballY - circleY;
            if (dx2 * dx2 + dy2 * dy2 > circleR * circleR) {
                return false;
            }
        } else {
            long fx = surfaceX + ((px * t) >> 16);
            long fy = surfaceY + ((py * t) >> 16);
            long dx2 = fx - circleX;
            long dy2 = fy - circleY;
            if (dx2 * dx2 + dy2 * dy2 > circleR * circleR) {
                return false;
            }
        }
        long sx = surfaceX + ((px * t) >> 16);
        long sy = surfaceY + ((py * t) >> 16);
        long t0 = 0;
        long t1 = t;
        long tm = t / 2;
        // bisect for the first point of contact
        for (; Math.abs(t0 - t1) > 1;) {
            // The contact is the sample from the previous pass, stored before the new sample is
            // computed.
            contactX = (int) sx;
            contactY = (int) sy;
            sx = surfaceX + ((px * tm) >> 16);
            sy = surfaceY + ((py * tm) >> 16);
            long dx2 = sx - circleX;
            long dy2 = sy - circleY;
            if (dx2 * dx2 + dy2 * dy2 > circleR * circleR) {
                t0 = tm;
                tm = (t0 + t1) / 2;
            } else {
                t1 = tm;
                tm = (t0 + t1) / 2;
            }
        }
        return true;
    }

    /**
     * Applies collision results until none is left: each result sets the velocity, moves the ball
     * back to the contact point, then moves it on along the new velocity by the distance it had
     * overshot past the contact.
     */
    private static void resolveCollisions() {
        int step = 0;
        while (true) {
            int result[];
            if (ScriptEngine.ballCaptured) {
                result = ScriptEngine.moveCapturedBall();
            } else {
                result = findCollision();
            }
            if (result == null) {
                return;
            }
            int newPos[] = new int[2];
            newPos[0] = result[0];
            newPos[1] = result[1];
            int vel[] = new int[2];
            vel[0] = result[2];
            vel[1] = result[3];
            velX = vel[0];
            velY = vel[1];
            int diff[] = new int[2];
            // The overshoot is shifted down by 5 before vectorLength so the squares stay in
            // isqrt's range, then the length is shifted back up: an overshoot of 3 px (196608)
            // gives 6144, then 196608 again.
            diff[0] = (posX - newPos[0]) >> 5;
            diff[1] = (posY - newPos[1]) >> 5;
            int size = vectorLength(diff) << 5;
            // The new velocity is scaled to length 1024, then multiplied by the overshoot and
            // shifted right by 10, so the ball moves on by the same distance in the new direction.
            normalizeVector(vel);
            vel[0] = (int) ((long) vel[0] * size >> 10);
            vel[1] = (int) ((long) vel[1] * size >> 10);
            prevX = newPos[0];
            prevY = newPos[1];
            posX = prevX + vel[0];
            posY = prevY + vel[1];
            // After the sixth result the ball is left at the last contact point with the last
            // velocity, which bounds the work per step.
            if (++step > 5) {
                posX = prevX;
                posY = prevY;
                return;
            }
        }
    }

    /**
     * Returns the bounced velocity for a surface along (dirX, dirY): the tangential part is kept
     * and the normal part is reversed and damped. For a ball falling 10 px per step (655360) onto
     * a surface along (1, 0), the result is about -252062, i.e. roughly 3.85 px per step upward.
     */
    private static int[] bounceVector(int dirX, int dirY) {
        int newPos[] = new int[2];
        int vel[] = new int[2];
        vel[0] = velX;
        vel[1] = velY;
        int dir[] = new int[2];
        int perp[] = new int[2];
        dir[0] = dirX;
        dir[1] = dirY;
        normalizeVector(dir);
        perp[0] = dir[1];
        perp[1] = -dir[0];
        reflectVector(vel, perp);
        newPos[0] = -vel[0];
        newPos[1] = -vel[1];
        // decay removes 1024/1664 of the reversed normal part, leaving about 38% of it.
        long decay = (long) newPos[0] * (long) perp[0];
        decay += (long) newPos[1] * (long) perp[1];
        decay /= 1664;
        newPos[0] = (int) (newPos[0] - ((perp[0] * decay) >> 10));
        newPos[1] = (int) (newPos[1] - ((perp[1] * decay) >> 10));
        return newPos;
    }

    /**
     * Replaces vel with 2P - v, where P is its projection onto the 1024-scaled normal. This keeps
     * the normal part and flips the tangential part, and bounceVector negates the result to get
     * the bounce.
     */
    private static void reflectVector(int vel[], int normal[]) {
        long dot = -(vel[0] * normal[0] + vel[1] * normal[1]);
        dot = dot >> 10;
        long reflected[] = new long[2];
        reflected[0] = -normal[0] * dot >> 10;
        reflected[1] = -normal[1] * dot >> 10;
        vel[0] = (int) (vel[0] + ((reflected[0] - vel[0]) * 2));
        vel[1] = (int) (vel[1] + ((reflected[1] - vel[1]) * 2));
    }

    /**
     * Intersects segment a-b with segment c-d; on a hit the intersection point
     * is stored in contactX/contactY.
     */
    private static boolean segmentIntersect(long ax, long ay, long bx, long by, long cx, long cy, long dx, long dy) {
        long dbax = bx - ax;
        long dbay = by - ay;
        long ddcx = dx - cx;
        long ddcy = dy - cy;
        long perpX = ddcy;
        long perpY = -ddcx;
        long den = perpX * (bx - ax) + perpY * (by - ay);
        // This check equals den > 0, so only a crossing from one side, or a parallel pair, goes
        // on.
        if (-ddcy * dbax + ddcx * dbay < 0) {
            return false;
        }
        boolean result;
        long t;
        // Parallel segments count only when collinear with a equal to c; t = -1 then puts the
        // contact 1/4096 of a-b behind a.
        if (den == 0) {
            long side = (ax - cx) * perpX + (ay - cy) * perpY;
            if (dbax == 0 && dbay == 0) {
                result = false;
                t = 0;
            } else if (side == 0) {
                if (ax == cx && ay == cy) {
                    t = -1;
                    result = true;
                } else {
                    result = false;
                    t = 0;
                }
            } else {
                result = false;
                t = -1;
            }
        } else {
            try {
                // t and u are positions along a-b and c-d in 1/4096 units; both must lie within 0
                // to 4096 inclusive for a hit. A zero denominator for u is caught as a miss.
                t = (perpX * (cx - ax) + perpY * (cy - ay) << 12) / den;
                long u = (dbay * (ax - cx) + -dbax * (ay - cy) << 12) / (dbay * (dx - cx) + -dbax * (dy - cy));
                result = t >= 0 && t <= 4096 && u >= 0 && u <= 4096;
            } catch (ArithmeticException e) {
                t = 0;
                result = false;
            }
        }
        
        if (result) {
            // The contact is a + (b - a) * t / 4096, on the tested segment a-b.
            contactX = (int) ((ax << 12) + dbax * t >> 12);
            contactY = (int) ((ay << 12) + dbay * t >> 12);
        }

        return result;
    }

    /**
     * The length is rounded down; for inputs to isqrt of 2^32 or more the result is capped by
     * isqrt's 16-bit root.
     */
    public static int vectorLength(int vec[]) {
        long dot = (long) vec[0] * vec[0] + (long) vec[1] * vec[1];
        dot = isqrt(dot);
        return (int) dot;
    }

    /**
     * Halves both components until the squared length is at most 6500000, then scales the vector
     * to length 1024 and returns the length after halving. (3, 4) becomes (614, 819) and returns
     * 5. A zero vector stays zero and returns 0.
     */
    public static int normalizeVector(int vec[]) {
        long dot = (long) vec[0] * vec[0] + (long) vec[1] * vec[1];
        while (dot > 6500000) {
            vec[0] = vec[0] >> 1;
            vec[1] = vec[1] >> 1;
            dot = (long) vec[0] * vec[0] + (long) vec[1] * vec[1];
        }
        dot = isqrt(dot);
        if (dot == 0) {
            vec[0] = 0;
            vec[1] = 0;
        } else {
            vec[0] = vec[0] << 10;
            vec[0] = ((int) vec[0] / (int) dot);
            vec[1] = vec[1] << 10;
            vec[1] = ((int) vec[1] / (int) dot);
        }
        return (int) dot;
    }

    /**
     * Integer square root via bit-shifting.
     */
    private static long isqrt(long value) {
        // Builds the root one bit at a time from bit 15 down, so for inputs below 2^32 the result
        // is the rounded-down square root: 100 gives 10.
        long root = 0;
        for (long pos = 15, addend = (long) 1 << 15; addend > 0; --pos, addend >>= 1) {
            long step = (root << 1) + addend << pos;
            if (value >= step) {
                root += addend;
                value -= step;
            }
        }
        return (int) root;
    }

    private static int sinDegrees(int deg) {
        // A negative angle is wrapped by adding 360 to its remainder, so -30 becomes 330 and
        // returns -sineTable[30]; -360 becomes 360, which falls in the first branch below and
        // reads sineTable[0].
        if (deg < 0) {
            deg = 360 + deg % 360;
        } else if (deg >= 360) {
            deg %= 360;
        }
        // Each quadrant is folded onto the 0 to 90 table: 120 reads sineTable[60], and 200 reads
        // -sineTable[20].
        if (deg > 270) {
            return -sineTable[360 - deg];
        }
        if (deg > 180) {
            return -sineTable[deg - 180];
        }
        if (deg > 90) {
            return sineTable[180 - deg];
        }
        return sineTable[deg];
    }

    /**
     * cos(deg) is taken as sin(90 - deg), so negative results go through sinDegrees' wrapping.
     */
    private static int cosDegrees(int deg) {
        return sinDegrees(90 - deg);
    }

    private static void recordId(int id) {
        // The scan stops at the first slot equal to the id or holding -1, so an id already stored
        // before the first -1 is not added twice; if no slot matches, the id is not stored.
        for (int i = 0; i < recordedIds.length; i++) {
            if (recordedIds[i] == id) {
                return;
            }
            if (recordedIds[i] == -1) {
                recordedIds[i] = id;
                return;
            }
        }
    }
}
