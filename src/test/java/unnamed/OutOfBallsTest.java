/*
 * Runs out of balls twice. The first time costs a life and play goes on at the next stage; the
 * second time, on the last life, ends the game. The best score for the difficulty must then be
 * stored both in memory and in the "cs" record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OutOfBallsTest
{
	@Test
	public void losesALifeThenEndsTheGameKeepingTheBestScore()
	{
		GameScreen game = Phone.stage(0);
		game.ballsLeft = 0;
		Phone.shoot(game, 270, 2000);
		Phone.waitFor("the life lost popup", () -> game.popup == 16);
		assertEquals(2, game.lives);
		Phone.press(Phone.FIRE);
		Phone.untilStage(game);
		assertEquals("the game goes on with the next stage", 1, game.progress);
		game.lives = 1;
		game.totalScore = 1234;
		game.ballsLeft = 0;
		Phone.shoot(game, 270, 2000);
		Phone.waitFor("game over", () -> game.screen == 17);
		assertEquals(1234, game.bestScores[game.difficulty]);
		Phone.waitFor("the best score saved", () -> savedBest(game.difficulty) == 1234);
	}

	// The best score of a difficulty as the record store holds it.
	static int savedBest(int difficulty)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("cs", false);
			DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// Record 1 holds one 4-byte int per difficulty in order, so for difficulty 2 the four
			// bytes at offsets 8 to 11 are read.
			record.skipBytes(4 * difficulty);
			return record.readInt();
		}
		catch (Exception e)
		{
			// A missing store or any other failure gives -1, and the waitFor in the test keeps
			// polling past it until it times out.
			return -1;
		}
	}
}
