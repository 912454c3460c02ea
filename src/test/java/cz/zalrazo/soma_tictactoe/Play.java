/*
 * Runs the app as a command-line game under Robolectric with native graphics. It taps each
 * column,row pair from the moves property in order, each tap waiting for the device's reply, then
 * prints the board as rows of characters and the texts the board view drew, and saves a PNG of the
 * whole window.
 */
package cz.zalrazo.soma_tictactoe;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric is its Android here. Plays the moves given as
 * -Dmoves="column,row ...", after the menu's "device first" when -Dfirst=device, then prints the
 * board and the lines on the screen and writes the screen to target/soma_tictactoe.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		Soma_Tictactoe game = GameHost.start();
		if ("device".equals(System.getProperty("first"))) {
			GameHost.menu(game, R.id.action_start_new_game_device_first);
		}
		// An empty or unset property splits to a single empty string, which the next line skips.
		for (String move : System.getProperty("moves", "").trim().split("\\s+")) {
			if (move.isEmpty()) continue;
			String[] cell = move.split(",");
			// A pair without a comma or with a non-number throws, which stops the run before
			// anything is printed.
			GameHost.tap(Integer.parseInt(cell[0].trim()), Integer.parseInt(cell[1].trim()));
		}

		for (int row = 0; row < Soma_Tictactoe.boardRows; row++) {
			StringBuilder line = new StringBuilder();
			for (int column = 0; column < Soma_Tictactoe.boardColumns; column++) {
				// Cell values 0, 1 and 2 index ".XO", so an empty cell prints '.', a cross 'X' and
				// the device's stone 'O'.
				line.append(".XO".charAt(Soma_Tictactoe.board[column][row]));
			}
			System.out.println(line);
		}
		for (String text : GameHost.board().texts) {
			if (!text.matches("\\d+\\.")) System.out.println(text); // column and row numbers left out
		}
		Bitmap screen = GameHost.screen(game);
		// FileOutputStream throws if the target folder does not exist.
		try (OutputStream png = new FileOutputStream("target/soma_tictactoe.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen: target/soma_tictactoe.png");
	}
}
