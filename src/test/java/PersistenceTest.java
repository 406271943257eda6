/*
 * Checks the settings record through the canvas. Fields set by reflection are written with
 * saveSettings and then scrambled. loadAgain resets the game state to 0, so the game loop's
 * loading state reads the record back. A five-byte record instead leads to the error screen, with
 * the GameException printed on standard error. Tests run in name order, so b_ overwrites the
 * record that a_ wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings record, as the exit and a level advance write it, is read back by the loading
 * state of the next start (run again here by the game loop); a record too short to read ends in the
 * game's own error.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistenceTest {

	/**
	 * These 11 are the Boolean entries among the names below; they are flipped after saving so
	 * that each must come back from the record.
	 */
	private static final String[] FLAGS = { "allUnlocked", "completed", "customSafeCells", "customExtraTurns", "customActionCells", "customJumpCell", "customTrays", "quickTrays", "fastSpeed", "easyMode", "sparklesOn" };

	/**
	 * Reads an Assets field declared on the canvas instance.
	 */
	private static Object field(String name) {
		return Emulator.get(Assets.class, Emulator.canvas(), name);
	}

	private static void setField(String name, Object value) {
		Emulator.set(Assets.class, Emulator.canvas(), name, value);
	}

	/** Lets the game loop run the loading state again, as the next start of the MIDlet does. */
	private static void loadAgain() {
		// A null target makes this a static field write.
		Emulator.set(Assets.class, null, "state", 0);
	}

	@Test
	public void a_settingsRoundTripThroughSaveAndStart() {
		Emulator.startToMainMenu();
		// Paired by index with names; for example, level gets 12 and colorSettings gets {2, 0, 1,
		// 2}.
		Object[] values = { 12, Boolean.TRUE, Boolean.FALSE, 2, new int[] { 2, 0, 1, 2 }, 3, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, 2, 3, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE };
		String[] names = { "level", "allUnlocked", "completed", "timesCompleted", "colorSettings", "boardIndex", "customSafeCells", "customExtraTurns", "customActionCells", "customJumpCell", "customTrays", "lastColor", "colorChoice", "quickTrays", "fastSpeed", "easyMode", "sparklesOn" };
		for (int i = 0; i < names.length; i++) {
			setField(names[i], values[i]);
		}
		SoundLib.setVolume(3);
		((MenuItem) Emulator.get(Assets.class, "soundItem")).index = 0;

		Emulator.canvas().saveSettings();

		for (int i = 0; i < FLAGS.length; i++) {
			// Flipping every flag and resetting level and volume means only a read of the record
			// can restore the saved values.
			setField(FLAGS[i], !(Boolean) field(FLAGS[i]));
		}
		setField("level", 0);
		SoundLib.setVolume(1);
		loadAgain();
		// State 2 is the sound question, which the loading state hands over to.
		Emulator.waitFor("the loaded settings", () -> Emulator.state() == 2);
		for (int i = 0; i < names.length; i++) {
			// Arrays are compared by content, since assertEquals would compare references.
			if (values[i] instanceof int[]) {
				assertArrayEquals(names[i], (int[]) values[i], (int[]) field(names[i]));
			} else {
				assertEquals(names[i], values[i], field(names[i]));
			}
		}
		assertEquals(3, SoundLib.getVolume());
		assertEquals(0, field("soundMode"));
	}

	@Test
	public void b_shortRecordEndsInGameException() {
		// Replaces the saved record with five bytes, too few for the loader; writeRecord reports
		// whether the write succeeded.
		assertTrue(Lane.writeRecord("PACHEE_RS_SETTINGS", new byte[] { 0, 0, 0, 5, 1 }));
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream standard = System.err;
		// The autoflushing buffer captures the stack trace. The finally block puts System.err back
		// even if the wait fails.
		System.setErr(new PrintStream(errors, true));
		try {
			loadAgain();
			Display display = Display.getDisplay(AppCanvas.midlet);
			Emulator.waitFor("the error screen", () -> display.getCurrent() instanceof Form);
		} finally {
			System.setErr(standard);
		}
		assertTrue(errors.toString().contains("GameException: PacheeCanvas.loadAllFromRecordStore() failed to load"));
	}
}
