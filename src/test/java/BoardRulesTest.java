import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the board play rests on, on a MatchBoard made as Assets makes it (the running MIDlet waits
 * on its main menu, so nothing else ticks the board) and stepped through its own state machine.
 */
public class BoardRulesTest {

	private static Assets owner;
	private MatchBoard board;

	@BeforeClass
	public static void startMidlet() {
		Emulator.startToMainMenu();
		owner = Emulator.canvas();
	}

	/** A board of the given layout with lanes 1 and 3 seated (1 human or computer), rules off, no easy mode. */
	private void newBoard(int layout, boolean humanFirst) {
		Assets.boardKind = layout;
		// Index i is lane i + 1: 1 human, 2 computer, 0 an empty seat.
		owner.laneTypes = new int[] { humanFirst ? 1 : 2, 0, 2, 0 };
		owner.safeCellsRule = owner.extraTurnsRule = owner.actionCellsRule = owner.jumpCellRule = owner.easyMode = false;
		owner.actionTier = 0;
		board = new MatchBoard(owner, false, 0, false);
		board.resetBoard();
		for (int id = 1; id <= 3; id += 2) {
			for (int i = 1; i <= 4; i++) {
				// Every piece of the seated lanes starts in its yard, so each test places only
				// what it needs.
				lane(id).pieceAt(i).resetPosition();
			}
		}
	}

	private Object get(String name) {
		return Emulator.get(MatchBoard.class, board, name);
	}

	private void set(String name, Object value) {
		Emulator.set(MatchBoard.class, board, name, value);
	}

