package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapperTest {
	private final KeyMapper keys = new KeyMapper("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

	private void expect(char key, int state) {
		assertEquals(key, keys.nextKey());
		assertEquals(state, keys.keyState);
	}

	private void typeKeys(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			keys.press(digits.charAt(i));
			keys.release(digits.charAt(i));
		}
	}

	@Test
	public void pressesAndReleasesAreQueuedAndReadOneAtATime() {
		for (int i = 0; i < 40; i++) {
			keys.press('0' + i % 10);
			keys.release('0' + i % 10);
		}
		for (int i = 0; i < 40; i++) {
			expect((char) ('0' + i % 10), 0);
			expect((char) ('0' + i % 10), 1);
		}
		keys.nextKey();
		assertEquals(-100, keys.keyState);
	}

	@Test
	public void keyCodesMapToGameChars() {
		int[] codes = {-5, -6, -7, -1, -2, -3, -4, -8, '0', '9', '*', '#', -10, 65};
		for (int i = 0; i < codes.length; i++) {
			keys.press(codes[i]);
		}
		String expected = "\0\u0002\u0001\u0005\u0006\u0003\u0004\t09";
		for (int i = 0; i < expected.length(); i++) {
			expect(expected.charAt(i), 0);
		}
		keys.nextKey();
		assertEquals(-100, keys.keyState);
	}

	@Test
	public void multiTapCyclesThroughTheGroupAndWraps() {
		keys.setEditingText(true);
		String seen = "";
		for (int i = 0; i < 5; i++) {
			typeKeys("2");
			seen += keys.buffer.toString();
		}
		assertEquals("ABC2A", seen);
	}

	@Test
	public void anotherKeyStartsANewChar() {
		keys.setEditingText(true);
		typeKeys("2237772");
		assertEquals("BDRA", keys.buffer.toString());
	}

	@Test
	public void resetDropsEventsAndKeepsTheBuffer() {
		keys.setEditingText(true);
		typeKeys("9");
		keys.press(-5);
		keys.reset();
		assertEquals(-100, keys.keyState);
		keys.nextKey();
		assertEquals(-100, keys.keyState);
		assertEquals("W", keys.buffer.toString());
	}

	@Test
	public void digitsQueueNoEventsWhileEditing() {
		keys.setEditingText(true);
		typeKeys("5");
		keys.press(-3);
		expect('\u0003', 0);
		keys.nextKey();
		assertEquals(-100, keys.keyState);
		keys.setEditingText(false);
		typeKeys("5");
		expect('5', 0);
	}
}
