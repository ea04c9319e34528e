import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a case (pages 19-21: rating, parts, score) and the records per difficulty (page 22),
 * through the four cases of the pack, on the first difficulty (score scale 25).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest extends GameHost {
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
		newGame();
	}

	static int widget(int layer, int w) throws Exception {
		// Each layer is a short[] reached through Object[], with the value at word 1 of each
		// 8-short widget.
		return ((short[]) ((Object[]) get("layerWidgets"))[layer])[w * 8 + 1];
	}

	static short record(int difficulty, int c) throws Exception {
		return ((short[][]) get("bestScores"))[difficulty][c];
	}

	/** FIRE on the target, DOWN to the item's row of the list, FIRE to present it. */
	static void present(int target, int row) throws Exception {
		hover(target);
		press(-5);
		assertEquals(13, waitFor(13, 3000));
		for (int i = 0; i < row; i++) press(-2);
		// The list takes FIRE once its scroll has settled.
		for (int i = 0; i < 40 && getInt("listTargetPosition") != getInt("listPosition") && (Boolean) get("toolListScrolling"); i++)
			Thread.sleep(50);
		press(-5);
	}

	/** Page 19 (rating) and page 21 (score counted up): FIRE on each. */
	static void finish(int score) throws Exception {
		assertEquals(10, waitFor(10, 5000));
		assertEquals(19, layer());
		press(-5);
		assertEquals(21, layer());
		// The score counts up on the page; 1.5 s lets it reach its final value.
		Thread.sleep(1500);
		assertEquals(score, widget(21, 16));
		press(-5);
	}

	@Test
	public void test1ACaseEndsWithTheScoreAndRatingItComputesAndStoresTheRecord() throws Exception {
		hover(1);
		fireAndEnter(10);
		// The office's file (target 17) wants item 0: one hit of one (part 100 of 100, weight 25) at
		// scale 25.
		present(17, 0);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(19, layer());
		assertEquals(6156, widget(19, 7));
		// 100 of 100 at weight 25 and scale 25 gives 25 × 25 = 625.
		assertEquals(625, ((short[]) get("caseScores"))[0]);
		assertEquals(625, record(0, 0));
		press(-5);
		assertEquals(21, layer());
		assertEquals(10, widget(21, 10));
		Thread.sleep(1500);
		assertEquals(625, widget(21, 16));
		// The script goes on to the second case (room 11) and saves the record with the game.
		press(-5);
		assertEquals(2, waitFor(2, 10000));
		assertEquals(11, getInt("roomIndex"));
		byte[] save = (byte[]) get("saveBuffer");
		// Stored little-endian: 625 = 0x0271, so save[74] is 0x71 and save[75] is 0x02.
		assertEquals(625, (save[74] & 0xff) | save[75] << 8);
	}

	@Test
	public void test2TheFourthCaseShowsTheRecordsThenTheCreditsAndTheMenu() throws Exception {
		present(0, 1);
		finish(625);
		assertEquals(2, waitFor(2, 10000));
		present(0, 0);
		finish(625);
		assertEquals(2, waitFor(2, 10000));
		present(0, 1);
		// The last case has its own ratings.
		assertEquals(10, waitFor(10, 5000));
		assertEquals(6164, widget(19, 7));
		press(-5);
		press(-5);
		assertEquals(22, layer());
		// 2500 is the four cases at 625 each.
		assertEquals(2500, widget(22, 21));
		// RIGHT moves to the next difficulty, which has no score.
		press(-4);
		assertEquals(6151, widget(22, 7));
		assertEquals(0, widget(22, 21));
		press(-3);
		press(-5);
		// Room 0: its loading screen, then the credits over it.
		assertEquals(0, getInt("roomIndex"));
		assertEquals(6, waitFor(6, 5000));
		Thread.sleep(1500);
		press(-5);
		assertEquals(7, waitFor(7, 5000));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
	}

	@Test
	public void test3TheMenuOpensTheRecordsOnceAScoreExists() throws Exception {
		assertEquals(4, ((short[][]) get("menuEntries"))[0][16]);
		// continue, new game, credits, records
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(22, layer());
		assertEquals(625, widget(22, 9));
		press(-5);
		assertEquals(8, waitFor(8, 5000));
		// The flag is cleared once the records page goes back to the menu.
		assertFalse((Boolean) get("recordsFromMenu"));
	}

	@Test
	public void test4AfterARestartTheDifficultyPageMarksTheFinishedDifficulty() throws Exception {
		// Starts the program again on the same store, so the finished case comes from the save.
		restart();
		toMainMenu();
		// A new game over the save: the second entry; the first difficulty is marked finished (8).
		press(-2);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(8, ((short[][]) get("menuEntries"))[2][0]);
		assertEquals(4, ((short[][]) get("menuEntries"))[2][4]);
	}

	@Test
	public void test5AWorseScoreLeavesTheRecord() throws Exception {
		// The first difficulty, "yes".
		press(-5);
		assertEquals(11, waitFor(11, 3000));
		press(-5);
		assertEquals(6, waitFor(6, 5000));
		Thread.sleep(1500);
		press(-5);
		assertEquals(2, waitFor(2, 5000));
		hover(1);
		fireAndEnter(10);
		// The wrong item first: its message, then the right one.
		present(17, 1);
		assertEquals(11, waitFor(11, 3000));
		Thread.sleep(800);
		press(-5);
		assertEquals(13, waitFor(13, 3000));
		press(-1);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		// With the wrong item presented first, the case scores 312, half of 625 rounded down. The
		// record of 625 stays.
		assertEquals(312, ((short[]) get("caseScores"))[0]);
		assertEquals(625, record(0, 0));
		assertTrue(widget(19, 7) == 6156);
	}
}
