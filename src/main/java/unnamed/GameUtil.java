/*
 * Shared static state and helpers: screen size, a millisecond timer, sound switching, key watching
 * on the one GameCanvas, random numbers, clipping and bitmap-font text. init must run first
 * because it creates the canvas link, player, random source and resources; initPaint then fixes
 * the drawable size. Text is kept in char arrays in which uppercase letters are marks: 'N' ends a
 * line and 'R' ends a section. Glyphs come from font sheets prepared by initFonts and loadFont.
 * drawWrapped splits text at the marks and passes each line to drawTextRange, which measures,
 * aligns and draws it glyph by glyph.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
	public static int width;
	public static int height;
	public static int halfHeight;
	public static int halfWidth;
	public static ResourceReader resources = null;
	public static Random random = null;
	public static boolean soundOn = true;
	public static SoundPlayer player;
	public static DirectGraphics directGraphics = null;
	/**
	 * Latch for anyKeyPressed: nonzero while a reported press, or a key held at watchKeys, is
	 * still down.
	 */
	public static int keyState;
	public static GameCanvas canvas;
	public static int keyMask;
	/**
	 * lastTime moves with every elapsed call; startTime moves only with resetTimer.
	 */
	public static long lastTime;
	public static long startTime = 0L;
	public static Image[] images;
	/**
	 * Per font slot, glyph idx spans sheet x from glyphOffsets[slot][idx] to [idx+1],
	 * glyphYOffsets is an optional per-glyph vertical shift, and glyphWidths is the advance for
	 * characters without a glyph.
	 */
	public static short[][] glyphOffsets;
	public static short[][] glyphYOffsets;
	public static short[] glyphWidths;

	public static void setSound(boolean value)
	{
		if (!value)
		{
			// Stopping happens only when switching off; switching on plays nothing until the next
			// playTrack.
			player.stop();
		}

		soundOn = value;
	}

	public static void playTrack(int index)
	{
		if (soundOn)
		{
			player.play(index);
		}
	}

	public static void setGraphics(Graphics g)
	{
		directGraphics = DirectUtils.getDirectGraphics(g);
	}

	public static int abs(int value)
	{
		return (value >= 0) ? (value) : (-value);
	}

	public static long absLong(long value)
	{
		return (value >= 0) ? (value) : (-value);
	}

	public static void resetTimer()
	{
		lastTime = startTime = System.currentTimeMillis();
	}

	public static long totalElapsed()
	{
		return System.currentTimeMillis() - startTime;
	}

	public static long elapsed()
	{
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastTime;
		// Moving lastTime makes each caller see only the time since the previous elapsed call,
		// whoever made it.
		lastTime = currentTime;
		return delta;
	}

	public static void watchKeys(int mask)
	{
		keyMask = mask;
		// Takes the current key set, so a masked key already down leaves keyState nonzero.
		keyState = canvas.takeKeys();
	}

	/**
	 * True only when a masked key is down and keyState was zero, which happens only after a poll
	 * finds no masked key down. A key already held when watchKeys ran must be let go first, and a
	 * press is reported once while it is held.
	 */
	public static boolean anyKeyPressed()
	{
		if ((canvas.takeKeys() & keyMask) != 0)
		{
			
			if (keyState == 0)
			{
				keyState = canvas.lastKeys;
				return true;
			}
		}
		else
		{
			keyState = 0;
		}

		return false;
	}
	
	public static void clearInput()
	{
		// Only pressed bits are cleared; queued releases are still applied at the next takeKeys.
		canvas.pressedKeys = 0;
	}
	

	public static void init(GameCanvas gc)
	{
		player = new SoundPlayer();
		random = new Random();
		canvas = gc;
		resources = new ResourceReader();
		width = gc.getWidth();
		height = gc.getHeight();
	}

	public static void initPaint(Graphics g)
	{
		width = g.getClipWidth();
		height = g.getClipHeight();

		// The drawing area is capped at 128 by 160 whatever the clip reports, and the halves use
		// the capped values.
		if (height > 160)
		{
			height = 160;
		}

		if (width > 128)
		{
			width = 128;
		}

		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	/**
	 * Bits follow the Graphics anchors: HCENTER (1) gives half the size, RIGHT (8) the full size,
	 * otherwise 0. Example: size 30 with HCENTER|TOP gives 15.
	 */
	public static int alignedOffsetX(int size, int align)
	{
		if ((align & 1) != 0)
		{
			return size / 2;
		}
		else
		{
			if ((align & 8) != 0)
			{
				return size;
			}
		}

		return 0;
	}

	/**
	 * VCENTER (2) gives half the size and BOTTOM (32) the full size.
	 */
	public static int alignedOffsetY(int size, int align)
	{
		if ((align & 2) != 0)
		{
			return size / 2;
		}
		else
		{
			if ((align & 32) != 0)
			{
				return size;
			}
		}

		return 0;
	}

	public static void sleep(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (Exception ex)
		{
		}
	}

	public static void collectGarbage()
	{
		System.gc();
		sleep(100);
	}

	public static int random(int offset, int range, boolean negate)
	{
		int value = (range > 0) ? (random.nextInt() % range) : offset;

		// A negative remainder r gives r - offset, or -r + offset when negate is set, so negate
		// keeps results in offset to offset+range-1. Example: offset 5, range 10, r -3 gives 8, or
		// -8 without negate.
		if (value < 0)
		{
			if (!negate)
			{
				return value - offset;
			}

			value = -value;
			return value + offset;
		}

		return value + offset;
	}

	public static int clamp(int value, int min, int max)
	{
		// Bounds are accepted in either order; clamp(12, 10, 0) returns 10.
		if (min <= max)
		{
			if (value < min)
			{
				return min;
			}

			if (value > max)
			{
				return max;
			}
		}
		else
		{
			if (value < max)
			{
				return max;
			}

			if (value > min)
			{
				return min;
			}
		}

		return value;
	}

	public static void shuffle(short[] array, int length)
	{
		// length counts random swaps; the indices range over the whole array.
		for (int pass = 0; pass < length; pass++)
		{
			int index1 = random(0, array.length, true);
			int index2 = random(0, array.length, true);
			short temp = array[index1];
			array[index1] = array[index2];
			array[index2] = temp;
		}
	}

	public static void shuffleSprites(Object[] array, int size, int passes)
	{
		for (int pass = 0; pass < passes; pass++)
		{
			// Here size bounds the indices, so only the first size slots are mixed.
			int index1 = random(0, size, true);
			int index2 = random(0, size, true);
			Object temp = array[index1];
			array[index1] = array[index2];
			array[index2] = temp;
		}
	}

	public static int findSprite(Object[] array, int count, Object target)
	{
		for (int i = 0; i < count; i++)
		{
			// Compares references, so an equal but distinct object is not found.
			if (array[i] == target)
			{
				return i;
			}
		}

		return -1;
	}

	public static void applyClip(Graphics g)
	{
		g.setClip(0, 0, width, height);
		// clipRect intersects with the clip just set, so the result is that same screen rectangle.
		g.clipRect(0, 0, width, height);
	}

	public static void clip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
	}

	// Skips the given number of 'R' section markers, then the given number of 'N' line breaks.
	public static int findSegment(char[] text, int skipSectionCount, int skipLineCount)
	{
		int index = 0;
		int sectionCount = 0;

		// Example: "abRcdNef" with one section and one line stops on 'e' at index 6; running past
		// the end gives -1.
		for (; (index < text.length) && (sectionCount < skipSectionCount); index++)
		{
			if (text[index] == 'R')
			{
				sectionCount++;
			}
		}

		int lineCount = 0;

		for (; (index < text.length) && (lineCount < skipLineCount); index++)
		{
			if (text[index] == 'N')
			{
				lineCount++;
			}
		}

		return (index < text.length) ? index : -1;
	}

	public static int indexOf(char[] chars, char target, int startIndex)
	{
		for (int i = startIndex; i < chars.length; i++)
		{
			if (chars[i] == target)
			{
				return i;
			}
		}

		return -1;
	}

	public static void initFonts(int count)
	{
		images = new Image[count];
		glyphOffsets = new short[count][];
		glyphYOffsets = new short[count][];
		glyphWidths = new short[count];
	}

	public static void loadFont(ResourceReader reader, int resourceIndex, int slot) throws Exception
	{
		// Reads the sheet, the no-glyph width, the offset table and the y-offset table in this
		// order from one reader.
		images[slot] = reader.loadRawImage(resourceIndex);
		glyphWidths[slot] = reader.readShorts(1)[0];
		glyphOffsets[slot] = reader.readShorts(2);
		glyphYOffsets[slot] = reader.readShorts(1);
	}

	public static String replace(String source, String from, String to)
	{
		int index = source.indexOf(from);

		if (index >= 0)
		{
			String before = source.substring(0, index);
			String joined = (new StringBuffer(before)).append(to).toString();
			source = (new StringBuffer(joined)).append(source.substring(index + from.length())).toString();
		}

		return source;
	}

	public static char[] formatNumber(char[] buffer, int value, boolean zeroPad, char fillChar)
	{
		// Digits go right to left from the last slot, and digits that do not fit are dropped.
		// Example: length 4, value 42, padding 'N' gives "NN42".
		int offset = buffer.length - 1;

		if (value == 0)
		{
			buffer[(offset--)] = '0';
		}
		else
		{
			for (; (offset >= 0) && (value != 0); offset--)
			{
				buffer[offset] = '0';
				buffer[offset] += value % 10;
				value /= 10;
			}
		}

		while (zeroPad && (offset >= 0))
		{
			buffer[(offset--)] = fillChar;
		}

		return buffer;
	}

	public static char[] writeNumber(char[] buffer, int value)
	{
		// 'N' is the line mark, so after the shift "NN42" becomes "42NN" and drawing stops right
		// after the digits.
		formatNumber(buffer, value, true, 'N');
		int stripCount = 0;

		for (; (buffer[stripCount] == 'N') && (stripCount < buffer.length); stripCount++)
		{
		}

		int writeIndex = 0;

		if (stripCount > 0)
		{
			for (; stripCount < buffer.length; stripCount++)
			{
				buffer[writeIndex] = buffer[stripCount];
				buffer[stripCount] = 'N';
				writeIndex++;
			}
		}

		return buffer;
	}

	public static int drawText(int fontIndex, Graphics g, char[] buffer, int x, int y, int alignCode, int charWidth, int glyphSpacing)
	{
		return drawTextRange(fontIndex, g, buffer, 0, 0, buffer.length, x, y, alignCode, charWidth, glyphSpacing);
	}

	/**
	 * Maps a character to a glyph slot, or -1. Font 0 has digits; font 1 adds 'x' at 10; fonts 2
	 * and 3 share a-z at 0-25 and six marks at 26-31. Font 3 adds digits at 32-41 and '<', '>',
	 * '-' at 42-44, and font 2 has '$', '2', '0', '7', '-' at 32-36.
	 */
	private static int glyphIndex(int fontIndex, int charCode)
	{
		if ((fontIndex == 0) && (charCode >= 48) && (charCode <= 57))
		{
			return charCode - 48;
		}

		if (fontIndex == 1)
		{
			if ((charCode >= 48) && (charCode <= 57))
			{
				return charCode - 48;
			}

			if (charCode == 'x')
			{
				return 10;
			}
		}

		if ((fontIndex == 2) || (fontIndex == 3))
		{
			if ((charCode >= 97) && (charCode <= 122))
			{
				return charCode - 97;
			}

			if (fontIndex == 3)
			{
				if ((charCode >= 48) && (charCode <= 57))
				{
					return (charCode - 48) + 32;
				}
			}
			else
			{
				if (charCode == 36)
				{
					return 32;
				}

				if (charCode == 50)
				{
					return 33;
				}

				if (charCode == 48)
				{
					return 34;
				}

				if (charCode == 55)
				{
					return 35;
				}

				if (charCode == 45)
				{
					return 36;
				}
			}

			if (charCode == 34)
			{
				return 26;
			}

			if (charCode == 33)
			{
				return 27;
			}

			if (charCode == 46)
			{
				return 28;
			}

			if (charCode == 63)
			{
				return 29;
			}

			if (charCode == 58)
			{
				return 30;
			}

			if (charCode == 44)
			{
				return 31;
			}

			if (fontIndex == 3)
			{
				if (charCode == 60)
				{
					return 42;
				}

				if (charCode == 62)
				{
					return 43;
				}

				if (charCode == 45)
				{
					return 44;
				}
			}
		}

		return -1;
	}

	// Counts characters up to the next uppercase control marker.
	private static int skipNonUpper(char[] buffer, int startIndex, int maxCount)
	{
		int skipped = 0;
		int i = startIndex;

		while (i < (startIndex + maxCount) && i < buffer.length)
		{
			char c = buffer[i];

			if ((c < 'A') || (c > 'Z'))
			{
				i++;
			}
			else break;

			skipped++;
		}

		return skipped;
	}

	/**
	 * Counts 'N' marks up to the first other mark and adds one for a final unterminated line.
	 * Example: "abNcd" and "abNcdR" give 2, "abN" gives 1.
	 */
	public static int countLines(char[] buffer, int startIndex)
	{
		int lines = 0;
		int i = startIndex;

		while (i < buffer.length)
		{
			char c = buffer[i];

			if ((c >= 'A') && (c <= 'Z'))
			{
				if (c == 'N')
				{
					lines++;
				}
				else
				{
					break;
				}
			}

			i++;
		}

		// i stays 0 only for an empty array or a non-'N' mark at index 0, giving 0 lines.
		if (i > 0)
		{
			if (i < buffer.length && ( buffer[i] != 'N' ))
			{
				lines++;
			}

			if (i == buffer.length && ( buffer[i - 1] != 'N' ))
			{
				lines++;
			}
		}

		return lines;
	}

	private static int textWidth(char[] buffer, int fontIndex, int start, int length, int extraSpacing)
	{
		int total = 0;
		short[] offsets = glyphOffsets[fontIndex];

		for (int i = start; i < start + length; i++)
		{
			int idx = glyphIndex(fontIndex, buffer[i]);
			// Known glyphs add their sheet width plus spacing; unknown ones add glyphWidths
			// without spacing, matching the advance in drawTextRange.
			total += ( idx >= 0 ) ? (offsets[idx + 1] - offsets[idx]) + extraSpacing : glyphWidths[fontIndex];
		}

		return total;
	}

	private static int alignLine(char[] buffer, int startIndex, int y, int lineHeight, int alignCode)
	{
		int lines = countLines(buffer, startIndex);

		if ((alignCode & 2) != 0)
		{
			// Example: three lines of height 10 move y up 10 for VCENTER and 20 for BOTTOM; each
			// line then shifts by glyph height in drawTextRange.
			y -= ((lineHeight * lines) - lineHeight) / 2;
		}

		if ((alignCode & 32) != 0)
		{
			y -= lineHeight * (lines - 1);
		}

		return y;
	}

	/**
	 * Draws from drawStart to the next uppercase mark, proportionally when charWidth is 0, or in
	 * fixed cells with each glyph centred. Glyphs before visibleStart only advance x. After
	 * visibleCount glyphs it returns the last one's index, otherwise the mark's index, and the
	 * clip stays on the last glyph drawn.
	 */
	public static int drawTextRange(int fontIndex, Graphics g, char[] buffer, int drawStart, int visibleStart, int visibleCount, int x, int y, int alignCode, int charWidth, int glyphSpacing)
	{
		Image sheet = images[fontIndex];
		short[] offsets = glyphOffsets[fontIndex];
		int glyphHeight = sheet.getHeight();
		int advance = buffer.length - drawStart;
		advance = skipNonUpper(buffer, drawStart, advance);
		int totalWidth = ( charWidth == 0) ? textWidth(buffer, fontIndex, drawStart, advance, glyphSpacing) : charWidth * advance;

		if ((alignCode & 1) != 0)
		{
			x -= totalWidth / 2;
		}

		if ((alignCode & 8) != 0)
		{
			x -= totalWidth;
		}

		if ((alignCode & 32) != 0)
		{
			y -= sheet.getHeight();
		}

		if ((alignCode & 2) != 0)
		{
			y -= sheet.getHeight() / 2;
		}

		int i = drawStart;

		for (; i < (drawStart + advance); i++)
		{
			int idx = glyphIndex(fontIndex, buffer[i]);
			int centering = 0;
			int glyphW = 0;

			if (idx >= 0)
			{
				glyphW = offsets[idx + 1] - offsets[idx];

				if (charWidth > 0 )
				{
					centering = (charWidth - glyphW) / 2;
					x += centering;
				}

				if (i >= visibleStart)
				{
					int drawY = y;

					if (glyphYOffsets[fontIndex] != null)
					{
						drawY += glyphYOffsets[fontIndex][idx];
					}

					g.setClip(x, drawY, glyphW, glyphHeight);
					g.clipRect(x, drawY, glyphW, glyphHeight);
					// The clip shows only this glyph's slice of the sheet. Example: offsets 12 and
					// 18 give a 6-pixel glyph with the sheet drawn at x - 12.
					g.drawImage(sheet, x - offsets[idx], drawY, Graphics.TOP | Graphics.LEFT);

					// Only drawn known glyphs count toward visibleCount; unknown characters do
					// not.
					if (--visibleCount <= 0)
					{
						return i;
					}
				}

				if ( charWidth > 0 )
				{
					x -= centering;
				}
			}
			else
			{
				// Nothing is drawn; taking off the spacing makes the advance below equal
				// glyphWidths.
				glyphW = glyphWidths[fontIndex] - glyphSpacing;
			}

			int finalAdvance = ( charWidth > 0 ) ? charWidth : glyphW + glyphSpacing;
			x += finalAdvance;
		}

		return i;
	}

	/**
	 * Draws lines from startIndex, split at 'N', up to 'R' or the end, and returns where it
	 * stopped. A line is skipped while its bottom is at or above top, and the loop ends once y
	 * passes top + visibleHeight.
	 */
	public static int drawWrapped(Graphics g, char[] buffer, int startIndex, int top, int visibleHeight, int x, int y, int alignCode, int fontIndex, int lineHeight, int glyphSpacing)
	{
		int len = buffer.length;
		int start = startIndex;
		int i = startIndex;
		int glyphHeight = images[fontIndex].getHeight();
		y = alignLine(buffer, startIndex, y, lineHeight, alignCode);

		while (i < len && y <= ( top + visibleHeight ) )
		{
			if (buffer[i] == 'N')
			{
				if (( y + glyphHeight ) > top )
				{
					drawTextRange(fontIndex, g, buffer, start, start, i - start, x, y, alignCode, 0, glyphSpacing);
				}

				start = i + 1;
				y += lineHeight;
			}

			if (buffer[i] == 'R')
			{
				break;
			}

			i++;
		}

		if (y <= top + visibleHeight)
		{
			// Draws the last line, ended by 'R' or the array end, if it still starts inside the
			// visible area.
			drawTextRange(fontIndex, g, buffer, start, start, i - start, x, y, alignCode, 0, glyphSpacing);
		}

		return i;
	}
}
