/*
 * Holds one tagged field of a server packet as a type code, a byte size and a boxed value, and
 * converts the value to bytes. Constructors set type 2 (byte), 3 (int) or 4 (short), or type 1
 * (raw bytes), which also covers strings encoded as UTF-8. Getters return the value when the type
 * matches, decode it big-endian from the raw bytes when the type is 1, and return null otherwise.
 * toBytes writes only the value, without the tag.
 */
package app.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketValue
{
    private short tag;
    
    private byte type;
    
    /**
     * Encoded byte length of the value: 1 for byte, 4 for int, 2 for short, or the array length.
     */
    private int size;
    
    private Object value;
    
    public PacketValue(short tag, byte value)
    {
        this.tag = tag;
        this.type = 2;
        this.size = 1;
        this.value = new Byte(value);
    }
    
    public PacketValue(short tag, int value)
    {
        this.tag = tag;
        this.type = 3;
        this.size = 4;
        this.value = new Integer(value);
    }
    
    public PacketValue(short tag, short value)
    {
        this.tag = tag;
        this.type = 4;
        this.size = 2;
        this.value = new Short(value);
    }
    
    public PacketValue(short tag, String value)
    {
        this.tag = tag;
        try
        {
            // Strings are stored as type-1 bytes. If UTF-8 is unsupported, the platform default
            // encoding is used instead.
            this.setBytes(value.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            this.setBytes(value.getBytes());
        }
    }
    
    public PacketValue(short tag, byte[] value)
    {
        this.tag = tag;
        this.setBytes(value);
    }
    
    /**
     * Copies the caller's array, so later changes to it do not alter this value, and switches the
     * type to 1 whatever it was before.
     */
    public void setBytes(byte[] bytes)
    {
        this.type = 1;
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        this.size = copy.length;
        this.value = copy;
    }
    
    public short getTag()
    {
        return this.tag;
    }
    
    public int getSize()
    {
        return this.size;
    }

    /**
     * For example, an int value reports 4 + 6 = 10, and a 3-byte string reports 9.
     */
    public int getEncodedLength()
    {
        // size of the value plus its header
        return getSize() + 6;
    }
    
    public Byte getByte()
    {
        if (this.type == 2)
            return (Byte)this.value;
        else if (this.type == 1)
        {
            byte[] b = (byte[])this.value;
            // Raw bytes give their first byte, or null when the array is empty.
            return b.length == 0 ? null : new Byte(b[0]);
        }
        else
            return null;
    }
    
    public Integer getInt()
    {
        if (this.type == 3)
        {
            return (Integer)this.value;
        }
        else if (this.type == 1)
        {
            try
            {
                // Decodes the first four bytes big-endian and ignores the rest. Fewer than four
                // bytes make readInt throw EOFException, which becomes null.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
                return new Integer(is.readInt());
            }
            catch (java.io.IOException e)
            {
                return null;
            }
        }
        else
            return null; 
    }

    public Long getLong()
    {
        if (this.type == 5)
        {
            return (Long)this.value;
        }
        else if (this.type == 1)
        {
            try
            {
                // Needs at least eight raw bytes; a shorter array yields null.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
                return new Long(is.readLong());
            }
            catch (java.io.IOException e)
            {
                return null;
            }
        }
        else
            return null; 
    }
    
    public Short getShort()
    {
        if (this.type == 4)
            return (Short)this.value;
        else if (this.type == 1)
        {
            try
            {
                // Needs at least two raw bytes; a shorter array yields null.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
                return new Short(is.readShort());
            }
            catch (java.io.IOException e)
            {
                return null;
            }
        }
        return null; 
        
    }
    
    public String getString()
    {
        if (this.type == 7)
            return (String)this.value;
        else if (this.type == 1)
        {
            try
            {
                // Raw bytes are decoded as UTF-8, falling back to the default encoding, which
                // mirrors the String constructor.
                return new String((byte[])this.value, "UTF-8");
            }
            catch (Exception e)
            {
                return new String((byte[])this.value);
            }
        }
        else
            return null;
    }
    
    public byte[] toBytes()
    {
        // The buffer is presized to the value's size, so the write needs no growth.
        ByteArrayOutputStream output = new ByteArrayOutputStream(this.size);
        DataOutputStream os = new DataOutputStream(output);
        try         
        {            
            // Type 1 writes the array as it is, and the numeric types write their fixed-width
            // big-endian form. An unrecognised type leaves the output empty, so the result is a
            // zero-length array, not null.
            switch (this.type)
            {
                case 1:
                    byte[] bytes = (byte[])this.value;
                    os.write(bytes, 0, bytes.length);
                    break;
                case 2:
                    os.writeByte(getByte().byteValue());
                    break;                
                case 3:
                    os.writeInt(getInt());
                    break;
                case 4:
                    os.writeShort(getShort().shortValue());
                    break;
                case 5:
                    os.writeLong(getLong());
                    break;                    
                case 7:
                    // An unsupported UTF-8 encoding is an IOException, so it lands in the catch
                    // and the method returns null.
                    bytes = getString().getBytes("UTF-8");
                    os.write(bytes, 0, bytes.length);
                    break;
            }
        }
        catch (java.io.IOException e)
        {            
            return null;
        }
        return output.toByteArray();
    }

}
