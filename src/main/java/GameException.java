/**
 * Unchecked error of the game; the game loop ends on it and shows the error screen.
 */
public final class GameException extends RuntimeException {

	public GameException(String message) {
		// Only the message is kept; no cause is chained.
		super(message);
	}
}
