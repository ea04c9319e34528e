import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the main menu: the options (state 10, page 23), help (the topics box, state 11, then page
 * 24) and, with Flags.extraMode on, the add-on's info panel (state 9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends GameHost {
	/**
	 * The text ids the rows show for on and off.
	 */
	static final int ON = 4361, OFF = 4356;

	@BeforeClass
	public static void startHost() throws Exception {
		start();
		toMainMenu();
	}

	static Class<?> sound() throws Exception {
		return game.getClassLoader().loadClass("SoundPlayer");
	}

	/** The value (text id) of widget w on layer 23 or 24. */
	static int widget(int layer, int w) throws Exception {
		// Each widget holds 8 shorts with its value at word 1, so widget 13 is at index 105.
		return ((short[][]) get("layerWidgets"))[layer][w * 8 + 1];
	}

	/** Waits for a box (state 11) and for its opening, during which it takes no keys. */
	static int box() throws Exception {
		int top = waitFor(11, 5000);
		Thread.sleep(600);
		return top;
	}

	/** Without a save the menu shows: new game, credits, options, help, exit. */
	static void openEntry(int shown) throws Exception {
		// A menu uncovered again keeps its top bit: give it time to lay out (which clears the keys).
		Thread.sleep(600);
		// The number of DOWN presses from the first entry. Without a save, 2 reaches the options.
		for (int i = 0; i < shown; i++) {
			press(-2);
		}
		press(-5);
	}

	@Test
	public void test1OptionsSetSoundAndAnAssistAndShowThemWhenOpenedAgain() throws Exception {
		openEntry(2);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(23, layer());
		// The current state is read first, so the test works whichever way it starts and sets it
		// back at the end.
		boolean sound = sound().getField("enabled").getBoolean(null);
		int bits = getInt("savedFlags");
		assertEquals(sound ? ON : OFF, widget(23, 12));
		assertEquals((bits & 4) != 0 ? ON : OFF, widget(23, 13));
		// FIRE switches the sound at once.
		press(-5);
		assertEquals(!sound, sound().getField("enabled").getBoolean(null));
		// The first assist (bit 4) is set only when the page is left with its soft key.
		press(-2);
		assertEquals(1, getInt("cursorSlot"));
		press(-5);
		assertEquals((bits & 4) != 0 ? OFF : ON, widget(23, 13));
		assertEquals(bits, getInt("savedFlags"));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
		// XOR 4 flips only the first assist's bit.
		assertEquals(bits ^ 4, getInt("savedFlags"));
		assertEquals(!sound, sound().getField("enabled").getBoolean(null));
		// Opened again (the menu comes back on its first entry), the rows show what was set; FIRE
		// on them sets them back.
		openEntry(2);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(!sound ? ON : OFF, widget(23, 12));
		assertEquals((bits & 4) != 0 ? OFF : ON, widget(23, 13));
		// The click it plays (116) is a WAV, as SoundPlayer hands it to MMAPI.
		byte[] click = (byte[]) game.getMethod("readEntry", int.class).invoke(null, 116);
		// getAudioFileFormat throws UnsupportedAudioFileException when no reader knows the bytes.
		assertNotNull(AudioSystem.getAudioFileFormat(new ByteArrayInputStream(click)));
		// FIRE switches the sound back, DOWN and FIRE switch the assist back, and the right soft
		// key saves.
		press(-5);
		press(-2);
		press(-5);
		press(-7);
		assertEquals(8, waitFor(8, 5000));
		assertEquals(bits, getInt("savedFlags"));
		assertEquals(sound, sound().getField("enabled").getBoolean(null));
	}

	@Test
	public void test3HelpPagesMoveWithinTheirTopic() throws Exception {
		openEntry(3);
		assertEquals(11, box());
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(24, layer());
		// Topic 0, pages 0 and 1 (entry 57): their headings; RIGHT and LEFT wrap within the topic.
		assertEquals(15 << 8 | 22, widget(24, 9));
		// UP and DOWN scroll the page's text (its first line), within the lines that do not fit.
		press(-2);
		assertEquals(1, getInt("textScrollLine"));
		assertEquals(15 << 8 | 22, widget(24, 9));
		press(-1);
		press(-1);
		assertEquals(0, getInt("textScrollLine"));
		press(-4);
		assertEquals(15 << 8 | 23, widget(24, 9));
		press(-4);
		assertEquals(15 << 8 | 22, widget(24, 9));
		// LEFT from the first page wraps to the last one.
		press(-3);
		assertEquals(15 << 8 | 23, widget(24, 9));
		// Back to the topics, the second topic.
		press(-7);
		assertEquals(11, box());
		press(-2);
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(15 << 8 | 24, widget(24, 9));
		assertEquals(4360, widget(24, 6));
		press(-4);
		assertEquals(15 << 8 | 25, widget(24, 9));
		press(-7);
		assertEquals(11, box());
		press(-7);
		assertEquals(8, waitFor(8, 5000));
	}

	@Test
	public void test4TheInfoPanelOpensWithTheAddOnsFlagAndAnyKeyClosesIt() throws Exception {
		// The flag is set through the game's own class loader, so the running game sees it.
		game.getClassLoader().loadClass("Flags").getField("extraMode").setBoolean(null, true);
		// The menu reads the flag when it opens: through the credits and back.
		openEntry(1);
		assertEquals(7, waitFor(7, 5000));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
		// New game, the add-on's entry, ...
		openEntry(1);
		assertEquals(9, waitFor(9, 5000));
		// DOWN closes the panel, and FIRE below closes it too.
		press(-2);
		assertEquals(8, waitFor(8, 5000));
		openEntry(1);
		assertEquals(9, waitFor(9, 5000));
		press(-5);
		assertEquals(8, waitFor(8, 5000));
	}
}
