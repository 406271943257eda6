/*
 * Runs one match of a four-lane race board game on a Java ME canvas: resetBoard lays out the track
 * markers, special cells and lanes, tick steps the phase machine in updateGame on a 50 ms clock,
 * and render draws the cached board, the pieces, the dice and the action trays each frame. Input
 * handlers only set flags, which the next update reads and tick then clears. A turn runs through
 * these steps: hand-over, waiting for a roll or an action, rolling, rating the four pieces, the
 * move, and then the extra-turn and win checks. Side phases handle action cells, action picks and
 * the jump cell. The lanes, the pieces, the static marker list and the static track values are
 * shared between update and drawing, and updateGame expects resetBoard to have created at least
 * one lane before it reaches phase 0.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all match state is held in instance fields. The track measurements (entry and last cells)
 * are public statics that resetBoard overwrites for the chosen board kind, so they always describe
 * the board that was reset most recently. Lanes are numbered 1 to 4, and a seat that is not used
 * is a null lane field. For that reason most loops go through laneAt and skip nulls.
 */
public final class MatchBoard
{

    /** When true, piece shadows are drawn under the pieces. */
    public static boolean showShadows = false;

    /** Reference to the main application. */
    private Assets owner = null;

    /** When true, a lane that keeps failing to leave the yard may be given a six. */
    private boolean aggressive = true;

    // move scores used when choosing a piece (higher = better)

    private int scoreNone = 0;

    /** Leaving a safe cell */
    private int scoreLeaveSafe = 1;

    /** Moving inside the home column */
    private int scoreInColumn = 2;

    /** Ordinary move */
    private int scoreMove = 3;

    /** Leaving the yard */
    private int scoreLeaveYard = 4;

    /** Moving off the start cell */
    private int scoreLeaveEntry = 5;

    /** Landing on an extra-turn cell */
    private int scoreExtraTurn = 8;

    /** Sending an opponent home */
    private int scoreCapture = 10;

    /** Landing on an action cell */
    private int scoreActionCell = 11;

    /** Entering the home column */
    private int scoreEnterColumn = 12;

    /** Landing on the jump cell */
    private int scoreJumpCell = 13;

    /** Random number generator. */
    private SeededRandom rng = new SeededRandom();

    /** True when the last move sent a piece home. */
    private boolean captured = false;

    /** Index of the last cell of the main track. */
    private int boardLength = 39;

    /** First lane object (may be null). */
    private Lane laneA = null;

    /** Second lane object (may be null). */
    private Lane laneB = null;

    /** Third lane object (may be null). */
    private Lane laneC = null;

    /** Fourth lane object (may be null). */
    private Lane laneD = null;

    /** True once the end of the game has been shown. */
    public boolean gameOver = false;

    /** Lane that won the game. */
    private Lane winningLane = null;

    /** Index of the lane whose turn it is. */
    private int activeLaneIndex = 1;

    /** Value of the die; 7 shows the roll prompt. */
    private int diceValue = 7;

    /** Rolls left in the current turn. */
    private int movesLeft = 1;

    /** True if the lane gets another turn. */
    private boolean extraTurn = false;

    /** State machine phase. */
    private int phase = 0;

    /** Countdown used while rolling the die. */
    private int phaseTimer = 10;

    /** General countdown between phases. */
    private int phaseDelay = 10;

    /** True once a lane has brought all its pieces into the home column. */
    private boolean laneWon = false;

    /** True while the die is rolling. */
    private boolean diceRolling = false;

    /** Piece picked first in a swap action. */
    private Piece heldPiece = null;

    /** True in a game of the level map. */
    private boolean levelGame = false;

    /** Level identifier. */
    private int levelIndex = -1;

    /** The only human lane, or null if there is not exactly one. */
    private Lane soleHumanLane = null;

    private boolean wasTouched = false;

    /** True while the action indicator is selected by keys. */
    private boolean actionSelected = false;

    /** True while the quit prompt is shown. */
    private boolean quitPrompt = false;

    /** True if paused. */
    public boolean paused = false;

    /** True while a screen opened from the pause menu (settings or instructions) is up. */
    public boolean submenuShown = false;

    /** True when pointer input is used. */
    private boolean pointerInput = false;

    /** Pointer coordinate. */
    private int pointerX = 0;

    /** Pointer coordinate. */
    private int pointerY = 0;

    /** True while the pointer is pressed. */
    private boolean pointerPressed = false;

    private boolean tapFlag = false;

    /** Key inputs */
    private boolean keyUp = false;

    /** Key inputs */
    private boolean keyDown = false;

    /** Key inputs */
    private boolean keyRight = false;

    /** Key inputs */
    private boolean keyLeft = false;

    /** Action input */
    private boolean actionPressed = false;

    /** Keypad pressed flag. */
    private boolean key7Pressed = false;

    /** Keypad pressed flag. */
    private boolean key9Pressed = false;

    /** Keypad pressed flag. */
    private boolean key1Pressed = false;

    /** Keypad pressed flag. */
    private boolean key3Pressed = false;

    /** Cells that can hold the jump marker. */
    private int[] jumpCells = new int[4];

    /** Track measurement. */
    public static int entryCellA = 10;

    /** Track measurement. */
    public static int entryCellB = 20;

    /** Track measurement. */
    public static int entryCellC = 30;

    /** Track measurement. */
    public static int entryCellD = 0;

    /** Track measurement. */
    public static int lastCellA = 9;

    /** Track measurement. */
    public static int lastCellB = 19;

    /** Track measurement. */
    public static int lastCellC = 29;

    /** Track measurement. */
    public static int lastCellD = 39;

    /** Cached background image. */
    private Image boardImage = null;

    /** Animation/delay settings. */
    private int computerActionPause = 30;

    /** Animation/delay settings. */
    private int humanActionPause = 30;

    /** Animation/delay settings. */
    private int rollAgainPause = 8;

    /** Animation/delay settings. */
    private int rerollTime = 15;

    /** Animation/delay settings. */
    private int extraTurnRollTime = 10;

    /** Animation/delay settings. */
    private int rollTime = 15;

    /** Animation/delay settings. */
    private int nextLanePause = 8;

    /** Animation/delay settings. */
    private int jumpPause = 10;

    /** All pieces of all lanes. */
    public Vector lanePieces = null;

    /** Countdown before the starting roll. */
    private int startWait = 20;

    /** Countdown of the starting roll animation. */
    private int startRollTime = 30;

    /** Countdown before the starting lane is announced. */
    private int announceWait = 20;

    /** Time of the last update. */
    private long lastTickTime = 0;

    /** Update interval in milliseconds. */
    private long tickInterval = 50;

    /** True until the first update. */
    private boolean firstTick = true;

    /** Index into jumpCells of the current jump cell. */
    private int jumpIndex = 0;

    /** Lane whose turn it is. */
    private Lane activeLane = null;

    /** Lane used while handing out starting rolls. */
    private Lane otherLane = null;

    /** Piece being evaluated or moved. */
    private Piece currentPiece = null;

    /** Index of the chosen piece. */
    private int chosenIndex = 1;

    /** Score of the evaluated piece. */
    private int candidateScore = 0;

    /** Best score found. */
    private int bestScore = 0;

    /** True if a piece left the yard. */
    private boolean leftYard = false;

    /** True if the move landed on an action cell. */
    private boolean landedOnAction = false;

    /** True if the move landed on the jump cell. */
    private boolean landedOnJump = false;

    /** Pieces that can be picked in an action. */
    private Vector moveList = null;

    /** Index of the picked piece in moveList. */
    private int moveIndex = 0;

    /** Drawing temps. */
    private int drawX = 0;

    /** Drawing temps. */
    private int drawY = 0;

    /** Drawing temps. */
    private int drawXa = 0;

    /** Drawing temps. */
    private int drawYa = 0;

    /** Drawing temps. */
    private int hitX = 0;

    /** Drawing temps. */
    private int hitY = 0;

    /** Blink state. */
    private boolean blinkOn = true;

    /** Blink counter. */
    private int blinkTimer = 3;

    /** Drawing temps. */
    private int lastLaneState = 1;

    /** Lift offsets of the lane trays. */
    private int[] trayLifts = new int[6];

    /** Animation counter. Range 0-3. */
    private int spriteFrame = 0;

    /** Animation counter. */
    private int spriteTimer = 3;

    /** Position of the selected action in the action tray. */
    private int lastDrawX = 0;

    /** Position of the selected action in the action tray. */
    private int lastDrawY = 0;

    /** Frame of the rolling die animation. */
    private int rollFrame = 0;

    /**
     * Creates the board model.
     *
     * @param owner
     *            the parent application
     * @param levelGame
     *            whether this is a game of the level map
     * @param levelIndex
     *            the level number
     * @param fastSpeed
     *            shorter delays when true
     */
    public MatchBoard(Assets owner, boolean levelGame, int levelIndex, boolean fastSpeed)
    {
        // Only the arguments are stored and the delay set is chosen here. Lanes, markers and the
        // first phase are made later by resetBoard.
        this.owner = owner;
        this.levelGame = levelGame;
        this.levelIndex = levelIndex;
        // fastSpeed picks one of the two delay sets in applyTimings. For example, the pause after
        // a computer action is 15 updates in fast mode and 30 otherwise.
        this.applyTimings(fastSpeed);
    }

    /**
     * Sets the delays used between phases.
     *
     * @param fast
     *            true for shorter delays
     */
    public final void applyTimings(boolean fast)
    {
        // Every value counts updateGame steps, not milliseconds. At the 50 ms step, rollTime 15
        // keeps the die rolling for about 750 ms, and the fast setting of 10 gives about 500 ms. A
        // count that was already copied into phaseTimer or phaseDelay runs on with its old value
        // until the next phase sets it again.
        if (fast)
        {
            computerActionPause = 15;
            humanActionPause = 20;
            rollAgainPause = 5;
            rerollTime = 10;
            extraTurnRollTime = 7;
            rollTime = 10;
            nextLanePause = 5;
            jumpPause = 8;
        }
        else
        {
            computerActionPause = 30;
            humanActionPause = 30;
            rollAgainPause = 8;
            rerollTime = 15;
            extraTurnRollTime = 10;
            rollTime = 15;
            nextLanePause = 8;
            jumpPause = 10;
        }
    }

    /**
     * Look up a lane object using 1-based index.
     *
     * @param index
     *            the lane id
     * @return the lane
     */
    private Lane laneAt(int index)
    {
        // Maps lane ids 1 to 4 onto the four fields. Any other id gives null, including the 0 that
        // one drawing loop passes. So does an id whose seat was left empty, so callers must check
        // the result.
        if (index == 1)
        {
            return laneA;
        }

        if (index == 2)
        {
            return laneB;
        }

        if (index == 3)
        {
            return laneC;
        }

        if (index == 4)
        {
            return laneD;
        }

        return null;
    }

    /**
     * Set the state code on all lanes.
     */
    private void setTrayState(int newState)
    {

        // Sets the same tray state on every existing lane. The win and jump paths call this first
        // and then give the active lane its own value, so that order has to stay.
        if (laneA != null)
        {
            laneA.trayState = newState;
        }

        if (laneB != null)
        {
            laneB.trayState = newState;
        }

        if (laneC != null)
        {
            laneC.trayState = newState;
        }

        if (laneD != null)
        {
            laneD.trayState = newState;
        }
    }

