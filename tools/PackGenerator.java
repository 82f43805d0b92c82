// Writes the game's resources into the folder given as the only argument: the packs bbfijo and bb,
// the story pictures h0.png..h7.png and the title picture sp.png. Every entry goes at the offset
// that LevelData.offsets gives it (read from the compiled class), and the run fails when one does
// not fit its slot. Pictures are flat-colour placeholders; font sheets carry glyphs drawn with the
// JDK's own font; the music is a silent MIDI file. The build runs it after compiling.

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PackGenerator
{
	/**
	 * Entry e fills bytes OFFSETS[e] to OFFSETS[e+1] of its pack, so the table needs one element
	 * more than the highest entry used; put checks each entry against this span and pack copies it
	 * there.
	 */
	static final int[] OFFSETS = unnamed.LevelData.offsets;
	/**
	 * One place per entry number, 0 to 240; an entry left null is never copied, so its span stays
	 * zero in the pack.
	 */
	static final byte[][] ENTRIES = new byte[241][];

	// ---- data formats read by ResourceReader ----

	static final class Data
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Writes a two-byte big-endian count, then each value as one byte or, with size 2, two
		 * big-endian bytes; only the low bits are kept, so array(2, 300) gives 00 01 01 2C and
		 * array(1, -5) ends in FB. A null array writes just the count 0.
		 */
		Data array(int size, int... values)
		{
			int n = values == null ? 0 : values.length;
			out.write(n >> 8);
			out.write(n);
			for (int i = 0; i < n; i++)
			{
				if (size == 2)
				{
					out.write(values[i] >> 8);
				}
				out.write(values[i]);
			}
			return this;
		}

		/**
		 * Unlike array, the row count is a single byte, so more than 255 rows would wrap; a null
		 * matrix writes a single 0.
		 */
		Data matrix(int size, int[][] rows)
		{
			out.write(rows == null ? 0 : rows.length);
			for (int i = 0; rows != null && i < rows.length; i++)
			{
				array(size, rows[i]);
			}
			return this;
		}

		byte[] bytes()
		{
			return out.toByteArray();
		}
	}

	/**
	 * a and m only gather their varargs into an array, which keeps the table literals below short.
	 */
	static int[] a(int... values)
	{
		return values;
	}

	static int[][] m(int[]... rows)
	{
		return rows;
	}

	// The tables in Animation.readData's order.
	static byte[] anim(int[] offsets, int[] bases, int[][] frames, int[][] anchors, int[][] lists, int[][] durations,
			int[][] links, int[][] jumps, int[] flags)
	{
		// Offsets and durations take two bytes a value, every other table one; a null table goes
		// out as an empty one.
		return new Data().array(2, offsets).array(1, bases).matrix(1, frames).matrix(1, anchors).matrix(1, lists)
				.matrix(2, durations).matrix(1, links).matrix(1, jumps).array(1, flags).bytes();
	}

	// One still frame of the whole image, one sequence that loops on itself.
	static byte[] still(int width, int[] flags)
	{
		// The durations table is left empty.
		return anim(a(0, width), a(0), m(a(0, 0)), m(a(0, 0)), m(a(0)), null, m(a(0, 0)), m(a(0)), flags);
	}

	// A target: sequence 0 waits, jump 1 leads through sequence 1 (struck) to sequence 2, which
	// shows the second region; with idle2 set, sequence 1 waits too (a type-7 bonus target).
	static byte[] target(int width, int[] flags, boolean idle2)
	{
		// Besides the jump table, idle2 changes only the first value of the second link row. The
		// three offsets split a sheet 2 * width wide into two regions, matching the pictures put
		// after each target.
		int[][] jumps = idle2 ? m(a(0, 2), a(1, 2), a(2)) : m(a(0, 1), a(2), a(2));
		return anim(a(0, width, 2 * width), a(0, 0), m(a(0, 0), a(0, 1)), m(a(0, 0), a(0, 0)), m(a(0), a(1)),
				m(a(200), a(200)), m(a(0, 0), a(idle2 ? 0 : 1, 0), a(1, 0)), jumps, flags);
	}

	// ---- pictures ----

	static byte[] chunk(String type, byte[] data)
	{
		// Lays out a PNG chunk: four-byte big-endian data length, the four-letter type, the data,
		// then a CRC-32 over type and data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = data.length;
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.write(type.getBytes(), 0, 4);
		out.write(data, 0, n);
		long c = crc.getValue();
		out.write((int) (c >>> 24));
		out.write((int) (c >>> 16));
		out.write((int) (c >>> 8));
		out.write((int) c);
		return out.toByteArray();
	}

	// A 1-bit indexed PNG; pixels[y][x] is 0 or 1. With transparent set, index 0 is see-through.
	static byte[] png(int[][] pixels, int color0, int color1, boolean transparent, int size)
	{
		int h = pixels.length;
		// Every row is taken to be as long as the first.
		int w = pixels[0].length;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
		{
			// Each scanline starts with filter type 0, then packs eight pixels a byte, leftmost in
			// the high bit; a width of 13 gives two bytes a row with three zero bits at the end.
			raw.write(0);
			for (int x = 0; x < w; x += 8)
			{
				int b = 0;
				for (int k = 0; k < 8; k++)
				{
					b = b << 1 | (x + k < w ? pixels[y][x + k] : 0);
				}
				raw.write(b);
			}
		}
		// Deflate runs once into a 65536-byte buffer, so the compressed image must fit there; a
		// 128 by 128 picture has only 128 rows of 17 raw bytes.
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buffer = new byte[65536];
		byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
		// IHDR: width and height as big-endian ints, bit depth 1, colour type 3 (palette), then
		// default compression and filter and no interlace.
		byte[] ihdr = { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16),
				(byte) (h >> 8), (byte) h, 1, 3, 0, 0, 0 };
		write(out, chunk("IHDR", ihdr));
		// Index 0 takes color0 and index 1 color1, each split from 0xRRGGBB into three bytes.
		write(out, chunk("PLTE", new byte[] { (byte) (color0 >> 16), (byte) (color0 >> 8), (byte) color0,
				(byte) (color1 >> 16), (byte) (color1 >> 8), (byte) color1 }));
		if (transparent)
		{
			// Alpha 0 for palette index 0 and 255 for index 1.
			write(out, chunk("tRNS", new byte[] { 0, (byte) 255 }));
		}
		write(out, chunk("IDAT", idat));
		// Leaves room for the padding chunk's 12 bytes of length, type and CRC and for the 12-byte
		// IEND, so with size > 0 the file comes out exactly size bytes: with 300 wanted and 100
		// written, pad is 176 and 100 + 188 + 12 = 300.
		int pad = size - out.size() - 12 - 12;
		// A size of 0 or less skips padding and yields the bare image.
		if (size > 0)
		{
			if (pad < 0)
			{
				throw new IllegalStateException("picture of " + (out.size() + 12) + " bytes does not fit " + size);
			}
			// The lowercase first letter marks the chunk ancillary under the PNG standard, so
			// decoders pass over the zero padding.
			write(out, chunk("xpAd", new byte[pad]));
		}
		write(out, chunk("IEND", new byte[0]));
		return out.toByteArray();
	}

	// Flat colour; a second colour fills the regions from x = split on.
	static byte[] picture(int w, int h, int color, int split, int color1, int size)
	{
		// Columns from split to w - 1 take palette index 1; with split 14 and w 36, columns 0 to
		// 13 use color and 14 to 35 use color1.
		int[][] pixels = new int[h][w];
		for (int[] row : pixels)
		{
			for (int x = split; x < w; x++)
			{
				row[x] = 1;
			}
		}
		return png(pixels, color, color1, false, size);
	}

	static byte[] picture(int w, int h, int color, int size)
	{
		// A split at w sets no pixel to 1, so the whole picture has one colour.
		return picture(w, h, color, w, color, size);
	}

	static void write(ByteArrayOutputStream out, byte[] bytes)
	{
		out.write(bytes, 0, bytes.length);
	}

	// ---- fonts: sheet, default width, glyph x borders, glyph y offsets ----

	static void font(int entry, String glyphs, int pointSize, int color, boolean yOffsets)
	{
		// Measures on a 1-pixel probe image first, because the sheet's width depends on the glyph
		// widths.
		Font awtFont = new Font(Font.SANS_SERIF, Font.PLAIN, pointSize);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = probe.createGraphics();
		g.setFont(awtFont);
		java.awt.FontMetrics metrics = g.getFontMetrics();
		int height = metrics.getAscent() + metrics.getDescent() - 1;
		int[] borders = new int[glyphs.length() + 1];
		for (int i = 0; i < glyphs.length(); i++)
		{
			// borders[i] is the left edge of glyph i; each glyph gets its advance width plus one
			// blank column, so widths 6 and 5 give borders 0, 7, 13.
			borders[i + 1] = borders[i] + metrics.charWidth(glyphs.charAt(i)) + 1;
		}
		g.dispose();
		BufferedImage sheet = new BufferedImage(borders[glyphs.length()], height, BufferedImage.TYPE_INT_RGB);
		g = sheet.createGraphics();
		g.setFont(awtFont);
		for (int i = 0; i < glyphs.length(); i++)
		{
			// Glyphs are drawn with the default drawing colour on the sheet's initially black
			// pixels, the baseline one row above the ascent so they fit the height of ascent +
			// descent - 1.
			g.drawString(String.valueOf(glyphs.charAt(i)), borders[i], metrics.getAscent() - 1);
		}
		g.dispose();
		int[][] pixels = new int[height][sheet.getWidth()];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < sheet.getWidth(); x++)
			{
				// Only the blue channel is tested: a value above 100 becomes ink (index 1, drawn
				// in color), the rest see-through index 0.
				pixels[y][x] = (sheet.getRGB(x, y) & 0xff) > 100 ? 1 : 0;
			}
		}
		// A font uses four consecutive entries: the sheet padded to its slot, the space width, the
		// borders at two bytes a value, and y offsets, all zero with yOffsets set and an empty
		// table without it.
		put(entry, png(pixels, 0, color, true, slot(entry)));
		put(entry + 1, new Data().array(1, metrics.charWidth(' ')).bytes());
		put(entry + 2, new Data().array(2, borders).bytes());
		put(entry + 3, new Data().array(1, yOffsets ? new int[glyphs.length()] : null).bytes());
	}

	// ---- music: a silent standard MIDI file, padded inside its track ----

	static byte[] music(int size)
	{
		// With size 1000, n is 966, the track length field says 974 and the file comes to 996
		// bytes, which put accepts since an entry may be shorter than its slot.
		int n = size - 14 - 8 - 4 - 4 - 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header: format 0, one track, 96 ticks a quarter note.
		write(out, new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
		// The track length covers the text event and the four-byte end-of-track event.
		int track = n + 4 + 4;
		write(out, new byte[] { 'M', 'T', 'r', 'k', (byte) (track >> 24), (byte) (track >> 16), (byte) (track >> 8), (byte) track });
		// A text event of n bytes; its length is a two-byte variable-length number.
		write(out, new byte[] { 0, (byte) 0xff, 1, (byte) (0x80 | n >> 7), (byte) (n & 0x7f) });
		write(out, new byte[n - 1]);
		write(out, new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		return out.toByteArray();
	}

	// ---- texts: one byte a char; the tail of a slot is filled with a marker that is not drawn ----

	static void text(int entry, String s)
	{
		text(entry, s, 'X');
	}

	static void text(int entry, String s, char fill)
	{
		// Pads to exactly the slot length; a string already that long is kept as is, and a longer
		// one makes put throw. getBytes uses the platform charset, one byte a char for these ASCII
		// texts.
		StringBuilder b = new StringBuilder(s);
		while (b.length() < slot(entry))
		{
			b.append(fill);
		}
		put(entry, b.toString().getBytes());
	}

	// Wraps words into lines of at most width chars joined by 'N'; pages, and every seventh line
	// within one, are joined by 'R'.
	static String wrap(int width, String... pages)
	{
		// With width 10, "ab cd efgh ij" becomes "ab cd efghNij": "ab cd efgh" is exactly 10
		// chars, so "ij" starts a new line. A word longer than width still gets a line of its own.
		StringBuilder all = new StringBuilder();
		for (String page : pages)
		{
			if (all.length() > 0)
			{
				all.append('R');
			}
			StringBuilder line = new StringBuilder();
			StringBuilder text = new StringBuilder();
			// The line count restarts on every page.
			int lines = 0;
			for (String word : page.split(" "))
			{
				if (line.length() > 0 && line.length() + 1 + word.length() > width)
				{
					// The break after every seventh line of a page is an R instead of an N.
					text.append(line).append(++lines % 7 == 0 ? 'R' : 'N');
					line.setLength(0);
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			// The last line of a page takes no separator; the next page's R supplies it.
			all.append(text).append(line);
		}
		return all.toString();
	}

	// ---- stages: [stageIndex, mode, balls, 8 groups of count and x1 y1 x2 y2, sprites] ----

	static byte[] stage(int index, int mode, int balls, int[][] groups, int[]... sprites)
	{
		// Everything becomes one list of two-byte values; stage(5, 0, 1, new int[0][]) gives 5, 0,
		// 1, eight zero counts and a zero sprite count, twelve values in all. Negatives go out in
		// two's complement, so -300 is FE D4.
		List<Integer> v = new ArrayList<Integer>(Arrays.asList(index, mode, balls));
		for (int g = 0; g < 8; g++)
		{
			// A group's position in the array is its group number; groups past the array's end or
			// null get a count of 0.
			int[] group = g < groups.length && groups[g] != null ? groups[g] : new int[0];
			v.add(group.length / 4);
			for (int x : group)
			{
				v.add(x);
			}
		}
		// Only the number of sprites is written, not how many values each one has.
		v.add(sprites.length);
		for (int[] sprite : sprites)
		{
			for (int x : sprite)
			{
				v.add(x);
			}
		}
		int[] values = new int[v.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = v.get(i);
		}
		return new Data().array(2, values).bytes();
	}

	/**
	 * Three segments of x1 y1 x2 y2: the left, right and top walls; SIDE_WALLS has only the left
	 * and right ones, starting lower at y 160.
	 */
	static final int[] WALLS = { 16, 16, 16, 1024, 1008, 16, 1008, 1024, 16, 16, 1008, 16 };
	static final int[] SIDE_WALLS = { 16, 160, 16, 1024, 1008, 160, 1008, 1024 };

	// The walls and the field's dressing: posts, markers both ways and three coloured lines.
	static int[][] dressed(int[] walls)
	{
		// Group 1 is empty; groups 3 and 4 are zero-length segments at single points.
		return new int[][] { walls, null, { 300, 700, 724, 700 }, { 120, 200, 0, 0 }, { 904, 200, 0, 0 },
				{ 40, 1000, 200, 1000 }, { 824, 1000, 984, 1000 }, { 420, 1010, 604, 1010 } };
	}

	static int[] sprite(int type, int link, int x, int y)
	{
		// Type, link, position, and a fifth value that is 0 for a still sprite.
		return new int[] { type, link, x, y, 0 };
	}

	static int[] moving(int type, int x, int y, int points, int... values)
	{
		// The points argument becomes the fifth value and the extra values follow, with link 0:
		// moving(1, 472, 380, 2, 40, 0, 400, 624) gives 1, 0, 472, 380, 2, 40, 0, 400, 624.
		int[] s = Arrays.copyOf(sprite(type, 0, x, y), 5 + values.length);
		s[4] = points;
		System.arraycopy(values, 0, s, 5, values.length);
		return s;
	}

	// Ten layouts a chapter. A straight shot (angle 270, power 6000) strikes the type-1 target of
	// layouts 0 and 9, which sits above the cannon, the bumper of layout 4 and the gate of layouts 6
	// and 7.
	static byte[] layout(int chapter, int n)
	{
		// Every layout gives six balls.
		int balls = 6;
		switch (n)
		{
			case 0:
				return stage(chapter, 1, balls, new int[][] { WALLS }, moving(1, 472, 380, 2, 40, 0, 400, 624));
			case 1:
				return stage(chapter, 0, balls, new int[][] { WALLS }, sprite(0, 0, 200, 560), sprite(0, 0, 700, 560),
						sprite(0, 0, 450, 250));
			case 2:
				return stage(chapter, 0, balls, dressed(WALLS), sprite(0, 0, 150, 400), sprite(0, 0, 760, 400),
						sprite(0, 0, 160, 800), sprite(0, 0, 760, 800));
			case 3:
				// motion 1: moves and wraps around the field
				return stage(chapter, 0, balls, new int[][] { SIDE_WALLS }, moving(0, 100, 300, 1, 300, 0),
						moving(0, 600, 600, 1, -300, 0), sprite(0, 0, 450, 800));
			case 4:
				// motion 2 bounces between min and max in x; bumpers
				return stage(chapter, 0, balls, new int[][] { WALLS }, moving(0, 300, 350, 2, 150, 0, 100, 900),
						sprite(2, 0, 472, 600), sprite(2, 0, 200, 650), sprite(0, 0, 750, 750));
			case 5:
				// motion 3 bounces between min and max in y
				return stage(chapter, 0, balls, new int[][] { WALLS }, moving(0, 200, 300, 3, 0, 120, 200, 824),
						moving(0, 720, 500, 3, 0, -120, 200, 824));
			case 6:
				// one-way teleporter: in at 3, out at 4
				return stage(chapter, 0, balls, new int[][] { WALLS }, sprite(3, 1, 462, 420), sprite(4, 1, 120, 120),
						sprite(0, 0, 120, 500), sprite(0, 0, 780, 500));
			case 7:
				// teleporters both ways
				return stage(chapter, 0, balls, new int[][] { WALLS }, sprite(5, 2, 462, 420), sprite(5, 2, 800, 200),
						sprite(0, 0, 750, 600), sprite(0, 0, 200, 250));
			case 8:
				// type-1 targets, one of them moving
				return stage(chapter, 1, balls, dressed(WALLS), sprite(1, 0, 200, 300), sprite(1, 0, 720, 300),
						moving(1, 460, 150, 2, 150, 0, 100, 900));
			default:
				// Layout 9 and any n outside 0 to 8 take this arrangement.
				return stage(chapter, 1, balls, dressed(WALLS), sprite(1, 0, 472, 380), sprite(2, 0, 250, 600), sprite(2, 0, 700, 600));
		}
	}

	// ---- packing ----

	static int slot(int entry)
	{
		// Needs 0 <= entry < OFFSETS.length - 1.
		return OFFSETS[entry + 1] - OFFSETS[entry];
	}

	static void put(int entry, byte[] bytes)
	{
		// A shorter entry is allowed, the rest of its slot staying zero; a later put for the same
		// entry replaces the earlier one.
		if (bytes.length > slot(entry))
		{
			throw new IllegalStateException("entry " + entry + ": " + bytes.length + " bytes do not fit its slot of " + slot(entry));
		}
		ENTRIES[entry] = bytes;
	}

	static void pack(File dir, String name, int first, int last, int size) throws Exception
	{
		// OFFSETS[e] is taken as the position inside this pack, so every entry from first to last
		// must lie within size bytes; null entries are skipped.
		byte[] pack = new byte[size];
		for (int e = first; e <= last; e++)
		{
			if (ENTRIES[e] != null)
			{
				System.arraycopy(ENTRIES[e], 0, pack, OFFSETS[e], ENTRIES[e].length);
			}
		}
		save(new File(dir, name), pack);
	}

	static void save(File file, byte[] bytes) throws Exception
	{
		// Creates or overwrites the file.
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws Exception
	{
		// The output folder must be given as the first argument; it is created with its parents
		// when missing.
		File dir = new File(args[0]);
		dir.mkdirs();

		// pack 1
		put(0, picture(100, 40, 0x203060, slot(0)));
		put(1, anim(a(0, 30, 64), a(0, 0), m(a(0, 0), a(0, 1)), m(a(0, 0), a(0, 0)), m(a(0, 1), a(1)), m(a(300, 300), a(300)),
				m(a(0, 0), a(0, 0), a(1, 0)), m(a(1), a(2), a(2)), null));
		put(2, picture(64, 4, 0xffc000, slot(2)));
		int[] sin = new int[360];
		int[] cos = new int[360];
		// One value a degree, scaled by 1024 and rounded; two-byte storage keeps negatives in
		// two's complement, so sin 270 = -1024 is written FC 00.
		for (int i = 0; i < 360; i++)
		{
			sin[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 1024);
			cos[i] = (int) Math.round(Math.cos(Math.toRadians(i)) * 1024);
		}
		put(3, new Data().array(2, sin).bytes());
		put(4, new Data().array(2, cos).bytes());
		// a cup: two legs and a floor above their feet; a box of four sides; a smaller box
		put(5, new Data().array(2, 3, 0, 0, 0, 90, 120, 0, 120, 90, 0, 45, 120, 45).bytes());
		put(6, new Data().array(2, 4, 0, 0, 80, 0, 80, 0, 80, 80, 80, 80, 0, 80, 0, 80, 0, 0).bytes());
		put(7, new Data().array(2, 4, 0, 0, 100, 0, 100, 0, 100, 100, 100, 100, 0, 100, 0, 100, 0, 0).bytes());
		put(8, still(6, null));
		put(9, picture(6, 3, 0xffffff, slot(9)));
		put(10, still(13, null));
		put(11, picture(13, 13, 0x8040ff, slot(11)));
		put(12, still(10, null));
		put(13, picture(10, 10, 0xff40a0, slot(13)));
		// Each font fills four entries, so these start 4 apart and entry 30 follows the last.
		font(14, "0123456789", 10, 0xffffff, false);
		font(18, "0123456789x", 9, 0xffff40, false);
		font(22, "abcdefghijklmnopqrstuvwxyz\"!.?:,$207-", 9, 0xffffff, true);
		font(26, "abcdefghijklmnopqrstuvwxyz\"!.?:,0123456789<>-", 9, 0xff8000, false);
		put(30, picture(64, 16, 0x304878, slot(30)));
		put(31, picture(7, 7, 0xe0e0e0, slot(31)));
		// the cannon (region 0) and the bonus-round dropper (region 1) share one sheet
		put(32, anim(a(0, 14, 36), a(0, 0), m(a(0, 0), a(0, 1)), m(a(0, 0), a(0, 0)), m(a(0), a(1)), m(a(100), a(100)),
				m(a(0, 0), a(0, 0), a(0, 0), a(0, 0), a(0, 0), a(0, 0), a(0, 0)),
				m(a(0, 0, 1, 2, 3, 4), a(1, 0, 1, 2, 3, 4), a(2, 0, 1, 2, 3, 4), a(0), a(0), a(5), a(6)), null));
		// Split at 14, the two colours match the regions 0 to 14 and 14 to 36 named by entry 32's
		// offsets.
		put(33, picture(36, 14, 0xc0c0c0, 14, 0x40c040, slot(33)));
		put(34, anim(a(0, 12), a(0), m(a(0, 0), a(0, 0), a(0, 0)), m(a(0, 0), a(0, 0), a(0, 0)), null, null, null, null, null));
		put(35, picture(12, 8, 0xa0a0a0, slot(35)));
		put(36, anim(a(0, 10), a(0), m(a(0, 0), a(0, 0)), m(a(0, 0), a(0, 0)), m(a(0, 1), a(1, 0)), m(a(100, 100), a(100, 100)),
				m(a(0, 0), a(1, 0)), m(a(0), a(1)), null));
		put(37, picture(10, 5, 0x808080, slot(37)));
		put(38, picture(40, 10, 0x404040, slot(38)));
		// The music gets the whole of slot 39 as its size.
		put(39, music(slot(39)));
		text(40, "press 5");
		text(41, "0: skip.");
		text(42, "sound off");
		text(43, "sound on");
		text(44, "extra life!");
		text(45, "#0NcontinueN#1NtutorialNhigh scoresNcreditsNexit");
		text(46, "resumeN#0Ngo to menuNexit");
		text(47, "easyNnormalNhard");
		text(48, "the meadowNthe forestNthe riverNthe hillsNthe cavesNthe castle");
		text(51, "play");
		text(52, "select level");
		// Entries 0 to 52 go into the first pack; entry 53 is written to neither.
		pack(dir, "bbfijo", 0, 52, 14184);

		// pack 2
		text(54, "game over");
		text(55, "your score: #1");
		text(56, "a new record!");
		text(57, " ");
		text(58, "goodwill cannonNNfire the ballNinto the targetsNin the right order.Rthe marked targetNcomes next: hitNthem in a row.Rleft, right: aim.Nup, down: power.Nfire shoots.");
		text(62, "bonus round");
		text(63, "stage clear!NaccuracyNcomboNscoreNwell done!");
		text(64, "no balls left!Na life goes.");
		text(65, "top scoresNeasyNnormalNhard");
		text(66, "chapter doneRaccuracy #1Rcombo #2Rscore #3");
		text(67, "world 0");
		text(68, "I0" + wrap(17, "long ago the land was kind. every field was green, every river was clear, and people helped each other without being asked.",
				"children played in the squares, old people told stories by the fire, and strangers were welcome at every table in every village.",
				"then the gray cloud came over the hills. where it passed, the people forgot to smile and the targets of goodwill fell quiet.",
				"doors were shut, gardens grew wild, and the songs of the market were heard no more. even the birds flew away from the gray.",
				"the old cannon in the village square was the last thing the cloud did not touch. it fires balls of goodwill, and each one wakes a target up.")
				+ "RI1" + wrap(17, "you are the keeper of the cannon. aim it, choose the power and fire: hit the marked target first to keep a combo going.",
				"walls and posts bounce the ball, bumpers kick it away, and purple gates carry it from one place to another. use them well.",
				"a ball that hits nothing is lost. lose them all and a life goes with them, but every four thousand points bring a life back.",
				"every chapter takes you further: the meadow, the forest, the river, the hills, the caves and at last the castle of the cloud.",
				"the people are waiting for you, and the cloud is waiting too. good luck, keeper!"), 'N');
		text(69, "I2" + wrap(17, "the meadow smiles again and the flowers open in the warm sun. the forest is next: its targets move, so watch them well before you fire."), 'N');
		text(70, "I3" + wrap(17, "the forest is awake and the birds are back in the tall trees. at the river the targets fly off when they are struck: hit them hard and true."), 'N');
		text(71, "I4" + wrap(17, "the river sings again and the boats are out on the water. in the hills the struck targets slide away, so aim well and fire."), 'N');
		text(72, "I5" + wrap(17, "the hills are bright and the shepherds are back with their sheep. in the caves some targets stop and wait before they fly off. be patient."), 'N');
		text(73, "I6" + wrap(17, "the caves are lit and the miners sing at work. the castle of the cloud waits: its targets stay where they are struck. this is the last fight."), 'N');
		text(74, "I7" + wrap(17, "the cloud is gone. the castle doors open and the people come out into the sun, blinking and laughing.",
				"they lift the old cannon on their shoulders and carry it through every village, from the castle to the meadow, singing all the way.")
				+ "RI8" + wrap(17, "the keeper of the cannon is thanked everywhere. goodwill is back, and it will stay as long as someone keeps it going.",
				"the children ask for the story again and again, and the old people tell it by the fire. thank you for playing!"), 'N');
		text(75, "CNdrop the ballNinto the cups.Rmarked cup first.");
		text(76, "BNa few balls aNstage.Rmiss them all:Na life goes.");
		text(77, "JNleft and rightNturn the cannon.Rup and downNset the power.");
		text(78, "JNwalls and postsNbounce the ball.Rplan your shot.");
		text(79, "VNhit targets inNorder for combos.Rthey score more.");
		text(80, "JNtargets move.Rwait for yours.");
		text(81, "JNpink bumpersNkick the ball.Ruse them.");
		text(82, "JNpurple gatesNmove the ball.Rin at one, outNat another.");
		text(83, "PNthese targets areNknocked off.Rhit them anywhere.");
		text(84, "JNa ball stuck forN3 seconds pops.R5 pops it too.");
		text(85, "JNsome stages areNmirrored.Rlook again!");
		text(86, "JNevery 4000 pointsNbring a life.Rkeep going!");
		text(87, "JNdrop the ballNwith 5.Rmove with left,Nright.");
		text(88, "JNyou win a life!Rgreat.");
		text(89, "JN1000 points!Rnice.");
		text(90, "JNno reward.Rmaybe next time.");
		text(91, "goodwill cannonNNa phone gameNNprogram and rulesNthe goodwill teamNNpictures, fontsNand musicNare placeholdersNNthanks for playing!");
		text(92, "ANwelcome, keeper!Nthis is the cannon.RSNhold left to aim.RSNnow press up toNraise the power.RSNfire with 5!RSNmissed. aim rightNand lower the power.RKNthat is how to aim.RANhit the markedNtarget first.RKNnow go and play!");
		text(93, "would you likeNsound?RnoNyes");
		// tutorial stages: the targets sit where neither scripted shot can land
		put(94, stage(0, 0, 5, new int[0][], sprite(0, 0, 60, 880), sprite(0, 0, 200, 750)));
		put(95, stage(0, 0, 5, new int[0][], sprite(0, 0, 200, 500), sprite(0, 0, 700, 500)));
		put(96, picture(12, 12, 0xffaa00, slot(96)));
		put(97, picture(4, 8, 0xb0b0b0, slot(97)));
		int[] markerColors = { 0xffff00, 0x00ffff, 0xff00ff, 0x00ff00, 0xff8080, 0x8080ff, 0xffffff };
		for (int i = 0; i < 7; i++)
		{
			put(98 + i, picture(6, 6, markerColors[i], slot(98 + i)));
		}
		int[] blockColors = { 0x806040, 0x406040, 0x405080, 0x807050, 0x505050, 0x604080, 0x806020 };
		// Each of the seven block colours gets a horizontal 8 by 4 and a vertical 4 by 8 picture,
		// filling entries 105 to 118.
		for (int p = 0; p < 7; p++)
		{
			put(105 + 2 * p, picture(8, 4, blockColors[p], slot(105 + 2 * p)));
			put(106 + 2 * p, picture(4, 8, blockColors[p], slot(106 + 2 * p)));
		}
		// per preset: background, type-0 target (cup), type-1 target with its reaction flag
		int[] backgrounds = { 0x103010, 0x102818, 0x101838, 0x282010, 0x181818, 0x201028, 0x300818 };
		int[] reactions = { 0, 1, 4, 5, 7, 0, 7 };
		for (int p = 0; p < 7; p++)
		{
			// Each row of LevelData.stages names entries: index 0 the background, 2 the type-0
			// target and 4 the type-1 target, each target's picture in the entry after it.
			int[] preset = unnamed.LevelData.stages[p];
			put(preset[0], picture(128, 128, backgrounds[p], slot(preset[0])));
			// Presets may share a type-0 target entry; it is written only the first time.
			if (ENTRIES[preset[2]] == null)
			{
				put(preset[2], target(15, null, false));
				put(preset[2] + 1, picture(30, 12, 0xffe040, 15, 0x806020, slot(preset[2] + 1)));
			}
			// The reaction goes in as the second flag value; preset 6 alone uses idle2 and its own
			// colours.
			put(preset[4], target(10, a(0, reactions[p]), p == 6));
			// 20 wide and split at 10, to match target(10)'s two regions.
			put(preset[4] + 1, picture(20, 10, p == 6 ? 0x40ff40 : 0x40e0ff, 10, p == 6 ? 0xffe040 : 0x205060, slot(preset[4] + 1)));
		}
		// balls: 0/1 roll right/left, 2 pops and ends lost (-5), 3 a target hit, 4 a bumper hit
		for (int ball = 153; ball <= 167; ball += 2)
		{
			// Eight balls at odd entries 153 to 167, each followed by its picture; only the last
			// is 15 pixels, the rest 9.
			int size = ball == 167 ? 15 : 9;
			put(ball, anim(a(0, size, 2 * size), a(0, 0), m(a(0, 0), a(0, 1)), m(a(0, 0), a(0, 0)), m(a(0), a(1)), m(a(300), a(150)),
					m(a(0, 0, 1), a(0, 1, 1), a(1, 0, 0), a(0, 0, 1), a(0, 0, 1)), m(a(0, 2, 3, 4), a(1, 2, 3, 4), a(-5), a(0, 2), a(0, 2)),
					null));
			// Two size-wide regions side by side, white then red, matching the anim's offsets 0,
			// size and 2 * size.
			put(ball + 1, picture(2 * size, size, 0xffffff, size, 0xff4040, slot(ball + 1)));
		}
		// the dropper on the cannon's sheet: 1 waits, 2/3 step, 0 has dropped, 4 celebrates
		put(119, anim(a(0, 14, 36), a(0, 0), m(a(0, 1)), m(a(0, 0)), m(a(0)), m(a(120)), m(a(0, 0), a(0, 0), a(0, 0), a(0, 0), a(0, 0)),
				m(a(0, 0, 0, 0, 4), a(1, 0, 2, 3), a(1), a(1), a(0)), null));
		put(169, still(7, null));
		put(170, picture(7, 7, 0xffe040, slot(170)));
		for (int progress = 0; progress < 60; progress++)
		{
			// Entries 171 to 230 hold chapters 0 to 5 of ten layouts each: progress 37 is chapter
			// 3, layout 7, at entry 208.
			put(171 + progress, layout(progress / 10, progress % 10));
		}
		// Stage 5, mode 0, one ball and nothing else: twelve values.
		put(231, stage(5, 0, 1, new int[0][]));
		// bonus rounds: type 6 draws 2, 7 or 6 at random
		for (int b = 0; b < 7; b++)
		{
			int[][] sprites = new int[6][];
			for (int k = 0; k < 6; k++)
			{
				// Six type-6 sprites 160 apart, from x 120 to 920; y cycles through 500, 650 and
				// 800 shifted by b, so in round 1 the first sprite sits at 650.
				sprites[k] = sprite(6, 0, 120 + 160 * k, 500 + (k + b) % 3 * 150);
			}
			// Stage index 6, mode 2, one ball, side walls only.
			put(232 + b, stage(6, 2, 1, new int[][] { SIDE_WALLS }, sprites));
		}
		// Seven one-byte tables in a row, each with its own two-byte count, so every value must be
		// 0 to 255.
		put(239, new Data().array(1, 0, 0, 10, 1, 20, 2, 30, 3, 40, 4, 50, 5, 60, 6)
				.array(1, 9, 0, 19, 0, 29, 0, 39, 0, 49, 0, 59, 0)
				.array(1, 10, 0, 20, 1, 30, 2, 40, 3, 50, 4)
				.array(1, 61, 62, 63, 64, 65, 66, 67)
				.array(1, 0, 2, 1, 0, 2, 3, 3, 5, 4, 6, 5, 1, 6, 7, 7, 4, 8, 8, 11, 10)
				.array(1, 9, 19, 29, 39, 49, 59)
				.array(1, 0, 10, 20, 30, 40, 50).bytes());
		// Entries 54 to 239 form the second pack.
		pack(dir, "bb", 54, 239, 90205);

		int[] storySizes = { 2271, 2431, 1867, 2419, 2202, 2110, 2516, 2599 };
		for (int i = 0; i < 8; i++)
		{
			// Each story picture is padded to its listed file size; the colour steps by 0x101008,
			// so h7.png is 0x909058.
			save(new File(dir, "h" + i + ".png"), picture(128, 48, 0x202020 + 0x101008 * i, storySizes[i]));
		}
		// The title picture is 128 by 100 and padded to 3299 bytes.
		save(new File(dir, "sp.png"), picture(128, 100, 0x2050a0, 3299));
	}
}
