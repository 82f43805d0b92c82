/*
 * Calls iMidlet.fxShowScores from the main menu and checks that the display switches to a Form
 * whose first item holds the score page address. It then delivers a Back command to the form's
 * listener and checks that the game screen is shown again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ScoreViewTest
{
	@Test
	public void showsThePlatformsScoreAddressAndComesBack() throws Exception
	{
		GameScreen game = Phone.toMenu(true);
		Display display = Display.getDisplay(iMidlet.instance);
		iMidlet.fxShowScores(game);
		Phone.waitFor("the score view", () -> display.getCurrent() instanceof Form);
		Form form = (Form) display.getCurrent();
		assertEquals("http://localhost:8080/wap/ac_showscore.jsp?app=Goodwill_1.0", ((StringItem) form.get(0)).getText());
		// Displayable's command listener getter is not public here, so it is reached through
		// reflection to deliver Back as if the user had chosen it.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(form)).commandAction(new Command("Back", Command.BACK, 1), form);
		Phone.waitFor("the game again", () -> display.getCurrent() == game);
		assertSame(game, display.getCurrent());
	}
}
