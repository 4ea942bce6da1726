import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// the MIDlet starts, loads its images, dialogs and settings, and shows the main menu
public class StartTest {

	@Test
	public void reachesTheMainMenu() {
		BoardCanvas canvas = GameHarness.start();
		assertEquals(50, canvas.action);
		assertEquals(0, canvas.menuPage);
		assertFalse(canvas.frozen);
		// the menu page is drawn: its background and the highlighted first item
		assertEquals(0x3C2814, GameHarness.pixel(2, 2));
		assertEquals(0xE7E0C6, GameHarness.pixel(GameHarness.canvas.width / 2 - 40, 31));
	}
}
