/*
 * Plays level 0 from the map through Emulator helpers, forcing each outcome by placing pieces and
 * fixing dice rolls. A human win sets level to 1 and writes it as the first int of the settings
 * record. After a loss, SOFT_LEFT starts a fresh board and SOFT_RIGHT returns to the map. The two
 * tests run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level game from the map; a win advances and saves the level, a loss offers replay or the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelGameTest {

	@Test
	public void aWinAdvancesAndSavesLevel() throws Exception {
		Emulator.startToMainMenu();
		Emulator.playLevel();
		ScrollMenu lastBoard = (ScrollMenu) Emulator.get(Assets.class, "stageMenu");
		assertEquals("Colour", lastBoard.getItem(1).text);
		// level 0 shows its intro first
		assertTrue(Emulator.message().contains("Bring all four"));
		Emulator.dismissStart();

		Lane human = Emulator.waitForHumanRoll();
		assertEquals(1, human.laneId);
		// oneFromWinning leaves the lane one cell short, so a roll of 1 applied to the head piece
		// finishes the game.
		Emulator.oneFromWinning(human);
		Emulator.roll(human, 1);
		Emulator.tapPiece(human.headPiece);
		Emulator.waitFor("the win", () -> Assets.hasMenus() && Emulator.board().gameOver);
		assertTrue(Emulator.message().contains("Level 1 done"));
		assertEquals(1, Emulator.get(Assets.class, "level"));
		byte[] record = Lane.readRecord("PACHEE_RS_SETTINGS");
		assertNotNull(record);
		// DataInputStream reads the first four bytes as a big-endian int, which must be the new
		// level 1.
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(record)).readInt());
		Emulator.key(Emulator.SOFT_LEFT);
		// State 11 is the level map, where the win screen's SOFT_LEFT leads.
		Emulator.waitFor("the map", () -> Emulator.state() == 11);
	}

	@Test
	public void bLossOffersReplayOrMap() {
		Emulator.startToMainMenu();
		Emulator.playLevel();
		loseToComputer();
		assertTrue(Emulator.message().contains("Try again!"));
		MatchBoard lost = Emulator.board();
		Emulator.key(Emulator.SOFT_LEFT);
		// Comparing against the lost board proves SOFT_LEFT built a new game rather than resuming
		// the finished one.
		Emulator.waitFor("the replay", () -> Emulator.state() == 8 && Emulator.board() != null && Emulator.board() != lost);
		assertNotSame(lost, Emulator.board());
		Emulator.canvas().sparklesOn = false;
		loseToComputer();
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the map", () -> Emulator.state() == 11);
		assertEquals(1, Emulator.get(Assets.class, "level"));
	}

	/** The human lanes cannot move and all computer lanes but one are stuck; that one rolls the 1 it needs. */
	private static void loseToComputer() {
		Emulator.waitForStart();
		Lane computer = null;
		// Counting down from 4 picks the highest-numbered computer lane as the winner. Every other
		// lane has pieces 1 to 4 placed on consecutive cells from its head column (c, c+1, c+2,
		// c+3), so it cannot move.
		for (int id = 4; id >= 1; id--) {
			Lane lane = Emulator.lane(id);
			if (lane != null && lane.computer && computer == null) {
				computer = lane;
				Emulator.oneFromWinning(lane);
			} else if (lane != null) {
				for (int i = 1; i <= 4; i++) {
					Emulator.place(lane.pieceAt(i), lane.headPiece.columnCell + i - 1);
				}
			}
		}
		Lane winner = computer;
		Emulator.key(Emulator.SOFT_LEFT);
		// While waiting, any human lane in phase 1 has its dice tapped so turns pass on; the wait
		// ends when the chosen computer lane is in phase 2.
		Emulator.waitFor("the computer's roll", () -> {
			if (!Assets.hasMenus() && Emulator.phase() == 1 && !Emulator.activeLane().computer) {
				Emulator.tapDice(Emulator.activeLane());
			}
			return Emulator.phase() == 2 && Emulator.activeLane() == winner;
		});
		// Fixes that lane's next roll at 1, the one move it needs to win.
		Emulator.nextRoll(1, false);
		Emulator.waitFor("the loss", () -> Assets.hasMenus() && Emulator.board().gameOver);
		// Lane names come from string array 1, indexed from 0; for example, lane 4 is element 3.
		assertTrue(Emulator.message().contains(LocaleStrings.getStringArray(1)[winner.laneId - 1] + " wins"));
	}
}
