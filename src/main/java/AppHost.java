import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet. It creates the canvas and the game thread once, and maps the life cycle onto
// GameCanvas.appPaused and the scene's hide (6) and show (7) phases. GameCanvas calls all three
// methods without a try, so none declares MIDletStateChangeException.
public final class AppHost extends MIDlet {
	// pauseApp ran phase 6 and startApp has not yet run phase 7
	private static boolean hidden;
	/**
	 * Once set, this is never cleared, so pauseApp runs no further phase 6.
	 */
	private static boolean destroyed;

	// Also reached from showNotify, even before the first call has returned.
	public final void startApp() {
		if (GameCanvas.instance == null) {
			// midlet first: the constructor and showNotify use it. setCurrent once only, as a
			// second call makes the emulator hide and show the canvas again and again.
			GameCanvas.midlet = this;
			Display.getDisplay(this).setCurrent(new GameCanvas());
			// The field is set before the thread starts, or run() would stop at once.
			(GameCanvas.gameThread = new Thread(GameCanvas.instance)).start();
		} else if (hidden) {
			hidden = false;
			GameCanvas.processState(GameCanvas.sceneIndex, 7);
		}
		// Cleared on every call, the first one included.
		GameCanvas.appPaused = false;
	}

	// Also reached from hideNotify, inside paint, so it must not block.
	public final void pauseApp() {
		GameCanvas.appPaused = true;
		// A run of pauses makes a single phase 6, and none comes after destroy.
		if (!hidden && !destroyed) {
			hidden = true;
			GameCanvas.processState(GameCanvas.sceneIndex, 6);
		}
	}

	// Called again when the loop ends after an outside destroy.
	public final void destroyApp(boolean unconditional) {
		GameCanvas.gameThread = null;
		// notifyDestroyed runs once, however often this method is reached.
		if (!destroyed) {
			destroyed = true;
			notifyDestroyed();
		}
	}
}
