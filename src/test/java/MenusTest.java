/*
 * Walks the menus of a freshly started MIDlet with Emulator key presses, taps and menu choices.
 * Each step is checked by the state number, by Assets menu fields read by reflection, or by the
 * canvas fields a choice sets. Tests run in the order of their letter prefixes, and each begins
 * with startToMainMenu. Tests c to f enter a board and end with leaveGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, walked by keys and taps from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/**
	 * Both helpers read a static Assets field by name, so they see the current object even after
	 * menus are rebuilt.
	 */
	private static ScrollMenu menu(String name) {
		return (ScrollMenu) Emulator.get(Assets.class, name);
	}

	private static MenuItem item(String name) {
		return (MenuItem) Emulator.get(Assets.class, name);
	}

	@Test
	public void a_touchSoftKeysActAsSoftKeys() {
		Emulator.startToMainMenu("--propertiesjad", "target/pachee.jad");
		// no More item without the properties that enable it
		assertEquals(6, menu("mainMenu").getItemCount());
		// Taps 6 pixels above the bottom edge, 4 pixels in from the left or right side, where the
		// left and right soft keys are.
		int bar = Emulator.canvas().getHeight() - 6;
		Emulator.tap(4, bar);
		Emulator.waitFor("the level map", () -> Emulator.state() == 11);
		Emulator.tap(Emulator.canvas().getWidth() - 4, bar);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);
	}

	@Test
	public void b_languageFromSettingsRebuildsMenus() {
		Emulator.startToMainMenu();
		ScrollMenu before = menu("mainMenu");
		// Main menu item 3 opens settings (state 6). Moving down 5 rows and pressing SOFT_LEFT
		// replays the startup flow: language list (1), sound question (2), title (3), then FIRE to
		// the main menu (4).
		Emulator.choose("mainMenu", 3);
		Emulator.waitFor("the settings", () -> Emulator.state() == 6);
		Emulator.move(5);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the language list", () -> Emulator.state() == 1);
		Emulator.pause(500);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the sound question", () -> Emulator.state() == 2);
		Emulator.pause(500);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the title", () -> Emulator.state() == 3);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);
		// The menu object is replaced, not only relabelled, and item 0 carries the chosen
		// language's text.
		assertNotSame(before, menu("mainMenu"));
		assertEquals("Play", menu("mainMenu").getItem(0).text);
	}

	@Test
	public void c_quickGamePlaysWithItsChoices() {
		Emulator.startToMainMenu();
		Emulator.choose("mainMenu", 1);
		Emulator.waitFor("the quick game menu", () -> Emulator.state() == 13);
		// RIGHT presses on rows 1 and 2 change their choices, then move(-2) returns to row 0
		// before SOFT_LEFT starts the game. The resulting lane types {2, 1, 2, 2} and trays on are
		// checked once the board exists.
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		Emulator.move(-2);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the board", () -> Emulator.state() == 8 && Emulator.board() != null);
		assertArrayEquals(new int[] { 2, 1, 2, 2 }, Emulator.canvas().laneTypes);
		assertTrue(Emulator.canvas().trayToggles);
		assertFalse(Emulator.lane(2).computer);
		Emulator.dismissStart();
		leaveGame();
	}

	/** Leaves a running game through the in-game menu's Quit game and its prompt. */
	private static void leaveGame() {
		// SOFT_RIGHT also backs out of an open menu, as f_ shows, so the board must be free of the
		// overlay, game settings and message menus first.
		Emulator.waitFor("no menu on the board", () -> !Assets.overlayMenu.isShown() && !Assets.gameSettingsMenu.isShown() && !Assets.hasMenus());
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the in-game menu", () -> Assets.overlayMenu.isShown());
		// Overlay item 2 is Quit game, and SOFT_LEFT confirms its prompt. The game then ends on
		// the main menu (4) or the map (11), depending on how it was started.
		Emulator.choose("overlayMenu", 2);
		Emulator.waitFor("the quit prompt", () -> Assets.hasMenus());
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the menu", () -> Emulator.state() == 4 || Emulator.state() == 11);
	}

	@Test
	public void d_customGamePlaysWithItsSeatsBoardAndRules() {
		Emulator.startToMainMenu();
		Emulator.choose("mainMenu", 2);
		Emulator.waitFor("the custom game menu", () -> Emulator.state() == 5);
		// level 0 offers one board and keeps the rules locked
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		assertEquals(0, item("boardItem").index);
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		assertFalse(item("safeCellsItem").enabled);
		assertEquals(1, item("safeCellsItem").index);
		// Row 6 is changed, then move(-6) returns to row 0 so SOFT_LEFT opens the seat menu (state
		// 19).
		Emulator.move(4);
		Emulator.key(Emulator.RIGHT);
		Emulator.move(-6);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the seats", () -> Emulator.state() == 19);
		// RIGHT on seat row 2 sets lane 2's type to 0; the board then has no lane 2, so lane(2) is
		// null.
		Emulator.move(2);
		Emulator.key(Emulator.RIGHT);
		Emulator.move(-2);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the board", () -> Emulator.state() == 8 && Emulator.board() != null);
		assertArrayEquals(new int[] { 1, 0, 2, 2 }, Emulator.canvas().laneTypes);
		assertNull(Emulator.lane(2));
		assertTrue(Emulator.canvas().trayToggles);
		assertFalse(Emulator.canvas().safeCellsRule);
		Emulator.dismissStart();
		leaveGame();
	}

	@Test
	public void e_settingsReachWhatReadsThem() {
		Emulator.startToMainMenu();
		Emulator.choose("mainMenu", 3);
		Emulator.waitFor("the settings", () -> Emulator.state() == 6);
		// Row 0's RIGHT raises the volume from the starting 2 to 3, and row 1's LEFT sets the
		// sound state to 0.
		Emulator.key(Emulator.RIGHT);
		assertEquals(3, SoundLib.getVolume());
		Emulator.move(1);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, Emulator.get(SoundLib.class, "state"));
		// Row 2's LEFT changes the speed, which the board later shows as a computerActionPause of
		// 15. Rows 3 and 4 each turn their flag off with RIGHT.
		Emulator.move(1);
		Emulator.key(Emulator.LEFT);
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		assertFalse(Emulator.canvas().easyMode);
		Emulator.move(1);
		Emulator.key(Emulator.RIGHT);
		assertFalse(Emulator.canvas().sparklesOn);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);

		// the speed reaches the board's delays, from the in-game settings too
		Emulator.playLevel();
		assertEquals(15, Emulator.boardField("computerActionPause"));
		Emulator.dismissStart();
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.choose("overlayMenu", 0);
		Emulator.waitFor("the in-game settings", () -> Assets.gameSettingsMenu.isShown() && !Assets.overlayMenu.isShown());
		// Moves by the difference from the current selection so the cursor lands on row 2 wherever
		// the menu left it; from row 0 this is +2, from row 3 it is -1.
		Emulator.move(2 - Assets.gameSettingsMenu.getSelectedIndex());
		Emulator.key(Emulator.RIGHT);
		// Changing the speed in game updates the running board at once, from 15 to 30.
		assertEquals(30, Emulator.boardField("computerActionPause"));
		// The first SOFT_RIGHT closes the in-game settings and the second closes the overlay,
		// which resumes the board.
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the board again", () -> !Emulator.board().paused && !Assets.overlayMenu.isShown());
		leaveGame();
	}
	@Test
	public void f_inGameMenuPausesAndLeaves() {
		Emulator.startToMainMenu();
		Emulator.playLevel();
		Emulator.dismissStart();
		MatchBoard board = Emulator.board();

		// the tray of a lane changes when tapped (while the human lane waits for its pick)
		Emulator.roll(Emulator.waitForHumanRoll(), 6);
		Lane lane = Emulator.lane(3);
		lane.trayState = 0;
		Emulator.tap(Layout.trayLeftX, Layout.trayBottomY);
		assertEquals(1, lane.trayState);

		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the in-game menu", () -> Assets.overlayMenu.isShown());
		// Opening the in-game menu pauses the board, and SOFT_RIGHT closes the menu and unpauses
		// it.
		assertTrue(board.paused);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the board resumed", () -> !board.paused && !Assets.overlayMenu.isShown());

		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.choose("overlayMenu", 1);
		ScrollMenu[] page = new ScrollMenu[1];
		// The one-element array lets the lambda keep the menu it finds. messageMenu is read again
		// on each poll because it may be null until the page is built.
		Emulator.waitFor("the instructions", () -> (page[0] = menu("messageMenu")) != null && page[0].isShown() && !Assets.overlayMenu.isShown());
		assertEquals("Instructions", page[0].title);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the in-game menu", () -> Assets.overlayMenu.isShown() && !page[0].isShown());

		// Quit game asks first; back stays in the game
		Emulator.choose("overlayMenu", 2);
		Emulator.waitFor("the quit prompt", () -> Assets.hasMenus());
		assertTrue(Emulator.message().contains("Quit this game?"));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the game again", () -> !Assets.hasMenus());
		assertEquals(8, Emulator.state());
		// The same board object shows that backing out of the prompt did not restart the game.
		assertTrue(board == Emulator.board());
		leaveGame();
		// A game begun with playLevel leaves to the level map.
		assertEquals(11, Emulator.state());
	}

	@Test
	public void g_aboutPages() {
		Emulator.startToMainMenu();
		Emulator.choose("mainMenu", 4);
		Emulator.waitFor("the about menu", () -> Emulator.state() == 16);
		// the instructions scroll and show the rule images, also after the games above
		Emulator.choose("aboutMenu", 0);
		Emulator.waitFor("the instructions", () -> Emulator.state() == 17);
		ScrollMenu page = menu("messageMenu");
		// Counts the image items among the page's items.
		int images = 0;
		for (int i = 0; i < page.getItemCount(); i++) {
			images += page.getItem(i).kind == MenuItem.TYPE_IMAGE ? 1 : 0;
		}
		assertEquals(8, images);
		// One DOWN press must scroll the page.
		Emulator.key(Emulator.DOWN);
		assertTrue(page.scrollOffset > 0);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the about menu", () -> Emulator.state() == 16);
		Emulator.choose("aboutMenu", 1);
		Emulator.waitFor("the link page", () -> Emulator.state() == 18);
		assertEquals("Link", menu("messageMenu").title);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the about menu", () -> Emulator.state() == 16);
		Emulator.choose("aboutMenu", 2);
		Emulator.waitFor("the version page", () -> Emulator.state() == 9);
		// The version text is the first option of the page's first item.
		assertEquals("Version 1.0.0", menu("messageMenu").getItem(0).options[0]);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the about menu", () -> Emulator.state() == 16);
		// SOFT_RIGHT backs out one level at a time: from each page to the about menu (16), then to
		// the main menu (4).
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the main menu", () -> Emulator.state() == 4);
	}
}
