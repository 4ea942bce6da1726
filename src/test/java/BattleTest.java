import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// an army moves onto an enemy army next to it; the battle screen shows both stacks and the
// bonuses of their cells, both take losses, the loser is removed; the enemy's attacks work the same way
public class BattleTest {

	private static final int BLUE = 0x2850DC, RED = 0xDC2828; // army icons of sides 0 and 1 (n0, n1)
	private static final int GROUND = 0x78AA50; // battle ground tiles (a.png)
	private BoardCanvas c;

	// moves the map cursor with the arrows onto map cell (x, y)
	private void cursorTo(int x, int y) {
		// The 40-press limit keeps a stuck cursor from looping forever; the asserts below then
		// fail.
		for (int i = 0; i < 40 && c.viewY + c.cursorY != y; i++) {
			GameHarness.press(c.viewY + c.cursorY < y ? GameHarness.DOWN : GameHarness.UP);
		}
		for (int i = 0; i < 40 && c.viewX + c.cursorX != x; i++) {
			GameHarness.press(c.viewX + c.cursorX < x ? GameHarness.RIGHT : GameHarness.LEFT);
		}
		assertEquals(x, c.viewX + c.cursorX);
		assertEquals(y, c.viewY + c.cursorY);
	}

	// whether a whole frame shows the first icon of the moving stack (left half) and of the attacked one (right)
	private boolean shows(int mover, int attacked) {
		// Holding the canvas lock, which paint also takes, makes both pixels come from the same
		// frame.
		synchronized (c) {
			int y = c.boardY + c.stackTop + 8;
			return GameHarness.pixel(c.boardX + c.boardPixelW / 2 - 13, y) == mover
					&& GameHarness.pixel(c.boardX + c.boardPixelW / 2 + 12, y) == attacked;
		}
	}

	private int armies(int side) {
		int count = 0;
		for (int i = 0; i < c.sides[side].armyCount; i++) {
			// Removed armies leave null slots below armyCount, so only non-null entries are
			// counted.
			count += c.sides[side].armies[i] != null ? 1 : 0;
		}
		return count;
	}

	// waits for the battle screen, checks both stacks face each other, then waits for the result
	private void battle(int mover, int attacked) {
		// Action 90 with mode 3 is the battle screen.
		assertTrue(GameHarness.waitFor(() -> c.action == 90 && c.mode == 3, 5000));
		// Both stacks are checked while battleStage is still 0, before losses change the icons.
		assertTrue(GameHarness.waitFor(() -> c.battleStage == 0 && shows(mover, attacked), 2000));
		// confirmPending is set when the result waits for a key.
		assertTrue(GameHarness.waitFor(() -> c.confirmPending, 10000));
	}

	@Test
	public void playerTakesATownByBattleThenTheEnemyAttacks() {
		c = GameHarness.start();
		GameHarness.startCampaign(0);
		assertTrue(GameHarness.waitFor(() -> c.action == -1 && c.mode == 1, 3000));
		// level 1: the enemy's town 5 (centre 12,8) is held by a militia; our army stands below it
		c.sides[1].addArmy((byte) 2, (byte) 12, (byte) 8);
		c.sides[0].addArmy((byte) 6, (byte) 12, (byte) 9);
		cursorTo(12, 9);
		GameHarness.press(GameHarness.FIRE); // select
		cursorTo(12, 8);
		GameHarness.press(GameHarness.FIRE, GameHarness.FIRE); // plan the attack, then go
		battle(BLUE, RED);
		// the town gives its garrison +1; scores: 5 attack of type 6 against 2 defence + 1
		assertEquals(1, c.defenderCellBonus);
		assertEquals(0, c.attackerCellBonus);
		assertEquals(5, c.attackerPower[0]);
		// -1 marks the power of the side that lost.
		assertEquals(-1, c.defenderPower[0]); // the garrison lost
		assertTrue(c.attackerWon);
		assertEquals(0, armies(1));
		Army ours = c.sides[0].armies[0];
		assertEquals(4, ours.strength); // two rounds of 3
		assertEquals(1, ours.experience);
		assertEquals(12, ours.x);
		assertEquals(8, ours.y);
		// The garrison has fallen and the attacker has moved in, so town 5 now belongs to side 0.
		assertEquals(0, c.units[5].side);
		assertTrue(GameHarness.waitFor(() -> shows(BLUE, GROUND), 2000)); // the garrison's icon is gone
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, c.action);
		assertEquals(1, c.mode);

		// an enemy army next to ours on the ridge ('=' at 0,19); End turn in the in-game menu
		c.sides[0].addArmy((byte) 3, (byte) 0, (byte) 19);
		c.sides[1].addArmy((byte) 5, (byte) 1, (byte) 19);
		// Ending the turn lets the enemy army next to ours attack during its turn.
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
		battle(RED, BLUE);
		assertEquals(1, c.attackerSide);
		assertFalse(c.hiddenBattle);
		// the ridge gives +2 and type 3 +1 there: 3 + 2 + 1 = 6 against 5; the attacker falls
		assertEquals(2, c.defenderCellBonus);
		assertEquals(6, c.defenderPower[0]);
		assertEquals(-1, c.attackerPower[0]);
		assertFalse(c.attackerWon);
		assertEquals(0, armies(1));
		ours = c.sides[0].armies[1];
		assertEquals(1, ours.strength);
		assertEquals(1, ours.experience);
		assertEquals(0, ours.x);
		assertTrue(c.sides[0].occupied[0][19]);
		assertFalse(c.sides[1].occupied[1][18]);
		assertTrue(GameHarness.waitFor(() -> shows(GROUND, BLUE), 2000));
		// any key closes the battle screen; the enemy's turn goes on to our new-turn screen
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, c.action);
		// Closing the battle lets the enemy's turn finish. Side 0's new-turn screen then follows.
		assertTrue(GameHarness.waitFor(() -> c.activePlayer == 0 && c.action == 5, 10000));
	}
}
