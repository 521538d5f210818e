/*
 * Declares sequential reads of shorts, ints, bytes and booleans, plus a length query.
 */
package unnamed;

/**
 * 字节流的读取接口（大端序）
 */
public interface ValueSource {
        short readShort();

        boolean readBoolean();

        byte readByte();

        int readUnsignedByte();

        short getLength();

        int readInt();
}
