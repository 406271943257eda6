import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM (same classes and statics as the test) and drives it
 * through the canvas's own key and pointer handlers.
 */
public final class Emulator {

	/**
	 * Raw key codes handed to the canvas's handlers as they are.
	 */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;

	private Emulator() {
	}

	/** Starts Pachee on a device of the given size; more arguments follow the class name. */
	public static void start(int width, int height, String... more) {
		// The system class loader makes the MIDlet share the test's classes and statics; memory
		// record stores start every run with no saved settings.
		String[] base = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "" + width, "" + height, "Pachee" };
		String[] args = new String[base.length + more.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(more, 0, args, base.length, more.length);
		Headless.main(args);
		// Headless.main can return before the MIDlet has made its canvas.
		waitFor("the canvas", () -> get(Pachee.class, "canvas") != null);
	}

	public static Assets canvas() {
		return (Assets) get(Pachee.class, "canvas");
	}

	public static int state() {
		return (Integer) get(Assets.class, "state");
	}

	public static Object get(Class<?> type, String name) {
		return get(type, null, name);
	}

	/**
	 * Pass null as owner for a static field; only fields declared in type itself are found.
	 */
	public static Object get(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			// Reflection failures become unchecked so tests need not declare them.
			throw new RuntimeException(e);
		}
	}

	public static void set(Class<?> type, Object owner, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object owner, String name) {
		try {
			// Finds only a method with no parameters.
			Method m = owner.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) {
		// Gives up after 20 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!c.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Rethrown as is, so JUnit reports a failure rather than an error.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, holding it for a few frames so the game loop sees it once. */
	public static void key(int code) {
		canvas().keyPressed(code);
		// Held 120 ms, then 250 ms for the game to react before the next key.
		pause(120);
		canvas().keyReleased(code);
		pause(250);
	}

	/** Moves the selection of the shown menu down by count items (up when negative). */
	public static void move(int count) {
		for (int i = 0; i < Math.abs(count); i++) {
			key(count > 0 ? DOWN : UP);
		}
	}

	/** Moves the selection of the menu to item index and selects it. */
	public static void choose(String menu, int index) {
		ScrollMenu shown = (ScrollMenu) get(Assets.class, menu);
		waitFor("the menu " + menu, shown::isShown);
		// Relative to the current selection, so a negative count moves up.
		move(index - shown.getSelectedIndex());
		key(SOFT_LEFT);
	}

	/** A tap at x, y: the pointer goes down, then up again. */
	public static void tap(int x, int y) {
		canvas().pointerPressed(x, y);
		pause(120);
		canvas().pointerReleased(x, y);
		pause(400);
	}

	/** Starts the MIDlet and walks it to the main menu: English, sound yes, a key at the title. */
	public static void startToMainMenu(String... more) {
		// Statics live on between test classes in one JVM, so the MIDlet starts only once; up to
		// five backs return to state 4, the main menu.
		if (get(Pachee.class, "canvas") != null) {
			// a test before this one in the same class left the MIDlet on a menu page
			for (int i = 0; i < 5 && state() != 4; i++) {
				key(SOFT_RIGHT);
			}
			waitFor("the main menu", () -> state() == 4);
			return;
		}
		start(240, 348, more);
		waitFor("the language list", () -> state() == 1 && !Assets.hasMenus() && ScrollMenu.hasActiveMenus());
		// Each pause gives the screen time to come up before the key.
		pause(600);
		// Picks the first language, English, the only one init lists; the next picks sound yes.
		key(SOFT_LEFT);
		waitFor("the sound question", () -> state() == 2);
		pause(600);
		key(SOFT_LEFT);
		waitFor("the title screen", () -> state() == 3);
		key(FIRE);
		waitFor("the main menu", () -> state() == 4);
		pause(600);
	}

	/** From the main menu: Play, the level map, the lastBoard menu, Start; waits for the board. */
	public static void playLevel() {
		choose("mainMenu", 0);
		waitFor("the level map", () -> state() == 11);
		key(SOFT_LEFT);
		waitFor("the lastBoard menu", () -> state() == 12);
		pause(500);
		key(SOFT_LEFT);
		waitFor("the board", () -> state() == 8);
		// sparkles draw from the board's random source; off, the dice can be seeded
		canvas().sparklesOn = false;
		pause(600);
	}

	/** Paints the canvas into the image and returns the colour of its top left pixel. */
	public static int paintedCorner(Image screen) {
		canvas().paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The mask drops the alpha byte.
		return pixel[0] & 0xFFFFFF;
	}

	public static MatchBoard board() {
		return (MatchBoard) get(Assets.class, "board");
	}

	public static Object boardField(String name) {
		return get(MatchBoard.class, board(), name);
	}

	public static int phase() {
		return (Integer) boardField("phase");
	}

	public static Lane lane(int id) {
		return (Lane) boardField("lane" + "ABCD".charAt(id - 1));
	}

	public static Lane activeLane() {
		return (Lane) boardField("activeLane");
	}

	/** Waits for the message that tells which lane starts, dismissing a level intro before it. */
	public static void waitForStart() {
		waitFor("the starting lane", () -> {
			// The check itself dismisses any other message, one key per poll.
			if (Assets.hasMenus() && !message().contains("starts")) {
				key(SOFT_LEFT);
			}
			return Assets.hasMenus() && message().contains("starts");
		});
	}

	public static void dismissStart() {
		waitForStart();
		key(SOFT_LEFT);
	}

	/** Waits until the board waits for the human lane to roll, with no message up. */
	public static Lane waitForHumanRoll() {
		waitFor("the human's roll", () -> !Assets.hasMenus() && phase() == 1 && !activeLane().computer);
		pause(200);
		return activeLane();
	}

	/** Seeds the board's random source so that its next roll gives value; easy is a human lane in easy mode. */
	public static void nextRoll(int value, boolean easy) {
		for (long seed = 0;; seed++) {
			Random r = new Random(seed);
			// Draws as the board does: in easy mode nextInt(8) first, 1 giving a six, else
			// nextInt(6) + 1. value must be 1 to 6, or the search never ends.
			int roll = easy && r.nextInt(8) == 1 ? 6 : r.nextInt(6) + 1;
			if (roll == value) {
				seed(seed);
				return;
			}
		}
	}

	/** Seeds the board's random source so that its next nextInt(bound) gives value. */
	public static void nextInt(int bound, int value) {
		for (long seed = 0;; seed++) {
			if (new Random(seed).nextInt(bound) == value) {
				seed(seed);
				return;
			}
		}
	}

	private static void seed(long seed) {
		// The search runs on java.util.Random, so SeededRandom must give the same numbers for a
		// seed.
		SeededRandom rng = new SeededRandom();
		rng.setSeed(seed);
		set(MatchBoard.class, board(), "rng", rng);
	}

	/** Puts a piece on a cell: on the ring, in its home column (100 and up) or in its yard. */
	public static void place(Piece p, int cell) {
		// Any cell of 200 or more sends the piece to its own yard cell, whichever number was
		// given.
		if (cell >= 200) {
			p.resetPosition();
			return;
		}
		p.moveTo(cell);
		p.inYard = false;
		p.onTrack = cell < 100;
		// The flags follow the cell: under 100 the ring, 100 to 199 a home column.
		p.inColumn = cell >= 100;
	}

	/** Puts three pieces of the lane in the top of its home column and the fourth on its start cell: a 1 wins. */
	public static void oneFromWinning(Lane lane) {
		// The fourth piece goes on lastCell, one step before the column; the others fill
		// columnCell + 1 to + 3.
		place(lane.headPiece, lane.headPiece.lastCell);
		for (int i = 2; i <= 4; i++) {
			place(lane.pieceAt(i), lane.headPiece.columnCell + i - 1);
		}
	}

	/** Taps the dice band of the lane's corner. */
	public static void tapDice(Lane lane) {
		// Lanes 1 and 2 sit on the right, 1 and 4 at the top.
		tap(lane.laneId <= 2 ? Layout.diceRightX : Layout.diceLeftX, lane.laneId == 1 || lane.laneId == 4 ? Layout.diceTopY : Layout.diceBottomY);
	}

	/** Rolls value for the waiting human lane and waits until it may pick a piece. */
	public static void roll(Lane lane, int value) {
		// Passes easy mode on so the seeded draws match the board's.
		nextRoll(value, canvas().easyMode);
		tapDice(lane);
		waitFor("the pick", () -> phase() == 7);
		pause(100);
	}

	public static void tapPiece(Piece p) {
		// Taps the piece's cell, not its eased screen position.
		tap(p.gridX, p.gridY);
	}

	/** The text of the first queued message. */
	public static String message() {
		java.util.Vector stack = (java.util.Vector) get(Assets.class, "menuStack");
		// Throws when no message is queued.
		ScrollMenu menu = (ScrollMenu) stack.elementAt(0);
		StringBuffer text = new StringBuffer(menu.title != null ? menu.title + " " : "");
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			// Options come before the item's text.
			for (int j = 0; item.options != null && j < item.options.length; j++) {
				text.append(item.options[j]).append(' ');
			}
			if (item.text != null) {
				text.append(item.text).append(' ');
			}
		}
		return text.toString();
	}
}
