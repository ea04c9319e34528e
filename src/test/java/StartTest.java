import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Starts the game as a phone would: MicroEmulator's headless host runs AppHost with the game's
 * classes and data pack, keys go to the canvas, and the state stack is read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
		return game.getField(name).get(null);
	}

	static boolean soundEnabled() throws Exception {
		return game.getClassLoader().loadClass("SoundPlayer").getField("enabled").getBoolean(null);
	}

	/** The state on top of the stack (the top bit marks a resumed entry). */
	static int top() throws Exception {
		return ((int[]) get("flags"))[(Integer) get("sceneIndex")] & 0x7fffffff;
	}

	/** Waits until state is on top and has run its first update (its top bit set). */
	static int waitFor(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (((int[]) get("flags"))[(Integer) get("sceneIndex")] != (state | 0x80000000)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		return top();
	}

	static void press(int key) throws Exception {
		game.getMethod("keyPressed", int.class).invoke(canvas, key);
		Thread.sleep(250);
		game.getMethod("keyReleased", int.class).invoke(canvas, key);
		Thread.sleep(250);
	}

	@Test
	public void test1SoundPromptSetsTheSoundToTheChosenOption() throws Exception {
		assertEquals(18, waitFor(18, 30000));
		boolean before = soundEnabled();
		// UP picks "on" and DOWN "off"; FIRE keeps the choice and opens the menu under the title
		// page (state 10, page 7).
		press(before ? -2 : -1);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(!before, soundEnabled());
	}

	@Test
	public void test2TitleOpensTheMainMenuWhoseSelectionMoves() throws Exception {
		press(-5);
		assertEquals(8, waitFor(8, 5000));
		int[] columns = (int[]) get("columnIndices");
		int before = columns[0];
		press(-2);
		assertEquals(before + 1, columns[0]);
	}

	@Test
	public void test3CreditsOpenFromTheMenuAndCloseBackToItTwice() throws Exception {
		// The second shown entry is the credits (menu 0 in pack/pack.txt); the menu comes back
		// with its first entry selected.
		press(-5);
		assertEquals(7, waitFor(7, 5000));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
		press(-2);
		press(-5);
		assertEquals(7, waitFor(7, 5000));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
	}
}
