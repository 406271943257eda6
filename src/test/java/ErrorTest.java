import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** An error in the game loop ends in the error screen, whose exit command ends the MIDlet. */
public class ErrorTest {

	@Test
	public void loopErrorShowsErrorScreen() {
		Emulator.startToMainMenu();
		// the canvas's own error report pushes the error message
		Emulator.canvas().handleError();
		assertTrue(Emulator.message().contains("Error"));

		// an error while painting is stored, a later paint still draws, and the error ends the game loop
		Graphics failing = new Graphics() {
			public void setColor(int rgb) {
				throw new IllegalStateException("painting failed");
			}
		};
		// paint is called again on each poll until the canvas has stored the failure in lastError.
		Emulator.waitFor("a failed paint", () -> {
			Emulator.canvas().paint(failing);
			return AppCanvas.lastError != null;
		});
		Image later = Image.createImage(240, 348);
		Emulator.waitFor("a later paint", () -> Emulator.paintedCorner(later) != 0xFFFFFF);
		Display display = Display.getDisplay(AppCanvas.midlet);
		Emulator.waitFor("the error screen", () -> display.getCurrent() instanceof Form);
		Form screen = (Form) display.getCurrent();
		assertEquals("Error", screen.getTitle());
		// The command listener is a private field of Displayable and is read by reflection.
		Object listener = Emulator.get(Displayable.class, screen, "listener");
		assertTrue(listener instanceof ErrorDisplayTask);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Pachee);
		// its exit command ends the MIDlet
		((ErrorDisplayTask) listener).commandAction(new Command("Exit", Command.EXIT, 1), screen);
		Emulator.waitFor("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Pachee));
	}
}
