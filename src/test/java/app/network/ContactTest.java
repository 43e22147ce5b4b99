/*
 * Drives the contact list and its menus, with peer clients on the other side. Each row of
 * contactTree is either a group (target type 0) or a contact (target type 1); row, group and
 * groupId find rows and groups by name and position. Tests change state through menus or peer
 * packets, then wait for the tree, the popup or a peer to show the result.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import app.ui.PeerClient;
import chatserver.ChatServer.Packet;
import org.junit.Test;

/** The contact list, Set Presence, the contact jobs and the group jobs. */
public class ContactTest extends NetworkTest {
    @Test
    public void groupsListTheirContactsWhosePresenceFollowsTheServer() throws Exception {
        signInToList("alice");
        List<String> groups = new ArrayList<>();
        for (Object group : screen.contactTree.getGroups()) {
            groups.add(((ContactGroup) group).getName());
        }
        // The test account has two groups in this order, and the third account's contact sits in
        // Work.
        assertEquals("[Friends, Work]", groups.toString());
        assertEquals("Work", group(row("Carol")).getName());
        // The peer's status follows its session: 99 while signed out, 1 once signed in, 4 after
        // its type 303 packet, and 99 again after it closes.
        assertEquals(99, listed("Bob").getStatus());

        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> listed("Bob").getStatus() == 1);
            bob.send(new Packet(303).addInt(1, 4));
            waitFor(() -> listed("Bob").getStatus() == 4);
        }
        waitFor(() -> listed("Bob").getStatus() == 99);
    }

    @Test
    public void theLastRowStaysSelectedWhileAContactAboveItIsReplaced() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        int carol = screen.contactTree.getSelectedIndex();
        // The third account's contact is the last row; the peer signing in replaces a row above
        // it, and the selected index must not move.
        assertEquals(screen.contactTree.getItemCount() - 1, carol);
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> listed("Bob").getStatus() == 1);
            assertEquals(carol, screen.contactTree.getSelectedIndex());
        }
    }

    @Test
    public void aGroupCollapsesAndExpandsFromItsMenu() throws Exception {
        signInToList("alice");
        selectGroup("Friends");
        menu("Collapse");
        waitFor(() -> screen.getMenuState() == 0);
        assertTrue(group(row("Friends")).isCollapsed());
        // Collapsing hides the group's contacts, so DOWN from Friends lands on Work; after
        // expanding, DOWN lands on the first contact again.
        assertEquals(1, listed("Bob").getHiddenFlag());
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getSelectedIndex() == row("Work"));

        selectGroup("Friends");
        menu("Expand");
        waitFor(() -> screen.getMenuState() == 0);
        assertFalse(group(row("Friends")).isCollapsed());
        press(Canvas.DOWN);
        waitFor(() -> screen.contactTree.getSelectedIndex() == row("Bob"));
    }

    @Test
    public void showOfflineContactsIsTakenFromTheLoginFormAndKeptForTheNextStart() throws Exception {
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        assertTrue(ChatCanvas.showOffline);
        // The checkbox is stored as "1", and the restarted client shows it checked on the sign-in
        // form.
        assertEquals("1", record("Show offline contacts"));
        signOut();
        restart();
        waitFor(() -> ChatCanvas.screenState == 15 && !ChatCanvas.loading);
        focus("Show offline contacts");
        assertTrue(screen.currentScreen.isChecked(screen.currentScreen.getSelected()));
    }

    @Test
    public void setPresenceIsSentAndSeenByContacts() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            menu("Set Presence");
            choose("Busy");
            waitFor(() -> screen.getMenuState() == 0);
            // Busy reaches the peer as a type 420 packet with 3 in field 58, whose field 1 matches
            // field 1 of the type 401 packet the peer got.
            Packet seen = bob.await(p -> p.type == 420 && p.num(58, 0) == 3);
            assertEquals(bob.await(p -> p.type == 401).num(1, 0), seen.num(1, 0));
        }
    }

    private int row(String name) {
        // Returns the first row whose group name or contact display name equals name, or -1.
        ContactTree list = screen.contactTree;
        for (int i = 0; i < list.getItemCount(); i++) {
            ItemRef item = list.getItem(i);
            if ((item.getTargetType() == 0 && name.equals(item.asGroup().getName()))
                    || (item.getTargetType() == 1 && name.equals(item.asContact().getDisplayName()))) {
                return i;
            }
        }
        return -1;
    }

    private ContactGroup group(int row) {
        // Walks up to the nearest group row, which heads the contact at row; it needs a group row
        // at or above that row.
        while (screen.contactTree.getItem(row).getTargetType() != 0) {
            row--;
        }
        return screen.contactTree.getItem(row).asGroup();
    }

    private int groupId(String name) {
        // Id of the first group with that name, or -1.
        for (Object g : screen.contactTree.getGroups()) {
            if (name.equals(((ContactGroup) g).getName())) {
                return ((ContactGroup) g).getId();
            }
        }
        return -1;
    }

    @Test
    public void addsContactByUsernameAndTheyGetARequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("bob");
            menu("Add Contact");
            waitFor(() -> ChatCanvas.screenState == 3);
            act("mig33");
            waitFor(() -> ChatCanvas.screenState == 4);
            // The contact is added by display name and stored with the lowercase account name; the
            // added account gets a type 416 packet naming the requester in field 1.
            edit("mig33 Username", "Carol");
            act("Add Contact");
            waitFor(() -> listed("Carol") != null && ChatCanvas.screenState == 10);
            assertEquals("carol", listed("Carol").getMig33Name());
            assertEquals("bob", carol.await(p -> p.type == 416).str(1));
        }
    }

    private void requestFromCarol(PeerClient carol) throws Exception {
        signInToList("bob");
        // The third account sends a type 403 request, which the client shows in popupScreen at
        // screen state 8.
        carol.send(new Packet(403).add(57, "bob").addInt(2, -1).addByte(5, 0));
        waitFor(() -> ChatCanvas.screenState == 8);
        assertEquals("carol would like to add you as a contact.", screen.popupScreen.labelAt(0));
    }

    @Test
    public void allowsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Allow");
            waitFor(() -> listed("Carol") != null && ChatCanvas.screenState == 10);
            // Allowing clears the pending requests and lists the contact, and the requester gets a
            // type 420 packet with 1 in field 58.
            assertTrue(screen.contactRequests.isEmpty());
            carol.await(p -> p.type == 420 && p.num(58, 99) == 1);
        }
    }

    @Test
    public void rejectsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Reject");
            waitFor(() -> screen.contactRequests.isEmpty() && ChatCanvas.screenState == 10);
            // Rejecting clears the request without listing the contact.
            assertEquals(null, listed("Carol"));
        }
    }

    @Test
    public void viewsAndEditsDetails() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("View Details");
        waitFor(() -> ChatCanvas.screenState == 9);
        // Field 0 holds the display name and field 1 the username; saving renames the contact and
        // keeps its username.
        assertEquals("Carol", screen.currentScreen.valueAt(0));
        assertEquals("carol", screen.currentScreen.valueAt(1));
        edit("Display Name", "Caroline");
        edit("Mobile Number", "+61400000099");
        act("Save");
        waitFor(() -> listed("Caroline") != null && ChatCanvas.screenState == 10);
        assertEquals("+61400000099", listed("Caroline").getMobile());
        assertEquals("carol", listed("Caroline").getMig33Name());
    }

    @Test
    public void deletesContact() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Delete Contact");
        // Deleting asks for confirmation with dialog 22 before the row goes.
        assertEquals("You are about to delete \"Carol\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> listed("Carol") == null && screen.getMenuState() == 0);
    }

    @Test
    public void movesContactToGroup() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Move to Group");
        waitFor(() -> screen.getMenuState() == 8);
        // Highlight the target group, then Finish; the move is done once the contact's group id
        // equals that group's id.
        highlight("Friends");
        command("Finish");
        waitFor(() -> listed("Carol") != null && listed("Carol").getGroupId() == groupId("Friends")
                && screen.getMenuState() == 0);
    }

    @Test
    public void blocksListsAndUnblocksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            waitFor(() -> listed("Bob").getMig33Status() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> ChatCanvas.screenState == 6);
            menu("Block User");
            // Blocking asks for confirmation and then reports success, and the peer gets a type
            // 420 packet with 99 in field 58.
            assertEquals("Are you sure you would like to block bob ?", dialog(22));
            command("Continue");
            assertEquals("bob has been blocked.", dialog(20));
            command("Continue");
            bob.await(p -> p.type == 420 && p.num(58, 1) == 99);

            // RIGHT returns from the chat to the list; Blocked Users then lists the peer first,
            // and Unblock reports success.
            press(Canvas.RIGHT);
            waitFor(() -> ChatCanvas.screenState == 10);
            menu("Settings");
            choose("Blocked Users");
            waitFor(() -> screen.getMenuState() == 34);
            assertEquals("bob", currentDialog().labelAt(0));
            command("Unblock");
            assertEquals("bob has been unblocked.", dialog(20));
        }
    }

    private boolean hasGroup(String name) {
        // True if any group has that name.
        for (Object g : screen.contactTree.getGroups()) {
            if (name.equals(((ContactGroup) g).getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addsRenamesAndDeletesAGroup() throws Exception {
        signInToList("alice");
        menu("Add Group");
        type("Family");
        waitFor(() -> hasGroup("Family") && screen.getMenuState() == 0);
        // Adding makes three groups, renaming drops the old name, and deleting leaves the first
        // two groups.
        assertEquals(3, screen.contactTree.getGroups().size());
        selectGroup("Family");
        menu("Rename Group");
        type("Home");
        waitFor(() -> hasGroup("Home") && !hasGroup("Family") && screen.getMenuState() == 0);
        selectGroup("Home");
        menu("Delete Group");
        assertEquals("You are about to delete the group \"Home\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> !hasGroup("Home") && screen.getMenuState() == 0);
        assertTrue(hasGroup("Friends") && hasGroup("Work"));
    }
}
