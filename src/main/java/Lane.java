import javax.microedition.rms.RecordStore;

/**
 * One colour on the board: its four pieces, its turn state and its action. Also keeps the
 * settings record in the record store.
 */
public final class Lane {

	public final int laneId;
	public final MatchBoard board;
	/** True for a computer lane. */
	public final boolean computer;

	public final Piece headPiece;
	public final Piece midPiece;
	public final Piece tailPiece;
	public final Piece endPiece;
	public Piece selectedPiece = null;
	public int cursorSlot = 1;
	public int cursorStep = 1;

	/** Face of the starting roll. */
	public int dieFace = 1;
	public int rollCount = 0;
	/** Tray state shown for the lane, 0 to 5. */
	public int trayState = 0;
	/** True while the lane holds an action. */
	public boolean hasAction = false;
	/** True while the lane waits for the player. */
	public boolean pending = false;
	/** Face of the action die and the action it gave, -1 for none. */
	public int rollIndex = 0;
	public int actionKind = -1;

	public Lane(int laneId, MatchBoard board, boolean computer) {
		this.laneId = laneId;
		this.board = board;
		this.computer = computer;
		int entryCell, lastCell;
		switch (laneId) {
			case 1: entryCell = MatchBoard.entryCellA; lastCell = MatchBoard.lastCellA; break;
			case 2: entryCell = MatchBoard.entryCellB; lastCell = MatchBoard.lastCellB; break;
			case 3: entryCell = MatchBoard.entryCellC; lastCell = MatchBoard.lastCellC; break;
			// Any id other than 1 to 3 gets lane 4's cells.
			default: entryCell = MatchBoard.entryCellD; lastCell = MatchBoard.lastCellD; break;
		}
		// Home columns start at 100, four cells per lane: lane 1 has 100-103, lane 3 has 108-111.
		int columnCell = 100 + 4 * (laneId - 1);
		// Yard cells start at 200, one per piece: lane 2's pieces sit on 204 to 207.
		int yardCell = 200 + 4 * (laneId - 1);
		headPiece = new Piece(this, yardCell, entryCell, lastCell, columnCell);
		midPiece = new Piece(this, yardCell + 1, entryCell, lastCell, columnCell);
		tailPiece = new Piece(this, yardCell + 2, entryCell, lastCell, columnCell);
		endPiece = new Piece(this, yardCell + 3, entryCell, lastCell, columnCell);
	}

	/** The piece in slot 1 to 4. */
	public Piece pieceAt(int slot) {
		switch (slot) {
			case 1: return headPiece;
			case 2: return midPiece;
			case 3: return tailPiece;
			// Any slot other than 1 to 3, including 0 or 5, gives endPiece.
			default: return endPiece;
		}
	}

	public void clearSelection() {
		for (int i = 1; i <= 4; i++) {
			pieceAt(i).highlighted = false;
		}
	}

	/** The first record of the named store, or null when there is none. */
	public static byte[] readRecord(String name) {
		try {
			// With false, a missing store throws, and the catch turns that into null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				// Closed in finally so a failed read still releases the store.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes data as the first record of the named store; false when it could not be written. */
	public static boolean writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// Record 1 is overwritten in place; a new store gets its first record with id 1.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			// Any failure, including an open that throws, gives false.
			return false;
		}
	}
}
