/*
 * Shows help text on a full-screen canvas between a title band and an exit band. setText
 * word-wraps the text to the screen width and renders every line once into an offscreen image, and
 * paint copies that image shifted by the top line. keyPressed scrolls the text or leaves through
 * MainCanvas.screenState, and relies on setText having set the line counts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpCanvas extends Canvas {

	public static String helpLabel = "Help";
	public static String exitLabel = "Exit";
	private String text;

	private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private int topLine;
	private int lineCount;
	private int visibleLines;
	private Image textImage;

	/**
	 * paint draws nothing unless this is set; setText and the scroll keys set it, and paint clears
	 * it.
	 */
	private boolean needsRepaint;

	public HelpCanvas() {
		setFullScreenMode(true);
		needsRepaint = false;
	}

	public final void setText(String text) {
		if (this.text == null || !this.text.equals(text)) {
			this.text = text;
			int i = 0;
			int wordStart = -1;
			int lineWidth = 0;
			int unbreakableWidth = 0;
			// Each entry is the index where a line ends: a newline, the text end, or the last
			// character kept on a wrapped line.
			Vector lineBreaks = new Vector();
			topLine = 0;
			lineCount = 0;
			for (; i != text.length(); i++) {
				// End of paragraph
				if (text.charAt(i) == '\n') {
					lineBreaks.addElement(new Integer(i));
					lineCount++;
					unbreakableWidth = 0;
					lineWidth = 0;
					wordStart = -1;
				} // space between words, may wrap the line
				else if (text.charAt(i) == ' ') {
					lineWidth += bodyFont.charWidth(' ');
					// A space that overflows ends the line at the character before it and itself
					// starts the next line, so the new width is one space.
					if (lineWidth > getWidth()) {
						lineBreaks.addElement(new Integer(i - 1));
						lineWidth = bodyFont.charWidth(' ');
						lineCount++;
					}
					unbreakableWidth = lineWidth;
					wordStart = -1;
				} // normal word
				else {
					lineWidth += bodyFont.charWidth(text.charAt(i));
					if (wordStart == -1) {
						wordStart = i;
					}
					if (lineWidth > getWidth() && unbreakableWidth > 0) {
						// Breaks before the word's first character. The width through the last
						// space is subtracted, so only the word's own width carries over to the
						// new line. A word that already starts its line is not broken again.
						lineBreaks.addElement(new Integer(wordStart - 1));
						lineWidth -= unbreakableWidth;
						unbreakableWidth = 0;
						lineCount++;
					}
				}
			}
			lineCount++;
			lineBreaks.addElement(new Integer(text.length()));
			// The height between the two bands is divided by the line pitch; e.g. height 320,
			// title 20 and body 15 give 278 / 16 = 17 lines.
			visibleLines = (getHeight() - 2 * titleFont.getHeight() - 2) / (bodyFont.getHeight() + 1);
			textImage = Image.createImage(getWidth(), lineCount * (bodyFont.getHeight() + 1));
			Graphics g = textImage.getGraphics();
			g.setColor(0x0);
			g.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
			g.setColor(0xffffff);
			g.setFont(bodyFont);
			i = 0;
			int lastLine = 0;
			for (int j = 0; j < lineBreaks.size(); j++) {
				int line = ((Integer) lineBreaks.elementAt(j)).intValue();
				// Newline and end breaks leave out that character, while wrap breaks include it;
				// e.g. i 0 and break 9 draw characters 0 to 9, and the next line starts at 10.
				if (line == text.length() || text.charAt(line) == '\n') {
					g.drawSubstring(text, i, line - i, 0, lastLine * (bodyFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawSubstring(text, i, line - i + 1, 0, lastLine * (bodyFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
				}
				lastLine++;
				i = line + 1;
			}
			lineBreaks.removeAllElements();
			System.gc();
		}
		needsRepaint = true;
	}

	protected final void paint(Graphics g) {
		if (needsRepaint) {
			g.setColor(0x0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// The bands are filled after the image, so lines scrolled under the title or exit
			// areas are hidden.
			g.drawImage(textImage, 0, titleFont.getHeight() + 1 - topLine * (bodyFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
			g.fillRect(0, 0, getWidth(), titleFont.getHeight() + 1);
			g.fillRect(0, getHeight() - titleFont.getHeight() - 1, getWidth(), titleFont.getHeight() + 1);
			g.setColor(0xff0000);
			g.setFont(titleFont);
			g.drawString(helpLabel, (getWidth() - titleFont.stringWidth(helpLabel)) / 2, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(exitLabel, getWidth() - titleFont.stringWidth(exitLabel) - 2, getHeight() - titleFont.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
			needsRepaint = false;
		}
	}

	public final void keyPressed(int keyCode) {
		switch (KeyHandler.instance.mapKey(keyCode)) {
			// soft keys and select go back to the menu
			case -202:
			case -201:
			case 225:
				MainCanvas.screenState = 0;
				return;
			// scroll the text one line back
			case 221:
				if (topLine > 0) {
					topLine--;
				}
				needsRepaint = true;
				return;
			// scroll the text one line forward
			case 222:
				// Scrolling stops once the last line is visible; when all lines fit, the limit is
				// zero or less and topLine stays 0.
				if (topLine < lineCount - visibleLines) {
					topLine++;
				}
				needsRepaint = true;
			default:
				return;
		}
	}
}
