/*
 * Picks Quit (main menu item 5) twice, each time reaching the prompt in state 10. SOFT_RIGHT
 * returns to the main menu, while SOFT_LEFT ends the run, seen through
 * AppCanvas.platformRequested. The settings record, absent at the prompt, exists after the exit.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit asks; back returns to the main menu, select ends the MIDlet with the settings saved. */
public class QuitTest {

	@Test
	public void quitAsksThenEnds() {
		Emulator.startToMainMenu();
		Emulator.choose("mainMenu", 5);
		Emulator.waitFor("the quit prompt", () -> Emulator.state() == 10 && Assets.hasMenus());
		assertTrue(Emulator.message().contains("Quit the game?"));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4 && !Assets.hasMenus());

		Emulator.choose("mainMenu", 5);
		Emulator.waitFor("the quit prompt", () -> Emulator.state() == 10 && Assets.hasMenus());
		// Checking for no record before confirming shows that the exit is what writes it.
		assertNull(Lane.readRecord("PACHEE_RS_SETTINGS"));
		Emulator.key(Emulator.SOFT_LEFT);
		// The run has ended once the canvas flags its platform request; the record is then polled,
		// since it may appear slightly later.
		Emulator.waitFor("the end", () -> AppCanvas.platformRequested);
		Emulator.waitFor("the saved settings", () -> Lane.readRecord("PACHEE_RS_SETTINGS") != null);
		assertNotNull(Lane.readRecord("PACHEE_RS_SETTINGS"));
	}
}
