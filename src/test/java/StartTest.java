/*
 * Checks startup: booting holds a splash screen for at least 1.5 seconds while it draws the game
 * and team names, then lands on the first item of the Vietnamese menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashShowsNameAndVendorThenTheVietnameseMenu() {
		long start = System.currentTimeMillis();
		MainCanvas screen = Phone.boot();
		assertTrue(System.currentTimeMillis() - start >= 1500);
		List<String> drawn = Phone.drawnBy(Phone.get(screen, "splashScreen"));
		assertTrue(drawn.toString(), drawn.contains("Battleship") && drawn.contains("Battleship Team"));
		assertEquals("Ván mới", ((String[]) Phone.get(screen, "currentMenu"))[0]);
		assertEquals(0, Phone.get(screen, "selectedIndex"));

		// Pausing and then starting again must keep the same canvas and leave the screen state at
		// 0, not rebuild them.
		SunnetMIDlet midlet = (SunnetMIDlet) Phone.get(screen, "midlet");
		midlet.pauseApp();
		midlet.startApp();
		assertSame(screen, SunnetMIDlet.screen);
		assertEquals(0, MainCanvas.screenState);
	}
}
