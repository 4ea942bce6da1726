import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game > Random map > size, Start: a generated map with rivers, roads and towns, and a game on it
public class RandomMapTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT;
	static final int RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_RIGHT;

	BoardCanvas canvas;

	// Moves the map cursor with the arrows until it stands on cell (x, y)
	void cursorTo(int x, int y) {
		// Rows are matched first, then columns. The cap of 200 presses makes an unreachable cell
		// fail the asserts below instead of looping.
		for (int i = 0; i < 200 && (canvas.viewY + canvas.cursorY != y || canvas.viewX + canvas.cursorX != x); i++) {
			if (canvas.viewY + canvas.cursorY != y) {
				GameHarness.press(canvas.viewY + canvas.cursorY < y ? DOWN : UP);
			} else {
				GameHarness.press(canvas.viewX + canvas.cursorX < x ? RIGHT : LEFT);
			}
		}
		assertEquals(x, canvas.viewX + canvas.cursorX);
		assertEquals(y, canvas.viewY + canvas.cursorY);
	}

	// In-game menu > End turn; waits through the enemy's turn for the new-turn screen and closes it
	void endTurn() {
		GameHarness.press(MENU, FIRE);
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5 && !canvas.aiTask.busy, 20000));
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.action);
	}

	void checkMap(int width, int height, int towns) {
		assertEquals(1, canvas.mode);
		assertEquals(-1, canvas.action);
		assertEquals(width, canvas.mapWidth);
		assertEquals(height, canvas.mapHeight);
		// visible and occupied are indexed [x][y], so their lengths follow width and height.
		assertEquals(width, canvas.sides[0].visible.length);
		assertEquals(height, canvas.sides[1].occupied[0].length);
		// Terrain codes must stay below 10, or the count throws.
		int[] cells = new int[10];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				cells[canvas.terrain[x][y]]++;
			}
		}
		assertTrue("plains and forest", cells[0] > 0 && cells[2] > 0);
		assertTrue("rivers", cells[1] > 0);
		// each town's road leaves its centre (code 3) by a cell of its own: road (3) or ford (4)
		assertTrue("roads", cells[3] + cells[4] >= 2 * towns);
		assertEquals(towns, canvas.unitCount);
		int[] sides = new int[3];
		for (int i = 0; i < towns; i++) {
			Unit town = canvas.units[i];
			sides[town.side]++;
			// A town's centre lies at (x + 1, y + 2) from its top-left cell and holds code 3.
			assertEquals(3, canvas.terrain[town.x + 1][town.y + 2]);
			// The town stays inside the map: on the 31-wide map, x runs from 1 to 27.
			assertTrue(town.x >= 1 && town.x <= width - 4 && town.y >= 1 && town.y <= height - 3);
		}
		// Side 0 is the player, 1 the enemy, 2 neutral, so every other town is neutral.
		assertEquals("one town of the player", 1, sides[0]);
		assertEquals("one town of the enemy", 1, sides[1]);
		// The player's town comes first among the units.
		assertEquals(0, canvas.units[0].side);
	}

	@Test
	public void eachSizeGivesAMapAndAGameOnIt() {
		canvas = GameHarness.start();
		GameHarness.press(DOWN, FIRE, DOWN, FIRE);
		assertEquals(3, canvas.menuPage);
		// Width, height and town count for map sizes 0, 1 and 2.
		int[][] sizes = {{31, 31, 9}, {41, 41, 16}, {51, 41, 20}};
		for (int size = 0; size < 3; size++) {
			// Row 1 of the Random map page is Start; row 0 is the size.
			GameHarness.press(DOWN, FIRE);
			checkMap(sizes[size][0], sizes[size][1], sizes[size][2]);
			// in-game menu > Main menu, then New game > Random map
			GameHarness.press(MENU, RIGHT, RIGHT, DOWN, DOWN, FIRE);
			assertEquals(50, canvas.action);
			GameHarness.press(DOWN, FIRE, DOWN, FIRE);
			// Fire on the size row steps it by one, modulo 3. After the third pass it is back at
			// 0, the small map used below.
			GameHarness.press(FIRE);
			assertEquals((size + 1) % 3, canvas.mapSize);
		}

		// a game on the small map: buy a unit in the own town, end the turn, move it, end the turn
		GameHarness.press(DOWN, FIRE);
		Unit town = canvas.units[0];
		cursorTo(town.x, town.y);
		GameHarness.press(FIRE);
		assertEquals(100, canvas.action);
		GameHarness.press(DOWN, FIRE, 48);
		assertEquals(0, town.productionSlot);
		// The purchase is charged at once, before the unit is built.
		assertEquals(98, canvas.sides[0].gold);
		endTurn();
		assertEquals(1, canvas.sides[0].armyCount);
		Army army = canvas.sides[0].armies[0];
		// The unit appears on the town's centre.
		assertEquals(town.x + 1, army.x);
		assertEquals(town.y + 2, army.y);
		cursorTo(army.x, army.y);
		GameHarness.press(FIRE);
		assertEquals(0, canvas.sides[0].selectedArmy);
		// two rows below the centre: open land that the town painted around itself
		cursorTo(army.x, army.y + 2);
		GameHarness.press(FIRE, FIRE);
		// The army arrives at town.y + 4, two rows below the centre.
		assertTrue(GameHarness.waitFor(() -> army.y == town.y + 4 && !canvas.controller.moving, 10000));
		assertTrue(army.movePoints < BoardCanvas.unitMoves[army.type]);
		endTurn();
		// The next turn refills the move points to the type's full amount.
		assertEquals(BoardCanvas.unitMoves[army.type], army.movePoints);
		// By then the enemy has built at least one army.
		assertTrue(canvas.sides[1].armyCount > 0);
	}
}
