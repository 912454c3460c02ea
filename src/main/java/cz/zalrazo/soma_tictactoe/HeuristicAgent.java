package cz.zalrazo.soma_tictactoe;

import android.graphics.Point;
import android.util.Log;

import java.util.Map;

/**
 * Scores and checks board lines through one agent position, reading the shared board in
 * Soma_Tictactoe. callCount counts calls of findWinningLine and evaluate together.
 */
public final class HeuristicAgent {
    // private state
    private int callCount = 0;

    // methods

    /**
     * Constructor: Resets call count
     */
    public HeuristicAgent() {
        callCount = 0;

    }

    /**
     * Writes only when Soma_Tictactoe.showAgents is set, at verbose level under tag "LOG".
     */
    public static void logCall(final String funcName) {
        if (Soma_Tictactoe.showAgents) {
            Log.v("LOG", "FUNCTION=" + funcName);
        }
    }

    /**
     * Heuristic winning line finder
     * @param agent agent position (key 0 is x, key 1 is y)
     * @return 0-no complete line, 1-complete line of player 1, 2-complete line of player 2
     */
    public int findWinningLine(Map<Integer, Float> agent) {
        callCount++;

        int player1 = 0;

        // Keys 0 and 1 must be present, since unboxing a missing value throws
        // NullPointerException. Floats are rounded to the nearest cell, so 2.5 becomes 3.
        int agentX = Math.round(agent.get(0));
        int agentY = Math.round(agent.get(1));
        int x = 0, y = 0, result = 0;
        Point sVP = new Point(-1,-1);
        Point eVP = new Point(-1,-1);

        // There are four directions, each with winningLineLength offsets. Window j puts the agent
        // cell at index j, so with length 5 the horizontal windows start at agentX-0 through
        // agentX-4. Together they cover every line of that length containing the cell.
        for (int i = 0; i<4;i++){//Directions
            for (int j = 0; j < Soma_Tictactoe.winningLineLength; j++){ //WinningLine
                int fieldCnt = 0;
                int player2 = 0;
                for (int a = 0; a<Soma_Tictactoe.winningLineLength;a++){ //lenght of vector
                    if(i == 3){//diagonal up
                        x = agentX+a-j;
                        y = agentY-a+j;
                    }
                    if(i == 2){//horizontal
                        x = agentX+a-j;
                        y = agentY;
                    }
                    if(i == 1){//diagonal down
                        x = agentX+a-j;
                        y = agentY+a-j;
                    }
                    if(i == 0){//vertical
                        x = agentX;
                        y = agentY+a-j;
                    }

                    // Off-board cells are skipped. The board is indexed [column][row].
                    if (x>-1 && y>-1 && x<Soma_Tictactoe.boardColumns && y<Soma_Tictactoe.boardRows){
                        fieldCnt++;
                        if (Soma_Tictactoe.board[x][y] == 2) {
                            player2++;
                        }
                        if (Soma_Tictactoe.board[x][y] == 1) {
                            player1++;
                        }
                        if (a == 0){ //do sVP ulozim souradnice prvniho bodu vektoru
                            sVP.set(x, y);
                        }
                        if(a == Soma_Tictactoe.winningLineLength-1){ //do eVP ulozim souradnice posledniho bodu vektoru
                            eVP.set(x, y);
                        }
                    }

                }

                // Only windows lying fully on the board count, so sVP and eVP were both set in
                // this window.
                if(fieldCnt == Soma_Tictactoe.winningLineLength){
                    // result==0 keeps the first complete line found. Player 2 is tested before
                    // player 1 in the same window, and winStart/winEnd are written only once.
                    if(player2 == Soma_Tictactoe.winningLineLength && result==0) {
                        Soma_Tictactoe.winStart.set(sVP.x,sVP.y);
                        Soma_Tictactoe.winEnd.set(eVP.x,eVP.y);
                        logCall(sVP.x+", "+sVP.y+", "+eVP.x+", "+eVP.y);
                        result = 2;
                    }
                    if(player1 == Soma_Tictactoe.winningLineLength && result==0 ) {
                        Soma_Tictactoe.winStart.set(sVP.x,sVP.y);
                        Soma_Tictactoe.winEnd.set(eVP.x,eVP.y);
                        logCall(sVP.x+", "+sVP.y+", "+eVP.x+", "+eVP.y);
                        result = 1;
                    }
                }
                // player1 is declared outside the loops, so it must be cleared after every window.
                player1=0;
            }
            player1=0;
        }
        return result;
    }

    /**
     * getter for callCount
     * @return value of callCount
     */
    public int getCallCount() {
        return callCount;
    }

