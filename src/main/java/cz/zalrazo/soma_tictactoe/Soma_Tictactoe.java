/*
 * Runs a five-in-a-row style game on a grid: the player places crosses by touch and the device
 * answers with circles, searched by a population of migrating agents. Game state lives in static
 * fields (board, gameState, win endpoints, hover and last device cells) shared by the activity,
 * its inner GameView and the static playDeviceMove. A player touch writes 1 into board and asks
 * the HeuristicAgent whether the game has ended. If play continues, startGame builds a
 * PopulationMigrator from the current settings, shows a blocking dialog and starts the migration
 * method picked by methodIndex. Settings pass between SharedPreferences, the Setup activity's
 * extras and these fields under the same keys.
 */
package cz.zalrazo.soma_tictactoe;

import a.a.a.a.a.e0;
import a.a.a.a.a.r;
import a.a.a.a.a.w;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class Soma_Tictactoe extends Activity {

	static int winningLineLength=5;
	/**
	 * Software-rendered view that repaints the board, marks, agent overlay and status text from
	 * the shared static state, and turns a tap on an empty cell into a player move.
	 */
	@SuppressLint("NewApi")
	class GameView extends View {



		boolean running = true;  //True while the redraw loop is active
		boolean animating = true;  //True if the scene is animating
		boolean drawing = false;
		/**
		 * -1 means not yet measured; onDraw fills these from the first canvas and never refreshes
		 * them afterwards.
		 */
		float density = -1;
		float width  = -1;
		float height = -1;

		/**
		 * Calls scheduleRedraw, which posts this same runnable again, so the two form the 50 ms
		 * redraw loop.
		 */
		private final Runnable redrawTask = new Runnable() {
	        public void run() {
	            scheduleRedraw();
	        }
	    };

		public GameView(Context context) {
			super(context);
			// setLayerType exists only from API 11, hence the version check; the view ends up on a
			// software layer.
			if (Build.VERSION.SDK_INT >= 11) {
				   setLayerType(View.LAYER_TYPE_NONE, null);
				   setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} 
			// Starts the redraw loop as soon as the view is built.
			resume();

		}


	     /**
	      * Invalidates only while animating, then copies running into animating, so pausing still
	      * yields one last frame. Trace: pause sets running false, this call still invalidates and
	      * sets animating false, then posts nothing. On resume the first call skips invalidating,
	      * sets animating true and posts, so drawing resumes 50 ms later.
	      */
	     void scheduleRedraw() {
	         if (animating && !drawing) {
	        	 drawing = true;
	             postInvalidate();
	             drawing = false;
	         }
	         animating = running;

	         // Dropping any pending task before posting keeps at most one redrawTask queued, so
	         // repeated resume calls do not stack loops.
	         removeCallbacks(redrawTask);
	         if (running) {
	             postDelayed(redrawTask, 50);
	         }
	     }

	     public void resume() {
	         running = true;
	         scheduleRedraw();
	     }

	     public void pause() {
	         running = false;
	         scheduleRedraw();
	     }

		@SuppressLint("NewApi")
		@Override
		protected void onDraw(Canvas canvas) {

			// Density is dpi over 160, so a 320 dpi canvas gives 2.0 and the board top at
			// 35*density sits 70 px down. With width 1080, cellSize is round(1080/15) = 72.
			if(density==-1) density = canvas.getDensity()/160f;
			if(width==-1) width = canvas.getWidth();
			if(height==-1) height = canvas.getHeight();
			if(cellSize==-1) cellSize = Math.round(width/boardColumns);

			Paint p = new Paint();

			//Background
			p.setColor((gameState==0)?Color.rgb(255, 255, 255): Color.rgb(120, 120, 120));
			// White while the game is in progress (gameState 0), grey once it has ended.
			canvas.drawPaint(p);

			//Information
			if(swarm!=null) {
				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(0*density);
				p.setTextSize(8*density);
			}

			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(0*density);
			p.setTextSize(10*density);
			// Right-aligns the author string 10 px from the right edge, above the status strip
			// that the next line separates at 33 dp from the bottom.
			canvas.drawText(getResources().getString(R.string.autor),width-p.measureText(getResources().getString(R.string.autor))-10, height-8*density, p);
			p.setStrokeWidth(2*density);
			canvas.drawLine(0,height-33*density,width,height-33*density, p);

			//Board
			//Rows and Columns
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3*density);
			p.setColor(Color.rgb(200, 200, 200));
			// Each pass draws only the left edge of a column (and its index label when showAgents
			// is on); the closing borders come after both loops.
			for(int j=0;j<boardColumns;j++) {
				p.setStyle(Paint.Style.STROKE);
				canvas.drawLine(j*cellSize,  35*density,  j*cellSize, 35*density+cellSize*boardRows, p);
				if(showAgents) {
					p.setStyle(Paint.Style.FILL);
					canvas.drawText(j+".", j*cellSize+5*density,   45*density, p);
				}
			}
			for(int i=0;i<boardRows;i++) {
				p.setStyle(Paint.Style.STROKE);
				canvas.drawLine(0, 35*density+i*cellSize,  width, 35*density+cellSize*i, p);
				if(showAgents) {
					p.setStyle(Paint.Style.FILL);
					canvas.drawText(i+".",5*density,   45*density+cellSize*i, p);
				}
			}
			p.setStyle(Paint.Style.STROKE);
			// Right and bottom borders, which the per-cell loops above never draw.
			canvas.drawLine(width, 35*density, width,  35*density+boardRows*cellSize, p);
			canvas.drawLine(0, 35*density+boardRows*cellSize, width,  35*density+boardRows*cellSize, p);

			//Board
			int padding = (int) Math.round(2.5*density);
			// i walks columns (x) and j rows (y), matching board[x][y] indexing.
			for(int i=0;i<boardColumns;i++) {
				for(int j=0;j<boardRows;j++) {

					//Agent positions
					if(showAgents) {
						if(swarm!=null) {
							for(int c=0;c<swarm.population.size();c++) {
								// Key 0 of an agent's map is its column and key 1 its row, the
								// same layout as the move maps built on touch; the leader is drawn
								// in bright green.
								if(Math.round(swarm.population.get(c).getCurrentMap().get(0))==i) {
									if(Math.round(swarm.population.get(c).getCurrentMap().get(1))==j) {
										p.setStyle(Paint.Style.STROKE);
										p.setColor((swarm.leaderIndex==c)?Color.rgb(0, 255, 0):Color.rgb(200, 255, 200));
										canvas.drawOval(new RectF(i*cellSize+padding, j*cellSize+padding+35*density, i*cellSize+cellSize-padding, j*cellSize+cellSize-padding+35*density), p);
									}
								}
							}
						}
					}

					if(board[i][j]==1) {
						p.setStyle(Paint.Style.STROKE);
						p.setColor(Color.rgb(0, 0, 255));
						canvas.drawLine(i*cellSize+padding, 35*density+j*cellSize+padding, i*cellSize+cellSize-padding, 35*density+j*cellSize+cellSize-padding, p);
						canvas.drawLine(i*cellSize+cellSize-padding, 35*density+j*cellSize+padding, i*cellSize+padding, 35*density+j*cellSize+cellSize-padding, p);
					}
					//Device
					if(board[i][j]==2) {
						// The grey fill for the device's last move is painted before its circle so
						// the circle stays visible on top.
						if((lastDeviceMove.x==i) && (lastDeviceMove.y==j)) {
							p.setStyle(Paint.Style.FILL);
							p.setColor(Color.rgb(200, 200, 200));
							canvas.drawRect(i*cellSize, 35*density+j*cellSize, i*cellSize+cellSize, 35*density+j*cellSize+cellSize, p);
						}
						p.setStyle(Paint.Style.STROKE);
						p.setColor(Color.rgb(0, 255, 0));
						canvas.drawOval(new RectF(i*cellSize+padding, j*cellSize+padding+35*density, i*cellSize+cellSize-padding, j*cellSize+cellSize-padding+35*density), p);
					}
					if((hoverCell.x==i) && (hoverCell.y==j)) {
						p.setStyle(Paint.Style.FILL);
						p.setColor(Color.rgb(200, 200, 200));
						canvas.drawRect(i*cellSize, 35*density+j*cellSize, i*cellSize+cellSize, 35*density+j*cellSize+cellSize, p);

						p.setColor(Color.rgb(0, 0, 255));
						p.setStyle(Paint.Style.STROKE);
						canvas.drawLine(i*cellSize+padding, 35*density+j*cellSize+padding, i*cellSize+cellSize-padding, 35*density+j*cellSize+cellSize-padding, p);
						canvas.drawLine(i*cellSize+cellSize-padding, 35*density+j*cellSize+padding, i*cellSize+padding, 35*density+j*cellSize+cellSize-padding, p);
					}

				}
			}

			//Check playing
			p.setStyle(Paint.Style.FILL);
			// gameState 1 shows the win message and 2 the loss message, then a line is drawn
			// between the centres of the winStart and winEnd cells.
			if(gameState>0) {
				p.setColor(Color.RED);
				p.setTextSize(15*density);
				if(gameState==1) {
					canvas.drawText(getResources().getString(R.string.you_win), 10, height-40*density, p);
				}
				if(gameState==2) {
					canvas.drawText(getResources().getString(R.string.you_lost), 10, height-40*density, p);
				}
				//Draw Line
			 	int halfCell = cellSize/2;

			 	p.setStrokeWidth(2*density);
			 	p.setStyle(Paint.Style.STROKE);
			 	canvas.drawLine((winStart.x*cellSize)+halfCell, 35*density+(winStart.y*cellSize)+halfCell, (winEnd.x*cellSize)+halfCell, 35*density+(winEnd.y*cellSize)+halfCell, p);

			 	p.setStrokeWidth(0*density);
			 	p.setStyle(Paint.Style.FILL);
			}
			p.setTextSize(10*density);
			if(swarm!=null) {
				p.setColor(Color.RED);
				// Search statistics for the current swarm, labelled with the method name at
				// methodIndex.
				canvas.drawText(methodNames[methodIndex]+" Time: "+(swarm.getTotalTimeMillis())+" ms.", 10,  height-(20*density), p);
				canvas.drawText("Migration: "+swarm.maxRounds+"/"+swarm.migrationRound+" nF(): "+ai.getCallCount(), 10,  height-(8*density), p);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onTouchEvent(MotionEvent ev) {

			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// Only ACTION_DOWN counts, and only while the game is still in progress.
			if(ev.getAction()==MotionEvent.ACTION_DOWN) {
				if(gameState==0) {  //Not finished yet
					//Only touches inside the board area
					if((x>0) && (x<width) && (y>(35*density)) && (y<(35*density)+(boardRows*cellSize))) {
						// x and cellSize are both ints, so this is integer division, e.g. x=150
						// with cellSize 72 gives column 2.
						int cellX = (int)  Math.floor(x/cellSize);
						int cellY = (int)  Math.floor((y-35*density)/cellSize);
						// Rounding can leave width wider than the grid: width 1085 gives cellSize
						// 72, so x=1082 maps to column 15, which this check rejects. Occupied
						// cells are ignored too.
						if(cellX<boardColumns && board[cellX][cellY]==0) {
							touchDelay=0;
							board[cellX][cellY]=1;
							hoverCell.set(-1, -1);
							//Check end of game 
							Map<Integer, Float> move = new HashMap<Integer, Float>(0);
							move.put(0, (float)cellX);
							move.put(1, (float)cellY);
							// findWinningLine returns the new gameState for the move just placed.
							gameState = ai.findWinningLine(move);
							// The qualified name reads the activity's static search flag, not
							// GameView's redraw flag of the same name; a new device search starts
							// only when the game continues and none is already running.
							if((gameState==0) && (!Soma_Tictactoe.running)) {
								startGame();
							}
							return false;
						}
					}
					// Any tap that does not produce a move clears the hover highlight.
					hoverCell.set(-1, -1);
				}
			}
			return true;
		}

	}

	/** Promenne **/

    //Timing
	double touchDelay;
    PowerManager powerManager = null;
	/**
	 * Acquired in onResume and released in onPause, keeping the screen dimmed but on while the
	 * game is in front.
	 */
	PowerManager.WakeLock wakeLock=null;

	/**
	 * (-1,-1) matches no cell, so nothing is highlighted.
	 */
	static Point hoverCell = new Point(-1,-1);
	static Point lastDeviceMove = new Point(-1,-1);

	/**
	 * Indexed board[column][row]: 0 empty, 1 player cross, 2 device circle. Allocated in onCreate
	 * before the view and newGame use it.
	 */
	static int[][] board = null;
	static int boardColumns = 15;
	static int boardRows = 15;
	/**
	 * -1 until the first onDraw derives it from the canvas width.
	 */
	int cellSize = -1;

	static Context appContext;
	static GameView gameView;

	//AI
	static int gameState=0;
	static Point winStart = new Point(-1,-1);
	static Point winEnd = new Point(-1,-1);
	static e0 analytics = null;
	static HeuristicAgent ai = null;
	static PopulationMigrator swarm = null;

	//SOMA settings

	static float pathLength = 3;
	static float step = (float) 0.11;
	static float randomTransferRate = (float) 0.1;
	static int popSize = 20;

	/** Migration method **/
	static int methodIndex = 0;
	String[] methodNames = null;


	static boolean showAgents = false;

	// Number of migrations
	static int maxMigrations = 10;

	static ProgressDialog waitDialog;
	/**
	 * True from startGame until playDeviceMove, so only one device search runs at a time.
	 */
	static boolean running = false;

	String trackingId = "UA-00000000-0";
	RelativeLayout gameContainer =null;

	/** Functions **/
	public static void playDeviceMove(int x, int y) {
		running = false;
		board[x][y]=2;  //Set Computer
		lastDeviceMove.set(x, y); //Save the last device pos
		hoverCell.set(-1, -1);
		Map<Integer, Float> move = new HashMap<Integer, Float>(0);
		move.put(0, (float)x);
		move.put(1, (float)y);
		gameState = ai.findWinningLine(move);
	}

	public static void log(String m) {
		// Output appears only when showAgents is enabled.
		if(showAgents) Log.v("LOG", "SOMA="+m);
	}

	public static void newGame(boolean deviceFirst) {

		//Create new map
		for(int x=0;x<boardColumns;x++) {
			for(int y=0;y<boardRows;y++) {
				board[x][y]=0;
			}
		}

		//New game
		lastDeviceMove.set(-1, -1);
		hoverCell.set(-1, -1);
		// Clearing swarm hides the statistics and agent overlay until the next search.
		swarm  =null;
		gameState=0;
		winStart.set(-1, -1);
		winEnd.set(-1, -1);

		if(deviceFirst) {
			// 15/2 is integer division, so the device opens at cell (7,7).
			playDeviceMove(boardColumns/2, boardRows/2);
		}
	}

	//Load and save settings
	public void loadSettings() {
		// Defaults here match the field initialisers, so a first run behaves like the built-in
		// settings.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		methodIndex = settings.getInt("method", 0);

		pathLength = settings.getFloat("PathLength", (float) 3);
		step = settings.getFloat("Step", (float) 0.11);
		randomTransferRate = settings.getFloat("PRT", (float) 0.1);

		popSize = settings.getInt("PopSize", 20);
		maxMigrations = settings.getInt("Migrace", 10);

		showAgents = settings.getBoolean("Showagents", false);
	}

	public void saveSettings() { //Persistentní ukládací data
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("method", methodIndex);

		editor.putFloat("PathLength", pathLength);
		editor.putFloat("Step", step);
		editor.putFloat("PRT", randomTransferRate);

		editor.putInt("PopSize", popSize);
		editor.putInt("Migrace", maxMigrations);

		editor.putBoolean("Showagents", showAgents);

		// commit writes synchronously and its boolean result is not checked.
		editor.commit(); //Send data
	}

	//Show the blocking wait dialog
	public void showWaitDialog() {
		// Indeterminate and non-cancelable, so the user waits for the search to finish.
		waitDialog = ProgressDialog.show(this, "Please wait", "One moment please...", true);
		waitDialog.setCancelable(false);
	}

	public void openSettings() {
		Intent setup = new Intent(appContext, Setup.class);
		Bundle extras = new Bundle();

		extras.putInt("method", methodIndex);
		extras.putFloat("PathLength", pathLength);
		extras.putFloat("Step", step);
		extras.putFloat("PRT", randomTransferRate);
		extras.putInt("PopSize", popSize);
		extras.putInt("Migrace", maxMigrations);
		extras.putBoolean("Showagents", showAgents);
		setup.putExtras(extras);
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(setup, 1);

		log("Show_setup()");
	}
	public void startGame() {
		if(!running) {
			running=true;

			//Prepare the swarm
			swarm = new PopulationMigrator(pathLength, step, randomTransferRate, popSize, maxMigrations);

			//Show the wait dialog
			showWaitDialog();

			//Reset the heurisitic call count
			ai.resetCallCount();

			/** Apply selected migration method **/
			if(methodIndex==0) { //To Leeader
				swarm.migrateToLeader(1);
			}
			if(methodIndex==1) { //All to All
				swarm.migrateAllToAll(1);
			}
			if(methodIndex==2) { //Sequentially to all
				swarm.migrateAllToAllSequential(1);
			}
			if(methodIndex==3) { //To Rand leader
				swarm.migrateToRandomLeader(1);
			}

		}
	}

	/** Activity control functions **/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult - start");
		if (requestCode == 1) {
			// Any result other than RESULT_OK leaves the current settings untouched; accepted ones
			// are persisted at once.
			if (resultCode == RESULT_OK) {
				methodIndex = data.getIntExtra("method", 0);

				pathLength = data.getFloatExtra("PathLength", (float) 3);
				step = data.getFloatExtra("Step", (float) 0.11);
				randomTransferRate = data.getFloatExtra("PRT", (float) 0.1);

				popSize = data.getIntExtra("PopSize", 20);

				maxMigrations = data.getIntExtra("Migrace", 10);

				showAgents = data.getBooleanExtra("Showagents", false);

				saveSettings();
			}
		}
		log("onActivityResult - end");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { //First create activity
		log("onCreate() -- start");
		setContentView(R.layout.activity_main);

		gameContainer=findViewById(R.id.game_view);
		methodNames = getResources().getStringArray(R.array.soma_meth);

		loadSettings(); //Load saved settings

		// The board is sized from boardColumns and boardRows and must exist before GameView draws
		// it and before newGame clears it.
		board = new int[boardColumns][boardRows];
		ai = new HeuristicAgent();



		appContext = this;
		gameView = new GameView(this);
		gameContainer.addView(gameView);

		analytics = r.d(this).f(trackingId);

		// SCREEN_DIM_WAKE_LOCK keeps the screen on at reduced brightness while held.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		/** Get power service for application **/
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SOMA");


		// Starts with the player moving first.
		newGame(false);
		super.onCreate(savedInstanceState);
		log("onCreate() -- end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		log("onDestroy() -- start");
		w screenView = w.b();
		screenView.c("&cd", "/On-Destroy");
		analytics.a(screenView.a());
		// Ends the whole process, so the static board, settings and search state go with it.
		android.os.Process.killProcess(android.os.Process.myPid());  
        System.exit(0);  
		log("onDestroy() -- end");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Both new-game items reset the board; the second also lets the device open at the
			// centre cell.
			case R.id.action_start_new_game_player_first:
				newGame(false);
				return true;
			case R.id.action_start_new_game_device_first:
				newGame(true);
				return true;
			case R.id.action_settings:
				openSettings();
				return true;
			case R.id.action_close:
				finish();
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		log("onPause() -- start");
		// Stops the redraw loop after letting the wake lock go; onResume undoes both in reverse.
		wakeLock.release(); //Go to sleep
		gameView.pause();
		log("onPause() -- end");
		super.onPause();
	}

	@Override
	public void onResume() {
		log("onResume() -- start");
		wakeLock.acquire();
		gameView.resume();
		log("onResume() -- end");
		super.onResume();
	}

	@Override
	public void onStart() {
		log("onStart() -- start");
		w screenView = w.b();
		screenView.c("&cd", "/On-Start");
		analytics.a(screenView.a());
		log("onStart() -- end");
		super.onStart();
	}


	@Override
	public void onStop() {
		// Only logs, and log prints only while showAgents is on.
		log("onStop() -- start");
		log("onStop() -- end");
		super.onStop();
	}
}
