/*
 * Runs the game's single draw-and-sleep loop on its own thread and, while on the menu, draws an
 * eight-entry bilingual menu inside an animated gradient frame. Key presses arrive on the UI
 * thread through keyPressed, which parks one code in the key field. Each loop pass consumes that
 * code and routes it by the static screenState to the menu logic, the game board, the score list
 * or the help text. Those screens are created lazily by their getters and paint into the same
 * Graphics, after which the loop flushes and sleeps for a per-state delay. selectMenuItem changes
 * screenState, language and the sound flag, and later passes read them.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Created on first use by getGameBoard; read directly only on exit, to close its sound
     * players.
     */
    private BattleshipCanvas gameBoard;

    private HighScoreCanvas scoreStore;

    private ScoreForm scoreForm;

    private SplashScreen splashScreen;

    private HelpCanvas helpScreen;

    private SunnetMIDlet midlet;

    private Alert alert;

    /**
     * Loop flag: startGame sets it and spawns the thread, and the Exit item clears it so run
     * returns after its current pass.
     */
    private boolean running;

    /**
     * Index into currentMenu of the highlighted entry, from 0 to 7.
     */
    private int selectedIndex = 0;

    /**
     * Index of the first of the five visible entries; kept so that selectedIndex lies between
     * scrollOffset and scrollOffset + 4.
     */
    private int scrollOffset = 0;

    /**
     * 0 selects English strings and 1 Vietnamese; it starts at 1 to match currentMenu starting on
     * vietnameseMenu.
     */
    public int language = 1;

    public boolean soundEnabled = true;

    /**
     * Steps from 0 to 10 and wraps once per menu frame; drives the position of the two sliding
     * yellow marks on the top and bottom bars.
     */
    private int animFrame = 0;

    /**
     * Same 0 to 10 cycle, driving the two yellow marks that travel along the side bars.
     */
    private int pulseFrame = 0;

    /**
     * Points at one of the two arrays below; the language item swaps it.
     */
    private String[] currentMenu;

    /**
     * Entry 2 is empty because the loop draws the current sound label in its place; both arrays
     * must keep the same order, since selectMenuItem acts on the index.
     */
    private String[] vietnameseMenu = { "Ván mới", "Tiếp tục", "", "English",
            "Tải game khác", "Hướng dẫn", "Điểm cao", "Thoát" };

    private String[] englishMenu = { "New Game", "Continue", "", "Tiếng Việt",
            "Get more games", "Help", "Hight Score", "Exit" };

    private String soundOnEnglish = "Sound: On", soundOnVietnamese = "Âm thanh: Bật", soundOffEnglish = "Sound: Off",
            soundOffVietnamese = "Âm thanh: Tắt";

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    /**
     * Shared by every drawGradientBar call. 0 draws stacked horizontal lines, so the colour
     * changes downward; 1 draws side-by-side vertical lines, so it changes left to right. run sets
     * it before each group of bars.
     */
    private static int orientation = 1;

    /**
     * Fills a length by width rectangle at x, y with a linear blend of fromColor into toColor, one
     * line per pixel along the axis chosen by orientation.
     */
    private static void drawGradientBar(Graphics g, int fromColor, int toColor, int x,
                                        int y, int length, int width, int step) {
        int realLength = orientation == 0 ? width : length;
        // For realLength 3 the weights are 3, 1 and 0, so the three lines take all of fromColor,
        // then one third fromColor plus two thirds toColor, then all of toColor.
        for (int i = 0; i < realLength; i++) {
            // share of the start colour, falling from realLength to 0 along the bar
            int weight = realLength * (realLength - 1 - i) / (realLength - 1);
            int r = (((fromColor >> 16) & 0xff) * weight + ((toColor >> 16) & 0xff) * (realLength - weight))
                    / realLength;
            int gr = (((fromColor >> 8) & 0xff) * weight + ((toColor >> 8) & 0xff) * (realLength - weight))
                    / realLength;
            int b = ((fromColor & 0xff) * weight + (toColor & 0xff) * (realLength - weight))
                    / realLength;
            // Each channel is a weighted average of two 0..255 values, so it stays in that range
            // and shifting the channels back together cannot spill into a neighbour.
            g.setColor(r << 16 | gr << 8 | b);
            if (orientation == 0)
                g.drawLine(x, y + i, x + length - 1, y + i);
            else
                g.drawLine(x + i, y, x + i, y + width - 1);
        }
    }

    // red is always full; only green and blue are taken from the arguments
    private static int makeColor(int a, int r, int g, int b) {
        return 0xff0000 | (g << 8) | b;
    }

    /**
     * Default pause in milliseconds between loop passes; the menu state restores delay to it on
     * every frame.
     */
    private int frameDelay = 100;

    /**
     * Pause for the current pass, chosen by whichever screen state ran.
     */
    private int delay;

    /**
     * -1 shows the splash screen, 0 the menu, 1 the game, 2 high scores and 3 help; any other
     * value only flushes and sleeps.
     */
    public static int screenState;

    /**
     * Builds the canvas in full-screen mode, with key events delivered to keyPressed because the
     * GameCanvas argument is false. It installs the shared KeyHandler bound to this canvas and
     * starts on the Vietnamese menu; the loop does not run until startGame.
     */
    public MainCanvas(boolean suppressKeyCode, SunnetMIDlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.running = false;
        delay = frameDelay;
        this.midlet = midlet;
        KeyHandler.instance = new KeyHandler(this);
        currentMenu = vietnameseMenu;
    }

    /**
     * Creates the board once and reuses it, so a paused game survives trips through the menu.
     */
    public final BattleshipCanvas getGameBoard() {
        if (gameBoard == null) {
            gameBoard = new BattleshipCanvas(this, false);
        }
        return gameBoard;
    }

    /**
     * On first call opens the score store under the name "bs1.0". When its record store is null,
     * it shows an error alert that stays until dismissed, yet still returns the canvas, so scores
     * can be shown without being kept.
     */
    public final HighScoreCanvas getScoreStore() {
        if (scoreStore == null) {
            scoreStore = new HighScoreCanvas(this, "bs1.0");
            if (scoreStore.recordStore == null) {
                getErrorAlert()
                        .setString(
                                "Can't create recordStore. Your score will not be stored!");
                getErrorAlert().setType(AlertType.ERROR);
                getErrorAlert().setTimeout(Alert.FOREVER);
                DisplayHelper.showAlert(getErrorAlert(), this);
            }
        }
        return scoreStore;
    }

    /**
     * The title is reset on every call so it follows the current language; a language value other
     * than 0 or 1 keeps the previous title.
     */
    public final ScoreForm getScoreForm() {
        if (scoreForm == null) {
            scoreForm = new ScoreForm("Your Score", this);
        }
        if (language == 0)
            scoreForm.setTitle("Your Score");
        else if (language == 1)
            scoreForm.setTitle("Điểm của bạn");
        return scoreForm;
    }

    private HelpCanvas getHelpScreen() {
        if (helpScreen == null) {
            helpScreen = new HelpCanvas();
        }
        return helpScreen;
    }

    /**
     * One Alert is made lazily and reused, so callers restyle it each time before showing it.
     */
    public final Alert getErrorAlert() {
        if (alert == null) {
            alert = new Alert("Error");
        }
        return alert;
    }

    /**
     * createSmsSender puts this value into each outgoing message as one of its fields; shortCode
     * below is the destination.
     */
    private int versionCode = 16;

    private String shortCode = "6511";

    /**
     * Returns an unstarted sender with no listener; nothing is transmitted until its run method
     * executes. For message "X" and value 5, the text is "HCJ X+16+5+", sent to 6511.
     */
    public final SmsSender createSmsSender(String message, int value) {
        return new SmsSender("HCJ " + message + "+" + versionCode + "+"
                + value + "+", this.shortCode, null);
    }

    /**
     * Holds at most one pending key code, with -9999 meaning none. keyPressed fills it only when
     * empty and each loop pass resets it after handling, so further presses within one frame are
     * dropped.
     */
    private int key = -9999;

    /**
     * Each pass handles at most one key, paints the current screen into the off-screen buffer,
     * flushes it to the display and sleeps delay milliseconds; an interrupt only cuts the sleep
     * short.
     */
    public final void run() {
        Graphics g = this.getGraphics();

        while (running) {
            if (screenState == -1) {
                delay = 100;
                // The splash screen is built on its first frame and kept.
                if (splashScreen == null) {
                    splashScreen = new SplashScreen(midlet);
                }
                splashScreen.paint(g);
            } else if (screenState == 0) {
                if (key != -9999) {
                    // action codes as returned by KeyHandler
                    switch (KeyHandler.instance.mapKey(key)) {
                        case 221: // up
                            // Up from the first entry wraps to the last and scrolls so the last
                            // five are visible; with eight entries that gives selectedIndex 7 and
                            // scrollOffset 3. Up from the first visible row scrolls the window up
                            // by one.
                            if (selectedIndex > 0) {
                                if (scrollOffset == selectedIndex)
                                    scrollOffset--;
                                selectedIndex--;
                            } else {
                                selectedIndex = currentMenu.length - 1;
                                scrollOffset = currentMenu.length - 5;
                            }
                            break;
                        case 222: // down
                            // Down from the bottom visible row (scrollOffset + 4) scrolls by one,
                            // so offset 0 and index 4 become offset 1 and index 5; down from the
                            // last entry returns to the top.
                            if (selectedIndex < currentMenu.length - 1) {
                                if (selectedIndex == scrollOffset + 4)
                                    scrollOffset++;
                                selectedIndex++;
                            } else {
                                selectedIndex = 0;
                                scrollOffset = 0;
                            }
                            break;
                        case -203: // select
                        case 225:
                            selectMenuItem();
                            break;
                    }
                    key = -9999;
                }
                // Both counters run 0..10, so the animations repeat every eleven frames, about 1.1
                // s at the default delay.
                if (animFrame < 10)
                    animFrame++;
                else
                    animFrame = 0;
                if (pulseFrame < 10)
                    pulseFrame++;
                else
                    pulseFrame = 0;
                delay = frameDelay;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Top of the first of five rows, centring five font-heights vertically; cx is the
                // horizontal centre used to centre each label.
                int y = (getHeight() - font.getHeight() * 5) / 2;
                int cx = getWidth() / 2;

                // Horizontal bars: the frame's top edge sits 3.5 font-heights above the centre and
                // its bottom edge 3.5 below. Each edge is split into halves, from width/8 to
                // width/2 and from width/2 to 7·width/8, fading from red at the corners to white
                // in the middle; bars are w = 2 pixels thick.
                orientation = 1;
                int w = 2;

                int red = makeColor(0, 255, 0, 0);
                int white = makeColor(0, 255, 255, 255);
                int yellow = makeColor(0, 255, 255, 0);

                drawGradientBar(g, red, white, getWidth() / 8,
                        (getHeight() - 7 * font.getHeight()) / 2, getWidth()
                                * 3 / 8 + 1, w, 0);
                drawGradientBar(g, white, red, getWidth() * 2 / 4,
                        (getHeight() - 7 * font.getHeight()) / 2, getWidth()
                                * 3 / 8 + 1, w, 0);
                drawGradientBar(g, red, white, getWidth() / 8,
                        (getHeight() + 7 * font.getHeight()) / 2, getWidth()
                                * 3 / 8 + 1, w, 0);
                drawGradientBar(g, white, red, getWidth() * 2 / 4,
                        (getHeight() + 7 * font.getHeight()) / 2, getWidth()
                                * 3 / 8 + 2, w, 0);

                // An 8-pixel yellow mark slides right along the top bar by width/16 per animFrame
                // step, while its twin starts at the right end of the bottom bar and slides left.
                drawGradientBar(g, yellow, white, getWidth() / 8 + animFrame
                                * getWidth() / 16,
                        (getHeight() - 7 * font.getHeight()) / 2, 8, w, 0);
                drawGradientBar(g, yellow, white, getWidth() * 7 / 8 - animFrame
                                * getWidth() / 16 - 8,
                        (getHeight() + 7 * font.getHeight()) / 2, 8, w, 0);

                // Vertical bars at x = width/8 and 7·width/8 run from the top edge to the centre
                // and from the centre to the bottom edge, each 7·fontHeight/2 + 1 tall, again red
                // at the corners and white at mid-height.
                orientation = 0;
                drawGradientBar(g, red, white, getWidth() / 8,
                        (getHeight() - 7 * font.getHeight()) / 2, w, 7
                                * font.getHeight() / 2 + 1, 0);
                drawGradientBar(g, white, red, getWidth() / 8, getHeight() / 2, w,
                        7 * font.getHeight() / 2 + 1, 0);
                drawGradientBar(g, red, white, getWidth() * 7 / 8,
                        (getHeight() - 7 * font.getHeight()) / 2, w, 7
                                * font.getHeight() / 2 + 1, 0);
                drawGradientBar(g, white, red, getWidth() * 7 / 8, getHeight() / 2,
                        w, 7 * font.getHeight() / 2 + 1, 0);
                drawGradientBar(g, white, red, getWidth() * 7 / 8, getHeight() / 2,
                        w, 7 * font.getHeight() / 2 + 1, 0);

                // Six-pixel yellow marks on the side bars: as pulseFrame rises, the left one
                // climbs from near the bottom edge and the right one descends from the top edge,
                // both reaching about mid-height at pulseFrame 7.
                drawGradientBar(g, yellow, white, getWidth() / 8,
                        (getHeight() - 12 + (7 - pulseFrame) * font.getHeight())
                                / 2, w, 6, 0);
                drawGradientBar(g, yellow, white, getWidth() * 7 / 8,
                        (getHeight() + (pulseFrame - 7) * font.getHeight()) / 2,
                        w, 6, 0);

                g.setFont(menuFont);
                // Draws only the five rows from scrollOffset, red for the selected row and white
                // otherwise. Rows are spaced fontHeight·57/56 apart, which under integer division
                // equals the font height until that reaches 56; for example 16·57/56 = 16.
                for (int i = scrollOffset; i < scrollOffset + 5; i++) {
                    if (selectedIndex == i)
                        g.setColor(255, 0, 0);
                    else
                        g.setColor(255, 255, 255);
                    // Row 2 is the sound toggle, so its text comes from soundEnabled and language
                    // instead of the menu array.
                    if (i != 2)
                        g.drawString(currentMenu[i], cx
                                        - menuFont.stringWidth(currentMenu[i]) / 2,
                                y + (i - scrollOffset)
                                        * (font.getHeight() * 57 / 56),
                                Graphics.TOP | Graphics.LEFT);
                    else {
                        if (soundEnabled) {
                            if (language == 0)
                                g.drawString(soundOnEnglish, cx
                                        - menuFont.stringWidth(soundOnEnglish)
                                        / 2, y
                                        + (i - scrollOffset)
                                        * (font.getHeight() * 57 / 56),
                                        Graphics.TOP | Graphics.LEFT);
                            else
                                g
                                        .drawString(
                                                soundOnVietnamese,
                                                cx
                                                        - menuFont
                                                        .stringWidth(soundOnVietnamese)
                                                        / 2,
                                                y
                                                        + (i - scrollOffset)
                                                        * (font
                                                        .getHeight() * 57 / 56),
                                                Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (language == 0)
                                g.drawString(
                                        soundOffEnglish,
                                        cx
                                                - menuFont
                                                .stringWidth(soundOffEnglish) / 2,
                                        y
                                                + (i - scrollOffset)
                                                * (font.getHeight() * 57 / 56),
                                        Graphics.TOP | Graphics.LEFT);
                            else
                                g
                                        .drawString(
                                                soundOffVietnamese,
                                                cx
                                                        - menuFont
                                                        .stringWidth(soundOffVietnamese)
                                                        / 2,
                                                y
                                                        + (i - scrollOffset)
                                                        * (font
                                                        .getHeight() * 57 / 56),
                                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else if (screenState == 1) {
                if (key != -9999) {
                    getGameBoard().keyPressed(key);
                    key = -9999;
                }
                // Game pacing follows the board's own state: -1, -4 and -8 wait a full second, -7
                // half a second, -5 and -6 200 ms, -2 and -3 20 ms, and anything else the usual
                // 100 ms.
                delay = getGameBoard().screenState == -1 ? 1000
                        : getGameBoard().screenState == -2 ? 20
                        : getGameBoard().screenState == -3 ? 20
                        : getGameBoard().screenState == -4 ? 1000
                        : getGameBoard().screenState == -5 ? 200
                        : getGameBoard().screenState == -6 ? 200
                        : getGameBoard().screenState == -7 ? 500
                        : getGameBoard().screenState == -8 ? 1000 : 100;
                getGameBoard().paint(g);
            } else if (screenState == 2) {
                if (key != -9999) {
                    getScoreStore().keyPressed(key);
                    key = -9999;
                }
                delay = 100;
                getScoreStore().paint(g);
            } else if (screenState == 3) {
                if (key != -9999) {
                    getHelpScreen().keyPressed(key);
                    key = -9999;
                }
                delay = 100;
                getHelpScreen().paint(g);
            }
            // Painting goes to the GameCanvas off-screen buffer, so nothing appears until this
            // flush.
            this.flushGraphics();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }

        }
    }

    /**
     * Starts the loop thread only when it is not already running, so repeated calls never start a
     * second loop.
     */
    public final void startGame() {
        if (!running) {
            running = true;
            this.setFullScreenMode(true);
            new Thread(this).start();
        }
    }

    /**
     * Called on the UI thread; the code is only recorded here and acted on by the next loop pass.
     */
    protected final void keyPressed(int keyCode) {
        if (key == -9999)
            key = keyCode;
    }

    /**
     * Acts on the highlighted index rather than its text, so one switch serves both menu
     * languages; it runs on the loop thread while the menu state handles a key.
     */
    private void selectMenuItem() {
        switch (selectedIndex) {
            // New game: a paused game's boards are reset first, then the board is set up; the 200
            // ms sleep blocks the loop before it switches to the game screen.
            case 0:
                if (getGameBoard().paused)
                    getGameBoard().resetBoards();
                getGameBoard().initScreen();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                screenState = 1;
                break;
            case 1: // continue
                // Continue does nothing unless a game is paused.
                if (getGameBoard().paused) {
                    getGameBoard().resume();
                    screenState = 1;
                }
                break;
            case 2: // turn sound
                if (soundEnabled)
                    soundEnabled = false;
                else
                    soundEnabled = true;
                break;
            case 3: // Language
                if (language == 1) {
                    language = 0;
                    currentMenu = englishMenu;
                } else {
                    language = 1;
                    currentMenu = vietnameseMenu;
                }
                break;
            // Opens the external download page through the platform and then ends the MIDlet; a
            // failed request is ignored, so the app still exits.
            case 4:
                try {
                    midlet.platformRequest("http://m.games.example/");
                } catch (ConnectionNotFoundException ex) {
                }
                midlet.destroyApp(true);
                break;
            // The help screen's labels are static fields, so they are set along with the text;
            // language values other than 0 and 1 keep whatever was set before.
            case 5: // Help
                if (language == 0) {
                    HelpCanvas.helpLabel = "Help";
                    HelpCanvas.exitLabel = "Exit";
                    getHelpScreen().setText(
                            "I. Gameplay \n"
                                    + "  Each player has 5 ships to arrange. "
                                    + "After arranging, player choose a cell "
                                    + "in the map to shoot in turn, if a "
                                    + "player chooses the cell where there "
                                    + "is a ship, he will have a chance to "
                                    + "shoot another cell. The winner is the "
                                    + "player who shoots all of other player's "
                                    + "ships first.\n\n" + "II. Control\n"
                                    + "- Left, right, up, down key: move "
                                    + "pointer\n" + "- center key: select "
                                    + "ship or cell\n"
                                    + "- Left soft key, 1: quick play, "
                                    + "rotate ship\n"
                                    + "- Right soft key, 3: exit to menu");
                } else {
                    if (language == 1) {
                        HelpCanvas.helpLabel = "Hướng dẫn";
                        HelpCanvas.exitLabel = "Thoát";
                        getHelpScreen()
                                .setText(
                                        "I. Cách chơi\n"
                                                + "  Mỗi bên sẽ có 5 tàu để sắp xếp. "
                                                + "Sau khi sắp xếp xong, 2 bên lần lượt"
                                                + " chọn ô để bắn, nếu bắn trúng "
                                                + "thì sẽ được bắn tiếp. Bên nào bắn"
                                                + " hết tàu của đối phương trước sẽ thắng."
                                                + "\n\n" + "II. Điều khiển\n"
                                                + "- Phím trái, phải, lên, xuống:"
                                                + " di chuyển" + "\n"
                                                + "- Phím giữa: chọn tàu hoặc ô\n"
                                                + "- Phím trái, 1: chơi nhanh,"
                                                + " xoay tàu\n"
                                                + "- Phím phải, 3: thoát trò chơi");
                    }
                }
                screenState = 3;
                break;
            case 6: // High Score
                if (language == 0) {
                    HighScoreCanvas.scoreLabel = "SCORE";
                    HighScoreCanvas.exitLabel = "Exit";
                } else {
                    HighScoreCanvas.scoreLabel = "Điểm";
                    HighScoreCanvas.exitLabel = "Thoát";
                }
                // Flags the score canvas for repainting before the loop starts painting it.
                getScoreStore().needsRepaint = true;
                screenState = 2;
                break;
            // Clearing running lets the loop finish its current pass and return; the board's hit
            // and miss players are closed only if the board and each player exist.
            case 7: // Exit
                running = false;
                if (gameBoard != null) {
                    if (gameBoard.hitPlayer != null)
                        gameBoard.hitPlayer.close();
                    if (gameBoard.missPlayer != null)
                        gameBoard.missPlayer.close();
                }
                midlet.destroyApp(true);
                break;
        }
    }
}