    /**
     * Scores the position given by the agent over all lines passing through it.
     * @param agent current agent position
     * @return score of the position
     */
    public double evaluate(Map<Integer, Float> agent) {
        // Sums score[count] for each player's stones over every fully on-board window through the
        // agent cell. Windows holding both players add 0.
        callCount++;

    int x = 0, y = 0;
    int res1=0, res2=0;

    int agentX = Math.round(agent.get(0));
    int agentY = Math.round(agent.get(1));
        // Each index is a stone count, so winningLineLength must not exceed 6 or score[] is read
        // out of range.
        int[] score = {0, 1, 10, 100, 1000, 10000, 100000};
        for (int i = 0; i < 4; i++) {//Directions
            for (int j = 0; j < Soma_Tictactoe.winningLineLength; j++) { //WinningLine
                int fieldCnt = 0;
                int player2 = 0;
                int emptyAtStart = 0, occupied1 = 0, occupied2 = 0, occupied3 = 0, occupied4 = 0, occupied5 = 0, emptyAtEnd = 0;
                int player1 = 0;

                // Runs one cell past each end of the window. a=-1 and a=winningLineLength only
                // record whether those neighbours are on board and empty, and are not counted in
                // fieldCnt.
                for (int a = -1; a < (Soma_Tictactoe.winningLineLength+1); a++) { //lenght of vector
                    if (i == 3) {//diagonal up
                        x = agentX+a-j;
                        y = agentY-a+j;
                    }
                    if (i == 2) {//horizontal
                        x = agentX+a-j;
                        y = agentY;
                    }
                    if (i == 1) {//diagonal down
                        x = agentX+a-j;
                        y = agentY+a-j;
                    }
                    if (i == 0) {//vertical
                        x = agentX;
                        y = agentY+a-j;
                    }

                    if (x>-1 && y>-1 && x<Soma_Tictactoe.boardColumns && y<Soma_Tictactoe.boardRows) {
                        if (a==-1 && Soma_Tictactoe.board[x][y] == 0){
                            emptyAtStart = 1;
                        }
                        if (a>=0 && a< Soma_Tictactoe.winningLineLength){
                            if (Soma_Tictactoe.board[x][y] == 2) {
                                player2++;
                            }
                            if (Soma_Tictactoe.board[x][y] == 1) {
                                player1++;
                            }
                            //vypocet umisteni bodu

                            if (Soma_Tictactoe.board[x][y] > 0 && a == 0){
                                // occupied1..occupied5 are set when window positions 0-4 hold a
                                // stone of either player. Positions beyond 4 are not tracked.
                                occupied1 = 1;
                            }
                            if (Soma_Tictactoe.board[x][y] > 0 && a == 1){
                                occupied2 = 1;
                            }
                            if (Soma_Tictactoe.board[x][y] > 0&& a == 2){
                                occupied3 = 1;
                            }
                            if (Soma_Tictactoe.board[x][y] > 0 && a == 3){
                                occupied4 = 1;
                            }
                            if (Soma_Tictactoe.board[x][y] > 0 && a == 4){
                                occupied5 = 1;
                            }
                            fieldCnt++;
                        }
                        if (a == Soma_Tictactoe.winningLineLength && Soma_Tictactoe.board[x][y] == 0){
                            emptyAtEnd = 1;
                        }
                    }
                } // procházení daného sloupce

                if (fieldCnt == Soma_Tictactoe.winningLineLength){

                    // A window holding stones of both players counts as zero stones for each.
                    if(player1>0 && player2>0){
                        player1=0;
                        player2=0;
                    }
                    // A three of player 2 may be scored as a two, depending on which positions are
                    // occupied and on the end cells.
                    if(player2==3){
                        if((emptyAtStart==0)&&(occupied1!=0)&&(occupied2!=0)&&(occupied3!=0)){
                            player2=2;
                        }
                        if((emptyAtEnd==0)&&(occupied3!=0)&&(occupied4!=0)&&(occupied5!=0)){
                            player2=2;
                        }
                        if((emptyAtEnd==0)&&(occupied2!=0)&&(occupied4!=0)&&(occupied5!=0)){
                            player2=2;
                        }
                        if((emptyAtEnd==0)&&(occupied1!=0)&&(occupied2!=0)&&(occupied4!=0)){
                            player2=2;
                        }
                    }
                    if(player1==3){
                        if((emptyAtStart==0)&&(occupied1!=0)&&(occupied2!=0)&&(occupied3!=0)){
                            player1=2;
                        }
                        if((emptyAtEnd==0)&&(occupied3!=0)&&(occupied4!=0)&&(occupied5!=0)){
                            player1=2;
                        }
                        if((emptyAtEnd==0)&&(occupied2!=0)&&(occupied4!=0)&&(occupied5!=0)){
                            player1=2;
                        }
                        if((emptyAtEnd==0)&&(occupied1!=0)&&(occupied2!=0)&&(occupied4!=0)){
                            player1=2;
                        }

                    }
                    // Four stones of player 2 score score[5]=10000 instead of score[4]=1000, so
                    // player 2's fours outweigh player 1's.
                    if (player2 == 4){
                        player2 = 5;
                    }
                    res2 += score[player2];
                    res1 += score[player1];
                }
            }
        } //procházení směrů úsečky

        // rs1 and rs2 are the highest score[] threshold each sum reaches, so 150 gives 3. Since
        // res1>res2 here, rs1>=rs2 always holds, and the result equals the larger sum.
        if (res1>res2){
            int rs1, rs2;
            if (res1 >= score[6]){
                rs1=6;
            } else if (res1 >= score[5]){
                rs1=5;
            } else if (res1 >= score[4]){
                rs1=4;
            } else if (res1 >= score[3]){
                rs1=3;
            } else if (res1 >= score[2]){
                rs1=2;
            } else if (res1 >= score[1]){
                rs1=1;
            } else rs1=0;

            if (res2 >= score[6]){
                rs2=6;
            } else if (res2 >= score[5]){
                rs2=5;
            } else if (res2 >= score[4]){
                rs2=4;
            } else if (res2 >= score[3]){
                rs2=3;
            } else if (res2 >= score[2]){
                rs2=2;
            } else if (res2 >= score[1]){
                rs2=1;
            } else rs2=0;

            if (rs1>=rs2){
                return res1;
            } else return res2;
        } else return res2;

    }//evaluate

    /**
     * Resets callCount
     */
    public void resetCallCount() {
        callCount = 0;
    }

}
