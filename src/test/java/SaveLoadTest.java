import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the in-game menu's Save and Load, the main menu's Continue; "no saved game" when slot 0 is empty
public class SaveLoadTest {

	// map, towns, armies, fog and gold, as the save must bring them back
	static String snapshot(BoardCanvas c) {
		// Any field the save does not bring back makes the two strings differ.
		StringBuilder s = new StringBuilder(c.levelTitle + " " + c.campaignMode + " " + c.campaignLevel + " " + c.halfTurnCount);
		s.append(Arrays.deepToString(c.terrain));
		for (int i = 0; i < c.unitCount; i++) {
			Unit u = c.units[i];
			s.append("\ntown ").append(Arrays.toString(new int[] {u.size, u.x, u.y, u.side, u.productionSlot, u.buildTurns, u.routeTarget, u.deliveryTurns, u.townIndex}))
					.append(Arrays.toString(u.production)).append(u.upgraded).append(u.sold).append(u.autoSend);
		}
		for (int p = 0; p < 3; p++) {
			Side side = c.sides[p];
			s.append("\nside ").append(p).append(" gold ").append(side.gold).append(Arrays.deepToString(side.visible));
			for (int a = 0; a < side.armyCount; a++) {
				Army r = side.armies[a];
				// An empty army slot is written as "-", so gaps must come back in place too.
				s.append("\narmy ").append(r == null ? "-" : Arrays.toString(new int[] {r.type, r.x, r.y, r.leader, r.strength, r.experience, r.movePoints})
						+ Arrays.toString(r.members));
			}
		}
		return s.toString();
	}

	// in-game menu (right soft key), third menu: Load, Save, Main menu
	static void gameMenu(int item) {
		// Two rights reach the third menu; item 1 needs no down.
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
		for (int i = 1; i < item; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	// in-game menu End turn; waits for the enemy, returns with the new-turn screen open
	static void endTurn(BoardCanvas c) {
		GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.FIRE);
		// Action 5 alone is not enough: the enemy's task must have finished too.
		assertTrue(GameHarness.waitFor(() -> !c.aiTask.busy && c.action == 5, 10000));
	}

	static String message(BoardCanvas c, int dialog) {
		return String.join(" ", c.dialogs[dialog].lines);
	}

	// the emulator with its record store in files, as the README's command runs it
	static BoardCanvas launch() {
		// "--rms file" keeps the record store in files under user.home, so it outlives the
		// emulator between the two launches.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Ma"});
		GameHarness.midlet = (Ma) MIDletBridge.getCurrentMIDlet();
		GameHarness.canvas = GameHarness.midlet.canvas;
		return GameHarness.canvas;
	}

	@Test
	public void savedCampaignComesBackAfterRestart() throws Exception {
		// a fresh home, so the files of the record store start empty
		System.setProperty("user.home", Files.createTempDirectory("goldenwar").toString());
		BoardCanvas first = launch();
		GameHarness.startCampaign(0);
		// Three ended turns let armies exist (checked below), so the save holds more than the
		// level's start.
		for (int turn = 0; turn < 3; turn++) {
			endTurn(first);
			// Fire closes the new-turn screen.
			GameHarness.press(GameHarness.FIRE);
		}
		assertTrue(first.sides[1].armyCount > 0);
		String played = snapshot(first);
		int halfTurns = first.halfTurnCount;
		gameMenu(2);
		// Dialog 6 confirms the save with messageTexts[31].
		assertEquals(GameTexts.messageTexts[31], message(first, 6));
		GameHarness.press(GameHarness.FIRE);

		BoardCanvas again = launch();
		// A new canvas on the main menu, so nothing is carried over in memory.
		assertTrue(again != first && again.action == 50);
		GameHarness.press(GameHarness.FIRE); // Continue
		assertEquals(-1, again.action);
		assertEquals(played, snapshot(again));
		// and play goes on, on the same level
		endTurn(again);
		String[] lines = again.dialogs[5].lines;
		assertEquals(GameTexts.menuOptions[2][0], lines[0]);
		// A turn has two half turns: with halfTurns 6, the line starts "4. ".
		assertEquals((halfTurns + 2) / 2 + ". " + GameTexts.messageTexts[19], lines[2]);
	}

	@Test
	public void loadReplacesAnotherGame() {
		BoardCanvas c = GameHarness.start();
		// a random map (its terrain and towns are in the save), then a campaign level over it
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
		endTurn(c);
		GameHarness.press(GameHarness.FIRE);
		String random = snapshot(c);
		// The random game is saved, then left by Main menu, and level 1 is started over it.
		gameMenu(2);
		GameHarness.press(GameHarness.FIRE);
		gameMenu(3);
		GameHarness.startCampaign(0);
		assertTrue(c.campaignMode);
		// Load must replace the running campaign, mode included, with the saved random game.
		gameMenu(1);
		// messageTexts[32] confirms the load.
		assertEquals(GameTexts.messageTexts[32], message(c, 6));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, c.action);
		assertEquals(random, snapshot(c));
	}

	@Test
	public void withNoSavedGameLoadSaysSo() {
		BoardCanvas c = GameHarness.start();
		// Continue with slot 0 empty.
		GameHarness.press(GameHarness.FIRE); // Continue
		assertEquals(GameTexts.messageTexts[33], message(c, 6));
		assertEquals(6, c.activeDialog);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, c.activeDialog);
		assertEquals(50, c.action);
		GameHarness.startCampaign(0);
		String level = snapshot(c);
		// Load with nothing saved must leave the level as it was.
		gameMenu(1);
		assertEquals(GameTexts.messageTexts[33], message(c, 6));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, c.action);
		assertEquals(level, snapshot(c));
	}
}
