import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The item panel (state 3), presenting a tool (state 13) and the reveal overlay (state 14), from
 * a new game in the lobby, as pack/pack.txt lays them out: the glove (evidence record 4) and the
 * lamp (item row 1, pair 7) picked up by their targets' scripts, the stain that wants the lamp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest extends GameHost {
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
		newGame();
	}

	/**
	 * Each record holds 12 shorts. The low byte of word 0 is what these tests check.
	 */
	static int cell(int record, int word) throws Exception {
		return ((short[]) get("caseObjects"))[record * 12 + word];
	}

	/** FIRE on target i; its script's notice (state 11) opens and FIRE closes it. */
	static void pickUp(int target) throws Exception {
		hover(target);
		press(-5);
		assertEquals(11, waitFor(11, 3000));
		// The notice grows for about half a second and takes no key until it is open.
		Thread.sleep(800);
		press(-5);
		assertEquals(2, waitFor(2, 3000));
	}

	@Test
	public void test1TheTargetsScriptsPickUpTheGloveAndTheLamp() throws Exception {
		pickUp(3);
		assertEquals(4, cell(4, 0) & 0xff);
		assertEquals(0, objectValue("levelObjects", 8, 6));
		pickUp(4);
		assertEquals(1, ((short[][]) get("itemTable"))[1][14] & 0xff);
	}

	@Test
	public void test2ThePanelShowsTheToolsAndTheEvidence() throws Exception {
		for (int twice = 0; twice < 2; twice++) {
			// Key 35, the '#' key, opens the panel and closes it again.
			press(35);
			assertEquals(3, waitFor(3, 3000));
			assertEquals(2, layer());
			// The groups: tools (0), suspects (1, none found: skipped), evidence (2).
			press(-5);
			assertEquals(3, waitFor(3, 3000));
			assertEquals(0, layer());
			// The kit's tools: the powder it came with and the lamp picked up.
			assertEquals(2, ((int[]) get("menuItemCounts"))[0]);
			// Both rows are drawn, from the top.
			Thread.sleep(300);
			assertEquals(0, ((int[]) get("menuScrollTops"))[0]);
			// A visible bottom of 1 with a top of 0 means both tool rows are drawn.
			assertEquals(1, ((int[]) get("menuVisibleBottoms"))[0]);
			press(-7);
			assertEquals(2, layer());
			press(-4);
			press(-5);
			assertEquals(3, waitFor(3, 3000));
			assertEquals(1, layer());
			assertEquals(1, getInt("panelItemCount"));
			assertEquals(2, ((int[]) get("menuItemCounts"))[0]);
			press(-7);
			press(35);
			assertEquals(2, waitFor(2, 3000));
		}
	}

	/** FIRE on the stain (target 5): the tools (state 13) open on row 0, the lamp it wants. */
	static void showTool(int down) throws Exception {
		hover(5);
		press(-5);
		assertEquals(13, waitFor(13, 3000));
		for (int i = 0; i < down; i++) {
			// While the list scrolls, the entry sliding in is drawn as a sprite of its own.
			game.getMethod("keyPressed", int.class).invoke(canvas, -2);
			int page = -1;
			// Polls every 20 ms for up to 500 ms until a page handle is set.
			for (int t = 0; t < 25 && (page = getInt("pageHandle")) == -1; t++)
				Thread.sleep(20);
			assertTrue(page >= 0 && (((byte[]) get("slotFlags"))[page] & 0x40) != 0);
			game.getMethod("keyReleased", int.class).invoke(canvas, -2);
			// Gives the scroll time to settle before the next step or FIRE.
			Thread.sleep(750);
		}
		press(-5);
	}

	@Test
	public void test3AWrongToolShowsItsTextTheRightOneRunsTheScript() throws Exception {
		showTool(1);
		// The powder: a notice (10250), and the list again.
		assertEquals(11, waitFor(11, 3000));
		short[] box = (short[]) get("dialogStack");
		assertEquals(10250, box[(getInt("dialogDepth") - 1) * 14]);
		Thread.sleep(800);
		press(-5);
		assertEquals(13, waitFor(13, 3000));
		assertEquals(0, cell(5, 0) & 0xff);
		// UP goes back to row 0, the lamp.
		press(-1);
		Thread.sleep(500);
		press(-5);
		// The lamp: the stain's script 22 opens the reveal overlay (mode 4, a band going down).
		assertEquals(14, waitFor(14, 3000));
		assertEquals(4, getInt("overlayMode"));
		// The band reaches the print (filter 3): its script 23 finds evidence 5 and ends the overlay.
		hold(-2, 1500);
		assertEquals(11, waitFor(11, 3000));
		assertEquals(4, cell(5, 0) & 0xff);
		Thread.sleep(800);
		press(-5);
		assertEquals(2, waitFor(2, 3000));
		assertEquals(0, getInt("filterType"));
	}

	@Test
	public void test4TheOverlayClosesOnTheRightSoftKeyAndThePanelHasBothFinds() throws Exception {
		// No DOWN: the lamp goes straight to the overlay, and the right soft key ends it before it
		// finds anything.
		showTool(0);
		assertEquals(14, waitFor(14, 3000));
		press(-7);
		assertEquals(2, waitFor(2, 3000));
		press(35);
		press(-4);
		press(-5);
		assertEquals(3, waitFor(3, 3000));
		assertEquals(2, getInt("panelItemCount"));
		press(-4);
		assertEquals(1, getInt("selectedItem"));
	}
}
