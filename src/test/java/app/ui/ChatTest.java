/*
 * Drives the client under test as alice against peers signed in to the same server through
 * PeerClient. The tests cover opening a chat from the list, writing a line and seeing the peer
 * receive it, reading a reply, and moving between two open chats with the left and right keys.
 * They also close chats and show the error that comes back once the peer has left. Each step waits
 * on the client's shared screen state, except where a test checks that nothing happens.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.Midlets;

/** One-to-one chats: open from the list, send, receive, switch tabs, close. */
public class ChatTest extends PeerClient.Steps {
    @Test
    public void opensChatSendsAndReceivesReply() throws Exception {
        // Closing bob at the end of the block takes him offline, so the next test does not find
        // him signed in.
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            write("hello bob");
            // The packet bob receives must hold "alice" in field 5, so the line is checked from
            // the receiving side as well as in alice's own chat.
            assertEquals("alice", bob.awaitLine("hello bob").str(5));
            assertTrue(lines(chat()).contains("alice: hello bob"));
            bob.say("alice", "hi alice");
            awaitLine("bob: hi alice");
        }
    }

    @Test
    public void switchesBetweenChatsAndClosesOne() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            openChat("Bob");
            press(Canvas.RIGHT);
            waitFor(() -> MainScreen.screenCode == 10);
            openChat("Carol");
            // Carol's chat is the second one opened, so the roster view selects index 1.
            assertEquals(1, screen.rosterView.getSelection());
            press(Canvas.LEFT);
            waitFor(() -> "Bob".equals(chat().getTitle()));
            press(Canvas.RIGHT);
            waitFor(() -> "Carol".equals(chat().getTitle()));
            menu("Close Chat");
            waitFor(() -> "Bob".equals(chat().getTitle()) && screen.getMenuState() == 0);
            // Once Carol's chat is closed, index 1 of the roster view holds no contact, and only
            // Bob's chat is left.
            assertEquals(null, screen.rosterView.getContact(1));
            menu("Close Chat");
            // Closing the last chat leaves the roster view with no selection (-1).
            waitFor(() -> MainScreen.screenCode == 10 && screen.rosterView.getSelection() == -1);
        }
    }

    @Test
    public void lineToUserGoneOfflineShowsServerError() throws Exception {
        PeerClient bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openChat("Bob");
        // bob is closed before alice writes, so the server finds him offline and answers with the
        // error text instead of delivering the line.
        bob.close();
        write("are you there");
        assertEquals("bob is not online. The message was not delivered.", dialog(21));
        assertEquals("Error", title(activeMenu()));
        command("Back");
        // Back from the error returns to the chat with no menu open.
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 6);
    }

    @Test
    public void blankLineIsNotSent() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            command("Write");
            waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
            ((TextBox) Midlets.current(midlet)).setString("   ");
            command("Send");
            // Dropping a blank line changes no state the test could wait for, so it pauses for a
            // fixed time. It then checks that the text box is still shown and the chat is empty.
            Thread.sleep(500);
            assertTrue(Midlets.current(midlet) instanceof TextBox);
            assertTrue(lines(chat()).isEmpty());
        }
    }
}
