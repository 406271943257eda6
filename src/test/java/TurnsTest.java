import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The starting roll, a human turn by taps, a six out of the yard with a capture, the computer's turn. */
public class TurnsTest {

	@Test
	public void turnsOnTheBoard() {
		Emulator.startToMainMenu();
		Emulator.playLevel();
		Emulator.waitForStart();
		Lane starter = Emulator.activeLane();
		// Lane ids run from 1 to 4; a null lane takes no part in this game.
		for (int id = 1; id <= 4; id++) {
			Lane other = Emulator.lane(id);
			if (other != null && other != starter) {
				// The starter must have rolled strictly higher than every other lane.
				assertTrue(starter.dieFace > other.dieFace);
			}
		}
		Emulator.key(Emulator.SOFT_LEFT);

		Lane human = Emulator.waitForHumanRoll();
		Lane computer = Emulator.lane(3);
		for (int i = 1; i <= 4; i++) {
			// All four human pieces go back to the yard, so a six can free any of them.
			human.pieceAt(i).resetPosition();
		}
		Piece victim = computer.headPiece;
		// The computer piece sits on the human entry cell, so leaving the yard captures it.
		Emulator.place(victim, human.headPiece.entryCell);

		// a six: every yard piece may leave, each marked with the start cell as target
		Emulator.roll(human, 6);
		for (int i = 1; i <= 4; i++) {
			assertTrue(human.pieceAt(i).selectable);
			assertEquals(human.headPiece.entryCell, human.pieceAt(i).targetCell);
		}
		Piece mover = human.tailPiece;
		Emulator.tapPiece(mover);
		Emulator.waitFor("the move", () -> mover.onTrack);
		assertEquals(human.headPiece.entryCell, mover.cell);
		assertTrue(victim.inYard);
		// the piece eases to its cell on screen
		Emulator.waitFor("the eased position", () -> !mover.moved);
		assertEquals(mover.gridX, mover.screenX);

		// the six rolls again; a 2 moves the piece on, then the computer plays by itself
		Emulator.waitForHumanRoll();
		assertSame(human, Emulator.activeLane());
		Emulator.roll(human, 2);
		// With the head piece still in the yard, a roll of 2 cannot move it.
		assertFalse(human.headPiece.selectable);
		Emulator.tapPiece(mover);
		Emulator.waitFor("the move", () -> mover.cell == human.headPiece.entryCell + 2);
		Emulator.waitFor("the computer's own roll", () -> Emulator.activeLane() == computer && Emulator.phase() == 2);
		Emulator.waitFor("the human's next turn", () -> Emulator.activeLane() == human);
	}
}
