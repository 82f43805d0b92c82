package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import platform.client.core.GameEngine;
import platform.client.core.ScoreView;

public class iMidlet extends GoodwillCannon
{
	public static int APP_ID;
	public static String APP_NAME="Goodwill", APP_IDS="75";
	static iMidlet instance = null;
	public boolean qStarted = false;
	public boolean gameMidletStarted = false;
	public static GameEngine engine = null;
	
	private static Displayable lastView;
	private static Display myDisplay;
	
	public boolean fxIsStarted(){ return gameMidletStarted; }
	public String fxGetAppName(){ return APP_NAME; }
	public long fxGetAppID(){ return APP_ID; }
	public int fxGetScore(){ return 0; }
	
	public iMidlet()
	{
		APP_ID = Integer.parseInt(APP_IDS);
		instance=this;
	}
	
	public void fxContinueGame()
	{
		myDisplay.setCurrent(lastView);
		lastView=null;
	}
	
	public void pauseApp(){}
	public void fxStart()
	{		
		try
		{
			gameMidletStarted=true;
			super.releaseView();
			super.startApp();
		}
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}	
	}
	
	boolean bDestroyAdvShowed=false;
	/**
	 * Setting the flag first makes destroyApp skip the engine notice and exit at once;
	 * notifyDestroyed still runs if it throws.
	 */
	public void fxDestroy()
	{
		try
		{
			bDestroyAdvShowed=true;
			destroyApp(true);
		} 
		catch (Throwable e) {}
		super.notifyDestroyed();
	}	
	
	/**
	 * The first conditional call sends two commands to the engine, sets the flag and throws, so the
	 * MIDlet stays alive; a later call, or an unconditional one, shuts the engine down and exits.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// First request: notify the engine and refuse to exit yet
		if(!bDestroyAdvShowed && !unconditional)
		{
			bDestroyAdvShowed=true;
			engine.sendCommand( new int[]{5} );
			engine.sendCommand( (byte)16 );
			throw new MIDletStateChangeException("");
		}
		// Set here too, so that fxEnd, through super.destroyApp, starts no engine notice.
		bDestroyAdvShowed=true;
		GameEngine.shutdown();  
		super.destroyApp(true);
		super.notifyDestroyed();    
	}

	/**
	 * Runs setup only once, since the platform may call startApp again after a pause.
	 */
	public void startApp() 
	{
		if(!qStarted)
		{
			qStarted=true;
			myDisplay=Display.getDisplay(this);
			// Keeps the view shown at launch so fxContinueGame can bring it back.
			lastView=myDisplay.getCurrent();
			engine = new GameEngine(this);
			engine.start();	
		}
	}

	public static void fxShowScores(Canvas cnv)
	{
		ScoreView.show(GameEngine.serverUrl+"/wap/ac_showscore.jsp?app="+APP_NAME+"_"+GameEngine.version, iMidlet.instance, cnv, engine.resources, null);
	}
	
	/**
	 * Starts the two-step exit only if it has not begun; the expected refusal exception is
	 * swallowed.
	 */
	public static void fxEnd()
	{
		if(!instance.bDestroyAdvShowed)
		{
			try
			{
				instance.destroyApp(false);
			}
			catch (Exception e) {}
		}	
	}
}
