import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Help (dialog 13) and each campaign level's story (dialogs 8-12) show, scroll with the
// arrows and close with fire
public class HelpTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;
	static BoardCanvas canvas;

	@BeforeClass
	public static void startGame() {
		canvas = GameHarness.start();
	}

	// the dialog's lines hold the whole text, word for word
	static void showsText(Dialog dialog, String text) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < dialog.lineCount; i++) {
			shown.append(dialog.lines[i]).append(' ');
		}
		// Newlines become spaces and runs of spaces collapse, so only the words and their order
		// are compared, not where the lines break.
		assertEquals(text.replace("\n", " ").replaceAll(" +", " ").trim(), shown.toString().replaceAll(" +", " ").trim());
	}

	// the screen shows a title in black at the top, as the dialogs draw it (the menu has none)
	static void titleDrawn() {
		canvas.repaint();
		canvas.serviceRepaints();
		boolean black = false;
		// Any pure black pixel in the title rows counts.
		for (int y = 9; y < 21 && !black; y++) {
			for (int x = 0; x < canvas.width && !black; x++) {
				black = GameHarness.pixel(x, y) == 0;
			}
		}
		assertTrue("title drawn", black);
	}

	@Test
	public void helpScrollsAndCloses() {
		// Four DOWNs from Continue reach Help.
		GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(13, canvas.action);
		Dialog help = canvas.dialogs[13];
		assertEquals(GameTexts.menuOptions[0][4], help.heading);
		showsText(help, GameTexts.introStory[5]);
		titleDrawn();
		// last is the highest topLine, the one that shows the final line at the bottom.
		int last = help.lineCount - help.visibleLines;
		assertTrue("help is longer than the screen", last > 0);
		// The three extra presses check that scrolling stops at last.
		for (int i = 0; i < last + 3; i++) {
			GameHarness.press(DOWN);
		}
		assertEquals(last, help.topLine);
		GameHarness.press(UP);
		assertEquals(last - 1, help.topLine);
		GameHarness.press(FIRE);
		assertEquals(50, canvas.action);
		assertEquals(0, canvas.menuPage);
		assertEquals(0, canvas.menuRow);
	}

	@Test
	public void eachLevelShowsItsStory() {
		canvas.levelsWon = 4; // all five levels unlocked, as after four won levels
		for (int level = 0; level < 5; level++) {
			GameHarness.press(DOWN, FIRE, FIRE);
			for (int i = 0; i < level; i++) {
				GameHarness.press(DOWN);
			}
			GameHarness.press(FIRE);
			// Story dialogs are numbered 8 plus the level.
			assertEquals(8 + level, canvas.action);
			Dialog story = canvas.dialogs[8 + level];
			assertEquals(GameTexts.menuOptions[2][level], story.heading);
			showsText(story, GameTexts.introStory[level]);
			titleDrawn();
			GameHarness.press(DOWN);
			assertEquals("a story that fits does not scroll", 0, story.topLine);
			// fire closes it onto the level's map
			GameHarness.press(FIRE);
			assertEquals(-1, canvas.action);
			assertEquals(1, canvas.mode);
			// campaignLevel counts from 1, while the menu row counts from 0.
			assertEquals(level + 1, canvas.campaignLevel);
			// in-game menu > Main menu
			GameHarness.press(GameHarness.SOFT_RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
			assertEquals(50, canvas.action);
		}
	}
}
