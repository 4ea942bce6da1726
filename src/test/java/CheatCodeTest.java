import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// the cheat code 8376462867 typed on the map reveals the map and removes the enemy's armies
public class CheatCodeTest {

	static final int[] CODE = {56, 51, 55, 54, 52, 54, 50, 56, 54, 55};

	BoardCanvas canvas;

	// Campaign level 1, three turns ended so that the enemy and the neutral towns have armies
	@Before
	public void armiesOnTheMap() {
		canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		for (int turn = 0; turn < 3; turn++) {
			endTurn();
			// FIRE closes the new-turn screen before the next turn ends.
			GameHarness.press(GameHarness.FIRE);
		}
		assertTrue(liveArmies(1) + liveArmies(2) > 0);
	}

	@Test
	public void revealsTheMapAndRemovesTheEnemy() {
		// a wrong last digit does nothing
		GameHarness.press(56, 51, 55, 54, 52, 54, 50, 56, 54, 56);
		assertFalse(allVisible());
		GameHarness.press(CODE);
		assertTrue(allVisible());
		assertEquals(0, liveArmies(1));
		assertEquals(0, liveArmies(2));
		for (int i = 0; i < canvas.unitCount; i++) {
			assertEquals(0, canvas.units[i].side);
		}
		// play goes on: holding every town, the next end of turn is a victory
		endTurn();
		assertEquals(5, canvas.action);
		assertEquals(GameTexts.messageTexts[27], canvas.dialogs[5].heading);
	}

	@Test
	public void aFormerEnemyCellTakesAPlainMove() {
		Army enemy = null;
		// This takes the first live army of side 2; removed armies leave null slots.
		for (int i = 0; enemy == null; i++) {
			enemy = canvas.sides[2].armies[i];
		}
		// The position is copied first because the cheat code removes this army.
		byte x = enemy.x, y = enemy.y;
		GameHarness.press(CODE);
		// an own army just below it, as a town's production would place it
		canvas.sides[0].addArmy((byte) 1, x, (byte) (y + 1));
		// 0 picks the army that is ready to move, UP aims at the cell just freed, and the two
		// FIREs plan the move and start it.
		GameHarness.press(48, GameHarness.UP, GameHarness.FIRE, GameHarness.FIRE);
		Army own = canvas.sides[0].armies[0];
		assertTrue(GameHarness.waitFor(() -> own.y == y && !canvas.controller.moving, 5000));
		assertEquals(x, own.x);
		// No battle screen opened: the move was a plain one.
		assertEquals(-1, canvas.action);
	}

	void endTurn() {
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
		// The turn is over only when the AI task and the canvas are both idle and side 0 is active
		// again.
		assertTrue(GameHarness.waitFor(() -> canvas.activePlayer == 0 && !canvas.aiTask.busy && !canvas.busy, 20000));
	}

	boolean allVisible() {
		for (int x = 0; x < canvas.mapWidth; x++) {
			for (int y = 0; y < canvas.mapHeight; y++) {
				if (!canvas.sides[0].visible[x][y]) {
					return false;
				}
			}
		}
		return true;
	}

	int liveArmies(int side) {
		int n = 0;
		for (int i = 0; i < canvas.sides[side].armyCount; i++) {
			if (canvas.sides[side].armies[i] != null) {
				n++;
			}
		}
		return n;
	}
}
