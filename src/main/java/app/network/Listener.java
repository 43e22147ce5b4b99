package app.network;

import app.dispatch.ResourceUtil;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import app.network.com.projectgoth.Roshan.Main;

/**
 * The protocol client: turns the canvas's requests into packets, sends them through
 * GatewayClient on its own worker thread, and applies the replies and the server's pushes to
 * the contact list, the open chats and the canvas. It is GatewayClient's listener. Over HTTP
 * it polls the server (packet 3) every few seconds while signed in; over TCP the server pushes.
 * Packet types and field ids are those written down at the top of the server stand-in,
 * stubs/server/chatserver/ChatServer.java.
 */
public class Listener implements Runnable {
    /** Saved login: {username, password}; the username is also the signed-in user's name. */
    public static String[] credentials = new String[2];

    /** The running client, so that cleanup can stop its worker. */
    private static Listener current = null;

    /** Milliseconds between two polls over HTTP while signed in and idle. */
    private static final long POLL_INTERVAL = 3000L;

    /** Work item kinds. */
    private static final int REQUEST = 0;
    private static final int PAGE = 1;
    private static final int IMAGE = 2;
    private static final int POLL = 3;

    private ChatCanvas screen;
    private Main mainApp;
    private ContactTree contactTree;
    private Colors chatTabs;

    private GatewayClient connection = null;
    /** Whether connection was made in TCP mode, so that its reader thread runs. */
    private boolean connectionReads = false;
    /** The socket URL connection is connected to, if any. */
    private String socketUrl = null;

    /** Work items, each {Integer kind, Packet, Integer page generation}. */
    private Vector queue = new Vector();
    private Thread worker = null;
    private boolean running = false;

    /** True from a successful login until logout or a lost connection. */
    private boolean signedIn = false;
    /** Set before closing the socket ourselves, so the reader's "lost" packet is not reported. */
    private boolean closing = false;
    private int pollFailures = 0;

    /** Requests sent or queued whose final reply has not arrived, and how many of them were cancelled. */
    private int outstanding = 0;
    private int toDrop = 0;
    private Object counterLock = new Object();
    private Object handleLock = new Object();

    /** Generation of the page being loaded; image replies of an older page are dropped. */
    private int pageGeneration = 0;

    /** Rooms received before the end of a room list (packets 701). */
    private Vector roomBuffer = new Vector();

    /**
     * The latest instance becomes current, so cleanup stops only the most recently built client.
     */
    public Listener(ChatCanvas screen, Main mainApp, ContactTree contactTree, Colors chatTabs) {
        this.screen = screen;
        this.mainApp = mainApp;
        this.contactTree = contactTree;
        this.chatTabs = chatTabs;
        current = this;
    }

    /**
     * Reads the saved login into credentials. Returns whether a username is saved.
     */
    public static boolean hasSavedLogin() {
        // A fresh array is set up first, so a failed read leaves both entries null instead of
        // stale values.
        credentials = new String[2];
        RecordStore store = null;
        try {
            store = ResourceUtil.openStore("Login", true, -115, 4);
            if (store.getNumRecords() >= 1) {
                // Record 1 is the username and record 2 the password, the order saveLogin writes
                // them in.
                credentials[0] = text(store.getRecord(1));
            }
            if (store.getNumRecords() >= 2) {
                credentials[1] = text(store.getRecord(2));
            }
        } catch (Exception e) {
        } finally {
            ChatCanvas.closeStore(store);
        }
        // An empty username counts as no saved login.
        return credentials[0] != null && credentials[0].length() > 0;
    }

