/*
 * Picks a board cell with a population search: each agent holds a two-entry map (key 0 column, key
 * 1 row), scored by Soma_Tictactoe.ai.evaluate. The constructor seeds agents on random free cells
 * of Soma_Tictactoe.board and records the best as leader. Each migrate method then starts one
 * round of AsyncTasks that move agents in steps toward another agent and stage any better-scoring
 * cell. The callback of the last task commits, re-elects the leader, and then either passes the
 * leader's cell to Soma_Tictactoe.playDeviceMove or, in automatic mode, starts the next round. The
 * four migrate methods differ in who moves toward whom, when staged results are committed and how
 * the next leader is picked.
 */
package cz.zalrazo.soma_tictactoe;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Background tasks and their main-thread callbacks share the fields below. completedTasks is reset
 * by every migrate call, so the end-of-round check assumes only one round is in flight at a time.
 */
public final class PopulationMigrator extends Handler {
    /**
     * Starts at 0 and initPopulation raises it to 1. So with maxRounds N, at most N-1 migrate
     * rounds run before migrationRound reaches N and the guard in the migrate methods stops
     * further rounds.
     */
    int migrationRound = 0;
    int populationSize;
    int maxRounds;
    /**
     * Stays -1 until updateLeader first records an agent. Every migrate method goes to its else
     * branch while it is -1.
     */
    int leaderIndex;
    /**
     * Score of the agent at leaderIndex as last recorded. updateLeader compares new scores against
     * it, and migrateToRandomLeader overwrites it with the randomly drawn agent's score.
     */
    double leaderFitness;
    /**
     * Upper bound of the step factor used when moving toward a leader. A factor above 1 overshoots
     * past the leader's coordinate, and the bounds checks in the tasks then decide whether the
     * result is kept.
     */
    float rangeLimit;
    /**
     * Must be above zero, or the step loop in every background task never ends.
     */
    float rangeStep;
    /**
     * Chance, per coordinate and per step, that the coordinate moves. random.nextFloat() in [0, 1)
     * is compared against it, so 0 never moves a coordinate and 1 or more always moves it.
     */
    float crossoverRate;
    /**
     * Number of map keys per agent. Key 0 is checked against boardColumns and key 1 against
     * boardRows.
     */
    int dimensionCount = 2;
    /**
     * Counts the finished tasks of the current round. It is incremented only in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    int completedTasks;

    /**
     * Maps agent index to state. initPopulation fills keys 0..populationSize-1, or leaves the map
     * empty when the board has no free cell.
     */
    Map<Integer, MigrationState> population = null;
    /**
     * Sum, over finished rounds, of the time from the migrate call to the callback of its last
     * task.
     */
    long totalTimeMillis = 0;
    long startTimeMillis = 0;

    /**
     * Free cells are read from Soma_Tictactoe.board only during construction, through
     * initPopulation. Later rounds reject occupied cells but never pick up cells freed after this
     * point.
     */
    public PopulationMigrator(float rangeLimit, float rangeStep, float crossoverRate, int populationSize, int maxRounds){
        population = new HashMap<>(0);
        this.rangeLimit = rangeLimit;
        this.rangeStep = rangeStep;
        this.crossoverRate = crossoverRate;
        this.populationSize = populationSize;
        this.maxRounds = maxRounds;
        this.dimensionCount = 2;
        this.migrationRound = 0;
        // -1 lets the first updateLeader call accept any score.
        this.leaderIndex = -1;
        this.totalTimeMillis = 0;
        this.startTimeMillis = 0;

        // Runs after every field above is set, because it reads populationSize and dimensionCount
        // and calls updateLeader.
        initPopulation();
    }

    /**
     * Writes only while Soma_Tictactoe.showAgents is set, at verbose level under the tag LOG.
     */
    public static void log(String message) {
        if(Soma_Tictactoe.showAgents)
            Log.v("LOG", "ALGORITMUS=" + message);
    }

