/*
 * Callbacks that ScrollMenu uses for drawing, measuring items, paddings, text wrapping, per-frame
 * updates and the finish test. handleItemKey returns -1 or 1 to step an item's value, and
 * getPointerStep returns a direction that is multiplied by the page step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface MenuDelegate {
    void paintMenu(Graphics g, ScrollMenu menu);

    int getItemWidth(MenuItem item);

    int getItemHeight(MenuItem item);

    int getPageStep();

    int handleItemKey(ScrollMenu menu, MenuItem item, int localX);

    int getPointerStep(ScrollMenu menu, int pressX, int pressY);

    int getLeftPadding(ScrollMenu menu);

    int getRightPadding(ScrollMenu menu);

    int getTopPadding(ScrollMenu menu);

    int getBottomPadding(ScrollMenu menu);

    int getBaseWidth(ScrollMenu menu);

    Vector wrapText(String text, int width);

    void update(ScrollMenu menu, long deltaMs);

    void onShow(ScrollMenu menu);

    boolean isFinished(ScrollMenu menu);
}
