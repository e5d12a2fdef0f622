/*
 * Keeps at most ten names and scores in a record store and paints them. Each entry takes two
 * records, an 8-byte space-padded name at an odd id and its score as a big-endian int at the next
 * id. saveScore inserts new entries so that scores stay in descending order. keyPressed leaves the
 * screen through MainCanvas.screenState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends Canvas {

	private MainCanvas game;
	public RecordStore recordStore;

	private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static String scoreLabel = "SCORE";
	public static String exitLabel = "Exit";

	private int nameColumn;
	private int scoreColumn;

	public boolean needsRepaint;
	public boolean saveOk;
	public String errorMessage;

	public HighScoreCanvas(MainCanvas game, String storeName) {
		this.game = game;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
		}
		setFullScreenMode(true);
		// Centres the width of nine letters and four digits; scores start nine letters' width to
		// the right.
		nameColumn = (getWidth() - smallFont.stringWidth("AAAAAAAAA9999")) >> 1;
		scoreColumn = nameColumn + smallFont.stringWidth("AAAAAAAAA");
		needsRepaint = true;
	}

	private static void writeInt(int value, byte buf[]) {
		buf[3] = (byte) value;
		buf[2] = (byte) (value >>> 8);
		buf[1] = (byte) (value >>> 16);
		buf[0] = (byte) (value >>> 24);
	}

	/**
	 * Adds 256 to negative bytes to read them as unsigned; e.g. bytes 0, 0, 1, -1 give 1 * 256 +
	 * 255 = 511.
	 */
	private static int readInt(byte buf[]) {
		int value = 0;
		for (int k = 0; k < 4; k++) {
			if (buf[k] < 0) {
				value = (value << 8) + 256 + buf[k];
			} else {
				value = (value << 8) + buf[k];
			}
		}
		return value;
	}

	public final void saveScore(String name, int score, boolean sendNotification) {
		// Zero scores are not stored. Names are padded with spaces to fill the 8-byte name record.
		if (score == 0) {
			return;
		}
		int i;
		StringBuffer paddedName = new StringBuffer();
		byte buf[] = new byte[8];
		paddedName.append(name);
		i = 8 - name.length();
		while (i > 0) {
			paddedName.append(' ');
			i--;
		}
		name = paddedName.toString();
		try {
			// records alternate: name at odd ids, its score at the next id
			for (i = 1; i < recordStore.getNumRecords(); i += 2) {
				recordStore.getRecord(i + 1, buf, 0);
				// The strict comparison places a new score after equal ones.
				if (readInt(buf) < score) {
					// j is the last name's id. Below ten entries the last pair is copied to the
					// end; at ten entries the shift overwrites ids 19 and 20, dropping the lowest
					// entry.
					int j = recordStore.getNumRecords() - 1;
					if (j < 19) {
						recordStore.getRecord(j, buf, 0);
						recordStore.addRecord(buf, 0, 8);
						recordStore.getRecord(j + 1, buf, 0);
						recordStore.addRecord(buf, 0, 8);
					}
					// Moves pairs down one slot, from the end back to i; e.g. with three entries
					// and i 3, ids 5 and 6 are first copied to 7 and 8, then 3 and 4 move to 5 and
					// 6.
					while (j > i) {
						recordStore.getRecord(j - 2, buf, 0);
						recordStore.setRecord(j, buf, 0, 8);
						recordStore.getRecord(j - 1, buf, 0);
						recordStore.setRecord(j + 1, buf, 0, 8);
						j -= 2;
					}
					writeInt(score, buf);
					recordStore.setRecord(i, name.getBytes(), 0, 8);
					recordStore.setRecord(i + 1, buf, 0, 8);
					break;
				}
			}
			// i is one past the record count only if no entry was beaten; the pair is then
			// appended while fewer than ten entries exist.
			if (i == recordStore.getNumRecords() + 1 && i < 21) {
				writeInt(score, buf);
				recordStore.addRecord(name.getBytes(), 0, 8);
				recordStore.addRecord(buf, 0, 8);
			}
			saveOk = true;
		} catch (Exception ae) {
			saveOk = false;
			errorMessage = ae.getMessage();
		}
		if (saveOk && sendNotification) {
			new Thread(game.createSmsSender(name, score)).start();
		}
		needsRepaint = true;
		repaint(0, 0, getWidth(), getHeight());
	}

	protected final void paint(Graphics g) {
		if (needsRepaint) {
			int offset = titleFont.getHeight() + 2;
			byte buf[] = new byte[8];
			g.setColor(0x0);
			g.setFont(titleFont);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xff0000);
			g.drawString(scoreLabel, (getWidth() - titleFont.stringWidth(scoreLabel)) / 2, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.setFont(smallFont);
			try {
				for (int i = 1; i < recordStore.getNumRecords(); i += 2) {
					recordStore.getRecord(i, buf, 0);
					String name = new String(buf);
					recordStore.getRecord(i + 1, buf, 0);
					int score = readInt(buf);
					g.drawString(name, nameColumn, offset, Graphics.LEFT | Graphics.TOP);
					g.drawString(String.valueOf(score), scoreColumn, offset, Graphics.LEFT | Graphics.TOP);
					offset += smallFont.getHeight() + 1;
				}
			} catch (Exception re) {
			}
			g.setFont(titleFont);
			g.drawString(exitLabel, getWidth() - titleFont.stringWidth(exitLabel) - 2, getHeight() - titleFont.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
			needsRepaint = false;
			System.gc();
		}
	}

	public final void keyPressed(int keyCode) {
		switch (KeyHandler.instance.mapKey(keyCode)) {
			// soft keys and select go back to the menu
			case -202:
			case -201:
			case 225:
				MainCanvas.screenState = 0;
				break;
			default:
				break;
		}
	}
}
