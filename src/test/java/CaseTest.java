import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first case, from the main menu: the difficulty page, the lobby (room 9) with its objects,
 * the office (room 10) and the overview (scene 6), as pack/pack.txt lays them out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaseTest extends GameHost {
	/**
	 * The tests share one game and run in name order; each one depends on the state the one before
	 * left.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
	}

	@Test
	public void test1TheDifficultyPageOpensAndItsSoftKeyGoesBack() throws Exception {
		// With no save, the menu's first entry is the new game.
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(26, layer());
		press(-7);
		assertEquals(8, waitFor(8, 5000));
	}

	@Test
	public void test2ADifficultyStartsTheGameInTheLobby() throws Exception {
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		press(-5);
		// The loading screen waits for FIRE, then the first room (scene 9) is on top.
		assertEquals(6, waitFor(6, 5000));
		assertEquals(9, getInt("roomIndex"));
		Thread.sleep(1500);
		press(-5);
		assertEquals(2, waitFor(2, 5000));
		assertEquals(0, ((short[]) get("scoreStats"))[16]);
	}

	@Test
	public void test3TheCursorMovesAndTheCameraFollows() throws Exception {
		int x = getInt("cursorPosX");
		int camera = getInt("cameraCenterX");
		hold(-4, 1500);
		// Holding RIGHT for 1.5 s moves the cursor more than 60 px.
		assertTrue(getInt("cursorPosX") > x + 60);
		assertTrue(getInt("cameraCenterX") > camera);
		hold(-3, 1500);
		assertTrue(getInt("cameraCenterX") < 200);
	}

	@Test
	public void test4FireOnTheFloorDoesNothingAndOnTheClueRunsItsScript() throws Exception {
		// -1 means no target is hovered; FIRE then leaves the object in slot 3 hidden.
		assertEquals(-1, getInt("hoverTarget"));
		press(-5);
		assertEquals(0, objectValue("levelObjects", 3, 6));
		assertEquals(9, getInt("roomIndex"));
		// The clue's script (1) shows the hidden object in slot 3.
		hover(0);
		press(-5);
		assertEquals(1, objectValue("levelObjects", 3, 6));
		// Its box grows 2 px a step across (10 steps) and 2 down (2 steps), to the full 20 by 4.
		Thread.sleep(1000);
		// 10 steps of 2 px give the full width of 20.
		assertEquals(20, ((int[]) get("effectBoxes"))[3]);
		// Run again, it skips its first-run section, operands and all, and still shows the object.
		press(-5);
		assertEquals(1, objectValue("levelObjects", 3, 6));
	}

	@Test
	public void test5TheDoorLeadsToTheOfficeAndBack() throws Exception {
		hover(1);
		fireAndEnter(10);
		assertEquals(931, objectValue("targets", 0, 1));
		// The office has its own tile map: 10 columns (the lobby's has 20).
		assertEquals(10, ((int[]) get("columnCounts"))[0]);
		hover(1);
		fireAndEnter(9);
		// The lobby keeps what the clue showed.
		assertEquals(1, objectValue("levelObjects", 3, 6));
	}

	@Test
	public void test6TheOverviewOpensAndLeadsToTheRooms() throws Exception {
		hover(2);
		fireAndEnter(6);
		hover(1);
		fireAndEnter(10);
		hover(1);
		fireAndEnter(9);
		hover(2);
		fireAndEnter(6);
		hover(0);
		// Each step asserts the room it reaches, so this walks every link between the three.
		fireAndEnter(9);
	}
}
