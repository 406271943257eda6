/*
 * Runs a menu-driven board game as a numbered state machine. onUpdate loads and ticks,
 * processFrame routes keys and soft-key touches, and render draws; changeState tears down the
 * state being left before showing the new state's menu. A static queue of message menus, handled
 * by pushMenu and popMenu, takes input before any state does. Settings and progress are read from
 * one record in state 0, copied into menu items by applySettings and written by saveSettings in
 * the same field order, so buildMenus must have run first. Loading states 7, 14 and 15 turn menu
 * choices into rule fields and a MatchBoard that runs in state 8.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps most state in static fields, so static helpers such as changeState, pushMenu, leaveGame
 * and replayGame work without an instance. The rule flags for a game are public instance fields,
 * and MatchBoard is constructed with this object.
 */
public final class Assets extends AppCanvas {

	/** Height of the bottom soft-key bar in pixels */
	private static int bottomBarHeight;
	/**
	 * Current state number; it stays -1 until the constructor enters state 0. changeState writes
	 * it at the very end, so its teardown switch still sees the old value.
	 */
	private static int state = -1;
	/**
	 * Records which loading state started the running game (7 custom, 14 stage, 15 quick).
	 * leaveGame returns to the level map only for 14, and replayGame re-enters this state to
	 * rebuild the board.
	 */
	private static int savedState = 0;
	/**
	 * Queue of message menus. Element 0 is the one shown, and later entries wait until popMenu
	 * removes the front. pushMenu appends, while onResume inserts its pause dialog at the front
	 * instead.
	 */
	private static final Vector menuStack = new Vector();
	/**
	 * True while the pause dialog from onResume is at the front of the queue. It blocks every
	 * other input branch, and sound is only unmuted when the dialog closes.
	 */
	private static boolean dialogOpen = false;
	/** True while the top menu is a message shown by showMessage() */
	private static boolean messagePending = false;
	/**
	 * Index into guiImages for the soft-key icon, or -1 for none; set only through setSoftKeys.
	 */
	private static int leftIcon = -1;
	private static int rightIcon = -1;
	/**
	 * render clears both flags before painting the menus. drawBottomBar therefore draws the
	 * pressed indicators only if something sets a flag again later in the same frame.
	 */
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;
	/**
	 * These mirror leftIcon and rightIcon != -1. processFrame turns a touch on a soft-key area
	 * into a key press only while the matching flag is true.
	 */
	private static boolean leftKeyEnabled = false;
	private static boolean rightKeyEnabled = false;
	/**
	 * Shared by every ScrollMenu and created in state 0 once the fonts exist. buildMenus and the
	 * create* helpers must not run before that.
	 */
	private static MenuRenderer renderer = null;

	/**
	 * processFrame tells the main menu items apart by reference. Rebuilding the menus must
	 * therefore reassign each of these fields.
	 */
	private static ScrollMenu mainMenu;
	private static MenuItem quickGameItem;
	private static MenuItem customGameItem;
	private static MenuItem playItem;
	private static MenuItem settingsItem;
	private static MenuItem languageItem;
	private static MenuItem aboutItem;
	private static MenuItem quitItem;

	/**
	 * Language list shown in state 1. Its selected index picks an entry of
	 * LocaleStrings.localeCodes.
	 */
	private static ScrollMenu popupMenu;
	/**
	 * Two-item question shown in state 2. yesItem gives sound a nonzero volume, and noItem sets
	 * the volume to 0.
	 */
	private static ScrollMenu confirmMenu;
	private static MenuItem yesItem;
	private static MenuItem noItem;

	/**
	 * First page of a custom game, with the board choice, the rule choices and a next item.
	 * colorMenu is the second page, holding the four color slots and the start item.
	 */
	private static ScrollMenu customGameMenu;
	private static ScrollMenu colorMenu;
	private static MenuItem customStartItem;
	private static MenuItem customNextItem;
	private static MenuItem[] colorItems;
	private static MenuItem boardItem;
	private static MenuItem safeCellsItem;
	private static MenuItem extraTurnsItem;
	private static MenuItem actionCellsItem;
	private static MenuItem jumpCellItem;
	private static MenuItem traysItem;

	/**
	 * Shared settings items that also appear in gameSettingsMenu. handleMenuAction applies a
	 * change made in either menu.
	 */
	private static MenuItem volumeItem;
	private static MenuItem soundItem;
	private static MenuItem speedItem;
	private static MenuItem easyModeItem;
	private static MenuItem sparklesItem;

	/**
	 * Menu shown before a level-map game: start, stage color, and a disabled item that only
	 * displays the rule for the current level.
	 */
	private static ScrollMenu stageMenu;
	private static MenuItem stageStartItem;
	private static MenuItem stageColorItem;
	private static MenuItem stageRuleItem;

	private static ScrollMenu quickGameMenu;
	private static MenuItem quickStartItem;
	private static MenuItem quickColorItem;
	private static MenuItem quickTraysItem;

	/**
	 * About menu leading to the instructions (state 17), the link text (state 18) and the version
	 * text (state 9).
	 */
	private static ScrollMenu aboutMenu;
	private static MenuItem instructionsItem;
	private static MenuItem aboutLinkItem;
	private static MenuItem versionItem;

	/**
	 * Text view for states 9, 17 and 18 and for the in-game instructions. It is cleared and
	 * dropped when one of those states is left.
	 */
	private static ScrollMenu messageMenu;
	private static ScrollMenu settingsMenu;
	/**
	 * In-game overlay with settings, instructions and quit. Pressing key 10 while it is shown
	 * hides all three overlays and clears board.paused.
	 */
	public static ScrollMenu overlayMenu;
	private static MenuItem overlaySettingsItem;
	private static MenuItem overlayInstructionsItem;
	private static MenuItem overlayQuitItem;
	public static ScrollMenu gameSettingsMenu;

	/**
	 * Milliseconds spent on the title screen. The press-key prompt shows while animationTime %
	 * 2000 is above 1000, so in each two-second cycle it is off for the first second and on for
	 * the second.
	 */
	private static long animationTime;

	/**
	 * initGame derives loadingLabel and three of these from one font image with different color
	 * adjustments. fontBlue has its own image and falls back to fontNormal.
	 */
	private static BitmapFont fontNormal;
	private static BitmapFont fontDark;
	private static BitmapFont fontBlue;
	private static BitmapFont fontHeader;

	/**
	 * The running game. A loading state sets it, and it is cleared when state 8 is left.
	 */
	private static MatchBoard board = null;
	/**
	 * Game graphics. Part 0 is loaded in state 0 and parts 1 and 2 before each game; release is
	 * called when state 8 is left.
	 */
	public static Layout gfx = null;

	/** Setting of each of the four color slots */
	private int[] colorSettings;
	/**
	 * Board choice for custom games. applySettings limits the board item to lastBoard + 1 entries.
	 */
	private int boardIndex;
	private boolean customSafeCells;
	private boolean customExtraTurns;
	private boolean customActionCells;
	private boolean customJumpCell;
	private boolean customTrays;
	private boolean quickTrays;
	private boolean fastSpeed;
	public boolean easyMode;
	public boolean sparklesOn;
	/** Sound choice, the state passed to SoundLib.setState */
	private int soundMode = 0;
	/**
	 * Four color slots passed to the game. 1 marks the chosen slot, 2 marks slots filled by
	 * setBoardLayout or a quick game, and 0 leaves a slot unset. Custom games copy colorSettings
	 * as stored.
	 */
	public int[] laneTypes;
	/**
	 * Rule flags for the next game. Each loading state rewrites them from the custom, quick or
	 * stage choices.
	 */
	public boolean safeCellsRule = true;
	public boolean extraTurnsRule = true;
	public boolean actionCellsRule = true;
	/**
	 * Ranges from 0 to 3. Level thresholds in applyLevelRules and in the stage loader raise it,
	 * and allUnlocked forces it to 3.
	 */
	public int actionTier = 0;
	public boolean jumpCellRule = true;
	public boolean trayToggles = false;
	/**
	 * Board for the next game: boardIndex for custom games, 0 for quick games, and the stage
	 * table's first argument for level games.
	 */
	public static int boardKind = 1;
	/**
	 * Set on load when a completion is recorded, and after leaving a finished game that completed
	 * the run. It makes applyLevelRules unlock everything and makes drawBottomBar show
	 * menuImages[7].
	 */
	public static boolean allUnlocked = false;
	/**
	 * True while the matching custom rule is still locked by level. setToggleState then shows
	 * guiImages[0] and disables the item, and loading settings forces that custom choice off.
	 */
	private boolean lockedSafeCells = true;
	private boolean lockedExtraTurns = true;
	private boolean lockedActionCells = true;
	private boolean lockedJumpCell = true;
	/**
	 * Highest board index offered. buildMenus has eight board labels, so the value runs from 0 to
	 * 7.
	 */
	private static int lastBoard = 0;
	/**
	 * Next stage on the level map, from 0 to 25.
	 */
	private static int level = 0;
	/**
	 * Stage color index. The stage loader passes lastColor + 1 to setBoardLayout, so 0 selects
	 * slot 1.
	 */
	private static int lastColor = 0;
	/**
	 * Quick-game color slot; the quick loader writes 1 into laneTypes at this index.
	 */
	private static int colorChoice = 0;
	public static boolean completed = false;
	/**
	 * Number of completed runs. A count of 1 gets the picture variant of the completion menu;
	 * higher counts get a formatted message.
	 */
	private static int timesCompleted = 0;
	/**
	 * While true, render draws the sparkle effect on top of everything else.
	 */
	private static boolean showingResult = false;
	/**
	 * Title screen images, loaded on entering state 3. A failed load leaves null and render falls
	 * back to another image or text. All three are released when state 3 is left.
	 */
	private static Image titleImage = null;
	private static Image footer1Image = null;
	private static Image footer2Image = null;
	/**
	 * GUI images. render and its helpers use indexes 0, 1, 2, 5, 11 and 20 to 25, plus the
	 * soft-key icon indexes passed to setSoftKeys.
	 */
	public static Image[] guiImages = null;
	/** Set by MenuRenderer when the shown menu can scroll up or down. */
	public static boolean scrollUpVisible = false;
	public static boolean scrollDownVisible = false;
	public static Image[] menuIcons = null;
	private static Image[] menuImages = null;
	private static Image[] boardPreview = null;
	/**
	 * Entries of string array 0 that name boards 0 to 7, in board order.
	 */
	private static final int[] boardNameIndexes = new int[]{15, 1, 3, 5, 7, 8, 9, 11};
	/**
	 * Twenty-six level-map markers, indexes 0 to 25. They are built the first time state 11 is
	 * drawn and converted to pixels once.
	 */
	private Vector points = null;
	/** Width of the touch area of each soft key */
	private int sideBarWidth;
	/**
	 * Created on first use by drawGlitter.
	 */
	private SeededRandom random;
	/**
	 * Ten sparkles, each with a frame counter from 0 to 7 and a screen position.
	 */
	private int[] glitterFrame = new int[10];
	private int[] glitterX = new int[10];
	private int[] glitterY = new int[10];
	/**
	 * Time of the last playSound call that was accepted.
	 */
	private long lastSoundTime = 0;
	/**
	 * Blink timer and phase for the level-map marker at the current level.
	 */
	private long lastBlinkTime = 0;
	private boolean blinkOn = true;

