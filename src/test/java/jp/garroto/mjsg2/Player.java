package jp.garroto.mjsg2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs Game as Android starts it, on the screen stand-in, and does what a player does: taps, the
 * back key, leaving and coming back, closing and starting again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = PhoneScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Player {
	protected ActivityController<Game> controller;
	protected Game game;
	protected GameView view;
	protected PhoneScreen screen;

	protected void start() throws Exception {
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		view = (GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		screen = Shadow.extract(view);
		frames();
	}

	/** Lets the game's thread draw a few frames. */
	protected void frames() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		screen.waitFrames(4);
	}

	/** A finger down and up at a screen pixel. */
	protected void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	protected void back() throws Exception {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (game.isFinishing()) close();
	}

	/** Home and back again: the activity stops with its window hidden, then returns. */
	protected void home() throws Exception {
		leave();
		controller.restart().resume();
		window(View.VISIBLE);
		frames();
	}

	/** Closes the app and starts Game afresh; the app's files stay, as on a phone. */
	protected void restart() throws Exception {
		if (!game.isDestroyed()) {
			game.finish();
			close();
		}
		start();
	}

	private void close() throws Exception {
		leave();
		controller.destroy();
	}

	private void leave() throws Exception {
		controller.pause().stop();
		window(View.INVISIBLE);
	}

	// As Android does on stop and on return, hides or shows the window; hiding waits for the
	// drawing thread to end.
	private void window(int visibility) throws Exception {
		Thread thread = ReflectionHelpers.getField(view, "thread");
		game.getWindow().getDecorView().setVisibility(visibility);
		shadowOf(Looper.getMainLooper()).idle();
		if (visibility != View.VISIBLE && thread != null) thread.join(2000);
	}

	@After
	public void closeGame() throws Exception {
		if (game != null && !game.isDestroyed()) close();
	}

	protected Bitmap shot() {
		return screen.screenshot();
	}

	@SuppressWarnings("unchecked")
	protected <T> T field(String name) {
		return (T) ReflectionHelpers.getField(view, name);
	}

	// Helpers for the tests: the bands of both lists, the buttons under the time bar, the board.
	protected static final int[] BAND = {96, 288, 480, 672};
	protected static final int HINT = 60, UNDO = 180, SOUND = 300, BUTTONS_Y = 705;

	/** Level band twice, stage band twice, then waits until the game runs. */
	protected void openStage(int level, int stage) throws Exception {
		tap(240, BAND[level]);
		tap(240, BAND[level]);
		tap(240, BAND[stage]);
		tap(240, BAND[stage]);
		waitFor("MODE_GAME");
	}

	/** Is GameView's mode now the named one of its MODE_ or SELECT_ constants? */
	protected boolean in(String mode) {
		return (int) field("mode") == (int) ReflectionHelpers.getStaticField(GameView.class, mode);
	}

	protected boolean waitFor(String mode) throws Exception {
		for (int i = 0; i < 400 && !in(mode); i++) Thread.sleep(25);
		return in(mode);
	}

	protected List<Block> blocks() {
		return field("block");
	}

	protected void tapBlock(int i) {
		RectF r = blocks().get(i).getDrawRect();
		tap((int) (r.left + r.width() * 0.4f), (int) (r.top + r.height() * 0.4f));
	}

	/** Block indices of the tiles that can be taken now. */
	protected List<Integer> freeTiles() {
		int[] free = field("free");
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < (int) field("free_num"); i++) list.add(free[i]);
		return list;
	}

	/** Every pair of free tiles of one kind. */
	protected List<int[]> pairs() {
		List<Integer> free = freeTiles();
		List<int[]> list = new ArrayList<>();
		for (int i = 0; i < free.size(); i++) {
			for (int j = i + 1; j < free.size(); j++) {
				if (blocks().get(free.get(i)).getType() == blocks().get(free.get(j)).getType()) {
					list.add(new int[] {free.get(i), free.get(j)});
				}
			}
		}
		return list;
	}

	/** Takes the first matching pair off by taps. */
	protected int[] take() {
		int[] pair = pairs().get(0);
		tapBlock(pair[0]);
		tapBlock(pair[1]);
		return pair;
	}

	/** Takes pairs off by taps until the board is empty. */
	protected void clearBoard() {
		while ((int) field("hai_num") > 0) take();
	}

	/** Is the screen pixel at x, y the drawable's pixel at dx, dy? */
	protected boolean shows(int drawable, int x, int y, int dx, int dy) {
		Bitmap art = android.graphics.BitmapFactory.decodeResource(game.getResources(), drawable);
		return shot().getPixel(x, y) == art.getPixel(dx, dy);
	}

	/** The app's files, as GameView and Game write and read them. */
	protected void write(String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(game.getFilesDir(), name))) {
			out.write(text.getBytes());
		}
	}

	protected String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(game.getFilesDir(), name).toPath()));
	}
}
