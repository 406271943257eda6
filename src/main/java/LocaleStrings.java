/*
 * Reads the whole language resource as UTF-8 into one string, splits it at newlines and trims each
 * line. Each value is filed by its key's letter and index into one of four growing vectors, which
 * are then copied into the arrays the getters index. load must run before any getter, and init
 * only fills the one-language choice lists. format puts args[i] in place of every {i} mark.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Texts of the chosen language, read from /lang_CODE.txt. Each line is KEY=TEXT, where the key is a
 * letter and an index: s plain texts, a texts taking one argument, v texts taking a String[], l
 * string arrays (items split by |). {0}, {1} mark where the arguments go; a \ in a text is a line
 * break.
 */
public final class LocaleStrings {

	public static String[] localeNames;
	public static String[] localeCodes;
	/** Code of the chosen language; null until one is chosen. */
	public static String locale = null;
	public static String[] strings = null;
	private static String[] argStrings;
	private static String[] arrayArgStrings;
	private static String[][] arrays;

	public static void init() {
		localeNames = new String[] { "English" };
		localeCodes = new String[] { "en" };
	}

	public static void load(String code) throws IOException {
		InputStream is = LocaleStrings.class.getResourceAsStream("/lang_" + code + ".txt");
		if (is == null) {
			throw new IOException("no texts for " + code);
		}
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			text.append((char) c);
		}
		reader.close();

		Vector plain = new Vector(), args = new Vector(), arrayArgs = new Vector(), lists = new Vector();
		int start = 0;
		String all = text.toString();
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			// Skips comment lines and lines without a key: eq below 2 means no '=' at all or no
			// index between the letter and it, so "s=Hi" (eq 1) and blank lines (eq -1) are
			// dropped.
			if (eq < 2 || line.charAt(0) == '#') {
				continue;
			}
			// The index is read as a decimal number, so "s12=Play" files "Play" under plain text
			// 12.
			int index = Integer.parseInt(line.substring(1, eq));
			String value = line.substring(eq + 1);
			switch (line.charAt(0)) {
				case 's': put(plain, index, value); break;
				case 'a': put(args, index, value); break;
				case 'v': put(arrayArgs, index, value); break;
				case 'l': put(lists, index, split(value)); break;
				// A line whose key starts with any other letter is ignored.
				default: break;
			}
		}
		strings = toArray(plain);
		argStrings = toArray(args);
		arrayArgStrings = toArray(arrayArgs);
		arrays = new String[lists.size()][];
		lists.copyInto(arrays);
	}

	public static boolean isLoaded() {
		return strings != null;
	}

	public static String getString(int index) {
		return strings[index];
	}

	public static String getString(int index, String arg) {
		return format(argStrings[index], new String[] { arg });
	}

	public static String getString(int index, String[] args) {
		return format(arrayArgStrings[index], args);
	}

	public static String[] getStringArray(int index) {
		return arrays[index];
	}

	private static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String mark = "{" + i + "}";
			int at;
			// Replaces every occurrence, not just the first, so "Level {0} of {0}" with "7" gives
			// "Level 7 of 7".
			while ((at = text.indexOf(mark)) >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	private static void put(Vector list, int index, Object value) {
		// Pads with "" for texts and null for arrays so indexes keep their place; putting index 3
		// into an empty vector adds four fillers, then slot 3 is set. A later line with the same
		// key overwrites the earlier one.
		while (list.size() <= index) {
			list.addElement(value instanceof String ? "" : null);
		}
		list.setElementAt(value, index);
	}

	private static String[] split(String value) {
		Vector items = new Vector();
		int start = 0, bar;
		// "a||b" gives "a", "", "b", and a value with no bar gives a single item.
		while ((bar = value.indexOf('|', start)) >= 0) {
			items.addElement(value.substring(start, bar));
			start = bar + 1;
		}
		items.addElement(value.substring(start));
		return toArray(items);
	}

	private static String[] toArray(Vector list) {
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}
}
