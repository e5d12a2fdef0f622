/*
 * Checks that the sound setting decides whether a game gets audio. With sound off, a new board has
 * no hit or miss players. Once sound is back on, the next game builds WAV players that each play
 * to their end, one after firing on a ship and one after firing on water.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundSwitchDecidesWhetherPlayersAreMadeAndStarted() {
		MainCanvas screen = Phone.boot();
		Phone.choose(2);
		assertEquals(false, screen.soundEnabled);
		BattleshipCanvas board = Phone.newGame();
		assertNull(board.hitPlayer);
		assertNull(board.missPlayer);

		// Players are read from the board returned earlier, so this relies on the new game reusing
		// that board object.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(2);
		Phone.newGame();
		assertEquals("audio/x-wav", board.hitPlayer.getContentType());
		assertEquals("audio/x-wav", board.missPlayer.getContentType());
		// Vector is synchronized, because player events may arrive on a thread other than the
		// test's.
		List<String> events = new Vector<>();
		board.hitPlayer.addPlayerListener((player, event, data) -> events.add("hit " + event));
		board.missPlayer.addPlayerListener((player, event, data) -> events.add("miss " + event));
		Phone.press(Phone.LEFT_SOFT);
		Phone.follow(2);
		int[] ship = Phone.cells("cpuGrid", v -> v > 0).get(0);
		Phone.aim(ship[0], ship[1]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> events.contains("hit endOfMedia"));
		int[] water = Phone.cells("cpuGrid", v -> v == 0).get(0);
		Phone.aim(water[0], water[1]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> events.contains("miss endOfMedia"));
	}
}
