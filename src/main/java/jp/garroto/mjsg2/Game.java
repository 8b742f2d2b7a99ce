package jp.garroto.mjsg2;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.FileInputStream;

/**
 * The app's one activity: it shows GameView and hands it the sound setting, the back key and
 * the app's comings and goings.
 */
public class Game extends Activity {
	private GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GameView saves seflag.txt as "1" when the sound is off; no file means on.
		boolean se = true;
		try {
			FileInputStream fin = new FileInputStream(getFilesDir() + "/seflag.txt");
			se = fin.read() != '1';
			fin.close();
		}catch(Exception e) {
		}
		gameView = new GameView(this, se);
		setContentView(gameView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// GameView steps back one screen; from the level list the app closes.
			if(gameView.onKeyDown()) finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// The constructor loads the sounds for the first start; each return loads them again.
	@Override
	protected void onRestart() {
		super.onRestart();
		gameView.soundResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		gameView.soundSuspend();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameView.soundRelease();
	}
}