	private Object call(String name, Object... args) throws Exception {
		for (Method m : MatchBoard.class.getDeclaredMethods()) {
			// Matches by name and argument count only and invokes the first such method; boxed
			// arguments are unboxed to int parameters.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(board, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Lane lane(int id) {
		// Fields laneA to laneD hold lanes 1 to 4.
		return (Lane) get("lane" + "ABCD".charAt(id - 1));
	}

	/** Rates the moves of the lane for a roll, as phase 3 does. */
	private void rate(Lane lane, int roll) throws Exception {
		set("activeLane", lane);
		set("activeLaneIndex", lane.laneId);
		set("diceValue", roll);
		set("phase", 3);
		// One step in phase 3 rates the moves and picks the next phase.
		call("updateGame");
	}

	/** Rates and makes the move of the computer lane. */
	private void play(Lane lane, int roll) throws Exception {
		rate(lane, roll);
		// The second step, in phase 4, makes the chosen move.
		call("updateGame");
	}

	@Test
	public void moveScoringPicksTheBestMove() throws Exception {
		newBoard(0, false);
		owner.extraTurnsRule = true;
		Lane lane = lane(1);
		Emulator.place(lane.headPiece, 12);
		Emulator.place(lane.midPiece, 5);
		Emulator.place(lane.tailPiece, 20);
		Emulator.place(lane(3).headPiece, 23);
		rate(lane, 3);
		// ordinary 3, extra-turn cell 8, capture 10; a yard piece has no move without a six
		assertTrue(lane.headPiece.selectable && lane.midPiece.selectable && lane.tailPiece.selectable);
		assertFalse(lane.endPiece.selectable);
		// The capture from 20 to 23 scores highest, so slot 3, the tail piece, is chosen.
		assertEquals(10, get("bestScore"));
		assertEquals(3, get("chosenIndex"));
		assertEquals(4, get("phase"));
		call("updateGame");
		assertEquals(23, lane.tailPiece.cell);
		assertTrue(lane(3).headPiece.inYard);

		// no move at all: the turn passes to the next lane
		newBoard(0, false);
		// Every piece is in the yard and a 5 brings none out: score 0, phase 5.
		rate(lane(1), 5);
		assertEquals(0, get("bestScore"));
		assertEquals(5, get("phase"));

		// a human lane waits for its pick, the best piece highlighted
		newBoard(0, true);
		Emulator.place(lane(1).headPiece, 12);
		rate(lane(1), 2);
		// Phase 7 waits for the human's pick.
		assertEquals(7, get("phase"));
		assertTrue(lane(1).headPiece.highlighted);
		assertSame(lane(1).headPiece, lane(1).selectedPiece);
	}

	@Test
	public void ringWrapsForwardAndBack() throws Exception {
		newBoard(0, false);
		Piece p = lane(3).headPiece;
		Emulator.place(p, 37);
		play(lane(3), 5);
		// A 40-cell ring: 37 + 5 = 42, less 40 is 2.
		assertEquals(2, p.cell);

		newBoard(2, false);
		p = lane(3).headPiece;
		Emulator.place(p, 30);
		play(lane(3), 4);
		// Layout 2 has a 32-cell ring: 30 + 4 = 34, less 32 is 2.
		assertEquals(2, p.cell);

		newBoard(0, false);
		set("activeLane", lane(1));
		p = lane(3).headPiece;
		Emulator.place(p, 2);
		assertTrue((Boolean) call("trySendBack", p));
		// Six cells back round the ring: 2 - 6 + 40 = 36.
		assertEquals(36, p.cell);
		// just past its start cell, a piece sent back goes to its yard
		Emulator.place(p, 33);
		// Six back from 33 would cross lane 3's start cell.
		assertTrue((Boolean) call("trySendBack", p));
		assertTrue(p.inYard);
	}

	@Test
	public void piecesEaseToTheirCells() throws Exception {
		newBoard(0, false);
		Piece p = lane(1).headPiece;
		call("updatePieceCoords");
		int fromX = p.screenX;
		Emulator.place(p, 10);
		call("updatePieceCoords");
		assertTrue(p.moved);
		// After one step the piece lies between its old place and its cell, not on either.
		assertTrue(p.screenX < fromX && p.screenX > p.gridX);
		// The gap shrinks to 3/5 each step; after 40 steps rounding lands exactly on the cell.
		for (int i = 0; i < 40; i++) {
			call("updatePieceCoords");
		}
		assertFalse(p.moved);
		assertEquals(p.gridX, p.screenX);
		assertEquals(p.gridY, p.screenY);
	}

	@Test
	public void homeColumnEntryAndLimits() throws Exception {
		newBoard(0, false);
		Lane lane = lane(1);
		Piece p = lane.headPiece;
		Emulator.place(p, 7);
		play(lane, 6);
		// From 7 a 6 takes two ring cells and four column cells, ending on 103, the column's last.
		assertEquals(103, p.cell);
		assertTrue(p.inColumn && !p.onTrack);

		Emulator.place(p, 8);
		rate(lane, 6);
		// From 8 the same 6 would overshoot the column, so the piece has no move.
		assertFalse(p.selectable);

		Emulator.place(p, 101);
		rate(lane, 3);
		// 101 + 3 overshoots; below, 101 + 2 lands on the own piece at 103, which is not allowed
		// either.
		assertFalse(p.selectable);
		Emulator.place(lane.midPiece, 103);
		rate(lane, 2);
		assertFalse(p.selectable);
		play(lane, 1);
		assertEquals(102, p.cell);

		// four in the column win
		Emulator.place(lane.tailPiece, 100);
		Emulator.place(lane.endPiece, 9);
		// The end piece goes 9, 100, 101, filling the column; the next step reports the win as
		// phase 6.
		play(lane, 2);
		call("updateGame");
		assertEquals(6, get("phase"));
	}

	@Test
	public void capturesAndSafeCells() throws Exception {
		newBoard(0, false);
		Lane lane = lane(1);
		Piece victim = lane(3).headPiece;
		// leaving the yard onto an opponent captures it
		Emulator.place(victim, 10);
		play(lane, 6);
		assertTrue(victim.inYard);
		Piece mover = lane.pieceAt((Integer) get("chosenIndex"));
		// Leaving the yard lands on lane 1's entry cell 10.
		assertEquals(10, mover.cell);

		// with safe cells on, an occupied safe cell cannot be entered, and a piece on one is blocked
		owner.safeCellsRule = true;
		Emulator.place(victim, 14);
		rate(lane, 4);
		// 10 + 4 is the occupied safe cell 14.
		assertFalse(mover.selectable);
		Emulator.place(victim, 33);
		play(lane(3), 1);
		call("updateGame");
		assertTrue(victim.blocked);

		owner.safeCellsRule = false;
		Emulator.place(victim, 14);
		play(lane, 4);
		// With the rule off, the same move captures.
		assertTrue(victim.inYard);
	}

	@Test
	public void jumpCellLeadsIntoTheColumnAndMovesOn() throws Exception {
		newBoard(0, false);
		owner.jumpCellRule = true;
		Lane lane = lane(1);
		Piece p = lane.headPiece;
		int[] cells = (int[]) get("jumpCells");
		set("jumpIndex", 3);
		Emulator.place(lane.midPiece, 103);
		Emulator.place(p, cells[3] - 2);
		play(lane, 2);
		assertEquals(36, get("phase"));
		// Bounded so a phase that never reaches 8 fails below instead of hanging.
		for (int i = 0; i < 40 && (Integer) get("phase") != 8; i++) {
			call("updateGame");
		}
		// 103 is taken by the middle piece, so the jump ends on 102.
		assertEquals(102, p.cell);
		assertTrue(p.inColumn);
		assertEquals(0, get("jumpIndex"));
	}

	@Test
	public void actionFacesPerTier() throws Exception {
		newBoard(0, false);
		// Rows are tiers 0 to 3, columns faces 0 to 5; kinds 0 swap, 1 send back, 2 all out, 3
		// block, -1 none.
		int[][] kinds = {
			{ -1, -1, -1, 3, 3, 3 },
			{ -1, -1, 3, 3, 1, 1 },
			{ -1, -1, 3, 3, 1, 2 },
			{ -1, -1, 3, 1, 2, 0 } };
		for (int tier = 0; tier < 4; tier++) {
			owner.actionTier = tier;
			for (int face = 0; face < 6; face++) {
				assertEquals(kinds[tier][face], call("actionForFace", face));
			}
		}
	}

	@Test
	public void actionsByTheComputerAndByAHuman() throws Exception {
		newBoard(0, false);
		Lane computer = lane(1);
		Lane other = lane(3);
		set("activeLane", computer);
		Emulator.place(computer.headPiece, 12);
		Emulator.place(other.headPiece, 28);

		// block
		holdAction(computer, 3);
		call("updateGame");
		assertTrue(other.headPiece.chosen);
		assertFalse(computer.hasAction);

		// send back
		holdAction(computer, 1);
		call("updateGame");
		// Six cells back: 28 to 22.
		assertEquals(22, other.headPiece.cell);

		// all out
		holdAction(computer, 2);
		call("updateGame");
		assertTrue(computer.midPiece.onTrack && computer.tailPiece.onTrack && computer.endPiece.onTrack);
		assertEquals(10, computer.midPiece.cell);
		assertEquals(11, computer.tailPiece.cell);
		// All out fills from the entry cell 10 on, skipping 12, which the own head piece holds.
		assertEquals(13, computer.endPiece.cell);

		// swap: the own piece least far round trades places with an opponent piece further along
		newBoard(0, false);
		computer = lane(1);
		other = lane(3);
		set("activeLane", computer);
		Emulator.place(computer.headPiece, 12);
		Emulator.place(other.headPiece, 14);
		holdAction(computer, 0);
		call("updateGame");
		assertEquals(14, computer.headPiece.cell);
		assertEquals(12, other.headPiece.cell);

		// a human swaps by picking its own piece, then the opponent's
		newBoard(0, true);
		Lane human = lane(1);
		other = lane(3);
		set("activeLane", human);
		Emulator.place(human.headPiece, 12);
		Emulator.place(other.headPiece, 30);
		holdAction(human, 0);
		// The top right icon is lane 1's action; phase 34 is the swap's first pick, 33 send back,
		// 40 all out.
		touch(Layout.actionRightX, Layout.actionTopY);
		assertEquals(34, get("phase"));
		touch(human.headPiece.gridX, human.headPiece.gridY);
		assertEquals(35, get("phase"));
		assertTrue(human.headPiece.placed);
		touch(other.headPiece.gridX, other.headPiece.gridY);
		assertEquals(30, human.headPiece.cell);
		assertEquals(12, other.headPiece.cell);
		assertNull(get("moveList"));

		// a human sends an opponent piece back, then brings all its yard pieces out
		holdAction(human, 1);
		touch(Layout.actionRightX, Layout.actionTopY);
		assertEquals(33, get("phase"));
		touch(other.headPiece.gridX, other.headPiece.gridY);
		// After the swap the opponent sits on 12; six back is 6.
		assertEquals(6, other.headPiece.cell);
		holdAction(human, 2);
		touch(Layout.actionRightX, Layout.actionTopY);
		assertEquals(40, get("phase"));
		// Cell 10 is free again, the head piece having swapped to 30.
		assertEquals(10, human.midPiece.cell);
		assertEquals(11, human.tailPiece.cell);
	}

	/** Gives the lane the action kind and lets its turn begin. */
	private void holdAction(Lane lane, int kind) {
		lane.hasAction = true;
		lane.actionKind = kind;
		set("phase", 1);
	}

	/** A touch at x, y as the board stores it (crosswise), then one step. */
	private void touch(int x, int y) throws Exception {
		set("pointerInput", true);
		set("pointerPressed", true);
		set("pointerX", x);
		set("pointerY", y);
		call("updateGame");
	}

	@Test
	public void laneOrderSkipsEmptySeatsAndWraps() throws Exception {
		newBoard(0, false);
		set("activeLaneIndex", 1);
		// With seats 2 and 4 empty, the order is 1, 3, 1.
		call("advanceActiveLane");
		assertSame(lane(3), get("activeLane"));
		call("advanceActiveLane");
		assertSame(lane(1), get("activeLane"));

		// the starting roll gives the starting lane the highest face
		for (int i = 0; i < 10; i++) {
			set("phase", 20);
			set("startRollTime", 0);
			call("updateGame");
			Lane first = (Lane) get("activeLane");
			Lane second = first == lane(1) ? lane(3) : lane(1);
			assertTrue(first.dieFace > second.dieFace);
		}
	}
}
