/*
 * Opens the pause menu in the first stage and checks each option. Option 0 resumes play, option 1
 * toggles sound while the menu stays open, and option 2 quits to the title. After quitting, the
 * main menu must offer continue because a save now exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void resumesTogglesSoundAndQuitsToTheMenu()
	{
		GameScreen game = Phone.stage(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the pause menu", () -> game.popup == 15 && game.overlayActive == 1);
		Phone.choose(game, 0);
		Phone.waitFor("the stage again", () -> game.popup == -1 && game.overlayActive == 0);
		// The right soft key must open the same pause menu as the left one.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> game.popup == 15);
		boolean sound = GameUtil.soundOn;
		Phone.choose(game, 1);
		Phone.waitFor("the sound toggled", () -> GameUtil.soundOn != sound);
		assertEquals(15, game.popup);
		Phone.choose(game, 2);
		Phone.waitFor("the title", () -> game.screen == 4);
		Phone.pressUntil("the main menu", Phone.FIRE, () -> game.overlayActive == 1);
		assertTrue(game.hasSave);
		assertEquals(1, game.selectedIndex);
	}
}
