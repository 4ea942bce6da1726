import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game > Campaign > level: the level's map with its towns, fog, status bar and gold;
// only unlocked levels are offered, and a won level unlocks the next
public class CampaignTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;
	static final int MENU = GameHarness.SOFT_RIGHT;

	@Test
	public void levelOneIsPlayedAndUnlocksLevelTwo() {
		BoardCanvas canvas = GameHarness.start();
		// DOWN moves from Continue to New game; the two FIREs open New game and then Campaign.
		GameHarness.press(DOWN, FIRE, FIRE);
		assertEquals(2, canvas.menuPage);
		// with no level won, the cursor skips the four locked levels and goes to Back
		GameHarness.press(DOWN);
		// Row 5 is Back, so all four locked levels were skipped.
		assertEquals(5, canvas.menuRow);
		GameHarness.press(UP, FIRE);
		assertEquals("the level's story", 8, canvas.action);
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.action);
		assertEquals(1, canvas.mode);
		assertTrue(canvas.mapShown);

		// /1.lev: a 16x21 map with six towns, the player's at (1,1), the enemy's at (11,6)
		assertEquals(16, canvas.mapWidth);
		assertEquals(21, canvas.mapHeight);
		assertEquals(6, canvas.unitCount);
		int[] owners = new int[3];
		for (int i = 0; i < canvas.unitCount; i++) {
			Unit town = canvas.units[i];
			owners[town.side]++;
			// A town's (x, y) is offset from its centre cell, for example (2,3) for the town at
			// (1,1). Every centre holds terrain code 3.
			assertEquals(3, canvas.terrain[town.x + 1][town.y + 2]);
		}
		assertEquals(1, owners[0]);
		assertEquals(1, owners[1]);
		assertEquals(0, canvas.units[0].side);
		assertEquals(1, canvas.units[5].side);
		// no armies yet, 100 gold each, the enemy is the computer
		for (int s = 0; s < 3; s++) {
			assertEquals(0, canvas.sides[s].armyCount);
			assertEquals(16, canvas.sides[s].visible.length);
		}
		assertEquals(100, canvas.sides[0].gold);
		assertTrue(canvas.sides[1].computer);
		// fog: the land around the own town is seen, the enemy's town is not
		assertTrue(canvas.sides[0].visible[2][3]);
		assertTrue(canvas.sides[0].visible[8][8]);
		assertFalse(canvas.sides[0].visible[12][8]);
		assertFalse(canvas.sides[0].visible[0][19]);

		// on screen: the cursor, the own town (c.png) with its owner's flag, the black status bar
		GameHarness.waitFor(() -> GameHarness.pixel(12, 12) == 0xFFFF00, 2000);
		assertEquals(0xFFFF00, GameHarness.pixel(12, 12));
		assertEquals(0x96643C, GameHarness.pixel(40, 40));
		assertEquals(0xFFFFFF, GameHarness.pixel(36, 16));
		assertEquals(0x000000, GameHarness.pixel(100, canvas.height - 5));

		// the cheat code wins the map; the turn's end then declares the victory
		for (int key : new int[] {56, 51, 55, 54, 52, 54, 50, 56, 54, 55}) {
			GameHarness.press(key);
		}
		GameHarness.press(MENU, FIRE);
		// Victory is declared at the end of the turn, not when the code is typed.
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5, 10000));
		assertTrue(canvas.gameWon);
		// closing it offers the campaign page with level 2 unlocked and chosen
		GameHarness.press(FIRE);
		// Action 50 is the menu screen.
		assertEquals(50, canvas.action);
		assertEquals(2, canvas.menuPage);
		assertEquals(1, canvas.menuRow);
		assertEquals(1, canvas.levelsWon);
		GameHarness.press(DOWN);
		assertEquals("level 3 stays locked", 5, canvas.menuRow);
		GameHarness.press(UP, FIRE);
		assertEquals(9, canvas.action);
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.action);
		// /2.lev: 18x23 with eight towns, and a new start: no armies, 100 gold
		assertEquals(18, canvas.mapWidth);
		assertEquals(23, canvas.mapHeight);
		assertEquals(8, canvas.unitCount);
		assertEquals(18, canvas.sides[0].visible.length);
		assertEquals(0, canvas.sides[0].armyCount);
		assertEquals(100, canvas.sides[0].gold);
		assertEquals(0, canvas.units[0].side);
	}
}
