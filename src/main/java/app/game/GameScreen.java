/*
 * Holds the pinball game's shared static state and drives each frame's update and drawing.
 * update() runs initGame() once while loading is set, then dispatches on phase: the intro scroll,
 * live play, or a wait that holds the ball still. render() draws the background, script objects
 * and ball, clipped below the header, and then the HUD. World positions are 16.16 fixed-point and
 * become pixels through toScreenX/toScreenY, which depend on the camera that updateCamera()
 * jitters after checkTilt() registers a shake. The HUD content comes from hudRecord, an offset
 * into ScriptEngine.script.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class GameScreen {

    /**
     * initGame() resets this to 0 and updateIntro() moves it to 1. toScreenY() uses a different
     * formula for phase 0 than for phases 1 and 2.
     */
    public static int phase     = 0;   // 0=intro, 1=playing, 2=waiting
    public static int scrollStage = 0; // 0=scrolling, 1=done

    public static Ball ball = new Ball();

    public static Vector sprites = new Vector();

    public static int ballRadius = 4;

    public static int gravity = 9000;

    public static long drag = 60L;

    public static int score    = 0;
    public static int maxScore = 99999;
    public static int ballCount = 4;

    public static Image background;

    /**
     * 16.16 fixed-point intro scroll. updateIntro() adds half a pixel per frame, and toScreenY()
     * subtracts it only in phase 0.
     */
    public static int scrollOffset = 0;

    /**
     * While true, the next update() calls initGame() before anything else. initGame() clears it,
     * so the load runs once per game.
     */
    public static boolean loading = true;

    /**
     * -1 selects the default score HUD. Any other value is a record offset whose byte at +2 picks
     * the layout, and a 0x1C there also postpones the game-over check and keeps phase 2 waiting.
     */
    public static int hudRecord     = -1;
    public static int lastHudRecord = -1;

    /**
     * 16.16 marquee offsets that drawHud() lowers by one pixel per call while a line is too wide
     * to fit.
     */
    public static int line1Scroll = 0;
    public static int line2Scroll = 0;

    public static boolean hasSave = false;

    /**
     * Camera origin in whole world units, compared against positions shifted down 16 bits.
     * updateCamera() eases both axes back to 1000 after a shake.
     */
    public static int cameraX = 1000;
    public static int cameraY = 1000;

    /**
     * While set, checkTilt() ignores shakes. Three shakes inside the window set it, and initGame()
     * clears it.
     */
    public static boolean tiltLocked = true;

    public static boolean paused = false;

    public static byte baseValue     = 60;
    public static byte baseValueHigh = (byte)(baseValue + 9);
    public static byte baseValueLowA = (byte)(baseValue - 24);
    public static byte baseValueLowB = (byte)(baseValue - 24);

    /**
     * Milliseconds left, reduced by 40 on each tickTimers() call.
     */
    public static int flashTimer   = 0;
    public static int vibrateTimer = 0;

    /**
     * The clip keeps scripts and the ball out of the header band and is reset to the full 240x320
     * so drawHud() can paint the header.
     */
    public static void render(Graphics g) {
        drawBackground(g);
        g.setClip(0, PinballCanvas.headerImage.getHeight(), 240,
                  320 - PinballCanvas.headerImage.getHeight());
        ScriptEngine.drawAll(g);
        Ball.render(g);
        g.setClip(0, 0, 240, 320);
        drawHud(g);

        // Draws a small downward-pointing triangle in the bottom-right corner: row i at y 319 - i
        // is i pixels wide, so the widest row, 6 pixels, sits at y 313.
        g.setColor(0x4587a5);
        for (int i = 0; i < 7; i++) {
            int w = (7 * i) / 7;
            g.fillRect(234 + (7 - w) / 2, 319 - i, w, 1);
        }
    }

    /**
     * The image's top-left is world point 1000 << 16 on both axes, so with the camera at rest
     * toScreenX() places it at x 0. The clip set here also bounds what render() draws next.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, PinballCanvas.headerImage.getHeight(), 240,
                  320 - PinballCanvas.headerImage.getHeight());
        g.drawImage(background,
                    toScreenX(0x3E80000), toScreenY(0x3E80000),
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One text line is centred in fontLcd1 across the full width. Two lines use fontLcd2, centred
     * in the area to the right of the optional ball number, which is drawn at the left in
     * fontLcd1.
     */
    private static void drawHud(Graphics g) {
        String line1 = null, line2 = null, ballNum = null;

        // Draw header bar.
        int tx = 0;
        // Tiles the header image until the full 240-pixel width is covered.
        while (tx < 240) {
            g.drawImage(PinballCanvas.headerImage, tx, 0, Graphics.TOP | Graphics.LEFT);
            tx += PinballCanvas.headerImage.getWidth();
        }

        if (hudRecord == -1) {
            line1 = PinballCanvas.langStrings[0];
            line2 = score + " PTS";
            ballNum = "" + ballCount;

        } else if (ScriptEngine.script[hudRecord + 2] == 0x1A) {
            byte typeVal = ScriptEngine.script[hudRecord + 16];
            line1 = PinballCanvas.langStrings[PinballCanvas.langBase +
                        ScriptEngine.script[hudRecord + 6] + typeVal];

        } else {
            // Record type 0x1C draws a sprite frame at y 120 instead of any text and returns at
            // once. Its x is frameTimes[frame] * 10 minus the short at +10.
            if (ScriptEngine.script[hudRecord + 2] == 0x1C) {
                Sprite spr = (Sprite) sprites.elementAt(
                                     ScriptEngine.script[hudRecord + 6]);
                int spriteX = spr.frameTimes[ScriptEngine.script[hudRecord + 7]] * 10;
                int recIdx  = ScriptEngine.readShort(ScriptEngine.script, hudRecord + 10);
                spr = (Sprite) sprites.elementAt(
                        ScriptEngine.script[hudRecord + 6]);
                spr.draw(g, ScriptEngine.script[hudRecord + 7],
                              spriteX - recIdx, 120, 0, (byte)0, true);
                return;
            }

            // For each line byte, -2 shows maxScore, -1 shows score, and any other value is an
            // offset from langBase.
            switch (ScriptEngine.script[hudRecord + 6]) {
                case -2: line1 = "" + maxScore; break;
                case -1: line1 = "" + score; break;
                default:
                    line1 = PinballCanvas.langStrings[
                                PinballCanvas.langBase + ScriptEngine.script[hudRecord + 6]];
            }
            switch (ScriptEngine.script[hudRecord + 7]) {
                case -2: line2 = "" + maxScore; break;
                case -1: line2 = "" + score; break;
                default:
                    line2 = PinballCanvas.langStrings[
                                PinballCanvas.langBase + ScriptEngine.script[hudRecord + 7]];
            }

            // When the byte at +8 is 1, the short at +9 is another record offset whose byte at +4
            // is shown as the number. Any other value shows no number.
            switch (ScriptEngine.script[hudRecord + 8]) {
                case 1:
                    int recIdx = ScriptEngine.readShort(
                                         ScriptEngine.script, hudRecord + 9);
                    ballNum = "" + ScriptEngine.script[recIdx + 4];
                    break;
                default:
                    break;
            }
        }

        int circleW = 0;
        int circY   = 0;
        // The number's width plus 4 pixels is reserved at the left, and the text lines are centred
        // in the remaining 240 - circleW.
        if (ballNum != null) {
            circleW = PinballCanvas.fontLcd1.measure(ballNum.toCharArray()) + 4;
            circY   = PinballCanvas.headerImage.getHeight() / 2 - PinballCanvas.fontLcd1.rowHeight / 2;
        }

        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        int w1 = 0, w2 = 0;

        if (line2 == null) {
            w1 = PinballCanvas.fontLcd1.measure(line1.toCharArray());
            x1 = 120 - w1 / 2;
            y1 = PinballCanvas.headerImage.getHeight() / 2 - PinballCanvas.fontLcd1.rowHeight / 2;
        } else {
            w1 = PinballCanvas.fontLcd2.measure(line1.toCharArray());
            w2 = PinballCanvas.fontLcd2.measure(line2.toCharArray());
            // Example: circleW 20 and w1 100 give x1 = 20 + 110 - 50 = 80.
            x1 = circleW + (240 - circleW)/2 - w1/2;
            x2 = circleW + (240 - circleW)/2 - w2/2;
            y1 = 6;
            y2 = PinballCanvas.headerImage.getHeight() - 6 - PinballCanvas.fontLcd2.rowHeight;
        }

        // Text wider than the free area scrolls as a marquee.
        int tail1 = 0, tail2 = 0;
        // The line starts at circleW and moves left one pixel per frame. Once its right end
        // reaches the visible edge, a copy follows 15 pixels behind. Example: circleW 0 and w1 300
        // give x1 -314 and tail1 1 on the last frame before the reset. The next frame restarts at
        // x1 0, so the copy appears to carry on. When line2 is null, w2 is 0 and the second
        // marquee is skipped.
        if (w1 > 240 - circleW) {
            x1 = circleW + (line1Scroll >> 16);
            line1Scroll -= 0x10000;
            if (x1 + w1 <= circleW - 15) {
                line1Scroll = 0;
                x1 = circleW;
            }
            if (x1 + w1 <= 240) {
                tail1 = x1 + w1 + 15;
            }
        }
        if (w2 > 240 - circleW) {
            x2 = circleW + (line2Scroll >> 16);
            line2Scroll -= 0x10000;
            if (x2 + w2 <= circleW - 15) {
                line2Scroll = 0;
                x2 = circleW;
            }
            if (x2 + w2 <= 240) {
                tail2 = x2 + w2 + 15;
            }
        }

        if (ballNum != null) {
            PinballCanvas.fontLcd1.drawText(g, ballNum, 2, circY, Graphics.TOP | Graphics.LEFT);
        }

        // Clipping off the number column stops scrolled text from covering the ball number.
        g.setClip(circleW, 0, 240 - circleW, 320);

        if (line2 == null) {
            PinballCanvas.fontLcd1.drawText(g, line1, x1, y1, Graphics.TOP | Graphics.LEFT);
            if (tail1 != 0) {
                PinballCanvas.fontLcd1.drawText(g, line1, tail1, y1, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            PinballCanvas.fontLcd2.drawText(g, line1, x1, y1, Graphics.TOP | Graphics.LEFT);
            PinballCanvas.fontLcd2.drawText(g, line2, x2, y2, Graphics.TOP | Graphics.LEFT);
            if (tail1 != 0) {
                PinballCanvas.fontLcd2.drawText(g, line1, tail1, y1, Graphics.TOP | Graphics.LEFT);
            }
            if (tail2 != 0) {
                PinballCanvas.fontLcd2.drawText(g, line2, tail2, y2, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Each tickLoading() call advances the progress bar, and loadData() adds one tick per sprite.
     * A non-zero scriptSize means a script is already in memory, so the script reload, table
     * rebuild and respawn are all skipped.
     */
    private static void initGame() {
        PinballCanvas.loading   = true;
        PinballCanvas.loadMax = 9;
        PinballCanvas.loadProgress  = 0;
        phase = 0;

        PinballCanvas.tickLoading();

        hasSave = ScriptEngine.scriptSize != 0;
        loadData("pdata.dat", hasSave);
        PinballCanvas.tickLoading();

        if (background == null) {
            // The background is loaded only once and kept across games.
            background = ResourceLoader.getInstance().loadImage("pinball.png");
        }
        PinballCanvas.tickLoading();

        // Random starting values keep the blink timers from running in step.
        for (int i = 0; i < ScriptEngine.blinkTimers.length; i++) {
            ScriptEngine.blinkTimers[i] = Ball.randomOffset(800);
        }
        if (!hasSave) {
            ScriptEngine.resetScripts(false);
        }
        if (!hasSave) {
            ScriptEngine.buildIndexTables();
        }
        PinballCanvas.tickLoading();

        if (!hasSave) {
            Ball.respawn();
        }
        PinballCanvas.tickLoading();

        PinballCanvas.frameTime = System.currentTimeMillis();
        PinballCanvas.frameDebt = 40;

        loading = false;
        PinballCanvas.frameTime = System.currentTimeMillis();
        PinballCanvas.loading   = false;

        // Flippers start at rest, the tilt lock is released and the key mapper is reset before
        // play begins.
        ScriptEngine.rightFlipperHeld = false;
        ScriptEngine.leftFlipperHeld = false;
        ScriptEngine.rightFlipperAngle = 0L;
        ScriptEngine.leftFlipperAngle = 0L;
        tiltLocked = false;

        PinballCanvas.keyMapper.reset();
    }

    public static void update() {
        if (loading) {
            initGame();
        }

        switch (phase) {
            case 0:
                updateCamera();
                updateIntro();
                ScriptEngine.updateAll();
                return;

            case 1:
                updateCamera();
                ScriptEngine.updateFlippers();
                ScriptEngine.updateAll();
                ball.update();

                // With no balls left and no 0x1C record showing, the game returns to menu state 1.
                // The save record is cleared and recordGameStats() runs before score is reset to
                // 0.
                if (ballCount == 0 &&
                    (hudRecord == -1 ||
                     ScriptEngine.script[hudRecord + 2] != 0x1C)) {
                    phase = 0;
                    PinballCanvas.state = 1;
                    PinballCanvas.menuIndex = 0;
                    ScriptEngine.scriptSize = 0;
                    ballCount = 4;
                    ScriptEngine.scriptSize = 0;
                    PMIDlet.clearRecordStore(PinballCanvas.saveFileName);
                    PinballCanvas.recordGameStats();
                    PMIDlet.canvas.setMenu((byte)0, (byte)1);
                    PMIDlet.canvas.checkStartup();
                    score = 0;
                }

                // Besides the easing in updateCamera(), cameraY drifts one more unit per frame
                // toward 1000 during play.
                if (cameraY > 1000) {
                    cameraY--;
                } else if (cameraY < 1000) {
                    cameraY++;
                }
                return;

            case 2:
                updateCamera();
                ScriptEngine.updateAll();
                Ball.pushY = 0;
                Ball.pushX = 0;
                // The push is cleared on every waiting frame. Play resumes once the HUD no longer
                // shows a 0x1C record.
                if (hudRecord == -1 ||
                    ScriptEngine.script[hudRecord + 2] != 0x1C) {
                    phase = 1;
                }
                return;
        }
    }

    public static void resetLevel() {
        PinballCanvas.loadAssets(false);
        PMIDlet.canvas.setMenu((byte)7, (byte)1);
        PinballCanvas.state = 1;
        ScriptEngine.leftFlipperAngle = ScriptEngine.rightFlipperAngle = 0L;
    }

    /**
     * Format: one byte with the sprite count, then for each sprite a one-byte name length and that
     * many bytes read as chars naming a sprite resource, then a four-byte big-endian script size
     * and the script bytes. Any exception is printed, which can leave the sprite list partly
     * filled.
     */
    private static void loadData(String fileName, boolean skipScript) {
        try {
            byte[] raw = ResourceLoader.getInstance().loadData(fileName);
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);

            sprites.removeAllElements();

            int spriteCount = dis.read();
            for (int i = 0; i < spriteCount; i++) {
                int nameLen = dis.read();
                String name = "";
                for (int j = 0; j < nameLen; j++) {
                    char c = (char) dis.read();
                    name = name + c;
                }
                sprites.addElement(
                    new Sprite(ResourceLoader.getInstance().loadData(name)));
                PinballCanvas.tickLoading();
            }

            // A restored game keeps the script already in ScriptEngine, so reading stops after the
            // sprites.
            if (skipScript) {
                dis.close();
                bais.close();
                return;
            }

            // The pending lists and old script are dropped before the new array is allocated, so
            // they never point into the replaced script.
            ScriptEngine.pendingReadyList  = null;
            ScriptEngine.pendingWaitList = null;
            ScriptEngine.script      = null;
            ScriptEngine.scriptSize  = dis.readInt();
            ScriptEngine.script      = new byte[ScriptEngine.scriptSize];
            dis.read(ScriptEngine.script, 0, ScriptEngine.scriptSize);

            dis.close();
            bais.close();

        } catch (Exception e) {
            System.out.println("Could not load file!");
            e.printStackTrace();
        }
    }

    public static int toScreenX(int worldX) {
        // Shifting right by 8 before multiplying keeps 240 * x from overflowing int. For example,
        // a world X equal to cameraX << 16 plus 174 << 16 maps to 240 pixels.
        return ((240 * ((worldX - (cameraX << 16)) >> 8)) /
                 174) >> 8;
    }

    /**
     * In phases 1 and 2, base is the screen y of the camera origin and keeps the ball near y 160,
     * clamped between the header height and the point where the background's bottom meets the
     * screen bottom. Example: a ball at cameraY gives base 160, which is clamped down to the
     * header height when the header is shorter than that. Y is scaled by 407/295 in every phase.
     */
    public static int toScreenY(int worldY) {
        switch (phase) {
            case 0:
                int y0 = ((worldY - (cameraY << 16)) >> 8);
                return ((407 * y0) / 295 - (scrollOffset >> 8)) >> 8;

            case 1:
            case 2:
                int base = 160 - ((407 * ((Ball.posY >> 16) - cameraY)) / 295);
                if (base > PinballCanvas.headerImage.getHeight()) {
                    base = PinballCanvas.headerImage.getHeight();
                }
                if (base < -background.getHeight() + 320) {
                    base = -background.getHeight() + 320;
                }
                return base + ((407 * ((worldY - (cameraY << 16)) >> 8)) / 295 >> 8);

            default:
                return 0;
        }
    }

    private static void updateIntro() {
        // Blink timers advance 40 per frame and wrap to 0 once past 800.
        for (int i = 0; i < ScriptEngine.blinkTimers.length; i++) {
            ScriptEngine.blinkTimers[i] += 40;
            if (ScriptEngine.blinkTimers[i] > 800) {
                ScriptEngine.blinkTimers[i] = 0;
            }
        }

        switch (scrollStage) {
            case 0:
                // scrollOffset is 0 only on the first scroll frame, so event 0x7533 is raised once
                // per intro.
                if (scrollOffset == 0) {
                    ScriptEngine.pushEvent(0x7533);
                    ScriptEngine.processEvents();
                }
                // Example: a 640-pixel background stops once the offset passes 320 pixels, 642
                // frames at half a pixel each.
                scrollOffset += 32768;
                if (scrollOffset >> 16 > background.getHeight() - 320) {
                    scrollStage = 1;
                }
                return;

            case 1:
                // A restored game waits for Ball.fireHeld before play begins. A new game starts at
                // once.
                if (!hasSave || Ball.fireHeld) {
                    phase = 1;
                    // Both are reset so the next intro starts scrolling from the top.
                    scrollStage  = 0;
                    scrollOffset = 0;
                    ScriptEngine.pushEvent(0x7534);
                    ScriptEngine.processEvents();
                }
                return;
        }
    }

    /**
     * Effects 0 to 3 each start a vibration and a 1000 ms flash. Any other value does nothing.
     */
    public static void triggerEffect(int effect) {
        switch (effect) {
            case 0:
                setVibrate();
                break;
            case 1:
                setVibrate();
                break;
            case 2:
                setVibrate();
                break;
            case 3:
                setVibrate();
                break;
            default:
                return;
        }
        setFlash(1000);
    }

    /**
     * The timers can go below 0. Every check uses > 0, so a negative value counts as finished.
     */
    public static void tickTimers() {
        if (flashTimer > 0) {
            flashTimer -= 40;
        }
        if (vibrateTimer > 0) {
            vibrateTimer -= 40;
        }
    }

    /**
     * A running flash is never restarted or extended.
     */
    private static void setFlash(int duration) {
        if (flashTimer > 0) return;
        flashTimer = duration;
    }

    private static void setVibrate() {
        if (vibrateTimer > 0) return;
        try {
            vibrateTimer = 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 200 ms after the last shake, the push is pulled back. If the push crossed or reached zero,
     * the sign product is not positive and the value is set to 0. Example: one shake leaves pushX
     * at 0x30000, and subtracting 0x80000 gives -0x50000, so pushX becomes 0.
     */
    private static void updateCamera() {
        if (Ball.lastShakeTime != 0L &&
            System.currentTimeMillis() - Ball.lastShakeTime > 200L) {
            long savedX = Ball.pushX;
            long savedY = Ball.pushY;
            Ball.pushX -= 0x80000;
            Ball.pushY -= 0x30000;
            if (savedX * Ball.pushX <= 0L) Ball.pushX = 0;
            if (savedY * Ball.pushY <= 0L) Ball.pushY = 0;
            Ball.lastShakeTime = 0L;
        }

        // While a shake is active, the camera origin jitters randomly within 950..1050.
        if (Ball.lastShakeTime != 0L) {
            cameraY += Ball.randomOffset(18);
            if (cameraY > 1050) cameraY = 1050;
            if (cameraY < 950)  cameraY = 950;
            cameraX += Ball.randomOffset(18);
            if (cameraX > 1050) cameraX = 1050;
            if (cameraX < 950)  cameraX = 950;
        }

        if (!ScriptEngine.ballCaptured && cameraY != 1000) {
            // The camera eases back by 5 per frame and snaps to 1000 once it is within 5. The Y
            // axis stays put while ScriptEngine.ballCaptured is set.
            cameraY = cameraY > 1005 ? cameraY - 5 :
                      cameraY < 995  ? cameraY + 5 : 1000;
        }
        if (cameraX != 1000) {
            cameraX = cameraX > 1005 ? cameraX - 5 :
                      cameraX < 995  ? cameraX + 5 : 1000;
        }
    }

    /**
     * Each accepted shake adds push to the ball and restarts the shake timer used by
     * updateCamera().
     */
    public static void checkTilt() {
        int shakeCount = 0;
        boolean registered = false;

        // Shakes are ignored while the ball is in the launcher lane or after a tilt.
        if (Ball.posX >> 16 > 1160) return;
        if (tiltLocked) return;

        Ball.pushX += 196608L;
        Ball.pushY += 131072L;
        Ball.lastShakeTime = System.currentTimeMillis();

        long now = System.currentTimeMillis();
        // Stamps older than 7000 ms are cleared, and the first free slot takes this shake. When
        // every slot holds a recent stamp, the shake adds push but is not counted.
        for (int i = 0; i < Ball.shakeTimes.length; i++) {
            if (now - Ball.shakeTimes[i] > 7000L) {
                Ball.shakeTimes[i] = 0L;
            }
            if (!registered && Ball.shakeTimes[i] == 0L) {
                Ball.shakeTimes[i] = now;
                registered = true;
            }
        }
        for (int i = 0; i < Ball.shakeTimes.length; i++) {
            if (Ball.shakeTimes[i] != 0) {
                shakeCount++;
            }
        }
        // Three or more counted shakes within 7 seconds raise event 0x7532, lock further shakes
        // and clear every slot.
        if (shakeCount >= 3) {
            ScriptEngine.pushEvent(0x7532);
            ScriptEngine.processEvents();
            tiltLocked = true;
            for (int i = 0; i < Ball.shakeTimes.length; i++) {
                Ball.shakeTimes[i] = 0L;
            }
        }
    }
}
