/*
 * Typed protocol field with a short id, a type code, a payload length and a value. Codes used are
 * 0x01 raw bytes, 0x02 byte, 0x03 int, 0x04 short, 0x05 long and 0x07 string. Strings are stored
 * as UTF-8 bytes under 0x01. Each getter returns its own type directly or decodes it from raw
 * bytes, and gives null when neither applies.
 */
package app.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ValueField {
  private short id = 0;
  private int length = 0;
  private byte typeCode = 0;
  private Object value = null;

  public ValueField(short id, byte b) {
    this.id = id;
    this.typeCode = 0x02;
    this.length = 1;
    this.value = new Byte(b);
  }

  public ValueField(short id, int i) {
    this.id = id;
    this.typeCode = 0x03;
    this.length = 4;
    this.value = new Integer(i);
  }

  public ValueField(short id, short s) {
    this.id = id;
    this.typeCode = 0x04;
    this.length = 2;
    this.value = new Short(s);
  }

  /**
   * Falls back to the platform default encoding if UTF-8 is unavailable.
   */
  public ValueField(short id, String s) {
    this.id = id;
    try {
      setBytes(s.getBytes("UTF-8"));
    }
    catch (Exception ex) {
      setBytes(s.getBytes());
    }
  }

  public ValueField(short id, byte[] bytes) {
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
   * Adds 6 to the payload length, so an int field gives 4 + 6 = 10.
   */
  public int getEncodedSize() {
    return getLength() + 6;
  }

  public Byte getByte() {
    if (typeCode == 0x02)
      return (Byte) value;
    else
    if (typeCode == 0x01) {
      byte[] bytes = (byte[]) value;
      // An empty byte payload yields null.
      return bytes.length == 0 ? null : new Byte(bytes[0]);
    }
    return null;
  }

  public Integer getInt() {
    if (typeCode == 0x03)
      return (Integer) value;
    else
    if (typeCode == 0x01) {
      try {
        // Reads the first four bytes big-endian, so 00 00 01 00 gives 256. Fewer than four bytes
        // raises EOFException, which returns null.
        DataInputStream din = new DataInputStream(new ByteArrayInputStream((byte[]) value));
        return new Integer(din.readInt());
      }
      catch (IOException ex) {
        return null;
      }
    }
    return null;
  }

  public Long getLong() {
    if (typeCode == 0x05)
      return (Long) value;
    else
    if (typeCode == 0x01) {
      try {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream((byte[]) value));
        return new Long(din.readLong());
      }
      catch (IOException ex) {
        return null;
      }
    }
    return null;
  }

  public Short getShort() {
    if (typeCode == 0x04)
      return (Short) value;
    else
    if (typeCode == 0x01) {
      try {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream((byte[]) value));
        return new Short(din.readShort());
      }
      catch (IOException ex) {
        return null;
      }
    }
    return null;
  }

  public String getString() {
    if (typeCode == 0x07)
      return (String) value;
    else if (typeCode == 0x01) {
      try {
        // Raw bytes decode as UTF-8, with the platform default as a fallback.
        return new String((byte[]) value, "UTF-8");
      }
      catch (Exception ex) {
        return new String((byte[]) value);
      }
    }
    return null;
  }

  /**
   * Writes only the payload, big-endian, with no id or length; it returns null if writing fails.
   */
  public byte[] toBytes() {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(this.length);
    DataOutputStream out = new DataOutputStream(bout);
    try {
      switch (typeCode) {
        case 0x01: byte[] bytes = (byte[]) value; out.write(bytes, 0, bytes.length); break;

        case 0x02: out.writeByte(this.getByte().byteValue()); break;

        case 0x03: out.writeInt(this.getInt()); break;

        case 0x04: out.writeShort(this.getShort().shortValue()); break;

        case 0x05: out.writeLong(this.getLong().longValue()); break;

        case 0x07: byte[] b = this.getString().getBytes("UTF-8"); out.write(b, 0, b.length); break;
      }
    }
    catch (IOException ex) {
      return null;
    }
    return bout.toByteArray();
  }

  /**
   * Copies the array so later changes to the caller's array do not alter the field, and marks the
   * field as raw bytes.
   */
  public void setBytes(byte[] bytes) {
    this.typeCode = 0x01;

    byte[] result = new byte[bytes.length];
    System.arraycopy(bytes, 0, result, 0, bytes.length);

    this.length = result.length;
    this.value = result;
  }
}
