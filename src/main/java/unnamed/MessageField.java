package unnamed;

/**
 * One numbered field of a message. Its value is a String, an int, a byte or a byte array; kind
 * tells which, and is the tag written on the wire.
 */
public final class MessageField {
    public static final byte STRING = 1, INT = 2, BYTE = 3, DATA = 4;

    public short id;
    public byte kind;
    public Object value;

    public MessageField(short id, String value) {
        this(id, STRING, value);
    }

    public MessageField(short id, int value) {
        this(id, INT, new Integer(value));
    }

    public MessageField(short id, byte value) {
        this(id, BYTE, new Byte(value));
    }

    public MessageField(short id, byte[] value) {
        this(id, DATA, value);
    }

    MessageField(short id, byte kind, Object value) {
        this.id = id;
        this.kind = kind;
        this.value = value;
    }
}
