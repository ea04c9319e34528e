import org.microemu.MIDletBridge;

/**
 * Runs the game as a phone would, for the tests: MicroEmulator's headless host starts AppHost with
 * the game's classes and data pack and an empty record store in memory; keys go to the canvas, and
 * GameCanvas's fields are read back. One host per JVM (the pom forks one per test class).
 */
public class GameHost {
	static Class<?> game;
	static Object canvas;

	static void start() throws Exception {
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclasspath", "target/classes", "--propertiesjad", "game.jad", "AppHost" }));
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			if (MIDletBridge.getCurrentMIDlet() != null) {
				game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
				canvas = get("instance");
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
		return ((int[]) get("flags"))[getInt("sceneIndex")] & 0x7fffffff;
	}

	/** The UI layer of the state on top (a page's number). */
	static int layer() throws Exception {
		return ((int[]) get("commandList"))[getInt("sceneIndex")];
	}

	/** Waits until state is on top and has run its first update (its top bit set). */
	static int waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (((int[]) get("flags"))[getInt("sceneIndex")] != (state | 0x80000000)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		return top();
	}

	static void press(int key) throws Exception {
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
}