    /**
     * A record with no data reads as an empty string, not null.
     */
    private static String text(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return new String(bytes);
        }
    }

    /** Saves the login; the password only when "Save Password" is on. */
    private static void saveLogin(String username, String password) {
        RecordStore store = null;
        try {
            store = ResourceUtil.openStore("Login", true, -115, 4);
            byte[] user = username.getBytes("UTF-8");
            // With setting 1 not equal to 1 the password is written as an empty record, so record
            // 2 still exists and the ids stay in step.
            byte[] pass = (ChatCanvas.readSetting(1) == 1 && password != null ? password : "").getBytes("UTF-8");
            // On a new store the two adds get ids 1 and 2, which are the ids hasSavedLogin reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(user, 0, user.length);
                store.addRecord(pass, 0, pass.length);
            } else {
                store.setRecord(1, user, 0, user.length);
                // A store holding only the username gets the password appended, which makes it
                // record 2.
                if (store.getNumRecords() >= 2) {
                    store.setRecord(2, pass, 0, pass.length);
                } else {
                    store.addRecord(pass, 0, pass.length);
                }
            }
        } catch (Exception e) {
        } finally {
            ChatCanvas.closeStore(store);
        }
    }

    /**
     * Starts the worker thread. A stored TCP choice (setting 10) and a stored server and port
     * are taken up here.
     */
    public void start() {
        // Only a saved TCP choice changes the mode here; otherwise Main.connectionType is left as
        // it is.
        if (ChatCanvas.readSetting(10) == Main.TCP) {
            Main.connectionType = Main.TCP;
            String host = ChatCanvas.readConnectionSetting(1);
            String port = ChatCanvas.readConnectionSetting(2);
            // Host and port are taken only as a pair; if either one is missing, the gateway keeps
            // its current host and port.
            if (host != null && port != null) {
                GatewayClient.gatewayHost = host;
                GatewayClient.gatewayPort = port;
            }
        }
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    // ---------------------------------------------------------------- requests

    /** Opens a page: a 998 packet {1: url, 2: form data}; the page is built when it returns. */
    public void request(short type, String url, String postData) {
        Packet packet = new Packet(type);
        packet.addField(new ValueField((short) 1, url != null ? url : ""));
        if (postData != null) {
            packet.addField(new ValueField((short) 2, postData));
        }
        int generation;
        synchronized (queue) {
            // Raising the generation under the queue lock means any page or image item queued
            // earlier fails the check in process.
            generation = ++pageGeneration;
            // Queued images belong to the previous page, so they are removed now rather than
            // fetched and thrown away.
            dropImages();
            queue.addElement(new Object[] { new Integer(PAGE), packet, new Integer(generation) });
            queue.notify();
        }
    }

    /** Asks for one image of the page being shown; it is handed to the page when it arrives. */
    public void requestImage(String url) {
        Packet packet = new Packet((short) 1);
        packet.addField(new ValueField((short) 1, url));
        synchronized (queue) {
            // Tagged with the current generation; a new page or stop before it is processed makes
            // it stale.
            queue.addElement(new Object[] { new Integer(IMAGE), packet, new Integer(pageGeneration) });
            queue.notify();
        }
    }

    /** Sends a request whose one field (id 1) is text; type 998 opens the text as a page. */
    public void request(short type, String text) {
        if (type == 998) {
            // Pages use the generation path and are never counted in outstanding.
            request(type, text, null);
            return;
        }
        Packet packet = new Packet(type);
        addText(packet, 1, text);
        request(packet);
    }

    /** Sends a request without fields: 2 ping, 300 logout, 905 IM settings. */
    public void request(short type) {
        request(new Packet(type));
    }

    /** Sends a request with one id: 406 delete contact, 409 delete group. */
    public void request(short type, int id) {
        Packet packet = new Packet(type);
        packet.addField(new ValueField((short) 1, id));
        request(packet);
    }

    /**
     * Asks for a page address: 1 scrapbook, 2 a user's profile (username), 3 own profile,
     * 4 account, 5 community. The page opens when the address arrives.
     */
    public void fetch(byte kind, String username) {
        Packet packet = new Packet((short) 208);
        packet.addField(new ValueField((short) 1, kind));
        addText(packet, 2, username);
        request(packet);
    }

    /**
     * Stops waiting for the requests sent so far: their replies are dropped, and the page being
     * loaded gets no more data.
     */
    public void stop() {
        synchronized (counterLock) {
            // Every request still unanswered has its final reply swallowed. For example, with 2
            // outstanding, the next two finals are dropped.
            toDrop = outstanding;
        }
        synchronized (queue) {
            // Also makes the page in progress and its queued images stale.
            pageGeneration++;
            dropImages();
        }
    }

    /**
     * Asks for chat rooms. With recent rooms (";a;b") the reply is the main list (recent and
     * popular rooms); otherwise page page (-1 = the first) of all rooms, or of those matching
     * filter.
     */
    public void request(String filter, int page, String recent) {
        Packet packet = new Packet((short) 700);
        addText(packet, 1, filter);
        packet.addField(new ValueField((short) 2, page));
        addText(packet, 3, recent);
        request(packet);
    }

    /** Changes the user's presence: 1 online, 4 away, 3 busy, 99 appear offline. */
    public void post(int presence) {
        Packet packet = new Packet((short) 303);
        packet.addField(new ValueField((short) 1, presence));
        request(packet);
    }

    /**
     * Signs in to (206) or out of (302) an IM gateway: im 2 MSN, 4 Yahoo!, 3 AIM; presence to
     * sign in with; whether offline contacts are listed.
     */
    public void request(short type, int im, int presence, boolean showOffline) {
        Packet packet = new Packet(type);
        packet.addField(new ValueField((short) 1, (byte) im));
        packet.addField(new ValueField((short) 2, presence));
        packet.addField(new ValueField((short) 3, (byte) (showOffline ? 1 : 0)));
        request(packet);
    }

    public void fetch() {
        request(new Packet((short) 412));
    }

    /** Call back between two numbers: mode 1 asks what it costs, mode 0 places it. */
    public void request(String origin, String destination, int mode) {
        Packet packet = new Packet((short) 600);
        addText(packet, 1, origin);
        addText(packet, 2, destination);
        packet.addField(new ValueField((short) 3, (byte) mode));
        request(packet);
    }

    /** Sends the canvas's IM settings packet (906, fields 15 to 23). */
    public void post() {
        if (screen.imDetails != null) {
            request(screen.imDetails);
        }
    }

    public void post(String name) {
        Packet packet = new Packet((short) 407);
        addText(packet, 2, name);
        request(packet);
    }

    public void post(String name, int groupId) {
        Packet packet = new Packet((short) 408);
        packet.addField(new ValueField((short) 1, groupId));
        addText(packet, 2, name);
        request(packet);
    }

    /**
     * Sends a message: kind 1 chat, 4 MSN, 5 AIM, 6 Yahoo!, 2 SMS (to a number), 9 mail. With
     * data it sends that photo instead (903 over HTTP).
     */
    public void request(short kind, String to, int contactId, String text, byte[] data) {
        if (data != null) {
            sendPhoto(to, 1, kind, data);
            return;
        }
        Packet packet = new Packet((short) 500);
        packet.addField(new ValueField((short) 1, (byte) kind));
        addText(packet, 2, to);
        packet.addField(new ValueField((short) 3, contactId));
        addText(packet, 4, text);
        request(packet);
    }

    /** Sends a line (or, with data, a photo) to a chat room (type 3) or group chat (type 2). */
    public void request(short protocol, String roomId, String text, int type, byte[] data) {
        if (data != null) {
            sendPhoto(roomId, type, protocol, data);
            return;
        }
        Packet packet = new Packet((short) 750);
        addText(packet, 1, roomId);
        addText(packet, 4, text);
        packet.addField(new ValueField((short) 7, (byte) type));
        request(packet);
    }

    private void sendPhoto(String to, int chatType, int protocol, byte[] data) {
        Packet packet = new Packet((short) 903);
        addText(packet, 1, to);
        packet.addField(new ValueField((short) 2, (byte) 3));
        packet.addField(new ValueField((short) 3, data));
        packet.addField(new ValueField((short) 4, (byte) chatType));
        packet.addField(new ValueField((short) 5, protocol));
        request(packet);
    }

    /**
     * Adds a contact by mobile number (with a display name), by username, or by an MSN, Yahoo!
     * or AIM name; groupId -1 lets the server choose.
     */
    public void request(String name, String mobile, String username, String aim, String msn, String yahoo,
            int groupId, boolean shareMobile) {
        Packet packet = new Packet((short) 403);
        addText(packet, 63, name);
        addText(packet, 61, mobile);
        addText(packet, 57, username);
        addText(packet, 77, aim);
        addText(packet, 59, msn);
        addText(packet, 75, yahoo);
        packet.addField(new ValueField((short) 2, groupId));
        packet.addField(new ValueField((short) 5, (byte) (shareMobile ? 1 : 0)));
        request(packet);
    }

    public void request(String name, String mobile, String username, String msn, String yahoo, String aim,
            int contactId, int groupId) {
        Packet packet = new Packet((short) 404);
        packet.addField(new ValueField((short) 1, contactId));
        packet.addField(new ValueField((short) 2, groupId));
        // Empty strings clear a detail; the form leaves empty fields null.
        packet.addField(new ValueField((short) 63, name != null ? name : ""));
        packet.addField(new ValueField((short) 61, mobile != null ? mobile : ""));
        packet.addField(new ValueField((short) 57, username != null ? username : ""));
        packet.addField(new ValueField((short) 59, msn != null ? msn : ""));
        packet.addField(new ValueField((short) 75, yahoo != null ? yahoo : ""));
        packet.addField(new ValueField((short) 77, aim != null ? aim : ""));
        request(packet);
    }

    /** Allows a contact request: adds the user to groupId when addToList, shares the mobile number. */
    public void request(String username, boolean addToList, boolean shareMobile, int groupId) {
        Packet packet = new Packet((short) 413);
        addText(packet, 1, username);
        packet.addField(new ValueField((short) 2, groupId));
        packet.addField(new ValueField((short) 5, (byte) (addToList ? 1 : 0)));
        packet.addField(new ValueField((short) 6, (byte) (shareMobile ? 1 : 0)));
        request(packet);
    }

    public void request(int contactId, int groupId) {
        Packet packet = new Packet((short) 405);
        packet.addField(new ValueField((short) 1, contactId));
        packet.addField(new ValueField((short) 2, groupId));
        request(packet);
    }

    /** Blocks (410) or unblocks (411) a user. */
    public void request(String username, boolean blocked) {
        Packet packet = new Packet(blocked ? (short) 410 : (short) 411);
        addText(packet, 1, username);
        request(packet);
    }

    public void post(String username, String roomId) {
        Packet packet = new Packet((short) 711);
        addText(packet, 1, roomId);
        addText(packet, 2, username);
        request(packet);
    }

    /**
     * Invites invitee: into room or group chat roomId, or, with roomId null, into a new group
     * chat with the user of the one-to-one chat (username).
     */
    public void invite(String username, String invitee, String roomId) {
        Packet packet = new Packet((short) 755);
        addText(packet, 1, roomId);
        addText(packet, 2, username);
        addText(packet, 3, invitee);
        request(packet);
    }

    /** Invites a friend to the network by SMS, signed with name. */
    public void invite(String mobile, String name) {
        Packet packet = new Packet((short) 602);
        addText(packet, 1, mobile);
        addText(packet, 2, name);
        request(packet);
    }

    /** Asks for help text: 1 searching rooms, 2 creating a room, 4 calls. */
    public void request(int topic) {
        Packet packet = new Packet((short) 100);
        packet.addField(new ValueField((short) 1, topic));
        request(packet);
    }

    public void request(String mobile) {
        Packet packet = new Packet((short) 904);
        addText(packet, 1, mobile);
        request(packet);
    }

    public void fetch(String username, String password) {
        credentials = new String[] { username, password };
        saveLogin(username, password);
        Packet packet = new Packet((short) 200);
        addText(packet, 1, username);
        addText(packet, 2, password);
        addText(packet, 3, Main.clientVersion);
        request(packet);
    }

    private static void addText(Packet packet, int id, String text) {
        if (text != null) {
            packet.addField(new ValueField((short) id, text));
        }
    }

    /** Queues a request that gets one final reply. */
    private void request(Packet packet) {
        synchronized (counterLock) {
            // Counted before it is queued, so the final reply can never arrive before the count
            // that takeFinal lowers.
            outstanding++;
        }
        synchronized (queue) {
            queue.addElement(new Object[] { new Integer(REQUEST), packet, null });
            queue.notify();
        }
    }

    /** Drops queued images (the caller holds the queue lock). */
    private void dropImages() {
        // Walks backwards so that removing an element does not skip the one after it.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (((Integer) ((Object[]) queue.elementAt(i))[0]).intValue() == IMAGE) {
                queue.removeElementAt(i);
            }
        }
    }

    // ---------------------------------------------------------------- worker

    public void run() {
        while (running) {
            Object[] item = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    // Only a signed-in HTTP client polls. Otherwise the wait has no timeout and
                    // lasts until something is queued or the client is halted.
                    boolean polling = signedIn && Main.connectionType == Main.HTTP;
                    try {
                        // A wait of 0 ms waits until notified. Login (211) notifies, so the next
                        // wait uses the poll interval.
                        queue.wait(polling ? POLL_INTERVAL : 0L);
                    } catch (InterruptedException e) {
                    }
                    if (!running) {
                        break;
                    }
                    // Still empty after the wait means the timeout ran out, so a poll packet is
                    // built here without going through the queue.
                    if (queue.isEmpty()) {
                        if (signedIn && Main.connectionType == Main.HTTP) {
                            item = new Object[] { new Integer(POLL), new Packet((short) 3), null };
                        } else {
                            continue;
                        }
                    }
                }
                // A polling pass has already set item; otherwise the oldest queued item is taken.
                if (item == null) {
                    item = (Object[]) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            try {
                // Any exception is logged and the loop goes on, so one bad item does not end the
                // worker.
                process(((Integer) item[0]).intValue(), (Packet) item[1], (Integer) item[2]);
            } catch (Exception e) {
                ResourceUtil.out.println("Listener: " + e.toString());
            }
        }
    }

    private void process(int kind, Packet packet, Integer generation) {
        if (kind == PAGE || kind == IMAGE) {
            // A page or image from an older generation is never sent.
            if (generation.intValue() != pageGeneration) {
                return;
            }
            if (kind == PAGE) {
                connection().exchange(packet);
                // Checked again because stop or a new page may have raised the generation during
                // the exchange.
                if (generation.intValue() == pageGeneration) {
                    screen.deliver(null, 0, 0);
                }
            } else {
                Packet[] reply = connection().downloadImage(packet);
                ValueField value = reply != null && reply.length > 0 ? reply[0].getValue((short) 2) : null;
                byte[] bytes = value != null ? value.toBytes() : null;
                if (bytes == null) {
                    // A failed or empty image reply is still delivered, as zero bytes.
                    bytes = new byte[0];
                }
                if (generation.intValue() == pageGeneration) {
                    screen.deliver(bytes, 0, bytes.length);
                }
            }
            return;
        }

        GatewayClient conn = connection();
        // sendPhoto always sets field 2 to 3, so photo packets (903) go over HTTP even in TCP
        // mode.
        boolean viaHttp = Main.connectionType == Main.HTTP
                || (packet.getType() == 903 && packet.getByte((short) 2) != null
                && packet.getByte((short) 2).byteValue() == 3);
        if (!viaHttp) {
            String url = "socket://" + GatewayClient.gatewayHost + ":" + GatewayClient.gatewayPort;
            // Reconnects when the socket is closed or the host or port changed since the last
            // connect.
            if (!conn.isConnected() || !url.equals(socketUrl)) {
                try {
                    // closeSocket sets closing, so the 301 the reader sends for this close is not
                    // shown as a lost connection.
                    closeSocket(conn);
                    conn.connect(url);
                    socketUrl = url;
                    closing = false;
                } catch (Exception e) {
                    socketUrl = null;
                    // Only login (200) switches the client to HTTP for good; any other request
                    // fails.
                    if (packet.getType() == 200) {
                        // Login falls back to HTTP; the login steps then tell the user.
                        Main.connectionType = Main.HTTP;
                        viaHttp = true;
                    } else {
                        // An error reply built locally: field 1 is the request type and field 2
                        // the message. handleError shows it.
                        Packet error = new Packet((short) 0);
                        error.addField(new ValueField((short) 1, (int) packet.getType()));
                        error.addField(new ValueField((short) 2, "Unable to connect to " + GatewayClient.gatewayHost
                                + ":" + GatewayClient.gatewayPort + " over TCP. " + e.toString()));
                        // Counted only for a REQUEST, so the failed request's final reply is taken
                        // and its progress dialog closed.
                        handlePackets(new Packet[] { error }, kind == REQUEST);
                        return;
                    }
                }
            }
        }

        Packet[] replies = conn.exchange(packet);
        // A poll is not in outstanding, so its replies are handled uncounted and never consume a
        // final.
        if (kind == POLL) {
            handlePoll(replies);
            return;
        }
        boolean finalSeen = false;
        if (replies != null) {
            finalSeen = handlePackets(replies, true);
        }
        // Over HTTP the request is over when the exchange returns, whatever came back.
        if (viaHttp && !finalSeen) {
            // Over TCP the final reply comes later through onResponse. Over HTTP nothing more
            // comes, so the request is counted as answered here.
            takeFinal();
        }
    }

    private void handlePoll(Packet[] replies) {
        // No replies is not counted as a failure and clears the failure run.
        if (replies == null) {
            pollFailures = 0;
            return;
        }
        // A lone error packet is what a failed poll looks like.
        if (replies.length == 1 && replies[0].getType() == 0) {
            Byte invalid = replies[0].getByte((short) 3);
            // Field 3 equal to 1 ends the session at once. Otherwise it takes three failed polls
            // in a row; any good poll resets the run to 0.
            if ((invalid != null && invalid.byteValue() == 1) || ++pollFailures >= 3) {
                connectionLost(replies[0].getText((short) 2));
            }
            return;
        }
        pollFailures = 0;
        handlePackets(replies, false);
    }

    /** The transport for the current mode; a TCP mode needs one whose reader thread runs. */
    private synchronized GatewayClient connection() {
        // A client built in HTTP mode has no reader thread, so switching to TCP replaces it.
        // Switching back to HTTP keeps the TCP-made client.
        if (connection == null || (Main.connectionType == Main.TCP && !connectionReads)) {
            connection = new GatewayClient(this);
            connectionReads = Main.connectionType == Main.TCP;
            socketUrl = null;
        }
        return connection;
    }

    private void closeSocket(GatewayClient conn) {
        if (conn != null && conn.isConnected()) {
            // Set before disconnecting, so the resulting 301 is taken as the client's own close.
            closing = true;
            conn.disconnect();
        }
        socketUrl = null;
    }

    /** Counts a final reply; returns whether it belongs to a cancelled request. */
    private boolean takeFinal() {
        synchronized (counterLock) {
            // Never goes below zero, even after connectionLost has reset the counters.
            if (outstanding > 0) {
                outstanding--;
            }
            // Each final reply cancels at most one dropped request.
            if (toDrop > 0) {
                toDrop--;
                return true;
            }
            return false;
        }
    }

    /**
     * The reply types that end a request. Pushes and parts of a list (401, 402, 500, 701 and
     * others) leave the counters alone. Login ends with 211, not 201.
     */
    private static boolean isFinal(int type) {
        switch (type) {
        case 0:
        case 1:
        case 101:
        case 209:
        case 211:
        case 415:
        case 421:
        case 422:
        case 601:
        case 702:
        case 708:
        case 709:
        case 907:
        case 908:
            return true;
        default:
            return false;
        }
    }

    // ---------------------------------------------------------------- listener

    /** Packets from the socket reader (TCP). */
    public void onResponse(Packet[] packets) {
        handlePackets(packets, true);
    }

    /** Handling packets from the socket reader failed. */
    public void onError(String message) {
        ResourceUtil.out.println("Listener: " + message);
    }

    /** Applies packets; returns whether one of them was a final reply. */
    private boolean handlePackets(Packet[] packets, boolean counted) {
        boolean finalSeen = false;
        // Serializes the worker thread and the socket reader thread, which both call this method.
        synchronized (handleLock) {
            for (int i = 0; i < packets.length; i++) {
                Packet packet = packets[i];
                if (packet == null) {
                    continue;
                }
                int type = packet.getType();
                // 301 means the socket has closed; it is never counted as a final.
                if (type == 301) {
                    // When the client itself closed the socket, nothing is reported.
                    if (!closing) {
                        connectionLost(packet.getText((short) 1));
                    }
                    // Also clears socketUrl, so the next TCP request reconnects.
                    closeSocket(connection);
                    continue;
                }
                boolean dropped = false;
                // counted is false for poll replies.
                if (counted && isFinal(type)) {
                    finalSeen = true;
                    dropped = takeFinal();
                }
                // A packet that throws is logged and skipped; the packets after it are still
                // applied.
                try {
                    handle(packet, type, dropped);
                } catch (RuntimeException e) {
                    ResourceUtil.out.println("Listener: packet " + type + ": " + e.toString());
                }
            }
        }
        // One repaint after the whole batch rather than one per packet.
        screen.repaint();
        return finalSeen;
    }

    /** Ends the progress dialog of the request answered. */
    private void done() {
        if (screen.progressDialog != null) {
            screen.progressDialog.close();
        }
    }

    /** PopupMenu state that the progress dialog came from, or the current one. */
    private int returnState() {
        // Menu state 23 is the progress dialog, so the error returns to the state it was opened
        // from.
        if (screen.getMenuState() == 23 && screen.progressDialog != null) {
            return screen.progressDialog.getReturnState();
        }
        return screen.getMenuState();
    }

    private void info(String text, int nextInputMode, String title) {
        screen.showDialog(text, nextInputMode, title, 0, ChatCanvas.screenState, 20);
    }

    private void chatScreen() {
        ChatCanvas.screenState = chatTabs.getSelected() == -1 ? 10 : 6;
        screen.setMenuState(0);
    }

    private void handle(Packet p, int type, boolean dropped) {
        if (dropped) {
            // Data that keeps the list right still counts; dialogs for a cancelled request do not.
            if (type == 421) {
                putContact(p, false);
            } else if (type == 422) {
                putGroup(p);
            } else if (type == 702) {
                // Throws away the rooms collected for the cancelled list, so the next list does
                // not start with them.
                roomBuffer.removeAllElements();
            } else if (type == 211) {
                // A cancelled login leaves the session unused.
                GatewayClient.sessionId = null;
            }
            return;
        }
        switch (type) {
        case 0:
            done();
            handleError(p);
            break;
        case 1:
            done();
            handleOk(p);
            break;
        case 101: {
            done();
            int topic = intOf(p, 1, 0);
            // Topic 4 uses code 18, topic 2 code 12, and any other topic code 35. The same code is
            // used as the dialog code and the screen state.
            int code = topic == 4 ? 18 : topic == 2 ? 12 : 35;
            screen.popupScreen = new DialogForm("Help", code, p.getText((short) 2));
            ChatCanvas.screenState = code;
            screen.setMenuState(0);
            break;
        }
        case 201:
            handleLogin(p);
            break;
        case 209: {
            done();
            String url = p.getText((short) 2);
            // Kind 2 (another user's profile) is not cached, but its page still opens.
            switch (intOf(p, 1, 0)) {
            case 1:
                ChatCanvas.scrapbookUrl = url;
                break;
            case 3:
                ChatCanvas.profileUrl = url;
                break;
            case 4:
                ChatCanvas.accountUrl = url;
                break;
            case 5:
                ChatCanvas.communityUrl = url;
                break;
            default:
                break;
            }
            screen.setMenuState(0);
            // A reply without an address changes only the menu state.
            if (url != null) {
                screen.openSession(url, null, 47);
            }
            break;
        }
        case 211:
            done();
            contactTree.focusItem(0);
            signedIn = true;
            pollFailures = 0;
            // Wakes a worker stuck in an untimed wait, so polling starts now.
            synchronized (queue) {
                queue.notify();
            }
            ChatCanvas.screenState = 10;
            screen.setMenuState(0);
            screen.handleLoginState(0);
            break;
        case 401:
            putContact(p, false);
            break;
        case 402:
            putGroup(p);
            break;
        case 415:
            done();
            showNames(p, 34, "Blocked Users", 3, null, false);
            break;
        case 416: {
            String user = p.getText((short) 1);
            // A user already waiting is not added twice. The oldest request stays first, and that
            // is the one 413 and 414 remove.
            if (user != null && !screen.contactRequests.contains(user)) {
                screen.contactRequests.addElement(user);
            }
            break;
        }
        case 420:
            contactTree.applyStatus(intOf(p, 1, -1), intOf(p, 58, -1), intOf(p, 60, -1),
                    intOf(p, 76, -1), intOf(p, 78, -1));
            break;
        case 421:
            done();
            putContact(p, true);
            chatScreen();
            break;
        case 422:
            done();
            putGroup(p);
            chatScreen();
            break;
        case 500:
            handleMessage(p);
            break;
        case 601:
            done();
            ChatCanvas.smsText = p.getText((short) 1);
            ChatCanvas.callbackNumber = p.getText((short) 2);
            screen.confirmMenu = new PopupMenu(screen, 22, "Make Call", 0);
            screen.confirmMenu.setText(p.getText((short) 3));
            ChatCanvas.pendingAction = 29;
            screen.setMenuState(22);
            break;
        case 701:
            roomBuffer.addElement(p);
            break;
        case 702:
            done();
            showRooms(p);
            break;
        case 708: {
            done();
            String name = p.getText((short) 2);
            String roomId = p.getText((short) 1);
            chatTabs.openChat(name, roomId, 1, 3);
            chatTabs.addMessage(3, name, roomId, 1, null, p.getText((short) 3));
            break;
        }
        case 709:
            done();
            showMembers(p);
            break;
        case 712:
            chatTabs.addMessage(3, p.getText((short) 2), p.getText((short) 1), 1, null,
                    p.getText((short) 3));
            break;
        case 756: {
            String title = p.getText((short) 2);
            String chatId = p.getText((short) 1);
            if (intOf(p, 4, 0) == 1) {
                chatTabs.openChat(title, chatId, 1, 2);
            }
            chatTabs.addMessage(2, title, chatId, 1, null, p.getText((short) 3));
            break;
        }
        case 902:
            screen.pushPacket(p);
            break;
        case 907:
        case 908:
            done();
            handleImSettings(p, type);
            break;
        case 910:
            ChatCanvas.mailCount = intOf(p, 1, 0);
            break;
        case 911:
            ChatCanvas.pendingUrlType = (byte) intOf(p, 1, 1);
            ChatCanvas.pendingUrl = p.getText((short) 2);
            break;
        default:
            break;
        }
    }

    private void handleError(Packet p) {
        String message = p.getText((short) 2);
        if (message == null) {
            message = "The request failed.";
        }
        // Field 3 equal to 1 means the session has ended; the error becomes a lost connection.
        if (intOf(p, 3, 0) == 1) {
            connectionLost(message);
            return;
        }
        screen.showDialog(message, ChatCanvas.pendingAction, "Error", returnState(), ChatCanvas.screenState, 21);
    }

    private void handleOk(Packet p) {
        String message = p.getText((short) 2);
        int detail = intOf(p, 3, 0);
        switch (intOf(p, 1, 0)) {
        case 2:
            // The connection works: a TCP choice is kept for later starts, then login.
            if (Main.connectionType == Main.TCP) {
                // Host and port are saved with the TCP choice, so start can take them up next
                // time.
                ChatCanvas.writeSetting(10, Main.TCP);
                ChatCanvas.writeConnectionSetting(1, GatewayClient.gatewayHost);
                ChatCanvas.writeConnectionSetting(2, GatewayClient.gatewayPort);
            }
            ChatCanvas.screenState = 15;
            screen.setMenuState(0);
            break;
        case 204:
            ChatCanvas.connected = true;
            screen.showDialog(message, 18, "Activate Account", 0, 41, 20);
            break;
        case 205:
            screen.showDialog(message, 16, "Resend Code", 0, 41, 20);
            break;
        case 206:
            setImEnabled(detail, true);
            if (screen.loginState == 1) {
                // The connect sequence goes on with the next protocol.
                screen.serviceType++;
                screen.connectNext();
            } else {
                chatScreen();
            }
            break;
        case 300:
            // Logout: the session is cleared and the socket closed with closing set, so no
            // lost-connection dialog appears.
            signedIn = false;
            GatewayClient.sessionId = null;
            closeSocket(connection);
            mainApp.exit();
            break;
        case 302:
            setImEnabled(detail, false);
            // IM 2 maps to group 1, IM 4 to 2, and any other to 3; the same mapping is used when
            // an IM is removed.
            contactTree.regroupByService(detail == 2 ? 1 : detail == 4 ? 2 : 3, ChatCanvas.showOffline);
            chatScreen();
            break;
        case 406: {
            int index = contactTree.findContactIndex(intOf(p, 4, -1));
            if (index != -1) {
                contactTree.removeItem(contactTree.getItem(index));
            }
            chatScreen();
            break;
        }
        case 409: {
            int index = contactTree.findGroupIndex(intOf(p, 4, -1));
            if (index != -1) {
                contactTree.removeItem(contactTree.getItem(index));
                contactTree.focusItem(0);
            }
            chatScreen();
            break;
        }
        case 410:
            screen.showDialog(message, 16, "Block User", 0, ChatCanvas.screenState, 20);
            break;
        case 411:
            screen.showDialog(message, 19, "Blocked Users", 3, ChatCanvas.screenState, 20);
            break;
        case 413:
        case 414:
            // Answers the oldest pending contact request; an empty list is left as is.
            if (!screen.contactRequests.isEmpty()) {
                screen.contactRequests.removeElementAt(0);
            }
            ChatCanvas.screenState = 10;
            screen.setMenuState(0);
            break;
        case 904:
            screen.showDialog(message, 16, "Forgot Details", 0, 15, 20);
            break;
        case 500:
        case 602:
        case 600:
            // A chat line gets a bare OK; SMS, mail, calls and invitations get a message to show.
            if (message != null) {
                screen.showDialog(message, 16, "Info", 0, ChatCanvas.screenState, 20);
            }
            break;
        case 704:
        case 753:
            chatTabs.removeSelected();
            chatScreen();
            break;
        case 711:
        case 755:
            // A notice is added only when the reply names the chat in field 6 and has a message.
            if (p.getText((short) 6) != null && message != null) {
                ChatMember chat = chatTabs.findContact(null, p.getText((short) 6));
                if (chat != null) {
                    chat.setMessage(ChatMember.LINE_NOTICE, null, message);
                }
            }
            chatScreen();
            break;
        case 903: {
            ChatMember chat = chatTabs.findContact(p.getText((short) 5), p.getText((short) 6));
            if (chat != null) {
                chat.setMessage(ChatMember.LINE_NOTICE, null, message);
            }
            break;
        }
        case 303:
        default:
            screen.setMenuState(0);
            break;
        }
    }

    private void setImEnabled(int im, boolean enabled) {
        if (im == 2) {
            ChatCanvas.msnEnabled = enabled;
        } else if (im == 4) {
            ChatCanvas.yahooEnabled = enabled;
        } else if (im == 3) {
            ChatCanvas.aimEnabled = enabled;
        }
    }

    private void handleLogin(Packet p) {
        GatewayClient.sessionId = p.getText((short) 1);
        // With field 2 missing, the client counts as connected.
        ChatCanvas.connected = intOf(p, 2, 1) == 1;
        ChatCanvas.myUsername = p.getText((short) 3);
        ChatCanvas.announcement = p.getText((short) 4);
        ChatCanvas.announcementType = (byte) intOf(p, 5, 1);
        ChatCanvas.announcementUrl = p.getText((short) 6);
        ChatCanvas.scrapbookUrl = p.getText((short) 7);
        ChatCanvas.accountUrl = p.getText((short) 8);
        ChatCanvas.communityUrl = p.getText((short) 9);
        ChatCanvas.profileUrl = p.getText((short) 10);
        ChatCanvas.mailUrl = p.getText((short) 11);
        ChatCanvas.mailCount = intOf(p, 12, 0);
        ChatCanvas.msnSaved = intOf(p, 13, 0) == 1;
        ChatCanvas.yahooSaved = intOf(p, 14, 0) == 1;
        ChatCanvas.aimSaved = intOf(p, 15, 0) == 1;
        // Every IM starts disabled after login, even one that was saved.
        ChatCanvas.msnEnabled = false;
        ChatCanvas.yahooEnabled = false;
        ChatCanvas.aimEnabled = false;
        screen.imDetails = null;
        screen.contactRequests.removeAllElements();
        // The list gets its mail row now that the mail address is known.
        contactTree.resetItems();
        roomBuffer.removeAllElements();
    }

    private void handleImSettings(Packet p, int type) {
        // A fresh 906 packet with one value per field, which the setup form adds to.
        Packet settings = new Packet((short) 906);
        // Fields 15 to 23 hold three per IM: MSN starts at 15, Yahoo! at 18, AIM at 21. The
        // password is the field after the username.
        for (int id = 15; id <= 23; id++) {
            ValueField value = p.getValue((short) id);
            if (value != null) {
                settings.addField(value);
            }
        }
        screen.imDetails = settings;
        ChatCanvas.msnSaved = nonEmpty(settings.getText((short) 15));
        ChatCanvas.yahooSaved = nonEmpty(settings.getText((short) 18));
        ChatCanvas.aimSaved = nonEmpty(settings.getText((short) 21));

        // serviceType 85 is MSN, 86 is Yahoo!, and anything else is AIM.
        if (type == 907) {
            // The settings asked for by "Add/Edit IM": open the setup form.
            int user = screen.serviceType == 85 ? 15 : screen.serviceType == 86 ? 18 : 21;
            String name = screen.serviceType == 85 ? "MSN" : screen.serviceType == 86 ? "Yahoo!" : "AIM";
            screen.currentScreen = new DialogForm(name + " Setup", 22, name);
            String username = settings.getText((short) user);
            String password = settings.getText((short) (user + 1));
            screen.currentScreen.setFields(username != null ? username : "", password != null ? password : "");
            ChatCanvas.screenState = 22;
            screen.setMenuState(0);
            return;
        }

        // 908: the settings were saved (loginState 3: an IM was removed).
        if (screen.loginState == 3) {
            // Same serviceType mapping as above: 85 to IM 2, 86 to IM 4, others to IM 3. The
            // stored setting for that IM is set to 0.
            int im = screen.serviceType == 85 ? 2 : screen.serviceType == 86 ? 4 : 3;
            setImEnabled(im, false);
            contactTree.regroupByService(im == 2 ? 1 : im == 4 ? 2 : 3, ChatCanvas.showOffline);
            ChatCanvas.writeSetting(screen.serviceType == 85 ? 4 : screen.serviceType == 86 ? 5 : 7, 0);
            screen.loginState = 4;
            ChatCanvas.screenState = 10;
            screen.setMenuState(0);
        } else if (screen.loginState == 0) {
            // Set up during login: go on with the next protocol that needs it.
            screen.handleLoginState(3);
        } else {
            screen.loginState = 4;
            ChatCanvas.screenState = 10;
            screen.showImMenu();
        }
    }

    private static boolean nonEmpty(String text) {
        return text != null && text.length() > 0;
    }

    private void handleMessage(Packet p) {
        int kind = intOf(p, 1, 1);
        int chatType = intOf(p, 7, 1);
        String from = p.getText((short) 5);
        String text = p.getText((short) 4);
        if (chatType == 1) {
            // A one-to-one message without a sender is ignored.
            if (from != null) {
                chatTabs.addMessage(1, from, null, kind, from, text);
            }
        } else {
            chatTabs.addMessage(chatType, p.getText((short) 8), p.getText((short) 6), 1, from, text);
        }
    }

    /** Adds a group row (packets 402 and 422); a known group is renamed. */
    private void putGroup(Packet p) {
        int id = intOf(p, 1, -1);
        String name = p.getText((short) 2);
        if (name == null) {
            name = "";
        }
        // A missing id reads as -1, which is looked up like any other id.
        int index = contactTree.findGroupIndex(id);
        if (index == -1) {
            contactTree.insertItem(new ItemRef(new ContactGroup(name, id, false, 0)), false, false);
        } else if (!name.equals(contactTree.getItem(index).asGroup().getName())) {
            // The found group is made selectedGroup before updateName runs.
            screen.selectedGroup = contactTree.getItem(index).asGroup();
            contactTree.updateName(name);
        }
    }

    /** Adds a contact row (401 and 421), replacing the contact's old row. */
    private void putContact(Packet p, boolean select) {
        int id = intOf(p, 1, -1);
        int groupId = intOf(p, 2, -1);
        // A contact whose group is not in the list has its old row removed and no new row added.
        int groupIndex = contactTree.findGroupIndex(groupId);
        boolean collapsed = groupIndex != -1 && contactTree.getItem(groupIndex).asGroup().isCollapsed();
        Contact info = new Contact(p.getText((short) 63), id, groupId, collapsed ? 1 : 0);
        short[] names = { 57, 59, 61, 62, 75, 77 };
        for (int i = 0; i < names.length; i++) {
            String value = p.getText(names[i]);
            // Empty strings are not stored, so they never overwrite a detail.
            if (value != null && value.length() > 0) {
                info.setField(names[i], value);
            }
        }
        short[] statuses = { 58, 60, 76, 78 };
        for (int i = 0; i < statuses.length; i++) {
            int status = intOf(p, statuses[i], -1);
            // -1 stands for an absent status field, so a status of -1 is never stored.
            if (status != -1) {
                info.setField(statuses[i], String.valueOf(status));
            }
        }
        int old = contactTree.findContactIndex(id);
        if (old != -1) {
            contactTree.removeItem(contactTree.getItem(old));
        }
        if (groupIndex != -1) {
            contactTree.insertItem(new ItemRef(info), select && !collapsed, collapsed);
        }
    }

    /** Shows a list of names as menu id (from packets 415 and 709): count in field 1, names from 10. */
    private void showNames(Packet p, int menuId, String title, int returnValue, String first, boolean skipSelf) {
        screen.dynamicMenu = new PopupMenu(screen, menuId, title, returnValue);
        if (first != null) {
            screen.dynamicMenu.addItem(-1, first, (byte) 1, null, -1);
        }
        // The count is read from field 2. For example, a count of 3 reads fields 10, 11 and 12.
        int count = intOf(p, 2, 0);
        for (int i = 0; i < count; i++) {
            String name = p.getText((short) (10 + i));
            // A missing name is skipped, but it still uses up one place in the count.
            if (name == null || (skipSelf && name.equals(credentials[0]))) {
                continue;
            }
            screen.dynamicMenu.addItem(-1, name, (byte) 1, null, -1);
        }
        // With a first entry the menu is never empty, so Private Chat always opens its menu.
        if (screen.dynamicMenu.size() == 0) {
            String message = menuId == 34 ? "You have not blocked anyone." : "There is no one else here.";
            screen.showDialog(message, menuId == 34 ? 19 : ChatCanvas.pendingAction, title, returnValue,
                    ChatCanvas.screenState, menuId == 34 ? 20 : 21);
            return;
        }
        screen.dynamicMenu.show();
        screen.setMenuState(menuId);
    }

    /** Shows the member list (709) as the menu the request was for (ChatCanvas.inputMode). */
    private void showMembers(Packet p) {
        // The member list is shown as whichever menu pendingAction asked for.
        switch (ChatCanvas.pendingAction) {
        case 39:
            showNames(p, 30, "Kick User", 29, null, true);
            break;
        case 41:
            showNames(p, 31, "Private Chat", 29, "Enter Username", true);
            break;
        case 42:
            showNames(p, 35, "Add to Contact List", 29, null, true);
            break;
        default:
            showNames(p, 33, "View User's Profile", 29, null, false);
            break;
        }
    }

    /** Shows a room list (701 packets, then 702): the main list, or one page of all or found rooms. */
    private void showRooms(Packet end) {
        // Field 3 equal to 1 marks the main list; the page number defaults to 1.
        boolean main = intOf(end, 3, 0) == 1;
        int page = intOf(end, 1, 1);
        if (main) {
            screen.chatRooms.removeAllElements();
            for (int i = 0; i < roomBuffer.size(); i++) {
                screen.chatRooms.addElement(roomBuffer.elementAt(i));
            }
        }
        // An empty main list still opens a menu, with only its fixed entries.
        if (!main && roomBuffer.isEmpty()) {
            screen.showDialog("No chat rooms found.", ChatCanvas.pendingAction, "Chat Rooms", 0, ChatCanvas.screenState, 21);
            return;
        }
        // The main list counts as page 1.
        ChatCanvas.roomPage = main ? 1 : page;
        screen.dynamicMenu = new PopupMenu(screen, 7, "Chat Rooms", 0);
        for (int i = 0; i < roomBuffer.size(); i++) {
            Packet room = (Packet) roomBuffer.elementAt(i);
            // The suffix is field 4 over field 3 of the room. For example, 12 and 40 show as
            // "(12/40)".
            screen.dynamicMenu.addItem(0, room.getText((short) 1), (byte) 1,
                    "(" + intOf(room, 4, 0) + "/" + intOf(room, 3, 0) + ")", -1);
        }
        roomBuffer.removeAllElements();
        if (main) {
            screen.dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
            screen.dynamicMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
            screen.dynamicMenu.addItem(-1, "Search", (byte) 1, null, 2);
            screen.dynamicMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        } else if (intOf(end, 2, 0) == 1 || page > 1) {
            // Field 2 equal to 1 means a next page exists; a previous page is offered from page 2
            // on.
            screen.dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
            if (intOf(end, 2, 0) == 1) {
                screen.dynamicMenu.addItem(-1, "Next Page", (byte) 1, null, 4);
            }
            if (page > 1) {
                screen.dynamicMenu.addItem(-1, "Previous Page", (byte) 1, null, 5);
            }
        }
        screen.dynamicMenu.show();
        ChatCanvas.screenState = 10;
        screen.setMenuState(7);
    }

    /** The session is gone: back to the login screen once the error is dismissed. */
    private void connectionLost(String message) {
        boolean wasSignedIn = signedIn;
        signedIn = false;
        GatewayClient.sessionId = null;
        // Both counters are reset, so finals arriving later are neither dropped nor over-counted.
        synchronized (counterLock) {
            outstanding = 0;
            toDrop = 0;
        }
        done();
        if (message == null) {
            message = "Connection to server is lost. Please reconnect.";
        }
        // Before login the error is shown only while a progress dialog (menu state 23) is open.
        if (wasSignedIn) {
            screen.showDialog(message, 0, "Error", -1, ChatCanvas.screenState, 21);
        } else if (screen.getMenuState() == 23) {
            // A request made before signing in: its dialog shows the error.
            screen.showDialog(message, ChatCanvas.pendingAction, "Error", returnState(), ChatCanvas.screenState, 21);
        }
        screen.repaint();
    }

    /** A field as a number: 4-byte fields as int, 1-byte fields as their byte. */
    private static int intOf(Packet p, int id, int fallback) {
        ValueField value = p.getValue((short) id);
        if (value == null) {
            return fallback;
        }
        // A 1-byte field is sign-extended. For example, 0xFF reads as -1 and 200 reads as -56.
        if (value.getLength() == 1) {
            return value.getByte().byteValue();
        }
        Integer number = value.getInt();
        return number != null ? number.intValue() : fallback;
    }

    /** Stops the worker and closes the socket. */
    private void halt() {
        // Cleared before the notify, so the woken worker sees it and leaves its loop.
        running = false;
        signedIn = false;
        // Queued requests are discarded without touching outstanding.
        synchronized (queue) {
            queue.removeAllElements();
            queue.notify();
        }
        // closeSocket sets closing, so the reader's 301 packet is not shown as a lost connection.
        closeSocket(connection);
    }

    /** Puts the static state back as it was before the MIDlet ran; stops a running client. */
    public static void cleanup() {
        if (current != null) {
            current.halt();
        }
        current = null;
        // The saved login is forgotten only in memory; the record store is left as it is.
        credentials = new String[2];
    }
}
