package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu or dialog drawn over the screen. It holds a title, an optional message and a list of
 * items. An item has an icon (-1 for none), a label (null = separator line), a state (2 =
 * disabled; 1, or 0 in the page menu, = enabled), an extra text shown on the right (e.g. "ON",
 * "*", "(12/40)") and a value. ChatCanvas draws it centred in the content area using width and
 * height, and getReturnState gives the menu state to return to.
 */
public class PopupMenu {
    /**
     * Set by layout after every change of items or message; ChatCanvas reads them to centre the
     * menu.
     */
    public int width;
    public int height;

    private ChatCanvas host;
    /** The menu state this menu is shown under. */
    private int id;
    private String title;
    private int returnState;
    private String message = null;

    /** Items, each {Integer icon, String label, Byte state, String extra, Integer value}. */
    private Vector items = new Vector();
    /**
     * Index into items of the highlighted row; it is 0 when the list is empty or holds only
     * separators.
     */
    private int selectedIndex = 0;
    /** First item, or first message row when there are no items, drawn at the top. */
    private int topIndex = 0;
    /** Set while a progress dialog keeps the busy indicator blinking. */
    private boolean active = false;
    /** The progress dialog whose busy indicator is on, if any. */
    private static PopupMenu running = null;

    public PopupMenu(ChatCanvas host, int id, String title, int returnState) {
        this.host = host;
        this.id = id;
        this.title = title;
        this.returnState = returnState;
        // Layout runs here so width and height are valid before any item is added; a menu with no
        // items takes the full width.
        layout();
    }

    public void addItem(int icon, String label, byte state, String extra, int value) {
        synchronized (items) {
            items.addElement(new Object[] { new Integer(icon), label, new Byte(state), extra, new Integer(value) });
            // The first item added, or one added while the selection rests on a separator, takes
            // the selection, so it stays on a selectable row whenever one exists.
            if (items.size() == 1 || isSeparator(selectedIndex)) {
                selectedIndex = firstSelectable();
            }
            layout();
        }
    }

    /** Replaces item index; an index past the end appends. */
    public void addItem(int index, int icon, String label, byte state, String extra, int value) {
        synchronized (items) {
            Object[] item = new Object[] { new Integer(icon), label, new Byte(state), extra, new Integer(value) };
            // A negative index appends as well. The selection is left where it was.
            if (index >= 0 && index < items.size()) {
                items.setElementAt(item, index);
            } else {
                items.addElement(item);
            }
            layout();
        }
    }

    private Object[] item(int index) {
        // Out-of-range indexes give null, so the accessors below return -1 or null instead of
        // throwing.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (Object[]) items.elementAt(index);
    }

    public String labelAt(int index) {
        Object[] item = item(index);
        return item == null ? null : (String) item[1];
    }

    public int getIconAt(int index) {
        Object[] item = item(index);
        return item == null ? -1 : ((Integer) item[0]).intValue();
    }

    public int valueAt(int index) {
        Object[] item = item(index);
        return item == null ? -1 : ((Integer) item[4]).intValue();
    }

    /** Disabled items, separators and indexes outside the list cannot be selected. */
    public boolean isItemDisabled(int index) {
        Object[] item = item(index);
        // State 2 means disabled; indexes outside the list count as disabled, so callers may test
        // any index.
        return item == null || item[1] == null || ((Byte) item[2]).byteValue() == 2;
    }

    public int size() {
        return items.size();
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    /** The menu state to go back to, as given to the constructor. */
    public int getReturnState() {
        return returnState;
    }

    public void setText(String message) {
        this.message = message;
        // A new text restarts at its first line; the old topIndex could point past the end of a
        // shorter text.
        topIndex = 0;
        // The text changes the height and, with items, forces the full width.
        layout();
    }

    /** Changes the message of a dialog already on screen and repaints it. */
    public void setError(String message) {
        setText(message);
        if (host != null) {
            host.repaint();
        }
    }

    /** Opens the menu again from its first item. */
    public void show() {
        selectedIndex = firstSelectable();
        topIndex = 0;
        layout();
    }

    /**
     * Starts the busy indicator for a progress dialog; close stops it. Only one progress dialog
     * runs at a time: one that was never finished is finished when the next one starts.
     */
    public void open() {
        PopupMenu previous = running;
        if (previous != null && previous != this) {
            previous.close();
        }
        // Calling open twice marks the host busy only once, so each markBusy has exactly one
        // markIdle.
        if (!active) {
            active = true;
            running = this;
            host.markBusy();
        }
    }

    /** Ends the progress started by open. Calling it again does nothing. */
    public void close() {
        if (active) {
            active = false;
            // Leaves running alone if another dialog has taken it.
            if (running == this) {
                running = null;
            }
            host.markIdle();
        }
    }

    private boolean isSeparator(int index) {
        Object[] item = item(index);
        return item != null && item[1] == null;
    }

    private int firstSelectable() {
        for (int i = 0; i < items.size(); i++) {
            if (!isSeparator(i)) {
                return i;
            }
        }
        // With no items, or only separators, this is 0 even though that index is not selectable.
        return 0;
    }

    /** Moves the selection up, skipping separators and wrapping round; scrolls a message. */
    public void moveUp() {
        synchronized (items) {
            // With no items, up and down scroll the message by one line.
            if (items.size() == 0) {
                if (topIndex > 0) {
                    topIndex--;
                }
                return;
            }
            int i = selectedIndex;
            // The loop is bounded by the size, so a list of separators only ends where it began
            // instead of spinning.
            for (int n = 0; n < items.size(); n++) {
                // From the first item it wraps to the last: with 5 items, 0 goes to 4.
                i = i <= 0 ? items.size() - 1 : i - 1;
                if (!isSeparator(i)) {
                    break;
                }
            }
            selectedIndex = i;
            keepVisible();
        }
    }

    /** Moves the selection down, skipping separators and wrapping round; scrolls a message. */
    public void moveDown() {
        synchronized (items) {
            if (items.size() == 0) {
                // Stops once the last line is on screen: with 10 lines and 4 visible, topIndex
                // stops at 6.
                if (topIndex + visibleRows() < messageLines().size()) {
                    topIndex++;
                }
                return;
            }
            int i = selectedIndex;
            for (int n = 0; n < items.size(); n++) {
                // From the last item it wraps to 0.
                i = i >= items.size() - 1 ? 0 : i + 1;
                if (!isSeparator(i)) {
                    break;
                }
            }
            selectedIndex = i;
            keepVisible();
        }
    }

    private void keepVisible() {
        int visible = visibleRows();
        // Scrolls just enough to show the selection: with 4 rows visible and topIndex 0, selecting
        // 5 gives topIndex 2.
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visible) {
            topIndex = selectedIndex - visible + 1;
        }
    }

