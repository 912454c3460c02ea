package cz.zalrazo.soma_tictactoe;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of current and pending migration state.
 */
public final class MigrationState {
    private Map<Integer, Float> currentMap = null;
    private double currentFxy = 0.0;
    private Map<Integer, Float> pendingMap = null;
    private double newFxy = 0.0;

    /**
     * Initialize both current and pending state with same values.
     *
     * @param agentMap agent map
     * @param fxy initial fitness
     */
    public MigrationState(final Map<Integer, Float> agentMap, final double fxy) {
        // Copies the map, so later changes to the caller's map reach neither state. A null map
        // throws NullPointerException.
        currentMap = new HashMap<>(agentMap);
        currentFxy = fxy;
        pendingMap = new HashMap<>(agentMap);
        newFxy = fxy;
    }

    public static void logAgent(final String message) {
        if (Soma_Tictactoe.showAgents) {
            Log.v("LOG", "AGENT=" + message);
        }
    }

    /**
     * Commit pending.
     */
    public void commitMigration() {
        logAgent("END of mifration Fxy: " + currentFxy + " newFxy: " + newFxy);
        // Copies pending into current, so the two are equal but separate afterwards. Pending stays
        // staged and newFxy keeps its value.
        currentMap = new HashMap<>(pendingMap);
        currentFxy = newFxy;
    }

    /**
     * PendingFxy getter
     *
     * @return new FXY value
     */
    public double getNewFxy() {
        return newFxy;
    }

    /**
     * CurrentFxy getter
     *
     * @return current FXY
     */
    public double getFxy() {
        return currentFxy;
    }

    /**
     * CurrentMap getter
     *
     * @return current map
     */
    public Map<Integer, Float> getCurrentMap() {
        // Returns the held map itself, not a copy. Changes made through it alter the current state
        // until the next commit.
        return currentMap;
    }

    /**
     * Stage migration.
     *
     * @param pendingMap pending map
     * @param pendingFxy pending fitness
     */
    public void stageMigration(final Map<Integer, Float> pendingMap, final double pendingFxy) {
        // Only pending is replaced. Current values change only on commitMigration.
        this.pendingMap = new HashMap<>(pendingMap);
        this.newFxy = pendingFxy;
    }
}
