import javax.microedition.lcdui.Canvas;

/**
 * Static key and pointer state, polled once per frame. Each counter holds a frame count in the low
 * bits plus bit 30 as a release flag, so 1 means first frame held and 2 or more means still held.
 */
public final class KeyInput {
    // Slots 0..8 are game actions, 9 and up are raw key codes matched by findKeyIndex
    private static final int[] keyCodes = new int[]{2, 5, 1, 6, 8, 9, 10, 11, 12, -6, -7, 998, 48, 49, 50, 51, 52, 53, 54,
            55, 56, 57, 35, 42, -8};
    /**
     * Hold counters are indexed by slot, so a slot number from findKeyIndex or mapGameAction is
     * also a valid counter index.
     */
    private static final int keyCount = keyCodes.length;
    private static int[] keyHoldCounts = new int[keyCodes.length];
    private static int pressState = 0;
    private static boolean fired = false;
    private static int pressX = 0;
    private static int pressY = 0;
    private static int curX = 0;
    private static int curY = 0;
    private static boolean repeating = false;
    private static int pendingKey = -1;
    private static boolean deferred = false;
    private static boolean pendingPress = false;
    private static boolean pendingDrag = false;
    private static boolean pendingRelease = false;
    private static int pendingX = 0;
    private static int pendingY = 0;
    // Set on a counter to end it on the next endBatch
    private static final int STATE_DRAGGING = 1073741824;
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
    private static final String[] sofkeyLabels = new String[]{"Abc", "123", "ABC", "abc"};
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
        // dragging still counts.
        return (pressState & 0xBFFFFFFF) == 1;
    }

    public static boolean isHeld() {
        // Any nonzero frame count means held, with or without the drag bit.
        return (pressState & 0xBFFFFFFF) > 0;
    }

    public static boolean wasFired() {
        return fired;
    }

    /**
     * While a batch is open the press is queued and applied by endBatch, so state read during a
     * frame does not change mid-frame.
     */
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

    public static void drag(int x, int y) {
        if (deferred) {
            pendingDrag = true;
            pendingX = x;
            pendingY = y;
        } else {
            curX = x;
            curY = y;
            // The drag bit also makes the next endBatch clear pressState to 0, so a drag ends the
            // press one frame later.
            pressState |= 1073741824;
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
            // Fired lasts one frame; endBatch resets it before applying queued events.
            fired = true;
        }
    }

    public static boolean isDragging() {
        return (pressState & 0x40000000) != 0;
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
     * Both the press point and the current point must lie in the half-open rectangle, so a press
     * that slid out does not count as a hit.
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
     * Lets code fake a key press that lands on the next endBatch; out-of-range codes are ignored
     * there.
     */
    public static void setPendingKey(int code) {
        pendingKey = code;
    }

    /**
     * Code must be a slot index, not a raw key code; there is no bounds check.
     */
    public static boolean isKeyHeld(int code) {
        return (keyHoldCounts[code] & 0xBFFFFFFF) > 0;
    }

    public static boolean isKeyPressed(int code) {
        return (keyHoldCounts[code] & 0xBFFFFFFF) == 1;
    }

    /**
     * Pointer press counts too, so any first-frame key or touch returns true.
     */
    public static boolean anyKeyPressed() {
        for (int i = 0; i < keyHoldCounts.length; ++i) {
            if ((keyHoldCounts[i] & 0xBFFFFFFF) == 1) return true;
        }
        return isJustPressed();
    }

    public static void beginBatch() {
        deferred = true;
    }

    // Advances hold counters one frame and applies pointer events queued while deferred
    public static void endBatch() {
        // Counters step before queued events are applied, so an event queued this frame reads as
        // just pressed (count 1) in the next frame.
        int i;
        for (i = 0; i < keyHoldCounts.length; ++i) {
            if (keyHoldCounts[i] > 0) {
                // A counter with the release bit set is cleared here, one frame after release, so
                // a press and release in one frame is still seen once as pressed.
                if ((keyHoldCounts[i] & 0x40000000) == 0) {
                    int i2 = i;
                    keyHoldCounts[i2] = keyHoldCounts[i2] + 1;
                } else {
                    keyHoldCounts[i] = 0;
                }
            }
        }
        fired = false;
        if (pressState != 0) {
            if ((pressState & 0x40000000) == 0) {
                ++pressState;
            } else {
                pressState = 0;
                repeating = false;
            }
        }
        if (pendingKey >= 0 && pendingKey < keyCount) {
            // 1073741825 is the release bit plus 1: it reads as just pressed for one frame and is
            // then cleared, acting as a single tap.
            keyHoldCounts[pendingKey] = 1073741825;
            pendingKey = -1;
        }
        if (pendingPress) {
            pendingPress = false;
            pressX = pendingX;
            pressY = pendingY;
            curX = pendingX;
            curY = pendingY;
            // Press is applied before drag and release so a press, drag and release in one batch
            // ends with the drag bit set and fired true.
            pressState = 1;
        }
        if (pendingDrag) {
            pendingDrag = false;
            curX = pendingX;
            curY = pendingY;
            pressState |= STATE_DRAGGING;
        }
        if (pendingRelease) {
            pendingRelease = false;
            curX = pendingX;
            curY = pendingY;
            fired = true;
        }
        deferred = false;
    }

    /**
     * A key can set both a game action slot (0..8) and a raw code slot (9 and up), so one key
     * press may show up under two indices.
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

    public static void onKeyReleased(int keyCode) {
        int action = mapGameAction(keyCode);
        if (action != GA_NONE) {
            // Setting the release bit instead of zeroing keeps the count, so a key released before
            // the next endBatch is still seen as pressed once.
            keyHoldCounts[action] = STATE_DRAGGING | keyHoldCounts[action];
        }
        int idx = findKeyIndex(keyCode);
        if (idx >= 0 && idx < keyCount) {
            keyHoldCounts[idx] = STATE_DRAGGING | keyHoldCounts[idx];
        }
    }

    private static int findKeyIndex(int keyCode) {
        // Search starts at 9 because slots 0..8 belong to game actions.
        for (int i = 9; i < keyCount; ++i) {
            if (keyCode == keyCodes[i]) return i;
        }
        return -1;
    }

    private static int mapGameAction(int keyCode) {
        int action = -1;
        int mapped;
        try {
            // Any exception, including a null canvas, is treated as no game action.
            mapped = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            mapped = -1;
        }
        if (-1 != mapped) {
            switch (mapped) {
                case 1:
                    action = KA_UP;
                    break;
                case 2:
                    action = KA_LEFT;
                    break;
                case 5:
                    action = KA_RIGHT;
                    break;
                case 6:
                    action = KA_DOWN;
                    break;
                case 8:
                    action = KA_FIRE;
                    break;
                case 9:
                    action = KA_GAME_A;
                    break;
                case 10:
                    action = KA_GAME_B;
                    break;
                case 11:
                    action = KA_GAME_C;
                    break;
                case 12:
                    action = KA_GAME_D;
                    break;
                default:
                    action = -1;
                    break;
            }
        }
        // Only slots 0..8 can come back, so the result is always a valid counter index or -1.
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

    public static void setCanvas(Canvas c) {
        canvas = c;
    }
}
