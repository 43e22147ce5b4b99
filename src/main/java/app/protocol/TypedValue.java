/*
 * Holds one keyed value for a record: a short key, a kind code, the value's length in bytes and
 * the value itself. Numbers keep their own kinds (byte 2, int 3, short 4). Strings and byte arrays
 * are stored as a copied byte array of kind 1. The as- methods read the value back, decoding kind
 * 1 bytes as big-endian numbers or UTF-8 text, and toBytes writes the value out in that same byte
 * form.
 */
package app.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypedValue {
	private short key;
	private byte kind;
	private int length;
	private Object value;

	public TypedValue(short key, int value) {
		
		this.key = key;
		kind = 3;
		this.length = 4;
		this.value = new Integer(value);
	}

	public TypedValue(short key, byte value) {
		
		this.key = key;
		kind = 2;
		this.length = 1;
		this.value = new Byte(value);
	}

	/**
	 * UTF-8 is tried first, with the platform default encoding as the fallback.
	 */
	public TypedValue(short key, String text) {
		
		this.key = key;
		try {
			setBytes(text.getBytes("UTF-8"));
		} catch (Exception e) {
			setBytes(text.getBytes());
		}
	}

	public TypedValue(short key, byte[] bytes) {
		
		this.key = key;
		setBytes(bytes);
	}

	public TypedValue(short key, short value) {
		
		this.key = key;
		kind = 4;
		this.length = 2;
		this.value = new Short(value);
	}

	public short getKey() {
		return key;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Adds 6 to the value's length, so a 4-byte int reports 10.
	 */
	public int getEncodedSize() {
		return (getLength() + 6);
	}

	public Byte asByte() {
		if (kind == 2) {
			return (Byte) value;
		}
		if (kind == 1) {
			// Returns the first byte of a kind 1 array, or null when the array is empty.
			byte[] bytes = (byte[]) value;
			return bytes.length == 0 ? null : new Byte(bytes[0]);
		}
		return null;
	}

	public Integer asInt() {
		if (kind == 3) {
			return (Integer) value;
		}
		if (kind == 1) {
			try {
				// Reads the first four bytes big-endian. For example, the bytes 0, 0, 1, 0 give
				// 256. Fewer than four bytes throw and give null.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[]) value));
				return new Integer(input.readInt());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public Long asLong() {
		if (kind == 5) {
			return (Long) value;
		}
		if (kind == 1) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[]) value));
				return new Long(input.readLong());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public Short asShort() {
		if (kind == 4) {
			return (Short) value;
		}
		if (kind == 1) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[]) value));
				return new Short(input.readShort());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public String asString() {
		if (kind == 7) {
			return (String) value;
		}
		if (kind == 1) {
			try {
				return new String((byte[]) value, "UTF-8");
			} catch (Exception e) {
				return new String((byte[]) value);
			}
		}
		return null;
	}

	/**
	 * A kind with no case here writes nothing, so the result is an empty array.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
		DataOutputStream output = new DataOutputStream(buffer);
		try {
			switch (kind) {
				case 1 :
					output.write((byte[]) value, 0, ((byte[]) value).length);
					break;
				case 2 :
					output.writeByte(asByte().byteValue());
					break;
				case 3 :
					output.writeInt(asInt().intValue());
					break;
				case 4 :
					output.writeShort(asShort().shortValue());
					break;
				case 5 :
					output.writeLong(asLong().longValue());
					break;
				case 7 :
					byte[] encoded = asString().getBytes("UTF-8");
					output.write(encoded, 0, encoded.length);
					break;
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies the array so that later changes by the caller do not alter this value; length is
	 * taken from the copy.
	 */
	public void setBytes(byte[] data) {
		kind = 1;
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		length = copy.length;
		value = copy;

	}
}
