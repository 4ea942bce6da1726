import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// hiding the game stops the menu music and showing it resumes it;
// a paused MIDlet resumes the game where it stood;
// a held arrow key keeps moving the cursor on the map and stops on release
public class PauseAndKeyRepeatTest {

	@Test
	public void hidingPausesAndShowingResumes() {
		BoardCanvas canvas = GameHarness.start();
		// Music must be playing for the stop on hiding to show.
		assertTrue(canvas.musicOn);
		assertNotNull(canvas.menuMusicPlayer);
		// another screen comes up (as on a call), then the game is shown again
		Display display = Display.getDisplay(GameHarness.midlet);
		display.setCurrent(new Form(""));
		// Hiding releases the player, so null stands for stopped.
		assertTrue(GameHarness.waitFor(() -> !canvas.isShown() && canvas.menuMusicPlayer == null, 3000));
		display.setCurrent(canvas);
		assertTrue(GameHarness.waitFor(() -> canvas.isShown() && canvas.menuMusicPlayer != null, 3000));
		// The main menu is still the screen after showing again.
		assertEquals(50, canvas.action);
	}

	@Test
	public void resumingTheMidletKeepsTheGameInProgress() throws Exception {
		BoardCanvas canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		GameHarness.press(GameHarness.DOWN);
		// the emulator pauses the MIDlet (its window minimised) and starts it again
		MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet);
		access.pauseApp();
		access.startApp();
		// Resuming keeps the same canvas and the map with cursor row 1, not a new menu.
		assertSame(canvas, GameHarness.midlet.canvas);
		assertEquals(-1, canvas.action);
		assertEquals(1, canvas.cursorY);
	}

	@Test
	public void aHeldKeyRepeatsUntilReleased() throws Exception {
		BoardCanvas canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		assertEquals(0, canvas.cursorY);
		// the phone's events for a held key: pressed, then repeated while held
		canvas.keyPressed(GameHarness.DOWN);
		// A single repeat event is enough: the game keeps stepping, at least 4 rows within 2 s.
		canvas.keyRepeated(GameHarness.DOWN);
		assertTrue(GameHarness.waitFor(() -> canvas.cursorY >= 4, 2000));
		canvas.keyRepeated(GameHarness.DOWN);
		canvas.keyReleased(GameHarness.DOWN);
		// 300 ms lets a step already under way finish. The next 600 ms must bring none.
		Thread.sleep(300);
		int stopped = canvas.cursorY;
		Thread.sleep(600);
		assertEquals(stopped, canvas.cursorY);
		// held again, it repeats again
		canvas.keyRepeated(GameHarness.DOWN);
		assertTrue(GameHarness.waitFor(() -> canvas.cursorY >= stopped + 2, 2000));
		// Released so the stepping does not run on after the test.
		canvas.keyReleased(GameHarness.DOWN);
	}
}
