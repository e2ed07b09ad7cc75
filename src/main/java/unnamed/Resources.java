package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A message: a type and numbered fields. On the wire it is the type (short), the field count
 * (short), then each field as its id (short), its kind (byte) and its value: an int, a byte, a
 * UTF string, or a byte array after its length (int). A reply may hold several messages back to
 * back.
 */
public final class Resources {
    public short type;
    private Vector fields = new Vector();

    public Resources() {
    }

    public Resources(short type) {
        this.type = type;
    }

    public void add(MessageField field) {
        fields.addElement(field);
    }

    private Object value(short id) {
        for (int i = 0; i < fields.size(); i++) {
            MessageField field = (MessageField) fields.elementAt(i);
            if (field.id == id) {
                return field.value;
            }
        }
        return null;
    }

    /** Null when the field is missing. */
    public String getString(short id) {
        return (String) value(id);
    }

    /** Null when the field is missing. */
    public Byte getByte(short id) {
        return (Byte) value(id);
    }

    /** Null when the field is missing. */
    public byte[] getData(short id) {
        return (byte[]) value(id);
    }

    /** 0 when the field is missing. */
    public int getInt(short id) {
        Integer value = (Integer) value(id);
        return value == null ? 0 : value.intValue();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(type);
            out.writeShort(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                MessageField field = (MessageField) fields.elementAt(i);
                out.writeShort(field.id);
                out.writeByte(field.kind);
                switch (field.kind) {
                case MessageField.STRING:
                    out.writeUTF((String) field.value);
                    break;
                case MessageField.INT:
                    out.writeInt(((Integer) field.value).intValue());
                    break;
                case MessageField.BYTE:
                    out.writeByte(((Byte) field.value).byteValue());
                    break;
                default:
                    out.writeInt(((byte[]) field.value).length);
                    out.write((byte[]) field.value);
                }
            }
            out.flush();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one whole message, blocking until it has arrived. Throws at the end of the stream or
     * on a field of unknown kind.
     */
    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        type = in.readShort();
        fields = new Vector();
        for (int count = in.readShort(); count > 0; count--) {
            short id = in.readShort();
            byte kind = in.readByte();
            Object value;
            switch (kind) {
            case MessageField.STRING:
                value = in.readUTF();
                break;
            case MessageField.INT:
                value = new Integer(in.readInt());
                break;
            case MessageField.BYTE:
                value = new Byte(in.readByte());
                break;
            case MessageField.DATA:
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                value = data;
                break;
            default:
                throw new IOException("unknown field kind " + kind);
            }
            fields.addElement(new MessageField(id, kind, value));
        }
    }

    /** Every message of a reply, in order. */
    public static Resources[] parse(byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        Vector messages = new Vector();
        while (in.available() > 0) {
            Resources message = new Resources();
            message.read(in);
            messages.addElement(message);
        }
        Resources[] result = new Resources[messages.size()];
        messages.copyInto(result);
        return result;
    }
}
