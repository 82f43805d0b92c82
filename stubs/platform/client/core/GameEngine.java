// Stand-in for the distribution platform's client (which cannot be had): it hands start-up to
// the game and completes the game's exit, and does nothing else. The score server's address is
// the setting platform.server, this machine by default.
package platform.client.core;

import java.util.Hashtable;

import unnamed.iMidlet;

public class GameEngine
{
	public static String serverUrl = System.getProperty("platform.server");
	public static String version = "1.0";

	public Hashtable resources = new Hashtable();

	static
	{
		if (serverUrl == null)
		{
			serverUrl = "http://localhost:8080";
		}
	}

	private final iMidlet midlet;

	public GameEngine(iMidlet midlet)
	{
		this.midlet = midlet;
	}

	public void start()
	{
		midlet.fxStart();
	}

	public void sendCommand(int[] command)
	{
	}

	// 16 is the exit command: the platform lets the game go through fxDestroy.
	public void sendCommand(byte command)
	{
		if (command == 16)
		{
			midlet.fxDestroy();
		}
	}

	public static void shutdown()
	{
	}
}
