package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One open chat, shown as a tab of Colors: with a user (type 1), a group chat (type 2) or a
 * chat room (type 3). It keeps the user's names per service, the room id (null for a one-to-one
 * chat), the protocol (1 native, 4 MSN, 5 AIM, 6 Yahoo!) and the chat lines, newest last.
 */
public class ChatMember {
    /** Line kinds for setStatus: own message, message from someone else, notice. */
    public static final int LINE_OWN = 0;
    /**
     * Kinds are stored with each line and row. paint compares against LINE_OWN and LINE_NOTICE, so
     * new kinds need a colour rule there.
     */
    public static final int LINE_RECEIVED = 1;
    public static final int LINE_NOTICE = 2;

    /** Only this many lines are kept; older ones are dropped. */
    private static final int MAX_LINES = 50;

    private int type;
    private int id;
    private String title;
    private String roomId;
    private int protocol;
    private String nativeName;
    private String msnName;
    private String yahooName;
    private String aimName;
    private int presence = 1;
    /** Set when a line arrives while another tab is shown. */
    public boolean unread = false;

    /** Chat lines: each is {Integer kind, String sender, String text}. */
    private Vector lines = new Vector();
    /** Wrapped display rows, rebuilt when lines change: each is {Integer kind, String text, Integer prefixLength}. */
    private Vector rows = null;
    /** Rows scrolled back from the newest; 0 shows the end of the chat. */
    private int scrollOffset = 0;

