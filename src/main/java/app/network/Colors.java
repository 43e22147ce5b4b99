package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The header strip above the contact list and the chats. The open chats are tabs: selection -1
 * shows the contact list, 0 and up show that chat. Left and right step through the tabs. The
 * header shows the current tab's icon and title, how many chats are open, a mark when another
 * chat has unread lines, and the blinking busy indicator. It also holds the static colour
 * gradient used by buttons and title bars.
 */
public class Colors {
    private ChatCanvas host;
    private ContactTree contactTree;
    /** The open chats, in tab order. */
    private Vector chats = new Vector();
    private int selection = -1;

    public Colors(ChatCanvas host, ContactTree contactTree) {
        this.host = host;
        this.contactTree = contactTree;
    }

    /**
     * Returns the colour at position step between start and end, going from (r1,g1,b1) at start
     * to (r2,g2,b2) at end, as {red, green, blue}. Steps outside the range take the end colours.
     */
    public static int[] gradientColors(int r1, int g1, int b1, int r2, int g2, int b2, int step, int start, int end) {
        // Integer division truncates toward zero, so for fading channels the result rounds up.
        // Example: r1 136 to r2 51 at pos 5 of span 10 gives 136 + (-425 / 10) = 136 - 42 = 94.
        int span = end - start;
        int pos = step - start;
        // span <= 0 guards the division below; a step at or before start keeps the start colour.
        if (span <= 0 || pos <= 0) {
            return new int[] { r1, g1, b1 };
        }
        if (pos >= span) {
            return new int[] { r2, g2, b2 };
        }
        return new int[] { r1 + ((r2 - r1) * pos) / span, g1 + ((g2 - g1) * pos) / span,
                b1 + ((b2 - b1) * pos) / span };
    }

    /** The selected tab: -1 for the contact list, else the index of the chat shown. */
    public synchronized int getSelected() {
        return selection;
    }

    /** The chat at index, or null when there is none. */
    public synchronized ChatMember getItem(int index) {
        if (index < 0 || index >= chats.size()) {
            return null;
        }
        return (ChatMember) chats.elementAt(index);
    }

    /**
     * Opens (or goes to) the chat with a contact on a protocol (1 native, 4 MSN, 5 AIM, 6
     * Yahoo!) and shows it. type is the chat type, 1 for one-to-one. A contact that is not a row
     * of the contact list gets the chat id -1.
     */
    public synchronized void openChat(Contact info, int protocol, int type) {
        String name = nameOn(info, protocol);
        // The match is limited to this protocol, so the same name on two services gets two tabs.
        ChatMember chat = findChat(name, null, protocol);
        if (chat == null) {
            chat = new ChatMember(type, isListed(info) ? info.getId() : -1, info.getDisplayName(), null,
                    protocol, info.getMig33Name(), info.getMsnName(), info.getYahooName(), info.getAimName());
            chat.setPresence(statusOn(info, protocol));
            chats.addElement(chat);
        }
        // Also called for an existing chat, so opening a chat that is already open just brings its
        // tab forward.
        focus(chat);
    }

    /**
     * Opens (or goes to) a chat by name and shows it: a room (type 3) or group chat (type 2)
     * with roomId, or a one-to-one chat (type 1, roomId null) with the user name.
     */
    public synchronized void openChat(String name, String roomId, int protocol, int type) {
        ChatMember chat = findChat(name, roomId, protocol);
        if (chat == null) {
            chat = open(type, name, roomId, protocol);
        }
        focus(chat);
    }

    /**
     * A line arrived for the chat with user name (roomId null) or for room roomId (name is then
     * the room's title). The chat tab is added when missing, without being shown; the line is
     * appended as received from sender, or as a notice when sender is null.
     */
    public synchronized void addMessage(int type, String name, String roomId, int protocol, String sender, String text) {
        // Protocol -1 matches any protocol, so an incoming line joins an open one-to-one chat with
        // that name whatever service it came on.
        ChatMember chat = findChat(name, roomId, -1);
        if (chat == null) {
            chat = open(type, name, roomId, protocol);
        }
        chat.setMessage(sender == null ? ChatMember.LINE_NOTICE : ChatMember.LINE_RECEIVED, sender, text);
        // The chat is always in the list here, so indexOf is never -1. While the contact list is
        // shown (selection -1), every arriving line marks its chat unread.
        if (chats.indexOf(chat) != selection) {
            chat.unread = true;
        }
        host.repaint();
    }

    /**
     * The open chat for room roomId, or, when roomId is null, the one-to-one chat with user name
     * on any protocol; null when none is open.
     */
    public synchronized ChatMember findContact(String name, String roomId) {
        return findChat(name, roomId, -1);
    }

