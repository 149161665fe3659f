/*
 * Runs a pinball table described by a byte array of variable-length records. It resets and indexes
 * the records, moves the ball while a capture or rail record holds it, advances per-record timers
 * and flipper angles, draws each record's sprite, and passes events to records. All state is in
 * static fields shared by every method. buildIndexTables must run after the script is loaded and
 * before processEvents, because triggerEvent walks only the ready list. Events wait on a stack
 * filled by pushEvent until processEvents drains it; handlers can push more events, including
 * their own record offsets, which chains records together.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one table is active at a time.
 */
public final class ScriptEngine {
    // Records are stored back to back: 2-byte length, then the record type at offset 2.
    public static byte[] script = new byte[10000];
    public static int scriptSize = 0;

    /**
     * While held, updateFlippers raises that flipper's angle on each call; while released, it
     * lowers the angle to 0.
     */
    public static boolean leftFlipperHeld = false;
    public static boolean rightFlipperHeld = false;
    /**
     * Angles run from 0 to 12800. Each prev copy holds the value from before the last
     * updateFlippers call, so crossings of 25 can be detected.
     */
    public static long leftFlipperAngle;
    public static long prevLeftFlipperAngle;
    public static long rightFlipperAngle;
    public static long prevRightFlipperAngle;
    /**
     * Set by updateFlippers when an angle crosses 25 and cleared at the end of drawAll. While
     * paused, a flipper is redrawn only when one of these flags or redrawPending is set.
     */
    public static boolean leftFlipperMoved = false;
    public static boolean rightFlipperMoved = false;
    public static boolean redrawPending = false;
    /**
     * True while a capture record (type 8 or 9) or a rail (type 32) controls the ball;
     * currentOffset then names that record.
     */
    public static boolean ballCaptured = false;
    /**
     * Offset of the record holding the ball, or -1. moveCapturedBall indexes the script with it
     * directly, so it must be a valid record offset whenever that method runs.
     */
    public static int currentOffset = 0;
    /**
     * Offset of the record passed to enterRail; moveCapturedBall reads its bytes +8 and +9 for the
     * slope effect on a rail.
     */
    public static int targetOffset = -1;
    /**
     * Speed along the current rail. It is multiplied by a normalized direction and shifted right
     * by 10 to give the displacement per call in 16.16.
     */
    public static int railSpeed;

    /**
     * When non-null, buildIndexTables copies these over the lists it computed and then clears
     * them, so each is used once. Their lengths must not exceed the combined ready and wait count.
     */
    public static int[] pendingReadyList;
    public static int[] pendingWaitList;
    /**
     * Offsets of event-handling records. triggerEvent scans only readyList, and setGroupActive
     * moves offsets between the two lists.
     */
    public static int[] readyList;
    public static int[] waitList;
    /**
     * Offsets of records of types 0 to 9 and 33; otherRecords takes every type the index tables
     * don't otherwise sort.
     */
    public static int[] colliders;
    public static int[] otherRecords;
    /**
     * Number of valid entries in each array. Arrays can be longer than their counts, and entries
     * at or past the count are stale.
     */
    public static int readyCount;
    public static int waitCount;
    public static int colliderCount;
    public static int otherCount;

    /**
     * Indexed by animId % 10 in drawSprite; in phase 0, a value above 200 hides that sprite.
     */
    public static int[] blinkTimers = new int[10];
    /**
     * drawObject sets forceDraw only around flipper drawing. drawingActive is true only while
     * drawAll draws its fixed groups, and type 6 records draw only then.
     */
    public static boolean forceDraw = false;
    public static boolean drawingActive = false;

    /**
     * Pending events, last in first out. pushEvent does not check capacity, so at most 100 events
     * may be pending at once.
     */
    public static int[] eventStack = new int[100];
    public static int eventStackTop = 0;

    /**
     * Zeroes the runtime byte or short of each record type that has one, so visibility flags,
     * counters and timers start over. The walk relies on every length prefix being correct; one
     * wrong length misaligns every later record. When resetState is true, resetGameState is
     * skipped and score, balls and ball motion stay as they are.
     */
    public static void resetScripts(boolean resetState) {
        int pos = 0;
        while (pos < scriptSize) {
            switch (script[pos + 2]) {
                case 3:
                    script[pos + 20] = 0;
                    break;
                case 4:
                    script[pos + 17] = 0;
                    break;
                case 6:
                    script[pos + 25] = 0;
                    break;
                case 7:
                    script[pos + 14] = 0;
                    break;
                case 15:
                    // The four records at these fixed offsets start with the flag at 1, so
                    // drawObject shows them in a non-zero phase right after a reset; every other
                    // type 15 record starts hidden.
                    if (pos != 3421 && pos != 3431 && pos != 3441 && pos != 3451) {
                        script[pos + 9] = 0;
                    } else {
                        script[pos + 9] = 1;
                    }
                    break;
                case 18:
                    // Clears the count of set flags at +4 and the flag of each entry. Entries are
                    // 3 bytes from +7 (an event id short, then the flag), so entry i's flag sits
                    // at +9+3i.
                    script[pos + 4] = 0;
                    for (int i = 0; i < script[pos + 6]; i++) {
                        script[pos + 7 + 3 * i + 2] = 0;
                    }
                    break;
                case 21:
                    script[pos + 4] = 0;
                    break;
                // Types 26, 28 and 34 keep 16-bit countdowns at +12, +10 and +8. Zeroing them
                // makes updateObject skip the record until an event restarts it.
                case 26:
                    writeShort(script, pos + 12, 0);
                    break;
                case 28:
                    writeShort(script, pos + 10, 0);
                    break;
                case 34:
                    writeShort(script, pos + 8, 0);
                    break;
            }
            // Skip the 2-byte length prefix and then the record body.
            pos += 2 + readShort(script, pos);
        }
        if (resetState) {
            return;
        }
        resetGameState();
    }

    /**
     * Starts a new game: no HUD record selected, four balls, zero score, and a still ball in
     * launchState 0. currentOffset becomes -1, so moveCapturedBall must not run until a capture
     * sets it again.
     */
    private static void resetGameState() {
        PinballCanvas.totalElapsed = 0;
        GameScreen.lastHudRecord = -1;
        GameScreen.hudRecord = -1;
        GameScreen.ballCount = 4;
        ballCaptured = false;
        targetOffset = -1;
        currentOffset = -1;
        GameScreen.score = 0;
        Ball.velY = 0;
        Ball.velX = 0;
        Ball.launchState = 0;
    }

