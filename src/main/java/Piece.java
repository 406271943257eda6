/**
 * One piece of a lane: its cell, its state on the board and its eased screen position.
 */
public final class Piece {

	public final Lane lane;
	public final int laneIndex;
	/** Track cell where the piece enters the ring. */
	public final int entryCell;
	/** Last track cell before the home column. */
	public final int lastCell;
	/** First cell of the home column. */
	public final int columnCell;
	private final int yardCell;

	public int cell;
	public boolean inYard;
	public boolean onTrack;
	public boolean inColumn;

	public int gridX;
	public int gridY;
	public long fixedX;
	public long fixedY;
	public int screenX;
	public int screenY;
	public boolean moved;

	public int targetCell;
	public int targetX;
	public int targetY;

	public boolean selectable;
	public boolean highlighted;
	public boolean marked;
	public boolean placed;
	public boolean blocked;
	public boolean chosen;

	public boolean offsetSet;
	public int offsetX;
	public int offsetY;

	public int sparkleIndex;
	public int sparkleTimer;
	public boolean sparkleUp;

	public Piece(Lane lane, int yardCell, int entryCell, int lastCell, int columnCell) {
		this.lane = lane;
		this.laneIndex = lane.laneId;
		this.yardCell = yardCell;
		this.entryCell = entryCell;
		this.lastCell = lastCell;
		this.columnCell = columnCell;
		// The yard cell's Marker must already exist, or moveTo throws NullPointerException.
		resetPosition();
		// The eased position starts at the yard, so a new piece does not glide in from 0, 0.
		fixedX = Easing.toFixed(gridX);
		fixedY = Easing.toFixed(gridY);
	}

	public void moveTo(int cell) {
		this.cell = cell;
		Marker m = Marker.getMarker(cell);
		gridX = m.x;
		// Only the target position changes; the screen position eases towards it separately.
		gridY = m.y;
	}

	/** Sends the piece back to its yard cell. */
	public void resetPosition() {
		// moveTo first, then the flags, which moveTo leaves alone.
		moveTo(yardCell);
		inYard = true;
		onTrack = false;
		inColumn = false;
	}
}