    /** Closes the chat shown and shows the tab before it (the contact list after the first). */
    public synchronized void removeSelected() {
        if (selection < 0 || selection >= chats.size()) {
            return;
        }
        chats.removeElementAt(selection);
        // Removing chat 0 leaves selection -1, so closing the first tab falls back to the contact
        // list.
        selection--;
        showSelected(false);
    }

    /** Moves to the tab on the left (1) or right (2), wrapping round through the contact list. */
    public synchronized void scroll(int direction) {
        // With no chats the only tab is the contact list, so the selection stays -1.
        if (chats.size() == 0) {
            return;
        }
        if (direction == 1) {
            selection--;
            // Wraps left past the contact list to the last chat. Example: 3 chats, selection -1,
            // left gives -2, then 2.
            if (selection < -1) {
                selection = chats.size() - 1;
            }
        } else if (direction == 2) {
            selection++;
            if (selection > chats.size() - 1) {
                selection = -1;
            }
        }
        showSelected(false);
    }

    /** A contact's merged status changed (forwarded by ContactTree): the chats with them follow. */
    public synchronized void setContactStatus(int contactId, int status) {
        // -1 is the id given to chats with unlisted users, so it must never match them.
        if (contactId == -1) {
            return;
        }
        for (int i = 0; i < chats.size(); i++) {
            ChatMember chat = (ChatMember) chats.elementAt(i);
            // Rooms and group chats carry a room id and never follow a contact's status.
            if (chat.getRoomId() == null && chat.getContactId() == contactId) {
                chat.setPresence(status);
            }
        }
    }

    private void focus(ChatMember chat) {
        selection = chats.indexOf(chat);
        showSelected(true);
        host.setMenuState(0);
    }

    /**
     * Switches between the list screen (10) and the chat screen (6) to match the selection; other
     * screens (forms, pages) are left alone unless force is set.
     */
    private void showSelected(boolean force) {
        ChatMember chat = getItem(selection);
        if (chat != null) {
            // Any tab that becomes shown loses its unread mark, including through scrolling.
            chat.unread = false;
        }
        if (force || ChatCanvas.screenState == 6 || ChatCanvas.screenState == 10) {
            // Screen 10 is the contact list and 6 the chat screen.
            ChatCanvas.screenState = selection == -1 ? 10 : 6;
        }
    }

    private ChatMember findChat(String name, String roomId, int protocol) {
        for (int i = 0; i < chats.size(); i++) {
            ChatMember chat = (ChatMember) chats.elementAt(i);
            if (roomId != null) {
                // Room chats match on room id alone; name and protocol are ignored.
                if (roomId.equals(chat.getRoomId())) {
                    return chat;
                }
            } else if (chat.getRoomId() == null && name != null && chat.getName() != null
                    && (protocol == -1 || protocol == chat.getProtocol())
                    && name.toLowerCase().equals(chat.getName().toLowerCase())) {
                return chat;
            }
        }
        return null;
    }

    /** Adds a chat tab; a one-to-one chat takes the names and id of the listed contact, if any. */
    private ChatMember open(int type, String name, String roomId, int protocol) {
        ChatMember chat;
        // Rooms never take a listed contact's names or id.
        Contact info = roomId == null ? findListed(name, protocol) : null;
        if (info != null) {
            chat = new ChatMember(type, info.getId(), info.getDisplayName(), null, protocol,
                    info.getMig33Name(), info.getMsnName(), info.getYahooName(), info.getAimName());
            chat.setPresence(statusOn(info, protocol));
        } else if (roomId == null) {
            // The name goes only into the slot for its protocol. The slots are native, MSN,
            // Yahoo!, AIM, in the order used by the other constructor calls.
            chat = new ChatMember(type, -1, name, null, protocol, protocol == 1 ? name : null,
                    protocol == 4 ? name : null, protocol == 6 ? name : null, protocol == 5 ? name : null);
        } else {
            // A room without a title shows its room id.
            chat = new ChatMember(type, -1, name != null ? name : roomId, roomId, protocol, null, null, null, null);
        }
        chats.addElement(chat);
        return chat;
    }

    private static String nameOn(Contact info, int protocol) {
        switch (protocol) {
        case 4:
            return info.getMsnName();
        case 5:
            return info.getAimName();
        case 6:
            return info.getYahooName();
        // Protocol 1 and any unknown protocol read the native name.
        default:
            return info.getMig33Name();
        }
    }

    private static int statusOn(Contact info, int protocol) {
        switch (protocol) {
        case 4:
            return info.getMsnStatus();
        case 5:
            return info.getAimStatus();
        case 6:
            return info.getYahooStatus();
        default:
            return info.getMig33Status();
        }
    }

