/*
 * Drives the signed-in contact screen through the inherited ChatMidletTest helpers and checks both
 * the on-screen tree and what peers signed in with PeerClient receive. Each test signs in through
 * signInToList, acts through menu, select, command and key presses, and polls with waitFor because
 * the midlet updates its tree and menus asynchronously. The private helpers read
 * screen.contactTree directly: row scans items by kind (0 for a group, 1 for a contact), and
 * contact, group, groupId and hasGroup build on that scan or on getGroups. Tests that need
 * server-side state create it first through a separate PeerClient session, before the midlet signs
 * in.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import app.Midlets;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;
import org.junit.Test;

/** The contact list with its groups and presence, Set Presence, contact editing and requests, groups. */
public class ContactsTest extends ChatMidletTest {
    @Test
    public void groupsListTheirContactsWhose() throws Exception {
        signInToList("alice");
        List<String> groups = new ArrayList<>();
        for (Object group : screen.contactTree.getGroups()) {
            groups.add(((ChatRoom) group).getName());
        }
        // Groups come back in tree order; group() finds a contact's group by walking up from the
        // contact's row, so Bob resolves to Friends and Carol to Work.
        assertEquals("[Friends, Work]", groups.toString());
        assertEquals("Friends", group(row("Bob")).getName());
        assertEquals("Work", group(row("Carol")).getName());
        // Bob reads priority 99 while no bob session is signed in, 1 once bob signs in, 4 after
        // the type-303 packet with field 1 set to 4, and 99 again once the try block closes bob's
        // session.
        assertEquals(99, contact("Bob").getPriority());

        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> contact("Bob").getPriority() == 1);
            bob.send(new Packet(303).addInt(1, 4));
            waitFor(() -> contact("Bob").getPriority() == 4);
        }
        waitFor(() -> contact("Bob").getPriority() == 99);
    }

    @Test
    public void aGroupCollapsesAndExpands() throws Exception {
        signInToList("alice");
        select("Friends");
        // Waiting for menu type 0 lets the command finish before the group's state is read.
        menu("Collapse");
        waitFor(() -> screen.getMenuType() == 0);
        assertTrue(group(row("Friends")).isCollapsed());
        assertEquals(1, contact("Bob").getCollapsedFlag());
        // Collapsed, Bob's item is still in the tree, since row("Bob") still resolves and carries
        // flag 1, but DOWN from Friends lands on Work, so the cursor skips it.
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getCursor() == row("Work"));

        select("Friends");
        menu("Expand");
        waitFor(() -> screen.getMenuType() == 0);
        assertFalse(group(row("Friends")).isCollapsed());
        // Once expanded, DOWN from Friends reaches Bob again.
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getCursor() == row("Bob"));
    }

    @Test
    public void offlineImContactsStayOnly() throws Exception {
        // A separate alice session sends a type-906 packet with the account fields and waits for
        // 908, then adds the extra contact with a 403 and waits for 421, so that contact exists on
        // the server before the midlet logs in.
        try (PeerClient alice = PeerClient.signIn(server, "alice")) {
            alice.send(new Packet(906).add(15, "alice@msn").add(16, "secret").addByte(17, 1));
            alice.await(p -> p.type == 908);
            alice.send(new Packet(403).add(59, "dave@msn").addInt(2, -1));
            alice.await(p -> p.type == 421);
        }
        // Logs in over HTTP with the extra account ticked and offline contacts shown, so the
        // offline contact is listed.
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        setChecked("MSN", true);
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        waitFor(() -> MainCanvas.msnEnabled);
        assertTrue(listed("dave@msn") != null);
        signOut();

        // After the restart only the offline-contacts box is changed before Login, and with it
        // cleared the same contact must drop out of the list.
        restart();
        waitFor(() -> MainCanvas.screenId == 15 && !MainCanvas.splashShowing);
        setChecked("Show offline contacts", false);
        act("Login");
        toContactList();
        waitFor(() -> MainCanvas.msnEnabled);
        waitFor(() -> listed("dave@msn") == null);
    }

    @Test
    public void setPresenceIsSentAndSeenBy() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            menu("Set Presence");
            choose("Busy");
            waitFor(() -> screen.getMenuType() == 0);
            // Bob waits for a type-420 packet whose field 58 is 3 after alice picks Busy; its
            // field 1 must equal field 1 of the type-401 packet bob holds, so the update names the
            // same entry.
            Packet seen = bob.await(p -> p.type == 420 && p.num(58, 0) == 3);
            assertEquals(bob.await(p -> p.type == 401).num(1, 0), seen.num(1, 0));
        }
    }

    /**
     * Returns the index of the first tree item with that name, matching groups by name and
     * contacts by display name; -1 when none matches, and callers pass the index on unchecked.
     */
    private int row(String name) {
        ContactList2 list = screen.contactTree;
        for (int i = 0; i < list.size(); i++) {
            ItemRef item = list.getItem(i);
            if ((item.getKind() == 0 && name.equals(item.asGroup().getName()))
                    || (item.getKind() == 1 && name.equals(item.asContact().getDisplayName()))) {
                return i;
            }
        }
        return -1;
    }

    private Message contact(String name) {
        return screen.contactTree.getItem(row(name)).asContact();
    }

    /**
     * Precondition: some row at or above the given one is a group (kind 0); the loop steps upward
     * until it meets one.
     */
    private ChatRoom group(int row) {
        while (screen.contactTree.getItem(row).getKind() != 0) {
            row--;
        }
        return screen.contactTree.getItem(row).asGroup();
    }

    private void select(String name) throws Exception {
        // seek, inherited, gets the goal condition, a cursor reading for progress and a label; the
        // assert confirms the cursor ended on the row.
        seek(() -> screen.contactTree.getCursor() == row(name), () -> screen.contactTree.getCursor(), "row " + name);
        assertEquals(row(name), screen.contactTree.getCursor());
    }

    /**
     * Looks the group up by exact name among getGroups; -1 when no group has that name.
     */
    private int groupId(String name) {
        for (Object g : screen.contactTree.getGroups()) {
            if (name.equals(((ChatRoom) g).getName())) {
                return ((ChatRoom) g).getId();
            }
        }
        return -1;
    }

    @Test
    public void addsContactByUsernameAndThey() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("bob");
            // The contact is added by the name Carol through screens 3 and 4; the listed entry's
            // network name comes back lowercase, and carol's session receives a type-416 packet
            // whose field 1 names bob.
            menu("Add Contact");
            waitFor(() -> MainCanvas.screenId == 3);
            act("chatnet");
            waitFor(() -> MainCanvas.screenId == 4);
            edit("chatnet Username", "Carol");
            act("Add Contact");
            waitFor(() -> listed("Carol") != null && MainCanvas.screenId == 10);
            assertEquals("carol", listed("Carol").getMig33Name());
            assertEquals("bob", carol.await(p -> p.type == 416).str(1));
        }
    }

    /**
     * Carol sends a type-403 packet naming bob once bob's list is shown, which opens screen 8 with
     * the request text as the popup's first field label; callers then answer it with Allow or
     * Reject.
     */
    private void requestFromCarol(PeerClient carol) throws Exception {
        signInToList("bob");
        carol.send(new Packet(403).add(57, "bob").addInt(2, -1).addByte(5, 0));
        waitFor(() -> MainCanvas.screenId == 8);
        assertEquals("carol would like to add you as a contact.", screen.popupForm.getFieldLabel(0));
    }

    @Test
    public void allowsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Allow");
            waitFor(() -> listed("Carol") != null && MainCanvas.screenId == 10);
            assertTrue(screen.contactRequests.isEmpty());
            // Allowing also makes carol receive a type-420 whose field 58 is 1; the default of 99
            // keeps a packet without that field from matching.
            carol.await(p -> p.type == 420 && p.num(58, 99) == 1);
        }
    }

    @Test
    public void rejectsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Reject");
            // Rejecting empties the request queue and leaves Carol off the list.
            waitFor(() -> screen.contactRequests.isEmpty() && MainCanvas.screenId == 10);
            assertEquals(null, listed("Carol"));
        }
    }

    @Test
    public void viewsAndEditsDetails() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("View Details");
        waitFor(() -> MainCanvas.screenId == 9);
        // Field 0 holds the display name and field 1 the account name; saving changes the first
        // and the number while the account name stays carol.
        assertEquals("Carol", screen.currentForm.getFieldValue(0));
        assertEquals("carol", screen.currentForm.getFieldValue(1));
        edit("Display Name", "Caroline");
        edit("Mobile Number", "+61400000099");
        act("Save");
        waitFor(() -> listed("Caroline") != null && MainCanvas.screenId == 10);
        assertEquals("+61400000099", listed("Caroline").getMobileNumber());
        assertEquals("carol", listed("Caroline").getMig33Name());
    }

    @Test
    public void deletesContact() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Delete Contact");
        // The confirmation text is read from dialog(22) before Continue removes the contact.
        assertEquals("You are about to delete \"Carol\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> listed("Carol") == null && screen.getMenuType() == 0);
    }

    @Test
    public void movesContactToGroup() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Move to Group");
        // Finish applies the highlighted group in the menu that opens for the move (type 8);
        // Carol's group id is then compared with the id of Friends taken from the tree.
        waitFor(() -> screen.getMenuType() == 8);
        highlight("Friends");
        command("Finish");
        waitFor(() -> listed("Carol") != null && listed("Carol").getGroupId() == groupId("Friends")
                && screen.getMenuType() == 0);
    }

    @Test
    public void blocksListsAndUnblocksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            // Waiting for a presence other than 99 makes sure bob's sign-in has reached the list
            // before FIRE opens screen 6 for Bob.
            waitFor(() -> listed("Bob").getPresence() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> MainCanvas.screenId == 6);
            menu("Block User");
            assertEquals("Are you sure you would like to block bob ?", dialog(22));
            command("Continue");
            assertEquals("bob has been blocked.", dialog(20));
            command("Continue");
            // Blocking makes bob receive a type-420 whose field 58 is 99; the default of 1 keeps a
            // packet without that field from passing.
            bob.await(p -> p.type == 420 && p.num(58, 1) == 99);

            // RIGHT returns to the list (screen 10); Blocked Users (menu type 34) shows bob first,
            // and after Unblock the settings menu (type 3) is back and the empty-list message
            // appears.
            press(Canvas.RIGHT);
            waitFor(() -> MainCanvas.screenId == 10);
            menu("Settings");
            choose("Blocked Users");
            waitFor(() -> screen.getMenuType() == 34);
            assertEquals("bob", activeMenu().getItemLabel(0));
            command("Unblock");
            assertEquals("bob has been unblocked.", dialog(20));
            command("Continue");
            waitFor(() -> screen.getMenuType() == 3);
            choose("Blocked Users");
            assertEquals("You have not blocked anyone.", dialog(20));
        }
    }

    private boolean hasGroup(String name) {
        for (Object g : screen.contactTree.getGroups()) {
            if (name.equals(((ChatRoom) g).getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addsGroup() throws Exception {
        signInToList("alice");
        menu("Add Group");
        type("Family");
        waitFor(() -> hasGroup("Family") && screen.getMenuType() == 0);
        // Alice starts with Friends and Work, so a count of three means exactly one group was
        // added.
        assertEquals(3, screen.contactTree.getGroups().size());
    }

    @Test
    public void aGroupNameIsNeitherSentEmptyNorTaken() throws Exception {
        signInToList("alice");
        menu("Add Group");
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        // Continue on the empty TextBox must leave the TextBox up; the half-second sleep gives the
        // midlet time to react before that is checked.
        command("Continue");
        Thread.sleep(500);
        assertTrue(Midlets.current(midlet) instanceof TextBox);
        // friends differs from Friends only in case yet counts as taken: an Error dialog appears
        // and the group count stays at two.
        type("friends");
        assertEquals("You already have a group named friends.", dialog(21));
        assertEquals("Error", title(activeMenu()));
        command("Back");
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 10);
        assertEquals(2, screen.contactTree.getGroups().size());
    }

    @Test
    public void aGroupWithContactsIsNotDeleted() throws Exception {
        signInToList("alice");
        selectGroup("Work");
        menu("Delete Group");
        // Work still holds Carol, so deletion is refused with a Warning, and Back returns to the
        // group's menu (type 2) with Work kept.
        assertEquals("Group must be empty and must not contain hidden contacts.", dialog(21));
        assertEquals("Warning", title(activeMenu()));
        command("Back");
        waitFor(() -> screen.getMenuType() == 2);
        assertTrue(hasGroup("Work"));
    }

    @Test
    public void renamesGroup() throws Exception {
        signInToList("alice");
        selectGroup("Work");
        menu("Rename Group");
        type("Office");
        waitFor(() -> hasGroup("Office") && !hasGroup("Work"));
    }

    @Test
    public void deletesEmptyGroup() throws Exception {
        // A separate alice session creates the group Old with a type-407 packet and waits for 422
        // before the midlet signs in, so Old is empty and can be deleted while the other two
        // groups remain.
        try (PeerClient self = PeerClient.signIn(server, "alice")) {
            self.send(new Packet(407).add(2, "Old"));
            self.await(p -> p.type == 422);
        }
        signInToList("alice");
        selectGroup("Old");
        menu("Delete Group");
        assertEquals("You are about to delete the group \"Old\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> !hasGroup("Old") && screen.getMenuType() == 0);
        assertTrue(hasGroup("Friends") && hasGroup("Work"));
    }
}
