import javax.microedition.lcdui.Canvas;

/**
 * Turns key codes into the action codes that the screens switch on: a digit n gives 200 + n, the
 * left soft key -201 and the right soft key -202; otherwise the game action decides: UP 221, DOWN
 * 222, LEFT 223, RIGHT 224, FIRE 225. Any other key gives 0.
 */
public final class KeyHandler {

	public static KeyHandler instance;

	private MainCanvas canvas;

	public KeyHandler(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final int mapKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 200 + keyCode - Canvas.KEY_NUM0;
		}
		if (keyCode == -6) {
			return -201;
		}
		if (keyCode == -7) {
			return -202;
		}
		switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				return 221;
			case Canvas.DOWN:
				return 222;
			case Canvas.LEFT:
				return 223;
			case Canvas.RIGHT:
				return 224;
			case Canvas.FIRE:
				return 225;
			default:
				return 0;
		}
	}
}
