/*
 * Round-trips one Packet holding byte, int, short, non-ASCII text, raw bytes and empty text fields
 * through toBytes, write and Packet.fromBytes. It checks that each typed getter reads its value
 * back.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The client's Packet and ValueField: every kind of field through bytes and streams. */
public class PacketTest {
    @Test
    public void everyKindOfFieldSurvivesBytesAndStreams() throws Exception {
        Packet packet = new Packet((short) 500);
        packet.addField(new ValueField((short) 1, (byte) -7));
        packet.addField(new ValueField((short) 2, 123456789));
        packet.addField(new ValueField((short) 3, (short) -2));
        packet.addField(new ValueField((short) 4, "Grüße ✓"));
        packet.addField(new ValueField((short) 5, new byte[] {0, 1, (byte) 255}));
        packet.addField(new ValueField((short) 6, ""));
        byte[] one = packet.toBytes();
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        packet.write(two);
        // A second packet with no fields follows in the same stream, so fromBytes must split the
        // stream at the packet boundary.
        new Packet((short) 2).write(two);

        Packet[] parsed = Packet.fromBytes(two.toByteArray());
        assertEquals(2, parsed.length);
        assertEquals(2, parsed[1].getType());
        Packet back = parsed[0];
        // Re-encoding the parsed packet must give exactly the first packet's bytes.
        assertArrayEquals(one, back.toBytes());
        assertEquals(500, back.getType());
        assertEquals(-7, back.getByte((short) 1).byteValue());
        assertEquals(123456789, back.getInt((short) 2).intValue());
        assertEquals(-2, back.getValue((short) 3).getShort().shortValue());
        assertEquals("Grüße ✓", back.getText((short) 4));
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, back.getValue((short) 5).toBytes());
        assertEquals("", back.getText((short) 6));
    }
}
