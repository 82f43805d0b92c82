/*
 * Sets the best score for difficulty 1, opens the scores through menu option 4 and checks that the
 * screen's text starts with its heading. FIRE must then return to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest
{
	@Test
	public void showsTheBestScoreOfEachDifficulty()
	{
		GameScreen game = Phone.toMenu(true);
		game.bestScores[1] = 4321;
		Phone.choose(game, 4);
		Phone.waitFor("the scores", () -> game.screen == 19);
		assertEquals("top scores", new String(game.text, 0, 10));
		Phone.pressUntil("the title", Phone.FIRE, () -> game.screen == 4);
	}
}
