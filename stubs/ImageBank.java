// Stand-in for an outside add-on's hooks into the game: its start-up (loadStrings), its request
// to end the game (exitRequest, non-null ends the loop), a layout flag, and the size of the last
// text block GameCanvas.drawWrappedText laid out. Nothing of the game reads the last two.
public final class ImageBank {
	public static Object exitRequest;
	public static boolean fullScreen;
	public static int maxWidth;
	public static int blockHeight;

	public static void loadStrings() {
	}
}
