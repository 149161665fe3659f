/*
 * Runs the menu jobs in one MIDlet session started from pinball.jad and taken past the splash and
 * sound menu to the main menu. Tests run in name order, and each starts at the main menu and
 * returns to it, so they share the session's state. The exit test's z prefix makes it run last,
 * because it ends the MIDlet.
 */
package app.game;

import static app.game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.pinball.PMIDlet;

/** Start-up (logo, loading, splash, sound menu, main menu) and the menu jobs, each from the main menu back to it, in one started game; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	static final int[] MAIN = {7, 8, 9, 10, 11, 12, 13};

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(FIRE);
		waitForMenu(20, 21);
		// FIRE accepts the sound menu's selected row.
		press(FIRE);
		waitForMenu(MAIN);
	}


	@Test
	public void a_startChoosesTheLanguageFromZedidAndShowsFlaggedItems() {
		assertEquals(0, PMIDlet.countryIndex);
		assertTrue(PMIDlet.scoresEnabled && PMIDlet.webPageEnabled);
		assertEquals("PINBALL", PinballCanvas.langStrings[0]);
	}

	@Test
	public void b_languageSwitchesTextsAndIsStored() throws Exception {
		// OPTIONS (row 1) leads to menu 18, 19, whose row 1 is the list of languages 0 to 4. Row 1
		// there sets countryIndex to 1 and reloads both string tables.
		select(1);
		waitForMenu(18, 19);
		select(1);
		waitForMenu(0, 1, 2, 3, 4);
		select(1);
		waitForMenu(18, 19);
		assertEquals(1, PMIDlet.countryIndex);
		assertEquals("OPTIONS", PinballCanvas.langStrings[2]);
		assertEquals("Connexion...", PinballCanvas.netStrings[8]);
		// countryIndex is cleared before loadUserData, so reading back 1 shows that the choice was
		// written to the record store.
		PMIDlet.countryIndex = -1;
		PMIDlet.loadUserData();
		assertEquals("the stored language", 1, PMIDlet.countryIndex);
		select(1);
		waitForMenu(0, 1, 2, 3, 4);
		// The first language is chosen again, so later tests read the same strings as before.
		select(0);
		waitForMenu(18, 19);
		assertEquals("PLAY", PinballCanvas.langStrings[7]);
		press(RIGHT_SOFT);
		waitForMenu(MAIN);
	}

	@Test
	public void c_soundOnAndOff() throws Exception {
		soundOffThenOn();
		press(RIGHT_SOFT);
		waitForMenu(MAIN);
	}

	@Test
	public void d_helpTopicsScroll() throws Exception {
		select(4);
		waitForMenu(25, 26);
		press(FIRE);
		waitFor("the help text", () -> PMIDlet.canvas.dialog != null, 5000);
		assertEquals(PinballCanvas.langStrings[27], new String(PMIDlet.canvas.dialog.text));
		assertTrue("long help scrolls", PMIDlet.canvas.dialog.scrolling);
		press(DOWN);
		assertTrue(PMIDlet.canvas.dialog.scrollOffset > 0);
		press(FIRE);
		waitForMenu(25, 26);
		select(1);
		waitFor("the second help text", () -> PMIDlet.canvas.dialog != null
				&& new String(PMIDlet.canvas.dialog.text).equals(PinballCanvas.langStrings[28]), 5000);
		// The second topic closes by the right soft key, not by FIRE.
		press(RIGHT_SOFT);
		waitForMenu(25, 26);
		press(RIGHT_SOFT);
		waitForMenu(MAIN);
	}

	@Test
	public void e_aboutShowsTheVersion() throws Exception {
		select(5);
		waitFor("the about text", () -> PMIDlet.canvas.dialog != null, 5000);
		assertTrue(new String(PMIDlet.canvas.dialog.text).indexOf("V.1.0.0") >= 0);
		press(FIRE);
		waitForMenu(MAIN);
		// The dialog's constructor is private. One is built with null as its second text and
		// painted offscreen; the test fails if painting throws.
		Constructor<TextEntryDialog> dialog = TextEntryDialog.class.getDeclaredConstructor(int.class, int.class,
				char[].class, char[].class, TextRenderer.class, PinballCanvas.class, int.class);
		dialog.setAccessible(true);
		dialog.newInstance(0, 0, "No title".toCharArray(), null, PinballCanvas.fontMain, PMIDlet.canvas, 4)
				.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void f_unreadableRecordsAreWrittenAnew() throws Exception {
		// Both stores are overwritten with three bytes that do not parse, and the loaders must
		// write them again.
		assertNotNull("user data written at start", PMIDlet.openRecordStoreInput("hmuserdata"));
		for (String name : new String[] {"hmuserdata", "hmgamevalues"}) {
			PMIDlet.clearRecordStore(name);
			RecordStore rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
			rs.closeRecordStore();
		}
		PMIDlet.loadUserData();
		ScoreSubmitter.loadStats();
		// User data holds two strings and then the timestamp. The statistics hold two bytes and
		// then a long, which starts at 0.
		DataInputStream user = PMIDlet.openRecordStoreInput("hmuserdata");
		PMIDlet.readString(user);
		PMIDlet.readString(user);
		assertEquals(PMIDlet.timestamp, user.readLong());
		DataInputStream stats = PMIDlet.openRecordStoreInput("hmgamevalues");
		stats.skipBytes(2);
		assertEquals(0L, stats.readLong());
	}

	@Test
	public void z_exitAsksThenEndsTheMidlet() throws Exception {
		// The right soft key declines the exit question and goes back to the main menu; the left
		// soft key confirms it. The MIDlet has ended once the bridge's current MIDlet is another
		// object.
		select(6);
		waitFor("the exit question", () -> PMIDlet.canvas.dialog != null, 5000);
		press(RIGHT_SOFT);
		waitForMenu(MAIN);
		select(6);
		waitFor("the exit question", () -> PMIDlet.canvas.dialog != null, 5000);
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != PMIDlet.instance, 5000);
	}
}
