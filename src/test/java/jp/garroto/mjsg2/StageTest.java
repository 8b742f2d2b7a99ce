/*
 * Opens each of the 4 × 4 stages by taps and checks the dealt board against the stage's asset
 * file. After each stage, two back keys return to the level list.
 */
package jp.garroto.mjsg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.InputStream;

import org.junit.Test;

/** The 16 stage layouts, each started by taps. */
public class StageTest extends Player {
	@Test
	public void everyStageDealsItsWholeBoardAboveTheTimeBar() throws Exception {
		start();
		for (int level = 0; level < 4; level++) {
			for (int stage = 0; stage < 4; stage++) {
				String name = GameView.folder[level] + "/st" + stage + ".dat";
				// The buffer is larger than 609 bytes, so a longer file would show up as a wrong
				// length.
				byte[] dat = new byte[700];
				int length;
				try (InputStream in = game.getAssets().open(name)) {
					length = in.readNBytes(dat, 0, dat.length);
				}
				assertEquals(name, 609, length);
				openStage(level, stage);
				// Byte 32 holds the number of tiles, read unsigned.
				assertEquals(name, dat[32] & 0xff, blocks().size());
				assertEquals(name, blocks().size(), (int) field("hai_num"));
				int[] kinds = new int[36];
				for (Block block : blocks()) {
					assertEquals(1, block.getStatus());
					kinds[block.getType()]++;
					RectF r = block.getDrawRect();
					// Every tile must lie within the 480-pixel width and above y 640, where the
					// time bar starts.
					assertTrue(name, r.left >= 0 && r.right <= 480 && r.top >= 0 && r.bottom <= 640);
				}
				// Every kind must occur an even number of times so that the board can be cleared
				// in pairs.
				for (int kind : kinds) assertEquals(name, 0, kind % 2);
				back();
				back();
			}
		}
	}
}
