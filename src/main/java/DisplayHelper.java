/*
 * Holds one shared Display and the Displayable last asked for; init must run before show or
 * showAlert, and showAlert records the screen the alert leads back to.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayHelper {

	private static Display display;
	private static Displayable current;

	public static final void init(Display display) {
		DisplayHelper.display = display;
		current = display.getCurrent();
	}

	public static final void show(Displayable d) {
		current = d;
		display.setCurrent(current);
	}

	public static final void showAlert(Alert alert, Displayable next) {
		current = next;
		display.setCurrent(alert, next);
	}
}
