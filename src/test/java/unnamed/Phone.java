package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless set-up (memory RMS, the system class loader so
 * that the test sees the game's own classes) and plays it through the phone's keys.
 */
final class Phone
{
	/**
	 * Digit keys use their character codes and the soft keys negative codes.
	 */
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen start(String... options)
	{
		System.setProperty("java.awt.headless", "true");
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "unnamed.iMidlet";
		// Cleared so the wait below sees the new MIDlet, not one left by an earlier test.
		iMidlet.instance = null;
		Headless.main(args);
		// Polls until the MIDlet has set its instance and its view.
		waitFor("the game screen", () -> iMidlet.instance != null && iMidlet.instance.view != null);
		return iMidlet.instance.view;
	}

	// Pages through the intro, answers the sound question and leaves the title for the main menu.
	static GameScreen toMenu(boolean sound, String... options)
	{
		GameScreen game = start(options);
		waitFor("the intro pages", () -> game.screen == 22);
		pressUntil("the sound question", FIRE, () -> game.screen == 21);
		press(sound ? RIGHT_SOFT : LEFT_SOFT);
		waitFor("the title", () -> game.screen == 4);
		pressUntil("the main menu", FIRE, () -> game.overlayActive == 1);
		return game;
	}

	// Moves the selection of the option list on screen to option, then chooses it.
	static void choose(GameScreen game, int option)
	{
		waitFor("an option list", () -> game.overlayActive == 1);
		// One step per press; option must be on the list or this never ends.
		while (game.selectedIndex != option)
		{
			press(game.selectedIndex < option ? DOWN : UP);
		}
		press(FIRE);
	}

	// Continues a saved game at the given stage, without the first-run tutorial.
	static void continueAt(GameScreen game, int progress)
	{
		// Sets the save fields by hand so that option 1 continues at progress with three lives.
		game.firstRun = false;
		game.hasSave = true;
		game.progress = progress;
		game.lives = 3;
		choose(game, 1);
		untilStage(game);
	}

	// From the menu, or from a stage through the pause menu's quit, to the given stage.
	static GameScreen stage(int progress)
	{
		// Reuses a running MIDlet; only the first call in a run starts one.
		GameScreen game = iMidlet.instance == null ? toMenu(true) : iMidlet.instance.view;
		// Screen 1 is a stage; the pause menu's quit, option 2, leads back to the main menu.
		if (game.screen == 1)
		{
			// Brings the stage to its shot so the pause key is taken.
			untilStage(game);
			press(LEFT_SOFT);
			choose(game, 2);
			pressUntil("the main menu", FIRE, () -> game.overlayActive == 1 && game.popup == -1);
		}
		continueAt(game, progress);
		return game;
	}

	// Skips stories and closes chapter screens and help banners until a stage waits for its shot.
	static void untilStage(GameScreen game)
	{
		long end = System.currentTimeMillis() + 30000;
		// -1 means no count read yet, so at least one more pass is needed.
		int ticks = -1;
		// The stage loop counts its passes: a stage waits for its shot once that count moves.
		while (!(game.screen == 1 && game.popup == -1 && game.phase == 1 && game.text == null && game.overlayActive == 0
				&& ticks != -1 && game.tickCount > ticks))
		{
			assertTrue("timed out waiting for a stage: " + state(game), System.currentTimeMillis() < end);
			ticks = game.tickCount;
			// Screens 9 and 8 are skipped with 0; screen 5 and popups 11, 3 and 16 close with
			// fire.
			if (game.screen == 9 || game.screen == 8 || game.screen == 5 || game.popup == 11 || game.popup == 3 || game.popup == 16)
			{
				press(game.screen == 9 || game.screen == 8 ? ZERO : FIRE);
			}
			sleep(50);
		}
	}

	static void shoot(GameScreen game, int angle, int power)
	{
		waitFor("aiming", () -> game.phase == 1);
		// Angle and power are set directly; the fire key launches the shot with them.
		game.angle = angle;
		game.power = power;
		press(FIRE);
		// Returns once the ball is in flight, phase 2.
		waitFor("the shot", () -> game.phase == 2);
	}

	static void press(int key)
	{
		// A 60 ms hold is long enough for the game's key reading to see the press.
		hold(key, 60);
	}

	static void hold(int key, int ms)
	{
		GameScreen screen = iMidlet.instance.view;
		screen.keyPressed(key);
		sleep(ms);
		screen.keyReleased(key);
		// The pause after release keeps two presses from running together as one held key.
		sleep(60);
	}

	static void waitFor(String what, Check check)
	{
		// Every wait gives up after 30 s, putting the game's state in the message.
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			assertTrue("timed out waiting for " + what + ": " + state(iMidlet.instance.view), System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void pressUntil(String what, int key, Check check)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			assertTrue("timed out pressing for " + what, System.currentTimeMillis() < end);
			press(key);
			// The extra 100 ms lets the game react before the check runs again.
			sleep(100);
		}
	}

	static String state(GameScreen game)
	{
		return "screen " + game.screen + ", popup " + game.popup + ", phase " + game.phase + ", progress " + game.progress
				+ ", options " + game.overlayActive + ", text " + (game.text == null ? null : new String(game.text));
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// An interruption turns into a test failure.
			throw new RuntimeException(e);
		}
	}

	interface Check
	{
		boolean holds();
	}
}
