/*
 * Stand-in for the phone's screen, not part of the game: a Robolectric shadow of SurfaceView.
 * Robolectric's own holder gives no canvas and never creates or destroys the surface; this one
 * draws each frame into a 480x800 bitmap, and creates the surface once the window shows and the
 * view is laid out, and destroys it when the window hides, as a phone does.
 */
package jp.garroto.mjsg2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class PhoneScreen extends ShadowView {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	private final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
	private boolean shown;
	private boolean created;
	private int posted;

	private final SurfaceHolder holder = new SurfaceHolder() {
		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		@Override public Canvas lockCanvas() { return created ? new Canvas(frame) : null; }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
		@Override public Surface getSurface() { return null; }

		// The finished frame goes on the screen whole, so a screenshot never shows half a frame.
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (screen) {
				new Canvas(screen).drawBitmap(frame, 0, 0, null);
				posted++;
				screen.notifyAll();
			}
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		// As SurfaceView does, the surface follows the window before each draw.
		realView.getViewTreeObserver().addOnPreDrawListener(() -> {
			update();
			return true;
		});
	}

	@Implementation
	protected void onWindowVisibilityChanged(int visibility) {
		shown = visibility == View.VISIBLE;
		update();
	}

	private void update() {
		if (shown && !created && realView.getWidth() > 0) {
			created = true;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
			}
		} else if (!shown && created) {
			created = false;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	public boolean isCreated() {
		return created;
	}

	/** Waits until the drawing thread has posted n more frames; false if it stopped posting. */
	public boolean waitFrames(int n) throws InterruptedException {
		synchronized (screen) {
			int until = posted + n;
			long end = System.currentTimeMillis() + 3000;
			while (posted < until && System.currentTimeMillis() < end) {
				screen.wait(100);
			}
			return posted >= until;
		}
	}

	/** A copy of what the screen shows now. */
	public Bitmap screenshot() {
		synchronized (screen) {
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