    /**
     * True if given lane has a piece at given cell.
     *
     * @param laneId
     *            the lane
     * @param cell
     *            the cell
     * @return status
     */
    private boolean laneHasCell(int laneId, int cell)
    {

        // Unlike the other lookups, this one does not check for a null lane. Its only callers pass
        // a piece's own laneIndex. All four pieces are compared with one cell number, whether they
        // are in the yard, on the track or in the home column; that is how a move onto an own
        // piece is refused.
        Lane l = laneAt(laneId);

        Piece p = null;

        for (int j = 1; j <= 4; j++)
        {
            p = l.pieceAt(j);

            if (p.cell == cell)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True if another lane has a piece at given cell.
     *
     * @param laneId
     *            the lane to skip
     * @param cell
     *            the cell
     * @return status
     */
    private boolean otherLanesHaveCell(int laneId, int cell)
    {
        // Returns true as soon as any piece of another existing lane stands on the cell. The
        // rating step uses this to tell a capture from a plain move. For example, if lane 4 has a
        // piece on cell 17, a move by lane 2 onto 17 is scored as a capture.
        Lane l = null;

        Piece p = null;

        for (int i = 1; i <= 4; i++)
        {

            if (i == laneId)
            {
                continue;
            }

            l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int j = 1; j <= 4; j++)
            {
                p = l.pieceAt(j);

                if (p.cell == cell)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if the cell is a safe cell and safe cells are enabled.
     *
     * @param kind
     *            the cell
     * @return status
     */
    private boolean isSafeCell(int kind)
    {
        // The argument is a cell number. Tag 1, set by Marker.tagCell in resetBoard, marks safe
        // cells. With the rule switched off no cell counts as safe, so in phase 8 no piece becomes
        // blocked, and the rating never refuses an occupied target for being safe.
        if (!owner.safeCellsRule)
        {
            return false;
        }

        return Marker.hasTag(kind, 1);
    }

    /**
     * True if the cell currently holds the jump marker.
     *
     * @param index
     *            the cell
     * @return status
     */
    private boolean isJumpCell(int index)
    {
        // With the jump rule off no cell counts as a jump cell, although resetBoard still fills
        // jumpCells for every layout.
        if (!owner.jumpCellRule)
        {
            return false;
        }

        // jumpIndex selects one of the four cells in jumpCells; only that one holds the jump
        // marker.
        return index == jumpCells[jumpIndex];
    }

    /**
     * True if the cell is an extra-turn cell and those are enabled.
     *
     * @param index
     *            the cell
     * @return status
     */
    private boolean isExtraTurnCell(int index)
    {
        // Tag 2 from resetBoard marks these cells. Phase 8 grants another turn when the moved
        // piece ends on one, whatever the die showed.
        if (!owner.extraTurnsRule)
        {
            return false;
        }

        return Marker.hasTag(index, 2);

    }

    /**
     * True if the cell is an action cell and those are enabled.
     *
     * @param index
     *            the cell
     * @return a flag
     */
    private boolean isActionCell(int index)
    {
        // Tag 3 marks these cells. Landing on one while the lane holds no action leads through
        // phase 30 to the action roll in phase 31.
        if (!owner.actionCellsRule)
        {
            return false;
        }

        return Marker.hasTag(index, 3);

    }

    /**
     * Picks a piece on the track from the opposing lane that is furthest ahead.
     *
     * @return the piece (may be null)
     */
    private Piece findTargetPiece()
    {
        // Computer lanes use this for the send-back and block actions. Each other lane gets a
        // rough progress score: +1 for each piece on the track, +2 for each in the home column and
        // -2 for each on a safe cell. For example, two track pieces and one column piece, with one
        // of the track pieces on a safe cell, give 1 + 1 + 2 - 2 = 2. The highest score above 0
        // wins, and on a tie the lower lane id is kept because the comparison is strict.
        Lane l = null;
        Lane target = null;

        // This local hides the field of the same name, so the rating result that makeMove reads is
        // left untouched.
        int bestScore = 0;

        for (int i = 1; i <= 4; i++)
        {

            l = laneAt(i);

            if (l == null || l == activeLane)
            {
                continue;
            }

            int n = 0;

            for (int j = 1; j <= 4; j++)
            {

                Piece p = l.pieceAt(j);

                if (p.onTrack)
                {
                    n += 1;
                }

                if (p.inColumn)
                {
                    n += 2;
                }

                // pieces on safe cells cannot be targeted
                if (isSafeCell(p.cell))
                {
                    n -= 2;
                }
            }

            if (n > bestScore)
            {
                bestScore = n;
                target = l;
            }
        }

        if (target == null)
        {
            return null;
        }

        // From the chosen lane, the first piece in slot order that is on the track and not on a
        // safe cell is returned. If every track piece of that lane stands on a safe cell, the
        // result is null, even when some other lane had a piece that could be targeted.
        for (int j = 1; j <= 4; j++)
        {

            Piece p = target.pieceAt(j);

            if (p.onTrack && !isSafeCell(p.cell))
            {
                return p;
            }
        }

        return null;
    }

    /**
     * Moves the piece back by up to six cells to a free cell, or home if it just left its start cell.
     *
     * @param selectedPiece
     *            the piece to be moved
     * @return true if the piece was moved
     */
    private boolean trySendBack(Piece selectedPiece)
    {
        // skip starts at the full six and counts down, so the piece goes as far back as it can: to
        // the first free cell among those six, five, four and so on down to one step behind it.
        int skip = 6;

        int target;

        // close behind its start cell: back to the yard
        if (selectedPiece.cell - skip < selectedPiece.entryCell && selectedPiece.cell >= selectedPiece.entryCell)
        {
            // Example: with entryCell 10, a piece on cell 13 gives 13 - 6 = 7, which is below 10,
            // so it goes back to its yard rather than behind its own start. For a lane whose
            // entryCell is 0, this applies to cells 0 to 5. This case sets tray state 3, while a
            // plain step back sets 2.
            selectedPiece.resetPosition();

            owner.playSound(10);

            selectedPiece.lane.trayState = 3;
            return true;
        }

        while (skip > 0)
        {

            target = selectedPiece.cell - skip;

            if (target < 0)
            {
                // Candidates below 0 wrap to the end of the track. With boardLength 39, a piece on
                // cell 2 stepping back 6 gives 39 + (2 - 6) + 1 = 36, which is six steps behind
                // cell 2 on the 40-cell loop.
                target = boardLength + (selectedPiece.cell - skip) + 1;
            }

            boolean foundPiece = false;
            Lane l = null;

            // A piece of any lane on the candidate cell, the moving piece's own lane included,
            // rules that distance out, and the next shorter step is tried.
            for (int i = 1; i <= 4; i++)
            {

                l = laneAt(i);

                if (l == null)
                {
                    continue;
                }

                for (int j = 1; j <= 4; j++)
                {
                    Piece item = l.pieceAt(j);

                    if (item.cell == target)
                    {
                        foundPiece = true;
                        break;
                    }
                }

                if (foundPiece)
                {
                    break;
                }
            }

            if (!foundPiece)
            {
                if (target != selectedPiece.cell)
                {
                    selectedPiece.moveTo(target);

                    owner.playSound(10);

                    selectedPiece.lane.trayState = 2;

                    return true;
                }

                return false;
            }

            // This point is only reached when the candidate cell is taken. If every cell from six
            // down to one behind the piece is occupied, the loop ends, false is returned and the
            // piece stays where it is.
            skip--;
        }

        return false;
    }

    /**
     * Sends home any piece of another lane on the given cell.
     *
     * @param lane
     *            the lane index to leave untouched
     * @param cell
     *            the cell being entered
     */
    private void clearOtherLanes(int lane, int cell)
    {
        // Capture rule: every piece of every other lane on the cell goes back to its yard through
        // resetPosition, not only the first one found. The captured flag then tells makeMove which
        // sound to play. activeLane must already be set, because its tray state is changed here;
        // only the lane parameter decides which pieces are spared.
        Lane l = null;
        Piece p = null;

        for (int i = 1; i <= 4; i++)
        {

            if (i == lane)
            {
                continue;
            }

            l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int j = 1; j <= 4; j++)
            {
                p = l.pieceAt(j);

                if (p.cell == cell)
                {
                    p.resetPosition();

                    l.trayState = 2;
                    activeLane.trayState = 1;
                    captured = true;

                }
            }
        }
    }

    /**
     * Returns model to start of game.
     *
     * NOTE boardKind is used to pick the track and marker layout.
     */
    public final void resetBoard()
    {
        // The result of any earlier match is cleared first, so the winner check in phase 10 and
        // the gameOver flag start fresh when this object is reset.
        winningLane = null;

        gameOver = false;

        soleHumanLane = null;

        // The marker list is static and is read by the drawing and lookup code. It is replaced
        // with a new list, and everything below adds to that new list.
        Marker.markers = new Vector();

        // Board kinds 0, 1, 3, 4 and 7 share a 40-cell track (cells 0 to 39), and kinds 2, 5 and 6
        // share a 32-cell track (cells 0 to 31). Any other kind adds no markers and keeps the
        // static track values from an earlier reset.
        switch (Assets.boardKind)
        {

            case 0:
            case 1:
            case 3:
            case 4:
            case 7:

                // Each last cell is the cell just before the matching entry cell, so a piece runs
                // one full lap. A enters at 10 and ends at 9; D enters at 0 and ends at 39, the
                // highest cell, which is reached without wrapping.
                entryCellA = 10;
                entryCellB = 20;
                entryCellC = 30;
                entryCellD = 0;
                lastCellA = 9;
                lastCellB = 19;
                lastCellC = 29;
                lastCellD = 39;

                // boardLength is the highest cell index, not the number of cells: 39 for a 40-cell
                // track. This is why the wrap formulas add or subtract boardLength + 1.
                boardLength = 39;

                // Track markers take ids 0 to boardLength in order, followed by groups whose ids
                // start at 100 and at 200. render looks up the cell under every target and the
                // live jump cell with Marker.getMarker and reads its x and y directly, so each
                // such cell number needs a marker here.
                Marker.markers.addElement(new Marker(0, 1, 5, 4, (byte) 0));
                Marker.markers.addElement(new Marker(1, 2, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(2, 3, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(3, 4, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(4, 5, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(5, 5, 4, 0, (byte) 0));
                Marker.markers.addElement(new Marker(6, 5, 3, 0, (byte) 0));
                Marker.markers.addElement(new Marker(7, 5, 2, 0, (byte) 0));
                Marker.markers.addElement(new Marker(8, 5, 1, 0, (byte) 0));
                Marker.markers.addElement(new Marker(9, 6, 1, 0, (byte) 0));
                Marker.markers.addElement(new Marker(10, 7, 1, 1, (byte) 0));
                Marker.markers.addElement(new Marker(11, 7, 2, 0, (byte) 0));
                Marker.markers.addElement(new Marker(12, 7, 3, 0, (byte) 0));
                Marker.markers.addElement(new Marker(13, 7, 4, 0, (byte) 0));
                Marker.markers.addElement(new Marker(14, 7, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(15, 8, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(16, 9, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(17, 10, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(18, 11, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(19, 11, 6, 0, (byte) 0));
                Marker.markers.addElement(new Marker(20, 11, 7, 2, (byte) 0));
                Marker.markers.addElement(new Marker(21, 10, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(22, 9, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(23, 8, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(24, 7, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(25, 7, 8, 0, (byte) 0));
                Marker.markers.addElement(new Marker(26, 7, 9, 0, (byte) 0));
                Marker.markers.addElement(new Marker(27, 7, 10, 0, (byte) 0));
                Marker.markers.addElement(new Marker(28, 7, 11, 0, (byte) 0));
                Marker.markers.addElement(new Marker(29, 6, 11, 0, (byte) 0));
                Marker.markers.addElement(new Marker(30, 5, 11, 3, (byte) 0));
                Marker.markers.addElement(new Marker(31, 5, 10, 0, (byte) 0));
                Marker.markers.addElement(new Marker(32, 5, 9, 0, (byte) 0));
                Marker.markers.addElement(new Marker(33, 5, 8, 0, (byte) 0));
                Marker.markers.addElement(new Marker(34, 5, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(35, 4, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(36, 3, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(37, 2, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(38, 1, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(39, 1, 6, 0, (byte) 0));

                Marker.markers.addElement(new Marker(100, 6, 2, 5, (byte) 0));
                Marker.markers.addElement(new Marker(101, 6, 3, 5, (byte) 0));
                Marker.markers.addElement(new Marker(102, 6, 4, 5, (byte) 0));
                Marker.markers.addElement(new Marker(103, 6, 5, 5, (byte) 0));
                Marker.markers.addElement(new Marker(104, 10, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(105, 9, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(106, 8, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(107, 7, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(108, 6, 10, 7, (byte) 0));
                Marker.markers.addElement(new Marker(109, 6, 9, 7, (byte) 0));
                Marker.markers.addElement(new Marker(110, 6, 8, 7, (byte) 0));
                Marker.markers.addElement(new Marker(111, 6, 7, 7, (byte) 0));
                Marker.markers.addElement(new Marker(112, 2, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(113, 3, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(114, 4, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(115, 5, 6, 8, (byte) 0));

                // yard cells of the four lanes
                Marker.markers.addElement(new Marker(200, 112, 15, 1));
                Marker.markers.addElement(new Marker(201, 98, 15, 1));
                Marker.markers.addElement(new Marker(202, 105, 22, 1));
                Marker.markers.addElement(new Marker(203, 105, 8, 1));
                Marker.markers.addElement(new Marker(204, 112, 105, 2));
                Marker.markers.addElement(new Marker(205, 98, 105, 2));
                Marker.markers.addElement(new Marker(206, 105, 112, 2));
                Marker.markers.addElement(new Marker(207, 105, 98, 2));
                Marker.markers.addElement(new Marker(208, 22, 105, 3));
                Marker.markers.addElement(new Marker(209, 8, 105, 3));
                Marker.markers.addElement(new Marker(210, 15, 112, 3));
                Marker.markers.addElement(new Marker(211, 15, 98, 3));
                Marker.markers.addElement(new Marker(212, 22, 15, 4));
                Marker.markers.addElement(new Marker(213, 8, 15, 4));
                Marker.markers.addElement(new Marker(214, 15, 22, 4));
                Marker.markers.addElement(new Marker(215, 15, 8, 4));

                break;

            case 2:
            case 5:
            case 6:

                entryCellA = 8;
                entryCellB = 16;
                entryCellC = 24;
                entryCellD = 0;
                lastCellA = 7;
                lastCellB = 15;
                lastCellC = 23;
                lastCellD = 31;

                boardLength = 31;

                // In this layout some track markers use the four-argument constructor, but the ids
                // still run from 0 to 31 without gaps.
                Marker.markers.addElement(new Marker(0, 1, 5, 4, (byte) 0));
                Marker.markers.addElement(new Marker(1, 2, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(2, 28, 42, 0));
                Marker.markers.addElement(new Marker(3, 35, 35, 0));
                Marker.markers.addElement(new Marker(4, 42, 28, 0));
                Marker.markers.addElement(new Marker(5, 5, 2, 0, (byte) 0));
                Marker.markers.addElement(new Marker(6, 5, 1, 0, (byte) 0));
                Marker.markers.addElement(new Marker(7, 6, 1, 0, (byte) 0));
                Marker.markers.addElement(new Marker(8, 7, 1, 1, (byte) 0));
                Marker.markers.addElement(new Marker(9, 7, 2, 0, (byte) 0));
                Marker.markers.addElement(new Marker(10, 78, 28, 0));
                Marker.markers.addElement(new Marker(11, 85, 35, 0));
                Marker.markers.addElement(new Marker(12, 92, 42, 0));
                Marker.markers.addElement(new Marker(13, 10, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(14, 11, 5, 0, (byte) 0));
                Marker.markers.addElement(new Marker(15, 11, 6, 0, (byte) 0));
                Marker.markers.addElement(new Marker(16, 11, 7, 2, (byte) 0));
                Marker.markers.addElement(new Marker(17, 10, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(18, 92, 78, 0));
                Marker.markers.addElement(new Marker(19, 85, 85, 0));
                Marker.markers.addElement(new Marker(20, 78, 92, 0));
                Marker.markers.addElement(new Marker(21, 7, 10, 0, (byte) 0));
                Marker.markers.addElement(new Marker(22, 7, 11, 0, (byte) 0));
                Marker.markers.addElement(new Marker(23, 6, 11, 0, (byte) 0));
                Marker.markers.addElement(new Marker(24, 5, 11, 3, (byte) 0));
                Marker.markers.addElement(new Marker(25, 5, 10, 0, (byte) 0));
                Marker.markers.addElement(new Marker(26, 42, 92, 0));
                Marker.markers.addElement(new Marker(27, 35, 85, 0));
                Marker.markers.addElement(new Marker(28, 28, 78, 0));
                Marker.markers.addElement(new Marker(29, 2, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(30, 1, 7, 0, (byte) 0));
                Marker.markers.addElement(new Marker(31, 1, 6, 0, (byte) 0));

                Marker.markers.addElement(new Marker(100, 6, 2, 5, (byte) 0));
                Marker.markers.addElement(new Marker(101, 6, 3, 5, (byte) 0));
                Marker.markers.addElement(new Marker(102, 6, 4, 5, (byte) 0));
                Marker.markers.addElement(new Marker(103, 6, 5, 5, (byte) 0));
                Marker.markers.addElement(new Marker(104, 10, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(105, 9, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(106, 8, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(107, 7, 6, 6, (byte) 0));
                Marker.markers.addElement(new Marker(108, 6, 10, 7, (byte) 0));
                Marker.markers.addElement(new Marker(109, 6, 9, 7, (byte) 0));
                Marker.markers.addElement(new Marker(110, 6, 8, 7, (byte) 0));
                Marker.markers.addElement(new Marker(111, 6, 7, 7, (byte) 0));
                Marker.markers.addElement(new Marker(112, 2, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(113, 3, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(114, 4, 6, 8, (byte) 0));
                Marker.markers.addElement(new Marker(115, 5, 6, 8, (byte) 0));

                // yard cells of the four lanes
                Marker.markers.addElement(new Marker(200, 112, 15, 1));
                Marker.markers.addElement(new Marker(201, 98, 15, 1));
                Marker.markers.addElement(new Marker(202, 105, 22, 1));
                Marker.markers.addElement(new Marker(203, 105, 8, 1));
                Marker.markers.addElement(new Marker(204, 112, 105, 2));
                Marker.markers.addElement(new Marker(205, 98, 105, 2));
                Marker.markers.addElement(new Marker(206, 105, 112, 2));
                Marker.markers.addElement(new Marker(207, 105, 98, 2));
                Marker.markers.addElement(new Marker(208, 22, 105, 3));
                Marker.markers.addElement(new Marker(209, 8, 105, 3));
                Marker.markers.addElement(new Marker(210, 15, 112, 3));
                Marker.markers.addElement(new Marker(211, 15, 98, 3));
                Marker.markers.addElement(new Marker(212, 22, 15, 4));
                Marker.markers.addElement(new Marker(213, 8, 15, 4));
                Marker.markers.addElement(new Marker(214, 15, 22, 4));
                Marker.markers.addElement(new Marker(215, 15, 8, 4));

                break;

            default:
                break;
        }

        // special cell kinds and jump cells per level layout

        switch (Assets.boardKind)
        {
            // Tag 1 marks safe cells, tag 2 extra-turn cells and tag 3 action cells, matching
            // isSafeCell, isExtraTurnCell and isActionCell. Each layout lists four jump cells
            // spaced a quarter of the track apart (10 apart on 40 cells, 8 on 32), and jumpIndex
            // picks the one that is live.
            case 0:
                Marker.tagCell(4, 1);
                Marker.tagCell(14, 1);
                Marker.tagCell(24, 1);
                Marker.tagCell(34, 1);

                Marker.tagCell(8, 2);
                Marker.tagCell(18, 2);
                Marker.tagCell(28, 2);
                Marker.tagCell(38, 2);

                Marker.tagCell(9, 3);
                Marker.tagCell(19, 3);
                Marker.tagCell(29, 3);
                Marker.tagCell(39, 3);

                jumpCells[0] = 2;
                jumpCells[1] = 12;
                jumpCells[2] = 22;
                jumpCells[3] = 32;
                break;

            case 1:
                Marker.tagCell(3, 1);
                Marker.tagCell(5, 1);
                Marker.tagCell(13, 1);
                Marker.tagCell(15, 1);
                Marker.tagCell(23, 1);
                Marker.tagCell(25, 1);
                Marker.tagCell(33, 1);
                Marker.tagCell(35, 1);

                Marker.tagCell(8, 2);
                Marker.tagCell(18, 2);
                Marker.tagCell(28, 2);
                Marker.tagCell(38, 2);

                Marker.tagCell(9, 3);
                Marker.tagCell(19, 3);
                Marker.tagCell(29, 3);
                Marker.tagCell(39, 3);

                jumpCells[0] = 6;
                jumpCells[1] = 16;
                jumpCells[2] = 26;
                jumpCells[3] = 36;
                break;

            case 2:
                Marker.tagCell(3, 1);
                Marker.tagCell(11, 1);
                Marker.tagCell(19, 1);
                Marker.tagCell(27, 1);

                Marker.tagCell(7, 2);
                Marker.tagCell(15, 2);
                Marker.tagCell(23, 2);
                Marker.tagCell(31, 2);

                Marker.tagCell(6, 3);
                Marker.tagCell(14, 3);
                Marker.tagCell(22, 3);
                Marker.tagCell(30, 3);

                jumpCells[0] = 5;
                jumpCells[1] = 13;
                jumpCells[2] = 21;
                jumpCells[3] = 29;
                break;

            case 3:
                Marker.tagCell(9, 1);
                Marker.tagCell(19, 1);
                Marker.tagCell(29, 1);
                Marker.tagCell(39, 1);

                Marker.tagCell(4, 2);
                Marker.tagCell(24, 2);

                Marker.tagCell(14, 3);
                Marker.tagCell(34, 3);

                jumpCells[0] = 2;
                jumpCells[1] = 12;
                jumpCells[2] = 22;
                jumpCells[3] = 32;
                break;

            case 4:
                Marker.tagCell(8, 1);
                Marker.tagCell(18, 1);
                Marker.tagCell(28, 1);
                Marker.tagCell(38, 1);

                Marker.tagCell(4, 2);
                Marker.tagCell(14, 2);
                Marker.tagCell(24, 2);
                Marker.tagCell(34, 2);

                Marker.tagCell(9, 3);
                Marker.tagCell(19, 3);
                Marker.tagCell(29, 3);
                Marker.tagCell(39, 3);

                jumpCells[0] = 5;
                jumpCells[1] = 15;
                jumpCells[2] = 25;
                jumpCells[3] = 35;
                break;

            case 5:
                Marker.tagCell(2, 1);
                Marker.tagCell(4, 1);
                Marker.tagCell(10, 1);
                Marker.tagCell(12, 1);
                Marker.tagCell(18, 1);
                Marker.tagCell(20, 1);
                Marker.tagCell(26, 1);
                Marker.tagCell(28, 1);

                // The tag calls need not be in cell order. Cell 31 here is the last cell of the
                // 32-cell track.
                Marker.tagCell(31, 2);
                Marker.tagCell(15, 2);

                Marker.tagCell(7, 3);
                Marker.tagCell(23, 3);

                jumpCells[0] = 3;
                jumpCells[1] = 11;
                jumpCells[2] = 19;
                jumpCells[3] = 27;
                break;

            case 6:
                Marker.tagCell(2, 1);
                Marker.tagCell(10, 1);
                Marker.tagCell(18, 1);
                Marker.tagCell(26, 1);

                Marker.tagCell(6, 2);
                Marker.tagCell(22, 2);

                Marker.tagCell(14, 3);
                Marker.tagCell(30, 3);

                jumpCells[0] = 3;
                jumpCells[1] = 11;
                jumpCells[2] = 19;
                jumpCells[3] = 27;
                break;

            case 7:
                Marker.tagCell(1, 1);
                Marker.tagCell(11, 1);
                Marker.tagCell(21, 1);
                Marker.tagCell(31, 1);

                Marker.tagCell(7, 2);
                Marker.tagCell(17, 2);
                Marker.tagCell(27, 2);
                Marker.tagCell(37, 2);

                Marker.tagCell(4, 3);
                Marker.tagCell(14, 3);
                Marker.tagCell(24, 3);
                Marker.tagCell(34, 3);

                // Kind 7 also tags cells 9, 19, 29 and 39 with 3, on top of 4, 14, 24 and 34, so
                // this layout has eight action cells.
                Marker.tagCell(9, 3);
                Marker.tagCell(19, 3);
                Marker.tagCell(29, 3);
                Marker.tagCell(39, 3);

                jumpCells[0] = 6;
                jumpCells[1] = 16;
                jumpCells[2] = 26;
                jumpCells[3] = 36;
                break;

            default:
                break;
        }

        // The live jump cell is chosen at random only when the rule is on. Otherwise jumpIndex
        // keeps its earlier value, which isJumpCell and render then ignore.
        if (owner.jumpCellRule)
        {
            jumpIndex = rng.nextInt(4);
        }

        // create lanes: 2 = computer, 1 = human

        if (owner.laneTypes[0] == 2)
        {
            // laneTypes has one entry per seat, in the order A to D. Any value other than 1 or 2
            // leaves that seat's lane null, which leaves the seat empty.
            laneA = new Lane(1, this, true);

        }
        else if (owner.laneTypes[0] == 1)
        {
            laneA = new Lane(1, this, false);
        }

        if (owner.laneTypes[1] == 2)
        {
            laneB = new Lane(2, this, true);

        }
        else if (owner.laneTypes[1] == 1)
        {
            laneB = new Lane(2, this, false);
        }

        if (owner.laneTypes[2] == 2)
        {
            laneC = new Lane(3, this, true);

        }
        else if (owner.laneTypes[2] == 1)
        {
            laneC = new Lane(3, this, false);
        }

        if (owner.laneTypes[3] == 2)
        {
            laneD = new Lane(4, this, true);

        }
        else if (owner.laneTypes[3] == 1)
        {
            laneD = new Lane(4, this, false);
        }

        // at least two lanes are needed

        int laneCount = 0;

        if (laneA != null)
        {
            laneCount += 1;
        }

        if (laneB != null)
        {
            laneCount += 1;
        }

        if (laneC != null)
        {
            laneCount += 1;
        }

        if (laneD != null)
        {
            laneCount += 1;
        }

        // Examples: with no lanes at all, a human lane A is made first and a computer lane C is
        // then added. With only a human lane B, a computer lane A is added. With only lane A, a
        // computer lane C is added. In every case at least two lanes exist after this block.
        if (laneCount < 1)
        {
            laneA = new Lane(1, this, false);
            laneCount += 1;
        }

        if (laneCount < 2)
        {
            if (laneA == null)
            {
                laneA = new Lane(1, this, true);
            }
            else
            {
                laneC = new Lane(3, this, true);
            }

        }

        int localCount = 0;

        for (int i = 1; i <= 4; i++)
        {

            Lane l = laneAt(i);

            if (l != null)
            {
                // soleHumanLane holds a lane only when exactly one lane is human; the end screen
                // then speaks to that player.
                if (!l.computer)
                {
                    localCount += 1;
                    soleHumanLane = l;
                }
            }
        }

        if (localCount != 1)
        {
            soleHumanLane = null;
        }

        // Phase 20 draws the starting lane again before any turn is played, so this value is
        // replaced before the first turn.
        activeLaneIndex = rng.nextInt(4) + 1;

        // In easy mode almost all moves score the same, so the computer picks nearly at random,
        // with a small lead for entering the home column.
        if (owner.easyMode)
        {
            // scoreActionCell keeps its value of 11 and scoreNone stays 0. So in easy mode a move
            // onto an action cell, while the lane holds no action, still beats every other move by
            // a wide margin.
            scoreNone = 0;
            scoreLeaveSafe = 3;
            scoreInColumn = 3;
            scoreMove = 3;
            scoreLeaveYard = 3;
            scoreLeaveEntry = 3;
            scoreExtraTurn = 3;
            scoreCapture = 3;
            scoreEnterColumn = 4;
            scoreJumpCell = 3;

        }

        // begin with the starting roll
        phase = 22;

        // lanePieces has to be rebuilt after the lanes are created, because the key navigation in
        // phase 7 walks this list and not the lane fields.
        rebuildPieceList();

        // Intro screens are pushed only for level games while not everything is unlocked.
        // updateGame returns at once while any menu is on the stack, so the starting sequence
        // waits until these screens are closed.
        if (levelGame && !Assets.allUnlocked)
        {
            // prepare is called before the intro menus below read images from Assets.gfx.
            Assets.gfx.prepare();

            // show level intro
            switch (levelIndex)
            {

                // Each intro joins a title string and a body with a backslash, the same separator
                // the end screen uses. Level 11 pushes two screens, one after the other.
                case 0:
                    Assets
                            .pushMenu(Assets
                                    .createMenu(
                                            LocaleStrings.getString(0),
                                            LocaleStrings
                                                    .getString(1)));
                    break;

                case 3:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[2]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(3),
                                            Assets.gfx.markerImages[9]));

                    break;

                case 7:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[4]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(4),
                                            Assets.gfx.markerImages[10]));
                    break;

                case 11:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[16]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(5),
                                            Assets.gfx.markerImages[11]));
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[6]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(6),
                                            Assets.gfx.diceImages[3]));

                    break;

                case 16:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[12]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(7),
                                            Assets.gfx.diceImages[1]));
                    break;

                case 19:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[13]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(8),
                                            Assets.gfx.diceImages[2]));

                    break;

                case 21:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[10]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(9),
                                            Assets.gfx.markerImages[12]));

                    break;

                case 22:
                    Assets
                            .pushMenu(Assets
                                    .createMenuWithImage(
                                            LocaleStrings.getString(2),
                                            LocaleStrings
                                                    .getStringArray(0)[14]
                                                    + "\\"
                                                    + LocaleStrings
                                                    .getString(10),
                                            Assets.gfx.diceImages[0]));
                    break;

                default:
                    break;
            }
        }
    } // resetBoard

    /**
     * Fills lanePieces with the pieces of all lanes.
     */
    private void rebuildPieceList()
    {
        // The order is lane 1 to 4 and then slots 1 to 4, with missing lanes left out, so a
        // two-lane game gives eight entries.
        lanePieces = new Vector();
        Lane l;

        for (int i = 1; i <= 4; i++)
        {

            l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int c = 1; c <= 4; c++)
            {
                Piece piece = l.pieceAt(c);

                lanePieces.addElement(piece);
            }
        }
    } // rebuildPieceList

    /**
     * Called every frame. Runs the game logic at a fixed rate, catching up if frames were slow.
     */
    public final void tick()
    {
        // Piece easing runs on every call, even when the logic step below is skipped. Pieces
        // therefore glide at the frame rate, while the game rules advance at the fixed step.
        updatePieceCoords();

        if (firstTick)
        {
            // The first call runs one update and starts the clock. Input flags are not cleared on
            // this path, so they carry into the next step.
            firstTick = false;

            lastTickTime = System.currentTimeMillis();

            updateGame();

            return;
        }

        // tickInterval is 50 ms. Calls that come sooner only ease the pieces.
        if (System.currentTimeMillis() < lastTickTime + tickInterval)
        {
            return;
        }

        updateGame();

        clearInputFlags();

        // Catch-up: when more than twice the interval less 10 ms (90 ms) has passed since the last
        // step, a second step runs, and past three times less 10 (140 ms) a third. For example, a
        // 150 ms gap gives three steps and an 80 ms gap one. One call never runs more than three
        // steps, so a longer stall slows the game rather than skipping logic.
        if (System.currentTimeMillis() > lastTickTime + (tickInterval << 1) - 10)
        {
            updatePieceCoords();
            updateGame();
            clearInputFlags();
        }

        if (System.currentTimeMillis() > lastTickTime + (tickInterval * 3) - 10)
        {
            updatePieceCoords();
            updateGame();
            clearInputFlags();
        }

        // The clock restarts from the current time, not from when the step was due, so time lost
        // beyond the three steps is not made up later.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Game state machine.
     */
    private void updateGame()
    {
        // An open menu or the pause flag freezes every phase, countdowns included. tick still
        // clears the arrow and action flags after this returns.
        if (Assets.hasMenus())
        {
            return;
        }

        if (paused)
        {
            return;
        }

        switch (phase)
        {

            case 0: // next lane's turn

                // activeLane still names the lane whose turn just ended, so the chosen mark is
                // cleared only on that lane's pieces. A block placed on an opponent therefore
                // lasts through the blocked lane's whole next turn, extra turns included, and is
                // cleared when that lane hands over.
                if (activeLane != null)
                {
                    for (int j = 1; j <= 4; j++)
                    {

                        Piece p = activeLane.pieceAt(j);
                        p.chosen = false;
                    }
                }

                // advanceActiveLane skips ids whose lane is null. resetBoard always leaves at
                // least two lanes, so the search ends.
                advanceActiveLane();

                // A human lane starts each turn showing the roll prompt value. A computer lane
                // keeps its last face until it rolls.
                if (activeLane.computer == false)
                {
                    diceValue = 7;
                }

                phase = 1;
                return;

            case 1: // wait for roll or action
            {
                // This phase runs on every update while the lane waits. A human lane keeps
                // resetting diceValue and pending here, so the prompt and the blinking action icon
                // stay up until the player acts.
                if (activeLane.computer == false)
                {
                    diceValue = 7;
                }

                if (activeLane.hasAction && !activeLane.computer)
                {
                    activeLane.pending = true;
                }

                // computer lane carries out its action
                if (activeLane.computer && activeLane.hasAction)
                {
                    // Computer lanes use their action at once; each case that succeeds clears
                    // hasAction, and otherwise the action is kept for a later turn.
                    switch (activeLane.actionKind)
                    {
                        case 0:
                        {
                            // swap an own piece with an opponent piece near our goal
                            int goalCell = activeLane.pieceAt(1).lastCell;
                            Piece ownPiece = null;
                            Piece opponent = null;
                            int bestDistance = 1000;

                            // goalCell comes from slot 1's lastCell and is compared against every
                            // opponent piece below. ownDistance is how far a piece has travelled
                            // from its entry cell, and the least-travelled track piece is the one
                            // offered in the swap. Example on the 40-cell track with entryCell 10:
                            // a piece on cell 5 has passed the wrap and gives 39 - 10 + 5 = 34,
                            // while a piece on cell 14 gives 4, so the piece on 14 is chosen.
                            int ownDistance = 1000;

                            for (int k = 1; k <= 4; k++)
                            {
                                Piece p = activeLane.pieceAt(k);

                                if (p.onTrack)
                                {
                                    int distance = p.cell < p.entryCell ? boardLength - p.entryCell
                                            + p.cell : p.cell - p.entryCell;

                                    if (distance < ownDistance)
                                    {
                                        ownDistance = distance;
                                        ownPiece = p;
                                    }
                                }
                            }

                            boolean swapped = false;

                            if (ownPiece != null)
                            {
                                int ownCell = ownPiece.cell;

                                // The candidates are opponent pieces on the track that are not
                                // blocked, that is, not standing on an enabled safe cell as of the
                                // last phase 8.
                                for (int i = 1; i <= 4; i++)
                                {

                                    Lane l = laneAt(i);

                                    if (l == null || l == activeLane)
                                    {
                                        continue;
                                    }

                                    for (int j = 1; j <= 4; j++)
                                    {

                                        Piece p = l.pieceAt(j);

                                        if (!p.onTrack || p.blocked)
                                        {
                                            continue;
                                        }

                                        // distanceToGoal: how far the opponent piece is from this
                                        // lane's last cell; the smallest value is the best swap
                                        // partner.
                                        int distanceToGoal = p.cell > goalCell ? boardLength - p.cell + goalCell
                                                : goalCell - p.cell;

                                        // These distances wrap over the end of the track. With
                                        // boardLength 39, a piece on cell 35 whose last cell is 9
                                        // is 39 - 35 + 9 = 13 cells from it.
                                        int opponentDistanceAfter = ownCell > p.lastCell ? boardLength - ownCell + p.lastCell
                                                : p.lastCell - ownCell;

                                        int opponentDistanceNow = p.cell > p.lastCell ? boardLength - p.cell + p.lastCell
                                                : p.lastCell - p.cell;

                                        // Seven times in ten the swap is only made when it does
                                        // not move the opponent closer to its own goal
                                        // (opponentDistanceNow <= opponentDistanceAfter); otherwise any nearest
                                        // piece will do.
                                        if (rng.nextInt(10) > 2)
                                        {
                                            // only when the swap does not help the opponent
                                            if (distanceToGoal < bestDistance && opponentDistanceNow <= opponentDistanceAfter)
                                            {
                                                bestDistance = distanceToGoal;
                                                opponent = p;
                                            }

                                        }
                                        else if (distanceToGoal < bestDistance)
                                        {
                                            bestDistance = distanceToGoal;
                                            opponent = p;
                                        }
                                    }
                                }

                                // The swap only goes ahead when it moves our piece forward.
                                // boardLength - bestDistance is roughly how far the opponent's
                                // cell lies along our own route, and it must exceed ownDistance.
                                // Example: a bestDistance of 5 on the 40-cell track gives 34,
                                // which beats an ownDistance of 4, so the two pieces trade cells.
                                if (opponent != null && boardLength - bestDistance > ownDistance)
                                {
                                    // The opponent's cell is read into a local before either piece
                                    // moves, so the two moveTo calls exchange the cells exactly.
                                    int opponentCell = opponent.cell;
                                    opponent.moveTo(ownPiece.cell);
                                    ownPiece.moveTo(opponentCell);

                                    owner.playSound(10);

                                    swapped = true;
                                }
                            }

                            if (swapped)
                            {
                                activeLane.hasAction = false;
                            }

                            break;
                        }

                        case 1:
                        {
                            Piece p = findTargetPiece();

                            if (p != null && trySendBack(p))
                            {
                                activeLane.hasAction = false;
                            }

                            break;
                        }

                        case 2:
                            // bringAllOut clears hasAction itself, even when no piece was left in
                            // the yard, so this action is spent every time it is used.
                            bringAllOut();
                            break;

                        case 3:
                        {
                            // The computer blocks the first open piece of the leading opponent by
                            // marking it chosen, which makes that piece score 0 in its lane's next
                            // rating. The victim's tray switches to state 2 unless it already
                            // shows 3.
                            Piece p = findTargetPiece();

                            if (p != null)
                            {
                                p.chosen = true;

                                if (p.lane.trayState != 3)
                                {
                                    p.lane.trayState = 2;
                                }

                                activeLane.hasAction = false;
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // A spent action leads to the phase 40 pause and then back to phase 1, where
                    // the computer still rolls in the same turn. An action that could not be used
                    // falls through to the roll at once.
                    if (activeLane.hasAction == false)
                    {
                        phaseDelay = computerActionPause;
                        phase = 40;
                        return;
                    }
                }

                // keys toggle between the action and the die
                if (pointerInput == false)
                {
                    // With no action held there is nothing to toggle, so the die stays the key
                    // target.
                    if (activeLane.hasAction == false)
                    {
                        actionSelected = false;
                    }
                    else if (keyLeft || keyRight || keyUp || keyDown)
                    {
                        if (actionSelected)
                        {
                            actionSelected = false;
                        }
                        else
                        {
                            actionSelected = true;
                        }
                    }
                }

                // human lane starts its action
                if (activeLane.computer == false && activeLane.hasAction)
                {
                    // A tap counts when it falls within 15 pixels of the lane's action icon on the
                    // x axis and less than 15 pixels inside the icon's top or bottom row toward
                    // that edge. The corners are top-right for lane 1, bottom-right for 2,
                    // bottom-left for 3 and top-left for 4, the same corners render uses.
                    boolean laneTapped = pointerPressed
                            && ((activeLane.laneId == 1 && pointerY < Layout.actionTopY + 15
                                    && pointerX < Layout.actionRightX + 15 && pointerX > Layout.actionRightX - 15)
                                    || (activeLane.laneId == 2 && pointerY > Layout.actionBottomY - 15
                                            && pointerX < Layout.actionRightX + 15 && pointerX > Layout.actionRightX - 15)
                                    || (activeLane.laneId == 4 && pointerY < Layout.actionTopY + 15
                                            && pointerX < Layout.actionLeftX + 15 && pointerX > Layout.actionLeftX - 15)
                                    || (activeLane.laneId == 3 && pointerY > Layout.actionBottomY - 15
                                            && pointerX < Layout.actionLeftX + 15 && pointerX > Layout.actionLeftX - 15));

                    if (laneTapped || (actionSelected && actionPressed))
                    {
                        // The press is consumed here so that the same tap is not also read by the
                        // die check below and does not start a roll.
                        pointerPressed = false;

                        switch (activeLane.actionKind)
                        {
                            case 0:
                                // A swap needs both an own piece on the track and an open opponent
                                // piece; flagOtherLanes only runs when the first call succeeds.
                                // The marks are then cleared and only own pieces are marked again,
                                // because the player first picks the piece to give away, in phase
                                // 34.
                                if (flagOwnPieces() && flagOtherLanes())
                                {
                                    clearMoveFlags();
                                    flagOwnPieces();
                                    buildMoveList();
                                    phase = 34;
                                    activeLane.pending = false;
                                    break;
                                }

                                // Without a valid swap the marks are cleared and the action stays
                                // held for a later turn. The player can still roll.
                                clearMoveFlags();
                                break;

                            case 1:
                                if (flagOtherLanes())
                                {
                                    buildMoveList();
                                    activeLane.pending = false;
                                    phase = 33;
                                }
                                break;

                            // Bringing every piece out needs no pick, so it completes here and
                            // leads to the phase 40 pause.
                            case 2:
                                bringAllOut();
                                activeLane.hasAction = false;
                                break;

                            case 3:
                                // Block and send-back both mark open opponent pieces and then wait
                                // in phase 32 or 33 for the pick. hasAction stays true until the
                                // pick is made.
                                if (flagOtherLanes())
                                {
                                    buildMoveList();
                                    activeLane.pending = false;
                                    phase = 32;
                                }
                                break;

                            default:
                                break;
                        }

                        if (activeLane.hasAction == false)
                        {
                            phaseDelay = humanActionPause;
                            phase = 40;
                            return;
                        }
                    }
                }

                // human lane waits for the die to be picked
                if (activeLane.computer == false)
                {
                    // Without an action held, any tap near the top or bottom edge counts as the
                    // die. With an action, only the corner regions on the die's left or right side
                    // count, which leaves the action icon's area to the check above.
                    boolean diceTapped = pointerPressed
                            && ((!activeLane.hasAction && (pointerY < Layout.diceTopY + 15 || pointerY > Layout.diceBottomY - 15))
                                    || (pointerY < Layout.diceTopY + 15 && pointerX > Layout.diceRightX - 15)
                                    || (pointerY > Layout.diceBottomY - 15 && pointerX > Layout.diceRightX - 15)
                                    || (pointerY < Layout.diceTopY + 15 && pointerX < Layout.diceLeftX + 15)
                                    || (pointerY > Layout.diceBottomY - 15 && pointerX < Layout.diceLeftX + 15));

                    // The lane stays in phase 1 unless the die was tapped, or the action key was
                    // pressed while the die, not the action, is the key selection.
                    if (!diceTapped && (actionSelected || !actionPressed))
                    {
                        break;
                    }
                }

                // start rolling
                phase = 2;

                activeLane.pending = false;

                phaseTimer = rollTime;
                movesLeft = 1;

                // rollCount counts consecutive turns that start with all four pieces in the yard,
                // and any piece outside the yard resets it to 0. Phase 2 reads it to hand out an
                // occasional forced six, and phase 3 reads it for the tray state.
                Lane lane = activeLane;

                lane.rollCount += 1;

                boolean home;

                if (lane.headPiece.inYard && lane.midPiece.inYard && lane.tailPiece.inYard && lane.endPiece.inYard)
                {
                    home = true;
                }
                else
                {
                    lane.rollCount = 0;
                    home = false;
                }

                // three tries when no piece is on the track
                if (home || !activeLane.headPiece.onTrack && !activeLane.midPiece.onTrack && !activeLane.tailPiece.onTrack
                        && !activeLane.endPiece.onTrack)
                {
                    // Example: a lane whose pieces are all in the yard or the home column gets
                    // three rolls to find a move, while a lane with any piece on the track gets
                    // one.
                    movesLeft = 3;
                    activeLane.trayState = 4;
                }

                // extraTurn is cleared at the start of the roll, so only this roll's value or
                // landing cell can grant one.
                extraTurn = false;

                if (!activeLane.computer)
                {
                    owner.playSound(8);
                    return;
                }

                owner.playSound(9);
                return;
            }

            case 2: // die rolling

                // The die animates for phaseTimer updates, and the face is only drawn when the
                // count reaches 0. Until then render shows the rolling image, not diceValue.
                phaseTimer--;

                diceRolling = true;

                if (phaseTimer <= 0)
                {
                    diceRolling = false;

                    if (!activeLane.computer && owner.easyMode)
                    {
                        // In easy mode a human lane gets an extra 1 in 8 chance of a six on top
                        // of the normal roll.
                        if (rng.nextInt(8) == 1)
                        {
                            diceValue = 6;
                        }
                        else
                        {
                            // Overall, such a lane rolls a six 1/8 + 7/8 × 1/6 = 13/48 of the
                            // time, against 8/48 for a plain roll.
                            diceValue = rng.nextInt(6) + 1;
                        }
                    }
                    else
                    {
                        diceValue = rng.nextInt(6) + 1;
                    }

                    // Once rollCount is above 3, each roll has 3 chances in 10 (values 7, 8 and 9
                    // of nextInt(10)) of being turned into a six, and the counter then starts
                    // again at 0. Rerolls within a turn do not raise rollCount, but they all get
                    // this chance.
                    if (aggressive && activeLane.rollCount > 3 && rng.nextInt(10) > 6)
                    {
                        diceValue = 6;

                        activeLane.rollCount = 0;

                        if (diceValue == 6)
                        {
                            activeLane.trayState = 1;
                        }
                    }

                    // A natural six shows tray state 0, unless the forced-six path has just set 1.
                    if (diceValue == 6 && activeLane.trayState != 1)
                    {
                        activeLane.trayState = 0;
                    }

                    phase = 3;

                    return;
                }

                break;

            case 3: // rate the possible moves
            {
                // movesLeft counts the rolls left in this turn. It is lowered before rating, so 0
                // here means this roll was the last try.
                movesLeft--;

                leftYard = false;

                // The defaults are slot 1 and score 0. When no piece scores, bestScore stays 0 and
                // the no-move branch below runs.
                chosenIndex = 1;

                candidateScore = 0;
                bestScore = 0;

                for (int chosen = 1; chosen <= 4; chosen++)
                {
                    currentPiece = activeLane.pieceAt(chosen);

                    // selectable is reset for each piece and set again only when that piece scores
                    // above 0, so marks from an earlier roll do not survive.
                    currentPiece.selectable = false;

                    Piece c = currentPiece;

                    int score;

                    // A piece marked chosen by an opponent's block cannot move in this turn.
                    if (c.chosen)
                    {
                        score = 0;
                    }
                    else if (c.inYard)
                    {
                        if (diceValue != 6)
                        {
                            score = 0;
                        }
                        else
                        {
                            // A six moves a yard piece to its entry cell. The move is refused when
                            // an own piece is already there, and it is a capture when only an
                            // opponent is there.
                            int targetCell = c.entryCell;

                            c.targetCell = targetCell;

                            if (!laneHasCell(c.laneIndex, targetCell))
                            {
                                score = otherLanesHaveCell(c.laneIndex, targetCell) ? scoreCapture : scoreLeaveYard;
                            }
                            else
                            {
                                score = 0;
                            }
                        }

                    }
                    else if (c.onTrack || c.inColumn)
                    {
                        if (c.inColumn)
                        {
                            int targetCell = c.cell + diceValue;

                            c.targetCell = targetCell;

                            // Inside the column the piece may only go forward, to columnCell + 3 at
                            // most, and never onto its own piece.
                            if (targetCell <= c.columnCell + 3 && !laneHasCell(c.laneIndex, targetCell))
                            {
                                // Example with columnCell c: a piece on c + 1 can use a 1 or a 2
                                // to reach c + 2 or c + 3, but a 3 or more would pass c + 3 and
                                // scores 0.
                                score = scoreInColumn;
                            }
                            else
                            {
                                score = 0;
                            }

                        }
                        else if (c.cell + diceValue > c.lastCell && c.cell <= c.lastCell)
                        {
                            // entering the home column
                            if (c.cell + diceValue - c.lastCell <= 4)
                            {
                                // The overshoot past lastCell picks the column cell. With lastCell
                                // 9, a piece on cell 7 rolling 4 overshoots by 2 and targets
                                // columnCell + 1. A piece on 9 rolling 5 overshoots by 5, which is
                                // more than the four column cells, and cannot move.
                                int targetCell = (c.cell + diceValue - c.lastCell) + (c.columnCell - 1);

                                c.targetCell = targetCell;

                                if (!laneHasCell(c.laneIndex, targetCell))
                                {
                                    score = scoreEnterColumn;
                                }
                                else
                                {
                                    score = 0;
                                }
                            }
                            else
                            {
                                // A roll that would pass the end of the column forfeits the move
                                // for this piece.
                                score = 0;
                            }
                        }
                        else
                        {
                            int targetCell;

                            // Wrap past the highest cell: on the 40-cell track, cell 37 plus 5
                            // gives 37 + 5 - 39 - 1 = 2.
                            if (c.cell + diceValue > boardLength)
                            {
                                targetCell = c.cell + diceValue - boardLength - 1;
                            }
                            else
                            {
                                targetCell = c.cell + diceValue;
                            }

                            c.targetCell = targetCell;

                            // an occupied safe cell cannot be entered
                            boolean safeOccupied = false;

                            // Any piece, own or opposing, on an enabled safe target cell makes the
                            // move illegal, so nothing can be captured on a safe cell.
                            if (owner.safeCellsRule && isSafeCell(targetCell))
                            {
                                for (int i = 1; i <= 4; i++)
                                {
                                    Lane l = laneAt(i);

                                    if (l == null)
                                    {
                                        continue;
                                    }

                                    for (int j = 1; j <= 4; j++)
                                    {
                                        if (l.pieceAt(j).cell == targetCell)
                                        {
                                            safeOccupied = true;
                                        }
                                    }
                                }
                            }

                            // Order matters: the first matching rule sets the score, so a capture
                            // on an extra-turn cell scores as a capture (10) and not as an extra turn (8).
                            if (!safeOccupied && !laneHasCell(c.laneIndex, targetCell))
                            {
                                // An action cell only scores high when the lane holds no action
                                // yet; landing there is what starts the action roll.
                                if (isActionCell(targetCell) && !activeLane.hasAction)
                                {
                                    score = scoreActionCell;
                                }
                                else if (otherLanesHaveCell(c.laneIndex, targetCell))
                                {
                                    score = scoreCapture;
                                }
                                else if (isExtraTurnCell(targetCell))
                                {
                                    score = scoreExtraTurn;
                                }
                                else if (isJumpCell(targetCell))
                                {
                                    score = scoreJumpCell;
                                }
                                else if (c.cell == c.entryCell)
                                {
                                    // Leaving the entry cell scores 5, above a plain move of 3. A
                                    // piece on its own entry cell keeps yard pieces from coming
                                    // out, as the yard case above shows. Leaving a safe cell
                                    // scores 1, the lowest of the legal moves.
                                    score = scoreLeaveEntry;
                                }
                                else if (isSafeCell(c.cell))
                                {
                                    score = scoreLeaveSafe;
                                }
                                else
                                {
                                    score = scoreMove;
                                }
                            }
                            else
                            {
                                score = 0;
                            }
                        }

                    }
                    else
                    {
                        score = 0;
                    }

                    candidateScore = score;

                    // Ties are broken at random: a later piece with the same score replaces the
                    // current best only 1 time in 10 (value 9). Example: if slots 2 and 4 both
                    // score 3 and the others score less, slot 2 is picked 9 times in 10.
                    if (candidateScore > bestScore)
                    {
                        bestScore = candidateScore;

                        chosenIndex = chosen;

                    }
                    else if (candidateScore == bestScore && rng.nextInt(10) > 8)
                    {
                        bestScore = candidateScore;
                        chosenIndex = chosen;
                    }

                    if (candidateScore > 0)
                    {
                        currentPiece.selectable = true;
                    }

                }

                if (bestScore > 0)
                {
                    // A human lane goes to phase 7 and picks any selectable piece. A computer lane
                    // goes to phase 4 and moves the piece in chosenIndex.
                    if (activeLane.computer == false)
                    {
                        // the player picks the piece
                        phase = 7;

                        Lane l = activeLane;

                        l.headPiece.highlighted = false;
                        l.midPiece.highlighted = false;
                        l.tailPiece.highlighted = false;
                        l.endPiece.highlighted = false;

                        // The search starts at the lane's remembered cursorSlot and steps by
                        // cursorStep, wrapping within 1 to 4, for at most six tries. The first
                        // selectable piece found is highlighted and becomes selectedPiece, which
                        // is where key navigation starts.
                        Piece move = null;

                        // highlight the first selectable piece from the cursor on
                        for (int cleared = 0; cleared < 6; cleared++)
                        {
                            if (l.cursorSlot == 1)
                            {
                                if (l.headPiece.selectable)
                                {
                                    l.headPiece.highlighted = true;
                                    move = l.headPiece;
                                    break;
                                }
                            }
                            else if (l.cursorSlot == 2)
                            {
                                if (l.midPiece.selectable)
                                {
                                    l.midPiece.highlighted = true;
                                    move = l.midPiece;
                                    break;
                                }
                            }
                            else if (l.cursorSlot == 3)
                            {
                                if (l.tailPiece.selectable)
                                {
                                    l.tailPiece.highlighted = true;
                                    move = l.tailPiece;
                                    break;
                                }
                            }
                            else if (l.cursorSlot == 4)
                            {
                                if (l.endPiece.selectable)
                                {
                                    l.endPiece.highlighted = true;
                                    move = l.endPiece;
                                    break;
                                }
                            }

                            l.cursorSlot += l.cursorStep;

                            if (l.cursorSlot > 4)
                            {
                                l.cursorSlot = 1;
                            }

                            if (l.cursorSlot < 1)
                            {
                                l.cursorSlot = 4;
                            }
                        }

                        l.selectedPiece = move;

                    }
                    else
                    {
                        phase = 4;
                    }

                    // Finding a move ends rolling for this turn, even when tries were left.
                    movesLeft = 0;
                    return;
                }

                // no move possible
                activeLane.trayState = 4;

                // trayState shows the lane's state on its tray: 4 after one wasted roll, 2 once
                // more than one roll has failed.
                if (activeLane.rollCount > 1)
                {
                    activeLane.trayState = 2;
                }

                // Rolls left: a computer lane rolls again at once, a human lane waits rollAgainPause
                // frames first.
                if (movesLeft > 0)
                {
                    if (activeLane.computer)
                    {
                        phase = 2;
                    }
                    else
                    {
                        phase = 9;
                        phaseDelay = rollAgainPause;
                    }

                    // phaseTimer sets the length of the next roll animation to rerollTime updates.
                    phaseTimer = rerollTime;
                    return;
                }

                // With no move and no tries left, the turn passes. Phase 5 waits nextLanePause
                // updates when the next lane is a computer and hands over at once when it is
                // human.
                phase = 5;
                phaseDelay = nextLanePause;

                return;
            }

            case 4: // computer makes its move

                makeMove();

                // A jump takes precedence over an action cell. A landing that sets both flags goes
                // only to phase 36, which clears landedOnJump and leaves landedOnAction unread.
                if (landedOnJump)
                {
                    phase = 36;
                    phaseDelay = jumpPause;
                    return;
                }

                if (landedOnAction)
                {
                    phase = 30;
                    return;
                }

                phase = 8;

                return;

            case 5: // delay before the next lane
            {
                Lane l = null;

                // Looks ahead to the lane that will move next. When it is human the delay is
                // dropped, so its roll prompt appears at once; a computer lane waits. Example: a
                // phaseDelay of 8 falls below 0 on the ninth update.
                int nextIndex = activeLaneIndex;

                while (l == null)
                {
                    nextIndex++;

                    if (nextIndex > 4)
                        nextIndex = 1;

                    l = laneAt(nextIndex);
                }

                if (!l.computer)
                    phaseDelay = 0;

                phaseDelay--;

                if (phaseDelay < 0)
                {
                    phase = 0;
                    return;
                }

                break;
            }

            case 6: // a lane has won

                winningLane = activeLane;

                // Level progress is only recorded when a human lane wins a level game. The end
                // screen follows after up to 50 updates in phase 10.
                if (levelGame && !winningLane.computer)
                {
                    owner.advanceLevel(levelIndex);
                }

                phaseDelay = 50;

                phase = 10;

                return;

            case 7: // player picks a piece
            {

                Piece target = null;

                int slot = 1;

                int nearest = 45;

                // A pointer press picks the selectable own piece nearest to it, measured with
                // chebyshevDistance, and only if it is closer than 45 pixels. A press farther away
                // does nothing.
                if (pointerInput)
                {
                    if (pointerPressed)
                    {
                        for (int j = 1; j <= 4; j++)
                        {

                            Piece p = activeLane.pieceAt(j);

                            // The grid position is the middle of the piece image, where it is drawn.
                            if (p.selectable && chebyshevDistance(pointerX, pointerY, p.gridX, p.gridY) < nearest)
                            {
                                nearest = chebyshevDistance(pointerX, pointerY, p.gridX, p.gridY);

                                target = p;
                                slot = j;
                            }
                        }
                    }
                }
                else
                {
                    Lane l;

                    // The keys move the highlight across selectable pieces in screen space, using
                    // lanePieces, the list of every lane's pieces. Each key first looks in the
                    // direction pressed and then wraps to the far side.
                    if (keyRight)
                    {
                        Piece before = null;

                        l = activeLane;
                        Piece current = activeLane.selectedPiece;

                        Enumeration it = l.board.lanePieces.elements();

                        while (it.hasMoreElements())
                        {
                            Piece p = (Piece) it.nextElement();

                            // keyRight looks for the next piece to the right on screen, and keyLeft
                            // to the left, in line with selectNextPiece; the second pass wraps to
                            // the other side.
                            if (p.screenX > current.screenX && p.selectable)
                            {
                                // Among the pieces to the right, the one with the smallest screenX
                                // is kept, so the nearest column wins and the current row breaks
                                // ties. The wrap pass below also keeps the smallest screenX, which
                                // is the leftmost piece on screen.
                                if (before == null || p.screenX < before.screenX
                                        || (p.screenX == before.screenX && p.screenY == current.screenY))
                                {
                                    before = p;
                                }
                            }
                        }

                        if (before != null)
                        {
                            l.selectedPiece = before;
                        }
                        else
                        {
                            // wrap around
                            it = l.board.lanePieces.elements();

                            while (it.hasMoreElements())
                            {
                                Piece p = (Piece) it.nextElement();

                                if (p.screenX < current.screenX && p.selectable)
                                {
                                    if (before == null || p.screenX < before.screenX
                                            || (p.screenX == before.screenX && p.screenY == current.screenY))
                                    {
                                        before = p;
                                    }
                                }
                            }

                            if (before != null)
                            {
                                l.selectedPiece = before;
                            }
                        }

                        // The highlight is put on the new selectedPiece. When no other selectable
                        // piece exists, the selection stays where it was.
                        activeLane.clearSelection();

                        activeLane.selectedPiece.highlighted = true;

                    }

                    if (keyLeft)
                    {
                        Piece after = null;

                        l = activeLane;
                        Piece current = activeLane.selectedPiece;

                        Enumeration it = l.board.lanePieces.elements();

                        while (it.hasMoreElements())
                        {
                            Piece p = (Piece) it.nextElement();

                            // This mirrors the right key: the nearest piece to the left has the
                            // largest screenX, and the wrap pass picks the rightmost piece.
                            if (p.screenX < current.screenX && p.selectable)
                            {
                                if (after == null || p.screenX > after.screenX
                                        || (p.screenX == after.screenX && p.screenY == current.screenY))
                                {
                                    after = p;
                                }
                            }
                        }

                        if (after != null)
                        {
                            l.selectedPiece = after;
                        }
                        else
                        {
                            it = l.board.lanePieces.elements();

                            while (it.hasMoreElements())
                            {
                                Piece p = (Piece) it.nextElement();

                                if (p.screenX > current.screenX && p.selectable)
                                {
                                    if (after == null || p.screenX > after.screenX
                                            || (p.screenX == after.screenX && p.screenY == current.screenY))
                                    {
                                        after = p;
                                    }
                                }
                            }

                            if (after != null)
                            {
                                l.selectedPiece = after;
                            }
                        }

                        activeLane.clearSelection();

                        activeLane.selectedPiece.highlighted = true;

                    }

                    if (keyUp)
                    {
                        Piece lower = null;

                        l = activeLane;
                        Piece current = activeLane.selectedPiece;

                        Enumeration it = l.board.lanePieces.elements();

                        while (it.hasMoreElements())
                        {
                            Piece p = (Piece) it.nextElement();

                            // Up keeps the piece just above, the one with the largest screenY
                            // smaller than the current one's. The wrap pass keeps the largest
                            // screenY overall, the lowest piece on screen.
                            if (p.screenY < current.screenY && p.selectable)
                            {
                                if (lower == null || p.screenY > lower.screenY
                                        || (p.screenY == lower.screenY && p.screenX == current.screenX))
                                {
                                    lower = p;
                                }
                            }
                        }

                        if (lower != null)
                        {
                            l.selectedPiece = lower;
                        }
                        else
                        {
                            it = l.board.lanePieces.elements();

                            while (it.hasMoreElements())
                            {
                                Piece p = (Piece) it.nextElement();

                                if (p.screenY > current.screenY && p.selectable)
                                {
                                    if (lower == null || p.screenY > lower.screenY
                                            || (p.screenY == lower.screenY && p.screenX == current.screenX))
                                    {
                                        lower = p;
                                    }
                                }
                            }

                            if (lower != null)
                            {
                                l.selectedPiece = lower;
                            }
                        }

                        activeLane.clearSelection();

                        activeLane.selectedPiece.highlighted = true;

                    }

                    if (keyDown)
                    {
                        Piece higher = null;

                        l = activeLane;
                        Piece current = activeLane.selectedPiece;

                        Enumeration it = l.board.lanePieces.elements();

                        while (it.hasMoreElements())
                        {
                            Piece p = (Piece) it.nextElement();

                            // Down mirrors up: it keeps the nearest piece below by the smallest
                            // screenY and wraps to the topmost piece.
                            if (p.screenY > current.screenY && p.selectable)
                            {
                                if (higher == null || p.screenY < higher.screenY
                                        || (p.screenY == higher.screenY && p.screenX == current.screenX))
                                {
                                    higher = p;
                                }
                            }
                        }

                        if (higher != null)
                        {
                            l.selectedPiece = higher;
                        }
                        else
                        {
                            it = l.board.lanePieces.elements();

                            while (it.hasMoreElements())
                            {
                                Piece p = (Piece) it.nextElement();

                                if (p.screenY < current.screenY && p.selectable)
                                {
                                    if (higher == null || p.screenY < higher.screenY
                                            || (p.screenY == higher.screenY && p.screenX == current.screenX))
                                    {
                                        higher = p;
                                    }
                                }
                            }

                            if (higher != null)
                            {
                                l.selectedPiece = higher;
                            }

                        }

                        activeLane.clearSelection();

                        activeLane.selectedPiece.highlighted = true;
                    }

                    if (actionPressed)
                    {
                        // The action key confirms selectedPiece, and slot maps it back to its
                        // index in the lane for makeMove.
                        target = activeLane.selectedPiece;

                        if (target == activeLane.headPiece)
                            slot = 1;

                        if (target == activeLane.midPiece)
                            slot = 2;

                        if (target == activeLane.tailPiece)
                            slot = 3;

                        if (target == activeLane.endPiece)
                            slot = 4;

                        activeLane.clearSelection();
                    }
                }

                // Nothing was picked in this update, so the phase stays at 7.
                if (target == null)
                {
                    break;
                }

                // makeMove moves the piece in this slot, using the die value and bestScore from
                // the phase 3 rating. The pointer path only offers selectable pieces.
                chosenIndex = slot;

                makeMove();

                if (landedOnJump)
                {
                    phase = 36;
                    phaseDelay = jumpPause;
                    return;
                }

                if (landedOnAction)
                {
                    phase = 30;
                    return;
                }

                phase = 8;
                return;
            }

            case 8: // after a move
            {
                Lane b;

                // This phase is reached after every move, and also after the action roll and the
                // jump, so its checks see the board as that step left it.
                for (int l = 1; l <= 4; l++)
                {
                    b = laneAt(l);

                    if (b == null)
                    {
                        continue;
                    }

                    for (int p = 1; p <= 4; p++)
                    {
                        Piece piece = b.pieceAt(p);

                        piece.blocked = false;

                        // Blocked marks are rebuilt from scratch after every move: a piece is
                        // blocked only while it stands on an enabled safe cell.
                        if (isSafeCell(piece.cell))
                        {
                            piece.blocked = true;
                        }
                    }
                }

                // Clearing selectable removes the blinking marks and the target-cell markers that
                // render shows for the human lane.
                activeLane.headPiece.selectable = false;
                activeLane.midPiece.selectable = false;
                activeLane.tailPiece.selectable = false;
                activeLane.endPiece.selectable = false;

                // all pieces in the home column: the lane wins
                if (activeLane.headPiece.inColumn && activeLane.midPiece.inColumn && activeLane.tailPiece.inColumn
                        && activeLane.endPiece.inColumn)
                {
                    // Nothing in this class clears laneWon again. From here on it stops the die
                    // being drawn and raises the sparkle rate.
                    laneWon = true;

                    setTrayState(2);
                    activeLane.trayState = 5;

                    phase = 6;

                    return;
                }

                // currentPiece is the piece makeMove just moved, or the piece that jumped, which
                // is now in its home column.
                if (isExtraTurnCell(currentPiece.cell))
                {
                    extraTurn = true;
                }

                // A six grants another turn unless it was spent on leaving the yard; an extra-turn
                // cell grants one always.
                if (diceValue == 6 && !leftYard)
                {
                    extraTurn = true;
                }

                if (extraTurn)
                {
                    // another turn for the same lane
                    if (activeLane.computer == false)
                    {
                        diceValue = 7;
                    }

                    // The same lane goes back to phase 1 instead of phase 0, so there is no
                    // hand-over and any block on its pieces stays in force.
                    activeLane.trayState = 1;

                    phase = 1;
                    phaseTimer = extraTurnRollTime;

                    extraTurn = false;

                    return;
                }

                // The normal hand-over happens after five updates, or at once when the next lane
                // is human.
                phase = 5;
                phaseDelay = 5;

                return;
            }

            case 9: // delay before rolling again

                // A human lane waits here between tries. On the first update where phaseDelay
                // falls below 0, the next roll animation starts.
                phaseDelay--;

                if (phaseDelay < 0)
                {
                    phase = 2;
                    owner.playSound(8);
                    return;
                }

                break;

            case 10: // end of game

                // The end screen waits up to phaseDelay updates, but any key skips the wait.
                phaseDelay--;

                if (phaseDelay >= 0 && !KeyInput.anyKeyPressed())
                {
                    break;
                }

                gameOver = true;

                // soleHumanLane is null unless exactly one lane is human, so the victory texts
                // below only appear for a single human winner. With several humans, or none, every
                // result goes through the message branch further down.
                if (winningLane == soleHumanLane)
                {
                    if (levelGame)
                    {
                        // Assets.completed decides between the completion menu and the level
                        // message.
                        if (Assets.completed)
                        {
                            Assets.pushMenu(Assets.createCompletionMenu());
                            SoundLib.requestTrack(4, false);
                            return;
                        }

                        SoundLib.requestTrack(2, false);

                        // The level number shown is one-based: levelIndex 0 is shown as 1.
                        Assets.pushMenu(Assets.createMenu(null,
                                LocaleStrings.getString(1, String.valueOf(levelIndex + 1))));
                        return;
                    }

                    SoundLib.requestTrack(2, false);
                    Assets.pushMenu(Assets.createMenu(null, LocaleStrings.getString(11)));
                    return;
                }

                // The winner's name comes from string array 1, indexed by laneId - 1, so lanes 1
                // to 4 use entries 0 to 3.
                String copy = LocaleStrings
                        .getString(2, LocaleStrings.getStringArray(1)[winningLane.laneId - 1]);

                String prefix;

                // When the single human lost, the first closing text is used with music 3.
                // Otherwise the second text is used, with the music chosen by whether the winner
                // was a computer.
                if (soleHumanLane != null)
                {
                    prefix = copy + "\\" + LocaleStrings.getString(12);
                    SoundLib.requestTrack(3, false);
                }
                else
                {
                    prefix = copy + "\\" + LocaleStrings.getString(13);

                    if (winningLane.computer)
                    {
                        SoundLib.requestTrack(3, false);
                    }
                    else
                    {
                        SoundLib.requestTrack(2, false);
                    }
                }

                // gameOver is already set, so handleKeyPress takes over the keys to leave or
                // replay.
                Assets.showMessage(prefix);

                break;

            case 20: // starting roll animation

                // The roll animation runs until startRollTime falls below 0, which is 31 updates
                // from the start value of 30.
                startRollTime--;

                if (startRollTime < 0)
                {
                    // advanceActiveLane moves past the drawn index, so the starter is the first
                    // existing lane after it. With lanes 1 and 3 and a draw of 2, lane 3 starts.
                    activeLaneIndex = rng.nextInt(4) + 1;

                    advanceActiveLane();

                    // the starting lane gets the highest face
                    int face = rng.nextInt(3) + 4;

                    activeLane.dieFace = face;

                    for (int i = 1; i <= 4; i++)
                    {

                        otherLane = laneAt(i);

                        if (otherLane != null && otherLane != activeLane)
                        {
                            // nextInt(face - 1) + 1 gives 1 to face - 1. For example, with face 4 the
                            // others show 1 to 3.
                            otherLane.dieFace = rng.nextInt(face - 1) + 1;
                        }
                    }

                    // Phase 21 shows the faces for 21 updates before it announces the starter.
                    phase = 21;
                    announceWait = 20;
                    return;
                }

                break;

            case 21: // announce the starting lane

                announceWait--;

                if (announceWait < 0)
                {

                    Assets.pushMenu(Assets.createMenu(null, LocaleStrings.getString(0,
                            LocaleStrings.getStringArray(1)[activeLane.laneId - 1])));

                    // This goes straight to phase 1, not phase 0, so the lane just announced takes
                    // the first turn.
                    phase = 1;
                    return;
                }

                break;

            case 22: // wait before the starting roll

                // Counts from 20 to below 0, which takes 21 updates, before the starting roll.
                // render draws no dice until startWait reaches 0.
                startWait--;

                if (startWait < 0)
                {
                    phase = 20;
                    startRollTime = 30;

                    owner.playSound(8);
                    return;
                }

                break;

            case 30: // landed on an action cell

                // The flag is only a signal from makeMove and is cleared on entry.
                landedOnAction = false;

                // A lane that already holds an action skips the action roll.
                if (activeLane.hasAction)
                {
                    phase = 8;
                    return;
                }

                // phaseDelay 60 times the action roll: the sound at 50, the face at 30 and the end
                // at 0. render follows the same counts for the rolling image, the result and the
                // icon slide.
                phaseDelay = 60;

                phase = 31;

                return;

            case 31: // roll for an action

                if (phaseDelay == 50)
                {
                    owner.playSound(8);
                }

                if (phaseDelay == 30)
                {
                    // rollIndex is the face, 0 to 5, and actionForFace maps it by
                    // owner.actionTier. Faces 0 and 1 never give an action in any tier.
                    activeLane.rollIndex = rng.nextInt(6);

                    activeLane.actionKind = actionForFace(activeLane.rollIndex);

                    if (activeLane.actionKind == -1)
                    {
                        activeLane.hasAction = false;

                        if (activeLane.trayState != 2 && activeLane.trayState != 3)
                        {
                            activeLane.trayState = 4;
                        }
                    }
                    else
                    {
                        activeLane.hasAction = true;

                        activeLane.trayState = 1;
                    }
                }

                phaseDelay--;

                if (phaseDelay > 0)
                {
                    return;
                }

                // After the action roll the turn goes on in phase 8, where a six can still grant
                // another turn.
                phase = 8;
                return;

            case 32: // player picks an opponent piece to block
            {
                // Arrow keys move the cursor in moveList. The pick itself needs a pointer press or
                // the action key.
                if (keyRight || keyLeft || keyUp || keyDown)
                {
                    selectNextPiece();
                }

                if (!pointerPressed && !actionPressed)
                {
                    break;
                }

                Piece p;

                if (pointerInput)
                {
                    p = findPointerTarget();
                }
                else
                {
                    p = currentListItem();
                }

                if (p != null)
                {
                    // A blocked piece is refused, and the pick goes on.
                    if (p.blocked)
                    {
                        return;
                    }

                    // The picked piece scores 0 in its lane's next rating and is freed when that
                    // lane's turn ends in phase 0.
                    p.chosen = true;

                    activeLane.hasAction = false;

                    clearMoveFlags();

                    // After the action, the same lane returns to phase 1 and still rolls.
                    phase = 1;
                }

                return;
            }

            case 33: // player picks an opponent piece to send back
            {
                // selectNextPiece changes nothing when no arrow key is set, so it can run on every
                // update.
                selectNextPiece();

                if (!pointerPressed && !actionPressed)
                {
                    break;
                }

                Piece p;

                if (pointerInput)
                {
                    p = findPointerTarget();
                }
                else
                {
                    p = currentListItem();
                }

                if (p != null)
                {
                    // The action is spent even when trySendBack finds no free cell and the piece
                    // stays put.
                    trySendBack(p);

                    activeLane.hasAction = false;

                    clearMoveFlags();

                    phase = 1;
                }

                return;
            }

            case 34: // player picks an own piece to swap
            {
                selectNextPiece();

                if (!pointerPressed && !actionPressed)
                {
                    break;
                }

                Piece p;

                if (pointerInput)
                {
                    p = findPointerTarget();
                }
                else
                {
                    p = currentListItem();
                }

                if (p != null)
                {
                    clearMoveFlags();

                    // The piece to give away carries the placed mark while the player picks the
                    // opponent. The own-piece marks were just cleared, so only opponent pieces can
                    // be picked next.
                    p.placed = true;

                    heldPiece = p;

                    flagOtherLanes();
                    buildMoveList();

                    // hasAction is cleared here, before the swap itself, so the action counts as
                    // spent from this point on.
                    activeLane.hasAction = false;

                    phase = 35;
                }

                return;
            }

            case 35: // player picks the opponent piece to swap with
            {
                selectNextPiece();

                if (!pointerPressed && !actionPressed)
                {
                    break;
                }

                Piece p;

                if (pointerInput)
                {
                    p = findPointerTarget();
                }
                else
                {
                    p = currentListItem();
                }

                // Only a piece of another lane completes the swap. Any other pick is ignored and
                // the phase waits for another.
                if (p != null && p.laneIndex != activeLane.laneId)
                {
                    clearMoveFlags();
                    activeLane.hasAction = false;

                    // The held piece's cell is saved first, so the two moveTo calls exchange the
                    // cells exactly.
                    int heldCell = heldPiece.cell;

                    heldPiece.moveTo(p.cell);
                    p.moveTo(heldCell);

                    owner.playSound(6);

                    phase = 1;
                }

                return;
            }

            case 36: // landed on the jump cell: jump into the home column
            {
                landedOnJump = false;

                // The piece stays on the jump cell for jumpPause updates before it is moved.
                phaseDelay--;

                if (phaseDelay < 0)
                {
                    owner.playSound(10);

                    Lane lane = activeLane;

                    Piece target = currentPiece;

                    if (lane != null)
                    {
                        // last free cell of the home column
                        int lastFreeCell = 0;

                        // Keeps the highest free cell of the four; if none is free lastFreeCell stays 0 and
                        // the piece goes to track cell 0.
                        for (int f = 0; f < 4; f++)
                        {
                            int free = 1;

                            // Example with columnCell c: if own pieces stand on c + 2 and c + 3,
                            // the free cells are c and c + 1, so the piece goes to c + 1.
                            if (lane.headPiece.cell == target.columnCell + f)
                            {
                                free = 0;
                            }

                            if (lane.midPiece.cell == target.columnCell + f)
                            {
                                free = 0;
                            }

                            if (lane.tailPiece.cell == target.columnCell + f)
                            {
                                free = 0;
                            }

                            if (lane.endPiece.cell == target.columnCell + f)
                            {
                                free = 0;
                            }

                            if (free != 0)
                            {
                                lastFreeCell = target.columnCell + f;
                            }
                        }

                        target.moveTo(lastFreeCell);

                        // The place flags are set here as well, so the win check in phase 8 counts
                        // this piece as in its column.
                        target.inYard = false;
                        target.onTrack = false;
                        target.inColumn = true;

                    }

                    phaseDelay = 20;

                    phase = 37;
                    return;
                }

                break;
            }

            case 37: // move the jump marker

                // The marker moves halfway through the 20-update pause. render reads
                // jumpCells[jumpIndex] on every frame, so the new position shows at once.
                if (phaseDelay == 10)
                {
                    if (owner.jumpCellRule)
                    {
                        // The jump marker moves on to the next of the four cells in jumpCells and
                        // wraps after the fourth.
                        jumpIndex++;

                        if (jumpIndex > 3)
                        {
                            jumpIndex = 0;
                        }
                    }

                    owner.playSound(10);
                }

                // After 21 updates the phase returns to 8, where the win and extra-turn checks run
                // for the piece that jumped.
                phaseDelay--;

                if (phaseDelay < 0)
                {
                    phase = 8;
                    return;
                }

                break;

            case 40: // pause after an action

                // pending is cleared so the action icon stops blinking during the pause. After
                // phaseDelay updates the lane returns to phase 1 to roll.
                activeLane.pending = false;

                phaseDelay--;

                if (phaseDelay <= 0)
                {
                    phase = 1;
                    return;
                }

                break;

            default:
                break;

        } // switch
    } // updateGame

    /**
     * Return the marked piece nearest to the pointer, or null.
     *
     * @return the piece (may be null)
     */
    private Piece findPointerTarget()
    {
        // Uses the same nearest-piece rule as phase 7, but over the marked pieces of every lane:
        // the smallest chebyshevDistance under 45 pixels wins, and ties keep the earlier lane and
        // slot.
        Piece target = null;

        int nearest = 45;

        for (int x = 1; x <= 4; x++)
        {
            Lane l = laneAt(x);

            if (l == null)
            {
                continue;
            }

            for (int y = 1; y <= 4; y++)
            {
                Piece p = l.pieceAt(y);

                if (p.marked && chebyshevDistance(pointerX, pointerY, p.gridX, p.gridY) < nearest)
                {
                    nearest = chebyshevDistance(pointerX, pointerY, p.gridX, p.gridY);

                    target = p;
                }
            }
        }

        return target;
    }

    /**
     * Current item of moveList.
     *
     * @return the piece
     */
    private Piece currentListItem()
    {
        // moveList is null outside the action picks. buildMoveList resets moveIndex to 0 each time
        // it fills the list.
        if (moveList == null)
        {
            return null;
        }

        return (Piece) moveList.elementAt(moveIndex);
    }

    /**
     * Eases the screen position of every piece towards its grid position.
     */
    private void updatePieceCoords()
    {
        // Each call blends the stored fixed-point position toward gridX and gridY, using
        // Layout.cellScale for the target and Layout.easeScale for the old value. The result is
        // then rounded to screenX and screenY, which are the positions that drawing and key
        // navigation use.
        for (int f = 1; f <= 4; f++)
        {

            Lane l = laneAt(f);

            if (l == null)
            {
                continue;
            }

            for (int k = 1; k <= 4; k++)
            {
                Piece p = l.pieceAt(k);

                p.fixedX = Easing.mulFixed(Easing.toFixed(p.gridX), Layout.cellScale) + Easing.mulFixed(p.fixedX, Layout.easeScale);
                p.fixedY = Easing.mulFixed(Easing.toFixed(p.gridY), Layout.cellScale) + Easing.mulFixed(p.fixedY, Layout.easeScale);

                p.screenX = (int) Easing.fromFixed(p.fixedX);
                p.screenY = (int) Easing.fromFixed(p.fixedY);

                // moved stays true until the rounded position equals the grid position exactly.
                // render uses it to draw travelling pieces a second time, on top.
                if (p.screenX == p.gridX && p.screenY == p.gridY)
                {
                    p.moved = false;
                }
                else
                {
                    p.moved = true;
                }
            }
        }
    }

    /**
     * Moves the moveList cursor in the direction of the pressed key.
     */
    private void selectNextPiece()
    {
        // Moves moveIndex to the nearest listed piece in the pressed direction, without wrapping.
        // When no piece lies that way, the index stays. Only one direction is used per call,
        // checked in the order right, left, up, down.
        if (moveList == null)
        {
            return;
        }

        Piece current = (Piece) moveList.elementAt(moveIndex);

        if (current == null)
        {
            return;
        }

        Piece best = null;
        int bestIndex = 0;

        for (int q = 0; q < moveList.size(); q++)
        {
            Piece p = (Piece) moveList.elementAt(q);

            if (keyRight)
            {
                if (p.screenX <= current.screenX)
                {
                    continue;
                }

                if (best == null)
                {
                    best = p;
                    bestIndex = q;
                    continue;
                }

                // For the right key, a piece replaces the best so far when it is nearer in x, or
                // when it is on the current piece's row and no farther. Left, up and down apply
                // the same rule, mirrored or on the other axis.
                if (p.screenY == current.screenY && p.screenX <= best.screenX)
                {
                    best = p;
                    bestIndex = q;
                }

                if (p.screenX < best.screenX)
                {
                    best = p;
                    bestIndex = q;
                }
            }
            else if (keyLeft)
            {
                if (p.screenX >= current.screenX)
                {
                    continue;
                }

                if (best == null)
                {
                    best = p;
                    bestIndex = q;
                    continue;
                }

                if (p.screenY == current.screenY && p.screenX >= best.screenX)
                {
                    best = p;
                    bestIndex = q;
                }

                if (p.screenX > best.screenX)
                {
                    best = p;
                    bestIndex = q;
                }

            }
            else if (keyUp)
            {
                if (p.screenY >= current.screenY)
                {
                    continue;
                }

                if (best == null)
                {
                    best = p;
                    bestIndex = q;
                    continue;
                }

                if (p.screenX == current.screenX && p.screenY >= best.screenY)
                {
                    best = p;
                    bestIndex = q;
                }

                if (p.screenY > best.screenY)
                {
                    best = p;
                    bestIndex = q;
                }

            }
            else if (keyDown)
            {
                if (p.screenY <= current.screenY)
                {
                    continue;
                }

                if (best == null)
                {
                    best = p;
                    bestIndex = q;
                    continue;
                }

                if (p.screenX == current.screenX && p.screenY <= best.screenY)
                {
                    best = p;
                    bestIndex = q;
                }

                if (p.screenY < best.screenY)
                {
                    best = p;
                    bestIndex = q;
                }
            }
        }

        if (best != null)
        {
            moveIndex = bestIndex;
        }
    }

    /**
     * Maps an action die face to an action kind for the current AI level.
     *
     * @param diceValue
     *            the face index (0-5)
     * @return the action kind (0-3) or -1 if none
     */
    private int actionForFace(int diceValue)
    {
        // Faces 0 and 1 give no action in any tier, and tier 0 gives none on face 2 either. The
        // kinds are handled in updateGame as 0 swap, 1 send back, 2 bring all out and 3 block.
        // Each higher tier adds a kind: tier 0 offers only 3, while tier 3 offers all four, with
        // face 5 giving the swap. An unknown tier gives -1 for every face.
        int result = -1;

        switch (owner.actionTier)
        {
            case 0:

                if (diceValue == 3)
                    result = 3;

                if (diceValue == 4)
                    result = 3;

                if (diceValue == 5)
                    result = 3;

                break;

            case 1:

                if (diceValue == 2)
                    result = 3;

                if (diceValue == 3)
                    result = 3;

                if (diceValue == 4)
                    result = 1;

                if (diceValue == 5)
                    result = 1;

                break;

            case 2:

                if (diceValue == 2)
                    result = 3;

                if (diceValue == 3)
                    result = 3;

                if (diceValue == 4)
                    result = 1;

                if (diceValue == 5)
                    result = 2;

                break;

            case 3:

                if (diceValue == 2)
                    result = 3;

                if (diceValue == 3)
                    result = 1;

                if (diceValue == 4)
                    result = 2;

                if (diceValue == 5)
                    result = 0;

                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Chessboard distance between two points.
     *
     * @param x1
     *            the x1
     * @param y1
     *            the y1
     * @param x2
     *            the x2
     * @param y2
     *            the y2
     * @return the larger of the axis distances
     */
    private static int chebyshevDistance(int x1, int y1, int x2, int y2)
    {
        // Example: from (10, 10) to (13, 4) the axis distances are 3 and 6, so the result is 6.
        // The pointer hit tests use this, which makes every hit area a square.
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
        {
            return Math.abs(x2 - x1);
        }
        else
        {
            return Math.abs(y2 - y1);
        }
    }

    /**
     * Makes the next existing lane the active one.
     */
    private void advanceActiveLane()
    {
        // Starts from the index after the current one and wraps from 4 to 1. The loop only ends
        // when it finds a lane, so at least one lane must exist. Example: with lanes 1 and 3 and
        // index 3, the next lane is 1.
        activeLane = null;

        while (activeLane == null)
        {
            activeLaneIndex++;
            if (activeLaneIndex > 4)
            {
                activeLaneIndex = 1;
            }

            activeLane = laneAt(activeLaneIndex);
        }
    }

    /**
     * Moves the chosen piece by the die value and checks the cell it lands on.
     */
    private void makeMove()
    {
        // The landing flags are cleared first, so the calling phase only sees this move's results.
        captured = false;

        landedOnAction = false;

        landedOnJump = false;

        // For a computer lane the slot is the one rated best in phase 3. Phase 7 has already
        // replaced chosenIndex with the player's pick.
        if (bestScore > 0)
        {
            currentPiece = activeLane.pieceAt(chosenIndex);

            Piece selected = currentPiece;

            // Tray states 2 and 3, set by captures or actions against this lane, are kept. Any
            // other state is replaced by 0 for the move.
            if (activeLane.trayState != 2 && activeLane.trayState != 3)
            {
                activeLane.trayState = 0;
            }

            leftYard = false;

            // A yard piece moves only on a six. With any other value nothing moves; the rating
            // avoids this by scoring such pieces 0.
            if (selected.inYard)
            {
                if (diceValue == 6)
                {
                    // leave the yard
                    int start = selected.entryCell;

                    // Any opponents on the entry cell are sent home before the piece takes it.
                    clearOtherLanes(selected.laneIndex, start);

                    selected.moveTo(selected.entryCell);

                    selected.inYard = false;
                    selected.onTrack = true;
                    selected.inColumn = false;

                    leftYard = true;
                }
            }
            else if (selected.inColumn)
            {
                // Moves inside the home column are not checked for captures. The rating has
                // already kept them within columnCell + 3.
                selected.moveTo(selected.cell + diceValue);

                selected.inColumn = true;
                selected.onTrack = false;
            }
            else if (selected.cell + diceValue > selected.lastCell && selected.cell <= selected.lastCell)
            {
                // enter the home column
                int columnStep = selected.cell + diceValue - selected.lastCell;

                // This is the same formula as in the rating: the overshoot past lastCell, plus
                // columnCell - 1. Example: lastCell 19, cell 17 and a 3 give an overshoot of 1 and
                // the first column cell.
                selected.moveTo(columnStep + (selected.columnCell - 1));

                selected.inColumn = true;
                selected.onTrack = false;

                activeLane.trayState = 1;
            }
            else
            {
                int newCell;

                // Wraps as in the rating: on the 32-cell track, cell 29 plus 4 gives 29 + 4 - 31 -
                // 1 = 1.
                if (selected.cell + diceValue > boardLength)
                {
                    newCell = selected.cell + diceValue - boardLength - 1;
                }
                else
                {
                    newCell = selected.cell + diceValue;
                }

                clearOtherLanes(selected.laneIndex, newCell);

                selected.moveTo(newCell);
            }

            // captured was cleared at the start, so it is true here only if clearOtherLanes sent a
            // piece home during this call.
            if (captured)
            {
                owner.playSound(6);
            }
            else
            {
                owner.playSound(7);
            }

        }

        // Runs even when bestScore is 0, on the piece from the last move; makeMove is only
        // called after a move has been found.
        if (isActionCell(currentPiece.cell) && !activeLane.hasAction)
        {
            landedOnAction = true;
        }

        // The jump cell leads to phase 36, which moves this piece to the last free cell of its
        // home column.
        if (isJumpCell(currentPiece.cell))
        {
            landedOnJump = true;

            setTrayState(3);

            activeLane.trayState = 1;
        }
    }

    /**
     * Fills moveList with all marked pieces.
     */
    private void buildMoveList()
    {
        // Collects the marked pieces in lane, then slot, order and puts the cursor on the first
        // one. render highlights the piece at moveIndex for as long as the list exists.
        moveList = new Vector();

        moveIndex = 0;

        for (int q = 1; q <= 4; q++)
        {

            Lane l = laneAt(q);

            if (l == null)
            {
                continue;
            }

            for (int t = 1; t <= 4; t++)
            {
                Piece p = l.pieceAt(t);

                if (p.marked)
                {
                    moveList.addElement(p);
                }
            }
        }
    }

    /**
     * Marks the opponent pieces on the track that are not on a safe cell.
     *
     * @return true if any piece was marked
     */
    private boolean flagOtherLanes()
    {

        // Marks the track pieces of every other lane that are not blocked, that is, not on a safe
        // cell as of the last phase 8. Yard and column pieces are never marked, and the marks stay
        // until clearMoveFlags.
        boolean mark = false;
        Lane l;

        for (int i = 1; i <= 4; i++)
        {

            l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            if (l == activeLane)
            {
                continue;
            }

            for (int w = 1; w <= 4; w++)
            {

                Piece item = l.pieceAt(w);

                if (item.onTrack == false)
                {
                    continue;
                }

                if (item.blocked)
                {
                    continue;
                }

                item.marked = true;
                mark = true;

            }
        }

        return mark;
    }

    /**
     * Marks the active lane's pieces on the track.
     *
     * @return true if any piece was marked
     */
    private boolean flagOwnPieces()
    {
        // Marks only the active lane's pieces on the track. Unlike flagOtherLanes, it includes
        // blocked pieces.
        boolean result = false;

        for (int i = 1; i <= 4; i++)
        {
            Piece item = activeLane.pieceAt(i);

            if (item.onTrack)
            {
                item.marked = true;
                result = true;
            }

        }

        return result;
    }

    /**
     * Clears the move list and the marked and placed flags of all pieces.
     */
    private void clearMoveFlags()
    {

        // Also drops moveList, which ends the cursor highlight in render and makes currentListItem
        // return null.
        moveList = null;

        Lane l;

        for (int i = 1; i <= 4; i++)
        {

            l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int j = 1; j <= 4; j++)
            {

                Piece item = l.pieceAt(j);
                item.marked = false;
                item.placed = false;
            }
        }
    }

    /**
     * Brings every piece of the active lane out of the yard.
     */
    private void bringAllOut()
    {
        // The search starts at slot 1's entryCell and is used for every piece. Pieces already
        // outside the yard do not move.
        int freeCell = activeLane.pieceAt(1).entryCell;

        for (int i = 1; i <= 4; i++)
        {
            Piece piece = activeLane.pieceAt(i);

            if (piece.inYard)
            {
                // next cell not taken by an own piece
                for (int j = 1; j <= 4; j++)
                {
                    Piece ownPiece = activeLane.pieceAt(j);

                    // Looks for the first cell from the start cell on that holds none of the
                    // lane's own pieces; each piece that leaves the yard moves the next one on.
                    // The scan starts over after each step, so a piece passed before is checked again.
                    if (ownPiece.cell == freeCell)
                    {
                        freeCell++;
                        j = 0;
                    }
                }

                // Each piece that comes out captures any opponent on its cell, just as a normal
                // exit from the yard does.
                clearOtherLanes(activeLane.laneId, freeCell);

                piece.moveTo(freeCell);

                piece.inYard = false;
                piece.onTrack = true;
                piece.inColumn = false;
                piece.cell = freeCell;
            }
        }

        activeLane.hasAction = false;
    }

    /**
     * Draws the board.
     */
    public final void render()
    {
        // Nothing is drawn until Assets.gfx exists.
        if (Assets.gfx == null)
        {
            return;
        }

        Layout layout = Assets.gfx;

        boolean diceBlit = false;

        // spriteFrame steps through 3, 2, 1, 0 and repeats, one step every three calls, and drives
        // the animated marks. blinkOn flips every eleven calls.
        spriteTimer--;

        if (spriteTimer < 0)
        {
            spriteTimer = 2;
            spriteFrame--;
            if (spriteFrame < 0)
            {
                spriteFrame = 3;
            }
        }

        if (--blinkTimer < 0)
        {
            blinkTimer = 10;
            if (blinkOn)
            {
                blinkOn = false;
                blinkTimer = 10;
            }
            else
            {
                blinkOn = true;
            }
        }

        //
        // DRAW BACKGROUND
        //
        if (boardImage != null)
        {
            // The board image is built on the first draw and kept for the life of this object. The
            // frame and every marker in it, including whether special cells are drawn as special,
            // are fixed at that moment.
            AppCanvas.graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        }
        else
        {
            boardImage = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
            Graphics g = boardImage.getGraphics();

            // Dark board kinds get a black fill, and all others the shared background.
            if (Assets.isDarkBoard(Assets.boardKind))
            {
                g.setColor(0);
                g.fillRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            }
            else
            {
                Assets.drawBackground(g);
            }

            // The frame is 2 × frameSize wide, centred on centerX, and runs from frameTop to
            // frameBottom.
            int framePosX = AppCanvas.centerX - Layout.frameSize;
            int framePosY = layout.frameTop;
            int frameW = Layout.frameSize << 1;
            int frameH = layout.frameBottom - layout.frameTop;

            // center fill
            if (layout.frameImages.length > 8)
            {
                // Frame pieces go by their placement: 0 to 3 are the corners, 4 and 6 the top and
                // bottom edges, 7 and 5 the left and right edges, and 8 the fill. The fill is
                // drawn only when the array has more than eight images, and it is inset by the
                // edge sizes.
                int lw = layout.frameImages[7].getWidth();
                int rw = layout.frameImages[5].getWidth();
                int tw = layout.frameImages[4].getHeight();
                int bw = layout.frameImages[6].getHeight();

                ImageTools.drawTiled(g, layout.frameImages[8], framePosX + lw, framePosY + tw, frameW - lw - rw, frameH - tw
                        - bw);

            }

            // top and bottom panels
            int i = framePosX + layout.frameImages[7].getWidth();
            int endX = AppCanvas.screenWidth - framePosX - layout.frameImages[5].getWidth();

            // The clip stops the repeated top and bottom tiles before the right edge, and the next
            // clip stops the side tiles before the bottom edge. A part-used last tile therefore
            // cannot spill over, and the corners drawn last cover the joins.
            g.setClip(framePosX, framePosY, frameW - layout.frameImages[5].getWidth(), frameH);

            for (; i < endX; i += layout.frameImages[4].getWidth())
            {
                g.drawImage(layout.frameImages[4], i, framePosY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(layout.frameImages[6], i, framePosY + frameH - layout.frameImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            // left and right panels
            int j = framePosY + layout.frameImages[4].getHeight();
            int endY = framePosY + frameH - layout.frameImages[6].getHeight();

            g.setClip(framePosX, framePosY, frameW, frameH - layout.frameImages[6].getHeight());

            for (; j < endY; j += layout.frameImages[5].getHeight())
            {
                g.drawImage(layout.frameImages[7], framePosX, j, Graphics.TOP | Graphics.LEFT);
                g.drawImage(layout.frameImages[5], framePosX + frameW - layout.frameImages[5].getWidth(), j, Graphics.TOP | Graphics.LEFT);
            }

            // corner panels
            g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);

            g.drawImage(layout.frameImages[0], framePosX, framePosY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(layout.frameImages[1], framePosX + frameW - layout.frameImages[1].getWidth(), framePosY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(layout.frameImages[2], framePosX, framePosY + frameH - layout.frameImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);

            g.drawImage(layout.frameImages[3], framePosX + frameW - layout.frameImages[3].getWidth(), framePosY + frameH
                    - layout.frameImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);

            // paint markers
            for (Enumeration it = Marker.markers.elements(); it.hasMoreElements();)
            {
                Marker m = (Marker) it.nextElement();

                int kind = m.kind;

                // special cell kinds are drawn as plain cells when disabled
                switch (kind)
                {
                    case 9:
                        if (owner.safeCellsRule == false)
                            kind = 0;
                        break;

                    case 10:
                        if (owner.extraTurnsRule == false)
                            kind = 0;
                        break;

                    case 11:
                        if (owner.actionCellsRule == false)
                            kind = 0;
                        break;

                    default:
                        break;
                }

                g.drawImage(layout.markerImages[kind], m.x - (layout.markerImages[kind].getWidth() >> 1), m.y
                        - (layout.markerImages[kind].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }

        }

        // The jump marker moves during play, so it is drawn on top of the cached board on every
        // frame instead of into it.
        if (owner.jumpCellRule)
        {
            Marker tmp = Marker.getMarker(jumpCells[jumpIndex]);

            drawCentered(layout.markerImages[12], tmp.x, tmp.y);
        }

        // lower the lifted trays
        if (owner.trayToggles)
        {
            // Lifted trays sink 4 pixels per frame. A lift of 50 takes 13 frames to reach 0.
            for (int i = 1; i <= 4; i++)
            {
                if (trayLifts[i] > 4)
                {
                    trayLifts[i] -= 4;
                }
                else
                {
                    trayLifts[i] = 0;
                }
            }
        }

        //
        // DRAW LANES AND PIECES
        //

        for (int laneNo = 1; laneNo <= 4; laneNo++)
        {

            Lane lane = laneAt(laneNo);

            if (lane == null)
            {
                continue;
            }

            if (lane.hasAction == true)
            {
                // Lane corners: 1 top-right, 2 bottom-right, 3 bottom-left and 4 top-left. The
                // same mapping places the tray, the action icon and the die.
                switch (lane.laneId)
                {

                    case 1:
                        hitX = Layout.actionRightX;
                        hitY = Layout.actionTopY;
                        break;

                    case 2:
                        hitX = Layout.actionRightX;
                        hitY = Layout.actionBottomY;
                        break;

                    case 3:
                        hitX = Layout.actionLeftX;
                        hitY = Layout.actionBottomY;
                        break;

                    case 4:
                        hitX = Layout.actionLeftX;
                        hitY = Layout.actionTopY;
                        break;

                    default:
                        break;
                }

                // The selection ring marks the action icon when keys have selected it for the
                // human lane whose turn it is.
                if (actionSelected && !pointerInput && lane == activeLane && !lane.computer)
                {
                    drawSelectionRing(hitX, hitY, layout.diceOverlays[0].getWidth());
                }

                if (lane == activeLane && blinkOn && activeLane.pending)
                {
                    drawCentered(layout.diceImages[4], hitX, hitY);
                }

                // The held action's icon is drawn for every lane except the active lane during its
                // action roll, when it is drawn sliding in separately below.
                if (lane.actionKind != -1 && (phase != 31 || lane != activeLane))
                {
                    drawCentered(layout.diceImages[lane.actionKind], hitX, hitY);
                }
            }

            switch (lane.laneId)
            {
                case 1:
                    drawXa = Layout.trayRightX;
                    drawYa = Layout.trayTopY;
                    break;

                case 2:
                    drawXa = Layout.trayRightX;
                    drawYa = Layout.trayBottomY;
                    break;

                case 3:
                    drawXa = Layout.trayLeftX;
                    drawYa = Layout.trayBottomY;
                    break;

                case 4:
                    drawXa = Layout.trayLeftX;
                    drawYa = Layout.trayTopY;
                    break;

                default:
                    break;
            }

            // lane trays can be tapped to change their state
            if (owner.trayToggles)
            {
                // A tray reacts to a press within 20 pixels while its lift is below 10, or to the
                // keypad flag for its lane (key3Pressed for lane 1, key9Pressed for 2, key7Pressed
                // for 3, key1Pressed for 4). It then lifts to 50 and steps its state: 0 to 1, 4 to
                // 0, 2 to 4 and 3 to 2, while states 1 and 5 stay.
                if ((pointerPressed || key7Pressed || key9Pressed || key1Pressed || key3Pressed)
                        && ((chebyshevDistance(pointerX, pointerY, drawXa, drawYa) < 20 && trayLifts[lane.laneId] < 10)
                                || (key3Pressed && lane.laneId == 1) || (key9Pressed && lane.laneId == 2)
                                || (key7Pressed && lane.laneId == 3) || (key1Pressed && lane.laneId == 4)))
                {
                    trayLifts[lane.laneId] = 50;

                    switch (lane.trayState)
                    {
                        case 0:
                            lane.trayState = 1;
                            break;

                        case 2:
                            lane.trayState = 4;
                            break;

                        case 3:
                            lane.trayState = 2;
                            break;

                        case 4:
                            lane.trayState = 0;
                            break;

                        default:
                            break;
                    }
                }

                // The tray image is raised by its current lift, and trays are drawn only when tray
                // toggles are on.
                drawYa -= trayLifts[lane.laneId];

                lastLaneState = lane.trayState;

                drawCentered(layout.laneImages[lastLaneState], drawXa, drawYa);
            }

            for (int subIndex = 1; subIndex <= 4; subIndex++)
            {
                Piece p = lane.pieceAt(subIndex);

                // The shadow offset is a quarter of the piece image width on both axes, computed
                // once for each piece.
                if (p.offsetSet == false)
                {
                    p.offsetSet = true;

                    p.offsetX = layout.pieceImages[0].getWidth() / 4;
                    p.offsetY = layout.pieceImages[0].getWidth() / 4;

                }

                if (showShadows && layout.shadowImages != null)
                {
                    drawCentered(layout.shadowImages[p.laneIndex - 1], p.screenX + p.offsetX, p.screenY
                            + p.offsetY);
                }

                // While a human picks a piece, selectable pieces blink with overlay 3 and all the
                // others are covered by overlay 2.
                if (phase == 7 && lane.computer == false)
                {
                    drawCentered(layout.pieceImages[p.laneIndex - 1], p.screenX, p.screenY);

                    if (p.selectable && !lane.computer)
                    {
                        if (blinkOn)
                        {
                            drawCentered(layout.effectImages[3], p.screenX, p.screenY);
                        }

                    }
                    else
                    {
                        drawCentered(layout.effectImages[2], p.screenX, p.screenY);
                    }
                }
                else
                {
                    drawCentered(layout.pieceImages[p.laneIndex - 1], p.screenX, p.screenY);
                }

                // The overlays stack in a fixed order: blocked, chosen, placed, then the animated
                // marked ring using images 9 to 12, and for key input the animated highlight using
                // images 5 to 8.
                if (p.blocked)
                {
                    drawCentered(layout.effectImages[1], p.screenX, p.screenY);
                }

                if (p.chosen)
                {
                    drawCentered(layout.effectImages[0], p.screenX, p.screenY);
                }

                if (p.placed)
                {
                    drawCentered(layout.effectImages[9], p.screenX, p.screenY);
                }

                if (p.marked)
                {
                    drawCentered(layout.effectImages[9 + spriteFrame], p.screenX, p.screenY);
                }

                if (pointerInput == false && p.highlighted)
                {
                    drawCentered(layout.effectImages[5 + spriteFrame], p.screenX, p.screenY);
                }

                if (owner.sparklesOn && Layout.sparkleEnabled)
                {
                    // A sparkle starts only when nextInt(200) exceeds random and nextInt(20)
                    // exceeds 17. That is normally 1/200 × 2/20, or 1 in 2000, per piece per
                    // frame, and 19/200 × 2/20, or 19 in 2000, after a lane has won.
                    int random = 198;

                    // more sparkles after a lane has won
                    if (laneWon)
                    {
                        random = 180;
                    }

                    // A running sparkle steps its image up every frame until it reaches index 5,
                    // holds there for 12 frames, and then steps down every 3 frames until the
                    // index reaches 0 and the sparkle ends.
                    if (p.sparkleIndex > 0)
                    {
                        p.sparkleTimer--;

                        drawCentered(layout.sparkleImages[p.sparkleIndex - 1], p.screenX - 3, p.screenY - 3);

                        if (p.sparkleTimer <= 0)
                        {
                            if (p.sparkleUp)
                            {
                                p.sparkleTimer = 1;
                            }
                            else
                            {
                                p.sparkleTimer = 3;
                            }

                            if (p.sparkleUp)
                            {
                                p.sparkleIndex++;

                            }
                            else
                            {
                                p.sparkleIndex--;
                            }

                            // hold the peak a little longer
                            if (p.sparkleIndex > 5)
                            {
                                p.sparkleIndex = 5;
                                p.sparkleUp = false;
                                p.sparkleTimer = 12;
                            }
                        }
                    }
                    else if (rng.nextInt(200) > random && rng.nextInt(20) > 17)
                    {
                        p.sparkleIndex = 1;
                        p.sparkleUp = true;
                        p.sparkleTimer = 1;
                    }

                }

            } // each piece
        } // each lane

        // The keypad flags are cleared after the tray loop, so each press toggles a tray at most
        // once.
        key7Pressed = false;
        key9Pressed = false;
        key1Pressed = false;
        key3Pressed = false;

        // moving pieces are drawn on top
        for (int i = 1; i <= 4; i++)
        {

            Lane l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int j = 1; j <= 4; j++)
            {
                Piece p = l.pieceAt(j);

                if (p.moved == false)
                {
                    continue;
                }

                drawCentered(layout.pieceImages[p.laneIndex - 1], p.screenX, p.screenY);
            }
        }

        // During action picks, the piece under the moveList cursor gets the animated highlight.
        if (moveList != null)
        {
            Piece p = (Piece) moveList.elementAt(moveIndex);

            drawCentered(layout.effectImages[5 + spriteFrame], p.screenX, p.screenY);

        }

        // target cells of the selectable pieces
        for (int i = 1; i <= 4; i++)
        {

            Lane l = laneAt(i);

            if (l == null)
            {
                continue;
            }

            for (int j = 1; j <= 4; j++)
            {

                Piece p = l.pieceAt(j);

                // Target cells are shown only for the human lane whose turn it is. The marker for
                // the targetCell set in phase 3 gives the drawing point.
                if (i == activeLaneIndex && p.selectable && !l.computer)
                {
                    Piece p2 = p;

                    if (p.selectable)
                    {
                        Marker m = Marker.getMarker(p2.targetCell);

                        p2.targetX = m.x;
                        p2.targetY = m.y;
                    }

                    if (!pointerInput && !p.highlighted)
                    {
                        drawCentered(layout.effectImages[9], p.targetX, p.targetY);
                    }
                    else
                    {
                        drawCentered(layout.effectImages[9 + spriteFrame], p.targetX, p.targetY);
                    }

                }

            }

        }

        // Outside the starting phases 20 to 22, only the active lane's die is drawn, in that
        // lane's corner.
        if (phase != 22 && phase != 20 && phase != 21)
        {

            switch (activeLaneIndex)
            {

                case 1:
                    drawX = Layout.diceRightX;
                    drawY = Layout.diceTopY;
                    break;

                case 2:
                    drawX = Layout.diceRightX;
                    drawY = Layout.diceBottomY;
                    break;

                case 3:
                    drawX = Layout.diceLeftX;
                    drawY = Layout.diceBottomY;
                    break;

                case 4:
                    drawX = Layout.diceLeftX;
                    drawY = Layout.diceTopY;
                    break;

                default:
                    break;
            }

            if (laneWon == false)
            {
                // rollFrame only advances while no menu is open and the game is not paused, so the
                // animation freezes together with the logic.
                if (diceRolling)
                {
                    if (!Assets.hasMenus() && !paused)
                    {
                        rollFrame++;
                        if (rollFrame == layout.cursorImages.length)
                        {
                            rollFrame = 0;
                        }
                    }

                    drawCentered(layout.cursorImages[rollFrame], drawX, drawY);
                }
                else
                {
                    if (!actionSelected && !pointerInput && activeLane.computer == false && activeLane.hasAction)
                    {
                        drawSelectionRing(drawX, drawY, layout.diceOverlays[0].getWidth());
                    }

                    // In phase 1 a human lane's die blinks between overlay 7 and the overlay for
                    // diceValue. At that point diceValue is the prompt value 7, which selects
                    // overlay 6.
                    if (phase == 1 && blinkOn && activeLane.computer == false)
                    {
                        // roll prompt
                        drawCentered(layout.diceOverlays[7], drawX, drawY);

                        diceBlit = true;
                    }
                    else
                    {
                        drawCentered(layout.diceOverlays[diceValue - 1], drawX, drawY);
                    }
                }
            }

        }
        else if (startWait <= 0)
        {
            // starting roll of all lanes
            if (startRollTime > 0 && !Assets.hasMenus() && !paused)
            {
                rollFrame++;

                if (rollFrame == layout.cursorImages.length)
                {
                    rollFrame = 0;
                }
            }

            // Index 0 gives a null lane from laneAt and is skipped. Each lane shows its own die in
            // its corner, rolling until startRollTime reaches 0 and then showing the face from
            // phase 20.
            for (int i = 0; i <= 4; i++)
            {

                Lane l = laneAt(i);

                if (l == null)
                {
                    continue;
                }

                switch (l.laneId)
                {
                    case 1:
                        drawX = Layout.diceRightX;
                        drawY = Layout.diceTopY;
                        break;

                    case 2:
                        drawX = Layout.diceRightX;
                        drawY = Layout.diceBottomY;
                        break;

                    case 3:
                        drawX = Layout.diceLeftX;
                        drawY = Layout.diceBottomY;
                        break;

                    case 4:
                        drawX = Layout.diceLeftX;
                        drawY = Layout.diceTopY;
                        break;

                    default:
                        break;
                }

                if (startRollTime > 0)
                {
                    drawCentered(layout.cursorImages[rollFrame], drawX, drawY);
                }
                else
                {
                    drawCentered(layout.diceOverlays[l.dieFace - 1], drawX, drawY);
                }
            }
        }

        // action die rolling
        if (phase == 31 && phaseDelay <= 50 && phaseDelay > 30)
        {
            if (!Assets.hasMenus() && !paused)
            {
                rollFrame++;

                if (rollFrame == layout.cursorImages.length)
                {
                    rollFrame = 0;
                }
            }

            // From phaseDelay 50 down to 31, the six-face tray is drawn without a highlight, with
            // the rolling image over its centre.
            drawDiceTray(layout, -1, true);

            drawCentered(layout.cursorImages[rollFrame], AppCanvas.centerX, Layout.panelTop
                    + Layout.diceOffsetY);
        }

        // action die result
        if (phase == 31 && phaseDelay <= 30)
        {
            // From phaseDelay 15 down, a won action hides the faces (normalise false) while its
            // icon slides to the lane. Before that, the tray shows every face with the rolled one
            // highlighted, which also records lastDrawX and lastDrawY.
            if (activeLane.hasAction && phaseDelay <= 15)
            {
                drawDiceTray(layout, activeLane.rollIndex, false);
            }
            else
            {
                drawDiceTray(layout, activeLane.rollIndex, true);
            }

            drawCentered(layout.diceOverlays[activeLane.rollIndex], AppCanvas.centerX, Layout.panelTop
                    + Layout.diceOffsetY);

            if (activeLane.hasAction && phaseDelay <= 15)
            {

                int iconX = this.lastDrawX;
                int iconY = this.lastDrawY;

                switch (activeLane.laneId)
                {

                    case 1:
                        hitX = Layout.actionRightX;
                        hitY = Layout.actionTopY;
                        break;

                    case 2:
                        hitX = Layout.actionRightX;
                        hitY = Layout.actionBottomY;
                        break;

                    case 3:
                        hitX = Layout.actionLeftX;
                        hitY = Layout.actionBottomY;
                        break;

                    case 4:
                        hitX = Layout.actionLeftX;
                        hitY = Layout.actionTopY;
                        break;

                    default:
                        break;
                }

                if (activeLane.actionKind != -1)
                {
                    // slide the action icon from the tray to the lane
                    if (phaseDelay <= 15)
                    {
                        // Linear slide over 15 frames: at phaseDelay 15 the icon sits on the tray
                        // face, and at 0 it would sit on the lane's action spot. Example: tray x
                        // 100 and lane x 160 at phaseDelay 5 give (100 × 5 + 160 × 10) / 15 = 140.
                        iconX = (iconX * phaseDelay + hitX * (15 - phaseDelay)) / 15;
                        iconY = (iconY * phaseDelay + hitY * (15 - phaseDelay)) / 15;
                    }

                    drawCentered(layout.diceImages[activeLane.actionKind], iconX, iconY);
                }
            }
        }

        // Soft keys: in the end phase only the left key is set, to id 5. Otherwise the right key
        // gets id 6, and the left key gets 5 or 8 on frames where the roll prompt is lit,
        // depending on whether the action is selected, and no label on other frames. Nothing is
        // set while paused or while a menu is open.
        if (!gameOver)
        {
            int right = -1;
            int left;

            if (phase == 10)
            {
                left = 5;
            }
            else
            {
                if (diceBlit)
                {
                    if (actionSelected)
                    {
                        left = 5;
                    }
                    else
                    {
                        left = 8;
                    }
                }
                else
                {
                    left = -1;
                }

                right = 6;
            }

            if (paused == false && Assets.hasMenus() == false)
            {
                Assets.setSoftKeys(left, right);
            }
        }

        // dim the board while paused
        if (paused || Assets.hasMenus())
        {
            // Menus and pause dim the whole screen with a tiled overlay. While paused, the soft
            // keys switch to the pause set, with no left key while a sub-screen is shown.
            ImageTools.drawTiled(AppCanvas.graphics, layout.effectImages[4], 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);

            if (paused)
            {
                Assets.setSoftKeys(submenuShown ? -1 : 5, 7);
            }
        }

    } // render method

    /**
     * Draws the tray of six action die faces.
     *
     * @param l
     *            the layout
     * @param activePiece
     *            index of the highlighted face, or -1
     * @param normalise
     *            true to draw the faces
     */
    private void drawDiceTray(Layout l, int activePiece, boolean normalise)
    {
        // Each of the six faces is one die image wide, and the row is centred on centerX, so it
        // spans centerX - 3w to centerX + 3w. With normalise false only the box and the background
        // are drawn, which hides the faces during the icon slide.
        Image firstDice = l.diceImages[0];
        int itemWidth = firstDice.getWidth();

        int firstX = AppCanvas.centerX - (itemWidth * 3);
        int firstY = Layout.panelTop;

        if (Assets.guiImages != null)
        {
            MenuRenderer.drawBox(AppCanvas.graphics, firstX - 5, Layout.panelTop + Layout.panelPad, itemWidth * 6 + 10,
                    Layout.panelBottom - Layout.panelPad + 10);
        }

        setColor(200, 230, 250);
        AppCanvas.graphics.fillRect(firstX, firstY, itemWidth * 6, itemWidth);

        if (normalise)
        {
            for (int q = 0; q <= 5; q++)
            {
                drawCentered(l.effectImages[2], firstX + q * itemWidth + itemWidth / 2, firstY + itemWidth
                        / 2);

                int kind = actionForFace(q);

                if (kind != -1)
                {
                    Image img = l.diceImages[kind];

                    AppCanvas.graphics.drawImage(img, firstX + q * itemWidth, firstY, Graphics.TOP | Graphics.LEFT);
                }

                // The highlighted face's centre is kept in lastDrawX and lastDrawY, which later
                // frames use as the start of the icon slide.
                if (activePiece == q)
                {
                    lastDrawX = firstX + q * itemWidth + itemWidth / 2;
                    lastDrawY = firstY + itemWidth / 2;

                    drawCentered(l.effectImages[3], firstX + q * itemWidth + itemWidth / 2, firstY + itemWidth / 2);

                    drawCentered(l.effectImages[3], firstX + q * itemWidth + itemWidth / 2, firstY + itemWidth / 2);
                }
            }
        }
    }

    /**
     * Draws an image centred on a point.
     *
     * @param img
     *            the img
     * @param x
     *            the x
     * @param y
     *            the y
     */
    private static void drawCentered(Image img, int x, int y)
    {
        // Centres the image by subtracting half its width and height, with the halves rounded down
        // by the shift.
        AppCanvas.graphics.drawImage(img, x - (img.getWidth() >> 1), y - (img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the drawing colour.
     *
     * @param red
     *            Red value
     * @param green
     *            Green value
     * @param blue
     *            Blue value
     */
    private static void setColor(int red, int green, int blue)
    {
        AppCanvas.graphics.setColor(red, green, blue);
    }

    /**
     * Draw a rectangle outline between two corners.
     *
     * @param fromX
     *            left edge
     * @param fromY
     *            top edge
     * @param toX
     *            right edge
     * @param toY
     *            bottom edge
     */
    private static void drawRectangle(int fromX, int fromY, int toX, int toY)
    {
        // drawRect takes a width and draws one pixel more, so the outline covers both corner
        // points. From 10 to 14 the width is 4 and the box is 5 pixels across.
        AppCanvas.graphics.drawRect(fromX, fromY, toX - fromX, toY - fromY);
    }

    /**
     * Draws a square selection frame around a point.
     *
     * @param x
     *            the x
     * @param y
     *            the y
     * @param edge
     *            the size of the framed item
     */
    private void drawSelectionRing(int x, int y, int edge)
    {
        // Draws three nested outlines: white at edge and at edge - 2, with blue between them at
        // edge - 1. Example: an item 20 pixels wide gives edge 13, so the squares reach 13, 11 and
        // 12 pixels from the centre.
        edge = edge / 2 + 3;

        setColor(255, 255, 255);
        drawRectangle(x - edge, y - edge, x + edge, y + edge);
        drawRectangle(x - (edge - 2), y - (edge - 2), x + (edge - 2), y + (edge - 2));
        setColor(30, 80, 255);
        drawRectangle(x - (edge - 1), y - (edge - 1), x + (edge - 1), y + (edge - 1));
    }

    /**
     * Shows the quit prompt.
     */
    public final void showQuitPrompt()
    {
        // While quitPrompt is set, handleKeyPress treats the next keys as the answer.
        quitPrompt = true;

        Assets.showMessage(LocaleStrings.getString(14));
    }

    /**
     * Reads the current input state.
     */
    public final void onPointerEvent()
    {
        // Every call switches the board to pointer handling, which also changes drawing: the key
        // highlights and selection rings are hidden while pointerInput is true.
        pointerInput = true;

        if (gameOver)
        {
            return;
        }

        // toggle pause
        if (KeyInput.isKeyPressed(10))
        {
            // The pause key pauses only when no menu is open. Otherwise, or when already paused,
            // it clears paused and marks both menus dirty.
            if (paused == false && Assets.hasMenus() == false)
            {
                paused = true;

                Assets.overlayMenu.show();

                submenuShown = false;
                return;
            }

            paused = false;

            Assets.gameSettingsMenu.markDirty();
            Assets.overlayMenu.markDirty();

            return;
        }

        // While paused, no pointer or key state is read.
        if (paused)
        {
            return;
        }

        // pointerInput was set to true just above, so this branch always returns and the key flags
        // below are never set from here.
        if (pointerInput)
        {
            // The pointer state is copied as it is. The phases read pointerPressed with pointerX
            // and pointerY, and render uses them for tray taps.
            pointerPressed = KeyInput.isHeld();
            pointerX = KeyInput.getX();
            pointerY = KeyInput.getY();
            return;
        }

        if (KeyInput.isKeyPressed(0))
        {
            keyLeft = true;
        }

        if (KeyInput.isKeyPressed(1))
        {
            keyRight = true;
        }

        if (KeyInput.isKeyPressed(2))
        {
            keyUp = true;
        }

        if (KeyInput.isKeyPressed(3))
        {
            keyDown = true;
        }

        if (KeyInput.isKeyPressed(4) || KeyInput.isKeyPressed(9))
        {
            actionPressed = true;
        }

        if (KeyInput.isKeyPressed(19))
        {
            key7Pressed = true;
        }

        if (KeyInput.isKeyPressed(21))
        {
            key9Pressed = true;
        }

        if (KeyInput.isKeyPressed(13))
        {
            key1Pressed = true;
        }

        if (KeyInput.isKeyPressed(15))
        {
            key3Pressed = true;
        }
    }

    /**
     * Clears the key flags.
     */
    private void clearInputFlags()
    {
        // Only the arrow and action flags are cleared after each step. Pointer state and the
        // keypad flags are handled elsewhere: phase 1 consumes a press, and render clears the
        // keypad flags.
        keyUp = false;
        keyDown = false;

        keyRight = false;
        keyLeft = false;

        actionPressed = false;
    }

    /**
     * Handles keys on the end screen and the quit prompt.
     *
     * @return true if the key was used
     */
    public final boolean handleKeyPress()
    {
        // On the end screen, the pause key leaves the game and keys 9 or 4 start a replay. During
        // the quit prompt, 9 or 4 confirm leaving and the pause key cancels. The method returns
        // false for any other key or state, so the caller can handle it.
        if (gameOver)
        {
            if (KeyInput.isKeyPressed(10))
            {
                Assets.leaveGame();
                return true;
            }

            if (KeyInput.isKeyPressed(9) || KeyInput.isKeyPressed(4))
            {
                Assets.replayGame();
                return true;
            }
        }
        else if (quitPrompt)
        {
            if (KeyInput.isKeyPressed(9) || KeyInput.isKeyPressed(4))
            {
                quitPrompt = false;
                Assets.leaveGame();
                return true;
            }

            if (KeyInput.isKeyPressed(10))
            {
                quitPrompt = false;
                return true;
            }
        }

        return false;
    }

}
