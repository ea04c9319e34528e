import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The office safe's code lock (the close-up, state 1) and the viewing room's panning view (state
 * 17), from the main menu through a new game, as pack/pack.txt lays them out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LockTest extends GameHost {
	/**
	 * One game serves all four tests, run in name order, and each test starts where the one before
	 * left it, so renaming a test can break the rest.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
		newGame();
		hover(1);
		fireAndEnter(10);
	}

	/** Event n (or 0x100 | n) is pending. */
	static boolean pending(int event) throws Exception {
		int[] queue = (int[]) get("eventQueue");
		// Only the first eventCount entries of the queue are searched. The count is read again on
		// every pass.
		for (int i = 0; i < getInt("eventCount"); i++) {
			// OR-ing 0x100 into both sides makes n and 0x100 | n compare equal, so either form of
			// an event matches.
			if ((queue[i] | 0x100) == (event | 0x100)) {
				return true;
			}
		}
		return false;
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
		}
	}

	@Test
	public void test1TheSafeOpensItsLockAndTheRightSoftKeyLeavesIt() throws Exception {
		// Twice, so the second pass shows that leaving with the right soft key leaves the lock
		// ready to open again.
		for (int i = 0; i < 2; i++) {
			hover(2);
			press(-5);
			assertEquals(1, waitFor(1, 5000));
			assertTrue((Boolean) get("codeLockArmed"));
			assertEquals(2, getInt("filterType"));
			// The cursor starts on key 1 (target 3), where the keypad cursor stands.
			assertEquals(3, getInt("hoverTarget"));
			press(-7);
			assertEquals(2, waitFor(2, 5000));
		}
	}

	@Test
	public void test2AWrongCodeGivesTheRetryAndEverySecondMissTheHint() throws Exception {
		hover(2);
		press(-5);
		assertEquals(1, waitFor(1, 5000));
		// to key 5, then 5555: a miss, the retry event (11)
		keys(-4, -2, -5, -5, -5, -5);
		assertEquals(1, top());
		assertTrue(pending(11));
		assertTrue(!pending(14));
		assertEquals(1, getInt("codeMissCount"));
		// the second miss gives the hint event (14)
		keys(-5, -5, -5, -5);
		assertTrue(pending(14));
		assertEquals(2, getInt("codeMissCount"));
		// 2222, the second code: a retry that is not counted as a miss
		keys(-1, -5, -5, -5, -5);
		assertEquals(2, getInt("codeMissCount"));
		assertEquals(1, top());
		// The display shows four empty digits again (animation 10).
		assertEquals(10, objectValue("levelObjects", 6, 5));
		// The mistakes leave nothing waiting: out, and in again on key 2 (target 4).
		press(-7);
		assertEquals(2, waitFor(2, 5000));
		assertEquals(-1, getInt("queuedAction"));
		hover(2);
		press(-5);
		assertEquals(1, waitFor(1, 5000));
		assertEquals(1, getInt("keypadCursor"));
		assertEquals(4, getInt("hoverTarget"));
	}

	@Test
	public void test3AfterAWrongCodeAndLeavingTheRightCodeOpensTheDrawerAndClosesTheLock() throws Exception {
		// from key 2: 1114, whose key 4 starts the script that waits for the success; then out
		keys(-3, -5, -5, -5, -2, -5);
		assertEquals(1, top());
		press(-7);
		assertEquals(2, waitFor(2, 5000));
		assertEquals(0, objectValue("levelObjects", 23, 6));
		// in again, on key 4: 1234
		hover(2);
		press(-5);
		assertEquals(1, waitFor(1, 5000));
		keys(-1, -5, -4, -5, -4, -5, -4, -2, -5);
		assertEquals(2, waitFor(2, 5000));
		assertEquals(2, objectValue("levelObjects", 23, 6));
		assertEquals(10, getInt("roomIndex"));
		// The drawer leads to the viewing room (scene 3).
		hover(15);
		fireAndEnter(3);
	}

	@Test
	public void test4ThePanningViewPansBothWaysAndStopsAtItsEnds() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The room's left soft key (the view's record 20) leaves no event behind for the view.
			press(-6);
			hover(0);
			press(-5);
			assertEquals(17, waitFor(17, 5000));
			assertEquals(6, objectValue("levelObjects", 9, 6));
			// Object 17 moves with object 7, so it must shift by the same amount. With x = 100,
			// panning to 30 moves object 17 by 30 - 100 = -70.
			int x = objectValue("levelObjects", 7, 2);
			int x17 = objectValue("levelObjects", 17, 2);
			hold(-3, 400);
			assertTrue(objectValue("levelObjects", 7, 2) < x);
			// Held long enough to reach the left end, where object 7 stops at 30. Its right end is
			// 160.
			hold(-3, 4000);
			assertEquals(30, objectValue("levelObjects", 7, 2));
			assertEquals(x17 + 30 - x, objectValue("levelObjects", 17, 2));
			// Twice as long as the way left, so the right end is surely reached.
			hold(-4, 8000);
			assertEquals(160, objectValue("levelObjects", 7, 2));
			assertEquals(x17 + 160 - x, objectValue("levelObjects", 17, 2));
			// The left soft key (record 20: action 34, event 20) leaves it.
			press(-6);
			assertEquals(2, waitFor(2, 5000));
			assertEquals(3, getInt("roomIndex"));
			assertEquals(0, objectValue("levelObjects", 9, 6));
		}
		// Nor does it leave one behind for the next room's minigames.
		press(-6);
		hover(1);
		fireAndEnter(10);
		assertTrue(!pending(20));
	}
}
