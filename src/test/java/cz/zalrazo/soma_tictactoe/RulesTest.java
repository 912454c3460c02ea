/*
 * Checks the game logic below the activity: HeuristicAgent's winning-line search and cell scores,
 * PopulationMigrator's leader and search rounds, and MigrationState's staged moves. Every test
 * works on Soma_Tictactoe's static board, which emptyBoard clears before each test while also
 * installing a fresh HeuristicAgent as the shared ai. Cells are passed as maps whose key 0 holds x
 * and key 1 holds y, both as floats.
 */
package cz.zalrazo.soma_tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: the winning line, the heuristic, the leader and the staged moves. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void emptyBoard() {
		Soma_Tictactoe.board = new int[Soma_Tictactoe.boardColumns][Soma_Tictactoe.boardRows];
		Soma_Tictactoe.ai = new HeuristicAgent();
	}

	static Map<Integer, Float> cell(int x, int y) {
		Map<Integer, Float> cell = new HashMap<Integer, Float>();
		cell.put(0, (float) x);
		cell.put(1, (float) y);
		return cell;
	}

	/** Puts a line of stones from x,y in direction dx,dy and checks the line through one of them. */
	int line(int stone, int x, int y, int dx, int dy, int length, int moved) {
		// Clears the board each time, so several lines checked in one test do not add up.
		emptyBoard();
		for (int k = 0; k < length; k++) Soma_Tictactoe.board[x + k * dx][y + k * dy] = stone;
		// The result is the stone of a five-stone line through the checked cell, or 0, and
		// winStart and winEnd are read afterwards. For example, line(2, 0, 4, 1, -1, 5, 3) places
		// 2s on 0,4, 1,3, 2,2, 3,1 and 4,0, then checks cell 3,1.
		return new HeuristicAgent().findWinningLine(cell(x + moved * dx, y + moved * dy));
	}

	static void assertEnds(int x0, int y0, int x1, int y1) {
		assertEquals(new Point(x0, y0), Soma_Tictactoe.winStart);
		assertEquals(new Point(x1, y1), Soma_Tictactoe.winEnd);
	}

	@Test
	public void fiveInEachDirectionWinsUpToTheEdgeAndFourDoesNot() {
		assertEquals(1, line(1, 0, 10, 0, 1, 5, 4)); // vertical, ending on the last row
		assertEnds(0, 10, 0, 14);
		assertEquals(2, line(2, 10, 14, 1, 0, 5, 2)); // horizontal, on the last row and column
		assertEnds(10, 14, 14, 14);
		assertEquals(1, line(1, 10, 10, 1, 1, 5, 0)); // diagonal down, into the corner
		assertEnds(10, 10, 14, 14);
		assertEquals(2, line(2, 0, 4, 1, -1, 5, 3)); // diagonal up, from the first column to the first row
		assertEnds(0, 4, 4, 0);

		assertEquals(0, line(1, 0, 11, 0, 1, 4, 0)); // four on the edge
	}

	@Test
	public void cellsThatBlockOrCompleteFourRankAboveEmptyCorner() {
		// Row 5 holds four 1s on x 5 to 8 and row 9 holds four 2s on the same columns, so 9,5
		// extends the first four and 4,9 sits just before the second.
		for (int x = 5; x < 9; x++) {
			Soma_Tictactoe.board[x][5] = 1;
			Soma_Tictactoe.board[x][9] = 2;
		}
		HeuristicAgent ai = new HeuristicAgent();
		double corner = ai.evaluate(cell(0, 0));
		assertTrue(ai.evaluate(cell(9, 5)) > corner);
		assertTrue(ai.evaluate(cell(4, 9)) > corner);

		for (int stone = 1; stone < 3; stone++) { // an open three ending two cells from the edge
			emptyBoard();
			for (int x = 10; x < 13; x++) Soma_Tictactoe.board[x][7] = stone;
			// Both colours must score exactly 200 for the cell that makes four on x 10 to 13, with
			// only x 14 left before the edge.
			assertEquals(200, Soma_Tictactoe.ai.evaluate(cell(13, 7)), 0);
		}
	}

	@Test
	public void leaderChangesOnlyOnHigherFitness() {
		// An empty board gives every agent equal fitness, so agent 0 is leader.
		PopulationMigrator swarm = new PopulationMigrator(3, 1, 0.1f, 10, 10); // all equal on an empty board
		assertEquals(0, swarm.leaderIndex);
		// Equal fitness keeps the old leader; only the strictly higher value on the next call
		// moves it to index 5.
		swarm.updateLeader(5, swarm.leaderFitness);
		assertEquals(0, swarm.leaderIndex);
		swarm.updateLeader(5, swarm.leaderFitness + 1);
		assertEquals(5, swarm.leaderIndex);
	}

	/** A search that moves no agent: agent 0 on the best cell 9,5, the others on the corner. */
	static PopulationMigrator still(int agents, int rounds) {
		for (int x = 5; x < 9; x++) Soma_Tictactoe.board[x][5] = 1;
		PopulationMigrator swarm = new PopulationMigrator(3, 1, 0, agents, rounds);
		for (int agent = 0; agent < agents; agent++) {
			Map<Integer, Float> at = agent == 0 ? cell(9, 5) : cell(0, 0);
			// Replacing the agents after construction means the leader set by the constructor no
			// longer matches them, so the next two lines set it again by hand.
			swarm.population.put(agent, new MigrationState(at, Soma_Tictactoe.ai.evaluate(at)));
		}
		swarm.leaderIndex = 0;
		swarm.leaderFitness = swarm.population.get(0).getFxy();
		return swarm;
	}

	@Test
	public void searchPlaysTheBestAgentsCell() {
		still(2, 2).migrateAllToAll(0);
		// Each search runs in the background, and waitForDevice must return before lastDeviceMove
		// is read.
		GameHost.waitForDevice();
		assertEquals(new Point(9, 5), Soma_Tictactoe.lastDeviceMove);

		emptyBoard();
		still(2, 2).migrateAllToAllSequential(0);
		GameHost.waitForDevice();
		assertEquals(new Point(9, 5), Soma_Tictactoe.lastDeviceMove);

		emptyBoard();
		// With 100 agents, 99 start on the corner, so agent 0 is one cell among many.
		PopulationMigrator swarm = still(100, 3);
		swarm.migrateToRandomLeader(0); // a random leader, nearly always on the corner
		GameHost.waitForDevice();
		swarm.migrateToRandomLeader(0); // the last round
		GameHost.waitForDevice();
		assertEquals(new Point(9, 5), Soma_Tictactoe.lastDeviceMove);
	}

	@Test
	public void stagedMoveCountsOnlyOnceCommitted() {
		MigrationState agent = new MigrationState(cell(1, 1), 1);
		agent.stageMigration(cell(2, 3), 10);
		// After staging 2,3 with fitness 10, the agent still reports 1,1 and fitness 1 until
		// commitMigration.
		assertEquals(cell(1, 1), agent.getCurrentMap());
		assertEquals(1, agent.getFxy(), 0);
		agent.commitMigration();
		assertEquals(cell(2, 3), agent.getCurrentMap());
		assertEquals(10, agent.getFxy(), 0);
	}
}
