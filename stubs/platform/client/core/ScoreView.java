// Stand-in for the distribution platform's score page (the score server is not rebuilt): a plain
// screen with the page's address and a Back command that returns to the caller's canvas.
package platform.client.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class ScoreView
{
	public static void show(String url, MIDlet midlet, final Displayable back, Hashtable resources, Object extra)
	{
		final Display display = Display.getDisplay(midlet);
		Form form = new Form("Scores");
		form.append(url);
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				display.setCurrent(back);
			}
		});
		display.setCurrent(form);
	}
}
