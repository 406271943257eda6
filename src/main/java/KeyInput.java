/*
 * Tracks keyboard and pointer state per frame for a MIDP canvas. Key events write frame counters
 * into a slot array: slots 0 to 8 are filled through the canvas game-action mapping, and later
 * slots are filled by raw key code. Pointer press, drag and release update a single counter and
 * coordinates. Between beginBatch and endBatch, pointer calls are queued instead of applied.
 * endBatch must run once per frame: it ages every counter, clears released ones, injects a pending
 * key tap and applies the queued pointer events.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    // Slots 0..8 are game actions, 9 and up are raw key codes matched by findKeyIndex
    private static final int[] keyCodes = new int[]{Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE,
            Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D, -6, -7, 998, Canvas.KEY_NUM0, Canvas.KEY_NUM1,
            Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
            Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR, -8};
    /**
     * Upper bound for slot indexes taken by onKeyPressed, onKeyReleased and the pending key.
     */
    private static final int keyCount = keyCodes.length;
    /**
     * Per-slot frame counter: 0 is idle, 1 is the first frame and each endBatch adds 1 while held.
     * Release ORs in the release bit, so the key still reads as held until the next endBatch
     * zeroes it. Trace: press gives 1 (pressed), endBatch gives 2 (held), release gives 2 with the
     * bit (held), and endBatch gives 0.
     */
    private static int[] keyHoldCounts = new int[keyCodes.length];
    /**
     * The pointer counterpart of a slot counter, with the same 0, 1, increment and release-bit
     * scheme.
     */
    private static int pressState = 0;
    private static boolean dragged = false;
    /**
     * The press point is fixed when the press happens, while curX and curY follow drag and
     * release.
     */
    private static int pressX = 0;
    private static int pressY = 0;
    private static int curX = 0;
    private static int curY = 0;
    private static boolean repeating = false;
    private static int pendingKey = -1;
    /**
     * True between beginBatch and endBatch; only pointer calls are queued, key callbacks always
     * write their slots at once.
     */
    private static boolean deferred = false;
    private static boolean pendingPress = false;
    private static boolean pendingRelease = false;
    private static boolean pendingDrag = false;
    /**
     * One coordinate pair is shared by the queued press, release and drag, so whichever of them
     * was queued last sets the position that all of them apply.
     */
    private static int pendingX = 0;
    private static int pendingY = 0;
    // Set on a counter to end it on the next endBatch
    private static final int STATE_RELEASED = 0x40000000;
    private static final int GA_NONE = -1;
    private static final int KA_UP = 2;
    private static final int KA_DOWN = 3;
    private static final int KA_LEFT = 0;
    private static final int KA_RIGHT = 1;
    private static final int KA_FIRE = 4;
    private static final int KA_GAME_A = 5;
    private static final int KA_GAME_B = 6;
    private static final int KA_GAME_C = 7;
    private static final int KA_GAME_D = 8;
    private static final String[] softkeyLabels = new String[]{"Abc", "123", "ABC", "abc"};
    private static Canvas canvas = null;
    private static String inputText = "";
    private static String pendingText = null;
    private static final char[][] keyChars = new char[][]{
            new char[]{' ', '0'},
            new char[]{'1', '.', ':', '!', '@', '#', '$', '%', '^', '&', '*', '?', '-', '_', '~'},
            new char[]{'A', 'B', 'C', '2', 'Ä', 'À', 'Á', 'Â', 'Ã', 'Å', 'Æ', 'Ç'},
            new char[]{'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë'},
            new char[]{'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï'},
            new char[]{'J', 'K', 'L', '5'},
            new char[]{'M', 'N', 'O', '6', 'Ö', 'Ò', 'Ó', 'Ô', 'Õ', 'Ñ'},
            new char[]{'P', 'Q', 'R', 'S', '7', 'ß'},
            new char[]{'T', 'U', 'V', '8', 'Ü', 'Ù', 'Ú', 'Û'},
            new char[]{'W', 'X', 'Y', 'Z', '9', 'Ý'}};

    public static boolean isJustPressed() {
        // True only in the first frame after press; bit 30 is masked so a press that is already
        // released still counts.
        return (pressState & ~STATE_RELEASED) == 1;
    }

    public static boolean isHeld() {
        // Any nonzero frame count means held, with or without the release bit.
        return (pressState & ~STATE_RELEASED) > 0;
    }

    public static boolean wasDragged() {
        return dragged;
    }

    public static void press(int x, int y) {
        if (deferred) {
            pendingPress = true;
            pendingX = x;
            pendingY = y;
        } else {
            pressX = x;
            pressY = y;
            curX = x;
            curY = y;
            pressState = 1;
        }
    }

    public static void release(int x, int y) {
        if (deferred) {
            pendingRelease = true;
            pendingX = x;
            pendingY = y;
        } else {
            curX = x;
            curY = y;
            // The release bit makes the next endBatch clear pressState to 0, so a release ends the
            // press one frame later.
            pressState |= STATE_RELEASED;
        }
    }

    public static void drag(int x, int y) {
        if (deferred) {
            pendingDrag = true;
            pendingX = x;
            pendingY = y;
        } else {
            curX = x;
            curY = y;
            // Dragged lasts one frame; endBatch resets it before applying queued events.
            dragged = true;
        }
    }

    public static boolean isReleased() {
        return (pressState & STATE_RELEASED) != 0;
    }

    public static int getPressX() {
        return pressX;
    }

    public static int getPressY() {
        return pressY;
    }

    public static int getX() {
        return curX;
    }

    public static int getY() {
        return curY;
    }

    /**
     * Both the press point and the current point must lie in the half-open box; for example, with
     * x 10 and w 20, columns 10 to 29 hit and 30 misses.
     */
    public static boolean hitsRect(int x, int y, int w, int h) {
        return pressX >= x && pressX < x + w && pressY >= y && pressY < y + h
                && curX >= x && curX < x + w && curY >= y && curY < y + h;
    }

    public static String getSoftLeftLabel() {
        return null;
    }

    public static String getSoftRightLabel() {
        return null;
    }

    /**
     * Takes a slot index, not a raw code; endBatch applies it only if it is in range, and a second
     * call before then replaces the first.
     */
    public static void setPendingKey(int code) {
        pendingKey = code;
    }

    /**
     * code is a slot index from 0 to keyCount - 1; an index outside that range makes the array
     * access throw.
     */
    public static boolean isKeyHeld(int code) {
        return (keyHoldCounts[code] & ~STATE_RELEASED) > 0;
    }

    public static boolean isKeyPressed(int code) {
        return (keyHoldCounts[code] & ~STATE_RELEASED) == 1;
    }

    /**
     * Checks every key slot for a first-frame count, then falls back to the pointer.
     */
    public static boolean anyKeyPressed() {
        for (int i = 0; i < keyHoldCounts.length; ++i) {
            if ((keyHoldCounts[i] & ~STATE_RELEASED) == 1) return true;
        }
        return isJustPressed();
    }

    /**
     * Must be paired with endBatch, which is the only place that clears deferred and applies the
     * queue.
     */
    public static void beginBatch() {
        deferred = true;
    }

    // Advances hold counters one frame and applies pointer events queued while deferred
    public static void endBatch() {
        int i;
        // Counters are aged before the pending key is injected; otherwise the injected value,
        // which carries the release bit, would be zeroed in the same call and never seen.
        for (i = 0; i < keyHoldCounts.length; ++i) {
            if (keyHoldCounts[i] > 0) {
                if ((keyHoldCounts[i] & STATE_RELEASED) == 0) {
                    ++keyHoldCounts[i];
                } else {
                    keyHoldCounts[i] = 0;
                }
            }
        }
        dragged = false;
        if (pressState != 0) {
            if ((pressState & STATE_RELEASED) == 0) {
                ++pressState;
            } else {
                pressState = 0;
                repeating = false;
            }
        }
        if (pendingKey >= 0 && pendingKey < keyCount) {
            // The release bit plus 1 reads as just pressed for one frame and is then cleared,
            // acting as a single tap.
            keyHoldCounts[pendingKey] = STATE_RELEASED | 1;
            pendingKey = -1;
        }
        if (pendingPress) {
            pendingPress = false;
            pressX = pendingX;
            pressY = pendingY;
            curX = pendingX;
            curY = pendingY;
            // Press is applied before release and drag so a press, release and drag in one batch
            // ends with the release bit set and dragged true.
            pressState = 1;
        }
        if (pendingRelease) {
            pendingRelease = false;
            curX = pendingX;
            curY = pendingY;
            pressState |= STATE_RELEASED;
        }
        if (pendingDrag) {
            pendingDrag = false;
            curX = pendingX;
            curY = pendingY;
            dragged = true;
        }
        deferred = false;
    }

    /**
     * A single key can set both its game-action slot and its raw-code slot. A repeated press event
     * restarts the count at 1, so it reads as a new press.
     */
    public static void onKeyPressed(int keyCode) {
        int action = mapGameAction(keyCode);
        if (action != GA_NONE) {
            keyHoldCounts[action] = 1;
        }
        int idx = findKeyIndex(keyCode);
        if (idx >= 0 && idx < keyCount) {
            keyHoldCounts[idx] = 1;
        }
    }

    /**
     * ORs the release bit onto the existing count, so the key still reads as held for this frame.
     * A release with no prior press leaves only the bit set, which reads as not held and is
     * cleared by the next endBatch.
     */
    public static void onKeyReleased(int keyCode) {
        int action = mapGameAction(keyCode);
        if (action != GA_NONE) {
            keyHoldCounts[action] = STATE_RELEASED | keyHoldCounts[action];
        }
        int idx = findKeyIndex(keyCode);
        if (idx >= 0 && idx < keyCount) {
            keyHoldCounts[idx] = STATE_RELEASED | keyHoldCounts[idx];
        }
    }

    /**
     * The search starts at slot 9, so the game-action constants stored in slots 0 to 8 are never
     * matched as raw codes; the first matching slot wins.
     */
    private static int findKeyIndex(int keyCode) {
        for (int i = 9; i < keyCount; ++i) {
            if (keyCode == keyCodes[i]) return i;
        }
        return -1;
    }

    /**
     * Converts the canvas game action into the slot layout of keyCodes (LEFT 0, RIGHT 1, UP 2,
     * DOWN 3, FIRE 4, GAME_A to GAME_D 5 to 8). Any exception, including the one raised when no
     * canvas has been set, counts as no action, and a code with no game action falls to the
     * default case. The final switch limits the result to 0 through 8, or -1.
     */
    private static int mapGameAction(int keyCode) {
        int action = GA_NONE;
        int mapped;
        try {
            mapped = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            mapped = GA_NONE;
        }
        if (GA_NONE != mapped) {
            switch (mapped) {
                case Canvas.UP:
                    action = KA_UP;
                    break;
                case Canvas.LEFT:
                    action = KA_LEFT;
                    break;
                case Canvas.RIGHT:
                    action = KA_RIGHT;
                    break;
                case Canvas.DOWN:
                    action = KA_DOWN;
                    break;
                case Canvas.FIRE:
                    action = KA_FIRE;
                    break;
                case Canvas.GAME_A:
                    action = KA_GAME_A;
                    break;
                case Canvas.GAME_B:
                    action = KA_GAME_B;
                    break;
                case Canvas.GAME_C:
                    action = KA_GAME_C;
                    break;
                case Canvas.GAME_D:
                    action = KA_GAME_D;
                    break;
                default:
                    action = GA_NONE;
                    break;
            }
        }
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return action;
            default:
                return -1;
        }
    }

    public static String getInputText() {
        return inputText;
    }

    public static String getPendingText() {
        return pendingText;
    }

    /**
     * Until this is called, only raw-code slots can register, because mapGameAction then finds no
     * canvas.
     */
    public static void setCanvas(Canvas c) {
        canvas = c;
    }
}
