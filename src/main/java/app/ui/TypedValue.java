/*
 * Holds one id-tagged packet field: a byte, short, int, long or string value, or raw bytes, with a
 * type code and byte length. Typed getters return the stored object when the type code matches and
 * decode raw bytes big-endian otherwise. Raw bytes can therefore be read as any of these types.
 * toBytes() gives the value's binary form.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypedValue {
    /**
     * Type codes as used here: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string.
     */
    private byte type;
    private short id;
    /**
     * Byte count of the value: 1, 4 or 2 for the numeric constructors, and the array length for
     * bytes and strings.
     */
    private int length;
    private Object value;

    public TypedValue(short id, byte value) {
        this.id = id;
        type = 2;
        length = 1;
        this.value = new Byte(value);
    }

    public TypedValue(short id, int value) {
        this.id = id;
        type = 3;
        length = 4;
        this.value = new Integer(value);
    }

    public TypedValue(short id, short value) {
        this.id = id;
        type = 4;
        length = 2;
        this.value = new Short(value);
    }

    /**
     * Strings are stored as UTF-8 bytes with type 1, falling back to the platform encoding if
     * UTF-8 is unsupported. getString decodes them back.
     */
    public TypedValue(short id, String text) {
        this.id = id;
        try {
            setBytes(text.getBytes("UTF-8"));
        } catch (Exception e) {
            setBytes(text.getBytes());
        }
    }

    /**
     * setBytes copies the array, so later changes by the caller don't affect this value.
     */
    public TypedValue(short id, byte[] bytes) {
        this.id = id;
        setBytes(bytes);
    }

    public short getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    /**
     * Length plus 6, e.g. 10 for an int value.
     */
    public int getSize() {
        return getLength() + 6;
    }

    public Byte getByte() {
        if (type == 2) {
            return (Byte) value;
        } else if (type == 1) {
            byte[] bytes = (byte[]) value;
            // From raw bytes this takes the first byte; an empty array gives null.
            return bytes.length == 0 ? null : new Byte(bytes[0]);
        }
        return null;
    }

    public Integer getInt() {
        if (type == 3) {
            return (Integer) value;
        } else if (type == 1) {
            try {
                // Reads a big-endian int from the first 4 bytes and ignores any extra. Fewer than
                // 4 bytes end the stream early and give null; the long and short getters behave
                // the same way with 8 and 2 bytes.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Integer(stream.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public Long getLong() {
        if (type == 5) {
            return (Long) value;
        } else if (type == 1) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Long(stream.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public Short getShort() {
        if (type == 4) {
            return (Short) value;
        } else if (type == 1) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Short(stream.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public String getString() {
        if (type == 7) {
            return (String) value;
        } else if (type == 1) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (Exception e) {
                return new String((byte[]) value);
            }
        }
        return null;
    }

    public byte[] toBytes() {
        // Writes numbers big-endian and raw bytes unchanged. An unknown type code gives an empty
        // array, and a write error returns null.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            switch (type) {
                case 7: {
                    byte[] bytes = getString().getBytes("UTF-8");
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 4:
                    out.writeShort(getShort().shortValue());
                    break;
                case 5:
                    out.writeLong(getLong().longValue());
                    break;
                case 3:
                    out.writeInt(getInt().intValue());
                    break;
                case 1: {
                    byte[] bytes = (byte[]) value;
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 2:
                    out.writeByte(getByte().byteValue());
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    public void setBytes(byte[] bytes) {
        type = 1;
        // Switches the type to raw bytes and replaces any earlier value and length with a private
        // copy.
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        length = copy.length;
        value = copy;
    }
}
