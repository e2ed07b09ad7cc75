package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.DeviceInfo;
import com.quavovia.Roshan.StringTable;

/**
 * The conversation behind a chat tab: with a contact, or in a group when contact is null.
 */
public final class ChatItem {
    /** Records of closed chats, each {name, contact id, chat type, group type} as strings. */
    public static Vector pending = new Vector();

    public String name, groupName;
    public ContactInfo contact;
    public int chatType, groupType, state;

    /** The stored messages, as MessageData: flag the type, title the sender, body the text. */
    public Vector messages = new Vector();

    private DeviceInfo canvas;

    public ChatItem(ContactInfo contact, int chatType, String groupName, int groupType, DeviceInfo canvas) {
        this.contact = contact;
        this.chatType = chatType;
        this.groupName = groupName;
        this.groupType = groupType;
        this.canvas = canvas;
        name = contact != null ? contact.name : groupName;
    }

    /** Whether the contact's property that type names (as in ItemListView.toggleItem) is value. */
    public boolean matches(int type, String value) {
        if (contact == null || value == null) {
            return false;
        }
        String property = type == 1 ? contact.username : type == 4 ? contact.roomName : type == 6 ? contact.imName
                : type == 5 ? contact.groupName : type == 8 ? contact.alertName : null;
        return value.equals(property);
    }

    public int getContactId() {
        return contact != null ? contact.id : -1;
    }

    public int getStatus() {
        return contact != null ? contact.status : -1;
    }

    public void addMessage(int type, String sender, String text, String time, short timezone) {
        MessageData message = new MessageData((byte) 2, (byte) type, sender, (byte) timezone, text);
        message.timestamp = time;
        messages.addElement(message);
        canvas.refresh(Integer.MAX_VALUE);
    }

    /** The contact's name; null for a group chat or once the contact has gone. */
    public String getTitle() {
        return contact != null ? contact.name : null;
    }

    public String getUsername() {
        return contact != null ? contact.username : null;
    }

    public void activate(int type) {
        chatType = type;
        state = 1;
    }

    /** Shows why the chat ended as a status line. */
    public void setReason(String reason) {
        if (!StringTable.isEmpty(reason)) {
            addMessage(3, StringTable.getString(145), reason, null, (short) 1);
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getGroupType() {
        return groupType;
    }
}
