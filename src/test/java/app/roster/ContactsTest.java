/*
 * Tests the contact tree: its groups, presence driven by PeerClient users, collapsing and
 * expanding groups, the show-offline choice, and the contact and group jobs of the menus. Peer
 * actions are sent as Packet objects, and the client's effects are read back through the screen's
 * contactTree and pendingRequests or through packets a peer awaits. The private row, group and
 * select helpers locate tree rows by name for all these tests.
 */
package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/** The contact list, presence, and the contact and group jobs of its menus. */
public class ContactsTest extends RosterTest {
    @Test
    public void groupsListContactsWhosePresenceFollowsTheServer() throws Exception {
        signInToList("alice");
        // alice's tree holds exactly two groups, with Bob under Friends and Carol under Work.
        assertEquals(2, screen.contactTree.getGroups().size());
        assertEquals("Friends", group(row("Bob")).getName());
        assertEquals("Work", group(row("Carol")).getName());
        // An offline contact has status 99; Bob's sign-in changes it to 1, and closing his client
        // sets it back to 99.
        assertEquals(99, listed("Bob").getStatus());
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> listed("Bob").getStatus() == 1);
            // A type 303 packet from Bob whose int field 1 is 4 moves his listed status to 4.
            bob.send(new Packet(303).addInt(1, 4));
            waitFor(() -> listed("Bob").getStatus() == 4);
        }
        waitFor(() -> listed("Bob").getStatus() == 99);
    }

    @Test
    public void aGroupCollapsesAndExpandsFromItsMenu() throws Exception {
        signInToList("alice");
        select("Friends");
        menu("Collapse");
        waitFor(() -> popup() == 0);
        // Collapsing Friends marks Bob hidden with flag 1, so Down from Friends skips him and
        // lands on Work.
        assertTrue(group(row("Friends")).isCollapsed());
        assertEquals(1, listed("Bob").getHiddenFlag());
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getCursor() == row("Work"));
        select("Friends");
        menu("Expand");
        waitFor(() -> popup() == 0);
        assertFalse(group(row("Friends")).isCollapsed());
        // After expanding, Down from Friends lands on Bob again.
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getCursor() == row("Bob"));
    }

    @Test
    public void showOfflineContactsIsTakenFromTheLoginFormAndStored() throws Exception {
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        // The checkbox is set on the login form before signing in; the choice shows in
        // ChatCanvas.showOffline and is stored as 1 in setting 6.
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        assertTrue(ChatCanvas.showOffline);
        assertEquals(1, ChatCanvas.readSetting(6));
    }

    @Test
    public void setPresenceIsSeenByContacts() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            menu("Set Presence");
            choose("Busy");
            waitFor(() -> popup() == 0);
            // Choosing Busy makes Bob receive a type 420 packet whose field 58 is 3, and its field
            // 1 must equal field 1 of the type 401 packet Bob received.
            Packet seen = bob.await(p -> p.type == 420 && p.num(58, 0) == 3);
            assertEquals(bob.await(p -> p.type == 401).num(1, 0), seen.num(1, 0));
        }
    }

    @Test
    public void addsContactByUsernameAndTheyGetARequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("bob");
            menu("Add Contact");
            waitFor(() -> shown() == 3);
            // Add Contact passes through screen 3, where mig33 is chosen, to the username form on
            // screen 4.
            act("mig33");
            waitFor(() -> shown() == 4);
            edit("mig33 Username", "Carol");
            act("Add Contact");
            // The row is listed under the display name "Carol" while the stored username is
            // lowercase; Carol receives a type 416 packet naming bob in field 1.
            waitFor(() -> listed("Carol") != null && shown() == 10);
            assertEquals("carol", listed("Carol").getUsername());
            assertEquals("bob", carol.await(p -> p.type == 416).str(1));
        }
    }

    @Test
    public void allowsAContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Allow");
            waitFor(() -> listed("Carol") != null && shown() == 10);
            // Allow adds Carol, empties the pending requests and sends Carol a type 420 packet
            // whose field 58 is 1.
            assertTrue(screen.pendingRequests.isEmpty());
            carol.await(p -> p.type == 420 && p.num(58, 99) == 1);
        }
    }

    @Test
    public void rejectsAContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Reject");
            waitFor(() -> screen.pendingRequests.isEmpty() && shown() == 10);
            // Reject empties the pending requests without adding Carol to the list.
            assertEquals(null, listed("Carol"));
        }
    }

    @Test
    public void viewsAndEditsDetails() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("View Details");
        waitFor(() -> shown() == 9);
        // Value 0 of the details screen is the display name and value 1 the username.
        assertEquals("Carol", screen.generalScreen.getValue(0));
        assertEquals("carol", screen.generalScreen.getValue(1));
        edit("Display Name", "Caroline");
        edit("Mobile Number", "+61400000099");
        act("Save");
        // Saving renames the row, so the contact is looked up under its new display name.
        waitFor(() -> listed("Caroline") != null && shown() == 10);
        assertEquals("+61400000099", listed("Caroline").getMobile());
    }

    @Test
    public void deletesContact() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Delete Contact");
        assertEquals("You are about to delete \"Carol\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> listed("Carol") == null && popup() == 0);
    }

    @Test
    public void movesContactToGroup() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Move to Group");
        // Move to Group opens popup 8; the target group is highlighted and Finish applies it.
        waitFor(() -> popup() == 8);
        highlight("Friends");
        command("Finish");
        waitFor(() -> listed("Carol") != null && group(row("Carol")).getName().equals("Friends")
                && popup() == 0);
    }

    @Test
    public void blocksListsAndUnblocksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            menu("Block User");
            assertEquals("Are you sure you would like to block bob ?", dialog(22));
            command("Continue");
            assertEquals("bob has been blocked.", dialog(20));
            command("Continue");
            // After the block Bob receives a type 420 packet with field 58 of 99, the same status
            // an offline contact shows.
            bob.await(p -> p.type == 420 && p.num(58, 1) == 99);
            press(Canvas.RIGHT);
            waitFor(() -> shown() == 10);
            menu("Settings");
            choose("Blocked Users");
            // The Blocked Users popup 34 lists bob as its first label, and Unblock acts on it.
            waitFor(() -> popup() == 34);
            assertEquals("bob", activeMenu().getLabel(0));
            command("Unblock");
            assertEquals("bob has been unblocked.", dialog(20));
        }
    }

    @Test
    public void addsRenamesAndDeletesAGroup() throws Exception {
        signInToList("alice");
        menu("Add Group");
        type("Family");
        // row returns -1 for an absent name, so these waits compare with 0 to test presence and
        // absence.
        waitFor(() -> row("Family") >= 0 && popup() == 0);
        select("Family");
        menu("Rename Group");
        type("Kin");
        waitFor(() -> row("Kin") >= 0 && row("Family") < 0);
        select("Kin");
        menu("Delete Group");
        assertEquals("You are about to delete the group \"Kin\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> row("Kin") < 0 && popup() == 0);
    }

    /**
     * Signs in as bob, has Carol send a type 403 packet naming bob, and waits for the request
     * overlay on screen 8 with its text as label 0.
     */
    private void requestFromCarol(PeerClient carol) throws Exception {
        signInToList("bob");
        carol.send(new Packet(403).add(57, "bob").addInt(2, -1).addByte(5, 0));
        waitFor(() -> shown() == 8);
        assertEquals("carol would like to add you as a contact.", screen.overlayScreen.getLabel(0));
    }

    /**
     * Scans the tree from the top, matching group items (type 0) by name and contact items (type
     * 1) by display name; other types are skipped, the first match wins, and -1 means none.
     */
    private int row(String name) {
        RosterList list = screen.contactTree;
        for (int i = 0; i < list.getItemCount(); i++) {
            Union item = list.itemAt(i);
            if ((item.type() == 0 && name.equals(item.asTagNode().getName()))
                    || (item.type() == 1 && name.equals(item.asTextNode().getDisplayName()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks upward from a row to the nearest group item; a group row returns itself.
     */
    private TagNode group(int row) {
        while (screen.contactTree.itemAt(row).type() != 0) {
            row--;
        }
        return screen.contactTree.itemAt(row).asTagNode();
    }

    private void select(String name) throws Exception {
        // seek gets the target test, the current cursor as its progress reading and a label for
        // its failure message; an absent name gives row -1.
        seek(() -> screen.contactTree.getCursor() == row(name), () -> screen.contactTree.getCursor(), "row " + name);
    }
}
