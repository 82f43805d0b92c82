/*
 * Opens the credits from main menu option 5 and waits for the scroll position held in cursor to
 * fall by more than 10. It then leaves with FIRE and checks that the scroll colours are back to
 * null.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest
{
	@Test
	public void scrollsTheCreditsUntilAKey()
	{
		GameScreen game = Phone.toMenu(true);
		Phone.choose(game, 5);
		Phone.waitFor("the credits", () -> game.screen == 18);
		int start = game.cursor;
		Phone.waitFor("the credits to scroll", () -> game.cursor < start - 10);
		Phone.pressUntil("the title", Phone.FIRE, () -> game.screen == 4);
		assertTrue(game.scrollColors == null);
	}
}
