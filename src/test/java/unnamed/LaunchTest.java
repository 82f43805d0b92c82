/*
 * Starts the MIDlet and waits for the intro pages, then answers the sound question with the right
 * soft key, which must turn sound on. It waits for the title's prompt to blink through cursor and
 * checks that the player's current index is 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest
{
	@Test
	public void loadsThenShowsIntroSoundQuestionAndBlinkingTitle()
	{
		GameScreen game = Phone.start();
		Phone.waitFor("the intro pages", () -> game.screen == 22);
		Phone.pressUntil("the sound question", Phone.FIRE, () -> game.screen == 21);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the title", () -> game.screen == 4);
		assertTrue(GameUtil.soundOn);
		int prompt = game.cursor;
		Phone.waitFor("the prompt to blink", () -> game.cursor != prompt);
		assertEquals(0, GameUtil.player.currentIndex);
	}
}
