package app.game;

import static app.game.GameDriver.*;
import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** The menus and the game go on once MicroEmulator has closed the MIDI player of a tune that ended. */
public class SoundJobsTest {
	@Test
	public void soundOffOnAndPlayAfterTheMenuTuneHasEnded() throws Exception {
		start();
		assertTrue("a MIDI player for menu.mid (ALSA_CONFIG_PATH gives Java a null device)", PinballCanvas.menuMidiId >= 0);
		press(FIRE);
		waitForMenu(20, 21);
		press(FIRE);
		waitForMenu(MenuJobsTest.MAIN);
		waitFor("the menu tune", () -> SoundManager.currentSound == PinballCanvas.menuMidiId, 5000);
		Thread.sleep(MidiSystem.getSequence(PinballCanvas.class.getResource("/menu.mid")).getMicrosecondLength() / 1000 + 3000);
		soundOffThenOn();
		press(RIGHT_SOFT);
		waitForMenu(MenuJobsTest.MAIN);
		select(0);
		waitFor("the table and its tune", () -> PinballCanvas.state == RUNNING
				&& SoundManager.currentSound == PinballCanvas.ingameMidiId, 10000);
	}
}
