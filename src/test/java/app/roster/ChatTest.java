/*
 * Exercises one-to-one chats against PeerClient users signed in to the same server, plus Make
 * Call, Send SMS, Invite Friend and the MSN, Yahoo! and AIM entries of the account menu, all
 * through RosterTest helpers. Peers are opened in try-with-resources so each one is closed when
 * its test ends. Waits usually pair shown() with popup() so that both the screen and the open menu
 * have settled before the next action.
 */
package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.ui.PeerClient;

/** One-to-one chats; Make Call, Send SMS and Invite Friend; the IM gateways of Other IM. */
public class ChatTest extends RosterTest {
    @Test
    public void opensChatSendsAndReceivesReply() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            write("hello bob");
            // Bob receives the line with the sender's username in string field 5, and alice's own
            // chat shows it as "alice: hello bob".
            assertEquals("alice", bob.awaitLine("hello bob").str(5));
            assertTrue(lines(chat()).contains("alice: hello bob"));
            bob.say("alice", "hi alice");
            awaitLine("bob: hi alice");
        }
    }

    @Test
    public void switchesBetweenChatsAndClosesThem() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            openChat("Bob");
            // Right from a chat returns to the contact list on screen 10, from which a second chat
            // is opened.
            press(Canvas.RIGHT);
            waitFor(() -> shown() == 10);
            openChat("Carol");
            // Carol's chat takes index 1 after Bob's; Left and Right then move between the open
            // chats in that order.
            assertEquals(1, screen.rosterView.getActiveIndex());
            press(Canvas.LEFT);
            waitFor(() -> "Bob".equals(chat().getTitle()));
            press(Canvas.RIGHT);
            waitFor(() -> "Carol".equals(chat().getTitle()));
            menu("Close Chat");
            // Closing Carol's chat empties slot 1 and shows Bob's; closing Bob's as well returns
            // to the list with active index -1.
            waitFor(() -> "Bob".equals(chat().getTitle()) && popup() == 0);
            assertEquals(null, screen.rosterView.getChat(1));
            menu("Close Chat");
            waitFor(() -> shown() == 10 && screen.rosterView.getActiveIndex() == -1);
        }
    }

    @Test
    public void makesCall() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Make Call");
        waitFor(() -> shown() == 17);
        // Field index 1 of the general screen holds the origin number, prefilled before any edit.
        assertEquals("+61400000001", screen.generalScreen.getValue(1));
        edit("Destination Number", "+61400000002");
        act("Call");
        assertEquals("A call from +61400000001 to +61400000002 costs 0.10 per minute. Call now?", dialog(22));
        command("Continue");
        assertEquals("We are calling +61400000001 now. Answer to be connected to +61400000002.", dialog(20));
    }

    @Test
    public void sendsSms() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Send SMS");
        enter("see you at 8");
        enter("+61400000002");
        assertEquals("Your SMS has been sent to +61400000002.", dialog(20));
    }

    @Test
    public void invitesFriend() throws Exception {
        signInToList("alice");
        menu("Invite Friend");
        waitFor(() -> shown() == 23);
        edit("Mobile Number", "+61400000009");
        edit("Your name", "Alice");
        act("Invite");
        assertEquals("An invitation from Alice has been sent to +61400000009.", dialog(20));
    }

    @Test
    public void addsAndEditsImDetails() throws Exception {
        signInToList("alice");
        accountMenu("MSN");
        choose("Add/Edit IM");
        waitFor(() -> shown() == 22 && popup() == 0);
        edit("Username", "alice@msn.example");
        edit("Password", "pw");
        act("Save");
        // Save returns to screen 10 with popup 24 still open, so Add/Edit IM can be chosen again
        // at once.
        waitFor(() -> popup() == 24 && shown() == 10);
        assertTrue(ChatCanvas.msnSaved);
        choose("Add/Edit IM");
        waitFor(() -> shown() == 22 && popup() == 0);
        // Reopening the form shows the saved username at field index 1.
        assertEquals("alice@msn.example", screen.generalScreen.getValue(1));
    }

    @Test
    public void signsInAndOutOfEachIm() throws Exception {
        // Details are stored for all three services before sign-in, so each Sign In in the loop
        // has login data to use.
        storeIm("alice", 2, "alice@msn.example");
        storeIm("alice", 4, "alice_y");
        storeIm("alice", 3, "aliceaim");
        signInToList("alice");
        for (String service : new String[] {"MSN", "Yahoo!", "AIM"}) {
            accountMenu(service);
            choose("Sign In");
            // Each service is signed in and back out before the next, and its static flag is read
            // through enabled.
            waitFor(() -> popup() == 0 && shown() == 10 && enabled(service));
            accountMenu(service);
            choose("Sign Out");
            waitFor(() -> popup() == 0 && !enabled(service));
        }
    }

    @Test
    public void removesIm() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        signInToList("alice");
        accountMenu("MSN");
        choose("Remove IM");
        // Remove IM asks for confirmation first; msnSaved clears only after Continue.
        assertEquals("Removing MSN IM will remove all MSN contacts as well as your login details for that messenger.",
                dialog(22));
        command("Continue");
        waitFor(() -> popup() == 0 && shown() == 10 && !ChatCanvas.msnSaved);
    }

    /**
     * Maps a service name to its static ChatCanvas flag; any name other than "MSN" or "Yahoo!"
     * reads the AIM flag.
     */
    private static boolean enabled(String service) {
        return service.equals("MSN") ? ChatCanvas.msnChatEnabled
                : service.equals("Yahoo!") ? ChatCanvas.yahooChatEnabled : ChatCanvas.aimChatEnabled;
    }
}
