/*
 * Loads a text style from raw bytes and checks that line breaking and measuring follow the font it
 * names.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class TextRendererTest {
	private TextRenderer text;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		// colour 0xFFFF00, FACE_SYSTEM, STYLE_BOLD, SIZE_LARGE, row gap 3
		text = TextRenderer.load(new byte[] {0, (byte) 0xFF, (byte) 0xFF, 0, 0, 1, 16, 3});
	}

	private int width(String s) {
		return text.measure(s.toCharArray());
	}

	/**
	 * Turns each start and end pair from wrap into its substring and joins the lines with a bar.
	 */
	private String wrap(String s, int width) {
		short[][] lines = text.wrap(s.toCharArray(), width);
		String out = "";
		for (int i = 0; i < lines.length; i++) {
			out += (i > 0 ? "|" : "") + s.substring(lines[i][0], lines[i][1]);
		}
		return out;
	}

	@Test
	public void wrapsAtTheLastSpaceThatFits() {
		assertEquals("ab ab|ab", wrap("ab ab ab", width("ab ab")));
		// One pixel short of "ab ab", no two words fit, so each space breaks.
		assertEquals("ab|ab|ab", wrap("ab ab ab", width("ab ab") - 1));
		assertEquals("ab ab ab", wrap("ab ab ab", width("ab ab ab")));
	}

	@Test
	public void breaksAtNewlinesWhateverTheWidth() {
		// A trailing newline yields an empty last line, and width 0 breaks only at newlines,
		// leaving "aa bb" whole.
		assertEquals("aa bb|cc|", wrap("aa bb\ncc\n", 1000));
		assertEquals("aa bb|cc", wrap("aa bb\ncc", 0));
	}

	@Test
	public void keepsASingleLongWordWhole() {
		// A word wider than the limit takes a line alone instead of being split.
		assertEquals("a|verylongword|b", wrap("a verylongword b", width("a") + 1));
		assertEquals("verylongword", wrap("verylongword", 1));
	}

	@Test
	public void measuresWithTheFileFont() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		assertEquals(font.stringWidth("Wide text"), width("Wide text"));
		assertEquals(font.getHeight(), text.rowHeight);
		assertEquals(3, text.rowGap);
	}
}
