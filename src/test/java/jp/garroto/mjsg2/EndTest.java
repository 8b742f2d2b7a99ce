package jp.garroto.mjsg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ending a stage: clear and records, stuck, RETRY and BACK. */
public class EndTest extends Player {
	private static final int RETRY_Y = 280, BACK_Y = 400;

	@Test
	public void clearSavesAFirstTimeAndShowsTheNewRecordThenTheButtons() throws Exception {
		start();
		openStage(0, 0);
		clearBoard();
		assertTrue(waitFor("MODE_GAME_NEW"));
		tap(240, RETRY_Y);
		assertTrue(in("MODE_GAME_NEW"));
		while ((int) field("newRecordWaitCount") < 18) Thread.sleep(10);
		tap(240, RETRY_Y);
		assertTrue(in("MODE_GAME_CLEAR_BUTTON"));
		assertEquals("0", read("st1_0.txt"));
		assertEquals(0, ((int[][]) field("BestTime"))[0][0]);
		frames();
		assertTrue(shows(R.drawable.retry, 145, 255, 5, 5));
		tap(240, BACK_Y);
		assertTrue(in("SELECT_STAGE"));
		assertEquals(0, (int) field("GAME_MODE"));
		frames();
		assertTrue(shows(R.drawable.st1, 240, 100, 240, 100));
	}

	@Test
	public void anEqualOrSlowerTimeIsNoRecord() throws Exception {
		start();
		write("st1_0.txt", "0");
		restart();
		openStage(0, 0);
		Thread.sleep(1100);
		clearBoard();
		assertTrue(waitFor("MODE_GAME_CLEAR_BUTTON"));
		assertFalse((boolean) field("BestTimeFlag"));
		assertEquals("0", read("st1_0.txt"));
	}

	@Test
	public void aSecondRecordInOneRunShowsItsFramesAgain() throws Exception {
		start();
		openStage(0, 0);
		Thread.sleep(1100);
		clearBoard();
		assertTrue(waitFor("MODE_GAME_CLEAR_BUTTON"));
		assertTrue(Integer.parseInt(read("st1_0.txt")) >= 1);
		tap(240, RETRY_Y);
		assertTrue(waitFor("MODE_GAME"));
		clearBoard();
		assertTrue(waitFor("MODE_GAME_NEW"));
		// The frames count from 0 again (MoveClear sets that just after the mode), so a tap at
		// once does not skip them.
		for (int i = 0; i < 100 && (int) field("newRecordWaitCount") >= 18; i++) Thread.sleep(10);
		tap(240, RETRY_Y);
		assertTrue(in("MODE_GAME_NEW"));
		assertEquals("0", read("st1_0.txt"));
	}

	@Test
	public void stuckBoardFailsAndRetryDealsAnew() throws Exception {
		start();
		openStage(0, 1);
		// Level 1, stage 2 can be stuck in some deals only: deal again until one can.
		for (int deal = 0; !stuck(); deal++) {
			assertTrue(deal < 60);
			back();
			tap(240, BAND[1]);
			waitFor("MODE_GAME");
		}
		tap(240, RETRY_Y);
		assertTrue(in("MODE_GAME_END"));
		while ((int) field("failedAlpha") < 255) Thread.sleep(10);
		tap(240, 600);
		assertTrue(in("MODE_GAME_END_BUTTON"));
		long started = field("stTime");
		tap(240, RETRY_Y);
		assertTrue(waitFor("MODE_GAME"));
		assertTrue((long) field("stTime") > started);
		assertEquals(8, (int) field("hai_num"));
		for (Block block : blocks()) assertEquals(1, block.getStatus());
	}

	// Takes pairs depth first and backs out of each choice with UNDO, until no pair is left.
	private boolean stuck() {
		for (int[] pair : pairs()) {
			if ((int) field("hai_num") == 2) return false;
			tapBlock(pair[0]);
			tapBlock(pair[1]);
			if (in("MODE_GAME_END") || stuck()) return true;
			tap(UNDO, BUTTONS_Y);
		}
		return false;
	}
}
