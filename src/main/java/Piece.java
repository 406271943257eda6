/**
 * One piece of a lane: its cell, its state on the board and its eased screen position.
 */
public final class Piece {

	public final Lane lane;
	public final int laneIndex;
	/** Track cell where the piece enters the ring. */
	public final int homeCell;
	/** Last track cell before the home column. */
	public final int startCell;
	/** First cell of the home column. */
	public final int spawnCell;
	private final int yardCell;

	public int cell;
	public boolean onHome;
	public boolean onTrack;
	public boolean onExit;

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

	public Piece(Lane lane, int yardCell, int homeCell, int startCell, int spawnCell) {
		this.lane = lane;
		this.laneIndex = lane.laneId;
		this.yardCell = yardCell;
		this.homeCell = homeCell;
		this.startCell = startCell;
		this.spawnCell = spawnCell;
		resetPosition();
		fixedX = Easing.toFixed(gridX);
		fixedY = Easing.toFixed(gridY);
	}

	public void moveTo(int cell) {
		this.cell = cell;
		Marker m = Marker.getMarker(cell);
		gridX = m.x;
		gridY = m.y;
	}

	/** Sends the piece back to its yard cell. */
	public void resetPosition() {
		moveTo(yardCell);
		onHome = true;
		onTrack = false;
		onExit = false;
	}
}
