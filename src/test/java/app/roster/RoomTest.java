/*
 * Drives the signed-in client through the chat room screens. Each test starts from the HTTP login
 * in signInToList and reads room menus through the labels of the active Menu. Tests that need a
 * second occupant sign bob in with a PeerClient, which sends Packet objects to the server and
 * waits for replies. bothInLobby makes bob join Lobby before alice comes in through the UI, so the
 * welcome line counts two people. Assertions then check both sides: alice's chat lines through
 * awaitLine, and bob's received packets through await or awaitLine.
 */
package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/** Chat rooms: the list, More Rooms, Search, Create, joining, members, Private Chat, Kick, Leave, Invite. */
public class RoomTest extends RosterTest {
    /**
     * Copies the labels of the drawn menu in display order, so tests can compare positions and
     * counts. The list is a snapshot and must be read again after the menu changes. With no active
     * menu the loop throws, which waitFor treats as not yet true.
     */
    private List<String> items() throws Exception {
        Menu m = activeMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < m.getItemCount(); i++) {
            labels.add(m.getLabel(i));
        }
        return labels;
    }

    /**
     * seek moves the contact-list cursor until it rests on a row of type 3, and the rooms list is
     * opened from the menu on that row. Later steps read items only after page state 7 is reached.
     */
    private void openRooms() throws Exception {
        selectRow(p -> p.type() == 3);
        menu("Open Chat Rooms");
        waitFor(() -> popup() == 7);
    }

    /**
     * bob joins first by sending packet 703 with "Lobby" in field 1. The room id comes from field
     * 1 of the first 708 packet he gets back. Because he is already inside, alice's welcome says 2
     * people. The id is returned so a test can address packets to the room.
     */
    private String bothInLobby(PeerClient bob) throws Exception {
        bob.send(new Packet(703).add(1, "Lobby"));
        String roomId = bob.await(p -> p.type == 708).str(1);
        signInToList("alice");
        openRooms();
        choose("Lobby");
        waitFor(() -> shown() == 6 && "Lobby".equals(chat().getTitle()));
        awaitLine("Welcome to Lobby. 2 people are here.");
        return roomId;
    }

    @Test
    public void opensChatRooms() throws Exception {
        signInToList("alice");
        openRooms();
        List<String> items = items();
        // The seeded list has exactly nine entries: Lobby at index 0 and Create Room at index 8,
        // the last.
        assertEquals("Lobby", items.get(0));
        assertEquals(9, items.size());
        assertEquals("Create Room", items.get(8));
    }

    @Test
    public void pagesThroughMoreRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("More Rooms");
        // A Next Page item marks the paged view. Its first page still opens with Lobby, while
        // paging forward puts Movies at the head and adds Previous Page.
        waitFor(() -> popup() == 7 && items().contains("Next Page"));
        assertEquals("Lobby", items().get(0));
        choose("Next Page");
        waitFor(() -> popup() == 7 && "Movies".equals(items().get(0)));
        assertTrue(items().contains("Previous Page"));
    }

    @Test
    public void searchesRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Search");
        waitFor(() -> shown() == 34);
        edit("Room Name", "foot");
        act("Search");
        waitFor(() -> popup() == 7);
        // "foot" matches only Football, so the result menu holds that single item.
        assertEquals("Football", items().get(0));
        assertEquals(1, items().size());
    }

    @Test
    public void createsRoom() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Create Room");
        waitFor(() -> shown() == 11);
        edit("Room Name", "Chess");
        act("Create");
        waitFor(() -> shown() == 6 && "Chess".equals(chat().getTitle()));
        // A created room opens as a chat of type 3, and its welcome counts only its creator.
        assertEquals(3, chat().getChatType());
        awaitLine("Welcome to Chess. 1 person is here.");
    }

    @Test
    public void joinsRoomAndChats() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            String roomId = bothInLobby(bob);
            bob.awaitLine("alice has entered.");
            write("hi room");
            // Field 5 of the packet that carries alice's line to bob names her as the sender.
            assertEquals("alice", bob.awaitLine("hi room").str(5));
            // bob's line goes to the room id with its text in field 4 and byte field 7 set to 3.
            // That is the value createsRoom reads as a room chat's type, and alice shows it in the
            // "sender: text" form.
            bob.send(new Packet(750).add(1, roomId).add(4, "hello alice").addByte(7, 3));
            awaitLine("bob: hello alice");
        }
    }

    @Test
    public void listsMembers() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("View User's Profile");
            waitFor(() -> popup() == 33);
            // toString of the List compares both the names and their order: bob before alice.
            assertEquals("[bob, alice]", items().toString());
        }
    }

    @Test
    public void startsPrivateChatWithMember() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Private Chat");
            waitFor(() -> popup() == 31);
            // The private chat menu starts with an Enter Username item, and the room's other
            // member follows it. alice herself is not offered.
            assertEquals("[Enter Username, bob]", items().toString());
            choose("bob");
            // Choosing a member opens a separate chat of type 1 named after that member, replacing
            // the room as the active chat.
            waitFor(() -> shown() == 6 && chat().getChatType() == 1 && "bob".equals(chat().getName()));
            write("psst");
            // The line bob receives carries 1 in field 7, the same value as the type of the chat
            // alice now has open.
            assertEquals(Integer.valueOf(1), Integer.valueOf(bob.awaitLine("psst").num(7, 0)));
        }
    }

    @Test
    public void kicksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Kick User");
            waitFor(() -> popup() == 30);
            choose("bob");
            awaitLine("bob has been kicked.");
            // bob learns of the kick from a 712 packet whose field 3 holds the notice text.
            assertEquals("You have been kicked from Lobby by alice.", bob.await(p -> p.type == 712).str(3));
        }
    }

    @Test
    public void leavesRoom() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Leave Room");
            // After leaving, alice is back on screen 10 with no active chat (index -1).
            waitFor(() -> shown() == 10 && screen.rosterView.getActiveIndex() == -1);
            bob.awaitLine("alice has left.");
        }
    }

    @Test
    public void invitesUserIntoGroupChat() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            // Carol's row must exist with a presence other than 99, the same readiness that
            // openChat waits for. Until the row appears, listed returns null and the check counts
            // as false.
            waitFor(() -> listed("Carol").getPresence() != 99);
            openChat("Bob");
            menu("Invite User");
            waitFor(() -> popup() == 32);
            choose("carol");
            // Inviting a third user turns alice's one-to-one chat with Bob into a chat of type 2.
            waitFor(() -> chat().getChatType() == 2);
            awaitLine("carol has been invited.");
            // Both the invitee and the existing partner receive a 756 packet, and carol's carries
            // the invitation text in field 3.
            assertEquals("alice invited you to a group chat.", carol.await(p -> p.type == 756).str(3));
            bob.await(p -> p.type == 756);
        }
    }
}
