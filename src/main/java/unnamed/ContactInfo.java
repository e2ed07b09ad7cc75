package unnamed;

/**
 * A contact, or the other side of a chat: its names by kind of chat and its presence status.
 */
public final class ContactInfo {
    public String name, username, roomName, imName, groupName, alertName;
    public int id, status, kind;

    public ContactInfo(String name, int id, int status, int kind) {
        this.name = name;
        this.id = id;
        this.status = status;
        this.kind = kind;
    }

    /** 57 username, 59 room name, 75 IM name, 77 group name, 79 alert name. */
    public void setProperty(int property, String value) {
        switch (property) {
        case 57:
            username = value;
            break;
        case 59:
            roomName = value;
            break;
        case 75:
            imName = value;
            break;
        case 77:
            groupName = value;
            break;
        case 79:
            alertName = value;
            break;
        }
    }
}
