import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the suite's name and vendor from the descriptor. MainCanvas paints it into its own
 * Graphics every 100 ms, and after 20 paints (2 s) the menu takes over.
 */
public final class SplashScreen extends Canvas {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private SunnetMIDlet midlet;
	private int paintCount;

	public SplashScreen(SunnetMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		String name = midlet.getAppProperty("MIDlet-Name");
		String vendor = midlet.getAppProperty("MIDlet-Vendor");
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(name, getWidth() / 2, getHeight() / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		g.drawString(vendor, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		paintCount++;
		if (paintCount == 20) {
			MainCanvas.screenState = 0;
		}
	}
}
