/*
 * Drives the game's jobs in one MIDlet session whose jad points at a HighScoreServer started for
 * the class. Tests run in name order because each leaves the game in the state the next one starts
 * from. The first tests play through key presses. The later ones pause, set Ball and ScriptEngine
 * fields directly, and call game methods, private ones through reflection, to check single table
 * rules.
 */
package app.game;

import static app.game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import highscore.HighScoreServer;
import z.playw.pinball.PMIDlet;

/** The game jobs on pdata.dat's table in one started game, then the rules they rest on, paused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	/**
	 * Language-line numbers that each menu shows; waitForMenu compares them with the canvas's
	 * menuItems.
	 */
	static final int[] MAIN = {7, 8, 9, 10, 11, 12, 13}, PAUSE = {37, 11, 18, 39}, CONTINUE = {16, 15};
	static HttpServer server;

	@BeforeClass
	public static void startGame() throws Exception {
		server = HighScoreServer.start(0);
		// jadFor writes the port the server reports into pg_url, so the score offer in test f
		// reaches this server.
		start(OnlineJobsTest.jadFor(server.getAddress().getPort()));
		press(FIRE);
		// FIRE leaves the splash for the sound menu (20, 21). Its second row is the one
		// soundOffThenOn shows turns music off, so the session plays silent.
		waitForMenu(20, 21);
		select(1);
		waitForMenu(MAIN);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static int ballX() {
		// Positions carry 16 fraction bits, so the shift gives whole units; 1160 << 16 shifted
		// back is 1160.
		return Ball.posX >> 16;
	}

	/** Waits for the ball on the launcher, holds fire, releases, and waits for it in the playfield. */
	static void launch() throws InterruptedException {
		// The ball counts as on the launcher when the phase is 1, x is past 1160 and it has no
		// vertical speed. Fire is held until boostLevel reaches 960, and x below 1150 means the
		// ball has left the launcher.
		waitFor("the ball on the launcher", () -> GameScreen.phase == 1 && ballX() > 1160 && Ball.velY == 0, 20000);
		PMIDlet.canvas.keyPressed(FIRE);
		waitFor("a full charge", () -> Ball.boostLevel >= 960, 5000);
		PMIDlet.canvas.keyReleased(FIRE);
		waitFor("the ball in the playfield", () -> ballX() < 1150, 5000);
	}

	static void pause() throws InterruptedException {
		press(RIGHT_SOFT);
		waitForMenu(PAUSE);
	}

	static void resume() throws InterruptedException {
		select(0);
		waitFor("play", () -> PinballCanvas.state == RUNNING, 5000);
	}

	@Test
	public void a_newGameLaunchesAndFlips() throws Exception {
		select(0);
		waitFor("the table", () -> PinballCanvas.state == RUNNING && GameScreen.phase == 1, 20000);
		assertEquals(3, GameScreen.ballCount);
		launch();
		// The keys go straight to the canvas without a release, so both flippers stay held until
		// the angle check; '4' and '6' pair with the left and right flipper.
		PMIDlet.canvas.keyPressed('4');
		PMIDlet.canvas.keyPressed('6');
		waitFor("both flippers up", () -> ScriptEngine.leftFlipperAngle == 12800 && ScriptEngine.rightFlipperAngle == 12800, 2000);
		PMIDlet.canvas.keyReleased('4');
		PMIDlet.canvas.keyReleased('6');
		waitFor("both flippers down", () -> ScriptEngine.leftFlipperAngle == 0 && ScriptEngine.rightFlipperAngle == 0, 2000);
	}

	@Test
	public void b_threeNudgesTilt() throws Exception {
		// The ball is launched again only if it is back on the launcher.
		if (ballX() > 1160) {
			launch();
		}
		// A single nudge leaves the table free, and the third one locks it.
		press('0');
		assertFalse(GameScreen.tiltLocked);
		press('0');
		press('0');
		assertTrue(GameScreen.tiltLocked);
		// The HUD text is found by adding the script byte at hudRecord + 6 to langBase, which
		// gives an index into langStrings.
		assertEquals("TILT", PinballCanvas.langStrings[PinballCanvas.langBase
				+ ScriptEngine.script[GameScreen.hudRecord + 6]]);
	}

	@Test
	public void c_pauseByKeyAndByHiding() throws Exception {
		// The pause menu opens once by the right soft key and once through pauseApp, the
		// platform's pause call; both resume through row 0.
		pause();
		resume();
		waitFor("play", () -> GameScreen.phase == 1, 20000);
		PMIDlet.instance.pauseApp();
		waitForMenu(PAUSE);
		resume();
	}

	@Test
	public void d_saveQuitContinueAndNewGame() throws Exception {
		pause();
		GameScreen.score = 4321;
		int x = Ball.posX, y = Ball.posY, balls = GameScreen.ballCount;
		select(3);
		waitForMenu(MAIN);
		GameScreen.score = 0;
		select(0);
		// With a save present, PLAY offers CONTINUE: row 0 restores the save, and row 1 starts
		// anew after a question.
		waitForMenu(CONTINUE);
		select(0);
		waitFor("the restored table", () -> PinballCanvas.state == RUNNING && GameScreen.scrollStage == 1, 20000);
		assertEquals(4321, GameScreen.score);
		assertEquals(balls, GameScreen.ballCount);
		assertEquals(x, Ball.posX);
		assertEquals(y, Ball.posY);
		// After the restore, play resumes only on FIRE.
		press(FIRE);
		waitFor("play", () -> GameScreen.phase == 1, 5000);
		pause();
		select(3);
		waitForMenu(MAIN);
		select(0);
		waitForMenu(CONTINUE);
		select(1);
		waitFor("the new game question", () -> PMIDlet.canvas.dialog != null, 5000);
		press(FIRE);
		waitFor("a new game", () -> PinballCanvas.state == RUNNING && GameScreen.phase == 1, 20000);
		// Accepting the new game removes the save, so opening its store gives null.
		assertNull(PMIDlet.openRecordStoreInput(PinballCanvas.saveFileName));
		assertEquals(0, GameScreen.score);
		assertEquals(3, GameScreen.ballCount);
	}

	@Test
	public void e_cheatCodeTurnsOnKeys137() throws Exception {
		// Before the digit sequence, '3' leaves the ball count alone. After it, '3' adds a ball,
		// '7' turns showScore on and '1' sets pushY.
		press('3');
		assertEquals(3, GameScreen.ballCount);
		for (char c : "24328464".toCharArray()) {
			press(c);
		}
		press('3');
		assertEquals(4, GameScreen.ballCount);
		press('7');
		assertTrue(PMIDlet.canvas.showScore);
		press('1');
		assertEquals(-600000, Ball.pushY);
	}

	@Test
	public void f_lastBallLostOffersTheScores() throws Exception {
		pause();
		// pushY is cleared so the push from test e does not move the ball. Then score 700, one
		// ball and y 1300, the depth test g uses to drain a ball, make the resumed game lose its
		// last ball.
		Ball.pushY = 0;
		GameScreen.score = 700;
		GameScreen.ballCount = 1;
		Ball.posY = Ball.prevY = 1300 << 16;
		select(0);
		// The offer is a mode 1 dialog with netStrings[0], shown while the state is 1. FIRE
		// accepts it, FIRE answers yes to the register question (netStrings[2]), and mode 3 is the
		// name entry.
		waitFor("the start-up offer", () -> PMIDlet.canvas.dialog != null && PMIDlet.canvas.dialog.mode == 1
				&& new String(PMIDlet.canvas.dialog.text).equals(PinballCanvas.netStrings[0]), 10000);
		assertEquals(1, PinballCanvas.state);
		press(FIRE);
		waitFor("the register question", () -> PMIDlet.canvas.dialog != null
				&& new String(PMIDlet.canvas.dialog.text).equals(PinballCanvas.netStrings[2]), 10000);
		press(FIRE);
		waitFor("the name dialog", () -> PMIDlet.canvas.dialog != null && PMIDlet.canvas.dialog.mode == 3, 10000);
		// press waits 120 ms, well under KeyMapper's 1000 ms tap pause, so 22, 666 and 22 cycle
		// into B, O, B, as OnlineJobsTest asserts for the same keys.
		for (char c : "2266622".toCharArray()) {
			press(c);
		}
		press(FIRE);
		// The list comes back with menuIndex 6 and the score reset; its first row is the 700 just
		// sent, highlighted.
		waitFor("the list", () -> PinballCanvas.highScores != null && PinballCanvas.menuIndex == 6
				&& GameScreen.score == 0, 15000);
		assertEquals(700L, PinballCanvas.highScores[0].score);
		assertTrue(PinballCanvas.highScores[0].highlighted);
		press(FIRE);
		waitForMenu(MAIN);
	}

	@Test
	public void g_rulesDrainBumperAndFlipper() throws Exception {
		// The game stays paused, so the ball moves only when the test calls update.
		select(0);
		waitFor("a new game", () -> GameScreen.phase == 1, 20000);
		pause();
		int balls = GameScreen.ballCount;
		// A ball placed at y 1300 drains on the next update.
		Ball.posY = Ball.prevY = 1300 << 16;
		GameScreen.ball.update();
		assertEquals("a drained ball is lost", balls - 1, GameScreen.ballCount);
		assertTrue("and the next one waits on the launcher", ballX() > 1160);

		int score = GameScreen.score;
		// The ball starts just above the bumper, moving down 3 units a step. Up to ten updates run
		// until the score changes; the bumper adds 100 and turns the ball upward.
		Ball.posX = Ball.prevX = 1086 << 16;
		Ball.posY = Ball.prevY = 1095 << 16;
		Ball.velX = 0;
		Ball.velY = 3 << 16;
		for (int i = 0; i < 10 && GameScreen.score == score; i++) {
			GameScreen.ball.update();
		}
		assertEquals("the bumper scores", score + 100, GameScreen.score);
		assertTrue("and throws the ball back", Ball.velY < 0);

		// The left flipper is held while flipper and ball updates alternate 15 times. The fastest
		// upward speed seen must exceed 3 units a step.
		Ball.posX = Ball.prevX = 1072 << 16;
		Ball.posY = Ball.prevY = 1255 << 16;
		Ball.velX = 0;
		Ball.velY = 2 << 16;
		ScriptEngine.leftFlipperHeld = true;
		int lowest = 0;
		for (int i = 0; i < 15; i++) {
			ScriptEngine.updateFlippers();
			GameScreen.ball.update();
			lowest = Math.min(lowest, Ball.velY);
		}
		ScriptEngine.leftFlipperHeld = false;
		assertTrue("the left flipper hits the ball up", lowest < -(3 << 16));
	}

	/** The cell list of a step that stays in one cell, and the response when a farther hit is listed first. */
	@Test
	public void h_rulesCellListAndNearestHit() throws Exception {
		// collectCellObjects is private and static, so it is invoked with a null receiver.
		Method cells = Ball.class.getDeclaredMethod("collectCellObjects");
		cells.setAccessible(true);
		Ball.posX = Ball.prevX = 1086 << 16;
		Ball.posY = Ball.prevY = 1200 << 16;
		// The flag bytes set here lie 25 past the offsets expected in the list. They are cleared
		// right after the call so later tests see the table unchanged.
		ScriptEngine.script[2547] = 1;
		ScriptEngine.script[3420] = 1;
		Ball.bonusCount = 4000;
		cells.invoke(null);
		ScriptEngine.script[2547] = 0;
		ScriptEngine.script[3420] = 0;
		// A sorted copy of the filled part of colliders allows binarySearch.
		int[] list = Arrays.copyOf(ScriptEngine.colliders, ScriptEngine.colliderCount);
		Arrays.sort(list);
		assertTrue("the first group, by its fourth flag", Arrays.binarySearch(list, 2522) >= 0);
		assertTrue("a flagged object on a step within one cell", Arrays.binarySearch(list, 3395) >= 0);
		// One call lowers bonusCount from 4000 to 3960.
		assertEquals(3960, Ball.bonusCount);
		Ball.bonusCount = 0;

		Method findCollision = Ball.class.getDeclaredMethod("findCollision");
		findCollision.setAccessible(true);
		// The same response must come back whether bumper 589 is listed before 1095 or not at all.
		assertArrayEquals("the nearer bumper alone answers", route(findCollision, 1095), route(findCollision, 589, 1095));
	}

	/** A move right along y 1116 that crosses bumper 1095, then bumper 589, tested in the given order. */
	static int[] route(Method findCollision, int... objects) throws Exception {
		// The step runs from x 1040 to 1100 along y 1116 with velX 60 units. Recording is turned
		// off in finally so later ball updates do not record.
		Ball.prevX = 1040 << 16;
		Ball.posX = 1100 << 16;
		Ball.posY = Ball.prevY = 1116 << 16;
		Ball.velX = 60 << 16;
		Ball.velY = 0;
		System.arraycopy(objects, 0, ScriptEngine.colliders, 0, objects.length);
		ScriptEngine.colliderCount = objects.length;
		Ball.recording = true;
		try {
			return (int[]) findCollision.invoke(null);
		} finally {
			Ball.recording = false;
		}
	}

	/**
	 * Draws the whole scene into a 240 by 320 offscreen image and returns its pixels, so two
	 * renders can be compared exactly.
	 */
	static int[] render() {
		Image image = Image.createImage(240, 320);
		ScriptEngine.drawAll(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** A fast ball on a rail segment, a bumper's flash and a moving walker of the second group, in records the table leaves blank. */
	@Test
	public void i_rulesRailSpeedAndDrawing() throws Exception {
		// The script is copied first and restored in finally, and the rail offsets are reset to
		// -1, so writes into blank records do not reach other tests.
		byte[] table = ScriptEngine.script.clone();
		byte[] s = ScriptEngine.script;
		try {
			// Record 2161 is given a segment from (1100, 1100) to (1100, 1250), straight down.
			// Moving the captured ball along it must give no sideways speed and railSpeed
			// downward.
			s[2161 + 2] = 32;
			ScriptEngine.writeShort(s, 2161 + 3, 1100);
			ScriptEngine.writeShort(s, 2161 + 5, 1100);
			ScriptEngine.writeShort(s, 2161 + 7, 1100);
			ScriptEngine.writeShort(s, 2161 + 9, 1250);
			ScriptEngine.currentOffset = 2161;
			ScriptEngine.targetOffset = 2311;
			Ball.posX = Ball.prevX = 1100 << 16;
			Ball.posY = Ball.prevY = 1200 << 16;
			Ball.velX = 0;
			Ball.velY = 40 << 16;
			ScriptEngine.railSpeed = 40 << 16;
			ScriptEngine.moveCapturedBall();
			assertEquals(0, Ball.velX);
			assertEquals("down the rail at its speed", ScriptEngine.railSpeed, Ball.velY);

			// Bumper 589 is placed at (1085, 1230). With 0 at offset 11, two renders match; with
			// 256, the picture changes.
			ScriptEngine.writeShort(s, 589 + 3, 1085);
			ScriptEngine.writeShort(s, 589 + 5, 1230);
			ScriptEngine.writeShort(s, 589 + 11, 0);
			int[] still = render();
			assertArrayEquals(still, render());
			ScriptEngine.writeShort(s, 589 + 11, 256);
			assertFalse("a bumper flashing for 256 ms", Arrays.equals(still, render()));

			// Record 2914 gets its type bytes and a position, and setting the byte at offset 25
			// must change the picture.
			s[2914 + 2] = 6;
			s[2914 + 16] = 2;
			ScriptEngine.writeShort(s, 2914 + 30, 1100);
			ScriptEngine.writeShort(s, 2914 + 34, 1230);
			still = render();
			s[2914 + 25] = 1;
			assertFalse("a moving walker at 2914", Arrays.equals(still, render()));
		} finally {
			System.arraycopy(table, 0, ScriptEngine.script, 0, table.length);
			ScriptEngine.currentOffset = -1;
			ScriptEngine.targetOffset = -1;
		}
	}
}
