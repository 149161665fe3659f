/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound (tone and ringtone player), which no
 * package registry serves. It is a device: this plain stand-in keeps the playing state
 * and makes no sound. Only the members SoundManager calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		if (data == null || type != FORMAT_TONE) {
			throw new IllegalArgumentException();
		}
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
