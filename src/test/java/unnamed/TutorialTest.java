/*
 * Drives the game on a simulated phone through the tutorial twice: first on a first run, reached
 * by two menu choices, then from the main menu after entering a stage, checking where the tutorial
 * ends each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest
{
	@Test
	public void runsOnTheFirstGameAndFromTheMenu()
	{
		GameScreen game = Phone.toMenu(true);
		Phone.choose(game, 0);
		Phone.choose(game, 1);
		Phone.waitFor("the tutorial", () -> game.tutorialActive);
		Phone.pressUntil("the tutorial's end", Phone.FIRE, () -> !game.tutorialActive);
		assertFalse(game.firstRun);
		assertEquals(8, game.tutorialPos);
		Phone.waitFor("the story", () -> game.screen == 9);

		Phone.untilStage(game);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(game, 2);
		// FIRE is pressed until the main menu is up with no popup; choice 3 then reopens the
		// tutorial.
		Phone.pressUntil("the main menu", Phone.FIRE, () -> game.overlayActive == 1 && game.popup == -1);
		Phone.choose(game, 3);
		Phone.waitFor("the tutorial", () -> game.tutorialActive);
		Phone.pressUntil("the tutorial's end", Phone.FIRE, () -> !game.tutorialActive);
		Phone.waitFor("the title", () -> game.screen == 4);
		assertTrue(game.tutorialPos == 8);
	}
}
