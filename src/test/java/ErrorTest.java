import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: an error in the game loop ends in the error screen, whose exit command ends the MIDlet. */
public class ErrorTest {

	@Test
	public void loopErrorShowsErrorScreen() {
		Emulator.startToMainMenu();
		// the canvas's own error report pushes the error message
		Emulator.canvas().handleError();
		assertTrue(Emulator.message().contains("Error"));

		// an error stored while painting ends the game loop
		AppCanvas.lastError = new IllegalStateException("painting failed");
		Display display = Display.getDisplay(AppCanvas.midlet);
		Emulator.waitFor("the error screen", () -> display.getCurrent() instanceof Form);
		Form screen = (Form) display.getCurrent();
		assertEquals("Error", screen.getTitle());
		Object listener = Emulator.get(Displayable.class, screen, "listener");
		assertTrue(listener instanceof ErrorDisplayTask);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Pachee);
		// its exit command ends the MIDlet
		((ErrorDisplayTask) listener).commandAction(new Command("Exit", Command.EXIT, 1), screen);
		Emulator.waitFor("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Pachee));
	}
}
