/*
 * Starts the MIDlet with a file-backed record store, plays the first stage to its clear and quits
 * through the pause menu so the MIDlet closes. It then starts the MIDlet again and checks that
 * continuing restores the progress, the score and three lives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ContinueTest
{
	@Test
	public void continuesTheSavedGameAfterTheMidletIsStartedAgain() throws Exception
	{
		// The record store lives in files under a home of the test's own, so it outlives the MIDlet.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		GameScreen game = Phone.toMenu(true, "--rms", "file");
		// With firstRun cleared, the new game skips the first-run tutorial and reaches the stage
		// directly.
		game.firstRun = false;
		Phone.choose(game, 0);
		Phone.choose(game, 1);
		Phone.untilStage(game);
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the cleared popup", () -> game.popup == 3);
		Phone.press(Phone.FIRE);
		Phone.untilStage(game);
		int score = game.totalScore;
		assertTrue(score > 0);
		// The left soft key opens the pause menu, and its option 3 closes the MIDlet, as in
		// PauseExitTest.
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(game, 3);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getMIDletContext(iMidlet.instance) == null);

		GameScreen again = Phone.toMenu(true, "--rms", "file");
		assertNotSame(game, again);
		assertTrue(again.hasSave);
		// Because a save exists, the menu must open with option 1, the continue entry, selected.
		assertEquals(1, again.selectedIndex);
		Phone.choose(again, 1);
		Phone.untilStage(again);
		assertEquals(1, again.progress);
		assertEquals(score, again.totalScore);
		assertEquals(3, again.lives);
	}
}
