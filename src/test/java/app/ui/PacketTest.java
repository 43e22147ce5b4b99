/*
 * Checks the client's Packet and TypedValue encoding in three ways. A packet holding one field of
 * each value type must come back byte for byte after writing and parsing. A login and a presence
 * change must round-trip over the server's socket, read back with the client's Packet from the
 * bytes the peer received. The same pair must also round-trip as HTTP POSTs, the second sent to
 * the session path from the login reply. One server is started for the whole class and stopped
 * after all the tests.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/** The client's Packet and TypedValue against the server stand-in, over its socket and its HTTP side. */
public class PacketTest {
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Both ports are given as 0. The HTTP port used later is read back from httpPort, and
        // PeerClient connects through the server object itself.
        server = ChatServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void everyKindOfFieldSurvivesBytesAndStreams() throws Exception {
        // Covers one field of each kind: byte, int, short, a non-ASCII string, raw bytes, and an
        // empty string.
        Packet packet = new Packet((short) 500);
        packet.add(new TypedValue((short) 1, (byte) -7));
        // addValue is used here beside add, so both ways of adding a field are covered.
        packet.addValue(new TypedValue((short) 2, 123456789));
        packet.add(new TypedValue((short) 3, (short) -2));
        packet.add(new TypedValue((short) 4, "Grüße ✓"));
        packet.add(new TypedValue((short) 5, new byte[] {0, 1, (byte) 255}));
        packet.add(new TypedValue((short) 6, ""));
        // toBytes gives the reference encoding. Re-encoding the parsed copy must equal it, which
        // also checks that write produced the same bytes.
        byte[] one = packet.toBytes();
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        packet.write(two);
        // A second, empty packet of type 2 follows on the same stream. parse must find where the
        // first one ends and return exactly two packets.
        new Packet((short) 2).write(two);

        Packet[] parsed = Packet.parse(two.toByteArray());
        assertEquals(2, parsed.length);
        assertEquals(2, parsed[1].getType());
        Packet back = parsed[0];
        // Byte equality checks field order and encoding, not only the values read back below.
        assertArrayEquals(one, back.toBytes());
        assertEquals(500, back.getType());
        assertEquals(-7, back.getByte((short) 1).byteValue());
        assertEquals(123456789, back.getInt((short) 2).intValue());
        assertEquals(-2, back.getValue((short) 3).getShort().shortValue());
        assertEquals("Grüße ✓", back.getString((short) 4));
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, back.getValue((short) 5).toBytes());
        assertEquals("", back.getString((short) 6));
    }

    @Test
    public void loginAndPresenceRoundTripOverTheSocket() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            checkLogin(read(bob.received()));
            Packet presence = new Packet((short) 303);
            presence.add(new TypedValue((short) 1, 4));
            // The presence goes out as the client's own bytes, so the server must accept the
            // client's encoding.
            bob.send(presence.toBytes());
            // The reply of type 1 carries the request type 303 in field 1 and the status 4 in
            // field 3.
            Packet ok = read(bob.await(p -> p.type == 1));
            assertEquals(1, ok.getType());
            assertEquals(303, ok.getInt((short) 1).intValue());
            assertEquals(4, ok.getByte((short) 3).byteValue());
        }
    }

    @Test
    public void loginAndPresenceRoundTripOverHttp() throws Exception {
        Packet login = new Packet((short) 200);
        login.add(new TypedValue((short) 1, "alice"));
        login.add(new TypedValue((short) 2, "secret"));
        // The login is posted to the root path, with no session.
        List<Packet> replies = post("", login);
        checkLogin(replies);
        Packet presence = new Packet((short) 303);
        presence.add(new TypedValue((short) 1, 3));
        // Field 1 of the first reply becomes the path of the next POST.
        Packet ok = post(replies.get(0).getString((short) 1), presence).get(0);
        assertEquals(1, ok.getType());
        assertEquals(303, ok.getInt((short) 1).intValue());
        assertEquals(3, ok.getByte((short) 3).byteValue());
    }

    /** A login's reply: session, activated, groups, contacts with a username and status, end. */
    private static void checkLogin(List<Packet> replies) {
        // Each type is looked up wherever it falls in the list. Only the last packet's position is
        // checked, and it must be type 211.
        Packet ok = first(replies, 201);
        assertNotNull(ok.getString((short) 1));
        assertEquals(1, ok.getByte((short) 2).byteValue());
        assertNotNull(ok.getInt((short) 12));
        assertEquals("Friends", first(replies, 402).getString((short) 2));
        Packet contact = first(replies, 401);
        assertNotNull(contact.getString((short) 57));
        assertNotNull(contact.getInt((short) 58));
        // The contact's field 2 must equal field 1 of the Friends group packet, which places the
        // contact in that group.
        assertEquals(first(replies, 402).getInt((short) 1), contact.getInt((short) 2));
        assertEquals(211, replies.get(replies.size() - 1).getType());
    }

    private static Packet first(List<Packet> packets, int type) {
        for (Packet p : packets) {
            if (p.getType() == type) {
                return p;
            }
        }
        // A missing type fails with its number instead of returning null.
        throw new AssertionError("no packet " + type);
    }

    /** POSTs the packet's bytes to the server's gateway path (session id or none), parses the reply. */
    private static List<Packet> post(String session, Packet packet) throws Exception {
        // session is appended after "/", so the empty string posts to the root path.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.httpPort() + "/" + session)
                .openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(packet.toBytes());
        }
        // The status must be 200 before the body is read.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until read returns 0 or less. -1 marks the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        List<Packet> list = new ArrayList<>();
        for (Packet p : Packet.parse(body.toByteArray())) {
            list.add(p);
        }
        return list;
    }

    /** What the client's own Packet reads from the bytes of a packet the peer received. */
    private static Packet read(ChatServer.Packet received) throws IOException {
        Packet packet = new Packet();
        // The peer holds the server's own packet type. Its encode() bytes are fed to the client's
        // Packet.read, so the two encodings must agree.
        packet.read(new DataInputStream(new ByteArrayInputStream(received.encode())));
        return packet;
    }

    private static List<Packet> read(List<ChatServer.Packet> received) throws IOException {
        List<Packet> packets = new ArrayList<>();
        for (ChatServer.Packet p : received) {
            packets.add(read(p));
        }
        return packets;
    }
}
