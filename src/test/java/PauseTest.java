/*
 * Checks that key '3' pauses a game and returns to the menu, and that Continue on row 1 resumes
 * the same board with its state, score and shots. It also checks that New Game afterwards clears
 * the score and both grids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	/**
	 * Copies each row, so that the snapshot does not change as the board writes into its own rows.
	 */
	private static byte[][] copy(byte[][] grid) {
		byte[][] copy = new byte[9][];
		for (int row = 0; row < 9; row++) {
			copy[row] = grid[row].clone();
		}
		return copy;
	}

	@Test
	public void pauseGoesToTheMenuContinueResumesAndNewGameStartsAfresh() {
		Phone.boot();
		Phone.choose(1);
		assertEquals("Continue with no paused game does nothing", 0, MainCanvas.screenState);

		BattleshipCanvas board = Phone.newGame();
		Phone.press('1');
		Phone.follow(2);
		int[] ship = Phone.cells("cpuGrid", v -> v > 0).get(0);
		Phone.aim(ship[0], ship[1]);
		Phone.press(Phone.FIRE);
		Phone.follow(2);
		// Taken after one hit and a score of 100, to compare with the grid after resuming.
		byte[][] cpuGrid = copy((byte[][]) Phone.get(board, "cpuGrid"));
		Phone.press('3');
		assertEquals(0, MainCanvas.screenState);
		assertTrue(board.paused);

		Phone.choose(1);
		assertEquals(1, MainCanvas.screenState);
		assertFalse(board.paused);
		assertEquals(2, board.screenState);
		assertEquals(100, board.score);
		assertArrayEquals(cpuGrid, (byte[][]) Phone.get(board, "cpuGrid"));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(0);
		Phone.follow(0);
		assertFalse(board.paused);
		assertEquals(0, board.score);
		// A fresh game has no shot marks on cpuGrid, which are negative, and nothing at all on
		// playerGrid.
		assertEquals(0, Phone.cells("cpuGrid", v -> v < 0).size());
		assertEquals(0, Phone.cells("playerGrid", v -> v != 0).size());
	}
}
