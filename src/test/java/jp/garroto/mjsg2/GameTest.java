/*
 * Tests the screens around the board through Player: taps on the list bands, the back key, home,
 * and restarts after writing record files. Each check reads GameView's mode or other private
 * fields by reflection, or compares a screenshot pixel with a pixel of a drawable.
 */
package jp.garroto.mjsg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.List;

import org.junit.Test;

/** The screens around the board: level and stage lists, the back key, leaving, records. */
public class GameTest extends Player {
	@Test
	public void startsOnTheLevelList() throws Exception {
		start();
		assertTrue(in("SELECT_GIRL"));
		// The list image matches at the same coordinates at the top and at the bottom, so it is
		// drawn from the screen's top-left corner.
		assertTrue(shows(R.drawable.st_select, 20, 40, 20, 40));
		assertTrue(shows(R.drawable.st_select, 20, 700, 20, 700));
	}

	@Test
	public void pickingALevelOpensItsStageList() throws Exception {
		start();
		// Taps at y 790, below the last band, leave no level marked.
		tap(240, 790);
		tap(240, 790);
		assertEquals(-1, (int) field("select_girl"));
		tap(240, BAND[1]);
		frames();
		assertTrue(in("SELECT_GIRL"));
		// The first tap on a band only marks it: the frame's corner is at (0, 192), from 196 - 4.
		assertTrue(shows(R.drawable.st_select_waku_r, 4, 196, 4, 4));
		tap(240, BAND[1]);
		frames();
		assertTrue(in("SELECT_STAGE"));
		assertEquals(1, (int) field("select_girl"));
		assertTrue(shows(R.drawable.st2_mask, 240, 100, 240, 100));
	}

	@Test
	public void backKeyStepsBackToTheLevelListThenCloses() throws Exception {
		start();
		openStage(0, 0);
		back();
		assertTrue(in("SELECT_STAGE"));
		assertEquals(0, (int) field("GAME_MODE"));
		back();
		assertTrue(in("SELECT_GIRL"));
		assertFalse(game.isFinishing());
		back();
		assertTrue(game.isDestroyed());
	}

	@Test
	public void leavingKeepsTheBoardAndReturningDrawsAndSoundsAgain() throws Exception {
		start();
		openStage(0, 0);
		List<Block> board = blocks();
		// The last block gets tapped so that there is a selection to check after returning.
		tapBlock(board.size() - 1);
		int selected = field("selectHai");
		Object sounds = field("SE");
		Thread thread = field("thread");
		// While the window is hidden the drawing thread ends; on return new frames must be posted.
		// The board and the selection stay the same, but SE becomes a new sound pool.
		home();
		assertFalse(thread.isAlive());
		assertTrue(screen.waitFrames(2));
		assertSame(board, blocks());
		assertEquals(selected, (int) field("selectHai"));
		assertNotSame(sounds, field("SE"));
		assertNotEquals(-1, ((int[]) field("SE_ID"))[0]);
		back();
		back();
		back();
		// After the app closes, the sound ids read -1 and the tile images are gone.
		assertEquals(-1, ((int[]) field("SE_ID"))[0]);
		assertNull(field("hai_image"));
	}

	@Test
	public void recordsOfAnEarlierRunShowAndANonNumberIsNoRecord() throws Exception {
		start();
		write("st1_0.txt", "75");
		write("st1_1.txt", "abc");
		// The records are written before a restart because they are read when GameView starts.
		// "abc" reads as 6000, which is what the test treats as no record.
		restart();
		int[][] best = field("BestTime");
		assertEquals(75, best[0][0]);
		assertEquals(6000, best[0][1]);
		tap(240, BAND[0]);
		tap(240, BAND[0]);
		frames();
		assertTrue(shows(R.drawable.st1, 240, 100, 240, 100));
		// Stage 2 has no record, so it is drawn with its mask.
		assertTrue(shows(R.drawable.st1_mask, 240, 300, 240, 300));
		tap(240, BAND[0]);
		tap(240, BAND[0]);
		waitFor("MODE_GAME");
		// 01:15 in the font strip: glyph 0, 1, separator, 1, 5.
		Rect[] digits = field("bestSrcRect");
		int[] glyphs = {0, 1, 10, 1, 5};
		// Each glyph in the font strip is 16 pixels wide, so glyph g starts at x = g * 16. 75
		// seconds is 01:15.
		for (int i = 0; i < 5; i++) assertEquals(glyphs[i] * 16, digits[i].left);
	}
}
