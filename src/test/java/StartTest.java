import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the game as a phone would: MicroEmulator's headless host runs AppHost with the game's
 * classes and data pack, keys go to the canvas, and the state stack is read back.
 */
public class StartTest {
	static Class<?> game;
	static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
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
		Field f = game.getField(name);
		return f.get(null);
	}

	/** The state on top of the stack (the top bit marks a resumed entry). */
	static int top() throws Exception {
		return ((int[]) get("flags"))[(Integer) get("sceneIndex")] & 0x7fffffff;
	}

	static int waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (top() != state && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return top();
	}

	static void press(int key) throws Exception {
		game.getMethod("keyPressed", int.class).invoke(canvas, key);
		Thread.sleep(250);
		game.getMethod("keyReleased", int.class).invoke(canvas, key);
		Thread.sleep(250);
	}

	@Test
	public void reachesTheMainMenu() throws Exception {
		assertEquals(18, waitFor(18, 30000));
		// FIRE answers the sound prompt; the menu opens under the title page (state 10, page 7),
		// which FIRE closes.
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		press(-5);
		assertEquals(8, waitFor(8, 5000));
		int[] columns = (int[]) get("columnIndices");
		int before = columns[0];
		press(-2);
		assertNotEquals(before, columns[0]);
	}
}
