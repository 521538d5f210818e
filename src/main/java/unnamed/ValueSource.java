package unnamed;

/**
 * 数值对象接口
 */
public interface ValueSource {
        short readShort();

        boolean readBoolean();

        byte readByte();

        int readUnsignedByte();

        short getLength();

        int readInt();
}
