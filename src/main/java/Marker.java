import java.util.Vector;

/**
 * A point on screen: a cell of the board, drawn centred at x, y with marker image kind, or a point
 * of the level map.
 */
public final class Marker {

	/** The cells of the current board. */
	public static Vector markers = new Vector();

	private int id = -1;
	public int x;
	public int y;
	public int kind;

	/** A level map point; the caller converts it to pixels. */
	public Marker(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** A board cell at whole cell gx, gy. */
	public Marker(int id, int gx, int gy, int kind, byte unused) {
		// Whole cells become tenths: cell 3, 2 becomes 30, 20.
		this(id, gx * 10, gy * 10, kind);
	}

	/** A board cell at tx, ty tenths of a cell. */
	public Marker(int id, int tx, int ty, int kind) {
		this.id = id;
		this.kind = kind;
		// Uses Layout as it is now: 15 tenths at 20-pixel cells gives x 30, and y adds boardY.
		x = tx * Layout.cellSize / 10;
		y = Layout.boardY + ty * Layout.cellSize / 10;
	}

	public static Marker getMarker(int id) {
		for (int i = 0; i < markers.size(); i++) {
			Marker m = (Marker) markers.elementAt(i);
			// The first marker with the id wins; level map points all have id -1.
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	/** Gives the cell special kind tag, drawn as marker image 8 + tag. */
	public static void tagCell(int id, int tag) {
		// An unknown id throws NullPointerException here, while hasTag returns false.
		getMarker(id).kind = 8 + tag;
	}

	public static boolean hasTag(int id, int tag) {
		Marker m = getMarker(id);
		return m != null && m.kind == 8 + tag;
	}
}
