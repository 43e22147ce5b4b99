/*
 * Tests the contact list's contact actions from both ends. The client under test signs in and
 * drives menus and forms. Meanwhile a PeerClient for another user sends raw packets, or waits for
 * what the server forwards to it. Adding by username or by IM name, answering a request carol
 * sends, editing details, deleting, moving to a group and blocking each end in a wait on the
 * client's list, its pending requests or a dialog. groupId looks a group up by name on the list as
 * it stands at that moment.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.ChatServer.Packet;

/** The contact list's contact jobs: add, requests, details, delete, move, block. */
public class ContactEditTest extends PeerClient.Steps {
    /**
     * Names are compared exactly, case included. The method returns -1 when no current group has
     * the name.
     */
    private int groupId(String name) {
        for (Object g : screen.contactList.getGroups()) {
            if (name.equals(((ChatRoom) g).getName())) {
                return ((ChatRoom) g).getId();
            }
        }
        return -1;
    }

    @Test
    public void addsContactByUsernameAndTheyGetARequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("bob");
            menu("Add Contact");
            waitFor(() -> MainScreen.screenCode == 3);
            act("mig33");
            waitFor(() -> MainScreen.screenCode == 4);
            edit("mig33 Username", "Carol");
            act("Add Contact");
            waitFor(() -> listed("Carol") != null && MainScreen.screenCode == 10);
            // The name was typed as "Carol", but the contact's mig33 name comes back as "carol".
            assertEquals("carol", listed("Carol").getMig33Name());
            // carol's side must receive a packet of type 416 that carries "bob" in field 1.
            assertEquals("bob", carol.await(p -> p.type == 416).str(1));
        }
    }

    @Test
    public void addsContactByImName() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        signInToList("alice");
        signInToIm("MSN");
        assertTrue(MainScreen.msnEnabled);
        menu("Add Contact");
        waitFor(() -> MainScreen.screenCode == 3);
        act("MSN");
        type("dave@msn.example");
        waitFor(() -> listed("dave@msn.example") != null);
        assertEquals("dave@msn.example", listed("dave@msn.example").getMsnName());
    }

    /** Carol asks to add bob; bob, signed in, sees the request. */
    private void requestFromCarol(PeerClient carol) throws Exception {
        signInToList("bob");
        // carol sends packet 403 straight over her own connection, naming bob in field 57. bob's
        // signed-in client therefore receives an incoming request without a second client UI.
        carol.send(new Packet(403).add(57, "bob").addInt(2, -1).addByte(5, 0));
        waitFor(() -> MainScreen.screenCode == 8);
        // The request appears as an overlay form whose first field holds the prompt text.
        assertEquals("carol would like to add you as a contact.", screen.overlayForm.getFieldLabel(0));
    }

    @Test
    public void allowsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Allow");
            waitFor(() -> listed("Carol") != null && MainScreen.screenCode == 10);
            // Allowing clears the pending request as well as adding carol to bob's list.
            assertTrue(screen.pendingRequests.isEmpty());
            // bob now lets carol see that he is online.
            carol.await(p -> p.type == 420 && p.num(58, 99) == 1);
        }
    }

    @Test
    public void rejectsContactRequest() throws Exception {
        try (PeerClient carol = PeerClient.signIn(server, "carol")) {
            requestFromCarol(carol);
            act("Reject");
            waitFor(() -> screen.pendingRequests.isEmpty() && MainScreen.screenCode == 10);
            // Rejecting clears the request and leaves carol off the list.
            assertEquals(null, listed("Carol"));
        }
    }

    @Test
    public void viewsAndEditsDetails() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("View Details");
        waitFor(() -> MainScreen.screenCode == 9);
        // Field 0 of the details form holds the display name and field 1 the username.
        assertEquals("Carol", screen.currentForm.getFieldValue(0));
        assertEquals("carol", screen.currentForm.getFieldValue(1));
        edit("Display Name", "Caroline");
        edit("Mobile Number", "+61400000099");
        act("Save");
        waitFor(() -> listed("Caroline") != null && MainScreen.screenCode == 10);
        assertEquals("+61400000099", listed("Caroline").getMobileNumber());
        // Saving changes the display name and mobile number but leaves the username as it was.
        assertEquals("carol", listed("Caroline").getMig33Name());
    }

    @Test
    public void detailsWithoutDisplayNameAreNotSent() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("View Details");
        waitFor(() -> MainScreen.screenCode == 9);
        edit("Display Name", "");
        act("Save");
        assertEquals("Display Name is required.", dialog(21));
        command("Back");
        // Back from the error returns to the details form rather than the list, and Carol keeps
        // her old name.
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 9);
        assertTrue(listed("Carol") != null);
    }

    @Test
    public void deletesContact() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Delete Contact");
        assertEquals("You are about to delete \"Carol\" from your contact list.", dialog(22));
        command("Continue");
        // Carol leaves the list only after Continue is pressed on the confirmation dialog.
        waitFor(() -> listed("Carol") == null && screen.getMenuState() == 0);
    }

    @Test
    public void movesContactToGroup() throws Exception {
        signInToList("alice");
        selectContact("Carol");
        menu("Move to Group");
        waitFor(() -> screen.getMenuState() == 8);
        highlight("Friends");
        command("Finish");
        // groupId is looked up again on each check, so the wait passes only when Carol sits in the
        // Friends group and the menu has closed.
        waitFor(() -> listed("Carol") != null && listed("Carol").getGroupId() == groupId("Friends")
                && screen.getMenuState() == 0);
    }

    @Test
    public void blocksListsAndUnblocksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            // bob signed in before alice, so this waits until the list shows him with a presence
            // other than 99 before blocking him.
            waitFor(() -> listed("Bob").getPresence() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> MainScreen.screenCode == 6);
            menu("Block User");
            assertEquals("Are you sure you would like to block bob ?", dialog(22));
            command("Continue");
            assertEquals("bob has been blocked.", dialog(20));
            command("Continue");
            // bob sees alice go offline.
            bob.await(p -> p.type == 420 && p.num(58, 1) == 99);

            // RIGHT leaves the chat that FIRE opened, so the list's menu can reach Settings.
            press(Canvas.RIGHT);
            waitFor(() -> MainScreen.screenCode == 10);
            menu("Settings");
            choose("Blocked Users");
            waitFor(() -> screen.getMenuState() == 34);
            assertEquals("bob", activeMenu().getItemLabel(0));
            command("Unblock");
            assertEquals("bob has been unblocked.", dialog(20));
            command("Continue");
            waitFor(() -> screen.getMenuState() == 3);
            choose("Blocked Users");
            // Once the only blocked user is removed, Blocked Users shows a message instead of the
            // menu.
            assertEquals("You have not blocked anyone.", dialog(20));
        }
    }
}
