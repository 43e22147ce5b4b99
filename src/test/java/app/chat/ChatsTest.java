/*
 * Each test signs alice in through the MIDlet and checks one feature from start to finish against
 * the server. For the other side it uses PeerClient sessions for bob and carol connected straight
 * to the server, which wait for packets and lines that alice sends and send their own back. Room
 * tests share bothInLobby, which puts bob in Lobby before alice joins. IM tests store account
 * details either by storeIm before login or through the MIDlet's setup form.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;

import app.ui.PeerClient;
import chatserver.ChatServer.Packet;
import org.junit.Test;

/** Chats, chat rooms, IM gateways and the call, SMS and invite services. */
public class ChatsTest extends ChatMidletTest {
    @Test
    public void opensChatSendsAndReceives() throws Exception {
        // Bob is signed in before alice, so openChat can see him with a presence other than 99.
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            openChat("Bob");
            write("hello bob");
            // Field 5 of the line bob receives holds the sender's name.
            assertEquals("alice", bob.awaitLine("hello bob").str(5));
            assertTrue(lines(chat()).contains("alice: hello bob"));
            bob.say("alice", "hi alice");
            awaitLine("bob: hi alice");
        }
    }

    @Test
    public void switchesBetweenChatsAnd() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            openChat("Bob");
            // RIGHT from the only chat returns to the contact list; with two chats open, LEFT and
            // RIGHT move between tabs, and Carol's tab is index 1.
            press(Canvas.RIGHT);
            waitFor(() -> MainCanvas.screenId == 10);
            openChat("Carol");
            assertEquals(1, screen.chatTabs.getActiveIndex());
            press(Canvas.LEFT);
            waitFor(() -> "Bob".equals(chat().getTitle()));
            press(Canvas.RIGHT);
            waitFor(() -> "Carol".equals(chat().getTitle()));
            // Closing Carol empties slot 1 and makes Bob active; closing Bob, the last chat,
            // leaves index -1 on the contact list.
            menu("Close Chat");
            waitFor(() -> "Bob".equals(chat().getTitle()) && screen.getMenuType() == 0);
            assertEquals(null, screen.chatTabs.getChat(1));
            menu("Close Chat");
            waitFor(() -> MainCanvas.screenId == 10 && screen.chatTabs.getActiveIndex() == -1);
        }
    }

    private List<String> items() throws Exception {
        MenuList m = activeMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < m.getItemCount(); i++) {
            labels.add(m.getItemLabel(i));
        }
        return labels;
    }

    private void openRooms() throws Exception {
        // The kind 3 row in the contact list is the one whose menu offers Open Chat Rooms, which
        // opens menu type 7.
        selectRow(p -> p.getKind() == 3);
        menu("Open Chat Rooms");
        waitFor(() -> screen.getMenuType() == 7);
    }

    private String bothInLobby(PeerClient bob) throws Exception {
        // Bob enters Lobby first by packet 703; field 1 of the 708 reply is the room id that later
        // packets need. Alice's welcome line then counts 2 people.
        bob.send(new Packet(703).add(1, "Lobby"));
        String roomId = bob.await(p -> p.type == 708).str(1);
        signInToList("alice");
        openRooms();
        choose("Lobby");
        waitFor(() -> MainCanvas.screenId == 6 && "Lobby".equals(chat().getTitle()));
        awaitLine("Welcome to Lobby. 2 people are here.");
        return roomId;
    }


    @Test
    public void pagesThroughMoreRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("More Rooms");
        // The first page starts with Lobby and offers Next Page; the second starts with Movies and
        // offers Previous Page, which leads back.
        waitFor(() -> screen.getMenuType() == 7 && items().contains("Next Page"));
        assertEquals("Lobby", items().get(0));
        choose("Next Page");
        waitFor(() -> screen.getMenuType() == 7 && "Movies".equals(items().get(0)));
        assertTrue(items().contains("Previous Page"));
        choose("Previous Page");
        waitFor(() -> "Lobby".equals(items().get(0)) && items().contains("Next Page"));
    }

    @Test
    public void searchesRooms() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Search");
        waitFor(() -> MainCanvas.screenId == 34);
        edit("Room Name", "foot");
        act("Search");
        waitFor(() -> screen.getMenuType() == 7);
        // Searching "foot" must give exactly one room, Football.
        assertEquals("Football", items().get(0));
        assertEquals(1, items().size());
    }

    @Test
    public void createsRoom() throws Exception {
        signInToList("alice");
        openRooms();
        choose("Create Room");
        waitFor(() -> MainCanvas.screenId == 11);
        edit("Room Name", "Chess");
        act("Create");
        waitFor(() -> MainCanvas.screenId == 6 && "Chess".equals(chat().getTitle()));
        // A created room opens as a chat of type 3, with alice alone in it.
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
            // Bob sends into the room by packet 750 carrying the room id and the text; alice's
            // chat shows it with bob as sender.
            bob.send(new Packet(750).add(1, roomId).add(4, "hello alice").addByte(7, 3));
            awaitLine("bob: hello alice");
        }
    }


    @Test
    public void startsPrivateChatWithMember() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Private Chat");
            waitFor(() -> screen.getMenuType() == 31);
            // The member list begins with Enter Username and then lists the other members, here
            // only bob.
            assertEquals("[Enter Username, bob]", items().toString());
            choose("bob");
            waitFor(() -> MainCanvas.screenId == 6 && chat().getType() == 1 && "bob".equals(chat().getName()));
            write("psst");
            // The private chat is type 1, and field 7 of the line bob receives carries that same
            // 1.
            assertEquals(Integer.valueOf(1), Integer.valueOf(bob.awaitLine("psst").num(7, 0)));
        }
    }

    @Test
    public void kicksUser() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Kick User");
            waitFor(() -> screen.getMenuType() == 30);
            choose("bob");
            awaitLine("bob has been kicked.");
            // Bob's packet 712 carries the kick notice, naming the room and the kicker, in field
            // 3.
            assertEquals("You have been kicked from Lobby by alice.", bob.await(p -> p.type == 712).str(3));
        }
    }

    @Test
    public void leavesRoom() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            bothInLobby(bob);
            menu("Leave Room");
            waitFor(() -> MainCanvas.screenId == 10 && screen.chatTabs.getActiveIndex() == -1);
            bob.awaitLine("alice has left.");
        }
    }

    @Test
    public void invitesUserIntoGroupChat() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob"); PeerClient carol = PeerClient.signIn(server, "carol")) {
            signInToList("alice");
            // Both contacts must be online before the two-person chat with bob is opened.
            waitFor(() -> listed("Bob").getPresence() != 99 && listed("Carol").getPresence() != 99);
            selectContact("Bob");
            press(Canvas.FIRE);
            waitFor(() -> MainCanvas.screenId == 6);
            menu("Invite User");
            waitFor(() -> screen.getMenuType() == 32);
            choose("carol");
            // Inviting carol turns the chat into type 2, and both carol and bob receive packet
            // 756.
            waitFor(() -> chat().getType() == 2);
            awaitLine("carol has been invited.");
            assertEquals("alice invited you to a group chat.", carol.await(p -> p.type == 756).str(3));
            bob.await(p -> p.type == 756);
        }
    }

    @Test
    public void addsAndEditsImDetails() throws Exception {
        signInToList("alice");
        accountMenu("MSN");
        choose("Add/Edit IM");
        waitFor(() -> MainCanvas.screenId == 22 && screen.getMenuType() == 0);
        assertEquals("MSN Setup", screen.currentForm.title);
        edit("Username", "alice@msn.example");
        edit("Password", "pw");
        act("Save");
        // Saving returns to the MSN account menu on the contact list; item 4 becomes enabled once
        // details are stored.
        waitFor(() -> screen.getMenuType() == 24 && MainCanvas.screenId == 10);
        assertTrue(MainCanvas.msnSavePassword);
        assertFalse(activeMenu().isItemDisabled(4));
        choose("Add/Edit IM");
        waitFor(() -> MainCanvas.screenId == 22 && screen.getMenuType() == 0);
        // Reopening the form shows the saved username in field 1.
        assertEquals("alice@msn.example", screen.currentForm.getFieldValue(1));
    }

    @Test
    public void signsInAndOutOfEachIm() throws Exception {
        // The stored details for all three services exist on the server before alice's login,
        // which loads them.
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
            // Each sign-out must clear the flag for that service before the next service is tried.
            waitFor(() -> screen.getMenuType() == 0 && !enabled(service));
        }
    }

    private static boolean enabled(String service) {
        return service.equals("MSN") ? MainCanvas.msnEnabled
                : service.equals("Yahoo!") ? MainCanvas.yahooEnabled : MainCanvas.aimEnabled;
    }

    @Test
    public void removesIm() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        signInToList("alice");
        // msnSavePassword is already set from the details stored before login.
        assertTrue(MainCanvas.msnSavePassword);
        accountMenu("MSN");
        choose("Remove IM");
        assertEquals("Removing MSN IM will remove all MSN contacts as well as your login details for that messenger.",
                dialog(22));
        command("Continue");
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 10 && !MainCanvas.msnSavePassword);
        accountMenu("MSN");
        assertTrue(activeMenu().isItemDisabled(4));
    }

    private void openCall() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Make Call");
        waitFor(() -> MainCanvas.screenId == 17);
    }

    @Test
    public void makesCall() throws Exception {
        openCall();
        // The call form starts with alice's own number in field 1.
        assertEquals("+61400000001", screen.currentForm.getFieldValue(1));
        edit("Destination Number", "+61400000002");
        act("Call");
        // The call goes through two dialogs: first a quote of the cost (type 22, titled Make
        // Call), then a notice that the call is being placed (type 20).
        assertEquals("A call from +61400000001 to +61400000002 costs 0.10 per minute. Call now?", dialog(22));
        assertEquals("Make Call", title(activeMenu()));
        command("Continue");
        assertEquals("We are calling +61400000001 now. Answer to be connected to +61400000002.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuType() == 0);
    }

    @Test
    public void sendsSms() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Send SMS");
        // The SMS text and then the number are asked in two TextBoxes in a row, so enter is used,
        // not type.
        enter("see you at 8");
        enter("+61400000002");
        assertEquals("Your SMS has been sent to +61400000002.", dialog(20));
        assertEquals("Info", title(activeMenu()));
        command("Continue");
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 10);
    }

    @Test
    public void invitesFriend() throws Exception {
        signInToList("alice");
        menu("Invite Friend");
        waitFor(() -> MainCanvas.screenId == 23);
        edit("Mobile Number", "+61400000009");
        edit("Your name", "Alice");
        act("Invite");
        // The confirmation names the sender and the number that were entered.
        assertEquals("An invitation from Alice has been sent to +61400000009.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuType() == 0);
    }
}
