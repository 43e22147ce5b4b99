/*
 * ChatServer: a stand-in for the client's chat backend, for running and testing the client. It
 * keeps everything in memory (accounts, sessions, contact lists with groups, presence, chat rooms,
 * group chats, IM gateway settings, photos, mail counts) and forgets it when it stops. It reaches
 * no outside network: the MSN, Yahoo! and AIM gateways only keep their settings and report their
 * state, calls and SMS are only acknowledged.
 *
 * It listens on two ports. The HTTP port acts as the client's web proxy (the client runs with
 * http.proxyHost/http.proxyPort set to it, so request lines carry absolute URIs such as
 * "POST http://gateway.chat.example/ HTTP/1.1"; plain paths work too):
 *   POST /         gateway packets that need no session (types 2, 100, 200, 904)
 *   POST /<sid>    gateway packets of session sid; the reply also carries the session's queued pushes
 *   GET /photo/<id>.jpg   an uploaded photo; GET /photo/<id> a small page showing it
 *   anything else  Pages.serve (the "sid" header names the session), 404 when it gives null
 * The TCP port carries the same packets one after another in both directions; a socket belongs to
 * the session its login made, and pushes are written to it at once.
 * The addresses the server hands out (the login's urls, 209, photos) are on the host of the gateway
 * POST they answer (over TCP on the host the client dialed, localhost for the README's Manual entry,
 * with this server's HTTP port), and a page's links on the page's own host, as a client sends its
 * session id ("sid") only to its gateway's host.
 *
 * Seed accounts (password "secret"): alice, bob, carol. alice and bob list each other in group
 * "Friends"; alice also lists carol in group "Work". carol's account is not activated: its
 * activation code is 1234. Seed chat rooms: Lobby and eleven more.
 *
 * ---- Wire format ----
 * packet = type (short) + byte count of the fields (int) + fields
 * field  = id (short) + length (int) + bytes
 * Text is UTF-8, numbers are 4 bytes big-endian ("int") or 1 byte ("byte"). Of fields with the same
 * id the last counts. An HTTP body holds packets back to back; Content-Length 0 means none.
 *
 * ---- Protocol ----  (C = client to server, S = server to client; every request gets exactly one
 * final reply, marked *, after any data packets that belong to it; pushes may come at any time)
 *  0 S* ERROR        1 int request type, 2 message, 3 byte 1 = no valid session (log in again)
 *  1 S* OK           1 int request type, 2 message to show (optional), 3 byte detail (IM code or
 *                    presence), 4 int id (contact or group deleted), 5 recipient, 6 room id
 *  2 C  PING         -> OK
 *  3 C  POLL         (HTTP) -> the session's queued pushes, or an empty body
 *  100 C HELP        1 int topic (1 searching rooms, 2 creating rooms, 4 calls) -> 101
 *  101 S* HELP TEXT  1 int topic, 2 text
 *  200 C LOGIN       1 username, 2 password, 3 client version -> 201, 402..., 401..., 211*
 *  201 S LOGIN OK    1 session id, 2 byte activated, 3 own mobile number, 4 announcement text,
 *                    5 byte announcement type (1 text in 4, 2 page at 6), 6 announcement url,
 *                    7 scrapbook url, 8 account url, 9 community url, 10 own profile url,
 *                    11 mail url, 12 int unread mail, 13/14/15 byte MSN/Yahoo!/AIM details stored
 *  211 S* CONTACT LIST END
 *  204 C ACTIVATE    1 code -> OK | ERROR
 *  205 C RESEND CODE 1 mobile -> OK
 *  206 C IM SIGN IN  1 byte IM (2 MSN, 4 Yahoo!, 3 AIM), 2 int presence, 3 byte show offline
 *                    -> 420 (offline) for each contact on that IM, OK(3 = IM)
 *  208 C URL         1 byte kind (1 scrapbook, 2 user's profile, 3 own profile, 4 account,
 *                    5 community), 2 username (kind 2) -> 209
 *  209 S* URL        1 byte kind, 2 url
 *  300 C LOGOUT      -> OK; the session ends
 *  301 (client only: the socket was lost)
 *  302 C IM SIGN OUT 1 byte IM -> OK(3 = IM)
 *  303 C PRESENCE    1 int presence (1 online, 4 away, 3 busy, 99 appear offline) -> OK(3)
 *  401 S CONTACT     1 int contact id, 2 int group id, 63 display name, 57 username, 58 int status,
 *                    59 MSN name, 60 int MSN status, 75 Yahoo! ID, 76 int status, 77 AIM name,
 *                    78 int status, 61 mobile, 62 other detail. Statuses: 1, 4, 3, 99 offline.
 *  402 S GROUP       1 int group id, 2 name
 *  403 C ADD CONTACT 63 display name, 61 mobile, 57 username, 77 AIM, 59 MSN, 75 Yahoo!,
 *                    2 int group id (-1 = first group), 5 byte share mobile -> 421; the user
 *                    added by username gets 416 unless they already allowed the adder
 *  404 C UPDATE CONTACT 1 int id, 2 int group id, 63, 61, 57, 59, 75, 77 ("" clears) -> 421
 *  405 C MOVE CONTACT 1 int id, 2 int group id -> 421
 *  406 C DELETE CONTACT 1 int id -> OK(4 = id)
 *  407 C ADD GROUP   2 name -> 422;  408 C RENAME GROUP 1 int id, 2 name -> 422
 *  409 C DELETE GROUP 1 int id (must be empty, not the last) -> OK(4 = id)
 *  410 C BLOCK / 411 C UNBLOCK  1 username -> OK
 *  412 C BLOCKED LIST -> 415
 *  413 C ALLOW CONTACT 1 username, 2 int group id, 5 byte add to my list, 6 byte share mobile
 *                    -> [401] OK;  414 C REJECT CONTACT 1 username -> OK
 *  415 S* NAMES      2 int count, 10.. names (also used by 709 with 1 = room id)
 *  416 S CONTACT REQUEST 1 username, 63 display name
 *  420 S PRESENCE    1 int contact id (in the receiver's list), 58 int status
 *  421 S* CONTACT UPDATED (fields of 401);  422 S* GROUP UPDATED (fields of 402)
 *  500 C MESSAGE     1 byte kind (1 chat, 4 MSN, 5 AIM, 6 Yahoo!, 2 SMS, 9 mail), 2 recipient
 *                    (username or number), 3 int contact id, 4 text -> OK (message for SMS/mail)
 *  500 S MESSAGE     1 byte kind, 4 text, 5 sender (absent: a notice), 6 room id, 7 byte chat type
 *                    (1 one-to-one, 2 group chat, 3 room), 8 room title
 *  600 C CALL        1 origin, 2 destination, 3 byte mode (1 ask the cost, 0 call) -> 601 | OK
 *  601 S* CALL COST  1 origin, 2 destination, 3 text
 *  602 C INVITE FRIEND 1 mobile, 2 sender's name -> OK
 *  700 C ROOMS       1 filter, 2 int page (-1 = 1), 3 recent rooms ";a;b" (present: the main list)
 *                    -> 701..., 702
 *  701 S ROOM        1 name, 3 int capacity, 4 int people in it
 *  702 S* ROOMS END  1 int page, 2 byte more pages, 3 byte main list
 *  703 C JOIN ROOM   1 name -> 708;  705 C CREATE ROOM 1 name -> 708
 *  708 S* JOINED     1 room id, 2 name, 3 welcome text
 *  704 C LEAVE ROOM  1 room id -> OK;  753 C LEAVE GROUP CHAT 1 chat id -> OK
 *  707 C ROOM PEOPLE 1 room id -> 709;  754 C GROUP CHAT PEOPLE 1 chat id -> 709
 *  709 S* PEOPLE     1 room id, 2 int count, 10.. usernames
 *  711 C KICK        1 room id, 2 username -> OK(6 = room id)
 *  712 S KICKED      1 room id, 2 room name, 3 text
 *  750 C ROOM MESSAGE 1 room id, 4 text, 7 byte chat type -> OK
 *  755 C INVITE      1 room or chat id (absent: start a group chat), 2 the other user of the
 *                    one-to-one chat, 3 invitee -> [756 with 4 = 1] OK(6 = room id)
 *  756 S GROUP CHAT  1 chat id, 2 title, 3 text, 4 byte 1 = show it now
 *  902 S FILE        1 sender, 4 text, 5 page showing the photo, 6 photo url
 *  903 C PHOTO       1 recipient (username, or room/chat id), 2 byte 3, 3 JPEG bytes, 4 byte chat
 *                    type, 5 int protocol (always sent over HTTP) -> OK(5 recipient, 6 room id);
 *                    the photo is kept at /photo/<id>.jpg and the recipients get 902
 *  904 C FORGOT DETAILS 1 mobile, with or without its leading "+" -> OK
 *  905 C GET IM SETTINGS -> 907;  906 C SET IM SETTINGS 15..23 -> 908
 *  907/908 S* IM SETTINGS 15/16/17 MSN username, password, byte; 18/19/20 Yahoo!; 21/22/23 AIM
 *  910 S MAIL COUNT  1 int unread
 *  911 S NOTICE      1 byte type (1 text, 2 page), 2 text or url
 *  998 (client only: a page fetch)
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatServer {
    static final String HOST = "http://gateway.chat.example";
    private static final int ROOM_PAGE = 5;
    private static final long SESSION_IDLE_MS = 90000L;

    /** One packet: a type and its fields in order. */
    public static final class Packet {
        public final int type;
        final List<Object[]> fields = new ArrayList<>();

        public Packet(int type) {
            this.type = type;
        }

        public Packet add(int id, String text) {
            if (text != null) {
                fields.add(new Object[] {id, text.getBytes(StandardCharsets.UTF_8)});
            }
            return this;
        }

        public Packet addInt(int id, int value) {
            return addBytes(id, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        }

        public Packet addByte(int id, int value) {
            return addBytes(id, new byte[] {(byte) value});
        }

        public Packet addBytes(int id, byte[] bytes) {
            fields.add(new Object[] {id, bytes});
            return this;
        }

        public byte[] bytes(int id) {
            byte[] found = null;
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) {
                    found = (byte[]) f[1];
                }
            }
            return found;
        }

        public String str(int id) {
            byte[] b = bytes(id);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }

        /** A number field (4 or 1 bytes); fallback when absent. */
        public int num(int id, int fallback) {
            byte[] b = bytes(id);
            if (b == null || b.length == 0) {
                return fallback;
            }
            if (b.length < 4) {
                return b[0];
            }
            return ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
        }

        public byte[] encode() {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                write(buffer);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return buffer.toByteArray();
        }

        public void write(OutputStream stream) throws IOException {
            int length = 0;
            for (Object[] f : fields) {
                length += 6 + ((byte[]) f[1]).length;
            }
            DataOutputStream out = new DataOutputStream(stream);
            out.writeShort(type);
            out.writeInt(length);
            for (Object[] f : fields) {
                byte[] b = (byte[]) f[1];
                out.writeShort((Integer) f[0]);
                out.writeInt(b.length);
                out.write(b);
            }
            out.flush();
        }

        /** Reads one packet; null at a clean end of stream. */
        public static Packet read(DataInputStream in) throws IOException {
            int type;
            try {
                type = in.readShort();
            } catch (EOFException e) {
                return null;
            }
            Packet packet = new Packet(type);
            int length = in.readInt();
            while (length > 0) {
                int id = in.readShort();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                packet.addBytes(id, b);
                length -= b.length + 6;
            }
            return packet;
        }
    }

    static final class Group {
        final int id;
        String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Entry {
        final int id;
        int groupId;
        String displayName, username, mobile, detail, msn, yahoo, aim;

        Entry(int id, int groupId) {
            this.id = id;
            this.groupId = groupId;
        }
    }

    static final class Account {
        final String user, password;
        String displayName, mobile, activationCode = "1234";
        boolean activated = true, announced;
        final List<Group> groups = new ArrayList<>();
        final List<Entry> contacts = new ArrayList<>();
        final Set<String> allowed = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> requests = new LinkedHashSet<>();
        final Map<Integer, String> im = new HashMap<>();
        final Set<Integer> imOnline = new LinkedHashSet<>();
        final List<String[]> mail = new ArrayList<>();
        final List<String> photos = new ArrayList<>();
        int unread;
        int presence = 1;

        Account(String user, String password, String displayName, String mobile) {
            this.user = user;
            this.password = password;
            this.displayName = displayName;
            this.mobile = mobile;
        }

        Entry entry(int id) {
            for (Entry e : contacts) {
                if (e.id == id) {
                    return e;
                }
            }
            return null;
        }

        Entry entryOf(String username) {
            for (Entry e : contacts) {
                if (username.equalsIgnoreCase(e.username == null ? "" : e.username)) {
                    return e;
                }
            }
            return null;
        }

        Group group(int id) {
            for (Group g : groups) {
                if (g.id == id) {
                    return g;
                }
            }
            return null;
        }
    }

    static final class Session {
        final String id;
        final Account account;
        OutputStream socket;
        final List<Packet> queue = new ArrayList<>();
        long lastSeen = System.currentTimeMillis();

        Session(String id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    static final class Room {
        final String id, name;
        final boolean groupChat;
        final int capacity;
        final Set<String> members = new LinkedHashSet<>();

        Room(String id, String name, boolean groupChat, int capacity) {
            this.id = id;
            this.name = name;
            this.groupChat = groupChat;
            this.capacity = capacity;
        }
    }

    private final ServerSocket httpSocket, tcpSocket;
    private volatile boolean running = true;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, byte[]> photoBytes = new HashMap<>();
    private int nextId = 1;

    private ChatServer(int httpPort, int tcpPort) throws IOException {
        httpSocket = new ServerSocket(httpPort);
        tcpSocket = new ServerSocket(tcpPort);
        seed();
    }

    /** Starts a server on the given ports (0 = any free port). */
    public static ChatServer start(int httpPort, int tcpPort) throws IOException {
        ChatServer server = new ChatServer(httpPort, tcpPort);
        server.thread("chatserver-http", () -> server.acceptLoop(server.httpSocket, true));
        server.thread("chatserver-tcp", () -> server.acceptLoop(server.tcpSocket, false));
        server.thread("chatserver-reaper", server::reapLoop);
        return server;
    }

    public int httpPort() {
        return httpSocket.getLocalPort();
    }

    public int tcpPort() {
        return tcpSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            httpSocket.close();
        } catch (IOException e) {
        }
        try {
            tcpSocket.close();
        } catch (IOException e) {
        }
        synchronized (this) {
            for (Session s : sessions.values()) {
                closeQuietly(s.socket);
            }
            sessions.clear();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        ChatServer server = start(http, tcp);
        System.out.println("Chat server stand-in: HTTP proxy port " + server.httpPort() + ", TCP port "
                + server.tcpPort());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------ what Pages reads

    public synchronized String userOfSession(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        return s == null ? null : s.account.user;
    }

    public synchronized String displayName(String user) {
        Account a = account(user);
        return a == null ? null : a.displayName;
    }

    public synchronized List<String> photosOf(String user) {
        Account a = account(user);
        return a == null ? Collections.<String>emptyList() : new ArrayList<>(a.photos);
    }

    public synchronized boolean userExists(String user) {
        return account(user) != null;
    }

    public synchronized int unreadMail(String user) {
        Account a = account(user);
        return a == null ? 0 : a.unread;
    }

    /** Mail sent to user through the client, oldest first: {sender, subject, text}. */
    public synchronized List<String[]> mailOf(String user) {
        Account a = account(user);
        return a == null ? Collections.<String[]>emptyList() : new ArrayList<>(a.mail);
    }

    /** The user has read their mail: the unread count goes to 0 and their sessions are told. */
    public synchronized void markMailRead(String user) {
        Account a = account(user);
        if (a != null && a.unread != 0) {
            a.unread = 0;
            pushTo(a, new Packet(910).addInt(1, 0));
        }
    }

    // ------------------------------------------------------------ data

    private void seed() {
        Account alice = addAccount("alice", "Alice", "+61400000001");
        Account bob = addAccount("bob", "Bob", "+61400000002");
        Account carol = addAccount("carol", "Carol", "+61400000003");
        carol.activated = false;
        Group friends = addGroup(alice, "Friends");
        Group work = addGroup(alice, "Work");
        Group bobFriends = addGroup(bob, "Friends");
        addGroup(carol, "Friends");
        addUserEntry(alice, friends.id, bob);
        addUserEntry(alice, work.id, carol);
        addUserEntry(bob, bobFriends.id, alice);
        alice.allowed.add("bob");
        bob.allowed.add("alice");
        carol.allowed.add("alice");
        String[] names = {"Lobby", "Music", "Sports", "Tech", "Travel", "Movies", "Games", "Books",
                "Food", "Cars", "Fashion", "Football"};
        for (String name : names) {
            Room room = new Room("R" + (nextId++), name, false, 40);
            rooms.put(room.id, room);
        }
    }

    private Account addAccount(String user, String name, String mobile) {
        Account a = new Account(user, "secret", name, mobile);
        accounts.put(user, a);
        return a;
    }

    private Group addGroup(Account a, String name) {
        Group g = new Group(nextId++, name);
        a.groups.add(g);
        return g;
    }

    private Entry addUserEntry(Account owner, int groupId, Account other) {
        Entry e = new Entry(nextId++, groupId);
        e.username = other.user;
        e.displayName = other.displayName;
        owner.contacts.add(e);
        return e;
    }

    private Account account(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    private boolean online(Account a) {
        for (Session s : sessions.values()) {
            if (s.account == a) {
                return true;
            }
        }
        return false;
    }

    /** The status watcher sees for user: hidden unless user allowed watcher and does not block them. */
    private int statusFor(Account watcher, Account user) {
        if (user == null || !online(user) || !user.allowed.contains(watcher.user)
                || user.blocked.contains(watcher.user)) {
            return 99;
        }
        return user.presence;
    }

    private Packet contactPacket(int type, Account owner, Entry e) {
        Packet p = new Packet(type).addInt(1, e.id).addInt(2, e.groupId).add(63, e.displayName)
                .add(61, e.mobile).add(62, e.detail);
        if (e.username != null) {
            p.add(57, e.username).addInt(58, statusFor(owner, account(e.username)));
        }
        if (e.msn != null) {
            p.add(59, e.msn).addInt(60, 99);
        }
        if (e.yahoo != null) {
            p.add(75, e.yahoo).addInt(76, 99);
        }
        if (e.aim != null) {
            p.add(77, e.aim).addInt(78, 99);
        }
        return p;
    }

    /** Tells everyone who lists user the status they may now see. */
    private void presenceChanged(Account user) {
        for (Account watcher : accounts.values()) {
            Entry e = watcher.entryOf(user.user);
            if (e != null && watcher != user) {
                pushTo(watcher, new Packet(420).addInt(1, e.id).addInt(58, statusFor(watcher, user)));
            }
        }
    }

    private void pushTo(Account a, Packet p) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.account == a) {
                push(s, p);
            }
        }
    }

    private void push(Session s, Packet p) {
        if (s.socket != null) {
            try {
                synchronized (s.socket) {
                    p.write(s.socket);
                }
            } catch (IOException e) {
                endSession(s);
            }
        } else {
            s.queue.add(p);
        }
    }

    private void endSession(Session s) {
        endSession(s, true);
    }

    private void endSession(Session s, boolean closeSocket) {
        if (sessions.remove(s.id) == null) {
            return;
        }
        if (closeSocket) {
            closeQuietly(s.socket);
        }
        for (Room room : new ArrayList<>(rooms.values())) {
            if (room.members.contains(s.account.user) && !online(s.account)) {
                leave(room, s.account, " has left");
            }
        }
        if (!online(s.account)) {
            s.account.imOnline.clear();
            presenceChanged(s.account);
        }
    }

    private void leave(Room room, Account a, String what) {
        room.members.remove(a.user);
        for (String member : room.members) {
            pushTo(account(member), roomLine(room, null, a.user + what + "."));
        }
        if (room.groupChat && room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    private Packet roomLine(Room room, String sender, String text) {
        return new Packet(500).addByte(1, 1).add(4, text).add(5, sender).add(6, room.id)
                .addByte(7, room.groupChat ? 2 : 3).add(8, room.name);
    }

    private static Packet ok(int request, String message) {
        return new Packet(1).addInt(1, request).add(2, message);
    }

    private static Packet error(int request, String message) {
        return new Packet(0).addInt(1, request).add(2, message);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean phone(String s) {
        return s != null && s.matches("\\+?[0-9 ]{3,20}");
    }

    /** A mobile number as a user types it where the phone's number box takes no "+". */
    private static String withoutPlus(String mobile) {
        return mobile != null && mobile.startsWith("+") ? mobile.substring(1) : mobile;
    }

    private String url(String path) {
        return (requestHost != null ? requestHost : HOST) + path;
    }

    /**
     * The scheme and host of the gateway POST or socket being answered: the addresses the
     * server hands out are on the host the client sends its gateway packets to, as a client sends
     * its session id only to that host (the protocol client's gateway is http://gateway.example/).
     */
    private String requestHost;

    // ------------------------------------------------------------ requests

    /** Answers one packet; session is null for requests that need none (or before login). */
    synchronized List<Packet> handle(Packet p, Session session, OutputStream socket) {
        List<Packet> out = new ArrayList<>();
        int t = p.type;
        if (t == 2) {
            out.add(ok(2, null));
            return out;
        }
        if (t == 100) {
            int topic = p.num(1, 0);
            out.add(new Packet(101).addInt(1, topic).add(2, topic == 4
                    ? "Make Call calls your phone (the origin number) first, then connects you to the "
                    + "destination number. Numbers may start with + and the country code."
                    : topic == 2 ? "Type a name for your room. You enter it at once, and other people "
                    + "can find it under Chat Rooms and join it."
                    : "Type part of a room's name to find it. Rooms you joined recently are listed "
                    + "first under Chat Rooms."));
            return out;
        }
        if (t == 200) {
            login(p, socket, out);
            return out;
        }
        if (t == 904) {
            String mobile = p.str(1);
            for (Account a : accounts.values()) {
                if (a.mobile != null && withoutPlus(a.mobile).equals(withoutPlus(mobile))) {
                    out.add(ok(904, "Your login details have been sent by SMS to " + mobile + "."));
                    return out;
                }
            }
            out.add(error(904, "No account uses the mobile number " + mobile + "."));
            return out;
        }
        if (session == null || !sessions.containsKey(session.id)) {
            out.add(error(t, "Your session has ended. Please log in again.").addByte(3, 1));
            return out;
        }
        session.lastSeen = System.currentTimeMillis();
        Account me = session.account;
        switch (t) {
        case 3:
            break;
        case 300:
            out.add(ok(300, null));
            // The client closes its socket once it has the reply.
            endSession(session, false);
            break;
        case 204:
            if (String.valueOf(p.str(1)).trim().equals(me.activationCode)) {
                me.activated = true;
                out.add(ok(204, "Your account is now activated."));
            } else {
                out.add(error(204, "The activation code is not correct."));
            }
            break;
        case 205:
            if (!phone(p.str(1))) {
                out.add(error(205, "Please enter a valid mobile number."));
            } else {
                me.mobile = p.str(1).trim();
                out.add(ok(205, "A new activation code has been sent to " + me.mobile + "."));
            }
            break;
        case 206:
        case 302:
            imCommand(t, me, p.num(1, 0), out);
            break;
        case 208:
            urlRequest(p, out);
            break;
        case 303: {
            int presence = p.num(1, 1);
            me.presence = presence == 4 || presence == 3 || presence == 99 ? presence : 1;
            presenceChanged(me);
            out.add(ok(303, null).addByte(3, me.presence));
            break;
        }
        case 403:
        case 404:
        case 405:
            contactChange(t, p, me, out);
            break;
        case 406: {
            Entry e = me.entry(p.num(1, -1));
            if (e == null) {
                out.add(error(406, "That contact is not in your list."));
            } else {
                me.contacts.remove(e);
                out.add(ok(406, null).addInt(4, e.id));
            }
            break;
        }
        case 407:
        case 408:
        case 409:
            groupChange(t, p, me, out);
            break;
        case 410:
        case 411: {
            Account other = account(p.str(1));
            if (other == null) {
                out.add(error(t, "There is no user named " + p.str(1) + "."));
            } else if (t == 410) {
                me.blocked.add(other.user);
                presenceChanged(me);
                out.add(ok(410, other.user + " has been blocked."));
            } else {
                me.blocked.remove(other.user);
                presenceChanged(me);
                out.add(ok(411, other.user + " has been unblocked."));
            }
            break;
        }
        case 412:
            out.add(names(new Packet(415), me.blocked));
            break;
        case 413:
        case 414:
            answerRequest(t, p, me, out);
            break;
        case 500:
            message(p, me, out);
            break;
        case 600: {
            String origin = p.str(1), dest = p.str(2);
            if (!phone(origin) || !phone(dest)) {
                out.add(error(600, "Please enter valid phone numbers."));
            } else if (p.num(3, 0) == 1) {
                out.add(new Packet(601).add(1, origin).add(2, dest).add(3, "A call from " + origin + " to "
                        + dest + " costs 0.10 per minute. Call now?"));
            } else {
                out.add(ok(600, "We are calling " + origin + " now. Answer to be connected to " + dest + "."));
            }
            break;
        }
        case 602:
            if (!phone(p.str(1)) || blank(p.str(2))) {
                out.add(error(602, "Please enter a valid mobile number and your name."));
            } else {
                out.add(ok(602, "An invitation from " + p.str(2).trim() + " has been sent to " + p.str(1).trim() + "."));
            }
            break;
        case 700:
            roomList(p, out);
            break;
        case 703:
        case 705:
            joinRoom(t, p.str(1), me, out);
            break;
        case 704:
        case 753: {
            Room room = rooms.get(p.str(1));
            if (room != null && room.members.contains(me.user)) {
                leave(room, me, " has left");
            }
            out.add(ok(t, null).add(6, p.str(1)));
            break;
        }
        case 707:
        case 754: {
            Room room = rooms.get(p.str(1));
            if (room == null) {
                out.add(error(t, "That chat has ended."));
            } else {
                out.add(names(new Packet(709).add(1, room.id), room.members));
            }
            break;
        }
        case 711:
            kick(p, me, out);
            break;
        case 750: {
            Room room = rooms.get(p.str(1));
            if (room == null || !room.members.contains(me.user)) {
                out.add(error(750, "You are not in this chat."));
                break;
            }
            for (String member : room.members) {
                if (!member.equals(me.user)) {
                    pushTo(account(member), roomLine(room, me.user, p.str(4)));
                }
            }
            out.add(ok(750, null));
            break;
        }
        case 755:
            invite(p, me, out);
            break;
        case 903:
            photo(p, me, out);
            break;
        case 905:
            out.add(imSettings(new Packet(907), me));
            break;
        case 906:
            for (int id = 15; id <= 23; id++) {
                byte[] b = p.bytes(id);
                if (b != null) {
                    me.im.put(id, id % 3 == 2 ? String.valueOf(b.length > 0 ? b[0] : 0)
                            : new String(b, StandardCharsets.UTF_8));
                }
            }
            for (int im : new int[] {2, 4, 3}) {
                if (!imStored(me, im)) {
                    me.imOnline.remove(im);
                }
            }
            out.add(imSettings(new Packet(908), me));
            break;
        default:
            out.add(error(t, "Unknown request " + t + "."));
            break;
        }
        return out;
    }

    private void login(Packet p, OutputStream socket, List<Packet> out) {
        Account a = account(p.str(1));
        if (a == null || !a.password.equals(p.str(2))) {
            out.add(error(200, "Incorrect username or password."));
            return;
        }
        Session s = new Session(newId(), a);
        s.socket = socket;
        sessions.put(s.id, s);
        Packet ok = new Packet(201).add(1, s.id).addByte(2, a.activated ? 1 : 0).add(3, a.mobile);
        if (!a.announced) {
            a.announced = true;
            ok.addByte(5, 2).add(6, url("/page/announcement"));
        }
        ok.add(7, url("/page/scrapbook")).add(8, url("/page/account")).add(9, url("/page/community"))
                .add(10, url("/page/profile")).add(11, url("/page/mail")).addInt(12, a.unread)
                .addByte(13, imStored(a, 2) ? 1 : 0).addByte(14, imStored(a, 4) ? 1 : 0)
                .addByte(15, imStored(a, 3) ? 1 : 0);
        out.add(ok);
        for (Group g : a.groups) {
            out.add(new Packet(402).addInt(1, g.id).add(2, g.name));
        }
        for (Entry e : a.contacts) {
            out.add(contactPacket(401, a, e));
        }
        out.add(new Packet(211));
        for (String requester : a.requests) {
            Account r = account(requester);
            out.add(new Packet(416).add(1, requester).add(63, r == null ? requester : r.displayName));
        }
        presenceChanged(a);
    }

    private String newId() {
        StringBuilder id = new StringBuilder("S");
        for (int i = 0; i < 12; i++) {
            id.append(Integer.toHexString(random.nextInt(16)));
        }
        return id.toString();
    }

    private static int imField(int im) {
        return im == 2 ? 15 : im == 4 ? 18 : 21;
    }

    private static String imName(int im) {
        return im == 2 ? "MSN" : im == 4 ? "Yahoo!" : "AIM";
    }

    private static boolean imStored(Account a, int im) {
        return !blank(a.im.get(imField(im))) && !blank(a.im.get(imField(im) + 1));
    }

    private Packet imSettings(Packet p, Account a) {
        for (int id = 15; id <= 23; id++) {
            String v = a.im.get(id);
            if (id % 3 == 2) {
                p.addByte(id, v == null ? 0 : Integer.parseInt(v));
            } else {
                p.add(id, v == null ? "" : v);
            }
        }
        return p;
    }

    private void imCommand(int t, Account me, int im, List<Packet> out) {
        if (im != 2 && im != 3 && im != 4) {
            out.add(error(t, "Unknown IM service."));
        } else if (t == 302) {
            me.imOnline.remove(im);
            out.add(ok(302, "Signed out of " + imName(im) + ".").addByte(3, im));
        } else if (!imStored(me, im)) {
            out.add(error(206, "No " + imName(im) + " login details are stored. Use Add/Edit IM first."));
        } else {
            me.imOnline.add(im);
            // The gateway reaches no outside network: every contact on that service is offline.
            for (Entry e : me.contacts) {
                if (!blank(im == 2 ? e.msn : im == 4 ? e.yahoo : e.aim)) {
                    out.add(new Packet(420).addInt(1, e.id).addInt(im == 2 ? 60 : im == 4 ? 76 : 78, 99));
                }
            }
            out.add(ok(206, "Signed in to " + imName(im) + " as " + me.im.get(imField(im)) + ".").addByte(3, im));
        }
    }

    private void urlRequest(Packet p, List<Packet> out) {
        int kind = p.num(1, 0);
        String path;
        switch (kind) {
        case 1:
            path = "/page/scrapbook";
            break;
        case 2: {
            Account other = account(p.str(2));
            if (other == null) {
                out.add(error(208, "There is no user named " + p.str(2) + "."));
                return;
            }
            path = "/page/profile?user=" + other.user;
            break;
        }
        case 3:
            path = "/page/profile";
            break;
        case 4:
            path = "/page/account";
            break;
        default:
            path = "/page/community";
            break;
        }
        out.add(new Packet(209).addByte(1, kind).add(2, url(path)));
    }

    private void contactChange(int t, Packet p, Account me, List<Packet> out) {
        Entry e;
        if (t == 403) {
            int groupId = p.num(2, -1);
            if (me.group(groupId) == null) {
                groupId = me.groups.isEmpty() ? addGroup(me, "Friends").id : me.groups.get(0).id;
            }
            e = new Entry(nextId++, groupId);
            String username = p.str(57);
            if (!blank(username)) {
                Account other = account(username.trim());
                if (other == null) {
                    out.add(error(t, "There is no user named " + username.trim() + "."));
                    return;
                }
                if (other == me) {
                    out.add(error(t, "You cannot add yourself."));
                    return;
                }
                if (me.entryOf(other.user) != null) {
                    out.add(error(t, other.user + " is already in your contact list."));
                    return;
                }
                e.username = other.user;
                e.displayName = other.displayName;
                if (!other.allowed.contains(me.user) && other.requests.add(me.user)) {
                    pushTo(other, new Packet(416).add(1, me.user).add(63, me.displayName));
                }
            } else if (!blank(p.str(61))) {
                if (!phone(p.str(61)) || blank(p.str(63))) {
                    out.add(error(t, "A valid mobile number and a display name are required."));
                    return;
                }
                e.mobile = p.str(61).trim();
                e.displayName = p.str(63).trim();
            } else if (!blank(p.str(59)) || !blank(p.str(75)) || !blank(p.str(77))) {
                e.msn = blank(p.str(59)) ? null : p.str(59).trim();
                e.yahoo = blank(p.str(75)) ? null : p.str(75).trim();
                e.aim = blank(p.str(77)) ? null : p.str(77).trim();
                e.displayName = e.msn != null ? e.msn : e.yahoo != null ? e.yahoo : e.aim;
            } else {
                out.add(error(t, "Nothing to add."));
                return;
            }
            me.contacts.add(e);
        } else {
            e = me.entry(p.num(1, -1));
            if (e == null) {
                out.add(error(t, "That contact is not in your list."));
                return;
            }
            if (me.group(p.num(2, -1)) != null) {
                e.groupId = p.num(2, -1);
            }
            if (t == 404) {
                if (blank(p.str(63))) {
                    out.add(error(t, "Display Name is required."));
                    return;
                }
                String username = p.str(57);
                if (!blank(username) && account(username.trim()) == null) {
                    out.add(error(t, "There is no user named " + username.trim() + "."));
                    return;
                }
                e.displayName = p.str(63).trim();
                e.mobile = blank(p.str(61)) ? null : p.str(61).trim();
                e.username = blank(username) ? null : account(username.trim()).user;
                e.msn = blank(p.str(59)) ? null : p.str(59).trim();
                e.yahoo = blank(p.str(75)) ? null : p.str(75).trim();
                e.aim = blank(p.str(77)) ? null : p.str(77).trim();
            }
        }
        out.add(contactPacket(421, me, e));
    }

    private void groupChange(int t, Packet p, Account me, List<Packet> out) {
        String name = p.str(2) == null ? null : p.str(2).trim();
        if (t != 409 && blank(name)) {
            out.add(error(t, "A group name is required."));
            return;
        }
        if (t != 409) {
            for (Group g : me.groups) {
                if (g.name.equalsIgnoreCase(name) && g.id != p.num(1, -1)) {
                    out.add(error(t, "You already have a group named " + name + "."));
                    return;
                }
            }
        }
        if (t == 407) {
            Group g = addGroup(me, name);
            out.add(new Packet(422).addInt(1, g.id).add(2, g.name));
            return;
        }
        Group g = me.group(p.num(1, -1));
        if (g == null) {
            out.add(error(t, "That group does not exist."));
        } else if (t == 408) {
            g.name = name;
            out.add(new Packet(422).addInt(1, g.id).add(2, g.name));
        } else if (me.groups.size() <= 1) {
            out.add(error(t, "You must have at least one group."));
        } else {
            for (Entry e : me.contacts) {
                if (e.groupId == g.id) {
                    out.add(error(t, "Group must be empty and must not contain hidden contacts."));
                    return;
                }
            }
            me.groups.remove(g);
            out.add(ok(409, null).addInt(4, g.id));
        }
    }

    private void answerRequest(int t, Packet p, Account me, List<Packet> out) {
        Account other = account(p.str(1));
        if (other == null) {
            out.add(error(t, "There is no user named " + p.str(1) + "."));
            return;
        }
        me.requests.remove(other.user);
        if (t == 413) {
            me.allowed.add(other.user);
            if (p.num(5, 0) == 1 && me.entryOf(other.user) == null) {
                int groupId = me.group(p.num(2, -1)) != null ? p.num(2, -1)
                        : me.groups.isEmpty() ? addGroup(me, "Friends").id : me.groups.get(0).id;
                Entry e = addUserEntry(me, groupId, other);
                out.add(contactPacket(401, me, e));
                if (!other.allowed.contains(me.user) && other.requests.add(me.user)) {
                    pushTo(other, new Packet(416).add(1, me.user).add(63, me.displayName));
                }
            }
            if (p.num(6, 0) == 1) {
                Entry theirs = other.entryOf(me.user);
                if (theirs != null) {
                    theirs.mobile = me.mobile;
                }
            }
            presenceChanged(me);
        }
        out.add(ok(t, null));
    }

    private Packet names(Packet p, Iterable<String> names) {
        int count = 0;
        for (String name : names) {
            p.add(10 + count++, name);
        }
        return p.addInt(2, count);
    }

    private void message(Packet p, Account me, List<Packet> out) {
        int kind = p.num(1, 1);
        String to = p.str(2) == null ? "" : p.str(2).trim();
        String text = p.str(4) == null ? "" : p.str(4);
        if (kind == 2) {
            out.add(phone(to) ? ok(500, "Your SMS has been sent to " + to + ".")
                    : error(500, "Please enter a valid mobile number."));
            return;
        }
        Account other = account(to);
        if (kind == 9) {
            if (other == null) {
                out.add(error(500, "There is no user named " + to + "."));
                return;
            }
            other.mail.add(new String[] {me.user, "Message from " + me.displayName, text});
            other.unread++;
            pushTo(other, new Packet(910).addInt(1, other.unread));
            out.add(ok(500, "Your mail has been sent to " + other.user + "."));
            return;
        }
        if (kind == 4 || kind == 5 || kind == 6) {
            int im = kind == 4 ? 2 : kind == 6 ? 4 : 3;
            out.add(me.imOnline.contains(im) ? ok(500, null)
                    : error(500, "You are not signed in to " + imName(im) + "."));
            return;
        }
        if (other == null || !online(other) || other.blocked.contains(me.user)) {
            out.add(error(500, to + " is not online. The message was not delivered."));
            return;
        }
        pushTo(other, new Packet(500).addByte(1, 1).add(4, text).add(5, me.user).addByte(7, 1));
        out.add(ok(500, null));
    }

    private void roomList(Packet p, List<Packet> out) {
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!r.groupChat) {
                list.add(r);
            }
        }
        String recent = p.str(3);
        if (recent != null) {
            List<Room> main = new ArrayList<>();
            for (String name : recent.split(";")) {
                Room r = roomNamed(name);
                if (r != null && !main.contains(r)) {
                    main.add(r);
                }
            }
            list.sort((a, b) -> b.members.size() - a.members.size());
            for (Room r : list) {
                if (main.size() >= ROOM_PAGE) {
                    break;
                }
                if (!main.contains(r)) {
                    main.add(r);
                }
            }
            for (Room r : main) {
                out.add(roomPacket(r));
            }
            out.add(new Packet(702).addInt(1, 1).addByte(2, 0).addByte(3, 1));
            return;
        }
        String filter = p.str(1);
        if (!blank(filter)) {
            list.removeIf(r -> !r.name.toLowerCase().contains(filter.trim().toLowerCase()));
        }
        int pages = Math.max(1, (list.size() + ROOM_PAGE - 1) / ROOM_PAGE);
        int page = Math.min(Math.max(p.num(2, -1), 1), pages);
        for (int i = (page - 1) * ROOM_PAGE; i < Math.min(list.size(), page * ROOM_PAGE); i++) {
            out.add(roomPacket(list.get(i)));
        }
        out.add(new Packet(702).addInt(1, page).addByte(2, page < pages ? 1 : 0).addByte(3, 0));
    }

    private static Packet roomPacket(Room r) {
        return new Packet(701).add(1, r.name).addInt(3, r.capacity).addInt(4, r.members.size());
    }

    private Room roomNamed(String name) {
        for (Room r : rooms.values()) {
            if (!r.groupChat && r.name.equalsIgnoreCase(name.trim())) {
                return r;
            }
        }
        return null;
    }

    private void joinRoom(int t, String name, Account me, List<Packet> out) {
        name = name == null ? "" : name.trim();
        Room room = name.isEmpty() ? null : roomNamed(name);
        if (t == 705) {
            if (name.isEmpty() || name.length() > 30 || name.contains(";")) {
                out.add(error(t, "Room names have 1 to 30 characters and no ';'."));
                return;
            }
            if (room != null) {
                out.add(error(t, "A room named " + name + " already exists."));
                return;
            }
            room = new Room("R" + (nextId++), name, false, 40);
            rooms.put(room.id, room);
        } else if (room == null) {
            out.add(error(t, "The room " + name + " does not exist."));
            return;
        } else if (room.members.size() >= room.capacity && !room.members.contains(me.user)) {
            out.add(error(t, "The room " + room.name + " is full."));
            return;
        }
        if (room.members.add(me.user)) {
            for (String member : room.members) {
                if (!member.equals(me.user)) {
                    pushTo(account(member), roomLine(room, null, me.user + " has entered."));
                }
            }
        }
        out.add(new Packet(708).add(1, room.id).add(2, room.name).add(3, "Welcome to " + room.name + ". "
                + room.members.size() + (room.members.size() == 1 ? " person is" : " people are") + " here."));
    }

    private void kick(Packet p, Account me, List<Packet> out) {
        Room room = rooms.get(p.str(1));
        Account other = account(p.str(2));
        if (room == null || !room.members.contains(me.user)) {
            out.add(error(711, "You are not in this room."));
        } else if (other == null || !room.members.contains(other.user)) {
            out.add(error(711, p.str(2) + " is not in this room."));
        } else if (other == me) {
            out.add(error(711, "You cannot kick yourself."));
        } else {
            room.members.remove(other.user);
            pushTo(other, new Packet(712).add(1, room.id).add(2, room.name)
                    .add(3, "You have been kicked from " + room.name + " by " + me.user + "."));
            for (String member : room.members) {
                if (!member.equals(me.user)) {
                    pushTo(account(member), roomLine(room, null, other.user + " has been kicked by " + me.user + "."));
                }
            }
            out.add(ok(711, other.user + " has been kicked.").add(6, room.id));
        }
    }

    private void invite(Packet p, Account me, List<Packet> out) {
        Account invitee = account(p.str(3));
        if (invitee == null || !online(invitee) || invitee.blocked.contains(me.user)) {
            out.add(error(755, p.str(3) + " is not online."));
            return;
        }
        Room room = p.str(1) == null ? null : rooms.get(p.str(1));
        if (p.str(1) != null && room == null) {
            out.add(error(755, "That chat has ended."));
            return;
        }
        if (room != null && !room.groupChat) {
            Packet notice = new Packet(911).addByte(1, 1).add(2, me.user + " invites you to join the chat room "
                    + room.name + ". Find it under Chat Rooms.");
            pushTo(invitee, notice);
            out.add(ok(755, "Invitation sent to " + invitee.user + ".").add(6, room.id));
            return;
        }
        if (room == null) {
            Account other = account(p.str(2));
            if (other == null || !online(other)) {
                out.add(error(755, p.str(2) + " is not online."));
                return;
            }
            room = new Room("G" + (nextId++), me.user + ", " + other.user + ", " + invitee.user, true, 20);
            room.members.add(me.user);
            room.members.add(other.user);
            rooms.put(room.id, room);
            String text = me.user + " started a group chat with " + other.user + " and " + invitee.user + ".";
            out.add(new Packet(756).add(1, room.id).add(2, room.name).add(3, text).addByte(4, 1));
            pushTo(other, new Packet(756).add(1, room.id).add(2, room.name).add(3, text));
        } else {
            for (String member : room.members) {
                pushTo(account(member), roomLine(room, null, invitee.user + " has been invited by " + me.user + "."));
            }
        }
        room.members.add(invitee.user);
        pushTo(invitee, new Packet(756).add(1, room.id).add(2, room.name)
                .add(3, me.user + " invited you to a group chat."));
        out.add(ok(755, invitee.user + " has been invited.").add(6, room.id));
    }

    private void photo(Packet p, Account me, List<Packet> out) {
        byte[] data = p.bytes(3);
        String to = p.str(1);
        if (data == null || data.length == 0 || to == null) {
            out.add(error(903, "No photo was received."));
            return;
        }
        List<Account> recipients = new ArrayList<>();
        Room room = rooms.get(to);
        if (p.num(4, 1) != 1 && room != null) {
            for (String member : room.members) {
                if (!member.equals(me.user)) {
                    recipients.add(account(member));
                }
            }
        } else {
            Account other = account(to);
            if (other == null || !online(other) || other.blocked.contains(me.user)) {
                out.add(error(903, to + " is not online. The photo was not sent."));
                return;
            }
            recipients.add(other);
            room = null;
        }
        String id = String.valueOf(nextId++);
        photoBytes.put(id, data);
        me.photos.add(url("/photo/" + id + ".jpg"));
        for (Account r : recipients) {
            pushTo(r, new Packet(902).add(1, me.user).add(4, me.user + " sent you a photo"
                    + (room != null ? " in " + room.name : "") + ". Do you want to see it?")
                    .add(5, url("/photo/" + id)).add(6, url("/photo/" + id + ".jpg")));
        }
        out.add(ok(903, "Photo sent.").add(5, room == null ? to : null).add(6, room == null ? null : room.id));
    }

    private void reapLoop() {
        while (running) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Session s : new ArrayList<>(sessions.values())) {
                    if (s.socket == null && now - s.lastSeen > SESSION_IDLE_MS) {
                        endSession(s);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------ transports

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(ServerSocket socket, boolean http) {
        while (running) {
            try {
                Socket client = socket.accept();
                thread(http ? "chatserver-http-conn" : "chatserver-tcp-conn",
                        () -> {
                            if (http) {
                                serveHttp(client);
                            } else {
                                serveTcp(client);
                            }
                        });
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serveTcp(Socket client) {
        Session session = null;
        InetAddress dialed = client.getLocalAddress();
        // With the HTTP port: Java's HTTP client dials localhost itself, past the proxy setting.
        String host = "http://" + (dialed.isLoopbackAddress() ? "localhost" : dialed.getHostAddress()) + ":"
                + httpPort();
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            Packet p;
            while ((p = Packet.read(in)) != null) {
                synchronized (this) {
                    requestHost = host;
                    List<Packet> replies = handle(p, session, out);
                    requestHost = null;
                    if (p.type == 200) {
                        for (Session s : sessions.values()) {
                            if (s.socket == out) {
                                session = s;
                            }
                        }
                    }
                    synchronized (out) {
                        for (Packet r : replies) {
                            r.write(out);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            synchronized (this) {
                if (session != null) {
                    endSession(session);
                }
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private void serveHttp(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new HashMap<>();
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);

            String absolute = target.startsWith("http://") || target.startsWith("https://") ? target
                    : "http://" + headers.getOrDefault("host", "gateway.chat.example") + target;
            int slash = absolute.indexOf('/', absolute.indexOf("//") + 2);
            String path = slash < 0 ? "/" : absolute.substring(slash);
            String plain = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;

            byte[] reply;
            String type;
            int status = 200;
            if (method.equals("POST") && plain.lastIndexOf('/') == 0 && !plain.startsWith("/page")
                    && !plain.startsWith("/photo")) {
                reply = gateway(plain.length() > 1 ? plain.substring(1) : null, body, absolute.substring(0, slash));
                type = "application/octet-stream";
            } else if (plain.startsWith("/photo/")) {
                String name = plain.substring(7);
                synchronized (this) {
                    reply = photoBytes.get(name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name);
                }
                if (reply != null && !name.endsWith(".jpg")) {
                    reply = ("<html><head><title>Photo</title></head><body><p>A photo sent to you:</p>"
                            + "<img src=\"" + url("/photo/" + name + ".jpg") + "\"><br>"
                            + "<a href=\"" + url("/page/scrapbook") + "\">My scrapbook</a></body></html>\n")
                            .getBytes(StandardCharsets.UTF_8);
                    type = "text/html";
                } else {
                    type = "image/jpeg";
                }
            } else {
                reply = Pages.serve(this, method, absolute, headers.get("sid"),
                        new String(body, StandardCharsets.UTF_8));
                type = Pages.contentType(absolute);
            }
            if (reply == null) {
                status = 404;
                reply = "<html><head><title>Not found</title></head><body><p>Not found.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A broken request gets no answer.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** Answers a gateway POST: the replies to its packets, then the session's queued pushes. */
    private synchronized byte[] gateway(String sid, byte[] body, String host) throws IOException {
        requestHost = host;
        try {
            return gateway(sid, body);
        } finally {
            requestHost = null;
        }
    }

    private synchronized byte[] gateway(String sid, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Session session = sid == null ? null : sessions.get(sid);
        Packet p;
        while ((p = Packet.read(in)) != null) {
            for (Packet r : handle(p, session, null)) {
                r.write(out);
            }
        }
        if (session != null && sessions.containsKey(session.id)) {
            for (Packet r : session.queue) {
                r.write(out);
            }
            session.queue.clear();
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
