import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lab (scene 5) and its two minigames, from a new game: the office's door to the lab; a tool
 * opens the evidence panel with its action type; the print, used there, opens the compare (state
 * 15) or the memory pairs (state 16); each is lost once and won once and goes back to the lab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest extends GameHost {
	// The lab's targets: 1 the memory tool, 3 the compare tool. Case object 40 is the print.
	static final int MEMORY_TOOL = 1, COMPARE_TOOL = 3, PRINT = 40;

	/**
	 * Only the menu is reached here. test1 starts the new game that the later tests go on with.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
	}

	static int param(String list, int i, int k) throws Exception {
		// Reads params[k] of object i in the active level's group of the named list, through
		// reflection.
		Object a = Array.get(Array.get(get(list), getInt("activeLevel")), i);
		return Array.getShort(a.getClass().getField("params").get(a), k);
	}

	/** FIRE on a lab tool, then FIRE in the evidence panel on its first item (the print). */
	static void openMinigame(int tool, int state) throws Exception {
		hover(tool);
		press(-5);
		assertEquals(3, waitFor(3, 5000));
		press(-5);
		assertEquals(state, waitFor(state, 10000));
		assertEquals(PRINT, getInt("selectedCaseObject"));
	}

	/** Waits for the next dialog and returns its title text. */
	static int dialog() throws Exception {
		return dialog(15000);
	}

	static int dialog(long ms) throws Exception {
		assertEquals(11, waitFor(11, ms));
		// The dialog opens over about half a second and takes no key until then. Each dialog holds
		// 14 shorts with its title first, so at depth 2 the title is at index 14.
		Thread.sleep(600);
		return ((short[]) get("dialogStack"))[(getInt("dialogDepth") - 1) * 14];
	}

	/** FIRE on dialog after dialog: the titles shown, until the state given is on top again. */
	static String closeDialogs(int state) throws Exception {
		StringBuilder titles = new StringBuilder();
		// There is no cap on the dialogs: this returns only once the given state is back on top.
		while (top() != state) {
			titles.append(dialog()).append(' ');
			press(-5);
			// Waits at most 1.5 s. If another dialog opened instead, the loop reads it next.
			waitFor(state, 1500);
		}
		return titles.toString().trim();
	}

	static void backInTheLab() throws Exception {
		assertEquals(2, waitFor(2, 10000));
		assertEquals(5, getInt("roomIndex"));
		assertEquals(0, getInt("activeLevel"));
		// The lab's own objects are back as they were: its level object, sprites and targets.
		assertEquals(970, objectValue("levelObjects", 0, 1));
		for (int i = 1; i <= 5; i++) {
			assertEquals(1, objectValue("levelObjects", i, 6));
		}
		assertEquals(6, Array.getLength(Array.get(get("targets"), 0)));
	}

	static short cellFlags(int record) throws Exception {
		return ((short[]) get("caseObjects"))[record * 12];
	}

	static void tap(int key) throws Exception {
		// Sends the press and the release straight to the canvas, 80 ms apart, then gives the game
		// 120 ms to act.
		game.getMethod("keyPressed", int.class).invoke(canvas, key);
		Thread.sleep(80);
		game.getMethod("keyReleased", int.class).invoke(canvas, key);
		Thread.sleep(120);
	}

	/** Moves the memory cursor over the grid to card index. */
	static void goTo(int index) throws Exception {
		int cols = ((Number) get("boardColumns")).intValue();
		// Capped at 20 steps, so a cursor that never arrives fails the assert below rather than
		// hanging.
		for (int n = 0; n < 20 && getInt("hoverTarget") != index; n++) {
			int at = getInt("hoverTarget");
			// Only RIGHT changes the column, so reaching a column to the left relies on the cursor
			// wrapping round. After that, DOWN or UP changes the row.
			tap(at % cols != index % cols ? -4 : at / cols < index / cols ? -2 : -1);
		}
		assertEquals(index, getInt("hoverTarget"));
	}

	static int face(int card) throws Exception {
		return param("spriteObjects", card, 3);
	}

	/** The first colour the card paints, drawn alone as the room draws it. */
	static int colour(int card) throws Exception {
		// The image is screen-sized, so the card is drawn at its room position.
		Image image = Image.createImage(240, 320);
		Object a = Array.get(Array.get(get("spriteObjects"), getInt("activeLevel")), card);
		a.getClass().getMethod("draw", Graphics.class, int.class).invoke(a, image.getGraphics(), 0);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			// The top-left pixel is taken as background. If every pixel matches it, that colour is
			// returned.
			if (rgb[i] != rgb[0]) {
				return rgb[i];
			}
		}
		return rgb[0];
	}

	@Test
	public void test1ANewGameReachesTheLabThroughTheOffice() throws Exception {
		newGame();
		hover(1);
		fireAndEnter(10);
		// The office's door to the lab is its target 16.
		hover(16);
		fireAndEnter(5);
		// Scene 5 loads the compare (row 7) into group 1 and the memory pairs (row 8) into group 2.
		// The print is found here (evidence 40), with its notice.
		hover(5);
		press(-5);
		assertEquals(11, waitFor(11, 3000));
		Thread.sleep(800);
		press(-5);
		assertEquals(2, waitFor(2, 3000));
		assertEquals(4, cellFlags(PRINT));
		Object[] groups = (Object[]) get("levelObjects");
		Object compare = Array.get(groups[1], 0);
		assertEquals(985, ((short[]) compare.getClass().getField("values").get(compare))[1]);
		assertEquals(77, Array.getLength(groups[2]));
	}

	@Test
	public void test2AWrongCompareLoses() throws Exception {
		openMinigame(COMPARE_TOOL, 15);
		assertEquals(7, getInt("roomIndex"));
		assertEquals(1, getInt("activeLevel"));
		// The print and two candidates of its kind; the first one shown is never its match.
		assertEquals(3, ((int[]) get("compareEvidence")).length);
		assertTrue(((int[]) get("compareMapIds"))[0] != ((int[]) get("compareMapIds"))[1]);
		// The pair is drawn into the tile buffer: the print's map left, the candidate's right.
		short[][] pair = (short[][]) ((Object[]) get("mapLayers"))[1];
		assertEquals(8, pair[0].length);
		Object sheet = get("scrollBuffer");
		int[] rgb = new int[1];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 8; col++) {
				sheet.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class,
						int.class, int.class).invoke(sheet, rgb, 0, 1, col * 24 + 12, row * 24 + 12, 1, 1);
				// Samples the middle of each 24-pixel tile, for example (84, 36) for column 3, row
				// 1. Tile value 0 is dark and any other is light; the alpha byte is masked off.
				assertEquals(pair[row][col] == 0 ? 0x202020 : 0xe0e0e0, rgb[0] & 0xffffff);
			}
		}
		// FIRE claims that they match: 6913 and 6925 say it is wrong, then the lost dialog's entry
		// leaves.
		press(-5);
		assertEquals("6925 6913 " + (1 << 8 | 51), closeDialogsUntilMenu());
		press(-5);
		backInTheLab();
		assertEquals(4, cellFlags(PRINT));
	}

	/** Closes the result dialogs and stops at the lost dialog (template 2, menu 25). */
	static String closeDialogsUntilMenu() throws Exception {
		StringBuilder titles = new StringBuilder();
		// At most five dialogs are read. If the lost dialog never comes, its title is missing and
		// the caller's assert fails.
		for (int i = 0; i < 5; i++) {
			int title = dialog();
			titles.append(title);
			// Stops before pressing FIRE on the lost dialog, so the caller's own FIRE answers it.
			if (title == (1 << 8 | 51)) {
				break;
			}
			titles.append(' ');
			press(-5);
		}
		return titles.toString();
	}

	@Test
	public void test3ACompareIsWonByPassingTheOtherPrintAndClaimingTheMatch() throws Exception {
		openMinigame(COMPARE_TOOL, 15);
		// The time runs out on the first candidate (template 1): that claims no match, which is
		// right (6921), and the next candidate is shown.
		assertEquals(1 << 8 | 50, dialog());
		press(-5);
		assertEquals(6921, dialog());
		press(-5);
		assertEquals(15, waitFor(15, 3000));
		assertEquals(2, getInt("revealedCount"));
		// FIRE on the match: 6921 and 6917, and the compare leaves by itself (event 20).
		press(-5);
		assertEquals("6921 6917", closeDialogs(2));
		backInTheLab();
		// The print is marked compared (520: loader and room read it through checkOpenedObjects).
		assertEquals(520, cellFlags(PRINT));
	}

	@Test
	public void test4AWrongPairTurnsBackAndAllPairsWin() throws Exception {
		openMinigame(MEMORY_TOOL, 16);
		assertEquals(8, getInt("roomIndex"));
		assertEquals(2, getInt("activeLevel"));
		Thread.sleep(500);
		int cards = ((Number) get("boardColumns")).intValue() * ((Number) get("boardRows")).intValue();
		assertEquals(12, cards);
		// A wrong pair: both cards turn face down again (animation 3) and count one try, no hit.
		int other = 1;
		// Any card whose face differs from card 0 gives the wrong pair.
		while (face(other) == face(0)) {
			other++;
		}
		goTo(0);
		tap(-5);
		assertEquals(1, objectValue("spriteObjects", 0, 5));
		goTo(other);
		tap(-5);
		assertEquals(0, objectValue("spriteObjects", 0, 5));
		// The pair is judged after a pause; 1.5 s lets both cards turn back to 3.
		Thread.sleep(1500);
		assertEquals(3, objectValue("spriteObjects", 0, 5));
		assertEquals(3, objectValue("spriteObjects", other, 5));
		short[] counts = (short[]) get("scoreStats");
		assertEquals(1, counts[1]);
		assertEquals(0, counts[0]);
		// Every pair: matched cards stay open (animation 2).
		for (int i = 0; i < cards; i++) {
			// Cards already open (not 3) are skipped.
			if (objectValue("spriteObjects", i, 5) != 3) {
				continue;
			}
			// The search starts after i: any card before i with the same face has already been
			// matched.
			int j = i + 1;
			while (face(j) != face(i) || objectValue("spriteObjects", j, 5) != 3) {
				j++;
			}
			goTo(i);
			tap(-5);
			goTo(j);
			tap(-5);
			assertEquals(2, objectValue("spriteObjects", i, 5));
			assertEquals(2, objectValue("spriteObjects", j, 5));
		}
		// Open, a card shows its face: its pair's colour, and another face's another colour.
		int pair = 1;
		while (face(pair) != face(0)) {
			pair++;
		}
		assertEquals(colour(0), colour(pair));
		assertTrue(colour(0) != colour(other));
		assertEquals(6916, dialog());
		press(-5);
		assertEquals(16, waitFor(16, 3000));
		// RSK leaves.
		press(-7);
		backInTheLab();
	}

	@Test
	public void test5TheMemoryTimeRunsOut() throws Exception {
		openMinigame(MEMORY_TOOL, 16);
		// The cursor left on the last card (a target the lab does not have).
		Thread.sleep(500);
		goTo(11);
		// 6 pairs at 8 s each: 48 s on the easy difficulty, then 6915 and the lost dialog.
		assertEquals(6915, dialog(60000));
		press(-5);
		assertEquals(1 << 8 | 51, dialog());
		press(-5);
		backInTheLab();
	}
}
