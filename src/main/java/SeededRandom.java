/*
 * Random generator seeded with the current time in milliseconds.
 */
import java.util.Random;

public final class SeededRandom extends Random {
    public SeededRandom() {
        super(System.currentTimeMillis());
    }

}
