import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, asks for a language and about sound, shows the title and reaches the main menu. */
public class StartTest {

	@Test
	public void startReachesMainMenuWithReadableItems() {
		// the renderer can be built before gui.xpak is loaded; it then draws its rows by hand
		new MenuRenderer(null, null, null, null, null);
		Emulator.startToMainMenu();
		// With no choice given, the language is English and the volume is 2.
		assertEquals("en", LocaleStrings.locale);
		assertEquals(2, SoundLib.getVolume());
		ScrollMenu main = (ScrollMenu) Emulator.get(Assets.class, "mainMenu");
		assertTrue(main.isShown());
		assertEquals("Play", main.getItem(0).text);
		// The last item is found through the item count, so the check holds however many items
		// precede it.
		assertEquals("Quit", main.getItem(main.getItemCount() - 1).text);
	}
}
