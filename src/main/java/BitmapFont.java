import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Monospaced font drawn from a glyph sheet: 16 columns and 6 rows of equal cells holding the
 * characters 32 to 127 in order. Characters outside the sheet are drawn by the fallback fonts.
 */
public final class BitmapFont {

	private static final int COLUMNS = 16;
	private static final int ROWS = 6;
	private static final int FIRST = 32;

	private final Image glyphs;
	private final int cellWidth;
	private final int cellHeight;
	public final int lineHeight;
	private BitmapFont[] fallbacks = null;

	public BitmapFont(String name) throws java.io.IOException {
		this(name, ImageTools.loadImage(name + ".png"));
	}

	public BitmapFont(String name, Image glyphs) {
		this.glyphs = glyphs;
		// Cells are the sheet size divided by 16 and by 6, remainders dropped: a 192 by 72 sheet
		// gives 12 by 12 cells.
		cellWidth = glyphs.getWidth() / COLUMNS;
		cellHeight = glyphs.getHeight() / ROWS;
		// One pixel more than a cell, so wrapped lines never touch.
		lineHeight = cellHeight + 1;
	}

	public void setFallbacks(BitmapFont[] fonts) {
		fallbacks = fonts;
	}

	private boolean hasGlyph(char c) {
		// Characters 32 to 127: 32 + 16 * 6 = 128 is the first one outside.
		return c >= FIRST && c < FIRST + COLUMNS * ROWS;
	}

	/** The font that draws c: this one, the first fallback that has it, or null. */
	private BitmapFont fontFor(char c) {
		if (hasGlyph(c)) {
			return this;
		}
		for (int i = 0; fallbacks != null && i < fallbacks.length; i++) {
			if (fallbacks[i].hasGlyph(c)) {
				return fallbacks[i];
			}
		}
		return null;
	}

	public int stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			BitmapFont font = fontFor(s.charAt(i));
			// A character no font draws still takes this font's cell, as drawString leaves a blank
			// cell for it.
			width += font != null ? font.cellWidth : cellWidth;
		}
		return width;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Only BOTTOM moves y; any other vertical anchor draws with y as the top.
			y -= cellHeight;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			BitmapFont font = fontFor(c);
			if (font == null) {
				x += cellWidth;
				continue;
			}
			int index = c - FIRST;
			g.drawRegion(font.glyphs, (index % COLUMNS) * font.cellWidth, (index / COLUMNS) * font.cellHeight,
					font.cellWidth, font.cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.cellWidth;
		}
	}

	/** Splits text into lines no wider than width, breaking at spaces and at each \. */
	public Vector wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			// Each backslash ends a paragraph: two in a row give an empty line, and a trailing one
			// gives an empty last line.
			int end = text.indexOf('\\', start);
			wrapParagraph(text.substring(start, end < 0 ? text.length() : end), width, lines);
			if (end < 0) {
				return lines;
			}
			start = end + 1;
		}
	}

	private void wrapParagraph(String text, int width, Vector lines) {
		String line = "";
		int start = 0;
		// The <= takes the text after the last space as a word; an empty paragraph still adds one
		// empty line.
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			// The first word of a line is kept even when wider than width, so a line can exceed
			// width.
			if (line.length() == 0) {
				line = word;
			} else if (stringWidth(line + " " + word) <= width) {
				line = line + " " + word;
			} else {
				lines.addElement(line);
				line = word;
			}
		}
		lines.addElement(line);
	}
}
