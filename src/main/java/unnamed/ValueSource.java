package unnamed;

/**
 * 数值对象接口
 */
public interface ValueSource {
        short getIndex();

        boolean isReady();

        byte getKind();

        int getValue();

        short getCount();

        int getOffset();
}
