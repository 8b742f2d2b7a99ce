/*
 * Tests how a stage is played by driving GameView through Player's taps and reading its private
 * fields by reflection. Each test starts Game, opens a stage with openStage, then taps tiles by
 * block index or the buttons under the time bar at BUTTONS_Y. The free tiles and same-kind pairs
 * come from the free and free_num fields, so selectHai is an index into that free list and not a
 * block index. Timing checks use real sleeps, and frames() waits for frames to be posted.
 */
package jp.garroto.mjsg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.SoundPool;

import java.util.List;

import org.junit.Test;

/** Playing a stage: starting it, matching, hint, undo, sound, and which tiles can be taken. */
public class BoardTest extends Player {
	@Test
	public void secondTapOnAStageDealsItAndStartsTheClock() throws Exception {
		start();
		openStage(0, 0);
		// In the first stage of the first level the board is expected to hold six tiles.
		assertEquals(6, blocks().size());
		assertTrue((boolean) field("makeStageFlag"));
		// Sleeping 1300 ms rather than 1000 leaves a margin, so the clock has moved a full second
		// whatever the frame timing.
		Thread.sleep(1300);
		assertTrue((long) field("nowTime") - (long) field("stTime") >= 1000);
		// No record: the best time shows "--:--" ('-' is glyph 11).
		assertEquals(176, ((Rect[]) field("bestSrcRect"))[0].left);
		frames();
		// shows() compares one screen pixel with one pixel of the image: the screen's (5, 680)
		// matches the hint image's (5, 5), so the hint button's corner is at (0, 675). The undo
		// button is likewise at (120, 675) and the time bar at (0, 640).
		assertTrue(shows(R.drawable.hint, 5, 680, 5, 5));
		assertTrue(shows(R.drawable.undo, 125, 680, 5, 5));
		assertTrue(shows(R.drawable.timeber, 5, 645, 5, 5));
	}

	@Test
	public void matchingPairGoesAndAnotherKindMisses() throws Exception {
		start();
		openStage(0, 0);
		int[] pair = pairs().get(0);
		// The search below finds the first block whose kind differs from pair[0], and it relies on
		// the board having such a tile.
		int other = 0;
		while (blocks().get(other).getType() == blocks().get(pair[0]).getType()) other++;
		tapBlock(pair[0]);
		assertEquals(pair[0], selected());
		tapBlock(pair[0]);
		assertEquals(-1, selected());
		// A wrong second tile keeps the first selection and plays the miss sound.
		tapBlock(pair[0]);
		tapBlock(other);
		assertEquals(pair[0], selected());
		assertTrue(shadowOf((SoundPool) field("SE")).wasResourcePlayed(R.raw.se_hazure));
		tapBlock(pair[1]);
		assertEquals(-1, (int) field("selectHai"));
		// hai_num counts the tiles left: 6 minus the pair leaves 4.
		assertEquals(4, (int) field("hai_num"));
		assertEquals(2, (int) field("undo_num"));
		frames();
		// Two frames() calls wait for at least 8 posted frames, which is the length of Block's
		// fade-out: 255 minus 32 eight times is -1, so the status becomes 0.
		frames();
		assertEquals(0, blocks().get(pair[0]).getStatus());
		assertEquals(0, blocks().get(pair[1]).getStatus());
	}

	@Test
	public void hintShowsEachMatchingPairInTurnAndWraps() throws Exception {
		start();
		openStage(0, 3);
		tap(HINT, BUTTONS_Y);
		assertTrue((boolean) field("hintDraw"));
		int[] hint = field("hint");
		// hint_num counts block indices, two per pair, so halving it gives the number of pairs.
		// The test expects this to equal pairs(), which counts every same-kind pairing among the
		// free tiles.
		int pairs = (int) field("hint_num") / 2;
		assertEquals(pairs().size(), pairs);
		for (int i = 0; i < pairs; i++) {
			int at = field("hintDraw_num");
			assertEquals(2 * i, at);
			assertEquals(blocks().get(hint[at]).getType(), blocks().get(hint[at + 1]).getType());
			assertTrue(freeTiles().contains(hint[at]) && freeTiles().contains(hint[at + 1]));
			tap(HINT, BUTTONS_Y);
		}
		assertEquals(0, (int) field("hintDraw_num"));
	}

