/*
 * Boots the MIDlet, starts and leaves a game, then picks menu row 7 with System.exit trapped. The
 * exit must report status 0, clear the render loop's running flag and take the board's hit and
 * miss players out of the players list read through MIDletBridge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@After
	public void releaseExit() {
		// trapExit makes every System.exit throw, so removing the manager lets later tests in this
		// JVM exit normally.
		System.setSecurityManager(null);
	}

	@Test
	public void exitStopsTheLoopClosesThePlayersAndDestroysTheMidlet() {
		MainCanvas screen = Phone.boot();
		BattleshipCanvas board = Phone.newGame();
		// Leaving the game keeps the board, so its players are still listed before the exit.
		Phone.press(Phone.RIGHT_SOFT);
		List<?> players = (List<?>) Phone.get(new MIDletBridge(), "players");
		assertTrue(players.contains(board.hitPlayer) && players.contains(board.missPlayer));
		Phone.trapExit();
		Phone.select(7);
		screen.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> Phone.exitStatus != null);
		assertEquals(0, (int) Phone.exitStatus);
		assertFalse((Boolean) Phone.get(screen, "running"));
		assertFalse(players.contains(board.hitPlayer) || players.contains(board.missPlayer));
	}
}
