/*
 * Checks two ways the MIDlet closes: choosing main menu option 6, which must also set
 * bDestroyAdvShowed, and the host calling destroyApp(true) through MicroEmulator's bridge. A null
 * MIDlet context counts as closed.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitInTheMainMenuClosesTheMidletThroughThePlatform()
	{
		GameScreen game = Phone.toMenu(true);
		Phone.choose(game, 6);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getMIDletContext(iMidlet.instance) == null);
		assertTrue(iMidlet.instance.bDestroyAdvShowed);
	}

	@Test
	public void theHostsUnconditionalDestroyClosesTheMidletAtOnce() throws Exception
	{
		Phone.start();
		MIDletBridge.getMIDletAccess(iMidlet.instance).destroyApp(true);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getMIDletContext(iMidlet.instance) == null);
	}
}
