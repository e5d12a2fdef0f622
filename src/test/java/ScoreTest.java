/*
 * Covers the high-score table and the score form. The table must be drawn, a score saved under the
 * default name or cancelled, and a score sent by SMS. The stored list must stay sorted and capped,
 * and the right alerts must show when the record store fails. The table is read straight from the
 * record store, with a name in one record and its score in the next. The tests share one booted
 * screen and its store, so scores saved by one test are still there for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class ScoreTest {

	private static MainCanvas screen;

	@BeforeClass
	public static void boot() {
		screen = Phone.boot();
	}

	/** The table as "name=score" pairs, in record order. */
	private static List<String> table(RecordStore store) throws RecordStoreException {
		List<String> table = new ArrayList<>();
		// Record ids start at 1: record i holds the name, padded with spaces that trim removes,
		// and record i + 1 the score, read with HighScoreCanvas.readInt.
		for (int i = 1; i < store.getNumRecords(); i += 2) {
			table.add(new String(store.getRecord(i)).trim() + "="
					+ Phone.call(HighScoreCanvas.class, "readInt", (Object) store.getRecord(i + 1)));
		}
		return table;
	}

	@Test
	public void highScoresShowTheTableHighestFirstAndGoBack() {
		screen.getScoreStore().saveScore("ann", 300, false);
		screen.getScoreStore().saveScore("bob", 500, false);
		Phone.choose(6);
		assertEquals(2, MainCanvas.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.screenState);
		// The render loop finishes its last pass on the table, then moves the menu's frame.
		int frame = (Integer) Phone.get(screen, "animFrame");
		Phone.waitFor(() -> (Integer) Phone.get(screen, "animFrame") != frame);
		// Marks the table as needing a repaint, so that the recorded paint draws the table again.
		screen.getScoreStore().needsRepaint = true;
		List<String> drawn = Phone.drawnBy(screen.getScoreStore());
		assertEquals("Điểm", drawn.get(0));
		assertEquals("Thoát", drawn.get(drawn.size() - 1));
		// Names are drawn padded to eight characters, each followed by its score, and bob's 500
		// comes before ann's row.
		assertTrue(drawn.toString(), drawn.indexOf("bob     ") + 1 == drawn.indexOf("500")
				&& drawn.indexOf("500") < drawn.indexOf("ann     "));
		// Scores sit at even indexes from 2, so each is checked against the one two strings
		// earlier, leaving out the closing "Thoát".
		for (int i = 4; i < drawn.size() - 1; i += 2) {
			assertTrue(drawn.toString(), Integer.parseInt(drawn.get(i)) <= Integer.parseInt(drawn.get(i - 2)));
		}
	}

	@Test
	public void scoreFormStoresTheScoreUnderNonameOrCancels() throws Exception {
		ScoreForm form = Phone.win(700);
		assertEquals("700", ScoreForm.scoreItem.getText());
		((TextField) Phone.get(form, "nameField")).setString("");
		Phone.command(form, "saveCommand");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Phone.command(form, "noCommand");
		assertEquals(2, MainCanvas.screenState);
		assertTrue(table(screen.getScoreStore().recordStore).contains("noname=700"));
		Phone.press(Phone.FIRE);

		int records = screen.getScoreStore().recordStore.getNumRecords();
		form = Phone.win(900);
		Phone.command(form, "cancelCommand");
		assertEquals(0, MainCanvas.screenState);
		Phone.waitFor(() -> Phone.current() == screen);
		// Cancelling adds no records.
		assertEquals(records, screen.getScoreStore().recordStore.getNumRecords());
	}

	@Test
	public void yesSendsTheScoreBySmsAndNoSendsNothing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Each SMS sent shows up as an "SMS to" line on standard output, which is captured here.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ScoreForm form = Phone.win(1100);
			((TextField) Phone.get(form, "nameField")).setString("Tester");
			Phone.command(form, "saveCommand");
			// Answering no saves without sending, and answering yes saves and sends, so only the
			// 1200 score is printed as an SMS.
			Phone.command(form, "noCommand");
			Phone.press(Phone.FIRE);
			form = Phone.win(1200);
			Phone.command(form, "saveCommand");
			Phone.command(form, "yesCommand");
			Phone.waitFor(() -> printed.toString().contains("SMS to"));
			assertTrue(table(screen.getScoreStore().recordStore).containsAll(Arrays.asList("Tester=1100", "Tester=1200")));
			Phone.press(Phone.FIRE);
		} finally {
			// Standard output is put back even when an assertion fails.
			System.setOut(out);
		}
		List<String> sent = new ArrayList<>();
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith("SMS to")) {
				sent.add(line);
			}
		}
		assertEquals(Arrays.asList("SMS to sms://6511: HCJ Tester  +16+1200+"), sent);
		List<Boolean> told = new ArrayList<>();
		// Runs a sender on this thread, with told::add as its listener, and expects one report of
		// true.
		new SmsSender("HCJ Tester  +16+1300+", "6511", told::add).run();
		assertEquals("the listener hears that the message went", Arrays.asList(true), told);
	}

	@Test
	public void savedScoresStayOrderedCappedAtTenAndZeroIsNotStored() throws Exception {
		// A canvas over a store named "rules", so this test's scores do not mix with the game's.
		HighScoreCanvas scores = new HighScoreCanvas(screen, "rules");
		scores.saveScore("zero", 0, false);
		assertEquals(0, scores.recordStore.getNumRecords());
		// Saving thirteen scores leaves the top ten, highest first. "longername" is cut to
		// "longerna" and its 45 sits between 50 and 40, while 5, 10 and 20 drop out.
		for (int score : new int[] {30, 10, 50, 20, 40, 60, 70, 80, 90, 100, 5, 55}) {
			scores.saveScore("p" + score, score, false);
		}
		scores.saveScore("longername", 45, false);
		assertTrue(scores.saveOk);
		assertEquals(Arrays.asList("p100=100", "p90=90", "p80=80", "p70=70", "p60=60", "p55=55", "p50=50", "longerna=45",
				"p40=40", "p30=30"), table(scores.recordStore));
	}

	@Test
	public void recordStoreErrorsShowTheirAlerts() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager real = emulator.getRecordStoreManager();
		HighScoreCanvas store = screen.getScoreStore();
		// Every call on this proxy record store manager throws, so opening a store fails.
		emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
					throw new RecordStoreException("full");
				}));
		try {
			// With scoreStore cleared, getScoreStore opens a new store through the failing manager
			// and shows the create alert.
			Phone.set(screen, "scoreStore", null);
			screen.getScoreStore();
		} finally {
			// The working manager comes back even when opening does not throw.
			emulator.setRecordStoreManager(real);
		}
		assertEquals("Can't create recordStore. Your score will not be stored!", screen.getErrorAlert().getString());
		Phone.waitFor(() -> Phone.current() == screen.getErrorAlert());
		Phone.set(screen, "scoreStore", store);

		ScoreForm form = Phone.win(800);
		// A closed store makes both yes and no fail to save. Each answer must show the update
		// alert without moving to the table.
		store.recordStore.closeRecordStore();
		try {
			for (String answer : new String[] {"yesCommand", "noCommand"}) {
				Phone.command(form, "saveCommand");
				Phone.command(form, answer);
				assertTrue(screen.getErrorAlert().getString().startsWith("Can't update score.\n"));
				assertTrue("the score table does not cover the alert", MainCanvas.screenState != 2);
				Phone.waitFor(() -> Phone.current() == screen.getErrorAlert());
			}
		} finally {
			// Reopens the game's store so that later tests can save scores again.
			store.recordStore = RecordStore.openRecordStore("bs1.0", true);
			Phone.command(form, "cancelCommand");
		}
	}
}
