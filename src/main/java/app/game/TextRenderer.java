/*
 * Builds a device font from the .nfont bytes: an int colour, then face, style, size and row-gap
 * bytes. Text is drawn with that font either as single strings or as wrapped blocks. wrap turns
 * text into start and end index pairs, one per line. drawTextBox and drawLines place those lines
 * one rowHeight plus rowGap apart. Anchors are applied by shifting the coordinates, so every draw
 * call passes TOP | LEFT to the device.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws, measures and wraps text in a device font whose colour, face, style, size and row gap come from a .nfont file. */
public final class TextRenderer {
	public int rowHeight;
	public int rowGap;
	private int colour;
	private Font font;

	private TextRenderer() {
	}

	public static TextRenderer load(byte[] nfont) {
		TextRenderer r = new TextRenderer();
		int face = Font.FACE_SYSTEM, style = Font.STYLE_PLAIN, size = Font.SIZE_MEDIUM;
		// If the data is short, fields read before the failure are kept, and the rest keep the
		// system, plain, medium defaults and zero colour and gap.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(nfont));
			r.colour = in.readInt();
			face = in.readByte();
			style = in.readByte();
			size = in.readByte();
			r.rowGap = in.readByte();
		} catch (IOException e) {
		}
		r.font = Font.getFont(face, style, size);
		r.rowHeight = r.font.getHeight();
		return r;
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		int w = font.stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= rowHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= rowHeight;
		}
		g.setColor(colour);
		g.setFont(font);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
		char[] text = s.toCharArray();
		short[][] lines = wrap(text, w);
		// The gap falls only between rows. Three lines of height 12 with gap 2 are 3*14 - 2 = 40
		// high. wrap always returns at least one line.
		int blockHeight = lines.length * (rowHeight + rowGap) - rowGap;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - blockHeight) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - blockHeight;
		}
		drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
	}

	public int measure(char[] s) {
		return width(s, 0, s.length);
	}

	/**
	 * Splits at each '\n'. Within a piece wider than width, it breaks at the last space that still
	 * fits and drops that space. A piece with no space after its first character stays over-wide,
	 * and a width of zero or less turns breaking off. A trailing newline yields a final empty
	 * line.
	 */
	public short[][] wrap(char[] s, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = start;
			while (end < s.length && s[end] != '\n') {
				end++;
			}
			int lineStart = start;
			while (width > 0 && width(s, lineStart, end) > width) {
				int cut = -1;
				// The first space is always taken, even when the text before it is already too
				// wide, so each pass moves lineStart forward. Later spaces are taken only while
				// the prefix still fits.
				for (int i = lineStart + 1; i < end; i++) {
					if (s[i] == ' ') {
						if (cut != -1 && width(s, lineStart, i) > width) {
							break;
						}
						cut = i;
					}
				}
				if (cut == -1) {
					break;
				}
				lines.addElement(new short[] {(short) lineStart, (short) cut});
				lineStart = cut + 1;
			}
			lines.addElement(new short[] {(short) lineStart, (short) end});
			if (end >= s.length) {
				break;
			}
			start = end + 1;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	public void drawLines(Graphics g, char[] s, short[][] lines, int x, int y, int w, int anchor,
			int first, int count) {
		g.setColor(colour);
		g.setFont(font);
		int last = Math.min(first + count, lines.length);
		// first and count select a window of lines, clamped to the array. Each row's y is measured
		// from first, so scrolling only changes first.
		for (int i = Math.max(first, 0); i < last; i++) {
			int start = lines[i][0];
			int length = lines[i][1] - start;
			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lineX += (w - width(s, start, start + length)) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lineX += w - width(s, start, start + length);
			}
			g.drawChars(s, start, length, lineX, y + (i - first) * (rowHeight + rowGap),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private int width(char[] s, int start, int end) {
		// charsWidth takes an offset and a length, so the end index is converted to a length here.
		return font.charsWidth(s, start, end - start);
	}
}
