import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The start: the sound prompt, the title page, the main menu and the credits, as a player reaches
 * them (GameHost runs the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHost {
	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	static boolean soundEnabled() throws Exception {
		// Loaded through the game's class loader, so the static read is the running game's own;
		// null is the receiver because the field is static.
		return game.getClassLoader().loadClass("SoundPlayer").getField("enabled").getBoolean(null);
	}

	/** A pixel of the phone's screen as the host last showed it. */
	static int pixel(int x, int y) {
		// The display image holds one int per pixel, row after row, so (0, 164) is index 164 *
		// width; the mask drops the alpha byte to compare as 0xRRGGBB.
		MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		return screen.getData()[y * screen.getWidth() + x] & 0xffffff;
	}

	@Test
	public void test1SoundPromptSetsTheSoundToTheChosenOption() throws Exception {
		assertEquals(18, waitFor(18, 30000));
		// Read first, so the test always picks the opposite option and passes whichever way the
		// sound started.
		boolean before = soundEnabled();
		// UP picks "on" and DOWN "off"; FIRE keeps the choice and opens the menu under the title
		// page (state 10, page 7).
		press(before ? -2 : -1);
		// The chosen option's bar (y 158 or 178) starts at its gradient's first colour, 0xEE3 spread.
		assertTrue(pixel(0, 164) == 0xeeee33 || pixel(0, 184) == 0xeeee33);
		// FIRE comes only after the bar check, so that check sees the prompt and not the menu.
		press(-5);
		assertEquals(10, waitFor(10, 5000));
		assertEquals(!before, soundEnabled());
	}

	/**
	 * Starts where test1 left the game (state 10); NAME_ASCENDING keeps test1 first.
	 */
	@Test
	public void test2TitleOpensTheMainMenuWhoseSelectionMoves() throws Exception {
		press(-5);
		assertEquals(8, waitFor(8, 5000));
		int[] columns = (int[]) get("menuSelections");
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
		// DOWN back onto the credits, since the menu returned with its first entry selected.
		press(-2);
		press(-5);
		assertEquals(7, waitFor(7, 5000));
		press(-7);
		assertEquals(8, waitFor(8, 5000));
	}
}
