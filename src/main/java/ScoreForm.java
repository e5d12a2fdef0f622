/*
 * Asks for a player name after a game and stores the current score. Save opens a confirmation
 * alert, and its Yes and No both save the score through the game's score store, with Yes also
 * asking for a notification; Cancel returns to state 0 without saving. A failed save shows the
 * game's error alert and comes back to this form. A successful one sets the score screen labels
 * for the language, sets state 2 and shows the game canvas.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ScoreForm extends Form implements CommandListener {

	private MainCanvas game;
	public static final StringItem scoreItem = new StringItem("", null, StringItem.PLAIN);
	/**
	 * Static and limited to 8 characters, matching the 8-byte name records; the field and its text
	 * are shared by every instance.
	 */
	private static TextField nameField = new TextField("Name :", null, 8, TextField.ANY);
	private Command saveCommand;
	private Command cancelCommand;
	private Command yesCommand;
	private Command noCommand;
	private static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Alert confirmAlert;
	private static String confirmText = "Do you want to compare yours score with other? (SMS: 5000VND)";
	private static String confirmTextVi = "B\u1ea1n c\u00f3 mu\u1ed1n so s\u00e1nh k\u1ef7 l\u1ee5c v\u1edbi ng\u01b0\u1eddi kh\u00e1c? (SMS: 5000VND)";
	private static String confirmTitle = "Update HighScore";
	private static String confirmTitleVi = "C\u1eadp nh\u1eadt \u0111i\u1ec3m cao";

	public ScoreForm(String title, MainCanvas game) {
		super(title, new Item[]{scoreItem, nameField});
		this.game = game;
		scoreItem.setLayout(Item.LAYOUT_CENTER);
		scoreItem.setFont(titleFont);
		saveCommand = new Command("Save", Command.ITEM, 0);
		cancelCommand = new Command("Cancel", Command.ITEM, 0);
		this.addCommand(saveCommand);
		this.addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			// language 0 is English, 1 is Vietnamese
			if (confirmAlert == null) {
				if (game.language == 0) {
					confirmAlert = new Alert(confirmTitle, confirmText, null, AlertType.CONFIRMATION);
				} else if (game.language == 1) {
					confirmAlert = new Alert(confirmTitleVi, confirmTextVi, null, AlertType.CONFIRMATION);
				}
				confirmAlert.setTimeout(Alert.FOREVER);
				yesCommand = new Command("Yes", Command.ITEM, 0);
				noCommand = new Command("No", Command.ITEM, 0);
				confirmAlert.addCommand(yesCommand);
				confirmAlert.addCommand(noCommand);
				confirmAlert.setCommandListener(this);
			} else if (game.language == 0) {
				confirmAlert.setTitle(confirmTitle);
				confirmAlert.setString(confirmText);
			} else if (game.language == 1) {
				confirmAlert.setTitle(confirmTitleVi);
				confirmAlert.setString(confirmTextVi);
			}
			// DisplayHelper records this form as the current screen while the alert is up.
			DisplayHelper.showAlert(confirmAlert, this);
		} else if (c == cancelCommand) {
			// State 0 is the menu state that the help and score screens also set on exit.
			MainCanvas.screenState = 0;
			try {
				Thread.sleep(200L);
			} catch (final InterruptedException ie) {
			}
			DisplayHelper.show(game);
		} else if (c == yesCommand) {
			// An empty name is saved as noname, padded to 8 characters like any other name.
			if (nameField.getString().equals("")) {
				game.getScoreStore().saveScore("noname", game.getGameBoard().score, true);
			} else {
				game.getScoreStore().saveScore(nameField.getString(), game.getGameBoard().score, true);
			}
			// saveScore reports failure through saveOk and errorMessage rather than by throwing.
			if (!game.getScoreStore().saveOk) {
				game.getErrorAlert().setString("Can't update score.\n" + game.getScoreStore().errorMessage);
				game.getErrorAlert().setType(AlertType.ERROR);
				game.getErrorAlert().setTimeout(Alert.FOREVER);
				DisplayHelper.showAlert(game.getErrorAlert(), this);
				// The alert stays until it is dismissed, then this form comes back.
				return;
			}
			// The score screen labels are static, so setting them here changes what
			// HighScoreCanvas draws on its next paint.
			if (game.language == 0) {
				HighScoreCanvas.scoreLabel = "SCORE";
				HighScoreCanvas.exitLabel = "Exit";
			} else {
				HighScoreCanvas.scoreLabel = "\u0110i\u1ec3m";
				HighScoreCanvas.exitLabel = "Tho\u00e1t";
			}
			MainCanvas.screenState = 2;
			try {
				Thread.sleep(200L);
			} catch (final InterruptedException ie) {
			}
			DisplayHelper.show(game);
		} else if (c == noCommand) {
			// Same as Yes, except that saveScore gets false, so no notification thread is started.
			if (nameField.getString().equals("")) {
				game.getScoreStore().saveScore("noname", game.getGameBoard().score, false);
			} else {
				game.getScoreStore().saveScore(nameField.getString(), game.getGameBoard().score, false);
			}
			if (!game.getScoreStore().saveOk) {
				game.getErrorAlert().setString("Can't update score.\n" + game.getScoreStore().errorMessage);
				game.getErrorAlert().setType(AlertType.ERROR);
				game.getErrorAlert().setTimeout(Alert.FOREVER);
				DisplayHelper.showAlert(game.getErrorAlert(), this);
				// The alert stays until it is dismissed, then this form comes back.
				return;
			}
			if (game.language == 0) {
				HighScoreCanvas.scoreLabel = "SCORE";
				HighScoreCanvas.exitLabel = "Exit";
			} else {
				HighScoreCanvas.scoreLabel = "\u0110i\u1ec3m";
				HighScoreCanvas.exitLabel = "Tho\u00e1t";
			}
			MainCanvas.screenState = 2;
			try {
				Thread.sleep(200L);
			} catch (final InterruptedException ie) {
			}
			DisplayHelper.show(game);
		}
	}
}
