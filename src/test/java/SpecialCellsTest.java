import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Safe, extra-turn, action and jump cells with their rules on; a human and a computer action. */
public class SpecialCellsTest {

	@Test
	public void specialCellsAndActions() {
		Emulator.startToMainMenu();
		Emulator.playLevel();
		Assets owner = Emulator.canvas();
		// The four rules are switched on after the level loads and before the start is dismissed,
		// so play begins with them in force.
		owner.safeCellsRule = true;
		owner.extraTurnsRule = true;
		owner.actionCellsRule = true;
		owner.jumpCellRule = true;
		Emulator.dismissStart();
		Lane human = Emulator.waitForHumanRoll();
		Lane computer = Emulator.lane(3);
		Piece runner = human.headPiece;
		Piece stuck = human.midPiece;
		// The runner at 16 with a roll of 2 reaches the extra-turn cell 18; the stuck piece at 12
		// would reach 14, the safe cell the computer holds.
		Emulator.place(runner, 16);
		Emulator.place(stuck, 12);
		Emulator.place(computer.headPiece, 14);

		// 2: the occupied safe cell 14 cannot be entered; the extra-turn cell 18 gives another roll
		Emulator.roll(human, 2);
		assertFalse(stuck.selectable);
		Emulator.tapPiece(runner);
		Emulator.waitFor("the move", () -> runner.cell == 18);
		Emulator.waitForHumanRoll();
		assertSame(human, Emulator.activeLane());

		// 1: the action cell 19 rolls the action die, face 3 gives block at this level
		Emulator.roll(human, 1);
		Emulator.tapPiece(runner);
		Emulator.waitFor("the action die", () -> Emulator.phase() == 31);
		Emulator.nextInt(6, 3);
		Emulator.waitFor("the action", () -> human.hasAction);
		assertEquals(3, human.actionKind);

		// the human taps its action icon, then the computer piece to block
		Emulator.waitForHumanRoll();
		Piece target = computer.tailPiece;
		Emulator.place(target, 22);
		// Cleared so the target is not already blocked when the pick begins.
		target.blocked = false;
		Emulator.tap(Layout.actionRightX, Layout.actionTopY);
		Emulator.waitFor("the pick", () -> Emulator.phase() == 32);
		assertTrue(target.marked);
		Emulator.tapPiece(target);
		Emulator.waitFor("the block", () -> target.chosen);
		assertFalse(human.hasAction);

		// the jump cell takes the piece into the last free cell of its column and moves on
		int[] cells = (int[]) Emulator.boardField("jumpCells");
		int index = (Integer) Emulator.boardField("jumpIndex");
		Emulator.waitForHumanRoll();
		// Two cells short of the current jump cell, so the roll of 2 lands on it.
		Emulator.place(runner, cells[index] - 2);
		Emulator.roll(human, 2);
		Emulator.tapPiece(runner);
		Emulator.waitFor("the jump", () -> runner.inColumn);
		assertEquals(runner.columnCell + 3, runner.cell);
		// The marker cycles through four positions, so from index 3 it wraps to 0.
		Emulator.waitFor("the marker moving on", () -> (Integer) Emulator.boardField("jumpIndex") == (index + 1) % 4);

		// the computer uses its send back action by itself
		Emulator.place(stuck, 25);
		computer.hasAction = true;
		computer.actionKind = 1;
		Emulator.waitFor("the computer's action", () -> !computer.hasAction);
		assertTrue(stuck.cell < 25 && stuck.cell >= 19);
	}
}
