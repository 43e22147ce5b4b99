/*
 * Tests chatting in the client: one-to-one chats, group chats, and chat rooms that are listed,
 * paged, searched, created, joined and left, with members kicked or messaged privately. Peer
 * clients signed in to the test server play the other users; they send packets and await the ones
 * the client causes. Meanwhile the tests drive alice's UI and poll the canvas's menu id, screen id
 * and chat lines. Helpers read the active menu's labels, open the room list from the roster's
 * rooms row, and put bob and alice into the same room.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/** One-to-one chats, group chats and chat rooms. */
public class ChatRoomTest extends ProtocolTest {
    /**
     * Labels come in menu order, so the list's toString gives strings like "[bob, alice]" that
     * tests compare exactly.
     */
    private List<String> items() throws Exception {
        MenuForm menu = activeMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getSize(); i++) {
            labels.add(menu.getItemLabel(i));
        }
        return labels;
    }

    /** From the contact list's chat rooms row: Open Chat Rooms. */
    private void openRooms() throws Exception {
        // Moves the roster selection until the selected row has type 3, the row labelled here as
        // the rooms row.
        seek(() -> canvas.rosterModel.getItem(canvas.rosterModel.getSelectedIndex()).getType() == 3,
                () -> canvas.rosterModel.getSelectedIndex(), "rooms row");
        menu("Open Chat Rooms");
        // Menu id 7 is the one the room tests then read with items().
        waitFor(() -> canvas.getMenuId() == 7);
    }

    /** bob enters the Lobby, then alice from the room list. */
    private String bothInLobby(PeerClient bob) throws Exception {
        // bob enters first with a type-703 packet naming the room.
        bob.send(new Packet(703).add(1, "Lobby"));
        // The room id comes back in field 1 of the type-708 reply and is returned so bob can post
        // into the room.
        String roomId = bob.await(p -> p.type == 708).str(1);
        signInToList("alice");
        openRooms();
        choose("Lobby");
        waitFor(() -> ChatCanvas.screenId == 6 && "Lobby".equals(chat().getTitle()));
        // The welcome line counts two people, which shows both users are in the room.
        awaitLine("Welcome to Lobby. 2 people are here.");
        return roomId;
    }

    @Test
    public void chatsSwitchesAndClosesChats() throws Exception {
        // Try-with-resources closes both peers even when an assertion fails.
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            openChat("Bob");
            write("hello bob");
            // Field 5 of the line bob receives names the sender.
            assertEquals("alice", bob.awaitLine("hello bob").str(5));
            assertTrue(lines(chat()).contains("alice: hello bob"));
            bob.say("alice", "hi alice");
            awaitLine("bob: hi alice");
            // RIGHT leaves the chat for screen 10, from which Carol's chat opens as a second chat.
            press(Canvas.RIGHT);
            waitForScreen(10);
            openChat("Carol");
            // LEFT and RIGHT switch between the two open chats, checked by title.
            press(Canvas.LEFT);
            waitFor(() -> "Bob".equals(chat().getTitle()));
            press(Canvas.RIGHT);
            waitFor(() -> "Carol".equals(chat().getTitle()));
            // Closing Carol's chat falls back to Bob's with no menu open.
            menu("Close Chat");
            waitFor(() -> "Bob".equals(chat().getTitle()) && canvas.getMenuId() == 0);
            // The roster view no longer has a member at index 1 once the second chat is closed.
            assertNull(canvas.rosterView.getMember(1));
        }
    }

    @Test
    public void aLineToAUserGoneOfflineIsAnError() throws Exception {
        // Not in a try block, since closing bob part way through is the case under test.
        PeerClient bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openChat("Bob");
        bob.close();
        // The line is written only after Bob's status reads 99, so the send happens with him gone.
        waitFor(() -> contact("Bob").getStatus() == 99);
        write("are you there");
        assertEquals("bob is not online. The message was not delivered.", dialog(21));
        command("Back");
        waitForScreen(6);
    }

    @Test
    public void listsPagesSearchesAndCreatesRooms() throws Exception {
        signInToList("alice");
        openRooms();
        // The first page starts with Lobby and ends with Create Room.
        assertEquals("Lobby", items().get(0));
        assertEquals("Create Room", items().get(items().size() - 1));
        // More Rooms adds a Next Page entry; the next page starts with Movies and offers Previous
        // Page, and Back returns to the first page.
        choose("More Rooms");
        waitFor(() -> canvas.getMenuId() == 7 && items().contains("Next Page"));
        choose("Next Page");
        waitFor(() -> canvas.getMenuId() == 7 && "Movies".equals(items().get(0)));
        assertTrue(items().contains("Previous Page"));
        command("Back");
        waitFor(() -> canvas.getMenuId() == 7 && "Lobby".equals(items().get(0)) && items().contains("Search"));
        choose("Search");
        waitForScreen(34);
        // "zzz" matches no room and gives an error; after Back the partial name "foot" yields
        // exactly one room.
        edit("Room Name", "zzz");
        act("Search");
        assertEquals("No chat rooms found.", dialog(21));
        command("Back");
        edit("Room Name", "foot");
        act("Search");
        waitFor(() -> canvas.getMenuId() == 7 && "[Football]".equals(items().toString()));
        command("Back");
        waitFor(() -> canvas.getMenuId() == 7 && items().contains("Create Room"));
        choose("Create Room");
        waitForScreen(11);
        edit("Room Name", "Chess");
        act("Create");
        waitFor(() -> ChatCanvas.screenId == 6 && "Chess".equals(chat().getTitle()));
        // Creating a room opens it at once with role 3 and only the creator inside.
        assertEquals(3, chat().getRole());
        awaitLine("Welcome to Chess. 1 person is here.");
    }

    @Test
    public void joinsARoomChatsListsMembersAndLeaves() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            String roomId = bothInLobby(bob);
            write("hi room");
            assertEquals("alice", bob.awaitLine("hi room").str(5));
            // bob posts into the room with a type-750 packet carrying the room id in field 1 and
            // the text in field 4.
            bob.send(new Packet(750).add(1, roomId).add(4, "hello alice").addByte(7, 3));
            awaitLine("bob: hello alice");
            // The member list shows bob before alice.
            menu("View User's Profile");
            waitFor(() -> canvas.getMenuId() == 33);
            assertEquals("[bob, alice]", items().toString());
            // Back goes from menu 33 to 29, and a second Back closes the menu before Leave Room.
            command("Back");
            waitFor(() -> canvas.getMenuId() == 29);
            command("Back");
            menu("Leave Room");
            // After leaving, the list screen is shown with nothing focused, and bob sees the
            // departure line.
            waitFor(() -> ChatCanvas.screenId == 10 && canvas.rosterView.getFocusIndex() == -1);
            bob.awaitLine("alice has left.");
        }
    }

    @Test
    public void startsAPrivateChatWithAMemberAndKicksAnother() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            // carol enters after alice, so alice is in the room to kick her.
            bothInLobby(bob);
            carol.send(new Packet(703).add(1, "Lobby"));
            awaitLine("carol has entered.");
            menu("Kick User");
            waitFor(() -> canvas.getMenuId() == 30);
            choose("carol");
            awaitLine("carol has been kicked.");
            // The kicked user receives a type-712 packet whose field 3 holds the notice.
            assertEquals("You have been kicked from Lobby by alice.", carol.await(p -> p.type == 712).str(3));
            menu("Private Chat");
            waitFor(() -> canvas.getMenuId() == 31);
            // With carol gone, the private chat menu offers only Enter Username and bob.
            assertEquals("[Enter Username, bob]", items().toString());
            choose("bob");
            waitFor(() -> ChatCanvas.screenId == 6 && chat().getRole() == 1 && "bob".equals(chat().getUsername()));
            write("psst");
            // The line bob receives carries 1 in field 7.
            assertEquals(1, bob.awaitLine("psst").num(7, 0));
        }
    }

    @Test
    public void invitesAUserIntoAGroupChat() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            // Waits for Carol's status to leave 99 before the invite menu is opened.
            waitFor(() -> contact("Carol").getStatus() != 99);
            openChat("Bob");
            menu("Invite User");
            waitFor(() -> canvas.getMenuId() == 32);
            choose("carol");
            // Inviting turns the chat into role 2.
            waitFor(() -> chat().getRole() == 2);
            awaitLine("carol has been invited.");
            // Both the invited user and the existing partner receive a type-756 packet.
            assertEquals("alice invited you to a group chat.", carol.await(p -> p.type == 756).str(3));
            bob.await(p -> p.type == 756);
        }
    }
}
