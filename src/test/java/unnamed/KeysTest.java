/*
 * Drives a GameCanvas directly with key codes and checks its key bits. A tap is reported once by
 * takeKeys, held keys stay set across reads, resetKeys hides a key until it is let go, and waitKey
 * reports only the bits it is asked for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Key handling on a canvas of the game's own, beside the running MIDlet. */
public class KeysTest
{
	@Test
	public void tapsAreNotLostAndAHeldKeyMustBeLetGoFirst()
	{
		Phone.start();
		GameCanvas keys = new GameCanvas();
		keys.keyPressed('5');
		keys.keyReleased('5');
		assertEquals("a tap between two reads is reported once", 0x20, keys.takeKeys());
		assertEquals(0, keys.takeKeys());
		keys.keyPressed('6');
		keys.keyPressed(-7);
		// '6' gives 0x10, as the check after the reset shows, and -7 therefore gives 0x80, so both
		// keys held read 0x90.
		assertEquals("held keys stay", 0x90, keys.takeKeys());
		assertEquals(0x90, keys.takeKeys());
		keys.keyReleased(-7);
		keys.resetKeys(0x10);
		assertEquals("a key held when the mask is set is ignored", 0, keys.pollKeys());
		keys.keyReleased('6');
		assertEquals(0, keys.pollKeys());
		assertEquals(0, keys.pollKeys());
		keys.keyPressed('6');
		assertEquals(0x10, keys.pollKeys());
		keys.keyReleased('6');
		keys.keyPressed('0');
		assertEquals("other keys are masked out", 0, keys.waitKey(50, 0x20));
		keys.keyPressed(-6);
		assertEquals(0x140, keys.takeKeys());
	}
}
