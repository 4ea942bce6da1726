import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// End turn, the enemy's turn, the reports and the new turn; victory (score, next level kept) and defeat.
// Each test starts campaign level 1 (towns: 0 the player's, 5 the enemy's) and sets up a later game state.
public class EndTurnTest {

	@BeforeClass
	public static void start() {
		GameHarness.start();
	}

	// From the map or the main menu: campaign level 1, afresh
	private static BoardCanvas level1() {
		// The canvas is shared by every test. When it is not on the menu (action 50), a game is
		// running and has to be left through the in-game menu first.
		if (GameHarness.canvas.action != 50) {
			// in-game menu > Main menu
			GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
					GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		}
		GameHarness.startCampaign(0);
		return GameHarness.canvas;
	}

	// In-game menu (right soft key on the map) > End turn; waits for the next screen
	private static void endTurn(BoardCanvas canvas) {
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
		// The 30 s cover the enemy's whole turn.
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5 && !canvas.aiTask.busy, 30000));
	}

	@Test
	public void enemyTurnThenNewTurn() {
		BoardCanvas canvas = level1();
		canvas.sides[0].addArmy((byte) 1, (byte) 9, (byte) 9);
		// Two type-9 armies next to the militia make sure the enemy attacks it.
		canvas.sides[1].addArmy((byte) 9, (byte) 10, (byte) 9);
		canvas.sides[1].addArmy((byte) 9, (byte) 10, (byte) 9);
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE);
		// the enemy's knights attack the militia: the battle waits for a key
		assertTrue(GameHarness.waitFor(() -> canvas.action == 90 && canvas.confirmPending, 30000));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor(() -> canvas.action == 5 && !canvas.aiTask.busy, 30000));
		assertNull(canvas.sides[0].armies[0]);
		assertEquals(0, canvas.sides[1].countAt((byte) 10, (byte) 9));
		// During its turn the enemy's town started producing.
		assertTrue(canvas.units[5].productionSlot != -1);
		// Aldor's income, no upkeep left to pay
		assertEquals(100 + BoardCanvas.townIncome[1], canvas.sides[0].gold);
		assertEquals(GameTexts.messageTexts[18], canvas.dialogs[5].heading);
		assertTrue(String.join("|", canvas.dialogs[5].lines).contains("1. " + GameTexts.messageTexts[19]));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, canvas.action);
	}

	// A town is sold for unpaid upkeep, then, with none left to sell, the last army (type 11) is disbanded
	@Test
	public void upkeepSellsTownsThenDisbands() {
		BoardCanvas canvas = level1();
		for (int i = 0; i < 6; i++) {
			// Twelve armies plus the type-11 one fill slots 0-12. With no gold, upkeep cannot be
			// paid.
			canvas.sides[0].addArmy((byte) 4, (byte) 2, (byte) 5);
			canvas.sides[0].addArmy((byte) 9, (byte) 3, (byte) 5);
		}
		canvas.sides[0].addArmy((byte) 11, (byte) 2, (byte) 3);
		canvas.sides[0].gold = 0;
		endTurn(canvas);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, canvas.action);
		String report = String.join("|", canvas.dialogs[1].lines);
		// Town 0 is sold for 10 gp, which leaves it at size 0.
		assertTrue(report, report.contains(GameTexts.townNames[canvas.units[0].townIndex] + " 10 gp"));
		assertTrue(report, report.contains("1 " + GameTexts.unitNames[28]));
		assertEquals(0, canvas.units[0].size);
		// Slot 12 holds the type-11 army; unitNames[28] is its plural.
		assertNull(canvas.sides[0].armies[12]);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, canvas.action);
	}

	// Full towns: a unit built at home finds no room, one sent to another town cannot be delivered
	@Test
	public void productionReport() {
		BoardCanvas canvas = level1();
		canvas.units[3].side = 0;
		canvas.units[4].side = 0;
		canvas.units[4].productionSlot = 0;
		canvas.units[0].productionSlot = 0;
		canvas.units[0].autoSend = true;
		canvas.units[0].routeTarget = 3;
		// A delivery time of 0 makes the route delivery fall due at this turn's end.
		canvas.units[0].deliveryTurns = 0;
		// Both towns are filled so that neither new unit finds room.
		for (int i = 0; i < 6; i++) {
			canvas.sides[0].addArmy((byte) 1, (byte) 2, (byte) 8);
			canvas.sides[0].addArmy((byte) 1, (byte) 7, (byte) 8);
		}
		endTurn(canvas);
		GameHarness.press(GameHarness.FIRE);
		// Action 4 is the production report.
		assertEquals(4, canvas.action);
		String report = String.join("|", canvas.dialogs[4].lines);
		assertTrue(report, report.contains(GameTexts.townNames[canvas.units[4].townIndex]));
		assertTrue(report, report.contains(GameTexts.messageTexts[17]));
		// the undelivered unit is built at home instead
		assertEquals(1, canvas.sides[0].countAt((byte) 2, (byte) 3));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, canvas.action);
	}

	@Test
	public void losingEverythingIsDefeat() {
		BoardCanvas canvas = level1();
		// With its only town given away, the player has nothing left when the turn ends.
		canvas.units[0].side = 1;
		endTurn(canvas);
		assertEquals(GameTexts.messageTexts[26], canvas.dialogs[5].heading);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(50, canvas.action);
		assertEquals(0, canvas.menuPage);
	}

	@Test
	public void takingEveryTownIsVictory() {
		BoardCanvas canvas = level1();
		int unlocked = canvas.levelsWon;
		for (int i = 0; i < canvas.unitCount; i++) {
			canvas.units[i].side = 0;
		}
		endTurn(canvas);
		assertEquals(GameTexts.messageTexts[27], canvas.dialogs[5].heading);
		// map 16x21, 6 towns, 100 gold, 2 half-turns
		assertTrue(String.join("|", canvas.dialogs[5].lines).contains(GameTexts.messageTexts[30] + 1016));
		GameHarness.press(GameHarness.FIRE);
		// the campaign page, on level 2
		assertEquals(2, canvas.menuPage);
		assertEquals(1, canvas.menuRow);
		// restart: record 1 still unlocks level 2, which can be started
		Ma restarted = new Ma();
		restarted.startApp();
		GameHarness.canvas = restarted.canvas;
		assertEquals(unlocked + 1, restarted.canvas.levelsWon);
		assertEquals(1016, restarted.canvas.score);
		GameHarness.startCampaign(1);
		assertEquals(2, restarted.canvas.campaignLevel);
	}
}
