/*
 * Drives the app under Robolectric the way Android would on a device. start builds the activity
 * and draws its window once, so the board view gets its size. board redraws only the game view
 * through a Canvas that records each text and counts each oval while still painting them. tap
 * turns a cell into pixel coordinates and touch sends an ACTION_DOWN, after which waitForDevice
 * idles the main looper until Soma_Tictactoe.running clears. The menu and settings helpers use the
 * options panel and Robolectric's activity shadows, so Setup's result reaches the game. Everything
 * reads Soma_Tictactoe's static fields, so start must run first.
 */
package cz.zalrazo.soma_tictactoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part, as Android does it on a device: starts the game, draws its screen, touches the
 * board and lets the main thread run until the device has replied. Used by Play and the tests.
 */
final class GameHost {

	/** What the board view drew: its texts, and how many ovals (circles and agents). */
	static final class Drawn {
		final List<String> texts = new ArrayList<String>();
		int ovals;
		Bitmap picture;
	}

	static Soma_Tictactoe start() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// window is laid out before the draw below.
		Soma_Tictactoe game = Robolectric.buildActivity(Soma_Tictactoe.class).setup().get();
		screen(game); // the first draw sizes the board, as on a device
		return game;
	}

	/** Draws the whole window into a picture. */
	static Bitmap screen(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a view with width or height 0 would
		// make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		return picture;
	}

	static Drawn board() {
		View view = Soma_Tictactoe.gameView;
		final Drawn drawn = new Drawn();
		drawn.picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the drawText(String, x, y, Paint) and drawOval(RectF, Paint) overloads are
		// intercepted, so texts and ovals drawn through other overloads are not recorded.
		view.draw(new Canvas(drawn.picture) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.texts.add(text);
				super.drawText(text, x, y, paint);
			}

			@Override
			public void drawOval(RectF oval, Paint paint) {
				drawn.ovals++;
				super.drawOval(oval, paint);
			}
		});
		return drawn;
	}

	/** Touches the given cell of the board, then waits for the device's reply, if any. */
	static void tap(int column, int row) {
		Soma_Tictactoe.GameView view = Soma_Tictactoe.gameView;
		int cell = ((Soma_Tictactoe) view.getContext()).cellSize;
		// The board is taken to start 35 × density pixels below the view's top, and each cell is
		// aimed at its centre. With cellSize 40 and density 1, cell 3,4 is touched at x = 120 + 20
		// = 140 and y = 35 + 160 + 20 = 215.
		touch(column * cell + cell / 2f, 35 * view.density + row * cell + cell / 2f);
	}

	static void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN with meta state 0 is dispatched, and no ACTION_UP follows it.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		Soma_Tictactoe.gameView.dispatchTouchEvent(down);
		down.recycle();
		waitForDevice();
	}

	/** Runs the main thread until the search has ended; its rounds run on background threads. */
	static void waitForDevice() {
		// The five-minute deadline uses the wall clock, System.currentTimeMillis, not SystemClock.
		long end = System.currentTimeMillis() + 300000;
		do {
			// Runs every task already posted to the main looper, which includes results posted
			// back by the background rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (Soma_Tictactoe.running) SystemClock.sleep(2);
		} while (Soma_Tictactoe.running && System.currentTimeMillis() < end);
		// Reaching the deadline with the search still running fails the calling test here, rather
		// than letting it read a half-finished board.
		if (Soma_Tictactoe.running) throw new IllegalStateException("the device did not reply");
	}

	/** Picks an item of the activity's own options menu, as a user would. */
	static void menu(Soma_Tictactoe game, int item) {
		// Invokes the menu item by its id through the window, with flags 0, as if it were chosen
		// from the options menu.
		game.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
	}

	/** Opens Setup from the menu. */
	static Setup openSettings(Soma_Tictactoe game) {
		menu(game, R.id.action_settings);
		// Takes the intent the game used to start Setup and builds a Setup from it, so Setup sees
		// the extras the game sent.
		return Robolectric.buildActivity(Setup.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Hands what Setup returned back to the game, as Android does when Setup closes. */
	static void closeSettings(Soma_Tictactoe game, Setup setup) {
		// Setup's own launch intent tells Robolectric which startActivityForResult request this
		// result answers.
		shadowOf(game).receiveResult(setup.getIntent(), shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
	}

	/** Chooses the method and a short search (10 agents, 10 migrations, step 1) in Setup. */
	static void quickSearch(Soma_Tictactoe game, int method, boolean showAgents) {
		Setup setup = openSettings(game);
		((Spinner) setup.findViewById(R.id.spinner_method)).setSelection(method);
		((EditText) setup.findViewById(R.id.Step)).setText("1");
		((EditText) setup.findViewById(R.id.PopSize)).setText("10");
		((EditText) setup.findViewById(R.id.Migrace)).setText("10");
		((CheckBox) setup.findViewById(R.id.show_agents)).setChecked(showAgents);
		setup.findViewById(R.id.button1).performClick();
		// Hands back whatever result the click on button1 left on Setup.
		closeSettings(game, setup);
	}
}
