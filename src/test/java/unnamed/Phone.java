package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless set-up (memory RMS, the system class loader so
 * that the test sees the game's own classes) and presses the phone's keys.
 */
final class Phone
{
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen start()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--usesystemclassloader", "unnamed.iMidlet" });
		waitFor("the game screen", () -> iMidlet.instance != null && iMidlet.instance.view != null);
		return iMidlet.instance.view;
	}

	static void press(int key)
	{
		hold(key, 60);
	}

	static void hold(int key, int ms)
	{
		GameScreen screen = iMidlet.instance.view;
		screen.keyPressed(key);
		sleep(ms);
		screen.keyReleased(key);
		sleep(60);
	}

	static void waitFor(String what, Check check)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	// Presses key until the check holds.
	static void pressUntil(String what, int key, Check check)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			assertTrue("timed out pressing for " + what, System.currentTimeMillis() < end);
			press(key);
			sleep(100);
		}
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	interface Check
	{
		boolean holds();
	}
}