    /** Whether info is one of the contact list's rows (not a contact built just for a chat). */
    private boolean isListed(Contact info) {
        try {
            int index = contactTree.findContactIndex(info.getId());
            // Identity, not id, decides: a Contact built for a chat may share an id with a list
            // row without being that row.
            return index != -1 && contactTree.getItem(index).asContact() == info;
        } catch (RuntimeException e) {
            // The list changed under us; treat the contact as not listed.
            return false;
        }
    }

    /** The listed contact whose name on protocol is name, or null. */
    private Contact findListed(String name, int protocol) {
        if (name == null || contactTree == null) {
            return null;
        }
        try {
            for (int i = 0; i < contactTree.getItemCount(); i++) {
                ItemRef item = contactTree.getItem(i);
                // Only items of target type 1 are read as contacts.
                if (item.getTargetType() == 1) {
                    String other = nameOn(item.asContact(), protocol);
                    if (other != null && other.toLowerCase().equals(name.toLowerCase())) {
                        return item.asContact();
                    }
                }
            }
        } catch (RuntimeException e) {
            // The list changed while it was read; the chat is opened as for an unlisted user.
        }
        return null;
    }

    /** Icon of a chat tab: the room icon, or the user's status icon on the chat's protocol. */
    private static int iconOf(ChatMember chat) {
        // Rooms and group chats use icon 0.
        if (chat.getType() != 1 || chat.getRoomId() != null) {
            return 0;
        }
        int base;
        switch (chat.getProtocol()) {
        case 4:
            base = 15;
            break;
        case 5:
            base = 35;
            break;
        case 6:
            base = 30;
            break;
        default:
            base = 10;
            break;
        }
        // Away adds 1, busy 2, offline 4, and online or anything else keeps the base. Example: an
        // MSN contact who is away gets icon 16.
        switch (chat.getPresence()) {
        case 4:
            return base + 1;
        case 3:
            return base + 2;
        case 99:
            return base + 4;
        default:
            return base;
        }
    }

    /** Draws the header strip from the top of the screen down to ChatCanvas.headerHeight. */
    public synchronized void paint(Graphics g) {
        int w = ChatCanvas.screenWidth;
        int h = ChatCanvas.headerHeight;
        for (int i = 0; i < h; i++) {
            // The gradient runs to h - 1 so the last row gets the end colour exactly. A one-row
            // header has span 0 and is drawn in the start colour.
            int[] rgb = gradientColors(136, 170, 221, 51, 85, 153, i, 0, h - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(0, i, w, i);
        }

        ChatMember chat = getItem(selection);
        boolean tabs = chats.size() > 0;
        int middle = h / 2;
        int x = 3;
        if (tabs) {
            ChatCanvas.drawLeftArrow(g, x, middle);
            x += 6;
        }
        // Image 6 stands for the contact list tab.
        int[] icon = ChatCanvas.getImage(chat == null ? 6 : iconOf(chat));
        if (icon != null) {
            g.drawRGB(icon, 0, 12, x, middle - 6, 12, 12, true);
        }
        // x moves past the icon slot even when no image is found, so the title does not jump.
        x += 15;

        // Right side, from the edge inwards: arrow, busy light, tab counter, unread mark.
        int right = w - 3;
        if (tabs) {
            ChatCanvas.drawRightArrow(g, right, middle);
            right -= 8;
        }
        if (ChatCanvas.busy && host.blinkOn) {
            g.setColor(255, 204, 0);
            g.fillArc(right - 7, middle - 3, 7, 7, 0, 360);
        }
        // The space for the busy light is kept whether or not it is lit, so the counter does not
        // shift while it blinks.
        right -= 10;

        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        if (tabs) {
            // The contact list shows the chat count, e.g. "3". A chat shows its position, e.g.
            // "2/3" for selection 1.
            String counter = chat == null ? String.valueOf(chats.size())
                    : new StringBuffer().append(selection + 1).append("/").append(chats.size()).toString();
            g.setColor(255, 255, 255);
            g.drawString(counter, right, middle - small.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
            right -= small.stringWidth(counter) + 3;
            for (int i = 0; i < chats.size(); i++) {
                if (i != selection && ((ChatMember) chats.elementAt(i)).unread) {
                    g.setColor(255, 102, 0);
                    g.fillRect(right - 6, middle - 3, 6, 6);
                    right -= 9;
                    // A single mark is drawn however many other chats are unread.
                    break;
                }
            }
        }

        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(bold);
        g.setColor(255, 255, 255);
        String title = chat == null ? "Contacts" : chat.getTitle();
        // The title is cut to the room left between the icon and the right-hand marks.
        g.drawString(ChatCanvas.truncate(title != null ? title : "", right - x, g), x,
                middle - bold.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    }

    /** Colors keeps no static state, so there is nothing to reset. */
    public static void cleanup() {
    }
}
