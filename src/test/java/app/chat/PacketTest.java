/*
 * Checks that the client's ServerPacket and PacketValue encode and decode consistently and
 * interoperate with ChatServer, which is started once for the class with start(0, 0) and stopped
 * after all tests. The first test round-trips every kind of field through write and parse. The
 * other two run the same login and presence exchange, once over the socket through PeerClient and
 * once as raw HTTP POSTs. Both share checkLogin and checkPresenceOk, so each transport must yield
 * the same packets.
 */
package app.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.PeerClient;
import chatserver.ChatServer;

/** The client's ServerPacket and PacketValue against the server stand-in, over its socket and its HTTP side. */
public class PacketTest {
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void everyKindOfFieldSurvivesBytesAndStreams() throws Exception {
        // Covers a byte, an int, a short, a non-ASCII string, raw bytes including 255 and an empty
        // string, using both addValue and addField so both add paths feed one packet.
        ServerPacket packet = new ServerPacket((short) 500);
        packet.addField(new PacketValue((short) 1, (byte) -7));
        packet.addValue(new PacketValue((short) 2, 123456789));
        packet.addField(new PacketValue((short) 3, (short) -2));
        packet.addField(new PacketValue((short) 4, "Grüße ✓"));
        packet.addField(new PacketValue((short) 5, new byte[] {0, 1, (byte) 255}));
        packet.addField(new PacketValue((short) 6, ""));
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        packet.write(two);
        // A second, field-less packet is written to the same stream, so parse must find where the
        // first one ends; comparing toBytes of the original and the parsed copy shows no field was
        // lost or reordered.
        new ServerPacket((short) 2).write(two);

        ServerPacket[] parsed = ServerPacket.parse(two.toByteArray());
        assertEquals(2, parsed.length);
        assertEquals(2, parsed[1].getType());
        ServerPacket back = parsed[0];
        assertArrayEquals(packet.toBytes(), back.toBytes());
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
            List<ServerPacket> login = new ArrayList<>();
            for (ChatServer.Packet p : bob.received()) {
                login.add(read(p));
            }
            checkLogin(login);
            // Client-built bytes go out through bob, and each reply is re-encoded from the peer's
            // packet and read back with ServerPacket.
            bob.send(presence(4).toBytes());
            checkPresenceOk(read(bob.await(p -> p.type == 1)), 4);
        }
    }

    @Test
    public void loginAndPresenceRoundTripOverHttp() throws Exception {
        ServerPacket login = new ServerPacket((short) 200);
        login.addField(new PacketValue((short) 1, "alice"));
        login.addField(new PacketValue((short) 2, "secret"));
        // Login posts to the root path; field 1 of the first reply is the session id, which then
        // becomes the path for the presence post.
        List<ServerPacket> replies = Arrays.asList(post("", login));
        checkLogin(replies);
        checkPresenceOk(post(replies.get(0).getString((short) 1), presence(3))[0], 3);
    }

    private static ServerPacket presence(int status) {
        ServerPacket presence = new ServerPacket((short) 303);
        presence.addField(new PacketValue((short) 1, status));
        return presence;
    }

    private static void checkPresenceOk(ServerPacket ok, int status) {
        // A type-1 reply whose field 1 echoes 303 and whose field 3 carries the status that was
        // sent.
        assertEquals(1, ok.getType());
        assertEquals(303, ok.getInt((short) 1).intValue());
        assertEquals(status, ok.getByte((short) 3).byteValue());
    }

    /** A login's reply: session, activated, groups, contacts with a username and status, end. */
    private static void checkLogin(List<ServerPacket> replies) {
        // Field 2 of the first 401 must equal field 1 of the first 402, tying the first contact to
        // the first group; the last packet must be type 211.
        ServerPacket ok = first(replies, 201);
        assertNotNull(ok.getString((short) 1));
        assertEquals(1, ok.getByte((short) 2).byteValue());
        assertNotNull(ok.getInt((short) 12));
        assertEquals("Friends", first(replies, 402).getString((short) 2));
        ServerPacket contact = first(replies, 401);
        assertNotNull(contact.getString((short) 57));
        assertNotNull(contact.getInt((short) 58));
        assertEquals(first(replies, 402).getInt((short) 1), contact.getInt((short) 2));
        assertEquals(211, replies.get(replies.size() - 1).getType());
    }

    /**
     * Returns the first packet of the given type and fails the test if none is present.
     */
    private static ServerPacket first(List<ServerPacket> packets, int type) {
        for (ServerPacket p : packets) {
            if (p.getType() == type) {
                return p;
            }
        }
        throw new AssertionError("no packet " + type);
    }

    /** What the client's ServerPacket reads from the bytes of a packet the peer received. */
    private static ServerPacket read(ChatServer.Packet received) throws Exception {
        ServerPacket packet = new ServerPacket();
        packet.read(new ByteArrayInputStream(received.encode()));
        return packet;
    }

    /** POSTs the packet's bytes to the server's gateway path (session id or none), parses the reply. */
    private static ServerPacket[] post(String session, ServerPacket packet) throws Exception {
        // The session string is the whole path, so an empty one posts to the root.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.httpPort() + "/" + session)
                .openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(packet.toBytes());
        }
        // A status other than 200 fails before the body is read; the loop then gathers the whole
        // body, which may hold several reply packets, for parse.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return ServerPacket.parse(body.toByteArray());
    }
}
