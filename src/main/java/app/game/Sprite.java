/*
 * Parses an .ajo byte array in this order: a frame count, six shorts per frame, an animation
 * count, then for each animation its length, its frame-index bytes and a total time, and last an
 * int-length-prefixed PNG. The frame indexes of all animations are joined into frameMap, and
 * animStart and animLength locate each animation's slice. draw picks the slice entry for a time
 * through sequenceIndex, then draws that frame's region so its anchor point lands on x, y,
 * mirrored when flip is 1.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An animated sprite from an .ajo file: frame regions of an embedded PNG, and animations as timed frame lists. */
public final class Sprite {
	/**
	 * Each entry is the total time of one whole animation, not of a single frame; sequenceIndex
	 * spreads it evenly over the animation's frames.
	 */
	public int[] frameTimes;
	public byte[] frameMap;
	// x, y, w, h, anchor x, anchor y for each frame
	private short[] frames;
	private int[] animStart;
	private int[] animLength;
	private Image image;

	public Sprite(byte[] ajo) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ajo));
			frames = new short[in.readShort() * 6];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			int anims = in.readByte() & 0xFF;
			frameTimes = new int[anims];
			animStart = new int[anims];
			animLength = new int[anims];
			ByteArrayOutputStream map = new ByteArrayOutputStream();
			for (int a = 0; a < anims; a++) {
				animStart[a] = map.size();
				animLength[a] = in.readByte() & 0xFF;
				for (int i = 0; i < animLength[a]; i++) {
					map.write(in.readByte());
				}
				frameTimes[a] = in.readShort();
			}
			frameMap = map.toByteArray();
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			image = Image.createImage(png, 0, png.length);
		} catch (IOException e) {
			throw new IllegalArgumentException("bad .ajo: " + e);
		}
	}

	/**
	 * Returns a frameMap index. With total 300 and 3 frames, time 250 gives 250*3/300 = 2, the
	 * third entry. When looping, time 650 wraps to 50 and gives the first entry, and -50 wraps to
	 * 250. Without looping, any time at or past the total holds the last entry, and a negative
	 * time shows the first. A total of zero or less always shows the first.
	 */
	public int sequenceIndex(int anim, long time, boolean loop) {
		int total = frameTimes[anim];
		int n = animLength[anim];
		if (total <= 0) {
			return animStart[anim];
		}
		if (loop) {
			time %= total;
			if (time < 0) {
				time += total;
			}
		} else if (time >= total) {
			return animStart[anim] + n - 1;
		} else if (time < 0) {
			time = 0;
		}
		return animStart[anim] + (int) (time * n / total);
	}

	public int frameValue(int frame) {
		// Index 3 of a frame's six shorts is its height.
		return frames[frame * 6 + 3];
	}

	public void draw(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
		// The time is divided by 10 before the lookup, so animation totals count in tens of draw's
		// time units.
		int f = (frameMap[sequenceIndex(anim, time / 10, loop)] & 0xFF) * 6;
		int w = frames[f + 2];
		int ax = frames[f + 4];
		int transform = 0;
		if (flip == 1) {
			// Mirroring reflects the anchor across the region width (w 20, ax 5 gives 14), so the
			// anchor stays on the same pixel of the mirrored art.
			ax = w - 1 - ax;
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		}
		g.drawRegion(image, frames[f], frames[f + 1], w, frames[f + 3], transform, x - ax,
				y - frames[f + 5], Graphics.TOP | Graphics.LEFT);
	}
}
