/*
 * Builds a sprite from hand-written bytes and checks which position in its joined frame list an
 * animation shows at a given time, looping or not.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
	private Sprite sprite;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// three frames {x, y, w, h, ax, ay}, of heights 2, 3 and 1
		short[][] frames = {{0, 0, 2, 2, 1, 1}, {2, 0, 2, 3, 0, 0}, {0, 5, 4, 1, 2, 0}};
		out.writeShort(frames.length);
		for (int f = 0; f < frames.length; f++) {
			for (int i = 0; i < 6; i++) {
				out.writeShort(frames[f][i]);
			}
		}
		// animation 0: frames 0 1 2 over 30 units; animation 1: frames 2 0 over 8 units
		out.write(new byte[] {2, 3, 0, 1, 2, 0, 30, 2, 2, 0, 0, 8});
		// A blank 4x6 PNG, length first, covers every frame rectangle.
		out.writeInt(png.size());
		png.writeTo(out);
		sprite = new Sprite(bytes.toByteArray());
	}

	@Test
	public void readsTimesFramesAndHeights() {
		assertArrayEquals(new int[] {30, 8}, sprite.frameTimes);
		// Animation 1's frames start at index 3 of the joined list; frameValue gives frame
		// heights.
		assertArrayEquals(new byte[] {0, 1, 2, 2, 0}, sprite.frameMap);
		assertEquals(3, sprite.frameValue(1));
		assertEquals(1, sprite.frameValue(2));
	}

	@Test
	public void loopWrapsTime() {
		// Three frames share 30 units, 10 each; t=45 wraps to 15, index 1.
		long[] times = {0, 9, 10, 29, 30, 45, 59};
		int[] indices = {0, 0, 1, 2, 0, 1, 2};
		for (int i = 0; i < times.length; i++) {
			assertEquals("t=" + times[i], indices[i], sprite.sequenceIndex(0, times[i], true));
		}
		// Two frames share 8 units: t=11 wraps to 3, first frame (index 3); t=12 to 4, index 4.
		assertEquals(3, sprite.sequenceIndex(1, 8 + 3, true));
		assertEquals(4, sprite.sequenceIndex(1, 8 + 4, true));
	}

	@Test
	public void withoutLoopTheLastFrameHolds() {
		// Unwrapped, any time from 30 on stays at the last index.
		assertEquals(1, sprite.sequenceIndex(0, 15, false));
		assertEquals(2, sprite.sequenceIndex(0, 30, false));
		assertEquals(2, sprite.sequenceIndex(0, 1000, false));
		assertEquals(4, sprite.sequenceIndex(1, 1000, false));
	}
}
