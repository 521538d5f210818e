package unnamed;

/**
 * One byte stream over a byte array, read through ValueSource and written
 * with the write methods; big-endian, as DataInput and DataOutput.
 */
public final class DataStream implements ValueSource {
	private byte[] data;
	private int start;
	private int position;
	private int end;

	private DataStream(byte[] data, int offset, int length) {
		this.data = data;
		start = position = offset;
		// end is exclusive, and the reads do not check position against it.
		end = offset + length;
	}

	public static DataStream wrap(byte[] data, int offset, int length) {
		return new DataStream(data, offset, length);
	}

	public static DataStream createWriter() {
		return new DataStream(new byte[64], 0, 0);
	}

	public final byte readByte() {
		return data[position++];
	}

	public final int readUnsignedByte() {
		return data[position++] & 0xFF;
	}

	public final short readShort() {
		return (short)((readUnsignedByte() << 8) | readUnsignedByte());
	}

	public final int readInt() {
		// readShort is sign-extended, so the low half is masked, and the high half's sign becomes
		// the int's sign.
		return (readShort() << 16) | (readShort() & 0xFFFF);
	}

	public final boolean readBoolean() {
		return data[position++] != 0;
	}

	/** the length of the stream in bytes */
	public final short getLength() {
		// Lengths above 32767 come back negative in the short.
		return (short)(end - start);
	}

	public final void skip(int count) {
		position += count;
	}

	public final void writeByte(int value) {
		// When full, the array doubles in size: 64, then 128, and so on.
		if (end == data.length) {
			byte[] grown = new byte[data.length << 1];
			System.arraycopy(data, 0, grown, 0, end);
			data = grown;
		}
		data[end++] = (byte)value;
	}

	public final void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public final void writeInt(int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			// The high byte is written first; writeByte keeps only the low 8 bits.
			writeByte(value >> shift);
		}
	}

	/** the bytes of the stream, from its start to its end */
	public final byte[] toByteArray() {
		byte[] bytes = new byte[end - start];
		System.arraycopy(data, start, bytes, 0, bytes.length);
		return bytes;
	}
}
