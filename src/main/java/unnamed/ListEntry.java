package unnamed;

/**
 * One tab of the tab row: its type and, for a chat tab, its ChatItem.
 */
public final class ListEntry {
    public int type;
    public ChatItem chatItem;
    private boolean alert;

    public ListEntry(int type, ChatItem chatItem) {
        this.type = type;
        this.chatItem = chatItem;
    }

    public boolean hasAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
