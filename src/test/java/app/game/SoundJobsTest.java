package app.game;

import static app.game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * The menus and the game go on once MicroEmulator has closed the MIDI player of a tune that ended;
 * a tune played with loop goes on past its end, and loads past the twelve slots are refused.
 */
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

		SoundManager.getInstance().play(PinballCanvas.ingameMidiId, true, false);
		Thread.sleep(MidiSystem.getSequence(PinballCanvas.class.getResource("/ingame.mid")).getMicrosecondLength() / 1000 + 2000);
		Field players = SoundManager.class.getDeclaredField("players");
		players.setAccessible(true);
		assertEquals("a looped tune goes on", Player.STARTED, ((Player[]) players.get(null))[PinballCanvas.ingameMidiId].getState());

		// Past the twelve slots every load is refused
		for (int i = 0; i < 13; i++) {
			SoundManager.load("tone.ott");
		}
		assertEquals(-1, SoundManager.load("tone.ott"));
	}
}
