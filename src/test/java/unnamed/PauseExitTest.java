/*
 * Opens the pause menu in the first stage with the left soft key and checks that its option 3
 * closes the MIDlet.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseExitTest
{
	@Test
	public void exitInThePauseMenuClosesTheMidlet()
	{
		GameScreen game = Phone.stage(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(game, 3);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getMIDletContext(iMidlet.instance) == null);
	}
}
