/*
 * MIDlet lifecycle entry: the first start builds one shared MainCanvas with screenState -1, then
 * every start shows it and calls startGame; pause and destroy request garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SunnetMIDlet extends MIDlet {

	static MainCanvas screen;

	public void startApp() {
		// startApp runs again when resuming from a pause, so this check keeps the existing canvas.
		if (screen == null) {
			DisplayHelper.init(Display.getDisplay(this));
			screen = new MainCanvas(false, this);
			MainCanvas.screenState = -1;
		}
		DisplayHelper.show(screen);
		screen.startGame();
	}

	public void pauseApp() {
		Runtime.getRuntime().gc();
	}

	public void destroyApp(boolean unconditional) {
		Runtime.getRuntime().gc();
		notifyDestroyed();
	}

	public void startAppBackup(SunnetMIDlet midlet) {
		if (screen == null) {
			DisplayHelper.init(Display.getDisplay(this));
			screen = new MainCanvas(false, this);
			MainCanvas.screenState = -1;
		}
		DisplayHelper.show(screen);
		screen.startGame();
	}
}
