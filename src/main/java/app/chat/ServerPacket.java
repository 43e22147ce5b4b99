/*
 * Encodes packets to bytes and decodes them back. A packet gets a type, then fields added in
 * order; write puts the summed field length in the header and emits the fields in that same order.
 * parse splits a byte array into packets by calling read again and again on one stream, so each
 * read must consume exactly one packet.
 */
package app.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One packet of the client's wire format: a type, then PacketValue fields. On the wire a packet is
 * its type (2 bytes), the byte count of its fields (4 bytes), then each field as its id (2 bytes),
 * its length (4 bytes) and its bytes. An HTTP body holds any number of packets back to back; the
 * socket carries them one after another.
 */
public class ServerPacket {
    public short type;
    /**
     * Fields in insertion order; ids may repeat, and lookups return the first match.
     */
    private Vector values = new Vector();

    public ServerPacket() {
    }

    public ServerPacket(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public void addField(PacketValue value) {
        values.addElement(value);
    }

    public void addValue(PacketValue value) {
        addField(value);
    }

    /**
     * Linear search by tag; returns null when no field has that id, and the typed getters below
     * pass that null on.
     */
    public PacketValue getValue(short id) {
        for (int i = 0; i < values.size(); i++) {
            PacketValue value = (PacketValue) values.elementAt(i);
            if (value.getTag() == id) {
                return value;
            }
        }
        return null;
    }

    public String getString(short id) {
        PacketValue value = getValue(id);
        return value == null ? null : value.getString();
    }

    public Integer getInt(short id) {
        PacketValue value = getValue(id);
        return value == null ? null : value.getInt();
    }

    public Byte getByte(short id) {
        PacketValue value = getValue(id);
        return value == null ? null : value.getByte();
    }

    /**
     * An IOException from write yields null instead of a partial array.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            write(buffer);
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    public void write(OutputStream stream) throws IOException {
        // The header's length must be known before any field is written, so every field's encoded
        // length is summed first.
        int length = 0;
        for (int i = 0; i < values.size(); i++) {
            length += ((PacketValue) values.elementAt(i)).getEncodedLength();
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(type);
        out.writeInt(length);
        for (int i = 0; i < values.size(); i++) {
            PacketValue value = (PacketValue) values.elementAt(i);
            out.writeShort(value.getTag());
            out.writeInt(value.getSize());
            out.write(value.toBytes());
        }
        out.flush();
    }

    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        type = in.readShort();
        int length = in.readInt();
        // The packet object is reused, so earlier fields are dropped and only this read's fields
        // remain.
        values.removeAllElements();
        while (length > 0) {
            short id = in.readShort();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            values.addElement(new PacketValue(id, bytes));
            // Each field costs 6 header bytes plus its data: a 5-byte field lowers length by 11,
            // and the loop ends once length reaches zero or below.
            length -= bytes.length + 6;
        }
    }

    public static ServerPacket[] parse(byte[] bytes) throws IOException {
        Vector packets = new Vector();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // On a byte-array stream available() is the unread byte count, so parsing stops at the
        // array's end; an empty array gives an empty result.
        while (in.available() > 0) {
            ServerPacket packet = new ServerPacket();
            packet.read(in);
            packets.addElement(packet);
        }
        ServerPacket[] result = new ServerPacket[packets.size()];
        packets.copyInto(result);
        return result;
    }
}
