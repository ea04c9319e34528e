import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The interrogations (state 5), from a new game through the overview (scene 6) to suspect A
 * (scene 15, speaker 67) and suspect B (scene 16, speaker 68): a wrong answer shows its reply and
 * leaves the speaker's flag unset, the right one sets it, the overview reads it, and the talk's
 * menu leaves for the overview; a right answer that wants a find opens a speech box with a
 * choice: back to the topics, or the finds, where the glove answers the topic.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest extends GameHost {
	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
		newGame();
		// The glove (case object 4), which suspect B's topic 1 asks to be shown.
		PanelTest.pickUp(3);
		// Enter the overview (scene 6), where every test begins.
		hover(2);
		fireAndEnter(6);
	}

	/** Bit j of the speaker's answered flags (words 7-11 of its caseObjects record). */
	static boolean answered(int speaker, int j) throws Exception {
		// Records are 12 shorts with 16 flags per word; speaker 67, bit 1 gives index 67 * 12 + 7
		// = 811 and mask 1 << 1 = 2.
		return (((short[]) get("caseObjects"))[speaker * 12 + 7 + j / 16] & 1 << j % 16) != 0;
	}

	/** FIRE on an overview target: that suspect's talk on top, on layer 3, its two topics listed. */
	static void question(int target, int scene) throws Exception {
		hover(target);
		press(-5);
		assertEquals(5, waitFor(5, 10000));
		assertEquals(scene, getInt("roomIndex"));
		assertEquals(3, layer());
		assertEquals(2, ((int[]) get("menuItemCounts"))[3]);
	}

	/** Entry i of the list on screen (DOWN i times, then FIRE), once the list takes keys. */
	static void choose(int i) throws Exception {
		// Without this pause the list may not take keys yet and the first presses can be lost.
		Thread.sleep(600);
		for (int k = 0; k < i; k++) {
			press(-2);
		}
		press(-5);
	}

	/** A wrong answer: the speech box shows one of the speaker's five lines; FIRE closes it. */
	static void wrong(int firstLine) throws Exception {
		assertEquals(0, waitFor(0, 5000));
		// The line on show is the queue entry just before textQueuePos.
		int line = ((short[]) get("textQueue"))[getInt("textQueuePos") - 1];
		assertTrue(line >= firstLine && line < firstLine + 5);
		Thread.sleep(800);
		press(-5);
		assertEquals(5, waitFor(5, 5000));
		// The talk keeps its portrait under the box.
		assertTrue(get("talkPortrait") != null);
	}

	/** The right soft key opens the talk's menu; its second entry (leave) reopens the overview. */
	static void leave() throws Exception {
		press(-7);
		assertEquals(11, waitFor(11, 3000));
		choose(1);
		assertEquals(2, waitFor(2, 10000));
		assertEquals(6, getInt("roomIndex"));
	}

	@Test
	public void test1AWrongAnswerShowsItsLineAndTheRightOneSetsTheFlag() throws Exception {
		question(2, 15);
		// The list shows topic 1 first; its answers: wrong, then right.
		choose(0);
		choose(0);
		wrong(10757);
		assertFalse(answered(67, 1));
		choose(0);
		choose(1);
		// Gives the game time to set the flag before it is read.
		Thread.sleep(500);
		assertTrue(answered(67, 1));
		// Only the chosen topic's bit changes.
		assertFalse(answered(67, 0));
		leave();
		// The overview's trigger (speaker 67's flag 1) shows its sprite (slot 7).
		assertEquals(1, objectValue("levelObjects", 7, 6));
	}

	@Test
	public void test2TheSecondSuspectThenTheFirstAgain() throws Exception {
		question(3, 16);
		// Topic 0 (the list's second): wrong, then right.
		choose(1);
		choose(0);
		wrong(11013);
		assertFalse(answered(68, 0));
		choose(1);
		choose(1);
		Thread.sleep(500);
		assertTrue(answered(68, 0));
		leave();
		// The flag set in test1 survives leaving and reopening the talk.
		question(2, 15);
		assertTrue(answered(67, 1));
		leave();
	}

	/** Suspect B's topic 1: its right answer's box offers "show a find" and "back". */
	static void toTheChoice() throws Exception {
		choose(0);
		choose(0);
		assertEquals(0, waitFor(0, 5000));
		assertEquals(4, layer());
		// Lets the box settle before its choice takes keys.
		Thread.sleep(1200);
	}

	@Test
	public void test3TheChoiceBoxGoesBackOrToTheFinds() throws Exception {
		question(3, 16);
		toTheChoice();
		// The second entry, back: the talk returns and topic 1 stays unanswered.
		choose(1);
		assertEquals(5, waitFor(5, 3000));
		assertFalse(answered(68, 1));
		toTheChoice();
		choose(0);
		// The finds open on layer 1; FIRE shows the glove picked up in startHost and sets bit 1.
		assertEquals(3, waitFor(3, 3000));
		assertEquals(1, layer());
		press(-5);
		assertEquals(5, waitFor(5, 3000));
		assertTrue(answered(68, 1));
		leave();
	}

	@Test
	public void test4FromTheOverviewToARoomOnceTheTriggerHasRun() throws Exception {
		// Suspect A's topic 1 is answered (test1): the overview's trigger tests object 955 again
		// as the overview is left; the host's output stays clean (noException).
		hover(0);
		// A round trip through scene 9 leaves the overview, so its trigger runs.
		fireAndEnter(9);
		hover(2);
		fireAndEnter(6);
		hover(1);
		fireAndEnter(10);
	}
}