    private static Font plainFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static Font boldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    private static int rowHeight() {
        int h = plainFont().getHeight() + 2;
        // A row is at least 14 px, so the 12 px icon fits with one pixel above and below.
        return h < 14 ? 14 : h;
    }

    private static int titleHeight() {
        // The title is drawn at y + 2, which leaves 2 px above and below the bold text.
        return boldFont().getHeight() + 4;
    }

    private Vector messageLines() {
        // Message text starts at x + 5, so wrapping at width - 10 leaves 5 px on each side.
        return DeviceUtil.wrapText(message, plainFont(), width - 10);
    }

    /** Rows of items (or of message lines) that fit in the menu's body. */
    private int visibleRows() {
        // The 4 px here matches the 4 px of padding layout adds to the body.
        int body = height - titleHeight() - 4 - messageHeight();
        // With items a row is rowHeight; in a dialog a row is one line of plain text.
        int rows = body / (items.size() > 0 ? rowHeight() : plainFont().getHeight());
        // At least one row, so keepVisible and the scroll checks still move when nothing fits.
        return rows < 1 ? 1 : rows;
    }

    /** Height of the message above the items; with no items the message is the whole body. */
    private int messageHeight() {
        if (message == null || items.size() == 0) {
            return 0;
        }
        // The 2 px matches the gap paint leaves between the message and the first item.
        return messageLines().size() * plainFont().getHeight() + 2;
    }

    /** Works out width and height from the content, within the content area. */
    private void layout() {
        // Keeps a 5 px margin on each side of the content area.
        int maxWidth = ChatCanvas.screenWidth - 10;
        int maxHeight = ChatCanvas.listHeight - 10;
        Font plain = plainFont();
        if (items.size() == 0) {
            width = maxWidth;
        } else {
            // Width is the widest of the title plus 12 and each item: 24 px for the icon and
            // padding, the label in bold (the selected row is bold), and the extra plus an 8 px
            // gap. Example: a 60 px label with a 14 px extra needs 24 + 60 + 22 = 106.
            int w = boldFont().stringWidth(title != null ? title : "") + 12;
            for (int i = 0; i < items.size(); i++) {
                Object[] item = (Object[]) items.elementAt(i);
                int itemWidth = 18 + 6;
                if (item[1] != null) {
                    itemWidth += boldFont().stringWidth((String) item[1]);
                }
                if (item[3] != null) {
                    itemWidth += plain.stringWidth((String) item[3]) + 8;
                }
                if (itemWidth > w) {
                    w = itemWidth;
                }
            }
            if (message != null) {
                // A message forces the full width, so its text wraps as little as possible.
                w = maxWidth;
            }
            // At least half the screen, at most maxWidth: on a 176 px screen, between 88 and 166.
            width = w < ChatCanvas.screenWidth / 2 ? ChatCanvas.screenWidth / 2 : w;
            if (width > maxWidth) {
                width = maxWidth;
            }
        }
        // Height comes after width because messageLines wraps to width - 10, so the line count
        // depends on the width just set.
        int body;
        if (items.size() == 0) {
            body = messageLines().size() * plain.getHeight() + 4;
        } else {
            body = messageHeight() + items.size() * rowHeight() + 4;
        }
        height = titleHeight() + body;
        if (height > maxHeight) {
            height = maxHeight;
        }
        // The floor is applied after the cap, so on a very small area the menu still shows the
        // title and one row.
        if (height < titleHeight() + rowHeight()) {
            height = titleHeight() + rowHeight();
        }
    }

