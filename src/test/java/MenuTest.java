/*
 * Checks the main menu's selection and scrolling, the language row, and the help screen on one
 * booted MIDlet. The selection test traces how the window of shown rows follows the highlight. The
 * language test reads each translated text once after a switch and again after switching back. The
 * help tests check wrapping and scroll limits, both through the menu and on a HelpCanvas built on
 * its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	private static MainCanvas screen;

	@BeforeClass
	public static void boot() {
		screen = Phone.boot();
	}

	/**
	 * selectedIndex is the highlighted row and scrollOffset the first row shown.
	 */
	private static void assertMenu(int selected, int firstShown) {
		assertEquals(selected, Phone.get(screen, "selectedIndex"));
		assertEquals(firstShown, Phone.get(screen, "scrollOffset"));
	}

	@Test
	public void upAndDownMoveTheSelectionWrapAndScroll() {
		Phone.select(0);
		assertMenu(0, 0);
		// Traced: rows 0 to 4 show without scrolling, and row 5 moves the first shown row to 1.
		// Going back up to row 1 keeps it there, and row 0 brings it back to 0. UP from row 0
		// wraps to row 7 with row 3 first, so five rows show at once; DOWN from row 7 wraps to row
		// 0.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertMenu(4, 0);
		Phone.press(Phone.DOWN);
		assertMenu(5, 1);
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertMenu(1, 1);
		Phone.press(Phone.UP);
		assertMenu(0, 0);
		Phone.press(Phone.UP);
		assertMenu(7, 3);
		Phone.press(Phone.DOWN);
		assertMenu(0, 0);
	}

	/**
	 * Visits each screen that has its own text: menu row 0, the help and score titles (rows 5 and
	 * 6), the board's first ship label and start text, then the score form's title and its confirm
	 * alert. It ends by cancelling the form.
	 */
	private static void assertTexts(String menu, String help, String score, String ship, String start, String title,
			String confirm) {
		assertEquals(menu, ((String[]) Phone.get(screen, "currentMenu"))[0]);
		Phone.choose(5);
		assertEquals(help, HelpCanvas.helpLabel);
		Phone.press(Phone.FIRE);
		Phone.choose(6);
		assertEquals(score, HighScoreCanvas.scoreLabel);
		Phone.press(Phone.FIRE);
		BattleshipCanvas board = Phone.newGame();
		assertEquals(ship, ((String[]) Phone.get(board, "shipLabels"))[0]);
		assertEquals(start, Phone.get(board, "startText"));
		Phone.press(Phone.RIGHT_SOFT);
		// The form is driven by its commands directly, so it never has to be shown.
		ScoreForm form = screen.getScoreForm();
		assertEquals(title, form.getTitle());
		Phone.command(form, "saveCommand");
		assertTrue(((Alert) Phone.get(form, "confirmAlert")).getString().startsWith(confirm));
		Phone.command(form, "cancelCommand");
	}

	@Test
	public void languageRowSwitchesEveryText() {
		// The booted MIDlet starts in Vietnamese. Row 3 switches to English, and choosing it again
		// switches back.
		assertTexts("Ván mới", "Hướng dẫn", "Điểm", "Tàu phá mìn", "BẮT ĐẦU", "Điểm của bạn", "Bạn có muốn so sánh");
		Phone.choose(3);
		assertTexts("New Game", "Help", "SCORE", "MineSweeper", "START", "Your Score", "Do you want to compare");
		Phone.choose(3);
		// With Vietnamese shown, row 3 of the English menu holds the label that offers Vietnamese.
		assertEquals("Tiếng Việt", ((String[]) Phone.get(screen, "englishMenu"))[3]);
		assertEquals("Ván mới", ((String[]) Phone.get(screen, "currentMenu"))[0]);
	}

	@Test
	public void helpIsWrappedScrollsWithinBoundsAndGoesBack() {
		// Each of the three keys is tried as the way back from help to the menu.
		for (int key : new int[] {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE}) {
			Phone.choose(5);
			assertEquals(3, MainCanvas.screenState);
			Object help = Phone.get(screen, "helpScreen");
			String text = (String) Phone.get(help, "text");
			// The expected opening follows the current language, because the tests may run in any
			// order.
			assertTrue(text.startsWith(screen.language == 0 ? "I. Gameplay" : "I. Cách chơi"));
			int lines = (Integer) Phone.get(help, "lineCount");
			// last is the highest topLine, the line count less the lines that fit on the screen.
			int last = lines - (Integer) Phone.get(help, "visibleLines");
			// More lines than the text's own line breaks shows that long lines were wrapped.
			assertTrue("wrapped", lines > text.split("\n").length);
			// One press more than needed in each direction checks that topLine stops at last going
			// down and at 0 going up.
			for (int i = 0; i <= last; i++) {
				Phone.press(Phone.DOWN);
			}
			assertEquals(last, Phone.get(help, "topLine"));
			for (int i = 0; i <= last; i++) {
				Phone.press(Phone.UP);
			}
			assertEquals(0, Phone.get(help, "topLine"));
			Phone.press(key);
			assertEquals(0, MainCanvas.screenState);
		}
	}

	@Test
	public void helpWrapsAtTheScreenWidthAndShortTextNeverScrolls() {
		HelpCanvas help = new HelpCanvas();
		help.setText("one line");
		// "a\nb\n\nc" gives 4 lines because the empty line between b and c counts as one.
		assertEquals(1, Phone.get(help, "lineCount"));
		help.setText("a\nb\n\nc");
		assertEquals(4, Phone.get(help, "lineCount"));
		// Four short lines fit on the screen, so DOWN leaves topLine at 0.
		help.keyPressed(Phone.DOWN);
		assertEquals(0, Phone.get(help, "topLine"));
		StringBuilder words = new StringBuilder();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Repeats "ab " until it is about two and a half screen widths wide, measured in a small
		// bold system font, so wrapping gives 3 lines.
		while (font.stringWidth(words.toString()) < help.getWidth() * 5 / 2) {
			words.append("ab ");
		}
		help.setText(words.toString());
		assertEquals(3, Phone.get(help, "lineCount"));
		StringBuilder word = new StringBuilder();
		// A word just wider than the screen, then " ab", a break and the word again, gives three
		// lines: the word, "ab" and the word.
		while (font.stringWidth(word.toString()) <= help.getWidth()) {
			word.append('w');
		}
		help.setText(word + " ab\n" + word);
		assertEquals("a word wider than the screen keeps a line of its own", 3, Phone.get(help, "lineCount"));
	}
}
