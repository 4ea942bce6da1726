import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// fire on an own army, fire on a cell: the path with its cost (orange past reach),
// fire again: the army walks it cell by cell, the fog lifts, and a town entered is taken
public class MoveTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
	static final int FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_RIGHT;

	@Test
	public void anArmyWalksToANeutralTownAndTakesIt() {
		BoardCanvas canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		// level 1 starts with no army: buy one in the own town (1,1); it is built on the centre at the turn's end
		GameHarness.press(RIGHT, RIGHT, DOWN, FIRE, DOWN, FIRE, 48, MENU, FIRE);
		// The enemy's turn must end before fire closes the new-turn screen.
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5 && !canvas.aiTask.busy, 20000));
		GameHarness.press(FIRE);
		Army army = canvas.sides[0].armies[0];
		assertEquals(2, army.x);
		assertEquals(3, army.y);
		assertEquals(12, army.movePoints);

		// Two downs bring the cursor onto the army at (2, 3).
		GameHarness.press(DOWN, DOWN, FIRE);
		assertEquals(0, canvas.sides[0].selectedArmy);
		// to (9,3), past the view's edge: 8 cells along row 4, 2 points each; 12 points reach 6 of them
		GameHarness.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(3, canvas.viewX);
		assertTrue(canvas.pathPlanned);
		assertEquals(0, canvas.controller.mode);
		// path[0] holds the cell count: 8 cells at 2 points cost 16, against 12 points.
		assertEquals(8, canvas.controller.path[0]);
		assertEquals(9, canvas.controller.destX);
		assertEquals(3, canvas.controller.destY);
		// the path's marks: white up to (8,4), orange on (9,4)
		assertTrue(GameHarness.waitFor(() -> GameHarness.pixel(16 * 6 + 5, 12 * 4 + 6) == 0xFF8000, 2000));
		assertEquals(0xFFFFFF, GameHarness.pixel(16 * 5 + 5, 12 * 4 + 6));
		assertEquals(0xFFFFFF, GameHarness.pixel(16 * 0 + 5, 12 * 4 + 6));

		// fire on another cell plans again: the centre (7,3) of the neutral town at (6,1), 5 plains and the town
		Unit town = canvas.units[1];
		assertEquals(2, town.side);
		// visible is indexed [x][y]. Cell (12, 3) is under fog until the town is reached.
		assertFalse(canvas.sides[0].visible[12][3]);
		// Two lefts from column 9 give column 7.
		GameHarness.press(LEFT, LEFT, FIRE);
		assertEquals(6, canvas.controller.path[0]);
		assertEquals(7, canvas.controller.destX);
		assertEquals(army, canvas.sides[0].armies[0]);
		GameHarness.press(FIRE);
		// Catching the army on (4, 4) while it still moves shows that it walks through the cells.
		assertTrue("walks cell by cell", GameHarness.waitFor(() -> army.x == 4 && army.y == 4 && canvas.controller.moving, 3000));
		assertTrue(GameHarness.waitFor(() -> !canvas.controller.moving && army.x == 7, 5000));
		assertEquals(3, army.y);
		// 12 - 1 = 11 spent: 5 plains at 2 points each, plus 1 for the town cell.
		assertEquals(1, army.movePoints);
		assertFalse(canvas.pathPlanned);
		// occupied follows the army: the new cell is set and the old one cleared.
		assertTrue(canvas.sides[0].occupied[7][3]);
		assertFalse(canvas.sides[0].occupied[2][3]);
		assertEquals("the town is taken", 0, town.side);
		assertTrue("the fog lifts", canvas.sides[0].visible[12][3]);

		// with 1 point left, a cell that costs 2 is out of reach: the army stays
		GameHarness.press(DOWN, DOWN, RIGHT, FIRE);
		assertEquals(8, canvas.controller.destX);
		assertEquals(5, canvas.controller.destY);
		GameHarness.press(FIRE);
		// The plan is dropped without a step, so neither flag stays set.
		assertTrue(GameHarness.waitFor(() -> !canvas.pathPlanned && !canvas.controller.moving, 3000));
		assertEquals(7, army.x);
		assertEquals(3, army.y);
		assertEquals(1, army.movePoints);
		assertTrue(canvas.sides[0].occupied[7][3]);
	}

	// a group whose first member slot is empty (that member was lost) still counts both armies:
	// it may not make a cell hold more than six, and the cell it leaves is free
	@Test
	public void aGroupWithAGapInItsMemberSlotsCountsEveryArmy() {
		BoardCanvas canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		Side side = canvas.sides[0];
		// Two armies at (2, 3), five at (2, 5).
		side.addArmy((byte) 1, (byte) 2, (byte) 3);
		side.addArmy((byte) 1, (byte) 2, (byte) 3);
		for (int i = 0; i < 5; i++) {
			side.addArmy((byte) 1, (byte) 2, (byte) 5);
		}
		// The cursor goes to (2, 3), and the fires join the two armies there into a group.
		GameHarness.press(RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE, RIGHT, FIRE, GameHarness.SOFT_LEFT);
		Army leader = side.armies[0];
		// The group's leading army holds -2 in leader.
		assertEquals(-2, leader.leader);
		// The member moves to slot 1 and slot 0 becomes -1, the gap a lost member leaves.
		leader.members[1] = leader.members[0];
		leader.members[0] = -1;

		// 5 + 2 = 7 would exceed six, so no path is planned.
		GameHarness.press(DOWN, DOWN, FIRE); // 5 stand there: no room for two more
		assertFalse(canvas.pathPlanned);
		GameHarness.press(UP, RIGHT, RIGHT, FIRE, FIRE); // to (4,4)
		// armies[1], the member in slot 1, walks with the group.
		assertTrue(GameHarness.waitFor(() -> !canvas.controller.moving && side.armies[1].x == 4, 5000));
		assertFalse(side.occupied[2][3]);
	}
}
