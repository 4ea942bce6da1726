import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// the main menu's pages open and go back; Options switches sound and difficulty,
// keeps both in record 1 of "goldenWarStore" and the next start reads them again
public class MenuTest {

	static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, FIRE = GameHarness.FIRE;
	/**
	 * One started game serves both tests, so each leaves the main menu at page 0, row 0.
	 */
	static BoardCanvas canvas;

	@BeforeClass
	public static void startGame() {
		canvas = GameHarness.start();
	}

	static void page(int page, int slot) {
		// Action 50 is the main menu.
		assertEquals(50, canvas.action);
		assertEquals("page", page, canvas.menuPage);
		assertEquals("row", slot, canvas.menuRow);
	}

	@Test
	public void pagesOpenAndGoBack() {
		GameHarness.press(DOWN, FIRE);          // New game
		page(1, 0);
		GameHarness.press(FIRE);                // Campaign: only level 1 is offered, then Back
		page(2, 0);
		// One press moves from row 0 to the Back row 5, passing over the rows between.
		GameHarness.press(DOWN);
		page(2, 5);
		GameHarness.press(FIRE);                // Back
		page(1, 0);
		GameHarness.press(DOWN, FIRE);          // Random map
		page(3, 0);
		GameHarness.press(DOWN, DOWN, FIRE);    // Back
		page(1, 0);
		// The fourth row of page 1 leads back to page 0.
		GameHarness.press(DOWN, DOWN, DOWN, FIRE);
		page(0, 0);
		GameHarness.press(DOWN, DOWN, DOWN, FIRE); // Options
		page(5, 0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		page(0, 0);
		// Continue with no game running and none saved: "no saved game", closed by a key
		GameHarness.press(FIRE);
		assertEquals(6, canvas.activeDialog);
		assertEquals(GameTexts.messageTexts[33], canvas.dialogs[6].lines[0]);
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.activeDialog);
		page(0, 0);
		// the highlighted row follows the cursor (rows are 17 px apart from y 30)
		GameHarness.press(DOWN, DOWN);
		// Repainting and servicing now ensures the highlight is drawn before the pixel is read.
		canvas.repaint();
		canvas.serviceRepaints();
		// Row 2 lies at y 31 + 2 * 17 = 65.
		assertEquals(0xE7E0C6, GameHarness.pixel(canvas.width / 2 - 40, 31 + 2 * 17));
		assertTrue(0xE7E0C6 != GameHarness.pixel(canvas.width / 2 - 40, 31));
		// Back to row 0 for the next test.
		GameHarness.press(UP, UP);
	}

	@Test
	public void optionsAreKeptForTheNextStart() throws Exception {
		GameHarness.press(DOWN, DOWN, DOWN, FIRE); // Options
		page(5, 0);
		// The sound state is read, not assumed, and the test checks that it flips.
		boolean music = canvas.musicOn;
		GameHarness.press(FIRE);                // Sound on/off
		assertEquals(!music, canvas.musicOn);
		// Difficulty starts at 0 and each fire steps it by one, modulo 3, so it ends at 1.
		GameHarness.press(DOWN, FIRE, FIRE);    // Easy > Normal > Hard
		assertEquals(2, canvas.difficulty);
		GameHarness.press(FIRE);                // > Easy
		assertEquals(0, canvas.difficulty);
		GameHarness.press(FIRE);
		assertEquals(1, canvas.difficulty);
		GameHarness.press(DOWN, FIRE);          // Back
		page(0, 0);

		// With false, the store must already exist; leaving Options wrote it.
		RecordStore store = RecordStore.openRecordStore("goldenWarStore", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Byte 0 holds the difficulty, byte 1 the sound flag, non-zero for on.
		assertEquals(1, record[0]);
		assertEquals(!music, record[1] != 0);

		// start the MIDlet again on the same record store
		GameHarness.midlet = new Ma();
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		canvas = GameHarness.canvas = GameHarness.midlet.canvas;
		assertEquals(1, canvas.difficulty);
		assertEquals(!music, canvas.musicOn);
		page(0, 0);
	}
}
