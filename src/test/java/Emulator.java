import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM (same classes and statics as the test) and drives it
 * through the canvas's own key and pointer handlers.
 */
public final class Emulator {

	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;

	private Emulator() {
	}

	/** Starts Pachee on a device of the given size, with extra emulator arguments before the class. */
	public static void start(int width, int height, String... extra) {
		String[] base = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "" + width, "" + height };
		String[] args = new String[base.length + extra.length + 1];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		args[args.length - 1] = "Pachee";
		Headless.main(args);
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

	public static Object get(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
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
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!c.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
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
		pause(120);
		canvas().keyReleased(code);
		pause(400);
	}

	/** A tap at x, y: the pointer goes down, then up again. */
	public static void tap(int x, int y) {
		canvas().pointerPressed(x, y);
		pause(120);
		canvas().pointerReleased(x, y);
		pause(400);
	}

	/** Starts the MIDlet and walks it to the main menu: English, sound yes, a key at the title. */
	public static void startToMainMenu() {
		start(240, 348);
		waitFor("the language list", () -> state() == 1 && !Assets.hasMenus() && ScrollMenu.hasActiveMenus());
		pause(600);
		key(SOFT_LEFT);
		waitFor("the sound question", () -> state() == 2);
		pause(600);
		key(SOFT_LEFT);
		waitFor("the title screen", () -> state() == 3);
		key(FIRE);
		waitFor("the main menu", () -> state() == 4);
		pause(600);
	}
}
