package app.game;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.pinball.PMIDlet;

/** Starts the MIDlet in MicroEmulator's headless mode and presses phone keys as the device does. */
final class GameDriver {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;
	static final byte MENU = 1, RUNNING = 2;

	/** Starts the game with pinball.jad's properties and waits for the menus. */
	static void start(String jad) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
				"z.playw.pinball.PMIDlet", "--propertiesjad", jad});
		waitFor("the splash", () -> PMIDlet.canvas != null && PinballCanvas.state == 3, 30000);
	}

	static void start() throws Exception {
		start("pinball.jad");
	}

	static void press(int keyCode) throws InterruptedException {
		PMIDlet.canvas.keyPressed(keyCode);
		PMIDlet.canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Moves the menu selection to the given row and presses fire. */
	static void select(int row) throws InterruptedException {
		for (int i = 0; PMIDlet.canvas.selectedIndex != row; i++) {
			if (i == 20 || row >= PMIDlet.canvas.menuItems.length) {
				throw new AssertionError("no row " + row + " in " + java.util.Arrays.toString(toInts(PMIDlet.canvas.menuItems)));
			}
			press(PMIDlet.canvas.selectedIndex < row ? DOWN : UP);
		}
		press(FIRE);
	}

	/** From the main menu: OPTIONS, SOUND, OFF, then SOUND, ON; each returns to the options menu. */
	static void soundOffThenOn() throws InterruptedException {
		select(1);
		waitForMenu(18, 19);
		select(0);
		waitForMenu(20, 21);
		select(1);
		waitForMenu(18, 19);
		org.junit.Assert.assertFalse(PMIDlet.musicOn);
		select(0);
		waitForMenu(20, 21);
		select(0);
		waitForMenu(18, 19);
		org.junit.Assert.assertTrue(PMIDlet.musicOn);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; state " + PinballCanvas.state
						+ ", menu " + java.util.Arrays.toString(toInts(PMIDlet.canvas.menuItems))
						+ ", selected " + PMIDlet.canvas.selectedIndex + ", dialog " + PMIDlet.canvas.dialog);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a menu whose items are the given language-line numbers. */
	static void waitForMenu(int... items) throws InterruptedException {
		waitFor("menu " + java.util.Arrays.toString(items), () -> PinballCanvas.state == MENU
				&& PMIDlet.canvas.dialog == null
				&& java.util.Arrays.equals(toInts(PMIDlet.canvas.menuItems), items), 15000);
	}

	static int[] toInts(short[] s) {
		int[] r = new int[s == null ? 0 : s.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = s[i];
		}
		return r;
	}
}
