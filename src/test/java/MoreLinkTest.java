import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With the properties that enable it, the More item asks the platform to open its URL. */
public class MoreLinkTest {

	@Test
	public void moreItemOpensItsUrl() {
		Vector shown = new Vector();
		// The platform request is seen through the emulator's message listeners, registered before
		// the start so none is missed.
		Message.addListener((level, title, text, error) -> shown.addElement(String.valueOf(text)));
		Emulator.startToMainMenu("--propertiesjad", "src/test/resources/more.jad");
		ScrollMenu main = (ScrollMenu) Emulator.get(Assets.class, "mainMenu");
		// The jad's properties add More as the fifth item, making seven.
		assertEquals(7, main.getItemCount());
		assertEquals("More", main.getItem(4).text);
		Emulator.choose("mainMenu", 4);
		Emulator.waitFor("the platform request", () -> shown.toString().contains("http://localhost/pachee?p=1&j=1&m=1&l=en"));
	}
}
