package unnamed;

import java.util.Vector;

/**
 * The contact store and the state of the HTTP polling session.
 */
public final class ContactList {
    public static Vector contacts = new Vector();

    /** Messages the polls have brought since the last quiet poll. */
    public static int pendingCount;

    /** Set by a quiet poll after a busy one, so that polling slows down again. */
    public static boolean pendingReset;

    public boolean polling;

    public static ContactInfo contactAt(int index) {
        return (ContactInfo) contacts.elementAt(index);
    }

    /** The index of the contact whose id is chatId, or -1. */
    public int indexOfChat(int chatId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contactAt(i).id == chatId) {
                return i;
            }
        }
        return -1;
    }

    public void startPolling() {
        pendingCount = 0;
        pendingReset = false;
    }
}
