import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// main menu > Exit closes the MIDlet, before a game and while one runs
// (then the animation thread stops first: AnimationTask.quit, and it calls notifyDestroyed)
public class ExitTest {

	static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

	static boolean closed() {
		// The exit counts as closed once the current MIDlet is no longer the game's.
		return GameHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Ma), 3000);
	}

	@Test
	public void exitClosesTheMidlet() {
		GameHarness.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Ma);
		// Five DOWNs from Continue reach Exit.
		GameHarness.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(closed());
	}

	@Test
	public void exitDuringAGameStopsItsThreadAndClosesTheMidlet() {
		BoardCanvas canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		assertTrue(canvas.gameThread.isAlive());
		// in-game menu > Main menu, then Exit
		GameHarness.press(GameHarness.SOFT_RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
		GameHarness.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		// quit is set at once, but the thread stops later, so its end is awaited below.
		assertTrue(canvas.animation.quit);
		assertTrue(closed());
		assertTrue(GameHarness.waitFor(() -> !canvas.gameThread.isAlive(), 3000));
	}
}
