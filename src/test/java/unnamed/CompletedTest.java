/*
 * Clears the last stage at progress 59 and drops once in the bonus round. It then follows the
 * final story and the credits to game over, where the unlocked count must be 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompletedTest
{
	@Test
	public void theLastStageLeadsToTheLastStoryTheCreditsAndEveryLevel()
	{
		GameScreen game = Phone.stage(59);
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the cleared popup", () -> game.popup == 3);
		Phone.pressUntil("the bonus round's banner", Phone.FIRE, () -> game.popup == 11 && game.cursor == 87);
		Phone.pressUntil("the dropper", Phone.FIRE, () -> game.popup == -1);
		Phone.press(Phone.FIRE);
		Phone.pressUntil("the last story", Phone.FIRE, () -> game.screen == 9 && game.progress == 60);
		Phone.waitFor("the last pictures", () -> game.splashImage != null);
		// ZERO, not FIRE, is what skips story pages, just as Phone.untilStage presses ZERO on
		// screens 9 and 8.
		Phone.pressUntil("the credits", Phone.ZERO, () -> game.screen == 18);
		Phone.pressUntil("game over", Phone.FIRE, () -> game.screen == 17);
		assertEquals(5, game.unlocked);
	}
}