    /**
     * Rounds a uniform float from [min, max) to the nearest int, so both ends are reachable but
     * get half weight. For min 0 and max 3, 0 comes from [0, 0.5) and 3 from [2.5, 3), each with
     * chance 1/6, while 1 and 2 each get 1/3. A new Random is made on every call.
     */
    public static int randomInt(float min, float max) {
        Random rand = new Random();
        return Math.round(rand.nextFloat() * (max - min) + min);
    }

    /**
     * Draws cells with replacement, so two agents may start on the same cell. Each agent is scored
     * once here and may become the leader.
     */
    public void initPopulation() {
        log("Generuji n\ufffdhodn\ufffd populaci");
        log("Velikost populace: " + populationSize);

        // collect all free cells of the board
        List<Point> free_points = new ArrayList<>();
        // The board is indexed [column][row], and 0 marks a free cell.
        for (int x = 0; x < Soma_Tictactoe.boardColumns; x++) {
            for (int y = 0; y < Soma_Tictactoe.boardRows; y++) {
                if (Soma_Tictactoe.board[x][y] == 0) {
                    free_points.add(new Point(x, y));
                }
            }
        }

        // free_points never shrinks, so this loop places all populationSize agents or, on a full
        // board, none at all.
        for (int agentIndex = 0; agentIndex < populationSize && free_points.size() > 0; agentIndex++) {
            Map<Integer, Float> initialMap = new HashMap<>(0);
            // Gives an index in 0..size-1. With one free cell both bounds are 0, so that cell is
            // always picked.
            int randomIndex = randomInt(0.0f, free_points.size() - 1);
            initialMap.put(0, (float) free_points.get(randomIndex).x);
            initialMap.put(1, (float) free_points.get(randomIndex).y);
            double fxy = Soma_Tictactoe.ai.evaluate(initialMap);
            log("Bod " + free_points.get(randomIndex).x + "," + free_points.get(randomIndex).y + "  = " + fxy);
            population.put(agentIndex, new MigrationState(initialMap, fxy));
            // The first agent becomes leader, and later ones replace it only with a strictly
            // higher score.
            updateLeader(agentIndex, fxy);
        }

        // Counts the seeding as round 1, which the maxRounds guard in the migrate methods
        // includes.
        migrationRound++;
        String DNAstring = "";
        // With no agent placed there is no leader to show.
        if (this.leaderIndex > -1)
        for (int i = 0; i < dimensionCount; i++) {
            DNAstring += " Par_" + i + ": " + population.get(this.leaderIndex).getCurrentMap().get(i);
        }
        log("Migrace round: " + migrationRound + " Leader index: " + this.leaderIndex + " Leader F(xy): " + this.leaderFitness);
        log("Leader : " + DNAstring);

    }


    public long getTotalTimeMillis() {
        return this.totalTimeMillis;
    }

