/*
 * Checks how hiding and showing the canvas affects sound in the emulator. Showing another Form
 * mutes the volume field, while SoundLib.getVolume still reports the setting. Showing the canvas
 * again restores the sound at once from the main menu, but in a level only after FIRE closes the
 * paused notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Hiding mutes; shown again in a game, the paused notice waits for a key before sound returns. */
public class HideShowTest {

	private static int volume() {
		// Reads the private field by reflection because it holds the level actually applied, which
		// getVolume does not report.
		return (Integer) Emulator.get(SoundLib.class, "volume");
	}

	private static void hideAndShow() {
		Display display = Display.getDisplay(AppCanvas.midlet);
		display.setCurrent(new Form("elsewhere"));
		Emulator.waitFor("the mute", () -> volume() == 0);
		// The setting stays 2 while the applied volume is 0, so muting leaves the user's choice
		// intact.
		assertEquals(2, SoundLib.getVolume());
		display.setCurrent(Emulator.canvas());
	}

	@Test
	public void hidingMutesAndShowingRestores() {
		Emulator.startToMainMenu();
		assertEquals(2, volume());
		hideAndShow();
		Emulator.waitFor("the sound outside a game", () -> volume() == 2);

		Emulator.playLevel();
		hideAndShow();
		Emulator.waitFor("the paused notice", () -> (Boolean) Emulator.get(Assets.class, "dialogOpen"));
		assertTrue(Emulator.message().contains("Paused"));
		// The half-second wait checks that the volume is still 0 while the notice is open, not
		// just at the moment it appeared.
		Emulator.pause(500);
		assertEquals(0, volume());
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the sound in the game", () -> volume() == 2);
		assertEquals(false, Emulator.get(Assets.class, "dialogOpen"));
	}
}
