/*
 * Reaches the main menu with sound off and walks the selection across all seven options. It then
 * turns sound on with option 2 and checks that the change wrote the "cs" record store and that the
 * menu's second line shows the sound-on text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void reachesEveryOptionAndTogglesTheSoundWithASave() throws Exception
	{
		GameScreen game = Phone.toMenu(false);
		assertFalse(GameUtil.soundOn);
		assertEquals(7, game.optionCount);
		Phone.pressUntil("the last option", Phone.DOWN, () -> game.selectedIndex == 6);
		Phone.pressUntil("the first option", Phone.UP, () -> game.selectedIndex == 0);
		// No record store exists before the toggle, so the store listed afterwards was created by
		// it.
		assertEquals(null, RecordStore.listRecordStores());
		Phone.choose(game, 2);
		Phone.waitFor("the sound on", () -> GameUtil.soundOn);
		Phone.waitFor("the menu again", () -> game.overlayActive == 1);
		assertEquals(2, game.selectedIndex);
		assertEquals("cs", RecordStore.listRecordStores()[0]);
		assertTrue(game.overlayTexts[1] == game.soundOnText);
	}
}
