/*
 * Covers the contact list: groups and their rows, and presence that changes as a peer signs in,
 * sets a status and signs out. It also tests collapsing and expanding a group, the Show offline
 * contacts option kept across restarts, offline IM contacts, and setting one's own presence. row
 * maps a group or contact name to its row index, and group walks back from a row to the group that
 * heads it. select moves the selection until it lands on a named row.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.ChatServer.Packet;

public class ContactListTest extends UiTest {
    @Test
    public void groupsListTheirContactsWhosePresenceFollowsTheServer() throws Exception {
        signInToList("alice");
        List<String> groups = new ArrayList<>();
        for (Object group : screen.contactList.getGroups()) {
            groups.add(((ChatRoom) group).getName());
        }
        // Groups come back in list order, Friends before Work.
        assertEquals("[Friends, Work]", groups.toString());
        assertEquals("Friends", group(row("Bob")).getName());
        assertEquals("Work", group(row("Carol")).getName());
        // bob's status reads 99 before he connects. It turns to 1 once he signs in and to 4 after
        // his own presence packet. It goes back to 99 when his connection closes.
        assertEquals(99, contact("Bob").getPrimaryStatus());

        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> contact("Bob").getPrimaryStatus() == 1);
            bob.send(new Packet(303).addInt(1, 4));
            waitFor(() -> contact("Bob").getPrimaryStatus() == 4);
        }
        waitFor(() -> contact("Bob").getPrimaryStatus() == 99);
    }

    @Test
    public void aGroupCollapsesAndExpandsFromItsMenu() throws Exception {
        signInToList("alice");
        select("Friends");
        menu("Collapse");
        waitFor(() -> screen.getMenuState() == 0);
        assertTrue(group(row("Friends")).isCollapsed());
        // Collapsing sets the collapsed flag on Bob. With Bob hidden, DOWN from Friends lands on
        // Work.
        assertEquals(1, contact("Bob").getCollapsedFlag());
        press(Canvas.DOWN);
        waitFor(() -> screen.contactList.getSelection() == row("Work"));

        select("Friends");
        menu("Expand");
        waitFor(() -> screen.getMenuState() == 0);
        assertFalse(group(row("Friends")).isCollapsed());
        press(Canvas.DOWN);
        // Once the group is expanded, DOWN from Friends lands on Bob again.
        waitFor(() -> screen.contactList.getSelection() == row("Bob"));
    }

    @Test
    public void showOfflineContactsIsTakenFromTheLoginFormAndKeptForTheNextStart() throws Exception {
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        assertTrue(MainScreen.showOffline);
        // The option is stored as "1" under its label. After the restart the form shows it ticked
        // again.
        assertEquals("1", record("Show offline contacts"));
        signOut();
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        focus("Show offline contacts");
        assertTrue(screen.currentForm.isFieldChecked(screen.currentForm.getFocusedIndex()));
    }

    @Test
    public void offlineImContactsStayOnlyWhileShowOfflineContactsIsTicked() throws Exception {
        try (PeerClient alice = PeerClient.signIn(server, "alice")) {
            // Before the client starts, a peer connection as alice stores MSN details with packet
            // 906 and adds dave@msn with packet 403. Each reply is awaited, so the server holds
            // both before the form is used.
            alice.send(new Packet(906).add(15, "alice@msn").add(16, "secret").addByte(17, 1));
            alice.await(p -> p.type == 908);
            alice.send(new Packet(403).add(59, "dave@msn").addInt(2, -1));
            alice.await(p -> p.type == 421);
        }
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        setChecked("MSN", true);
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        waitFor(() -> MainScreen.msnEnabled);
        assertTrue(listed("dave@msn") != null);
        signOut();

        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        // Only the option changes on the second start. The login relies on the rest of the form as
        // the restart leaves it.
        setChecked("Show offline contacts", false);
        act("Login");
        toContactList();
        waitFor(() -> MainScreen.msnEnabled);
        // With the option off, the offline dave@msn contact drops out once MSN is enabled.
        waitFor(() -> listed("dave@msn") == null);
    }

    @Test
    public void setPresenceIsSentAndSeenByContacts() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            menu("Set Presence");
            choose("Busy");
            waitFor(() -> screen.getMenuState() == 0);
            Packet seen = bob.await(p -> p.type == 420 && p.num(58, 0) == 3);
            // Field 1 of the presence bob sees must match field 1 of the 401 packet he received.
            // This ties the Busy status (3 in field 58) to the same contact.
            assertEquals(bob.await(p -> p.type == 401).num(1, 0), seen.num(1, 0));
        }
    }

    /** Index of the row showing this group or contact name, or -1. */
    private int row(String name) {
        // Kind 0 rows are compared by group name and kind 1 rows by display name. A group and a
        // contact with the same name resolve to whichever row comes first.
        ContactList list = screen.contactList;
        for (int i = 0; i < list.getItemCount(); i++) {
            Payload item = list.itemAt(i);
            if ((item.getKind() == 0 && name.equals(item.asGroup().getName()))
                    || (item.getKind() == 1 && name.equals(item.asContact().getDisplayName()))) {
                return i;
            }
        }
        return -1;
    }

    private ContactInfo contact(String name) {
        // The name must belong to a contact row, since the item found is read as a contact.
        return screen.contactList.itemAt(row(name)).asContact();
    }

    /** The group a row belongs to (the row itself for a group). */
    private ChatRoom group(int row) {
        // Walks upward until it reaches a kind 0 row. For rows Friends(0), Bob(1), Work(2),
        // Carol(3), group(3) steps back to row 2 and returns Work.
        while (screen.contactList.itemAt(row).getKind() != 0) {
            row--;
        }
        return screen.contactList.itemAt(row).asGroup();
    }

    /** Moves the list selection to the row with this name. */
    private void select(String name) throws Exception {
        // seek is given the goal test, the current selection and a label for failure. The assert
        // repeats the goal once seek returns.
        seek(() -> screen.contactList.getSelection() == row(name), () -> screen.contactList.getSelection(), "row " + name);
        assertEquals(row(name), screen.contactList.getSelection());
    }
}
