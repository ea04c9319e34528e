import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Speech boxes (state 0), message boxes and confirmations (state 11) and the pause menu, in the
 * first case.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxTest extends GameHost {
	/**
	 * The tests share one game and run in name order, each starting where the one before left off.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
		newGame();
	}

	@Test
	public void test1ASpeechBoxPagesThroughAndClosesBackToTheRoom() throws Exception {
		hover(1);
		fireAndEnter(10);
		// The desk's script (10) opens a speech of four lines: two pages of two.
		hover(0);
		press(-5);
		assertEquals(0, waitFor(0, 3000));
		Thread.sleep(800);
		// Its soft key does nothing: the box stays.
		press(-7);
		assertEquals(0, top());
		press(-5);
		// FIRE moves on two lines, LEFT (-3) goes back a page and RIGHT (-4) goes forward one.
		assertEquals(2, getInt("pageStartLine"));
		press(-3);
		assertEquals(0, getInt("pageStartLine"));
		press(-4);
		assertEquals(2, getInt("pageStartLine"));
		Thread.sleep(800);
		press(-5);
		assertEquals(2, waitFor(2, 3000));
		// FIRE on the last page closes the box, and the cursor still hovers the desk, target 0.
		assertEquals(0, getInt("hoverTarget"));
	}

	@Test
	public void test2TheLeftBarButtonOpensItsMessageBoxAndOkClosesIt() throws Exception {
		// 42 is the '*' key code.
		press(42);
		assertEquals(11, waitFor(11, 3000));
		press(-5);
		assertEquals(2, waitFor(2, 3000));
	}

	@Test
	public void test3ThePauseMenuGoesBackToTheGameAndQuitsToTheMainMenu() throws Exception {
		// With sound on, its first entry goes back to the game: the room has no music (-1).
		Field sound = game.getClassLoader().loadClass("SoundPlayer").getField("enabled");
		sound.setBoolean(null, true);
		// The right soft key (-7) opens the pause menu.
		press(-7);
		assertEquals(11, waitFor(11, 3000));
		press(-5);
		assertEquals(2, waitFor(2, 3000));
		sound.setBoolean(null, false);
		press(-7);
		assertEquals(11, waitFor(11, 3000));
		press(-7);
		assertEquals(2, waitFor(2, 3000));
		// The game goes on: the desk's script still opens its speech box.
		press(-5);
		assertEquals(0, waitFor(0, 3000));
		Thread.sleep(800);
		press(-5);
		Thread.sleep(800);
		press(-5);
		assertEquals(2, waitFor(2, 3000));
		// An interruption (the canvas hidden, then shown again) opens it too.
		game.getMethod("hideNotify").invoke(canvas);
		game.getMethod("showNotify").invoke(canvas);
		assertEquals(11, waitFor(11, 3000));
		// dialogStack holds 14 shorts per box; this reads entry 11 of the top one (at depth 1,
		// index 11).
		assertEquals(1, ((short[]) get("dialogStack"))[(getInt("dialogDepth") - 1) * 14 + 11]);
		Thread.sleep(600);
		// UP wraps to the last entry, quit.
		press(-1);
		press(-5);
		// State 8 is the main menu.
		assertEquals(8, waitFor(8, 5000));
	}

	@Test
	public void test4ANewGameOverASaveAsksFirst() throws Exception {
		// The menu now starts with "continue": the new game is the second entry.
		press(-2);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		press(-5);
		assertEquals(11, waitFor(11, 3000));
		// "No" goes back to the difficulties, "yes" starts the game.
		press(-2);
		press(-5);
		assertEquals(10, waitFor(10, 3000));
		press(-5);
		assertEquals(11, waitFor(11, 3000));
		press(-5);
		assertEquals(6, waitFor(6, 5000));
		// A fresh game starts in the lobby again.
		assertEquals(9, getInt("roomIndex"));
	}
}
