import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// fire on an own town opens its tabs (town, production, new units, upgrade, route);
// units are bought into the three production slots, produced, and sent to another town
public class TownsTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
			RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_RIGHT = GameHarness.SOFT_RIGHT, ZERO = 48;

	/**
	 * One game serves all tests. Each begins with newLevel, which first leaves a running game
	 * through Main menu.
	 */
	static BoardCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = GameHarness.start();
	}

	// One key at a time, drawn in between as on the phone (drawing New units picks the middle type)
	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	// Level 1 anew (through the in-game menu's Main menu when a game runs), the cursor on its own town
	static void newLevel() {
		if (canvas.action != 50) {
			keys(SOFT_RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
		}
		GameHarness.startCampaign(0);
		cursorTo(1);
	}

	// The cursor to cell (1, row), where the towns of column 1 have their top-left cell
	static void cursorTo(int row) {
		// Thirteen lefts and ups reach cell (0, 0) with the view at the corner; one right then
		// gives column 1.
		for (int i = 0; i < 13; i++) {
			keys(LEFT, UP);
		}
		keys(RIGHT);
		for (int i = 0; i < row; i++) {
			keys(DOWN);
		}
	}

	// From any tab to New units, right until the type is in the middle, then Details and Buy
	static void buy(int type) {
		// Five ups reach the first tab from any tab; two downs then open New units, the third tab.
		keys(UP, UP, UP, UP, UP, DOWN, DOWN);
		// At most 12 steps. If the type never shows, the fires buy whatever stands in the middle.
		for (int i = 0; i < 12 && canvas.buyType != type; i++) {
			keys(RIGHT);
		}
		keys(FIRE, FIRE);
	}

	// In-game menu > End turn, the enemy's turn, then fire closes the new-turn screen
	static void endTurn() {
		keys(SOFT_RIGHT, FIRE);
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5, 10000));
		keys(FIRE);
	}

	@Test
	public void buyProduceUpgradeAndSell() {
		newLevel();
		Unit town = canvas.units[0];
		keys(FIRE); // the town's tabs
		buy(2); // into the first free slot, and the production tab shows again
		// Slot 0 already held type 1; -1 marks a free slot.
		assertArrayEquals(new byte[] {1, 2, -1}, town.production);
		// Type 2 costs 60.
		assertEquals(100 - 60, canvas.sides[0].gold);
		assertEquals(1, canvas.menuIndex);
		keys(LEFT, LEFT, RIGHT, FIRE); // Produce slot 1: build cost 4, 2 turns
		assertEquals(1, town.productionSlot);
		assertEquals(2, town.buildTurns);
		// Producing costs 4: 40 - 4 = 36.
		assertEquals(36, canvas.sides[0].gold);
		keys(DOWN, DOWN, LEFT, FIRE); // Upgrade for 20
		// 36 - 20 = 16.
		assertEquals(16, canvas.sides[0].gold);
		keys(RIGHT, FIRE, ZERO); // Sell: not in the turn of an upgrade
		// Size 2 shows that no sale took place.
		assertEquals(2, town.size);

		endTurn();
		// With two build turns, nothing appears after the first end and the army after the second.
		assertEquals(0, canvas.sides[0].armyCount);
		endTurn();
		Army army = canvas.sides[0].armies[0];
		assertArrayEquals(new byte[] {2, 2, 3}, new byte[] {army.type, army.x, army.y}); // at the town's centre

		int gold = canvas.sides[0].gold;
		cursorTo(1);
		keys(FIRE, DOWN, DOWN, DOWN, RIGHT, FIRE, ZERO); // Sell for 10
		// The sale takes the size from 2 to 1.
		assertEquals(1, town.size);
		assertEquals(gold + 10, canvas.sides[0].gold);
	}

	@Test
	public void buyingIntoFullSlotsAsksWhichToReplace() {
		newLevel();
		Unit town = canvas.units[0];
		canvas.sides[0].gold = 500; // saved up
		keys(FIRE);
		buy(2);
		buy(3);
		// Type 3 costs 100 and type 5 costs 200. With all slots full, action 101 asks which slot
		// to replace.
		buy(5); // no free slot left: which one to replace
		assertEquals(101, canvas.action);
		keys(LEFT, LEFT, RIGHT, FIRE); // Replace slot 1
		assertEquals(100, canvas.action);
		// Type 5 replaced type 2 in slot 1. Gold is 500 - 60 - 100 - 200 = 140.
		assertArrayEquals(new byte[] {1, 5, 3}, town.production);
		assertEquals(500 - 60 - 100 - 200, canvas.sides[0].gold);
		// A type already in a slot is neither bought nor charged again.
		buy(3); // the third slot holds it already: not bought again
		assertEquals(100, canvas.action);
		assertArrayEquals(new byte[] {1, 5, 3}, town.production);
		assertEquals(500 - 60 - 100 - 200, canvas.sides[0].gold);
		keys(ZERO);
	}

	@Test
	public void routeSendsNewUnitsToTheTargetTown() {
		newLevel();
		Unit home = canvas.units[0];
		Unit target = canvas.units[3];
		// Only own towns are listed as targets.
		target.side = 0; // the player has taken the town at (1,6)
		keys(FIRE, DOWN, DOWN, DOWN, DOWN, LEFT, FIRE); // Route > Target: the list of own towns
		assertEquals(102, canvas.action);
		keys(FIRE);
		// routeTarget holds the target's index in units.
		assertEquals(3, home.routeTarget);
		assertEquals(2, home.deliveryTurns); // travel turns
		keys(RIGHT, FIRE); // Auto-send: Start
		assertTrue(home.autoSend);
		keys(UP, UP, UP, LEFT, LEFT, FIRE, ZERO); // produce slot 0, type 1 (one turn)
		cursorTo(6);
		keys(FIRE, ZERO); // the target town was looked at last

		endTurn();
		assertEquals(0, canvas.sides[0].armyCount);
		endTurn();
		Army army = canvas.sides[0].armies[0];
		// The target's centre is (1 + 1, 6 + 2).
		assertArrayEquals(new byte[] {2, 8}, new byte[] {army.x, army.y}); // at the target's centre
		assertEquals(2, home.deliveryTurns); // the next one travels as long
		assertEquals(-1, target.deliveryTurns); // the target's own route is untouched
	}
}
