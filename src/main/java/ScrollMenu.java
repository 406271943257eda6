/*
 * Builds a vertical list of MenuItem rows, positions it on screen and scrolls it. layout gives
 * each item a content offset and clamps the box to a shared screen area; scrollOffset then selects
 * the visible slice of visibleHeight pixels. show adds the menu to a static list that updateAll
 * and paintAll walk each frame. handleInput reads KeyInput once per frame and returns true when an
 * item is activated. A dirty menu ignores input and leaves the list once its delegate reports it
 * finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
    /**
     * Menus in the order they were shown; paintAll draws them in this order, so the most recently
     * shown menu is drawn last.
     */
    private static final Vector activeMenus = new Vector(4);
    /**
     * Inclusive bounds of the area that layout clamps menus into; the defaults allow at most 240
     * by 348 pixels.
     */
    private static int areaLeft = 0;
    private static int areaTop = 0;
    private static int areaRight = 239;
    private static int areaBottom = 347;
    public static int defaultTextAlign = Graphics.LEFT;
    public static int defaultVerticalAlign = Graphics.TOP;
    /**
     * A timer shared by all menus; it is reset on each selection change or scroll and advanced by
     * updateAll.
     */
    public static int elapsedTime = 0;
    public String title;
    private final Vector items = new Vector();
    private int selectedIndex = 0;
    /**
     * Text views start with no selection (-1) and scroll by page instead of moving a cursor;
     * they act as text views.
     */
    public boolean textView = false;
    /**
     * True for both factories: width then stays at the width hint and is positioned before items
     * are measured. When false, width is derived from the widest item.
     */
    private boolean sizedByContent = false;
    public int textAlign = defaultTextAlign;
    private int verticalAlign = defaultVerticalAlign;
    private int spare = 0;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int visibleHeight;
    private int anchorX;
    private int anchorY;
    private int anchorFlags = 0;
    /**
     * The number of content pixels scrolled above the visible slice; it stays at 0 when the
     * content fits.
     */
    public int scrollOffset = 0;
    private int contentHeight = 0;
    /**
     * When sizedByContent is false this holds the widest item width and is used to size the menu.
     */
    private int maxItemWidth = 0;
    /**
     * Set by show; item changes re-run layout only while the menu is attached, otherwise show does
     * it.
     */
    private boolean attached = false;
    public boolean dirty = false;
    private MenuDelegate renderer;
    public int extraOffset;
    /**
     * Starts at 250 so that the first hold scrolls at once; after that, scrolling while held
     * repeats at most every 250 ms.
     */
    private long animTime = 250L;
    private boolean touchActive = false;
    /**
     * These values equal the MIDP Graphics anchor constants.
     */
    private static final int ANCHOR_HCENTER = 1;
    private static final int ANCHOR_TOP = 16;
    private static final int ANCHOR_BOTTOM = 32;
    private static final int ANCHOR_LEFT = 4;
    private static final int ANCHOR_RIGHT = 8;
    private static final int ANCHOR_VCENTER = 2;
    /**
     * These match the slot indexes in KeyInput.
     */
    private static final int KEY_UP = 2;
    private static final int KEY_DOWN = 3;
    private static final int KEY_LEFT = 0;
    private static final int KEY_RIGHT = 1;

    private ScrollMenu(String title, int x, int y, int anchorFlags, MenuDelegate renderer) {
        this.title = title;
        this.anchorX = x;
        this.anchorY = y;
        this.anchorFlags = anchorFlags;
        this.renderer = renderer;
    }

    public static ScrollMenu create(String title, int x, int y, int widthHint, int reserved, MenuDelegate renderer) {
        // The menu is centred on x,y.
        ScrollMenu menu = new ScrollMenu(title, x, y, ANCHOR_HCENTER | ANCHOR_VCENTER, renderer);
        menu.width = widthHint;
        menu.sizedByContent = true;
        return menu;
    }

    public static ScrollMenu createTextView(String title, int x, int y, int widthHint, int reserved, MenuDelegate renderer) {
        ScrollMenu menu = new ScrollMenu(title, x, y, ANCHOR_HCENTER | ANCHOR_VCENTER, renderer);
        menu.textView = true;
        menu.width = widthHint;
        menu.selectedIndex = -1;
        menu.sizedByContent = true;
        return menu;
    }

    public final void addItem(MenuItem item) {
        items.addElement(item);
        if (attached) layout();
    }

    public final void insertItem(MenuItem item, int index) {
        items.insertElementAt(item, index);
        if (attached) layout();
    }

    public final void clearItems() {
        items.removeAllElements();
        scrollOffset = 0;
        if (attached) layout();
    }

    public final MenuItem getItem(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * The selected index must be valid; a text view's -1 makes the Vector lookup throw.
     */
    public final MenuItem getSelectedItem() {
        return getItem(selectedIndex);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    private void selectItem(MenuItem item) {
        int idx = items.indexOf(item);
        if (idx != -1) setSelected(idx);
    }

    /**
     * Scrolls just enough to show the whole item. Example: visible height 100, scroll 0, item at
     * offset 90 with height 20, so 110 >= 100 and the scroll becomes 10.
     */
    private void setSelected(int index) {
        selectedIndex = index;
        elapsedTime = 0;
        MenuItem sel = getSelectedItem();
        if (!isItemVisible(sel)) {
            if (sel.offset < scrollOffset) {
                scrollOffset = sel.offset;
            }
            if (sel.offset + sel.spacing >= scrollOffset + visibleHeight) {
                scrollOffset = sel.offset + sel.spacing - visibleHeight;
            }
        }
    }

    private boolean isItemVisible(MenuItem item) {
        return item.offset >= scrollOffset && item.offset + item.spacing <= scrollOffset + visibleHeight;
    }

    public final boolean canScrollUp() {
        return scrollOffset > 0;
    }

    public final boolean canScrollDown() {
        return scrollOffset + visibleHeight < contentHeight;
    }

    /**
     * Clamps the selection to the last item (-1 when empty) and lays out before onShow, so the
     * delegate sees final sizes. Showing a menu that is already listed moves it to the end.
     */
    public final void show() {
        elapsedTime = 0;
        dirty = false;
        attached = true;
        if (selectedIndex > items.size() - 1) selectedIndex = items.size() - 1;
        layout();
        renderer.onShow(this);
        int idx = activeMenus.indexOf(this);
        if (idx >= 0) activeMenus.removeElementAt(idx);
        activeMenus.addElement(this);
    }

    public final void markDirty() {
        dirty = true;
    }

    public final boolean isShown() {
        return attached;
    }

    public static boolean hasActiveMenus() {
        return !activeMenus.isEmpty();
    }

    /**
     * Detaches every menu without asking the delegates whether they are finished.
     */
    public static void dismissAll() {
        for (int i = 0, n = activeMenus.size(); i < n; ++i) {
            ScrollMenu m = (ScrollMenu) activeMenus.elementAt(i);
            m.dirty = false;
            m.attached = false;
        }
        activeMenus.removeAllElements();
    }

    /**
     * When a menu is removed, both i and n step back so that the next menu is not skipped.
     */
    public static void updateAll(long deltaMs) {
        elapsedTime = (int) (elapsedTime + deltaMs);
        for (int i = 0, n = activeMenus.size(); i < n; ++i) {
            ScrollMenu m = (ScrollMenu) activeMenus.elementAt(i);
            m.animTime += deltaMs;
            m.renderer.update(m, deltaMs);
            if (m.dirty && m.renderer.isFinished(m)) {
                m.dirty = false;
                m.attached = false;
                activeMenus.removeElementAt(i);
                --i;
                --n;
            }
        }
    }

    /**
     * Holds the vector's lock while delegates draw.
     */
    public static void paintAll(Graphics g) {
        synchronized (activeMenus) {
            for (int i = 0, n = activeMenus.size(); i < n; ++i) {
                ScrollMenu m = (ScrollMenu) activeMenus.elementAt(i);
                m.renderer.paintMenu(g, m);
            }
        }
    }

    /**
     * Key input runs first and then pointer input. Up and down wrap: with 5 items, up from 0 gives
     * (0 + 5 - 1) % 5 = 4. In a text view that overflows, up and down scroll by the page step,
     * while left and right scroll by a whole visible height.
     */
    public final boolean handleInput() {
        if (!dirty) {
            if (!textView) {
                if (selectedIndex < 0 || selectedIndex >= items.size()) {
                    return false;
                } else if (KeyInput.isKeyPressed(4) || KeyInput.isKeyPressed(9)) {
                    MenuItem sel = getSelectedItem();
                    if (sel.isSelectable(false)) return true;
                } else if (KeyInput.isKeyPressed(KEY_UP)) {
                    setSelected((selectedIndex + items.size() - 1) % items.size());
                } else if (KeyInput.isKeyPressed(KEY_DOWN)) {
                    setSelected((selectedIndex + 1) % items.size());
                } else if (KeyInput.isKeyPressed(KEY_LEFT)) {
                    elapsedTime = 0;
                    MenuItem sel = getSelectedItem();
                    if (sel.movePrevious()) return true;
                } else if (KeyInput.isKeyPressed(KEY_RIGHT)) {
                    elapsedTime = 0;
                    MenuItem sel = getSelectedItem();
                    if (sel.moveNext()) return true;
                }
            } else if (contentHeight > visibleHeight) {
                if (KeyInput.isKeyPressed(KEY_UP) || KeyInput.isKeyPressed(KEY_LEFT)) {
                    scrollBy(-(KeyInput.isKeyPressed(KEY_UP) ? renderer.getPageStep() : visibleHeight));
                } else if (KeyInput.isKeyPressed(KEY_DOWN) || KeyInput.isKeyPressed(KEY_RIGHT)) {
                    scrollBy(KeyInput.isKeyPressed(KEY_DOWN) ? renderer.getPageStep() : visibleHeight);
                }
            }
        }
        // The pointer handling below is also skipped while the menu is dirty.
        if (dirty) {
            return false;
        }
        // The fire tap is queued through KeyInput and becomes visible only after the next
        // endBatch.
        if (textView && contentHeight <= visibleHeight && KeyInput.isReleased()) {
            int sx = posX + renderer.getLeftPadding(this);
            int sy = posY + renderer.getTopPadding(this);
            int sh = height - renderer.getTopPadding(this) - renderer.getBottomPadding(this);
            int sw = width - renderer.getLeftPadding(this) - renderer.getRightPadding(this);
            int dx = KeyInput.getX();
            int dy = KeyInput.getY();
            if (dx >= sx && dx < sx + sw && dy >= sy && dy < sy + sh) {
                // A tap inside a text view that needs no scrolling acts as the fire key
                KeyInput.setPendingKey(4);
                return false;
            }
        }
        // The delegate turns the press point into a scroll direction. In a list, holding the
        // finger above or below the item area also moves the selection one row per repeat.
        if (contentHeight > visibleHeight && KeyInput.isHeld() && (animTime >= 250L || KeyInput.isJustPressed())) {
            animTime = 0L;
            int scrollDir = renderer.getPointerStep(this, KeyInput.getPressX(), KeyInput.getPressY());
            if (scrollDir != 0) {
                scrollBy(scrollDir * renderer.getPageStep());
            }
            if (!textView && touchActive) {
                int cy = KeyInput.getY();
                if (cy < posY + renderer.getTopPadding(this)) {
                    if (selectedIndex > 0) {
                        setSelected(selectedIndex - 1);
                    }
                } else if (cy > posY + height - renderer.getBottomPadding(this)) {
                    if (selectedIndex < items.size() - 1) {
                        setSelected(selectedIndex + 1);
                    }
                }
            }
        }
        // Beyond this point only lists with a valid selection take taps.
        if (textView || selectedIndex < 0 || selectedIndex >= items.size()) {
            return false;
        }
        // Pressing the selected item lets the delegate pick a step from the x offset inside the
        // padded content; pressing any other item only selects it.
        if (KeyInput.isJustPressed()) {
            int mx = KeyInput.getPressX();
            int my = KeyInput.getPressY();
            MenuItem hit = itemAt(mx, my);
            if (hit != null) {
                touchActive = true;
                if (getSelectedItem() == hit) {
                    int activation = renderer.handleItemKey(this, hit, mx - (posX + renderer.getLeftPadding(this)));
                    boolean consumed = false;
                    if (activation == -1) {
                        consumed = hit.movePrevious();
                    } else if (activation == 1) {
                        consumed = hit.moveNext();
                    }
                    if (consumed) return true;
                } else {
                    selectItem(hit);
                }
            }
        }
        // While a touch is active, dragging selects a fully visible item under the finger.
        if (KeyInput.wasDragged() && touchActive) {
            MenuItem hit = itemAt(KeyInput.getX(), KeyInput.getY());
            if (hit != null && hit != getSelectedItem() && isItemVisible(hit)) {
                selectItem(hit);
            }
        }
        // Releasing over an item ends the touch and activates that item if it is selectable;
        // releasing elsewhere returns false.
        if (KeyInput.isReleased() && touchActive) {
            touchActive = false;
            MenuItem hit = itemAt(KeyInput.getX(), KeyInput.getY());
            if (hit != null) return hit.isSelectable(false);
        }
        return false;
    }

    /**
     * x is checked only against the screen width, while y must lie within the padded box.
     * baseOffset turns content offsets into screen y: with posY 50, top padding 10 and scroll 30
     * it is 30, so an item at offset 40 with height 20 covers y 70 to 89.
     */
    private MenuItem itemAt(int x, int y) {
        int top = posY + renderer.getTopPadding(this);
        int bottom = posY + height - renderer.getBottomPadding(this);
        int w = AppCanvas.screenWidth;
        if (x < 0 || x > w || y < top || y > bottom) {
            return null;
        }
        int baseOffset = posY + renderer.getTopPadding(this) - scrollOffset;
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (y >= item.offset + baseOffset && y < item.offset + baseOffset + item.spacing) {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes effect at the next layout of each menu.
     */
    public static void setArea(int left, int top, int right, int bottom) {
        areaLeft = left;
        areaTop = top;
        areaRight = right;
        areaBottom = bottom;
    }

    /**
     * Snaps to an end when within half a page step of it. With a page step of 40, scrolling up to
     * 15 gives 0. With content 300 and visible height 100, scrolling down to 185 reaches 285 >=
     * 280, so the scroll becomes 200.
     */
    private void scrollBy(int amount) {
        elapsedTime = 0;
        scrollOffset += amount;
        if (amount < 0 && scrollOffset <= renderer.getPageStep() / 2) {
            scrollOffset = 0;
        }
        if (amount > 0 && scrollOffset + visibleHeight >= contentHeight - renderer.getPageStep() / 2) {
            scrollOffset = contentHeight - visibleHeight;
        }
    }

    /**
     * Offsets are rebuilt from 0 on each run, so the alignment shift at the end never builds up. A
     * fixed width is positioned first; a derived width is positioned after the items are measured.
     */
    private void layout() {
        if (anchorFlags != 0 && sizedByContent) layoutX();
        contentHeight = 0;
        maxItemWidth = renderer.getBaseWidth(this);
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = getItem(i);
            // Label items wrap their text once into options and then clear text, so a later
            // layout does not wrap them again.
            if (item.kind == MenuItem.TYPE_LABEL && item.text != null) {
                Vector wrapped = renderer.wrapText(item.text, width - (renderer.getLeftPadding(this) + renderer.getRightPadding(this)));
                String[] lines = new String[wrapped.size()];
                for (int j = 0; j < lines.length; ++j) {
                    lines[j] = (String) wrapped.elementAt(j);
                }
                item.options = lines;
                item.text = null;
            }
            // Offsets accumulate: heights of 20 and 30 give offsets 0 and 20 and a content height
            // of 50.
            item.offset = contentHeight;
            item.spacing = renderer.getItemHeight(item);
            contentHeight += item.spacing;
            if (!sizedByContent) {
                int w = renderer.getItemWidth(item);
                if (w > maxItemWidth) maxItemWidth = w;
            }
        }
        if (anchorFlags != 0) {
            if (!sizedByContent) {
                width = Math.max(maxItemWidth + renderer.getLeftPadding(this) + renderer.getRightPadding(this), 0);
                layoutX();
            }
            // Height is the content plus padding. A box taller than the area is cut to the area
            // and then scrolls. Example: area 0 to 347 and height 400 centred at 174 gives posY
            // -26, which becomes 0, and height becomes 348.
            height = contentHeight + renderer.getTopPadding(this) + renderer.getBottomPadding(this);
            if ((anchorFlags & ANCHOR_TOP) != 0) {
                posY = anchorY;
            } else if ((anchorFlags & ANCHOR_VCENTER) != 0) {
                posY = anchorY - height / 2;
            } else if ((anchorFlags & ANCHOR_BOTTOM) != 0) {
                posY = anchorY - height;
            }
            if (posY < areaTop) {
                posY = areaTop;
                if (posY + height > areaBottom) height = areaBottom - areaTop + 1;
            } else if (posY + height > areaBottom) {
                posY = areaBottom - height + 1;
                if (posY < areaTop) {
                    posY = areaTop;
                    height = areaBottom - areaTop + 1;
                }
            }
        }
        visibleHeight = height - (renderer.getTopPadding(this) + renderer.getBottomPadding(this));
        // Text view content that overflows by no more than a quarter page step is treated as
        // fitting, so it does not scroll.
        if (textView && contentHeight > visibleHeight && contentHeight - renderer.getPageStep() / 4 <= visibleHeight) {
            contentHeight = visibleHeight;
        }
        // Keeps the scroll in range after content shrinks, so no empty space shows below the last
        // item.
        if (contentHeight > visibleHeight && contentHeight - scrollOffset < visibleHeight) {
            scrollOffset = contentHeight - visibleHeight;
        }
        if (contentHeight <= visibleHeight) {
            scrollOffset = 0;
        }
        // TOP keeps items at the top; VCENTER centres them; any other value aligns them to the
        // bottom.
        if (contentHeight < visibleHeight && verticalAlign != ANCHOR_TOP) {
            // Example: visible height 100 and content 60 gives a shift of 20 when centred and 40
            // otherwise.
            int shift = verticalAlign == ANCHOR_VCENTER ? (visibleHeight - contentHeight) / 2 : visibleHeight - contentHeight;
            for (int i = 0; i < items.size(); ++i) {
                MenuItem item = getItem(i);
                item.offset += shift;
            }
        }
    }

    /**
     * The horizontal counterpart of the vertical clamp. Example: area 0 to 239 and width 100
     * centred at 230 gives posX 180; 280 is past 239, so posX becomes 140.
     */
    private void layoutX() {
        if ((anchorFlags & ANCHOR_LEFT) != 0) {
            posX = anchorX;
        } else if ((anchorFlags & ANCHOR_HCENTER) != 0) {
            posX = anchorX - width / 2;
        } else if ((anchorFlags & ANCHOR_RIGHT) != 0) {
            posX = anchorX - width;
        }
        if (posX < areaLeft) {
            posX = areaLeft;
            if (posX + width > areaRight) width = areaRight - areaLeft + 1;
        } else if (posX + width > areaRight) {
            posX = areaRight - width + 1;
            if (posX < areaLeft) {
                posX = areaLeft;
                width = areaRight - areaLeft + 1;
            }
        }
    }
}
