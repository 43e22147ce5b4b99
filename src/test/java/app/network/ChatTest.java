/*
 * Drives chats, chat rooms, the phone actions and the IM account menus of the client, with peer
 * clients signed in through the test server on the other side. Each step is chosen by a menu or
 * command label. The tests then wait on ChatCanvas.screenState and the menu state before reading
 * the open chat, the current PopupMenu's labels, or packets the peers await. The room tests share
 * bothInLobby, which puts a peer in the room first, so the client joins a room where two people
 * are present.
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

/** Chats, chat rooms, Make Call / Send SMS / Invite Friend, and the IM gateways of Other IM. */
public class ChatTest extends NetworkTest {
    @Test
    public void chatsSendReceiveSwitchAndClose() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            openChat("Bob");
            write("hello bob");
            // Field 5 of the line the peer receives names the client's account as the sender; the
            // peer's reply shows in the client prefixed with the peer's name.
            assertEquals("alice", bob.awaitLine("hello bob").str(5));
            bob.say("alice", "hi alice");
            awaitLine("bob: hi alice");
            // RIGHT from a chat returns to the list; opening a second chat selects tab 1, and LEFT
            // and RIGHT then switch between the two tabs.
            press(Canvas.RIGHT);
            waitFor(() -> ChatCanvas.screenState == 10);
            openChat("Carol");
            assertEquals(1, screen.chatTabs.getSelected());
            press(Canvas.LEFT);
            waitFor(() -> "Bob".equals(chat().getTitle()));
            press(Canvas.RIGHT);
            waitFor(() -> "Carol".equals(chat().getTitle()));
            menu("Close Chat");
            // Closing the second chat falls back to the first one and leaves tab 1 empty.
            waitFor(() -> "Bob".equals(chat().getTitle()) && screen.getMenuState() == 0);
            assertEquals(null, screen.chatTabs.getItem(1));
        }
    }

    private List<String> items() throws Exception {
        // Labels of the current popup, in display order.
        PopupMenu m = currentDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            labels.add(m.labelAt(i));
        }
        return labels;
    }

    private void openRooms() throws Exception {
        // Selects the first row of target type 3 before asking for the rooms, then waits for menu
        // state 7.
        selectRow(p -> p.getTargetType() == 3);
        menu("Open Chat Rooms");
        waitFor(() -> screen.getMenuState() == 7);
    }

    private String bothInLobby(PeerClient bob) throws Exception {
        // The peer sends a type 703 packet naming Lobby and takes the room id from field 1 of the
        // type 708 packet it gets back. Because the peer is there first, the client's welcome
        // counts two people.
        bob.send(new Packet(703).add(1, "Lobby"));
        String roomId = bob.await(p -> p.type == 708).str(1);
        signInToList("alice");
        openRooms();
        choose("Lobby");
        waitFor(() -> ChatCanvas.screenState == 6 && "Lobby".equals(chat().getTitle()));
        awaitLine("Welcome to Lobby. 2 people are here.");
        // The room id lets a peer post into the room directly.
        return roomId;
    }

    @Test
    public void listsRoomsAndPagesThroughMoreRooms() throws Exception {
        signInToList("alice");
        openRooms();
        // The first page holds nine entries, with Lobby first and Create Room last at index 8.
        assertEquals("Lobby", items().get(0));
        assertEquals(9, items().size());
        assertEquals("Create Room", items().get(8));
        // More Rooms keeps Lobby first but adds Next Page; Next Page then starts with Movies and
        // offers Previous Page.
        choose("More Rooms");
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
        waitFor(() -> ChatCanvas.screenState == 34);
        edit("Room Name", "foot");
        act("Search");
        waitFor(() -> screen.getMenuState() == 7);
        // The test expects "foot" to find only Football, so the search ignores case and matches
        // part of a name.
        assertEquals("[Football]", items().toString());
    }

    @Test
    public void createsRoom() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Create Room");
        waitFor(() -> ChatCanvas.screenState == 11);
        edit("Room Name", "Chess");
        act("Create");
        waitFor(() -> ChatCanvas.screenState == 6 && "Chess".equals(chat().getTitle()));
        // A created room opens as a chat of type 3 with the creator alone in it.
        assertEquals(3, chat().getType());
        awaitLine("Welcome to Chess. 1 person is here.");
    }

    @Test
    public void kicksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Kick User");
            waitFor(() -> screen.getMenuState() == 30);
            choose("bob");
            awaitLine("bob has been kicked.");
            // The kicked peer gets a type 712 packet whose field 3 names the room and who kicked
            // it.
            assertEquals("You have been kicked from Lobby by alice.", bob.await(p -> p.type == 712).str(3));
        }
    }

    @Test
    public void joinsRoomChatsListsMembersAndLeaves() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            String roomId = bothInLobby(bob);
            // The peer sees the client enter before the client writes.
            bob.awaitLine("alice has entered.");
            write("hi room");
            assertEquals("alice", bob.awaitLine("hi room").str(5));
            // The peer posts into the room with a type 750 packet that carries the room id from
            // bothInLobby.
            bob.send(new Packet(750).add(1, roomId).add(4, "hello alice").addByte(7, 3));
            awaitLine("bob: hello alice");
            menu("View User's Profile");
            waitFor(() -> screen.getMenuState() == 33);
            // The member list shows the peer first, then the client.
            assertEquals("[bob, alice]", items().toString());
            command("Back");
            choose("Leave Room");
            // Leaving returns to the list with no chat tab selected, and the peer sees the client
            // leave.
            waitFor(() -> ChatCanvas.screenState == 10 && screen.chatTabs.getSelected() == -1);
            bob.awaitLine("alice has left.");
        }
    }

    @Test
    public void startsPrivateChatWithMember() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Private Chat");
            waitFor(() -> screen.getMenuState() == 31);
            // The private chat menu starts with Enter Username, followed by the other member.
            assertEquals("[Enter Username, bob]", items().toString());
            choose("bob");
            waitFor(() -> ChatCanvas.screenState == 6 && chat().getType() == 1 && "bob".equals(chat().getName()));
            write("psst");
            // A private chat opens as type 1 named after the member; the line the peer receives
            // carries 1 in field 7.
            assertEquals(Integer.valueOf(1), Integer.valueOf(bob.awaitLine("psst").num(7, 0)));
        }
    }

    @Test
    public void invitesUserIntoGroupChat() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            // Waits until both contacts show a status other than 99 before opening the chat.
            waitFor(() -> listed("Bob").getMig33Status() != 99 && listed("Carol").getMig33Status() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> ChatCanvas.screenState == 6);
            menu("Invite User");
            waitFor(() -> screen.getMenuState() == 32);
            choose("carol");
            // Inviting the third account turns the chat into type 2, and both peers get a type 756
            // packet.
            waitFor(() -> chat().getType() == 2);
            awaitLine("carol has been invited.");
            assertEquals("alice invited you to a group chat.", carol.await(p -> p.type == 756).str(3));
            bob.await(p -> p.type == 756);
        }
    }

    @Test
    public void makesCallSendsSmsAndInvitesAFriend() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Make Call");
        waitFor(() -> ChatCanvas.screenState == 17);
        // Field 1 of the call form starts out holding the client's own number.
        assertEquals("+61400000001", screen.currentScreen.valueAt(1));
        edit("Destination Number", "+61400000002");
        act("Call");
        // The cost prompt comes as dialog 22 titled Make Call, and the call notice that follows
        // Continue comes as dialog 20.
        assertEquals("A call from +61400000001 to +61400000002 costs 0.10 per minute. Call now?", dialog(22));
        assertEquals("Make Call", title(currentDialog()));
        command("Continue");
        assertEquals("We are calling +61400000001 now. Answer to be connected to +61400000002.", dialog(20));
        command("Continue");
        command("Back");
        choose("Send SMS");
        // Send SMS asks for the text first and the number second.
        enter("see you at 8");
        enter("+61400000002");
        assertEquals("Your SMS has been sent to +61400000002.", dialog(20));
        assertEquals("Info", title(currentDialog()));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 10);
        menu("Invite Friend");
        waitFor(() -> ChatCanvas.screenState == 23);
        edit("Mobile Number", "+61400000009");
        edit("Your name", "Alice");
        act("Invite");
        assertEquals("An invitation from Alice has been sent to +61400000009.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0);
    }

    @Test
    public void addsAndEditsImDetails() throws Exception {
        signInToList("alice");
        accountMenu("MSN");
        choose("Add/Edit IM");
        // The setup form opens with no menu showing and is titled after the service.
        waitFor(() -> ChatCanvas.screenState == 22 && screen.getMenuState() == 0);
        assertEquals("MSN Setup", screen.currentScreen.title);
        edit("Username", "alice@msn.example");
        edit("Password", "pw");
        act("Save");
        waitFor(() -> screen.getMenuState() == 24 && ChatCanvas.screenState == 10);
        // Saving sets msnSaved and enables item 4 of the account menu; reopening the form shows
        // the saved username in field 1.
        assertTrue(ChatCanvas.msnSaved);
        assertFalse(currentDialog().isItemDisabled(4));
        choose("Add/Edit IM");
        waitFor(() -> ChatCanvas.screenState == 22 && screen.getMenuState() == 0);
        assertEquals("alice@msn.example", screen.currentScreen.valueAt(1));
    }

    @Test
    public void signsInAndOutOfEachIm() throws Exception {
        // Stores details for the three services, then signs in and out of each in turn, checking
        // its static enabled flag both ways.
        storeIm("alice", 2, "alice@msn.example");
        storeIm("alice", 4, "alice_y");
        storeIm("alice", 3, "aliceaim");
        signInToList("alice");
        String[] services = {"MSN", "Yahoo!", "AIM"};
        for (String service : services) {
            signInToIm(service);
            assertTrue(service, enabled(service));
            accountMenu(service);
            choose("Sign Out");
            // service is a new variable on each loop pass, so the lambda may capture it.
            waitFor(() -> screen.getMenuState() == 0 && !enabled(service));
        }
    }

    @Test
    public void removesIm() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        signInToList("alice");
        assertTrue(ChatCanvas.msnSaved);
        accountMenu("MSN");
        choose("Remove IM");
        // The warning says the service's contacts and login details go too; after Continue the
        // saved flag clears and item 4 is disabled again.
        assertEquals("Removing MSN IM will remove all MSN contacts as well as your login details for that messenger.",
                dialog(22));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 10 && !ChatCanvas.msnSaved);
        accountMenu("MSN");
        assertTrue(currentDialog().isItemDisabled(4));
    }

    private static boolean enabled(String service) {
        // Maps a service label to its static enabled flag; any label other than the first two
        // gives the third flag.
        return service.equals("MSN") ? ChatCanvas.msnEnabled
                : service.equals("Yahoo!") ? ChatCanvas.yahooEnabled : ChatCanvas.aimEnabled;
    }
}