    /**
     * Sorts record offsets into four tables in two passes. The first pass counts, so each array
     * can be allocated at its exact size; the second fills them in the same order. An
     * event-handling record goes to the wait list when its byte at +5 is non-zero, except type 31,
     * which always starts ready. The tables hold raw offsets, so this must run again whenever
     * script or scriptSize changes.
     */
    public static void buildIndexTables() {
        otherCount = 0;
        waitCount = 0;
        readyCount = 0;
        colliderCount = 0;
        for (int pos = 0; pos < scriptSize; pos += 2 + readShort(script, pos)) {
            switch (script[pos + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 33:
                    colliderCount++;
                    break;
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 34:
                    if (script[pos + 5] != 0 && script[pos + 2] != 31) {
                        waitCount++;
                    } else {
                        readyCount++;
                    }
                    break;
                default:
                    otherCount++;
            }
        }
        // Both lists get room for every event record, so setGroupActive can move all of them into
        // either list without overflow.
        readyList = new int[readyCount + waitCount];
        waitList = new int[readyCount + waitCount];
        colliders = new int[colliderCount];
        otherRecords = new int[otherCount];
        // The counts are reset so the second pass can use them as fill indexes; by its end they
        // equal the first pass's totals again.
        otherCount = 0;
        waitCount = 0;
        readyCount = 0;
        colliderCount = 0;
        int pos = 0;
        while (pos < scriptSize) {
            switch (script[pos + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 33:
                    colliders[colliderCount] = pos;
                    colliderCount++;
                    break;
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 34:
                    if (script[pos + 5] != 0 && script[pos + 2] != 31) {
                        waitList[waitCount] = pos;
                        waitCount++;
                    } else {
                        readyList[readyCount] = pos;
                        readyCount++;
                    }
                    break;
                default:
                    otherRecords[otherCount] = pos;
                    otherCount++;
            }
            pos += 2 + readShort(script, pos);
        }
        // A preset list replaces the computed one. Its length becomes the count; computed offsets
        // beyond that length stay in the array but fall outside the count.
        if (pendingWaitList != null) {
            waitCount = pendingWaitList.length;
            System.arraycopy(pendingWaitList, 0, waitList, 0, waitCount);
            pendingWaitList = null;
        }
        if (pendingReadyList != null) {
            readyCount = pendingReadyList.length;
            System.arraycopy(pendingReadyList, 0, readyList, 0, readyCount);
            pendingReadyList = null;
        }
    }

    /**
     * Moves the ball for one call while the record at currentOffset holds it, and releases it when
     * that record is done. Capture records (8 and 9) pin the ball and count down by 40 per call; a
     * rail (32) slides it along a segment. Returns a six-element array only when the ball runs off
     * a rail end: the end point in 16.16 at [0..1] and the exit velocity at [2..3]. Otherwise it
     * returns null, with the Ball fields already updated. Any other record type returns null and
     * changes nothing.
     */
    public static int[] moveCapturedBall() {
        int[] result = new int[6];
        switch (script[currentOffset + 2]) {
            case 8: {
                // Undo any movement since the previous position, so the ball stays pinned while
                // the countdown runs.
                Ball.posX = Ball.prevX;
                Ball.posY = Ball.prevY;
                int remaining = readShort(script, currentOffset + 15) - 40;
                // Countdown example: 100 becomes 60, then 20, and on the third call -20, which
                // launches the ball. The negative value is never written back, so the stored short
                // stays non-negative.
                if (remaining <= 0) {
                    int[] dir = new int[2];
                    // Aim from the ball's whole-unit position toward the point at +10/+12.
                    dir[0] = readShort(script, currentOffset + 10) - (Ball.posX >> 16);
                    dir[1] = readShort(script, currentOffset + 12) - (Ball.posY >> 16);
                    Ball.normalizeVector(dir);
                    // normalizeVector scales dir first, so the launch speed comes only from the
                    // strength byte at +14, multiplied by 50.
                    dir[0] *= 50 * script[currentOffset + 14];
                    dir[1] *= 50 * script[currentOffset + 14];
                    Ball.velX = dir[0];
                    Ball.velY = dir[1];
                    // Clear the capture so the caller resumes normal physics.
                    currentOffset = -1;
                    ballCaptured = false;
                    return null;
                }
                writeShort(script, currentOffset + 15, remaining);
                return null;
            }
            case 9: {
                int remaining = readShort(script, currentOffset + 22) - 40;
                Ball.posX = Ball.prevX;
                Ball.posY = Ball.prevY;
                // The stage byte at +21 goes 0, 1, 2 and back to 0. Stage 0 waits out the
                // countdown from captureBall, then moves the ball to +15/+17 with zero velocity
                // and loads +19. Stage 1 waits, places the ball there again and loads +8. Stage 2
                // waits, then launches the ball toward +10/+12.
                switch (script[currentOffset + 21]) {
                    case 0:
                        if (remaining <= 0) {
                            script[currentOffset + 21] = 1;
                            remaining = readShort(script, currentOffset + 19);
                            Ball.prevX = Ball.posX = readShort(script, currentOffset + 15) << 16;
                            Ball.prevY = Ball.posY = readShort(script, currentOffset + 17) << 16;
                            Ball.velY = 0;
                            Ball.velX = 0;
                        }
                        writeShort(script, currentOffset + 22, remaining);
                        return null;
                    case 1:
                        if (remaining <= 0) {
                            script[currentOffset + 21] = 2;
                            remaining = readShort(script, currentOffset + 8);
                            Ball.prevX = Ball.posX = readShort(script, currentOffset + 15) << 16;
                            Ball.prevY = Ball.posY = readShort(script, currentOffset + 17) << 16;
                        }
                        writeShort(script, currentOffset + 22, remaining);
                        return null;
                    case 2:
                        if (remaining <= 0) {
                            script[currentOffset + 21] = 0;
                            int[] dir = new int[2];
                            dir[0] = readShort(script, currentOffset + 10) - (Ball.posX >> 16);
                            dir[1] = readShort(script, currentOffset + 12) - (Ball.posY >> 16);
                            Ball.normalizeVector(dir);
                            dir[0] *= 50 * script[currentOffset + 14];
                            dir[1] *= 50 * script[currentOffset + 14];
                            Ball.velX = dir[0];
                            Ball.velY = dir[1];
                            currentOffset = -1;
                            ballCaptured = false;
                            return null;
                        }
                        writeShort(script, currentOffset + 22, remaining);
                        return null;
                    default:
                        return null;
                }
            }
            case 32: {
                // The segment runs from (x1,y1) to (x2,y2) in whole units.
                int x1 = readShort(script, currentOffset + 3);
                int y1 = readShort(script, currentOffset + 5);
                int x2 = readShort(script, currentOffset + 7);
                int y2 = readShort(script, currentOffset + 9);
                long dot1 = (long) Ball.velX * (x2 - x1) + (long) Ball.velY * (y2 - y1);
                long dot2 = (long) Ball.velX * (x1 - x2) + (long) Ball.velY * (y1 - y2);
                int ax;
                int ay;
                int bx;
                int by;
                // Choose the end the ball is heading to as a and the other as b. When railSpeed is
                // non-zero and the velocity points from end 1 toward end 2, a is end 2; otherwise
                // a is end 1, and that includes a stopped ball.
                if (railSpeed == 0 || dot1 <= 0L || dot2 >= 0L) {
                    ax = x1 << 16;
                    ay = y1 << 16;
                    bx = x2 << 16;
                    by = y2 << 16;
                } else {
                    ax = x2 << 16;
                    ay = y2 << 16;
                    bx = x1 << 16;
                    by = y1 << 16;
                }
                // A negative dot product of (a − ball) and (a − b) means the ball has moved past
                // a. Example: a=(10,0), b=(0,0) and the ball at x=11 give (−1)(10) = −10, so the
                // ball leaves this segment.
                long approach = (long) (ax - Ball.posX) * (ax - bx) + (long) (ay - Ball.posY) * (ay - by);
                if (approach < 0L) {
                    int[] dir = new int[2];
                    dir[0] = ax - bx;
                    dir[1] = ay - by;
                    Ball.normalizeVector(dir);
                    // Look for another rail with an end within 10 whole units of a, skipping this
                    // one. If none exists, the ball is freed and the returned velocity carries it
                    // off the end.
                    currentOffset = findNearestRail(ax, ay, currentOffset, 10);
                    if (currentOffset == -1) {
                        ballCaptured = false;
                        targetOffset = -1;
                    }
                    result[0] = ax;
                    result[1] = ay;
                    // The speed is in 1/1024 units of the limited direction: with railSpeed
                    // 2048 the exit velocity is twice dir.
                    result[2] = dir[0] * railSpeed >> 10;
                    result[3] = dir[1] * railSpeed >> 10;
                    return result;
                }
                // Friction: each tick removes 2*speed*drag/100000. A speed of 10000 with
                // drag 40 loses 8.
                railSpeed = (int) (railSpeed - 2L * (railSpeed * GameScreen.drag) / 100000L);
                // A stopped ball is aimed at end 1, so the slope term can start it moving back
                // that way.
                if (railSpeed == 0) {
                    ax = x1 << 16;
                    ay = y1 << 16;
                }
                int[] dir = new int[2];
                dir[0] = ax - Ball.prevX;
                dir[1] = ay - Ball.prevY;
                Ball.normalizeVector(dir);
                // The slope byte at +9 of the entry record scales gravity*3/60 per call; for
                // example, +9 = 10 and gravity 60 give 10*180/60 = 30. With +8 zero, the change is
                // weighted by the y part of the direction. Otherwise it slows the ball heading for
                // end 2, clamped at 0, and speeds it up toward end 1.
                if (script[targetOffset + 8] == 0) {
                    long delta = script[targetOffset + 9] * (GameScreen.gravity * 3) / 60;
                    railSpeed = (int) (railSpeed + (0 * dir[0] + delta * dir[1] >> 10));
                } else if (ax == x2 << 16 && ay == y2 << 16) {
                    railSpeed -= script[targetOffset + 9] * (GameScreen.gravity * 3) / 60;
                    if (railSpeed <= 0) {
                        railSpeed = 0;
                    }
                } else {
                    railSpeed += script[targetOffset + 9] * (GameScreen.gravity * 3) / 60;
                }
                // The step starts from the previous position, not the current one, so any physics
                // move since the last call is replaced by the rail step.
                dir[0] = (int) ((long) dir[0] * railSpeed >> 10);
                dir[1] = (int) ((long) dir[1] * railSpeed >> 10);
                Ball.posX = result[0] = Ball.prevX + dir[0];
                Ball.posY = result[1] = Ball.prevY + dir[1];
                Ball.velX = result[2] = dir[0];
                Ball.velY = result[3] = dir[1];
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Draws every record in script order except the one at offset 859, which is drawn last so it
     * lies above the rest. It then draws fixed groups of records with drawingActive set, the only
     * time type 6 records draw. A group appears when any member's byte at +25 is non-zero or
     * Ball.bonusCount is positive, and each member still applies its own checks. Finally it draws
     * the launcher and clears the change flags, so later paused frames skip the flippers until
     * they move again.
     */
    public static void drawAll(Graphics g) {
        int pos = 0;
        while (pos < scriptSize) {
            if (pos != 859) {
                drawObject(g, pos);
            }
            pos += readShort(script, pos) + 2;
        }
        drawObject(g, 859);
        drawingActive = true;
        // Each tested byte is the +25 byte of a record in the group that follows: 2408 + 25 =
        // 2433, 2446 + 25 = 2471, and so on.
        if (script[2433] != 0 || script[2471] != 0 || script[2509] != 0
                || script[2547] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 2408);
            drawObject(g, 2446);
            drawObject(g, 2484);
            drawObject(g, 2522);
        }
        if (script[2939] != 0 || script[2977] != 0 || script[3015] != 0
                || script[3053] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 2914);
            drawObject(g, 2952);
            drawObject(g, 2990);
            drawObject(g, 3028);
        }
        if (script[3185] != 0 || script[3213] != 0 || script[3241] != 0
                || script[3269] != 0 || script[3297] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3160);
            drawObject(g, 3188);
            drawObject(g, 3216);
            drawObject(g, 3244);
            drawObject(g, 3272);
        }
        if (script[3420] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3395);
        }
        if (script[3448] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3423);
        }
        if (script[3486] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3461);
        }
        if (script[3524] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3499);
        }
        if (script[3562] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3537);
        }
        if (script[3600] != 0 || Ball.bonusCount > 0) {
            drawObject(g, 3575);
        }
        drawingActive = false;
        drawLauncher(g);
        // Cleared after drawing, so the next call sees only the changes made in between.
        redrawPending = false;
        rightFlipperMoved = false;
        leftFlipperMoved = false;
    }

    /**
     * Draws sprite 0 at the fixed world point (1168, 1296) with animation 6, or animation 0 for an
     * unknown launchState. The time is 0 in state 0, the wall clock in state 2, and the charge
     * timer in state 1. In state 1 the ball's y position also follows the current animation frame.
     */
    private static void drawLauncher(Graphics g) {
        int animFrame;
        long time;
        Sprite launcherSprite = null;
        switch (Ball.launchState) {
            case 0:
                animFrame = 6;
                time = 0L;
                break;
            case 1:
                animFrame = 6;
                launcherSprite = (Sprite) GameScreen.sprites.elementAt(0);
                // The division comes after the multiply, so small timers still give a non-zero
                // time: stateTimer 500 with frameTimes 40 gives 500*40/1000 = 20.
                time = Ball.stateTimer * launcherSprite.frameTimes[6] / 1000;
                break;
            case 2:
                animFrame = 6;
                time = System.currentTimeMillis();
                break;
            default:
                animFrame = 0;
                time = 0L;
        }
        launcherSprite = (Sprite) GameScreen.sprites.elementAt(0);
        if (Ball.launchState == 1) {
            int frameIdx = launcherSprite.sequenceIndex(animFrame, time, true);
            int frame = launcherSprite.frameValue(launcherSprite.frameMap[frameIdx] & 0xFF);
            // The frame value divided by 4 is scaled by stateTimer/1000 into a whole-unit shift.
            // It is then added in 16.16 on top of the sprite offset.
            int yShift = (frame >> 2) * Ball.stateTimer / 1000;
            Ball.prevY = Ball.computeSpriteOffset(animFrame, time * 10L) + (yShift << 16);
            Ball.posY = Ball.prevY;
        }
        launcherSprite.draw(g, animFrame, time * 10L, GameScreen.toScreenX(1168 << 16), GameScreen.toScreenY(1296 << 16), (byte) 0, true);
    }

    /**
     * Hands the ball to a type 8 or 9 record. It loads that record's countdown from +8, pins the
     * ball at +3/+5 with zero velocity, and sets ballCaptured so moveCapturedBall takes over. Type
     * 8 keeps its countdown at +15 and every other type at +22; the stage byte of a type 9 record
     * is not touched here. Always returns true.
     */
    public static boolean captureBall(int pos) {
        int delay = readShort(script, pos + 8);
        currentOffset = pos;
        ballCaptured = true;
        if (script[pos + 2] == 8) {
            writeShort(script, pos + 15, delay);
        } else {
            writeShort(script, pos + 22, delay);
        }
        Ball.prevX = Ball.posX = readShort(script, currentOffset + 3) << 16;
        Ball.prevY = Ball.posY = readShort(script, currentOffset + 5) << 16;
        Ball.velY = 0;
        Ball.velX = 0;
        return true;
    }

    /**
     * Attaches the ball to the rail segment nearest the point at +3/+5, but only while it is still
     * short of the chosen end. The starting speed comes from the current velocity, shifted down by
     * 5 and back up so the magnitude calculation does not overflow.
     */
    public static boolean enterRail(int pos) {
        // Find the rail whose nearer end is closest to the entry point at +3/+5, with no distance
        // limit.
        int x = readShort(script, pos + 3) << 16;
        int y = readShort(script, pos + 5) << 16;
        currentOffset = findNearestRail(x, y, -1, -1);
        if (currentOffset < 0) {
            return false;
        }
        int x1 = readShort(script, currentOffset + 3);
        int y1 = readShort(script, currentOffset + 5);
        int x2 = readShort(script, currentOffset + 7);
        int y2 = readShort(script, currentOffset + 9);
        long dot1 = (long) Ball.velX * (x2 - x1) + (long) Ball.velY * (y2 - y1);
        long dot2 = (long) Ball.velX * (x1 - x2) + (long) Ball.velY * (y1 - y2);
        int ax;
        int ay;
        int bx;
        int by;
        // Same end choice as in moveCapturedBall: a is the end the velocity points toward along
        // the segment, otherwise end 1.
        if (dot1 > 0L && dot2 < 0L) {
            ax = x2 << 16;
            ay = y2 << 16;
            bx = x1 << 16;
            by = y1 << 16;
        } else {
            ax = x1 << 16;
            ay = y1 << 16;
            bx = x2 << 16;
            by = y2 << 16;
        }
        long approach = (long) (ax - Ball.posX) * (ax - bx) + (long) (ay - Ball.posY) * (ay - by);
        // Capture only while the ball is still short of a; a zero or negative product means it is
        // at or past that end.
        if (approach > 0L) {
            ballCaptured = true;
            // Keep the entry record, so moveCapturedBall can read its slope bytes +8 and +9.
            targetOffset = pos;
            int[] vel = new int[2];
            vel[0] = Ball.velX >> 5;
            vel[1] = Ball.velY >> 5;
            railSpeed = Ball.vectorLength(vel) << 5;
            return true;
        }
        return false;
    }

    /**
     * Returns the offset of the type 10 record whose end is closest to (x, y) by Manhattan
     * distance in 16.16, skipping exclude. The result counts only when that distance, cut to whole
     * units, is below maxDist; a negative maxDist means no limit. Example: ends 3.5 and 12 units
     * away give 229376 >> 16 = 3, which is below 10, so maxDist 10 returns the record. Ties keep
     * the earlier record, and with no type 10 record the result is -1.
     */
    private static int findNearestPath(int x, int y, int exclude, int maxDist) {
        int nearest = Integer.MAX_VALUE;
        int nearestOffset = -1;
        if (maxDist < 0) {
            maxDist = nearest - 1;
        }
        for (int pos = 0; pos < scriptSize; pos += 2 + readShort(script, pos)) {
            if (script[pos + 2] == 10 && pos != exclude) {
                int x1 = readShort(script, pos + 3) << 16;
                int y1 = readShort(script, pos + 5) << 16;
                int x2 = readShort(script, pos + 7) << 16;
                int y2 = readShort(script, pos + 9) << 16;
                int dist1;
                if ((dist1 = Math.abs(x - x1) + Math.abs(y - y1)) < nearest) {
                    nearest = dist1;
                    nearestOffset = pos;
                }
                int dist2;
                if ((dist2 = Math.abs(x - x2) + Math.abs(y - y2)) < nearest) {
                    nearest = dist2;
                    nearestOffset = pos;
                }
            }
        }
        if ((nearest >> 16) < maxDist) {
            return nearestOffset;
        }
        return -1;
    }

    /**
     * Same search as findNearestPath, but over type 32 rail records.
     */
    private static int findNearestRail(int x, int y, int exclude, int maxDist) {
        int nearest = Integer.MAX_VALUE;
        int nearestOffset = -1;
        if (maxDist < 0) {
            maxDist = nearest - 1;
        }
        for (int pos = 0; pos < scriptSize; pos += 2 + readShort(script, pos)) {
            if (script[pos + 2] == 32 && pos != exclude) {
                int bx = readShort(script, pos + 3) << 16;
                int by = readShort(script, pos + 5) << 16;
                int cx = readShort(script, pos + 7) << 16;
                int cy = readShort(script, pos + 9) << 16;
                int dist1;
                if ((dist1 = Math.abs(x - bx) + Math.abs(y - by)) < nearest) {
                    nearest = dist1;
                    nearestOffset = pos;
                }
                int dist2;
                if ((dist2 = Math.abs(x - cx) + Math.abs(y - cy)) < nearest) {
                    nearest = dist2;
                    nearestOffset = pos;
                }
            }
        }
        if ((nearest >> 16) < maxDist) {
            return nearestOffset;
        }
        return -1;
    }

    /**
     * Moves particular records by one whole unit (65536 in 16.16) before drawing. The blink-timer
     * check hides sprites in phase 0 unless forceDraw is set.
     */
    private static void drawSprite(Graphics g, int objectId, int animId, int x, int y, long time, boolean flipX, int pos) {
        switch (pos) {
            case 2087:
                y += 65536;
                break;
            case 2051:
                y -= 65536;
                break;
            case 2237:
                y += 65536;
                break;
            case 1979:
                y -= 65536;
                break;
            case 2105:
                y += 65536;
                break;
            case 3408:
                y += 65536;
                break;
            case 3398:
                y -= 65536;
                break;
            case 3418:
                x -= 65536;
                y -= 65536;
                break;
            case 3663:
                x -= 65536;
                y -= 65536;
                break;
            case 3599:
                y += 65536;
                break;
            case 3589:
                y -= 65536;
                break;
            case 3549:
                x += 65536;
                break;
            case 3569:
                x += 65536;
                break;
            case 3833:
                y -= 65536;
                break;
            case 4096:
                x += 65536;
                break;
            case 4116:
                y -= 65536;
                break;
            case 4126:
                y += 65536;
                break;
            case 4076:
                x += 65536;
                break;
        }
        // Blink slots repeat every 10 animation ids, so ids 3 and 13 share one timer.
        if (GameScreen.phase == 0 && blinkTimers[animId % 10] > 200 && !forceDraw) {
            return;
        }
        if (flipX) {
            ((Sprite) GameScreen.sprites.elementAt(objectId)).draw(g, animId, time, GameScreen.toScreenX(x), GameScreen.toScreenY(y), (byte) 1, true);
        } else {
            ((Sprite) GameScreen.sprites.elementAt(objectId)).draw(g, animId, time, GameScreen.toScreenX(x), GameScreen.toScreenY(y), (byte) 0, true);
        }
    }

    /**
     * Draws one record according to its type byte at +2. Coordinates are stored in whole units and
     * shifted into 16.16 for drawSprite. Types 2 and 8 to 11 draw nothing, and unlisted types fall
     * through. Most types read their sprite and animation ids from fixed bytes and hide themselves
     * through a flag byte that triggerEvent or resetScripts sets.
     */
    private static void drawObject(Graphics g, int pos) {
        // -1 sets all colour bits; Graphics uses the low 24, which gives white.
        g.setColor(-1);
        switch (script[pos + 2]) {
            case 0: {
                boolean flipX = false;
                int x = readShort(script, pos + 3);
                int y = readShort(script, pos + 5);
                int angle = 0;
                // A short of 1 at +7 marks the right flipper; any other value draws the left one,
                // mirrored, with the left angle.
                if (readShort(script, pos + 7) == 1) {
                    angle = (int) rightFlipperAngle;
                } else {
                    angle = (int) leftFlipperAngle;
                    flipX = true;
                }
                // While paused, a flipper is skipped unless an angle crossed the threshold or a
                // redraw was requested.
                if (GameScreen.paused && !leftFlipperMoved && !rightFlipperMoved && !redrawPending) {
                    return;
                }
                byte objectId = script[pos + 14];
                byte animId = script[pos + 15];
                Sprite sprite = (Sprite) GameScreen.sprites.elementAt(objectId);
                // The frame time is derived from the flipper angle: with angle 12800 (angle>>8 =
                // 50) and frameTimes 20, adjustedTime = 195*50/50*12800/50.
                int frameDur = sprite.frameTimes[animId] * 10;
                frameDur -= 5;
                int adjustedTime = frameDur * (angle >> 8) / 50;
                if (angle > 0) {
                    adjustedTime = adjustedTime * angle / 50;
                }
                // forceDraw keeps the blink check in drawSprite from hiding a flipper.
                forceDraw = true;
                drawSprite(g, objectId, animId, x << 16, y << 16, adjustedTime, flipX, pos);
                forceDraw = false;
                return;
            }
            case 2:
                return;
            case 3: {
                int x = readShort(script, pos + 14);
                int y = readShort(script, pos + 16);
                // Always shown in phase 0, otherwise only while the flag at +20 is set. Type 4
                // works the same way with each field three bytes lower.
                if (GameScreen.phase == 0 || script[pos + 20] != 0) {
                    long timeNow = System.currentTimeMillis();
                    drawSprite(g, script[pos + 18], (int) script[pos + 19], x << 16, y << 16, timeNow, false, pos);
                }
                return;
            }
            case 4: {
                int x = readShort(script, pos + 11);
                int y = readShort(script, pos + 13);
                if (GameScreen.phase == 0 || script[pos + 17] != 0) {
                    long timeNow = System.currentTimeMillis();
                    drawSprite(g, script[pos + 15], (int) script[pos + 16], x << 16, y << 16, timeNow, false, pos);
                }
                return;
            }
            case 5: {
                // The byte at +10 hides the record in every phase. The countdown at +11, lowered
                // by updateObject, also serves as the animation time, and keeps the sprite visible
                // after phase 0 while it runs.
                if (script[pos + 10] == 0) {
                    return;
                }
                int x = readShort(script, pos + 3);
                int y = readShort(script, pos + 5);
                if (GameScreen.phase == 0 || script[pos + 11] != 0 || script[pos + 12] != 0) {
                    drawSprite(g, script[pos + 8], (int) script[pos + 9], x << 16, y << 16, (long) readShort(script, pos + 11), false, pos);
                }
                return;
            }
            case 6: {
                if (!drawingActive) {
                    return;
                }
                // A walker draws while active (+25), or while its countdown at +28 is still
                // running after it stops.
                if (script[pos + 25] != 0 || readShort(script, pos + 28) != 0) {
                    // The 32-bit 16.16 position is cut to whole units here and shifted back later,
                    // which drops the fraction before drawing.
                    int x = readInt32(script, pos + 30) >> 16;
                    int y = readInt32(script, pos + 34) >> 16;
                    // This local targetOffset is the path segment the walker follows, read from
                    // +26. It shadows the static field, which stays untouched.
                    int targetOffset = readShort(script, pos + 26);
                    int tx1 = readShort(script, targetOffset + 3);
                    int ty1 = readShort(script, targetOffset + 5);
                    int tx2 = readShort(script, targetOffset + 7);
                    int ty2 = readShort(script, targetOffset + 9);
                    int dx = tx2 - tx1;
                    int dy = ty2 - ty1;
                    if (script[pos + 25] == 0) {
                        byte objectId = script[pos + 22];
                        byte animId = script[pos + 23];
                        long timeNow = readShort(script, pos + 28);
                        drawSprite(g, objectId, animId, x << 16, y << 16, timeNow, false, pos);
                    } else {
                        // pick the sprite facing the segment's main direction
                        byte objectId = 0;
                        byte animId = 0;
                        // The dominant axis picks the pair: left at +12, right at +14, up at +16,
                        // and down or a tie at +18. Example: dx = -5, dy = 3 picks +12.
                        if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
                            objectId = script[pos + 12];
                            animId = script[pos + 13];
                        } else if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
                            objectId = script[pos + 14];
                            animId = script[pos + 15];
                        } else if (dy < 0 && Math.abs(dy) > Math.abs(dx)) {
                            objectId = script[pos + 16];
                            animId = script[pos + 17];
                        } else {
                            objectId = script[pos + 18];
                            animId = script[pos + 19];
                        }
                        long timeNow = System.currentTimeMillis();
                        drawSprite(g, objectId, animId, x << 16, y << 16, timeNow, false, pos);
                    }
                    return;
                }
                return;
            }
            case 7: {
                // A zero flag at +14 hides the record; triggerEvent type 19 writes the +14 byte of
                // its target.
                if (script[pos + 14] == 0) {
                    break;
                }
                int x = readShort(script, pos + 3);
                int y = readShort(script, pos + 5);
                long timeNow = System.currentTimeMillis();
                drawSprite(g, script[pos + 11], (int) script[pos + 12], x << 16, y << 16, timeNow, false, pos);
                return;
            }
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 15: {
                int x = readShort(script, pos + 3);
                int y = readShort(script, pos + 3 + 2);
                // Type 15 records never draw in phase 0; in other phases the flag at +9 must be
                // exactly 1.
                if (GameScreen.phase == 0) {
                    return;
                } else {
                    if (GameScreen.phase != 0 && script[pos + 9] == 1) {
                        long timeNow = System.currentTimeMillis();
                        drawSprite(g, script[pos + 7], (int) script[pos + 8], x << 16, y << 16, timeNow, false, pos);
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves each flipper angle by 7000 per call: up to 12800 while held, down to 0 when released.
     * Release example: 12800, then 5800, then 0. The crossing test must come first, because it
     * reads the prev values before they are overwritten.
     */
    public static void updateFlippers() {
        // The change flags are raised only when an angle crosses 25, so a redraw is forced while
        // paused.
        if (prevLeftFlipperAngle > 25L && leftFlipperAngle < 25L || prevLeftFlipperAngle < 25L && leftFlipperAngle > 25L) {
            leftFlipperMoved = true;
        }
        if (prevRightFlipperAngle > 25L && rightFlipperAngle < 25L || prevRightFlipperAngle < 25L && rightFlipperAngle > 25L) {
            rightFlipperMoved = true;
        }
        prevLeftFlipperAngle = leftFlipperAngle;
        if (leftFlipperHeld) {
            // The angle rises 7000 per tick and caps at 12800 once angle>>8 would reach 50; 7000
            // becomes 14000, which is then capped to 12800.
            leftFlipperAngle = leftFlipperAngle + 7000L >> 8 >= 50L ? 12800L : leftFlipperAngle + 7000L;
        }
        if (!leftFlipperHeld) {
            if (leftFlipperAngle > 0L) {
                leftFlipperAngle -= 7000L;
                if (leftFlipperAngle <= 0L) {
                    leftFlipperAngle = 0L;
                }
            } else {
                leftFlipperAngle = 0L;
            }
        }
        prevRightFlipperAngle = rightFlipperAngle;
        if (rightFlipperHeld) {
            rightFlipperAngle = rightFlipperAngle + 7000L >> 8 >= 50L ? 12800L : rightFlipperAngle + 7000L;
        }
        if (!rightFlipperHeld) {
            if (rightFlipperAngle > 0L) {
                rightFlipperAngle -= 7000L;
                if (rightFlipperAngle > 0L) {
                    return;
                }
            }
            rightFlipperAngle = 0L;
        }
    }

    /**
     * Advances one record's timers by one call. Most countdowns drop by 40 and stop at 0, while
     * type 34 counts single calls. Types other than 5, 6, 12, 26, 28 and 34 are left alone.
     */
    private static void updateObject(int pos) {
        switch (script[pos + 2]) {
            case 5: {
                int timer = readShort(script, pos + 11);
                timer -= 40;
                if (timer < 0) {
                    timer = 0;
                }
                writeShort(script, pos + 11, timer);
                return;
            }
            case 12: {
                int timer = readShort(script, pos + 15);
                // Zero means idle. When the countdown runs out, the HUD choice falls back to
                // lastHudRecord.
                if (timer > 0) {
                    timer -= 40;
                    if (timer <= 0) {
                        writeShort(script, pos + 15, 0);
                        GameScreen.hudRecord = GameScreen.lastHudRecord;
                        return;
                    } else {
                        writeShort(script, pos + 15, timer);
                        return;
                    }
                }
                return;
            }
            case 28: {
                int timer = readShort(script, pos + 10);
                if (timer == 0) {
                    return;
                }
                timer -= 40;
                if (timer <= 0) {
                    timer = 0;
                    // Give up the HUD slot only if this record still holds it, since another
                    // record may have taken over.
                    if (GameScreen.hudRecord == pos) {
                        GameScreen.hudRecord = GameScreen.lastHudRecord;
                    }
                }
                writeShort(script, pos + 10, timer);
                return;
            }
            case 26: {
                int timer = readShort(script, pos + 12);
                if (timer == 0) {
                    return;
                }
                // Countdown in two stages: while above the threshold at +10 it cycles a frame
                // index every interval; crossing the threshold pushes event 30020 plus that index;
                // at zero the selection goes back to lastHudRecord.
                if (timer - 40 <= 0) {
                    timer = 0;
                    GameScreen.hudRecord = GameScreen.lastHudRecord;
                } else if (timer > readShort(script, pos + 10)) {
                    timer -= 40;
                    int interval = readShort(script, pos + 14);
                    // The index steps once per interval at +14: the timer falls by 40 each call,
                    // so the remainder drops below 40 once per cycle. The interval must be
                    // non-zero.
                    if (timer % interval < 40) {
                        // Cycles the index at +16 through (+7 − +6) values. Example: +6 = 2 and +7
                        // = 5 give 0, 1, 2, 0.
                        script[pos + 16] = (byte) ((script[pos + 16] + 1) % (script[pos + 7] - script[pos + 6]));
                    }
                    GameScreen.hudRecord = pos;
                    if (timer <= readShort(script, pos + 10)) {
                        pushEvent(30020 + script[pos + 16]);
                    }
                } else {
                    // At or below the threshold, the timer just runs down while this record stays
                    // selected.
                    GameScreen.hudRecord = pos;
                    timer -= 40;
                }
                writeShort(script, pos + 12, timer);
                return;
            }
            case 34: {
                // The counter at +8 counts calls. triggerEvent loads it, each call subtracts one,
                // and the record pushes its own offset as an event on the call that finds 1.
                // Example: 100 fires on the 100th call and leaves 0.
                switch (readShort(script, pos + 8)) {
                    case 0:
                        return;
                    case 1:
                        pushEvent(pos);
                        break;
                }
                int timer = readShort(script, pos + 8);
                writeShort(script, pos + 8, timer - 1);
                return;
            }
            case 6: {
                int x = readInt32(script, pos + 30);
                int y = readInt32(script, pos + 34);
                int targetOffset = readShort(script, pos + 26);
                int speedLevel = (int) script[pos + 24];
                // For an inactive walker, the countdown at +28 keeps running for drawObject, and
                // the whole-unit position and segment are cleared.
                if (script[pos + 25] == 0) {
                    int timer = readShort(script, pos + 28);
                    if (timer != 0) {
                        timer -= 40;
                        if (timer < 0) {
                            timer = 0;
                        }
                        writeShort(script, pos + 28, timer);
                    }
                    writeShort(script, pos + 3, 0);
                    writeShort(script, pos + 5, 0);
                    writeShort(script, pos + 26, 0);
                    return;
                }
                // A position of 0,0 means the walker has not started: it is placed on the nearest
                // path within 100 units, or waits.
                if (x == 0 && y == 0) {
                    x = readShort(script, pos + 8) << 16;
                    y = readShort(script, pos + 10) << 16;
                    if ((targetOffset = findNearestPath(x, y, -1, 100)) == -1) {
                        return;
                    }
                    writeShort(script, pos + 26, targetOffset);
                }
                int tx1 = readShort(script, targetOffset + 3);
                int ty1 = readShort(script, targetOffset + 5);
                int tx2 = readShort(script, targetOffset + 7);
                int ty2 = readShort(script, targetOffset + 9);
                int toX = tx2 << 16;
                int toY = ty2 << 16;
                int fromX = tx1 << 16;
                int fromY = ty1 << 16;
                // A negative projection means the step has passed the end of the segment.
                if ((long) (toX - x) * (toX - fromX) + (long) (toY - y) * (toY - fromY) < 0L) {
                    // passed the segment's end: snap to it and follow the next nearby segment
                    int[] dir = new int[2];
                    dir[0] = toX - fromX;
                    dir[1] = toY - fromY;
                    Ball.normalizeVector(dir);
                    int nextOffset;
                    // If no segment starts within 10 units, nothing is written, and the walker
                    // tries again from the same place on the next call.
                    if ((nextOffset = findNearestPath(toX, toY, targetOffset, 10)) == -1) {
                        return;
                    }
                    writeShort(script, pos + 3, toX >> 16);
                    writeShort(script, pos + 5, toY >> 16);
                    writeInt32(script, pos + 30, toX);
                    writeInt32(script, pos + 34, toY);
                    writeShort(script, pos + 26, nextOffset);
                    return;
                }
                int[] dir = new int[2];
                dir[0] = toX - x;
                dir[1] = toY - y;
                Ball.normalizeVector(dir);
                // Shifting the speed byte left by 13 and the product right by 10 makes the step
                // dir × level × 8; level 2 gives dir × 16.
                speedLevel <<= 13;
                dir[0] = (int) ((long) dir[0] * speedLevel >> 10);
                dir[1] = (int) ((long) dir[1] * speedLevel >> 10);
                x += dir[0];
                y += dir[1];
                // Both the exact 32-bit position and the whole-unit copy at +3/+5 are stored;
                // drawObject reads the 32-bit one.
                writeInt32(script, pos + 30, x);
                writeInt32(script, pos + 34, y);
                writeShort(script, pos + 3, x >> 16);
                writeShort(script, pos + 5, y >> 16);
                return;
            }
        }
    }

    /**
     * Calls updateObject once for every record in script order, including records on the wait
     * list.
     */
    public static void updateAll() {
        int pos = 0;
        while (pos < scriptSize) {
            updateObject(pos);
            pos += readShort(script, pos) + 2;
        }
    }

    /**
     * An event id is either a value matched against a record's +3 field or a record offset pushed
     * by that record, so one record can trigger another.
     */
    public static void pushEvent(int eventId) {
        eventStack[eventStackTop] = eventId;
        eventStackTop++;
    }

    /**
     * Returns -1 when the stack is empty and keeps the top at 0, so repeated pops on an empty
     * stack keep returning -1.
     */
    private static int popEvent() {
        eventStackTop--;
        if (eventStackTop < 0) {
            eventStackTop = 0;
            return -1;
        }
        return eventStack[eventStackTop];
    }

    /**
     * Drains the stack newest first. Events pushed while handling are processed in the same call,
     * so chains of records fire together.
     */
    public static void processEvents() {
        int eventId;
        while ((eventId = popEvent()) != -1) {
            triggerEvent(eventId);
        }
    }

    /**
     * Offers one event to every record in readyList; records on the wait list ignore it. Type 31
     * group switches are collected and applied only after the scan, so readyList is not reordered
     * while it is walked; at most 10 such switches fit per event. Other types act at once on
     * score, counters, the HUD choice, flags on other records and timers.
     */
    private static void triggerEvent(int eventId) {
        int[] activateIds = new int[10];
        boolean[] readyFlags = new boolean[10];
        int activateCount = 0;
        for (int i = 0; i < readyCount; i++) {
            int pos = readyList[i];
            switch (script[pos + 2]) {
                case 16: {
                    if (readShort(script, pos + 3) != eventId) {
                        continue;
                    }
                    GameScreen.score += readShort(script, pos + 6);
                    break;
                }
                case 17: {
                    if (readShort(script, pos + 3) != eventId) {
                        continue;
                    }
                    script[pos + 6]++;
                    // Example with limit 3 at +8: the counter goes 1, 2, then on reaching 3 wraps
                    // to 0 if +7 is zero, or else stays at 3. The score comes from the short table
                    // at +9, indexed by the new counter, so the table needs up to limit + 1
                    // entries.
                    if (script[pos + 6] >= script[pos + 8]) {
                        if (script[pos + 7] == 0) {
                            script[pos + 6] = 0;
                        } else {
                            script[pos + 6] = script[pos + 8];
                        }
                    }
                    GameScreen.score += readShort(script, pos + 9 + script[pos + 6] * 2);
                    break;
                }
                case 12: {
                    if (readShort(script, pos + 3) == eventId) {
                        int sel = GameScreen.hudRecord;
                        // Rank of the current HUD record: 100 when nothing is selected or this
                        // record's byte at +8 is 3; otherwise the current type 12 record's +12
                        // byte, or -1 for another type. This record takes over when that rank is
                        // at least its own +12. Example: with a current rank of 5, an own rank of
                        // 3 takes over and an own rank of 7 does not.
                        int selPriority = sel != -1 && script[pos + 8] != 3
                                ? sel >= 0 && script[sel + 2] == 12 ? script[sel + 12] : -1 : 100;
                        int actionTimer = readShort(script, pos + 13);
                        // A record with no display time becomes the fallback that expiring timers
                        // restore.
                        if (actionTimer == 0) {
                            GameScreen.lastHudRecord = pos;
                        }
                        if (selPriority >= script[pos + 12] || pos == 3943 || pos == 4044) {
                            // The two fixed records can be replaced only by the one at 4044.
                            if (sel == 3943 || sel == 4044) {
                                if (pos == 4044) {
                                    GameScreen.hudRecord = pos;
                                }
                            } else {
                                GameScreen.hudRecord = pos;
                            }
                            writeShort(script, pos + 15, readShort(script, pos + 13));
                            // When +8 is 3, the record clears the fallback and the selection,
                            // leaving only the two fixed records selectable.
                            if (script[pos + 8] != 3) {
                                break;
                            }
                            GameScreen.lastHudRecord = -1;
                            if (GameScreen.hudRecord != 3943 && GameScreen.hudRecord != 4044) {
                                GameScreen.hudRecord = -1;
                            }
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 19: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    int objOffset = readShort(script, pos + 6);
                    script[objOffset + 14] = script[pos + 8];
                    break;
                }
                case 23: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    int objOffset = readShort(script, pos + 6);
                    switch (script[objOffset + 2]) {
                        case 3: {
                            script[objOffset + 20] = script[pos + 8];
                            break;
                        }
                        case 4: {
                            script[objOffset + 17] = script[pos + 8];
                            break;
                        }
                        case 15: {
                            script[objOffset + 9] = script[pos + 8];
                            break;
                        }
                    }
                    break;
                }
                case 21: {
                    boolean matched = false;
                    // Matches the event against the +6 event ids stored as shorts from +7; the
                    // threshold at +3 is a single byte here. Example: with threshold 3, the third
                    // match resets the count and pushes this record's offset.
                    for (int j = 0; j < script[pos + 6]; j++) {
                        if (readShort(script, pos + 7 + 2 * j) == eventId) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        break;
                    }
                    script[pos + 4]++;
                    if (script[pos + 4] >= script[pos + 3]) {
                        script[pos + 4] = 0;
                        pushEvent(pos);
                    }
                    break;
                }
                case 18: {
                    // only a newly set flag counts towards completing the set
                    boolean matched = false;
                    for (int j = 0; j < script[pos + 6]; j++) {
                        if (readShort(script, pos + 7 + 3 * j) == eventId) {
                            if (script[pos + 7 + 3 * j + 2] == 0) {
                                matched = true;
                                script[pos + 7 + 3 * j + 2]++;
                                script[pos + 4]++;
                            }
                            break;
                        }
                    }
                    // Fires only when this event set the last flag; then every flag clears and the
                    // record pushes its own offset.
                    if (!matched || script[pos + 4] < script[pos + 6]) {
                        break;
                    }
                    script[pos + 4] = 0;
                    for (int j = 0; j < script[pos + 6]; j++) {
                        script[pos + 7 + 3 * j + 2] = 0;
                    }
                    pushEvent(pos);
                    break;
                }
                case 26: {
                    if (readShort(script, pos + 3) == eventId) {
                        if (GameScreen.hudRecord == 3943 || GameScreen.hudRecord == 4044) {
                            break;
                        } else {
                            GameScreen.hudRecord = pos;
                            // The countdown is the +8 short, plus the threshold at +10, plus the
                            // absolute value of Ball.randomOffset(250). So the cycling stage in
                            // updateObject lasts the +8 part plus the random part before the
                            // threshold stage begins.
                            writeShort(script, pos + 12, 40 * (readShort(script, pos + 8) + readShort(script, pos + 10) + Math.abs(Ball.randomOffset(250))) / 40);
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 28: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    if (GameScreen.hudRecord == 3943 || GameScreen.hudRecord == 4044) {
                        break;
                    } else if (GameScreen.hudRecord == -1 || script[GameScreen.hudRecord + 2] != 26) {
                        GameScreen.hudRecord = pos;
                        int objOffset = script[pos + 6];
                        int animId = script[pos + 7];
                        Sprite sprite = (Sprite) GameScreen.sprites.elementAt(objOffset);
                        int frameDur = sprite.frameTimes[animId] * 10;
                        writeShort(script, pos + 10, frameDur);
                        break;
                    } else {
                        break;
                    }
                }
                case 27: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    GameScreen.ballCount++;
                    break;
                }
                case 30: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    int count = script[pos + 6];
                    for (int j = 0; j < count; j++) {
                        int objOffset = readShort(script, pos + 7 + j * 2);
                        // The +25 byte is the active flag that type 6 records check in
                        // updateObject and drawObject.
                        script[objOffset + 25] = 11;
                    }
                    break;
                }
                case 31: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    int groupId = readShort(script, pos + 5);
                    // A zero byte at +7 moves the group from the wait list to the ready list; any
                    // other value moves it back.
                    boolean makeReady = script[pos + 7] == 0;
                    activateIds[activateCount] = groupId;
                    readyFlags[activateCount] = makeReady;
                    activateCount++;
                    break;
                }
                case 34: {
                    if (readShort(script, pos + 3) != eventId) {
                        break;
                    }
                    int delay = readShort(script, pos + 6);
                    // The delay is scaled by 40/100 into a count of calls: 250 becomes 100.
                    writeShort(script, pos + 8, 40 * delay / 100);
                    break;
                }
            }
        }
        for (int i = 0; i < activateCount; i++) {
            setGroupActive(activateIds[i], readyFlags[i]);
        }
    }

    /**
     * Moves each occurrence of the record offset id between the lists by copying the last entry
     * into its slot, so order in neither list is kept. fromWait true moves from wait to ready, and
     * false moves from ready to wait.
     */
    private static void setGroupActive(int id, boolean fromWait) {
        int i;
        if (fromWait) {
            for (i = 0; i < waitCount; i++) {
                if (waitList[i] == id) {
                    waitList[i] = waitList[waitCount - 1];
                    waitCount--;
                    readyList[readyCount] = id;
                    readyCount++;
                }
            }
        } else {
            for (i = 0; i < readyCount; i++) {
                if (readyList[i] == id) {
                    readyList[i] = readyList[readyCount - 1];
                    readyCount--;
                    waitList[waitCount] = id;
                    waitCount++;
                }
            }
        }
    }

    /**
     * Stores val big-endian, most significant byte first; readInt32 rebuilds it exactly, sign
     * included.
     */
    private static void writeInt32(byte[] arr, int offset, int val) {
        arr[offset] = (byte) ((val & 0xFF000000) >> 24);
        arr[offset + 1] = (byte) ((val & 0xFF0000) >> 16);
        arr[offset + 2] = (byte) ((val & 0xFF00) >> 8);
        arr[offset + 3] = (byte) (val & 0xFF);
    }

    /**
     * Keeps only the low 16 bits, so values outside 0..65535 wrap: -20 reads back as 65516.
     */
    public static void writeShort(byte[] arr, int offset, int val) {
        arr[offset] = (byte) ((val & 0xFF00) >>> 8);
        arr[offset + 1] = (byte) (val & 0xFF);
    }

    /**
     * Unsigned big-endian read in the range 0..65535. A coordinate shifted left by 16 stays
     * positive only below 32768.
     */
    public static int readShort(byte[] arr, int offset) {
        return (arr[offset] & 0xFF) << 8 | arr[offset + 1] & 0xFF;
    }

    /**
     * Rebuilds the signed 32-bit value; used for walker positions at +30/+34.
     */
    private static int readInt32(byte[] arr, int offset) {
        return (arr[offset] & 0xFF) << 24 | (arr[offset + 1] & 0xFF) << 16 | (arr[offset + 2] & 0xFF) << 8 | arr[offset + 3] & 0xFF;
    }
}
