/*
 * Builds a form titled with text 42 of the loaded language, or "Error" while no texts are loaded,
 * gives it one exit command and makes it current; commandAction ends the MIDlet for any command on
 * it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the error screen once the game loop has died; its exit command ends the MIDlet.
 */
public final class ErrorDisplayTask implements Runnable, CommandListener {

	private final MIDlet midlet;
	private final Display display;

	public ErrorDisplayTask(MIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
	}

	public void run() {
		// The isLoaded check keeps getString from indexing strings while it is still null.
		Form form = new Form(LocaleStrings.isLoaded() ? LocaleStrings.getString(42) : "Error");
		form.addCommand(new Command("Exit", Command.EXIT, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		midlet.notifyDestroyed();
	}
}
