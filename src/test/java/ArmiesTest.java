import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// armies on one cell are grouped in the popup (fire twice on the cell) and move together;
// the army list (in-game menu > Armies), the army info dialog and Disband
public class ArmiesTest {

	/**
	 * 48 is the character code of the '0' key.
	 */
	static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
			RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
			SOFT_RIGHT = GameHarness.SOFT_RIGHT, ZERO = 48;

	static BoardCanvas canvas;
	static Army[] armies;

	// Level 1, where the town at (1,1) produces militia until two stand at its centre (2,3)
	@BeforeClass
	public static void start() {
		canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		keys(RIGHT, DOWN, FIRE, DOWN, LEFT, LEFT, LEFT, FIRE, ZERO);
		// Two ended turns give the two militia that the test expects at the town centre.
		for (int turn = 0; turn < 2; turn++) {
			keys(SOFT_RIGHT, FIRE);
			// Action 5 is the new-turn screen. The 10 s allow for the enemy's turn, and FIRE then
			// closes the screen.
			assertTrue(GameHarness.waitFor(() -> canvas.action == 5, 10000));
			keys(FIRE);
		}
		keys(RIGHT, DOWN, DOWN); // the cursor on (2,3)
		// The test reads side 0's armies through this array: the two militia are in slots 0 and 1.
		armies = canvas.sides[0].armies;
	}

	// One key at a time, drawn in between as on the phone
	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	@Test
	public void groupMoveListInfoAndDisband() {
		assertEquals(2, canvas.sides[0].countAt((byte) 2, (byte) 3));
		keys(FIRE, FIRE); // select, then the popup of the cell
		assertEquals(80, canvas.action);
		assertEquals(2, canvas.listCount);
		assertTrue(canvas.ungrouped[1]); // not in the group yet
		keys(RIGHT, FIRE, SOFT_LEFT); // take the second in, confirm
		assertEquals(-1, canvas.action);
		// A group's leader holds -2 in leader, a member holds its leader's index, and members
		// lists the member indices.
		assertEquals(-2, armies[0].leader);
		assertEquals(0, armies[1].leader);
		assertEquals(1, armies[0].members[0]);

		keys(DOWN, DOWN, FIRE, FIRE); // plan a move to (2,5), then go
		// The move runs on another thread, so the test waits for the member itself to arrive and
		// not only for moving to clear.
		assertTrue(GameHarness.waitFor(() -> !canvas.controller.moving && armies[1].y == 5, 5000));
		assertEquals(2, armies[0].x);
		assertEquals(5, armies[0].y);
		assertEquals(2, armies[1].x);
		// A grouped member moves with its leader and keeps the same move points.
		assertEquals(armies[0].movePoints, armies[1].movePoints);

		keys(SOFT_RIGHT, RIGHT, FIRE); // in-game menu > Armies
		assertEquals(110, canvas.action);
		// Picking a member in the army list selects its leader.
		keys(DOWN, FIRE); // the group's member selects its leader
		assertEquals(-1, canvas.action);
		assertEquals(0, canvas.sides[0].selectedArmy);

		keys(FIRE, RIGHT, SOFT_RIGHT); // popup, the member's info dialog
		assertEquals(2, canvas.action);
		assertEquals(GameTexts.unitNames[1], canvas.dialogs[2].heading);
		assertEquals(GameTexts.messageTexts[12] + "1", canvas.dialogs[2].lines[0]);
		keys(RIGHT, FIRE); // Disband: back to the popup with the one left
		// Disbanding empties the slot and leaves a null; later armies keep their indices.
		assertNull(armies[1]);
		assertEquals(80, canvas.action);
		assertEquals(1, canvas.listCount);
		keys(SOFT_LEFT);

		keys(ZERO, ZERO); // unselect, then select the next army that can move: alone on its cell
		assertTrue(canvas.sides[0].ready);
		keys(SOFT_RIGHT); // its info dialog
		assertEquals(2, canvas.action);
		keys(RIGHT, FIRE); // Disband
		assertNull(armies[0]);
		// The cell is marked free only once its last army has gone.
		assertFalse(canvas.sides[0].occupied[2][5]);
		assertEquals(-1, canvas.action);
	}
}
