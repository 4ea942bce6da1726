import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the cursor on the hex cells, `*` scrolling, the overview (menu Map) and the army list (menu Armies)
public class MapViewTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT;
	static final int RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_RIGHT;
	/**
	 * 48 is the key code of the 0 key, as in MIDP's KEY_NUM0.
	 */
	static final int STAR = GameHarness.STAR, ZERO = 48;

	BoardCanvas canvas;

	/**
	 * The cursor counts from the view's top-left cell, so the map cell under it is the view offset
	 * plus the cursor.
	 */
	void view(int offsetX, int offsetY, int cursorX, int cursorY) {
		assertEquals("view x", offsetX, canvas.viewX);
		assertEquals("view y", offsetY, canvas.viewY);
		assertEquals("cursor x", cursorX, canvas.cursorX);
		assertEquals("cursor y", cursorY, canvas.cursorY);
	}

	@Test
	public void cursorScrollingOverviewAndArmyList() {
		canvas = GameHarness.start();
		GameHarness.startCampaign(0);
		view(0, 0, 0, 0);

		// the cursor walks the cells; an odd row holds one cell less, so past its 7th cell the view moves by 3
		GameHarness.press(RIGHT, DOWN);
		view(0, 0, 1, 1);
		// Drawing runs apart from key handling, so the test waits up to 2 s for the yellow cursor
		// mark before going on.
		assertTrue(GameHarness.waitFor(() -> GameHarness.pixel(16 + 8 + 8 + 7, 12 + 8 + 7) == 0xFFFF00, 2000));
		GameHarness.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		view(0, 0, 6, 1);
		GameHarness.press(RIGHT);
		view(3, 0, 6, 1);
		GameHarness.press(LEFT, UP);
		view(3, 0, 5, 0);

		// `*`: the arrows scroll the view by 3 up to the map's edge (16x21 map, 8x13 view), the cursor stays
		GameHarness.press(STAR, RIGHT, RIGHT, DOWN);
		assertEquals(0, canvas.mode);
		view(8, 3, 5, 0);
		// Rows clamp at 21 - 13 = 8: 3, 6, then 9 cut to 8. The left takes the column from 8 to 5.
		GameHarness.press(DOWN, DOWN, LEFT);
		view(5, 8, 5, 0);
		// A second * returns to mode 1, where the arrows move the cursor again.
		GameHarness.press(STAR);
		assertEquals(1, canvas.mode);

		// menu Realm > Map: the overview of the whole map with the view's box; the arrows move the box
		GameHarness.press(MENU, RIGHT, DOWN, DOWN, FIRE);
		assertEquals(200, canvas.action);
		assertEquals(16, canvas.miniCols);
		assertEquals(21, canvas.miniRows);
		// The box starts at the view's offset (5, 8).
		assertEquals(5, canvas.frameCol);
		assertEquals(8, canvas.frameRow);
		// This pixel shows once the overview is drawn. The colours below are read relative to
		// miniX and miniY.
		assertTrue(GameHarness.waitFor(() -> GameHarness.pixel(5, 60) == 0xE4D8B1, 2000));
		// unseen land is black, the own town red, the box white
		assertEquals(0x000000, GameHarness.pixel(canvas.miniX + 4 * 14, canvas.miniY + 4 * 18));
		assertEquals(0xCC2C2C, GameHarness.pixel(canvas.miniX + 2, canvas.miniY + 4 * 10 + 1));
		assertEquals(0xFFFFFF, GameHarness.pixel(canvas.miniX + 4 * 5, canvas.miniY + 4 * 10));
		GameHarness.press(ZERO, ZERO);
		assertEquals("0 changes the view: routes, production", 2, canvas.mapView);
		// 0 cycles the map view 0, 1, 2 and back to 0. The arrows take the box from (5, 8) to (3,
		// 5).
		GameHarness.press(ZERO, LEFT, LEFT, UP, UP, UP);
		assertEquals(0, canvas.mapView);
		// fire moves the map view to the box, back cancels
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.action);
		view(3, 5, 5, 0);
		GameHarness.press(MENU, RIGHT, DOWN, DOWN, FIRE, RIGHT, MENU);
		assertEquals(-1, canvas.action);
		view(3, 5, 5, 0);

		// an army: bought in the own town, built at the turn's end on the town's centre (2,3)
		GameHarness.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, UP, UP, UP, UP, UP);
		GameHarness.press(RIGHT, RIGHT, DOWN, FIRE);
		assertEquals(100, canvas.action);
		GameHarness.press(DOWN, FIRE, ZERO, MENU, FIRE);
		// Action 5 alone is not enough: the wait also needs aiTask to be idle.
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5 && !canvas.aiTask.busy, 20000));
		GameHarness.press(FIRE);
		assertEquals(1, canvas.sides[0].armyCount);
		// menu Realm > Armies centres the view on the army and lists it; fire takes it as the selected one
		GameHarness.press(STAR, RIGHT, DOWN, DOWN, STAR);
		// The scroll took the view to (3, 6) while the cursor stayed on (2, 1).
		view(3, 6, 2, 1);
		GameHarness.press(MENU, RIGHT, FIRE);
		assertEquals(110, canvas.action);
		// Centring on the army at (2, 3) gives 2 - 4 and 3 - 6, both clamped to 0, so the cursor
		// stands on the army itself.
		view(0, 0, 2, 3);
		GameHarness.press(FIRE);
		assertEquals(-1, canvas.action);
		assertEquals(0, canvas.sides[0].selectedArmy);
	}
}
