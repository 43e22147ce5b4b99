/*
 * Tests the contact list: groups and their order, presence that follows the server, collapsing
 * groups, offline contacts of another IM that depend on a login checkbox, and the menu jobs that
 * add, allow, reject, edit, move, delete and block contacts and add, rename and delete groups. The
 * client signs in as alice, bob or carol, and peer clients play the other side. Checks go to both
 * the client's roster model and the packets a peer receives. Some tests first use a peer signed in
 * as alice to register an IM account and its contacts on the server, then close that peer before
 * the client logs in as alice.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/** The contact list, presence, and the contact and group jobs of its menus. */
public class ContactsTest extends ProtocolTest {
    /**
     * Group names in roster-model order.
     */
    private List<String> groups() {
        List<String> names = new ArrayList<>();
        for (Object group : canvas.rosterModel.getGroups()) {
            names.add(((ContactGroup) group).getName());
        }
        return names;
    }

    /**
     * Looks the group up by the row its name occupies.
     */
    private ContactGroup group(String name) {
        return canvas.rosterModel.getItem(row(name)).asGroup();
    }

    @Test
    public void groupsHoldTheirContactsWhosePresenceFollowsTheServer() throws Exception {
        signInToList("alice");
        // Each contact sits under its group, so the rows run Friends, Bob, Work, Carol.
        assertEquals("[Friends, Work]", groups().toString());
        assertTrue(row("Friends") < row("Bob") && row("Bob") < row("Work") && row("Work") < row("Carol"));
        // Bob's status reads 99 until his peer signs in, then 1.
        assertEquals(99, contact("Bob").getStatus());
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            waitFor(() -> contact("Bob").getStatus() == 1);
            // A type-303 packet with 4 in field 1 sets Bob's status to 4.
            bob.send(new Packet(303).addInt(1, 4));
            waitFor(() -> contact("Bob").getStatus() == 4);
        }
        // Closing the peer returns his status to 99.
        waitFor(() -> contact("Bob").getStatus() == 99);
    }

    @Test
    public void aGroupCollapsesAndExpandsFromItsMenu() throws Exception {
        signInToList("alice");
        // Collapse marks the group collapsed and hides its contacts.
        select("Friends");
        menu("Collapse");
        waitForScreen(10);
        assertTrue(group("Friends").isCollapsed());
        assertEquals(1, contact("Bob").getHidden());
        // With Bob hidden, DOWN from Friends lands on Work.
        press(Canvas.DOWN);
        waitFor(() -> canvas.rosterModel.getSelectedIndex() == row("Work"));
        select("Friends");
        menu("Expand");
        waitForScreen(10);
        assertFalse(group("Friends").isCollapsed());
        // Once expanded, DOWN from Friends lands on Bob again.
        press(Canvas.DOWN);
        waitFor(() -> canvas.rosterModel.getSelectedIndex() == row("Bob"));
    }

    @Test
    public void offlineImContactsStayOnlyWhileShowOfflineContactsIsTicked() throws Exception {
        // A peer signed in as alice sets up the server side: the type-906 packet is answered by
        // 908 and each type-403 packet by 421.
        try (PeerClient alice = PeerClient.signIn(server, "alice")) {
            alice.send(new Packet(906).add(15, "alice@msn").add(16, "secret").addByte(17, 1));
            alice.await(p -> p.type == 908);
            alice.send(new Packet(403).add(59, "dave@msn").addInt(2, -1));
            alice.await(p -> p.type == 421);
        }
        // The peer is closed before the client logs in as the same user.
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        // Both boxes ticked, so the offline IM contact appears once the IM is enabled, and the
        // checkbox is stored as "1".
        setChecked("MSN", true);
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        waitFor(() -> ChatCanvas.msnChatEnabled && contact("dave@msn") != null);
        assertEquals("1", record("Show offline contacts"));
        signOut();
        restart();
        waitForScreen(15);
        // After a restart, unticking the box leaves the offline IM contact out of the list.
        setChecked("Show offline contacts", false);
        act("Login");
        toContactList();
        waitFor(() -> ChatCanvas.msnChatEnabled && contact("dave@msn") == null);
    }

    @Test
    public void signingOutOfAnImKeepsOnlyTheContactsWithAnotherIm() throws Exception {
        try (PeerClient alice = PeerClient.signIn(server, "alice")) {
            alice.send(new Packet(906).add(15, "alice@msn").add(16, "secret").addByte(17, 1));
            alice.await(p -> p.type == 908);
            alice.send(new Packet(403).add(59, "dave@msn").addInt(2, -1));
            alice.await(p -> p.type == 421);
            // erin also has a second id in field 75; the wait matches the 421 reply naming her in
            // field 63.
            alice.send(new Packet(403).add(59, "erin@msn").add(75, "erin@yahoo").addInt(2, -1));
            alice.await(p -> p.type == 421 && "erin@msn".equals(p.str(63)));
        }
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        setChecked("MSN", true);
        setChecked("Show offline contacts", true);
        act("Login");
        toContactList();
        waitFor(() -> ChatCanvas.msnChatEnabled && contact("dave@msn") != null && contact("erin@msn") != null);
        // Signing out of the IM through menu 24 removes contacts that have only that IM.
        menu("Other IM");
        choose("MSN");
        waitFor(() -> canvas.getMenuId() == 24);
        choose("Sign Out");
        waitFor(() -> canvas.getMenuId() == 0 && !ChatCanvas.msnChatEnabled);
        assertNull(contact("dave@msn"));
        // erin stays because she has a second id, which is kept on her contact.
        assertEquals("erin@yahoo", contact("erin@msn").getYahooId());
    }

    @Test
    public void setPresenceIsSeenByContacts() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            menu("Set Presence");
            choose("Busy");
            waitForScreen(10);
            // bob receives a type-420 packet whose field 58 is 3 after alice picks Busy.
            bob.await(p -> p.type == 420 && p.num(58, 0) == 3);
        }
    }

    @Test
    public void addsContactByUsernameAndTheyGetARequestWhichTheyAllow() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("bob");
            menu("Add Contact");
            // The add flow passes through screen 3, where the button picks the account kind, then
            // screen 4 for the username.
            waitForScreen(3);
            act("mig33");
            waitForScreen(4);
            // "Carol" is typed, and the contact added has the username "carol".
            edit("mig33 Username", "Carol");
            act("Add Contact");
            waitFor(() -> contact("Carol") != null && ChatCanvas.screenId == 10);
            assertEquals("carol", contact("Carol").getUsername());
            // carol is sent a type-416 packet with the requester in field 1.
            assertEquals("bob", carol.await(p -> p.type == 416).str(1));
        }
    }

    /** Carol asks to add bob; bob, signed in, sees the request over his list. */
    private void requestFromCarol(PeerClient carol) throws Exception {
        signInToList("bob");
        // carol's type-403 packet names bob in field 57, and bob's client shows the request as
        // screen 8.
        carol.send(new Packet(403).add(57, "bob").addInt(2, -1).addByte(5, 0));
        waitForScreen(8);
        assertEquals("carol would like to add you as a contact.", canvas.popupPage.getFieldLabel(0));
    }

    @Test
    public void allowsAContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Allow");
            waitFor(() -> contact("Carol") != null && ChatCanvas.screenId == 10);
            // Allowing adds the contact and clears the pending requests.
            assertTrue(canvas.pendingRequests.isEmpty());
            // carol then sees bob's status as 1 in field 58 of a type-420 packet.
            carol.await(p -> p.type == 420 && p.num(58, 99) == 1);
        }
    }

    @Test
    public void rejectsAContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Reject");
            waitFor(() -> canvas.pendingRequests.isEmpty() && ChatCanvas.screenId == 10);
            // Rejecting clears the request without adding the contact.
            assertNull(contact("Carol"));
        }
    }

    @Test
    public void viewsAndEditsDetailsWhichNeedADisplayName() throws Exception {
        signInToList("alice");
        select("Carol");
        menu("View Details");
        waitForScreen(9);
        assertEquals("Carol", value("Display Name"));
        assertEquals("carol", value("mig33 Username"));
        // An empty display name is refused with an error, and Back returns to the details form.
        edit("Display Name", "");
        act("Save");
        assertEquals("Display Name is required.", dialog(21));
        command("Back");
        waitForScreen(9);
        // Saving under a new display name lets the contact be found by that name with the new
        // number.
        edit("Display Name", "Caroline");
        edit("Mobile Number", "+61400000099");
        act("Save");
        waitFor(() -> contact("Caroline") != null && ChatCanvas.screenId == 10);
        assertEquals("+61400000099", contact("Caroline").getMobileNumber());
    }

    @Test
    public void deletesAContactAndMovesAnother() throws Exception {
        signInToList("alice");
        select("Carol");
        menu("Move to Group");
        waitFor(() -> canvas.getMenuId() == 8);
        // Highlighting a group and pressing Finish moves the contact into it.
        highlight("Friends");
        command("Finish");
        waitFor(() -> contact("Carol") != null && row("Carol") < row("Work") && canvas.getMenuId() == 0);
        // Carol now sorts before the Work row and carries the Friends group id.
        assertEquals(group("Friends").getId(), contact("Carol").getGroupId());
        select("Bob");
        menu("Delete Contact");
        // Deleting asks for confirmation, and only Continue removes the contact.
        assertEquals("You are about to delete \"Bob\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> contact("Bob") == null && canvas.getMenuId() == 0);
    }

    @Test
    public void blocksListsAndUnblocksAUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            // Blocking needs a confirmation and then shows an acknowledgement.
            menu("Block User");
            assertEquals("Are you sure you would like to block bob ?", dialog(22));
            command("Continue");
            assertEquals("bob has been blocked.", dialog(20));
            command("Continue");
            // bob sees alice as 99 in field 58 of a type-420 packet once he is blocked.
            bob.await(p -> p.type == 420 && p.num(58, 1) == 99);
            // RIGHT leaves the chat for the list, from which Settings opens.
            press(Canvas.RIGHT);
            waitForScreen(10);
            menu("Settings");
            choose("Blocked Users");
            // Menu 34 lists blocked users, and Unblock acts on the first one.
            waitFor(() -> canvas.getMenuId() == 34);
            assertEquals("bob", activeMenu().getItemLabel(0));
            command("Unblock");
            assertEquals("bob has been unblocked.", dialog(20));
            command("Continue");
            waitFor(() -> canvas.getMenuId() == 3);
            // With nobody blocked, Blocked Users shows a message instead of a list.
            choose("Blocked Users");
            assertEquals("You have not blocked anyone.", dialog(20));
        }
    }

    @Test
    public void addsRenamesAndDeletesGroups() throws Exception {
        signInToList("alice");
        menu("Add Group");
        // "friends" is refused although the group is named "Friends", so names clash regardless of
        // case.
        enter("friends");
        assertEquals("You already have a group named friends.", dialog(21));
        command("Back");
        waitForScreen(10);
        menu("Add Group");
        // A new group appears in the roster and the menu closes.
        enter("Family");
        waitFor(() -> groups().contains("Family") && canvas.getMenuId() == 0);
        select("Family");
        menu("Rename Group");
        // The renamed group keeps its sorted place between Friends and Work.
        enter("Home");
        waitFor(() -> groups().toString().equals("[Friends, Home, Work]") && canvas.getMenuId() == 0);
        select("Work");
        menu("Delete Group");
        // Work still holds Carol, so it cannot be deleted.
        assertEquals("Group must be empty and must not contain hidden contacts.", dialog(21));
        command("Back");
        // The first Back returns to menu 2 and the second closes it.
        waitFor(() -> canvas.getMenuId() == 2);
        command("Back");
        // Home is empty, so deleting it needs only the confirmation.
        select("Home");
        menu("Delete Group");
        assertEquals("You are about to delete the group \"Home\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> groups().toString().equals("[Friends, Work]") && canvas.getMenuId() == 0);
    }
}
