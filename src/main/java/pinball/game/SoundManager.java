/*
 * Loads short sounds into a fixed table of 12 slots and plays one at a time, using MMAPI players
 * for .wav, .amr and .mid files and Nokia tone sounds for .ott files. load fills slots in call
 * order and returns the slot number that play2 and stop2 take as id. currentId records the slot
 * believed to be playing; play2 stops it before starting another, and pollPlaying clears it once
 * the sound has ended.
 */
package pinball.game;

import java.io.ByteArrayInputStream;

public final class SoundManager {
	
	private static SoundManager instance;	
 	private boolean enabled = true;
	public static int volume = 100;	

	private static final int MAX_TRACKS = 12;	

	private static javax.microedition.media.Player[] players;
	private static com.nokia.mid.sound.Sound[] sounds;
	// 1 = Nokia tone sound, 2 = MMAPI player
	private static int[] types;	
	private static int count;

	/**
	 * Slot that last started playing, or -1; stop2 resets it to -1 whichever slot it stops.
	 */
	public static int currentId = -1;

	/**
	 * count starts at -1 so the first load uses slot 0.
	 */
	private SoundManager() {		
		players = new javax.microedition.media.Player[MAX_TRACKS];
		sounds = new com.nokia.mid.sound.Sound[MAX_TRACKS];
		types = new int[MAX_TRACKS];
		count = -1;
	}

	public static SoundManager getInstance() {
		if(instance == null) {
			instance = new SoundManager();
		}

		return instance;
	}	

	/**
	 * With jukebox set, a request is ignored while a higher-numbered slot is still playing, e.g.
	 * slot 3 is refused during slot 5, so higher slots take priority.
	 */
	public final void play2(int id, boolean loop, boolean jukebox) {
		
	 	if(id >= MAX_TRACKS || id == -1) {
 			return;
		} 	
 	
 		if(!enabled) {
 			return;
		}

 		if(jukebox) {
			pollPlaying();
			
 			if(currentId > id) {
				return;
 			}		
		} 	

		// Only one sound plays at a time, so the current one is stopped first.
		stop2(currentId);		
		
		switch(types[id]) {
			case 2:
				
				javax.microedition.media.control.VolumeControl vol = null;

				if((vol = (javax.microedition.media.control.VolumeControl) ((javax.microedition.media.Controllable) players[id]).getControl("VolumeControl")) != null) {
					vol.setLevel(volume);
				}		
				
				boolean success = false;
				int attempts = 0;

				// start is retried up to 5 times on MediaException. -1 loops forever, 1 plays once.
				while(!success && attempts < 5) {
					try {
						players[id].setLoopCount(loop ? -1 : 1);
						players[id].start();
						currentId = id;
						success = true;				
						long started = System.currentTimeMillis();
					} catch(javax.microedition.media.MediaException e) {
						e.printStackTrace();
						attempts++;
					}
				}

				break;
			case 1:				
				currentId = id;
				// Maps volume 0-100 onto the Nokia gain range 0-255, e.g. 50 becomes 127; play(0)
				// repeats the tone endlessly.
				sounds[id].setGain(volume * 255 / 100);
				sounds[id].play(loop ? 0 : 1);
				long started = System.currentTimeMillis();
				break;	
		}
	}

	/**
	 * Ids -1 and 12 or above are ignored; MMAPI stop is repeated until it succeeds.
	 */
	public static void stop2(int id) {
				
		if(id >= MAX_TRACKS || id == -1) {
			return;
		}

		switch(types[id]) {
			case 2:
				boolean success = false;
				
				while(!success) {
					try {
						players[id].stop();
						success = true;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}	
				break;
			case 1:
				sounds[id].stop();
				break;
		}   		
  		
		currentId = -1;
	}	

	/**
	 * count advances on every call, including null names and failed loads, so each call uses up a
	 * slot. Returns the slot number, or -1 when the name is null, the table is full, or the file
	 * is unsupported, missing or fails to load.
	 */
	public static int load(String name) {		
	
		count++;
	
		if(name == null) {
			return -1;
		}

		if(count >= MAX_TRACKS) {
			return -1;
		}				
		
		String extension = name.substring(name.lastIndexOf('.')).toLowerCase();		
		
		if((extension.equals(".wav")) || (extension.equals(".amr")) || extension.equals(".mid") ) {
			byte[] bytes = Assets.getInstance().loadBytes(name);

			if(bytes != null) {
				try {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
								
					// .mid uses type audio/midi; .wav and .amr become audio/wav and audio/amr.
					// realize prepares the player ahead of play2.
					javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(inputStream, extension.equals(".mid") ? "audio/midi" : "audio/" + extension.substring(1));
					player.realize();	
				
					players[count] = player;				
					types[count] = 2;
				
					return count;
				} catch(Exception e) {
					e.printStackTrace();
				}				
			}		

		}			
		
		if(extension.equals(".ott")) {
		
			byte[] bytes = Assets.getInstance().loadBytes(name);
			
			if(bytes != null) {
			
				com.nokia.mid.sound.Sound sound = new com.nokia.mid.sound.Sound(bytes, com.nokia.mid.sound.Sound.FORMAT_TONE);			
				
				sounds[count] = sound;
				
				types[count] = 1;				
			
				return count;				
			}
			
		}
	
		return -1;
	}	

	/**
	 * Clears currentId once its player is no longer STARTED or its tone is no longer playing, so
	 * jukebox priority applies only to sounds still audible.
	 */
	private static int pollPlaying() {
		if(currentId != -1) {
			switch(types[currentId]) {
				case 2:
					if(players[currentId].getState() != javax.microedition.media.Player.STARTED) {
						currentId = -1;
					}
					break;
				case 1:
					if(sounds[currentId].getState() != com.nokia.mid.sound.Sound.SOUND_PLAYING) {
						currentId = -1;
					}
					break;				
			}

		}

		return currentId;
	}	
}
