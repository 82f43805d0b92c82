/*
 * Plays real stages through the Phone helpers and checks how stage elements behave. This covers
 * the exits of struck targets, wrapping and bouncing movers, bumpers and gates, lost balls and the
 * extra life, cups, and the mirrored layout. Phone.stage reuses the running MIDlet when there is
 * one, quitting any stage through the pause menu first. GameUtil.random is shared static state, so
 * the mirror test restores it in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The stage's elements as the stage loop plays them; straight shots are angle 270, power 6000. */
public class StageRulesTest
{
	// The first stage of chapters 1 to 5 has a moving type-1 target with each reaction.
	@Test
	public void struckTargetsLetGoOfTheirPathAndLeaveAsTheirReactionSays()
	{
		int[] reactions = { 0, 1, 4, 5, 7 };
		for (int chapter = 0; chapter < reactions.length; chapter++)
		{
			// 10 * chapter gives progress 0, 10, 20, 30 and 40, the first stage of each chapter,
			// which matches NewGameTest's second slot starting at 10.
			GameScreen game = Phone.stage(10 * chapter);
			Sprite target = game.queue[0];
			assertEquals(2, target.motion);
			assertEquals(reactions[chapter], target.anim.sequenceInfo[1]);
			Phone.shoot(game, 270, 6000);
			Phone.waitFor("the strike", () -> target.hit);
			switch (reactions[chapter])
			{
				case 0:
					assertEquals("flies off with the ball", 4, target.motion);
					assertTrue(target.speedY < 0);
					break;
				case 1:
					assertEquals("drops", 4, target.motion);
					assertEquals(0, target.speedX);
					assertEquals(40960, target.speedY);
					break;
				case 4:
					assertEquals("slides away", 4, target.motion);
					assertEquals(51200, Math.abs(target.speedX));
					break;
				case 5:
					assertEquals("stops", 0, target.motion);
					// Reaction 5 first stops the target and only later sends it off at speedX
					// 51200.
					Phone.waitFor("the target to fly off", () -> target.motion == 4 && target.speedX == 51200);
					break;
				// Reaction 7: the target must neither move nor change x within 300 ms of the
				// strike.
				default:
					long x = target.x;
					Phone.sleep(300);
					assertEquals("stays", 0, target.motion);
					assertEquals(x, target.x);
			}
		}
	}

	@Test
	public void movingTargetsWrapOrBounceWithinTheirRange()
	{
		GameScreen game = Phone.stage(3);
		// Takes the first of the first two queued sprites whose motion is 1; if neither matches,
		// the third is used without a check.
		Sprite wrapping = game.queue[0].motion == 1 ? game.queue[0] : game.queue[1].motion == 1 ? game.queue[1] : game.queue[2];
		long[] last = { wrapping.x };
		Phone.waitFor("a wrap", () -> {
			// last is a one-element array so the lambda can keep the previous x between polls. A
			// change of more than 90112 from one poll to the next counts as a wrap.
			boolean wrapped = Math.abs(wrapping.x - last[0]) > 90112L;
			last[0] = wrapping.x;
			return wrapped;
		});
		bounces(4);
		bounces(5);
	}

	// Motion 2 bounces in x, motion 3 in y, between the stage's min and max.
	static void bounces(int progress)
	{
		GameScreen game = Phone.stage(progress);
		Sprite bouncing = null;
		for (int i = 0; i < game.queueCount; i++)
		{
			// progress - 2 gives the motion to look for, 2 on stage 4 and 3 on stage 5. The last
			// matching sprite in the queue is kept, and if none matches the result is null.
			bouncing = game.queue[i].motion == progress - 2 ? game.queue[i] : bouncing;
		}
		Sprite s = bouncing;
		int speed = progress == 4 ? s.speedX : s.speedY;
		// The wait ends only when the speed equals the exact negation of the captured one, so a
		// bounce must keep the speed's size.
		Phone.waitFor("a bounce", () -> (progress == 4 ? s.speedX : s.speedY) == -speed);
		long position = progress == 4 ? s.x : s.y;
		long size = progress == 4 ? s.width : s.height;
		// The sprite may be at most 2000 units past either end of its range when it is read.
		assertTrue(position >= s.minPos - 2000 && position + size <= s.maxPos + 2000);
	}

