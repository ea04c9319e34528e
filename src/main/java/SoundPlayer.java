import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The game's sounds and music: entries 102 to 123 of the packs, played through MMAPI. Each call
// checks enabled itself. Players may close themselves when they stop, so only the bytes are kept
// and each play makes a new player. Players throw freely, so every call into them is caught.
public final class SoundPlayer implements PlayerListener {
	public static boolean enabled;
	// Indexed by id - 102.
	private static byte[][] data = new byte[22][];
	/**
	 * At most one live player per id: play closes the previous one before it makes a new one.
	 */
	private static Player[] players = new Player[22];
	private static boolean[] playing = new boolean[22];
	private static SoundPlayer listener = new SoundPlayer();

	public static void loadSound(int id) {
		data[id - 102] = GameCanvas.readEntry(id);
	}

	public static void play(int id) {
		playMusic(id, 1);
	}

	// loops -1 repeats until stopped. id -1 is a level's "no music": nothing plays.
	public static void playMusic(int id, int loops) {
		if (!enabled || id == -1) {
			return;
		}
		stop(id);
		// If the id was never loaded, b is null; the throw that follows is caught, and nothing
		// plays.
		byte[] b = data[id - 102];
		try {
			// "MThd" starts a MIDI file; anything else is taken for WAV.
			Player p = Manager.createPlayer(new ByteArrayInputStream(b), b[0] == 'M' ? "audio/midi" : "audio/x-wav");
			players[id - 102] = p;
			p.addPlayerListener(listener);
			// Looping a sampled clip starts it at once, and a count of 1 would play it twice.
			if (loops != 1) {
				p.setLoopCount(loops);
			}
			p.start();
			// Set only once start has returned; if start throws, the player stays stored but does
			// not count as playing.
			playing[id - 102] = true;
		} catch (Throwable e) {
		}
	}

	// Stops and drops the player of one id; its bytes stay for the next play.
	public static void stop(int id) {
		Player p = players[id - 102];
		players[id - 102] = null;
		playing[id - 102] = false;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void stopAll() {
		// Ids 102 to 123 are the 22 slots.
		for (int id = 102; id < 124; id++) {
			stop(id);
		}
	}

	// Players are made afresh for each play, so freeing them is stopping them.
	public static void freeResources() {
		stopAll();
	}

	public static boolean isPlaying(int id) {
		return playing[id - 102];
	}

	public void playerUpdate(Player p, String event, Object eventData) {
		if (END_OF_MEDIA.equals(event)) {
			for (int i = 0; i < 22; i++) {
				// A player that a newer play of the same id has replaced matches no slot, so its
				// late event changes nothing.
				if (players[i] == p) {
					playing[i] = false;
				}
			}
		}
	}
}