    /**
     * id is the contact id, or -1 for someone not in the contact list; title is what the tab
     * shows.
     */
    public ChatMember(int type, int id, String title, String roomId, int protocol, String nativeName,
            String msnName, String yahooName, String aimName) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.roomId = roomId;
        this.protocol = protocol;
        this.nativeName = nativeName;
        this.msnName = msnName;
        this.yahooName = yahooName;
        this.aimName = aimName;
    }

    public int getType() {
        return type;
    }

    public int getContactId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getMig33Name() {
        return nativeName;
    }

    public String getMsnName() {
        return msnName;
    }

    public String getYahooId() {
        return yahooName;
    }

    public String getAimName() {
        return aimName;
    }

    /** The other user's name on the chat's protocol (null for rooms). */
    public String getName() {
        switch (protocol) {
        case 4:
            return msnName;
        case 5:
            return aimName;
        case 6:
            return yahooName;
        default:
            return nativeName;
        }
    }

    /** Text of the tab: display name, room name or username. */
    public String getTitle() {
        return title != null ? title : getName();
    }

    /** The other user's status (1 online, 4 away, 3 busy, 99 offline). */
    public int getPresence() {
        return presence;
    }

    public void setPresence(int presence) {
        this.presence = presence;
    }

    /**
     * Appends a line. kind 0 is the user's own message and 1 a message from sender; any other
     * kind (or a null sender) is a notice shown without a sender.
     */
    public synchronized void setMessage(int kind, String sender, String text) {
        if (text == null) {
            text = "";
        }
        // A line without a sender is stored as a notice, so it is drawn grey and never gets a
        // coloured name prefix.
        if (sender == null && kind != LINE_NOTICE) {
            kind = LINE_NOTICE;
        }
        lines.addElement(new Object[] { new Integer(kind), sender, text });
        // Only one line is dropped per call, which holds the cap at 50 because each call adds
        // exactly one line.
        if (lines.size() > MAX_LINES) {
            lines.removeElementAt(0);
        }
        // Worked example: 40 rows before, the new line wraps to 2 rows, nothing dropped, so 42
        // after. An offset of 5 becomes 7 and the same rows stay on screen. If the dropped oldest
        // line had 3 rows, the change is -1, and the offset can fall below zero, hence the clamp.
        int before = rows == null ? 0 : rows.size();
        // Clearing the cache makes the next getRows rewrap every line, so the count after the
        // change is exact.
        rows = null;
        // A reader who has scrolled back keeps the same lines in view as new ones arrive.
        if (scrollOffset > 0) {
            scrollOffset += getRows().size() - before;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /** Scrolls one row back towards older lines; false when the oldest is already shown. */
    public synchronized boolean scrollUp() {
        // Rows above the top of the window. With 30 rows, 10 visible and an offset of 20, nothing
        // is hidden and the call returns false.
        int hidden = getRows().size() - visibleRows() - scrollOffset;
        if (hidden > 0) {
            scrollOffset++;
            return true;
        }
        return false;
    }

    /** Scrolls one row towards the newest lines; false when the newest is already shown. */
    public synchronized boolean scrollDown() {
        if (scrollOffset > 0) {
            scrollOffset--;
            return true;
        }
        return false;
    }

    private static Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static int rowHeight() {
        // The extra pixel is the gap between rows, and paint advances y by this same amount.
        return font().getHeight() + 1;
    }

    private static int textWidth() {
        // Six pixels each side; paint starts text at x = 6 and draws the scroll arrows in the
        // right margin.
        return ChatCanvas.screenWidth - 12;
    }

    private static int visibleRows() {
        // The 8 pixels are the 4-pixel insets at top and bottom used by paint. For example, a
        // height of 200 with 14-pixel rows gives 13 rows. At least one row is returned so the
        // scroll arithmetic never works with zero.
        int rows = (ChatCanvas.listHeight - 8) / rowHeight();
        return rows < 1 ? 1 : rows;
    }

    /** Wraps every line to the screen width; the sender's "name: " starts a line's first row. */
    private Vector getRows() {
        if (rows != null) {
            return rows;
        }
        rows = new Vector();
        Font f = font();
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            Integer kind = (Integer) line[0];
            String sender = (String) line[1];
            // The prefix is part of the wrapped text, so a long name takes width from the first
            // row.
            String prefix = kind.intValue() == LINE_NOTICE || sender == null ? "" : sender + ": ";
            Vector wrapped = DeviceUtil.wrapText(prefix + (String) line[2], f, textWidth());
            for (int j = 0; j < wrapped.size(); j++) {
                String text = (String) wrapped.elementAt(j);
                // Only the first row carries the prefix length. It is capped at that row's length
                // because wrapping may split inside a long name, which paint relies on for its
                // substring.
                int prefixLength = j == 0 ? Math.min(prefix.length(), text.length()) : 0;
                rows.addElement(new Object[] { kind, text, new Integer(prefixLength) });
            }
        }
        return rows;
    }

    /** Draws the chat lines in the content area below the header, newest at the bottom. */
    public synchronized void paint(Graphics g) {
        Font f = font();
        g.setFont(f);
        int left = 6;
        int top = ChatCanvas.headerHeight + 4;
        int bottom = ChatCanvas.headerHeight + ChatCanvas.listHeight - 4;
        Vector all = getRows();
        if (all.size() == 0) {
            g.setColor(128, 128, 128);
            // With no lines yet, a one-to-one chat (type 1) shows "Chat with" plus the title as a
            // grey placeholder.
            g.drawString(ChatCanvas.truncate(type == 1 ? "Chat with " + getTitle() : getTitle(),
                    textWidth(), g), left, top, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int visible = visibleRows();
        // Index of the newest row in view, counted back from the end by the scroll offset. first
        // is clamped when fewer rows exist than fit on screen.
        int last = all.size() - 1 - scrollOffset;
        int first = last - visible + 1;
        if (first < 0) {
            first = 0;
        }
        int y = top;
        for (int i = first; i <= last; i++) {
            Object[] row = (Object[]) all.elementAt(i);
            int kind = ((Integer) row[0]).intValue();
            String text = (String) row[1];
            int prefixLength = ((Integer) row[2]).intValue();
            int x = left;
            if (prefixLength > 0) {
                // Own names in blue, other senders in red.
                if (kind == LINE_OWN) {
                    g.setColor(51, 85, 153);
                } else {
                    g.setColor(204, 0, 0);
                }
                String prefix = text.substring(0, prefixLength);
                g.drawString(prefix, x, y, Graphics.LEFT | Graphics.TOP);
                x += f.stringWidth(prefix);
                text = text.substring(prefixLength);
            }
            if (kind == LINE_NOTICE) {
                g.setColor(128, 128, 128);
            } else {
                g.setColor(0, 0, 0);
            }
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
            y += rowHeight();
        }
        // The up arrow means older rows exist above the window, and the down arrow means the
        // reader has scrolled back from the newest.
        if (first > 0) {
            ChatCanvas.drawUpArrow(g, ChatCanvas.screenWidth - 10, top);
        }
        if (scrollOffset > 0) {
            ChatCanvas.drawDownArrow(g, ChatCanvas.screenWidth - 13, bottom);
        }
    }

    /** ChatMember keeps no static state, so there is nothing to reset. */
    public static void cleanup() {
    }
}