    public void paint(Graphics g) {
        synchronized (items) {
            int x = (ChatCanvas.screenWidth - width) / 2;
            // listHeight covers only the content area, so the header height is added to centre the
            // menu within it.
            int y = ((ChatCanvas.listHeight - height) / 2) + ChatCanvas.headerHeight;
            Font plain = plainFont();
            Font bold = boldFont();

            g.setColor(255, 255, 255);
            g.fillRect(x, y, width, height);

            // Title bar, shaded from light to dark blue.
            int th = titleHeight();
            for (int i = 0; i < th; i++) {
                int[] rgb = Colors.gradientColors(136, 170, 221, 51, 85, 153, i, 0, th - 1);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
            g.setFont(bold);
            g.setColor(255, 255, 255);
            g.drawString(ChatCanvas.truncate(title != null ? title : "", width - 8, g), x + 4, y + 2,
                    Graphics.LEFT | Graphics.TOP);

            int cy = y + th + 2;
            g.setFont(plain);
            Vector lines = messageLines();
            if (items.size() == 0) {
                // A dialog: the message fills the body and scrolls by lines.
                g.setColor(0, 0, 0);
                int visible = visibleRows();
                // Only lines topIndex to topIndex + visible - 1 are drawn.
                for (int i = topIndex; i < lines.size() && i < topIndex + visible; i++) {
                    g.drawString((String) lines.elementAt(i), x + 5, cy, Graphics.LEFT | Graphics.TOP);
                    cy += plain.getHeight();
                }
                if (topIndex > 0) {
                    ChatCanvas.drawUpArrow(g, x + width - 8, y + th + 2);
                }
                if (topIndex + visible < lines.size()) {
                    ChatCanvas.drawDownArrow(g, x + width - 11, y + height - 3);
                }
            } else {
                if (message != null) {
                    g.setColor(0, 0, 0);
                    // Above items the message is drawn whole and does not scroll; topIndex then
                    // scrolls the items.
                    for (int i = 0; i < lines.size(); i++) {
                        g.drawString((String) lines.elementAt(i), x + 5, cy, Graphics.LEFT | Graphics.TOP);
                        cy += plain.getHeight();
                    }
                    cy += 2;
                }
                int rh = rowHeight();
                int visible = visibleRows();
                for (int i = topIndex; i < items.size() && i < topIndex + visible; i++) {
                    paintItem(g, i, x, cy, rh, plain, bold);
                    cy += rh;
                }
                if (topIndex > 0) {
                    ChatCanvas.drawUpArrow(g, x + width - 8, y + th + 2);
                }
                if (topIndex + visible < items.size()) {
                    ChatCanvas.drawDownArrow(g, x + width - 11, y + height - 3);
                }
            }

            g.setColor(51, 85, 153);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    private void paintItem(Graphics g, int index, int x, int y, int rh, Font plain, Font bold) {
        Object[] item = (Object[]) items.elementAt(index);
        String label = (String) item[1];
        if (label == null) {
            g.setColor(180, 180, 180);
            // A separator is a grey line across the middle of its row.
            g.drawLine(x + 4, y + rh / 2, x + width - 5, y + rh / 2);
            return;
        }
        boolean selected = index == selectedIndex;
        boolean disabled = ((Byte) item[2]).byteValue() == 2;
        String extra = (String) item[3];
        int icon = ((Integer) item[0]).intValue();

        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 2, y, width - 5, rh - 1);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2, y, width - 5, rh - 1);
        }
        int textX = x + 6;
        if (icon >= 0) {
            int[] pixels = ChatCanvas.getImage(icon);
            if (pixels != null) {
                // Icons are 12x12 ARGB pixels, drawn with their alpha.
                g.drawRGB(pixels, 0, 12, x + 5, y + (rh - 12) / 2, 12, 12, true);
            }
            // The text starts after the icon slot even when the image is missing, so labels stay
            // aligned.
            textX = x + 20;
        }
        Font font = selected ? bold : plain;
        g.setFont(font);
        int extraWidth = extra != null ? plain.stringWidth(extra) + 8 : 0;
        int textY = y + (rh - font.getHeight()) / 2;
        if (disabled) {
            g.setColor(160, 160, 160);
        } else {
            g.setColor(0, 0, 0);
        }
        // The label gets the room from textX to 4 px short of the right edge, minus the space kept
        // for the extra.
        g.drawString(ChatCanvas.truncate(label, x + width - 4 - extraWidth - textX, g), textX, textY,
                Graphics.LEFT | Graphics.TOP);
        if (extra != null) {
            g.setFont(plain);
            g.setColor(disabled ? 160 : 51, disabled ? 160 : 85, disabled ? 160 : 153);
            // The extra is right-aligned 6 px inside the right edge.
            g.drawString(extra, x + width - 6, y + (rh - plain.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Forgets the running progress dialog. */
    public static void cleanup() {
        // Only clears the reference; the dialog's active flag and the host's busy state are left
        // unchanged.
        running = null;
    }
}
