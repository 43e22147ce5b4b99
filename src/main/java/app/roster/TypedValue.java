/*
 * Holds one message field: an id, a type code, the value's length in bytes and the value itself.
 * The number constructors keep a boxed value (code 2 byte, 3 int, 4 short). Strings and byte
 * arrays are stored as a copied raw array under code 1, which the as* readers decode when called.
 * toBytes writes the value in DataOutputStream's big-endian form.
 */
package app.roster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypedValue{
	
	private byte type;
	
	private short	id;
	
	private int		length;

	private Object	value;

	public TypedValue(short id, byte value){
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
	 * The string is stored as UTF-8 bytes, or in the default encoding if UTF-8 fails, so its type
	 * is 1, not 7; asString() decodes it back.
	 */
	public TypedValue( short id, String value ){
		this.id = id;
		try {
			setBytes(value.getBytes("UTF-8"));
		} catch (Exception e) {
			setBytes(value.getBytes());
		}
	}

	public TypedValue( short id, byte[] bytes ){
		this.id = id;
		setBytes( bytes );
	}

	public short getId(){
		return id;
	}

	public int getLength(){
		return length;
	}
	
	/**
	 * For example, an int value of length 4 gives 10.
	 */
	public int getTotalLength(){
		return getLength() + 6;
	}

	public Byte asByte(){
		Byte ret = null;
		if ( type == 2 ){
			ret = (Byte) value;
		}else if ( type == 1 ){
			// Raw bytes give their first byte; an empty array gives null.
			byte[] bytes = (byte[])value;
			ret = bytes.length == 0 ? null : new Byte( bytes[0] );
		}
		return ret;
	}

	public Integer asInt(){
		Integer ret = null;
		if ( type == 3 ){
			ret = (Integer) value;
		}
		else if ( type == 1 ){
			try{
				// Reads the first four bytes big-endian, so {0,0,1,0} gives 256. Fewer than four
				// bytes throws EOFException, an IOException, and null is returned.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[])value ));
				ret = new Integer( dis.readInt() );
			}catch(IOException e){}
		}
		return ret;
	}
	
	public Long asLong(){
		Long ret = null;
		if ( type == 5 ){
			ret = (Long) value;
		}
		else if ( type == 1 ){
			try{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[])value ));
				ret = new Long( dis.readLong() );
			}catch(IOException e){}
		}
		return ret;
	}

	public Short asShort(){
		Short ret = null;
		if ( type == 4 ){
			ret = (Short) value;
		}
		else if ( type == 1 ){
			try{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[])value ));
				// Reads the first two bytes big-endian, so {1,0} gives 256; with fewer bytes it
				// returns null.
				ret = new Short( dis.readShort() );
			}catch( IOException e ){}
		}
		return ret;
	}

	public String asString(){
		String ret = null;
		if ( type == 7 ){
			ret = (String) value;
		}else if ( type == 1 ){
			try {
				ret = new String((byte[])value, "UTF-8");
			} catch (Exception e) {
				ret = new String( (byte[])value );
			}
		}
		return ret;
	}

	/**
	 * Serializes the value to bytes; null on a write error.
	 */
	public byte[] toBytes(){
		// A type code outside the switch writes nothing and returns an empty array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(buffer);
		try{
			switch(type){
				case 1:
					dos.write( (byte[])value, 0, ((byte[])value).length );
					break;
				case 2:
					dos.writeByte( this.asByte().byteValue() );
					break;
				case 3:
					dos.writeInt( this.asInt().intValue() );
					break;
				case 4:
					dos.writeShort( this.asShort().shortValue() );
					break;
				case 5:
					dos.writeLong( this.asLong().longValue() );
					break;
				case 7:
					byte[] val = this.asString().getBytes("UTF-8");
					dos.write( val, 0, val.length );
					break;		
			}
		}catch( IOException ioe ){
			return null;
		}

		return buffer.toByteArray();
	}
	
	/**
	 * Copying keeps later changes to the caller's array out of the stored value; a null array
	 * throws NullPointerException.
	 */
	public void setBytes( byte[] bytes ){
		type = 1;
		byte[] copy = new byte[bytes.length];
		System.arraycopy( bytes, 0, copy, 0, bytes.length );
		length = copy.length;
		value = copy;
	}
	
}
