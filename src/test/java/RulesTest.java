/*
 * Exercises the board's placement check, its random fleet placement and the CPU's aiming directly
 * on the game's board while the menu is shown. Private methods are called by reflection, and each
 * paint into an offscreen image runs the board one step. The aiming tests put a chosen cell at the
 * head of the CPU's queue, paint once, then read the queue's cells and weights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, driven on the game's own board while the menu is shown. */
public class RulesTest {

	private static BattleshipCanvas board;
	private static Graphics g;

	@BeforeClass
	public static void boot() {
		board = Phone.boot().getGameBoard();
		// An offscreen image's Graphics lets paint run the board's steps without the display.
		g = Image.createImage(board.getWidth(), board.getHeight()).getGraphics();
	}

	private static boolean fits(byte[][] grid, int ship, int col, int row, boolean horizontal) {
		// canPlaceShip is static, so Phone.call passes no target. Its arguments are the grid, ship
		// id, start column, start row and direction.
		return (Boolean) Phone.call(BattleshipCanvas.class, "canPlaceShip", grid, (byte) ship, col, row, horizontal);
	}

	@Test
	public void shipsMustStayOnTheBoardAndOffOtherShips() {
		byte[][] grid = new byte[9][9];
		int[] lengths = {2, 3, 3, 4, 5};
		for (int ship = 1; ship <= 5; ship++) {
			// last is the highest start that still fits: the two-cell ship can start at column 7,
			// covering 7 and 8, but not at 8.
			int last = 9 - lengths[ship - 1];
			assertTrue(fits(grid, ship, last, 8, true));
			assertFalse(fits(grid, ship, last + 1, 8, true));
			assertTrue(fits(grid, ship, 8, last, false));
			assertFalse(fits(grid, ship, 8, last + 1, false));
		}
		assertFalse("unknown id", fits(grid, 6, 0, 0, true));
		// Grids are [row][col], so this blocks column 6 of row 4. Ship 5 from (2, 4) would cover
		// columns 2 to 6, but from (1, 4) it ends at 5. Ship 3 upright at column 6 from row 2
		// covers rows 2 to 4, but from row 5 it covers rows 5 to 7.
		grid[4][6] = 2;
		assertFalse(fits(grid, 5, 2, 4, true));
		assertTrue(fits(grid, 5, 1, 4, true));
		assertFalse(fits(grid, 3, 6, 2, false));
		assertTrue(fits(grid, 3, 6, 5, false));
		grid[4][6] = -1;
		assertFalse("a fired cell is not free", fits(grid, 1, 5, 4, true));
	}

	private static void assertFleet(String grid) {
		int[] lengths = {2, 3, 3, 4, 5};
		for (int ship = 1; ship <= 5; ship++) {
			int id = ship;
			List<int[]> cells = Phone.cells(grid, v -> v == id);
			assertEquals(lengths[ship - 1], cells.size());
			int[] first = cells.get(0), last = cells.get(cells.size() - 1);
			// Cells come in row-major order, so the first and last bound the ship. Either they
			// share a column and span size − 1 rows, or they share a row and span size − 1
			// columns.
			assertTrue("in one line", first[0] == last[0] && last[1] - first[1] == cells.size() - 1
					|| first[1] == last[1] && last[0] - first[0] == cells.size() - 1);
		}
		// Each id already has its own length, so 17 non-zero cells in all means no cell holds two
		// ships.
		assertEquals(17, Phone.cells(grid, v -> v != 0).size());
	}

	@Test
	public void cpuFleetAndQuickDeploymentPlaceAllSeventeenCellsWithoutOverlap() {
		for (int game = 0; game < 200; game++) {
			board.resetBoards();
			board.initScreen();
			board.paint(g);
			assertFleet("cpuGrid");
			// State 0 is the ship menu, where LEFT_SOFT places the whole fleet at random.
			board.screenState = 0;
			board.keyPressed(Phone.LEFT_SOFT);
			assertFleet("playerGrid");
		}
	}

	/** A new game's CPU queue, and the CPU about to fire at the cell (col, row). */
	private static byte[][] cpuAimsAt(int col, int row) {
		board.resetBoards();
		board.initScreen();
		board.paint(g);
		byte[][] order = (byte[][]) Phone.get(board, "cellOrder");
		// cellOrder rows hold a cell index, row × 9 + col, and its weight. Swapping the cell's
		// entry into slot 0 puts it first in the queue.
		Phone.call(board, "swapCells", 0, (Integer) Phone.call(board, "findCellIndex", row * 9 + col));
		board.screenState = -7;
		return order;
	}

	private static int weight(byte[][] order, int col, int row) {
		return order[(Integer) Phone.call(board, "findCellIndex", row * 9 + col)][1];
	}

	@Test
	public void afterAHitTheCpuQueuesTheCellsAlongTheShip() {
		for (int game = 0; game < 50; game++) {
			byte[][] order = cpuAimsAt(4, 4);
			byte[][] playerGrid = (byte[][]) Phone.get(board, "playerGrid");
			// Ship 4 across columns 2 to 5 of row 4, so the shot at (4, 4) hits it.
			for (int col = 2; col <= 5; col++) {
				playerGrid[4][col] = 4;
			}
			board.paint(g);
			assertEquals(-5, board.screenState);
			assertEquals(-2, playerGrid[4][4]);
			List<Integer> queued = new ArrayList<>();
			// The first candidateCount entries are the queued targets. Each lies in row 4 (index /
			// 9) or column 4 (index % 9).
			for (int i = 0; i < (Byte) Phone.get(board, "candidateCount"); i++) {
				queued.add((int) order[i][0]);
				assertTrue(queued.toString(), order[i][0] / 9 == 4 || order[i][0] % 9 == 4);
			}
			// Both neighbours along the ship, (3, 4) and (5, 4), must be queued.
			assertTrue(queued.toString(), queued.contains(4 * 9 + 3) && queued.contains(4 * 9 + 5));
			assertEquals("the fired cell is retired", 4 * 9 + 4, order[80][0]);
		}
	}

	@Test
	public void afterAMissTheWeightsFallAlongItsRowAndColumn() {
		byte[][] order = cpuAimsAt(4, 4);
		byte[][] playerGrid = (byte[][]) Phone.get(board, "playerGrid");
		// Marks misses at columns 1 and 7 of row 4. The CPU's own shot at (4, 4) then misses.
		playerGrid[4][1] = -1;
		playerGrid[4][7] = -1;
		board.paint(g);
		assertEquals(-6, board.screenState);
		assertEquals(0, (byte) Phone.get(board, "candidateCount"));
		// The corner (0, 0) keeps 16. The miss lowers row 4 between the marks to 13 and column 4
		// to 11, while (0, 4) and (8, 4), beyond the marks, keep 16.
		for (int col : new int[] {2, 3, 5, 6}) {
			assertEquals(13, weight(order, col, 4));
		}
		for (int col : new int[] {0, 8}) {
			assertEquals(16, weight(order, col, 4));
		}
		for (int row : new int[] {0, 3, 5, 8}) {
			assertEquals(11, weight(order, 4, row));
		}
		assertEquals(16, weight(order, 0, 0));
	}
}