    /**
     * Runs one round in which every agent migrates toward every other agent. That is one task per
     * ordered pair, so populationSize 4 gives 4 * 3 = 12 tasks. Tasks read committed positions;
     * better cells are only staged, and all of them are committed together when the last task
     * reports back. automatic 1 chains rounds while the wait dialog is showing; automatic 0 plays
     * a move after this one round.
     */
    public void migrateAllToAll(final int automatic){
        // Reset on every call, so totalTimeMillis grows by one round at a time, measured from here
        // to the last callback.
        startTimeMillis = System.currentTimeMillis();
        Soma_Tictactoe.running = true;
        // With no leader yet, or once maxRounds is reached, no task starts: running is cleared and
        // the dialog is closed.
        if(this.leaderIndex > -1 && this.migrationRound < this.maxRounds){
            //rozmístění processů
            this.completedTasks = 0;
            // With populationSize 1 no pair exists. No task starts and onPostExecute never runs,
            // so this round neither ends nor plays a move.
            for (int individual = 0; individual < populationSize; individual++) {
                for (int migrate_to = 0; migrate_to < populationSize; migrate_to++) {
                    if(migrate_to == individual) continue;
                    // Arguments are passed as (migrate_to, individual, automatic) and unpacked in
                    // that order in doInBackground.
                    new AsyncTask<Integer, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Integer... params) {
                            int migrate_to = params[0];
                            int individual = params[1];
                            final int auto = params[2];
                            // each individual serves as this task's leader in turn
                            int leaderIndex = individual;
                            Random random = new Random();
                            // The + rangeStep bound lets step reach rangeLimit itself: rangeLimit
                            // 1 and rangeStep 0.5 give steps 0, 0.5 and 1.0. Step 0 reproduces the
                            // current cell, so it never marks a candidate as new.
                            for (float step = 0.0f; step < rangeLimit + rangeStep; step = step + rangeStep) {
                                Map<Integer, Float> newIndividual = new HashMap<>(0);
                                boolean isNewIndividual = false;
                                for (int i = 0; i < dimensionCount; i++) {
                                    // Each step starts again from migrate_to's current coordinate.
                                    // The steps therefore sample points along the line toward the
                                    // leader instead of adding up.
                                    float thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    if (random.nextFloat() < crossoverRate) {
                                        // Moves the fraction step of the way to the leader's
                                        // coordinate. From column 1 toward column 3, step 0.5
                                        // gives 2 and step 1.0 gives 3.
                                        thisParameter += (population.get(leaderIndex).getCurrentMap().get(i) - thisParameter) * step;
                                    }
                                    // Snaps the value to a whole cell index; Math.round rounds
                                    // halves up, so 1.5 becomes 2.
                                    thisParameter = Math.round(thisParameter);
                                    // An off-board coordinate falls back to the current value
                                    // instead of being clamped. With boardColumns 3, column 1
                                    // moving toward 3 at step 1.5 gives 4, which falls back to 1.
                                    if (0 > thisParameter) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    } else if ((thisParameter >= Soma_Tictactoe.boardColumns) && (i == 0)) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    } else if ((thisParameter >= Soma_Tictactoe.boardRows) && (i == 1)) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    }
                                    // The candidate counts as new if either coordinate moved, even
                                    // if only one did.
                                    if (thisParameter != population.get(migrate_to).getCurrentMap().get(i)) {
                                        isNewIndividual = true;
                                    }
                                    newIndividual.put(i, thisParameter);
                                }

                                // occupied cell: keep the current position
                                if(Soma_Tictactoe.board[Math.round(newIndividual.get(0))][Math.round(newIndividual.get(1))] > 0)
                                {
                                    // The candidate reverts to migrate_to's current cell.
                                    // isNewIndividual is not reset, so that cell may still be
                                    // evaluated below.
                                    newIndividual.clear();
                                    newIndividual.putAll(population.get(migrate_to).getCurrentMap());
                                }
                                if (isNewIndividual) {
                                    // evaluate is called only for candidates that differ from the
                                    // current cell. The result is staged only when it is strictly
                                    // above migrate_to's getNewFxy value.
                                    double newFxy = Soma_Tictactoe.ai.evaluate(newIndividual);
                                    if (newFxy > population.get(migrate_to).getNewFxy()) {
                                        population.get(migrate_to).stageMigration(newIndividual, newFxy);
                                    }
                                }
                            }
                            // Returns the automatic flag so that onPostExecute receives it as
                            // auto.
                            return auto;
                        }

