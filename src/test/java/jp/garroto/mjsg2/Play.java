package jp.garroto.mjsg2;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;

/**
 * The start: mvn -q test -Dtest=Play -Dsteps="240,96;240,96" runs Game and performs the steps,
 * separated by ';': "X,Y" a tap at that screen pixel, "back" the back key, "home" leaving the app
 * and coming back, "restart" closing the app and starting it again, "wait MS". The screen is
 * saved as target/play/NN.png after the start and after each step.
 */
public class Play extends Player {
	private int shots;

	@Test
	public void play() throws Exception {
		start();
		save("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			if (game.isDestroyed() && !step.equals("restart")) {
				System.out.println(step + ": skipped, Game is closed");
				continue;
			}
			if (step.equals("back")) back();
			else if (step.equals("home")) home();
			else if (step.equals("restart")) restart();
			else if (step.startsWith("wait")) Thread.sleep(Long.parseLong(step.substring(4).trim()));
			else {
				String[] xy = step.split(",");
				tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			}
			if (game.isDestroyed()) {
				System.out.println(step + ": Game finished");
				continue;
			}
			frames();
			save(step);
		}
	}

	private void save(String step) throws Exception {
		File file = new File("target/play", String.format("%02d.png", shots++));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(step + ": " + file.getPath());
	}
}
