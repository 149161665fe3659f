package app.game;

import java.util.Vector;

/** Maps key codes to the game's key chars, queues presses and releases, and types multi-tap text. */
public final class KeyMapper {
	private static final long TAP_PAUSE = 1000;

	public int keyState = -100;
	public StringBuffer buffer = new StringBuffer();

	private final String[] groups;
	private char[] keys = new char[16];
	private byte[] states = new byte[16];
	private int count;
	private boolean editing;
	private int tapKey = -1;
	private int tapIndex;
	private long tapTime;

	public KeyMapper(String layout) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = layout.indexOf('^', start)) != -1) {
			parts.addElement(layout.substring(start, end));
			start = end + 1;
		}
		parts.addElement(layout.substring(start));
		groups = new String[parts.size()];
		parts.copyInto(groups);
	}

	public synchronized void press(int keyCode) {
		int key = map(keyCode);
		if (key < 0) {
			return;
		}
		if (editing && key >= '0' && key <= '9') {
			type(key - '0');
		} else {
			queue((char) key, (byte) 0);
		}
	}

	public synchronized void release(int keyCode) {
		int key = map(keyCode);
		if (key < 0 || (editing && key >= '0' && key <= '9')) {
			return;
		}
		queue((char) key, (byte) 1);
	}

	public synchronized char nextKey() {
		if (count == 0) {
			keyState = -100;
			return '\0';
		}
		char key = keys[0];
		keyState = states[0];
		count--;
		System.arraycopy(keys, 1, keys, 0, count);
		System.arraycopy(states, 1, states, 0, count);
		return key;
	}

	public synchronized void reset() {
		count = 0;
		keyState = -100;
		tapKey = -1;
	}

	public synchronized void setEditingText(boolean editing) {
		this.editing = editing;
		tapKey = -1;
	}

	public synchronized void backspace() {
		if (buffer.length() > 0) {
			buffer.setLength(buffer.length() - 1);
		}
		tapKey = -1;
	}

	private static int map(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode;
		}
		switch (keyCode) {
			case -5 :
				return '\0';
			case -6 :
				return '\u0002';
			case -7 :
				return '\u0001';
			case -1 :
				return '\u0005';
			case -2 :
				return '\u0006';
			case -3 :
				return '\u0003';
			case -4 :
				return '\u0004';
			case -8 :
				return '\t';
			default :
				return -1;
		}
	}

	private void queue(char key, byte state) {
		if (count == keys.length) {
			char[] k = new char[count * 2];
			byte[] s = new byte[count * 2];
			System.arraycopy(keys, 0, k, 0, count);
			System.arraycopy(states, 0, s, 0, count);
			keys = k;
			states = s;
		}
		keys[count] = key;
		states[count] = state;
		count++;
	}

	private void type(int digit) {
		String group = digit < groups.length ? groups[digit] : "";
		if (group.length() == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (digit == tapKey && now - tapTime < TAP_PAUSE && buffer.length() > 0) {
			tapIndex = (tapIndex + 1) % group.length();
			buffer.setCharAt(buffer.length() - 1, group.charAt(tapIndex));
		} else {
			tapIndex = 0;
			buffer.append(group.charAt(0));
		}
		tapKey = digit;
		tapTime = now;
	}
}