	@Test
	public void bumpersKickAndGatesCarryTheBallOneWayOrBothWays()
	{
		GameScreen bumpers = Phone.stage(4);
		Phone.shoot(bumpers, 270, 6000);
		Phone.waitFor("the bumper's kick", () -> bumpers.ball.anim.sequence == 4);

		GameScreen oneWay = Phone.stage(6);
		// A type-4 sprite is the one-way gate's exit. The ball must come within 3000 units of that
		// sprite's centre x.
		Sprite exit = find(oneWay, 4);
		Phone.shoot(oneWay, 270, 6000);
		Phone.waitFor("the ball at the exit", () -> Math.abs(oneWay.ball.position.x - (exit.x + exit.width / 2)) < 3000);

		GameScreen game = Phone.stage(7);
		GameScreen bothWays = game;
		Sprite in = find(game, 5);
		Sprite out = game.enemies[0] == in ? game.enemies[1] : game.enemies[0];
		for (int i = 0; i < game.enemyCount; i++)
		{
			out = game.enemies[i].type == 5 && game.enemies[i] != in ? game.enemies[i] : out;
		}
		// out starts as whichever of the first two enemies is not in, and the loop replaces it
		// with the last other type-5 sprite. far is the gate whose x is farther from 81312.
		Sprite far = Math.abs(in.x - 81312L) < Math.abs(out.x - 81312L) ? out : in;
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the ball through the gate", () -> far.arrived);
		// It may come back through the gate only after it has left it once.
		for (int i = 0; i < 6; i++)
		{
			// The ball's x must stay more than 20000 from 90112 across six polls 25 ms apart.
			assertTrue("the ball stays out of the gate it came in by", Math.abs(bothWays.ball.position.x - 90112L) > 20000);
			Phone.sleep(25);
		}
	}

	@Test
	public void ballsPopLoseAndBringLivesBack()
	{
		GameScreen game = Phone.stage(0);
		int balls = game.ballsLeft;
		Phone.shoot(game, 270, 2000);
		Phone.press(Phone.FIRE);
		// The wait accepts either the pop sequence or the next aim phase, so a short pop that the
		// poll misses does not make the test fail.
		Phone.waitFor("the pop", () -> game.ball.anim.sequence == 2 || game.phase == 1);
		Phone.waitFor("the next ball", () -> game.phase == 1);
		assertEquals("a ball that hit nothing is lost", balls - 1, game.ballsLeft);

		// 3995 is 5 short of 4000, so any hit worth at least 5 points crosses the extra-life mark.
		game.totalScore = 3995;
		int lives = game.lives;
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the strike", () -> game.queue[0].hit);
		assertEquals("an extra life past 4000 points", lives + 1, game.lives);
		assertTrue(game.extraLifeShown);
	}

	// Each ball is watched afresh for sticking: one fired over 3 s after the last was lost still flies.
	@Test
	public void aBallFiredLongAfterALostOneLeavesTheCannon()
	{
		GameScreen game = Phone.stage(1);
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the lost ball", () -> game.phase == 1);
		int balls = game.ballsLeft;
		long start = game.ball.position.y;
		Phone.sleep(3500);
		Phone.shoot(game, 270, 6000);
		// The wait also ends if a ball is lost, so that failure is reported by the assertion below
		// and not as a timeout.
		Phone.waitFor("the ball to rise", () -> game.ball.position.y < start - 20000 || game.ballsLeft != balls);
		assertEquals("no ball is lost before it flies", balls, game.ballsLeft);
	}

	// A ball set down above a cup that is not the marked one drops in, counts, and pops when stuck.
	@Test
	public void aCupCountsABallDroppedIntoItsMiddleAndAStuckBallPops()
	{
		GameScreen game = Phone.stage(1);
		Sprite cup = game.queue[1];
		Phone.shoot(game, 270, 2000);
		for (int i = 0; i < 3; i++)
		{
			// The ball is held still 5000 units above the cup's middle, three times 5 ms apart,
			// and then left to drop.
			game.ball.velocity.x = game.ball.velocity.y = 0;
			game.ball.position.x = cup.x + cup.width / 2;
			game.ball.position.y = cup.y - 5000;
			Phone.sleep(5);
		}
		Phone.waitFor("the cup's hit", () -> cup.hit);
		assertEquals("out of order: the combo is gone", 0, game.combo);
		// queueHead stays 0, so the marked target queue[0] is still the next one to hit.
		assertEquals(0, game.queueHead);
		Phone.waitFor("the stuck ball to pop", () -> game.ball.anim.sequence == 2);
	}

	@Test
	public void aMirroredStageReflectsItsLayout()
	{
		Random random = GameUtil.random;
		try
		{
			GameUtil.random = fixed(75);
			GameScreen game = Phone.stage(1);
			assertTrue(game.mirrored);
			boolean found = false;
			for (int i = 0; i < game.enemyCount; i++)
			{
				// Mirrored, the cup placed at 200 with width 120 starts at 1024 - 200 - 120 = 704,
				// and 704 * 176 gives its world x of 123904.
				found |= game.enemies[i].x == (1024 - 200 - 120) * 176;
			}
			assertTrue("the cup at 200 stands at 704", found);
			GameUtil.random = fixed(25);
			assertFalse(Phone.stage(2).mirrored);
		}
		finally
		{
			GameUtil.random = random;
		}
	}

	// A random source whose every draw is value, so the mirror's coin comes out as asked.
	static Random fixed(int value)
	{
		// Only the no-argument nextInt() is overridden; every other Random method still draws from
		// the ordinary sequence.
		return new Random()
		{
			public int nextInt()
			{
				return value;
			}
		};
	}

	static Sprite find(GameScreen game, int type)
	{
		for (int i = 0; i < game.enemyCount; i++)
		{
			if (game.enemies[i].type == type)
			{
				return game.enemies[i];
			}
		}
		// No sprite of the type fails the test right there and does not return null.
		throw new AssertionError("no sprite of type " + type);
	}
}
