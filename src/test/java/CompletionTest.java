/*
 * Walks the MIDlet to the main menu, sets the static level to 25, starts it and stages the human
 * lane so a roll of 1 on its head piece wins. It then waits for the completion message and the
 * glitter frames. Two left soft key presses follow: the first reaches the map (state 11), where
 * everything must be unlocked. After the second, the level must be back to 0 and the completed
 * flag cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning level 25 shows the completion screen with glitter; the map then starts over, all unlocked. */
public class CompletionTest {

	@Test
	public void winningLastLevelCompletesTheGame() {
		Emulator.startToMainMenu();
		Emulator.set(Assets.class, null, "level", 25);
		Emulator.playLevel();
		Emulator.dismissStart();
		Lane human = Emulator.waitForHumanRoll();
		Emulator.oneFromWinning(human);
		Emulator.roll(human, 1);
		Emulator.tapPiece(human.headPiece);
		Emulator.waitFor("the completion screen", () -> Assets.hasMenus() && Emulator.board().gameOver);
		assertTrue(Emulator.message().contains("Completed!"));
		assertTrue(Assets.completed);
		Emulator.waitFor("the glitter", () -> Assets.gfx.glitterFrames != null);
		assertNotNull(Assets.gfx.glitterFrames);

		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the map", () -> Emulator.state() == 11 && Assets.hasMenus());
		assertTrue(Emulator.message().contains("completed every level"));
		assertTrue(Assets.allUnlocked);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the new start", () -> !Assets.hasMenus());
		assertEquals(0, Emulator.get(Assets.class, "level"));
		assertFalse(Assets.completed);
	}
}
