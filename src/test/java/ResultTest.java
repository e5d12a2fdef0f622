/*
 * Plays a game to each end. The player wins by hitting all 17 CPU ship cells. A loss is forced by
 * setting the CPU one hit short and filling the player's board with ship cells. Each test checks
 * the result text and where the next key leads.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void seventeenHitsWinAndAKeyOpensTheScoreForm() {
		BattleshipCanvas board = Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.follow(2);
		List<int[]> ships = Phone.cells("cpuGrid", v -> v > 0);
		for (int[] ship : ships) {
			Phone.aim(ship[0], ship[1]);
			Phone.press(Phone.FIRE);
			// Each shot must settle back to 2, or to 3 after the last hit, before the cursor moves
			// on.
			Phone.waitFor(() -> board.screenState == 2 || board.screenState == 3);
		}
		assertEquals(3, board.screenState);
		assertEquals("THẮNG", Phone.get(board, "winText"));
		// 15300 matches 100 × (1 + 2 + … + 17), seventeen hits in a row.
		assertEquals(15300, board.score);
		Phone.press('0');
		ScoreForm form = SunnetMIDlet.screen.getScoreForm();
		Phone.waitFor(() -> Phone.current() == form);
		assertEquals("15300", ScoreForm.scoreItem.getText());
		Phone.command(form, "cancelCommand");
		assertEquals(0, MainCanvas.screenState);
		Phone.waitFor(() -> Phone.current() == SunnetMIDlet.screen);
	}

	@Test
	public void seventeenCpuHitsLoseShowTheCpuShipsAndAKeyGoesToTheMenu() {
		BattleshipCanvas board = Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.follow(2);
		// The CPU has hit 16 ship cells, and every cell of the player's board holds a ship.
		Phone.set(board, "cpuHits", (byte) 16);
		for (byte[] row : (byte[][]) Phone.get(board, "playerGrid")) {
			Arrays.fill(row, (byte) 1);
		}
		int[] water = Phone.cells("cpuGrid", v -> v == 0).get(0);
		Phone.aim(water[0], water[1]);
		// The miss hands the turn to the CPU. Any cell it fires at is a ship cell, so its next hit
		// is its 17th.
		Phone.press(Phone.FIRE);
		Phone.follow(4);
		assertEquals("THUA", Phone.get(board, "loseText"));
		// On a loss, all 17 CPU ship cells are shown, marked -3.
		assertEquals(17, Phone.cells("cpuGrid", v -> v == -3).size());
		Phone.press(Phone.FIRE);
		assertEquals(0, MainCanvas.screenState);
	}
}