                        @Override
                        protected void onPostExecute(Integer auto) {
                            // Only the callback that brings the count to populationSize *
                            // (populationSize-1) ends the round. Every earlier callback just
                            // increments the count.
                            completedTasks++;
                            if (completedTasks == populationSize * (populationSize-1)) {
                                totalTimeMillis += (System.currentTimeMillis() - startTimeMillis);
                                log("AllToAll konec" + ((populationSize * (populationSize-1))));
                                String DNAstring = "";
                                // The round is counted before the leader is re-elected, so the
                                // checks below see the new round number.
                                migrationRound++;
                                  for (int individual = 0; individual < populationSize; individual++) {
                                    // Each agent's staged result is committed before its score is
                                    // read for the leader election.
                                    population.get(individual).commitMigration();
                                    DNAstring = "";
                                    for (int i = 0; i < dimensionCount; i++) {
                                        DNAstring += " Par_" + i + ": " + population.get(individual).getCurrentMap().get(i);
                                    }
                                    // leaderIndex carries over from earlier rounds and changes
                                    // only on a strictly higher getFxy.
                                    updateLeader(individual, population.get(individual).getFxy());
                                    log(individual + ") " + DNAstring + " F(xy): " + population.get(individual).getFxy());
                                  }
                                DNAstring = "";
                                // The leader is logged only after a manual round or after the
                                // round that reaches maxRounds.
                                if(migrationRound == maxRounds || auto == 0) {
                                for (int i = 0; i < dimensionCount; i++) {
                                    DNAstring += " Par_" + i + ": " + population.get(leaderIndex).getCurrentMap().get(i);
                                }
                                    log("Migrace round: " + migrationRound + " Leader index: " + leaderIndex + " Leader F(xy): " + leaderFitness);
                                    log("Leader : " + DNAstring);
                                }
                                // Operator precedence groups this as auto == 0 || (auto == 1 &&
                                // last round) || (auto == 1 && dialog hidden). A move is therefore
                                // played after a manual round, after the last round, or once the
                                // wait dialog is no longer showing.
                                if (auto == 0 || (auto == 1 && migrationRound == maxRounds || auto == 1 && !Soma_Tictactoe.waitDialog.isShowing()) ) {
                                    // running is cleared here only before the final round. When
                                    // migrationRound equals maxRounds it stays true until a later
                                    // migrate call reaches the else branch.
                                    if(migrationRound < maxRounds) {
                                        Soma_Tictactoe.running = false;
                                    }
                                    // The leader's coordinates are rounded back to ints and passed
                                    // as column, then row.
                                    Soma_Tictactoe.playDeviceMove(Math.round(population.get(leaderIndex).getCurrentMap().get(0)), Math.round(population.get(leaderIndex).getCurrentMap().get(1)));
                                    if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                                        Soma_Tictactoe.waitDialog.dismiss();
                                    }
                                }
                                // For auto 0 or 1, exactly one of the two outcomes happens: the
                                // branch above plays a move, or this branch starts the next round.
                                // Both never happen in the same callback.
                                if (auto == 1 && migrationRound < maxRounds && Soma_Tictactoe.waitDialog.isShowing()) {
                                    migrateAllToAll(auto);
                                }
                            }

                        }
                    }.execute(migrate_to, individual, automatic);
                }
            }
        } else {
            // Reached when no agent was placed or when migrationRound has already reached
            // maxRounds. No move is played.
            Soma_Tictactoe.running = false;
            if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                Soma_Tictactoe.waitDialog.dismiss();
            }
        }
    }

    /**
     * Uses the same pairs and stepping as migrateAllToAll, but each task commits its agent as it
     * finishes. Tasks that finish later can read positions already moved in this round, and the
     * end-of-round callback only re-elects the leader.
     */
    public void migrateAllToAllSequential(final int automatic) {
        startTimeMillis = System.currentTimeMillis();
        Soma_Tictactoe.running = true;
        if (this.leaderIndex > -1 && this.migrationRound < this.maxRounds) {
            //rozmístění processů
            this.completedTasks = 0;
            for (int individual = 0; individual < populationSize; individual++) {
                for (int migrate_to = 0; migrate_to < populationSize; migrate_to++) {
                    if (migrate_to == individual) continue;
                    new AsyncTask<Integer, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Integer... params) {
                            int migrate_to = params[0];
                            int individual = params[1];
                            final int auto = params[2];
                            // each individual serves as this task's leader in turn
                            int leaderIndex = individual;
                            Random random = new Random();
                            for (float step = 0.0f; step < rangeLimit + rangeStep; step = step + rangeStep) {
                                Map<Integer, Float> newIndividual = new HashMap<>(0);
                                boolean isNewIndividual = false;
                                for (int i = 0; i < dimensionCount; i++) {
                                    // Unlike migrateAllToAll, this read can see a cell committed
                                    // by a task that finished earlier in this round.
                                    float thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    if (random.nextFloat() < crossoverRate) {
                                        thisParameter += (population.get(leaderIndex).getCurrentMap().get(i) - thisParameter) * step;
                                    }
                                    thisParameter = Math.round(thisParameter);
                                    if (0 > thisParameter) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    } else if ((thisParameter >= Soma_Tictactoe.boardColumns) && (i == 0)) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    } else if ((thisParameter >= Soma_Tictactoe.boardRows) && (i == 1)) {
                                        thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                    }
                                    if (thisParameter != population.get(migrate_to).getCurrentMap().get(i)) {
                                        isNewIndividual = true;
                                    }
                                    newIndividual.put(i, thisParameter);
                                }

                                // occupied cell: keep the current position
                                if (Soma_Tictactoe.board[Math.round(newIndividual.get(0))][Math.round(newIndividual.get(1))] > 0) {
                                    newIndividual.clear();
                                    newIndividual.putAll(population.get(migrate_to).getCurrentMap());
                                }
                                if (isNewIndividual) {
                                    double newFxy = Soma_Tictactoe.ai.evaluate(newIndividual);
                                    // The candidate is compared against getNewFxy as in
                                    // migrateAllToAll, and the commit follows within this same
                                    // task.
                                    if (newFxy > population.get(migrate_to).getNewFxy()) {
                                        population.get(migrate_to).stageMigration(newIndividual, newFxy);
                                    }
                                }
                            }
                            // commit right after this migration, not at the end of the round
                            population.get(migrate_to).commitMigration();
                            return auto;
                        }

                        @Override
                        protected void onPostExecute(Integer auto) {
                            completedTasks++;
                            // The round ends after the same number of callbacks as
                            // migrateAllToAll, one per ordered pair.
                            if (completedTasks == populationSize * (populationSize - 1)) {
                                totalTimeMillis += (System.currentTimeMillis() - startTimeMillis);
                                log("AllToAll konec" + ((populationSize * (populationSize - 1))));
                                String DNAstring = "";
                                migrationRound++;
                                for (int individual = 0; individual < populationSize; individual++) {
                                    DNAstring = "";
                                    for (int i = 0; i < dimensionCount; i++) {
                                        DNAstring += " Par_" + i + ": " + population.get(individual).getCurrentMap().get(i);
                                    }
                                    // Scores are read without another commit, since each task
                                    // committed its agent as it finished.
                                    updateLeader(individual, population.get(individual).getFxy());
                                    log(individual + ") " + DNAstring + " F(xy): " + population.get(individual).getFxy());
                                }
                                DNAstring = "";
                                if (migrationRound == maxRounds || auto == 0) {
                                    for (int i = 0; i < dimensionCount; i++) {
                                        DNAstring += " Par_" + i + ": " + population.get(leaderIndex).getCurrentMap().get(i);
                                    }
                                    log("Migrace round: " + migrationRound + " Leader index: " + leaderIndex + " Leader F(xy): " + leaderFitness);
                                    log("Leader : " + DNAstring);
                                }
                                // Uses the same move rules as migrateAllToAll; only the chained
                                // call below differs.
                                if (auto == 0 || (auto == 1 && migrationRound == maxRounds || auto == 1 && !Soma_Tictactoe.waitDialog.isShowing())) {
                                    if (migrationRound < maxRounds) {
                                        Soma_Tictactoe.running = false;
                                    }
                                    Soma_Tictactoe.playDeviceMove(Math.round(population.get(leaderIndex).getCurrentMap().get(0)), Math.round(population.get(leaderIndex).getCurrentMap().get(1)));
                                    if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                                        Soma_Tictactoe.waitDialog.dismiss();
                                    }
                                }
                                if (auto == 1 && migrationRound < maxRounds && Soma_Tictactoe.waitDialog.isShowing()) {
                                    // Chains to the sequential variant, so automatic rounds keep
                                    // the commit-per-task behaviour.
                                    migrateAllToAllSequential(auto);
                                }
                            }

                        }
                    }.execute(migrate_to, individual, automatic);
                }
            }
        } else {
            // Reached with no leader or with every round used up, as in migrateAllToAll.
            Soma_Tictactoe.running = false;
            if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                Soma_Tictactoe.waitDialog.dismiss();
            }
        }
    }

    /**
     * Runs one round in which every agent except the current leader walks toward the leader held
     * in the leaderIndex field. That makes populationSize - 1 tasks, so 4 agents give 3 tasks.
     * Results are staged and committed together at the end, the leader is re-elected by score, and
     * unlike the all-to-all variants the leader is logged after every round.
     */
    public void migrateToLeader(final int automatic) {
        startTimeMillis = System.currentTimeMillis();
        Soma_Tictactoe.running = true;
        if (this.leaderIndex > -1 && this.migrationRound < this.maxRounds) {
            //rozmístění processů
            this.completedTasks = 0;
            for (int individual = 0; individual < populationSize; individual++) {
                // The leader does not move this round.
                if (individual == this.leaderIndex) continue;
                new AsyncTask<Integer, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        int migrate_to = params[0];
                        // This variant passes only two arguments: the agent to move and the
                        // automatic flag.
                        final int auto = params[1];
                        Random random = new Random();
                        for (float step = 0.0f; step < rangeLimit + rangeStep; step = step + rangeStep) {
                            Map<Integer, Float> newIndividual = new HashMap<>(0);
                            boolean isNewIndividual = false;
                            for (int i = 0; i < dimensionCount; i++) {
                                float thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                if (random.nextFloat() < crossoverRate) {
                                    // leaderIndex here is the field. It changes only in the
                                    // callback that ends the round, after every task has finished,
                                    // so all tasks of a round aim at the same leader.
                                    thisParameter += (population.get(leaderIndex).getCurrentMap().get(i) - thisParameter) * step;
                                }
                                thisParameter = Math.round(thisParameter);
                                if (0 > thisParameter) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                } else if ((thisParameter >= Soma_Tictactoe.boardColumns) && (i == 0)) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                } else if ((thisParameter >= Soma_Tictactoe.boardRows) && (i == 1)) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                }
                                if (thisParameter != population.get(migrate_to).getCurrentMap().get(i)) {
                                    isNewIndividual = true;
                                }
                                newIndividual.put(i, thisParameter);
                            }

                            // occupied cell: keep the current position
                            if (Soma_Tictactoe.board[Math.round(newIndividual.get(0))][Math.round(newIndividual.get(1))] > 0) {
                                newIndividual.clear();
                                newIndividual.putAll(population.get(migrate_to).getCurrentMap());
                            }
                            if (isNewIndividual) {
                                double newFxy = Soma_Tictactoe.ai.evaluate(newIndividual);
                                if (newFxy > population.get(migrate_to).getNewFxy()) {
                                    population.get(migrate_to).stageMigration(newIndividual, newFxy);
                                }
                            }
                        }
                        return auto;
                    }

                    @Override
                    protected void onPostExecute(Integer auto) {
                        completedTasks++;
                        // The round ends after populationSize - 1 callbacks, one per non-leader
                        // agent.
                        if (completedTasks == (populationSize - 1)) {
                            log("Ukon\ufffdeno " + completedTasks + " / " + (populationSize - 1) + " / " + auto);
                            migrationRound++;
                            totalTimeMillis += (System.currentTimeMillis() - startTimeMillis);
                            String DNAstring = "";
                            for (int individual = 0; individual < populationSize; individual++) {
                                population.get(individual).commitMigration();
                                DNAstring = "";
                                for (int i = 0; i < dimensionCount; i++) {
                                    DNAstring += " Par_" + i + ": " + population.get(individual).getCurrentMap().get(i);
                                }
                                // If no agent beats the recorded leader score, the same leader is
                                // kept for the next round.
                                updateLeader(individual, population.get(individual).getFxy());
                                log(individual + ") " + DNAstring + " F(xy): " + population.get(individual).getFxy());
                            }
                            DNAstring = "";
                            for (int i = 0; i < dimensionCount; i++) {
                                DNAstring += " Par_" + i + ": " + population.get(leaderIndex).getCurrentMap().get(i);
                            }
                            log("Migrace round: " + migrationRound + " Leader index: " + leaderIndex + " Leader F(xy): " + leaderFitness);
                            log("Leader : " + DNAstring);
                            // Uses the same move and continuation rules as migrateAllToAll, and
                            // chains to migrateToLeader.
                            if (auto == 0 || (auto == 1 && migrationRound == maxRounds || auto == 1 && !Soma_Tictactoe.waitDialog.isShowing())) {
                                if (migrationRound < maxRounds) {
                                    Soma_Tictactoe.running = false;
                                }
                                Soma_Tictactoe.playDeviceMove(Math.round(population.get(leaderIndex).getCurrentMap().get(0)), Math.round(population.get(leaderIndex).getCurrentMap().get(1)));
                                if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                                    Soma_Tictactoe.waitDialog.dismiss();
                                }
                            }
                            if (auto == 1 && migrationRound < maxRounds && Soma_Tictactoe.waitDialog.isShowing()) {
                                migrateToLeader(auto);
                            }
                        }

                    }
                }.execute(individual, automatic);
            }
        } else {
            // Reached with no leader or with every round used up.
            Soma_Tictactoe.running = false;
            if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                Soma_Tictactoe.waitDialog.dismiss();
            }
        }
    }

    /**
     * Works like migrateToLeader, but after every round except the last the next leader is drawn
     * at random instead of being elected by score. Agents are therefore pulled toward changing
     * individuals. In a manual round that is not the last, the move is played at the drawn agent's
     * cell.
     */
    public void migrateToRandomLeader(final int automatic) {
        startTimeMillis = System.currentTimeMillis();
        Soma_Tictactoe.running = true;
        if (this.leaderIndex > -1 && this.migrationRound < this.maxRounds) {
            //rozmístění processů
            this.completedTasks = 0;
            for (int individual = 0; individual < populationSize; individual++) {
                // Skips whichever agent leaderIndex holds at launch: the draw from the previous
                // round, or the elected leader after seeding.
                if (individual == this.leaderIndex) continue;
                new AsyncTask<Integer, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        int migrate_to = params[0];
                        final int auto = params[1];
                        Random random = new Random();
                        for (float step = 0.0f; step < rangeLimit + rangeStep; step = step + rangeStep) {
                            Map<Integer, Float> newIndividual = new HashMap<>(0);
                            boolean isNewIndividual = false;
                            for (int i = 0; i < dimensionCount; i++) {
                                float thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                if (random.nextFloat() < crossoverRate) {
                                    // Aims at the leaderIndex field, which after the first round
                                    // of this method is the random draw.
                                    thisParameter += (population.get(leaderIndex).getCurrentMap().get(i) - thisParameter) * step;
                                }
                                thisParameter = Math.round(thisParameter);
                                if (0 > thisParameter) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                } else if ((thisParameter >= Soma_Tictactoe.boardColumns) && (i == 0)) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                } else if ((thisParameter >= Soma_Tictactoe.boardRows) && (i == 1)) {
                                    thisParameter = population.get(migrate_to).getCurrentMap().get(i);
                                }
                                if (thisParameter != population.get(migrate_to).getCurrentMap().get(i)) {
                                    isNewIndividual = true;
                                }
                                newIndividual.put(i, thisParameter);
                            }

                            // occupied cell: keep the current position
                            if (Soma_Tictactoe.board[Math.round(newIndividual.get(0))][Math.round(newIndividual.get(1))] > 0) {
                                newIndividual.clear();
                                newIndividual.putAll(population.get(migrate_to).getCurrentMap());
                            }
                            if (isNewIndividual) {
                                double newFxy = Soma_Tictactoe.ai.evaluate(newIndividual);
                                if (newFxy > population.get(migrate_to).getNewFxy()) {
                                    population.get(migrate_to).stageMigration(newIndividual, newFxy);
                                }
                            }
                        }
                        return auto;
                    }

                    @Override
                    protected void onPostExecute(Integer auto) {
                        completedTasks++;
                        if (completedTasks == (populationSize - 1)) {
                            log("Ukon\ufffdeno " + completedTasks + " / " + (populationSize - 1) + " / " + auto);
                            migrationRound++;
                            totalTimeMillis += (System.currentTimeMillis() - startTimeMillis);
                            String DNAstring = "";
                            for (int individual = 0; individual < populationSize; individual++) {
                                population.get(individual).commitMigration();
                                DNAstring = "";
                                for (int i = 0; i < dimensionCount; i++) {
                                    DNAstring += " Par_" + i + ": " + population.get(individual).getCurrentMap().get(i);
                                }
                                // only the last round picks the best individual, otherwise a random leader
                                if (migrationRound == maxRounds) {
                                    // leaderFitness here is the score recorded for the previous
                                    // round's drawn leader, so any agent scoring above it takes
                                    // over.
                                    updateLeader(individual, population.get(individual).getFxy());
                                } else {
                                    // This is redrawn once per individual in the loop, and only
                                    // the last draw stands. Any index may be chosen, including a
                                    // weaker one. leaderFitness follows the drawn individual, so
                                    // the last round's updateLeader can still pick the best.
                                    leaderIndex = randomInt(0.0f, populationSize - 1);
                                    leaderFitness = population.get(leaderIndex).getFxy();
                                }
                                log(individual + ") " + DNAstring + " F(xy): " + population.get(individual).getFxy());
                            }
                            DNAstring = "";
                            for (int i = 0; i < dimensionCount; i++) {
                                DNAstring += " Par_" + i + ": " + population.get(leaderIndex).getCurrentMap().get(i);
                            }
                            // In rounds before the last, this logs the random draw, not the
                            // best-scoring agent.
                            log("Migrace round: " + migrationRound + " Leader index: " + leaderIndex + " Leader F(xy): " + leaderFitness);
                            log("Leader : " + DNAstring);
                            if (auto == 0 || (auto == 1 && migrationRound == maxRounds || auto == 1 && !Soma_Tictactoe.waitDialog.isShowing())) {
                                if (migrationRound < maxRounds) {
                                    Soma_Tictactoe.running = false;
                                }
                                // Plays the cell of whichever agent leaderIndex holds after the
                                // loop: the best by score in the last round, otherwise the final
                                // random draw.
                                Soma_Tictactoe.playDeviceMove(Math.round(population.get(leaderIndex).getCurrentMap().get(0)), Math.round(population.get(leaderIndex).getCurrentMap().get(1)));
                                if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                                    Soma_Tictactoe.waitDialog.dismiss();
                                }
                            }
                            if (auto == 1 && migrationRound < maxRounds && Soma_Tictactoe.waitDialog.isShowing()) {
                                // Chains to the random-leader variant; each new round launches
                                // tasks toward the freshly drawn leader.
                                migrateToRandomLeader(auto);
                            }
                        }

                    }
                }.execute(individual, automatic);
            }
        } else {
            // Reached with no leader or with every round used up.
            Soma_Tictactoe.running = false;
            if (Soma_Tictactoe.waitDialog != null && Soma_Tictactoe.waitDialog.isShowing()) {
                Soma_Tictactoe.waitDialog.dismiss();
            }
        }
    }

    /**
     * Keeps the earlier agent on ties: with leader 2 at score 5, agent 3 scoring 5 leaves leader
     * 2, while 5.1 replaces it. When leaderIndex is -1 the first call wins whatever its score.
     */
    public void updateLeader(int individual, double fxy){
        if(this.leaderIndex == -1 || this.leaderFitness < fxy) {
            this.leaderIndex = individual;
            this.leaderFitness = fxy;
        }
    }
}
