/*
 * Picks menu row 4 with System.exit trapped. The emulator must report one platform request for a
 * fixed address, and the MIDlet must then exit with status 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class GetMoreGamesTest {

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
	}

	@Test
	public void platformRequestThenTheMidletIsDestroyed() {
		MainCanvas screen = Phone.boot();
		List<String> messages = new Vector<>();
		// Collects the text of each emulator message; the platform request arrives as one of
		// these.
		Message.addListener((level, title, text, error) -> messages.add(text));
		Phone.trapExit();
		Phone.select(4);
		screen.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> Phone.exitStatus != null && !messages.isEmpty());
		assertEquals(0, (int) Phone.exitStatus);
		assertEquals("[MIDlet requests that the device handle the following URL: http://m.games.example/]",
				messages.toString());
	}
}
