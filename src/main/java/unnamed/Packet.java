/*
 * One packet of the game protocol: an int type at 0, an int length at 4 (the size less 8) and the
 * body, all big-endian. Texts are GBK, zero-padded in fixed fields.
 */
package unnamed;

public final class Packet
{
  public byte[] data;

  public Packet(int size)
  {
    data = new byte[size];
  }

  public final int getLength()
  {
    return data.length;
  }

  public final void putInt(int offset, int value)
  {
    putShort(offset, (short) (value >> 16));
    putShort(offset + 2, (short) value);
  }

  public final void putShort(int offset, short value)
  {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  public final void putByte(int offset, byte value)
  {
    data[offset] = value;
  }

  public final void putBytes(int offset, byte[] bytes, int length)
  {
    System.arraycopy(bytes, 0, data, offset, length);
  }

  public final int readInt(int offset)
  {
    return (readShort(offset) << 16) | (readShort(offset + 2) & 0xFFFF);
  }

  public final short readShort(int offset)
  {
    return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
  }

  public final byte readByte(int offset)
  {
    return data[offset];
  }

  public final void readBytes(int offset, byte[] dest, int length)
  {
    System.arraycopy(data, offset, dest, 0, length);
  }

  /**
   * The text of a field of the given length; it ends at the first zero byte and at the end of the
   * data.
   */
  public final String readString(int offset, int length)
  {
    return App.readString(data, offset, Math.min(length, data.length - offset));
  }

  /**
   * The zero-terminated text at offset.
   */
  public final String readStringAt(int offset)
  {
    return readString(offset, data.length - offset);
  }

  /**
   * The size of the zero-terminated field at offset, its zero included.
   */
  public final int readFieldLength(int offset)
  {
    int end = offset;
    while (end < data.length && data[end] != 0)
      end++;
    return Math.min(end + 1, data.length) - offset;
  }

  /**
   * The four bytes at offset as a dotted address.
   */
  public final String readAddress(int offset)
  {
    return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF) + "." + (data[offset + 2] & 0xFF) + "."
        + (data[offset + 3] & 0xFF);
  }
}
