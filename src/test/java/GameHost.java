import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;

import org.junit.AfterClass;

import org.microemu.MIDletBridge;

/**
 * Runs the game as a phone would, for the tests: MicroEmulator's headless host starts AppHost with
 * the game's classes and data pack and an empty record store in memory; keys go to the canvas, and
 * GameCanvas's fields are read back. One host per JVM (the pom forks one per test class).
 */
public class GameHost {
	/**
	 * GameCanvas as loaded by the MIDlet's class loader; its fields are reached by reflection,
	 * since the test's own loader has other copies of the classes.
	 */
	static Class<?> game;
	static Object canvas;

	/** What the host printed on its error stream: an exception the game threw shows there. */
	static ByteArrayOutputStream errors = new ByteArrayOutputStream();

	@AfterClass
	public static void noException() {
		// Any byte on the error stream fails the test class.
		assertEquals("", errors.toString());
	}

	static void start() throws Exception {
		final PrintStream err = System.err;
		// Tees the error stream: it is still printed, and also kept for noException.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				errors.write(b);
			}
		}, true));
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclasspath", "target/classes", "--propertiesjad", "game.jad", "AppHost" }));
		// A daemon, so the emulator thread does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s until GameCanvas.instance is set.
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			if (MIDletBridge.getCurrentMIDlet() != null) {
				game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
				canvas = get("instance");
			}
		}
	}

	/** Ends the game as its exit does, then starts AppHost again in the same host and store. */
	static void restart() throws Exception {
		Object before = canvas;
		canvas = null;
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			if (MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppHost")) {
				game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
				Object now = get("instance");
				// The old instance can still be visible just after the restart, so only a
				// different one counts.
				canvas = now != before ? now : null;
			}
		}
	}

	static Object get(String name) throws Exception {
		return game.getField(name).get(null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** The state on top of the stack (the top bit marks a resumed entry). */
	static int top() throws Exception {
		// The mask clears the top bit that marks a resumed entry.
		return ((int[]) get("sceneStack"))[getInt("sceneIndex")] & 0x7fffffff;
	}

	/** The UI layer of the state on top (a page's number). */
	static int layer() throws Exception {
		return ((int[]) get("sceneLayers"))[getInt("sceneIndex")];
	}

	/** Waits until state is on top and has run its first update (its top bit set). */
	static int waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// A negative sceneIndex means an empty stack. The wait is for the exact value with the top
		// bit set (state 2 is 0x80000002); after a timeout, whatever is on top is returned, so the
		// assert shows the actual state.
		while ((getInt("sceneIndex") < 0 || ((int[]) get("sceneStack"))[getInt("sceneIndex")] != (state | 0x80000000))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		return top();
	}

	static void press(int key) throws Exception {
		// A press holds for 250 ms and then waits 250 ms after the release.
		hold(key, 250);
	}

	static void hold(int key, long ms) throws Exception {
		game.getMethod("keyPressed", int.class).invoke(canvas, key);
		Thread.sleep(ms);
		game.getMethod("keyReleased", int.class).invoke(canvas, key);
		Thread.sleep(250);
	}

	/** From the sound prompt to the main menu: FIRE keeps the sound choice, FIRE closes the title. */
	static void toMainMenu() throws Exception {
		waitFor(18, 30000);
		press(-5);
		waitFor(10, 5000);
		press(-5);
		waitFor(8, 5000);
	}

	/** From the main menu with no save: a new game at the first difficulty, into the lobby. */
	static void newGame() throws Exception {
		press(-5);
		waitFor(10, 5000);
		press(-5);
		waitFor(6, 5000);
		Thread.sleep(1500);
		press(-5);
		assertEquals(2, waitFor(2, 5000));
	}

	/** Header value i (0 type, 1 id, 2 x, 3 y, 6 state) of object slot in the current group. */
	static int objectValue(String list, int slot, int i) throws Exception {
		Object group = Array.get(get(list), getInt("activeLevel"));
		Object actor = Array.get(group, slot);
		return Array.getShort(actor.getClass().getField("values").get(actor), i);
	}

	static int targetParam(int target, int i) throws Exception {
		Object actor = Array.get(Array.get(get("targets"), getInt("activeLevel")), target);
		return Array.getShort(actor.getClass().getField("params").get(actor), i);
	}

	/** Steers the cursor with the arrows until it hovers target (its index in the room's list). */
	static void hover(int target) throws Exception {
		for (int i = 0; i < 60 && getInt("hoverTarget") != target; i++) {
			// Aims at the target's centre, using params 3 and 4 as width and height.
			int dx = objectValue("targets", target, 2) + targetParam(target, 3) / 2 - getInt("cursorPosX");
			int dy = objectValue("targets", target, 3) + targetParam(target, 4) / 2 - getInt("cursorPosY");
			boolean across = Math.abs(dx) >= Math.abs(dy);
			int key = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
			// Moves along the larger axis first, holding 40 ms plus 3 ms per pixel, at most 400:
			// dx 50 gives 190 ms. It makes at most 60 tries.
			hold(key, Math.min(400, 40 + Math.abs(across ? dx : dy) * 3));
		}
		assertEquals(target, getInt("hoverTarget"));
	}

	/** FIRE, and the loader until the room it opened is on top. */
	static void fireAndEnter(int room) throws Exception {
		press(-5);
		// FIRE sets roomIndex at once, before the loader finishes; the wait that follows is for
		// the room's state 2.
		assertEquals(room, getInt("roomIndex"));
		assertEquals(2, waitFor(2, 10000));
	}
}