	static {
		// Colors inherited from AppCanvas. bgColor fills the background when no GUI images are
		// loaded, and fgColor draws the progress bar.
		fgColor = 0x0664A0;
		bgColor = 0xEBEFF0;
		infoUrl = "http://r.example/i/?p=todo&v=1.0.0&c=abc&g=i900&j=1";
	}

	/**
	 * The fifteen progress steps match the advanceProgress calls of state 0: eleven track preloads
	 * plus four more.
	 */
	public Assets(MIDlet midlet) {
		super(midlet, 5, 6);
		startProgress(15);
		// Neither switch in changeState has a case for -1 or 0, so this call only records state 0
		// for onUpdate.
		changeState(0);
	}

	/**
	 * Builds the fonts, then sets provisional sizes from the loading font. State 0 later replaces
	 * bottomBarHeight and sideBarWidth with values from the GUI images. Any font load failure
	 * becomes a GameException carrying the original message.
	 */
	protected final void initGame() {
		try {
			byte[] fontData = ImageTools.readResourceBytes("/newfont.png");
			loadingLabel = new BitmapFont("/newfont", ImageTools.loadAdjustedImage(fontData, 0, fontData.length, 0, -10, -10, -10));
			fontNormal = new BitmapFont("/newfont", ImageTools.loadAdjustedImage(fontData, 0, fontData.length, 0, -3, -42, -85));
			fontDark = new BitmapFont("/newfont", ImageTools.loadAdjustedImage(fontData, 0, fontData.length, 0, -46, -46, -46));
			fontBlue = new BitmapFont("/fontBlue");
			fontBlue.setFallbacks(new BitmapFont[]{ fontNormal });
			byte[] headerData = ImageTools.readResourceBytes("/fonth.png");
			fontHeader = new BitmapFont("/fonth", ImageTools.loadAdjustedImage(headerData, 0, headerData.length, 0, -3, -42, -85));
		} catch (Throwable ex) {
			throw new GameException("Error while loading fonts: " + ex.getMessage());
		}
		bottomBarHeight = loadingLabel.lineHeight + 8;
		sideBarWidth = screenWidth / 3;
	}

	/**
	 * True while any message menu is queued. processFrame and onUpdate use it to hold back state
	 * input and game ticks.
	 */
	public static boolean hasMenus() {
		if (menuStack.size() > 0) return true;
		return false;
	}

	/**
	 * Loads the strings for LocaleStrings.locale, builds the menus from them and moves to state 2.
	 * A locale load failure becomes a GameException. An exception in the later steps ends the
	 * method without entering state 2.
	 */
	private void loadLocale() {
		try {
			LocaleStrings.load(LocaleStrings.locale);
		} catch (IOException ex) {
			throw new GameException("Error while loading locale file: " + ex.getMessage());
		}
		try {
			readMoreSettings();
			buildMenus();
			changeState(2);
		} catch (Exception ex) {
		}
	}

	/**
	 * Menu area running from below guiImages[11] down to 4 px above the footer piece
	 * guiImages[25].
	 */
	private static void setFullMenuArea() {
		ScrollMenu.setArea(2, guiImages[11].getHeight(), screenWidth - 3, screenHeight - guiImages[25].getHeight() - 4);
	}

	/**
	 * Same area but ending above guiImages[24]; used for the text views of states 9, 17 and 18.
	 */
	private static void setSmallMenuArea() {
		ScrollMenu.setArea(2, guiImages[11].getHeight(), screenWidth - 3, screenHeight - guiImages[24].getHeight() - 4);
	}

