/*
 * Plays a game's phases on the live board: placing the five ships by hand or at random, the
 * player's shots and their score, and the CPU's turn. Keys go through Phone, which waits for each
 * to be handled, and the private grids are read by reflection as [row][col]. The MIDlet boots once
 * for the class, so each test starts a new game rather than trusting the screen an earlier test
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	/**
	 * Counts the cells of the named grid that hold exactly the value, such as a ship id or a shot
	 * mark.
	 */
	private static int count(String grid, int value) {
		return Phone.cells(grid, v -> v == value).size();
	}

	@Test
	public void shipsPlacedByHand() {
		BattleshipCanvas board = Phone.board();
		// A game left running by an earlier test is paused first, so that choose finds the menu.
		if (MainCanvas.screenState == 1) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.choose(0);
		assertEquals("loading, deploy title, ship menu", "[-1, -2, 0]", Phone.follow(0));

		Phone.press(Phone.FIRE);
		assertEquals(1, board.screenState);
		// A picked ship shows at once, and a ship that does not fit shows nowhere: from column 8
		// the two-cell horizontal ship would run off the right edge, so none of its cells are
		// written.
		assertEquals(2, count("playerGrid", 1));
		Phone.aim(8, 4);
		assertEquals(0, count("playerGrid", 1));
		Phone.press(Phone.FIRE);
		assertEquals("a ship that leaves the board is refused", 1, board.screenState);
		Phone.press(Phone.RIGHT);
		assertEquals("the cursor wraps", 0, Phone.get(board, "cursorCol"));
		// LEFT_SOFT turns the ship upright, so it covers column 0 at rows 4 and 5 instead of row 4
		// at columns 0 and 1.
		Phone.press(Phone.LEFT_SOFT);
		byte[][] grid = (byte[][]) Phone.get(board, "playerGrid");
		assertTrue(grid[4][0] == 1 && grid[5][0] == 1 && grid[4][1] == 0);
		Phone.press(Phone.FIRE);
		assertEquals(0, board.screenState);
		Phone.press(Phone.FIRE);
		assertEquals("a placed ship is not picked again", 0, board.screenState);

		// DOWN and FIRE pick ship 2. At (0, 4) it would cross ship 1, so none of its cells are
		// written and ship 1's two cells stay.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.aim(0, 4);
		assertEquals(2, count("playerGrid", 1));
		assertEquals(0, count("playerGrid", 2));
		Phone.press(Phone.FIRE);
		assertEquals("an overlapping ship is refused", 1, board.screenState);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(0, board.screenState);
		// digits: 8 down, 5 select, 4 left
		Phone.press('8', '5', '4', '4', '5');
		Phone.press('8', '5', '4', '5');
		Phone.press('8', '5', '5');
		// After the fifth ship the board goes through -3 on its way to 2, and the grid holds 2 + 3
		// + 3 + 4 + 5 = 17 ship cells.
		assertTrue(Phone.follow(2).contains("-3"));
		assertEquals(17, Phone.cells("playerGrid", v -> v > 0).size());
		assertEquals(5, count("playerGrid", 5));
	}

	@Test
	public void quickDeployment() {
		BattleshipCanvas board = Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.follow(2).contains("-3"));
		int[] lengths = {2, 3, 3, 4, 5};
		for (int id = 1; id <= 5; id++) {
			assertEquals(lengths[id - 1], count("playerGrid", id));
		}
	}

	@Test
	public void playersShotsScoreAndPassTheTurn() {
		BattleshipCanvas board = Phone.newGame();
		Phone.press('1');
		Phone.follow(2);
		List<int[]> ships = Phone.cells("cpuGrid", v -> v > 0);
		Phone.aim(ships.get(0)[0], ships.get(0)[1]);
		// Key '5' fires just as FIRE does: the hit passes through -5 and comes back to 2.
		Phone.press('5');
		assertEquals("[-5, 2]", Phone.follow(2));
		assertEquals(100, board.score);
		Phone.aim(ships.get(1)[0], ships.get(1)[1]);
		Phone.press(Phone.FIRE);
		Phone.follow(2);
		// The second hit in a row takes the score from 100 to 300 and leaves the multiplier at 3.
		assertEquals(300, board.score);
		assertEquals(3, Phone.get(board, "multiplier"));
		Phone.press(Phone.FIRE);
		assertEquals("a cell already fired at does nothing", 2, board.screenState);

		int[] water = Phone.cells("cpuGrid", v -> v == 0).get(0);
		Phone.aim(water[0], water[1]);
		Phone.press(Phone.FIRE);
		// A miss passes through -6 and -8 on the way to -7, sets the multiplier back to 1 and
		// keeps the score.
		assertTrue(Phone.follow(-7).startsWith("[-6, -8"));
		assertEquals(1, Phone.get(board, "multiplier"));
		assertEquals(300, board.score);
	}

	@Test
	public void cpuFiresUntilItMissesThenTheTurnComesBack() {
		BattleshipCanvas board = Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.follow(2);
		int[] water = Phone.cells("cpuGrid", v -> v == 0).get(40);
		Phone.aim(water[0], water[1]);
		Phone.press(Phone.FIRE);
		// The first wait sees the turn pass to the CPU, the second sees it come back with the
		// board waiting for the player's shot.
		Phone.waitFor(() -> (Byte) Phone.get(board, "turn") == 1);
		Phone.waitFor(() -> (Byte) Phone.get(board, "turn") == 0 && board.screenState == 2);
		// playerGrid marks the CPU's misses as -1 and its hits as -2, so one -1 means one miss,
		// and the number of -2 cells equals cpuHits.
		assertEquals("the CPU's turn ends on its one miss", 1, count("playerGrid", -1));
		assertEquals(count("playerGrid", -2), (byte) Phone.get(board, "cpuHits"));
		assertEquals(water[0], Phone.get(board, "cursorCol"));
		assertEquals(water[1], Phone.get(board, "cursorRow"));
	}
}
