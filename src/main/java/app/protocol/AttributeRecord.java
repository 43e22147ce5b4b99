package app.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One packet of the client's wire format (written down at the top of the server stand-in,
 * stubs/server/chatserver/ChatServer.java): a command, then TypedValue fields. On the wire a
 * packet is its command (2 bytes), the byte count of its fields (4 bytes), then each field as its
 * key (2 bytes), its length (4 bytes) and its bytes. An HTTP body holds any number of packets back
 * to back; the socket carries them one after another.
 */
public class AttributeRecord {
    public short command;
    /**
     * Fields keep their insertion order; a key may repeat, and getValue returns the first.
     */
    private Vector values = new Vector();

    public AttributeRecord() {
    }

    public AttributeRecord(short command) {
        this.command = command;
    }

    public short getCommand() {
        return command;
    }

    public void addValue(TypedValue value) {
        values.addElement(value);
    }

    /** The first field with this key, or null. */
    public TypedValue getValue(short key) {
        for (int i = 0; i < values.size(); i++) {
            TypedValue value = (TypedValue) values.elementAt(i);
            if (value.getKey() == key) {
                return value;
            }
        }
        return null;
    }

    public String getString(short key) {
        TypedValue value = getValue(key);
        return value == null ? null : value.asString();
    }

    public Integer getInt(short key) {
        TypedValue value = getValue(key);
        return value == null ? null : value.asInt();
    }

    public Byte getByte(short key) {
        TypedValue value = getValue(key);
        return value == null ? null : value.asByte();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            writeTo(buffer);
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    public void writeTo(OutputStream stream) throws IOException {
        // readFrom subtracts 6 plus the data length for each field, so getEncodedSize must count
        // the same. Example: fields of 3 and 5 bytes give 6 + 3 + 6 + 5 = 20.
        int length = 0;
        for (int i = 0; i < values.size(); i++) {
            length += ((TypedValue) values.elementAt(i)).getEncodedSize();
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(command);
        out.writeInt(length);
        for (int i = 0; i < values.size(); i++) {
            TypedValue value = (TypedValue) values.elementAt(i);
            out.writeShort(value.getKey());
            out.writeInt(value.getLength());
            out.write(value.toBytes());
        }
        out.flush();
    }

    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        command = in.readShort();
        int length = in.readInt();
        // Clearing first means a reused record keeps no fields from the previous packet.
        values.removeAllElements();
        // A byte count of 0 gives a record with no fields.
        while (length > 0) {
            short key = in.readShort();
            byte[] bytes = new byte[in.readInt()];
            // A packet cut short ends in an EOFException rather than in a short field.
            in.readFully(bytes);
            values.addElement(new TypedValue(key, bytes));
            length -= bytes.length + 6;
        }
    }

    public static AttributeRecord[] parse(byte[] bytes) throws IOException {
        Vector records = new Vector();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Reads packets until the bytes run out; an empty array gives an empty result.
        while (in.available() > 0) {
            AttributeRecord record = new AttributeRecord();
            record.readFrom(in);
            records.addElement(record);
        }
        AttributeRecord[] result = new AttributeRecord[records.size()];
        records.copyInto(result);
        return result;
    }
}
