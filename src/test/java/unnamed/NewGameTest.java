/*
 * Starts a new game on easy and follows the story and the help banner to the first stage. It then
 * quits to the menu, unlocks a second chapter and enters it through the level select, where a
 * "world 2" chapter screen must come before play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void choosesDifficultyThenTellsTheStoryShowsHelpAndLaterTheChapterScreen()
	{
		GameScreen game = Phone.toMenu(true);
		game.firstRun = false;
		Phone.choose(game, 0);
		Phone.waitFor("the difficulty menu", () -> game.overlayText != null && game.overlayText[0] == 'e');
		Phone.choose(game, 0);
		Phone.waitFor("the story", () -> game.screen == 9 && game.splashImage != null);
		assertEquals(48, game.splashImage.getHeight());
		Phone.pressUntil("the help banner", Phone.ZERO, () -> game.popup == 11);
		assertEquals(77, game.cursor);
		Phone.untilStage(game);
		assertEquals("easy gives five more balls", 10, game.ballsLeft);

		// a chapter unlocked: the level select starts the second chapter with its screen
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(game, 2);
		Phone.pressUntil("the main menu", Phone.FIRE, () -> game.overlayActive == 1 && game.popup == -1);
		// With unlocked at 1, the level select has a second slot for the cursor to move to.
		game.unlocked = 1;
		Phone.choose(game, 0);
		Phone.choose(game, 1);
		Phone.waitFor("the level select", () -> game.screen == 23);
		Phone.pressUntil("the second slot", Phone.DOWN, () -> game.cursor == 1);
		// Choosing the second slot must set progress to 10 and show that chapter's story first.
		Phone.pressUntil("the second story", Phone.FIRE, () -> game.screen == 9 && game.progress == 10);
		Phone.pressUntil("the chapter screen", Phone.ZERO, () -> game.screen == 5 && game.text != null);
		assertEquals("world 2", new String(game.text));
		assertEquals(1, game.stageIndex);
		Phone.untilStage(game);
	}
}
