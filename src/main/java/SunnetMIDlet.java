import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SunnetMIDlet extends MIDlet {

	static f screen;

	public void startApp() {
		new m(this);
		
		// startApp runs again after every resume from pauseApp, so the screen is built only on the
		// first call.
		if (screen == null) {
			e.a(Display.getDisplay(this));
			screen = new f(false, this);
			f.b_6 = -1;
			a.a();
		}
		e.a(screen);
		screen.a_7();
	}

	public void pauseApp() {
		Runtime.getRuntime().gc();
	}

	public void destroyApp(boolean par1) {
		Runtime.getRuntime().gc();
		notifyDestroyed();
	}

	public void startAppBackup(SunnetMIDlet par1SunnetMIDlet) {
		if (screen == null) {
			e.a(Display.getDisplay(this));
			screen = new f(false, this);
			f.b_6 = -1;
			a.a();
		}
		e.a(screen);
		screen.a_7();
	}
}