	@Test
	public void undoPutsPairsBackOneByOneAndWithNoneDoesNothing() throws Exception {
		start();
		openStage(0, 3);
		// UNDO with nothing taken leaves all 16 tiles.
		tap(UNDO, BUTTONS_Y);
		assertEquals(16, (int) field("hai_num"));
		int[] first = take();
		int[] second = take();
		// Two pairs taken: 16 minus 4 leaves 12.
		assertEquals(12, (int) field("hai_num"));
		tap(UNDO, BUTTONS_Y);
		// Undo restores the pair taken last, while the first pair stays gone or fading.
		assertEquals(1, blocks().get(second[0]).getStatus());
		assertEquals(1, blocks().get(second[1]).getStatus());
		assertNotEquals(1, blocks().get(first[0]).getStatus());
		// A selected tile is let go: the rebuilt free list may hold another tile at its place.
		tapBlock(pairs().get(0)[0]);
		tap(UNDO, BUTTONS_Y);
		assertEquals(-1, (int) field("selectHai"));
		assertEquals(1, blocks().get(first[0]).getStatus());
		assertEquals(16, (int) field("hai_num"));
		assertTrue(freeTiles().contains(first[0]) && freeTiles().contains(first[1]));
		// With every pair put back, another UNDO changes nothing.
		tap(UNDO, BUTTONS_Y);
		assertEquals(16, (int) field("hai_num"));
	}

	@Test
	public void soundSwitchIsSavedAndReadAtTheNextStart() throws Exception {
		start();
		openStage(0, 0);
		tap(SOUND, BUTTONS_Y);
		assertFalse((boolean) field("seFlag"));
		// The switch is saved at once as "1", the same file that Game reads at start.
		assertEquals("1", read("seflag.txt"));
		frames();
		// The icon's corner lands at (240, 675), found from 245 - 5 and 680 - 5.
		assertTrue(shows(R.drawable.sound_off, 245, 680, 5, 5));
		// restart() keeps the app's files, so the new GameView starts with the sound off.
		restart();
		assertFalse((boolean) field("seFlag"));
		openStage(0, 0);
		tap(SOUND, BUTTONS_Y);
		assertEquals("0", read("seflag.txt"));
	}

	@Test
	public void onlyTilesWithAnOpenSideAndNothingOnTopCanBeTaken() throws Exception {
		start();
		// Level 1, stage 2: two rows of four; the inner tiles have a tile on either side.
		openStage(0, 1);
		// Of two rows of four, only the four end tiles are free.
		assertEquals(4, freeTiles().size());
		// Block 1 has a tile on either side, so the tap selects nothing.
		tapBlock(1);
		assertEquals(-1, (int) field("selectHai"));
		int[] pair = take();
		for (int end : pair) {
			// An end at index 0 or 4 has its inner neighbour at end + 1. Ends 3 and 7 have theirs
			// at end - 1, so end 3 frees block 2.
			int inner = end % 4 == 0 ? end + 1 : end - 1;
			assertTrue(freeTiles().contains(inner));
		}
		back();
		back();
		// Level 2, stage 3: a tile under the upper layer is not free even with an open side.
		openStage(1, 2);
		List<Block> board = blocks();
		// The search picks the first block that has a tile on top and no left neighbour, so only
		// the covering tile can be what keeps it from being free.
		int covered = 0;
		while (board.get(covered).getTopHai()[0] < 0 || board.get(covered).getLeftHai()[0] >= 0) covered++;
		assertFalse(freeTiles().contains(covered));
		tapBlock(covered);
		int selected = field("selectHai");
		// selectHai indexes the free list, so the check passes if nothing is selected or if the
		// selection is another block.
		assertTrue(selected < 0 || freeTiles().get(selected) != covered);
	}

	/**
	 * Turns selectHai into a block index through the free list; -1 means nothing is selected.
	 */
	private int selected() {
		int selected = field("selectHai");
		return selected < 0 ? -1 : freeTiles().get(selected);
	}
}
