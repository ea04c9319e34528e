import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The save in RecordStore "CSI": progress made in a case, the game left and the program started
 * again on the same store, and "continue" bringing the case back; the exit ending the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHost {
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
	}

	@Test
	public void test1ContinueIsNotOfferedWithoutASaveAndTheMenuOutlivesAnInterruption() throws Exception {
		// The first entry is the new game: continue (entry 0 of menu 0) is hidden.
		assertEquals(1, ((short[][]) get("menuEntries"))[0][0]);
		// Hides and shows the canvas as an incoming call would. The menu must keep its five
		// entries and its selection.
		game.getMethod("hideNotify").invoke(canvas);
		game.getMethod("showNotify").invoke(canvas);
		Thread.sleep(500);
		// New game, credits, options, help, exit.
		assertEquals(5, ((int[]) get("menuItemCounts"))[0]);
		assertEquals(0, ((int[]) get("menuSelections"))[0]);
	}

	@Test
	public void test2ProgressIsSavedAndTheExitEndsTheMidlet() throws Exception {
		newGame();
		hover(0);
		press(-5);
		assertEquals(1, objectValue("levelObjects", 3, 6));
		// The pause menu's last entry quits to the main menu; its last entry, exit, ends the MIDlet.
		press(-7);
		waitFor(11, 3000);
		Thread.sleep(600);
		// UP wraps to the last entry, whichever bar buttons the room shows.
		press(-1);
		press(-5);
		assertEquals(8, waitFor(8, 5000));
		// UP from the first entry wraps to exit.
		press(-1);
		press(-5);
		long end = System.currentTimeMillis() + 5000;
		// Polls every 100 ms for up to 5 s until the current MIDlet is no longer the game's.
		while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppHost")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNotEquals("AppHost", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	@Test
	public void test3ContinueBringsTheCaseBack() throws Exception {
		restart();
		toMainMenu();
		assertEquals(4, ((short[][]) get("menuEntries"))[0][0]);
		press(-5);
		assertEquals(6, waitFor(6, 5000));
		Thread.sleep(1500);
		press(-5);
		assertEquals(2, waitFor(2, 5000));
		// The room and the object state are the ones saved in test2.
		assertEquals(9, getInt("roomIndex"));
		assertEquals(1, objectValue("levelObjects", 3, 6));
	}
}
