package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Lazily created singleton. The constructor allocates twelve sound slots, which load() fills in
 * order.
 */
public final class SoundManager {

    private static SoundManager instance;
    private boolean enabled = true;
    public static int volume = 100;

    // Player slots for MIDI/WAV/AMR (up to 12).
    private static Player[] players;
    // Sound wrappers for OTT files.
    private static com.nokia.mid.sound.Sound[] sounds;
    // Slot type: 1 = Nokia Sound, 2 = Player.
    private static int[] soundTypes;

    private static int loadedCount;
    public static int currentSound = -1;

    private SoundManager() {
        players    = new Player[12];
        sounds     = new com.nokia.mid.sound.Sound[12];
        soundTypes = new int[12];
        // Starts at -1 so the first load() call fills slot 0.
        loadedCount = -1;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void play(int id, boolean loop, boolean override) {
        if (id >= 12 || id == -1) return;
        if (!enabled) return;

        // With override set, a sound whose id is lower than the one still playing is dropped.
        // Higher ids take priority.
        if (override) {
            checkCurrentFinished();
            if (currentSound > id) return;
        }

        // Only one sound plays at a time, so the current one is stopped first.
        stop(currentSound);

        switch (soundTypes[id]) {
            case 1: // com.nokia.mid.sound.Sound (OTT format)
                currentSound = id;
                // Nokia Sound gain runs from 0 to 255, so a volume of 100 maps to 255.
                sounds[id].setGain(volume * 255 / 100);
                // 0 loops forever, 1 plays once.
                sounds[id].play(loop ? 0 : 1);
                break;

            case 2: // javax Player (MIDI / WAV / AMR)
                VolumeControl vc = (VolumeControl) players[id].getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
                boolean started = false;
                int attempts = 0;
                // A Player start is tried up to five times. After that the request is silently
                // dropped and currentSound is left as it was. -1 loops forever, 1 plays once.
                while (!started && attempts < 5) {
                    try {
                        players[id].setLoopCount(loop ? -1 : 1);
                        players[id].start();
                        currentSound = id;
                        started = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        attempts++;
                    }
                }
                break;

            default:
                break;
        }
    }

    public static void stop(int id) {
        if (id >= 12 || id == -1) return;

        switch (soundTypes[id]) {
            case 1:
                sounds[id].stop();
                break;
            case 2:
                boolean done = false;
                // Stop and deallocate are tried once. When the Player throws (a closed Player fails
                // every time), the trace is printed and the call returns instead of retrying.
                while (!done) {
                    try {
                        players[id].stop();
                        players[id].deallocate();
                        done = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        done = true;
                    }
                }
                break;
            default:
                break;
        }
        currentSound = -1;
    }

    public static int load(String fileName) {
        // The counter advances even when a load fails, so failed files still use up slots. Every
        // call after the twelfth slot returns -1.
        loadedCount++;
        if (fileName == null) return -1;
        if (loadedCount >= 12) return -1;

        // The file name must contain a '.', or substring throws.
        String ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();

        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            byte[] data = ResourceLoader.getInstance().loadData(fileName);
            if (data != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    String mime;
                    if (ext.equals(".mid")) {
                        mime = "audio/midi";
                    } else {
                        mime = "audio/" + ext.substring(1);
                    }
                    Player p = Manager.createPlayer(bais, mime);
                    p.realize();
                    players[loadedCount] = p;
                    soundTypes[loadedCount] = 2; // Player type
                    return loadedCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (ext.equals(".ott")) {
            byte[] data = ResourceLoader.getInstance().loadData(fileName);
            if (data != null) {
                com.nokia.mid.sound.Sound s =
                        new com.nokia.mid.sound.Sound(data,
                                com.nokia.mid.sound.Sound.FORMAT_TONE);
                sounds[loadedCount] = s;
                soundTypes[loadedCount] = 1; // Sound type
                return loadedCount;
            }
        }

        return -1;
    }

    /**
     * Clears currentSound once its sound is no longer playing, and returns the resulting id.
     */
    private static int checkCurrentFinished() {
        if (currentSound != -1) {
            switch (soundTypes[currentSound]) {
                case 1: // Sound (OTT)
                    if (sounds[currentSound].getState() !=
                            com.nokia.mid.sound.Sound.SOUND_PLAYING) {
                        currentSound = -1;
                    }
                    break;
                case 2: // Player
                    if (players[currentSound].getState() !=
                            Player.STARTED) {
                        currentSound = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        return currentSound;
    }
}
