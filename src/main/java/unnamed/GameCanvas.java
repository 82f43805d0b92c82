/*
 * Tracks key input as bit flags for polling game code. keyPressed and keyReleased turn keypad
 * digits, '*', '#', MIDP game actions and the soft keys into bits of pressedKeys and releasedKeys.
 * takeKeys hands the pressed set to the caller and then drops the released bits. The key handlers
 * and takeKeys are synchronized, so events between polls are merged rather than lost. resetKeys
 * and pollKeys add an edge filter on top, which waitKey uses to block until a fresh press or a
 * timeout.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Bits counted as down; a bit stays set until the first takeKeys after its release.
	 */
	public int pressedKeys = 0;
	/**
	 * Bits released since the last takeKeys; takeKeys removes them from pressedKeys and then
	 * zeroes this.
	 */
	public int releasedKeys = 0;
	/**
	 * Result of the most recent takeKeys, including keys released since the poll before it.
	 */
	public int lastKeys = 0;
	public boolean repaintDone;

	public boolean needsRedraw = true;
	public boolean active = true;
	public int actionMask;
	public int actionState;

	public void paint(Graphics g)
	{
	}

	public void run()
	{
	}

	public final synchronized void resetInput() 
	{
		needsRedraw = true;
		active = true;
		// Marking 0x40 both pressed and released makes the next takeKeys report it once and then
		// clear it.
		pressedKeys |= 0x40;
		releasedKeys |= 0x40;
	}

	public final synchronized int takeKeys()
	{
		// Example: key 2 tapped and key 8 held since the last call returns 0x06 and leaves 0x04,
		// so a tap shorter than a poll is still seen once.
		lastKeys = pressedKeys;
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0;
		return lastKeys;
	}

	public void hideNotify()
	{
		resetInput();
	}

	// Digit and symbol keys map to fixed bits; other keys go through their game action.
	public synchronized void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case 42:
				pressedKeys |= 0x200;
				return;

			case 49:
				pressedKeys |= 0x800;
				return;

			case 51:
				pressedKeys |= 0x1000;
				return;

			case 55:
				pressedKeys |= 0x2000;
				return;

			case 57:
				pressedKeys |= 0x4000;
				return;

			case 48:
				pressedKeys |= 0x100;
				return;

			case 35:
				pressedKeys |= 0x400;
				return;

			case 50:
				pressedKeys |= 2;
				return;

			case 52:
				pressedKeys |= 8;
				return;

			case 54:
				pressedKeys |= 0x10;
				return;

			case 53:
				pressedKeys |= 0x20;
				return;

			case 56:
				pressedKeys |= 4;
				return;
		}

		int code = 0;

		try
		{
			// getGameAction can throw for codes with no mapping; code then stays 0 and falls to
			// the default branch.
			code = getGameAction(keyCode);
		}
		catch (Exception ex)
		{
		}

		// Game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 reuse the bits of keypad 2, 4, 6,
		// 8 and 5.
		switch (code)
		{
			case 5:
				pressedKeys |= 16;
				break;

			case 1:
				pressedKeys |= 2;
				break;

			case 6:
				pressedKeys |= 4;
				break;

			case 8:
				pressedKeys |= 32;
				break;

			case 2:
				pressedKeys |= 8;
				break;

			default:
				if (((keyCode == -6) || (keyCode == 6)))
				{
					pressedKeys |= 0x40;
				}

				if (keyCode == -7 || (keyCode == 7))
				{
					pressedKeys |= 128;
				}

				break;
		}
	}

	/**
	 * Mirrors keyPressed bit for bit; a mapping changed in only one of the two leaves that bit set
	 * in pressedKeys.
	 */
	public synchronized void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
			case 42:
				releasedKeys |= 0x200;
				return;

			case 49:
				releasedKeys |= 0x800;
				return;

			case 51:
				releasedKeys |= 0x1000;
				return;

			case 55:
				releasedKeys |= 0x2000;
				return;

			case 57:
				releasedKeys |= 0x4000;
				return;

			case 48:
				releasedKeys |= 0x100;
				return;

			case 35:
				releasedKeys |= 0x400;
				return;

			case 50:
				releasedKeys |= 2;
				return;

			case 52:
				releasedKeys |= 8;
				return;

			case 54:
				releasedKeys |= 0x10;
				return;

			case 53:
				releasedKeys |= 0x20;
				return;

			case 56:
				releasedKeys |= 4;
				return;
		}

		int code = 0;

		try
		{
			code = getGameAction(keyCode);
		}
		catch (Exception ex)
		{
		}

		switch (code)
		{
			case 5:
				releasedKeys |= 16;
				break;

			case 1:
				releasedKeys |= 2;
				break;

			case 6:
				releasedKeys |= 4;
				break;

			case 8:
				releasedKeys |= 32;
				break;

			case 2:
				releasedKeys |= 8;
				break;

			default:
				if (((keyCode == -6) || (keyCode == 6)))
				{
					releasedKeys |= 0x40;
				}

				if (keyCode == -7 || (keyCode == 7))
				{
					releasedKeys |= 128;
				}

				break;
		}
	}

	public final void redraw()
	{
		repaintDone = false;

		try
		{

			repaint();
			serviceRepaints();
			int maxFrames = 5;
			int count = 0;

			// Stops once repaintDone becomes true or after five yields, so redraw cannot block
			// indefinitely.
			while ((!repaintDone && count < maxFrames))
			{
				try
				{
					Thread.yield();
					count++;
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Waits for a masked key, or for timeout ms to pass when timeout is above 0. A timeout of 0
	 * waits forever. Hitting exactly 0 while counting down is pushed to -1 so it still ends the
	 * wait.
	 */
	public final int waitKey(int timeout, int mask)
	{
		int action = 0;

		if (mask == 0)
		{
			// A mask of 0 falls back to bit 0x20, the fire and 5 keys.
			mask = 32;
		}

		// Must run before polling so a key still held from earlier is ignored until released.
		resetKeys(mask);
		GameUtil.resetTimer();

		while (((timeout >= 0) & ( action == 0)))
		{
			GameUtil.sleep(2);
			action = pollKeys();

			if (timeout != 0)
			{
				// elapsed gives ms since its previous call or resetTimer. Example: timeout 5 with
				// 3 ms per pass becomes 2, then -1, ending the loop.
				timeout = (int)(timeout - GameUtil.elapsed());

				if (timeout == 0)
				{
					timeout--;
				}
			}
		}

		action &= mask;
		return action;

	}

	public final void resetKeys(int mask)
	{
		actionMask = mask;
		// State 0 means a masked key is down now and must be let go first; 1 means the next masked
		// press counts.
		actionState = ( takeKeys() & mask) != 0 ? 0 : 1;
	}

	// Returns masked keys only after they have been released once since the mask was set.
	public final int pollKeys()
	{
		int keys = takeKeys();
		keys &= actionMask;

		if (( actionState == 1 ) && keys != 0)
		{
			return keys;
		}

		if (( actionState == 0 ) && keys == 0)
		{
			actionState = 1;
		}

		return 0;
	}
}
