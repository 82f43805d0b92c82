/*
 * Application entry: the first startApp builds the GameScreen, shows it and starts its thread;
 * later calls only show it again. A failure while building ends the app through destroyApp and
 * iMidlet.fxEnd. releaseView nulls the view so the next startApp builds a new one.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GoodwillCannon extends MIDlet
{
	public GameScreen view;

	public void startApp() throws MIDletStateChangeException
	{
		if (view == null)
		{
			try
			{
				view = new GameScreen();
				view.midlet = this;
				Display.getDisplay(this).setCurrent(view);
				Thread t = new Thread(view);
				t.start();
			}
			catch (Exception ex)
			{
				destroyApp(false);
				iMidlet.fxEnd();
			}
			catch (Error ex)
			{
				destroyApp(false);
				iMidlet.fxEnd();
			}
		}
		else
		{
			Display.getDisplay(this).setCurrent(view);
		}
	}

	public void pauseApp()
	{
		view.resetInput();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		iMidlet.fxEnd();
	}

	public void releaseView()
	{
		view = null;
	}
}
