import javax.microedition.lcdui.Graphics;

// Stand-in for an outside add-on's info screen (scene 9): it shows the text it is given, and
// any key closes it.
public final class InfoPanel {
	private static String text;

	public static void load(String title) {
		text = title;
	}

	// key is the screen's key code, 0 when no key was pressed; true closes the screen.
	public static boolean hasImage(int key) {
		return key != 0;
	}

	public static void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawString(text, 120, 160, Graphics.TOP | Graphics.HCENTER);
	}
}