	/**
	 * Needs renderer, menuImages and boardPreview from state 0, plus loaded strings. It runs again
	 * after a language change, which first nulls the menu fields. It ends with applySettings so
	 * the new items show the current settings.
	 */
	private void buildMenus() {
		ScrollMenu.defaultTextAlign = Graphics.HCENTER;
		ScrollMenu.defaultVerticalAlign = Graphics.VCENTER;
		setFullMenuArea();

		// Centers the main menu between menuImages[0] and the footer piece. For example, a 320 px
		// screen, a 100 px image and a 40 px footer give y = 100 + (320 - 40 - 100) / 2 = 190.
		mainMenu = ScrollMenu.create(null, centerX, menuImages[0].getHeight() + (screenHeight - guiImages[25].getHeight() - menuImages[0].getHeight()) / 2, MenuRenderer.iconAreaWidth(), 3, renderer);
		playItem = MenuItem.createText(LocaleStrings.getString(0));
		mainMenu.addItem(playItem);
		quickGameItem = MenuItem.createText(LocaleStrings.getString(16));
		mainMenu.addItem(quickGameItem);
		customGameItem = MenuItem.createText(LocaleStrings.getString(17));
		mainMenu.addItem(customGameItem);
		settingsItem = MenuItem.createText(LocaleStrings.getString(18));
		mainMenu.addItem(settingsItem);
		// moreItem is optional; when present it sits between settings and about.
		if (moreItem != null) mainMenu.addItem(moreItem);
		aboutItem = MenuItem.createText(LocaleStrings.getString(19));
		mainMenu.addItem(aboutItem);
		quitItem = MenuItem.createText(LocaleStrings.getString(20));
		mainMenu.addItem(quitItem);

		settingsMenu = ScrollMenu.create(LocaleStrings.getString(18), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);

		String[] volumeStrings = LocaleStrings.getStringArray(2);
		// A sound system with two levels gets the two-entry volume list. This matches how state 0
		// collapses the stored volume.
		if (SoundLib.getMaxLevel() == 2) {
			volumeStrings = LocaleStrings.getStringArray(3);
		}
		volumeItem = MenuItem.createChoice(LocaleStrings.getString(21), volumeStrings);
		settingsMenu.addItem(volumeItem);
		String[] soundStrings = LocaleStrings.getStringArray(4);
		// Only the first two entries are kept, so soundItem has indexes 0 and 1.
		String[] soundOptions = new String[2];
		soundOptions[0] = soundStrings[0];
		soundOptions[1] = soundStrings[1];

		soundItem = MenuItem.createChoice(LocaleStrings.getString(22), soundOptions);
		settingsMenu.addItem(soundItem);
		speedItem = MenuItem.createChoice(LocaleStrings.getString(23), LocaleStrings.getStringArray(5));
		settingsMenu.addItem(speedItem);
		easyModeItem = MenuItem.createChoice(LocaleStrings.getString(24), LocaleStrings.getStringArray(6));
		settingsMenu.addItem(easyModeItem);
		sparklesItem = MenuItem.createChoice(LocaleStrings.getString(25), LocaleStrings.getStringArray(6));
		settingsMenu.addItem(sparklesItem);
		languageItem = MenuItem.createText(LocaleStrings.getString(26));
		settingsMenu.addItem(languageItem);

		// In-game overlay; processFrame handles its items in state 8.
		overlayMenu = ScrollMenu.create(null, centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		overlaySettingsItem = MenuItem.createText(LocaleStrings.getString(18));
		overlayMenu.addItem(overlaySettingsItem);
		overlayInstructionsItem = MenuItem.createText(LocaleStrings.getString(27));
		overlayMenu.addItem(overlayInstructionsItem);
		overlayQuitItem = MenuItem.createText(LocaleStrings.getString(28));
		overlayMenu.addItem(overlayQuitItem);

		gameSettingsMenu = ScrollMenu.create(null, centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		// gameSettingsMenu reuses the same item objects as settingsMenu, so a change in either shows in
		// the other.
		gameSettingsMenu.addItem(volumeItem);
		gameSettingsMenu.addItem(soundItem);
		gameSettingsMenu.addItem(speedItem);
		gameSettingsMenu.addItem(easyModeItem);
		gameSettingsMenu.addItem(sparklesItem);

		// Quick game menu: start, color slot and tray toggle.
		quickGameMenu = ScrollMenu.create(LocaleStrings.getString(16), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		quickStartItem = MenuItem.createText(LocaleStrings.getString(29));
		quickGameMenu.addItem(quickStartItem);
		quickColorItem = MenuItem.createChoice(LocaleStrings.getString(30), LocaleStrings.getStringArray(1));
		quickGameMenu.addItem(quickColorItem);
		quickTraysItem = MenuItem.createChoice(LocaleStrings.getString(31), LocaleStrings.getStringArray(6));
		quickGameMenu.addItem(quickTraysItem);

		confirmMenu = ScrollMenu.create(null, centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		yesItem = MenuItem.createText(LocaleStrings.getString(32));
		noItem = MenuItem.createText(LocaleStrings.getString(33));
		confirmMenu.addItem(yesItem);
		confirmMenu.addItem(noItem);

		// Both custom pages share one title. next on the first page goes to state 19, and start on
		// the second page goes to state 7.
		customGameMenu = ScrollMenu.create(LocaleStrings.getString(17), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		colorMenu = ScrollMenu.create(LocaleStrings.getString(17), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		customNextItem = MenuItem.createText(LocaleStrings.getString(34));
		customStartItem = MenuItem.createText(LocaleStrings.getString(29));
		customGameMenu.addItem(customNextItem);
		colorMenu.addItem(customStartItem);

		String[] boardNames = new String[boardNameIndexes.length];
		// The board labels are eight entries of string array 0, chosen by boardNameIndexes.
		// boardPreview images are used instead when they loaded.
		for (int i = 0; i < boardNameIndexes.length; i++) {
			boardNames[i] = LocaleStrings.getStringArray(0)[boardNameIndexes[i]];
		}
		// Board labels, replaced by preview images when those loaded.
		boardItem = MenuItem.createChoice(LocaleStrings.getString(35), boardNames);
		if (boardPreview != null) {
			boardItem.values = boardPreview;
		}
		customGameMenu.addItem(boardItem);
		// One choice per color slot, labelled by the first four entries of string array 1 and
		// offering the choices of array 7. processFrame copies any change into colorSettings.
		colorItems = new MenuItem[4];
		for (int i = 0; i < colorItems.length; i++) {
			colorItems[i] = MenuItem.createChoice(LocaleStrings.getStringArray(1)[i], LocaleStrings.getStringArray(7));
			colorMenu.addItem(colorItems[i]);
		}
		safeCellsItem = MenuItem.createChoice(LocaleStrings.getString(36), LocaleStrings.getStringArray(6));
		customGameMenu.addItem(safeCellsItem);
		extraTurnsItem = MenuItem.createChoice(LocaleStrings.getString(37), LocaleStrings.getStringArray(6));
		customGameMenu.addItem(extraTurnsItem);
		actionCellsItem = MenuItem.createChoice(LocaleStrings.getString(38), LocaleStrings.getStringArray(6));
		customGameMenu.addItem(actionCellsItem);
		jumpCellItem = MenuItem.createChoice(LocaleStrings.getString(39), LocaleStrings.getStringArray(6));
		customGameMenu.addItem(jumpCellItem);
		traysItem = MenuItem.createChoice(LocaleStrings.getString(31), LocaleStrings.getStringArray(6));
		customGameMenu.addItem(traysItem);

		stageMenu = ScrollMenu.create(LocaleStrings.getString(0), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		stageStartItem = MenuItem.createText(LocaleStrings.getString(29));
		stageMenu.addItem(stageStartItem);
		stageColorItem = MenuItem.createChoice(LocaleStrings.getString(30), LocaleStrings.getStringArray(1));
		stageMenu.addItem(stageColorItem);
		stageRuleItem = MenuItem.createChoice(LocaleStrings.getString(2), LocaleStrings.getStringArray(0));
		// Display only: processFrame and applySettings set its index from the level, never from
		// the player.
		stageRuleItem.enabled = false;
		stageRuleItem.setIndex(0);
		stageMenu.addItem(stageRuleItem);

		aboutMenu = ScrollMenu.create(LocaleStrings.getString(19), centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
		instructionsItem = MenuItem.createText(LocaleStrings.getString(27));
		aboutMenu.addItem(instructionsItem);
		aboutLinkItem = MenuItem.createText(LocaleStrings.getString(40));
		aboutMenu.addItem(aboutLinkItem);
		versionItem = MenuItem.createText(LocaleStrings.getString(41));
		aboutMenu.addItem(versionItem);

		applySettings();
	}

	/**
	 * on means locked: the item shows guiImages[0] and cannot be changed. off clears the image and
	 * enables the item.
	 */
	private static void setToggleState(MenuItem item, boolean on) {
		if (on) {
			item.image = guiImages[0];
			item.enabled = false;
		} else {
			item.image = null;
			item.enabled = true;
		}
	}

	/**
	 * Copies fields into menu items, so it must run after buildMenus and after any change to the
	 * level or unlock state. Booleans map true to index 0 and false to index 1.
	 */
	private void applySettings() {
		for (int i = 0; i < 4; i++) colorItems[i].setIndex(colorSettings[i]);
		// Only lastBoard + 1 boards are selectable, so applyLevelRules has to run before this.
		boardItem.maxItems = lastBoard + 1;
		boardItem.setIndex(boardIndex);
		safeCellsItem.setIndex(customSafeCells ? 0 : 1);
		extraTurnsItem.setIndex(customExtraTurns ? 0 : 1);
		actionCellsItem.setIndex(customActionCells ? 0 : 1);
		jumpCellItem.setIndex(customJumpCell ? 0 : 1);
		traysItem.setIndex(customTrays ? 0 : 1);
		// volumeItem holds the sound volume and soundItem the value passed to SoundLib.setState.
		// index is set directly here, not through setIndex.
		volumeItem.index = SoundLib.getVolume();
		soundItem.index = soundMode;
		speedItem.setIndex(fastSpeed ? 0 : 1);
		sparklesItem.setIndex(sparklesOn ? 0 : 1);
		easyModeItem.setIndex(easyMode ? 0 : 1);
		quickTraysItem.setIndex(quickTrays ? 0 : 1);
		quickColorItem.setIndex(colorChoice);
		setToggleState(safeCellsItem, lockedSafeCells);
		setToggleState(extraTurnsItem, lockedExtraTurns);
		setToggleState(actionCellsItem, lockedActionCells);
		setToggleState(jumpCellItem, lockedJumpCell);
		stageColorItem.setIndex(lastColor);
		stageRuleItem.setIndex(levelToRuleIndex(level));
	}

	/**
	 * Any error reported through the base class is shown as a queued message.
	 */
	protected final void handleError() {
		pushMenu(createMenu(null, LocaleStrings.getString(42)));
	}

	/**
	 * Text view centered in the area above the soft-key bar and five sixths of the screen wide.
	 * For example, a 320 px screen with a 30 px bar gives y = 290 >> 1 = 145, and a 240 px width
	 * gives 200.
	 */
	public static ScrollMenu createMenu(String title, String text) {
		ScrollMenu menu = ScrollMenu.createTextView(title, centerX, screenHeight - bottomBarHeight >> 1, screenWidth * 5 / 6, 3, renderer);
		menu.addItem(MenuItem.createLabel(text));
		return menu;
	}

	/**
	 * The two inserts put a separator first and the image second, so the image shows above the
	 * text.
	 */
	public static ScrollMenu createMenuWithImage(String title, String text, Image image) {
		ScrollMenu menu = createMenu(title, text);
		menu.insertItem(MenuItem.createSeparator(), 0);
		menu.insertItem(MenuItem.createIndexedImage(image, 5), 1);
		return menu;
	}

	/**
	 * Like createMenu but 11/12 of the screen wide (220 px on a 240 px screen) and left aligned,
	 * for longer texts.
	 */
	private static ScrollMenu createFooterMenu(String title, String text) {
		int fw = screenWidth * 11 / 12;
		ScrollMenu menu = ScrollMenu.createTextView(title, centerX, screenHeight - bottomBarHeight >> 1, fw, 3, renderer);
		menu.addItem(MenuItem.createLabel(text));
		menu.textAlign = Graphics.LEFT;
		return menu;
	}

	/**
	 * The first completion gets a picture under the message. Later completions put timesCompleted
	 * into the message text instead.
	 */
	public static ScrollMenu createCompletionMenu() {
		if (timesCompleted == 1) {
			ScrollMenu menu = createMenu(LocaleStrings.getString(44), LocaleStrings.getString(45));
			menu.addItem(MenuItem.createSeparator());
			menu.addItem(MenuItem.createIndexedImage(menuImages[7], 0));
			return menu;
		}
		return createMenu(LocaleStrings.getString(44), LocaleStrings.getString(3, String.valueOf(timesCompleted)));
	}

	/**
	 * pushMenu clears messagePending, so the flag must be set after the push. The flag makes
	 * processFrame leave closing the message to the state-specific keys.
	 */
	public static void showMessage(String text) {
		pushMenu(createMenu(null, text));
		messagePending = true;
	}

	/**
	 * Leaves the current state, then enters newState. The first switch hides or frees what the old
	 * state showed, and the second shows the new state's menu or view.
	 */
	private static void changeState(int newState) {
		switch (state) {
			case 1:
				if (popupMenu != null) { popupMenu.markDirty(); popupMenu = null; }
				break;
			case 3:
				titleImage = null;
				footer1Image = null;
				footer2Image = null;
				break;
			case 4:
				mainMenu.markDirty();
				MenuRenderer.showTitle = true;
				setFullMenuArea();
				break;
			case 5:
				customGameMenu.markDirty();
				break;
			case 6:
				settingsMenu.markDirty();
				break;
			case 8:
				gfx.release();
				board = null;
				MenuRenderer.highlight = false;
				break;
			case 9:
			case 17:
			case 18:
				messageMenu.markDirty();
				messageMenu.clearItems();
				messageMenu = null;
				setFullMenuArea();
				break;
			case 11:
				MenuRenderer.showTitle = true;
				MenuRenderer.highlight = false;
				showingResult = false;
				break;
			case 12:
				stageMenu.markDirty();
				break;
			case 13:
				quickGameMenu.markDirty();
				break;
			case 16:
				aboutMenu.markDirty();
				break;
			case 19:
				colorMenu.markDirty();
				break;
			default:
				break;
		}

		switch (newState) {
			// Choosing a language drops the built menus so buildMenus can rebuild them in the new
			// language, which happens once onUpdate sees no active menu. It then shows the
			// language list.
			case 1:
				SoundLib.reset();
				SoundLib.update();
				mainMenu = null;
				customGameItem = null;
				playItem = null;
				settingsItem = null;
				moreItem = null;
				languageItem = null;
				aboutItem = null;
				quitItem = null;
				confirmMenu = null;
				customGameMenu = null;
				colorMenu = null;
				settingsMenu = null;
				overlayMenu = null;
				gameSettingsMenu = null;
				customStartItem = null;
				colorItems = null;
				safeCellsItem = null;
				extraTurnsItem = null;
				actionCellsItem = null;
				jumpCellItem = null;
				traysItem = null;
				speedItem = null;
				easyModeItem = null;
				sparklesItem = null;
				boardItem = null;
				quickTraysItem = null;
				aboutMenu = null;
				instructionsItem = null;
				aboutLinkItem = null;
				versionItem = null;
				System.gc();
				popupMenu = ScrollMenu.create(null, centerX, centerY, MenuRenderer.iconAreaWidth(), 3, renderer);
				for (int i = 0; i < LocaleStrings.localeNames.length; i++) popupMenu.addItem(MenuItem.createText(LocaleStrings.localeNames[i]));
				popupMenu.show();
				break;
			// Sound question shown after the strings load. The language list, if still held, is
			// hidden first.
			case 2:
				if (popupMenu != null) { popupMenu.markDirty(); popupMenu = null; }
				confirmMenu.show();
				break;
			// Title screen: all menus are dismissed, the title track is requested, and each image
			// is loaded with a null fallback.
			case 3:
				ScrollMenu.dismissAll();
				if (confirmMenu != null) confirmMenu.markDirty();
				SoundLib.requestTrack(0, true);
				if (titleImage == null) { try { titleImage = Image.createImage("/title.png"); } catch (Throwable th) { titleImage = null; } }
				if (footer1Image == null) { try { footer1Image = Image.createImage("/footer1.png"); } catch (Throwable th) { footer1Image = null; } }
				if (footer2Image == null) { try { footer2Image = Image.createImage("/footer2.png"); } catch (Throwable th) { footer2Image = null; } }
				animationTime = 0;
				break;
			// Main menu: the menu area starts just below menuImages[0], which drawBackground draws
			// at the top in this state.
			case 4:
				System.gc();
				MenuRenderer.showTitle = false;
				SoundLib.setState(2);
				ScrollMenu.setArea(2, 0 + menuImages[0].getHeight(), screenWidth - 3, screenHeight - guiImages[25].getHeight() - 4);
				mainMenu.show();
				break;
			case 5:
				customGameMenu.show();
				break;
			case 6:
				settingsMenu.show();
				break;
			// Entering the game: ScrollMenu.dismissAll runs first, then the front queued message,
			// if any, is shown again over the board.
			case 8:
				ScrollMenu.dismissAll();
				MenuRenderer.highlight = true;
				SoundLib.setState(soundItem.index);
				SoundLib.requestTrack(1, true);
				if (menuStack.size() > 0) ((ScrollMenu) menuStack.elementAt(0)).show();
				break;
			case 9:
				setSmallMenuArea();
				// Version text, with the version property filled into string 0.
				messageMenu = createFooterMenu(LocaleStrings.getString(41), LocaleStrings.getString(0, new String[]{ midlet.getAppProperty("MIDlet-Version"), "i900" }));
				messageMenu.show();
				break;
			case 10:
				showMessage(LocaleStrings.getString(47));
				break;
			// Level map: a finished run shows the completion message and starts the sparkles.
			case 11:
				MenuRenderer.showTitle = false;
				MenuRenderer.highlight = true;
				if (completed) {
					showingResult = true;
					showMessage(LocaleStrings.getString(46));
				}
				break;
			case 12:
				stageMenu.show();
				break;
			case 13:
				quickGameMenu.show();
				break;
			case 16:
				aboutMenu.show();
				break;
			case 17:
				setSmallMenuArea();
				buildInstructionsMenu();
				break;
			case 18:
				setSmallMenuArea();
				messageMenu = createFooterMenu(LocaleStrings.getString(40), LocaleStrings.getString(48));
				messageMenu.show();
				break;
			case 19:
				colorMenu.show();
				break;
			default:
				break;
		}
		state = newState;
	}

	/**
	 * Builds the instructions as groups of a blank line, a heading from string array 0, a picture
	 * and a text. State 17 and the in-game overlay both use it, and it needs gfx loaded for the
	 * marker and dice pictures.
	 */
	private static void buildInstructionsMenu() {
		messageMenu = createFooterMenu(LocaleStrings.getString(27), LocaleStrings.getString(43));
		if (gfx.isLoaded()) {
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[2]));
			messageMenu.addItem(MenuItem.createImage(gfx.markerImages[9]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(3)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[4]));
			messageMenu.addItem(MenuItem.createImage(gfx.markerImages[10]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(4)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[16]));
			messageMenu.addItem(MenuItem.createImage(gfx.markerImages[11]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(5)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[10]));
			messageMenu.addItem(MenuItem.createImage(gfx.markerImages[12]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(9)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(49)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[6]));
			messageMenu.addItem(MenuItem.createImage(gfx.diceImages[3]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(6)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[12]));
			messageMenu.addItem(MenuItem.createImage(gfx.diceImages[1]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(7)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[13]));
			messageMenu.addItem(MenuItem.createImage(gfx.diceImages[2]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(8)));
			messageMenu.addItem(MenuItem.createLabel(" "));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getStringArray(0)[14]));
			messageMenu.addItem(MenuItem.createImage(gfx.diceImages[0]));
			messageMenu.addItem(MenuItem.createLabel(LocaleStrings.getString(10)));
		} else {
			messageMenu.addItem(MenuItem.createLabel("ERROR, GFX not loaded"));
		}
		messageMenu.show();
	}

	/**
	 * When resumed during a game with no pause dialog open, puts a pause dialog at the front of
	 * the queue, hiding whatever message was shown. Sound is unmuted here only when no dialog is
	 * open; otherwise processFrame unmutes it when the dialog closes.
	 */
	public final void onResume() {
		System.gc();
		if (!dialogOpen) {
			if (state == 8) {
				dialogOpen = true;
				ScrollMenu pausedMenu = createMenu(LocaleStrings.getString(50), LocaleStrings.getString(51));
				if (!menuStack.isEmpty()) {
					((ScrollMenu) menuStack.elementAt(0)).markDirty();
					menuStack.insertElementAt(pausedMenu, 0);
				} else {
					menuStack.addElement(pausedMenu);
				}
				((ScrollMenu) menuStack.elementAt(0)).show();
			}
		}
		if (!dialogOpen) { SoundLib.setMuted(false); }
	}

	/**
	 * Handles one frame of input in a fixed order. Soft-key touches become keys 9 or 10, the pause
	 * dialog takes any key, then a queued message takes keys. Only with no queue and no progress
	 * screen does the current state get input, and each branch returns after acting so a press is
	 * not handled twice.
	 */
	protected final void processFrame() {
		// Touches on the soft-key bar are turned into soft-key presses
		if (KeyInput.isReleased() || KeyInput.isHeld()) {
			// Touch areas are sideBarWidth wide at the bottom corners. With a 240 px screen and
			// sideBarWidth 42, the left area spans x 0 to 41 and the right area starts at 198.
			// Only the release of a touch fires the key.
			int rightX = screenWidth - sideBarWidth;
			if (KeyInput.hitsRect(0, screenHeight - bottomBarHeight, sideBarWidth, bottomBarHeight)) {
				if (leftKeyEnabled && KeyInput.isReleased()) { KeyInput.setPendingKey(9); }
			} else if (KeyInput.hitsRect(rightX, screenHeight - bottomBarHeight, sideBarWidth, bottomBarHeight) && (rightKeyEnabled && KeyInput.isReleased())) {
				KeyInput.setPendingKey(10);
			}
		}

		// The dialog from onResume takes the first key press of any kind, closes itself and unmutes
		// sound.
		if (dialogOpen) {
			if (KeyInput.anyKeyPressed()) { popMenu(); dialogOpen = false; SoundLib.setMuted(false); return; }
		} else if (hasMenus()) {
			// Only the front menu handles input, and only when it is the sole queued menu.
			if (!menuStack.isEmpty() && menuStack.size() == 1) ((ScrollMenu) menuStack.elementAt(0)).handleInput();

			// Without a message pending from showMessage, the left soft key or key 4 closes the
			// front message.
			if (!messagePending && (KeyInput.isKeyPressed(9) || KeyInput.isKeyPressed(4))) {
				// A finished game leaves the board first. leaveGame picks the level map or the
				// main menu from savedState.
				if (state == 8 && board.gameOver) {
					leaveGame();
					if (completed) allUnlocked = true;
				}
				popMenu();
				return;
			}
			// With a pending message, each state reads its own keys. In game the board decides
			// whether the message closes, on the level map key 10 just closes it, and on the quit
			// message key 10 returns to the main menu.
			if (state == 8) {
				if (board.handleKeyPress()) { popMenu(); return; }
			} else if (state == 11) {
				if (KeyInput.isKeyPressed(10)) { popMenu(); return; }
				// Left on the completion message starts the run over: level 0, not completed,
				// saved at once.
				if (KeyInput.isKeyPressed(9) || KeyInput.isKeyPressed(4)) { level = 0; completed = false; showingResult = false; saveSettings(); popMenu(); return; }
			} else if (state == 10) {
				if (KeyInput.isKeyPressed(10)) { changeState(4); popMenu(); return; }
				if (KeyInput.isKeyPressed(9) || KeyInput.isKeyPressed(4)) { SoundLib.reset(); markPlatformRequested(); return; }
			}
		} else if (!progressShown) {
			switch (state) {
				case 1:
					// Stores the chosen locale code. onUpdate state 1 loads it once no menu is
					// active.
					if (popupMenu != null && popupMenu.handleInput()) {
						popupMenu.markDirty();
						LocaleStrings.locale = LocaleStrings.localeCodes[popupMenu.getSelectedIndex()];
						popupMenu = null;
						return;
					}
					break;
				case 2:
					if (confirmMenu.handleInput()) {
						MenuItem item = confirmMenu.getSelectedItem();
						if (item == yesItem) {
							// Yes keeps the current volume, or uses half the maximum if the volume
							// is 0: four levels give 2 and two levels give 1.
							if (SoundLib.getVolume() == 0) SoundLib.setVolume(SoundLib.getMaxLevel() / 2);
							changeState(3);
						} else if (item == noItem) { SoundLib.setVolume(0); changeState(3); }
						return;
					}
					break;
				case 3:
					// Any key leaves the title screen; applySettings first refreshes the items
					// from the stored values.
					if (KeyInput.anyKeyPressed()) {
						applySettings();
						changeState(4);
						return;
					}
					break;
				case 4:
					if (mainMenu.handleInput()) {
						MenuItem item = mainMenu.getSelectedItem();
						if (item == customGameItem) changeState(5);
						else if (item == settingsItem) changeState(6);
						else if (item == playItem) changeState(11);
						else if (item == quickGameItem) changeState(13);
						else if (moreItem != null && item == moreItem) openMoreUrl();
						else if (item == aboutItem) changeState(16);
						else if (item == quitItem) changeState(10);
						return;
					}
					break;
				case 5:
					// Key 10 returns to the parent state.
					if (KeyInput.isKeyPressed(10)) { changeState(4); return; }
					// Choice items update the matching field at once; only the next item changes
					// state.
					if (customGameMenu.handleInput()) {
						MenuItem item = customGameMenu.getSelectedItem();
						if (item == customNextItem) changeState(19);
						else if (item.equals(safeCellsItem)) customSafeCells = safeCellsItem.index == 0;
						else if (item.equals(extraTurnsItem)) customExtraTurns = extraTurnsItem.index == 0;
						else if (item.equals(actionCellsItem)) customActionCells = actionCellsItem.index == 0;
						else if (item.equals(jumpCellItem)) customJumpCell = jumpCellItem.index == 0;
						else if (item.equals(boardItem)) boardIndex = boardItem.index;
						else if (item.equals(traysItem)) customTrays = traysItem.index == 0;
						return;
					}
					break;
				case 6:
					if (KeyInput.isKeyPressed(10)) { changeState(4); return; }
					if (settingsMenu.handleInput()) {
						MenuItem item = settingsMenu.getSelectedItem();
						// handleMenuAction takes the shared sound and game items first; only if
						// it declines is languageItem checked.
						if (!handleMenuAction(item) && item.equals(languageItem)) changeState(1);
						return;
					}
					break;
				case 8:
					// The instructions view keeps scrolling even while the overlay menus below are
					// checked.
					if (messageMenu != null) messageMenu.handleInput();
					// In game three overlays stack. Back on overlayMenu marks all of them dirty
					// and unpauses, while back on gameSettingsMenu or the message menu returns to
					// overlayMenu. board.submenuShown is false while overlayMenu is up.
					if (overlayMenu.isShown()) {
						if (KeyInput.isKeyPressed(10)) {
							gameSettingsMenu.markDirty();
							overlayMenu.markDirty();
							if (messageMenu != null) messageMenu.markDirty();
							if (gfx != null) gfx.clear();
							board.paused = false;
							return;
						}
						if (overlayMenu.handleInput()) {
							MenuItem item = overlayMenu.getSelectedItem();
							// Quit clears paused and hands the prompt over to MatchBoard.
							if (item.equals(overlayQuitItem)) {
								board.paused = false;
								overlayMenu.markDirty();
								board.showQuitPrompt();
							} else if (item.equals(overlaySettingsItem)) {
								overlayMenu.markDirty();
								gameSettingsMenu.show();
								board.submenuShown = true;
							} else if (item.equals(overlayInstructionsItem)) { overlayMenu.markDirty(); board.submenuShown = true; buildInstructionsMenu(); }
							return;
						}
						break;
					}
					if (gameSettingsMenu.isShown()) {
						if (KeyInput.isKeyPressed(10)) {
							gameSettingsMenu.markDirty();
							overlayMenu.show();
							board.submenuShown = false;
							return;
						}
						if (gameSettingsMenu.handleInput()) { handleMenuAction(gameSettingsMenu.getSelectedItem()); return; }
						break;
					}
					if (messageMenu != null && messageMenu.isShown() && KeyInput.isKeyPressed(10)) {
						messageMenu.markDirty();
						overlayMenu.show();
						board.submenuShown = false;
						return;
					}
					// With no overlay or submenu shown, input goes to the board.
					board.onPointerEvent();
					return;
				case 9:
				case 17:
				case 18:
					// Back from these text views goes to the about menu.
					if (KeyInput.isKeyPressed(10)) { changeState(16); return; }
					messageMenu.handleInput();
					return;
				case 11:
					if (KeyInput.isKeyPressed(10)) { changeState(4); return; }
					// Left or key 4 opens the stage menu, or the completion message once the run
					// is complete.
					if (!KeyInput.isKeyPressed(9) && !KeyInput.isKeyPressed(4)) break;
					if (completed) { showMessage(LocaleStrings.getString(46)); return; }
					changeState(12);
					return;
				case 12:
					if (KeyInput.isKeyPressed(10)) { changeState(11); return; }
					if (stageMenu.handleInput()) {
						// Every handled input stores the color and refreshes the rule display,
						// even when start was the item chosen.
						lastColor = stageColorItem.index;
						stageRuleItem.setIndex(levelToRuleIndex(level));
						MenuItem item = stageMenu.getSelectedItem();
						if (item == stageStartItem) changeState(14);
						return;
					}
					break;
				case 13:
					if (KeyInput.isKeyPressed(10)) { changeState(4); return; }
					if (quickGameMenu.handleInput()) {
						MenuItem item = quickGameMenu.getSelectedItem();
						if (item == quickStartItem) changeState(15);
						else if (item.equals(quickColorItem)) colorChoice = quickColorItem.index;
						else if (item.equals(quickTraysItem)) quickTrays = quickTraysItem.index == 0;
						return;
					}
					break;
				case 16:
					if (KeyInput.isKeyPressed(10)) { changeState(4); return; }
					if (aboutMenu.handleInput()) {
						MenuItem item = aboutMenu.getSelectedItem();
						if (item == instructionsItem) { changeState(17); return; }
						if (item == aboutLinkItem) { changeState(18); return; }
						if (item == versionItem) changeState(9);
					}
					break;
				case 19:
					if (KeyInput.isKeyPressed(10)) { changeState(5); return; }
					if (colorMenu.handleInput()) {
						MenuItem item = colorMenu.getSelectedItem();
						if (item == customStartItem) {
							// The start item of colorMenu starts a game with these colors through
							// loading state 7.
							changeState(7);
						} else for (int i = 0; i < 4; i++) {
							if (item.equals(colorItems[i])) {
								colorSettings[i] = colorItems[i].index;
							}
						}
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies one of the five settings items shared by settingsMenu and gameSettingsMenu and
	 * returns true. Any other item returns false, so the caller can test its own items. A speed
	 * change reaches a running board at once.
	 */
	private boolean handleMenuAction(MenuItem item) {
		if (item.equals(volumeItem)) {
			SoundLib.setVolume(item.index);
			return true;
		}
		if (item.equals(soundItem)) {
			SoundLib.setState(soundItem.index);
			soundMode = soundItem.index;
			return true;
		}
		if (item.equals(speedItem)) {
			fastSpeed = speedItem.index == 0;
			if (board != null) board.applyTimings(fastSpeed);
			return true;
		}
		if (item.equals(easyModeItem)) { easyMode = easyModeItem.index == 0; return true; }
		if (item.equals(sparklesItem)) { sparklesOn = sparklesItem.index == 0; return true; }
		return false;
	}

	/**
	 * Only a size of 240 is accepted.
	 */
	public final boolean acceptsSize(int size) {
		if (size == 240) return true;
		return false;
	}

	/**
	 * Draws the state, then the menus, then the soft-key bar and sparkles, so each later layer
	 * covers the earlier ones. Each state picks its soft-key icons: 5 and 7 index guiImages and -1
	 * hides a key. In menus the left icon appears only when the selected item is a text item. With
	 * a queued message, the soft keys are overridden after the menus paint.
	 */
	protected final void render() {
		switch (state) {
			case 1:
				drawBackground(graphics);
				setSoftKeys(5, -1);
				break;
			case 2:
				drawBackground(graphics);
				setSoftKeys(5, -1);
				break;
			case 3:
				graphics.setColor(0x196EA6);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (titleImage != null) {
					// Centers the title above the band. For example, centerY 160, a 100 px title
					// and a 40 px band give 160 - 50 - 20 = 90, which moves up to 90%, that is 81.
					int logoTop = centerY - (titleImage.getHeight() >> 1) - (guiImages[20].getHeight() >> 1);
					int logoY = logoTop * 90 / 100;
					graphics.drawImage(titleImage, centerX - (titleImage.getWidth() >> 1), logoY, Graphics.TOP | Graphics.LEFT);
				} else if (menuImages != null) {
					graphics.drawImage(menuImages[0], centerX - (menuImages[0].getWidth() >> 1), centerY - (menuImages[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					fontBlue.drawString(graphics, "PACHEE", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
				}
				// The footer band is tiled across the width, then the center piece and both corner
				// images are drawn on top.
				if (footer1Image != null && footer2Image != null && guiImages != null) {
					int bandWidth = guiImages[20].getWidth();
					int bandY = screenHeight - guiImages[20].getHeight();
					for (int bx = 0; bx < screenWidth; bx += bandWidth) {
						graphics.drawImage(guiImages[20], bx, bandY, Graphics.TOP | Graphics.LEFT);
					}
					graphics.drawImage(guiImages[25], centerX, screenHeight - guiImages[25].getHeight(), Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(footer1Image, 0, screenHeight - footer1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(footer2Image, screenWidth - footer2Image.getWidth(), screenHeight - footer2Image.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				if (animationTime % 2000 > 1000) loadingLabel.drawString(graphics, LocaleStrings.getString(51), centerX, 3 * screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
				setSoftKeys(-1, -1);
				break;
			case 4:
				drawBackground(graphics);
				setSoftKeys(5, -1);
				break;
			case 5: {
				drawBackground(graphics);
				MenuItem item = customGameMenu.getSelectedItem();
				setSoftKeys(item.kind == MenuItem.TYPE_TEXT ? 5 : -1, 7);
				break;
			}
			case 6: {
				drawBackground(graphics);
				MenuItem item = settingsMenu.getSelectedItem();
				setSoftKeys(item.kind == MenuItem.TYPE_TEXT ? 5 : -1, 7);
				break;
			}
			case 8:
				board.render();
				break;
			case 9:
			case 17:
			case 18:
				drawBackground(graphics);
				setSoftKeys(-1, 7);
				break;
			case 10:
				drawBackground(graphics);
				break;
			case 11: {
				if (points == null) {
					// Level markers in percent of the area above the soft-key bar
					points = new Vector();
					points.addElement(new Marker(13, 95));
					points.addElement(new Marker(36, 91));
					points.addElement(new Marker(57, 92));
					points.addElement(new Marker(85, 92));
					points.addElement(new Marker(91, 80));
					points.addElement(new Marker(76, 75));
					points.addElement(new Marker(57, 78));
					points.addElement(new Marker(17, 76));
					points.addElement(new Marker(6, 62));
					points.addElement(new Marker(22, 56));
					points.addElement(new Marker(45, 60));
					points.addElement(new Marker(74, 62));
					points.addElement(new Marker(91, 53));
					points.addElement(new Marker(91, 42));
					points.addElement(new Marker(80, 31));
					points.addElement(new Marker(64, 39));
					points.addElement(new Marker(43, 46));
					points.addElement(new Marker(26, 43));
					points.addElement(new Marker(11, 38));
					points.addElement(new Marker(10, 19));
					points.addElement(new Marker(39, 22));
					points.addElement(new Marker(64, 24));
					points.addElement(new Marker(87, 19));
					points.addElement(new Marker(86, 8));
					points.addElement(new Marker(62, 10));
					points.addElement(new Marker(34, 4));

					// Converts percent to pixels. On a 240 by 320 screen with a 30 px bar,
					// Marker(13, 95) becomes x = 13 * 240 / 100 = 31 and y = 95 * 290 / 100 = 275.
					// This runs once, because points stays set afterward.
					int areaH = screenHeight - bottomBarHeight;
					for (int i = 0; i <= 25; i++) {
						Marker point = getPoint(i);
						point.x = point.x * screenWidth / 100;
						point.y = point.y * areaH / 100;
					}
				}
				// The phase toggles every 500 ms; a completed run keeps the current marker always
				// on.
				if (System.currentTimeMillis() > (lastBlinkTime + 500)) {
					lastBlinkTime = System.currentTimeMillis();
					blinkOn = !blinkOn;
				}
				drawBackground(graphics);
				int mark = level;
				if (completed) blinkOn = true;
				for (int i = 0; i <= 25; i++) {
					Marker point = getPoint(i);
					// Draws three path dots per segment, at 1/4, 1/2 and 3/4 of the way from
					// marker i to marker i + 1.
					if (i < 25) {
						Marker nextPoint = getPoint(i + 1);
						graphics.drawImage(menuImages[4], nextPoint.x - (nextPoint.x - point.x) / 2 - menuImages[4].getWidth() / 2, nextPoint.y - (nextPoint.y - point.y) / 2 - menuImages[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(menuImages[4], nextPoint.x - (nextPoint.x - point.x) / 4 - menuImages[4].getWidth() / 2, nextPoint.y - (nextPoint.y - point.y) / 4 - menuImages[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(menuImages[4], point.x + (nextPoint.x - point.x) / 4 - menuImages[4].getWidth() / 2, point.y + (nextPoint.y - point.y) / 4 - menuImages[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
						// Beyond the reachable range, an extra dot goes halfway between the 3/4
						// dot of this segment and the 1/4 dot of the next. It lands on the hidden
						// marker: markers at x 0, 40 and 80 give (30 + 50) / 2 = 40.
						if (i > level + 2 && i < 24) {
							Marker distantPoint = getPoint(i + 2);
							graphics.drawImage(menuImages[4], (nextPoint.x - (nextPoint.x - point.x) / 4 + (nextPoint.x + (distantPoint.x - nextPoint.x) / 4)) / 2 - menuImages[4].getWidth() / 2, (nextPoint.y - (nextPoint.y - point.y) / 4 + (nextPoint.y + (distantPoint.y - nextPoint.y) / 4)) / 2 - menuImages[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
						}
					}
					// Passed markers, and the current marker while blinking, use menuImages[1].
					// Markers up to two ahead use menuImages 3, 6, 5 or 2 chosen by index, and
					// markers farther ahead are not drawn.
					if (i < mark || (blinkOn && i == mark)) {
						graphics.drawImage(menuImages[1], point.x - menuImages[1].getWidth() / 2, point.y - menuImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					} else if (i == 25 && i <= level + 2) {
						graphics.drawImage(menuImages[3], point.x - menuImages[3].getWidth() / 2, point.y - menuImages[3].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					} else if (i <= level + 2) {
						switch (i) {
							case 1:
							case 5:
							case 9:
							case 13:
							case 15:
							case 18:
							case 25:
								graphics.drawImage(menuImages[6], point.x - menuImages[6].getWidth() / 2, point.y - menuImages[6].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
								break;
							case 3:
							case 7:
							case 11:
							case 16:
							case 19:
							case 21:
							case 22:
								graphics.drawImage(menuImages[5], point.x - menuImages[5].getWidth() / 2, point.y - menuImages[5].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
								break;
							default:
								graphics.drawImage(menuImages[2], point.x - menuImages[2].getWidth() / 2, point.y - menuImages[2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
								break;
						}
					}
				}
				setSoftKeys(5, 7);
				break;
			}
			case 12: {
				drawBackground(graphics);
				MenuItem item = stageMenu.getSelectedItem();
				setSoftKeys(item.kind == MenuItem.TYPE_TEXT ? 5 : -1, 7);
				break;
			}
			case 13: {
				drawBackground(graphics);
				MenuItem item = quickGameMenu.getSelectedItem();
				setSoftKeys(item.kind == MenuItem.TYPE_TEXT ? 5 : -1, 7);
				break;
			}
			case 16:
				drawBackground(graphics);
				setSoftKeys(5, 7);
				break;
			case 19: {
				drawBackground(graphics);
				MenuItem item = colorMenu.getSelectedItem();
				setSoftKeys(item.kind == MenuItem.TYPE_TEXT ? 5 : -1, 7);
				break;
			}
			default:
				break;
		}
		leftPressed = false;
		rightPressed = false;
		ScrollMenu.updateAll(frameTime);
		ScrollMenu.paintAll(graphics);
		// With a queued message, its soft keys replace the state's: two keys for a showMessage
		// message, otherwise only the left key.
		if (hasMenus()) {
			if (messagePending && !dialogOpen) setSoftKeys(5, 7);
			else setSoftKeys(5, -1);
		}
		// The bar is skipped during progress screens and when both keys are hidden.
		if (!progressShown && (leftIcon != -1 || rightIcon != -1)) drawBottomBar();
		if (showingResult) drawGlitter();
	}

	/**
	 * Each of ten sparkles steps through frames 0, 1, 2, 3, 4, 3, 2, 1, because frames above 4
	 * show image 8 - frame. A sparkle jumps to a random position when it wraps back to 0. The
	 * frames load on first use, and a load failure becomes a GameException.
	 */
	private void drawGlitter() {
		if (random == null) {
			random = new SeededRandom();
		}
		if (gfx.glitterFrames == null) {
			try {
				gfx.glitterFrames = ImageTools.loadImageArray("glitter.xpak");
			} catch (Throwable ex) { throw new GameException("Error while loading Glitter Graphics"); }
		}
		if (gfx.glitterFrames != null) {
			for (int i = 0; i < 10; i++) {
				glitterFrame[i]++;
				if (glitterFrame[i] > 7) {
					glitterFrame[i] = 0;
					glitterX[i] = random.nextInt(screenWidth);
					glitterY[i] = random.nextInt(screenHeight);
				}
				if (glitterFrame[i] > 4) graphics.drawImage(gfx.glitterFrames[8 - glitterFrame[i]], glitterX[i], glitterY[i], Graphics.TOP | Graphics.LEFT);
				else graphics.drawImage(gfx.glitterFrames[glitterFrame[i]], glitterX[i], glitterY[i], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Tiles guiImages[21] along the top and guiImages[22] as ground. When both strips fit, the gap
	 * between them is filled light gray and the ground sits at the bottom; otherwise the ground
	 * follows directly under the top strip. In the main menu the top image is drawn over this,
	 * with menuImages[8] tiled behind when the image is narrower than the screen.
	 */
	public static void drawBackground(Graphics g) {
		if (guiImages == null) {
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			int cloudWidth = guiImages[21].getWidth();
			for (int x = 0; x < screenWidth; x += cloudWidth) g.drawImage(guiImages[21], x, 0, Graphics.TOP | Graphics.LEFT);

			int groundWidth = guiImages[22].getWidth();
			int groundHeight = guiImages[21].getHeight();
			if (guiImages[21].getHeight() + guiImages[22].getHeight() < screenHeight) {
				g.setColor(0xF3F3F3);
				g.fillRect(0, groundHeight, screenWidth, screenHeight - guiImages[21].getHeight() - guiImages[22].getHeight());
				for (int x = 0; x < screenWidth; x += groundWidth) {
					g.drawImage(guiImages[22], x, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				}
			} else {
				for (int x = 0; x < screenWidth; x += groundWidth) {
					g.drawImage(guiImages[22], x, groundHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (menuImages != null) {
			if (state == 4) {
				if (menuImages[0].getWidth() < screenWidth) {
					int skyWidth = menuImages[8].getWidth();
					for (int x = 0; x < screenWidth; x += skyWidth) g.drawImage(menuImages[8], x, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(menuImages[0], centerX - (menuImages[0].getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected final void drawProgress() {
		drawBackground(graphics);
		// The bar is 1/24 of the screen height, and the fill uses integer math with the
		// multiplication first. A 240 px screen at progress 6 of 15 gives 220 * 6 / 15 = 88 px.
		int barHeight = screenHeight / 24;

		if (LocaleStrings.isLoaded() && fontBlue != null)
			fontBlue.drawString(graphics, LocaleStrings.getString(53), centerX, centerY - 2, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(fgColor);
		graphics.drawRect(10, centerY + 2, screenWidth - 20, barHeight);
		int fillWidth = (screenWidth - 20) * progress / total;
		graphics.fillRect(10, centerY + 2, fillWidth, barHeight);
	}

	/**
	 * On the first splash it also chooses the locale (the default-lang property, else en) and
	 * loads it, so strings and menus exist before progress ends. The wrapped message is centered
	 * by moving up half of (lines + 1) line heights, and an arrow is drawn below it.
	 */
	protected final void drawSplash() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(0xff0000);
		int cx = getWidth() >> 1;
		int cy = getHeight() >> 1;
		Vector lines;
		if (!LocaleStrings.isLoaded()) {
			if (LocaleStrings.locale == null) {
				if (getProperty("default-lang") != null) {
					LocaleStrings.locale = getProperty("default-lang");
				} else {
					LocaleStrings.locale = "en";
				}
			}
			loadLocale();
		}
		if (LocaleStrings.isLoaded() && loadingLabel != null) {
			lines = loadingLabel.wrap(LocaleStrings.getString(54), getWidth());
			cy -= ((lines.size() + 1) * loadingLabel.lineHeight) >> 1;
			for (int k = 0; k < lines.size(); k++) {
				loadingLabel.drawString(graphics, (String) lines.elementAt(k), cx, cy,
						Graphics.HCENTER | Graphics.TOP);
				cy += loadingLabel.lineHeight;
			}
		}
		cy += 10 + loadingLabel.lineHeight;
		// Arrow pointing up at the right soft key
		graphics.drawLine(cx - 10, cy + 10, cx + 10, cy + 10); // horizontal
		graphics.drawLine(cx + 10, cy + 10, cx + 10, cy - 10); // vertical
		graphics.drawLine(cx + 10, cy - 10, cx + 4, cy - 4);   // arrow head, left side
		graphics.drawLine(cx + 10, cy - 10, cx + 16, cy - 4);  // arrow head, right side
	}

	/**
	 * Sets the icons for the next drawBottomBar and the touch areas that processFrame accepts.
	 */
	public static void setSoftKeys(int left, int right) {
		leftIcon = left;
		rightIcon = right;
		leftKeyEnabled = leftIcon != -1;
		rightKeyEnabled = rightIcon != -1;
	}

	/**
	 * Tiles the band between the two corner pieces, then draws the center piece and both corners,
	 * anchoring the right corner at the right edge. Each icon is drawn 4 px lower while its key is
	 * held.
	 */
	private static void drawBottomBar() {
		int footerY = screenHeight - guiImages[24].getHeight();
		int footerWidth = guiImages[24].getWidth();
		int centerWidth = guiImages[20].getWidth();
		int centerY = screenHeight - guiImages[20].getHeight();
		for (int x = footerWidth; x < screenWidth - footerWidth; x += centerWidth) graphics.drawImage(guiImages[20], x, centerY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(guiImages[25], centerX, screenHeight - guiImages[25].getHeight(), Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(guiImages[24], 0, footerY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(guiImages[24], screenWidth, footerY, Graphics.RIGHT | Graphics.TOP);
		if (leftIcon != -1) graphics.drawImage(guiImages[leftIcon], 2, KeyInput.isKeyHeld(9) ? footerY + 4 : footerY, Graphics.TOP | Graphics.LEFT);
		if (rightIcon != -1) graphics.drawImage(guiImages[rightIcon], screenWidth - guiImages[rightIcon].getWidth() - 2, KeyInput.isKeyHeld(10) ? footerY + 4 : footerY, Graphics.TOP | Graphics.LEFT);
		if (!dialogOpen) {
			if (leftPressed) graphics.drawImage(guiImages[1], centerX, MenuRenderer.footerTop, Graphics.RIGHT | Graphics.TOP);
			if (rightPressed) graphics.drawImage(guiImages[2], centerX, MenuRenderer.footerTop, Graphics.TOP | Graphics.LEFT);
			// The unlock image shows only when no pressed indicator is drawn and no pause dialog
			// is open.
			if (!leftPressed && !rightPressed && allUnlocked) {
				graphics.drawImage(menuImages[7], centerX, screenHeight - (guiImages[25].getHeight() + menuImages[7].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Per-frame work. State 0 runs once: it preloads sound, reads settings, loads the GUI and game
	 * graphics, then picks a language or loads strings. States 7, 14 and 15 build a game and enter
	 * state 8 within a single call.
	 */
	protected final void onUpdate() {
		switch (state) {
			case 0:
				for (int i = 0; i < 11; i++) {
					SoundLib.preloadTrack(i);
					advanceProgress();
				}
				// Both arrays are created before either branch, since both branches fill them.
				colorSettings = new int[4];
				laneTypes = new int[4];
				try {
					// The record fields are read in the order saveSettings writes them. A missing
					// record gives the first-run defaults.
					byte[] settings = Lane.readRecord("PACHEE_RS_SETTINGS");
					if (settings == null) {
						level = 0;
						allUnlocked = false;
						timesCompleted = 0;
						applyLevelRules(level);
						colorSettings[0] = 1;
						colorSettings[1] = 2;
						colorSettings[2] = 2;
						colorSettings[3] = 2;
						boardIndex = 0;
						customSafeCells = false;
						customExtraTurns = false;
						customActionCells = false;
						customJumpCell = false;
						customTrays = false;
						lastColor = 0;
						colorChoice = 0;
						quickTrays = false;
						fastSpeed = false;
						easyMode = true;
						sparklesOn = true;
						showingResult = false;
						soundMode = 1;
					} else {
						ByteArrayInputStream input = new ByteArrayInputStream(settings);
						DataInputStream dataIn = new DataInputStream(input);
						level = dataIn.readInt();
						allUnlocked = dataIn.readBoolean();
						completed = dataIn.readBoolean();
						timesCompleted = dataIn.readInt();
						// Any recorded completion unlocks everything, even if the unlock flag
						// itself was not saved.
						if ((completed || timesCompleted > 0) && !allUnlocked) {
							allUnlocked = true;
						}
						// Runs before the custom rule flags are read, so the locked flags are
						// current and any locked rule is forced off.
						applyLevelRules(level);
						if (completed) resetGlitter();
						colorSettings[0] = dataIn.readInt();
						colorSettings[1] = dataIn.readInt();
						colorSettings[2] = dataIn.readInt();
						colorSettings[3] = dataIn.readInt();
						boardIndex = dataIn.readInt();
						customSafeCells = dataIn.readBoolean();
						customExtraTurns = dataIn.readBoolean();
						customActionCells = dataIn.readBoolean();
						customJumpCell = dataIn.readBoolean();
						if (lockedSafeCells) customSafeCells = false;
						if (lockedExtraTurns) customExtraTurns = false;
						if (lockedActionCells) customActionCells = false;
						if (lockedJumpCell) customJumpCell = false;
						customTrays = dataIn.readBoolean();
						lastColor = dataIn.readInt();
						colorChoice = dataIn.readInt();
						quickTrays = dataIn.readBoolean();
						fastSpeed = dataIn.readBoolean();
						easyMode = dataIn.readBoolean();
						sparklesOn = dataIn.readBoolean();
						byte songVolume = dataIn.readByte();
						// With only two volume levels the stored value collapses to 0 or 1, e.g. a
						// stored 3 becomes 1. This matches the two-level list buildMenus picks for
						// volumeItem.
						if (SoundLib.getMaxLevel() == 2) {
							if (songVolume > 0) songVolume = 1;
							else songVolume = 0;
							SoundLib.setVolume(songVolume);
						} else {
							SoundLib.setVolume(songVolume);
						}
						// Stored byte for soundItem, later passed to SoundLib.setState.
						soundMode = dataIn.readByte();
						dataIn.close();
					}
				} catch (IOException th) {
					throw new GameException("PacheeCanvas.loadAllFromRecordStore() failed to load");
				}

				// Recomputed for both branches, so first-run and loaded data end with the same
				// lock state.
				applyLevelRules(level);
				SoundLib.setState(soundMode);
				advanceProgress();

				try {
					guiImages = ImageTools.loadImageArray("gui.xpak");
					menuIcons = ImageTools.loadImageArray("menuIcon.xpak");
					// Replaces the provisional height from initGame with the footer image height
					// plus 4.
					bottomBarHeight = guiImages[24].getHeight() + 4;
				} catch (Throwable th) {
					throw new GameException("Error while loading GUI GFX: " + th.getMessage());
				}

				try {
					menuImages = ImageTools.loadImageArray("menugfx.xpak");
				} catch (Throwable th) {
					throw new GameException("Error while loading Menu GFX: " + th.getMessage());
				}
				advanceProgress();

				refreshSize();
				// The touch width becomes one soft-key icon plus 2 px.
				sideBarWidth = guiImages[5].getWidth() + 2;

				// Board previews are optional; without them the board item shows text labels.
				try {
					boardPreview = ImageTools.loadImageArray("menuBoardPreview.xpak");
				} catch (Throwable th) {
					boardPreview = null;
				}
				renderer = new MenuRenderer(loadingLabel, fontNormal, fontDark, fontBlue, fontHeader);
				advanceProgress();
				gfx = new Layout(this);
				gfx.load(0);
				advanceProgress();
				// With no locale and no default-lang property, the language list is shown and
				// strings load later in state 1. Otherwise strings and menus load here.
				if (LocaleStrings.locale == null) {
					if (midlet.getAppProperty("default-lang") == null) { changeState(1); }
					else {
						LocaleStrings.locale = midlet.getAppProperty("default-lang");
						loadLocale();
					}
				} else {
					loadLocale();
				}
				endProgress();
				return;

			case 1:
				// Waits for the language list to close before building the menus in the chosen
				// language.
				if (!ScrollMenu.hasActiveMenus()) {
					loadLocale();
					return;
				}
				break;

			case 3:
				animationTime += frameTime;
				return;

			// 7, 14 and 15 are one-frame loading states: they set the board parameters, load the
			// game graphics and switch to 8. savedState keeps which one started the game, so
			// leaveGame and replayGame can return to it.
			case 7:
			case 14:
			case 15:
				SoundLib.reset();
				SoundLib.update();
				savedState = state;
				// Starts from the custom choices; stage and quick games overwrite them below.
				safeCellsRule = customSafeCells;
				extraTurnsRule = customExtraTurns;
				actionCellsRule = customActionCells;
				jumpCellRule = customJumpCell;
				trayToggles = customTrays;
				boardKind = boardIndex;
				for (int i = 0; i < 4; i++) laneTypes[i] = colorSettings[i];
				if (state == 14) {
					// Stage games take the board, color layout and rules from the table for level.
					// For example, level 3 with lastColor 0 gives board 0 and layout 2 with slot 1
					// chosen, so laneTypes becomes {1, 2, 0, 2}, with safe cells and trays on.
					int colorIndex = lastColor + 1;
					switch (level) {
						case 0: setBoardLayout(0, 1, colorIndex, false, false, false, true, false); break;
						case 1: setBoardLayout(1, 2, colorIndex, false, false, false, true, false); break;
						case 2: setBoardLayout(1, 3, colorIndex, false, false, false, true, false); break;
						case 3: setBoardLayout(0, 2, colorIndex, true, false, false, true, false); break;
						case 4: setBoardLayout(1, 3, colorIndex, true, false, false, true, false); break;
						case 5: setBoardLayout(2, 1, colorIndex, true, false, false, true, false); break;
						case 6: setBoardLayout(2, 3, colorIndex, true, false, false, false, false); break;
						case 7: setBoardLayout(0, 1, colorIndex, false, true, false, true, false); break;
						case 8: setBoardLayout(1, 3, colorIndex, true, true, false, false, false); break;
						case 9: setBoardLayout(3, 2, colorIndex, true, false, false, false, false); break;
						case 10: setBoardLayout(3, 3, colorIndex, true, true, false, false, false); break;
						case 11: setBoardLayout(2, 2, colorIndex, true, false, true, false, false); break;
						case 12: setBoardLayout(1, 1, colorIndex, true, true, true, false, false); break;
						case 13: setBoardLayout(4, 3, colorIndex, true, true, true, false, false); break;
						case 14: setBoardLayout(3, 3, colorIndex, false, false, true, false, false); break;
						case 15: setBoardLayout(5, 1, colorIndex, true, false, true, false, false); break;
						case 16: setBoardLayout(4, 2, colorIndex, false, true, true, false, false); break;
						case 17: setBoardLayout(2, 3, colorIndex, true, true, true, false, false); break;
						case 18: setBoardLayout(6, 1, colorIndex, true, false, false, false, false); break;
						case 19: setBoardLayout(5, 3, colorIndex, true, true, true, false, false); break;
						case 20: setBoardLayout(2, 2, colorIndex, false, true, true, false, false); break;
						case 21: setBoardLayout(4, 1, colorIndex, true, false, false, false, true); break;
						case 22: setBoardLayout(6, 2, colorIndex, false, true, true, false, true); break;
						case 23: setBoardLayout(5, 3, colorIndex, true, true, true, false, false); break;
						case 24: setBoardLayout(3, 2, colorIndex, true, true, true, false, true); break;
						case 25: setBoardLayout(7, 3, colorIndex, true, true, true, false, true); break;
						default: break;
					}
					// Without a full unlock the tier follows the level: 16 gives 1, 19 gives 2 and
					// 22 gives 3. Below 16 it keeps whatever applyLevelRules left.
					if (!allUnlocked) {
						if (level >= 16) actionTier = 1;
						if (level >= 19) actionTier = 2;
						if (level >= 22) actionTier = 3;
					} else {
						actionTier = 3;
					}
				} else if (state == 15) {
					// Quick games use every unlocked rule, board 0, and the chosen slot as 1 among
					// 2s; colorChoice 2 gives {2, 2, 1, 2}.
					safeCellsRule = !lockedSafeCells;
					extraTurnsRule = !lockedExtraTurns;
					actionCellsRule = !lockedActionCells;
					jumpCellRule = !lockedJumpCell;
					trayToggles = quickTrays;
					boardKind = 0;

					for (int i = 0; i < 4; i++) {
						laneTypes[i] = 2;
					}
					laneTypes[colorChoice] = 1;
				}

				// Three progress steps, advanced before and after each of the two graphics loads.
				startProgress(3);
				advanceProgress();
				gfx.load(1);
				advanceProgress();
				gfx.load(2);
				advanceProgress();
				// Only stage games pass true and the level to the board.
				if (state == 14) {
					board = new MatchBoard(this, true, level, fastSpeed);
				} else {
					board = new MatchBoard(this, false, 0, fastSpeed);
				}
				board.resetBoard();
				changeState(8);
				endProgress();
				return;
			case 8:
				// The game advances only while no message is queued and the board is not paused.
				if (!hasMenus() && !board.paused)
					board.tick();
				break;
			default:
				break;
		}
	}

	public final void playSound(int track) {
		// Sounds within 200 ms of the last accepted one are dropped and do not restart the timer.
		if (System.currentTimeMillis() < (lastSoundTime + 200)) {
			return;
		}
		// For calls at 1000, 1150 and 1250 ms, the first and third play and the second is dropped.
		SoundLib.setPendingTrack(track);
		lastSoundTime = System.currentTimeMillis();
	}

	public static void leaveGame() {
		SoundLib.requestTrack(0, true);
		// Stage games return to the level map, and custom and quick games return to the main menu;
		// both first request the menu track.
		if (savedState == 14) {
			changeState(11);
			return;
		}
		changeState(4);
	}

	/**
	 * Winning stage 25 completes the run. Otherwise the level moves only when the won stage is the
	 * current one or later: at level 5, winning stage 3 keeps 5 and winning stage 5 gives 6.
	 * Afterward the unlocks and menu items are refreshed and saved.
	 */
	public final void advanceLevel(int currentStage) {
		if (currentStage + 1 > 25) {
			level = 25;
			completed = true;
			timesCompleted++;
			saveSettings();
			resetGlitter();
			showingResult = true;
		} else if (currentStage >= level) {
			level = currentStage + 1;
		}
		applyLevelRules(level);
		applySettings();
		saveSettings();
	}

	/**
	 * Staggers the sparkles: sparkles 0 to 7 start at frames 0 to 7, and the last two start at 0.
	 */
	private void resetGlitter() {
		for (int i = 0; i < 10; i++) {
			glitterFrame[i] = i;

			if (glitterFrame[i] > 7) {
				glitterFrame[i] = 0;
			}
		}
	}

	/**
	 * Re-enters the loading state of the last game, which rebuilds the board. A stage game uses
	 * the current level, so after a win it plays the next stage.
	 */
	public static void replayGame() {
		changeState(savedState);
	}

	/**
	 * Writes all settings in the order that state 0 of onUpdate reads them. Any new field must be
	 * added in both places at the same position. A failed write becomes a GameException.
	 */
	public final void saveSettings() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(output);
			dataOut.writeInt(level);
			dataOut.writeBoolean(allUnlocked);
			dataOut.writeBoolean(completed);
			dataOut.writeInt(timesCompleted);
			dataOut.writeInt(colorSettings[0]);
			dataOut.writeInt(colorSettings[1]);
			dataOut.writeInt(colorSettings[2]);
			dataOut.writeInt(colorSettings[3]);
			dataOut.writeInt(boardIndex);
			dataOut.writeBoolean(customSafeCells);
			dataOut.writeBoolean(customExtraTurns);
			dataOut.writeBoolean(customActionCells);
			dataOut.writeBoolean(customJumpCell);
			dataOut.writeBoolean(customTrays);
			dataOut.writeInt(lastColor);
			dataOut.writeInt(colorChoice);
			dataOut.writeBoolean(quickTrays);
			dataOut.writeBoolean(fastSpeed);
			dataOut.writeBoolean(easyMode);
			dataOut.writeBoolean(sparklesOn);
			// The volume and the sound mode are each stored as a single byte.
			dataOut.writeByte(SoundLib.getVolume());
			// This reads soundItem, so the menus from buildMenus must exist before saving.
			dataOut.writeByte(soundItem.index);
			if (!Lane.writeRecord("PACHEE_RS_SETTINGS", output.toByteArray())) { throw new GameException("error while saving all to record store"); }
			dataOut.close();
		} catch (IOException th) {
			throw new GameException("PacheeCanvas.saveAllToRecordStore() failed to write");
		}
	}

	/** Maps a level to the entry shown by the stage rule item */
	private static int levelToRuleIndex(int level) {
		// Levels not listed map to 0. For example, level 16 gives entry 12 and level 17 gives 0.
		switch (level) {
			case 1: return 1;
			case 3: return 2;
			case 5: return 3;
			case 7: return 4;
			case 9: return 5;
			case 11: return 6;
			case 13: return 7;
			case 15: return 8;
			case 16: return 12;
			case 18: return 9;
			case 19: return 13;
			case 21: return 10;
			case 22: return 14;
			case 25: return 11;
			default: return 0;
		}
	}

	/**
	 * Unlocks grow with level: safe cells past 3, extra turns past 7, action cells past 11 and the jump
	 * cell past 21. lastBoard sets how many boards are offered (maxItems = lastBoard + 1), e.g. level 10
	 * gives lastBoard 3 and four boards. allUnlocked overrides all of this.
	 */
	private void applyLevelRules(int level) {
		// Everything is locked first, so a lower level locks again. Level 12 ends with safe cells,
		// extra turns and action cells unlocked, actionTier 0 and lastBoard 3. Level 20 ends with
		// lastBoard 6 and actionTier 2.
		lockedSafeCells = true;
		lockedExtraTurns = true;
		lockedActionCells = true;
		lockedJumpCell = true;
		lastBoard = 0;
		if (level > 1) lastBoard = 1;
		if (level > 3) lockedSafeCells = false;
		if (level > 5) lastBoard = 2;
		if (level > 7) {
			lockedExtraTurns = false;
		}
		if (level > 9) lastBoard = 3;
		// actionTier is left unchanged for level 11 and below. Past 11 it is reset to 0 before the
		// higher thresholds raise it.
		if (level > 11) { lockedActionCells = false; actionTier = 0; }
		if (level > 13) lastBoard = 4;
		if (level > 15) lastBoard = 5;
		if (level > 16) actionTier = 1;
		if (level > 18) lastBoard = 6;
		if (level > 19) actionTier = 2;
		if (level > 21) lockedJumpCell = false;
		if (level > 22) actionTier = 3;
		if (level > 25) lastBoard = 7;
		if (allUnlocked) {
			lockedSafeCells = false;
			lockedExtraTurns = false;
			lockedActionCells = false;
			lockedJumpCell = false;
			lastBoard = 7;
			actionTier = 3;
		}
	}

	/**
	 * True only for boards 2, 4 and 6.
	 */
	public static boolean isDarkBoard(int board) {
		if (board != 2 && board != 4 && board != 6) return false;
		return true;
	}

	/**
	 * Sets the rules and the board, then the lane slots. colorIndex 1 to 4 marks slot colorIndex -
	 * 1 as 1. Layout 1 adds a 2 two slots away, layout 2 adds 2s on both neighbors, layout 3 makes
	 * every other slot 2, and any other layout leaves the rest at 0. For example, colorIndex 2
	 * with layout 2 gives {2, 1, 2, 0}.
	 */
	private void setBoardLayout(int sizeIndex, int layoutIndex, int colorIndex, boolean safeCells, boolean extraTurns, boolean actionCells, boolean trays, boolean jumpCell) {
		safeCellsRule = safeCells;
		extraTurnsRule = extraTurns;
		actionCellsRule = actionCells;
		jumpCellRule = jumpCell;
		trayToggles = trays;
		boardKind = sizeIndex;
		for (int i = 0; i < 4; i++) laneTypes[i] = 0;
		switch (colorIndex) {
			case 1: laneTypes[0] = 1; break;
			case 2: laneTypes[1] = 1; break;
			case 3: laneTypes[2] = 1; break;
			case 4: laneTypes[3] = 1; break;
			default: break;
		}

		if (layoutIndex == 1) {
			switch (colorIndex) {
				case 1: laneTypes[2] = 2; break;
				case 2: laneTypes[3] = 2; break;
				case 3: laneTypes[0] = 2; break;
				case 4: laneTypes[1] = 2; break;
				default: break;
			}
		}

		if (layoutIndex == 2) {
			switch (colorIndex) {
				case 1: laneTypes[1] = 2; laneTypes[3] = 2; break;
				case 2: laneTypes[0] = 2; laneTypes[2] = 2; break;
				case 3: laneTypes[1] = 2; laneTypes[3] = 2; break;
				case 4: laneTypes[0] = 2; laneTypes[2] = 2; break;
				default: break;
			}
		}

		if (layoutIndex == 3) {
			laneTypes[0] = 2; laneTypes[1] = 2; laneTypes[2] = 2; laneTypes[3] = 2;
			switch (colorIndex) {
				case 1: laneTypes[0] = 1; break;
				case 2: laneTypes[1] = 1; break;
				case 3: laneTypes[2] = 1; break;
				case 4: laneTypes[3] = 1; break;
				default: break;
			}
		}
	}

	/**
	 * Valid for indexes 0 to 25 once render has built points.
	 */
	private Marker getPoint(int index) {
		return (Marker) points.elementAt(index);
	}

	/**
	 * Hides and drops the front message, then shows the next queued one if there is one. With an
	 * empty queue it does nothing.
	 */
	private static void popMenu() {
		if (!menuStack.isEmpty()) {
			((ScrollMenu) menuStack.elementAt(0)).markDirty();
			menuStack.removeElementAt(0);
			if (menuStack.size() > 0) {
				((ScrollMenu) menuStack.elementAt(0)).show();
			}
		}
	}

	/**
	 * Appends a message, which is shown at once only when the queue was empty; otherwise it waits
	 * for popMenu. It also clears messagePending, which showMessage sets again afterward.
	 */
	public static void pushMenu(ScrollMenu menu) {
		messagePending = false;
		menuStack.addElement(menu);
		if (menuStack.size() == 1) {
			((ScrollMenu) menuStack.elementAt(0)).show();
		}
	}
}
