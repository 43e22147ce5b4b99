package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import chatserver.ChatServer;
import chatserver.ChatServer.Packet;

/**
 * A second user talking to the chat server stand-in over its TCP port in the wire format, as
 * another phone would: it signs in, sends requests and keeps every packet it receives.
 */
public class PeerClient implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Guarded by its own monitor: the reader thread adds and notifies, await waits on it.
     */
    private final List<Packet> received = new ArrayList<>();

    private PeerClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Runs until Packet.read returns null or the socket is closed; an IOException only ends
        // the thread.
        Thread reader = new Thread(() -> {
            try {
                Packet p;
                while ((p = Packet.read(in)) != null) {
                    synchronized (received) {
                        received.add(p);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer-reader");
        // A daemon, so a peer left open does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Signs user in (password "secret") and waits for the end of the contact list. */
    public static PeerClient signIn(ChatServer server, String user) throws Exception {
        PeerClient peer = new PeerClient(server.tcpPort());
        peer.send(new Packet(200).add(1, user).add(2, "secret").add(3, "test"));
        peer.await(p -> p.type == 211);
        return peer;
    }

    public void send(Packet p) throws IOException {
        // Locking on out keeps packets sent from different threads from interleaving on the wire.
        synchronized (out) {
            p.write(out);
        }
    }

    /** Sends packets already in the wire format (as the client's own Packet writes them). */
    public void send(byte[] packets) throws IOException {
        synchronized (out) {
            out.write(packets);
            out.flush();
        }
    }

    /** Every packet received so far, in order. */
    public List<Packet> received() {
        synchronized (received) {
            // A copy, so callers can iterate without holding the lock.
            return new ArrayList<>(received);
        }
    }

    /** Sends a chat line to user. */
    public void say(String user, String text) throws Exception {
        send(new Packet(500).addByte(1, 1).add(2, user).addInt(3, -1).add(4, text));
        // Returns on a type 1 packet whose field 1 is 500; a missing field reads as 0 and never
        // matches.
        await(p -> p.type == 1 && p.num(1, 0) == 500);
    }

    /** Waits for a received packet that matches and returns it. */
    public Packet await(Predicate<Packet> match) throws Exception {
        // One fixed deadline, so packets that do not match do not stretch the 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                // Every packet received so far is searched, so one that came before the call
                // matches, and two awaits can return the same packet.
                for (Packet p : received) {
                    if (match.test(p)) {
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("peer received no such packet");
                }
                // wait releases the monitor so the reader can add packets meanwhile.
                received.wait(left);
            }
        }
    }

    /** Waits for a chat line (500) whose text contains part. */
    public Packet awaitLine(String part) throws Exception {
        // Field 4 may be missing, so it is checked for null before contains.
        return await(p -> p.type == 500 && p.str(4) != null && p.str(4).contains(part));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Steps shared by the tests of the chats, contacts, groups, rooms, IM gateways and services:
     * each test gets a server in its seed state, so no test depends on another's changes.
     */
    public abstract static class Steps extends UiTest {
        @org.junit.Before
        public void freshServer() throws Exception {
            // The new server has a new HTTP port, so the proxy follows it.
            server.stop();
            server = ChatServer.start(0, 0);
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        }

        /** Stores IM login details for user (im 2 MSN, 4 Yahoo!, 3 AIM) as another session of theirs. */
        protected void storeIm(String user, int im, String name) throws Exception {
            // 2 maps to 15 and 4 to 18; any other im, not just 3, maps to 21. The password goes in
            // the next field and a 0 byte in the one after.
            int field = im == 2 ? 15 : im == 4 ? 18 : 21;
            try (PeerClient self = PeerClient.signIn(server, user)) {
                self.send(new Packet(906).add(field, name).add(field + 1, "pw").addByte(field + 2, 0));
                // Waiting for 908 before closing lets the server answer the store first.
                self.await(p -> p.type == 908);
            }
        }

        /** From the contact list: Other IM, then the service's account menu. */
        protected void accountMenu(String service) throws Exception {
            menu("Other IM");
            choose(service);
            waitFor(() -> screen.getMenuState() == 24);
        }

        /** From the contact list: Other IM, the service, Sign In; waits until signed in. */
        protected void signInToIm(String service) throws Exception {
            accountMenu(service);
            choose("Sign In");
            waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 10);
        }
    }
}
