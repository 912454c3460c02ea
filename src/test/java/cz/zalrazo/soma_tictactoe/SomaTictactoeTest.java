/*
 * Plays the app end to end through GameHost. Each test starts a fresh activity and drives it with
 * taps, the menu and the Setup screen. It then checks Soma_Tictactoe's static board and fields,
 * the texts and pixels the board view drew, and Robolectric's log, dialog and wake-lock shadows.
 * Board values are counted with count: 0 is empty, 1 the player's cross and 2 the device's stone.
 * quickSearch keeps each search short, and every tap waits for the device's reply before anything
 * is asserted.
 */
package cz.zalrazo.soma_tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** One test for each job of the app, run through the activity as a user plays it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SomaTictactoeTest {

	static int count(int stone) {
		int n = 0;
		for (int[] column : Soma_Tictactoe.board) {
			for (int cell : column) {
				if (cell == stone) n++;
			}
		}
		return n;
	}

	@Test
	public void startShowsEmptyBoardWithMethodsAndSendsScreenHit() {
		Soma_Tictactoe game = GameHost.start();
		assertEquals(15, Soma_Tictactoe.board.length);
		assertEquals(15, Soma_Tictactoe.board[14].length);
		// A 15 × 15 board gives 225 empty cells.
		assertEquals(225, count(0));
		assertEquals(4, game.methodNames.length);
		assertTrue(GameHost.board().texts.contains(game.getString(R.string.autor)));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The first Analytics log line is the start's screen hit, which the e0 stub writes to the
		// log.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("/On-Start"));
	}

	@Test
	public void touchPutsCrossOnEmptyCellOnly() {
		Soma_Tictactoe game = GameHost.start();
		GameHost.quickSearch(game, 0, false);
		GameHost.tap(3, 4);
		assertEquals(1, Soma_Tictactoe.board[3][4]);
		// One tap of the player brings exactly one device stone.
		assertEquals(1, count(2));

		// Tapping the device's stone and then the cross again must change nothing, as must a touch
		// 10 pixels above the view's bottom edge, so both counts stay at 1.
		GameHost.tap(Soma_Tictactoe.lastDeviceMove.x, Soma_Tictactoe.lastDeviceMove.y);
		GameHost.tap(3, 4);
		GameHost.touch(10, Soma_Tictactoe.gameView.getHeight() - 10); // below the board
		assertEquals(1, count(1));
		assertEquals(1, count(2));
	}

	@Test
	public void deviceRepliesWithEachMethod() {
		Soma_Tictactoe game = GameHost.start();
		// Each round picks one of the four methods and starts a new game, so every method answers
		// the centre move on an empty board.
		for (int method = 0; method < 4; method++) {
			GameHost.quickSearch(game, method, false);
			GameHost.menu(game, R.id.action_start_new_game_player_first);
			GameHost.tap(7, 7);
			assertEquals(1, Soma_Tictactoe.board[7][7]);
			assertEquals(1, count(2));
			assertFalse(Soma_Tictactoe.running);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The search must have run all its rounds, with its progress dialog closed.
			assertEquals(Soma_Tictactoe.swarm.maxRounds, Soma_Tictactoe.swarm.migrationRound);
			assertTrue(GameHost.board().texts.contains(game.methodNames[method] + " Time: " + Soma_Tictactoe.swarm.getTotalTimeMillis() + " ms."));
		}

		for (int x = 0; x < 15; x++) { // the player fills the board's last cell, with no five
			// Rows read XXOOXXOO and each next row is shifted by two, so rows and both diagonals
			// have runs of two and columns alternate; no five is possible anywhere. Cell 0,0 would
			// be X, so it is emptied for the player to fill.
			for (int y = 0; y < 15; y++) Soma_Tictactoe.board[x][y] = (x + 2 * y) % 4 < 2 ? 1 : 2;
		}
		Soma_Tictactoe.board[0][0] = 0;
		GameHost.tap(0, 0);
		// The board is full, so the device has no reply and no empty cell is left.
		assertEquals(0, count(0));
		GameHost.menu(game, R.id.action_start_new_game_player_first);
		GameHost.tap(7, 7);
		// A new game after the full board still gets a device reply.
		assertEquals(1, count(2));
	}

	@Test
	public void fiveInARowEndsTheGame() {
		Soma_Tictactoe game = GameHost.start();
		// Four crosses in column 2 on rows 3 to 6; the tap on row 7 makes five.
		for (int row = 3; row < 7; row++) Soma_Tictactoe.board[2][row] = 1;
		GameHost.tap(2, 7);
		assertEquals(1, Soma_Tictactoe.gameState);
		// A win by the player leaves the device without a reply.
		assertEquals(0, count(2));
		GameHost.Drawn drawn = GameHost.board();
		assertTrue(drawn.texts.contains(game.getString(R.string.you_win)));
		int cell = game.cellSize;
		// The centre of cell 2,5 must be red. The offset 35 is used here without density, which
		// agrees with tap's 35 × density only at density 1.
		assertEquals(Color.RED, drawn.picture.getPixel(2 * cell + cell / 2, 35 + 5 * cell + cell / 2));
		// Checks a pixel 2 from the right edge and 5 below the top of row 15, just under the last
		// row.
		assertEquals(Color.rgb(120, 120, 120), drawn.picture.getPixel(drawn.picture.getWidth() - 2, 35 + 15 * cell + 5));
		GameHost.tap(9, 9);
		// A tap after the game has ended places nothing.
		assertEquals(0, Soma_Tictactoe.board[9][9]);

		GameHost.menu(game, R.id.action_start_new_game_player_first);
		for (int column = 3; column < 7; column++) Soma_Tictactoe.board[column][10] = 2;
		// Calls the device's move directly on four 2s in row 10, completing five without any
		// search.
		Soma_Tictactoe.playDeviceMove(7, 10);
		assertEquals(2, Soma_Tictactoe.gameState);
		assertTrue(GameHost.board().texts.contains(game.getString(R.string.you_lost)));
	}

	@Test
	public void menuStartsNewGamesAndCloses() {
		Soma_Tictactoe game = GameHost.start();
		GameHost.menu(game, R.id.action_start_new_game_device_first);
		// Device first puts its stone on the centre, 7,7, leaving 224 empty cells.
		assertEquals(2, Soma_Tictactoe.board[7][7]);
		assertEquals(224, count(0));
		GameHost.menu(game, R.id.action_start_new_game_player_first);
		assertEquals(225, count(0));
		GameHost.menu(game, R.id.action_close);
		assertTrue(game.isFinishing());
	}

	@Test
	public void settingsReachTheGameAndAreLoadedOnNextStart() {
		Soma_Tictactoe game = GameHost.start();
		Setup setup = GameHost.openSettings(game);
		((Spinner) setup.findViewById(R.id.spinner_method)).setSelection(2);
		((EditText) setup.findViewById(R.id.PathLength)).setText("2.5");
		((EditText) setup.findViewById(R.id.Step)).setText("0.5");
		((EditText) setup.findViewById(R.id.PRT)).setText("0.3");
		((EditText) setup.findViewById(R.id.PopSize)).setText("30");
		((EditText) setup.findViewById(R.id.Migrace)).setText("40");
		((CheckBox) setup.findViewById(R.id.show_agents)).setChecked(true);
		setup.findViewById(R.id.button1).performClick();
		GameHost.closeSettings(game, setup);
		assertEquals(2, Soma_Tictactoe.methodIndex);
		assertEquals(30, Soma_Tictactoe.popSize);
		assertTrue(Soma_Tictactoe.showAgents);

		// The statics are zeroed so that the values seen in the next Setup can only come from what
		// was saved, not from memory.
		Soma_Tictactoe.methodIndex = 0;
		Soma_Tictactoe.pathLength = 0;
		Soma_Tictactoe.popSize = 0;
		Soma_Tictactoe.maxMigrations = 0;
		Setup again = GameHost.openSettings(GameHost.start());
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_method)).getSelectedItemPosition());
		assertEquals("2.5", ((EditText) again.findViewById(R.id.PathLength)).getText().toString());
		assertEquals("0.5", ((EditText) again.findViewById(R.id.Step)).getText().toString());
		assertEquals("0.3", ((EditText) again.findViewById(R.id.PRT)).getText().toString());
		assertEquals("30", ((EditText) again.findViewById(R.id.PopSize)).getText().toString());
		assertEquals("40", ((EditText) again.findViewById(R.id.Migrace)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.show_agents)).isChecked());
	}

	@Test
	public void leavingASettingsFieldKeepsItsNumberInRange() {
		Setup setup = GameHost.openSettings(GameHost.start());
		// Out-of-range values are clamped when the field loses focus: PathLength 7 becomes 5.0,
		// Step 0 becomes 0.11, PopSize 500 becomes 100, and Migrace 12.5 becomes 10 while 150 is
		// kept. Text that is not a number, such as x in PRT, becomes 0.0.
		String[][] cases = { // field, typed, kept
			{"PathLength", "7", "5.0"}, {"Step", "0", "0.11"}, {"PRT", "x", "0.0"},
			{"PopSize", "500", "100"}, {"Migrace", "12.5", "10"}, {"Migrace", "150", "150"}};
		for (String[] c : cases) {
			// Looks the field up by its name as a string, so each case names the same id the
			// layout uses.
			EditText field = setup.findViewById(setup.getResources().getIdentifier(c[0], "id", setup.getPackageName()));
			field.requestFocus();
			field.setText(c[1]);
			// Focus moves to Step when the field is PathLength and to PathLength otherwise, so it
			// always leaves the field under test.
			setup.findViewById(field.getId() == R.id.PathLength ? R.id.Step : R.id.PathLength).requestFocus();
			assertEquals(c[0], c[2], field.getText().toString());
		}
		EditText migrations = setup.findViewById(R.id.Migrace);
		migrations.requestFocus();
		migrations.setText(""); // cleared, then left by Back
		setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setup.isFinishing());
		// PopSize keeps the 100 it was clamped to earlier, and the cleared Migrace comes back as
		// 10.
		assertEquals(100, shadowOf(setup).getResultIntent().getIntExtra("PopSize", 0));
		assertEquals(10, shadowOf(setup).getResultIntent().getIntExtra("Migrace", 0));
	}

	@Test
	public void showAgentsDrawsAgentsAndWritesLog() {
		Soma_Tictactoe game = GameHost.start();
		GameHost.quickSearch(game, 0, true);
		GameHost.tap(7, 7);
		GameHost.Drawn drawn = GameHost.board();
		assertTrue(drawn.texts.contains("14."));
		// One oval for the device's stone plus one for each agent.
		assertEquals(1 + Soma_Tictactoe.swarm.population.size(), drawn.ovals);
		assertFalse(ShadowLog.getLogsForTag("LOG").isEmpty());

		GameHost.quickSearch(game, 0, false);
		ShadowLog.clear();
		// The mirror through 7,7 can be neither the cross on 7,7 nor the device's stone, which
		// lies elsewhere.
		GameHost.tap(14 - Soma_Tictactoe.lastDeviceMove.x, 14 - Soma_Tictactoe.lastDeviceMove.y); // free: mirrored through 7,7
		drawn = GameHost.board();
		assertFalse(drawn.texts.contains("14."));
		// With agents off, only the device's two stones are drawn as ovals.
		assertEquals(2, drawn.ovals);
		// The log is cleared before this tap, so an empty LOG shows that this search wrote
		// nothing.
		assertTrue(ShadowLog.getLogsForTag("LOG").isEmpty());
	}
}
