import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A screen that is not 240 wide gets the splash notice instead of the game. */
public class SplashTest {

	@Test
	public void otherScreenWidthShowsSplash() {
		// 320 is not the required 240 width, so the fallback splash is used.
		Emulator.start(320, 240);
		Emulator.waitFor("the splash", () -> (Boolean) Emulator.get(AppCanvas.class, "useFallback"));
		Emulator.waitFor("the notice text", LocaleStrings::isLoaded);
		Emulator.pause(300);
		Image screen = Image.createImage(320, 240);
		Emulator.waitFor("a splash paint", () -> Emulator.paintedCorner(screen) == 0);
		// The width stays at the 240 the game is laid out for, not the device's 320.
		assertEquals(240, AppCanvas.screenWidth);
		// the game's own input is not processed on the splash
		Emulator.key(Emulator.SOFT_LEFT);
		assertTrue(Emulator.state() <= 2);
	}
}
