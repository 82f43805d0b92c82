/*
 * Continues at the first stage and holds each aim key long enough to reach its limit: angle 200 to
 * 340 and power 2000 to 15000. It checks that the aimer sits over the first queued target, then
 * fires straight and checks the combo, its "x1" text and the stage bonus before moving on to the
 * next stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest
{
	@Test
	public void aimsFiresHitsTheMarkedTargetAndClearsTheStage()
	{
		GameScreen game = Phone.toMenu(true);
		Phone.continueAt(game, 0);
		// aim and power stay within their limits
		Phone.hold(Phone.LEFT, 3000);
		assertEquals(200, game.angle);
		Phone.hold(Phone.RIGHT, 5000);
		assertEquals(340, game.angle);
		Phone.hold(Phone.UP, 4000);
		assertEquals(15000, game.power);
		Phone.hold(Phone.DOWN, 5500);
		assertEquals(2000, game.power);
		Sprite target = game.queue[0];
		// The aimer's centre, in screen pixels, must be within one pixel of the target's centre
		// converted with Camera.toScreenX.
		assertTrue("the aimer marks the target", Math.abs(game.aimer.x + game.aimer.width / 2 - Camera.toScreenX(target.x + target.width / 2)) <= 1);
		Phone.shoot(game, 270, 6000);
		Phone.waitFor("the strike", () -> target.hit);
		assertEquals("a hit on the marked target starts a combo", 1, game.combo);
		assertTrue(game.messageTimer > 0);
		assertEquals('x', game.comboText[0]);
		assertEquals('1', game.comboText[1]);
		Phone.waitFor("the cleared popup", () -> game.popup == 3);
		assertEquals(100, game.stageBonus);
		Phone.pressUntil("the next stage", Phone.FIRE, () -> game.progress == 1);
	}
}
