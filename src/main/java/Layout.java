import javax.microedition.lcdui.Image;

/**
 * The board's images and screen positions. Set 0 (cell markers and action icons) is also used
 * outside a game; sets 1 and 2 (frame, dice, pieces, effects, trays) only on the board. The lanes
 * sit in the corners: 1 top right, 2 bottom right, 3 bottom left, 4 top left.
 */
public final class Layout {

	/** Size of one board cell; the board is 12 cells wide. */
	public static int cellSize = 20;
	/** Screen y of board row 0. */
	public static int boardY = 40;
	/** Half the width of the board frame. */
	public static int frameSize = 120;

	/** Centres of the starting and rolling dice: x of the right and left lanes, y of the top and bottom lanes. */
	public static int diceRightX;
	public static int diceLeftX;
	public static int diceTopY;
	public static int diceBottomY;

	/** Centres of the lanes' action icons: x of the right and left lanes, y of the top and bottom lanes. */
	public static int actionRightX;
	public static int actionLeftX;
	public static int actionTopY;
	public static int actionBottomY;

	/** Centres of the lane trays: x of the right and left lanes, y of the top and bottom lanes. */
	public static int trayRightX;
	public static int trayLeftX;
	public static int trayTopY;
	public static int trayBottomY;

	/** The action die panel: top of its face row, box offset and height, and the rolling die. */
	public static int panelTop;
	public static int panelPad;
	public static int panelBottom;
	public static int diceOffsetY;

	/** Share of the target and of the old position in each easing step; together they make one. */
	public static long cellScale = Easing.toFixed(2) / 5;
	public static long easeScale = Easing.toFixed(3) / 5;

	public static boolean sparkleEnabled = false;

	public int frameTop;
	public int frameBottom;

	/** Set 0: cell kinds 0-12 and action icons 0-4 (swap, send back, all out, block, pending). */
	public Image[] markerImages = null;
	public Image[] diceImages = null;

	/** Set 1: frame corners 0-3, edges 4-7 (top, right, bottom, left) and centre 8. */
	public Image[] frameImages = null;

	/** Set 2. */
	public Image[] diceOverlays = null;
	public Image[] cursorImages = null;
	public Image[] effectImages = null;
	public Image[] pieceImages = null;
	public Image[] shadowImages = null;
	public Image[] laneImages = null;
	public Image[] sparkleImages = null;

	/** Loaded on demand by Assets. */
	public Image[] glitterFrames = null;

	/**
	 * Loads nothing; each set comes with load.
	 */
	public Layout(Assets owner) {
	}

	public void load(int set) {
		try {
			if (set == 0) {
				markerImages = ImageTools.loadImageArray("/markers.xpak");
				diceImages = ImageTools.loadImageArray("/actions.xpak");
			} else if (set == 1) {
				frameImages = ImageTools.loadImageArray("/frame.xpak");
				placeBoard();
			} else {
				diceOverlays = ImageTools.loadImageArray("/dice.xpak");
				cursorImages = ImageTools.loadImageArray("/roll.xpak");
				effectImages = ImageTools.loadImageArray("/effects.xpak");
				pieceImages = ImageTools.loadImageArray("/pieces.xpak");
				laneImages = ImageTools.loadImageArray("/trays.xpak");
				sparkleImages = ImageTools.loadImageArray("/sparkles.xpak");
				// Turned on only once every set 2 image is in; release turns it off again.
				sparkleEnabled = true;
			}
		} catch (Exception e) {
			// Every load failure ends in GameException, so the game loop ends on the error screen;
			// arrays read before the failure stay assigned.
			throw new GameException("Error while loading board GFX: " + e.getMessage());
		}
	}

	/** The board is centred between a band for the top lanes and one for the bottom lanes. */
	private void placeBoard() {
		int width = AppCanvas.screenWidth;
		// Twelve cells across the width: a 240-pixel screen gives 20-pixel cells and a 120-pixel
		// half frame.
		cellSize = width / 12;
		frameSize = width / 2;
		// Assets.guiImages[24] must be loaded before set 1. The height left after that image, 4
		// pixels and the board is split into two bands: at 348 high with a 40-pixel image, (348 -
		// 40 - 4 - 240) / 2 = 32.
		int band = (AppCanvas.screenHeight - Assets.guiImages[24].getHeight() - 4 - 12 * cellSize) / 2;
		frameTop = band;
		frameBottom = band + 12 * cellSize;
		boardY = frameTop;

		// Dice, action icon and tray sit half, one and a half and two and a half bands from the
		// edge: with band 32, at 16, 48 and 80.
		diceTopY = band / 2;
		diceBottomY = frameBottom + band / 2;
		diceRightX = width - band / 2;
		diceLeftX = band / 2;
		actionRightX = width - 3 * band / 2;
		actionLeftX = 3 * band / 2;
		actionTopY = diceTopY;
		actionBottomY = diceBottomY;
		trayRightX = width - 5 * band / 2;
		trayLeftX = 5 * band / 2;
		trayTopY = diceTopY;
		trayBottomY = diceBottomY;

		panelTop = frameTop + 4 * cellSize;
		panelPad = -cellSize / 2;
		panelBottom = 3 * cellSize;
		diceOffsetY = 5 * cellSize / 2;
	}

	public boolean isLoaded() {
		// Checks set 0 only; sets 1 and 2 may still be missing.
		return markerImages != null;
	}

	/** Makes sure set 0 is there, for the level intros. */
	public void prepare() {
		if (!isLoaded()) {
			load(0);
		}
	}

	/** Frees the board sets; set 0 stays. */
	public void release() {
		Image[][] sets = { frameImages, diceOverlays, cursorImages, effectImages, pieceImages, laneImages, sparkleImages };
		for (int i = 0; i < sets.length; i++) {
			ImageTools.releaseImages(sets[i]);
		}
		// Set 0 is not touched, so isLoaded stays true after release.
		frameImages = diceOverlays = cursorImages = effectImages = pieceImages = laneImages = sparkleImages = null;
		sparkleEnabled = false;
	}

	/** Frees what is loaded on demand. */
	public void clear() {
		ImageTools.releaseImages(glitterFrames);
		glitterFrames = null;
	}
}
