import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the High score page shows the best score kept in record 1 of "goldenWarStore"
public class HighScoreTest {

	@Test
	public void showsTheScoreOfRecordOne() throws Exception {
		GameHarness.start();
		// record 1 as the game writes it: difficulty, sound, unlocked level, score, slot 0 used
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// DataOutputStream writes big-endian. The fields must match in order and width what the
		// game reads.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeBoolean(true);
		out.writeByte(0);
		out.writeInt(4321);
		out.writeBoolean(false);
		// false means the store is not created here: it must already exist from the start above.
		RecordStore store = RecordStore.openRecordStore("goldenWarStore", false);
		// setRecord replaces record 1, which has to exist already.
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		// the next start reads it
		GameHarness.midlet = new Ma();
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		BoardCanvas canvas = GameHarness.canvas = GameHarness.midlet.canvas;
		// Two DOWNs from Continue reach High score.
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals(4, canvas.menuPage);
		assertEquals(4321, canvas.score);
		// the number is drawn in orange over the first row, as wide as "4321"
		canvas.repaint();
		canvas.serviceRepaints();
		int left = canvas.width, right = -1;
		for (int y = 30; y < 47; y++) {
			for (int x = 0; x < canvas.width; x++) {
				if (GameHarness.pixel(x, y) == 0xCC6600) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		int drawn = right - left + 1;
		int wanted = canvas.titleFont.stringWidth("4321");
		// The ink of the glyphs can be a few pixels narrower or wider than the font's advance
		// width.
		assertTrue("drawn " + drawn + " px, text " + wanted + " px", Math.abs(drawn - wanted) <= 3);
		// the cursor stays on Back, which returns to the first page
		GameHarness.press(GameHarness.UP, GameHarness.FIRE);
		assertEquals(0, canvas.menuPage);
		assertEquals(50, canvas.action);
	}
}
