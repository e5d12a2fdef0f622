import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet in this JVM as the README's start does, but headless, and drives it with the
 * key codes of MicroEmulator's default device.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MainCanvas boot() {
		if (SunnetMIDlet.screen == null) {
			Headless.main(new String[] {"--rms", "memory", "--quit", "--appclassloader", "system", "--propertiesjad", "Battleship.jad",
					"SunnetMIDlet"});
		}
		waitFor(() -> SunnetMIDlet.screen != null && MainCanvas.screenState == 0);
		return SunnetMIDlet.screen;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Presses a key and waits until the render loop has handled it. */
	static void press(int... keyCodes) {
		MainCanvas screen = SunnetMIDlet.screen;
		for (int keyCode : keyCodes) {
			waitFor(() -> (Integer) get(screen, "key") == -9999);
			screen.keyPressed(keyCode);
			waitFor(() -> (Integer) get(screen, "key") == -9999);
		}
	}

	/** Moves the menu selection to the row (0 based). */
	static void select(int row) {
		MainCanvas screen = SunnetMIDlet.screen;
		waitFor(() -> MainCanvas.screenState == 0);
		while ((Integer) get(screen, "selectedIndex") != row) {
			press((Integer) get(screen, "selectedIndex") < row ? DOWN : UP);
		}
	}

	static void choose(int row) {
		select(row);
		press(FIRE);
	}

	static BattleshipCanvas board() {
		return SunnetMIDlet.screen.getGameBoard();
	}

	/** Pauses a game in progress, then starts a new one and waits for the ship menu. */
	static BattleshipCanvas newGame() {
		BattleshipCanvas board = board();
		if (MainCanvas.screenState == 1) {
			press(RIGHT_SOFT);
		}
		choose(0);
		waitFor(() -> board.screenState == 0);
		return board;
	}

	/** Waits for the board to reach the state, and returns the states that it went through. */
	static String follow(int state) {
		BattleshipCanvas board = board();
		List<Byte> seen = new ArrayList<>();
		waitFor(() -> {
			byte now = board.screenState;
			if (seen.isEmpty() || seen.get(seen.size() - 1) != now) {
				seen.add(now);
			}
			return now == state;
		});
		return seen.toString();
	}

	/** Moves the board's cursor to the cell with arrow keys. */
	static void aim(int col, int row) {
		BattleshipCanvas board = board();
		while ((Integer) get(board, "cursorCol") != col) {
			press((Integer) get(board, "cursorCol") < col ? RIGHT : LEFT);
		}
		while ((Integer) get(board, "cursorRow") != row) {
			press((Integer) get(board, "cursorRow") < row ? DOWN : UP);
		}
	}

	/** The cells of a grid ("playerGrid" or "cpuGrid") that hold the value, as {col, row}. */
	static List<int[]> cells(String grid, IntPredicate value) {
		byte[][] cells = (byte[][]) get(board(), grid);
		List<int[]> found = new ArrayList<>();
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (value.test(cells[row][col])) {
					found.add(new int[] {col, row});
				}
			}
		}
		return found;
	}

	/** Paints the canvas into a Graphics that records the strings drawn. */
	static List<String> drawnBy(Object canvas) {
		List<String> drawn = new ArrayList<>();
		call(canvas, "paint", new Graphics() {
			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}
		});
		return drawn;
	}

	/** Starts a game, deploys the fleet at random and makes it a win with the score. */
	static ScoreForm win(int score) {
		BattleshipCanvas board = newGame();
		press(LEFT_SOFT);
		follow(2);
		board.score = score;
		board.screenState = 3;
		press(FIRE);
		ScoreForm form = SunnetMIDlet.screen.getScoreForm();
		waitFor(() -> current() == form);
		return form;
	}

	/** What the phone's display shows. */
	static Displayable current() {
		return Display.getDisplay((SunnetMIDlet) get(SunnetMIDlet.screen, "midlet")).getCurrent();
	}

	/** Sends one of the score form's commands ("saveCommand", "yesCommand", ...) as its soft key would. */
	static void command(ScoreForm form, String name) {
		form.commandAction((Command) get(form, name), form);
	}

	static volatile Integer exitStatus;

	/** Turns System.exit into an exception, and records its status. */
	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
