/*
 * Exercises the game's classes without the emulator. The class set-up opens the "bbfijo" pack and
 * loads FixedMath's tables from it, and each test then checks one group of rules: grid filing,
 * ball collision and bounce, the camera's fit to the screen, the text and number helpers, pack
 * formats, and animation sequences.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's classes and its real packs without the phone. */
public class RulesTest
{
	/**
	 * Runs once before all the tests. GameUtil.resources is shared static state, and Texts.get in
	 * a later test reads through it.
	 */
	@BeforeClass
	public static void packs() throws Exception
	{
		GameUtil.resources = new ResourceReader();
		GameUtil.resources.openPack("bbfijo", 14184);
		FixedMath.load(GameUtil.resources);
	}

	@Test
	public void theGridFilesALineInEveryCellOfItsBoxOnceAndDropsWhatIsOutside()
	{
		Grid grid = new Grid(4, 4, 400, 400);
		TiledLine line = new TiledLine(350, 50, 150, 250);
		grid.add(line);
		grid.add(line);
		// This line lies wholly outside the grid and must add to no cell.
		grid.add(new TiledLine(-500, -500, -450, -450));
		int filed = 0;
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				// With 100-unit cells, the line's box from x 150 to 350 and y 50 to 250 covers
				// columns 1 to 3 of rows 0 to 2. That is 9 cells, each counted once even though
				// the line was added twice.
				boolean inside = row <= 2 && col >= 1;
				assertEquals(inside ? 1 : 0, grid.counts[row][col]);
				filed += grid.counts[row][col];
			}
		}
		assertEquals(9, filed);
		grid.clear();
		assertEquals(0, grid.counts[1][2]);
	}

	@Test
	public void aBallTouchingALineIsPushedOutAndBouncesOnlyThen()
	{
		Mover ball = new Mover();
		ball.setRadius(6144);
		TiledLine floor = new TiledLine(0, 100000, 180224, 100000);
		ball.position.x = 90000;
		ball.position.y = 100000 - 6000;
		ball.velocity.y = 1000;
		// Before the push-out, the ball's centre is 6000 above the floor, which is less than its
		// radius of 6144, so the two overlap.
		assertTrue(Camera.overlaps(ball, 1, new TiledLine[] { floor }, 1));
		assertTrue(Camera.collide(ball, 2, new TiledLine[] { floor }, 1));
		assertEquals(100000 - 6144, ball.position.y);
		// 700/1024 of 1000 is about 683.6, and the reversed speed comes out as -684.
		assertEquals("the bounce keeps 700/1024 of the speed", -684, ball.velocity.y);
		// Only this repeat reuses marker 2. The later calls use the new markers 3 and 4, so in
		// those calls only the move to y 50000, away from the floor, can make the result false.
		assertFalse("a line is tested once a marker", Camera.collide(ball, 2, new TiledLine[] { floor }, 1));
		ball.position.y = 50000;
		assertFalse(Camera.collide(ball, 3, new TiledLine[] { floor }, 1));
		assertFalse(Camera.overlaps(ball, 4, new TiledLine[] { floor }, 1));
	}

	@Test
	public void theViewFitsTheGamesAreaWithItsStrips()
	{
		GameUtil.width = 128;
		Camera.setup(128, 160);
		// viewY 16 and bottomY 144 leave 16 pixels at the top and the bottom of the 160-pixel
		// screen, which matches both strips being on.
		assertEquals(16, Camera.viewY);
		assertEquals(144, Camera.bottomY);
		assertEquals(7, Camera.scoreY);
		assertTrue(Camera.topStrip && Camera.bottomStrip);
		// At a width of 128, screen x 64, the middle, and world x 90112 must map onto each other
		// in both directions.
		assertEquals(64, Camera.toScreenX(90112));
		assertEquals(90112, Camera.toWorldX(64));
	}

	@Test
	public void textsSplitIntoSectionsAndLinesAndNumbersArePadded()
	{
		char[] text = "aNbbRcNdX".toCharArray();
		// In the sample text, N is at positions 1 and 6 and R is at 4, so the expected 2 and 7 are
		// the positions just after each N.
		assertEquals(2, GameUtil.findSegment(text, 0, 1));
		assertEquals(7, GameUtil.findSegment(text, 1, 1));
		assertEquals(-1, GameUtil.findSegment(text, 2, 0));
		assertEquals(2, GameUtil.countLines(text, 0));
		assertEquals(2, GameUtil.countLines(text, 5));
		// formatNumber right-aligns 42 in four places with spaces, and 0 still gives a single
		// digit.
		assertEquals("  42", new String(GameUtil.formatNumber(new char[4], 42, true, ' ')));
		assertEquals("0", new String(GameUtil.formatNumber(new char[1], 0, true, '0')));
		// writeNumber fills from the left and leaves 'N' in the two places the digits do not use.
		assertEquals("42NN", new String(GameUtil.writeNumber(new char[4], 42)));
		assertEquals("score 7 of #2", GameUtil.replace("score #1 of #2", "#1", "7"));
		assertEquals(4, GameUtil.indexOf(text, 'R', 0));
		// 150 is below the lower bound, so clamp returns 200. This is the same 200 to 340 range
		// the aim angle keeps in StageTest.
		assertEquals(200, GameUtil.clamp(150, 200, 340));
	}

	@Test
	public void packsHoldTheirEntriesInTheirFormats() throws Exception
	{
		ResourceReader reader = new ResourceReader();
		reader.data = new byte[] { 0, 2, -1, 5, 0, 1, 1, 0, 0, 0, 1, 0, 2, 1, 2 };
		// Trace of the reads: 0,2 give a count of 2, and format 1 reads -1 and 5 one byte each.
		// Next, 0,1 give a count of 1, and format 2 reads 1,0 as the big-endian 256. Then 0,0 give
		// a count of 0, which returns null. Finally, 0,1 rows of 0,2 entries give 1 and 2.
		assertArrayEquals(new short[] { -1, 5 }, reader.readShorts(1));
		assertArrayEquals(new short[] { 256 }, reader.readShorts(2));
		assertNull(reader.readShorts(2));
		assertArrayEquals(new short[][] { { 1, 2 } }, reader.readShortMatrix(1));
		// Texts reads from the shared "bbfijo" pack opened in the class set-up, not from this
		// local reader.
		assertEquals("sound on", Texts.get(43));
		assertEquals(50, Texts.getChars(45).length);
		// The "bb" pack opened here holds the story entries 68 to 74. Each page line between N or
		// R separators must be at most 19 characters.
		reader.openPack("bb", 90205);
		for (int story = 68; story <= 74; story++)
		{
			for (String line : new String(reader.loadBytes(story)).split("[NR]"))
			{
				assertTrue("a story line fits its page: " + line, line.length() <= 19);
			}
		}
		// FixedMath takes angles in degrees and uses 1024 for 1. So sin 90 is 1024, 6000 times sin
		// 270 is -6000, and the square root of 1000000 is 1000.
		assertEquals(1024, FixedMath.sin(90));
		assertEquals(-1024, FixedMath.cos(180));
		assertEquals(-6000, FixedMath.mulSin(6000, 270));
		assertEquals(1000, FixedMath.sqrt(1000000));
	}

	@Test
	public void animationsRunTheirSequencesAndJumps()
	{
		// Updates of 300 are repeated at most 20 times, so the test fails instead of hanging if
		// sequence 2 is never reached.
		Animation bar = Animation.load(1, 2);
		bar.setSequence(0);
		for (int i = 0; i < 20 && bar.sequence != 2; i++)
		{
			bar.update(300);
		}
		assertEquals("the loading bar leads to sequence 2", 2, bar.sequence);

		Animation cannon = Animation.load(32, 33);
		cannon.setSequence(0);
		// Triggers 2 and 3 turn the cannon. Trigger 4 starts a reaction, during which a turn is
		// refused, and one update of 100 ends it.
		assertTrue(cannon.trigger(2));
		assertEquals("right turns", 1, cannon.sequence);
		assertTrue(cannon.trigger(3));
		assertEquals("left turns", 2, cannon.sequence);
		assertTrue(cannon.trigger(4));
		assertFalse("a reaction takes no turn", cannon.trigger(2));
		cannon.update(100);
		assertEquals("and ends idle", 0, cannon.sequence);

		// Switches the shared GameUtil.resources to the "bb" pack for the ball's animation. The
		// last line reopens "bbfijo", which the other tests read from.
		GameUtil.resources.openPack("bb", 90205);
		Animation ball = Animation.load(153, 154);
		ball.setSequence(1);
		assertEquals("rolling left is mirrored", 2, ball.flipMode);
		assertTrue(ball.trigger(2));
		assertTrue("a ball in its hit sequence can pop", ball.trigger(1));
		assertEquals(0, ball.state[2]);
		ball.update(150);
		assertEquals("a popped ball is lost", -5, ball.sequence);
		GameUtil.resources.openPack("bbfijo", 14184);
	}
}
