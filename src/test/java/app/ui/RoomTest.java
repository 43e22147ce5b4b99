/*
 * Drives the client's chat-room features through its menus while scripted peers, signed in as
 * other users, act in the same rooms. The private helpers build the shared path: the contact
 * list's room row opens the room list, and bothInLobby puts bob and then alice in the Lobby. The
 * member, kick, leave and private-chat tests all start from there. Each peer is closed by
 * try-with-resources, so its session ends with its test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.ChatServer.Packet;

/** Chat rooms: the lists, search, create, join and chat, members, private chat, kick, invite, leave. */
public class RoomTest extends PeerClient.Steps {
    /**
     * Reads the labels afresh on every call, so a caller inside waitFor sees the menu as it is at
     * that moment.
     */
    private List<String> items() throws Exception {
        Menu m = activeMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < m.getItemCount(); i++) {
            labels.add(m.getItemLabel(i));
        }
        return labels;
    }

    /** From the contact list's Chat Rooms row: Open Chat Rooms. */
    private void openRooms() throws Exception {
        // Row kind 3 is the Chat Rooms row; the selection is moved there by key presses, so this
        // works from any starting row.
        selectRow(p -> p.getKind() == 3);
        menu("Open Chat Rooms");
        waitFor(() -> screen.getMenuState() == 7);
    }

    /** bob enters the Lobby, then alice, from the room list; returns bob's room id. */
    private String bothInLobby(PeerClient bob) throws Exception {
        // bob enters first, so the welcome alice sees counts two people; bob's reply of type 708
        // carries the room id in field 1, which joinsRoomAndChats needs to address the room.
        bob.send(new Packet(703).add(1, "Lobby"));
        String roomId = bob.await(p -> p.type == 708).str(1);
        signInToList("alice");
        openRooms();
        choose("Lobby");
        waitFor(() -> MainScreen.screenCode == 6 && "Lobby".equals(chat().getTitle()));
        awaitLine("Welcome to Lobby. 2 people are here.");
        return roomId;
    }

    @Test
    public void opensChatRooms() throws Exception {
        signInToList("alice");
        openRooms();
        List<String> items = items();
        assertEquals("Lobby", items.get(0));
        assertEquals(9, items.size());
        assertEquals("Create Room", items.get(8));
    }

    @Test
    public void pagesThroughMoreRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("More Rooms");
        // State 7 alone would still match the list shown before More Rooms, so the Next Page item
        // marks that the new list has arrived.
        waitFor(() -> screen.getMenuState() == 7 && items().contains("Next Page"));
        assertEquals("Lobby", items().get(0));
        choose("Next Page");
        waitFor(() -> screen.getMenuState() == 7 && "Movies".equals(items().get(0)));
        assertTrue(items().contains("Previous Page"));
    }

    @Test
    public void searchesRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Search");
        waitFor(() -> MainScreen.screenCode == 34);
        edit("Room Name", "foot");
        act("Search");
        waitFor(() -> screen.getMenuState() == 7);
        // A lower-case part of the name is enough to find Football, and it is the only result.
        assertEquals("Football", items().get(0));
        assertEquals(1, items().size());
    }

    @Test
    public void searchNeedsANameAndTellsWhenNothingIsFound() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Search");
        waitFor(() -> MainScreen.screenCode == 34);
        // With the field left empty, the form gives the error dialog; Back returns to it for the
        // second try.
        act("Search");
        assertEquals("Room Name is required.", dialog(21));
        command("Back");
        edit("Room Name", "zzz");
        act("Search");
        assertEquals("No chat rooms found.", dialog(21));
    }

    @Test
    public void createsRoom() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Create Room");
        waitFor(() -> MainScreen.screenCode == 11);
        edit("Room Name", "Chess");
        act("Create");
        waitFor(() -> MainScreen.screenCode == 6 && "Chess".equals(chat().getTitle()));
        // A newly created room opens as a chat of type 3, and its welcome counts alice alone.
        assertEquals(3, chat().getType());
        awaitLine("Welcome to Chess. 1 person is here.");
    }

    @Test
    public void joinsRoomAndChats() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            String roomId = bothInLobby(bob);
            bob.awaitLine("alice has entered.");
            write("hi room");
            assertEquals("alice", bob.awaitLine("hi room").str(5));
            // bob addresses the room by the id from bothInLobby; field 7 holds 3, the same number
            // as a room chat's type, and alice's chat shows the line as sender: text.
            bob.send(new Packet(750).add(1, roomId).add(4, "hello alice").addByte(7, 3));
            awaitLine("bob: hello alice");
        }
    }

    @Test
    public void listsMembers() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("View User's Profile");
            waitFor(() -> screen.getMenuState() == 33);
            // The members are expected in the order they entered: bob first, then alice.
            assertEquals("[bob, alice]", items().toString());
        }
    }

    @Test
    public void startsPrivateChatWithMember() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Private Chat");
            waitFor(() -> screen.getMenuState() == 31);
            // The first item lets a name be typed; the rest are the other members, so alice does
            // not list herself.
            assertEquals("[Enter Username, bob]", items().toString());
            choose("bob");
            waitFor(() -> MainScreen.screenCode == 6 && chat().getType() == 1 && "bob".equals(chat().getName()));
            write("psst");
            // Field 7 of bob's copy must be 1, the same number as the private chat's type checked
            // above.
            assertEquals(Integer.valueOf(1), Integer.valueOf(bob.awaitLine("psst").num(7, 0)));
        }
    }

    @Test
    public void kicksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Kick User");
            waitFor(() -> screen.getMenuState() == 30);
            choose("bob");
            awaitLine("bob has been kicked.");
            assertEquals("You have been kicked from Lobby by alice.", bob.await(p -> p.type == 712).str(3));
        }
    }

    @Test
    public void leavesRoom() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Leave Room");
            // Leaving returns to the contact list (screen 10) with no chat selected, which the
            // selection -1 shows.
            waitFor(() -> MainScreen.screenCode == 10 && screen.rosterView.getSelection() == -1);
            bob.awaitLine("alice has left.");
        }
    }

    @Test
    public void invitesUserIntoGroupChat() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            // Both peers must show online (presence other than 99) before the chat is opened and
            // carol is invited.
            waitFor(() -> listed("Bob").getPresence() != 99 && listed("Carol").getPresence() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> MainScreen.screenCode == 6);
            menu("Invite User");
            waitFor(() -> screen.getMenuState() == 32);
            choose("carol");
            // The invite turns the one-to-one chat into type 2, and both bob and carol then get a
            // packet of type 756.
            waitFor(() -> chat().getType() == 2);
            awaitLine("carol has been invited.");
            assertEquals("alice invited you to a group chat.", carol.await(p -> p.type == 756).str(3));
            bob.await(p -> p.type == 756);
        }
    }
}
