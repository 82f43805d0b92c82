/*
 * Clears stage 9 and checks the chapter summary text. It then steps into the bonus round, moves
 * its dropper, and checks that the reward banner it ends on changes lives or score as that reward
 * requires.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterEndTest
{
	@Test
	public void showsTheSummaryThenPlaysTheBonusRoundWithItsReward()
	{
		GameScreen game = Phone.stage(9);
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the cleared popup", () -> game.popup == 3);
		Phone.pressUntil("the summary", Phone.FIRE, () -> game.screen == 7);
		assertTrue(new String(game.text).startsWith("chapter doneRaccuracy 200R"));
		Phone.pressUntil("the bonus screen", Phone.FIRE, () -> game.screen == 6);
		Phone.pressUntil("the bonus round's banner", Phone.FIRE, () -> game.popup == 11 && game.cursor == 87);
		assertTrue(game.bonusRound);
		Phone.pressUntil("the dropper", Phone.FIRE, () -> game.popup == -1);
		int x = game.dropper.x;
		Phone.pressUntil("a step right", Phone.RIGHT, () -> game.dropper.x > x);
		// Any number of right steps leaves the dropper a multiple of 5 from where it started, so
		// each step must be 5.
		assertEquals(0, (game.dropper.x - x) % 5);
		int lives = game.lives;
		int score = game.totalScore;
		Phone.pressUntil("the reward", Phone.FIRE, () -> game.popup == 11 && game.cursor >= 88);
		int reward = game.cursor;
		// Hit type 6 must give banner 88, 7 must give 89, and any other type must give 90. The
		// next two checks require 88 to add one life and 89 to add 1000 points.
		assertEquals(game.hitType == 6 ? 88 : game.hitType == 7 ? 89 : 90, reward);
		assertEquals(lives + (reward == 88 ? 1 : 0), game.lives);
		assertEquals(score + (reward == 89 ? 1000 : 0), game.totalScore);
	}
}
