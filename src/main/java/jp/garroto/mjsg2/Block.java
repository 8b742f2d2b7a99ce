package jp.garroto.mjsg2;

import android.graphics.RectF;

/**
 * One tile of the board: where it is drawn and hit, which tiles lie beside and on top of it, its
 * kind and whether it is still on the board.
 */
public class Block {
	private RectF drawRect;
	private RectF hitRect;
	private int z;
	// Block indices of the neighbours; -1 marks an unused slot.
	private int[] left = {-1,-1};
	private int[] right = {-1,-1};
	private int[] top = {-1,-1,-1,-1};
	// 1 on the board, 2 fading out, 0 gone.
	private int status;
	private int type;
	private int alpha;

	public Block(RectF draw, int _z) {
		drawRect = draw;
		z = _z;
		status = 1;
		alpha = 255;
	}

	public RectF getDrawRect() {
		return drawRect;
	}

	public void setHitRect(RectF r) {
		hitRect = r;
	}

	public boolean checkHit(int x, int y) {
		return hitRect.contains(x, y);
	}

	public void addLeft(int _i) {
		addHai(left, _i);
	}

	public void addRight(int _i) {
		addHai(right, _i);
	}

	public void addTop(int _i) {
		addHai(top, _i);
	}

	private static void addHai(int[] list, int _i) {
		for(int i = 0;i < list.length;i++) {
			if(list[i] < 0) {
				list[i] = _i;
				return;
			}
		}
	}

	public int[] getLeftHai() {
		return left;
	}

	public int[] getRightHai() {
		return right;
	}

	public int[] getTopHai() {
		return top;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int _status) {
		status = _status;
	}

	public int getType() {
		return type;
	}

	public void setType(int _type) {
		type = _type;
	}

	// Starts the fade-out from full alpha.
	public void delete() {
		status = 2;
		alpha = 255;
	}

	// One frame of the fade-out; the tile is gone after 8 frames.
	public void deleteAnim() {
		alpha -= 32;
		if(alpha <= 0) {
			alpha = 0;
			status = 0;
		}
	}

	public int getAlpha() {
		return alpha;
	}
}
