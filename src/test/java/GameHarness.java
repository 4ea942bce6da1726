import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Ma the way MicroEmulator starts it, with no window (Headless adds --rms memory),
// and plays it through BoardCanvas.keyPressed with the phone's key codes.
public class GameHarness {

	/**
	 * These negative codes are the phone's arrow, fire and soft keys.
	 */
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
	/**
	 * 42 is the character code of '*'.
	 */
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, STAR = 42;

	public static Ma midlet;
	public static BoardCanvas canvas;

	public static BoardCanvas start() {
		// With the system class loader, the MIDlet is of the same Ma class the test casts to.
		Headless.main(new String[] {"--usesystemclassloader", "Ma"});
		midlet = (Ma) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		return canvas;
	}

	public static void press(int... keys) {
		for (int key : keys) {
			// Unlike the keys helper in ArmiesTest, nothing is repainted between presses.
			canvas.keyPressed(key);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// On timeout this returns false instead of throwing, and the caller asserts.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	// The colour of one pixel of what the canvas drew last (paint holds the canvas while it draws)
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Image screen = canvas.backBuffer;
		synchronized (canvas) {
			screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		}
		// The mask drops alpha so that colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	// Main menu > New game > Campaign > level (0-4), then closes the level's story
	public static void startCampaign(int level) {
		press(DOWN, FIRE, FIRE);
		for (int i = 0; i < level; i++) {
			press(DOWN);
		}
		press(FIRE);
		// The second FIRE closes the level's story.
		press(FIRE);
	}
}
